/*
 * Serves combo box data. It creates the query object named in the request and runs it through
 * QueryUtil. If the request names an output DTO, each row becomes a locale-aware DTO. The rows are
 * then written as JSON. Both catches log the error and set a fail Result, so a response is still
 * written. GET requests follow the same path as POST.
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

public class EasyCombo extends HttpServlet
{
	private static final Logger	logger				= Logger.getLogger(EasyCombo.class);

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ServletUtil.RequestObj ro = ServletUtil.getRequest(req, resp);
		Result res = null;

		try
		{
			// An error in creating the query type or binding the request goes to the outer catch
			// and is logged as an invalid request.
			BasicQuery bq = (BasicQuery) ReflectionUtil.createInstance(ro.getQueryType(), "com.valdenix.util.easyui");
			bq.applyFromHttpRequest(req);

			try
			{
				QueryResult qr = QueryUtil.basicQuery(bq, req);
				List resList = new ArrayList();

				// With null or empty rows, resList stays empty, so the combo gets an empty list
				// rather than null.
				if ((qr.getRows() != null) && (qr.getRows().size() > 0))
				{
					boolean isDto = !StringUtil.isEmpty(ro.getOutputDto());

					Locale loc = LangUtil.getLocale(req);

					for (Object obj : qr.getRows())
					{
						// A new DTO is created for each row, its type named by outputDto and
						// looked up with DbUtil's default DTO package.
						if (isDto)
						{
							I18nDtoInterface dto = (I18nDtoInterface) ReflectionUtil.createInstance(ro.getOutputDto(),
									DbUtil.getDefaultDtoPackage());
							resList.add(dto.convert(obj, loc));
						}
						else
						{
							resList.add(obj);
						}
					}

					// Only resList goes into the Result below, not qr, so the combo gets the bare
					// list without the rest of the query result.
					qr.setRows(resList);
				}

				// final result
				res = Result.newSuccessInstance(null, resList);
			}
			catch (Exception e)
			{
				logger.error("Failed to load combo data!", e);
				res = Result.newFailInstance();
			}
		}
		catch (Exception e)
		{
			logger.error("Invalid request!", e);
			res = Result.newFailInstance();
		}

		// Runs after every path, including both failure cases, so the client always gets a JSON
		// Result shaped by the request's date flags.
		ServletUtil.outputJsonResultCombo(req, resp, res, ro.isDateOnly(), ro.isWithSec());
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		doPost(req, resp);
	}
}
