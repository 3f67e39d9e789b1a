/*
 * Stand-in for the maker's data platform (metadata): one column pair of a foreign key, the local
 * (slave) column and the column it references in the master table.
 */
package com.adventnet.db.persistence.metadata;

public class ForeignKeyColumnDefinition implements java.io.Serializable {
    private ColumnDefinition localColumnDefinition;
    private ColumnDefinition referencedColumnDefinition;

    public ForeignKeyColumnDefinition() {
    }

    public void setLocalColumnDefinition(ColumnDefinition localColumnDefinition) {
        this.localColumnDefinition = localColumnDefinition;
    }

    public void setReferencedColumnDefinition(ColumnDefinition referencedColumnDefinition) {
        this.referencedColumnDefinition = referencedColumnDefinition;
    }

    public ForeignKeyColumnDefinition(ColumnDefinition localColumnDefinition, ColumnDefinition referencedColumnDefinition) {
        this.localColumnDefinition = localColumnDefinition;
        this.referencedColumnDefinition = referencedColumnDefinition;
    }

    public ColumnDefinition getLocalColumnDefinition() {
        return localColumnDefinition;
    }

    public ColumnDefinition getReferencedColumnDefinition() {
        return referencedColumnDefinition;
    }
}
