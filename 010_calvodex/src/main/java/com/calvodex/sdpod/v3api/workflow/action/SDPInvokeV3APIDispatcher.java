/*
 * Extends internal API calls launched from workflows. It resolves workflow placeholders in the
 * URL, passes the workflow's internal event and operation-info chain to the called API through the
 * WORKFLOW_TRANSIENT_OBJECT entry, and reads entity values under a source portal when the call's
 * transient object holds "source_portal".
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.HashMap;

public class SDPInvokeV3APIDispatcher extends InternalAPICallActionDispatcher {

  public SDPInvokeV3APIDispatcher(InternalAPICallDetail apiDetail) {
    super(apiDetail);
  }

  public SDPInvokeV3APIDispatcher(WorkFlowExecutionIO workFlowExecutionIO, InternalAPICallDetail apiDetail) {
    super(workFlowExecutionIO, apiDetail);
  }

  public SDPInvokeV3APIDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail internalAPICallBuilder) {
    super(workFlowExecutionIO, internalAPICallBuilder);
  }

  @Override
  protected String replaceIDForAPIURL(EntityDOHolder entityDOHolder, InternalAPICallDetail.CRUDAPICallBuilder builder) throws Exception {
    // After the superclass replaces ids, parseAndReplaceData resolves the remaining placeholders,
    // using the source portal id when one is given and null otherwise.
    String newApiUrl = super.replaceIDForAPIURL(entityDOHolder, builder);
    Long sourcePortalId = null;
    if(builder.apiDetail.getTransientObj().containsKey("source_portal")){
      sourcePortalId = (Long) builder.apiDetail.getTransientObj().get("source_portal");
    }
    newApiUrl = WorkFlowRuleUtil.parseAndReplaceData(entityDOHolder,newApiUrl,workFlowExecutionIO, sourcePortalId, null);
    return newApiUrl;
  }


  @Override
  protected HashMap getTransientObj(InternalAPICallDetail apiDet) {
    // Reuses the workflow transient object already in the map, or creates one and stores it so the
    // called API can read it.
    HashMap transientObject = super.getTransientObj(apiDet);
    WorkFlowTransientObject wfObj = (WorkFlowTransientObject) transientObject.get("WORKFLOW_TRANSIENT_OBJECT");
    if(wfObj == null) {
      wfObj = new WorkFlowTransientObject();
      transientObject.put("WORKFLOW_TRANSIENT_OBJECT", wfObj);
    }
    // The internal event is copied only when the execution has one, while the operation-info chain
    // is copied whenever an execution IO exists.
    if(this.workFlowExecutionIO.isPresent() && this.workFlowExecutionIO.get().entityInternalEvent.isPresent()){
      wfObj.entityInternalEvent = this.workFlowExecutionIO.get().entityInternalEvent;
    }
    if(this.workFlowExecutionIO.isPresent()) {
      wfObj.workFlowOperationInfoChain = this.workFlowExecutionIO.get().getWorkFlowOperationInfo();
    }
    return transientObject;
  }

  @Override
  protected Object getValueFromDOHolder(EntityDOHolder entityDOHolder, String field, InternalAPICallDetail.CRUDAPICallBuilder builder) {
    // The current portal is saved so the finally block can restore both the thread-local id and
    // the API context.
    Long currentPortalID = MDHThreadLocal.getHelpdesk();
    Object returnVal = null;
    // Without "source_portal" the superclass is not consulted and null is returned.
    if(builder.apiDetail.getTransientObj().containsKey("source_portal")){
      Long sourcePortalId = (Long) builder.apiDetail.getTransientObj().get("source_portal");
      try {
        // read the value in the context of the source portal
        MDHThreadLocal.setHelpdeskId(sourcePortalId);
        APIContext.storeCurrentPortal(sourcePortalId.toString());
        returnVal =  super.getValueFromDOHolder(entityDOHolder, field,builder);
      } finally {
        MDHThreadLocal.setHelpdeskId(currentPortalID);
        APIContext.storeCurrentPortal(currentPortalID.toString());
      }
    }
    return returnVal;
  }
}
