/*
 * Shows a list of nearby items, either scenic spots, scenery tickets or ticket agents, for a city
 * and optional coordinates. selfStartWithIntent writes the extras, and checkIntent reads them in
 * onCreate and again in onNewIntent. displayUi then replaces the list fragment and the header
 * fragment according to the type ordinal. A logout receiver is registered in onCreate and
 * unregistered in onDestroy, and the MobclickAgent calls are paired between onResume and onPause.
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
import android.view.Window;

import com.solvoria.common.ObjectType;
import com.solvoria.interface2.tourism.Gps;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.ui.fragment.LocalSSListFragment;
import com.dorlavex.hostel.ui.fragment.LocalSceneryTicketListFragment;
import com.dorlavex.hostel.ui.fragment.LocalTicketAgentListFragment;
import com.umeng.analytics.MobclickAgent;

import org.apache.log4j.Logger;

/**
 * Shows nearby scenic spots, scenery tickets or ticket agents.
 */
public class NearbyXiaoYaoActivity extends FragmentActivity {

	private final Logger logger = Logger.getLogger(NearbyXiaoYaoActivity.class);

	/**
	 * These extra keys are shared by selfStartWithIntent, which writes them, and checkIntent,
	 * which reads them.
	 */
	private static final String CITY_NAME = "city"; // city name
	private static final String GEO_LAT = "lat"; // latitude value
	private static final String GEO_LON = "lon"; // longitude value
	private static final String OBJ_TYPE = "type"; // local xiaoyao type

	// intent extras. coordinates
	private double mLat, mLon;
	private String mCityName;
	/**
	 * Ordinal into ObjectType.values(); checkIntent stores -1 when the extra is absent.
	 */
	private int mType;
	private FragmentManager mFm;
	private Fragment mCurrentFragment;
	private HeaderFragment mHeaderFragment;
	private View mNearbyLayout;
	private ActivityLogoutReceiver mLoggedOutReceiver;

	/**
	 * self start with intent
	 * 
	 * @param context
	 * @param cityName
	 * @param lat
	 * @param lon
	 * @param type
	 */
	public static void selfStartWithIntent(Context context, String cityName, double lat, double lon, int type) {
		// create intent
		Intent intent = new Intent(context, NearbyXiaoYaoActivity.class);
		// put extras
		intent.putExtra(CITY_NAME, cityName);
		// Coordinates are stored only when both are positive; for example lat 30.5 with lon -97.7
		// stores neither, so checkIntent reads -1 for both.
		if (lat > 0 && lon > 0) {
			intent.putExtra(GEO_LAT, lat);
			intent.putExtra(GEO_LON, lon);
		}
		intent.putExtra(OBJ_TYPE, type);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
        // hide window title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.setContentView(R.layout.nearby_xiaoyao_activity_layout);
        mFm = getSupportFragmentManager();
        // The registered receiver is kept so onDestroy can unregister it.
        mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
        checkIntent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		logger.debug("onNewIntent ");
		// setIntent is needed so checkIntent reads the new extras instead of the launch intent.
		setIntent(intent);
		checkIntent();
	}

	private void checkIntent() {
		logger.debug("checkIntent");
		Intent intent = getIntent();
		mCityName = intent.getStringExtra(CITY_NAME);
		mLat = intent.getDoubleExtra(GEO_LAT, -1);
		mLon = intent.getDoubleExtra(GEO_LON, -1);
		mType = intent.getIntExtra(OBJ_TYPE, -1);
		
		displayUi();
	}

	private void displayUi() {
		logger.debug("displayUi ");
		mNearbyLayout = findViewById(R.id.nearby_layout);
		mNearbyLayout.setVisibility(View.GONE);
		String xiaoyao = null;
		// Types other than the three listed replace no list fragment and leave the header name
		// null.
		switch (ObjectType.values()[mType]) {
		case E_ScenicSpot:
			showSSFragment();
			xiaoyao = getResources().getString(R.string.nearby_scenicspot);
			break;
		case E_SceneryTicket:
			showSceneryTicketFragment();
			xiaoyao = getResources().getString(R.string.dazhe_tickets);
			break;
		case E_TicketAgent:
			showTicketAgentFragment();
			xiaoyao = getResources().getString(R.string.nearby_ticketagent);
			break;
		
		default:
			break;
		}
		// The header is rebuilt on every display, even when the name is null.
		updateHeaderFragmentName(xiaoyao);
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
	protected void onResume() {
		super.onResume();
		logger.debug("onResume");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		logger.debug("onPause");
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void updateHeaderFragmentName(String name) {
		logger.debug("updateHeaderFragmentName " + name);
		mHeaderFragment = HeaderFragment.newInstance(name);
		FragmentTransaction ft = mFm.beginTransaction();
		// disallowAddToBackStack means back does not undo the replacement; it leaves the activity.
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment,  mHeaderFragment);
		ft.commit();
	}

	// handle fragment
	/**
	 * show scenery ticket list fragment
	 */
	private void showSceneryTicketFragment() {
		logger.debug("showSceneryTicketFragment ");
		// Each show method builds a new fragment from the city and Gps(mLat, mLon), which is (-1,
		// -1) when no coordinates were passed.
		mCurrentFragment = LocalSceneryTicketListFragment.newInstance(mCityName,
				new Gps(mLat, mLon));
		mFm.beginTransaction().disallowAddToBackStack()
		.replace(R.id.nearby_xiaoyao_fragment, mCurrentFragment)
        .commit();
	}

	/**
	 * show ticket agent fragment
	 */
	private void showTicketAgentFragment() {
		logger.debug("showTicketAgentFragment ");
		mCurrentFragment = LocalTicketAgentListFragment.newInstance(mCityName,
				new Gps(mLat, mLon));
		mFm.beginTransaction().disallowAddToBackStack()
		.replace(R.id.nearby_xiaoyao_fragment, mCurrentFragment)
        .commit();
	}

	/**
	 * show scenic spot fragment
	 */
	private void showSSFragment() {
		logger.debug("showSSFragment ");
		mCurrentFragment = LocalSSListFragment.newInstance(mCityName, new Gps(mLat,
				mLon));
		mFm.beginTransaction().disallowAddToBackStack()
		.replace(R.id.nearby_xiaoyao_fragment, mCurrentFragment)
        .commit();
	}

	/**
	 * Returns the header created by the last updateHeaderFragmentName; since commit runs
	 * asynchronously, it may not be attached yet.
	 */
	public HeaderFragment getHeaderFragment() {
		return mHeaderFragment;
	}
}
