/*
 * Serializable ordered item: name, portion title, price and quantity, all as strings, plus its
 * add-ons, so the whole item can travel inside an Orderdata extra.
 */
package com.dalvetra.ideliver_driver.pojo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One ordered item with its portion and add-ons.
 */
public class Menu implements Serializable {

    private String itemName;
    private String portionTitle;
    private String portionPrice;
    private String portionQuantity;
    private ArrayList<AddOn> addOns;

    public String getItemName() {
        return itemName;
    }

    public String getPortionTitle() {
        return portionTitle;
    }

    public String getPortionPrice() {
        return portionPrice;
    }

    public String getPortionQuantity() {
        return portionQuantity;
    }

    public ArrayList<AddOn> getAddOns() {
        return addOns;
    }
}
