/*
 * Hosts the home screen. On first creation it places HomeFragment in the content area. It starts
 * MyService at once if fine location is held, otherwise after the permission request is answered.
 * Its About menu item swaps in AboutFragment.
 */
package com.dalvetra.ideliver_driver.home;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.dalvetra.ideliver_driver.R;
import com.dalvetra.ideliver_driver.utility.MyService;

/**
 * The home screen: shows HomeFragment, keeps MyService tracking the driver, and its menu opens
 * the About screen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Menu.FIRST is the first id free for app items; onOptionsItemSelected matches on it.
     */
    private static final int MENU_ABOUT = Menu.FIRST;
    private static final int REQUEST_CODE_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new HomeFragment()).commit();
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, MyService.class));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs when the location request made in onCreate returns.
        startService(new Intent(this, MyService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ABOUT) {
            // addToBackStack lets Back return from About to HomeFragment.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new AboutFragment())
                    .addToBackStack(null).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
