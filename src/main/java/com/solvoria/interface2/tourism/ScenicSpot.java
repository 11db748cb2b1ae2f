/*
 * Holds one scenic spot as a persisted entity and carries it across the wire. encode2 writes the
 * superclass part and then each spot field in a fixed order, and decode reads them back in that
 * same order, so the two must change together. getAbstract2 builds a lighter SSAbstract from the
 * name, introduction, stars, id, type and first picture. Equality and hashing rest only on the
 * name, compared without regard to case.
 */
package com.solvoria.interface2.tourism;

import com.solvoria.common.ObjectType;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;

import org.apache.mina.core.buffer.IoBuffer;
import org.hibernate.annotations.Index;
import org.hibernate.validator.NotNull;

/**
 * 景点信息
 */
@Entity
public class ScenicSpot extends GeoPersistentObject{
	
	public static final int VERSION =1;
	
	
	/**
	 * 景点名称
	 */
	@NotNull
	private String name;
	/**
	 * 城市
	 */
	@Index(name="Idx_Scenic_City")
	@NotNull
	private String city;
	/**
	 * 景点介绍
	 */
	@Column(length=400)
	private String introduction;
	/**
	 * 景点地址
	 */
	private String address;
	/**
	 * 联系方式
	 */
	private String contact;
	/**
	 * 游玩指南：门票，开放时间，争取游玩建议等
	 */
	@Column(length=400)
	private String ticket;
	private String open;
	/**
	 * 几星级
	 */
	private int stars;
	/**
	 * 地理坐标
	 */
	private Gps location;
	/**
	 * 景点图片链接（URL）
	 */
	@ElementCollection(fetch=FetchType.EAGER)
	private List<String> pictureURLs = new ArrayList<String>();
	
	private String scenicTypes;
	
	/**
	 * 详情链接
	 */
	@NotNull
	private String detailURL;
	
