/*
 * Reply to a user data save carrying nothing beyond the base response; encode and decode only
 * delegate, and the constructor sets its message code.
 */
package com.solvoria.message.agent.user;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 保存自己的User
 */
public class SaveUserDataResponse extends ResponseBase {

	@Override
	public void encode2(IoBuffer buf, CharsetEncoder encoder) {
		 super.encode2(buf, encoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder){
		super.decode(in, decoder);
	}

	public SaveUserDataResponse() {
		super.setMessageCode(MessageCode.SAVE_USER_DATA_RESPONSE);
	}
	
	@Override
	public String toString() {
		String str=this.getClass().getSimpleName();
		
        // Base response text is appended right after the class name.
        str+=super.toString();
		return str;
	}	
}
