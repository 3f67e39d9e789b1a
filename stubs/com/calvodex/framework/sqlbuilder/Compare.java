/*
 * Stand-in for the maker's repository framework (com.calvodex.framework, not served by any
 * registry): a condition of a module's list on a column by its API name, with a value and a
 * comparator (the data layer's QueryConstants: 0 equal, 2 like, 7 less than, 8 in, 9 not in, ...),
 * joined to others by and / or; the framework's query generator turns it into the list's criteria.
 */
package com.calvodex.framework.sqlbuilder;

public class Compare {

    private final String column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final String operator;
    private final Compare left;
    private final Compare right;

    public Compare(String column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Compare(String column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.operator = null;
        this.left = null;
        this.right = null;
    }

    private Compare(String operator, Compare left, Compare right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Compare and(Compare other) {
        return new Compare("AND", this, other);
    }

    public Compare and(String column, Object value, int comparator) {
        return and(new Compare(column, value, comparator));
    }

    public Compare and(String column, Object value, int comparator, boolean caseSensitive) {
        return and(new Compare(column, value, comparator, caseSensitive));
    }

    public Compare or(Compare other) {
        return new Compare("OR", this, other);
    }

    public Compare or(String column, Object value, int comparator) {
        return or(new Compare(column, value, comparator));
    }

    public Compare or(String column, Object value, int comparator, boolean caseSensitive) {
        return or(new Compare(column, value, comparator, caseSensitive));
    }

    /** The field's API name, null for an and / or of two conditions. */
    public String getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /** "AND" or "OR" for a pair of conditions, null for a single one. */
    public String getOperator() {
        return operator;
    }

    public Compare getLeft() {
        return left;
    }

    public Compare getRight() {
        return right;
    }
}
