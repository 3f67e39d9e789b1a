/*
 * Stand-in for the maker's data platform (query API): a WHERE condition. A leaf compares a column
 * with a value (or another column, or a sub-query), by a comparator of QueryConstants; leaves
 * combine with and/or and may be negated. RelationalAPI turns it into SQL with parameters.
 */
package com.adventnet.ds.query;

public class Criteria implements QueryConstants, Cloneable, java.io.Serializable {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;
    private String operator;
    private boolean negate;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this(column, value, comparator);
        this.caseSensitive = caseSensitive;
    }

    /** A condition on a column alone, e.g. NOT_EXISTS on the DerivedColumn of a sub-query. */
    public Criteria(Column column, int comparator) {
        this(column, null, comparator);
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, " AND ", other);
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, " OR ", other);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
        return and(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria or(Column column, Object value, int comparator, boolean caseSensitive) {
        return or(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    /** The same condition, negated (NOT). */
    public Criteria negate() {
        Criteria c = (Criteria) clone();
        c.negate = !negate;
        return c;
    }

    public boolean isNegate() {
        return negate;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    /** " AND " or " OR " for a combined criteria, null for a leaf. */
    public String getOperator() {
        return operator;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Criteria && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        String s = operator != null ? "(" + left + operator + right + ")"
                : "(" + column + " " + comparator + " " + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value) + ")";
        return negate ? "NOT" + s : s;
    }
}
