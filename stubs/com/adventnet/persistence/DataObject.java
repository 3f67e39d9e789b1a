/*
 * Stand-in for the maker's data platform (persistence): rows of several tables, as read by a
 * query or built by the code, with the adds, updates and deletes made on it since it was read
 * (Persistence.update writes those).
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

public interface DataObject extends Cloneable, java.io.Serializable {
    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName, Row condition) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getFirstValue(String tableName, int columnIndex) throws DataAccessException;

    Iterator getRows(String tableName) throws DataAccessException;

    Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;

    Iterator getRows(String tableName, Row condition) throws DataAccessException;

    /** The values of the column in the table's rows. */
    Iterator get(String tableName, String columnName) throws DataAccessException;

    /** A DataObject of the table's rows that match the criteria. */
    DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

    /** The column's value in the first of the table's rows that match. */
    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    Object getValue(String tableName, String columnName, Row condition) throws DataAccessException;

    /** Sets the column in each of the table's rows, none when it has none (the change is written on update). */
    void set(String tableName, String columnName, Object value) throws DataAccessException;

    void set(String tableName, int columnIndex, Object value) throws DataAccessException;

    /** Sets the column in each of the table's rows that match. */
    void set(String tableName, String columnName, Object value, Criteria criteria) throws DataAccessException;

    Row getFirstRow(String tableName, Row condition) throws DataAccessException;

    /**
     * The table's rows linked by the join to a row of the join's other table that matches the
     * criteria (whose columns may be of either table).
     */
    Iterator getRows(String tableName, Criteria criteria, com.adventnet.ds.query.Join join) throws DataAccessException;

    Iterator getRows(String tableName, Row condition, com.adventnet.ds.query.Join join) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria, com.adventnet.ds.query.Join join) throws DataAccessException;

    Row getRow(String tableName, Row condition, com.adventnet.ds.query.Join join) throws DataAccessException;

    /** The table's rows with an update pending. */
    Iterator<Row> getUpdatedRows(String tableName);

    Row getLastRow(String tableName) throws DataAccessException;

    /** Writes the row on update as the row with its primary key, every column it holds set. */
    void updateBlindly(Row row) throws DataAccessException;

    /** The row of this DataObject that is the given row or has its primary key, or null. */
    Row findRow(Row row) throws DataAccessException;

    void sortRows(String tableName, com.adventnet.ds.query.SortColumn... sortColumns) throws DataAccessException;

    java.util.stream.Stream<Row> getRowsAsStream(String tableName) throws DataAccessException;

    java.util.stream.Stream<Row> getRowsAsStream(String tableName, Criteria criteria) throws DataAccessException;

    /**
     * The rows of the first table that match the condition, with the rows of each further table
     * that a foreign key links to a row already taken (e.g. an entity's row and its child rows).
     */
    DataObject getDataObject(List tableNames, Row condition) throws DataAccessException;

    /** The pending operations (ActionInfo): inserts, updates, then deletes. */
    List<ActionInfo> getOperations() throws DataAccessException;

    /**
     * The operations that turn this DataObject into the other: rows only there are inserted, rows
     * of both whose values differ are updated, rows only here are deleted.
     */
    DataObject diff(DataObject other) throws DataAccessException;

    boolean containsTable(String tableName);

    List getTableNames();

    boolean isEmpty();

    /** The number of rows of the table, -1 when the table has none in this DataObject. */
    int size(String tableName);

    void merge(DataObject dataObject) throws DataAccessException;

    Object clone();
}
