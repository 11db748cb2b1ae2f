/*
 * Keeps a points balance in memory, loaded from the default shared preferences key "points" in
 * onCreate and written back after each change, and supplies CustomProgressDialog. Earning and
 * spending are synchronized so balance updates don't interleave.
 */
package com.dorlavex.hostel;

import android.app.Activity;
import android.content.SharedPreferences;

import org.apache.log4j.Logger;

public class MyApplication extends MyBaseApplication {
	private final Logger logger = Logger.getLogger(MyApplication.class);
	private SharedPreferences mPrefs;
	private final String PREFERENCE_POINTS = "points";
	private int mPoints = 0;

	@Override
	public void onCreate() {
		logger.debug("onCreate");
		super.onCreate();
		// Initialize config preference
		mPrefs = Preferences.getDefaultSharedPrefs(this);
		Preferences.setupDefaults(mPrefs, getResources());
		mPoints = getPointFromPref();
	}

	@Override
	public void onTerminate() {
		logger.debug("onTerminate");
		super.onTerminate();
	}

	/**
	 * No upper bound is checked; each earn is saved right away.
	 */
	public synchronized void earnPoints(Activity context, int points) {
		mPoints += points;
		savePoints2Pref(mPoints);
	}

	@Override
	public int getPoints(Activity context) {
		return mPoints;
	}

	/**
	 * Intentionally empty here.
	 */
	@Override
	public void showAds(Activity context) {
	}

	@Override
	public synchronized void spendPoints(PointsConsumeListener listener,
			Activity context, int points) {
		logger.debug("spendPoints()");
		// Example: with a balance of 10, spending 15 reports ConsumptionLose(null) and leaves 10;
		// spending 10 leaves 0, saves it and reports success.
		if (mPoints >= points) {
			mPoints -= points;
			savePoints2Pref(mPoints);
			listener.ConsumptionSuccess();
		} else {
			listener.ConsumptionLose(null);
		}
	}

	@Override
	public MyDialog customizeProgressDialog(Activity context) {
		logger.debug("customizeProgressDialog()");
		return new CustomProgressDialog(context);
	}

	private void savePoints2Pref(int points) {
		Preferences.save(mPrefs, PREFERENCE_POINTS, points);
	}

	private int getPointFromPref() {
		return mPrefs.getInt(PREFERENCE_POINTS, 0);
	}

}
