/*
 * Writes a response body as its int code followed by the wrapped message, class name included,
 * which is what ResponseDecoder reads.
 */
package com.solvoria.message.codec;

import com.solvoria.message.agent.TransResponse;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

public class ResponseEncoder extends GeoEncoderBase<TransResponse> {
    private static final Logger logger = Logger.getLogger(ResponseEncoder.class);
	@Override
	protected void EncodeMessagebody(IoSession session, TransResponse response, IoBuffer buf) {
		logger.debug("encode "+response.getMessage().toString());
	    buf.putInt(response.getCode());
	    // Sets the shared flag to lazy, so object collections, long collections and maps encoded
	    // through that flag inside the response are sent as a single 0.
	    CodecUtils.getInstance(true);
	    CodecUtils.encodeObject(response.getMessage(), buf, this.getCharsetEncoder());
	    logger.debug("encoded length is:"+buf.array().length);
	}

}
