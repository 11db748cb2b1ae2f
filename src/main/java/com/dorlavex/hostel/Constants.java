/*
 * Shared compile-time values for the app: timeouts in seconds, authentication states, intent
 * actions and extra keys, directory names, request codes, connection and booking status codes, and
 * filter tables. Codes in one group, such as request codes or notification IDs, are told apart by
 * value, so a new entry needs a value its group does not already use.
 */
package com.dorlavex.hostel;

public class Constants {
	/**
	 * 60 * 15 = 900 seconds (15 minutes); MIN_SECONDS below is 60 * 5 = 300 seconds (5 minutes).
	 */
	public static final int MAX_SECONDS = 60 * 15; // second
	public static final int MIN_SECONDS = 60 * 5; // second
	public static final int MIN_PROGRESS_DIALOG_SHOW_SECONDS = 5; // second

	public static final int AUTH_STATE_LOGGED_IDLE = 0;
	public static final int AUTH_STATE_LOGGED_IN = 1;
	public static final int AUTH_STATE_LOGGED_OUT = 2;
	/**
	 * Equals the count of the three states above, one past the highest state value of 2.
	 */
	public static final int AUTH_STATE_MAX = 3;	
	
	public static final double MAX_REASONABLE_ALTITUDECHANGE = 200.0;
	/**
	 * 83.3 metres per second works out to about 300 km/h (83.3 * 3.6 = 299.88).
	 */
	public static final float MAX_REASONABLE_METER_SECOND_SPEED = 83.3F;
	
	public static final String ARGUMENTS_KEY_OBJECT_OWNER_ID = "Object.OwnerId";
	public static final String ARGUMENTS_KEY_NEARBY_GEO_LAT = "Nearby.Location.Lat";
	public static final String ARGUMENTS_KEY_NEARBY_GEO_LON = "Nearby.Location.Lon";
	public static final String ARGUMENTS_KEY_NEARBY_CITY_NAME = "Nearby.Object.City.Name";
	public static final String EXTRA_OBJECT_ID = "Object.Id";
	public static final String EXTRA_OBJECT_NAME = "Object.Name";
	public static final String EXTRA_IDS = "Ids";
	public static final String EXTRA_PHONE_NUMBERS = "PhoneNumbers";

	public static final String FTP_SERVER_IP           = "203.0.113.10";
	/**
	 * Alias of FTP_SERVER_IP, so changing the FTP host changes this address too.
	 */
	public static final String XIAOYAO_SERVER_IP_ADDRESS = FTP_SERVER_IP;
	public static final String FTP_USER_NAME           = "YOUR_FTP_USER_NAME";
	public static final String FTP_PASSWORD            = "YOUR_FTP_PASSWORD";
	public static final int    FTP_SERVER_PORT         = 21;
	public static final int    MAX_PICTURES_PER_XIAOYAO = 6;
	public static final int    MIN_POINTS_PER_XIAOYAO  = 5;
	public static final int    OTA_TICKETS_PER_PAGE    = 20;
	
	public static final int ZOOM_LEVEL_CITY_LEVEL = 13;

	/**
	 * Each action string starts with the package name, matching PACKAGE_NAME below.
	 */
	public static final String INTENT_ACTION_LOGGED_IN = "com.dorlavex.hostel.intent.action.LOGGED_IN";
	public static final String INTENT_ACTION_LOGGED_OUT   = "com.dorlavex.hostel.intent.action.LOGGED_OUT";
	public static final String INTENT_ACTION_SERVER_CONNECTION = "com.dorlavex.hostel.intent.action.SERVER_STATE";
	public static final String INTENT_ACTION_NEW_NOTIFICATION = "com.dorlavex.hostel.intent.action.NEW_NOTIFICATION";
	public static final String INTENT_ACTION_ALARM_TRIGGER = "com.dorlavex.hostel.intent.action.ALARM_TRIGGER";

