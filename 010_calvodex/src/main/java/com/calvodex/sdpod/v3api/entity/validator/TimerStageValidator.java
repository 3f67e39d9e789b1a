/*
 * Validates a workflow timer stage after the inherited field validation passes. It checks the
 * initial delay configuration against the inputs its delay type requires and against the
 * allowed-field meta. It also checks the repeat count and the repeat interval, rejects repeated
 * rule ids in the during and after rule lists, and limits the apply-during value for modules whose
 * timer action config needs no business hours. The delay and repeat checks run only when the diff
 * is null or contains initial_delay_configuration, while the rule and apply-during checks run on
 * every call. The allowed-field check uses an "initial_delay_configuration" meta entry, which
 * TimerValidator registers, and is skipped when that entry is absent. Every failure is thrown as
 * an SDPAPIException naming the offending field path.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerStageBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerStageValidator extends DefaultEntityValidator {

    private static final Logger LOGGER = Logger.getLogger(TimerStageValidator.class.getName());

    public TimerStageValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, final APIRequest apiRequest, final EntityBeanObject currentBean) throws Exception {
        // The stage checks run only when the base validation succeeded. The base result is
        // returned unchanged, because every stage-level failure throws instead of returning false.
        boolean isValid = super.doFieldValidation(diff, apiRequest, currentBean);
        if (isValid) {
            TimerStageBean bean = (TimerStageBean) currentBean;
            // A null diff means the whole bean is validated, so a create always checks the delay
            // and repeat settings. An update checks them only when the initial delay configuration
            // is among the changed fields.
            if (diff == null || (diff != null && diff.containsKey("initial_delay_configuration"))) {
                validateInitialDelayConf(bean, diff, apiRequest);
                validateRepeatConf(bean, diff, apiRequest);
            }
            validateDuringAndAfterRules(bean, diff, apiRequest);
            validateApplyDuringField(bean, diff, apiRequest);
        }
        return isValid;
    }


    protected void validateInitialDelayConf(TimerStageBean currentBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {

        //handling initial delay conf
        if (currentBean.getInitialDelayType() == null) {
            // A missing delay type is reported with 4012 and an unrecognized one with 4001, and
            // the same pairing is used for the other fields below.
            throw new SDPAPIException(4012, "initial_delay_configuration.type");
        }

        if (TimerActionDispatcher.TimerInitialDelayType.getValueForString(currentBean.getInitialDelayType()) == null) {
            throw new SDPAPIException(4001, "initial_delay_configuration.type");
        }

        TimerActionDispatcher.TimerInitialDelayType type = TimerActionDispatcher.TimerInitialDelayType.getValueForString(currentBean.getInitialDelayType());
        ArrayList<String> inputsRequired = type.getInputsRequired();
        // Adding "type" to the required list makes the loop below demand it and keeps it out of
        // the pruning step that follows.
        inputsRequired.add("type");

        for (String key : inputsRequired) {
            // A key counts as missing when it is absent, Java null or JSONObject.NULL. The first
            // missing key aborts validation and is named in the error, for example
            // initial_delay_configuration.field.
            if (!currentBean.getInitialDelayConfig().has(key) || currentBean.getInitialDelayConfig().get(key) == null || JSONObject.NULL.equals(currentBean.getInitialDelayConfig().get(key))) {
                throw new SDPAPIException(4012, "initial_delay_configuration." + key);
            }
        }

        //remove other fields
        currentBean.getInitialDelayConfig().toMap().forEach((key, value) -> {
            if (!inputsRequired.contains(key)) {
                currentBean.remove(key);
            }
        });

        // Field names are checked against the meta only after the required keys are known to be
        // present.
        validateFieldsInIntialDelayConfig(currentBean, diff, apiRequest);

        // Validating Initial Delay Time
        if (currentBean.getInitialDelayTimeInterval() != null) {
            JSONObject timeInterval = currentBean.getInitialDelayTimeInterval();
            // A part that is absent or JSON null counts as 0, so {"minutes":30} yields hrs=0,
            // mins=30, days=0.
            Integer hrs = timeInterval.has("hours") && timeInterval.get("hours") != null && !timeInterval.isNull("hours") ? timeInterval.getInt("hours") : 0;
            Integer mins = timeInterval.has("minutes") && timeInterval.get("minutes") != null && !timeInterval.isNull("minutes") ? timeInterval.getInt("minutes") : 0;
            Integer days = timeInterval.has("days") && timeInterval.get("days") != null && !timeInterval.isNull("days") ? timeInterval.getInt("days") : 0;

            // An interval whose hours, minutes and days are all zero or negative is rejected.
            // {"hours":0} gives 0,0,0 and fails, while {"days":1} passes.
            if (((hrs <= 0) && (mins <= 0) && (days <= 0)) || (hrs < 0 && hrs > 24) || (mins < 0 && mins > 60) || (days < 0 && days > 99)) {
                throw new SDPAPIException(4001, "initial_delay_configuration.time_interval");
            }
        }
    }

    /**
     * Does nothing unless the workflow meta holds an "initial_delay_configuration" entry. Its
     * output is the JSON of allowed fields, and fields are resolved against the extended module
     * when one is set, otherwise against the base module.
     */
    protected void validateFieldsInIntialDelayConfig(TimerStageBean currentBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
        if (metaDetails != null && metaDetails.getMetaDetailsForKey("initial_delay_configuration") != null) {
            JSONObject allowedFields = (JSONObject) metaDetails.getMetaDetailsForKey("initial_delay_configuration").getMetaOutput();
            String module = metaDetails.getExtendedModule() != null ? metaDetails.getExtendedModuleName() : metaDetails.getModuleName();
            if (currentBean.getInitialDelayField() != null) {
                // The same name is passed as both the current name and the field name.
                if (!isValidField(currentBean.getInitialDelayField(), currentBean.getInitialDelayField(), Entity.getByName(module), allowedFields)) {
                    throw new SDPAPIException(4001, "initial_delay_configuration.field");
                }
            }
            if (currentBean.getInitialDelayRelativeField() != null) {
                if (!isValidField(currentBean.getInitialDelayRelativeField(), currentBean.getInitialDelayRelativeField(), Entity.getByName(module), allowedFields)) {
                    throw new SDPAPIException(4001, "initial_delay_configuration.relative_field");
                }
            }

        }
    }

    protected boolean isValidField(final String currentName, final String fieldName, final Entity fieldEntity, JSONObject fieldMeta) {
        // The Optional returned by getInstance is unwrapped with get(), so an entity whose name
        // has no workflow util ends in NoSuchElementException rather than false.
        return WorkFlowRuleUtil.getInstance(fieldEntity.getName()).get().validateFieldBasedOnMeta(currentName, fieldName, fieldEntity, fieldMeta, true);
    }

    /**
     * Repeat settings are optional: the block runs only when a repeat interval is given, and in
     * that case the execution count becomes mandatory.
     */
    protected void validateRepeatConf(TimerStageBean currentBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        if (currentBean.getRepeatTimeInterval() != null) {
            if (currentBean.getRepeatExecutionNumber() == null) {
                throw new SDPAPIException(4012, "repeat_configuration.end_after_execution");
            }
            if (currentBean.getRepeatExecutionNumber() <= 0 && currentBean.getRepeatExecutionNumber() > 10) {
                throw new SDPAPIException(4001, "repeat_configuration.end_after_execution");
            }

            if (currentBean.getRepeatTimeInterval() == null) {
                throw new SDPAPIException(4012, "repeat_configuration.time_interval");
            }
            // Validating Repeat Time Interval
            JSONObject timeInterval = currentBean.getRepeatTimeInterval();
            // As with the initial delay, a missing or null part of the interval is read as 0.
            Integer hrs = timeInterval.has("hours") && timeInterval.get("hours") != null && !timeInterval.isNull("hours") ? timeInterval.getInt("hours") : 0;
            Integer mins = timeInterval.has("minutes") && timeInterval.get("minutes") != null && !timeInterval.isNull("minutes") ? timeInterval.getInt("minutes") : 0;
            Integer days = timeInterval.has("days") && timeInterval.get("days") != null && !timeInterval.isNull("days") ? timeInterval.getInt("days") : 0;

            // The same all-nonpositive rule applies here, so {"minutes":0,"days":0} is rejected
            // and {"hours":2} passes.
            if (((hrs <= 0) && (mins <= 0) && (days <= 0)) || (hrs < 0 && hrs > 24) || (mins < 0 && mins > 60) || (days < 0 && days > 100)) {
                throw new SDPAPIException(4001, "repeat_configuration.time_interval");
            }
        }
    }



    /**
     * Each list is checked separately, so the same rule id may appear once in during_rules and
     * once in after_rules.
     */
    protected void validateDuringAndAfterRules(TimerStageBean currentBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        JSONArray duringRules = currentBean.getDuringRules();
        if (findDuplicateRule(duringRules)) {
            throw new SDPAPIException("sdp.admin.api.duplicate.input", APICodes.CodeEnum.DUPLICATE_VALUE_PROVIDED.getCode(), "during_rules");
        }
        JSONArray afterRules = currentBean.getAfterRules();
        if (findDuplicateRule(afterRules)) {
            throw new SDPAPIException("sdp.admin.api.duplicate.input", APICodes.CodeEnum.DUPLICATE_VALUE_PROVIDED.getCode(), "after_rules");
        }
    }

    /**
     * Returns true at the first rule id seen twice. For ids [3, 7, 3] it stops at the third entry.
     * Entries with no rule, a null rule or a rule without an id are skipped. Ids are compared
     * through HashSet equals, so an Integer 3 and a String "3" are treated as different.
     */
    private boolean findDuplicateRule(JSONArray rules) throws Exception {
        HashSet ruleSet = new HashSet(); //id's
        if (rules != null && rules.length() > 0) {
            for (int i = 0; i < rules.length(); i++) {
                JSONObject mapObj = rules.getJSONObject(i);
                if (mapObj.has("rule") && !mapObj.isNull("rule") && mapObj.getJSONObject("rule").has("id")) {
                    if (ruleSet.contains(mapObj.getJSONObject("rule").get("id"))) {
                        return true;
                    }
                    ruleSet.add(mapObj.getJSONObject("rule").get("id"));
                }
            }
        }
        return false;
    }
    protected void validateApplyDuringField(TimerStageBean currentBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        // The module comes from the base data resolved with a null bean, because no bean is passed
        // here.
        String module = WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest, entity, null).getModuleName();
        if (diff == null || (diff != null && diff.containsKey("APPLY_DURING".toLowerCase()))) {
            Optional<WorkFlowConfig.ActionConfig> timerConfig = WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER);
            // The restriction applies only when the module has a timer action config and that
            // config needs no business hours. In that case only "anytime", in any letter case, is
            // accepted.
            if (timerConfig.isPresent() && !((TimerActionConfig) timerConfig.get()).isBusinessHoursConfigNeeded()) {
                if (!currentBean.getString("APPLY_DURING".toLowerCase()).equalsIgnoreCase("anytime")) {
                    throw new SDPAPIException(4001, "APPLY_DURING".toLowerCase());
                }
            }
        }
    }
}
