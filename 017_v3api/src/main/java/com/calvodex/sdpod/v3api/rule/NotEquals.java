package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

import org.json.JSONObject;

/**
 NOT equal to condition for {@link Operation}
 */
public class NotEquals extends ConditionalOperator {


    /**
     * Is left and right operand value case sensitive ?
     */
    boolean caseSensitive=false;

    /**
     * Constructor
     */
    public NotEquals() {
        super("!=");
    }

    /**
     * Returns the copy of current condition
     * @return Copy of {@link NotEquals} condition
     */
    @Override
    public NotEquals copy() {
        return new NotEquals();
    }

    /**
     * Get {@link Criteria} for the current rule
     * @param crc {@link com.calvodex.sdpod.v3api.rule.CriteriaRuleConvertor}
     * @return {@link Criteria} implementation of current rule
     */
    @Override
    public Criteria getCriteria(CriteriaRuleConvertor crc) {
        // 1 is the query constant of Conditions.IS_NOT.
        return crc.getCriteria((Variable) leftOperand, 1, rightOperand);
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
        // A missing left value (null or JSONObject.NULL) compared with a present right value
        // yields false, not true. A field with no value is not counted as differing. When both
        // values are missing, the check falls through to equals.
        if((left.value==null||left.value==JSONObject.NULL)&&right.value!=null&&right.value!=JSONObject.NULL) {
            return false;
        }
        return !left.equals(right, caseSensitive);
    }

    /**
     * String representation of the condition
     * @return String representation of rule
     */
    @Override
    public String toString() {
        return "(" + leftOperand + "!=" + rightOperand+")";
    }
}
