/*
 * Looks up translated messages by key, taking the locale from the request when a request is given.
 * ResourceBundle caches the bundles it loads, so repeated lookups do not reread the properties
 * files.
 */
package com.valdenix.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Messages come from the "messages" bundle on the class path (messages.properties).
 */
public class LangUtil
{
	private static final String BUNDLE = "messages";

	/**
	 * The request's preferred locale (Accept-Language), or the server default when none is sent.
	 */
	public static Locale getLocale(HttpServletRequest req)
	{
		return req.getLocale();
	}

	public static String getI18nMsg(String key, HttpServletRequest req)
	{
		return getI18nMsg(key, getLocale(req));
	}

	/**
	 * An unknown key is given back as it is.
	 */
	public static String getI18nMsg(String key, Locale loc)
	{
		try
		{
			// For locale fr, the lookup tries messages_fr, then the default locale's bundle, then
			// the base messages bundle. A missing bundle and a missing key both throw
			// MissingResourceException, so both give back the key.
			return ResourceBundle.getBundle(BUNDLE, loc).getString(key);
		} catch (MissingResourceException e)
		{
			return key;
		}
	}
}
