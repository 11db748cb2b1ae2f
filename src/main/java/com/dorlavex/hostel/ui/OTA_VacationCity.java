/*
 * Builds the XML for an OTA_VacationCity lookup of one city by name: the shared Header followed by
 * a VacationCityRequest.
 */
package com.dorlavex.hostel.ui;

import android.text.TextUtils;

import com.solvoria.interface2.tourism.City;

class OTA_VacationCity {
	
	public static String getRequestType(){
		return "OTA_VacationCity";
	}
	
	public static String getApiUrl(){
		return "http://openapi.ctrip.com/Vacations/OTA_VacationCity.asmx?wsdl";
	}
	
	/**
	 * cityName goes through City.uniformName and then escapeXml, so XML special characters in the
	 * name become entities.
	 */
	public static String construct(String timestamp, 
			String signature, 
			String cityName){
		String request = "<Request>" + 
				"  <Header AllianceID=\"YOUR_ALLIANCE_ID\" SID=\"YOUR_SID\" " + 
						"TimeStamp=\""+timestamp+"\" RequestType=\""+getRequestType()+"\" Signature=\""+signature+"\" />" + 
		"   <VacationCityRequest>" + 
		"    <CityName>"+escapeXml(City.uniformName(cityName))+"</CityName>" + 
		"  </VacationCityRequest></Request>";
		
		return request;
	}
	
	// 转义用户输入中的XML特殊字符
	private static String escapeXml(String text){
		// A null input stays null and is written as the text "null".
		return text == null ? null : TextUtils.htmlEncode(text);
	}
}
