/*
 * Formats the current local time and date as zero-padded strings joined by a separator the caller
 * chooses. It also holds static display and data-folder settings; ScreenUtil fills in the display
 * size.
 */
package com.sdk.network;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimeFormat
{
	public static StringBuffer sb = new StringBuffer("\n");
	public static int displayWidth;
	public static int displayHeight;
	public static String dataFolder = "data";

	public static final String formatTime(String separator)
	{
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		Date d = new Date();
		c.setTime(d);
		
		int hour = c.get(Calendar.HOUR);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		
		int AM_PM = c.get(Calendar.AM_PM);
		if ( AM_PM == Calendar.PM )
		{
			// HOUR runs from 0 to 11, so adding 12 after noon gives a 24-hour clock: 3:05:09 PM
			// with ':' becomes 15:05:09.
			hour += 12;
		}
		
		// This local sb hides the static field of the same name.
		StringBuffer sb = new StringBuffer();

		sb.append(hour < 10 ? "0" : "").append(hour).append(separator)
				.append(minute < 10 ? "0" : "").append(minute).append(separator)
				.append(second < 10 ? "0" : "").append(second);
		
		return sb.toString();
	}
	
	public static final String formatDate(String separator)
	{
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		Date d = new Date();
		c.setTime(d);
		
		int year = c.get(Calendar.YEAR);
		// Calendar months start at 0, so one is added to get the usual month number.
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		StringBuffer sb = new StringBuffer();

		sb.append(year).append(separator)
				.append(month < 10 ? "0" : "").append(month).append(separator)
				.append(day < 10 ? "0" : "").append(day);
		
		return sb.toString();
	}
	
}
