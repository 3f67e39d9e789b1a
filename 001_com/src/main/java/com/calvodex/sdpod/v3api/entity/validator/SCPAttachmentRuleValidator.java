/*
 * Extends the default rule validator for the search_criteria context. There a variable named
 * global is accepted, and it may be used only with operators whose symbol is in BOOLEAN_SYMBOLS.
 * Every other variable, operator and context goes to the parent rules.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rulevalidator.DefaultRuleValidator;

public class SCPAttachmentRuleValidator extends DefaultRuleValidator {

	public SCPAttachmentRuleValidator(Entity ent, EntityBeanObject ebo, String context) {
		super(ent, ebo, context);
	}
	
	@Override
	public boolean isVariableValid(Variable var) {
		
		if("search_criteria".equals(getRuleContext()) && "global".equals(var.getName())) {
			return true;
		}
		return super.isVariableValid(var);
	}

	@Override
	public boolean isOperatorValid(Expression exp, Operation operator) {
		
		// The instanceof check is needed because only a Variable has a name that can be compared
		// with global.
		if("search_criteria".equals(getRuleContext()) && exp instanceof Variable && "global".equals(((Variable)exp).getName())) {
			
			String opSymbol = operator.getSymbol();
			return BOOLEAN_SYMBOLS.contains(opSymbol);
		}
		return super.isOperatorValid(exp, operator);
	}
}
