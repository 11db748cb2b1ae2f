/*
 * Shows one ticket agent's details and its location on a map, fetched from the server by the id
 * passed in the launching intent. onCreate builds the server listener, dialer and views, then
 * checkIntent sends a GetTARequest. The listener is bound in onStart and unbound in onStop. A
 * reply travels from the listener through repsonseHandler into getTAResponse, which stores the
 * agent in mCurrTA and calls showIt. onResume also calls showIt, which does nothing until mCurrTA
 * has been set.
 */
package com.dorlavex.hostel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.solvoria.common.MessageBase;
import com.solvoria.common.MessageCode;
import com.solvoria.interface2.tourism.TicketAgent;
import com.solvoria.message.agent.hostel.GetTARequest;
import com.solvoria.message.agent.hostel.GetTAResponse;
import com.dorlavex.hostel.ConnectionAgent;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDial;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.maps.BaseItemizedOverlay;
import com.dorlavex.hostel.messenger.IServerAgentMessageListener;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.util.Utils;

import org.apache.log4j.Logger;

public class ShowTAActivity extends MapActivity {
	
	
	private final Logger logger = Logger.getLogger(ShowTAActivity.class);
	
	
	/**
	 * Intent extra key holding the agent id as a long; checkIntent reads it back.
	 */
	private static final String EXTRA_TA_ID ="id";
	
	private MyDialog mProgressDialog;
	/**
	 * Null until the first successful response; later successful responses copy into this same
	 * instance.
	 */
	private 	TicketAgent mCurrTA;
	private IServerAgentMessageListener listener;
	private TextView mTitleBar;
	private TextView mBack;
	/**
	 * Stays -1 when the intent carries no id.
	 */
	private long mCurrentTicketAgentId = -1;
	private MyBaseApplication appInstance;
	
	private ScrollView mScrollView;		
	private TextView mAddressTv,mTypeTv,mOpenTv,mContactTv;
	private TextView mCityTv,mXianTv,mContact2Tv;
	private MapView mMapView;
	private MapController mMapController;
	private BaseItemizedOverlay mXiaoYaoOverlay;
	
	private MyDial mDial;	
	
	
	/**
	 * Puts the id under EXTRA_TA_ID so checkIntent finds it and sends the request.
	 */
	public static void selfStartWithIntent(Context context,long id){
		Intent intent = new Intent(context,ShowTAActivity.class);
		intent.putExtra(EXTRA_TA_ID, id);
		context.startActivity(intent);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.show_ta_activity_layout);
		appInstance = (MyBaseApplication) getApplication();
		// Registered here and unregistered in onDestroy, so it covers the whole lifetime of the
		// activity.
		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
		logger.debug("super.initMapActivity .");
		// Runs before initUi looks up the MapView from the layout.
		super.initMapActivity(appInstance.getBMapMan());
		logger.debug("super.initMapActivity ok.");
		
		// Forwards server replies and errors to this activity's handlers; the service-connected
		// callback is ignored.
		listener= new IServerAgentMessageListener(this){

			@Override
			public void MessageHandler(MessageBase m) {
				repsonseHandler(m);
			}

			@Override
			public void errorMessageHandler(Message msg) {
				errorHandler(msg);
			}

			@Override
			public void serviceConnected(boolean ok) {
				
			}
			
		};
		// Intent that brings back this activity, clearing any activities above it, handed to
		// MyDial.
		Intent pending = new Intent(this,ShowTAActivity.class);
		pending.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mDial = new MyDial(this,pending);
		logger.debug("new MyDial ok.");
		
