/*
 * Builds the app's OK-only message dialogs. Every dialog is non-cancelable, so the user must press
 * OK. The variants differ only in title and in whether OK also finishes the calling activity.
 */
package com.dalvetra.ideliver_driver.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The app's message dialogs.
 */
public class MyAlertDialogs {

    private static MyAlertDialogs instance;

    /**
     * Made lazily on first call; it holds no state and serves only to reach adFinishCrntActivity.
     */
    public static MyAlertDialogs getInstance() {
        if (instance == null) {
            instance = new MyAlertDialogs();
        }
        return instance;
    }

    /**
     * A message whose OK closes the screen.
     */
    public void adFinishCrntActivity(Activity activity, String title, String msg) {
        adNotificationAlert(activity, title, msg, true);
    }

    /**
     * A message; with finishActivity, OK also closes the screen.
     */
    public static void adNotificationAlert(final Activity activity, String title, String msg, final boolean finishActivity) {
        // Back and outside touches do not close the dialog, so OK is the only way out, and
        // finishing happens only there.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finishActivity) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }

    public static void adSimpleMsg(Activity activity, String msg) {
        // A null title shows the message with no title area.
        adNotificationAlert(activity, null, msg, false);
    }
}
