/*
 * Stand-in for the maker's data platform (query API): a schema change handed to
 * Persistence.alterTable as one SQL statement.
 */
package com.adventnet.ds.query;

public interface AlterTableQuery extends Query {
    String getSQL();
}
