/*
 * Sends messages to the server one at a time, using a three-state machine: session closed, session
 * open, and waiting for a reply. handle passes each message to the handler for the current state.
 * A message that handler does not accept is queued in a FIFO buffer. sessionOpen and rxResponse
 * return the machine to open and resend the oldest buffered message through the service. A
 * successful send arms a 30-second timeout on the Handler; if no reply arrives, it closes the
 * state and starts pinging.
 */
package com.dorlavex.hostel.service;

import android.os.Handler;

import com.solvoria.common.MessageBase;
import com.solvoria.common.MessageCode;
import com.dorlavex.hostel.error.MinaException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

class Fsm {
	private final Logger logger = Logger.getLogger(Fsm.class);
	private static enum E_FSM {SESSION_CLOSE, SESSION_OPEN, WAITING_RESPONSE};
	private Runnable mWaitingTimerTask;
	/**
	 * Starts closed, so the first handle call opens a connection instead of sending.
	 */
	private E_FSM mCurrentState = E_FSM.SESSION_CLOSE;
	
	/**
	 * Holds messages in arrival order, without duplicates as judged by equals; the head is resent
	 * first.
	 */
	private List<MessageBase> buffer;
	
	private MinaClient mMinaClient;
	private ConnectionService mService;
	private Handler mHandler;
	private FsmSessionOpen mFsmSessionOpen;
	private FsmWaitingResponse mFsmWaitingResponse;
	private FsmSessionClose mFsmSessionClose;

	public Fsm(ConnectionService service, MinaClient mina) {
		buffer = new ArrayList<MessageBase>();
		mFsmSessionOpen = new FsmSessionOpen();
		mFsmWaitingResponse = new FsmWaitingResponse();
		mFsmSessionClose = new FsmSessionClose();
		mService = service;
		mMinaClient = mina;
		// The Handler binds to the Looper of the thread that builds this object, so the timeout
		// runs on that thread.
		mHandler = new Handler();
	}
	
	/**handle the csr message from caller
	 * @param message
	 * @return boolean
	 */
	public synchronized boolean handle(MessageBase message) {
		logger.debug("Fsm handle()");
		boolean success = false;
		
		switch (mCurrentState) {
		case SESSION_CLOSE:
			success = mFsmSessionClose.handle(message);
			break;
		case SESSION_OPEN:
			success = mFsmSessionOpen.handle(message);
			break;
		case WAITING_RESPONSE:
			success = mFsmWaitingResponse.handle(message);
			break;
		}

		if (!success) {
			buffMessage(message);
		}
		
		return success;
	}
	
	public synchronized void sessionOpen() {
		
		logger.debug("sessionOpen()");
		transit(E_FSM.SESSION_OPEN);
		sendBuffMessage();
	}
	
	public synchronized void sessionClose() {
		logger.debug("sessionClose()");
		
		transit(E_FSM.SESSION_CLOSE);
	}
	
	public synchronized boolean rxResponse() {
		logger.debug("rxResponse()");
		
		transit(E_FSM.SESSION_OPEN);
		// Cancels the pending timeout so it cannot close the state after the reply has arrived.
		mHandler.removeCallbacks(mWaitingTimerTask);
		mService.stopPing();
		
		return sendBuffMessage();
	}

	private synchronized boolean sendBuffMessage()
	{	
		logger.debug("sendBuffMessage() " + this);
		
		boolean out = false;
		
		if (buffer.size() == 0) logger.debug("no buffer message.");
		else {
			logger.debug("re-send first buffered message.");
			MessageBase mb = buffer.remove(0);
			mService.send(mb);
			out = true;
		}

		return out;
	}

	
	private synchronized void transit(E_FSM state) {
		
		logger.debug("transit to " + state);
		if (mCurrentState == state) return;
		mCurrentState = state;
	}
	
	private synchronized void buffMessage(MessageBase message) {
		
		logger.debug("buffMessage() " + this);
		if (!buffer.contains(message)) {
			buffer.add(message);
			
			logger.debug("add to buffer " + message.toString());
		}
	}
	
	private class FsmSessionClose {
		/**handle the csr message from caller
		 * @param message
		 * @return boolean
		 */
		public boolean handle(MessageBase message) {
			logger.debug("FsmSessionClose message handler." + message.toString());
			
			// While an earlier connect is still under way the message is only queued, and the
			// session it opens sends it.
			if (mMinaClient.isConnecting()) return false;
			/* connect to hostel server */
			mMinaClient.close();
			// For example, a message arriving while closed and idle clears the buffer, starts a
			// connect and returns false. Fsm.handle then buffers it, so it is the only queued
			// message, and sessionOpen sends it.
			buffer.clear();
			mMinaClient.connect2("203.0.113.56", 30000);
			
			return false;
		}			
	}

	private class FsmSessionOpen {		
		public synchronized boolean handle(MessageBase message) {				
			logger.debug("FsmSessionOpen message handler." + message.toString());
			boolean success;
			
			try {
				// The transaction id is the current time in milliseconds.
				message.setTransId(Calendar.getInstance().getTimeInMillis());
				success = mMinaClient.send(message);
				
				if (success) {
					transit(E_FSM.WAITING_RESPONSE);
					// On timeout, the state returns to closed, so the next handle reconnects, and
					// the service is asked to start pinging.
					mWaitingTimerTask = new Runnable() {
						
						@Override
						public void run() {
							logger.error("Not received response from server after waiting about 30 seconds.");
							transit(E_FSM.SESSION_CLOSE);
							mService.startPing();
						}
					};
					
					/* wait 30 seconds for the server response */
					mHandler.postDelayed(mWaitingTimerTask, 30000L);
				}
				
				/* reset buffer while do re-login operation */
				if (message.getMessageCode() == MessageCode.LOGOFF_REQUEST) {
					// A logoff empties the queue and counts as handled even if the send failed, so
					// the logoff itself is not buffered.
					buffer.clear();
					success = true;
				}
			} catch (MinaException me) {
				success = false;
				me.printStackTrace();
			}
			
			return success;

		}
		
	}
	private class FsmWaitingResponse {	
		public synchronized boolean handle(MessageBase message) {				
			logger.debug("FsmWaitingResponse message handler." + message.toString());
			
			// While a reply is awaited, every message is refused and so buffered until rxResponse
			// sends it.
			return false;
		}
	}
}
