/*
 * Shows a list of popular places for one city, chosen by the ObjectType passed in, under a header
 * titled with a shortened city name. Callers launch it through selfStartWithIntent, which packs
 * the province, city, xian name, type ordinal and coordinates into extras. checkIntent unpacks
 * them into fields, and displayUi swaps in the list fragment and the header. onNewIntent stores
 * the new intent and reruns the same path, so a reused instance shows the new city. Only
 * E_ScenicSpot yields a list fragment.
 */
package com.dorlavex.hostel.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.solvoria.common.ObjectType;
import com.solvoria.interface2.tourism.Gps;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.ui.fragment.HotSceneriesListFragment;
import com.umeng.analytics.MobclickAgent;

import org.apache.log4j.Logger;

public class HotXiaoYaoActivity extends FragmentActivity {
	private final Logger logger = Logger.getLogger(HotXiaoYaoActivity.class);

	private ActivityLogoutReceiver mLoggedOutReceiver;
	/**
	 * Extra keys shared by selfStartWithIntent and checkIntent; both sides must use the same
	 * strings.
	 */
	private static final String XIAN = "xian";
	private static final String CITY = "city";
	private static final String PROVINCE = "province";
	private static final String TYPE = "type";
	private static final String LAT = "lat";
	private static final String LON = "lon";
	private String mXian;
	private String mCityName;
	private String mProvince;
	private ObjectType mType;
	private Gps mPoint;
	private FragmentManager mFm;
	private HeaderFragment mHeaderFragment;
	private Fragment mCurrentFragment;

	/**
	 * type and point must be non-null because their ordinal and coordinates are read here; the
	 * type travels as its ordinal, so checkIntent recovers it with values()[ordinal].
	 */
	public static void selfStartWithIntent(Context context, String province,
			String cityName, String xian, Gps point, ObjectType type) {
		Intent intent = new Intent(context, HotXiaoYaoActivity.class);
		intent.putExtra(XIAN, xian);
		intent.putExtra(CITY, cityName);
		intent.putExtra(PROVINCE, province);
		intent.putExtra(TYPE, type.ordinal());
		intent.putExtra(LAT, point.getLatitude());
		intent.putExtra(LON, point.getLongitude());

		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.hot_xiaoyao_activity_layout);
		// This must be set before checkIntent, which reaches mFm through displayUi.
		mFm = getSupportFragmentManager();
		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
		checkIntent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		logger.debug("onNewIntent ");
		// Without setIntent, getIntent inside checkIntent would still return the launching intent
		// rather than this one.
		setIntent(intent);
		checkIntent();
	}
	
	private void checkIntent(){
		logger.debug("checkIntent");
		Intent intent = getIntent();
		mXian = intent.getStringExtra(XIAN);
		mCityName = intent.getStringExtra(CITY);
		mProvince = intent.getStringExtra(PROVINCE);
		// A missing type extra defaults to ordinal 0, the first ObjectType constant; a missing
		// coordinate becomes -1.0.
		mType = ObjectType.values()[intent.getIntExtra(TYPE, 0)];	
		double lat = intent.getDoubleExtra(LAT, -1.0);
		double lon = intent.getDoubleExtra(LON, -1.0);
		mPoint = new Gps(lat, lon);
		displayUi();
	}

	private void displayUi() {
		logger.debug("displayUi ");
		showHotXiaoYaoFragment();
		String displayText = mCityName;
		updateHeaderFragmentName(displayText);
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

	private void updateHeaderFragmentName(String city) {
		logger.debug("updateHeaderFragmentName");
		String zhiXia = getResources().getString(R.string.shi);
		String cityName;
		// Drops the last character when the name ends with the R.string.shi text and is longer
		// than 2, then cuts names over 3 characters to their first 2 plus "..". For example, a
		// 5-character name ending in that text becomes 4 characters and then 2 characters followed
		// by "..", while a 4-character one becomes 3 and is kept whole.
		if (city.endsWith(zhiXia) && (city.length() > 2)) {
			cityName = city.substring(0, (city.length() - 1));
		  } else {
			cityName = city;
		}
		if (cityName.length() > 3) {
			cityName = cityName.substring(0, 2) + "..";
		}
		String title = getResources().getString(R.string.hot_xiaoyao,cityName);
		mHeaderFragment = HeaderFragment.newInstance(title);
		FragmentTransaction ft = mFm.beginTransaction();
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, mHeaderFragment);
		ft.commit();
		
	}
	
	private void showHotXiaoYaoFragment(){
		logger.debug("showHotXiaoYaoFragment ");
		// Any type other than E_ScenicSpot leaves mCurrentFragment as it was, so the list
		// container keeps its earlier fragment or stays empty.
		switch (mType) {
		case E_ScenicSpot:
			mCurrentFragment = HotSceneriesListFragment.newInstance(mCityName, mPoint);
			break;
		default:
			break;
		}
		if (mCurrentFragment != null) {
			mFm.beginTransaction().disallowAddToBackStack()
			.replace(R.id.hot_xiaoyao_fragment, mCurrentFragment)
			.commit();
		}
	}
}
