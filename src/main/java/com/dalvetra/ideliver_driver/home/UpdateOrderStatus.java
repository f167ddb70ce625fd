/*
 * Sends a driver's order status change to the server. On some success codes it also pushes that
 * status over PubNub and notifies the caller. The constructor fixes the status and user id for the
 * instance. setSeekBarListener can bind a swipe control whose release past 75 calls
 * updateOrderStatusApi, and most failure paths reset that control to 0. The request body takes the
 * driver and order ids from SessionManager, and updateOrderStatusHandler branches on errFlag and
 * errNum before calling updateOrderStatusOnPubnub and the notifier.
 */
package com.dalvetra.ideliver_driver.home;

import android.app.Activity;
import android.util.Log;
import android.widget.SeekBar;

import com.dalvetra.ideliver_driver.R;
import com.dalvetra.ideliver_driver.utility.MyAlertDialogs;
import com.dalvetra.ideliver_driver.utility.MyProgressDialog;
import com.dalvetra.ideliver_driver.utility.MyPubnub;
import com.dalvetra.ideliver_driver.utility.OkHttp3Connection;
import com.dalvetra.ideliver_driver.utility.ServiceUrls;
import com.dalvetra.ideliver_driver.utility.SessionManager;
import com.dalvetra.ideliver_driver.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateOrderStatus {

    /**
     * Set once in the constructor and used unchanged both as the "status" field of the request and
     * as the value published over PubNub.
     */
    private String                   status     = "";
    private String                   userId     = "";
    private SessionManager           sessionMgr;
    private Activity                 mActivity;
    /**
     * Stays null until setSeekBarListener is called, so every reset below checks for null and the
     * class also works when the API is called directly.
     */
    private SeekBar                  mSeekbar;
    private UpdateApiResponseNotifier mUpdateApiResponseNotifier;

    public UpdateOrderStatus(Activity activity, String status, String userId,UpdateApiResponseNotifier updateApiResponseNotifier) {
        this.mActivity  = activity;
        this.status     = status;
        this.userId     = userId;
        sessionMgr      = new SessionManager(mActivity);
        this.mUpdateApiResponseNotifier = updateApiResponseNotifier;
    }

    public void setSeekBarListener(SeekBar seekBar) {
        this.mSeekbar = seekBar;
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only a release past 75 counts as a confirmed swipe: releasing at 80 snaps the
                // bar to 100 and sends the request, while releasing at 75 or lower snaps it back
                // to 0 without a request.
                if (seekBar.getProgress() > 75) {
                    seekBar.setProgress(100);
                    // A swipe passes an empty string, so the request carries an empty
                    // customerSign.
                    updateOrderStatusApi("");
                } else {
                    mSeekbar.setProgress(0);
                }
            }
        });
    }

    /**
     * The url argument is sent as the customerSign field. Without a network connection no request
     * is made, the bar is reset and a no-network alert is shown.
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

            // Sent as a PATCH with the session token. The progress dialog opened above is
            // dismissed in both callbacks.
            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.UPDATE_ORDER_STATUS, sessionMgr.getSessionToken(), OkHttp3Connection.Request_type.PATCH, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                @Override
                public void onSuccess(String result) {
                    Log.d("mura", "onSucess: UpdateOrderStatus " + result);
                    MyProgressDialog.dismissProgressDialog();
                    updateOrderStatusHandler(result);
                }

                @Override
                public void onError(String error) {
                    MyProgressDialog.dismissProgressDialog();
                    // Resetting the bar lets the driver swipe again after a failed request.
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
            MyAlertDialogs.adNotificationAlert(mActivity, mActivity.getString(R.string.oops), mActivity.getString(R.string.noNetwork), false);
        }
    }


    /**
     * Json response handler of update order status api
     *
     * @param rcvdJsonResponse
     */
    private void updateOrderStatusHandler(String rcvdJsonResponse) {
        MyProgressDialog.dismissProgressDialog();

        // A null or empty body is only logged, and neither the notifier nor the seek bar is
        // touched.
        if (rcvdJsonResponse != null && !"".equals(rcvdJsonResponse)) {

            try {

                // getInt and getString throw when errNum, errMsg or errFlag is missing or of the
                // wrong type, so such a body ends in the catch block below.
                JSONObject jsnResponse = new JSONObject(rcvdJsonResponse);
                int errorNum = jsnResponse.getInt("errNum");
                String errorMsg = jsnResponse.getString("errMsg");
                int errorFlag = jsnResponse.getInt("errFlag");

                // errFlag 0 is decided by errNum, errFlag 1 goes to the shared API error handler
                // with the server message, and any other flag shows the generic error toast.
                if (errorFlag == 0) {

                    switch (errorNum) {

                        // Codes 1004, 1012 and 1013 take the same path, in which the status is
                        // published and stored before the caller is told of success.
                        case 1004:
                            updateOrderStatusOnPubnub(status);
                            mUpdateApiResponseNotifier.successResponseNotifier();
                            break;

                        case 1012:
                            updateOrderStatusOnPubnub(status);
                            mUpdateApiResponseNotifier.successResponseNotifier();
                            break;

                        // Code 1014 shows the server message in the dialog from
                        // adFinishCrntActivity and leaves the seek bar where it is.
                        case 1014:
                            MyAlertDialogs alertDialogs = MyAlertDialogs.getInstance();
                            alertDialogs.adFinishCrntActivity(mActivity, mActivity.getString(R.string.requestExiper), errorMsg);
                            break;
                        case 1013:
                            updateOrderStatusOnPubnub(status);
                            mUpdateApiResponseNotifier.successResponseNotifier();
                            break;

                        // Code 1010 shows the server message under the payment-failed title and
                        // does not reset the seek bar.
                        case 1010:
                            MyAlertDialogs.adNotificationAlert(mActivity, mActivity.getString(R.string.paymentFailed), errorMsg, false);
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
     * Update the order status to passenger through pubnub.
     *
     * @param status status of booking
     */
    private void updateOrderStatusOnPubnub(String status) {
        // Status "8" is published but not stored as the driver's booking status, and status "14"
        // is stored but not published; every other value is both stored and published.
        if (!status.equals("8")) {
            sessionMgr.setDriverStatusOnBooking(status);
        }

        if (!status.equals("14")) {
            MyPubnub.getInstance(mActivity).publishOrderStatus(sessionMgr.getOrderIdChannel(), status, userId, "");
        }
    }
}
