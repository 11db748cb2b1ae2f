/*
 * Reply to a heartbeat carrying no payload of its own; only its message code, set in the
 * constructor, tells it apart from other responses.
 */
package com.solvoria.message.agent.user;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class HeartBeatResponse extends ResponseBase {

	@Override
	public void encode2(IoBuffer buf, CharsetEncoder encoder) {
		super.encode2(buf, encoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
	}

	public HeartBeatResponse() {
		super.setMessageCode(MessageCode.HEART_BEAT_RESPONSE);
	}

	@Override
	public String toString() {
		// Unlike several other responses here, the base response text is not appended.
		String str = this.getClass().getSimpleName();
		return str;
	}
}
