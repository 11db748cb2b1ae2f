/*
 * Stand-in for the map SDK (com.baidu.mapapi), which cannot be had here: no real map, no key check.
 */
package com.baidu.mapapi;

/** Moves and zooms its MapView at once (no animation). */
public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public int setZoom(int zoom) {
		mMapView.mZoom = Math.max(3, Math.min(19, zoom));
		mMapView.invalidate();
		return mMapView.mZoom;
	}

	public void setCenter(GeoPoint point) {
		if (point != null) {
			mMapView.mCenter = point;
			mMapView.invalidate();
		}
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}
