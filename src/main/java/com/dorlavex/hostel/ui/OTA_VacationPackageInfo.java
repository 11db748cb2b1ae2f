/*
 * Builds the XML for an OTA_VacationPackageInfo request that fetches one package by ID for a given
 * start city, behind the shared Header.
 */
package com.dorlavex.hostel.ui;

class OTA_VacationPackageInfo {
	
	public static String getRequestType(){
		return "OTA_VacationPackageInfo";
	}
	
	public static String getApiUrl(){
		return "http://openapi.ctrip.com/Vacations/OTA_VacationPackageInfo.asmx?wsdl";
	}
	
	/**
	 * pkgId and startCityID are written as element text exactly as given, with no escaping.
	 */
	public static String construct(String timestamp, 
			String signature, 
			String startCityID,
			String pkgId){
		String request = "<Request>" + 
				"  <Header AllianceID=\"YOUR_ALLIANCE_ID\" SID=\"YOUR_SID\" " + 
						"TimeStamp=\""+timestamp+"\" RequestType=\""+getRequestType()+"\" Signature=\""+signature+"\" />" + 
		"   <VacationInfoRequest>" + 
		"  <PkgID>"+pkgId+"</PkgID>" +
		"  <StartCity>"+startCityID+"</StartCity>" +
				"  </VacationInfoRequest></Request>";
		
		return request;
	}
}
