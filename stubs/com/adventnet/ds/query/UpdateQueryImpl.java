/*
 * Stand-in for the maker's data platform (query API): the UpdateQuery that the code builds.
 */
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;
    private java.util.List<Join> joins = new java.util.ArrayList<>();

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    /** The value may be a Column of the same table, e.g. for "COUNT = COUNT + 1" style updates. */
    @Override
    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    @Override
    public Map getUpdateColumns() {
        return new LinkedHashMap<>(updateColumns);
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
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public java.util.List<Join> getJoins() {
        return new java.util.ArrayList<>(joins);
    }

    @Override
    public Object clone() {
        UpdateQueryImpl c = new UpdateQueryImpl(tableName);
        c.updateColumns.putAll(updateColumns);
        c.criteria = criteria;
        c.joins.addAll(joins);
        return c;
    }
}
