/*
 * Hosts the home screen: a header fragment plus a screen area that four bold tab labels swap, with
 * the nearby tab (LocalFragment) shown first. Tab clicks pass through changeTab, so a new fragment
 * is built only when the tapped tab differs from the current one. Results from the city picker and
 * the map picker are stored in the destination and local fields and pushed to the matching
 * fragment if one exists; locationFixed also fills the local fields from the application. A launch
 * from outside the app runs appStart and an update check limited to once a day, whose callback
 * drives the confirm, download-progress and install dialogs.
 */
package com.dorlavex.hostel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.solvoria.interface2.tourism.Gps;
import com.dorlavex.hostel.service.AppUpdateCallback;
import com.dorlavex.hostel.service.CheckAppUpdate;
import com.dorlavex.hostel.ui.SelectOnMapActivity;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.ui.fragment.HistoryFragment;
import com.dorlavex.hostel.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import org.apache.log4j.Logger;

public class MainActivity extends FragmentActivity {
	/**
	 * Request codes that onActivityResult branches on; the map code is passed to
	 * SelectOnMapActivity from the waiting dialog.
	 */
	public static final int REQUEST_CODE_SELECT_ON_MAP = 0;
	public static final int REQUEST_CODE_SELECT_CITY = 1;

	// Used when application internal intent start
	private static final String INTERNAL_INTENT_CALL = "app_start";

	private final Logger logger = Logger.getLogger(MainActivity.class);
	private TextView mSettingsTv;
	private TextView mNearbyTv;
	private TextView mMineTv;
	private TextView mDestinationTv;
	private TextView mCurrentTab;
	private MyBaseApplication appInstance;
	private HeaderFragment mHeaderFragment;
	/**
	 * Destination fields are written only by a REQUEST_CODE_SELECT_CITY result; while any of them
	 * is empty or null, the destination tab falls back to the local fields.
	 */
	private Gps mDestPoint;
	private String mDestSheng;
	private String mDestShi;
	private String mDestXian;
	/**
	 * Local fields come from a map-picker result or from locationFixed, whichever ran last.
	 */
	private Gps mLocalPoint;
	private String mLocalSheng;
	private String mLocalShi;
	private String mLocalXian;
	/**
	 * The builder and the shown alert are both kept so that dismissWaitingDialog can close the
	 * alert later.
	 */
	private AlertDialog.Builder mWaitingDialog;
	private AlertDialog mWaitingAlert;
	/**
	 * Created anew by each showProgressDialog call and dismissed from the callback's complete.
	 */
	private MyDialog mProgressDialog;
	private SharedPreferences mPrefs;

	// Fragment
	private MainSettingFragment mMainSettingFragment;
	private LocalFragment mLocalFragment;
	private DestinationFragment mDestinationFragment;
	private HistoryFragment mHistoryFragment;
	private MyXingZheFragment mMyXingZheFragment;

