/*
 * Root of the codec chain for objects without persistence. Both codec methods are empty, so
 * subclasses that call super write and read zero bytes before their own fields.
 */
package com.solvoria.common;

import com.solvoria.interface2.tourism.GeoPersistentObject;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;

public abstract class GeoNonPersistentObject implements ICodecable {
	
	private final static Logger logger = Logger.getLogger(GeoPersistentObject.class);
	
	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {		
	}

}
