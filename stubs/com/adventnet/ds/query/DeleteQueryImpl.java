/*
 * Stand-in for the maker's data platform (query API): the DeleteQuery that the code builds.
 */
package com.adventnet.ds.query;

/**
 * Keeps a table name, criteria and joins; getJoins and clone copy the join list, while clone
 * shares the criteria.
 */
public class DeleteQueryImpl implements DeleteQuery {
    private final String tableName;
    private Criteria criteria;
    private java.util.List<Join> joins = new java.util.ArrayList<>();

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public DeleteQueryImpl(Table table) {
        this(table.getTableName());
    }

    @Override
    public String getTableName() {
        return tableName;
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
        DeleteQueryImpl c = new DeleteQueryImpl(tableName);
        c.criteria = criteria;
        c.joins.addAll(joins);
        return c;
    }
}
