/*
 * Stand-in for the map SDK (com.baidu.mapapi), which cannot be had here: no real map, no key check.
 */
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKPoiResult {
	final ArrayList<MKPoiInfo> mPois = new ArrayList<MKPoiInfo>();
}
