/*
 * Builds the rows of a list of scenery ticket summaries, showing name, distance, price, a star
 * rating drawn as letters, and a picture. Rows are reused through a ViewHolder kept in the row's
 * tag. The bitmap last placed in a row is kept in the picture view's tag so that it can be
 * recycled when the row is reused. Pictures come from the RemoteResourceManager cache. When that
 * lookup throws, a fetch starts with a one-shot observer, and after a successful download the
 * whole list is redrawn.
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
import com.solvoria.interface2.tourism.SceneryTicketAbstract;
import com.dorlavex.hostel.FetchResult;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.RemoteResourceManager;
import com.dorlavex.hostel.ui.BaseListAdapter;
import com.dorlavex.hostel.util.Utils;

import java.util.ArrayList;
import java.util.Observable;

import org.apache.log4j.Logger;

public class LocalSceneryTicketListAdapter extends BaseListAdapter<SceneryTicketAbstract> {
    private final Logger logger = Logger.getLogger(LocalSceneryTicketListAdapter.class);
    private Activity mContext;
    private Gps mPoint;
    private RemoteResourceManager mFetcher;

    private class ViewHolder {
        TextView nameTV;
        TextView priceTV;
        TextView distanceTV;
        TextView starsTV;
        ImageView pictureIV;
    }

    public LocalSceneryTicketListAdapter(Activity context, Gps point, RemoteResourceManager fetcher) {
        logger.debug("LocalServiceListAdapter c-tor");
        this.mContext = context;
        this.mFetcher = fetcher;
        this.mPoint = point;
        // Starts with an empty data source so the list can be attached before any reply has
        // arrived.
        this.setDataSource(new ArrayList<SceneryTicketAbstract>());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        logger.debug("getView " + position);
        ViewHolder holder = null;
        // A new row is inflated and its child views looked up once; reused rows get them from the
        // ViewHolder in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.local_scenery_ticket_list_item_layout, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.distanceTV = (TextView) convertView.findViewById(R.id.distance_tv);
            holder.priceTV = (TextView) convertView.findViewById(R.id.price_tv);
            holder.pictureIV = (ImageView) convertView.findViewById(R.id.picture_iv);
            holder.nameTV = (TextView) convertView.findViewById(R.id.name_tv);
            holder.starsTV = (TextView) convertView.findViewById(R.id.AAA_tv);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only bitmaps taken from the cache are stored in this tag, so the previous item's bitmap
        // is recycled before the row shows another item; clearing the tag first stops the same
        // bitmap being recycled twice.
        if (holder.pictureIV.getTag() != null) {
            Bitmap lastPicBitmap = (Bitmap) holder.pictureIV.getTag();
            holder.pictureIV.setTag(null);
            lastPicBitmap.recycle();
        }

        // Refresh content
        SceneryTicketAbstract object = (SceneryTicketAbstract) super.getItem(position);
        holder.nameTV.setText(object.getName());

        // Example: 2345 m gives 2.345 and uses the kilometre string; 640 m gives 0.64 and uses the
        // metre string with the raw meter value; 0 or less shows the not-sure text.
        double distance = object.getDistanceInMeters() / 1000.0;
        if (distance > 1.0) {
            holder.distanceTV.setText(mContext.getResources().getString(
                    R.string.distance_km_from_me, Utils.round(distance, 1)));
        } else if (distance > 0) {
            holder.distanceTV.setText(mContext.getResources().getString(
                    R.string.distance_m_from_me, Utils.round(object.getDistanceInMeters(), 1)));
        } else {
            holder.distanceTV.setText(R.string.distance_km_not_sure);
        }

        // Set price
        holder.priceTV.setText(mContext.getResources().getString(R.string.sym_price, object.getPrice()));

        // Set stars
        if (object.getStars() > 0) {
            holder.starsTV.setVisibility(View.VISIBLE);
            // One "A" per star, as the scenic spot's own screen shows it: getStars() of 3 yields "AAA".
            String aaa = "";
            for (int count = 0; count < object.getStars(); count++) {
                aaa += "A";
            }
            holder.starsTV.setText(aaa);
        } else {
            holder.starsTV.setVisibility(View.GONE);
        }

        // The loading image is set before the lookup, so a reused row never keeps the previous
        // item's picture.
        holder.pictureIV.setImageResource(R.drawable.loading);
        holder.pictureIV.setScaleType(ImageView.ScaleType.CENTER);
        // Refresh head photo
        final String picUrl = object.getPicUrl();
        // getObjectType() indexes ObjectType.values(), so it must be a valid ordinal; this lookup
        // sits outside the try.
        ObjectType objType = ObjectType.values()[object.getObjectType()];
        try {
            Bitmap bitmap = this.mFetcher.fetchCachedHeadPhoto(objType, object.getObjectId(), picUrl);
            if (bitmap != null) {
                holder.pictureIV.setImageBitmap(bitmap);
                // Tagging the bitmap lets the next reuse of this row recycle it.
                holder.pictureIV.setTag(bitmap);
                holder.pictureIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                // A null result from the cache shows the default image and does not start a fetch;
                // only an exception leads to the download path below.
                holder.pictureIV.setImageResource(R.drawable.default_xiaoyao_img);
            }
        } catch (Exception e1) {
            // Not cached yet: fetch it and refresh the list when done
            RemoteResourceManager.PictureFetchObserver fetchObserver =
                    new RemoteResourceManager.PictureFetchObserver(object.getObjectId(), picUrl) {
                @Override
                public void fetchCompleted(Observable observable, final FetchResult result) {
                    logger.debug("fetchCompleted " + result.getId() + "," + result.isSuccess());
                    // The observer removes itself on its first completion, whether the fetch
                    // succeeded or not.
                    observable.deleteObserver(this);
                    if (result.isSuccess()) {
                        // The refresh is posted to the UI thread, where adapter changes must
                        // happen; the redraw calls getView again, which retries the cached lookup.
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LocalSceneryTicketListAdapter.this.notifyDataSetChanged();
                            }
                        });
                    }
                }
            };
            // The observer is registered before the fetch starts; if fetchUrl returns false it is
            // removed at once so it does not stay attached.
            this.mFetcher.addObserver(fetchObserver);
            boolean ret = this.mFetcher.fetchUrl(objType, object.getObjectId(), picUrl);
            if (ret == false) {
                this.mFetcher.deleteObserver(fetchObserver);
            }
        }

        return convertView;
    }
}
