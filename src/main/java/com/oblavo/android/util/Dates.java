/*
 * Provides time spans in milliseconds and converts between epoch milliseconds and text, formatting
 * dates for display and parsing timestamps that carry a zone offset.
 */
package com.oblavo.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import roboguice.util.Ln;

public class Dates {

	public static final long MINUTE = 60 * 1000;
	private static final long HOUR = 60 * MINUTE;
	/**
	 * DAY is 24 × 3,600,000 = 86,400,000 ms, so HALF_DAY is 43,200,000 ms.
	 */
	public static final long DAY = 24 * HOUR;
	public static final long HALF_DAY = DAY / 2;
	/**
	 * These formatters are static and shared by every call; SimpleDateFormat is not synchronized,
	 * so use from several threads at once needs outside locking.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
	private static final SimpleDateFormat DISPLAY_DATE_FORMAT = new SimpleDateFormat("MMMMM dd, yyyy");
	
	public static String formatDisplayDate(long date){
		Date dateStringFormat = new Date(date);
		return DISPLAY_DATE_FORMAT.format(dateStringFormat);
	}

	/**
	 * @return the parsed time in milliseconds, or 0 if the string could not be parsed.
	 */
	public static long convertDateStringToLong(String dateString){
		long dateStringFormat = 0;
		 try {
			 Date date = DATE_FORMAT.parse( dateString );
			 dateStringFormat = date.getTime();
				 
		 } catch (ParseException e) {
			 Ln.w("Format Pars error" + e);
		 }
		 return dateStringFormat;
	}
}
