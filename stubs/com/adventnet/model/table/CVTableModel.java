/*
 * Stand-in for the maker's view framework table model type (com.adventnet.model.table.CVTableModel):
 * what callers read of a custom view's result; CVTableModelImpl holds the rows.
 */
package com.adventnet.model.table;

import com.adventnet.model.table.internal.CVTableModelRow;
import com.adventnet.ds.query.Column;

import javax.swing.table.TableModel;

public interface CVTableModel extends TableModel, com.adventnet.model.Model {

    Column[] getColumns();

    String getTableNameForAlias(String tableAlias);

    CVTableModelRow getCVTableModelRow(int row);

    Object getRow(int row);

    long getTotalRecordsCount();

    /** The first row shown, counted from 1. */
    long getStartIndex();

    /** The last row shown, counted from 1 (all rows until a range is set). */
    long getEndIndex();
}
