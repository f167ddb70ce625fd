package com.dalvetra.ideliver_driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.dalvetra.ideliver_driver.pojo.Orderdata;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * What the tests share: the backend on loopback that the build points the app at (driver API,
 * PubNub publish, S3), a logged-in session, a sample order, and waiting for the app's threads.
 */
public final class TestSupport {

    private static final List<RecordedRequest> REQUESTS = new CopyOnWriteArrayList<>();
    private static volatile int apiCode;
    private static volatile String apiBody;

    static {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                REQUESTS.add(request);
                if (request.getPath().startsWith("/publish/")) {
                    return new MockResponse().setBody("[1,\"Sent\",\"15000000000000000\"]");
                }
                if ("PUT".equals(request.getMethod())) {
                    return new MockResponse().setResponseCode(apiCode);
                }
                return new MockResponse().setResponseCode(apiCode).setBody(apiBody);
            }
        });
        try {
            server.start(InetAddress.getByName("127.0.0.1"), Integer.getInteger("backend.port"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private TestSupport() {
    }

    /** Forgets earlier requests; the driver API answers each later one with this body (S3 with its code). */
    public static void answer(String body) {
        answer(200, body);
    }

    public static void answer(int code, String body) {
        REQUESTS.clear();
        apiCode = code;
        apiBody = body;
    }

    public static String apiAnswer(int errFlag, int errNum) {
        return "{\"errFlag\":" + errFlag + ",\"errNum\":" + errNum + ",\"errMsg\":\"message " + errNum + "\"}";
    }

    /** The requests so far whose path starts with the prefix. */
    public static List<RecordedRequest> requests(String pathPrefix) {
        List<RecordedRequest> found = new CopyOnWriteArrayList<>();
        for (RecordedRequest request : REQUESTS) {
            if (request.getPath().startsWith(pathPrefix)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Waits for the count-th request under the prefix and returns it. */
    public static RecordedRequest awaitRequest(final String pathPrefix, final int count) {
        idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return requests(pathPrefix).size() >= count;
            }
        });
        return requests(pathPrefix).get(count - 1);
    }

    public static String body(RecordedRequest request) {
        return request.getBody().clone().readUtf8();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the dialog's OK and lets its click run. */
    public static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts this app's process at the importance, e.g. foreground or cached (background). */
    public static void appIn(int importance) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** The device's default notification sound, which a device has and Robolectric's lacks. */
    public static void deviceHasANotificationSound() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** The session's preferences, as SessionManager keeps them. */
    public static SharedPreferences session(Context context) {
        return context.getSharedPreferences("iDeliverDriverSession", Context.MODE_PRIVATE);
    }

    /** A driver logged in and on order ord-7. */
    public static void logIn(Context context) {
        session(context).edit().putString("sessionToken", "token-1").putString("driverId", "driver-1")
                .putString("driverFirstName", "Sam").putString("orderIdChannel", "ord-7").commit();
    }

    /** A delivery order with two menu items; json adds or replaces fields. */
    public static Orderdata order(String json) {
        String base = "{orderId:'ord-7',orderseqId:'1001',orderType:'1',paymentType:1,userId:'user-9',"
                + "customerName:'Ann Lee',phone:'5550100',storeName:'Corner Deli',storeaddress:'1 Main St',"
                + "address1:'2 Oak Ave',address2:'Flat 3',comments:'',startedDate:'2024-01-01 14:05:00',"
                + "deliveredDate:'2024-01-01 15:10:30',subtotal_amount:10.5,deliverycharge:'2.5',"
                + "freeDeliveryflag:'0',servicecharge:'1',tip_amount:'0',itemName:'',itemDescription:'',itemImage:'',"
                + "menu:[{itemName:'Pizza',portionTitle:'Large',portionPrice:'4.5',portionQuantity:'2',"
                + "addOns:[{title:'Olives',price:'0.75'}]},{itemName:'Soda',portionTitle:'Soda',portionPrice:'1'}]}";
        Gson gson = new Gson();
        JsonObject merged = gson.fromJson(base, JsonObject.class);
        for (Map.Entry<String, JsonElement> e : gson.fromJson(json, JsonObject.class).entrySet()) {
            merged.add(e.getKey(), e.getValue());
        }
        return gson.fromJson(merged, Orderdata.class);
    }
}
