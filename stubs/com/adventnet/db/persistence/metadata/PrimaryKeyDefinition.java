/*
 * Stand-in for the maker's data platform (metadata): the primary key of a table, from the
 * database's own metadata.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition implements java.io.Serializable {
    private String name;
    private String tableName;
    private final List<String> columnList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /** The key's column names, in key order. */
    public List<String> getColumnList() {
        return columnList;
    }

    public void addColumnName(String columnName) {
        columnList.add(columnName);
    }
}
