/*
 * Handles flow statement attribute API requests with default entity behaviour. The one change is
 * for a sub-request whose parent targets flow_builder or a descendant entity: it first receives
 * the parent's workflow transient object under WFRULE_TRANSIENT_OBJECT.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

public class FlowStatementAttrHandler extends DefaultEntityHandler {
    public FlowStatementAttrHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        if(request.isSubRequest()) {
            APIRequest parentRequest = ((APIRequest.SubApiRequest) request).getParentRequest();
            Entity workflowEntity = Entity.getByName("flow_builder");
            if(workflowEntity.equals(parentRequest.entity) || parentRequest.entity.isDescendantOf(workflowEntity)){
                WFRuleTransientObject transObjFromParent = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(parentRequest);
                request.setTransientValue("WFRULE_TRANSIENT_OBJECT",transObjFromParent);
            }
        }
        // Because the copy comes first, the default processing already sees the parent's workflow
        // state. Requests of other kinds pass through unchanged.
        super.handleAPICall(request);
    }
}
