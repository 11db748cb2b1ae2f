/*
 * Contract for encoding to and decoding from a MINA IoBuffer; decode must read fields in the order
 * encode2 writes them.
 */
package com.solvoria.common;

import java.io.Serializable;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public interface ICodecable extends Serializable {

    void encode2(IoBuffer out, CharsetEncoder encoder);
	
    void decode(IoBuffer in, CharsetDecoder decoder);
	
}
