/*
 * Extends the common abstract with an address and a distance in meters. encode2 appends both after
 * the superclass wire data, and decode reads them back in the same order. equals and hashCode
 * defer to the superclass, so these two fields play no part in identity.
 */
package com.solvoria.interface2.tourism;

import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class TicketAgentAbstract extends AbstractBase {
	
	private String address;
	/**
	 * Whole meters as an int. TicketAgent.getAbstract2 never sets it, so it stays 0 unless set
	 * later.
	 */
	private int distanceInMeters;

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
		CodecUtils.encodeString(out, address, encoder);
		out.putInt(distanceInMeters);
	}
	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
		address = CodecUtils.decodeString(in, decoder);
		distanceInMeters = in.getInt();
	}
	
	@Override
	public boolean equals(Object o){
		return super.equals(o);
	}
	@Override
	public int hashCode(){
		return super.hashCode();
	}
	
	public void copy(TicketAgentAbstract object){
		super.copy(object);
		address = object.address;
		distanceInMeters = object.distanceInMeters;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
	public int getDistanceInMeters() {
		return distanceInMeters;
	}
	public void setDistanceInMeters(int distanceInMeters) {
		this.distanceInMeters = distanceInMeters;
	}
	
	
}
