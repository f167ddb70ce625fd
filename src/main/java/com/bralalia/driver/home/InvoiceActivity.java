/*
 * Shows the invoice for one delivery order and, in live delivery mode, leads the driver on to the
 * signature screen. onCreate reads the history flag and the serialized order from the intent
 * extras, loads the font and session values, and registers a receiver that closes the screen on
 * cancel, unassign or admin-update broadcasts. It then calls initializeViews, which looks up the
 * views and calls setValues to fill the header, addresses, times and duration, the item rows
 * (through addCategoryItem and addAdOns) or a pickup card, and the charge rows. The charges that
 * pass their checks are summed in the total field. The fields temp and total are shared scratch
 * state across these calls, so their order matters.
 */
package com.bralalia.driver.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.bralalia.driver.R;
import com.dalvetra.ideliver_driver.pojo.AddOn;
import com.dalvetra.ideliver_driver.pojo.Menu;
import com.dalvetra.ideliver_driver.pojo.Orderdata;
import com.dalvetra.ideliver_driver.utility.MyAlertDialogs;
import com.dalvetra.ideliver_driver.utility.RoundedCornersTransformation;
import com.dalvetra.ideliver_driver.utility.SessionManager;
import com.dalvetra.ideliver_driver.utility.Utility;
import com.dalvetra.ideliver_driver.utility.VariableConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InvoiceActivity extends Activity
{

    private LinearLayout llBackBtnInvoice;
    private RelativeLayout rlAbarSignInvoice;

    /**
     * Both inflaters come from the same system service; catInflater builds item rows and the
     * pickup card, and addAdOns fetches subcatInflater again before each add-on row.
     */
    private LayoutInflater catInflater, subcatInflater;

    /**
     * deviceId and the session token are read from SessionManager in onCreate; isValuesFetched
     * checks them together with currentDate.
     */
    private String deviceId = "", sessionTokenInvoiceAct = "", currentDate = "";
    private SessionManager sessionMgr;

    private MyAlertDialogs myAlertDialogs;

    private Typeface oswaldRegular;

    //UI
    private TextView tvJobId, tvPaymentType,
            tvOrderedbyTitle, tvOrderedByName, tvDeliveredByTitle, tvDeliveredBy,
            tvStoreName, tvStoreAddressTitle, tvStoreAddress,
            tvDeliveryAddressTitle, tvDeliveryAddress,
            tvOrderedAtTitle, tvDeliveredAtTitle, tvDurationTitle,
            tvOrderedAt, tvDeliveredAt, tvDuration,
            tvItemTitle, tvPriceTitle,
            tvSubTotalTitle, tvSubTotal,
            tvServiceTitleInvoice, tvServicePriceInvoice,
            tvDeliveryChargeTitle, tvDeliveryCharge,
            tvDiscountTitle, tvDiscount,
            tvTotalTitle, tvTotal,
            tvTipInvoice, tvTipTitleInvoice, tvNotes;
    private LinearLayout llItemContainerInvoice, llNotes;
    private RelativeLayout rlDeliveryCharge, rlServiceTax, rlDiscountCell, rlTip;

    //Values fetched from previous activity
    private boolean isFrmMyBookingsHistory = false;
    /**
     * The order passed in as "appointmentDetails"; every value on the invoice and the extra sent
     * to the signature screen come from it.
     */
    Orderdata orderdata;
    /**
     * Shared scratch string: it holds the duration, then each formatted price in turn, so each
     * step overwrites what the previous one left.
     */
    private String temp = "";


    /**
     * Matches only the customer-cancel action; the receiver registered with it is unregistered in
     * onDestroy.
     */
    private IntentFilter filter;
    private BroadcastReceiver receiver;
    /**
     * rlFifthBlockInvoice and rlSubTotal are hidden only for pickup orders (order type "4") in
     * setValues.
     */
    RelativeLayout rlFifthBlockInvoice,rlSubTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);

        //Get the values passed from previous Activity
        Bundle bundle = getIntent().getExtras();
        // "isFromBookings" picks the mode: true means the invoice is opened from booking history,
        // false means a live delivery that still needs a signature.
        isFrmMyBookingsHistory = bundle.getBoolean("isFromBookings");
        orderdata = (Orderdata) bundle.getSerializable("appointmentDetails");

        // Logs the whole order as JSON, which helps when checking what the previous screen passed
        // in.
        Log.d("orderData", "onCreate:" + new Gson().toJson(orderdata));
        // Must be loaded before initializeViews, because setValues builds item rows through
        // addCategoryItem and addAdOns, which apply this typeface as they go.
        oswaldRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");

        // The session manager must exist before initializeViews, which reads the language and
        // driver name, and, in live mode, the job accepted time from it.
        sessionMgr = new SessionManager(InvoiceActivity.this);
        sessionTokenInvoiceAct = sessionMgr.getSessionToken();
        deviceId = sessionMgr.getDeviceId();

        myAlertDialogs = MyAlertDialogs.getInstance();

        filter = new IntentFilter();
        filter.addAction("com.jaiecom.ideliver_driver.customercancel");
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // A missing extra defaults to 0, which matches none of the branches, so unknown
                // broadcasts leave the screen open.
                int action = intent.getIntExtra("action", 0);
                String message = "";
                // 23: cancelled by customer, 25: order unassigned, 28: order updated by admin
                if (23 == action)
                {
                    message = getString(R.string.customerCancelMsg);
                    myAlertDialogs.adFinishCrntActivity(InvoiceActivity.this, getResources().getString(R.string.messagetitle), message);
                } else if (25 == action)
                {
                    message = getString(R.string.orderunassignmsg);
                    myAlertDialogs.adFinishCrntActivity(InvoiceActivity.this, getResources().getString(R.string.messagetitle), message);
                } else if (28 == action)
                {
                    message = getString(R.string.orderUpdatedFromAdmin);
                    MyAlertDialogs myAlertDialogs = MyAlertDialogs.getInstance();
                    myAlertDialogs.adFinishCrntActivity(InvoiceActivity.this, getResources().getString(R.string.messagetitle), message);
                }
            }
        };

        if (receiver != null)
        {
            // Registering with VariableConstants.BROADCAST_PERMISSION means Android delivers only
            // broadcasts whose sender holds that permission.
            registerReceiver(receiver, filter, VariableConstants.BROADCAST_PERMISSION, null);
        }


        // initializeViews ends by calling setValues, so the invoice is fully filled before
        // addTypeface applies the font.
        initializeViews();
        addTypeface();

    }

    private void initializeViews()
    {

        // Arabic flips the whole window to right-to-left; setLayoutDirection needs API 17
        // (JELLY_BEAN_MR1), so older devices keep the default direction.
        if (sessionMgr.getSelectedLanguage() != null)
            if (sessionMgr.getSelectedLanguage().equals("ar"))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);


        tvJobId = (TextView) findViewById(R.id.tvJobIdInvoice);
        tvPaymentType = (TextView) findViewById(R.id.tvPaymentType);
        tvOrderedbyTitle = (TextView) findViewById(R.id.tvOrderedByTitle);
        tvOrderedByName = (TextView) findViewById(R.id.tvOrderedByName);
        tvDeliveredByTitle = (TextView) findViewById(R.id.tvDeliverdByTitle);
        tvDeliveredBy = (TextView) findViewById(R.id.tvDeliveredByName);
        tvStoreAddressTitle = (TextView) findViewById(R.id.tvStoreAddressTitle);
        tvStoreName = (TextView) findViewById(R.id.tvStoreNameInvoice);
        tvStoreAddress = (TextView) findViewById(R.id.tvStoreAddressInvoice);
        tvDeliveryAddressTitle = (TextView) findViewById(R.id.tvDeliveryAddressTitle);
        tvDeliveryAddress = (TextView) findViewById(R.id.tvDeliveryAddressInvoice);

        tvOrderedAtTitle = (TextView) findViewById(R.id.tvOrderedAtTitleInvoice);
        tvDeliveredAtTitle = (TextView) findViewById(R.id.tvDeliverdAtTitleInvoice);
        tvDurationTitle = (TextView) findViewById(R.id.tvDurationTitleInvoice);
        tvOrderedAt = (TextView) findViewById(R.id.tvOrderedAtInvoice);
        tvDeliveredAt = (TextView) findViewById(R.id.tvDeliverdAtInvoice);
        tvDuration = (TextView) findViewById(R.id.tvDurationInvoice);

        tvItemTitle = (TextView) findViewById(R.id.tvItemTitleInvoice);
        tvPriceTitle = (TextView) findViewById(R.id.tvPriceTitleInvoice);

        tvSubTotalTitle = (TextView) findViewById(R.id.tvSubTotalTextInvoice);
        tvSubTotal = (TextView) findViewById(R.id.tvSubTotalPriceInvoice);

        tvServiceTitleInvoice = (TextView) findViewById(R.id.tvServiceTitleInvoice);
        tvServicePriceInvoice = (TextView) findViewById(R.id.tvServicePriceInvoice);

        rlDeliveryCharge = (RelativeLayout) findViewById(R.id.rlDeliveryCharge);
        tvDeliveryChargeTitle = (TextView) findViewById(R.id.tvDeliveryChargeTextInvoice);
        tvDeliveryCharge = (TextView) findViewById(R.id.tvDeliveryCgargePriceInvoice);
        tvTipTitleInvoice = (TextView) findViewById(R.id.tvTipTitleInvoice);
        tvTipInvoice = (TextView) findViewById(R.id.tvTipInvoice);

        tvDiscountTitle = (TextView) findViewById(R.id.tvDiscountTextInvoice);
        tvDiscount = (TextView) findViewById(R.id.tvDiscountPriceInvoice);

        tvTotalTitle = (TextView) findViewById(R.id.tvTotoalTitleInvoice);
        tvTotal = (TextView) findViewById(R.id.tvTotalPriceInvoice);
        tvTotalTitle = (TextView) findViewById(R.id.tvTotoalTitleInvoice);
        tvTotal = (TextView) findViewById(R.id.tvTotalPriceInvoice);

        rlTip = (RelativeLayout) findViewById(R.id.rlTip);
        tvTipTitleInvoice = (TextView) findViewById(R.id.tvTipTitleInvoice);
        tvTipInvoice = (TextView) findViewById(R.id.tvTipInvoice);

        tvNotes = (TextView) findViewById(R.id.tvNotes);

        llBackBtnInvoice = (LinearLayout) findViewById(R.id.llBackBtnInvoice);
        rlAbarSignInvoice = (RelativeLayout) findViewById(R.id.rlAbarSignInvoice);
        rlServiceTax = (RelativeLayout) findViewById(R.id.rlServiceTax);
        rlDiscountCell = (RelativeLayout) findViewById(R.id.rlDiscountCell);
        rlFifthBlockInvoice = (RelativeLayout) findViewById(R.id.rlFifthBlockInvoice);
        rlSubTotal = (RelativeLayout) findViewById(R.id.rlSubTotal);

        llItemContainerInvoice = (LinearLayout) findViewById(R.id.llItemContainerInvoice);
        llNotes = (LinearLayout) findViewById(R.id.llNotes);

        // History mode shows the back button and hides the sign bar; live mode does the reverse,
        // so a live invoice can only be left through the signature step.
        if (isFrmMyBookingsHistory)
        {
            llBackBtnInvoice.setVisibility(View.VISIBLE);
            rlAbarSignInvoice.setVisibility(View.GONE);
        } else
        {
            llBackBtnInvoice.setVisibility(View.GONE);
            rlAbarSignInvoice.setVisibility(View.VISIBLE);
        }

        llBackBtnInvoice.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Finishing before the transition call lets the custom close animation replace the
                // default one.
                finish();
                overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);

            }
        });

        rlAbarSignInvoice.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The same order object is passed on under the same key, so SignatureActivity
                // reads it the way this screen does.
                Intent signIntent = new Intent(InvoiceActivity.this, SignatureActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("appointmentDetails", orderdata);
                signIntent.putExtras(bundle);
                // Marks the signature as taken and sets driver booking status "14" in the session
                // before leaving, so these values are stored even though this screen is finished.
                sessionMgr.setIsSignatureTaken(true);
                sessionMgr.setDriverStatusOnBooking("14");
                // Finishing first removes the invoice from the back stack, so back from the
                // signature screen does not return here.
                finish();
                startActivity(signIntent);
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);

            }
        });

        catInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        subcatInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Called last because it writes into every view looked up above.
        setValues();
    }

    private void addTypeface()
    {
        // The font is applied only to the views in this array; the tip views and the notes keep
        // the font set by the layout.
        TextView[] textViews = {tvTotalTitle, tvTotal, tvDeliveryCharge, tvDeliveryChargeTitle,
                tvDiscount, tvDiscountTitle,
                tvSubTotal, tvSubTotalTitle, tvPriceTitle, tvItemTitle,
                tvDuration, tvDeliveredAt, tvOrderedAt, tvDurationTitle, tvDeliveredAtTitle, tvOrderedAtTitle,
                tvJobId, tvOrderedbyTitle, tvOrderedByName,
                tvDeliveredByTitle, tvDeliveredBy,
                tvStoreAddressTitle, tvStoreName, tvStoreAddress, tvDeliveryAddressTitle, tvDeliveryAddress, tvServiceTitleInvoice, tvServicePriceInvoice, tvPaymentType};
        for (TextView textView : textViews)
        {
            textView.setTypeface(oswaldRegular);
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Returns false when the device id is null or empty (a null id is reset to ""), when the
     * session token is null or empty, or when currentDate is null or empty. Only the last case
     * shows a toast; the others just log.
     */
    private boolean isValuesFetched()
    {
        boolean isValuesFetched = true;

        //Check device id
        if (deviceId != null && !"".equals(deviceId))
        {
            //Check session token
            if (sessionTokenInvoiceAct == null || "".equals(sessionTokenInvoiceAct))
            {
                Utility.printLog("InvoiceAct isValuesFetched not found DeviceId: " + deviceId);
                isValuesFetched = false;
            } else if (currentDate == null || "".equals(currentDate))
            {
                Toast.makeText(this, R.string.NoRegIdMsg, Toast.LENGTH_LONG).show();
                Utility.printLog("InvoiceAct isValuesFetched not found currentDate: " + currentDate);
                isValuesFetched = false;
            }
        } else
        {
            deviceId = "";
            Utility.printLog("InvoiceAct isValuesFetched not found DeviceId: " + deviceId);
            isValuesFetched = false;
        }

        return isValuesFetched;
    }

    private void setValues()
    {
        // Payment type 1 shows the card label; any other value, including 0, shows cash.
        tvJobId.setText(getResources().getString(R.string.bookingID) + ": " + orderdata.getOrderseqId());
        if(1==orderdata.getPaymentType()){
            tvPaymentType.setText(getResources().getString(R.string.card));
        }else tvPaymentType.setText(getResources().getString(R.string.cash));
        tvOrderedByName.setText(orderdata.getCustomerName());
        tvDeliveredBy.setText(sessionMgr.getDriverFirstName());

        // A null or empty store name hides the name view instead of showing a blank line.
        if (orderdata.getStoreName() != null && !orderdata.getStoreName().equals(""))
        {
            tvStoreName.setText(orderdata.getStoreName());
        } else
            tvStoreName.setVisibility(View.GONE);

        // Order type "4" is a pickup: the address title becomes the pickup label and the store
        // name and subtotal rows are hidden. Further down the item list is replaced by a single
        // shipping card.
        if (orderdata.getOrderType().equals("4"))
        {
            tvStoreAddressTitle.setText(getString(R.string.pickupAddressCaps));
            tvStoreName.setVisibility(View.GONE);
            rlSubTotal.setVisibility(View.GONE);
        }
        tvStoreAddress.setText(orderdata.getStoreaddress());

        // With a non-empty first line the address shows as two lines joined by a newline.
        // Otherwise the null or empty first line is set as is and the field shows nothing.
        if (orderdata.getAddress1() != null && !"".equals(orderdata.getAddress1()))
        {
            tvDeliveryAddress.setText(orderdata.getAddress1() + "\n" + orderdata.getAddress2());
        } else
        {
            tvDeliveryAddress.setText(orderdata.getAddress1());
        }

        // Notes stay hidden unless there are comments; ScrollingMovementMethod lets the note text
        // scroll inside its TextView.
        if (orderdata.getComments() != null && !orderdata.getComments().equals(""))
        {
            llNotes.setVisibility(View.VISIBLE);
            tvNotes.setText(orderdata.getComments());
            tvNotes.setMovementMethod(new ScrollingMovementMethod());
        }


        //To get delivery time and duration have to calculate

        if (isFrmMyBookingsHistory)
        {
            if (!"".equals(orderdata.getStartedDate().trim()))
            {
                // Expects "yyyy-MM-dd HH:mm:ss". The second space-separated part is split on
                // colons and the seconds are dropped. Hours above 12 lose 12 and get PM, so
                // "14:05:30" shows "2:05 PM". Other hours are kept as written, with PM for 12
                // and AM below it, so "09:15:00" shows "09:15 AM".
                String[] hh_mm_sec1 = orderdata.getStartedDate().trim().split(" ")[1].split(":");
                int hr = Integer.parseInt(hh_mm_sec1[0]);
                if (hr > 12)
                {
                    tvOrderedAt.setText(String.valueOf(hr - 12) + ":" + hh_mm_sec1[1] + " PM");
                } else
                    tvOrderedAt.setText(hh_mm_sec1[0] + ":" + hh_mm_sec1[1] + (hr == 12 ? " PM" : " AM"));
            }
            // Same conversion as the start time. Hour 00 is not above 12 and not 12, so "00:15:00"
            // shows "00:15 AM".
            if (!"".equals(orderdata.getDeliveredDate()))
            {
                String[] hh_mm_sec = orderdata.getDeliveredDate().trim().split(" ")[1].split(":");
                int hr = Integer.parseInt(hh_mm_sec[0]);
                if (hr > 12)
                {
                    tvDeliveredAt.setText(String.valueOf(hr - 12) + ":" + hh_mm_sec[1] + " PM");
                } else
                    tvDeliveredAt.setText(hh_mm_sec[0] + ":" + hh_mm_sec[1] + (hr == 12 ? " PM" : " AM"));
            }

            // Both stamps must match "yyyy-MM-dd HH:mm:ss" for calculateTimeDifference; if either
            // fails to parse, the duration shown is empty.
            temp = calculateTimeDifference(orderdata.getStartedDate().trim(), orderdata.getDeliveredDate().trim());

        } else
        {
            // Only this parse is wrapped in try, so a malformed accepted time only logs and leaves
            // the ordered-at view unchanged.
            if (sessionMgr.getJobAcceptedTime()!=null && !"".equals(sessionMgr.getJobAcceptedTime().trim()))
            {
                try
                {
                    String[] hh_mm_sec1 = sessionMgr.getJobAcceptedTime().split(" ")[1].split(":");
                    int hr = Integer.parseInt(hh_mm_sec1[0]);
                    if (hr > 12)
                        tvOrderedAt.setText(String.valueOf(hr - 12) + ":" + hh_mm_sec1[1] + " PM");
                    else tvOrderedAt.setText(hh_mm_sec1[0] + ":" + hh_mm_sec1[1] + (hr == 12 ? " PM" : " AM"));
                } catch (Exception e)
                {
                    Log.d("DeviceChanged", "setValues: " + e);
                }
            }
            // The current GMT time gets the same 12-hour conversion as the order times and is
            // shown as the delivered time.
            if (!"".equals(Utility.getCurrentGmtTime()))
            {
                String[] hh_mm_sec = Utility.getCurrentGmtTime().trim().split(" ")[1].split(":");
                int hr = Integer.parseInt(hh_mm_sec[0]);
                if (hr > 12)
                {
                    tvDeliveredAt.setText(String.valueOf(hr - 12) + ":" + hh_mm_sec[1] + " PM");
                } else
                    tvDeliveredAt.setText(hh_mm_sec[0] + ":" + hh_mm_sec[1] + (hr == 12 ? " PM" : " AM"));
            }

            // The duration runs from the job accepted time to now.
            temp = calculateTimeDifference(sessionMgr.getJobAcceptedTime().trim(), Utility.getCurrentGmtTime().trim());
        }

        Log.i("InvoiceAct", "getAppointmentDetailsHandler temp: " + temp);
        // The duration must be shown here, before the item rows are built, because addCategoryItem
        // and addAdOns overwrite temp with prices.
        tvDuration.setText(temp);


        Log.d("Dispatch", "setValues: " + orderdata.getOrderType());
        //Add category and subcategory dynamically
        if(!orderdata.getOrderType().equals("4")){
        if (orderdata.getMenu() != null && orderdata.getMenu().size() > 0)
        {
            for (int i = 0; i < orderdata.getMenu().size(); i++)
            {
                Menu catDtls = orderdata.getMenu().get(i);
                addCategoryItem(catDtls);
            }
        }}else {
            rlFifthBlockInvoice.setVisibility(View.GONE);
            View catCell = catInflater.inflate(R.layout.order_shipping, null);
            TextView tvItemName = (TextView) catCell.findViewById(R.id.tvItemName);
            TextView tvItemDescription=(TextView)catCell.findViewById(R.id.tvItemDescription);
            ImageView ivItem=(ImageView)catCell.findViewById(R.id.ivItem);
            CardView cvItemImage=(CardView) catCell.findViewById(R.id.cvItemImage);
            final ProgressBar pBarImageView=(ProgressBar)catCell.findViewById(R.id.pBarImageView);

            // The spinner is tinted and stays visible until the Glide listener hides it on success
            // or failure.
            pBarImageView.getIndeterminateDrawable().setColorFilter(Color.parseColor("#415CAA"), PorterDuff.Mode.MULTIPLY);

            if (orderdata.getItemName() != null && !orderdata.getItemName().equals("")) {
                tvItemName.setText(orderdata.getItemName());
            }
            if (orderdata.getItemDescription() != null && !orderdata.getItemDescription().equals("")) {
                tvItemDescription.setText(orderdata.getItemDescription());
            }else tvItemDescription.setVisibility(View.GONE);
            // A missing or empty image URL hides the image card and starts no Glide load.
            if(orderdata.getItemImage() == null || orderdata.getItemImage().equals("")) cvItemImage.setVisibility(View.GONE);
            else{
                Glide.with(InvoiceActivity.this).load
                        (orderdata.getItemImage()).error(R.drawable.ic_media_video_poster)
                        .bitmapTransform(new RoundedCornersTransformation(InvoiceActivity.this, 5, 0))
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                pBarImageView.setVisibility(View.GONE);
                                // Returning false from both callbacks lets Glide go on with its
                                // default handling, so the error drawable set above is shown when
                                // the load fails.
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
            // The pickup card goes into the same container that holds item rows for regular
            // orders.
            llItemContainerInvoice.addView(catCell);
        }

        //Update the Payment details
        //Get the SubTotal
        temp = Utility.getFormattedPrice(String.valueOf(orderdata.getSubtotal_amount()));
        // The formatted string is shown and then parsed back, so total is built from the same
        // values the rows display.
        tvSubTotal.setText("$" + temp);
        total += Double.parseDouble(temp);

        // A free-delivery flag of "1" shows the row as $0.00 and adds nothing to the total.
        if (orderdata.getFreeDeliveryflag() != null && orderdata.getFreeDeliveryflag().equals("1"))
        {
            rlDeliveryCharge.setVisibility(View.VISIBLE);
            tvDeliveryCharge.setText("$" + "0.00");
        } else
        {
            // Null, empty or "NaN" charges hide the row. The zero check below compares strings, so
            // only "0", "0.00", "0.0" and "00" count as zero, and any other text is formatted and
            // added.
            if (orderdata.getDeliverycharge() != null && !"".equals(orderdata.getDeliverycharge()) && !"NaN".equals(orderdata.getDeliverycharge()))
            {
                if (orderdata.getDeliverycharge().equals("0") || orderdata.getDeliverycharge().equals("0.00")
                        || orderdata.getDeliverycharge().equals("0.0") || orderdata.getDeliverycharge().equals("00"))
                {
                    rlDeliveryCharge.setVisibility(View.GONE);
                } else
                {
                    temp = Utility.getFormattedPrice(orderdata.getDeliverycharge());
                    tvDeliveryCharge.setText("$" + temp);
                    total += Double.parseDouble(temp);
                }
            } else
            {
                rlDeliveryCharge.setVisibility(View.GONE);
            }
        }

        // Same rule as the delivery charge, without the "NaN" check; a non-zero charge such as
        // "1.5" is formatted, shown and added to total.
        if (orderdata.getServicecharge() != null && !"".equals(orderdata.getServicecharge()))
        {
            if (orderdata.getServicecharge().equals("0") || orderdata.getServicecharge().equals("0.00")
                    || orderdata.getServicecharge().equals("0.0") || orderdata.getServicecharge().equals("00"))
            {
                rlServiceTax.setVisibility(View.GONE);
            } else
            {
                temp = Utility.getFormattedPrice(orderdata.getServicecharge());
                tvServicePriceInvoice.setText("$" + temp);
                total += Double.parseDouble(temp);
            }
        } else
        {
            rlServiceTax.setVisibility(View.GONE);
        }

        // The tip follows the same zero and empty rules, and a non-zero tip is added to the total.
        if (orderdata.getTip_amount() != null && !"".equals(orderdata.getTip_amount()))
        {
            if (orderdata.getTip_amount().equals("0") || orderdata.getTip_amount().equals("0.00") ||
                    orderdata.getTip_amount().equals("0.0") || orderdata.getTip_amount().equals("00"))
            {
                rlTip.setVisibility(View.GONE);
            } else
            {
                temp = Utility.getFormattedPrice(orderdata.getTip_amount());
                tvTipInvoice.setText("$" + temp);
                total += Double.parseDouble(temp);

            }
        } else
        {
            rlTip.setVisibility(View.GONE);
        }


        // Example: subtotal 10.00, delivery 2.00 and tip 1.00, with no service charge, give total
        // 13.0, which is formatted before display. Item row amounts never feed this sum.
        tvTotal.setText("$" + Utility.getFormattedPrice(String.valueOf(total)));
    }

    /**
     * Starts at 0.0 for each activity instance; setValues only adds to it, so it is meant to run
     * once per instance, as onCreate does.
     */
    double total = 0.0;

    /**
     * Add the category details with subcategory if available
     */
    private void addCategoryItem(Menu catDtls)
    {
        View catCell = catInflater.inflate(R.layout.activity_invoice_item_cell, null);

        TextView tvCatNameInvoice = (TextView) catCell.findViewById(R.id.tvItemNameInvoice);
        tvCatNameInvoice.setTypeface(oswaldRegular);

        TextView tvCatPriceInvoice = (TextView) catCell.findViewById(R.id.tvItemPriceInvoice);
        tvCatPriceInvoice.setTypeface(oswaldRegular);

        // The unit price is formatted first and reused in both the label and the line amount.
        temp = Utility.getFormattedPrice(catDtls.getPortionPrice().trim());
        int portionQty;
        // A null or empty quantity counts as 1.
        if (catDtls.getPortionQuantity() != null && !"".equals(catDtls.getPortionQuantity()))
            portionQty = Integer.parseInt(catDtls.getPortionQuantity());
        else portionQty = 1;

        if (catDtls.getPortionTitle() != null)
        {
            // The portion title is appended in brackets only when it is non-empty and differs from
            // the item name, for example "Pizza 2x3.00 (Large)".
            if (!"".equals(catDtls.getPortionTitle().trim())
                    && !catDtls.getItemName().trim().equals(catDtls.getPortionTitle().trim()))
            {
                tvCatNameInvoice.setText(catDtls.getItemName() + " " + portionQty + "x" + temp + " (" + catDtls.getPortionTitle() + ")");
            } else
            {
                tvCatNameInvoice.setText(catDtls.getItemName() + " " + portionQty + "x" + temp);
            }
        } else
        {
            tvCatNameInvoice.setText(catDtls.getItemName() + " " + portionQty + "x" + temp);
        }
        // Line amount is quantity times unit price: quantity 2 and "3.00" give "6.0", which is
        // formatted and shown with "$".
        temp = String.valueOf(portionQty * Double.parseDouble(temp));
        temp = Utility.getFormattedPrice(temp);
        tvCatPriceInvoice.setText("$" + temp);


        // The item row is added before its add-ons, so each add-on appears directly below its
        // item.
        llItemContainerInvoice.addView(catCell);

        if (catDtls.getAddOns() != null)
        {
            for (int j = 0; j < catDtls.getAddOns().size(); j++)
            {
                // Add-ons take the item's quantity, so each add-on line is multiplied by the
                // portion count.
                addAdOns(catDtls.getAddOns().get(j), portionQty);
            }
        }

    }


    /**
     * Add the subcategory details with a diff view
     */
    private void addAdOns(AddOn subcatDtls, int portionQty)
    {
        subcatInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View subcatCell = subcatInflater.inflate(R.layout.activity_invoice_item_cell, null);

        TextView tvsubCatNameInvoice = (TextView) subcatCell.findViewById(R.id.tvItemNameInvoice);
        tvsubCatNameInvoice.setTypeface(oswaldRegular);
        // Add-on rows reuse the item cell layout and are grayed so they read as children of the
        // item above.
        tvsubCatNameInvoice.setTextColor(getResources().getColor(R.color.caldroid_darker_gray));

        TextView tvsubCatPriceInvoice = (TextView) subcatCell.findViewById(R.id.tvItemPriceInvoice);
        tvsubCatPriceInvoice.setTypeface(oswaldRegular);
        tvsubCatPriceInvoice.setTextColor(getResources().getColor(R.color.caldroid_darker_gray));

        temp = Utility.getFormattedPrice(subcatDtls.getPrice());
        // Title and quantity are joined with a space, so title "Cheese", quantity 2 and price
        // 1.00 give "Cheese 2x1.00".
        tvsubCatNameInvoice.setText(subcatDtls.getTitle() + " " + portionQty + "x" + temp);

        // Same amount rule as items: quantity 3 and price "0.50" give "1.5", which is then
        // formatted.
        temp = String.valueOf(portionQty * Double.parseDouble(temp));
        temp = Utility.getFormattedPrice(temp);
        tvsubCatPriceInvoice.setText("$" + temp);


        llItemContainerInvoice.addView(subcatCell);

    }

    /**
     * Calculate the time difference
     */
    private String calculateTimeDifference(String apt_Date_time, String dlvry_date_time)
    {
        String duration = "";
        // Locale.US keeps the digit parsing independent of the device language.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        Date dAppDate, dTodayDate;

        try
        {
            dAppDate = simpleDateFormat.parse(apt_Date_time);
            dTodayDate = simpleDateFormat.parse(dlvry_date_time);


            // Delivery minus start; if the delivery stamp is earlier, the difference is negative.
            long timeDiffInMilli = dTodayDate.getTime() - dAppDate.getTime();
            Utility.printLog("InvoiceAct calculateTimeDifference timeDiffInMilli " + timeDiffInMilli);

            // Milliseconds become whole seconds: 10:00:00 to 10:45:30 on the same day is 2,730,000
            // ms, giving 2730 seconds for Utility.getDurationString.
            int seconds = (int) (timeDiffInMilli / 1000);
            duration = Utility.getDurationString(seconds);
            Utility.printLog("InvoiceAct calculateTimeDifference duration " + duration);


        } catch (ParseException e)
        {
            // On a parse error duration stays "", so the duration view is left blank.
            e.printStackTrace();
        }
        return duration;
    }

    @Override
    public void onBackPressed()
    {
        // Back only works in history mode; on a live invoice the press is ignored, which keeps the
        // driver on the path to the signature screen.
        if (isFrmMyBookingsHistory)
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (receiver != null)
        {
            // Pairs with the registration in onCreate so the receiver does not outlive the
            // activity.
            unregisterReceiver(receiver);
        }
    }
}
