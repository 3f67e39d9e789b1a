/*
 * Parses the mandatory_fields and optional_fields values of a transition from JSON array text into
 * JSONArray objects. Null values and all other fields use the parent's transformation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

import org.json.JSONArray;

public class TransitionTransformer extends EntityTransformer {
	
	public TransitionTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		if(("mandatory_fields".equals(field.getName())) && value != null) {
			// Text that is not a valid JSON array makes the JSONArray constructor throw.
			return new JSONArray(value.toString());
		}
		
		if(("optional_fields".equals(field.getName())) && value != null) {
			return new JSONArray(value.toString());
		}
		return super.getTransformedValue(field, value, listInfo);
	}
}
