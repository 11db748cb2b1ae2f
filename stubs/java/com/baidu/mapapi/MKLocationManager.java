/*
 * Stand-in for the map SDK (com.baidu.mapapi), which cannot be had here: no real map, no key check.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands on to the device's android.location.LocationManager: provider 0 is GPS, 1 the network.
 * Updates flow, on the main looper, while the owning BMapManager is started.
 */
public class MKLocationManager {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	private final LocationManager mLocationManager;
	private final List<String> mProviders = new ArrayList<String>();
	private final Map<LocationListener, android.location.LocationListener> mListeners =
			new HashMap<LocationListener, android.location.LocationListener>();
	private long mMinTime;
	private boolean mStarted;

	MKLocationManager(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public synchronized boolean enableProvider(int provider) {
		if (!mProviders.contains(PROVIDERS[provider])) {
			mProviders.add(PROVIDERS[provider]);
		}
		return true;
	}

	public synchronized boolean disableProvider(int provider) {
		return mProviders.remove(PROVIDERS[provider]);
	}

	/** Seconds between notifications at most and at least; the least is asked of the device. */
	public synchronized void setNotifyInternal(int maxSeconds, int minSeconds) {
		mMinTime = minSeconds * 1000L;
	}

	/** The newest last known fix of the enabled providers, or null. */
	public synchronized Location getLocationInfo() {
		return lastKnown(mLocationManager, mProviders.toArray(new String[0]));
	}

	public synchronized void requestLocationUpdates(LocationListener listener) {
		if (!mListeners.containsKey(listener)) {
			mListeners.put(listener, listener::onLocationChanged);
			if (mStarted) {
				register(mListeners.get(listener));
			}
		}
	}

	public synchronized void removeUpdates(LocationListener listener) {
		android.location.LocationListener l = mListeners.remove(listener);
		if (l != null) {
			mLocationManager.removeUpdates(l);
		}
	}

	synchronized void start() {
		if (!mStarted) {
			mStarted = true;
			for (android.location.LocationListener l : mListeners.values()) {
				register(l);
			}
		}
	}

	synchronized void stop() {
		mStarted = false;
		for (android.location.LocationListener l : mListeners.values()) {
			mLocationManager.removeUpdates(l);
		}
	}

	private void register(android.location.LocationListener l) {
		for (String provider : mProviders) {
			try {
				mLocationManager.requestLocationUpdates(provider, mMinTime, 0, l, Looper.getMainLooper());
			} catch (IllegalArgumentException e) { // no such provider on this device
			}
		}
	}

	static Location lastKnown(LocationManager manager, String[] providers) {
		Location best = null;
		for (String provider : providers) {
			Location l = null;
			try {
				l = manager.getLastKnownLocation(provider);
			} catch (IllegalArgumentException e) { // no such provider on this device
			}
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		return best;
	}
}
