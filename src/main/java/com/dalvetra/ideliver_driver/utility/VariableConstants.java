package com.dalvetra.ideliver_driver.utility;

/**
 * Flags shared by the push and realtime channels, so one event is not handled twice.
 */
public class VariableConstants {
    public static boolean IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = true;
    public static boolean IS_MESSAGE_RECEIVED_FROM_PUBNUB = false;
    public static boolean IS_MESSAGE_RECEIVED_FROM_FCM = false;
    /** Only this app can send or receive the order and chat broadcasts that carry it. */
    public static final String BROADCAST_PERMISSION = "com.dalvetra.ideliver_driver.permission.ORDER_EVENTS";
}
