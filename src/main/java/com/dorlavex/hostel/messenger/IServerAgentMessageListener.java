/*
 * Base for observers of messenger notifications: update casts the data to an Android Message and
 * routes it by its what code, errors to errorMessageHandler and MSG_SEND_MESSAGE, whose obj is a
 * MessageBase, to MessageHandler.
 */
package com.dorlavex.hostel.messenger;

import com.dorlavex.hostel.service.ConnectionService;
import android.content.Context;
import android.os.Message;

import com.solvoria.common.MessageBase;

import java.util.Observable;
import java.util.Observer;

public abstract class IServerAgentMessageListener implements Observer {
	private Context mContext;
	
	public IServerAgentMessageListener(final Context context) {
		mContext = context;
	}

	@Override
	public void update(Observable observable, Object data) {
		try {
			Message msg = (Message)data;
			// Codes other than these two are ignored.
			switch(msg.what) {
			case ConnectionService.MSG_ERROR_MESSAGE:
				errorMessageHandler(msg); 
				break;
			case ConnectionService.MSG_SEND_MESSAGE:
				MessageBase message = (MessageBase)msg.obj;
				MessageHandler((MessageBase)message);
				break;
			}
		} catch (Exception e) {
			// Any failure, such as a ClassCastException when data is not a Message, is printed and
			// swallowed.
			e.printStackTrace();
		}
	}
	
	public abstract void MessageHandler(final MessageBase message);
	
	public abstract void errorMessageHandler(final Message msg);
	
	public abstract void serviceConnected(boolean isConnected);
}
