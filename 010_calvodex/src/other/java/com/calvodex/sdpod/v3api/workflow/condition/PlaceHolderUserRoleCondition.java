/*
 * Passes a workflow step when the logged-in user matches any placeholder role relative to the
 * entity: its owning technician, a member of its group, its creator, or the system. Built-in
 * placeholders are WorkFlowConfig.PlaceHolderUserRole values, checked against field IDs read from
 * the bindings. Any other object is handed to an optional evaluator supplied by the caller.
 * evaluate tries the placeholders in order and stops at the first match, and an empty list passes.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.List;
import java.util.Optional;

public class PlaceHolderUserRoleCondition implements WorkFlowCondition {

    @FunctionalInterface
    public interface CustomPlaceHolderEvaluator {
        boolean evaluate(Object placeHolder, WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception;
    }

    /**
     * Raw list because entries may be enum values or custom placeholder objects.
     */
    protected List placeHolders;
    Optional<CustomPlaceHolderEvaluator> customPlaceHolderEvaluator = Optional.empty();

    public PlaceHolderUserRoleCondition(List placeHolders) {
        this.placeHolders = placeHolders;
    }

    public PlaceHolderUserRoleCondition(List placeHolders, CustomPlaceHolderEvaluator customPlaceHolderEvaluator) {
        this.placeHolders = placeHolders;
        // A null evaluator becomes Optional.empty, which gives the same behaviour as the
        // one-argument constructor.
        this.customPlaceHolderEvaluator = Optional.ofNullable(customPlaceHolderEvaluator);
    }

    @Override
    public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {

        // No placeholders means no restriction, so the condition passes.
        if(placeHolders.isEmpty()) {
            return true;
        }

        for (Object placeHolder : placeHolders) {
            if(checkPlaceHolderMatch(workFlowExecutionIO, bindings, placeHolder)) {
                return true;
            }
        }
        return false;
    }

    protected boolean checkPlaceHolderMatch(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings, Object placeHolder) throws Exception {
        if(placeHolder instanceof WorkFlowConfig.PlaceHolderUserRole) {
            var placeHolderUserRole = (WorkFlowConfig.PlaceHolderUserRole) placeHolder;
            switch (placeHolderUserRole) {
                case TICKET_OWNER :
                    return checkTicketOwner(workFlowExecutionIO, bindings);
                case GROUP_MEMBERS :
                    return checkGroupMembers(workFlowExecutionIO, bindings);
                case CREATED_BY :
                    return checkCreatedBy(workFlowExecutionIO, bindings);
                case SYSTEM:
                    // Treat as success if there is no logged-in user or the logged-in user is System
                    return workFlowExecutionIO.loginUserID == null
                        || workFlowExecutionIO.loginUserID.equals(ServiceDeskUtil.getInstance().getSystemUser());
                // Any other enum value falls through to the final false.
                default:
            }
        } else if(customPlaceHolderEvaluator.isPresent()) {
            return customPlaceHolderEvaluator.get().evaluate(placeHolder,workFlowExecutionIO, bindings);
        }
        return false;
    }

    /**
     * Reads the technician ID from the variable named after the configured field plus ".id"; for
     * example, field "technician" gives "technician.id". A null ID, or no logged-in user, yields
     * false. The technician field must be configured, because its name is read without a null
     * check.
     */
    protected boolean checkTicketOwner(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {
        var technicianField = workFlowExecutionIO.entityWorkFlowConfig.getTechnician_field();
        var techID = (Long) bindings.getValue(new Variable(technicianField.getName()+".id")).getValue();
        return techID != null && techID.equals(workFlowExecutionIO.loginUserID);
    }

    protected boolean checkGroupMembers(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {

        // On asset builds group membership is never checked and this placeholder fails.
        if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
            // The bridge implementation is loaded by reflection on every call, then isGTRelated is
            // asked about the group ID and the logged-in user.
            var sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            var groupField = workFlowExecutionIO.entityWorkFlowConfig.getGroup_field();
            var groupID = (Long) bindings.getValue(new Variable(groupField.getName()+".id")).getValue();
            return groupID != null && sdpBridge.isGTRelated(groupID, workFlowExecutionIO.loginUserID);
        }
        return false;
    }

    /**
     * A missing createdBy field or a null-valued binding gives false here, and so does the absence
     * of a logged-in user.
     */
    protected boolean checkCreatedBy(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) {
        var createdByField = workFlowExecutionIO.entityWorkFlowConfig.getCreatedBy_field();
        if(createdByField != null) {
            var createdByBaseType = bindings.getValue(new Variable(createdByField.getName()+".id"));
            if(createdByBaseType != null && ! createdByBaseType.isNull()) {
                var createdByID = (Long) createdByBaseType.getValue();
                return workFlowExecutionIO.loginUserID != null && workFlowExecutionIO.loginUserID.equals(createdByID);
            }
        }
        return false;
    }

    @Override
    public WorkFlowCondition markAsReadOnly(boolean readonly) {
        return this;
    }

    /**
     * Always read-only; markAsReadOnly ignores its flag and returns this.
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }

    public List getPlaceHolders() {
        return placeHolders;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
