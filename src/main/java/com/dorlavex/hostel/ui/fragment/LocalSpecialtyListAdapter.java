/*
 * Shows specialty entries as list rows and lets the user narrow them to one xian by tapping a
 * row's xian label. The adapter keeps the last full list in mData and the active xian in filter;
 * setDataSource and filtCity both derive the visible list from these two fields and hand it to the
 * base adapter. getView binds a row from the visible list and shows the photo from mFetcher's
 * cache when there is one. When the cache lookup throws, it registers a one-shot observer and
 * starts a download, and a successful download redraws the list so the cache lookup runs again.
 */
package com.dorlavex.hostel.ui.fragment;

import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvoria.common.ObjectType;
import com.solvoria.interface2.tourism.SpecialtyAbstract;
import com.dorlavex.hostel.FetchResult;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.RemoteResourceManager;
import com.dorlavex.hostel.ui.BaseListAdapter;
import com.dorlavex.hostel.ui.LocalSpecialtiesActivity;

import java.util.ArrayList;
import java.util.Observable;

import org.apache.log4j.Logger;

public class LocalSpecialtyListAdapter extends BaseListAdapter<SpecialtyAbstract> {
	private final Logger logger = Logger.getLogger(LocalSpecialtyListAdapter.class);
	private LocalSpecialtiesActivity mContext;
	private ArrayList<SpecialtyAbstract> mData;
	private RemoteResourceManager mFetcher;
	 
	/**
	 * It persists across setDataSource calls and is compared case-insensitively, so a refreshed
	 * list is filtered on the same xian.
	 */
	private String filter;	//xian currently filtered on, or null for all
	
	/**
	 * The base adapter starts with an empty list so the list view can draw before data arrives;
	 * mData stays null, so filtCity does nothing until setDataSource has been called.
	 */
	public LocalSpecialtyListAdapter(LocalSpecialtiesActivity context, RemoteResourceManager fetcher) {
		logger.debug("LocalServiceListAdapter c-tor");
		mContext = context;
		mFetcher = fetcher;
		super.setDataSource(new ArrayList<SpecialtyAbstract>());
	}

	/**
	 * Builds a new list of the entries whose xian equals the argument ignoring case, so "Lijiang"
	 * also matches "LIJIANG", and tells the activity's header bar about the change; entries with a
	 * null xian never match, and null as the argument restores the full list.
	 */
	private void filtCity(String xian) {
		if (mData != null) {
			if (xian == null) {	//show all
				super.setDataSource(mData);
				filter = null;
				mContext.updateHeaderBar(null);	//cancel the filter
			} else {
				ArrayList<SpecialtyAbstract> filters = new ArrayList<SpecialtyAbstract> ();
				for (SpecialtyAbstract sa : mData) {
					if (xian.equalsIgnoreCase(sa.getXian())) {
						filters.add(sa);
					}
				}
				super.setDataSource(filters);
				filter = xian;
				mContext.updateHeaderBar(filter);
			}
		}
	}
	
	@Override
	public void setDataSource(ArrayList<SpecialtyAbstract> data) {
		logger.debug("setDataSource ");
		if (data == null) {
			logger.error("@ERROR# null data." + data);
		} else {			
			mData = data;
			
			if (filter == null) {
				super.setDataSource(mData);
			} else {
				filtCity(filter);
			}
		}
	}
	
	/**
	 * Holds a row's child views and is stored as the row's tag, so recycled rows skip
	 * findViewById.
	 */
	private class ViewHolder {
		ImageView pictureIV;
		TextView typeTV,xianTV;
		TextView nameTV;
		TextView introductionTV;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		logger.debug("getView " + position);
		
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.local_specialty_list_item_layout, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.pictureIV = (ImageView) convertView.findViewById(R.id.picture_iv);
			holder.typeTV = (TextView) convertView.findViewById(R.id.type);
			holder.xianTV = (TextView) convertView.findViewById(R.id.xian);
			holder.nameTV = (TextView) convertView.findViewById(R.id.name_tv);
			holder.introductionTV = (TextView) convertView.findViewById(R.id.introduction_tv);
			
			// The listener is attached once per inflated row but reads the xian from the view's
			// tag, which every bind resets, so it always acts on the row currently shown; tapping
			// the active xian clears the filter and any other xian replaces it.
			holder.xianTV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
	
					String xian = (String)v.getTag();
					if (xian.equalsIgnoreCase(filter)) {	//remove filter
						filtCity(null);
					} else {	//update filter
						filtCity(xian);
					}					
				}
			});
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The image view's tag holds the bitmap this adapter last put there; it is cleared and
		// recycled before the row shows another item.
		if (holder.pictureIV.getTag() != null) {	//recycle previous picture resource
			Bitmap lastPicBitmap = (Bitmap) holder.pictureIV.getTag();	
			holder.pictureIV.setTag(null);
			lastPicBitmap.recycle();
		}
		
		SpecialtyAbstract specialty = (SpecialtyAbstract) super.getItem(position);
		holder.nameTV.setText(specialty.getName());
		holder.introductionTV.setText(specialty.getDescription());
		
		// Html.fromHtml renders the <u> tag, so the category and xian appear underlined.
		String html_type = "<u>" + specialty.getCategory() + "</u>";
		holder.typeTV.setText(Html.fromHtml(html_type));
		
		String html_xian = "<u>" + specialty.getXian() + "</u>";
		holder.xianTV.setText(Html.fromHtml(html_xian));
		
		holder.pictureIV.setImageResource(R.drawable.loading);
		holder.pictureIV.setScaleType(ImageView.ScaleType.CENTER);
		
		// The xian tag is what the click listener above reads.
		holder.typeTV.setTag(specialty.getCategory());
		holder.xianTV.setTag(specialty.getXian());
		
		String picUrl = specialty.getPicUrl();
		// The integer object type is used as an ordinal index into ObjectType.values().
		ObjectType objType = ObjectType.values()[specialty.getObjectType()];			
		// A null bitmap means no cached photo and shows the default image; only an exception leads
		// to the remote fetch below.
		try {
			Bitmap bitmap = mFetcher.fetchCachedHeadPhoto(objType, specialty.getObjectId(), picUrl);
			if (bitmap != null) {
				holder.pictureIV.setImageBitmap(bitmap);
				holder.pictureIV.setTag(bitmap);
				holder.pictureIV.setScaleType(ImageView.ScaleType.CENTER_CROP);				
			} else {	//no cached picture, show the default one
				holder.pictureIV.setImageResource(R.drawable.default_xiaoyao_img);						
			}
		} catch (Exception e) {
			// The observer removes itself on its first update, and on success it posts
			// notifyDataSetChanged to the UI thread, so getView runs again and can find the photo
			// in the cache.
			RemoteResourceManager.PictureFetchObserver observer = new RemoteResourceManager.PictureFetchObserver(specialty.getObjectId(), picUrl) {

				@Override
				public void fetchCompleted(Observable observable, FetchResult result) {
					logger.debug("fetchCompleted " + result.getId() + "," + result.isSuccess());
					observable.deleteObserver(this); // delete self after receiving update;
					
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
			// If the fetch cannot be started, the observer is removed so it does not stay
			// registered.
			if (!mFetcher.fetchUrl(objType, specialty.getObjectId(), picUrl)) {	// failed error
				mFetcher.deleteObserver(observer);
			}
		}			
		return convertView;
	}

}
