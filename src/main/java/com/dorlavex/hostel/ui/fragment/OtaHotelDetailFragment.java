/*
 * Shows one hotel's details (name, head photo, address, introduction, opening date, reference
 * points, facilities and six score fields) and offers actions that open pictures, a namecard,
 * nearby searches, a map or the guest-room view. On activity creation, show() takes the hotel held
 * by the host ShowOtaHotelActivity; if it has none, a GetOtaHotelRequest is sent through the
 * ConnectionAgent singleton. The listener bound in onStart routes that response to
 * getOtaHotelResponse, which stores the hotel on the activity, records a history entry and calls
 * show() again. initUi must run before showIt, because showIt writes into the views that initUi
 * looks up. Three boolean flags record whether each long text section is expanded.
 */
package com.dorlavex.hostel.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.solvoria.common.MessageBase;
import com.solvoria.common.MessageCode;
import com.solvoria.common.ObjectType;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.tourism.OtaHotel;
import com.solvoria.message.agent.hostel.GetOtaHotelRequest;
import com.solvoria.message.agent.hostel.GetOtaHotelResponse;
import com.dorlavex.hostel.ConnectionAgent;
import com.dorlavex.hostel.FetchResult;
import com.dorlavex.hostel.History;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.RemoteResourceManager;
import com.dorlavex.hostel.XiaoYaoNamecard;
import com.dorlavex.hostel.messenger.IServerAgentMessageListener;
import com.dorlavex.hostel.providers.HistoryDbManager;
import com.dorlavex.hostel.providers.ObjectManager;
import com.dorlavex.hostel.ui.HotelsActivity;
import com.dorlavex.hostel.ui.NearbyXiaoYaoActivity;
import com.dorlavex.hostel.ui.ShowOtaHotelActivity;
import com.dorlavex.hostel.ui.ShowPicturesActivity;
import com.dorlavex.hostel.ui.ShowXiaoYaoOnMapActivity;
import com.dorlavex.hostel.ui.XiaoYaoNamecardsActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;

import org.apache.log4j.Logger;

public class OtaHotelDetailFragment extends Fragment {
	private final Logger logger = Logger.getLogger(OtaHotelDetailFragment.class);
	
	private View mView;

	/**
	 * Bundle key under which newInstance stores the hotel id; onCreateView reads it back into mId.
	 */
	private static final String ARGUMENTS_KEY_NEARBY_ID  = "id";
	/**
	 * Id sent in GetOtaHotelRequest when the host activity does not yet hold a hotel.
	 */
	private long mId;
	/**
	 * Set by show() from the activity or by getOtaHotelResponse from the server; the picture click
	 * handler checks it for null before use.
	 */
	private OtaHotel mHotel = null;
	
	private ShowOtaHotelActivity mActivity;
	private MyDialog mProgressDialog;
	private MyBaseApplication appInstance;
	/**
	 * Last observer registered by setPicture's fallback fetch; onDestroy removes it from the
	 * picture fetcher so it does not stay registered after the fragment is gone.
	 */
	private RemoteResourceManager.PictureFetchObserver mImageObserver;
	
	/**
	 * Created in onActivityCreated, bound in onStart and unbound in onStop, so it is registered
	 * only while the fragment is started.
	 */
	private IServerAgentMessageListener serverMessageListener;
	
	private TextView mHotelNameTv;
	private TextView mAlphaTv;
	private ImageView mPictureIv;
	private TextView mAddressTv;
	private TextView mIntroTv;
	private TextView mOpenTv;
	private TextView mRefPointTv;
	private TextView mEvScoreTv;
	private TextView mRecommendScoreTv;
	private TextView mCleanScoreTv;
	private TextView mServiceScoreTv;
	private TextView mSurroundingScoreTv;
	private TextView mFacilityScoreTv;

	private TextView mIntroMoreTv;
	private TextView mRefPointMoreTv;
	private TextView mFacilityMoreTv;
	private TextView mFacilityTv;
	
	private TextView mReadmoreFacilityTv;
	private TextView mReadmoreRefPointTv;
	private TextView mReadmoreIntroTv;
	
	private TextView mNamecardTv;
	private TextView mNearbyTv;
	private TextView mMapTv;
	private TextView mGuestRoomTv;
	
