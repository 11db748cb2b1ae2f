/*
 * Stand-in for the map SDK (com.baidu.mapapi), which cannot be had here: no real map, no key check.
 */
package com.baidu.mapapi;

import android.content.Context;

/** Owns the location manager; init accepts any key. */
public class BMapManager {
	private final MKLocationManager mLocationManager;

	public BMapManager(Context context) {
		mLocationManager = new MKLocationManager(context);
	}

	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}

	public MKLocationManager getLocationManager() {
		return mLocationManager;
	}

	public boolean start() {
		mLocationManager.start();
		return true;
	}

	public boolean stop() {
		mLocationManager.stop();
		return true;
	}

	public void destroy() {
		mLocationManager.stop();
	}
}
