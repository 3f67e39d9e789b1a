/*
 * Loads a rule-style workflow configuration from JSON conf files and serves it to rule processing.
 * The path-based initWorkFlowConfig reads a specific conf and a default conf named by the
 * subclass, both under workFlowConfDirPath, and merges them key by key in getMergedConfJSON. It
 * then passes the result to the JSON-based overload. That overload copies top-level keys onto
 * same-named fields by reflection, then builds the workflow events, criteria types, actions with
 * their dispatcher classes, and external return operations. The collections stay null until
 * initialisation runs, so validateWorkFlowConfig and the lookup getters depend on it having run
 * first.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.adventnet.servicedesk.common.FileReaderUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import java.util.List;
import java.util.Arrays;

/**
 * Base for rule configurations; a subclass only has to name its default conf file, and every other
 * member here works on the parsed JSON.
 */
public abstract  class RuleConfig extends WorkFlowConfig{

    /**
     * Filled from supported_criteria_type; validation rejects an empty set.
     */
    protected Set<CriteriaType> supportedCriteriaType;
    /**
     * Only action types that resolve to a non-null ActionType are added, so validation can compare
     * this set against actionDispatchersMap.
     */
    protected Set<ActionType>supportedActions;
    /**
     * Holds dispatcher classes loaded with Class.forName; its keys are always a subset of
     * supportedActions, because a put happens only after the matching add.
     */
    protected ConcurrentHashMap<ActionType, Class<ActionDispatcher>> actionDispatchersMap;
    /**
     * Can be switched on by a has_operational_hours_criteria key in the conf, through the
     * reflective field copy.
     */
    protected Boolean has_operational_hours_criteria=false;
    /**
     * Optional mapping; an empty map simply means no external return operations are supported.
     */
    protected ConcurrentHashMap<ExternalActionReturnOperationType, Class<ActionDispatcher>> supportedExternalActionReturnOperation;
    /**
     * Filled by the reflective copy on the configured object and again by the JSON overload on
     * this object.
     */
    protected JSONObject api_validations = null;

    @Override
    protected void initWorkFlowConfig(WorkFlowConfig workflowConfig, String conf_file_path, WorkFlowType workFlowType) throws Exception {

        // Non-rule configs pass through untouched, so nothing is read for them.
        if (workflowConfig != null && workflowConfig instanceof RuleConfig) {
            JSONObject ruleConfigJSON = null;

            FileReaderUtil fileReader = new FileReaderUtil();

            String defaultConfFilePath = getDefaultConfFilePath();

            // With no specific path, the default file becomes the only source and is not merged
            // with itself, because its path is cleared.
            if (conf_file_path == null) {
                conf_file_path = defaultConfFilePath;
                defaultConfFilePath = null;
            }

            // Both paths are resolved against workFlowConfDirPath by plain string concatenation.
            ruleConfigJSON = fileReader.getFileAsJsonObject(workFlowConfDirPath + conf_file_path);

            JSONObject defaultRuleConfJSON = null;

            if (defaultConfFilePath != null) {
                defaultRuleConfJSON = fileReader.getFileAsJsonObject(workFlowConfDirPath + defaultConfFilePath);
            }

            // The JSON form reads the two files as one: each key of the specific file, else the
            // default file's (a subclass such as FlowBuilderConfig reads its own keys there too).
            initWorkFlowConfig(workflowConfig, getMergedConfJSON(ruleConfigJSON, defaultRuleConfJSON), workFlowType);
        }
    }

    /**
     * The default conf's keys overlaid with the specific conf's; their api_validations are merged
     * as the specific ones overwritten onto the default ones (JSONUtil.overWriteJSONObject).
     */
    protected JSONObject getMergedConfJSON(JSONObject ruleConfigJSON, JSONObject defaultRuleConfJSON) {
        // Without a default there is nothing to overlay, and the specific JSON is returned as it
        // stands.
        if (defaultRuleConfJSON == null) {
            return ruleConfigJSON;
        }
        // Rebuilding from the string gives a separate object, so the puts below leave
        // defaultRuleConfJSON as it was.
        JSONObject mergedJSON = new JSONObject(defaultRuleConfJSON.toString());
        // Top-level keys are replaced whole rather than merged deeply. For example, default
        // {a:1,b:2} and specific {b:3} give {a:1,b:3}.
        for (String key : ruleConfigJSON.keySet()) {
            mergedJSON.put(key, ruleConfigJSON.get(key));
        }
        // When the specific conf has no api_validations key, this object's current api_validations
        // field is used in its place.
        JSONObject specific_api_validations = ruleConfigJSON.has("api_validations") ? ruleConfigJSON.optJSONObject("api_validations") : api_validations;
        JSONObject merged_api_validations = JSONUtil.getInstance().overWriteJSONObject(specific_api_validations, defaultRuleConfJSON.optJSONObject("api_validations"));
        // A null merge result leaves whatever api_validations the key loop already put.
        if (merged_api_validations != null) {
            mergedJSON.put("api_validations", merged_api_validations);
        }
        return mergedJSON;
    }

