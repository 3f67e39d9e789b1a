/*
 * Stand-in for the maker's SQL translator (SwisSQL API), which no registry serves: a query parsed by JSqlParser
 * (served), whose tables and columns can be renamed and written back as text.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;

/** Stand-in (SQL translator, see SwisSQLAPI): a column a query names, with the table or alias it is qualified by. */
public class TableColumn {

    private final Column column;

    TableColumn(Column column) {
        this.column = column;
    }

    /** The qualifying table or alias, null for a bare column. */
    public String getTableName() {
        return column.getTable() == null ? null : column.getTable().getName();
    }

    public void setTableName(String tableName) {
        column.setTable(new Table(tableName));
    }

    public String getColumnName() {
        return column.getColumnName();
    }

    public void setColumnName(String columnName) {
        column.setColumnName(columnName);
    }

    @Override
    public String toString() {
        return column.toString();
    }
}
