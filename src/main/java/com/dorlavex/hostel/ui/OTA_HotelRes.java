/*
 * Builds the XML for an OTA_HotelRes booking request. construct wraps the shared Header around
 * genHotelAvailBody. That method checks for a user id, formats the stay, arrival and deadline
 * times, and fills in the room count, rate plan, hotel, guest names (from
 * assemblyCheckInPersonName), contact details and total price. Guest names, contact person, phone
 * and special requests pass through escapeXml, while codes and numbers are inserted as they are. A
 * missing user id or an empty name list raises GeoException instead of returning a request.
 */
package com.dorlavex.hostel.ui;

import android.text.TextUtils;

import com.solvoria.common.GeoException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

class OTA_HotelRes {
	public static String getRequestType(){
		return "OTA_HotelRes";
	}
	
	public static String getApiUrl(){
		return "http://openapi.ctrip.com/Hotel/OTA_HotelRes.asmx?wsdl";
	}
	
	/**
	 * The arguments are passed on to genHotelAvailBody in the same order. totalPrice is a whole
	 * int and is written as AmountBeforeTax in CNY.
	 */
	public static String construct(String timestamp, 
			String signature, 
			String hotelCode,					// ctrip hotel code
			Date start, 
			Date end,
			String ratePlanCode,				// 要预订的价格计划code
			int roomNumber, 
			boolean isPerRoom, 
			int count,
			Date arrival,						// 预计到达时间
			Date latestArrival,					// 最晚到店时间
			ArrayList<String> names,
			String contactPerson,
			String phone,
			String specialRequests,				// 如果没有放个空的
			int totalPrice,
			String uniqUserId){					// 用户唯一标识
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
				arrival,
				latestArrival,
				names,
				contactPerson,
				phone,
				specialRequests,
				totalPrice,
				uniqUserId) +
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
			Date arrival,
			Date latestArrival,
			ArrayList<String> names,
			String contactPerson,
			String phone,
			String specialRequests,				// 如果没有放个空的
			int totalPrice,				
			String uniqUserId){				// 用户唯一标识
		// This check runs first, so no XML is built without the user id for the Type="1" UniqueID.
		// TextUtils.isEmpty treats both null and "" as missing.
		if (TextUtils.isEmpty(uniqUserId)){
			throw new GeoException("not provided unique user id.");
		}
		
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timestampFormatter = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat booktimeFormatter = new SimpleDateFormat("HH:00:00");
		Date curr = Calendar.getInstance().getTime();
		// This timestamp keeps minutes and seconds and has no offset suffix, unlike the other
		// times in this body.
		String now = dateFormatter.format(curr) + "T" + timestampFormatter.format(curr); 
		// The start keeps only its hour, gets +08:00 and has no milliseconds: 14:37 becomes
		// yyyy-MM-ddT14:00:00+08:00.
		String startDate = dateFormatter.format(start) + "T" + booktimeFormatter.format(start) + "+08:00";
		// Checkout is always stamped 12:00, whatever time of day end holds.
		String endDate = dateFormatter.format(end) + "T12:00:00+08:00";
		SimpleDateFormat arrivalTimeFormatter = new SimpleDateFormat("HH:00:00");
		// ArrivalTime carries only the hour plus the offset, with no date. An arrival at 18:25
		// becomes 18:00:00+08:00.
		String arrivalTime = arrivalTimeFormatter.format(arrival) + "+08:00";
		// getTime() yields milliseconds, which DateFormat.format also accepts as a Number, so the
		// result matches formatting the Date itself. A null latestArrival fails here.
		String latestArrivalTime = dateFormatter.format(latestArrival.getTime()) + "T" + arrivalTimeFormatter.format(latestArrival.getTime()) + "+08:00";
		
		// assemblyCheckInPersonName runs while this expression is evaluated, so an empty name list
		// throws before the string is finished. escapeXml returns null for null, and null is
		// written as the text "null". Pass an empty string when there are no special requests.
		String body = "<ns:OTA_HotelResRQ TimeStamp=\""+now+"\" Version=\"1.0\">" + 
		"  <ns:UniqueID Type=\"504\" ID=\"100000\"/>" + 
		"  <ns:UniqueID Type=\"28\" ID=\"YOUR_ALLIANCE_ID\"/>" + 
		"  <ns:UniqueID Type=\"503\" ID=\"YOUR_SID\"/>" + 
		"  <ns:UniqueID Type=\"1\" ID=\""+uniqUserId+"\"/>" + 
		"  <ns:HotelReservations>" + 
		"    <ns:HotelReservation>" + 
		"      <ns:RoomStays>" + 
		"        <ns:RoomStay>" + 
		"          <ns:RoomTypes>" + 
		"            <ns:RoomType NumberOfUnits=\""+roomNumber+"\"/>" + 
		"          </ns:RoomTypes>" + 
		"          <ns:RatePlans>" + 
		"            <ns:RatePlan RatePlanCode=\""+ratePlanCode+"\"/>" + 
		"          </ns:RatePlans>" + 
		"          <ns:BasicPropertyInfo HotelCode=\""+hotelCode+"\"/>" + 
		"        </ns:RoomStay>" + 
		"      </ns:RoomStays>" + 
		"      <ns:ResGuests>" + 
		"        <ns:ResGuest ArrivalTime=\""+arrivalTime+"\">" + 
		"          <ns:Profiles>" + 
		"            <ns:ProfileInfo>" + 
		"              <ns:Profile>" + 
		"                <ns:Customer>" +
		assemblyCheckInPersonName(names) +
		"                  <ns:ContactPerson ContactType=\"tel\">" + 
		"                    <ns:PersonName>" + 
		"                      <ns:Surname>"+escapeXml(contactPerson)+"</ns:Surname>" + 
		"                    </ns:PersonName>" + 
		"                    <ns:Telephone PhoneNumber=\""+escapeXml(phone)+"\" PhoneTechType=\"1\"/>" + 
		"                  </ns:ContactPerson>" + 
		"                </ns:Customer>" + 
		"              </ns:Profile>" + 
		"            </ns:ProfileInfo>" + 
		"          </ns:Profiles>" + 
		"          <ns:TPA_Extensions>" + 
		"            <ns:LateArrivalTime>"+latestArrivalTime+"</ns:LateArrivalTime>" +
		"          </ns:TPA_Extensions>" + 
		"        </ns:ResGuest>" + 
		"      </ns:ResGuests>" + 
		"      <ns:ResGlobalInfo>" + 
		"        <ns:GuestCounts IsPerRoom=\""+isPerRoom+"\">" + 
		"          <ns:GuestCount Count=\""+count+"\"/>" + 
		"        </ns:GuestCounts>" + 
		"        <ns:TimeSpan Start=\""+startDate+"\" End=\""+endDate+"\"/>" + 
		"        <ns:SpecialRequests>" + 
		"          <ns:SpecialRequest>" + 
		"            <ns:Text>"+escapeXml(specialRequests)+"</ns:Text>" + 
		"          </ns:SpecialRequest>" + 
		"        </ns:SpecialRequests>" + 
		"        <ns:Total AmountBeforeTax=\""+totalPrice+"\" CurrencyCode=\"CNY\"/>" +
		"      </ns:ResGlobalInfo>" + 
		"    </ns:HotelReservation>" + 
		"  </ns:HotelReservations>" + 
		"</ns:OTA_HotelResRQ>";
		
		return body;
	}
	
	/**
	 * Writes one PersonName block per name, in list order, and ends each line with CRLF. The whole
	 * name goes into Surname. A null or empty list throws GeoException, so every booking built
	 * here names at least one guest.
	 */
	private static String assemblyCheckInPersonName(ArrayList<String> names){
		StringBuffer sbuf = new StringBuffer();
		if (names == null || names.size() == 0){
			throw new GeoException("not provided person name.");
		}
		for (String name : names){
			sbuf.append("                  <ns:PersonName>\r\n");
			sbuf.append("                    <ns:Surname>"+escapeXml(name)+"</ns:Surname>\r\n");
			sbuf.append("                  </ns:PersonName>\r\n");
		}
		
		return sbuf.toString();
	}
	
	// 转义用户输入中的XML特殊字符
	private static String escapeXml(String text){
		// TextUtils.htmlEncode turns <, >, &, ' and " into entities, so the text can sit in
		// element content or in a double-quoted attribute. Null passes through unchanged.
		return text == null ? null : TextUtils.htmlEncode(text);
	}
}
