package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract class of all the conditional operations
 * It holds the left and right operand of the expression
 */
public abstract class ConditionalOperator extends Operation {

    /**
     * Constructor of ConditionalOperator class
     * @param symbol Symbol of the operation
     */
    public ConditionalOperator(String symbol) {
        super(symbol);
    }

    /**
     * Parse the given JSON and convert it into {@link com.calvodex.sdpod.v3api.rule.Expression}
     * @param rule JSON that needs to be parsed
     * @param stack Stack of all the already parsed {@link com.calvodex.sdpod.v3api.rule.Expression}
     * @throws RuleParserException
     */
    @Override
    public void parse(JSONObject rule, Stack<Expression> stack) throws RuleParserException {
        parse(rule, stack, null);
    }

    /**
     * Parse the given JSON and convert it into {@link com.calvodex.sdpod.v3api.rule.Expression}
     * @param rule JSON that needs to be parsed
     * @param stack Stack of all the already parsed {@link com.calvodex.sdpod.v3api.rule.Expression}
     * @param validator Validator used to validate the expression
     * @throws RuleParserException
     */
    @Override
    public void parse(JSONObject rule, Stack<Expression> stack, RuleValidator validator) throws RuleParserException {
        // The "field" key is required, and getString throws when it is absent. The left operand is
        // always a Variable, which every subclass casts back to in interpret and getCriteria.
        leftOperand = new Variable(rule.getString(RuleParser.FIELD));
        Field field = null;
        if (validator != null) {
            if (validator.getEntity() != null) {
                // The Field is looked up only when the validator names an entity. Otherwise it
                // stays null and BaseType gets no field hint.
                field = EntityFields.getFieldByName(validator.getEntity(), rule.getString(RuleParser.FIELD));
            }
            // Validation runs before the value is read. An unknown field fails with 401 and a
            // disallowed operator with 400, and in both cases nothing is pushed.
            if (!validator.isVariableValid((Variable) leftOperand)) {
                throw new RuleParserException(401);
            }
            if (!validator.isOperatorValid(leftOperand, this)) {
                throw new RuleParserException(400);
            }
        }

        Object right = getValueFromRule(rule);
        // This object is pushed before its right operand is set. The stack holds this same object,
        // so the assignments below still reach the pushed entry.
        stack.push(this);
        if (right == null) {
            rightOperand = BaseType.getBaseType(null);
        } else if (right instanceof JSONArray) {
            rightOperand = BaseType.getBaseType(right, field);
        } else {
            String rightStr = right.toString();
            // A value holding "${" anywhere becomes a Variable, which is resolved from the
            // bindings at interpret time rather than compared as a literal.
            if (isVariableRepresentation(rightStr)) {
                rightOperand = new Variable(rightStr);
            } else {
                rightOperand = BaseType.getBaseType(right, field);
            }
        }
    }
}
