/*
 * Summary record that adds a star rating, a distance in meters and an introduction text to
 * AbstractBase. encode2 appends stars and distance as 4-byte ints and then the introduction
 * through CodecUtils, and decode reads the same three values in that order. equals and hashCode
 * defer to the base class, so these fields take no part in equality.
 */
package com.solvoria.interface2.tourism;

import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

/** 
 * 概要类
 * 【接口相关类】
 * */
public class SSAbstract extends AbstractBase{
	
	/**
	 * 星级
	 * */
	private int stars = 0;
	
	/**
	 * 与经纬度的距离（以米计）
	 * */
	private int distanceInMeters = 0;
	
	/**
	 * 介绍
	 * */
	private String introduction;
	
	@Override
	public void encode2(IoBuffer out,CharsetEncoder encoder){
		super.encode2(out, encoder);
		out.putInt(this.stars);
		out.putInt(this.distanceInMeters);
		CodecUtils.encodeString(out, this.introduction, encoder);
	}
	
	@Override
	public void decode(IoBuffer in,CharsetDecoder decoder){
		super.decode(in, decoder);
		this.stars = in.getInt();
		this.distanceInMeters = in.getInt();
		this.introduction = CodecUtils.decodeString(in, decoder);
	}
	
	@Override
	public boolean equals(Object o){
		return super.equals(o);
	}
	
	@Override
	public int hashCode(){
		return super.hashCode();
	}
	
	/**
	 * Copies the base state first, then the three fields. The introduction string is shared by
	 * both objects, not duplicated.
	 */
	public void copy(SSAbstract object){
		super.copy(object);
		this.stars = object.stars;
		this.distanceInMeters = object.distanceInMeters;
		this.introduction = object.introduction;
	}

	public int getStars() {
		return stars;
	}

	public void setStars(int stars) {
		this.stars = stars;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public int getDistanceInMeters() {
		return distanceInMeters;
	}

	public void setDistanceInMeters(int distanceInMeters) {
		this.distanceInMeters = distanceInMeters;
	}
	
	
}
