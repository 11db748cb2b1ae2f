/*
 * Shows the details of one dealer, loaded from the server by the id passed in the launch intent.
 * onCreate sets up the window, the map activity, a server listener and the views, then checkIntent
 * sends a GetDealerRequest and shows a progress dialog. The listener is bound in onStart and
 * unbound in onStop; it routes replies to repsonseHandler. A GetDealerResponse is stored in
 * mCurrDealer, written to history and rendered by showIt, while a SearchXiaoYaoResponse comes from
 * tapping a specialty row. Click handlers read mCurrDealer and do nothing while it is still null.
 */
package com.dorlavex.hostel.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.solvoria.common.MessageBase;
import com.solvoria.common.MessageCode;
import com.solvoria.common.ObjectType;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.tourism.AbstractBase;
import com.solvoria.interface2.tourism.Dealer;
import com.solvoria.message.agent.hostel.GetDealerRequest;
import com.solvoria.message.agent.hostel.GetDealerResponse;
import com.solvoria.message.agent.hostel.SearchXiaoYaoRequest;
import com.solvoria.message.agent.hostel.SearchXiaoYaoResponse;
import com.dorlavex.hostel.ConnectionAgent;
import com.dorlavex.hostel.FetchResult;
import com.dorlavex.hostel.History;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDial;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.RemoteResourceManager;
import com.dorlavex.hostel.XiaoYaoNamecard;
import com.dorlavex.hostel.maps.BaseItemizedOverlay;
import com.dorlavex.hostel.messenger.IServerAgentMessageListener;
import com.dorlavex.hostel.providers.HistoryDbManager;
import com.dorlavex.hostel.providers.ObjectManager;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;

import org.apache.log4j.Logger;

/**
 * Extends the Baidu MapActivity so the embedded MapView can run; onCreate passes it the
 * application's map manager through initMapActivity before initUi looks up the MapView.
 */
public class ShowDealerActivity extends MapActivity {

	/**
	 * Intent extra key that selfStartWithIntent writes and checkIntent reads; both sides must use
	 * this same key.
	 */
	private static final String EXTRA_ID = "id";
	private final Logger logger = Logger.getLogger(ShowDealerActivity.class);

	private MyBaseApplication appInstance;
	/**
	 * Set only when the first picture is not yet cached and a download observer is registered;
	 * kept so onDestroy can remove it from the shared picture fetcher.
	 */
	private RemoteResourceManager.PictureFetchObserver mImageObserver;

	private TextView mNameTv;
	private TextView mEvaluatedScoreTv;
	private TextView mDistanceTv;
	private TextView mPriceTv;
	private TextView mAddressTv;
	private TextView mSpecialtyNumberTv;
	private TextView mSpecialtyRateTv;
	private TextView mCleanRateTv;
	private TextView mServiceRateTv;
	private TextView mRecommendRateTv;
	private TextView mReadMoreIntroductionTv;
	private TextView mIntroductionTv;
	private TextView mIntroductionMoreTv;
	private LinearLayout mSpecialtyLayout;
	private TextView mContactTv;
	private TextView mNamecardTv;
	private TextView mEvaluateTv;
	private TextView mTrafficTv;
	private TextView mErrorTv;
	private RelativeLayout mPictureLayout;
	private ImageView mPictureIv;
	private TextView mTitleBar;
	private TextView mBack;

	private BaseItemizedOverlay mDealerOverlay;

	private MapView mMapView;
	private MapController mMapController;

	/**
	 * Shared by the dealer load and the specialty search; each successful send replaces the
	 * reference, and repsonseHandler and errorHandler dismiss whichever dialog is current.
	 */
	private MyDialog mProgressDialog;
	private IServerAgentMessageListener listener;
	/**
	 * Stays -1 until checkIntent reads an id; it is formatted into the not-found messages.
	 */
	private long mCurrentId = -1;
	/**
	 * True shows the full introduction view and false shows the short one; three click handlers
	 * change it and updateMoreIntroduction applies it.
	 */
	private boolean bMoreIntroduction = false;

	/**
	 * Null until a GetDealerResponse arrives, so every handler that reads it checks for null
	 * first.
	 */
	private Dealer mCurrDealer;
	private Bitmap mBitmap;
	private MyDial mDial;
	private ActivityLogoutReceiver mLoggedOutReceiver;
	private ScrollView mScrollView;
	
	

