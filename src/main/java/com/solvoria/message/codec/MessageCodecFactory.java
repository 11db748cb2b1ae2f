/*
 * Codec setup for a side that reads requests and sends responses: incoming frames go to
 * RequestDecoder, and outgoing TransResponse objects go to ResponseEncoder.
 */
package com.solvoria.message.codec;

import com.solvoria.message.agent.TransResponse;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MessageCodecFactory extends DemuxingProtocolCodecFactory {

	public MessageCodecFactory()
	{
		super.addMessageDecoder(RequestDecoder.class);
		super.addMessageEncoder(TransResponse.class, ResponseEncoder.class);		
	}	
}
