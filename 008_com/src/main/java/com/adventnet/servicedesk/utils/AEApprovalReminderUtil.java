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
     * The schedule of that name runs daily at the time (hours and minutes): its Schedule row with a daily Calendar row,
     * in place of its former times. No file of the tree holds the reminder's task, so no task input is put on it.
     */
    public void scheduleDaily(String scheduleName, int hours, int minutes) throws Exception {
        com.adventnet.servicedesk.setup.util.CalendarScheduler.deleteSchedule(scheduleName);
        DataObject schedule = new WritableDataObject();
        Row scheduleRow = new Row("Schedule");
        scheduleRow.set("SCHEDULE_NAME", scheduleName);
        schedule.addRow(scheduleRow);
        schedule = DataAccess.add(schedule);
        java.util.Calendar today = java.util.Calendar.getInstance();
        DataObject calendar = new WritableDataObject();
        Row calendarRow = new Row("Calendar");
        calendarRow.set("SCHEDULE_ID", schedule.getFirstValue("Schedule", "SCHEDULE_ID"));
        calendarRow.set("REPEAT_FREQUENCY", "Daily");
        calendarRow.set("TIME_OF_DAY", hours * 3600L + minutes * 60L);
        calendarRow.set("DATE_OF_MONTH", today.get(java.util.Calendar.DAY_OF_MONTH));
        calendarRow.set("MONTH_OF_YEAR", today.get(java.util.Calendar.MONTH));
        calendarRow.set("YEAR_OF_DECADE", today.get(java.util.Calendar.YEAR));
        calendar.addRow(calendarRow);
        DataAccess.add(calendar);
    }

    /** The help desks (their ids, null for the only one) whose approval reminders are on. */
    public java.util.ArrayList getApprovalRemEnabledHelpDesks() throws Exception {
        java.util.ArrayList helpDesks = new java.util.ArrayList();
        Criteria enabled = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "APPROVAL_REMINDER", 0, false)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ISENABLED", 0))
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMVALUE"), "true", 0, false));
        for (Iterator rows = DataAccess.get("GlobalConfig", enabled).getRows("GlobalConfig"); rows.hasNext(); ) {
            helpDesks.add(((Row) rows.next()).get("HELPDESKID"));
        }
        return helpDesks;
    }
}
