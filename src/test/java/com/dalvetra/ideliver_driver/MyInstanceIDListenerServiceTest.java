/*
 * Calls onTokenRefresh twice on the same instance-id service of each package after logging in. The
 * first call must store the current FirebaseInstanceId token under "regId", keep the logged-in
 * session token and start nothing. The second must clear the session token, keep the new regId and
 * start SplashActivity. The test depends on call order, since the same service is expected to
 * react differently to its first and second refresh.
 */
package com.dalvetra.ideliver_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collection;

/** Token refresh in the MyInstanceIDListenerService of both packages. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MyInstanceIDListenerServiceTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        return Arrays.asList(new Object[][]{
                {com.dalvetra.ideliver_driver.fcm.MyInstanceIDListenerService.class},
                {com.bralalia.driver.fcm.MyInstanceIDListenerService.class}});
    }

    private final Class<? extends FirebaseInstanceIdService> serviceClass;

    public MyInstanceIDListenerServiceTest(Class<? extends FirebaseInstanceIdService> serviceClass) {
        this.serviceClass = serviceClass;
    }

    @Test
    public void theFirstRefreshStoresTheTokenAndALaterOneRestartsTheSession() {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.logIn(app);
        FirebaseInstanceIdService service = Robolectric.buildService(serviceClass).create().get();

        service.onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), TestSupport.session(app).getString("regId", ""));
        // "token-1" is the session token left by logIn and must survive the first refresh.
        assertEquals("token-1", TestSupport.session(app).getString("sessionToken", ""));
        assertNull(shadowOf(app).getNextStartedActivity());

        service.onTokenRefresh();
        assertEquals("", TestSupport.session(app).getString("sessionToken", ""));
        assertEquals("the new token outlives the cleared session",
                FirebaseInstanceId.getInstance().getToken(), TestSupport.session(app).getString("regId", ""));
        // Ending the session on the later refresh restarts the app at SplashActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
