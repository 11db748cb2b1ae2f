/*
 * Sends one user ID as an eight-byte long after the base request fields.
 */
package com.solvoria.message.agent.user;

import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 根据用户ID, 向服务器请求用户数据
 *
 */
public class GetUserDataRequest extends RequestBase {

	public GetUserDataRequest(){
		super.setMessageCode(MessageCode.GET_USER_DATA_REQUEST);
		// Repeats the field initializer, so a fresh request holds -1 until setUserId is called.
		this.userId=-1;
	}

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
		out.putLong(userId);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder){
		super.decode(in, decoder);
		userId=in.getLong();
	}


	@Override
	public String toString() {
		String str=this.getClass().getSimpleName();
		str+=" Id:"+this.userId;
		return str;
	}


	/**
	 * Overrides the base accessor, so base-class code that reads the user ID through getUserId
	 * sees this field.
	 */
	@Override
    public long getUserId() {
        return userId;
    }

    @Override
    public void setUserId(long userId) {
        this.userId = userId;
    }

    private long userId = -1;// 用户ID，无效值为-1
}
