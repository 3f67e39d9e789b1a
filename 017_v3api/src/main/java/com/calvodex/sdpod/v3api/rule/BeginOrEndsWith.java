/*
 * Starts-with or ends-with rule condition. It either builds a query criterion with code 10 or 11,
 * or evaluates the bound variable directly through BaseType's startsWith and endsWith.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

public class BeginOrEndsWith extends ConditionalOperator {

    boolean endswith = false;

    public BeginOrEndsWith() {
        super("sw");
    }

    /**
     * Passing true makes this an ends-with condition and changes its symbol to "ew".
     */
    public BeginOrEndsWith(boolean negate) {
        this();
        this.endswith = negate;
        if (endswith) {
            symbol = "ew";
        }
    }

    public BeginOrEndsWith copy() {
        return new BeginOrEndsWith();
    }

    public String toString() {
        return "(" + leftOperand + (endswith ? " ends with" : "starts with") + "( " + rightOperand + " ) )";
    }

    @Override
    public Criteria getCriteria(CriteriaRuleConvertor crc) {
        return crc.getCriteria((Variable) leftOperand, endswith ? 11 : 10, rightOperand); // No I18N
    }

    @Override
    public boolean interpret(VariableHolder bindings) {
        // The left operand must be a Variable, which is looked up in the bindings. The right side
        // is looked up as well when it is a Variable, and otherwise is used as the literal value.
        // Both comparisons keep case.
        Variable v = ((Variable) leftOperand);
        BaseType left = (BaseType) bindings.getValue(v);
        BaseType right = null;
        if (rightOperand instanceof Variable) {
            right = (BaseType) bindings.getValue((Variable) rightOperand);
        } else {
            right = (BaseType) rightOperand;
        }
        if (endswith) {
            return left.endsWith(right);
        } else {
            return left.startsWith(right);
        }
    }

}
