/*
 * A tab whose rows each start one activity: OTA orders, hostel name cards, history, and the user's
 * hostels. The favorites row is hidden. The hosting MainActivity is stored in onActivityCreated,
 * which runs after onCreateView, and the click listeners read that field only when tapped. Every
 * onResume sets the shared header title to this tab's name.
 */
package com.dorlavex.hostel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlavex.hostel.ui.HistoryActivity;
import com.dorlavex.hostel.ui.OtaOrdersActivity;
import com.dorlavex.hostel.ui.XiaoYaoNamecardsActivity;

import org.apache.log4j.Logger;

/**
 * Tab with entries to OTA orders, hostel name cards, history and the user's hostels
 * 
 */
public class MyXingZheFragment extends Fragment {
	private final Logger logger = Logger.getLogger(MyXingZheFragment.class);
	
	private MainActivity mActivity;
	private View mOtaOrders ;
	private View mHostelNameCards;
	private View mMyHistory;
	private View mMyHostels;
	private View mMyFavorites;

	public static MyXingZheFragment newInstance() {
		MyXingZheFragment f = new MyXingZheFragment();
		return f;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		logger.debug("onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		// The host must be a MainActivity, otherwise this cast throws ClassCastException.
		mActivity = (MainActivity)getActivity();
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		logger.debug("onCreateView()");

		// The view is not attached to the container here; the fragment manager adds it itself.
		View view = inflater.inflate(R.layout.my_xingzhe_fragment_layout, 
			container, false);
		
		mOtaOrders = view.findViewById(R.id.ota_orders_layout);
		mOtaOrders.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// mActivity is read at click time, not when the listener is built, so it has been
				// set by then.
				OtaOrdersActivity.selfStartWithIntent(mActivity);
			}
		});
		
		mHostelNameCards = view.findViewById(R.id.hostel_namecards_layout);
		mHostelNameCards.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				XiaoYaoNamecardsActivity.selfStartWithIntent(mActivity);
			}
		});
		
		mMyHistory = view.findViewById(R.id.history_layout);
		mMyHistory.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				HistoryActivity.selfStartWithIntent(mActivity);
			}
		});
		
		mMyHostels = view.findViewById(R.id.my_hostels_layout);
		mMyHostels.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				MyHostelsActivity.selfStartWithIntent(mActivity);
			}
		});
		
		mMyFavorites = view.findViewById(R.id.my_favorites_layout);
		// The favorites row is hidden and gets no click listener.
		mMyFavorites.setVisibility(View.GONE);
		
		return view;
	}
	
	@Override
	public void onResume() {
		logger.debug("onResume()");
		super.onResume();
		// Runs on each resume, so the header shows this tab's title again after switching back
		// from another tab.
		mActivity.getHeaderFragment().updateName(
				mActivity.getResources().getString(R.string.my_xingzhe));
	}
	
	@Override
	public void onPause() {
		logger.debug("onPause()");
		super.onPause();
	}
}
