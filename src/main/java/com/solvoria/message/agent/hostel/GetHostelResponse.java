/*
 * Reply holding one Hostel. encode2 writes the base fields and then the hostel through
 * CodecUtils.encodeObject, and decode reads them in the same order and casts the result to Hostel.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.tourism.Hostel;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class GetHostelResponse extends ResponseBase {

	/**
	 * Null until set or decoded, and encode2 hands it to CodecUtils without a check.
	 */
	private Hostel hostel = null;

	public GetHostelResponse() {
		super.setMessageCode(MessageCode.GET_XIAOYAO_RESPONSE);
	}

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
		CodecUtils.encodeObject(hostel, out, encoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
		// Fails with ClassCastException if the decoded object at this point is not a Hostel.
		hostel = (Hostel) CodecUtils.decodeObject(in, decoder);
	}

	@Override
	public String toString() {
		String result = this.getClass().getSimpleName();
		result += super.toString();
		return result;
	}

	public Hostel getHostel() {
		return hostel;
	}

	public void setHostel(Hostel hostel) {
		this.hostel = hostel;
	}
}
