/*
 * Builds a module's timer workflow configuration from its rule config JSON and keeps it available
 * for lookups. initActionConfig fills the given TimerActionConfig: plain keys, criteria types,
 * initial delay types, supported actions with sub actions and dispatcher classes, and external
 * action return operations, and finally registers a periodic task for the module.
 * validateActionConfig then requires at least one initial delay type and two workflow names that
 * resolve to a WorkFlowType. Dispatcher, external return operation and rule entity lookups go to
 * the workflow conf named by during_rules_workflow_name for PRE_DB and by
 * after_rules_workflow_name for POST_DB.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerActionConfig extends WorkFlowConfig.ActionConfig {
    /**
     * These collections start empty and are replaced whole by initActionConfig only when their key
     * is present in the rule config JSON.
     */
    protected Set<WorkFlowConfig.ActionType> supportedActions = new HashSet<>();
    protected ConcurrentHashMap<WorkFlowConfig.ActionType, ArrayList<WorkFlowConfig.ActionType.SubActionType>> supportedSubActions = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<WorkFlowConfig.ActionType, Class<ActionDispatcher>> actionDispatchersMap = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<WorkFlowConfig.ExternalActionReturnOperationType, Class<ActionDispatcher>> supportedExternalActionReturnOperation = new ConcurrentHashMap<>();
    /**
     * Stays null unless the rule config JSON has the matching key, so callers of the getters must
     * handle null.
     */
    protected Set<WorkFlowConfig.CriteriaType> supportedBaseCriteriaType;
    protected Set<WorkFlowConfig.CriteriaType> supportedCriteriaType;
    protected String entity_to_timer_schedule_table; // only useful if entity type is static.
    protected String entity_to_timer_schedule_column; // only useful if entity type is static.
    protected String timer_schedule_task_class_name;
    protected String entity_to_template_map_table;
    /**
     * Cache filled on the first getTimerScheduleTaskClass call.
     */
    protected Class timer_schedule_task_class;
    protected JSONObject stage_config;
    protected Boolean is_repeat_config_needed = true;
    protected Boolean is_business_hours_config_needed = true;
    /**
     * getMaxTimerCount reads max_timer_count from api_validations, not from this field.
     */
    protected int max_timer_count = 10;
    protected ArrayList<TimerActionDispatcher.TimerInitialDelayType> initialDelayTypes = new ArrayList<>();
    /**
     * Both names must resolve through WorkFlowType.getValueForString, or validateActionConfig
     * rejects the config.
     */
    protected String during_rules_workflow_name;
    protected String after_rules_workflow_name;

    @Override
    protected void initActionConfig(WorkFlowConfig workflowConfig, JSONObject ruleConfigJSON, WorkFlowConfig.ActionType actionType) throws Exception {
        // Every setting is written onto workflowConfig, not this. A null or non-timer config is
        // skipped without an error.
        if (workflowConfig != null && workflowConfig instanceof TimerActionConfig) {
            TimerActionConfig timerConfigObj = (TimerActionConfig) workflowConfig;

            // The explicit assignments below run after this call, so they replace any value it
            // gave the same fields.
            timerConfigObj.copyFromJSON(timerConfigObj, ruleConfigJSON);

            timerConfigObj.actionType = actionType;

            // Each string is mapped through CriteriaType.getValueForString. A null result would be
            // added to the set as it is.
            if (ruleConfigJSON.has("supported_base_criteria_type")) {
                timerConfigObj.supportedBaseCriteriaType = new HashSet<>();
                ruleConfigJSON.getJSONArray("supported_base_criteria_type").forEach(baseCritStr -> timerConfigObj.supportedBaseCriteriaType.add(WorkFlowConfig.CriteriaType.getValueForString(baseCritStr.toString())));
            }

            if (ruleConfigJSON.has("supported_criteria_type")) {
                timerConfigObj.supportedCriteriaType = new HashSet<>();
                ruleConfigJSON.getJSONArray("supported_criteria_type").forEach(critStr -> timerConfigObj.supportedCriteriaType.add(WorkFlowConfig.CriteriaType.getValueForString(critStr.toString())));
            }

            // Fills initialDelayTypes from the initial_delay_types array, which
            // validateActionConfig later requires to be non-empty.
            initStageConfig(ruleConfigJSON, timerConfigObj);

            JSONArray supportedActions = null;

            if (ruleConfigJSON.has("supported_actions")) {
                supportedActions = ruleConfigJSON.optJSONArray("supported_actions");
            }

            // When the array is present, all three action collections are rebuilt from scratch, so
            // earlier entries are dropped. When it is absent, they keep what they held.
            if (supportedActions != null) {
                timerConfigObj.supportedActions = new HashSet<>();
                timerConfigObj.actionDispatchersMap = new ConcurrentHashMap<>();
                timerConfigObj.supportedSubActions = new ConcurrentHashMap<>();

                for (int i = 0; i < supportedActions.length(); i++) {
                    JSONObject actionJSON = supportedActions.optJSONObject(i);

                    // An unknown or missing action_type gives null, and the whole entry is
                    // skipped.
                    WorkFlowConfig.ActionType supportedActionType = WorkFlowConfig.ActionType.getValueForString(actionJSON.optString("action_type"));

                    if (supportedActionType != null) {
                        JSONArray supportedSubActions = actionJSON.optJSONArray("sub_action_type");

                        // For example, an entry with two sub_action_type strings gets a
                        // two-element list. An entry with none still counts as supported, except
                        // SUB_RULES.
                        if (supportedSubActions != null && supportedSubActions.length() > 0) {
                            ArrayList<WorkFlowConfig.ActionType.SubActionType> subActionTypes = new ArrayList<>();

                            int supportedActionLen = supportedSubActions.length();

                            for (int j = 0; j < supportedActionLen; j++) {
                                // The result is added without a null check, so an unknown string
                                // can place null in the list.
                                WorkFlowConfig.ActionType.SubActionType subActionType = WorkFlowConfig.ActionType.SubActionType.getValueForString(supportedSubActions.optString(j));

                                subActionTypes.add(subActionType);
                            }

                            timerConfigObj.supportedSubActions.put(supportedActionType, subActionTypes);
                        } else if (ActionType.SUB_RULES == supportedActionType) {
                            continue; //if sub actions was not passed then Subrules not enabled by default in rules conf
                        }

                        timerConfigObj.supportedActions.add(supportedActionType);

                        // optString gives an empty string when the key is absent, so the isEmpty
                        // check is what leaves the action without a dispatcher.
                        String dispatcherClass = actionJSON.optString("dispatcher");

                        if (dispatcherClass != null && !dispatcherClass.isEmpty()) {
                            // Class.forName throws ClassNotFoundException for an unknown name,
                            // which aborts the whole init. The cast is unchecked, so a class that
                            // does not implement ActionDispatcher is not caught here.
                            timerConfigObj.actionDispatchersMap.put(supportedActionType, (Class<ActionDispatcher>) Class.forName(dispatcherClass));
                        }
                    }
                }
            }

            JSONArray supportedExternalActionReturnOperations = null;
            if (ruleConfigJSON.has("supported_external_action_return_operation")) {
                supportedExternalActionReturnOperations = ruleConfigJSON.optJSONArray("supported_external_action_return_operation");
            }
            // Entries that have no action_type or no dispatcher are skipped. Entries with both map
            // the operation type to the loaded dispatcher class.
            if (supportedExternalActionReturnOperations != null) {
                timerConfigObj.supportedExternalActionReturnOperation = new ConcurrentHashMap<>();
                for (int i = 0; i < supportedExternalActionReturnOperations.length(); i++) {
                    JSONObject actionJSON = supportedExternalActionReturnOperations.optJSONObject(i);

                    String actionTypeStr = actionJSON.optString("action_type");

                    if (actionTypeStr != null && !actionTypeStr.isEmpty()) {
                        WorkFlowConfig.ExternalActionReturnOperationType ExternalactionType = WorkFlowConfig.ExternalActionReturnOperationType.getValueForString(actionTypeStr);

                        String actionDispatcher = actionJSON.optString("dispatcher");

                        if (actionDispatcher != null && !actionDispatcher.isEmpty()) {
                            timerConfigObj.supportedExternalActionReturnOperation.put(ExternalactionType, (Class<ActionDispatcher>) Class.forName(actionDispatcher));
                        }
                    }
                }
            }

            // Runs last, so the module and the task class name set above are in place. A failure
            // to load the task class propagates out of init.
            timerConfigObj.scheduleTimerScheduleTask();
        }
    }

    /** Minutes between two runs of the module's timer schedule task. */
    public static final long TIMER_SCHEDULE_TASK_PERIOD_MINUTES = 1;

    /**
     * Hands the task that runs the module's due timer stages (getTimerScheduleTaskClass) to the task
     * engine, once a period, with the module as its user object.
     */
    public void scheduleTimerScheduleTask() throws Exception {
        // The task name depends on the module, e.g. module "request" gives
        // "TimerScheduleTask_request". The task therefore runs every
        // TIMER_SCHEDULE_TASK_PERIOD_MINUTES minute with the module as its argument.
        com.adventnet.taskengine.Scheduler.schedulePeriodicTask("TimerScheduleTask_" + this.module, getTimerScheduleTaskClass().getName(), this.module, TIMER_SCHEDULE_TASK_PERIOD_MINUTES);
    }

    /** The modules that have a timer conf. */
    public static java.util.List<String> getModulesWithTimerConfig() {
        // Keys pair a module (left) with an action type (right). Only pairs whose type is TIMER
        // contribute their module, in the map's iteration order.
        java.util.List<String> modules = new ArrayList<>();
        entityActionConfigMap.forEach((moduleAndType, config) -> {
            if (moduleAndType.getRight() == ActionType.TIMER) {
                modules.add(moduleAndType.getLeft());
            }
        });
        return modules;
    }

    public void initStageConfig(JSONObject ruleConfigJSON, TimerActionConfig timerConfigObj) {
        // Strings that match no TimerInitialDelayType give null and are left out. A missing array
        // leaves the current list untouched.
        JSONArray initialDelayTypeArr = ruleConfigJSON.optJSONArray("initial_delay_types");
        if (initialDelayTypeArr != null) {
            this.initialDelayTypes = new ArrayList<>();
            for (Object type: initialDelayTypeArr) {
                TimerActionDispatcher.TimerInitialDelayType delayType = TimerActionDispatcher.TimerInitialDelayType.getValueForString(type.toString());
                if(delayType != null)
                    timerConfigObj.initialDelayTypes.add(delayType);
            }
        }
    }

    @Override
    protected void validateActionConfig(WorkFlowConfig workFlowConfig, ActionType actionType) throws Exception {
        // Collects every problem first, so one WorkFlowException names all missing settings. A
        // config that is not a TimerActionConfig fails here with a ClassCastException.
        TimerActionConfig timerActionConf = (TimerActionConfig) workFlowConfig;
        StringBuilder errorMessage = new StringBuilder();
        if(timerActionConf.initialDelayTypes == null || timerActionConf.initialDelayTypes.isEmpty()){
            errorMessage.append("initialDelayTypes value is not configured in workflow conf. ActionType : ").append(actionType).append(". Module : ").append(workFlowConfig.module).append(". ");
        }
        // A name that is set but unknown to WorkFlowType is rejected the same way as an empty one.
        if(timerActionConf.during_rules_workflow_name == null || timerActionConf.during_rules_workflow_name.isEmpty() || WorkFlowType.getValueForString(timerActionConf.during_rules_workflow_name) == null){
            errorMessage.append("during_rules_workflow_name is not configured properly in workflow conf. ActionType : ").append(actionType).append(". Module : ").append(workFlowConfig.module).append(". ");
        }
        if(timerActionConf.after_rules_workflow_name == null || timerActionConf.after_rules_workflow_name.isEmpty() || WorkFlowType.getValueForString(timerActionConf.after_rules_workflow_name) == null){
            errorMessage.append("after_rules_workflow_name is not configured properly in workflow conf. ActionType : ").append(actionType).append(". Module : ").append(workFlowConfig.module).append(". ");
        }

        if(!errorMessage.toString().isEmpty()){
            throw new WorkFlowException(errorMessage.toString());
        }
    }


    /**
     * Loads the class on the first call and returns the cached Class afterwards. Without
     * timer_schedule_task_class_name, the default TimerScheduleTask class is used.
     */
    public Class getTimerScheduleTaskClass() throws ClassNotFoundException {
        if (this.timer_schedule_task_class == null) {
            if (this.timer_schedule_task_class_name != null && !this.timer_schedule_task_class_name.isEmpty()) {
                this.timer_schedule_task_class = Class.forName(this.timer_schedule_task_class_name);
            } else {
                this.timer_schedule_task_class = Class.forName("com.calvodex.sdpod.v3api.workflow.timer.TimerScheduleTask");
            }
        }

        return this.timer_schedule_task_class;
    }

    public String getTemplateMappingTable() {
        return entity_to_template_map_table;
    }

    public ArrayList<TimerActionDispatcher.TimerInitialDelayType> getInitialDelayTypes() {
        return initialDelayTypes;
    }

    public Boolean isRepeatConfigNeeded() {
        return this.is_repeat_config_needed;
    }

    public Boolean isBusinessHoursConfigNeeded() {
        return this.is_business_hours_config_needed;
    }

    public int getMaxTimerCount() {
        // JSONObject.getInt throws JSONException when api_validations lacks the key or it is not a
        // number.
        return this.api_validations.getInt("max_timer_count");
    }

    /**
     * Resolves the conf again on every call. The result is empty when the module has no conf of
     * that type.
     */
    public Optional<WorkFlowConfig> getDuringRulesWorkFlowConfig() {
        return WorkFlowConfig.getWorkflowConf(this.module, WorkFlowType.getValueForString(during_rules_workflow_name));
    }

    public Optional<WorkFlowConfig> getAfterRulesWorkFlowConfig() {
        return WorkFlowConfig.getWorkflowConf(this.module, WorkFlowType.getValueForString(after_rules_workflow_name));
    }

    public WorkFlowType getRulesWorkFlowType(WorkFlowInvocationType flowType) {

        // PRE_DB maps to the during workflow, POST_DB to the after workflow, and any other
        // invocation type gives null.
        switch(flowType){
            case PRE_DB:
                return WorkFlowType.getValueForString(during_rules_workflow_name);
            case POST_DB:
                return WorkFlowType.getValueForString(after_rules_workflow_name);
            default:
                return null;
        }
    }

    @Override
    public Class<ActionDispatcher> getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType scriptActionType, WorkFlowInvocationType invocationType) {
        // Each lookup is forwarded to the during or after rules workflow conf. When that conf is
        // absent, or the invocation type is neither PRE_DB nor POST_DB, the result is null.
        if(invocationType == WorkFlowInvocationType.PRE_DB && this.getDuringRulesWorkFlowConfig().isPresent()) {
            return  this.getDuringRulesWorkFlowConfig().get().getExternalActionReturnOperationDispatcherClass(scriptActionType, invocationType);
        }
        if(invocationType == WorkFlowInvocationType.POST_DB && this.getAfterRulesWorkFlowConfig().isPresent()) {
            return this.getAfterRulesWorkFlowConfig().get().getExternalActionReturnOperationDispatcherClass(scriptActionType, invocationType);
        }
        return null;
    }

    @Override
    public Set<ExternalActionReturnOperationType> getSupportedExternalReturnOperations(WorkFlowInvocationType invocationType) {
        if(invocationType == WorkFlowInvocationType.PRE_DB && this.getDuringRulesWorkFlowConfig().isPresent()) {
            return this.getDuringRulesWorkFlowConfig().get().getSupportedExternalReturnOperations(invocationType);
        }
        if(invocationType == WorkFlowInvocationType.POST_DB && this.getAfterRulesWorkFlowConfig().isPresent()) {
            return this.getAfterRulesWorkFlowConfig().get().getSupportedExternalReturnOperations(invocationType);
        }
        return null;
    }

    public Set<CriteriaType> getSupportedBaseCriteriaType(){
        return this.supportedBaseCriteriaType;
    }

    public Set<CriteriaType> getSupportedCriteriaType(){
        return this.supportedCriteriaType;
    }

    @Override
    public Class<ActionDispatcher> getActionDispatcherClass(ActionType actionType, WorkFlowInvocationType invocationType) {
        if(invocationType == WorkFlowInvocationType.PRE_DB && this.getDuringRulesWorkFlowConfig().isPresent()) {
            return this.getDuringRulesWorkFlowConfig().get().getActionDispatcherClass(actionType, invocationType);
        }
        if(invocationType == WorkFlowInvocationType.POST_DB && this.getAfterRulesWorkFlowConfig().isPresent()) {
            return this.getAfterRulesWorkFlowConfig().get().getActionDispatcherClass(actionType, invocationType);
        }
        return null;
    }

    @Override
    public Entity getRuleEntity(WorkFlowInvocationType invocationType) {
        if(invocationType == WorkFlowInvocationType.PRE_DB && this.getDuringRulesWorkFlowConfig().isPresent()) {
            return this.getDuringRulesWorkFlowConfig().get().getRuleEntity();
        }
        if(invocationType == WorkFlowInvocationType.POST_DB && this.getAfterRulesWorkFlowConfig().isPresent()) {
            return this.getAfterRulesWorkFlowConfig().get().getRuleEntity();
        }
        // Unlike the lookups above, this falls back to the timer conf's own rule entity instead of
        // null.
        return this.ruleEntity;
    }

    public String getTableForTimerScheduleMapping(){
        // A configured table name wins. Otherwise only a dynamic module entity with a
        // scheduled_timers field yields a table, and in every other case the result is null.
        if (entity_to_timer_schedule_table == null) {
            String module = this.module;
            Entity moduleEntity = Entity.getByName(module);
            if (moduleEntity != null && moduleEntity.isDynamicEntity()) {
                Field schedule_timer = moduleEntity.getFieldByName("scheduled_timers");
                if (schedule_timer != null) {
                    return schedule_timer.getTableName();
                }
            }
        }
        return entity_to_timer_schedule_table;
    }

    public String getEntityColumnForTimerScheduleMapping(){
        // Uses the same conditions as getTableForTimerScheduleMapping, and gives the fixed column
        // name for dynamic entities.
        if (entity_to_timer_schedule_column == null) {
            String module = this.module;
            Entity moduleEntity = Entity.getByName(module);
            if (moduleEntity != null && moduleEntity.isDynamicEntity()) {
                Field schedule_timer = moduleEntity.getFieldByName("scheduled_timers");
                if (schedule_timer != null) {
                    return "INSTANCE_ID_P_REF";
                }
            }
        }
        return entity_to_timer_schedule_column;
    }

    public HashSet<WorkFlowConfig.ActionType> getSupportedActions(){
        // The cast holds for the HashSet built by the field default and by initActionConfig.
        return (HashSet<ActionType>) this.supportedActions;
    }

    public ConcurrentHashMap<WorkFlowConfig.ActionType, ArrayList<WorkFlowConfig.ActionType.SubActionType>> getSupportedSubActions(){
        return this.supportedSubActions;
    }

    public HashSet<WorkFlowConfig.CriteriaType> getSupportedCriteriaTypes(){
        // Gives null when supported_criteria_type was not configured.
        return (HashSet<CriteriaType>) this.supportedCriteriaType;
    }

    public Class<ActionDispatcher> getFUActionclass(boolean isFromRule, WorkFlowConfig.WorkFlowInvocationType flowType) {
        // Rule-driven updates resolve the dispatcher through the during or after rules workflow,
        // which may give null. Others use this conf's own supported_actions map.
        if(isFromRule) {
            return (Class<ActionDispatcher>) this.getActionDispatcherClass(ActionType.FIELD_UPDATE, flowType);
        } else {
           return this.actionDispatchersMap.get(ActionType.FIELD_UPDATE);
        }
    }
}
