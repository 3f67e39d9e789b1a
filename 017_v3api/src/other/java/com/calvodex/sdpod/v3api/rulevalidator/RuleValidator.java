/*
 * Checks a rule against an entity: whether a variable names a valid field and whether an operator
 * fits its operand, with access to the entity and bean.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Variable;

public interface RuleValidator {
	Entity getEntity();

	EntityBeanObject getBeanObject();

	boolean isVariableValid(Variable var);

	boolean isOperatorValid(Expression exp, Operation operator);
}
