/*
 * Stores, updates, lists and deletes custom schedules, each spread across the Schedule table,
 * exactly one of Periodic or Calendar, Custom_Schedule, an optional Custom_Schedule_CFMapping row
 * and a task-engine Task_Input row. On writes, addCustomSchedule turns API JSON into a details
 * HashMap. createSchedule then either deletes an existing schedule and re-adds it through
 * addSchedule, or adds a new one. It finishes with updateScheduleStatus, which registers the
 * schedule with the task engine. On reads, a base query from getCustomSelectQuery is run twice,
 * once joined to Periodic and once to Calendar, and the merged result goes to
 * getScheduleDetailsFromDO, which rebuilds the API JSON. Paging, sorting and field filtering are
 * then applied in memory.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.customschedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields, so every instance, shared or not, behaves the same; all state lives in
 * the database and the task engine.
 */
public class CustomScheduleUtil {

    private static Logger logger = Logger.getLogger(CustomScheduleUtil.class.getName());
    /**
     * Filled on the first getInstance call and handed back on every later call.
     */
    private static CustomScheduleUtil cschUtil = null;

    public static CustomScheduleUtil getInstance() {
        if (cschUtil == null) {
            cschUtil = new CustomScheduleUtil();
        }
        return cschUtil;
    }

    /**
     * Required keys are name, is_enabled, is_periodic, executor and executor_type; a missing one
     * makes org.json throw JSONException before anything is written. The returned id comes from
     * createSchedule, which returns null when it fails internally rather than throwing.
     */
    public Long addCustomSchedule(JSONObject scheduleObj) throws Exception {
        logger.log(Level.INFO, "Inside the add custom schedule method");
        logger.log(Level.INFO, "Printing the scheduleObj{0}", scheduleObj);
        String scheduleName = scheduleObj.getString("name");
        Boolean scheduleStatus = scheduleObj.getBoolean("is_enabled");
        Boolean isPeriodic = scheduleObj.getBoolean("is_periodic");
        Long schedule_start_date_long = null;
        if (scheduleObj.has("start_time")) {
            schedule_start_date_long = scheduleObj.getLong("start_time");
        }
        HashMap scheduleDetails = new HashMap();
        // Periodic intervals are stored in hours or minutes only: days are turned into hours, and
        // any other interval_type such as "hours" keeps its value with the Hours unit. Example:
        // interval_type "days" with interval_value 2 gives 48 Hours.
        if (isPeriodic) {
            String schedule_interval_type = scheduleObj.getString("interval_type");
            String interval_type = "Hours";
            Long timePeriod = scheduleObj.getLong("interval_value");
            if (schedule_interval_type.equals("days")) {
                timePeriod = 24L * timePeriod;
                interval_type = "Hours";
            }
            // Only 15, 30 and 45 minutes are accepted; any other minute value, for example 20, is
            // silently replaced by 15 rather than rejected.
            if (schedule_interval_type.equals("minutes")) {
                interval_type = "Minutes";
                ArrayList<Long> allowed_minutes_list = getAllowedMinutesInterval();
                if (!allowed_minutes_list.contains(timePeriod)) {
                    timePeriod = 15L;
                }
            }
            scheduleDetails.put("interval_type", interval_type);
            scheduleDetails.put("interval_value", timePeriod.toString());
            // The start is cut to a whole minute in the JVM's default time zone, so 10:05:42.500
            // becomes 10:05:00.000 before being stored as a Timestamp.
            Calendar c = Calendar.getInstance();
            c.setTime(new Date(schedule_start_date_long));
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.SECOND, 0);
            Long schedule_start_time_long = c.getTimeInMillis();
            scheduleDetails.put("start_date", new Timestamp(schedule_start_time_long));
        } else {
            // A one-time schedule is split into calendar fields in the default time zone. MONTH
            // stays zero-based as Calendar returns it, and getScheduleDetailsFromDO relies on that
            // when rebuilding the date. Seconds are dropped: 14:30:50 is stored as timeOfDay 60 *
            // (14 * 60 + 30) = 52200 seconds since midnight.
            Date date = new Date(schedule_start_date_long);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            Integer schedule_start_hours = cal.get(Calendar.HOUR_OF_DAY);
            Integer schedule_start_minutes = cal.get(Calendar.MINUTE);
            scheduleDetails.put("yearOfDecade", cal.get(Calendar.YEAR));
            scheduleDetails.put("monthOfYear", cal.get(Calendar.MONTH));
            scheduleDetails.put("dateOfMonth", cal.get(Calendar.DATE));
            scheduleDetails.put("timeOfDay", new Long(60 * (schedule_start_hours * 60 + schedule_start_minutes)));
            scheduleDetails.put("interval_value", "0");
        }

        // Defaults to false when absent; schedules flagged default are left out of
        // getCustomSchedules and getTotalSchedulesCount.
        Boolean isSDPDefualt = false;
        if (scheduleObj.has("is_default")) {
            isSDPDefualt = scheduleObj.getBoolean("is_default");
        }
        scheduleDetails.put("is_periodic", isPeriodic);
        scheduleDetails.put("name", scheduleName);
        scheduleDetails.put("is_sdp_default", isSDPDefualt);
        String description = "";
        if (scheduleObj.has("description")) {
            // toString lets a non-string description through instead of failing as getString
            // would.
            description = scheduleObj.get("description").toString();
        }
        scheduleDetails.put("description", description);

