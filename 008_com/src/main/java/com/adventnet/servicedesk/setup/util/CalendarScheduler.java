package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Properties;

/**
 * The product's calendar schedules on the task engine's tables: a schedule by name (Schedule), its period (Periodic)
 * and the task input that the engine runs the schedule's workflow template with (Task_Input); the directory's
 * schedules and a schedule's disabling.
 */
public class CalendarScheduler {

    /** The format in which the product shows a schedule's start (as the SCCM settings do). */
    static final String START_FORMAT = "dd MMM yyyy, HH:mm:ss";

    /**
     * Schedules the backup (details: schedule_name, schedule_interval in hours, START_DATE) on the task engine's
     * template ScheduledBackupTemplate, every interval from the start, in place of the schedule of that name.
     */
    public static void HandleBackupScheduling(Map details) throws Exception {
        java.util.HashMap backup = new java.util.HashMap(details);
        backup.put("taskTemplateName", "ScheduledBackupTemplate");
        handleADScheduling(backup, DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), backup.get("schedule_name"), 0)));
    }

    /**
     * Schedules the distributed asset scan's push to the central server (details: schedule_name, schedule_interval in
     * hours, START_DATE) on the task engine's template ExportImportTask, every interval from the start, in place of
     * the schedule of that name.
     */
    public static void handleDistributedScanScheduling(java.util.Hashtable details) throws Exception {
        java.util.HashMap scan = new java.util.HashMap(details);
        scan.put("taskTemplateName", "ExportImportTask");
        handleADScheduling(scan, DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scan.get("schedule_name"), 0)));
    }

    /**
     * Adds the schedule that the properties describe: scheduleName, workflowName (the template its task input runs),
     * scheduleType ("Hourly"), startDate (milliseconds or as START_FORMAT) and timePeriod (in the type's unit; 0:
     * once). The task input is handed to the task engine, which runs the template's task at those times.
     * Returns the rows added.
     */
    public DataObject addSchedule(Properties prop) {
        try {
            String start = prop.getProperty("startDate");
            Timestamp startTime = new Timestamp(start.matches("\\d+") ? Long.parseLong(start) : new SimpleDateFormat(START_FORMAT).parse(start).getTime());
            DataObject schedule = new WritableDataObject();
            Row scheduleRow = new Row("Schedule");
            scheduleRow.set("SCHEDULE_NAME", prop.getProperty("scheduleName"));
            schedule.addRow(scheduleRow);
            Row periodic = new Row("Periodic");
            periodic.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
            periodic.set("START_DATE", startTime);
            periodic.set("TIME_PERIOD", Long.parseLong(prop.getProperty("timePeriod")));
            periodic.set("UNIT_OF_TIME", prop.getProperty("scheduleType"));
            schedule.addRow(periodic);
            schedule = DataAccess.add(schedule);
            DataObject input = new WritableDataObject();
            Row taskInput = new Row("Task_Input");
            taskInput.set("SCHEDULE_ID", schedule.getFirstValue("Schedule", "SCHEDULE_ID"));
            taskInput.set("TASK_ID", com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("TaskEngine_Task", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("TaskEngine_Task", "TASK_NAME"), prop.getProperty("workflowName"), 0), "TASK_ID"));
            taskInput.set("SCHEDULE_TIME", startTime);
            taskInput.set("ADMIN_STATUS", 3);
            input.addRow(taskInput);
            schedule.merge(com.adventnet.taskengine.Scheduler.getInstance().scheduleTask(prop.getProperty("scheduleName"), prop.getProperty("workflowName"), input, 5, 1, 0));
            return schedule;
        } catch (Exception e) {
            throw new IllegalArgumentException("The schedule " + prop.getProperty("scheduleName") + " could not be added", e);
        }
    }

    /** Whether the schedule of that name has a task input that is not disabled (ADMIN_STATUS 4). */
    public static boolean isScheduleEnabled(String scheduleName) throws Exception {
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("Task_Input"));
        query.addJoin(new com.adventnet.ds.query.Join("Task_Input", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Task_Input", "*"));
        query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0)
                .and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("Task_Input", "ADMIN_STATUS"), 4, 1)
                        .or(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("Task_Input", "ADMIN_STATUS"), null, 0))));
        return !DataAccess.get(query).isEmpty();
    }

    /** The schedule's task input is disabled (ADMIN_STATUS 4): the task engine runs it no more. */
    public static void disableTaskInputForSchedule(String scheduleName) throws Exception {
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("Task_Input"));
        query.addJoin(new com.adventnet.ds.query.Join("Task_Input", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Task_Input", "*"));
        query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
        DataObject inputs = DataAccess.get(query);
        for (java.util.Iterator<?> rows = inputs.getRows("Task_Input"); rows.hasNext(); ) {
            Row row = (Row) rows.next();
            row.set("ADMIN_STATUS", 4);
            inputs.updateRow(row);
        }
        DataAccess.update(inputs);
    }

    /**
     * Schedules the directory's task (details: schedule_name, taskTemplateName, schedule_interval in hours,
     * START_DATE) every interval from the start, in place of the schedule of that name, whose rows it deletes by
     * SCHEDULE_NAME (scheduleBefore, the caller's read of them, is not used). Without an interval (the delta sync's) no period is kept: the schedule and
     * its task input are saved, and the task engine gives it no times.
     */
    public static void handleADScheduling(java.util.HashMap details, DataObject scheduleBefore) throws Exception {
        String scheduleName = (String) details.get("schedule_name");
        String templateName = (String) details.get("taskTemplateName");
        DataAccess.delete(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
        DataObject schedule = new WritableDataObject();
        Row scheduleRow = new Row("Schedule");
        scheduleRow.set("SCHEDULE_NAME", scheduleName);
        schedule.addRow(scheduleRow);
        schedule = DataAccess.add(schedule);
        Object scheduleId = schedule.getFirstValue("Schedule", "SCHEDULE_ID");
        if (details.get("schedule_interval") != null) {
            DataObject periodic = new WritableDataObject();
            Row periodicRow = new Row("Periodic");
            periodicRow.set("SCHEDULE_ID", scheduleId);
            periodicRow.set("START_DATE", details.get("START_DATE"));
            periodicRow.set("TIME_PERIOD", Long.valueOf(String.valueOf(details.get("schedule_interval"))));
            periodicRow.set("UNIT_OF_TIME", "Hours");
            periodic.addRow(periodicRow);
            DataAccess.add(periodic);
        }
        DataObject taskInput = new WritableDataObject();
        Row inputRow = new Row("Task_Input");
        inputRow.set("SCHEDULE_ID", scheduleId);
        inputRow.set("TASK_ID", com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("TaskEngine_Task", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("TaskEngine_Task", "TASK_NAME"), templateName, 0), "TASK_ID"));
        inputRow.set("ADMIN_STATUS", 3);
        taskInput.addRow(inputRow);
        com.adventnet.taskengine.Scheduler.getInstance().scheduleTask(scheduleName, templateName, taskInput, 5, 1, 0);
    }

    /**
     * The schedule's task inputs are enabled again (ADMIN_STATUS 3); a schedule without one gets the template's task
     * on it, in the task engine's pool of that name.
     */
    public static void enableTaskInputForSchedule(String scheduleName, String templateName, String poolName) throws Exception {
        com.adventnet.taskengine.Scheduler scheduler = com.adventnet.taskengine.Scheduler.getInstance();
        java.util.List<Long> inputs = scheduler.getAllTaskInput(scheduleName, templateName);
        if (inputs.isEmpty()) {
            com.adventnet.servicedesk.utils.ServiceDeskUtil.scheduleTask(scheduleName, templateName, poolName);
        }
        for (Long instanceId : inputs) {
            scheduler.setTaskInputAdminStatus(instanceId, 3);
        }
    }

    /** The time of day in seconds after midnight (the Calendar's TIME_OF_DAY). */
    public static String getConvertedTime(Integer hours, Integer minutes) {
        return String.valueOf(hours * 3600L + minutes * 60L);
    }

    /** The day of a date given as dd-MM-yyyy. */
    public static String getDayOfDate(String date) {
        return String.valueOf(Integer.parseInt(date.split("-")[0]));
    }

    /** The month of a date given as dd-MM-yyyy, from 0 for January (as the Calendar's MONTH_OF_YEAR). */
    public static String getMonthOfDate(String date) {
        return String.valueOf(Integer.parseInt(date.split("-")[1]) - 1);
    }

    /** The year of a date given as dd-MM-yyyy. */
    public static String getYearOfDate(String date) {
        return String.valueOf(Integer.parseInt(date.split("-")[2]));
    }

    /**
     * Deletes the schedules of that name ("*" stands for any text) with their times and task inputs, and stops them
     * in the task engine.
     */
    public static void deleteSchedule(String scheduleName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 2);
            for (java.util.Iterator<?> rows = DataAccess.get("Schedule", criteria).getRows("Schedule"); rows.hasNext(); ) {
                com.adventnet.taskengine.Scheduler.suspendTask((String) ((Row) rows.next()).get("SCHEDULE_NAME"));
            }
            DataAccess.delete(criteria);
        } catch (Exception e) {
            throw new IllegalStateException("The schedules " + scheduleName + " could not be deleted", e);
        }
    }

    /** Removes the schedules of that name with their task inputs and periods (Schedule and the rows that name it). */
    public void deleteExistingCalendarSchedules(String scheduleName) throws Exception {
        DataAccess.delete(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
    }
}
