/*
 * Keep-alive request with no payload beyond the base request fields; the constructor sets its
 * message code, and encode and decode simply delegate to the base class.
 */
package com.solvoria.message.agent.user;

import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class HeartBeat extends RequestBase {
	private static final long serialVersionUID = -3346733855573933838L;

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
	}

	
	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
	}

	public HeartBeat() {
		super.setMessageCode(MessageCode.HEART_BEAT);
	}

	@Override
	public String toString() {
		// Logs only the class name, with no base request details.
		String str = this.getClass().getSimpleName();
		return str;
	}
}
