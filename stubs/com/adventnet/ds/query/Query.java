/*
 * Stand-in for the maker's data platform (query API): a query that RelationalAPI turns into a
 * SELECT (a SelectQuery, or a UnionQueryImpl of two), with its sort columns and range.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface Query extends Cloneable {
    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();

    Object clone();
}
