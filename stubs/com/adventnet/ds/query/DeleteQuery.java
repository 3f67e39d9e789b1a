/*
 * Stand-in for the maker's data platform (query API): a DELETE of the rows of one table that
 * match a criteria.
 */
package com.adventnet.ds.query;

public interface DeleteQuery extends Cloneable {
    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    Object clone();

    /** Rows are chosen through the joined tables (the criteria may name their columns). */
    void addJoin(Join join);

    java.util.List<Join> getJoins();
}
