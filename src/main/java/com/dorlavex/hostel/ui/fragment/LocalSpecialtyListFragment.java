/*
 * Shows a paged list of local specialties for a province, city and type fetched from the server
 * through ConnectionAgent. The arguments are read in onCreateView; onActivityCreated then builds
 * the message listener, trims the xian name and calls initUi, which creates the adapter and
 * requests the first page. The listener is bound in onStart and unbound in onStop. Each successful
 * response is merged into mLocalSpecialtyList without duplicates and passed to the adapter, and
 * mNextRecord holds the offset for the next page. Scrolling to the bottom requests that offset, or
 * shows a toast when it is not positive.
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
import com.solvoria.interface2.tourism.SpecialtyAbstract;
import com.solvoria.message.agent.hostel.GetLocalSpecialtyRequest;
import com.solvoria.message.agent.hostel.GetLocalSpecialtyResponse;
import com.dorlavex.hostel.ConnectionAgent;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.messenger.IServerAgentMessageListener;
import com.dorlavex.hostel.ui.JoinSpecialtyActivity;
import com.dorlavex.hostel.ui.LocalSpecialtiesActivity;
import com.dorlavex.hostel.ui.ShowSpecialtyActivity;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class LocalSpecialtyListFragment extends ListFragment {
	private final Logger logger = Logger.getLogger(LocalSpecialtyListFragment.class);
	private LocalSpecialtyListAdapter mListAdapter;

	/**
	 * These are the bundle keys written by newInstance and read back in onCreateView.
	 */
	private static final String CITY = "city";
	private static final String PROVINCE = "province";
	private static final String XIAN = "xian";
	private static final String TYPE = "type";
	
	private View mView;
	private ListView mLocalSpecialtyListView;
	private TextView mNoResultTv;
	private LocalSpecialtiesActivity mActivity;
	private MyDialog mProgressDialog;
	private ArrayList<SpecialtyAbstract> mLocalSpecialtyList;
	private String mCityName;
	private String mProvince;
	private String mXian;
	private int mType;
	private IServerAgentMessageListener serverMessageListener;
	/**
	 * This is the start offset of the next page taken from the last non-empty response; a value of
	 * 0 or less means there are no more pages.
	 */
	private int mNextRecord;
	private MyBaseApplication appInstance;
	public static LocalSpecialtyListFragment newInstance(String province, String city, String xian, int type) {
		LocalSpecialtyListFragment f = new LocalSpecialtyListFragment();
		Bundle args = new Bundle();
		args.putString(XIAN, xian);
		args.putString(CITY, city);
		args.putString(PROVINCE, province);
		args.putInt(TYPE, type);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.debug("onActivityCreated");
		// Because this method runs again for each new activity, every call rebuilds the list and
		// the listener and requests the first page again.
		setRetainInstance(true);
		mActivity = (LocalSpecialtiesActivity) getActivity();
		appInstance = (MyBaseApplication) mActivity.getApplication();
		mLocalSpecialtyList = new ArrayList<SpecialtyAbstract> ();
		// Server messages go to repsonseHandler and errors go to errorHandler.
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
			public void serviceConnected(boolean connected) {
			}

		};
		
		// mXian was already filled from the arguments, because onCreateView runs before
		// onActivityCreated.
		mXian = uniformCityName(mXian);
		
		initUi();
	}
	
	
	/**
	 * When the name ends with one of the three suffix resources, this drops exactly one character,
	 * so the whole suffix is removed only if the matched resource is one character long; null and
	 * names without a suffix are returned unchanged.
	 */
	private String uniformCityName(String name) {
		String sheng = mActivity.getResources().getString(R.string.sheng);
		String shi = mActivity.getResources().getString(R.string.shi);
		String xian = mActivity.getResources().getString(R.string.xian);
		if (name != null && (name.endsWith(sheng) || name.endsWith(shi) || name.endsWith(xian))) {
			return name.substring(0,name.length() - 1);
		} else {
			return name;
		}		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		logger.debug("onCreateView");
		mView = inflater.inflate(R.layout.local_xiaoyao_fragment_layout, container, false);
		// Without arguments, the fields keep their defaults, which are null strings and type 0.
		if (getArguments() != null) {
			mCityName = getArguments().getString(CITY);
			mXian = getArguments().getString(XIAN);
			mProvince = getArguments().getString(PROVINCE);
			mType =  getArguments().getInt(TYPE);
		}
		mNoResultTv = (TextView) mView.findViewById(R.id.no_result_tv);
		// The no-result text stays hidden until a response leaves the list empty.
		mNoResultTv.setVisibility(View.GONE);
		return mView;

	}

	@Override
	public void onStart() {
		super.onStart();
		logger.debug("onStart");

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

	/**
	 * initialize UI components
	 * 
	 */
	private void initUi() {
		logger.debug("initUi");
		
		// The adapter takes the application's picture fetcher for row photos.
		mListAdapter = new LocalSpecialtyListAdapter(mActivity, appInstance.getPictureFetcher());

		mLocalSpecialtyListView = getListView();
		mLocalSpecialtyListView.setSmoothScrollbarEnabled(true);

		mLocalSpecialtyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item is read from the adapter, not from mLocalSpecialtyList, because with a
				// xian filter active the positions refer to the filtered list.
				SpecialtyAbstract sa = (SpecialtyAbstract)parent.getAdapter().getItem(position);
				ShowSpecialtyActivity.selfStartWithIntent(mActivity, sa.getObjectId());				
			}
		});

		mLocalSpecialtyListView.setAdapter(mListAdapter);

		mLocalSpecialtyListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The next page loads only when scrolling stops with the last row visible. For
				// example, with 20 rows shown and last visible position 19, it sends mNextRecord;
				// getCount counts the rows the adapter shows, so a filter shortens the list.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (view.getLastVisiblePosition() == view.getCount() - 1 ) {
						if (mNextRecord > 0) {
							sendGetSpecialtyAroundRequest(mNextRecord, -1, -1);
						} else {
							Toast.makeText(mActivity, R.string.last_item, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// The list is cleared and the first page is requested from offset 0.
		mLocalSpecialtyList.clear();
		sendGetSpecialtyAroundRequest(0, -1, -1);
	}


	/**
	 * The request carries province, city, type and the start offset. The progress dialog is shown
	 * only when sendMessage accepts the request, so a send that fails leaves no dialog waiting for
	 * a dismiss.
	 */
	private void sendGetSpecialtyAroundRequest(int first ,int radiusShort, int radiusLong) {

		logger.debug("sendGetSpecialtyAroundRequest < " + first);

		GetLocalSpecialtyRequest request = new GetLocalSpecialtyRequest();
		request.setProvince(mProvince);
		request.setCityName(mCityName);
		request.setType(mType);
		request.setFirst(first);
		
		boolean ret = ConnectionAgent.getInstance().sendMessage(request);
		if (ret) {
			mProgressDialog = appInstance.customizeProgressDialog(mActivity);
			mProgressDialog.setMessage(mActivity.getResources().getString(R.string.loading));
			mProgressDialog.show();
		}

	}

	private void repsonseHandler(MessageBase msg) {
		logger.debug("repsonseHandler");
		// The dialog is dismissed for every response; a non-zero result shows the server's
		// indication in an alert and leaves the list as it is.
		if (mProgressDialog != null) mProgressDialog.dismiss();
		ResponseBase response = (ResponseBase) msg;
		if (response.getResult() != 0) {
			new AlertDialog.Builder(mActivity).setTitle(R.string.error)
				.setMessage(response.getIndication())
				.setPositiveButton(R.string.btn_ok, null)
				.create().show();
		} else {

			// Only the specialty response is handled; other message codes are ignored.
			switch (response.getMessageCode()) {
			case MessageCode.GET_SPECIALTY_AROUND_RESPONSE: {	// get local specialty response

				logger.debug(response.toString());
				GetLocalSpecialtyResponse((GetLocalSpecialtyResponse) response);

				break;
			}


			default:
				break;

			}
		}
	}

	/**
	 * to handle GetLocalSpecialty response
	 */
	private void GetLocalSpecialtyResponse(GetLocalSpecialtyResponse response) {
		logger.debug("GetLocalSpecialtyResponse " + response.toString());

		// A non-empty list means this response is a later page, so the toast says more items were
		// added.
		if (mLocalSpecialtyList.size() > 0) {
			Toast.makeText(mActivity, R.string.more_items, Toast.LENGTH_SHORT).show();
		}

		// contains relies on SpecialtyAbstract.equals to skip entries already received on earlier
		// pages.
		for (SpecialtyAbstract sa:response.getObjects()) {
			if (!mLocalSpecialtyList.contains(sa)) {
				mLocalSpecialtyList.add(sa);
			}
		}
		
		// mNextRecord is updated only when the list is non-empty; an empty result keeps its old
		// value.
		if (mLocalSpecialtyList.size() == 0) {
			mNoResultTv.setVisibility(View.VISIBLE);
		} else {
			mNoResultTv.setVisibility(View.GONE);
			
			mNextRecord = response.getNextRecord();
			logger.debug("mNextRecord " + mNextRecord);
			
			
			sortAndShow();	
		}
		
		// add a new record button to the header bar.
		ImageView iv = new ImageView(getActivity());
		iv.setImageResource(R.drawable.add_new);
		// This runs on every successful specialty response, including later pages, and each time
		// calls appendView with a new image and click handler that opens JoinSpecialtyActivity.
		mActivity.getHeaderFragment().appendView(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) {
				JoinSpecialtyActivity.selfStartWithIntent(mActivity);
			}
		},
		iv
		);
		
	}
	
	/**
	 * The list is not sorted; the same list object goes to the adapter, which keeps it as its
	 * unfiltered source and applies its current xian filter.
	 */
	private void sortAndShow() {
		mListAdapter.setDataSource(mLocalSpecialtyList);
	}


	/**
	 * Errors only close the progress dialog; nothing is retried, and the list and the no-result
	 * text stay as they are.
	 */
	private void errorHandler(Message msg) {
		logger.debug("errorHandler ");
		if (mProgressDialog != null) mProgressDialog.dismiss();
	}

}
