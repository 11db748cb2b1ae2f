/*
 * Binds a list of SSAbstract items to rows showing the name with optional stars, an introduction,
 * the distance from the user and a cached picture. setDataSource copies the caller's list into the
 * base adapter's own list, and sortByDistance reorders a given list and hands it to the base
 * adapter. getView reuses rows through ViewHolder and recycles the bitmap left on a reused row's
 * image. It then shows a cached picture, or starts a fetch whose observer refreshes the list on
 * the UI thread when the fetch succeeds.
 */
package com.dorlavex.hostel.ui.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvoria.common.ObjectType;
import com.solvoria.interface2.tourism.Gps;
import com.solvoria.interface2.tourism.SSAbstract;
import com.dorlavex.hostel.FetchResult;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.RemoteResourceManager;
import com.dorlavex.hostel.ui.BaseListAdapter;
import com.dorlavex.hostel.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;

import org.apache.log4j.Logger;

public class LocalSSListAdapter extends BaseListAdapter<SSAbstract> {
	private final Logger logger = Logger.getLogger(LocalSSListAdapter.class);
	
	private Activity mContext;
	private RemoteResourceManager mFetcher;
	private Gps mPoint;
	
    /**
     * Keeps the row's child views so a reused row skips the findViewById lookups.
     */
    private class ViewHolder {
    	TextView distanceTV;
    	ImageView pictureIV;
    	TextView nameTV;
    	TextView introductionTV;
    }
    
    public LocalSSListAdapter(Activity context, Gps point, RemoteResourceManager fetcher) {
    	logger.debug("LocalServiceListAdapter c-tor");
    	mContext = context;
    	mFetcher = fetcher;
    	mPoint = point;
    	
        setDataSource(new ArrayList<SSAbstract>());
    }
    
    /**
     * Null is logged and ignored, which keeps the current rows. Copying data first lets a caller
     * pass the base adapter's own list: without the copy, clearing dataSources would also empty
     * data before addAll.
     */
    public void setDataSource(List<SSAbstract> data) {
    	logger.debug("setDataSource ");
    	if (data == null) {
    		logger.error("@ERROR# null data." + data);
    	}
    	else {
	    	// Replace the content of the existing list.
    		ArrayList<SSAbstract> dataSources = super.getDataSource();
    		ArrayList<SSAbstract> newData = new ArrayList<SSAbstract>(data);
    		dataSources.clear();
    		dataSources.addAll(newData);
    		super.setDataSource(dataSources);
    	}
    }
    
    // Sort the data source by distance.
    public void sortByDistance(ArrayList<SSAbstract> dataSource, final boolean asc) {
    	logger.debug("sortByDistance ");
    	// Lists with 0 or 1 items are not sorted, but they are still passed to the base adapter.
    	if (dataSource != null && dataSource.size() > 1) {
    		Collections.sort(dataSource, new Comparator<SSAbstract>() {			
				@Override
				public int compare(SSAbstract lhs, SSAbstract rhs) {
					// Compare the distance.
					if(asc == true) {
						// When asc is true the nearest item comes first. For example, 300 m sorts
						// before 1200 m because 300 - 1200 is negative.
						return lhs.getDistanceInMeters() - rhs.getDistanceInMeters();
					}
					else {
						return rhs.getDistanceInMeters() - lhs.getDistanceInMeters();
					}
				}
			});
    	}
    	// Notify the list view content changed.
    	super.setDataSource(dataSource);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		logger.debug("getView " + position);
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext)
					.inflate(R.layout.local_ss_list_item_layout, null);

			holder = new ViewHolder();
			convertView.setTag(holder);

