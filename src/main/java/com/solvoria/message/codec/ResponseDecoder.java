/*
 * Mirrors RequestDecoder for responses: it reads the inner int code and one encoded MessageBase
 * into the TransResponse that GeoDecoderBase created, matching ResponseEncoder's layout.
 */
package com.solvoria.message.codec;

import com.solvoria.common.MessageBase;
import com.solvoria.message.agent.TransResponse;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;

public class ResponseDecoder extends GeoDecoderBase<TransResponse> {
	private static final Logger logger = Logger.getLogger(ResponseDecoder.class);
	@Override
	protected void DecodeMessageBody(IoBuffer in, TransResponse message) throws Exception {
		
		int messageCode = in.getInt();
		message.setCode(messageCode);
		
		MessageBase decoded = (MessageBase)CodecUtils.decodeObject(in, super.getCharsetDecoder());
		logger.debug("decode message:"+decoded.toString());
		message.setMessage(decoded);
	}

}
