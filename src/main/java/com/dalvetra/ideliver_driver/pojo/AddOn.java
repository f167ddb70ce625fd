/*
 * Serializable add-on of an ordered item, with its title and price as strings.
 */
package com.dalvetra.ideliver_driver.pojo;

import java.io.Serializable;

/**
 * An add-on of an ordered item.
 */
public class AddOn implements Serializable {

    private String title;
    private String price;

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
