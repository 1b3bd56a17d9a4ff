/*
 * Serves grid data. It creates the query object named in the request and runs it through
 * QueryUtil. If an output DTO is named, each row is replaced with a locale-aware DTO. The whole
 * QueryResult, not just its rows, is returned as JSON. Errors in either stage become a logged fail
 * Result. GET is handled like POST.
 */
package com.valdenix.util.easyui;

import com.valdenix.util.I18nDtoInterface;
import com.valdenix.util.LangUtil;
import com.valdenix.util.ReflectionUtil;
import com.valdenix.util.Result;
import com.valdenix.util.ServletUtil;
import com.valdenix.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class EasyGrid extends HttpServlet
{
	private static final Logger	logger				= Logger.getLogger(EasyGrid.class);


	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ServletUtil.RequestObj ro = ServletUtil.getRequest(req, resp);
		Result res = null;

		try
		{
			BasicQuery bq = (BasicQuery) ReflectionUtil.createInstance(ro.getQueryType(), "com.valdenix.util.easyui");
			bq.applyFromHttpRequest(req);

			try
			{
				QueryResult qr = QueryUtil.basicQuery(bq, req);

				// Conversion runs only when the request names an output DTO; otherwise rows go out
				// as the query returned them.
				if (!StringUtil.isEmpty(ro.getOutputDto()))
				{
					if ((qr.getRows() != null) && (qr.getRows().size() > 0))
					{
						List dtoList = new ArrayList();
						Locale loc = LangUtil.getLocale(req);

						for (Object obj : qr.getRows())
						{
							// One new DTO per row, created by name with DbUtil's default DTO
							// package, converts the row for the request locale.
							I18nDtoInterface dto = (I18nDtoInterface) ReflectionUtil.createInstance(ro.getOutputDto(),
									DbUtil.getDefaultDtoPackage());
							dtoList.add(dto.convert(obj, loc));
						}

						qr.setRows(dtoList);
					}
				}

				// final result
				res = Result.newSuccessInstance(null, qr);
			}
			catch (Exception e)
			{
				logger.error("Failed to load grid data!", e);
				res = Result.newFailInstance();
			}
		}
		catch (Exception e)
		{
			// Reached when the query type cannot be created or bound from the request; the inner
			// catch covers query and conversion errors.
			logger.error("Invalid request!", e);
			res = Result.newFailInstance();
		}

		// Written after every path, so the client always receives a JSON Result.
		ServletUtil.outputJsonResult(req, resp, res, ro.isDateOnly(), ro.isWithSec(), true);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		doPost(req, resp);
	}
}
