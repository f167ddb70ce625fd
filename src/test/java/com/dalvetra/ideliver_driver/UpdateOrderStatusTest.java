/*
 * Exercises the UpdateOrderStatus helper of each of two packages, loading it by class name so that
 * one test class covers both. setUp logs in and gives each test a bare Activity and a SeekBar.
 * slide builds the helper with a proxy notifier that counts successResponseNotifier calls,
 * attaches it to the bar and releases the bar at 100. slideAndAnswer sets the API answer, slides,
 * then waits for the post and for its handling. The tests tie answers to outcomes: three success
 * codes, two codes with their own dialogs, any other code, the error flag, and no network.
 */
package com.dalvetra.ideliver_driver;

import static com.dalvetra.ideliver_driver.TestSupport.answer;
import static com.dalvetra.ideliver_driver.TestSupport.apiAnswer;
import static com.dalvetra.ideliver_driver.TestSupport.awaitRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The order-status call of both packages, through the seek bar as the screens use it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class UpdateOrderStatusTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> packages() {
        // Only the package name varies; the helper and notifier types are looked up under its home
        // subpackage by reflection.
        return Arrays.asList(new Object[][]{{"com.dalvetra.ideliver_driver"}, {"com.bralalia.driver"}});
    }

    private final String pkg;
    /**
     * JUnit makes a new instance for each test, so the count starts at 0 in every test.
     */
    private final AtomicInteger successes = new AtomicInteger();
    private Activity activity;
    private SeekBar seekBar;

    public UpdateOrderStatusTest(String pkg) {
        this.pkg = pkg;
    }

    @Before
    public void setUp() {
        TestSupport.logIn(RuntimeEnvironment.getApplication());
        // A plain Activity hosts the helper, so the finishing, dialog and toast checks refer only
        // to what the helper does.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        seekBar = new SeekBar(activity);
    }

    /** An UpdateOrderStatus for status "11" listening to the seek bar, released at 100. */
    private void slide() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        // Loaded with the test's own class loader so the proxy and the constructor lookup see the
        // same interface type.
        Class<?> notifierType = Class.forName(pkg + ".home.UpdateApiResponseNotifier", true, loader);
        // The proxy counts successResponseNotifier calls and returns null for any other method, so
        // any other notifier method it receives must not return a primitive.
        Object notifier = Proxy.newProxyInstance(loader, new Class<?>[]{notifierType},
                (proxy, method, args) -> method.getName().equals("successResponseNotifier") ? successes.incrementAndGet() : null);
        Class<?> type = Class.forName(pkg + ".home.UpdateOrderStatus", true, loader);
        // The arguments are the host, status "11", the sample userId user-9, and the counting
        // notifier.
        Object update = type.getConstructor(Activity.class, String.class, String.class, notifierType)
                .newInstance(activity, "11", "user-9", notifier);
        type.getMethod("setSeekBarListener", SeekBar.class).invoke(update, seekBar);
        // The progress is set directly and the touch end is called by hand, since the helper acts
        // on release.
        seekBar.setProgress(100);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    /** Slides with the API answering body, and waits until the answer has been handled. */
    private void slideAndAnswer(String body, BooleanSupplier handled) throws Exception {
        // Set before sliding, because answer also clears requests and would otherwise drop this
        // slide's post.
        answer(body);
        slide();
        // Waiting for the post before the handled condition keeps the check tied to this slide's
        // answer.
        awaitRequest("/api/driver/orderstatus", 1);
        TestSupport.idleUntil(handled);
    }

    private static boolean dialogShown() {
        // True once any alert dialog has been created in the current test.
        return ShadowAlertDialog.getLatestAlertDialog() != null;
    }

    @Test
    public void successCodesStoreAndPublishTheStatusAndNotify() throws Exception {
        // Each code runs a new slide on the same bar and notifier, and before is read per code so
        // each round waits for its own success.
        for (int code : new int[]{1004, 1012, 1013}) {
            int before = successes.get();
            slideAndAnswer(apiAnswer(0, code), () -> successes.get() > before);
            assertEquals(before + 1, successes.get());
            assertEquals("11", TestSupport.session(activity).getString("driverStatusOnBooking", ""));
            // answer cleared the earlier requests, so index 1 is this round's publish.
            assertTrue(awaitRequest("/publish/", 1).getPath().contains("/ord-7/"));
            // On success the bar stays at 100 rather than being reset.
            assertEquals(100, seekBar.getProgress());
        }
    }

    @Test
    public void paymentFailedShowsItsDialogAndKeepsTheBar() throws Exception {
        // errNum 1010 must show the paymentFailed dialog, keep the bar, report no success, and
        // leave the host open after OK.
        slideAndAnswer(apiAnswer(0, 1010), UpdateOrderStatusTest::dialogShown);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.paymentFailed), shadowOf(dialog).getTitle());
        assertEquals(100, seekBar.getProgress());
        assertEquals(0, successes.get());
        TestSupport.clickOk(dialog);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void expiredRequestDialogClosesTheScreen() throws Exception {
        // The dialog's message is the answer's errMsg, "message 1014" as built by apiAnswer.
        slideAndAnswer(apiAnswer(0, 1014), UpdateOrderStatusTest::dialogShown);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.requestExiper), shadowOf(dialog).getTitle());
        assertEquals("message 1014", shadowOf(dialog).getMessage());
        TestSupport.clickOk(dialog);
        assertTrue(activity.isFinishing());
        assertEquals(0, successes.get());
    }

    @Test
    public void otherCodeResetsTheBarWithAToast() throws Exception {
        // 1005 stands for any code outside the handled ones: the bar resets to 0 and the
        // somethingWentWrong toast appears.
        slideAndAnswer(apiAnswer(0, 1005), () -> ShadowToast.shownToastCount() > 0);
        assertEquals(0, seekBar.getProgress());
        assertEquals(activity.getString(R.string.somethingWentWrong), ShadowToast.getTextOfLatestToast());
        assertEquals(0, successes.get());
    }

    @Test
    public void errorFlagResetsTheBarAndItsDialogClosesTheScreen() throws Exception {
        // errFlag 1 wins over the code: the bar resets, the dialog shows errMsg, and OK finishes
        // the host.
        slideAndAnswer(apiAnswer(1, 7), UpdateOrderStatusTest::dialogShown);
        assertEquals(0, seekBar.getProgress());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("message 7", shadowOf(dialog).getMessage());
        TestSupport.clickOk(dialog);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineSendsNothingAndAlerts() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline, so the helper resets the bar and alerts without
        // sending anything.
        shadowOf(cm).setActiveNetworkInfo(null);
        answer(apiAnswer(0, 1004));
        slide();
        assertEquals(0, seekBar.getProgress());
        assertEquals(activity.getString(R.string.noNetwork), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Gives any stray background post time to arrive before checking that none reached the
        // API.
        Thread.sleep(200);
        assertTrue(TestSupport.requests("/api/").isEmpty());
    }
}
