/*
 * Stand-in for the maker's data platform (query API): the rows of a query run by RelationalAPI,
 * over a JDBC ResultSet; column indexes are 1-based, names are matched ignoring case.
 */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable {
    private final ResultSet resultSet;
    private final Statement statement;

    public DataSet(ResultSet resultSet, Statement statement) {
        this.resultSet = resultSet;
        this.statement = statement;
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
        String cn = resultSet.getMetaData().getColumnName(1);
        for (int i = 1; i <= n; i++) {
            cn = resultSet.getMetaData().getColumnName(i);
            if (cn.equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        throw new SQLException("No column " + columnName + " in the result");
    }

    public Object getValue(int index) throws SQLException {
        return resultSet.getObject(index);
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

    public ResultSet getResultSet() {
        return resultSet;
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
