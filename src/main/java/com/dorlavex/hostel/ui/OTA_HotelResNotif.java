/*
 * Builds the XML for an OTA_HotelResNotif request about reservation changes. construct wraps the
 * shared Header around genHotelResNotifBody. That method takes no input and fills a single
 * HotelReservation whose LastModifyDateTime is derived from the current clock.
 */
package com.dorlavex.hostel.ui;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** 
 * 查询酒店订单变更
 */
public class OTA_HotelResNotif {
	
	public static String getRequestType(){
		return "OTA_HotelResNotif";
	}
	
	public static String getApiUrl(){
		return "http://openapi.ctrip.com/Hotel/OTA_HotelResNotif.asmx?wsdl";
	}
	
	
	/**
	 * Only timestamp and signature come from the caller; the body depends on nothing but the
	 * current time.
	 */
	public static String construct(String timestamp, 
			String signature){
		String request = "<Request>" + 
				"  <Header AllianceID=\"YOUR_ALLIANCE_ID\" SID=\"YOUR_SID\" " + 
						"TimeStamp=\""+timestamp+"\" RequestType=\""+getRequestType()+"\" Signature=\""+signature+"\" />" + 
		"   <HotelRequest>" + 
		"    <RequestBody xmlns:ns=\"http://www.opentravel.org/OTA/2003/05\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
		genHotelResNotifBody() +
		"    </RequestBody>" + 
		"  </HotelRequest>" +
				"</Request>";
		
		return request;
	}
	
	private static String genHotelResNotifBody(){
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timestampFormatter = new SimpleDateFormat("HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		// The clock is moved back one year before formatting. At 10:15:30 the value sent is the
		// same calendar date a year earlier, at T10:15:30.000+08:00.
		cal.add(Calendar.YEAR, -1);
		Date curr = cal.getTime();
		String now = dateFormatter.format(curr) + "T" + timestampFormatter.format(curr); 
		String body = "<ns:OTA_HotelResNotifRQ Version=\"1.0\">"+
	"\t<ns:HotelReservations>"+
	"\t\t<ns:HotelReservation LastModifyDateTime=\""+now+".000+08:00\">  "+
	"\t\t\t<ns:UniqueID Type=\"28\" ID=\"YOUR_ALLIANCE_ID\"/>  "+
	"\t\t\t<ns:UniqueID Type=\"503\" ID=\"YOUR_SID\"/>"+
	"\t\t</ns:HotelReservation>"+
	"\t</ns:HotelReservations>"+
				"</ns:OTA_HotelResNotifRQ>";
		
		
		return body;
	}
}
