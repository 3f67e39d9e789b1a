/*
 * Loads a rule-type workflow configuration from its JSON. initWorkFlowConfig reads events,
 * criteria types, actions with their sub-actions and dispatcher classes, and external return
 * operations onto a RuleConfig. validateWorkFlowConfig then checks that the required sets are
 * non-empty and that each action has a dispatcher. getDefaultWorkFlowEventObject turns each event
 * into an anonymous WorkFlowEvent. The getters expose the resulting sets and maps, and dispatcher
 * lookups resolve a type to the class loaded by name at init, so validation and lookups depend on
 * init having run first.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rule workflow settings held in protected fields, mixing parsed sets and maps with scalar flags
 * that getAllowedKeysForClient lists for clients.
 */
public class RuleConfig extends WorkFlowConfig {

	/**
	 * Filled from supported_criteria_type; validation rejects the config if it ends up empty.
	 */
	protected Set<CriteriaType> supportedCriteriaType=new HashSet<>();
	/**
	 * Filled from supported_actions, minus actions skipped during init; validation rejects it if
	 * empty.
	 */
	protected Set<ActionType> supportedActions=new HashSet<>();
	/**
	 * Holds a sub-action list only for actions whose sub_action_type array was non-empty.
	 */
	protected ConcurrentHashMap<ActionType,ArrayList<ActionType.SubActionType>> supportedSubActions=new ConcurrentHashMap<ActionType,ArrayList<ActionType.SubActionType>>();
	/**
	 * Dispatcher class per action, loaded by name during init; keys are only added for actions
	 * already put in supportedActions.
	 */
	protected ConcurrentHashMap<ActionType,Class<ActionDispatcher>> actionDispatchersMap = new ConcurrentHashMap<>();
	
	/**
	 * The only flag here with a default; the other Boolean, String and Integer settings start
	 * null.
	 */
	protected Boolean has_operational_hours_criteria = false;
	/**
	 * Dispatchers for external action return operations; entries without a dispatcher never appear
	 * as keys.
	 */
	protected ConcurrentHashMap<ExternalActionReturnOperationType,Class<ActionDispatcher>> supportedExternalActionReturnOperation = new ConcurrentHashMap<>();
	protected Boolean include_events,has_extended_modules,has_extended_module_filter,is_cascade_required,show_confirmation_if_no_criteria;
	protected Boolean group_roles_dollar_var_supported, have_are_operator, include_user_ref_udf,have_csi_dependency;
	protected String default_event,rule_entity_path,rule_group_entity_name,rule_group_entity_path;
	protected Integer notification_action_count,max_actions_count;
	protected String rule_type,rule_sub_type;
	protected String key_group_name,key_rule_name,key_form_name;
	/**
	 * Last supported_workflow_events array seen, kept so a later init whose JSON omits that key
	 * can rebuild the events from it.
	 */
	protected JSONArray supportedWorkFlowEventsArray = null;

