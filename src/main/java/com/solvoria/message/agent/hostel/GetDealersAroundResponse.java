/*
 * One page of DealerAbstract results plus the record number where the next page starts. encode2
 * writes the base fields, a four-byte nextRecord and then the list. decode reads them in the same
 * order, passing the existing list to CodecUtils. partial() reads nextRecord to tell whether more
 * pages follow.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.tourism.DealerAbstract;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;

public class GetDealersAroundResponse extends ResponseBase {

	private int nextRecord = 0; // 下一段起始纪录号
	/**
	 * setObjects refills this list and never replaces it, so getObjects always hands out this same
	 * live list.
	 */
	private List<DealerAbstract> objects = new ArrayList<DealerAbstract>();

	public GetDealersAroundResponse() {
		super.setMessageCode(MessageCode.GET_DEALERS_AROUND_RESPONSE);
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

	public void setObjects(List<DealerAbstract> objects) {
		// Copies the given entries, so later changes to the caller's list don't reach this
		// message. A null argument leaves the list empty.
		this.objects.clear();
		if (objects != null) {
			this.objects.addAll(objects);
		}
	}

	public boolean partial() {
		// A positive start record means another page exists. For example, 20 gives true, while 0
		// or a negative value gives false.
		return nextRecord > 0;
	}

	public List<DealerAbstract> getObjects() {
		return objects;
	}

	public int getNextRecord() {
		return nextRecord;
	}

	public void setNextRecord(int nextRecord) {
		this.nextRecord = nextRecord;
	}
}
