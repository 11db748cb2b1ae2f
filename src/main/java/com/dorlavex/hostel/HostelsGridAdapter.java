package com.dorlavex.hostel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvoria.common.ObjectType;
import com.solvoria.interface2.tourism.Hostel;
import com.dorlavex.hostel.providers.ObjectManager;
import com.dorlavex.hostel.ui.BaseListAdapter;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Grid of the user's hostels; each item is a hostel id (Long). The name comes from the hostel kept
 * in the local object cache, the id stands in while the hostel is not cached. Head photos come
 * from the cache or are fetched on demand.
 */
public class HostelsGridAdapter extends BaseListAdapter<Long> {
	private final Logger logger = Logger.getLogger(HostelsGridAdapter.class);

	private Activity mContext;
	private RemoteResourceManager mFetcher;

	public HostelsGridAdapter(Activity context) {
		mContext = context;
		mFetcher = ((MyBaseApplication) context.getApplication()).getPictureFetcher();
		super.setDataSource(new ArrayList<Long>());
	}

	/**
	 * Copies the ids into the adapter's own list; null empties the grid.
	 */
	public void setDataSource(Set<Long> hostels) {
		logger.debug("setDataSource");
		ArrayList<Long> ids = new ArrayList<Long>();
		if (hostels != null) {
			ids.addAll(hostels);
		}
		super.setDataSource(ids);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		logger.debug("getView " + position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item, null);
			holder = new ViewHolder();
			holder.iconIV = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.nameTV = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final long id = (Long) getItem(position);
		Hostel hostel = ObjectManager.get(mContext, id);
		holder.nameTV.setText(hostel != null ? hostel.getName() : String.valueOf(id));

		holder.iconIV.setImageResource(R.drawable.default_xiaoyao_img);
		// A cache miss throws; the photo is then fetched and the grid redrawn when it arrives.
		try {
			Bitmap photo = mFetcher.fetchCachedHeadPhoto(ObjectType.E_Hostel, id);
			if (photo != null) {
				holder.iconIV.setImageBitmap(photo);
			}
		} catch (Exception e) {
			RemoteResourceManager.PictureFetchObserver observer = new RemoteResourceManager.PictureFetchObserver(id) {
				@Override
				public void fetchCompleted(Observable observable, FetchResult result) {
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
			if (!mFetcher.fetch(ObjectType.E_Hostel, id)) {
				mFetcher.deleteObserver(observer);
			}
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView iconIV;
		TextView nameTV;
	}
}
