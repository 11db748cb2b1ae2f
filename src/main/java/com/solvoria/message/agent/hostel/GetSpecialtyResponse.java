/*
 * Returns one Specialty after the base response fields. encode2 writes it and decode reads it as a
 * single object through CodecUtils, and the base fields are handled by the parent class before it.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.tourism.Specialty;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class GetSpecialtyResponse extends ResponseBase
{
	/**
	 * Null until set or decoded. decode casts whatever the helper returns to Specialty, so a
	 * non-null object of a different type raises a ClassCastException at that point.
	 */
	private Specialty specialty = null;

	public GetSpecialtyResponse()
	{
		super.setMessageCode(MessageCode.GET_SPECIALTY_RESPONSE);
	}

	@Override
	public void encode2(IoBuffer buf, CharsetEncoder encoder)
	{
		super.encode2(buf, encoder);
		CodecUtils.encodeObject(this.specialty, buf, encoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder)
	{
		super.decode(in, decoder);
		this.specialty = (Specialty) CodecUtils.decodeObject(in, decoder);
	}

	@Override
	public String toString()
	{
		String text = this.getClass().getSimpleName();

		return text + super.toString();
	}

	public Specialty getSpecialty()
	{
		return specialty;
	}

	public void setSpecialty(Specialty specialty)
	{
		this.specialty = specialty;
	}

}
