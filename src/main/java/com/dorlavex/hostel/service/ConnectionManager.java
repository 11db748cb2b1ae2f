/*
 * Tracks whether the server answers and sends periodic pings through the service. sendHeartbeat
 * restarts a timer that asks the handler to send a ping after one second and then every minute,
 * counting ticks; heartbeatResponse resets the count and marks the server connected. Each change
 * of the connected flag is broadcast as a server-state intent.
 */
package com.dorlavex.hostel.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.solvoria.message.agent.PingRequest;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

class ConnectionManager {
	private final int MESSAGE_WHAT_HEARTBEAT = 0;
	private final Logger logger = Logger.getLogger(ConnectionManager.class);
	private int count = 0;
	// Starts connected, as ConnectionAgent does, so a server that is down from the start is reported.
	private boolean connected = true;
	private ConnectionService service;
	private Timer timer;
	private TimerTask timerTask;
	
	/**
	 * Created on the thread that constructs the manager, so pings are sent from that thread's
	 * looper rather than the timer thread.
	 */
	private final Handler handler = new Handler() {
		// Create handleMessage function
		@Override
		public void handleMessage(Message msg) {
			logger.debug("Connection timer expire, send heartbeat to server.");
			super.handleMessage(msg);
			
			if (msg.what!=MESSAGE_WHAT_HEARTBEAT) {
				logger.error("@ERROR#Bad timer message, discard!");
			} else {
				PingRequest hb = new PingRequest();
				service.send(hb);
			}
		}
	};;

	public ConnectionManager(ConnectionService s) {
		service = s;
	}

	public synchronized void serverConnected() {
		if (!connected) {
			connected = true;
			stateChange(100);
		}
	}

	public synchronized void serverDisconnected() {
		logger.debug("serverDisconnected()");
		if (connected) {
			connected = false;
			stateChange(101);
		}
	}

	private synchronized void stateChange(int currentState) {
		logger.debug("stateChange(" + currentState + ")");
		// The extra is 100 for connected and 101 for disconnected; the flag checks in the callers
		// make each broadcast mark a real change.
		Intent intent = new Intent();
		intent.setAction("com.dorlavex.hostel.intent.action.SERVER_STATE");
		intent.putExtra("com.dorlavex.hostel.extra.SERVER_CONNECTION_STATE", currentState);
		service.sendBroadcast(intent);
	}

	// detect the half close connection.
	public synchronized void sendHeartbeat() {
		// TRICKY: reset the timer.
		logger.debug("sendHeartbeat()");
		stopHeartbeat();
		
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(MESSAGE_WHAT_HEARTBEAT);//发送固定标志0，不影响
				handler.sendMessage(msg);
				
				// The count is reset only by heartbeatResponse and stopHeartbeat, so the fourth
				// tick without a response, about three minutes after start, reports the server
				// lost; later ticks repeat the call but the flag stops repeat broadcasts.
				count++;
				if (count>3) {
					serverDisconnected();
				}
			}
		};
		timer.schedule(timerTask, 1000, 1000*60);
	}
	
	public synchronized void stopHeartbeat() {
		logger.debug("stopHeartBeat");
		
		count = 0;
		if (timerTask!=null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer!=null) {
			timer.cancel();
			timer=null;
		}
	}
	
	public void heartbeatResponse() {
		logger.debug("heartbeatResponse");
		count = 0;
		serverConnected();
	}
}
