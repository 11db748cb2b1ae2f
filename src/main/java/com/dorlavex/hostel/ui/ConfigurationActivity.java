/*
 * Settings screen with one switch, which controls whether pictures are fetched over GPRS. The
 * value lives in the default shared preferences. Tapping the row flips the stored value, redraws
 * the check mark and saves the new value, and onResume redraws from the stored value each time the
 * screen returns.
 */
package com.dorlavex.hostel.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.Preferences;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.umeng.analytics.MobclickAgent;

import org.apache.log4j.Logger;

public class ConfigurationActivity extends FragmentActivity {
	private final Logger logger = Logger.getLogger(ConfigurationActivity.class);
	private MyBaseApplication appInstance;
	private ActivityLogoutReceiver mLoggedOutReceiver;
	private SharedPreferences mPref;
	private View mPicFetchingLayout;
	private ImageView mCheckedImg;
	private TextView mPicFetchingTv;

	/**
	 * Starts the screen with no extras and expects no result.
	 */
	public static void selfStartWithIntent(Context context) {
		Intent intent = new Intent(context, ConfigurationActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.configuration_actvity_layout);
		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
		appInstance = (MyBaseApplication) getApplication();
		mPref = Preferences.getDefaultSharedPrefs(this);
		updateHeaderFragmentName();
		initUi();
	}

	private void initUi() {
		mPicFetchingLayout = findViewById(R.id.pic_fetching_layout);
		mPicFetchingLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Reads the stored value and inverts it; the UI is updated before the new value is
				// written.
				boolean enabled = (Preferences
						.getEnabledPicFetchUnderGprs(mPref)) ? false : true;
				setFlag(enabled);
				Preferences.setEnabledPicFetchUnderGprs(mPref, enabled);
			}
		});
		mCheckedImg = (ImageView) findViewById(R.id.checked);
		mPicFetchingTv = (TextView) findViewById(R.id.pic_fetch_tv);
	}

	/**
	 * Runs from onResume rather than onCreate, so a value changed while the screen was away shows
	 * when it comes back.
	 */
	private void fillUi() {
		boolean enabled = Preferences.getEnabledPicFetchUnderGprs(mPref);
		setFlag(enabled);
	}

	/**
	 * Disables the label when the switch is off and picks the checked or unchecked image to match.
	 */
	private void setFlag(boolean enabled) {

		mPicFetchingTv.setEnabled(enabled);

		if (enabled) {
			mCheckedImg.setImageResource(R.drawable.checked);
		} else {
			mCheckedImg.setImageResource(R.drawable.unchecked);
		}
	}

	/**
	 * Puts a header fragment titled with the settings string into the header slot, replacing any
	 * fragment there, without a back-stack entry.
	 */
	private void updateHeaderFragmentName() {
		HeaderFragment f = HeaderFragment.newInstance(getResources()
				.getString(R.string.main_settings));
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, f);
		ft.commit();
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
		fillUi();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		logger.debug("onPause");
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
