/*
 * Captures the customer's signature on a SignaturePad, writes it as a JPEG named after the order's
 * sequence id, uploads it to S3 and then reports status "14" with the signature's URL. On Android
 * M and later, Save first checks runtime permissions, and onRequestPermissionsResult either asks
 * again, reports failure, or continues the same save path. Saving runs getSignatureToSave,
 * addSignatureToGallery and saveBitmapToJPG, then uploadToAmazon, whose success calls
 * updateStatus. That in turn publishes the status through MyPubnub, clears the stored booking
 * details and finishes. A receiver registered in onCreate and removed in onDestroy closes the
 * screen on some pushed actions.
 */
package com.bralalia.driver.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.bralalia.driver.R;
import com.dalvetra.ideliver_driver.pojo.Orderdata;
import com.dalvetra.ideliver_driver.utility.MyAlertDialogs;
import com.dalvetra.ideliver_driver.utility.MyAmazonS3;
import com.dalvetra.ideliver_driver.utility.MyImageHandler;
import com.dalvetra.ideliver_driver.utility.MyPubnub;
import com.dalvetra.ideliver_driver.utility.PermissionsChecker;
import com.dalvetra.ideliver_driver.utility.SessionManager;
import com.dalvetra.ideliver_driver.utility.Utility;
import com.dalvetra.ideliver_driver.utility.VariableConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * This class helps to get the signature of the
 * customer and update for further proceeding.
 */
public class SignatureActivity extends Activity {

    private SignaturePad mSignaturePad;
    private Button mClearButton, mSaveButton;
    /**
     * Set by addSignatureToGallery and read by uploadToAmazon, so an upload has to follow a
     * successful save.
     */
    private File takenNewSignature;
    /**
     * Set in onCreate to the order sequence id plus ".jpg" and used for the local file, the S3 key
     * and the reported URL. Example: sequence id 1042 gives 1042.jpg and key signatures/1042.jpg.
     */
    private String newSignatureName = "";
    private Orderdata orderdata;
    private MyAmazonS3 amazonS3;
    private SessionManager sessionMgr;
    /**
     * Kept as a field so onRequestPermissionsResult can ask again for the same three permissions.
     */
    private ArrayList<PermissionsChecker.MyPermissionConstants> myPermissionConstantsArrayList;
    /**
     * Tags this activity's permission request; results carrying any other code are passed to
     * super.
     */
    private int REQUEST_CODE_PERMISSION_MULTIPLE = 6789;

