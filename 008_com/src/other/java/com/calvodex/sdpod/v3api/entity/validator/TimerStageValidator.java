/*
 * Validates a timer stage once the shared field checks pass. On a full validation, or when the
 * initial delay configuration changes, it checks the delay type and its required inputs, checks
 * the delay fields against the workflow meta stored under "initial_delay_configuration", and
 * checks the repeat settings. Every accepted bean is then checked for duplicate rule ids within
 * its during and after rule lists. Failures are thrown as SDPAPIException (4012 for a missing
 * value, 4001 for an invalid one, a duplicate-value code for repeated rules), each naming the
 * offending path. The boolean result is the superclass result.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerStageBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerStageValidator extends DefaultEntityValidator {

  private final static Logger LOGGER = Logger.getLogger(TimerStageValidator.class.getName());

  public TimerStageValidator(Entity entity) {
    super(entity);
  }

  @Override
  public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
    // Stage-specific checks run only when the superclass accepts the bean; a false result is
    // returned unchanged.
    boolean isValid = super.doFieldValidation(diff, apiRequest, currentBean);
    if (isValid) {
      TimerStageBean bean = (TimerStageBean) currentBean;
      // A null diff counts as a full validation; the repeat check is gated on the same key as the
      // delay check.
      if (diff == null || (diff != null && diff.containsKey("initial_delay_configuration"))) {
        validateInitialDelayConf(bean, diff, apiRequest);
        validateRepeatConf(bean, diff, apiRequest);
      }
      // Duplicate rule checks run whatever the diff contains.
      validateDuringAndAfterRules(bean, diff, apiRequest);
    }
    return isValid;
  }

  protected void validateInitialDelayConf(TimerStageBean currentBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
    // A missing type gives 4012 and an unrecognized type gives 4001; both errors name
    // initial_delay_configuration.type.
    if (currentBean.getInitialDelayType() == null) {
      throw new SDPAPIException(4012, "initial_delay_configuration.type");
    }
    if (TimerActionDispatcher.TimerInitialDelayType.getValueForString(currentBean.getInitialDelayType()) == null) {
      throw new SDPAPIException(4001, "initial_delay_configuration.type");
    }
    TimerActionDispatcher.TimerInitialDelayType type = TimerActionDispatcher.TimerInitialDelayType.getValueForString(currentBean.getInitialDelayType());
    // Each delay type supplies the keys it needs; "type" is appended so it is both required and
    // kept by the pruning step below.
    ArrayList<String> inputsRequired = type.getInputsRequired();
    inputsRequired.add("type");
    for (String key : inputsRequired) {
      // A key that is absent, null or JSON null fails with 4012 naming that key under
      // initial_delay_configuration.
      if (currentBean.getInitialDelayConfig().has(key) == false || currentBean.getInitialDelayConfig().get(key) == null || JSONObject.NULL.equals(currentBean.getInitialDelayConfig().get(key))) {
        throw new SDPAPIException(4012, "initial_delay_configuration." + key);
      }
    }
    // Drop keys that the chosen delay type does not use
    currentBean.getInitialDelayConfig().toMap().forEach((key, value) -> {
      if (!inputsRequired.contains(key)) {
        currentBean.remove(key);
      }
    });
    validateFieldsInIntialDelayConfig(currentBean, diff, apiRequest);

    if (currentBean.getInitialDelayTimeInterval() != null) {
      JSONObject timeInterval = currentBean.getInitialDelayTimeInterval();
      // Each unit defaults to 0 when absent or JSON null; getInt throws for a value org.json
      // cannot read as an int.
      Integer hrs = timeInterval.has("hours") && timeInterval.get("hours") != null && !timeInterval.isNull("hours") ? timeInterval.getInt("hours") : 0;
      Integer mins = timeInterval.has("minutes") && timeInterval.get("minutes") != null && !timeInterval.isNull("minutes") ? timeInterval.getInt("minutes") : 0;
      Integer days = timeInterval.has("days") && timeInterval.get("days") != null && !timeInterval.isNull("days") ? timeInterval.getInt("days") : 0;
      // An interval whose hours, minutes and days are all zero or negative is rejected with 4001;
      // {"hours": 0, "minutes": 30} passes because minutes is positive.
      if ((hrs <= 0 && mins <= 0 && days <= 0) || (hrs < 0 && hrs > 24) || (mins < 0 && mins > 60) || (days < 0 && days > 99)) {
        throw new SDPAPIException(4001, "initial_delay_configuration.time_interval");
      }
    }
  }

  protected void validateFieldsInIntialDelayConfig(TimerStageBean currentBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
    // Without meta under the initial delay key, neither field is checked here.
    WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
    if (metaDetails != null && metaDetails.getMetaDetailsForKey("initial_delay_configuration") != null) {
      JSONObject allowedFields = (JSONObject) metaDetails.getMetaDetailsForKey("initial_delay_configuration").getMetaOutput();
      // The same name is passed as both current and field name, against the module entity and the
      // allowed-field JSON; a null field is skipped.
      if (currentBean.getInitialDelayField() != null && !isValidField(currentBean.getInitialDelayField(), currentBean.getInitialDelayField(), Entity.getByName(metaDetails.getModuleName()), allowedFields)) {
        throw new SDPAPIException(4001, "initial_delay_configuration.field");
      }
      if (currentBean.getInitialDelayRelativeField() != null && !isValidField(currentBean.getInitialDelayRelativeField(), currentBean.getInitialDelayRelativeField(), Entity.getByName(metaDetails.getModuleName()), allowedFields)) {
        throw new SDPAPIException(4001, "initial_delay_configuration.relative_field");
      }
    }
  }

  protected boolean isValidField(String currentName, String fieldName, Entity fieldEntity, JSONObject fieldMeta) {
    // A field counts as valid when the meta-based lookup returns a non-null result.
    return WorkFlowRuleUtil.validateFieldBasedOnMeta(currentName, fieldName, fieldEntity, fieldMeta) != null;
  }

  protected void validateRepeatConf(TimerStageBean currentBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
    // Repeat settings are optional: with no repeat interval nothing is checked.
    if (currentBean.getRepeatTimeInterval() != null) {
      // A repeat interval requires an execution count, otherwise 4012 is thrown.
      if (currentBean.getRepeatExecutionNumber() == null) {
        throw new SDPAPIException(4012, "repeat_configuration.end_after_execution");
      }
      if (currentBean.getRepeatExecutionNumber() <= 0 && currentBean.getRepeatExecutionNumber() > 10) {
        throw new SDPAPIException(4001, "repeat_configuration.end_after_execution");
      }
      if (currentBean.getRepeatTimeInterval() == null) {
        throw new SDPAPIException(4012, "repeat_configuration.time_interval");
      }
      JSONObject timeInterval = currentBean.getRepeatTimeInterval();
      // Units default exactly as in the initial delay interval: a missing or null unit counts as
      // 0.
      Integer hrs = timeInterval.has("hours") && timeInterval.get("hours") != null && !timeInterval.isNull("hours") ? timeInterval.getInt("hours") : 0;
      Integer mins = timeInterval.has("minutes") && timeInterval.get("minutes") != null && !timeInterval.isNull("minutes") ? timeInterval.getInt("minutes") : 0;
      Integer days = timeInterval.has("days") && timeInterval.get("days") != null && !timeInterval.isNull("days") ? timeInterval.getInt("days") : 0;
      // For example {"days": 0} or an empty object is rejected with 4001, since no unit is
      // positive.
      if ((hrs <= 0 && mins <= 0 && days <= 0) || (hrs < 0 && hrs > 24) || (mins < 0 && mins > 60) || (days < 0 && days > 100)) {
        throw new SDPAPIException(4001, "repeat_configuration.time_interval");
      }
    }
  }

  protected void validateDuringAndAfterRules(TimerStageBean currentBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
    JSONArray duringRules = currentBean.getDuringRules();
    // The two lists are checked separately, so the same rule id may appear once in each.
    if (this.findDuplicateRule(duringRules)) {
      throw new SDPAPIException("sdp.admin.api.duplicate.input", APICodes.CodeEnum.DUPLICATE_VALUE_PROVIDED.getCode(), "during_rules");
    }
    JSONArray afterRules = currentBean.getAfterRules();
    if (this.findDuplicateRule(afterRules)) {
      throw new SDPAPIException("sdp.admin.api.duplicate.input", APICodes.CodeEnum.DUPLICATE_VALUE_PROVIDED.getCode(), "after_rules");
    }
  }

  // True when two entries reference the same rule id
  private boolean findDuplicateRule(JSONArray rules) throws Exception {
    // Ids are compared as stored in the JSON, so a numeric id and the same digits given as a
    // string are treated as distinct.
    HashSet ruleSet = new HashSet();
    if (rules != null && rules.length() > 0) {
      for (int i = 0; i < rules.length(); ++i) {
        JSONObject mapObj = rules.getJSONObject(i);
        // Entries with no rule object, or a rule without an id, are ignored; a null or empty array
        // yields false.
        if (mapObj.has("rule") && !mapObj.isNull("rule") && mapObj.getJSONObject("rule").has("id")) {
          // Returns on the first repeat: ids 3, 7, 3 return true at the third entry.
          if (ruleSet.contains(mapObj.getJSONObject("rule").get("id"))) {
            return true;
          }
          ruleSet.add(mapObj.getJSONObject("rule").get("id"));
        }
      }
    }
    return false;
  }

}