	@Override
	protected void initWorkFlowConfig(WorkFlowConfig workflowConfig, JSONObject ruleConfigJSON,WorkFlowType workFlowType)
			throws Exception {
		// Pattern binding: everything below is written onto key, the config passed in; any other
		// argument makes the method return without doing anything.
		if(workflowConfig != null && workflowConfig instanceof RuleConfig key) { //No I18N
			// A copy of the existing api_validations is taken by a string round trip, and only
			// when the new JSON brings its own; copyFromJSON may overwrite the field, so the copy
			// is merged back at the end.
			JSONObject default_api_validations = null;
			if(ruleConfigJSON.has("api_validations") && key.api_validations != null) {
				default_api_validations = new JSONObject(key.api_validations.toString());
			}
			key.copyFromJSON(key,ruleConfigJSON);
			key.workFlowType = workFlowType;

			JSONArray supportedWorkFlowEventJSONArr = null;
			if(ruleConfigJSON.has("supported_workflow_events")){ //No I18N
				supportedWorkFlowEventJSONArr =  ruleConfigJSON.optJSONArray("supported_workflow_events"); //No I18N
			}
			// The event list is rebuilt on every call, so events from an earlier init never pile
			// up.
			key.supportedWorkflowEvents = new ArrayList<>();
			if(supportedWorkFlowEventJSONArr != null) {
				key.supportedWorkFlowEventsArray = supportedWorkFlowEventJSONArr;
				initSupportedWorkFlowEvents(key, ruleConfigJSON, workFlowType, supportedWorkFlowEventJSONArr);
			}
			else if(key.supportedWorkFlowEventsArray != null) {
				initSupportedWorkFlowEvents(key, ruleConfigJSON, workFlowType, key.supportedWorkFlowEventsArray);
			} else if(isWorkflowEventsRequired()) {
				throw new Exception("supported_workflow_events key is not available in config JSON"); //No I18N
			}

			JSONArray supportedCritType = null;
			if(ruleConfigJSON.has("supported_criteria_type")){ //No I18N
				supportedCritType =  ruleConfigJSON.optJSONArray("supported_criteria_type"); //No I18N
			}
			// Criteria types are replaced only when the key is present, otherwise the previous set
			// stays; each string is mapped through getValueForString.
			if(supportedCritType != null){
				key.supportedCriteriaType=new HashSet<>();
				for (int i =0 ; i< supportedCritType.length() ;i++){
					key.supportedCriteriaType.add(WorkFlowConfig.CriteriaType.getValueForString(supportedCritType.optString(i)));
				}
			}
			JSONArray supportedActions = null;
			if(ruleConfigJSON.has("supported_actions")){ //No I18N
				supportedActions =  ruleConfigJSON.optJSONArray("supported_actions"); //No I18N
			}
			if(supportedActions != null){
				// All three action collections are reset together so a dispatcher or sub-action
				// from an older config cannot outlive its action.
				key.supportedActions=new HashSet<>();
				key.actionDispatchersMap = new ConcurrentHashMap<>();
				key.supportedSubActions = new ConcurrentHashMap<ActionType,ArrayList<ActionType.SubActionType>>();
				for (int i =0 ; i< supportedActions.length() ;i++){
					JSONObject actionJSON = supportedActions.optJSONObject(i);
					ActionType actionType = ActionType.getValueForString(actionJSON.optString("action_type")); //No I18N
					// Entries whose action_type maps to no ActionType are dropped without error.
					if(actionType != null){
						JSONArray supportedSubActions = actionJSON.optJSONArray("sub_action_type"); //No I18N
						if(supportedSubActions != null && supportedSubActions.length()>0){
							ArrayList<ActionType.SubActionType> subActionTypes = new ArrayList<>();
							int supportedActionLen=supportedSubActions.length();
							for(int j=0;j<supportedActionLen;j++){
								ActionType.SubActionType subActionType = ActionType.SubActionType.getValueForString(supportedSubActions.optString(j));
								subActionTypes.add(subActionType);
							}
							key.supportedSubActions.put(actionType,subActionTypes);
						}else if(ActionType.SUB_RULES == actionType ||
							ActionType.SDP_ACTION.equals(actionType) && ServiceDeskUtil.getInstance().isAssetBuild()){
							continue;
						}
						key.supportedActions.add(actionType);

						// optString yields an empty string when dispatcher is missing, leaving the
						// action supported but unmapped, which validation then reports; an unknown
						// class name makes Class.forName throw and aborts init.
						String dispatcherClass = actionJSON.optString("dispatcher"); //No I18N
						if(dispatcherClass != null && dispatcherClass.isEmpty() == false){
							key.actionDispatchersMap.put(actionType, (Class<ActionDispatcher>) Class.forName(dispatcherClass));
						}
					}
				}
			}

			JSONArray supportedExternalActionReturnOperations = null;

			if(ruleConfigJSON.has("supported_external_action_return_operation")){ //No I18N
				supportedExternalActionReturnOperations =  ruleConfigJSON.optJSONArray("supported_external_action_return_operation"); //No I18N
			}
			if(supportedExternalActionReturnOperations != null){
				key.supportedExternalActionReturnOperation=new ConcurrentHashMap<>();
				for(int i=0;i<supportedExternalActionReturnOperations.length();i++){
					JSONObject actionJSON = supportedExternalActionReturnOperations.optJSONObject(i);

					String actionTypeStr = actionJSON.optString("action_type"); //No I18N
					// An entry is registered only when both action_type and dispatcher are
					// non-empty; otherwise it is dropped silently.
					if(actionTypeStr != null && actionTypeStr.isEmpty() == false){
						ExternalActionReturnOperationType actionType = ExternalActionReturnOperationType.getValueForString(actionTypeStr);
						String actionDispatcher = actionJSON.optString("dispatcher"); //No I18N
						if(actionDispatcher != null && actionDispatcher.isEmpty() == false){
							key.supportedExternalActionReturnOperation.put(actionType, (Class<ActionDispatcher>)Class.forName(actionDispatcher));
						}
					}
				}
			}

			// Combines the saved validations with api_validations through JSONUtil.
			if(default_api_validations != null) {
				api_validations = JSONUtil.getInstance().overWriteJSONObject(api_validations, default_api_validations);
			}
			// rule_entity_path follows this object's rule entity, when one is set.
			if(this.getRuleEntity() != null){
				this.rule_entity_path=this.getRuleEntity().getPath();
			}
			String ruleGroupEntityName = ruleConfigJSON.optString("rule_group_entity_name"); //No I18N
			// optString returns an empty string when the key is missing, so the path is only
			// looked up for a named group entity.
			if(ruleGroupEntityName.isEmpty() == false){
				this.rule_group_entity_path = Entity.getByName(ruleGroupEntityName).getPath(); //No I18N
			}
		}

	}
	
