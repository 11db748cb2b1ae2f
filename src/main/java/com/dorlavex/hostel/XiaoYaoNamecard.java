package com.dorlavex.hostel;

import com.solvoria.common.ObjectType;

/**
 * A saved namecard of an object (hostel, hotel, dealer...): its persistent id and type, city,
 * name, address and phone, as the namecards table keeps them.
 */
public class XiaoYaoNamecard {

	private long xiaoYaoId;
	private ObjectType objectType;
	private String city;
	private String name;
	private String address;
	private String phone;

	/**
	 * True when the card can be stored: a real id and every value the table's not-null columns
	 * need (type, city, name, address). The phone may be missing.
	 */
	public boolean valid() {
		return xiaoYaoId > 0 && objectType != null && city != null && name != null && address != null;
	}

	public long getXiaoYaoId() {
		return xiaoYaoId;
	}

	public void setXiaoYaoId(long xiaoYaoId) {
		this.xiaoYaoId = xiaoYaoId;
	}

	public ObjectType getObjectType() {
		return objectType;
	}

	public void setObjectType(ObjectType objectType) {
		this.objectType = objectType;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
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

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
