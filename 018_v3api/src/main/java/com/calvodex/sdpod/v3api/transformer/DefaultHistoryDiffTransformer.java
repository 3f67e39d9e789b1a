/*
 * Rewrites one history-diff entry so that its field key becomes a readable field name and its
 * previous and current values are transformed for that field. The field is looked up on the
 * grandparent navigation entity, by name or by column name as that entity specifies. For a dotted
 * key, the lookup falls back to the dynamic fields of a UDF holder. An unresolved field keeps its
 * raw values, with missing ones set to JSON null. In every case the base transformer then runs on
 * the entry.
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

	public DefaultHistoryDiffTransformer(Entity entity)
	{
		super(entity);
	}

	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception
	{
		// Null becomes JSON null. Multi-select values pass through unchanged, and every other type
		// uses the base transformation.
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
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		Field field = null;
		// The owning entity comes from the grandparent navigation info, so navInfo must have one.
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

		if(field == null)
		{
			// Example: the key "holder.col" splits into "holder" and "col", and "col" is looked up
			// on the UDF holder whose name equals "holder". Any parts after the second are
			// ignored.
			String[] fNames = fieldOrColName.split("\\.");
			if(fNames.length>1)
			{
				fieldOrColName = fNames[1];
				List<Field> udfHolders = EntityFields.getUDFHolderFields(parentEntity);
				for (Field udfHolder : udfHolders)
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
			// When the key was dotted but could not be resolved, it is written back here reduced
			// to its second part.
			entityJSON.put("field",fieldOrColName);
			if(prevValue == null)
			{
				prevValue = JSONObject.NULL;
			}
			if(currValue == null)
			{
				currValue = JSONObject.NULL;
			}
			entityJSON.put("previous_value",prevValue);
			entityJSON.put("current_value",currValue);
		}
		else
		{
			if(field instanceof DynamicField)
			{
				entityJSON.put("field",field.getDisplayValue());
			}
			else
			{
				entityJSON.put("field",field.getName());
			}
			// Only values that are present and not null are transformed, with no list info; the
			// rest are set to JSON null.
			if(prevValue != null && prevValue != JSONObject.NULL)
			{
				prevValue = getTransformedValue(field, prevValue, null);
			}
			else
			{
				prevValue = JSONObject.NULL;
			}

			if(currValue != null && currValue != JSONObject.NULL)
			{
				currValue = getTransformedValue(field, currValue, null);
			}
			else
			{
				currValue = JSONObject.NULL;
			}
			entityJSON.put("previous_value",prevValue);
			entityJSON.put("current_value",currValue);

			// These keys are dropped only when the field was resolved.
			entityJSON.remove("id");
			entityJSON.remove("is_encrypted");
		}

		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

	}	
}
