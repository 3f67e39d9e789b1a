/*
 * Stand-in for the maker's data platform (query API): a table of a query, by name and alias.
 */
package com.adventnet.ds.query;

public class Table implements Cloneable, java.io.Serializable {
    private final String tableName;
    private final String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias) {
        return new Table(tableName, tableAlias);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Table && tableName.equalsIgnoreCase(((Table) o).tableName)
                && tableAlias.equalsIgnoreCase(((Table) o).tableAlias);
    }

    @Override
    public int hashCode() {
        return tableName.toUpperCase().hashCode() * 31 + tableAlias.toUpperCase().hashCode();
    }

    @Override
    public Object clone() {
        return new Table(tableName, tableAlias);
    }

    @Override
    public String toString() {
        return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
    }
}
