/*
 * Returns a single ScenicSpot after the base response fields. Both encode2 and decode pass it
 * through CodecUtils as one object, so its byte layout is whatever that helper uses for objects.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.tourism.ScenicSpot;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class GetSSResponse extends ResponseBase
{
	/**
	 * Stays null until it is set or decoded. decode casts the helper's result to ScenicSpot, so a
	 * non-null object of another type fails with a ClassCastException.
	 */
	private ScenicSpot spot = null;

	public GetSSResponse()
	{
		super.setMessageCode(MessageCode.GET_SS_RESPONSE);
	}

	@Override
	public void encode2(IoBuffer buf, CharsetEncoder encoder)
	{
		super.encode2(buf, encoder);
		CodecUtils.encodeObject(this.spot, buf, encoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder)
	{
		super.decode(in, decoder);
		this.spot = (ScenicSpot) CodecUtils.decodeObject(in, decoder);
	}

	@Override
	public String toString()
	{
		String text = this.getClass().getSimpleName();

		return text + super.toString();
	}

	public ScenicSpot getSpot()
	{
		return spot;
	}

	public void setSpot(ScenicSpot spot)
	{
		this.spot = spot;
	}
}
