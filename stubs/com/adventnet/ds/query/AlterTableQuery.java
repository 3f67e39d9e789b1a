/*
 * Stand-in for the maker's data platform (query API): a schema change handed to
 * Persistence.alterTable as one SQL statement, or as several, one a change, when the changes are added one by one.
 */
package com.adventnet.ds.query;

public interface AlterTableQuery extends Query {
    String getSQL();

    void addColumn(com.adventnet.db.persistence.metadata.ColumnDefinition definition);

    void removeColumn(String columnName);

    void renameColumn(String oldName, String newName);

    void addForeignKey(com.adventnet.db.persistence.metadata.ForeignKeyDefinition definition);
}
