/*
 * Base for MINA demux encoders that frame a message as an int code, an int body length and the
 * body. encode checks the message type, writes the code and a zero placeholder, lets the subclass
 * write the body, then patches the placeholder with the body size. T is read from the subclass's
 * extends clause, so a concrete encoder must extend this class directly with a concrete type
 * argument.
 */
package com.solvoria.message.codec;

import com.solvoria.common.GeoException;
import com.solvoria.common.MessageBase;

import java.lang.reflect.ParameterizedType;
import java.nio.charset.CharsetEncoder;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public abstract class GeoEncoderBase<T extends MessageBase> extends CodecBase 
	implements MessageEncoder<T> {

	
	private static Logger logger = Logger.getLogger(GeoEncoderBase.class);
	
	protected CharsetEncoder getCharsetEncoder(){
		return CodecBase.getCharset().newEncoder();
	}
	
	private Class<T> messageType;
	
	@SuppressWarnings("unchecked")
	protected GeoEncoderBase(){
		 ParameterizedType parameterizedType = 
			 (ParameterizedType) getClass().getGenericSuperclass();
		 messageType = (Class<T>) parameterizedType.getActualTypeArguments()[0];
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.filter.codec.demux.MessageEncoder#encode(org.apache.mina.core.session.IoSession, java.lang.Object, org.apache.mina.filter.codec.ProtocolEncoderOutput)
	 */
	@Override
	public void encode(IoSession session, T message, ProtocolEncoderOutput out)
			throws Exception {
		/*
		messageCode  [4]
        messageLen [4]
        messageBody [messageLen]
        */
		logger.debug("Ecoding message type: " + message.getClass().getName());
		if(!messageType.isInstance(message)){
			throw new GeoException("Incoming message type unmatched with the expected "+messageType.getName());
		}
		
		IoBuffer buf = IoBuffer.allocate(1024).setAutoExpand(true);
		int messageCode = message.getMessageCode();
		buf.putInt(messageCode);
		buf.putInt(0); //This field will be updated later
		int start = buf.position(); // Position after messageLen field.
		EncodeMessagebody(session, message, buf);
		
		int writtenLen = buf.position()-start;
		// The absolute put at start-4 overwrites the placeholder without moving the position.
		// Example: code at bytes 0–3, length at 4–7, start at 8, and the body ending at 38 gives
		// 30.
		buf.putInt(start-4, writtenLen);
		logger.debug("Totally "+writtenLen + " bytes written.");

        // Sets the limit to the frame's end and the position to 0, so the whole frame is written
        // out.
        buf.flip();
		
		out.write(buf);
	}

	protected abstract void EncodeMessagebody(IoSession session, T message,
			IoBuffer out) throws Exception;
}