	@Override
	public boolean isWorkflowEventsRequired() {
		return true;
	}
	/**
	 * Turns each event JSON into a WorkFlowEvent appended to
	 * ruleConfigObj.supportedWorkflowEvents. An entry missing module_association, name or
	 * entity_operation throws WorkFlowException, and an entity_operation that is no
	 * EntityOperation constant after upper-casing makes valueOf throw.
	 */
	protected void initSupportedWorkFlowEvents(RuleConfig ruleConfigObj, JSONObject ruleConfigJSON,
											   WorkFlowType workFlowType, JSONArray supportedWorkFlowEventJSONArr) throws Exception {
		for(int i=0;i<supportedWorkFlowEventJSONArr.length();i++){
			JSONObject workFlowEventJSON = supportedWorkFlowEventJSONArr.optJSONObject(i);
			JSONArray workFlowEventModuleAssociation = workFlowEventJSON.optJSONArray("module_association"); //No I18N

			String eventModule = workFlowEventJSON.optString("name");
			String entity_operation = workFlowEventJSON.optString("entity_operation"); //No I18N
			// convenience_operation_name stays null when absent, while internal_event_name
			// defaults to an empty string.
			String convenience_operation_name = null;
			if(workFlowEventJSON.has("convenience_operation_name")) {
				convenience_operation_name = workFlowEventJSON.getString("convenience_operation_name");
			}
			String internal_event_name = "";
			if(workFlowEventJSON.has("internal_event_name")) {
				internal_event_name = workFlowEventJSON.getString("internal_event_name");
			}

			if(workFlowEventModuleAssociation == null || workFlowEventModuleAssociation.equals(JSONObject.NULL) || eventModule == null || eventModule.isEmpty() || entity_operation == null || entity_operation.isEmpty()   ){
				throw new WorkFlowException("workflow_events array value is not valid in workflow conf. WorkFlowType : "+workFlowType+". Module : "+ruleConfigObj.module); //No I18N
			}
			EntityOperation eventEntityOperation = EntityOperation.valueOf(entity_operation.toUpperCase());
			List<String> supportedEntitiesList = new ArrayList();
			// The association array is walked backwards, so the list comes out reversed, and a
			// "$(module)" placeholder becomes this config's module when that is set; e.g.
			// ["$(module)", "x"] with module "request" yields ["x", "request"].
			for(int k=workFlowEventModuleAssociation.length()-1;k>=0;k--){
				String moduleStr = workFlowEventModuleAssociation.optString(k); //No I18N
				supportedEntitiesList.add("$(module)".equals(moduleStr) && module != null ? module : moduleStr);
			}
			ruleConfigObj.supportedWorkflowEvents.add(getDefaultWorkFlowEventObject(eventModule, eventEntityOperation, convenience_operation_name,internal_event_name,supportedEntitiesList));
		}
	}

	/**
	 * Wraps the given values in an anonymous WorkFlowEvent whose getters return them unchanged;
	 * toString gives the event name, so events print by name.
	 */
	protected static WorkFlowEvent getDefaultWorkFlowEventObject(String eventModule,EntityOperation eventEntityOperation,String convenienceOpName, String internal_event_name,List<String> supportedEntities){
		return new WorkFlowEvent() {
			public String workFlowEventModule = eventModule;
			public EntityOperation workFlowEvent_EntityOperation = eventEntityOperation;
			public List<String> moduleInfo = supportedEntities;
			public String convenienceOperationName = convenienceOpName;
			public String internalEventName=internal_event_name;
			@Override
			public String getWorkFlowEventAsString() {
				return workFlowEventModule;
			}

			@Override
			public List<String> getModuleInfoForEvent() {
				return moduleInfo;
			}

			@Override
			public EntityOperation getEntityOperation() {
				return workFlowEvent_EntityOperation;
			}

			@Override
			public String toString() {
				return getWorkFlowEventAsString();
			}

			@Override
			public String getConvenienceOperationName() {
				return convenienceOperationName;
			}
			@Override
			public String getInternalEventName(){
				return internalEventName;
			}
		};
	}
	
