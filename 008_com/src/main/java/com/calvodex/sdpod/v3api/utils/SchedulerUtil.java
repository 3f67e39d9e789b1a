/*
 * Translates a "scheduler" JSON block between API requests and task-engine schedule tables, in
 * both directions. On the write path, addScheduleHandler names the schedule, clears repeat-end
 * columns on parent updates, and links the schedule to a task resolved from schedule_config.json.
 * It then hands off by frequency to a builder that adds one Periodic or Calendar row to a scratch
 * DataObject and merges that into the caller's DataObject. On the read path, transformEntityJSON
 * loads the stored row by schedule id and writes repeat_every plus weekly, monthly or yearly
 * detail back onto the entity JSON. Every method logs through the static logger, which only
 * getInstance assigns, so getInstance must run before any other call.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchedulerUtil 
{
    /**
     * Values compared against the request's "frequency" text. The switch in addScheduleHandler
     * matches them case-sensitively, while the periodic and read paths use equalsIgnoreCase, so
     * only these lowercase spellings reach a builder.
     */
    public static final String MINUTES  = "minutes";
    public static final String HOURS    = "hours";
    public static final String ONCE     = "once";
    public static final String DAILY    = "daily";
    public static final String WEEKLY   = "weekly";
    public static final String MONTHLY  = "monthly";
    public static final String YEARLY   = "yearly";
    /**
     * Static and assigned only inside getInstance; until that first call it is null and every
     * logging line in this class would throw.
     */
    private static Logger logger;

    /**
     * Lazily created single instance; every public entry point is reached through it.
     */
    private static SchedulerUtil util = null;
    
    /**
     * The first call creates the instance and the logger together; later calls return the same
     * object without touching the logger again.
     */
    public static SchedulerUtil getInstance() throws Exception
    {
        if(util == null)
        {            
            util = new SchedulerUtil();            
            logger = Logger.getLogger(SchedulerUtil.class.getName());
        }
        return util;        
    }

    /**
     * Entry point for a scheduler sub-request. It needs dObj to already hold a Schedule row, and
     * it needs apiRequest to be an APIRequest.SubApiRequest, because the cast below runs even when
     * no "scheduler" key is present. Without that key it only logs. With it, the order is: rename
     * the Schedule row, trim repeat-end columns on parent UPDATE, add the Scheduled_Task link,
     * then let the frequency builder merge everything into dObj.
     */
    public void addScheduleHandler(DataObject dObj, APIRequest apiRequest,Entity entity) throws Exception {
        JSONObject inputJSON    = apiRequest.inputData.getInputJSON();           
        JSONObject schedulerJSON    = null; 
        DataObject advancedDO   = null;       
        
        logger.log(Level.FINE, "addScheduleHandler - incoming dObj::{0}",dObj);        
        // Read before any other step. A missing Schedule row in dObj fails here before any input
        // is examined.
        Object scheduleID       = dObj.getRow("Schedule").get("SCHEDULE_ID");
        String scheduleName     = "";
       
        if(inputJSON.has("scheduler"))
        {
            // The stored name gets the current helpdesk appended after an underscore. For example,
            // schedule_name "nightly" with helpdesk "hd1" becomes "nightly_hd1". getString makes
            // schedule_name mandatory once "scheduler" is present.
            scheduleName = inputJSON.getJSONObject("scheduler").getString("schedule_name")+'_'+MDHThreadLocal.getHelpdesk();
            // Boolean.parseBoolean is true only for "true" in any case. So a present flag with
            // "false", "no" or even "" keeps the bare name, while an absent flag keeps the
            // suffixed one. The same rule is repeated in checkAndGetScheduleName and
            // verifyScheduleName, and all three must stay in step or lookups by name will miss.
            if(inputJSON.getJSONObject("scheduler").has("is_portal_specific") && !Boolean.parseBoolean(inputJSON.getJSONObject("scheduler").getString("is_portal_specific"))) {
                scheduleName = inputJSON.getJSONObject("scheduler").getString("schedule_name");
            }
            logger.log(Level.FINE,"Schedule name is {0}",scheduleName);
            // Overwrites SCHEDULE_NAME in the caller's Schedule row, so the name computed above is
            // what gets persisted.
            dObj.set("Schedule", "SCHEDULE_NAME", scheduleName);
        }
        logger.log(Level.FINE, "addScheduleHandler - scheduleID::{0}",scheduleID);
        logger.log(Level.FINE, "addScheduleHandler - scheduleName::{0}",scheduleName);
        logger.log(Level.FINE, "addScheduleHandler - apiRequest.operation::{0}",apiRequest.operation);
        
        // The parent request supplies both the operation (create vs update) and the parent entity
        // name that later picks the task.
        APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
        logger.log(Level.FINE, "addScheduleHandler - parentRequest.operation::{0}",parentRequest.operation);
        logger.log(Level.FINE, "addScheduleHandler - inputJSON::{0}",inputJSON);
        
        if(inputJSON.has("scheduler"))
        {
            schedulerJSON = inputJSON.getJSONObject("scheduler");            
            logger.log(Level.FINE, "addScheduleHandler - schedulerJSON::{0}",schedulerJSON);
            
            
            // Only a parent UPDATE clears stale end settings, so switching, for example, from
            // "after N occurrences" to "ends on" does not leave both columns filled. Here
            // frequency is read with get, which throws when it is missing. On this path frequency
            // is therefore required even though it is checked with has further down.
            if( parentRequest.operation == EntityOperation.UPDATE)
            {
                logger.log(Level.FINE, "addScheduleHandler - scheduler update.");
                if(! ONCE.equalsIgnoreCase(schedulerJSON.get("frequency").toString()))
                {
                    // A "once" schedule has no repetition to end, so its ScheduleDetails row is
                    // left alone. The comparison here ignores case.
                    checkScheduleRepeatEnd(schedulerJSON,dObj);                    
                }
            }
            
            // Scratch container for the new Scheduled_Task and Periodic/Calendar rows. Each
            // builder merges it into dObj as its last step.
            advancedDO = DataAccessUtil.getInstance().constructDataObject();
            
            // Adds the Scheduled_Task link row before any frequency row. It is not merged here; it
            // reaches dObj only through a builder's merge, so on the default branch or when
            // frequency is absent nothing from advancedDO is merged.
            createAdvancedScheduleDetails(scheduleID, schedulerJSON, dObj, advancedDO, parentRequest);
            logger.log(Level.FINE, "addScheduleHandler - dObj1::{0}",dObj);
            if(schedulerJSON.has("frequency"))
            {
                // The cast requires frequency to be a JSON string; a number would throw
                // ClassCastException.
                String frequency = (String) schedulerJSON.get("frequency");

                // Exact-case matching: "Daily" or "WEEKLY" fall to the default branch, which only
                // logs at SEVERE and merges nothing.
                switch (frequency) {
                    // Minutes and hours share one builder that writes a Periodic row; every other
                    // frequency writes a Calendar row.
                    case MINUTES:
                    case HOURS:
                        logger.log(Level.FINE, "addScheduleHandler - create PERIODIC Schedule.");
                        createPeriodicSchedule(scheduleID, schedulerJSON, dObj, advancedDO);
                        break;
                    case ONCE:
                        logger.log(Level.FINE, "addScheduleHandler - createOneTimeSchedule.");
                        createOneTimeSchedule(scheduleID, schedulerJSON, dObj, advancedDO); 
                        break;
                    case DAILY:
                        logger.log(Level.FINE, "addScheduleHandler - createDailyFrequencySchedule.");
                        createDailyFrequencySchedule(scheduleID, schedulerJSON, dObj, advancedDO); 
                         break;  
                    case WEEKLY:
                        logger.log(Level.FINE, "addScheduleHandler - createWeeklyFrequencySchedule.");
                        createWeeklyFrequencySchedule(scheduleID, schedulerJSON, dObj, advancedDO); 
                         break;		  
                    case MONTHLY:
                        logger.log(Level.FINE, "addScheduleHandler - createMonthlyFrequencySchedule.");
                        createMonthlyFrequencySchedule(scheduleID, schedulerJSON, dObj, advancedDO); 
                         break;		  
                    case YEARLY:
                        logger.log(Level.FINE, "addScheduleHandler - createYearlyFrequencySchedule.");
                        createYearlyFrequencySchedule(scheduleID, schedulerJSON, dObj, advancedDO); 
                         break;        
                    default:
                        logger.log(Level.SEVERE, "addScheduleHandler - Frequency given is wrong.");
                        break;
                 }
            }     
             else {
                 logger.log(Level.WARNING, "addScheduleHandler - throw frequency of schedule not available.");
             }
            logger.log(Level.FINE, "addScheduleHandler - dObj2::{0}",dObj);
        }
        logger.log(Level.INFO, "addScheduleHandler - ends");
    }
    
    /**
     * Removes everything stored for one schedule id across four tables. Calendar, Scheduled_Task
     * and Task_Input rows go first and the Schedule row goes last, after the tables that carry its
     * id. Each delete is a separate call, so a failure midway leaves the earlier deletions done
     * and throws to the caller.
     */
    private void deleteExistingCalendarSchedules( Object scheduleID) throws Exception 
    {
        logger.log(Level.INFO, "deleteExistingCalendarSchedules - starts");
        logger.log(Level.FINE, "deleteExistingCalendarSchedules - scheduleID::"+scheduleID);        
        
        // The criterion object is reused by reassignment; only the table name changes between the
        // four deletes.
        Criteria crit1 = new Criteria(Column.getColumn( "Calendar", "SCHEDULE_ID"),scheduleID,0);
        DataAccessUtil.getInstance().delete(crit1);
        crit1 = new Criteria(Column.getColumn( "Scheduled_Task", "SCHEDULE_ID"),scheduleID,0);
        DataAccessUtil.getInstance().delete(crit1);
        crit1 = new Criteria(Column.getColumn( "Task_Input", "SCHEDULE_ID"),scheduleID,0);
        DataAccessUtil.getInstance().delete(crit1);
        crit1 = new Criteria(Column.getColumn( "Schedule", "SCHEDULE_ID"),scheduleID,0);
        DataAccessUtil.getInstance().delete(crit1);   
        
        
        logger.log(Level.INFO, "deleteExistingCalendarSchedules - ends");
    }
     /**
     *  Deletes the schedule entries for the given schedule name.
     * @param scheduleName
     * @throws Exception  
     */
     public void deleteExistingScheduleEntries(String scheduleName) throws Exception 
    {
        logger.log(Level.INFO, "deleteExistingScheduleEntries - starts");
        logger.log(Level.FINE, "deleteExistingScheduleEntries - scheduleName::",scheduleName);
        // The name must match the stored SCHEDULE_NAME exactly, including any helpdesk suffix
        // added when the schedule was created.
        Long scheduleID=getScheduleIDByName(scheduleName);
        deleteExistingCalendarSchedules(scheduleID);
        logger.log(Level.INFO, "deleteExistingScheduleEntries - ends");
    } 
     /**
      * Deletes through the "scheduler" API entity rather than direct table deletes. The cast means
      * scheduleID must be a Long, otherwise ClassCastException. The DELETE result JSON is only
      * logged, not inspected, so an API-level failure that does not throw goes unnoticed here.
      */
     private void deleteExistingScheduleEntriesUsingApi(Object scheduleID) throws Exception
    {
       logger.log(Level.INFO, "deleteExistingScheduleEntriesUsingApi - starts");
       logger.log(Level.FINE, "deleteExistingScheduleEntriesUsingApi - scheduleID::",scheduleID);
       APIRequest apiRequest = null;
       Long[] scheduleArray=  new Long[]{(Long)scheduleID};
       JSONObject status = new JSONObject() ;
            apiRequest = SDPAPIUtil.invokeAPICall("scheduler" , scheduleArray ,EntityOperation.DELETE);
           status=apiRequest.er.getResultJSON(EntityOperation.DELETE); 
           logger.log(Level.FINE,"deleteExistingScheduleEntriesUsingApi - status:: "+ status);
        logger.log(Level.INFO, "deleteExistingScheduleEntriesUsingApi - ends"); 
    }

    /**
     * Requires a "repeat_end" object (getJSONObject throws without it) and a ScheduleDetails row
     * in dObj. Keys are tested by presence, not value, and in fixed precedence: after_occurrences,
     * then on, then never. For example, {"after_occurrences":3,"on":{...}} only clears ENDSON. An
     * object with none of the three keys changes nothing.
     */
    private void checkScheduleRepeatEnd(JSONObject schedulerJSON, DataObject dObj) throws Exception 
    {
        // ScheduleDetails.AFTEROCCURRENCES, ScheduleDetails.REPETITIONSCOMPLETED, ScheduleDetails.ENDSON
        
        Row modifRow = null;
        JSONObject repeat_end = schedulerJSON.getJSONObject("repeat_end");

        if(repeat_end.has("after_occurrences"))
        {
            // Count-based ending: the end date is cleared so only the occurrence limit applies.
            modifRow = dObj.getRow("ScheduleDetails");            
            modifRow.set("ENDSON", null);                        
            dObj.updateRow(modifRow);
        } else if(repeat_end.has("on"))
        {
            // Date-based ending: the occurrence limit is cleared and the completed counter reset
            // to 0, so an earlier count does not carry over.
            modifRow = dObj.getRow("ScheduleDetails");
            modifRow.set("AFTEROCCURRENCES", null);
            modifRow.set("REPETITIONSCOMPLETED", 0);
            dObj.updateRow(modifRow);
        } else if(repeat_end.has("never"))
        {
            // No ending: all three end-related columns are reset.
            modifRow = dObj.getRow("ScheduleDetails");                        
            modifRow.set("AFTEROCCURRENCES", null);
            modifRow.set("REPETITIONSCOMPLETED", 0);
            modifRow.set("ENDSON", null);            
            dObj.updateRow(modifRow);
        }
        logger.log(Level.FINE, "checkScheduleRepeatEnd - dObj::{0}",dObj);
    }

    /**
     * Resolves the task-engine task for the parent entity through schedule_config.json, which
     * throws SDPAPIException when the entry is missing or invalid. It then loads that task's row
     * and adds a Scheduled_Task row to advancedDO. Columns are set by position: column 1 gets the
     * schedule id and column 2 the first column of the TaskEngine_Task row. If the query finds no
     * row, getFirstValue supplies the value for column 2.
     */
    private void createAdvancedScheduleDetails(Object scheduleID, JSONObject schedulerJSON, DataObject parentDO, DataObject advancedDO, APIRequest parentRequest) throws Exception 
    {
        logger.log(Level.INFO, "createAdvancedScheduleDetails - starts");

        String parentEntity = parentRequest.entity.getName();
        logger.log(Level.FINE, "parententity in createAdvancedScheduleDetails() --> {0}",parentEntity);
        String taskName = verifyAndGetTaskEngineTaskName(parentEntity);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
        sql.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"),taskName,0));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        Row scheduledTaskRow=new Row("Scheduled_Task");  
        scheduledTaskRow.set(1, scheduleID);  
        scheduledTaskRow.set(2, dObj.getFirstValue("TaskEngine_Task", 1));
        advancedDO.addRow(scheduledTaskRow);
    }    
    
    /**
     * Writes a Periodic row for minute or hour repetition. start_time.value must be stored as a
     * Long object for the cast, and "repeat_end" is required because getJSONObject throws without
     * it. The row is merged into parentDO together with the Scheduled_Task row already in
     * advancedDO.
     */
    private void createPeriodicSchedule(Object scheduleID, JSONObject schedulerJSON, DataObject parentDO, DataObject advancedDO) throws Exception
    {
        int repeat_every = 0;
        String startDateStr;
        String frequency = (String) schedulerJSON.get("frequency");
        if(schedulerJSON.has("repeat_every"))
        {
            // repeat_every is accepted as a number or numeric string because it is converted
            // through toString. A non-numeric value throws NumberFormatException.
            repeat_every    = Integer.parseInt(schedulerJSON.get("repeat_every").toString());
        }
        JSONObject start_time   = schedulerJSON.getJSONObject("start_time");
        Long start_time_value   = (Long) start_time.get("value");                    
        // Dates are stored as text in the JVM's default time zone, so the stored START_DATE
        // depends on server time zone, not the caller's.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        startDateStr = sdf.format(new Date(start_time_value));
        JSONObject repeatEnd = schedulerJSON.getJSONObject("repeat_end");

        logger.log(Level.INFO ,"createPeriodicSchedule - frequency:{0}, start_time:{1}, start_time_value:{2}",
                                        new Object[]{frequency, start_time, start_time_value});

        Row periodicRow = new Row("Periodic");
        periodicRow.set("SCHEDULE_ID", scheduleID);

        periodicRow.set("START_DATE", startDateStr);

        // isNull is true for both a missing key and JSON null, so END_DATE is written only when
        // repeat_end.on.value is present. Going through toString lets the value arrive as either a
        // number or a numeric string.
        if(!repeatEnd.isNull("on") && !repeatEnd.getJSONObject("on").isNull("value") )
        {
            Long endson = Long.valueOf(repeatEnd.getJSONObject("on").get("value").toString()) ;
            String endDateStr = sdf.format(new Date(endson)); 
             periodicRow.set("END_DATE", endDateStr);
        }
        
        // A missing or zero repeat_every gets a default. "hours" gives 1 and "minutes" gives 5, so
        // {"frequency":"minutes"} yields TIME_PERIOD 5 with UNIT_OF_TIME "Minutes". A negative
        // value is kept as given.
        if(repeat_every == 0)
        {
           if(HOURS.equalsIgnoreCase(frequency)) {
                    repeat_every = 1;
            }
            else if(MINUTES.equalsIgnoreCase(frequency)){
                    repeat_every = 5;
            } 
        }
                
        periodicRow.set("TIME_PERIOD",repeat_every);
        // "Hours" is the default unit and is replaced only for minutes, so any other frequency
        // text reaching this builder would be stored in hours.
        periodicRow.set("UNIT_OF_TIME", "Hours");
        if(MINUTES.equalsIgnoreCase(frequency)) { 
                periodicRow.set("UNIT_OF_TIME", "Minutes");
        }
            
        advancedDO.addRow(periodicRow);
         logger.log(Level.FINE, "createPeriodicSchedule - periodicRow:{0}",periodicRow);
        parentDO.merge(advancedDO);        
    }
    
    /**
     * Builds a single-run Calendar row with schedule type "NONE". The start instant is split into
     * date and time fields in the JVM default zone. Calendar.MONTH is zero-based (January is 0)
     * and is passed on unchanged; the read path hands the stored month back to Calendar.set, which
     * expects the same base.
     */
    private void createOneTimeSchedule(Object scheduleID, JSONObject schedulerJSON, DataObject parentDO, DataObject advancedDO) throws Exception
    {
        String frequency = (String) schedulerJSON.get("frequency");
        JSONObject start_time   = schedulerJSON.getJSONObject("start_time");
        Long start_time_value   = (Long) start_time.get("value");
        
        logger.log(Level.INFO ,"createOneTimeSchedule - frequency:{0}, start_time:{1}, start_time_value:{2}",
                                        new Object[]{frequency, start_time, start_time_value});
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start_time_value);
        CalendarRowConfig calRowConf = new CalendarRowConfig();
        calRowConf.setScheduleType("NONE");
        calRowConf.setFirstDayOfWeek(Calendar.SUNDAY);

        logger.log(Level.FINE, "createOneTimeSchedule - calendar.get(Calendar.DAY_OF_MONTH):{0}, calendar.get(Calendar.MONTH):{1}, calendar.get(Calendar.YEAR):{2}",
                                                                        new Object[]{calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR)});
        logger.log(Level.FINE, "createOneTimeSchedule - calendar.get(Calendar.HOUR_OF_DAY):{0}, calendar.get(Calendar.MINUTE):{1}, calendar.get(Calendar.SECOND):{2}",
                                                                        new Object[]{calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)});

        calRowConf.setStartDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
        calRowConf.setExecutionTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

        Row calendarRow = calRowConf.toCalendarRow();
        calendarRow.set("SCHEDULE_ID", scheduleID);

        advancedDO.addRow(calendarRow);
         logger.log(Level.FINE, "createOneTimeSchedule - calendarRow:{0}",calendarRow);
        parentDO.merge(advancedDO);
    }
    
    /**
     * Builds a DAILY Calendar row. repeat_every becomes the skip frequency and stays 0 when
     * absent, passed as-is with no default unlike the periodic builder. The optional "daily"
     * object only goes to the log line and does not shape the row.
     */
    private void createDailyFrequencySchedule(Object scheduleID, JSONObject schedulerJSON, DataObject parentDO, DataObject advancedDO) throws Exception
    {
        String frequency     = (String) schedulerJSON.get("frequency");
        int repeat_every     = 0;
        if(schedulerJSON.has("repeat_every"))
        {
            repeat_every     = Integer.parseInt(schedulerJSON.get("repeat_every").toString());
        }
        JSONObject start_time   = schedulerJSON.getJSONObject("start_time");
        Long start_time_value   = (Long) start_time.get("value");        
        JSONObject dailyJson = null;
        
         if(schedulerJSON.has("daily"))
         {
            dailyJson = schedulerJSON.getJSONObject("daily");        
         }
        
        logger.log(Level.INFO ,"configureDailyFrequencySchedule - frequency:{0}, start_time:{1}, start_time_value:{2}, dailyJson:{3}",
                                        new Object[]{frequency, start_time, start_time_value, dailyJson});
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start_time_value);
        CalendarRowConfig calRowConf = new CalendarRowConfig();
        // Skip frequency, type and first day of week are set before the start date and time, the
        // same order every calendar builder here follows before toCalendarRow.
        calRowConf.setSkipFrequency(repeat_every);
        calRowConf.setScheduleType("DAILY");
        calRowConf.setFirstDayOfWeek(Calendar.SUNDAY);
		
		
        calRowConf.setStartDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
		calRowConf.setExecutionTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    
        Row calendarRow = calRowConf.toCalendarRow();
        calendarRow.set("SCHEDULE_ID", scheduleID);
        
        advancedDO.addRow(calendarRow);
        parentDO.merge(advancedDO);
	}
    
    /**
     * Builds a WEEKLY Calendar row. The "weekly" object is required (getJSONObject throws without
     * it), but its days_of_week array is optional; without it no days are set on the config.
     */
    private void createWeeklyFrequencySchedule(Object scheduleID, JSONObject schedulerJSON, DataObject parentDO, DataObject advancedDO) throws Exception
    {
        String frequency     = (String) schedulerJSON.get("frequency");   
        int repeat_every     = 0;
        if(schedulerJSON.has("repeat_every"))
        {
            repeat_every     = Integer.parseInt(schedulerJSON.get("repeat_every").toString());
        }
        JSONObject start_time   = schedulerJSON.getJSONObject("start_time");
        Long start_time_value   = (Long) start_time.get("value");        
        JSONObject weeklyJson = schedulerJSON.getJSONObject("weekly"); 
        
        logger.log(Level.INFO ,"createWeeklyFrequencySchedule - frequency:{0}, start_time:{1}, start_time_value:{2}, weeklyJson:{3}",
                                        new Object[]{frequency, start_time, start_time_value ,weeklyJson});

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start_time_value);
        CalendarRowConfig calRowConf = new CalendarRowConfig();
        calRowConf.setSkipFrequency(repeat_every);
        calRowConf.setScheduleType("WEEKLY");
        calRowConf.setFirstDayOfWeek(Calendar.SUNDAY);
		
		
        calRowConf.setStartDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
        calRowConf.setExecutionTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

        JSONArray weeklyDaysJson = null;
        
        if(weeklyJson.has("days_of_week"))
        {
            weeklyDaysJson = weeklyJson.getJSONArray("days_of_week");   
            int[] weeklyDaysArray = new int[weeklyDaysJson.length()];

           // optInt turns a non-numeric or null entry into 0 rather than failing. So ["x",3]
           // becomes {0,3}, and that 0 is stored as given.
           for (int i = 0; i<weeklyDaysJson.length(); i++)
           {
               weeklyDaysArray[i] = weeklyDaysJson.optInt(i);
           }
           calRowConf.setDaysOfWeek(weeklyDaysArray);
        }
        
        Row calendarRow = calRowConf.toCalendarRow();
        calendarRow.set("SCHEDULE_ID", scheduleID);

        advancedDO.addRow(calendarRow);
        parentDO.merge(advancedDO);
	}
    
    /**
     * Builds a MONTHLY Calendar row. The "monthly" object is required, and its start date carries
     * only month and year because the day comes from the chosen days or weeks. days_of_month wins
     * over weeks_of_month when both are present; with neither, no day selection is set.
     */
    private void createMonthlyFrequencySchedule(Object scheduleID, JSONObject schedulerJSON, DataObject parentDO, DataObject advancedDO) throws Exception
    {   
        String frequency     = (String) schedulerJSON.get("frequency");
        int repeat_every     = 0;
        if(schedulerJSON.has("repeat_every"))
        {
            repeat_every     = Integer.parseInt(schedulerJSON.get("repeat_every").toString());
        }
        JSONObject start_time   = schedulerJSON.getJSONObject("start_time");
        Long start_time_value   = (Long) start_time.get("value");        
        JSONObject monthlyJson = schedulerJSON.getJSONObject("monthly");
         logger.log(Level.INFO ,"createMonthlyFrequencySchedule - frequency:{0}, repeat_every:{1}, start_time:{2}, start_time_value:{3}, monthlyJson:{4}",
                                        new Object[]{frequency, repeat_every, start_time, start_time_value, monthlyJson});
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start_time_value);
        CalendarRowConfig calRowConf = new CalendarRowConfig();
        calRowConf.setSkipFrequency(repeat_every);
        calRowConf.setScheduleType("MONTHLY");
        calRowConf.setFirstDayOfWeek(Calendar.SUNDAY);
		
         calRowConf.setStartDateForMonthlySchedule(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
         calRowConf.setExecutionTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        
        if(monthlyJson.has("days_of_month"))  // day of the month
        {
            JSONArray monthlyDaysJson = monthlyJson.getJSONArray("days_of_month");  
            // -1 in the input is the marker checked below.
            int toCheckValue = -1;
            boolean isLastDayPresent = false;

            int[] monthlyDaysArray = new int[monthlyDaysJson.length()];

            for(int i = 0; i<monthlyDaysJson.length();i++)
            {
                monthlyDaysArray[i] = monthlyDaysJson.optInt(i);
                // The flag only needs the first hit, so later elements skip the comparison once it
                // is set.
                if (!isLastDayPresent && monthlyDaysArray[i] == toCheckValue)
                {
                    isLastDayPresent = true;
                }
            }
            logger.log(Level.FINE, "createMonthlyFrequencySchedule - monthlyDaysArray:{0}", new Object[]{Arrays.toString(monthlyDaysArray)});
            logger.log(Level.FINE, "createMonthlyFrequencySchedule - monthlyDaysArray.length:{0}",  new Object[]{monthlyDaysArray.length});
            logger.log(Level.FINE, "createMonthlyFrequencySchedule - isLastDayPresent:{0}", new Object[]{isLastDayPresent});

            if(isLastDayPresent &&  monthlyDaysArray.length > 1)   // -1 given along with other days: drop the -1
            {
                List<Integer> tempAL  = new ArrayList<>();
				
                for( int index=0; index < monthlyDaysArray.length; index++) {
                    tempAL.add(monthlyDaysArray[index]);
				}
				
                // Boxing to Integer selects List.remove(Object), removing the value -1 instead of
                // index -1, which would throw. Only the first -1 is removed. For example,
                // [5,-1,12] becomes [5,12], while [-1,-1,5] becomes [-1,5].
                tempAL.remove(new Integer(-1));
                monthlyDaysArray = new int[tempAL.size()];
				
                for (int i =0; i<tempAL.size(); i++) {
                    monthlyDaysArray[i] = tempAL.get(i);
				}
					
                logger.log(Level.FINE, "createMonthlyFrequencySchedule - monthlyDaysArray1:{0}", new Object[]{Arrays.toString(monthlyDaysArray)});
            }
            else if( isLastDayPresent &&  monthlyDaysArray.length == 1)   // Last day of every month
            {
                // A lone -1 is stored as date 1 with reverse ordering set. The read path turns
                // this back into -1 by negating dates when isDatesInReverseOrder is true.
                monthlyDaysArray[0] = 1;
                calRowConf.useDatesInReverseOrder();
                logger.log(Level.FINE, "createMonthlyFrequencySchedule - useDatesInReverseOrder");
            }

            calRowConf.setDates(monthlyDaysArray);
        }
        else if(monthlyJson.has("weeks_of_month")) 
        {
            JSONArray monthlyWeeksJsonArray = monthlyJson.getJSONArray("weeks_of_month");
            // Only the first entry of weeks_of_month is used; any further entries are ignored. An
            // empty array throws JSONException.
            JSONObject objectInArray = monthlyWeeksJsonArray.getJSONObject(0);
            // Both fields must be held as Long objects for these casts; a value stored as Integer
            // throws ClassCastException.
            int week_of_month = ((Long) objectInArray.get("week_of_month")).intValue();
            int day_of_week = ((Long) objectInArray.get("day_of_week")).intValue();

            calRowConf.setWeeksOfMonth(new int[]{week_of_month});
            calRowConf.setDaysOfWeek(new int[]{day_of_week});
        } 
        
        Row calendarRow = calRowConf.toCalendarRow();
        calendarRow.set("SCHEDULE_ID", scheduleID);

        advancedDO.addRow(calendarRow);
        parentDO.merge(advancedDO);
	}
    
    /**
     * Builds a YEARLY Calendar row. The "yearly" object is required, and the start date carries
     * only the year. Months, days of month and week-of-month selections are each optional, with
     * days_of_month taking precedence over weeks_of_month.
     */
    private void createYearlyFrequencySchedule(Object scheduleID, JSONObject schedulerJSON, DataObject parentDO, DataObject advancedDO) throws Exception
    {
        String frequency     = (String) schedulerJSON.get("frequency");
        int repeat_every     = 0;
        if(schedulerJSON.has("repeat_every")) 
        {
            repeat_every     = Integer.parseInt(schedulerJSON.get("repeat_every").toString());
        }
        JSONObject start_time   = schedulerJSON.getJSONObject("start_time");
        Long start_time_value   = (Long) start_time.get("value");        
        JSONObject yearlyJson = schedulerJSON.getJSONObject("yearly");
        logger.log(Level.INFO ,"createYearlyFrequencySchedule - frequency:{0}, repeat_every:{1}, start_time:{2}, start_time_value:{3}, yearlyJson:{4}",
                                        new Object[]{frequency, repeat_every, start_time, start_time_value, yearlyJson});

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start_time_value);
        CalendarRowConfig calRowConf = new CalendarRowConfig();
        calRowConf.setSkipFrequency(repeat_every);
        calRowConf.setScheduleType("YEARLY");
        calRowConf.setFirstDayOfWeek(Calendar.SUNDAY);
        calRowConf.setExecutionTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        calRowConf.setStartDateForYearlySchedule(calendar.get(Calendar.YEAR));
        
         if(yearlyJson.has("months_of_year"))  // months array
         {
            JSONArray monthsJson = yearlyJson.getJSONArray("months_of_year");

           int[] monthsArray = new int[monthsJson.length()];

           for(int i = 0; i<monthsJson.length();i++) {
               // As in the weekly builder, a non-numeric entry becomes 0 through optInt.
               monthsArray[i] = monthsJson.optInt(i);
           }
           calRowConf.setMonths(monthsArray);
        }
         
        if(yearlyJson.has("days_of_month"))  // day of the month
        {
            JSONArray daysofmonthJson = yearlyJson.getJSONArray("days_of_month");  

            int[] daysArray = new int[daysofmonthJson.length()];
            for(int i = 0; i<daysofmonthJson.length();i++) {
                // Unlike the monthly builder, no -1 handling or reverse ordering is applied here,
                // so every value is passed to setDates as given.
                daysArray[i] = daysofmonthJson.optInt(i);
            }
            calRowConf.setDates(daysArray);
        } 
        else if(yearlyJson.has("weeks_of_month")) 
        {
            JSONArray monthlyWeeksJsonArray = yearlyJson.getJSONArray("weeks_of_month");
            // Same single-entry rule and Long casts as the monthly weeks_of_month branch.
            JSONObject objectInArray = monthlyWeeksJsonArray.getJSONObject(0);
            int week_of_month = ((Long) objectInArray.get("week_of_month")).intValue();
            int day_of_week = ((Long) objectInArray.get("day_of_week")).intValue();

            calRowConf.setWeeksOfMonth(new int[]{week_of_month});
            calRowConf.setDaysOfWeek(new int[]{day_of_week});
        }
   
        Row calendarRow = calRowConf.toCalendarRow();
        calendarRow.set("SCHEDULE_ID", scheduleID);

        advancedDO.addRow(calendarRow);
        parentDO.merge(advancedDO);
	}

    /**
     * Read path: fills a scheduler entity JSON from the stored rows for its "id". optLong gives 0
     * when id is missing, and that 0 is then used in the lookups. Minutes and hours are matched
     * ignoring case and read from Periodic. Only an exact lowercase "once" drops repeat_end. Every
     * other frequency goes through the Calendar row.
     */
    public void transformEntityJSON( EntityBeanObject schedulerJSON) throws Exception 
    {
        logger.log(Level.INFO, "transformEntityJSON - starts");
        logger.log(Level.FINE, "transformEntityJSON - schedulerJSON:{0}",schedulerJSON);
        Long schedule_id = schedulerJSON.optLong("id");
        JSONObject repeat_end = schedulerJSON.optJSONObject("repeat_end");

        if (schedulerJSON.optString("frequency").equalsIgnoreCase("Minutes") || schedulerJSON.optString("frequency").equalsIgnoreCase("Hours")) 
        {
            constructPeriodicScheduleDetails(schedulerJSON,schedule_id);
        } 
        else 
        {           
            //remove repeat_end if scheduler is of type 'once'
            if (schedulerJSON.optString("frequency").equals("once")) {
                // With repeat_end removed, the constructScheduleRepeatEnd call below finds it null
                // and leaves the JSON as it is.
                schedulerJSON.remove("repeat_end");
            } else {
              constructAdvancedScheduleDetails(schedulerJSON,schedule_id);
            }
        }
        // Runs for every frequency, after the detail fields are filled in.
        constructScheduleRepeatEnd(schedulerJSON,schedule_id); 
    }

    /**
     * When repeat_end exists but neither after_occurrences nor on holds a value, both keys are
     * replaced by "never": true. For example, {"after_occurrences":null,"on":null} becomes
     * {"never":true}. If either has a value, or repeat_end itself is missing or null, nothing
     * changes.
     */
    private void constructScheduleRepeatEnd( EntityBeanObject entityJSON,Long schedule_id) throws Exception
    {
      if(!(entityJSON.isNull("repeat_end")))  {

            JSONObject repeatEnd = entityJSON.getJSONObject("repeat_end");        
            Integer afteroccurrences = null;

             if(repeatEnd.isNull("after_occurrences") && repeatEnd.isNull("on"))
             {
                 logger.log(Level.FINE, "constructScheduleRepeatEnd : is 'never'");
                 repeatEnd.remove("after_occurrences" );
                 repeatEnd.remove("on" );
                 repeatEnd.put("never", true);
             }
        }
    }

    /**
     * Copies the stored TIME_PERIOD into repeat_every. The cast requires the column value to come
     * back as a Long, or as null, which is then written as-is.
     */
    private void constructPeriodicScheduleDetails( EntityBeanObject entityJSON, Long schedule_id) throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Periodic"));        
        sql.addSelectColumn(Column.getColumn("Periodic", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), schedule_id, 0));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);        
        Row periodicRow = dObj.getRow("Periodic");
        logger.log(Level.FINE, "constructPeriodicScheduleDetails - entityJSON::{0}",entityJSON);
        Long skipFreq = (Long) dObj.getFirstValue("Periodic", "TIME_PERIOD");
        entityJSON.put("repeat_every", skipFreq);
        
    }

    /**
     * Loads the Calendar row for the schedule and wraps it in CalendarRowConfig to read its
     * fields. Dispatch is on the stored schedule type. A type outside DAILY, WEEKLY, MONTHLY and
     * YEARLY, such as the NONE used for one-time rows, adds nothing to the JSON.
     */
    private void constructAdvancedScheduleDetails( EntityBeanObject entityJSON, Long schedule_id) throws Exception 
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Calendar"));        
        sql.addSelectColumn(Column.getColumn("Calendar", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("Calendar","SCHEDULE_ID"), schedule_id, 0));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);     
        
        Row calRow = dObj.getRow("Calendar");
        CalendarRowConfig calRowConf = new CalendarRowConfig(calRow);
        logger.log(Level.FINE, "constructAdvancedScheduleDetails - calRowConf.getScheduleType()::{0}",calRowConf.getScheduleType());
        
        if(calRowConf.getScheduleType() == CalendarRowConfig.ScheduleType.DAILY)
        {
            constructDailySchedule( entityJSON, schedule_id, calRowConf);
        }
		else if(calRowConf.getScheduleType() == CalendarRowConfig.ScheduleType.WEEKLY)
        {
            constructWeeklySchedule( entityJSON, schedule_id, calRowConf);
        }
        else if(calRowConf.getScheduleType() == CalendarRowConfig.ScheduleType.MONTHLY)
        {
            constructMonthlySchedule( entityJSON, schedule_id, calRowConf);
        }
        else if(calRowConf.getScheduleType() == CalendarRowConfig.ScheduleType.YEARLY)
        {
            constructYearlySchedule( entityJSON, schedule_id, calRowConf);
        }
    }    

    /**
     * Only repeat_every reaches the JSON. The start date and time are rebuilt into a Calendar
     * purely for the log line below. Calendar.set takes the stored zero-based month unchanged,
     * matching how the write path stored it.
     */
    private void constructDailySchedule( EntityBeanObject entityJSON, Long schedule_id, CalendarRowConfig calRowConf) throws Exception {

        int skipFreq                            = calRowConf.getSkipFrequency();   // repeat_every
        int firstDayOfWeek                      = calRowConf.getFirstDayOfWeekValue();

        CalendarRowConfig.Date1 dateObj         = calRowConf.getStartDate();
        CalendarRowConfig.Time1 timeObj         = calRowConf.getExecutionTime();
        
        
        Calendar calendar                       = Calendar.getInstance();
        calendar.set(dateObj.year(), dateObj.month(), dateObj.date(), timeObj.hours(), timeObj.minutes(), timeObj.seconds());
        
        logger.log(Level.FINE, "constructOneTimeSchedule - calendar.getTimeInMillis()::{0}, calendartoString()::{1}",
                                                                            new Object[]{calendar.getTimeInMillis(), calendar.toString()});
        
        entityJSON.put("repeat_every", skipFreq);
    }

    /**
     * Writes repeat_every and a "weekly" object whose days_of_week lists the stored days in stored
     * order, mirroring what createWeeklyFrequencySchedule accepts. The start-time Calendar feeds
     * only the log.
     */
    private void constructWeeklySchedule( EntityBeanObject entityJSON, Long schedule_id, CalendarRowConfig calRowConf) throws Exception {

        int skipFreq                            = calRowConf.getSkipFrequency();   // repeat_every
        int firstDayOfWeek                      = calRowConf.getFirstDayOfWeekValue();

        CalendarRowConfig.Date1 dateObj         = calRowConf.getStartDate();
        CalendarRowConfig.Time1 timeObj         = calRowConf.getExecutionTime();
        Calendar calendar                       = Calendar.getInstance();
        calendar.set(dateObj.year(), dateObj.month(), dateObj.date(), timeObj.hours(), timeObj.minutes(), timeObj.seconds());
        
        logger.log(Level.FINE, "constructWeeklySchedule - calendar.getTimeInMillis()::{0}, calendartoString()::{1}",
                                                                    new Object[]{calendar.getTimeInMillis(), calendar.toString()});
        
        entityJSON.put("repeat_every", skipFreq);

        JSONObject weeklyJSON = new JSONObject();

        JSONArray innerArray = new JSONArray();

        int[] daysArray = calRowConf.getDaysOfWeek();

        for (int i=0;i<daysArray.length;i++) {
            innerArray.put(daysArray[i]);
        }
        weeklyJSON.put("days_of_week", innerArray);  
        entityJSON.put("weekly", weeklyJSON);
    }

    /**
     * Writes repeat_every and a "monthly" object in the same shape the write path accepts. Stored
     * dates, when present, become days_of_month. Otherwise the first stored week and day become a
     * single weeks_of_month entry.
     */
    private void constructMonthlySchedule( EntityBeanObject entityJSON, Long schedule_id, CalendarRowConfig calRowConf) throws Exception {

        int skipFreq                            = calRowConf.getSkipFrequency();   // repeat_every
        int firstDayOfWeek                      = calRowConf.getFirstDayOfWeekValue();         

        CalendarRowConfig.Date1 dateObj         = calRowConf.getStartDate();
        CalendarRowConfig.Time1 timeObj         = calRowConf.getExecutionTime();
        Calendar calendar                       = Calendar.getInstance();
        calendar.set(dateObj.year(), dateObj.month(), dateObj.date(), timeObj.hours(), timeObj.minutes(), timeObj.seconds());
        
        logger.log(Level.FINE, "constructMonthlySchedule - calendar.getTimeInMillis()::{0}, calendartoString()::{1}",
                                                                    new Object[]{calendar.getTimeInMillis(), calendar.toString()});
        
        entityJSON.put("repeat_every", skipFreq);

        JSONObject monthlyJSON = new JSONObject();
        
        int[] daysArray = calRowConf.getDates();
        boolean isDatesInReverseOrder = calRowConf.isDatesInReverseOrder();
        if (daysArray !=null && daysArray.length > 0) 
        {
                JSONArray days_of_month_Array = new JSONArray();
                int i1;

                for(int i=0; i<daysArray.length; i++)
                {
                    if(isDatesInReverseOrder)
                    {
                        // With reverse ordering each date is negated, and the negated value is
                        // also written back into daysArray. A stored [1] therefore appears as
                        // [-1], the last-day marker the write path turned into date 1.
                        daysArray[i] = i1 = daysArray[i] * -1;                
                    }
                    else 
                    {
                        i1 = daysArray[i];
                    }

                    days_of_month_Array.put(i1);
                }
                monthlyJSON.put("days_of_month", days_of_month_Array);
        } 
        else 
        {
                // Only element 0 of each array is read, matching the write path, which stores a
                // single week and day.
                int[] week_of_month_Array = calRowConf.getWeeksOfMonth();
                int[] day_of_week_Array = calRowConf.getDaysOfWeek();

                JSONObject innerJSON = new JSONObject();
                innerJSON.put("week_of_month", week_of_month_Array[0]);
                innerJSON.put("day_of_week", day_of_week_Array[0]);

                 JSONArray innerArray = new JSONArray();
                innerArray.put(innerJSON);

                monthlyJSON.put("weeks_of_month", innerArray);
        }
		
        entityJSON.put("monthly", monthlyJSON);
    }

    /**
     * Writes repeat_every and a "yearly" object. months_of_year is always written from getMonths,
     * then either days_of_month or a single weeks_of_month entry, whichever the stored dates
     * imply. Dates are copied without sign changes because the yearly write path never sets
     * reverse ordering.
     */
    private void constructYearlySchedule( EntityBeanObject entityJSON, Long schedule_id, CalendarRowConfig calRowConf) throws Exception {

        int skipFreq                            = calRowConf.getSkipFrequency();   // repeat_every
        int firstDayOfWeek                      = calRowConf.getFirstDayOfWeekValue();         

        CalendarRowConfig.Date1 dateObj         = calRowConf.getStartDate();
        CalendarRowConfig.Time1 timeObj         = calRowConf.getExecutionTime();
        Calendar calendar                       = Calendar.getInstance();
        calendar.set(dateObj.year(), dateObj.month(), dateObj.date(), timeObj.hours(), timeObj.minutes(), timeObj.seconds());
        
        logger.log(Level.FINE, "constructYearlySchedule - calendar.getTimeInMillis()::{0}, calendartoString()::{1}",
                                                                    new Object[]{calendar.getTimeInMillis(), calendar.toString()});
        
        entityJSON.put("repeat_every", skipFreq);

        JSONObject yearlyJSON = new JSONObject();

        JSONArray months_of_year_JSONArray = new JSONArray();
        int[] months_of_year_Array = calRowConf.getMonths();

        for (int i=0; i<months_of_year_Array.length; i++) 
        {
            months_of_year_JSONArray.put(months_of_year_Array[i]);        
        }

        yearlyJSON.put("months_of_year", months_of_year_JSONArray);
        
        int[] daysArray = calRowConf.getDates();
        if(daysArray != null && daysArray.length > 0) // days in a month
        {
            JSONArray days_of_month_JSONArray = new JSONArray();
            for (int i=0;i<daysArray.length;i++) 
            {
                days_of_month_JSONArray.put(daysArray[i]);        
            }

             yearlyJSON.put("days_of_month", days_of_month_JSONArray);
        } 
        else // weeks in a month
        {
            int[] week_of_month_Array = calRowConf.getWeeksOfMonth();
            int[] day_of_week_Array = calRowConf.getDaysOfWeek();

            JSONObject innerJSON = new JSONObject();
            innerJSON.put("week_of_month", week_of_month_Array[0]);
            innerJSON.put("day_of_week", day_of_week_Array[0]);

            JSONArray innerArray = new JSONArray();
            innerArray.put(innerJSON);

            yearlyJSON.put("weeks_of_month", innerArray);
        }
        entityJSON.put("yearly", yearlyJSON);
    }

    /**
     * Exact-name lookup returning the first matching SCHEDULE_ID. The cast requires the column to
     * come back as a Long. verifyScheduleName treats a null result, or an exception from this
     * call, as meaning no schedule holds the name.
     */
    public Long getScheduleIDByName( String scheduleName ) throws Exception{
      logger.log(Level.INFO, "getScheduleIDByName - starts");
      logger.log(Level.FINE, "getScheduleIDByName - scheduleName:{0}",scheduleName);
      SelectQuery sql = new SelectQueryImpl(Table.getTable("Schedule"));
      sql.addSelectColumn(Column.getColumn("Schedule", "*"));
      sql.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName , 0));
      DataObject dObj = DataAccessUtil.getInstance().get(sql);
      Long scheduleID = (Long) dObj.getFirstValue("Schedule", "SCHEDULE_ID");
      logger.log(Level.FINE, "getScheduleIDByName - scheduleID::{0}",scheduleID);
      return scheduleID;      
    }

    /**
     * Computes the same stored schedule name as addScheduleHandler, but only when the request has
     * navigation info and a "scheduler" object. In every other case it returns "". Once
     * "scheduler" is present, schedule_name is mandatory because getString throws without it.
     */
    public String checkAndGetScheduleName(APIRequest apiRequest) throws Exception {
         logger.log(Level.INFO, "checkAndGetScheduleName() starts");

         String scheduleName = "";
         
        if(apiRequest.navigationInfo != null) {
             
             logger.log(Level.FINE, "inside checkAndGetScheduleName()");
             JSONObject inputJSON = apiRequest.inputData.getInputJSON();
             logger.log(Level.FINE,"input json value --> {0}",inputJSON.toString());
             if(inputJSON.has("scheduler")) {
                 scheduleName = inputJSON.getJSONObject("scheduler").getString("schedule_name")+'_'+MDHThreadLocal.getHelpdesk();
                 if(inputJSON.getJSONObject("scheduler").has("is_portal_specific") && !Boolean.parseBoolean(inputJSON.getJSONObject("scheduler").getString("is_portal_specific"))) {
                     scheduleName = inputJSON.getJSONObject("scheduler").getString("schedule_name");
                 }
                 logger.log(Level.FINE,"Schedule name is {0}",scheduleName);
                 return scheduleName;
             }
         }
         return "";
    }

    /**
     * Registers a schedule with the task engine using the "workflowName" and "scheduleName"
     * entries of prop, as built by getScheduleProperties. Any exception inside is caught and
     * logged, and the method then returns null, so callers must treat null as failure.
     */
    public DataObject addScheduleDetails(EntityBeanObject inputJSON, HashMap prop) throws Exception {
        logger.log(Level.INFO, "SchedulerUtil - addScheduleDetails called");
        logger.log(Level.FINE,"The props in addSchedule are "+prop);
        DataObject schDo = null;
        try{

            String taskName = (String)prop.get("workflowName");
            logger.log(Level.FINE,"addScheduleDetails taskName :: "+taskName);
            String scheduleName = (String)prop.get("scheduleName");
            logger.log(Level.FINE, "addScheduleDetails : scheduleName - {0}", scheduleName);

            DataObject taskInputDO  = ResourcesUtil.getInstance().constructDataObject();
            Row taskInputRow = new Row("Task_Input");
            taskInputDO.addRow(taskInputRow);

            // A completion handler is attached only for schedules that can finish. For example,
            // after_occurrences 3 or an on.value above 0 adds it, while after_occurrences 0 with
            // no end date does not.
            if(!inputJSON.isNull("repeat_end")) {

                JSONObject repeatEnd = inputJSON.getJSONObject("repeat_end");        
                Integer afteroccurrences = null;
                if(!repeatEnd.isNull("after_occurrences"))  {
                    // The cast needs after_occurrences held as an Integer; any other numeric type
                    // throws ClassCastException, which the catch below turns into a null result.
                    afteroccurrences = (Integer) repeatEnd.get("after_occurrences");
                } 
                logger.log(Level.FINE, "addScheduleDetails : afteroccurrences - {0}", afteroccurrences);
                Long endson = null;
                if(!repeatEnd.isNull("on") && !repeatEnd.getJSONObject("on").isNull("value"))  {
                    endson = (Long) Long.valueOf(repeatEnd.getJSONObject("on").get("value").toString());   
                } 
                logger.log(Level.FINE, "addScheduleDetails : endson - {0}", endson);

                if( ((afteroccurrences != null) && (afteroccurrences > 0)) || ((endson != null) && (endson > 0)) ){
                    logger.log(Level.FINE, "addScheduleDetails : afteroccurrences > 0 (or) endson > 0.");
                    Row defaultTaskRow = new Row("Default_Task_Input");
                    // Ties the handler row to the task-input row by copying the Task_Input row's
                    // first column value into the same position.
                    defaultTaskRow.set(1, taskInputRow.get(1));
                    defaultTaskRow.set("VARIABLE_NAME", "task.completion.handler");
                    defaultTaskRow.set("VARIABLE_VALUE", "com.calvodex.servicedesk.utils.SchedulerCompletionHandler");
                    taskInputDO.addRow(defaultTaskRow);
                }
            }

            Scheduler sch = ResourcesUtil.getInstance().getTaskEngine();
            String threadPoolName = null;
            // Default transaction timeout, replaced by -1 when the caller opts out of a
            // transaction or when the task name below requests it.
            int transactionTimeOut = 18000;

            // equals(false) matches only a Boolean false value; the string "false" would leave the
            // default in place. getScheduleProperties always stores true, so only other callers
            // can trigger -1 here.
            if(prop.get("isTransactionRequired") != null && prop.get("isTransactionRequired").equals(false)){
                transactionTimeOut = -1;
            }

            // Picks a named thread pool, and for some tasks a -1 timeout, from the exact task
            // name. Unrecognised names keep threadPoolName null and fall through to the overload
            // without a pool argument.
            if("ScheduledReportTemplate".equals(taskName)){
                threadPoolName = "Reports";
            }else if("ScheduledBackupTemplate".equals(taskName)) {
                threadPoolName = "AssetNotification";
            }else if("ScheduledTaskReminderTemplate".equals(taskName)){
                threadPoolName = "CommonActivities";
                transactionTimeOut = -1;
            }else if("ScheduledReminderTemplate".equals(taskName)){
                threadPoolName = "CommonActivities";
            } else if("AITrainingTemplate".equals(taskName) || "AIAccuracyTemplate".equals(taskName) || "AIUpdateTemplate".equals(taskName)){
                threadPoolName = "CommonActivities";
                transactionTimeOut = -1;
            } else if("ScheduleWorkstation".equals(taskName)){
                threadPoolName = "Asset";
                transactionTimeOut = -1;
            } else if ("CleanSoftwareCIsTemplate".equals(taskName)){
                threadPoolName = "AssetNotification";
                transactionTimeOut = -1;
            } else if("ScheduledRequestTemplate".equals(taskName)){
                threadPoolName = "CommonActivities";
                transactionTimeOut = -1;
            }
            logger.log(Level.FINE,"addScheduleDetails scheduleName: "+scheduleName);
            logger.log(Level.FINE,"addScheduleDetails taskName: "+taskName);
            logger.log(Level.FINE,"addScheduleDetails taskInputDO: "+taskInputDO);
            // Both overloads receive the same name, task, input rows and numeric arguments; the
            // only difference is whether a pool name is passed.
            if(threadPoolName != null){
                schDo = sch.scheduleTask(scheduleName, taskName, taskInputDO,2,100,transactionTimeOut,threadPoolName);
            }else{
                schDo = sch.scheduleTask(scheduleName, taskName, taskInputDO,2,100,transactionTimeOut);
            }
            logger.log(Level.INFO, "addScheduleDetails Schedule added");
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Unable to add schedule ",ex);
        }
        return schDo;
    }

    /**
     * @param event The EntityEvent that is triggered.
     * @param resultDO The newly set values from the Operation.
     * @throws Exception
     */
    public void addParentRelatedEntries(EntityEvent event, DataObject resultDO) throws Exception {
        logger.log(Level.INFO, "addParentRelatedEntries : starts");

        // event.request must be a SubApiRequest with non-null navigationInfo, since both are used
        // without checks.
        APIRequest parentRequest = ((APIRequest.SubApiRequest) event.request).getParentRequest();
        String parentName = parentRequest.entity.getName();
        logger.log(Level.FINE, "addParentRelatedEntries : parentName - {0}", parentName);
        Long parentID = event.request.navigationInfo.getParentId();
        logger.log(Level.FINE, "addParentRelatedEntries : parentID - {0}", parentID);
        // Extra linking happens only when the parent is "pmtask" (compared ignoring case). The
        // bridge class is loaded reflectively by name and instantiated on every call; a missing
        // class surfaces as ClassNotFoundException to the caller.
        if("pmtask".equalsIgnoreCase(parentName)){
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            sdpBridge.attachSReqAndTaskInput(parentID, resultDO);
        }
        logger.log(Level.INFO, "addParentRelatedEntries : ends");
    }

    /**
     * Maps a parent entity name to a task-engine task name through conf/schedule_config.json,
     * located one directory above the user dir. The file is re-read and parsed on every call, so
     * edits take effect without a restart. It expects an object keyed by entity name, each with a
     * "taskName", for example {"<entity>":{"taskName":"<task>"}}. A missing file, entity or
     * taskName each throws SDPAPIException 4012 with its own message key, and the name found is
     * also checked by verifyTaskName.
     */
    public String verifyAndGetTaskEngineTaskName(String parentEntity) throws Exception{
        logger.log(Level.INFO, "VerifyAndGetTaskEngineTaskName : starts");
        String parentName = parentEntity;
        logger.log(Level.FINE, "VerifyAndGetTaskEngineTaskName : parentName - {0}", parentName);
        String taskName = "";

        String configLocation = ResourcesUtil.getUserDir()+File.separator+".."+File.separator+"conf"+File.separator+"schedule_config.json";
        if(new File(configLocation).exists()) {
            // Bytes are decoded with the platform default charset.
            String jsonString = new String(Files.readAllBytes(Paths.get(configLocation)));
            logger.log(Level.FINE, "schedule_config.json file as string {0}", jsonString);
            JSONObject jsonObject = new JSONObject(jsonString);
            if(jsonObject.has(parentName)){
                if(jsonObject.getJSONObject(parentName).has("taskName")){
                    taskName = jsonObject.getJSONObject(parentName).getString("taskName");
                    logger.log(Level.FINE,"task name retrived from file - {0}", taskName);
                    verifyTaskName(taskName);
                } else{
                   logger.log(Level.SEVERE,"taskName field is not present in schedule_config.json file");
                   throw new SDPAPIException("common.scheduler.taskname.error", 4012);
                }
            } else{
                logger.log(Level.SEVERE,"parent entity is not present in schedule_config.json file");
                throw new SDPAPIException("common.scheduler.entity.error", 4012);
            }
        } else{
            logger.log(Level.SEVERE,"schedule_config.json file is not present");
            throw new SDPAPIException("common.scheduler.configuration.file.error", 4012);
        }
        logger.log(Level.INFO, "VerifyAndGetTaskEngineTaskName : ends");
        return taskName;
    }
    
    /**
     * Builds the prop map consumed by addScheduleDetails. The schedule name is taken from the
     * entity JSON as-is, with no helpdesk suffix added. The task name goes through the same config
     * lookup and verification as the write path, so the same 4012 and 4001 errors can surface
     * here.
     */
    public HashMap getScheduleProperties(APIRequest parentRequest,EntityBeanObject inputJSON) throws Exception {
        logger.log(Level.INFO, "getScheduleProperties : starts");
        HashMap prop = null;
        String scheduleName = inputJSON.getString("schedule_name");
        String parentEntity = parentRequest.entity.getName();
        logger.log(Level.FINE, "parent entity in getScheduleProperties --> {0}",parentEntity);
        String taskName = verifyAndGetTaskEngineTaskName(parentEntity);
        prop = new HashMap();
        prop.put("workflowName", taskName);
        prop.put("scheduleName", scheduleName);
        prop.put("isTransactionRequired", true);
        logger.log(Level.FINE, "getScheduleProperties : prop - {0}",prop);
        return prop;
    }

    /**
     * Confirms the task exists in the task engine by looking up its id. Every failure, including a
     * lookup exception and the SDPAPIException thrown inside the try, is caught and rethrown as
     * the same 4001 error, so callers cannot tell the causes apart.
     */
    public void verifyTaskName(String taskName)throws Exception{
        logger.log(Level.FINE," inside verifyTaskName()");
        try{
                 Long taskID = PersistenceUtil.getIDByNameForTask(taskName);        
                 if(taskID == null || taskID.toString().isEmpty()) {
                     logger.log(Level.SEVERE,"Invalid taskName");
                     throw new SDPAPIException("common.scheduler.taskname.invalid", 4001);
                 } else{
                     logger.log(Level.INFO,"Valid taskName");
                     logger.log(Level.FINE,"task id for the task name {0} is {1}",new String[]{taskName,taskID.toString()});
                 }
             }catch(Exception e){
                logger.log(Level.SEVERE,"Invalid taskName",e);
                throw new SDPAPIException("common.scheduler.taskname.invalid", 4001);
             }
         }

                    /**
                     * Returns true when the requested schedule name is free. That is the case when
                     * the lookup finds no id, or when the lookup throws, which is logged as a
                     * valid name. It returns false when a schedule already holds the name or when
                     * "scheduler" or "schedule_name" is missing. The name is built with the same
                     * suffix rule as addScheduleHandler, but read through get().toString(), so a
                     * non-string schedule_name is accepted here.
                     */
                    public boolean verifyScheduleName(APIRequest apiRequest)throws Exception{
                        logger.log(Level.FINE,"verifyScheduleName() starts");
                        JSONObject inputJSON    = apiRequest.inputData.getInputJSON();           
                        JSONObject schedulerJSON    = null; 
                        String scheduleName     = "";
                        if(inputJSON.has("scheduler"))
                        {
                            schedulerJSON = inputJSON.getJSONObject("scheduler");
                            if(schedulerJSON.has("schedule_name"))
                                {
                                    scheduleName = schedulerJSON.get("schedule_name").toString()+'_'+MDHThreadLocal.getHelpdesk();
                                    if(schedulerJSON.has("is_portal_specific") && !Boolean.parseBoolean(schedulerJSON.getString("is_portal_specific"))) {
                                        scheduleName = schedulerJSON.get("schedule_name").toString();
                                    }
                                    logger.log(Level.FINE,"Schedule name is {0}",scheduleName);
                                    try{
                                        Long scheduleId = getScheduleIDByName(scheduleName );
                                        if(scheduleId == null || scheduleId.toString().isEmpty()) {
                                            return true;
                                        }
                                        else{
                                            logger.log(Level.SEVERE,"Invalid ScheduleName");
                                            return false;
                                        }
                                    }catch(Exception e)
                                    {
                                        logger.log(Level.INFO,"valid ScheduleName");
                                        return true;
                                    }	              
                                }
                                else {
                                    logger.log(Level.SEVERE,"schedule_name field is not present in input data");
                                    return false;
                                }
                        }else{
                        logger.log(Level.SEVERE,"scheduler field is not present in input data");
                        return false;
                        }
                    }
     }
