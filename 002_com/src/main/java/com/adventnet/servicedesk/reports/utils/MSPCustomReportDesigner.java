package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

/**
 * The MSP edition's reports designer, which no file of the tree held: the core CoreReportDesigner with the
 * criteria that keep a report to the accounts a user may work with. The edition comes with the MSP licence, which
 * this program does not have (as the edition's AccountUtil), so ReportUtil hands out no such designer and its
 * members refuse.
 */
public abstract class MSPCustomReportDesigner extends CoreReportDesigner {

    protected MSPCustomReportDesigner(Long userId) {
        super(userId);
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** The query kept to the user's accounts on the table. */
    public abstract SelectQuery addMSPCrit(String tableName, SelectQuery query, Long userId, Long accountId) throws Exception;

    /** The criteria kept to the user's accounts on the table. */
    public abstract Criteria getMSPCrit(String tableName, Criteria criteria, Long userId, Long accountId, boolean isReport) throws Exception;
}
