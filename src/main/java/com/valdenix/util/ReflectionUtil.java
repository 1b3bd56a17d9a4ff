/*
 * Turns a class name into an object and a bean into rows of text. getPropMap picks the bean's
 * readable properties, getHeaderArray gives their names as header cells, and beanToStringArray
 * gives one row of values in the same order. Header and row line up only when both come from the
 * same map.
 */
package com.valdenix.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReflectionUtil
{
	/**
	 * Creates an instance with the no-argument constructor. A simple name is looked up in pkg; a
	 * name with a dot, or an empty pkg, is used as it is.
	 */
	public static Object createInstance(String name, String pkg) throws ReflectiveOperationException
	{
		String clsName = name;
		// For example, name Item with pkg example gives example.Item, while name example.Item
		// keeps its own package. A null pkg counts as empty.
		if (name.indexOf('.') == -1 && !StringUtil.isEmpty(pkg))
			clsName = pkg + "." + name;
		// A class without a no-argument constructor throws NoSuchMethodException, and an unknown
		// name throws ClassNotFoundException.
		return Class.forName(clsName).getDeclaredConstructor().newInstance();
	}

	/**
	 * Readable bean properties of the object, except "class", by name in the order the
	 * Introspector gives them (alphabetical). The map may be changed by the caller.
	 */
	public static Map<String, PropertyDescriptor> getPropMap(Object bean) throws IntrospectionException
	{
		Map<String, PropertyDescriptor> map = new LinkedHashMap<String, PropertyDescriptor>();
		for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors())
		{
			// Skipping "class" drops getClass, which every object has. Write-only properties have
			// no read method and are skipped too.
			if (pd.getReadMethod() != null && !"class".equals(pd.getName()))
				map.put(pd.getName(), pd);
		}
		return map;
	}

	public static String[] getHeaderArray(Map<String, PropertyDescriptor> propMap)
	{
		return propMap.keySet().toArray(new String[propMap.size()]);
	}

	/**
	 * Property values in the order of propMap. Nulls become "" (the CSV writer rejects null), and
	 * dates are written as "yyyy-MM-dd" when dateOnly, else with the time.
	 */
	public static String[] beanToStringArray(Object bean, Map<String, PropertyDescriptor> propMap, boolean dateOnly,
			boolean withSec) throws IllegalAccessException, InvocationTargetException
	{
		String[] res = new String[propMap.size()];
		int i = 0;
		for (PropertyDescriptor pd : propMap.values())
		{
			// If a read method throws, invoke raises InvocationTargetException, which ends the
			// whole row.
			Object val = pd.getReadMethod().invoke(bean);
			if (val == null)
				res[i] = "";
			else if (val instanceof Date && dateOnly)
				res[i] = new SimpleDateFormat(GsonUtil.FORMAT_DATE).format((Date) val);
			else if (val instanceof Date)
				res[i] = DateUtil.formatDateTime((Date) val, withSec);
			else
				res[i] = String.valueOf(val);
			i++;
		}
		return res;
	}
}
