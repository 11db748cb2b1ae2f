/*
 * Holds one ticket sales point for train, air or ship tickets as a persisted entity. encode2
 * writes the superclass part and then name, address, xian, city, location, kind, contact and open,
 * and decode reads them back in that order; kind is written without the charset encoder.
 * getAbstract2 reduces an agent to a TicketAgentAbstract, and equals and hashCode compare only the
 * name, ignoring case.
 */
package com.solvoria.interface2.tourism;

import com.solvoria.common.ObjectType;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Locale;

import javax.persistence.Entity;

import org.apache.mina.core.buffer.IoBuffer;
import org.hibernate.annotations.Index;
import org.hibernate.validator.NotNull;

/**
 * 代售点
 *
 */
@Entity
public class TicketAgent extends GeoPersistentObject {
	public static final int VERSION=1;
	
	/**
	 * The kind of tickets sold at the point, stored in kind and sent through encodeEnum.
	 */
	public enum Kind {
		E_Train, E_Airline, E_Ship
	}
	
	
	@NotNull
	private String name;
	@NotNull
	private String address;
	/**
	 * 所属行政区县
	 */
	private String xian;
	/**
	 * 所属城市
	 */
	@NotNull
	@Index(name="Idx_ta_City")
	private String city;
	@NotNull
	private Gps location;
	@NotNull
	private Kind kind;
	/**
	 * 联系方式
	 */
	private String contact;
	/**
	 * 营业时间
	 */
	private String open;
	
	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
		CodecUtils.encodeString(out, name, encoder);
		CodecUtils.encodeString(out, address, encoder);
		CodecUtils.encodeString(out, xian, encoder);
		CodecUtils.encodeString(out, city, encoder);
		CodecUtils.encodeObject(location, out, encoder);
		CodecUtils.encodeEnum(kind, out);
		CodecUtils.encodeString(out, contact, encoder);
		CodecUtils.encodeString(out, open, encoder);
	}
	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
		name = CodecUtils.decodeString(in, decoder);
		address = CodecUtils.decodeString(in, decoder);
		xian = CodecUtils.decodeString(in, decoder);
		city = CodecUtils.decodeString(in, decoder);
		location = (Gps)CodecUtils.decodeObject(in, decoder);
		kind = CodecUtils.decodeEnum(in, Kind.class);
		contact = CodecUtils.decodeString(in, decoder);
		open = CodecUtils.decodeString(in, decoder);
	}
	
	public TicketAgent(){
		super.setObjectType(ObjectType.E_TicketAgent);
	}
	@Override
	public String toString() {
		// Joins the fields with commas: city "C", xian "X" and name "N" start the text as
		// "C,X,N,". location must be set, since its toString is called directly.
		return city+","+xian+","+name+","+address +","+location.toString() +","+contact+","+open+","+kind;
	}
	public TicketAgentAbstract getAbstract2(){
		TicketAgentAbstract abstrct = new TicketAgentAbstract();
		abstrct.setName(name);
		// Uses getPersistentId for the object id and leaves distanceInMeters at 0.
		abstrct.setObjectId(this.getPersistentId());
		abstrct.setObjectType((byte)this.getObjectType().ordinal());
		abstrct.setAddress(this.address);
		return abstrct;
	}
	
	public void copy(TicketAgent ta){
		// Copies by reference, so location is the same Gps object in both agents.
		super.copy(ta);
		name = ta.name;
		address = ta.address;
		xian = ta.xian;
		city = ta.city;
		contact = ta.contact;
		kind = ta.kind;
		location = ta.location;
		open = ta.open;
	}
	@Override
	public boolean equals(Object o){
		// Equal when it is the same object, or another TicketAgent whose name matches ignoring
		// case; address, city and kind are ignored, so same-named agents in different cities are
		// equal.
		boolean z = true;
		if(this!=o){
			if(!(o instanceof TicketAgent)){
				z = false;
			}else if(!name.equalsIgnoreCase(((TicketAgent)o).name)){
				z= false;
			}
			
		}
		return z;
	}
	@Override
	public int hashCode(){
		// Case folding in the root locale keeps hashes consistent with equalsIgnoreCase.
		return name.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getXian() {
		return xian;
	}
	public void setXian(String xian) {
		this.xian = xian;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public Gps getLocation() {
		return location;
	}
	public void setLocation(Gps location) {
		this.location = location;
	}
	public Kind getKind() {
		return kind;
	}
	public void setKind(Kind kind) {
		this.kind = kind;
	}
	public String getContact() {
		return contact;
	}
	public void setContact(String contact) {
		this.contact = contact;
	}
	public String getOpen() {
		return open;
	}
	public void setOpen(String open) {
		this.open = open;
	}
}
