/*
 * Negative error codes for a general failure and a destroyed service.
 */
package com.dorlavex.hostel;

public class MyError {
	public static final int ERR_GENERAL = -1;

	public static final int ERR_SERVICE_DESTROY = -2;
}
