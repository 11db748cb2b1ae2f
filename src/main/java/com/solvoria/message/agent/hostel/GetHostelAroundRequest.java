/*
 * Search request for places around a GPS point or within a city, with two radius bands and a
 * paging start. encode2 writes the base fields, location, city name, two eight-byte doubles and
 * one four-byte int in that order. decode must read them back in exactly that order, because
 * nothing on the wire marks which field is which. GetSSAroundRequest reuses this layout unchanged.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;
import com.solvoria.interface2.tourism.Gps;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class GetHostelAroundRequest extends RequestBase {

	/**
	 * Goes through encodeObject rather than fixed-width writes, so its size on the wire depends on
	 * CodecUtils.
	 */
	private Gps location; // 位置, 可空, 按中心点搜
	private String cityName; // 城市名称, 可空, 按城市搜
	private double radiusShort = 0; // 搜索范围, 如果只有一档为近, 第二档为远
	private double radiusLong = 0; // 搜索范围, 如果只有一档为近, 第二档为远
	private int first = 0; // 起始纪录号

	public GetHostelAroundRequest() {
		super.setMessageCode(MessageCode.GET_XIAOYAO_AROUND_REQUEST);
	}

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
		CodecUtils.encodeObject(location, out, encoder);
		CodecUtils.encodeString(out, cityName, encoder);
		// The short radius is written before the long one. Swapping these two writes without
		// swapping the reads in decode would silently exchange the values.
		out.putDouble(radiusShort);
		out.putDouble(radiusLong);
		out.putInt(first);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
		location = (Gps) CodecUtils.decodeObject(in, decoder);
		cityName = CodecUtils.decodeString(in, decoder);
		radiusShort = in.getDouble();
		radiusLong = in.getDouble();
		first = in.getInt();
	}

	@Override
	public String toString() {
		// Unlike the response classes, this text leaves out the base toString and appends city and
		// location only when they are non-null.
		String result = this.getClass().getSimpleName();
		result += " radius1 " + radiusShort + " ~ " + radiusLong;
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

	public double getRadiusShort() {
		return radiusShort;
	}

	public void setRadiusShort(double radiusShort) {
		this.radiusShort = radiusShort;
	}

	public double getRadiusLong() {
		return radiusLong;
	}

	public void setRadiusLong(double radiusLong) {
		this.radiusLong = radiusLong;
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
