/*
 * Converts an arbitrary object into a T, given a locale.
 */
package com.valdenix.util;

import java.util.Locale;

public interface I18nDtoInterface<T>
{
	public T convert(Object o, Locale locale);
}
