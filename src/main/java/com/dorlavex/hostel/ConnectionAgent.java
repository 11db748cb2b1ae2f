/*
 * Process-wide gateway to the connection service. init builds a single instance that registers a
 * broadcast receiver tracking server connectivity and creates an XMessenger. Callers then bind the
 * service, register IServerAgentMessageListener observers and send MessageBase objects through
 * that instance. Connectivity lives in a static flag that the receiver's callbacks rewrite, so
 * isServerConnected needs no instance.
 */
package com.dorlavex.hostel;

import com.solvoria.common.MessageBase;
import com.dorlavex.hostel.messenger.IServerAgentMessageListener;
import com.dorlavex.hostel.messenger.XMessenger;
import com.dorlavex.hostel.service.ServerConnectionStateReceiver;

import org.apache.log4j.Logger;

public class ConnectionAgent {
	private Logger logger = Logger.getLogger(ConnectionAgent.class);
	/**
	 * Null until init runs, so getInstance returns null before then; later init calls keep the
	 * first instance.
	 */
	private static ConnectionAgent singleton = null;
	private XMessenger xMessenger;
	private ServerConnectionStateReceiver mServerConnectionReceiver;
	/**
	 * Starts true, so the agent reports connected until the receiver first calls disconnected.
	 */
	private static boolean mIsServerConnected = true;

	private ConnectionAgent(MyBaseApplication application) {
		mServerConnectionReceiver = new ServerConnectionStateReceiver(
				application) {

			@Override
			public void connected() {
				mIsServerConnected = true;
			}

			@Override
			public void disconnected() {
				mIsServerConnected = false;
			}
		};
		mServerConnectionReceiver.register();

		xMessenger = new XMessenger(application);
	}

	public synchronized void doBindServerAgent(
			IServerAgentMessageListener listener) {
		logger.debug("doBindServerAgent");
		xMessenger.addObserver(listener);
	}

	public synchronized void doUnbindServerAgent(
			IServerAgentMessageListener listener) {
		logger.debug("doUnbindServerAgent");
		xMessenger.deleteObserver(listener);
	}

	public static void init(MyBaseApplication application) {
		if (singleton == null) {
			singleton = new ConnectionAgent(application);
		}
	}

	public static ConnectionAgent getInstance() {
		return singleton;
	}

	public void bindConnectionService() {
		xMessenger.doBindService();
	}

	public void unbindConnectionService() {
		xMessenger.doUnbindService();
	}

	public synchronized boolean sendMessage(MessageBase msg) {
		logger.debug("sendMessage " + msg.toString());
		boolean rz = xMessenger.sendMessageToService(msg);
		// A false result starts a rebind, but the message is not resent; the caller gets false and
		// has to retry itself.
		if (!rz) {
			logger.error("@ERROR#Service is not bound, re-bind it.");
			xMessenger.doBindService();
		}
		return rz;
	}

	public static boolean isServerConnected() {
		return mIsServerConnected;
	}

	public synchronized void logonInBackground() {
	}
}
