/*
 * Stand-in for the maker's data platform (query API): a SELECT over a base table and its joins,
 * with select columns, criteria, sort columns, range, group by and DISTINCT. RelationalAPI turns
 * it into SQL; DataAccess / Persistence run it and return a DataObject.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {
    void addSelectColumn(Column column);

    void addSelectColumn(Column column, int index);

    void addSelectColumns(List columns);

    void removeSelectColumn(Column column);

    void removeSelectColumn(int index);

    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    List<Table> getTableList();

    Table getTable(String tableAlias);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumn(SortColumn sortColumn, int index);

    void addSortColumns(List sortColumns);

    void removeSortColumn(SortColumn sortColumn);

    void removeSortColumn(int index);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();

    void setGroupByClause(GroupByClause groupByClause);

    void addGroupByColumn(Column column);

    void addGroupByColumns(List columns);

    List<Column> getGroupByColumns();

    void removeGroupByColumn(int index);

    void removeGroupByColumn(Column column);

    /** The table that the alias names in this query, or null. */
    String getTableNameForTableAlias(String tableAlias);

    GroupByClause getGroupByClause();

    void setDistinct(boolean distinct);

    boolean isDistinct();
}
