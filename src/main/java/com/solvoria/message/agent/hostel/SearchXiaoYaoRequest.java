/*
 * Carries the criteria for a XiaoYao search: a name, a city, a Gps location and an ObjectType.
 * After the base request fields, encode2 writes name, city, location and objectType, in that
 * order. This is not the order the fields are declared in. decode must read in the same written
 * order, so any new field must be added at the same position in both methods.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ObjectType;
import com.solvoria.common.RequestBase;
import com.solvoria.interface2.tourism.Gps;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class SearchXiaoYaoRequest extends RequestBase
{
	private String name;
	private String city;
	/**
	 * Written last, as an enum through CodecUtils, after the location object.
	 */
	private ObjectType objectType;
	private Gps location;

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder)
	{
		super.encode2(out, encoder);
		CodecUtils.encodeString(out, this.name, encoder);
		CodecUtils.encodeString(out, this.city, encoder);
		CodecUtils.encodeObject(this.location, out, encoder);
		// Putting the enum after the object means decode reads it only after the Gps object has
		// been consumed. Swapping these lines on one side alone would misread both values.
		CodecUtils.encodeEnum(this.objectType, out);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder)
	{
		super.decode(in, decoder);
		this.name = CodecUtils.decodeString(in, decoder);
		this.city = CodecUtils.decodeString(in, decoder);
		this.location = (Gps) CodecUtils.decodeObject(in, decoder);
		this.objectType = CodecUtils.decodeEnum(in, ObjectType.class);
	}

	public SearchXiaoYaoRequest()
	{
		super.setMessageCode(MessageCode.SEARCH_XIAOYAO_REQUEST);
	}

	@Override
	public String toString()
	{
		// Shows only the class name and the search name, for example "SearchXiaoYaoRequest lake".
		// City, location and type are omitted.
		String text = this.getClass().getSimpleName() + " " + this.name;

		return text;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public ObjectType getObjectType()
	{
		return objectType;
	}

	public void setObjectType(ObjectType objectType)
	{
		this.objectType = objectType;
	}

	public Gps getLocation()
	{
		return location;
	}

	public void setLocation(Gps location)
	{
		this.location = location;
	}
}
