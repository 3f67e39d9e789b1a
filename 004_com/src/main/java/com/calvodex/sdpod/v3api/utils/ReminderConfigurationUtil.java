package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.taskengine.Scheduler;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Reminders: sending a reminder mail (to_address, subject, description) as the notification factory sends mail,
 * counting the reminders sent for a record, and suspending or resuming a reminder's schedule.
 */
public class ReminderConfigurationUtil {

	private static final ReminderConfigurationUtil INSTANCE = new ReminderConfigurationUtil();

	public static ReminderConfigurationUtil getInstance() {
		return INSTANCE;
	}

	public void sendReminder(JSONObject reminder) throws Exception {
		NotificationFactory.getInstance().sendMailNotification(reminder.getString("to_address"), reminder.optString("subject"),
				reminder.optString("description"), null, "text/html");
	}
	/** Adds one to the count column of the record (table, its id column and id) once a reminder of it is sent. */
	public void updateReminderCount(Long id, String tableName, String idColumn, String countColumn) throws Exception {
		DataObject record = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, idColumn), id, 0));
		if (record.containsTable(tableName)) {
			Row row = record.getFirstRow(tableName);
			Number count = (Number) row.get(countColumn);
			row.set(countColumn, count == null ? 1 : count.intValue() + 1);
			record.updateRow(row);
			DataAccess.update(record);
		}
	}

	/** Suspends ("suspend") or resumes ("resume") the reminder's schedule: the state of its task inputs (4 disabled, 3 enabled). */
	public void updateScheduleStatus(Long scheduleId, String status) throws Exception {
		DataObject inputs = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, 0));
		for (Iterator<?> rows = inputs.getRows("Task_Input"); rows.hasNext();) {
			Scheduler.getInstance().setTaskInputAdminStatus((Long) ((Row) rows.next()).get("INSTANCE_ID"), "suspend".equals(status) ? 4 : 3);
		}
	}
}
