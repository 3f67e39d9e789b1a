package com.calvodex.servicedesk.notification.persistence;

import java.util.ArrayList;

/** A row added to a table (NotificationHandler.xml's AddRow): how each of its columns gets its value. */
public class RowHandler {

    private final String tableName;
    private final ArrayList<ColumnHandler> columnHandlers = new ArrayList<>();

    RowHandler(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    /** A column that takes the value as it is. */
    public void addColumnHandler(String columnName, Object value) {
        columnHandlers.add(new ColumnHandler(columnName, value, null, null, null, null));
    }

    /** A column that takes the value of a column of the changed data. */
    public void addColumnHandler(String columnName, String refTable, String refColumn) {
        columnHandlers.add(new ColumnHandler(columnName, null, refTable, refColumn, null, null));
    }

    /** A column that takes a value read from a table by a value of the changed data. */
    public void addColumnHandler(String columnName, String refTable, String refColumn, String qryTable, String qryColumn) {
        columnHandlers.add(new ColumnHandler(columnName, null, refTable, refColumn, qryTable, qryColumn));
    }

    public ArrayList getColumnHandlers() {
        return columnHandlers;
    }
}
