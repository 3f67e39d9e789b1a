/*
 * Logical AND node of a rule expression tree. It evaluates and builds query criteria from its two
 * operands, and during parsing it builds itself from a shared expression stack.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import java.util.Stack;

import org.json.JSONObject;

public class And extends LogicalOperator {

    public And() {
        super("and");
    }

    public And copy(){
    	return new And();
    }

    @Override
    public boolean interpret(VariableHolder bindings) {
        // Uses Java's short-circuit &&, so the right operand is not evaluated when the left one is
        // false.
        return leftOperand.interpret(bindings) && rightOperand.interpret(bindings);
    }

    @Override
    public String toString() {
        return "(" + leftOperand + " AND " + rightOperand + ")";
    }

    @Override
    public Criteria getCriteria(CriteriaRuleConvertor crc) {
        // Both operands are cast to Operation, so each one must be an Operation subtype for the
        // criteria to be built.
        return ((Operation) leftOperand).getCriteria(crc).and(((Operation) rightOperand).getCriteria(crc));
    }

    public void parse(JSONObject rule, Stack<Expression> stack) throws RuleParserException {
        parse(rule, stack, null);
    }

    /**
     * The left operand must already be on top of the stack. Parsing the "condition" operation and
     * any "children" pushes the right side, which is popped after them. The node then pushes
     * itself, so the stack again holds one finished expression. If the condition name has no
     * matching Operation, the right operand stays null.
     */
    public void parse(JSONObject rule, Stack<Expression> stack, RuleValidator validator) throws RuleParserException {
        leftOperand = (Expression) stack.pop();
        if (validator != null && !validator.isOperatorValid(leftOperand, this)) {
            // A rejected operator fails parsing with code 400 before anything else is consumed
            // from the rule.
            throw new RuleParserException(400);
        }
        Operation op = Operation.getInstance(rule.optString("condition"));
        if (op != null) {
            op.parse(rule, stack);
            if (rule.has("children")) {
                parseChild(rule.optJSONArray("children"), stack, validator);
            }
            rightOperand = (Expression) stack.pop();
        }
        stack.push(this);
    }
}
