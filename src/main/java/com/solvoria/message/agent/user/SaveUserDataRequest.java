/*
 * Sends a User object after the base request fields, using the shared object codec. Decode reads
 * it back and casts it to User.
 */
package com.solvoria.message.agent.user;

import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;
import com.solvoria.interface2.roles.User;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 客户端保存User信息到服务器端
 */
public class SaveUserDataRequest extends RequestBase {

	private static final long serialVersionUID = -8269184351239936562L;

	public SaveUserDataRequest() {
		super.setMessageCode(MessageCode.SAVE_USER_DATA_REQUEST);
	}
	
	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
		CodecUtils.encodeObject(this.user, out, encoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder){
		super.decode(in, decoder);
		// Any decoded object that is not a User makes the cast throw ClassCastException.
		user=(User)(CodecUtils.decodeObject(in, decoder));
	}

	@Override
	public String toString() {
		// Only the class name is printed; user details stay out of the log text.
		String str=this.getClass().getSimpleName();
		return str;
	}	

	
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}


	private User user;
}
