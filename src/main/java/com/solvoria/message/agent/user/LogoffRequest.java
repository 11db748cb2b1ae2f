/*
 * Logoff request with no fields beyond the base request; its identity on the wire is just the
 * message code set in the constructor.
 */
package com.solvoria.message.agent.user;

import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 用户注销请求
 *
 */
public class LogoffRequest extends RequestBase {

	private static final long serialVersionUID = 944968228623472753L;

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
	}
	
	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder){
		super.decode(in, decoder);
	}

	public LogoffRequest() {
		super.setMessageCode(MessageCode.LOGOFF_REQUEST);
	}
	
	@Override
	public String toString() {
		// Only the class name is printed; base request details are left out.
		String str=this.getClass().getSimpleName();
		return str;
	}
}
