/*
 * Shows a read-only invoice for one order passed in the launching intent. onCreate binds the
 * views, applies right-to-left layout for Arabic, and then calls setValues to fill them. setValues
 * writes the header fields and the item rows: menu items with their add-ons, or a single shipping
 * card for order type "4". It then shows the optional charge rows and sums the shown amounts into
 * the total. addCategoryItem and addAdOns share the temp field with setValues, and each price step
 * writes temp and then reads it back at once.
 */
package com.bralalia.driver.home;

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
import com.bralalia.driver.R;
import com.dalvetra.ideliver_driver.pojo.AddOn;
import com.dalvetra.ideliver_driver.pojo.Menu;
import com.dalvetra.ideliver_driver.pojo.Orderdata;
import com.dalvetra.ideliver_driver.utility.RoundedCornersTransformation;
import com.dalvetra.ideliver_driver.utility.SessionManager;
import com.dalvetra.ideliver_driver.utility.Utility;

public class ViewOrderActivity extends AppCompatActivity {
    private TextView tvJobId, tvDeliveredBy, tvStoreAddress, tvDeliveryAddress, tvStoreName, tvServicePriceInvoice,
            tvDeliveryCharge, tvTipInvoice, tvTotal, tvSubTotal, tvOrderedByName, tvPaymentType, tvStoreAddressTitle,
            tvNotes;
    private LinearLayout llItemContainerInvoice;
    private LayoutInflater inflater;

