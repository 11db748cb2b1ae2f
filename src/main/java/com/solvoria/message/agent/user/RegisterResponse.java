/*
 * Registration reply with no wire fields beyond the base response, plus a session ID kept only on
 * the local object. LogonResponse extends it, so anything added to encode2 or decode here also
 * shifts the layout of logon replies.
 */
package com.solvoria.message.agent.user;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import javax.persistence.Transient;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 用户注册响应
 *
 */
public class RegisterResponse extends ResponseBase {

	private static final long serialVersionUID = -1007022532151329442L;

	@Override
	public void encode2(IoBuffer buf, CharsetEncoder encoder) {
		 super.encode2(buf, encoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder){
		super.decode(in, decoder);
	}

	public RegisterResponse() {
		super.setMessageCode(MessageCode.REGISTER_RESPONSE);
	}

	@Override
	public String toString() {
		// getUserId comes from the base class; this class keeps no ID field.
		String str = this.getClass().getSimpleName()+",ID "+this.getUserId();

		str += super.toString();
		return str;
	}

	@Transient
	private long sessionId; // 只本地有效，不参与消息编解码
	
	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}
}
