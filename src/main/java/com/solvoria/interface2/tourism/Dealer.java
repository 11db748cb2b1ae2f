/*
 * Holds one specialty-food dealer as a JPA entity and also as a binary message: encode2 writes the
 * base fields from GeoPersistentObject and then this class's fields into a MINA IoBuffer, and
 * decode reads them back in exactly the same order, so the two methods must change together.
 * getAbstract2 projects a dealer into the smaller DealerAbstract, and copy overwrites this
 * instance from another one. Two dealers count as equal when their name and city match ignoring
 * case and their locations lie within 20 meters.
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
 * @see 土特产 销售商家
 */

@Entity
public class Dealer extends GeoPersistentObject {

    public static final int VERSION = 1;

    private static final Logger logger = Logger.getLogger(Dealer.class);

    /**
     * 综合评分
     */
    private int recommendRate;

    /**
     * 品质评分
     */
    private int specialtyRate;

    /**
     * 卫生评分
     */
    private int cleanRate;

    /**
     * 服务评分
     */
    private int serviceRate;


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
    @Index(name = "DealerNameIndex")
    private String name;

    /**
     * 所在城市
     */
    @NotNull
    @Index(name = "DealerCityIndex")
    private String city;

    /**
     * 所在县城
     */
    private String xian;

    /**
     * 所在GPS经纬度
     */
    @Embedded
    @NotNull
    private Gps location;

    /**
     * 价格
     */
    private double price;


    /**
     * 家庭住址
     */
    @NotNull
    private String address;

    /**
     * 主人介绍
     */
    @Column(length = 500)
    private String introduction;

    /**
     * 营业时间
     */
    private String open;


    /**
     * 主要出售的土特产名字
     */
    @Index(name = "DealerSpecialtyNameIndex")
    @NotNull
    private String specialtyNames;

    /**
     * Writes four int ratings, then the strings, the Gps object and a double price, all after the
     * base fields. The byte layout is positional, so inserting, removing or reordering a line here
     * without the same change in decode shifts every later field for the reader.
     */
    @Override
    public void encode2(IoBuffer out, CharsetEncoder encoder) {
        super.encode2(out, encoder);

        out.putInt(recommendRate);
        out.putInt(specialtyRate);
        out.putInt(cleanRate);
        out.putInt(serviceRate);
        CodecUtils.encodeString(out, pictures, encoder);
        CodecUtils.encodeString(out, contacts, encoder);
        CodecUtils.encodeString(out, name, encoder);

        CodecUtils.encodeString(out, city, encoder);
        CodecUtils.encodeString(out, xian, encoder);

        CodecUtils.encodeObject(location, out, encoder);

        out.putDouble(price);
        CodecUtils.encodeString(out, address, encoder);
        CodecUtils.encodeString(out, introduction, encoder);
        CodecUtils.encodeString(out, open, encoder);
        CodecUtils.encodeString(out, specialtyNames, encoder);
    }

    /**
     * Reads fields in the order encode2 wrote them, after super.decode has consumed the id,
     * version and object type; the cast to Gps assumes the object at that position was written
     * from a Gps.
     */
    @Override
    public void decode(IoBuffer in, CharsetDecoder decoder) {
        super.decode(in, decoder);

        recommendRate = in.getInt();
        specialtyRate = in.getInt();
        cleanRate = in.getInt();
        serviceRate = in.getInt();
        pictures = CodecUtils.decodeString(in, decoder);
        contacts = CodecUtils.decodeString(in, decoder);
        name = CodecUtils.decodeString(in, decoder);

        city = CodecUtils.decodeString(in, decoder);
        xian = CodecUtils.decodeString(in, decoder);

        location = (Gps) CodecUtils.decodeObject(in, decoder);

        price = in.getDouble();
        address = CodecUtils.decodeString(in, decoder);
        introduction = CodecUtils.decodeString(in, decoder);
        open = CodecUtils.decodeString(in, decoder);
        specialtyNames = CodecUtils.decodeString(in, decoder);
    }

