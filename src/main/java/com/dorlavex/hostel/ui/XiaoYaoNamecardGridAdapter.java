/*
 * Feeds a grid of namecards sorted by city, each cell showing name, address, phone and a head
 * photo from the fetcher's cache. The base adapter keeps a single list, and setDataSource copies
 * new items into it and sorts them. If reading the cached photo throws, getView registers a
 * one-shot observer and starts a fetch, refreshing the grid when that fetch succeeds.
 */
package com.dorlavex.hostel.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlavex.hostel.FetchResult;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.RemoteResourceManager;
import com.dorlavex.hostel.XiaoYaoNamecard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observable;

import org.apache.log4j.Logger;

public class XiaoYaoNamecardGridAdapter extends BaseListAdapter<XiaoYaoNamecard> {

    private final Logger logger = Logger.getLogger(XiaoYaoNamecardGridAdapter.class);

    private RemoteResourceManager mFetcher;
    private Context mContext;

    public XiaoYaoNamecardGridAdapter(Context context, RemoteResourceManager fetcher) {
        super();
        this.mContext = context;
        this.mFetcher = fetcher;
        // Gives the base an empty list so setDataSource can always fetch and refill it.
        super.setDataSource(new ArrayList<XiaoYaoNamecard>());
    }

    /**
     * Copies the caller's items into the adapter's own list instead of keeping the caller's list;
     * null clears the grid. The result is sorted by city in ascending order.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setDataSource(ArrayList<XiaoYaoNamecard> dataSource) {
        logger.debug("setDataSource ");

        ArrayList<XiaoYaoNamecard> dataSources = (ArrayList<XiaoYaoNamecard>) super.getDataSource();
        dataSources.clear();
        if (null != dataSource) {
            dataSources.addAll(dataSource);
        }
        sortByCity(dataSources, true);
        super.setDataSource(dataSources);
    }

    /**
     * Compares cities ignoring case, and asc false swaps the operands to reverse the order; lists
     * of fewer than two items are left as they are.
     */
    public void sortByCity(ArrayList<XiaoYaoNamecard> dataSource, final boolean asc) {
        logger.debug("sortByCity ");
        if (null != dataSource && dataSource.size() > 1) {
            Collections.sort(dataSource, new Comparator<XiaoYaoNamecard>() {

                @Override
                public int compare(XiaoYaoNamecard lhs, XiaoYaoNamecard rhs) {
                    return asc ? lhs.getCity().compareToIgnoreCase(rhs.getCity()) :
                                  rhs.getCity().compareToIgnoreCase(lhs.getCity());
                }
                
            });
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        logger.debug("getView " + position);
        ViewHolder holder;

        // New cells get a ViewHolder stored as their tag, and recycled cells reuse it to skip the
        // lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.xiaoyao_namecard_item_layout, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.addressTV = (TextView) convertView.findViewById(R.id.address_tv);
            holder.phoneTV = (TextView) convertView.findViewById(R.id.phone_tv);
            holder.pictureIV = (ImageView) convertView.findViewById(R.id.picture_iv);
            holder.nameTV = (TextView) convertView.findViewById(R.id.name_tv);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        XiaoYaoNamecard namecard = (XiaoYaoNamecard) super.getItem(position);
        holder.nameTV.setText(namecard.getName());
        holder.nameTV.setSelected(true);
        
        // The loading image shows first and is replaced by the cached photo, cropped to fill, or
        // by the default image when the cache returns null.
        holder.pictureIV.setImageResource(R.drawable.loading);
        holder.pictureIV.setScaleType(ImageView.ScaleType.CENTER);
        try {
            Bitmap photo = mFetcher.fetchCachedHeadPhoto(namecard.getObjectType(), namecard.getXiaoYaoId());
            if (null != photo) {
                holder.pictureIV.setImageBitmap(photo);
                holder.pictureIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                holder.pictureIV.setImageResource(R.drawable.default_xiaoyao_img);
            }
        } catch (Exception e) {
            // Only a failing cache read starts a fetch; the observer removes itself after its one
            // callback and refreshes the grid only on success, so the next getView reads the cache
            // again.
            RemoteResourceManager.PictureFetchObserver observer = new RemoteResourceManager.PictureFetchObserver(namecard.getXiaoYaoId()) {

                @Override
                public void fetchCompleted(Observable observable, FetchResult result) {
                    logger.debug("fetchCompleted " + result.getId() + "," + result.isSuccess());
                    observable.deleteObserver(this);
                    if (result.isSuccess()) {
                        notifyDataSetChanged();
                    }
                }
            };
            mFetcher.addObserver(observer);
            // When fetch returns false, the observer is removed at once, since no callback will
            // come for it.
            if (!mFetcher.fetch(namecard.getObjectType(), namecard.getXiaoYaoId())) {
                mFetcher.deleteObserver(observer);
            }
        }

        holder.addressTV.setText(namecard.getAddress());
        holder.phoneTV.setText(namecard.getPhone());

        return convertView;
    }

    private class ViewHolder {
        TextView addressTV;
        TextView phoneTV;
        ImageView pictureIV;
        TextView nameTV;
    }
}
