/*
 * Binds ticket summaries to list rows for the tickets screen. Each row shows a name, a formatted
 * price, an HTML-rendered description and a picture. getView reuses row views through a ViewHolder
 * kept in the row's tag, and stores the bitmap it last showed in the picture view's own tag so
 * that bitmap can be recycled on the next bind. Pictures come from the shared
 * RemoteResourceManager: a cached one is shown at once, otherwise a one-shot observer is
 * registered and the download started, and a successful result rebinds the list from cache on the
 * UI thread.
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
import com.dorlavex.hostel.FetchResult;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.RemoteResourceManager;
import com.dorlavex.hostel.ui.BaseListAdapter;
import com.dorlavex.hostel.ui.OtaTicketAbstract;
import com.dorlavex.hostel.ui.OtaTicketsActivity;

import java.util.ArrayList;
import java.util.Observable;

import org.apache.log4j.Logger;

public class OtaTicketsListAdapter extends BaseListAdapter<OtaTicketAbstract> {

	private final Logger logger = Logger.getLogger(OtaTicketsListAdapter.class);
	/**
	 * Last list accepted by setDataSource; it stays unset until the first non-null list arrives,
	 * since the constructor hands the base class its own empty list.
	 */
	private ArrayList<OtaTicketAbstract> mData;
	private OtaTicketsActivity mContext;
	private RemoteResourceManager mFetcher;

	public OtaTicketsListAdapter(OtaTicketsActivity context, RemoteResourceManager fetcher) {
		logger.debug("LocalServiceListAdapter c-tor");
		mContext = context;
		mFetcher = fetcher;
		super.setDataSource(new ArrayList<OtaTicketAbstract>());
	}

	@Override
	public void setDataSource(ArrayList<OtaTicketAbstract> data) {
		logger.debug("setDataSource ");
		if (data == null) {
			logger.error("@ERROR# null data." + data);
		} else {
			mData = data;
			super.setDataSource(mData);
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		logger.debug("getView " + position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.ota_tickets_list_item_layout, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.pictureIV = (ImageView)convertView.findViewById(R.id.picture_iv);
			holder.nameTV = (TextView)convertView.findViewById(R.id.name_tv);
			holder.priceTV = (TextView)convertView.findViewById(R.id.price_tv);
			holder.descriptionTV = (TextView)convertView.findViewById(R.id.description_tv);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		// The tag holds the bitmap this view showed for its previous position; the tag is cleared
		// before recycle so a recycled bitmap is never found there again.
		if (holder.pictureIV.getTag() != null) {
			Bitmap lastPicBitmap = (Bitmap)holder.pictureIV.getTag();
			holder.pictureIV.setTag(null);
			lastPicBitmap.recycle();
		}

		OtaTicketAbstract ota = (OtaTicketAbstract)super.getItem(position);
		holder.nameTV.setText(ota.getName());
		holder.priceTV.setText(mContext.getResources().getString(R.string.sym_price, ota.getPrice()));
		holder.descriptionTV.setText(Html.fromHtml(ota.getDescription()));
		holder.pictureIV.setImageResource(R.drawable.loading);
		holder.pictureIV.setScaleType(ImageView.ScaleType.CENTER);
		String picUrl = ota.getPicUrl();
		ObjectType objType = ObjectType.E_SceneryTicket;
		// Stays -1 when getPkgId is not a parseable long, because the parse exception is
		// swallowed.
		long pkgIdValue = -1;
		try {
			pkgIdValue = Long.parseLong(ota.getPkgId());
		} catch (Exception e) {
		}

		try {
			Bitmap bitmap = mFetcher.fetchCachedHeadPhoto(objType, pkgIdValue, picUrl);
			if (bitmap != null) {
				holder.pictureIV.setImageBitmap(bitmap);
				holder.pictureIV.setTag(bitmap);
				holder.pictureIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				holder.pictureIV.setImageResource(R.drawable.default_xiaoyao_img);
			}
		} catch (Exception e) {
			// Not cached: fetch it and refresh the list once it arrives
			RemoteResourceManager.PictureFetchObserver observer = new RemoteResourceManager.PictureFetchObserver(pkgIdValue, picUrl) {
				public void fetchCompleted(Observable observable, FetchResult result) {
					logger.debug("fetchCompleted " + result.getId() + "," + result.isSuccess());
					// Removes itself first so one fetch notifies this adapter at most once.
					observable.deleteObserver(this);
					if (result.isSuccess()) {
						// Adapter notifications must happen on the UI thread, so the refresh is
						// posted to the activity; the rebind then finds the picture in the cache.
						mContext.runOnUiThread(new Runnable() {
							public void run() {
								OtaTicketsListAdapter.this.notifyDataSetChanged();
							}
						});
					}
				}
			};
			mFetcher.addObserver(observer);
			// When fetchUrl returns false, the observer is unregistered at once so it is not left
			// waiting for a completion.
			if (!mFetcher.fetchUrl(objType, pkgIdValue, picUrl)) {
				mFetcher.deleteObserver(observer);
			}
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView pictureIV;
		TextView nameTV;
		TextView priceTV;
		TextView descriptionTV;
	}
}
