/*
 * Keeps an OTA hotel with its guest rooms, both as a persistent entity and as a binary message.
 * encode2 and decode move the same fields through CodecUtils on a MINA IoBuffer in one fixed
 * order, base part first, so each must change together with the other. The guest rooms are loaded
 * eagerly with the hotel, and the list is handed out live rather than replaced, so callers edit
 * the hotel's own rooms. The constructor sets the object type, so an instance built empty before
 * decode already carries it.
 */
package com.solvoria.interface2.tourism;

import com.solvoria.common.ObjectType;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.apache.mina.core.buffer.IoBuffer;
import org.hibernate.validator.NotNull;

/** 
 * OTA酒店类，房型见 guestRooms
 * 【接口相关类】
 * */
@Entity
public class OtaHotel extends GeoPersistentObject {
	public final static int VERSION = 1;
	
	/** OTA的酒店编码 */
	@NotNull
	private String hotelCode;
	/** 酒店名称 */
	@NotNull
	private String name;
	/** 所在城市 */
	@NotNull
	private String city;
	/** 地址 */
	private String address;
	/** 介绍 */
	@Column(length = 0xffffff)
	private String introduction;
	/** 图片，多个图片URL以“,”分割 */
	@Column(length = 0xffffff)
	private String pictureUrls;
	/** 头像图片URL */
	private String headPhotoUrl;
	/** 评分 */
	private String evaluateScores;
	/** 推荐分 */
	private String recommendScores;
	/** 设施评分 */
	private String facilityRate;
	/** 周边环境评分 */
	private String surroundingRate;
	/** 服务评分 */
	private String serviceRate;
	/** 卫生评分 */
	private String cleanRate;
	/** 参考点，以“;”分割，每项为 “标题:内容” */
	@Column(length = 0xffffff)
	private String refPoints;
	/** 开业时间 */
	private String whenBuilt;
	/** 服务项目，以“;”分割 */
	@Column(length = 0xffffff)
	private String service;
	/** 所在GPS经纬度 */
	@Embedded
	private Gps location;
	/** 房型 */
	@OneToMany(fetch = FetchType.EAGER)
	private List<OtaGuestRoom> guestRooms = new ArrayList<OtaGuestRoom>();
	
	/**
	 * setObjectType takes the enum constant here, while OtaHotelAbstract passes the same
	 * constant's ordinal as a byte, so both kinds of object report one object type.
	 */
	public OtaHotel() {
		super.setObjectType(ObjectType.E_OTA_Hotel);
	}
	