	/**
	 * Puts the id under EXTRA_ID; an intent without that extra makes checkIntent return, and
	 * nothing is loaded.
	 */
	public static void selfStartWithIntent(Context context, long id) {
		Intent intent = new Intent(context, ShowDealerActivity.class);
		intent.putExtra(EXTRA_ID, id);

		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");

		// Window features have to be requested before setContentView, or Android throws when the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.show_dealer_activity_layout);
		appInstance = (MyBaseApplication) this.getApplication();
		// register returns the receiver, which is kept so onDestroy can unregister the same
		// instance.
		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();

		super.initMapActivity(appInstance.getBMapMan());

		// Server replies and errors arrive only through this listener. Because it is bound in
		// onStart and unbound in onStop, responses are handled only while the activity is started.
		listener = new IServerAgentMessageListener(this) {

			@Override
			public void MessageHandler(MessageBase response) {
				repsonseHandler(response);
			}

			@Override
			public void errorMessageHandler(Message message) {
				errorHandler(message);
			}

			@Override
			public void serviceConnected(boolean connected) {
			}
		};

		// MyDial gets an intent for this same activity, flagged to clear any activities above it
		// in the task.
		final Intent mIntent = new Intent(this, ShowDealerActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mDial = new MyDial(this, mIntent);
		// The views are looked up here so showIt can fill them once a response arrives.
		initUi();

		checkIntent();
	}

	private void initUi() {
		logger.debug("initUi");
		mTitleBar = (TextView) findViewById(R.id.title_bar_textview);
		mTitleBar.setVisibility(View.VISIBLE);
		mBack = (TextView) this.findViewById(R.id.back);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mScrollView = (ScrollView) findViewById(R.id.scroll);
		
		//picture
		mPictureLayout = (RelativeLayout) findViewById(R.id.picture_layout);
		mPictureIv = (ImageView) findViewById(R.id.picture_iv);

		// distance
		mDistanceTv = (TextView) findViewById(R.id.distance_tv);

		mNameTv = (TextView) findViewById(R.id.name_tv);
		mEvaluatedScoreTv = (TextView) findViewById(R.id.evaluate_score);
		mPriceTv = (TextView) findViewById(R.id.price);
		mAddressTv = (TextView) findViewById(R.id.address);
		mSpecialtyNumberTv = (TextView) findViewById(R.id.sp_number);
		mSpecialtyRateTv = (TextView) findViewById(R.id.specialty_rate);
		mCleanRateTv = (TextView) findViewById(R.id.clean_rate);
		mServiceRateTv = (TextView) findViewById(R.id.service_rate);
		mRecommendRateTv = (TextView) findViewById(R.id.recommend_rate);
		mReadMoreIntroductionTv = (TextView) findViewById(R.id.readmore_introduction);
		
		mIntroductionTv = (TextView) findViewById(R.id.introduction_1);
		// Tapping the short introduction expands it.
		mIntroductionTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bMoreIntroduction = true;
				updateMoreIntroduction();
			}
		});
		mIntroductionMoreTv = (TextView) findViewById(R.id.introduction_more);
		// Tapping the expanded introduction collapses it again.
		mIntroductionMoreTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bMoreIntroduction = false;
				updateMoreIntroduction();
			}
		});
		
		mSpecialtyLayout = (LinearLayout) findViewById(R.id.specialty_layout);

		mContactTv = (TextView) findViewById(R.id.contact);
		mNamecardTv = (TextView) findViewById(R.id.namecard);
		mEvaluateTv = (TextView) findViewById(R.id.evaluate);
		mTrafficTv = (TextView) findViewById(R.id.traffic);
		mErrorTv = (TextView) findViewById(R.id.error);

		mNamecardTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The namecard is fetched only when the user presses OK; cancel has a null
				// listener, so it just closes the dialog.
				AlertDialog.Builder confirm = new AlertDialog.Builder(ShowDealerActivity.this);
				confirm.setMessage(R.string.fetch_namecard);
				confirm.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						fetchNamecard();
					}
				});
				confirm.setNegativeButton(R.string.btn_cancel, null);

				Dialog dialog = confirm.create();
				dialog.show();

				
			}
		});

		mEvaluateTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button only hands off to Utils.nextVersionPlan and uses no dealer data.
				Utils.nextVersionPlan(ShowDealerActivity.this);

			}
		});

		mTrafficTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrDealer == null) {
					return;
				}
				// Passes the dealer's city and location to the map screen.
				ShowXiaoYaoOnMapActivity.selfStartWithIntent(ShowDealerActivity.this, mCurrDealer.getCity(),
						mCurrDealer.getLocation());

			}
		});

		mErrorTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrDealer == null) {
					return;
				}
				ReportErrorActivity.selfStartWithIntent(ShowDealerActivity.this, mCurrDealer.getPersistentId(),
						mCurrDealer.getName());

			}
		});

		mPictureIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Pictures are held as one comma-separated string. For example, "a.jpg,b.jpg"
				// becomes a two-element list in the same order, together with the dealer's type
				// and id.
				if (mCurrDealer != null && !TextUtils.isEmpty(mCurrDealer.getPictures())) {
					String[] pics = mCurrDealer.getPictures().split(",");

					ArrayList<String> picArr = new ArrayList<String>();

					for (String pic : pics) {
						picArr.add(pic);
					}

					ShowPicturesActivity.selfStartWithIntent(ShowDealerActivity.this, mCurrDealer.getObjectType(), mCurrDealer.getPersistentId(), picArr);

				}

			}
		});

		// Dial the displayed contact number
		mContactTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mCurrDealer != null && !TextUtils.isEmpty(mCurrDealer.getContacts())) {

					// Dials the text shown on screen, not the raw field. showIt sets that text
					// from the contacts wrapped in underline tags, so the visible text equals the
					// contacts string without markup.
					String number = mContactTv.getText().toString().trim();
					if (!TextUtils.isEmpty(number)) {
						mDial.dial(number);
					}
				}
			}
		});

		mReadMoreIntroductionTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips between expanded and collapsed on every tap.
				if (!bMoreIntroduction) {
					bMoreIntroduction = true;
				} else {
					bMoreIntroduction = false;
				}
				updateMoreIntroduction();
			}
		});

		// Applies the initial collapsed state before any dealer data exists.
		updateMoreIntroduction();

		// mapview
		mMapView = (MapView) findViewById(R.id.mapView);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		// Starts at zoom level 13 until showIt centers the map on the dealer.
		mMapController.setZoom(13);
		
		// While a finger is on the map, the ScrollView is told not to intercept, so drags pan the
		// map instead of scrolling the page. On ACTION_UP interception is allowed again. Returning
		// false leaves the event to the MapView.
		mMapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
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
		// MapActivity requires this answer; this screen shows no routes.
		return false;
	}

	@Override
	protected void onDestroy() {
		logger.debug("onDestroy");
		// Pairs with the register call in onCreate.
		mLoggedOutReceiver.unregister();
		
		if (mImageObserver != null) {
			// Removes the picture observer in case its download has not finished, so it no longer
			// updates this activity's views.
			appInstance.getPictureFetcher().deleteObserver(mImageObserver);
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		logger.debug("onStart");
		// Binding here and unbinding in onStop limits message delivery to the started state.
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
	}

	@Override
	public void onPause() {
		logger.debug("onPause");

		super.onPause();
	}

	/**
	 * Swaps which introduction view is visible, the label text and the arrow icon, all from
	 * bMoreIntroduction.
	 */
	private void updateMoreIntroduction() {
		logger.debug("updateMoreIntroduction");

		Drawable drawable;
		if (bMoreIntroduction) {
			mReadMoreIntroductionTv.setText(R.string.pull_up);
			mIntroductionMoreTv.setVisibility(View.VISIBLE);
			mIntroductionTv.setVisibility(View.GONE);
			drawable = getResources().getDrawable(R.drawable.pull_up);

		} else {
			mReadMoreIntroductionTv.setText(R.string.read_more);
			mIntroductionMoreTv.setVisibility(View.GONE);
			mIntroductionTv.setVisibility(View.VISIBLE);
			drawable = getResources().getDrawable(R.drawable.pull_down);
		}

		// setCompoundDrawables draws using the drawable's own bounds. Without setBounds the icon
		// would have zero size and not appear.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		mReadMoreIntroductionTv.setCompoundDrawables(null, null, drawable, null);
	}

	private void checkIntent() {
		logger.debug("checkIntent");
		// With no id extra the screen stays empty and no request is sent.
		if (!getIntent().hasExtra(EXTRA_ID)) {
			return;
		}

		Bundle extras = getIntent().getExtras();
		mCurrentId = extras.getLong(EXTRA_ID);
		sendGetDealerRequest(mCurrentId);
	}

	public void sendGetDealerRequest(long id) {
		logger.debug("sendGetDealerRequest " + id);
		
		GetDealerRequest message = new GetDealerRequest();
		message.setObjectId(id);

		// The progress dialog appears only when sendMessage reports success; on failure nothing is
		// shown and no reply is expected.
		boolean bSuccess = ConnectionAgent.getInstance().sendMessage(message);

		if (bSuccess) {
			mProgressDialog = appInstance.customizeProgressDialog(this);
			mProgressDialog.setMessage(getResources().getString(R.string.loading));
			mProgressDialog.show();
		}
	}

	private void repsonseHandler(MessageBase response) {
		logger.debug("repsonseHandler");
		// The progress dialog is closed first, whatever the reply turns out to be.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		
		// The cast requires every reply to be a ResponseBase. Any non-zero result, for either
		// request type, shows the not-found message with mCurrentId.
		if (((ResponseBase) response).getResult() != 0) {
			new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.not_found, mCurrentId))
					.setCancelable(false).setPositiveButton(R.string.btn_ok, null).create().show();

		} else {
			// Message codes other than these two are ignored.
			switch (response.getMessageCode()) {
			// get dealer response
			case MessageCode.GET_DEALER_RESPONSE:
				getDealerResponse((GetDealerResponse) response);
				break;
			// search xiaoyao response
			case MessageCode.SEARCH_XIAOYAO_RESPONSE:
				logger.debug(response.toString());
				searchXiaoYaoResponse((SearchXiaoYaoResponse) response);
				break;
			}
		}

	}

	private void searchXiaoYaoResponse(SearchXiaoYaoResponse message) {
		logger.debug("searchXiaoYaoResponse " + message.toString());

		ArrayList<AbstractBase> list = message.getObjects();

		// A null or empty result list shows an info dialog; otherwise the whole list is passed to
		// SearchDetailActivity.
		if (list == null || list.size() == 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setIcon(R.drawable.app_logo_small);
			dialog.setTitle(R.string.info);
			dialog.setMessage(getResources().getString(R.string.not_found, mCurrentId));
			dialog.setCancelable(false);
			dialog.setPositiveButton(R.string.btn_ok, null);

			dialog.create().show();

		} else {
			SearchDetailActivity.selfStartWithIntent(this, list);
		}
	}

	private void errorHandler(Message message) {
		logger.debug("errorHandler ");
		
		// Dismisses without checking isShowing, and the user sees no error message.
		if (mProgressDialog != null) mProgressDialog.dismiss();
	}

	/**
	 * Synchronized on the activity; it does nothing until mCurrDealer is set by getDealerResponse.
	 */
	private synchronized void showIt() {
		logger.debug("showIt ");
		if (mCurrDealer != null) {

			setPicture();
			mTitleBar.setText(R.string.dealer);
			mNameTv.setText(mCurrDealer.getName());

			mEvaluatedScoreTv.setText(String.valueOf(mCurrDealer.getAvScore()));

			mSpecialtyRateTv.setText(String.valueOf(mCurrDealer.getSpecialtyRate()));

			mCleanRateTv.setText(String.valueOf(mCurrDealer.getCleanRate()));

			mServiceRateTv.setText(String.valueOf(mCurrDealer.getServiceRate()));

			mRecommendRateTv.setText(String.valueOf(mCurrDealer.getRecommendRate()));

			// The value is treated as kilometres. For example, 2.34 gives the km string with
			// round(2.34, 1), and 0.42 gives the metre string with 420.0. Zero or a negative value
			// gives the not-sure text.
			double distance = appInstance.getDistance2(mCurrDealer.getLocation());
			String distanceStr;
			if (distance > 1) {
				distanceStr = getResources().getString(R.string.distance_km_from_me, Utils.round(distance, 1));
			} else if (distance > 0) {
				distanceStr = getResources().getString(R.string.distance_m_from_me, Utils.round(distance * 1000, 1));
			} else {
				distanceStr = getResources().getString(R.string.distance_km_not_sure);
			}
			mDistanceTv.setText(distanceStr);

			// Any price of zero or below shows the free-price text.
			if (mCurrDealer.getPrice() > 0) {
				mPriceTv.setText(getResources().getString(R.string.sym_price, mCurrDealer.getPrice()));
			} else {
				mPriceTv.setText(R.string.free_price);
			}

			mAddressTv.setText(mCurrDealer.getAddress());
			if (TextUtils.isEmpty(mCurrDealer.getIntroduction())) {
				mIntroductionTv.setText(R.string.no_data);
			} else {
				mIntroductionTv.setText(mCurrDealer.getIntroduction());
			}
			// Both introduction views hold the same text, so toggling changes only the layout, not
			// the content.
			mIntroductionMoreTv.setText(mIntroductionTv.getText());

			// Old rows are removed before new ones are added, so a repeated response does not
			// duplicate entries. addSpecialty numbers rows from the child count.
			mSpecialtyLayout.removeAllViews();
			if (mCurrDealer.getSpecialtyNames() != null) {
				// "a,b" yields two rows and a count of 2. An empty string still splits into one
				// empty element, giving one row and a count of 1.
				String[] sp = mCurrDealer.getSpecialtyNames().split(",");

				StringBuffer names = new StringBuffer();
				
				for (String n : sp) {
					addSpecialty(n);
				}
				mSpecialtyNumberTv.setText(String.valueOf(sp.length));

			} else {
				mSpecialtyNumberTv.setText("0");
			}

			if (mCurrDealer.getContacts() != null) {
				// The underline marks the number as tappable; the mContactTv click handler dials
				// the plain text that remains.
				String html = "<u>" + mCurrDealer.getContacts() + "</u>";
				mContactTv.setText(Html.fromHtml(html));
			} else {
				mContactTv.setText(R.string.no_contact);
			}

			// Places a marker at the dealer and centers the map there only when a location exists.
			if (mCurrDealer.getLocation() != null) {
				GeoPoint p = Utils.makeGeoPoint(mCurrDealer.getLocation());

				mDealerOverlay = new BaseItemizedOverlay(ShowDealerActivity.this, p);
				mMapView.getOverlays().add(mDealerOverlay);
				mMapController.setCenter(p);
			}
			// Requests a redraw so the newly added overlay becomes visible.
			mMapView.postInvalidate();
		}
	}

	private void addSpecialty(final String name) {
		
		// The current child count gives both the insert position and the 1-based label. For
		// example, with two rows present idx is 2 and the new row reads "3. name".
		int idx = mSpecialtyLayout.getChildCount();
		
		TextView nameView = new TextView(this);
		
		nameView.setTextColor(getResources().getColor(R.color.black));
		nameView.setText(Html.fromHtml(String.valueOf(idx + 1) + ". " + "<u>" + name + "</u>"));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		nameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping a row searches for that specialty by name. The reply comes back through
				// repsonseHandler as SEARCH_XIAOYAO_RESPONSE.
				SearchXiaoYaoRequest message = new SearchXiaoYaoRequest();
				message.setName(name);
				message.setObjectType(ObjectType.E_Specialty);
				
				boolean bSuccess = ConnectionAgent.getInstance().sendMessage(message);

				if (bSuccess) {
					mProgressDialog = appInstance.customizeProgressDialog(ShowDealerActivity.this);
					mProgressDialog.setMessage(getResources().getString(R.string.searching));
					mProgressDialog.show();
				}
			}
		});
		
		logger.debug("child count: " + idx);
		mSpecialtyLayout.addView(nameView, idx, params);
	}

	private void getDealerResponse(GetDealerResponse message) {
		logger.debug("getDealerResponse " + message.toString());
		Dealer dealer = message.getDealer();

		// Must be set before updateHistory and showIt, since both read mCurrDealer.
		mCurrDealer = dealer;

		updateHistory();

		showIt();
	}

	private void updateHistory() {

		History h = new History();
		h.setCity(mCurrDealer.getCity());
		h.setId(mCurrDealer.getPersistentId());
		h.setName(mCurrDealer.getName());
		if (mCurrDealer.getPictures() != null) {
			// Only the first URL is kept as the thumbnail; "x.jpg,y.jpg" stores "x.jpg".
			h.setPictureUrl(mCurrDealer.getPictures().split(",")[0]);
		}

		// Records the current time in epoch milliseconds.
		h.setTime(Calendar.getInstance().getTime().getTime());
		h.setType(mCurrDealer.getObjectType());

		HistoryDbManager.getInstance(this).save(h);

	}

	public void fetchNamecard() {
		if (mCurrDealer == null) {
			return;
		}
		// The lookup, any fallback namecard creation and the activity start all run on this new
		// thread rather than the UI thread.
		Thread thread = new Thread(new Runnable() {
			public void run() {

				XiaoYaoNamecard namecard = ObjectManager.getNamecard(ShowDealerActivity.this, mCurrDealer
						.getPersistentId());
				// If no stored card exists or it is not valid, one is built from the dealer's
				// fields and saved in the background. Either way the namecards screen then opens
				// for this dealer id.
				if (namecard == null || !namecard.valid()) {

					namecard = new XiaoYaoNamecard();
					namecard.setAddress(mCurrDealer.getAddress());
					namecard.setCity(mCurrDealer.getCity());
					namecard.setName(mCurrDealer.getName());
					if (mCurrDealer.getContacts() != null) {
						namecard.setPhone(mCurrDealer.getContacts());
					}
					namecard.setXiaoYaoId(mCurrDealer.getPersistentId());
					namecard.setObjectType(mCurrDealer.getObjectType());

					appInstance.saveNamecardInBackground(namecard);
				}

				XiaoYaoNamecardsActivity.selfStartWithIntent(ShowDealerActivity.this, mCurrDealer.getPersistentId());

			}
		});
		thread.start();
	}
	
	public void setPicture() {
		logger.debug("setPicture");

		// With no pictures the default image is shown centered and nothing is fetched.
		if (TextUtils.isEmpty(mCurrDealer.getPictures())) {
			mPictureIv.setImageResource(R.drawable.default_xiaoyao_img);
			mPictureIv.setScaleType(ImageView.ScaleType.CENTER);
		} else {
			final String imageUrl = mCurrDealer.getPictures().split(",")[0];
			try {
				// The loading placeholder stays visible if the cache read throws and the download
				// is not submitted.
				mPictureIv.setImageResource(R.drawable.loading);
				mPictureIv.setScaleType(ImageView.ScaleType.CENTER);
				// A null bitmap falls back to the default image; an exception switches to the
				// download path in the catch block.
				mBitmap = appInstance.getPictureFetcher().fetchCachedHeadPhoto(mCurrDealer.getObjectType(),
						mCurrDealer.getPersistentId(), imageUrl);

				if (mBitmap != null) {
					mPictureIv.setImageBitmap(mBitmap);
					mPictureIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				} else {
					mPictureIv.setImageResource(R.drawable.default_xiaoyao_img);
				}
			} catch (Exception e) {
				// Not cached yet: fetch it and show it once the download completes
				RemoteResourceManager.PictureFetchObserver observer = new RemoteResourceManager.PictureFetchObserver(
						mCurrDealer.getPersistentId(), imageUrl) {

					@Override
					public void fetchCompleted(Observable observable, FetchResult result) {
						logger.debug("fetchCompleted " + result.getId() + "," + result.isSuccess());
						// The observer removes itself so it reacts to only one completion.
						observable.deleteObserver(this);
						
						// Failed downloads leave the loading placeholder. Successful ones update
						// the views through runOnUiThread, because views must be changed on the
						// main thread.
						if (result.isSuccess()) {
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										// Reads the picture from the cache again now that it is
										// downloaded; any exception is treated like a missing
										// bitmap.
										mBitmap = appInstance.getPictureFetcher().fetchCachedHeadPhoto(
												mCurrDealer.getObjectType(),
												mCurrDealer.getPersistentId(), imageUrl);
									} catch (Exception e) {
										mBitmap = null;
									}

									if (mBitmap != null) {
										mPictureIv.setImageBitmap(mBitmap);
										mPictureIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
									} else {
										mPictureIv.setImageResource(R.drawable.default_xiaoyao_img);
										mPictureIv.setScaleType(ImageView.ScaleType.CENTER);
									}
								}
							});
						}
					}
				};

				// The observer is added before fetchUrl so a fast completion cannot be missed, and
				// it is saved for onDestroy. If the fetch is not submitted, the observer is
				// removed at once.
				appInstance.getPictureFetcher().addObserver(observer);
				mImageObserver = observer;
				boolean isSubmitted = appInstance.getPictureFetcher().fetchUrl(mCurrDealer.getObjectType(),
						mCurrDealer.getPersistentId(), imageUrl);
				if (!isSubmitted) {
					appInstance.getPictureFetcher().deleteObserver(observer);
				}
			}
		}

	}
}
