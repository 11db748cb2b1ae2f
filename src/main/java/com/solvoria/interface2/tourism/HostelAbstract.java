/*
 * Hotel summary that adds a price, a distance in meters and a score to the AbstractBase fields and
 * moves them in binary form through an IoBuffer. encode2 writes the base fields first and then the
 * three values as 4-byte ints, and decode reads them back in the same order. Equality and hashing
 * stay with the base class, so these three values never make two summaries differ.
 */
package com.solvoria.interface2.tourism;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

/** 
 * 酒店概要类
 * 【接口相关类】
 * */
public class HostelAbstract extends AbstractBase{
	
	/**
	 * 酒店的价格
	 * */
	private int price = 0;
	
	/**
	 * 与经纬度的距离（以米计）
	 * */
	private int distanceInMeters = 0;
	
	/**
	 * 酒店的评分
	 * */
	private int evaluatedScore = 0;
	
	@Override
	public void encode2(IoBuffer out,CharsetEncoder encoder){
		super.encode2(out, encoder);
		out.putInt(this.price);
		out.putInt(this.distanceInMeters);
		out.putInt(this.evaluatedScore);
	}
	
	@Override
	public void decode(IoBuffer in,CharsetDecoder decoder){
		// Reads in exactly the order encode2 wrote. All three values are ints, so swapping two
		// reads would silently mix them up.
		super.decode(in, decoder);
		price = in.getInt();
		this.distanceInMeters = in.getInt();
		this.evaluatedScore = in.getInt();
	}
	
	@Override
	public boolean equals(Object o){
		return super.equals(o);
	}
	
	@Override
	public int hashCode(){
		return super.hashCode();
	}
	
	public void copy(HostelAbstract object){
		super.copy(object);
		this.price = object.price;
		this.distanceInMeters = object.distanceInMeters;
		this.evaluatedScore = object.evaluatedScore;
	}

	public int getPrice() {
		return price;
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

	public int getEvaluatedScore() {
		return evaluatedScore;
	}

	public void setEvaluatedScore(int evaluatedScore) {
		this.evaluatedScore = evaluatedScore;
	}
	
	
}
