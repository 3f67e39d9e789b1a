/*
 * Stand-in for the maker's data platform (query API): the DeleteQuery that the code builds.
 */
package com.adventnet.ds.query;

public class DeleteQueryImpl implements DeleteQuery {
    private final String tableName;
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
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
    public Object clone() {
        DeleteQueryImpl c = new DeleteQueryImpl(tableName);
        c.criteria = criteria;
        return c;
    }
}
