package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/** Query helpers of the help desk's lists. */
public class HdSelectQueryUtil {

    /**
     * The values of tableName.selectColumn in the rows whose criteriaColumn compares (by comparator, e.g. 8 for IN)
     * with values, as a sub-query column: "SOLUTIONID IN (SELECT SOLUTIONID FROM SolutionUGMapping WHERE USERGROUPID
     * IN (…))".
     */
    public static DerivedColumn getDerivedColumn(String tableName, String selectColumn, String criteriaColumn, Object[] values, int comparator) {
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable(tableName));
        subQuery.addSelectColumn(Column.getColumn(tableName, selectColumn));
        subQuery.setCriteria(new Criteria(Column.getColumn(tableName, criteriaColumn), values, comparator));
        return new DerivedColumn(selectColumn, subQuery);
    }
}
