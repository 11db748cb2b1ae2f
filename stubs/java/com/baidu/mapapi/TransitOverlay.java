/*
 * Stand-in for the map SDK (com.baidu.mapapi), which cannot be had here: no real map, no key check.
 */
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

/** Draws each ride of a plan as a line from its boarding stop to its alighting stop. */
public class TransitOverlay extends Overlay {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private MKTransitRoutePlan mPlan;

	public TransitOverlay(Activity activity, MapView mapView) {
		mPaint.setStrokeWidth(6);
	}

	public void setData(MKTransitRoutePlan plan) {
		mPlan = plan;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (int i = 0; mPlan != null && i < mPlan.getNumLines(); i++) {
			MKLine line = mPlan.getLine(i);
			Point on = mapView.toPixels(line.getGetOnStop().pt);
			Point off = mapView.toPixels(line.getGetOffStop().pt);
			mPaint.setColor(line.getType() == 0 ? Color.BLUE : Color.rgb(0, 150, 0));
			canvas.drawLine(on.x, on.y, off.x, off.y, mPaint);
			canvas.drawCircle(on.x, on.y, 8, mPaint);
			canvas.drawCircle(off.x, off.y, 8, mPaint);
		}
	}
}
