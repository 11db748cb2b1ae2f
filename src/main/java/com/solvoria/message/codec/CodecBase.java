/*
 * Holds the one UTF-8 charset from which the codec classes build their encoders and decoders.
 */
package com.solvoria.message.codec;

import java.nio.charset.Charset;

public class CodecBase 
{
	private final static Charset charset = Charset.forName("UTF-8");
	
	public final static Charset getCharset(){
		return charset;
	}
}
