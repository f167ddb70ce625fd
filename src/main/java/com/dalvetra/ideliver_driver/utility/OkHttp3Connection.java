/*
 * Sends JSON requests with an authorization header through one shared OkHttpClient.
 * doOkHttp3Connection enqueues the call that buildRequest makes, and both outcomes pass through
 * onMainThread, which posts the success or error text to the main looper. CLIENT, buildRequest and
 * onMainThread are package-visible, so MyAmazonS3 and OkHttp3UpdateLocation reuse them.
 */
package com.dalvetra.ideliver_driver.utility;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a JSON request to the driver API in the background and answers on the main thread.
 */
public class OkHttp3Connection {

    public enum Request_type {
        POST, PATCH
    }

    public interface OkHttp3RequestCallback {
        void onSuccess(String result);

        void onError(String error);
    }

    /**
     * One client shares its connection pool and threads across all requests.
     */
    static final OkHttpClient CLIENT = new OkHttpClient();

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static void doOkHttp3Connection(String url, String token, Request_type requestType,
                                           JSONObject body, final OkHttp3RequestCallback callback) {
        CLIENT.newCall(buildRequest(url, token, requestType, body)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onMainThread(callback, false, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read before choosing the outcome, so error replies keep their body text.
                String result = response.body().string();
                // Example: a 401 with body {"error":"x"} reaches onError as 401 {"error":"x"}.
                onMainThread(callback, response.isSuccessful(), response.isSuccessful() ? result : response.code() + " " + result);
            }
        });
    }

    /**
     * The enum name becomes the HTTP method, POST or PATCH. body must be non-null, since its
     * toString is what gets sent.
     */
    static Request buildRequest(String url, String token, Request_type requestType, JSONObject body) {
        return new Request.Builder()
                .url(url)
                .header("authorization", token)
                .method(requestType.name(), RequestBody.create(JSON, body.toString()))
                .build();
    }

    static void onMainThread(final OkHttp3RequestCallback callback, final boolean success, final String text) {
        // A Handler on the main looper lets callbacks touch views whatever thread OkHttp used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccess(text);
                } else {
                    callback.onError(text);
                }
            }
        });
    }
}
