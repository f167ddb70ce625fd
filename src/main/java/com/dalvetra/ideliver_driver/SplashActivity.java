/*
 * Launcher screen that at once starts MainActivity and finishes itself.
 */
package com.dalvetra.ideliver_driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalvetra.ideliver_driver.home.MainActivity;

/**
 * The launcher: opens the home screen.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        // Finishing here keeps Back on MainActivity from returning to this empty screen.
        finish();
    }
}
