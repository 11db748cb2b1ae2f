/*
 * Builds the XML text of a hotel order cancellation request. construct wraps a header carrying the
 * caller's timestamp, the request type and the signature around a body from genOtaCancelBody. The
 * body stamps the current time at a fixed +08:00 offset and lists the order, user and reason ids.
 * Every value is concatenated into the markup exactly as passed.
 */
package com.dorlavex.hostel.ui;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

class OTA_Cancel {
	public static String getRequestType() {
		return "OTA_Cancel";
	}

	public static String getApiUrl() {
		return "http://openapi.ctrip.com/Hotel/OTA_Cancel.asmx?wsdl";
	}

	/**
	 * Callers must supply the timestamp and signature themselves; getRequestType fills the
	 * RequestType attribute.
	 */
	public static String construct(String timestamp, String signature, String orderId, String uniqUserId, String reasonId) {
		String xml = "<Request>" + "  <Header AllianceID=\"ALLIANCE_ID_PLACEHOLDER\" SID=\"SID_PLACEHOLDER\" TimeStamp=\"" + timestamp
				+ "\" RequestType=\"" + getRequestType() + "\" Signature=\"" + signature + "\" />" + "   <HotelRequest>"
				+ "    <RequestBody xmlns:ns=\"http://www.opentravel.org/OTA/2003/05\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" + genOtaCancelBody(orderId, uniqUserId, reasonId)
				+ "    </RequestBody>" + "  </HotelRequest>" + "</Request>";
		return xml;
	}

	private static String genOtaCancelBody(String orderId, String uniqUserId, String reasonId) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timestampFormatter = new SimpleDateFormat("HH:mm:ss");
		// the timestamp carries a fixed +08:00 offset, so format in that zone
		TimeZone beijingZone = TimeZone.getTimeZone("GMT+08:00");
		dateFormatter.setTimeZone(beijingZone);
		timestampFormatter.setTimeZone(beijingZone);
		// format: yyyy-MM-ddTHH:mm:ss.000+08:00
		Date now = Calendar.getInstance().getTime();
		// Milliseconds are always written as .000; for example, a current time of 02:05:09 UTC
		// yields a time part of 10:05:09.000+08:00.
		String nowDate = dateFormatter.format(now) + "T" + timestampFormatter.format(now) + ".000"
				+ "+08:00";
		// The order id and user id go into UniqueID entries with fixed Type attributes, and
		// reasonId becomes the Type of the single Reason element.
		String body = "<ns:OTA_CancelRQ TimeStamp=\"" + nowDate + "\" Version=\"1.0\">"
				+ "\t<ns:UniqueID ID=\"ALLIANCE_ID_PLACEHOLDER\" Type=\"28\" />"
				+ "\t<ns:UniqueID ID=\"" + orderId + "\" Type=\"501\"/>"
				+ "\t<ns:UniqueID ID=\"SID_PLACEHOLDER\" Type=\"503\"/>" 
				+ "\t<ns:UniqueID ID=\"" + uniqUserId + "\" Type=\"1\"/>" 
				+ "\t<ns:Reasons>" 
				   	+ "\t\t<ns:Reason Type=\"" + reasonId + "\"/>" 
				   + "\t</ns:Reasons>" 
				+ "</ns:OTA_CancelRQ>";
		return body;
	}

}
