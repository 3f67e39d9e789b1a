/*
 * Runs configured workflow automations around an entity's database write. Before the write it
 * clears per-request workflow state, then runs authorization and pre-DB workflows with subclass
 * hooks around each phase. After the write it persists pre-DB history and flow data, runs post-DB
 * workflows and queued post-execute actions, then processes signals. State shared between phases
 * lives in the WorkFlowTransientObject taken from the request: cached bindings, operation info,
 * history and flow instance data, each built lazily and reset at phase boundaries. An
 * SDPAPIException, raised directly or wrapped in a WorkFlowException, propagates to the caller;
 * every other exception is logged and swallowed.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import com.calvodex.sdpod.v3api.workflow.flow.FlowExecutor;
import com.calvodex.sdpod.v3api.workflow.signal.SignalProcessor;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.json.JSONObject;

/**
 * beforeDBEvent and afterDBEvent are final, so the phase order is fixed, and subclasses customise
 * behaviour only through the protected hooks and overridable steps below.
 */
public class WorkFlowListener implements EntityListener {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowListener.class.getSimpleName());

    /**
     * Resets the cached state first, so nothing built for an earlier event on the same request
     * leaks into this event's workflows.
     */
    @Override
    public final void beforeDBEvent(EntityEvent event) throws Exception {
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).entityDOHolder = null;
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).currentWorkFlowOperationInfo = null;
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).workFlowHistory = Optional.empty();
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).flowInstanceData= Optional.empty();
        // The order matters: response messages are stored, then authorization flows run, then a
        // hook, then pre-DB flows (which may edit the new bean), then a trailing hook.
        WF_LOGGER.logOperationInfo();
        procedurePriorToAuthorizationFlows(event);
        executeAuthorizationWorkFlows(event);
        procedureBetweenAuthAndPreDBFlows(event);
        executePreDBWorkFlows(event);
        procedureTrailingToPreDBFlows(event);
        // Only the bindings and the bean-filled flag are cleared here, so post-DB rebuilds its
        // bindings from the event beans. Operation info and history survive into afterDBEvent,
        // where procedurePriorToPostDBFlows checks for history.
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).entityDOHolder = null;
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).isEntityBeanFilled = Optional.empty(); //No I18N
    }

    /**
     * Looks up the module's default config and runs its authorization workflow list without entity
     * diffing. When the module has no default config, nothing runs and only the log lines appear.
     */
    protected void executeAuthorizationWorkFlows(EntityEvent event) throws SDPAPIException {

        try {
            WF_LOGGER.log("######------Going to execute Authorization automations----------######"); //No I18N
            String module = WorkFlowRuleUtil.getWorkFlowModule(event.getEntity());
            Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(module);
            if(entityConfig.isPresent()) {
                WF_LOGGER.logFiner("Automations to be executed {0}", entityConfig.get().getAuthWorkFlows());
                executeWorkFlows(event, module, WorkFlowConfig.WorkFlowInvocationType.AUTHORIZATION, entityConfig.get().getAuthWorkFlows(), false);
            }
            WF_LOGGER.logFine("######------Executed Authorization automations----------######"); //No I18N
        }
        catch (SDPAPIException sdpAPIException) {
            throw sdpAPIException;
        }
        catch (WorkFlowException wfe) {
            WF_LOGGER.logSevere("Exception occured while executing authorization workflows\n", wfe);
            if (wfe.hasExceptionToBeThrown() && (wfe.getException().get() instanceof SDPAPIException)) {
                throw (SDPAPIException) wfe.getException().get();
            }
        }
        catch(Exception e) {
            WF_LOGGER.logSevere("Exception occured while executing authorization workflows\n",e);
        }
    }

    /**
     * Timer stage rules run before the regular pre-DB list. Both pass computeEntityDiff as true,
     * so the changes each workflow type makes to the new bean are recorded separately.
     */
    protected void executePreDBWorkFlows(EntityEvent event) throws SDPAPIException {
        try {
            WF_LOGGER.log("######------Going to execute PreDB automations----------######"); //No I18N
            String module = WorkFlowRuleUtil.getWorkFlowModule(event.getEntity());
            Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(module);
            if (entityConfig.isPresent()) {
                //Execute timer rules if exists
                if (entityConfig.get().hasTimer()) {
                    executeTimerStageRules(entityConfig.get(), event, module, WorkFlowConfig.WorkFlowInvocationType.PRE_DB, true);
                }
                WF_LOGGER.logFiner("Automations to be executed {0}", entityConfig.get().getPreWorkFlows());
                executeWorkFlows(event, module, WorkFlowConfig.WorkFlowInvocationType.PRE_DB, entityConfig.get().getPreWorkFlows(), true);
            }
            WF_LOGGER.logFine("######------Executed PreDB automations----------######"); //No I18N
        } catch (SDPAPIException sdpAPIException) {
            // Logged at fine level only, because this is an expected API error that the caller
            // will report.
            WF_LOGGER.logFine("SDPAPIException occured while executing Pre DB workflows", sdpAPIException); //No I18N
            throw sdpAPIException;
        } catch (WorkFlowException wfe) {
            WF_LOGGER.logSevere("Exception occured while executing Pre DB workflows\n", wfe);
            if (wfe.hasExceptionToBeThrown() && (wfe.getException().get() instanceof SDPAPIException)) {
                throw (SDPAPIException) wfe.getException().get();
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception occured while executing Pre DB workflows\n", e);
        }
    }

    @Override
    public final void afterDBEvent(EntityEvent event) throws Exception {
        // The hooks must run in this order: procedurePriorToPostDBFlows persists pre-DB history
        // and flow data before the post-DB workflows read the bindings.
        procedurePriorToPostDBFlows(event);
        executePostDBWorkFlows(event);
        procedureTrailingToPostDBFlows(event);

        //For bulk add the transient object is set in APIRequest, so clean it up here
        if (event.request.isBulkOperation() && event.request.operation == EntityOperation.ADD) {
            // Bulk adds keep the transient object as a request value, so it is dropped here, once
            // the post-DB work is done.
            event.request.setTransientValue("WORKFLOW_TRANSIENT_OBJECT",null);
        }

        // Final reset of all cached workflow state, so a later event handled on the same request
        // starts from scratch.
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).entityDOHolder = null;
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).currentWorkFlowOperationInfo = null;
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).workFlowHistory = Optional.empty();
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).flowInstanceData= Optional.empty();
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).isEntityBeanFilled = Optional.empty(); //No I18N
        WF_LOGGER.logFine("######------Completed Workflow Executions----------######"); //No I18N
    }

    /**
     * Unlike the pre-DB phase, timer rules run here only when the operation was itself triggered
     * by a timer stage event marked as coming from during-rules. Diffing is off for both calls.
     */
    protected void executePostDBWorkFlows(EntityEvent event) throws Exception {
        try {
            WF_LOGGER.log("######------Going to execute PostDB automations----------######"); //No I18N
            String module = WorkFlowRuleUtil.getWorkFlowModule(event.getEntity());
            Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(module);
            // The transient object is taken from the current APIContext request rather than from
            // event.request.
            WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
            if (entityConfig.isPresent()) {
                // Worked case: if entityInternalEvent is empty, or holds a non-timer event, the
                // flag is false and timer rules are skipped even when hasTimer() is true.
                boolean isFromTimerDuringRule = workFlowTransientObject != null && workFlowTransientObject.entityInternalEvent.isPresent() && workFlowTransientObject.entityInternalEvent.get() instanceof TimerActionDispatcher.TimerStageEvent && ((TimerActionDispatcher.TimerStageEvent)workFlowTransientObject.entityInternalEvent.get()).isEventFromDuringRules();
                //Execute timer rules if exists
                if (entityConfig.get().hasTimer() && isFromTimerDuringRule) {
                    executeTimerStageRules(entityConfig.get(), event, module, WorkFlowConfig.WorkFlowInvocationType.POST_DB, false);
                }
                WF_LOGGER.logFiner("Automations to be executed {0}", entityConfig.get().getPostWorkFlows());
                executeWorkFlows(event, module, WorkFlowConfig.WorkFlowInvocationType.POST_DB, entityConfig.get().getPostWorkFlows(), false);
            }
            // Post-execute actions registered on the request run even when the module has no
            // workflow config, because this line sits outside the isPresent check. Their failures
            // fall into the catches below.
            event.request.postExecuteActions.forEach(flow -> flow.executePostActions(event));
            WF_LOGGER.logFine("######------Executed PostDB automations----------######"); //No I18N
        } catch (SDPAPIException sdpAPIException) {
            throw sdpAPIException;
        } catch (WorkFlowException wfe) {
            WF_LOGGER.logSevere("Exception occured while executing Post DB workflows\n", wfe);
            if (wfe.hasExceptionToBeThrown() && (wfe.getException().get() instanceof SDPAPIException)) {
                throw (SDPAPIException) wfe.getException().get();
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception occured while executing Post DB workflows\n", e);
        }
    }

    /**
     * Marks the transient object as being in workflow context for the whole loop and clears the
     * mark in the finally block, even when an exception propagates. Failures are isolated per
     * type: for the list [A, B], a RuntimeException in A is logged and B still runs. An
     * SDPAPIException, direct or wrapped, stops the loop and propagates.
     */
    protected void executeWorkFlows(EntityEvent event, String module, WorkFlowConfig.WorkFlowInvocationType flowType, List<WorkFlowConfig.WorkFlowType> workFlowListToBeExecuted, boolean computeEntityDiff) throws SDPAPIException {
        WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);
        if(workFlowTransObj != null) {
            workFlowTransObj.setIsWorkflowContext(true);
        }
        try {
            for (WorkFlowConfig.WorkFlowType workFlowType : workFlowListToBeExecuted) {
                WF_LOGGER.log("Going to execute Workflow type - {0}", new Object[]{workFlowType});
                try {
                    long startTime = System.currentTimeMillis();
                    executeWorkFlow(event, module, workFlowType, flowType, workFlowTransObj, computeEntityDiff);

                    // Each type runs once for the module and, when its config sets
                    // applyForBaseEntity, a second time under the base workflow entity name with
                    // the same event and transient object.
                    Optional<WorkFlowConfig> entityWorkFlowConfigOpt = WorkFlowConfig.getWorkflowConf(module, workFlowType);
                    if (entityWorkFlowConfigOpt.isPresent() && (entityWorkFlowConfigOpt.get().getApplyForBaseEntity())) {
                        executeWorkFlow(event, WorkFlowRuleUtil.getBaseWorkFlowEntityName(module), workFlowType, flowType, workFlowTransObj, computeEntityDiff);
                    }
                    // The elapsed time covers both the module run and the base-entity run.
                    WF_LOGGER.log("Time taken to execute {0} (in {1} flow) - {2} ms", new Object[]{workFlowType, flowType, System.currentTimeMillis() - startTime});
                } catch (SDPAPIException sdpAPIException) {
                    throw sdpAPIException;
                } catch (WorkFlowException wfe) {
                    if (wfe.hasExceptionToBeThrown() && (wfe.getException().get() instanceof SDPAPIException)) {
                        throw (SDPAPIException) wfe.getException().get();
                    }
                    WF_LOGGER.logSevere("Exception occured while executing " + workFlowType + "workflow.\n", wfe);
                } catch (Exception e) {
                    WF_LOGGER.logSevere("Exception occured while executing " + workFlowType + "workflow.\n", e);
                }
            }
        }finally {
            if(workFlowTransObj != null) {
                workFlowTransObj.setIsWorkflowContext(false);
            }
        }
    }

    /**
     * Skips quietly when the type has no config, when canExecuteWorkFlow refuses, or when
     * getWorkFlowExecutionIO returns null because required events are missing. Otherwise it builds
     * an executor through reflection and runs the phase method that matches flowType.
     */
    protected void executeWorkFlow(EntityEvent event, String module, WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType, WorkFlowTransientObject workFlowTransObj,boolean computeEntityDiff) throws Exception {
        Optional<WorkFlowConfig> entityWorkFlowConfigOpt = WorkFlowConfig.getWorkflowConf(module, workFlowType);
        if(!entityWorkFlowConfigOpt.isPresent()){
            WF_LOGGER.logSevere("EntityWorkflowConfig missing");
            return;
        }
        WorkFlowConfig entityWorkFlowConfig = entityWorkFlowConfigOpt.get();
        if (canExecuteWorkFlow(workFlowType,flowType, event, entityWorkFlowConfig)) {
            WorkFlowExecutionIO workFlowExecutionIO = getWorkFlowExecutionIO(workFlowType, module, flowType, event, entityWorkFlowConfig);
            if (workFlowExecutionIO != null) {
                //Clone the new bean so that the diff can be computed after execution
                EntityBeanObject clonedBean = (computeEntityDiff) ? (EntityBeanObject) ((EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject()).clone() : null;
                try {
                    Class workFlowExecutorClass = entityWorkFlowConfig.getWorkFlowExecutorClass();
                    // The configured executor class must have a public constructor that takes a
                    // WorkFlowExecutionIO; otherwise reflection throws and the type is logged as
                    // failed.
                    WorkFlowExecutor workFlowExecutor = (WorkFlowExecutor) workFlowExecutorClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
                    workFlowExecutor = modifyWorkFlowExecutor(workFlowExecutor,workFlowExecutionIO);
                    WF_LOGGER.logFiner("Old bean - {0}, New Bean - {1}", new Object[]{workFlowExecutionIO.bindings.getOldEntityObject(), workFlowExecutionIO.bindings.getNewEntityObject()});
                    switch (flowType) {
                        case AUTHORIZATION:
                            workFlowExecutor.executeAuthorizationFlows();
                            break;
                        case PRE_DB:
                            workFlowExecutor.executePreDBFlows();
                            break;
                        case POST_DB:
                            workFlowExecutor.executePostDBFlows();
                            break;
                    }
                }finally{
                    // The finally block hands any queued sequential actions to the module's rule
                    // util even if the executor threw. The queue is then emptied so the same batch
                    // cannot be scheduled twice. The module must have a rule util instance
                    // whenever actions were queued.
                    workFlowExecutionIO.sequentialActionQueue.ifPresent(batchedActions -> {
                        WorkFlowRuleUtil.getInstance(module).get().scheduleSequentialActionExecution(workFlowExecutionIO, batchedActions, workFlowExecutionIO.getWorkFlowOperationInfo().get().getAppliedWorkFlowOperationListAsJSONArray());
                        workFlowExecutionIO.sequentialActionQueue = Optional.empty();
                    });
                }
                // These steps run only when the executor returned normally. The stored operation
                // info is then read by the diff recording and the history handling below.
                workFlowTransObj.currentWorkFlowOperationInfo = workFlowExecutionIO.getWorkFlowOperationInfo().get();
                if(computeEntityDiff && clonedBean != null) {
                    EntityBeanObject modifiedBean = (EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject();
                    workFlowTransObj.currentWorkFlowOperationInfo.addDifferingValuesForAppliedWorkFlow(workFlowType, EntityBeanUtil.getDiff(clonedBean, modifiedBean));
                    WF_LOGGER.logFine("Differing value after applying {0} workflow - {1}", new Object[]{workFlowType, workFlowTransObj.currentWorkFlowOperationInfo.getDifferingValuesForAppliedWorkFlow(workFlowType)});
                }
                handleWorkFlowSpecificProcess(event, flowType, workFlowType, workFlowExecutionIO, entityWorkFlowConfig);
            }
        } else {
            WF_LOGGER.log("Skip workflow is set for the Workflow type - {0}, Flow type - {1}", new Object[]{workFlowType, flowType});
        }
    }

    /**
     * Builds the input for one workflow run. Events are fetched only when the config requires
     * them, and a required but empty result returns null, so the caller skips that type. Operation
     * info is reused from the transient object when present, so every type in the pre-DB and
     * post-DB phases of one event shares a single instance. A new one is created only when none
     * exists.
     */
    protected WorkFlowExecutionIO getWorkFlowExecutionIO(WorkFlowConfig.WorkFlowType workFlowType, String module, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event, WorkFlowConfig entityWorkFlowConfig) throws Exception {
        WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);
        EntityDOHolder bindings = getBindings(event, entityWorkFlowConfig, flowType);
        Optional<List<WorkFlowEvent>> workflowEvents = (entityWorkFlowConfig.isWorkflowEventsRequired()) ? getWorkFlowEvents(workFlowType, module, flowType, event, bindings, entityWorkFlowConfig, workFlowTransObj.entityInternalEvent) : Optional.empty();
        if(entityWorkFlowConfig.isWorkflowEventsRequired() && !workflowEvents.isPresent()) {
            WF_LOGGER.logFine("No workflow events present...");
            return null;
        }
        WorkFlowOperationInfo workFlowOperationInfo = workFlowTransObj.currentWorkFlowOperationInfo;
        if(workFlowOperationInfo == null) {
            // The new id comes from the new bean in the bindings. getBindings always supplies that
            // bean, falling back to a clone of the old one.
            workFlowOperationInfo = new WorkFlowOperationInfo(((EntityBeanObject) bindings.getNewEntityObject()).getId(), module, event.request.operation, workFlowTransObj.entityInternalEvent, workFlowTransObj.workFlowOperationInfoChain);
            if(event.request.convenienceOperationName != null) {
                workFlowOperationInfo.setAPIConvenienceOperation(event.request.convenienceOperationName, event.request.convenienceOperationParam);
            }
        }
        workFlowTransObj.currentWorkFlowOperationInfo = workFlowOperationInfo;
        WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(event, module, flowType, bindings, workFlowType, entityWorkFlowConfig);
        workFlowExecutionIO.setCurrentWorkFlowEvents(workflowEvents);
        workFlowExecutionIO.setWorkFlowOperationInfo(workFlowOperationInfo);

        workFlowExecutionIO.setWorkFlowHistory(getWorkFlowHistoryObject(workFlowType, flowType, event, entityWorkFlowConfig));

        // Worked values: POST_DB gives true, and a PRE_DB trash operation gives true, but a PRE_DB
        // ordinary update gives false.
        workFlowExecutionIO.persistHistory = flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB || event.request.isTrashOperation();

        return workFlowExecutionIO;
    }

    /**
     * Returns the holder cached on the transient object, or builds it once and caches it. Clearing
     * entityDOHolder between phases is what forces the post-DB rebuild.
     */
    protected EntityDOHolder getBindings(EntityEvent event, WorkFlowConfig entityConfig, WorkFlowConfig.WorkFlowInvocationType flowType) throws Exception {
        WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);
        EntityDOHolder bindings = workFlowTransObj.entityDOHolder;
        if (bindings == null) {
            // For POST_DB the new bean is cloned, so workflow edits stay off event.new_beanobj. In
            // the other phases the event's own bean is bound, so pre-DB workflow edits land on it
            // directly.
            EntityBeanObject newBean = (flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB) && (event.new_beanobj != null) ? (EntityBeanObject) event.new_beanobj.clone() : event.new_beanobj;
            EntityBeanObject oldBean = event.old_ro_beanobj;

            // When the event carries no new bean, a clone of the old bean stands in, so
            // old_ro_beanobj must be non-null in that case.
            if(newBean == null){
                newBean = (EntityBeanObject) event.old_ro_beanobj.clone();
            }

            // Trash and restore events without an old bean get a copy of the new one, so old and
            // new compare as equal rather than old being null.
            if(oldBean == null && (event.request.isTrashOperation() || event.request.isRestoreOperation())){
                oldBean = (EntityBeanObject) newBean.clone();
            }
            modifyBeanforWF(oldBean, newBean, flowType, event);
            // The holder class comes from the workflow config and must declare an (Entity,
            // JSONObject, JSONObject) constructor taking the entity, the old bean and the new
            // bean.
            bindings = (EntityDOHolder) entityConfig.getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(event.getEntity(), oldBean, newBean);
            workFlowTransObj.entityDOHolder = bindings;
        }
        return bindings;
    }

    /**
     * Called after the beans are chosen and before the holder is built, so an override can adjust
     * either bean. The old bean may be null here.
     */
    protected void modifyBeanforWF(EntityBeanObject oldBean, EntityBeanObject newBean, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event) {
        //Hook for subclasses to adjust the beans before the workflow bindings are built
    }

    /**
     * Creates the history object lazily through the config class's no-argument constructor and
     * caches it for the rest of the event. Once cached, later calls return it whatever workflow
     * type or config they pass. If the class is null and nothing is cached, the result is empty.
     */
    protected Optional<WorkFlowHistory> getWorkFlowHistoryObject(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event, WorkFlowConfig entityWorkFlowConfig) throws Exception {
        WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);
        if (!workFlowTransObj.workFlowHistory.isPresent()) {
            Class<WorkFlowHistory> workFlowHistoryClass = entityWorkFlowConfig.getWorkFlowHistoryClass();
            if(workFlowHistoryClass != null){
                WorkFlowHistory wfHistoryObj = workFlowHistoryClass.newInstance(); //No I18N
                workFlowTransObj.workFlowHistory = Optional.of(wfHistoryObj);
                return Optional.of(wfHistoryObj);
            }
        }
        return workFlowTransObj.workFlowHistory;
    }

    /**
     * Delegates to the module's event factory. The result is empty when the module has no rule
     * util instance or that instance has no factory, which makes getWorkFlowExecutionIO skip any
     * type that requires events.
     */
    protected Optional<List<WorkFlowEvent>> getWorkFlowEvents(WorkFlowConfig.WorkFlowType workFlowType, String module, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event, EntityDOHolder bindings, WorkFlowConfig entityWorkFlowConfig, Optional<EntityInternalEvent> entityInternalEvent) throws Exception {
        if (WorkFlowRuleUtil.getInstance(module).isPresent()) {
            WorkFlowEventFactory workFlowEventFactory = WorkFlowRuleUtil.getInstance(module).get().getWorkFlowEventFactory();
            if (workFlowEventFactory != null) {
                return workFlowEventFactory.getDefaultWorkFlowEventsForOperation(bindings, event.request.operation, event.request.convenienceOperationName, workFlowType, entityInternalEvent, Optional.of(event));
            }
        }
        return Optional.empty();
    }

    protected void handleWorkFlowSpecificProcess(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, WorkFlowConfig.WorkFlowType workFlowType, WorkFlowExecutionIO workFlowExecutionIO, WorkFlowConfig entityWorkFlowConfig) throws Exception {
        WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);
        //WorkFlowType specific code
        Optional<WorkFlowHistory> workFlowHistory = getWorkFlowHistoryObject(workFlowType, flowType, event, entityWorkFlowConfig);
        // The history handler first records the applied operations for this type, then persists
        // what has accumulated.
        workFlowHistory.ifPresent(historyHandler -> {
            historyHandler.handleHistoryForWorkFlow(workFlowExecutionIO, workFlowTransObj.currentWorkFlowOperationInfo);
            historyHandler.persistAccumulatedHistoryEntries(workFlowExecutionIO);
        });

        // The applied-operation list is reset after history handling, so the next type starts with
        // an empty list. The sequential-action scheduling in executeWorkFlow has already read it.
        if(workFlowExecutionIO.getWorkFlowOperationInfo().isPresent()) {
            workFlowExecutionIO.getWorkFlowOperationInfo().get().resetAppliedWorkFlowOperationList();
        }
        if (workFlowType == WorkFlowConfig.WorkFlowType.FLOW_BUILDER ) {
            if(flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB) {
                //Persist flow execution data
                WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).flowInstanceData.ifPresent(flowInstanceData -> FlowBuilderUtil.persistFlowExecutions(flowInstanceData, workFlowExecutionIO));
            }
        }
    }

    protected void procedurePriorToAuthorizationFlows(EntityEvent event) throws Exception {
        WF_LOGGER.logFiner("Response messgae set in transient object {0}", event.getEntityMessages());
        // The event's entity messages are stored before any workflow runs, so later phases see the
        // same message set.
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).setResponseMessage(event.getEntityMessages());
    }

    /**
     * Empty hook called between the authorization and pre-DB phases.
     */
    protected void procedureBetweenAuthAndPreDBFlows(EntityEvent event) throws Exception {
    }

    /**
     * Empty hook called after the pre-DB phase, before the transient bindings are cleared.
     */
    protected void procedureTrailingToPreDBFlows(EntityEvent event) throws Exception {
    }

    protected void procedurePriorToPostDBFlows(EntityEvent event) throws Exception {
        String module = WorkFlowRuleUtil.getWorkFlowModule(event.getEntity());
        WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);
        // History is present only if pre-DB workflows created it. In that case the module's
        // default config is assumed to exist, because get() is called without a check.
        if (workFlowTransientObject.workFlowHistory.isPresent()) {
            WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(module).get();
            // The cast requires the configured pre-DB list to be an ArrayList at runtime.
            ArrayList<WorkFlowConfig.WorkFlowType> workFlowList = (ArrayList<WorkFlowConfig.WorkFlowType>) entityConfig.getPreWorkFlows();
            for (WorkFlowConfig.WorkFlowType workFlow : workFlowList) {
                Optional<WorkFlowConfig> entityWorkFlowConfigOpt = WorkFlowConfig.getWorkflowConf(module, workFlow);
                if (entityWorkFlowConfigOpt.isPresent()) {
                    WorkFlowConfig entityWorkFlowConfig = (WorkFlowConfig) WorkFlowConfig.getWorkflowConf(module, workFlow).get();
                    // The returned IO is discarded; the call is made for its side effect of
                    // caching bindings and operation info on the transient object.
                    getWorkFlowExecutionIO(workFlow, module, WorkFlowConfig.WorkFlowInvocationType.PRE_DB, event, entityWorkFlowConfig);
                    //Persist the history accumulated during pre DB flows
                    Optional<WorkFlowHistory> workFlowHistoryOpt = getWorkFlowHistoryObject(entityConfig.getWorkFlowType(), WorkFlowConfig.WorkFlowInvocationType.PRE_DB, event, entityWorkFlowConfig);
                    if(workFlowHistoryOpt.isPresent()) {
                        workFlowHistoryOpt.get().persistHistoryEntries(null);
                    }
                }
            }
        }

        // On restore of a record with a flow instance, the new bean is reloaded through an
        // internal GET that skips authorization. The cached bindings are dropped so the next
        // getBindings call uses the reloaded bean.
        if(event.new_beanobj !=null && !event.new_beanobj.isNull("flow_instance") && event.request.isRestoreOperation()) { //No I18N
            event.new_beanobj = (EntityBeanObject) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(event.getEntity(), event.new_beanobj.getId()).setSkipAuthorization(true).buildAndInvoke().getOutputData();
            workFlowTransientObject.entityDOHolder = null;
        }


        //FLow Persistance
        if((event.old_ro_beanobj != null && !event.old_ro_beanobj.isNull("workflow")) || (event.new_beanobj != null && !event.new_beanobj.isNull("workflow"))){ //No I18N
            WF_LOGGER.logFine("Trying to persist flow instance data.");
            Optional<WorkFlowConfig> entityWorkFlowConfig = WorkFlowConfig.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.FLOW_BUILDER);
            if(entityWorkFlowConfig.isPresent()) {
                WorkFlowExecutionIO workFlowExecutionIO = getWorkFlowExecutionIO(WorkFlowConfig.WorkFlowType.FLOW_BUILDER, module, WorkFlowConfig.WorkFlowInvocationType.POST_DB, event, entityWorkFlowConfig.get());
                FlowExecutor flowExecutor = (FlowExecutor) entityWorkFlowConfig.get().getWorkFlowExecutorClass().getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);

                flowExecutor.initFlowInstanceData();
                flowExecutor.persistFlow();

                handleEntityDataForPostDBFlows(event);
            }
        }
    }

    protected void procedureTrailingToPostDBFlows(EntityEvent event) throws Exception {
        // Entities with signal processing enabled go through full event processing; all others
        // only feed internal-event virtual subscriptions.
        if (SignalProcessor.isSignalProcessingEnabled(event.getEntity().getName())) {
            SignalProcessor.processEvent(event);
        }else{
            SignalProcessor.processInternalEventVirtualSubscriptions(event.getEntity(), event.new_beanobj, event);
        }
        // Only a DELETE that is not a trash operation counts as permanent, and the module must
        // then have a rule util instance.
        if (EntityOperation.DELETE.equals(event.request.operation) && !event.request.isTrashOperation()) {
            WorkFlowRuleUtil.getInstance(event.getEntity().getName()).get().handlePostEntityPermanentDeletion(event);
        }
    }

    /**
     * Worked case: during a retrospective import, FLOW_BUILDER returns false at once, while
     * BUSINESS_RULES passes on to the transient object's skip check. Outside imports, that skip
     * check alone decides.
     */
    protected boolean canExecuteWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event, WorkFlowConfig entityWorkFlowConfig) throws Exception {
        //During retrospective import only business rules and custom triggers are executed
        if(!workFlowType.equals(WorkFlowConfig.WorkFlowType.BUSINESS_RULES) && !workFlowType.equals(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER) && APIContext.getAPIRequest().requestPolicy.isRetrospectiveImport) {
            return false;
        }
        WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);
        return ((!workFlowTransientObject.checkForSkipWorkFlow(workFlowType)));
    }

    /**
     * The base listener reports that no notification is needed when a delete fails; subclasses may
     * override this.
     */
    public boolean isNotificationNeededForDeleteFailure() {
        return  false;
    }

    /**
     * Hook whose return value replaces the executor that executeWorkFlow created. The base
     * implementation returns the executor unchanged.
     */
    protected WorkFlowExecutor modifyWorkFlowExecutor(WorkFlowExecutor workFlowExecutor,WorkFlowExecutionIO workFlowExecutionIO) throws Exception{
        return workFlowExecutor;
    }

    /**
     * The module's TIMER action config names the rules workflow type for this phase. That type
     * runs as a one-element list through executeWorkFlows, so it gets the same context flag and
     * error isolation as the regular types. Without a TIMER config nothing runs.
     */
    protected void executeTimerStageRules(WorkFlowConfig config, EntityEvent event, String module, WorkFlowConfig.WorkFlowInvocationType flowType, boolean computeEntityDiff) throws SDPAPIException {
        Optional<WorkFlowConfig.ActionConfig> timerConfigOpt = WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER);
        if(timerConfigOpt.isPresent()){
            TimerActionConfig timerConfig = (TimerActionConfig) timerConfigOpt.get();
            executeWorkFlows(event, module, flowType, Arrays.asList(timerConfig.getRulesWorkFlowType(flowType)), computeEntityDiff);
        }
    }

    /**
     * Empty hook, called only after flow data has been persisted in procedurePriorToPostDBFlows.
     */
    protected void handleEntityDataForPostDBFlows(EntityEvent event) throws Exception {
    }

}
