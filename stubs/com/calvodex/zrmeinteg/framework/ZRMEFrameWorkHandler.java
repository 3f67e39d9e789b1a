/*
 * Stand-in for the maker's reporting integration framework (com.calvodex.zrmeinteg.framework, which
 * syncs the product's data to another product's reporting server; not rebuilt): the handler that the
 * framework is given, here only a user's e-mail address as the framework sends it (the user's contact
 * information, AaaUserContactInfo and AaaContactInfo).
 */
package com.calvodex.zrmeinteg.framework;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class ZRMEFrameWorkHandler {

    private static final ZRMEFrameWorkHandler INSTANCE = new ZRMEFrameWorkHandler();

    public static ZRMEFrameWorkHandler getZRMEFrameWorkIMPL() {
        return INSTANCE;
    }

    /** The user's e-mail address, or null when the user has none. */
    public String getEmailIDforUserID(String userId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), Long.valueOf(userId), QueryConstants.EQUAL));
        DataObject d = DataAccess.get(sq);
        return d.containsTable("AaaContactInfo") ? (String) d.getFirstValue("AaaContactInfo", "EMAILID") : null;
    }
}
