/*
 * Turns touches on a Baidu map into two subclass callbacks: a long press in screen coordinates and
 * a tap as a GeoPoint. onTouchEvent records the latest position and whether the gesture has used
 * two or more fingers, then feeds the event to a GestureDetector that calls back into this class,
 * where only onLongPress acts. The pinch flag is cleared on each ACTION_DOWN and, while set,
 * suppresses both callbacks, so a zoom is not read as a tap or long press.
 */
package com.dorlavex.hostel.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;

import org.apache.log4j.Logger;

public abstract class MapTapOverlay extends Overlay implements GestureDetector.OnGestureListener {
	private final Logger logger = Logger.getLogger(MapTapOverlay.class);
	private boolean isPinch = false;
	private GestureDetector gestureScanner;
	private float x = 0;
	private float y = 0;

	public MapTapOverlay(Context context) {
		super();
		gestureScanner = new GestureDetector(this);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
	}
	
	public abstract void longPressOnMap(float x, float y);
	
	public abstract void tapOnMap(GeoPoint geoPoint);
	
	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		logger.debug("onTouchEvent");
		if(e == null) {
			logger.error("onTouchEvent null");
			return super.onTouchEvent(e, mapView);
		}
		
		x = e.getX();
		y = e.getY();

		// Once any event of the gesture has a second pointer, the flag stays set until the next
		// ACTION_DOWN.
		if (e.getPointerCount() >= 2) {
			isPinch = true;
		} else if (e.getAction() == MotionEvent.ACTION_DOWN) {
			isPinch = false;
		}
		
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isPinch = false;
			break;
		default:
			break;
		}
		
		return gestureScanner.onTouchEvent(e);
	}

    public boolean onDown(MotionEvent e) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
		if (!isPinch) {
			x = e.getX();
			y = e.getY();
			longPressOnMap(x, y);
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		logger.debug("onTap ");
		// A null point or a pinch goes to the superclass; otherwise the tap is consumed.
		if (!isPinch && p != null) {
			tapOnMap(p);
			return true;
		}
		return super.onTap(p, mapView);
	}
	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
}
