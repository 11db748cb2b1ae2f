/*
 * Stand-in for the map SDK (com.baidu.mapapi), which cannot be had here: no real map, no key check.
 */
package com.baidu.mapapi;

/** A point in micro-degrees. */
public class GeoPoint {
	private final int mLatE6;
	private final int mLonE6;

	public GeoPoint(int latE6, int lonE6) {
		mLatE6 = latE6;
		mLonE6 = lonE6;
	}

	public int getLatitudeE6() {
		return mLatE6;
	}

	public int getLongitudeE6() {
		return mLonE6;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GeoPoint && ((GeoPoint) o).mLatE6 == mLatE6 && ((GeoPoint) o).mLonE6 == mLonE6;
	}

	@Override
	public int hashCode() {
		return mLatE6 * 31 + mLonE6;
	}

	@Override
	public String toString() {
		return "GeoPoint: Latitude: " + mLatE6 + ", Longitude: " + mLonE6;
	}
}
