/*
 * Base wrapper around one entity Field that exposes the field's name to callers.
 */
package com.calvodex.sdpod.apitools.codegeneration;

import com.calvodex.sdpod.v3api.entity.Field;

public abstract class EntityFieldDescriptor 
{
	protected final Field field;
	
	public EntityFieldDescriptor(Field field)
	{
		this.field = field;
	}
	
	public String getFieldName()
	{
		return field.getName();
	}
}
