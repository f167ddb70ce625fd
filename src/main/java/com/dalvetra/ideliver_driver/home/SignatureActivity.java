/*
 * Collects the recipient's signature on a pad, saves it as a JPEG, uploads it and then reports the
 * order as delivered. Save runs in a fixed chain: permissions (on Android 6 and later), local file
 * write, network check, upload to S3, status update through UpdateOrderStatus, publish through
 * MyPubnub, then finish. Each step starts only from the previous one's success, and the file name
 * built from the order sequence id is both the local file name and the key in the bucket. A
 * broadcast receiver lives from onCreate to onDestroy and closes the screen with a dialog when the
 * order is cancelled, unassigned or changed by an admin.
 */
package com.dalvetra.ideliver_driver.home;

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
import com.dalvetra.ideliver_driver.R;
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

public class SignatureActivity extends Activity {

    private SignaturePad mSignaturePad;
    private Button mClearButton;

    private Button mSaveButton;
    private MyAmazonS3 amazonS3;
    /**
     * Order sequence id plus ".jpg"; used as the local file name, the upload key and the URL sent
     * with the status update.
     */
    private String newSignatureName ="";
    /**
     * Set by addSignatureToGallery and read by uploadToAmazon, so the file must be saved before
     * any upload starts.
     */
    private File takenNewSignature;
    private SessionManager sessionMgr;
    /**
     * Kept as a field so onRequestPermissionsResult can ask again for exactly the same set.
     */
    private ArrayList<PermissionsChecker.MyPermissionConstants> myPermissionConstantsArrayList;
    /**
     * Lets onRequestPermissionsResult tell this request apart from any other and pass the rest to
     * super.
     */
    private int REQUEST_CODE_PERMISSION_MULTIPLE = 6789;
    private Orderdata orderdata;
    private IntentFilter filter;
    private BroadcastReceiver receiver;

