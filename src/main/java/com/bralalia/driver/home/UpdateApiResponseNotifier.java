package com.bralalia.driver.home;

/**
 * This is the call back interface which helps in calling
 * class's overriden mehthod from other classes.
 */
public interface UpdateApiResponseNotifier {
    void successResponseNotifier();
}
