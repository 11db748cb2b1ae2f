package com.dorlavex.hostel;

/**
 * The current address as reverse geocoding (or the user's pick on the map) gives it: province,
 * city, county (xian) and the readable address line.
 */
public class MyAddress {

	private String province;
	private String city;
	private String xian;
	private String address;

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
