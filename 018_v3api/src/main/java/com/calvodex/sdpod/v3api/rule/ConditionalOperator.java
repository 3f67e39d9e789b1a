/*
 * Base for field comparisons in a rule tree. parse reads the rule's "field" as the left operand
 * and its value as the right operand, optionally checks both with a RuleValidator, then merges
 * itself with the expression already on the stack.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ConditionalOperator extends Operation
{
	public ConditionalOperator(String symbol) {
		super(symbol);
	}
	
	@Override
	public void parse(JSONObject rule, Stack<Expression> stack) throws RuleParserException {
		this.parse(rule, stack, null);
	}
	
	@Override
	public void parse(JSONObject rule, Stack<Expression> stack, RuleValidator validator) throws RuleParserException 
	{
		// getString throws when "field" is missing, so every condition rule must name a field.
		leftOperand = new Variable(rule.getString("field"));

		Field field = null;
		Object right = getValueFromRule(rule);
		// Checks run in a fixed order: variable (401), then operator (400), then value (404), so
		// the first failing check decides the error code. The Field used for typing the value is
		// resolved only when the validator has an entity; otherwise BaseType gets a null field.
		if(validator != null)
		{
			if(validator.getEntity() != null)
			{
				field = APIFrameworkUtil.getFieldForXPath(validator.getEntity(), ((Variable) leftOperand).getName());
			}
			if(! validator.isVariableValid((Variable)leftOperand))
			{
				throw new RuleParserException(401);
			}
			if(! validator.isOperatorValid(leftOperand, this))
			{
				throw new RuleParserException(400);
			}
			if(! validator.isValueValid((Variable) leftOperand, right))
			{
				throw new RuleParserException(404);
			}
		}
		if ( right == null )
		{
			rightOperand = BaseType.getBaseType(null);
		}
		else
		{
			if ( right instanceof JSONArray )
			{
				rightOperand = BaseType.getBaseType(right, field);
			}
			else
			{
				String rightStr = right.toString();
				// A string containing "${" becomes a Variable reference instead of a literal; JSON
				// arrays are never checked this way.
				if( isVariableRepresentation (rightStr) )
				{
					rightOperand = new Variable(rightStr);
				}
				else
				{
					rightOperand = BaseType.getBaseType(right, field);
				}
			}
		}
		// The first condition is pushed alone; each later one pops the previous expression and
		// joins it under its own logical_operator, so A, B("or"), C("and") builds and(or(A, B),
		// C). A later rule with no logical_operator passes an empty string to getInstance, which
		// throws 403.
		if(stack.empty())
		{
			stack.push(this);
		}
		else
		{
			Expression expression = stack.pop();
			Operation operation = Operation.getInstance( rule.optString("logical_operator") );	//No I18N
			operation.leftOperand = expression;
			operation.rightOperand = this;
			stack.push(operation);
		}
	}
}
