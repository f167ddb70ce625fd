/*
 * Serializable order record, so it can be passed whole between screens as an intent extra. Every
 * field except editapprove has only a getter, and editapprove has only a setter. No constructor or
 * setter here fills the other fields.
 */
package com.dalvetra.ideliver_driver.pojo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One order as the driver API sends it.
 */
public class Orderdata implements Serializable {

    private String orderId;
    private String orderseqId;
    private String orderType;
    /**
     * The one integer code among the fields; its values are not defined in this class.
     */
    private int paymentType;
    private String userId;
    private String customerName;
    private String phone;
    private String storeName;
    private String storeaddress;
    private String address1;
    private String address2;
    private String comments;
    private String startedDate;
    private String deliveredDate;
    /**
     * Subtotal is a double while the other charges are strings, so adding them up needs parsing
     * first.
     */
    private double subtotal_amount;
    private String deliverycharge;
    private String freeDeliveryflag;
    private String servicecharge;
    private String tip_amount;
    private String itemName;
    private String itemDescription;
    private String itemImage;
    /**
     * Ordered items; each Menu is Serializable, so the list survives with the order.
     */
    private ArrayList<Menu> menu;
    private String editapprove;

    public String getOrderId() {
        return orderId;
    }

    public String getOrderseqId() {
        return orderseqId;
    }

    public String getOrderType() {
        return orderType;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public String getUserId() {
        return userId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getPhone() {
        return phone;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStoreaddress() {
        return storeaddress;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getComments() {
        return comments;
    }

    public String getStartedDate() {
        return startedDate;
    }

    public String getDeliveredDate() {
        return deliveredDate;
    }

    public double getSubtotal_amount() {
        return subtotal_amount;
    }

    public String getDeliverycharge() {
        return deliverycharge;
    }

    public String getFreeDeliveryflag() {
        return freeDeliveryflag;
    }

    public String getServicecharge() {
        return servicecharge;
    }

    public String getTip_amount() {
        return tip_amount;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public String getItemImage() {
        return itemImage;
    }

    public ArrayList<Menu> getMenu() {
        return menu;
    }

    /**
     * No getter reads this back; it is the only field callers can change here.
     */
    public void setEditapprove(String editapprove) {
        this.editapprove = editapprove;
    }
}
