/*
 * Gson serializer for Hibernate proxies; it returns null for every proxy, so the proxy's target
 * entity is never read.
 */
package com.valdenix.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.hibernate.proxy.HibernateProxy;

public class HibernateProxySerializer implements JsonSerializer<HibernateProxy>
{
	public JsonElement serialize(HibernateProxy proxyObj, Type typeOfSrc, JsonSerializationContext context) {
		return null;
	}
}
