/*
 * Runs a timer stage's rules when the current API request carries a timer stage event. The during
 * rules run before the database write and the after rules run after it. Each phase reads the event
 * from the request's transient workflow object and checks a per-stage flag on the event. It then
 * passes the inherited execute a supplier that looks up the stage's rules through the entity's
 * configured timer action factory. The pre-DB phase snapshots the new entity and throws a no-diff
 * error if the during rules left it unchanged.
 */
package com.calvodex.sdpod.v3api.workflow.timer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.workflow_rule.WorkFlowRulesExecutor;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.Map;
import java.util.Optional;

public class TimerRulesExecutor extends WorkFlowRulesExecutor{


    /**
     * Timer executions have no authorization step, so this override does nothing.
     */
    @Override
    public void executeAuthorizationFlows() throws Exception {

    }

    public TimerRulesExecutor(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        super(workFlowExecutionIO);
    }

    @Override
    public void executePreDBFlows() throws Exception {
        WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
        try {
            // Requests without a timer stage event pass through untouched.
            if(workFlowTransObj.entityInternalEvent.isPresent() && workFlowTransObj.entityInternalEvent.get() instanceof TimerActionDispatcher.TimerStageEvent) {
                TimerActionDispatcher.TimerStageEvent stageEvent = (TimerActionDispatcher.TimerStageEvent) workFlowTransObj.entityInternalEvent.get();
                if (!stageEvent.isStageDuringRulesExecuted()) {
                    // The snapshot is taken before the rules run, so checkForDiff can compare the
                    // state before the rules with the bean they may have changed.
                    EntityBeanObject clonedBean = (EntityBeanObject) ((EntityBeanObject) bindings.getNewEntityObject()).clone();
                    try {
                        execute(true, stageEvent);
                    } finally {
                        // The flag is set in finally, so the during rules are marked as run even
                        // when execute throws.
                        stageEvent.setStageDuringRulesAsExecuted();
                    }
                    // When the rules changed nothing, this throws an SDPAPIException, which the
                    // first catch below handles and rethrows.
                    checkForDiff(clonedBean, (EntityBeanObject) bindings.getNewEntityObject());
                }
            }
        }
        catch(SDPAPIException sdpAPIException){
            // Error code 4510 also marks the after stage as executed, so executePostDBFlows later
            // skips the after rules. The exception is rethrown in every case.
            if(sdpAPIException.getErrorCode() == 4510 && workFlowTransObj.entityInternalEvent.isPresent() && workFlowTransObj.entityInternalEvent.get() instanceof TimerActionDispatcher.TimerStageEvent){
                TimerActionDispatcher.TimerStageEvent stageEvent = (TimerActionDispatcher.TimerStageEvent) workFlowTransObj.entityInternalEvent.get();
                stageEvent.setStageAfterRulesAsExecuted();
            }
            throw sdpAPIException;
        }
        catch(WorkFlowException wfe){
            // A WorkFlowException wrapping an SDPAPIException is unwrapped and rethrown, with the
            // same 4510 handling. Any other WorkFlowException is only logged, and the method
            // returns normally.
            if(wfe.hasExceptionToBeThrown() && wfe.getException().get() instanceof SDPAPIException){
                if(((SDPAPIException)wfe.getException().get()).getErrorCode() == 4510 && workFlowTransObj.entityInternalEvent.isPresent() && workFlowTransObj.entityInternalEvent.get() instanceof TimerActionDispatcher.TimerStageEvent){
                    TimerActionDispatcher.TimerStageEvent stageEvent = (TimerActionDispatcher.TimerStageEvent) workFlowTransObj.entityInternalEvent.get();
                    stageEvent.setStageAfterRulesAsExecuted();
                }
                throw (SDPAPIException)wfe.getException().get();
            }
            WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while executing Post DB workflows");
            wfe.getException().ifPresent(e -> e.printStackTrace());
            wfe.printStackTrace();
        }
        catch (Exception e) {
            // Exceptions of other types are logged and swallowed, so the request continues.
            WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while executing timer during rules");
            e.printStackTrace();
        }

    }