	/**
	 * Expanded state of the introduction, reference point and facility sections; false means the
	 * short view is shown and the full view is hidden.
	 */
	private boolean bMoreIntro = false;
	private boolean bMoreRefPoint = false;
 	private boolean bMoreFacility = false;
	
	public OtaHotelDetailFragment() {
	}
	
	/**
	 * Use this factory rather than the constructor so the id travels in the arguments Bundle,
	 * which the framework keeps when it recreates the fragment.
	 */
	public static OtaHotelDetailFragment newInstance(long id) {
		OtaHotelDetailFragment f = new OtaHotelDetailFragment();

        // Supply id input as an argument.
        Bundle args = new Bundle();
        args.putLong(ARGUMENTS_KEY_NEARBY_ID, id);
        f.setArguments(args);
        
        return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.debug("onActivityCreated");
		
		// Keeps this instance, with mHotel and the expand flags, across configuration changes of
		// the activity; the views are still rebuilt through onCreateView.
		setRetainInstance(true);
		
		mActivity = (ShowOtaHotelActivity)getActivity();
		appInstance = (MyBaseApplication) mActivity.getApplication();
		
		// Server responses go to repsonseHandler and delivery errors to errorHandler; the service
		// connection callback is ignored.
		serverMessageListener = new IServerAgentMessageListener(mActivity) {
			@Override
			public void MessageHandler(MessageBase message) {
				repsonseHandler(message);
			}

			@Override
			public void errorMessageHandler(Message msg) {
				errorHandler(msg);
			}

			@Override
			public void serviceConnected(boolean success) {

			}
		};
		
		// Must come after mActivity and appInstance are set above, because show() and the request
		// path both use them.
		show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		logger.debug("onCreateView");
		mView = inflater.inflate(R.layout.ota_hotel_fragment_layout,
				container, false);

		// onCreateView runs before onActivityCreated, so mId is set before show() may need it for
		// the request.
		mId = getArguments().getLong(ARGUMENTS_KEY_NEARBY_ID);
		
		return mView;
	}

