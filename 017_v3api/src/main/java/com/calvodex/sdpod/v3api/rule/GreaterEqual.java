package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

/**
 * Greater or equal condition for {@link Operation}
 */
public class GreaterEqual extends ConditionalOperator{

    /**
     * Is negation enabled ?
     */
    boolean negateresult=false;
    public GreaterEqual() {
        super(">=");
    }

    /**
     * Constructor
     * @param negate If its false {@link GreaterEqual} operation will be used for GTE condition
     *               If its true it will be used for LTE condition
     */
    public GreaterEqual(boolean negate) {
        // this() sets ">=" first, and only the negated form replaces the symbol.
        this();
        this.negateresult=negate;
        if(negateresult) {
            symbol="<=";
        }
    }

    /**
     Returns the copy of current condition
     @return Copy of {@link GreaterEqual} condition
     */
    @Override
    public GreaterEqual copy() {
        return new GreaterEqual();
    }

    /**
     String representation of {@link GreaterEqual} condition
     @return String representation
     */
    @Override
    public String toString() {
        return "(" + leftOperand + (negateresult?" less equal":"greater equal") + " than( "+ rightOperand +" ) )";
    }

    /**
     * Get {@link Criteria} for the current rule
     * @param crc {@link com.calvodex.sdpod.v3api.rule.CriteriaRuleConvertor}
     * @return {@link Criteria} implementation of current rule
     */
    @Override
    public Criteria getCriteria(CriteriaRuleConvertor crc) {
        // 4 and 6 are the query constants of Conditions.GTE and Conditions.LTE. The negation flag
        // selects LTE.
        return crc.getCriteria((Variable) leftOperand, negateresult?6:4, rightOperand);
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

        // Negation switches the comparison direction instead of inverting the result. With equal
        // values lessEqual is true, whereas !greaterEqual would be false.
        if(negateresult) {
            return left.lessEqual(right);
        }
        return left.greaterEqual(right);
    }

}
