/*
 * Acknowledgement message that carries one success byte after MessageBase's header fields.
 */
package com.solvoria.common;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public abstract class AckBase extends MessageBase {

	protected boolean success;	// 1 byte
	
	@Override
	public void encode2(IoBuffer buf, CharsetEncoder encoder) {
		super.encode2(buf, encoder);
		
		// The flag goes on the wire as 1 for true and 0 for false.
		byte success = 0;
		if( this.success )
			success = 1;
		buf.put( success );
	}
	
	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
		
		// The byte is signed, so only 1 to 127 read as true; 0 and bytes such as 0xFF (read as -1)
		// read as false.
		this.success = ( in.get() > 0 );
	}

	
	@Override
	public String toString(){
		String str = " success:" + success;
		
		return str;
	}
	
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
	
}
