/*
 * Runs the same location-service checks against each of two service classes. setUp stores a
 * logged-in session, a locationUpdateTime of "1" and the fine-location permission before start()
 * creates the service, so the service finds them when it is created. Backend answers come from
 * TestSupport.answer, which must be called before start() because it also forgets earlier
 * requests. One test checks that a simulated GPS fix reaches the session and a later post. The
 * other two check how a failed post ends the service, depending on the app's importance and the
 * isDriverOnJob flag.
 */
package com.dalvetra.ideliver_driver;

import static com.dalvetra.ideliver_driver.TestSupport.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotification;

import java.util.Arrays;
import java.util.Collection;

import okhttp3.mockwebserver.RecordedRequest;

/** Location tracking by the MyService of both packages. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MyServiceTest {

    /**
     * The {0} pattern names each run by its service class, so a failure shows which package's
     * service broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        return Arrays.asList(new Object[][]{
                {com.dalvetra.ideliver_driver.utility.MyService.class},
                {com.bralalia.driver.utility.MyService.class}});
    }

    private final Class<? extends Service> serviceClass;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned only in start(), and each of the three tests calls start(), so tearDown always has
     * a controller to destroy.
     */
    private ServiceController<? extends Service> controller;

    public MyServiceTest(Class<? extends Service> serviceClass) {
        this.serviceClass = serviceClass;
    }

    @Before
    public void setUp() {
        TestSupport.logIn(app);
        // Written before start() so the service can read it when it is created; the value is
        // stored as a string.
        TestSupport.session(app).edit().putString("locationUpdateTime", "1").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private Service start() {
        // create() then startCommand(0, 1) runs onCreate and onStartCommand with no flags and
        // start id 1, as startService would.
        controller = Robolectric.buildService(serviceClass).create().startCommand(0, 1);
        return controller.get();
    }

    @Test
    public void aFixIsStoredAndPostedOnTheTimer() {
        // Answers each later API post with errFlag 0 and errNum 0, and clears earlier requests, so
        // the lists below hold only this test's traffic.
        TestSupport.answer(TestSupport.apiAnswer(0, 0));
        start();
        // A first post arrives before any fix is simulated, which shows the timer is already
        // posting on its own.
        TestSupport.idleUntil(() -> !TestSupport.requests("/api/driver/LatLng").isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(77.25);
        fix.setTime(System.currentTimeMillis());
        // The shadow LocationManager hands the fix to its registered listeners; the main looper is
        // then idled so that posted callbacks run before the session is read.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("12.5", TestSupport.session(app).getString("driverCurrentLat", ""));
        TestSupport.idleUntil(() -> {
            for (RecordedRequest request : TestSupport.requests("/api/driver/LatLng")) {
                // Posts made before the fix lack these values, so the loop searches all posts for
                // one carrying lt and lg as strings.
                if (body(request).contains("\"lt\":\"12.5\"") && body(request).contains("\"lg\":\"77.25\"")) {
                    return true;
                }
            }
            return false;
        });
        // Even the first post, sent before the fix, carries the session token from logIn as its
        // authorization header.
        assertEquals("token-1", TestSupport.requests("/api/driver/LatLng").get(0).getHeader("authorization"));
    }

    @Test
    public void aFailedPostInTheBackgroundNotifiesAndStops() {
        // Cached importance puts the app in the background for this test.
        TestSupport.appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // A 500 on each post makes the first timed post fail.
        TestSupport.answer(500, "down");
        Service service = start();
        // Polls until the service stops itself, which it does only after handling the failure.
        TestSupport.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The text may carry more after the resource string, so only its start is compared.
        ShadowNotification notification = shadowOf(shadowOf(nm).getAllNotifications().get(0));
        assertTrue(notification.getContentText().toString().startsWith(app.getString(R.string.locationUpdateErrorMsg)));
    }

    @Test
    public void aFailedPostOnAJobBroadcastsAndStops() {
        TestSupport.appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Foreground importance plus an active job takes the broadcast path instead of the
        // notification path.
        TestSupport.session(app).edit().putBoolean("isDriverOnJob", true).commit();
        TestSupport.answer(500, "down");
        Service service = start();
        TestSupport.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        // Only the first broadcast is checked; a missing action extra would read as the default 0
        // and fail against 4.
        assertEquals("com.jaiecom.ideliver_driver.nonetwork", broadcast.getAction());
        assertEquals(4, broadcast.getIntExtra("action", 0));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Unlike the background case, no notification is posted here.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
