/*
 * Shows a list of dealers matching a city and a specialty name, loaded by a search request to the
 * server agent. newInstance stores both strings as arguments and onCreateView reads them back.
 * onActivityCreated builds the server listener and calls initUi, which wires up the list and sends
 * the search. Replies come back through the listener to repsonseHandler, which closes the progress
 * dialog and either shows an error or hands the dealers to the adapter. The listener is bound to
 * ConnectionAgent in onStart and unbound in onStop.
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
import android.widget.Toast;

import com.solvoria.common.MessageBase;
import com.solvoria.common.MessageCode;
import com.solvoria.common.ObjectType;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.tourism.DealerAbstract;
import com.solvoria.message.agent.hostel.SearchXiaoYaoRequest;
import com.solvoria.message.agent.hostel.SearchXiaoYaoResponse;
import com.dorlavex.hostel.ConnectionAgent;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.messenger.IServerAgentMessageListener;
import com.dorlavex.hostel.ui.DealersActivity;
import com.dorlavex.hostel.ui.ShowDealerActivity;
import com.dorlavex.hostel.util.Utils;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class LocalDealersListFragment extends ListFragment {

	private final Logger logger = Logger.getLogger(LocalDealersListFragment.class);

	/**
	 * Argument keys shared by newInstance and onCreateView; if they differed, getString would
	 * return null and the search would go out with no city or specialty.
	 */
	private final static String ARGUMENTS_KEY_NEARBY_SPECIALTY = "specialty";
	private final static String ARGUMENTS_KEY_NEARBY_CITY_NAME = "city";
	private IServerAgentMessageListener serverMessageListener;
	private ListView mLocalXiaoYaoListView;

	/**
	 * Checked by the scroll listener when the list reaches its last row; a value of zero or less
	 * makes it show the last-item toast.
	 */
	private int mNextRecord;

	private LocalDealersListAdapter mListAdapter;

	private MyDialog mProgressDialog;

	private View mView;

	private MyBaseApplication appInstance;

	private DealersActivity mActivity;
	
	private String mCityName;

	private String mSpecialtyName;

	private ArrayList<DealerAbstract> mLocalXiaoYaoList;

	public LocalDealersListFragment() {
	}

	/**
	 * Packs both names into the argument bundle rather than into fields, so the framework can hand
	 * them back if it re-creates the fragment.
	 */
	public static LocalDealersListFragment newInstance(String specialty, String cityName) {
		LocalDealersListFragment f = new LocalDealersListFragment();
		Bundle args = new Bundle();
		args.putString(ARGUMENTS_KEY_NEARBY_CITY_NAME, cityName);
		args.putString(ARGUMENTS_KEY_NEARBY_SPECIALTY, specialty);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.debug("onActivityCreated");
		// Keeps this fragment instance across activity re-creation; onActivityCreated still runs
		// for each new activity, so the listener and adapter are rebuilt and the search is sent
		// again.
		setRetainInstance(true);
		
		// The cast requires the host to be a DealersActivity, because setNumber is called on it
		// when results arrive.
		mActivity = (DealersActivity) getActivity();

		appInstance = (MyBaseApplication) mActivity.getApplication();
		mLocalXiaoYaoList = new ArrayList<DealerAbstract>();

		// Routes server replies and transport errors to this fragment's handlers; the connection
		// callback is left empty.
		serverMessageListener = new IServerAgentMessageListener(mActivity) {

			@Override
			public void MessageHandler(MessageBase response) {
				repsonseHandler(response);
			}

			@Override
			public void errorMessageHandler(Message msg) {
				errorHandler(msg);
			}

			@Override
			public void serviceConnected(boolean isSuccess) {

			}

		};

		// This runs after onCreateView has returned the inflated layout, so getListView inside
		// initUi finds the list and mCityName and mSpecialtyName are already read.
		initUi();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		logger.debug("onCreateView");

		mView = inflater.inflate(R.layout.local_xiaoyao_fragment_layout,
				container, false);

		if (getArguments() != null) {
			mCityName = getArguments().getString(ARGUMENTS_KEY_NEARBY_CITY_NAME);
			mSpecialtyName = getArguments().getString(ARGUMENTS_KEY_NEARBY_SPECIALTY);
		}

		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();
		logger.debug("onStart");

		// Binding here and unbinding in onStop means server replies reach this fragment only while
		// it is started.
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
		mListAdapter = new LocalDealersListAdapter(mActivity,
				appInstance.getPictureFetcher());

		mLocalXiaoYaoListView = getListView();
		mLocalXiaoYaoListView.setSmoothScrollbarEnabled(true);
		mLocalXiaoYaoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DealerAbstract object = (DealerAbstract) parent.getAdapter().getItem(position);
				ShowDealerActivity.selfStartWithIntent(mActivity, object.getObjectId());
			}
		});

		mLocalXiaoYaoListView.setAdapter(mListAdapter);
		mLocalXiaoYaoListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The last-item toast appears only once scrolling stops with the final row visible
				// and mNextRecord is zero or less; no further page is requested here.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Make sure the last record is visible.
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						if (mNextRecord <= 0) {
							Toast.makeText(mActivity, R.string.last_item, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// Empties the backing list before the first search, which starts at record 0.
		mLocalXiaoYaoList.clear();
		sendSearchXiaoYaoRequest(0);
	}

	private void sendSearchXiaoYaoRequest(int first) {
		logger.debug("sendSearchXiaoYaoRequest <" + first);

		SearchXiaoYaoRequest request = new SearchXiaoYaoRequest();
		request.setCity(mCityName);
		request.setName(mSpecialtyName);
		// Sends the best last known location along with the city and name, and marks the request
		// as a dealer search.
		request.setLocation(Utils.fromGeoPoint(appInstance.getBestLastLocation()));
		request.setObjectType(ObjectType.E_Dealer);

		boolean ret = ConnectionAgent.getInstance().sendMessage(request);
		// The progress dialog is shown only when the message was handed off; a failed send leaves
		// no dialog open.
		if (ret) {
			mProgressDialog = appInstance.customizeProgressDialog(mActivity);
			mProgressDialog.setMessage(mActivity.getResources().getString(R.string.loading));
			mProgressDialog.show();
		}

	}

	private void repsonseHandler(MessageBase msg) {
		logger.debug("repsonseHandler");

		// Closed on every reply, success or failure, before the result is examined.
		if (mProgressDialog != null) mProgressDialog.dismiss();

		ResponseBase response = (ResponseBase) msg;
		// A non-zero result counts as failure and its indication text is shown in a dialog; on
		// zero the message code picks the handler, and codes other than the search response are
		// ignored.
		if (response.getResult() != 0) {
			AlertDialog dialog = new AlertDialog.Builder(mActivity)
					.setIcon(R.drawable.app_logo_small)
					.setTitle(R.string.error)
					.setMessage(response.getIndication())
					.setPositiveButton(R.string.btn_ok, null)
					.create();
			dialog.show();
		} else {
			switch (response.getMessageCode()) {
				case MessageCode.SEARCH_XIAOYAO_RESPONSE:
					logger.debug(response.toString());
					searchXiaoYaoResponse((SearchXiaoYaoResponse) response);
					break;
				default:
					break;
			}
		}
	}

	private void searchXiaoYaoResponse(SearchXiaoYaoResponse response) {
		logger.debug("searchXiaoYaoResponse " + response.toString());

		// A null or empty object list reports a count of 0; otherwise the list size is reported,
		// so 7 dealers give 7.
		if ( response.getObjects() != null && response.getObjects().size() != 0) {
			mActivity.setNumber(response.getObjects().size());
		} else {
			mActivity.setNumber(0);
		}
		
		mListAdapter.setData(response.getObjects());
	}

	private void errorHandler(Message msg) {
		logger.debug("errorHandler ");

		// Errors only close the progress dialog; the list keeps whatever it showed before.
		if (mProgressDialog != null) mProgressDialog.dismiss();
	}
}
