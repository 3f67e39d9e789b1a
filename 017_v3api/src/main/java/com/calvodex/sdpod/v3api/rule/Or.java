package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import java.util.Stack;

import org.json.JSONObject;

/**
 * OR condition for {@link com.calvodex.sdpod.v3api.rule.Expression}
 */
public class Or extends LogicalOperator {
    public Or() {
        super("or");
    }

    /**
     Returns the copy of current condition
     @return Copy of {@link Or} condition
     */
    @Override
    public Or copy() {
        return new Or();
    }

    /**
     String representation of {@link Or} condition
     @return String representation
     */
    @Override
    public String toString() {
        return "( " + leftOperand + ") OR (" + rightOperand+" )";
    }

    /**
     * Get {@link Criteria} for the current rule
     * @param crc {@link com.calvodex.sdpod.v3api.rule.CriteriaRuleConvertor}
     * @return {@link Criteria} implementation of current rule
     */
    @Override
    public Criteria getCriteria(CriteriaRuleConvertor crc) {
        // Both operands must be Operation instances for these casts to succeed.
        return ((Operation) leftOperand).getCriteria(crc).or(((Operation) rightOperand).getCriteria(crc));
    }

    /**
     * Check whether model satisfies the current {@link Or} condition
     * @param b Model contains the field values to validate against
     * @return True if the model satisfies any of the left or right operand condition else false
     */
    @Override
    public boolean interpret(VariableHolder b) {
        // The right operand is evaluated only when the left operand is false.
        return (leftOperand.interpret(b) || rightOperand.interpret(b));
    }

    @Override
    public void parse(JSONObject rule, Stack<Expression> stack) throws RuleParserException {
        parse(rule,stack,null);
    }

    @Override
    public void parse(JSONObject rule, Stack<Expression> stack, RuleValidator validator) throws RuleParserException {
        // The left operand is whatever the preceding parse left on top of the stack. If the stack
        // is empty, pop throws EmptyStackException.
        leftOperand = stack.pop();
        if(validator!=null && !validator.isOperatorValid(leftOperand,this)){
            throw new RuleParserException(400);
        }
        // The rule's own condition is parsed and pushed first. Any children then fold onto it, and
        // the single remaining entry is popped as the right operand.
        Operation op = Operation.getInstance(rule.optString(RuleParser.CONDITION));
        if (op != null) {
            op.parse(rule, stack);
            if (rule.has(RuleParser.CHILDRENS)) {
                parseChild(rule.optJSONArray(RuleParser.CHILDRENS), stack,validator);
            }
            rightOperand = stack.pop();
        }
        // This Or is pushed last, so the enclosing parser or the next sibling finds it on top.
        stack.push(this);
    }
}
