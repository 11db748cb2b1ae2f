/*
 * Shows the details of one specialty item, whose numeric id arrives as an intent extra. onCreate
 * finds the views, wires their click handlers and sends a GetSpecialtyRequest; the server reply
 * comes back through the listener, which is bound in onStart and unbound in onStop. A successful
 * reply is stored in mCurrSpecialty, recorded in the browsing history and drawn by showIt;
 * onResume also calls showIt, which does nothing until data exists. The picture is read from the
 * picture fetcher's cache, or fetched asynchronously through an observer that updates the image
 * when the download ends.
 */
package com.dorlavex.hostel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.solvoria.common.MessageBase;
import com.solvoria.common.MessageCode;
import com.solvoria.common.ObjectType;
import com.solvoria.interface2.tourism.City;
import com.solvoria.interface2.tourism.Specialty;
import com.solvoria.message.agent.hostel.GetSpecialtyRequest;
import com.solvoria.message.agent.hostel.GetSpecialtyResponse;
import com.dorlavex.hostel.ConnectionAgent;
import com.dorlavex.hostel.FetchResult;
import com.dorlavex.hostel.History;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.RemoteResourceManager;
import com.dorlavex.hostel.messenger.IServerAgentMessageListener;
import com.dorlavex.hostel.providers.HistoryDbManager;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;

import org.apache.log4j.Logger;

public class ShowSpecialtyActivity extends FragmentActivity {
	private final Logger logger = Logger.getLogger(ShowSpecialtyActivity.class);

	private ImageView 		mPictureIv;
	private TextView  		mLocationTv;
	private TextView  		mCategoryTv;
	private TextView  		mIntroductionMoreTv;
	private TextView  		mIntroductionTv;
	private TextView  		mLocalProviderTv;
	private TextView  		mProviderTv;
	private TextView  		mLogAsSPTv;
	private TextView  		mFollowSPTv;
	private TextView  		mReadMoreIntroductionTv;

	/**
	 * Bitmap currently shown in mPictureIv, or null when the default image is used.
	 */
	private Bitmap 			mBitmap;

	private MyDialog 			mProgressDialog;
	private IServerAgentMessageListener	listener;
	private FragmentManager mFm;
	private MyBaseApplication appInstance;
	/**
	 * Observer registered on the picture fetcher for a pending download; kept so onDestroy can
	 * detach it if the download has not finished.
	 */
	private RemoteResourceManager.PictureFetchObserver mImageObserver;

	private ActivityLogoutReceiver 	mLoggedOutReceiver;
	private Specialty 				mCurrSpecialty;
	/**
	 * Stays -1 unless the launching intent carries an id extra.
	 */
	private long					mCurrentId = -1;
	private static final String EXTRA_ID = "id";
	/**
	 * True shows the expanded introduction view and hides the collapsed one; false does the
	 * reverse. updateMoreIntroduction applies it.
	 */
	private boolean bMoreIntroduction = false;

	/**
	 * The id is stored as a long extra, matching the getLong read in checkIntent.
	 */
	public static void selfStartWithIntent(Context context, long id) {
		context.startActivity(new Intent(context, ShowSpecialtyActivity.class).putExtra(EXTRA_ID, id));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.show_specialty_activity_layout);

		appInstance = (MyBaseApplication)getApplication();
		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
		mFm = getSupportFragmentManager();

		/***** listen to the message from service *****/
		this.listener = new IServerAgentMessageListener(this) {
			@Override
			public void MessageHandler(MessageBase message) {
				repsonseHandler(message);
			}

			@Override
			public void serviceConnected(boolean bConnected) {
			}

			@Override
			public void errorMessageHandler(Message msg) {
				errorHandler(msg);
			}
		};

