/*
 * Wraps SharedPreferences access for the app: one static method chooses which preferences file to
 * open, and typed getter/setter pairs read and write fixed keys in whatever SharedPreferences
 * object the caller passes in. switchUser changes the static file name that getDefaultSharedPrefs
 * opens, so callers must fetch a fresh SharedPreferences after switching to see the other user's
 * values. Every setter is static synchronized and opens an editor, puts a value and commits it, so
 * writes persist one at a time rather than in batches. Getters return a fallback such as null, 0,
 * false or 4.0 when a key has never been written.
 */
package com.dorlavex.hostel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.solvoria.common.RoleType;

/**
 * The class to manage the app specific key/value preferences in SharedPreferences
 */
public class Preferences {
    /**
     * Mutable, not final, because switchUser rewrites it. Its initializer can name the constant
     * declared below because that constant is a compile-time String constant, so this field starts
     * out equal to the base file name.
     */
    public static String USER_PREF_FILE_NAME = Preferences.SHARED_PREF_FILE_NAME;
    public static final String SHARED_PREF_FILE_NAME = "ixiaoyao_shared_prefs";
    
    /**
     * The string values of these key constants are the names stored on disk; changing one means
     * values saved under the old key are no longer read.
     */
    public static final String PREFERENCE_LAST_ROLE = "role";
    private static final String PREFERENCE_USER_LOGON_NAME = "user_logon_name";
    public static final String PREFERENCE_PASSWORD = "password";
    public static final String PREFERENCE_GENDER = "gender";
    public static final String PREFERENCE_LOGIN = "phone";

    
    public static final String PREFS_REMEMBER_PWD = "remember_pwd";
    // The evaluation rating to be regarded as good(or bad) comment for an objective.
    public static final String PREFS_GOOD_EVALUATION_RATING = "good_rating";
    
    public static final String PREFS_LAST_APP_UPDATE_CHECK = "check";
	public static final String PREFS_LAST_HISTORY_CHECK = "history_check";
	private static final String PREFS_TICKET_SUBSCRIBER_NAME = "ticket_subscriber_name";
	private static final String PREFS_TICKET_SUBSCRIBER_NUMBER = "ticket_subscriber_number";
	private static final String PREFS_GPS_CHECK_TIME	= "gps_check";
	private static final String PREFS_BOOK_LAST_CHECKIN_PERSON	= "book_last_checkin_person";
	private static final String PREFS_BOOK_LAST_CONTACT_PERSON	= "book_last_contact_person";
	private static final String PREFS_BOOK_LAST_CONTACT_PHONE = "book_last_contact_phone";
	private static final String PREFS_BOOK_LAST_SPECIAL_REQUESTS = "book_last_special_requests";
	private static final String PREFS_OTA_UNIQUE_USER_ID	= "ota_user_request";
	public static final String PREFS_LAST_OTA_ORDER_AGE_CHECK = "ota_order_age_check";	
	public static final String PREFS_DEVICE_ID	= "device_id";
	public static final String PREFS_PICTURE_FETCHING_UNDER_GPRS = "pic_fetch_gprs";
	
