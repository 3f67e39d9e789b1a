/*
 * Stand-in for the maker's data platform (persistence): the value of a generated key column of a
 * new Row until the row is written; rows that copy it (foreign keys) get the key written with it.
 */
package com.adventnet.persistence.internal;

public class UniqueValueHolder implements java.io.Serializable {
    private final String tableName;
    private final String columnName;
    private Object value;

    public UniqueValueHolder(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    /** The generated value, or null while the row is not written yet. */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : tableName + ":" + columnName + ":<generated>";
    }
}
