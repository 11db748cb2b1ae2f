/*
 * Shows a paged list of nearby hostels or OTA hotels for a city and GPS point passed in as
 * fragment arguments. onCreateView reads the arguments. onActivityCreated then builds the
 * server-message listener and calls initUi, which sends the first request for the chosen object
 * type. onStart and onStop bind and unbind that listener with the connection agent. Replies reach
 * repsonseHandler, which dismisses the progress dialog and routes to a per-type handler that
 * merges new items into the shared list and stores the next page index. Scrolling to the last row
 * while idle asks for the page at that index, or shows a toast when it is zero or less.
 */
package com.dorlavex.hostel.ui.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvoria.common.MessageBase;
import com.solvoria.common.MessageCode;
import com.solvoria.common.ObjectType;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.tourism.Gps;
import com.solvoria.interface2.tourism.HostelAbstract;
import com.solvoria.interface2.tourism.OtaHotelAbstract;
import com.solvoria.message.agent.hostel.GetHostelAroundRequest;
import com.solvoria.message.agent.hostel.GetHostelAroundResponse;
import com.solvoria.message.agent.hostel.GetOtaHotelAroundRequest;
import com.solvoria.message.agent.hostel.GetOtaHotelAroundResponse;
import com.dorlavex.hostel.ConnectionAgent;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.messenger.IServerAgentMessageListener;
import com.dorlavex.hostel.ui.HotelsActivity;
import com.dorlavex.hostel.ui.ShowHostelActivity;
import com.dorlavex.hostel.ui.ShowOtaHotelActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class LocalHostelListFragment extends ListFragment {
	private final Logger logger = Logger.getLogger(LocalHostelListFragment.class);
	
	/**
	 * Bundle keys written by newInstance and read back in onCreateView; both sides must use the
	 * same constants.
	 */
	private static final String ARGUMENTS_KEY_NEARBY_CITY_NAME = "city";
	private static final String ARGUMENTS_KEY_NEARBY_GEO_LAT = "lat";
	private static final String ARGUMENTS_KEY_NEARBY_GEO_LON = "lon";
	private static final String ARGUMENTS_KEY_NEARBY_OBJECT_TYPE = "object.type";
	
	// The host activity.
	private HotelsActivity mActivity;
	
	private MyBaseApplication appInstance;
	
	// Communication between fragment and server agent.
	private IServerAgentMessageListener serverMessageListener;

	private View mView;
	private ListView mLocalXiaoYaoListView;
	private LocalHostelListAdapter mListAdapter; 
	/**
	 * Results gathered across all pages. The response handlers skip items the list already
	 * contains, compared by equals, and hand the whole list to the adapter after each page.
	 */
	private ArrayList<HostelAbstract> mLocalXiaoYaoList;
	
	// Where the user located.
	private String mCityName;
	private Gps mPoint;
	/**
	 * Ordinal of ObjectType that decides which request is sent; in the response handlers a value
	 * of -1 turns off the per-item type filter.
	 */
	private int mObjectType;
	
	// Use to show the search result is null.
	private TextView mNoResultTv;
	
	// Record the next page search start index.
	private int mNextRecord;
	
	// Progress dialog.
	private MyDialog mProgressDialog;
	
	// Argument has contained everything.
	public static LocalHostelListFragment newInstance(String city, Gps location, int type) {
		LocalHostelListFragment f = new LocalHostelListFragment();
        
        // Supply the query as arguments.
        Bundle args = new Bundle();
        args.putString(ARGUMENTS_KEY_NEARBY_CITY_NAME, city);
        // Only latitude and longitude are stored, so location must not be null; onCreateView
        // builds a new Gps from these two doubles.
        args.putDouble(ARGUMENTS_KEY_NEARBY_GEO_LAT, location.getLatitude());
        args.putDouble(ARGUMENTS_KEY_NEARBY_GEO_LON, location.getLongitude());
        args.putInt(ARGUMENTS_KEY_NEARBY_OBJECT_TYPE, type);
        f.setArguments(args);

        return f;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.debug("onActivityCreated");
		
		// Retain this fragment so it will not get destroyed during Activity recreation (for
		// example when rotating the device) so this ListFragment can retain its list state.
		setRetainInstance(true);
		
		// The cast requires the host activity to be a HotelsActivity; it is also used as the
		// context for dialogs, toasts and started activities.
		mActivity = (HotelsActivity) getActivity();
		appInstance = (MyBaseApplication) mActivity.getApplication();
		
		// Created before initUi, which clears it; the response handlers then add each page to it.
		mLocalXiaoYaoList = new ArrayList<HostelAbstract>();
		
		// Forwards server replies and errors to this fragment's handlers. It only takes part
		// between doBindServerAgent in onStart and doUnbindServerAgent in onStop.
		serverMessageListener = new IServerAgentMessageListener(mActivity) {

			@Override
			public void MessageHandler(MessageBase message) {
				repsonseHandler(message);
			}

			@Override
			public void errorMessageHandler(Message msg) {
				errorHandler(msg);
			}

			@Override
			public void serviceConnected(boolean bRun) {

			}
		};
		
		// Runs after onCreateView has read the arguments, so mObjectType, mCityName and mPoint are
		// already set when initUi picks and sends the first request.
		initUi();
	}	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		logger.debug("onCreateView");
		mView = inflater.inflate(R.layout.local_xiaoyao_fragment_layout, container, false);
		
		 // Get input argument.
        if (getArguments() != null) {
            mCityName = getArguments().getString(ARGUMENTS_KEY_NEARBY_CITY_NAME);
            
            double lat = getArguments().getDouble(ARGUMENTS_KEY_NEARBY_GEO_LAT);
            double lon = getArguments().getDouble(ARGUMENTS_KEY_NEARBY_GEO_LON);
            
            mPoint = new Gps(lat, lon);
            
            mObjectType = getArguments().getInt(ARGUMENTS_KEY_NEARBY_OBJECT_TYPE);
        }
        
		mNoResultTv =  (TextView) mView.findViewById(R.id.no_result_tv);
		// Hidden until a response handler finds the merged list empty.
		mNoResultTv.setVisibility(View.GONE); // Not show it now, will get data later.
		
		return mView;
	}
	

	/**
	 * Called when the Fragment is visible to the user. 
	 */
	@Override
	public void onStart() {
		super.onStart();
		logger.debug("onStart");
		
		ConnectionAgent.getInstance().doBindServerAgent(serverMessageListener);
	}
	
	/**
	 * Called when the Fragment is no longer visible to the user. 
	 */
	@Override
	public void onStop() {
		logger.debug("onStop");
		
        // Unbinding here means replies that arrive while the fragment is stopped are not delivered
        // to these handlers.
        ConnectionAgent.getInstance().doUnbindServerAgent(serverMessageListener);
        super.onStop();
	}

	/**
	 * Called when the fragment is visible to the user and actively running. 
	 */
	@Override
	public void onResume() {
		super.onResume();
		logger.debug("onResume");

	}

	/**
	 * Called when Fragment is no longer resumed.
	 */
	@Override
	public void onPause() {
		logger.debug("onPause");

		super.onPause();
	}

	/**
	 * Called to do final clean up of the Fragment.
	 */
	@Override
	public void onDestroy() {
		logger.debug("onDestroy");

		super.onDestroy();
	}
	
	private void initUi() {
		logger.debug("initUi");
		
		// The adapter starts empty and is filled through setDataSource by the response handlers.
		mListAdapter = new LocalHostelListAdapter(mActivity, appInstance.getPictureFetcher());
		mLocalXiaoYaoListView = getListView();
		mLocalXiaoYaoListView.setSmoothScrollbarEnabled(true);
		mLocalXiaoYaoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	    		// Only E_Hostel items open the hostel screen; any other type opens the OTA hotel
	    		// screen with the same object id.
	    		HostelAbstract mObject = (HostelAbstract) parent.getAdapter().getItem(position);
	    		
	    		if(mObject.getObjectType() == ObjectType.E_Hostel.ordinal()) {
	    			ShowHostelActivity.selfStartWithIntent(mActivity, mObject.getObjectId());
	    		} else {
	    			ShowOtaHotelActivity.selfStartWithIntent(mActivity, mObject.getObjectId());
	    		}
			}  		
		});
		
		mLocalXiaoYaoListView.setAdapter(mListAdapter);
		mLocalXiaoYaoListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		        // A page is loaded only when scrolling has stopped and the last row is visible.
		        // For example, with 20 rows, a last visible position of 19 equals getCount() - 1.
		        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
		            if (view.getLastVisiblePosition() == view.getCount() - 1) {
		            	// A value above 0 means the server reported another page. A value of 0,
		            	// which is also the initial value before any response, or a negative value
		            	// shows the last-item toast instead.
		            	if(mNextRecord > 0) {
		            		if(mObjectType == ObjectType.E_Hostel.ordinal()) {
		            			// The hostel request is always sent with both radii set to 0.
		            			sendGetHostelAroundRequest(mNextRecord, 0, 0);
		            		}
		            		else if(mObjectType == ObjectType.E_OTA_Hotel.ordinal()) {
		            			sendGetOtaHotelAroundRequest(mNextRecord);
		            		}
		            	} 
		            	else {
		            		Toast.makeText(mActivity, R.string.last_item, Toast.LENGTH_SHORT).show();
		            	}
		            }
		        }
		    }

		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		        // Do nothing.
		    }
		});
		
		mLocalXiaoYaoList.clear();
		
		// The first page starts at record 0. An mObjectType that matches neither ordinal sends no
		// request, which leaves the list empty and the no-result text hidden.
		if(mObjectType == ObjectType.E_Hostel.ordinal()) {
			sendGetHostelAroundRequest(0, 0, 0);
		}
		else if(mObjectType == ObjectType.E_OTA_Hotel.ordinal()) {
			sendGetOtaHotelAroundRequest(0);
		}
	}

	private void sendGetOtaHotelAroundRequest(int first) {
		logger.debug("sendGetOtaHotelAroundRequest < " + first);
		GetOtaHotelAroundRequest mGetOtaHotelAroundRequest =  new GetOtaHotelAroundRequest();
		mGetOtaHotelAroundRequest.setCityName(mCityName);
		mGetOtaHotelAroundRequest.setLocation(mPoint);
		mGetOtaHotelAroundRequest.setFirst(first);
		// The progress dialog is shown only when the send succeeds; a failed send leaves the list
		// as it is and shows nothing.
		boolean ret = ConnectionAgent.getInstance().sendMessage(mGetOtaHotelAroundRequest);
		if(ret) {
			// Show progress bar.
			mProgressDialog = appInstance.customizeProgressDialog(mActivity);
			mProgressDialog.setMessage(mActivity.getResources().getString(R.string.loading));
			mProgressDialog.show();	
		}
	}

	private void sendGetHostelAroundRequest(int first, int radiusShort, int radiusLong) {
		logger.debug("sendGetHostelAroundRequest < " + first);
		GetHostelAroundRequest mGetHostelAroundRequest =  new GetHostelAroundRequest();
		mGetHostelAroundRequest.setCityName(mCityName);
		mGetHostelAroundRequest.setLocation(mPoint);
		mGetHostelAroundRequest.setFirst(first);
		mGetHostelAroundRequest.setRadiusShort(radiusShort);
		mGetHostelAroundRequest.setRadiusLong(radiusLong);
		
		boolean ret = ConnectionAgent.getInstance().sendMessage(mGetHostelAroundRequest);
		if(ret) {
			// Show progress bar.
			mProgressDialog = appInstance.customizeProgressDialog(mActivity);
			mProgressDialog.setMessage(mActivity.getResources().getString(R.string.loading));
			mProgressDialog.show();	
		}
	}
	
	private void repsonseHandler(MessageBase msg) {
		logger.debug("repsonseHandler");
		// Closes whichever dialog the last send opened, before the result is checked, so it closes
		// on failure too.
		if (mProgressDialog != null) mProgressDialog.dismiss();
		ResponseBase response = (ResponseBase) msg;
		// A non-zero result is shown as an alert carrying the server's indication text. The list
		// and mNextRecord stay unchanged, so the next idle scroll at the bottom asks for the same
		// page again.
		if(response.getResult() != 0) {
			new AlertDialog.Builder(mActivity)
			.setTitle(R.string.error)
			.setMessage(response.getIndication())
			.setPositiveButton(R.string.btn_ok, null)
			.create()
			.show();	
		}
		else {
			// Only the two around-response codes are handled; any other successful message is
			// ignored.
			switch (response.getMessageCode()) {
			case MessageCode.GET_XIAOYAO_AROUND_RESPONSE: // Hostels around.
				logger.debug(response.toString());
				getHostelAroundResponse((GetHostelAroundResponse) response);
				break;
			case MessageCode.GET_OTA_HOTEL_AROUND_RESPONSE: // OTA hotels around.
				logger.debug(response.toString());
				getOtaHotelAroundResponse((GetOtaHotelAroundResponse) response);
				break;
			}
		}

	}

	private void getOtaHotelAroundResponse(GetOtaHotelAroundResponse response) {
		logger.debug("getOtaHotelAroundResponse " + response.toString());
		// A non-empty list means this is a later page, so the toast tells the user more items were
		// added.
		if(mLocalXiaoYaoList.size() > 0) {
			Toast.makeText(mActivity, R.string.more_items, Toast.LENGTH_SHORT).show();
		}
		Iterator<OtaHotelAbstract> iterator = response.getObjects().iterator();
		while(iterator.hasNext()) 
		{
			OtaHotelAbstract hotel = iterator.next();
			if (mLocalXiaoYaoList.contains(hotel)) {
				continue;
			}
			else if(hotel.getPrice() == Integer.MAX_VALUE) {
				continue;
			}
			else if(hotel.getPrice() == 0) {
				continue;
			}
			else {
				if(mObjectType != -1 && hotel.getObjectType() != mObjectType) {
					logger.debug("Rx object type:" + (int) hotel.getObjectType() + " != " + mObjectType);
					continue;
				}
				else {
					mLocalXiaoYaoList.add(hotel);
				}
			}
		}
		// The list holds every page, so it is empty only if nothing has been kept at all.
		// mNextRecord is then left unchanged. For example, a first page whose hotels are all
		// priced 0 shows the no-result text, and mNextRecord stays 0, so a later scroll only shows
		// the last-item toast.
		if(mLocalXiaoYaoList.size() == 0) {
			mNoResultTv.setVisibility(View.VISIBLE);
		}
		else {
			mNoResultTv.setVisibility(View.GONE);
			mNextRecord = response.getNextRecord();
			logger.debug("mNextRecord " + mNextRecord);
			// The whole accumulated list is passed each time; the adapter copies it into its own
			// list.
			mListAdapter.setDataSource(mLocalXiaoYaoList); 			
		}
	}

	/**
	 * Same merge as the OTA handler, but without the price filter.
	 */
	private void getHostelAroundResponse(GetHostelAroundResponse response) {
		logger.debug("getHostelAroundResponse " + response.toString());
		if(mLocalXiaoYaoList.size() > 0) {
			Toast.makeText(mActivity, R.string.more_items, Toast.LENGTH_SHORT).show();
		}
		Iterator<HostelAbstract> iterator = response.getObjects().iterator();
		while(iterator.hasNext()) 
		{
			HostelAbstract service = iterator.next();
			if (mLocalXiaoYaoList.contains(service)) {
				continue;
			}
			else {
				if(mObjectType != -1 && service.getObjectType() != mObjectType) {
					logger.debug("Rx object type:" + (int) service.getObjectType() + " != " + mObjectType);
					continue;
				}
				else {
					mLocalXiaoYaoList.add(service);
				}
			}
		}
		if(mLocalXiaoYaoList.size() == 0) {
			mNoResultTv.setVisibility(View.VISIBLE);
		}
		else {
			mNoResultTv.setVisibility(View.GONE);
			mNextRecord = response.getNextRecord();
			logger.debug("mNextRecord " + mNextRecord);
			mListAdapter.setDataSource(mLocalXiaoYaoList); 			
		}
	}

	private void errorHandler(Message msg) {
		logger.debug("errorHandler ");
		// Errors only close the dialog; the list and mNextRecord are kept, so the same page can be
		// requested again.
		if (mProgressDialog != null) mProgressDialog.dismiss();
	}
	
}
