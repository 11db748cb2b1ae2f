/*
 * Builds the XML for an OTA_UserUniqueID request: the shared Header followed by a UserRequest that
 * holds the AllianceID and SID values and the caller's uidKey, with no RequestBody wrapper.
 */
package com.dorlavex.hostel.ui;

/** 
 * 获取用户唯一标识
 */
class OTA_UserUniqueID {
	
	public static String getRequestType(){
		return "OTA_UserUniqueID";
	}
	
	public static String getApiUrl(){
		return "http://openapi.ctrip.com/Hotel/OTA_UserUniqueID.asmx?wsdl";
	}
	
	/**
	 * uidKey is written as element text exactly as passed in.
	 */
	public static String construct(String timestamp, 
			String signature,
			String uidKey){
		String request = "<Request>" + 
				"  <Header AllianceID=\"YOUR_ALLIANCE_ID\" SID=\"YOUR_SID\" " + 
						"TimeStamp=\""+timestamp+"\" RequestType=\""+getRequestType()+"\" Signature=\""+signature+"\" />" + 
		"   <UserRequest>" + 
		"    <AllianceID>YOUR_ALLIANCE_ID</AllianceID>" +
		"    <SID>YOUR_SID</SID>" +
		"    <UidKey>"+uidKey+"</UidKey>" + 
		"  </UserRequest></Request>";
		return request;
	}

}
