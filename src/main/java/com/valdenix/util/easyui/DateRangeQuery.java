/*
 * Adds a date range to the basic query: the field to compare, plus from and to bounds kept as
 * unparsed strings.
 */
package com.valdenix.util.easyui;

import com.valdenix.util.StringUtil;

public class DateRangeQuery extends BasicQuery
{
	private String	dateField;
	private String	fromDate;
	private String	toDate;


	public String getFromDate()
	{
		return fromDate;
	}

	public void setFromDate(String fromDate)
	{
		this.fromDate = fromDate;
	}

	/**
	 * Null or empty falls back to creDttm, so callers always get a field name.
	 */
	public String getDateField()
	{
		if (StringUtil.isEmpty(dateField))
		{
			// default to creDttm field
			return "creDttm";
		}

		return dateField;
	}

	public void setDateField(String dateField)
	{
		this.dateField = dateField;
	}

	public String getToDate()
	{
		return toDate;
	}

	public void setToDate(String toDate)
	{
		this.toDate = toDate;
	}
}
