/*
 * Streams query results as a downloadable CSV file. It builds the file name and sets CSV response
 * headers through ServletUtil. It then creates the query object named in the request and passes
 * it, with a comma-separated CSVWriter, to QueryUtil.exportCsv, which writes the rows. Errors are
 * logged, and a localized message is written to the response instead. GET behaves like POST.
 */
package com.valdenix.util.easyui;

import com.valdenix.util.DateUtil;
import com.valdenix.util.LangUtil;
import com.valdenix.util.ReflectionUtil;
import com.valdenix.util.ServletUtil;
import com.valdenix.util.StringUtil;
import com.googlecode.jcsv.CSVStrategy;
import com.googlecode.jcsv.writer.CSVWriter;
import com.googlecode.jcsv.writer.internal.CSVWriterBuilder;
import com.googlecode.jcsv.writer.internal.DefaultCSVEntryConverter;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class Export extends HttpServlet
{
	private static final Logger	logger	= Logger.getLogger(Export.class);

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		Locale loc = LangUtil.getLocale(req);
		ServletUtil.RequestObj ro = ServletUtil.getRequest(req, resp);

		// file name
		String fileName = ro.getCsvFileName();
		// Without a requested name the file is called data_export; a given name is treated as a
		// message key and translated for the request.
		if (StringUtil.isEmpty(fileName))
		{
			fileName = "data_export";
		}
		else
		{
			fileName = LangUtil.getI18nMsg(fileName, req);
		}
		// Appends the current date-time with its colons turned into dashes, since colons are not
		// allowed in file names on some systems, then adds the .csv extension.
		fileName = fileName + "_" + DateUtil.formatDateTime(new Date(), true).replaceAll(":", "-") + ".csv";

		// Headers are set before the query type is created, so even an invalid request is answered
		// as a CSV download holding the error text.
		ServletUtil.setCsvOutput(req, resp, fileName);

		try
		{
			BasicQuery bq = (BasicQuery) ReflectionUtil.createInstance(ro.getQueryType(), "com.valdenix.util.easyui");
			try
			{
				// Added before the writer is taken, so the fileDownload cookie goes out with the
				// headers.
				resp.addCookie(new Cookie("fileDownload", "true"));
				
				Writer out = resp.getWriter();

				// Comma delimiter, double-quote quoting and '#' as comment marker.
				CSVWriter<String[]> csvWriter = new CSVWriterBuilder<String[]>(out).strategy(new CSVStrategy(',', '"', '#', true, false)).entryConverter(new DefaultCSVEntryConverter())
						.build();

				// execute query, set data to csvWriter
				QueryUtil.exportCsv(bq, ro, req, csvWriter);

				out.flush();
				out.close();
			}
			catch (Exception e)
			{
				logger.error("Failed to export csv data!", e);
				// The localized error text goes into the same CSV response body.
				resp.getWriter().write(LangUtil.getI18nMsg("ERR10060", loc));
			}
		}
		catch (Exception e)
		{
			logger.error("Invalid request!", e);
			resp.getWriter().write(LangUtil.getI18nMsg("invalidRequest", loc));
		}

	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		doPost(req, resp);
	}
}
