package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

/**
 NOT LIKE condition for {@link Operation}
 */
public class NotLike extends ConditionalOperator{
    public NotLike() {
        super("nl");
    }

    /**
     Returns the copy of current condition
     @return Copy of {@link NotLike} condition
     */
    @Override
    public NotLike copy() {
        return new NotLike();
    }

    /**
     String representation of {@link NotLike} condition
     @return String representation
     */
    @Override
    public String toString() {
        return "(" + leftOperand + " != %" + rightOperand+"%)";
    }

    /**
     * Get {@link Criteria} for the current rule
     * @param crc {@link com.calvodex.sdpod.v3api.rule.CriteriaRuleConvertor}
     * @return {@link Criteria} implementation of current rule
     */
    @Override
    public Criteria getCriteria(CriteriaRuleConvertor crc) {
        // 13 is the query constant of Conditions.NOTLIKE. getCondition also maps 3 back to
        // NOTLIKE.
        return crc.getCriteria((Variable) leftOperand, 13, rightOperand);
    }

    /**
     * Check whether model satisfies the current rule
     * @param bindings Model contains the field values to validate against
     * @return True if the model satisfies the condition else false
     */
    @Override
    public boolean interpret(VariableHolder bindings) {
        Variable v = (Variable) leftOperand;
        BaseType left=bindings.getValue(v);
        BaseType right=null;
        if(rightOperand instanceof Variable) {
            right=bindings.getValue((Variable) rightOperand);
        }
        else {
            right=(BaseType) rightOperand;
        }
        // This is a plain negation of contains. For example, left "abc" with right "b" gives
        // false.
        return !left.contains(right);
    }

}
