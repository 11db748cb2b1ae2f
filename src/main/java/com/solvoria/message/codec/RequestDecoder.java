/*
 * Decodes a request body, an inner int code followed by one encoded object, into the TransRequest
 * that GeoDecoderBase created; this is the layout RequestEncoder writes.
 */
package com.solvoria.message.codec;

import com.solvoria.common.MessageBase;
import com.solvoria.message.agent.TransRequest;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;

/**
 * <p>Description: decode a request message, fill a TransRequest object with the decoded Message </p>
 */
public class RequestDecoder extends GeoDecoderBase<TransRequest>{

	private static Logger logger = Logger.getLogger(RequestDecoder.class);
	@Override
	protected void DecodeMessageBody(IoBuffer in, TransRequest req) throws Exception {
		int messageCode = in.getInt();
		req.setCode(messageCode);
		
		// The cast expects the encoded object to be a MessageBase.
		MessageBase decoded = (MessageBase)CodecUtils.decodeObject(in, super.getCharsetDecoder());
		logger.debug("decode message:"+decoded.toString());
		req.setMessage(decoded);
	}
}
