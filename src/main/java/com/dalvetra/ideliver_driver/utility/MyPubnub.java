/*
 * Publishes order events as JSON to PubNub channels for the customer's app. One client is kept per
 * application context, built from the origin property and the stored driver id. Both publish
 * methods add the current driver id from SessionManager. publish sends asynchronously and only
 * logs the outcome. stopPubnub destroys the client and clears the singleton, so the next
 * getInstance starts fresh.
 */
package com.dalvetra.ideliver_driver.utility;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;

import java.net.URI;

/**
 * Tells the customer's app about the order over PubNub, on the order's channel.
 * The system property ideliver.pubnub.origin moves it to another PubNub origin.
 */
public class MyPubnub {

    private static final String TAG = "MyPubnub";
    private static final String ORIGIN = System.getProperty("ideliver.pubnub.origin", "https://ps.pndsn.com");

    private static MyPubnub instance;

    private final Context app;
    private final PubNub pubnub;
    private final SessionManager sessionMgr;

    private MyPubnub(Context app) {
        this.app = app;
        sessionMgr = new SessionManager(app);
        URI origin = URI.create(ORIGIN);
        PNConfiguration config = new PNConfiguration();
        config.setPublishKey("demo");
        config.setSubscribeKey("demo");
        config.setSecure("https".equals(origin.getScheme()));
        config.setOrigin(origin.getAuthority());
        // The uuid is set only when the session holds a driver id; otherwise the library picks its
        // own.
        if (!"".equals(sessionMgr.getDriverId())) {
            config.setUuid(sessionMgr.getDriverId());
        }
        pubnub = new PubNub(config);
    }

    /** One client for the application (a new application, as under test, gets a new one). */
    public static synchronized MyPubnub getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context means a stale client, which is destroyed before its
        // replacement is built.
        if (instance == null || instance.app != app) {
            if (instance != null) {
                instance.pubnub.destroy();
            }
            instance = new MyPubnub(app);
        }
        return instance;
    }

    public void publishOrderStatus(String channel, String status, String userId, String signUrl) {
        JsonObject message = new JsonObject();
        message.addProperty("status", status);
        message.addProperty("userId", userId);
        // The driver id is read at publish time, so it follows the current session.
        message.addProperty("driverId", sessionMgr.getDriverId());
        message.addProperty("signUrl", signUrl);
        publish(channel, message);
    }

    public void publishOnPubnubAptCanceled(String cancelType) {
        JsonObject message = new JsonObject();
        message.addProperty("cancelType", cancelType);
        message.addProperty("driverId", sessionMgr.getDriverId());
        // Uses the channel saved by setOrderIdChannel rather than a parameter.
        publish(sessionMgr.getOrderIdChannel(), message);
    }

    private void publish(String channel, JsonObject message) {
        pubnub.publish().channel(channel).message(message).async(new PNCallback<PNPublishResult>() {
            @Override
            public void onResponse(PNPublishResult result, PNStatus status) {
                // Failures are only logged; callers get no result back.
                Log.d(TAG, "publish: " + (status.isError() ? "failed " + status.getStatusCode() : "sent"));
            }
        });
    }

    public void unsubscribePubnub() {
        pubnub.unsubscribeAll();
    }

    /** Ends this client; the next getInstance makes a new one. */
    public void stopPubnub() {
        // Destroy runs outside the lock. The singleton is cleared only if it still points here, so
        // a newer client made in between is kept.
        pubnub.destroy();
        synchronized (MyPubnub.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
