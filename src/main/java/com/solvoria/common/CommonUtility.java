/*
 * Formats Date values as date-time or date-only text through shared static formatters.
 */
package com.solvoria.common;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class CommonUtility {
	
	 private static final Logger logger = Logger.getLogger(CommonUtility.class);
	 private static final  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	 private static final  SimpleDateFormat sdo = new SimpleDateFormat("yyyy-MM-dd");
	 private static final String formatDateTime = "yyyy-MM-dd HH:mm:ss";
	 private static final String formatDateOnly = "yyyy-MM-dd";
	 
	/**格式化日期(yyyy-MM-dd HH:mm:ss)
	 */
	public static final String formatDateTime(Date input) {
		// SimpleDateFormat is not thread-safe, so each call locks its formatter to keep concurrent
		// callers from corrupting its internal calendar.
		synchronized (sdf) {
			return sdf.format(input);
		}
	}

	
	/**格式化日期(yyyy-MM-dd)
	 */
	public static final String formatDateOnly(Date input) {
		// Same locking, on the date-only formatter.
		synchronized (sdo) {
			return sdo.format(input);
		}
	}

}
