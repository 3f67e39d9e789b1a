package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class of all the Queryable rule  - And,Or,..
 */
public abstract class Operation implements Expression {

    /**
     * LOGGER instance
     */
    protected static final Logger LOGGER = Logger.getLogger(Operation.class.getName());

    /**
     * Symbol of the operation
     */
    protected String symbol;

    /**
     * Left operand expression
     */
    protected Expression leftOperand = null;

    /**
     * Right operand expression
     */
    protected Expression rightOperand = null;

    /**
     * @param symbol Symbol of the operation
     */
    public Operation(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Returns the copy of current {@link Operation}
     *
     * @return Copy of current {@link Operation}
     */
    public abstract Operation copy();

    /**
     * Returns the symmbol of current {@link Operation}
     *
     * @return Symbol of {@link Operation}
     */
    public String getSymbol() {
        return symbol;
    }

    /**
     * Returns the comparing field value
     *
     * @param rule JSON Object to be parsed
     * @return Comparing field value
     */
    protected Object getValueFromRule(JSONObject rule) {
        // "values" takes precedence over "value". opt returns null for an absent key, so a rule
        // with neither key yields null, which ConditionalOperator turns into a null BaseType.
        Object toRet = rule.opt(RuleParser.VALUES);
        if (toRet == null) {
            toRet = rule.opt(RuleParser.VALUE);
        }
        return toRet;
    }

    /**
     * Get {@link Criteria} for the current {@link Operation}
     *
     * @param crc Criteria Creator Interface
     * @return Converted SQL condition
     */
    public abstract Criteria getCriteria(CriteriaRuleConvertor crc);

    /**
     * Convert the given JSONObject to {@link Expression} and push it on the stack
     *
     * @param rule    JSONObject to be parsed
     * @param exp_obj Expression Stack
     * @throws RuleParserException Exception thrown while parsing a JSONObject
     */
    public abstract void parse(JSONObject rule, Stack<Expression> exp_obj) throws RuleParserException;

    /**
     * Convert the given JSONObject to {@link Expression} and push it on the stack
     *
     * @param rule    JSONObject to be parsed
     * @param exp_obj Expression Stack
     * @throws RuleParserException Exception thrown while parsing a JSONObject
     */
    public abstract void parse(JSONObject rule, Stack<Expression> exp_obj, RuleValidator validator) throws RuleParserException;

    /**
     * Parse All the children of the rule
     *
     * @param children JSONArray holds children of the rule
     * @param stack    Expression stack
     * @throws RuleParserException Exception thrown while parsing a JSON Rule
     */
    public void parseChild(JSONArray children, Stack<Expression> stack, RuleValidator validator) throws RuleParserException {
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                JSONObject childObject = children.getJSONObject(i);
                Operation op = null;
                // isNull is true both for an absent key and for an explicit JSON null. Either case
                // stops parsing with 402.
                if (childObject.isNull(RuleParser.LOGICAL_OPERATOR)) {
                    LOGGER.log(Level.INFO, "\"logical_operator\" not given in child rule. Hence parsing is stopped");
                    throw new RuleParserException(402);
                }
                // The child's logical operator (for example "and" or "or") becomes the operation.
                // That operation then reads the child's own condition inside its parse.
                op = Operation.getInstance(childObject.optString(RuleParser.LOGICAL_OPERATOR));
                if (op != null) {
                    // Each child pops the expression built so far as its left operand, so children
                    // fold left to right: A, then (A op1 B), then ((A op1 B) op2 C).
                    op.parse(childObject, stack,validator);
                }
            }
        }
    }

    public void parseChild(JSONArray children,Stack<Expression> stack) throws RuleParserException {
        parseChild(children,stack,null);

    }
    /**
     * Check whether right value is variable
     *
     * @param str JSON string
     * @return True if JSON is variable representation otherwise false
     */
    protected boolean isVariableRepresentation(String str) {
        // "${" counts at any position in the string, not only as a prefix.
        if (str.indexOf(RuleParser.VARIABLE_VALUE_SUFFIX) > -1) {
            return true;
        }
        return false;
    }

    /**
     * Each condition carries a Criteria operator constant, used when building SQL. getCondition is
     * the reverse lookup from constant to condition.
     */
    public enum Conditions {

        IS("is", 0),
        IS_NOT("is not", 1),
        GT("greater than", 5),
        GTE("greater or equal", 4),
        LT("lesser than", 7),
        LTE("lesser or equal", 6),
        BETWEEN("between", 14),
        NOT_BETWEEN("not between", 15),
        SW("starts with", 10),
        EW("ends with", 11),
        LIKE("contains", 12),
        NOTLIKE("not contains", 13),
        IN("in", 8),
        NOTIN("not in", 9);

        final String key;
        final int query_constants;

        Conditions(String key, int constants) {
            this.key = key;
            this.query_constants = constants;
        }

        /**
         * Paired conditions share one class, and a constructor flag selects the alternate form. IN
         * and NOTIN build the same classes as IS and IS_NOT.
         */
        public Operation createNewInstance() {
            switch (this) {
                case IS:
                case IN:
                    return new Equals();
                case IS_NOT:
                case NOTIN:
                    return new NotEquals();
                case BETWEEN:
                case NOT_BETWEEN:
                    return new Between(this == NOT_BETWEEN);
                case SW:
                case EW:
                    return new BeginOrEndsWith(this == EW);
                case LIKE:
                    return new Like();
                case NOTLIKE:
                    return new NotLike();
                case GT:
                case LT:
                    return new GreaterThan(this == LT);
                case GTE:
                case LTE:
                    return new GreaterEqual(this == LTE);
            }
            return null;
        }

        public String getKey() {
            return key;
        }

        public int getQueryConstants() {
            return query_constants;
        }

        /**
         * 2 and 3 are accepted as alternates for LIKE and NOTLIKE, and 9 maps to IS_NOT. Any
         * constant not listed falls back to IS.
         */
        public static Conditions getCondition(int queryCosntans) {
            switch (queryCosntans) {
                case 0:
                    return IS;
                case 1:
                    return IS_NOT;
                case 2:
                case 12:
                    return LIKE;
                case 3:
                case 13:
                    return NOTLIKE;
                case 4:
                    return GTE;
                case 5:
                    return GT;
                case 6:
                    return LTE;
                case 7:
                    return LT;
                case 9:
                    return IS_NOT;
                case 10:
                    return SW;
                case 11:
                    return EW;
                case 14:
                    return BETWEEN;
                case 15:
                    return NOT_BETWEEN;
            }
            return Conditions.IS;
        }

        public static Conditions getConditions(String oper) throws RuleParserException {
            // The symbols "=" and "!=" must match exactly, while word forms are matched
            // case-insensitively. Date wording maps onto the same comparisons: "after" gives GT,
            // "on or before" gives LTE, and "on" gives BETWEEN.
            if (oper.equals("=") || oper.equalsIgnoreCase("EQ") || oper.equalsIgnoreCase("is") || oper.equalsIgnoreCase("in")) {
                return IS;
            } else if (oper.equals("!=") || oper.equalsIgnoreCase("NEQ") || oper.equalsIgnoreCase("is not") || oper.equalsIgnoreCase("not in")) {
                return IS_NOT;
            } else if (oper.equalsIgnoreCase("like") || oper.equalsIgnoreCase("contains")) {
                return LIKE;
            } else if (oper.equalsIgnoreCase("notlike") || oper.equalsIgnoreCase("not contains")) {
                return NOTLIKE;
            } else if (oper.equalsIgnoreCase(GT.key) || oper.equalsIgnoreCase("gt") || oper.equalsIgnoreCase("after")) {
                return GT;
            } else if (oper.equalsIgnoreCase(LT.key) || oper.equalsIgnoreCase("lt") || oper.equalsIgnoreCase("before")) {
                return LT;
            } else if (oper.equalsIgnoreCase(GTE.key) || oper.equalsIgnoreCase("gte") || oper.equalsIgnoreCase("on or after")) {
                return GTE;
            } else if (oper.equalsIgnoreCase(LTE.key) || oper.equalsIgnoreCase("lte") || oper.equalsIgnoreCase("on or before")) {
                return LTE;
            } else if (oper.equalsIgnoreCase(BETWEEN.key) || oper.equalsIgnoreCase("on")) {
                return BETWEEN;
            } else if (oper.equalsIgnoreCase(NOT_BETWEEN.key) || oper.equalsIgnoreCase("not on")) {
                return NOT_BETWEEN;
            } else if (oper.equalsIgnoreCase(SW.key)) {
                return SW;
            } else if (oper.equalsIgnoreCase(EW.key)) {
                return EW;
            }
            // As a last resort, enum constant names such as "NOTIN" are accepted regardless of
            // case. Any other text fails with 403.
            try {
                return Conditions.valueOf(oper.toUpperCase());
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "invalid condition given ,condition:" + oper);
                throw new RuleParserException(403);
            }
        }
    }

    /**
     * Returns the respective Operation for the given string
     *
     * @param oper Operation string should be an allowed symbol of Operation
     * @return Respective Operation
     */

    public static Operation getInstance(String oper) throws RuleParserException {
        if (oper != null) {
            // "and", "or" and "are" are checked before the condition table. "are" yields Equals
            // with its are flag set.
            oper = oper.trim();
            if (oper.equalsIgnoreCase("and")) {
                return new And();
            } else if (oper.equalsIgnoreCase("or")) {
                return new Or();
            } else if (oper.equalsIgnoreCase("are")) {
                return new Equals(true);
            }
            return Conditions.getConditions(oper).createNewInstance();
        }
        // A null operator string returns null instead of throwing, and callers skip a null
        // operation.
        return null;
    }

    /**
     * Returns the left operand of the Expression
     *
     * @return Left operand of {@link Expression}
     */
    public Expression getLeftOperand() {
        return leftOperand;
    }

    /**
     * Returns the right operand of the Expression
     *
     * @return Right operand of {@link Expression}
     */
    public Expression getRightOperand() {
        return rightOperand;
    }

}
