package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

/**
 * Equal to condition for {@link com.calvodex.sdpod.v3api.rule.Operation}
 */
public class Equals extends ConditionalOperator {

    /**
     * Is this condition used for the 'are' operator ?
     */
    boolean are = false;

    /**
     * Is left and right operand value case sensitive ?
     */
    boolean caseSensitive = false;

    /**
     * Constructor
     */
    public Equals() {
        super("=");
    }

    /**
     * Constructor
     * @param are If its true {@link Equals} is used for SQL 'are' operator else 'EQ' condition
     */
    public Equals(boolean are) {
        super("=");
        this.are = are;
    }

    /**
     * Returns the copy of current condition
     * @return Copy of {@link Equals} condition
     */
    @Override
    public Equals copy() {
        return new Equals();
    }

    /**
     * String representation of {@link Equals} condition
     * @return String representation
     */
    @Override
    public String toString() {
        return "(" + leftOperand + " = " + rightOperand + ")";
    }

    /**
     * Get {@link Criteria} for the current rule
     * @param crc {@link com.calvodex.sdpod.v3api.rule.CriteriaRuleConvertor}
     * @return {@link Criteria} implementation of current rule
     */
    @Override
    public Criteria getCriteria(CriteriaRuleConvertor crc) {
        // 1000 is passed for the "are" form and 0 for plain equality; 0 is the query constant of
        // Conditions.IS.
        return crc.getCriteria((Variable)leftOperand, are?1000:0, rightOperand);
    }

    /**
     * Check whether model satisfies the current rule
     * @param bindings Model contains the field values to validate against
     * @return True if the model satisfies the condition else false
     */
    @Override
    public boolean interpret(VariableHolder bindings) {

        // The right operand is either a Variable from a "${" value, resolved against the same
        // bindings, or the literal BaseType built at parse time.
        Variable v = (Variable) leftOperand;
        BaseType left = bindings.getValue(v);
        BaseType right=null;
        if(rightOperand instanceof Variable) {
            right=bindings.getValue((Variable) rightOperand);
        }
        else {
            right=(BaseType) rightOperand;
        }
        // caseSensitive defaults to false, so the comparison ignores case unless that field is
        // set.
        return left.equals(right, caseSensitive);
    }
}
