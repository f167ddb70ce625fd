package com.dalvetra.ideliver_driver.home;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dalvetra.ideliver_driver.pojo.Orderdata;

/**
 * The picked-up order on its way: who it is for and where it goes.
 */
public class OrderPickedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Orderdata orderdata = (Orderdata) getIntent().getSerializableExtra("appointmentDetails");
        TextView tvOrder = new TextView(this);
        tvOrder.setPadding(32, 32, 32, 32);
        tvOrder.setText(orderdata.getCustomerName() + "\n" + orderdata.getAddress1());
        setContentView(tvOrder);
    }
}
