/*
 * Collects, in the order added, the row handlers for the rows that one column change adds.
 */
package com.calvodex.servicedesk.notification.persistence;

import java.util.ArrayList;

/** The rows that a column's change adds (NotificationHandler.xml's AddTable). */
public class TableHandler {

    private final ArrayList<RowHandler> rowHandlers = new ArrayList<>();

    /**
     * Returns the new handler, already listed, so the caller adds its columns afterwards.
     */
    public RowHandler addRowHandler(String tableName) {
        RowHandler handler = new RowHandler(tableName);
        rowHandlers.add(handler);
        return handler;
    }

    public ArrayList getRowHandlers() {
        return rowHandlers;
    }
}