    /**
     * Sets the rule configuration from the conf's JSON.
     */
    protected void initWorkFlowConfig(WorkFlowConfig workflowConfig, JSONObject ruleConfigJSON, WorkFlowType workFlowType) throws Exception {

        if (workflowConfig != null && workflowConfig instanceof RuleConfig) {
            RuleConfig ruleConfigObj = (RuleConfig) workflowConfig;
            // Each call starts from empty collections, so re-initialising does not carry over
            // entries from a previous load.
            ruleConfigObj.supportedCriteriaType = new HashSet<>();
            ruleConfigObj.supportedActions = new HashSet<>();
            ruleConfigObj.actionDispatchersMap = new ConcurrentHashMap<>();
            ruleConfigObj.supportedExternalActionReturnOperation = new ConcurrentHashMap<>();
            ruleConfigObj.supportedWorkflowEvents = new ArrayList<>();

            // The default conf is already merged into ruleConfigJSON.
            JSONObject defaultRuleConfJSON = null;
            String conf_file_path = null;

            HashMap<String, Field> keyToFieldMap = new HashMap<String, Field>();

            // Fields are collected from this object's class, not from workflowConfig's, and then
            // set on ruleConfigObj.
            Class objectClass = this.getClass();

            boolean continueLoop = true;
            Field fields[];

            // The loop walks from the runtime class up to WorkFlowConfig, including it. A
            // superclass field overwrites a subclass field with the same name in the map, because
            // it is put later.
            do {
                if (objectClass.equals(WorkFlowConfig.class)) {
                    continueLoop = false;
                }

                fields = objectClass.getDeclaredFields();

                for (Field field : fields) {
                    keyToFieldMap.put(field.getName(), field);
                }
                objectClass = objectClass.getSuperclass();
            } while (continueLoop);

            if (defaultRuleConfJSON != null) {
                for (Object key : defaultRuleConfJSON.keySet()) {
                    if (keyToFieldMap.containsKey((String) key)) {
                        keyToFieldMap.get((String) key).set(ruleConfigObj, defaultRuleConfJSON.opt((String) key));
                    }
                }
            }

            // Only keys that exactly match a field name are copied; for example,
            // has_operational_hours_criteria matches, but supported_actions does not match the
            // supportedActions field. A value whose JSON type does not fit the field makes
            // Field.set throw IllegalArgumentException, which ends initialisation.
            for (Object key : ruleConfigJSON.keySet()) {
                if (keyToFieldMap.containsKey((String) key)) {
                    keyToFieldMap.get((String) key).set(ruleConfigObj, ruleConfigJSON.opt((String) key));
                }
            }

            // Assigned after the reflective copy, so the argument always wins over any conf key of
            // the same name.
            ruleConfigObj.workFlowType = workFlowType;

            JSONArray supportedWorkFlowEventJSONArr = null;

            if (ruleConfigJSON.has("supported_workflow_events")) {
                supportedWorkFlowEventJSONArr = ruleConfigJSON.optJSONArray("supported_workflow_events");
            } else if (defaultRuleConfJSON != null) {
                supportedWorkFlowEventJSONArr = defaultRuleConfJSON.optJSONArray("supported_workflow_events");
            }

            // supported_workflow_events must be present as an array, because
            // initSupportedWorkFlowEvents reads its length without a null check.
            initSupportedWorkFlowEvents(ruleConfigObj, conf_file_path, workFlowType, supportedWorkFlowEventJSONArr);

            JSONArray supportedCritType = null;

            if (ruleConfigJSON.has("supported_criteria_type")) {
                supportedCritType = ruleConfigJSON.optJSONArray("supported_criteria_type");
            } else if (defaultRuleConfJSON != null) {
                supportedCritType = defaultRuleConfJSON.optJSONArray("supported_criteria_type");
            }

            // supported_criteria_type is required as an array; a missing key leaves
            // supportedCritType null and the length call throws NullPointerException.
            for (int i = 0; i < supportedCritType.length(); i++) {
                ruleConfigObj.supportedCriteriaType.add(CriteriaType.getValueForString(supportedCritType.optString(i)));
            }

            JSONArray supportedActions = null;

            if (ruleConfigJSON.has("supported_actions")) {
                supportedActions = ruleConfigJSON.optJSONArray("supported_actions");
            } else if (defaultRuleConfJSON != null) {
                supportedActions = defaultRuleConfJSON.optJSONArray("supported_actions");
            }

            // Each element must be a JSON object, because optJSONObject returns null for anything
            // else and the next line dereferences it.
            for (int i = 0; i < supportedActions.length(); i++) {
                JSONObject actionJSON = supportedActions.optJSONObject(i);

                ActionType actionType = ActionType.getValueForString(actionJSON.optString("action_type"));

                // Unrecognised action_type strings are skipped silently, so they neither count as
                // supported nor need a dispatcher.
                if (actionType != null) {
                    ruleConfigObj.supportedActions.add(actionType);

                    String dispatcherClass = actionJSON.optString("dispatcher");

                    // optString returns an empty string for a missing key. An action without a
                    // dispatcher is still listed as supported, and validation then reports the
                    // size mismatch.
                    if (dispatcherClass != null && !dispatcherClass.isEmpty()) {
                        // Class.forName throws ClassNotFoundException for an unknown name; the
                        // cast is unchecked, so the type is not verified here. A repeated action
                        // type keeps the last dispatcher.
                        ruleConfigObj.actionDispatchersMap.put(actionType, (Class<ActionDispatcher>) Class.forName(dispatcherClass));
                    }
                }
            }

            JSONArray supportedExternalActionReturnOperations = null;

            if (ruleConfigJSON.has("supported_external_action_return_operation")) {
                supportedExternalActionReturnOperations = ruleConfigJSON.optJSONArray("supported_external_action_return_operation");
            } else if (defaultRuleConfJSON != null) {
                supportedExternalActionReturnOperations = defaultRuleConfJSON.optJSONArray("supported_external_action_return_operation");
            }

            // This section is optional, unlike criteria types and actions.
            if (supportedExternalActionReturnOperations != null) {

                for (int i = 0; i < supportedExternalActionReturnOperations.length(); i++) {
                    JSONObject actionJSON = supportedExternalActionReturnOperations.optJSONObject(i);

                    String actionTypeStr = actionJSON.optString("action_type");

                    // Entries without an action_type are skipped.
                    if (actionTypeStr != null && !actionTypeStr.isEmpty()) {
                        ExternalActionReturnOperationType actionType = ExternalActionReturnOperationType.getValueForString(actionTypeStr);

                        String actionDispatcher = actionJSON.optString("dispatcher");

                        if (actionDispatcher != null && !actionDispatcher.isEmpty()) {
                            // ConcurrentHashMap rejects null keys, so the action_type string must
                            // resolve to a non-null type before a dispatcher is stored.
                            ruleConfigObj.supportedExternalActionReturnOperation.put(actionType, (Class<ActionDispatcher>) Class.forName(actionDispatcher));
                        }
                    }
                }
            }

            if (ruleConfigJSON.has("api_validations")) {
                // This assignment goes to this object's field, whereas the reflective copy above
                // wrote to ruleConfigObj.
                api_validations = ruleConfigJSON.optJSONObject("api_validations");
            }
            if (defaultRuleConfJSON != null) {
                JSONObject default_api_validations = defaultRuleConfJSON.optJSONObject("api_validations");
                api_validations = JSONUtil.getInstance().overWriteJSONObject(api_validations, default_api_validations);
            }
        }
    }

