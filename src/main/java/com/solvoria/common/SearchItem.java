/*
 * One search hit that can be sent over MINA: object type, object id, name and the list of matched
 * strings, written and read in that order.
 */
package com.solvoria.common;

import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 这个类管理可以序列化的检索结果
 *
 */
public class SearchItem implements ICodecable{

	private ObjectType type;
	private Long objectId;
	private String name;
	private List<String> matches = new ArrayList<String>();
	
	public SearchItem(){
	}
	
	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {

		CodecUtils.encodeEnum(type, out);
		// objectId is a Long that is unboxed here, so a null id throws NullPointerException after
		// the type has been written.
		out.putLong(objectId);
		CodecUtils.encodeString(out,name,encoder);
		CodecUtils.encodeStringCollection(matches,out,encoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {

		type = CodecUtils.decodeEnum(in,ObjectType.class);
		objectId = in.getLong();
		name = CodecUtils.decodeString(in,decoder);
		
		CodecUtils.decodeStringCollection(matches,in,decoder);
	}
	
	public void merge(SearchItem item){
		// Only a hit with the same type and an equal id is merged; its matches are appended with
		// duplicates kept, so [a] merged with [a, b] gives [a, a, b].
		if( this.type == item.type && Objects.equals(this.objectId, item.objectId) ){
			matches.addAll(item.matches);
		}
	}
	
	@Override
	public boolean equals(Object object){
		if( object == this )
			return true;
		else if( !(object instanceof SearchItem) )
			return false;
		else{
			SearchItem item = (SearchItem)object;
			// Equality and hashCode use only the id and ignore the type, so hits of two types that
			// share an id count as equal; a null id throws here.
			return ( this.objectId.longValue() == item.objectId.longValue() );
		}
	}
	
	@Override
	public int hashCode(){
		return this.objectId.hashCode();
	}

	public ObjectType getType() {
		return type;
	}

	public void setType(ObjectType type) {
		this.type = type;
	}

	public Long getObjectId() {
		return objectId;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getMatches() {
		return matches;
	}

	public void setMatches(List<String> matches) {
		this.matches = matches;
	}
	
}
