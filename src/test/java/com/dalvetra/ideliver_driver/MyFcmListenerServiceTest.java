/*
 * Feeds RemoteMessage data maps straight into onMessageReceived of both packages' services and
 * checks the effects: session fields, started activities, posted notifications and broadcasts. The
 * code in field "a" selects the handling. TestSupport.appIn switches between foreground and
 * background, and the age argument shifts the sent time to exercise the staleness rule. Setup
 * resets the three static flags in VariableConstants to their declared values, because statics
 * carry over between tests and between the two parameter runs. It also logs in and reports the app
 * as foreground.
 */
package com.dalvetra.ideliver_driver;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dalvetra.ideliver_driver.home.MainActivity;
import com.dalvetra.ideliver_driver.pojo.Chat;
import com.dalvetra.ideliver_driver.utility.VariableConstants;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Push messages handled by the MyFcmListenerService of both packages. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MyFcmListenerServiceTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        return Arrays.asList(new Object[][]{
                {com.dalvetra.ideliver_driver.fcm.MyFcmListenerService.class},
                {com.bralalia.driver.fcm.MyFcmListenerService.class}});
    }

    private final Class<? extends FirebaseMessagingService> serviceClass;
    private final Application app = RuntimeEnvironment.getApplication();
    private FirebaseMessagingService service;

    public MyFcmListenerServiceTest(Class<? extends FirebaseMessagingService> serviceClass) {
        this.serviceClass = serviceClass;
    }

    @Before
    public void setUp() {
        VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = true;
        VariableConstants.IS_MESSAGE_RECEIVED_FROM_PUBNUB = false;
        VariableConstants.IS_MESSAGE_RECEIVED_FROM_FCM = false;
        TestSupport.logIn(app);
        // With IMPORTANCE_FOREGROUND, Utility.isApplicationSentToBackground reports false. Tests
        // that need the background switch to IMPORTANCE_CACHED.
        TestSupport.appIn(IMPORTANCE_FOREGROUND);
        service = Robolectric.buildService(serviceClass).create().get();
    }

    /**
     * The order id is derived as "order-" plus bid, so asserts can predict it. age is in
     * milliseconds subtracted from now.
     */
    private void receive(int code, String bid, long age) {
        Map<String, String> data = new HashMap<>();
        data.put("a", String.valueOf(code));
        data.put("bid", bid);
        data.put("orderid", "order-" + bid);
        data.put("msg", "At the door");
        service.onMessageReceived(new RemoteMessage(data, System.currentTimeMillis() - age));
    }

    /**
     * Returns every broadcast sent so far with the given action, in send order.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new java.util.ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void newBookingInTheBackgroundIsStoredNotifiedAndOpensTheHomeScreen() {
        // In the background a new booking must be stored, notified once, and open MainActivity.
        // That intent then shows the new-booking message with the order id.
        TestSupport.appIn(IMPORTANCE_CACHED);
        receive(21, "b-1", 0);

        assertEquals("b-1", TestSupport.session(app).getString("lastBookingId", ""));
        assertEquals("order-b-1", TestSupport.session(app).getString("orderIdChannel", ""));
        assertTrue(TestSupport.session(app).getBoolean("isNewBooking", false));
        assertEquals(1, notifications());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        TextView shown = (TextView) main.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        assertEquals(app.getString(R.string.newBookingMsg) + " order-b-1", shown.getText().toString());
    }

    @Test
    public void newBookingReachesTheOpenHomeScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Discards starts from building MainActivity so the later null check only sees the
        // service.
        shadowOf(app).clearNextStartedActivities();
        receive(21, "b-2", 0);
        // The open home screen is updated through the main looper, so it must be idled before
        // reading its text.
        shadowOf(Looper.getMainLooper()).idle();

        TextView home = (TextView) main.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        assertEquals(app.getString(R.string.newBookingMsg) + " order-b-2", home.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, notifications());
    }

    @Test
    public void aRepeatedBookingIsIgnoredUntilTheStoredIdIsCleared() {
        TestSupport.appIn(IMPORTANCE_CACHED);
        receive(21, "b-3", 0);
        shadowOf(app).clearNextStartedActivities();
        // The same bid is ignored while it is still the stored last booking id.
        receive(21, "b-3", 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Within 36 seconds the stored id is cleared and the wake lock released, after which the
        // same bid opens the home screen again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
        assertEquals("", TestSupport.session(app).getString("lastBookingId", "x"));
        assertFalse("the wake lock lapses", ShadowPowerManager.getLatestWakeLock().isHeld());
        receive(21, "b-3", 0);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sessionExpiredEndsTheSessionAndOpensTheStart() {
        receive(22, "", 0);

        assertEquals("", TestSupport.session(app).getString("sessionToken", ""));
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The expiry toast appears within two seconds of the main looper running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(app.getString(R.string.sessionExpiredmsg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStaleMessageOnlyLogsOutOrExpiresTheOrder() {
        // A message 31 seconds old is dropped for a new booking and for action 23, but actions 24
        // and 46 still take effect.
        receive(21, "b-4", 31000);
        receive(23, "", 31000);
        assertEquals("", TestSupport.session(app).getString("lastBookingId", ""));
        assertTrue(broadcasts("com.jaiecom.ideliver_driver.customercancel").isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());

        receive(24, "", 31000);
        assertEquals(24, broadcasts("com.jaiecom.ideliver_driver.orderexpire").get(0).getIntExtra("action", 0));

        receive(46, "", 31000);
        assertEquals("", TestSupport.session(app).getString("sessionToken", ""));
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCancelGateLetsOnlyTheFirstOfCancelUnassignApproveAndUpdateThrough() {
        // Only the first of these four actions passes the cancel gate. It clears
        // IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH, which blocks the other three.
        receive(25, "", 0);
        receive(23, "", 0);
        receive(26, "", 0);
        receive(28, "", 0);
        List<Intent> sent = broadcasts("com.jaiecom.ideliver_driver.customercancel");
        assertEquals(1, sent.size());
        assertEquals(25, sent.get(0).getIntExtra("action", 0));
        assertEquals(1, notifications());
        assertFalse(VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH);

        // Reopening the gate lets 26 through. While in the foreground it posts no new
        // notification, so the count stays at 1.
        VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = true;
        receive(26, "", 0);
        assertEquals(26, broadcasts("com.jaiecom.ideliver_driver.customercancel").get(1).getIntExtra("action", 0));
        assertEquals("approval notifies only in the background", 1, notifications());
    }

    @Test
    public void aChatIsBroadcastUnlessTheRealtimeChannelHadIt() {
        // When the realtime channel already had the chat, the push copy is not broadcast.
        VariableConstants.IS_MESSAGE_RECEIVED_FROM_PUBNUB = true;
        receive(27, "", 0);
        assertTrue(broadcasts("com.jaiecom.ideliver_driver.message").isEmpty());

        VariableConstants.IS_MESSAGE_RECEIVED_FROM_PUBNUB = false;
        // In the background the chat is broadcast with its message, IS_MESSAGE_RECEIVED_FROM_FCM
        // is set, and one notification is posted.
        TestSupport.appIn(IMPORTANCE_CACHED);
        receive(27, "", 0);
        Intent chat = broadcasts("com.jaiecom.ideliver_driver.message").get(0);
        assertEquals("At the door", ((Chat) chat.getSerializableExtra("chat")).getMsg());
        assertTrue(VariableConstants.IS_MESSAGE_RECEIVED_FROM_FCM);
        assertEquals(1, notifications());
    }
}