    private MyAlertDialogs myAlertDialogs;
    private IntentFilter filter;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_layout);

        sessionMgr = new SessionManager(this);
        // Arabic ("ar") switches the window to right-to-left. setLayoutDirection exists only from
        // JELLY_BEAN_MR1, hence the version check.
        if (sessionMgr.getSelectedLanguage() != null && sessionMgr.getSelectedLanguage().equals("ar")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        }

        // The activity must be started with an extras Bundle holding the order under
        // "appointmentDetails". Without one, getExtras() returns null and this line throws.
        orderdata = (Orderdata) getIntent().getExtras().getSerializable("appointmentDetails");
        newSignatureName = orderdata.getOrderseqId() + ".jpg";
        amazonS3 = MyAmazonS3.getInstance(SignatureActivity.this, "YOUR_COGNITO_IDENTITY_POOL_ID");

        mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        // Keeps Save and Clear in step with the pad: both are enabled after a stroke and disabled
        // after a clear.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });

        mClearButton = (Button) findViewById(R.id.clear_button);
        mSaveButton = (Button) findViewById(R.id.save_button);

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignaturePad.clear();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permissions exist only from Android M, so older versions go straight to
                // saving.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    myPermissionConstantsArrayList = new ArrayList<>();
                    myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_READ_PHONE_STATE);
                    myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_READ_EXTERNAL_STORAGE);
                    myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_WRITE_EXTERNAL_STORAGE);
                    // When checkPermission returns false nothing is saved here. Saving resumes
                    // only from onRequestPermissionsResult with this request code.
                    if (PermissionsChecker.checkPermission(SignatureActivity.this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_MULTIPLE)) {
                        getSignatureToSave();
                    }
                } else {
                    getSignatureToSave();
                }
            }

        });

        myAlertDialogs = MyAlertDialogs.getInstance();
        /**
         * Intent Filter to register different calls.
         */
        filter = new IntentFilter();
        // Only this intent action is listed. The receiver branches on the integer "action" extra,
        // and 23, 25 and 28 each close the screen through a dialog with their own message.
        filter.addAction("com.jaiecom.ideliver_driver.customercancel");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int action = intent.getIntExtra("action", 0);
                if (23 == action) {
                    String userMessage = getString(R.string.customerCancelMsg);
                    myAlertDialogs.adFinishCrntActivity(SignatureActivity.this, getResources().getString(R.string.messagetitle), userMessage);
                }else if(25 == action){
                    String userMessage = getString(R.string.orderunassignmsg);
                    myAlertDialogs.adFinishCrntActivity(SignatureActivity.this, getResources().getString(R.string.messagetitle), userMessage);
                }else if (28 == action) {
                    String userMessage = getString(R.string.orderUpdatedFromAdmin);
                    MyAlertDialogs myAlertDialogs = MyAlertDialogs.getInstance();
                    myAlertDialogs.adFinishCrntActivity(SignatureActivity.this, getResources().getString(R.string.messagetitle), userMessage);
                }
            }

        };
        if (receiver != null) {
            registerReceiver(receiver, filter, VariableConstants.BROADCAST_PERMISSION, null);
        }
    }

    /**
     * Overrides the method for getting permission.
     * @param requestCode Number to identify the call of permission.
     * @param permissions Name of permission.
     * @param grantResults Denied or accepted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Example: if write storage is denied with "don't ask again" and no other denied
        // permission still allows a rationale, canAskAgain stays false and the toast shows. If any
        // denied permission still allows one, all three are requested again.
        if (requestCode == REQUEST_CODE_PERMISSION_MULTIPLE) {
            boolean isDenied = false;
            boolean canAskAgain = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isDenied = true;
                    // false once the user chose not to be asked again
                    canAskAgain |= ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                }
            }
            if (isDenied && canAskAgain) {
                PermissionsChecker.checkPermission(SignatureActivity.this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_MULTIPLE);
            } else if (isDenied) {
                Toast.makeText(this, getResources().getString(R.string.unableToStoreSign), Toast.LENGTH_SHORT).show();
            } else {
                // With no denial, including an empty result array, the save continues.
                getSignatureToSave();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Method to store the signature.
     */
    private void getSignatureToSave() {

        // The local save has to succeed before any upload, because uploadToAmazon sends the file
        // that addSignatureToGallery wrote.
        Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();
        if (addSignatureToGallery(signatureBitmap)) {
            if (Utility.isNetworkAvailable(this)) {
                uploadToAmazon();
            } else {
                Toast.makeText(this, getResources().getString(R.string.noNetwork), Toast.LENGTH_SHORT).show();
                MyAlertDialogs myAlertDialogs = MyAlertDialogs.getInstance();
                myAlertDialogs.adNotificationAlert(this, getResources().getString(R.string.oops),
                        getResources().getString(R.string.noNetwork), false);
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.unableToStoreSign), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Updates the order status with the signature URL and, on success,
     * publishes the new status and closes the screen.
     */
    private void updateStatus() {

        // The same URL string goes to the status API and, after success, to MyPubnub, and both
        // match the key used in uploadToAmazon.
        UpdateOrderStatus updateOrderStatus = new UpdateOrderStatus(this, "14", orderdata.getUserId(), new UpdateApiResponseNotifier() {
            @Override
            public void successResponseNotifier() {

                MyPubnub.getInstance(SignatureActivity.this).publishOrderStatus(orderdata.getOrderId(),
                        "14",
                        orderdata.getUserId(),
                        "https://s3-us-west-2.amazonaws.com/sample-bucket/signatures/" + newSignatureName);
                // Clears the session's last-booking details before closing this screen.
                Utility.clearLastBookingDtls(sessionMgr);
                finish();
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
            }
        });
        updateOrderStatus.updateOrderStatusApi("https://s3-us-west-2.amazonaws.com/sample-bucket/signatures/" + newSignatureName);
    }

    /**
     * method to uplaod the taken signature on amazon s3; once uploaded, the order status is updated.
     */
    private void uploadToAmazon() {
        // Uploads takenNewSignature under signatures/ plus the file name. Only success moves on to
        // updateStatus; an error shows a toast and leaves Save available for another try.
        amazonS3.UploadFile("sample-bucket", "signatures/" + newSignatureName, takenNewSignature,
                new MyAmazonS3.AmazonS3UploadCallBack() {
                    @Override
                    public void success(String success) {
                        updateStatus();
                    }

                    @Override
                    public void error(String errorMsg) {
                        Utility.showToastForError(SignatureActivity.this);
                    }
                });
    }

    /**
     * Empty override without super, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Returns true only when the JPEG was written without an IOException. The media-scan broadcast
     * asks the system to index the new file so galleries can list it.
     */
    public boolean addSignatureToGallery(Bitmap signature) {
        boolean result = false;
        try {
            File dir = MyImageHandler.getInstance().getAlbumStorageDir(this, "iDeliverDriver/Media/Images/Signatures", true);
            takenNewSignature = new File(dir, newSignatureName);
            saveBitmapToJPG(signature, takenNewSignature);
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(takenNewSignature);
            mediaScanIntent.setData(contentUri);
            this.sendBroadcast(mediaScanIntent);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
        // The pad's bitmap can hold transparent pixels, which JPEG cannot store, so it is drawn
        // over a white ARGB_8888 canvas first to keep the background white.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        OutputStream stream = new FileOutputStream(photo);
        // JPEG quality 80 on the 0 to 100 scale.
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver from onCreate so it gets no broadcasts after the activity is
        // gone.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

    }
}
