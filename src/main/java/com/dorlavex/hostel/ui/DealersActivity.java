/*
 * Shows the dealer list for one specialty in one city. The caller passes both names as intent
 * extras, and onCreate normalises the city name with City.uniformName. It then places a list
 * fragment built from the two names, adds a header fragment, and fills labels for the specialty,
 * the city and a count. The count shows "0" until setNumber replaces it.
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
import android.widget.TextView;

import com.solvoria.interface2.tourism.City;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.ui.fragment.LocalDealersListFragment;
import com.umeng.analytics.MobclickAgent;

import org.apache.log4j.Logger;

public class DealersActivity extends FragmentActivity {
	private final Logger logger = Logger.getLogger(DealersActivity.class);
	private ActivityLogoutReceiver mLoggedOutReceiver;
	private FragmentManager mFm;
	/**
	 * These are the extra keys written by selfStartWithIntent and read back in onCreate.
	 */
	private static final String CITY_NAME = "city";
	private static final String CITY_SPECIALTY = "specialty";
	private String mCityName;
	private String mSpecialtyName;
	private TextView mSpecialtyNameTv;
	private TextView mNumberTv;
	private TextView mCityTv;
	private HeaderFragment mHeaderFragment;

	public static void selfStartWithIntent(Context context,
			String specialtyName, String cityName) {
		Intent intent = new Intent(context, DealersActivity.class);
		intent.putExtra(CITY_NAME, cityName);
		intent.putExtra(CITY_SPECIALTY, specialtyName);

		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.dealers_activity_layout);
		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
		mFm = getSupportFragmentManager();
		Intent intent = getIntent();
		// The city name is normalised once, so the list fragment and the city label both get the
		// same form.
		mCityName = City.uniformName(intent.getStringExtra(CITY_NAME));
		mSpecialtyName = intent.getStringExtra(CITY_SPECIALTY);
		// The list fragment is placed before the header; each replaces whatever its container
		// already holds.
		updateTagFragment();
		updateHeaderFragmentName();
		mSpecialtyNameTv = (TextView) findViewById(R.id.specialty_name);
		mSpecialtyNameTv.setText(mSpecialtyName);
		mNumberTv = (TextView) findViewById(R.id.number);
		mNumberTv.setText("0");
		mCityTv = (TextView) findViewById(R.id.city);
		mCityTv.setText(mCityName);
	}

	private void updateHeaderFragmentName() {
		mHeaderFragment = HeaderFragment.newInstance(getResources().getString(
				R.string.dealer_list));
		FragmentTransaction ft = mFm.beginTransaction();
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, mHeaderFragment);
		ft.commit();
	}

	/**
	 * Uses commitAllowingStateLoss, so the replacement still goes through if the activity state
	 * was already saved, though it can then be lost when that state is restored.
	 */
	private void updateTagFragment() {
		logger.debug("updateTagFragment");
		Fragment fragment = LocalDealersListFragment.newInstance(
				mSpecialtyName, mCityName);
		FragmentTransaction ft = mFm.beginTransaction();
		ft.disallowAddToBackStack();
		ft.replace(R.id.tab_fragment, fragment);
		ft.commitAllowingStateLoss();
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

	/**
	 * Replaces the count label that onCreate sets to "0"; it needs mNumberTv, so it can only be
	 * called after onCreate.
	 */
	public void setNumber(int number) {
		mNumberTv.setText(String.valueOf(number));
	}
}
