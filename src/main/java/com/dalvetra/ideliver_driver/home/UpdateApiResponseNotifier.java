/*
 * Callback given to UpdateOrderStatus and run when a status update succeeds.
 */
package com.dalvetra.ideliver_driver.home;

public interface UpdateApiResponseNotifier {
    public void successResponseNotifier();
}
