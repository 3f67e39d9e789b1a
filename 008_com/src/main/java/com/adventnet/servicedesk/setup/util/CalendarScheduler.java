package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Properties;

/**
 * The product's calendar schedules on the task engine's tables: a schedule by name (Schedule), its period (Periodic)
 * and the task input that the engine runs the schedule's workflow template with (Task_Input).
 */
public class CalendarScheduler {

    /** The format in which the product shows a schedule's start (as the SCCM settings do). */
    static final String START_FORMAT = "dd MMM yyyy, HH:mm:ss";

    /**
     * Adds the schedule that the properties describe: scheduleName, workflowName (the template its task input runs),
     * scheduleType ("Hourly"), startDate (milliseconds or as START_FORMAT) and timePeriod (in the type's unit).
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
            Row taskInput = new Row("Task_Input");
            taskInput.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
            taskInput.set("TEMPLATE_NAME", prop.getProperty("workflowName"));
            taskInput.set("SCHEDULE_TIME", startTime);
            schedule.addRow(taskInput);
            return DataAccess.add(schedule);
        } catch (Exception e) {
            throw new IllegalArgumentException("The schedule " + prop.getProperty("scheduleName") + " could not be added", e);
        }
    }
}
