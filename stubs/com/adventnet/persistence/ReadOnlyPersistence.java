/*
 * Stand-in for the maker's data platform (persistence): the reads of the data layer, each giving a
 * DataObject of the rows found, by table.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;

public interface ReadOnlyPersistence {
    DataObject get(SelectQuery query) throws DataAccessException;

    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    DataObject get(String tableName, Row instance) throws DataAccessException;

    DataObject get(String tableName, List instances) throws DataAccessException;

    /** The tables joined along their foreign keys (QueryConstructor), rows matching the criteria. */
    DataObject get(List tableNames, Criteria criteria) throws DataAccessException;

    DataObject get(List tableNames, Row instance) throws DataAccessException;

    DataObject get(List tableNames, List instances) throws DataAccessException;

    /** As get(List, Criteria), the optional tables joined with LEFT JOIN. */
    DataObject get(List tableNames, List optionalTableNames, Criteria criteria) throws DataAccessException;
}
