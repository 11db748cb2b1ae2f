/*
 * Builds 32-bit message codes from bit fields and reads those fields back. The top nibble holds
 * the direction (to phone or to server), the next nibble holds the inside or outside flag, bits
 * 16–23 hold the module and the low 16 bits hold the operation. getModule, isSending2Phone and
 * isInterfaceMessage each mask out one field, so callers can test a code without a lookup.
 */
package com.solvoria.common;

public class MessageCode {
	
	/**
	 * Direction bits sit in the top nibble, 0xf0000000; server-internal codes set neither bit, so
	 * that nibble is 0 for them.
	 */
	private final static int DIR_TO_PHN = 	0x10000000;	
	private final static int DIR_TO_SRV = 	0x20000000;
	/**
	 * Module values occupy bits 16–23, the span getModule masks. MODULE_AGENT is 0, so agent codes
	 * carry no module bits and getModule returns 0 for them, as it does for any code with no
	 * module set.
	 */
	public static final int MODULE_SERVER = 	0x00010000;	
	public static final int MODULE_LOCATION = 0x00030000;	
	public static final int MODULE_AGENT = 	0x00000000;	
	public static final int MODULE_ROLE = 		0x00020000;
	public static final int MODULE_SEARCH = 	0x00040000;
	public static final int MODULE_PICTURE = 	0x00050000;
	public static final int MODULE_BOOKING = 	0x00060000;
	
	/**
	 * The inside/outside flag sits in the second nibble, 0x0f000000, which isInterfaceMessage
	 * tests.
	 */
	private final static int INSIDE_SRV = 	0x01000000;	
	private final static int OUTSIDE_SRV = 	0x02000000;
	
	/**
	 * Worked value: 0x20000000 | 0x02000000 | 0x00040000 | 0x0081 = 0x22040081; the response swaps
	 * in the to-phone bit and uses low part 0x0082, which gives 0x12040082.
	 */
	public final static int SEARCH_REQUEST = 	DIR_TO_SRV | OUTSIDE_SRV | MODULE_SEARCH | 0x0081;	
	public final static int SEARCH_RESPONSE = 	DIR_TO_PHN | OUTSIDE_SRV | MODULE_SEARCH | 0x0082;	
	
	/**
	 * In each outside-server request/response pair in this class, the response's low part is the
	 * request's plus one and its direction is to the phone.
	 */
	public final static int REGISTER_REQUEST = 	DIR_TO_SRV | OUTSIDE_SRV | MODULE_ROLE | 0x0001;	
	public final static int REGISTER_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_ROLE | 0x0002;
	public final static int HEART_BEAT = 		DIR_TO_SRV | OUTSIDE_SRV | MODULE_ROLE | 0x0005;	
	public final static int HEART_BEAT_RESPONSE =DIR_TO_PHN | OUTSIDE_SRV | MODULE_ROLE | 0x0006;
	
	public final static int LOGON_REQUEST = 	DIR_TO_SRV | OUTSIDE_SRV | MODULE_ROLE | 0x0003;	
	public final static int LOGON_RESPONSE = 	DIR_TO_PHN | OUTSIDE_SRV | MODULE_ROLE | 0x0004;
	
	public final static int LOGOFF_REQUEST = 	DIR_TO_SRV | OUTSIDE_SRV | MODULE_ROLE | 0x0007;	
	public final static int LOGOFF_RESPONSE = 	DIR_TO_PHN | OUTSIDE_SRV | MODULE_ROLE | 0x0008;
	
	public final static int LOCATION_CHANGE_NOTIFY = DIR_TO_SRV | OUTSIDE_SRV | MODULE_LOCATION | 0x002B;
	public final static int LOCATION_CHANGE_ACK = 	DIR_TO_PHN | OUTSIDE_SRV | MODULE_LOCATION | 0x002C;
	
