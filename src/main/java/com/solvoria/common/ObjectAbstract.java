/*
 * Persistent object carrying a name, an abstract text and a set of picture strings. encode2 writes
 * the parent's fields, then name, abstrct and pictures through CodecUtils, and decode reads them
 * in that same order, so a change to one method needs the same change in the other.
 */
package com.solvoria.common;

import com.solvoria.interface2.tourism.GeoPersistentObject;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.core.buffer.IoBuffer;

public class ObjectAbstract extends GeoPersistentObject {
	
	private String name;
	private String abstrct = "";
	
	//picture set of unknown size.
	private Set<String> pictures = new HashSet<String>();


	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
		
		CodecUtils.encodeString(out,name,encoder);
		CodecUtils.encodeString(out,abstrct,encoder);
		CodecUtils.encodeStringCollection(pictures, out, encoder);
	}
	
	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
		
		this.name = CodecUtils.decodeString(in,decoder);
		this.abstrct = CodecUtils.decodeString(in,decoder);
		
		CodecUtils.decodeStringCollection(pictures, in, decoder);
	}

	
	@Override
	public String toString(){
		// For a plain ObjectAbstract with id 7, no type, name Inn and the default empty abstrct,
		// this gives ObjectAbstractId:7,Name:Inn().
		String str = this.getClass().getSimpleName() + "Id:" + super.getId() + ","; 
		
		if( null != super.getObjectType() )
			str += "Type:" + super.getObjectType().toString() + ","; 
		
		if( null != name )
			str += "Name:" + name; 
		
		if( null != abstrct )
			str += "(" + abstrct + ")."; 
		
		return str;
	}

	/**
	 * Copies into the existing set rather than replacing it, so a set already returned by
	 * getPictures sees the change; passing null leaves the set empty.
	 */
	public void setPictures(Set<String> pics){
		pictures.clear();
		
		if( null != pics )
			pictures.addAll(pics);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAbstrct() {
		return abstrct;
	}

	public void setAbstrct(String abstrct) {
		this.abstrct = abstrct;
	}

	
	public Set<String> getPictures() {
		return pictures;
	}
	
}
