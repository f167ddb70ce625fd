/*
 * Shows the pickup details of one order, read from the serialized Orderdata passed under the
 * "appointmentDetails" extra, and lets the driver confirm by sliding a seek bar past three
 * quarters. A confirmed slide, when the network is up, sends status "11" for the order's user
 * through UpdateOrderStatus. The success callback forwards the same Orderdata to
 * OrderPickedActivity and finishes this screen. While the screen is alive, a broadcast receiver
 * registered in onCreate and removed in onDestroy reacts to pushed actions: some close the screen
 * with a dialog, and one raises an unread chat counter that tapping the message icon resets.
 */
package com.bralalia.driver.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bralalia.driver.R;
import com.dalvetra.ideliver_driver.home.ChatActivity;
import com.dalvetra.ideliver_driver.home.OrderPickedActivity;
import com.dalvetra.ideliver_driver.pojo.Orderdata;
import com.dalvetra.ideliver_driver.utility.MyAlertDialogs;
import com.dalvetra.ideliver_driver.utility.RoundedCornersTransformation;
import com.dalvetra.ideliver_driver.utility.Utility;
import com.dalvetra.ideliver_driver.utility.VariableConstants;

/**
 * Screen shown once the driver has reached the pickup store; sliding the seek bar
 * updates the order status and moves on to the picked-up screen.
 */
public class ReachedStoreShipping extends AppCompatActivity {

    /**
     * Singleton dialog helper that the receiver uses to show the dialogs that close this screen.
     */
    private MyAlertDialogs myAlertDialogs;
    private Orderdata orderdata;
    private TextView tvEditSave;
    /**
     * Counts the chat messages received since the message icon was last tapped. Action 27 raises
     * it, a tap resets it to zero, and tvMsgCount shows it.
     */
    private int msgCount = 0;
    /**
     * Any broadcast matching either of its two intent actions reaches the receiver. The receiver
     * then branches on the integer "action" extra, not on the intent action.
     */
    private IntentFilter filter;
    private TextView tvMsgCount;

