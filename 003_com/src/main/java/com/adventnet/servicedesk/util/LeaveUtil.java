package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The technicians' leaves (TechUnavailability, each day of one in DateUnAvailability, their types in
 * LeaveTypeDefinition), which no file of the tree held: written from its caller CalendarIntegrationUtil, with only the
 * members it calls.
 */
public class LeaveUtil {

    private static final LeaveUtil INSTANCE = new LeaveUtil();

    public static LeaveUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the leave notice of that type is on: its GlobalConfig switch (category, parameter) is "true". */
    public boolean isLeaveNotificationEnabled(String category, String notificationType) throws Exception {
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(notificationType, category));
    }

    /**
     * The leave's row (TECHNICIANID, BACKUPTECHNICIANID, LEAVETYPEID, COMMENTS, …) with its first and last day as
     * "fromLong"/"toLong" and as FROM/TO ("dd MMM yyyy"); empty when there is no such leave.
     */
    public HashMap getLeaveDetails(Long leaveId) throws Exception {
        HashMap details = new HashMap();
        Row leave = DBUtilities.getInstance().getTheFirstRow("TechUnavailability",
                new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), leaveId, QueryConstants.EQUAL));
        if (leave == null) {
            return details;
        }
        for (Object column : leave.getColumns()) {
            if (leave.get((String) column) != null) {
                details.put(column, leave.get((String) column));
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");
        details.put("fromLong", leave.get("FROMDATE"));
        details.put("toLong", leave.get("TODATE"));
        details.put("FROM", format.format(new Date((Long) leave.get("FROMDATE"))));
        details.put("TO", format.format(new Date((Long) leave.get("TODATE"))));
        return details;
    }

    /** The leave types, id to name. */
    public Hashtable<Long, String> getAllLeaveTypes() throws Exception {
        Hashtable<Long, String> types = new Hashtable<>();
        for (Iterator rows = DBUtilities.getInstance().getRows("LeaveTypeDefinition", null).getRows("LeaveTypeDefinition"); rows.hasNext();) {
            Row row = (Row) rows.next();
            types.put((Long) row.get("LEAVETYPEID"), (String) row.get("LEAVETYPENAME"));
        }
        return types;
    }
}
