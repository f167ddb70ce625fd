/*
 * Uploads a file with one unsigned HTTP PUT to endpoint/bucket/key on the shared OkHttp client,
 * then reports on the main thread. UploadFile builds the address and sends the call. The OkHttp
 * callback turns the outcome into text, and callback() adapts the caller's AmazonS3UploadCallBack
 * to OkHttp3Connection.onMainThread.
 */
package com.dalvetra.ideliver_driver.utility;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Puts files into an S3 bucket (PUT endpoint/bucket/key) and answers on the main thread. The
 * system property ideliver.s3.endpoint moves it to another endpoint. The bucket takes unsigned
 * uploads, so the identity pool is not asked for credentials.
 */
public class MyAmazonS3 {

    /**
     * Read once when the class loads; changing the property later has no effect.
     */
    private static final String ENDPOINT = System.getProperty("ideliver.s3.endpoint", "https://s3-us-west-2.amazonaws.com");

    public interface AmazonS3UploadCallBack {
        void success(String message);

        void error(String errorMsg);
    }

    private static MyAmazonS3 instance;

    /**
     * Synchronized so two threads cannot build two instances; every later call returns the first
     * one.
     */
    public static synchronized MyAmazonS3 getInstance(Context context, String identityPoolId) {
        if (instance == null) {
            instance = new MyAmazonS3();
        }
        return instance;
    }

    /**
     * On success the callback gets the file's address.
     */
    public void UploadFile(String bucketName, String key, File file, final AmazonS3UploadCallBack callBack) {
        // Example: bucket photos and key sig/42.jpg give ENDPOINT/photos/sig/42.jpg; the key is
        // not encoded here.
        final String url = ENDPOINT + "/" + bucketName + "/" + key;
        // The body is always sent as image/jpeg, whatever the file holds.
        Request request = new Request.Builder()
                .url(url)
                .put(RequestBody.create(MediaType.parse("image/jpeg"), file))
                .build();
        OkHttp3Connection.CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                OkHttp3Connection.onMainThread(callback(callBack), false, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only the status is used, so the response is closed at once to free the
                // connection.
                response.close();
                // Success passes the uploaded address; a failure passes text such as upload
                // failed: 403.
                OkHttp3Connection.onMainThread(callback(callBack), response.isSuccessful(),
                        response.isSuccessful() ? url : "upload failed: " + response.code());
            }
        });
    }

    /**
     * Wraps the caller's callback so the shared main-thread dispatcher can deliver to it.
     */
    private static OkHttp3Connection.OkHttp3RequestCallback callback(final AmazonS3UploadCallBack callBack) {
        return new OkHttp3Connection.OkHttp3RequestCallback() {
            @Override
            public void onSuccess(String result) {
                callBack.success(result);
            }

            @Override
            public void onError(String error) {
                callBack.error(error);
            }
        };
    }
}