		initUi();
		// The views are set up before the request goes out, so showIt has its fields ready when
		// the reply arrives.
		checkIntent();
	}
	
	private void initUi(){
		logger.debug("initUi");
		mScrollView= (ScrollView)findViewById(R.id.scroll);
	
		mCityTv= (TextView)findViewById(R.id.city);
		mXianTv= (TextView)findViewById(R.id.xian);
		mAddressTv= (TextView)findViewById(R.id.address);
		mTypeTv=(TextView)findViewById(R.id.type);
		mOpenTv=(TextView)findViewById(R.id.open);
		mContactTv = (TextView)findViewById(R.id.contact);
		mContact2Tv = (TextView)findViewById(R.id.contact2);
		
		// Stays hidden unless showIt finds a second number in the contact string.
		mContact2Tv.setVisibility(View.GONE);
		mContactTv.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				if(mCurrTA!=null && mCurrTA.getContact()!=null){
					// Dials the displayed text rather than the raw contact; with contact "123 456"
					// this view shows and dials "123".
					String number = ShowTAActivity.this.mContactTv.getText().toString().trim();
					if(!TextUtils.isEmpty(number)){
						mDial.dial(number);
					}
				}
			}
		});
		mContact2Tv.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				if(mCurrTA!=null && mCurrTA.getContact()!=null){
					String number = ShowTAActivity.this.mContact2Tv.getText().toString().trim();
					if(!TextUtils.isEmpty(number)){
						mDial.dial(number);
					}
				}
			}
		});
		
		mTitleBar = (TextView)findViewById(R.id.title_bar_textview);
		mTitleBar.setVisibility(View.VISIBLE);
		mBack = (TextView)findViewById(R.id.back);
		mBack.setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
				finish();
			}
			
		});
		
		mMapView = (MapView)findViewById(R.id.mapView);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		// Starting zoom level; showIt only recenters the map and never changes the zoom.
		mMapController.setZoom(13);
		
		// keep the scroll view from stealing touches while the map is being dragged
		mMapView.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View arg0, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					mScrollView.requestDisallowInterceptTouchEvent(false);
				}else{
					mScrollView.requestDisallowInterceptTouchEvent(true);
				}
				// Returning false lets the map still receive and handle the event.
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
		mLoggedOutReceiver.unregister();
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
		// Mirrors the bind in onStart, so the listener gets no replies while the activity is
		// stopped.
		ConnectionAgent.getInstance().doUnbindServerAgent(listener);
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		logger.debug("onResume");
		// Redraws cached data when the user returns; before the first reply this does nothing.
		showIt();
		
	}

	@Override
	public void onPause() {
		logger.debug("onPause");
		super.onPause();
	}

	private void checkIntent(){
		logger.debug("checkIntent");
		// Without the extra no request is sent and the screen stays empty.
		if(getIntent().hasExtra(EXTRA_TA_ID)){
			mCurrentTicketAgentId = getIntent().getExtras().getLong(EXTRA_TA_ID);
			sendGetTARequest(mCurrentTicketAgentId);
		}
	}
	
	public void sendGetTARequest(long id){
		logger.debug("sendGetTARequest "+id);
		GetTARequest m = new GetTARequest();
		m.setId(id);
		boolean ret = ConnectionAgent.getInstance().sendMessage(m);
		// The loading dialog appears only if the message was accepted; on false nothing is shown
		// and nothing is retried.
		if(ret){
			mProgressDialog= appInstance.customizeProgressDialog(this);
			mProgressDialog.setMessage(getResources().getString(R.string.loading));
			mProgressDialog.show();
		}
	}
	
	private ActivityLogoutReceiver mLoggedOutReceiver;
	private void repsonseHandler(MessageBase response) {
		logger.debug("repsonseHandler");
		// Dismissed for any message code, including ones this activity ignores.
		if (mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
		switch(response.getMessageCode()){
			case MessageCode.GET_TA_RESPONSE:
				getTAResponse((GetTAResponse)response);
			break;
			default:
			break;
		}
	}
	private void errorHandler(Message msg) {
		logger.debug("errorHandler ");
		// Errors only close the dialog; the user sees no error message.
		if (mProgressDialog != null) mProgressDialog.dismiss();
	}
	
	private synchronized void showIt(){
		logger.debug("showIt ");
		if(mCurrTA!=null){
			mTitleBar.setText(mCurrTA.getName());
			mCityTv.setText(mCurrTA.getCity());
			mXianTv.setText(mCurrTA.getXian());
			mAddressTv.setText(mCurrTA.getAddress());
			mTypeTv.setText(Utils.getTicketAgentType(mCurrTA.getKind()));
			mOpenTv.setText(mCurrTA.getOpen());
			String contact = mCurrTA.getContact();
			
			if(contact!=null){
				// Splitting on a single space, "123 456" fills both views, any third number is
				// dropped, and a double space makes the second element empty.
				String contacts[] = contact.split(" ");
				if(contacts!=null){
					if(contacts.length<2){
						// A contact with no space is shown whole and underlined, which makes it
						// look clickable.
						String format = "<u>"+contact+"</u>";
						mContactTv.setText(Html.fromHtml(format));
					}else{
						String format = "<u>"+contacts[0]+"</u>";		
						mContactTv.setText(Html.fromHtml(format));
						format = "<u>" +contacts[1]+"</u>";
						mContact2Tv.setText(Html.fromHtml(format));
						mContact2Tv.setVisibility(View.VISIBLE);
					}
				}else{
					mContactTv.setText(contact);
				}
			}else{
				// A null contact shows a placeholder; the click handlers then skip dialing.
				mContactTv.setText(R.string.no_contact);
			}
			
			if(mCurrTA.getLocation()!=null){
				GeoPoint p =Utils.makeGeoPoint(mCurrTA.getLocation());
				// The old marker is removed first, so repeated replies leave just one marker on
				// the map.
				if(mXiaoYaoOverlay!=null) mMapView.getOverlays().remove(mXiaoYaoOverlay);
				mXiaoYaoOverlay = new BaseItemizedOverlay(this, p);
				mMapView.getOverlays().add(mXiaoYaoOverlay);
				mMapController.setCenter(p);
			}
			// Redraws the map after the overlay list and center change.
			mMapView.postInvalidate();
		}
	}	

	private void getTAResponse(GetTAResponse r) {
		logger.debug("getTAResponse "+r.toString());
		switch(r.getResult()){
			// A result of 0 means success; any other value shows the not-found alert.
			case 0:
				TicketAgent object = r.getTA();
				if(mCurrTA==null){
					mCurrTA = object;
				}else{
					// Copies into the existing object, so references to mCurrTA held elsewhere in
					// this class see the new data.
					mCurrTA.copy(object);
				}
				showIt();
			break;
			default:
				new AlertDialog.Builder(this).setMessage(
						getResources().getString(R.string.not_found,mCurrTA!=null ? mCurrTA.getName() : "")).setCancelable(false)
							.setPositiveButton(R.string.btn_ok, null).create().show();					
			break;
		}
	}
}
