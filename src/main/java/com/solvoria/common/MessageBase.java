/*
 * Common message header: encode2 writes userId and transId as 8-byte longs and then messageCode as
 * a 4-byte int, 20 bytes in all, and decode reads them back in that order. Subclasses call super
 * first, so this header comes before their own body.
 */
package com.solvoria.common;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public abstract class MessageBase extends GeoNonPersistentObject {
	
	private static final long serialVersionUID = -6083872909378830262L;
	
	private long userId;
	private long transId;
	private int messageCode;
	
	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		// The parent writes no bytes, so the header starts at the buffer's current position.
		super.encode2( out, encoder );
		
		out.putLong( userId );
		out.putLong( transId );

		out.putInt( messageCode );

	}
	
	
	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
		
		userId = in.getLong();
		transId = in.getLong();
		messageCode = in.getInt();
	}

	
	@Override
	public String toString(){
		return "toString() not implemented.";
	}
	
	
	public final int getMessageCode(){
		return messageCode;
	}
	
	
	public final void setMessageCode( int id ){
		messageCode = id;
	}


	public long getUserId() {
		return userId;
	}


	public void setUserId(long userId) {
		this.userId = userId;
	}


	public long getTransId() {
		return transId;
	}


	public void setTransId(long transId) {
		this.transId = transId;
	}
	
}
