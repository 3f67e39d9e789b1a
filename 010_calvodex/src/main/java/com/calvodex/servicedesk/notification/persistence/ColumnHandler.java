package com.calvodex.servicedesk.notification.persistence;

/**
 * How a column of an added row gets its value (NotificationHandler.xml's AddColumn): a value as it is,
 * a column of the changed data (refTable, refColumn), or a column read from another table by it
 * (qryTable, qryColumn).
 */
public class ColumnHandler {

    private final String columnName;
    private final Object colValue;
    private final String colRefTable;
    private final String colRefColumn;
    private final String colQryTable;
    private final String colQryColumn;

    ColumnHandler(String columnName, Object colValue, String colRefTable, String colRefColumn, String colQryTable, String colQryColumn) {
        this.columnName = columnName;
        this.colValue = colValue;
        this.colRefTable = colRefTable;
        this.colRefColumn = colRefColumn;
        this.colQryTable = colQryTable;
        this.colQryColumn = colQryColumn;
    }

    public String getColumnName() {
        return columnName;
    }

    public Object getColValue() {
        return colValue;
    }

    public String getColRefTable() {
        return colRefTable;
    }

    public String getColRefColumn() {
        return colRefColumn;
    }

    public String getColQryTable() {
        return colQryTable;
    }

    public String getColQryColumn() {
        return colQryColumn;
    }
}
