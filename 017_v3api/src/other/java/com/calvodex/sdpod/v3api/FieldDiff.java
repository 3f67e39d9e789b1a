/*
 * Holds one field's old and new value for a change, keyed by a field or column name with an
 * optional UDF holder name. EntitySysLogger logs the new value for fields not already written.
 */
package com.calvodex.sdpod.v3api;

public class FieldDiff
{
	private String fieldOrColName;
	private String udfHolder;
	private Object oldValue;
	private Object newValue;
	
	/**
	 * Leaves the UDF holder null.
	 */
	public FieldDiff(String fieldOrColName, Object oldValue, Object newValue)
	{
		this(fieldOrColName, null, oldValue, newValue);
	}
	
	public FieldDiff(String fieldOrColName, String udfholderName, Object oldValue, Object newValue)
	{
		this.fieldOrColName = fieldOrColName;
		this.oldValue = oldValue;
		this.newValue = newValue;
		udfHolder = udfholderName;
	}
	
	public String getFieldOrColName()
	{
		return fieldOrColName;
	}
	
	public String getUDFHolder()
	{
		return udfHolder;
	}
	
	public Object getOldValue()
	{
		return oldValue;
	}
	
	public Object getNewValue()
	{
		return newValue;
	}
}
