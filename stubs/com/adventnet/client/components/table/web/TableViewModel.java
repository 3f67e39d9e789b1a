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
    /**
     * Gives the view's configuration its table columns (ACTableColumns: COLUMNALIAS, DISPLAYNAME,
     * COLUMNINDEX, VISIBLE), one for each column it is configured with (ACColumnConfiguration) that
     * has none yet, shown unless the column's header is hidden.
     */
    public static void updateTableWithColumns(com.adventnet.persistence.DataObject viewConfig) throws Exception {
        if (!viewConfig.containsTable("ACColumnConfiguration")) {
            return;
        }
        java.util.List<com.adventnet.persistence.Row> columns = new java.util.ArrayList<>();
        viewConfig.getRows("ACColumnConfiguration").forEachRemaining(row -> columns.add((com.adventnet.persistence.Row) row));
        for (com.adventnet.persistence.Row column : columns) {
            Object alias = column.get("COLUMNALIAS");
            com.adventnet.ds.query.Criteria same = new com.adventnet.ds.query.Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"), alias, 0);
            if (viewConfig.containsTable("ACTableColumns") && viewConfig.getRows("ACTableColumns", same).hasNext()) {
                continue;
            }
            com.adventnet.persistence.Row tableColumn = new com.adventnet.persistence.Row("ACTableColumns");
            tableColumn.set("COLUMNALIAS", alias);
            tableColumn.set("DISPLAYNAME", column.get("DISPLAYNAME") != null ? column.get("DISPLAYNAME") : alias);
            tableColumn.set("COLUMNINDEX", column.get("COLUMNINDEX"));
            tableColumn.set("VISIBLE", !Boolean.FALSE.equals(column.get("ISHEADERVISIBLE")));
            viewConfig.addRow(tableColumn);
        }
    }
}
