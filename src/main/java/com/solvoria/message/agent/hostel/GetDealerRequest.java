/*
 * Request that keeps the GetOtaHotelRequest wire layout (base fields, then one long id) and
 * differs from it only in message code.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class GetDealerRequest extends GetOtaHotelRequest {

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
	}

	public GetDealerRequest() {
		// Runs after the parent constructor's own setMessageCode call, so this code is the one
		// left on the message.
		super.setMessageCode(MessageCode.GET_DEALER_REQUEST);
	}

}