    /**
     * Default notification sound, played for actions 27 and 26.
     */
    private Ringtone ringtone;
    private ImageView ivMsg;
    private View vmsgcall;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reached_store_shipping);
        filter = new IntentFilter();
        filter.addAction("com.jaiecom.ideliver_driver.customercancel");
        filter.addAction("com.jaiecom.ideliver_driver.message");
        myAlertDialogs = MyAlertDialogs.getInstance();
        // The activity must be started with an extras Bundle holding the order under
        // "appointmentDetails". Without one, getExtras() returns null and this line throws.
        orderdata = (Orderdata) getIntent().getExtras().getSerializable("appointmentDetails");

        // Reads the integer "action" extra, which defaults to 0 when absent; 0 matches no branch
        // and is ignored. Actions 23, 25 and 28 each show a dialog through adFinishCrntActivity
        // with their own message, 27 counts a chat message, and 26 marks the order's edit as
        // approved and tells the driver.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int action = intent.getIntExtra("action", 0);
                if (23 == action) {
                    String userMessage = getString(R.string.customerCancelMsg);
                    myAlertDialogs.adFinishCrntActivity(ReachedStoreShipping.this, getResources().getString(R.string.messagetitle), userMessage);
                } else if (25 == action) {
                    String userMessage = getString(R.string.orderunassignmsg);
                    myAlertDialogs.adFinishCrntActivity(ReachedStoreShipping.this, getResources().getString(R.string.messagetitle), userMessage);
                } else if (27 == action) {
                    // Example: two action-27 broadcasts before the icon is tapped make the badge
                    // show "2".
                    msgCount = msgCount + 1;
                    tvMsgCount.setText(msgCount + "");
                    ringtone.play();
                } else if (26 == action) {
                    // Changes the in-memory Orderdata, which is the object later handed to
                    // OrderPickedActivity, so the approval travels with it.
                    orderdata.setEditapprove("1");
                    ringtone.play();
                    MyAlertDialogs.adSimpleMsg(ReachedStoreShipping.this, getString(R.string.approvedByCustomer));
                } else if (28 == action) {
                    String userMessage = getString(R.string.orderUpdatedFromAdmin);
                    MyAlertDialogs myAlertDialogs = MyAlertDialogs.getInstance();
                    myAlertDialogs.adFinishCrntActivity(ReachedStoreShipping.this, getResources().getString(R.string.messagetitle), userMessage);
                }
            }

        };
        if (receiver != null) {
            // Only senders holding VariableConstants.BROADCAST_PERMISSION reach this receiver. The
            // registration is paired with the unregister in onDestroy.
            registerReceiver(receiver, filter, VariableConstants.BROADCAST_PERMISSION, null);
        }

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);

        // Views are bound after the order is read, because initializeViews fills them from
        // orderdata.
        initializeViews();
    }

    /**
     * Method to initialise the view.
     */
    private void initializeViews() {

        tvMsgCount = (TextView) findViewById(R.id.tvMsgCount);

        ivMsg = (ImageView) findViewById(R.id.ivMsg);
        vmsgcall = findViewById(R.id.vmsgcall);

        ivMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the chat counts as reading, so the counter and its badge text are
                // cleared before ChatActivity starts.
                msgCount = 0;
                tvMsgCount.setText("");
                startActivity(new Intent(ReachedStoreShipping.this, ChatActivity.class));
            }
        });

        ImageView ivCallArvdAtShop = (ImageView) findViewById(R.id.ivCallArvdAtShop);
        ivCallArvdAtShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer prefilled with the customer's number, so the
                // driver still places the call.
                Intent callintent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + orderdata.getPhone()));
                startActivity(callintent);
            }
        });

        TextView tvCstmrNameArvdAtShop = (TextView) findViewById(R.id.tvCstmrNameArvdAtShop);
        TextView tvPickupAddress = (TextView) findViewById(R.id.tvPickupAddress);
        TextView tvDeliveryAddress = (TextView) findViewById(R.id.tvDeliveryAddress);

        TextView tvItemName = (TextView) findViewById(R.id.tvItemName);
        TextView tvItemDescription = (TextView) findViewById(R.id.tvItemDescription);
        final ImageView ivItem = (ImageView) findViewById(R.id.ivItem);
        CardView cvItemImage = (CardView) findViewById(R.id.cvItemImage);
        final ProgressBar pBarImageView = (ProgressBar) findViewById(R.id.pBarImageView);
        pBarImageView.getIndeterminateDrawable().setColorFilter(Color.parseColor("#415CAA"), PorterDuff.Mode.MULTIPLY);

        /**
         * Setting the details of orders
         */
        tvCstmrNameArvdAtShop.setText(orderdata.getCustomerName());
        tvPickupAddress.setText(orderdata.getStoreaddress());
        tvDeliveryAddress.setText(orderdata.getAddress1());
        // The item name is set only when non-empty, otherwise the layout's text stays. An empty
        // description, by contrast, is hidden.
        if (orderdata.getItemName() != null && !orderdata.getItemName().equals("")) {
            tvItemName.setText(orderdata.getItemName());
        }

        if (orderdata.getItemDescription() != null && !orderdata.getItemDescription().equals("")) {
            tvItemDescription.setText(orderdata.getItemDescription());

        } else {
            tvItemDescription.setVisibility(View.GONE);
        }
        // With no image URL the whole image card is hidden and Glide is never started.
        if (orderdata.getItemImage() == null || orderdata.getItemImage().equals("")) {
            cvItemImage.setVisibility(View.GONE);
        } else {
            // Loads the URL with rounded corners and falls back to ic_media_video_poster on error.
            // The listener hides the spinner on both outcomes and returns false, so Glide still
            // sets the loaded or error drawable on ivItem.
            Glide.with(ReachedStoreShipping.this).load(orderdata.getItemImage())
                    .error(R.drawable.ic_media_video_poster)
                    .bitmapTransform(new RoundedCornersTransformation(ReachedStoreShipping.this, 5, 0))
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            pBarImageView.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            pBarImageView.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(ivItem);
        }

        initSeekBar();
    }

    /**
     * Progress changes while dragging are ignored, so the slide is judged once, when the thumb is
     * released.
     */
    private void initSeekBar(){
        SeekBar seekBarChargeCustomer = (SeekBar)findViewById(R.id.seekBarChargeCustomer);
        seekBarChargeCustomer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing past three quarters counts as a confirmed slide.
                if(seekBar.getProgress()>75){
                    // Example: a release at 80 snaps to 100 and goes on to the network check,
                    // while a release at 75 takes the else branch and snaps back to 0.
                    seekBar.setProgress(100);
                    if(Utility.isNetworkAvailable(ReachedStoreShipping.this)){
                        updateOrderStatus();
                    }else{
                        // Without network the thumb returns to 0 so the driver can slide again
                        // after the alert.
                        seekBar.setProgress(0);
                        MyAlertDialogs.adNotificationAlert(ReachedStoreShipping.this, getResources().getString(R.string.oops),
                                getResources().getString(R.string.noNetwork),false);
                    }
                }else {
                    seekBar.setProgress(0);
                }
            }
        });
    }

    /**
     * Sends status "11" with an empty string argument. Only a success callback is supplied, and
     * nothing in this class moves the seek bar back from 100 afterwards.
     */
    private void updateOrderStatus(){
        UpdateOrderStatus updateOrderStatus = new UpdateOrderStatus(this, "11", orderdata.getUserId(), new UpdateApiResponseNotifier() {
            @Override
            public void successResponseNotifier() {

                Intent copatIntent = new Intent(ReachedStoreShipping.this, OrderPickedActivity.class);
                Bundle copatbundle = new Bundle();
                // The same Orderdata is forwarded under the same "appointmentDetails" key this
                // screen read it from.
                copatbundle.putSerializable("appointmentDetails", orderdata);
                copatIntent.putExtras(copatbundle);
                startActivity(copatIntent);
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                // Finishing removes this screen from the back stack, so leaving
                // OrderPickedActivity does not return here.
                finish();
            }
        });
        updateOrderStatus.updateOrderStatusApi("");
    }

    /**
     * Empty override without super, so the back key does nothing. The screen closes only through a
     * confirmed slide or a closing dialog.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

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
