/*
 * Message for a user coming online; it adds no fields, so its bytes come wholly from NotifyBase's
 * encode2 and decode, and toString gives only the simple class name.
 */
package com.solvoria.message.agent.user;

import com.solvoria.common.MessageCode;
import com.solvoria.common.NotifyBase;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class UserOnlineNotify extends NotifyBase  {

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		
		super.encode2(out, encoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		
		super.decode(in, decoder);
	}

	/**
	 * CodecUtils.decodeObject creates this class through this public no-arg constructor, which
	 * also sets the online-notification code.
	 */
	public UserOnlineNotify(){
		super.setMessageCode(MessageCode.USER_ONLINE_NOTIFICATION);
	}

	
	@Override
	public String toString() 
	{
		String str = getClass().getSimpleName();
		return str;
	}

}
