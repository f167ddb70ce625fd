/*
 * Blocking version of OkHttp3Connection's request, run and answered on the calling thread.
 */
package com.dalvetra.ideliver_driver.utility;

import org.json.JSONObject;

import okhttp3.Response;

/**
 * The same request as OkHttp3Connection, made and answered on the calling thread (MyService's
 * timer thread).
 */
public class OkHttp3UpdateLocation extends OkHttp3Connection {

    /**
     * Static, so it hides rather than overrides the parent's method; the class named at the call
     * decides which one runs.
     */
    public static void doOkHttp3Connection(String url, String token, Request_type requestType,
                                           JSONObject body, OkHttp3RequestCallback callback) {
        // try-with-resources closes the response on every path. An exception thrown inside either
        // callback is also caught and passed to onError.
        try (Response response = CLIENT.newCall(buildRequest(url, token, requestType, body)).execute()) {
            String result = response.body().string();
            if (response.isSuccessful()) {
                callback.onSuccess(result);
            } else {
                callback.onError(response.code() + " " + result);
            }
        } catch (Exception e) {
            callback.onError(e.toString());
        }
    }
}
