/*
 * Keeps one TimerSchedule row per timer and entity, tied to the entity through a module-specific
 * mapping table, and moves that row through the timer's stages. fireAction sends each action type
 * to a handler, and every handler finds the row through getSchedulerDO and getScheduleIDFromDB,
 * which cache their results in timerScheduleDO and scheduleID for the dispatcher's lifetime.
 * calculateScheduleTimeAndStatus derives a run time and status from the stage's delay type and
 * hour rules, and a private writer then inserts or updates the row. Running a stage applies its
 * during rules, schedules the next run, applies its after rules, then signals completion or
 * clearing.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.sdpod.v3api.workflow.ActionFactory;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowCacheObject;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.TimerConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRuleList;
import com.calvodex.sdpod.v3api.workflow.signal.DefaultSignal;
import com.calvodex.sdpod.v3api.workflow.signal.Signal;
import com.calvodex.sdpod.v3api.workflow.timer.SimpleTimersWorkFlowFactory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

/**
*
* This class implements the execution of timer action.
*
* Depending on the timer action type it starts, clears, pauses, resumes, resets or validates
* the timer scheduled for an entity, or executes the current stage of a scheduled timer.
*
**/


public class TimerActionDispatcher extends AbstractActionDispatcher {

    /**
     * The same object as the inherited actionDetail, cast once in the constructor. It supplies the
     * action type and the stored schedule state, and scheduling changes its hold-duration fields
     * in place.
     */
    protected TimerExecutionDetail timerExecutionDetail;
    /**
     * Filled lazily by getScheduleIDFromDB and again after every write by the private
     * scheduleTimerStage. It is also the source id of every signal this dispatcher broadcasts.
     */
    protected Long scheduleID;
    /**
     * The TimerSchedule slice for this timer, loaded once by getSchedulerDO. While it is non-null,
     * later calls reuse it without running another query or filter.
     */
    protected DataObject timerScheduleDO = null;
    /**
     * Set just before a clear that will be followed by a fresh schedule. clearTimerEntryFromDB
     * reads it, so that clear does not broadcast ABORTED to subscribers.
     */
    protected boolean isTimerToBeReset = false;

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(TimerActionDispatcher.class.getSimpleName());

    /**
     * Chosen per execution detail, and fireAction switches on it. START_OR_VALIDATE restarts a
     * running timer from its first stage when the base criteria hold, and clears it when they do
     * not.
     */
    public static enum TimerActionType {
        START_TIMER,
        CLEAR_TIMER,
        EXECUTE_STAGE,
        PAUSE_TIMER,
        RESUME_TIMER,
        RESET_TIMER,
        VALIDATE_TIMER,
        START_OR_VALIDATE
    }

    /**
     * Selects how a stage's first run time is found. calculateScheduleTimeAndStatus switches on
     * it, and getInputsRequired lists the configuration keys each type needs.
     */
    public static enum TimerInitialDelayType {
        USER_DEFINED_TIME,
        DATE_FIELD,
        PERCENTAGE_DATE_FIELD,
        BEFORE_DATE_FIELD,
        AFTER_DATE_FIELD;

        /**
         * The input is upper-cased first, so matching ignores case. A null argument or an unknown
         * name is logged and gives null, so callers must check for null.
         */
        public static TimerInitialDelayType getValueForString(String type) {
            try {
                return TimerInitialDelayType.valueOf(type.toUpperCase());
            } catch(Exception e) {
                WF_LOGGER.logSevere("Exception while getting timer initial delay type - " + type, e);
            }

            return null;
        }

        /**
         * Returns a new list on each call. For example, BEFORE_DATE_FIELD yields time_interval and
         * field, and PERCENTAGE_DATE_FIELD yields field, relative_field and percentage.
         */
        public ArrayList<String> getInputsRequired() {
            ArrayList<String> inputs = new ArrayList<>();

            switch (this) {
                case AFTER_DATE_FIELD:
                case BEFORE_DATE_FIELD: {
                    inputs.add("time_interval");
                    inputs.add("field");
                    break;
                }
                case USER_DEFINED_TIME: {
                    inputs.add("time_interval");
                    break;
                }
                case DATE_FIELD: {
                    inputs.add("field");
                    break;
                }
                case PERCENTAGE_DATE_FIELD: {
                    inputs.add("field");
                    inputs.add("relative_field");
                    inputs.add("percentage");
                    break;
                }
            }
            return inputs;
        }
    }

    /**
     * The outcome is stored under the ACTION RESULT key of the action result. Only the first four
     * constants set a history key; getHistoryKey returns null for the rest.
     */
    public static enum TimerActionResult {
        STARTED("timer.started"),
        CLEARED("timer.cleared"),
        EXECUTED_STAGE("timer.stage.executed"),
        REPEATED("timer.stage.repeated"),
        RE_SCHEDULED,
        RESET,
        PAUSED,
        WAITING_ON_INPUT,
        RESUMED,
        TRASHED,
        COMPLETED;

        String historyKey;

        TimerActionResult() {}

        TimerActionResult(String i18NKey) {
            historyKey = i18NKey;
        }

        public String getHistoryKey() {
            return historyKey;
        }
    }

    /**
     * Running states are stored in RUNNING_STATUS by their id. STATUS_MAP turns a stored id back
     * into a constant.
     */
    public static enum ScheduleRunningStatus {
        IN_QUEUE(1),
        FETCHED(2),
        RUNNING(3),
        COMPLETED(4),
        FAILED(5),
        TIMED_OUT(6),
        PAUSED(7),
        WAITING_ON_INPUT(8),
        AUTO_PAUSE(9),
        CLEARED(10),
        TRASHED(11);

        private Integer runningStatusId;
        private static final Map<Integer, ScheduleRunningStatus> STATUS_MAP;

        static {
            // The id lookup is built once when the enum is initialised and then wrapped read-only.
            // The ids 1 to 11 are distinct, so no entry overwrites another.
            Map<Integer, ScheduleRunningStatus> tempMap = new HashMap<>();
            for(ScheduleRunningStatus status: values()){
                tempMap.put(status.runningStatusId, status);
            }
            STATUS_MAP = Collections.unmodifiableMap(tempMap);
        }

        ScheduleRunningStatus(Integer runningStatusId) {
            this.runningStatusId = runningStatusId;
        }

        public Integer getRunningStatusId() {
            return runningStatusId;
        }

        /**
         * Looks up by name, ignoring case. A null or unknown name is logged and gives null.
         */
        public static ScheduleRunningStatus getValueForString(String type) {
            try {
                return ScheduleRunningStatus.valueOf(type.toUpperCase());
            } catch(Exception e) {
                WF_LOGGER.logSevere("Exception while getting schedule Running status using string - " + type, e);
            }
            return null;
        }

        /**
         * An id that is not in the map gives null. This covers a null column value and any number
         * outside 1 to 11.
         */
        public static ScheduleRunningStatus getValueForId(Integer id) {
            try {
                return STATUS_MAP.get(id);
            } catch(Exception e) {
                WF_LOGGER.logSevere("Exception while getting schedule Running status using id - " + id, e);
            }
            return null;
        }
    }

