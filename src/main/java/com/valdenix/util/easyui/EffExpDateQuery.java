/*
 * Parameters for records valid at a reference date, with configurable effective and expiry date
 * field names. The reference date is parsed from a date string and format set on the query, and
 * falls back to the current date.
 */
package com.valdenix.util.easyui;

import com.valdenix.util.DateUtil;
import com.valdenix.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EffExpDateQuery extends BasicQuery
{
	private String	effDateField;
	private String	expDateField;
	private String	date;
	private String	dateFormat;


	/**
	 * The date text and its format must both be non-empty; a date with no format counts as not
	 * passed.
	 */
	public boolean isDatePassed()
	{
		if (!StringUtil.isEmpty(date) && !StringUtil.isEmpty(dateFormat))
		{
			return true;
		}

		return false;
	}


	public Date getReferenceDate()
	{
		if (isDatePassed())
		{
			try
			{
				// A new SimpleDateFormat is made on each call, since that class is not
				// thread-safe. Parse errors are swallowed, so a date of abc with any format yields
				// the current date below.
				return new SimpleDateFormat(dateFormat).parse(date);
			}
			catch (Exception e)
			{
				// unparsable date: fall back to the current date
			}
		}

		return DateUtil.getCurrentDateTime(false);
	}

	/**
	 * Null or empty falls back to EFF_DATE, so a field name is always returned.
	 */
	public String getEffDateField()
	{
		if (StringUtil.isEmpty(effDateField))
		{
			// default to EFF_DATE field
			return "EFF_DATE";
		}

		return effDateField;
	}

	public void setEffDateField(String effDateField)
	{
		this.effDateField = effDateField;
	}

	/**
	 * Null or empty falls back to EXP_DATE, in the same way as the effective field.
	 */
	public String getExpDateField()
	{
		if (StringUtil.isEmpty(expDateField))
		{
			// default to EXP_DATE field
			return "EXP_DATE";
		}

		return expDateField;
	}

	public String getDateFormat()
	{
		return dateFormat;
	}

	public void setDateFormat(String dateFormat)
	{
		this.dateFormat = dateFormat;
	}

	public void setExpDateField(String expDateField)
	{
		this.expDateField = expDateField;
	}

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}
}
