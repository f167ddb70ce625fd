/*
 * Opens MainActivity, picks the first menu item to show AboutFragment in the content container,
 * then checks the version label, the offline guard on each external link, and that the legal link
 * loads the terms page inside WebviewActivity. Setup idles the main looper so the fragment
 * transaction commits before the lookup. It then clears started activities so later asserts see
 * only intents fired by the test.
 */
package com.dalvetra.ideliver_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvetra.ideliver_driver.home.AboutFragment;
import com.dalvetra.ideliver_driver.home.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    private MainActivity main;
    private Fragment about;

    @Before
    public void openAboutFromTheHomeMenu() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test expects Menu.FIRST to be the item that opens the about screen.
        shadowOf(main).clickMenuItem(Menu.FIRST);
        shadowOf(Looper.getMainLooper()).idle();
        about = main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        shadowOf(main).clearNextStartedActivities();
    }

    @Test
    public void showsTheVersion() {
        assertTrue(about instanceof AboutFragment);
        TextView version = about.getView().findViewById(R.id.tvVersionCode);
        // The label is the R.string.version text, a space, then "1.0".
        assertEquals(main.getString(R.string.version) + " 1.0", version.getText().toString());
    }

    @Test
    public void offlineEveryLinkShowsTheAlertAndOpensNothing() {
        // A null active network makes Utility.isNetworkAvailable return false, which is what each
        // link is expected to check first.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int link : new int[]{R.id.tvAppWebsiteUrl, R.id.tvRateOnGooglePlay, R.id.tvLikeOnFb, R.id.tvLegal}) {
            about.getView().findViewById(link).performClick();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(R.string.noNetwork), shadowOf(alert).getMessage());
            TestSupport.clickOk(alert);
            // Clearing the latest dialog makes the next iteration fail if its click shows no
            // alert, rather than pass on the previous one.
            ShadowAlertDialog.reset();
        }
        // None of the four links may start an activity while offline.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void legalOpensTheTermsInsideTheApp() {
        about.getView().findViewById(R.id.tvLegal).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.delivery-service.example/app/terms.php", web.getStringExtra("web_url"));

        // Builds the web screen from the captured intent. Its content view's first child must be a
        // WebView that loaded the same terms URL.
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, web).setup().get();
        assertEquals("https://www.delivery-service.example/app/terms.php",
                shadowOf((WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
    }
}
