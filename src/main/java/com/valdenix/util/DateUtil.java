/*
 * Converts between Date and the text formats named in GsonUtil. It also supplies default range
 * bounds, one far in the past and one far in the future, and the current time. Each call makes its
 * own SimpleDateFormat, because instances of that class are not thread-safe and must not be shared
 * between threads.
 */
package com.valdenix.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil
{
	/**
	 * Parses "yyyy-MM-dd" when dateOnly, else "yyyy-MM-dd HH:mm:ss". Returns null when the text
	 * cannot be parsed, so callers can apply their defaults.
	 */
	public static Date parseDateTime(String s, boolean dateOnly)
	{
		try
		{
			// Only ParseException is caught, so a null s throws NullPointerException. parse reads
			// from the start of s and ignores trailing text, so a date-time text parsed with
			// dateOnly keeps only its date part.
			return new SimpleDateFormat(dateOnly ? GsonUtil.FORMAT_DATE : GsonUtil.FORMAT_DATETIME_SEC).parse(s);
		} catch (ParseException e)
		{
			return null;
		}
	}

	/**
	 * Lower bound of the default date range, early enough not to narrow a query.
	 */
	public static Date getDefaultFromDate()
	{
		Calendar c = Calendar.getInstance();
		// clear drops every field, milliseconds included, so the result is exactly midnight in the
		// default time zone.
		c.clear();
		c.set(1900, Calendar.JANUARY, 1, 0, 0, 0);
		return c.getTime();
	}

	/**
	 * Upper bound of the default date range, late enough not to narrow a query.
	 */
	public static Date getDefaultToDate()
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		// After clear the milliseconds stay 0, so the bound is the last whole second of that day.
		c.set(9999, Calendar.DECEMBER, 31, 23, 59, 59);
		return c.getTime();
	}

	/**
	 * The current date and time, or today at 00:00:00 when dateOnly.
	 */
	public static Date getCurrentDateTime(boolean dateOnly)
	{
		Calendar c = Calendar.getInstance();
		if (dateOnly)
		{
			// HOUR_OF_DAY rather than HOUR, so an afternoon time is also reset to midnight.
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		}
		return c.getTime();
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" with seconds, else "yyyy-MM-dd HH:mm".
	 */
	public static String formatDateTime(Date d, boolean withSec)
	{
		return new SimpleDateFormat(withSec ? GsonUtil.FORMAT_DATETIME_SEC : GsonUtil.FORMAT_DATETIME).format(d);
	}
}
