/*
 * Persisted city record with a centre point, per-kilometre degree scale factors, region codes and
 * names. It streams after the superclass fields in an order that decode mirrors. getRange turns a
 * location and a radius into a bounding Rectangle using this city's scale factors. uniformName
 * normalises a city name string.
 */
package com.solvoria.interface2.tourism;

import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import javax.persistence.Entity;
import javax.persistence.Transient;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.hibernate.annotations.Index;
import org.hibernate.validator.NotNull;

@Entity
public class City extends GeoPersistentObject {

	/**
	 * Transient keeps the logger out of persistence.
	 */
	@Transient
	private Logger logger = Logger.getLogger(City.class);
	private Gps gps = null;
	/**
	 * Degrees of latitude per kilometre at this city. getRange multiplies the radius by it, so if
	 * it is zero every range collapses to a point.
	 */
	private double latDegreesPer1Km;
	private double lonDegreesPer1Km;
	private int country = 0;
	private int province;
	@Index(name="Idx_CityName")
	@NotNull
	private String cityName = null;
	private String cityCode;
	private String airport;
	private int cityId;

	/**
	 * cityId is written first, ahead of gps, although it is declared last; decode reads in the
	 * same order.
	 */
	@Override
	public void encode2(IoBuffer out, CharsetEncoder charsetEncoder) {
		super.encode2(out, charsetEncoder);
		out.putInt(cityId);
		CodecUtils.encodeObject(gps, out, charsetEncoder);
		out.putDouble(latDegreesPer1Km);
		out.putDouble(lonDegreesPer1Km);
		out.putInt(country);
		out.putInt(province);
		CodecUtils.encodeString(out, cityName, charsetEncoder);
		CodecUtils.encodeString(out, cityCode, charsetEncoder);
		CodecUtils.encodeString(out, airport, charsetEncoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder charsetDecoder) {
		super.decode(in, charsetDecoder);
		cityId = in.getInt();
		gps = (Gps) CodecUtils.decodeObject(in, charsetDecoder);
		latDegreesPer1Km = in.getDouble();
		lonDegreesPer1Km = in.getDouble();
		country = in.getInt();
		province = in.getInt();
		cityName = CodecUtils.decodeString(in, charsetDecoder);
		cityCode = CodecUtils.decodeString(in, charsetDecoder);
		airport = CodecUtils.decodeString(in, charsetDecoder);
	}

	/**
	 * A name of two or fewer characters is returned unchanged. So a three-character name ending in
	 * the suffix loses it, but a two-character one keeps it; null passes through.
	 */
	public static String uniformName(String city) {
		String result = city;
		if(city != null) {
			// strip a trailing "city" suffix character
			if(city.endsWith("\u5e02")
					&& city.length() > 2) {
				result = city.substring(0, city.length() - 1);
			}
		}
		return result;
	}
	/**
	 * Returns null when the radius is exactly zero or the location is null. Otherwise, with
	 * latitude 30.0, longitude 120.0, radius 2 and factors 0.009 and 0.0104, deltaLat is 0.018 and
	 * deltaLon is 0.0208, giving corners (29.982, 120.0208) and (30.018, 119.9792).
	 */
	public Rectangle getRange(Gps userLocation, double radiusInKm) {
		logger.debug(this.getClass().getSimpleName() + "-->getRange " + radiusInKm);
		Rectangle rectangle = null;
		if(radiusInKm == 0 || userLocation == null) {
			logger.debug("userLocation: " + userLocation);
		}else {
			double deltaLat = radiusInKm * this.latDegreesPer1Km;
			double deltaLon = radiusInKm * this.lonDegreesPer1Km;
			logger.debug("deltaLat:" + deltaLat + " deltaLon:" + deltaLon);
			Gps leftUpperCorner = new Gps(userLocation.getLatitude() - deltaLat, userLocation.getLongitude() + deltaLon);
			Gps rightBottomCorner = new Gps(userLocation.getLatitude() + deltaLat, userLocation.getLongitude() - deltaLon);
			rectangle = new Rectangle(leftUpperCorner, rightBottomCorner);
		}
		return rectangle;
	}

	public Gps getGps() {
		return gps;
	}
	public void setGps(Gps gps) {
		this.gps = gps;
	}
	public double getLatDegreesPer1Km() {
		return latDegreesPer1Km;
	}
	public void setLatDegreesPer1Km(double latDegreesPer1Km) {
		this.latDegreesPer1Km = latDegreesPer1Km;
	}
	public double getLonDegreesPer1Km() {
		return lonDegreesPer1Km;
	}
	public void setLonDegreesPer1Km(double lonDegreesPer1Km) {
		this.lonDegreesPer1Km = lonDegreesPer1Km;
	}
	public int getCountry() {
		return country;
	}

	public void setCountry(int country) {
		this.country = country;
	}

	public int getProvince() {
		return province;
	}

	public void setProvince(int province) {
		this.province = province;
	}
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public String getCityCode() {
		return cityCode;
	}
	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}
	public String getAirport() {
		return airport;
	}
	public void setAirport(String airport) {
		this.airport = airport;
	}
	public int getCityId() {
		return cityId;
	}
	public void setCityId(int cityId) {
		this.cityId = cityId;
	}
}
