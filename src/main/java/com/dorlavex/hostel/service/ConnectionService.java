/*
 * Bound service that carries messages between app screens and the server connection. Screens
 * register reply Messengers and send requests as MSG_SEND_MESSAGE; send posts each request to a
 * worker HandlerThread, which stamps the user id and passes it to Fsm, while messages arriving
 * from the MINA client are posted to the same thread and handled by handleResponse. Responses
 * matching the last sent transaction id go back to every registered Messenger, and failures reach
 * them as MSG_ERROR_MESSAGE. Handling both directions on one thread keeps the user id and
 * transaction id updates in order.
 */
package com.dorlavex.hostel.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solvoria.common.AckBase;
import com.solvoria.common.MessageBase;
import com.solvoria.common.MessageCode;
import com.solvoria.message.agent.TransResponse;
import com.solvoria.message.agent.user.LogonResponse;
import com.solvoria.message.agent.user.RegisterResponse;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class ConnectionService extends Service {
	private final Logger logger = Logger.getLogger(ConnectionService.class);
	// 进程间通讯消息ID
	static public final int MSG_REGISTER_CLIENT = 1;
	static public final int MSG_UNREGISTER_CLIENT = 2;
	// 接收MT消息，通过MO发消息
	static public final int MSG_SEND_MESSAGE = 4;
	static public final int MSG_ERROR_MESSAGE = 5;

	// 内部消息
	public final static int M_SEND_REQUEST_ID = 6;
	public final static int M_RESPONSE_MSG_ID = 7;

	/**
	 * Reply Messengers of registered screens; reads and changes after onCreate happen under the
	 * service's lock, and entries whose send fails are removed.
	 */
	private ArrayList<Messenger> mClients;
	private MinaClient mMinaClient;
	private Fsm mFsm;
	private ConnectionManager mConnMgr;
	// current transaction id. TO reply DELIVER_RESP
	private long mCurrTransId;
	private long mUserId;// 服务器分配的用户Id

	private ServiceHandlerThread mServiceHanderthread;
	private Handler mServiceHandler;

	// This is the object that receives interactions from clients
	private Messenger mMessenger = new Messenger(new IncomingHandler());

	@Override
	public IBinder onBind(Intent intent) {
		logger.debug("onBind");
		return mMessenger.getBinder();
	}

	// Sends messages back to the UI.
	private synchronized void sendMessageToUI(MessageBase message) {
		logger.debug("sendMessageToUI:" + mClients.size() + " clients waiting." + message.toString());
		// If backwards we won't have to deal with index changes when removing
		// Messengers.
		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				Message msg = Message.obtain(null, MSG_SEND_MESSAGE);
				msg.obj = message;
				mClients.get(i).send(msg);
			} catch (RemoteException e) {
				logger.error("@ERROR#unexpected error " + e.getMessage());
				// The Messenger is dead. Remove it from the list.
				mClients.remove(i);
			}
		}
	}

	// 连接异常，还回相应码给UI层
	private synchronized void sendErrorToUI(int error) {
		logger.debug("sendErrorToUI:" + error);
		// If backwards we won't have to deal with index changes when removing
		// Messengers.
		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				Message msg = Message.obtain(null, MSG_ERROR_MESSAGE);
				// arg1 is -1 for a processing or connection error and -2 when the service is being
				// destroyed.
				msg.arg1 = error;
				mClients.get(i).send(msg);
			} catch (RemoteException e) {
				logger.error("@ERROR#unexpected error " + e.getMessage());
				// The Messenger is dead. Remove it from the list.
				mClients.remove(i);
			}
		}
	}

	// Method called when service is created.
	@Override
	public void onCreate() {
		logger.debug("onCreate");
		super.onCreate();
		startServiceThread();

		mClients = new ArrayList<Messenger>();
		mConnMgr = new ConnectionManager(this);
		mMinaClient = new MinaClient(new MinaMessageHandler());
		mFsm = new Fsm(this, mMinaClient);
	}

	@Override
	public void onDestroy() {
		logger.debug("ConnectionService.onDestroy");
		// Clients hear -2 before the connection closes and the worker thread quits.
		sendErrorToUI(-2);
		mMinaClient.close();
		stopServiceThread();
		super.onDestroy();
	}

	private void startServiceThread() {
		logger.debug("startServiceThread()");
		
		mServiceHanderthread = new ServiceHandlerThread("worker-" + Calendar.getInstance().getTimeInMillis());
		mServiceHanderthread.start();
		// The thread itself is the Handler's callback, so each posted message goes to
		// processMessage on that thread; getLooper waits until the thread's looper is ready.
		mServiceHandler = new Handler(mServiceHanderthread.getLooper(), mServiceHanderthread);
	}

	private void stopServiceThread() {
		logger.debug("stopServiceThread()");
		
		if (mServiceHanderthread != null) {
			mServiceHanderthread.quit();
		}
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		logger.debug("ConnectionService.onRebind");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		logger.debug("ConnectionService.onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.debug("ConnectionService.onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		logger.debug("ConnectionService.onStart");
		super.onStart(intent, startId);
	}

	class IncomingHandler extends Handler // Handler of incoming messages from
											// clients.
	{
		@Override
		public void handleMessage(Message msg) {
			// Locks the service so list changes cannot interleave with the reply loops in
			// sendMessageToUI and sendErrorToUI.
			synchronized (ConnectionService.this) {
			logger.debug("handleMessage " + msg.what + ", mClients = " + mClients.toString() + ", msg.replyTo = " + msg);
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				// A Messenger already in the list is not added twice, so repeated registration
				// still yields one reply per message.
				if (!mClients.contains(msg.replyTo))
					mClients.add(msg.replyTo);
				logger.debug("handle MSG_REGISTER_CLIENT finish");
				break;
			case MSG_UNREGISTER_CLIENT:
				mClients.remove(msg.replyTo);
				break;
			case MSG_SEND_MESSAGE:
				// Clients pass the request in obj, which must be a MessageBase; it is handled on
				// the worker thread, not here.
				send((MessageBase)msg.obj);
				break;
			default:
				super.handleMessage(msg);
			}
			}
		}
	}

	public synchronized void send(MessageBase message) {
		logger.debug("send " + message.toString());
		dispatchMessage(M_SEND_REQUEST_ID, message);
	}

	
	private void dispatchMessage(int messageId, MessageBase message) {
		dispatchMessage(messageId, message, 0);
	}
	
	private void dispatchMessage(int messageId, MessageBase message, long l) {
		logger.debug("ConnectionService.dispatchMessage " + messageId);
		Message msg = mServiceHandler.obtainMessage(messageId);
		msg.obj = message;
		// sendMessageDelayed returns false when the looper has quit, for example after
		// stopServiceThread; the thread is then rebuilt and the message posted once more. The
		// two-argument form always passes no delay.
		boolean b = mServiceHandler.sendMessageDelayed(msg, l);
		if (!b) {
			logger.error("reStart connection service worker thread.");
			stopServiceThread();
			startServiceThread();
			mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(messageId, message), l);
		}
	}
	
	final class ServiceHandlerThread extends HandlerThread implements
			Handler.Callback {
		public ServiceHandlerThread(String name) {
			super(name);
		}

		@Override
		public boolean handleMessage(Message msg) {
			logger.debug("handleMessage in service thread. ");

			return processMessage(msg);
		}

		private boolean processMessage(Message msg) {
			logger.debug("ConnectionService.processMessage " + msg.what);
			try {
				switch (msg.what) {
				case M_SEND_REQUEST_ID:
					MessageBase mb = (MessageBase) msg.obj;
					// A request without a user id gets the one saved from the last register or
					// logon response.
					if (mb.getUserId() == 0)
						mb.setUserId(mUserId);
					boolean b = mFsm.handle(mb);
					if (b) {// 消息发送到网络上，transId才有效
						mCurrTransId = mb.getTransId();
						logger.debug("transId:" + mCurrTransId + "," + mb.toString());
					}
					// Cleared after Fsm has handled the logoff request, so that request still
					// carries the old id while later requests carry 0.
					if (mb.getMessageCode()==MessageCode.LOGOFF_REQUEST)	
						mUserId = 0;// 清除，logout
					break;
				case M_RESPONSE_MSG_ID:
					handleResponse((MessageBase) msg.obj);
					break;
				default:
					sendErrorToUI(-1);
				}
			} catch (Exception e) {
				logger.error("@ERROR#Error handling message...");
				e.printStackTrace();
				sendErrorToUI(-1);
			}
			// Always returns true so the Handler treats every message, including failed ones, as
			// handled.
			return true;
		}
	}

	// 收到应答消息以后，停止重传，并处理登录等问题
	private void handleResponse(MessageBase response) {
		logger.debug("handleResponse " + response.toString());

		// Any response, even one dropped below, marks the server as connected.
		mConnMgr.serverConnected();
		if (response.getTransId() != mCurrTransId) {
			logger.error("Discard illegal transId " + response.getTransId() 
					+ " != " + mCurrTransId + ". response:" + response.toString());
			return;
		}

		mFsm.rxResponse();

		// Acks are only logged and ping responses stop here too; other responses are forwarded to
		// every client, after register and logon responses save the user id.
		if (AckBase.class.isInstance(response)) {
			logger.debug("Ack received." + response.toString());
		} else {
			int code = response.getMessageCode();
			// this message code is not forwarded to the UI
			if (code == MessageCode.PING_RESPONSE)
				return;
			switch (code) {
			case MessageCode.REGISTER_RESPONSE: {// register response, save
											// userId.
				RegisterResponse rr = (RegisterResponse) response;
				mUserId = rr.getUserId();
			}
				break;
			case MessageCode.LOGON_RESPONSE: {
				LogonResponse lr = (LogonResponse) response;
				mUserId = lr.getUserId();
			}
				break;
			default:
			}
			
			sendMessageToUI(response);
		}
	}

	private void minaRx(MessageBase response) {// 收到mina层发送过来的消息
		logger.debug("minaRx");
		dispatchMessage(M_RESPONSE_MSG_ID, response);
	}

	// Handle incoming messages from MinaClient
	private class MinaMessageHandler extends IoHandlerAdapter {

		public MinaMessageHandler() {
		}

		@Override
		// 服务端发上来的消息
		public void messageReceived(IoSession session, Object obj) throws Exception {
			// Each object from the MINA session is cast to TransResponse, and the wrapped message
			// is handed to the worker thread instead of being handled on the MINA thread.
			TransResponse transReponse = (TransResponse) obj;
			MessageBase response = transReponse.getMessage();
			logger.debug("MinaMessageHandler.messageReceived " + response.toString());
			minaRx(response);
		}

		@Override
		public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
			// session is null when the connection was refused (MinaClient.connect2).
			logger.error("@ERROR#Session " + session + " got exceptions. Reason: " + cause.getMessage());
			mFsm.sessionClose();
			// The header shows the lost server, and the screens close their progress dialogs.
			mConnMgr.serverDisconnected();
			sendErrorToUI(-1);
		}

		@Override
		public void sessionIdle(IoSession session, IdleStatus status) {
			logger.debug("Session " + session.getId() + " Idle");
			// An idle session is treated like a closed one by Fsm.
			mFsm.sessionClose();
		}

		@Override
		public void sessionClosed(IoSession session) throws Exception {
			logger.debug("Session " + session.getId() + " closed");
			mFsm.sessionClose();
		}

		@Override
		public void sessionOpened(IoSession session) throws Exception {
			logger.debug("Session " + session.getId() + " opened");
			mFsm.sessionOpen();
		}
	}
	
	public void startPing() {
		logger.debug("startPing()");
		// Delegates to ConnectionManager, which restarts its timer on each call.
		mConnMgr.sendHeartbeat();
	}
	
	public void stopPing() {
		logger.debug("stopPing()");
		mConnMgr.stopHeartbeat();
	}
};