	@Override
	protected void validateWorkFlowConfig(WorkFlowConfig workFlowConfig, WorkFlowType workFlowType) throws Exception {
		super.validateWorkFlowConfig(workFlowConfig, workFlowType);	
			RuleConfig ruleConfig = (RuleConfig)workFlowConfig;
			StringBuilder errorMessage = new StringBuilder();
			if( isWorkflowEventsRequired() &&
					ruleConfig.workFlowType != WorkFlowType.CUSTOM_MENU &&	!ruleConfig.workFlowType.name().startsWith("TIMER_STAGE") && (ruleConfig.supportedWorkflowEvents == null || ruleConfig.supportedWorkflowEvents.isEmpty())){
				errorMessage.append("supported_workflow_events value is not valid in workflow conf. WorkFlowType : "+workFlowType+". Module : "+workFlowConfig.module+". "); //No I18N
			}
			if(ruleConfig.supportedActions == null || ruleConfig.supportedActions.isEmpty() ){
				errorMessage.append("supported_actions value is not configured in workflow conf. WorkFlowType : "+workFlowType+". Module : "+workFlowConfig.module + ". "); //No I18N
			}
			if(ruleConfig.supportedCriteriaType == null || ruleConfig.supportedCriteriaType.isEmpty() ){
				errorMessage.append("supported_criteria_type is not configured properly in workflow conf. WorkFlowType : "+workFlowType+". Module : "+workFlowConfig.module+". ");//No I18N
			}
			// Dispatchers are only put for actions already added to supportedActions, so equal
			// sizes mean every supported action has one; e.g. three actions with two dispatcher
			// strings fail here.
			if(ruleConfig.actionDispatchersMap.keySet().size() != ruleConfig.supportedActions.size()){
				errorMessage.append("supported_actions and it's dispatcher classes are not properly configured in workflow conf. WorkFlowType : "+workFlowType+". Module : "+workFlowConfig.module+". " +//No I18N
						"Supported Actions : "+ruleConfig.supportedActions+"." +//No I18N
						"Dispatcher class :"+ruleConfig.actionDispatchersMap);//No I18N
			}
			if(errorMessage.toString().isEmpty() == false){
				throw new WorkFlowException(errorMessage.toString());
			}
	}

	@Override
	public Class<ActionDispatcher> getActionDispatcherClass(ActionType actionType,WorkFlowInvocationType invocationType) {
		return actionDispatchersMap.get(actionType);
	}

	@Override
	public Class<ActionDispatcher> getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType scriptActionType,WorkFlowInvocationType invocationType){
		return supportedExternalActionReturnOperation.get(scriptActionType);
	}
	@Override
	public Set<ExternalActionReturnOperationType> getSupportedExternalReturnOperations(WorkFlowInvocationType invocationType){
		return supportedExternalActionReturnOperation.keySet();
	}

	public Boolean hasOperationalHoursCriteria(){
		return  has_operational_hours_criteria;
	}

	/**
	 * The cast holds because every assignment in this class stores a HashSet; callers get the live
	 * set, not a copy.
	 */
	public HashSet<ActionType> getSupportedActions(){
		return (HashSet<ActionType>) supportedActions;
	}

	public ConcurrentHashMap<ActionType,ArrayList<ActionType.SubActionType>> getSupportedSubActions(){
		return supportedSubActions;
	}
	public HashSet<CriteriaType> getSupportedCriteriaTypes(){
		return (HashSet<CriteriaType>) supportedCriteriaType;
	}

	@Override
	public List<String> getAllowedKeysForClient() {
		// The parent's list is copied before adding, so the parent's own list is left unchanged.
		List<String> allowedKeys = new ArrayList<String>(super.getAllowedKeysForClient());
		allowedKeys.addAll(Arrays.asList("supportedActions", "include_events", "has_extended_modules","has_extended_module_filter","is_cascade_required","show_confirmation_if_no_criteria","group_roles_dollar_var_supported", "default_event",
				"notification_action_count","have_are_operator", "include_user_ref_udf", "have_csi_dependency","has_operational_hours_criteria","custom_function_options","rule_entity_name","rule_entity_path","rule_group_entity_name","rule_group_entity_path","use_default_rule_urls","rule_type","rule_sub_type"
		,"key_group_name","key_rule_name","key_form_name","criteria_ignore_none_fields","criteria_sub_field_list","criteria_field_type_conditions","criteria_type_override","criteria_meta_override","criteria_special_formats","criteria_def_sub_fields","max_actions_count"));
		return allowedKeys;
	};
}
