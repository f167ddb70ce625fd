/*
 * Checks the signature screen of each of two packages, each paired with the bucket name its upload
 * paths must contain. openAndSign logs in, launches the screen with the sample order, and draws
 * one stroke with three touch events. The first test grants permissions and follows the saved JPEG
 * through the PUT upload, the status post carrying its address, the cleared channel, and the
 * publish request. The second test refuses the permission request twice through refuse, which
 * returns a denial the way the system does. It then grants the permissions and checks that a
 * failed upload sends no status.
 */
package com.dalvetra.ideliver_driver;

import static com.dalvetra.ideliver_driver.TestSupport.awaitRequest;
import static com.dalvetra.ideliver_driver.TestSupport.body;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import okhttp3.mockwebserver.RecordedRequest;

import static org.robolectric.Shadows.shadowOf;

/** The signature screen of both packages. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SignatureActivityTest {

    /**
     * The second value is the bucket segment that each package's upload and customerSign paths are
     * expected to contain.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {com.dalvetra.ideliver_driver.home.SignatureActivity.class, "ideliver"},
                {com.bralalia.driver.home.SignatureActivity.class, "sample-bucket"}});
    }

    private final Class<? extends Activity> screen;
    private final String bucket;

    public SignatureActivityTest(Class<? extends Activity> screen, String bucket) {
        this.screen = screen;
        this.bucket = bucket;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same uptime, and meta state 0 means no modifier keys; x
        // and y are in the pad's own coordinates.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private Activity openAndSign(Application app) {
        TestSupport.logIn(app);
        Intent intent = new Intent(app, screen);
        intent.putExtra("appointmentDetails", TestSupport.order("{}"));
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();

        View pad = activity.findViewById(R.id.signature_pad);
        // Down at (10,10), a move to (60,40) and up at (90,80) make one stroke; the first test
        // checks that this stroke alone enables save.
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 60, 40);
        touch(pad, MotionEvent.ACTION_UP, 90, 80);
        return activity;
    }

    private static void grantStorageAndPhone(Application app) {
        // Granted before saving in the first test, and only after the two refusals in the second.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void savedSignatureIsUploadedSentWithStatus14AndTheBookingCleared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        grantStorageAndPhone(app);
        // Answers the status post with errNum 1013 and the upload PUT with 200, and forgets
        // earlier requests.
        TestSupport.answer(TestSupport.apiAnswer(0, 1013));
        Activity activity = openAndSign(app);
        View save = activity.findViewById(R.id.save_button);
        assertTrue(save.isEnabled());
        save.performClick();

        // The file name is the sample order's orderseqId 1001, under the app's external files
        // directory.
        File jpeg = new File(app.getExternalFilesDir(null), "iDeliverDriver/Media/Images/Signatures/1001.jpg");
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the signature was written as JPEG.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        RecordedRequest upload = awaitRequest("/" + bucket + "/signatures/1001.jpg", 1);
        assertEquals("PUT", upload.getMethod());
        // The uploaded body must equal the saved file byte for byte.
        assertArrayEquals(bytes, upload.getBody().readByteArray());

        JSONObject sent = new JSONObject(body(awaitRequest("/api/driver/orderstatus", 1)));
        assertEquals("14", sent.getString("status"));
        // customerSign holds the uploaded file's address, ending in the bucket and file path.
        assertTrue(sent.getString("customerSign").endsWith("/" + bucket + "/signatures/1001.jpg"));

        TestSupport.idleUntil(activity::isFinishing);
        // After the screen finishes, orderIdChannel is emptied; the default "x" makes a missing
        // key fail as well.
        assertEquals("", TestSupport.session(app).getString("orderIdChannel", "x"));
        // The path arrives URL-encoded, so it is decoded before the order id, status and file name
        // are looked for.
        String published = URLDecoder.decode(awaitRequest("/publish/", 1).getPath(), "UTF-8");
        assertTrue(published.contains("/ord-7/") && published.contains("\"status\":\"14\"")
                && published.contains("signatures/1001.jpg"));
    }

    /** Refuses the pending request as the system does, through the activity's result dispatch. */
    private static void refuse(Activity activity, ShadowActivity.PermissionsRequest asked) {
        // One denial per requested permission, so the names and results extras line up by index.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied);
        // Robolectric queues the permission request as an activity started for result; handing a
        // result back to that intent runs the activity's permission-result handling.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, result);
    }

    @Test
    public void aRefusedPermissionOrAFailedUploadSendsNoStatus() {
        Application app = RuntimeEnvironment.getApplication();
        // A 500 makes the upload fail once it is finally attempted; before permissions are
        // granted, no request may reach the bucket.
        TestSupport.answer(500, "down");
        Activity activity = openAndSign(app);
        // Without the permissions granted, save asks for them first.
        activity.findViewById(R.id.save_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();

        // With the rationale flag true, the refusal counts as a plain one, and the screen must ask
        // again with a new request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked.requestedPermissions[0], true);
        refuse(activity, asked);
        ShadowActivity.PermissionsRequest askedAgain = shadowOf(activity).getLastRequestedPermission();
        assertNotSame("a plain refusal asks once more", asked, askedAgain);

        // With the flag false, the refusal counts as permanent: no further request is made, and
        // the unableToStoreSign toast is shown.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked.requestedPermissions[0], false);
        refuse(activity, askedAgain);
        assertSame("never ask again is not asked again", askedAgain, shadowOf(activity).getLastRequestedPermission());
        assertEquals(app.getString(R.string.unableToStoreSign), ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.requests("/" + bucket).isEmpty());

        // With permissions granted, the same save now reaches the upload, which the 500 answer
        // fails.
        grantStorageAndPhone(app);
        activity.findViewById(R.id.save_button).performClick();
        awaitRequest("/" + bucket + "/signatures/1001.jpg", 1);
        // The failure toast appears only after the upload returns, so the looper is idled until it
        // is the latest toast.
        TestSupport.idleUntil(() -> app.getString(R.string.somethingWentWrong).equals(ShadowToast.getTextOfLatestToast()));
        // A failed upload must produce no status post and must leave the screen open.
        assertTrue(TestSupport.requests("/api/driver/orderstatus").isEmpty());
        assertFalse(activity.isFinishing());
    }
}
