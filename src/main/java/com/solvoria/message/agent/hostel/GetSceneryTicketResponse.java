/*
 * Returns one SceneryTicket after the base response fields. encode2 and decode pass it to
 * CodecUtils as a single object, so the ticket's own layout is defined by that helper rather than
 * by this class.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.tourism.SceneryTicket;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class GetSceneryTicketResponse extends ResponseBase
{
	/**
	 * Holds the SceneryTicket exposed through getTA and setTA and stays null until one is set or
	 * decoded. decode casts the result, so a non-null object of another type fails with a
	 * ClassCastException.
	 */
	private SceneryTicket ta = null;

	public GetSceneryTicketResponse()
	{
		super.setMessageCode(MessageCode.GET_SCENERY_TICKET_RESPONSE);
	}

	@Override
	public void encode2(IoBuffer buf, CharsetEncoder encoder)
	{
		super.encode2(buf, encoder);
		CodecUtils.encodeObject(this.ta, buf, encoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder)
	{
		super.decode(in, decoder);
		this.ta = (SceneryTicket) CodecUtils.decodeObject(in, decoder);
	}

	@Override
	public String toString()
	{
		String text = this.getClass().getSimpleName();

		return text + super.toString();
	}

	public SceneryTicket getTA()
	{
		return ta;
	}

	public void setTA(SceneryTicket spot)
	{
		this.ta = spot;
	}
}
