package com.solvoria.interface2.tourism;

import com.solvoria.common.GeoException;

import org.apache.log4j.Logger;

public class Rectangle {

	private static Logger logger = Logger.getLogger(Rectangle.class);
	
	private Gps leftUpperCorner;
	private Gps rightBottomCorner;
	
	/**
	 * Rejects corners sharing a latitude or longitude, so the box always has nonzero height and
	 * width. The two corners are not otherwise ordered.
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
	
	public boolean enclose(Gps location) {
		boolean result = false;
		double lat1 = leftUpperCorner.getLatitude();
		double lon1 = leftUpperCorner.getLongitude();
		double lat2 = rightBottomCorner.getLatitude();
		double lon2 = rightBottomCorner.getLongitude();
		double lat = location.getLatitude();
		// Example with lat1 30, lat2 31 and lat 30.5 gives 0.5 + 0.5 = 1, so the point is inside.
		// lat 32 gives 2 + 1 = 3, so it is outside. Points on an edge count as inside.
		double lon = location.getLongitude();
		// 点在两角之间时，到两端距离之和等于两端之间的距离
		if ((Math.abs(lat-lat1)+Math.abs(lat-lat2) == Math.abs(lat1-lat2)) &&
				(Math.abs(lon-lon1)+Math.abs(lon-lon2) == Math.abs(lon1-lon2))) {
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
