/*
 * Binds mixed search results, each an AbstractBase, to rows that show a picture, a type label and
 * a name. The object's numeric type selects an ObjectType, which drives both the label text from
 * Utils.chineseValue and the key used with the RemoteResourceManager picture cache. Rows are
 * reused through a ViewHolder. Pictures follow a cache-or-fetch path: a cache miss registers a
 * one-shot observer, and a successful download refreshes the whole list on the UI thread.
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
import com.solvoria.interface2.tourism.AbstractBase;
import com.dorlavex.hostel.FetchResult;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.RemoteResourceManager;
import com.dorlavex.hostel.ui.BaseListAdapter;
import com.dorlavex.hostel.util.Utils;

import java.util.ArrayList;
import java.util.Observable;

import org.apache.log4j.Logger;

public class SearchDetailListAdapter extends BaseListAdapter<AbstractBase> {

	private final Logger logger = Logger.getLogger(SearchDetailListAdapter.class);
	private ArrayList<AbstractBase> mData;
	private Activity mContext;
	private RemoteResourceManager mFetcher;

	public SearchDetailListAdapter(Activity context, RemoteResourceManager fetcher) {
		logger.debug("LocalServiceListAdapter c-tor");
		mContext = context;
		mFetcher = fetcher;
		super.setDataSource(new ArrayList<AbstractBase>());
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		logger.debug("getView " + position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.search_detail_list_item_layout, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.pictureIV = (ImageView)convertView.findViewById(R.id.picture_iv);
			holder.typeTV = (TextView)convertView.findViewById(R.id.type_tv);
			holder.nameTV = (TextView)convertView.findViewById(R.id.name_tv);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		// Recycles the bitmap bound to this view on its last use before the row is shown for a new
		// position.
		if (holder.pictureIV.getTag() != null) {
			Bitmap lastPicBitmap = (Bitmap)holder.pictureIV.getTag();
			holder.pictureIV.setTag(null);
			lastPicBitmap.recycle();
		}

		AbstractBase ab = (AbstractBase)super.getItem(position);
		holder.nameTV.setText(ab.getName());
		holder.pictureIV.setImageResource(R.drawable.loading);
		holder.pictureIV.setScaleType(ImageView.ScaleType.CENTER);
		// getObjectType is used as an ordinal index; a value outside the enum's range throws here,
		// outside the try block.
		ObjectType objType = ObjectType.values()[ab.getObjectType()];
		holder.typeTV.setText(Utils.chineseValue(objType));
		String picUrl = ab.getPicUrl();
		try {
			// The cache key is the type plus the object's id and picture URL. A null result shows
			// the default image instead of the loading one.
			Bitmap bitmap = mFetcher.fetchCachedHeadPhoto(objType, ab.getObjectId(), picUrl);
			if (bitmap != null) {
				holder.pictureIV.setImageBitmap(bitmap);
				holder.pictureIV.setTag(bitmap);
				holder.pictureIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				holder.pictureIV.setImageResource(R.drawable.default_xiaoyao_img);
			}
		} catch (Exception e) {
			// Not cached: fetch it and refresh the list once it arrives
			RemoteResourceManager.PictureFetchObserver observer = new RemoteResourceManager.PictureFetchObserver(ab.getObjectId(), picUrl) {
				public void fetchCompleted(Observable observable, FetchResult result) {
					logger.debug("fetchCompleted " + result.getId() + "," + result.isSuccess());
					// Deregistering inside the callback keeps this observer from firing again for
					// later fetches.
					observable.deleteObserver(this);
					if (result.isSuccess()) {
						mContext.runOnUiThread(new Runnable() {
							public void run() {
								SearchDetailListAdapter.this.notifyDataSetChanged();
							}
						});
					}
				}
			};
			mFetcher.addObserver(observer);
			// If the fetch cannot be started, the observer is dropped so it is not left
			// registered.
			if (!mFetcher.fetchUrl(objType, ab.getObjectId(), picUrl)) {
				mFetcher.deleteObserver(observer);
			}
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView pictureIV;
		TextView nameTV;
		TextView typeTV;
	}
}
