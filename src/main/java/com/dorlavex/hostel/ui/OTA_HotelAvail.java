/*
 * Builds the XML text of an OTA_HotelAvail request for a single hotel, rate plan and stay range.
 * construct wraps a Header, which carries the caller's timestamp and signature, around a
 * RequestBody that genHotelAvailBody fills with one search Criterion. Dates are written as local
 * wall-clock text with a fixed +08:00 suffix. Nothing is sent here: the caller posts the returned
 * string to the address from getApiUrl.
 */
package com.dorlavex.hostel.ui;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class OTA_HotelAvail {
	
	/**
	 * construct also writes this value into the Header's RequestType attribute, so the header and
	 * this method always agree.
	 */
	public static String getRequestType(){
		return "OTA_HotelAvail";
	}
	
	public static String getApiUrl(){
		return "http://openapi.ctrip.com/Hotel/OTA_HotelAvail.asmx?wsdl";
	}
	
	/**
	 * Every argument is joined in by plain string concatenation, so a null String becomes the text
	 * "null". The caller must compute timestamp and signature before calling.
	 */
	public static String construct(String timestamp, 
			String signature, 
			String hotelCode,					// ctrip hotel code
			Date start, 
			Date end,
			String ratePlanCode,				// 要查询的价格计划code
			int roomNumber, 
			boolean isPerRoom, 
			int count,
			Date latestArrival){				// 最晚到店时间
		String request = "<Request>" + 
				"  <Header AllianceID=\"YOUR_ALLIANCE_ID\" SID=\"YOUR_SID\" " + 
						"TimeStamp=\""+timestamp+"\" RequestType=\""+getRequestType()+"\" Signature=\""+signature+"\" />" + 
		"   <HotelRequest>" + 
		"    <RequestBody xmlns:ns=\"http://www.opentravel.org/OTA/2003/05\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
		genHotelAvailBody(hotelCode,
				start,
				end,
				ratePlanCode,
				roomNumber,
				isPerRoom,
				count,
				latestArrival) +
		"    </RequestBody>" + 
		"  </HotelRequest>" +
				"</Request>";
		
		return request;
	}

	private static String genHotelAvailBody(String hotelCode,
			Date start, 
			Date end, 
			String ratePlanCode,
			int roomNumber, 
			boolean isPerRoom,
			int count,
			Date latestArrival){
		// New formatters are made on each call, so concurrent calls share no SimpleDateFormat
		// state.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		// Only the hour is kept: a time of 14:37 becomes 14:00:00.
		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:00:00");
		Calendar cal = Calendar.getInstance();
		// The request timestamp is the current hour in the device's default time zone, yet it is
		// always labelled +08:00. At 09:45 local time it reads yyyy-MM-ddT09:00:00.000+08:00.
		String now = dateFormatter.format(cal.getTime()) + "T" + timeFormatter.format(cal.getTime()) + ".000+08:00"; 
		String startDate = dateFormatter.format(start) + "T" + timeFormatter.format(start) + ".000+08:00";
		// The time of day in end is ignored, and the end is always stamped 19:00.
		String endDate = dateFormatter.format(end) + "T19:00:00.000+08:00";
		// Each Date argument is formatted directly, so start, end and latestArrival must not be
		// null.
		String arrivalTime = dateFormatter.format(latestArrival) + "T" + timeFormatter.format(latestArrival) + ".000+08:00";
		
		// isPerRoom is written as "true" or "false", and roomNumber and count as decimal integers.
		String body = "<ns:OTA_HotelAvailRQ Version=\"1.0\" TimeStamp=\""+now+"\">" + 
		"  <ns:AvailRequestSegments>" + 
		"    <ns:AvailRequestSegment>" + 
		"      <ns:HotelSearchCriteria>" + 
		"        <ns:Criterion>" + 
		"          <ns:HotelRef HotelCode=\""+hotelCode+"\"/>" + 
		"          <ns:StayDateRange Start=\""+startDate+"\" End=\""+endDate+"\"/>" + 
		"          <ns:RatePlanCandidates>" + 
		"            <ns:RatePlanCandidate RatePlanCode=\""+ratePlanCode+"\"/>" + 
		"          </ns:RatePlanCandidates>" + 
		"          <ns:RoomStayCandidates>" + 
		"            <ns:RoomStayCandidate Quantity=\""+roomNumber+"\">" + 
		"              <ns:GuestCounts IsPerRoom=\""+isPerRoom+"\">" + 
		"                <ns:GuestCount Count=\""+count+"\"/>" + 
		"              </ns:GuestCounts>" + 
		"            </ns:RoomStayCandidate>" + 
		"          </ns:RoomStayCandidates>" + 
		"          <ns:TPA_Extensions>" + 
		"            <ns:LateArrivalTime>"+arrivalTime+"</ns:LateArrivalTime>" + 
		"          </ns:TPA_Extensions>" +
		"        </ns:Criterion>" + 
		"      </ns:HotelSearchCriteria>" + 
		"    </ns:AvailRequestSegment>" + 
		"  </ns:AvailRequestSegments>" + 
		"</ns:OTA_HotelAvailRQ>";
		
		return body;
	}
}
