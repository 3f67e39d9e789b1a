/*
 * Runs one workflow rule: it evaluates the rule's condition, then dispatches its actions, split
 * around the database operation. In a pre-DB run it runs the pre-DB actions. Unless there is no
 * event or the request is a plain delete, it registers itself on the request so that
 * executePostActions later fires it again in POST_DB mode for the remaining actions. Each action
 * goes through a reflectively built ActionDispatcher and is tracked on a WorkFlowOperationInfo. An
 * optional ExecutableFunction replaces the action list entirely.
 */
package com.calvodex.sdpod.v3api.workflow.rule;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.ActionFactory;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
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
import java.util.Optional;
import java.util.Stack;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Class used for Executing Rule type of Workflow
 */
public class WorkFlowRule implements WorkFlow {

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRule.class.getSimpleName());

	protected final WorkFlowRuleDetail workFlowRuleDetail;
	protected final List<ActionDetail> postActions;

	protected final WorkFlowConfig entityWorkFlowConfig;
	protected final WorkFlowConfig.WorkFlowType workFlowType;
	protected EntityEvent event;

	protected WorkFlowExecutionIO workFlowExecutionIO;
	protected VariableHolder bindings;
	protected WorkFlowOperationInfo workFlowOperationInfo;

	protected ActionFactory actionFactory;
	
	protected Stack<Boolean> cascadingStack = null;
	
	protected boolean isPostDBCall = false;

	/**
	 * The operation info Optional must be present or get() throws. The factory class comes from
	 * the rule detail first, else from the entity config for this workflow type; when neither
	 * exists, actionFactory stays null. A factory class needs a public constructor taking a
	 * WorkFlowExecutionIO.
	 */
	@SuppressWarnings("rawtypes")
	public WorkFlowRule(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail workFlowRuleData) throws Exception {
		this.workFlowExecutionIO = workFlowExecutionIO;
		if(workFlowExecutionIO.getEvent().isPresent()){
			this.event = (EntityEvent) workFlowExecutionIO.getEvent().get();
		}
		this.workFlowOperationInfo = (WorkFlowOperationInfo) workFlowExecutionIO.getWorkFlowOperationInfo().get();

		this.entityWorkFlowConfig = workFlowExecutionIO.entityWorkFlowConfig;
		this.workFlowType = workFlowExecutionIO.workFlowType;
		this.workFlowRuleDetail = (WorkFlowRuleDetail) workFlowRuleData;
		this.bindings = workFlowExecutionIO.bindings;
		this.postActions = new LinkedList<>();
		this.isPostDBCall = workFlowExecutionIO.invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB;
		Class workFlowFactoryClass = (workFlowRuleDetail.getActionFactoryClass() != null) ? workFlowRuleDetail.getActionFactoryClass() : entityWorkFlowConfig.getWorkFlowFactory(workFlowType);
		if(workFlowFactoryClass == null){
			return;
		}
		this.actionFactory = (ActionFactory) workFlowFactoryClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
	}

	@Override
	public boolean evaluate(EntityEvent event) throws Exception {
		return workFlowRuleDetail.getWorkFlowCondition().evaluate(workFlowExecutionIO, bindings);
	}

	@Override
	public void executePostActions(EntityEvent event) {
		this.event = event;
		workFlowExecutionIO.setEvent(event);
		if(workFlowExecutionIO.entityID == null) {
			workFlowExecutionIO.entityID = event.new_beanobj != null ? event.new_beanobj.getId() : event.request.entityId;
		}
		WorkFlowTransientObject woTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);
		// use the entity holder carried by the request when one is present
		if (woTransObj.entityDOHolder != null) {
			this.bindings = woTransObj.entityDOHolder;
			workFlowExecutionIO.bindings = woTransObj.entityDOHolder;
		}
		this.workFlowOperationInfo.setBaseEntityID(workFlowExecutionIO.entityID);
		workFlowExecutionIO.setWorkFlowOperationInfo(workFlowOperationInfo);
		isPostDBCall = true;
		workFlowExecutionIO.invocationType = WorkFlowConfig.WorkFlowInvocationType.POST_DB;
		fire(bindings);
	}

	@Override
	public boolean isCascading() {
		if(this.cascadingStack == null ) {
			this.cascadingStack = this.workFlowRuleDetail.getCascadingStack();
		}
		if(!this.cascadingStack.isEmpty()){
			return this.cascadingStack.pop();
		}else{
			return true;
		}
	}
	
	public JSONObject toJSONObject() {
		if(workFlowRuleDetail != null){
			return workFlowRuleDetail.toJSONObject();
		}else {
			return new JSONObject();
		}
	}

	@Override
	public String toString() {
		return toJSONObject().toString();
	}

	@Override
	public void fire(VariableHolder bindings) {
		this.bindings = bindings;
		
		// This path returns before the post-DB split and before any operation detail is recorded
		// for the rule.
		if(workFlowRuleDetail.executableFunction.isPresent()) {
			try {
				workFlowRuleDetail.executableFunction.get().apply(workFlowExecutionIO);
			} catch(WorkFlowException wfe){
				WF_LOGGER.logSevere("Exception while executing executable function \n",wfe);
				if(wfe.hasExceptionToBeThrown()){
					throw wfe;
				}
			}catch (Exception e) {
				WF_LOGGER.logSevere("Exception while executing executable function \n", e);
			}
			return;
		}
		
		// Copied because getActions returns an unmodifiable view and this list is trimmed below.
		List<ActionDetail> allActions = new ArrayList<>(workFlowRuleDetail.getActions());
		List<ActionDetail> postActionList;

		if (allActions.isEmpty()) {
			return;
		}
		boolean duplicateWorkFlowOperationInfo = false;
		boolean saveRuleAsApplied = false;

		if (!isPostDBCall) {
			postActionList = allActions.stream().filter(detail -> !detail.isPreDBAction()).collect(Collectors.toList());

			// post DB actions are deferred, except for a plain delete operation
			if (event != null && !postActionList.isEmpty() &&
					(event.request.operation != EntityOperation.DELETE || event.request.convenienceOperationName != null))
			{
				// Example: an update with three actions, two of them not pre-DB, stores those two
				// in postActions and removes them here, so only one runs now. When every action is
				// deferred, the rule is saved as applied in this pass. On a plain delete, or with
				// no event, the post-DB actions stay in allActions and run at once.
				postActions.addAll(postActionList);
				duplicateWorkFlowOperationInfo = true;

				// register this rule so its post actions run after the DB operation
				event.request.postExecuteActions.add(this);

				allActions.removeAll(postActionList);

				if (allActions.isEmpty()) {
					saveRuleAsApplied = true;
				}
			}
		} else {
			// In the POST_DB run this filter selects the pre-DB actions, which already ran, so
			// removing them leaves only the deferred ones.
			postActionList = allActions.stream().filter(ActionDetail::isPreDBAction).collect(Collectors.toList());

			allActions.removeAll(postActionList);
		}

		WorkFlowOperationInfo.OperationDetail workFlowRuleOperationDetail = null;
		long startTime = System.currentTimeMillis();

		// Only rules with an ID record an operation detail; otherwise the detail stays null and is
		// passed as null to the stack pops below.
		if(workFlowRuleDetail.getId() != null) {
			workFlowRuleOperationDetail = workFlowOperationInfo.addOperationInfo(workFlowType, workFlowRuleDetail.getActionEntityName(), workFlowRuleDetail.getId(), workFlowRuleDetail.getName(), workFlowRuleDetail.getActionType().toString(), workFlowExecutionIO.getCurrentWorkFlowEvents());
			WF_LOGGER.logFine("Rule : {0}",workFlowRuleDetail);
		}

		try {
			for (ActionDetail actionDetail : allActions) {
				try {
					if (actionDetail.isPartialActionData()) {
						actionFactory.buildActionDetail(actionDetail);
					}

					Class<ActionDispatcher> actionDispatcherClass = actionDetail.getActionDispatcherClass();
					if(actionDispatcherClass != null){
						// A dispatcher class must have a constructor taking the execution IO and
						// the action detail. A dispatcher that is itself a workflow, such as a
						// nested rule, fires only when its own evaluate passes. An action with no
						// dispatcher class is skipped.
						ActionDispatcher actionDispatcher = actionDispatcherClass.getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(workFlowExecutionIO, actionDetail);
						if(actionDispatcher instanceof WorkFlow){
							if(((WorkFlow) actionDispatcher).evaluate(event)){
								actionDispatcher.fire(bindings);
							}
						}else{
							actionDispatcher.fire(bindings);
						}
					}
				}catch (WorkFlowException wfe) {
					// A flagged WorkFlowException aborts the whole rule. Any other failure is
					// logged, the operation stack is unwound to this rule's entry, and the loop
					// moves on to the next action.
					if(wfe.hasExceptionToBeThrown()){
						WF_LOGGER.log("Workflow Exception occured while executing workflow");
						throw wfe;
					}
					WF_LOGGER.logSevere("Exception occured while executing workflow : " + actionDetail + "\n", wfe);
					workFlowOperationInfo.popCurrentOperationStackTillOperation(workFlowRuleOperationDetail, true);
				}catch (Exception e) {
					WF_LOGGER.logSevere("Exception occured while executing workflow : " + actionDetail + "\n", e);
					workFlowOperationInfo.popCurrentOperationStackTillOperation(workFlowRuleOperationDetail, true);
				}
			}

		} finally {
			WF_LOGGER.logFine("Time taken to execute {0} - {1} ms", new Object[]{workFlowRuleDetail.getName(), (System.currentTimeMillis() - startTime)});
			if(saveRuleAsApplied){
				workFlowOperationInfo.saveCurrentOperationsToAppliedWorkFlows();
			}
			// Pops this rule's entries even when an action threw.
			workFlowOperationInfo.popCurrentOperationStackTillOperation(workFlowRuleOperationDetail);

			// Gives the deferred rule its own copy of the operation info, rebuilt from JSON, which
			// executePostActions sets back on the IO. A copy failure is thrown as a
			// WorkFlowException, which, thrown from finally, replaces any exception already in
			// flight.
			if (duplicateWorkFlowOperationInfo) {
				try {
					workFlowOperationInfo = new WorkFlowOperationInfo(workFlowOperationInfo.toJSONObject());
				} catch(Exception e) {
					WF_LOGGER.logSevere("Exception occurred while duplicating workflow operation info \n", e);
					throw new WorkFlowException(e.getMessage());
				}
			}
		}
	}

	public boolean isPreAction() {
		return workFlowRuleDetail.isPreDBAction();
	}

	/**
	 * Configuration of a rule: its condition, ordered actions, cascading flags and optional
	 * executable function. Each mutator first calls checkAndThrowReadOnlyError, so changes fail
	 * once the detail is marked read-only.
	 */
	public static class WorkFlowRuleDetail extends AbstractActionDetail<WorkFlowRuleDetail> {

		/**
		 * WorkFlowRule.isCascading pops a cloned copy, so these flags are not consumed.
		 */
		protected Stack<Boolean> cascadingStack = new Stack<>();
		protected WorkFlowCondition workFlowCondition = WorkFlowCondition.getEmptyCondition(true);
		protected Boolean isSubRule = false;
		protected List<ActionDetail> actions = new ArrayList<>();
		protected Optional<ExecutableFunction> executableFunction = Optional.empty();
		
		public WorkFlowRuleDetail(String baseEntityName) {
			super(baseEntityName, WorkFlowConfig.ActionType.RULE, WorkFlowRule.class);
		}

		public WorkFlowRuleDetail(String baseEntityName,Class actionDispatcherClass) {
			super(baseEntityName, WorkFlowConfig.ActionType.RULE, actionDispatcherClass);
		}

		public Stack<Boolean> getCascadingStack() {
				return (Stack<Boolean>)this.cascadingStack.clone();
		}

		public WorkFlowRuleDetail pushToCascadingStack(boolean isCascading) {
			checkAndThrowReadOnlyError();
			this.cascadingStack.push(isCascading);
			return this;
		}

		public WorkFlowRuleDetail setCascadingStack(Stack<Boolean> cascadingStack) {
			checkAndThrowReadOnlyError();
			// Appends the given flags on top of the existing ones rather than replacing them; call
			// resetCascadingStack first to replace them.
			this.cascadingStack.addAll(cascadingStack);
			return this;
		}

		public WorkFlowRuleDetail resetCascadingStack() {
			checkAndThrowReadOnlyError();
			cascadingStack = new Stack<>();
			return this;
		}
		
		public WorkFlowRuleDetail setWorkFlowCondition(WorkFlowCondition workFlowCondition) {
			checkAndThrowReadOnlyError();
			this.workFlowCondition = workFlowCondition;
			return this;
		}

		public void setExecutableFunction(ExecutableFunction executableFunction) {
			checkAndThrowReadOnlyError();
			// Passing null clears any function, so fire falls back to the action list.
			this.executableFunction = Optional.ofNullable(executableFunction);
		}
		
		public WorkFlowCondition getWorkFlowCondition() {
			return this.workFlowCondition;
		}

		public Boolean isSubRule() {
			return isSubRule;
		}

		public WorkFlowRuleDetail setIsSubRule(Boolean isSubRule) {
			checkAndThrowReadOnlyError();
			this.isSubRule = isSubRule;
			return this;
		}

		public WorkFlowRuleDetail addAction(ActionDetail action) {
			checkAndThrowReadOnlyError();
			if(action != null) {
				actions.add(action);
			}
			return this;
		}

		public WorkFlowRuleDetail addAllActions(List<ActionDetail> actionList) {
			checkAndThrowReadOnlyError();
			if(actionList != null) {
				actions.addAll(actionList);
			}
			return this;
		}

		public List<ActionDetail> getActions() {
			return Collections.unmodifiableList(actions);
		}

		@Override
		public WorkFlowRuleDetail markAsPostDBAction(Boolean isPostAction) {
			super.markAsPostDBAction(isPostAction);
			// Propagates the flag to every action already added; actions added later keep their
			// own flag.
			actions.forEach(action -> action.markAsPostDBAction(isPostAction));
			return this;
		}

		@Override
		public WorkFlowRuleDetail markAsReadOnly(boolean readonly) {
			// Only this detail's own flag follows the argument; the condition and every action are
			// always marked read-only, even when false is passed.
			readOnly = readonly;

			workFlowCondition.markAsReadOnly(true);
			actions.forEach(action -> action.markAsReadOnly(true));
			return this;
		}

		@Override
		public String toString() {
			// Example: name "Escalate" with ID 42 gives "Escalate (#42) ", an ID alone gives
			// "#42", and a sub-rule gets the prefix "Sub rule ".
			StringBuilder rule = new StringBuilder();
			if(isSubRule) {
				rule.append("Sub rule ");
			}
			if(name != null) {
				rule.append(name);
			}
			if(id != null) {
				if(name != null) {
					rule.append(" (");
				}
				rule.append("#").append(id);
				if(name != null) {
					rule.append(") ");
				}
			}
			return rule.toString();
		}
	}

	// when set, this function runs in place of the rule's actions
	@FunctionalInterface
	static public interface ExecutableFunction {
		/**
		 * A WorkFlowException thrown here propagates out of fire only when it is flagged to be
		 * thrown; other exceptions are logged there.
		 */
		void apply(WorkFlowExecutionIO workFlowExecutionIO) throws Exception;
	}

}
