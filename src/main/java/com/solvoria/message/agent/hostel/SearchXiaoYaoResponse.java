/*
 * Returns the results of a XiaoYao search as one list of AbstractBase objects after the base
 * response fields. Unlike the paged responses, it carries no next-record cursor. The list is
 * encoded and decoded as a single collection through CodecUtils.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.tourism.AbstractBase;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;

import org.apache.mina.core.buffer.IoBuffer;

public class SearchXiaoYaoResponse extends ResponseBase
{
	private ArrayList<AbstractBase> objects = new ArrayList<AbstractBase>();

	public SearchXiaoYaoResponse()
	{
		super.setMessageCode(MessageCode.SEARCH_XIAOYAO_RESPONSE);
	}

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder)
	{
		super.encode2(out, encoder);
		// The whole list is written in one call, so all its elements share one collection
		// encoding.
		CodecUtils.encodeObjectCollection(this.objects, out, encoder, false);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder)
	{
		super.decode(in, decoder);
		// Decoded objects are expected in the list the field holds when decode runs, because the
		// helper's result is not assigned. If setObjects was called earlier, that replacement list
		// is the one filled.
		CodecUtils.decodeObjectCollection(this.objects, in, decoder);
	}

	@Override
	public String toString()
	{
		String text = this.getClass().getSimpleName();

		return text + super.toString();
	}

	public ArrayList<AbstractBase> getObjects()
	{
		return objects;
	}

	public void setObjects(ArrayList<AbstractBase> objects)
	{
		this.objects = objects;
	}

}
