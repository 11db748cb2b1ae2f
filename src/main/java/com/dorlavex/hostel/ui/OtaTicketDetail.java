/*
 * Holds one package's details as text plus a pay-online flag. The two collections are created with
 * the object and returned directly, so callers fill them through the getters; they have no
 * setters.
 */
package com.dorlavex.hostel.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The details of one vacation package (OTA_VacationPackageInfo). picUrls and descInfo are never
 * null and keep document order; descInfo maps each description title to its detail lines.
 */
public class OtaTicketDetail {

	private String pkgId;
	private String name;
	private String price;
	private String shortDesc;
	private String childPrice;
	private boolean payOnline;
	private String expireDates;
	private ArrayList<String> picUrls = new ArrayList<String>();
	/**
	 * LinkedHashMap keeps titles in insertion order; putting a title that is already present
	 * replaces its list but keeps its first position.
	 */
	private Map<String, ArrayList<String>> descInfo = new LinkedHashMap<String, ArrayList<String>>();

	public String getPkgId() {
		return pkgId;
	}

	public void setPkgId(String pkgId) {
		this.pkgId = pkgId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getShortDesc() {
		return shortDesc;
	}

	public void setShortDesc(String shortDesc) {
		this.shortDesc = shortDesc;
	}

	public void setChildPrice(String childPrice) {
		this.childPrice = childPrice;
	}

	public boolean isPayOnline() {
		return payOnline;
	}

	public void setPayOnline(boolean payOnline) {
		this.payOnline = payOnline;
	}

	public String getExpireDates() {
		return expireDates;
	}

	public void setExpireDates(String expireDates) {
		this.expireDates = expireDates;
	}

	/**
	 * Returns the live list, not a copy, so adding to it changes this object.
	 */
	public ArrayList<String> getPicUrls() {
		return picUrls;
	}

	public Map<String, ArrayList<String>> getDescInfo() {
		return descInfo;
	}
}
