package com.dorlavex.hostel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * Opens the dialer for a number and starts mPendingIntent once a call placed from here has ended.
 */
public class MyDial {
	private final String TAG = "MyDial";
	
	private Context mContext;
	private Intent mPendingIntent;
	private final String PREFERENCE_CALL_BY_ME = "phone.call.by.me";
	private boolean mCalledByMe = false;
	private EndCallListener mCallListener;
	
	public MyDial(Context context, Intent pendingIntent) {
		super();
		this.mContext = context;
		mPendingIntent = pendingIntent;
	}
	
	public void dial(String phoneNumber) {		
		if (TextUtils.isEmpty(phoneNumber)) {
			Log.e(TAG, "Please input phone number.");
		} else {
			// Set before the listener is registered, because registering delivers the current
			// state at once. Only the first OFFHOOK after this turns it into the stored flag.
			mCalledByMe = true;
			// Register the phone status change listener
			TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);  
			if (mCallListener != null) {
				tm.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
			}
			mCallListener = new EndCallListener(mContext, mPendingIntent);  
			tm.listen(mCallListener, PhoneStateListener.LISTEN_CALL_STATE);
			
			String callString = "tel:" + phoneNumber.trim();
			// ACTION_DIAL only fills in the number. OFFHOOK comes only if the user then presses
			// call; closing the dialer fires nothing, and onResume then forgets this dial.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(callString));
			mContext.startActivity(intent);
		}
	}

	// Called when the screen that dialled is back in front. A call placed from the dialer has gone
	// OFFHOOK by then, so a dial that was closed without calling marks no later call as ours.
	public void onResume() {
		mCalledByMe = false;
	}

	private class EndCallListener extends PhoneStateListener {
		private Context mContext;
		private Intent mPendingIntent;
	      
		public EndCallListener(Context context, Intent pendingIntent) {
			mContext = context;
			mPendingIntent = pendingIntent;
		}
		
		private void setCallByMeFlag(boolean callByMe) {
			Log.d(TAG, "setCallByMeFlag " + callByMe);
			SharedPreferences sp = Preferences.getDefaultSharedPrefs(mContext);
			SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean(PREFERENCE_CALL_BY_ME, callByMe);
			// commit() writes synchronously, so the IDLE branch always reads the value written
			// here.
			edit.commit();
		}
		
	    @Override
		public void onCallStateChanged(int state, String number) {
	    	if (TelephonyManager.CALL_STATE_RINGING == state) {
	    		Log.d(TAG, "RINGING, number: " + number);
	    	}
	    	
	    	if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
	    		Log.d(TAG, "OFFHOOK");
	    		// Cleared at once, so a later OFFHOOK in the same session does not set the flag
	    		// again.
	    		if (mCalledByMe) {
	    			mCalledByMe = false;
	    			setCallByMeFlag(true);
	    		}
	    	}
	    	
	        if (state == TelephonyManager.CALL_STATE_IDLE) {
	        	Log.d(TAG, "IDLE");
	        	// The flag is read from preferences, not from mCalledByMe. The first IDLE
	        	// delivered on registration finds it false and does nothing.
	        	SharedPreferences sp = Preferences.getDefaultSharedPrefs(mContext);
	        	boolean callByMe = sp.getBoolean(PREFERENCE_CALL_BY_ME, false);
	            if (callByMe) {
	            	setCallByMeFlag(false);
	            	TelephonyManager tm = 
	  	            		(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
	            	// Unregistered before the activity starts, so each dial() call launches
	            	// mPendingIntent at most once.
	            	tm.listen(this,PhoneStateListener.LISTEN_NONE);
	            	mContext.startActivity(mPendingIntent);
	            }
	        }
	    }
	}   
}
