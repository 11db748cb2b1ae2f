/*
 * Request carrying a city name and a Gps position. encode2 writes the string before the location,
 * the reverse of GetHostelAroundRequest, and decode reads the string and then the object in that
 * same order. Keeping the two methods in step is what lets the bytes round-trip.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;
import com.solvoria.interface2.tourism.Gps;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class GetHotSceneriesRequest extends RequestBase {

	private String cityName; // 城市名称
	private Gps location; // 当前位置

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
		CodecUtils.encodeString(out, cityName, encoder);
		// The location is an object encoded by CodecUtils, so it must follow the city string here
		// and in decode alike.
		CodecUtils.encodeObject(location, out, encoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
		cityName = CodecUtils.decodeString(in, decoder);
		location = (Gps) CodecUtils.decodeObject(in, decoder);
	}

	public GetHotSceneriesRequest() {
		super.setMessageCode(MessageCode.GET_HOT_SCENERIES_REQUEST);
	}

	@Override
	public String toString() {
		// The location is left out of this text even when it is set. The city appears only when it
		// is non-null.
		String result = this.getClass().getSimpleName();
		if (cityName != null) {
			result += ", city " + cityName;
		}
		return result;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public Gps getLocation() {
		return location;
	}

	public void setLocation(Gps location) {
		this.location = location;
	}
}
