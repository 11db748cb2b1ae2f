package com.dorlavex.hostel.maps;

import android.content.Context;
import android.graphics.Canvas;

import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;

import org.apache.log4j.Logger;

/**
 * MyLocationOverlay whose drawing errors are logged and swallowed, so a failed frame of the
 * location marker never takes the map screen down.
 */
public class CrashFixMyLocationOverlay extends MyLocationOverlay {
	private final Logger logger = Logger.getLogger(CrashFixMyLocationOverlay.class);

	public CrashFixMyLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		try {
			super.draw(canvas, mapView, shadow);
		} catch (Exception e) {
			logger.error("@ERROR#draw my location failed " + e.getMessage());
		}
	}
}
