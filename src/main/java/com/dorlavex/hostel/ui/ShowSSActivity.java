/*
 * Shows one scenic spot fetched from the server by id and lets the user act on it. onCreate builds
 * the views and a message listener, then sends a GetSSRequest for the id in the launching intent.
 * The reply passes through repsonseHandler and getSSResponse into mCurrSpot, which is saved to
 * history and rendered by showIt. onResume calls showIt again, so the screen is redrawn from the
 * stored spot whenever it returns. The click handlers read mCurrSpot to open pictures, detail
 * pages, nearby lists or the dialler, and they do nothing while no spot has loaded.
 */
package com.dorlavex.hostel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.solvoria.common.MessageBase;
import com.solvoria.common.MessageCode;
import com.solvoria.common.ObjectType;
import com.solvoria.interface2.tourism.ScenicSpot;
import com.solvoria.message.agent.hostel.GetSSRequest;
import com.solvoria.message.agent.hostel.GetSSResponse;
import com.dorlavex.hostel.ConnectionAgent;
import com.dorlavex.hostel.FetchResult;
import com.dorlavex.hostel.History;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDial;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.RemoteResourceManager;
import com.dorlavex.hostel.RemoteResourceManager.PictureFetchObserver;
import com.dorlavex.hostel.maps.BaseItemizedOverlay;
import com.dorlavex.hostel.messenger.IServerAgentMessageListener;
import com.dorlavex.hostel.providers.HistoryDbManager;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Random;

import org.apache.log4j.Logger;

public class ShowSSActivity extends MapActivity {

	private final Logger logger = Logger.getLogger(ShowSSActivity.class);

	private TextView mTitleBar;
	private ImageView mPictureIv;
	private RelativeLayout mPictureLayout;
	private TextView mReadMorePriceTv;
	private TextView mPriceMoreTv;
	private TextView mPriceTv;
	private TextView mOpenMoreTv;
	private TextView mOpenTv;
	private TextView mStarsTv;
	private TextView mDistanceTv;
	private TextView mPicNumberTv;
	private TextView mReadMoreIntroductionTv;
	private TextView mIntroductionTv;
	private TextView mIntroductionMoreTv;
	private TextView mAddressTv;
	private TextView mTypesTv;
	private TextView mPhoneTv;
	private TextView mNearbyScenicTv;
	private TextView mNearbyHostelTv;
	private TextView mNearbyTrafficTv;
	private TextView mScenicDetailTv;
	private ScrollView mScrollView;

	private MyBaseApplication appInstance;
	private RemoteResourceManager.PictureFetchObserver mImageObserver;
	private MyDialog mProgressDialog;

	private ScenicSpot mCurrSpot;
	private IServerAgentMessageListener listener;
	private ActivityLogoutReceiver mLoggedOutReceiver;
	private long mCurrentObjectId = -1;
	private Bitmap mBitmap;
	private boolean bMorePrice = false;
	private boolean bMoreIntroduction = false;
	private TextView mBack;

	private BaseItemizedOverlay mXiaoYaoOverlay;
	private MapView mMapView;
	private MapController mMapController;

	private MyDial mDial;

	private final static String EXTRA_ID = "id";

	/**
	 * Puts the spot id under EXTRA_ID, which is the only key checkIntent reads back, so callers
	 * should start this screen through this method.
	 */
	public static void selfStartWithIntent(Context c, long id) {
		Intent i = new Intent(c, ShowSSActivity.class);
		i.putExtra(EXTRA_ID, id);
		c.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.show_ss_activity_layout);
		appInstance = (MyBaseApplication) getApplication();
		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
		// initMapActivity must run before the layout's map view is used in initUi, so this comes
		// ahead of initUi.
		super.initMapActivity(appInstance.getBMapMan());

