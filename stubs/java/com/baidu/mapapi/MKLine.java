/*
 * Stand-in for the map SDK (com.baidu.mapapi), which cannot be had here: no real map, no key check.
 */
package com.baidu.mapapi;

/** One ride of a transit plan: type 0 bus, 1 subway. */
public class MKLine {
	private final int mType;
	private final String mTitle;
	private final String mUid;
	private final MKPoiInfo mOn;
	private final MKPoiInfo mOff;
	private final int mViaStops;

	MKLine(int type, String title, String uid, MKPoiInfo on, MKPoiInfo off, int viaStops) {
		mType = type;
		mTitle = title;
		mUid = uid;
		mOn = on;
		mOff = off;
		mViaStops = viaStops;
	}

	public int getType() {
		return mType;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getUid() {
		return mUid;
	}

	public MKPoiInfo getGetOnStop() {
		return mOn;
	}

	public MKPoiInfo getGetOffStop() {
		return mOff;
	}

	public int getNumViaStops() {
		return mViaStops;
	}
}
