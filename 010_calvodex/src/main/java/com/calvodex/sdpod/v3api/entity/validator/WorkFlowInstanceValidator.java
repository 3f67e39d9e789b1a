/*
 * Blocks a workflow-driven entity update that changes approval_status unless both conditions hold:
 * the caller is the system user, and for workflow approvals setting approved or denied, the
 * request carries a FlowEvent as its internal event. Implementors call validateForWorkflow with
 * the field diff before applying an update. Rule failures surface as SDPAPIException 4002 naming
 * approval_status. Any other exception along the way is logged and swallowed, so the update goes
 * ahead.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.flow.FlowEvent;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.Map;
import java.util.logging.Level;

public interface WorkFlowInstanceValidator {

    WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowInstanceValidator.class.getSimpleName());

    default void validateForWorkflow(APIRequest request, EntityBeanObject currentBean, Map<String,FieldDiff> diff)
    {
        try {
            // Only UPDATE requests whose diff contains approval_status are checked; a null diff or
            // any other operation skips validation entirely.
            if(diff != null && diff.containsKey("approval_status") && request.operation.equals(EntityOperation.UPDATE)){
                if(!ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
                    WF_LOGGER.log(Level.SEVERE,"Invalid Input: Approval Status can only be updated by the System");
                    throw new SDPAPIException(4002,"approval_status");
                }
                FieldDiff fieldDiff = diff.get("approval_status");
                // The new value is cast to Long, and the approval/denial constants are compared
                // against it with equals. Any other status passes once the system-user check has
                // succeeded.
                Long newStatus = (Long) fieldDiff.getNewValue();
                // False when no flow builder exists for the entity, so the FlowEvent requirement
                // below applies only to records under workflow approval.
                Boolean isWorkFlowApproval = FlowBuilderUtil.getInstance(request.entity.getName()).isPresent() &&  FlowBuilderUtil.getInstance(request.entity.getName()).get().isWorkFlowApproval(request.entityId);
                if(isWorkFlowApproval && (MultiLevelApprovalUtil.approved.equals(newStatus) || MultiLevelApprovalUtil.denied.equals(newStatus))) {
                    EntityInternalEvent event = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(request).entityInternalEvent.orElse(null);
                    // A missing internal event and an internal event of any type other than
                    // FlowEvent are rejected alike.
                    if(event == null || !(event instanceof FlowEvent)) {
                        WF_LOGGER.log(Level.SEVERE,"Invalid Input: Approval Status can be updated only via Workflow");
                        throw new SDPAPIException(4002,"approval_status");
                    }
                }
            }
        }
        catch (Exception e){
            // Validation errors are rethrown, wrapped in IllegalStateException if not unchecked,
            // so they are not lost in the catch-all below.
            if (e instanceof SDPAPIException) {
                throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
            }
            WF_LOGGER.log(Level.SEVERE,"APPROVAL_STATUS not available for the module");
        }

    }
}
