/*
 * Parses and formats dates with a separate SimpleDateFormat for each thread, so one instance can
 * be shared across threads.
 */
package com.esri.arcgis.discovery.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConcurrentDateFormat {
	private ThreadLocal<DateFormat> formatter = new ThreadLocal<DateFormat>() {
		private final static String pattern  = "";

		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat(pattern);
		}
	};

	public Date parseToDate(String dateStr) throws ParseException {
		DateFormat formatter = this.formatter.get();
		return formatter.parse(dateStr);
	}

	public long parseToMillis(String dateStr) throws ParseException {
		return parseToDate(dateStr).getTime();
	}

	public String format(Date date) {
		DateFormat formatter = this.formatter.get();
		return formatter.format(date);
	}
	
	public String format(long value) {
		DateFormat formatter = this.formatter.get();
		// DateFormat.format(Object) treats a Number as epoch milliseconds.
		return formatter.format(Long.valueOf(value));
	}

}
