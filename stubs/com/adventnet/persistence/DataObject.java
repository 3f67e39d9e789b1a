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

    boolean containsTable(String tableName);

    List getTableNames();

    boolean isEmpty();

    /** The number of rows of the table, -1 when the table has none in this DataObject. */
    int size(String tableName);

    void merge(DataObject dataObject) throws DataAccessException;

    Object clone();
}
