/*
 * Static helpers for servlet requests and responses. They log request contents, fill beans from
 * request parameters, and set the character encoding and download headers. They also write XML,
 * JSON or raw file bytes to the response. getRequest sets UTF-8 on both request and response
 * before any parameter is read. It then fills the nested RequestObj bean from the parameters or,
 * when there are none, through GsonUtil. The JSON writers write either the bare result object or
 * the whole Result, depending on success and a grid flag, and they flush the response writer
 * without closing it. The only shared state is the class logger.
 */
package com.valdenix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

public class ServletUtil
{
	private static final Logger logger = Logger.getLogger(ServletUtil.class);

	// Debug the HttpServletRequest.
	public static void debugHttpRequest(HttpServletRequest request)
	{
		// Headers, parameters and attributes are logged at debug level in that order; for a
		// parameter with several values only the first value returned by getParameter is shown.
		Enumeration en = request.getHeaderNames();
		String key;
		logger.debug("***********Headers***********");
		while (en.hasMoreElements()) 
		{
			key = String.valueOf(en.nextElement());
			logger.debug("*H*" + key + "=" + request.getHeader(key));
		}
		logger.debug("***********Parameters***********");
		en = request.getParameterNames();
		while (en.hasMoreElements()) 
		{
			key = String.valueOf(en.nextElement());
			logger.debug("*P*" + key + "=" + request.getParameter(key));
		}

		logger.debug("***********Attributes***********");
		en = request.getAttributeNames();
		while (en.hasMoreElements()) 
		{
			key = String.valueOf(en.nextElement());
			logger.debug("*A*" + key + "=" + request.getAttribute(key));
		}
	}

	/**
	 * Populate a request object from the HttpServletRequest.
	 */
	public static void populateFromRequest(HttpServletRequest req, Object reqObj)
	{
		try
		{
			// BeanUtils matches each parameter name to a bean property and converts the String
			// array values; any exception is only logged at debug level, so the bean may be left
			// partly filled.
			BeanUtils.populate(reqObj, req.getParameterMap());
		} catch (Exception e)
		{
			logger.debug("Failed to populate from request!", e);
		}
	}

	/**
	 * 返回xml输出
	 */
	public static void writeXml(Element rootElement, HttpServletResponse resp)
	{
		resp.setContentType("application/xml");
		XMLWriter writer;
		try
		{
			// Closing the XMLWriter after the flush also closes the writer it wraps around the
			// response output stream.
			writer = new XMLWriter(resp.getOutputStream());
			writer.write(rootElement);
			writer.flush();
			writer.close();
		} catch (Exception e)
		{
			logger.error("Failed to write xml.", e);
		}

	}

	public static boolean isAjaxRequest(HttpServletRequest req)
	{
		// The header value must match exactly, so a missing header or a different casing of the
		// value gives false.
		return "XMLHttpRequest".equals(req.getHeader("x-requested-with"));
	}

	public static void setEncoding(HttpServletRequest req, HttpServletResponse resp) throws UnsupportedEncodingException
	{
		// The request encoding only applies to parameters read after this call, so it has to run
		// before getParameter or getParameterMap.
		req.setCharacterEncoding("utf-8");
		resp.setCharacterEncoding("utf-8");
	}

	public static void setJpegOutput(HttpServletResponse resp)
	{
		resp.setContentType("image/jpeg");
	}

	public static void setCsvOutput(HttpServletRequest req, HttpServletResponse resp, String fileName)
	{
		setFileOutput(req, resp, fileName, "text/csv");
	}

	public static void setReportOutput(HttpServletRequest req, HttpServletResponse resp, String fileName)
	{
		setFileOutput(req, resp, fileName, "application/vnd.ms-excel");
	}

	public static final String MIME_IMG_PNG = "image/png";
	public static final String MIME_IMG_JPG = "image/jpeg";
	public static final String MIME_VIDEO_MP4 = "video/mp4";
	public static final String MIME_APPLICATION = "application/octet-stream";

	public static void setFileOutput(HttpServletRequest req, HttpServletResponse resp, String fileName, String mime)
	{
		String ua = req.getHeader("User-Agent");
		// Any user agent containing MSIE takes the URL-encoding branch; all others, including a
		// request with no User-Agent, take the byte re-mapping branch.
		boolean isMSIE = (ua != null && ua.indexOf("MSIE") != -1);
		try
		{
			// Strips one leading run of digits followed by an underscore, e.g. 123_sales.csv
			// becomes sales.csv; the digit run may be empty, so a name starting with _ also loses
			// that underscore.
			fileName = fileName.replaceFirst("^\\p{Digit}*_", "");
			// For MSIE the name is URL-encoded and each + that URLEncoder makes of a space becomes
			// %20, e.g. my file.csv gives my%20file.csv; otherwise the UTF-8 bytes are re-read as
			// ISO-8859-1 characters, so a header written in ISO-8859-1 carries the original UTF-8
			// bytes.
			if (isMSIE)
				fileName = URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20");
			else
				fileName = new String(fileName.getBytes("UTF-8"), "ISO-8859-1");
		} catch (Exception e)
		{
			// On failure the name keeps whatever form it had reached, and the content type and
			// disposition headers are still set below.
			logger.warn("Failed to conver file name:" + fileName);
		}
		resp.setContentType(mime);
		resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");

	}

	public static void setCrossDomainEnabled(HttpServletResponse resp)
	{
		// Lets pages from any origin read this response in a browser.
		resp.setHeader("Access-Control-Allow-Origin", "*");
	}

