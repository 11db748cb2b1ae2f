/*
 * Persistent hotel room type that holds a name, prices, descriptive texts, booking rules, a
 * guarantee code with a hold time, and a sale status byte. encode2 and decode move every field
 * through an IoBuffer in one fixed sequence after the GeoPersistentObject state, so the two must
 * stay in step. reset clears only the price, booking and guarantee fields and marks the room
 * unavailable, leaving the descriptive texts and codes in place. isGuaranteeNeededSofar reads
 * guaranteeCode and holdTime to decide whether a booking needs a guarantee, and equals and
 * hashCode are keyed on the persistent id and roomTypeCode.
 */
package com.solvoria.interface2.tourism;

import com.solvoria.common.ObjectType;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Calendar;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.apache.mina.core.buffer.IoBuffer;
import org.hibernate.validator.NotNull;

/** 
 * 酒店房间信息类
 * 【接口相关类】
 * */
@Entity
public class OtaGuestRoom extends GeoPersistentObject {
	public final static int VERSION = 1;
	/** 订单可以订上 **/
	public final static byte AVAILABLE_FOR_SALE = 0;
	/** 订单无法订 **/
	public final static byte UNAVAILABLE_FOR_SALE = -1;
	
	/**
	 * 房型名称。
	 */
	@NotNull
	private String name;
	/**
	 * 房间价格
	 * */
	private int price;
	/**
	 * 零售价格
	 */
	private int retailPrice;
	/**
	 * 设施。
	 */
	@Column(length = 0xffffff)
	private String amenities;
	/**
	 * 特点
	 * */
	@Column(length = 0xffffff)
	private String features;
	/** 描述 */
	@Column(length = 0xffffff)
	private String description;
	/** 房型的类别 */
	@Column(length = 0xffffff)
	private String typeRoom;
	/** 房型编码 */
	@NotNull
	private String roomTypeCode;
	/**
	 * 预订规则描述
	 * */
	private String bookingRules;
	
	/**
	 * 优惠内容及条款
	 * */
	private String promotions;
	
	/**
	 * 是否含餐
	 * */
	private boolean mealsIncluded;
	
	/**
	 * 担保规则
	 * */
	private byte guaranteeCode;
	/**
	 * 保留时间，担保规则为3时用来判断是否需要担保
	 * */
	private Date holdTime;
	
	/**
	 * 可销售/不可销售
	 * */
	private byte status;
	
	public OtaGuestRoom()
	{
		// New rooms carry ObjectType.E_Other as their object type.
		super.setObjectType(ObjectType.E_Other);
	}
	
	/**
	 * Clears price, booking and guarantee data so the room can be filled again. Name, amenities,
	 * features, description, typeRoom and roomTypeCode are left untouched. The status ends as
	 * UNAVAILABLE_FOR_SALE rather than 0, so a reset room is not offered for sale until its status
	 * is set again.
	 */
	public void reset()
	{
		this.price = 0;
		this.retailPrice = 0;
		this.bookingRules=null;
		this.promotions=null;
		this.mealsIncluded=false;
		this.guaranteeCode=0;
		this.holdTime=null;
		this.status = OtaGuestRoom.UNAVAILABLE_FOR_SALE;
	}
	
	@Override
	public void encode2(IoBuffer out,CharsetEncoder encoder){
		super.encode2(out, encoder);
		CodecUtils.encodeString(out, this.name, encoder);
		out.putInt(price);
		out.putInt(retailPrice);
		CodecUtils.encodeString(out, this.amenities, encoder);
		CodecUtils.encodeString(out, this.features, encoder);
		CodecUtils.encodeString(out, this.description, encoder);
		CodecUtils.encodeString(out, this.typeRoom, encoder);
		CodecUtils.encodeString(out, this.roomTypeCode, encoder);
		CodecUtils.encodeString(out, this.bookingRules, encoder);
		CodecUtils.encodeString(out, this.promotions, encoder);
		// The flag goes out as a single byte: 1 for true, 0 for false.
		out.put( (byte)( (this.mealsIncluded) ? 1 : 0));
		out.put(this.guaranteeCode);
		// holdTime is written with CodecUtils.encodeDate, which must pair with decodeDate at the
		// same position in decode.
		CodecUtils.encodeDate(this.holdTime, out);
		out.put(this.status);
	}
	
