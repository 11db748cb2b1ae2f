/*
 * Shows one scenery ticket's details: picture, name, phone, agent, address, and a notice that can
 * be collapsed or expanded. The ticket is taken from the hosting ShowSceneryTicketActivity if it
 * already holds one; otherwise it is requested from the server by the id passed to newInstance.
 * Server replies arrive through a listener that is bound in onStart and unbound in onStop, and
 * they are dispatched by message code. A fetched ticket is stored back on the activity and saved
 * to history before being shown. The picture comes from the fetcher's cache, or from a download
 * observer that updates the image on the UI thread when the fetch ends.
 */
package com.dorlavex.hostel.ui.fragment;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvoria.common.MessageBase;
import com.solvoria.common.MessageCode;
import com.solvoria.common.ObjectType;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.tourism.AbstractBase;
import com.solvoria.interface2.tourism.SceneryTicket;
import com.solvoria.message.agent.hostel.GetSceneryTicketRequest;
import com.solvoria.message.agent.hostel.GetSceneryTicketResponse;
import com.solvoria.message.agent.hostel.SearchXiaoYaoRequest;
import com.solvoria.message.agent.hostel.SearchXiaoYaoResponse;
import com.dorlavex.hostel.ConnectionAgent;
import com.dorlavex.hostel.FetchResult;
import com.dorlavex.hostel.History;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.RemoteResourceManager;
import com.dorlavex.hostel.messenger.IServerAgentMessageListener;
import com.dorlavex.hostel.providers.HistoryDbManager;
import com.dorlavex.hostel.ui.ShowSSActivity;
import com.dorlavex.hostel.ui.ShowSceneryTicketActivity;
import com.dorlavex.hostel.ui.WebviewActivity;

import java.util.Calendar;
import java.util.Observable;
import java.util.Random;

import org.apache.log4j.Logger;

public class YdDetailFragment extends Fragment {
	private final Logger logger = Logger.getLogger(YdDetailFragment.class);
	
	/**
	 * Bundle key under which newInstance stores the ticket id that onCreateView reads back into
	 * mId.
	 */
	private static final String ARGUMENTS_KEY_NEARBY_ID = "id";
	private IServerAgentMessageListener serverMessageListener;
	private MyBaseApplication appInstance; 
	/**
	 * Kept so onDestroy can detach the pending picture download observer.
	 */
	private RemoteResourceManager.PictureFetchObserver mImageObserver;
	private View mView;
	private long mId;
	private ImageView mPictureIv;
	private TextView mNameTv;
	private TextView mAddressTv;
	private TextView mPhoneTv;
	private TextView mAgentTv;
	private TextView mReadmoreNoticeTv;
	private TextView mNoticeTv;
	private TextView mNoticeMoreTv;
	private ShowSceneryTicketActivity mActivity;
	/**
	 * Null until the activity supplies the ticket or a GetSceneryTicketResponse arrives; the click
	 * handlers check it before use.
	 */
	private SceneryTicket mSt;
	/**
	 * The ticket request and the search request both reuse this field, so a response dismisses
	 * whichever dialog was shown last.
	 */
	private MyDialog mProgressDialog;
	/**
	 * True while the full notice view is shown and the short one is hidden; updateMoreNotice
	 * applies it.
	 */
	private boolean bMoreNotice = false;
	private TextView mYudingTv;
	private TextView mSceneryDetailTv;
	