	/**
	 * Looks up every view from mView and attaches click handlers; nothing here reads hotel data
	 * except inside the handlers, which run later on user clicks.
	 */
	private void initUi() {
		logger.debug("initUi");
		
		mHotelNameTv = (TextView) mView.findViewById(R.id.name_tv);
		
		mPictureIv = (ImageView) mView.findViewById(R.id.picture_iv);
		mPictureIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The picture URLs arrive as one comma-separated string; for example "a.jpg,b.jpg"
				// becomes a two-element list handed to ShowPicturesActivity.
				if (mHotel != null && mHotel.getPictureUrls() != null) {
					String[] urls = mHotel.getPictureUrls().split(",");
					ArrayList<String> list = new ArrayList<String>();
					for (String url : urls) {
						list.add(url);
					}
					ShowPicturesActivity.selfStartWithIntent(mActivity,
							mHotel.getObjectType(), mHotel.getPersistentId(),
							list);
				}
			}
		});
		
		mAlphaTv = (TextView) mView.findViewById(R.id.alpha_tv);
		
		mEvScoreTv = (TextView) mView.findViewById(R.id.evaluate_score);
		mRecommendScoreTv = (TextView) mView.findViewById(R.id.recommend_score);;
		mFacilityScoreTv = (TextView) mView.findViewById(R.id.facility_score);
		mSurroundingScoreTv = (TextView) mView.findViewById(R.id.surrounding_score);
		mServiceScoreTv = (TextView) mView.findViewById(R.id.service_score);
		mCleanScoreTv = (TextView) mView.findViewById(R.id.clean_score);

		mAddressTv = (TextView) mView.findViewById(R.id.address);
		mOpenTv = (TextView) mView.findViewById(R.id.open);
		
		mReadmoreFacilityTv = (TextView) mView.findViewById(R.id.readmore_facility);
		// The read-more label flips the facility flag; clicking the short text below always
		// expands and clicking the full text always collapses. The introduction and reference
		// point sections repeat this pattern.
		mReadmoreFacilityTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(!bMoreFacility){
					bMoreFacility = true;
				}else{
					bMoreFacility = false;
				}
				updateMoreFacility();
			}
			
		});
		
		mFacilityTv = (TextView) mView.findViewById(R.id.facility);
		mFacilityTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				bMoreFacility = true;
				updateMoreFacility();
			}
			
		});
		mFacilityMoreTv = (TextView) mView.findViewById(R.id.facility_more);
		mFacilityMoreTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				bMoreFacility = false;
				updateMoreFacility();
			}

		});
		
		mReadmoreIntroTv = (TextView) mView.findViewById(R.id.readmore_introduction);
		mReadmoreIntroTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(!bMoreIntro){
					bMoreIntro = true;
				}else{
					bMoreIntro = false;
				}
				updateMoreIntro();
			}
			
		});

		mIntroTv = (TextView) mView.findViewById(R.id.introduction_1);
		mIntroTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				bMoreIntro = true;
				updateMoreIntro();
			}
			
		});
		
		mIntroMoreTv = (TextView) mView.findViewById(R.id.introduction_more);
		mIntroMoreTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				bMoreIntro = false;
				updateMoreIntro();
			}

		});
		
		mReadmoreRefPointTv = (TextView) mView.findViewById(R.id.readmore_ref_point);
		mReadmoreRefPointTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(!bMoreRefPoint){
					bMoreRefPoint = true;
				}else{
					bMoreRefPoint = false;
				}
				updateMoreRefPoint();
			}
			
		});
		
		mRefPointTv = (TextView) mView.findViewById(R.id.ref_point_1);
		mRefPointTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				bMoreRefPoint = true;
				updateMoreRefPoint();
			}
			
		});
		mRefPointMoreTv = (TextView) mView.findViewById(R.id.ref_point_more);
		mRefPointMoreTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				bMoreRefPoint = false;
				updateMoreRefPoint();
			}

		});
		
		mNamecardTv = (TextView) mView.findViewById(R.id.namecard);
		mNamecardTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Asks for confirmation first; only the positive button starts fetchNamecard, and
				// cancel just closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	            builder.setMessage(R.string.fetch_namecard);
	            builder.setPositiveButton(R.string.btn_ok,
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface arg0, int arg1) {
	                        	fetchNamecard();
	                        }
	                    });
	            builder.setNegativeButton(R.string.btn_cancel, null);
	            builder.create().show();
			}
		});
		mNearbyTv = (TextView) mView.findViewById(R.id.nearby);
		mNearbyTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	            // The chosen index comes from the R.array.nearby_xiaoyao list: 0 opens hotels near
	            // this hotel's coordinates, 1 opens NearbyXiaoYaoActivity filtered by the
	            // E_ScenicSpot ordinal, and any other index does nothing.
	            builder.setItems(R.array.nearby_xiaoyao,
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int item) {
	                            switch (item) {
	                            case 0:
	                            	HotelsActivity.selfStartWithIntent(mActivity, mHotel.getCity(), mHotel.getLocation().getLatitude(), mHotel.getLocation().getLongitude());
	                                break; 
	                            case 1:
	                            	NearbyXiaoYaoActivity.selfStartWithIntent(mActivity, mHotel.getCity(), mHotel.getLocation().getLatitude(), mHotel.getLocation().getLongitude(), ObjectType.E_ScenicSpot.ordinal());
	                            	break;
	                            }
	                        }
	                    });
	            builder.setNegativeButton(R.string.btn_cancel, null);
	            builder.create().show();
			}
		});
		mMapTv = (TextView) mView.findViewById(R.id.map);
		mMapTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ShowXiaoYaoOnMapActivity.selfStartWithIntent(mActivity, mHotel.getCity(), mHotel.getLocation());
			}
		});
		mGuestRoomTv = (TextView) mView.findViewById(R.id.guest_room);
		mGuestRoomTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The host activity owns the switch to the guest room fragment.
				mActivity.showGuestRoomFragment();
			}
		});
		
		// Applies the current flags so the freshly found views match them, including flags kept by
		// a retained instance.
		updateMoreIntro();
		updateMoreRefPoint();
		updateMoreFacility();
	}

	@Override
	public void onStart() {
		super.onStart();
		logger.debug("onStart");
		
		// Paired with the unbind in onStop, so the same listener object is added and removed once
		// per start and stop.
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
		// An observer exists only if setPicture had to fall back to a network fetch.
		if (mImageObserver != null) {
			appInstance.getPictureFetcher().deleteObserver(mImageObserver);
		}
		super.onDestroy();
	}

	/**
	 * Expanded shows the full facility view, hides the short one and switches the label to pull_up
	 * with an up arrow; collapsed does the reverse with read_more and a down arrow.
	 */
	private void updateMoreFacility() {
		logger.debug("updateMoreFacility");
		
		Drawable img;
		
		if(bMoreFacility){
			mReadmoreFacilityTv.setText(R.string.pull_up);
			mFacilityMoreTv.setVisibility(View.VISIBLE);
			mFacilityTv.setVisibility(View.GONE);
			img = getResources().getDrawable( R.drawable.pull_up);
		}else{
			mReadmoreFacilityTv.setText(R.string.read_more);
			mFacilityMoreTv.setVisibility(View.GONE);
			mFacilityTv.setVisibility(View.VISIBLE);
			img = getResources().getDrawable(R.drawable.pull_down);
		}
		
        // setCompoundDrawables draws using the drawable's own bounds, so they are set to its
        // minimum size first, or the arrow would not appear.
        img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
        mReadmoreFacilityTv.setCompoundDrawables(null, null, img, null);
	}

	/**
	 * Same switching as updateMoreFacility, applied to the reference point views and
	 * bMoreRefPoint.
	 */
	private void updateMoreRefPoint() {
		logger.debug("updateMoreRefPoint");
		
		Drawable img;
		
		if(bMoreRefPoint){
			mReadmoreRefPointTv.setText(R.string.pull_up);
			mRefPointMoreTv.setVisibility(View.VISIBLE);
			mRefPointTv.setVisibility(View.GONE);
			img = getResources().getDrawable( R.drawable.pull_up);
		}else{
			mReadmoreRefPointTv.setText(R.string.read_more);
			mRefPointMoreTv.setVisibility(View.GONE);
			mRefPointTv.setVisibility(View.VISIBLE);
			img = getResources().getDrawable(R.drawable.pull_down);
		}
		
        img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
        mReadmoreRefPointTv.setCompoundDrawables(null, null, img, null);
	}

	/**
	 * Same switching as updateMoreFacility, applied to the introduction views and bMoreIntro.
	 */
	private void updateMoreIntro() {
		logger.debug("updateMoreIntro");
		
		Drawable img;
		
		if(bMoreIntro){
			mReadmoreIntroTv.setText(R.string.pull_up);
			mIntroMoreTv.setVisibility(View.VISIBLE);
			mIntroTv.setVisibility(View.GONE);
			img = getResources().getDrawable( R.drawable.pull_up);
		}else{
			mReadmoreIntroTv.setText(R.string.read_more);
			mIntroMoreTv.setVisibility(View.GONE);
			mIntroTv.setVisibility(View.VISIBLE);
			img = getResources().getDrawable(R.drawable.pull_down);
		}
		
        img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
        mReadmoreIntroTv.setCompoundDrawables(null, null, img, null);
	}

	/**
	 * Runs at most twice per load: first with no hotel, which sends the request, then from
	 * getOtaHotelResponse after the hotel has been stored on the activity, which builds and fills
	 * the UI.
	 */
	private void show() {
		logger.debug("show");
		
		mHotel = mActivity.getOtaHotel();
		if(mHotel == null){
			sendGetOtaHotelRequest();
		}else{
			initUi();
			showIt();
		}
	}

	private void sendGetOtaHotelRequest() {
		logger.debug("sendGetOtaHotelRequest " + mId);
		
		GetOtaHotelRequest request = new GetOtaHotelRequest();
		request.setObjectId(mId);
		// The progress dialog is shown only when sendMessage reports success; on false nothing is
		// shown and the screen stays empty.
		boolean ret = ConnectionAgent.getInstance().sendMessage(request);
		if (ret) {
			mProgressDialog = appInstance
					.customizeProgressDialog(mActivity);
			mProgressDialog.setMessage(mActivity.getResources().getString(
					R.string.loading));
			mProgressDialog.show();
		}
	}

	private void repsonseHandler(MessageBase msg) {
		logger.debug("repsonseHandler");
		
		// Any response ends the wait, so the dialog is dismissed before the result is checked.
		if (mProgressDialog != null) mProgressDialog.dismiss();
		
		ResponseBase response = (ResponseBase) msg;
		// A non-zero result counts as failure and shows the server's indication text in an error
		// dialog; on success only GET_OTA_HOTEL_RESPONSE is handled and other codes are ignored.
		if (response.getResult() != 0) {
			new AlertDialog.Builder(mActivity).setTitle(R.string.error)
					.setMessage(response.getIndication())
					.setPositiveButton(R.string.btn_ok, null).create().show();
		} else {
			switch (response.getMessageCode()) {
			case MessageCode.GET_OTA_HOTEL_RESPONSE:
				logger.debug(response.toString());
				getOtaHotelResponse((GetOtaHotelResponse) response);
				break;
			default:
				break;
			}
		}
	}

	private void getOtaHotelResponse(GetOtaHotelResponse response) {
		logger.debug("getOtaHotelResponse " + response.toString());
		
		if(response.getResult() == 0){
			mHotel = response.getHotel();
			// Storing the hotel on the activity makes the show() call below take its else branch
			// and build the UI.
			mActivity.setOtaHotel(mHotel);
            
            updateHistory();
			
            show();
		}else{
			new AlertDialog.Builder(mActivity)
			.setMessage(getResources().getString(R.string.not_found, mHotel.getName()))
			.setCancelable(false)
			.setPositiveButton(R.string.btn_ok, null)
			.create()
			.show();
		}
	}

	private void updateHistory() {
		logger.debug("updateHistory " );
   	 	
        // Records this visit in the history table: city, id, name, type, the current time, and the
        // head photo URL only when one exists.
        History h = new History();
        h.setCity(mHotel.getCity());
        h.setId(mHotel.getPersistentId());
        h.setName(mHotel.getName());
        if(mHotel.getHeadPhotoUrl() != null) {
        	h.setPictureUrl(mHotel.getHeadPhotoUrl());
        }
        // The current time in milliseconds since the epoch.
        h.setTime(Calendar.getInstance().getTime().getTime());
        h.setType(mHotel.getObjectType());
        HistoryDbManager.getInstance(mActivity).save(h);
	}

	private void showIt() {
		logger.debug("showIt " );
		
		// Lets the host activity reveal its tabs now that hotel data is available.
		mActivity.showTab();

		mHotelNameTv.setText(mHotel.getName());

		setPicture();
		
		// A literal "null" string, in any letter case, is treated like an empty value and shows
		// no_data.
		if(TextUtils.isEmpty(mHotel.getAddress()) || "null".equalsIgnoreCase(mHotel.getAddress())){
			mAddressTv.setText(R.string.no_data);
		}else{
			mAddressTv.setText(mHotel.getAddress());
		}
		
		if(TextUtils.isEmpty(mHotel.getIntroduction()) || "null".equalsIgnoreCase(mHotel.getIntroduction())){
			mIntroTv.setText(R.string.no_data);
		}else{
			mIntroTv.setText(Html.fromHtml(mHotel.getIntroduction()));	
		}
		
		// The full view gets the same text as the short one, so expanding only switches which view
		// is visible.
		mIntroMoreTv.setText(mIntroTv.getText());
		
		// Hidden by default; shown with the picture count when URLs exist, so "a,b,c" displays a
		// count of 3 through pic_num.
		mAlphaTv.setVisibility(View.GONE);
		
		if(mHotel.getPictureUrls() != null){
			String[] urls = mHotel.getPictureUrls().split(",");
			if(urls.length > 0){
				mAlphaTv.setVisibility(View.VISIBLE);
				mAlphaTv.setText(mActivity.getResources().getString(R.string.pic_num, urls.length));
			}
		}
		
		// Each score string is shown as received; empty or "null" falls back to default_score. The
		// same check applies to the five scores below.
		if(TextUtils.isEmpty(mHotel.getEvaluateScores()) || "null".equalsIgnoreCase(mHotel.getEvaluateScores())){
			mEvScoreTv.setText(R.string.default_score);
		}else{
			mEvScoreTv.setText(mHotel.getEvaluateScores());
		}
		
		if(TextUtils.isEmpty(mHotel.getRecommendScores()) || "null".equalsIgnoreCase(mHotel.getRecommendScores())){
			mRecommendScoreTv.setText(R.string.default_score);
		}else{
			mRecommendScoreTv.setText(mHotel.getRecommendScores());
		}

		if(TextUtils.isEmpty(mHotel.getFacilityRate()) || "null".equalsIgnoreCase(mHotel.getFacilityRate())){
			mFacilityScoreTv.setText(R.string.default_score);
		}else{
			mFacilityScoreTv.setText(mHotel.getFacilityRate());
		}

		if(TextUtils.isEmpty(mHotel.getSurroundingRate()) || "null".equalsIgnoreCase(mHotel.getSurroundingRate())){
			mSurroundingScoreTv.setText(R.string.default_score);
		}else{
			mSurroundingScoreTv.setText(mHotel.getSurroundingRate());
		}

		if(TextUtils.isEmpty(mHotel.getServiceRate()) || "null".equalsIgnoreCase(mHotel.getServiceRate())){
			mServiceScoreTv.setText(R.string.default_score);
		}else{
			mServiceScoreTv.setText(mHotel.getServiceRate());
		}

		if(TextUtils.isEmpty(mHotel.getCleanRate()) || "null".equalsIgnoreCase(mHotel.getCleanRate())){
			mCleanScoreTv.setText(R.string.default_score);
		}else{
			mCleanScoreTv.setText(mHotel.getCleanRate());
		}
		
		if(TextUtils.isEmpty(mHotel.getRefPoints()) || "null".equalsIgnoreCase(mHotel.getRefPoints())){
			mRefPointTv.setText(R.string.no_data);
		}else{
			// Entries are separated by ';' and numbered from 1; text before the first ':' is
			// bolded when the colon is not the first character. For example "Airport:12km;Station"
			// becomes "1. <strong>Airport</strong>:12km<br>2. Station", and the colon stays
			// because substring(idx) starts at it.
			String[] points = mHotel.getRefPoints().split(";");
			StringBuffer sbuf = new StringBuffer();
			for(int i=0; i<points.length; i++){
				if(sbuf.length() > 0){
					sbuf.append("<br>");
				}
				int idx = points[i].indexOf(":");
				if(idx > 0){
					sbuf.append(String.valueOf(i+1) + ". <strong>" + points[i].substring(0, idx)  + "</strong>" + points[i].substring(idx));
				}else{
					sbuf.append(String.valueOf(i+1) + ". " + points[i]);
				}
			}

			// Html.fromHtml turns the <br> and <strong> tags built above into line breaks and bold
			// spans.
			mRefPointTv.setText(Html.fromHtml(sbuf.toString()));
		}
		// Copied after either branch, so the expanded view also shows no_data when there are no
		// points.
		mRefPointMoreTv.setText(mRefPointTv.getText());
		
		if(TextUtils.isEmpty(mHotel.getWhenBuilt()) ||"null".equalsIgnoreCase(mHotel.getWhenBuilt())){
			mOpenTv.setText(R.string.no_data);
		}else{
			// Only the text before the first space is shown, which drops anything following it
			// such as a time part; a space at index 0 leaves the string unchanged.
			String date = mHotel.getWhenBuilt();
			int idx = date.indexOf(" ");
			if(idx > 0){
				date = date.substring(0, idx);
			}
			mOpenTv.setText(date);
		}
		
		if(TextUtils.isEmpty(mHotel.getService()) || "null".equalsIgnoreCase(mHotel.getService())){
			mFacilityTv.setText(R.string.no_data);
		}else{
			// Facilities use the same ';' splitting, numbering and bolding before ':' as the
			// reference points above.
			String[] types = mHotel.getService().split(";");
			StringBuffer sbuf = new StringBuffer();
			for(int i=0; i<types.length; i++){
				if(sbuf.length() > 0){
					sbuf.append("<br>");
				}
				int idx = types[i].indexOf(":");
				if(idx > 0){
					sbuf.append(String.valueOf(i+1) + ". <strong>" + types[i].substring(0, idx)  + "</strong>" + types[i].substring(idx));
				}else{
					sbuf.append(String.valueOf(i+1) + ". " + types[i]);
				}
			}
			
			mFacilityTv.setText(Html.fromHtml(sbuf.toString()));
		}
		mFacilityMoreTv.setText(mFacilityTv.getText());
	}

	private void errorHandler(Message msg) {
		logger.debug("errorHandler " );
		
		// Delivery errors only close the progress dialog; no message is shown to the user.
		if (mProgressDialog != null) mProgressDialog.dismiss();
	}
	
	/**
	 * Tries the cached head photo first and sets it with center crop. A null bitmap leaves the
	 * image view as it is without fetching. Only an exception from the cache lookup leads to
	 * registering an observer and requesting a download.
	 */
	public void setPicture() {
		logger.debug("setPicture");

		final String picUrl = mHotel.getHeadPhotoUrl();
		
		try {
			Bitmap bm = appInstance
					.getPictureFetcher().fetchCachedHeadPhoto(ObjectType.E_OTA_Hotel, mHotel.getPersistentId(), picUrl);
			if (bm != null) {
				mPictureIv.setImageBitmap(bm);
				mPictureIv.setScaleType(ScaleType.CENTER_CROP);
			}
		} catch (Exception e) {
			RemoteResourceManager.PictureFetchObserver observer = new RemoteResourceManager.PictureFetchObserver(mHotel.getPersistentId(), picUrl) {
				@Override
				public void fetchCompleted(Observable observable, final FetchResult result) {
					logger.debug("fetchCompleted " + result.getId() + ","
							+ result.isSuccess());
					// Removes itself on the first completion, whether or not the fetch succeeded,
					// so each observer handles one result.
					observable.deleteObserver(this);
					if (result.isSuccess()) {
						// Views may only be changed on the UI thread, so the redraw is posted
						// there; it reads the now-cached bitmap again and simply gives up if that
						// lookup throws.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Bitmap bm = null;
								try {
									bm = appInstance
											.getPictureFetcher().fetchCachedHeadPhoto(ObjectType.E_OTA_Hotel, mHotel.getPersistentId(), picUrl);
								} catch (Exception e) {
									return;
								}
								if (bm != null) {
									mPictureIv.setImageBitmap(bm);
									mPictureIv.setScaleType(ScaleType.CENTER_CROP);
								}
							}
						});
					}
				}
			};

			appInstance.getPictureFetcher().addObserver(observer);
			// Kept so onDestroy can unregister the observer if the fragment is destroyed before
			// the fetch completes.
			mImageObserver = observer;
			// The observer is registered before fetchUrl so a completion cannot be missed; when
			// fetchUrl returns false it is removed straight away.
			if (!appInstance
					.getPictureFetcher().fetchUrl(ObjectType.E_OTA_Hotel, mHotel.getPersistentId(), picUrl)) {
				appInstance
						.getPictureFetcher().deleteObserver(observer);
			}
		}
	}
	
	/**
	 * Work runs on a new thread so the caller, the dialog's click handler, is not held up by the
	 * namecard lookup.
	 */
	public void fetchNamecard() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				XiaoYaoNamecard namecard = ObjectManager.getNamecard(mActivity, mHotel.getPersistentId());
				// When no valid namecard is stored, a new one is built from the hotel's address,
				// city, name, id and type plus a fixed phone string, and saved in the background.
				if(namecard == null || !namecard.valid()) {
					namecard = new XiaoYaoNamecard();
					namecard.setAddress(mHotel.getAddress());
					namecard.setCity(mHotel.getCity());
					namecard.setName(mHotel.getName());
					namecard.setPhone("1010-6666");
					namecard.setXiaoYaoId(mHotel.getPersistentId());
					namecard.setObjectType(mHotel.getObjectType());
					appInstance.saveNamecardInBackground(namecard);
				}
				// Opens the namecards screen for this hotel id whether the namecard was found or
				// newly built.
				XiaoYaoNamecardsActivity.selfStartWithIntent(mActivity, mHotel.getPersistentId());
			}
		});
		
		t.start();
	}
}
