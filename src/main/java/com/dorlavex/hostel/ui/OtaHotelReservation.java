package com.dorlavex.hostel.ui;

/**
 * One hotel booking as the local order table keeps it. resStatus is the OTA reservation status
 * code: "S" succeeded, "C" cancelled (others: P, G, I, W).
 */
public class OtaHotelReservation {

	private String orderId;
	private String hotelName;
	private String roomName;
	private String price;
	/** check-in date, yyyy-MM-dd */
	private String startDate;
	private String createTime;
	private String resStatus;

	public boolean isSuccess() {
		return "S".equalsIgnoreCase(resStatus);
	}

	public boolean isCancel() {
		return "C".equalsIgnoreCase(resStatus);
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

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

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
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
}
