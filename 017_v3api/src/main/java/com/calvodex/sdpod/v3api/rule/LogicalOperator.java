/*
 * Builds a logical node on a shared expression stack from a JSON rule: the expression already on
 * top becomes the left operand, and the rule's "condition" operation is parsed and popped as the
 * right operand before the node itself is pushed.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import java.util.Stack;

import org.json.JSONObject;

public abstract class LogicalOperator extends Operation {

    public LogicalOperator(String symbol) {
        super(symbol);
    }

    public void parse(JSONObject rule, Stack<Expression> stack) throws RuleParserException {
        parse(rule, stack, null);
    }

    public void parse(JSONObject rule, Stack<Expression> stack, RuleValidator validator) throws RuleParserException {
        // The stack must not be empty, since Stack.pop throws EmptyStackException.
        this.leftOperand = stack.pop();
        if (validator != null && !validator.isOperatorValid(leftOperand, this)) {
            throw new RuleParserException(400);
        }
        // An unknown or missing "condition" skips the right side, so the node is pushed with only
        // a left operand.
        Operation op = Operation.getInstance(rule.optString("condition"));
        if (op != null) {
            op.parse(rule, stack, validator);
            if (rule.has("children")) {
                parseChild(rule.optJSONArray("children"), stack, validator);
            }
            // Takes whatever the nested parsing left on top as the right operand.
            this.rightOperand = stack.pop();
        }
        stack.push(this);
    }

}