			holder.distanceTV = (TextView) convertView
					.findViewById(R.id.distance_tv);
			holder.pictureIV = (ImageView) convertView
					.findViewById(R.id.picture_iv);
			holder.nameTV = (TextView) convertView
					.findViewById(R.id.name_tv);
			holder.introductionTV = (TextView) convertView.findViewById(R.id.introduction_tv);
		} else {
			// Use holder object to contain ui we need. 
			holder = (ViewHolder) convertView.getTag();		
		}

		// Remember to recycle this bitmap when not in use!
		if (holder.pictureIV.getTag() != null) {
			logger.debug("recycle last picture bitmap.");
			// The tag holds the bitmap set from the cache during this row's previous bind; it is
			// recycled before the row shows a new item.
			Bitmap lastPicBitmap = (Bitmap) holder.pictureIV.getTag();
			holder.pictureIV.setTag(null); // Clear the reference.
			lastPicBitmap.recycle();
			logger.debug("recycle last picture bitmap done.");
		}
		
		// Fill views with new data.
		final SSAbstract spot = (SSAbstract) super.getItem(position);
		
		// Show stars if has, or only show name.
		if(spot.getStars() > 0 && spot.getStars() < 6) {
			holder.nameTV.setText(mContext.getResources().getString(R.string.spotName,
					spot.getName(), spot.getStars()));
		}
		else {
			holder.nameTV.setText(spot.getName());
		}
		holder.nameTV.getPaint().setFakeBoldText(true);
		holder.introductionTV.setText(spot.getIntroduction());
		
		// Calculate the distance.
		double dist = spot.getDistanceInMeters()/1000.0; // KM
		// For example, 1500 m gives 1.5 and the kilometre text, 800 m gives 0.8 and the metre
		// text, and 250000 m gives 250 and the not-sure text. Exactly 1000 m gives 1.0, which is
		// not above 1, so it shows the metre text.
		if(dist > 200 || dist < 0) { // Distance out of the plausible range.
			holder.distanceTV.setText(R.string.distance_km_not_sure);
		}
		else if(dist > 1) {
			holder.distanceTV.setText(mContext.getResources().getString(R.string.distance_km_from_me,
					Utils.round(dist, 1)));
		}
		else {
			holder.distanceTV.setText(mContext.getResources().getString(R.string.distance_m_from_me,
					Utils.round(spot.getDistanceInMeters(), 1)));
		}
		
		// Fill picture.
		holder.pictureIV.setImageResource(R.drawable.loading);
		holder.pictureIV.setScaleType(ImageView.ScaleType.CENTER);
		final String picUrl = spot.getPicUrl();
		// Looks up ObjectType by the item's ordinal, so getObjectType must be within the range of
		// ObjectType.values().
		final ObjectType objType = ObjectType.values()[spot.getObjectType()];
		try {
			// If the cache lookup throws, the catch branch starts a network fetch and the row
			// keeps the loading image; a null result instead shows the default image without
			// fetching.
			Bitmap bitmap = mFetcher.fetchCachedHeadPhoto(objType, spot.getObjectId(), picUrl);
			if(bitmap != null) {
				holder.pictureIV.setImageBitmap(bitmap);
				// This tag is what the next bind of this row recycles.
				holder.pictureIV.setTag(bitmap); // Use the tag to recycle the bitmap when it is not in use.
				holder.pictureIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			else {
				holder.pictureIV.setImageResource(R.drawable.default_xiaoyao_img);
			}
		}
		catch (Exception e) {
			RemoteResourceManager.PictureFetchObserver observer = new RemoteResourceManager.PictureFetchObserver(spot.getObjectId(), picUrl) {
				@Override
				public void fetchCompleted(Observable observable, FetchResult result) {
					logger.debug("fetchCompleted " + result.getId() + "," + result.isSuccess());
					// Removes itself after its first callback, so one fetch triggers at most one
					// refresh.
					observable.deleteObserver(this);
					
					if(result.isSuccess()) {
						// notifyDataSetChanged runs on the UI thread; it makes getView run again
						// for the visible rows, which repeats the cache lookup.
						mContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LocalSSListAdapter.this.notifyDataSetChanged();								
							}
						});
					}
				}
			}; 
			
			mFetcher.addObserver(observer);
			// If the fetch cannot be started, the observer is removed at once so it does not stay
			// registered.
			if (!mFetcher.fetchUrl(objType, spot.getObjectId(), picUrl)) {
				mFetcher.deleteObserver(observer);
			}
		}
		
		return convertView;
	}
}
