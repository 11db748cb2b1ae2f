/*
 * Stand-in for the map SDK (com.baidu.mapapi), which cannot be had here: no real map, no key check.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Shows the device's position, taken from android.location.LocationManager (GPS and network)
 * while enabled. runOnFirstFix runs its tasks on the main thread once a fix is there.
 */
public class MyLocationOverlay extends Overlay {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	private final LocationManager mLocationManager;
	private final MapView mMapView;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<Runnable> mFirstFixTasks = new ArrayList<Runnable>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final android.location.LocationListener mListener = this::onFix;
	private boolean mEnabled;
	private Location mFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mMapView = mapView;
		mPaint.setColor(Color.BLUE);
	}

	public synchronized void runOnFirstFix(Runnable task) {
		if (mEnabled && mFix != null) {
			mMainHandler.post(task);
		} else {
			mFirstFixTasks.add(task);
		}
	}

	/** The current fix while enabled, else null. */
	public synchronized GeoPoint getMyLocation() {
		return mEnabled && mFix != null ? toGeoPoint(mFix) : null;
	}

	/** The latest fix seen, or the device's last known one. */
	public synchronized Location getLastFix() {
		return mFix != null ? mFix : MKLocationManager.lastKnown(mLocationManager, PROVIDERS);
	}

	public synchronized void enableMyLocation() {
		if (!mEnabled) {
			mEnabled = true;
			for (String provider : PROVIDERS) {
				try {
					mLocationManager.requestLocationUpdates(provider, 0, 0, mListener, Looper.getMainLooper());
				} catch (IllegalArgumentException e) { // no such provider on this device
				}
			}
			Location last = MKLocationManager.lastKnown(mLocationManager, PROVIDERS);
			if (last != null) {
				onFix(last);
			}
		}
	}

	public synchronized void disableMyLocation() {
		mEnabled = false;
		mLocationManager.removeUpdates(mListener);
	}

	public void enableCompass() {
		// no compass is drawn
	}

	public void disableCompass() {
	}

	private synchronized void onFix(Location location) {
		mFix = location;
		for (Runnable task : mFirstFixTasks) {
			mMainHandler.post(task);
		}
		mFirstFixTasks.clear();
		mMapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint me = getMyLocation();
		if (me != null) {
			Point pt = mapView.toPixels(me);
			canvas.drawCircle(pt.x, pt.y, 10, mPaint);
		}
	}

	private static GeoPoint toGeoPoint(Location l) {
		return new GeoPoint((int) Math.round(l.getLatitude() * 1E6), (int) Math.round(l.getLongitude() * 1E6));
	}
}
