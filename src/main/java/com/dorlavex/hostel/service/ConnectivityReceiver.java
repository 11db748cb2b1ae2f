/*
 * Reports network availability to subclasses: after register, each connectivity broadcast calls
 * connected or disconnected depending on the network info it carries, until unregister removes the
 * receiver from the same context.
 */
package com.dorlavex.hostel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.log4j.Logger;

public abstract class ConnectivityReceiver extends BroadcastReceiver {
	private final Logger logger = Logger.getLogger(ConnectivityReceiver.class);
	private Context mContext;
	private ConnectivityManager cm;

	public ConnectivityReceiver(Context context) {
		mContext = context;
		cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public void register() {
		logger.debug("register");
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(this, filter);
	}

	public void unregister() {
		logger.debug("unregister");
		mContext.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.debug("onReceive");

		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			NetworkInfo info = (NetworkInfo) intent.getExtras().get(
					ConnectivityManager.EXTRA_NETWORK_INFO);
			// Missing network info counts as disconnected, and a network that is still connecting
			// counts as connected; no previous state is kept, so repeated broadcasts repeat the
			// same call.
			if (isConnected(info)) {
				connected();
			} else {
				disconnected();
			}
		}
	}
	
	private boolean isConnected(NetworkInfo ni) {
		return (ni != null) && ni.isConnectedOrConnecting();
	}

	public abstract void connected();
	public abstract void disconnected();
}
