/*
 * Persistent city entry that adds a city name and two page URLs, one for local snacks and one for
 * sights, to the GeoPersistentObject state. encode2 writes the parent fields and then the three
 * strings through CodecUtils, and decode reads them back in the same order, so the two methods
 * must change together.
 */
package com.solvoria.interface2.tourism;

import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import javax.persistence.Entity;

import org.apache.mina.core.buffer.IoBuffer;
import org.hibernate.validator.NotNull;

/** 
 * 当地逍遥类
 * 【接口相关类】
 * */
@Entity
public class LocalXiaoYao extends GeoPersistentObject{
	/**
	 * 城市名称
	 * */
	@NotNull
	private String cityName = null;
	
	/**
	 * 特色小吃页面的URL
	 * */
	private String mSpecialtiesURL = null;
	
	/**
	 * 景点页面的URL
	 * */
	private String mScenicSpotsURL = null;
	
	@Override
	public void encode2(IoBuffer out,CharsetEncoder encoder){
		// The order is city name, snacks URL, scenic URL, and decode expects exactly this sequence
		// at the matching position.
		super.encode2(out, encoder);
		CodecUtils.encodeString(out, this.cityName, encoder);
		CodecUtils.encodeString(out, this.mSpecialtiesURL, encoder);
		CodecUtils.encodeString(out, this.mScenicSpotsURL, encoder);
	}
	
	@Override
	public void decode(IoBuffer in,CharsetDecoder decoder){
		super.decode(in, decoder);
		this.cityName = CodecUtils.decodeString(in, decoder);
		this.mSpecialtiesURL = CodecUtils.decodeString(in, decoder);
		this.mScenicSpotsURL = CodecUtils.decodeString(in, decoder);
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getSpecialtiesURL() {
		return mSpecialtiesURL;
	}

	public void setSpecialtiesURL(String specialtiesURL) {
		this.mSpecialtiesURL = specialtiesURL;
	}
	
	public String getScenicSpotsURL() {
		return mScenicSpotsURL;
	}

	public void setScenicSpotsURL(String scenicSpotsURL) {
		this.mScenicSpotsURL = scenicSpotsURL;
	}
	
}
