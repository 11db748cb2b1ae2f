/*
 * Carries a specialty's summary on the wire: AbstractBase's part, then description, category and
 * county as strings, then popularity as a four-byte int. decode reads in the same order. equals
 * and hashCode defer to AbstractBase alone, so two summaries with different descriptions or
 * popularity still count as the same item.
 */
package com.solvoria.interface2.tourism;

import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

/** 
 * 特产概要类
 * 【接口相关类】
 * Filled by Specialty.getAbstract2.
 * */
public class SpecialtyAbstract extends AbstractBase{
	
	/**
	 * 描述（最多40个字）
	 * */
	private String description;
	
	/**
	 * 类别
	 * */
	private String category;
	
	/**
	 * 所在县
	 * */
	private String xian;
	
	/**
	 * 人气
	 * */
	private int popularity = 0;
	
	/**
	 * After the base part, writes description, category, xian, then popularity. decode mirrors
	 * this order.
	 */
	@Override
	public void encode2(IoBuffer out,CharsetEncoder encoder){
		super.encode2(out, encoder);
		CodecUtils.encodeString(out, this.description, encoder);
		CodecUtils.encodeString(out, this.category, encoder);
		CodecUtils.encodeString(out, this.xian, encoder);
		// putInt writes a raw four-byte int and decode reads it back with getInt at the same
		// position. An unset popularity goes out as 0.
		out.putInt(this.popularity);
	}
	
	@Override
	public void decode(IoBuffer in,CharsetDecoder decoder){
		super.decode(in, decoder);
		this.description = CodecUtils.decodeString(in, decoder);
		this.category = CodecUtils.decodeString(in, decoder);
		this.xian = CodecUtils.decodeString(in, decoder);
		this.popularity = in.getInt();
	}
	
	/**
	 * Identity comes from AbstractBase alone, so pages received twice drop their duplicates.
	 */
	@Override
	public boolean equals(Object o){
		// Description, category, xian and popularity take no part in equality, so a set of
		// summaries keeps whichever copy arrived first.
		return super.equals(o);
	}
	
	@Override
	public int hashCode(){
		return super.hashCode();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getXian() {
		return xian;
	}

	public void setXian(String xian) {
		this.xian = xian;
	}

	public int getPopularity() {
		return popularity;
	}

	public void setPopularity(int popularity) {
		this.popularity = popularity;
	}
}
