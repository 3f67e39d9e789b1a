/*
 * Gives every workflow action the same run: the final fire method wraps the subclass's fireAction
 * with bookkeeping around a shared WorkFlowOperationInfo and an ActionResult. It builds or reuses
 * the operation info, registers the action as an operation, skips it if the same action already
 * ran for this entity and workflow type, checks the license, runs it, then records history, saves
 * current operations as applied and pops the operation stack. Subclasses report outcomes through
 * addActionResult and addActionFailure, which fill the ActionResult the history handler reads.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.json.JSONObject;

public abstract class AbstractActionDispatcher implements ActionDispatcher {
	

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(AbstractActionDispatcher.class.getSimpleName());

	protected ActionDetail actionDetail = null;
	
	protected Long entityID;
	
	protected String module;
	
	protected String baseEntityName;
	
	protected EntityOperation entityOperation;
	
	protected WorkFlowConfig.WorkFlowType workFlowType;
	
	/**
	 * ActionResult Object holds the message and other context needed to log in Work Flow History
	 */
	protected ActionResult actionResult = null;
	
	protected boolean isPersistHistory = false;
	
	protected Optional<WorkFlowExecutionIO> workFlowExecutionIO = Optional.empty();
	
	protected Optional<WorkFlowOperationInfo> workFlowOperationInfo = Optional.empty();
	
	protected Optional<WorkFlowOperationInfo.OperationDetail> operationDetail = Optional.empty();
	
	/**
	 * Left null, not empty, when no execution IO is given, and handed to addOperationInfo as it
	 * stands.
	 */
	protected Optional<List<WorkFlowEvent>> workFlowEvents;
	
	public AbstractActionDispatcher() {
	}
	
	public AbstractActionDispatcher(String module, Long entityID, WorkFlowConfig.WorkFlowType workFlowType, EntityOperation entityOperation, ActionDetail actionDetail, boolean isPersistHistory) {
		super();
		this.module = module;
		this.entityID = entityID;
		this.workFlowType = workFlowType;
		this.entityOperation = entityOperation;
		this.actionDetail = actionDetail;
		this.isPersistHistory = isPersistHistory;
	}
	
	/**
	 * With a null IO only actionDetail is set; the Optionals stay empty and the other fields stay
	 * null, so fire later works without operation info.
	 */
	public AbstractActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail)
	{
		if(workFlowExecutionIO != null) {
		
			this.workFlowExecutionIO = Optional.of(workFlowExecutionIO);
			
			this.workFlowOperationInfo = workFlowExecutionIO.getWorkFlowOperationInfo();
			
			this.entityID = workFlowExecutionIO.entityID;
			
			this.module = workFlowExecutionIO.currentEntityName;
			
			this.baseEntityName = workFlowExecutionIO.baseEntityName;
			
			this.entityOperation = workFlowExecutionIO.entityOperation;
			
			this.workFlowType = workFlowExecutionIO.workFlowType;
			
			this.workFlowEvents = workFlowExecutionIO.getCurrentWorkFlowEvents();
			
			this.isPersistHistory = workFlowExecutionIO.persistHistory;
		}
		
		this.actionDetail = actionDetail;

	}
	
	@Override
	public final void fire(VariableHolder bindings) {
		
		// Must run first: it may create and store the operation info, and both the config name and
		// the operation registration below depend on its presence. The return value is not needed
		// because the field is updated.
		constructWorkFlowOperationInfo();
		
		if(actionDetail != null) {
			WF_LOGGER.logFine("{0}", getOngoingWorkflowInfo());
			WF_LOGGER.logFiner("Action Detail - {0}", actionDetail);
		}
			
		String configNameForAction = getConfigNameForAction();
		
		if(workFlowOperationInfo.isPresent() && actionDetail != null && actionDetail instanceof AbstractActionDetail )
		{
			AbstractActionDetail abActionDetail = (AbstractActionDetail) actionDetail;
			// The operation's own result object becomes actionResult, so messages the subclass
			// writes end up on that operation.
			operationDetail = Optional.of(workFlowOperationInfo.get().addOperationInfo(workFlowType, configNameForAction, abActionDetail.getId(), abActionDetail.getName(), String.valueOf(abActionDetail.getActionType()), workFlowEvents));
			actionResult = operationDetail.get().getOperationResult();
		}
		
		// Ensures addActionResult and addActionFailure always have an object to write to, even
		// without operation info.
		actionResult = actionResult == null ? new ActionResult() : actionResult;
		
		// The IO can bypass the looping check; otherwise checkForInternalLooping both decides and
		// already records the skip as a failure.
		if((workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().skipInternalLoopingCheck) || !checkForInternalLooping(configNameForAction)) {
		try {
			
			//skip action execution if action type is not allowed by license
			if(actionDetail != null && !actionDetail.getActionType().isActionAllowedByLicense()) {
				WF_LOGGER.log("Action Execution will be skipped as it not allowed for the current license. ActionDetail - "+actionDetail);
				return;
			}

			fireAction((EntityDOHolder) bindings);

		}
		catch(WorkFlowException wfe)
		{
			// Only exceptions flagged to be thrown leave fire; others are logged and swallowed.
			// Neither path calls addActionFailure, so the result is not marked failed here.
			if(wfe.hasExceptionToBeThrown())
			{
				WF_LOGGER.log("WorkflowException thrown while executing action - " + actionDetail + wfe.getMessage());
				throw wfe;
			}
			WF_LOGGER.logSevere("WorkflowException thrown while executing action - " + actionDetail, wfe);
		}
		catch (Exception e) {
			// Any other exception marks the result failed with its message before logging, and is
			// not rethrown.
			addActionFailure(e.getMessage());			
			WF_LOGGER.logSevere("Exception occurred while executing action - "+actionDetail, e);
		}
		finally
		{
			// Runs on success, failure, license skip and rethrow alike, so history is always
			// attempted once the looping check passes.
			handleActionHistory(bindings, operationDetail);
			if(workFlowOperationInfo.isPresent())
			{
				workFlowOperationInfo.get().saveCurrentOperationsToAppliedWorkFlows();
				// Only done when an operation was registered above.
				operationDetail.ifPresent((operation) -> workFlowOperationInfo.get().popCurrentOperationStackTillOperation(operation));
			}
		}
		
	 }
		else
		{
			WF_LOGGER.logWarning("!!! Internal Looping detected");
			// In this branch no history is written and nothing is saved as applied;
			// operationDetail is only set when the operation info is present, so get() has a value
			// here.
			operationDetail.ifPresent((operation) ->workFlowOperationInfo.get().popCurrentOperationStackTillOperation(operation));
		}
	}
	
	protected JSONObject getActionJSONForSequentialJobInput()
	{
		//Override this Method in respective action that uses Sequential Scheduling 
		return null;
	}
	
	/**
	 * Returns true when applied workflows already hold this entity id, workflow type, config name
	 * and action id. A detail that is not an AbstractActionDetail, or a missing operation info, is
	 * never treated as looping.
	 */
	protected boolean checkForInternalLooping(String configNameForAction) {
		
		if(this.actionDetail instanceof AbstractActionDetail)
		{
			WF_LOGGER.logFine("Checking for internal looping");
			if(workFlowOperationInfo.isPresent() && workFlowOperationInfo.get().findOperationInAppliedWorkFlows(this.entityID, this.workFlowType, configNameForAction, ((AbstractActionDetail)this.actionDetail).getId()))
			{
				addActionFailure("Action is skipped to stop internal looping.");
				WF_LOGGER.logWarning("Action is skipped to stop internal looping - {0}", new Object[]{this.actionDetail});
				return true;
			}
		}
		return false;
	}

	protected void addActionResult(JSONObject actionResultJSON) {
		addActionResult(actionResultJSON, null, null);
	}
	
	protected void addActionResult(JSONObject actionResultJSON, String actionResultMessage){
		addActionResult(actionResultJSON, actionResultMessage, null);
	}
	
	/**
	 * Null JSON or additional info keep earlier values, but the message is always replaced, so
	 * addActionResult(json) clears any earlier message to null.
	 */
	protected void addActionResult(JSONObject actionResultJSON, String actionResultMessage, HashMap additionalInfo) {
		
		if(actionResultJSON != null) {
			actionResult.actionResultJSON = actionResultJSON;
		}
		
		if(additionalInfo != null) {
			actionResult.additionalInfo = additionalInfo;
		}
		
		actionResult.actionResultMessage = actionResultMessage;
	}
	
	protected void addActionFailure(String message){
		addActionFailure(message, null);
	}
	
	protected void addActionFailure(String message, HashMap additionalInfo){
		addActionFailure(message, null, additionalInfo);
	}
	
	/**
	 * Sets the failed flag, which no method here clears; a later addActionResult can still
	 * overwrite the message.
	 */
	protected void addActionFailure(String message, JSONObject actionResultJSON, HashMap additionalInfo) {
		actionResult.isActionFailed = true;
		actionResult.actionResultMessage = message;
		
		if(actionResultJSON != null) {
			actionResult.actionResultJSON = actionResultJSON;
		}
		
		if(additionalInfo != null) {
			actionResult.additionalInfo = additionalInfo;
		}
	}

	/**
	 * With an IO, history goes to the IO's history object if one is set; without an IO, a fresh
	 * instance of the module's default history class is made through its no-argument constructor.
	 * Any exception is logged here, so history problems never escape fire's finally block.
	 */
	protected void handleActionHistory(VariableHolder bindings, Optional<WorkFlowOperationInfo.OperationDetail> operationDetail) {
		try {

			if(workFlowExecutionIO.isPresent()) {
				WorkFlowExecutionIO workFlowIO = workFlowExecutionIO.get();
				if(workFlowIO.getWorkFlowHistory().isPresent()) {
					workFlowIO.getWorkFlowHistory().get().handleHistoryForAction(entityID, actionDetail, isPersistHistory, actionResult, workFlowExecutionIO, operationDetail);
				}
			}
			else
			{
				if(module != null && WorkFlowConfig.getEntityDefaultConf(module).isPresent()) {
					Class<WorkFlowHistory> workFlowHistoryClass = WorkFlowConfig.getEntityDefaultConf(module).get().getWorkFlowHistoryClass();
					if(workFlowHistoryClass != null) {
						WorkFlowHistory wfHistoryObj = workFlowHistoryClass.newInstance();
						wfHistoryObj.handleHistoryForAction(entityID, actionDetail, isPersistHistory, actionResult, workFlowExecutionIO, operationDetail);
					}
				}
			}
			
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception occured while handling history for action "+actionDetail, e);
		}
	}
	
	/**
	 * orElseGet builds info only when none is held. With no IO it returns null and the field stays
	 * empty. When the request carries a transient object, its internal event and operation chain
	 * go into the new info.
	 */
	protected WorkFlowOperationInfo constructWorkFlowOperationInfo() {
		return workFlowOperationInfo.orElseGet(() -> {
			
			WorkFlowOperationInfo info = null;
			
			if(workFlowExecutionIO.isPresent()) {
				
				APIRequest apiRequest = APIContext.getAPIRequest();
				
				WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
				
				WorkFlowExecutionIO workFlowIO = workFlowExecutionIO.get();
				
				if(workFlowTransObj != null) {
					info = new WorkFlowOperationInfo(workFlowIO.entityID, workFlowIO.currentEntityName, workFlowIO.entityOperation, workFlowTransObj.entityInternalEvent, workFlowTransObj.workFlowOperationInfoChain);
				}
				else {
					info = new WorkFlowOperationInfo(workFlowIO.entityID, workFlowIO.currentEntityName, workFlowIO.entityOperation);
				}
				
				
				if(apiRequest != null && apiRequest.convenienceOperationName != null) {
					info.setAPIConvenienceOperation(apiRequest.convenienceOperationName, apiRequest.convenienceOperationParam);
				}
				
				this.workFlowOperationInfo = Optional.of(info);
				
				// Storing it on the IO as well lets later dispatchers built from the same IO reuse
				// this info instead of making a new one.
				workFlowIO.setWorkFlowOperationInfo(workFlowOperationInfo);
			}
			
			return info;
			
		});
	}
	
	protected abstract void fireAction(EntityDOHolder entityDOHolder) throws Exception;
	
	public ActionResult getActionResult() {
		return actionResult;
	}
	
	protected boolean executeSequentially() {
		return false;
	}
	
	protected String getConfigNameForAction() {
		if(workFlowOperationInfo.isPresent() && actionDetail != null && actionDetail instanceof AbstractActionDetail ) {
			AbstractActionDetail abActionDetail = (AbstractActionDetail)actionDetail;
			return abActionDetail.getActionEntityName();
		}
		// Without operation info or an AbstractActionDetail the name is the current time in
		// milliseconds, so it differs from call to call.
		return String.valueOf(System.currentTimeMillis());
	}
	
	protected String getOngoingWorkflowInfo() {
		// Empty string when there is no operation info, so the log line in fire carries nothing
		// extra.
		return workFlowOperationInfo.isPresent() ? " ~~~ "+workFlowOperationInfo.get().getOnGoingWorkFlowOperationsAsString() : "";
	}
}