	/**
	 * Reads USER_PREF_FILE_NAME at call time; a SharedPreferences returned earlier keeps pointing
	 * at its file even if switchUser later changes the name.
	 */
	public static SharedPreferences getDefaultSharedPrefs(Context context) {
		
		return context.getSharedPreferences(USER_PREF_FILE_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * A null or empty name falls back to the base file; otherwise the user name is appended, e.g.
	 * "u1" gives the base name followed by "_u1". Only the static name changes here; nothing is
	 * opened or copied.
	 */
	public static void switchUser (String newUserName) {
		if (TextUtils.isEmpty(newUserName))
			USER_PREF_FILE_NAME = SHARED_PREF_FILE_NAME;
		else
			USER_PREF_FILE_NAME = SHARED_PREF_FILE_NAME + "_" + newUserName;
	}
	
	public static void setupDefaults(SharedPreferences sharedpref, Resources res) {
	}

	/**
	 * Returns null when no logon name has been saved in this file.
	 */
	public static String getLogonUserName(SharedPreferences sharedpref) {
	    return sharedpref.getString(PREFERENCE_USER_LOGON_NAME, null);
	}
	
	public static synchronized void saveLogonUserName(SharedPreferences sharedpref, String logonUserName) {
	    Preferences.save(sharedpref, PREFERENCE_USER_LOGON_NAME, logonUserName);
	}
	
	
    public static String getUserPassword(SharedPreferences sharedpref) {
        return sharedpref.getString(PREFERENCE_PASSWORD, null);
    }

    public static synchronized void saveUserPassword(SharedPreferences sharedpref, String pwd) {
        Preferences.save(sharedpref, PREFERENCE_PASSWORD, pwd);
    }
    /**
     * Each of the three values is committed in its own edit rather than together. Passing true as
     * the fallback keeps the password when the remember flag was never written, and a null
     * password reaches putString, which Android treats as removing the key. role must be non-null
     * because its ordinal is read, and since the role is stored as that ordinal, reordering
     * RoleType constants changes how stored values map back.
     */
    public static synchronized void saveLogonUser(SharedPreferences sharedpref, String logonUserName, String pwd, RoleType role) {
        saveLogonUserName(sharedpref, logonUserName);
        // The password is kept only while the login screen is to remember it.
        saveUserPassword(sharedpref, getRememberPwdFlag(sharedpref, true) ? pwd : null);
        Preferences.save(sharedpref, PREFERENCE_LAST_ROLE, role.ordinal());
    }
    
	/**
	 * isRemember is only the fallback returned when the flag has never been saved; it is not
	 * written back.
	 */
	public static boolean getRememberPwdFlag(SharedPreferences sharedpref, boolean isRemember) {
	    return sharedpref.getBoolean(PREFS_REMEMBER_PWD, isRemember);
	}
	public static synchronized void saveRememberPwdFlag(SharedPreferences sharedpref, boolean isRemember) {
	    save(sharedpref, PREFS_REMEMBER_PWD, isRemember);
	}
	
	// basic preference value set methods
    public static synchronized void save(SharedPreferences sharedpref, String prefName, boolean prefValue)
    {
        // Each overload makes a fresh editor and commits at once, so the value is written
        // synchronously before the method returns; being static synchronized, all Preferences
        // setters share one class lock.
        SharedPreferences.Editor editor = sharedpref.edit();
        editor.putBoolean(prefName, prefValue);
        editor.commit();
    }

    public static synchronized void save(SharedPreferences sharedpref, String prefName, int prefValue)
    {
        SharedPreferences.Editor editor = sharedpref.edit();
        editor.putInt(prefName, prefValue);
        editor.commit();
    }
    
    public static synchronized void save(SharedPreferences sharedpref, String prefName, long prefValue)
    {
        SharedPreferences.Editor editor = sharedpref.edit();
        editor.putLong(prefName, prefValue);
        editor.commit();
    }

    public static synchronized void save(SharedPreferences sharedpref, String prefName, String prefValue)
    {
        // A null prefValue removes the key, so the matching getter then returns its default.
        SharedPreferences.Editor editor = sharedpref.edit();
        editor.putString(prefName, prefValue);
        editor.commit();
    }
    
    /**
     * 4.0 is returned until setGoodEvaluationRating stores another threshold.
     */
    public static float getGoodEvaluationRating(SharedPreferences sharedpref) {
    	return sharedpref.getFloat(PREFS_GOOD_EVALUATION_RATING, 4.0f);
    }
    public static synchronized void setGoodEvaluationRating(SharedPreferences sharedpref, float newRating)
    {
    	// Writes the float directly because save has no float overload.
    	SharedPreferences.Editor editor = sharedpref.edit();
    	editor.putFloat(PREFS_GOOD_EVALUATION_RATING, newRating);
    	editor.commit();
    }
    
	public static long getLastAppUpdateCheck(SharedPreferences sharedpref) {
		// 0 is returned when nothing has been stored, so an elapsed-time comparison against the
		// current clock would treat the last check as very long ago.
		return sharedpref.getLong(PREFS_LAST_APP_UPDATE_CHECK, 0);
	}
	
	public static synchronized void setLastAppUpdateCheck (SharedPreferences sharedpref, long mseconds)
	{
		save(sharedpref, PREFS_LAST_APP_UPDATE_CHECK, mseconds);
	}
	
	public static long getLastHistoryCheck(SharedPreferences sharedpref) {
		return sharedpref.getLong(PREFS_LAST_HISTORY_CHECK, 0);
	}
	
	public static synchronized void setLastHistoryCheck(SharedPreferences sharedpref, long mseconds)
	{
		save(sharedpref, PREFS_LAST_HISTORY_CHECK, mseconds);
	}
	
	
	public static String getTicketSubscriberNames(SharedPreferences sharedpref) {
    	// The stored value is a single string; any splitting into several subscribers is left to
    	// the caller.
    	return sharedpref.getString(PREFS_TICKET_SUBSCRIBER_NAME, null);
    }
    public static synchronized void setTicketSubscriberNames(SharedPreferences sharedpref, String subscribers)
    {
    	save(sharedpref, PREFS_TICKET_SUBSCRIBER_NAME, subscribers); 
    }
    
    public static String getTicketSubscriberNumbers(SharedPreferences sharedpref) {
    	return sharedpref.getString(PREFS_TICKET_SUBSCRIBER_NUMBER, null);
    }
    
    public static synchronized void setTicketSubscriberNumbers(SharedPreferences sharedpref, String numbers)
    {
    	save(sharedpref, PREFS_TICKET_SUBSCRIBER_NUMBER, numbers); 
    }
    
	public static long getLastGpsCheck(SharedPreferences sharedpref) {
		return sharedpref.getLong(PREFS_GPS_CHECK_TIME, 0);
	}
	
	public static synchronized void setLastGpsCheck(SharedPreferences sharedpref, long mseconds)
	{
		save(sharedpref, PREFS_GPS_CHECK_TIME, mseconds);
	}
	
	public static String getLastBookCheckInPerson(SharedPreferences sharedpref) {
    	// The last-booking getters return null until the matching setter has run, and a setter
    	// given null clears the entry again.
    	return sharedpref.getString(PREFS_BOOK_LAST_CHECKIN_PERSON, null);
    }
    public static synchronized void setLastBookCheckInPerson(SharedPreferences sharedpref, String name)
    {
    	save(sharedpref, PREFS_BOOK_LAST_CHECKIN_PERSON, name); 
    }
    
    public static String getLastBookContactPerson(SharedPreferences sharedpref) {
    	return sharedpref.getString(PREFS_BOOK_LAST_CONTACT_PERSON, null);
    }
    public static synchronized void setLastBookContactPerson(SharedPreferences sharedpref, String name)
    {
    	save(sharedpref, PREFS_BOOK_LAST_CONTACT_PERSON, name); 
    }
    
    public static String getLastBookContactPhone(SharedPreferences sharedpref) {
    	return sharedpref.getString(PREFS_BOOK_LAST_CONTACT_PHONE, null);
    }
    public static synchronized void setLastBookContactPhone(SharedPreferences sharedpref, String phone)
    {
    	save(sharedpref, PREFS_BOOK_LAST_CONTACT_PHONE, phone); 
    }
    
	public static String getLastBookSpecialRequests(SharedPreferences sharedpref) {
		return sharedpref.getString(PREFS_BOOK_LAST_SPECIAL_REQUESTS, null);
	}
	public static synchronized void setLastBookSpecialRequests(SharedPreferences sharedpref, String requests)
	{
		save(sharedpref, PREFS_BOOK_LAST_SPECIAL_REQUESTS, requests);
	}
	
    public static String getOtaUniqUserId(SharedPreferences sharedpref) {
    	// The key text differs from the constant's name; keep the key string unchanged so existing
    	// stored values are still found.
    	return sharedpref.getString(PREFS_OTA_UNIQUE_USER_ID, null);
    }
    public static synchronized void setOtaUniqUserId(SharedPreferences sharedpref, String id)
    {
    	save(sharedpref, PREFS_OTA_UNIQUE_USER_ID, id);
    }
	
	public static long getLastOtaOrderAgeCheck(SharedPreferences sharedpref) {
		return sharedpref.getLong(PREFS_LAST_OTA_ORDER_AGE_CHECK, 0);
	}
	
	public static synchronized void setLastOtaOrderAgeCheck(SharedPreferences sharedpref, long mseconds)
	{
		save(sharedpref, PREFS_LAST_OTA_ORDER_AGE_CHECK, mseconds);
	}
	
	public static String getDeviceId(SharedPreferences sharedpref) {
    	return sharedpref.getString(PREFS_DEVICE_ID, null);
    }
    public static synchronized void setDeviceId(SharedPreferences sharedpref, String id)
    {
    	save(sharedpref, PREFS_DEVICE_ID, id); 
    }
    
    public static boolean getEnabledPicFetchUnderGprs(SharedPreferences sharedpref) {
    	// Defaults to false when the flag has never been saved.
    	return sharedpref.getBoolean(PREFS_PICTURE_FETCHING_UNDER_GPRS, false);
    }
    public static synchronized void setEnabledPicFetchUnderGprs(SharedPreferences sharedpref, boolean enabled)
    {
    	save(sharedpref, PREFS_PICTURE_FETCHING_UNDER_GPRS, enabled); 
    }
	
	
}
