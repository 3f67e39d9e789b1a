/*
 * Renders flow instance references in list views and replaces the default object for the
 * execution_status field with the bean of the matching flow execution status.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.workflow.flow.FlowExecutionStatus;

public class FlowInstanceTransformer extends EntityTransformer {

	public FlowInstanceTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
		super.putRefObjectForListView(entityJSON, currentField, refEntity, fieldInRefEntity, value, listInfo);

		// The raw value is cast to Long and used as the status id, and putOpt overwrites the entry
		// the inherited rendering just wrote under the same field name.
		if("execution_status".equals(currentField.getName())) {
			EntityBeanObject executionStatus = FlowExecutionStatus.getFlowExecutionStatusById((Long)value).getFlowExecutionStatusBean();
			entityJSON.putOpt(currentField.getName(), executionStatus);
		}
	}
}