		Intent intent = new Intent(this, ShowSpecialtyActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Views are looked up before checkIntent sends the request, so the response path can fill
		// them.
		initUi();
		checkIntent();		
	}

	
	private void initUi() { 
		mPictureIv 				= (ImageView) findViewById(R.id.picture_iv);
		mLocationTv 			= (TextView) findViewById(R.id.location);
		mCategoryTv 			= (TextView) findViewById(R.id.category);
		mReadMoreIntroductionTv = (TextView) findViewById(R.id.readmore_introduction);
		mIntroductionTv 		= (TextView) findViewById(R.id.introduction_1);
		mIntroductionTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				bMoreIntroduction = true;
				updateMoreIntroduction();
			}
			
		});
		mIntroductionMoreTv 	= (TextView) findViewById(R.id.introduction_more);
		mIntroductionMoreTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				bMoreIntroduction = false;
				updateMoreIntroduction();
			}
			
		});
		mLocalProviderTv 		= (TextView) findViewById(R.id.local_sp);
		mProviderTv 			= (TextView) findViewById(R.id.sp);
		mLogAsSPTv				= (TextView) findViewById(R.id.log_as_sp);
		mFollowSPTv				= (TextView) findViewById(R.id.follow);
		mFollowSPTv.setVisibility(View.GONE);
		
		mFollowSPTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only prompts for sign-in; a signed-in user's click has no effect here.
				if (!appInstance.isUserSignedIn()) {
					Utils.signIn(ShowSpecialtyActivity.this);
				}
			}
		});
		
		mLogAsSPTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each click handler below returns early until a specialty has loaded, since they
				// all read its fields.
				if (mCurrSpecialty == null) {
					return;
				}
				JoinDealerActivity.selfStartWithIntent(
					ShowSpecialtyActivity.this, 
					mCurrSpecialty.getName(), 
					mCurrSpecialty.getProvince(),
					mCurrSpecialty.getShi(), 
					mCurrSpecialty.getXian());
			}
		});

		mProviderTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mCurrSpecialty == null) {
					return;
				}
				DealersActivity.selfStartWithIntent(
						ShowSpecialtyActivity.this, 
						mCurrSpecialty.getName(),
						mCurrSpecialty.getShi());
			}
		});

		mLocalProviderTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mCurrSpecialty == null) {
					return;
				}
				// Looks up dealers in the user's current city rather than the specialty's own
				// city.
				DealersActivity.selfStartWithIntent(
						ShowSpecialtyActivity.this, 
						mCurrSpecialty.getName(), 
						appInstance.getCurrentAddress().getCity());
			}
		});
		
		mPictureIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mCurrSpecialty == null) {
					return;
				}
				if (mCurrSpecialty.getPictureURLs() != null && mCurrSpecialty.getPictureURLs().size() != 0) {
					ShowPicturesActivity.selfStartWithIntent(ShowSpecialtyActivity.this, 
						mCurrSpecialty.getObjectType(), 
						mCurrSpecialty.getPersistentId(), 
						new ArrayList<String>(mCurrSpecialty.getPictureURLs())
					);
				}
			}
		});

		mReadMoreIntroductionTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Toggles the flag, so each click switches between the expanded and collapsed
				// introduction.
				if (!bMoreIntroduction) {
					bMoreIntroduction = true;
				}  else {
					bMoreIntroduction = false;
				}
				
				updateMoreIntroduction();
			}
			
		});
		
		// Applies the initial collapsed state before any data arrives.
		updateMoreIntroduction();
	}
	
	private String getCityName(String name) {
		String cityName;
		
		cityName = City.uniformName(name);
		// Names longer than three characters are cut to three plus "..", e.g. a five-character
		// name "ABCDE" becomes "ABC..". Names of three or fewer pass unchanged.
		if (cityName.length() > 3) {
			cityName = cityName.substring(0, 3);
			cityName += "..";
		}
		
		return cityName;
	}

	@Override 
	protected void onDestroy() { 
		logger.debug("onDestroy");
		mLoggedOutReceiver.unregister();
		// An observer exists only if setPicture had to start a download.
		if (mImageObserver != null) {
			appInstance.getPictureFetcher().deleteObserver(mImageObserver);
		}
		super.onDestroy();          

	} 

	@Override
	protected void onStart() {
		super.onStart();
		logger.debug("onStart");
		// Binding here and unbinding in onStop means responses are only delivered while the
		// activity is visible.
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
		// Redraws from the last loaded data when returning to the screen; before the first
		// response this returns at once.
		showIt();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		logger.debug("onPause");
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	public void setPicture() {
		logger.debug("setPicture");
		// The loading image is shown first so the view never keeps a stale picture while the cache
		// is checked.
		mPictureIv.setImageResource(R.drawable.loading);
		mPictureIv.setScaleType(ScaleType.CENTER);
		
		// With no picture URLs the loading image simply stays.
		if (mCurrSpecialty.getPictureURLs() == null 
		|| mCurrSpecialty.getPictureURLs().size() == 0) {
			return;
		}
		
		// Only the first URL is displayed here; the full list is used by the picture click
		// handler.
		final String picUrl = mCurrSpecialty.getPictureURLs().get(0);
		try {
			mBitmap = appInstance.getPictureFetcher()
					.fetchCachedHeadPhoto(ObjectType.E_Specialty, mCurrSpecialty.getPersistentId(), picUrl);
			if (mBitmap != null) {
				mPictureIv.setImageBitmap(mBitmap);
				mPictureIv.setScaleType(ScaleType.CENTER_CROP);
			} else {
				mPictureIv.setImageResource(R.drawable.default_xiaoyao_img);
			}
		} catch (Exception e) {
			// not cached yet: fetch it and update the image once the download completes
			RemoteResourceManager.PictureFetchObserver observer = new RemoteResourceManager.PictureFetchObserver(mCurrSpecialty.getPersistentId(), picUrl) {

				@Override
				public void fetchCompleted(Observable observable, FetchResult result) {
					logger.debug("fetchCompleted " + result.getId() + "," + result.isSuccess());
					// The observer removes itself on completion, so each download notifies it at
					// most once.
					observable.deleteObserver(this);
					if (result.isSuccess()) {
						// Views are updated through runOnUiThread because Android views must be
						// touched on the main thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									// On success the bitmap is read back from the cache; any
									// failure there falls back to the default image.
									mBitmap = appInstance.getPictureFetcher().fetchCachedHeadPhoto(
											ObjectType.E_Specialty, mCurrSpecialty.getPersistentId(), picUrl);
								} catch (Exception e) {
									mBitmap = null;
								}

								if (mBitmap != null) {
									mPictureIv.setImageBitmap(mBitmap);
									mPictureIv.setScaleType(ScaleType.CENTER_CROP);
								} else {
									mPictureIv.setImageResource(R.drawable.default_xiaoyao_img);
									mPictureIv.setScaleType(ScaleType.CENTER);
								}
							}
						});
					}
				}
			};
			appInstance.getPictureFetcher().addObserver(observer);			
			// Saved so onDestroy can detach it if the activity ends first.
			mImageObserver = observer;
			// When fetchUrl returns false the observer is removed right away, since no completion
			// will follow.
			if (!appInstance.getPictureFetcher().fetchUrl(ObjectType.E_Specialty, 
			mCurrSpecialty.getPersistentId(), 
			picUrl)) {
				appInstance.getPictureFetcher().deleteObserver(observer);
			}
		}
	}

	private void checkIntent() {
		logger.debug("checkIntent");
		// Without the extra no request is sent and the screen stays empty.
		if (getIntent().hasExtra(EXTRA_ID)) {
			mCurrentId = getIntent().getExtras().getLong(EXTRA_ID);
			sendGetSpecialtyRequest(mCurrentId);
		}
	}

	private void updateHeaderFragmentName() {
		HeaderFragment f = HeaderFragment.newInstance(mCurrSpecialty.getName());
		FragmentTransaction ft = mFm.beginTransaction();
		// Not added to the back stack, so Back leaves the activity instead of undoing the header
		// change.
		ft.disallowAddToBackStack();
		// Each call replaces the existing header with a new fragment carrying the current name.
		ft.replace(R.id.header_fragment, f);
		ft.commit();
	}

	/*****
	 * 向服务器请求产品信息
	 *****/
	public void sendGetSpecialtyRequest(long id) {
		logger.debug("sendGetSpecialtyRequest " + id);
		GetSpecialtyRequest request = new GetSpecialtyRequest();
		request.setId(id);

		boolean ret = ConnectionAgent.getInstance().sendMessage(request);
		// The progress dialog is shown only when the message was handed off; repsonseHandler or
		// errorHandler dismisses it.
		if (ret) {
			mProgressDialog = appInstance.customizeProgressDialog(this);
			mProgressDialog.setMessage(getResources().getString(R.string.loading));
			mProgressDialog.show();
		}
	}

	/*****
	 * 处理服务器的各种响应消息
	 *****/
	private void repsonseHandler(MessageBase response) {
		logger.debug("repsonseHandler");
		// Dismissed for any response, before dispatch, so the dialog cannot stay up on an
		// unhandled message code.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		switch (response.getMessageCode()) {
			// Only the specialty response is acted on; every other code is ignored.
			case MessageCode.GET_SPECIALTY_RESPONSE:
				getSpecialtyResponse((GetSpecialtyResponse)response);
				break;
			default:
				break;
		}
	}

	/*****
	 * 处理网络错误消息
	 *****/
	private void errorHandler(Message msg) {
		logger.debug("errorHandler ");
		// A network error only closes the progress dialog; no message is shown and the screen
		// keeps any earlier data.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/*****
	 * 根据响应消息更新UI
	 *****/
	private synchronized void showIt() {
		logger.debug("showIt ");
		
		if (mCurrSpecialty == null) {
			return;
		}
		
		updateHeaderFragmentName();
		
		setPicture();
		
		// Both city names are shortened before comparing, so the comparison runs on the cut forms.
		String org1 = getCityName(mCurrSpecialty.getShi());

		String cur = getCityName(appInstance.getCurrentAddress().getCity());
		
		mLocalProviderTv.setText(getResources().getString(R.string.provider, cur));
		mProviderTv.setText(getResources().getString(R.string.provider, org1));
	
		// When the specialty's city matches the user's, only the local dealer link stays visible.
		if (org1.equalsIgnoreCase(cur)) {
			mProviderTv.setVisibility(View.INVISIBLE);
		} else {
			mProviderTv.setVisibility(View.VISIBLE);
		}
		
		// Builds province-city-county, skipping parts that are null or repeat the previous one.
		// With province "P", city "S", county "X" the result is "P-S-X"; if the city equals the
		// province it is "P-X". The county is added only when the city is non-null.
		String location = null;
		if (mCurrSpecialty.getProvince() != null) {
			location = mCurrSpecialty.getProvince();
		}
		if (mCurrSpecialty.getShi() != null 
		&& !mCurrSpecialty.getShi().equalsIgnoreCase(mCurrSpecialty.getProvince())) {
			if (location != null) {
				location += "-" + mCurrSpecialty.getShi();
			} else {
				location = mCurrSpecialty.getShi();
			}
		}
		
		if (mCurrSpecialty.getShi() != null && mCurrSpecialty.getXian() != null
		&& !mCurrSpecialty.getShi().equalsIgnoreCase(mCurrSpecialty.getXian())) {
			if (location != null) {
				location += "-" + mCurrSpecialty.getXian();
			} else {
				location = mCurrSpecialty.getXian();
			}
		}
		
		mLocationTv.setText(location);
		mCategoryTv.setText(mCurrSpecialty.getCategory());		
		if (TextUtils.isEmpty(mCurrSpecialty.getDescription())) {
			mIntroductionTv.setText(R.string.no_data);
		} else {
			mIntroductionTv.setText(mCurrSpecialty.getDescription());
		}
		
		// Both introduction views carry the same text; updateMoreIntroduction only switches which
		// one is visible.
		mIntroductionMoreTv.setText(mIntroductionTv.getText());
	}

	private void updateMoreIntroduction() {
		Drawable pullUpDrawable;
		
		if (bMoreIntroduction) {
			mReadMoreIntroductionTv.setText(R.string.pull_up);
			mIntroductionMoreTv.setVisibility(View.VISIBLE);
			mIntroductionTv.setVisibility(View.GONE);
			pullUpDrawable = getResources().getDrawable(R.drawable.pull_up);
		} else {
			mReadMoreIntroductionTv.setText(R.string.read_more);
			mIntroductionMoreTv.setVisibility(View.GONE);
			mIntroductionTv.setVisibility(View.VISIBLE);
			pullUpDrawable = getResources().getDrawable(R.drawable.pull_down);
			
		}
        // setCompoundDrawables draws using the drawable's bounds, so they must be set or the arrow
        // would not appear at a usable size.
        pullUpDrawable.setBounds(0,0,pullUpDrawable.getMinimumWidth(),pullUpDrawable.getMinimumHeight());
        mReadMoreIntroductionTv.setCompoundDrawables(null, null, pullUpDrawable, null);

	}
	
	/**
	 * 处理服务器返回的产品信息
	 */
	private void getSpecialtyResponse(
		GetSpecialtyResponse response) {
		logger.debug("getSpecialtyResponse " + response.toString());
		// A result of 0 is treated as success; any other value shows the not-found dialog.
		if (response.getResult() == 0) {
			Specialty object = response.getSpecialty();
			// The first response stores the object; later ones copy into the existing instance so
			// the handlers and observers that read mCurrSpecialty see the new fields.
			if (mCurrSpecialty == null) {
				mCurrSpecialty = object;
			} else {
				mCurrSpecialty.copy(object);
			}
						
			// History is saved before drawing, on every successful response.
			updateHistory();
			showIt();
			
		} else {
			new AlertDialog.Builder(this)
			.setMessage(getResources().getString(R.string.not_found,
					mCurrSpecialty != null ? mCurrSpecialty.getName() : ""))
			.setCancelable(false)
			.setPositiveButton(R.string.btn_ok, null).create().show();
		}
	}
	
	private void updateHistory() { 
		History h = new History();
		h.setCity(mCurrSpecialty.getShi());
		h.setId(mCurrSpecialty.getPersistentId());
		h.setName(mCurrSpecialty.getName());
		// The picture URL is set only when at least one exists.
		if (mCurrSpecialty.getPictureURLs() != null && mCurrSpecialty.getPictureURLs().size() > 0) {
			h.setPictureUrl(mCurrSpecialty.getPictureURLs().get(0));
		}
		// The visit time is stored as milliseconds since the epoch.
		h.setTime(Calendar.getInstance().getTime().getTime());
		h.setType(mCurrSpecialty.getObjectType());
		
		HistoryDbManager.getInstance(this).save(h);
	}
}
