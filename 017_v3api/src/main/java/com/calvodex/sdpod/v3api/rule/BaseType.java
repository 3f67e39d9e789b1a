/*
 * A rule operand value paired with its Java class. getBaseType turns JSON values, arrays and
 * strings into typed instances. Strings starting with "$(" become placeholders that getValue
 * resolves later through the API interface. The comparison methods all funnel into matches, which
 * takes a numeric code, handles null, date, array and JSON-object values, and falls back to
 * compareTo for ordering. The flags isDateTime, isSequenceNumber and caseSensitive are set from
 * outside and change how matches reads values.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BaseType<T> implements Expression, Comparable<BaseType> {

    protected Field field;
    protected static final Logger LOGGER = Logger.getLogger(BaseType.class.getName());
    protected T value;
    protected Class<T> type;
    public boolean isDateTime = false;
    public boolean isSequenceNumber = false;
    /** The value of a field that the record keeps in memory only (FieldType.MEMORY), not in a column. */
    public boolean isMemoryField = false;
    public boolean preDefined = false;
    /**
     * Set by equals(Object, boolean) and kept afterwards, so it also affects later plain equals
     * calls on this instance.
     */
    public boolean caseSensitive = false;

    public BaseType(T value, Class<T> type) {
        this.value = value;
        this.type = type;
    }

    /**
     * A placeholder is resolved on every call and the result is passed through getBaseType again,
     * so the returned value has the resolved type, such as a Long or a JSONObject. For date and
     * datetime fields the field is not passed to the resolver. A resolving error is logged and
     * gives null.
     */
    public T getValue() {
        if (preDefined) {
            try {
                if (field != null && (FieldType.DATE.equals(field.getFieldType()) || FieldType.DATETIME.equals(field.getFieldType()))) {
                    return (T) BaseType.getBaseType(ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue(String.valueOf(value), null, null)).getValue();
                } else {
                    return (T) BaseType.getBaseType(ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue(String.valueOf(value), field, null)).getValue();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception in getting replace value for placeholder");
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                return null;
            }
        }
        return value;
    }

    /**
     * The value to search the given field with: a placeholder is resolved for that field, as
     * getValue resolves it for the rule's own field.
     */
    public Object getValueByFieldType(Field searchField, int comparator) {
        if (!preDefined) {
            return value;
        }
        Field ruleField = this.field;
        this.field = searchField;
        try {
            return getValue();
        } finally {
            this.field = ruleField;
        }
    }

    public Class<T> getType() {
        return this.type;
    }

    /**
     * An empty array counts as null, just as a missing value does.
     */
    public boolean isNull() {
        if (value == null) {
            return true;
        }
        if (value instanceof BaseType[]) {
            return ((BaseType[]) value).length == 0;
        }
        return false;
    }

    public boolean interpret(VariableHolder bindings) {
        return true;
    }

    /**
     * Returns the BaseType Instance based on the data type of objects
     *
     * @param obj
     * @param field
     */
    static public BaseType<?> getBaseType(Object obj, Field field) {
        // Both Java null and JSONObject.NULL become an Object-typed instance with a null value,
        // which isNull reports as true.
        if (obj == null || obj == org.json.JSONObject.NULL) {
            return new BaseType<Object>(null, Object.class);
        }
        if (obj instanceof JSONObject) {
            return new BaseType<JSONObject>((JSONObject) obj, JSONObject.class);
        } else if (obj instanceof JSONArray) {
            JSONArray arr = (JSONArray) obj;
            BaseType[] val = new BaseType[arr.length()];
            for (int i = 0; i < val.length; i++) {
                val[i] = getBaseType(arr.get(i), field);
            }
            // A one-element array collapses to its single element. For example, [5] becomes a Long
            // 5, while [1,10] stays an array of two instances, which is the form between expects.
            if (val.length == 1) {
                return val[0];
            } else {
                return new BaseType(val, BaseType.class);
            }
        } else if (obj.getClass().isArray()) {
            int siz = Array.getLength(obj);
            BaseType[] toRet = new BaseType[siz];
            for (int i = 0; i < siz; i++) {
                toRet[i] = getBaseType(Array.get(obj, i), field);
            }
            if (toRet.length == 1) {
                return toRet[0];
            } else {
                return new BaseType(toRet, BaseType.class);
            }
        } else {
            // Other objects are classified by their string form. Only the exact lowercase "true"
            // and "false" become Booleans.
            String string = obj.toString();
            if ("true".equals(string) || "false".equals(string)) {
                return new BaseType<Boolean>(Boolean.valueOf(string), Boolean.class);
            } else if (NumberUtils.isNumber(string)) {
                try {
                    // A number containing "." becomes a Double and any other number a Long. A
                    // numeric string that Long.parseLong rejects, such as "99999999999999999999",
                    // is kept as a String.
                    if (string.contains(".")) {
                        return new BaseType<Double>(Double.parseDouble(string), Double.class);
                    }
                    return new BaseType<Long>(Long.parseLong(string), Long.class);
                } catch (java.lang.NumberFormatException nfe) {
                    return new BaseType<String>(string, String.class);
                }
            } else if (string.startsWith("{") && string.endsWith("}")) {
                try {
                    return new BaseType<JSONObject>(new JSONObject(string), JSONObject.class);
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, "given string is not in json format so treated its as string itslef.");
                    return new BaseType<String>(string, String.class);
                }
            } else {
                BaseType bt = null;
                // A "$(" string is kept raw, with the field it belongs to, and is only resolved
                // when getValue runs.
                if (string.startsWith("$(")) {
                    bt = new BaseType(string, BaseType.class);
                    bt.field = field;
                    bt.preDefined = true;
                } else {
                    bt = (BaseType) new BaseType<String>(string, String.class);
                }
                return bt;
            }
        }
    }

    static public BaseType<?> getBaseType(Object obj) {
        return getBaseType(obj, null);
    }

    public boolean equals(Object obj, boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
        return equals(obj);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality goes through matches with code 0, which falls into the switch's default case.
        if (obj instanceof BaseType) {
            return matches((BaseType) obj, 0);
        } else {
            return false;
        }
    }

    public boolean startsWith(BaseType obj) {
        return matches(obj, 10);
    }

    public boolean endsWith(BaseType obj) {
        return matches(obj, 11);
    }

    public boolean contains(BaseType obj) {
        return matches(obj, 12);
    }

    public boolean between(BaseType obj) {
        return matches(obj, 14);
    }

    public boolean greaterThan(BaseType obj) {
        return matches(obj, 5);
    }

    public boolean lessThan(BaseType obj) {
        return matches(obj, 7);
    }

    public boolean greaterEqual(BaseType obj) {
        return matches(obj, 4);
    }

    public boolean lessEqual(BaseType obj) {
        return matches(obj, 6);
    }

    /**
     * @param toFind - criteria value to match with this
     * @param compare - type of comparison to match (4 &gt;=, 5 &gt;, 6 &lt;=, 7 &lt;, 10 starts with,
     *                11 ends with, 12 contains, 14 between, anything else equality)
     */
    private boolean matches(BaseType toFind, int compare) {
        if (toFind == null) {
            return false;
        }
        if (toFind.isNull() && this.isNull()) {
            return true;
        } else if (this.isNull() || toFind.isNull()) {
            return false;
        }

        Object curVal = toFind.getValue();
        Object val = this.getValue();
        if (this.isDateTime && val instanceof JSONObject) {
            val = ((JSONObject) val).optLong("value");
        }
        if (this.isDateTime && curVal instanceof JSONObject) {
            curVal = ((JSONObject) curVal).optLong("value");
        }
        if (this.isSequenceNumber && val instanceof JSONObject) {
            val = ((JSONObject) val).getLong("value");
        }

        // An array on the search side is a range or a list. For between, the first element is the
        // lower bound and the second the upper, both inclusive: 5 against [1,10] gives 5>=1 and
        // 5<=10, so true.
        if (curVal instanceof BaseType[]) {
            BaseType tarr[] = (BaseType[]) curVal;
            if (14 == compare) {
                return matches(tarr[0], 4) && matches(tarr[1], 6);
            } else {
                // For date ranges, > and <= test against the upper bound and >= and < against the
                // lower bound. Any other code checks that the value lies inside the range.
                if (this.isDateTime) {
                    switch (compare) {
                        case 4:
                            return matches(tarr[0], 4);
                        case 5:
                            return matches(tarr[1], 5);
                        case 6:
                            return matches(tarr[1], 6);
                        case 7:
                            return matches(tarr[0], 7);
                        default:
                            return matches(tarr[0], 4) && matches(tarr[1], 6);
                    }
                } else {
                    // A non-date list matches when this value matches any element.
                    return matchesInArray(tarr, this, compare);
                }
            }

        } else if (val instanceof BaseType[]) {
            BaseType[] b1 = (BaseType[]) val;
            for (BaseType v : (BaseType[]) b1) {
                if (v.matches(toFind, compare)) {
                    return true;
                }
            }
            return false;
        } else {
            switch (compare) {
                case 12:
                    // Contains compares the string forms in lower case, so "Printer" contains
                    // "PRINT".
                    return val.toString().toLowerCase().indexOf(curVal.toString().toLowerCase()) > -1;
                default:
                    // Two JSON objects are equal by "id" when both ids are positive. Otherwise
                    // every key they share must hold equal values, and objects with no shared key
                    // do not match.
                    if (curVal != null && curVal != org.json.JSONObject.NULL && curVal instanceof JSONObject && val != null && val != org.json.JSONObject.NULL && val instanceof JSONObject) {
                        Long curID = ((JSONObject) curVal).optLong("id");
                        Long valID = ((JSONObject) val).optLong("id");
                        if (curID != null && curID > 0 && valID != null && valID > 0) {
                            return curID.equals(valID);
                        }
                        Set<String> curValKeys = ((JSONObject) curVal).keySet();
                        Set<String> valKeys = ((JSONObject) val).keySet();
                        Set<String> commonKeys = new HashSet<String>();
                        for (String temp : curValKeys) {
                            if (valKeys.contains(temp)) {
                                commonKeys.add(temp);
                            }
                        }
                        boolean eq = false;
                        for (String commonKey : commonKeys) {
                            eq = (((JSONObject) curVal).opt(commonKey).equals(((JSONObject) val).opt(commonKey)));
                            if (!eq) {
                                return false;
                            }
                        }
                        return eq;
                    } else {
                        // Strings compare ignoring case unless caseSensitive is set. Other types
                        // use equals, so a Long 5 does not equal a Double 5.0 here.
                        if (curVal instanceof String && val instanceof String && !caseSensitive) {
                            return ((String) curVal).equalsIgnoreCase((String) val);
                        }
                        return curVal.equals(val);
                    }
                case 10:
                    // Starts-with and ends-with compare the string forms with case kept.
                    return val.toString().startsWith(curVal.toString());
                case 11:
                    return val.toString().endsWith(curVal.toString());
                case 5:
                    return compareTo(val, curVal) > 0;
                case 4:
                    return compareTo(val, curVal) >= 0;
                case 7:
                    return compareTo(val, curVal) < 0;
                case 6:
                    return compareTo(val, curVal) <= 0;
            }
        }

    }

    private boolean matchesInArray(BaseType[] arr, BaseType toFind, int toSearch) {
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                if (toFind.matches(arr[i], toSearch)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo(BaseType o) {
        return compareTo(value, o.getValue());
    }

    /**
     * When exactly one side is a Double, the other side is read as a Number and rounded to 5
     * decimals HALF_UP before comparing. For example, 2.5 against Long 3 compares 2.5 with 3.0 and
     * gives -1. The second branch compares from the right side and flips the sign. A left value
     * that is not Comparable counts as equal.
     */
    private int compareTo(Object lvalue, Object rvalue) {
        if (lvalue instanceof Comparable) {
            if (lvalue instanceof Double && !(rvalue instanceof Double)) {
                Double d = ((Number) rvalue).doubleValue();
                d = BigDecimal.valueOf(d).setScale(5, RoundingMode.HALF_UP).doubleValue();
                return ((Comparable) lvalue).compareTo(d);
            }

            if (rvalue instanceof Double && !(lvalue instanceof Double)) {
                Double d = ((Number) lvalue).doubleValue();
                d = BigDecimal.valueOf(d).setScale(5, RoundingMode.HALF_UP).doubleValue();
                int compare = ((Comparable) rvalue).compareTo(d);
                return compare < 0 ? 1 : compare > 0 ? -1 : 0;
            }

            return ((Comparable) lvalue).compareTo(rvalue);
        }
        return 0;
    }

    /**
     * Array values are printed with a comma after each element, so two elements 1 and 2 print as
     * "[1,2,]".
     */
    public String toString() {
        Object o = this.getValue();
        if (o != null && o.getClass().isArray()) {
            StringBuffer sb = new StringBuffer("[");
            for (int i = 0; i < Array.getLength(o); i++) {
                sb.append(Array.get(o, i));
                sb.append(",");
            }
            sb.append("]");
            return sb.toString();
        }
        return String.valueOf(o);
    }
}