		// The listener only forwards replies and errors into this activity. It is bound in onStart
		// and unbound in onStop, so replies are delivered only while the activity is started.
		listener = new IServerAgentMessageListener(this) {

			@Override
			public void MessageHandler(MessageBase response) {

				repsonseHandler(response);
			}

			@Override
			public void errorMessageHandler(Message msg) {

				errorHandler(msg);
			}

			@Override
			public void serviceConnected(boolean b) {
			}
		};

		Intent intentFilter = new Intent(this, ShowSSActivity.class);
		intentFilter.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The dialler gets an intent that targets this activity with FLAG_ACTIVITY_CLEAR_TOP, and
		// mPhoneTv's click handler uses it later.
		mDial = new MyDial(this, intentFilter);

		initUi();
		// checkIntent runs after initUi because a fast reply reaches showIt, which writes into the
		// views that initUi has just looked up.
		checkIntent();
	}

	private void initUi() {

		logger.debug("initUi");
		mTitleBar = (TextView) findViewById(R.id.title_bar_textview);
		mTitleBar.setVisibility(View.VISIBLE);
		mBack = (TextView) findViewById(R.id.back);
		mBack.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				finish();
			}
		});
		mScrollView = (ScrollView) findViewById(R.id.scroll);

		mPictureLayout = (RelativeLayout) findViewById(R.id.picture_layout);
		mPictureIv = (ImageView) findViewById(R.id.picture_iv);
		mReadMorePriceTv = (TextView) findViewById(R.id.readmore_price);
		mPriceTv = (TextView) findViewById(R.id.price_1);
		mPriceMoreTv = (TextView) findViewById(R.id.price_more);
		mOpenTv = (TextView) findViewById(R.id.open);
		mOpenMoreTv = (TextView) findViewById(R.id.open_more);
		mStarsTv = (TextView) findViewById(R.id.a_tv);
		mDistanceTv = (TextView) findViewById(R.id.distance_tv);
		mPicNumberTv = (TextView) findViewById(R.id.pic_number_tv);
		mReadMoreIntroductionTv = (TextView) findViewById(R.id.readmore_introduction);
		mIntroductionTv = (TextView) findViewById(R.id.introduction_1);
		mIntroductionMoreTv = (TextView) findViewById(R.id.introduction_more);
		mAddressTv = (TextView) findViewById(R.id.address);
		mTypesTv = (TextView) findViewById(R.id.types);
		mPhoneTv = (TextView) findViewById(R.id.phone);
		mNearbyScenicTv = (TextView) findViewById(R.id.nearby_scenic);
		mNearbyHostelTv = (TextView) findViewById(R.id.nearby_hostel);
		mNearbyTrafficTv = (TextView) findViewById(R.id.nearby_traffic);
		mScenicDetailTv = (TextView) findViewById(R.id.detail);

		// The gallery opens only if there is at least one picture URL. The list is copied into a
		// new ArrayList before it is passed on.
		mPictureLayout.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				if (mCurrSpot != null && mCurrSpot.getPictureURLs() != null
						&& mCurrSpot.getPictureURLs().size() != 0) {
					ShowPicturesActivity.selfStartWithIntent(ShowSSActivity.this,
							mCurrSpot.getObjectType(),
							mCurrSpot.getPersistentId(),
							new ArrayList<String>(mCurrSpot.getPictureURLs()));
				}
			}
		});
		mScenicDetailTv.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				if (mCurrSpot == null) {
					return;
				}
				String detailUrl = mCurrSpot.getDetailURL();
				// Both a null and an empty detail URL lead to the toast instead of the web view.
				if (detailUrl != null && !"".equals(detailUrl)) {
					WebviewActivity.selfStartWithIntent(ShowSSActivity.this, detailUrl);
				} else {
					Toast.makeText(ShowSSActivity.this, R.string.no_scenic_detail,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		mNearbyTrafficTv.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				if (mCurrSpot == null) {
					return;
				}
				ShowXiaoYaoOnMapActivity.selfStartWithIntent(ShowSSActivity.this,
						mCurrSpot.getCity(), mCurrSpot.getLocation());
			}
		});
		mNearbyScenicTv.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				// The nearby-spot and nearby-hostel handlers need the location's latitude and
				// longitude, so they also return when the location is null. The traffic handler
				// above passes the location as it is and only checks the spot.
				if (mCurrSpot == null || mCurrSpot.getLocation() == null) {
					return;
				}
				NearbyXiaoYaoActivity.selfStartWithIntent(ShowSSActivity.this,
						mCurrSpot.getCity(), mCurrSpot.getLocation().getLatitude(),
						mCurrSpot.getLocation().getLongitude(),
						ObjectType.E_ScenicSpot.ordinal());
			}
		});
		mNearbyHostelTv.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				if (mCurrSpot == null || mCurrSpot.getLocation() == null) {
					return;
				}
				HotelsActivity.selfStartWithIntent(ShowSSActivity.this,
						mCurrSpot.getCity(), mCurrSpot.getLocation().getLatitude(),
						mCurrSpot.getLocation().getLongitude());
			}
		});

		// Clicking the short price or opening-hours text expands both of them, and clicking either
		// expanded text collapses both. The price and opening rows share the single bMorePrice
		// flag.
		mPriceTv.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				bMorePrice = true;
				updateMorePrice();
			}
		});
		mPriceMoreTv.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				bMorePrice = false;
				updateMorePrice();
			}
		});
		mOpenTv.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				bMorePrice = true;
				updateMorePrice();
			}
		});
		mOpenMoreTv.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				bMorePrice = false;
				updateMorePrice();
			}
		});
		// The read-more label flips the flag, so the same view both expands and collapses.
		mReadMorePriceTv.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				if (!bMorePrice) {
					bMorePrice = true;
				} else {
					bMorePrice = false;
				}
				updateMorePrice();
			}
		});

		// Introduction expansion works the same way as price, but uses its own flag
		// bMoreIntroduction.
		mIntroductionTv.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				bMoreIntroduction = true;
				updateMoreIntroduction();
			}
		});
		mIntroductionMoreTv.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				bMoreIntroduction = false;
				updateMoreIntroduction();
			}
		});
		mReadMoreIntroductionTv.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				if (!bMoreIntroduction) {
					bMoreIntroduction = true;
				} else {
					bMoreIntroduction = false;
				}
				updateMoreIntroduction();
			}
		});

		mPhoneTv.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				if (mCurrSpot == null) {
					return;
				}
				// A contact that is null, empty or the text "null" counts as missing and shows the
				// provider notice instead of dialling.
				if (TextUtils.isEmpty(mCurrSpot.getContact()) || "null".equalsIgnoreCase(mCurrSpot.getContact())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ShowSSActivity.this);
					builder.setMessage(R.string.scenic_spot_service_provider);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.create().show();
					return;
				}
				// mPhoneTv's text comes from Html.fromHtml in showIt, so the underline markup is
				// already gone and trim leaves only the shown contact text to dial.
				String num = mPhoneTv.getText().toString().trim();
				if (!TextUtils.isEmpty(num)) {
					mDial.dial(num);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ShowSSActivity.this);
					builder.setMessage(R.string.scenic_spot_service_provider);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.create().show();
					return;
				}
			}
		});

		// These two calls set the initial collapsed state and arrow icons before any data arrives,
		// because both flags start false.
		updateMorePrice();
		updateMoreIntroduction();

		mMapView = (MapView) findViewById(R.id.mapView);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		mMapController.setZoom(13);

		// keep the scroll view from stealing touches while the map is being dragged
		mMapView.setOnTouchListener(new OnTouchListener() {

			// On every action except ACTION_UP the scroll view is told not to intercept, so a drag
			// moves the map instead of the page. ACTION_UP gives scrolling back. Returning false
			// lets the map still handle the event.
			public boolean onTouch(View arg0, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					mScrollView.requestDisallowInterceptTouchEvent(false);
				} else {
					mScrollView.requestDisallowInterceptTouchEvent(true);
				}
				return false;
			}
		});
	}

	@Override
	protected boolean isRouteDisplayed() {

		return false;
	}

	@Override
	protected void onDestroy() {

		logger.debug("onDestroy");
		// The observer is removed only if setPicture created one. This stops a late fetch callback
		// from reaching a destroyed activity through the shared picture fetcher.
		mLoggedOutReceiver.unregister();
		if (mImageObserver != null) {
			appInstance.getPictureFetcher().deleteObserver(mImageObserver);
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {

		super.onStart();
		logger.debug("onStart");
		ConnectionAgent.getInstance().doBindServerAgent(listener);
	}

	@Override
	protected void onStop() {

		logger.debug("onStop");
		ConnectionAgent.getInstance().doUnbindServerAgent(listener);
		super.onStop();
	}

	@Override
	public void onResume() {

		super.onResume();
		logger.debug("onResume");
		// mCurrSpot is null on the first resume before the reply arrives, so showIt does nothing
		// then. Later resumes redraw the stored spot and run setPicture again.
		showIt();
	}

	@Override
	public void onPause() {

		logger.debug("onPause");
		super.onPause();
	}

	/**
	 * This method needs mCurrSpot to be non-null, and its only caller showIt checks that first.
	 * Only the first picture URL is shown.
	 */
	public void setPicture() {

		logger.debug("setPicture");
		if (mCurrSpot.getPictureURLs() != null
				&& mCurrSpot.getPictureURLs().size() != 0) {
			final String picUrl = (String) mCurrSpot.getPictureURLs().get(0);
			try {
				mPictureIv.setImageResource(R.drawable.loading);
				mPictureIv.setScaleType(ScaleType.CENTER);
				// When the picture is already cached, it is shown at once with CENTER_CROP. A null
				// result means no usable image, so the default drawable is shown instead.
				mBitmap = appInstance.getPictureFetcher().fetchCachedHeadPhoto(
						ObjectType.E_ScenicSpot, mCurrSpot.getPersistentId(), picUrl);
				if (mBitmap != null) {
					mPictureIv.setImageBitmap(mBitmap);
					// more reasonable way to fill image in imageview.
					mPictureIv.setScaleType(ScaleType.CENTER_CROP);
				} else {
					// may be the picture url failed, setting default image.
					mPictureIv.setImageResource(R.drawable.default_xiaoyao_img);
				}
			} catch (Exception e) {
				// A thrown cache lookup sends the code here to download the picture asynchronously
				// while the loading image stays centered. The observer removes itself on
				// completion. On success it re-reads the cache on the UI thread, because the
				// callback may run on another thread.
				PictureFetchObserver ob = new RemoteResourceManager.PictureFetchObserver(
						mCurrSpot.getPersistentId(), picUrl) {

					public void fetchCompleted(Observable observable, FetchResult result) {

						logger.debug("fetchCompleted " + result.getId() + ","
								+ result.isSuccess());
						observable.deleteObserver(this);
						if (result.isSuccess()) {
							runOnUiThread(new Runnable() {

								public void run() {

									try {
										mBitmap = appInstance.getPictureFetcher()
												.fetchCachedHeadPhoto(
														ObjectType.E_ScenicSpot,
														mCurrSpot.getPersistentId(),
														picUrl);
									} catch (Exception e1) {
										mBitmap = null;
									}
									if (mBitmap != null) {
										mPictureIv.setImageBitmap(mBitmap);
										// more reasonable way to fill image in
										// imageview.
										mPictureIv.setScaleType(ScaleType.CENTER_CROP);
									} else {
										// may be the picture url failed, setting
										// default image.
										mPictureIv
												.setImageResource(R.drawable.default_xiaoyao_img);
										mPictureIv.setScaleType(ScaleType.CENTER);
									}
								}
							});
						}
					}
				};
				appInstance.getPictureFetcher().addObserver(ob);
				// The observer is stored so onDestroy can remove it if the activity ends before
				// the fetch completes.
				mImageObserver = ob;
				// When fetchUrl returns false, the observer is detached right away because no
				// completion callback is expected.
				if (false == appInstance.getPictureFetcher().fetchUrl(ObjectType.E_ScenicSpot,
						mCurrSpot.getPersistentId(), picUrl)) {
					appInstance.getPictureFetcher().deleteObserver(ob);
				}
			}
		} else {
			// With no picture URLs, one of the four drawables is chosen at random as the layout
			// background. Each call to showIt can pick a different one.
			int[] drawIds = { R.drawable.spring, R.drawable.summer, R.drawable.fall,
					R.drawable.winter };
			Random random = new Random();
			int index = random.nextInt(drawIds.length);
			mPictureLayout.setBackgroundResource(drawIds[index]);
		}
	}

	private void checkIntent() {

		logger.debug("checkIntent");
		// With no id extra, no request is sent and mCurrentObjectId stays -1. mCurrSpot then stays
		// null, so the screen stays empty and every click handler returns early.
		if (getIntent().hasExtra(EXTRA_ID)) {
			mCurrentObjectId = getIntent().getExtras().getLong(EXTRA_ID);
			sendGetSSRequest(mCurrentObjectId);
		}
	}

	public void sendGetSSRequest(long spotId) {

		logger.debug("sendGetSSRequest " + spotId);
		GetSSRequest r = new GetSSRequest();
		r.setSpotId(spotId);
		// The progress dialog is shown only when sendMessage reports success. A failed send leaves
		// nothing to dismiss.
		boolean ret = ConnectionAgent.getInstance().sendMessage(r);
		if (ret) {
			mProgressDialog = appInstance.customizeProgressDialog(this);
			mProgressDialog.setMessage(getResources().getString(R.string.loading));
			mProgressDialog.show();
		}
	}

	private void repsonseHandler(MessageBase response) {

		logger.debug("repsonseHandler");
		// The dialog is dismissed for every incoming message before dispatch, even for codes that
		// are ignored.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		// Only GET_SS_RESPONSE is acted on, and every other message code falls through unhandled.
		switch (response.getMessageCode()) {
			case MessageCode.GET_SS_RESPONSE:
				getSSResponse((GetSSResponse) response);
				break;
			default:
				break;
		}
	}

	private void errorHandler(Message msg) {

		logger.debug("errorHandler ");
		if (mProgressDialog != null) mProgressDialog.dismiss();
	}

	/**
	 * Every text field treats null, empty or the literal "null" as missing and shows no_data. Each
	 * expanded view is given the same text as its short view.
	 */
	private synchronized void showIt() {

		logger.debug("showIt ");
		if (mCurrSpot != null) {
			setPicture();
			mTitleBar.setText(mCurrSpot.getName());
			if (TextUtils.isEmpty(mCurrSpot.getOpen()) || "null".equalsIgnoreCase(mCurrSpot.getOpen())) {
				mOpenTv.setText(R.string.no_data);
			} else {
				mOpenTv.setText(mCurrSpot.getOpen());
			}
			mOpenMoreTv.setText(mOpenTv.getText());
			if (TextUtils.isEmpty(mCurrSpot.getTicket()) || "null".equalsIgnoreCase(mCurrSpot.getTicket())) {
				mPriceTv.setText(R.string.no_data);
			} else {
				mPriceTv.setText(mCurrSpot.getTicket());
			}
			mPriceMoreTv.setText(mPriceTv.getText());
			// Only star counts from 1 to 5 are shown, as that many repeated letters; for example 3
			// gives "AAA". Zero, negative values and 6 or more hide the view.
			if (mCurrSpot.getStars() > 0 && mCurrSpot.getStars() < 6) {
				mStarsTv.setVisibility(View.VISIBLE);
				StringBuffer sbuf = new StringBuffer();
				for (int i = 0; i < mCurrSpot.getStars(); ++i) {
					sbuf.append('A');
				}
				mStarsTv.setText(sbuf.toString());
				mStarsTv.getPaint().setFakeBoldText(true);
			} else {
				mStarsTv.setVisibility(View.GONE);
			}
			if (mCurrSpot.getPictureURLs() != null
					&& mCurrSpot.getPictureURLs().size() > 0) {
				mPicNumberTv.setVisibility(View.VISIBLE);
				mPicNumberTv.setText(getResources().getString(R.string.pic_num,
						mCurrSpot.getPictureURLs().size()));
			} else {
				mPicNumberTv.setVisibility(View.GONE);
			}

			// Values above 1 use the km string. Values above 0 up to 1 are multiplied by 1000 for
			// the m string, so 0.35 becomes 350.0 before Utils.round with one place. Zero or less
			// shows the not-sure text.
			double distanceFromMe = appInstance.getDistance2(mCurrSpot
					.getLocation());
			String distanceFromMeStr = "";
			if (distanceFromMe > 1) {
				distanceFromMeStr = getResources().getString(R.string.distance_km_from_me,
						Utils.round(distanceFromMe, 1));
			} else if (distanceFromMe > 0) {
				distanceFromMeStr = getResources().getString(R.string.distance_m_from_me,
						Utils.round(distanceFromMe * 1000, 1));
			} else {
				distanceFromMeStr = getResources().getString(
						R.string.distance_km_not_sure);
			}
			mDistanceTv.setText(distanceFromMeStr);
			mDistanceTv.getPaint().setFakeBoldText(true);
			if (TextUtils.isEmpty(mCurrSpot.getIntroduction())
					|| "null".equalsIgnoreCase(mCurrSpot.getIntroduction())) {
				mIntroductionTv.setText(R.string.no_data);
			} else {
				mIntroductionTv.setText(mCurrSpot.getIntroduction());
			}
			mIntroductionMoreTv.setText(mIntroductionTv.getText());
			if (TextUtils.isEmpty(mCurrSpot.getAddress())
					|| "null".equalsIgnoreCase(mCurrSpot.getAddress())) {
				mAddressTv.setText(R.string.no_data);
			} else {
				mAddressTv.setText(mCurrSpot.getAddress());
			}
			if (TextUtils.isEmpty(mCurrSpot.getScenicTypes())
					|| "null".equalsIgnoreCase(mCurrSpot.getScenicTypes())) {
				mTypesTv.setText(R.string.no_data);
			} else {
				mTypesTv.setText(mCurrSpot.getScenicTypes());
			}
			String _ad = "<u>";
			// This check is case-sensitive, unlike the phone click handler's equalsIgnoreCase. A
			// contact such as "NULL" is therefore shown underlined here, but the click handler
			// treats it as missing.
			if (TextUtils.isEmpty(mCurrSpot.getContact()) || "null".equals(mCurrSpot.getContact())) {
				_ad += getResources().getString(R.string.tour_ad_needed);
			} else {
				_ad += mCurrSpot.getContact();
			}
			_ad += "</u>";
			mPhoneTv.setText(Html.fromHtml(_ad));

			// updateMorePrice re-applies the current expand state after the texts are refreshed.
			updateMorePrice();

			if (mCurrSpot.getLocation() != null) {
				GeoPoint p = Utils.makeGeoPoint(mCurrSpot.getLocation());
				// The previous marker is removed before the new one is added, so repeated showIt
				// calls keep a single overlay. The first time, the field is still null.
				mMapView.getOverlays().remove(mXiaoYaoOverlay);
				mXiaoYaoOverlay = new BaseItemizedOverlay(this, p);
				mMapView.getOverlays().add(mXiaoYaoOverlay);
				mMapController.setCenter(p);
			}
			// postInvalidate redraws the map even when the location is null and the overlays did
			// not change.
			mMapView.postInvalidate();
		}
	}

	/**
	 * Shows either the short or the expanded price and opening views based on bMorePrice, and sets
	 * the label and arrow to match.
	 */
	private void updateMorePrice() {

		Drawable detail_2_image;
		if (bMorePrice) {
			mReadMorePriceTv.setText(R.string.pull_up);
			mPriceMoreTv.setVisibility(View.VISIBLE);
			mPriceTv.setVisibility(View.GONE);
			mOpenMoreTv.setVisibility(View.VISIBLE);
			mOpenTv.setVisibility(View.GONE);
			detail_2_image = getResources().getDrawable(R.drawable.pull_up);
		} else {
			mReadMorePriceTv.setText(R.string.read_more);
			mPriceMoreTv.setVisibility(View.GONE);
			mPriceTv.setVisibility(View.VISIBLE);
			mOpenMoreTv.setVisibility(View.GONE);
			mOpenTv.setVisibility(View.VISIBLE);
			detail_2_image = getResources().getDrawable(R.drawable.pull_down);
		}
		// setCompoundDrawables draws with the bounds the drawable already has, so the bounds are
		// set to its intrinsic minimum size. Without this the arrow has empty bounds and does not
		// appear.
		detail_2_image.setBounds(0, 0, detail_2_image.getMinimumWidth(),
				detail_2_image.getMinimumHeight());
		mReadMorePriceTv.setCompoundDrawables(null, null, detail_2_image, null);
	}

	/**
	 * Works like updateMorePrice, but for the introduction pair and its own flag.
	 */
	private void updateMoreIntroduction() {

		Drawable detail_2_image;
		if (bMoreIntroduction) {
			mReadMoreIntroductionTv.setText(R.string.pull_up);
			mIntroductionMoreTv.setVisibility(View.VISIBLE);
			mIntroductionTv.setVisibility(View.GONE);
			detail_2_image = getResources().getDrawable(R.drawable.pull_up);
		} else {
			mReadMoreIntroductionTv.setText(R.string.read_more);
			mIntroductionMoreTv.setVisibility(View.GONE);
			mIntroductionTv.setVisibility(View.VISIBLE);
			detail_2_image = getResources().getDrawable(R.drawable.pull_down);
		}
		detail_2_image.setBounds(0, 0, detail_2_image.getMinimumWidth(),
				detail_2_image.getMinimumHeight());
		mReadMoreIntroductionTv.setCompoundDrawables(null, null, detail_2_image, null);
	}

	private void getSSResponse(GetSSResponse response) {

		logger.debug("getSSResponse " + response.toString());
		// A result of 0 is treated as success, and any other value shows the not-found alert.
		if (response.getResult() == 0) {
			ScenicSpot object = response.getSpot();
			// The first reply stores the returned object. Later replies copy into the existing
			// mCurrSpot, so the handlers keep reading the same instance.
			if (mCurrSpot == null) {
				mCurrSpot = object;
			} else {
				mCurrSpot.copy(object);
			}
			updateHistory();
			showIt();
		} else {
			new AlertDialog.Builder(this)
					.setMessage(
							this.getResources().getString(R.string.not_found,
									mCurrSpot != null ? mCurrSpot.getName() : "")).setCancelable(false)
					.setPositiveButton(R.string.btn_ok, null).create().show();
		}
	}

	private void updateHistory() {

		// The record stores the current time in milliseconds since the epoch, and the picture URL
		// only when the spot has one. It is written to HistoryDbManager after every successful
		// reply.
		History h = new History();
		h.setCity(mCurrSpot.getCity());
		h.setId(mCurrSpot.getPersistentId());
		h.setName(mCurrSpot.getName());
		if (mCurrSpot.getPictureURLs() != null
				&& mCurrSpot.getPictureURLs().size() > 0) {
			h.setPictureUrl((String) mCurrSpot.getPictureURLs().get(0));
		}
		h.setTime(Calendar.getInstance().getTime().getTime());
		h.setType(mCurrSpot.getObjectType());
		HistoryDbManager.getInstance(this).save(h);
	}
}
