/*
 * Byte result codes carried in ResponseBase's result field: 0 is success and each failure has its
 * own negative value; ResponseBase.toString prints Success only for 0.
 */
package com.solvoria.common;

public final class ErrorCode {
	
	public final static byte SUCCESS = 0;
	public final static byte FAIL = -1; //fail but no exact reason.
	public final static byte DUPLICATED = -2;
	public final static byte USER_NOT_EXIST = -3;
	public final static byte USER_PASSWORD_ERROR = -4;
	public final static byte USER_SOFTWARE_OUT_SYNC = -5;
	public final static byte PHONE_VIRSION_SAME = -6;
	public final static byte USER_PASSWORD_AUTH_FAIL = -7;		//password authentication fail
	public final static byte USER_PASSWORD_LENGTH_ERR = -8;
	
}
