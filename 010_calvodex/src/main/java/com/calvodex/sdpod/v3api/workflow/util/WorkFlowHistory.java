/*
 * Collects workflow history entries for an entity while business rules, custom triggers,
 * flow-builder workflows and their actions run, and writes them as rows of the entity's history
 * table. handleHistoryForAction and handleHistoryForWorkFlow copy the execution context into
 * instance fields, then route to per-action handlers that build a JSON description and queue it
 * through addToHistory. Queued entries go to historyRows for direct writing or, when they carry a
 * merge function, to accumulatedHistoryEntries. constructHistoryDO turns a list into a DataObject,
 * merging such entries by operation name first. One instance keeps state across calls: the context
 * fields must be set before any handler runs, and a queue is emptied whenever a DataObject is
 * built from it.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.ApprovalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.SDPActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowHistory {
	
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowHistory.class.getSimpleName());

	/**
	 * ID written into the history foreign-key column; when null, constructHistoryDO reads it from
	 * the entity DataObject instead. NEGATE history is only recorded when it is set.
	 */
	Long entityID = null;
	/**
	 * Entity whose history table, history-diff table and foreign-key column receive the rows;
	 * constructHistoryDO needs it set.
	 */
	Entity entity = null;
	/**
	 * Context of the action being recorded, copied in by handleHistoryForAction and read by every
	 * handler; each call overwrites it.
	 */
	ActionDetail actionDetail;
	ActionResult actionResult;
	WorkFlowConfig.WorkFlowType workFlowType;
	/**
	 * Empty when an action is recorded without a workflow run; most handlers then record nothing.
	 */
	Optional<WorkFlowExecutionIO> workFlowExecutionIO;

	Optional<WorkFlowOperationInfo.OperationDetail> operationDetail;
	
	/**
	 * Set per action call; when true, the queued direct rows are written right after the handler
	 * runs.
	 */
	boolean persistHistory;

	/**
	 * Owner recorded for most action entries: the workflow invoker when an execution context
	 * exists, otherwise the current user.
	 */
	Long userID = null;
	
	/**
	 * Entries written as they are by persistHistoryEntries or constructHistoryDO(entityDO).
	 */
	ArrayList<WorkFlowHistoryDetail> historyRows = new ArrayList<>();
	
	/**
	 * Entries carrying a merge function, written only through persistAccumulatedHistoryEntries, so
	 * that entries of one operation collapse into a single row.
	 */
	ArrayList<WorkFlowHistoryDetail> accumulatedHistoryEntries = new ArrayList<>();
	
	/**
	 * Set when history is recorded for a sub entity; it lifts the early exit on deletes and adds a
	 * sub-entity id detail to descriptions.
	 */
	String extended_module = null;
	/**
	 * Sub-entity id; when it is null at recording time, descriptions are parked in
	 * historyJsonToUpdate until the id can be read from the entity DataObject.
	 */
	Long extendedEntityID = null;
	/**
	 * Descriptions still waiting for the sub-entity id; updateExtendedEntityIDToHistoryJSON fills
	 * them and resets the list.
	 */
	protected List<JSONObject> historyJsonToUpdate = new ArrayList<>();
	
	public void setExtendedModule(String extended_module) {
		this.extended_module = extended_module;
	}
	
	public String getExtendedModule() {
		return this.extended_module;
	}
	
	public void setExtendedEntityID(Long entityID) {
		this.extendedEntityID = entityID;
	}
	
	public void setEntityID(Long entityID) {
		this.entityID = entityID;
	}
	
	public Entity getEntity() {
		return this.entity;
	}

	public void setEntity(Entity entity) {
		this.entity = entity;
	}
	
	/**
	 * Entry point for one action's outcome: stores the context in fields, resolves the owner,
	 * routes to the handler for the action type and, if requested, writes the queued rows. Any
	 * exception is logged and swallowed, so a history failure never reaches the caller.
	 */
	@SuppressWarnings("unchecked")
	public void handleHistoryForAction(Long entityID, ActionDetail actionDetail, 
			boolean persistHistory, ActionResult actionResult, Optional<WorkFlowExecutionIO> workFlowExecutionIO, 
			Optional<WorkFlowOperationInfo.OperationDetail> workFlowOperationDetail) {
		this.workFlowExecutionIO = workFlowExecutionIO;
		this.actionDetail = actionDetail;
		this.operationDetail = workFlowOperationDetail;
		this.actionResult = actionResult;
		this.persistHistory = persistHistory;
		try {
			if(workFlowExecutionIO.isPresent()) {
				userID = workFlowExecutionIO.get().workFlowInvokerUserID;
				workFlowType = workFlowExecutionIO.get().workFlowType;
				// Deletes produce no history unless the operation came through a convenience API
				// name or a sub entity is involved; the check reads the operation info without
				// testing whether it is present.
				if (workFlowExecutionIO.get().entityOperation == EntityOperation.DELETE
						&& workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getAPIConvenienceOperationName() == null && extended_module == null) {
					return;
				}
			} else {
				// Without an execution context the owner is the current user, and workFlowType
				// keeps whatever value an earlier call left in it.
				userID = ServiceDeskUtil.getInstance().getUserId();
			}
			// With no action detail, only a failed flow-builder run is recorded, as a transition
			// or status change failure.
			if(actionDetail != null) {
				switch(actionDetail.getActionType()) {
				case NOTIFICATION:
					handleNotificationHistory();
					break;
				// These four action types share one handler that reports the results returned by
				// the external code.
				case EXECUTE_CLASS:
				case SCRIPT:
				case CUSTOM_FUNCTION:
				case WEBHOOK:
					handleExternalActionHistory(actionDetail.getActionType());
					break;
				case NEGATE:
					handleNegateActionHistory();
					break;
				case TIMER:
					handleTimerHistory();
					break;
				case AIAGENT:
					handleAIAgentHistory();
					break;
				case SDP_ACTION:
					handleSDPActionHistory();
					break;
				case APPROVAL_ACTION:
					handleApprovalActionHistory();
					break;
				default: break;
				}
			} else if (actionResult.isActionFailed && workFlowExecutionIO.isPresent() && 
				workFlowExecutionIO.get().workFlowType == WorkFlowConfig.WorkFlowType.FLOW_BUILDER) {
				handleWorkflowBuilderFailureHistory();
		    }
			// Only historyRows are written here; timer entries queued for merging stay in
			// accumulatedHistoryEntries until persistAccumulatedHistoryEntries runs.
			if(this.persistHistory) {
				persistHistoryEntries(null);
			}
		} catch(Exception e) {
			WF_LOGGER.logSevere("Exception occurred while storing history. Action detail - "+actionDetail+"\naction result - "+actionResult+"\n", e);
		}
	}
	
	/**
	 * Records only failed approval actions in custom triggers, with the action name and the
	 * failure message as the reason; successes and other workflow types add nothing.
	 */
	protected void handleApprovalActionHistory() {
		if(workFlowType == WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER && actionResult.isActionFailed) {
			ApprovalActionDispatcher.ApprovalActionDetail approvalActionDetail = (ApprovalActionDispatcher.ApprovalActionDetail)actionDetail;
			JSONObject historyDescriptionJSON = getNewHistoryJSON(workFlowType, actionDetail.getActionType());
			populateActionExecutedFromHistoryEntry(historyDescriptionJSON, workFlowType);
			appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.request.externalaction.autoaction.actionname", null, approvalActionDetail.getName());
			appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", "sdp.common.failed");
			appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.request.edit.reason", null, actionResult.actionResultMessage);
			// The owner is the workflow invoker taken straight from the execution context, so that
			// context must be present here.
			addToHistory(workFlowExecutionIO.get().workFlowInvokerUserID, System.currentTimeMillis(), getHistoryOperationName(actionDetail.getActionType()), historyDescriptionJSON);
		}
	}

	/**
	 * Records which business rules or custom triggers were applied, and changes to flow-builder
	 * workflow association, for one workflow run, then writes the rows if the run asks for it.
	 * Exceptions are logged, not thrown.
	 */
	@SuppressWarnings("unchecked")
	public void handleHistoryForWorkFlow(WorkFlowExecutionIO workFlowExecutionIO, WorkFlowOperationInfo workFlowOperationInfo) {
		this.workFlowExecutionIO = Optional.ofNullable(workFlowExecutionIO);
		userID = workFlowExecutionIO.loginUserID;
		EntityBeanObject newBean=(EntityBeanObject)workFlowExecutionIO.bindings.getNewEntityObject();
		EntityBeanObject oldBean=(EntityBeanObject)workFlowExecutionIO.bindings.getOldEntityObject();
		// The transient object is read from the current API request before the null check; the
		// flow-builder branch uses it to spot dissociate operations.
		WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if(workFlowOperationInfo == null) {
			return;
		}
		try {
			if(workFlowExecutionIO.entityOperation == EntityOperation.DELETE && workFlowOperationInfo.getAPIConvenienceOperationName() == null && extended_module == null) {
				return;
			}
			
			workFlowType = workFlowExecutionIO.workFlowType;
			// Rule names are gathered into ruleNames, and business rules whose template change
			// failed are gathered into templateChangeFailureRules.
			if (workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES || workFlowType == WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER) {
				JSONArray ruleNames = new JSONArray();
				// Each applied stack holds the operation chain of one applied operation, bottom
				// first. Only stacks whose top entry belongs to this workflow type and that hold
				// more than that top entry are examined.
				Iterator<Stack<WorkFlowOperationInfo.OperationDetail>> appliedWorkFlowStackIter = workFlowOperationInfo.getAppliedWorkFlowOperationsIterator();
				HashSet<Long> appliedRuleIds = new HashSet<Long>();
				int operationalStackSize;
				WorkFlowOperationInfo.OperationDetail opDetail;
				StringBuilder templateChangeFailureRules = new StringBuilder();
				while(appliedWorkFlowStackIter.hasNext()) {
					Stack<WorkFlowOperationInfo.OperationDetail> operationDetailStack = appliedWorkFlowStackIter.next();
					if(!operationDetailStack.isEmpty() && operationDetailStack.peek().getWorkFlowType().equals(workFlowType) && operationDetailStack.size() > 1) {
						String ruleDetail = null;
						String ruleGroup = null;
						operationalStackSize = operationDetailStack.size();
						// Walks from the bottom: a RULE_LIST entry supplies the group name, and
						// the first RULE entry ends the scan, so each stack contributes at most
						// one rule.
						for(int i=0; i<operationalStackSize; i++) {
							if(operationDetailStack.get(i).getWorkFlowType().equals(workFlowType)) {
								if(WorkFlowConfig.ActionType.RULE_LIST.equals(WorkFlowConfig.ActionType.getValueForString(operationDetailStack.get(i).getOperationType()))) {
									opDetail = operationDetailStack.get(i);
									ruleGroup = opDetail.getOperationName();
								}
								if(WorkFlowConfig.ActionType.RULE.equals(WorkFlowConfig.ActionType.getValueForString(operationDetailStack.get(i).getOperationType()))) {
									opDetail = operationDetailStack.get(i);
									// Rule identifiers are de-duplicated across stacks. For a
									// repeated rule ruleDetail stays null, so the rule is neither
									// listed again nor checked for template failures. Example:
									// rule Assign in group G gives the text Assign (G).
									if(!appliedRuleIds.contains((Long)opDetail.getOperationIdentifier())) {
										appliedRuleIds.add((Long)opDetail.getOperationIdentifier());
										ruleDetail=opDetail.getOperationName()+(ruleGroup!=null?" ("+ruleGroup+")":"");
										ruleNames.put(ruleDetail);
									}
									break;
								}
							}
						}
						// For business rules, a field update in the same stack whose
						// FIELD_UPDATE_FAILURES info has a template key marks the rule as one
						// whose template change failed. Such rules are joined with commas into a
						// warning.
						if(ruleDetail != null && workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES) {
							Optional fieldUpdateFailure = operationDetailStack.stream().filter(opDetail1 -> {
								if(opDetail1.getOperationType().equals(WorkFlowConfig.ActionType.FIELD_UPDATE.toString()) && opDetail1.getOperationResult().additionalInfo.containsKey("FIELD_UPDATE_FAILURES")) {
									JSONObject failureFields = (JSONObject) opDetail1.getOperationResult().additionalInfo.get("FIELD_UPDATE_FAILURES");
									return failureFields.has("template");
								}
								return false;
							}).findAny();
							if(fieldUpdateFailure.isPresent()) {
								if(templateChangeFailureRules.length() > 0) {
									templateChangeFailureRules.append(",");
								}
								templateChangeFailureRules.append(ruleDetail);
							}
						}
					}
				}
				// Only a non-empty rule list creates an entry, and its operation name depends on
				// the workflow type.
				if(ruleNames.length() != 0) {
					String operationName = workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES ? "WORKFLOW_APPLIED_BUSINESS_RULE" :
										   "WORKFLOW_APPLIED_CUSTOM_TRIGGER";
					JSONObject historyJSON = new JSONObject();
					appendInternalEventAsOperation(workFlowOperationInfo, historyJSON);
					// For sub entities the workflow label carries the current entity's display
					// name, with a suffix key chosen by the workflow type.
					if(extended_module != null) {
						if (workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES) {
							appendToHistoryDescriptionJSON(historyJSON, "common.workflow.label", "business.rules.suffix", new JSONArray().put(Entity.getByName(workFlowExecutionIO.currentEntityName).getDisplayValue()));
						} else if (workFlowType == WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER) {
							appendToHistoryDescriptionJSON(historyJSON, "common.workflow.label", "custom.triggers.suffix", new JSONArray().put(Entity.getByName(workFlowExecutionIO.currentEntityName).getDisplayValue()));
						}
					}
					appendToHistoryDescriptionJSON(historyJSON, "sdp.requests.fieldFormRules.listview.rules", null, ruleNames);
					// Without a sub-entity id yet, the description is parked so the id can be
					// filled in when the DataObject is built.
					if (this.extended_module != null) {
						if(this.extendedEntityID != null) {
							appendToHistoryDescriptionJSON(historyJSON, "sub.entity.id", null, "#" + this.extendedEntityID);
						} else {
							historyJsonToUpdate.add(historyJSON);
						}
					}
					if (templateChangeFailureRules.length() > 0) {
						appendToHistoryDescriptionJSON(historyJSON, "sdp.common.warning", "br.template.update.failure", templateChangeFailureRules.toString());
					}
					WF_LOGGER.log("Workflow - " + operationName + " , Rules executed - " + ruleNames);
					addToHistory(workFlowExecutionIO.workFlowInvokerUserID,System.currentTimeMillis(),operationName,historyJSON);
				}
			}
			// Flow-builder association history is recorded only for post-database invocations, by
			// comparing the workflow reference on the old and new beans.
			if(workFlowType == WorkFlowConfig.WorkFlowType.FLOW_BUILDER &&
					workFlowExecutionIO.invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB) {
				JSONObject historyJSON = new JSONObject();
				workFlowExecutionIO.getWorkFlowOperationInfo().get().getWorkFlowAdditionalInfo();
				String operationName = null;
				String workflowConvOp = workFlowTransientObject.getWorkflowConvOperation();
				// Convenience operations such as dissociate are attributed to the logged-in user;
				// other changes are attributed to the workflow invoker.
				Long operationOwnerID = workflowConvOp != null ? workFlowExecutionIO.loginUserID : workFlowExecutionIO.workFlowInvokerUserID;
				// Each id is null when its bean is missing or has no workflow reference.
				Long oldWorkflowID = (oldBean != null && !oldBean.isNull("workflow")) ? oldBean.getEntityBeanObject("workflow").getId() : null;
				Long newWorkflowID = (newBean != null && !newBean.isNull("workflow")) ? newBean.getEntityBeanObject("workflow").getId() : null;
				String wfName = null;
				if (newWorkflowID!=null && !newBean.getEntityBeanObject("workflow").isNull("name")) {
					wfName = newBean.getEntityBeanObject("workflow").getString("name");
				}
				// In a requester context the bean may lack the workflow or its name, so both are
				// looked up from the stored entity and from the flow-builder partial data.
				boolean isRequester = !ServiceDeskUtil.getInstance().isTechnicianInAPIContext();
				if (isRequester && (newWorkflowID == null || wfName == null )) {
					if (newWorkflowID == null ) {
						newWorkflowID = ((FlowBuilderUtil)(FlowBuilderUtil.getInstance(workFlowExecutionIO.currentEntityName).get())).getWorkFlowIdFromEntity(workFlowExecutionIO.entityID);
					}
					if ( newWorkflowID != null ){
						JSONObject partialData = FlowBuilderUtil.getFlowBuilderPartialData(newWorkflowID);
						if ( partialData != null && !partialData.isNull("name") ){
							wfName = partialData.getString("name");
						}
					}
				}
				// Three outcomes. A workflow that appears on add, or where none was before, is
				// applied. One that disappears, or a dissociate trigger, is dissociated. An update
				// that swaps one workflow for another is modified, with before and after names. If
				// none matches, no entry is added.
				if ((EntityOperation.ADD.equals(workFlowOperationInfo.getApiEntityOperation()) || oldWorkflowID == null) && newWorkflowID != null) {
					// associate_workflow
					appendToHistoryDescriptionJSON(historyJSON, "common.workflow.label", null, new JSONArray().put(wfName));
					operationName = "WORKFLOW_APPLIED_FLOW_BUILDER";
				} else if ((workFlowTransientObject.isFromTriggerWorkflow() && "dissociate_workflow".equalsIgnoreCase(workflowConvOp))
						|| (oldWorkflowID != null && newWorkflowID == null)) {
					String workflowName = oldBean.getEntityBeanObject("workflow").getString("name");
					appendToHistoryDescriptionJSON(historyJSON, "common.workflow.label", null, new JSONArray().put(workflowName));
					operationName = "WORKFLOW_DISSOCIATED_FLOW_BUILDER";
				} else if(EntityOperation.UPDATE.equals(workFlowOperationInfo.getApiEntityOperation()) && !Objects.equals(oldWorkflowID, newWorkflowID)) {
					String oldWorkflowName = oldBean.getEntityBeanObject("workflow").getString("name");
					String newWorkflowName = newBean.getEntityBeanObject("workflow").getString("name");
					operationName = "WORKFLOW_MODIFIED_FLOW_BUILDER";
					appendToHistoryDescriptionJSON(historyJSON, "common.beforemodification", oldWorkflowName);	
					appendToHistoryDescriptionJSON(historyJSON, "common.aftermodification", newWorkflowName);
				}
				if(operationName != null) {
					addToHistory(operationOwnerID, System.currentTimeMillis(), operationName, historyJSON);
				}
			}
			// The write flag here comes from the execution context, not from the persistHistory
			// field.
			if(workFlowExecutionIO.persistHistory) {
				persistHistoryEntries(null);
			}
		} catch(Exception e) {
			WF_LOGGER.logSevere("Exception occurred while handling workflow history \n", e);
		}
	}
	
	/**
	 * Writes historyRows with one add call. entityDO supplies the entity id when entityID is
	 * unset, and the sub-entity id for parked descriptions. Errors are logged; the builder clears
	 * the rows even when nothing is written.
	 */
	public void persistHistoryEntries(DataObject entityDO) {
		if(!historyRows.isEmpty()) {
			try {
				DataObject historyDO = constructHistoryDO(entityDO, historyRows);
				if(historyDO != null) {
					// historyRows is replaced only after a successful add, though the builder has
					// already cleared the old list.
					DataAccessUtil.getInstance().add(historyDO);
					historyRows = new ArrayList<>();
				}
			} catch (Exception e) {
				WF_LOGGER.logSevere("Error while persisting history entries\n", e);
			}
		}
	}
	
	/**
	 * Builds a DataObject from the merge-pending entries and adds it only when the run's
	 * persistHistory is set; the builder clears the list in either case. With a null entityDO,
	 * entityID must already be set.
	 */
	public void persistAccumulatedHistoryEntries(WorkFlowExecutionIO workFlowExecutionIO) {
		if(!accumulatedHistoryEntries.isEmpty()) {
			try {
				DataObject historyDO = constructHistoryDO(null, accumulatedHistoryEntries);
				if(workFlowExecutionIO.persistHistory && historyDO != null) {
					DataAccessUtil.getInstance().add(historyDO);
					accumulatedHistoryEntries = new ArrayList<>();
				}
			} catch (Exception e) {
				WF_LOGGER.logSevere("Error while persisting accumulated history entries\n", e);
			}
		}
	}

	
	/**
	 * Records only failed AI agent actions that carry a message, so the result is always the
	 * failed key and the message is always appended. Each such failure also goes to the system
	 * log.
	 */
	protected void handleAIAgentHistory() {
		if ( workFlowExecutionIO.isPresent() ) {
			if (actionResult.isActionFailed && actionResult.actionResultMessage!= null && !actionResult.actionResultMessage.isEmpty()) {
				JSONObject historyDescriptionJSON = getNewHistoryJSON(workFlowType, WorkFlowConfig.ActionType.AIAGENT);
				populateActionExecutedFromHistoryEntry(historyDescriptionJSON, workFlowType);
				String resultKey = "sdp.common."+(actionResult.isActionFailed?"failed":"success");
				appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", resultKey);
				if(actionResult.actionResultMessage != null) {
					appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", actionResult.actionResultMessage);
				}
				addToHistory(userID, System.currentTimeMillis(), getHistoryOperationName(WorkFlowConfig.ActionType.AIAGENT), historyDescriptionJSON);
				if(actionResult.isActionFailed) {
					populateSystemLog("AIAgent action failure.", historyDescriptionJSON);
				}
			}
		}
	}

	/**
	 * Reports what external code returned for script, class, custom function and webhook actions.
	 * An entry is made only when the result JSON is non-empty or the workflow is a custom menu;
	 * custom-menu runs without results get only the event and automation details.
	 */
	@SuppressWarnings("unchecked")
	protected void handleExternalActionHistory(WorkFlowConfig.ActionType actionType) throws Exception {
		if(workFlowExecutionIO.isPresent()) {
			JSONObject historyDescriptionJSON = getNewHistoryJSON(workFlowType, actionType);
			if((actionResult.actionResultJSON != null  && actionResult.actionResultJSON.length() > 0) 
					|| WorkFlowConfig.WorkFlowType.CUSTOM_MENU.equals(workFlowType)) {
				boolean actionFailure = false;
				if (workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent()) {
					appendInternalEventAsOperation(workFlowExecutionIO.get().getWorkFlowOperationInfo().get(), historyDescriptionJSON);
				}
				populateActionExecutedFromHistoryEntry(historyDescriptionJSON, workFlowType);
				if(actionResult.actionResultJSON != null  && actionResult.actionResultJSON.length() > 0) {
					JSONObject returnJSON = actionResult.actionResultJSON;
					// Return operations are actions the external code asked to run; the first
					// failed one decides how the failure is reported.
					List<Pair<String,ActionResult>> returnOperationsList = (List<Pair<String,ActionResult>>)actionResult.additionalInfo.get("RETURN_OPERATION_RESULTS");
					Optional<Pair<String,ActionResult>> failedOperation = returnOperationsList != null ? returnOperationsList.stream().filter(pair -> pair.getRight().isActionFailed).findFirst() : Optional.empty();
					// Without a failed return operation, an explicit success in the result key
					// adds the success label. A failed action or a failure result adds the failed
					// label and flags a system log entry. Any other result value adds no result
					// line.
					if(!failedOperation.isPresent()) {
						if(!actionResult.isActionFailed && !"failure".equalsIgnoreCase(returnJSON.optString("result"))) {
							if("success".equalsIgnoreCase(returnJSON.optString("result"))) {
								appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", "sdp.common.success");
							}
						} else {
							appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", "sdp.common.failed");
							actionFailure = true ;
						}
					}
					if(actionResult.actionResultMessage != null && !actionResult.actionResultMessage.isEmpty()) {
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", actionResult.actionResultMessage);
					}
					// A failed return operation always marks the action as failed and names that
					// operation under the result.
					if(failedOperation.isPresent()) {
						actionFailure = true;
						String returnOperationName = failedOperation.get().getLeft();
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", "return.operation.failure", returnOperationName);
						ActionResult returnoperationResult = failedOperation.get().getRight();
						// For post-database internal API or notification return operations, or
						// when the failure has no message, the error text is shown only if the
						// stored exception is an InvocationTargetException and a message exists.
						// Other return operations always show their message.
						if( (this.workFlowExecutionIO.get().invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB && (returnOperationName.equalsIgnoreCase("INTERNAL_API_CALL") || returnOperationName.equalsIgnoreCase(WorkFlowConfig.ExternalActionReturnOperationType.NOTIFICATION.toString()) ) ) || 
							 failedOperation.get().getRight().actionResultMessage == null) {
							if(returnoperationResult.additionalInfo != null && returnoperationResult.additionalInfo.containsKey("RETURN_OPERATION_EXCEPTION")) {									
								Exception returnOperationException = (Exception)returnoperationResult.additionalInfo.get("RETURN_OPERATION_EXCEPTION");
								if(returnOperationException != null && returnOperationException.getClass().getSimpleName().equals("InvocationTargetException") && failedOperation.get().getRight().actionResultMessage != null ) {
									appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.common.error", failedOperation.get().getRight().actionResultMessage);
								}
							}
						} else {//for other action and entity API operations show the actionResultMessage.
							appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.common.error", failedOperation.get().getRight().actionResultMessage);
						}
					}
				}
				String scriptOperationName = getHistoryOperationName(actionType);
				addToHistory(userID,System.currentTimeMillis(),scriptOperationName,historyDescriptionJSON);
				// System log entries are written only for failures, after the history entry is
				// queued.
				if (actionFailure) {
					populateSystemLog("External action failure.", historyDescriptionJSON);
				}
			}
		}
	}

	/**
	 * Records e-mail or SMS notification outcomes. It runs when the action failed, returned result
	 * data, or was not scheduled, and it skips cases flagged as having an empty e-mail address. An
	 * entry is made only when the result JSON is non-empty.
	 */
	@SuppressWarnings("unchecked")
	protected void handleNotificationHistory() throws Exception {
		WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail = (WorkFlowNotificationActionDispatcher.NotificationActionDetail) actionDetail;
		if((actionResult != null && ( actionResult.isActionFailed || (actionResult.actionResultJSON != null && actionResult.actionResultJSON.length() > 0))) 
				|| !notificationActionDetail.isExecuteInSchedule() )
		{
			if((!actionResult.additionalInfo.containsKey("empty_email_address")) || !(actionResult.additionalInfo.get("empty_email_address").equals(true))) {
				JSONObject resultJSON = (actionResult != null && actionResult.actionResultJSON != null)? actionResult.actionResultJSON:new JSONObject();
				if(resultJSON.length() > 0) {
					JSONObject historyDescriptionJSON = getNewHistoryJSON(workFlowType, WorkFlowConfig.ActionType.NOTIFICATION);
					if (workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent()) {
						appendInternalEventAsOperation(workFlowExecutionIO.get().getWorkFlowOperationInfo().get(), historyDescriptionJSON);
					}
					populateActionExecutedFromHistoryEntry(historyDescriptionJSON, workFlowType);
					// An error code in the result selects the message key, and the code itself is
					// also kept in the description. Codes without their own case get the generic
					// send-failure message.
					if(resultJSON.has("NOTIFICATION_ERROR_CODE")) {
						Integer notificationErrorCode = resultJSON.getInt("NOTIFICATION_ERROR_CODE");
						historyDescriptionJSON.put("NOTIFICATION_ERROR_CODE", notificationErrorCode.toString());
						switch(notificationErrorCode){
							// For 18013 the template and the recipients are listed; CC recipients
							// are appended to the To list, so To T and CC C become T, C.
							case 18013:
								String notification_template = resultJSON.optString("notification_template");
								String toAddress = resultJSON.optString("NOTIFICATION_SENT_TO");
								String ccAddress = resultJSON.optString("NOTIFICATION_SENT_CC");
								if(ccAddress != null && !ccAddress.isEmpty() ) {
									toAddress += ", "+ccAddress;
								}
								appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "notification.template.mail.failure", new JSONArray().put(notification_template).put(toAddress));
								break;
							// 18020 names only the template; 18016 adds a fixed message without
							// parameters.
							case 18020:
								appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "notification.template.mail.failure.no.address", new JSONArray().put(resultJSON.optString("notification_template")));
								break;
							case 18016:
								appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "populate.notification.failure");
								break;
							default:
								appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message","sdp.common.sendemail.failuremsg");
								break;
						}
					} else {
						// Success lists the template name and the recipients, joined the same way
						// as in the failure case.
						String notification_template = resultJSON.optString("notification_template");
						String toAddress = resultJSON.optString("NOTIFICATION_SENT_TO");
						String ccAddress = resultJSON.optString("NOTIFICATION_SENT_CC");
						if(ccAddress != null && !ccAddress.isEmpty() ) {
							toAddress += ", "+ccAddress;
						}
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "notification.template.mail.success", new JSONArray().put(notification_template).put(toAddress));
					}
					addToHistory(userID,System.currentTimeMillis(),getHistoryOperationName(WorkFlowConfig.ActionType.NOTIFICATION),historyDescriptionJSON);
				}
			}
		}
	}
	
	/**
	 * Records a negate action with its message as the reason. It needs entityID and the operation
	 * info; otherwise nothing is added.
	 */
	protected void handleNegateActionHistory() throws Exception {
		if(entityID != null && workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent()) {
			JSONObject negateHistoryDescription = getNewHistoryJSON(workFlowType, WorkFlowConfig.ActionType.NEGATE);
			appendInternalEventAsOperation(workFlowExecutionIO.get().getWorkFlowOperationInfo().get(), negateHistoryDescription);
			populateActionExecutedFromHistoryEntry(negateHistoryDescription, workFlowType);
			appendToHistoryDescriptionJSON(negateHistoryDescription, "sdp.request.edit.reason", null, actionResult.actionResultMessage);
			addToHistory(userID,System.currentTimeMillis(),getHistoryOperationName(WorkFlowConfig.ActionType.NEGATE),negateHistoryDescription);
		}
	}

	/**
	 * Records a failed flow-builder transition or status change from the ACTION_INFO_JSON entry,
	 * which must be present. It needs an internal event on the operation info, uses the NEGATE
	 * operation name and always writes a system log entry.
	 */
	@SuppressWarnings("unchecked")
	protected void handleWorkflowBuilderFailureHistory() throws Exception {
		if(workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent() && 
				workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().isPresent()) {
			// No action type is stored, since this entry stems from the workflow run itself.
			JSONObject historyDescriptionJSON = getNewHistoryJSON(workFlowType, null);
			if (workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent()) {
				appendInternalEventAsOperation(workFlowExecutionIO.get().getWorkFlowOperationInfo().get(), historyDescriptionJSON);
			}
			String actionValKey = null;
			JSONArray actionValParams = new JSONArray();
			
			JSONObject actionInfo = (JSONObject) actionResult.additionalInfo.get("ACTION_INFO_JSON");
			String sourceStatusName = actionInfo.optString("source_node");
			String targetStatusName = actionInfo.optString("target_node");
			
			// An executed transition name selects the transition-failed key; otherwise differing
			// source and target nodes select the status-change key. Both keys get source and
			// target as parameters.
			if (actionInfo.has("EXECUTED_TRANSITION_NAME") && !actionInfo.isNull("EXECUTED_TRANSITION_NAME")) {
				actionValKey = "request.history.transition.failed";
				actionValParams.put(sourceStatusName).put(targetStatusName);
			}
			else if(sourceStatusName != null && !sourceStatusName.equals(targetStatusName)) {
				actionValKey = "request.history.status.change.failed";
				actionValParams.put(sourceStatusName).put(targetStatusName);
			}
			
			appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", actionValKey, actionValParams);
			
			// The reason key and its optional parameters both come from additional info.
			if (actionResult.additionalInfo.containsKey("LIFE_CYCLE_FAILURE_REASON")) {
				JSONArray reasonParamsJSONArr = null;
				if (actionResult.additionalInfo.containsKey("LIFE_CYCLE_FAILURE_REASON_PARAMS")) {
					reasonParamsJSONArr = (JSONArray) actionResult.additionalInfo.get("LIFE_CYCLE_FAILURE_REASON_PARAMS");
				}
				appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.request.edit.reason", (String) actionResult.additionalInfo.get("LIFE_CYCLE_FAILURE_REASON"), reasonParamsJSONArr);
			}
			
			addToHistory(workFlowExecutionIO.get().workFlowInvokerUserID, System.currentTimeMillis(), getHistoryOperationName(WorkFlowConfig.ActionType.NEGATE), historyDescriptionJSON);
			populateSystemLog("Transition failure.", historyDescriptionJSON);
		}
	}
	
	/**
	 * Records timer actions, except on deletes. Failures get an entry naming the timer. Successes
	 * are recorded only for executed stages, repeats, starts and clears, as reported through the
	 * ACTION RESULT info.
	 */
	@SuppressWarnings("unchecked")
	protected void handleTimerHistory() throws Exception {
		if (workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().entityOperation != EntityOperation.DELETE) {
			JSONObject historyDescriptionJSON = getNewHistoryJSON(workFlowType, WorkFlowConfig.ActionType.TIMER);
			// Failure entries are queued directly rather than merged, and name the timer through
			// its action data.
			if (actionResult.isActionFailed) {
				String scriptOperationName = getHistoryOperationName(WorkFlowConfig.ActionType.TIMER);
				appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.action", "invoked.from.timer", ((TimerActionDispatcher.TimerExecutionDetail)actionDetail).getTimerActionData(workFlowExecutionIO.get()).getName());
				appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", "sdp.admin.scriptaction.failure");
				if (actionResult.actionResultMessage != null && !actionResult.actionResultMessage.isEmpty()) {
					appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", actionResult.actionResultMessage);
				}
				addToHistory(userID, System.currentTimeMillis(), scriptOperationName, historyDescriptionJSON);
			} else {
				if(actionResult.additionalInfo.containsKey("ACTION RESULT")) {
					TimerActionDispatcher.TimerExecutionDetail timerDetail = (TimerActionDispatcher.TimerExecutionDetail)actionDetail;
					TimerActionDispatcher.TimerActionResult timerResult = (TimerActionDispatcher.TimerActionResult)actionResult.additionalInfo.get("ACTION RESULT");
					if(timerResult == TimerActionDispatcher.TimerActionResult.EXECUTED_STAGE || timerResult == TimerActionDispatcher.TimerActionResult.STARTED ||
							timerResult == TimerActionDispatcher.TimerActionResult.CLEARED || timerResult == TimerActionDispatcher.TimerActionResult.REPEATED) {
						// Starts and clears are queued for merging, so several timers started or
						// cleared in one run end up in one row.
						boolean accumulateHistory = false;
						if (workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent()) {
							appendInternalEventAsOperation(workFlowExecutionIO.get().getWorkFlowOperationInfo().get(), historyDescriptionJSON);
						}
						populateActionExecutedFromHistoryEntry(historyDescriptionJSON, workFlowType);
						
						// actionDetail must be a TimerExecutionDetail; its action data gives the
						// name shown in every timer entry.
						String timerName = timerDetail.getTimerActionData(workFlowExecutionIO.get()).getName();
						WF_LOGGER.log("Timer details - Name - "+ timerName +" Operation - "+timerResult);
						switch (timerResult) {
							case EXECUTED_STAGE:
							case REPEATED:
								// Executed stages are matched against the timer's configured
								// stages, and only stages found there with a cardinal number above
								// zero appear. Example: stage 1 named Escalate and unnamed stage 3
								// give 1 - Escalate, 3.
								List<TimerActionDispatcher.TimerStageData> executedStages = (List<TimerActionDispatcher.TimerStageData>)actionResult.additionalInfo.get("executed_stages");
								TimerActionDispatcher.TimerActionData timerActionData = timerDetail.getTimerActionData(workFlowExecutionIO.get());
								final StringBuilder executedStageStrBuilder = new StringBuilder("");
								for (TimerActionDispatcher.TimerStageData executedStage : executedStages) {
									Optional<TimerActionDispatcher.TimerStageData> stage = timerActionData.getTimerStage(executedStage.getStageID());
									if(stage.isPresent()) {
										Integer stageCardinalNumber = timerActionData.getStageCardinalNumber(executedStage.getStageID());
										if(stageCardinalNumber > 0) {
											if(executedStageStrBuilder.length() != 0) {
												executedStageStrBuilder.append(", ");
											}
											executedStageStrBuilder.append(stageCardinalNumber);
											String stageName = stage.get().getStageName();
											if (stageName != null && !stageName.isEmpty()) {
												executedStageStrBuilder.append(" - ");
												executedStageStrBuilder.append(stage.get().getStageName());
											}
										}
									}
								}
								// If no stage qualifies, the method returns without any entry.
								if(executedStageStrBuilder.length() != 0) {
									String actionMessageKey = timerResult.getHistoryKey();
									String reason = null;
									// A failed during-rules API call switches the message key and
									// may add a reason taken from the API result.
									if (actionResult.additionalInfo.containsKey("during_rules_api_result")) {
										InternalAPICallDetail.InternalAPICallResult apiCallResult = (InternalAPICallDetail.InternalAPICallResult)actionResult.additionalInfo.get("during_rules_api_result");
										if (apiCallResult != null && !apiCallResult.isAPICallSuccessfull()) {
											actionMessageKey = "timer.during.failed";
											String errorMessage = null;
											if (errorMessage == null && apiCallResult.getExceptionMessage() != null) {
												errorMessage = apiCallResult.getExceptionMessage();
											}
											
											// When the API result JSON is present, it replaces any
											// exception message as the reason.
											JSONObject resultJSON = apiCallResult.getApiResult().getResultJSON(apiCallResult.getApiRequest().operation);
											if (resultJSON != null) {
												errorMessage = resultJSON.toString();
												// The first message of the first error decides.
												// Negate codes switch to the stage-negated key and
												// the no-diff code restores the normal key, both
												// dropping the reason. 4012 uses a fixed key as the
												// reason; otherwise the message text, or the whole
												// message JSON, is used.
												if (apiCallResult.getApiResult().er != null && 
														apiCallResult.getApiResult().er.getMessages() != null && 
														apiCallResult.getApiResult().er.getMessages().get(0).getMessages() != null) {
													Message msg = apiCallResult.getApiResult().er.getMessages().get(0).getMessages().get(0);
													int errorCode = msg.getErrorCode();
													if (errorCode == 4510 || errorCode == APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode()) {
														actionMessageKey = "timer.stage.negated";
														errorMessage = null;
													} else if (errorCode == APICodes.CodeEnum.NO_DIFF_ABORT.getCode()) {
														actionMessageKey = timerResult.getHistoryKey();
														errorMessage = null;
													} else if (errorCode == 4012) {
														errorMessage = "common.mandatory.fields.notfilled";
													} else if (msg.getMessageJSON() != null) {
														if (!msg.getMessageJSON().isNull("message")) {
															errorMessage = msg.getMessageJSON().getString("message");
														} else {
															errorMessage = msg.getMessageJSON().toString();
														}
													}
												}
											}
											WF_LOGGER.logWarning("Error while applying during rules in timer using internal API call. Error : " + resultJSON);
											if (errorMessage != null) {
												// Reasons are cut to 500 characters plus an
												// ellipsis, so a 600-character message becomes 503
												// characters.
												if (errorMessage.length() > 500) {
													errorMessage = errorMessage.substring(0, 500) + "...";
												}
												reason = errorMessage;
											}
										}
									}
									// The stage list is the first parameter and the timer name the
									// second.
									JSONArray params = new JSONArray();
									params.put(executedStageStrBuilder.toString())
										.put(timerName);
									appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.action", actionMessageKey, params);
									if (reason != null) {
										appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.request.edit.reason", null, reason);
									}
									// Each boolean flag is checked with containsKey before it is
									// unboxed, and adds a warning or a message.
									if (actionResult.additionalInfo.containsKey("no_rule_in_stage") && (Boolean)actionResult.additionalInfo.get("no_rule_in_stage") == true) {
										appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.common.warning", "timer.no.rule.in.stage");
									}
									if (actionResult.additionalInfo.containsKey("is_timer_completed") && (Boolean)actionResult.additionalInfo.get("is_timer_completed") == true) {
										appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "timer.completed");
									}
									if(actionResult.additionalInfo.containsKey("is_timer_cleared") && (Boolean)actionResult.additionalInfo.get("is_timer_cleared") == true){
										appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "timer.cleared", timerName);
									}
								} else {
									return;
								}							
								break;
							case STARTED:
							case CLEARED:
								accumulateHistory = true;
								if(workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent()) {
									WorkFlowOperationInfo workFlowOperationInfo = workFlowExecutionIO.get().getWorkFlowOperationInfo().get();
									if(workFlowOperationInfo.getEntityInternalEvent().isPresent()) {
										EntityInternalEvent internalEvent = workFlowOperationInfo.getEntityInternalEvent().get();
										// A start or clear raised by the same timer's own stage
										// event is not recorded.
										if(internalEvent instanceof TimerActionDispatcher.TimerStageEvent && ((TimerActionDispatcher.TimerStageEvent)internalEvent).getTimerID().equals(timerDetail.getTimerActionData(workFlowExecutionIO.get()).getTimerID())) {
											return;
										}
									}
								}
								appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.action", timerResult.getHistoryKey(), timerName);
								if(actionResult.additionalInfo.containsKey("TIMER_CLEARED_ON_STAGE_EXECUTION") 
										&& (Boolean)actionResult.additionalInfo.get("TIMER_CLEARED_ON_STAGE_EXECUTION") == true){
									appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "timer.cleared.during.execution");
								}
								break;
							default:
								break;
						}
						String scriptOperationName = getHistoryOperationName(WorkFlowConfig.ActionType.TIMER);
						// Accumulated entries carry TIMERACCUMULATIONFUNCION, so that
						// constructHistoryDO can merge them by operation name.
						addToHistory(userID, System.currentTimeMillis(), scriptOperationName, historyDescriptionJSON, accumulateHistory?Optional.of(TIMERACCUMULATIONFUNCION):Optional.empty());
						
					}
				}
			}
		}
	}
	
	/**
	 * Adds the automation detail describing what ran, computed by WorkFlowRuleUtil from the action
	 * and its result. When there is no key, nothing is added and no sub-entity id is attached.
	 * Requires the execution context.
	 */
	protected void populateActionExecutedFromHistoryEntry(JSONObject historyDescriptionJSON, WorkFlowConfig.WorkFlowType workFlowType) {
		Pair<String, JSONArray> actionHistoryKeyValuePair = WorkFlowRuleUtil.getAutomatioHistoryKeyValueForAction(workFlowExecutionIO.get(), actionDetail, actionResult, this.extended_module);
		workFlowExecutionIO.get().bindings.getNewEntityObject();
		if (actionHistoryKeyValuePair != null && actionHistoryKeyValuePair.getKey() != null) {
			appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.automation", actionHistoryKeyValuePair.getLeft(), actionHistoryKeyValuePair.getRight());
			if (this.extended_module != null) {
				if (this.extendedEntityID != null) {
					appendToHistoryDescriptionJSON(historyDescriptionJSON, "sub.entity.id", null, "#" + extendedEntityID);
				} else {
					historyJsonToUpdate.add(historyDescriptionJSON);
				}
			}
		}
	}
	
	protected WorkFlowHistoryDetail addToHistory(Long operationOwnerID, Long operationTime, String operationName, JSONObject description) {
		return addToHistory(operationOwnerID, operationTime, operationName, description, Optional.empty());
	}

	/**
	 * Queues one entry: a present merge function routes it to accumulatedHistoryEntries, otherwise
	 * it goes to historyRows. The detail is returned so callers can adjust it; nothing is written
	 * to the database here.
	 */
	protected WorkFlowHistoryDetail addToHistory(Long operationOwnerID, Long operationTime, String operationName, JSONObject description, Optional<Function<List<WorkFlowHistoryDetail>, WorkFlowHistoryDetail>> accumulateFunction) {
		WorkFlowHistoryDetail detail = new WorkFlowHistoryDetail();
		detail.operationOwnerID = operationOwnerID;
		detail.operationTime = operationTime;
		detail.operationName = operationName;
		detail.description = description;
		
		if(accumulateFunction.isPresent()) {
			detail.accumulateHistoryFunction = accumulateFunction;
			accumulatedHistoryEntries.add(detail);
		} else {
			historyRows.add(detail);
		}
		return detail;
	}
	
	/**
	 * Every description starts with the workflow type and, when given, the action type;
	 * BUSINESS_RULES with NOTIFICATION gives workflow BUSINESS_RULES and action NOTIFICATION.
	 */
	protected JSONObject getNewHistoryJSON(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.ActionType actionType) {
		JSONObject historyJSON = new JSONObject().put("workflow", workFlowType.toString());
		if(actionType != null) {
			historyJSON.put("action", actionType.toString());
		}
		return historyJSON;
	}
	
	/**
	 * Maps an action type to the OPERATION value of the history row. Notifications split by mode.
	 * External actions become custom menu when the result JSON is null, or empty in a custom menu
	 * workflow. Unlisted types get WORKFLOW_ plus the upper-cased type name.
	 */
	public String getHistoryOperationName(WorkFlowConfig.ActionType actionType) {
		switch(actionType) {
			case NOTIFICATION:
				if(actionDetail instanceof WorkFlowNotificationActionDispatcher.NotificationActionDetail && ((WorkFlowNotificationActionDispatcher.NotificationActionDetail)actionDetail).getNotificationMode() == WorkFlowConfig.NotificationModeType.SMS) {
					return "WORKFLOW_SMS_NOTIFICATION";
				}
				return "WORKFLOW_E_MAIL_NOTIFICATION";
			case EXECUTE_CLASS:
			case SCRIPT:
			case CUSTOM_FUNCTION:
			case WEBHOOK:
				if(actionResult.actionResultJSON == null || (actionResult.actionResultJSON.length() == 0 && WorkFlowConfig.WorkFlowType.CUSTOM_MENU.equals(workFlowType))) {
					return "WORKFLOW_CUSTOM_MENU";
				}
				return "WORKFLOW_EXTERNAL_ACTION";
			case NEGATE: return "WORKFLOW_NEGATE";
			case TIMER: return "WORKFLOW_TIMER_ACTION";
			case AIAGENT:
				return "WORKFLOW_AIAGENT_ACTION";
			case SDP_ACTION:
				return "WORKFLOW_SDP_ACTION";
			case APPROVAL_ACTION:
				return "WORKFLOW_APPROVAL_ACTION";
			case INTERNAL_API_CALL_ACTION:
				return "WORKFLOW_API_INVOCATION";
			default:
				return "WORKFLOW_"+actionType.toString().toUpperCase();
		}
	}
	
	/**
	 * These overloads all reduce to WorkFlowRuleUtil: a single string parameter becomes a
	 * one-element array, and a null parameter becomes a null array.
	 */
	protected void appendToHistoryDescriptionJSON(JSONObject historyJSON, String fieldKey, String valueI18NKey) {
		appendToHistoryDescriptionJSON(historyJSON, fieldKey, valueI18NKey, (String)null);
	}
	
	protected void appendToHistoryDescriptionJSON(JSONObject historyJSON, String fieldKey, String valueI18NKey, String valueParam) {
		appendToHistoryDescriptionJSON(historyJSON, fieldKey, valueI18NKey, valueParam != null ? new JSONArray().put(valueParam) : (JSONArray)null);
	}
	
	protected void appendToHistoryDescriptionJSON(JSONObject historyJSON, String fieldKey, String valueI18NKey, JSONArray valueParams) {
		WorkFlowRuleUtil.appendToHistoryDescriptionJSON(historyJSON,fieldKey, valueI18NKey, valueParams);
	}
	
	/**
	 * Variant that also passes a history filter entity through.
	 */
	protected void appendToHistoryDescriptionJSON(JSONObject historyJSON, String fieldKey, String valueI18NKey, JSONArray valueParams, String historyFilterEntity) {
		WorkFlowRuleUtil.appendToHistoryDescriptionJSON(historyJSON, fieldKey, valueI18NKey, valueParams, historyFilterEntity);
	}

	/**
	 * Builds the rows for historyRows and resets the list afterwards, even when building fails;
	 * the caller writes the returned DataObject.
	 */
	public DataObject constructHistoryDO(DataObject entityDO) {
		try {
			return constructHistoryDO(entityDO, historyRows);
		} finally {
			this.historyRows = new ArrayList<>();
		}
	}
	
	/**
	 * Returns null when no entity id can be found, when the list is empty, or when building fails;
	 * the passed list is cleared in every case. When entityID is unset, entityDO must be given.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected DataObject constructHistoryDO(DataObject entityDO, ArrayList<WorkFlowHistoryDetail> historyRows) {
		try {
			// The identifier field of entity locates the id column inside entityDO.
			Field identifierField = EntityFields.getIdentifierField(entity);
			Object entityID = this.entityID;
			if(this.entityID == null) {
				if(entityDO.containsTable(identifierField.getTableName())) {
					entityID = entityDO.getFirstValue(identifierField.getTableName(), identifierField.getColumnName());
				}
			}
			// Parked descriptions receive the sub-entity id before they are turned into rows.
			if(this.extended_module != null && !historyJsonToUpdate.isEmpty()) {
				updateExtendedEntityIDToHistoryJSON(entityDO);
			}
			if(entityID != null && !historyRows.isEmpty()) {
				// Merge-pending entries are grouped by operation name, and each group is folded by
				// the function of its first entry. The merged entries carry no function, so they
				// are written, while the originals are skipped below. For example, two queued
				// timer starts give one merged row.
				List newList = historyRows.stream().filter(h -> h.accumulateHistoryFunction.isPresent()).collect(Collectors.groupingBy(WorkFlowHistoryDetail::getOperationName))
										  .values().stream()
										  .map(historyArr -> ((Function<List<WorkFlowHistoryDetail>, WorkFlowHistoryDetail>)((WorkFlowHistoryDetail)historyArr.get(0)).accumulateHistoryFunction.get()).apply(historyArr))
										  .collect(Collectors.toList());
				if(!newList.isEmpty()){
					historyRows.addAll(newList);
				}
				
				DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
				String historyTable = this.entity.getHistoryTable();
				String historyDiffTable = this.entity.getHistoryDiffTable();
				String fkColumnName = this.entity.getHistoryFKCol();
				Row historyRow = null;				
				Row historyDiffRow = null; 
				// Rows are added in list order: direct entries first, then the merged entries
				// appended above.
				for (WorkFlowHistoryDetail history: historyRows) {
					if(history.accumulateHistoryFunction.isPresent()) {
						continue;
					}
					historyRow = new Row(historyTable);
					historyRow.set(fkColumnName, entityID);
					historyRow.set("OPERATIONOWNERID", history.operationOwnerID);
					historyRow.set("OPERATION", history.operationName);
					// The admin audit table keeps the entity name and stores the description in
					// COMMENT instead of DESCRIPTION.
					if ( this.entity.getHistoryTable().equals("AdminAuditHistory") ) {
						historyRow.set("ENTITY", this.entity.getName());
						historyRow.set("COMMENT", history.description.toString());
					} else {
						historyRow.set("DESCRIPTION", history.description.toString());
					}
					historyRow.set("OPERATIONTIME", history.operationTime);
					historyDO.addRow(historyRow);
					// Diff rows reuse whatever HISTORYID value the history row holds after it is
					// added. A diff stores the plain pair when both plain values exist, otherwise
					// the encrypted pair when both of those exist, otherwise only the column name.
					if(history.historyDiff != null) {
						Object historyID = historyRow.get("HISTORYID");
						for(WorkFlowHistoryDiffDetail historyDiff : history.historyDiff) {
							historyDiffRow = new Row(historyDiffTable);
							historyDiffRow.set("HISTORYID", historyID);
							historyDiffRow.set("COLUMNNAME", historyDiff.columnName);
							if (historyDiff.prevValue!=null && historyDiff.currentValue!=null) {
								historyDiffRow.set("PREV_VALUE", historyDiff.prevValue);
								historyDiffRow.set("CURRENT_VALUE", historyDiff.currentValue);
							} else if ( historyDiff.prev_encrypted_value!=null && historyDiff.current_encrypted_value!=null ){
								historyDiffRow.set("PREV_ENCRYPTED_VALUE", historyDiff.prev_encrypted_value);
								historyDiffRow.set("CURRENT_ENCRYPTED_VALUE", historyDiff.current_encrypted_value);
							}
	
							historyDO.addRow(historyDiffRow);
						}
					}
					
				}
				return historyDO;
			}
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception while constructing history DO - "+ historyRows +"\n", e);
		} finally {
			historyRows.clear();
		}
		return null;
	}
	
	/**
	 * Appends the sub-entity id detail to every parked description. The id comes from the field
	 * or, when that is null, from the first identifier value of the sub entity's table in
	 * entityDO; with neither, nothing is appended. The parked list is always reset.
	 */
	protected void updateExtendedEntityIDToHistoryJSON(DataObject entityDO) throws DataAccessException {
		try {
			if (entityDO != null || this.extendedEntityID != null) {
				Field extendedEntityIdentifierField = EntityFields.getIdentifierField(Entity.getByName(this.extended_module));
				Object extendedEntityID = (this.extendedEntityID == null && entityDO.containsTable(extendedEntityIdentifierField.getTableName()))
						? entityDO.getFirstValue(extendedEntityIdentifierField.getTableName(), extendedEntityIdentifierField.getColumnName())
						: this.extendedEntityID;
				if (extendedEntityID != null) {
					historyJsonToUpdate.forEach(historyJSON -> {
						appendToHistoryDescriptionJSON(historyJSON, "sub.entity.id", null, "#" + extendedEntityID);
					});
				}
			}
		} finally {
			historyJsonToUpdate = new ArrayList<>();
		}
	}
	
	/**
	 * One queued history entry. historyDiff holds optional column diffs, and a present
	 * accumulateHistoryFunction marks the entry for merging instead of direct writing.
	 */
	protected static class WorkFlowHistoryDetail {
		Long operationOwnerID;
		Long operationTime;
		String operationName;
		JSONObject description;
		ArrayList<WorkFlowHistoryDiffDetail> historyDiff;
		Optional<Function<List<WorkFlowHistoryDetail>, WorkFlowHistoryDetail>> accumulateHistoryFunction = Optional.empty();
		
		public String getOperationName() {
			return this.operationName;
		}
	}
	
	/**
	 * One column change for the history diff table, held as plain or as encrypted before and after
	 * values.
	 */
	protected class WorkFlowHistoryDiffDetail {
		String columnName;
		String prevValue;
		String currentValue;
		String prev_encrypted_value;
		String current_encrypted_value;
	}

	private void populateSystemLog(String mainMessage) {
		populateSystemLog(mainMessage, null);
	}

	/**
	 * Writes a system log entry for a failure. The code is 1, 2 or 3 for add, update or delete,
	 * and the text holds the entity id and one line per description detail, with the field label
	 * resolved through the system user's resource bundle. Errors are only logged.
	 */
	private void populateSystemLog(String mainMessage, JSONObject historyDescriptionJSON ) {
		try {
			Integer systemLogCode = 1;
			switch ( this.workFlowExecutionIO.get().entityOperation) {
				case ADD:
					systemLogCode = 1;
					break;
				case UPDATE:
					systemLogCode = 2;
					break;
				case DELETE:
					systemLogCode = 3;
					break;
				default:
					break;
			}
			StringBuilder sysLogMessage = new StringBuilder(mainMessage+"\n");
			if (this.workFlowExecutionIO.get().entityID != null) {
				sysLogMessage.append("Entity Id : ").append(this.workFlowExecutionIO.get().entityID).append(".\n");
			}
			if (historyDescriptionJSON != null) {
				// Descriptions passed here must contain a details array, and each detail needs a
				// field.
				JSONArray detailArr = historyDescriptionJSON.getJSONArray("details");
				for (Object detail : detailArr) {
					JSONObject detailJSON = (JSONObject) detail;
					String field = detailJSON.getString("field");
					SDResourceBundle bnd = new SDResourceBundle (ServiceDeskUtil.getInstance().getSystemUser());
					try {
						field = bnd.getString(field);
					} catch (MissingResourceException e) {
						// ignored
					}
					String value = getDisplayValueFromHistoryJSON(detailJSON, bnd);
					sysLogMessage.append(field+": "+value+".\n");
				}
			}
			ServiceDeskUtil.getInstance().populateSystemLog(this.workFlowExecutionIO.get().baseEntityName, "", sysLogMessage.toString(), "", 3, systemLogCode);
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception while populating system log \n", e);
		}
	}

	/**
	 * Renders a detail's value for the system log. A value key with parameters is formatted,
	 * falling back to the raw parameter array. A key alone is resolved, falling back to the key.
	 * Parameters alone are resolved one by one and joined with commas, so [K1, raw] gives resolved
	 * K1, raw. With neither, the result is empty.
	 */
	protected String getDisplayValueFromHistoryJSON(JSONObject detailJSON, SDResourceBundle bnd){
		String currentValue = "";
		if (detailJSON.has("value_key")) {
			if (detailJSON.has("value_params")) {
				try {
					currentValue = bnd.getString(detailJSON.getString("value_key"), detailJSON.getJSONArray("value_params").toList().toArray());
				} catch (MissingResourceException e) {
					currentValue = detailJSON.getJSONArray("value_params").toString();
				}
			} else {
				try {
					currentValue = bnd.getString(detailJSON.getString("value_key"));
				} catch (MissingResourceException e) {
					currentValue = detailJSON.getString("value_key");
				}
			}
		} else if (detailJSON.has("value_params")) {
			Object params = detailJSON.get("value_params");
			if (params instanceof JSONArray) {
				JSONArray values = (JSONArray) params;
				StringBuilder currentValueStr = new StringBuilder(currentValue);
				for (Object val : values) {
					if (currentValueStr.length() != 0) {
						currentValueStr.append(", ");
					}
					try {
						currentValueStr.append(bnd.getString(val.toString()));
					} catch (MissingResourceException e) {
						currentValueStr.append(val);
					}
				}
				currentValue = currentValueStr.toString();
			} else {
				currentValue = params.toString();
			}
		}
		return currentValue;
	}
	
	/**
	 * Merges a group of queued timer start or clear entries that share an operation name into one
	 * entry. The first entry supplies time, owner, name and diffs. Timer names are collected from
	 * each entry's first common.action detail, grouped by value key in first-seen order.
	 */
	private static final Function TIMERACCUMULATIONFUNCION = (Function<ArrayList, WorkFlowHistoryDetail>) historyArr -> {
		WorkFlowHistoryDetail returnObj = new WorkFlowHistoryDetail();
		WorkFlowHistoryDetail firstObj = (WorkFlowHistoryDetail) historyArr.get(0);
		returnObj.operationTime = firstObj.operationTime;
		returnObj.description = firstObj.description;
		returnObj.operationName = firstObj.operationName;
		returnObj.operationOwnerID = firstObj.operationOwnerID;
		returnObj.historyDiff = firstObj.historyDiff;
		
		// Keyed by the action detail's value key, so starts and clears keep separate name lists.
		LinkedHashMap<String, ArrayList<String>> timerNamesMap = new LinkedHashMap<>();
		int historySize = historyArr.size();
		for(int i=0; i<historySize; i++) {
			// Each description is re-parsed from its string form, and only its first common.action
			// detail is read.
			JSONObject timerHistoryJSON = new JSONObject(((WorkFlowHistoryDetail)historyArr.get(i)).description.toString());
			int timerHistorySize = timerHistoryJSON.getJSONArray("details").length();
			for(int j=0; j<timerHistorySize; j++) {
				JSONObject detail = timerHistoryJSON.getJSONArray("details").getJSONObject(j);
				if(detail.get("field").equals("common.action")) {
					ArrayList<String> timerNames = timerNamesMap.containsKey((String)detail.get("value_key")) ? timerNamesMap.get((String)detail.get("value_key")) : new ArrayList<String>();
					timerNames.add(detail.getJSONArray("value_params").getString(0));
					timerNamesMap.put((String)detail.get("value_key"), timerNames);
					break;
				}
			}
		}
		if(!timerNamesMap.isEmpty()) {
			JSONObject timerHistoryJSON = new JSONObject(returnObj.description.toString());
			JSONObject firstActionJSON = null;
			int timerHistorySize = timerHistoryJSON.getJSONArray("details").length();
			for(int j=0; j<timerHistorySize; j++) {
				JSONObject detail = timerHistoryJSON.getJSONArray("details").getJSONObject(j);
				if(detail.get("field").equals("common.action")) {
					firstActionJSON = detail;
				}
			}
			Iterator<String> iter =timerNamesMap.keySet().iterator();
			while(iter.hasNext()) {
				String value_key = (String)iter.next();
				ArrayList<String> timerNames = timerNamesMap.get(value_key);
				// The list's toString without its brackets joins the names: [A, B] gives A, B.
				String timerNamesStr = timerNames.toString().substring(1, timerNames.toString().length()-1);
				// The key of the first entry's last common.action detail gets the joined names in
				// place. Example: two starts for A and B with the same key leave one action detail
				// with value A, B.
				if(firstActionJSON.get("value_key").equals(value_key)) {
					firstActionJSON.put("value_params",new JSONArray().put(timerNamesStr));
				} else {
					// A different key is added as a new common.action detail, and the loop stops
					// after the first such key.
					JSONArray detailArr = new JSONArray();
					if (timerHistoryJSON.has("details")) {
						detailArr = timerHistoryJSON.getJSONArray("details");
					}
					JSONObject newInfo = new JSONObject();
					newInfo.put("field","common.action");
					newInfo.put("value_key",value_key);
					newInfo.put("value_params",new JSONArray().put(timerNamesStr));
					detailArr.put(newInfo);
					timerHistoryJSON.put("details",detailArr);
					break;
				}
			}
			// The merged copy replaces the description only on the returned entry.
			returnObj.description = timerHistoryJSON;
		}
		return returnObj;
	};
	
	/**
	 * Records an invoked SDP action with its name, operation text and portal. Successful
	 * custom-trigger calls that returned no result JSON are skipped, as are actions without an
	 * operation display name.
	 */
	public void handleSDPActionHistory() throws Exception {
		SDPActionDispatcher.SDPInvokeActionDetail invokeActionDetail = (SDPActionDispatcher.SDPInvokeActionDetail)this.actionDetail;
		if (this.actionResult != null) {
			JSONObject resultJSON = this.actionResult.actionResultJSON;
			if (this.workFlowType == WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER && actionResult!=null &&
					!actionResult.isActionFailed && (resultJSON == null || resultJSON.isEmpty())) {
				// success, without invoked action id. ignore history.
				return;
			}
			if (invokeActionDetail.getOperationDisplayName() == null) {
				return;
			}
			JSONObject historyDescriptionJSON = getNewHistoryJSON(workFlowType, WorkFlowConfig.ActionType.SDP_ACTION);
			populateActionExecutedFromHistoryEntry(historyDescriptionJSON, workFlowType);
			String actionName = invokeActionDetail.getName();
			Long portalID = (Long)invokeActionDetail.getPortalData();
			// The portal name falls back to the restricted name for retired portals, and to - when
			// no name is found.
			String portal = MDHSettings.getInstance().getHelpdeskName(portalID);
			if (portal == null && MDHSettings.getInstance().isRetiredHelpdesk(portalID)) {
				portal = MDHSettings.getInstance().getRestrictedHelpdeskName(portalID);
			}
			StringBuilder operationMsg = new StringBuilder(invokeActionDetail.getOperationDisplayName());
			// Failures show the failed label and the action's message; successes show the success
			// label.
			if (this.actionResult.isActionFailed) {
				appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", "sdp.common.failed");
				appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", this.actionResult.actionResultMessage);
			}
			else {
				appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", "sdp.common.success");
				// A success with result JSON appends the created id: display name Create and id 42
				// give Create | label: #42, where label is the localized text of saml.entityid.
				if (resultJSON != null && (!resultJSON.isEmpty()) ) {
					operationMsg.append(" | ");
					operationMsg.append(SDPAPIUtil.getI18NString("saml.entityid"));
					operationMsg.append(": #");
					operationMsg.append(resultJSON.getLong("id"));
					
				}
			}
			JSONArray valueParams = new JSONArray();
			valueParams.put(actionName);
			valueParams.put(operationMsg.toString());
			valueParams.put(portal == null ? "-" : portal);
			appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.info", "sdp.action.history", valueParams);
			addToHistory(this.userID, System.currentTimeMillis(), getHistoryOperationName(WorkFlowConfig.ActionType.SDP_ACTION), historyDescriptionJSON);
		}
	}
	
	/**
	 * Adds the operation that triggered the workflow, from the internal event's i18n key and
	 * parameters; events without a key add nothing.
	 */
	protected void appendInternalEventAsOperation(WorkFlowOperationInfo workFlowOperationInfo, JSONObject historyDescriptionJSON) {
		if(workFlowOperationInfo.getEntityInternalEvent().isPresent()) {
			EntityInternalEvent internalEvent = workFlowOperationInfo.getEntityInternalEvent().get();
			String eventDescription = internalEvent.getI18NKeyForOperationDescription();
			if (eventDescription != null && !eventDescription.isEmpty()) {
				appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.requests.history.operation", eventDescription, internalEvent.getParamsForOperationDescription());
			}
		}
	}
}
