/*
 * Before reference ids are resolved, a connector's workflow is copied into its source and target
 * statements, so both nested statements carry the same workflow reference as the connector.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FlowConnectorBean;
import com.calvodex.sdpod.v3api.entity.Entity;

public class FlowConnectorValidator extends DefaultEntityValidator{
	
	public FlowConnectorValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		if(((FlowConnectorBean) newBean).getWorkflow()!=null) {
			((FlowConnectorBean) newBean).getSourceStatement().put("workflow",((FlowConnectorBean) newBean).getWorkflow());
			((FlowConnectorBean) newBean).getTargetStatement().put("workflow",((FlowConnectorBean) newBean).getWorkflow());
		}
		// Runs after the copy, so the inherited reference filling sees the workflow on both
		// statements; when the connector has no workflow, the statements are left as sent.
		super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
	}
	
	
}
