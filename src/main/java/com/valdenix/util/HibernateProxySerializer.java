package com.valdenix.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class HibernateProxySerializer implements JsonSerializer<org.hibernate.proxy.HibernateProxy>
{
	public JsonElement serialize(org.hibernate.proxy.HibernateProxy proxyObj, Type typeOfSrc, JsonSerializationContext context) {
		return null;
	}
}
