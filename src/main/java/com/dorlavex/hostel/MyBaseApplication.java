/*
 * Serves as the app-wide Application base, holding the map SDK, location updates, address lookup,
 * login state and a background worker thread for storage jobs. onCreate builds these objects once,
 * and appStart and appStop then run them, with a flag so that repeated calls do nothing. Device
 * locations become reverse-geocode requests, and each search result goes out to observers through
 * a shared MKSearch and three Observables. The built-in geocoder observer accepts a result only
 * when it lies near the last automatic fix, then updates the current address, the location and the
 * signed-in role. Storage and cleanup requests become Messages handled one at a time on a
 * HandlerThread, while subclasses supply the ads and points methods.
 */
package com.dorlavex.hostel;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.solvoria.common.GeoException;
import com.solvoria.common.MessageBase;
import com.solvoria.interface2.roles.Role;
import com.solvoria.interface2.tourism.Gps;
import com.solvoria.interface2.tourism.Hostel;
import com.solvoria.message.agent.LocationChangeNotify;
import com.solvoria.message.agent.user.LogoffRequest;
import com.dorlavex.hostel.error.ExceptionHandler;
import com.dorlavex.hostel.messenger.IServerAgentMessageListener;
import com.dorlavex.hostel.providers.CityDbManager;
import com.dorlavex.hostel.providers.HistoryDbManager;
import com.dorlavex.hostel.providers.ObjectManager;
import com.dorlavex.hostel.providers.OtaOrderDbManager;
import com.dorlavex.hostel.providers.PeopleManager;
import com.dorlavex.hostel.service.WifiStateReceiver;
import com.dorlavex.hostel.util.Utils;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public abstract class MyBaseApplication extends Application {

	private final Logger logger = Logger.getLogger(MyBaseApplication.class);
	
	/**
	 * Guards appStart and appStop so that each runs its body only once per start/stop cycle.
	 */
	private boolean bAppStarted = false;
	private BMapManager mBMapMan;
	private MKSearch mMKSearch;
	private MKLocationManager mLocationMgr;
	private MKSearchObservable mTransitRouteObserver;
	private MKSearchObservable mPoiObserver;
	private DeviceUuidFactory mDeviceUuidFactory;
	private RemoteResourceManager mRemoteResourcesManager;
	private MediaCardStateBroadcastReceiver mSDcardStateReceiver;
	private MKSearchObservable mGeocoderObserver;
	private Handler mTaskHandler;
	private BackgroundTask mBackgroundTask;
	private Vibrator mVibrator; // 震动
	/**
	 * Login state: 1 means signed in (see isUserSignedIn), logout sets 2, and the initial 0 also
	 * counts as not signed in.
	 */
	private int authenticated;
	private MyAddress mAddress;
	/**
	 * Last accepted location, set only by setLocation, which the geocoder observer calls; stays
	 * null until the first result is accepted.
	 */
	private GeoPoint mCurrLocation = null;
	/**
	 * Point of the latest automatic fix, awaiting its reverse-geocode result; the geocoder
	 * observer clears it once a matching result is used.
	 */
	private GeoPoint mAutoLocation = null; // used for compare.
	private String softversion;// 软件版本号
	private int softVerCode; // much easier for compare
	private Integer sdkVersion;
	
	private WifiStateReceiver mWifiReceiver;
	/**
	 * Starts true, so pictures may be fetched until the receiver first reports Wi-Fi as disabled.
	 */
	private boolean bWifi = true;
	private Role mCurrentRole; // current role.
	
	@Override
	public void onCreate() {
        super.onCreate();
        
        logger.debug("onCreate");
        
        init();
    }
	
	/**
	 * Only builds objects here; nothing is registered or started until appStart. A failed package
	 * lookup returns at once, so none of the managers below are created.
	 */
	private void init() {
		logger.debug("init()");
		try {
			PackageInfo info = this.getPackageManager()
					.getPackageInfo("com.dorlavex.hostel", 0);
			this.softversion = info.versionName;
			this.softVerCode = info.versionCode;
		} catch (Exception e) {
			logger.error("@ERROR#unexpected error " + e.getMessage());
			return;
		}

		mDeviceUuidFactory = new DeviceUuidFactory(this);	// memory data. 
		mSDcardStateReceiver = new MediaCardStateBroadcastReceiver();
		
		// Its callbacks only flip bWifi, which pictureFetchEnabled reads.
		mWifiReceiver = new WifiStateReceiver(this) {
			
			@Override
			public synchronized void enabled() {
				logger.debug("wifi enabled");
				bWifi = true;
			}
			
			@Override
			public void disabled() {
				logger.debug("wifi disabled");
				bWifi = false;
			}
		};
		
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
	   //////////////////////////////////////////
	   //BMapManager need to initialized before activity.
	   mBMapMan = new BMapManager(this);
       mBMapMan.init(getResources().getString(R.string.baidumap_api_key),
	               new MKGeneralListener() {
	                   @Override
	                   public void onGetNetworkState(int iError) {
	                   }
	                   @Override
	                   public void onGetPermissionState(int iError) {
	                       // 300: permission denied (wrong key)
	                       if (iError == 300) {
	                           Toast.makeText(MyBaseApplication.this, "Please input the right Key.", Toast.LENGTH_LONG)
	                                   .show();
	                       }
	                   }
	               });

       // The location manager comes from the BMapManager, so it is valid only after the init call
       // above.
       mLocationMgr = mBMapMan.getLocationManager();
       
       mMKSearch = new MKSearch();
       mGeocoderObserver = new MKSearchObservable();
       mTransitRouteObserver = new MKSearchObservable();
       mPoiObserver = new MKSearchObservable();
       
       ////////////////////////////////////
		ConnectionAgent.init(this);	// must be all call once.
		ConnectionAgent.getInstance().doBindServerAgent(mListener);
	}
	
	/**
	 * The order matters: the background thread must exist before the version-check and city-info
	 * messages are posted to mTaskHandler. The resource manager must be loaded before the SD-card
	 * receiver can shut it down. The geocoder observer is added before location updates start, so
	 * the first reverse-geocode result is seen.
	 */
	public synchronized void appStart() {
		logger.debug("appStart()");
		
		if (!bAppStarted) {
			bAppStarted = true;
			ExceptionHandler.getInstance().register(this);
			loadResourceManagers();
			mWifiReceiver.register();
			
			ConnectionAgent.getInstance().bindConnectionService();

			startBackgroundTask();
			checkSwVersionInBackground();
			initCityInfoInBackground();
			mSDcardStateReceiver.register();

			mBMapMan.start();
			mLocationMgr.enableProvider(0);
	        mLocationMgr.enableProvider(1);
	        mLocationMgr.setNotifyInternal(900, 300);
	        addGeoCoderObserver(mGeneralGeocoderObserver);
	        startLocationUpdate();
		}
	 }
	
	/**
	 * Undoes appStart roughly in reverse. logout runs while the connection service is still bound,
	 * and the task handler is dropped before its thread quits.
	 */
	public synchronized void appStop() {
		logger.debug("appStop()");

		if (bAppStarted) {
			bAppStarted = false;
			ExceptionHandler.getInstance().unregister();

			mWifiReceiver.unregister();
			
			logout(); 	// never forget it.
			Thread.yield();	// give back to ui thread.

			stopLocationUpdate(); 	// never forget it.
			mLocationMgr.disableProvider(0);
			mLocationMgr.disableProvider(1);
			
			ConnectionAgent.getInstance().unbindConnectionService();

			mBMapMan.stop();

			mSDcardStateReceiver.unregister();
			mRemoteResourcesManager.shutdown();
			deleteGeoCoderObserver(mGeneralGeocoderObserver);
			
			mTaskHandler = null;
			mBackgroundTask.quit();
		}
	}

	/**
	 * appStop first, so everything started is stopped before the map manager is destroyed; the
	 * null check makes a second destroy a no-op.
	 */
	@Override
	public void onTerminate() {
		logger.debug("onTerminate");
		appStop();
		if (mBMapMan != null) {
	        mBMapMan.destroy();
	        mBMapMan = null;
		}
        super.onTerminate();
    }
	
	/**
	 * Listens to the server agent; only error code -2 triggers an action, calling the overridable
	 * onServiceUnbound hook.
	 */
	private IServerAgentMessageListener mListener = new IServerAgentMessageListener(this) {

		@Override
		public void MessageHandler(MessageBase message) {
			logger.debug("MyApplication:MessageHandler " + message.toString());
		}

		@Override
		public void errorMessageHandler(Message message) {
			// -2: exception occurred in server agent
			if (message.arg1 == -2) {
				onServiceUnbound();
			}

		}

		@Override
		public void serviceConnected(boolean successful) {
		}
	};
	
	/**
	 * On Wi-Fi, fetching is always allowed; otherwise the user's preference for fetching over the
	 * mobile network decides.
	 */
	public boolean pictureFetchEnabled() {
		if (bWifi) {
			return true;
		}
		return Preferences.getEnabledPicFetchUnderGprs(Preferences.getDefaultSharedPrefs(this));
	}
	
	/**
	 * Empty hooks that subclasses may override; onServiceUnbound is called from mListener on error
	 * code -2.
	 */
	public synchronized void onServiceUnbound() {
	}

	public synchronized void onServiceBound() {
	}

	/**
	 * Removing the observer first means a repeated add still leaves just one registration.
	 */
	public void addGeoCoderObserver(Observer os) {
		logger.debug("addGeoCoderObserver");
		deleteGeoCoderObserver(os);
		mGeocoderObserver.addObserver(os);
	}
	
	public void deleteGeoCoderObserver(Observer os) {
		logger.debug("deleteGeoCoderObserver");
		mGeocoderObserver.deleteObserver(os);
	}

	public void addTransitObserver(Observer os) {
		logger.debug("addTransitObserver");
		mTransitRouteObserver.deleteObserver(os);
		mTransitRouteObserver.addObserver(os);
	}
	
	public void deleteTransitObserver(Observer os) {
		logger.debug("deleteGeoCoderObserver");
		mTransitRouteObserver.deleteObserver(os);
	}
	
	public void addPoiObserver(Observer os) {
		logger.debug("addPoiObserver");
		mPoiObserver.deleteObserver(os);
		mPoiObserver.addObserver(os);
	}

	public void deletePoiObserver(Observer os) {
		logger.debug("deletePoiObserver");
		mPoiObserver.deleteObserver(os);
	}
	
	public void viberate() {
		viberate(200);
	}
	
	public void viberate(long milliseconds) {
	    mVibrator.vibrate(milliseconds);
	}
	
	public BMapManager getBMapMan() {
		return mBMapMan;
	}
	
	public String getSoftversion() {
		return softversion;
	}
	
	public int getSoftVerCode() {
		return softVerCode;
	}
	
	/**
	 * Delegates to DeviceUuidFactory, which is created in init, so this depends on init having
	 * finished.
	 */
	public String getUniqUserId() {
		return mDeviceUuidFactory.getDeviceUuid().toString();
	}

	public boolean isUserSignedIn() {
		return authenticated==1;
	}
	
	public int getAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(int authenticated) {
		logger.debug("set authenticate " + authenticated);
		this.authenticated = authenticated;
	}

	public RemoteResourceManager getPictureFetcher() {
		return mRemoteResourcesManager;
	}
	
	public RemoteResourceManager getPictureSaver() {
		return mRemoteResourcesManager;
	}
	
	/**
	 * The thread name gets the current time in milliseconds to tell restarted threads apart.
	 * HandlerThread.getLooper blocks until the new thread has prepared its looper, so the Handler
	 * is never built on a null looper.
	 */
	private synchronized void startBackgroundTask() {
		mBackgroundTask = new BackgroundTask("Background-Thread-" + 
			Calendar.getInstance().getTimeInMillis());
		mBackgroundTask.start();
		mTaskHandler = new Handler(mBackgroundTask.getLooper(), mBackgroundTask); 
	}
	
	// save namecard async
	public void saveNamecardInBackground(XiaoYaoNamecard namecard) {
		logger.debug("saveNamecardInBackground " + namecard.getName());
		if (!namecard.valid()) {
			throw new GeoException("Error namecard.");
		}
		
		Message msg = mTaskHandler.obtainMessage(BackgroundTask.MESSAGE_SAVE_NAMECARD);
		msg.obj = namecard;
		if (!mTaskHandler.sendMessage(msg)) {
			startBackgroundTask();
		}
	}
	
	// save role async
	public void saveRoleInBackground(Role role) {
		logger.debug("saveRoleInBackground");
		if (role.getUserId() <= 0) {
			throw new GeoException("Error userId.");
		}
		Message msg = mTaskHandler.obtainMessage(BackgroundTask.MESSAGE_SAVE_ROLE);
		msg.obj = role;
		if (!mTaskHandler.sendMessage(msg)) {
			startBackgroundTask();
		}
	}
	
	// save tour object async
	public void saveTourObjectInBackground(Hostel object) {
		logger.debug("saveTourObjectInBackground");
		if (object.getPersistentId() <= 0) {
			throw new GeoException("Error object Id.");
		}
		Message msg = mTaskHandler.obtainMessage(BackgroundTask.MESSAGE_SAVE_TOUR_OBJECT);
		msg.obj = object;
		if (!mTaskHandler.sendMessage(msg)) {
			startBackgroundTask();
		}
	}
	
	// clear cache async
	public void clearCacheInBackground() {
		logger.debug("clearCacheInBackground");
		Message msg = mTaskHandler.obtainMessage(BackgroundTask.MESSAGE_CLEAR_CACHE);
		if (!mTaskHandler.sendMessage(msg)) {
			startBackgroundTask();
		}
	}
	
	// clean namecard cache async
	public void cleanNamecardsInBackground() {
		logger.debug("cleanNamecardsInBackground");
		Message msg = mTaskHandler.obtainMessage(BackgroundTask.MESSAGE_CLEAR_NAMECARDS);
		if (!mTaskHandler.sendMessage(msg)) {
			startBackgroundTask();
		}
	}
	
	// remove namecard async
	public void removeNamecardInBackground(XiaoYaoNamecard namecard) {
		logger.debug("removeNamecardInBackground");
		if (!namecard.valid()) {
			throw new GeoException("Error namecard.");
		}
		Message msg = mTaskHandler.obtainMessage(BackgroundTask.MESSAGE_REMOVE_NAMECARD);
		msg.obj = namecard;
		if (!mTaskHandler.sendMessage(msg)) {
			startBackgroundTask();
		}
	}
	
	private void initCityInfoInBackground() { // fetch city id in background.
		logger.debug("initCityInfoInBackground");
		Message msg = mTaskHandler.obtainMessage(BackgroundTask.MESSAGE_INIT_CITY_INFO);
		if (!mTaskHandler.sendMessage(msg)) {
			startBackgroundTask();
		}
	}
	
	// check sw version async
	public void checkSwVersionInBackground() {
		logger.debug("checkSwVersionInBackground");
		Message msg = mTaskHandler.obtainMessage(BackgroundTask.MESSAGE_CHECK_SW_VERSION);
		if (!mTaskHandler.sendMessage(msg)) {
			startBackgroundTask();
		}
	}
	
	/**
	 * Records the fix as mAutoLocation before the lookup, so the geocoder observer can tell this
	 * result apart from other reverse-geocode results.
	 */
	public void reverseAutoLocationRequest(Location location) {
    	if (location != null) {
    		logger.debug("reverseAutoLocationRequest " + location.toString());
    		mAutoLocation = Utils.locationToGeoPoint(location);
    		mMKSearch.reverseGeocode(Utils.locationToGeoPoint(location));
    	}
    }
	
	/**
	 * Sends a reverse-geocode lookup without setting mAutoLocation, so the general observer will
	 * not treat its result as the device's position.
	 */
	public void reverseGeoCoderRequest(GeoPoint geoPoint) {
		if (geoPoint != null) {
			logger.debug("reverseGeoCoder " + geoPoint.toString());
			mMKSearch.reverseGeocode(geoPoint);
		}
	}
	
    /**
     * The plan nodes carry only points. The result reaches observers added with
     * addTransitObserver, through MySearchListener, as null on error.
     */
    public void transitSearch(String city, GeoPoint from, GeoPoint to) {
    	logger.debug("transitSearch ");
    	MKPlanNode start = new MKPlanNode();
    	start.pt = from;
    	MKPlanNode end = new MKPlanNode();
    	end.pt = to;
    	mMKSearch.setTransitPolicy(4);
    	mMKSearch.transitSearch(city, start, end);
    }
    
    /**
     * The result is delivered to observers added with addPoiObserver, as null when the search
     * reports an error.
     */
    public void poiSearchInCity(String city, String query) {
    	logger.debug("poiSearchInCity " + query + " in " + city);
    	mMKSearch.poiSearchInCity(city, query);
    }
	
	/**
	 * If the disk-backed manager cannot be built, a NullDiskCache version takes its place, so
	 * mRemoteResourcesManager is always non-null afterwards.
	 */
	private void loadResourceManagers() {
		try {
			logger.debug("Trying to load RemoteResourcesManager(cache)");
			mRemoteResourcesManager = new RemoteResourceManager(this);
		} catch (Exception e) {
			logger.error("@ERROR#Use NullDiskCache for RemoteResourcesManager");
			mRemoteResourcesManager = new RemoteResourceManager(this, new NullDiskCache());
		}
	}

	// with out business logic.
	private void saveNamecard(XiaoYaoNamecard namecard) {
		logger.debug("saveNamecard " + namecard.getName());
		ObjectManager.saveNamecards(this, namecard);
	}
	
	/**
	 * A null address is ignored, so the previous address stays.
	 */
	public synchronized void setCurrentAddress(MyAddress address) {
		logger.debug("setCurrentAddress ");
		if (address != null) {
			mAddress = address;
		}
	}
	
	public final MyAddress getCurrentAddress() { // convenient to used.
		return mAddress;
	}
	
	/**
	 * Parses the SDK string once and caches it; a null field means it has not been read yet.
	 */
	public int getSdkVersion() {
		if (sdkVersion == null) {
			sdkVersion = new Integer(android.os.Build.VERSION.SDK).intValue();
		}
		return sdkVersion;
	}

	@SuppressWarnings("deprecation")
	public void logout() {
		logger.debug("logout");
		// logout.
		ConnectionAgent.getInstance().sendMessage(new LogoffRequest());
		setAuthenticated(2);
		Preferences.switchUser(null);
		// Screens that registered ActivityLogoutReceiver close.
		sendBroadcast(new Intent(Constants.INTENT_ACTION_LOGGED_OUT));
	}
	
	/**
	 * setAuthenticated(1) must come first, since getCurrentRole returns null unless signed in and
	 * the switchUser line would then fail.
	 */
	public void setLogin(Role role) {
		logger.debug("setLogin");
		setAuthenticated(1);
		setCurrentRole(role);
		
		// save current user
		Preferences.switchUser(getCurrentRole().getUser().getLogonUserName());
	}
	
	/**
	 * pre-condition: signed in.
	 * @return current role or null
	 */
	public Role getCurrentRole() {
		return isUserSignedIn() ? mCurrentRole : null;
	}
	
	public abstract void showAds(Activity activity);
	
	public abstract void spendPoints(PointsConsumeListener listener, Activity activity, int points);
	
	public abstract int getPoints(Activity activity);
	
	/**
	 * Replaces the role only when none is held or the user id differs; a new Role object for the
	 * same user is ignored and the old instance stays.
	 */
	private void setCurrentRole(Role role) {
		if (mCurrentRole == null || mCurrentRole.getUserId() != role.getUserId()) {
			mCurrentRole = role;
		}
	}

	/**
	 * Binds mMKSearch to MySearchListener, then reverse-geocodes the last known fix, if any,
	 * before asking for updates; appStart calls this after the SDK is started.
	 */
	public void startLocationUpdate() {
		logger.debug("startLocationUpdate ");
		mMKSearch.init(mBMapMan, new MySearchListener());
    	Location location = mLocationMgr.getLocationInfo();
    	if (location != null) {
    		reverseAutoLocationRequest(location);
    	}
    	requestLocationUpdate();
	}
	
	public void requestLocationUpdate() {
		mLocationMgr.requestLocationUpdates(onLocationChange);
	}
	
	// manual used.
    public void stopLocationUpdate() {
    	logger.debug("stopLocationUpdate ");
    	mLocationMgr.removeUpdates(onLocationChange);
    }

    /**
     * Each non-null fix becomes an automatic reverse-geocode request; a null fix is logged and
     * skipped.
     */
    private LocationListener onLocationChange=new LocationListener(){
		@Override
		public void onLocationChanged(Location location) {
			logger.debug("onLocationChanged ");
			if (location == null) {
				logger.error("got null location. ");
				return;
			} 
			reverseAutoLocationRequest(location);
		}
    };
	
	public GeoPoint getBestLastLocation() {
		logger.debug("getBestLastLocation");
		return mCurrLocation;
	}
	
	public synchronized void setLocation(GeoPoint mCurrLocation) {
		this.mCurrLocation = mCurrLocation;
	}

	/**
	 * Returns false without sending when the user is not signed in, the point is null or the
	 * address text is empty; otherwise it returns what ConnectionAgent.sendMessage returned.
	 */
	public boolean sendLocationChangeNotify(GeoPoint currLocation, String address) {
		logger.debug("sendLocationChangeNotify");
		boolean rc = false;
		
		if (!isUserSignedIn()) {
			logger.error("You have not signed in.");
			return rc;
		}

		if (currLocation == null || TextUtils.isEmpty(address)) {
			logger.error("location/city error.");
			return rc;
		}
		
		MessageBase request = new LocationChangeNotify();
		((LocationChangeNotify)request).setLocation(Utils.fromGeoPoint(currLocation));
		((LocationChangeNotify)request).setCityName(address);
		
		rc = ConnectionAgent.getInstance().sendMessage(request);
		
		return rc;
	}
	
	/**
	 * 获取我与gps的距离
	 * 
	 * @param location
	 *            gps坐标
	 * @return 距离, 位置无效时返回-1
	 */
	public double getDistance2(Gps location) {
		logger.debug("getDistance2");
		double distance = -1;
		GeoPoint currLocation = getBestLastLocation();
		if (currLocation == null || location == null
				|| location.getLatitude() <= 0.0
				|| location.getLongitude() <= 0.0) {
			logger.error("@ERROR#null location " + location);
			return distance;
		}

		distance = location.distanceBetween(Utils.fromGeoPoint(currLocation));
		
		return distance;
	}
	
	public MyDialog customizeProgressDialog(Activity context) {
		logger.debug("customizeProgressDialog()");
		return new MyDialog(context);
	}

    // monitor hole application
    private class MediaCardStateBroadcastReceiver extends BroadcastReceiver {

    	private IntentFilter mIntentFilter;
    	
    	public MediaCardStateBroadcastReceiver() {
			super();

			mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            mIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Media mount and unmount broadcasts carry a file: URI, so the filter needs this
			// scheme to match them.
			mIntentFilter.addDataScheme("file");
		}

    	@Override
		public void onReceive(Context context, Intent intent) {
			logger.debug("Media state changed, reloading resource managers:" + intent.getAction());
			
			// On unmount and on mount the current manager is shut down before a new one is built.
			if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
				mRemoteResourcesManager.shutdown();
				loadResourceManagers();
			} else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
				mRemoteResourcesManager.shutdown();
				loadResourceManagers();
			}
		}

		public void register() {
			registerReceiver(this, mIntentFilter);
		}

		public void unregister() {
			unregisterReceiver(this);
		}
	}
    
    /**
     * One listener serves every search made through mMKSearch. Each result with a non-zero error
     * code is passed on as null, so observers must handle null data. Route types and suggestions
     * that are not used are ignored.
     */
    private class MySearchListener implements MKSearchListener {
		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError) {
		}

		@Override
		public void onGetPoiResult(MKPoiResult poiResult, int type, int iError) {
			logger.debug("onGetPoiResult()");
			
			MKPoiResult result = iError == 0 ? poiResult : null;
			mPoiObserver.notifyObservers(result);
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult routeResult, int iError) {
			logger.debug("onGetTransitRouteResult()");
			
			MKTransitRouteResult result = iError == 0 ? routeResult : null;
			mTransitRouteObserver.notifyObservers(result);
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError) {
		}

		@Override
		public void onGetAddrResult(MKAddrInfo addrInfo, int iError) {
			logger.debug("onGetAddrResult()");
			
			MKAddrInfo result = iError == 0 ? addrInfo : null;
			mGeocoderObserver.notifyObservers(result);
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {
		}

		@Override
		public void onGetPoiDetailSearchResult(int result, int iError) {
		}

		@Override
		public void onGetRGCShareUrlResult(String result, int iError) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult result, int iError) {
		}
    }

    /**
     * java.util.Observable notifies only when its changed flag is set, so setChanged is called
     * before each notify; without it, no observer would ever run.
     */
    public class MKSearchObservable extends Observable {

		@Override
		public void notifyObservers(Object data) {
			setChanged();
			super.notifyObservers(data);
		}
    }
    
	/**
	 * Accepts a reverse-geocode result only while an automatic fix is pending and the result lies
	 * within 20 m of it. For example, 0.015 km gives 15 m and is accepted, while 0.03 km gives 30
	 * m and is ignored. Clearing mAutoLocation then makes results from manual lookups pass by
	 * until the next fix.
	 */
	private Observer mGeneralGeocoderObserver = new Observer(){
		
		@Override
		public void update(Observable observable, Object data) {
			logger.debug("Observer.update");
			if (data == null) {
				logger.error("update null data.");
				return;
			} else {
				MKAddrInfo result = (MKAddrInfo)data;
				GeoPoint geoPoint = result.geoPt;

				if (mAutoLocation != null) {
					double distance = Utils.distanceInKmBetween(mAutoLocation, geoPoint);
					if (distance * 1000 < 20) {
						mAutoLocation = null;

						MyAddress address = new MyAddress();
						address.setProvince(result.addressComponents.province);
						address.setCity(result.addressComponents.city);
						address.setXian(result.addressComponents.district);
						address.setAddress(Utils.resolveAddress(result));
						setCurrentAddress(address);
						setLocation(geoPoint);
						
						// When signed in, the role's city is made to match the new address
						// (case-insensitive). The role's version is raised and saved only if the
						// server notification was sent.
						if (isUserSignedIn()) {
							if (TextUtils.isEmpty(getCurrentRole().getCurrentCity())
									|| !getCurrentRole().getCurrentCity().equalsIgnoreCase(mAddress.getCity())) {
								getCurrentRole().setCurrentCity(mAddress.getCity());
							}
							if (sendLocationChangeNotify(geoPoint, mAddress.getCity())) {	// send to server.
								getCurrentRole().setVersion(getCurrentRole().getVersion()+1);
								saveRoleInBackground(getCurrentRole());
							}
						}
					}
				}
			}
		}
    	
    };
    
    /**
     * The thread acts as its own Handler.Callback, so every queued job runs one at a time on it;
     * the MESSAGE_ constants are the message 'what' codes used by the public *InBackground
     * methods.
     */
    private class BackgroundTask extends HandlerThread implements Handler.Callback {
    	public static final int MESSAGE_SAVE_ROLE = 1;
    	public static final int MESSAGE_SAVE_TOUR_OBJECT = 2;
    	public static final int MESSAGE_SAVE_NAMECARD = 3;
    	public static final int MESSAGE_CLEAR_CACHE = 4;
    	public static final int MESSAGE_CLEAR_NAMECARDS = 5;
    	public static final int MESSAGE_REMOVE_NAMECARD = 6;
    	public static final int MESSAGE_CHECK_SW_VERSION = 7;
    	public static final int MESSAGE_INIT_CITY_INFO = 8;
    	
		public BackgroundTask(String name) {
			super(name);
		}

		@Override
		public boolean handleMessage(Message msg) {
			logger.debug("handleMessage: " + msg.what);
	        try {
	        	switch (msg.what) {
	        	case MESSAGE_SAVE_ROLE:
	        		PeopleManager.saveRole(MyBaseApplication.this, (Role)msg.obj);
	        		break;
	        	case MESSAGE_SAVE_TOUR_OBJECT:
	        		ObjectManager.save(MyBaseApplication.this, (Hostel)msg.obj);
	        		break;
	        	case MESSAGE_SAVE_NAMECARD:
	        		saveNamecard((XiaoYaoNamecard)msg.obj);
	        		break;
	        	case MESSAGE_CLEAR_CACHE:
	        		ObjectManager.clearCache(MyBaseApplication.this, mRemoteResourcesManager);
	        		HistoryDbManager.getInstance(MyBaseApplication.this).clean();
	        		PeopleManager.cleanRoles(MyBaseApplication.this);
            		mRemoteResourcesManager.clearCache();
	        		break;
	        	case MESSAGE_CLEAR_NAMECARDS:
	        		ObjectManager.cleanNamecards(MyBaseApplication.this);
	        		break;
	        	case MESSAGE_REMOVE_NAMECARD:
	        		ObjectManager.deleteNamecards(MyBaseApplication.this, (XiaoYaoNamecard)msg.obj);
	        		break;
	        	case MESSAGE_CHECK_SW_VERSION:
	        		PeopleManager.checkRoleVersion(MyBaseApplication.this);
	        		ObjectManager.checkObjectVersion(MyBaseApplication.this);
	        		HistoryDbManager.getInstance(MyBaseApplication.this).checkVersion();
	        		OtaOrderDbManager.getInstance(MyBaseApplication.this).checkVersion();
	        		break;
	        	case MESSAGE_INIT_CITY_INFO:
	        		CityDbManager.getInstance(MyBaseApplication.this).checkStatus(); //update if needed || fill new city id.
	        		break;        	
	            default:
	                break;
	        	}
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
			// Returning true marks every message as handled, unknown codes included.
			return true;
		}
    	
    }
}
