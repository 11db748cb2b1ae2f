/*
 * Carries an old and a new password string after the base request fields. The constructor fixes
 * the message code so a decoder can pick this class.
 */
package com.solvoria.message.agent.user;

import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class ChangePasswordRequest extends RequestBase{

	private static final long serialVersionUID = -8269184351239936562L;
	
	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		 super.encode2(out, encoder);
		 // The old password goes first, and decode reads the two strings back in this exact order,
		 // so swapping either side alone swaps the values.
		 CodecUtils.encodeString(out, oldPassword, encoder);
		 CodecUtils.encodeString(out, newPassword, encoder);
	}
	
	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder){
		super.decode(in, decoder);
		this.oldPassword=CodecUtils.decodeString(in, decoder);
		this.newPassword=CodecUtils.decodeString(in, decoder);
	}	

	public ChangePasswordRequest() {
		super.setMessageCode(MessageCode.CHANGE_PASSWORD_REQUEST);
	}
	
	
	
	@Override
	public String toString() {
		// Only the class name is printed, so neither password appears in log text.
		String str=this.getClass().getSimpleName();

		return str;
	}	
	
	private String oldPassword, newPassword;

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}
	
	
}
