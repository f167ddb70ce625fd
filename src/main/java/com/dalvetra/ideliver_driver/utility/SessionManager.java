/*
 * Wraps one private SharedPreferences file as typed getters and setters keyed by fixed names.
 * Every instance opens the same file, so values written through one are seen by the others; this
 * is how HomeFragment, MyPubnub and other callers share session state. Writes use apply, so they
 * show at once and reach disk in the background. clearSharedPrefs alone uses commit.
 */
package com.dalvetra.ideliver_driver.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvetra.ideliver_driver.pojo.NewBookingData;
import com.google.gson.Gson;

/**
 * The driver's session, kept in SharedPreferences: login details, the current booking and the
 * flags the screens and services share.
 */
public class SessionManager {

    private static final String PREF_NAME = "iDeliverDriverSession";

    private final SharedPreferences pref;

    public SessionManager(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private String getString(String key) {
        // Missing keys read as the empty string rather than null, so callers need no null checks.
        return pref.getString(key, "");
    }

    private void putString(String key, String value) {
        // apply returns at once; the value can be read straight away but is written to disk later.
        pref.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        pref.edit().putBoolean(key, value).apply();
    }

    public void clearSharedPrefs() {
        // commit writes synchronously, unlike the other setters. It removes every key, so each
        // getter falls back to its default.
        pref.edit().clear().commit();
    }

    public String getSessionToken() {
        return getString("sessionToken");
    }

    public String getDeviceId() {
        return getString("deviceId");
    }

    public String getDriverId() {
        return getString("driverId");
    }

    public String getDriverChannel() {
        return getString("driverChannel");
    }

    public String getDriverEmailId() {
        return getString("driverEmailId");
    }

    public String getDriverFirstName() {
        return getString("driverFirstName");
    }

    public String getDriverPhoneNo() {
        return getString("driverPhoneNo");
    }

    public String getDriverProfilePicUrl() {
        return getString("driverProfilePicUrl");
    }

    public String getSelectedLanguage() {
        return getString("selectedLanguage");
    }

    public String getJobAcceptedTime() {
        return getString("jobAcceptedTime");
    }

    public String getLastBookingIDChannel() {
        return getString("lastBookingIDChannel");
    }

    public boolean getIsDriverOnJob() {
        return pref.getBoolean("isDriverOnJob", false);
    }

    /** Seconds between two location posts. */
    public String getLocationUpdateTime() {
        // Stored as text, so callers must parse it. The default 5 applies until a value is saved.
        return pref.getString("locationUpdateTime", "5");
    }

    public String getDriverCurrentLat() {
        return getString("driverCurrentLat");
    }

    /**
     * Coordinates are kept as strings; parse them before doing math.
     */
    public void setDriverCurrentLat(String lat) {
        putString("driverCurrentLat", lat);
    }

    public String getDriverCurrentLng() {
        return getString("driverCurrentLng");
    }

    public void setDriverCurrentLng(String lng) {
        putString("driverCurrentLng", lng);
    }

    public String getDriverStatusOnBooking() {
        return getString("driverStatusOnBooking");
    }

    public void setDriverStatusOnBooking(String status) {
        putString("driverStatusOnBooking", status);
    }

    public String getLastBookingId() {
        return getString("lastBookingId");
    }

    public void setLastBookingId(String bookingId) {
        putString("lastBookingId", bookingId);
    }

    /**
     * MyPubnub sends cancellations to this channel.
     */
    public String getOrderIdChannel() {
        return getString("orderIdChannel");
    }

    public void setOrderIdChannel(String channel) {
        putString("orderIdChannel", channel);
    }

    /** True until the first FCM token has been stored. */
    public boolean getIsFirstTimeTokenGenerated() {
        // Defaults to true, unlike the other flags, so a new or cleared session counts as first
        // time.
        return pref.getBoolean("isFirstTimeTokenGenerated", true);
    }

    public void setIsFirstTimeTokenGenerated(boolean value) {
        putBoolean("isFirstTimeTokenGenerated", value);
    }

    public void setIsNewFCMTokenGenerated(boolean value) {
        putBoolean("isNewFCMTokenGenerated", value);
    }

    public void setRegId(String regId) {
        putString("regId", regId);
    }

    public boolean getIsHomeFragIsOpend() {
        return pref.getBoolean("isHomeFragIsOpend", false);
    }

    /**
     * Set by HomeFragment while it is resumed.
     */
    public void setIsHomeFragIsOpend(boolean value) {
        putBoolean("isHomeFragIsOpend", value);
    }

    public boolean getIsNewBooking() {
        return pref.getBoolean("isNewBooking", false);
    }

    public void setIsNewBooking(boolean value) {
        putBoolean("isNewBooking", value);
    }

    /** The last new booking, kept as JSON; null when none was stored. */
    public NewBookingData getNewBookingsData() {
        // The stored JSON must match NewBookingData's field names a, bid and orderid.
        return new Gson().fromJson(pref.getString("newBookingsData", null), NewBookingData.class);
    }

    public void setNewBookingsData(NewBookingData data) {
        // Saved as JSON. The separate setIsNewBooking flag is what HomeFragment checks before
        // reading it.
        putString("newBookingsData", new Gson().toJson(data));
    }

    public void setRcvdSysMiliSec(long millis) {
        // The only long value in this file.
        pref.edit().putLong("rcvdSysMiliSec", millis).apply();
    }

    public void setIsOrderStarted(boolean value) {
        putBoolean("isOrderStarted", value);
    }

    public void setIsSignatureTaken(boolean value) {
        putBoolean("isSignatureTaken", value);
    }
}
