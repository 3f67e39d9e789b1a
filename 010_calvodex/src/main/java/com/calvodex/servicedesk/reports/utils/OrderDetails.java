package com.calvodex.servicedesk.reports.utils;

/** A report's sort: the column (its id) and whether its rows go up (ascending) or down. */
public class OrderDetails {

    private String columnId;
    private final boolean ascending;

    public OrderDetails(String columnId, boolean ascending) {
        this.columnId = columnId;
        this.ascending = ascending;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public boolean isAscending() {
        return ascending;
    }
}
