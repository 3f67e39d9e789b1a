package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rulevalidator.DefaultRuleValidator;

/**
 * The rule validator of worklogs (WorklogUtil.getRuleValidator), which no file of the tree held: the framework's
 * default one (a worklog's fields, operators and values for the rule context); its caller tells of nothing more.
 */
public class WorklogRuleValidator extends DefaultRuleValidator {

	public WorklogRuleValidator(Entity entity, EntityBeanObject beanObject, String ruleContext) {
		super(entity, beanObject, ruleContext);
	}
}
