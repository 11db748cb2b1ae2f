/*
 * Reply to a logoff that adds no fields; encode and decode pass straight through to the base
 * response, and the constructor sets its message code.
 */
package com.solvoria.message.agent.user;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 用户注销响应
 *
 */
public class LogoffResponse extends ResponseBase {

	private static final long serialVersionUID = -6350422504783387910L;

	@Override
	public void encode2(IoBuffer buf, CharsetEncoder encoder) {
		 super.encode2(buf, encoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder){
		super.decode(in, decoder);
	}

	public LogoffResponse() {
		super.setMessageCode(MessageCode.LOGOFF_RESPONSE);
	}

	@Override
	public String toString() {
		String str = this.getClass().getSimpleName();

		// Base response text follows the class name with no separator.
		str += super.toString();

		return str;
	}

}
