/*
 * Requests one scenery ticket by its id. The base request fields come first, followed by the id as
 * an 8-byte long. decode reads the same two parts in that order, so any added field must go in the
 * same position in both methods.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class GetSceneryTicketRequest extends RequestBase
{
	private long id;

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder)
	{
		super.encode2(out, encoder);
		out.putLong(this.id);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder)
	{
		super.decode(in, decoder);
		this.id = in.getLong();
	}

	public GetSceneryTicketRequest()
	{
		super.setMessageCode(MessageCode.GET_SCENERY_TICKET_REQUEST);
	}

	@Override
	public String toString()
	{
		// Returns the class name and id only, for example "GetSceneryTicketRequest Id 7".
		String text = this.getClass().getSimpleName() + " Id " + this.id;
		return text;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long objectId)
	{
		this.id = objectId;
	}
}
