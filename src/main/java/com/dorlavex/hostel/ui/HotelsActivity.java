/*
 * Shows a two-tab list of lodging for one city, where the hotel tab and the hostel tab each load a
 * LocalHostelListFragment built from the city name, the coordinates and the tab's ObjectType
 * ordinal. onCreate reads the extras, wires the tabs in initUi, marks the hotel tab as current,
 * and loads its list and the header. changeTab keeps mCurrentTab and the tab colours in step and
 * reports whether the selection changed. Only when it did do the click handlers swap the list and
 * add or remove the header's add button, which opens JoinHostelActivity.
 */
package com.dorlavex.hostel.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import com.solvoria.common.ObjectType;
import com.solvoria.interface2.tourism.Gps;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.ui.fragment.LocalHostelListFragment;
import com.umeng.analytics.MobclickAgent;

import org.apache.log4j.Logger;

public class HotelsActivity extends FragmentActivity {
	private final Logger logger = Logger.getLogger(HotelsActivity.class);

	private ActivityLogoutReceiver mLoggedOutReceiver;
	private View mCurrentTab;
	private View mHotelsTab;
	private View mHostelTab;
	private FragmentManager mFm;
	private HeaderFragment mHeaderFragment;
	private static final String CITY_NAME = "city";
	private static final String GEO_LAT = "lat";
	private static final String GEO_LON = "lon";
	private String mCityName;
	private double mLat;
	private double mLon;

	/**
	 * Coordinates are stored only when both are positive; otherwise the extras are absent and
	 * onCreate reads -1.0 for each, e.g. (0, 120) stores neither value.
	 */
	public static void selfStartWithIntent(Context context, String cityName,
			double lat, double lon) {
		Intent intent = new Intent(context, HotelsActivity.class);
		intent.putExtra(CITY_NAME, cityName);
		if ((lat > 0) && (lon > 0)) {
			intent.putExtra(GEO_LAT, lat);
			intent.putExtra(GEO_LON, lon);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.hotels_activity_layout);
		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
		mFm = getSupportFragmentManager();
		
		Intent intent = getIntent();
		mCityName = intent.getStringExtra(CITY_NAME);
		mLat = intent.getDoubleExtra(GEO_LAT, -1.0);
		mLon = intent.getDoubleExtra(GEO_LON, -1.0);
		// initUi must run first because it assigns mHotelsTab, which the next line reads; the
		// hotel tab then starts as current, shown white while the hostel tab stays grey.
		initUi();
		mCurrentTab = mHotelsTab;
		mCurrentTab.setBackgroundColor(getResources().getColor(R.color.white));
		updateTagFragment(ObjectType.E_OTA_Hotel);
		updateHeaderFragmentName();
	}

	private void updateHeaderFragmentName() {
		mHeaderFragment = HeaderFragment.newInstance(getResources().getString(R.string.ota_hotel));
		FragmentTransaction ft = mFm.beginTransaction();
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, mHeaderFragment);
		ft.commit();
	}

	private void initUi() {
		logger.debug("initUi");
		mHotelsTab = findViewById(R.id.hotel_tab);
		mHotelsTab.setBackgroundColor(getResources().getColor(R.color.vlgrey));
		mHotelsTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the tab that is already current does nothing, because changeTab returns
				// false.
				if (changeTab(mHotelsTab)) {
					// Going back to hotels removes the add icon that the hostel handler appended
					// to the header.
					mHeaderFragment.removeView();
					updateTagFragment(ObjectType.E_OTA_Hotel);
				}
			}
		});
		mHostelTab = findViewById(R.id.hostel_tab);
		mHostelTab.setBackgroundColor(getResources().getColor(R.color.vlgrey));
		mHostelTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (changeTab(mHostelTab)) {
					updateTagFragment(ObjectType.E_Hostel);
					final ImageView iv = new ImageView(HotelsActivity.this);
					iv.setImageResource(R.drawable.add_new);
					// Each switch to the hostel tab appends an add icon whose click opens
					// JoinHostelActivity; the hotel tab handler removes it on the way back.
					mHeaderFragment.appendView(new OnClickListener() {
						@Override
						public void onClick(View view) {
							JoinHostelActivity.selfStartWithIntent(
									HotelsActivity.this);
						}
					}, iv);
				}
			}
		});
	}

	private void updateTagFragment(ObjectType objType){
		logger.debug("updateTagFragment");
		Fragment fragment;
		switch (objType) {
		case E_OTA_Hotel:
		case E_Hostel:
			// Both tabs use the same fragment class and tell their content apart by the ObjectType
			// ordinal; the Gps carries -1.0 values when no coordinates were passed in.
			fragment = LocalHostelListFragment.newInstance(mCityName, new Gps(mLat, mLon), objType.ordinal());
			FragmentTransaction ft = mFm.beginTransaction();
			ft.disallowAddToBackStack();
			ft.replace(R.id.tab_fragment, fragment);
			// This lets the replace go through even after the activity state has been saved,
			// whereas the header transaction uses commit().
			ft.commitAllowingStateLoss();
			break;
		default:
			break;
		}
	}
	@Override
	protected void onDestroy() {
		logger.debug("onDestroy");
		mLoggedOutReceiver.unregister();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		logger.debug("onStart");
	}

	@Override
	protected void onStop() {
		logger.debug("onStop");
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		logger.debug("onResume");
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		logger.debug("onPause");
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private boolean changeTab(View tab) {
		logger.debug("changeTab");
		// Returns true and moves the white highlight only when tab differs from the current one;
		// mCurrentTab must already be set, which onCreate does before any click can arrive.
		if (mCurrentTab != tab) {
			mCurrentTab.setBackgroundColor(getResources().getColor(
					R.color.vlgrey));
			mCurrentTab = tab;
			mCurrentTab.setBackgroundColor(getResources().getColor(
					R.color.white));
			return true;
		}

		return false;
	}
	
	/**
	 * Returns the header created in updateHeaderFragmentName, which is null until onCreate has run
	 * that method.
	 */
	public HeaderFragment getHeaderFragment(){
		return mHeaderFragment;
	}
}
