/*
 * Range rule condition. It builds a criterion with code 14, or 15 when negated, or evaluates
 * BaseType.between on the bound value and inverts the result for "not between".
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

public class Between extends ConditionalOperator {

    boolean negateresult = false;

    public Between() {
        super("between");// No I18N
    }

    /**
     * Passing true negates the range test and changes its symbol to "not between".
     */
    public Between(boolean negate) {
        this();
        this.negateresult = negate;
        if (negateresult) {
            symbol = "not between";
        }
    }


    public Between copy() {
        return new Between();
    }

    public String toString() {
        return "(" + leftOperand + (negateresult ? " not" : "") + " between( " + rightOperand + " ) )";
    }

    @Override
    public Criteria getCriteria(CriteriaRuleConvertor crc) {
        return crc.getCriteria((Variable) leftOperand, negateresult ? 15 : 14, rightOperand); // No I18N
    }

    @Override
    public boolean interpret(VariableHolder bindings) {
        // The right operand is the range, bound or literal. BaseType.between reads its first
        // element as the inclusive lower bound and its second as the inclusive upper bound, so 5
        // not between [1,10] gives false.
        Variable v = ((Variable) leftOperand);
        BaseType left = (BaseType) bindings.getValue(v);
        BaseType right = null;
        if (rightOperand instanceof Variable) {
            right = (BaseType) bindings.getValue((Variable) rightOperand);
        } else {
            right = (BaseType) rightOperand;
        }
        if (negateresult) {
            return !left.between(right);
        } else {
            return left.between(right);
        }
    }

}
