/*
 * A plain holder for one hotel order, with every field kept as the text it arrived as and no
 * parsing or checks. Callers set what the answer holds and read it back for display.
 */
package com.dorlavex.hostel.ui;

/**
 * The details of one hotel order as the OTA_Read answer gives them (OtaOrderDetailActivity).
 */
public class OtaHotelOrder {

	/**
	 * Any field left unset stays null, so display code must handle null for each one.
	 */
	private String hotelName;
	private String roomName;
	/**
	 * Kept as text, not a number, so an id with leading zeros or letters stays unchanged.
	 */
	private String orderId;
	private String createTime;
	/**
	 * Two separate statuses are kept side by side; nothing here relates them or checks them.
	 */
	private String resStatus;
	private String orderStatus;
	/**
	 * Held as text, like the price, so any count or sum must parse it first and cope with a
	 * non-numeric value.
	 */
	private String numberOfUnits;
	private String address;
	private String phone;
	private String billingCode;
	private String contactPerson;
	private String contactPhoneNumber;
	private String checkInPerson;
	/**
	 * Stay dates are stored exactly as received; neither a format nor start-before-end order is
	 * checked.
	 */
	private String start;
	private String end;
	private String specialRequests;
	private String price;

	public String getHotelName() {
		return hotelName;
	}

	public void setHotelName(String hotelName) {
		this.hotelName = hotelName;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getResStatus() {
		return resStatus;
	}

	public void setResStatus(String resStatus) {
		this.resStatus = resStatus;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}

	public String getNumberOfUnits() {
		return numberOfUnits;
	}

	public void setNumberOfUnits(String numberOfUnits) {
		this.numberOfUnits = numberOfUnits;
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

	public String getBillingCode() {
		return billingCode;
	}

	public void setBillingCode(String billingCode) {
		this.billingCode = billingCode;
	}

	public String getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(String contactPerson) {
		this.contactPerson = contactPerson;
	}

	public String getContactPhoneNumber() {
		return contactPhoneNumber;
	}

	public void setContactPhoneNumber(String contactPhoneNumber) {
		this.contactPhoneNumber = contactPhoneNumber;
	}

	public String getCheckInPerson() {
		return checkInPerson;
	}

	public void setCheckInPerson(String checkInPerson) {
		this.checkInPerson = checkInPerson;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public String getSpecialRequests() {
		return specialRequests;
	}

	public void setSpecialRequests(String specialRequests) {
		this.specialRequests = specialRequests;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
}
