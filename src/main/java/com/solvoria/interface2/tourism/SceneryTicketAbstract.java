/*
 * Scenic-ticket summary that adds a price, a star rating and a distance in meters to AbstractBase.
 * encode2 writes them as 4-byte ints in the order price, stars, distance, which differs from the
 * order the fields are declared, and decode must read them in exactly that order. equals and
 * hashCode come from the base class.
 */
package com.solvoria.interface2.tourism;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

/** 
 * 景区门票概要类
 * 【接口相关类】
 * */
public class SceneryTicketAbstract extends AbstractBase{

	/**
	 * 门票价格
	 * */
	private int price = 0;

	/**
	 * 与经纬度的距离（以米计）
	 * */
	private int distanceInMeters = 0;

	/**
	 * 景点的星级
	 * */
	private int stars = 0;

	@Override
	public void encode2(IoBuffer out,CharsetEncoder encoder){
		super.encode2(out, encoder);
		out.putInt(this.price);
		out.putInt(this.stars);
		out.putInt(this.distanceInMeters);
	}

	@Override
	public void decode(IoBuffer in,CharsetDecoder decoder){
		super.decode(in, decoder);
		this.price = in.getInt();
		this.stars = in.getInt();
		this.distanceInMeters = in.getInt();
	}

	/**
	 * Copies only price and stars from ss; distance and the base-class state are not touched.
	 */
	public void copy(SceneryTicketAbstract ss){
		this.price = ss.price;
		this.stars = ss.stars;
	}

	@Override
	public boolean equals(Object o){
		return super.equals(o);
	}

	@Override
	public int hashCode(){
		return super.hashCode();
	}

	public int getPrice() {
		return price;
	}

	public int getStars() {
		return stars;
	}

	public void setStars(int stars) {
		this.stars = stars;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getDistanceInMeters() {
		return distanceInMeters;
	}

	public void setDistanceInMeters(int distanceInMeters) {
		this.distanceInMeters = distanceInMeters;
	}



}
