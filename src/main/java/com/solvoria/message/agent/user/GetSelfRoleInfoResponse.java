/*
 * Returns a Role object to the requester: after the base response fields, the role is written
 * through the shared object codec and read back with a cast to Role.
 */
package com.solvoria.message.agent.user;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.roles.Role;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class GetSelfRoleInfoResponse extends ResponseBase{

	private static final long serialVersionUID = -1007022532151329442L;
	
	public GetSelfRoleInfoResponse() {
		super.setMessageCode(MessageCode.GET_ROLE_INFO_RESPONSE);
	}
	
	@Override
	public void encode2(IoBuffer buf, CharsetEncoder encoder) {
		 super.encode2(buf, encoder);
		 CodecUtils.encodeObject(this.role, buf, encoder);	 
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder){
		super.decode(in, decoder);
		// The cast assumes the decoded object is a Role; anything else throws ClassCastException
		// here.
		this.role=(Role)(CodecUtils.decodeObject(in, decoder));
	}
	
	@Override
	public String toString() {
		String str=this.getClass().getSimpleName();
		
        // Appends the base response text; the role itself is not printed.
        str+=super.toString();
		return str;
	}	
	
	
	public Role getRole() {
		return role;
	}

	public void setRole(Role User) {
		this.role = User;
	}


	private Role role=null;
}
