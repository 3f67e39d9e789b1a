/*
 * Loads a lifecycle workflow configuration from a JSON file and sorts its supported criteria
 * types, actions with their dispatcher classes, and external-action return operations into pre-DB
 * and post-DB tables. initWorkFlowConfig reads the file, copies any JSON key that matches a field
 * name onto the object by reflection, then parses the pre-DB and post-DB lists.
 * validateWorkFlowConfig reads those collections and so must run after initialisation; it throws a
 * single WorkFlowException that lists every problem found. The lookup methods choose the pre-DB or
 * post-DB table by invocation type, and the field getters resolve entity fields of the module from
 * names the JSON supplied.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.adventnet.servicedesk.common.FileReaderUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LifeCycleConfig extends WorkFlowConfig {
    /**
     * Pre-DB tables, built only by initWorkFlowConfig; they stay null until it has run on this
     * object.
     */
    protected Set<WorkFlowConfig.CriteriaType> preDBSupportedCriteriaType;
    protected Set<WorkFlowConfig.ActionType> preDBSupportedActions;
    /**
     * Maps each action type to the dispatcher class named in its JSON entry; only actions whose
     * entry gives a dispatcher get a key here.
     */
    protected ConcurrentHashMap<WorkFlowConfig.ActionType, Class<ActionDispatcher>> preDBActionDispatchersMap;
    protected ConcurrentHashMap<WorkFlowConfig.ExternalActionReturnOperationType, Class<ActionDispatcher>> preDBSupportedExternalActionReturnOperation;

    /**
     * Post-DB counterparts of the tables above, filled the same way from the post_db_* keys.
     */
    protected Set<WorkFlowConfig.CriteriaType> postDBSupportedCriteriaType;
    protected Set<WorkFlowConfig.ActionType> postDBSupportedActions;
    protected ConcurrentHashMap<WorkFlowConfig.ActionType, Class<ActionDispatcher>> postDBActionDispatchersMap;
    protected ConcurrentHashMap<WorkFlowConfig.ExternalActionReturnOperationType, Class<ActionDispatcher>> postDBSupportedExternalActionReturnOperation;

    /**
     * Snake-case names like this one match JSON keys directly, so the reflective copy in
     * initWorkFlowConfig fills them from the file.
     */
    protected String associated_lifecycle_field_name;
    /**
     * Resolved from the name above by its getter on every call, not during initialisation.
     */
    protected Field associated_lifecycle_field;

    protected String current_transition_id_field_name;
    protected Field current_transition_id_field;

    protected String node_entity_field_name;
    protected Field node_entity_field;

    /**
     * Does nothing unless the target is a LifeCycleConfig. Missing files, bad class names and type
     * mismatches in the reflective copy all propagate as exceptions.
     */
    protected void initWorkFlowConfig(WorkFlowConfig workflowConfig, String conf_file_path, WorkFlowType workFlowType) throws Exception{
        if (workflowConfig != null && workflowConfig instanceof LifeCycleConfig) {
            LifeCycleConfig ruleConfigObj = (LifeCycleConfig) workflowConfig;
            ruleConfigObj.preDBSupportedCriteriaType = new HashSet<>();
            ruleConfigObj.preDBSupportedActions = new HashSet<>();
            ruleConfigObj.preDBActionDispatchersMap = new ConcurrentHashMap<>();
            ruleConfigObj.preDBSupportedExternalActionReturnOperation = new ConcurrentHashMap<>();
            JSONObject ruleConfigJSON = null;
            FileReaderUtil fileReader = new FileReaderUtil();
            ruleConfigJSON = fileReader.getFileAsJsonObject(workFlowConfDirPath + conf_file_path);

            // Collect declared fields of this class and its superclasses up to WorkFlowConfig,
            // then copy matching JSON keys into them by name
            HashMap<String, java.lang.reflect.Field> keyToFieldMap = new HashMap<>();
            // Field discovery starts from this object's runtime class, while values are written to
            // ruleConfigObj, so the two are expected to be the same kind of object.
            Class objectClass = this.getClass();
            boolean continueLoop = true;
            do{
                // The flag is cleared before WorkFlowConfig's own fields are added, so that class
                // is still included and the walk stops right after it. Superclass entries
                // overwrite subclass entries that share a name.
                if(objectClass.equals(WorkFlowConfig.class)){
                    continueLoop = false;
                }
                for (java.lang.reflect.Field field : objectClass.getDeclaredFields()) {
                    keyToFieldMap.put(field.getName(), field);
                }
                objectClass = objectClass.getSuperclass();
            }while (continueLoop);

            for (Object key : ruleConfigJSON.keySet()) {
                if (keyToFieldMap.containsKey((String) key)) {
                    // The raw opt value is assigned without conversion, so a JSON value whose type
                    // does not fit the field makes Field.set throw.
                    keyToFieldMap.get((String) key).set(ruleConfigObj, ruleConfigJSON.opt((String) key));
                }
            }

            // Set after the reflective copy so the caller's type wins over any same-named key in
            // the file.
            ruleConfigObj.workFlowType = workFlowType;

            JSONArray supportedCritType = null;
            if (ruleConfigJSON.has("pre_db_supported_criteria_type")) {
                supportedCritType = ruleConfigJSON.optJSONArray("pre_db_supported_criteria_type");
            }

            // This loop needs pre_db_supported_criteria_type to be present as an array; without it
            // the variable is still null here.
            for (int i = 0; i < supportedCritType.length(); i++) {
                ruleConfigObj.preDBSupportedCriteriaType.add(WorkFlowConfig.CriteriaType.getValueForString(supportedCritType.optString(i)));
            }

            JSONArray supportedActions = null;
            if (ruleConfigJSON.has("pre_db_supported_actions")) {
                supportedActions = ruleConfigJSON.optJSONArray("pre_db_supported_actions");
            }

            // pre_db_supported_actions is likewise required, as an array of objects holding
            // action_type and an optional dispatcher.
            for (int i = 0; i < supportedActions.length(); i++) {
                JSONObject actionJSON = supportedActions.optJSONObject(i);
                WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(actionJSON.optString("action_type"));
                // Entries with an unrecognised action_type are skipped altogether. A recognised
                // type is added to the supported set even when it has no dispatcher, and
                // validation later catches that mismatch.
                if(actionType != null) {
                    ruleConfigObj.preDBSupportedActions.add(actionType);
                    String dispatcherClass = actionJSON.optString("dispatcher");
                    // optString gives an empty string for a missing key, so the isEmpty test is
                    // what drops entries that have no dispatcher.
                    if(dispatcherClass != null && !dispatcherClass.isEmpty()) {
                        // The cast is unchecked: Class.forName only proves the class exists, not
                        // that it implements ActionDispatcher.
                        ruleConfigObj.preDBActionDispatchersMap.put(actionType, (Class<ActionDispatcher>) Class.forName(dispatcherClass));
                    }
                }
            }

            JSONArray supportedExternalActionReturnOperations = null;
            if (ruleConfigJSON.has("pre_db_supported_external_action_return_operation")) {
                supportedExternalActionReturnOperations = ruleConfigJSON.optJSONArray("pre_db_supported_external_action_return_operation");
            }

            // Unlike the two lists above, this list is optional; a missing key leaves the map
            // empty.
            if (supportedExternalActionReturnOperations != null) {
                for (int i = 0; i < supportedExternalActionReturnOperations.length(); i++) {
                    JSONObject actionJSON = supportedExternalActionReturnOperations.optJSONObject(i);
                    String actionTypeStr = actionJSON.optString("action_type");
                    if (actionTypeStr != null && !actionTypeStr.isEmpty()) {
                        ExternalActionReturnOperationType actionType = ExternalActionReturnOperationType.getValueForString(actionTypeStr);
                        String actionDispatcher = actionJSON.optString("dispatcher");
                        // An operation is recorded only when both its type resolves and a
                        // dispatcher is given, so this map never holds a type without a class.
                        if (actionType != null && actionDispatcher != null && !actionDispatcher.isEmpty()) {
                            ruleConfigObj.preDBSupportedExternalActionReturnOperation.put(actionType, (Class<ActionDispatcher>) Class.forName(actionDispatcher));
                        }
                    }
                }
            }

            // The post-DB tables are created only here, after the pre-DB parsing, so an exception
            // above leaves them null.
            ruleConfigObj.postDBSupportedCriteriaType = new HashSet<>();
            ruleConfigObj.postDBSupportedActions = new HashSet<>();
            ruleConfigObj.postDBActionDispatchersMap = new ConcurrentHashMap<>();
            ruleConfigObj.postDBSupportedExternalActionReturnOperation = new ConcurrentHashMap<>();
            JSONArray postDBSupportedCritType = null;
            if (ruleConfigJSON.has("post_db_supported_criteria_type")) {
                postDBSupportedCritType = ruleConfigJSON.optJSONArray("post_db_supported_criteria_type");
            }

            // post_db_supported_criteria_type is required in the same way as its pre-DB
            // counterpart.
            for (int i = 0; i < postDBSupportedCritType.length(); i++) {
                ruleConfigObj.postDBSupportedCriteriaType.add(WorkFlowConfig.CriteriaType.getValueForString(postDBSupportedCritType.optString(i)));
            }

            JSONArray postDBSupportedActions = null;
            if (ruleConfigJSON.has("post_db_supported_actions")) {
                postDBSupportedActions = ruleConfigJSON.optJSONArray("post_db_supported_actions");
            }

            // Same rules as the pre-DB action loop; a repeated action_type collapses in both the
            // set and the map, and the later dispatcher replaces the earlier one.
            for (int i = 0; i < postDBSupportedActions.length(); i++) {
                JSONObject actionJSON = postDBSupportedActions.optJSONObject(i);
                WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(actionJSON.optString("action_type"));
                if(actionType != null) {
                    ruleConfigObj.postDBSupportedActions.add(actionType);
                    String dispatcherClass = actionJSON.optString("dispatcher");
                    if(dispatcherClass != null && !dispatcherClass.isEmpty()) {
                        ruleConfigObj.postDBActionDispatchersMap.put(actionType, (Class<ActionDispatcher>) Class.forName(dispatcherClass));
                    }
                }
            }

            JSONArray postDBSupportedExternalActionReturnOperations = null;
            if (ruleConfigJSON.has("post_db_supported_external_action_return_operation")) {
                postDBSupportedExternalActionReturnOperations = ruleConfigJSON.optJSONArray("post_db_supported_external_action_return_operation");
            }

            // Optional, like the pre-DB external operation list.
            if (postDBSupportedExternalActionReturnOperations != null) {
                for (int i = 0; i < postDBSupportedExternalActionReturnOperations.length(); i++) {
                    JSONObject actionJSON = postDBSupportedExternalActionReturnOperations.optJSONObject(i);
                    String actionTypeStr = actionJSON.optString("action_type");
                    if (actionTypeStr != null && !actionTypeStr.isEmpty()) {
                        ExternalActionReturnOperationType actionType = ExternalActionReturnOperationType.getValueForString(actionTypeStr);
                        String actionDispatcher = actionJSON.optString("dispatcher");
                        if (actionType != null && actionDispatcher != null && !actionDispatcher.isEmpty()) {
                            ruleConfigObj.postDBSupportedExternalActionReturnOperation.put(actionType, (Class<ActionDispatcher>) Class.forName(actionDispatcher));
                        }
                    }
                }
            }
        }
    }

    /**
     * The superclass checks run first and may throw before any of these are reached. The cast
     * assumes a LifeCycleConfig that has already been initialised.
     */
    protected void validateWorkFlowConfig(WorkFlowConfig workFlowConfig, WorkFlowType workFlowType) throws Exception{
        super.validateWorkFlowConfig(workFlowConfig, workFlowType);
        LifeCycleConfig ruleConfig = (LifeCycleConfig) workFlowConfig;
        // Problems are collected rather than thrown one by one, so a single exception reports
        // every misconfiguration.
        StringBuilder errorMessage = new StringBuilder();

        if(ruleConfig.preDBSupportedActions == null || ruleConfig.preDBSupportedActions.isEmpty()){
            errorMessage.append("pre_db_supported_actions value is not configured in workflow conf. WorkFlowType : ").append(workFlowType)
                    .append(". Module : ").append(workFlowConfig.module).append(". ");
        }

        if(ruleConfig.preDBSupportedCriteriaType == null || ruleConfig.preDBSupportedCriteriaType.isEmpty()){
            errorMessage.append("pre_db_supported_criteria_type is not configured properly in workflow conf. WorkFlowType : ").append(workFlowType)
                    .append(". Module : ").append(workFlowConfig.module).append(". ");
        }

        // This passes only when every supported action has a dispatcher. For example, three
        // actions of which two name a dispatcher give sizes 2 and 3, and an error is recorded.
        if(ruleConfig.preDBActionDispatchersMap.keySet().size() != ruleConfig.preDBSupportedActions.size()){
            errorMessage.append("pre_db_supported_actions and it's dispatcher classes are not properly configured in workflow conf. WorkFlowType : ")
                    .append(workFlowType).append(". Module : ").append(workFlowConfig.module).append(". ")
                    .append("Supported Actions : ").append(ruleConfig.preDBSupportedActions).append(".Dispatcher class :").append(ruleConfig.preDBActionDispatchersMap);
        }

        if(ruleConfig.postDBSupportedActions == null || ruleConfig.postDBSupportedActions.isEmpty()){
            errorMessage.append("post_db_supported_actions value is not configured in workflow conf. WorkFlowType : ").append(workFlowType)
                    .append(". Module : ").append(workFlowConfig.module).append(". ");
        }

        if(ruleConfig.postDBSupportedCriteriaType == null || ruleConfig.postDBSupportedCriteriaType.isEmpty()){
            errorMessage.append("post_db_supported_criteria_type is not configured properly in workflow conf. WorkFlowType : ").append(workFlowType)
                    .append(". Module : ").append(workFlowConfig.module).append(". ");
        }

        if(ruleConfig.postDBActionDispatchersMap.keySet().size() != ruleConfig.postDBSupportedActions.size()){
            errorMessage.append("post_db_supported_actions and it's dispatcher classes are not properly configured in workflow conf. WorkFlowType : ")
                    .append(workFlowType).append(". Module : ").append(workFlowConfig.module).append(". ")
                    .append("Supported Actions : ").append(ruleConfig.postDBSupportedActions).append(".Dispatcher class :").append(ruleConfig.postDBActionDispatchersMap);
        }

        // An empty builder means every check passed and the method returns normally.
        if(!errorMessage.toString().isEmpty()){
            throw new WorkFlowException(errorMessage.toString());
        }
    }

    /**
     * Returns null when the action type has no dispatcher in the chosen table.
     */
    public Class<ActionDispatcher> getActionDispatcherClass(WorkFlowConfig.ActionType actionType, WorkFlowConfig.WorkFlowInvocationType invocationType){
        // AUTHORIZATION calls use the pre-DB table here; every other invocation type falls through
        // to the post-DB table.
        if(invocationType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB || invocationType == WorkFlowConfig.WorkFlowInvocationType.AUTHORIZATION) {
            return this.preDBActionDispatchersMap.get(actionType);
        }else{
            return this.postDBActionDispatchersMap.get(actionType);
        }
    }

    public Class<ActionDispatcher> getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType scriptActionType, WorkFlowInvocationType invocationType) {
        // Only PRE_DB selects the pre-DB table here, so AUTHORIZATION, unlike in
        // getActionDispatcherClass, reads the post-DB table.
        if(invocationType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB) {
            return this.preDBSupportedExternalActionReturnOperation.get(scriptActionType);
        }else{
            return this.postDBSupportedExternalActionReturnOperation.get(scriptActionType);
        }
    }

    /**
     * Returns the map's live key-set view rather than a copy, so it reflects later map changes,
     * and removing a key through it removes that mapping.
     */
    public Set<ExternalActionReturnOperationType> getSupportedExternalReturnOperations(WorkFlowConfig.WorkFlowInvocationType invocationType) {
        if (invocationType == WorkFlowInvocationType.PRE_DB) {
            return  this.preDBSupportedExternalActionReturnOperation.keySet();
        } else {
            return this.postDBSupportedExternalActionReturnOperation.keySet();
        }
    }

    /**
     * Each call resolves the name again against the module's entity and overwrites the cached
     * Field. When no name was configured, it returns whatever the field already holds.
     */
    public Field getAssociatedLifeCycle_field() {
        if (associated_lifecycle_field_name != null) {
            associated_lifecycle_field = EntityFields.getFieldByName(Entity.getByName(module), associated_lifecycle_field_name);
        }
        return associated_lifecycle_field;
    }

    /**
     * Same resolve-on-every-call pattern, using the current transition id field name.
     */
    public Field getCurrentTransitionID_field() {
        if (current_transition_id_field_name != null) {
            current_transition_id_field = EntityFields.getFieldByName(Entity.getByName(module), current_transition_id_field_name);
        }
        return current_transition_id_field;
    }

    /**
     * Same pattern, resolving the node entity field name against the module's entity.
     */
    public Field getNodeEntity_field() {
        if (node_entity_field_name != null) {
            node_entity_field = EntityFields.getFieldByName(Entity.getByName(module), node_entity_field_name);
        }
        return node_entity_field;
    }
}
