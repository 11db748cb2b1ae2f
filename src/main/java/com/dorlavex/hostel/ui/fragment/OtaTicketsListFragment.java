/*
 * Shows a paged list of tickets for one city inside OtaTicketsActivity. The city name arrives
 * through the fragment arguments. The activity does the requests: this fragment asks for pages
 * through sendVacationPackageList and receives them through setData, which also fills the count
 * line above the list. Scrolling to the bottom while idle asks for the next page if the activity
 * reports that one exists.
 */
package com.dorlavex.hostel.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvoria.interface2.tourism.City;
import com.solvoria.interface2.tourism.TicketAgentAbstract;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.ui.OtaTicketAbstract;
import com.dorlavex.hostel.ui.OtaTicketDetailActivity;
import com.dorlavex.hostel.ui.OtaTicketsActivity;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class OtaTicketsListFragment extends ListFragment {
	private final Logger logger = Logger.getLogger(OtaTicketsListFragment.class);
	private OtaTicketsActivity mActivity;
	private MyBaseApplication appInstance;
	private View mView;
	private MyDialog mProgressDialog;
	private ListView mListView;
	private OtaTicketsListAdapter mListAdapter;
	private ArrayList<TicketAgentAbstract> mLocalTAList;
	private TextView mNumberTv;
	/**
	 * Page number of the latest request; it starts at 1 in onActivityCreated and rises by one for
	 * each extra page requested.
	 */
	private int mNextPage;
	private static final String ARGUMENTS_KEY_NEARBY_CITY_NAME = "city";
	private String mCityName;

	public static OtaTicketsListFragment newInstance(String city) {
		OtaTicketsListFragment f = new OtaTicketsListFragment();
		Bundle args = new Bundle();
		args.putString(ARGUMENTS_KEY_NEARBY_CITY_NAME, city);
		f.setArguments(args);
		return f;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.debug("onActivityCreated");
		// The fragment object is kept across configuration changes, so fields such as mNextPage
		// survive them.
		setRetainInstance(true);
		mActivity = (OtaTicketsActivity)getActivity();
		appInstance = (MyBaseApplication)mActivity.getApplication();
		mLocalTAList = new ArrayList<TicketAgentAbstract>();
		mNextPage = 1;
		// initUi needs the list view and mActivity; both exist by now because onCreateView runs
		// before onActivityCreated.
		initUi();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logger.debug("onCreateView");
		mView = inflater.inflate(R.layout.local_xiaoyao_fragment_layout, container, false);
		if (getArguments() != null) {
			mCityName = getArguments().getString(ARGUMENTS_KEY_NEARBY_CITY_NAME);
		}
		mNumberTv = (TextView)mView.findViewById(R.id.list_notice_tv);
		// The count line starts visible and gets its text from setData.
		mNumberTv.setVisibility(View.VISIBLE);
		return mView;
	}

	public void onStart() {
		super.onStart();
		logger.debug("onStart");
	}

	public void onStop() {
		logger.debug("onStop");
		super.onStop();
	}

	public void onResume() {
		super.onResume();
		logger.debug("onResume");
	}

	@Override
	public void onPause() {
		logger.debug("onPause");
		super.onPause();
	}

	public void onDestroy() {
		logger.debug("onDestroy");
		super.onDestroy();
	}

	private void initUi() {
		logger.debug("initUi");
		mListAdapter = new OtaTicketsListAdapter(mActivity, appInstance.getPictureFetcher());
		mListView = getListView();
		mListView.setSmoothScrollbarEnabled(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens the detail screen for the tapped ticket, passing its package id and the
				// activity's start city id.
				OtaTicketAbstract ota = (OtaTicketAbstract)parent.getAdapter().getItem(position);
				// show ota-ticket-detail
				OtaTicketDetailActivity.selfStartWithIntent(mActivity, ota.getPkgId(),mActivity.getStartCityId());
			}
		});

		mListView.setAdapter(mListAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires once scrolling has stopped with the last row on screen; with 20 rows that
				// means a last visible position of 19. mNextPage is advanced before the call, so
				// after page 1 the request is for page 2.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
					if (mActivity.hasNextPage(mNextPage)) {
						mNextPage++;
						mActivity.sendVacationPackageList(mNextPage);
					} else
						Toast.makeText(mActivity, R.string.last_item, Toast.LENGTH_SHORT).show();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		mLocalTAList.clear();
		// Requests page 1; its results come back through setData.
		mActivity.sendVacationPackageList(mNextPage);
	}

	public void setData(ArrayList<OtaTicketAbstract> mTickets, int total) {
		// A null or empty page leaves the adapter's current rows untouched, but the count line is
		// still updated with total.
		if (mTickets != null && mTickets.size() > 0) {
			mListAdapter.setDataSource(mTickets);
		}
		// The city name from the arguments is passed through uniformName before being formatted
		// together with the total.
		mNumberTv.setText(mActivity.getResources().getString(R.string.ota_tickets_number, City.uniformName(mCityName), total));
	}
}
