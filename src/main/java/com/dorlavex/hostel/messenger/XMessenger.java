/*
 * Binds the application to ConnectionService and relays messages both ways through Android
 * Messengers. doBindService starts the bind; when the connection arrives the service's Messenger
 * is kept and this client registers by sending MSG_REGISTER_CLIENT with its own Messenger as
 * replyTo. sendMessageToService wraps a MessageBase in MSG_SEND_MESSAGE and succeeds only while
 * bound. Each message the service sends back reaches the local Handler and is passed on to
 * Observers such as IServerAgentMessageListener. doUnbindService unregisters and releases the
 * binding, and the application is told of bind and disconnect through onServiceBound and
 * onServiceUnbound.
 */
package com.dorlavex.hostel.messenger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solvoria.common.MessageBase;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.service.ConnectionService;

import java.util.Observable;

import org.apache.log4j.Logger;

public class XMessenger extends Observable {
	private final Logger logger = Logger.getLogger(XMessenger.class);
	private MyBaseApplication mContext;
	private ServiceConnection mConnection;
	
	/**
	 * new Handler() with no Looper argument binds to the constructing thread's looper, so
	 * observers are notified on that thread.
	 */
	private final Messenger mMessenger;
	private Messenger mService = null;
	private boolean mIsBound;

	public XMessenger(final MyBaseApplication context) {
		logger.debug("XMessenger c-tor");
		
		mContext = context;
        mMessenger = new Messenger(new Handler() {
        	@Override
            public void handleMessage(Message msg) {
        		logger.debug("Messenger listener receive message, type: " + msg.arg1);
        		if(msg.what == ConnectionService.MSG_ERROR_MESSAGE) {
        			// notifyObservers does nothing unless setChanged has first marked the
        			// Observable as changed.
        			setChanged();
        			notifyObservers(msg);
        		} else {
        			setChanged();
        			notifyObservers(msg);
        		}
            }
        });
	}
	
	public synchronized boolean sendMessageToService(final MessageBase message) {
		logger.debug("sendMessageToService " + message.toString());
		// Before the connection arrives, or after an unbind or disconnect, sends are refused with
		// false.
		if (!mIsBound) return false;
		if (mService == null) return false;

		Message msg = Message.obtain(null, ConnectionService.MSG_SEND_MESSAGE);
		msg.replyTo = mMessenger;
		msg.obj = message;
		try {
			mService.send(msg);
			return true;
		} catch (RemoteException e) {
			logger.error("@ERROR#unexpected error " + e.getMessage());
		}
		return false;
	}
	
	public synchronized void doBindService() {
		logger.debug("doBindService");
		// A non-null connection means a bind is pending or done, so repeated calls do not bind
		// twice.
		if(mConnection != null) {
			logger.debug("Service is binding or bound, exit.");
			return;
		}
		
		mConnection = new ServiceConnection() {
			@Override
			public synchronized void onServiceConnected(ComponentName className, IBinder service) {
				logger.debug("onServiceConnected");
		        // mService is set after onServiceBound runs, so a send from inside that callback
		        // sees mIsBound true but mService null and returns false.
		        mIsBound = true;
		        mContext.onServiceBound();
		        mService = new Messenger(service);
		        try
		        {
		        	// register this client with the service
		        	Message msg = Message.obtain(null, ConnectionService.MSG_REGISTER_CLIENT);
		        	msg.replyTo = mMessenger;
		        	mService.send(msg);
		        } catch (RemoteException e) {
		        	logger.error("@ERROR#unexpected error " + e.getMessage());
		        	e.printStackTrace();
		        }
		    }
	
		    @Override
		    public synchronized void onServiceDisconnected(ComponentName className) {
		    	logger.debug("onServiceDisconnected");
		        mService = null;
		        mIsBound = false;
		        // Release the old binding before clearing mConnection, so a later doBindService binds again;
		        // after doUnbindService it is released already.
		        if (mConnection == this) mContext.unbindService(this);
		        mConnection = null;
		        
		        mContext.onServiceUnbound();
		    }

		};
		    
		// BIND_AUTO_CREATE starts the service if it is not running; the callbacks above arrive
		// later.
		mContext.bindService(new Intent(mContext, ConnectionService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
	
	public synchronized void doUnbindService() {
		logger.debug("doUnbindService");
		// mIsBound stays false until onServiceConnected, so a still-pending bind is released below
		// without unregistering.
		if (mIsBound) {
		    // If we have received the service, and hence registered with it, then now is the time to unregister.
		    if (mService != null) {
		        try {
		        	// unregister
		        	Message msg = Message.obtain(null, ConnectionService.MSG_UNREGISTER_CLIENT);
		        	msg.replyTo = mMessenger;
		            mService.send(msg);
		        } catch (RemoteException e) {
		        	logger.error("@ERROR#unexpected error " + e.getMessage());
		        }        
		    }
		    mIsBound = false;
		}
		// Detach our existing connection, including one that is still pending.
		if (mConnection != null) mContext.unbindService(mConnection);
		mConnection = null;
	}
}
