/*
 * Stand-in for the maker's data platform (metadata): a table's columns, primary key and foreign
 * keys, read from the database's own metadata by MetaDataUtil.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements java.io.Serializable {
    private String tableName;
    private String displayName;
    private final List<ColumnDefinition> columns = new ArrayList<>();
    private PrimaryKeyDefinition primaryKey;
    private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();

    public TableDefinition() {
    }

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void addColumnDefinition(ColumnDefinition column) {
        columns.add(column);
    }

    public List getColumnList() {
        return columns;
    }

    public List getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition c : columns) {
            names.add(c.getColumnName());
        }
        return names;
    }

    public String getDisplayName() {
        return displayName == null ? tableName : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean hasColumn(String columnName) {
        return getColumnDefinitionByName(columnName) != null;
    }

    public ForeignKeyDefinition getForeignKeyDefinitionByName(String name) {
        for (ForeignKeyDefinition fk : foreignKeys) {
            if (fk.getName() != null && fk.getName().equalsIgnoreCase(name)) {
                return fk;
            }
        }
        return null;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition c : columns) {
            if (c.getColumnName().equalsIgnoreCase(columnName)) {
                return c;
            }
        }
        return null;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void addForeignKey(ForeignKeyDefinition foreignKey) {
        foreignKeys.add(foreignKey);
    }

    /** The foreign keys of this table (as slave) to its master tables. */
    public List getForeignKeyList() {
        return foreignKeys;
    }
}
