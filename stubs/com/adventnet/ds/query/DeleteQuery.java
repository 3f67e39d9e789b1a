/*
 * Stand-in for the maker's data platform (query API): a DELETE of the rows of one table that
 * match a criteria.
 */
package com.adventnet.ds.query;

public interface DeleteQuery extends Query {
    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
