/*
 * Stand-in for the map SDK (com.baidu.mapapi), which cannot be had here: no real map, no key check.
 */
package com.baidu.mapapi;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
