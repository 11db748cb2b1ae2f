/*
 * Builds the XML for an OTA_Read request that looks up one order. construct wraps the shared
 * Header around genHotelReadBody, which lists the identifiers as UniqueID elements, with the user
 * id and the order id each in its own element.
 */
package com.dorlavex.hostel.ui;

/** 
 * 查询酒店订单
 */
public class OTA_Read {
	
	public static String getRequestType(){
		return "OTA_Read";
	}
	
	public static String getApiUrl(){
		return "http://openapi.ctrip.com/Hotel/OTA_Read.asmx?wsdl";
	}
	
	public static String construct(String timestamp, 
			String signature,
			String orderId,
			String uniqUserId){
		String request = "<Request>" + 
				"  <Header AllianceID=\"YOUR_ALLIANCE_ID\" SID=\"YOUR_SID\" " + 
						"TimeStamp=\""+timestamp+"\" RequestType=\""+getRequestType()+"\" Signature=\""+signature+"\" />" + 
		"   <HotelRequest>" + 
		"    <RequestBody xmlns:ns=\"http://www.opentravel.org/OTA/2003/05\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
		genHotelReadBody(orderId, uniqUserId) +
		"    </RequestBody>" + 
		"  </HotelRequest>" +
				"</Request>";
		
		return request;
	}
	
	/**
	 * orderId and uniqUserId are inserted as given, with no check. A null becomes the text "null".
	 */
	private static String genHotelReadBody(String orderId, String uniqUserId){
		
		String body = "<ns:OTA_ReadRQ Version=\"1.0\">"+
"\t<ns:UniqueID Type=\"28\" ID=\"YOUR_ALLIANCE_ID\"/>"+
"\t<ns:UniqueID Type=\"503\" ID=\"YOUR_SID\"/>"+
"\t<ns:UniqueID Type=\"1\" ID=\""+uniqUserId+"\"/>"+
"\t<ns:UniqueID Type=\"501\" ID=\""+orderId+"\"/>"+
				"</ns:OTA_ReadRQ>";

		return body;
	}
}