    protected void initSupportedWorkFlowEvents(RuleConfig ruleConfigObj,  String conf_file_path, WorkFlowType workFlowType, JSONArray supportedWorkFlowEventJSONArr) throws Exception{

            // Entries keep their array order in supportedWorkflowEvents.
            for (int i = 0; i < supportedWorkFlowEventJSONArr.length(); i++) {
                JSONObject workFlowEventJSON = supportedWorkFlowEventJSONArr.optJSONObject(i);
                JSONArray workFlowEventModuleAssociation = workFlowEventJSON.optJSONArray("module_association");
                String eventModule = workFlowEventJSON.optString("name");
                String entity_operation = workFlowEventJSON.optString("entity_operation");
                String convenience_operation_name=null;
                if(workFlowEventJSON.has("convenience_operation_name")) {
                    convenience_operation_name = workFlowEventJSON.getString("convenience_operation_name");
                }

                // module_association, name and entity_operation are all required. A missing key
                // gives null or an empty string through the opt getters, and either fails the
                // whole load with a WorkFlowException.
                if (workFlowEventModuleAssociation == null || workFlowEventModuleAssociation.equals(JSONObject.NULL) || eventModule == null || eventModule.isEmpty() || entity_operation == null || entity_operation.isEmpty()) {
                    throw new WorkFlowException("workflow_events array value is not valid in workflow conf. " + "WorkFlowType : " + workFlowType + ". Module : " + ruleConfigObj.module);
                }

                // The conf value is matched case-insensitively by upper-casing it. A name that is
                // not an EntityOperation constant makes valueOf throw IllegalArgumentException.
                EntityOperation eventEntityOperation = EntityOperation.valueOf(entity_operation.toUpperCase());

                // "$(module)" in the association list stands for the configured module
                Stack<String> moduleAssociationStack = new Stack<>();
                // Pushing from the last element to the first leaves the first array entry on top.
                // For example, ["$(module)","x"] with module "request" pushes "x" and then
                // "request", so pop yields "request" first. The placeholder uses this object's
                // module field.
                for (int k = workFlowEventModuleAssociation.length() - 1; k >= 0; k--) {
                    String moduleStr = workFlowEventModuleAssociation.optString(k);
                    moduleAssociationStack.push("$(module)".equals(moduleStr) ? module : moduleStr);
                }

                ruleConfigObj.supportedWorkflowEvents.add(getDefaultWorkFlowEventObject(eventModule, eventEntityOperation, convenience_operation_name, moduleAssociationStack));
            }

    }

