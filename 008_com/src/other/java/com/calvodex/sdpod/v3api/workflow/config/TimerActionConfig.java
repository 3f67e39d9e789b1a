/*
 * Loads a timer action's settings from a JSON workflow conf file and resolves the two rule
 * workflows the timer uses: one for the PRE_DB stage and one for the POST_DB stage.
 * initActionConfig reads the file and copies each top-level key that matches a declared field name
 * onto that field by reflection. It then parses the criteria types and the initial delay types,
 * and validateActionConfig checks that result. At runtime the dispatcher, return-operation and
 * rule-entity lookups are passed to the during-rules workflow for PRE_DB and to the after-rules
 * workflow for POST_DB.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.adventnet.servicedesk.common.FileReaderUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerActionConfig extends WorkFlowConfig.ActionConfig {
    protected static ConcurrentHashMap<String, WorkFlowConfig> timerConfigMap = new ConcurrentHashMap<>();
    protected Set<CriteriaType> supportedBaseCriteriaType;
    protected Set<CriteriaType> supportedCriteriaType;
    /**
     * These snake_case fields are filled only when the conf file has a key with exactly the same
     * name, through the reflective copy in initActionConfig.
     */
    protected String entity_to_timer_schedule_table;
    protected String timer_schedule_task_class_name;
    protected String entity_to_template_map_table;
    protected Class timer_schedule_task_class;
    protected JSONObject stage_config;
    /**
     * Stays true unless the conf supplies a JSON boolean under this exact key, for example
     * "is_repeat_config_needed": false.
     */
    protected Boolean is_repeat_config_needed = true;
    protected Boolean is_business_hours_config_needed = true;
    /**
     * Starts empty and is appended to by initStageConfig, keeping the order of the conf array.
     */
    protected ArrayList<TimerActionDispatcher.TimerInitialDelayType> initialDelayTypes = new ArrayList<>();
    protected String during_rules_workflow_name;
    protected String after_rules_workflow_name;

    @Override
    protected void initActionConfig(WorkFlowConfig workflowConfig, String conf_file_path, ActionType actionType) throws Exception {
        // When the argument is not a TimerActionConfig, the method returns silently and leaves it
        // unchanged.
        if (workflowConfig == null || !(workflowConfig instanceof TimerActionConfig)) {
            return;
        }
        TimerActionConfig timerConfigObj = (TimerActionConfig) workflowConfig;
        // New sets are created on each load, so reloading replaces earlier criteria instead of
        // merging with them.
        timerConfigObj.supportedBaseCriteriaType = new HashSet<>();
        timerConfigObj.supportedCriteriaType = new HashSet<>();
        JSONObject ruleConfigJSON = null;
        FileReaderUtil fileReader = new FileReaderUtil();
        // The path is plain string concatenation, so either the directory or conf_file_path must
        // supply the separator between them.
        ruleConfigJSON = fileReader.getFileAsJsonObject(workFlowConfDirPath + conf_file_path);
        // Collect declared fields up the hierarchy (up to WorkFlowConfig) so config keys can be mapped onto them
        HashMap<String, Field> keyToFieldMap = new HashMap<>();
        Class objectClass = getClass();
        boolean continueLoop = true;
        do {
            // The check runs before the scan, so WorkFlowConfig's own fields are still collected
            // and the walk stops right after them.
            if (objectClass.equals(WorkFlowConfig.class)) {
                continueLoop = false;
            }
            for (Field field : objectClass.getDeclaredFields()) {
                // The walk goes upward, so a superclass field with the same name as a subclass
                // field replaces the subclass entry in the map.
                keyToFieldMap.put(field.getName(), field);
            }
            objectClass = objectClass.getSuperclass();
        } while (continueLoop);
        // Keys with no matching field are ignored here. For example, supported_base_criteria_type
        // matches no field (the field is supportedBaseCriteriaType) and is parsed separately
        // below. A value whose JSON type cannot be assigned to the field makes Field.set throw
        // IllegalArgumentException.
        for (Object key : ruleConfigJSON.keySet()) {
            if (keyToFieldMap.containsKey((String) key)) {
                keyToFieldMap.get((String) key).set(timerConfigObj, ruleConfigJSON.opt((String) key));
            }
        }
        // This is assigned after the reflective copy, so the passed actionType wins over any conf
        // key of the same name.
        timerConfigObj.actionType = actionType;
        if (ruleConfigJSON.has("supported_base_criteria_type")) {
            ruleConfigJSON.getJSONArray("supported_base_criteria_type").forEach(baseCritStr -> {
                // Each array element is turned into a string and mapped through
                // CriteriaType.getValueForString. Because the field is a set, duplicate entries
                // collapse.
                timerConfigObj.supportedBaseCriteriaType.add(CriteriaType.getValueForString(baseCritStr.toString()));
            });
        }
        if (ruleConfigJSON.has("supported_criteria_type")) {
            ruleConfigJSON.getJSONArray("supported_criteria_type").forEach(critStr -> {
                timerConfigObj.supportedCriteriaType.add(CriteriaType.getValueForString(critStr.toString()));
            });
        }
        initStageConfig(ruleConfigJSON, timerConfigObj);
    }

    /**
     * Reads the initial_delay_types array. optJSONArray gives null when the key is missing or is
     * not an array, and then nothing is added.
     */
    public void initStageConfig(JSONObject ruleConfigJSON, TimerActionConfig timerConfigObj){

        JSONArray initialDelayTypeArr = ruleConfigJSON.optJSONArray("initial_delay_types");
        if (initialDelayTypeArr != null) {
            for (Object type : initialDelayTypeArr) {
                TimerActionDispatcher.TimerInitialDelayType delayType = TimerActionDispatcher.TimerInitialDelayType.getValueForString(type.toString());
                // Names that do not resolve to a delay type are dropped silently. A conf listing
                // only unknown names therefore leaves the list empty and fails validation.
                if (delayType != null) {
                    timerConfigObj.initialDelayTypes.add(delayType);
                }
            }
        }
    }

    @Override
    protected void validateActionConfig(WorkFlowConfig workFlowConfig, ActionType actionType) throws Exception {
        TimerActionConfig timerActionConf = (TimerActionConfig) workFlowConfig;
        // Every problem is collected into one message, so a single exception reports all
        // misconfigurations at once.
        StringBuilder errorMessage = new StringBuilder();
        if (timerActionConf.initialDelayTypes == null || timerActionConf.initialDelayTypes.isEmpty()) {
            errorMessage.append("initialDelayTypes value is not configured in workflow conf. ActionType : ").append(actionType).append(". Module : ").append(workFlowConfig.module).append(". ");
        }
        // A name only counts as configured if it resolves through WorkFlowType.getValueForString.
        // Non-null text that does not resolve is rejected the same way as a missing name.
        if (timerActionConf.during_rules_workflow_name == null || timerActionConf.during_rules_workflow_name.isEmpty() || WorkFlowType.getValueForString(timerActionConf.during_rules_workflow_name) == null) {
            errorMessage.append("during_rules_workflow_name is not configured properly in workflow conf. ActionType : ").append(actionType).append(". Module : ").append(workFlowConfig.module).append(". ");
        }
        if (timerActionConf.after_rules_workflow_name == null || timerActionConf.after_rules_workflow_name.isEmpty() || WorkFlowType.getValueForString(timerActionConf.after_rules_workflow_name) == null) {
            errorMessage.append("after_rules_workflow_name is not configured properly in workflow conf. ActionType : ").append(actionType).append(". Module : ").append(workFlowConfig.module).append(". ");
        }
        if (!errorMessage.toString().isEmpty()) {
            throw new WorkFlowException(errorMessage.toString());
        }
    }

    public Class getTimerScheduleTaskClass() throws ClassNotFoundException {
        // The class is resolved on the first call and cached on this instance.
        // ClassNotFoundException reaches the caller and nothing is cached.
        if (timer_schedule_task_class == null) {
            if (timer_schedule_task_class_name != null && !timer_schedule_task_class_name.isEmpty()) {
                timer_schedule_task_class = Class.forName(timer_schedule_task_class_name);
            } else {
                // This default task class is used when the conf gives no
                // timer_schedule_task_class_name or gives an empty one.
                timer_schedule_task_class = Class.forName("com.calvodex.sdpod.v3api.workflow.timer.TimerScheduleTask");
            }
        }
        return timer_schedule_task_class;
    }

    public String getTimerScheduleMappingTable() {
        return entity_to_timer_schedule_table;
    }

    public String getTemplateMappingTable() {
        return entity_to_template_map_table;
    }

    public ArrayList<TimerActionDispatcher.TimerInitialDelayType> getInitialDelayTypes() {
        return initialDelayTypes;
    }

    public Boolean isRepeatConfigNeeded() {
        return is_repeat_config_needed;
    }

    public Boolean isBusinessHoursConfigNeeded() {
        return is_business_hours_config_needed;
    }

    public Optional<WorkFlowConfig> getDuringRulesWorkFlowConfig() {
        // The name is resolved and looked up in the module's workflow configs on each call. The
        // result is empty when no config is found.
        return WorkFlowConfig.getWorkflowConf(module, WorkFlowType.getValueForString(during_rules_workflow_name));
    }

    public Optional<WorkFlowConfig> getAfterRulesWorkFlowConfig() {
        return WorkFlowConfig.getWorkflowConf(module, WorkFlowType.getValueForString(after_rules_workflow_name));
    }

    public WorkFlowType getRulesWorkFlowType(WorkFlowInvocationType flowType) {
        // PRE_DB maps to the during-rules workflow type and POST_DB to the after-rules one. Any
        // other invocation type yields null.
        switch (flowType) {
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
        // The lookup is repeated for the get() call. When the target config is missing, or the
        // invocation type is neither PRE_DB nor POST_DB, the method falls through to null.
        if (invocationType == WorkFlowInvocationType.PRE_DB && getDuringRulesWorkFlowConfig().isPresent()) {
            return getDuringRulesWorkFlowConfig().get().getExternalActionReturnOperationDispatcherClass(scriptActionType, invocationType);
        } else if (invocationType == WorkFlowInvocationType.POST_DB && getAfterRulesWorkFlowConfig().isPresent()) {
            return getAfterRulesWorkFlowConfig().get().getExternalActionReturnOperationDispatcherClass(scriptActionType, invocationType);
        }
        return null;
    }

    @Override
    public Set<ExternalActionReturnOperationType> getSupportedExternalReturnOperations(WorkFlowInvocationType invocationType) {
        // This follows the same routing as the dispatcher lookup above, so return operations
        // supported at each stage come from that stage's rule workflow.
        if (invocationType == WorkFlowInvocationType.PRE_DB && getDuringRulesWorkFlowConfig().isPresent()) {
            return getDuringRulesWorkFlowConfig().get().getSupportedExternalReturnOperations(invocationType);
        } else if (invocationType == WorkFlowInvocationType.POST_DB && getAfterRulesWorkFlowConfig().isPresent()) {
            return getAfterRulesWorkFlowConfig().get().getSupportedExternalReturnOperations(invocationType);
        }
        return null;
    }

    public Set<CriteriaType> getSupportedBaseCriteriaType() {
        return supportedBaseCriteriaType;
    }

    public Set<CriteriaType> getSupportedCriteriaType() {
        return supportedCriteriaType;
    }

    @Override
    public Class<ActionDispatcher> getActionDispatcherClass(ActionType actionType, WorkFlowInvocationType invocationType) {
        // The action dispatcher for each stage is taken from the rule workflow configured for that
        // stage, not from this timer config.
        if (invocationType == WorkFlowInvocationType.PRE_DB && getDuringRulesWorkFlowConfig().isPresent()) {
            return getDuringRulesWorkFlowConfig().get().getActionDispatcherClass(actionType, invocationType);
        } else if (invocationType == WorkFlowInvocationType.POST_DB && getAfterRulesWorkFlowConfig().isPresent()) {
            return getAfterRulesWorkFlowConfig().get().getActionDispatcherClass(actionType, invocationType);
        }
        return null;
    }

    @Override
    public Entity getRuleEntity(WorkFlowInvocationType invocationType) {
        if (invocationType == WorkFlowInvocationType.PRE_DB && getDuringRulesWorkFlowConfig().isPresent()) {
            return getDuringRulesWorkFlowConfig().get().getRuleEntity();
        } else if (invocationType == WorkFlowInvocationType.POST_DB && getAfterRulesWorkFlowConfig().isPresent()) {
            return getAfterRulesWorkFlowConfig().get().getRuleEntity();
        }
        // Unlike the other routed lookups, this one falls back to this config's own ruleEntity
        // instead of null when no stage workflow applies.
        return this.ruleEntity;
    }
}
