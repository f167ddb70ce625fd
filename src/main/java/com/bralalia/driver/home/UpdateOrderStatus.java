/*
 * Sends one order-status change to the backend and reacts to the reply. A caller creates it with
 * the target status and a user id. It can then bind a seek bar so that a swipe past 75 fires the
 * request, or it can call updateOrderStatusApi directly with a signature URL. The PATCH body
 * combines session values with the stored status. The reply's errFlag and errNum pick the outcome;
 * on the accepted codes the status is saved in the session and published over MyPubnub before the
 * notifier is told. On most failure paths the bound seek bar snaps back to 0 so the driver can
 * swipe again.
 */
package com.bralalia.driver.home;

import android.app.Activity;
import android.util.Log;
import android.widget.SeekBar;

import com.bralalia.driver.R;
import com.dalvetra.ideliver_driver.utility.MyAlertDialogs;
import com.dalvetra.ideliver_driver.utility.MyProgressDialog;
import com.dalvetra.ideliver_driver.utility.MyPubnub;
import com.dalvetra.ideliver_driver.utility.OkHttp3Connection;
import com.bralalia.driver.utility.ServiceUrls;
import com.dalvetra.ideliver_driver.utility.SessionManager;
import com.dalvetra.ideliver_driver.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateOrderStatus {

    private SessionManager sessionMgr;
    private Activity mActivity;
    /**
     * status is both sent in the request and published after success; userId is used only when
     * publishing.
     */
    private String status = "", userId = "";
    /**
     * Stays null unless setSeekBarListener was called, which is why every reset below checks it
     * first.
     */
    private SeekBar mSeekbar;
    private UpdateApiResponseNotifier mUpdateApiResponseNotifier;

    public UpdateOrderStatus(Activity activity, String status, String userId, UpdateApiResponseNotifier
            updateApiResponseNotifier) {
        mActivity = activity;
        this.status = status;
        this.userId = userId;
        sessionMgr = new SessionManager(mActivity);
        mUpdateApiResponseNotifier = updateApiResponseNotifier;
    }

    public void setSeekBarListener(SeekBar seekBar) {
        mSeekbar = seekBar;
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only a release above 75 counts: releasing at 80 jumps the bar to 100 and sends
                // the request with an empty customerSign, while releasing at 75 or lower returns
                // it to 0.
                if (seekBar.getProgress() > 75) {
                    seekBar.setProgress(100);
                    updateOrderStatusApi("");
                } else {
                    mSeekbar.setProgress(0);
                }
            }
        });
    }


    /**
     * url is sent as customerSign; the seek-bar path passes "". The progress dialog shown here is
     * dismissed in both network callbacks. Without a network, no request is made, the bar resets
     * and an alert is shown.
     */
    public void updateOrderStatusApi(String url) {
        if (Utility.isNetworkAvailable(mActivity)) {
            MyProgressDialog.showProgressDialog(mActivity, mActivity.getString(R.string.updatingStatus));
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("driverid", sessionMgr.getDriverId());
                jsonObject.put("orderid", sessionMgr.getOrderIdChannel());

                jsonObject.put("status", status);
                jsonObject.put("datetime", Utility.getCurrentGmtTime());
                jsonObject.put("customerSign", url);
                Log.d("UPDATEORDER", "updateOrderStatusApi: " + jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.UPDATE_ORDER_STATUS, sessionMgr.getSessionToken()
                    , OkHttp3Connection.Request_type.PATCH, jsonObject, new OkHttp3Connection
                    .OkHttp3RequestCallback() {
                @Override
                public void onSuccess(String result) {
                    Log.d("mura", "onSucess: UpdateOrderStatus " + result);
                    MyProgressDialog.dismissProgressDialog();
                    // The handler dismisses the dialog again, so it also works when called on its
                    // own.
                    updateOrderStatusHandler(result);
                }

                @Override
                public void onError(String error) {
                    MyProgressDialog.dismissProgressDialog();
                    if (mSeekbar != null) {
                        mSeekbar.setProgress(0);
                    }

                    Utility.printLog("mura", "onFailure UpdateOrderStatus" + error);

                }
            });


        } else {
            if (mSeekbar != null) {
                mSeekbar.setProgress(0);
            }
            MyAlertDialogs.adNotificationAlert(mActivity, mActivity.getString(R.string.oops),
                    mActivity.getString(R.string.noNetwork), false);
        }
    }


    private void updateOrderStatusHandler(String rcvdJsonResponse) {

        MyProgressDialog.dismissProgressDialog();
        // A null or empty reply is only logged; the dialog is closed but the seek bar stays
        // wherever it was left.
        if (rcvdJsonResponse != null && !"".equals(rcvdJsonResponse)) {
            try {
                JSONObject jsnResponse = new JSONObject(rcvdJsonResponse);
                int errorNum = jsnResponse.getInt("errNum");
                String errorMsg = jsnResponse.getString("errMsg");
                int errorFlag = jsnResponse.getInt("errFlag");
                // With errFlag 0, codes 1004, 1012 and 1013 are all treated as success. 1010 shows
                // a payment-failed alert, 1014 shows an alert that finishes the current activity,
                // and any other code resets the bar and shows a generic error toast.
                if (errorFlag == 0) {
                    switch (errorNum) {
                        case 1004:
                            updateOrderStatusOnPubnub(status);
                            mUpdateApiResponseNotifier.successResponseNotifier();
                            break;
                        case 1010:
                            MyAlertDialogs.adNotificationAlert(mActivity, mActivity.
                                    getString(R.string.paymentFailed), errorMsg, false);
                            break;
                        case 1012:
                            updateOrderStatusOnPubnub(status);
                            mUpdateApiResponseNotifier.successResponseNotifier();
                            break;
                        case 1013:

                            updateOrderStatusOnPubnub(status);
                            mUpdateApiResponseNotifier.successResponseNotifier();
                            break;
                        case 1014:
                            MyAlertDialogs alertDialogs = MyAlertDialogs.getInstance();
                            alertDialogs.adFinishCrntActivity(mActivity, mActivity.getString(R.string
                                    .requestExiper), errorMsg);
                            break;
                        default:
                            if (mSeekbar != null) {
                                mSeekbar.setProgress(0);
                            }
                            Utility.showToastForError(mActivity);
                            break;
                    }
                } else if (errorFlag == 1) {
                    if (mSeekbar != null) {
                        mSeekbar.setProgress(0);
                    }
                    Utility.apiErrorResponseHandler(mActivity, errorNum, errorMsg, true);
                } else {
                    if (mSeekbar != null) {
                        mSeekbar.setProgress(0);
                    }
                    Utility.showToastForError(mActivity);
                }
            } catch (Exception e) {
                Utility.printLog("UpdateOrderStatus", "updateAptStatusHandler exception : " + e);
                e.printStackTrace();
                if (mSeekbar != null) {
                    mSeekbar.setProgress(0);
                }
                Utility.showToastForError(mActivity);
            }
        } else {
            Utility.printLog("UpdateOrderStatus", "updateAptStatusHandler rcvdJsonResponse == null or empty");
        }
    }

    /**
     * Status "8" is published but not stored as the driver's booking status, and status "14" is
     * stored but not published; any other status is both stored and published on the session's
     * order channel.
     */
    private void updateOrderStatusOnPubnub(String status) {
        if (!status.equals("8")) {
            sessionMgr.setDriverStatusOnBooking(status);
        }
        if (!status.equals("14")) {
            MyPubnub.getInstance(mActivity).publishOrderStatus(sessionMgr.getOrderIdChannel(), status, userId, "");
        }

    }


}
