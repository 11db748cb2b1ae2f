/*
 * Displays History entries as rows with name, type, city, a relative time and a picture, and lets
 * the user narrow the list by tapping a row's type or city. setHistories appends incoming entries
 * to mData, the full collection, then reapplies whichever filter is active, handing the base
 * adapter either a filtered copy or mData itself as its data source. getView binds rows through a
 * ViewHolder, and a tap on the underlined type or city toggles between filtering on that value and
 * showing everything. Pictures come from the RemoteResourceManager cache; on a miss a one-shot
 * observer starts a fetch and redraws the list when it succeeds.
 */
package com.dorlavex.hostel.ui.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvoria.common.ObjectType;
import com.dorlavex.hostel.FetchResult;
import com.dorlavex.hostel.History;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.RemoteResourceManager;
import com.dorlavex.hostel.ui.BaseListAdapter;
import com.dorlavex.hostel.util.StringFormatters;
import com.dorlavex.hostel.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

import org.apache.log4j.Logger;

public class HistoryListAdapter 
extends BaseListAdapter<History>
{
    private final Logger logger = Logger.getLogger(HistoryListAdapter.class);
    
    /**
     * Used to inflate rows, read string resources and post list refreshes onto the UI thread.
     */
    private Activity mContext;
    private RemoteResourceManager mFetcher;
    
    /**
     * Every entry received through setHistories; filtering never removes from it, it only builds
     * separate lists from it.
     */
    private ArrayList<History> mData = new ArrayList<History>();
    private HistoryFragment mFragment;
    
    /**
     * The active filter, kept so setHistories can reapply it to newly added entries; both null
     * means no filter, and when filtType is set it takes precedence over filtCity.
     */
    private ObjectType filtType = null;
    private String filtCity = null;
    
    /**
     * Starts the base adapter with an empty list so it has a data source before any histories
     * arrive.
     */
    public HistoryListAdapter(Activity context, HistoryFragment frag, RemoteResourceManager fetcher){
        logger.debug("LocalServiceListAdapter c-tor");
        this.mContext = context;
        this.mFetcher = fetcher;
        this.mFragment = frag;
        super.setDataSource(new ArrayList<History>());
    }
        
    /**
     * A null or empty city does nothing and leaves the current filter in place; otherwise the type
     * filter is dropped and entries are kept when their city matches ignoring case, so "beijing"
     * keeps entries whose city is "Beijing".
     */
    private void filterOnly(String city){
        if(TextUtils.isEmpty(city)) return;
        logger.debug("filterOnly " +city);
        filtType = null;
        filtCity = city;
        Iterator<History> it = mData.iterator();
        logger.debug("filterOnly2 " +city);
        ArrayList<History> filt = new ArrayList<History>();
        while(it.hasNext()){
            History h = it.next();
            if(filtCity.equalsIgnoreCase(h.getCity())){
                filt.add(h);
            }
        }
        logger.debug("data set size "+filt.size());
        super.setDataSource(filt);
    }
    
    /**
     * A null type is ignored; otherwise only entries whose type is the same object as the given
     * one are kept. filtCity is not touched here.
     */
    private void filterOnly(ObjectType type){
        if(type == null) return;
        logger.debug("filterOnly " +type);
        filtType = type;
        Iterator<History> it = mData.iterator();
        ArrayList<History> filt = new ArrayList<History>();
        while(it.hasNext()){
            History h = it.next();
            if(h.getType() == filtType){
                filt.add(h);
            }
        }
        super.setDataSource(filt);
    }
    
    /**
     * Passes mData itself, not a copy, so entries later appended by setHistories land in the list
     * the adapter is showing.
     */
    private void filterNone(){
        logger.debug("filterNone");
        filtType = null;
        filtCity = null;
        super.setDataSource( mData);
    }
    
    /**
     * Appends rather than replaces, so passing the same entries twice shows them twice; null input
     * is logged and ignored. The active filter is then rebuilt over the enlarged mData.
     */
    public void setHistories(List<History> data) {
        logger.debug("setHistories ");
        if(data == null){
            logger.error("@ERROR# null data." + data);
            return;
        }
        
        mData.addAll(data);
        if(this.filtType != null){
            filterOnly(filtType);
        }else if(this.filtCity != null){
            this.filterOnly(filtCity);
        }else{
            this.filterNone();
        }
       
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        logger.debug("getView " + position);
        ViewHolder holder = null;
        // A new row is inflated only when there is no recycled view. The click listeners attached
        // here read the tag of the clicked view at click time, so they stay correct after the row
        // is rebound to another entry.
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.history_list_item_layout, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            
            holder.timeTV = (TextView)convertView.findViewById(R.id.time_tv);
            holder.typeTV = (TextView)convertView.findViewById(R.id.type_tv);
            holder.typeTV.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Tapping the type already filtered on, or a view with no type tag, clears the
                    // filter; any other type switches the filter to it.
                    ObjectType type = (ObjectType)v.getTag();
                    if(type == null || type == filtType)
                        filterNone();
                    else
                        filterOnly(type);
                    
                }
            });
            
            holder.pictureIV = (ImageView)convertView.findViewById(R.id.picture_iv);
            holder.nameTV = (TextView)convertView.findViewById(R.id.name_tv);
            
            holder.cityTV = (TextView)convertView.findViewById(R.id.city_tv);
            holder.cityTV.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    String city = (String)v.getTag();
                    // Same toggle for cities: tapping the current city (ignoring case) or an
                    // untagged view clears the filter, any other city filters on it.
                    if(city == null || city.equalsIgnoreCase(filtCity))
                        filterNone();
                    else
                        filterOnly(city);
                }
            });
            
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        logger.debug("holder1");
        // On a recycled row, the bitmap stored in the picture's tag by the previous bind is
        // recycled and the tag cleared, so its pixel memory is released before the row shows
        // another entry.
        if(holder.pictureIV.getTag() != null){
            Bitmap lastPicBitmap = (Bitmap)holder.pictureIV.getTag();
            holder.pictureIV.setTag(null);
            lastPicBitmap.recycle();
        }
        logger.debug("holder2");
        History object = (History) super.getItem(position);
        logger.debug("holder3");
        
        holder.nameTV.setText(object.getName());
        logger.debug("holder4");
        
        // The type label comes from the string resource chosen by Utils.chineseValue and is
        // underlined with HTML; the raw type goes into the tag for the click handler.
        String htmlString="<u>" + mContext.getResources().getString(Utils.chineseValue(object.getType()))+"</u>";
        holder.typeTV.setText(Html.fromHtml(htmlString));
        holder.typeTV.setTag(object.getType());
        
        htmlString="<u>" +object.getCity()+"</u>";
        holder.cityTV.setText(Html.fromHtml(htmlString));
        // The raw city string is the tag the city click handler compares against filtCity.
        holder.cityTV.setTag(object.getCity());
 
        Calendar cal = Calendar.getInstance();
        long now = cal.getTime().getTime();
        long when = object.getTime();
        Date whenDate = new Date(when);
      // 86400000 ms is 24 hours. An entry under 24 hours old on the same day of the month shows
      // the today label plus the time; otherwise only the date with a suffix. At 08:00, an entry
      // from 23:00 the previous evening is 9 hours old but on a different day, so it gets the date
      // form.
      if(now - when < 86400000){
           int today =  cal.get(Calendar.DAY_OF_MONTH);
          // The same Calendar is reused: today's day is read first, then it is moved to the
          // entry's time to read that day.
          cal.setTime(whenDate);
           int thatday = cal.get(Calendar.DAY_OF_MONTH);
           if(today == thatday){
              String jinri = this.mContext.getResources().getString(R.string.jinri);
              holder.timeTV.setText( jinri +"," + StringFormatters.formatMinutes(whenDate));
          }else{
              String ri = this.mContext.getResources().getString(R.string.ri);
              holder.timeTV.setText( StringFormatters.formatDateOnly(whenDate) + ri);
          }
      }else{
          String ri = this.mContext.getResources().getString(R.string.ri);
          holder.timeTV.setText(StringFormatters.formatDateOnly(whenDate)+ ri);
      }

      // Placeholder shown until the cache lookup below replaces it.
      holder.pictureIV.setImageResource(R.drawable.loading);
      final String picUrl = object.getPictureUrl();
      try{
          // On a hit the bitmap is also stored in the tag so the next rebind of this row recycles
          // it; a null result shows the default image instead.
          Bitmap bitmap = mFetcher.fetchCachedHeadPhoto(object.getType(), object.getId(), picUrl);
          if(bitmap != null){
              holder.pictureIV.setImageBitmap(bitmap);
              holder.pictureIV.setTag(bitmap);
              holder.pictureIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
          }else{
              holder.pictureIV.setImageResource(R.drawable.default_xiaoyao_img);
              holder.pictureIV.setScaleType(ImageView.ScaleType.CENTER);
          }
      }catch(Exception e){
          // Not cached yet: fetch it and refresh the list once it arrives
          RemoteResourceManager.PictureFetchObserver observer = new RemoteResourceManager.PictureFetchObserver(object.getId(), picUrl){
              // The observer deregisters itself first so it acts once; on success
              // notifyDataSetChanged is run on the UI thread, which makes getView run again and
              // repeat the cache lookup.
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
          // If the fetch is not started the observer is removed right away so it is not left
          // registered.
          if(! mFetcher.fetchUrl(object.getType(), object.getId(), picUrl)){
              mFetcher.deleteObserver(observer);    
          }
      }

      
        return convertView;
    }
    
    /**
     * Caches a row's child views in the row's tag so findViewById runs only when a row is
     * inflated.
     */
    private class ViewHolder {
        TextView nameTV;
        TextView cityTV;
        ImageView pictureIV;
        TextView timeTV;
        TextView typeTV;

    }
}
