/*
 * Sends POST requests over HttpURLConnection and returns the response body as text. post and
 * postJson only build the body and headers. send writes the body, picks the normal or error stream
 * by status, reads it as UTF-8 and disconnects on every path. Each call opens a new connection.
 */
package com.valdenix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class HttpUtil
{
	private static final Logger logger = Logger.getLogger(HttpUtil.class);

	/**
	 * POSTs the form as UTF-8 "application/x-www-form-urlencoded" and returns the response body.
	 */
	public static String post(String url, Map<String, String> form) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		// Pairs are joined with & in the map's iteration order, and an empty map sends an empty
		// body. For example, key a with value "x y" gives a=x+y. A null key or value makes
		// URLEncoder.encode throw NullPointerException.
		for (Map.Entry<String, String> en : form.entrySet())
		{
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(en.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(en.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		return send(conn, sb.toString());
	}

	/**
	 * POSTs the JSON text as UTF-8 with the given headers (which may replace the default JSON
	 * content type) and returns the response body.
	 */
	public static String postJson(String url, String json, Map<String, String> headers) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Set before the caller's headers, so a Content-Type in headers overwrites it, because
		// setRequestProperty replaces any earlier value.
		conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		if (headers != null)
		{
			for (Map.Entry<String, String> en : headers.entrySet())
				conn.setRequestProperty(en.getKey(), en.getValue());
		}
		return send(conn, json);
	}

	/**
	 * The body of an error status is returned too, since the callers' response objects carry the
	 * service's error fields. Only an error status without a body throws.
	 */
	private static String send(HttpURLConnection conn, String body) throws IOException
	{
		try
		{
			conn.setRequestMethod("POST");
			// Must come before getOutputStream, otherwise that call throws ProtocolException.
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes(StandardCharsets.UTF_8));
			os.close();

			// Sends the request if needed and waits for the status line. It returns -1 when the
			// response is not valid HTTP.
			int status = conn.getResponseCode();
			// getInputStream throws for a status of 400 or above, so the error stream is read
			// there instead. getErrorStream returns null when no body was sent, which the check
			// below turns into an IOException.
			InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (status >= 400)
				logger.warn("HTTP " + status + " from " + conn.getURL());
			if (is == null)
				throw new IOException("HTTP " + status + " without body from " + conn.getURL());
			try
			{
				return IOUtils.toString(is, StandardCharsets.UTF_8);
			} finally
			{
				is.close();
			}
		} finally
		{
			// The outer finally disconnects even when writing, reading or the no-body check
			// throws.
			conn.disconnect();
		}
	}
}
