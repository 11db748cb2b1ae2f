/*
 * Builds the XML for an OTA_VacationAddressSelector search: the shared Header plus a request
 * holding the search text and the start city ID.
 */
package com.dorlavex.hostel.ui;

import android.text.TextUtils;

import com.solvoria.interface2.tourism.City;

class OTA_VacationAddressSelector {
	
	public static String getRequestType(){
		return "OTA_VacationAddressSelector";
	}
	
	public static String getApiUrl(){
		return "http://openapi.ctrip.com/Vacations/OTA_VacationAddressSelector.asmx?wsdl";
	}
	
	/**
	 * city is first passed through City.uniformName and then escaped, while startCityID is
	 * inserted as given.
	 */
	public static String construct(String timestamp, 
			String signature, 
			String startCityID,
			String city){
		String request = "<Request>" + 
				"  <Header AllianceID=\"YOUR_ALLIANCE_ID\" SID=\"YOUR_SID\" " + 
						"TimeStamp=\""+timestamp+"\" RequestType=\""+getRequestType()+"\" Signature=\""+signature+"\" />" + 
		"   <VacationAddressSelectorRequest>" + 
		"    <SearchValue>"+escapeXml(City.uniformName(city))+"</SearchValue>" + 
		"    <StartCity>"+startCityID+"</StartCity>" +
				"  </VacationAddressSelectorRequest></Request>";
		
		return request;
	}
	
	// 转义用户输入中的XML特殊字符
	private static String escapeXml(String text){
		// A null input stays null, and string concatenation writes it as the text "null".
		return text == null ? null : TextUtils.htmlEncode(text);
	}
}
