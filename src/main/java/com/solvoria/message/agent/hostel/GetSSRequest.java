/*
 * Asks for a single record by spot id. The base request fields are written first, then spotId as
 * an 8-byte long, and decode reads them in the same order.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class GetSSRequest extends RequestBase
{
	private long spotId;

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder)
	{
		super.encode2(out, encoder);
		out.putLong(this.spotId);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder)
	{
		super.decode(in, decoder);
		this.spotId = in.getLong();
	}

	public GetSSRequest()
	{
		super.setMessageCode(MessageCode.GET_SS_REQUEST);
	}

	@Override
	public String toString()
	{
		// Shows only the class name and id, for example "GetSSRequest Spot 42". Base request
		// fields are not included.
		String text = this.getClass().getSimpleName() + " Spot " + this.spotId;
		return text;
	}

	public long getSpotId()
	{
		return spotId;
	}

	public void setSpotId(long objectId)
	{
		this.spotId = objectId;
	}

}
