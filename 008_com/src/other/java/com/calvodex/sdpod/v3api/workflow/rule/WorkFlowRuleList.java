/*
 * Runs an ordered list of workflows. fire creates each entry's dispatcher as a WorkFlow by
 * reflection and fires each entry whose condition passes. It stops after the first fired workflow
 * that does not cascade. Partial entries are completed by a WorkFlowFactory only after their
 * condition passes, then re-created from the built detail before firing. While the list runs, its
 * entry sits on the shared WorkFlowOperationInfo and is popped in a finally block. isCascading
 * combines the last fired workflow's answer with this list's own flag stack, and the nested
 * WorkFlowRuleListDetail holds the entries, condition and flags.
 */
package com.calvodex.sdpod.v3api.workflow.rule;

import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowFactory;
import com.calvodex.sdpod.v3api.workflow.WorkFlowList;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.AbstractActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.json.JSONObject;

public class WorkFlowRuleList implements WorkFlowList {
    protected final EntityDOHolder bindings;
    protected EntityEvent event;
    protected final WorkFlowConfig entityWorkFlowConfig;
    protected final WorkFlowConfig.WorkFlowType workFlowType;
    protected WorkFlowOperationInfo workFlowOperationInfo;
    protected final WorkFlowFactory workFlowFactory;
    protected final WorkFlowExecutionIO workFlowExecutionIO;
    protected WorkFlowRuleListDetail workFlowRuleListDetail;
    /**
     * Created empty here; isCascading reads the detail's stack only when this field is null.
     */
    protected Stack<Boolean> cascadingStack = new Stack<>();
    /**
     * currentWorkFlow is the entry being run in fire; lastAppliedWorkFLow is the last one actually
     * fired, which isCascading consults.
     */
    protected WorkFlow currentWorkFlow;
    protected WorkFlow lastAppliedWorkFLow;


    public WorkFlowRuleList(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail workFlowRuleListDetail) throws Exception {
        this.workFlowExecutionIO = workFlowExecutionIO;
        if (workFlowExecutionIO.getEvent().isPresent()) {
            this.event = (EntityEvent) workFlowExecutionIO.getEvent().get();
        }
        this.entityWorkFlowConfig = workFlowExecutionIO.entityWorkFlowConfig;
        this.workFlowType = workFlowExecutionIO.workFlowType;
        this.bindings = workFlowExecutionIO.bindings;
        this.workFlowOperationInfo = (WorkFlowOperationInfo) workFlowExecutionIO.getWorkFlowOperationInfo().get();
        this.workFlowRuleListDetail = (WorkFlowRuleListDetail) workFlowRuleListDetail;
        // The factory is chosen the same way as for a single rule: the detail's class first, then
        // the config default for the workflow type. It needs a public WorkFlowExecutionIO
        // constructor.
        Class workFlowFactoryClass = workFlowRuleListDetail.getActionFactoryClass() != null ? workFlowRuleListDetail.getActionFactoryClass() : entityWorkFlowConfig.getWorkFlowFactory(workFlowType);
            this.workFlowFactory = (WorkFlowFactory) workFlowFactoryClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
    }


    /*
       Cascades only if the last applied workflow and this list's cascading stack both allow it
     */
    @Override
    public boolean isCascading() {
        boolean isCascading = true;
        // The non-short-circuit & means the last workflow's isCascading is called whenever there
        // is one, and each such call consumes one of its flags.
        isCascading = lastAppliedWorkFLow != null ? lastAppliedWorkFLow.isCascading() & isCascading : isCascading;
        if (cascadingStack == null) {
            cascadingStack = workFlowRuleListDetail.getCascadingStack();
        }
        // The && skips the pop once the result is already false. Example: if the last workflow
        // gives true and the stack has false on top, the result is false. If the last workflow
        // gave false, the stack is left untouched.
        if (!cascadingStack.isEmpty()) {
            isCascading = isCascading && cascadingStack.pop();
        }

        return isCascading;
    }

    public JSONObject toJSONObject() {
        if (workFlowRuleListDetail != null) {
            return workFlowRuleListDetail.toJSONObject();
        }
        return new JSONObject();
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }

