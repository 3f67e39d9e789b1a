/*
 * Stand-in for the maker's view framework table model (com.adventnet.model.table.CVTableModelImpl):
 * the rows and columns of a query's result, read into memory from its DataSet.
 */
package com.adventnet.model.table;

import com.adventnet.model.table.internal.CVTableModelRow;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class CVTableModelImpl extends AbstractTableModel implements CVTableModel {

    private final List<String> columnNames = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();
    private Column[] columns;
    /** The query's own select columns (a function column as the query holds it), by position. */
    private Column[] selectColumns;
    private SelectQuery query;

    /** Reads every row of the result. */
    public CVTableModelImpl(DataSet result) throws SQLException {
        int count = result.getColumnCount();
        for (int i = 1; i <= count; i++) {
            columnNames.add(result.getColumnName(i));
        }
        while (result.next()) {
            Object[] row = new Object[count];
            for (int i = 0; i < count; i++) {
                row[i] = result.getValue(i + 1);
            }
            rows.add(row);
        }
    }

    /** Reads every row of the query's result; its columns are the query's, typed as the result gives them. */
    public CVTableModelImpl(SelectQuery query, DataSet result) throws SQLException {
        this(result);
        this.query = query;
        List<Column> selected = query.getSelectColumns();
        columns = new Column[selected.size()];
        selectColumns = selected.toArray(new Column[0]);
        for (int i = 0; i < columns.length; i++) {
            Column c = selected.get(i);
            Column base = c.getFunctionName() != null && c.getColumn() != null ? c.getColumn() : c;
            columns[i] = new Column(base.getTableAlias(), base.getColumnName(), c.getColumnAlias());
            columns[i].setType(result.getColumnType(i + 1));
            if ("COUNT".equalsIgnoreCase(c.getFunctionName())) {
                // the platform counts in an int
                for (Object[] row : rows) {
                    row[i] = row[i] instanceof Long ? Integer.valueOf(((Long) row[i]).intValue()) : row[i];
                }
            }
        }
    }

    private long startIndex = 1;
    private long endIndex = -1;

    /** Shows the rows from the first to the last index, counted from 1 (a page of a list view). */
    public void showRange(Long from, Long to) {
        startIndex = from;
        endIndex = to;
    }

    /** The first row shown, counted from 1. */
    public long getStartIndex() {
        return startIndex;
    }

    /** The last row shown, counted from 1 (all rows until a range is set). */
    public long getEndIndex() {
        return endIndex < 0 ? rows.size() : endIndex;
    }

    /** How many rows the result holds. */
    public long getTotalRecordsCount() {
        return rows.size();
    }

    /** The query's columns (only for a model made from a query). */
    public Column[] getColumns() {
        return columns;
    }

    /** The table that the query names under the alias. */
    public String getTableNameForAlias(String tableAlias) {
        return query.getTableNameForTableAlias(tableAlias);
    }

    /** The row, counted from 0; its contents are the model's own, a change to them changes the model. */
    public CVTableModelRow getCVTableModelRow(int row) {
        return new CVTableModelRow(Arrays.asList(rows.get(row)));
    }

    /** The row, counted from 0, as a map of each of the query's columns to its value. */
    public Object getRow(int row) {
        // a row's value is also found by the query's own select column (as the platform keys it: a function column,
        // e.g. a count or maximum that the caller named), without that column among the row's keys
        java.util.HashMap<Column, Object> values = new java.util.HashMap<Column, Object>() {
            @Override
            public Object get(Object key) {
                if (selectColumns != null && !containsKey(key)) {
                    for (int i = 0; i < selectColumns.length; i++) {
                        if (selectColumns[i] == key) {
                            return super.get(columns[i]);
                        }
                    }
                }
                return super.get(key);
            }
        };
        Object[] cells = rows.get(row);
        for (int i = 0; i < cells.length; i++) {
            values.put(columns != null ? columns[i] : new Column(null, columnNames.get(i), null), cells[i]);
        }
        return values;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int column) {
        return columnNames.get(column);
    }

    /** The value at the row and column, both counted from 0. */
    @Override
    public Object getValueAt(int row, int column) {
        return rows.get(row)[column];
    }

    public Object getRow(long row) {
        return getRow((int) row);
    }
}
