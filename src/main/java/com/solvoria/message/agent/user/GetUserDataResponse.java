/*
 * Answers a user data request with the user ID as an eight-byte long followed by a User object,
 * both after the base response fields. Decode reads them back in the same order.
 */
package com.solvoria.message.agent.user;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.roles.User;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class GetUserDataResponse extends ResponseBase {

	private static final long serialVersionUID = -1007022532151329442L;

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
		out.putLong(this.userId);
		CodecUtils.encodeObject(this.user, out, encoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
		this.userId = in.getLong();
		// The cast assumes the decoded object is a User; another type throws ClassCastException.
		this.user = (User) (CodecUtils.decodeObject(in, decoder));
	}

	public GetUserDataResponse() {
		super.setMessageCode(MessageCode.GET_USER_DATA_RESPONSE);
	}

	@Override
	public String toString() {
		String str = this.getClass().getSimpleName();

		str += super.toString();
		return str;
	}

	/**
	 * Overrides the base accessors, so base-class code calling getUserId or setUserId works on
	 * this field.
	 */
	@Override
	public long getUserId() {
		return this.userId;
	}

	@Override
	public void setUserId(long userId) {
		this.userId = userId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	private long userId;
	private User user;
}
