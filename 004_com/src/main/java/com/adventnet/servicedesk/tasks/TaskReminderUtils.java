package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * A task's reminder: a schedule of the task engine (Schedule, and its Task_Input of the engine's task TaskReminder) that runs
 * once at the reminder's time; TaskDetailsReminder ties the task to the schedule's task input.
 */
public class TaskReminderUtils {

    private static final TaskReminderUtils INSTANCE = new TaskReminderUtils();

    public static TaskReminderUtils getInstance() {
        return INSTANCE;
    }

    /** Adds the schedule of that name to run once on the calendar's day at the hour and minute; the rows added (its Task_Input with the INSTANCE_ID). */
    public DataObject scheduleEventOnce(String scheduleName, Integer hours, Integer minutes, Calendar calendar) throws Exception {
        Calendar at = (Calendar) calendar.clone();
        at.set(Calendar.HOUR_OF_DAY, hours);
        at.set(Calendar.MINUTE, minutes);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        DataObject schedule = new WritableDataObject();
        Row scheduleRow = new Row("Schedule");
        scheduleRow.set("SCHEDULE_NAME", scheduleName);
        schedule.addRow(scheduleRow);
        Row taskInput = new Row("Task_Input");
        taskInput.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        taskInput.set("TASK_ID", DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), "TaskReminder", QueryConstants.EQUAL)).getFirstValue("TaskEngine_Task", "TASK_ID"));
        taskInput.set("SCHEDULE_TIME", new Timestamp(at.getTimeInMillis()));
        schedule.addRow(taskInput);
        return DataAccess.add(schedule);
    }

    /** Drops the task's reminders: their schedules (with their task inputs) and the task's ties to them. */
    public void deleteTaskReminder(Long taskId) throws Exception {
        Criteria ofTask = new Criteria(Column.getColumn("TaskDetailsReminder", "TASKID"), taskId, QueryConstants.EQUAL);
        List<Object> instances = new ArrayList<>();
        for (Iterator rows = DataAccess.get("TaskDetailsReminder", ofTask).getRows("TaskDetailsReminder"); rows.hasNext();) {
            instances.add(Long.valueOf(((Row) rows.next()).get("INSTANCE_ID").toString()));
        }
        if (instances.isEmpty()) {
            return;
        }
        List<Object> schedules = new ArrayList<>();
        for (Iterator rows = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instances.toArray(), QueryConstants.IN)).getRows("Task_Input"); rows.hasNext();) {
            schedules.add(((Row) rows.next()).get("SCHEDULE_ID"));
        }
        DataAccess.delete(ofTask);
        if (!schedules.isEmpty()) {
            DataAccess.delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), schedules.toArray(), QueryConstants.IN));
        }
    }
}
