package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The framework's default rule validator (EntityRuleValidator) under the name that the validators of
 * a rule context extend: an entity's fields, operators and values, for the given rule context.
 */
public class DefaultRuleValidator extends EntityRuleValidator {

	public DefaultRuleValidator(Entity entity, EntityBeanObject beanObject, String ruleContext) {
		super(entity, beanObject, ruleContext);
	}
}
