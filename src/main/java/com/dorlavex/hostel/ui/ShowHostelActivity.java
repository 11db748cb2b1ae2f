/*
 * Shows the details of one hostel whose id arrives in the launching intent. onCreate builds the
 * views and a server listener, then checkIntent sends a GetHostelRequest through the shared
 * ConnectionAgent and shows a progress dialog. The listener is bound in onStart and unbound in
 * onStop; responses pass through repsonseHandler to getHostelResponse, which stores mCurrHostel,
 * records a history entry and calls showIt. showIt fills the texts, picture and map marker from
 * mCurrHostel and does nothing while it is null, so onResume can call it before any response has
 * arrived. Most click handlers read mCurrHostel and return early, or do nothing, while it is still
 * null.
 */
package com.dorlavex.hostel.ui;

import android.app.AlertDialog;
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
import com.solvoria.interface2.tourism.Hostel;
import com.solvoria.message.agent.hostel.GetHostelRequest;
import com.solvoria.message.agent.hostel.GetHostelResponse;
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
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Extends the map library's MapActivity so the MapView in the layout can be used; the base class
 * requires isRouteDisplayed to be answered.
 */
public class ShowHostelActivity extends MapActivity {
	private final Logger logger = Logger.getLogger(ShowHostelActivity.class);
	private MapController mMapController;
	/**
	 * start this activity with Intent.
	 * 
	 * @param context
	 *            Context
	 * @param id
	 *            long
	 */
	public static void selfStartWithIntent(final Context context, final long id) {
		// Stores the id under EXTRA_ID, which checkIntent reads back in the new instance to
		// request that hostel.
		final Intent intent = new Intent(context,
				ShowHostelActivity.class);
		intent.putExtra(ShowHostelActivity.EXTRA_ID, id);
		context.startActivity(intent);
	}
	
	

