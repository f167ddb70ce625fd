/*
 * Static helpers used by the screens and services: network and foreground checks through the
 * system services, debug logging, GMT timestamps, price and duration text, error display through a
 * toast or MyAlertDialogs, and resetting the booking fields kept in SessionManager. The only state
 * is the log tag. Every other input comes from the arguments or the clock, so the methods can be
 * called in any order.
 */
package com.dalvetra.ideliver_driver.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.dalvetra.ideliver_driver.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the screens and services.
 */
public class Utility {

    /**
     * Tag used by the one-argument printLog and by the log line in apiErrorResponseHandler. The
     * two-argument printLog takes its own tag.
     */
    private static final String TAG = "Utility";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getActiveNetworkInfo returns null, and the check below then
        // gives false instead of throwing.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True unless this app's process is the one in the foreground.
     */
    public static boolean isApplicationSentToBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null list skips the loop and falls through to the final true, so the app counts as in
        // the background.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The process name must equal the package name exactly, so a component running in
                // a separately named process never matches here.
                if (process.processName.equals(context.getPackageName())) {
                    // Only IMPORTANCE_FOREGROUND counts as foreground. Any other importance, such
                    // as visible or cached, returns true.
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // If no process matched, the app is also treated as being in the background.
        return true;
    }

    public static void printLog(String msg) {
        Log.d(TAG, msg);
    }

    public static void printLog(String tag, String msg) {
        Log.d(tag, msg);
    }

    /** Now in GMT, as "yyyy-MM-dd HH:mm:ss". */
    public static String getCurrentGmtTime() {
        // A new formatter is built on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared. Locale.US keeps ASCII digits whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Without this line the device's default time zone would be used instead of GMT.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    /** The price with two decimals, e.g. "12.5" gives "12.50", with no grouping. */
    public static String getFormattedPrice(String price) {
        // Null or non-numeric text throws from parseDouble. Locale.US forces a dot as the decimal
        // separator, and "%.2f" rounds, so "1.239" gives "1.24".
        return String.format(Locale.US, "%.2f", Double.parseDouble(price));
    }

    /** A duration in seconds as hours and minutes, e.g. 3900 gives "1 h 5 min". */
    public static String getDurationString(int seconds) {
        // Integer division truncates. For 3900: hours = 1, and 3900 % 3600 = 300, which gives 5
        // minutes. Leftover seconds under a minute are dropped, so 59 gives "0 min".
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        if (hours != 0) {
            // Math.abs only applies when hours is non-zero, so -3900 gives "-1 h 5 min" and -300
            // gives "-5 min".
            return hours + " h " + Math.abs(minutes) + " min";
        }
        return minutes + " min";
    }

    public static void showToastForError(Activity activity) {
        Toast.makeText(activity, activity.getString(R.string.somethingWentWrong), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the server's message; with finishActivity, closing it also closes the screen.
     */
    public static void apiErrorResponseHandler(Activity activity, int errNum, String errMsg, boolean finishActivity) {
        // The code and message are logged before any dialog is shown, whichever branch runs.
        printLog(TAG, "apiErrorResponseHandler errNum: " + errNum + " errMsg: " + errMsg);
        if (finishActivity) {
            // The finishing variant goes through the MyAlertDialogs instance, while the plain
            // alert below is a static call.
            MyAlertDialogs.getInstance().adFinishCrntActivity(activity, activity.getString(R.string.oops), errMsg);
        } else {
            MyAlertDialogs.adNotificationAlert(activity, activity.getString(R.string.oops), errMsg, false);
        }
    }

    /**
     * Forgets the finished booking.
     */
    public static void clearLastBookingDtls(SessionManager sessionMgr) {
        // Ids and status are reset to empty strings and the three flags to false, so the next
        // booking starts from a blank state.
        sessionMgr.setLastBookingId("");
        sessionMgr.setOrderIdChannel("");
        sessionMgr.setDriverStatusOnBooking("");
        sessionMgr.setIsNewBooking(false);
        sessionMgr.setIsOrderStarted(false);
        sessionMgr.setIsSignatureTaken(false);
    }
}
