/*
 * Asks for role information, with a single flag appended as one byte after the base request
 * fields.
 */
package com.solvoria.message.agent.user;

import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class GetSelfRoleInfoRequest extends RequestBase {

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		 super.encode2(out, encoder);
		// True becomes byte 1 and false byte 0, so the flag costs exactly one byte on the wire.
		out.put(isEager?(byte)1:(byte)0);
	}
	
	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder){
		super.decode(in, decoder);
		// Only byte 1 reads as true; any other value, such as 2, reads as false.
		this.isEager=in.get()==(byte)1?true:false;
	}
	

	public GetSelfRoleInfoRequest() {
		super.setMessageCode(MessageCode.GET_ROLE_INFO_REQUEST);
	}
	
	@Override
	public String toString() {
		String str=this.getClass().getSimpleName();

		return str;
	}	
	
	
	public boolean isEager() {
		return isEager;
	}

	public void setEager(boolean isEager) {
		this.isEager = isEager;
	}


	private boolean isEager;
}
