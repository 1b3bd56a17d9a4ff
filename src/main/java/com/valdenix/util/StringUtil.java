/*
 * String checks for empty and numeric text, plus a BOM prefix for CSV output. The numeric checks
 * run the real parse and turn any exception into false, so null gives false.
 */
package com.valdenix.util;

public class StringUtil
{
	/**
	 * True for null or "". A string of blanks is not empty.
	 */
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	/**
	 * True exactly when Integer.parseInt accepts the string.
	 */
	public static boolean isInt(String s)
	{
		try
		{
			// Out-of-range text fails, so "2147483648" gives false while "-2147483648" gives true.
			// A leading plus sign is accepted.
			Integer.parseInt(s);
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * True exactly when Long.parseLong accepts the string.
	 */
	public static boolean isLong(String s)
	{
		try
		{
			Long.parseLong(s);
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * True exactly when Double.parseDouble accepts the string (null gives false).
	 */
	public static boolean isDouble(String s)
	{
		try
		{
			// parseDouble trims blanks and accepts "NaN", "Infinity" and suffixes such as "1d", so
			// all of those count as doubles.
			Double.parseDouble(s);
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Prefixes the UTF-8 byte order mark (U+FEFF) so spreadsheets read the CSV as UTF-8.
	 */
	public static String withBom(String s)
	{
		return "\uFEFF" + s;
	}
}