	/**
	 * Receives both the check result and the download result: the same instance is handed back to
	 * CheckAppUpdate.update, so complete arrives here when a download ends.
	 */
	private AppUpdateCallback appUpdateCallback = new AppUpdateCallback() {

		@Override
		public void update(final int urgent) {
			logger.debug("update " + urgent);
			// Only a "no update" answer stamps the check time, which makes checkAppUpdate skip the
			// next 24 hours; when an update is offered, nothing is stamped, so the next check asks
			// again until install is confirmed.
			if (urgent == 0) {
				// No update
				Preferences
						.setLastAppUpdateCheck(mPrefs, Calendar.getInstance()
								.getTimeInMillis());
			} else {
				// Need update!
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				// Any urgent value above 1 (e.g. 2) is treated as mandatory: the dialog cannot be
				// cancelled, and the progress dialog is made non-cancelable as well; urgent 1
				// shows the optional message, which back can dismiss.
				if (urgent > 1) {
					builder.setTitle(R.string.mandotary_update);
					builder.setMessage(R.string.update_app_required);
					builder.setCancelable(false);
				} else {
					builder.setMessage(R.string.update_app);
				}
				builder.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								CheckAppUpdate.getInstance().update(
										appUpdateCallback);
								// The progress dialog is shown right after the download is
								// requested and is closed in complete.
								showProgressDialog(urgent > 1);
							}
						});
				builder.create().show();
			}
		}

		@Override
		public void complete(boolean result) {
			logger.debug("complete " + result);
			// Closed before the result is checked, so the dialog goes away on both success and
			// failure.
			dismissProgressDialog();
			if (!result) {
				// A failed download shows only a toast and stamps no time, so the next update
				// check prompts again.
				Toast.makeText(MainActivity.this, "Failed downloading.",
						Toast.LENGTH_SHORT).show();
			} else {
				// Download complete, ask the user to install.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				builder.setMessage(R.string.install_required);
				// Non-cancelable, so the only way out of this dialog is the OK button that starts
				// the install.
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// The time is stamped before the APK is handed over, so the daily
								// limit applies after a confirmed install.
								Preferences.setLastAppUpdateCheck(mPrefs,
										Calendar.getInstance()
												.getTimeInMillis());
								CheckAppUpdate.getInstance().installApk(
										MainActivity.this);
							}
						});
				builder.create().show();
			}
		}

	};

	/**
	 * The extra tells checkIntent that this is an in-app return, which skips appStart and the
	 * update check; the flag reuses an existing MainActivity instead of stacking a new one.
	 */
	public static void selfStartWithIntent(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra(INTERNAL_INTENT_CALL, true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // clear activities
															// above this one
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // remove title
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); // show
																		// progress
		setContentView(R.layout.main_actvity_layout);

		appInstance = (MyBaseApplication) getApplication();
		// With no signed-in user, the authentication state is reset to 0 on every create.
		if (!appInstance.isUserSignedIn()) {
			appInstance.setAuthenticated(0);
		}
		// Must be set before checkIntent, because checkAppUpdate reads the last-check time from
		// it.
		mPrefs = Preferences.getDefaultSharedPrefs(this);

		mSettingsTv = (TextView) findViewById(R.id.settings);
		mSettingsTv.getPaint().setFakeBoldText(true);
		mNearbyTv = (TextView) findViewById(R.id.nearby);
		mNearbyTv.getPaint().setFakeBoldText(true);
		mDestinationTv = (TextView) findViewById(R.id.destination);
		mDestinationTv.getPaint().setFakeBoldText(true);
		mMineTv = (TextView) findViewById(R.id.mine);
		mMineTv.getPaint().setFakeBoldText(true);

		// Each tab listener builds a fresh fragment on every switch, so fragment state is not kept
		// across tabs; the field holds the newest instance for onActivityResult to call.
		mSettingsTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (changeTab(mSettingsTv)) {
					mMainSettingFragment = MainSettingFragment.newInstance();
					updateScreenFragment(mMainSettingFragment);
				}
			}
		});

		mNearbyTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (changeTab(mNearbyTv)) {
					mLocalFragment = LocalFragment.newInstance();
					updateScreenFragment(mLocalFragment);
				}
			}
		});

		mDestinationTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (changeTab(mDestinationTv)) {
					// Example: if the city picker never returned, mDestSheng is still null, so the
					// destination tab opens on the local province, city, xian and point instead.
					if (TextUtils.isEmpty(mDestSheng)
							|| TextUtils.isEmpty(mDestShi)
							|| TextUtils.isEmpty(mDestXian)
							|| (mDestPoint == null)) {
						// use local info
						mDestinationFragment = DestinationFragment.newInstance(
								mLocalSheng, mLocalShi, mLocalXian,
								mLocalPoint);
					} else {
						mDestinationFragment = DestinationFragment.newInstance(
								mDestSheng, mDestShi, mDestXian, mDestPoint);
					}
					updateScreenFragment(mDestinationFragment);
				}
			}
		});

		mMineTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (changeTab(mMineTv)) {
					mMyXingZheFragment = MyXingZheFragment.newInstance();
					updateScreenFragment(mMyXingZheFragment);
				}
			}
		});

		// The nearby tab starts highlighted to match the LocalFragment that checkIntent shows.
		mCurrentTab = mNearbyTv;
		mCurrentTab.setBackgroundResource(R.drawable.tab_bg_light_on);

		// The header goes in first; checkIntent then fills the screen area.
		updateHeaderFragmentName();
		checkIntent();
	}

	/**
	 * Clears the old tab's background and highlights the new one; returning false on a re-tap
	 * stops the caller from rebuilding the same fragment.
	 */
	private boolean changeTab(TextView tab) {
		if (mCurrentTab != tab) {
			mCurrentTab.setBackgroundDrawable(null);
			mCurrentTab = tab;
			mCurrentTab.setBackgroundResource(R.drawable.tab_bg_light_on);
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("onActivityResult " + requestCode + "," + resultCode);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_SELECT_CITY) {
				// Select city
				mDestSheng = data.getStringExtra("province");
				mDestShi = data.getStringExtra("city");
				mDestXian = data.getStringExtra("xian");
				// Missing lat or lon extras read as 0.
				Double lat = data.getDoubleExtra("lat", 0);
				Double lon = data.getDoubleExtra("lon", 0);
				mDestPoint = new Gps(lat, lon);
				// Null until the destination tab has been opened; the stored values are still used
				// when the tab is opened later.
				if (mDestinationFragment != null) {
					mDestinationFragment.move2City(mDestSheng, mDestShi,
							mDestXian, mDestPoint);
				}
			} else if (requestCode == REQUEST_CODE_SELECT_ON_MAP) {
				// Select on map
				Double lat = data.getDoubleExtra("lat", 0);
				Double lon = data.getDoubleExtra("lon", 0);
				mLocalSheng = data.getStringExtra("province");
				mLocalShi = data.getStringExtra("city");
				mLocalXian = data.getStringExtra("xian");
				mLocalPoint = new Gps(lat, lon);
				// Packs the picked address for LocalFragment, which receives the coordinates
				// separately.
				MyAddress addr = new MyAddress();
				addr.setProvince(mLocalSheng);
				addr.setAddress(data.getStringExtra("address"));
				addr.setCity(mLocalShi);
				addr.setXian(mLocalXian);
				if (mLocalFragment != null) {
					mLocalFragment.manualAddress(addr, lat, lon);
				}
			}
		}
	}

	/**
	 * Without the internal extra the launch came from outside the app, so appStart and the daily
	 * update check run; both paths end by showing a new LocalFragment.
	 */
	private void checkIntent() {
		logger.debug("checkIntent");
		if (getIntent().hasExtra(INTERNAL_INTENT_CALL)) {
			// start MainActivity from package internal.
			logger.info("start MainActivity from package internal.");
		} else {
			appInstance.appStart();
			checkAppUpdate();
		}
		// Show default fragment, check where I am.
		mLocalFragment = LocalFragment.newInstance();
		updateScreenFragment(mLocalFragment);
	}

	private void updateHeaderFragmentName() {
		mHeaderFragment = HeaderFragment.newInstance4Homepage(getResources()
				.getString(R.string.app_name));
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// Header changes are not put on the back stack, so back never returns to an older header.
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, mHeaderFragment);
		ft.commit();
	}

	private void updateScreenFragment(Fragment fragment) {
		logger.debug("updateScreenFragment");
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.disallowAddToBackStack();
		ft.replace(R.id.screen_fragment, fragment);
		// Unlike the header's commit, this does not throw if the activity state was already saved;
		// such a swap may be lost on restore.
		ft.commitAllowingStateLoss();
	}

	@Override
	protected void onDestroy() {
		logger.debug("onDestroy");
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
		// Paired with MobclickAgent.onPause in onPause so the analytics session matches the
		// visible time.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		logger.debug("onPause");
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home are both consumed and ask for confirmation; OK calls appStop and then
		// finishes, and cancel only closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_HOME) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.confirm_exit);
			builder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							appInstance.appStop();
							MainActivity.this.finish();
						}
					}).setNeutralButton(R.string.btn_cancel, null).create()
					.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * OK opens the map picker with REQUEST_CODE_SELECT_ON_MAP, whose result lands in the map
	 * branch of onActivityResult; cancel only closes the dialog.
	 */
	public void showWaitingDialog() {
		mWaitingDialog = new AlertDialog.Builder(this);
		mWaitingDialog.setIcon(R.drawable.app_logo_small);
		mWaitingDialog.setTitle(R.string.info);
		mWaitingDialog.setMessage(R.string.waiting_location);
		mWaitingDialog.setNegativeButton(R.string.btn_cancel, null);
		mWaitingDialog.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						SelectOnMapActivity.selfStartForResult(
								MainActivity.this,
								REQUEST_CODE_SELECT_ON_MAP);
					}
				});
		mWaitingAlert = mWaitingDialog.show();
	}

	/**
	 * Does nothing if the waiting dialog was never shown.
	 */
	public void dismissWaitingDialog() {
		if (mWaitingAlert != null) {
			mWaitingAlert.dismiss();
		}
	}

	public void checkAppUpdate() {
		logger.debug("checkAppUpdate()");
		long lastMillSeconds = Preferences.getLastAppUpdateCheck(mPrefs);
		// Check at most once a day
		if (Calendar.getInstance().getTimeInMillis() - lastMillSeconds > 86400000L) {
			CheckAppUpdate.getInstance().check(appInstance.getSoftversion(),
					appUpdateCallback);
		}
	}

	private void showProgressDialog(boolean alwaysInFrontground) {
		mProgressDialog = appInstance.customizeProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(
				R.string.downloading_app));
		// True for mandatory updates, so back cannot hide the download progress.
		if (alwaysInFrontground) {
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.show();
	}

	private void dismissProgressDialog() {
		// Dismisses only a dialog that is still showing, so repeated complete calls do no harm.
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Copies the application's current address and best last location into the local fields that
	 * the destination tab falls back on.
	 */
	public void locationFixed() {
		mLocalSheng = appInstance.getCurrentAddress().getProvince();
		mLocalShi = appInstance.getCurrentAddress().getCity();
		mLocalXian = appInstance.getCurrentAddress().getXian();
		mLocalPoint = Utils.fromGeoPoint(appInstance.getBestLastLocation());
	}

	/**
	 * Used by fragments such as MainSettingFragment to set the header title.
	 */
	public HeaderFragment getHeaderFragment() {
		return mHeaderFragment;
	}
}
