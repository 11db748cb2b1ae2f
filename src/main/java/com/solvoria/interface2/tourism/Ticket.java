/*
 * Holds one ticket offer, with a type name, two int prices, a payment method and a purchase link,
 * as a persisted entity; encode2 and decode write and read these fields in the same order after
 * the superclass part.
 */
package com.solvoria.interface2.tourism;

import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import javax.persistence.Entity;

import org.apache.mina.core.buffer.IoBuffer;
import org.hibernate.validator.NotNull;

@Entity
public class Ticket extends GeoPersistentObject {
	
	@NotNull
	private String typeName;
	
	@NotNull
	private int price;

	@NotNull
	private int priceOff;
	
	@NotNull
	private String how2Pay;
	
	@NotNull
	private String paidWebsite;

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
		CodecUtils.encodeString(out, typeName, encoder);
		// Both prices are fixed four-byte ints, so decode must read price and then priceOff in
		// this exact order.
		out.putInt(price);
		out.putInt(priceOff);
		CodecUtils.encodeString(out, how2Pay, encoder);
		CodecUtils.encodeString(out, paidWebsite, encoder);
	}
	
	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
		typeName = CodecUtils.decodeString(in, decoder);
		price = in.getInt();
		priceOff = in.getInt();
		how2Pay = CodecUtils.decodeString(in, decoder);
		paidWebsite = CodecUtils.decodeString(in, decoder);
	}
	
	public void copy(Ticket in){
		super.copy(in);
		this.typeName = in.typeName;
		this.price = in.price;
		this.priceOff = in.priceOff;
		this.how2Pay = in.how2Pay;
		this.paidWebsite = in.paidWebsite;
	}
	
	
	@Override
	public String toString() {
		return typeName+":"+priceOff;
	}
	
	// 链接末尾追加推广参数
	public void setPaidWebsite(String url){
		// Appends the referral suffix only when it is not already there: "u" becomes
		// "u#refid=YOUR_REF_ID", and setting that result again leaves it unchanged. decode and
		// copy assign the field directly and skip this step.
		if(!url.endsWith("#refid=YOUR_REF_ID")){
			paidWebsite = url+"#refid=YOUR_REF_ID";
		}else{
			paidWebsite = url;
		}
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getPriceOff() {
		return priceOff;
	}

	public void setPriceOff(int priceOff) {
		this.priceOff = priceOff;
	}

	public String getHow2Pay() {
		return how2Pay;
	}

	public void setHow2Pay(String how2Pay) {
		this.how2Pay = how2Pay;
	}

	public String getPaidWebsite() {
		return paidWebsite;
	}
	
	
}
