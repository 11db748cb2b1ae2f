/*
 * Axis-aligned area between two Gps corners, used to test whether a location falls inside it. The
 * constructor throws GeoException when the corners share a latitude or a longitude, so a
 * constructed rectangle starts with non-zero height and width. enclose then compares the point
 * against the smaller and larger value of each axis.
 */
package com.solvoria.interface2.tourism;

import com.solvoria.common.GeoException;

import org.apache.log4j.Logger;

public class Rectangle {

	private static Logger logger = Logger.getLogger(Rectangle.class);
	
	private Gps leftUpperCorner;
	private Gps rightBottomCorner;
	
	/**
	 * Both corners must be non-null.
	 */
	public Rectangle(Gps leftUpperCorner, Gps rightBottomCorner) throws GeoException {
		if (leftUpperCorner.getLatitude() == rightBottomCorner.getLatitude() ||
				leftUpperCorner.getLongitude() == rightBottomCorner.getLongitude()) {
			throw new GeoException("Gps points error.");
		} else {
			this.leftUpperCorner = leftUpperCorner;
			this.rightBottomCorner = rightBottomCorner;
		}
	}
	
	/**
	 * Corner order does not matter: each axis is checked against the smaller and larger corner
	 * value, so swapped corners give the same answer.
	 */
	public boolean enclose(Gps location) {
		boolean result = false;
		double lat1 = leftUpperCorner.getLatitude();
		double lon1 = leftUpperCorner.getLongitude();
		double lat2 = rightBottomCorner.getLatitude();
		double lon2 = rightBottomCorner.getLongitude();
		double lat = location.getLatitude();
		// Example with lat1 30 and lat2 31: lat 30.5 lies between them, so the point is inside,
		// and lat 32 is outside. Points on an edge count as inside.
		double lon = location.getLongitude();
		// 点的纬度和经度都在两角之间时，点在矩形内
		if ((lat >= Math.min(lat1, lat2) && lat <= Math.max(lat1, lat2)) &&
				(lon >= Math.min(lon1, lon2) && lon <= Math.max(lon1, lon2))) {
			result = true;
		}
		return result;
	}

	public Gps getLeftUpperCorner() {
		return leftUpperCorner;
	}

	public void setLeftUpperCorner(Gps leftUpperCorner) {
		this.leftUpperCorner = leftUpperCorner;
	}

	public Gps getRightBottomCorner() {
		return rightBottomCorner;
	}

	public void setRightBottomCorner(Gps rightBottomCorner) {
		this.rightBottomCorner = rightBottomCorner;
	}
	
	
}