	/**
	 * Tags every new instance with its object type, which getAbstract2 later turns into a byte
	 * through the enum ordinal.
	 */
	public ScenicSpot() {
		super.setObjectType(ObjectType.E_ScenicSpot);
	}
	
	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		// The superclass fields go first, and the order below, with introduction ahead of city, is
		// the wire layout that decode mirrors field by field.
		super.encode2(out, encoder);
		CodecUtils.encodeString(out, name, encoder);
		CodecUtils.encodeString(out, introduction, encoder);
		CodecUtils.encodeString(out, city, encoder);
		CodecUtils.encodeString(out,address, encoder);
		CodecUtils.encodeString(out,contact, encoder);
		CodecUtils.encodeString(out,ticket,encoder);
		CodecUtils.encodeString(out,open,encoder);
		out.putInt(stars);
		CodecUtils.encodeObject(location, out, encoder);
		CodecUtils.encodeString(out, scenicTypes, encoder);
		CodecUtils.encodeStringCollection(pictureURLs, out, encoder);
		CodecUtils.encodeString(out, detailURL, encoder);
	}
	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
		name = CodecUtils.decodeString(in, decoder);
		introduction = CodecUtils.decodeString(in, decoder);
		city = CodecUtils.decodeString(in, decoder);
		address = CodecUtils.decodeString(in, decoder);
		contact = CodecUtils.decodeString(in, decoder);
		ticket = CodecUtils.decodeString(in, decoder);
		open = CodecUtils.decodeString(in, decoder);
		stars = in.getInt();
		location = (Gps)CodecUtils.decodeObject(in, decoder);
		scenicTypes = CodecUtils.decodeString(in, decoder);
		CodecUtils.decodeStringCollection(pictureURLs, in, decoder);
		detailURL = CodecUtils.decodeString(in, decoder);
	}
	@Override
	public String toString() {
		return city+","+name;
	}
	
	/**
	 * Copies only summary fields; the picture link is set only when the list has at least one
	 * entry, so a spot with no pictures leaves it at the abstract's default.
	 */
	public SSAbstract getAbstract2(){
		SSAbstract abstrct = new SSAbstract();
		abstrct.setIntroduction(introduction);
		abstrct.setName(name);
		abstrct.setStars(stars);
		abstrct.setObjectId(this.getId());
		abstrct.setObjectType((byte)this.getObjectType().ordinal());
		if(pictureURLs!=null&&pictureURLs.size()>0){
			abstrct.setPicUrl(pictureURLs.get(0));
		}
		return abstrct;
	}
	
	/**
	 * Assigns each field by reference, so location and pictureURLs become the same objects in both
	 * spots, and a later addPictureURL on one shows up in the other.
	 */
	public void copy(ScenicSpot ss){
		super.copy(ss);
		this.name = ss.name;
		this.introduction = ss.introduction;
		this.city = ss.city;
		this.address = ss.address;
		this.contact = ss.contact;
		this.ticket = ss.ticket;
		this.open = ss.open;
		this.stars = ss.stars;
		this.location = ss.location;
		this.scenicTypes = ss.scenicTypes;
		this.pictureURLs = ss.pictureURLs;
		this.detailURL = ss.detailURL;
	}
	
	@Override
	public boolean equals(Object o){
		// Two spots are equal when they are the same object, or both are ScenicSpot with names
		// equal ignoring case; city and the other fields are not compared, so same-named spots in
		// two cities count as one.
		boolean z = true;
		if(this!=o){
			if(!(o instanceof ScenicSpot)){
				z = false;
			}else if(!name.equalsIgnoreCase(((ScenicSpot)o).name)){
				z= false;
			}
			
		}
		return z;
	}
	
	@Override
	public int hashCode(){
		// Upper- then lower-casing in the root locale folds the name the way equalsIgnoreCase
		// compares it, so "ABC" and "abc" hash alike; a null name hashes to 0.
		return name==null ? 0 : name.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
	}
	public void addPictureURL(String picUrl) {
		if(picUrl!=null){
			int dot = picUrl.lastIndexOf('.');
			if(dot>0&&dot<picUrl.length()-1){
				String filename = picUrl.substring(0, dot);
				String extention = picUrl.substring(dot);
				String s; 
				// 去掉缩略图后缀 "_s"/"_S"，保存原图链接
				if(filename.endsWith("_s")||filename.endsWith("_S")){
					s = (filename.substring(0, filename.length()-2)+extention);
				}else{
					s = picUrl;
				}
				pictureURLs.add(s);
			}
		}		
	}
	/**
	 * Refills the existing list in place rather than replacing it, so the field keeps the same
	 * list object; null just empties it.
	 */
	public void setPictureURLs(List<String> pictureURLs) {
		this.pictureURLs.clear();
		if(pictureURLs!=null){
			this.pictureURLs.addAll(pictureURLs);
		}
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
	public String getIntroduction() {
		return introduction;
	}
	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getContact() {
		return contact;
	}
	public void setContact(String contact) {
		this.contact = contact;
	}
	public String getTicket() {
		return ticket;
	}
	public void setTicket(String ticket) {
		this.ticket = ticket;
	}
	public String getOpen() {
		return open;
	}
	public void setOpen(String open) {
		this.open = open;
	}
	public int getStars() {
		return stars;
	}
	public void setStars(int stars) {
		this.stars = stars;
	}
	public Gps getLocation() {
		return location;
	}
	public void setLocation(Gps location) {
		this.location = location;
	}
	
	/**
	 * Returns the live list, so a caller that changes it changes this spot.
	 */
	public List<String> getPictureURLs() {
		return pictureURLs;
	}

	public String getScenicTypes() {
		return scenicTypes;
	}

	public void setScenicTypes(String types) {
		this.scenicTypes = types;
	}
	public String getDetailURL() {
		return detailURL;
	}
	public void setDetailURL(String detailURL) {
		this.detailURL = detailURL;
	}
	
	
	
}