	public static final String INTENT_EXTRA_GPS_LAT = "lat";
	public static final String INTENT_EXTRA_GPS_LON = "lon";
	public static final String INTENT_EXTRA_ADDRESS = "address";
	public static final String INTENT_EXTRA_CITY = "city";
	public static final String INTENT_EXTRA_PROVINCE = "province";
	public static final String INTENT_EXTRA_XIAN = "xian";
	public static final String INTENT_EXTRA_PHONEBOOK_NAME = "phonebook_name";
	public static final String INTENT_EXTRA_PHONEBOOK_NUMBER = "phonebook_number";
	
	public static final String CACHE_DIRECTORY_NAME = "cache";
	public static final String APP_DIRECTORY_NAME = "iXiaoYao";
	public static final String PACKAGE_NAME = "com.dorlavex.hostel";
	public static final String XML_DIRECTORY_NAME = "xml";
	public static final String CRASH_DIRECTORY_NAME = "crash";

	public static final String GenericHeadPhotoFileName = "_headphoto.png";

	/**
	 * Android delivers ordered broadcasts to higher-priority receivers first, so these two values
	 * sit at opposite ends around zero.
	 */
	public static final int RECEIVER_PRIORITY_HIGH = 999;
	public static final int RECEIVER_PRIORITY_LOW = -999;

	public static final int    MIN_FILE_SIZE_IN_BYTES  = 100;

	public static final String EXTRA_CONNECTION = "com.dorlavex.hostel.extra.SERVER_CONNECTION_STATE";

	public static final int    MAX_RETRY_CONNECTING    = 3;

	public static final int    MENU_GOURP_NAMECARD_ITEM_ID = 2;
	public static final int    MENU_GOURP_SEARCH_ITEM_ID   = 1;
	public static final int    MENU_GOURP_EVALUATION_GROUP_ID = 0;

	/**
	 * Request codes must differ from each other so onActivityResult can tell which started
	 * activity returned.
	 */
	public static final int    REQUEST_CODE_SELECT_ON_MAP = 1;
	public static final int    REQUEST_CODE_CROP_IMAGE = 2;
	public static final int    REQUEST_CODE_PICK_FROM_CAMERA = 3;
	public static final int    REQUEST_CODE_PICK_FROM_GALLERY = 4;

	/**
	 * Connection codes start at 100, above the range used by the request codes and menu IDs.
	 */
	public static final int    CONNECTION_SERVER_CONNECTED = 100;
	public static final int    CONNECTION_SERVER_DISCONNECTED = 101;

	public static final int    CONNECTION_SERVER_LINK_UP = 103;

	public static final int    CONNECTION_SERVER_LINK_DOWN = 104;

	public static final int DB_OBJECT_OUT_OF_DATE_DAYS = 15;

	public static final int Points_Per_Click_AD = 5;

    /**
     * Eleven scores from 0 to 100 in steps of 10, so index i holds i*10; for example, index 7
     * holds 70.
     */
    public static final int[]      STARS_SCORES = {0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100 };
    /**
     * Four thresholds in ascending order, starting at 0.0.
     */
    public static final double   []DISTANCE_FILTER = { 0.0, 0.5, 3.0, 5.0 };

	public static final int MinEvaluationWords = 12;
	public static final int MIN_FEEDBACK_LENGTH = 10;
	
	public static final int NEW_MESSAGE_NOTIFICATION_ID = 0;
	public static final int ADD_FRIEND_NOTIFICATION_ID = 1;

	/**
	 * Booking error codes are all negative and distinct, running from -1 down to -9.
	 */
	public static final int ERR_BOOK_RESPONSE_GENERAL = -1;
	public static final int ERR_BOOK_RESPONSE_FAIL = -2;
	public static final int ERR_BOOK_RESPONSE_NOT_AVAIL_FOR_SALE = -3;
	public static final int ERR_BOOK_RESPONSE_PREPAID_NEEDED = -4;
	public static final int ERR_BOOK_RESPONSE_GUARANTEE_NEEDED = -5;
	public static final int ERR_BOOK_RESPONSE_PRICE_UPDATED = -6;
	public static final int ERR_BOOK_RESPONSE_INVALID_ORDER_ID = -7;
	public static final int ERR_BOOK_RESPONSE_PAST_DATED = -8;
	public static final int ERR_BOOK_RESPONSE_NO_ROOMS_FOR_DATE = -9;
}
