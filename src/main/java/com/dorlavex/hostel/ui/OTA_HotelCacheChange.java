/*
 * Builds the XML for an OTA_HotelCacheChange request, which asks for changes since a given day for
 * one city and hotel code. construct wraps the shared Header and RequestBody around the body from
 * genHotelCacheChangeBody. Both the request timestamp and the cutoff are cut to midnight and given
 * a fixed +08:00 offset.
 */
package com.dorlavex.hostel.ui;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** 
 * 查询有变更的城市列表
 */
class OTA_HotelCacheChange {
	public static String getRequestType(){
		return "OTA_HotelCacheChange";
	}
	
	public static String getApiUrl(){
		return "http://openapi.ctrip.com/Hotel/OTA_HotelCacheChange.asmx?wsdl";
	}
	
	/**
	 * cityCode and hotelCode are inserted as given, both as attributes of a single criterion
	 * element.
	 */
	public static String construct(String timestamp, 
			String signature, 
			String hotelCode, 
			String cityCode,
			Date fromDate){
		String request = "<Request>" + 
				"  <Header AllianceID=\"YOUR_ALLIANCE_ID\" SID=\"YOUR_SID\" " + 
						"TimeStamp=\""+timestamp+"\" RequestType=\""+getRequestType()+"\" Signature=\""+signature+"\" />" + 
		"   <HotelRequest>" + 
		"    <RequestBody xmlns:ns=\"http://www.opentravel.org/OTA/2003/05\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
		genHotelCacheChangeBody(hotelCode,
				cityCode,
				fromDate) +
		"    </RequestBody>" + 
		"  </HotelRequest>" +
				"</Request>";
		return request;
	}
	
	private static String genHotelCacheChangeBody(String hotelCode,
			String cityCode,
			Date fromDate){
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		Date curr = cal.getTime();
		
		// Only the date part of each value is used. A fromDate at 15:20 still becomes that day's
		// T00:00:00.000+08:00, so the search starts at the beginning of that day.
		String body = "<ns:OTA_HotelCacheChangeRQ TimeStamp=\""+ 
	dateFormatter.format(curr) +"T00:00:00.000+08:00\" Version=\"1.0\">"+ 
	"\t<ns:CacheSearchCriteria CacheFromTimestamp=\"" + dateFormatter.format(fromDate) + "T00:00:00.000+08:00\">"+ 
	"\t\t<ns:CacheSearchCriterion HotelCityCode=\""+cityCode+"\" HotelCode=\""+hotelCode+"\"/>"+
	"\t</ns:CacheSearchCriteria>"+
				"</ns:OTA_HotelCacheChangeRQ>";
		
		
		return body;
	}
}
