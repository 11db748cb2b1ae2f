/*
 * Sends the caller's Role to be stored: after the base request fields, the role goes through the
 * shared object codec, and decode casts what it reads back to Role.
 */
package com.solvoria.message.agent.user;

import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;
import com.solvoria.interface2.roles.Role;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class SaveSelfRoleInfoRequest extends RequestBase {

	private static final long serialVersionUID = -8269184351239936562L;

	public SaveSelfRoleInfoRequest() {
		super.setMessageCode(MessageCode.SAVE_ROLE_INFO_REQUEST);
	}
	
	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
		CodecUtils.encodeObject(role, out, encoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder){
		super.decode(in, decoder);
		// A decoded object of any type other than Role throws ClassCastException.
		role=(Role)(CodecUtils.decodeObject(in, decoder));
	}

	@Override
	public String toString() {
		// The role is not printed, only the class name.
		String str=this.getClass().getSimpleName();
		return str;
	}	

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}
	
	
	private Role role;
}
