/*
 * Turns JSON rule criteria into Expression trees, and builds or merges those JSON criteria
 * objects. Parsing starts from a node's condition key, which picks an Operation that parses the
 * node onto a stack. A node's children are parsed on their own and joined to it, and a JSON array
 * of nodes is folded using each later node's logical_operator. On the building side, a field,
 * value and numeric operator become a criteria object, and combine either merges two criteria into
 * one values list or attaches the right one as a child of the left.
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
    public static final String DISPLAYVALUE = "displayvalue";
    public static final String EMPTY_VALUE = "";    
    public static final String CHILDRENS = "children";
    public static final String CONDITION = "condition";
    public static final String VALUES = "values";
    public static final String VARIABLE_VALUE_SUFFIX = "${";
    
    /**
     * op.parse must leave the node's own expression on the stack, because the result is popped
     * from it. When the node has children, parseChild parses them into a separate stack and
     * returns the Operation that joins them. That Operation's left operand becomes this node's
     * expression and its right operand the parsed children, so the children sit beside the node
     * rather than inside it.
     */
    public static Expression fromJSONObject(JSONObject obj, RuleValidator validator) throws RuleParserException {
        Stack<Expression> stack = new Stack();
        Operation op = Operation.getInstance(obj.optString("condition"));
        if(op != null ) {
            op.parse(obj, stack, validator);
            if(obj.has(CHILDRENS)) {
                Stack<Expression> childExpression = new Stack();
                Operation childOperator = op.parseChild(obj.getJSONArray(CHILDRENS), childExpression, validator);
                childOperator.leftOperand = stack.pop();
                childOperator.rightOperand = childExpression.pop();
                return childOperator;
            }
        }
        
        return stack.pop();
    }
    
    /**
     * Form without a validator: a RuleParserException is logged and null is returned instead of
     * thrown, so callers must check for null.
     */
    public static Expression fromJSONObject(JSONObject obj) {
        Expression exp = null;
        try {
            exp = fromJSONObject(obj, null);
        } catch (RuleParserException ex) {
            LOGGER.severe(ex.getMessage());
        }
        return exp;
    }
    
    /**
     * Same log-and-return-null handling as fromJSONObject(JSONObject), with no validator.
     */
    public static Rule getRule(JSONObject obj) {
        Rule rule = null;
        try {
            rule = getRule(obj, null);
        } catch (RuleParserException ex) {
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
        } catch (RuleParserException ex) {
            LOGGER.severe(ex.getMessage());
        }
        return rule;
    }
    
    /**
     * Folds the array from left to right. The first element starts the expression, and each later
     * element's logical_operator names the Operation that joins everything so far with that
     * element, so [A, B with or, C with and] gives and(or(A, B), C). The first element's
     * logical_operator is never read, and an empty array hands a null expression to the builder.
     */
    public static Rule getRule(JSONArray arr, RuleValidator validator) throws RuleParserException {
        Expression exp = null;
        for(int i=0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            Expression exp1 = fromJSONObject(obj, validator);
            if(exp == null) {
                exp = exp1;
            }
            else {
                Operation op = Operation.getInstance(obj.optString(LOGICAL_OPERATOR));
                op.leftOperand = exp;
                op.rightOperand = exp1;
                exp = op;
            }
        }
        return new Rule.Builder().withExpression(exp).build();
    }
    
    /**
     * Builds a criteria object with field, values and condition keys. The numeric operator is
     * mapped to its condition key, and the value is normalised by convertArrayObject. A null value
     * is stored as JSONObject.NULL so that the values key is still present.
     */
    public static JSONObject getCriteriaObject(String fieldName, Object value, int operator){
        
        JSONObject toRet = new JSONObject();
        toRet.put(FIELD, fieldName);
        value = convertArrayObject(value);
        toRet.put(VALUES, value != null ? value : JSONObject.NULL);
        toRet.put(CONDITION, Operation.Conditions.getCondition(operator).getKey());
        return toRet;
    }
    
    /**
     * Object arrays come back unchanged, while primitive arrays become Object arrays of their
     * elements' strings, so int[]{1, 2} becomes {"1", "2"}. A single value whose text starts with
     * "${" stays one string; any other value is wrapped, so 5 becomes String[]{"5"}. Null is
     * returned as null.
     */
    private static Object convertArrayObject(Object val) {
        if(val !=null && val.getClass().isArray()) {
            if(val instanceof Object[]) {
                return val;
            }
            else {               
                int siz = Array.getLength(val);
                Object[] toRet = new Object[siz];
                for(int i=0; i<siz; i++) {
                    toRet[i] = Array.get(val, i).toString();
                }
                val = toRet;
            }
        }
        else if(val != null) {
            if(val.toString().startsWith(VARIABLE_VALUE_SUFFIX)) {
                val = val.toString();
            }
            else {
                val = new String[]{val.toString()};
            }
        }
        return val;
    }
    
    // Only conditions whose values can be joined into one list without changing the meaning may be merged
    private static boolean canbeMerged(String operator, String comp) {
        // Under AND only the negative matches merge, as x not like a AND x not like b means x
        // matches neither. Any other comp is treated as OR, where LIKE, IS, SW and EW merge
        // because a match on either value can be kept as one list.
        if (comp.equalsIgnoreCase("AND")) {
            if(!operator.equals(Operation.Conditions.NOTLIKE.key) && !operator.equals(Operation.Conditions.IS_NOT.key)) {
                return false;
            }
        }
        else if(!operator.equals(Operation.Conditions.LIKE.key) && !operator.equals(Operation.Conditions.IS.key)
                                                && !operator.equals(Operation.Conditions.SW.key) && !operator.equals(Operation.Conditions.EW.key)) {
            return false;
        }
        return true;
    }
    
    /**
     * Reads the values key first and falls back to the single value key. It returns null when
     * neither key is present, while an explicit JSON null comes back as JSONObject.NULL.
     */
    public static Object getValueFromRule(JSONObject rule) {
        Object toRet = rule.opt(VALUES);
        if(toRet == null) {
            toRet = rule.opt(VALUE);
        }
        return toRet;
    }
    
    /**
     * Requires the same field and condition, no children on either side, a non-null value on both
     * sides, and a condition that comp allows to merge. getString throws a JSONException if left
     * has no field.
     */
    private static boolean canBeMerged(JSONObject left, JSONObject right, String comp) {
        return left.getString(FIELD).equals(right.get(FIELD))
                                            && !left.has(CHILDRENS) && !right.has(CHILDRENS)
                                            && left.get(CONDITION).equals(right.get(CONDITION))
                                            && getValueFromRule(left) != null && !JSONObject.NULL.equals(getValueFromRule(left))
                                            && getValueFromRule(right) != null && !JSONObject.NULL.equals(getValueFromRule(right))
                                            && canbeMerged(left.getString(CONDITION), comp);
    }
    
    /**
     * Changes and returns left, unless one side is null, in which case the other side is returned
     * as it is. For mergeable criteria the values are joined into left's values key, so values
     * {"a"} combined with value "b" gives {"a", "b"}.
     */
    public static JSONObject combine(JSONObject left, JSONObject right, String comp) {
        if(left == null) {
            return right;
        }
        else if(right == null) {
            return left;
        }
        if(canBeMerged(left, right, comp)) {
            Object lval = getValueFromRule(left);
            Object rval = getValueFromRule(right);
            Object [] larr = null;
            Object [] rarr = null;
            if(lval.getClass().isArray()) {
                larr = (Object[])convertArrayObject(lval);
            }
            else {
                larr = new Object[] { lval };
            }
            if(rval.getClass().isArray()) {
                rarr = (Object[])convertArrayObject(rval);
            }
            else {
                rarr = new Object[]{ rval } ;
            }
            Object[] val = new Object[larr.length+rarr.length];
            System.arraycopy(larr, 0, val, 0, larr.length);
            System.arraycopy(rarr, 0, val, larr.length, rarr.length);
            return left.put(VALUES, val);
        }
        
        // Otherwise right is tagged with comp as its logical_operator and appended to left's
        // children, which fromJSONObject later parses and joins to left.
        JSONArray arr = left.optJSONArray(CHILDRENS);
        if(arr == null) {
            arr = new JSONArray();
        }        
        right.put(LOGICAL_OPERATOR, comp);
        arr.put(right);
        left.put(CHILDRENS, arr);
        return left;
    }
    
    /**
     * Builds a binary And or Or over the two expressions, with no validation.
     */
    public static Expression combine(Expression left, Expression right, boolean andCond) {
        Operation toRet = andCond ? new And() : new Or();
        toRet.leftOperand = left;
        toRet.rightOperand = right;
        return toRet;
    }
    
    /**
     * Parses a sample criterion with two children and prints the resulting expression.
     */
    public static void main(String[] args) {
        JSONObject r =  new JSONObject("{field:\"${old.solution.status}\", value:\"${new.solution.status}\",condition:\"NEQ\", children:[{field:\"${old.solution.status.name}\", value:[\"Approved\",\"Rejected\"],condition:\"EQ\",logical_operator:\"and\"},{field:\"${old.solution.status.id}\", value:\"123\",condition:\"EQ\",logical_operator:\"or\"}]  }");
        Expression exp1 = fromJSONObject(r);
        System.out.println(exp1);
    }
}
