package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Timesheets: telling their user of a timesheet's notice (submitted, approved, rejected …). */
public class TimesheetUtil {

	private static final TimesheetUtil INSTANCE = new TimesheetUtil();

	/** A timesheet's states (TimeSheet.STATUSID): submitted for approval, approved (chosen ids: 1 open, 4 rejected). */
	public static final Long SUBMITTED = 2L;
	public static final Long APPROVED = 3L;

	public static TimesheetUtil getInstance() {
		return INSTANCE;
	}

	/** Mails the user of the timesheet; nothing when the job names no user or the user has no address. */
	public void notifyOnTimeSheet(Long timeSheetId, Long userId, String notificationType, DataObject timeSheetDO, Long loggedInUserId) throws Exception {
		String email = userId == null ? null : ServiceDeskUtil.getInstance().getUserEMailID(userId);
		if (email == null || email.isEmpty()) {
			return;
		}
		NotificationFactory.getInstance().sendMailNotification(email, "Timesheet " + timeSheetId + ": " + notificationType,
				"Timesheet " + timeSheetId + ": " + notificationType, null, "text/html");
	}

	/** The timesheet's state (TimeSheet.STATUSID); null for none. */
	public Long getTimesheetStatus(Long timesheetId) throws Exception {
		Row row = DataAccess.get("TimeSheet", new Criteria(Column.getColumn("TimeSheet", "TIMESHEETID"), timesheetId, QueryConstants.EQUAL)).getFirstRow("TimeSheet");
		return row == null ? null : (Long) row.get("STATUSID");
	}

	/** The timesheet that holds the worklog (TimeSheetToCharge); null when none does. */
	public Long getWorklogTimesheetId(Long worklogId) throws Exception {
		Row row = DataAccess.get("TimeSheetToCharge", new Criteria(Column.getColumn("TimeSheetToCharge", "CHARGEID"), worklogId, QueryConstants.EQUAL)).getFirstRow("TimeSheetToCharge");
		return row == null ? null : (Long) row.get("TIMESHEETID");
	}

	/** The days on which a new weekly timesheet may start: the Monday of this week and of the four weeks before it (yyyy-MM-dd). */
	public java.util.ArrayList getAllowedStartDates() throws Exception {
		java.util.ArrayList dates = new java.util.ArrayList();
		java.time.LocalDate monday = java.time.LocalDate.now().with(java.time.DayOfWeek.MONDAY);
		for (int week = 0; week < 5; week++) {
			dates.add(monday.minusWeeks(week).toString());
		}
		return dates;
	}

	/**
	 * The timesheet's technician view: the signed-in technician's worklogs (ChargesTable) that start between the
	 * dates, with the tasks they were logged on (TaskToCharge, TaskDetails), their time spent summed per task
	 * ("Timespent").
	 */
	public com.adventnet.ds.query.SelectQueryImpl getSQLForTimesheetTechnicianView(Long startDate, Long endDate) throws Exception {
		com.adventnet.ds.query.SelectQueryImpl sq = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("ChargesTable"));
		sq.addJoin(new com.adventnet.ds.query.Join("ChargesTable", "TaskToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, com.adventnet.ds.query.Join.LEFT_JOIN));
		sq.addJoin(new com.adventnet.ds.query.Join("TaskToCharge", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, com.adventnet.ds.query.Join.LEFT_JOIN));
		Criteria crit = new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), startDate, QueryConstants.GREATER_EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), endDate, QueryConstants.LESS_EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("ChargesTable", "TECHNICIANID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL));
		sq.setCriteria(crit);
		Column taskId = Column.getColumn("TaskDetails", "TASKID", "TaskId");
		Column title = Column.getColumn("TaskDetails", "TITLE", "TaskTitle");
		Column timeSpent = Column.getColumn("ChargesTable", "TIMESPENT").summation();
		timeSpent.setColumnAlias("Timespent");
		sq.addSelectColumn(taskId);
		sq.addSelectColumn(title);
		sq.addSelectColumn(timeSpent);
		sq.addGroupByColumns(new java.util.ArrayList<Column>(java.util.Arrays.asList(taskId, title)));
		return sq;
	}
}
