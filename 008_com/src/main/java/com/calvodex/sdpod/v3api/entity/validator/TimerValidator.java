/*
 * Validates timer entities in the workflow rule API. Before the shared checks run, it rebuilds the
 * request's workflow metadata for the module. During field validation, it requires initiation
 * criteria on simple timers and loads any criteria metadata. On a full validation or a stages
 * change, it stores the handler's allowed initial-delay fields under the
 * "initial_delay_configuration" key, which TimerStageValidator reads back when it checks delay
 * fields. Both overridden methods end by delegating to DefaultEntityValidator.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.TimerHandler;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaHolder;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Map;

import org.json.JSONObject;

public class TimerValidator extends DefaultEntityValidator {

  public TimerValidator(Entity entity) {
    super(entity);
  }

  @Override
  public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
    final WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
    // Workflow meta is rebuilt only when the request carries meta details and WorkFlowRuleUtil has
    // an instance for their module; otherwise the superclass runs without the rebuild.
    if (metaDetails != null && WorkFlowRuleUtil.getInstance(metaDetails.getModuleName()).isPresent()) {
      ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(metaDetails.getModuleName()).get()).buildWorkFlowMeta(APIContext.getAPIRequest());
    }
    super.validateAndPreProcess(oldBean, newBean);
  }

  @Override
  public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
    TimerBean timerBean = (TimerBean) currentBean;
    // A simple timer with no initiation criteria fails with code 4012 naming the field, before any
    // metadata is touched.
    if (timerBean.isSimpleTimer() && timerBean.getInitiationCriteria() == null) {
      throw new SDPAPIException(4012, "initiation_criteria");
    }
    WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
    // Criteria meta objects are loaded only when criteria meta details were set on the request.
    if (metaDetails != null && metaDetails.getCriteriaMetaDetails() != null) {
      metaDetails.loadCriteriaMetaObject();
    }
    // A null diff is treated as validating the whole bean, so the delay meta is attached then as
    // well as whenever "stages" changes.
    if (diff == null || (diff != null && diff.containsKey("stages"))) {
      if (metaDetails != null) {
        APIHandler handler = entity.getHandlerInstance();
        JSONObject initialDelayDateMeta = ((TimerHandler) handler).getAllowedFieldsForInitialDelayConfig(apiRequest);
        if (initialDelayDateMeta != null) {
          // The holder wraps the module entity resolved by name and carries the handler's JSON as
          // its output, for later lookup by key.
          WorkFlowMetaHolder holder = new WorkFlowMetaHolder(Entity.getByName(metaDetails.getModuleName()), null);
          holder.setMetaOutput(initialDelayDateMeta);
          metaDetails.addMetaDetails("initial_delay_configuration", holder);
        }
      }
    }
    return super.doFieldValidation(diff, apiRequest, currentBean);
  }
}