	/**
	 * Wire order is base, sixteen strings in declaration order, location, then the guest rooms,
	 * always sent in full. decode must read in the same order.
	 */
	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		// The base part leads the message because decode calls super.decode before it reads any of
		// this class's fields.
		super.encode2(out, encoder);
		// The strings carry no tags, so position alone tells the reader which field a string
		// belongs to. A new field needs its encodeString and decodeString at the same place in
		// both methods, or every later field shifts by one.
		CodecUtils.encodeString(out, hotelCode, encoder);
		CodecUtils.encodeString(out, name, encoder);
		CodecUtils.encodeString(out, city, encoder);
		CodecUtils.encodeString(out, address, encoder);
		CodecUtils.encodeString(out, introduction, encoder);
		CodecUtils.encodeString(out, pictureUrls, encoder);
		CodecUtils.encodeString(out, headPhotoUrl, encoder);
		CodecUtils.encodeString(out, evaluateScores, encoder);
		CodecUtils.encodeString(out, recommendScores, encoder);
		CodecUtils.encodeString(out, facilityRate, encoder);
		CodecUtils.encodeString(out, surroundingRate, encoder);
		CodecUtils.encodeString(out, serviceRate, encoder);
		CodecUtils.encodeString(out, cleanRate, encoder);
		CodecUtils.encodeString(out, refPoints, encoder);
		CodecUtils.encodeString(out, whenBuilt, encoder);
		CodecUtils.encodeString(out, service, encoder);
		// Location goes through the generic object codec, not encodeString, and decode casts what
		// decodeObject returns back to Gps.
		CodecUtils.encodeObject(location, out, encoder);
		CodecUtils.encodeObjectCollection(guestRooms, out, encoder, false);
	}
	
	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		// The base fields are read first, matching super.encode2 at the head of encode2.
		super.decode(in, decoder);
		// Reads back in exactly encode2's order: hotelCode, name, city, address, introduction,
		// pictureUrls, headPhotoUrl, the five score and rate strings, refPoints, whenBuilt,
		// service.
		hotelCode = CodecUtils.decodeString(in, decoder);
		name = CodecUtils.decodeString(in, decoder);
		city = CodecUtils.decodeString(in, decoder);
		address = CodecUtils.decodeString(in, decoder);
		introduction = CodecUtils.decodeString(in, decoder);
		pictureUrls = CodecUtils.decodeString(in, decoder);
		headPhotoUrl = CodecUtils.decodeString(in, decoder);
		evaluateScores = CodecUtils.decodeString(in, decoder);
		recommendScores = CodecUtils.decodeString(in, decoder);
		facilityRate = CodecUtils.decodeString(in, decoder);
		surroundingRate = CodecUtils.decodeString(in, decoder);
		serviceRate = CodecUtils.decodeString(in, decoder);
		cleanRate = CodecUtils.decodeString(in, decoder);
		refPoints = CodecUtils.decodeString(in, decoder);
		whenBuilt = CodecUtils.decodeString(in, decoder);
		service = CodecUtils.decodeString(in, decoder);
		// If the stream holds some other type at this position, the cast throws a
		// ClassCastException rather than setting a wrong location.
		location = (Gps) CodecUtils.decodeObject(in, decoder);
		// The rooms are decoded into the existing list, not into a new one. Clearing it first
		// stops a reused hotel from keeping rooms from an earlier decode ahead of the new ones.
		guestRooms.clear();
		CodecUtils.decodeObjectCollection(guestRooms, in, decoder);
	}

	public String getHotelCode() {
		return hotelCode;
	}

	public void setHotelCode(String hotelCode) {
		this.hotelCode = hotelCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getPictureUrls() {
		return pictureUrls;
	}

	public void setPictureUrls(String pictureUrls) {
		this.pictureUrls = pictureUrls;
	}

	public String getHeadPhotoUrl() {
		return headPhotoUrl;
	}

	public void setHeadPhotoUrl(String headPhotoUrl) {
		this.headPhotoUrl = headPhotoUrl;
	}

	public String getEvaluateScores() {
		return evaluateScores;
	}

	public void setEvaluateScores(String evaluateScores) {
		this.evaluateScores = evaluateScores;
	}

	public String getRecommendScores() {
		return recommendScores;
	}

	public void setRecommendScores(String recommendScores) {
		this.recommendScores = recommendScores;
	}

	public String getFacilityRate() {
		return facilityRate;
	}

	public void setFacilityRate(String facilityRate) {
		this.facilityRate = facilityRate;
	}

	public String getSurroundingRate() {
		return surroundingRate;
	}

	public void setSurroundingRate(String surroundingRate) {
		this.surroundingRate = surroundingRate;
	}

	public String getServiceRate() {
		return serviceRate;
	}

	public void setServiceRate(String serviceRate) {
		this.serviceRate = serviceRate;
	}

	public String getCleanRate() {
		return cleanRate;
	}

	public void setCleanRate(String cleanRate) {
		this.cleanRate = cleanRate;
	}

	public String getRefPoints() {
		return refPoints;
	}

	public void setRefPoints(String refPoints) {
		this.refPoints = refPoints;
	}

	public String getWhenBuilt() {
		return whenBuilt;
	}

	public void setWhenBuilt(String whenBuilt) {
		this.whenBuilt = whenBuilt;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public Gps getLocation() {
		return location;
	}

	public void setLocation(Gps location) {
		this.location = location;
	}

	/**
	 * The live list, never null; callers take rooms out and put them back while merging rate
	 * plans.
	 */
	public List<OtaGuestRoom> getGuestRooms() {
		return guestRooms;
	}
}
