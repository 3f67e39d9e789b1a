package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Factory to return available WorkFlowEvents given an EntityOperation, for a module or its parent modules.
 * Given an Operation, we can have both custom defined WorkFlowEvents as well as parent modules, which can call the operation.
 */
public class WorkFlowEventFactory {
    /**
     * Constructor
     */
    public WorkFlowEventFactory(String module) {
        this.module = module;
    }

    /**
     * Fetch the WorkFlowEvents of this module matching the given operation and convenience operation name
     */
    public Optional<List<WorkFlowEvent>> getDefaultWorkFlowEventsForOperation(EntityDOHolder requestDODetails, EntityOperation entityOperation, String operationName, WorkFlowConfig.WorkFlowType workFlowType, Optional<EntityInternalEvent> entityInternalEvent) {
        // The config is looked up twice, once to test presence and once to read it. The second
        // lookup's get() assumes the value is still present.
        if(WorkFlowConfig.getWorkflowConf(this.module , workFlowType).isPresent()) {
            //get the workflow config for the SDSystemModule
            WorkFlowConfig workFlowConfig = (WorkFlowConfig) WorkFlowConfig.getWorkflowConf(this.module , workFlowType).get();
            //check for the supported events matching for the operation
            List<WorkFlowEvent> workFlowEventList = workFlowConfig.getSupportedWorkflowEvents();
            if ((workFlowEventList != null) && !workFlowEventList.isEmpty()) {   //if supported workflow events available then proceed
                // Optional.ofNullable around a collected list is never empty. When nothing
                // matches, callers get a present, empty list, unlike
                // getWorkFlowEventsForParentModule.
                return Optional.ofNullable(workFlowEventList.stream().filter(wfEvent -> {
                    // String.valueOf turns null into "null", so a null operation name matches an
                    // event whose convenience name is also null. Only events defined for exactly
                    // this one module are kept; events that also list parent modules are left to
                    // the parent lookup.
                    return (String.valueOf(wfEvent.getConvenienceOperationName()).equals(String.valueOf(operationName))) && (wfEvent.getEntityOperation() == entityOperation) && (wfEvent.getModuleInfoForEvent().size() == 1) && (wfEvent.getModuleInfoForEvent().get(0).equals(this.module));
                }).collect(Collectors.toList()));
            }
        }
        return Optional.empty();

    }

    /** Returns the WorkFlowEvents matching the operation that are associated with the parent module in the NavigationInfo
     */
    public Optional<List<WorkFlowEvent>> getWorkFlowEventsForParentModule(WorkFlowExecutionIO workFlowExecutionIO, EntityOperation entityOperation, String operationName, WorkFlowConfig.WorkFlowType workFlowType, NavigationInfo navInfo) {
        //get the parent module in the NavigationInfo
        if(WorkFlowConfig.getWorkflowConf(this.module , workFlowType).isPresent()){
            // navInfo must not be null. A null parent entity means no parent module, and nothing
            // is returned.
            Entity parentEntity = navInfo.getParentEntity();
            if(parentEntity != null){
                //get the workflow config for the SDSystemModule
                WorkFlowConfig workFlowConfig = (WorkFlowConfig) WorkFlowConfig.getWorkflowConf(this.module , workFlowType).get();
                //check for the supported events matching for the operation
                List<WorkFlowEvent> workFlowEventList = workFlowConfig.getSupportedWorkflowEvents();
                if((workFlowEventList != null) && !workFlowEventList.isEmpty()){
                   // Matches when the parent's name appears anywhere in the event's module stack,
                   // not at one fixed position.
                   List<WorkFlowEvent> wfeventList= workFlowEventList.stream().filter(wfEvent->{return String.valueOf(wfEvent.getConvenienceOperationName()).equals(String.valueOf(operationName)) && (wfEvent.getEntityOperation() == entityOperation) && (wfEvent.getModuleInfoForEvent().contains(parentEntity.getName()));}).collect(Collectors.toList());
                    // An empty match list becomes Optional.empty().
                    return ((wfeventList != null) && !wfeventList.isEmpty())? Optional.of(wfeventList): Optional.empty();
                }
            }
        }
        return Optional.empty();
    }

    /** Returns the WorkFlowEvent of the module matching the given event string
     */
    public Optional<WorkFlowEvent> getWorkFlowEventForString(String workFlowEventStr, WorkFlowConfig.WorkFlowType workFlowType) {
        if(WorkFlowConfig.getWorkflowConf(this.module, workFlowType).isPresent()){
            //get the workflow config for the SDSystemModule
            WorkFlowConfig workFlowConfig = (WorkFlowConfig) WorkFlowConfig.getWorkflowConf(this.module, workFlowType).get();
            //check for the supported events matching for the operation
            List<WorkFlowEvent> workFlowEventList = workFlowConfig.getSupportedWorkflowEvents();
            if((workFlowEventList != null) && !workFlowEventList.isEmpty()){
                // If several events share the string, findAny does not fix which one is returned.
                // A null workFlowEventStr never matches, while an event whose own string is null
                // throws.
                return workFlowEventList.stream().filter(wfEvent->wfEvent.getWorkFlowEventAsString().equals(workFlowEventStr)).findAny();
            }
        }
        return Optional.empty();
    }
// ********************************* 3. Variables **********************************
    /** Module information, for which this WorkFlowEventFactory provides WorkFlowEvent information
     */
    protected final String module;  //can be a module or a submodule of a parent module
}