	public static YdDetailFragment newInstance(long id) {
		YdDetailFragment f = new YdDetailFragment();
		Bundle args = new Bundle();
		args.putLong(ARGUMENTS_KEY_NEARBY_ID, id);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.debug("onActivityCreated");
		// Retains this instance across configuration changes, so fields such as mSt and mId
		// survive.
		setRetainInstance(true);
		mActivity = (ShowSceneryTicketActivity) getActivity();
		appInstance = (MyBaseApplication) mActivity.getApplication();
		// The listener is created before initUi, which may send a request whose reply it must
		// handle, and before onStart binds it.
		serverMessageListener = new IServerAgentMessageListener(mActivity) {
			@Override
			public void MessageHandler(MessageBase message) {
				repsonseHandler(message);
			}
			@Override
			public void serviceConnected(boolean connected) {
			}
			@Override
			public void errorMessageHandler(Message msg) {
				errorHandler(msg);
			}
		};
		// Runs after onCreateView, so every view that initUi, showIt and updateMoreNotice touch
		// has already been found.
		initUi();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logger.debug("onCreateView");
		mView = inflater.inflate(R.layout.yuding_detail_fragment_layout, container, false);
		// Throws if the fragment was created without arguments; newInstance always sets them.
		mId = getArguments().getLong(ARGUMENTS_KEY_NEARBY_ID);
		
		mPictureIv = (ImageView) mView.findViewById(R.id.picture_iv);
		mNameTv = (TextView) mView.findViewById(R.id.name_tv);
		mAddressTv = (TextView) mView.findViewById(R.id.address_tv);
		mPhoneTv = (TextView) mView.findViewById(R.id.phone_tv);
		mAgentTv = (TextView) mView.findViewById(R.id.agent_tv);
		mReadmoreNoticeTv = (TextView) mView.findViewById(R.id.readmore_notice);
		mReadmoreNoticeTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Toggles between the short and full notice; tapping either notice text instead
				// forces one state.
				if (!bMoreNotice)
					bMoreNotice = true;
				else
					bMoreNotice = false;
				updateMoreNotice();
			}});
		mNoticeTv = (TextView) mView.findViewById(R.id.notice_1);
		mNoticeTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				bMoreNotice = true;
				updateMoreNotice();
			}});
		mNoticeMoreTv = (TextView) mView.findViewById(R.id.notice_more);
		mNoticeMoreTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				bMoreNotice = false;
				updateMoreNotice();
			}});
		mYudingTv = (TextView) mView.findViewById(R.id.yu_detail);
		mYudingTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mSt != null)
					WebviewActivity.selfStartWithIntent(mActivity, mSt.getDetailUrl());
			}});
		mSceneryDetailTv = (TextView) mView.findViewById(R.id.scenery_detail);
		mSceneryDetailTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mSt != null)
					sendSearchXiaoYaoRequest(mSt.getCity(), mSt.getName());
			}});
		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();
		logger.debug("onStart");
		// Binding here and unbinding in onStop means replies are only delivered while the fragment
		// is started.
		ConnectionAgent.getInstance().doBindServerAgent(serverMessageListener);
	}

	@Override
	public void onStop() {
		logger.debug("onStop");
		ConnectionAgent.getInstance().doUnbindServerAgent(serverMessageListener);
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

	@Override
	public void onDestroy() {
		logger.debug("onDestroy");
		// Detaches an observer still registered from setPicture so a late fetch result does not
		// reach this fragment.
		if (mImageObserver != null) {
			appInstance.getPictureFetcher().deleteObserver(mImageObserver);
		}
		super.onDestroy();
	}
	
	private void updateMoreNotice() {
		logger.debug("updateMoreNotice");
		Drawable pullUpDrawable;
		if (bMoreNotice) {
			mReadmoreNoticeTv.setText(R.string.pull_up);
			mNoticeMoreTv.setVisibility(View.VISIBLE);
			mNoticeTv.setVisibility(View.GONE);
			pullUpDrawable = getResources().getDrawable(R.drawable.pull_up);
		} else {
			mReadmoreNoticeTv.setText(R.string.read_more);
			mNoticeMoreTv.setVisibility(View.GONE);
			mNoticeTv.setVisibility(View.VISIBLE);
			pullUpDrawable = getResources().getDrawable(R.drawable.pull_down);
		}
		// setCompoundDrawables draws a drawable only within its bounds, so they are set to its
		// minimum size first.
		pullUpDrawable.setBounds(0, 0, pullUpDrawable.getMinimumWidth(), pullUpDrawable.getMinimumHeight());
		mReadmoreNoticeTv.setCompoundDrawables(null, null, pullUpDrawable, null);
	}
	
	private void initUi() {
		logger.debug("initUi");
		// The activity is checked first so that a ticket already loaded is shown without another
		// round trip.
		mSt = mActivity.getSceneryTicket();
		if (mSt == null)
			sendGetSceneryTicketRequest();
		else
			showIt();
		updateMoreNotice();
	}
	
	private void sendGetSceneryTicketRequest() {
		logger.debug("sendGetSceneryTicketRequest " + mId);
		GetSceneryTicketRequest request = new GetSceneryTicketRequest();
		request.setId(mId);
		// The progress dialog is only shown when the send succeeded, since otherwise no reply
		// would come to dismiss it.
		boolean ret = ConnectionAgent.getInstance().sendMessage(request);
		if (ret) {
			mProgressDialog = appInstance.customizeProgressDialog(mActivity);
			mProgressDialog.setMessage(mActivity.getResources().getString(R.string.loading));
			mProgressDialog.show();
		}
	}

	private void repsonseHandler(MessageBase msg) {
		logger.debug("repsonseHandler");
		// Dismissed before the result is checked, so the dialog closes on both success and error
		// replies.
		if (mProgressDialog != null) mProgressDialog.dismiss();
		ResponseBase response = (ResponseBase) msg;
		// Any non-zero result shows the server's indication text in an error dialog and skips the
		// per-message handling.
		if (response.getResult() != 0) {
			new AlertDialog.Builder(mActivity)
			.setTitle(R.string.error)
			.setMessage(response.getIndication())
			.setPositiveButton(R.string.btn_ok, null)
			.create().show();
		} else {
			switch (response.getMessageCode()) {
			// GetSceneryTicketResponse
			case MessageCode.GET_SCENERY_TICKET_RESPONSE:
				logger.debug(response.toString());
				getSceneryTicketResponse((GetSceneryTicketResponse) response);
				break;
			// SearchXiaoYaoResponse
			case MessageCode.SEARCH_XIAOYAO_RESPONSE:
				logger.debug(response.toString());
				searchXiaoYaoResponse((SearchXiaoYaoResponse) response);
				break;
			default:
				break;
			}
		}
	}
	
	private void searchXiaoYaoResponse(SearchXiaoYaoResponse response) {
		logger.debug("searchXiaoYaoResponse " + response.toString());
		// An empty or missing result list gives a not-found dialog; otherwise only the first
		// object's id is used to open its page.
		if (response.getObjects() == null || response.getObjects().size() == 0) {
			new AlertDialog.Builder(mActivity)
			.setTitle(R.string.error)
			.setMessage(mActivity.getResources().getString(R.string.not_found, mSt.getName()))
			.setPositiveButton(R.string.btn_ok, null)
			.create().show();
		} else 
			ShowSSActivity.selfStartWithIntent(mActivity, ((AbstractBase) response.getObjects().get(0)).getObjectId());
	}
	
	private void sendSearchXiaoYaoRequest(final String city, final String scenery) {
		logger.debug("sendSearchXiaoYaoRequest");
		SearchXiaoYaoRequest request = new SearchXiaoYaoRequest();
		request.setCity(city);
		request.setName(scenery);
		// Restricts the search to scenic spots matching the ticket's city and name.
		request.setObjectType(ObjectType.E_ScenicSpot);
		boolean ret = ConnectionAgent.getInstance().sendMessage(request);
		if (ret) {
			mProgressDialog = appInstance.customizeProgressDialog(mActivity);
			mProgressDialog.setMessage(mActivity.getResources().getString(R.string.searching));
			mProgressDialog.show();
		}
	}
	
	private void getSceneryTicketResponse(GetSceneryTicketResponse response) {
		logger.debug("getSceneryTicketResponse " + response.toString());
		if (response.getResult() == 0) {
			mSt = response.getTA();
			// Stored on the activity so a later initUi finds the ticket there and sends no new
			// request.
			mActivity.setSceneryTicket(mSt);
			updateHistory();
			showIt();
		} else {
			new AlertDialog.Builder(mActivity)
			.setMessage(getResources().getString(R.string.not_found, mSt.getName()))
			.setCancelable(false)
			.setPositiveButton(R.string.btn_ok, null)
			.create().show();
		}
	}

	/**
	 * Records the ticket in history with its persistent id, city, name, type, optional picture URL
	 * and the current time in milliseconds.
	 */
	private void updateHistory() {
		logger.debug("updateHistory ");
		History h = new History();
		h.setCity(mSt.getCity());
		h.setId(mSt.getPersistentId());
		h.setName(mSt.getName());
		if (mSt.getPictureUrl() != null)
			h.setPictureUrl(mSt.getPictureUrl());
		h.setTime(Calendar.getInstance().getTime().getTime());
		h.setType(mSt.getObjectType());
		HistoryDbManager.getInstance(mActivity).save(h);
	}
	
	/**
	 * Fills every field from mSt, so it must only run once mSt is non-null.
	 */
	private void showIt() {
		logger.debug("showIt ");
		mActivity.showTab();
		
		setPicture();
		mNameTv.setText(mSt.getName());
		mNameTv.getPaint().setFakeBoldText(true);
		String htmlString="<u>4000-000-000</u>";
		mPhoneTv.setText(Html.fromHtml(htmlString));
		mAgentTv.setText(mSt.getTicketAgent());
		// An empty address or the literal text "null", in any case, shows the no-data string
		// instead.
		if (TextUtils.isEmpty(mSt.getAddress()) || "null".equalsIgnoreCase(mSt.getAddress())) 
			mAddressTv.setText(R.string.no_data);
		else
			mAddressTv.setText(mSt.getAddress());
		if (TextUtils.isEmpty(mSt.getConstraints()) || "null".equalsIgnoreCase(mSt.getConstraints()))
			mNoticeTv.setText(R.string.no_data);
		else 
			mNoticeTv.setText(mSt.getConstraints());
		// The full notice mirrors the short one's text; the two differ only in which is visible.
		mNoticeMoreTv.setText(mNoticeTv.getText());
	}
	
	/**
	 * Only closes the progress dialog; no message is shown for the failure.
	 */
	private void errorHandler(Message msg) {
		logger.debug("errorHandler ");
		if (mProgressDialog != null) mProgressDialog.dismiss();
	}
	
	/**
	 * Without a picture URL, one of four seasonal drawables is chosen at random as the background.
	 */
	public void setPicture() {
		logger.debug("setPicture");
		final String picUrl = mSt.getPictureUrl();
		if (picUrl == null) {
			int[] drawableId = {
					R.drawable.spring, R.drawable.summer,
					R.drawable.fall, R.drawable.winter};
			Random random = new Random();
			int index = random.nextInt(drawableId.length);
			mPictureIv.setBackgroundResource(drawableId[index]);
		} else {					
			try {
				// A loading image is shown first, then replaced by the cached bitmap, or by the
				// default image when the cache returns null.
				mPictureIv.setImageResource(R.drawable.loading);
				mPictureIv.setScaleType(ImageView.ScaleType.CENTER);
				// If this throws, the picture is not cached yet, and the catch block starts a
				// download instead.
				Bitmap bm = appInstance.getPictureFetcher().fetchCachedHeadPhoto(ObjectType.E_SceneryTicket, mSt.getPersistentId(), picUrl);
				if (bm != null) {
					mPictureIv.setImageBitmap(bm);
					mPictureIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				} else {
					mPictureIv.setImageResource(R.drawable.default_xiaoyao_img);
				}
			} catch (Exception e) {
				// Not cached yet: fetch it and show it once the download completes
				final RemoteResourceManager.PictureFetchObserver observer = new RemoteResourceManager.PictureFetchObserver(mSt.getPersistentId(), picUrl) {
					@Override
					public void fetchCompleted(final Observable observable, final FetchResult result) {
						logger.debug("fetchCompleted " + result.getId()  + "," + result.isSuccess());
						// The observer is one-shot and removes itself on the first completion,
						// whether it succeeded or not.
						observable.deleteObserver(this); 
						if (result.isSuccess()) {
							// The views are updated inside a Runnable posted to the UI thread.
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Bitmap bm = null;
									try {
										// Read from the cache again after the download; a failure
										// here falls through to the default image.
										bm = appInstance.getPictureFetcher().fetchCachedHeadPhoto(ObjectType.E_SceneryTicket, mSt.getPersistentId(), picUrl);
									} catch (Exception e) {}
									if (bm != null) {
										mPictureIv.setImageBitmap(bm);
										mPictureIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
									} else {
										mPictureIv.setImageResource(R.drawable.default_xiaoyao_img);
										mPictureIv.setScaleType(ImageView.ScaleType.CENTER);
									}
								}});
						}
					}
				};
				// Registered before fetchUrl so a completion reported during the call is not
				// missed.
				appInstance.getPictureFetcher().addObserver(observer);
				mImageObserver = observer;
				// When fetchUrl returns false, the observer is removed again, since no completion
				// will be reported.
				if (!appInstance.getPictureFetcher().fetchUrl(ObjectType.E_SceneryTicket, mSt.getPersistentId(), picUrl))
					appInstance.getPictureFetcher().deleteObserver(observer);
			}
		}
	}
}