    private MyAlertDialogs myAlertDialogs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_layout);

        sessionMgr = new SessionManager(this);

        // Arabic switches the whole window to right-to-left, but only on API 17 and later where
        // layout direction exists.
        if (sessionMgr.getSelectedLanguage()!=null && sessionMgr.getSelectedLanguage().equals("ar") ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        }

        Bundle bundle   = getIntent().getExtras();
        orderdata = (Orderdata) bundle.getSerializable("appointmentDetails");
        //get signature name
        newSignatureName = orderdata.getOrderseqId()+".jpg";

        amazonS3 = MyAmazonS3.getInstance(this,"COGNITO_IDENTITY_POOL_ID");
        mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);

        // Both buttons are enabled only while the pad holds strokes; they are assigned just below,
        // before the user can touch the pad.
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
            public void onClick(View view) {
                mSignaturePad.clear();
            }
        });

        // Below Android 6 permissions are granted at install time, so saving starts at once.
        mSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                //check for permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                    myPermissionConstantsArrayList = new ArrayList<>();
                    // All three must be granted before saving; checkPermission decides whether to
                    // go on now.
                    myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_READ_PHONE_STATE);
                    myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_READ_EXTERNAL_STORAGE);
                    myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_WRITE_EXTERNAL_STORAGE);

                    // When it returns false, saving resumes only from onRequestPermissionsResult.
                    if (PermissionsChecker.checkPermission(SignatureActivity.this,myPermissionConstantsArrayList,REQUEST_CODE_PERMISSION_MULTIPLE)){
                        getSignatureToSave();
                    }

                }
                else{
                    getSignatureToSave();
                }
            }
        });

        myAlertDialogs = MyAlertDialogs.getInstance();

        filter = new IntentFilter();
        // Only the cancel action is in this filter, so the receiver sees only broadcasts sent with
        // it.
        filter.addAction("com.jaiecom.ideliver_driver.customercancel");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Defaults to 0, which matches no branch, so broadcasts without the extra do
                // nothing.
                int action = intent.getIntExtra("action",0);
                if (23 == action){
                    String message = getString(R.string.customerCancelMsg);
                    myAlertDialogs.adFinishCrntActivity(SignatureActivity.this,
                            getResources().getString(R.string.messagetitle),message);
                }
                else if (25 == action){
                    String message = getString(R.string.orderunassignmsg);
                    myAlertDialogs.adFinishCrntActivity(SignatureActivity.this,
                            getResources().getString(R.string.messagetitle),message);
                }
                else if(28 == action){
                    String message = getString(R.string.orderUpdatedFromAdmin);
                    MyAlertDialogs myAlertDialogs = MyAlertDialogs.getInstance();
                    myAlertDialogs.adFinishCrntActivity(SignatureActivity.this,
                            getResources().getString(R.string.messagetitle),message);
                }
            }
        };

        if (receiver!=null) {
            registerReceiver(receiver, filter, VariableConstants.BROADCAST_PERMISSION, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // isDenied is set by any refused permission; canAskAgain is set if any refused one can
        // still show a rationale.
        boolean isDenied = false;
        boolean canAskAgain = false;

        if (requestCode ==REQUEST_CODE_PERMISSION_MULTIPLE ){

            for (int i=0;i<grantResults.length;i++){

                if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    isDenied = true;
                    // false once the user chose not to be asked again
                    canAskAgain |= ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                }
            }
            // Example: storage refused once gives a rationale, so all three are asked again;
            // refused with "don't ask again", only the toast is shown and nothing is saved.
            if (isDenied && canAskAgain){
                //ask denied permissions
                PermissionsChecker.checkPermission(this, myPermissionConstantsArrayList,
                        REQUEST_CODE_PERMISSION_MULTIPLE);
            }
            else if (isDenied){
                Toast.makeText(SignatureActivity.this, getResources().getString(R.string.unableToStoreSign), Toast.LENGTH_SHORT).show();
            }
            else {
                // Reached only when every result is granted, including when grantResults is empty.
                getSignatureToSave();
            }
        }
        else {
            // Codes other than this screen's own are left to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * <h1>getSignatureToSave</h1>
     * <p>Gets signature as bitmap and store on external Card.</p>
     * */
    private void getSignatureToSave(){
        // get signature as a bitmap
        Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();

        // store signature
        if (addSignatureToGallery(signatureBitmap)) {
            // With no network the saved file stays on disk and the driver must press save again;
            // both a toast and an alert are shown.
            if (Utility.isNetworkAvailable(this)){
                // upload signature to amazon; the order status is updated once it is uploaded
                uploadToAmazon();
            }
            else {
                Toast.makeText(SignatureActivity.this, getResources().getString(R.string.noNetwork), Toast.LENGTH_SHORT).show();
                MyAlertDialogs myAlertDialogs = MyAlertDialogs.getInstance();
                myAlertDialogs.adNotificationAlert(SignatureActivity.this,
                        getResources().getString(R.string.oops),
                        getResources().getString(R.string.noNetwork),false);
            }
        } else {
            Toast.makeText(SignatureActivity.this, getResources().getString(R.string.unableToStoreSign), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * <h1>updateStatus</h1>
     * <p>Perform UpdateOrderStatus action.</p>
     * */
    private void updateStatus(){
        // Status "14" is sent with the signature's public URL built from the same name used for
        // the upload.
        UpdateOrderStatus updateOrderStatus;
        //create an anonymous class to act as a callback for UpdateOrderStatus
        UpdateApiResponseNotifier caller = new UpdateApiResponseNotifier() {

            @Override
            public void successResponseNotifier() {

                // publish the new order status
                MyPubnub.getInstance(SignatureActivity.this).publishOrderStatus(orderdata.getOrderId(),
                        "14",orderdata.getUserId(),"https://s3-us-west-2.amazonaws.com/ideliver/"+
                                "signatures/"+newSignatureName);

                // Clears the stored booking details before finishing, since this is the last
                // screen for the order.
                Utility.clearLastBookingDtls(sessionMgr);
                finish();
                overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
            }
        };

        updateOrderStatus = new UpdateOrderStatus(SignatureActivity.this, "14",
                orderdata.getUserId(),caller);
        updateOrderStatus.updateOrderStatusApi("https://s3-us-west-2.amazonaws.com/ideliver/"+
                "signatures/"+newSignatureName);
    }

    /**
     * <h1>uploadToAmazon</h1>
     * <p>Uploads signature to amazon; once uploaded, the order status is updated.</p>
     * */
    private void uploadToAmazon(){
        // Uploads into the "ideliver" bucket under "signatures/"; only success moves on to
        // updateStatus, and an error just shows a toast with no retry.
        amazonS3.UploadFile("ideliver", "signatures/" + newSignatureName,
                takenNewSignature, new MyAmazonS3.AmazonS3UploadCallBack() {
                    @Override
                    public void success(String message) {
                        //update order status
                        updateStatus();
                    }

                    @Override
                    public void error(String errorMsg) {
                        Utility.showToastForError(SignatureActivity.this);
                    }
                });
    }

    /**
     * <h1>addSignatureToGallery</h1>
     * <p>Stores signature on external card.</p>
     * @param signature is the Bitmap to store.
     * @return boolean to denote if signature is stored or not.
     * */
    public boolean addSignatureToGallery(Bitmap signature) {
        boolean result = false;
        try {
            // The file name repeats the order sequence id, so saving again for the same order
            // writes to the same path.
            File photo = new File(MyImageHandler.getInstance().getAlbumStorageDir(this,"iDeliverDriver/Media/Images/Signatures",true), newSignatureName);
            // Assigned before writing, so it holds the path even if the write then throws.
            takenNewSignature = photo;
            saveBitmapToJPG(signature, photo);
            // The media scan broadcast makes the new file appear in the device gallery.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(photo);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * <h1>saveBitmapToJPG</h1>
     * <p>Draws the signature on a white background and saves it as a JPEG.</p>
     * @param bitmap is the Bitmap to store.
     * @param photo is the file to be saved.
     * */
    public void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
        // JPEG stores no alpha, so the transparent pad background is painted white first on a
        // same-sized ARGB_8888 copy.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        OutputStream stream = new FileOutputStream(photo);
        // Quality 80 of 100 trades file size against sharpness before the upload.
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
        // Matches registerReceiver in onCreate so the receiver does not outlive the activity.
        if (receiver!=null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Left empty so the screen is left only through a completed upload or a receiver dialog.
     */
    @Override
    public void onBackPressed()
    {
        // back press is ignored on this screen
    }
}
