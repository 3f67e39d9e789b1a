/*
 * Stand-in for the maker's data platform (query API): the rows of a query run by RelationalAPI,
 * over a JDBC ResultSet; column indexes are 1-based, names are matched ignoring case.
 */
package com.adventnet.ds.query;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable {
    private final ResultSet resultSet;
    private final Statement statement;
    private final Query query;
    private final ResultSetAdapter adapter = new ResultSetAdapter();

    public DataSet(ResultSet resultSet, Statement statement) {
        this(resultSet, statement, null);
    }

    public DataSet(ResultSet resultSet, Statement statement, Query query) {
        this.resultSet = resultSet;
        this.statement = statement;
        this.query = query;
    }

    /** The query whose rows these are; none for a query given as SQL text. */
    public Query getSelectQuery() {
        return query;
    }

    public ResultSetAdapter getResultSetAdapter() {
        return adapter;
    }

    /** How the rows are read: whether the query's range was already applied (this stand-in's SQL always applies it). */
    public static class ResultSetAdapter {
        private boolean rangeHandled = true;

        public void setRangeHandled(boolean rangeHandled) {
            this.rangeHandled = rangeHandled;
        }
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public int getColumnCount() throws SQLException {
        return resultSet.getMetaData().getColumnCount();
    }

    public String getColumnName(int index) throws SQLException {
        return resultSet.getMetaData().getColumnLabel(index);
    }

    public int findColumn(String columnName) throws SQLException {
        int n = getColumnCount();
        for (int i = 1; i <= n; i++) {
            if (getColumnName(i).equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        for (int i = 1; i <= n; i++) {
            if (resultSet.getMetaData().getColumnName(i).equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        throw new SQLException("No column " + columnName + " in the result");
    }

    /** The column's value; a large text (CLOB) column's comes as its text. */
    public Object getValue(int index) throws SQLException {
        Object value = resultSet.getObject(index);
        return value instanceof Clob ? resultSet.getString(index) : value;
    }

    public Object getValue(String columnName) throws SQLException {
        return getValue(findColumn(columnName));
    }

    public Long getAsLong(String columnName) throws SQLException {
        Object v = getValue(columnName);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public String getAsString(String columnName) throws SQLException {
        Object v = getValue(columnName);
        return v == null ? null : v.toString();
    }

    public String getAsString(int index) throws SQLException {
        Object v = getValue(index);
        return v == null ? null : v.toString();
    }

    public Long getLong(int index) throws SQLException {
        Object v = getValue(index);
        return v == null ? null : v instanceof Number ? (Long) ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public Long getLong(String columnName) throws SQLException {
        return getLong(findColumn(columnName));
    }

    public Integer getInt(int index) throws SQLException {
        Object v = getValue(index);
        return v == null ? null : v instanceof Number ? (Integer) ((Number) v).intValue() : Integer.valueOf(v.toString());
    }

    public Integer getInt(String columnName) throws SQLException {
        return getInt(findColumn(columnName));
    }

    public String getString(int index) throws SQLException {
        Object v = getValue(index);
        return v == null ? null : v.toString();
    }

    public String getString(String columnName) throws SQLException {
        return getString(findColumn(columnName));
    }

    public Boolean getAsBoolean(String columnName) throws SQLException {
        Object v = getValue(columnName);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString());
    }

    /** The 1-based index of the column, -1 when the result has none of that name. */
    public int indexOf(String columnName) throws SQLException {
        try {
            return findColumn(columnName);
        } catch (SQLException e) {
            return -1;
        }
    }

    /** The java.sql.Types code of the column. */
    public int getColumnType(int index) throws SQLException {
        return resultSet.getMetaData().getColumnType(index);
    }

    @Override
    public void close() throws SQLException {
        try {
            resultSet.close();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }
}