	/**
	 * Low parts need not be contiguous: this pair uses 0x6003 and 0x6004, so the full request code
	 * is 0x22026003.
	 */
	public final static int USER_ONLINE_NOTIFICATION = DIR_TO_SRV | OUTSIDE_SRV | MODULE_ROLE | 0x6003;
	public final static int USER_ONLINE_ACK = 			DIR_TO_PHN | OUTSIDE_SRV | MODULE_ROLE | 0x6004;
	
	/**
	 * Server-internal codes have no direction bits and carry the inside flag, so isSending2Phone
	 * and isInterfaceMessage both return false for them. Low parts repeat across groups:
	 * JOIN_REQUEST 0x01010001 and REGISTER_REQUEST 0x22020001 both end in 0x0001, so codes must be
	 * compared whole.
	 */
	public final static int JOIN_REQUEST = INSIDE_SRV | MODULE_SERVER | 0x0001;
	public final static int JOIN_RESPONSE = INSIDE_SRV | MODULE_SERVER | 0x0002;
	public final static int SERVER_STATUS_REPORT = INSIDE_SRV | MODULE_SERVER | 0x0003;
	public final static int SERVER_STATUS_RESPONSE = INSIDE_SRV | MODULE_SERVER | 0x0004;
	public final static int	STATE_CHANGE_NOTIFICATION = INSIDE_SRV | MODULE_SERVER | 0x0005;
	public final static int	NEW_OBJECT_NOTIFICATION = INSIDE_SRV | MODULE_SERVER | 0x0006;
	public final static int CITY_CHANGE_NOTIFICATION = INSIDE_SRV | MODULE_SERVER | 0x0007;
	public final static int DATA_CHANGE_NOTIFICATION = INSIDE_SRV | MODULE_SERVER | 0x0008;
	public final static int WEB_CRAWL_NOTIFICATION = INSIDE_SRV | MODULE_SERVER | 0x0009;
	
	public final static int PING_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_AGENT | 0x0027;	
	public final static int PING_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_AGENT | 0x0028;
	
	public final static int REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_AGENT | 0x0029;	
	public final static int RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_AGENT | 0x002A;
	
	public final static int GET_ROLE_INFO_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_ROLE | 0x006E;	
	public final static int GET_ROLE_INFO_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_ROLE | 0x006F;
	public final static int SAVE_ROLE_INFO_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_ROLE | 0x0070;	
	public final static int SAVE_ROLE_INFO_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_ROLE | 0x0071;

	public final static int GET_USER_DATA_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_ROLE | 0x005D;	
	public final static int GET_USER_DATA_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_ROLE | 0x005E;
	public final static int SAVE_USER_DATA_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_ROLE | 0x005B;	
	public final static int SAVE_USER_DATA_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_ROLE | 0x005C;
	public final static int CHANGE_PASSWORD_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_ROLE | 0x0093;
	public final static int CHANGE_PASSWORD_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_ROLE | 0x0094;
	
	/**
	 * These outward codes use MODULE_SERVER, the same module as the inside-server codes, and only
	 * the upper nibbles tell them apart: 0x22010057 here against 0x01010001 for JOIN_REQUEST.
	 */
	public final static int GET_TA_AROUND_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_SERVER | 0x0057;
	public final static int GET_TA_AROUND_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_SERVER | 0x0058;
	public final static int GET_TA_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_SERVER | 0x004D;
	public final static int GET_TA_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_SERVER | 0x004E;
	
	public final static int GET_SS_AROUND_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_SERVER | 0x0053;
	public final static int GET_SS_AROUND_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_SERVER | 0x0054;
	public final static int GET_SS_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_SERVER | 0x004B;
	public final static int GET_SS_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_SERVER | 0x004C;
	
	public final static int GET_XIAOYAO_AROUND_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_SERVER | 0x0051;
	public final static int GET_XIAOYAO_AROUND_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_SERVER | 0x0052;
	public final static int GET_XIAOYAO_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_SERVER | 0x0047;
	public final static int GET_XIAOYAO_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_SERVER | 0x0048;
	