    /**
     * Every ActionDetail given to this dispatcher must be a TimerExecutionDetail. Any other type
     * fails here with a ClassCastException.
     */
    public TimerActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
        this.timerExecutionDetail = (TimerExecutionDetail) actionDetail;
    }

    /*
    * Implementing Method of abstract method
    * */

    @Override
    protected void fireAction(EntityDOHolder entityHolder) throws Exception {

        // getTimerActionData may load the timer definition through the action factory on its first
        // call, so this check can trigger that load. An inactive timer does nothing for any action
        // type.
        if(!workFlowExecutionIO.isPresent() || !getTimerActionData().isActive) {
            // no execution context or timer action is not active
            return;
        }

        // Each branch ignores the boolean its handler returns. Callers see the outcome only
        // through actionResult.additionalInfo and the broadcast signals.
        switch (timerExecutionDetail.timerActionType) {
            case START_TIMER: {
                scheduleFirstStage(entityHolder);
                break;
            }
            case START_OR_VALIDATE: {
                startOrValidateTimer(entityHolder);
                break;
            }
            case CLEAR_TIMER: {
                clearTimerEntryFromDB(entityHolder);
                break;
            }
            case PAUSE_TIMER:
                pauseTimer(entityHolder);
                break;
            case RESUME_TIMER:
                resumeTimer(entityHolder);
                break;
            case RESET_TIMER: {
                resetTimer(entityHolder);
                break;
            }
            case EXECUTE_STAGE: {
                executeCurrentStage(entityHolder);
                break;
            }
            case VALIDATE_TIMER:
                validateTimer(entityHolder);
                break;
        }
    }

    /**
     * Overwrites any earlier result, so the last step to call this decides the reported outcome.
     * For example, a reset records CLEARED, then STARTED, then RESET, and only RESET remains.
     */
    protected void addActionResult(TimerActionResult timerActionResult) {
        actionResult.additionalInfo.put("ACTION RESULT", timerActionResult);
    }

    /**
     * Adds the stage to an executed_stages list in additionalInfo, creating the list on first use.
     * The result becomes REPEATED only when repeatCount is above zero and this is the first stage
     * in the list. For example, a stage running alone on its second repetition (count 1) reports
     * REPEATED.
     */
    protected void addToExecutedStages(TimerStageData stage, Integer repeatCount) {
        actionResult.additionalInfo.put("ACTION RESULT", TimerActionResult.EXECUTED_STAGE);

        List<TimerStageData> executedStages = (List<TimerStageData>) actionResult.additionalInfo.get("executed_stages");

        if(executedStages == null) {
            executedStages = new ArrayList<>();
            actionResult.additionalInfo.put("executed_stages",executedStages);
        }

        executedStages.add(stage);
        if(repeatCount > 0) {
            if(executedStages.size() == 1) {
                actionResult.additionalInfo.put("ACTION RESULT", TimerActionResult.REPEATED);
            }
        }
    }

    /**
     * Partial data means the detail was built from a stored schedule row. In that case the full
     * definition is built through the action factory once and then kept in the detail. Otherwise
     * the definition set directly on the detail is returned. The partial path needs
     * workFlowExecutionIO to be present.
     */
    protected TimerActionDispatcher.TimerActionData getTimerActionData() throws Exception {
        if(this.timerExecutionDetail.isPartialActionData()) {
            //for partial action data, we can get timer action from db using action id, that is timer id
            return this.timerExecutionDetail.getTimerActionData(this.workFlowExecutionIO.get());
        }
        return this.timerExecutionDetail.timerActionData;
    }

    /**
     * Acts only when a schedule row already exists. The reset flag stops the clear from
     * broadcasting ABORTED; then the row is deleted and the first stage is scheduled. If either
     * step returns false, the method returns false and RESET is not recorded.
     */
    protected boolean resetTimer(EntityDOHolder entityHolder) throws Exception {
        if(isTimerAlreadyRunningForEntityID(entityHolder)) {
            isTimerToBeReset = true;
            if(clearTimerEntryFromDB(entityHolder) && scheduleFirstStage(entityHolder)) {
                addActionResult(TimerActionResult.RESET);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts only when no schedule id is found for this timer and entity and the base criteria
     * evaluate true against the bindings. If either check fails, it returns false and records no
     * result.
     */
    protected boolean scheduleFirstStage(EntityDOHolder entityHolder) throws Exception {
        if(!isTimerAlreadyRunningForEntityID(entityHolder)) {
            WF_LOGGER.logFine("Timer is not running for the entity. Scheduling first stage");
            if (getTimerActionData().timerBaseCriteria.evaluate(workFlowExecutionIO.get(),entityHolder)) {
                WF_LOGGER.log("Initial criteria matched");
                boolean isStageScheduled = scheduleTimerStage(getTimerActionData().getFirstStage(), entityHolder,0,false);
                if(isStageScheduled) {
                    addActionResult(TimerActionResult.STARTED);
                }
                return isStageScheduled;
            }
        }
        return false;
    }

    /**
     * The base criteria are evaluated before anything else, and an existing schedule is deleted
     * without a broadcast. If the criteria hold, the first stage is scheduled again, so the timer
     * restarts from stage one. If they fail after a running timer was cleared, the reset flag is
     * still set, so no ABORTED signal goes out.
     */
    protected boolean startOrValidateTimer(EntityDOHolder entityHolder) throws Exception {

        WF_LOGGER.logFine("Evaluating base/abort criteria.");
        boolean isCritSatisfied = getTimerActionData().timerBaseCriteria.evaluate(workFlowExecutionIO.get(),entityHolder);

        boolean isTimerCleared = false;

        if(isTimerAlreadyRunningForEntityID(entityHolder)) {
            //if timer is already scheduled, clear the existing flow so that a fresh timer can be scheduled.
            isTimerToBeReset = true;
            isTimerCleared = clearTimerEntryFromDB(entityHolder);
        }
        if(isCritSatisfied) {
            boolean isStageScheduled = scheduleTimerStage(getTimerActionData().getFirstStage(), entityHolder,0,false);
            if(isStageScheduled) {
                addActionResult(TimerActionResult.STARTED);
            }
            return isStageScheduled;
        } else if(!isTimerCleared) {
            //base/abort criteria is not satisfied, hence clear timer action by broadcasting signal.
            WF_LOGGER.log("Base criteria not satisfied/Abort criteria satisfied. Hence clearing the timer");
            // Reached only when the criteria failed and nothing was cleared above. A clear that
            // succeeds broadcasts ABORTED itself; a clear that finds nothing broadcasts it here,
            // so subscribers hear ABORTED in both cases.
            if(!clearTimerEntryFromDB(entityHolder)) {
                transmitSignalForSubscribers(TimerActionResult.CLEARED);
            }
        }
        return false;
    }

    /**
     * The current stage repeats while its executed count is below endRepetitionAfterCount;
     * otherwise the timer moves to the next stage with the count reset to 0. Example: with a cap
     * of 3 and a count of 2 the stage repeats with count 3, and at count 3 it advances.
     */
    protected boolean scheduleNextStage(TimerStageData currentStage, EntityDOHolder bindings) throws Exception {
        int stageExecutedCount = timerExecutionDetail.stageExecutedCount;

        boolean repeatSameStage = currentStage.isRepeatStageConfigured && stageExecutedCount < currentStage.endRepetitionAfterCount;

        TimerStageData nextStageToBeScheduled = null;

        // Hold time belongs to the run that just finished, so it is reset before the next time is
        // computed. Otherwise the previous run's paused time would push the next run later.
        timerExecutionDetail.totalHoldDuration = 0L;
        timerExecutionDetail.pausedOn = null;

        WF_LOGGER.logFine("Scheduling next stage. Stage Executed count - {0}, repeat same stage - {1}", stageExecutedCount, repeatSameStage);

        if(!repeatSameStage) {

            if (!currentStage.nextStage.isPresent()) {
                //no more stages configured
                UpdateQueryImpl timerScheduleUpdateQuery = new UpdateQueryImpl("TimerSchedule");
                // The last stage keeps its row rather than deleting it. The status becomes
                // COMPLETED, the count goes up by one and the hold columns are zeroed. Returning
                // false tells executeTimerStage that the timer has ended.
                timerScheduleUpdateQuery.setUpdateColumn("RUNNING_STATUS", ScheduleRunningStatus.COMPLETED.getRunningStatusId());
                timerScheduleUpdateQuery.setUpdateColumn("STAGE_EXECUTED_COUNT", stageExecutedCount + 1);
                timerScheduleUpdateQuery.setUpdateColumn("PAUSED_ON", null);
                timerScheduleUpdateQuery.setUpdateColumn("TOTAL_HOLD_DURATION", 0L);
                timerScheduleUpdateQuery.setCriteria(new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_ID"), getScheduleIDFromDB(bindings), 0));
                DataAccessUtil.getInstance().update(timerScheduleUpdateQuery);
                return false;
            }
            nextStageToBeScheduled = currentStage.nextStage.get();
            //here setting stage executed count as 0, since currentStage is completed now and we are going to schedule next stage.
            stageExecutedCount = 0;
        } else {
            //repeat mode
            nextStageToBeScheduled = currentStage;
            // In repeat mode, the count passed on is the number of runs already done. For example,
            // after the first run it goes from 0 to 1.
            stageExecutedCount++;
        }

        if(nextStageToBeScheduled != null) {
            return scheduleTimerStage(nextStageToBeScheduled, bindings,stageExecutedCount,repeatSameStage);
        }

        return false;
    }

    //Higher level API for scheduling timer
    //Here scheduleTimerStage always proceeds with finding new schedule time and scheduling status and then
    //call lower level scheduleTimerStage for doing actual scheduling
    protected boolean scheduleTimerStage(TimerStageData stage, EntityDOHolder bindings,int numberOfTimesStageIsExecuted,boolean repeatSameStage) throws Exception {
        // The current time serves as the new row's CREATED_ON and as the start point for delays. A
        // user-defined delay therefore counts from now, and a repeat counts from the moment this
        // run is scheduled.
        Long timerStageScheduledOnTime = System.currentTimeMillis();

        Pair<ScheduleRunningStatus,Long> timeToBeScheduled = calculateScheduleTimeAndStatus(stage,bindings,timerStageScheduledOnTime,repeatSameStage);

        // Passes the calculated status and time to the private writer. There, a null time means
        // the stage is waiting for input.
        return scheduleTimerStage(stage, bindings, numberOfTimesStageIsExecuted, timerStageScheduledOnTime,timeToBeScheduled.getLeft(),timeToBeScheduled.getRight());
    }

    //Higher level API for re scheduling same stage with new schedule time and status.
    //Here re scheduling always does with same stage, same scheduled on time and number of stage executed
    //So call lower level scheduleTimerStage for doing actual scheduling
    protected boolean reScheduleTimerStage(TimerStageData stage, EntityDOHolder bindings, Long timerStageScheduledOnTime, ScheduleRunningStatus scheduleStatus, Long newScheduleTime) throws Exception {
        // Keeps the stored executed count and the original CREATED_ON, so a validation that
        // changes only the time or the status does not restart the run. RE_SCHEDULED is recorded
        // only when the write succeeds.
        if(scheduleTimerStage(stage,bindings, timerExecutionDetail.stageExecutedCount,timerStageScheduledOnTime, scheduleStatus, newScheduleTime)) {
            addActionResult(TimerActionResult.RE_SCHEDULED);
            return true;
        }
        return false;
    }

    //lower level scheduling API. DO NOT USE THESE API Directly. Use other scheduleTimerStage APIs which calculates new schedule status and time.

    private boolean scheduleTimerStage(TimerStageData stage, EntityDOHolder bindings,int numberOfTimesStageIsExecuted, Long timerStageScheduledOnTime, ScheduleRunningStatus scheduleStatus, Long timeToBeScheduled) throws Exception {
        // A null stage writes nothing and returns false.
        if(stage != null) {

            boolean isScheduleEntryPresent = true;

            // The cached schedule data is null, or has no TimerSchedule table, when no row exists
            // yet. In that case a new data object and row are built here, and an insert follows
            // below instead of an update.
            DataObject scheduleDO = getSchedulerDO(bindings);
            //no schedule entry exists yet for this timer
            if(scheduleDO == null  || !scheduleDO.containsTable("TimerSchedule")) {
                scheduleDO = DataAccessUtil.getInstance().constructDataObject();
                isScheduleEntryPresent = false;
            }

            // An existing entry's first TimerSchedule row is edited in place, so its SCHEDULE_ID
            // and its mapping row stay the same.
            Row scheduleRow = isScheduleEntryPresent ?
                                scheduleDO.getRow("TimerSchedule") : new Row("TimerSchedule");

            // The same stage is already scheduled for this entity but no schedule time could be found,
            // so mark the running schedule as waiting on input.
            if(timeToBeScheduled == null && isTimerAlreadyRunningForEntityID(bindings)
                    && stage.stageID.equals(scheduleRow.get("STAGE_ID"))) {
                // Only RUNNING_STATUS changes here. The stored time, count and hold duration stay
                // as they are, and WAITING_ON_INPUT is recorded as the result.
                setTimerAsWaitingOnInput(bindings);
                return true;
            }

            // A missing status defaults to IN_QUEUE. A missing time then forces WAITING_ON_INPUT,
            // whatever status was passed in.
            if(scheduleStatus == null) {
                scheduleStatus = ScheduleRunningStatus.IN_QUEUE;
            }
            if(timeToBeScheduled == null) {
                scheduleStatus = ScheduleRunningStatus.WAITING_ON_INPUT;
            } else if(timeToBeScheduled < timerStageScheduledOnTime) {
                // A time that is already in the past is moved to one millisecond after the
                // scheduling instant, so the run becomes due at once. Example: scheduled on 1000
                // with a computed time of 900 gives 1001.
                timeToBeScheduled = timerStageScheduledOnTime + 1l;
            }

            // Reads the stored values before the row is overwritten below, so the pause changes
            // and the hold-duration rules can compare old against new.
            ScheduleRunningStatus existingStatus = ScheduleRunningStatus.getValueForId(scheduleRow.getInt("RUNNING_STATUS"));
            Long existingTotalOnHoldDuration = (Long) scheduleRow.getLong("TOTAL_HOLD_DURATION");
            Long existingStageID = (Long) scheduleRow.getLong("STAGE_ID");
            Integer existingStageExecutedCount = (Integer) scheduleRow.getInt("STAGE_EXECUTED_COUNT");

            // PAUSED_ON is stamped only when the status moves from running to PAUSED or
            // AUTO_PAUSE, and cleared only when it moves back. While the timer stays paused it
            // keeps the first pause time, so hold time is measured from when the pause began.
            if( !(existingStatus == ScheduleRunningStatus.PAUSED || existingStatus == ScheduleRunningStatus.AUTO_PAUSE)
                    && (scheduleStatus == ScheduleRunningStatus.PAUSED
                        || scheduleStatus == ScheduleRunningStatus.AUTO_PAUSE)) {
                scheduleRow.set("PAUSED_ON",System.currentTimeMillis());
            } else if((existingStatus == ScheduleRunningStatus.PAUSED
                        || existingStatus == ScheduleRunningStatus.AUTO_PAUSE)
                    && !(scheduleStatus == ScheduleRunningStatus.PAUSED || scheduleStatus == ScheduleRunningStatus.AUTO_PAUSE)){
                scheduleRow.set("PAUSED_ON",null);
            }

            //update total hold duration when it differs from the stored one
            if((existingTotalOnHoldDuration == null && timerExecutionDetail.totalHoldDuration > 0l)
                    || !((Long)timerExecutionDetail.totalHoldDuration).equals(existingTotalOnHoldDuration)) {
                scheduleRow.set("TOTAL_HOLD_DURATION",timerExecutionDetail.totalHoldDuration);
            }

            //reset total hold duration when a different stage or a new repetition is scheduled
            if(!(existingStageExecutedCount == numberOfTimesStageIsExecuted && stage.getStageID().equals(existingStageID))) {
                // Hold time carries over only when the same stage is rewritten at the same count,
                // as reScheduleTimerStage does. For example, moving from count 1 to count 2, or to
                // another stage, stores 0.
                scheduleRow.set("TOTAL_HOLD_DURATION",0l);
            }

            // Every write refreshes these columns, CREATED_ON included. setScheduleDetails later
            // reads CREATED_ON back as the base that validateTimer uses to recalculate.
            scheduleRow.set("SCHEDULE_TIME",timeToBeScheduled);
            scheduleRow.set("CREATED_ON",timerStageScheduledOnTime);
            scheduleRow.set("STAGE_EXECUTED_COUNT", numberOfTimesStageIsExecuted);
            scheduleRow.set("TIMER_ID", getTimerActionData().getTimerID());
            scheduleRow.set("STAGE_ID", stage.getStageID());
            scheduleRow.set("MODULE_ID", WorkFlowRuleUtil.getModuleId(module));
            scheduleRow.set("WORKFLOW_TYPE",workFlowType.getWorkFlowTypeId());
            // Cleared on each write, so the rescheduled row carries no execution start time from
            // an earlier run.
            scheduleRow.set("EXECUTION_START_TIME", null);
            scheduleRow.set("RUNNING_STATUS", scheduleStatus.getRunningStatusId());

            JSONObject timerInputJSON = new JSONObject();

            //if timer is not invoked from simple timer, that is from entity workflow, then we need to add input data for the timer schedule
            if(WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS != (timerExecutionDetail.invokedByWorkFlow) && workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent()) {
                scheduleRow.set("INPUTJSON", workFlowOperationInfo.get().toJSONObject(new HashSet<>(Set.of(Pair.of(WorkFlowConfig.WorkFlowType.FLOW_BUILDER, "timer".toUpperCase())))));
            }

            // A new schedule is added in one call together with a mapping row that links its
            // SCHEDULE_ID to the entity id in the module's mapping table. getSchedulerDO later
            // finds the schedule through a join on exactly this mapping.
            if(!isScheduleEntryPresent) {
                TimerActionConfig timerActionConfig = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).get();
                String entityTimerScheduleTable = timerActionConfig.getTableForTimerScheduleMapping();
                Row entityScheduleRow = new Row(entityTimerScheduleTable);
                Field scheduleTimerField = EntityFields.getFieldByName(Entity.getByName(module), "scheduled_timers") ;
                entityScheduleRow.set(scheduleTimerField.getColumnName(), scheduleRow.get("SCHEDULE_ID"));
                entityScheduleRow.set(timerActionConfig.getEntityColumnForTimerScheduleMapping(), workFlowExecutionIO.get().entityID);
                scheduleDO.addRow(entityScheduleRow);
                scheduleDO.addRow(scheduleRow);
                DataAccessUtil.getInstance().add(scheduleDO);
            } else {
                scheduleDO.updateRow(scheduleRow);
                DataAccessUtil.getInstance().update(scheduleDO);
            }

            // Keeps the written id, so signals and later lookups on this dispatcher use it without
            // another query.
            this.scheduleID = (Long) scheduleDO.getFirstValue("TimerSchedule", "SCHEDULE_ID");
            return true;
        }
        return false;
    }

    /**
     * Null until a lookup or a write on this dispatcher has set it.
     */
    public Long getScheduleID() {
        return this.scheduleID;
    }

    /**
     * Returns the name of the module's configured site field, or null when the module has no
     * default config or no site field. The config is looked up again on each call.
     */
    protected String getSiteFieldKey() {
        if (WorkFlowConfig.getEntityDefaultConf(module).isPresent()
                && ((WorkFlowConfig)WorkFlowConfig.getEntityDefaultConf(module).get()).getSite_field() != null) {
            return ((WorkFlowConfig)WorkFlowConfig.getEntityDefaultConf(module).get()).getSite_field().getName();
        }
        return null;
    }

    /**
     * Returns the name of the module's configured group field, or null when the module has no
     * default config or no group field.
     */
    protected String getGroupFieldKey() {
        if (WorkFlowConfig.getEntityDefaultConf(module).isPresent()
                && ((WorkFlowConfig)WorkFlowConfig.getEntityDefaultConf(module).get()).getGroup_field() != null) {
            return ((WorkFlowConfig)WorkFlowConfig.getEntityDefaultConf(module).get()).getGroup_field().getName();
        }
        return null;
    }

    /**
     * Returns a pair of status and time. Outside asset builds, the time is computed in working
     * time for the entity's site and group, from the repeat interval or from the delay type. For
     * stages that consider pending hours, the status can also move between IN_QUEUE and
     * AUTO_PAUSE. In the delay-type branch a null time sets WAITING_ON_INPUT.
     */
    protected Pair<ScheduleRunningStatus, Long> calculateScheduleTimeAndStatus(TimerStageData stage, EntityDOHolder bindings, Long scheduleTime,boolean repeatCurrentStage) throws Exception {
        WF_LOGGER.logFine("Going to calculate schedule time and status");

        ScheduleRunningStatus scheduleStatus = timerExecutionDetail.scheduledStatus != null ? timerExecutionDetail.scheduledStatus : ScheduleRunningStatus.IN_QUEUE;
        // The detail's field is rewritten too, so later reads of scheduledStatus during this run
        // also see IN_QUEUE instead of FETCHED.
        if(scheduleStatus == ScheduleRunningStatus.FETCHED) {
            scheduleStatus = ScheduleRunningStatus.IN_QUEUE;
            timerExecutionDetail.scheduledStatus = ScheduleRunningStatus.IN_QUEUE;
        }
        Long timeToBeScheduled = null;
        // In asset builds none of this block runs. The time stays null, and the private writer
        // then stores WAITING_ON_INPUT.
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {

            // The bridge is loaded by class name through reflection on every call. It provides the
            // working-time arithmetic used below.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();

            // Site and group ids are taken from the entity's new state. A missing or JSON-null
            // value leaves the id null, and it is passed to the bridge as null.
            String key = getSiteFieldKey();
            Long siteID = null;
            if (key != null) {
                JSONObject siteJSON = (JSONObject) bindings.getNewEntityObject().optJSONObject(key);
                if (siteJSON != null && !siteJSON.equals(JSONObject.NULL)) {
                    siteID = ((EntityBeanObject) siteJSON).getId();
                }
            }

            key = getGroupFieldKey();
            Long groupId = null;
            if (key != null) {
                JSONObject grpJSON = (JSONObject) bindings.getNewEntityObject().optJSONObject(key);
                if (grpJSON != null && !grpJSON.equals(JSONObject.NULL)) {
                    groupId = ((EntityBeanObject) grpJSON).getId();
                }
            }

            // When business hours are not considered, all three overrides start true; when they
            // are, all three start false. SLA details may then replace them.
            boolean overrideOpHours = !stage.considerBusinessHours;
            boolean overrideHolidays = !stage.considerBusinessHours;
            boolean overrideWeekEnds = !stage.considerBusinessHours;

            // Each key found in the SLA details replaces its default. For example, IS24HourSLA
            // true sets overrideOpHours to true, and a missing key keeps the business-hours
            // default.
            if (stage.considerSLAHours) {
                Optional<HashMap> map = WorkFlowRuleUtil.getInstance(this.module).get().getSLADetails((EntityBeanObject) bindings.getNewEntityObject(), workFlowExecutionIO.get());
                if (map.isPresent()) {
                    overrideOpHours = map.get().containsKey("IS24HourSLA") ? (Boolean) map.get().get("IS24HourSLA") : overrideOpHours;
                    overrideHolidays = map.get().containsKey("ISHolidayEnableSLA") ? (Boolean) map.get().get("ISHolidayEnableSLA") : overrideHolidays;
                    overrideWeekEnds = map.get().containsKey("ISWeekendEnableSLA") ? (Boolean) map.get().get("ISWeekendEnableSLA") : overrideWeekEnds;
                }
            }

            WF_LOGGER.logFine("override operation hours - {0}, holidays - {1}, weekends - {2}", overrideOpHours, overrideHolidays, overrideWeekEnds);

            if (stage.considerPendingHours) {
                boolean isTicketInRunningStatus = WorkFlowRuleUtil.getInstance(this.module).get().isTicketInRunningStatus(bindings);
                WF_LOGGER.logFine("Is Ticket in running status - {0}", isTicketInRunningStatus);

                //when an auto paused timer's ticket is running again, add the paused working duration to the total hold duration
                if (scheduleStatus == ScheduleRunningStatus.AUTO_PAUSE && isTicketInRunningStatus) {
                    // Reads the stored PAUSED_ON and adds the working duration from then until now
                    // to totalHoldDuration, which later pushes the run time forward. For example,
                    // a pause of two working hours adds 7,200,000 ms.
                    DataObject schedulerDO = getSchedulerDO(bindings);
                    if (schedulerDO.containsTable("TimerSchedule")) {
                        timerExecutionDetail.pausedOn = (Long) schedulerDO.getFirstValue("TimerSchedule", "PAUSED_ON");
                        if (timerExecutionDetail.pausedOn != null) {
                            Long milliSecondsToAdd = sdpBridge.getWorkingDuration(timerExecutionDetail.pausedOn, System.currentTimeMillis(), siteID, groupId, overrideOpHours, overrideHolidays, overrideWeekEnds, false, null, null);
                            timerExecutionDetail.totalHoldDuration = timerExecutionDetail.totalHoldDuration + milliSecondsToAdd;
                            WF_LOGGER.log("Total hold duration - {0}",timerExecutionDetail.totalHoldDuration);
                        }
                    }
                }
            }

            if (repeatCurrentStage) {
                // this block will execute when we have to re-schedule next repeated run of the same stage

                // time to be scheduled = stage scheduled time + stage repeat time configured for the stage

                timeToBeScheduled = sdpBridge.findTime(scheduleTime, stage.repeatDays, stage.repeatHours, stage.repeatMinutes, siteID, groupId, overrideOpHours, overrideHolidays, overrideWeekEnds);
                WF_LOGGER.logFine("Time to be scheduled before adding hold duration - {0}", timeToBeScheduled);
                // A positive hold duration is added in working time on top of the repeat interval,
                // so paused time delays the next repetition by the same working span.
                if(timerExecutionDetail.totalHoldDuration > 0L) {
                    timeToBeScheduled = OperationalHourUtil.getInstance().findTime(timeToBeScheduled, timerExecutionDetail.totalHoldDuration,
                            siteID, groupId, overrideOpHours, overrideHolidays, overrideWeekEnds);
                }
                WF_LOGGER.logFine(" Time to be scheduled after adding hold duration - {0}", timeToBeScheduled);
            } else {
                // this block will execute when we have to schedule first stage and also when we have to schedule next stage
                Long timeSpecifiedInField = null;
                // Read once here and shared by every date-based delay type. A null field name, or
                // a value that is neither a Long nor a JSONObject, leaves the time null.
                if(stage.dateFieldNameForInitialDelay != null) {
                    // the value of the field may be a simple long or a JSONObject holding the value

                    BaseType fieldBaseType = bindings.getValue(new Variable(stage.dateFieldNameForInitialDelay));

                    if(fieldBaseType != null) {
                        Object val = fieldBaseType.getValue();
                        if(val instanceof JSONObject) {
                            // optLong gives 0 when there is no value key. The BEFORE, AFTER and
                            // PERCENTAGE cases treat that 0 as missing through their
                            // greater-than-zero checks, while DATE_FIELD uses it directly.
                            timeSpecifiedInField = ((JSONObject) val).optLong("value");
                        } else if(val instanceof Long) {
                            timeSpecifiedInField = (Long) val;
                        }
                    }
                }

                WF_LOGGER.log("Time specified in field - {0}, Timer Initial Delay Type - {1}", timeSpecifiedInField, stage.timerInitialDelayType);

                switch (stage.timerInitialDelayType) {

                    case USER_DEFINED_TIME: {
                        // Counts from scheduleTime, which is now for a new schedule and the stored
                        // CREATED_ON during validation. Any positive hold duration is then added.
                        timeToBeScheduled = sdpBridge.findTime(scheduleTime, stage.initialDelayDays, stage.initialDelayHours, stage.initialDelayMinutes, siteID, groupId, overrideOpHours, overrideHolidays, overrideWeekEnds);
                        if (timerExecutionDetail.totalHoldDuration > 0L) {
                            timeToBeScheduled = OperationalHourUtil.getInstance().findTime(timeToBeScheduled, timerExecutionDetail.totalHoldDuration,
                                    siteID, groupId, overrideOpHours, overrideHolidays, overrideWeekEnds);
                        }
                        break;
                    }
                    case DATE_FIELD: {
                        // Uses the raw field value with no working-time shift. A missing value
                        // leaves the time null, which makes the status WAITING_ON_INPUT below.
                        timeToBeScheduled = timeSpecifiedInField;
                        break;
                    }
                    case BEFORE_DATE_FIELD: {
                        if (timeSpecifiedInField != null && timeSpecifiedInField > 0) {
                            // Each part is negated so the walk goes backwards. For example, a
                            // one-day delay before the date field passes -1, 0 and 0 to findTime.
                            // A missing or non-positive field value leaves the time null.
                            timeToBeScheduled = sdpBridge.findTime(timeSpecifiedInField, -stage.initialDelayDays, -stage.initialDelayHours, -stage.initialDelayMinutes, siteID, groupId, overrideOpHours, overrideHolidays, overrideWeekEnds);
                        }
                        break;
                    }
                    case AFTER_DATE_FIELD: {
                        if (timeSpecifiedInField != null && timeSpecifiedInField > 0) {
                            timeToBeScheduled = sdpBridge.findTime(timeSpecifiedInField, stage.initialDelayDays, stage.initialDelayHours, stage.initialDelayMinutes, siteID, groupId, overrideOpHours, overrideHolidays, overrideWeekEnds);
                        }
                        break;
                    }
                    // Schedules at the relative field plus a percentage of the working duration
                    // between the relative field and the date field. Example: with a
                    // 10-working-hour span and 75 percent, the run falls 7.5 working hours after
                    // the relative field. Both fields must hold positive values, or the time stays
                    // null.
                    case PERCENTAGE_DATE_FIELD: {

                        BaseType relativeFieldBaseType = bindings.getValue(new Variable(stage.relativeDateFieldNameForInitialDelay));
                        Long timeInRelativeField = null;

                        if (relativeFieldBaseType != null) {
                            Object val = relativeFieldBaseType.getValue();
                            if (val instanceof JSONObject) {
                                timeInRelativeField = ((JSONObject) val).optLong("value");
                            } else if (val instanceof Long) {
                                timeInRelativeField = (Long) val;
                            }
                        }

                        if (timeSpecifiedInField != null && timeSpecifiedInField > 0L && timeInRelativeField != null && timeInRelativeField > 0L) {
                            // on-hold time is deducted from the duration only when the simple timer config
                            // marks the date field as on-hold aware and pending hours are considered
                            boolean useOnHoldAwareDuration = false;
                            if (stage.considerPendingHours) {
                                // Looks up the module's simple-timer config, which must be a
                                // TimerConfig. Its answer for this date field decides whether both
                                // bridge calls deduct on-hold time.
                                Optional<WorkFlowConfig> timerConfigOpt = WorkFlowConfig.getWorkflowConf(this.module, WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS);
                                if (timerConfigOpt.isPresent() && timerConfigOpt.get() instanceof TimerConfig) {
                                    useOnHoldAwareDuration = ((TimerConfig) timerConfigOpt.get())
                                            .isOnHoldAwareDateField(stage.dateFieldNameForInitialDelay);
                                }
                            }
                            Long timeDifference = sdpBridge.getWorkingDuration(timeInRelativeField, timeSpecifiedInField,
                                    siteID, groupId, overrideOpHours, overrideHolidays, overrideWeekEnds,
                                    useOnHoldAwareDuration, this.module, entityID);
                            WF_LOGGER.logFine("PERCENTAGE_DATE_FIELD: getWorkingDuration for module={0}, dateField={1}, deductOnHoldTime={2}, timeDifference={3}",
                                    this.module, stage.dateFieldNameForInitialDelay, useOnHoldAwareDuration, timeDifference);

                            // Computed in whole milliseconds, multiplying before dividing. For
                            // example, 36,000,000 ms at 75 percent gives 27,000,000 ms.
                            Long percentInMillis = timeDifference * stage.initialDelayPercentage / 100;

                            if (percentInMillis != null && percentInMillis > 0) {
                                // walk forward from the relative field by the percentage of the working duration
                                timeToBeScheduled = sdpBridge.findOnHoldAwareTime(timeInRelativeField, percentInMillis,
                                        siteID, groupId, overrideOpHours, overrideHolidays, overrideWeekEnds,
                                        useOnHoldAwareDuration, this.module, entityID);
                            } else {
                                // no positive duration, so schedule at the relative field's time
                                timeToBeScheduled = timeInRelativeField;
                            }
                        }
                    }
                }

                if(scheduleStatus == ScheduleRunningStatus.WAITING_ON_INPUT && timeToBeScheduled != null) {
                    //Setting status as in queue here instead of setting as AUTO_PAUSE, so that the timer poller considers this entry for execution.
                    //The status is set to AUTO_PAUSE again below if the ticket is not in running status.
                    scheduleStatus = ScheduleRunningStatus.IN_QUEUE;
                }

                if(timeToBeScheduled == null) {
                    //initial delay type contains time field
                    //and that time field is null
                    scheduleStatus = ScheduleRunningStatus.WAITING_ON_INPUT;
                }
            }

            // Applies after both branches. A queued timer whose ticket is not running and has no
            // recorded hold start becomes AUTO_PAUSE. An auto-paused timer with a hold start whose
            // ticket runs again becomes IN_QUEUE. WAITING_ON_INPUT, COMPLETED and a user's PAUSED
            // are left unchanged.
            if(stage.considerPendingHours) {
                boolean isTicketInRunningStatus = WorkFlowRuleUtil.getInstance(this.module).get().isTicketInRunningStatus(bindings);
                // pausedOn comes from the stored row or from the AUTO_PAUSE branch above.
                // scheduleNextStage resets it to null, so a freshly scheduled stage never counts
                // as on hold.
                boolean isTimerOnHold = timerExecutionDetail.pausedOn != null;

                if(scheduleStatus != ScheduleRunningStatus.WAITING_ON_INPUT && scheduleStatus != ScheduleRunningStatus.COMPLETED) {
                    if (scheduleStatus == ScheduleRunningStatus.IN_QUEUE && !isTicketInRunningStatus && !isTimerOnHold) {
                        // ticket is not in running status, so pause the timer automatically
                        scheduleStatus = ScheduleRunningStatus.AUTO_PAUSE;
                    } else if (scheduleStatus == ScheduleRunningStatus.AUTO_PAUSE && isTimerOnHold && isTicketInRunningStatus) {
                        // ticket is running again, so the auto paused timer is queued again with the hold duration added
                        scheduleStatus = ScheduleRunningStatus.IN_QUEUE;
                    }
                }
                WF_LOGGER.logFine("Considering pending hours. Ticket in running status - {0}, is timer onhold - {1}, schedule status - {2}", isTicketInRunningStatus, isTimerOnHold, scheduleStatus);
            }
        }
        WF_LOGGER.log("Scheduled status - {0}, Time to be scheduled - {1}", scheduleStatus, timeToBeScheduled);
        return Pair.of(scheduleStatus, timeToBeScheduled);
    }

    /**
     * Returns false when the module has no rule utility, so the stage then runs normally.
     */
    protected boolean isEntityTrashed(EntityDOHolder bindings) throws Exception {
        if(WorkFlowRuleUtil.getInstance(this.module).isPresent()) {
            return WorkFlowRuleUtil.getInstance(this.module).get().isTrashedInstance(bindings);
        }
        return false;
    }

    protected void setTimerAsWaitingOnInput(EntityDOHolder bindings) throws Exception {
        updateSchedulerStatus(bindings, ScheduleRunningStatus.WAITING_ON_INPUT);
        addActionResult(TimerActionResult.WAITING_ON_INPUT);
    }

    /**
     * Changes only the status and pause columns of this timer's schedule. The stage, run time and
     * hold duration stay as stored.
     */
    protected void pauseTimer(EntityDOHolder bindings) throws Exception {
        updateSchedulerStatus(bindings, ScheduleRunningStatus.PAUSED);
        addActionResult(TimerActionResult.PAUSED);
    }

    /**
     * Sets IN_QUEUE and clears PAUSED_ON. The paused span is not added to the hold duration here,
     * unlike the AUTO_PAUSE path in calculateScheduleTimeAndStatus.
     */
    protected void resumeTimer(EntityDOHolder bindings) throws Exception {
        updateSchedulerStatus(bindings, ScheduleRunningStatus.IN_QUEUE);
        addActionResult(TimerActionResult.RESUMED);
    }

    /**
     * Statuses other than PAUSED and AUTO_PAUSE clear PAUSED_ON. A paused status stamps it with
     * now only if it is still empty, so pausing twice keeps the first start time. When no schedule
     * data is loaded, it stamps now.
     */
    protected void updateSchedulerStatus(EntityDOHolder bindings, ScheduleRunningStatus status) throws Exception {
        UpdateQueryImpl timerScheduleUpdateQuery = new UpdateQueryImpl("TimerSchedule");
        timerScheduleUpdateQuery.setUpdateColumn("RUNNING_STATUS", status.getRunningStatusId());
        if(status != ScheduleRunningStatus.PAUSED && status != ScheduleRunningStatus.AUTO_PAUSE) {
            timerScheduleUpdateQuery.setUpdateColumn("PAUSED_ON", null);
        } else {
            DataObject schedulerDO = getSchedulerDO(bindings);

            if(schedulerDO != null && schedulerDO.containsTable("TimerSchedule")) {
                Long pausedOn = (Long) schedulerDO.getFirstValue("TimerSchedule", "PAUSED_ON");
                if(pausedOn == null) {
                    timerScheduleUpdateQuery.setUpdateColumn("PAUSED_ON", System.currentTimeMillis());
                }
            } else {
                timerScheduleUpdateQuery.setUpdateColumn("PAUSED_ON", System.currentTimeMillis());
            }
        }
        timerScheduleUpdateQuery.setCriteria(new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_ID"), getScheduleIDFromDB(bindings), 0));
        DataAccessUtil.getInstance().update(timerScheduleUpdateQuery);
    }

    /**
     * Only sets the IS_ENTITY_TRASHED flag. The row keeps its status and time, and TRASHED is
     * recorded as the result.
     */
    protected void trashTimer(EntityDOHolder bindings) throws Exception {
        UpdateQueryImpl timerScheduleUpdateQuery = new UpdateQueryImpl("TimerSchedule");
        timerScheduleUpdateQuery.setUpdateColumn("IS_ENTITY_TRASHED", true);
        timerScheduleUpdateQuery.setCriteria(new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_ID"), getScheduleIDFromDB(bindings), 0));
        DataAccessUtil.getInstance().update(timerScheduleUpdateQuery);
        addActionResult(TimerActionResult.TRASHED);
    }

    /**
     * Runs the stage named by currentStageID after checking the timer criteria again. If the check
     * fails, the row is deleted as a clear during execution and false is returned. A missing
     * stage, and any exception raised along the way, is logged and rethrown wrapped in
     * WorkFlowException.
     */
    protected boolean executeCurrentStage(EntityDOHolder bindings) throws Exception {
        try {
            TimerActionData  timerData =  getTimerActionData();
            if(timerData != null && timerData.getTimerStage(timerExecutionDetail.currentStageID).isPresent()) {
                if(validateTimerCriteria(bindings,timerData)) {
                    return executeTimerStage(timerData.getTimerStage(timerExecutionDetail.currentStageID).get(), bindings);
                } else {
                    //timer criteria not satisfied, so clear the timer
                    clearTimerEntryFromDB(bindings,true);
                }
            } else {
                String msg = "Stage ID to be executed : " + timerExecutionDetail.currentStageID + " is not found";
                WF_LOGGER.logSevere(msg);
                throw new WorkFlowException(msg);
            }
        } catch(Exception e) {
            WF_LOGGER.logSevere("Exception while executing current stage", e);
            throw new WorkFlowException(e, true, e.getMessage());
        }
        return false;
    }

    /**
     * For a trashed entity it only flags the row and returns false. Otherwise, during rules run as
     * an internal update of the entity carrying a TimerStageEvent, and then the next run is
     * scheduled. After rules follow with the workflow context swapped, and then a completion or
     * clear signal is sent. Exceptions are logged and not rethrown, so the stage is still recorded
     * and true is returned.
     */
    protected boolean executeTimerStage(TimerStageData stage, EntityDOHolder bindings) throws Exception {

        try {
            if(isEntityTrashed(bindings)) {
                trashTimer(bindings);
                return false;
            }
            WF_LOGGER.logFine("Timer logs - Executing timer stage");
            // during rules are executed and update the entity before the next run gets scheduled.

            // after rules are executed after the next run has been scheduled.

            TimerStageEvent timerEvent = new TimerStageEvent(stage.timerID, getTimerActionData().timerActionName, stage.stageID, stage.stageName);
            if (timerExecutionDetail != null) {
                timerEvent.setRepeatCount(timerExecutionDetail.stageExecutedCount);
            }

            // The no_rule_in_stage marker is set only for simple timers whose stage has no during
            // rules, no after rules and no actions.
            if ((stage.duringRules == null || stage.duringRules.getActions().isEmpty())
                    && (stage.afterRules == null || stage.afterRules.getActions().isEmpty())
                    && stage.getActions().isEmpty()
                    && timerExecutionDetail.invokedByWorkFlow == WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS) {
                actionResult.additionalInfo.put("no_rule_in_stage", Boolean.TRUE);
            }

            if (stage.duringRules != null && !stage.duringRules.getActions().isEmpty()) {
                timerEvent.isEventFromDuringRules = true;

                WF_LOGGER.logFine("Executing during rules");

                // During rules run as a PRE_DB invocation. The invocation type is switched to
                // POST_DB once the next run has been scheduled.
                workFlowExecutionIO.get().invocationType = WorkFlowConfig.WorkFlowInvocationType.PRE_DB;
                HashMap transientObj = null;

                // If a rule utility exists, its transient map is passed to the update with the
                // workflow transient object marked as invoked from a post-DB workflow. Otherwise
                // the map stays null.
                if(WorkFlowRuleUtil.getInstance(module).isPresent()) {
                    transientObj = WorkFlowRuleUtil.getInstance(module).get().getTransientMapForTimerDuringRulesUpdate(workFlowExecutionIO.get(), bindings);
                    if(transientObj == null) {
                        transientObj = new HashMap<>();
                    }
                    WorkFlowTransientObject workFlowTransObj = transientObj.containsKey("WORKFLOW_TRANSIENT_OBJECT") ?
                            (WorkFlowTransientObject) transientObj.get("WORKFLOW_TRANSIENT_OBJECT") : new WorkFlowTransientObject();
                    workFlowTransObj.setInvokedFromPostDBWorkFlow(true);
                    transientObj.put("WORKFLOW_TRANSIENT_OBJECT", workFlowTransObj);
                }

                // The update runs as the invoking user, with authorization, security checks and
                // basic validation skipped. It carries the current new bean and the timer event;
                // validateTimer, for example, skips its recalculation when the request carries
                // this event.
                InternalAPICallDetail.InternalAPICallResult apiResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(Entity.getByName(module), entityID, bindings.getEntity().getNewBeanObject())
                        .setSkipAuthorization(true)
                        .setUserId(workFlowExecutionIO.get().workFlowInvokerUserID)
                        .setSkipSecurityValidation(true)
                        .setSkipBasicValidation(true)
                        .setTransientObj(transientObj)
                        .setEntityInternalEvent(timerEvent)
                        .buildAndInvoke(workFlowExecutionIO);

                try {
                    if (apiResult != null && apiResult.isAPICallSuccessfull() && apiResult.getOutputData() != null
                            && apiResult.getOutputData() instanceof JSONObject) {

                        // The update's output is merged into the bindings, so scheduling and after
                        // rules see the values the during rules wrote. A failure here is only
                        // logged.
                        JSONObject output = (JSONObject) apiResult.getOutputData();
                        ((EntityBeanObject)bindings.getNewEntityObject()).merge(output);
                    }
                } catch (Exception e) {
                    WF_LOGGER.logSevere("Exception while getting output data from API Result.", e);
                }
                actionResult.additionalInfo.put("during_rules_api_result", apiResult);
            }

            // Taken before scheduling. If it is false, the end of this method reports the timer as
            // cleared rather than completed.
            boolean isTimerRunning = isTimerAlreadyRunningForEntityID(bindings);
            boolean isNextStageScheduled = scheduleNextStage(stage,bindings);

            WF_LOGGER.logFine("is timer running - {0}, is next stage scheduled - {1}",isTimerRunning, isNextStageScheduled);

            workFlowExecutionIO.get().invocationType = WorkFlowConfig.WorkFlowInvocationType.POST_DB;

            /** executing after action rules **/


            //After rules are executed when they are defined and not yet executed, or when the stage has plain actions.

            if (stage.afterRules != null && !stage.afterRules.getActions().isEmpty()
                    && !timerEvent.isStageAfterRulesExecuted()
                    && WorkFlowConfig.getWorkflowConf(this.module, WorkFlowConfig.WorkFlowType.TIMER_STAGE_POST_RULES).isPresent()
                || (stage.actions != null && !stage.actions.isEmpty())) {

                // The same event object now describes the after-rules phase. Handlers can tell the
                // two phases apart through isEventFromDuringRules.
                timerEvent.isEventFromDuringRules = false;
                WF_LOGGER.logFine("Going to execute after rules");

                WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());

                // Everything replaced below is saved first and put back in the finally block. The
                // outer workflow then continues with its own config, type, event, bindings and
                // operation info, even if the after rules throw.
                Optional<EntityInternalEvent> oldEntityInternalEvent = workFlowTransObj.entityInternalEvent;
                WorkFlowConfig oldConfig = workFlowExecutionIO.get().entityWorkFlowConfig;
                //the existing workflow operation info is restored after the after rules are executed.
                Optional<WorkFlowOperationInfo> oldWFOpInfo = workFlowExecutionIO.get().getWorkFlowOperationInfo();
                WorkFlowConfig.WorkFlowType oldWorkFlowType = workFlowExecutionIO.get().workFlowType;

                // The bindings are rebuilt through reflection, passing the merged new entity
                // object for both JSON arguments. The concrete bindings class must have an
                // (Entity, JSONObject, JSONObject) constructor.
                workFlowExecutionIO.get().bindings = (EntityDOHolder) bindings.getClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(bindings.getEntity(), bindings.getNewEntityObject(), bindings.getNewEntityObject());

                try {
                    workFlowTransObj.entityInternalEvent = Optional.of(timerEvent);
                    WorkFlowConfig config = WorkFlowConfig.getWorkflowConf(this.module, WorkFlowConfig.WorkFlowType.TIMER_STAGE_POST_RULES).get();
                    Class workFlowExecutorClass = config.getWorkFlowExecutorClass();

                    //Replacing entity workflow config with timer post rules config
                    workFlowExecutionIO.get().entityWorkFlowConfig = config;
                    workFlowExecutionIO.get().workFlowType = WorkFlowConfig.WorkFlowType.TIMER_STAGE_POST_RULES;
                    WorkFlowOperationInfo info = new WorkFlowOperationInfo(workFlowExecutionIO.get().entityID, workFlowExecutionIO.get().currentEntityName, workFlowExecutionIO.get().entityOperation, Optional.of(timerEvent), workFlowExecutionIO.get().getWorkFlowOperationInfo());
                    workFlowExecutionIO.get().setWorkFlowOperationInfo(info);

                    workFlowExecutionIO.get().entityInternalEvent = Optional.of(timerEvent);
                    // The executor class comes from the TIMER_STAGE_POST_RULES config and is built
                    // with the swapped execution IO. Only its post-DB flows are run.
                    WorkFlowExecutor timerRulesExecutor = (WorkFlowExecutor) workFlowExecutorClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO.get());
                    timerRulesExecutor.executePostDBFlows();
                } finally {
                    workFlowTransObj.entityInternalEvent = oldEntityInternalEvent;
                    workFlowExecutionIO.get().entityWorkFlowConfig = oldConfig;
                    workFlowExecutionIO.get().setWorkFlowOperationInfo(oldWFOpInfo);
                    workFlowExecutionIO.get().bindings = bindings;
                    workFlowExecutionIO.get().workFlowType = oldWorkFlowType;
                    workFlowExecutionIO.get().entityInternalEvent = oldEntityInternalEvent;
                }
            }

            // A timer that had a schedule but got no next run broadcasts ENDED through COMPLETED.
            // A timer with no schedule at the start of the stage broadcasts ABORTED through
            // CLEARED.
            if (isTimerRunning) {
                if(!isNextStageScheduled) {
                    actionResult.additionalInfo.put("is_timer_completed", Boolean.TRUE);
                    transmitSignalForSubscribers(TimerActionResult.COMPLETED);
                }
            } else {
                actionResult.additionalInfo.put("is_timer_cleared", Boolean.TRUE);
                transmitSignalForSubscribers(TimerActionResult.CLEARED);
            }
        } catch(WorkFlowException wfe) {
            WF_LOGGER.logSevere("Workflow exception occurred while executing timer stage - "+ stage, wfe);

        } catch(Exception e) {
            WF_LOGGER.logSevere("Exception occurred while executing timer stage - "+ stage, e);
        }

        // Records the count the run started with, not the count just scheduled. For example, the
        // first run of a repeating stage reports count 0 as EXECUTED_STAGE, and the second reports
        // count 1 as REPEATED.
        addToExecutedStages(stage,timerExecutionDetail.stageExecutedCount);

        return true;
    }

    protected boolean clearTimerEntryFromDB(EntityDOHolder bindings) throws Exception {
        return clearTimerEntryFromDB(bindings, false);
    }

    /**
     * Deletes the TimerSchedule rows matching the schedule id. If no id is found, it returns false
     * and records nothing. After a delete it broadcasts ABORTED unless a reset set the flag.
     * duringExecution adds a marker showing that the clear came from running a stage.
     */
    protected boolean clearTimerEntryFromDB(EntityDOHolder bindings, boolean duringExecution) throws Exception {
        Long scheduleIDFromDB = getScheduleIDFromDB(bindings);
        WF_LOGGER.log("Going to clear timer schedule id - {0}", scheduleIDFromDB);
        boolean isTimerCleared = false;
        try {
            if (scheduleIDFromDB != null) {
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_ID"), scheduleIDFromDB, 0));
                addActionResult(TimerActionResult.CLEARED);
                if (duringExecution) {
                    actionResult.additionalInfo.put("TIMER_CLEARED_ON_STAGE_EXECUTION", true);
                }
                isTimerCleared = true;
            }
        } finally {
            if((!isTimerToBeReset) && isTimerCleared) {
                transmitSignalForSubscribers(TimerActionResult.CLEARED);
            }
        }
        WF_LOGGER.log("is timer cleared - {0}", isTimerCleared);
        return isTimerCleared;
    }

    /**
     * Checks whether a schedule id can be found for this timer, using the cached id when there is
     * one.
     */
    protected boolean isTimerAlreadyRunningForEntityID(EntityDOHolder bindings) throws Exception {
        return getScheduleIDFromDB(bindings) != null;
    }

    /**
     * Once an id is found it is kept for this dispatcher. A null result is not kept, so later
     * calls ask getSchedulerDO again, which may itself return cached data.
     */
    protected Long getScheduleIDFromDB(EntityDOHolder bindings) throws Exception {

        if (scheduleID == null) {
            DataObject timerSchedulerDO = getSchedulerDO(bindings);

            if (timerSchedulerDO != null) {
                if (timerSchedulerDO.containsTable("TimerSchedule")) {
                    scheduleID = (Long) timerSchedulerDO.getFirstValue("TimerSchedule", "SCHEDULE_ID");
                }
            }
        }
        return scheduleID;
    }

    /**
     * Loads all TimerSchedule rows of the entity through a join with the module's mapping table,
     * keyed by entity id. The result is stored on workFlowExecutionIO, so other timer dispatchers
     * in the same execution reuse the single query. Returns null when the module has no timer
     * action config.
     */
    protected DataObject getSchedulerDO(EntityDOHolder bindings) throws Exception {

        if (WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).isPresent() && timerScheduleDO == null) {

            DataObject allTimerSchedulerDO = null;

            if (workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().allEntityTimerSchedulerDO.isPresent()) {
                allTimerSchedulerDO = workFlowExecutionIO.get().allEntityTimerSchedulerDO.get();
            }

            if (allTimerSchedulerDO == null) {
                TimerActionConfig timerActionConfig = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).get();
                String entityTimerScheduleTable = timerActionConfig.getTableForTimerScheduleMapping();

                SelectQuery timerScheduleSelectQuery = new SelectQueryImpl(Table.getTable("TimerSchedule"));
                String ruleDefRuleIdCol[] = {"SCHEDULE_ID"}; // No I18N
                Field scheduleTimerField = EntityFields.getFieldByName(Entity.getByName(module), "scheduled_timers") ;

                Join rule_actionMapJoin = new Join("TimerSchedule", entityTimerScheduleTable, ruleDefRuleIdCol, new String[]{scheduleTimerField.getColumnName()}, 2); // No I18N

                timerScheduleSelectQuery.addJoin(rule_actionMapJoin);
                timerScheduleSelectQuery.addSelectColumn(Column.getColumn("TimerSchedule", "*"));

                Criteria scheduleCrit = new Criteria(Column.getColumn(entityTimerScheduleTable, timerActionConfig.getEntityColumnForTimerScheduleMapping()), workFlowExecutionIO.get().entityID, 0);

                timerScheduleSelectQuery.setCriteria(scheduleCrit);

                allTimerSchedulerDO = DataAccessUtil.getInstance().get(timerScheduleSelectQuery);

                if (workFlowExecutionIO.isPresent()) {
                    workFlowExecutionIO.get().allEntityTimerSchedulerDO = Optional.of(allTimerSchedulerDO);
                }
            }

            // When the entity has schedules, they are narrowed to this timer: by SCHEDULE_ID when
            // the detail came from a stored row, otherwise by this timer's TIMER_ID. When it has
            // none, the empty object itself is cached, and callers detect that because it has no
            // TimerSchedule table.
            if (!allTimerSchedulerDO.isEmpty() && allTimerSchedulerDO.containsTable("TimerSchedule")) {

                //Pick the schedule by its schedule id when known, else by the timer id.

                Criteria scheduleCrit = new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_ID"), timerExecutionDetail.timerScheduleID, 0);

                if (timerExecutionDetail.timerScheduleID == null) {
                    scheduleCrit = new Criteria(Column.getColumn("TimerSchedule", "TIMER_ID"), getTimerActionData().getTimerID(), 0);
                }

                timerScheduleDO = allTimerSchedulerDO.getDataObject("TimerSchedule", scheduleCrit);

            } else {
                timerScheduleDO = allTimerSchedulerDO;
            }
        }

        WF_LOGGER.logFine("Timer schedule DO - {0}", timerScheduleDO);
        return timerScheduleDO;
    }

    /**
     * Returns true unless clearAutomaticallyIfBaseCriteriaFails is set and the criteria fail.
     * Simple timers are checked with the condition the simple-timer factory builds for this timer
     * id, and other timers with their base criteria. Null timer data counts as valid.
     */
    protected boolean validateTimerCriteria(EntityDOHolder bindings,TimerActionData timerData) throws Exception {
        boolean isValid = true;
        if(timerData != null) {
            if(timerData.clearAutomaticallyIfBaseCriteriaFails) {
                if (WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS == (timerExecutionDetail.invokedByWorkFlow)) {
                    // to evaluate the criteria of simple timer created by workflow
                    SimpleTimersWorkFlowFactory factory = (SimpleTimersWorkFlowFactory) WorkFlowConfig.getWorkflowConf(this.module, WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS).get().getWorkFlowFactory(WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS).getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO.get());
                    isValid = factory.getSimpleTimerCondition(timerData.timerID).evaluate(workFlowExecutionIO.get(), bindings);
                } else {
                    isValid = timerData.timerBaseCriteria.evaluate(workFlowExecutionIO.get(), bindings);
                }
            }
        }
        WF_LOGGER.log("Evaluating timer criteria - {0}", isValid);
        return isValid;
    }

    /**
     * Clears the timer when its criteria fail. Otherwise, for a queued, waiting or auto-paused
     * schedule, it recomputes the time and status from the stored CREATED_ON and rewrites the row
     * through reScheduleTimerStage when they differ. A stored count above zero selects
     * repeat-interval timing.
     */
    protected void validateTimer(EntityDOHolder bindings) throws Exception {
        TimerActionData timerData = getTimerActionData();
        if(timerData != null) {
            if (!validateTimerCriteria(bindings, timerData)) {
                clearTimerEntryFromDB(bindings);
                return;
            }
            WF_LOGGER.logFine("validating timer. Scheduled status - {0}", timerExecutionDetail.scheduledStatus);
            if (timerExecutionDetail.scheduledStatus != null && (ScheduleRunningStatus.IN_QUEUE == timerExecutionDetail.scheduledStatus
                            || ScheduleRunningStatus.WAITING_ON_INPUT == timerExecutionDetail.scheduledStatus
                            || ScheduleRunningStatus.AUTO_PAUSE == timerExecutionDetail.scheduledStatus)) {

                WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());

                // Skipped when the current request carries a TimerStageEvent, so an update made by
                // a stage's own during rules does not reschedule the timer it came from.
                if(!workFlowTransObj.entityInternalEvent.isPresent() || !(workFlowTransObj.entityInternalEvent.get() instanceof TimerStageEvent)) {
                    //if update api is called from a timer stage event then we have to skip this validation.
                    if (timerData.getTimerStage(timerExecutionDetail.currentStageID).isPresent()) {

                        TimerStageData stage = timerData.getTimerStage(timerExecutionDetail.currentStageID).get();

                        ScheduleRunningStatus status = timerExecutionDetail.scheduledStatus;
                        Long scheduleTime = timerExecutionDetail.scheduleTime;

                        Pair<ScheduleRunningStatus, Long> newScheduleTimeAndStatus = calculateScheduleTimeAndStatus(stage, bindings,
                                timerExecutionDetail.stageScheduledOnTime, timerExecutionDetail.stageExecutedCount > 0);

                        // Applies the writer's past-time rule against the stored CREATED_ON
                        // instead of now, so the comparison below matches what was stored. For
                        // example, CREATED_ON 5000 with a computed time of 4000 becomes 5001.
                        if(newScheduleTimeAndStatus.getRight() != null && newScheduleTimeAndStatus.getRight() < timerExecutionDetail.stageScheduledOnTime) {
                            newScheduleTimeAndStatus = Pair.of(newScheduleTimeAndStatus.getLeft(), timerExecutionDetail.stageScheduledOnTime + 1l);
                        }

                        // Rewrites when the status differs, or when a non-null new time differs
                        // from the stored one. A null new time with an unchanged status leaves the
                        // row alone.
                        if (!newScheduleTimeAndStatus.getLeft().equals(status)
                                || (newScheduleTimeAndStatus.getRight() != null && !newScheduleTimeAndStatus.getRight().equals(scheduleTime))) {
                            WF_LOGGER.log("New and old schedule time and status are different");
                            switch (newScheduleTimeAndStatus.getLeft()) {
                                case CLEARED: {
                                    clearTimerEntryFromDB(bindings);
                                    break;
                                }
                                default: {
                                    reScheduleTimerStage(stage, bindings, timerExecutionDetail.stageScheduledOnTime, newScheduleTimeAndStatus.getLeft(), newScheduleTimeAndStatus.getRight());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only COMPLETED and CLEARED produce a signal, ENDED and ABORTED respectively, with
     * scheduled_timer and the cached scheduleID as the source. Any other result sends nothing.
     */
    protected void transmitSignalForSubscribers(TimerActionResult result) {
        DefaultSignal defaultSignal = null;
        WF_LOGGER.log("Going to transmit signal for subscriber - {0}", result.name());
        if(result == TimerActionResult.COMPLETED) {
            defaultSignal = DefaultSignal.ENDED;
        } else if (result == TimerActionResult.CLEARED) {
            defaultSignal = DefaultSignal.ABORTED;
        }

        if(defaultSignal != null) {
            Signal.newSignal()
                    .setSignalSource("scheduled_timer", scheduleID)
                    .broadcast(defaultSignal);

        }
    }

    //Timer Action Data Holder class
    public static class TimerActionData implements WorkFlowCacheObject {

        protected Long timerID;
        protected boolean readOnly = false;

        /**
         * When false, fireAction returns at once for every action type, including clearing and
         * stage execution.
         */
        protected boolean isActive = true;
        protected WorkFlowCondition timerBaseCriteria = WorkFlowCondition.getEmptyCondition(true);
        /**
         * When true, executeCurrentStage and validateTimer delete the schedule if the criteria no
         * longer hold. When false, validateTimerCriteria always reports the timer as valid.
         */
        protected boolean clearAutomaticallyIfBaseCriteriaFails = true;

        /**
         * The list order is the execution order, because constructNewStage links each new stage as
         * the nextStage of the previous last stage.
         */
        protected List<TimerStageData> timerStages = new ArrayList<>();
        protected String timerActionName = null;
        protected String timerDescription = null;

        public TimerActionData(Long timerID) {
            this.timerID = timerID;
        }

        /**
         * Passes the read-only flag down to every stage and to the base criteria. Setters that
         * call checkAndThrowReadOnlyError then reject changes.
         */
        public TimerActionData markAsReadOnly(boolean readonly) {
            this.readOnly = readonly;
            this.timerStages.forEach(stage -> stage.markAsReadOnly(readonly));
            this.timerBaseCriteria.markAsReadOnly(readonly);
            return this;
        }

        public TimerActionData setClearAutomaticallyIfBaseCriteriaFails(boolean value) {
            this.checkAndThrowReadOnlyError();
            clearAutomaticallyIfBaseCriteriaFails = value;
            return this;
        }
        public boolean getClearAutomaticallyIfBaseCriteriaFails() {
            return clearAutomaticallyIfBaseCriteriaFails;
        }

        public TimerActionData setBaseCriteria(WorkFlowCondition baseCriteria) {
            this.checkAndThrowReadOnlyError();
            this.timerBaseCriteria = baseCriteria;
            return this;
        }
        public WorkFlowCondition getBaseCriteria() {
            return this.timerBaseCriteria;
        }

        /**
         * Searches the stages in order and returns the first with a matching id. stageID must not
         * be null, since equals is called on it.
         */
        public Optional<TimerStageData> getTimerStage(Long stageID) {
            return this.timerStages.stream().filter(stage -> stageID.equals(stage.stageID)).findFirst();
        }

        /**
         * Returns the backing list itself, not a copy.
         */
        public List<TimerStageData> getAllStages() {
            return this.timerStages;
        }

        /**
         * Each call appends a stage and links the previous last stage to it. For example, three
         * calls give s1, s2, s3, and s3 has no nextStage, which scheduleNextStage treats as the
         * end of the timer.
         */
        public TimerStageData constructNewStage(Long stageID,String stageName) {
            TimerStageData newStage = new TimerStageData(this.timerID,stageID,stageName);
            if(this.timerStages.size() > 0) {
                TimerStageData previousStage = this.timerStages.get(this.timerStages.size() -1);
                previousStage.nextStage = Optional.of(newStage);
            }
            this.timerStages.add(newStage);
            return newStage;
        }

        /**
         * Returns null when the timer has no stages.
         */
        public TimerStageData getFirstStage() {
            if(!timerStages.isEmpty()) {
                return timerStages.get(0);
            }
            return null;
        }

        public TimerActionData setName(String timerActionName) {
            this.checkAndThrowReadOnlyError();
            this.timerActionName = timerActionName;
            return this;
        }

        public TimerActionData setDescription(String description) {
            this.checkAndThrowReadOnlyError();
            this.timerDescription = description;
            return this;
        }

        public TimerActionData setIsActive(boolean isActive) {
            this.checkAndThrowReadOnlyError();

            this.isActive = isActive;
            return this;
        }

        public String getName() {
            return this.timerActionName;
        }

        public String getDescription() {
            return this.timerDescription;
        }

        /**
         * Returns the stage's 1-based position, for example 2 for the second stage, or -1 when the
         * id is not found.
         */
        public Integer getStageCardinalNumber(Long stageID) {
            Optional<TimerStageData> stage = this.getTimerStage(stageID);
            if(stage.isPresent()) {
                return this.timerStages.indexOf(stage.get())+1;
            }
            return -1;
        }

        public Long getTimerID() {
            return timerID;
        }

        @Override
        public boolean isReadOnly() {
            return readOnly;
        }

        @Override
        public String toString() {

            StringBuilder str = new StringBuilder();
            str.append("TimerID : ").append(timerID);
            str.append(" -- timerActionName : ").append(timerActionName);
            str.append(" -- timerBaseCriteria (Not initiation criteria) : ").append(timerBaseCriteria);
            str.append(" -- isActive : ").append(isActive);
            str.append(" -- clearAutomaticallyIfBaseCriteriaFails : ").append(clearAutomaticallyIfBaseCriteriaFails);
            str.append("\n-- timerStages : >> ").append(timerStages.toString());

            return str.toString();
        }
    }

    public static class TimerStageData implements WorkFlowCacheObject {

        public TimerStageData(Long timerID,Long stageID, String stageName) {
            this.timerID = timerID;
            this.stageID = stageID;
            this.stageName = stageName;
        }

        protected Long stageID;
        protected Long timerID;
        protected String stageName;

        /**
         * The day, hour and minute parts are used by the USER_DEFINED_TIME, BEFORE_DATE_FIELD and
         * AFTER_DATE_FIELD types and passed to findTime separately.
         */
        protected Long initialDelayDays = 0L;
        protected Long initialDelayHours = 0L;
        protected Long initialDelayMinutes = 0L;
        /**
         * A whole-number percentage, for example 75, applied to the working duration between the
         * two date fields.
         */
        protected Integer initialDelayPercentage = 0;
        /**
         * Name of the variable read from the bindings for every date-based delay type. The value
         * may be a Long or a JSONObject with a value key.
         */
        protected String dateFieldNameForInitialDelay;
        /**
         * The start point for PERCENTAGE_DATE_FIELD. The run time is measured forward from this
         * field's value.
         */
        protected String relativeDateFieldNameForInitialDelay;
        /**
         * Set by the initial-delay setters, where the last call wins.
         * calculateScheduleTimeAndStatus switches on it when it is not repeating the stage.
         */
        protected TimerInitialDelayType timerInitialDelayType;


        /*** Schedule Criteria Config ***/

        protected boolean considerBusinessHours = false;
        /**
         * When true, SLA details looked up for the entity may replace each of the three override
         * flags.
         */
        protected boolean considerSLAHours = false;


        /**
         * Turns on hold tracking: the ticket's running state moves the timer into and out of
         * AUTO_PAUSE, and paused working time delays the run.
         */
        protected boolean considerPendingHours = false;


        /*** Repetition Configuration for this stage ***/

        protected boolean isRepeatStageConfigured = false;
        protected Long repeatDays = 0L;
        protected Long repeatHours = 0L;
        protected Long repeatMinutes = 0L;
        /**
         * Only used once repeatTimer has been called. With a cap of 3 the stage runs four times,
         * with counts 0 to 3, before the timer moves on.
         */
        protected Integer endRepetitionAfterCount = 100;

        /**
         * Empty for the last stage. scheduleNextStage then marks the schedule COMPLETED instead of
         * moving on.
         */
        protected Optional<TimerStageData> nextStage = Optional.empty();

        protected boolean readOnly = false;

        protected WorkFlowRuleList.WorkFlowRuleListDetail duringRules;
        protected WorkFlowRuleList.WorkFlowRuleListDetail afterRules;

        /**
         * Non-empty actions alone are enough to run the after-rules block in executeTimerStage.
         */
        protected List<ActionDetail> actions = new ArrayList<>();

        public TimerStageData markAsReadOnly(boolean readonly) {
            this.readOnly = readonly;
            return this;
        }

        @Override
        public String toString() {

            StringBuilder str = new StringBuilder();

            str.append("\n ## StageID : ").append(stageID);
            if( stageName != null) {
                str.append(" ** stageName : ").append(stageName);
            }
            str.append("\n** InitialDelayType : ").append(this.timerInitialDelayType);
            str.append(" ** initialDelayDays : ").append(initialDelayDays);
            str.append(" ** initialDelayHours : ").append(initialDelayHours);
            str.append(" ** initialDelayMinutes : ").append(initialDelayMinutes);
            str.append(" ** initialDelayPercentage : ").append(initialDelayPercentage);
            if(dateFieldNameForInitialDelay != null) {
                str.append(" ** dateFieldNameForInitialDelay : ").append(dateFieldNameForInitialDelay);
            }
            if(relativeDateFieldNameForInitialDelay != null) {
                str.append(" ** relativeDateFieldNameForInitialDelay : ").append(relativeDateFieldNameForInitialDelay);
            }
            str.append("\n** considerBusinessHours : ").append(considerBusinessHours);
            str.append(" ** considerSLAHours : ").append(considerSLAHours);
            str.append(" ** considerPendingHours : ").append(considerPendingHours);
            str.append("\n** isRepeatStageConfigured : ").append(this.isRepeatStageConfigured);
            if(this.isRepeatStageConfigured) {
                str.append(" ** repeatDays : ").append(repeatDays);
                str.append(" ** repeatHours : ").append(repeatHours);
                str.append(" ** repeatMinutes : ").append(repeatMinutes);
                str.append(" ** endRepetitionAfterCount : ").append(endRepetitionAfterCount);
            }

            if(this.actions != null && !this.actions.isEmpty()) {
                str.append("\n** actions : ").append(this.actions);
            }

            if(this.duringRules != null && this.duringRules.getActions() != null && !this.duringRules.getActions().isEmpty()) {
                str.append("\n** duringRules : ").append(this.duringRules.toString());
            }

            if(this.afterRules != null && this.afterRules.getActions() != null && !this.afterRules.getActions().isEmpty()) {
                str.append("\n** afterRules : ").append(this.afterRules.toString());
            }

            return str.toString();
        }

        //API BUILDER

        public TimerStageData setConsiderBusinessHoursOnly(boolean considerBusinessHours) {
            checkAndThrowReadOnlyError();
            // Also turns SLA hours off but leaves considerPendingHours as it was.
            this.considerBusinessHours = considerBusinessHours;
            this.considerSLAHours = false;
            return this;
        }
        /**
         * SLA hours imply business hours, so both flags are set.
         */
        public TimerStageData setConsiderSLAHours() {
            checkAndThrowReadOnlyError();
            this.considerBusinessHours = true;
            this.considerSLAHours = true;
            return this;
        }
        /**
         * Pending hours imply SLA hours and business hours, so all three flags are set.
         */
        public TimerStageData setConsiderPendingHours() {
            checkAndThrowReadOnlyError();
            this.considerBusinessHours = true;
            this.considerSLAHours = true;
            this.considerPendingHours = true;
            return this;
        }

        /**
         * Turns repetition on. Example: repeatTimer(0, 2, 0, 3) reschedules the stage every two
         * working hours until it has run four times.
         */
        public TimerStageData repeatTimer(Long repeatDays, Long repeatHours, Long repeatMinutes, int endAfterCount) {
            checkAndThrowReadOnlyError();
            this.repeatDays = repeatDays;
            this.repeatHours = repeatHours;
            this.repeatMinutes = repeatMinutes;
            this.endRepetitionAfterCount = endAfterCount;
            this.isRepeatStageConfigured = true;
            return this;
        }

        /**
         * The delay counts from scheduling time, in working time when business hours are
         * considered.
         */
        public TimerStageData setInitialTimeDelay(Long initialDelayDays, Long initialDelayHours, Long initialDelayMinutes) {
            checkAndThrowReadOnlyError();
            this.initialDelayDays = initialDelayDays;
            this.initialDelayHours = initialDelayHours;
            this.initialDelayMinutes = initialDelayMinutes;
            this.timerInitialDelayType = TimerInitialDelayType.USER_DEFINED_TIME;
            return this;
        }

        public TimerStageData setFieldToMatchForInitialDelay(String dateFieldName) {
            checkAndThrowReadOnlyError();
            this.dateFieldNameForInitialDelay = dateFieldName;
            this.timerInitialDelayType = TimerInitialDelayType.DATE_FIELD;
            return this;
        }

        public TimerStageData setPercentageInitialDelayBetweenFields(String dateFieldName, String relativeDateFieldName, Integer initialDelayPercentage) {
            checkAndThrowReadOnlyError();
            this.initialDelayPercentage = initialDelayPercentage;
            this.dateFieldNameForInitialDelay = dateFieldName;
            this.relativeDateFieldNameForInitialDelay = relativeDateFieldName;
            this.timerInitialDelayType = TimerInitialDelayType.PERCENTAGE_DATE_FIELD;
            return this;
        }

        /**
         * Give positive values; they are negated when the time is calculated, so the run falls
         * that long before the field's time.
         */
        public TimerStageData setInitialDelayBeforeTimeField(Long initialDelayDays, Long initialDelayHours, Long initialDelayMinutes, String dateFieldName) {
            checkAndThrowReadOnlyError();
            this.initialDelayDays = initialDelayDays;
            this.initialDelayHours = initialDelayHours;
            this.initialDelayMinutes = initialDelayMinutes;
            this.dateFieldNameForInitialDelay = dateFieldName;
            this.timerInitialDelayType = TimerInitialDelayType.BEFORE_DATE_FIELD;
            return this;
        }

        public TimerStageData setInitialDelayAfterTimeField(Long initialDelayDays, Long initialDelayHours, Long initialDelayMinutes, String dateFieldName) {
            checkAndThrowReadOnlyError();
            this.initialDelayDays = initialDelayDays;
            this.initialDelayHours = initialDelayHours;
            this.initialDelayMinutes = initialDelayMinutes;
            this.dateFieldNameForInitialDelay = dateFieldName;
            this.timerInitialDelayType = TimerInitialDelayType.AFTER_DATE_FIELD;
            return this;
        }

        public TimerStageData setDuringRuleList(WorkFlowRuleList.WorkFlowRuleListDetail duringRuleList) {
            checkAndThrowReadOnlyError();
            this.duringRules = duringRuleList;
            return this;
        }

        public TimerStageData setAfterRuleList(WorkFlowRuleList.WorkFlowRuleListDetail afterRuleList) {
            checkAndThrowReadOnlyError();
            this.afterRules = afterRuleList;
            return this;
        }

        public WorkFlowRuleList.WorkFlowRuleListDetail getDuringRules() {
            return duringRules;
        }

        public WorkFlowRuleList.WorkFlowRuleListDetail getAfterRules() {
            return afterRules;
        }

        public Long getStageID() {
            return this.stageID;
        }

        public String getStageName() {
            return this.stageName;
        }

        @Override
        public boolean isReadOnly() {
            return readOnly;
        }

        public TimerInitialDelayType getInitialDelayType() {
            return timerInitialDelayType;
        }

        public Long getTimerID() {
            return timerID;
        }

        public Long getInitialDelayDays() {
            return initialDelayDays;
        }

        public Long getInitialDelayHours() {
            return initialDelayHours;
        }

        public Long getInitialDelayMinutes() {
            return initialDelayMinutes;
        }

        public Integer getInitialDelayPercentage() {
            return initialDelayPercentage;
        }

        public String getDateFieldNameForInitialDelay() {
            return dateFieldNameForInitialDelay;
        }

        public String getRelativeDateFieldNameForInitialDelay() {
            return relativeDateFieldNameForInitialDelay;
        }

        public TimerInitialDelayType getTimerInitialDelayType() {
            return timerInitialDelayType;
        }

        public boolean isConsiderBusinessHours() {
            return considerBusinessHours;
        }

        public boolean isConsiderSLAHours() {
            return considerSLAHours;
        }

        public boolean isConsiderPendingHours() {
            return considerPendingHours;
        }

        public boolean isRepeatStageConfigured() {
            return isRepeatStageConfigured;
        }

        public Long getRepeatDays() {
            return repeatDays;
        }

        public Long getRepeatHours() {
            return repeatHours;
        }

        public Long getRepeatMinutes() {
            return repeatMinutes;
        }

        public Integer getEndRepetitionAfterCount() {
            return endRepetitionAfterCount;
        }

        public Optional<TimerStageData> getNextStage() {
            return nextStage;
        }

        public TimerStageData addAction(ActionDetail action) {
            checkAndThrowReadOnlyError();
            if(action != null) {
                this.actions.add(action);
            }
            return this;
        }

        /**
         * Returns a read-only view, so callers cannot add actions except through addAction.
         */
        public List<ActionDetail> getActions() {
            return Collections.unmodifiableList(this.actions);
        }

    }

    public static class TimerExecutionDetail extends AbstractActionDetail<TimerExecutionDetail> {

        // Timer Details for executing a timer which is stored in the timer entries.
        protected Long timerScheduleID;
        /**
         * The stage to run when the action type is EXECUTE_STAGE, read from STAGE_ID.
         */
        protected Long currentStageID;
        /**
         * Number of earlier runs of the current stage. scheduleNextStage compares it with the
         * stage's repetition cap.
         */
        protected int stageExecutedCount = 0;
        /**
         * SIMPLE_TIMERS makes validation use the simple-timer condition and makes the writer skip
         * storing INPUTJSON.
         */
        protected WorkFlowConfig.WorkFlowType invokedByWorkFlow = null;

        protected TimerActionType timerActionType = TimerActionType.START_TIMER;

        protected TimerActionData timerActionData;
        /**
         * The stored SCHEDULE_TIME and CREATED_ON. validateTimer compares against the first and
         * recalculates from the second.
         */
        protected Long scheduleTime;
        protected Long stageScheduledOnTime;

        /**
         * The stored running status. calculateScheduleTimeAndStatus starts from it, and
         * validateTimer acts only on IN_QUEUE, WAITING_ON_INPUT and AUTO_PAUSE.
         */
        protected ScheduleRunningStatus scheduledStatus;

        protected Long pausedOn;
        /**
         * Working milliseconds the timer has spent on hold during this run. It is added to the run
         * time and stored as TOTAL_HOLD_DURATION.
         */
        protected Long totalHoldDuration = 0L;

        /**
         * Marks timer actions as not pre-DB. The other constructors do the same and only let
         * callers choose the dispatcher class or the action type.
         */
        public TimerExecutionDetail(String baseEntityName) {
            super(baseEntityName, WorkFlowConfig.ActionType.TIMER, TimerActionDispatcher.class);
            isPreDBAction = false;
        }

        public TimerExecutionDetail(String baseEntityName, Class actionDispatcherClass) {
            super(baseEntityName, WorkFlowConfig.ActionType.TIMER, actionDispatcherClass);
            isPreDBAction = false;
        }

        public TimerExecutionDetail(String baseEntityName, Class actionDispatcherClass, TimerActionType timerActionType) {
            super(baseEntityName, WorkFlowConfig.ActionType.TIMER, actionDispatcherClass);
            this.timerActionType = timerActionType;
            isPreDBAction = false;
        }


        public TimerExecutionDetail setTimerActionData(TimerActionData timerAction) {
            this.checkAndThrowReadOnlyError();
            this.timerActionData = timerAction;
            return this;
        }

        /**
         * Stores only the timer id in id. The definition stays unset until it is set directly or
         * loaded through getTimerActionData.
         */
        public TimerExecutionDetail setTimerActionData(Long timerActionId) {
            this.checkAndThrowReadOnlyError();
            this.id = timerActionId;
            return this;
        }

        public TimerExecutionDetail setScheduleTime(Long scheduleTime) {
            checkAndThrowReadOnlyError();
            this.scheduleTime = scheduleTime;
            return this;
        }

        public TimerExecutionDetail setTimerStageScheduleOnTime(Long stageScheduledOnTime) {
            this.checkAndThrowReadOnlyError();
            this.stageScheduledOnTime = stageScheduledOnTime;
            return this;
        }

        public TimerExecutionDetail setScheduledStatus(ScheduleRunningStatus scheduledStatus) {
            this.checkAndThrowReadOnlyError();
            this.scheduledStatus = scheduledStatus;
            return this;
        }

        public int getStageExecutedCount() {
            return stageExecutedCount;
        }

        public TimerActionType getTimerActionType() {
            return timerActionType;
        }

        public TimerActionData getTimerActionData() {
            return timerActionData;
        }

        public Long getScheduleTime() {
            return scheduleTime;
        }

        public Long getStageScheduledOnTime() {
            return stageScheduledOnTime;
        }

        public ScheduleRunningStatus getScheduledStatus() {
            return scheduledStatus;
        }

        /**
         * Builds the full definition once through the action factory and then clears the partial
         * flag. Returns null when neither a definition nor a factory class is available.
         */
        public TimerActionData getTimerActionData(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
            if(timerActionData == null) {
                Class<ActionFactory> factoryClass = getActionFactoryClass();
                if(factoryClass != null) {
                    ActionFactory factory = factoryClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
                    TimerExecutionDetail timerExecutionDetail = (TimerExecutionDetail) factory.buildActionDetail(this);
                    timerActionData = timerExecutionDetail.timerActionData;
                    isPartialActionData = false;
                }
            }
            return timerActionData;
        }

        public TimerExecutionDetail setClearTimerAsType() {
            checkAndThrowReadOnlyError();
            this.timerActionType = TimerActionType.CLEAR_TIMER;
            return this;
        }

        public TimerExecutionDetail setStartTimerAsType() {
            checkAndThrowReadOnlyError();
            this.timerActionType = TimerActionType.START_TIMER;
            return this;
        }

        public TimerExecutionDetail setStartOrValidateTimerAsType() {
            checkAndThrowReadOnlyError();
            this.timerActionType = TimerActionType.START_OR_VALIDATE;
            return this;
        }

        public TimerExecutionDetail setValidateTimerAsType() {
            checkAndThrowReadOnlyError();
            this.timerActionType = TimerActionType.VALIDATE_TIMER;
            return this;
        }

        public TimerExecutionDetail setExecuteStageAsType() {
            checkAndThrowReadOnlyError();
            this.timerActionType = TimerActionType.EXECUTE_STAGE;
            return this;
        }

        public TimerExecutionDetail setPauseTimerAsType() {
            checkAndThrowReadOnlyError();
            this.timerActionType = TimerActionType.PAUSE_TIMER;
            return this;
        }

        public TimerExecutionDetail setResumeTimerAsType() {
            checkAndThrowReadOnlyError();
            this.timerActionType = TimerActionType.RESUME_TIMER;
            return this;
        }

        public TimerExecutionDetail setCurrentStageID(Long currentStageID) {
            checkAndThrowReadOnlyError();
            this.currentStageID = currentStageID;
            return this;
        }

        public Long getCurrentStageID() {
            return currentStageID;
        }

        public TimerExecutionDetail setTimerScheduleID(Long timerScheduleID) {
            checkAndThrowReadOnlyError();
            this.timerScheduleID = timerScheduleID;
            return this;
        }

        public Long getTimerScheduleID() {
            return timerScheduleID;
        }

        public WorkFlowConfig.WorkFlowType getInvokedByWorkFlow() {
            return invokedByWorkFlow;
        }

        public TimerExecutionDetail setInvokedByWorkFlow(WorkFlowConfig.WorkFlowType invokedByWorkFlow) {
            checkAndThrowReadOnlyError();
            this.invokedByWorkFlow = invokedByWorkFlow;
            return this;
        }

        public TimerExecutionDetail setStageExecutedCount(int numberOfTimesStageActionRepeated) {
            checkAndThrowReadOnlyError();
            this.stageExecutedCount = numberOfTimesStageActionRepeated;
            return this;
        }

        /**
         * Fills the detail from a stored TimerSchedule row. TIMER_ID becomes id, the module's
         * timer action factory is attached, and the detail is marked partial so the definition is
         * loaded lazily.
         */
        public TimerExecutionDetail setScheduleDetails(Row timerScheduleRow) throws Exception {
            checkAndThrowReadOnlyError();
            this.timerScheduleID = timerScheduleRow.getLong("SCHEDULE_ID");
            this.id = timerScheduleRow.getLong("TIMER_ID");
            this.currentStageID = timerScheduleRow.getLong("STAGE_ID");
            this.stageExecutedCount = timerScheduleRow.getInt("STAGE_EXECUTED_COUNT");
            this.stageScheduledOnTime = timerScheduleRow.getLong("CREATED_ON");
            this.scheduleTime = timerScheduleRow.getLong("SCHEDULE_TIME");
            this.scheduledStatus = ScheduleRunningStatus.getValueForId(timerScheduleRow.getInt("RUNNING_STATUS"));

            this.pausedOn = (Long) timerScheduleRow.getLong("PAUSED_ON");
            this.totalHoldDuration = (Long)timerScheduleRow.getLong("TOTAL_HOLD_DURATION");
            // A stored null hold duration becomes 0, so later arithmetic and the greater-than-zero
            // checks never see null.
            this.totalHoldDuration = this.totalHoldDuration != null ? this.totalHoldDuration : 0l;

            // The stored workflow type decides how validation evaluates criteria for rows written
            // by simple timers.
            this.invokedByWorkFlow = WorkFlowConfig.WorkFlowType.getValueForId(timerScheduleRow.getInt("WORKFLOW_TYPE"));
            this.actionFactoryClass = ((WorkFlowConfig.ActionConfig)WorkFlowConfig.ActionConfig.getActionConf(this.module, WorkFlowConfig.ActionType.TIMER).get()).getActionFactory();
            this.setIsPartialActionData(true);
            return this;
        }

        public Long getPausedOn() {
            return pausedOn;
        }

        public Long getTotalHoldDuration() {
            return totalHoldDuration;
        }

        @Override
        public TimerExecutionDetail markAsReadOnly(boolean readonly) {
            this.readOnly = readonly;
            return this;
        }
    }

    // Entity Internal event class
    // Carries the timer and stage details of the timer stage being executed.
    public static class TimerStageEvent implements EntityInternalEvent {

        Long timerID;
        Long stageID;
        /**
         * The timer id is stored under the entityID key. toJSONObject writes it and the JSON
         * constructor reads it with this same key.
         */
        public static final String TIMER_ID = "entityID";
        public static final String STAGE_ID = "stageID";

        Integer repeatCount;
        public static final String REPEAT_COUNT = "repeatCount";

        // these additional attributes are used for the history and the operation description.
        String timerName, stageName;
        public static final String TIMER_NAME = "timerName";
        public static final String STAGE_NAME = "stageName";

        /**
         * Set to true before the during-rules update and to false before the after rules, so the
         * same event object tells handlers which phase is running.
         */
        Boolean isEventFromDuringRules = false;

        Boolean isStageDuringRulesExecuted = false;
        /**
         * executeTimerStage skips the after rules when this is true.
         */
        Boolean isStageAfterRulesExecuted = false;
        public static final String IS_STAGE_DURING_RULES_EXECUTED = "isStageDuringRulesExecuted";
        public static final String IS_STAGE_AFTER_RULES_EXECUTED = "isStageAfterRulesExecuted";
        public static final String IS_EVENT_FROM_DURING_RULES = "isEventFromDuringRules";

        public TimerStageEvent(Long timerID,String timerName, Long stageID,String stageName) {
            this.timerID = timerID;
            this.timerName = timerName;
            this.stageID = stageID;
            this.stageName = stageName;
        }

        /**
         * Reads only the keys that are present and not JSON null, and leaves other fields at their
         * defaults. Every key matches a constant of this class.
         */
        public TimerStageEvent(JSONObject timerStageEventJSON) {
            if(!timerStageEventJSON.isNull(TIMER_ID)) {
                this.timerID = timerStageEventJSON.getLong(TIMER_ID);
            }
            if(!timerStageEventJSON.isNull(STAGE_ID)) {
                this.stageID = timerStageEventJSON.getLong(STAGE_ID);
            }
            if(!timerStageEventJSON.isNull(REPEAT_COUNT)) {
                this.repeatCount = timerStageEventJSON.getInt(REPEAT_COUNT);
            }
            if(!timerStageEventJSON.isNull(TIMER_NAME)) {
                this.timerName = timerStageEventJSON.getString(TIMER_NAME);
            }
            if(!timerStageEventJSON.isNull(STAGE_NAME)) {
                this.stageName = timerStageEventJSON.getString(STAGE_NAME);
            }
            if(!timerStageEventJSON.isNull(IS_STAGE_DURING_RULES_EXECUTED)) {
                this.isStageDuringRulesExecuted = timerStageEventJSON.getBoolean(IS_STAGE_DURING_RULES_EXECUTED);
            }
            if(!timerStageEventJSON.isNull(IS_STAGE_AFTER_RULES_EXECUTED)) {
                this.isStageAfterRulesExecuted = timerStageEventJSON.getBoolean(IS_STAGE_AFTER_RULES_EXECUTED);
            }
            if(!timerStageEventJSON.isNull(IS_EVENT_FROM_DURING_RULES)) {
                this.isEventFromDuringRules = timerStageEventJSON.getBoolean(IS_EVENT_FROM_DURING_RULES);
            }
        }

        /**
         * The short form used for history. A repeat count that is null or 0 becomes JSON null, so
         * a first run shows no count; a count of 2 shows 2.
         */
        public JSONObject getAsJSON() {
            JSONObject entityEvent = new JSONObject();
            return entityEvent.put("timer_name", this.timerName).put("timer_stage_name",this.stageName).put( "repeat_count", ( this.repeatCount == null || this.repeatCount == 0 ? JSONObject.NULL : this.repeatCount));
        }

        @Override
        public String getI18NKeyForOperationDescription() {
            // A fixed key, with the timer name supplied as its parameter.
            return "invoked.from.timer";
        }

        @Override
        public String getParamsForOperationDescription() {
            return this.timerName;
        }

        @Override
        public String getEntityInternalEventAsString() {
            return toString();
        }

        @Override
        public String getEntityInternalEventForLog() {
            return getAsJSON().toString();
        }

        @Override
        public String toString() {
            // Gives the full JSON, including class_name and the rule flags, while
            // getEntityInternalEventForLog gives only the short history form.
            return toJSONObject().toString();
        }

        public boolean isStageDuringRulesExecuted() {
            return isStageDuringRulesExecuted;
        }

        public boolean isStageAfterRulesExecuted() {
            return isStageAfterRulesExecuted;
        }

        public void setStageDuringRulesAsExecuted() {
            isStageDuringRulesExecuted = true;
        }

        public void setStageAfterRulesAsExecuted() {
            isStageAfterRulesExecuted = true;
        }

        public Long getTimerID() {
            return timerID;
        }

        public Long getStageID() {
            return stageID;
        }

        public void setRepeatCount(Integer repeatCount) {
            this.repeatCount = repeatCount;
        }

        public Integer getRepeatCount() {
            return repeatCount;
        }

        @Override
        public JSONObject toJSONObject() {
            // class_name records this class alongside the fields. The keys match the constants
            // that the JSON constructor reads back.
            JSONObject json = new JSONObject();
            json.put("class_name", TimerStageEvent.class.getName());
            json.put("entityID", this.timerID);
            json.put("timerName", this.timerName);
            json.put("stageID", this.stageID);
            json.put("stageName", this.stageName);
            json.put("repeatCount", this.repeatCount);
            json.put("isStageDuringRulesExecuted", this.isStageDuringRulesExecuted);
            json.put("isStageAfterRulesExecuted", this.isStageAfterRulesExecuted);
            return json;
        }

        public boolean isEventFromDuringRules() {
            return isEventFromDuringRules;
        }
    }
}
