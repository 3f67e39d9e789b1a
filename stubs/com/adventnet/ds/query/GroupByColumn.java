/*
 * Stand-in for the maker's data platform (query API): a GROUP BY column of a GroupByClause.
 */
package com.adventnet.ds.query;

public class GroupByColumn extends Column {
    private final boolean caseSensitive;

    public GroupByColumn(Column column, boolean caseSensitive) {
        super(column.getTableAlias(), column.getColumnName());
        this.caseSensitive = caseSensitive;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }
}
