/*
 * Follows the launch: the splash screen must start MainActivity and finish itself, and
 * MainActivity, built from the very intent the splash sent, must put a HomeFragment in the content
 * container. Robolectric records the started intent instead of opening the screen, which is why
 * the main screen is built by hand. Only one package's launch is checked here.
 */
package com.dalvetra.ideliver_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalvetra.ideliver_driver.home.HomeFragment;
import com.dalvetra.ideliver_driver.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheHomeScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof HomeFragment);
    }
}
