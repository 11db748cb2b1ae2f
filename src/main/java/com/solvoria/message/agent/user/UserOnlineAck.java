/*
 * Acknowledgement with no payload of its own, built on the response base: encode and decode
 * delegate to it, and the constructor sets the message code.
 */
package com.solvoria.message.agent.user;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class UserOnlineAck extends ResponseBase {

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
	}
	
	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder){
		super.decode(in, decoder);
	}

	public UserOnlineAck() {
		super.setMessageCode(MessageCode.USER_ONLINE_ACK);
	}

	@Override
	public String toString() {
		// Prints only the class name, without the base response text.
		String str = this.getClass().getSimpleName();
		return str;
	}


}