    /**
     * The first argument receives the snapshot taken before the rules and the second the current
     * bean. A null or empty diff counts as no change. Workflow history is persisted first because
     * the method then throws instead of returning.
     */
    protected void checkForDiff(final EntityBeanObject modifiedBean, EntityBeanObject originalBean) throws SDPAPIException, Exception {

        Map<String, FieldDiff> fieldDiffMap = EntityBeanUtil.getDiff(modifiedBean, originalBean);
        if (fieldDiffMap == null || fieldDiffMap.isEmpty()) {
            if (workFlowExecutionIO.getWorkFlowHistory().isPresent()) {
                workFlowExecutionIO.getWorkFlowHistory().get().persistHistoryEntries(workFlowExecutionIO);
            }
            throw new SDPAPIException(APICodes.CodeEnum.NO_DIFF_ABORT.getCode());
        }
    }

    @Override
    public void executePostDBFlows() throws Exception {

        WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if(workFlowTransObj.entityInternalEvent.isPresent() && workFlowTransObj.entityInternalEvent.get() instanceof TimerActionDispatcher.TimerStageEvent) {
            TimerActionDispatcher.TimerStageEvent stageEvent = (TimerActionDispatcher.TimerStageEvent) workFlowTransObj.entityInternalEvent.get();
            // The flag is set only after execute returns normally. If execute throws, the after
            // rules stay unflagged.
            if (!stageEvent.isStageAfterRulesExecuted()){
                execute(false,stageEvent);
                stageEvent.setStageAfterRulesAsExecuted();
            }
        }
    }

    // Runs the during rules (forDuring) or the after rules of the timer stage given by the event.
    protected void execute(boolean forDuring, TimerActionDispatcher.TimerStageEvent timerEvent) throws Exception{

        WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if(workFlowTransientObject.entityInternalEvent.isPresent() && workFlowTransientObject.entityInternalEvent.get() instanceof TimerActionDispatcher.TimerStageEvent){

            // Puts the timer event as JSON under current_scheduled_timer on the new entity, so the
            // rules can read it while they run.
            this.workFlowExecutionIO.bindings.getNewEntityObject().putOpt("current_scheduled_timer",((TimerActionDispatcher.TimerStageEvent) (workFlowTransientObject.entityInternalEvent.get())).getAsJSON());
        }

        super.execute(() -> {
            try {
                // The flag is checked again inside the supplier. An already executed stage yields
                // no rules.
                if((forDuring && !timerEvent.isStageDuringRulesExecuted()) || (!forDuring && !timerEvent.isStageAfterRulesExecuted())){
                    Optional<WorkFlowConfig.ActionConfig> actionConf = WorkFlowConfig.ActionConfig.getActionConf(workFlowExecutionIO.baseEntityName, WorkFlowConfig.ActionType.TIMER);
                    if (actionConf.isPresent()) {
                        // The factory class comes from configuration and is built reflectively
                        // through its WorkFlowExecutionIO constructor. A failed cast or
                        // constructor lookup falls into the catch below.
                        TimerActionFactory timerFactory = (TimerActionFactory) actionConf.get().getActionFactory().getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
                        TimerActionDispatcher.TimerActionData timerData = timerFactory.getTimerActionData(timerEvent.getTimerID());
                        WorkFlowOperationInfo info = constructWorkFlowOperationInfo();
                        // Records the timer's ID and name as the operation being executed.
                        info.addOperationInfo(workFlowType, "TimerAction", timerData.getTimerID(), timerData.getName(), WorkFlowConfig.ActionType.TIMER.toString(), Optional.empty());
                        Optional<TimerActionDispatcher.TimerStageData> stage = timerData.getTimerStage(timerEvent.getStageID());
                        // A missing stage, a missing timer config or any exception leads to
                        // Optional.empty, so super.execute gets no rules to run.
                        if(stage.isPresent()){
                            if(forDuring) {
                                return Optional.ofNullable(stage.get().getDuringRules());
                            }
                            return Optional.ofNullable(stage.get().getAfterRules());
                        }
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return Optional.empty();
        });
        // Removes the temporary key after super.execute returns, so it does not remain on the
        // entity.
        this.workFlowExecutionIO.bindings.getNewEntityObject().remove("current_scheduled_timer");
    }
}
