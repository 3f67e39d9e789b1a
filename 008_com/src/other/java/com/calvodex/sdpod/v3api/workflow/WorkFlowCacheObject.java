/*
 * Contract for self-typed objects that can be flagged read-only and turned into JSON; mutators are
 * expected to call checkAndThrowReadOnlyError first. toJSONObject hands each field back to
 * convertClassFieldToJSON, so an implementer can override per-field conversion.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.servicedesk.utils.JSONUtil;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * Read only cache object. Ensure that the state of the object is not changed in place.
 *
 */
public interface WorkFlowCacheObject<W extends WorkFlowCacheObject<W>> extends Cloneable{
	public W markAsReadOnly(boolean moveUpChain);
	public boolean isReadOnly();
	
	/**
	 * Throws the unchecked WorkFlowException whenever isReadOnly is true, so callers get no return
	 * value to test and must catch it or let it propagate.
	 */
	default public void checkAndThrowReadOnlyError() {
		if(isReadOnly()) {
			throw new WorkFlowException("Cannot update read only object. Use clone method if possible.");
		}
	}
	
	default public JSONObject toJSONObject(){
		return JSONUtil.getInstance().toJSONObject(this, ( jsonObject, classField, field ) -> convertClassFieldToJSON(jsonObject, classField, field));
	}
	
	default void convertClassFieldToJSON(JSONObject inputJSON, Class classField, Field field) {
		JSONUtil.getInstance().convertClassFieldToJSON(inputJSON, classField, field, this);
	}
}
