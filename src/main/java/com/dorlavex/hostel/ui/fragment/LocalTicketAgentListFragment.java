/*
 * Shows a paged list of ticket agents near a city and GPS point, fetched from the server through
 * ConnectionAgent. newInstance stores the city and coordinates as arguments. onCreateView reads
 * them into mCityName and mPoint before onActivityCreated builds the reply listener and calls
 * initUi, which sends the first request at record 0. Replies reach repsonseHandler through the
 * listener, which is bound in onStart and unbound in onStop. Successful replies merge into
 * mLocalTAList and set mNextRecord, which the scroll listener uses to ask for the next page when
 * scrolling stops on the last row.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvoria.common.MessageBase;
import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.tourism.Gps;
import com.solvoria.interface2.tourism.TicketAgentAbstract;
import com.solvoria.message.agent.hostel.GetTAAroundRequest;
import com.solvoria.message.agent.hostel.GetTAAroundResponse;
import com.dorlavex.hostel.ConnectionAgent;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.messenger.IServerAgentMessageListener;
import com.dorlavex.hostel.ui.JoinTAActivity;
import com.dorlavex.hostel.ui.NearbyXiaoYaoActivity;
import com.dorlavex.hostel.ui.ShowTAActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class LocalTicketAgentListFragment extends ListFragment {
	private final Logger logger = Logger.getLogger(LocalTicketAgentListFragment.class);

	/**
	 * Argument keys written by newInstance and read back in onCreateView; the two must use the
	 * same keys.
	 */
	private static final String ARGUMENTS_KEY_NEARBY_CITY_NAME = "city";
	private static final String ARGUMENTS_KEY_NEARBY_GEO_LAT = "lat";
	private static final String ARGUMENTS_KEY_NEARBY_GEO_LON = "lon";
	
	private NearbyXiaoYaoActivity mActivity;
	private MyBaseApplication appInstance;

	private View mView;
	private TextView mNoResultTv;

	private String mCityName;
	private Gps mPoint;

	private ListView mListView;
	private LocalTicketAgentListAdapter mListAdapter;

	/**
	 * Offset of the next page as reported by the last non-empty reply; a value of 0 or less makes
	 * reaching the bottom show a "last item" toast instead of sending a request.
	 */
	private int mNextRecord;

	private IServerAgentMessageListener serverMessageListener;	
	private MyDialog mProgressDialog;
	/**
	 * Agents gathered across all pages so far; the whole list is handed to the adapter after each
	 * non-empty reply.
	 */
	private ArrayList<TicketAgentAbstract> mLocalTAList;

	
	/**
	 * location must be non-null because its latitude and longitude are read at once.
	 */
	public static LocalTicketAgentListFragment newInstance(String city,Gps location) {
		LocalTicketAgentListFragment f = new LocalTicketAgentListFragment();
		Bundle args = new Bundle();
		args.putString(ARGUMENTS_KEY_NEARBY_CITY_NAME, city);
		args.putDouble(ARGUMENTS_KEY_NEARBY_GEO_LAT, location.getLatitude());
		args.putDouble(ARGUMENTS_KEY_NEARBY_GEO_LON, location.getLongitude());
		f.setArguments(args);
		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.debug("onActivityCreated");
		// onActivityCreated can run again for a new activity while this instance is kept, so the
		// list and listener are rebuilt and the first page is requested again.
		setRetainInstance(true);
		
		mActivity = (NearbyXiaoYaoActivity)getActivity();
		appInstance = (MyBaseApplication)mActivity.getApplication();
		
		mLocalTAList = new ArrayList<TicketAgentAbstract>();

		// Forwards server replies and errors to the handlers below; connection changes are
		// ignored.
		serverMessageListener = new IServerAgentMessageListener(mActivity) {
			@Override
			public void serviceConnected(boolean connected) {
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
		
        // Without arguments, mCityName and mPoint stay null and are sent that way in every
        // request.
        if (getArguments() != null) {
            mCityName = getArguments().getString(ARGUMENTS_KEY_NEARBY_CITY_NAME);
            double lat = getArguments().getDouble(ARGUMENTS_KEY_NEARBY_GEO_LAT);
            double lon = getArguments().getDouble(ARGUMENTS_KEY_NEARBY_GEO_LON);
    		mPoint = new Gps(lat,lon);
        }
		
		mNoResultTv = (TextView)mView.findViewById(R.id.no_result_tv);
		mNoResultTv.setVisibility(View.GONE);
		
		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();

		logger.debug("onStart");

		// Binding here and unbinding in onStop pairs the listener with the visible period of the
		// fragment.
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

		// The adapter receives mPoint, which onCreateView has already filled in.
		mListAdapter = new LocalTicketAgentListAdapter(mActivity,mPoint);

		mListView = getListView();
		mListView.setSmoothScrollbarEnabled(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TicketAgentAbstract ta = (TicketAgentAbstract)(parent.getAdapter().getItem(position));

				ShowTAActivity.selfStartWithIntent(mActivity,ta.getObjectId());
			}			
		});
		
		mListView.setAdapter(mListAdapter);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Fires only when the final row is visible. For example, with 20 rows the last
					// visible position must be 19.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						if(mNextRecord>0) {
							// Both radius values are sent as 0, as in the first request.
							sendGetTAAroundRequest(mNextRecord,0,0);
						} else {
							Toast.makeText(mActivity, R.string.last_item,Toast.LENGTH_SHORT).show();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});   
		
		mLocalTAList.clear();

		sendGetTAAroundRequest(0,0,0);
	}

	/**
	 * first is the paging offset. The progress dialog is shown only when sendMessage reports
	 * success, so a failed send leaves no dialog waiting for a reply.
	 */
	private void sendGetTAAroundRequest(int first,int radiusShort,int radiusLong) {
		logger.debug("sendGetTAAroundRequest < "+first);
		GetTAAroundRequest request = new GetTAAroundRequest();		
		request.setCityName(mCityName);
		request.setLocation(mPoint);
		request.setFirst(first);
		request.setRadiusShort(radiusShort);
		request.setRadiusLong(radiusLong);
		boolean ret = ConnectionAgent.getInstance().sendMessage(request);
		
		if(ret) {
			mProgressDialog = appInstance.customizeProgressDialog(mActivity);
			mProgressDialog.setMessage(mActivity.getResources().getString(R.string.loading));
			mProgressDialog.show();
		}
	}
	
	
	private void repsonseHandler(MessageBase msg) {
		logger.debug("repsonseHandler");

		// Dismissing before the result check closes the dialog for error replies too.
		if (mProgressDialog != null) mProgressDialog.dismiss();

		ResponseBase response = (ResponseBase) msg;

		// A non-zero result is treated as a failure, and the server's indication text is shown.
		if (response.getResult() != 0) {
			new AlertDialog.Builder(mActivity)
			.setTitle(R.string.error)
			.setMessage(response.getIndication())
			.setPositiveButton(R.string.btn_ok, null)
			.create()
			.show();
		} else {
			switch (response.getMessageCode()) {
			// message code of GetTAAroundResponse
			case MessageCode.GET_TA_AROUND_RESPONSE:
				logger.debug(response.toString());
				getTAAroundResponse((GetTAAroundResponse) response);
				break;
			// Replies with other message codes are ignored.
			default:
				break;
			}
		}
	}

	private void getTAAroundResponse(GetTAAroundResponse response) {
		logger.debug("getTAAroundResponse "+response.toString());	
		
		// A non-empty list means this reply is a later page.
		if(mLocalTAList.size()>0) {
			Toast.makeText(mActivity, R.string.more_items, Toast.LENGTH_SHORT).show();
		}		
		
		Iterator<TicketAgentAbstract> it = response.getBasicInfo().iterator();
		while(it.hasNext()) {
			TicketAgentAbstract ta = (TicketAgentAbstract) it.next();
			// contains relies on equals of the agent type, so an agent returned again on a later
			// page is not added twice.
			if(!mLocalTAList.contains(ta)) {
				mLocalTAList.add(ta);
			}					
		}

		// When nothing has been collected, mNextRecord keeps its earlier value, which starts at 0.
		if(mLocalTAList.size()==0) {
			mNoResultTv.setVisibility(View.VISIBLE);
		} else {
			mNoResultTv.setVisibility(View.GONE);

			mNextRecord = response.getNextRecord();
			logger.debug("mNextRecord "+mNextRecord);
			
			mListAdapter.setDataSource(mLocalTAList);
		}		
		
		// Each successful reply passes a new add icon to the header fragment; tapping it opens
		// JoinTAActivity.
		ImageView iv = new ImageView(getActivity());
		iv.setImageResource(R.drawable.add_new);
		mActivity.getHeaderFragment().appendView(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				JoinTAActivity.selfStartWithIntent(mActivity);
			}
		},iv);		
	}

	/**
	 * Transport errors only close the progress dialog; no message is shown.
	 */
	private void errorHandler(Message msg) {
		logger.debug("errorHandler ");
		if (mProgressDialog != null) mProgressDialog.dismiss();		
	}

}
