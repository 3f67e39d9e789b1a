package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

/**
 * Greater than condition for {@link Operation}
 */
public class GreaterThan extends ConditionalOperator {

    /**
     * Is negation enabled ?
     */
    boolean negateresult=false;

    /**
     * Constructor
     */
    public GreaterThan() {
        super(">");
    }

    /**
     * Constructor
     * @param negate If its false {@link GreaterThan} operation will be used for GT condition
     *               If its true it will be used for LT condition
     */
    public GreaterThan(boolean negate) {
        this();
        this.negateresult=negate;
        if(negateresult) {
            // The negated form reports "lt", which getConditions maps back to LT.
            symbol="lt";
        }
    }

    /**
     Returns the copy of current condition
     @return Copy of {@link GreaterThan} condition
     */
    @Override
    public GreaterThan copy() {
        return new GreaterThan();
    }

    /**
     String representation of {@link GreaterThan} condition
     @return String representation
     */
    @Override
    public String toString() {
        return "(" + leftOperand + (negateresult?" less":"greater") + " than( "+ rightOperand +" ) )";
    }

    /**
     * Get {@link Criteria} for the current rule
     * @param crc {@link com.calvodex.sdpod.v3api.rule.CriteriaRuleConvertor}
     * @return {@link Criteria} implementation of current rule
     */
    @Override
    public Criteria getCriteria(CriteriaRuleConvertor crc) {
        // 5 and 7 are the query constants of Conditions.GT and Conditions.LT. The negation flag
        // selects LT.
        return crc.getCriteria((Variable) leftOperand, negateresult?7:5, rightOperand);
    }

    /**
     * Check whether model satisfies the current rule
     * @param bindings Model contains the field values to validate against
     * @return True if the model satisfies the condition else false
     */
    @Override
    public boolean interpret(VariableHolder bindings) {
        Variable v = (Variable) leftOperand;
        BaseType left = bindings.getValue(v);
        BaseType right=null;
        if(rightOperand instanceof Variable) {
            right=bindings.getValue((Variable) rightOperand);
        }
        else {
            right=(BaseType) rightOperand;
        }

        // Negation switches to a strict less-than, so equal values give false on both branches.
        if(negateresult) {
            return left.lessThan(right);
        }
        return left.greaterThan(right);
    }
}
