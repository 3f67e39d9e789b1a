/*
 * Stand-in for the maker's web-client view framework: what a table view's controller made, its rows
 * (the table model) and its columns.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.model.table.CVTableModelImpl;

public class TableViewModel {

    private final CVTableModelImpl tableModel;
    private ViewContext viewContext;
    private TableTransformerContext transformerContext;

    public TableViewModel(CVTableModelImpl tableModel) {
        this.tableModel = tableModel;
    }

    /** The model a controller got for the view (a CVTableModelImpl), for the view of the context. */
    public TableViewModel(com.adventnet.model.Model tableModel, ViewContext viewContext) {
        this((CVTableModelImpl) tableModel);
        this.viewContext = viewContext;
    }

    /** Readies the view's transformer context (the columns' transformers render with it). */
    public void init() {
        transformerContext = new TableTransformerContext(viewContext, viewContext.getModel().getViewConfiguration(), new com.adventnet.persistence.Row("ACColumnConfiguration"),
                new java.util.HashMap(), java.sql.Types.OTHER);
    }

    public TableTransformerContext getTableTransformerContext() {
        return transformerContext;
    }

    public Object getTableModel() {
        return tableModel;
    }

    /** The columns the view shows, in order. */
    public Column[] getViewColumns() {
        return tableModel.getColumns();
    }
}
