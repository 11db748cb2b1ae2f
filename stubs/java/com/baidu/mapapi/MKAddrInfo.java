/*
 * Stand-in for the map SDK (com.baidu.mapapi), which cannot be had here: no real map, no key check.
 */
package com.baidu.mapapi;

public class MKAddrInfo {
	public GeoPoint geoPt;
	public String strAddr;
	public MKGeocoderAddressComponent addressComponents = new MKGeocoderAddressComponent();
}
