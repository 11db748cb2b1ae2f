/*
 * Stand-in for the map SDK (com.baidu.mapapi), which cannot be had here: no real map, no key check.
 */
package com.baidu.mapapi;

import android.app.Activity;

/** Overlay of search results; nothing gives it results here, so it shows and takes nothing. */
public class PoiOverlay extends Overlay {
	public PoiOverlay(Activity activity, MapView mapView) {
	}

	protected boolean onTap(int index) {
		return false;
	}
}
