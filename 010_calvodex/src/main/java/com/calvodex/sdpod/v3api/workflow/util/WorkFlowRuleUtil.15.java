package com.calvodex.sdpod.v3api.workflow.util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.AbstractActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil {

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleUtil.class.getSimpleName());
	protected String module = "";
	public static final HashSet<String> INVALID_ACTION_PROPERTIES;
	
	public static JSONObject getFailureMessageObjectFromInternalAPICallResult(InternalAPICallDetail.InternalAPICallResult internalAPICallResult) {
		APIRequest authorizedActionRequest = internalAPICallResult.getApiRequest();
		return getFailureMessageObjectFromAPIRequest(authorizedActionRequest);
	}
	
	/**
	 * Returns an empty object when the call succeeded. On failure, only the first message of the
	 * first entity message list is reported.
	 */
	public static JSONObject getFailureMessageObjectFromAPIRequest(APIRequest authorizedActionRequest) {
		JSONObject resultObject = new JSONObject();
		if(!SDPAPIUtil.isAPICallSuccessfull(authorizedActionRequest)) {
			List<EntityMessages> messages = authorizedActionRequest.er.getMessages();
			if(messages != null){
				EntityMessages em = messages.get(0);
				if(em != null){
					List<Message> msgList = em.getMessages();
					if(msgList != null){
						Message message = msgList.get(0);
						if(message != null){
							resultObject.put("status_code", String.valueOf(message.getErrorCode()));
							resultObject.put("message", message.getMessageJSON().optString("message"));
							resultObject.put("fields", message.getMessageJSON().optString("fields"));
							resultObject.put("field", message.getMessageJSON().optString("field"));
						}
					}
				}
			}
		}
		return resultObject;
	}

	/**
	 * Allows a sub-field when any action type mapped to its API name is in supportedActions. A
	 * null set allows none.
	 */
	public static boolean isActSubFldsAllowed(Field childfield,Set<WorkFlowConfig.ActionType> supportedActions){
		WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
		if (supportedActions != null ) {
			ArrayList<WorkFlowConfig.ActionType> actionTypeList = WorkFlowConfig.ActionType.getValuesForAPIName(childfield.getName());
			for (int i = 0; i < actionTypeList.size(); i++) {
				WorkFlowConfig.ActionType actionType = actionTypeList.get(i);
				if (supportedActions.contains(actionType)) {
					return true;
				}
			}
		}
		return false;
	}
	public HashSet<String> getCriteriaInvalidFields() {
		HashSet<String> criteriaInvalidFields = new HashSet<>();
		criteriaInvalidFields.add("workflow");
		criteriaInvalidFields.add("flow_instance");
		criteriaInvalidFields.add("deleted_time");
		criteriaInvalidFields.add("tags");
		return criteriaInvalidFields;
	}

	/**
	 * The first matching branch wins, and "criteria" is tested as a substring before the exact
	 * matches. For "action_properties" the shared static set is returned, so callers must not
	 * modify the result.
	 */
	public HashSet<String> getInvalidFields(String contextParam) {
		HashSet<String> invalidFields = new HashSet<>();
			if(contextParam != null) {
				if (contextParam.contains("criteria")) {
					invalidFields = getCriteriaInvalidFields();
				} else if (contextParam.equals("action_properties")) {
					invalidFields = INVALID_ACTION_PROPERTIES;
				} else if (contextParam.contains("field_update")) {
					invalidFields.add("tags");
				} else if (contextParam.contains("advanced_search_filter") || "list_view_filter".equals(contextParam)) {
					invalidFields.add("scheduled_timers");
				}
				else if(contextParam.equals("transition.during.mandatory")||contextParam.equals("transition.during.optional")){
					invalidFields.add("approval_status");
				}

			}
			return invalidFields;
		}


	/**
	 * Checks whether the metainfo should be included or not
	 *
	 * @param field
	 * @param contextParam
	 * @return true if the metainfo should be included else false
	 */
	public boolean includeFieldInMetaInfo(Field field, String contextParam) {
		FieldType type = field.getFieldType();
		HashSet<String> invalidFieldsInContext = getInvalidFields(contextParam);
		String userType = null;
		try {
			// If the lookup fails, userType stays null, so the requester and technician checks
			// below treat the caller as neither.
			userType = ServiceDeskUtil.getInstance().getUserType(APIContext.getAPIRequest().userId);
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception while getting user type", e);
		}
		// Requesters may not filter lists on workflow or flow_instance.
		if ("advanced_search_filter".equals(contextParam) || "list_view_filter".equals(contextParam)) {
			if (("flow_instance".equals(field.getName()) || "workflow".equals(field.getName())) && "Requester".equals(userType)) {
				return false;
			}
			else if (invalidFieldsInContext.contains(field.getName())) {
				return false;
			}
		}
		// Reports and imports hide the same restricted workflow fields as workflow contexts.
		if (("reports".equals(contextParam) || "import".equals(contextParam)) && isRestrictedWorkFlowField(field)) {
			return false;
		}
		if (contextParam != null && contextParam.contains("field_update")) {
			if (field.isReadOnly() || field.isIdentifier() || field.isStandaloneCRUD() ||
					invalidFieldsInContext.contains(field.getName()) ||
					FieldType.DATETIME == type || FieldType.DATE == type || FieldType.COLOR == type
					|| FieldType.HTML == type || "Email".equalsIgnoreCase(field.getDisplayType())
					|| "Phone".equalsIgnoreCase(field.getDisplayType()) || "Url".equalsIgnoreCase(field.getDisplayType())
					|| "attachment".equals(field.getRefEntityName()) || (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after"))) {
				return false;
			}
		}
		if (contextParam != null && (contextParam.contains("criteria") || "workflow.switch".equals(contextParam) ||
				"transition.during.mandatory".equals(contextParam) ||
				"transition.during.optional".equals(contextParam))) {
			if (field.isIdentifier() || field.isStandaloneCRUD() ||
					invalidFieldsInContext.contains(field.getName()) ||
					FieldType.COLOR == type || FieldType.HTML == type || "Email".equalsIgnoreCase(field.getDisplayType())
					|| "Phone".equalsIgnoreCase(field.getDisplayType()) || "Url".equalsIgnoreCase(field.getDisplayType())
					|| "attachment".equals(field.getRefEntityName()) || (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after")) || AssociationUtil.getInstance().isAssociationField(field)) {
				return false;
			}
			// Transition forms also drop read-only fields, which criteria and switch contexts
			// keep.
			if( ("transition.during.mandatory".equals(contextParam) ||
					"transition.during.optional".equals(contextParam)) && field.isReadOnly() ){
				return false;
			}
		}
		if ("workflow.switch".equals(contextParam)) {
			if(field.getRefEntity() != null && field.getRefEntity().isDescendantOf(Entity.getByName("orguser"))) {
				return false;
			}
			if (!"Pick List".equals(field.getDisplayType()) && !"Radio".equals(field.getDisplayType())) {
				return false;
			}
		}
		// Timer fields are offered only in pre- and post-rule criteria.
		if(!"pre_rule.criteria".equals(contextParam) && !"post_rule.criteria".equals(contextParam)){
			ArrayList<String> invalidFields = new ArrayList<>();
			invalidFields.add("timer_name");
			invalidFields.add("timer_stage_name");
			invalidFields.add("repeat_count");
			invalidFields.add("current_scheduled_timer");
			if(invalidFields.contains(field.getName())) {
				return false;
			}
		}
		if ("timer.initial_delay_configuration".equals(contextParam) &&
				((FieldType.DATE != type && FieldType.DATETIME != type && !field.isUDFFieldHolder() && !field.isGroupHolder())
				|| ("deleted_time".equals(field.getName())))) {
			return false;
		}
		if("workflow.state_field".equals(contextParam)){
			Entity referEntity = field.getRefEntity();
			String fieldDisplayType = field.getDisplayType();
			String referEntityName = field.getRefEntityName();
			Optional<FlowBuilderUtil> flowBuilderUtil = FlowBuilderUtil.getInstance(module);
			// && binds tighter than ||, so this rejects a field that has no referenced entity, or
			// is not a pick list, or whose reference is neither status nor a configuration module,
			// unless it is the flow's own state field.
			if(referEntity == null
					|| !CustomModuleConstants.CustomFieldType.PICK_LIST.getFieldName().equals(fieldDisplayType)
					|| (!referEntityName.equalsIgnoreCase("status") && (!(referEntity instanceof SDModule) || !CustomModuleConstants.CustomEntityType.CONFIGURATION.equals(((SDModule) referEntity).getCustomEntityType())))
					&&( !flowBuilderUtil.isPresent() ||  !field.getName().equalsIgnoreCase(flowBuilderUtil.get().flowConfig.getStateFieldName()))){
				return false;
			}
		}
		if(contextParam != null && contextParam.contains("action_properties")){
			if(invalidFieldsInContext.contains(field.getName())){
				return false;
			}
		}
		// This field is hidden in every context.
		if(field.getName().equals("transition_to_execute")) {
			return false;
		}
		if(contextParam != null && ("transition.during.mandatory".equals(contextParam)
				|| "transition.during.optional".equals(contextParam))){
			// The entity's primary field is left out of transition forms. If the handler lookup
			// fails, the field stays included.
			try{
				Entity currEntity = field.getEntity();
				AbstractEntityHandler handler = (AbstractEntityHandler) currEntity.getHandlerInstance();
				Field primaryField = handler != null ? handler.getPrimaryField(currEntity) : null;
				if(field.equals(primaryField)){
					return false;
				}
			} catch (SDPAPIException e) {
				//do nothing
			}
		}
		// In list views, workflow columns are shown only to technicians, and this decision skips
		// the checks below.
		if("list_view".equals(contextParam) && ("workflow".equals(field.getName()) || "flow_instance".equals(field.getName()))){
			try{
				return "Technician".equals(userType);
			} catch (Exception e) {
				WF_LOGGER.logSevere("Exception while including field in metainfo", e);
			}
		}
		// Last check for any workflow-related context, matched by substring in isWorkflowContext.
		if (isWorkflowContext(contextParam)) {
			return !isRestrictedWorkFlowField(field);
		}
		return true;
	}
	/**
	 * Checks whether the child fields should be allowed to be displayed in metainfo
	 *
	 * @param f
	 * @param childfield
	 * @return True or False based upon below logic
	 */
	public boolean includeChildFields(Field f, Field childfield, String contextParam) {
		if (contextParam != null && contextParam.contains("field_update")) {
			return false;
		}
		Entity referEntity = f.getRefEntity();
		try {
			if(referEntity != null) {
				if (referEntity.getHandlerInstance() instanceof DefaultEntityHandler) {
					DefaultEntityHandler entityHandler = (DefaultEntityHandler) referEntity.getHandlerInstance();
					if (entityHandler.getPrimaryField(referEntity) != null && entityHandler.getPrimaryField(referEntity).getName().equals(childfield.getName())) {
						return true;
					}
					switch (referEntity.getName()) {
						case "user": case "technician": {
							ArrayList<String> userSubFieldsList = new ArrayList<>();
							userSubFieldsList.add("email_id");
							if (!ServiceDeskUtil.isSCPLicense()){
								userSubFieldsList.add("is_vipuser");
							}
							return (userSubFieldsList.contains(childfield.getName()));
						}
						default:
							return false;
					}
				}
			}
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception occurred while including child fields", e);
		}
		return false;
	}

	/**
	 * Substring match, so values such as "transition.during.mandatory", "workflow.switch" and
	 * "timer.initial_delay_configuration" all count. "action_properties" must match exactly.
	 */
	public boolean isWorkflowContext(String contextParam) {
		boolean isWorkflowContext = false;
		if (contextParam != null) {
			isWorkflowContext = contextParam.contains("field_update") || contextParam.contains("criteria")
					|| contextParam.contains("sdp_action") || contextParam.contains("transition") || contextParam.contains("workflow")
					|| contextParam.contains("timer") || contextParam.equals("action_properties");
		}
		return isWorkflowContext;
	}
	
	/**
	 * Walks obj along path from pos and returns the value found. When a step hits an array and
	 * more path remains, each element must be a JSONObject; the rest of the path is applied to
	 * each one and the results are collected. For example, path ["a","b"] over
	 * {"a":[{"b":1},{"b":2}]} gives [1,2]. An empty array yields null. A scalar met before the
	 * path ends is returned as it is.
	 */
	public static Object traverse(String[] path, int pos, Field field, JSONObject obj) {
		Object toRet = null;
		if (path.length > pos) {
			String key = path[pos++];
			toRet = obj.opt(key);
			if (toRet != null) {
				if (toRet instanceof JSONArray tempArr) {
					if (path.length > pos) {
						JSONArray retArr = new JSONArray();
						for (Object tempObj : tempArr) {
							retArr.put(traverse(path, pos, field, (JSONObject) tempObj));
						}
						toRet = (retArr.length() > 0) ? retArr : null;
					} else {
						toRet = (tempArr.length() > 0) ? tempArr : null;
					}
				} else if (path.length > pos && toRet instanceof JSONObject) {
					toRet = traverse(path, pos, field, (JSONObject) toRet);
				}
			}
		}
		return toRet;
	}

	public static boolean isUserEntity(Entity entity){
		Entity orgUserEntity = Entity.getByName("orguser");
		return isChildEntity(entity,orgUserEntity);
	}

	public boolean validateFieldFromEntity(String fieldName, Entity entity) {
		return APIFrameworkUtil.getFieldForXPath(entity, fieldName) != null; 
		        }

	  public void validateFlowField( String flowFieldName, String entityName)
	            throws SDPAPIException {
	    
	    
	  }

	public JSONObject constructWorkflowHistoryJSONForInternalEvent(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail)
	{
		JSONObject historyDescriptionJSON = new JSONObject();
		WorkFlowConfig.ActionType actionType = actionDetail.getActionType();

		historyDescriptionJSON.put("action",actionType.toString());
		historyDescriptionJSON.put("IsWorkFlowHistory",true);
		populateWorkFlowDetailsInHistoryJSON(historyDescriptionJSON,workFlowExecutionIO,actionDetail);

		return historyDescriptionJSON;
    }

	/**
	 * Builds the history message key and its arguments for the running workflow type.
	 * BUSINESS_RULES and CUSTOM_TRIGGER read onGoingStack.get(0) without a guard, so they expect
	 * at least one ongoing operation. A type with no case, or a business rule whose operation has
	 * no name, returns a null key and an empty array.
	 */
	public static Pair<String, JSONArray> getAutomatioHistoryKeyValueForAction(
			WorkFlowExecutionIO workFlowExecutionIO,ActionDetail actionDetail,ActionResult actionResult,String extended_module
	){
		WorkFlowConfig.WorkFlowType workFlowType = workFlowExecutionIO.workFlowType;
		Stack<WorkFlowOperationInfo.OperationDetail> onGoingStack = workFlowExecutionIO.getWorkFlowOperationInfo().get().getOnGoingWorkFlowOperationStack();
		// Optional.of throws on null, so the isPresent() checks below only ever see a present
		// value.
		Optional<WorkFlowOperationInfo.OperationDetail> operationDetail = Optional.of(workFlowExecutionIO.getWorkFlowOperationInfo().get().getRecentWorkFlowOperation());
		String  actionValKey = null;
		JSONArray actionNameVal = new JSONArray();
		actionDetail.getActionType();
		String actionName = ((AbstractActionDetail) actionDetail).getName();

		JSONObject newBean 	= 	workFlowExecutionIO.bindings.getNewEntityObject();
		JSONObject oldBean 	= 	workFlowExecutionIO.bindings.getOldEntityObject();
		// Stays "-" when neither the new nor the old entity carries a workflow.
		String workflowName = "-";
		if(newBean != null && !newBean.isNull("workflow")){
			workflowName = newBean.getJSONObject("workflow").optString("name");
		}
		else if(oldBean != null && !oldBean.isNull("workflow")){
			workflowName = oldBean.getJSONObject("workflow").optString("name");
		}
		switch (workFlowType){
			case BUSINESS_RULES -> {
				String opName = onGoingStack.get(0).getOperationName();
				if(opName != null){
					actionValKey = "history.br";
					if(onGoingStack.size() > 1 && operationDetail.isPresent()){
						// Arguments are outer operation, inner operation, then the entity display
						// value or "" when no extended module is given.
						actionNameVal.put(opName);
						actionNameVal.put(onGoingStack.get(1).getOperationName());
					}else {
						actionNameVal.put("-");
						actionNameVal.put(onGoingStack.get(0).getOperationName());
					}
					if(extended_module != null){
						actionNameVal.put(Entity.getByName(workFlowExecutionIO.currentEntityName).getDisplayValue());
					}else{
						actionNameVal.put("");
					}
				}

			}
			case CUSTOM_TRIGGER -> {
				actionValKey = "history.ct";
				if(onGoingStack.size() > 1 && operationDetail.isPresent()){
					actionNameVal.put(onGoingStack.get(0).getOperationName());
					actionNameVal.put(onGoingStack.get(1).getOperationName());
				}else {
					actionNameVal.put("-");
					actionNameVal.put(onGoingStack.get(0).getOperationName());
				}
				if(extended_module != null){
					actionNameVal.put(Entity.getByName(workFlowExecutionIO.currentEntityName).getDisplayValue());
				}else{
					actionNameVal.put("");
				}
			}
			case CUSTOM_MENU -> {
				if(actionResult.actionResultJSON != null && actionResult.actionResultJSON.length() != 0){
					actionValKey = "history.cm";
				}else{
					actionValKey = "sdp.request.history.action";
				}
				if(!onGoingStack.isEmpty()){
					actionNameVal.put(onGoingStack.get(0).getOperationName());
				}
			}
			case FLOW_BUILDER -> {
				JSONObject additionalInfo = workFlowExecutionIO.getWorkFlowOperationInfo().get().getWorkFlowAdditionalInfo();
				String displayValue = SDModuleUtil.getModuleDetails(workFlowExecutionIO.currentEntityName).getDisplayValue();
				String operationType = !onGoingStack.isEmpty() && operationDetail.isPresent() ? onGoingStack.get(0).getOperationType() :null;
				actionValKey = "history.executedfrom.workflow";
				actionNameVal.put(displayValue);
				actionNameVal.put(workflowName);
				if(additionalInfo != null && !additionalInfo.isEmpty() && "rule".equalsIgnoreCase(operationType)){
					actionValKey = onGoingStack.isEmpty() ? "history.executedfrom.workflow" :
						"history.executedfrom.workflow.rule";
					// Flow builder arguments are module display value, workflow name, then
					// transition and rule name when the operation is a rule, then the action name.
					actionNameVal.put(additionalInfo.get("EXECUTED_TRANSITION_NAME"));
					if(onGoingStack.size() > 0 && operationDetail.isPresent()){
						actionNameVal.put(onGoingStack.get(0).getOperationName());
					}
				}
				// An action with no name replaces everything built above with the workflow name
				// alone.
				if(actionName == null){
					actionValKey = "invoked.from.workflow";
					actionNameVal = new JSONArray();
					actionNameVal.put(workflowName);
				}else{
					actionNameVal.put(actionName);
				}
			}
			case TIMER_STAGE_PRE_RULES, TIMER_STAGE_POST_RULES ->{
				actionValKey = workFlowType == WorkFlowConfig.WorkFlowType.TIMER_STAGE_PRE_RULES ? "timer.during.rule" : "timer.after.rule";
				if(onGoingStack.size() > 1 && operationDetail.isPresent()){
					actionNameVal.put(onGoingStack.get(1).getOperationName());
				}else {
					actionNameVal.put("-");
				}
				// A timer rule chained from a flow builder run is logged as executed from the
				// workflow, and the timer key is dropped.
				if (workFlowExecutionIO.getWorkFlowOperationInfo().get().getWorkFlowOperationInfoChain().isPresent()) {
					WorkFlowOperationInfo workFlowOperationInfo = workFlowExecutionIO.getWorkFlowOperationInfo().get().getWorkFlowOperationInfoChain().get();
					if(!workFlowOperationInfo.getOnGoingWorkFlowOperationStack().isEmpty() && workFlowOperationInfo.getOnGoingWorkFlowOperationStack().get(0).getWorkFlowType().equals(WorkFlowConfig.WorkFlowType.FLOW_BUILDER)){
						actionValKey = "history.executedfrom.workflow";
						String displayValue = SDModuleUtil.getModuleDetails(workFlowExecutionIO.currentEntityName).getDisplayValue();
						actionNameVal = new JSONArray();
						actionNameVal.put(displayValue);
						actionNameVal.put(workflowName);
						if(onGoingStack.size() > 0 && operationDetail.isPresent()){
							actionNameVal.put(onGoingStack.get(0).getOperationName());
						}
					}
				}
			}
			default -> {
			}
		}
		return Pair.<String, JSONArray>of(actionValKey,actionNameVal);
	}

	/**
	 * The automation key and arguments go under "common.automation". SDP actions also get their
	 * action details and a child-action line.
	 */
	public void populateWorkFlowDetailsInHistoryJSON(JSONObject historyDescriptionJSON, WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {

		Pair<String, JSONArray> automationKeyValue = getAutomatioHistoryKeyValueForAction(workFlowExecutionIO, actionDetail,null,null);

		WorkFlowConfig.ActionType actionType = actionDetail.getActionType();

		if(automationKeyValue != null){
			appendToHistoryDescriptionJSON(historyDescriptionJSON,"common.automation",automationKeyValue.getLeft(),automationKeyValue.getRight());
		}

		if(actionType.equals(WorkFlowConfig.ActionType.SDP_ACTION))
		{
			populateActionInfoInHistoryDetail(historyDescriptionJSON,workFlowExecutionIO,actionDetail);
			appendToHistoryDescriptionJSON(historyDescriptionJSON,"sdp.admin.survey.reports.comment","child.sdp.action.history",null);
		}
	}
}
