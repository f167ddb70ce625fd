/*
 * Runs as a started background service that tracks the driver's position and keeps posting it to
 * the server. onCreate builds a Google API client, and the first onStart connects it and starts a
 * repeating timer. Once connected, fused location updates write latitude and longitude into
 * SessionManager. Each timer tick reads those values with other session fields and posts them as
 * JSON. A failed post alerts the user and stops the service, and onDestroy then disconnects the
 * client and cancels the timer.
 */
package com.dalvetra.ideliver_driver.utility;

import android.app.Notification;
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
import com.dalvetra.ideliver_driver.R;
import com.dalvetra.ideliver_driver.home.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MyService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {



    private static final String TAG = "MyService";
    private MyPubnub myPubnub;
    private SessionManager sessionMgr;
    /**
     * Guards onStart so repeated start requests neither reconnect the client nor schedule a second
     * timer.
     */
    private boolean isMyServiceStarted;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
  /**
   * currentLat and currentLng hold the latest fix from the location listener, and the same values
   * are also saved as strings in the session.
   */
  private double currentLat,currentLng,previousLat=0,previousLng=0,totalDistance=0;
    private static final String METER="meters",MILES="miles",KILOMETER="Kilometers",NAUTICAL_MILES="nauticalMiles";

    public MyService() {
        Log.i("MyPubnubTest MyService","constructor ");

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be used by starting it.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.i("MyPubnubTest MyService","oncreate called ");
        sessionMgr = new SessionManager(this);
        myPubnub = MyPubnub.getInstance(this);
        // The client is built here but not connected; connecting waits for the first onStart.
        buildGoogleApiClient();
    }

    /**
     * To build google api client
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
        if (!isMyServiceStarted) {
            isMyServiceStarted = true;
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
        // Updates are requested about every 3000 ms, but with a 20 m smallest displacement a fix
        // is delivered only after the device has moved at least that far.
        mLocationRequest.setInterval(3000);
        mLocationRequest.setSmallestDisplacement(20);

        try {
            // Either fine or coarse permission is enough; with neither, no updates are requested
            // and the session keeps whatever coordinates it last held.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        currentLat = location.getLatitude();
                        currentLng = location.getLongitude();
                        // The coordinates are stored as strings because publishLocation reads them
                        // back from the session rather than from these fields.
                        sessionMgr.setDriverCurrentLat(currentLat+"");
                        sessionMgr.setDriverCurrentLng(currentLng+"");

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
                    if (Utility.isNetworkAvailable(MyService.this))
                        publishLocation();
                }
            };
            // The stored update time is in seconds, so "10" becomes a 10000 ms period, with the
            // first run at delay 0. A non-numeric value makes parseLong throw, and "0" gives a
            // period Timer.schedule rejects.
            long timer = Long.parseLong(sessionMgr.getLocationUpdateTime()) * 1000;
            myTimer_publish.schedule(myTimerTask_publish, 0, timer);
        }
    }

    /**
     * Created lazily by startPublishingWithTimer; the null check there keeps it to one timer per
     * service instance.
     */
    Timer myTimer_publish;
    TimerTask myTimerTask_publish;

    @Override
    public boolean stopService(Intent name) {
        Log.i("MyPubnubTest MyService","stopService()");
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        Log.i("MyPubnubTest MyService","onDestroy() ==> myPubnub.unsubscribePubnub() called");
        mGoogleApiClient.disconnect();
        myTimerTask_publish.cancel();
        myTimer_publish.cancel();
        isMyServiceStarted=false;
    }
    public void publishLocation()
    {
        // The latitude and longitude sent are the last strings written by the location listener,
        // not a fresh fix taken at publish time.
        JSONObject jsonObject=new JSONObject();
        try
        {
            jsonObject.put("a",sessionMgr.getDriverStatusOnBooking());
            jsonObject.put("bid",sessionMgr.getLastBookingIDChannel());
            jsonObject.put("chn",sessionMgr.getDriverChannel());
            jsonObject.put("driverid",sessionMgr.getDriverId());
            jsonObject.put("e_id",sessionMgr.getDriverEmailId());
            jsonObject.put("fname",sessionMgr.getDriverFirstName());
            jsonObject.put("lg",sessionMgr.getDriverCurrentLng());
            jsonObject.put("lt",sessionMgr.getDriverCurrentLat());
            jsonObject.put("phone",sessionMgr.getDriverPhoneNo());
            jsonObject.put("profilePic",sessionMgr.getDriverProfilePicUrl());

            jsonObject.put("flag",0);
            // Posts to the continuous location endpoint, authorised with the session token.
            OkHttp3UpdateLocation.doOkHttp3Connection(ServiceUrls.CONTINUOUS_LATLNG, sessionMgr.getSessionToken(), OkHttp3UpdateLocation.Request_type.POST, jsonObject, new OkHttp3UpdateLocation.OkHttp3RequestCallback() {
                @Override
                public void onSuccess(String result) {
                    Log.d("publishLocation", "onSucess: continuous "+result);
                }

                @Override
                public void onError(String error) {
                    Log.d("publishLocation", "onError: continuous "+error);
                    // In the background the user gets a notification; in the foreground a
                    // broadcast is sent only while the driver is on a job.
                    if (Utility.isApplicationSentToBackground(MyService.this)){
                        sendNotification();
                    }else {
                        if (sessionMgr.getIsDriverOnJob()) {

                            Intent intent = new Intent("com.jaiecom.ideliver_driver.nonetwork");
                            intent.putExtra("action", 4);
                            sendBroadcast(intent);
                        }
                    }
                    // Any failed post ends the service, which leads to onDestroy stopping the
                    // timer, so no further publishes happen.
                    stopSelf();

                }
            });

        }catch (Exception e)
        {
            e.printStackTrace();
            Log.d("publishLocation", "exception: ");
        }

    }
    private void sendNotification() {

       int icon = R.drawable.ic_launcher; // icon from resources
       long when = System.currentTimeMillis();

        android.app.NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String title = getString(R.string.app_name);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        String info = getString(R.string.locationUpdateErrorMsg);
        String text = getString(R.string.locationUpdateErrorMsg) + " " + getString(R.string.youAreOffinenow);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on top of the stack instead of
        // stacking a new one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent notificationPendingintent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this).setContentIntent(notificationPendingintent)
                .setAutoCancel(true).setSmallIcon(icon)
                .setTicker(info)
                .setWhen(when)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setVibrate(new long[]{1000, 1000, 1000, 1000})
                .setSound(alarmSound)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();

        // A fixed id of 0 means a later failure replaces this notification instead of adding
        // another one.
        notificationManager.notify(0, notification);

    }
}
