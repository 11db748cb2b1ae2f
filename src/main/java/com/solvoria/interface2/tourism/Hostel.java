/*
 * Holds one rented rural home as a JPA entity and as a binary message. encode2 writes the base
 * fields and then this class's fields into a MINA IoBuffer, and decode reads them back in the same
 * order, so both must change together. getAbstract2 builds the HostelAbstract summary, and copy
 * overwrites every field but the id. Equality and hash rest on name and city ignoring case,
 * without the location check that Dealer uses.
 */
package com.solvoria.interface2.tourism;

import com.solvoria.common.ObjectType;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.hibernate.annotations.Index;
import org.hibernate.validator.NotNull;

/**
 * @see 出租民居，也叫农家乐
 */

@Entity
public class Hostel extends GeoPersistentObject {

    public static final int VERSION = 2;

    private static final Logger logger = Logger.getLogger(Hostel.class);

    /**
     * 评分
     */
    private int evaluatedScore;

    /**
     * 图片，多个图片URL以“,”分割
     */
    private String pictures;

    /**
     * 联系方式
     */
    private String contacts;

    /**
     * 店名称
     */
    @NotNull
    @Index(name = "HostelNameIndex")
    private String name;

    /**
     * 所在城市
     */
    @NotNull
    @Index(name = "to_city")
    private String city;

    /**
     * 所在GPS经纬度
     */
    @Embedded
    @NotNull
    private Gps location;

    /**
     * 价格
     */
    @NotNull
    private double price;

    /**
     * 服务描述
     * 房间的设施
     */
    private String mRooms;

    /**
     * 家庭住址
     */
    @NotNull
    private String address;

    /**
     * 主人介绍
     */
    @Column(length = 500)
    @NotNull
    private String introduction;

    /**
     * 民居类别
     */
    private String mHostelCategory;


    /**
     * Writes one int score, then the strings, the Gps object and a double price. Category goes out
     * before rooms, the reverse of the field order above, and decode relies on that order.
     */
    @Override
    public void encode2(IoBuffer out, CharsetEncoder encoder) {
        super.encode2(out, encoder);

        out.putInt(evaluatedScore);
        CodecUtils.encodeString(out, pictures, encoder);
        CodecUtils.encodeString(out, contacts, encoder);
        CodecUtils.encodeString(out, name, encoder);

        CodecUtils.encodeString(out, city, encoder);
        CodecUtils.encodeObject(location, out, encoder);

        out.putDouble(price);
        CodecUtils.encodeString(out, address, encoder);
        CodecUtils.encodeString(out, introduction, encoder);
        CodecUtils.encodeString(out, mHostelCategory, encoder);
        CodecUtils.encodeString(out, mRooms, encoder);
    }

    /**
     * Must read exactly what encode2 wrote, in its order; changing one side without the other
     * misreads every later field.
     */
    @Override
    public void decode(IoBuffer in, CharsetDecoder decoder) {
        super.decode(in, decoder);

        evaluatedScore = in.getInt();
        pictures = CodecUtils.decodeString(in, decoder);
        contacts = CodecUtils.decodeString(in, decoder);
        name = CodecUtils.decodeString(in, decoder);

        city = CodecUtils.decodeString(in, decoder);

        location = (Gps) CodecUtils.decodeObject(in, decoder);

        price = in.getDouble();
        address = CodecUtils.decodeString(in, decoder);
        introduction = CodecUtils.decodeString(in, decoder);
        mHostelCategory = CodecUtils.decodeString(in, decoder);
        mRooms = CodecUtils.decodeString(in, decoder);


    }

    /**
     * Tags each new hostel E_Hostel in place of the base default E_Other.
     */
    public Hostel() {
        super.setObjectType(ObjectType.E_Hostel);
    }

    /**
     * The base copy takes version and object type and keeps this object's id. Location is assigned
     * by reference, so both hostels then share one Gps.
     */
    public void copy(Hostel hostel) {

        super.copy(hostel);

        evaluatedScore = hostel.evaluatedScore;
        pictures = hostel.pictures;
        contacts = hostel.contacts;
        name = hostel.name;
        city = hostel.city;
        location = hostel.location;
        price = hostel.price;
        address = hostel.address;
        introduction = hostel.introduction;
        mHostelCategory = hostel.mHostelCategory;
        mRooms = hostel.mRooms;
    }

    /**
     * The int cast truncates the price, so 88.8 becomes 88. The score passes through unchanged,
     * the type goes as its ordinal byte, and only the first comma-separated picture URL is kept
     * when pictures is not null.
     */
    public void getAbstract2(HostelAbstract object) {
        logger.debug("getAbstract2");
        object.setObjectId(getPersistentId());
        object.setName(getName());
        object.setPrice((int) getPrice());
        object.setEvaluatedScore(evaluatedScore);
        object.setObjectType((byte) getObjectType().ordinal());

        if (pictures != null) {
            object.setPicUrl(pictures.split(",")[0]);
        }
    }

    /**
     * Location, price and the other fields are not compared, so two records with the same name in
     * the same city match even at different addresses.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Hostel)) return false;
        boolean bRet = true;
        do {
            Hostel hostel = (Hostel) o;
            if (!getName().equalsIgnoreCase(hostel.getName())) {
                bRet = false;
                break;
            }

            if (!getCity().equalsIgnoreCase(hostel.getCity())) {
                bRet = false;
                break;
            }
        } while (false);
        return bRet;
    }

    /**
     * Case-folded to agree with equalsIgnoreCase: name "Lake Inn" in "Dali" and "LAKE INN" in
     * "DALI" both hash the string "lake inndali". A null part becomes "null" through
     * concatenation.
     */
    @Override
    public int hashCode() {
        return (getName() + getCity()).toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
    }

    /**
     * getRooms and getmRooms both read mRooms, and both setters write it.
     */
    public String getRooms() {
        return mRooms;
    }

    public void setRooms(String rooms) {
        this.mRooms = rooms;
    }

    public int getEvaluatedScore() {
        return evaluatedScore;
    }

    public void setEvaluatedScore(int evaluatedScore) {
        this.evaluatedScore = evaluatedScore;
    }

    public String getPictures() {
        return pictures;
    }

    public void setPictures(String pictures) {
        this.pictures = pictures;
    }

    public String getContacts() {
        return contacts;
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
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

    public Gps getLocation() {
        return location;
    }

    public void setLocation(Gps location) {
        this.location = location;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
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

    public String getmRooms() {
        return mRooms;
    }

    public void setmRooms(String mRooms) {
        this.mRooms = mRooms;
    }

    public String getHostelCategory() {
        return mHostelCategory;
    }

    public void setHostelCategory(String hostelCategory) {
        this.mHostelCategory = hostelCategory;
    }
}
