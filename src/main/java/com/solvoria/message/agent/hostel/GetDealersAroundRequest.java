/*
 * Nearby search request that keeps the GetOtaHotelAroundRequest layout (base fields, Gps location,
 * city name, start record) and changes only the message code.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class GetDealersAroundRequest extends GetOtaHotelAroundRequest {

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
	}

	public GetDealersAroundRequest() {
		// Called after the parent constructor has set its code, so this one is kept.
		super.setMessageCode(MessageCode.GET_DEALERS_AROUND_REQUEST);
	}

}
