/*
 * Contract for checking parsed rule parts against an entity and its bean: it exposes both and says
 * whether a variable, an operator applied to an operand, and a value are acceptable.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Variable;

public interface RuleValidator {
    public Entity getEntity();
    public EntityBeanObject getBeanObject();
    public boolean isVariableValid(Variable var);
    public boolean isOperatorValid(Expression exp, Operation operator);
    public boolean isValueValid(Variable var, Object value);
}