    /**
     * Wraps the parsed event values in an anonymous WorkFlowEvent, whose instance initializer
     * captures them.
     */
    protected static WorkFlowEvent getDefaultWorkFlowEventObject(String eventModule, EntityOperation eventEntityOperation, String convenienceOpName, Stack<String> stack){
        return new WorkFlowEvent() {
            public String workFlowEventModule ;
            public EntityOperation workFlowEvent_EntityOperation;
            public Stack<String> moduleInfo;
            public String convenienceOperationName;
            {
                workFlowEventModule = eventModule;
                workFlowEvent_EntityOperation = eventEntityOperation;
                moduleInfo = stack;
                convenienceOperationName=convenienceOpName;
            }

            @Override
            public String getWorkFlowEventAsString() {
                return workFlowEventModule;
            }

            @Override
            public Stack<String> getModuleInfoForEvent() {
                // A shallow clone is returned so callers can pop the stack without draining the
                // one held by the event.
                return (Stack<String>) moduleInfo.clone();
            }

            @Override
            public EntityOperation getEntityOperation() {

                return workFlowEvent_EntityOperation;
            }

            @Override
            public String toString() {
                // Events print as their configured name.
                return getWorkFlowEventAsString();
            }

            @Override
            public String getConvenienceOperationName() {
                return convenienceOperationName;
            }
        };
    }

