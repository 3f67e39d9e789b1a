package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/** Query helpers of the help desk's lists (and the queries run into table models, SelectQueryUtil's). */
public class HdSelectQueryUtil extends SelectQueryUtil {

    private static final HdSelectQueryUtil INSTANCE = new HdSelectQueryUtil();

    public static HdSelectQueryUtil getInstance() {
        return INSTANCE;
    }

    /** The criteria that the table's column names one of the user's groups (Queue_Technician). */
    public Criteria getQueueCriteria(Long userId, String tableName, String columnName) {
        return new Criteria(Column.getColumn(tableName, columnName),
                getDerivedColumn("Queue_Technician", "QUEUEID", "TECHNICIANID", new Object[]{userId}, QueryConstants.IN), QueryConstants.IN);
    }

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
