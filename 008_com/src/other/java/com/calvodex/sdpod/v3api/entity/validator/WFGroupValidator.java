/*
 * Validates workflow group entities by looking up the workflow configuration for the module and
 * type named by the entity's default field values, failing with 4007 when none exists. On add, a
 * config that filters by extended entities requires a user-given, non-null extended_module (4012).
 * On update, any change to extended_module is rejected with 4009, so the value stays fixed after
 * creation. Other operations and accepted requests fall through to the default field validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Map;
import java.util.Optional;

public class WFGroupValidator extends DefaultEntityValidator {

  public WFGroupValidator(Entity entity) {
    super(entity);
  }

  @Override
  public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
    // The lookup reads default values from the entity definition, not from the bean being
    // validated.
    Optional<WorkFlowConfig> ruleConfigOpt = WorkFlowRuleUtil.getWorkFlowConfig(this.entity.getFieldByName("module").getDefaultValue(), this.entity.getFieldByName("type").getDefaultValue());
    if (!ruleConfigOpt.isPresent()) {
      throw new SDPAPIException(4007);
    } else {
      if (apiRequest.operation == EntityOperation.ADD) {
        WorkFlowConfig ruleConfig = ruleConfigOpt.get();
        // An omitted extended_module and an explicit null both count as missing.
        if (ruleConfig.filterByExtendedEntities() && (!currentBean.isUserGivenField("extended_module") || currentBean.get("extended_module") == null)) {
          throw new SDPAPIException(4012, "extended_module");
        }
      } else if (apiRequest.operation == EntityOperation.UPDATE) {
        // A null diff skips this check.
        if (diff != null && diff.containsKey("extended_module")) {
          throw new SDPAPIException(4009, "extended_module");
        }
      }
      return super.doFieldValidation(diff, apiRequest, currentBean);
    }
  }
}
