/*
 * Search request for specialties filtered by province, city and a numeric type, with a paging
 * start. encode2 writes the base fields, two strings and then two four-byte ints, and decode reads
 * them back in that order. Unlike the around-requests, it carries no location.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class GetLocalSpecialtyRequest extends RequestBase {

	private String province;
	private String cityName; // 城市名称, 可空, 按城市搜
	private int type;
	private int first = 0; // 起始纪录号

	public GetLocalSpecialtyRequest() {
		super.setMessageCode(MessageCode.GET_SPECIALTY_AROUND_REQUEST);
	}

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
		// Province precedes the city. Both are strings, so swapping the order on one side only
		// would exchange them without any error.
		CodecUtils.encodeString(out, province, encoder);
		CodecUtils.encodeString(out, cityName, encoder);
		// type precedes first on the wire. decode must keep the same order, since both are plain
		// ints and a swap would go unnoticed.
		out.putInt(type);
		out.putInt(first);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
		province = CodecUtils.decodeString(in, decoder);
		cityName = CodecUtils.decodeString(in, decoder);
		type = in.getInt();
		first = in.getInt();
	}

	@Override
	public String toString() {
		// Only the start record and the city appear here. Province and type are left out.
		String result = this.getClass().getSimpleName();
		result += " first " + first;
		if (cityName != null) {
			result += ", city " + cityName;
		}
		return result;
	}

	public int getFirst() {
		return first;
	}

	public void setFirst(int first) {
		this.first = first;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
