/*
 * Shows a read-only invoice for one order that is passed in through the launching intent. onCreate
 * binds the views and applies right-to-left layout for Arabic, then calls setValues once.
 * setValues fills the payment, names, addresses and notes. It adds one row per menu item through
 * addCategoryItem and addAdOns, or a single shipping-item cell for order type "4". It also builds
 * the total from the subtotal, delivery charge, service charge and tip. The scratch string temp
 * and the running total are shared by these methods.
 */
package com.dalvetra.ideliver_driver.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.dalvetra.ideliver_driver.R;
import com.dalvetra.ideliver_driver.pojo.AddOn;
import com.dalvetra.ideliver_driver.pojo.Menu;
import com.dalvetra.ideliver_driver.pojo.Orderdata;
import com.dalvetra.ideliver_driver.utility.RoundedCornersTransformation;
import com.dalvetra.ideliver_driver.utility.SessionManager;
import com.dalvetra.ideliver_driver.utility.Utility;

public class ViewOrderActivity extends AppCompatActivity {

    RelativeLayout rlSubTotal, rlFifthBlockInvoice;
    Orderdata orderdata;
    private SessionManager sessionMgr;
    private TextView tvStoreName, tvStoreAddress, tvDeliveryAddress, tvSubTotal, tvDeliveryCharge, tvTipInvoice, tvServicePriceInvoice, tvTotal,
            tvNotes, tvPaymentType, tvOrderedByName, tvDeliveredBy, tvStoreAddressTitle;
    private LinearLayout llItemContainerInvoice, llNotes;
    private RelativeLayout rlServiceTax, rlTip, rlDeliveryCharge;
    private TextView tvJobId;
    /**
     * Scratch string that setValues, addCategoryItem and addAdOns each overwrite, so it holds a
     * value only from its own assignment to its next use.
     */
    private String temp = "";
    private LayoutInflater inflater;
    /**
     * Running invoice total that only setValues adds to. It starts at 0.0 because setValues runs
     * once, from onCreate.
     */
    double total = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_order);
        // The intent must carry extras holding a serializable Orderdata under
        // "appointmentDetails"; otherwise this line throws or leaves orderdata null, and setValues
        // fails.
        orderdata = (Orderdata) getIntent().getExtras().getSerializable("appointmentDetails");
        Log.d("orderData", "onCreate:" + new Gson().toJson(orderdata));

        sessionMgr = new SessionManager(this);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_btn_off);
        }

        // setLayoutDirection exists only from API 17, so right-to-left layout is applied only on
        // those devices and only when the saved language is "ar".
        if (sessionMgr.getSelectedLanguage() != null && sessionMgr.getSelectedLanguage().equals("ar") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        tvPaymentType = findViewById(R.id.tvPaymentType);
        tvOrderedByName = findViewById(R.id.tvOrderedByName);
        tvDeliveredBy = findViewById(R.id.tvDeliveredByName);
        tvStoreAddressTitle = findViewById(R.id.tvStoreAddressTitle);
        tvStoreName = findViewById(R.id.tvStoreNameInvoice);
        tvStoreAddress = findViewById(R.id.tvStoreAddressInvoice);
        tvDeliveryAddress = findViewById(R.id.tvDeliveryAddressInvoice);
        tvSubTotal = findViewById(R.id.tvSubTotalPriceInvoice);
        tvServicePriceInvoice = findViewById(R.id.tvServicePriceInvoice);
        rlDeliveryCharge = findViewById(R.id.rlDeliveryCharge);
        tvDeliveryCharge = findViewById(R.id.tvDeliveryCgargePriceInvoice);
        tvTipInvoice = findViewById(R.id.tvTipInvoice);
        tvTotal = findViewById(R.id.tvTotalPriceInvoice);
        rlTip = findViewById(R.id.rlTip);
        tvTipInvoice = findViewById(R.id.tvTipInvoice);
        tvNotes = findViewById(R.id.tvNotes);
        rlServiceTax = findViewById(R.id.rlServiceTax);
        rlFifthBlockInvoice = findViewById(R.id.rlFifthBlockInvoice);
        rlSubTotal = findViewById(R.id.rlSubTotal);
        llItemContainerInvoice = findViewById(R.id.llItemContainerInvoice);
        llNotes = findViewById(R.id.llNotes);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Must run after every findViewById above, because setValues writes into all of these
        // views.
        setValues();
    }

    private void setValues() {


        // Payment type 1 shows the card label, and every other value, including 0, shows the cash
        // label.
        if (1 == orderdata.getPaymentType()) {
            tvPaymentType.setText(getResources().getString(R.string.card));
        } else {
            tvPaymentType.setText(getResources().getString(R.string.cash));
        }

        tvOrderedByName.setText(orderdata.getCustomerName());
        tvDeliveredBy.setText(sessionMgr.getDriverFirstName());
        if (orderdata.getStoreName() != null && !(orderdata.getStoreName().equals(""))) {
            tvStoreName.setText(orderdata.getStoreName());
        } else {
            tvStoreName.setVisibility(View.GONE);
        }

        // getOrderType is called without a null check here and again below, so it must not be
        // null. Type "4" relabels the store address as a pickup address and hides the store name
        // and the subtotal row.
        if (orderdata.getOrderType().equals("4")) {
            tvStoreAddressTitle.setText(getString(R.string.pickupAddressCaps));
            tvStoreName.setVisibility(View.GONE);
            rlSubTotal.setVisibility(View.GONE);
        }
        tvStoreAddress.setText(orderdata.getStoreaddress());

        // The second address line is appended on a new line only when the first is non-empty.
        // Otherwise the first line, null or empty, is shown alone and the second is dropped.
        if (orderdata.getAddress1() != null && !"".equals(orderdata.getAddress1())) {
            tvDeliveryAddress.setText(orderdata.getAddress1() + "\n" + orderdata.getAddress2());
        } else {
            tvDeliveryAddress.setText(orderdata.getAddress1());
        }

        // The notes block is made visible and scrollable only when there are comments, so its
        // visibility otherwise comes from the layout.
        if (orderdata.getComments() != null && !(orderdata.getComments().equals(""))) {
            llNotes.setVisibility(View.VISIBLE);
            tvNotes.setText(orderdata.getComments());
            tvNotes.setMovementMethod(new ScrollingMovementMethod());
        }


        Log.d("Dispatch", "setValues: " + orderdata.getOrderType());
        // Orders other than type "4" list their menu items in order, each followed by its add-ons.
        // Type "4" instead hides the fifth invoice block and shows one shipping-item cell built
        // from the order's own item fields.
        if (!orderdata.getOrderType().equals("4")) {
            if (orderdata.getMenu() != null && orderdata.getMenu().size() > 0) {
                for (int i = 0; i < orderdata.getMenu().size(); i++) {
                    addCategoryItem(orderdata.getMenu().get(i));
                }
            }
        } else {

            rlFifthBlockInvoice.setVisibility(View.GONE);

            View catCell = inflater.inflate(R.layout.order_shipping, null);

            TextView tvItemName = catCell.findViewById(R.id.tvItemName);
            TextView tvItemDescription = catCell.findViewById(R.id.tvItemDescription);
            ImageView ivItem = catCell.findViewById(R.id.ivItem);
            CardView cvItemImage = catCell.findViewById(R.id.cvItemImage);
            final ProgressBar pBarImageView = catCell.findViewById(R.id.pBarImageView);
            pBarImageView.getIndeterminateDrawable().setColorFilter(Color.parseColor("#415CAA"), PorterDuff.Mode.MULTIPLY);
            // An empty or null item name leaves the label at its layout text, while an empty
            // description hides its view.
            if (orderdata.getItemName() != null && !(orderdata.getItemName().equals("")))
                tvItemName.setText(orderdata.getItemName());

            if (orderdata.getItemDescription() != null && !(orderdata.getItemDescription().equals(""))) {
                tvItemDescription.setText(orderdata.getItemDescription());
            } else {
                tvItemDescription.setVisibility(View.GONE);
            }

            // A missing or empty item image hides the image card rather than loading it.
            if (orderdata.getItemImage() == null || orderdata.getItemImage().equals("")) {
                cvItemImage.setVisibility(View.GONE);
            } else {
                // Both listener methods hide the spinner once loading ends, whether it succeeds or
                // fails. Returning false lets Glide still place the image or the error drawable
                // into ivItem.
                Glide.with(this).load(orderdata.getItemImage()).error(R.drawable.ic_media_video_poster)
                        .bitmapTransform(new RoundedCornersTransformation(this, 5, 0))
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

            llItemContainerInvoice.addView(catCell);
        }

        // The subtotal is added for every order type, including type "4" where its row is hidden.
        // The total adds the same formatted string that is displayed, so it is the sum of the
        // shown amounts.
        temp = Utility.getFormattedPrice(String.valueOf(orderdata.getSubtotal_amount()));
        tvSubTotal.setText("$" + temp);
        total += Double.parseDouble(temp);


        // A free-delivery flag of "1" shows $0.00 and adds nothing to the total. A null, empty or
        // "NaN" charge hides the row, and so does any of the four zero spellings below. Any other
        // value is formatted, shown and added.
        if (orderdata.getFreeDeliveryflag() != null && orderdata.getFreeDeliveryflag().equals("1")) {
            rlDeliveryCharge.setVisibility(View.VISIBLE);
            tvDeliveryCharge.setText("$0.00");
        } else if (orderdata.getDeliverycharge() == null || "".equals(orderdata.getDeliverycharge()) || "NaN".equals(orderdata.getDeliverycharge())) {
            rlDeliveryCharge.setVisibility(View.GONE);
        } else {
            // Only these exact strings count as zero; another spelling such as "0.000" is shown
            // and added as an amount.
            if (orderdata.getDeliverycharge().equals("0") || orderdata.getDeliverycharge().equals("0.00") || orderdata.getDeliverycharge().equals("0.0") || orderdata.getDeliverycharge().equals("00")) {
                rlDeliveryCharge.setVisibility(View.GONE);
            } else {
                temp = Utility.getFormattedPrice(orderdata.getDeliverycharge());
                tvDeliveryCharge.setText("$" + temp);
                total += Double.parseDouble(temp);
            }
        }

        // The service charge follows the same rule as the delivery charge, without the free flag
        // or the "NaN" case. It is hidden when empty or zero and otherwise shown and added.
        if (orderdata.getServicecharge() == null || "".equals(orderdata.getServicecharge())) {
            rlServiceTax.setVisibility(View.GONE);
        } else {
            if (orderdata.getServicecharge().equals("0") || orderdata.getServicecharge().equals("0.00") || orderdata.getServicecharge().equals("0.0") || orderdata.getServicecharge().equals("00")) {
                rlServiceTax.setVisibility(View.GONE);
            } else {
                temp = Utility.getFormattedPrice(orderdata.getServicecharge());
                tvServicePriceInvoice.setText("$" + temp);
                total += Double.parseDouble(temp);
            }
        }

        // The tip follows the same hide-or-add rule, and it is the last amount summed before the
        // total is shown.
        if (orderdata.getTip_amount() == null || "".equals(orderdata.getTip_amount())) {
            rlTip.setVisibility(View.GONE);
        } else {
            if (orderdata.getTip_amount().equals("0") || orderdata.getTip_amount().equals("0.00") || orderdata.getTip_amount().equals("0.0") || orderdata.getTip_amount().equals("00")) {
                rlTip.setVisibility(View.GONE);
            } else {
                temp = Utility.getFormattedPrice(orderdata.getTip_amount());
                tvTipInvoice.setText("$" + temp);
                total += Double.parseDouble(temp);
            }
        }
        // For example, a subtotal of 10, a delivery charge of 2, no service charge and a tip of 1
        // add up as 0 + 10 + 2 + 1 = 13, and 13 is formatted and shown.
        tvTotal.setText("$" + Utility.getFormattedPrice(String.valueOf(total)));
    }

    /**
     * Adds one invoice row for a menu item and then one row per add-on. These row amounts are
     * display only, because the invoice total comes from the order's subtotal in setValues.
     */
    private void addCategoryItem(final Menu catDtls) {
        View catCell = inflater.inflate(R.layout.activity_invoice_item_cell, null);
        TextView tvCatNameInvoice = catCell.findViewById(R.id.tvItemNameInvoice);
        TextView tvCatPriceInvoice = catCell.findViewById(R.id.tvItemPriceInvoice);
        // temp holds the formatted unit price. It is used in the label and then multiplied by the
        // quantity for the row amount.
        temp = Utility.getFormattedPrice(catDtls.getPortionPrice().trim());

        int portionQty;
        // A missing or empty quantity counts as 1. Any other value must parse as an integer, or
        // parseInt throws.
        if (catDtls.getPortionQuantity() == null || "".equals(catDtls.getPortionQuantity())) {
            portionQty = 1;
        } else {
            portionQty = Integer.parseInt(catDtls.getPortionQuantity());
        }

        // The portion title is appended in parentheses only when it is non-empty and differs from
        // the item name after trimming both.
        if (catDtls.getPortionTitle() != null) {
            if ("".equals(catDtls.getPortionTitle().trim())
                    || catDtls.getItemName().trim().equals(catDtls.getPortionTitle().trim())) {
                tvCatNameInvoice.setText(catDtls.getItemName() + " " + portionQty + "x" + temp);
            } else {
                tvCatNameInvoice.setText(catDtls.getItemName() + " " + portionQty + "x" + temp + " (" + catDtls.getPortionTitle() + ")");
            }
        } else {
            tvCatNameInvoice.setText(catDtls.getItemName() + " " + portionQty + "x" + temp);
        }

        // For example, a quantity of 2 and a unit price of 3.50 give 2 * 3.5 = 7.0, which is
        // formatted again before it is shown.
        temp = String.valueOf(portionQty * (Double.parseDouble(temp)));
        temp = Utility.getFormattedPrice(temp);
        tvCatPriceInvoice.setText("$" + temp);
        llItemContainerInvoice.addView(catCell);

        // Each add-on uses the parent item's quantity, so its row scales with the number of
        // portions.
        if (catDtls.getAddOns() != null) {
            for (int j = 0; j < catDtls.getAddOns().size(); j++) {
                addAdOns(catDtls.getAddOns().get(j), portionQty);
            }
        }
    }

    /**
     * Builds a grey add-on row below its parent item and multiplies the add-on price by the
     * portion quantity it is given.
     */
    private void addAdOns(final AddOn subcatDtls, int portionQty) {
        View subcatCell = inflater.inflate(R.layout.activity_invoice_item_cell, null);
        TextView tvsubCatNameInvoice = subcatCell.findViewById(R.id.tvItemNameInvoice);
        tvsubCatNameInvoice.setTextColor(getResources().getColor(R.color.caldroid_darker_gray));
        TextView tvsubCatPriceInvoice = subcatCell.findViewById(R.id.tvItemPriceInvoice);
        tvsubCatPriceInvoice.setTextColor(getResources().getColor(R.color.caldroid_darker_gray));
        temp = Utility.getFormattedPrice(subcatDtls.getPrice());

        tvsubCatNameInvoice.setText(subcatDtls.getTitle() + " " + portionQty + "x" + temp);
        // For example, an add-on priced 0.50 on an item with 3 portions shows 3x0.50 and a row
        // amount of 3 * 0.5 = 1.5, formatted.
        temp = String.valueOf(portionQty * (Double.parseDouble(temp)));
        temp = Utility.getFormattedPrice(temp);
        tvsubCatPriceInvoice.setText("$" + temp);
        llItemContainerInvoice.addView(subcatCell);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home arrow goes through onBackPressed so the same closing animation is
        // used.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed finishes the activity, so these animations apply to
        // leaving this screen.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }
}
