/*
 * Holds one local food or specialty product as a persisted entity and carries it across the wire.
 * encode2 writes the superclass part and then its own fields in a fixed order, and decode reads
 * them back in that order. getAbstract2 yields a SpecialtyAbstract with the description cut to 40
 * characters, and match sorts items into food or non-food by keywords in the category. Equality
 * and hashing use only the case-folded name.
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

@Entity
public class Specialty extends GeoPersistentObject{
	public static final int VERSION =1;
	/**
	 * 小吃
	 */
	public static final int TYPE_FOOD = 1;
	/**
	 * TYPE_ALL, TYPE_FOOD and TYPE_TECHAN are the values match accepts; any other number matches
	 * nothing.
	 */
	public static final int TYPE_TECHAN = 2;
	public static final int TYPE_ALL = 0;
	
	@NotNull
	private String name;
	@Column(length=1000)
	private String description;
	@NotNull
	@Index(name="Idx_Sp_City")
	private String shi;
	private String xian;
	private String category;
	private String province;
	private int popularity;
	/**
	 * 图片链接（URL）
	 */
	@ElementCollection(fetch=FetchType.EAGER)
	private List<String> pictureURLs = new ArrayList<String>();
	
	@NotNull
	private String detailURL;
	
	/**
	 * Tags every new instance with its object type, later sent as the abstract's type byte.
	 */
	public Specialty(){
		super.setObjectType(ObjectType.E_Specialty);
	}
	
	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		// Wire order is name, description, category, xian, shi, province, popularity, pictures,
		// detailURL, which differs from the declaration order; decode must read this same
		// sequence.
		super.encode2(out, encoder);
		CodecUtils.encodeString(out, name, encoder);
		CodecUtils.encodeString(out, description, encoder);
		CodecUtils.encodeString(out, category, encoder);
		CodecUtils.encodeString(out, xian, encoder);
		CodecUtils.encodeString(out, shi, encoder);
		CodecUtils.encodeString(out, province, encoder);
		out.putInt(popularity);
		
		CodecUtils.encodeStringCollection(pictureURLs, out, encoder);
		CodecUtils.encodeString(out, detailURL, encoder);
		
	}
	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
		name = CodecUtils.decodeString(in, decoder);
		description = CodecUtils.decodeString(in, decoder);
		category = CodecUtils.decodeString(in, decoder);
		xian = CodecUtils.decodeString(in, decoder);
		shi = CodecUtils.decodeString(in, decoder);
		province = CodecUtils.decodeString(in, decoder);
		popularity = in.getInt();
		
		CodecUtils.decodeStringCollection(pictureURLs, in, decoder);
		detailURL = CodecUtils.decodeString(in, decoder);
	}
	@Override
	public String toString() {
		return name;
	}
	public SpecialtyAbstract getAbstract2(){
		SpecialtyAbstract abstrct = new SpecialtyAbstract();
		// A 55-character description is cut to its first 40 characters; one of 40 or fewer, or
		// null, passes through unchanged.
		if(description!=null&&description.length()>40){
			abstrct.setDescription(description.substring(0,40));
		}else{
			abstrct.setDescription(description);
		}
		abstrct.setName(name);
		abstrct.setObjectId(this.getId());
		abstrct.setObjectType((byte)this.getObjectType().ordinal());
		abstrct.setPopularity(popularity);
		abstrct.setCategory(category);
		abstrct.setXian(xian);
		if(pictureURLs!=null&&pictureURLs.size()>0){
			abstrct.setPicUrl(pictureURLs.get(0));
		}
		return abstrct;
	}
	
	/**
	 * Copies fields by reference, so both objects share one pictureURLs list afterwards.
	 */
	public void copy(Specialty ss){
		super.copy(ss);
		this.name = ss.name;
		this.description = ss.description;
		this.xian = ss.xian;
		this.shi = ss.shi;
		this.category = ss.category;
		this.province = ss.province;
		this.popularity = ss.popularity;
		this.pictureURLs = ss.pictureURLs;
		this.detailURL = ss.detailURL;
	}
	
	@Override
	public boolean equals(Object o){
		boolean z = true;
		if(this!=o){
			if(!(o instanceof Specialty)){
				z = false;
			}else if(!name.equalsIgnoreCase(((Specialty)o).name)){
				z= false;
			}
			
		}
		return z;
	}
	
	@Override
	public int hashCode(){
		// Folds the name in the root locale so names equal ignoring case hash alike, in step with
		// equals.
		return name.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
	}
	public boolean match(int type){
		// A null category matches both food and non-food types. For TYPE_FOOD a category
		// containing either "小吃" or "特色菜" matches; for TYPE_TECHAN it matches only when neither
		// appears.
		boolean z = false;
		if(type==TYPE_ALL){
			z = true;
		}else if(type==Specialty.TYPE_FOOD){
			if(category==null||category.contains("小吃")||category.contains("特色菜")){
				z = true;
			}
		}else if(type==Specialty.TYPE_TECHAN){
			if(category==null||(!category.contains("小吃")&&!category.contains("特色菜"))){
				z= true;
			}
		}
		
		return z;
	}
	
	public void addPictureURL(String picUrl) {
		// Strips "_s" or "_S" before the last dot, so "a_S.png" is stored as "a.png"; a null link
		// or one without a usable dot is dropped.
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
	 * Refills the existing list in place; null leaves it empty.
	 */
	public void setPictureURLs(List<String> pictureURLs) {
		this.pictureURLs.clear();
		if(pictureURLs!=null){
			this.pictureURLs.addAll(pictureURLs);
		}
	}
	
	public void setDescription(String description) {
		// Null is stored as an empty string, so getAbstract2 and encode2 see "" instead of null.
		if(description==null){
			this.description = "";
		}else{
			this.description = description;
		}
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getXian() {
		return xian;
	}

	public void setXian(String xian) {
		this.xian = xian;
	}

	public String getShi() {
		return shi;
	}

	public void setShi(String shi) {
		this.shi = shi;
	}

	public List<String> getPictureURLs() {
		return pictureURLs;
	}
	public String getDetailURL() {
		return detailURL;
	}
	public void setDetailURL(String detailURL) {
		this.detailURL = detailURL;
	}

	public String getDescription() {
		return description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public int getPopularity() {
		return popularity;
	}

	public void setPopularity(int popularity) {
		this.popularity = popularity;
	}
	
}
