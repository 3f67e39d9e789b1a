/*
 * Builds readable log text for entity changes from an entity's partial fields, and maps
 * EntityOperation values to integer codes. Each field is written as "name: value", with parts
 * joined by ", ". The first variant reads only the bean. The second also adds new values from a
 * field-diff map for fields the bean did not already supply.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EntitySysLogger
{
	public static final int ADD = 1;
	public static final int UPDATE = 2;
	public static final int DELETE = 3;	
	/**
	 * Read-only; ADD, UPDATE and DELETE only, so looking up GET yields null.
	 */
	public static final Map<Object, Integer> OPERATION_MAP;
	
	static 
	{
		Map<Object, Integer> tempMap = new HashMap<Object, Integer>();
		tempMap.put(EntityOperation.ADD, ADD);
		tempMap.put(EntityOperation.UPDATE, UPDATE);
		tempMap.put(EntityOperation.DELETE, DELETE);

		OPERATION_MAP = Collections.unmodifiableMap(tempMap);
	}
	
	/**
	 * Walks partial fields in their defined order and writes only those present in the bean. A
	 * separator is added after a written field unless it is the last field in the list.
	 */
	public static String getDefaultMessageForLogging(Entity entity, EntityBeanObject entityJSON)
	{
		List<Field> partialFields = EntityFields.getPartialFields(entity);
		int size = partialFields.size();
		
		String msg = "";
		
		for(int i=0; i<size; i++)
		{
			Field field = partialFields.get(i);
			String fieldName =  field.getName();
			if(entityJSON.has(fieldName))
			{
				msg += (fieldName + ": " + entityJSON.optString(fieldName));
				
				if(i != size - 1)
				{
					msg += ", ";	
				}
			}
		}
		
		return msg;
	}
	
	/**
	 * Every part is written with a trailing ", ", and the final trim plus cut removes only the
	 * last one. For example, bean title "X" plus diffs for title and status "Open" gives "title:
	 * X, status: Open". The title diff is skipped because the bean already supplied it.
	 */
	public static String getDefaultMessageForLogging(Entity entity, EntityBeanObject entityJSON,  Map<String, FieldDiff> fieldDiff)
	{
		List<Field> partialFields = EntityFields.getPartialFields(entity);
		List<String> alreadyAddedFieldNames = new ArrayList<String>();
		int size = partialFields.size();
		
		String msg = "";
		
		for(int i=0; i<size; i++)
		{
			Field field = partialFields.get(i);
			String fieldName = field.getName();
			if(entityJSON.has(fieldName))
			{
				msg += (fieldName + ": " + entityJSON.optString(fieldName)) + ", ";
				alreadyAddedFieldNames.add(fieldName);
			}
		}
		
		size = fieldDiff.size();
		Iterator<String> iter = fieldDiff.keySet().iterator();	
		
		while(iter.hasNext())
		{
			String key = iter.next();
			FieldDiff diff = fieldDiff.get(key);
			String fieldName = diff.getFieldOrColName();
			if(alreadyAddedFieldNames.contains(fieldName))
			{
				continue;
			}	
			Object value = diff.getNewValue();
			// String.valueOf turns a null new value into the text "null".
			value = String.valueOf(value);
			
			msg += (fieldName + ": " + value + ", ");
		}
		
		msg = msg.trim();
		if(msg.endsWith(","))
		{
			msg = msg.substring(0, msg.length()-1);
		}
		return msg;
	}
}
