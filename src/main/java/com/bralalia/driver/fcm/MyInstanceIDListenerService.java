/*
 * Keeps the stored FCM registration token current whenever Firebase issues a new one, and on
 * refreshes after the first it also resets the session and restarts at SplashActivity.
 */
package com.bralalia.driver.fcm;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dalvetra.ideliver_driver.SplashActivity;
import com.dalvetra.ideliver_driver.utility.SessionManager;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        SessionManager sessionManager = new SessionManager(this);
        sessionManager.setRegId(refreshedToken);
        Log.d("mura", "onTokenRefresh: " + refreshedToken);
        // While getIsFirstTimeTokenGenerated() is true, only the token is saved. Because the last
        // statement sets it false, every later refresh clears prefs, saves the token again after
        // the clear, restarts SplashActivity in a fresh task and sets the new-token flag.
        if(!sessionManager.getIsFirstTimeTokenGenerated()) {
            sessionManager.clearSharedPrefs();
            sessionManager.setRegId(refreshedToken);

            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            sessionManager.setIsNewFCMTokenGenerated(true);
        }
        sessionManager.setIsFirstTimeTokenGenerated(false);
    }
}