        scheduleDetails.put("executor", scheduleObj.getString("executor"));
        // Kept only when supplied, because addSchedule writes ARGUMENTS only when the key exists
        // in the map.
        if (scheduleObj.has("arguments")) {
            scheduleDetails.put("arguments", scheduleObj.getString("arguments"));
        }
        scheduleDetails.put("executor_type", scheduleObj.getString("executor_type"));
        // Only read back by addSchedule when executor_type is "custom_function", where it becomes
        // the CFDETAILID of the mapping row.
        if (scheduleObj.has("function_id")) {
            scheduleDetails.put("function_id", scheduleObj.getLong("function_id"));
        }
        scheduleDetails.put("scheduleStatus", scheduleStatus);
        Long scheduleid = null;
        // The presence of id is what makes createSchedule take the delete-and-re-add path instead
        // of a plain insert.
        if (scheduleObj.has("id")) {
            scheduleid = scheduleObj.getLong("id");
        }
        Long scheduleId = createSchedule(scheduleDetails, scheduleid);
        return scheduleId;
    }

    /**
     * Registers or re-registers the schedule with the task engine under the task named
     * CustomScheduleTemplate. It builds one Task_Input row carrying the schedule id, the
     * template's TASK_ID and the admin status. If no template task row is found, TASK_ID stays 0.
     * Any exception is printed and swallowed, so callers cannot tell whether the task was
     * scheduled.
     */
    public void updateScheduleStatus(Long scheduleId, String scheduleName, Boolean isEnabled, Date executionFinishTime) {
        try {
            DataObject spTaskInput = null;
            Scheduler weSC = ResourcesUtil.getInstance().getTaskEngine();
            Row taskInputRow = new Row("Task_Input");
            Long taskId = 0L;
            DataObject te_TaskObj = ResourcesUtil.getInstance().get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), "CustomScheduleTemplate", 2));
            if (te_TaskObj.containsTable("TaskEngine_Task")) {
                Row r = te_TaskObj.getFirstRow("TaskEngine_Task");
                taskId = (Long) r.get("TASK_ID");
            }
            spTaskInput = ResourcesUtil.getInstance().constructDataObject();
            taskInputRow.set("SCHEDULE_ID", scheduleId);
            taskInputRow.set("TASK_ID", taskId);
            if (isEnabled) {
                //  enable
                taskInputRow.set("ADMIN_STATUS", 3);
            } else {
                //  disable
                taskInputRow.set("ADMIN_STATUS", 4);
            }
            // Only set on the update path, so the last run time read before the old schedule was
            // deleted survives on the re-created task.
            if (executionFinishTime != null) {
                taskInputRow.set("EXECUTION_FINISH_TIME", executionFinishTime);
            }
            spTaskInput.addRow(taskInputRow);
            // Passes the schedule name, the template task name and the prepared Task_Input row to
            // the task engine in one call.
            spTaskInput = weSC.scheduleTask(scheduleName, "CustomScheduleTemplate", spTaskInput, 2, 100, -1, "Helpdesk");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	//	**************************************************************
    //					SCHEDULE RELATED METHODS
    // **************************************************************
    public void updateSchedule(DataObject dObject, HashMap scheduleDetails) {
        // Edits an already-loaded DataObject in place and writes it back. dObject must already
        // hold the Schedule and Custom_Schedule rows for the "id" key in scheduleDetails. It may
        // hold a Periodic or a Calendar row. ARGUMENTS is not touched here; only name,
        // description, timing, ISSDPDEFAULT, EXECUTORCLASS and EXECUTION_TYPE change.
        Long scheduleId = (Long) scheduleDetails.get("id");
        try {

            Criteria scheduleCrit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0);
            Row scheduleRow = dObject.getRow("Schedule", scheduleCrit);
            scheduleRow.set("SCHEDULE_NAME", scheduleDetails.get("name"));
            scheduleRow.set("DESCRIPTION", scheduleDetails.get("description"));
            dObject.updateRow(scheduleRow);
            Boolean isPeriodic = (Boolean) scheduleDetails.get("is_periodic");
            if (isPeriodic) {
                //add entries in Periodic table
                Criteria periodicCrit = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0);
                Row periodicRow = dObject.getRow("Periodic", periodicCrit);
                // No Periodic row means the schedule was calendar-based until now, so a Periodic
                // row is added and the Calendar row dropped. This keeps a schedule from holding
                // both kinds of timing at once.
                if (periodicRow == null) {
                    periodicRow = new Row("Periodic");
                    periodicRow.set("SCHEDULE_ID", scheduleId);
                    periodicRow.set("START_DATE", scheduleDetails.get("start_date"));
                    periodicRow.set("TIME_PERIOD", scheduleDetails.get("interval_value"));
                    periodicRow.set("UNIT_OF_TIME", scheduleDetails.get("interval_type"));
                    dObject.addRow(periodicRow);
                    //delete from Calendar table
                    Criteria calendarCrit = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, 0);
                    Row calScheduleRow = dObject.getRow("Calendar", calendarCrit);
                    if (calScheduleRow != null) {
                        dObject.deleteRow(calScheduleRow);
                    }
                } else {
                    periodicRow.set("START_DATE", scheduleDetails.get("start_date"));
                    periodicRow.set("TIME_PERIOD", scheduleDetails.get("interval_value"));
                    periodicRow.set("UNIT_OF_TIME", scheduleDetails.get("interval_type"));
                    dObject.updateRow(periodicRow);
                }
            } else { //not periodic. calendar schedule
                //add entries in Calendar table
                Criteria calendarCrit = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, 0);
                Row calScheduleRow = dObject.getRow("Calendar", calendarCrit);
                // Mirror of the periodic case: switching to a one-time schedule adds a Calendar
                // row and removes any Periodic row for the same id.
                if (calScheduleRow == null) {
                    calScheduleRow = new Row("Calendar");
                    calScheduleRow.set("SCHEDULE_ID", scheduleId);
                    // One-time schedules never repeat, and TIME_OF_DAY is counted in seconds,
                    // which is the unit addCustomSchedule used when computing timeOfDay.
                    calScheduleRow.set("REPEAT_FREQUENCY", "NONE");
                    calScheduleRow.set("UNIT_OF_TIME", "seconds");
                    calScheduleRow.set("TIME_OF_DAY", scheduleDetails.get("timeOfDay"));
                    calScheduleRow.set("DATE_OF_MONTH", scheduleDetails.get("dateOfMonth"));
                    calScheduleRow.set("MONTH_OF_YEAR", scheduleDetails.get("monthOfYear"));
                    calScheduleRow.set("YEAR_OF_DECADE", scheduleDetails.get("yearOfDecade"));
                    dObject.addRow(calScheduleRow);
                    //delete entry from Periodic table
                    Criteria periodicCrit = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0);
                    Row periodicRow = dObject.getRow("Periodic", periodicCrit);
                    if (periodicRow != null) {
                        dObject.deleteRow(periodicRow);
                    }
                } else {
                    calScheduleRow.set("REPEAT_FREQUENCY", "NONE");
                    calScheduleRow.set("UNIT_OF_TIME", "seconds");
                    calScheduleRow.set("TIME_OF_DAY", scheduleDetails.get("timeOfDay"));
                    calScheduleRow.set("DATE_OF_MONTH", scheduleDetails.get("dateOfMonth"));
                    calScheduleRow.set("MONTH_OF_YEAR", scheduleDetails.get("monthOfYear"));
                    calScheduleRow.set("YEAR_OF_DECADE", scheduleDetails.get("yearOfDecade"));
                    dObject.updateRow(calScheduleRow);
                }
            }

            Criteria customScheduleCrit = new Criteria(Column.getColumn("Custom_Schedule", "SCHEDULE_ID"), scheduleId, 0);
            Row customSRow = dObject.getRow("Custom_Schedule", customScheduleCrit);
            customSRow.set("ISSDPDEFAULT", scheduleDetails.get("is_sdp_default"));
            customSRow.set("EXECUTORCLASS", scheduleDetails.get("executor"));
            customSRow.set("EXECUTION_TYPE", scheduleDetails.get("executor_type"));
            dObject.updateRow(customSRow);
            // All row changes go to the database in one transaction. On any failure a rollback is
            // attempted, any error from the rollback itself is ignored, and the original exception
            // is only printed.
            ResourcesUtil.getInstance().getUserTransaction().begin();
            ResourcesUtil.getInstance().update(dObject);
            ResourcesUtil.getInstance().getUserTransaction().commit();

            // The system log entry is written only after the commit succeeded, since any earlier
            // exception jumps straight to the catch.
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Custom Schedules", "Schedule : " + scheduleDetails.get("name") + ", successfully updated", "", 2, 2);
        } catch (Exception e) {
            try {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            } catch (Exception re) {
            }
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh DataObject holding a new Schedule row, exactly one Periodic or Calendar row,
     * a Custom_Schedule row and, for custom functions, a CF mapping row, then adds them in one
     * transaction. It returns the new SCHEDULE_ID, or null if anything threw, in which case a
     * rollback is attempted.
     */
    public Long addSchedule(DataObject dObject1, HashMap scheduleDetails) {
        Long scheduleId = null;
        try {
            DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
            Row scheduleRow = new Row("Schedule");
            scheduleRow.set("SCHEDULE_NAME", scheduleDetails.get("name"));
            scheduleRow.set("DESCRIPTION", scheduleDetails.get("description"));
            dObject.addRow(scheduleRow);

            Boolean isPeriodic = (Boolean) scheduleDetails.get("is_periodic");
            if (isPeriodic) {
                //add entries in Periodic table
                Row periodicRow = new Row("Periodic");
                // Each child row is linked to the new schedule through the SCHEDULE_ID value the
                // Schedule row holds at this point, before anything is committed.
                periodicRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
                periodicRow.set("START_DATE", scheduleDetails.get("start_date"));
                periodicRow.set("TIME_PERIOD", scheduleDetails.get("interval_value"));
                periodicRow.set("UNIT_OF_TIME", scheduleDetails.get("interval_type"));
                dObject.addRow(periodicRow);
            } else { //not periodic. calendar schedule
                //add entries in Calendar table
                Row calScheduleRow = new Row("Calendar");
                calScheduleRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
                calScheduleRow.set("REPEAT_FREQUENCY", "NONE");
                calScheduleRow.set("UNIT_OF_TIME", "seconds");
                calScheduleRow.set("TIME_OF_DAY", scheduleDetails.get("timeOfDay"));
                calScheduleRow.set("DATE_OF_MONTH", scheduleDetails.get("dateOfMonth"));
                calScheduleRow.set("MONTH_OF_YEAR", scheduleDetails.get("monthOfYear"));
                calScheduleRow.set("YEAR_OF_DECADE", scheduleDetails.get("yearOfDecade"));
                dObject.addRow(calScheduleRow);
            }

            Row customSRow = new Row("Custom_Schedule");
            String executor_type = (String) scheduleDetails.get("executor_type");
            customSRow.set("ISSDPDEFAULT", scheduleDetails.get("is_sdp_default"));
            customSRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
            customSRow.set("EXECUTORCLASS", scheduleDetails.get("executor"));
            if (scheduleDetails.containsKey("arguments")) {
                customSRow.set("ARGUMENTS", scheduleDetails.get("arguments"));
            }
            customSRow.set("EXECUTION_TYPE", executor_type);
            // "result" is only present when createSchedule carried it over from the schedule it
            // deleted, so a brand-new schedule starts with no RESULT.
            if (scheduleDetails.containsKey("result")) {
                customSRow.set("RESULT", scheduleDetails.get("result"));
            }
            // CREATED_BY and CREATED_TIME are set to the current user and time on every call,
            // including the re-creation done for an update. An updated schedule therefore shows
            // its update time as created_time.
            Long currentTime = System.currentTimeMillis();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            customSRow.set("CREATED_BY", userId);
            customSRow.set("CREATED_TIME", currentTime);
            dObject.addRow(customSRow);
            // Only custom-function schedules get a mapping row; getScheduleDetailsFromDO reads
            // function_id back only for this executor type.
            if ("custom_function".equals(executor_type)) {
                Long function_id = (Long) scheduleDetails.get("function_id");
                Row custom_Schedule_CFMapping_Row = new Row("Custom_Schedule_CFMapping");
                custom_Schedule_CFMapping_Row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
                custom_Schedule_CFMapping_Row.set("CFDETAILID", function_id);
                dObject.addRow(custom_Schedule_CFMapping_Row);
            }
            ResourcesUtil.getInstance().getUserTransaction().begin();
            DataAccessUtil.getInstance().add(dObject);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            // The id is read from the Schedule row after the commit and is what createSchedule
            // returns and passes to updateScheduleStatus.
            scheduleId = (Long) scheduleRow.get("SCHEDULE_ID");
            // The "result" key also tells an update from a create, so the log says "updated" or
            // "created" and passes a different final argument.
            if (scheduleDetails.containsKey("result")) {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Custom Schedules", "Schedule : " + scheduleDetails.get("name") + ", successfully updated", "", 2, 2);
            } else {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Custom Schedules", "Schedule : " + scheduleDetails.get("name") + ", successfully created", "", 2, 1);
            }
        } catch (Exception e) {
            try {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            } catch (Exception re) {
            }
            e.printStackTrace();
        }
        return scheduleId;
    }

    /**
     * An update here does not edit rows: it deletes the Schedule by id and adds a new one through
     * addSchedule, so the id returned is that of the newly added row. For updates, RESULT and
     * EXECUTION_FINISH_TIME are read before the delete and written onto the new rows. Any
     * exception is printed and null is returned.
     */
    public Long createSchedule(HashMap scheduleDetails, Long scheduleId) throws Exception {
        logger.log(Level.INFO, "schedule_name= {0}", scheduleDetails.get("name").toString());
        DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
        try {
            if (scheduleId != null) { //update operation
                // Loads the current schedule through both the Periodic-joined and the
                // Calendar-joined query and merges them into dObject, the same two-query pattern
                // used by getScheduleDetails.
                SelectQueryImpl sql1 = getCustomSelectQuery();
                SelectQueryImpl sql2 = getCustomSelectQuery();

                sql1.addSelectColumn(new Column("Periodic", "*"));
                Join scheduleJoin3 = new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2);
                sql1.addJoin(scheduleJoin3);

                sql2.addSelectColumn(new Column("Calendar", "*"));
                Join scheduleJoin4 = new Join("Schedule", "Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2);
                sql2.addJoin(scheduleJoin4);

                Criteria schedCrit = new Criteria(Column.getColumn("Custom_Schedule", "SCHEDULE_ID"), scheduleId, 0);
                sql1.setCriteria(schedCrit);
                sql2.setCriteria(schedCrit);
                DataObject customObject1 = ResourcesUtil.getInstance().get(sql1);
                DataObject customObject2 = ResourcesUtil.getInstance().get(sql2);
                dObject.merge(customObject1);
                dObject.merge(customObject2);
            }
            Boolean scheduleStatus = (Boolean) scheduleDetails.get("scheduleStatus");
            String scheduleName = (String) scheduleDetails.get("name");

            if (scheduleId != null) {
                scheduleDetails.put("id", scheduleId);
                // Both values are read before the delete a few lines down, because they belong to
                // the rows being removed and would not be readable afterwards.
                String result = (String) DBUtilities.getInstance().getResultObject("Custom_Schedule", new Criteria(Column.getColumn("Custom_Schedule", "SCHEDULE_ID"), scheduleId, 0), "RESULT");
                Criteria taskInputCrit = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, 0);
                Date executionFinishTime = (Date) DBUtilities.getInstance().getResultObject("Task_Input", taskInputCrit, "EXECUTION_FINISH_TIME");
                scheduleDetails.put("result", result);
                Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0);
                ResourcesUtil.getInstance().delete(criteria);
                // The re-created schedule is registered again with the task engine, carrying the
                // old finish time so last_time is kept.
                scheduleId = addSchedule(dObject, scheduleDetails);
                updateScheduleStatus(scheduleId, scheduleName, scheduleStatus, executionFinishTime);

            } else {
                scheduleId = addSchedule(dObject, scheduleDetails);
                updateScheduleStatus(scheduleId, scheduleName, scheduleStatus, null);
            }
            return scheduleId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // return id or if failure return null
        return null;
    }

    /**
     * Returns true when any Schedule row has this name. The query is not limited to rows that have
     * a Custom_Schedule entry, so names of other schedules count too.
     */
    public Boolean checkSchedule(String schedule_name) throws Exception {
        Boolean value = false;
        Criteria scheduleCrit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), schedule_name, 0, false);
        DataObject scheduleDobj = DataAccessUtil.getInstance().get("Schedule", scheduleCrit);
        if (scheduleDobj != null && !scheduleDobj.isEmpty()) {
            value = true;
        }
        return value;
    }

    /**
     * Fields listed here can be sorted and searched on a database column. Other fields, such as
     * start_time, last_time, next_time or created_time, make getCustomSchedules fall back to
     * in-memory custom sorting.
     */
    public Map getAPIAttributeToDBAttributeMap() {
        Map<String, String[]> apiToDbAttr = new HashMap();
        apiToDbAttr.put("id", new String[]{"Schedule", "SCHEDULE_ID"});
        apiToDbAttr.put("name", new String[]{"Schedule", "SCHEDULE_NAME"});
        apiToDbAttr.put("description", new String[]{"Schedule", "DESCRIPTION"});
        apiToDbAttr.put("executor_type", new String[]{"Custom_Schedule", "EXECUTION_TYPE"});
        apiToDbAttr.put("executor", new String[]{"Custom_Schedule", "EXECUTORCLASS"});
        apiToDbAttr.put("result", new String[]{"Custom_Schedule", "RESULT"});
        return apiToDbAttr;
    }

    /**
     * Returns a page of non-default schedules plus an updated list_info. All matching schedules
     * are loaded, sorted by a mapped column, turned into JSON, optionally reduced to
     * fields_required, and only then cut to the requested 1-based range. The list_info echoed back
     * is rewritten with the effective row_count, start_index, end_index and has_more_rows, and
     * optionally total_count and maximum_allowed_schedules.
     */
    public JSONObject getCustomSchedules(JSONObject filterCriteria) throws Exception {
        JSONObject listInfo = new JSONObject();
        if (filterCriteria.has("list_info") && filterCriteria.get("list_info") != null) {
            listInfo = filterCriteria.getJSONObject("list_info");
        }

        List requiredFieldList = new ArrayList();
        if (filterCriteria.has("fields_required") && filterCriteria.get("fields_required") != null) {
            JSONArray requiredFields = filterCriteria.getJSONArray("fields_required");
            for (int i = 0; i < requiredFields.length(); i++) {
                requiredFieldList.add(requiredFields.getString(i));
            }
        }
        String sortColumnTable = "Schedule", sortColumn = "SCHEDULE_NAME";
        Boolean sortAscOrder = true;
        Map<String, String[]> apiToDbAttrMap = getAPIAttributeToDBAttributeMap();
        // Only the exact value "D" gives descending order; any other value, including "d", leaves
        // the order ascending.
        if (listInfo.has("sort_order") && listInfo.get("sort_order") != null) {
            String sortOrder = listInfo.getString("sort_order");
            if (sortOrder.equals("D")) {
                sortAscOrder = false;
            }
        }
        Boolean isCustomSorting = false;
        // An empty sort_field is replaced by "name" and written back into list_info. A field that
        // is not in the attribute map keeps the default name ordering and only sets the
        // custom-sorting flag.
        if (listInfo.has("sort_field")) {
            String sortField = listInfo.getString("sort_field");
            if ("".equals(sortField)) {
                sortField = "name";
                listInfo.put("sort_field", sortField);
            }
            if (apiToDbAttrMap.containsKey(sortField)) {
                String[] sortFieldDBDetails = apiToDbAttrMap.get(sortField);
                sortColumnTable = sortFieldDBDetails[0];
                sortColumn = sortFieldDBDetails[1];
            } else {
                isCustomSorting = true;
            }
        }

        int startIndex = 1;
        int endIndex = 10;
        int rowCount = 10;

        if (listInfo.has("start_index") && listInfo.get("start_index") != null) {
            startIndex = listInfo.getInt("start_index");
        }

        if (listInfo.has("row_count") && listInfo.get("row_count") != null) {
            rowCount = listInfo.getInt("row_count");
        }

        // end_index is taken into account only when it differs from the default 10. Example: start
        // 5, row_count 3, end_index 10 gives end 5 + 3 - 1 = 7. With start 11 and end_index 20,
        // row_count becomes 10 and end stays 20.
        if (listInfo.has("end_index") && listInfo.get("end_index") != null) {
            endIndex = listInfo.getInt("end_index");
            if (endIndex != 10) {
                rowCount = endIndex - startIndex + 1;
            }
        }
        endIndex = startIndex + rowCount - 1;
        // The effective range is written back as strings. Its row_count and end_index are
        // overwritten again once the page size is known.
        listInfo.put("end_index", Integer.toString(endIndex));
        listInfo.put("row_count", Integer.toString(rowCount));

		//criteria
        JSONObject detailsObj = new JSONObject();
        SelectQueryImpl sql1 = getCustomSelectQuery();
        SelectQueryImpl sql2 = getCustomSelectQuery();
        sql1.addSelectColumn(new Column("Periodic", "*"));
        Join scheduleJoin3 = new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2);
        sql1.addJoin(scheduleJoin3);

        sql2.addSelectColumn(new Column("Calendar", "*"));
        Join scheduleJoin4 = new Join("Schedule", "Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2);
        sql2.addJoin(scheduleJoin4);
        // Every listing starts by excluding schedules flagged as defaults; search terms are ANDed
        // onto this.
        Criteria crit = new Criteria(Column.getColumn("Custom_Schedule", "ISSDPDEFAULT"), false, 0);
        // Each search key must be one of the mapped API fields. Its value is wrapped in asterisks
        // and added as an extra condition, so all search fields must match together.
        if (listInfo.has("search_fields") && !"".equals(listInfo.get("search_fields"))) {
            JSONObject searchFields = listInfo.getJSONObject("search_fields");
            Iterator itr = searchFields.keys();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                if (searchFields.has(key)) {
                    String value = searchFields.getString(key);
                    String[] searchFieldDBDetails = apiToDbAttrMap.get(key);
                    value = "*" + value + "*";
                    crit = crit.and(new Criteria(Column.getColumn(searchFieldDBDetails[0], searchFieldDBDetails[1]), value, 2, false));
                }
            }
        }
        if (listInfo.has("search_fields") && listInfo.get("search_fields").equals("")) {
            listInfo.remove("search_fields");
        }

        sql1.setCriteria(crit);
        sql2.setCriteria(crit);
        // Schedules are read once through the Periodic join and once through the Calendar join,
        // and the two results are merged. The merged DataObject then holds every listed schedule
        // with whichever timing row it has.
        DataObject customObject1 = ResourcesUtil.getInstance().get(sql1);
        DataObject customObject2 = ResourcesUtil.getInstance().get(sql2);
        DataObject customObject = ResourcesUtil.getInstance().constructDataObject();
        customObject.merge(customObject1);
        customObject.merge(customObject2);

        // Sorting happens in memory on the merged rows. The order of Schedule rows read next is
        // the order of the output list.
        customObject.sortRows(sortColumnTable, new SortColumn[]{new SortColumn(new Column(sortColumnTable, sortColumn), sortAscOrder, false)});
        JSONArray detailsArray = new JSONArray();
        Iterator iter = customObject.getRows("Schedule");

        while (iter.hasNext()) {
            Row scheduleRow = (Row) iter.next();
            Long schedule_id = (Long) scheduleRow.get("SCHEDULE_ID");
            JSONObject scheduleDetails = getScheduleDetailsFromDO(customObject, schedule_id);
            // With fields_required set, each schedule object keeps only the listed keys; a listed
            // key the object does not have is simply absent.
            if (requiredFieldList.isEmpty()) {
                detailsArray.put(scheduleDetails);
            } else {
                JSONObject filteredScheduleDetails = new JSONObject();
                Iterator itr = scheduleDetails.keys();
                while (itr.hasNext()) {
                    String key = (String) itr.next();
                    if (requiredFieldList.contains(key)) {
                        filteredScheduleDetails.put(key, (Object)scheduleDetails.get(key));
                    }
                }
                detailsArray.put(filteredScheduleDetails);
            }
        }
        // Paging is applied after all schedules were converted. Custom sorting by time fields then
        // reorders only the rows already on this page, not the whole list.
        JSONArray rangedArray = getSubArray(detailsArray, startIndex, endIndex);
        if (isCustomSorting) {	//since next_time , last_time are custom fields and not in db, additional handling is required
            String field = listInfo.getString("sort_field");
            if (field.equals("start_time") || field.equals("last_time") || field.equals("next_time") || field.equals("created_time")) {
                rangedArray = getSortedJSONArray(rangedArray,listInfo.getString("sort_field"), sortAscOrder);
            }
        }
        detailsObj.put("custom_schedules", rangedArray);
        // The page metadata is recomputed from what was returned. Example: start 11 with 4 rows
        // gives row_count 4 and end_index 14. An empty page at start 11 gives start_index "0" but
        // end_index 10, since endIndex was computed from the old start first.
        listInfo.put("row_count", Integer.toString(rangedArray.length()));
        endIndex = listInfo.getInt("row_count") + listInfo.getInt("start_index") - 1;
        if (rangedArray.length() == 0) {
            listInfo.put("start_index", "0");
        }
        listInfo.put("end_index", Integer.toString(endIndex));

        int totalCount = detailsArray.length();
        // has_more_rows is false only when the total equals the last returned position. For
        // example, 14 schedules with end_index 14 gives false.
        listInfo.put("has_more_rows", !(totalCount == endIndex));
        // The request flag is always removed from the echoed list_info; total_count is added only
        // when the flag is true.
        if (listInfo.has("get_total_count")) {
            if (listInfo.get("get_total_count") != null && listInfo.getBoolean("get_total_count")) {
                listInfo.put("total_count", Integer.toString(totalCount));
            }
            listInfo.remove("get_total_count");
        }
        if (listInfo.has("get_maximum_allowed_schedules")) {
            if (listInfo.get("get_maximum_allowed_schedules") != null) {
                listInfo.put("maximum_allowed_schedules", Integer.toString(getMaximumAllowedSchedules()));
            }
            listInfo.remove("get_maximum_allowed_schedules");
        }
        detailsObj.put("list_info", listInfo);
        return detailsObj;
    }

    /**
     * Returns a new array ordered by the long value under key. A value that is missing or not
     * numeric leaves its variable null. Because valB is read after valA inside the same try, a
     * failure on a leaves valB null too and the pair compares as equal. When only one side is
     * null, the result is 1 for ascending and -1 for descending. An empty array is returned if
     * anything throws.
     */
    public JSONArray getSortedJSONArray(JSONArray inputArray, final String key, final Boolean ascending) {

        JSONArray sortedJsonArray = new JSONArray();
        try {
            List<JSONObject> jsonValues = new ArrayList<JSONObject>();
            for (int i = 0; i < inputArray.length(); i++) {
                jsonValues.add(inputArray.getJSONObject(i));
            }

            Collections.sort(jsonValues, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {

                    Long valA = null;
                    Long valB = null;

                    try {
                        valA = a.getLong(key);
                        valB = b.getLong(key);
                    } catch (JSONException e) {

                    }
                    if (valA == null && valB == null) {
                        return 0;
                    } else if (valA != null && valB != null) {
                        if (valA > valB) {
                            if (ascending) {
                                return 1;
                            } else {
                                return -1;
                            }
                        } else if (valA < valB) {
                            if (ascending) {
                                return -1;
                            } else {
                                return 1;
                            }
                        } else {
                            return 0;
                        }
                    } else {
                        if (ascending) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                }
            });

            for (int i = 0; i < inputArray.length(); i++) {
                sortedJsonArray.put(jsonValues.get(i));
            }
        } catch (Exception e) {
        }
        return sortedJsonArray;
    }

    /**
     * Both bounds are 1-based and inclusive, so start 3 and end 5 on a 10-element array copy
     * indices 2, 3 and 4. A start beyond the array length gives an empty array. Errors are printed
     * and whatever was copied so far is returned.
     */
    public JSONArray getSubArray(JSONArray inputArray, int starIndex, int endIndex) {
        JSONArray subArray = new JSONArray();
        try {
            for (int i = 0; i < inputArray.length(); i++) {
                if (i >= endIndex) {
                    break;
                }
                if (i < starIndex - 1 || i > endIndex - 1) {
                    continue;
                }
                JSONObject inputObj = inputArray.getJSONObject(i);
                subArray.put(inputObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subArray;
    }

    /**
     * Base query shared by every read: Custom_Schedule joined to Schedule and Task_Input, plus a
     * differently typed join to the custom-function mapping. Callers add their own Periodic or
     * Calendar join and criteria before running it.
     */
    public SelectQueryImpl getCustomSelectQuery() throws Exception {
        Table tb = new Table("Custom_Schedule");
        SelectQueryImpl sql = new SelectQueryImpl(tb);
        sql.addSelectColumn(new Column("Schedule", "SCHEDULE_NAME"));
        sql.addSelectColumn(new Column("Schedule", "SCHEDULE_ID"));
        sql.addSelectColumn(new Column("Schedule", "DESCRIPTION"));
        sql.addSelectColumn(new Column("Custom_Schedule", "*"));
        sql.addSelectColumn(new Column("Task_Input", "*"));
        sql.addSelectColumn(new Column("Custom_Schedule_CFMapping", "*"));
        Join scheduleJoin = new Join("Custom_Schedule", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2);
        Join scheduleJoin2 = new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2);
        Join customFunctionJoin = new Join("Custom_Schedule", "Custom_Schedule_CFMapping", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1);
        sql.addJoin(scheduleJoin);
        sql.addJoin(scheduleJoin2);
        sql.addJoin(customFunctionJoin);
        return sql;

    }

    /**
     * Rebuilds the API view of one schedule from a DataObject that may hold many schedules, using
     * scheduleId to pick its rows. Keys are filled section by section, so a missing row only
     * leaves its section out. Any exception is printed and the partly filled object is still
     * returned.
     */
    public JSONObject getScheduleDetailsFromDO(DataObject customDO, Long scheduleId) {
        JSONObject scheduleDetails = new JSONObject();
        try {
            Long currentTime = System.currentTimeMillis();
            Long prevTime = null, startTime = null, nextTime = null;
            Criteria scheduleCrit = new Criteria(Column.getColumn("Custom_Schedule", "SCHEDULE_ID"), scheduleId, 0);
            Row scheduleRow = customDO.getRow("Schedule", scheduleCrit);
            if (scheduleRow != null) {
                scheduleDetails.put("name", (String) scheduleRow.get("SCHEDULE_NAME"));

                String description = (String) scheduleRow.get("DESCRIPTION");
                if (description != null) {
                    scheduleDetails.put("description", (String) scheduleRow.get("DESCRIPTION"));
                } else {
                    scheduleDetails.put("description", JSONObject.NULL);
                }
                scheduleId = (Long) scheduleRow.get("SCHEDULE_ID");
                scheduleDetails.put("id", scheduleId.toString());
            }

            Criteria periodicCrit = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0);
            Row periodicRow = customDO.getRow("Periodic", periodicCrit);
            Criteria calendarCrit = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, 0);
            Row calendarRow = customDO.getRow("Calendar", calendarCrit);
            if (periodicRow != null) {
                Long timePeriod = (Long) periodicRow.get("TIME_PERIOD");
                String unit_of_time = (String) periodicRow.get("UNIT_OF_TIME");
                // Hours that are a multiple of 24 are shown as days, so 48 hours becomes 2 days
                // and 36 hours stays 36 hours. Minute intervals are then relabelled "minutes"
                // without changing the value. The allowed 15, 30 and 45 are never multiples of 24,
                // so they are not divided.
                if (timePeriod % 24L == 0) {
                    timePeriod = timePeriod / 24L;
                    scheduleDetails.put("interval_type", "days");
                    scheduleDetails.put("interval_value", timePeriod.toString());
                } else {
                    scheduleDetails.put("interval_type", "hours");
                    scheduleDetails.put("interval_value", timePeriod.toString());
                }
                if ("Minutes".equals(unit_of_time)) {
                    scheduleDetails.put("interval_type", "minutes");
                }
                Date date = (Date) periodicRow.get("START_DATE");
                if (date != null) {
                    startTime = date.getTime();
                    scheduleDetails.put("start_time", startTime);
                }
                scheduleDetails.put("is_periodic", true);
            } else {
                if (calendarRow != null) {
                    Integer date = (Integer) calendarRow.get("DATE_OF_MONTH");
                    Integer month = (Integer) calendarRow.get("MONTH_OF_YEAR");
                    Integer year = (Integer) calendarRow.get("YEAR_OF_DECADE");
                    Long seconds = (Long) calendarRow.get("TIME_OF_DAY");
                    // Reverses the timeOfDay encoding: 52200 seconds is 870 minutes, which gives
                    // 14 hours and 30 minutes. The month is used as stored, zero-based, matching
                    // how addCustomSchedule saved it.
                    Long minutes = seconds / 60;
                    Long mins = minutes % 60;
                    Long hours = minutes / 60;
                    Calendar c = Calendar.getInstance();
                    c.set(year, month, date, hours.intValue(), mins.intValue(), 0);
                    startTime = c.getTimeInMillis();
                    scheduleDetails.put("start_time", startTime);
                    scheduleDetails.put("is_periodic", false);
                    scheduleDetails.put("interval_type", JSONObject.NULL);
                    scheduleDetails.put("interval_value", JSONObject.NULL);
                }
            }

            Criteria customScheduleCrit = new Criteria(Column.getColumn("Custom_Schedule", "SCHEDULE_ID"), scheduleId, 0);
            Row customScheduleRow = customDO.getRow("Custom_Schedule", customScheduleCrit);
            if (customScheduleRow != null) {
                String executorClass = (String) customScheduleRow.get("EXECUTORCLASS");
                String arguments = (String) customScheduleRow.get("ARGUMENTS");
                String executionType = (String) customScheduleRow.get("EXECUTION_TYPE");
                String result = (String) customScheduleRow.get("RESULT");
                Long createdByUserId = (Long) customScheduleRow.get("CREATED_BY");
                Long createdTime = (Long) customScheduleRow.get("CREATED_TIME");
                scheduleDetails.put("created_by", createdByUserId);
                scheduleDetails.put("created_time", createdTime);
                scheduleDetails.put("executor", executorClass);
                scheduleDetails.put("executor_type", executionType);
                if ("custom_function".equals(executionType)) {
                    Long function_id = (Long) customDO.getRow("Custom_Schedule_CFMapping").get("CFDETAILID");
                    scheduleDetails.put("function_id", function_id);
                }
                if (result != null) {
                    scheduleDetails.put("result", result);
                } else {
                    scheduleDetails.put("result", JSONObject.NULL);
                }
                scheduleDetails.put("arguments", arguments);
            }

            Criteria taskInputCrit = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, 0);
            Row taskRow = customDO.getRow("Task_Input", taskInputCrit);
            if (taskRow != null) {
                // Only ADMIN_STATUS 3, the value updateScheduleStatus writes for enabled, is
                // reported as enabled; any other value or null is reported as disabled.
                Integer status = 3;
                Integer adminStatus = (Integer) taskRow.get("ADMIN_STATUS");
                if (status.equals(adminStatus)) {
                    scheduleDetails.put("is_enabled", true);
                } else {
                    scheduleDetails.put("is_enabled", false);
                }

                Date prevScheduleDate = (Date) taskRow.get("EXECUTION_FINISH_TIME");
                if (prevScheduleDate != null) {
                    prevTime = prevScheduleDate.getTime();
                }
                Date nextScheduleDate = (Date) taskRow.get("SCHEDULE_TIME");
                if (nextScheduleDate != null) {
                    nextTime = nextScheduleDate.getTime();
                    // A stored next run that already lies in the past is reported as no next run.
                    if (nextTime < currentTime) {
                        nextTime = null;
                    }
                }
            }

            // Without a previous finish time, result is forced to null even when Custom_Schedule
            // holds a RESULT, since no run is known.
            if (prevTime == null) {
                scheduleDetails.put("result", JSONObject.NULL);
                scheduleDetails.put("last_time", JSONObject.NULL);
            } else {
                scheduleDetails.put("last_time", prevTime);
            }

            if (nextTime == null) {
                scheduleDetails.put("next_time", JSONObject.NULL);
            } else {
                scheduleDetails.put("next_time", nextTime);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return scheduleDetails;
    }

    /**
     * Loads one schedule with the same Periodic and Calendar merge used for listing and wraps it
     * under "custom_schedules". For an unknown id, the inner object holds only result, last_time
     * and next_time, all null, because no row sections match.
     */
    public JSONObject getScheduleDetails(Long scheduleID) throws Exception {
        JSONObject output_data = new JSONObject();

        SelectQueryImpl sql1 = getCustomSelectQuery();
        SelectQueryImpl sql2 = getCustomSelectQuery();
 
        sql1.addSelectColumn(new Column("Periodic", "*"));
        Join scheduleJoin3 = new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2);
        sql1.addJoin(scheduleJoin3);

        sql2.addSelectColumn(new Column("Calendar", "*"));
        Join scheduleJoin4 = new Join("Schedule", "Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2);
        sql2.addJoin(scheduleJoin4);

        Criteria scheduleCrit = new Criteria(Column.getColumn("Custom_Schedule", "SCHEDULE_ID"), scheduleID, 0);
        sql1.setCriteria(scheduleCrit);
        sql2.setCriteria(scheduleCrit);
        DataObject customObject1 = ResourcesUtil.getInstance().get(sql1);
        DataObject customObject2 = ResourcesUtil.getInstance().get(sql2);
        DataObject customObject = ResourcesUtil.getInstance().constructDataObject();
        customObject.merge(customObject1);
        customObject.merge(customObject2);
        JSONObject scheduleDetails = getScheduleDetailsFromDO(customObject, scheduleID);
        output_data.put("custom_schedules", scheduleDetails);
        return output_data;
    }

    /**
     * The name is read before the delete so the system log entry can still name the schedule.
     * Unlike most write methods here, exceptions propagate to the caller.
     */
    public void deleteCustomSchedule(Long scheduleID) throws Exception {
        String schedule = (String) DBUtilities.getInstance().getResultObject("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, 0), "SCHEDULE_NAME");
        Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, 0);
        ResourcesUtil.getInstance().delete(criteria);
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Custom Schedules", "Schedule : " + schedule + ", successfully deleted", "", 2, 3);
    }

    /**
     * Counts Custom_Schedule rows returned by the base query that are not flagged as defaults. If
     * anything throws, the count reached so far is returned after printing the error.
     */
    public Integer getTotalSchedulesCount() {
        Integer totalCustomSchedules = 0;
        try {
            SelectQueryImpl sql = getCustomSelectQuery();
            DataObject customDO = ResourcesUtil.getInstance().get(sql);
            Iterator iter = customDO.getRows("Custom_Schedule");
            while (iter.hasNext()) {
                Row scheduleRow = (Row) iter.next();
                Boolean isDefault = (Boolean) scheduleRow.get("ISSDPDEFAULT");
                if (isDefault == false) {
                    totalCustomSchedules++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalCustomSchedules;

    }

    /**
     * Reads the limit from global configuration; a missing or non-numeric value makes
     * Integer.valueOf throw, and 0 is returned after printing the error.
     */
    public Integer getMaximumAllowedSchedules() {
        Integer maxiumAllowedCustomSchedules = 0;
        try {
            String cnt = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_SCHEDULES", "CustomSchedules");
            maxiumAllowedCustomSchedules = Integer.valueOf(cnt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return maxiumAllowedCustomSchedules;
    }

    /**
     * Built fresh on each call; addCustomSchedule replaces any other minute interval with 15.
     */
    private ArrayList<Long> getAllowedMinutesInterval() {
        ArrayList<Long> list = new ArrayList<Long>();
        list.add(15L);
        list.add(30L);
        list.add(45L);
        return list;
    }

}
