/*
 * Binary codec helpers over MINA IoBuffers for objects, strings, dates, enums, byte arrays,
 * collections and maps. Most values begin with an int flag: 0 means null or a skipped collection,
 * and 1 means a payload follows. An object is written as that flag, then its class name as a
 * string, then whatever its own encode2 writes. Decoding loads the class by name, creates it with
 * its no-arg constructor and calls its decode. Collection and map encoding follows a static lazy
 * flag, set by getInstance, that can replace a whole collection with a single 0. Decode calls must
 * come in the same order as the encode calls, since nothing in the stream marks where one field
 * ends and the next begins.
 */
package com.solvoria.message.codec;

import com.solvoria.common.GeoException;
import com.solvoria.common.ICodecable;
import com.solvoria.interface2.tourism.GeoPersistentObject;

import java.io.ObjectStreamException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;

/**
 * Encode and decode methods across various complex objects
 *
 */
public class CodecUtils 
{
	private static final Logger logger = Logger.getLogger(CodecUtils.class);
	/**
	 * Shared by all callers and threads. When it is true, the object-collection, long-collection
	 * and map encoders that take no forceLazyFetch argument write only a 0 flag, so the reader
	 * leaves its target untouched. getInstance changes it.
	 */
	private static boolean lazyFetchCollection = true;
	private static CodecUtils self = new CodecUtils();
	
	private CodecUtils(){
	}
	
	/**
	 * Starts from a 1024-byte buffer that grows as needed.
	 */
	public static byte[] encode2ByteArray(ICodecable object) {
		return encode2ByteArray(object, 1024);
	}

	/**
	 * Returns null for a null object. Otherwise it encodes the object as encodeObject does, into
	 * an auto-expanding buffer, and returns that buffer's backing array, which decode2Object reads
	 * back.
	 */
	public static byte[] encode2ByteArray(ICodecable object, int capcity) {
		logger.debug("encode2ByteArray lazy=" + lazyFetchCollection);
		byte[] bs = null;
		if(object == null){
			logger.error("@ERROR#null object.");
		}else {
			// A heap buffer is needed because array() is used below; this static setting also
			// changes MINA's default for later allocate calls.
			IoBuffer.setUseDirectBuffer(false);
			IoBuffer buf = IoBuffer.allocate(capcity);
			buf.setAutoExpand(true);
			buf.setAutoShrink(true);

			CodecUtils.encodeObject(object, buf, 
					CodecBase.getCharset().newEncoder());
			bs = buf.array();
		}
		return bs;
	}
	
	/**
	 * A null array gives null; otherwise the bytes are read as one encoded object, whose named
	 * class must be loadable here.
	 */
	public static Object decode2Object(byte[] blob) {
		logger.debug("decode2Object lazy=" + lazyFetchCollection);
		ICodecable return_object = null;
		if(blob == null){
			return_object = null;
		}else {
			IoBuffer in = IoBuffer.wrap(blob);
			return_object = CodecUtils.decodeObject(in, CodecBase.getCharset().newDecoder());
		}			
		return return_object;
	}
	
	/**
	 * The useful effect is on static state: the flag set here governs all later collection and map
	 * encodes until the next call. ResponseEncoder passes true and RequestEncoder passes false
	 * right before encoding.
	 */
	public static CodecUtils getInstance(boolean lazy){
		if(self == null)
			self = new CodecUtils();
		lazyFetchCollection = lazy;
		return self;
    }
	
	private Object readResolve()
			throws ObjectStreamException {
		return self;
	}
	
	/**
	 * Writes int 1, then the class name as a string, then the object's own fields; a null object
	 * is just int 0 (4 bytes).
	 */
	public static void encodeObject(ICodecable object, IoBuffer out, CharsetEncoder encoder) {
		logger.debug("encodeObject");
		if(object == null){
			out.putInt(0);
		}else{
			out.putInt(1); //For easier decode
		
			// The binary class name is what decodeObject hands to Class.forName.
			String cn = object.getClass().getName();
			encodeRTInfo(out, cn, encoder);
			
			object.encode2(out, encoder);
		}
	}
	
