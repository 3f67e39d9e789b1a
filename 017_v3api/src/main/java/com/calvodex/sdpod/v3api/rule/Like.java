package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

/**
 * LIKE condition for {@link Operation}
 */
public class Like extends ConditionalOperator{
    public Like() {
        super("like");
    }

    /**
     Returns the copy of current condition
     @return Copy of {@link Like} condition
     */
    @Override
    public Like copy() {
        return new Like();
    }

    /**
     String representation of {@link Like} condition
     @return String representation
     */
    @Override
    public String toString() {
        return "(" + leftOperand + " = %" + rightOperand+"%)";
    }

    /**
     * Get {@link Criteria} for the current rule
     * @param crc {@link com.calvodex.sdpod.v3api.rule.CriteriaRuleConvertor}
     * @return {@link Criteria} implementation of current rule
     */
    @Override
    public Criteria getCriteria(CriteriaRuleConvertor crc) {
        // 12 is the query constant of Conditions.LIKE. getCondition also maps 2 back to LIKE.
        return crc.getCriteria((Variable) leftOperand, 12, rightOperand);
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
        // This is a substring test through contains. The "%" signs in toString are for display
        // only, and no wildcards are applied here.
        return left.contains(right);
    }
}