    @Override
    public void fire(VariableHolder bindings) {
        WorkFlowOperationInfo.OperationDetail workFlowRuleListOperationDetail = null;
        // With no detail nothing runs. Without an id no entry is recorded, and the pops below
        // receive null.
        if (workFlowRuleListDetail != null) {
            if (workFlowRuleListDetail.getId() != null) {
                workFlowRuleListOperationDetail = workFlowOperationInfo.addOperationInfo(workFlowType, workFlowRuleListDetail.getActionEntityName(), workFlowRuleListDetail.getId(), workFlowRuleListDetail.getName(), WorkFlowConfig.ActionType.RULE_LIST.toString(), workFlowExecutionIO.getCurrentWorkFlowEvents());
            }
            try {
                for (ActionDetail actionDetail : workFlowRuleListDetail.getActions()) {
                    try {
                        // Each entry needs a dispatcher class that is a WorkFlow with a public
                        // (WorkFlowExecutionIO, ActionDetail) constructor. A failure here is
                        // handled by the catch blocks like a failed action.
                        currentWorkFlow = (WorkFlow) actionDetail.getActionDispatcherClass().
                                getConstructor(WorkFlowExecutionIO.class, ActionDetail.class)
                                .newInstance(workFlowExecutionIO, actionDetail);
                        // The condition is checked on the instance built from the possibly partial
                        // detail. Only when it passes is the detail completed by the factory and
                        // the workflow rebuilt from the result.
                        if (currentWorkFlow.evaluate(event)) {
                            if (actionDetail.isPartialActionData()) {
                                actionDetail = workFlowFactory.buildActionDetail(actionDetail);
                                currentWorkFlow = (WorkFlow) actionDetail.getActionDispatcherClass().
                                        getConstructor(WorkFlowExecutionIO.class, ActionDetail.class)
                                        .newInstance(workFlowExecutionIO, actionDetail);
                            }
                            // The bindings argument, not the field, is passed on to the fired
                            // workflow.
                            currentWorkFlow.fire(bindings);
                            lastAppliedWorkFLow = currentWorkFlow;
                            // A fired workflow that does not cascade ends the list; entries whose
                            // condition fails never stop it.
                            if (!currentWorkFlow.isCascading()) {
                                break;
                            }
                        }
                    } catch (WorkFlowException wfe) {
                        // Flagged failures abort the list after the finally block runs. Other
                        // failures are logged, the stack is unwound to this list's entry when one
                        // was recorded, and the loop continues.
                        if (wfe.hasExceptionToBeThrown()) {
                            throw wfe;
                        }
                        WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while executing workflow : " + actionDetail.toString());
                        wfe.getException().ifPresent(Throwable::printStackTrace);
                        wfe.printStackTrace();
                        if (workFlowRuleListDetail.getId() != null) {
                            workFlowOperationInfo.popCurrentOperationStackTillOperation(workFlowRuleListOperationDetail, true);
                        }
                    } catch (Exception e) {
                        WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while executing workflow : " + actionDetail.toString());
                        e.printStackTrace();
                        if (workFlowRuleListDetail.getId() != null) {
                            workFlowOperationInfo.popCurrentOperationStackTillOperation(workFlowRuleListOperationDetail, true);
                        }
                    }
                }
            } finally {
                // Runs even when a failure is rethrown, removing this list's entry and anything
                // pushed above it.
                workFlowOperationInfo.popCurrentOperationStackTillOperation(workFlowRuleListOperationDetail);
            }
        }
    }

    public boolean isPreAction() {
        return workFlowRuleListDetail.isPreDBAction();
    }

    @Override
    public boolean evaluate(EntityEvent event) throws Exception {
        // Uses the list's own condition with the bindings field; the event argument is ignored.
        return workFlowRuleListDetail.getWorkFlowCondition().evaluate(workFlowExecutionIO, bindings);
    }

    public static class WorkFlowRuleListDetail extends AbstractActionDetail<WorkFlowRuleListDetail> {
        private List<ActionDetail> actions = new ArrayList<>();
        protected Stack<Boolean> cascadingStack = new Stack<>();
        protected WorkFlowCondition workFlowCondition = WorkFlowCondition.getEmptyCondition(true);

        public WorkFlowRuleListDetail(String module, Class actionDispatcherClass) {
            super(module, WorkFlowConfig.ActionType.RULE_LIST, actionDispatcherClass);
        }


        /**
         * The id set here decides whether fire records the list on the operation info.
         */
        public WorkFlowRuleListDetail setRuleListData(Long ruleListID, String ruleListName, String ruleListEntityName) {
            checkAndThrowReadOnlyError();
            this.id = ruleListID;
            this.name = ruleListName;
            this.actionEntityName = ruleListEntityName;
            return this;
        }

        /**
         * Appends to the existing entries rather than replacing them.
         */
        public WorkFlowRuleListDetail setWorkFlowRuleDetail(List<ActionDetail> workFlowDetailList) {
            checkAndThrowReadOnlyError();
            this.actions.addAll(workFlowDetailList);
            return this;
        }

        /**
         * Entries run in insertion order. A later entry only runs if each earlier fired entry
         * cascades.
         */
        public WorkFlowRuleListDetail addActionDetail(ActionDetail actionDetail) {
            checkAndThrowReadOnlyError();
            this.actions.add(actionDetail);
            return this;
        }

        public WorkFlowRuleListDetail pushToCascadingStack(boolean isCascading) {
            checkAndThrowReadOnlyError();
            this.cascadingStack.push(isCascading);
            return this;
        }

        /**
         * A copy is returned, so popping it never changes the detail.
         */
        public Stack<Boolean> getCascadingStack() {
            //clone to prevent any data manipulation
            return (Stack<Boolean>) cascadingStack.clone();
        }

        public List<ActionDetail> getActions() {
            return Collections.unmodifiableList(actions);
        }

         public WorkFlowRuleListDetail setWorkFlowCondition(WorkFlowCondition workFlowCondition) {
            checkAndThrowReadOnlyError();
            this.workFlowCondition = workFlowCondition;
            return this;
        }

        public WorkFlowCondition getWorkFlowCondition() {
            return this.workFlowCondition;
        }

        @Override
        public WorkFlowRuleListDetail markAsReadOnly(boolean readonly) {
            this.readOnly = readonly;
            // The given flag is passed to each entry and to the condition, so false unlocks them
            // too.
            actions.forEach((workFlowRuleDetail) -> workFlowRuleDetail.markAsReadOnly(this.readOnly));
            workFlowCondition.markAsReadOnly(readonly);
            return this;
        }
    }
}
