/*
 * Handles each Firebase data message for the driver app by converting its data map to JSON,
 * parsing it with Gson into a NewBookingData and branching on the action code from getA(). Codes
 * 22 and 46 shut down PubNub, wipe the session and restart at the splash screen. Code 24
 * broadcasts an order expiry. All three run whatever the message's age. Codes 21, 23, 25, 26, 28
 * and 27 act only on messages at most 30 s old, and they reach the app through broadcasts,
 * SessionManager flags, a static listener or sendNotification.
 */
package com.dalvetra.ideliver_driver.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.dalvetra.ideliver_driver.R;
import com.dalvetra.ideliver_driver.SplashActivity;
import com.dalvetra.ideliver_driver.home.ChatActivity;
import com.dalvetra.ideliver_driver.home.HomeFragment;
import com.dalvetra.ideliver_driver.home.MainActivity;
import com.dalvetra.ideliver_driver.pojo.Chat;
import com.dalvetra.ideliver_driver.pojo.NewBookingData;
import com.dalvetra.ideliver_driver.utility.MyPubnub;
import com.dalvetra.ideliver_driver.utility.SessionManager;
import com.dalvetra.ideliver_driver.utility.Utility;
import com.dalvetra.ideliver_driver.utility.VariableConstants;

import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService
{
    private static final String TAG = "RECEIVE_MSG";

    private String action,message;

    private SessionManager sessionMgr;
    Bundle bundle;
    /**
     * Holds the JSON of the message being handled; it is reassigned on each call and parsed a
     * second time, as a Chat, in the code-27 branch.
     */
    JSONObject object;
    /**
     * Listener shared by every instance through setNewOrderNotifier; it is called only for a fresh
     * code-21 booking while the home-screen flag is set, and while it is null that case does
     * nothing.
     */
    static HomeFragment.NewOrderNotifier newOrderNotifier;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "setedTime: "+remoteMessage.getSentTime());
        Log.d(TAG, "receivedTime: "+System.currentTimeMillis());

        // getData() is a String-to-String map, so every value in this JSON is a string before Gson
        // maps it onto NewBookingData.
        object = new JSONObject(remoteMessage.getData());

        // Kept in a field because the delayed reset scheduled in sendNotification reads it 35 s
        // later.
        sessionMgr = new SessionManager(this);

        Gson gson = new Gson();
        NewBookingData newBookingData = gson.fromJson(object.toString(),NewBookingData.class);

        // A partial wake lock keeps the CPU, not the screen, running while the branches below
        // broadcast and start activities.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        // Its 10 s timeout releases it, whichever way this method ends.
        wakeLock.acquire(10 * 1000L);

        // Codes 22 and 46 are checked before the 30-second age test, so even a late message logs
        // the driver out.
        if(22 == newBookingData.getA()) { // session expired
            MyPubnub.getInstance(MyFcmListenerService.this).unsubscribePubnub();
            MyPubnub.getInstance(MyFcmListenerService.this).stopPubnub();

            sessionMgr.clearSharedPrefs();

            Intent LoginIntent = new Intent(MyFcmListenerService.this, SplashActivity.class);
            // NEW_TASK is needed to start an activity from a Service context, and CLEAR_TASK
            // removes the existing task's activities so the splash screen starts with an empty
            // back stack.
            LoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(LoginIntent);

            // onMessageReceived runs off the main thread, so the toast is sent through a
            // main-looper Handler; new Handler() inside handleMessage binds to that same looper,
            // and the toast shows 1500 ms later only if the app is then in the foreground.
            Handler mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {

                    super.handleMessage(msg);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!Utility.isApplicationSentToBackground(MyFcmListenerService.this))
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.sessionExpiredmsg), Toast.LENGTH_SHORT).show();
                        }
                    }, 1500);
                }
            };
            Message messages = mHandler.obtainMessage();
            mHandler.sendMessage(messages);
        }

        // Same teardown and restart as code 22; only the toast text differs.
        if(46 == newBookingData.getA()) { // logged out by admin
            MyPubnub.getInstance(MyFcmListenerService.this).unsubscribePubnub();
            MyPubnub.getInstance(MyFcmListenerService.this).stopPubnub();

            sessionMgr.clearSharedPrefs();

            Intent LoginIntent = new Intent(MyFcmListenerService.this, SplashActivity.class);
            LoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(LoginIntent);

            Handler mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {

                    super.handleMessage(msg);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!Utility.isApplicationSentToBackground(MyFcmListenerService.this))
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.youAreLoggedOutFromAdmin), Toast.LENGTH_SHORT).show();
                        }
                    }, 1500);
                }
            };
            Message messages = mHandler.obtainMessage();
            mHandler.sendMessage(messages);
        }
        // Unlike the code 23 to 28 broadcasts, this one is sent without a receiver permission; the
        // stored receive time is reset to 0.
        if(24 == newBookingData.getA()) { // order expired
            Intent intent = new Intent("com.jaiecom.ideliver_driver.orderexpire");
            intent.putExtra("action", 24);
            sendBroadcast(intent);
            sessionMgr.setRcvdSysMiliSec(0);
        }

        // Example: sent at 1,000,000 ms and handled at 1,031,000 ms gives 31,000 > 30,000, so only
        // this log runs and codes 21 and 23 to 28 are dropped; a gap of exactly 30,000 ms is still
        // handled.
        if(30000  < (System.currentTimeMillis() - remoteMessage.getSentTime())){
            Log.d(TAG, "greater than 30 seconds: "+(System.currentTimeMillis() - remoteMessage.getSentTime()));
        }else{
            Log.d(TAG, "lesss than 30 seconds: "+(System.currentTimeMillis() - remoteMessage.getSentTime()));

            Log.d(TAG, "onMessageReceived: " + object);
            // The try covers only the code-21 branch; an exception there is logged and the checks
            // for the other codes still run.
            try {
                if (21 == newBookingData.getA()) {
                    Log.d(TAG, "message: 1");
                    // Duplicate guard: a booking whose id equals the stored last id is ignored
                    // unless that stored id is empty, and the delayed reset in sendNotification
                    // sets it to empty after 35 s, so the same id is accepted again after that.
                    if (newBookingData.getBid().equals(sessionMgr.getLastBookingId()) && !"".equals(sessionMgr.getLastBookingId()))
                        return;
                    Log.d(TAG, "message: 2");
                    // The booking is saved in the session before any screen is started or the
                    // listener is called.
                    sessionMgr.setLastBookingId(newBookingData.getBid());
                    sessionMgr.setRcvdSysMiliSec(System.currentTimeMillis());
                    sessionMgr.setNewBookingsData(newBookingData);
                    sessionMgr.setOrderIdChannel(newBookingData.getOrderid());
                    // Three outcomes: in the background, or in the foreground away from home, a
                    // notification is posted, the new-booking flag is set and MainActivity
                    // restarts; with home open and a listener set, only the listener is called;
                    // with home open and no listener, nothing beyond the saved data happens.
                    if (Utility.isApplicationSentToBackground(this)) { // app is in background
                        sendNotification(1, "");
                        sessionMgr.setIsNewBooking(true);
                        Intent i = new Intent(this, MainActivity.class);
                        // CLEAR_TASK together with NEW_TASK replaces the whole task with a fresh
                        // MainActivity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } else if (!sessionMgr.getIsHomeFragIsOpend()) { // app is in front, home screen not open
                        sendNotification(1, "");
                        Intent i = new Intent(this, MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        sessionMgr.setIsNewBooking(true);
                        startActivity(i);
                    } else if (sessionMgr.getIsHomeFragIsOpend() && MyFcmListenerService.newOrderNotifier != null) {
                        Log.d(TAG, "onMessageReceived: " + object);
                        MyFcmListenerService.newOrderNotifier.onNewOrderReceived(newBookingData);

                    }
                }
            } catch (Exception e) {
                Log.i("HomeFrag", "PubNub subscribe Exception " + e);
            }

            // Codes 23, 25, 26 and 28 share one gate: the static flag must be true and is set
            // false before broadcasting, so after one of them is handled the rest are skipped
            // until other code sets it true again.
            if (23 == newBookingData.getA()) {
                if (VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH) {
                    VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = false;
                    Intent intent = new Intent("com.jaiecom.ideliver_driver.customercancel");
                    intent.putExtra("action", 23);
                    // Only receivers holding BROADCAST_PERMISSION get this broadcast.
                    sendBroadcast(intent, VariableConstants.BROADCAST_PERMISSION);
                    sendNotification(2, "");
                }
            }

            if (25 == newBookingData.getA()) {
                if (VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH) {
                    VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = false;
                    Intent intent = new Intent("com.jaiecom.ideliver_driver.customercancel");
                    intent.putExtra("action", 25);
                    sendBroadcast(intent, VariableConstants.BROADCAST_PERMISSION);
                    sendNotification(3, "");
                }
            }

            if (26 == newBookingData.getA()) {
                if (VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH) {
                    VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = false;
                    Intent intent = new Intent("com.jaiecom.ideliver_driver.customercancel");
                    intent.putExtra("action", 26);
                    sendBroadcast(intent, VariableConstants.BROADCAST_PERMISSION);
                    // Unlike codes 23 and 25, codes 26 and 28 post a notification only while the
                    // app is in the background.
                    if (Utility.isApplicationSentToBackground(this))
                        sendNotification(4, "");
                }
            }

            if (28 == newBookingData.getA()) {
                if (VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH) {
                    VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = false;
                    Intent intent = new Intent("com.jaiecom.ideliver_driver.customercancel");
                    intent.putExtra("action", 28);
                    sendBroadcast(intent, VariableConstants.BROADCAST_PERMISSION);
                    if (Utility.isApplicationSentToBackground(this))
                        sendNotification(5, "");
                }
            }

            if (27 == newBookingData.getA()) {
                // Code 27 is skipped once the PubNub flag is set; otherwise the FCM flag is marked
                // and the same JSON is re-parsed as a Chat, passed as an extra and shown in the
                // background as a type-6 notification with its text.
                if (!VariableConstants.IS_MESSAGE_RECEIVED_FROM_PUBNUB) {
                    VariableConstants.IS_MESSAGE_RECEIVED_FROM_FCM = true;
                    Chat chat = gson.fromJson(object.toString(), Chat.class);

                    Intent intent = new Intent();
                    intent.setAction("com.jaiecom.ideliver_driver.message");
                    intent.putExtra("action", 27);
                    intent.putExtra("chat", chat);
                    sendBroadcast(intent, VariableConstants.BROADCAST_PERMISSION);
                    if (Utility.isApplicationSentToBackground(this))
                        sendNotification(6, chat.getMsg());
                }
            }
        }
    }

    /**
     * Maps type to target activity, ticker, text and sound: 1 uses the bundled new-order sound, 2
     * to 5 use fixed strings with the default sound, and any other value opens ChatActivity with
     * tickerMsg as ticker and text. Each call uses notification id 0, so it replaces the one shown
     * before, and each call also schedules the 35 s booking reset, whatever the type.
     */
    private void sendNotification(int type, String tickerMsg) {

        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String title = getString(R.string.app_name);

        Intent notificationIntent;
        String ticker, msg;
        Uri alarmSound;

        if (type == 1) {
            notificationIntent = new Intent(this, MainActivity.class);
            ticker = getString(R.string.newBookingCame);
            msg = getString(R.string.newBookingMsg);
            alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                    + "://" + getPackageName() + "/" + R.raw.neworderreceived);
        } else if (type == 2) {
            notificationIntent = new Intent(this, MainActivity.class);
            ticker = getString(R.string.customerCancelMsg);
            msg = getString(R.string.customerCancelMsg);
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else if (type == 3) {
            notificationIntent = new Intent(this, MainActivity.class);
            ticker = getString(R.string.orderunassign);
            msg = getString(R.string.orderunassignmsg);
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else if (type == 4) {
            notificationIntent = new Intent(this, MainActivity.class);
            ticker = getString(R.string.orderApproved);
            msg = getString(R.string.approvedByCustomer);
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }else if (type == 5) {
            notificationIntent = new Intent(this, MainActivity.class);
            ticker = getString(R.string.orderUpdatedFromAdmin);
            msg = getString(R.string.orderUpdatedFromAdmin);
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            notificationIntent = new Intent(this, ChatActivity.class);
            ticker = tickerMsg;
            msg = tickerMsg;
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity and removes
        // any above it, instead of stacking a new one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes notifications for the same activity share
        // one PendingIntent whose intent is updated, and ONE_SHOT lets it fire only once.
        PendingIntent notificationPendingintent = PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        // The vibration pattern waits 1000 ms, vibrates 1000 ms, pauses 1000 ms and vibrates 1000
        // ms.
        Notification notification = new NotificationCompat.Builder(this)
                .setContentIntent(notificationPendingintent).setAutoCancel(true)
                .setSmallIcon(icon).setTicker(ticker).setWhen(when)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setVibrate(new long[]{1000, 1000, 1000, 1000})
                .setSound(alarmSound).setContentTitle(title)
                .setContentText(msg)
                .setPriority(Notification.PRIORITY_MAX).build();

        notificationManager.notify(0,notification);

        // Posting to the main looper gives the inner new Handler() that looper; after 35,000 ms it
        // clears the new-booking flag and the last booking id, which reopens the duplicate guard
        // for code 21.
        Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                super.handleMessage(msg);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sessionMgr.setIsNewBooking(false);
                        sessionMgr.setLastBookingId("");
                        Log.d(TAG, "run: ");

                        // reset the new-booking state after 35 seconds
                    }
                }, 35000);
            }
        };
        Message messages = mHandler.obtainMessage();
        mHandler.sendMessage(messages);
    }
    /**
     * Replaces the shared listener for all instances; null stops direct delivery of new bookings
     * to the home screen.
     */
    public static void setNewOrderNotifier(HomeFragment.NewOrderNotifier n) {
        newOrderNotifier = n;
    }


}
