/*
 * Runs an ordered group of workflow actions (single rules or nested groups) for one execution, and
 * holds the detail objects that describe such groups. The constructor copies the event, config,
 * type, bindings and operation info from the shared WorkFlowExecutionIO and may build a factory
 * for partial actions. fire builds each child workflow by reflection, evaluates it, expands
 * partial data if needed, fires it, and stops at the first fired child whose isCascading() is
 * false. WorkFlowRuleListDetail stores the children, a stack of cascading flags and a group
 * condition, and can be frozen with markAsReadOnly. ConditionalRules builds if / else-if / else
 * chains by pushing cascading flags onto the rule added before each new branch.
 */
package com.calvodex.sdpod.v3api.workflow.rule;

import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.ActionFactory;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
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
    protected WorkFlowFactory workFlowFactory;
    protected final WorkFlowExecutionIO workFlowExecutionIO;
    protected WorkFlowRuleListDetail workFlowRuleListDetail;
    /**
     * Flags consumed by isCascading, one per call; separate from the detail's own stack.
     */
    protected Stack<Boolean> cascadingStack = new Stack<>();
    protected WorkFlow currentWorkFlow;
    /**
     * Set only after a child fires without throwing, so isCascading reflects the last child that
     * actually ran.
     */
    protected WorkFlow lastAppliedWorkFLow;

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleList.class.getSimpleName());

    /**
     * getWorkFlowOperationInfo() must be present, since get() is called unconditionally; the event
     * is optional and stays null when absent. The factory class comes from the detail first, else
     * from the config for this workflow type, and needs a public constructor taking
     * WorkFlowExecutionIO; reflection failures propagate as exceptions.
     */
    public WorkFlowRuleList(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail workFlowRuleListDetail) throws Exception {
        this.workFlowExecutionIO = workFlowExecutionIO;
        if (workFlowExecutionIO.getEvent().isPresent()) {
            this.event = workFlowExecutionIO.getEvent().get();
        }
        this.entityWorkFlowConfig = workFlowExecutionIO.entityWorkFlowConfig;
        this.workFlowType = workFlowExecutionIO.workFlowType;
        this.bindings = workFlowExecutionIO.bindings;
        this.workFlowOperationInfo = workFlowExecutionIO.getWorkFlowOperationInfo().get();
        // Throws ClassCastException unless the detail is a WorkFlowRuleListDetail.
        this.workFlowRuleListDetail = ((WorkFlowRuleListDetail) workFlowRuleListDetail);
        Class workFlowFactoryClass = workFlowRuleListDetail.getActionFactoryClass() != null ? workFlowRuleListDetail.getActionFactoryClass() : this.entityWorkFlowConfig.getWorkFlowFactory(this.workFlowType);
        if (workFlowFactoryClass != null){
            this.workFlowFactory = (WorkFlowFactory)  workFlowFactoryClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
        }
    }

    @Override
    public boolean isCascading() {
        boolean isCascading = true;
        if (lastAppliedWorkFLow != null) {
            isCascading = (lastAppliedWorkFLow).isCascading();
        }
        if (cascadingStack == null) {
            cascadingStack = workFlowRuleListDetail.getCascadingStack();
        }
        if (!cascadingStack.isEmpty()) {
            isCascading = isCascading && cascadingStack.pop();
        }
        return isCascading;
    }

    /**
     * Returns an empty JSON object when no detail is set.
     */
    public JSONObject toJSONObject() {
        if (this.workFlowRuleListDetail != null) {
            return this.workFlowRuleListDetail.toJSONObject();
        }
        return new JSONObject();
    }

    public String toString() {
        return toJSONObject().toString();
    }

    /**
     * The parameter shadows the bindings field: children fire with this VariableHolder, while
     * evaluate uses the field. Example: actions A, B, C where A's criteria fail and B fires and
     * reports isCascading() false; A is listed as not satisfied and C never runs.
     */
    public void fire(VariableHolder bindings) {
        WorkFlowOperationInfo.OperationDetail workFlowRuleListOperationDetail = null;
        if (this.workFlowRuleListDetail != null) {
            Long startTime = System.currentTimeMillis();
            // An operation entry is added only for groups with an id; virtual groups record a null
            // id and the label "Virtual Group".
            if (this.workFlowRuleListDetail.getId() != null) {
                workFlowRuleListOperationDetail = workFlowOperationInfo.addOperationInfo(workFlowType, this.workFlowRuleListDetail.getActionEntityName(), !this.workFlowRuleListDetail.isVirtualGroup ? this.workFlowRuleListDetail.getId() : null, !this.workFlowRuleListDetail.isVirtualGroup ? this.workFlowRuleListDetail.getName() : "Virtual Group", WorkFlowConfig.ActionType.RULE_LIST.toString(), this.workFlowExecutionIO.getCurrentWorkFlowEvents());
                if (!this.workFlowRuleListDetail.isVirtualGroup && this.workFlowRuleListDetail.getName() != null) {
                    WF_LOGGER.log("Executing rules of " + this.workFlowRuleListDetail.getName() + " group (ID : " + this.workFlowRuleListDetail.getId() + ").");
                }
            }
            try {
                List<String> notSatisfiedRules = new ArrayList<>();
                for (ActionDetail actionDetail : this.workFlowRuleListDetail.getActions()) {
                    try {
                        // Each child is a fresh instance of its dispatcher class, built with the
                        // (WorkFlowExecutionIO, ActionDetail) constructor.
                        currentWorkFlow = ((WorkFlow) actionDetail.getActionDispatcherClass().getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(workFlowExecutionIO, actionDetail));
                        WF_LOGGER.logFine("Current Action Detail - {0}", actionDetail);
                        WF_LOGGER.logFiner("CurrentWorkFlow - {0}", currentWorkFlow);
                        // Uses the event field, which may be null when the execution carried no
                        // event.
                        if (!currentWorkFlow.evaluate(this.event)) {
                            // Nested groups are logged at once; failing plain rules are collected
                            // for one summary line after the loop.
                            if (currentWorkFlow instanceof WorkFlowRuleList) {
                                WF_LOGGER.log("Rule Group's criteria not satisfied. Check rule group list view for any criteria. Rule Group : {0}", actionDetail);
                            } else {
                                notSatisfiedRules.add(actionDetail.toString());
                            }
                            continue;
                        }
                        // The group's factory takes precedence over the action's own factory
                        // class; either way the rebuilt detail needs a new workflow instance. With
                        // neither, the partial detail runs as is.
                        if (actionDetail.isPartialActionData()) {
                            if (this.workFlowFactory != null) {
                                actionDetail = this.workFlowFactory.buildActionDetail(actionDetail);
                                currentWorkFlow = ((WorkFlow) actionDetail.getActionDispatcherClass().getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(workFlowExecutionIO, actionDetail));
                            }
                            else if (actionDetail.getActionFactoryClass() != null) {
                                ActionFactory actionFactory =(ActionFactory) actionDetail.getActionFactoryClass().getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
                                actionDetail = actionFactory.buildActionDetail(actionDetail);
                                currentWorkFlow = ((WorkFlow) actionDetail.getActionDispatcherClass().getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(workFlowExecutionIO, actionDetail));
                            }
                        }
                        WF_LOGGER.logFiner("CurrentWorkFlow with Action Details - {0}", currentWorkFlow);
                        // lastAppliedWorkFLow is updated only after fire returns, so a throwing
                        // child leaves the previous value in place.
                        currentWorkFlow.fire(bindings);
                        lastAppliedWorkFLow = currentWorkFlow;
                        // Stops the whole loop; later siblings are neither evaluated nor fired.
                        if (!currentWorkFlow.isCascading()) {
                            if (actionDetail instanceof AbstractActionDetail && ((AbstractActionDetail) actionDetail).getId() != null) {
                                WF_LOGGER.log(" --- Remaining {0} not executed as cascading is turned off for {0} : {1}---", new Object[]{((AbstractActionDetail) actionDetail).getActionType() == WorkFlowConfig.ActionType.RULE_LIST ? "Rule Group" : "Rule", actionDetail});
                            } else {
                                WF_LOGGER.log(" --- Cascading disbled for : {0} ---", actionDetail);
                            }
                            break;
                        }
                    } catch (WorkFlowException wfe) {
                        if (wfe.hasExceptionToBeThrown()) {
                            throw wfe;
                        } else {
                            WF_LOGGER.logSevere("Exception occurred while executing workflow - " + actionDetail + "\n", wfe);
                            if (this.workFlowRuleListDetail.getId() != null) {
                                // Unwinds operation entries left by the failed child back to this
                                // group's entry.
                                workFlowOperationInfo.popCurrentOperationStackTillOperation(workFlowRuleListOperationDetail, true);
                            }
                        }
                    } catch (Exception e) {
                        WF_LOGGER.logSevere("Exception occurred while executing workflow - " + actionDetail + "\n", e);
                        if (this.workFlowRuleListDetail.getId() != null) {
                            workFlowOperationInfo.popCurrentOperationStackTillOperation(workFlowRuleListOperationDetail, true);
                        }
                    }
                }
                // Virtual groups skip the applied-actions and unsatisfied-rules summary.
                if (!this.workFlowRuleListDetail.isVirtualGroup()) {
                    String appliedOps = workFlowOperationInfo.getAppliedWorkFlowOperationsAsString(workFlowRuleListOperationDetail);
                    if (!appliedOps.isBlank()) {
                        WF_LOGGER.log("~~~~ Applied actions :  {0}", appliedOps);
                    }
                    if(!notSatisfiedRules.isEmpty()) {
                        WF_LOGGER.log("Attempted to apply these rules, but the criteria not satisfied : "+notSatisfiedRules);
                    }
                }
            } finally {
                if (this.workFlowRuleListDetail.getId() != null) {
                    WF_LOGGER.logFine("--Time taken to execute {0} group - {1} ms--", new Object[]{this.workFlowRuleListDetail.getName(), (System.currentTimeMillis() - startTime)});
                }
                workFlowOperationInfo.popCurrentOperationStackTillOperation(workFlowRuleListOperationDetail);
            }
        }
    }

    /**
     * Reads the pre-DB flag from the detail.
     */
    public boolean isPreAction(){
        return this.workFlowRuleListDetail.isPreDBAction();
    }
    @Override
    public boolean evaluate(EntityEvent event) throws Exception {
        return workFlowRuleListDetail.getWorkFlowCondition().evaluate(workFlowExecutionIO, bindings);
    }

    /**
     * Describes one rule group: its children in run order, cascading flags, condition and
     * virtual-group mark. Every setter checks the read-only state first.
     */
    public static class WorkFlowRuleListDetail extends AbstractActionDetail<WorkFlowRuleListDetail> {
        protected List<ActionDetail> actions = new ArrayList<>();
        /**
         * Pushed through pushToCascadingStack; callers read it only through the copy returned by
         * getCascadingStack.
         */
        protected Stack<Boolean> cascadingStack = new Stack<>();
        protected WorkFlowCondition workFlowCondition;
        protected boolean isVirtualGroup = false;

        /**
         * The condition defaults to WorkFlowCondition.getEmptyCondition(true) until
         * setWorkFlowCondition replaces it.
         */
        public WorkFlowRuleListDetail(String baseEntityName, Class actionDispatcherClass) {
            super(baseEntityName, WorkFlowConfig.ActionType.RULE_LIST, actionDispatcherClass);
            this.workFlowCondition = WorkFlowCondition.getEmptyCondition(true);
        }

        /**
         * Fills the id, name and entity name inherited from AbstractActionDetail.
         */
        public WorkFlowRuleListDetail setRuleListData(Long ruleListID, String ruleListName, String ruleListEntityName) {
            checkAndThrowReadOnlyError();
            this.id = ruleListID;
            this.name = ruleListName;
            this.actionEntityName = ruleListEntityName;
            return this;
        }

        /**
         * Appends to the existing children rather than replacing them.
         */
        public WorkFlowRuleListDetail setWorkFlowRuleDetail(List<ActionDetail> workFlowDetailList) {
            checkAndThrowReadOnlyError();
            this.actions.addAll(workFlowDetailList);
            return this;
        }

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
         * Returns a clone, so a caller popping flags does not drain this detail's stack.
         */
        public Stack<Boolean> getCascadingStack() {
            return (Stack<Boolean>) this.cascadingStack.clone();
        }

        /**
         * Read-only view; add children only through the setters, which respect the read-only
         * state.
         */
        public List<ActionDetail> getActions() {
            return Collections.unmodifiableList(this.actions);
        }

        public WorkFlowRuleListDetail setWorkFlowCondition(WorkFlowCondition workFlowCondition) {
            checkAndThrowReadOnlyError();
            this.workFlowCondition = workFlowCondition;
            return this;
        }

        public WorkFlowCondition getWorkFlowCondition() {
            return workFlowCondition;
        }

        /**
         * Does not check the read-only state itself, so it can also unfreeze; the flag is passed
         * to each child and to the condition.
         */
        public WorkFlowRuleListDetail markAsReadOnly(boolean readonly) {
            this.readOnly = readonly;
            this.actions.forEach(workFlowRuleDetail -> workFlowRuleDetail.markAsReadOnly(this.readOnly));
            this.workFlowCondition.markAsReadOnly(readonly);
            return this;
        }

        /**
         * Makes fire log this group as "Virtual Group" with a null id and skip its summary lines.
         */
        public WorkFlowRuleListDetail setAsVirtualGroup(){
            checkAndThrowReadOnlyError();
            this.isVirtualGroup =  true;
            return this;
        }
        public boolean isVirtualGroup(){
            return isVirtualGroup;
        }

        @Override
        public String toString() {
            StringBuilder rule = new StringBuilder();
            if (name != null) {
                rule.append(name);
            }
            if (id != null) {
                rule.append(" (#").append(id).append(") ");
            }
            if (id == null && name == null) {
                if (workFlowCondition != null && workFlowCondition != WorkFlowCondition.TRUE_CONDITION) {
                    rule.append("Condition : ").append(workFlowCondition).append(" | ");
                }
                if (actions != null) {
                    rule.append(actions);
                }
            }
            return rule.toString();
        }
    }

    /**
     * Builds branch chains on top of a rule group; if_else_action records that an else-if was
     * added, after which iF is refused.
     */
    public static class ConditionalRules extends WorkFlowRuleListDetail {
        protected boolean if_else_action = false;

        /**
         * Each constructor adds one first rule, so the branch methods always find a previous
         * action to flag.
         */
        public ConditionalRules(String baseEntityName, Class actionDispatcherClass, WorkFlowRule.WorkFlowRuleDetail rule) {
            super(baseEntityName, actionDispatcherClass);
            addActionDetail(rule);
        }

        /**
         * Wraps the condition and action in a new rule dispatched by WorkFlowRule; the group's
         * dispatcher class is the one given.
         */
        public ConditionalRules(String baseEntityName, Class actionDispatcherClass, WorkFlowCondition firstIfCondition, ActionDetail action) {
            super(baseEntityName, actionDispatcherClass);
            addActionDetail(new WorkFlowRule.WorkFlowRuleDetail(baseEntityName, WorkFlowRule.class).setWorkFlowCondition(firstIfCondition).addAction(action));
        }

        /**
         * Same as the previous constructor but dispatches the group itself with WorkFlowRuleList.
         */
        public ConditionalRules(String baseEntityName, WorkFlowCondition firstIfCondition, ActionDetail action) {
            super(baseEntityName, WorkFlowRuleList.class);
            addActionDetail(new WorkFlowRule.WorkFlowRuleDetail(baseEntityName, WorkFlowRule.class).setWorkFlowCondition(firstIfCondition).addAction(action));
        }

        /**
         * Uses this.module as the base entity name of the new rule.
         */
        public ConditionalRules else_if(WorkFlowCondition condition, ActionDetail action) {
            return else_if(new WorkFlowRule.WorkFlowRuleDetail(this.module, WorkFlowRule.class).setWorkFlowCondition(condition).addAction(action));
        }

        /**
         * Pushes false onto the previous rule's cascading stack, so when that rule reports the
         * flag after firing, fire stops before this branch; if the previous rule's criteria fail,
         * fire just moves on to this one.
         */
        public ConditionalRules else_if(WorkFlowRule.WorkFlowRuleDetail rule) {
            checkAndThrowReadOnlyError();
            this.if_else_action = true;
            ActionDetail previousAction = this.actions.get(this.actions.size() - 1);
            if (previousAction != null && previousAction instanceof WorkFlowRule.WorkFlowRuleDetail) {
                ((WorkFlowRule.WorkFlowRuleDetail) previousAction).pushToCascadingStack(false);
            }
            addActionDetail(rule);
            return this;
        }

        /**
         * Builds a rule from the condition and action with this.module as the base entity name.
         */
        public ConditionalRules iF(WorkFlowCondition condition, ActionDetail action) {
            return iF(new WorkFlowRule.WorkFlowRuleDetail(this.module, WorkFlowRule.class).setWorkFlowCondition(condition).addAction(action));
        }

        /**
         * Pushes true onto the previous rule so an independent if does not stop the chain; throws
         * WorkFlowException once any else_if has been added.
         */
        public ConditionalRules iF(WorkFlowRule.WorkFlowRuleDetail rule) {
            checkAndThrowReadOnlyError();
            if (this.if_else_action == true) {
                throw new WorkFlowException("You cannot add IF condition because you have already added else_if condition in this object. Try adding else_if.");
            }
            ActionDetail previousAction = this.actions.get(this.actions.size() - 1);
            if (previousAction != null && previousAction instanceof WorkFlowRule.WorkFlowRuleDetail) {
                ((WorkFlowRule.WorkFlowRuleDetail) previousAction).pushToCascadingStack(true);
            }
            addActionDetail(rule);
            return this;
        }

        /**
         * The new rule gets no condition here, so it uses whatever default WorkFlowRuleDetail
         * sets.
         */
        public ConditionalRules else_action(ActionDetail action) {
            return else_action(new WorkFlowRule.WorkFlowRuleDetail(this.module, WorkFlowRule.class).addAction(action));
        }

        /**
         * Pushes false onto the previous rule like else_if, but leaves if_else_action unchanged,
         * so iF is still accepted after an else with no else_if.
         */
        public ConditionalRules else_action(WorkFlowRule.WorkFlowRuleDetail rule) {
            checkAndThrowReadOnlyError();
            ActionDetail previousAction = this.actions.get(this.actions.size() - 1);
            if (previousAction != null && previousAction instanceof WorkFlowRule.WorkFlowRuleDetail) {
                ((WorkFlowRule.WorkFlowRuleDetail) previousAction).pushToCascadingStack(false);
            }
            addActionDetail(rule);
            return this;
        }
    }

}
