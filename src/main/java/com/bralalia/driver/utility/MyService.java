/*
 * Runs as a started Android service that tracks the device location through Google Play services
 * and regularly posts the driver's position and profile fields to the server. onCreate builds the
 * API client, and onStart connects it and starts a Timer. onConnected registers a listener that
 * writes each fix into SessionManager, and the timer task reads those stored values back in
 * publishLocation, so the session is the only link between the two paths. A failed post shows a
 * notification or sends a broadcast and then stops the service, and onDestroy cancels the timer.
 */
package com.bralalia.driver.utility;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.bralalia.driver.R;
import com.dalvetra.ideliver_driver.home.MainActivity;
import com.dalvetra.ideliver_driver.utility.MyPubnub;
import com.dalvetra.ideliver_driver.utility.OkHttp3UpdateLocation;
import com.dalvetra.ideliver_driver.utility.SessionManager;
import com.dalvetra.ideliver_driver.utility.Utility;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MyService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "MyService";
    private static final String NAUTICAL_MILES = "nauticalMiles";
    private static final String MILES = "miles";
    private static final String KILOMETER = "Kilometers";
    private static final String METER = "meters";
    /**
     * Guards onStart so that repeated start commands do not create a second connection or timer;
     * onDestroy resets it to false.
     */
    private boolean isMyServiceStarted;
    TimerTask myTimerTask_publish;
    Timer myTimer_publish;
    private MyPubnub myPubnub;
    /**
     * Set by the location listener, but publishLocation sends the copies stored in the session,
     * not these fields.
     */
    private double currentLat, currentLng;
    private SessionManager sessionMgr;
   private double previousLat = 0, previousLng = 0;
    private double totalDistance = 0;
    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;

    public MyService() {
        Log.i("MyPubnubTest MyService", "constructor ");
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.i("MyPubnubTest MyService", "oncreate called ");
        sessionMgr = new SessionManager(MyService.this);
        myPubnub = MyPubnub.getInstance(MyService.this);
        buildGoogleApiClient();
    }

    /**
     * Registers this service for both connection callbacks, but connect() waits until onStart, so
     * onConnected can only fire after a start command.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Connect and start publishing only once per service instance
        if (isMyServiceStarted == false) {
            isMyServiceStarted = true;
            // connect() is asynchronous while the timer starts at once, so early publishes send
            // whatever lat/lng the session already holds, before the first fix arrives.
            mGoogleApiClient.connect();
            startPublishingWithTimer();


        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(3000); // Update location every three seconds
        mLocationRequest.setSmallestDisplacement(20.0f); // 20 meter minimum displacement
        try {
            // Either fine or coarse permission is enough; if neither is granted, no updates are
            // requested and nothing is logged, so published coordinates stay at their last stored
            // values.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location currentLoc) {
                        currentLat = currentLoc.getLatitude();
                        currentLng = currentLoc.getLongitude();
                        // Stored as strings, so 12.5 becomes "12.5"; publishLocation reads these
                        // back later on the timer thread.
                        sessionMgr.setDriverCurrentLat("" + currentLat);
                        sessionMgr.setDriverCurrentLng("" + currentLng);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "onConnected Exception: " + e);

        }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }


    private void startPublishingWithTimer() {

        if (myTimer_publish == null) {
            myTimer_publish = new Timer();
            myTimerTask_publish = new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "run: Service running");
                    // The task runs on the Timer's own background thread; a tick with no network
                    // is skipped, not queued for later.
                    if (Utility.isNetworkAvailable(MyService.this)) {
                        publishLocation();
                    }
                }
            };

            // Update period is stored in seconds
            long timer = Long.parseLong(sessionMgr.getLocationUpdateTime()) * 1000;
            // A delay of 0 makes the first publish immediate, and a stored value of "5" gives a
            // period of 5000 ms. A non-numeric value throws NumberFormatException, and a period of
            // zero or less makes schedule throw IllegalArgumentException, both while the service
            // is starting.
            myTimer_publish.schedule(myTimerTask_publish, 0, timer);
        }
    }


    @Override
    public boolean stopService(Intent name) {
        Log.i("MyPubnubTest MyService", "stopService()");
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        Log.i("MyPubnubTest MyService", "onDestroy() ==> myPubnub.unsubscribePubnub() called");
        mGoogleApiClient.disconnect();
        // Cancelling the Timer as well as the task also ends the Timer's background thread.
        myTimerTask_publish.cancel();
        myTimer_publish.cancel();
        isMyServiceStarted = false;

    }

    public void publishLocation() {

        final JSONObject jsonObject = new JSONObject();
        try {
            // These short key names form the request body posted to CONTINUOUS_LATLNG; "lt" and
            // "lg" carry the strings written by the location listener.
            jsonObject.put("a", sessionMgr.getDriverStatusOnBooking());
            jsonObject.put("bid", sessionMgr.getLastBookingIDChannel());
            jsonObject.put("chn", sessionMgr.getDriverChannel());
            jsonObject.put("driverid", sessionMgr.getDriverId());
            jsonObject.put("e_id", sessionMgr.getDriverEmailId());
            jsonObject.put("fname", sessionMgr.getDriverFirstName());
            jsonObject.put("lg", sessionMgr.getDriverCurrentLng());
            jsonObject.put("lt", sessionMgr.getDriverCurrentLat());
            jsonObject.put("phone", sessionMgr.getDriverPhoneNo());
            jsonObject.put("profilePic", sessionMgr.getDriverProfilePicUrl());
            jsonObject.put("flag", 0);

            OkHttp3UpdateLocation.doOkHttp3Connection(ServiceUrls.CONTINUOUS_LATLNG, sessionMgr.getSessionToken(), OkHttp3UpdateLocation.Request_type.POST , jsonObject, new OkHttp3UpdateLocation.OkHttp3RequestCallback() {
                @Override
                public void onSuccess(String result) {
                    Log.d("publishLocation", "onSucess: continuous " + result);
                }

                @Override
                public void onError(String error) {

                    Log.d("publishLocation", "onError: continuous " + error);
                    // If the app is in the background, the user gets a notification. If it is in
                    // the foreground and the driver is on a job, a broadcast with action 4 is sent
                    // instead. Otherwise only the log line and the stop happen.
                    if (Utility.isApplicationSentToBackground(MyService.this)) {
                        sendNotification();
                    } else if (sessionMgr.getIsDriverOnJob()) {
                        Intent intent = new Intent("com.jaiecom.ideliver_driver.nonetwork");
                        intent.putExtra("action", 4);
                        sendBroadcast(intent);
                    }
                    // A single failed post stops the service, and onDestroy then disconnects the
                    // client and cancels the timer, so publishing resumes only if the service is
                    // started again.
                    stopSelf();
                }
            });
        } catch (Exception e) {
            // A JSONException from put, or any exception thrown while starting the request, is
            // only logged; that tick is skipped and the service keeps running.
            e.printStackTrace();
            Log.d("publishLocation", "exception: " );
        }

    }


    private void sendNotification() {

        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String title = getString(R.string.app_name);
        Intent notificationIntent = new Intent(MyService.this, MainActivity.class);
        String ticker = getString(R.string.locationUpdateErrorMsg);
        String msg = getString(R.string.locationUpdateErrorMsg) + " " + getString(R.string.youAreOffinenow);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front and
        // delivers the intent to it, rather than stacking a new copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the PendingIntent be used only once, and FLAG_UPDATE_CURRENT updates
        // the extras of an existing matching one with request code 0.
        PendingIntent notificationPendingintent = PendingIntent.getActivity(
                MyService.this, 0, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentIntent(notificationPendingintent)
                .setAutoCancel(true)
                .setSmallIcon(icon)
                .setTicker(ticker)
                .setWhen(when)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setVibrate(new long[]{1000, 1000, 1000, 1000})
                .setSound(alarmSound)
                .setContentTitle(title)
                .setContentText(msg)
                .setPriority(Notification.PRIORITY_MAX)
                .build();
        // The fixed id 0 means repeated failures replace one notification rather than stacking new
        // ones.
        notificationManager.notify(0, notification);

    }
}
