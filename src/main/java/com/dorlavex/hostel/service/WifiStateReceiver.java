/*
 * Tells a subclass when Wi-Fi turns on or off through enabled and disabled, counting enabling as
 * on and disabling as off. The state is read at construction. register subscribes to state
 * broadcasts and at once reports that state. onReceive calls back only when a broadcast crosses
 * between the two groups.
 */
package com.dorlavex.hostel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import org.apache.log4j.Logger;

public abstract class WifiStateReceiver extends BroadcastReceiver {
	private final Logger logger = Logger.getLogger(WifiStateReceiver.class);
	private Context mContext;
	private int mState;
	private WifiManager wm;

	
	public WifiStateReceiver(Context context) {
		mContext = context;
		wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		mState = wm.getWifiState();
	}
	
	public void register() {
		logger.debug("register");
		
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mContext.registerReceiver(this, filter);

        if (mState == WifiManager.WIFI_STATE_ENABLED
        		|| mState == WifiManager.WIFI_STATE_ENABLING) {
			enabled();
		} else {
			disabled();
		}
	}
	
	public void unregister() {
		logger.debug("unregister");
		mContext.unregisterReceiver(this);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		logger.debug("onReceive");
			
		if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            
            // A missing extra gives -1, which reaches the default branch and returns without
            // updating mState.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);

            switch (state) {
            case WifiManager.WIFI_STATE_DISABLING:
            case WifiManager.WIFI_STATE_DISABLED:
            	
            	// For example, with mState ENABLED, DISABLING calls disabled(); a following
            	// DISABLED calls nothing.
            	if (mState != WifiManager.WIFI_STATE_DISABLED && mState != WifiManager.WIFI_STATE_DISABLING) {
            		disabled();
            	}
            	break;
            case WifiManager.WIFI_STATE_ENABLING:
            case WifiManager.WIFI_STATE_ENABLED:
            	if (mState != WifiManager.WIFI_STATE_ENABLED && mState != WifiManager.WIFI_STATE_ENABLING) {
            		enabled();
            	}
            	
            	break;
            
            default:
            	return;
            }
            
            // Only states from the two groups are stored, so later comparisons always see one of
            // the four.
            mState = state;
		}
	}
	
	public abstract void disabled();
	public abstract void enabled();
}
