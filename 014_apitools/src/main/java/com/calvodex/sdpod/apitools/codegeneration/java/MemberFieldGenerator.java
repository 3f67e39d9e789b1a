/*
 * Builds the name maps one JavaEntity's class template needs: each field key to an upper-case enum
 * constant name, and each transient key to its upper-case form. generate must run before the
 * getters are read; the transient map stays null when the entity has no transient keys.
 */
package com.calvodex.sdpod.apitools.codegeneration.java;

import com.calvodex.sdpod.apitools.codegeneration.FieldGenerator;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemberFieldGenerator <V extends JavaEntity> extends FieldGenerator<JavaEntity>
{
	private Map<String, String> enumFieldNameMap = new LinkedHashMap<>();
	private Map<String, String> enumTransientKeyMap = null;
	public MemberFieldGenerator(V entityDescriptor) 
	{
		super(entityDescriptor);
	}

	@Override
	public void generate() 
	{
		List<Field> fields = ((JavaEntity) entityDescriptor).getFields();
		
		for (Field field : fields)
		{
			String fieldName = field.getName();
			String enumName = fieldName.toUpperCase();
			// For field name in group site, the constant is SITE$NAME and the key is the text
			// site","name.
			if(field.getGroup() != null)
			{
				// grouped fields are rendered as two quoted arguments: group and field name
				enumName = (field.getGroup()+"$"+fieldName).toUpperCase();
				fieldName = field.getGroup()+"\",\""+fieldName;
			}
			// Insertion order follows getFields, and a repeated key overwrites the earlier
			// constant in place.
			enumFieldNameMap.put(fieldName, enumName);
		}

		List<String> transientKeys = ((JavaEntity)entityDescriptor).getEntity().getTransientKeys();
		// A null or empty key list leaves the map null rather than empty.
		if(transientKeys != null && transientKeys.size() > 0){
			enumTransientKeyMap =  new LinkedHashMap<>();

			transientKeys.forEach(key -> enumTransientKeyMap.put(key, key.toUpperCase()));
		}
	}

	public Map<String, String> getEnumFieldNameMap() {
		return enumFieldNameMap;
	}

	public Map<String, String> getEnumTransientKeyMap() {
		return enumTransientKeyMap;
	}
}
