/*
 * Carries logon credentials after the base request fields: username, password, a role type and a
 * software version string. encode2 and decode must list these in the same order, because the
 * stream has no field tags and reading out of order would assign values to the wrong fields.
 * toString reports only the fields that are set and masks the password.
 */
package com.solvoria.message.agent.user;

import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;
import com.solvoria.common.RoleType;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 用户登录请求
 *
 */
public class LogonRequest extends RequestBase {

	private static final long serialVersionUID = -3346733855573933838L;

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		 super.encode2(out, encoder);
		 CodecUtils.encodeString(out, username, encoder);
		 CodecUtils.encodeString(out, password, encoder);	
		 // The role type sits between the password and the version string and is encoded by the
		 // enum helper, not as a string.
		 CodecUtils.encodeEnum(this.roleType, out);
		 CodecUtils.encodeString(out, softversion, encoder);
	}
	
	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder){
		super.decode(in, decoder);
		this.username=CodecUtils.decodeString(in, decoder);
		this.password=CodecUtils.decodeString(in, decoder);
		this.roleType=CodecUtils.decodeEnum(in, RoleType.class);
		this.softversion=CodecUtils.decodeString(in, decoder);
	}	

	public LogonRequest() {
		super.setMessageCode(MessageCode.LOGON_REQUEST);
	}
	
	@Override
	public String toString() {
		String str=this.getClass().getSimpleName();
		// Each field is appended only when non-null; with only username guest set, this returns
		// "LogonRequest, username guest".
		if(this.username!=null)
			str+=", username "+this.username;
		if(this.roleType!=null)
			str+=", role "+this.roleType.toString();
		if(this.password!=null)
			str+=", password: ***";
		if(this.softversion!=null)
			str+=", soft version: "+this.softversion;
		return str;
	}	
	
	
	private String username, password, softversion;
	private RoleType roleType;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSoftversion() {
		return softversion;
	}

	public void setSoftversion(String softversion) {
		this.softversion = softversion;
	}

	public RoleType getRoleType() {
		return roleType;
	}



	public void setRoleType(RoleType role) {
		this.roleType = role;
	}
}
