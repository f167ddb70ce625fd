/*
 * Runs when Firebase issues a new registration token and stores it in SessionManager. While the
 * first-time flag reads false, it also wipes the session, stores the token again, restarts the app
 * at the splash screen and marks that a new token was generated. The flag is set false at the end,
 * so every refresh after the first takes that path.
 */
package com.dalvetra.ideliver_driver.fcm;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dalvetra.ideliver_driver.SplashActivity;
import com.dalvetra.ideliver_driver.utility.SessionManager;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService
{

    @Override
    public void onTokenRefresh()
    {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        final SessionManager sessionManager = new SessionManager(MyInstanceIDListenerService.this);
        sessionManager.setRegId(refreshedToken);
        Log.d("mura", "onTokenRefresh: token refreshed");
        if(!sessionManager.getIsFirstTimeTokenGenerated()){
            sessionManager.clearSharedPrefs();
            // Stored again because clearSharedPrefs just erased the value saved above.
            sessionManager.setRegId(refreshedToken);
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            sessionManager.setIsNewFCMTokenGenerated(true);
        }
        sessionManager.setIsFirstTimeTokenGenerated(false);
    }
}
