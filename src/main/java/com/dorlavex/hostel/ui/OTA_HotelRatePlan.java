/*
 * Builds the XML for an OTA_HotelRatePlan request covering one or more hotels. construct rejects a
 * null or empty list first. genReqBody then adds one RatePlan element per hotel code through
 * genHotelRatePlan, and every element shares the same date range. Both Calendars are formatted as
 * plain yyyy-MM-dd dates.
 */
package com.dorlavex.hostel.ui;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/** 
 * 查询酒店房间
 */
class OTA_HotelRatePlan {
	
	public static String getRequestType(){
		return "OTA_HotelRatePlan";
	}
	
	public static String getApiUrl(){
		return "http://openapi.ctrip.com/Hotel/OTA_HotelRatePlan.asmx?wsdl";
	}
	
	public static String construct(String timestamp, 
			String signature, 
			List<String> hotelCode,	
			Calendar start,
			Calendar end){
		
		// With no hotel codes there is nothing to ask for, so callers get an empty string instead
		// of XML.
		if (hotelCode == null || hotelCode.size() == 0){
			return "";
		}
		
		String request = "<Request>" + 
				"  <Header AllianceID=\"YOUR_ALLIANCE_ID\" SID=\"YOUR_SID\" " + 
						"TimeStamp=\""+timestamp+"\" RequestType=\"OTA_HotelRatePlan\" Signature=\""+signature+"\" />" + 
		"   <HotelRequest>" + 
		"    <RequestBody xmlns:ns=\"http://www.opentravel.org/OTA/2003/05\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
		genReqBody(hotelCode,
				start,
				end) +
		"    </RequestBody>" + 
		"  </HotelRequest>" +
				"</Request>";
		return request;
	}
	
	private static String genReqBody(List<String> hotelCode,
			Calendar startDate,
			Calendar endDate){
		SimpleDateFormat ratePlanTimeFormatter = new SimpleDateFormat("yyyy-MM-dd");
		String start = ratePlanTimeFormatter.format(startDate.getTime());
		String end = ratePlanTimeFormatter.format(endDate.getTime());
		// The request TimeStamp reuses the start date at midnight, not the current time.
		String body = "    <ns:OTA_HotelRatePlanRQ TimeStamp=\""+start+"T00:00:00.000+08:00\" Version=\"1.0\">"+ 
            	   "       <ns:RatePlans> ";
        // One element is appended per code, in list order. A duplicate code produces a duplicate
        // RatePlan element.
        for (String code : hotelCode){
        	body += genHotelRatePlan(code, start, end);
        }
        body += "      </ns:RatePlans>"+ 
                "     </ns:OTA_HotelRatePlanRQ> ";
        return body;
	}
	
	/**
	 * With AvailRatesOnlyInd="false", each element asks for the hotel's rate plans without
	 * limiting them to available rates.
	 */
	private static String genHotelRatePlan(String hotelCode, String start, String end){
		String body = "        <ns:RatePlan>" + 
                "           <ns:DateRange Start=\""+start+"\" End=\""+end+"\"/>"+ 
                "           <ns:RatePlanCandidates>"+ 
                "             <ns:RatePlanCandidate AvailRatesOnlyInd=\"false\">"+ 
                "               <ns:HotelRefs>"+ 
                "                 <ns:HotelRef HotelCode=\""+hotelCode+"\"/>"+ 
                "               </ns:HotelRefs>"+ 
                "             </ns:RatePlanCandidate>"+ 
                "           </ns:RatePlanCandidates>"+ 
                "         </ns:RatePlan> ";
		
		return body;
	}
}
