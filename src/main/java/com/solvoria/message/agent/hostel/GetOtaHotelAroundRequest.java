/*
 * Search request for OTA hotels around a GPS point or in a city, with a paging start. encode2
 * writes the base fields, location, city name and a four-byte int, and decode reads them in that
 * same order. It has the same layout as GetHostelAroundRequest but without the two radius doubles,
 * and GetDealersAroundRequest reuses it.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;
import com.solvoria.interface2.tourism.Gps;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class GetOtaHotelAroundRequest extends RequestBase {

	private Gps location; // 位置, 可空, 按中心点搜
	private String cityName; // 城市名称, 可空, 按城市搜
	private int first = 0; // 起始纪录号

	public GetOtaHotelAroundRequest() {
		super.setMessageCode(MessageCode.GET_OTA_HOTEL_AROUND_REQUEST);
	}

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
		// Location goes before the city, matching the read order in decode. Changing one without
		// the other breaks decoding.
		CodecUtils.encodeObject(location, out, encoder);
		CodecUtils.encodeString(out, cityName, encoder);
		out.putInt(first);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
		location = (Gps) CodecUtils.decodeObject(in, decoder);
		cityName = CodecUtils.decodeString(in, decoder);
		first = in.getInt();
	}

	@Override
	public String toString() {
		// Leaves out the base toString. City and location are added only when non-null.
		String result = this.getClass().getSimpleName();
		result += " first " + first;
		if (cityName != null) {
			result += ", city " + cityName;
		}
		if (location != null) {
			result += ", near " + location.toString();
		}
		return result;
	}

	public Gps getLocation() {
		return location;
	}

	public void setLocation(Gps location) {
		this.location = location;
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
}
