package com.dorlavex.hostel.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringFormatters {
	/**
	 * SimpleDateFormat is not thread-safe, so these shared instances should only be used from one
	 * thread at a time.
	 */
	private final static SimpleDateFormat DATE_TIME_FORMATER = new SimpleDateFormat(
			"yy-MM-dd HH:mm:ss");
	private final static SimpleDateFormat DATE_FORMATER = new SimpleDateFormat(
			"yyyy MM-dd");
	private final static SimpleDateFormat MINUTE_FORMATER = new SimpleDateFormat(
	"HH:mm");

	/**
	 * return only year, month and date format
	 * 
	 * @param dateTime
	 * @return
	 */
	public final static String formatDateOnly(Date dateTime) {
		// Null formats epoch 0 in the default time zone. On a UTC+8 device this gives "1970
		// 01-01", and formatMinutes would give "08:00".
		if (null == dateTime) {
			return DATE_FORMATER.format(new Date(0));
		}
		return DATE_FORMATER.format(dateTime);
	}

	/**
	 * return a date-time string
	 * 
	 * @param dateTime
	 * @return
	 */
	public final static String formatDateTime(Date dateTime) {
		if (null == dateTime) {
			return DATE_TIME_FORMATER.format(new Date(0));
		}
		return DATE_TIME_FORMATER.format(dateTime);
	}

	/**
	 * return hour and minute only
	 * 
	 * @param dateTime
	 * @return
	 */
	public final static String formatMinutes(Date dateTime) {
		if (null == dateTime) {
			return MINUTE_FORMATER.format(new Date(0));
		}
		return MINUTE_FORMATER.format(dateTime);
	}

	
}
