/*
 * Java-specific field descriptor that only passes its Field to the base class.
 */
package com.calvodex.sdpod.apitools.codegeneration.java;

import com.calvodex.sdpod.apitools.codegeneration.EntityFieldDescriptor;
import com.calvodex.sdpod.v3api.entity.Field;

public class JavaEntityField extends EntityFieldDescriptor
{
	JavaEntityField(Field field)
	{
		super(field);
	}
}
