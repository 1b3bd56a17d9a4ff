/*
 * Holds three shared Gson instances that differ only in date format. getGson picks one from the
 * dateOnly and withSec flags, and the same instances serve both directions. Reading uses the
 * with-seconds format everywhere except fromJsonDateOnly, and populateFromRequest reads through
 * that format too.
 */
package com.valdenix.util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.hibernate.proxy.HibernateProxy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON conversion with Gson. Field names are kept as written (snake_case stays) and null fields
 * are left out. Hibernate proxies (uninitialised lazy references) are written as null.
 */
public class GsonUtil
{
	public static final String FORMAT_DATE = "yyyy-MM-dd";
	public static final String FORMAT_DATETIME_SEC = "yyyy-MM-dd HH:mm:ss";
	public static final String FORMAT_DATETIME = "yyyy-MM-dd HH:mm";

	// Gson instances are thread-safe, so one per date format is shared.
	private static final Gson GSON_DATE = create(FORMAT_DATE);
	private static final Gson GSON_DATETIME_SEC = create(FORMAT_DATETIME_SEC);
	private static final Gson GSON_DATETIME = create(FORMAT_DATETIME);

	private static Gson create(String dateFormat)
	{
		// Registered for the type hierarchy so the adapter covers every proxy subclass Hibernate
		// generates, not only the HibernateProxy interface itself.
		return new GsonBuilder().setDateFormat(dateFormat)
				.registerTypeHierarchyAdapter(HibernateProxy.class, new HibernateProxySerializer()).create();
	}

	private static Gson getGson(boolean dateOnly, boolean withSec)
	{
		// dateOnly takes precedence over withSec, so (true, true) still gives yyyy-MM-dd.
		if (dateOnly)
			return GSON_DATE;
		return withSec ? GSON_DATETIME_SEC : GSON_DATETIME;
	}

	/**
	 * Dates are written with date, time and seconds, the same default as
	 * ServletUtil.outputJsonResult.
	 */
	public static String toJson(Object obj)
	{
		return toJson(obj, false, true);
	}

	public static String toJson(Object obj, boolean withSec)
	{
		return toJson(obj, false, withSec);
	}

	public static String toJson(Object obj, boolean dateOnly, boolean withSec)
	{
		return getGson(dateOnly, withSec).toJson(obj);
	}

	public static <T> T fromJsonDateOnly(String json, Class<T> cls)
	{
		return GSON_DATE.fromJson(json, cls);
	}

	public static <T> T fromJsonDatetime(String json, Class<T> cls)
	{
		return GSON_DATETIME_SEC.fromJson(json, cls);
	}

	/**
	 * Reads the request body as JSON. An empty body gives a new empty instance, never null.
	 */
	public static <T> T populateFromRequest(HttpServletRequest req, Class<T> cls)
			throws IOException, ReflectiveOperationException
	{
		// The body is read to its end here, so it cannot be read again later in the same request.
		// Gson returns null for an empty body, which leads to the fallback below.
		T obj = fromJsonDatetime(IOUtils.toString(req.getReader()), cls);
		if (obj == null)
			obj = cls.getDeclaredConstructor().newInstance();
		return obj;
	}
}
