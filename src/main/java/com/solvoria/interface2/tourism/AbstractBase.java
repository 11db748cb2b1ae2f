/*
 * Shared base for codec objects, holding an id, a type byte, a name and a picture URL. encode2
 * writes them to an IoBuffer in that order and decode reads them back the same way. Subclasses
 * call these first, so these fields lead each stream. Identity rests on objectId alone.
 */
package com.solvoria.interface2.tourism;

import com.solvoria.common.ICodecable;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;

public abstract class AbstractBase implements ICodecable {
	private static Logger logger = Logger.getLogger(AbstractBase.class);

	private long	objectId;
	private byte	objectType;
	private String	name;
	private String	picUrl;

	public void encode2(IoBuffer out, CharsetEncoder charsetEncoder) {
		out.putLong(objectId);
		out.put(objectType);
		CodecUtils.encodeString(out, name, charsetEncoder);
		CodecUtils.encodeString(out, picUrl, charsetEncoder);
	}

	public void decode(IoBuffer in, CharsetDecoder charsetDecoder) {
		objectId = in.getLong();
		objectType = in.get();
		name = CodecUtils.decodeString(in, charsetDecoder);
		picUrl = CodecUtils.decodeString(in, charsetDecoder);
	}

	/**
	 * Instances of different subclasses that share an objectId are equal; the type byte, name and
	 * picUrl are ignored.
	 */
	public boolean equals(Object other) {
		boolean result = true;
		if(this == other) {
			result = true;
		}else if(!(other instanceof AbstractBase)) {
			result = false;
		}else {
			AbstractBase o = (AbstractBase) other;
			if(objectId != o.objectId) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Folds the 64-bit id into 32 bits; for example, id 5 hashes to 5.
	 */
	public int hashCode() {
		// must agree with equals, which compares objectId only
		return (int) (objectId ^ (objectId >>> 32));
	}

	/**
	 * Copies all four base fields, so a subclass copy that calls this first also takes the
	 * source's id.
	 */
	public void copy(AbstractBase object) {
		objectId = object.objectId;
		objectType = object.objectType;
		name = object.name;
		picUrl = object.picUrl;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPicUrl() {
		return picUrl;
	}
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long id) {
		this.objectId = id;
	}
	public byte getObjectType() {
		return objectType;
	}

	public void setObjectType(byte objectType) {
		this.objectType = objectType;
	}
}
