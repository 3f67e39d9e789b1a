package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * What the service desk knows of its users: whether a user is a technician (one who has a
 * PortalTechnicians row) or a requester (any other SDUser), and a user's e-mail address.
 */
public class ServiceDeskUtil {

    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    /** "Technician" or "Requester"; null for an id that is no user of the service desk. */
    public String getUserType(Long userId) throws Exception {
        DBUtilities db = DBUtilities.getInstance();
        if (db.getTheFirstRow("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, 0)) != null) {
            return "Technician";
        }
        return db.getTheFirstRow("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0)) == null ? null : "Requester";
    }

    /** The e-mail address of the user's contact info, or null when it has none. */
    public String getUserEMailID(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0));
        return (String) DBUtilities.getInstance().getRows(query).getFirstValue("AaaContactInfo", "EMAILID");
    }
}
