/*
 * Lets the user pick a place on a Baidu map and hands it back to the caller as an activity result
 * with lat, lon, province, city, xian and address extras. A map tap stores the point, posts
 * TAP_ON_MAP to the handler to drop a marker, and shows a complete button. Pressing that button
 * starts a reverse-geocode request on the application object. The answer arrives in the geocoder
 * observer, which is registered only between onResume and onPause; it fills the address fields
 * and, for a tapped point, opens a confirm dialog. Picking a city in another activity sets the
 * point and fields directly, and both the back button and the back key go through
 * useCurrentAddress.
 */
package com.dorlavex.hostel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.PoiOverlay;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.maps.BaseItemizedOverlay;
import com.dorlavex.hostel.maps.CrashFixMyLocationOverlay;
import com.dorlavex.hostel.maps.MapTapOverlay;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.util.Utils;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class SelectOnMapActivity extends MapActivity {

	private final Logger logger = Logger
			.getLogger(SelectOnMapActivity.class);

	/**
	 * Request code for CitySelectActivity; onActivityResult acts only when this code comes back
	 * with RESULT_OK.
	 */
	private static final int REQUEST_CODE_SELECT_CITY = 1;

	/**
	 * Message codes for mHandler. A tap marks the selected point, MY_POINT centres on the current
	 * fix and LAST_LOCATION on the last fix; the latter two also request reverse geocoding.
	 */
	private static final int TAP_ON_MAP = 0;
	private static final int MY_POINT = 1;
	private static final int LAST_LOCATION = 2;

	private MyBaseApplication appInstance;
	private MKPoiResult mPoiResults;
	private MyPoiOverlay mPoioverlay;
	private MapView mMapView;
	private MapController mMapController;
	private MyLocationOverlay mMyLocationOverlay = null;
	private MyDialog mProgressDialog;
	/**
	 * Address parts, always written together by setCurrentAddress. useCurrentAddress treats the
	 * selection as complete only when all four are non-empty.
	 */
	private String mSelectedProvince, mSelectedCity, mSelectedXian,mSelectedAddress;
	private TextView mTitleBar, mBack;
	private TextView mCityNameTv, mHelpTv;
	private View mMyLocationBtn, mSelectedLocation;
	private RelativeLayout mContainerView;
	private ActivityLogoutReceiver mLoggedOutReceiver;

	/**
	 * Kept so the previous marker can be removed before a new one is added, leaving at most one
	 * selection marker on the map.
	 */
	private BaseItemizedOverlay mSelectedOverlay;
	/**
	 * Null until a map tap or a city pick. The geocoder observer uses null to decide that an
	 * answer belongs to the user's own position rather than to a chosen point.
	 */
	private GeoPoint mSelectedPoint;

	/**
	 * The caller receives RESULT_OK with the location extras, or RESULT_CANCELED with no data.
	 */
	public static void selfStartForResult(Activity context, int requestCode) {
		Intent intent = new Intent(context, SelectOnMapActivity.class);
		context.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logger.debug("onCreate");
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.select_on_map_layout);

		// Paired with the unregister call in onDestroy.
		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();

		appInstance = (MyBaseApplication) this.getApplication();
		// The map manager must be handed to the MapActivity before the MapView is looked up and
		// used.
		super.initMapActivity(appInstance.getBMapMan());
		mMapView = (MapView) findViewById(R.id.mapView);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		mMapController.setZoom(13);

		// Location updates for this overlay run only between onResume and onPause, where they are
		// enabled and disabled.
		mMyLocationOverlay = new CrashFixMyLocationOverlay(this, mMapView);
		mMyLocationOverlay.runOnFirstFix(new Runnable() {
			@Override
			public void run() {
				logger.debug("runOnFirstFix() ");
			}
		});
		mMapView.getOverlays().add(mMyLocationOverlay);

		MapTapOverlay mapOverlay = new MapTapOverlay(this) {
			@Override
			public void longPressOnMap(float x, float y) {
				logger.debug("longPressOnMap");
			}

			@Override
			public void tapOnMap(GeoPoint point) {
				logger.debug("tapOnMap");
				// The point is stored before the message is posted, because the handler builds the
				// marker from mSelectedPoint.
				mSelectedPoint = point;
				mHandler.sendMessage(Message.obtain(mHandler, TAP_ON_MAP));
				showCompleteImage();
			}
		};

		mMapView.getOverlays().add(mapOverlay);

		// Initial centring takes the application's best last location first, which starts no
		// geocoding. Otherwise it uses the current fix, then the last fix. Posted messages run
		// after onCreate returns, so initUi has already set up the views by then.
		if (appInstance.getBestLastLocation() != null)
			mMapController.animateTo(appInstance.getBestLastLocation());
		else if (mMyLocationOverlay.getMyLocation() != null) {
			mHandler.sendMessage(Message.obtain(mHandler, MY_POINT));
		} else {
			mHandler.sendMessage(Message.obtain(mHandler, LAST_LOCATION));
		}
		initUi();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("onActivityResult " + requestCode + "," + resultCode);
		// Missing lat or lon extras default to 0. The address is passed as null, so
		// useCurrentAddress still reports no selection until a geocode answer fills it in.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SELECT_CITY) {
			double lat = data.getDoubleExtra("lat", 0);
			double lon = data.getDoubleExtra("lon", 0);
			mSelectedPoint = Utils.makeGeoPoint(lat, lon);
			mMapController.animateTo(mSelectedPoint);
			String province = data.getStringExtra("province");
			String city = data.getStringExtra("city");
			String xian = data.getStringExtra("xian");
			setCurrentAddress(province, city, xian,null);
		}
	}

	/**
	 * Overwrites all four parts at once, including with null. Only the city is shown on the label.
	 */
	private void setCurrentAddress(String province, String city, String xian,String address) {
		mSelectedCity = city;
		mSelectedProvince = province;
		mSelectedXian = xian;
		mSelectedAddress = address;
		mCityNameTv.setText(mSelectedCity);
	}
	
	/**
	 * Confirm dialog for a geocoded tap. OK returns the stored point and address parts; Cancel
	 * only dismisses it, leaving the selection as it is.
	 */
	private void showDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.app_logo_small);
		builder.setTitle(R.string.select_on_map);
		builder.setMessage(getResources().getString(R.string.selected_location, mSelectedAddress));
		
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.putExtra("lat", Utils.getLatitudeFromGeoPoint(mSelectedPoint));
							intent.putExtra("lon", Utils.getLontitudeFromGeoPoint(mSelectedPoint));
							intent.putExtra("province", mSelectedProvince);
							intent.putExtra("city", mSelectedCity);
							intent.putExtra("xian",
									mSelectedXian);
							intent.putExtra("address",
									mSelectedAddress);
							setResult(RESULT_OK, intent);
							finish();
						
					}
				});
		
		builder.setNegativeButton(R.string.btn_cancel, null);
		// Not cancelable, so the user must press one of the two buttons.
		builder.setCancelable(false);	
		AlertDialog dialog = builder.create();
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		// With LEFT|TOP gravity, x and y act as offsets in pixels from the top-left corner of the
		// screen.
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.x = 100;
		layoutParams.y = 100;
		dialog.getWindow().setAttributes(layoutParams);
		dialog.show();
	}

	private void initUi() {
		mTitleBar = ((TextView) findViewById(R.id.title_bar_textview));
		mTitleBar.setVisibility(View.VISIBLE);
		mTitleBar.setText(R.string.manual_set_address);

		mBack = (TextView) findViewById(R.id.back);
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				useCurrentAddress();
			}
		});

		mContainerView = (RelativeLayout) findViewById(R.id.container);
		// Hidden until the first tap, when showCompleteImage fills and shows it.
		mContainerView.setVisibility(View.GONE);

		mCityNameTv = (TextView) findViewById(R.id.city_name_tv);
		mCityNameTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CitySelectActivity.selfStartForResult(SelectOnMapActivity.this, REQUEST_CODE_SELECT_CITY);
			}
		});

		mMyLocationBtn = findViewById(R.id.my_location);
		mMyLocationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mHandler.sendMessage(Message.obtain(mHandler, MY_POINT));
			}
		});

		mSelectedLocation = findViewById(R.id.selected_location);
		// Stays disabled until the handler places a marker, so it cannot re-centre on a null
		// point.
		mSelectedLocation.setEnabled(false);
		mSelectedLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mMapController.animateTo(mSelectedPoint);
			}
		});

		mHelpTv = (TextView) findViewById(R.id.help_tv);
		String s = mHelpTv.getText().toString();
		SpannableStringBuilder ssb = new SpannableStringBuilder(s);
		ForegroundColorSpan fcsred = new ForegroundColorSpan(Color.RED);
		// Colours the first four characters of the help text red. setSpan throws if the text is
		// shorter than four characters.
		ssb.setSpan(fcsred, 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		mHelpTv.setText(ssb);
	}

	/**
	 * Rebuilt on every tap. removeAllViews keeps a single complete button in the container.
	 */
	public void showCompleteImage() {
		TextView completeView = new TextView(this);
		completeView.setBackgroundResource(R.drawable.title_bar_bg);
		completeView.setText(R.string.complete);
		completeView.setTextColor(getResources().getColor(android.R.color.white));
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		completeView.setPadding(5, 2, 5, 2);
		completeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress dialog stays up until the geocoder observer dismisses it. The
				// request uses whatever point is selected at the moment of the click.
				mProgressDialog = appInstance
						.customizeProgressDialog(SelectOnMapActivity.this);
				mProgressDialog.setMessage(getResources().getString(R.string.resolving_address));
				mProgressDialog.show();
				appInstance.reverseGeoCoderRequest(mSelectedPoint);
			}
		});
		mContainerView.removeAllViews();
		mContainerView.addView(completeView, 0, param);
		mContainerView.setVisibility(View.VISIBLE);
	}

	private void useCurrentAddress() {
		
		// The selection counts only if all six checks pass. For example, after a city pick the
		// address is still null, so the first branch runs and offers to leave without a result.
		if (TextUtils.isEmpty(mSelectedProvince)
				|| TextUtils.isEmpty(mSelectedCity)
				|| TextUtils.isEmpty(mSelectedXian)
				||TextUtils.isEmpty(mSelectedAddress)
				|| mSelectedPoint == null
				|| appInstance.getCurrentAddress() == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SelectOnMapActivity.this);
			builder.setIcon(R.drawable.app_logo_small);
			builder.setTitle(R.string.info);
			builder.setMessage(R.string.u_didnt_select_address);
			builder.setNegativeButton(R.string.btn_cancel, null);
			builder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Leaves with RESULT_CANCELED and no data intent.
							setResult(RESULT_CANCELED, null);
							SelectOnMapActivity.this.finish();
						}
					});
			builder.create().show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.app_logo_small);
			builder.setTitle(R.string.not_select_on_map);
			builder.setMessage(getResources().getString(
					R.string.use_current_address, mSelectedAddress));

			builder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Intent intent = new Intent();
							intent.putExtra("lat", Utils.getLatitudeFromGeoPoint(mSelectedPoint));
							intent.putExtra("lon", Utils.getLontitudeFromGeoPoint(mSelectedPoint));
							intent.putExtra("province", mSelectedProvince);
							intent.putExtra("city", mSelectedCity);
							intent.putExtra("xian",
									mSelectedXian);
							intent.putExtra("address",
									mSelectedAddress);
							setResult(RESULT_OK, intent);
							finish();
						}
					})
					.setNeutralButton(R.string.discard_exit,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									setResult(RESULT_CANCELED, null);
									finish();
								}
							}).create().show();
		}
	}

	/**
	 * Handles every reverse-geocode answer while resumed and first closes any progress dialog. An
	 * answer is accepted only within 20 m of the relevant point. Example: 0.015 km × 1000 = 15 m
	 * passes, while 25 m is dropped silently. With a tapped point it fills the fields and opens
	 * the confirm dialog. Without one it compares against the current fix or last fix and fills
	 * the fields with no dialog, which is the answer to MY_POINT and LAST_LOCATION requests.
	 */
	private Observer mGeocoderObserver = new Observer() {

		@Override
		public void update(Observable observable, final Object data) {
			logger.debug("mGeocoderObserver.update");
			if (mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			// A null or non-address answer only shows a no-result toast, and the stored fields are
			// left unchanged.
			if (data != null && MKAddrInfo.class.isInstance(data)) {
				MKAddrInfo result = (MKAddrInfo) data;
				if (mSelectedPoint != null &&
						Utils.distanceInKmBetween(mSelectedPoint, result.geoPt) * 1000 < 20) {
					setCurrentAddress(result.addressComponents.province
							.trim(), result.addressComponents.city.trim(),
							result.addressComponents.district.trim(),Utils.resolveAddress(result));
					showDialog();
				
				} else if (mSelectedPoint == null && (mMyLocationOverlay.getMyLocation() != null
						&& Utils.distanceInKmBetween(mMyLocationOverlay
								.getMyLocation(), result.geoPt) * 1000 < 20
						|| mMyLocationOverlay.getLastFix() != null
						&& Utils.distanceInKmBetween(Utils
								.locationToGeoPoint(mMyLocationOverlay
										.getLastFix()), result.geoPt) * 1000 < 20)) {
					setCurrentAddress(result.addressComponents.province
							.trim(), result.addressComponents.city.trim(),
							result.addressComponents.district.trim(),Utils.resolveAddress(result));
				}
			} else {
				Toast.makeText(SelectOnMapActivity.this, R.string.no_result,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Runs on the main thread, so it is free to touch overlays and views posted from tap callbacks
	 * and onCreate.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			logger.debug("handleMessage " + msg.what);
			if (msg.what == LAST_LOCATION) {
				// With no last fix this does nothing, leaving the map where it was.
				if (mMyLocationOverlay != null
						&& mMyLocationOverlay.getLastFix() != null) {
					logger.debug("display my last location");
					GeoPoint point = Utils.locationToGeoPoint(mMyLocationOverlay.getLastFix());
					mMapController.animateTo(point);
					appInstance.reverseGeoCoderRequest(point);
				}
			} else if (msg.what == TAP_ON_MAP) {
				// Removes the old marker first, so repeated taps never stack markers.
				if (mSelectedOverlay != null) {
					mMapView.getOverlays().remove(mSelectedOverlay);
				}
				mSelectedOverlay = new BaseItemizedOverlay(SelectOnMapActivity.this,
						mSelectedPoint,R.drawable.figure);
				mMapView.getOverlays().add(mSelectedOverlay);
				mSelectedLocation.setEnabled(true);
				
			} else if (msg.what == MY_POINT) {
				logger.debug("display my location");
				if (mMyLocationOverlay != null
						&& mMyLocationOverlay.getMyLocation() != null) {
					mMapController.animateTo(mMyLocationOverlay.getMyLocation());			
					appInstance.reverseGeoCoderRequest(mMyLocationOverlay.getMyLocation());
				} else {
					Toast.makeText(SelectOnMapActivity.this, R.string.locating,
							Toast.LENGTH_SHORT).show();
				}
			}
			// Redraws after every message so overlay changes show at once.
			mMapView.invalidate();

		};
	};

	@Override
	protected void onDestroy() {
		logger.debug("onDestroy");
		mLoggedOutReceiver.unregister();
		mMapView.setVisibility(View.GONE);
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
		// Registering the observer here and removing it in onPause means answers that arrive while
		// paused are never handled by this activity.
		appInstance.addGeoCoderObserver(mGeocoderObserver);
		mMyLocationOverlay.enableMyLocation();
		// The compass is switched on only when the SDK version reported by the application is
		// above 3; onPause applies the same test when switching it off.
		if (appInstance.getSdkVersion() > 3) {
			mMyLocationOverlay.enableCompass();
		}
	}

	@Override
	protected void onPause() {
		logger.debug("onPause");
		appInstance.deleteGeoCoderObserver(mGeocoderObserver);
		mMyLocationOverlay.disableMyLocation();
		if (appInstance.getSdkVersion() > 3) {
			mMyLocationOverlay.disableCompass();
		}
		super.onPause();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The exit dialog decides whether to leave.
			useCurrentAddress();
			// Returning true consumes the key, so the activity does not finish by default.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Both tap handlers only log and return true, which marks a tap on a POI item or on the map as
	 * consumed.
	 */
	class MyPoiOverlay extends PoiOverlay {
		public MyPoiOverlay(Activity activity, MapView mapView) {
			super(activity, mapView);
		}

		protected boolean onTap(int i) {
			logger.debug("MyPoiOverlay.onTap(i)");
			return true;
		}

		public boolean onTap(GeoPoint pt, MapView mapView) {
			logger.debug("MyPoiOverlay.onTap(p)");
			return true;
		}

	}

}