    /**
     * Each Dealer starts tagged E_Dealer instead of the base default E_Other, so the stored and
     * encoded object type identifies it.
     */
    public Dealer() {
        super.setObjectType(ObjectType.E_Dealer);
    }

    /**
     * Runs the base copy first, which takes version and object type but keeps this object's id,
     * then assigns the listed fields; location is assigned by reference, so both dealers then
     * share one Gps instance.
     */
    public void copy(Dealer dealer) {

        super.copy(dealer);

        contacts = dealer.contacts;
        name = dealer.name;
        city = dealer.city;
        xian = dealer.xian;
        location = dealer.location;
        price = dealer.price;
        address = dealer.address;
        introduction = dealer.introduction;
        open = dealer.open;
        specialtyNames = dealer.specialtyNames;
    }

    /**
     * Fills a list summary. The int cast truncates the price (35.9 becomes 35), the score is the
     * average of the four ratings, and the type is sent as its ordinal byte. The picture URL is
     * the first entry of the comma-separated list, so "a.jpg,b.jpg" yields "a.jpg"; with null
     * pictures the URL is left untouched.
     */
    public void getAbstract2(DealerAbstract object) {
        logger.debug("getAbstract2");
        object.setObjectId(getPersistentId());
        object.setName(getName());
        object.setPrice((int) getPrice());
        object.setEvaluatedScore(getAvScore());
        object.setObjectType((byte) getObjectType().ordinal());

        if (pictures != null) {
            object.setPicUrl(pictures.split(",")[0]);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Dealer)) return false;
        boolean res = true;
        do {
            Dealer dealer = (Dealer) o;
            if (!getName().equalsIgnoreCase(dealer.getName())) {
                res = false;
                break;
            }

            if (!getCity().equalsIgnoreCase(dealer.getCity())) {
                res = false;
                break;
            }

            // distanceBetween returns kilometers rounded to two decimals, so the product is meters
            // in steps of 10: 0.02 km gives 20 and still matches, while 0.03 km gives 30 and does
            // not.
            final double distance = getLocation().distanceBetween(dealer.getLocation());
            if (distance * 1000.00d > 20) {
                res = false;
                break;
            }

        } while (false);
        return res;
    }

    /**
     * Location is left out of the hash because equals accepts locations up to 20 meters apart;
     * only name and city, which equals compares without regard to case, can feed it.
     */
    @Override
    public int hashCode() {
        // String concatenation turns a null name or city into "null", so this does not throw.
        // Case-folded so that names and cities equal ignoring case hash alike, as equals requires.
        return (getName() + getCity()).toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
    }


    /**
     * Integer division truncates the mean: ratings 5, 4, 4 and 4 sum to 17 and give 4, not 4.25.
     */
    public int getAvScore() {
        return (recommendRate + specialtyRate + cleanRate + serviceRate) / 4;
    }

    public int getRecommendRate() {
        return recommendRate;
    }

    public void setRecommendRate(int recommendRate) {
        this.recommendRate = recommendRate;
    }

    public int getSpecialtyRate() {
        return specialtyRate;
    }

    public void setSpecialtyRate(int specialtyRate) {
        this.specialtyRate = specialtyRate;
    }

    public int getCleanRate() {
        return cleanRate;
    }

    public void setCleanRate(int cleanRate) {
        this.cleanRate = cleanRate;
    }

    public int getServiceRate() {
        return serviceRate;
    }

    public void setServiceRate(int serviceRate) {
        this.serviceRate = serviceRate;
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

    public String getXian() {
        return xian;
    }

    public void setXian(String xian) {
        this.xian = xian;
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

    public String getOpen() {
        return open;
    }

    public void setOpen(String open) {
        this.open = open;
    }

    public String getSpecialtyNames() {
        return specialtyNames;
    }

    public void setSpecialtyNames(String specialtyNames) {
        this.specialtyNames = specialtyNames;
    }
}
