/*
 * Runs against the InvoiceActivity of both packages opened with isFromBookings false, reusing
 * InvoiceActivityTest's open, text and shown helpers. One test checks that back does not close the
 * screen, that the order time comes from the session's job-accepted time, and that the sign bar
 * hands the order to that package's SignatureActivity. The other checks that three cancel-channel
 * actions each end in an alert whose OK closes the invoice.
 */
package com.dalvetra.ideliver_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dalvetra.ideliver_driver.pojo.Orderdata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collection;

/** The invoice of both packages during a job: the way to the signature. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LiveInvoiceTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {com.dalvetra.ideliver_driver.home.InvoiceActivity.class, com.dalvetra.ideliver_driver.home.SignatureActivity.class},
                {com.bralalia.driver.home.InvoiceActivity.class, com.bralalia.driver.home.SignatureActivity.class}});
    }

    private final Class<? extends Activity> screen;
    /**
     * Paired with screen so each package's invoice is expected to open its own signature screen.
     */
    private final Class<? extends Activity> signatureScreen;
    private final Application app = RuntimeEnvironment.getApplication();

    public LiveInvoiceTest(Class<? extends Activity> screen, Class<? extends Activity> signatureScreen) {
        this.screen = screen;
        this.signatureScreen = signatureScreen;
    }

    @Test
    public void liveInvoiceBlocksBackAndTheSignBarOpensTheSignature() {
        Activity activity = InvoiceActivityTest.open(screen, "{}", false).get();
        assertFalse(InvoiceActivityTest.shown(activity, R.id.llBackBtnInvoice));
        assertEquals("hours up to 12 keep their text", "09:30 AM", InvoiceActivityTest.text(activity, R.id.tvOrderedAtInvoice));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.rlAbarSignInvoice).performClick();
        // Tapping the sign bar stores driver status "14" in the session before moving on.
        assertEquals("14", TestSupport.session(app).getString("driverStatusOnBooking", ""));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(signatureScreen.getName(), next.getComponent().getClassName());
        // The same serialized order is forwarded, identified by its sequence id "1001".
        assertEquals("1001", ((Orderdata) next.getSerializableExtra("appointmentDetails")).getOrderseqId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelUnassignAndAdminUpdateCloseTheInvoice() {
        // Actions 23, 25 and 28 are each sent on the customer-cancel broadcast, the same action
        // the push service emits in MyFcmListenerServiceTest.
        for (int action : new int[]{23, 25, 28}) {
            Activity activity = InvoiceActivityTest.open(screen, "{}", false).get();
            app.sendBroadcast(new Intent("com.jaiecom.ideliver_driver.customercancel").putExtra("action", action));
            // The receiver runs on the main looper, so the test idles until the alert exists.
            TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            TestSupport.clickOk(ShadowAlertDialog.getLatestAlertDialog());
            assertTrue(String.valueOf(action), activity.isFinishing());
            // Clearing the latest alert makes each pass wait for a dialog of its own.
            ShadowAlertDialog.reset();
        }
    }
}
