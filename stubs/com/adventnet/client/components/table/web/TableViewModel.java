/*
 * Stand-in for the maker's web-client view framework: what a table view's controller made, its rows
 * (the table model) and its columns.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.ds.query.Column;
import com.adventnet.model.table.CVTableModelImpl;

public class TableViewModel {

    private final CVTableModelImpl tableModel;

    public TableViewModel(CVTableModelImpl tableModel) {
        this.tableModel = tableModel;
    }

    public Object getTableModel() {
        return tableModel;
    }

    /** The columns the view shows, in order. */
    public Column[] getViewColumns() {
        return tableModel.getColumns();
    }
}
