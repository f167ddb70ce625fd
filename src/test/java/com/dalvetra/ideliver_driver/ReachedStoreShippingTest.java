/*
 * Checks the reached-store screen of each of two packages by launching it with TestSupport's
 * sample order and then driving its views and broadcasts. One test slides the seek bar and follows
 * the result: the status post, the next screen, and the publish request. The other test checks the
 * order fields on screen, the dial and chat actions, and the dialogs raised by pushed broadcasts.
 * push sends app-wide broadcasts and idles the main looper so the screen's receivers have run
 * before the asserts. open with extra JSON replaces fields of the sample order, as the final
 * itemImage:null check does.
 */
package com.dalvetra.ideliver_driver;

import static com.dalvetra.ideliver_driver.TestSupport.awaitRequest;
import static com.dalvetra.ideliver_driver.TestSupport.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvetra.ideliver_driver.home.ChatActivity;
import com.dalvetra.ideliver_driver.home.OrderPickedActivity;
import com.dalvetra.ideliver_driver.pojo.Orderdata;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collection;

/** The reached-store screen of both packages. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ReachedStoreShippingTest {

    /**
     * Each run gets one activity class, and {0} names the run after it.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {com.dalvetra.ideliver_driver.home.ReachedStoreShipping.class},
                {com.bralalia.driver.home.ReachedStoreShipping.class}});
    }

    private final Class<? extends Activity> screen;

    public ReachedStoreShippingTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    private Activity open() {
        // An empty JSON object keeps every field of the sample order.
        return open("{}");
    }

    private Activity open(String orderJson) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // The screen reads the order from the appointmentDetails extra; setup() takes the activity
        // through create, start and resume with it.
        intent.putExtra("appointmentDetails", TestSupport.order(orderJson));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void slidePastThreeQuartersSendsPickedUpAndOpensOrderPicked() throws Exception {
        TestSupport.logIn(RuntimeEnvironment.getApplication());
        // Answers the status post with errFlag 0 and errNum 1004 and clears earlier requests, so
        // index 1 below is this test's post.
        TestSupport.answer(TestSupport.apiAnswer(0, 1004));
        Activity activity = open();
        SeekBar seekBar = activity.findViewById(R.id.seekBarChargeCustomer);

        // The progress is set directly, and since the screen acts only when the touch ends,
        // onStopTrackingTouch is called by hand.
        seekBar.setProgress(76);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);

        // Status "11" and the sample order's id ord-7 must be in the posted JSON.
        JSONObject sent = new JSONObject(body(awaitRequest("/api/driver/orderstatus", 1)));
        assertEquals("11", sent.getString("status"));
        assertEquals("ord-7", sent.getString("orderid"));
        // The next screen starts only after the answer comes back from a background call, so the
        // looper is idled until an activity is queued.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderPickedActivity.class.getName(), next.getComponent().getClassName());
        // The same order travels on to the next screen under the same extra name and is read back
        // as a Serializable.
        assertEquals("Ann Lee", ((Orderdata) next.getSerializableExtra("appointmentDetails")).getCustomerName());
        assertTrue(activity.isFinishing());
        // ord-7 is both the order id and the session's orderIdChannel from logIn, and it must
        // appear as a path segment of the publish request.
        assertTrue(awaitRequest("/publish/", 1).getPath().contains("/ord-7/"));
    }

    @Test
    public void theOrderShowsAndTheCallMessageAndPushActionsWork() {
        // Gives Robolectric's media player data for the default notification sound before any push
        // can play it.
        TestSupport.deviceHasANotificationSound();
        Activity activity = open();
        assertEquals("Ann Lee", text(activity, R.id.tvCstmrNameArvdAtShop));
        assertEquals("1 Main St", text(activity, R.id.tvPickupAddress));
        assertEquals("2 Oak Ave", text(activity, R.id.tvDeliveryAddress));
        // The sample order's itemImage is an empty string, and that alone must hide the image
        // card.
        assertFalse(activity.findViewById(R.id.cvItemImage).isShown());

        activity.findViewById(R.id.ivCallArvdAtShop).performClick();
        // ACTION_DIAL only opens the dialer with the number filled in, from the sample order's
        // phone.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());

        // Two message pushes raise the badge to 2; opening chat clears the badge to an empty
        // string, not to "0".
        push(27);
        push(27);
        assertEquals("2", text(activity, R.id.tvMsgCount));
        activity.findViewById(R.id.ivMsg).performClick();
        assertEquals("", text(activity, R.id.tvMsgCount));
        assertEquals(ChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Action 26 raises a dialog whose OK leaves the screen open, while action 23's dialog
        // closes it.
        push(26);
        assertEquals(activity.getString(R.string.approvedByCustomer),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        TestSupport.clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());

        push(23);
        assertEquals(activity.getString(R.string.customerCancelMsg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        TestSupport.clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.isFinishing());

        // A second screen is opened here with itemImage set to null, to check that null also hides
        // the card.
        assertFalse("a missing image hides its card", open("{itemImage:null}").findViewById(R.id.cvItemImage).isShown());
    }

    private static void push(int action) {
        // Action 27 is sent on the message action and every other action on the customercancel
        // action, so 26 and 23 share one action name.
        String name = action == 27 ? "com.jaiecom.ideliver_driver.message" : "com.jaiecom.ideliver_driver.customercancel";
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(name).putExtra("action", action));
        // Broadcast receivers run on the main looper, so it is idled before the caller inspects
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
