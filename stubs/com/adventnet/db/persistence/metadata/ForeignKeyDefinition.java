/*
 * Stand-in for the maker's data platform (metadata): a foreign key from a slave table to a master
 * table, from the database's own metadata.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements java.io.Serializable {
    private String name;
    private String slaveTableName;
    private String masterTableName;
    private int constraints = java.sql.DatabaseMetaData.importedKeyNoAction;
    private Boolean bidirectional = Boolean.FALSE;
    private final List<ForeignKeyColumnDefinition> columns = new ArrayList<>();

    public ForeignKeyDefinition() {
    }

    public ForeignKeyDefinition(String name, String slaveTableName, String masterTableName) {
        this.name = name;
        this.slaveTableName = slaveTableName;
        this.masterTableName = masterTableName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSlaveTableName(String slaveTableName) {
        this.slaveTableName = slaveTableName;
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    /** The ON DELETE rule of the key (a java.sql.DatabaseMetaData importedKey* code). */
    public int getConstraints() {
        return constraints;
    }

    public void setConstraints(int constraints) {
        this.constraints = constraints;
    }

    public void setBidirectional(Boolean bidirectional) {
        this.bidirectional = bidirectional;
    }

    public String getName() {
        return name;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public void addForeignKeyColumns(ForeignKeyColumnDefinition column) {
        columns.add(column);
    }

    public List<ForeignKeyColumnDefinition> getForeignKeyColumns() {
        return columns;
    }

    /** The slave table's columns, in key order. */
    public List<String> getFkColumns() {
        List<String> l = new ArrayList<>();
        for (ForeignKeyColumnDefinition c : columns) {
            l.add(c.getLocalColumnDefinition().getColumnName());
        }
        return l;
    }

    /** The master table's columns that the slave columns reference, in key order. */
    public List<String> getFkRefColumns() {
        List<String> l = new ArrayList<>();
        for (ForeignKeyColumnDefinition c : columns) {
            l.add(c.getReferencedColumnDefinition().getColumnName());
        }
        return l;
    }

    @Override
    public String toString() {
        return name + ": " + slaveTableName + getFkColumns() + " -> " + masterTableName + getFkRefColumns();
    }
}
