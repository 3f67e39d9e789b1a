package com.calvodex.servicedesk.notification.persistence;

import java.util.ArrayList;

/**
 * A change of a table's column that makes notification rows (NotificationHandler.xml's ChangeColumn):
 * the table and column, the mapping table and column and the condition it may be read through, and the
 * tables whose rows the change adds.
 */
public class ChangeColumnHandler {

    private final String tableName;
    private final String interestedColumn;
    private final String mappingTable;
    private final String mappingColumn;
    private final String condColumn;
    private final Object condValue;
    private final ArrayList<TableHandler> tableHandlers = new ArrayList<>();

    public ChangeColumnHandler(String tableName, String interestedColumn) {
        this(tableName, interestedColumn, null, null, null, null);
    }

    public ChangeColumnHandler(String tableName, String interestedColumn, String mappingTable, String mappingColumn, String condColumn, Object condValue) {
        this.tableName = tableName;
        this.interestedColumn = interestedColumn;
        this.mappingTable = mappingTable;
        this.mappingColumn = mappingColumn;
        this.condColumn = condColumn;
        this.condValue = condValue;
    }

    public String getTableName() {
        return tableName;
    }

    public String getInterestedColumn() {
        return interestedColumn;
    }

    public String getMappingTable() {
        return mappingTable;
    }

    public String getMappingColumn() {
        return mappingColumn;
    }

    public String getCondColumn() {
        return condColumn;
    }

    public Object getCondValue() {
        return condValue;
    }

    /** Adds the handler of a table that the change of the column adds rows to. */
    public TableHandler addTableHandler(String changedColumn) {
        TableHandler handler = new TableHandler();
        tableHandlers.add(handler);
        return handler;
    }

    public ArrayList getTableHandlers() {
        return tableHandlers;
    }
}
