/*
 * Gathers the addresses the app uses: fixed web page links and driver API endpoints. Each endpoint
 * is one base host with a path appended. The base is read once, when the class is initialised, so
 * every endpoint constant shares the same host.
 */
package com.dalvetra.ideliver_driver.utility;

public class ServiceUrls {
//---------------------------------- Web Page Related Apis-------------------------------------------//

    public static final String APP_WEB_URL = "http://www.courier-service.example/";
    public static final String APP_FB_URL = "https://www.facebook.com/courierservice.example";
    public static final String APP_TWITTER_URL = "https://twitter.com";
    public static final String PRIVACY_POLICY_URL = "https://www.courier-service.example/web/Privacy.php";
    public static final String TERMS_CONDITIONS_URL = "https://www.courier-service.example/web/terms.php";


   /**
    * Taken from the system property "ideliver.api.host", with a default when it is unset. Because
    * this is not a compile-time constant, it must stay declared above the endpoints; an endpoint
    * declared earlier would see null and become "nulllogin".
    */
   private static final String HOST_URL = System.getProperty("ideliver.api.host", "https://api.courier-service.example/api/driver/");

//------------------------------------------Authentications Related APIs--------------------------------------//

    public static final String LOGIN_URL = HOST_URL + "login";
    public static final String REGISTRATION_URL = HOST_URL + "signup";
    public static final String FORGOT_PASSWORD_URL=HOST_URL+"forgotpassword";
    public static final String LOG_OUT_URL= HOST_URL+"logout";
    public static final String EMAIL_VERIFICATION = HOST_URL + "email";
    public static final String PHONE_VERIFICATION = HOST_URL + "phonenumber";
    public static final String REFRESH_TOKEN = HOST_URL + "refreshtoken";


//---------------------------------Booking Related APIs-----------------------------------------------------//

    public static final String UPDATE_ORDER_STATUS=HOST_URL + "orderstatus";
    public static final String ABORT_APT_URL=HOST_URL + "abortJourney";
    public static final String EDIT_ORDER=HOST_URL + "order";
    public static final String CHAT_HISTORY=HOST_URL + "chatHistory";
    public static final String CHECK_TIME=HOST_URL + "bookingAck";


    //-------------------------------Driver Related APIs--------------------------------------------------//

    public static final String GET_MASTER_PROFILE=HOST_URL + "profile";
    public static final String MAKE_ONLINE_OFFLINE=HOST_URL + "onlinoffline";
    /**
     * MyService.publishLocation posts the driver's position and session details here as JSON.
     */
    public static final String CONTINUOUS_LATLNG=HOST_URL + "LatLng";
    public static final String GET_BOOKING_HISTORY=HOST_URL + "history";
    public static final String GET_DRIVER_STATUS=HOST_URL + "status";


}
