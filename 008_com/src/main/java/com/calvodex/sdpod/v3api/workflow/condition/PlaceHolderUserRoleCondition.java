/*
 * Decides whether the logged-in user of a workflow run fits any placeholder role in a list.
 * evaluate tries the placeholders in list order and stops at the first match.
 * WorkFlowConfig.PlaceHolderUserRole values are checked here. Any other object goes to the
 * optional custom evaluator, and with no evaluator it counts as no match. The ticket-owner and
 * group checks read an id from the bindings, under the technician or group field named by the
 * entity workflow config, and compare it with loginUserID.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.List;
import java.util.Optional;

public class PlaceHolderUserRoleCondition implements WorkFlowCondition {

    /**
     * Raw list whose elements may be PlaceHolderUserRole values or arbitrary objects meant for the
     * custom evaluator.
     */
    protected List placeHolders;
    /**
     * Stays empty with the one-argument constructor, so non-enum placeholders then never match.
     */
    Optional<CustomPlaceHolderEvaluator> customPlaceHolderEvaluator = Optional.empty();

    public PlaceHolderUserRoleCondition(List placeHolders){
        this.placeHolders = placeHolders;
    }

    public PlaceHolderUserRoleCondition(List placeHolders, CustomPlaceHolderEvaluator customPlaceHolderEvaluator){
        this.placeHolders = placeHolders;
        // ofNullable makes a null evaluator behave exactly like the one-argument constructor.
        this.customPlaceHolderEvaluator = Optional.ofNullable(customPlaceHolderEvaluator);
    }


    @Override
    public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {

        // Any-of semantics: later placeholders are skipped after a match, and an empty list yields
        // false.
        for (Object placeHolder : placeHolders) {
            if(checkPlaceHolderMatch(workFlowExecutionIO, bindings, placeHolder)){
                return true;
            }
        }
        return false;
    }

    protected boolean checkPlaceHolderMatch(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings, Object placeHolder) throws Exception {

        if(placeHolder instanceof WorkFlowConfig.PlaceHolderUserRole){
            WorkFlowConfig.PlaceHolderUserRole placeHolderUserRole = (WorkFlowConfig.PlaceHolderUserRole) placeHolder;
            switch (placeHolderUserRole) {
                case TICKET_OWNER:
                    return checkTicketOwner(workFlowExecutionIO, bindings);
                case GROUP_MEMBERS:
                    return checkGroupMembers(workFlowExecutionIO, bindings);
                case SYSTEM:
                    // A null loginUserID is treated as a system run, so it matches SYSTEM.
                    return workFlowExecutionIO.loginUserID == null || workFlowExecutionIO.loginUserID.equals(ServiceDeskUtil.getInstance().getSystemUser());
            }
        }else{
            if(customPlaceHolderEvaluator.isPresent()){
                return customPlaceHolderEvaluator.get().evaluate(placeHolder, workFlowExecutionIO, bindings);
            }
        }

        // Reached for an enum value with no case above, or a non-enum placeholder when no custom
        // evaluator was given.
        return false;
    }

    protected boolean checkTicketOwner(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {

        Field technicianField = workFlowExecutionIO.entityWorkFlowConfig.getTechnician_field();
        // The binding name is the field name plus ".id", e.g. a field named "technician" is read
        // as "technician.id"; the value is cast to Long.
        Long techID = (Long)bindings.getValue(new Variable(technicianField.getName()+"."+"id")).getValue();

        // An unset technician id never matches, even when loginUserID is also null.
        return techID != null && techID.equals(workFlowExecutionIO.loginUserID);
    }

    protected boolean checkGroupMembers(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {

        // In an asset build, group membership is never checked and the result is always false.
        if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
            // The bridge implementation is loaded by class name and instantiated afresh on every
            // call.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            Field groupField = workFlowExecutionIO.entityWorkFlowConfig.getGroup_field();
            Long groupID = (Long) bindings.getValue(new Variable(groupField.getName() + "." + "id")).getValue();
            // A null group id returns false without calling the bridge.
            return groupID != null && sdpBridge.isGTRelated(groupID, workFlowExecutionIO.loginUserID);
        }
        return false;
    }

    @Override
    public WorkFlowCondition markAsReadOnly(boolean readonly) {
        return this;
    }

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

    /**
     * Hook for placeholders that are not PlaceHolderUserRole values; it receives the raw
     * placeholder with the same execution and bindings.
     */
    @FunctionalInterface
    public interface CustomPlaceHolderEvaluator {
        public boolean evaluate(Object placeHolder, WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception;
    }
}
