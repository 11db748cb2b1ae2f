/*
 * Returns one page of TicketAgentAbstract items together with a next-record cursor. encode2 writes
 * the base response fields, nextRecord as a 4-byte int, and then the collection. decode reads them
 * in the same sequence, so reordering either method breaks the other. partial() exposes whether
 * another page exists.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.tourism.TicketAgentAbstract;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;

public class GetTAAroundResponse extends ResponseBase
{
	/**
	 * Position to request next. A value above zero, for example 15, marks the reply as partial,
	 * while zero means the last page was sent.
	 */
	private int nextRecord = 0;
	private List<TicketAgentAbstract> basicInfos = new ArrayList<TicketAgentAbstract>();

	public GetTAAroundResponse()
	{
		super.setMessageCode(MessageCode.GET_TA_AROUND_RESPONSE);
	}

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder)
	{
		super.encode2(out, encoder);
		out.putInt(this.nextRecord);
		CodecUtils.encodeObjectCollection(this.basicInfos, out, encoder, false);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder)
	{
		super.decode(in, decoder);

		this.nextRecord = in.getInt();
		// The helper receives the current list instead of returning a new one, so decoded agents
		// are expected to land in the list already held here.
		CodecUtils.decodeObjectCollection(this.basicInfos, in, decoder);
	}

	@Override
	public String toString()
	{
		String text = this.getClass().getSimpleName();

		if (basicInfos != null)
		{
			text += " count:" + basicInfos.size();
		}
		text += ". next record " + nextRecord;

		return text + super.toString();
	}

	public boolean partial()
	{
		return nextRecord > 0;
	}

	private void setBasicInfo(List<TicketAgentAbstract> basicInfo)
	{
		this.basicInfos = basicInfo;
	}

	public int getNextRecord()
	{
		return nextRecord;
	}

	public void setNextRecord(int nextRecord)
	{
		this.nextRecord = nextRecord;
	}

	public List<TicketAgentAbstract> getBasicInfo()
	{
		return basicInfos;
	}

}
