/*
 * Handles each incoming Firebase data message for the driver app: the payload map becomes JSON,
 * Gson parses it into NewBookingData, and the getA() code picks what to do. Codes 22, 46 and 24
 * act however late the message arrives: the first two tear down PubNub, clear the session and
 * restart at SplashActivity, and 24 broadcasts and zeroes the stored receive time. The other codes
 * run only if the message is at most 30 seconds old. Code 21 stores a booking and routes it to
 * MainActivity, a notification or the registered HomeFragment listener, and 23, 25, 26, 28 and 27
 * broadcast to in-app receivers and may notify through sendNotification. The static
 * newOrderNotifier and the flags in VariableConstants are state shared with other classes.
 */
package com.bralalia.driver.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import com.bralalia.driver.R;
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

public class MyFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = "RECEIVE_MSG";

    /**
     * Reassigned at the start of every message, then read again later in the same call for logging
     * and for the Chat parse.
     */
    JSONObject object;
    Bundle bundle;
    /**
     * Recreated on each message; the delayed reset posted by sendNotification reads this field
     * when it runs 35 s later, so it uses whichever instance is stored at that moment.
     */
    private SessionManager sessionMgr;
    private String action;
    private String message;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "setedTime: " + remoteMessage.getSentTime());
        Log.d(TAG, "receivedTime: " + System.currentTimeMillis());

        // getData() is a map of String to String, so every field reaches Gson as a JSON string,
        // and NewBookingData's field types decide how each one is converted.
        object = new JSONObject(remoteMessage.getData());
        sessionMgr = new SessionManager(MyFcmListenerService.this);

        Gson gson = new Gson();
        // The same JSON is parsed again as Chat for code 27, so one payload serves both shapes.
        final NewBookingData newBookingData = gson.fromJson(object.toString(), NewBookingData.class);

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Partial wake lock keeps the CPU running while the message is handled with the screen
        // off. Its 10 s timeout releases it, whichever way this method ends.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        wl.acquire(10 * 1000L);

        // Checked before the age test, so it takes effect however late it arrives. PubNub is
        // unsubscribed and stopped and the session cleared, and NEW_TASK plus CLEAR_TASK starts
        // SplashActivity in a fresh task, finishing any activities already open.
        if (22 == newBookingData.getA()) {
            MyPubnub.getInstance(this).unsubscribePubnub();
            MyPubnub.getInstance(MyFcmListenerService.this).stopPubnub();

            sessionMgr.clearSharedPrefs();

            Intent LoginIntent = new Intent(MyFcmListenerService.this, SplashActivity.class);
            LoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(LoginIntent);

            // onMessageReceived runs on a Firebase worker thread, so the toast goes through a
            // Handler on the main looper. Inside handleMessage, new Handler() binds to that same
            // main looper and delays the toast by 1.5 s, and it is shown only if the app is in the
            // foreground at that point.
            Handler mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!Utility.isApplicationSentToBackground(MyFcmListenerService.this)) {
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.sessionExpiredmsg), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 1500);
                }
            };

            Message messages = mHandler.obtainMessage();
            mHandler.sendMessage(messages);
        }

        // Same teardown as code 22; only the toast string differs.
        if (46 == newBookingData.getA()) {
            MyPubnub.getInstance(this).unsubscribePubnub();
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
                            if (!Utility.isApplicationSentToBackground(MyFcmListenerService.this)) {
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.youAreLoggedOutFromAdmin), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 1500);
                }
            };

            Message messages = mHandler.obtainMessage();
            mHandler.sendMessage(messages);
        }

        // Also runs whatever the message's age; it zeroes the receive time that code 21 stores.
        if (24 == newBookingData.getA()) {
            Intent intent = new Intent("com.jaiecom.ideliver_driver.orderexpire");
            intent.putExtra("action", 24);
            sendBroadcast(intent);
            sessionMgr.setRcvdSysMiliSec(0);
        }

        long rcvdMiliSeconds = remoteMessage.getSentTime();
        long currentMiliSec = System.currentTimeMillis();
        // Age is the device clock minus FCM's send time. For example, sent at 1,000,000 ms and
        // handled at 1,012,000 ms gives 12,000 ms, under the 30,000 ms limit, so the message is
        // processed. A device clock behind the sender can make this negative, and that still
        // counts as fresh.
        long rcvdTime = currentMiliSec - rcvdMiliSeconds;
        long maxwaitTime = 30000L;

        // Messages delivered more than 30 seconds after sending are ignored
        if (maxwaitTime < rcvdTime) {
            Log.d(TAG, "greater than 30 seconds: " + rcvdTime);
        } else {
            Log.d(TAG, "lesss than 30 seconds: " + rcvdTime);
            Log.d(TAG, "onMessageReceived: " + object);
            // The try wraps only code 21, so an exception there is logged and the later code
            // checks still run.
            try {
                if (21 == newBookingData.getA()) {
                    Log.d(TAG, "message: 1");
                    // Duplicate guard: a repeat of the last stored booking id is dropped, unless
                    // the stored id is empty. sendNotification clears the id 35 s after any
                    // notification, so the same booking id is accepted again after that. The
                    // return also skips the remaining checks, which cannot match code 21 anyway.
                    if (newBookingData.getBid().equals(sessionMgr.getLastBookingId()) && !"".equals(sessionMgr.getLastBookingId()))
                        return;

                    Log.d(TAG, "message: 2");

                    // Stored before routing, so they are in place whichever branch below runs, and
                    // also when none does.
                    sessionMgr.setLastBookingId(newBookingData.getBid());
                    sessionMgr.setRcvdSysMiliSec(System.currentTimeMillis());
                    sessionMgr.setNewBookingsData(newBookingData);
                    sessionMgr.setOrderIdChannel(newBookingData.getOrderid());

                    // Background: notify and open MainActivity. Foreground but
                    // getIsHomeFragIsOpend() false: the same. Flag true: hand the booking to the
                    // listener instead, and if none is registered nothing is shown.
                    if (Utility.isApplicationSentToBackground(this)) {
                        sendNotification(1, "");
                        // Set true here; the 35 s reset scheduled by the sendNotification call
                        // above sets it back to false.
                        sessionMgr.setIsNewBooking(true);
                        // Start the main activity
                        Intent i = new Intent(MyFcmListenerService.this, MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } else if (!sessionMgr.getIsHomeFragIsOpend()) {
                        sendNotification(1, "");
                        // Start the main activity
                        Intent i = new Intent(MyFcmListenerService.this, MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        sessionMgr.setIsNewBooking(true);
                        startActivity(i);
                    } else if (sessionMgr.getIsHomeFragIsOpend() && newOrderNotifier != null) {
                        Log.d(TAG, "onMessageReceived: " + object);
                        newOrderNotifier.onNewOrderReceived(newBookingData);
                    }
                }
            } catch (Exception e) {
                Log.i("HomeFrag", "PubNub subscribe Exception " + e);
            }

            // Codes 23, 25, 26 and 28 act only while IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH is
            // true, and each sets it false first, so after one runs the others are ignored until
            // the flag is set true again. Each broadcasts a customercancel intent carrying its
            // code, delivered only to receivers holding BROADCAST_PERMISSION.
            if (23 == newBookingData.getA() && VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH) {
                VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = false;
                Intent intent = new Intent("com.jaiecom.ideliver_driver.customercancel");
                intent.putExtra("action", 23);
                sendBroadcast(intent, VariableConstants.BROADCAST_PERMISSION);

                sendNotification(2, "");
            }

            if (25 == newBookingData.getA() && VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH) {
                VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = false;
                Intent intent = new Intent("com.jaiecom.ideliver_driver.customercancel");
                intent.putExtra("action", 25);
                sendBroadcast(intent, VariableConstants.BROADCAST_PERMISSION);

                sendNotification(3, "");
            }

            if (26 == newBookingData.getA() && VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH) {
                VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = false;
                Intent intent = new Intent("com.jaiecom.ideliver_driver.customercancel");
                intent.putExtra("action", 26);
                sendBroadcast(intent, VariableConstants.BROADCAST_PERMISSION);
                // Unlike 23 and 25, codes 26 and 28 notify only when the app is in the background.
                if (Utility.isApplicationSentToBackground(this))
                    sendNotification(4, "");
            }

            if (28 == newBookingData.getA() && VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH) {
                VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = false;
                Intent intent = new Intent("com.jaiecom.ideliver_driver.customercancel");
                intent.putExtra("action", 28);
                sendBroadcast(intent, VariableConstants.BROADCAST_PERMISSION);

                if (Utility.isApplicationSentToBackground(this))
                    sendNotification(5, "");
            }


            // Handled only while IS_MESSAGE_RECEIVED_FROM_PUBNUB is false. This class sets
            // IS_MESSAGE_RECEIVED_FROM_FCM true and never back to false. The parsed Chat goes into
            // the broadcast as an extra, and its text becomes the notification's ticker and body.
            if (27 == newBookingData.getA() && !VariableConstants.IS_MESSAGE_RECEIVED_FROM_PUBNUB) {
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

    /**
     * Types 1 to 5 use fixed strings and open MainActivity; any other type (6 for chat) shows
     * tickerMsg and opens ChatActivity. Only type 1 plays the bundled newbookingalarm sound, and
     * all the others use the default notification sound.
     */
    private void sendNotification(int type, String tickerMsg) {

        int icon = R.drawable.ic_launcher;
        String title = getString(R.string.app_name);
        String ticker, msg;

        long when = System.currentTimeMillis();
        final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = null;
        Uri uri = null;

        if (type == 1) {
            notificationIntent = new Intent(this, MainActivity.class);
            ticker = getString(R.string.newBookingCame);
            msg = getString(R.string.newBookingMsg);
            uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.newbookingalarm);

        } else if (type == 2) {
            notificationIntent = new Intent(this, MainActivity.class);
            ticker = getString(R.string.customerCancelMsg);
            msg = getString(R.string.customerCancelMsg);
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else if (type == 3) {
            notificationIntent = new Intent(this, MainActivity.class);
            ticker = getString(R.string.orderunassign);
            msg = getString(R.string.orderunassignmsg);
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else if (type == 4) {
            notificationIntent = new Intent(this, MainActivity.class);
            ticker = getString(R.string.orderApproved);
            msg = getString(R.string.approvedByCustomer);
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else if (type == 5) {
            notificationIntent = new Intent(this, MainActivity.class);
            ticker = getString(R.string.orderUpdatedFromAdmin);
            msg = getString(R.string.orderUpdatedFromAdmin);
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            notificationIntent = new Intent(this, ChatActivity.class);
            ticker = tickerMsg;
            msg = tickerMsg;
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is shared by all types. FLAG_UPDATE_CURRENT updates a matching existing
        // PendingIntent instead of creating another, and FLAG_ONE_SHOT lets a tap fire it only
        // once.
        PendingIntent notificationPendingintent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);


        // The vibrate array alternates wait and vibrate times in ms: wait 1 s, vibrate 1 s, pause
        // 1 s, vibrate 1 s. PRIORITY_MAX together with sound and vibration lets it appear as a
        // heads-up, and VISIBILITY_PUBLIC shows the full text on the lock screen.
        Notification notification = new NotificationCompat.Builder(this)
                .setContentIntent(notificationPendingintent)
                .setAutoCancel(true)
                .setSmallIcon(icon)
                .setTicker(ticker)
                .setWhen(when)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setVibrate(new long[]{1000, 1000, 1000, 1000})
                .setSound(uri)
                .setContentTitle(title)
                .setContentText(msg)
                .setPriority(Notification.PRIORITY_MAX)
                .build();

        // A fixed id of 0 means each call replaces the notification already showing rather than
        // adding another.
        notificationManager.notify(0, notification);

        // Reset the new-booking state after 35 seconds
        Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Runs for every type, not only bookings, so a chat or cancel notification also
                // clears the last booking id and the new-booking flag 35 s later. new Handler() is
                // bound to the main looper here, because handleMessage runs there.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sessionMgr.setIsNewBooking(false);
                        sessionMgr.setLastBookingId("");
                        Log.d(TAG, "run: ");
                    }
                }, 35000);
            }
        };

        Message messages = mHandler.obtainMessage();
        mHandler.sendMessage(messages);
    }

    /**
     * Static, so one listener is shared by every instance of this service and stays in place until
     * it is replaced.
     */
    static HomeFragment.NewOrderNotifier newOrderNotifier;

    public static void setNewOrderNotifier(HomeFragment.NewOrderNotifier notifier) {
        newOrderNotifier = notifier;
    }

}
