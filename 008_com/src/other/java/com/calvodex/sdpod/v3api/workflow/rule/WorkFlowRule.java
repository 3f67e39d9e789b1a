/*
 * Runs one workflow rule. evaluate checks the rule's condition, and fire then builds a dispatcher
 * for each configured action by reflection and fires it. While it runs, the rule is recorded on
 * the shared WorkFlowOperationInfo. Actions are split by their pre-DB flag: on a pre-DB pass the
 * post-DB actions are held back and this rule is added to the request's postExecuteActions.
 * executePostActions switches the rule into post-DB mode and calls fire again, so on that pass
 * only those actions run. The nested WorkFlowRuleDetail holds the condition, the action list and a
 * stack of cascading flags that isCascading pops one at a time.
 */
package com.calvodex.sdpod.v3api.workflow.rule;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.ActionFactory;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.AbstractActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class WorkFlowRule implements WorkFlow {
    protected final WorkFlowRuleDetail workFlowRuleDetail;
    protected final List<ActionDetail> postActions;
    protected final WorkFlowConfig entityWorkFlowConfig;
    protected final WorkFlowConfig.WorkFlowType workFlowType;
    protected EntityEvent event;
    protected WorkFlowExecutionIO workFlowExecutionIO;
    protected VariableHolder bindings;
    protected WorkFlowOperationInfo workFlowOperationInfo;
    protected ActionFactory actionFactory;
    /**
     * Loaded from the detail on the first isCascading call; null means it has not been loaded yet.
     */
    protected Stack<Boolean> cascadingStack = null;

    /**
     * Decides which half of the action list fire keeps: false keeps everything and may defer the
     * post-DB actions, true drops the pre-DB actions.
     */
    protected boolean isPostDBCall = false;

    public WorkFlowRule(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail workFlowRuleData) throws Exception {
        this.workFlowExecutionIO = workFlowExecutionIO;
        if (workFlowExecutionIO.getEvent().isPresent()) {
            this.event = (EntityEvent) workFlowExecutionIO.getEvent().get();
        }
        this.workFlowOperationInfo = (WorkFlowOperationInfo) workFlowExecutionIO.getWorkFlowOperationInfo().get();
        this.entityWorkFlowConfig = workFlowExecutionIO.entityWorkFlowConfig;
        this.workFlowType = workFlowExecutionIO.workFlowType;
        this.workFlowRuleDetail = (WorkFlowRuleDetail) workFlowRuleData;
        this.bindings = workFlowExecutionIO.bindings;
        this.postActions = new LinkedList<>();
        this.isPostDBCall = workFlowExecutionIO.invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB;
        // The detail's own factory class wins over the config's default for this workflow type. If
        // neither is set, the constructor returns early and actionFactory stays null; fire only
        // uses it for actions marked as partial data.
        Class workFlowFactoryClass = workFlowRuleDetail.getActionFactoryClass() != null ? workFlowRuleDetail.getActionFactoryClass() : entityWorkFlowConfig.getWorkFlowFactory(workFlowType);
        if (workFlowFactoryClass == null) {
            return;
        }
        // The factory class needs a public constructor taking WorkFlowExecutionIO, and any
        // reflection failure propagates out of this constructor.
        actionFactory = (ActionFactory) workFlowFactoryClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
    }

    @Override
    public boolean evaluate(EntityEvent event) throws Exception {
        // The event argument is not used; the condition is evaluated against the execution IO and
        // the current bindings field.
        return workFlowRuleDetail.getWorkFlowCondition().evaluate(workFlowExecutionIO, bindings);
    }

    @Override
    public void executePostActions(EntityEvent event) {
        this.event = event;
        workFlowExecutionIO.setEvent(event);
        // Filled only when missing: the id of the new bean if the event carries one, otherwise the
        // entity id from the request.
        if (workFlowExecutionIO.baseEntityID == null) {
            workFlowExecutionIO.baseEntityID = event.new_beanobj != null ? event.new_beanobj.getId() : event.request.entityId;
        }

        // Reuse the EntityDOHolder kept in the request's transient object, if any.
        WorkFlowTransientObject woTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);
        // When present, the holder replaces the bindings both here and on the IO, so the post-DB
        // actions read the entity data kept on the request.
        if (woTransObj.entityDOHolder != null) {
            this.bindings = woTransObj.entityDOHolder;
            workFlowExecutionIO.bindings = woTransObj.entityDOHolder;
        }

        workFlowOperationInfo.setBaseEntityID(workFlowExecutionIO.baseEntityID);
        workFlowExecutionIO.setWorkFlowOperationInfo(workFlowOperationInfo);
        // Both flags must be set before fire. With isPostDBCall true, fire drops the pre-DB
        // actions and does not add the rule to postExecuteActions again.
        isPostDBCall = true;
        workFlowExecutionIO.invocationType = WorkFlowConfig.WorkFlowInvocationType.POST_DB;
        fire(bindings);
    }

    @Override
    public boolean isCascading() {
        // Each call pops one flag, top first, and an empty stack gives false. Example: pushes of
        // true then false give false, then true, then false.
        if (cascadingStack == null) {
            cascadingStack = workFlowRuleDetail.getCascadingStack();
        }
        if (!cascadingStack.isEmpty()) {
            return cascadingStack.pop();
        }
        return false;
    }

    public JSONObject toJSONObject() {
        if (workFlowRuleDetail != null) {
            return workFlowRuleDetail.toJSONObject();
        }
        return new JSONObject();
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }

    @Override
    public void fire(VariableHolder bindings) {
        this.bindings = bindings;
        // Copied into a mutable list because the getter returns an unmodifiable view and the split
        // below removes items. With no actions the method returns before any operation info is
        // recorded.
        List<ActionDetail> allActions = new ArrayList<>(workFlowRuleDetail.getActions());
        if (allActions.isEmpty()) {
            return;
        }
        boolean duplicateWorkFlowOperationInfo = false;
        boolean saveRuleAsApplied = false;
        // On a pre-DB pass, post-DB actions are deferred only if there is an event, at least one
        // such action exists, and the operation is not a plain DELETE. A DELETE with a convenience
        // operation name still defers. Otherwise those actions stay in allActions and run now with
        // the rest.
        if (!isPostDBCall) {
            List<ActionDetail> postActionList = allActions.stream().filter((detail) -> !detail.isPreDBAction()).collect(Collectors.toList());

            if (event != null && !postActionList.isEmpty() && (event.request.operation != EntityOperation.DELETE || event.request.convenienceOperationName != null)) {
                postActions.addAll(postActionList);
                duplicateWorkFlowOperationInfo = true;
                event.request.postExecuteActions.add(this);
                allActions.removeAll(postActionList);
                // If every action was deferred, nothing runs now, so the finally block saves the
                // operations recorded so far as applied.
                if (allActions.isEmpty()) {
                    saveRuleAsApplied = true;
                }
            }


        } else {
            // On a post-DB pass, only actions not flagged pre-DB remain.
            List<ActionDetail> preActionList = allActions.stream().filter(ActionDetail::isPreDBAction).collect(Collectors.toList());
            allActions.removeAll(preActionList);
        }


        WorkFlowOperationInfo.OperationDetail workFlowRuleOperationDetail = null;
        // Without an id nothing is recorded, and the null detail is passed to the pop calls below.
        if (workFlowRuleDetail.getId() != null) {
            workFlowRuleOperationDetail = workFlowOperationInfo.addOperationInfo(workFlowType, workFlowRuleDetail.getActionEntityName(), workFlowRuleDetail.getId(), workFlowRuleDetail.getName(), workFlowRuleDetail.getActionType().toString(), workFlowExecutionIO.getCurrentWorkFlowEvents());
        }
        try {
            for (ActionDetail actionDetail : allActions) {
                try {
                    // Partial details are handed to the factory before their dispatcher class is
                    // read.
                    if (actionDetail.isPartialActionData()) {
                        actionFactory.buildActionDetail(actionDetail);
                    }
                    Class<ActionDispatcher> actionDispatcherClass = actionDetail.getActionDispatcherClass();
                    // Actions without a dispatcher class are skipped. A dispatcher needs a public
                    // (WorkFlowExecutionIO, ActionDetail) constructor.
                    if(actionDispatcherClass != null) {
                        ActionDispatcher actionDispatcher = actionDispatcherClass.
                                getConstructor(WorkFlowExecutionIO.class, ActionDetail.class)
                                .newInstance(workFlowExecutionIO, actionDetail);
                        // Dispatchers that are themselves workflows fire only if their own
                        // condition passes; all others fire unconditionally.
                        if (actionDispatcher instanceof WorkFlow) {
                            if (((WorkFlow) actionDispatcher).evaluate(event)) {
                                actionDispatcher.fire(bindings);
                            }
                        } else {
                            actionDispatcher.fire(bindings);
                        }
                    }
                } catch (WorkFlowException wfe) {
                    // A failure flagged to be thrown aborts the remaining actions, though the
                    // finally block still runs. Any other failure is logged, the operation stack
                    // is unwound to this rule's entry, and the loop moves on to the next action.
                    if (wfe.hasExceptionToBeThrown()) {
                        throw wfe;
                    }
                    WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while executing workflow : " + actionDetail.toString());
                    wfe.getException().ifPresent(Throwable::printStackTrace);
                    workFlowOperationInfo.popCurrentOperationStackTillOperation(workFlowRuleOperationDetail, true);
                } catch (Exception e) {
                    WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while executing workflow : " + actionDetail.toString());
                    e.printStackTrace();
                    workFlowOperationInfo.popCurrentOperationStackTillOperation(workFlowRuleOperationDetail, true);
                }
            }
        } finally {
            // Saving happens before this rule's entry is popped, so the entry is still part of the
            // current operations when they are saved.
            if (saveRuleAsApplied) {
                workFlowOperationInfo.saveCurrentOperationsToAppliedWorkFlows();
            }
            workFlowOperationInfo.popCurrentOperationStackTillOperation(workFlowRuleOperationDetail);
            // After actions were deferred, the field is replaced by a copy rebuilt from JSON, so
            // the post-DB pass works on its own object rather than the shared one. A failed copy
            // is rethrown as WorkFlowException.
            if (duplicateWorkFlowOperationInfo) {
                try {
                    workFlowOperationInfo = new WorkFlowOperationInfo(workFlowOperationInfo.toJSONObject());
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new WorkFlowException(e.getMessage());
                }
            }
        }
    }

    public boolean isPreAction() {
        return workFlowRuleDetail.isPreDBAction();
    }

    public static class WorkFlowRuleDetail extends AbstractActionDetail<WorkFlowRuleDetail> {
        /**
         * The top of the stack is the next flag that isCascading returns.
         */
        protected Stack<Boolean> cascadingStack = new Stack<>();
        protected WorkFlowCondition workFlowCondition;
        protected List<ActionDetail> actions = new ArrayList<>();

        public WorkFlowRuleDetail(String module, Class actionDispatcherClass) {
            super(module, WorkFlowConfig.ActionType.RULE, actionDispatcherClass);
            this.workFlowCondition = WorkFlowCondition.getEmptyCondition(true);
        }

        /**
         * A copy is returned, so each rule pops its own flags and the detail can be reused.
         */
        public Stack<Boolean> getCascadingStack() {
            //clone to prevent any data manipulation
            return (Stack<Boolean>) cascadingStack.clone();
        }

        public WorkFlowRuleDetail pushToCascadingStack(boolean isCascading) {
            checkAndThrowReadOnlyError();
            this.cascadingStack.push(isCascading);
            return this;
        }

        /**
         * Appends to the existing stack in iteration order, so the argument's last element becomes
         * the top.
         */
        public WorkFlowRuleDetail setCascadingStack(Stack<Boolean> cascadingStack) {
            checkAndThrowReadOnlyError();
            this.cascadingStack.addAll(cascadingStack);
            return this;
        }

        public WorkFlowRuleDetail setWorkFlowCondition(WorkFlowCondition workFlowCondition) {
            checkAndThrowReadOnlyError();
            this.workFlowCondition = workFlowCondition;
            return this;
        }

        public WorkFlowCondition getWorkFlowCondition() {
            return this.workFlowCondition;
        }


        /**
         * Null actions are ignored.
         */
        public WorkFlowRuleDetail addAction(ActionDetail action) {
            checkAndThrowReadOnlyError();
            if (action != null) {
                actions.add(action);
            }
            return this;
        }

        public WorkFlowRuleDetail addAllActions(List<ActionDetail> actionList) {
            checkAndThrowReadOnlyError();
            if (actionList != null) {
                actions.addAll(actionList);
            }
            return this;
        }

        public List<ActionDetail> getActions() {
            return Collections.unmodifiableList(actions);
        }

        @Override
        public WorkFlowRuleDetail markAsPostDBAction(Boolean isPostAction) {
            // Sets this rule's flag to the inverse and passes the same value to every action, so
            // the rule and its actions fall in the same DB phase.
            this.isPreDBAction = !isPostAction;
            actions.forEach((action) -> action.markAsPostDBAction(isPostAction));
            return this;
        }

        @Override
        public WorkFlowRuleDetail markAsReadOnly(boolean readonly) {
            // The condition and actions are locked with true whatever the argument, so passing
            // false only unlocks this detail itself.
            this.readOnly = readonly;
            workFlowCondition.markAsReadOnly(true);
            actions.forEach((action) -> action.markAsReadOnly(true));
            return this;
        }
    }
}
