/*
 * Carries mutable workflow state that travels alongside an API request: the entity holder,
 * operation info and its chain, internal event, history, entity config, and flags that switch off
 * validations, reset flows or mark where a call came from. AbstractActionDispatcher fetches it
 * from the current request through WorkFlowRuleUtil and reads entityInternalEvent and
 * workFlowOperationInfoChain when it builds a new WorkFlowOperationInfo. Plain public fields hold
 * most values as Optionals, while private fields with accessors hold the flags and the collected
 * lists. Two lists, generated signals and statements to be discarded, stay null until the first
 * add, so their getters can return null.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.flow.FlowInstanceData;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.sdpod.v3api.workflow.signal.SignalCapsule;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public class WorkFlowTransientObject {
	
	public EntityDOHolder entityDOHolder = null;
	
	public WorkFlowOperationInfo currentWorkFlowOperationInfo = null;
	
	public Optional<EntityInternalEvent> entityInternalEvent = Optional.empty();
	
	public Optional<WorkFlowHistory> workFlowHistory = Optional.empty();
	
	public Optional<WorkFlowOperationInfo> workFlowOperationInfoChain = Optional.empty();
	
	public Optional<Function> transactionFailureFunction = Optional.empty();
	
	private Optional<List<String>> trackedUserGivenFields = Optional.empty();
	
	/**
	 * Consumes the tracked field names: the list is handed back and the field is cleared, so a
	 * second call returns empty until setTrackedUserGivenFields runs again. The returned Optional
	 * holds the same list object, not a copy.
	 */
	public Optional<List<String>> getAndResetTrackedUserGivenFields()
	{
		if(trackedUserGivenFields.isPresent())
		{
			Optional<List<String>> tempObj = Optional.of(trackedUserGivenFields.get());
			trackedUserGivenFields = Optional.empty();
			return tempObj;
		}
		return Optional.empty();
	}
	
	/**
	 * Merges rather than replaces: the first list passed is stored as it is, and later lists are
	 * appended into it, so the caller's first list grows too. Example: set [a] then set [b, c]
	 * leaves one list [a, b, c], and duplicates are kept.
	 */
	public void setTrackedUserGivenFields(List<String> trackedUserGivenFields) {
		if(this.trackedUserGivenFields.isPresent())
		{
			List<String> tempObj = this.trackedUserGivenFields.get();
			tempObj.addAll(trackedUserGivenFields);
		}
		else
		{
			// A null argument leaves tracking empty, so the next call stores its list instead of
			// appending.
			this.trackedUserGivenFields = Optional.ofNullable(trackedUserGivenFields);
		}
	}

	// Skip sysLogs detail that are Negated or in a Invalid Negated State
	public Optional<Boolean> skipNegateSysLog = Optional.empty();
	
	public Optional<WorkFlowConfig> entityConfig = Optional.empty();
	
	private boolean invokedFromPostDBWorkFlow = false;
	public boolean getInvokedFromPostDBWorkFlow()
	{
		return invokedFromPostDBWorkFlow;
	}
	public void setInvokedFromPostDBWorkFlow(boolean invokedFromPostDBWorkFlow)
	{
		this.invokedFromPostDBWorkFlow = invokedFromPostDBWorkFlow;
	}

	public Optional<Boolean> fetchValueForWorkFlow = Optional.empty();
	
	public Optional<Boolean> isEntityBeanFilled = Optional.empty();
	
	/**
	 * Being a set, adding a type twice changes nothing, and checkForSkipWorkFlow answers true for
	 * any type added since construction because nothing here removes entries.
	 */
	private Set<WorkFlowConfig.WorkFlowType> skipWorkFlowList = new HashSet<>();
	
	public void addToSkipWorkFlowList(WorkFlowConfig.WorkFlowType type)
	{
		skipWorkFlowList.add(type);
	}
	
	public Boolean checkForSkipWorkFlow(WorkFlowConfig.WorkFlowType type)
	{
		return skipWorkFlowList.contains(type);
	}
	
	public Optional<FlowInstanceData> flowInstanceData = Optional.empty();
	
	//Ignore the new value when the state transition is invalid
	private boolean ignoreNewValueForInvalidTransition = false;
	
	public void setIgnoreNewValueForInvalidTransition(boolean ignoreNewValueForInvalidTransition) {
		this.ignoreNewValueForInvalidTransition = ignoreNewValueForInvalidTransition;
	}
	
	public boolean getIgnoreNewValueForInvalidTransition() {
		return ignoreNewValueForInvalidTransition;
	}
	
	//Whether the flow is to be reset
	private boolean resetFlow = false;
	
	public void setResetFlow(boolean resetFlow) {
		this.resetFlow = resetFlow;
	}
	
	public boolean getResetFlow() {
		return resetFlow;
	}
	
	/**
	 * Skip entire mandatory validation check
	 */
	private boolean skipFlowMandatoryValidation = false;
	
	public void setSkipFlowMandatoryValidation(boolean skipFlowMandatoryValidation) {
		this.skipFlowMandatoryValidation = skipFlowMandatoryValidation;
	}
	
	public boolean getSkipFlowMandatoryValidation() {
		return skipFlowMandatoryValidation;
	} 
	
	/**
	 * Skip entire before role validation check
	 */
	private boolean skipFlowBeforeRoleValidation = false;
	
	public void setSkipFlowBeforeRoleValidation(boolean skipFlowBeforeRoleValidation) {
		this.skipFlowBeforeRoleValidation = skipFlowBeforeRoleValidation;
	}
	
	public boolean getSkipFlowBeforeRoleValidation() {
		return skipFlowBeforeRoleValidation;
	} 
	
	/**
	 * Skip entire before validation check
	 */
	private boolean skipFlowBeforeRulesValidation = false;
	
	public void setSkipFlowBeforeRuleValidation(boolean skipFlowBeforeRulesValidation) {
		this.skipFlowBeforeRulesValidation = skipFlowBeforeRulesValidation;
	}
	
	public boolean getSkipFlowBeforeRulesValidation() {
		return skipFlowBeforeRulesValidation;
	}
	
	/**
	 * Whether invoked from TriggerWorkFlow
	 */
	private boolean fromTriggerWorkflow = false;
	
	public void setFromTriggerWorkflow(boolean fromTriggerWorkflow) {
		this.fromTriggerWorkflow = fromTriggerWorkflow;
	}
	
	public boolean isFromTriggerWorkflow() {
		return fromTriggerWorkflow;
	} 
	
	/**
	 * Convenience Operation name of the workflow
	 */
	private String wfConvOperation = null;
	
	public void setWorkflowConvOperation(String operation) {
		wfConvOperation = operation;
	}
	
	public String getWorkflowConvOperation() {
		return wfConvOperation;
	}
	
	/*Flow Mapping rows to be deleted*/
	public void addFlowMappingRowsToBeDeleted(Long mapID)
	{
		flowMappingRowsToBeDeleted.add(mapID);
	}
	
	/**
	 * Returns the live list, so callers that change it change the pending deletions; the list is
	 * created with the object and is never null.
	 */
	public ArrayList<Long> getFlowMappingRowsToBeDeleted()
	{
		return flowMappingRowsToBeDeleted;
	}
	
	/**
	 * An ArrayList, so a map id added twice is listed twice and the order of adding is kept.
	 */
	private ArrayList<Long> flowMappingRowsToBeDeleted = new ArrayList<>();
	
	/*
	 * To hold dynamic temp values
	 */
	public Optional<Boolean> restrictedDollarVariableReplacement = Optional.empty();
	
	public Optional<Boolean> validationForFieldUpdateAction = Optional.empty();
	
	private List<SignalCapsule> generatedSignals = null;
	
	/**
	 * Null until the first addGeneratedSignal, after which it is the live list holding signals in
	 * the order added.
	 */
	public List<SignalCapsule> getGeneratedSignals() {
		return generatedSignals;
	}

	public void addGeneratedSignal(SignalCapsule signalCapsule) {
		if(generatedSignals == null) {
			generatedSignals = new ArrayList<>();
		}
		generatedSignals.add(signalCapsule);
	}
	
	private boolean isWorkflowContext = false;
	
	public boolean isWorkflowContext()
	{
		return isWorkflowContext;
	}
	
	public void setIsWorkflowContext(boolean isWorkflowContext)
	{
		this.isWorkflowContext = isWorkflowContext;
	}
	
	private EntityMessages responseMessage = null;
	
	public EntityMessages getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(EntityMessages responseMessage) {
		this.responseMessage = responseMessage;
	}
	
	private String referenceModule = null;
	
	public String getReferenceModule() {
		return referenceModule;
	}

	public void setReferenceModule(String referenceModule) {
		this.referenceModule = referenceModule;
	}
	
	/**
	 * Package-private, unlike most flags, so classes in this package can set it directly without
	 * the setter.
	 */
	boolean isFromApprovalAction = false;
	
	private List<WFStatement> statementsToBeDiscarded;
	
	public boolean isFromApprovalAction() {
		return isFromApprovalAction;
	}

	public void setFromApprovalAction(boolean isFromApprovalAction) {
		this.isFromApprovalAction = isFromApprovalAction;
	}
	
	/**
	 * Null before the first add and again after resetStatementsToBeDiscarded, so callers must test
	 * for null rather than for an empty list.
	 */
	public List<WFStatement> getStatementsToBeDiscarded() {
		return statementsToBeDiscarded;
	}
	
	/**
	 * Creates the list on first use, then appends every given statement in order.
	 */
	public void addStatementsToBeDiscarded(List<WFStatement> statements) {
		if (statementsToBeDiscarded == null) {
			statementsToBeDiscarded = new ArrayList<>();
		}
		statementsToBeDiscarded.addAll(statements);
	}
	
	public void resetStatementsToBeDiscarded() {
		statementsToBeDiscarded = null;
	}
	
	/**
	 * Empty means no decision has been recorded; the setter always stores a present value, and
	 * nothing here returns it to empty.
	 */
	Optional<Boolean> isWorkflowEnabled = Optional.empty();
	
	public Optional<Boolean> isWorkflowEnabled() {
		return isWorkflowEnabled;
	}

	public void setWorkflowEnabled(boolean isWorkflowEnabled) {
		this.isWorkflowEnabled = Optional.of(isWorkflowEnabled);
	}
	
}
