package com.dalvetra.ideliver_driver.pojo;

/**
 * A push message's booking fields: a is the message code.
 */
public class NewBookingData {

    private int a;
    private String bid;
    private String orderid;

    public int getA() {
        return a;
    }

    public String getBid() {
        return bid;
    }

    public String getOrderid() {
        return orderid;
    }
}
