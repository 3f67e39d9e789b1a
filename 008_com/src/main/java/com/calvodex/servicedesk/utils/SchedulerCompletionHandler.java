/*
 * Handles completion of scheduled task runs. On success it reads the ScheduleDetails row for the
 * run's schedule id. When an occurrence limit is set, it bumps and saves the completed-repetition
 * count. If the limit is reached, the end time has passed, or the frequency is "once", it sets the
 * task input's admin status to 4. It then looks up the task's CLASS_NAME through
 * getCompletionHandlerForEntity, loads that class by reflection and calls its OnCompletion.
 * onFailure only logs the context ids.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.TaskCompletionHandler;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.sdpod.v3api.interfaces.CompletionHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerCompletionHandler implements TaskCompletionHandler {

    private static Logger logger = Logger.getLogger(SchedulerCompletionHandler.class.getName());
    
    public SchedulerCompletionHandler(){
    }
    
    public void onSuccess(TaskContext ctx) throws Exception {
        
        logger.log(Level.INFO, "SchedulerCompletionHandler - onSuccess");

        logger.log(Level.FINE, "SchedulerCompletionHandler :: instance_id::{0}", ctx.getID());
        logger.log(Level.FINE, "SchedulerCompletionHandler :: schedule_id()::{0}", ctx.getScheduleID());
        logger.log(Level.FINE, "SchedulerCompletionHandler :: task_id()::{0}", ctx.getTaskID());
        
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ScheduleDetails"));
        sql.addSelectColumn(Column.getColumn("ScheduleDetails", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("ScheduleDetails", "SCHEDULE_ID"), ctx.getScheduleID(), QueryConstants.EQUAL));

        DataObject dObj = DataAccessUtil.getInstance().get(sql);

        // The schedule row is read directly; every later decision uses the values taken from this
        // one row.
        Row scheduleDetailsRow = dObj.getFirstRow("ScheduleDetails");
        Integer afteroccurrences = (Integer)scheduleDetailsRow.get("AFTEROCCURRENCES");
        Integer repetitionscompleted = (Integer)scheduleDetailsRow.get("REPETITIONSCOMPLETED");
        Long endson = (Long)scheduleDetailsRow.get("ENDSON");
        String frequency = (String)scheduleDetailsRow.get("FREQUENCY");

        logger.log(Level.FINE, "SchedulerCompletionHandler : frequency - {0}", frequency);        
        logger.log(Level.FINE, "SchedulerCompletionHandler : afteroccurrences - {0}",afteroccurrences);
        logger.log(Level.FINE, "SchedulerCompletionHandler : repetitionscompleted - {0}",repetitionscompleted);
        logger.log(Level.FINE,"SchedulerCompletionHandler : endson - {0}",endson);
        logger.log(Level.FINE,"SchedulerCompletionHandler : System.currentTimeMillis() - {0}",System.currentTimeMillis());

        // Only schedules with a positive occurrence limit are counted. The incremented value is
        // both saved and used in the check below, so the run that reaches the limit is caught at
        // once. Example: limit 3 and 2 completed becomes 3, which is saved, and then 3 >= 3 ends
        // the schedule.
        if(afteroccurrences != null && afteroccurrences > 0 ) {
            logger.log(Level.FINE, "SchedulerCompletionHandler : afteroccurrences > 1. Increase the repetitionscompleted count.");
            repetitionscompleted = repetitionscompleted + 1;
            UpdateQuery updateQuery = new UpdateQueryImpl("ScheduleDetails");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ScheduleDetails", "SCHEDULE_ID"), ctx.getScheduleID(), QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("REPETITIONSCOMPLETED", repetitionscompleted);
            DataAccessUtil.getInstance().update(updateQuery);
            logger.log(Level.FINE, "SchedulerCompletionHandler : repetitionscompleted1 - {0}",repetitionscompleted);
        }

        // Because && binds tighter than ||, this is three alternatives: a limit that has been
        // reached, an end time earlier than now, or a "once" frequency. Any one of them is enough.
        if (afteroccurrences != null && repetitionscompleted >= afteroccurrences || (endson != null && endson < System.currentTimeMillis())|| "once".equalsIgnoreCase(frequency)) {
            logger.log(Level.FINE, "SchedulerCompletionHandler : repetitionscompleted >= afteroccurrences (or) endson > System.currentTimeMillis(). So disabling the Schedule.");
            Scheduler s = ((ResourcesUtil.getInstance()).getTaskEngine());
            s.setTaskInputAdminStatus(ctx.getID(), 4);
            
            // The class is instantiated with its no-argument constructor. Any failure in loading
            // it or in OnCompletion is logged and swallowed, so the admin status change above
            // still stands.
            String completionHandler = getCompletionHandlerForEntity(ctx.getTaskID());
            if (completionHandler != null && !completionHandler.isEmpty()) {
                try {
                    CompletionHandler handler = (CompletionHandler) Class.forName(completionHandler).newInstance();
                    handler.OnCompletion(ctx);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception occurred during completionhandler for entity", ex);
                }
            }
        }
    }

    public void onFailure(TaskContext ctx) throws Exception {
        logger.log(Level.INFO, "SchedulerCompletionHandler - onFailure.");
        logger.log(Level.FINE, "SchedulerCompletionHandler :: instance_id::{0}", ctx.getID());
        logger.log(Level.FINE, "SchedulerCompletionHandler :: schedule_id()::{0}", ctx.getScheduleID());
        logger.log(Level.FINE, "SchedulerCompletionHandler :: task_id()::{0}", ctx.getTaskID());
    }

    /**
     * Returns "" when the TaskEngine_Task row is missing. Otherwise it returns CLASS_NAME, which
     * may be null, so the caller checks for both null and empty.
     */
    private String getCompletionHandlerForEntity(Long taskID) throws Exception {
        String completionHandler = "";
        Criteria criteria = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskID, QueryConstants.EQUAL);
        DataObject dataObject = ResourcesUtil.getInstance().get("TaskEngine_Task", criteria);
        if (dataObject != null && !dataObject.isEmpty()) {
            Row taskRow = dataObject.getFirstRow("TaskEngine_Task");
            completionHandler = (String) taskRow.get("CLASS_NAME");
        }
        return completionHandler;
    }
}
