package com.dalvetra.ideliver_driver.pojo;

import java.io.Serializable;

/**
 * A chat message from the customer.
 */
public class Chat implements Serializable {

    private String msg;

    public String getMsg() {
        return msg;
    }
}