	public static String getUserBroswerInfo(HttpServletRequest req)
	{
		// A missing User-Agent header yields the four-letter string NULL rather than null.
		if (req.getHeader("user-agent") == null)
			return "NULL";

		return req.getHeader("user-agent");
	}

	public static RequestObj getRequest(HttpServletRequest req, HttpServletResponse resp)
			throws UnsupportedEncodingException
	{
		setEncoding(req, resp);
		RequestObj ro = new RequestObj();
		try
		{
			// Form or query parameters take priority; only a request with no parameters at all is
			// handed to GsonUtil, and the object it returns replaces the empty one.
			if (req.getParameterMap().size() > 0)
				BeanUtils.populate(ro, req.getParameterMap());
			else
				ro = GsonUtil.populateFromRequest(req, RequestObj.class);
		} catch (Exception e)
		{
			// On failure the caller still gets back the empty or partly populated RequestObj.
			logger.error("Failed to populate request object!", e);
		}
		return ro;
	}

	public static void outputJsonResult(HttpServletRequest req, HttpServletResponse resp, Result res) throws IOException
	{
		// Defaults: full timestamps rather than dates only, seconds included, and grid mode, which
		// writes only the result object on success.
		outputJsonResult(req, resp, res, false, true, true);
	}

	public static void outputJsonResult(HttpServletRequest req, HttpServletResponse resp, Result res, boolean dateOnly,
			boolean withSecondDateFormat, boolean forGrid) throws IOException
	{
		// A null result writes nothing to the response.
		if (res == null)
			return;
		Writer writer = resp.getWriter();
		if (res.isSuccess())
		{
			// On success, grid mode writes only getResultObj through GsonUtil; non-grid mode and
			// every failure write the whole Result through its own toJsonString.
			if (forGrid)
				writer.write(GsonUtil.toJson(res.getResultObj(), dateOnly, withSecondDateFormat));
			else
				writer.write(res.toJsonString(req, dateOnly, withSecondDateFormat));
		} else
		{
			writer.write(res.toJsonString(req, dateOnly, withSecondDateFormat));
		}
		writer.flush();
	}

	public static void outputJsonResult(HttpServletRequest req, HttpServletResponse resp, Object dataObj,
			boolean dateOnly, boolean withSecondDateFormat) throws IOException
	{
		// A null dataObj writes nothing; otherwise the object is serialized as is, with no Result
		// around it.
		if (dataObj == null)
			return;
		Writer writer = resp.getWriter();
		writer.write(GsonUtil.toJson(dataObj, dateOnly, withSecondDateFormat));
		writer.flush();
	}

	public static void outputJsonResultCombo(HttpServletRequest req, HttpServletResponse resp, Result res,
			boolean dateOnly, boolean withSecondDateFormat) throws IOException
	{
		if (res == null)
			return;
		Writer writer = resp.getWriter();
		if (res.isSuccess())
		{
			// The success path passes only withSecondDateFormat to GsonUtil, so dateOnly affects
			// only the failure output.
			writer.write(GsonUtil.toJson(res.getResultObj(), withSecondDateFormat));
		} else
		{
			writer.write(res.toJsonString(req, dateOnly, withSecondDateFormat));
		}
		writer.flush();
	}

	/**
	 * Bean of request options filled by getRequest; with BeanUtils each parameter name maps to the
	 * setter of the property of the same name, and dateOnly and withSec stay false unless the
	 * request sets them.
	 */
	public static class RequestObj
	{
		private String queryTarget;
		private String queryType;
		private String action;
		private String outputType;
		private String outputDto;
		private boolean dateOnly = false;
		private boolean withSec = false;
		private String csvFileName;//download by csv to a given file name
		private String reportFileName;//download as report to a given file name

		public String getQueryTarget()
		{
			return queryTarget;
		}

		public void setQueryTarget(String queryTarget)
		{
			this.queryTarget = queryTarget;
		}

		public String getQueryType()
		{
			return queryType;
		}

		public void setQueryType(String queryType)
		{
			this.queryType = queryType;
		}

		public String getAction()
		{
			return action;
		}

		public void setAction(String action)
		{
			this.action = action;
		}

		public String getOutputType()
		{
			return outputType;
		}

		public void setOutputType(String outputType)
		{
			this.outputType = outputType;
		}

		public String getOutputDto()
		{
			return outputDto;
		}

		public void setOutputDto(String outputDto)
		{
			this.outputDto = outputDto;
		}

		public boolean isDateOnly()
		{
			return dateOnly;
		}

		public void setDateOnly(boolean dateOnly)
		{
			this.dateOnly = dateOnly;
		}

		public boolean isWithSec()
		{
			return withSec;
		}

		public void setWithSec(boolean withSec)
		{
			this.withSec = withSec;
		}

		public String getCsvFileName()
		{
			return csvFileName;
		}

		public void setCsvFileName(String csvFileName)
		{
			this.csvFileName = csvFileName;
		}

		public String getReportFileName()
		{
			return reportFileName;
		}

		public void setReportFileName(String reportFileName)
		{
			this.reportFileName = reportFileName;
		}

	}

	public static void writeFile(HttpServletResponse resp, File f) throws IOException
	{
		// Copies the file in 4096-byte chunks straight to the response stream. A missing file
		// throws from the FileInputStream constructor before anything is written. The file stream
		// is closed in the finally block, while the response stream is only flushed.
		byte[] buffer = new byte[4096];
		FileInputStream fis = new FileInputStream(f);
		try
		{
			OutputStream os = resp.getOutputStream();
			int read = -1;
			while ((read = fis.read(buffer)) != -1)
			{
				os.write(buffer, 0, read);
			}
			os.flush();
		}
		finally
		{
			fis.close();
		}
	}

}
