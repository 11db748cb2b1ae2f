/*
 * Response message: after MessageBase's header it writes a one-byte result code, which is
 * ErrorCode.SUCCESS unless set, and then an indication string through CodecUtils; decode reads
 * both back in that order.
 */
package com.solvoria.common;

import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public abstract class ResponseBase extends MessageBase {

	private static final long serialVersionUID = -1007022532151329442L;
	
	protected byte result = ErrorCode.SUCCESS;		// 1 byte
	protected String indication = null;

	@Override
	public void encode2(IoBuffer buf, CharsetEncoder encoder) {
		super.encode2(buf, encoder);
		
		buf.put( result );
		CodecUtils.encodeString(buf, indication, encoder);
	}
	
	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
		
		result = in.get();
		indication = CodecUtils.decodeString(in, decoder);
	}

	
	/**
	 * The base class always returns true; subclasses can override this.
	 */
	public boolean lazyFetchCollections(){
		return true;
	}
	
	
	public byte getResult() {
		return result;
	}

	public void setResult(byte result) {
		this.result = result;
	}

	
	public String getIndication() {
		return indication;
	}

	public void setIndication(String indication) {
		this.indication = indication;
	}

	
	@Override
	public String toString(){
		// Result 0 prints Success and -3 prints Fail -3; either is followed by . Reason: and the
		// indication when one is set.
		String str = " Result:";
		
		if( result == ErrorCode.SUCCESS )
			str += "Success";
		else
			str += "Fail " + result;
		
		if( null != indication )
			str += ". Reason: " + indication;
		
		return str;
	}
}