	/**
	 * Throws GeoException when the named class cannot be found, is not ICodecable, or cannot be
	 * instantiated; otherwise the new instance fills itself from the buffer through decode.
	 */
	public static ICodecable decodeObject(IoBuffer in, CharsetDecoder decoder) {
		logger.debug("decodeObject");
		
		ICodecable codecable  = null;
		boolean flag = in.getInt() == 0;
		if(flag) 
			return null;
		else {
			String cn = decodeRTInfo(in, decoder);
			
			logger.debug("Will decode class " + cn);
			
			try {
				// Passing false loads the class without running static initializers; creating the
				// instance below initializes it.
				Class<?> clazz = Class.forName(cn, false, CodecUtils.class.getClassLoader());
				if(!ICodecable.class.isAssignableFrom(clazz)){
					throw new GeoException("Class " + cn + " is not codecable.");
				}
				// Needs an accessible no-arg constructor; a failure becomes a GeoException in the
				// catches below.
				codecable = clazz.asSubclass(ICodecable.class).newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
				throw new GeoException(e.getMessage());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				throw new GeoException(e.getMessage());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				throw new GeoException(e.getMessage());
			}
			logger.debug("Call decode() method of " + cn);
			codecable.decode(in, decoder);
			logger.debug("Success decode " + cn);
		}
		return codecable;
	}

	/**
	 * Follows the shared lazy flag: when it is set, no elements are written and the reader gets a
	 * 0 flag.
	 */
	public static <T extends ICodecable> void encodeObjectCollection(Collection<T> collection, IoBuffer out, CharsetEncoder encoder) {
		if(lazyFetchCollection)
			lazyFetchObjectCollection(out);
		else
			eagerFetchObjectCollection(collection, out, encoder);
	}
	
	public static <T extends ICodecable> void encodeObjectCollection(Collection<T> collection, IoBuffer out, 
			CharsetEncoder encoder, boolean forceLazyFetch) {
		if(forceLazyFetch)
			lazyFetchObjectCollection(out);
		else
			eagerFetchObjectCollection(collection, out, encoder);
	}
	
	/**
	 * A single int 0, the same bytes as a null collection, so the decoder cannot tell the two
	 * apart and adds nothing.
	 */
	private static void lazyFetchObjectCollection(IoBuffer out) {
		logger.debug("lazyFetchObjectCollection");
		out.putInt(0);
	}

	/**
	 * Writes int 1, then int size, then each element as encodeObject writes it; null elements
	 * become 0 flags and decode back as null entries.
	 */
	private static <T extends ICodecable> void eagerFetchObjectCollection(Collection<T> collection,
			IoBuffer out, CharsetEncoder encoder) {
		logger.debug("eagerFetchObjectCollection");
		if(collection == null){
			out.putInt(0);
		}else{
			out.putInt(1); //For distinguishing of collection from null
			out.putInt(collection.size());
			Iterator<T> i = collection.iterator();
			while(i.hasNext()){
				T t = i.next();
				CodecUtils.encodeObject(t, out, encoder);
			}
		}
	}
	
	/**
	 * Adds to the caller's collection rather than creating one. The collection may be null only
	 * when the stream holds the 0 flag; otherwise a GeoException is thrown. Example: flag 1, size
	 * 2, then two objects adds two elements.
	 */
	public static <T extends ICodecable> void decodeObjectCollection(Collection<T> decodedCollection, IoBuffer in, CharsetDecoder decoder) {
		logger.debug("decodeObjectCollection");
		boolean flag = in.getInt() == 0;
		if(flag) return;
		else {
			if(decodedCollection == null){
				throw new GeoException("You must provide a valid collection for me.");
			}
			int size = in.getInt();
			for (int i = 0; i < size; i++) {
				@SuppressWarnings("unchecked")
				T element = (T)CodecUtils.decodeObject(in, decoder);
				decodedCollection.add(element);
			}
		}
	}
	
	/**
	 * Never lazy: writes int 1, int size, then each string as encodeString writes it.
	 */
	public static void encodeStringCollection(Collection<String> collection, IoBuffer out, CharsetEncoder encoder) {
		logger.debug("encodeStringCollection");
		if(collection == null){
			out.putInt(0);
		}else{
			out.putInt(1); //For distinguishing of collection from null
			out.putInt(collection.size());
			Iterator<String> i = collection.iterator();
			while(i.hasNext()){
				String str = i.next();
				CodecUtils.encodeString(out, str, encoder);
			}
		}
	}
	
