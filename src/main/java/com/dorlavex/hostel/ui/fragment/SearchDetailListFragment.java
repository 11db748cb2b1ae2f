/*
 * Inflates its own layout, then, once the host activity exists, builds a list adapter with the
 * application's picture fetcher and fills it with the host's search results if there are any. A
 * tap reads the row's object, turns its numeric type into an ObjectType by ordinal, and starts the
 * matching detail activity with the object id. Data is loaded only in onActivityCreated; nothing
 * here refreshes the adapter later.
 */
package com.dorlavex.hostel.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solvoria.common.ObjectType;
import com.solvoria.interface2.tourism.AbstractBase;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.ui.SearchDetailActivity;
import com.dorlavex.hostel.ui.ShowDealerActivity;
import com.dorlavex.hostel.ui.ShowHostelActivity;
import com.dorlavex.hostel.ui.ShowOtaHotelActivity;
import com.dorlavex.hostel.ui.ShowSSActivity;
import com.dorlavex.hostel.ui.ShowSceneryTicketActivity;
import com.dorlavex.hostel.ui.ShowSpecialtyActivity;
import com.dorlavex.hostel.ui.ShowTAActivity;

import org.apache.log4j.Logger;

/**
 * Lists the search results the hosting SearchDetailActivity holds; a tap opens the detail screen
 * of the row's type.
 */
public class SearchDetailListFragment extends ListFragment {
	private final Logger logger = Logger.getLogger(SearchDetailListFragment.class);

	private SearchDetailActivity mActivity;
	private SearchDetailListAdapter mListAdapter;

	public static SearchDetailListFragment newInstance() {
		return new SearchDetailListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logger.debug("onCreateView");
		// The layout must contain a ListView with the id android:id/list, because ListFragment's
		// getListView looks it up.
		return inflater.inflate(R.layout.local_xiaoyao_fragment_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.debug("onActivityCreated");
		// The host must be a SearchDetailActivity.
		mActivity = (SearchDetailActivity) getActivity();
		MyBaseApplication appInstance = (MyBaseApplication) mActivity.getApplication();

		mListAdapter = new SearchDetailListAdapter(mActivity, appInstance.getPictureFetcher());
		// With no results yet, the adapter keeps its empty state instead of receiving null.
		if (mActivity.getSearchDetails() != null) {
			mListAdapter.setDataSource(mActivity.getSearchDetails());
		}

		ListView listView = getListView();
		listView.setSmoothScrollbarEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row object comes from the adapter, so it is the AbstractBase held at that
				// position.
				AbstractBase object = (AbstractBase) parent.getAdapter().getItem(position);
				// The switch below reads the type number as an enum ordinal: 0 is the first
				// ObjectType constant, and a number at or past values().length throws
				// ArrayIndexOutOfBoundsException.
				long objectId = object.getObjectId();
				// A type without a detail screen does nothing on tap.
				switch (ObjectType.values()[object.getObjectType()]) {
				case E_Hostel:
					ShowHostelActivity.selfStartWithIntent(mActivity, objectId);
					break;
				case E_OTA_Hotel:
					ShowOtaHotelActivity.selfStartWithIntent(mActivity, objectId);
					break;
				case E_ScenicSpot:
					ShowSSActivity.selfStartWithIntent(mActivity, objectId);
					break;
				case E_SceneryTicket:
					ShowSceneryTicketActivity.selfStartWithIntent(mActivity, objectId);
					break;
				case E_Specialty:
					ShowSpecialtyActivity.selfStartWithIntent(mActivity, objectId);
					break;
				case E_TicketAgent:
					ShowTAActivity.selfStartWithIntent(mActivity, objectId);
					break;
				case E_Dealer:
					ShowDealerActivity.selfStartWithIntent(mActivity, objectId);
					break;
				default:
					break;
				}
			}
		});
		// No header views are added, so parent.getAdapter() in the listener returns this adapter
		// and positions index its data directly.
		listView.setAdapter(mListAdapter);
	}
}
