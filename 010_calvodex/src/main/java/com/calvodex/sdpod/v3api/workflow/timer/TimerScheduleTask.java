/*
 * Runs due timer stages in three steps: executeTask picks the modules, executeDueSchedules finds
 * each module's due schedules and each one's record id through the mapping table, and executeStage
 * loads the record and fires the stage. Failures are caught per module and per schedule, so one
 * failure does not stop the others. executeStage holds an API request in the thread's context only
 * for the length of one stage.
 */
package com.calvodex.sdpod.v3api.workflow.timer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The task engine's task that runs the timer stages that came due: the module's TimerSchedule rows
 * waiting in queue whose SCHEDULE_TIME has passed, each fired on its record as an EXECUTE_STAGE timer
 * action (TimerActionDispatcher runs the stage's rules and actions and schedules the next stage or
 * marks the schedule completed). Scheduled by TimerActionConfig for its module (the task's user
 * object); without a module, every module with a timer conf is run.
 */
public class TimerScheduleTask implements Task {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(TimerScheduleTask.class.getSimpleName());

    @Override
    public void executeTask(TaskContext context) throws TaskExecutionException {
        // A null context, or a user object that is not a String (null included), falls through to
        // every module with a timer conf.
        Object module = context != null ? context.getUserObject() : null;
        List<String> modules = new ArrayList<>();
        if (module instanceof String) {
            modules.add((String) module);
        } else {
            modules.addAll(TimerActionConfig.getModulesWithTimerConfig());
        }
        // Each module runs in its own try, so an exception in one is logged and the next module
        // still runs.
        for (String moduleName : modules) {
            try {
                executeDueSchedules(moduleName);
            } catch (Exception e) {
                WF_LOGGER.logSevere("Exception while running the due timer stages of " + moduleName, e);
            }
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

    /** Runs each due, queued schedule of the module's records; a schedule that fails is marked FAILED. */
    public void executeDueSchedules(String module) throws Exception {
        // Without a timer conf the module is skipped; the conf is read again below only after this
        // check, so the get cannot meet an empty Optional.
        if (!WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).isPresent()) {
            return;
        }
        // The cast expects the module's timer conf to be a TimerActionConfig; any other type
        // throws, and executeTask logs it for the module.
        TimerActionConfig timerConfig = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).get();
        String mappingTable = timerConfig.getTableForTimerScheduleMapping();
        String entityColumn = timerConfig.getEntityColumnForTimerScheduleMapping();
        // The column of the module's scheduled_timers field holds the schedule id in the mapping
        // table; it is both the join column and the key for each schedule's mapping row.
        Field scheduleTimerField = EntityFields.getFieldByName(Entity.getByName(module), "scheduled_timers");
        if (mappingTable == null || entityColumn == null || scheduleTimerField == null) {
            return;
        }

        SelectQuery dueQuery = new SelectQueryImpl(Table.getTable("TimerSchedule"));
        // An inner join, so a schedule with no mapping row never comes back from the query.
        dueQuery.addJoin(new Join("TimerSchedule", mappingTable, new String[]{"SCHEDULE_ID"}, new String[]{scheduleTimerField.getColumnName()}, Join.INNER_JOIN));
        dueQuery.addSelectColumn(Column.getColumn("TimerSchedule", "*"));
        dueQuery.addSelectColumn(Column.getColumn(mappingTable, "*"));
        // Due means SCHEDULE_TIME at or before the current millis and still IN_QUEUE: a schedule
        // set for exactly now runs; one set for now plus 1 ms waits for a later run.
        Criteria due = new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_TIME"), System.currentTimeMillis(), QueryConstants.LESS_EQUAL)
                .and(new Criteria(Column.getColumn("TimerSchedule", "RUNNING_STATUS"), TimerActionDispatcher.ScheduleRunningStatus.IN_QUEUE.getRunningStatusId(), QueryConstants.EQUAL));
        dueQuery.setCriteria(due);
        DataObject dueDO = DataAccessUtil.getInstance().get(dueQuery);
        if (dueDO == null || !dueDO.containsTable("TimerSchedule")) {
            return;
        }

        Iterator scheduleRows = dueDO.getRows("TimerSchedule");
        while (scheduleRows.hasNext()) {
            Row scheduleRow = (Row) scheduleRows.next();
            Long scheduleID = scheduleRow.getLong("SCHEDULE_ID");
            Row mappingRow = dueDO.getRow(mappingTable, new Criteria(Column.getColumn(mappingTable, scheduleTimerField.getColumnName()), scheduleID, QueryConstants.EQUAL));
            if (mappingRow == null) {
                continue;
            }
            // Read through Number, so a mapping column typed Integer or Long gives the same long
            // id.
            Long entityID = ((Number) mappingRow.get(entityColumn)).longValue();
            try {
                executeStage(module, entityID, scheduleRow, timerConfig);
            } catch (Exception e) {
                WF_LOGGER.logSevere("Exception while running timer schedule " + scheduleID + " of " + module + " " + entityID, e);
                // A schedule that throws is set to FAILED, which takes it out of IN_QUEUE so later
                // runs skip it; the loop then moves on to the next schedule.
                UpdateQueryImpl failed = new UpdateQueryImpl("TimerSchedule");
                failed.setUpdateColumn("RUNNING_STATUS", TimerActionDispatcher.ScheduleRunningStatus.FAILED.getRunningStatusId());
                failed.setCriteria(new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
                DataAccessUtil.getInstance().update(failed);
            }
        }
    }

    /** Fires the schedule's current stage on the record, read through the module's get API as the system user. */
    protected void executeStage(String module, Long entityID, Row scheduleRow, TimerActionConfig timerConfig) throws Exception {
        Entity entity = Entity.getByName(module);
        // The system user reads the record, is the workflow's login user and owns the request put
        // in context.
        Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
        Object record = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(entity, entityID).setUserId(systemUser).buildAndInvoke().getOutputData();
        // A record that the get API does not return as a JSONObject ends the stage with a log;
        // returning normally leaves the schedule's status as it is, not FAILED.
        if (!(record instanceof JSONObject)) {
            WF_LOGGER.logSevere("Record " + entityID + " of " + module + " not found for its timer schedule " + scheduleRow.get("SCHEDULE_ID"));
            return;
        }
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        bean.merge((JSONObject) record);
        // The holder class named by the timer conf is built reflectively with the same bean as old
        // and new, so the stage sees the record as it now stands.
        EntityDOHolder bindings = timerConfig.getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(entity, bean, bean);

        WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(module, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bindings, timerConfig);
        workFlowExecutionIO.entityID = entityID;
        workFlowExecutionIO.loginUserID = systemUser;
        // WORKFLOW_TYPE is optional on the row; when it is null, the type stays as the constructor
        // left it.
        if (scheduleRow.get("WORKFLOW_TYPE") != null) {
            workFlowExecutionIO.workFlowType = WorkFlowConfig.WorkFlowType.getValueForId(scheduleRow.getInt("WORKFLOW_TYPE"));
        }
        // The stage runs as an update of the record by the system user: its dispatcher and the actions'
        // internal updates read the workflow's transient object off the request in context.
        APIRequest request = APIRequest.getInstance(new InputData(new JSONObject(), entity, entityID), null, false, EntityOperation.UPDATE);
        request.userId = systemUser;
        APIContext.setAPIrequest(request);
        try {
            new TimerActionDispatcher.TimerExecutionDetail(module).setScheduleDetails(scheduleRow).setExecuteStageAsType().fire(workFlowExecutionIO);
        } finally {
            // Removed in finally, so the task's thread carries no request into the next schedule
            // even when the stage throws.
            APIContext.removeAPIRequest();
        }
    }
}
