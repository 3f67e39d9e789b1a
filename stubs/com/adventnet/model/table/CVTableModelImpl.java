/*
 * Stand-in for the maker's view framework table model (com.adventnet.model.table.CVTableModelImpl):
 * the rows and columns of a query's result, read into memory from its DataSet.
 */
package com.adventnet.model.table;

import com.adventnet.ds.query.DataSet;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class CVTableModelImpl extends AbstractTableModel {

    private final List<String> columnNames = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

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
}
