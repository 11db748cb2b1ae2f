/*
 * Writes a request body as the request's int code followed by its message, class name included, as
 * CodecUtils.encodeObject writes it.
 */
package com.solvoria.message.codec;

import com.solvoria.message.agent.TransRequest;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

public class RequestEncoder extends GeoEncoderBase<TransRequest> {

    private static final Logger logger = Logger.getLogger(RequestEncoder.class);
	@Override
	protected void EncodeMessagebody(IoSession session, TransRequest message,
	        IoBuffer out) throws Exception 
	{
	    out.putInt(message.getCode());
	    // Turns lazy collection encoding off for this and later encodes, so collections inside the
	    // request are sent in full.
	    CodecUtils.getInstance(false);
	    CodecUtils.encodeObject(message.getMessage(), out, getCharsetEncoder());
	    logger.debug("encoded length is:"+out.array().length);
	}
}
