/*
 * Drives the cancel-order dialog from AbortOrderADAndApi inside a bare Robolectric activity. The
 * test clicks a reason row, captures the request sent to the order status endpoint and checks its
 * fields. Each test queues its canned API answer before opening the dialog, because the request
 * goes out on the click. The second number given to apiAnswer decides what follows: 42 leads to
 * five publish requests and a closing alert, while 3 only shows a toast.
 */
package com.dalvetra.ideliver_driver;

import static com.dalvetra.ideliver_driver.TestSupport.answer;
import static com.dalvetra.ideliver_driver.TestSupport.apiAnswer;
import static com.dalvetra.ideliver_driver.TestSupport.awaitRequest;
import static com.dalvetra.ideliver_driver.TestSupport.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.dalvetra.ideliver_driver.home.AbortOrderADAndApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AbortOrderADAndApiTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Logs into the test session before the activity exists, so each test starts with stored
        // credentials.
        TestSupport.logIn(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Uses the fixed order "ord-7" and customer email, clicks the given reason and waits for one
     * order-status request, then parses its body as JSON.
     */
    private JSONObject cancelFor(int reasonView) throws Exception {
        new AbortOrderADAndApi(activity, "ord-7", "ann@example.com", "2024-01-01 14:05:00").showAlertDialogCancelApt();
        ShadowDialog.getLatestDialog().findViewById(reasonView).performClick();
        return new JSONObject(body(awaitRequest("/api/driver/orderstatus", 1)));
    }

    @Test
    public void cancelledOrderIsPublishedFiveTimesAndTheScreenCloses() throws Exception {
        answer(apiAnswer(0, 42));
        JSONObject sent = cancelFor(R.id.tvClientRequested);
        // The client-requested reason is sent as cancel type "6". The "other" reason in the next
        // test is sent as "8".
        assertEquals("6", sent.getString("ent_cancel_type"));
        assertEquals("ann@example.com", sent.getString("ent_pas_email"));

        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Waits for five publish requests in total. The fifth must target a path containing the
        // order id.
        awaitRequest("/publish/", 5);
        assertTrue(TestSupport.requests("/publish/").get(4).getPath().contains("/ord-7/"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the alert is what finishes the activity.
        TestSupport.clickOk(dialog);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherAnswerOnlyShowsItsMessage() throws Exception {
        answer(apiAnswer(0, 3));
        assertEquals("8", cancelFor(R.id.tvOther).getString("ent_cancel_type"));
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("message 3", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // For this answer nothing is published and the screen stays open.
        assertTrue(TestSupport.requests("/publish/").isEmpty());
    }
}
