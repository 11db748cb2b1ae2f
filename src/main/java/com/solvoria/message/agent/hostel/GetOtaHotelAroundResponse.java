/*
 * One page of OtaHotelAbstract results and the start of the next page. encode2 writes the base
 * fields, nextRecord as a four-byte int, and then the list. decode reads the same three parts in
 * the same order into the list this object already holds. partial() checks nextRecord to say
 * whether the page set is complete.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.tourism.OtaHotelAbstract;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;

public class GetOtaHotelAroundResponse extends ResponseBase {

	private int nextRecord = 0; // 下一段起始纪录号
	/**
	 * Never swapped for another list. setObjects clears and refills it, so getObjects gives the
	 * same live instance each time.
	 */
	private List<OtaHotelAbstract> objects = new ArrayList<OtaHotelAbstract>();

	public GetOtaHotelAroundResponse() {
		super.setMessageCode(MessageCode.GET_OTA_HOTEL_AROUND_RESPONSE);
	}

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
		out.putInt(nextRecord);
		CodecUtils.encodeObjectCollection(objects, out, encoder, false);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
		nextRecord = in.getInt();
		CodecUtils.decodeObjectCollection(objects, in, decoder);
	}

	@Override
	public String toString() {
		String result = this.getClass().getSimpleName();
		if (objects != null)
			result += " count:" + objects.size();
		result += ". next record " + nextRecord;
		result += super.toString();
		return result;
	}

	public void setObjects(List<OtaHotelAbstract> objects) {
		// Copies entries in after clearing, so the caller keeps ownership of its own list. Passing
		// null simply empties this one.
		this.objects.clear();
		if (objects != null) {
			this.objects.addAll(objects);
		}
	}

	public boolean partial() {
		// Positive means more to fetch. For example, 10 gives true, while 0 (the default) gives
		// false.
		return nextRecord > 0;
	}

	public List<OtaHotelAbstract> getObjects() {
		return objects;
	}

	public int getNextRecord() {
		return nextRecord;
	}

	public void setNextRecord(int nextRecord) {
		this.nextRecord = nextRecord;
	}
}
