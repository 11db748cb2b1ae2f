/*
 * Stand-in for the map SDK (com.baidu.mapapi), which cannot be had here: no real map, no key check.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a plain background and its overlays. Screen and map points are related by a linear
 * projection around the centre: at zoom z one pixel spans 360 / (256 * 2^z) degrees.
 */
public class MapView extends ViewGroup {
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private float mDownX, mDownY;
	GeoPoint mCenter = new GeoPoint(39915000, 116404000); // view centre until one is set
	int mZoom = 12;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public void setBuiltInZoomControls(boolean on) {
		// no zoom controls are shown
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(232, 228, 216));
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (Overlay overlay : overlays) {
			overlay.onTouchEvent(e, this);
		}
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = e.getX();
			mDownY = e.getY();
		} else if (e.getAction() == MotionEvent.ACTION_UP
				&& Math.hypot(e.getX() - mDownX, e.getY() - mDownY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			GeoPoint p = fromPixels(e.getX(), e.getY());
			// newest overlay first, until one takes the tap
			for (int i = overlays.size() - 1; i >= 0 && !overlays.get(i).onTap(p, this); i--) {
			}
		}
		return true;
	}

	private double degreesPerPixel() {
		return 360.0 / (256.0 * (1 << mZoom));
	}

	GeoPoint fromPixels(float x, float y) {
		double d = degreesPerPixel() * 1E6;
		return new GeoPoint((int) Math.round(mCenter.getLatitudeE6() - (y - getHeight() / 2f) * d),
				(int) Math.round(mCenter.getLongitudeE6() + (x - getWidth() / 2f) * d));
	}

	Point toPixels(GeoPoint p) {
		double d = degreesPerPixel() * 1E6;
		return new Point((int) Math.round(getWidth() / 2f + (p.getLongitudeE6() - mCenter.getLongitudeE6()) / d),
				(int) Math.round(getHeight() / 2f - (p.getLatitudeE6() - mCenter.getLatitudeE6()) / d));
	}
}
