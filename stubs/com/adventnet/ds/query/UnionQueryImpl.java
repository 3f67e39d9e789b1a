/*
 * Stand-in for the maker's data platform (query API): the UNION of two queries (UNION ALL when
 * duplicates are retained), sorted by column names or aliases of the result.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class UnionQueryImpl implements Query {
    private final Query leftQuery;
    private final Query rightQuery;
    private final boolean retainDuplicates;
    private List<SortColumn> sortColumns = new ArrayList<>();
    private Range range;

    public UnionQueryImpl(Query leftQuery, Query rightQuery, boolean retainDuplicates) {
        this.leftQuery = leftQuery;
        this.rightQuery = rightQuery;
        this.retainDuplicates = retainDuplicates;
    }

    public Query getLeftQuery() {
        return leftQuery;
    }

    public Query getRightQuery() {
        return rightQuery;
    }

    public boolean isRetainDuplicates() {
        return retainDuplicates;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return new ArrayList<>(sortColumns);
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public Object clone() {
        UnionQueryImpl c = new UnionQueryImpl(leftQuery, rightQuery, retainDuplicates);
        c.sortColumns.addAll(sortColumns);
        c.range = range;
        return c;
    }
}
