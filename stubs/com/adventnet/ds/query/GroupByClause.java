/*
 * Stand-in for the maker's data platform (query API): GROUP BY columns with an optional HAVING
 * criteria.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies the given columns; clone copies them again but shares the having criteria.
 */
public class GroupByClause implements Cloneable, java.io.Serializable {
    private final List<Column> groupByColumns;
    private final Criteria criteria;

    public GroupByClause(List groupByColumns) {
        this(groupByColumns, null);
    }

    public GroupByClause(List groupByColumns, Criteria havingCriteria) {
        this.groupByColumns = new ArrayList<>(groupByColumns);
        this.criteria = havingCriteria;
    }

    public List getGroupByColumns() {
        return groupByColumns;
    }

    public Criteria getCriteriaForHavingClause() {
        return criteria;
    }

    @Override
    public Object clone() {
        return new GroupByClause(groupByColumns, criteria);
    }
}
