/*
 * Runs each test against four screens: the InvoiceActivity and ViewOrderActivity of two packages,
 * with a flag marking which are invoices. Each screen is built from a serialized order that
 * TestSupport.order makes from a JSON fragment, where "{}" keeps the default order and given keys
 * override it. The tests then read text and visibility by view id. The static helpers open, text
 * and shown are shared with LiveInvoiceTest. The rules covered are item rows and totals, hiding
 * zero charges, free delivery, and shipping orders.
 */
package com.dalvetra.ideliver_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collection;

/** The invoice of both packages, and the read-only invoice (view order) that shares its rules. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class InvoiceActivityTest {

    /**
     * "{0}" names each run after its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {com.dalvetra.ideliver_driver.home.InvoiceActivity.class, true},
                {com.bralalia.driver.home.InvoiceActivity.class, true},
                {com.dalvetra.ideliver_driver.home.ViewOrderActivity.class, false},
                {com.bralalia.driver.home.ViewOrderActivity.class, false}});
    }

    private final Class<? extends Activity> screen;
    private final boolean invoice;
    private final Application app = RuntimeEnvironment.getApplication();

    public InvoiceActivityTest(Class<? extends Activity> screen, boolean invoice) {
        this.screen = screen;
        this.invoice = invoice;
    }

    /**
     * Logs in, stores a job-accepted time in the session, and passes the order as
     * "appointmentDetails" plus the "isFromBookings" flag. History tests pass true, and the live
     * invoice in LiveInvoiceTest passes false.
     */
    static ActivityController<? extends Activity> open(Class<? extends Activity> screen, String orderJson, boolean fromHistory) {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.logIn(app);
        // The live invoice shows this session time as its order time ("09:30 AM" in
        // LiveInvoiceTest). History screens take the time from the order's startedDate instead, as
        // the noon case below shows.
        TestSupport.session(app).edit().putString("jobAcceptedTime", "2024-01-01 09:30:00").commit();
        Intent intent = new Intent(app, screen);
        intent.putExtra("appointmentDetails", TestSupport.order(orderJson));
        intent.putExtra("isFromBookings", fromHistory);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private ActivityController<? extends Activity> open(String orderJson, boolean fromHistory) {
        return open(screen, orderJson, fromHistory);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Formats one item cell as "name | price" so a whole row can be compared in one assert.
     */
    private static String row(LinearLayout items, int index) {
        View cell = items.getChildAt(index);
        return ((TextView) cell.findViewById(R.id.tvItemNameInvoice)).getText() + " | "
                + ((TextView) cell.findViewById(R.id.tvItemPriceInvoice)).getText();
    }

    @Test
    public void historyShowsTheOrderItemsAndTotalAndBackCloses() {
        Activity activity = open("{}", true).get();

        assertEquals("Ann Lee", text(activity, R.id.tvOrderedByName));
        assertEquals("Sam", text(activity, R.id.tvDeliveredByName));
        assertEquals("2 Oak Ave\nFlat 3", text(activity, R.id.tvDeliveryAddressInvoice));
        assertEquals(app.getString(R.string.card), text(activity, R.id.tvPaymentType));
        LinearLayout items = activity.findViewById(R.id.llItemContainerInvoice);
        // Three rows: two items plus one add-on row under the pizza.
        assertEquals(3, items.getChildCount());
        assertEquals("the portion title shows only when it differs from the name",
                "Pizza 2x4.50 (Large) | $9.00", row(items, 0));
        assertEquals("an add-on counts once per parent portion", "Olives 2x0.75 | $1.50", row(items, 1));
        assertEquals("Soda 1x1.00 | $1.00", row(items, 2));
        assertEquals("$10.50", text(activity, R.id.tvSubTotalPriceInvoice));
        // Total worked from the cases below: the $10.50 subtotal plus a $2.50 delivery charge and
        // a $1.00 service charge gives $14.00.
        assertEquals("$14.00", text(activity, R.id.tvTotalPriceInvoice));
        assertFalse("a zero tip hides its row", shown(activity, R.id.rlTip));
        if (invoice) {
            // Only the invoice screens show the booking id, the times and the duration.
            assertEquals(app.getString(R.string.bookingID) + ": 1001", text(activity, R.id.tvJobIdInvoice));
            assertEquals("2:05 PM", text(activity, R.id.tvOrderedAtInvoice));
            assertEquals("3:10 PM", text(activity, R.id.tvDeliverdAtInvoice));
            // 2:05 PM to 3:10 PM is 65 minutes, shown in the same "1 h 5 min" form that
            // Utility.getDurationString gives for 3900 seconds.
            assertEquals("1 h 5 min", text(activity, R.id.tvDurationInvoice));
            // The noon case checks that hour 12 stays "12", not "0", in the 12-hour display.
            Activity noon = open("{startedDate:'2024-01-01 12:05:00',deliveredDate:'2024-01-01 12:40:00'}", true).get();
            assertEquals("12:05 PM", text(noon, R.id.tvOrderedAtInvoice));
            assertEquals("12:40 PM", text(noon, R.id.tvDeliverdAtInvoice));
            // A history invoice shows its back button and hides the sign bar, unlike the live
            // invoice.
            assertTrue(shown(activity, R.id.llBackBtnInvoice));
            assertFalse(shown(activity, R.id.rlAbarSignInvoice));
            activity.onBackPressed();
        } else {
            // The view-order screens close through the action bar home item instead of back.
            shadowOf(activity).clickMenuItem(android.R.id.home);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chargesFollowTheirRules() {
        // Each of these four spellings hides both charge rows, leaving the total equal to the
        // $10.50 subtotal.
        for (String zero : new String[]{"0", "0.00", "0.0", "00"}) {
            Activity activity = open("{deliverycharge:'" + zero + "',servicecharge:'" + zero + "'}", true).get();
            assertFalse(zero, shown(activity, R.id.rlDeliveryCharge));
            assertFalse(zero, shown(activity, R.id.rlServiceTax));
            assertEquals(zero, "$10.50", text(activity, R.id.tvTotalPriceInvoice));
        }
        // "0.000" is not treated as zero. The total is 10.50 + 0 delivery + 1.00 service + 1.25
        // tip = 12.75.
        Activity activity = open("{deliverycharge:'0.000',tip_amount:'1.25'}", true).get();
        assertTrue("another spelling of zero shows the row", shown(activity, R.id.rlDeliveryCharge));
        assertEquals("$1.25", text(activity, R.id.tvTipInvoice));
        assertEquals("$12.75", text(activity, R.id.tvTotalPriceInvoice));

        // With free delivery the $2.50 delivery charge is dropped: 10.50 + 1.00 service = 11.50.
        activity = open("{freeDeliveryflag:'1'}", true).get();
        assertEquals("free delivery", "$0.00", text(activity, R.id.tvDeliveryCgargePriceInvoice));
        assertEquals("$11.50", text(activity, R.id.tvTotalPriceInvoice));

        // An unparseable charge hides its row and adds nothing to the total.
        activity = open("{deliverycharge:'NaN'}", true).get();
        assertFalse(shown(activity, R.id.rlDeliveryCharge));
        assertEquals("$11.50", text(activity, R.id.tvTotalPriceInvoice));
    }

    @Test
    public void aShippingOrderShowsItsItemAndPickupAddress() {
        // orderType '4' is the shipping case here: a single item card replaces the item rows and
        // the subtotal.
        Activity activity = open("{orderType:'4',itemName:'Parcel',itemDescription:'Books'}", true).get();
        assertEquals(app.getString(R.string.pickupAddressCaps), text(activity, R.id.tvStoreAddressTitle));
        assertFalse(shown(activity, R.id.tvStoreNameInvoice));
        assertFalse(shown(activity, R.id.rlSubTotal));
        assertFalse(shown(activity, R.id.rlFifthBlockInvoice));
        LinearLayout items = activity.findViewById(R.id.llItemContainerInvoice);
        assertEquals(1, items.getChildCount());
        assertEquals("Parcel", ((TextView) items.findViewById(R.id.tvItemName)).getText().toString());
        assertEquals("Books", ((TextView) items.findViewById(R.id.tvItemDescription)).getText().toString());
        assertFalse("no image hides its card", items.findViewById(R.id.cvItemImage).getVisibility() == View.VISIBLE);
        assertEquals("the hidden subtotal still counts", "$14.00", text(activity, R.id.tvTotalPriceInvoice));

        // An explicit JSON null for the image must hide the card just as a missing key does.
        items = open("{orderType:'4',itemImage:null}", true).get().findViewById(R.id.llItemContainerInvoice);
        assertFalse("a missing image hides its card", items.findViewById(R.id.cvItemImage).getVisibility() == View.VISIBLE);
    }
}