	public static void decodeStringCollection(Collection<String> decodedCollection, IoBuffer in, CharsetDecoder decoder) {
		logger.debug("decodeStringCollection");
		boolean flag = in.getInt() == 0;
		if(flag) return;
		else {
			if(decodedCollection == null){
				throw new GeoException("You must provide a valid collection for me.");
			}
			int size = in.getInt();
			for (int i = 0; i < size; i++) {
				String element = CodecUtils.decodeString(in, decoder);
				decodedCollection.add(element);
			}
		}
	}
	
	/**
	 * Makes the same lazy-or-eager choice as encodeObjectCollection, driven by the shared flag.
	 */
	public static void encodeLongCollection(Collection<Long> collection, IoBuffer out) {
		logger.debug("encodeLongCollection");
		if(lazyFetchCollection)
			lazyFetchLongCollection(out);
		else
			eagerFetchLongCollection(collection, out);
	}
	
	public static void encodeLongCollection(Collection<Long> collection, IoBuffer out, boolean forceLazyFetch) {
		logger.debug("encodeLongCollection");
		if(forceLazyFetch)
			lazyFetchLongCollection(out);
		else
			eagerFetchLongCollection(collection, out);
	}
	
	private static void lazyFetchLongCollection(IoBuffer out) {
		logger.debug("lazyFetchLongCollection");
		out.putInt(0);
	}

	/**
	 * Writes int 1, int size, then each value as an 8-byte long; for example {5, 7} takes 4 + 4 +
	 * 16 = 24 bytes.
	 */
	private static void eagerFetchLongCollection(Collection<Long> collection, IoBuffer out) {
		logger.debug("eagerFetchLongCollection");
		if(collection == null){
			out.putInt(0);
		}else{
			out.putInt(1); //For distinguishing of collection from null
			out.putInt(collection.size());
			Iterator<Long> i = collection.iterator();
			while(i.hasNext()){
				Long l = i.next();
				out.putLong(l.longValue());
				
			}
		}
	}

	/**
	 * Follows the same contract as decodeObjectCollection: nothing happens on a 0 flag, and a
	 * non-null target is required otherwise.
	 */
	public static void decodeLongCollection(Collection<Long> collection, IoBuffer in) {
		logger.debug("decodeLongCollection");
		boolean flag = in.getInt() == 0;
		if(flag) return;
		else {
			if(collection == null){
				throw new GeoException("You must provide a valid collection for me.");
			}
			int size = in.getInt();
			for (int i = 0; i < size; i++) {
				Long l = in.getLong();
				collection.add(l);
			}
		}
	}
	
	/**
	 * Passes the shared lazy flag as forceLazyFetch.
	 */
	public static <T extends GeoPersistentObject> void encodeObjectMap(Map<Long, T> collection, IoBuffer out, CharsetEncoder encoder) {
		logger.debug("lazyFetchCollection=" + lazyFetchCollection);
		encodeObjectMap(collection, out, encoder,lazyFetchCollection);
	}
	
	/**
	 * A null map is written like a skipped one, as a single int 0. Otherwise it writes int 1, int
	 * size, then, in keySet order, each 8-byte key followed by its value as encodeObject writes
	 * it.
	 */
	public static <T extends GeoPersistentObject> void encodeObjectMap(Map<Long, T> collection, IoBuffer out, 
			CharsetEncoder encoder, boolean forceLazyFetch) {
		logger.debug("lazyFetchCollection=" + forceLazyFetch);
		if(forceLazyFetch || collection == null)
			lazyFetchObjectCollection(out);
		else{
			out.putInt(1); //For distinguishing of map from null
			out.putInt(collection.size());
			Iterator<Long> i = collection.keySet().iterator();
			while(i.hasNext()){
				Long k = i.next();
				T t = collection.get(k);
				out.putLong(k.longValue()); //Put key
				CodecUtils.encodeObject(t, out, encoder); //Put value
			}
		}
	}
	
