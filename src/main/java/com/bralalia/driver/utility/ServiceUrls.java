/*
 * Holds the endpoint URLs used by the driver app as string constants. Most are built by appending
 * a path to HOST_URL, so overriding the host moves all of them together, while a few are absolute
 * and ignore it.
 */
package com.bralalia.driver.utility;

public class ServiceUrls {

    /**
     * Read only once, when the class initializes, so setting the ideliver.api.host system property
     * after that has no effect on the constants. The value must end in a slash, because paths such
     * as "login" are appended directly.
     */
    private static final String HOST_URL = System.getProperty("ideliver.api.host", "https://203.0.113.10:8087/api/driver/");



    public static final String LOGIN_URL = HOST_URL + "login";
    public static final String REGISTRATION_URL = HOST_URL + "signup";
    public static final String GET_DRIVER_STATUS = HOST_URL + "status";
    public static final String GET_BOOKING_HISTORY = HOST_URL + "history";
    public static final String MAKE_ONLINE_OFFLINE = HOST_URL + "onlinoffline";
    public static final String CHAT_HISTORY = HOST_URL + "chatHistory";
    /**
     * This URL is absolute, unlike the HOST_URL-based entries, so overriding the host does not
     * change it.
     */
    public static final String APP_VERSION = "https://api.courier.example/api/appVersion";
    public static final String CHECK_TIME = HOST_URL + "bookingAck";
    public static final String ABORT_APT_URL = HOST_URL + "abortJourney";
    public static final String UPDATE_ORDER_STATUS = HOST_URL + "orderstatus";
    public static final String LOG_OUT_URL = HOST_URL + "logout";
    public static final String CONTINUOUS_LATLNG = HOST_URL + "LatLng";
    public static final String TERMS_CONDITIONS_URL = "https://www.courier.example/site/terms.php";
    public static final String FORGOT_PASSWORD_URL = HOST_URL + "forgotpassword";
    public static final String GET_MASTER_PROFILE = HOST_URL + "profile";
    public static final String PRIVACY_POLICY_URL = "https://www.courier.example/site/Privacy.php";
    public static final String EDIT_ORDER = HOST_URL + "order";
    public static final String PHONE_VERIFICATION = HOST_URL + "phonenumber";
    public static final String EMAIL_VERIFICATION = HOST_URL + "email";
    public static final String APP_WEB_URL = "https://courier.example/";
    public static final String APP_FB_URL = "https://www.facebook.com/couriersample";
    public static final String APP_TWITTER_URL = "https://twitter.com";
    public static final String REFRESH_TOKEN = HOST_URL + "refreshtoken";

}
