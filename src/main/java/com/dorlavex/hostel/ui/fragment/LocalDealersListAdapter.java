/*
 * Lists dealers as rows with name, score, price, distance and a picture, ordered nearest first.
 * setData copies incoming items into the base adapter's own list, casting each to DealerAbstract,
 * and sortByDistance orders that list before it becomes the data source. getView binds each row
 * through a ViewHolder, formats the distance in kilometres or metres, and loads the picture from
 * the RemoteResourceManager cache, registering a one-shot observer to fetch it and redraw the list
 * on a miss.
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
import com.solvoria.interface2.tourism.DealerAbstract;
import com.dorlavex.hostel.FetchResult;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.RemoteResourceManager;
import com.dorlavex.hostel.ui.BaseListAdapter;
import com.dorlavex.hostel.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Observable;

import org.apache.log4j.Logger;

public class LocalDealersListAdapter 
extends BaseListAdapter<DealerAbstract>
{
    private final Logger logger = Logger.getLogger(LocalDealersListAdapter.class);
    private Activity mContext;
    private RemoteResourceManager mFetcher;

    /**
     * Gives the base adapter an empty list up front, which setData later reads back and refills.
     */
    public LocalDealersListAdapter(Activity context,RemoteResourceManager fetcher){
        logger.debug("LocalServiceListAdapter c-tor");
        this.mContext = context;
        this.mFetcher = fetcher;

        super.setDataSource(new ArrayList<DealerAbstract>());
    }

    /**
     * Null input is logged and ignored. Otherwise the base adapter's current list is cleared and
     * refilled, so earlier data is replaced; an element that is not a DealerAbstract fails the
     * cast with a ClassCastException.
     */
    public void setData(ArrayList<AbstractBase> data) {

        logger.debug("setDataSource ");
        if(data == null){
            logger.error("@ERROR# null data." + data);
            return;
        }
        
        ArrayList<DealerAbstract> dataSources = super.getDataSource();
        dataSources.clear();
        
        Iterator<AbstractBase> it = data.iterator();
        while(it.hasNext()){
            dataSources.add((DealerAbstract)it.next());
        }
        
        sortByDistance(dataSources, true);
        super.setDataSource(dataSources);

    }
    
    
    /**
     * Sorts the list in place by getDistanceInMeters, nearest first when asc is true, so distances
     * 300, 1200, 50 become 50, 300, 1200. Lists of zero or one element are left as they are.
     */
    private void sortByDistance(final ArrayList<DealerAbstract> dataSource, final boolean asc){
        logger.debug("sortByDistance ");
        if(dataSource != null && dataSource.size()>1){
            Collections.sort(dataSource, new Comparator<DealerAbstract>() {
                @Override
                public int compare(DealerAbstract lhs, DealerAbstract rhs) {
                    return asc ? lhs.getDistanceInMeters()- rhs.getDistanceInMeters() :
                        rhs.getDistanceInMeters()- lhs.getDistanceInMeters();
                }
            });
        }
        super.setDataSource(dataSource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        logger.debug("getView " + position);
        ViewHolder holder = null;
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.local_dealer_list_item_layout, null);
            holder = new ViewHolder();
            convertView.setTag(holder);

            holder.distanceTV = (TextView)convertView.findViewById(R.id.distance_tv);

            holder.pictureIV = (ImageView)convertView.findViewById(R.id.picture_iv);
            
            holder.nameTV = (TextView)convertView.findViewById(R.id.name_tv);
            holder.scoreTV = (TextView)convertView.findViewById(R.id.score_tv);
            holder.priceTV= (TextView)convertView.findViewById(R.id.price_tv);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        // On a recycled row the bitmap kept in the picture's tag from its previous bind is
        // recycled and the tag cleared before the row shows another dealer.
        if(holder.pictureIV.getTag() != null){
            logger.debug("recycle last picture bitmap.");
            Bitmap lastPicBitmap = (Bitmap)holder.pictureIV.getTag();
            holder.pictureIV.setTag(null);
            lastPicBitmap.recycle();
            logger.debug("recycle last picture bitmap done.");
        }

        
        DealerAbstract dealer = (DealerAbstract) super.getItem(position);
       
        
        holder.nameTV.setText(dealer.getName());

        // A score of zero or below is shown as no data rather than as a number.
        if(dealer.getEvaluatedScore() > 0){
            holder.scoreTV.setText(String.valueOf(dealer.getEvaluatedScore()));
        }else{
            holder.scoreTV.setText(R.string.no_data);
        }

        
               // The price is inserted into the sym_price format string.
               holder.priceTV.setText(mContext.getResources().getString(R.string.sym_price,dealer.getPrice()));

         // Metres are converted to kilometres: above 200 km or below zero shows an
         // uncertain-distance text, above 1 km shows kilometres rounded to one place, otherwise
         // metres. 1540 m gives 1.54 and the kilometre text; 800 m and exactly 1000 m (1.0 is not
         // above 1) give the metre text.
         double distance = dealer.getDistanceInMeters()/1000.0;
         if(distance >200 || distance <0){
              holder.distanceTV.setText(R.string.distance_km_not_sure);
          }else if(distance > 1){
              holder.distanceTV.setText(mContext.getResources().getString(R.string.distance_km_from_me, Utils.round(distance, 1)));
          }else{
              holder.distanceTV.setText(mContext.getResources().getString(R.string.distance_m_from_me, Utils.round(dealer.getDistanceInMeters(), 1)));
          }

        // Loading placeholder, centred; a dealer with a null picture URL keeps it and no lookup is
        // made.
        holder.pictureIV.setImageResource(R.drawable.loading);
        holder.pictureIV.setScaleType(ImageView.ScaleType.CENTER);
            
        final String picUrl = dealer.getPicUrl();
        if(picUrl != null){
            try{
                // On a hit the bitmap is stored in the tag so the next rebind recycles it and is
                // shown cropped to fill; a null result shows the default image.
                Bitmap bitmap = mFetcher.fetchCachedHeadPhoto(ObjectType.E_Dealer, dealer.getObjectId(), dealer.getPicUrl());
                if(bitmap != null){
                    holder.pictureIV.setImageBitmap(bitmap);
                    holder.pictureIV.setTag(bitmap);
                    holder.pictureIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }else{
                    holder.pictureIV.setImageResource(R.drawable.default_xiaoyao_img);
                }
            }catch(Exception e){
                // Not cached yet: fetch it and refresh the list once it arrives
                RemoteResourceManager.PictureFetchObserver observer = new RemoteResourceManager.PictureFetchObserver(dealer.getObjectId(), picUrl){
                    // Deregisters itself so it acts once, then on success runs
                    // notifyDataSetChanged on the UI thread, which makes getView repeat the cache
                    // lookup.
                    public void fetchCompleted(Observable observable, FetchResult result) {
                        logger.debug("fetchCompleted " + result.getId() +"," +result.isSuccess());
                        observable.deleteObserver(this);
                        if(result.isSuccess()){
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
                // If the fetch is not started the observer is removed immediately instead of
                // staying registered.
                if(! mFetcher.fetchUrl(ObjectType.E_Dealer, dealer.getObjectId(), picUrl)){
                    mFetcher.deleteObserver(observer);    
                }
            }

        }

        
        return convertView;
    }
    
    

    
    /**
     * Child views of one row, kept in the row's tag so they are looked up only when the row is
     * inflated.
     */
    private class ViewHolder {
        TextView nameTV;
        TextView scoreTV;
        TextView priceTV;
        
        ImageView pictureIV;
        TextView distanceTV;
    }
    

}