	/**
	 * Puts entries into the caller's map; if a key repeats in the stream, the later value replaces
	 * the earlier one, as Map.put does.
	 */
	public static <T extends GeoPersistentObject> void decodeObjectMap(Map<Long, T> map, IoBuffer in, CharsetDecoder decoder) {
		logger.debug("decodeObjectMap");
		boolean flag = in.getInt() == 0;
		if(flag) return;
		else {
			if(map == null){
				throw new GeoException("You must provide a valid collection for me.");
			}
			int size = in.getInt();
			for (int i = 0; i < size; i++) {
				Long k = in.getLong(); //Get key
				@SuppressWarnings("unchecked")
				T v = (T)CodecUtils.decodeObject(in, decoder); //Get value
				map.put(k, v);
			}
		}
	}
	
	/*
	 * Map<Long, Integer>
	 */
	
	public static void encodeIntMap(Map<Long, Integer> collection, IoBuffer out, CharsetEncoder encoder) {
		logger.debug("encodeIntMap " + lazyFetchCollection);
		encodeIntMap(collection, out, encoder,lazyFetchCollection);
	}
	
	/**
	 * Uses the same layout as encodeObjectMap, except that each value is a plain 4-byte int; for
	 * example {9→3} takes 4 + 4 + 8 + 4 = 20 bytes.
	 */
	public static void encodeIntMap(Map<Long, Integer> collection, IoBuffer out, 
			CharsetEncoder encoder, boolean forceLazyFetch) {
		logger.debug("encodeIntMap " + forceLazyFetch);
		if(forceLazyFetch || collection == null)
			lazyFetchObjectCollection(out);
		else{
			out.putInt(1); //For distinguishing of map from null
			out.putInt(collection.size());
			Iterator<Long> i = collection.keySet().iterator();
			while(i.hasNext()){
				Long k = i.next();
				Integer v = collection.get(k);
				out.putLong(k.longValue()); //Put key
				out.putInt(v.intValue()); //Put value
			}
		}
	}

	/**
	 * Reads encodeIntMap's layout into the caller's map, with the same flag and null-target rules
	 * as decodeObjectMap.
	 */
	public static void decodeIntMap(Map<Long, Integer> map, IoBuffer in, CharsetDecoder decoder) {
		logger.debug("decodeObjectMap");
		boolean flag = in.getInt() == 0;
		if(flag) return;
		else {
			if(map == null){
				throw new GeoException("You must provide a valid collection for me.");
			}
			int size = in.getInt();
			for (int i = 0; i < size; i++) {
				Long k = in.getLong(); //Get key
				Integer v = in.getInt(); //Get value	
				map.put(k, v);
			}
		}
	}
	
