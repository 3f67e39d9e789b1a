/*
 * Decides which approval workflow events an add, update or delete of an approval or approval level
 * produces, without consulting workflow configuration. Updates always yield EDITED and may add one
 * status event, chosen by comparing the old and new status ids and by whether the entity is an
 * approval level. Event names are resolved through the enum's own parser.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApprovalWorkFlowEventFactory extends WorkFlowEventFactory{

    protected static final Logger LOGGER = Logger.getLogger(ApprovalWorkFlowEventFactory.class.getName());

    public ApprovalWorkFlowEventFactory(String module){
        super(module);
    }

    @Override
    public Optional<List<WorkFlowEvent>> getDefaultWorkFlowEventsForOperation(EntityDOHolder bindings, EntityOperation operation, String convenienceOpName, WorkFlowConfig.WorkFlowType workFlowType, Optional<EntityInternalEvent> entityInternalEvent, Optional<EntityEvent> entityEvent) {
        List<WorkFlowEvent> workFlowEvents = null;

        // True for the approval_level entity itself and for any entity descending from it; this
        // decides between LEVEL_* and APPROVAL_* events and blocks DELETED.
        Boolean isEntityApprovalLevel =  bindings.getEntity().getName().equals("approval_level")
                || bindings.getEntity().isDescendantOf(Entity.getByName("approval_level"));
        switch (operation){

            case ADD:
                workFlowEvents = new ArrayList<>();
                workFlowEvents.add(ApprovalWorkFlowEvent.CREATED);
                break;
            case UPDATE:
                workFlowEvents = new ArrayList<>();
                workFlowEvents.add(ApprovalWorkFlowEvent.EDITED);

                // Both the new and old objects must carry a status object with an id; a missing
                // status makes optJSONObject return null and getLong then throws.
                Long newApprovalStatus = bindings.getNewEntityObject().optJSONObject("status").getLong("id");
                Long oldApprovalStatus = bindings.getOldEntityObject().optJSONObject("status").getLong("id");

                Boolean isStatusChanged = !newApprovalStatus.equals(oldApprovalStatus);
                Boolean isRejected = newApprovalStatus.equals(MultiLevelApprovalUtil.denied),
                        isApproved = newApprovalStatus.equals(MultiLevelApprovalUtil.approved),
                        isPendingApproval = newApprovalStatus.equals(MultiLevelApprovalUtil.pending);

                // For approval levels only approved and rejected add an event; a level moving to
                // pending adds nothing, since this branch shuts out the ones below.
                if(isStatusChanged && isEntityApprovalLevel){
                    if(isApproved){
                        workFlowEvents.add(ApprovalWorkFlowEvent.LEVEL_APPROVED);
                    }
                    else if(isRejected){
                        workFlowEvents.add(ApprovalWorkFlowEvent.LEVEL_REJECTED);
                    }
                }
                else if(isStatusChanged && isApproved){
                    workFlowEvents.add(ApprovalWorkFlowEvent.APPROVAL_APPROVED);
                }
                else if(isStatusChanged && isRejected){
                    workFlowEvents.add(ApprovalWorkFlowEvent.APPROVAL_REJECTED);
                }
                else if(isStatusChanged && isPendingApproval && WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER.equals(workFlowType)) {
                    workFlowEvents.add(ApprovalWorkFlowEvent.APPROVAL_SENT);
                }

                break;
            case DELETE:
                // Deletion is reported only for an approval that was marked as deleted on a
                // request that is not a sub-request; otherwise the list stays null and an empty
                // Optional is returned.
                if(!isEntityApprovalLevel && entityEvent.isPresent()
                        && entityEvent.get().getType().equals(EventType.MARKED_AS_DELETED)
                        && (!entityEvent.isPresent() || !entityEvent.get().request.isSubRequest())) {
                    workFlowEvents = new ArrayList<>();
                    workFlowEvents.add(ApprovalWorkFlowEvent.DELETED);
                }
                break;
            default:
                break;
        }
        return Optional.ofNullable(workFlowEvents);

    }

    @Override
    public Optional<WorkFlowEvent> getWorkFlowEventForString(String workFlowEventStr, WorkFlowConfig.WorkFlowType workFlowType) {
        try {
            // Ignores workFlowType; a name that matches no constant gives null from the enum
            // parser and so an empty Optional.
            return Optional.ofNullable(ApprovalWorkFlowEvent.getValueForString(workFlowEventStr));
        }
        catch (java.lang.IllegalArgumentException iae){
            LOGGER.log(Level.SEVERE,null,iae);
        }
        return Optional.empty();
    }
}