	@Override
	public void decode(IoBuffer in,CharsetDecoder decoder){
		super.decode(in, decoder);
		this.name = CodecUtils.decodeString(in, decoder);
		this.price = in.getInt();
		this.retailPrice = in.getInt();
		this.amenities = CodecUtils.decodeString(in, decoder);
		this.features = CodecUtils.decodeString(in, decoder);
		this.description = CodecUtils.decodeString(in, decoder);
		this.typeRoom = CodecUtils.decodeString(in, decoder);
		this.roomTypeCode = CodecUtils.decodeString(in, decoder);
		this.bookingRules = CodecUtils.decodeString(in, decoder);
		this.promotions = CodecUtils.decodeString(in, decoder);
		// Only the byte 1 reads as true; any other value, not just 0, gives false.
		this.mealsIncluded = (in.get()==1) ? true : false;
		this.guaranteeCode = in.get();
		this.holdTime = CodecUtils.decodeDate(in);
		this.status = in.get();
	}

	/**
	 * Returns whether a booking still needs a guarantee. Code 0 never needs one, while codes 1 and
	 * 4, and any code not handled below, always do. Code 3 needs one only when holdTime is not
	 * after the latest arrival time. For example, a holdTime of 18:00 with an arrival of 17:00
	 * gives false, because the room is held past arrival; an arrival of 19:00 gives true. For code
	 * 3, holdTime must be set.
	 */
	public boolean isGuaranteeNeededSofar(Date latestArrivalTime) {
		boolean result = true;
		if (guaranteeCode == 0) {			
			result = false;
		} else if (guaranteeCode == 4 || 
					guaranteeCode == 1) {
			//do nothing
		} else if (guaranteeCode == 3) {
			// A null arrival time is compared as the current moment.
			if (latestArrivalTime == null) {
				latestArrivalTime = Calendar.getInstance().getTime();
			}
			if (holdTime.getTime() > latestArrivalTime.getTime()) {
				result = false;
			}
		}
		return result;
	}
	
	public void copy(OtaGuestRoom r){
		// Fields are assigned directly, so holdTime ends up as the same Date instance in both
		// rooms.
		super.copy(r);
		this.name = r.name;
		this.price = r.price;
		this.retailPrice = r.retailPrice;
		this.amenities = r.amenities;
		this.features = r.features;
		this.description = r.description;
		this.typeRoom = r.typeRoom;
		this.roomTypeCode = r.roomTypeCode;
		this.bookingRules = r.bookingRules;
		this.promotions = r.promotions;
		this.mealsIncluded = r.mealsIncluded;
		this.guaranteeCode = r.guaranteeCode;
		this.holdTime = r.holdTime;
		this.status = r.status;
	}
	
	/**
	 * Two rooms are equal when they are the same object, or share both a persistent id and a room
	 * type code, so equal rooms hash alike. roomTypeCode must be non-null here.
	 */
	@Override
	public boolean equals(Object o){
		boolean result = false;
		if (this == o){
			result = true;
		} else if (o instanceof OtaGuestRoom){
			OtaGuestRoom r = (OtaGuestRoom)o;
			if (this.getPersistentId()==r.getPersistentId() 
					&& this.roomTypeCode.equals(r.roomTypeCode)){
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public int hashCode(){
		// Hashes only roomTypeCode, which must be non-null. Rooms with the same code but different
		// ids share a hash value but stay unequal.
		return this.roomTypeCode.hashCode();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getAmenities() {
		return amenities;
	}

	public void setAmenities(String amenities) {
		this.amenities = amenities;
	}

	public String getFeatures() {
		return features;
	}

	public void setFeatures(String features) {
		this.features = features;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTypeRoom() {
		return typeRoom;
	}

	public void setTypeRoom(String typeRoom) {
		this.typeRoom = typeRoom;
	}

	public String getRoomTypeCode() {
		return roomTypeCode;
	}

	public void setRoomTypeCode(String roomTypeCode) {
		this.roomTypeCode = roomTypeCode;
	}

	public int getRetailPrice() {
		return retailPrice;
	}

	public void setRetailPrice(int retailPrice) {
		this.retailPrice = retailPrice;
	}

	public String getBookingRules() {
		return bookingRules;
	}

	public void setBookingRules(String bookingRules) {
		this.bookingRules = bookingRules;
	}

	public String getPromotions() {
		return promotions;
	}

	public void setPromotions(String promotions) {
		this.promotions = promotions;
	}

	public boolean isMealsIncluded() {
		return mealsIncluded;
	}

	public void setMealsIncluded(boolean mealsIncluded) {
		this.mealsIncluded = mealsIncluded;
	}

	public byte getGuaranteeCode() {
		return guaranteeCode;
	}

	public void setGuaranteeCode(byte guaranteeCode) {
		this.guaranteeCode = guaranteeCode;
	}

	public Date getHoldTime() {
		return holdTime;
	}

	public void setHoldTime(Date holdTime) {
		this.holdTime = holdTime;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}
}
