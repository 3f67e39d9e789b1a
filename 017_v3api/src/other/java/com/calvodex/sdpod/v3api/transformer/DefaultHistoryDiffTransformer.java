/*
 * Rewrites one history-diff entry, which holds a field name and its previous and current values,
 * into API output. The field is looked up on the entity held by the grandparent navigation info.
 * It is found by field name or by column name, depending on that entity, and failing that as a
 * "holder.field" dynamic field. When a field is found, both values are transformed for that field
 * and the id and is_encrypted keys are dropped. Otherwise the entry keeps its raw values, with
 * missing ones made explicit nulls. The base transformer then runs on the rewritten entry.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DefaultHistoryDiffTransformer extends EntityTransformer
{


	public DefaultHistoryDiffTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public Object getTransformedValue(Field field, Object value,ListInfo listInfo) throws Exception
	{
		// Null becomes JSONObject.NULL so the key still appears in output. Multi-select values
		// skip the base transformation and are returned as they are.
		if(value == null)
		{
			return JSONObject.NULL;
		}
		if(field.getFieldType() != FieldType.MULTI_SELECT)
		{
			return super.getTransformedValue(field, value, listInfo);
		}
		else
		{
			return value;
		}
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON,ListInfo listInfo,Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		Field field = null;
		NavigationInfo parentInfo = navInfo.getGrandParentInfo();
		Entity parentEntity = parentInfo.getParentEntity();
		String fieldOrColName = entityJSON.getString("field");
		Object prevValue = entityJSON.opt("previous_value");
		Object currValue = entityJSON.opt("current_value");
		
		if(parentEntity.isFieldNameInHistoryDiff()) 
		{
			field = EntityFields.getFieldByName(parentEntity, fieldOrColName);
		}
		else
		{
			field = EntityFields.getFieldByColumnName(parentEntity, fieldOrColName);
		}
		// Names of the form "<udfHolder>.<field>" refer to dynamic (UDF) fields
		if(field ==null)
		{
			// Only the first two parts are used. For "udf_fields.txt_a", the holder named
			// udf_fields is searched for the dynamic field txt_a, and any further parts are
			// ignored.
			String fNames[] = fieldOrColName.split("\\.");
			if(fNames.length > 1)
			{
				fieldOrColName = fNames[1];
				List<Field> udfHolders = EntityFields.getUDFHolderFields(parentEntity);
				for(Field udfHolder : udfHolders)
				{
					if(udfHolder.getName().equals(fNames[0]))
					{
						field = UDFValueHandler.getDynamicField(udfHolder, fieldOrColName);
						break;
					}
				}
			}
		}

		if(field == null)
		{
			// For a dotted name that matched nothing, "field" now holds the part after the first
			// dot, so "a.b" is written as "b".
			entityJSON.put("field", fieldOrColName);
			if(prevValue == null) {
				prevValue = JSONObject.NULL;
			}
			if(currValue == null) {
				currValue = JSONObject.NULL;
			}
			entityJSON.put("previous_value", prevValue);
			entityJSON.put("current_value", currValue);
		}
		else
		{
			if(field instanceof DynamicField) {
				entityJSON.put("field", field.getDisplayValue());
				// The display value goes into "field", while field_key keeps the "holder.name"
				// form needed to identify the dynamic field.
				entityJSON.put("field_key", ((DynamicField)field).getUdfHolder().getName()+"."+field.getName());
			}
			else
			{
				entityJSON.put("field", field.getName());
			}
			// Values that are already JSONObject.NULL are kept as they are rather than passed to
			// getTransformedValue, which takes a null listInfo here.
			if(prevValue == null || prevValue == JSONObject.NULL) {
				prevValue = JSONObject.NULL;
			}
			else {
				prevValue = getTransformedValue(field, prevValue, null);
			}
			
			if(currValue == null || currValue == JSONObject.NULL) {
				currValue = JSONObject.NULL;
			}
			else {
				currValue = getTransformedValue(field, currValue, null);
			}
			
			entityJSON.put("previous_value", prevValue);
			entityJSON.put("current_value", currValue);
			
			entityJSON.remove("id");
			entityJSON.remove("is_encrypted");
		}
		
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		
	}
	
	
	
	
	
	
}
