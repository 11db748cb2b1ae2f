/*
 * Closes an activity when the app broadcasts the logged-out action: the activity creates the
 * receiver, calls register (which returns the same receiver so the calls can chain), and calls
 * unregister before it is destroyed.
 */
package com.dorlavex.hostel.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.apache.log4j.Logger;

public class ActivityLogoutReceiver extends BroadcastReceiver {
	private final Logger logger = Logger.getLogger(ActivityLogoutReceiver.class);
	private Activity activity;

	public ActivityLogoutReceiver(Activity activity) {
		this.activity = activity;
	}

	public ActivityLogoutReceiver register() {
		logger.debug("register LogoutReceiver for " + activity.getClass().getName());

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dorlavex.hostel.intent.action.LOGGED_OUT");
		activity.registerReceiver(this, intentFilter);

		return this;
	}

	public void unregister() {
		logger.debug("unregister LogoutReceiver for " + activity.getClass().getName());
		activity.unregisterReceiver(this);
	}

	/**
	 * Any intent that matches the filter finishes the activity; the intent's action and extras are
	 * not checked here.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		logger.debug("LogoutReceiver(" + activity.getClass().getName() + ") onReceive: " + intent);
		activity.finish();
	}
}
