/*
 * Puts a single marker on a Baidu map at one fixed point, drawn with the default map_location
 * drawable or a caller-given one, anchored by boundCenterBottom so the image's bottom centre sits
 * on the point. The constructors store the point before populate(), which asks size() for the item
 * count and createItem for each index. Taps are only logged and passed on to the superclass.
 */
package com.dorlavex.hostel.maps;

import android.content.Context;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.dorlavex.hostel.R;

import org.apache.log4j.Logger;

public class BaseItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private final Logger logger = Logger.getLogger(BaseItemizedOverlay.class);
    private GeoPoint mPoint;

	public BaseItemizedOverlay(Context context, GeoPoint point) {
		super(boundCenterBottom(context.getResources().getDrawable(R.drawable.map_location)));
		mPoint = point;
		populate();
	}

	public BaseItemizedOverlay(Context context, GeoPoint point, int drawableId) {
		super(boundCenterBottom(context.getResources().getDrawable(drawableId)));
		mPoint = point;
		populate();
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		logger.debug("onTap:  " + p);

		return super.onTap(p, mapView);
	}

	@Override
	protected boolean onTap(int index) {
		logger.debug("onTap: " + index);
		return super.onTap(index);
	}

	@Override
	protected OverlayItem createItem(int index) {
		logger.debug("createItem " + index);
		// Only index 0 is ever asked for, since size() is 1.
		return new BaseOverlayItem(mPoint, "I'm Here", "");
	}

	@Override
	public int size() {
	    return 1;
	}

	public class BaseOverlayItem extends OverlayItem {
		public BaseOverlayItem(GeoPoint p, String tag1, String tag2) {
			super(p , tag1, tag2);
			logger.debug("ScenicSpotOverlayItem c-tor");
		}
	}
}