    @Override
    protected void validateWorkFlowConfig(WorkFlowConfig workFlowConfig, WorkFlowType workFlowType) throws Exception{
        // Superclass checks run first and may throw before any rule-specific check runs.
        super.validateWorkFlowConfig(workFlowConfig, workFlowType);

        RuleConfig ruleConfig = (RuleConfig) workFlowConfig;
        // Failures are collected so that one exception reports every problem at once.
        StringBuilder errorMessage=new StringBuilder();
        // CUSTOM_MENU workflows may have no events; every other type needs at least one.
        if (ruleConfig.workFlowType!=WorkFlowType.CUSTOM_MENU && (ruleConfig.supportedWorkflowEvents == null || ruleConfig.supportedWorkflowEvents.isEmpty())) {
            errorMessage.append("supported_workflow_events value is not valid in workflow conf. ").append("WorkFlowType : ").append(workFlowType).append(". Module : ").append(workFlowConfig.module).append(". ");
        }
        // This uses the same condition as the check above, so an empty event list adds both
        // messages.
        if (ruleConfig.workFlowType!=WorkFlowType.CUSTOM_MENU && (ruleConfig.supportedWorkflowEvents == null || ruleConfig.supportedWorkflowEvents.isEmpty())) {
            errorMessage.append("supported_workflow_events.workflow_events value is not valid in workflow conf. ").append("WorkFlowType : ").append(workFlowType).append(". Module : ").append(workFlowConfig.module).append(". ");
        }
        if (ruleConfig.supportedActions == null || ruleConfig.supportedActions.isEmpty()) {
            errorMessage.append("supported_actions value is not configured in workflow conf. ").append("WorkFlowType : ").append(workFlowType).append(". Module : ").append(workFlowConfig.module).append(". ");
        }
        if (ruleConfig.supportedCriteriaType == null || ruleConfig.supportedCriteriaType.isEmpty()) {
            errorMessage.append("supported_criteria_type is not configured properly in workflow conf. ").append("WorkFlowType : ").append(workFlowType).append(". Module : ").append(workFlowConfig.module).append(". ");
        }
        // Because dispatcher keys are a subset of supportedActions, equal sizes mean every
        // supported action has a dispatcher. For example, two actions with one dispatcher give 1
        // against 2 and fail.
        if(ruleConfig.actionDispatchersMap.keySet().size() != ruleConfig.supportedActions.size()){
            errorMessage.append("supported_actions and it's dispatcher classes are not properly configured in workflow conf. ").append("WorkFlowType : ").append(workFlowType).append(". Module : ").append(workFlowConfig.module).append(". ").append("Supported Actions : ").append(ruleConfig.supportedActions).append(".Dispatcher class :").append(ruleConfig.actionDispatchersMap);
        }
        if (!(errorMessage.toString()).isEmpty()){
            throw new WorkFlowException(errorMessage.toString());
        }
    }

    /**
     * Path relative to workFlowConfDirPath; when no specific conf path is given, it is used as the
     * only conf.
     */
    protected abstract String getDefaultConfFilePath() ;

    @Override
    public Class<ActionDispatcher> getActionDispatcherClass(ActionType actionType, WorkFlowInvocationType invocationType) {
        // The invocation type is not used here; the result is null for an action with no
        // dispatcher.
        return actionDispatchersMap.get(actionType);
    }

    @Override
    public Class<ActionDispatcher> getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType scriptActionType, WorkFlowInvocationType invocationType) {
        return supportedExternalActionReturnOperation.get(scriptActionType);
    }

    @Override
    public Set<ExternalActionReturnOperationType> getSupportedExternalReturnOperations(WorkFlowInvocationType invocationType) {
        // Returns the map's live key-set view rather than a copy.
        return supportedExternalActionReturnOperation.keySet();
    }

    public Boolean hasOperationalHoursCriteria(){
        // Stays false unless the conf set the matching key.
        return has_operational_hours_criteria;
    }

    public HashSet<ActionType> getSupportedActions() {
        // Returns the internal set itself; the cast holds because initialisation always creates a
        // HashSet.
        return (HashSet<ActionType>) supportedActions;
    }

    public HashSet<CriteriaType> getSupportedCriteriaTypes() {
        // Same as above: the internal set, cast from the HashSet created during initialisation.
        return (HashSet<CriteriaType>) supportedCriteriaType;
    }

    public JSONObject getAPIValidationJSON(){
        return api_validations;
    }

	@Override
	public boolean isWorkflowEventsRequired() {
		// Rule workflows always report events as required, including CUSTOM_MENU, which validation
		// exempts from having any.
		return true;
	}

	@Override
	public List<String> getAllowedKeysForClient() {
		// The superclass list is copied, so adding the rule keys leaves it unchanged.
		List<String> allowedKeys = new ArrayList<String>(super.getAllowedKeysForClient());
		allowedKeys.addAll(Arrays.asList("supportedActions", "include_events", "has_extended_modules","has_extended_module_filter","is_cascade_required","show_confirmation_if_no_criteria","group_roles_dollar_var_supported", "default_event",
				"notification_action_count","have_are_operator", "include_user_ref_udf", "have_csi_dependency","has_operational_hours_criteria","custom_function_options","rule_entity_name","rule_entity_path","rule_group_entity_name","rule_group_entity_path","use_default_rule_urls","rule_type","rule_sub_type"
		,"key_group_name","key_rule_name","key_form_name","criteria_ignore_none_fields","criteria_sub_field_list","criteria_field_type_conditions","criteria_type_override","criteria_meta_override","criteria_special_formats","criteria_def_sub_fields","max_actions_count"));
		return allowedKeys;
	}
}
