/*
 * Stand-in for the maker's data platform (query API): one change of a table, as Persistence.alterTable runs it: a
 * column added (operation 1, of the data type and length given) or dropped (3), a foreign key added (6, or through
 * addForeignKey) or dropped (7, or through removeForeignKey), a column renamed (renameColumn). A foreign key's
 * constraint 1 deletes the referring rows with the referred one, 2 empties their column. Changes added one after another
 * (addColumn, removeColumn, renameColumn, addForeignKey, removeForeignKey) run in their order, one statement each.
 */
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;

import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {

    private final String tableName;
    private String columnName;
    private int operation;
    private String dataType;
    private int maxLength;
    private int fkConstraint;
    private List fkLocalColumns = new ArrayList();
    private String fkMasterTableName;
    private List fkReferenceColumns = new ArrayList();
    private String constraintName;
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Range range;
    private String newColumnName;
    private final List<String> changes = new ArrayList<>();

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public AlterTableQueryImpl(String tableName, int operation) {
        this.tableName = tableName;
        this.operation = operation;
    }

    public AlterTableQueryImpl(String tableName, String columnName, int operation) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.operation = operation;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setFKConstraint(int fkConstraint) {
        this.fkConstraint = fkConstraint;
    }

    public void setFKLocalColumns(List columns) {
        this.fkLocalColumns = columns;
    }

    public void setFKMasterTableName(String masterTableName) {
        this.fkMasterTableName = masterTableName;
    }

    public void setFKReferenceColumns(List columns) {
        this.fkReferenceColumns = columns;
    }

    public void setConstraintName(String constraintName) {
        this.constraintName = constraintName;
    }

    /** Adds the column that the definition describes (its name, data type and length). */
    public void addColumn(com.adventnet.db.persistence.metadata.ColumnDefinition definition) {
        operation = 1;
        columnName = definition.getColumnName();
        dataType = definition.getDataType();
        maxLength = definition.getMaxLength();
        changes.add(change());
    }

    /** Drops the column of the name. */
    public void removeColumn(String name) {
        operation = 3;
        columnName = name;
        changes.add(change());
    }

    /** Gives the column a new name. */
    public void renameColumn(String oldName, String newName) {
        operation = 8;
        columnName = oldName;
        newColumnName = newName;
        changes.add(change());
    }

    /** Adds the foreign key that the definition describes. */
    public void addForeignKey(ForeignKeyDefinition definition) {
        operation = 6;
        constraintName = definition.getName();
        fkMasterTableName = definition.getMasterTableName();
        fkLocalColumns = definition.getFkColumns();
        fkReferenceColumns = definition.getFkRefColumns();
        fkConstraint = definition.getConstraints();
        changes.add(change());
    }

    /** Drops the foreign key of the name. */
    public void removeForeignKey(String name) {
        operation = 7;
        constraintName = name;
        changes.add(change());
    }

    @Override
    public String getSQL() {
        return changes.isEmpty() ? change() : String.join(";\n", changes);
    }

    private String change() {
        String table = "ALTER TABLE " + RelationalAPI.q(tableName);
        switch (operation) {
            case 1:
                String type = dataType == null ? "VARCHAR" : dataType.toUpperCase();
                if ((type.equals("CHAR") || type.equals("VARCHAR") || type.equals("NCHAR")) && maxLength > 0) {
                    type = "VARCHAR(" + maxLength + ")";
                }
                return table + " ADD COLUMN " + RelationalAPI.q(columnName) + " " + type;
            case 3:
                return table + " DROP COLUMN " + RelationalAPI.q(columnName);
            case 6:
                return table + " ADD CONSTRAINT " + RelationalAPI.q(constraintName) + " FOREIGN KEY (" + names(fkLocalColumns) + ") REFERENCES "
                        + RelationalAPI.q(fkMasterTableName) + " (" + names(fkReferenceColumns) + ")"
                        + (fkConstraint == 1 ? " ON DELETE CASCADE" : fkConstraint == 2 ? " ON DELETE SET NULL" : "");
            case 7:
                return table + " DROP CONSTRAINT " + RelationalAPI.q(constraintName);
            case 8:
                return table + " ALTER COLUMN " + RelationalAPI.q(columnName) + " RENAME TO " + RelationalAPI.q(newColumnName);
            default:
                throw new IllegalStateException("No change of " + tableName + " was named");
        }
    }

    private static String names(List columns) {
        StringBuilder names = new StringBuilder();
        for (Object column : columns) {
            names.append(names.length() > 0 ? ", " : "").append(RelationalAPI.q((String) column));
        }
        return names.toString();
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return operation == 0 && changes.isEmpty() ? "ALTER TABLE " + tableName : getSQL();
    }
}
