package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Iterator;
import java.util.Vector;

/**
 * The reminders of approvers who have not acted (settings of category APPROVAL_REMINDER: ISENABLED, and
 * DaysToTakeAction, the days an approver has before he is reminded): a purchase request's pending approvals
 * (PRLevelInfo, LevelInfo, PurchaseApprovalDetails) each get a POApprovalReminder row with the time to remind.
 */
public class AEApprovalReminderUtil {

    private static final AEApprovalReminderUtil INSTANCE = new AEApprovalReminderUtil();

    private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

    public static AEApprovalReminderUtil getInstance() {
        return INSTANCE;
    }

    public boolean isApprovalReminderEnabled() throws Exception {
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("ISENABLED", "APPROVAL_REMINDER"));
    }

    /** When an approval that waits from that time is to be reminded: DaysToTakeAction days later (one by default). */
    public Long getApprovalRemindTime(long from) throws Exception {
        String days = GlobalConfigUtil.getInstance().getGlobalConfigValue("DaysToTakeAction", "APPROVAL_REMINDER");
        return from + (days == null || days.trim().isEmpty() ? 1 : Long.parseLong(days.trim())) * DAY_IN_MILLIS;
    }

    /** The approvers of the purchase request's level are reminded from now on, their earlier reminders replaced. */
    public void updatePurchaseApprovalRemindTime(Long purchaseRequestId, Long approvalLevel, String module) throws Exception {
        Vector approvals = getApprovalIds(purchaseRequestId, approvalLevel);
        if (approvals.isEmpty()) {
            return;
        }
        DataAccess.delete(new Criteria(Column.getColumn("POApprovalReminder", "POAPPROVALID"), approvals.toArray(), QueryConstants.IN));
        Long remindTime = getApprovalRemindTime(System.currentTimeMillis());
        DataObject reminders = new WritableDataObject();
        for (Object approvalId : approvals) {
            Row row = new Row("POApprovalReminder");
            row.set("POAPPROVALID", approvalId);
            row.set("APPR_REMIND_TIME", remindTime);
            row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            reminders.addRow(row);
        }
        DataAccess.add(reminders);
    }

    /** The purchase request's approvers are reminded no more. */
    public void removePurchaseApprovalReminder(Long purchaseRequestId, String module) throws Exception {
        Vector approvals = getApprovalIds(purchaseRequestId, null);
        if (!approvals.isEmpty()) {
            DataAccess.delete(new Criteria(Column.getColumn("POApprovalReminder", "POAPPROVALID"), approvals.toArray(), QueryConstants.IN));
        }
    }

    /** The approvals (PurchaseApprovalDetails) of the purchase request, of the level when one is given. */
    private Vector getApprovalIds(Long purchaseRequestId, Long approvalLevel) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PRLevelInfo"));
        query.addJoin(new Join("PRLevelInfo", "LevelInfo", new String[]{"LEVELINFOID"}, new String[]{"LEVELINFOID"}, Join.INNER_JOIN));
        query.addJoin(new Join("LevelInfo", "PurchaseApprovalDetails", new String[]{"LEVELINFOID"}, new String[]{"LEVELINFOID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("PurchaseApprovalDetails", "*"));
        Criteria criteria = new Criteria(Column.getColumn("PRLevelInfo", "REQUESTID"), purchaseRequestId, 0);
        if (approvalLevel != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("LevelInfo", "APPROVALLEVEL"), approvalLevel, 0));
        }
        query.setCriteria(criteria);
        Vector ids = new Vector();
        for (Iterator<?> rows = DBUtilities.getInstance().getRows(query).getRows("PurchaseApprovalDetails"); rows.hasNext(); ) {
            ids.add(((Row) rows.next()).get("APPROVALID"));
        }
        return ids;
    }

    /**
     * Sets the named schedule (the task engine's Schedule) to run every day at the hour and minute, from today:
     * its times are a Periodic row of one day, replacing the ones it had.
     */
    public void scheduleDaily(String scheduleName, int hour, int minute) throws Exception {
        Row schedule = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0)).getRow("Schedule");
        if (schedule == null) {
            DataObject scheduleDO = new WritableDataObject();
            Row row = new Row("Schedule");
            row.set("SCHEDULE_NAME", scheduleName);
            scheduleDO.addRow(row);
            schedule = DataAccess.add(scheduleDO).getFirstRow("Schedule");
        }
        Object scheduleId = schedule.get("SCHEDULE_ID");
        DataAccess.delete(new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0));
        java.util.Calendar start = java.util.Calendar.getInstance();
        start.set(java.util.Calendar.HOUR_OF_DAY, hour);
        start.set(java.util.Calendar.MINUTE, minute);
        start.set(java.util.Calendar.SECOND, 0);
        start.set(java.util.Calendar.MILLISECOND, 0);
        DataObject periodicDO = new WritableDataObject();
        Row periodic = new Row("Periodic");
        periodic.set("SCHEDULE_ID", scheduleId);
        periodic.set("START_DATE", new java.sql.Timestamp(start.getTimeInMillis()));
        periodic.set("TIME_PERIOD", 1L);
        periodic.set("UNIT_OF_TIME", "Days");
        periodicDO.addRow(periodic);
        DataAccess.add(periodicDO);
    }
}
