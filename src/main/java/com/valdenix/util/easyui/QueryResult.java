/*
 * Holds the total count and the row list of one grid query, and times it. logStart records a start
 * time, and the next setRows logs the elapsed milliseconds and resets it, so each logStart gives
 * at most one log line.
 */
package com.valdenix.util.easyui;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Grid data, serialised as {"total":N,"rows":[...]}. msgCode is set only when the query was
 * refused, and then appears in the JSON too.
 */
public class QueryResult
{
	private static final Logger	logger		= Logger.getLogger(QueryResult.class);

	private int					total		= 0;
	/**
	 * Starts empty, so a refused query still serialises rows as [].
	 */
	private List				rows		= new ArrayList();
	private String				msgCode;
	/**
	 * Timing of the query; transient, so not part of the JSON.
	 */
	private transient long		startTime	= 0;


	/**
	 * Marks the start of the query; the next setRows logs the time taken since.
	 */
	public void logStart()
	{
		startTime = System.currentTimeMillis();
	}

	public int getTotal()
	{
		return total;
	}

	public void setTotal(int total)
	{
		this.total = total;
	}

	public List getRows()
	{
		return rows;
	}

	public void setRows(List rows)
	{
		this.rows = rows;
		// Zero means not started, so setRows without logStart, or a second setRows, logs nothing.
		if (startTime > 0)
		{
			logger.debug("Query took " + (System.currentTimeMillis() - startTime) + " ms");
			startTime = 0;
		}
	}

	public void setMsgCode(String msgCode)
	{
		this.msgCode = msgCode;
	}
}
