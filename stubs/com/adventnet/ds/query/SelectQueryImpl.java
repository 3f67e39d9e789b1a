/*
 * Stand-in for the maker's data platform (query API): the SelectQuery that the code builds.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery, java.io.Serializable {
    private List<Column> selectColumns = new ArrayList<>();
    private List<Join> joins = new ArrayList<>();
    private List<Table> tables = new ArrayList<>();
    private List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;
    private GroupByClause groupByClause;
    private boolean distinct;

    public SelectQueryImpl(Table baseTable) {
        tables.add(baseTable);
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumn(Column column, int index) {
        selectColumns.add(index, column);
    }

    @Override
    public void addSelectColumns(List columns) {
        selectColumns.addAll(columns);
    }

    @Override
    public void removeSelectColumn(Column column) {
        selectColumns.remove(column);
    }

    @Override
    public void removeSelectColumn(int index) {
        selectColumns.remove(index);
    }

    @Override
    public ArrayList<Column> getSelectColumns() {
        return new ArrayList<>(selectColumns);
    }

    /** A join brings its referenced table into the query; the same join twice is kept once. */
    @Override
    public void addJoin(Join join) {
        if (joins.contains(join)) {
            return;
        }
        joins.add(join);
        if (!tables.contains(join.getReferencedTable())) {
            tables.add(join.getReferencedTable());
        }
    }

    @Override
    public ArrayList<Join> getJoins() {
        return new ArrayList<>(joins);
    }

    @Override
    public ArrayList<Table> getTableList() {
        return new ArrayList<>(tables);
    }

    @Override
    public Table getTable(String tableAlias) {
        for (Table t : tables) {
            if (t.getTableAlias().equalsIgnoreCase(tableAlias)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void addSortColumn(SortColumn sortColumn, int index) {
        sortColumns.add(index, sortColumn);
    }

    @Override
    public void addSortColumns(List sortColumns) {
        this.sortColumns.addAll(sortColumns);
    }

    @Override
    public void removeSortColumn(SortColumn sortColumn) {
        sortColumns.remove(sortColumn);
    }

    @Override
    public void removeSortColumn(int index) {
        sortColumns.remove(index);
    }

    @Override
    public ArrayList<SortColumn> getSortColumns() {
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
    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    @Override
    public void addGroupByColumn(Column column) {
        List<Column> cols = new ArrayList<>(getGroupByColumns());
        cols.add(column);
        groupByClause = new GroupByClause(cols, groupByClause == null ? null : groupByClause.getCriteriaForHavingClause());
    }

    @Override
    public void addGroupByColumns(List columns) {
        for (Object c : columns) {
            addGroupByColumn((Column) c);
        }
    }

    @Override
    public void removeGroupByColumn(int index) {
        List<Column> cols = getGroupByColumns();
        cols.remove(index);
        groupByClause = new GroupByClause(cols, groupByClause.getCriteriaForHavingClause());
    }

    @Override
    public void removeGroupByColumn(Column column) {
        List<Column> cols = getGroupByColumns();
        if (cols.remove(column)) {
            groupByClause = new GroupByClause(cols, groupByClause.getCriteriaForHavingClause());
        }
    }

    @Override
    public List<Column> getGroupByColumns() {
        return groupByClause == null ? new ArrayList<>() : new ArrayList<Column>(groupByClause.getGroupByColumns());
    }

    @Override
    public String getTableNameForTableAlias(String tableAlias) {
        Table t = getTable(tableAlias);
        return t == null ? null : t.getTableName();
    }

    @Override
    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    @Override
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    public boolean isDistinct() {
        return distinct;
    }

    @Override
    public Object clone() {
        try {
            SelectQueryImpl c = (SelectQueryImpl) super.clone();
            c.selectColumns = new ArrayList<>(selectColumns);
            c.joins = new ArrayList<>(joins);
            c.tables = new ArrayList<>(tables);
            c.sortColumns = new ArrayList<>(sortColumns);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "SelectQuery" + tables + " " + selectColumns + " WHERE " + criteria;
    }
}
