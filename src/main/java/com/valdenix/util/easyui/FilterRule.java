/*
 * Filled by JSON deserialisation, which sets the fields directly, so it has getters only. value
 * stays a string whatever the type of the field it filters.
 */
package com.valdenix.util.easyui;

/**
 * One rule of the EasyUI filterRules JSON, e.g. {"field":"name","op":"contains","value":"abc"}.
 */
public class FilterRule
{
	private String	field;
	private String	op;
	private String	value;


	public String getField()
	{
		return field;
	}

	public String getOp()
	{
		return op;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return "FilterRule [field=" + field + ", op=" + op + ", value=" + value + "]";
	}
}
