/*
 * Contract for self-typed workflow objects that can be frozen: markAsReadOnly returns the object
 * as its own type W, and implementers call checkAndThrowReadOnlyError before they change any
 * state. toJSONObject serializes the fields through JSONUtil and sends each field to
 * convertClassFieldToJSON, which an implementer may override to change how a field is written.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.servicedesk.utils.JSONUtil;

import java.lang.reflect.Field;

import org.json.JSONObject;

public interface WorkFlowCacheObject<W extends WorkFlowCacheObject<W>> extends Cloneable {

	public W markAsReadOnly(boolean readOnly);

	public boolean isReadOnly();

	default void checkAndThrowReadOnlyError() {
		if(isReadOnly()) {
			// Tagged READ_ONLY so callers can tell this case apart through getErrorCode.
			throw new WorkFlowException("Cannot update read only object. Use clone method if possible.").setErrorCode(WorkFlowException.ERROR_CODES.READ_ONLY);
		}
	}

	default JSONObject toJSONObject() {
		return JSONUtil.getInstance().toJSONObject(this, (outputJSON, objectClass, field) -> convertClassFieldToJSON(outputJSON, objectClass, field));
	}

	default void convertClassFieldToJSON(JSONObject outputJSON, Class objectClass, Field field) {
		JSONUtil.getInstance().convertClassFieldToJSON(outputJSON, objectClass, field, this);
	}

}
