/*
 * Binds hostel summaries to list rows, showing name, distance, price, rating and a picture.
 * getView reuses rows through a ViewHolder and looks each picture up in the RemoteResourceManager
 * cache. When that lookup throws, an observer is registered and a download started; a successful
 * download triggers notifyDataSetChanged, so getView runs again and repeats the lookup. Each
 * cached bitmap shown is stored as the ImageView tag, so it can be recycled when the row is
 * rebound.
 */
package com.dorlavex.hostel.ui.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solvoria.common.ObjectType;
import com.solvoria.interface2.tourism.HostelAbstract;
import com.dorlavex.hostel.FetchResult;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.RemoteResourceManager;
import com.dorlavex.hostel.ui.BaseListAdapter;
import com.dorlavex.hostel.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.apache.log4j.Logger;

public class LocalHostelListAdapter extends BaseListAdapter<HostelAbstract> {
	
	private final Logger logger = Logger.getLogger(LocalHostelListAdapter.class);

	private RemoteResourceManager mFetcher;
	private Activity mContext;
	
	/**
	 * Caches the child views of a row so findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder {
		ImageView pictureIV;
		TextView nameTV;
		TextView distanceTV;
		TextView priceTV;
		RatingBar ratingBar;
	}
	
	public LocalHostelListAdapter(Activity context, RemoteResourceManager fetcher) {
		logger.debug("LocalServiceListAdapter c-tor");
		mContext = context;
		mFetcher = fetcher;
		ArrayList<HostelAbstract> data = new ArrayList<HostelAbstract>();
		// Starts with an empty list so getView and the base class have a non-null source from the
		// start.
		setDataSource(data);
	}
	
	public void setDataSource(List<HostelAbstract> data) {
		logger.debug("setDataSource ");
		
		// A null list is logged and ignored, leaving the previous rows in place; otherwise the
		// base list is cleared and refilled with the new items.
		if (data == null) {
			/* data will be used for extracting view, it can't be null  */
			logger.error("@ERROR# null data." + data);	
		} else {
			ArrayList<HostelAbstract> dataSources = super.getDataSource();
			dataSources.clear();
			dataSources.addAll(data);
			super.setDataSource(dataSources);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		logger.debug("getView " + position);
		
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.local_xiaoyao_list_item_layout, null);
			
			holder = new ViewHolder();
			convertView.setTag(holder);
			
			holder.distanceTV =(TextView) convertView.findViewById(R.id.distance_tv);
			holder.priceTV = (TextView) convertView.findViewById(R.id.price_tv);
			holder.pictureIV = (ImageView) convertView.findViewById(R.id.picture_iv);
			holder.nameTV = (TextView) convertView.findViewById(R.id.name_tv);
			holder.ratingBar = (RatingBar) convertView.findViewById(R.id.rating_bar);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Examine the old picture bitmap tag, and recycle the bitmap.
		if (holder.pictureIV.getTag() != null) {
			Bitmap lastPicBitmap = (Bitmap) holder.pictureIV.getTag();
			holder.pictureIV.setTag(null);
			lastPicBitmap.recycle();
		}
		
		HostelAbstract object = (HostelAbstract) super.getItem(position);
		
		holder.nameTV.setText(object.getName());
		// Distances over 1000 m are shown in kilometres, so 2345 m becomes 2.345 and is passed to
		// Utils.round with 1. Values from just above 0 up to 1000 are shown in metres, and 0 or
		// less shows the unknown-distance text.
		if (object.getDistanceInMeters() > 1000) {								
			holder.distanceTV.setText(mContext.getResources().getString(R.string.distance_km_from_me,
					(float)(Utils.round((object.getDistanceInMeters() / 1000.0), 1))));
		} else if (object.getDistanceInMeters() > 0) {								
			holder.distanceTV.setText(mContext.getResources().getString(R.string.distance_m_from_me,
					(float)(Utils.round(object.getDistanceInMeters(), 1))));
		} else {
			holder.distanceTV.setText(R.string.distance_km_not_sure);
		}
				
		// The loading image and CENTER scale are set first, so a reused row never keeps showing a
		// previous item's picture.
		holder.pictureIV.setImageResource(R.drawable.loading);
		/* Set the image view scale type back */
		holder.pictureIV.setScaleType(ImageView.ScaleType.CENTER);  
		
		// Items without a picture URL are fetched by object id as hostels; items with a URL use
		// their own object type and that URL.
		if (object.getPicUrl() == null) {
			fetchPictureByIdAsync(object, holder.pictureIV);
		} else {
			fetchPictureByUrlAsync(object, holder.pictureIV);
		}
		
		holder.priceTV.setText(mContext.getResources().getString(R.string.sym_price, object.getPrice()));
		
		holder.ratingBar.setRating(Utils.score2Rating(object.getEvaluatedScore()));
				
		return convertView;
	}

	
	private void fetchPictureByUrlAsync(HostelAbstract object, 
			final ImageView imgView) {
		// The numeric object type is used as an index into ObjectType.values(), so a value outside
		// the enum's range throws here, before the try.
		ObjectType objType = ObjectType.values()[object.getObjectType()];
		try {
			Bitmap bitmap = mFetcher.fetchCachedHeadPhoto(objType, object.getObjectId(), object.getPicUrl());
			// A cached bitmap is shown cropped and kept as the tag for later recycling; a null
			// result shows the default image without starting a download.
			if (bitmap != null) {
				imgView.setImageBitmap(bitmap);
				imgView.setTag(bitmap);
	
				/* Set the image view scale type back */
				imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
			} else {
				imgView.setImageResource(R.drawable.default_xiaoyao_img);
			}
		} catch (Exception e) {		
			// Reached when the cache lookup throws. The observer is added before fetchUrl, so a
			// completion reported during that call still reaches it, and it removes itself once
			// called.
			RemoteResourceManager.PictureFetchObserver observer = 
					new RemoteResourceManager.PictureFetchObserver(object.getObjectId(), object.getPicUrl()) {
	
				@Override
				public void fetchCompleted(Observable observable, FetchResult result) {

					logger.debug("fetchCompleted " + result.getId() + "," + result.isSuccess());
					observable.deleteObserver(this);

					if (result.isSuccess()) {
						// notifyDataSetChanged is posted to the UI thread; rebinding the rows
						// calls getView, which repeats the cache lookup.
						mContext.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								notifyDataSetChanged();
							}
						});
					}
				}			
			};
	
			mFetcher.addObserver(observer);
			boolean ret = mFetcher.fetchUrl(objType, object.getObjectId(), object.getPicUrl());
			// When fetchUrl returns false, the observer is removed at once so it does not stay
			// registered.
			if (!ret) {
				mFetcher.deleteObserver(observer);			
			}
		}
	}
	
	private void fetchPictureByIdAsync(HostelAbstract object, 
			final ImageView imgView) {
		try {
			// Same flow as fetchPictureByUrlAsync, but keyed only by object id, with the type
			// fixed to hostel.
			Bitmap bitmap = mFetcher.fetchCachedHeadPhoto(ObjectType.E_Hostel, object.getObjectId());
			if (bitmap != null) {
				imgView.setImageBitmap(bitmap);
				imgView.setTag(bitmap);
	
				/* Set the image view scale type back */
				imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
			} else {
				imgView.setImageResource(R.drawable.default_xiaoyao_img);
			}
		} catch (Exception e) {		
			RemoteResourceManager.PictureFetchObserver observer = 
					new RemoteResourceManager.PictureFetchObserver(object.getObjectId()) {
	
				@Override
				public void fetchCompleted(Observable observable, FetchResult result) {

					logger.debug("fetchCompleted " + result.getId() + "," + result.isSuccess());
					observable.deleteObserver(this);

					if (result.isSuccess()) {
						mContext.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								notifyDataSetChanged();
							}
						});
					}
				}			
			};
	
			mFetcher.addObserver(observer);
			boolean ret = mFetcher.fetch(ObjectType.E_Hostel, object.getObjectId());
			if (!ret) {
				mFetcher.deleteObserver(observer);			
			}
		}
	}
}
