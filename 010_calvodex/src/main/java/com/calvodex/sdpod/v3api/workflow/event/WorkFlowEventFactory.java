/*
 * Picks workflow events for a module from the events its WorkFlowConfig supports for a given
 * workflow type, and subclasses override both lookups with fixed rules. With no config, or a
 * config listing no events, both methods return an empty Optional.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class WorkFlowEventFactory {

    protected final String module;

    public WorkFlowEventFactory(String module){
        this.module = module;
    }

    public Optional<List<WorkFlowEvent>> getDefaultWorkFlowEventsForOperation(EntityDOHolder bindings, EntityOperation operation,String convenienceOpName, WorkFlowConfig.WorkFlowType workFlowType, Optional<EntityInternalEvent> entityInternalEvent, Optional<EntityEvent> entityEvent){
        if(WorkFlowConfig.getWorkflowConf(module, workFlowType).isPresent()){
            WorkFlowConfig config = WorkFlowConfig.getWorkflowConf(module, workFlowType).get();
            List<WorkFlowEvent> workFlowEventList = config.getSupportedWorkflowEvents();

            if(workFlowEventList==null || workFlowEventList.isEmpty()){
                return Optional.empty();
            }

            // An event is kept when three checks pass: its convenience operation name matches
            // convenienceOpName ignoring case, or both are null; the internal event is absent, the
            // event names no internal event, the names are equal, or the internal event is a
            // TimerStageEvent with a timer id; and its operation is the same and its module list
            // holds this module or "$(all_ext_modules)".
            Optional<List<WorkFlowEvent>> ret = Optional.of(workFlowEventList.stream().
                    filter(wfEvent -> ((convenienceOpName == null && wfEvent.getConvenienceOperationName() == null) || String.valueOf(wfEvent.getConvenienceOperationName()).equalsIgnoreCase(String.valueOf(convenienceOpName)))
                                    && (!entityInternalEvent.isPresent() || wfEvent.getInternalEventName().isEmpty() ||
                                        (String.valueOf(wfEvent.getInternalEventName()).equals(String.valueOf(entityInternalEvent.get().getEntityInternalEventAsString())))
                                        ||(entityInternalEvent.get() instanceof TimerActionDispatcher.TimerStageEvent && ((TimerActionDispatcher.TimerStageEvent) entityInternalEvent.get()).getTimerID()!=null
                                    )
                                    )
                            && ((wfEvent.getEntityOperation() == operation && (wfEvent.getModuleInfoForEvent().contains(module) || wfEvent.getModuleInfoForEvent().contains("$(all_ext_modules)"))))
                    ).collect(Collectors.toList()));
            // An empty match list becomes an empty Optional, so a present result always holds at
            // least one event.
            return ret.get().isEmpty()? Optional.empty(): ret;
        }

        return Optional.empty();

    }
    public Optional<WorkFlowEvent> getWorkFlowEventForString(String workFlowEventStr, WorkFlowConfig.WorkFlowType workFlowType){
        if(WorkFlowConfig.getWorkflowConf(module, workFlowType).isPresent()) {
            WorkFlowConfig config = WorkFlowConfig.getWorkflowConf(module, workFlowType).get();
            List<WorkFlowEvent> workFlowEventList = config.getSupportedWorkflowEvents();

            if (workFlowEventList == null || workFlowEventList.isEmpty()) {
                return Optional.empty();
            }

            // Matching is exact and case-sensitive here, unlike the approval subclass; if several
            // events share the name, any one may be returned.
            return workFlowEventList.stream()
                    .filter(wfEvent -> wfEvent.getWorkFlowEventAsString().equals(workFlowEventStr))
                    .findAny();
        }
        return Optional.empty();
    }
}
