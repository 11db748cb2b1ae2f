/*
 * Persistent scenic-spot entry holding a city, name, location, address, price, stars, booking
 * constraints, agent, picture and detail URLs, and a list of Ticket items cascaded with it.
 * encode2 writes these after the GeoPersistentObject state in a fixed order that decode reads
 * back, and the Gps location and the ticket list go through CodecUtils object helpers.
 * getAbstract2 condenses an entry into a SceneryTicketAbstract for summary lists. Equality and
 * hashing rest on the name alone, ignoring case.
 */
package com.solvoria.interface2.tourism;

import com.solvoria.common.ObjectType;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.apache.mina.core.buffer.IoBuffer;
import org.hibernate.annotations.Index;
import org.hibernate.validator.NotNull;

/** 
 * 景区门票类
 * */
@Entity
public class SceneryTicket extends GeoPersistentObject {
	
	public final static int VERSION = 1;
	
	/**
	 * 城市名称
	 * */
	@Index(name="Idx_St_City")
	@NotNull
	private String city;
	
	@NotNull
	private String name;
	
	@NotNull
	private Gps location;

	@NotNull
	private String address;
	
	/**
	 * 门票价格
	 */
	@NotNull
	private int price;
	
	/**
	 * 星级
	 * */
	private int stars;
	
	/**
	 * 预定限制
	 */
	@Column(length=1000)
	private String constraints;
	
	/**
	 * 门票代理商
	 */
	private String ticketAgent;
	
	/**
	 * 景区的图片url
	 */
	private String pictureUrl;
	
	/**
	 * 景区的详情url
	 */
	private String detailUrl;
	
	/**
	 * 门票列表
	 */
	@OneToMany(cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	private List<Ticket> tickets = new ArrayList<Ticket>();
	
	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
		CodecUtils.encodeString(out, name, encoder);
		CodecUtils.encodeString(out, address, encoder);
		CodecUtils.encodeString(out, city, encoder);
		// The location goes through the generic object codec, so decode has to cast the result
		// back to Gps.
		CodecUtils.encodeObject(location, out, encoder);
		out.putInt(price);
		out.putInt(stars);
		CodecUtils.encodeString(out, constraints, encoder);
		CodecUtils.encodeString(out, ticketAgent, encoder);
		CodecUtils.encodeString(out, pictureUrl, encoder);
		CodecUtils.encodeString(out, detailUrl, encoder);
		// Tickets come last, and decode fills the existing tickets list from the collection
		// written here.
		CodecUtils.encodeObjectCollection(tickets, out, encoder, false);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
		name = CodecUtils.decodeString(in, decoder);
		address = CodecUtils.decodeString(in, decoder);
		city = CodecUtils.decodeString(in, decoder);
		location = (Gps)CodecUtils.decodeObject(in, decoder);
		price = in.getInt();
		stars = in.getInt();
		constraints = CodecUtils.decodeString(in, decoder);
		ticketAgent = CodecUtils.decodeString(in, decoder);
		pictureUrl = CodecUtils.decodeString(in, decoder);
		detailUrl = CodecUtils.decodeString(in, decoder);
		CodecUtils.decodeObjectCollection(tickets, in, decoder);
	}

	public SceneryTicket() {
		// Every new entry is tagged E_SceneryTicket.
		super.setObjectType(ObjectType.E_SceneryTicket);
	}
	
	@Override
	public String toString() {
		// Prints as city,name, for example Hangzhou,West Lake.
		return city + "," + name;
	}
	
	/**
	 * Builds a summary with the name, id, picture URL, price and stars. The object type travels as
	 * the byte of the enum's ordinal, and the distance is left at its default of 0 for the caller
	 * to fill.
	 */
	public SceneryTicketAbstract getAbstract2() {
		SceneryTicketAbstract abstrct = new SceneryTicketAbstract();
		abstrct.setName(name);
		abstrct.setObjectId(getId());
		abstrct.setObjectType((byte)getObjectType().ordinal());
		abstrct.setPicUrl(pictureUrl);
		abstrct.setPrice(price);
		abstrct.setStars(stars);
		return abstrct;
	}
	
	public void copy(SceneryTicket ss){
		super.copy(ss);
		this.name = ss.name;
		this.address = ss.address;
		this.city = ss.city;
		this.location = ss.location;
		this.price = ss.price;
		this.stars = ss.stars;
		this.constraints = ss.constraints;
		this.ticketAgent = ss.ticketAgent;
		this.pictureUrl = ss.pictureUrl;
		this.detailUrl = ss.detailUrl;
		// The tickets list keeps its own identity: its contents are replaced rather than the field
		// pointing at the list from ss, so later changes to either list do not affect the other.
		this.tickets.clear();
		this.tickets.addAll(ss.tickets);
	}
	
	@Override
	public boolean equals(Object o){
		// An entry is equal to itself. Any object that is not a SceneryTicket, including null, is
		// unequal. Otherwise names are compared ignoring case, so West Lake and west lake match.
		// name must be non-null here.
		boolean result = true;
		if (this == o){
			result = true;
		} else if (!(o instanceof SceneryTicket)){
			result = false;
		} else {
			SceneryTicket ss = (SceneryTicket)o;
			if (!this.name.equalsIgnoreCase(ss.name)) {
				result = false;
			}
		}
		return result;
	}
	
	@Override
	public int hashCode(){
		// Hashes the name case-insensitively, matching equals.
		return this.name == null ? 0 : this.name.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
	}
	
	/**
	 * Replaces the contents of the held list instead of storing list itself; a null list leaves
	 * tickets empty.
	 */
	public void setTickets(List<Ticket> list) {
		this.tickets.clear();
		if (list != null) {
			this.tickets.addAll(list);
		}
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

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getStars() {
		return stars;
	}

	public void setStars(int stars) {
		this.stars = stars;
	}

	public String getConstraints() {
		return constraints;
	}

	public void setConstraints(String constraints) {
		this.constraints = constraints;
	}

	public String getTicketAgent() {
		return ticketAgent;
	}

	public void setTicketAgent(String ticketAgent) {
		this.ticketAgent = ticketAgent;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String url) {
		// Appends the refid fragment only when the URL does not already end with it, so setting
		// the same URL twice never adds it twice. url must be non-null.
		if(!url.endsWith("#refid=REFID_PLACEHOLDER"))this.detailUrl = url+"#refid=REFID_PLACEHOLDER";//追加refid参数
		else this.detailUrl = url;
	}

	/**
	 * Returns the live list, so edits made through it change this entry's tickets.
	 */
	public List<Ticket> getTickets() {
		return tickets;
	}
	
}
