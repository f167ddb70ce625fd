/*
 * Lets a driver cancel an order. showAlertDialogCancelApt shows a reason picker, and each reason
 * view closes it and calls abortAppointment with a fixed code string. abortAppointment sends a
 * PATCH carrying the session, the order email and date, the code and the current GMT time. The
 * reply goes to abortAppointmentHandler, which on success publishes the code through MyPubnub,
 * clears the order-started flag in SessionManager and shows a dialog that finishes the current
 * activity. A progress dialog goes up before the request and is dismissed either in the error
 * callback or at the top of the handler, so each path that returns from the network closes it.
 */
package com.dalvetra.ideliver_driver.home;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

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

/**
 * Holds the order data passed in at construction, so one instance serves one order and both the
 * dialog and the request read these fields.
 */
public class AbortOrderADAndApi {
    private Activity mActivity;
    private MyAlertDialogs myAlertDialogs;
    /**
     * The email and date identify the order in the cancel request body.
     */
    private String orderId = "", orderEmailId = "", orderDateTime = "";
    private SessionManager sessionMgr;

    public AbortOrderADAndApi(Activity mAct, String mOrderId,String orderEmail, String orderDate){
        mActivity = mAct;
        orderId = mOrderId;
        orderEmailId = orderEmail;
        orderDateTime = orderDate;
        sessionMgr = new SessionManager(mAct);
        myAlertDialogs = MyAlertDialogs.getInstance();
        Log.i("AbortOrderADAndApi","orderId: "+orderId+"  orderEmailId: "+orderEmailId+"  orderDateTime: "+orderDateTime);
    }

    /**
     * Touching outside does not close this dialog. The five reason views map to codes 4 through 8,
     * and tvDontCancelApt only closes it without sending anything.
     */
    public void showAlertDialogCancelApt() {
        final Dialog cancelAptAlertDialog = new Dialog(mActivity);
        cancelAptAlertDialog.setTitle(mActivity.getString(R.string.whyareyoucanceling));
        cancelAptAlertDialog.setCanceledOnTouchOutside(false);
        cancelAptAlertDialog.setContentView(R.layout.alert_dialog_cancel_apt);

        cancelAptAlertDialog.findViewById(R.id.tvClientNotShow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the call keeps this dialog from sitting under the progress
                // dialog, and a second tap cannot send a second request.
                cancelAptAlertDialog.dismiss();
                abortAppointment("4");
            }
        });

        cancelAptAlertDialog.findViewById(R.id.tvWrongAdrsShown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAptAlertDialog.dismiss();
                abortAppointment("5");
            }
        });

        cancelAptAlertDialog.findViewById(R.id.tvClientRequested).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAptAlertDialog.dismiss();
                abortAppointment("6");
            }
        });

        cancelAptAlertDialog.findViewById(R.id.tvDoNotCharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAptAlertDialog.dismiss();
                abortAppointment("7");
            }
        });

        cancelAptAlertDialog.findViewById(R.id.tvOther).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAptAlertDialog.dismiss();
                abortAppointment("8");
            }
        });

        cancelAptAlertDialog.findViewById(R.id.tvDontCancelApt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAptAlertDialog.dismiss();
            }
        });

        cancelAptAlertDialog.show();
    }

    /**
     * When offline it only shows the no-network alert. Otherwise the request runs asynchronously
     * and the outcome arrives through the callback, so nothing is returned to the caller. For
     * example, tapping tvWrongAdrsShown sends ent_cancel_type "5".
     */
    private void abortAppointment(final String cancelType) {
        if (Utility.isNetworkAvailable(mActivity)) {
            MyProgressDialog.showProgressDialog(mActivity,mActivity.getString(R.string.pleaseWait));

            JSONObject jsObj = new JSONObject();
            try {
                jsObj.put("ent_sess_token",sessionMgr.getSessionToken());
                jsObj.put("ent_dev_id", sessionMgr.getDeviceId());
                jsObj.put("ent_pas_email", orderEmailId);
                jsObj.put("ent_appnt_dt", orderDateTime);
                jsObj.put("ent_cancel_type", cancelType);
                jsObj.put("ent_date_time", Utility.getCurrentGmtTime());
                Log.d("cancel", "abortAppointment: "+cancelType);

            } catch (JSONException e) {
                // If a put fails, the object stays partly filled and the request below is still
                // sent with it.
                e.printStackTrace();
            }

            // The session token travels both in the body and as the connection's token argument.
            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.UPDATE_ORDER_STATUS,sessionMgr.getSessionToken(),
                    OkHttp3Connection.Request_type.PATCH, jsObj, new OkHttp3Connection.OkHttp3RequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d("mura", "onSucess: abortAppointment "+result);
                            // The progress dialog stays up here because abortAppointmentHandler
                            // dismisses it first.
                            abortAppointmentHandler(result,cancelType);
                        }

                        @Override
                        public void onError(String error) {
                            MyProgressDialog.dismissProgressDialog();
                            Toast.makeText(mActivity,error,Toast.LENGTH_SHORT).show();
                            Log.d("mura", "onError : abortAppointment "+error);
                        }
                    });
        } else {
            myAlertDialogs.adNotificationAlert(mActivity, mActivity.getString(R.string.oops),mActivity.getString(R.string.noNetwork),false);
        }
    }

    /**
     * Expects JSON with errFlag, errNum and errMsg. A missing key or bad JSON throws inside the
     * try and is only logged, so the user sees no message.
     */
    private void abortAppointmentHandler(String rcvdJsonResponse, String cancelType){
        Log.i("AbortOrderADAndApi"," abortAppointmentHandler rcvdJsonResponse: "+rcvdJsonResponse);
        MyProgressDialog.dismissProgressDialog();
        if (rcvdJsonResponse != null && !"".equals(rcvdJsonResponse)){
            try {
                JSONObject jsnResponse = new JSONObject(rcvdJsonResponse);
                final int errorFlag = jsnResponse.getInt("errFlag");
                final int errorNum = jsnResponse.getInt("errNum");
                final String errorMsg = jsnResponse.getString("errMsg");
                // Only errFlag 0 together with errNum 42 counts as a cancelled order. errFlag 0
                // with any other number falls through to the toast branch.
                if (errorFlag == 0 && errorNum == 42) {
                    // Publishes the same cancel-type message five times in a row.
                    for ( int i=0;i<5;i++){
                        MyPubnub.getInstance(mActivity).publishOnPubnubAptCanceled(cancelType);
                    }
                    sessionMgr.setIsOrderStarted(false);
                    myAlertDialogs.adFinishCrntActivity(mActivity,mActivity.getString(R.string.yay),errorMsg);
                } else if (errorFlag == 1) {
                    Utility.apiErrorResponseHandler(mActivity,errorNum,errorMsg,false);
                } else {
                    Toast.makeText(mActivity, errorMsg, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.i("AbortOrderADAndApi"," updateAptStatusHandler exception : "+ e);
                e.printStackTrace();
            }
        } else {
            // The progress dialog was already dismissed above, but for a null or empty reply the
            // user gets no feedback.
            Log.i("AbortOrderADAndApi","  updateAptStatusHandler rcvdJsonResponse == null or empty");
        }
    }
}