	public final static int GET_SPECIALTY_AROUND_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_SERVER | 0x0055;
	public final static int GET_SPECIALTY_AROUND_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_SERVER | 0x0056;
	public final static int GET_SPECIALTY_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_SERVER | 0x004F;
	public final static int GET_SPECIALTY_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_SERVER | 0x0050;
	
	public final static int GET_SCENERY_TICKET_AROUND_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_SERVER | 0x0059;
	public final static int GET_SCENERY_TICKET_AROUND_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_SERVER | 0x005A;
	/**
	 * Request low parts are not always odd: this one is 0x0060, and its response is 0x0061.
	 */
	public final static int GET_SCENERY_TICKET_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_SERVER | 0x0060;
	public final static int GET_SCENERY_TICKET_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_SERVER | 0x0061;
	
	public final static int GET_HOT_SCENERIES_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_SERVER | 0x0064;
	public final static int GET_HOT_SCENERIES_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_SERVER | 0x0065;
	
	public final static int GET_OTA_HOTEL_AROUND_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_SERVER | 0x0066;
	public final static int GET_OTA_HOTEL_AROUND_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_SERVER | 0x0067;
	public final static int GET_OTA_HOTEL_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_SERVER | 0x0068;
	public final static int GET_OTA_HOTEL_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_SERVER | 0x0069;
	
	public final static int GET_EVALUATION_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_SERVER | 0x002D;
	public final static int GET_EVALUATION_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_SERVER | 0x002E;
	
	public final static int GET_DEALERS_AROUND_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_SERVER | 0x0074;
	public final static int GET_DEALERS_AROUND_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_SERVER | 0x0075;
	public final static int GET_DEALER_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_SERVER | 0x0072;
	public final static int GET_DEALER_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_SERVER | 0x0073;
	
	public final static int SAVE_EVALUATION_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_SERVER | 0x001B;
	public final static int SAVE_EVALUATION_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_SERVER | 0x001C;
	
	public final static int DELETE_EVALUATION_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_SERVER | 0x0025;
	public final static int DELETE_EVALUATION_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_SERVER | 0x0026;
	
	public final static int SEARCH_XIAOYAO_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_SERVER | 0x0062;
	public final static int SEARCH_XIAOYAO_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_SERVER | 0x0063;
	
	/**
	 * Within this class only this pair uses MODULE_BOOKING; getModule(BOOK_SCENERY_REQUEST)
	 * returns 0x00060000.
	 */
	public final static int BOOK_SCENERY_REQUEST = DIR_TO_SRV | OUTSIDE_SRV | MODULE_BOOKING | 0x0030;
	public final static int BOOK_SCENERY_RESPONSE = DIR_TO_PHN | OUTSIDE_SRV | MODULE_BOOKING | 0x0031;
	
	/**
	 * Keeps bits 16–23 only; for example, 0x22040081 & 0x00ff0000 = 0x00040000, which equals
	 * MODULE_SEARCH.
	 */
	public static final int getModule(int messageCode){
		return 0x00ff0000 & messageCode;
	}
	
	/**
	 * The mask literal is negative as an int, but & still keeps only the top nibble:
	 * HEART_BEAT_RESPONSE 0x12020006 gives 0x10000000 and so true, while to-server and
	 * inside-server codes give false.
	 */
	public static final boolean isSending2Phone( int messageCode ){
		return (0xf0000000 & messageCode) == DIR_TO_PHN;
	}
	
	/**
	 * True only when the second nibble equals OUTSIDE_SRV: SEARCH_REQUEST 0x22040081 gives true,
	 * while JOIN_REQUEST 0x01010001 gives 0x01000000 and so false.
	 */
	public static final boolean isInterfaceMessage( int messageCode ){
		return (0x0f000000 & messageCode) == OUTSIDE_SRV;
	}
	
}
