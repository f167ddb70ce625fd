package com.dalvetra.ideliver_driver;

import static com.dalvetra.ideliver_driver.TestSupport.awaitRequest;
import static com.dalvetra.ideliver_driver.TestSupport.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;

import com.dalvetra.ideliver_driver.home.OrderPickedActivity;
import com.dalvetra.ideliver_driver.pojo.Orderdata;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collection;

/** The reached-store screen of both packages. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ReachedStoreShippingTest {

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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("appointmentDetails", TestSupport.order("{}"));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void slidePastThreeQuartersSendsPickedUpAndOpensOrderPicked() throws Exception {
        TestSupport.logIn(RuntimeEnvironment.getApplication());
        TestSupport.answer(TestSupport.apiAnswer(0, 1004));
        Activity activity = open();
        SeekBar seekBar = activity.findViewById(R.id.seekBarChargeCustomer);

        seekBar.setProgress(76);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);

        JSONObject sent = new JSONObject(body(awaitRequest("/api/driver/orderstatus", 1)));
        assertEquals("11", sent.getString("status"));
        assertEquals("ord-7", sent.getString("orderid"));
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderPickedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Ann Lee", ((Orderdata) next.getSerializableExtra("appointmentDetails")).getCustomerName());
        assertTrue(activity.isFinishing());
        assertTrue(awaitRequest("/publish/", 1).getPath().contains("/ord-7/"));
    }
}
