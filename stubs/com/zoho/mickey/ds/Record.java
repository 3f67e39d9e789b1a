/*
 * Stand-in for the maker's data platform (record reader): one row of a query's result, its values by column name
 * (the select column's alias where it has one); a number column without a value reads as 0.
 */
package com.zoho.mickey.ds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Record {

    private final Map<String, Object> values;

    Record(Map<String, Object> values) {
        this.values = values;
    }

    public List<String> getColumnNames() {
        return new ArrayList<>(values.keySet());
    }

    public long getLong(String columnName) {
        Object value = values.get(columnName);
        return value == null ? 0L : ((Number) value).longValue();
    }

    /** A column without a value reads as false. */
    public boolean getBoolean(String columnName) {
        Object value = values.get(columnName);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    /** The column's value as text; null when it has none. */
    public String getString(String columnName) {
        Object value = values.get(columnName);
        return value == null ? null : value.toString();
    }

    /** The column's value as a Long; null when it has none. */
    public Long getAsLong(String columnName) {
        Object value = values.get(columnName);
        return value == null ? null : ((Number) value).longValue();
    }
}
