/*
 * Persistent province entry that holds a name and a numeric id. It is carried through an IoBuffer
 * after the GeoPersistentObject state, id first and then name, and decode reads in the same order.
 * unformName strips the province suffix from a name.
 */
package com.solvoria.interface2.tourism;

import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import javax.persistence.Entity;

import org.apache.mina.core.buffer.IoBuffer;

/** 
 * 省份概要信息类
 * 
 * */
@Entity
public class Province extends GeoPersistentObject{
	
	/**
	 * 省份名称
	 * */
	private  String  name = null;
	
	private  int provinceId = 0;
	
	@Override
	public void encode2(IoBuffer out,CharsetEncoder encoder){
		super.encode2(out, encoder);
		out.putInt(this.provinceId);
		CodecUtils.encodeString(out, this.name, encoder);
	}
	
	@Override
	public void decode(IoBuffer in,CharsetDecoder decoder){
		super.decode(in, decoder);
		this.provinceId = in.getInt();
		this.name = CodecUtils.decodeString(in, decoder);
	}
	
	/**
	 * Drops a trailing 省 only when the name is longer than two characters, so 广东省 becomes 广东. A
	 * two-character name, or null, is returned unchanged.
	 */
	public static String unformName(String city)
	{
		if (city==null || !(city.endsWith("省") && city.length()>2))
			return city;
		city = city.substring(0,city.length()-1);
		return city;
	}

	public int getProvinceId() {
		return provinceId;
	}

	public void setProvinceId(int provinceId) {
		this.provinceId = provinceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
