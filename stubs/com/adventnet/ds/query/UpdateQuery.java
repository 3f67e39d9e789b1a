/*
 * Stand-in for the maker's data platform (query API): an UPDATE of one table's columns for the
 * rows that match a criteria.
 */
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery extends Cloneable {
    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    Map getUpdateColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    Object clone();

    /** Rows are chosen through the joined tables (the criteria may name their columns). */
    void addJoin(Join join);

    java.util.List<Join> getJoins();
}