	/**
	 * Key shared by selfStartWithIntent and checkIntent; both must use the same value or the id is
	 * never found.
	 */
	private static final String EXTRA_ID = "id";
	/**
	 * Stays -1 until checkIntent reads the extra; it is also the id shown in the not-found dialog.
	 */
	private long mCurrentId = -1;
	private MyBaseApplication appInstance;
	/**
	 * Observer registered with the picture fetcher by setPicture when the head photo was not
	 * cached; onDestroy removes it.
	 */
	private RemoteResourceManager.PictureFetchObserver mImageObserver;
	private MapView mMapView;
	private BaseItemizedOverlay mXiaoYaoOverlay;
	private TextView mTitleBar;
	private TextView mBack;
	private TextView mNearbyTv;
	private TextView mTrafficTv;
	private TextView mErrorTv;
	private TextView mPriceTv;
	private TextView mStarsTv;
	private TextView mDistanceTv;
	private TextView mAddressTv;
	private TextView mIntroductionTv;
	private TextView mIntroductionMoreTv;
	private TextView mReadMoreIntroductionTv;
	private TextView mNamecardTv;
	private TextView mContactTv;
	/**
	 * True while the full introduction is shown; click handlers flip it and updateMoreIntroduction
	 * applies it to the views.
	 */
	protected boolean bMoreIntroduction = false;
	private ScrollView mScrollView;
	private ImageView mPicturesIv;
	private RelativeLayout mPictureLayout;
	/**
	 * Null until a response with result 0 arrives; showIt and the click handlers check it before
	 * reading hostel fields.
	 */
	private Hostel mCurrHostel = null;
	private MyDial mDial;
	private ActivityLogoutReceiver mLoggedOutReceiver;
	/**
	 * Created only when sendMessage reports success, so it can be null in the response, error and
	 * destroy paths, hence the null checks there.
	 */
	private MyDialog mProgressDialog;
	/**
	 * Receives server responses and errors; it is bound only between onStart and onStop, so
	 * messages are delivered only in that span.
	 */
	private IServerAgentMessageListener listener;
	private Bitmap mBitmap;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.show_hostel_activity_layout);
		appInstance = (MyBaseApplication) getApplication();
		// Registered here and unregistered in onDestroy, so the two calls always come in pairs for
		// one instance.
		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
		// Passes the application-wide map manager to the base MapActivity, which the MapView in
		// the layout depends on.
		super.initMapActivity(appInstance.getBMapMan());
		listener = new IServerAgentMessageListener(this) {
			@Override
			public void MessageHandler(final MessageBase message) {
				ShowHostelActivity.this.repsonseHandler(message);
			}

			@Override
			public void serviceConnected(final boolean isConnected) {
			}

			@Override
			public void errorMessageHandler(Message msg) {
				ShowHostelActivity.this.errorHandler(msg);
			}
		};
		// MyDial receives an intent back to this activity with FLAG_ACTIVITY_CLEAR_TOP, which
		// brings an existing instance forward instead of stacking a new one.
		final Intent intent = new Intent(this, ShowHostelActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mDial = new MyDial(this, intent);
		// Views are looked up before the request is sent, so showIt always has them when the
		// response arrives.
		initUi();
		checkIntent();
	}

	private void initUi() {
		logger.debug("initUi");
		mTitleBar = (TextView) this.findViewById(R.id.title_bar_textview);
		mTitleBar.setVisibility(View.VISIBLE);
		mBack  = (TextView) this.findViewById(R.id.back);
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mScrollView = (ScrollView) findViewById(R.id.scroll);
		mPictureLayout = (RelativeLayout) findViewById(R.id.picture_layout);
		mPicturesIv = (ImageView) findViewById(R.id.picture_iv);
		mStarsTv= (TextView) findViewById(R.id.a_tv);
		mDistanceTv = (TextView) findViewById(R.id.distance_tv);
		mPriceTv = (TextView) findViewById(R.id.price);
		mAddressTv = (TextView) findViewById(R.id.address);
		mReadMoreIntroductionTv = (TextView) findViewById(R.id.readmore_introduction);
		mIntroductionTv = (TextView) findViewById(R.id.introduction_1);
		// Tapping the short introduction expands it; tapping the full one collapses it again.
		mIntroductionTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bMoreIntroduction = true;
				updateMoreIntroduction();
			}
		});
		mIntroductionMoreTv = (TextView) findViewById(R.id.introduction_more);
		mIntroductionMoreTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bMoreIntroduction = false;
				updateMoreIntroduction();
			}
		});
		mContactTv = (TextView) findViewById(R.id.contact);
		mNamecardTv = (TextView) findViewById(R.id.namecard);
		mNearbyTv = (TextView) findViewById(R.id.nearby);
		mTrafficTv = (TextView) findViewById(R.id.traffic);
		mErrorTv = (TextView) findViewById(R.id.error);
		mNamecardTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Asks for confirmation before fetchNamecard creates or opens the namecard.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ShowHostelActivity.this);
				builder.setMessage(R.string.fetch_namecard);
				builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fetchNamecard();
					}
				});
				builder.setNegativeButton(R.string.btn_cancel, null);
				builder.create().show();
			}
		});
		mNearbyTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ShowHostelActivity.this);
				builder.setItems(R.array.nearby_xiaoyao, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (mCurrHostel == null) return;
						// Item indexes follow the order of R.array.nearby_xiaoyao: 0 opens nearby
						// hotels, 1 opens nearby scenic spots, and any other index is ignored.
						switch (item) {
						case 0:
							HotelsActivity.selfStartWithIntent(ShowHostelActivity.this, mCurrHostel.getCity(), mCurrHostel.getLocation().getLatitude(), mCurrHostel.getLocation().getLongitude());
							break;
						case 1:
							NearbyXiaoYaoActivity.selfStartWithIntent(ShowHostelActivity.this, mCurrHostel.getCity(), mCurrHostel.getLocation().getLatitude(), mCurrHostel.getLocation().getLongitude(), ObjectType.E_ScenicSpot.ordinal());
							break;
						default:
							break;
						}
						
					}
				});
				builder.setNegativeButton(R.string.btn_cancel, null);
				builder.create().show();
			}
		});
		
		mTrafficTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (mCurrHostel == null) return;
				ShowXiaoYaoOnMapActivity.selfStartWithIntent(ShowHostelActivity.this, mCurrHostel.getCity(), mCurrHostel.getLocation());
			}
		});
		mErrorTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (mCurrHostel == null) return;
				ReportErrorActivity.selfStartWithIntent(ShowHostelActivity.this, mCurrHostel.getPersistentId(), mCurrHostel.getName());
			}
		});
		
		mPicturesIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(mCurrHostel != null && !TextUtils.isEmpty(mCurrHostel.getPictures())) {
					// The pictures field is a comma-separated list of URLs; for example
					// "a.jpg,b.jpg" yields two entries passed to ShowPicturesActivity.
					String pictures[] = mCurrHostel.getPictures().split(",");
					ArrayList<String> picArr = new ArrayList<String>();
					for(String pic : pictures) {
						picArr.add(pic);
					}
					ShowPicturesActivity.selfStartWithIntent(ShowHostelActivity.this, mCurrHostel.getObjectType(), mCurrHostel.getPersistentId(), picArr);
				}
			}
		});
		mContactTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mCurrHostel != null && !TextUtils.isEmpty(mCurrHostel.getContacts())) {
					// Dials the displayed text, not the raw contacts field; that text came from
					// Html.fromHtml, so the underline markup is already stripped.
					String number = mContactTv.getText().toString().trim();
					if(!TextUtils.isEmpty(number)) {
						mDial.dial(number);
					}
				}
				
			}
		});
		
		mReadMoreIntroductionTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Toggles between collapsed and expanded on each tap of the read-more label.
				if (!bMoreIntroduction) {					
					bMoreIntroduction = true;
				} else {
					bMoreIntroduction = false;
				}
				updateMoreIntroduction();
			}
		});
		// Applies the initial collapsed state before any hostel data exists.
		updateMoreIntroduction();
		mMapView = (MapView)findViewById(R.id.mapView);  
		mMapView.setBuiltInZoomControls(true);    
		mMapController = mMapView.getController();
		// Starting zoom level; showIt later moves only the centre, so this level is kept.
		mMapController.setZoom(13);
		mMapView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 触摸地图时禁止父ScrollView拦截Touch事件，手指抬起后恢复
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mScrollView.requestDisallowInterceptTouchEvent(false);
				} else {
					mScrollView.requestDisallowInterceptTouchEvent(true);
				}
				// Returning false leaves the event to the MapView, so panning and zooming still
				// work.
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		logger.debug("onDestroy");
		mLoggedOutReceiver.unregister();
		// Dismissing here keeps a showing dialog from outliving its window when the activity ends
		// mid-request.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// Unregisters a pending picture observer so the shared fetcher no longer calls back into a
		// destroyed activity.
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
		ConnectionAgent.getInstance().doUnbindServerAgent(
				listener);
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		logger.debug("onResume");
		// Redraws from the cached mCurrHostel when returning to the screen; before the first
		// response it does nothing.
		showIt();
	}

	@Override
	public void onPause() {
		logger.debug("onPause");
		super.onPause();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	
	/**
	 * Swaps which introduction view is visible and switches the label text and its right-hand
	 * arrow. setBounds is required because setCompoundDrawables draws with the bounds it is given
	 * rather than the intrinsic size.
	 */
	private void updateMoreIntroduction() {
		logger.debug("updateMoreIntroduction");
		if (bMoreIntroduction) {
			mReadMoreIntroductionTv.setText(R.string.pull_up);
			mIntroductionMoreTv.setVisibility(View.VISIBLE);
			mIntroductionTv.setVisibility(View.GONE);
			Drawable pullUp = getResources().getDrawable(R.drawable.pull_up);
			pullUp.setBounds(0, 0, pullUp.getMinimumWidth(),
					pullUp.getMinimumHeight());
			mReadMoreIntroductionTv.setCompoundDrawables(null, null, pullUp, null);

		} else {
			mReadMoreIntroductionTv.setText(R.string.read_more);
			mIntroductionMoreTv.setVisibility(View.GONE);
			mIntroductionTv.setVisibility(View.VISIBLE);
			Drawable pullUp = getResources().getDrawable(R.drawable.pull_down);
			pullUp.setBounds(0, 0, pullUp.getMinimumWidth(),
					pullUp.getMinimumHeight());
			mReadMoreIntroductionTv.setCompoundDrawables(null, null, pullUp, null);
		}

	}

	private void checkIntent() {
		logger.debug("checkIntent");
		// Without the extra, no request is sent and the screen keeps its empty layout.
		if (getIntent().hasExtra(ShowHostelActivity.EXTRA_ID)) {
			mCurrentId = getIntent().getExtras().getLong(ShowHostelActivity.EXTRA_ID);
			sendGetHostelRequest(mCurrentId);
		}
	}

	public void sendGetHostelRequest(final long id) {
		logger.debug("sendGetHostelRequest " + id);
		final GetHostelRequest request = new GetHostelRequest();
		request.setObjectId(id);
		// The progress dialog is shown only when the message was accepted; repsonseHandler or
		// errorHandler dismisses it later.
		boolean ret = ConnectionAgent.getInstance().sendMessage(request);
		if(ret) {
			mProgressDialog = appInstance.customizeProgressDialog(this);
			mProgressDialog.setMessage(getResources().getString(R.string.loading));
			mProgressDialog.show();
		}
	}

	private void repsonseHandler(final MessageBase response) {
		logger.debug("repsonseHandler");
		// Dismissed for every response code, before the code is dispatched.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		switch (response.getMessageCode()) {
		// Only this code is handled; it is cast to GetHostelResponse, and all other codes are
		// ignored.
		case MessageCode.GET_XIAOYAO_RESPONSE:
			getHostelResponse((GetHostelResponse) response);
			break;

		default:
			break;

		}
	}
	private void errorHandler(Message msg) {
		logger.debug("errorHandler ");
		// Closes the loading dialog without telling the user anything about the error.
		if (mProgressDialog != null) mProgressDialog.dismiss();
	}
	/**
	 * Renders every field of mCurrHostel into the views and places one marker at its location; it
	 * is called after each response and on each resume.
	 */
	private synchronized void showIt() {
		logger.debug("showIt ");
		if (mCurrHostel != null) {
			setPicture();
			mTitleBar.setText(mCurrHostel.getName());
			
			// A score of 0 or less hides the score view entirely.
			if (mCurrHostel.getEvaluatedScore() > 0) {
				mStarsTv.setVisibility(View.VISIBLE);
				mStarsTv.setText(getResources().getString(R.string.evaluate_scores, mCurrHostel.getEvaluatedScore()));
			} else {
				mStarsTv.setVisibility(View.GONE);
			}
			String distanceTxt = null;
			// Values above 1 use the km string with one decimal; values between 0 and 1 are scaled
			// to metres, e.g. 0.35 gives 1000 * 0.35 = 350.0 metres; 0 or below shows the not-sure
			// text.
			double distance = appInstance.getDistance2(mCurrHostel.getLocation());
			if (distance > 1) {
				distanceTxt = getResources().getString(
						R.string.distance_km_from_me, Utils.round(distance, 1));
			} else if (distance > 0) {
				distanceTxt = getResources().getString(
						R.string.distance_m_from_me, Utils.round(
								1000 * distance, 1));
			} else {
				distanceTxt = getResources().getString(
						R.string.distance_km_not_sure);
			}
			mDistanceTv.setText(distanceTxt);
			// A price of 0 or less shows the free-price string instead of an amount.
			if (mCurrHostel.getPrice() > 0) {
				mPriceTv.setText(getResources().getString(R.string.sym_price, mCurrHostel.getPrice()));
			} else {
				mPriceTv.setText(R.string.free_price);
			}
			
			mAddressTv.setText(mCurrHostel.getAddress());
			if(TextUtils.isEmpty(mCurrHostel.getIntroduction()))
				mIntroductionTv.setText(R.string.no_data);
			else	
				mIntroductionTv.setText(mCurrHostel.getIntroduction());
			// Both introduction views hold the same text; only their visibility differs.
			mIntroductionMoreTv.setText(mIntroductionTv.getText());
			if (mCurrHostel.getContacts() != null) {
				// The contact is underlined through HTML so it reads as a tappable link for the
				// dial handler.
				String underlined = "<u>" + mCurrHostel.getContacts()  + "</u>";
				mContactTv.setText(Html.fromHtml(underlined));
			} else {
				mContactTv.setText(R.string.no_contact);
			}
			
			if (mCurrHostel.getLocation() != null) {
				GeoPoint geoPoint = Utils.makeGeoPoint(mCurrHostel.getLocation());
				// Removes the previous marker, so repeated showIt calls (one per resume) leave a
				// single marker; on the first call mXiaoYaoOverlay is still null.
				mMapView.getOverlays().remove(mXiaoYaoOverlay);
				mXiaoYaoOverlay = new BaseItemizedOverlay(this,
		                geoPoint);
				mMapView.getOverlays().add(mXiaoYaoOverlay);
				mMapController.setCenter(geoPoint);
			}
			// Requests a redraw so the new marker and centre become visible.
			mMapView.postInvalidate();
		}

	}
	
	private void getHostelResponse(final GetHostelResponse response) {
		logger.debug("getHostelResponse " + response.toString());
		// Result 0 means success; any other value shows a non-cancelable dialog naming mCurrentId.
		if (response.getResult() == 0) {
			final Hostel objct = response.getHostel();
			mCurrHostel = objct;
			// Saves the object and the history entry before showIt renders it.
			appInstance.saveTourObjectInBackground(mCurrHostel);
			updateHistory();
			showIt();
		} else {

			new AlertDialog.Builder(this).setMessage(
					getResources().getString(R.string.not_found, mCurrentId))
					.setCancelable(false).setPositiveButton(R.string.btn_ok,
							null).create().show();

		}
	}

	/**
	 * Records the hostel in history with its first picture URL (when present) and the current time
	 * in milliseconds since the epoch.
	 */
	private void updateHistory() {
		History h = new History();
		h.setCity(mCurrHostel.getCity());
		h.setId(mCurrHostel.getPersistentId());
		h.setName(mCurrHostel.getName());
		if (mCurrHostel.getPictures() != null) {
			h.setPictureUrl(mCurrHostel.getPictures().split(",")[0]);
		}
		h.setTime(Calendar.getInstance().getTime().getTime());
		h.setType(mCurrHostel.getObjectType());
		HistoryDbManager.getInstance(this).save(h);
	}
	
	
	/**
	 * Runs on a worker thread: it loads the stored namecard for this hostel and, if there is none
	 * or it is not valid, builds one from the hostel fields and saves it. The namecard list is
	 * opened in either case.
	 */
	public void fetchNamecard() {
		if (mCurrHostel == null) return;
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				XiaoYaoNamecard namecard = ObjectManager.getNamecard(ShowHostelActivity.this, mCurrHostel.getPersistentId());
				if(namecard == null || !namecard.valid()) {
					XiaoYaoNamecard _namecard = new XiaoYaoNamecard();
					_namecard.setAddress(mCurrHostel.getAddress());
					_namecard.setCity(mCurrHostel.getCity());
					_namecard.setName(mCurrHostel.getName());
					if (mCurrHostel.getContacts() != null) {
						_namecard.setPhone(mCurrHostel.getContacts());
					}
					_namecard.setXiaoYaoId(mCurrHostel.getPersistentId());
					_namecard.setObjectType(mCurrHostel.getObjectType());
					appInstance.saveNamecardInBackground(_namecard);
				}
				
				XiaoYaoNamecardsActivity.selfStartWithIntent(ShowHostelActivity.this, mCurrHostel.getPersistentId());
			}
		});
		t.start();
		
	}
	public void setPicture() {
		logger.debug("setPicture");
		
		// With no pictures, one of four seasonal backgrounds is picked at random, e.g. nextInt(4)
		// returning 2 selects fall.
		if(TextUtils.isEmpty(mCurrHostel.getPictures())) {
			int[] drawableId = new int[]{R.drawable.spring, R.drawable.summer, R.drawable.fall, R.drawable.winter};
			Random random = new Random();
			int index = random.nextInt(drawableId.length);
			mPictureLayout.setBackgroundResource(drawableId[index]);
		}
		else {
			String[] pictures = mCurrHostel.getPictures().split(",");
			final String picUrl = pictures[0];
			// The cache lookup is tried first; an exception from fetchCachedHeadPhoto is treated
			// as a miss, and the catch branch starts a download.
			try { 
				mBitmap = appInstance.getPictureFetcher().fetchCachedHeadPhoto(
						mCurrHostel.getObjectType(),
						mCurrHostel.getPersistentId(), picUrl);
				if (mBitmap != null) {
					mPicturesIv.setImageBitmap(mBitmap);
					mPicturesIv.setScaleType(ImageView.ScaleType.CENTER_CROP);	
				}
			} catch (Exception e) {
				RemoteResourceManager.PictureFetchObserver observer = new RemoteResourceManager.PictureFetchObserver(
						mCurrHostel.getPersistentId(), picUrl) {
					@Override
					public void fetchCompleted(Observable o, FetchResult info) {
						logger.debug("fetchCompleted " + info.getId() +"," + info.isSuccess());
						// Removes itself on the first result, so each observer handles a single
						// completion.
						o.deleteObserver(this);

						if (info.isSuccess()) {
							// View updates are posted to the UI thread because the fetcher's
							// callback thread is not guaranteed to be it.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										mBitmap = appInstance
												.getPictureFetcher()
												.fetchCachedHeadPhoto(
														mCurrHostel
																.getObjectType(),
														mCurrHostel
																.getPersistentId(),
														picUrl);
									} catch (Exception e1) {
										mBitmap = null;
									}
									if (mBitmap != null) {
										mPicturesIv.setImageBitmap(mBitmap);
										mPicturesIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
									}
								}
							});
						}
					}
				};
				appInstance.getPictureFetcher().addObserver(
						observer);
				mImageObserver = observer;
				// When fetchUrl returns false, the observer is removed at once, so it stays
				// registered only while a fetch is under way.
				if (!appInstance.getPictureFetcher().fetchUrl(
						mCurrHostel.getObjectType(),
						mCurrHostel.getPersistentId(), picUrl)) {
					appInstance.getPictureFetcher().deleteObserver(observer);
				}
			}
		}
	}
}
