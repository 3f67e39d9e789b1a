/*
 * Turns JSON rule objects into Expression trees and Rule objects, and builds and merges JSON
 * criteria objects. fromJSONObject asks Operation.getInstance for the top object's condition, lets
 * that operation parse itself onto a Stack, then parses each child onto the same stack, so the
 * single entry left on top is the root expression. The getRule overloads wrap that root in a Rule;
 * the array form joins separately parsed objects. The combine methods join two rules, either as
 * JSON (merging values or appending a child) or as And/Or nodes.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import java.lang.reflect.Array;
import java.util.Stack;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleParser {

    protected static final Logger LOGGER = Logger.getLogger(RuleParser.class.getName());

    public static final String FIELD = "field";
    public static final String LOGICAL_OPERATOR = "logical_operator";
    public static final String VALUE = "value";
    public static final String DISPLAYVALUE="displayvalue";
    public static final String EMPTY_VALUE = "";
    public static final String CHILDRENS = "children";
    public static final String CONDITION = "condition";
    public static final String VALUES = "values";
    /**
     * Any value string containing this marker is parsed as a Variable reference rather than a
     * literal, for example "${new.solution.status}".
     */
    public static final String VARIABLE_VALUE_SUFFIX = "${";

    public static Expression fromJSONObject(JSONObject obj, RuleValidator validator) throws RuleParserException {
        Stack<Expression> stack = new Stack<>();
        Operation op = Operation.getInstance(obj.optString(CONDITION));
        if (op != null) {
            op.parse(obj, stack, validator);
            if (obj.has(CHILDRENS)) {
                // Children are parsed in order against the shared stack; Or.parse pops the
                // expression built so far as its left operand and pushes itself, so each child
                // wraps everything before it and the tree nests to the left.
                op.parseChild(obj.getJSONArray(CHILDRENS), stack, validator);
            }
        }
        return stack.pop();
    }

    /**
     * Unlike the validator overload, parse errors here are logged and the result is null.
     */
    public static Expression fromJSONObject(JSONObject obj) {
        Expression exp=null;
        try {
            exp = fromJSONObject(obj, null);
        }
        catch (RuleParserException ex) {
            LOGGER.severe(ex.getMessage());
        }
        return exp;
    }

    public static Rule getRule(JSONObject obj) {
        Rule rule=null;
        try {
            rule = getRule(obj, null);
        }
        catch (RuleParserException ex) {
            LOGGER.severe(ex.getMessage());
        }
        return rule;
    }

    public static Rule getRule(JSONObject obj, RuleValidator validator) throws RuleParserException {
        return new Rule.Builder().withExpression(fromJSONObject(obj, validator)).build();
    }

    public static Rule getRule(JSONArray arr) {
        Rule rule = null;
        try {
            rule = getRule(arr, null);
        }
        catch (RuleParserException ex) {
            LOGGER.severe(ex.getMessage());
        }
        return rule;
    }

    /**
     * Each element is parsed on its own; from the second on, its logical_operator joins it to the
     * accumulated result, so [a, b (or), c (and)] becomes And(Or(a, b), c). An empty array builds
     * a Rule with a null expression.
     */
    public static Rule getRule(JSONArray arr, RuleValidator validator) throws RuleParserException {
        Expression exp = null;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            Expression exp1 = fromJSONObject(obj, validator);
            if (exp == null) {
                exp = exp1;
            } else {
                Operation op = Operation.getInstance(obj.optString(LOGICAL_OPERATOR));
                op.leftOperand = exp;
                op.rightOperand = exp1;
                exp = op;
            }
        }
        return new Rule.Builder().withExpression(exp).build();
    }

    public static JSONObject getCriteriaObject(String fieldName, Object value, int operator) {
        JSONObject toRet = new JSONObject();
        toRet.put(FIELD, fieldName);
        toRet.put(VALUES, convertArrayObject(value));
        // The numeric operator is mapped back to a condition key, for example 5 gives "greater
        // than"; a number with no case, such as 8, falls back to "is".
        toRet.put(CONDITION, Operation.Conditions.getCondition(operator).getKey());
        return toRet;
    }

    /**
     * Normalises values for the VALUES key: an Object[] is returned as is, a primitive array such
     * as int[]{1, 2} becomes Object[]{"1", "2"}, a scalar starting with "${" stays a single
     * string, any other scalar such as 7 becomes String[]{"7"}, and null stays null.
     */
    private static Object convertArrayObject(Object val) {
        if (val != null && val.getClass().isArray()) {
            if (val instanceof Object[]) {
                return val;
            }
            int siz = Array.getLength(val);
            Object[] toRet = new Object[siz];
            for (int i = 0; i < siz; i++) {
                toRet[i] = Array.get(val, i).toString();
            }
            val = toRet;
        } else {
            if (val != null) {
                if(val.toString().startsWith(RuleParser.VARIABLE_VALUE_SUFFIX)){
                    val=val.toString();
                }
                else {
                    val = new String[]{val.toString()};
                }
            }
        }
        return val;
    }

    /**
     * Returns the comparing field value
     *
     * @param rule JSON Object to be parsed
     * @return Comparing field value
     */
    private static Object getValueFromRule(JSONObject rule) {
        Object toRet = rule.opt(RuleParser.VALUES);
        if (toRet == null) {
            toRet = rule.opt(RuleParser.VALUE);
        }
        return toRet;
    }

    private static boolean canbeMerged(String operator, String comp) {
        // " AND ".trim() is just "AND". Under AND only negative conditions merge, since x != a AND
        // x != b means x is in neither value; under any other comparator the positive conditions
        // merge, since an OR of matches is a match on any listed value.
        if (comp.equalsIgnoreCase(" AND ".trim())) {
            if (operator.equals(Operation.Conditions.NOTLIKE.key) || operator.equals(Operation.Conditions.IS_NOT.key)) {
                return true;
            }
            return false;
        } else {
            if (operator.equals(Operation.Conditions.LIKE.key) || operator.equals(Operation.Conditions.IS.key) || operator.equals(Operation.Conditions.SW.key) || operator.equals(Operation.Conditions.EW.key)) {
                return true;
            }
            return false;
        }
    }

    private static boolean canBeMerged(JSONObject left, JSONObject right, String comp) {
        // Merging needs the same field and condition on both sides and no children on either,
        // otherwise the merged value list would lose structure.
        return left.getString(FIELD).equals(right.get(FIELD)) && !left.has(CHILDRENS) && !right.has(CHILDRENS) && left.get(CONDITION).equals(right.get(CONDITION)) && canbeMerged(left.getString(CONDITION), comp);
    }

    public static JSONObject combine(JSONObject left, JSONObject right, String comp) {
        if(left==null){
            return right;
        }
        if(right==null){
            return left;
        }
        // Merging concatenates both value lists onto left's VALUES, for example ["a"] and "b" give
        // ["a", "b"]; otherwise right is tagged with comp and appended to left's children. Both
        // paths change and return left.
        if (canBeMerged(left, right, comp)) {
            Object lval = getValueFromRule(left);
            Object rval = getValueFromRule(right);
            Object larr[] = null, rarr[] = null;
            if (lval.getClass().isArray()) {
                larr = (Object[]) convertArrayObject(lval);
            } else {
                larr = new Object[]{lval};
            }
            if (rval.getClass().isArray()) {
                rarr = (Object[]) convertArrayObject(rval);
            } else {
                rarr = new Object[]{rval};
            }
            Object[] val = new Object[larr.length + rarr.length];
            System.arraycopy(larr, 0, val, 0, larr.length);
            System.arraycopy(rarr, 0, val, larr.length, rarr.length);
            return left.put(VALUES, val);
        } else {
            JSONArray arr = left.optJSONArray(CHILDRENS);
            if (arr == null) {
                arr = new JSONArray();
            }
            right.put(LOGICAL_OPERATOR, comp);
            arr.put(right);
            left.put(CHILDRENS, arr);
            return left;
        }
    }


    /**
     * The given expressions become the operands directly; nothing is copied.
     */
    public static Expression combine(Expression left, Expression right, boolean andCond) {
        Operation toRet = (andCond ? new And() : new Or());
        toRet.leftOperand = left;
        toRet.rightOperand = right;
        return toRet;
    }

    public static void main(String[] args) {
        JSONObject r = new JSONObject("{field:\"${old.solution.status}\", value:\"${new.solution.status}\",condition:\"NEQ\", children:[{field:\"${old.solution.status.name}\", value:[\"Approved\",\"Rejected\"],condition:\"EQ\",comparator:\"and\"},{field:\"${old.solution.status.id}\", value:\"123\",condition:\"EQ\",comparator:\"or\"}]  }");
        Expression exp1 = fromJSONObject(r);
        System.out.println(exp1);
    }
}
