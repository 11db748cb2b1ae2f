/*
 * A receiver tied to one context: register() subscribes it to the server connection action,
 * unregister() removes it, and onReceive turns the int extra into a call to one of the two
 * callbacks a subclass supplies. Each register() needs a matching unregister() on the same
 * context.
 */
package com.dorlavex.hostel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dorlavex.hostel.Constants;

import org.apache.log4j.Logger;

/**
 * Turns the server state broadcasts of ConnectionManager into connected()/disconnected() calls.
 * Any state other than connected or disconnected is ignored.
 */
public abstract class ServerConnectionStateReceiver extends BroadcastReceiver {
	private final Logger logger = Logger.getLogger(ServerConnectionStateReceiver.class);
	private Context mContext;

	public ServerConnectionStateReceiver(Context context) {
		mContext = context;
	}

	public void register() {
		logger.debug("register");
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.INTENT_ACTION_SERVER_CONNECTION);
		mContext.registerReceiver(this, filter);
	}

	public void unregister() {
		logger.debug("unregister");
		// Android throws IllegalArgumentException if register() was not called first or the
		// receiver was already removed.
		mContext.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.debug("onReceive");

		if (Constants.INTENT_ACTION_SERVER_CONNECTION.equals(intent.getAction())) {
			// A broadcast without the extra reads as -1.
			int state = intent.getIntExtra(Constants.EXTRA_CONNECTION, -1);
			if (state == Constants.CONNECTION_SERVER_CONNECTED) {
				connected();
			} else if (state == Constants.CONNECTION_SERVER_DISCONNECTED) {
				disconnected();
			}
		}
	}

	public abstract void connected();
	public abstract void disconnected();
}
