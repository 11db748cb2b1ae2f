/*
 * Reply that keeps the GetSSAroundResponse body layout and only changes the message code, so all
 * results are read and written by the parent.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class GetHotSceneriesResponse extends GetSSAroundResponse {

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
	}

	public GetHotSceneriesResponse() {
		// Runs after the parent constructor, so this code replaces the one the parent set.
		super.setMessageCode(MessageCode.GET_HOT_SCENERIES_RESPONSE);
	}

	@Override
	public String toString() {
		String result = this.getClass().getSimpleName();
		result += super.toString();
		return result;
	}

}
