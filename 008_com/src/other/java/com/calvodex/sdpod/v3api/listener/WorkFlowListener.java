package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.List;
import java.util.Optional;

import org.json.JSONObject;

/**
 * Runs configured workflows around an entity's DB write. State shared between phases lives in the
 * request's workflow transient object, so every event on the same request sees what earlier phases
 * left there.
 */
public class WorkFlowListener implements EntityListener {

    /**
     * Executed in order
     * 1. Procedure prior to authorization flow
     * 2. Execution of AuthorizationWorkFlows
     * 3. Procedure between authorizationflow and preDBFlow
     * 4. Execution of Pre DB WorkFlows
     * 5. Procedure trailing to Pre DB WorkFlows
     **/
    @Override
    public final void beforeDBEvent(final EntityEvent event) throws Exception {
        //Clear existing entity bindings from transient holder object so that it can be reCreated or modified
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).entityDOHolder = null;
        // All three fields are reset together so a new pre-DB pass never reuses another event's
        // holder, chain position or history object.
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).currentWorkFlowOperationInfo = null;
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).workFlowHistory = Optional.empty();
        // Hooks and flows run in this fixed order. The two flows apply their own error handling,
        // while exceptions from the hooks reach the caller.
        procedurePriorToAuthorizationFlows(event);
        executeAuthorizationWorkFlows(event);
        procedureBetweenAuthAndPreDBFlows(event);
        executePreDBWorkFlows(event);
        procedureTrailingToPreDBFlows(event);
        // The holder is dropped after pre-DB so post-DB builds fresh bindings, with a cloned new
        // bean, in getBindings.
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).entityDOHolder = null;
    }

    protected void executeAuthorizationWorkFlows(EntityEvent event) throws SDPAPIException {
        try {
            Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(event.getEntity().getName());
            if(entityConfig.isPresent()) {
                // Authorization workflows do not compute diffs. Only the pre-DB pass records bean
                // changes.
                executeWorkFlows(event, WorkFlowConfig.WorkFlowInvocationType.AUTHORIZATION, entityConfig.get().getAuthWorkFlows(), false);
            }
        } catch (SDPAPIException sdpAPIException) {
            // SDPAPIException propagates and fails the request. Every other failure is logged and
            // swallowed, so the DB event continues.
            throw sdpAPIException;
        } catch (WorkFlowException wfe) {
            // A WorkFlowException aborts only when it carries an SDPAPIException flagged to be
            // thrown. Any other wrapped cause is printed and ignored.
            if(wfe.hasExceptionToBeThrown() && wfe.getException().get() instanceof SDPAPIException){
                throw (SDPAPIException) wfe.getException().get();
            }
            WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while executing authorization workflows");
            wfe.getException().ifPresent( e -> e.printStackTrace());
            wfe.printStackTrace();
        } catch (Exception e) {
            WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while executing authorization workflows");
            e.printStackTrace();
        }
    }

    protected void executePreDBWorkFlows(EntityEvent event) throws SDPAPIException {
        try {
            Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(event.getEntity().getName());
            if(entityConfig.isPresent()) {
                // computeEntityDiff is true here because pre-DB workflows may change the bean
                // before it is saved.
                executeWorkFlows(event, WorkFlowConfig.WorkFlowInvocationType.PRE_DB, entityConfig.get().getPreWorkFlows(), true);
            }
        } catch (SDPAPIException sdpAPIException) {
            throw sdpAPIException;
        } catch (WorkFlowException wfe) {
            if(wfe.hasExceptionToBeThrown() && wfe.getException().get() instanceof SDPAPIException){
                throw (SDPAPIException) wfe.getException().get();
            }
            WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while executing Pre DB workflows");
            wfe.getException().ifPresent( e -> e.printStackTrace());
            wfe.printStackTrace();
        } catch (Exception e) {
            WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while executing Pre DB workflows");
            e.printStackTrace();
        }
    }

    /**
     * Executed in order
     * 1. Procedure prior to post DB flow
     * 2. Execution of Post DB WorkFlows
     * 3. Procedure trailing to Post DB Flows
     **/
    @Override
    public final void afterDBEvent(EntityEvent event) throws Exception
    {
        procedurePriorToPostDBFlows(event);
        executePostDBWorkFlows(event);
        procedureTrailingToPostDBFlows(event);

        // Only bulk adds drop the stored transient object after post-DB, so this record's state
        // does not reach the next record. Other operations keep it on the request.
        if(event.request.isBulkOperation() && event.request.operation == EntityOperation.ADD){
            event.request.setTransientValue("WORKFLOW_TRANSIENT_OBJECT",null);
        }

    }

    protected void executePostDBWorkFlows(EntityEvent event) throws Exception {
        try {
            Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(event.getEntity().getName());
            if(entityConfig.isPresent()) {
                executeWorkFlows(event, WorkFlowConfig.WorkFlowInvocationType.POST_DB, entityConfig.get().getPostWorkFlows(), false);
            }
            // Post-execute actions run after the post-DB workflows and share their error handling.
            // An SDPAPIException from an action propagates, and anything else is logged.
            event.request.postExecuteActions.forEach(flow -> flow.executePostActions(event));
        }catch (SDPAPIException sdpAPIException) {
            throw sdpAPIException;
        } catch (WorkFlowException wfe) {
            if(wfe.hasExceptionToBeThrown() && wfe.getException().get() instanceof SDPAPIException){
                throw (SDPAPIException) wfe.getException().get();
            }
            WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while executing Post DB workflows");
            wfe.getException().ifPresent( e -> e.printStackTrace());
            wfe.printStackTrace();
        } catch (Exception e) {
            WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while executing Post DB workflows");
            e.printStackTrace();
        }
    }

    /**
     * Executes the workflow
     *
     * @param event - Actual EntityEvent object which drives the entire workflow model
     * @param flowType - The type representing whether the type of flow an Auth/Pre/Post
     * @param workFlowListToBeExecuted - List of workflows to be executed
     * @param computeEntityDiff -  this boolean denotes whether the workflow execution involves change or creation of new entity. by giving this value we decide to compute the difference between the before applying the workflow itself and after its execution
     * @throws SDPAPIException */
    protected void executeWorkFlows(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, List<WorkFlowConfig.WorkFlowType> workFlowListToBeExecuted, boolean computeEntityDiff) throws SDPAPIException {
        WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);
        // Each type has its own try, so a failing type is logged and the next one still runs. Only
        // an SDPAPIException ends the whole loop.
        for(WorkFlowConfig.WorkFlowType workFlowType: workFlowListToBeExecuted) {
            try {
                Optional<WorkFlowConfig> entityWorkFlowConfigOpt = WorkFlowConfig.getWorkflowConf(event.getEntity().getName(), workFlowType);
                if(!entityWorkFlowConfigOpt.isPresent()) {
                    continue;
                }
                WorkFlowConfig entityWorkFlowConfig = entityWorkFlowConfigOpt.get();
                if(!canExecuteWorkFlow(workFlowType, flowType, event, entityWorkFlowConfig)) {
                    continue;
                }

                WorkFlowExecutionIO workFlowExecutionIO = getWorkFlowExecutionIO(workFlowType, flowType, event, entityWorkFlowConfig);

                // The clone is taken before the executor runs, so the diff at line 182 reflects
                // only this type's changes, even though the holder is shared across types.
                if(workFlowExecutionIO != null) {
                    //clone entity bean object before and after applying the workflow to identify changed values
                    EntityBeanObject clonedBean = computeEntityDiff ? (EntityBeanObject) ((EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject()).clone() : null;
                    Class workFlowExecutorClass = entityWorkFlowConfig.getWorkFlowExecutorClass();
                    // The executor class needs a public constructor taking WorkFlowExecutionIO. A
                    // missing one is caught by the generic handler, and the type is skipped.
                    WorkFlowExecutor workFlowExecutor = (WorkFlowExecutor) workFlowExecutorClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
                    workFlowExecutor = modifyWorkFlowExecutor(workFlowExecutor, workFlowExecutionIO);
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
                        default: break;
                    }

                    //update current workflowoperation infor of transient with compleletd info
                    workFlowTransObj.currentWorkFlowOperationInfo = workFlowExecutionIO.getWorkFlowOperationInfo().get();

                    // clonedBean is non-null only when computeEntityDiff is set, which only the
                    // pre-DB pass does.
                    if(computeEntityDiff && clonedBean != null) {
                        EntityBeanObject modifiedBean = (EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject();
                        workFlowTransObj.currentWorkFlowOperationInfo.addDifferingValuesForAppliedWorkFlow(workFlowType, EntityBeanUtil.getDiff(clonedBean, modifiedBean));
                    }
                    // History is handled after the diff is recorded, so the history handler sees
                    // this type's differing values.
                    handleWorkFlowSpecificProcess(event, flowType, workFlowType, workFlowExecutionIO, entityWorkFlowConfig);
                }
            } catch (SDPAPIException sdpAPIException) {
                throw sdpAPIException;
            } catch (WorkFlowException wfe)
            {
                if(wfe.hasExceptionToBeThrown() && wfe.getException().get() instanceof SDPAPIException){
                    throw (SDPAPIException) wfe.getException().get();
                }
                WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while executing "+workFlowType+" workflow.");
                wfe.getException().ifPresent( e -> e.printStackTrace());
            }
            catch (Exception e) {
                WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while executing "+workFlowType.toString()+" workflow.");
                e.printStackTrace();
            }
        }


    }

    protected WorkFlowExecutionIO getWorkFlowExecutionIO(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event, WorkFlowConfig entityWorkFlowConfig) throws Exception {
        WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);
        String module = event.getEntity().getName();


        EntityDOHolder bindings = getBindings(event, entityWorkFlowConfig, flowType);
        Optional<List<WorkFlowEvent>> workflowEvents = getWorkFlowEvents(workFlowType, flowType, event, bindings,
                entityWorkFlowConfig, workFlowTransObj.entityInternalEvent);
        // A null return makes executeWorkFlows skip this type without touching
        // currentWorkFlowOperationInfo.
        if (!workflowEvents.isPresent()) {
            return null;
        }

        //If there are multiple workflows chained and applied, identify and maintain parent operation info
        WorkFlowOperationInfo workFlowOperationInfo = workFlowTransObj.currentWorkFlowOperationInfo;
        // The info is created only for the first workflow to run. Later types in the same loop,
        // and post-DB after pre-DB, reuse it because beforeDBEvent is the only place it is
        // cleared.
        if (workFlowOperationInfo == null) {
            //Create new work flow operation info and update in transient object
            workFlowOperationInfo = new WorkFlowOperationInfo(((EntityBeanObject) bindings.getNewEntityObject()).getId(), module, event.request.operation, workFlowTransObj.entityInternalEvent,workFlowTransObj.workFlowOperationInfoChain);
            if(event.request.convenienceOperationName != null) {
                workFlowOperationInfo.setAPIConvenienceOperation(event.request.convenienceOperationName ,event.request.convenienceOperationParam);
            }
        }
        workFlowTransObj.currentWorkFlowOperationInfo = workFlowOperationInfo;

        WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(event, flowType, bindings, workFlowType, entityWorkFlowConfig);
        workFlowExecutionIO.setCurrentWorkFlowEvents(workflowEvents);
        workFlowExecutionIO.setWorkFlowOperationInfo(workFlowOperationInfo);
        Optional<WorkFlowHistory> workFlowHistoryObject = getWorkFlowHistoryObject(workFlowType, flowType, event, entityWorkFlowConfig);
        workFlowExecutionIO.setWorkFlowHistory(workFlowHistoryObject);
        // History is persisted for post-DB runs and for move-to-trash, which is matched
        // case-insensitively. A null convenience operation name gives false.
        workFlowExecutionIO.persistHistory = flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB || PreDefaultEntityHandler.DefaultOperations.MOVE_TO_TRASH.toString().equalsIgnoreCase(event.request.convenienceOperationName);
        return workFlowExecutionIO;
    }

    //In the case of chained workflows, we musnt refresh entityDOHolder object for every workflow execution since any changes to the scopedbean inside the holder object will not be refected onto the next workflows
    protected EntityDOHolder getBindings(EntityEvent event, WorkFlowConfig entityConfig, WorkFlowConfig.WorkFlowInvocationType flowType) throws Exception {
        WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);

        EntityDOHolder bindings = workFlowTransObj.entityDOHolder;
        if(bindings == null) {
            //The new bean object is cloned only for post DB bindings. When new_beanobj is NULL, a clone of old_ro_beanobj is used instead
            EntityBeanObject newBean = (flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB) && (event.new_beanobj != null) ? (EntityBeanObject) event.new_beanobj.clone() : event.new_beanobj;
            if (newBean == null) {
                // old_ro_beanobj is cloned so workflows never modify it through the new-bean slot.
                newBean = (EntityBeanObject) event.old_ro_beanobj.clone();
            }
            // The holder class must have a public constructor taking (Entity, JSONObject,
            // JSONObject). Otherwise the reflective call throws and the caller logs and skips this
            // workflow type.
            bindings = (EntityDOHolder) entityConfig.getEntityHolderClass()
                    .getConstructor(Entity.class, JSONObject.class, JSONObject.class)
                    .newInstance(event.getEntity(),
                            event.old_ro_beanobj,
                            newBean);
            workFlowTransObj.entityDOHolder = bindings;
        }
        return bindings;
    }

    protected Optional<WorkFlowHistory> getWorkFlowHistoryObject(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event, WorkFlowConfig entityWorkFlowConfig) throws Exception {
        WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);

        // The first config with a history class creates the object. Every later workflow type
        // reuses it until beforeDBEvent resets it. With no history class, empty is returned.
        if(!workFlowTransObj.workFlowHistory.isPresent()) {
            Class<WorkFlowHistory> workFlowHistoryClass = entityWorkFlowConfig.getWorkFlowHistoryClass();
            if (workFlowHistoryClass != null) {
                WorkFlowHistory wfHistoryObj = workFlowHistoryClass.newInstance();
                workFlowTransObj.workFlowHistory = Optional.of(wfHistoryObj);
                return Optional.of(wfHistoryObj);
            }
        }
        return workFlowTransObj.workFlowHistory;
    }

    protected Optional<List<WorkFlowEvent>> getWorkFlowEvents(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event, EntityDOHolder bindings, WorkFlowConfig entityWorkFlowConfig, Optional<EntityInternalEvent> entityInternalEventOptional) throws Exception {
        // With no rule util instance or no event factory, the result is empty and the workflow
        // type is skipped.
        if (WorkFlowRuleUtil.getInstance(event.getEntity().getName()).isPresent()) {
            WorkFlowEventFactory workFlowEventFactory = WorkFlowRuleUtil.getInstance(event.getEntity().getName()).get().getWorkFlowEventFactory();
            if(workFlowEventFactory != null) {
                return workFlowEventFactory.getDefaultWorkFlowEventsForOperation(bindings, event.request.operation,event.request.convenienceOperationName, workFlowType, entityInternalEventOptional);
            }
        }
        return Optional.empty();
    }

    protected void handleWorkFlowSpecificProcess(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, WorkFlowConfig.WorkFlowType workFlowType, WorkFlowExecutionIO workFlowExecutionIO, WorkFlowConfig entityWorkFlowConfig) throws Exception {

        WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);

        Optional<WorkFlowHistory> workFlowHistory = getWorkFlowHistoryObject(workFlowType, flowType, event, entityWorkFlowConfig);
        workFlowHistory.ifPresent(historyHandler -> historyHandler.handleHistoryForWorkFlow(workFlowExecutionIO, workFlowTransObj.currentWorkFlowOperationInfo));

    }

    //Can be overridden from child class if there is a need to perform some user defined steps based on some conditions prior to authorization flows
    protected void procedurePriorToAuthorizationFlows(EntityEvent event) throws Exception {}

    //Can be overridden from child class if there is a need to perform some user defined steps based on some conditions
    protected void procedureBetweenAuthAndPreDBFlows(EntityEvent event) throws Exception {}

    //Can be overridden from child class if there is a need to perform some user defined steps based on some conditions
    protected void procedureTrailingToPreDBFlows(EntityEvent event) throws Exception {}

    //Can be overridden from child class if there is a need to perform some user defined steps based on some conditions
    protected void procedurePriorToPostDBFlows(EntityEvent event) throws Exception {}

    //Can be overridden from child class if there is a need to perform some user defined steps based on some conditions
    protected void procedureTrailingToPostDBFlows(EntityEvent event) throws Exception {}

    //Can be overridden in child class for cases where workflows can be restricted based on some user defined conditions
    protected boolean canExecuteWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event, WorkFlowConfig entityWorkFlowConfig) throws Exception {
        // Returning false skips the type before any bindings or events are built.
        return true;
    }

    //Tells whether a notification is needed when a delete fails
    public boolean isNotificationNeededForDeleteFailure() {
        // Defaults to false. Subclasses may override.
        return false;
    }

    //Modify the workflowexecutor before it is used for executing the workflow
    //Override if any modifications has to be done on the WFX before it performs the execution
    protected WorkFlowExecutor modifyWorkFlowExecutor(WorkFlowExecutor workFlowExecutor, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        // The returned executor is the one that runs, so an override may replace the instance
        // entirely.
        return workFlowExecutor;
    }
}