    private RelativeLayout rlServiceTax, rlDeliveryCharge, rlTip;
    private LinearLayout llNotes;
    /**
     * Scratch string for the latest formatted price; every price step overwrites it, so no value
     * survives beyond the step that wrote it.
     */
    private String temp = "";
    private SessionManager sessionMgr;
    Orderdata orderdata;
    RelativeLayout rlSubTotal, rlFifthBlockInvoice;
    /**
     * Running invoice total, added to only in setValues from the subtotal and the delivery,
     * service and tip amounts that are shown.
     */
    double total = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_order);
        // The intent must carry an Orderdata under "appointmentDetails"; without it, this line or
        // the first use of orderdata in setValues throws.
        orderdata = (Orderdata) getIntent().getExtras().getSerializable("appointmentDetails");
        Log.d("orderData", "onCreate:" + new Gson().toJson(orderdata));
        sessionMgr = new SessionManager(this);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_btn_off);
        }

        // Right-to-left direction is applied only for "ar" and only on API 17 and later, where
        // setLayoutDirection exists.
        if (sessionMgr.getSelectedLanguage() != null && sessionMgr.getSelectedLanguage().equals("ar")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        tvPaymentType = (TextView) findViewById(R.id.tvPaymentType);
        tvOrderedByName = (TextView) findViewById(R.id.tvOrderedByName);
        tvDeliveredBy = (TextView) findViewById(R.id.tvDeliveredByName);
        tvStoreAddressTitle = (TextView) findViewById(R.id.tvStoreAddressTitle);
        tvStoreName = (TextView) findViewById(R.id.tvStoreNameInvoice);
        tvStoreAddress = (TextView) findViewById(R.id.tvStoreAddressInvoice);
        tvDeliveryAddress = (TextView) findViewById(R.id.tvDeliveryAddressInvoice);
        tvSubTotal = (TextView) findViewById(R.id.tvSubTotalPriceInvoice);
        tvServicePriceInvoice = (TextView) findViewById(R.id.tvServicePriceInvoice);
        rlDeliveryCharge = (RelativeLayout) findViewById(R.id.rlDeliveryCharge);
        tvDeliveryCharge = (TextView) findViewById(R.id.tvDeliveryCgargePriceInvoice);
        tvTipInvoice = (TextView) findViewById(R.id.tvTipInvoice);
        tvTotal = (TextView) findViewById(R.id.tvTotalPriceInvoice);
        rlTip = (RelativeLayout) findViewById(R.id.rlTip);
        tvTipInvoice = (TextView) findViewById(R.id.tvTipInvoice);
        tvNotes = (TextView) findViewById(R.id.tvNotes);
        rlServiceTax = (RelativeLayout) findViewById(R.id.rlServiceTax);
        rlFifthBlockInvoice = (RelativeLayout) findViewById(R.id.rlFifthBlockInvoice);
        rlSubTotal = (RelativeLayout) findViewById(R.id.rlSubTotal);
        llItemContainerInvoice = (LinearLayout) findViewById(R.id.llItemContainerInvoice);
        llNotes = (LinearLayout) findViewById(R.id.llNotes);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        setValues();
    }

    private void setValues() {
        // Payment type 1 is shown as card; any other value is shown as cash.
        if (1 == orderdata.getPaymentType()) {
            tvPaymentType.setText(getResources().getString(R.string.card));
        } else {
            tvPaymentType.setText(getResources().getString(R.string.cash));
        }
        tvOrderedByName.setText(orderdata.getCustomerName());
        tvDeliveredBy.setText(sessionMgr.getDriverFirstName());

        if (orderdata.getStoreName() != null && !orderdata.getStoreName().equals("")) {
            tvStoreName.setText(orderdata.getStoreName());
        } else {
            tvStoreName.setVisibility(View.GONE);
        }
        // For order type "4", the address title changes to pickup, and the store name and subtotal
        // rows are hidden. getOrderType must not be null here.
        if (orderdata.getOrderType().equals("4")) {
            tvStoreAddressTitle.setText(getString(R.string.pickupAddressCaps));
            tvStoreName.setVisibility(View.GONE);
            rlSubTotal.setVisibility(View.GONE);
        }
        tvStoreAddress.setText(orderdata.getStoreaddress());
        // The second address line is appended on a new line only when the first is non-empty;
        // otherwise the empty or null first line is shown alone.
        if (orderdata.getAddress1() != null && !"".equals(orderdata.getAddress1())) {
            tvDeliveryAddress.setText(orderdata.getAddress1() + "\n" + orderdata.getAddress2());
        } else {
            tvDeliveryAddress.setText(orderdata.getAddress1());
        }

        // The notes block appears only when there are comments; the scrolling movement method lets
        // long notes scroll inside the TextView.
        if (orderdata.getComments() != null && !orderdata.getComments().equals("")) {
            llNotes.setVisibility(View.VISIBLE);
            tvNotes.setText(orderdata.getComments());
            tvNotes.setMovementMethod(new ScrollingMovementMethod());
        }
        Log.d("Dispatch", "setValues: " + orderdata.getOrderType());
        // For other order types, each menu entry adds its own rows plus add-on rows; a null or
        // empty menu adds nothing.
        if (!orderdata.getOrderType().equals("4")) {
            if (orderdata.getMenu() != null && orderdata.getMenu().size() > 0) {
                for (int i = 0; i < orderdata.getMenu().size(); i++) {
                    addCategoryItem(orderdata.getMenu().get(i));
                }
            }
        } else {
            // Type "4" orders get one shipping card instead of menu rows, built from the order's
            // item name, description and image.
            rlFifthBlockInvoice.setVisibility(View.GONE);
            View catCell = inflater.inflate(R.layout.order_shipping, null);
            TextView tvItemName = (TextView) catCell.findViewById(R.id.tvItemName);
            TextView tvItemDescription = (TextView) catCell.findViewById(R.id.tvItemDescription);
            ImageView ivItem = (ImageView) catCell.findViewById(R.id.ivItem);
            CardView cvItemImage = (CardView) catCell.findViewById(R.id.cvItemImage);
            final ProgressBar pBarImageView = (ProgressBar) catCell.findViewById(R.id.pBarImageView);
            pBarImageView.getIndeterminateDrawable().setColorFilter(Color.parseColor("#415CAA"),
                    PorterDuff.Mode.MULTIPLY);
            if (orderdata.getItemName() != null && !orderdata.getItemName().equals("")) {
                tvItemName.setText(orderdata.getItemName());
            }
            if (orderdata.getItemDescription() != null && !orderdata.getItemDescription().equals("")) {
                tvItemDescription.setText(orderdata.getItemDescription());
            } else {
                tvItemDescription.setVisibility(View.GONE);
            }
            // With no image URL the image card is hidden. Otherwise Glide loads it, and both
            // listener callbacks hide the spinner. Returning false lets Glide still place the
            // loaded image or the error drawable into ivItem.
            if (orderdata.getItemImage() == null || orderdata.getItemImage().equals("")) {
                cvItemImage.setVisibility(View.GONE);
            } else {
                Glide.with(this).load(orderdata.getItemImage()).error(R.drawable.ic_media_video_poster).
                        bitmapTransform(new RoundedCornersTransformation(this, 5, 0)).listener(new
                        RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        pBarImageView.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable>
                            target, boolean isFromMemoryCache, boolean isFirstResource) {
                        pBarImageView.setVisibility(View.GONE);
                        return false;
                    }
                }).into(ivItem);
            }
            llItemContainerInvoice.addView(catCell);
        }

        // The subtotal is always added to the total, even for type "4" where its row is hidden.
        // The total sums the formatted strings: if the formatted subtotal is 10.00, delivery 2.50
        // and tip 1.00 with no service charge, total becomes 13.5 before formatting.
        temp = Utility.getFormattedPrice(String.valueOf(orderdata.getSubtotal_amount()));
        tvSubTotal.setText("$" + temp);
        total += Double.parseDouble(temp);
        // With the free-delivery flag "1", the delivery row shows 0.00 and nothing is added to the
        // total.
        if (orderdata.getFreeDeliveryflag() != null && orderdata.getFreeDeliveryflag().equals("1")) {
            rlDeliveryCharge.setVisibility(View.VISIBLE);
            tvDeliveryCharge.setText("$" + "0.00");
        } else {
            // A missing, empty or "NaN" delivery charge hides the row and adds nothing.
            if (orderdata.getDeliverycharge() == null || "".equals(orderdata.getDeliverycharge()) || "NaN".equals(orderdata.getDeliverycharge())) {
                rlDeliveryCharge.setVisibility(View.GONE);
            } else {

                // Only the spellings "0", "0.00", "0.0" and "00" count as zero and hide the row;
                // any other value is formatted, shown and added.
                if (orderdata.getDeliverycharge().equals("0") || orderdata.getDeliverycharge().equals("0.00") ||
                        orderdata.getDeliverycharge().equals("0.0") || orderdata.getDeliverycharge().equals("00")) {
                    rlDeliveryCharge.setVisibility(View.GONE);
                } else {
                    temp = Utility.getFormattedPrice(orderdata.getDeliverycharge());
                    tvDeliveryCharge.setText("$" + temp);
                    total += Double.parseDouble(temp);
                }
            }
        }
        // The service charge follows the same rule as delivery, except that "NaN" is not screened
        // out and would reach Double.parseDouble.
        if (orderdata.getServicecharge() == null || "".equals(orderdata.getServicecharge())) {
            rlServiceTax.setVisibility(View.GONE);
        } else {

            if (orderdata.getServicecharge().equals("0") || orderdata.getServicecharge().equals("0.00") ||
                    orderdata.getServicecharge().equals("0.0") || orderdata.getServicecharge().equals("00")) {
                rlServiceTax.setVisibility(View.GONE);
            } else {
                temp = Utility.getFormattedPrice(orderdata.getServicecharge());
                tvServicePriceInvoice.setText("$" + temp);
                total += Double.parseDouble(temp);
            }
        }
        // The tip follows the same null, empty and zero-spelling rule as the service charge.
        if (orderdata.getTip_amount() == null || "".equals(orderdata.getTip_amount())) {
            rlTip.setVisibility(View.GONE);
        } else {

            if (orderdata.getTip_amount().equals("0") || orderdata.getTip_amount().equals("0.00") ||
                    orderdata.getTip_amount().equals("0.0") || orderdata.getTip_amount().equals("00")) {
                rlTip.setVisibility(View.GONE);
            } else {
                temp = Utility.getFormattedPrice(orderdata.getTip_amount());
                tvTipInvoice.setText("$" + temp);
                total += Double.parseDouble(temp);
            }
        }
        // Item and add-on line prices are not part of this sum; the invoice total comes only from
        // the order-level amounts.
        tvTotal.setText("$" + Utility.getFormattedPrice(String.valueOf(total)));


    }


    /**
     * Builds one item row with the text "name qty x unit price", adding the portion title in
     * parentheses unless it is blank or equal to the item name. A missing quantity counts as 1,
     * and a non-numeric quantity throws NumberFormatException.
     */
    private void addCategoryItem(Menu catDtls) {
        View catCell = inflater.inflate(R.layout.activity_invoice_item_cell, null);
        TextView tvCatNameInvoice = (TextView) catCell.findViewById(R.id.tvItemNameInvoice);
        TextView tvCatPriceInvoice = (TextView) catCell.findViewById(R.id.tvItemPriceInvoice);
        temp = Utility.getFormattedPrice(catDtls.getPortionPrice().trim());
        int portionQty;
        if (catDtls.getPortionQuantity() == null || "".equals(catDtls.getPortionQuantity())) {
            portionQty = 1;
        } else {
            portionQty = Integer.parseInt(catDtls.getPortionQuantity());
        }

        if (catDtls.getPortionTitle() != null) {
            if ("".equals(catDtls.getPortionTitle().trim()) ||
                    catDtls.getItemName().trim().equals(catDtls.getPortionTitle().trim())) {
                tvCatNameInvoice.setText(catDtls.getItemName() + " " + portionQty + "x" + temp);

            } else {
                tvCatNameInvoice.setText(catDtls.getItemName() + " " + portionQty + "x" + temp + " ("
                        + catDtls.getPortionTitle() + ")");
            }

        } else {
            tvCatNameInvoice.setText(catDtls.getItemName() + " " + portionQty + "x" + temp);

        }
        // The line price is the quantity times the formatted unit price: 3 x 2.50 gives 7.5, which
        // is then formatted again for display.
        temp = String.valueOf(portionQty * Double.parseDouble(temp));
        temp = Utility.getFormattedPrice(temp);
        tvCatPriceInvoice.setText("$" + temp);

        llItemContainerInvoice.addView(catCell);

        // Add-on rows are added after their item row, so they appear directly under it, each
        // multiplied by the item's quantity.
        if (catDtls.getAddOns() != null) {
            for (int j = 0; j < catDtls.getAddOns().size(); j++) {
                addAdOns(catDtls.getAddOns().get(j), portionQty);
            }

        }
    }

    /**
     * Adds one grey add-on row whose price is the parent item's quantity times the add-on price:
     * quantity 2 with a 0.75 add-on shows 1.5 after formatting.
     */
    private void addAdOns(AddOn subcatDtls, int portionQty) {
        View subcatCell = inflater.inflate(R.layout.activity_invoice_item_cell, null);
        TextView tvsubCatNameInvoice = (TextView) subcatCell.findViewById(R.id.tvItemNameInvoice);
        tvsubCatNameInvoice.setTextColor(getResources().getColor(R.color.caldroid_darker_gray));
        TextView tvsubCatPriceInvoice = (TextView) subcatCell.findViewById(R.id.tvItemPriceInvoice);
        tvsubCatPriceInvoice.setTextColor(getResources().getColor(R.color.caldroid_darker_gray));
        temp = Utility.getFormattedPrice(subcatDtls.getPrice());
        tvsubCatNameInvoice.setText(subcatDtls.getTitle() + " " +
                portionQty + "x" + temp);
        temp = String.valueOf(portionQty * Double.parseDouble(temp));
        temp = Utility.getFormattedPrice(temp);
        tvsubCatPriceInvoice.setText("$" + temp);
        llItemContainerInvoice.addView(subcatCell);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home arrow is routed through onBackPressed so it uses the same exit
        // animation as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // The custom transition is set after the activity finishes, so it replaces the default
        // close animation.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);

    }
}
