/*
 * Extends the registration reply with a role data version and the logged-on User. After everything
 * RegisterResponse writes, an int version and the user object follow, and decode reads them back
 * in that order. The inherited session ID is not part of this encoding.
 */
package com.solvoria.message.agent.user;

import com.solvoria.common.MessageCode;
import com.solvoria.interface2.roles.User;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 用户登录响应
 *
 */
public class LogonResponse extends RegisterResponse {

	private  static final long serialVersionUID = 8718718781255222212L;
	private int roleVersion;//Role数据的版本号

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
		out.putInt(roleVersion);
		CodecUtils.encodeObject(this.user, out, encoder);
	}
	
	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder){
		super.decode(in, decoder);
		roleVersion=in.getInt();
		this.user=(User) (CodecUtils.decodeObject(in, decoder));
	}
	

	public LogonResponse() {
		super.setMessageCode(MessageCode.LOGON_RESPONSE);
	}
	
	@Override
	public String toString() {
		// Because getClass is dynamic, the class name appears twice: version 3 with no user gives
		// "LogonResponse,Role version:3, return null user.LogonResponse,ID " followed by the user
		// ID and the base text.
		String str=this.getClass().getSimpleName()+",Role version:"+this.roleVersion;
        if(user!=null)
            str+=","+user.toString();
        else
            str+=", return null user.";
        str+=super.toString();
		return str;
	}	
	
	
	public User getUser() {
		return user;
	}

	public void setUser(User User) {
		this.user = User;
	}


	private User user=null;

	public int getRoleVersion() {
		return roleVersion;
	}

	public void setRoleVersion(int roleVersion) {
		this.roleVersion = roleVersion;
	}
}
