/*
 * Shows hot scenic spots for a city and location, requested from the server agent, and opens
 * ShowSSActivity for a tapped spot. newInstance packs the city and coordinates into arguments;
 * onCreateView unpacks them into mCityName and mPoint; onActivityCreated, which runs after
 * onCreateView, builds the server listener and calls initUi, which creates the adapter with mPoint
 * and sends the request. onStart binds the listener to ConnectionAgent and onStop unbinds it.
 * Replies go to repsonseHandler, which dismisses the progress dialog, reports server errors, and
 * merges spots into mLocalSSList for the adapter.
 */
package com.dorlavex.hostel.ui.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvoria.common.MessageBase;
import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.tourism.Gps;
import com.solvoria.interface2.tourism.SSAbstract;
import com.solvoria.message.agent.hostel.GetHotSceneriesRequest;
import com.solvoria.message.agent.hostel.GetHotSceneriesResponse;
import com.dorlavex.hostel.ConnectionAgent;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.messenger.IServerAgentMessageListener;
import com.dorlavex.hostel.ui.HotXiaoYaoActivity;
import com.dorlavex.hostel.ui.ShowSSActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class HotSceneriesListFragment extends ListFragment

{
    private final Logger logger = Logger.getLogger(HotSceneriesListFragment.class);
    
    /**
     * Argument keys written by newInstance and read back in onCreateView; both sides must use the
     * same key.
     */
    private static final String ARGUMENTS_KEY_LAT = "lat";
    private static final String ARGUMENTS_KEY_LON = "lon";
    private static final String ARGUMENTS_KEY_NEARBY_CITY_NAME = "city";

    private HotXiaoYaoActivity mActivity;
    private View mView;
    
    private LocalSSListAdapter mListAdapter;
    private ListView mLocalSSListView;
    
    /**
     * Spots gathered from responses without duplicates; this same list is handed to the adapter.
     */
    private ArrayList<SSAbstract> mLocalSSList;
    private MyDialog mProgressDialog; 
    
    private Gps mPoint;
    private String mCityName;
    private IServerAgentMessageListener serverMessageListener;
    private MyBaseApplication appInstance;
    private TextView mNoResultTv;

    /**
     * p must be non-null because its coordinates are read here; city is stored as given, null
     * included.
     */
    public static HotSceneriesListFragment newInstance(String city, Gps p){
        HotSceneriesListFragment f = new HotSceneriesListFragment();

        Bundle args = new Bundle();
        args.putString(ARGUMENTS_KEY_NEARBY_CITY_NAME, city);
        args.putDouble(ARGUMENTS_KEY_LAT, p.getLatitude());
        args.putDouble(ARGUMENTS_KEY_LON, p.getLongitude());
 
        f.setArguments(args);

        return f;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logger.debug("onActivityCreated");
        // The fragment instance is kept across configuration changes, but onActivityCreated still
        // runs for each new activity, so the activity reference, list and listener are rebuilt and
        // the request is sent again.
        setRetainInstance(true);

        mActivity = (HotXiaoYaoActivity)this.getActivity();
        appInstance = (MyBaseApplication) mActivity.getApplication();
        mLocalSSList = new ArrayList<SSAbstract>();
        // Forwards server replies to repsonseHandler and transport errors to errorHandler; a
        // connection result needs no action here.
        serverMessageListener = new IServerAgentMessageListener(mActivity ) {
            
            @Override
            public void serviceConnected(boolean result) {
                
            }
            
            @Override
            public void MessageHandler(MessageBase message) {
                repsonseHandler(message);
            }            
            
            @Override
            public void errorMessageHandler(Message msg) {
                errorHandler(msg);
                
            }
        };
        
        initUi();
    }
  

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        logger.debug("onCreateView");
        mView = inflater.inflate(R.layout.local_xiaoyao_fragment_layout, container, false);

        // Without arguments mCityName and mPoint stay null, and the request is later sent with
        // those nulls.
        if(getArguments() != null){
            mCityName = getArguments().getString(ARGUMENTS_KEY_NEARBY_CITY_NAME);
            double lat = getArguments().getDouble(ARGUMENTS_KEY_LAT);
            double lon = getArguments().getDouble(ARGUMENTS_KEY_LON);
            mPoint = new Gps(lat, lon);
        }   
        
        // The no-result label stays hidden until a response leaves the list empty.
        mNoResultTv = (TextView)mView.findViewById(R.id.no_result_tv);
        mNoResultTv.setVisibility(View.GONE);
        
        return mView;

    }
    
    @Override
    public void onStart() {        
        super.onStart();
        logger.debug("onStart");

        // Paired with doUnbindServerAgent in onStop, so the listener is registered only between
        // onStart and onStop.
        ConnectionAgent.getInstance().doBindServerAgent(serverMessageListener);
    }
    
    @Override
    public void onStop() {
        logger.debug("onStop");
        ConnectionAgent.getInstance().doUnbindServerAgent(serverMessageListener);
        super.onStop();
    }
    
    @Override
    public void onResume() {        
        super.onResume();
        logger.debug("onResume");
       
    }
    
    @Override
    public void onPause() {
        logger.debug("onPause");
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        logger.debug("onDestroy");
        super.onDestroy();
    }

 
    private void initUi() {
        logger.debug("initUi");     
        // Relies on mPoint already set by onCreateView; getListView needs the fragment's view to
        // exist, which holds since onActivityCreated follows onCreateView.
        mListAdapter = new LocalSSListAdapter(mActivity, mPoint, this.appInstance.getPictureFetcher());
        mLocalSSListView = this.getListView();
        mLocalSSListView.setSmoothScrollbarEnabled(true);
        mLocalSSListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The spot is read from the adapter so the position matches the row actually
                // displayed.
                SSAbstract spot = (SSAbstract)parent.getAdapter().getItem(position);
                ShowSSActivity.selfStartWithIntent(mActivity,  spot.getObjectId());
            }
        });
        
        mLocalSSListView.setAdapter(mListAdapter);
        mLocalSSList.clear();
        sendGetHotSceneriesRequest();
    }

    private void sendGetHotSceneriesRequest(){
        logger.debug("sendGetHotSceneriesRequest");
        GetHotSceneriesRequest request = new GetHotSceneriesRequest();
        request.setCityName(mCityName);
        request.setLocation(mPoint);
        // The progress dialog is shown only when the message was handed off; if sendMessage
        // returns false nothing is shown and nothing is retried.
        boolean ret = ConnectionAgent.getInstance().sendMessage(request);
        if(ret){
            mProgressDialog = appInstance.customizeProgressDialog(mActivity);
            mProgressDialog.setMessage( mActivity.getResources().getString(R.string.loading));
            mProgressDialog.show();
        }
        
    }
    
    private void repsonseHandler(MessageBase msg){
        logger.debug("repsonseHandler");
        if (mProgressDialog != null) mProgressDialog.dismiss();
        ResponseBase response = (ResponseBase) msg;
        // A non-zero result is treated as failure: the server's indication text is shown in an
        // alert and the list is left unchanged.
        if (response.getResult() != 0) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.error)
                    .setMessage(response.getIndication())
                    .setPositiveButton(R.string.btn_ok, null).create().show();
        } else {
            // Only GET_HOT_SCENERIES_RESPONSE is acted on; other successful message codes are
            // ignored.
            switch (response.getMessageCode()) {
            case MessageCode.GET_HOT_SCENERIES_RESPONSE: // hot sceneries response
                logger.debug(response.toString());
                getHotSceneriesResponse((GetHotSceneriesResponse)response);
                break;
            default:
                break;
            }
        }    
    }
    
    private void getHotSceneriesResponse(GetHotSceneriesResponse response){
        logger.debug("getHotSceneriesResponse "+response.toString());
        
        List<SSAbstract> list = response.getBasicInfo();
        
        // contains relies on SSAbstract's equals, so a spot returned again by a later response
        // does not get a second row.
        Iterator<SSAbstract> it = list.iterator();
        while(it.hasNext()){
            SSAbstract spot = it.next();
            if(!mLocalSSList.contains(spot))
                mLocalSSList.add(spot);
        }
        
        // When nothing has been collected the adapter is not updated and the no-result label is
        // shown instead.
        if(mLocalSSList.size() == 0){
            mNoResultTv.setVisibility(View.VISIBLE);
        }else{
            mNoResultTv.setVisibility(View.GONE);
            mListAdapter.setDataSource(mLocalSSList);
        }
        


    }

    /**
     * Errors only dismiss the progress dialog; no message is shown to the user.
     */
    private void errorHandler(Message msg){
        logger.debug("errorHandler ");
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }
}
