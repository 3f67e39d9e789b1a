/*
 * Holds the flow-builder workflow settings for one module and fills them from a rule config JSON,
 * separating pre-DB from post-DB criteria types, actions and their dispatcher classes.
 * initWorkFlowConfig runs the parent initialisation first, then turns each JSON array into sets
 * and type-to-class maps, loading dispatcher classes by name with Class.forName.
 * validateWorkFlowConfig runs afterwards and gathers every missing or mismatched setting into a
 * single WorkFlowException. Callers then pick a dispatcher or rule entity through the invocation
 * type, where PRE_DB and AUTHORIZATION usually resolve to the pre-DB side. Getters for the state
 * field and the flow-mapping table and column work these out from the module's Entity when they
 * are called.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.flow.ConnectorResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowBuilderConfig extends RuleConfig {

    /**
     * One logger shared by every instance, used by the class-loading getters to report a
     * dispatcher or resolver class name that fails to load.
     */
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(FlowBuilderConfig.class.getSimpleName()); //No I18N

    /**
     * Pre-DB settings filled by initWorkFlowConfig; each stays null when its JSON key is absent,
     * and the action set and dispatcher map are created together.
     */
    protected Set<CriteriaType> preDBSupportedCriteriaType;
    protected Set<ActionType> preDBSupportedActions;
    protected ConcurrentHashMap<ActionType, Class<ActionDispatcher>> preDBActionDispatchersMap;
    protected ConcurrentHashMap<ExternalActionReturnOperationType, Class<ActionDispatcher>> preDBSupportedExternalActionReturnOperation;

    /**
     * Post-DB counterparts of the pre-DB fields, filled the same way, except that SDP_ACTION is
     * left out on asset builds.
     */
    protected Set<CriteriaType> postDBSupportedCriteriaType;
    protected Set<ActionType> postDBSupportedActions;

    /**
     * Statement names read from "supported_statements", in JSON order, with "sdp_action" left out
     * on asset builds.
     */
    protected List<String> supportedStatements ;
    protected ConcurrentHashMap<ActionType, Class<ActionDispatcher>> postDBActionDispatchersMap;
    protected ConcurrentHashMap<ExternalActionReturnOperationType, Class<ActionDispatcher>> postDBSupportedExternalActionReturnOperation;
    /**
     * Class names loaded on each call by getActionDispatcherClass and getConnectorResolverClass;
     * nothing in this class assigns them.
     */
    protected String action_dispatcher_class_name;
    protected String connector_resolver_class_name;
    protected String state_field_name;
    protected String sub_state_field_name;
    protected String flow_entity_mapping_table;
    protected String arc_flow_entity_mapping_table;
    protected String flow_entity_mapping_column;
    protected String template_mapping_table;
    protected String workflow_association;
    protected String execution_history_table;
    protected String arc_execution_history_table;
    protected String admin_entity_name;
    protected String admin_entity_path;
    protected String admin_help_card_name;
    protected String execution_help_card_name;
    protected String webhook_route;

    /**
     * Set again on each getter call whenever the matching field name is non-null, so these hold
     * the last lookup, not a value fixed at initialisation.
     */
    protected Field state_field;
    protected Field sub_state_field;
    protected JSONArray invalid_fields_for_initial_transition;

    /**
     * Starts as an empty object instead of null, so reading it works even when no default settings
     * are configured.
     */
    protected JSONObject default_settings = new JSONObject();

    /**
     * Boxed flags and limits; the boolean getters unbox them, so they rely on a value having been
     * set.
     */
    protected Boolean delete_default_workflow;
    protected Boolean has_settings;
    protected Boolean is_custom_state_allowed;
    protected Boolean is_group_roles_supported;
    protected Boolean is_referred_state_allowed;
    protected Boolean is_transition_allowed;
    protected Boolean is_transition_before_rule_from_start_supported;
    protected Boolean is_transition_optional_fields_allowed;
    protected Boolean validate_completed_state;
    protected Boolean can_state_value_be_empty;
    protected Integer max_pre_rules_per_transition;
    protected Integer max_post_rules_per_transition;

    @Override
    protected void initWorkFlowConfig(WorkFlowConfig workflowConfig, JSONObject ruleConfigJSON, WorkFlowType workFlowType) throws Exception {
        // Only a FlowBuilderConfig target is filled in; for any other type the method does
        // nothing, and the parent initialisation is skipped as well.
        if (workflowConfig != null && workflowConfig instanceof FlowBuilderConfig) {
            // The parent must run first, because the module and the rest of the shared config are
            // set there before the flow-builder keys are read.
            super.initWorkFlowConfig(workflowConfig, ruleConfigJSON, workFlowType);

            FlowBuilderConfig flowBuilderConfigObj = (FlowBuilderConfig)workflowConfig;

            //Initializing Pre_DB Conditions..
            JSONArray supportedCritType = null;
            // A key that is missing, or not an array, leaves the array null, and the matching
            // field stays null; validateWorkFlowConfig reports that later.
            if(ruleConfigJSON.has("pre_db_supported_criteria_type")) {
                supportedCritType = ruleConfigJSON.optJSONArray("pre_db_supported_criteria_type"); //No I18N
            }

            if(supportedCritType != null) {
                flowBuilderConfigObj.preDBSupportedCriteriaType = new HashSet<>();
                int supportedCritTypeLen = supportedCritType.length();
                for(int i=0; i<supportedCritTypeLen; i++) {
                    // Each string goes through CriteriaType.getValueForString, and whatever the
                    // lookup returns is added to the set.
                    flowBuilderConfigObj.preDBSupportedCriteriaType.add(CriteriaType.getValueForString(supportedCritType.optString(i)));
                }
            }

            //Initializing supported statements..
            JSONArray supportedStatements=null;
            if(ruleConfigJSON.has("supported_statements")) {
                supportedStatements = ruleConfigJSON.optJSONArray("supported_statements");//No I18N
            }

            if(supportedStatements!=null){
                flowBuilderConfigObj.supportedStatements=new ArrayList<>();
                for(int i=0;i<supportedStatements.length();i++){
                    // An entry is dropped only when it is "sdp_action" and the build is an asset
                    // build. For example, on an asset build ["if","sdp_action"] keeps only "if",
                    // while on any other build both are kept.
                    if(!"sdp_action".equals(supportedStatements.optString(i)) || !ServiceDeskUtil.getInstance().isAssetBuild()){ //No I18N
                        flowBuilderConfigObj.supportedStatements.add(supportedStatements.optString(i));
                    }
                }
            }

            //Initializing Pre_DB Actions..
            JSONArray supportedActions = null;
            if(ruleConfigJSON.has("pre_db_supported_actions")) {
                supportedActions =  ruleConfigJSON.optJSONArray("pre_db_supported_actions"); //No I18N
            }

            if(supportedActions != null) {
                flowBuilderConfigObj.preDBSupportedActions = new HashSet<>();
                // The action set and its dispatcher map are created together, so the validation
                // can compare their sizes.
                flowBuilderConfigObj.preDBActionDispatchersMap = new ConcurrentHashMap<>();
                int supportedActionsLen = supportedActions.length();
                for(int i=0; i<supportedActionsLen; i++) {
                    JSONObject actionJSON = supportedActions.optJSONObject(i);
                    ActionType actionType = ActionType.getValueForString(actionJSON.optString("action_type")); //No I18N
                    // An entry whose action_type gives no ActionType is skipped completely, so it
                    // adds neither an action nor a dispatcher.
                    if(actionType != null) {
                        flowBuilderConfigObj.preDBSupportedActions.add(actionType);
                        String dispatcherClass = actionJSON.optString("dispatcher"); //No I18N
                        // An action with no dispatcher is still added to the set but not to the
                        // map, which makes the size check in validateWorkFlowConfig fail.
                        if(dispatcherClass != null && !dispatcherClass.isEmpty()) {
                            // Class.forName throws when the named class cannot be loaded, and the
                            // exception leaves initWorkFlowConfig without being caught.
                            flowBuilderConfigObj.preDBActionDispatchersMap.put(actionType, (Class<ActionDispatcher>) Class.forName(dispatcherClass));
                        }
                    }
                }
            }

            JSONArray supportedExternalActionReturnOperations = null;
            if(ruleConfigJSON.has("pre_db_supported_external_action_return_operation")) {
                supportedExternalActionReturnOperations = ruleConfigJSON.optJSONArray("pre_db_supported_external_action_return_operation"); //No I18N
            }

            //Initializing Pre_DB script actions
            if(supportedExternalActionReturnOperations != null) {
                flowBuilderConfigObj.preDBSupportedExternalActionReturnOperation = new ConcurrentHashMap<>();
                int supportedExternalActionReturnOpLen = supportedExternalActionReturnOperations.length();
                for(int i=0; i<supportedExternalActionReturnOpLen; i++) {
                    JSONObject actionJSON = supportedExternalActionReturnOperations.optJSONObject(i);
                    String actionTypeStr = actionJSON.optString("action_type");   //No I18N
                    // An entry is recorded only when the action type resolves and a dispatcher
                    // name is present, because the keys of this map are themselves the supported
                    // return operations.
                    if(actionTypeStr!=null && !actionTypeStr.isEmpty()) {
                        ExternalActionReturnOperationType actionType = ExternalActionReturnOperationType.getValueForString(actionTypeStr);
                        String actionDispatcher = actionJSON.optString("dispatcher");   //No I18N
                        if(actionType != null && actionDispatcher != null && !actionDispatcher.isEmpty()) {
                            flowBuilderConfigObj.preDBSupportedExternalActionReturnOperation.put(actionType, (Class<ActionDispatcher>) Class.forName(actionDispatcher));
                        }
                    }
                }
            }

            //Initializing Post_DB Conditions..
            JSONArray postDBSupportedCritType = null;
            if(ruleConfigJSON.has("post_db_supported_criteria_type")) {
                postDBSupportedCritType = ruleConfigJSON.optJSONArray("post_db_supported_criteria_type"); //No I18N
            }

            if(postDBSupportedCritType != null) {
                flowBuilderConfigObj.postDBSupportedCriteriaType = new HashSet<>();
                int postDBSupportedCritTypeLen = postDBSupportedCritType.length();
                for(int i=0; i<postDBSupportedCritTypeLen; i++) {
                    // Same conversion as the pre-DB criteria types, stored in the post-DB set.
                    flowBuilderConfigObj.postDBSupportedCriteriaType.add(CriteriaType.getValueForString(postDBSupportedCritType.optString(i)));
                }
            }

            //Initializing Post_DB Actions..
            JSONArray postDBSupportedActions = null;
            if(ruleConfigJSON.has("post_db_supported_actions")) {
                postDBSupportedActions = ruleConfigJSON.optJSONArray("post_db_supported_actions"); //No I18N
            }

            if(postDBSupportedActions != null) {
                flowBuilderConfigObj.postDBSupportedActions = new HashSet<>();
                flowBuilderConfigObj.postDBActionDispatchersMap = new ConcurrentHashMap<>();
                int postDBSupportedActionsLen = postDBSupportedActions.length();
                for(int i=0; i<postDBSupportedActionsLen; i++) {
                    JSONObject actionJSON = postDBSupportedActions.optJSONObject(i);
                    ActionType actionType = ActionType.getValueForString(actionJSON.optString("action_type")); //No I18N
                    if(actionType != null) {
                        // SDP_ACTION is kept out of both the post-DB set and the post-DB map on
                        // asset builds, so the size check still matches after filtering.
                        if(!ActionType.SDP_ACTION.equals(actionType) || !ServiceDeskUtil.getInstance().isAssetBuild()) {
                            flowBuilderConfigObj.postDBSupportedActions.add(actionType);
                            String dispatcherClass = actionJSON.optString("dispatcher"); //No I18N
                            if(dispatcherClass != null && !dispatcherClass.isEmpty()) {
                                flowBuilderConfigObj.postDBActionDispatchersMap.put(actionType, (Class<ActionDispatcher>) Class.forName(dispatcherClass));
                            }
                        }
                    }
                }
            }

            JSONArray postDBSupportedExternalActionReturnOperations = null;
            if(ruleConfigJSON.has("post_db_supported_external_action_return_operation")) {
                postDBSupportedExternalActionReturnOperations = ruleConfigJSON.optJSONArray("post_db_supported_external_action_return_operation"); //No I18N
            }

            //Initializing Post_DB script actions.
            if(postDBSupportedExternalActionReturnOperations != null) {
                flowBuilderConfigObj.postDBSupportedExternalActionReturnOperation = new ConcurrentHashMap<>();
                int postDBSupportedExternalActionReturnOpLen = postDBSupportedExternalActionReturnOperations.length();
                for(int i=0; i<postDBSupportedExternalActionReturnOpLen; i++) {
                    JSONObject actionJSON = postDBSupportedExternalActionReturnOperations.optJSONObject(i);
                    String actionTypeStr = actionJSON.optString("action_type");    //No I18N
                    if(actionTypeStr!=null && !actionTypeStr.isEmpty()) {
                        ExternalActionReturnOperationType actionType = ExternalActionReturnOperationType.getValueForString(actionTypeStr);
                        String actionDispatcher = actionJSON.optString("dispatcher");  //No I18N
                        if(actionDispatcher != null && !actionDispatcher.isEmpty()) {
                            // A repeated action type overwrites the earlier dispatcher, because
                            // the map keeps one class for each type.
                            flowBuilderConfigObj.postDBSupportedExternalActionReturnOperation.put(actionType, (Class<ActionDispatcher>) Class.forName(actionDispatcher));
                        }
                    }
                }
            }

            // Reads the admin entity name from this instance and stores the resolved entity path
            // on this instance too, not on workflowConfig; the path stays unset when no entity has
            // that name.
            if(getAdminEntityName()!=null){
                Entity adminEntity = Entity.getByName(getAdminEntityName());
                if(adminEntity!=null){
                    admin_entity_path = adminEntity.getPath();
                }
            }
            
        }
    }

    @Override
    public Entity getRuleEntity(WorkFlowInvocationType invocationType){
        // PRE_DB, AUTHORIZATION and VIEW all use the rule entity of the same module's PRE_RULES
        // config, POST_DB uses that of POST_RULES, and any other type goes to the parent.
        if(invocationType == WorkFlowInvocationType.PRE_DB || invocationType == WorkFlowInvocationType.AUTHORIZATION || invocationType == WorkFlowInvocationType.VIEW) {
                return WorkFlowConfig.getWorkflowConf(module,WorkFlowConfig.WorkFlowType.PRE_RULES).get().getRuleEntity();
        }
        else if(invocationType == WorkFlowInvocationType.POST_DB) {
            return WorkFlowConfig.getWorkflowConf(module,WorkFlowConfig.WorkFlowType.POST_RULES).get().getRuleEntity();
        }
        return super.getRuleEntity(invocationType);
    }

    public String getExecutionHistoryTableName() {
        return this.execution_history_table;
    }

    public String getArcExecutionHistoryTableName() {
        return this.arc_execution_history_table;
    }

    public String getAdminEntityName() {
        return this.admin_entity_name;
    }

    @Override
    protected void validateWorkFlowConfig(WorkFlowConfig workFlowConfig,WorkFlowType workFlowType) throws Exception {

        // Parent checks run first; if they throw, none of the flow-builder checks below run.
        super.validateWorkFlowConfig(workFlowConfig,workFlowType);

        FlowBuilderConfig flowBuilderConfig = (FlowBuilderConfig)workFlowConfig;
        // Problems are appended one after another instead of thrown one by one, so a single
        // exception lists every setting that is wrong.
        StringBuilder errorMessage = new StringBuilder();
        if(flowBuilderConfig.preDBSupportedActions == null || flowBuilderConfig.preDBSupportedActions.isEmpty()) {
            errorMessage.append("pre_db_supported_actions value is not configured in workflow conf. WorkFlowType : ")
                    .append(workFlowType).append(". Module : ").append(workFlowConfig.module).append(". ");


        }

        if(flowBuilderConfig.preDBSupportedCriteriaType == null || flowBuilderConfig.preDBSupportedCriteriaType.isEmpty()){

            errorMessage.append("pre_db_supported_criteria_type is not configured properly in workflow conf. WorkFlowType : ")
            .append(workFlowType).append(". Module : ").append(workFlowConfig.module).append(". ");

        }

        // Every supported action needs a dispatcher. With actions {A, B} and a dispatcher only for
        // A, the map has 1 key and the set has 2, so this check adds an error.
        if(flowBuilderConfig.preDBActionDispatchersMap.keySet().size() != flowBuilderConfig.preDBSupportedActions.size()) {

            errorMessage.append("pre_db_supported_actions and it's dispatcher classes are not properly configured in workflow conf. WorkFlowType : ")
                    .append(workFlowType).append(". Module : ").append(workFlowConfig.module).append(". ")
                    .append("Supported Actions : ").append(flowBuilderConfig.preDBSupportedActions).append(".Dispatcher class :").append(flowBuilderConfig.preDBActionDispatchersMap);
        }

        if(flowBuilderConfig.postDBSupportedActions == null || flowBuilderConfig.postDBSupportedActions.isEmpty()) {

            errorMessage.append("post_db_supported_actions value is not configured in workflow conf. WorkFlowType : ")
                    .append(workFlowType).append(". Module : ").append(workFlowConfig.module).append(". ");

        }

        if(flowBuilderConfig.postDBSupportedCriteriaType == null ||  flowBuilderConfig.postDBSupportedCriteriaType.isEmpty()) {

            errorMessage.append("post_db_supported_criteria_type is not configured properly in workflow conf. WorkFlowType : ")
                    .append(workFlowType).append(". Module : ").append(workFlowConfig.module).append(". ");

        }

        // Same one-dispatcher-per-action check for post-DB, run on the set as it stands after the
        // asset-build filter.
        if(flowBuilderConfig.postDBActionDispatchersMap.keySet().size() != flowBuilderConfig.postDBSupportedActions.size()) {

            errorMessage.append("post_db_supported_actions and it's dispatcher classes are not properly configured in workflow conf. WorkFlowType : ")
                    .append(workFlowType).append(". Module : ").append(workFlowConfig.module).append(". ")
                    .append("Supported Actions : ").append(flowBuilderConfig.postDBSupportedActions).append(".Dispatcher class :").append(flowBuilderConfig.postDBActionDispatchersMap);
        }

        // This check reads the history table name from this instance, not from the
        // flowBuilderConfig argument.
        if(execution_history_table == null || execution_history_table.isEmpty()){
            errorMessage.append("\nModule :").append(workFlowConfig.module).append(" | Execution_History_Table is not configured. \n");
        }


        // Nothing is thrown when no check appended text.
        if(!errorMessage.toString().isEmpty()){
            throw new WorkFlowException(errorMessage.toString());
        }

    }

    @Override
    public Class<ActionDispatcher> getActionDispatcherClass(WorkFlowConfig.ActionType actionType, WorkFlowConfig.WorkFlowInvocationType invocationType) {

        // Flow builder and statement actions ignore the invocation type and always use the single
        // class named by action_dispatcher_class_name, which is loaded fresh on every call.
        if(actionType == WorkFlowConfig.ActionType.FLOW_BUILDER || actionType == WorkFlowConfig.ActionType.FLOW_STATEMENT) { // A common dispatcher handles flow builder and all statements
            try{
                return (Class<ActionDispatcher>) Class.forName(action_dispatcher_class_name);
            }
            catch (Exception e){
                WF_LOGGER.logSevere("Exception occurred while getting action dispatcher class for flow builder and flow statement.",e);
                // A load failure is logged and null is returned, so callers have to handle null.
                return null;
            }
        }
        else if(invocationType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB || invocationType == WorkFlowConfig.WorkFlowInvocationType.AUTHORIZATION ) {
            // Returns null when the type was never configured with a dispatcher.
            return preDBActionDispatchersMap.get(actionType);
        }
        else {
            return postDBActionDispatchersMap.get(actionType);
        }
    }

    public Class<ConnectorResolver > getConnectorResolverClass(){
        try{
            // Resolved by name on each call, and null is returned after logging when the class
            // cannot be loaded.
            return (Class<ConnectorResolver >) Class.forName(connector_resolver_class_name);
        }
        catch (Exception e){
            WF_LOGGER.logSevere("Exception occurred while getting connector resolver class name.",e);
            return null;
        }
    }

    @Override
    public Class<ActionDispatcher> getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType scriptActionType, WorkFlowConfig.WorkFlowInvocationType invocationType) {
        // Here only PRE_DB reads the pre-DB map, so AUTHORIZATION and VIEW use the post-DB return
        // operations.
        if(invocationType == WorkFlowInvocationType.PRE_DB) {
            return preDBSupportedExternalActionReturnOperation.get(scriptActionType);
        }
        else {
            return postDBSupportedExternalActionReturnOperation.get(scriptActionType);
        }
    }

    @Override
    public Set<ExternalActionReturnOperationType> getSupportedExternalReturnOperations(WorkFlowConfig.WorkFlowInvocationType invocationType) {
        if(invocationType == WorkFlowInvocationType.PRE_DB) {
            // Returns the map's live key-set view, not a copy, so the supported operations are
            // exactly the types that were given a dispatcher.
            return preDBSupportedExternalActionReturnOperation.keySet();
        }
        else{
            return postDBSupportedExternalActionReturnOperation.keySet();
        }
    }

    public Field getStateField() {
        if(state_field_name != null) {
            // Resolved against the module's Entity each time a name is configured, and the cache
            // is overwritten; with no name set, the last stored field is returned.
            state_field =  APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), state_field_name);
        }
        return state_field;
    }

    public String getStateFieldName() {
        return state_field_name;
    }

    public Field getSubStateField() {
        if(sub_state_field_name != null) {
            // Same lookup-and-overwrite pattern as getStateField, using the sub-state field name.
            sub_state_field =  APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), sub_state_field_name);
        }
        return sub_state_field;
    }

    public String getSubStateFieldName() {
        return sub_state_field_name;
    }

    public String getTemplate_mapping_table() {
        return template_mapping_table;
    }

    public String getWorkflow_association() {
        return workflow_association;
    }
    
    public List<String> getSupportedStatements() {
        
        // Null when "supported_statements" was absent from the config; otherwise the list itself
        // is returned.
        return supportedStatements;
    }

    public String getTableForEntityFlowMapping() {
        // The fallback is decided by whether the mapping column is null, not the table. A dynamic
        // module that has a "flow_instance" field uses that field's table; in every other case the
        // configured table is returned, and it may be null.
        if(flow_entity_mapping_column == null) { // check for dynamic entity
            String module1 = this.module;
            Entity moduleEntity = Entity.getByName(module1);
            if(moduleEntity != null && moduleEntity.isDynamicEntity()) {
                Field flow_instance = moduleEntity.getFieldByName("flow_instance"); //No I18N
                if(flow_instance != null) {
                    // Goes together with getEntityColumnForEntityFlowMapping, which returns the
                    // module's identifier column under the same conditions, so table and column
                    // come from one source.
                    return flow_instance.getTableName();
                }
            }

        }
        return this.flow_entity_mapping_table;
    }

    public String getTableForArcEntityFlowMapping() {
        return this.arc_flow_entity_mapping_table;
    }

    public String getEntityColumnForEntityFlowMapping() {
        // Mirrors getTableForEntityFlowMapping. The "flow_instance" field only has to exist; the
        // column returned is the module entity's identifier column, not a column of that field.
        if(flow_entity_mapping_column == null) { // check for dynamic entity
            String module1 = this.module;
            Entity moduleEntity = Entity.getByName(module1);
            if(moduleEntity != null && moduleEntity.isDynamicEntity()) {
                Field flow_instance = moduleEntity.getFieldByName("flow_instance"); //No I18N
                if(flow_instance != null) {
                    return moduleEntity.getIdentifierField().getColumnName();
                }
            }
        }
        return this.flow_entity_mapping_column;
    }

    public boolean canDeleteDefaultWorkflow() {
        return this.delete_default_workflow;
    }

    @Override
    public boolean isWorkflowEventsRequired() {
        // Flow-builder configs never ask for workflow events, whatever the JSON contains.
        return false;
    }

    public boolean canStateValueBeEmpty() {
        return this.can_state_value_be_empty;
    }

    @Override
    public List<String> getAllowedKeysForClient() {
        // The parent list is copied first, so adding the flow-builder keys never changes the list
        // the parent returned.
        List<String> allowedKeys = new ArrayList<>(super.getAllowedKeysForClient());
        // Only these keys, on top of the parent's, are exposed to clients. "supportedStatements"
        // is camel case to match the field name, unlike the other snake-case keys.
        allowedKeys.addAll(Arrays.asList("admin_help_card_name",
                "delete_default_workflow",
                "execution_help_card_name",
                "workflow_association",
                "has_settings",
                "default_settings",
                "is_custom_state_allowed",
                "is_group_roles_supported",
                "is_referred_state_allowed",
                "is_transition_allowed",
                "is_transition_before_rule_from_start_supported",
                "is_transition_optional_fields_allowed",
                "validate_completed_state",
                "admin_entity_name",
                "admin_entity_path",
                "webhook_route",
                "state_field_name",
                "supportedStatements",
                "max_pre_rules_per_transition",
                "max_post_rules_per_transition",
                "invalid_fields_for_initial_transition"));

        return allowedKeys;
    }

    public Integer getMaxPreRulesCount() {
        // Null when no limit was configured; the caller decides how to treat a missing limit.
        return max_pre_rules_per_transition;
    }

    public Integer getMaxPostRulesCount() {
        return max_post_rules_per_transition;
    }

    /**
     * The flow builder's default conf, beside the business rules' and custom triggers' ones.
     */
    @Override
    protected String getDefaultConfFilePath() {
        // Only the file name is returned, prefixed with the platform's path separator.
        return File.separator+"flow_builder_default_conf.json";
    }
}
