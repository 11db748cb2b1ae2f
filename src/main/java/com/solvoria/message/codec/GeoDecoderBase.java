/*
 * Base for MINA demux decoders that read frames made of an int message code, an int body length
 * and the body. decodable checks the header against the code of a fresh instance of the message
 * type and waits until the whole body has arrived. decode reads the header again, lets the
 * subclass fill that same instance from the body, and passes it on only if exactly the declared
 * length was consumed.
 */
package com.solvoria.message.codec;

import com.solvoria.common.MessageBase;

import java.lang.reflect.ParameterizedType;
import java.nio.charset.CharsetDecoder;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoder;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public abstract class GeoDecoderBase<T extends MessageBase> extends CodecBase
implements MessageDecoder {
	
	private static Logger logger = Logger.getLogger(GeoDecoderBase.class);
	
	// The longest body a message may declare; a longer one is refused at once rather than
	// buffered while waiting for it.
	private static final int MAX_MESSAGE_LEN = 1024 * 1024;
	
	protected CharsetDecoder getCharsetDecoder(){
		return CodecBase.getCharset().newDecoder();
	}
	
	private T decodingMessage;
	
	private Class<T> messageType;
	
	/**
	 * Reads T from the subclass's extends clause, so a concrete decoder must extend this class
	 * directly with a concrete type argument, as RequestDecoder does; otherwise the cast fails.
	 */
	@SuppressWarnings("unchecked")
	public GeoDecoderBase(){
		 ParameterizedType parameterizedType = 
			 (ParameterizedType) getClass().getGenericSuperclass();
		 messageType = (Class<T>) parameterizedType.getActualTypeArguments()[0];
	}
	
	@Override
	public MessageDecoderResult decodable(IoSession session, IoBuffer in) {
		
		try {
			// Creates a new instance for every check, and decode reuses it, so decode depends on
			// decodable having run just before on this decoder.
			decodingMessage = messageType.newInstance();
			logger.debug("Decoding messate type: " + messageType.getName() +
					", content: " + decodingMessage.toString());
			
		} catch (InstantiationException e) {
			e.printStackTrace();
			return MessageDecoderResult.NOT_OK;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return MessageDecoderResult.NOT_OK;
		}
		
		// Example: 20 bytes remain, the code matches and the length field is 16; after the 8-byte
		// header only 12 bytes are left, so the result is NEED_DATA.
		if(in.remaining() < 8){ //(messageCode + messageLen) at least
			return MessageDecoderResult.NEED_DATA;
		}else{
			int messageCode = in.getInt();
			if(messageCode != decodingMessage.getMessageCode()){
				return MessageDecoderResult.NOT_OK;
			}
			
			int messageLen = in.getInt();
			if(messageLen > MAX_MESSAGE_LEN){
				return MessageDecoderResult.NOT_OK;
			}
			if(in.remaining() < messageLen){
				return MessageDecoderResult.NEED_DATA;
			}
		}
		
		return MessageDecoderResult.OK;
	}

	@Override
	public MessageDecoderResult decode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception {
		
		int messageCode = in.getInt();
		decodingMessage.setMessageCode(messageCode);
		
		int messageLen = in.getInt();
		int start = in.position();
		try{
			DecodeMessageBody(in, decodingMessage);
			int actlen = in.position()-start;
			// A body that reads more or fewer bytes than declared is refused and nothing is
			// written out.
			if(actlen != messageLen){
				logger.error("@ERROR#@ERROR#" + messageType.getName() +" decodes error length. actlen=" + actlen);
				return MessageDecoderResult.NOT_OK;
			}
			out.write(decodingMessage);
		}catch(Exception e){
			e.printStackTrace();
			return MessageDecoderResult.NOT_OK;
		}
		return MessageDecoderResult.OK;
	}
	
	@Override
    public void finishDecode( IoSession session, ProtocolDecoderOutput out ) throws Exception {
    }

	protected abstract void DecodeMessageBody(IoBuffer in, T req) throws Exception;
}
