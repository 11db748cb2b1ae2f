package com.dorlavex.hostel.ui;

/**
 * One vacation package of the package list (VacationBaseInfo): id, name, description (HTML),
 * lowest price and picture URL.
 */
public class OtaTicketAbstract {

	private String pkgId;
	private String name;
	private String description;
	private String price;
	private String picUrl;

	/**
	 * A package can be listed and opened when it has an id, a name, a price and a description;
	 * the picture is optional.
	 */
	public boolean valid() {
		return pkgId != null && pkgId.length() > 0
				&& name != null && name.length() > 0
				&& price != null && price.length() > 0
				&& description != null;
	}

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
}
