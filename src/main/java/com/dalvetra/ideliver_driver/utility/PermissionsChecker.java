/*
 * Checks a list of runtime permissions and requests only the missing ones in one system dialog.
 */
package com.dalvetra.ideliver_driver.utility;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

/**
 * Asks for the runtime permissions a job needs.
 */
public class PermissionsChecker {

    /**
     * Maps each constant to its Android permission string.
     */
    public enum MyPermissionConstants {
        PERMISSION_READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE),
        PERMISSION_READ_EXTERNAL_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE),
        PERMISSION_WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        private final String permission;

        MyPermissionConstants(String permission) {
            this.permission = permission;
        }
    }

    /**
     * True when all are granted; otherwise asks for the rest with requestCode and returns false.
     */
    public static boolean checkPermission(Activity activity, ArrayList<MyPermissionConstants> permissions, int requestCode) {
        ArrayList<String> missing = new ArrayList<>();
        for (MyPermissionConstants constant : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, constant.permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(constant.permission);
            }
        }
        // An empty list also returns true, with no request.
        if (missing.isEmpty()) {
            return true;
        }
        // Example: with read storage granted and write storage missing, only write is requested
        // and false is returned. The answer arrives in the activity's onRequestPermissionsResult
        // with requestCode.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }
}
