/*
 * Stand-in for the maker's web-client view framework: the controller of a table view. The host
 * (ViewServlet) calls processView for the view that a request names: the query
 * (fetchAndCacheSelectQuery, by default every column of the view's table), its sort, criteria and
 * range from the request, then runs it and keeps the rows as the view's TableViewModel.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.ClientException;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.ArrayList;

public class TableRetrieverAction {

    /** The manager that runs a view's custom view requests. */
    protected CustomViewManager cvMgr = new CustomViewManager();

    /** The view's query: every column of the table that the view's configuration names. */
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        return getSelectQuery(null, viewCtx);
    }

    /** The query of the custom view that the view's configuration names: the views of this stand-in are their tables, so every column of the view's table. */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        String tableName = viewCtx.getModel().getFeatureValue("TABLE");
        if (tableName == null) {
            throw new IllegalStateException("View " + viewCtx.getUniqueId() + " names no table");
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        for (Object cd : td.getColumnList()) {
            query.addSelectColumn(Column.getColumn(tableName, ((ColumnDefinition) cd).getColumnName()));
        }
        return query;
    }

    /** Sorts on the column alias that the request's sortColumn names (sortOrder DESC for descending). */
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) {
        String sortColumn = viewCtx.getRequest().getParameter("sortColumn");
        if (sortColumn == null) {
            return;
        }
        for (Column c : query.getSelectColumns()) {
            String alias = c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName();
            if (sortColumn.equals(alias)) {
                boolean ascending = !"DESC".equalsIgnoreCase(viewCtx.getRequest().getParameter("sortOrder"));
                ArrayList<SortColumn> sorts = new ArrayList<>(query.getSortColumns());
                for (SortColumn s : sorts) {
                    query.removeSortColumn(s);
                }
                query.addSortColumn(new SortColumn(Column.getColumn(c.getTableAlias(), c.getColumnName()), ascending));
                return;
            }
        }
    }

    /** The request's spot search (TableUtil.spotSearchCriteria) over the selected columns. */
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        query.setCriteria(TableUtil.spotSearchCriteria(viewCtx, query.getSelectColumns().toArray(new Column[0]), query.getCriteria()));
    }

    /** The request's page: fromIndex (from 1) and viewLength, else the first 25 rows. */
    public void setRange(SelectQuery query, ViewContext viewCtx) throws DataAccessException, ClientException {
        int from = intParameter(viewCtx, "fromIndex", 1);
        int length = intParameter(viewCtx, "viewLength", 25);
        query.setRange(new Range(from, length));
    }

    private static int intParameter(ViewContext viewCtx, String name, int defaultValue) {
        String value = viewCtx.getRequest().getParameter(name);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    /** Readies what the controller works with (its custom view manager, made with it here). */
    public void initializeReferences() {
    }

    /** The template values of the view's query (CustomViewManager fills ${NAME} with them): the request's parameters. */
    public java.util.HashMap getCustomCriteria(com.adventnet.persistence.DataObject viewConfiguration, javax.servlet.http.HttpServletRequest request) {
        java.util.HashMap values = new java.util.HashMap();
        for (java.util.Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            values.put(parameter.getKey(), parameter.getValue()[0]);
        }
        return values;
    }

    /** Keeps the view's total count (_TL) in its state, as its paging shows it. */
    public void setStateParameters(ViewContext viewCtx, TableViewModel viewModel) {
        viewCtx.setStateParameter("_TL", String.valueOf(((CVTableModelImpl) viewModel.getTableModel()).getTotalRecordsCount()));
    }

    /** Hook run after the rows are read (a navigating view selects its current item here). */
    public void updateDCAIfNecessary(ViewContext vc) throws Exception {
    }

    /** A query of aggregated columns that groups nothing is grouped by the view's key column (ServiceDeskTableView COLUMNALIAS), a row a key. */
    private static void groupByKeyColumn(SelectQuery query, ViewContext vc) throws DataAccessException {
        Row keyRow = vc.getModel().getViewConfiguration().getRow("ServiceDeskTableView");
        if (keyRow == null || !query.getGroupByColumns().isEmpty()) {
            return;
        }
        for (Column c : query.getSelectColumns()) {
            if (c.getFunction() > 0 && c.getColumn() != null && keyRow.get("COLUMNALIAS").equals(c.getColumnAlias())) {
                query.addGroupByColumn(Column.getColumn(c.getColumn().getTableAlias(), c.getColumn().getColumnName()));
            }
        }
    }

    /** Runs the view: its query, then its rows as the view's TableViewModel. */
    public void processView(ViewContext vc) throws Exception {
        SelectQuery query = fetchAndCacheSelectQuery(vc);
        setSortColumn(query, vc);
        setCriteria(query, vc);
        setRange(query, vc);
        groupByKeyColumn(query, vc);
        RelationalAPI api = RelationalAPI.getInstance();
        try (Connection connection = api.getConnection(); DataSet result = api.executeQuery(query, connection)) {
            vc.setViewModel(new TableViewModel(new CVTableModelImpl(query, result)));
        }
        updateDCAIfNecessary(vc);
    }
}
