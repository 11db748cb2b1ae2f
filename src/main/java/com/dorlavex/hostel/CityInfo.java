package com.dorlavex.hostel;

/**
 * One city of the city list: its name, latitude and longitude (as text), its pinyin and the head
 * letters of that pinyin.
 */
public class CityInfo {

	private String name;
	private String lat;
	private String lon;
	private String pinyin;
	private String pinyinHeadChar;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getPinyinHeadChar() {
		return pinyinHeadChar;
	}

	public void setPinyinHeadChar(String pinyinHeadChar) {
		this.pinyinHeadChar = pinyinHeadChar;
	}
}
