/*
 * Stand-in for the maker's data platform (persistence): deletes the rows of a table that match a
 * criteria (all rows for none), in one statement.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;

public class DeleteUtil {

    public static void executeDelete(String tableName, Criteria criteria) throws DataAccessException {
        DeleteQuery dq = new DeleteQueryImpl(tableName);
        dq.setCriteria(criteria);
        executeDelete(dq);
    }

    public static void executeDelete(DeleteQuery deleteQuery) throws DataAccessException {
        PersistenceImpl.getInstance().delete(deleteQuery);
    }
}
