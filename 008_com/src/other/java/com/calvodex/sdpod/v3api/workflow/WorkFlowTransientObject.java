/*
 * Mutable per-run workflow state: entity holder, current and chained operation info, internal
 * event, history, a transaction-failure callback and optional flags. Tracked user-given fields
 * accumulate across setTrackedUserGivenFields calls and are handed out once by
 * getAndResetTrackedUserGivenFields.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public class WorkFlowTransientObject {

    public EntityDOHolder entityDOHolder = null;
    public WorkFlowOperationInfo currentWorkFlowOperationInfo = null;
    public Optional<EntityInternalEvent> entityInternalEvent = Optional.empty();
    public Optional<WorkFlowHistory> workFlowHistory = Optional.empty();
    public Optional<WorkFlowOperationInfo> workFlowOperationInfoChain = Optional.empty();
    public Optional<Function> transactionFailureFunction = Optional.empty();
    private Optional<List<String>> trackedUserGivenFields = Optional.empty();
    public Optional<Boolean> restrictedDollarVariableReplacement = Optional.empty();
    public Optional<Boolean> validationForFieldUpdateAction = Optional.empty();

    /**
     * Returns the tracked list and clears the field, so a second call returns empty until fields
     * are set again.
     */
    public Optional<List<String>> getAndResetTrackedUserGivenFields(){
        if(trackedUserGivenFields.isPresent()) {
            Optional<List<String>> tempObj = Optional.of(trackedUserGivenFields.get());
            trackedUserGivenFields = Optional.empty();
            return tempObj;
        }
        return Optional.empty();
    }

    /**
     * The first non-null call stores the given list itself; later calls addAll into it, so that
     * list must be mutable and the caller's original list is changed. A null first argument leaves
     * the field empty.
     */
    public void setTrackedUserGivenFields(List<String> trackedUserGivenFields){
        if(this.trackedUserGivenFields.isPresent()) {
           List<String> tempObj  = this.trackedUserGivenFields.get();
            tempObj.addAll(trackedUserGivenFields);
        }
        else
            this.trackedUserGivenFields = Optional.ofNullable(trackedUserGivenFields);
    }

    public Optional<Boolean> skipNegateSysLog = Optional.empty();
}
