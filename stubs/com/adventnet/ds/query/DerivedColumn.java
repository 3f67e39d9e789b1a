/*
 * Stand-in for the maker's data platform (query API): a column whose values come from a
 * sub-query; compared with IN / NOT_IN it becomes "column IN (sub-query)".
 */
package com.adventnet.ds.query;

public class DerivedColumn extends Column {
    private final Query subQuery;

    public DerivedColumn(String columnAlias, Query subQuery) {
        super(null, columnAlias, columnAlias);
        this.subQuery = subQuery;
    }

    public Query getSubQuery() {
        return subQuery;
    }
}