	/**
	 * Writes int 0 for null; otherwise int 1, the byte length, then the encoded bytes. Example:
	 * "ab" is 1, 2, then two bytes, 10 bytes in all; "" is 1, 0 and decodes back as an empty
	 * string, not null.
	 */
	public static void encodeString(IoBuffer out, String str, CharsetEncoder encoder){
		logger.debug("encodeString");
		expand(out);
		if(str == null) {
			out.putInt(0);
		}else{
			out.putInt(1);
			try {
				// The length counts encoded bytes rather than chars, because decodeString reads
				// exactly that many bytes; a non-ASCII char can take several bytes in UTF-8.
				int len = str.getBytes(encoder.charset().name()).length;
				// Makes room for the length field and the string bytes before writing them.
				expand(out,len+4);
				out.putInt(len);
				if(len > 0){
					out.putString(str, encoder);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				throw new GeoException(e.getMessage());
			} catch (CharacterCodingException e) {
				e.printStackTrace();
				throw new GeoException(e.getMessage());
			}
		}
	}
	
	public static String decodeString(IoBuffer in, CharsetDecoder decoder){
		logger.debug("decodeString");
		String s = null;
		boolean flag = in.getInt() == 0;
		if(flag) {
			s = null;
		} else {
			int len = in.getInt();
			// A present string of length 0 decodes as the empty string; only the 0 flag yields
			// null.
			s = "";
			if(len > 0){
				try {
					s = in.getString(len, decoder);
				} catch (CharacterCodingException e) {
					e.printStackTrace();
					throw new GeoException(e.getMessage());
				}
			}
		}
		return s;
	}
	
	/**
	 * Writes the flag, then milliseconds since the epoch as a long: 12 bytes for a date, 4 bytes
	 * for null.
	 */
	public static void encodeDate(Date date, IoBuffer out){
		logger.debug("encodeDate");
		expand(out);
		if(date == null) 
			out.putInt(0);
		else{
			out.putInt(1); //For reference of decoding
			out.putLong(date.getTime());
		}
	}
	
	public static Date decodeDate(IoBuffer in){
		logger.debug("decodeDate");
		boolean flag = in.getInt() == 0;
		return flag ? null : new Date(in.getLong());
	}
	
	/**
	 * Writes the length and then the bytes, with no separate flag; null and an empty array both
	 * become length 0, which decodeByteArray returns as null.
	 */
	public static void encodeByteArray(IoBuffer out, byte[] buffer) {
		logger.debug("encodeByteArray");
		expand(out);
		if (buffer == null || buffer.length == 0)
			out.putInt(0);
		else{
			out.putInt(buffer.length);
			out.put(buffer);
		}
	}
	
	public static byte[] decodeByteArray(IoBuffer in, CharsetDecoder decoder){
		logger.debug("decodeByteArray");
		byte[] buffer = null;
		int length = in.getInt();
		if(length > 0){
			buffer = new byte[length];
			in.get(buffer);
		}
		return buffer;
	}
	
	/**
	 * MINA writes the constant's ordinal, so both ends must declare the enum's constants in the
	 * same order.
	 */
	public static void encodeEnum(Enum t, IoBuffer out){
		logger.debug("encodeEnum");
		expand(out);
		if(t == null) {
			out.putInt(0);
		}else{
			out.putInt(1);
			out.putEnum(t);
		}
	}
	

	/**
	 * The class tells MINA which enum the stored ordinal belongs to.
	 */
	public static <T extends Enum<T>> T decodeEnum(IoBuffer in, Class<T> clazz){
		logger.debug("decodeEnum");
		boolean flag = in.getInt() == 0;
		return flag ? null : in.getEnum(clazz);
	}
	
	/**
	 * After the flag, MINA writes the set in terms of ordinals, so constant order matters here
	 * too.
	 */
	public static <T extends Enum<T>> void encodeEnumSet(Set<T> enumSet, IoBuffer out){
		logger.debug("encodeEnumSet");
		expand(out);
		if(enumSet == null) {
			out.putInt(0);
		}else{
			out.putInt(1);
			out.putEnumSet(enumSet);
		}
	}
	
	public static <T extends Enum<T>> Set<T> decodeEnumSet(IoBuffer in, Class<T> enumType){
		logger.debug("decodeEnumSet");
		boolean flag = in.getInt() == 0;
		return flag ? null : in.getEnumSet(enumType);
	}
	
	/**
	 * run-time information, just a class name.
	 * @param out
	 * @param cn class name
	 */
	public static final void encodeRTInfo(IoBuffer out, String cn, CharsetEncoder encoder){
		// The name written here is later passed to Class.forName, so it must be a class the
		// reading side can load.
		logger.debug("encodeRTInfo, The run time class name is " + cn);
		expand(out);
		encodeString(out, cn, encoder);
	}
	
	/**
	 * Used to decode run time class information.
	 * @param in
	 * @return a java class name
	 */
	public static final String decodeRTInfo(IoBuffer in, CharsetDecoder decoder){
		logger.debug("decodeRTInfo");
		String className = decodeString(in, decoder);
		return className;
	}
	
	/**
	 * Whenever 512 or fewer bytes remain, grows the buffer so that at least 512 bytes lie past the
	 * position; this runs before small fixed-size writes.
	 */
	private static final void expand(IoBuffer out){
		logger.debug("IoBuffer remaining " + out.remaining());
		if(out.remaining() <= 512){
			logger.debug("expand " + 512);
			out.expand(512);
		}
	}
	
	/**
	 * Same idea with a caller-given size: if no more than that many bytes remain, the buffer grows
	 * to leave at least that much room.
	 */
	private static final void expand(IoBuffer out, int expand){
		logger.debug("request IoBuffer " + expand);
		if(out.remaining() <= expand){
			logger.debug("expand " + expand);
			out.expand(expand);
		}
	}
	
}
