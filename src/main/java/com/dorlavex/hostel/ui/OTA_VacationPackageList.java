/*
 * Builds the XML for one page of an OTA_VacationPackageList search. The search type, tab, sort
 * order and page size are fixed in the text. Only the start city, selector ID, search value and
 * page number come from the caller.
 */
package com.dorlavex.hostel.ui;

import android.text.TextUtils;

class OTA_VacationPackageList {
	
	public static String getRequestType(){
		return "OTA_VacationPackageList";
	}
	
	public static String getApiUrl(){
		return "http://openapi.ctrip.com/Vacations/OTA_VacationPackageList.asmx?wsdl";
	}
	
	/**
	 * PageCount is always 20 and page is sent as PageNumber. Only searchValue is escaped; the two
	 * IDs are inserted as given.
	 */
	public static String construct(String timestamp, 
			String signature, 
			String startCityID,
			String addSelectorID,
			String searchValue,
			int page){
		String request = "<Request>" + 
				"  <Header AllianceID=\"YOUR_ALLIANCE_ID\" SID=\"YOUR_SID\" " + 
						"TimeStamp=\""+timestamp+"\" RequestType=\""+getRequestType()+"\" Signature=\""+signature+"\" />" + 
		"   <VacationListRequest>" + 
		"    <StartCityID>"+startCityID+"</StartCityID>" + 
		"    <AddSelectorID>"+addSelectorID+"</AddSelectorID>" +
		"\t <SearchType>D</SearchType>" +
		"\t <SearchTabType>Ticket</SearchTabType >" +
		"    <SearchValue>"+escapeXml(searchValue)+"</SearchValue>" + 
		"    <SortType>DefaultSort</SortType>" + 
		"    <SortDirection>DESC</SortDirection>" + 
		"    <PageCount>20</PageCount>" + 
		"    <PageNumber>"+page+"</PageNumber>" + 
		"  </VacationListRequest></Request>";
		
		return request;
	}
	
	// 转义用户输入中的XML特殊字符
	private static String escapeXml(String text){
		// A null input stays null, and concatenation writes it as "null".
		return text == null ? null : TextUtils.htmlEncode(text);
	}
}
