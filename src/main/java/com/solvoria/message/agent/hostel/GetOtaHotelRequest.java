/*
 * Fetch-by-id request: after the base fields it carries one eight-byte objectId, written in
 * encode2 and read back in decode. GetDealerRequest extends it unchanged.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class GetOtaHotelRequest extends RequestBase {

	/**
	 * Zero unless it is set, and a zero is sent as it is.
	 */
	private long objectId;

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
		out.putLong(objectId);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
		objectId = in.getLong();
	}

	public GetOtaHotelRequest() {
		super.setMessageCode(MessageCode.GET_OTA_HOTEL_REQUEST);
	}

	@Override
	public String toString() {
		// Shows the class name and id only, not the base toString.
		String result = this.getClass().getSimpleName();
		result += " Object " + objectId;
		return result;
	}

	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

}
