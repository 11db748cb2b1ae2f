/*
 * Reply to a password change that adds no fields of its own: encoding and decoding defer entirely
 * to the base response, and the constructor sets the message code that identifies it.
 */
package com.solvoria.message.agent.user;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class ChangePasswordResponse extends ResponseBase{

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		 super.encode2(out, encoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder){
		super.decode(in, decoder);
	}	

	public ChangePasswordResponse() {
		super.setMessageCode(MessageCode.CHANGE_PASSWORD_RESPONSE);
	}
	
	
	
	@Override
	public String toString() {
		String str=this.getClass().getSimpleName();
		
        // Appends the base response's text after the class name.
        str+=super.toString();
		return str;
	}	
}
