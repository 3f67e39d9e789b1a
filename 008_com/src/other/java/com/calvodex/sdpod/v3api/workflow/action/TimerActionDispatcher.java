/*
 * Runs the timer action of the workflow engine: each TimerExecutionDetail carries a
 * TimerActionType, and fireAction sends it to start, clear, pause, resume, reset, validate or
 * stage-execution logic. All of these read or write one TimerSchedule row, linked to the entity
 * through a per-module mapping table. TimerActionData holds a timer's ordered TimerStageData
 * chain, each stage linked to the next, and calculateScheduleTimeAndStatus turns a stage's delay
 * or repeat settings into a schedule time and a ScheduleRunningStatus. The dispatcher caches the
 * schedule DataObject and schedule ID in fields, so within one instance the first successful
 * lookup decides what later calls see. Stage execution runs during rules through an internal
 * update API call, advances the schedule, then runs after rules under a workflow state that is
 * swapped in and restored, reporting outcomes through actionResult.additionalInfo.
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
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.workflow.ActionFactory;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowCacheObject;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRuleList;
import com.calvodex.sdpod.v3api.workflow.timer.SimpleTimersWorkFlowFactory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

//actionDetail -> timer action
/**
 *
 * Bindings -> variables which hold values required for function execution
 *
 * Module -> module name
 *
 * bindings.getEntity() -> entity details ->updated and old json object
 *
 */
public class TimerActionDispatcher extends AbstractActionDispatcher {
    /**
     * The constructor casts the action detail to this type, so the dispatcher can only be built
     * from a TimerExecutionDetail; any other detail fails there with a ClassCastException. Every
     * method reads the run's counts, stage ID, stored status and hold duration from here, and some
     * methods write back to it.
     */
    protected TimerExecutionDetail timerExecutionDetail;
    /**
     * Cache for getScheduleIDFromDB. It is looked up only while null, so once a schedule row has
     * been found for this timer and entity, later calls on this instance return that ID without
     * another query.
     */
    protected Long scheduleID;
    /**
     * Cache for getSchedulerDO. It holds only the TimerSchedule rows for this timer's ID, narrowed
     * from all schedule rows of the entity. It is filled on the first call when the module has a
     * timer action config.
     */
    protected DataObject timerScheduleDO = null;

    /**
     * Each constant selects one branch of fireAction. The TimerExecutionDetail setters such as
     * setPauseTimerAsType choose it, and START_TIMER is the default.
     */
    public enum TimerActionType{
        START_TIMER,
        CLEAR_TIMER,
        EXECUTE_STAGE,
        PAUSE_TIMER,
        RESUME_TIMER,
        RESET_TIMER,
        VALIDATE_TIMER

    }

    /**
     * Chooses how calculateScheduleTimeAndStatus derives a stage's first, non-repeat schedule
     * time. The TimerStageData delay setters set it; each setter overwrites the type chosen by the
     * one called before it.
     */
    public enum TimerInitialDelayType{
        USER_DEFINED_TIME,
        DATE_FIELD,
        PERCENTAGE_DATE_FIELD,
        BEFORE_DATE_FIELD,
        AFTER_DATE_FIELD;

        /**
         * Pass constant as {@code USER_DEFINED_TIME} for example and get {@link TimerInitialDelayType}.USER_DEFINED_TIME
         * @param type the constant in string type
         * @return {@link TimerInitialDelayType} for the given type, returns {@code null} if no match found for the given type.
         */
        public static TimerInitialDelayType getValueForString(String type){
            // The name is upper-cased before valueOf, so "date_field" resolves to DATE_FIELD. An
            // unknown name raises IllegalArgumentException and a null name raises
            // NullPointerException. Both are caught and printed, and the method falls through to
            // return null.
            try {
                return TimerActionDispatcher.TimerInitialDelayType.valueOf(type.toUpperCase());
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Lists the configuration keys that a stage of this delay type needs. For example,
         * BEFORE_DATE_FIELD gives [time_interval, field] and PERCENTAGE_DATE_FIELD gives [field,
         * relative_field, percentage]. A new list is built on every call, so callers may change it
         * freely.
         */
        public ArrayList<String> getInputsRequired(){
            ArrayList<String> inputs = new ArrayList<>();
            switch (this){
                case USER_DEFINED_TIME:{
                    inputs.add("time_interval");
                    break;
                }
                case DATE_FIELD:{
                    inputs.add("field");
                    break;
                }
                // BEFORE and AFTER fall through to one block because both offset a date field by a
                // time interval and so need the same two inputs.
                case BEFORE_DATE_FIELD:
                case AFTER_DATE_FIELD:{
                    inputs.add("time_interval");
                    inputs.add("field");
                    break;
                }
                case PERCENTAGE_DATE_FIELD:{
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
     * Outcomes that the dispatcher stores under the "ACTION RESULT" key of
     * actionResult.additionalInfo. Only the first four constants carry a history key; for the rest
     * getHistoryKey returns null.
     */
    public enum TimerActionResult{

        STARTED("timer.started"),
        CLEARED("timer.cleared"),
        EXECUTED_STAGE("timer.stage.executed"),
        REPEATED("timer.stage.repeated"),
        RE_SCHEDULED,
        RESET,
        PAUSED,
        WAITING_ON_INPUT,
        RESUMED,
        TRASHED;

        String historyKey;

        /**
         * Used by the constants declared without an argument; historyKey stays null for them.
         */
        TimerActionResult(){

        }

        TimerActionResult(String i18NKey){
            this.historyKey = i18NKey;
        }

        public String getHistoryKey(){
            return historyKey;
        }
    }

    /**
     * Status values that are persisted by numeric id in the RUNNING_STATUS column of
     * TimerSchedule. The ids run from 1 to 11, one per constant, and setScheduleDetails and
     * scheduleTimerStage convert back from the id through getValueForId.
     */
    public enum ScheduleRunningStatus{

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

        ScheduleRunningStatus(Integer runningStatusId) {
            this.runningStatusId = runningStatusId;
        }

        public Integer getRunningStatusId() {
            return runningStatusId;
        }

        /**
         * Reverse lookup from id to constant. It is filled once in the static block below, after
         * every constant exists, and then wrapped as unmodifiable so lookups can't change it.
         */
        private static final Map<Integer, ScheduleRunningStatus> STATUS_MAP;

        static {
            Map<Integer, ScheduleRunningStatus> tempMap = new HashMap<>();
            for (ScheduleRunningStatus status : values()) {
                tempMap.put(status.runningStatusId, status);
            }
            STATUS_MAP = Collections.unmodifiableMap(tempMap);
        }

        /**
         * Pass constant as {@code IN_QUEUE} for example and get {@link ScheduleRunningStatus}.IN_QUEUE
         * @param type the constant in string type
         * @return {@link ScheduleRunningStatus} for the given type, returns {@code null} if no match found for the given type.
         */
        public static ScheduleRunningStatus getValueForString(String type){
            // Same behaviour as TimerInitialDelayType.getValueForString: the name is upper-cased,
            // and an unknown or null name is caught, printed and answered with null.
            try {
                return ScheduleRunningStatus.valueOf(type.toUpperCase());
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Pass id like 1 for example and get {@link ScheduleRunningStatus}.IN_QUEUE
         * @param id the running status id
         * @return {@link ScheduleRunningStatus} for the given id, returns {@code null} if no match found for the given id.
         */
        public static ScheduleRunningStatus getValueForId(Integer id){
            // A HashMap lookup; an id with no constant, such as 12, and a null id both give null,
            // so callers must handle null. scheduleTimerStage passes a fresh row's missing
            // RUNNING_STATUS through here and gets null as the existing status.
            try {
                return STATUS_MAP.get(id);
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }
    }



    /**
     * The superclass keeps the IO and detail; the cast stores the same detail under its timer type
     * for the methods below.
     */
    public TimerActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
        this.timerExecutionDetail = (TimerExecutionDetail) actionDetail;
    }

    @Override
    protected void fireAction(EntityDOHolder entityHolder) throws Exception {
        // Nothing runs when there is no execution IO or the timer is inactive. Because isActive is
        // read through getTimerActionData, a partial detail loads its full timer data from the
        // action factory at this point, before any branch runs.
        if(!workFlowExecutionIO.isPresent() || !getTimerActionData().isActive){
            return;
        }
        // There is a branch for each of the seven action types. The boolean results of the branch
        // methods are dropped; the outcome reaches callers only through
        // actionResult.additionalInfo.
        switch (timerExecutionDetail.timerActionType){
            case START_TIMER:
                scheduleFirstStage(entityHolder);
                break;
            case CLEAR_TIMER:
                clearTimerEntryFromDB(entityHolder);
                break;
            case PAUSE_TIMER:
                pauseTimer(entityHolder);
                break;
            case RESUME_TIMER:
                resumeTimer(entityHolder);
                break;
            case RESET_TIMER:
                resetTimer(entityHolder);
                break;
            case EXECUTE_STAGE:
                executeCurrentStage(entityHolder);
                break;
            case VALIDATE_TIMER:
                validateTimer(entityHolder);
                break;
        }
    }

    /**
     * Each call overwrites the value before it, so the last call wins. In resetTimer, for example,
     * CLEARED and then STARTED are written, and RESET replaces them at the end.
     */
    protected void addActionResult(TimerActionResult timerActionResult){
        actionResult.additionalInfo.put("ACTION RESULT",timerActionResult);
    }

    /**
     * Appends the stage to an "executed_stages" list in additionalInfo, creating the list on first
     * use. It sets the result to EXECUTED_STAGE and then changes it to REPEATED only when
     * repeatCount is above 0 and this is the first stage in the list. With repeatCount 2 and an
     * empty list the result is REPEATED; a second stage added to the same result puts it back to
     * EXECUTED_STAGE.
     */
    protected void addToExecutedStages(TimerStageData stage,Integer repeatCount){
        actionResult.additionalInfo.put("ACTION RESULT",TimerActionResult.EXECUTED_STAGE);
        List<TimerStageData> executedStages = (List<TimerStageData>) actionResult.additionalInfo.get("executed_stages");
        if(executedStages == null){
            executedStages = new ArrayList<>();
            actionResult.additionalInfo.put("executed_stages",executedStages);
        }
        executedStages.add(stage);
        if(repeatCount>0 && executedStages.size() == 1){//No I18N
            actionResult.additionalInfo.put("ACTION RESULT",TimerActionResult.REPEATED);
        }
    }

    /**
     *
     * @return {@link TimerActionData} from cache if found, else fetch the details from DB and rebuild the object
     * @throws Exception
     */
    protected TimerActionData getTimerActionData() throws Exception {
        // A detail built from a schedule row by setScheduleDetails holds only the timer ID. Here
        // the full timer data is built through the action factory on first use; otherwise the data
        // already held on the detail is returned.
        if(timerExecutionDetail.isPartialActionData()){
            return timerExecutionDetail.getTimerActionData(workFlowExecutionIO.get());
        }
        else {
            return timerExecutionDetail.timerActionData;
        }
    }



    /**
     * Works only when a schedule row already exists: the row is deleted and then the first stage
     * is scheduled again from now. The && stops scheduling when nothing was deleted, and true is
     * returned only when both steps succeed.
     */
    protected boolean resetTimer(EntityDOHolder entityHolder) throws Exception{
        if(isTimerAlreadyRunningForEntityID(entityHolder)){
            if(clearTimerEntryFromDB(entityHolder) && scheduleFirstStage(entityHolder)){
                addActionResult(TimerActionResult.RESET);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts only when no schedule row exists for this timer and entity and the base criteria
     * holds for the bindings. The first stage is scheduled with count 0 and repeat off, so its
     * initial-delay settings decide the time. A timer with no stages gets a null first stage,
     * which scheduleTimerStage rejects, so nothing starts.
     */
    protected boolean scheduleFirstStage(EntityDOHolder entityHolder) throws Exception{
        if(!isTimerAlreadyRunningForEntityID(entityHolder) && getTimerActionData().timerBaseCriteria.evaluate(workFlowExecutionIO.get(),entityHolder)){
            boolean isStageScheduled = scheduleTimerStage(getTimerActionData().getFirstStage(), entityHolder, 0,false);
            if(isStageScheduled){
                addActionResult(TimerActionResult.STARTED);
            }
            return isStageScheduled;
        }
        return false;
    }


    /**
     * This function helps to repeat/schedule stage or end timer at only one place
     * @param currentStage
     * @param bindings
     */
    protected boolean scheduleNextStage(TimerStageData currentStage, EntityDOHolder bindings) throws Exception {
        // The count is how many times the current stage has already repeated. With repeats
        // configured and endRepetitionAfterCount 3, runs at counts 0, 1 and 2 reschedule the same
        // stage with counts 1, 2 and 3, and the run at count 3 moves on to the next stage.
        int stageExecutedCount = timerExecutionDetail.stageExecutedCount;
        boolean repeatSameStage = currentStage.isRepeatStageConfigured && stageExecutedCount < currentStage.endRepetitionAfterCount;
        TimerStageData nextStageToBeScheduled = null;
        // Hold tracking is reset in memory so the next stage's time is not pushed out by pauses
        // from the stage that just ran. scheduleTimerStage then writes the zero hold duration to
        // the row.
        timerExecutionDetail.totalHoldDuration = 0l;
        timerExecutionDetail.pausedOn = null;
        if(!repeatSameStage){
            // With no repeat left and no next stage, the row is kept and marked COMPLETED instead
            // of being deleted. PAUSED_ON and the hold duration are cleared, and the method
            // returns false so executeTimerStage can flag the timer as completed.
            if(!currentStage.nextStage.isPresent()){//execution completed
                UpdateQueryImpl timerScheduleUpdateQuery = new UpdateQueryImpl("TimerSchedule");//No I18N
                timerScheduleUpdateQuery.setUpdateColumn("RUNNING_STATUS",ScheduleRunningStatus.COMPLETED.getRunningStatusId());//No I18N
                // The count is stored one higher than the run that has just finished.
                timerScheduleUpdateQuery.setUpdateColumn("STAGE_EXECUTED_COUNT",stageExecutedCount + 1);//No I18N
                timerScheduleUpdateQuery.setUpdateColumn("PAUSED_ON",null);//No I18N
                timerScheduleUpdateQuery.setUpdateColumn("TOTAL_HOLD_DURATION",0L);//No I18N
                timerScheduleUpdateQuery.setCriteria(new Criteria(Column.getColumn("TimerSchedule","SCHEDULE_ID"),
                        getScheduleIDFromDB(bindings),0));//No I18N
                DataAccessUtil.getInstance().update(timerScheduleUpdateQuery);
                return false;
            }
            nextStageToBeScheduled = currentStage.nextStage.get();
            // Each new stage starts counting its repeats from 0.
            stageExecutedCount = 0;
        }
        else {
            nextStageToBeScheduled = currentStage;
            stageExecutedCount += 1;
        }
        if(nextStageToBeScheduled != null) {
            return scheduleTimerStage(nextStageToBeScheduled, bindings, stageExecutedCount,repeatSameStage);
        }
        return false;
    }

    /**
     *
     * @param stage
     * @param bindings
     * @param numberOfTimesStageIsExecuted
     * @param repeatSameStage calculate the time accordingly, either repeat the same stage or run next stage on next run
     */
    protected boolean scheduleTimerStage(TimerStageData stage, EntityDOHolder bindings, int numberOfTimesStageIsExecuted,boolean repeatSameStage) throws Exception {
        // The current time is both the CREATED_ON value of the row and the base that delays and
        // repeats are added to.
        Long timerStageScheduledOnTime = System.currentTimeMillis();
        Pair<ScheduleRunningStatus, Long> timeToBeScheduled = calculateScheduleTimeAndStatus(stage,bindings,timerStageScheduledOnTime,repeatSameStage);
        return scheduleTimerStage(stage,bindings,numberOfTimesStageIsExecuted,timerStageScheduledOnTime,timeToBeScheduled.getLeft(),timeToBeScheduled.getRight());
    }


    /**
     * Used by validateTimer when a recalculated time or status differs from the stored one. It
     * keeps the stored repeat count and the original created-on time, so the stage's progress is
     * kept, and it records RE_SCHEDULED only when the write happens.
     */
    protected boolean reScheduleTimerStage(TimerStageData stage, EntityDOHolder bindings,Long timerStageScheduledOnTime,ScheduleRunningStatus scheduleStatus,Long newScheduleTime) throws Exception {
        if(scheduleTimerStage(stage,bindings,timerExecutionDetail.stageExecutedCount,timerStageScheduledOnTime,scheduleStatus, newScheduleTime)){
            addActionResult(TimerActionResult.RE_SCHEDULED);
            return true;
        }
        return false;
    }

    /**
     * Writes the schedule for a stage. It updates the entity's existing TimerSchedule row for this
     * timer, or inserts a new row together with an entity mapping row. It returns false only for a
     * null stage; every other path writes or changes the status and returns true.
     */
    private boolean scheduleTimerStage(TimerStageData stage, EntityDOHolder bindings, int numberOfTimesStageIsExecuted, Long timerStageScheduledOnTime, ScheduleRunningStatus scheduleStatus, Long timeToBeScheduled) throws Exception {
        if(stage != null){
            boolean isScheduleEntryPresent = true;
            DataObject scheduleDO = getSchedulerDO(bindings);
            // With no cached schedule rows for this timer, a fresh DataObject is built and the row
            // is treated as new, which leads to an insert further down.
            if(scheduleDO == null || !scheduleDO.containsTable("TimerSchedule")) {//No I18N
                scheduleDO = DataAccessUtil.getInstance().constructDataObject();
                isScheduleEntryPresent = false;
            }
            Row scheduleRow = isScheduleEntryPresent ? scheduleDO.getRow("TimerSchedule") : new Row("TimerSchedule");//No I18N


            // When no time could be derived and the existing row already points at this stage,
            // only the status changes to WAITING_ON_INPUT, through an update query. The rest of
            // the row stays as it was.
            if(timeToBeScheduled == null && isTimerAlreadyRunningForEntityID(bindings) && stage.stageID.equals(scheduleRow.get("STAGE_ID"))){
                setTimerAsWaitingOnInput(bindings);
                return true;
            }

            //Set ScheduleRunningStatus values
            if(scheduleStatus == null){
                scheduleStatus = ScheduleRunningStatus.IN_QUEUE;
            }
            // A missing time always wins: the status becomes WAITING_ON_INPUT even if PAUSED or
            // AUTO_PAUSE was asked for.
            if(timeToBeScheduled == null){
                scheduleStatus = ScheduleRunningStatus.WAITING_ON_INPUT;
            }
            else if(timeToBeScheduled < timerStageScheduledOnTime){
                timeToBeScheduled = timerStageScheduledOnTime + 1;
            }
            // These values from the stored row drive the PAUSED_ON and hold-duration decisions
            // below. For a newly built row they are all unset, so the existing status comes back
            // as null from getValueForId.
            ScheduleRunningStatus existingStatus = ScheduleRunningStatus.getValueForId((Integer) scheduleRow.getInt("RUNNING_STATUS"));//No I18N
            Long existingTotalOnHoldDuration = scheduleRow.getLong("TOTAL_HOLD_DURATION");//No I18N
            Long existingStageID = scheduleRow.getLong("STAGE_ID");//No I18N
            Integer existingStageExecutedCount = (Integer) scheduleRow.getInt("STAGE_EXECUTED_COUNT");//No I18N
            //Update paused_on
            if(existingStatus != ScheduleRunningStatus.PAUSED && existingStatus != ScheduleRunningStatus.AUTO_PAUSE && (scheduleStatus == ScheduleRunningStatus.PAUSED || scheduleStatus == ScheduleRunningStatus.AUTO_PAUSE)){
                scheduleRow.set("PAUSED_ON", System.currentTimeMillis());//No I18N
            }
            else if((existingStatus == ScheduleRunningStatus.PAUSED || existingStatus == ScheduleRunningStatus.AUTO_PAUSE) && scheduleStatus != ScheduleRunningStatus.PAUSED && scheduleStatus != ScheduleRunningStatus.AUTO_PAUSE){
                scheduleRow.set("PAUSED_ON", null);//No I18N
            }

            //update total hold duration
            if((existingTotalOnHoldDuration == null && timerExecutionDetail.totalHoldDuration>0 || !timerExecutionDetail.totalHoldDuration.equals(existingTotalOnHoldDuration))){
                scheduleRow.set("TOTAL_HOLD_DURATION", timerExecutionDetail.totalHoldDuration);//No I18N
            }
            //if stage or stage executed count is changed, dont consider the old hold duration
            if(existingStageExecutedCount != numberOfTimesStageIsExecuted || !stage.getStageID().equals(existingStageID)){
                scheduleRow.set("TOTAL_HOLD_DURATION", 0l);//No I18N
            }


            // Every schedule write refreshes all of these columns. EXECUTION_START_TIME is always
            // cleared, both for new rows and for rescheduled ones.
            scheduleRow.set("SCHEDULE_TIME", timeToBeScheduled);//No I18N
            scheduleRow.set("CREATED_ON", timerStageScheduledOnTime);//No I18N
            scheduleRow.set("STAGE_EXECUTED_COUNT", numberOfTimesStageIsExecuted);//No I18N
            scheduleRow.set("TIMER_ID", getTimerActionData().getTimerID());//No I18N
            scheduleRow.set("STAGE_ID", stage.getStageID());//No I18N
            scheduleRow.set("MODULE_ID", WorkFlowRuleUtil.getModuleId(module));//No I18N
            scheduleRow.set("WORKFLOW_TYPE", workFlowType.getWorkFlowTypeId());//No I18N
            scheduleRow.set("EXECUTION_START_TIME", null);//No I18N
            scheduleRow.set("RUNNING_STATUS",scheduleStatus.getRunningStatusId());//No I18N
            // A new entry needs a row in the module's mapping table, whose name comes from the
            // module's timer action config, to tie the schedule to the entity. The mapping row
            // copies SCHEDULE_ID from the new schedule row, and both rows are added in one
            // DataObject with a single add call.
            if(!isScheduleEntryPresent){//new schedule entry
                String entityTimerScheduleTable = ((TimerActionConfig)WorkFlowConfig.ActionConfig.getActionConf(module,
                        WorkFlowConfig.ActionType.TIMER).get()).getTimerScheduleMappingTable();
                Row entityScheduleRow = new Row(entityTimerScheduleTable);
                entityScheduleRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));//No I18N
                entityScheduleRow.set("ENTITY_ID", workFlowExecutionIO.get().entityID);//No I18N
                scheduleDO.addRow(entityScheduleRow);
                scheduleDO.addRow(scheduleRow);
                DataAccessUtil.getInstance().add(scheduleDO);
            }
            else{
                // An existing entry is updated in place within the cached DataObject, then
                // persisted with a single update call.
                scheduleDO.updateRow(scheduleRow);//update
                DataAccessUtil.getInstance().update(scheduleDO);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the name of the site field from the module's default entity config, or null when
     * there is no such config or it has no site field. calculateScheduleTimeAndStatus uses the
     * name to read the entity's site for its business-hour time calculations.
     */
    protected String getSiteFieldKey(){
        if(WorkFlowConfig.getEntityDefaultConf(this.module).isPresent()
                && WorkFlowConfig.getEntityDefaultConf(this.module).get().getSite_field() != null) {
            return WorkFlowConfig.getEntityDefaultConf(this.module).get().getSite_field().getName();
        }
        return null;
    }

    /**
     * Returns the status and time for a stage; a null time means none could be derived. The method
     * also changes timerExecutionDetail: FETCHED becomes IN_QUEUE, and pausedOn and
     * totalHoldDuration may be set. All time arithmetic goes through the bridge, which applies the
     * site and the three override flags.
     */
    protected Pair<ScheduleRunningStatus,Long> calculateScheduleTimeAndStatus(TimerStageData stage, EntityDOHolder bindings,Long scheduleTime,boolean repeatCurrentStage) throws Exception {
        /**
         * Condition -> how to fire first stage?
         * if repeat count > 0, calculate next schedule time as per repeat time
         * if 0 repeats, calculate next schedule time as per initial delay time
         *      if initial delay is user specified custom time, calculate next schedule time as per delay configured
         *      if initial delay is time based on a date field in entity, calculate next schedule time as per entity field
         *      if initial delay is timer percent based on entity field, calculate next schedule time as per percentage between entity field values
         */
        ScheduleRunningStatus scheduleStatus = timerExecutionDetail.scheduledStatus != null ? timerExecutionDetail.scheduledStatus : ScheduleRunningStatus.IN_QUEUE;
        // A row that has been fetched but not yet run is treated as queued again, and the detail
        // is updated so later checks see IN_QUEUE too.
        if(scheduleStatus == ScheduleRunningStatus.FETCHED){
            scheduleStatus = ScheduleRunningStatus.IN_QUEUE;
            timerExecutionDetail.scheduledStatus = ScheduleRunningStatus.IN_QUEUE;
        }
        Long timeToBeScheduled = null;
        // In an asset build the whole calculation is skipped: the stored status is returned with a
        // null time, and scheduleTimerStage then marks the timer WAITING_ON_INPUT.
        if(!ServiceDeskUtil.getInstance().isAssetBuild()){
            // The bridge class is loaded by name through reflection, and a new instance is created
            // on every call.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();//No I18N
            String siteKey = getSiteFieldKey();
            Long siteID = null;
            if(siteKey != null){
                // The site is read from the entity's new object. When it is present, it is cast to
                // EntityBeanObject to get its ID; otherwise siteID stays null.
                JSONObject siteJSON = bindings.getNewEntityObject().optJSONObject(siteKey);
                if(siteJSON != null && !siteJSON.equals(JSONObject.NULL)){
                    siteID = ((EntityBeanObject)siteJSON).getId();
                }
            }
            // A stage that ignores business hours sets all three override flags to true. A
            // business-hour stage starts with all three false, and its SLA settings may change
            // them below.
            boolean overrideOpHours = !stage.considerBusinessHours;
            boolean overrideHolidays = !stage.considerBusinessHours;
            boolean overrideWeekEnds = !stage.considerBusinessHours;
            // The SLA details replace a flag only for the keys they contain; a missing key keeps
            // the value from considerBusinessHours.
            if(stage.considerSLAHours){
                Optional<HashMap> map = WorkFlowRuleUtil.getInstance(module).get().getSLADetails((EntityBeanObject) bindings.getNewEntityObject(),workFlowExecutionIO.get());
                if(map.isPresent()){
                    overrideOpHours = map.get().containsKey("IS24HourSLA")?(Boolean) map.get().get("IS24HourSLA"):overrideOpHours;//No I18N
                    overrideHolidays = map.get().containsKey("ISHolidayEnableSLA")?(Boolean) map.get().get("ISHolidayEnableSLA"):overrideHolidays;//No I18N
                    overrideWeekEnds = map.get().containsKey("ISWeekendEnableSLA")?(Boolean) map.get().get("ISWeekendEnableSLA"):overrideWeekEnds;//No I18N
                }
            }

            // When a pending-hours timer is AUTO_PAUSE and the ticket is running again, the time
            // since PAUSED_ON is measured under the same hour rules and added to
            // totalHoldDuration. The added hold then pushes the schedule time further out below.
            if(stage.considerPendingHours){
                boolean isTicketInRunningStatus = WorkFlowRuleUtil.getInstance(module).get().isTicketInRunningStatus(bindings);
                if(scheduleStatus == ScheduleRunningStatus.AUTO_PAUSE && isTicketInRunningStatus){
                    DataObject schedulerDO = getSchedulerDO(bindings);
                    if(schedulerDO.containsTable("TimerSchedule")){//No I18N
                        timerExecutionDetail.pausedOn = (Long) schedulerDO.getFirstValue("TimerSchedule","PAUSED_ON");//No I18N
                        if(timerExecutionDetail.pausedOn!=null) {
                            Long milliSecondsToAdd = sdpBridge.getTimeDuration(timerExecutionDetail.pausedOn, System.currentTimeMillis(), siteID, overrideOpHours, overrideHolidays, overrideWeekEnds);//paused duration or hold duration
                            timerExecutionDetail.totalHoldDuration += milliSecondsToAdd;
                        }
                    }
                }

            }

            // Repeats add the repeat interval to the base time, then add any hold duration. For
            // example, a 2-hour repeat with 30 minutes held gives the base plus 2 hours and then
            // 30 more minutes, each step counted by the bridge under the stage's hour rules.
            if(repeatCurrentStage){
                timeToBeScheduled = sdpBridge.findTime(scheduleTime,stage.repeatDays,stage.repeatHours,stage.repeatMinutes,siteID,overrideOpHours,overrideHolidays,overrideWeekEnds);
                if(timerExecutionDetail.totalHoldDuration > 0){
                    timeToBeScheduled = sdpBridge.findTime(timeToBeScheduled,timerExecutionDetail.totalHoldDuration,siteID,overrideOpHours,overrideHolidays,overrideWeekEnds);
                }
            }
            else{
                // The date field may hold either a JSON object with a "value" key or a plain Long.
                // optLong gives 0 when the key is missing; the BEFORE, AFTER and PERCENTAGE
                // branches reject 0 through their >0 checks.
                Long timeSpecifiedInField = null;
                if(stage.dateFieldNameForInitialDelay != null) {
                    BaseType fieldBaseType = bindings.getValue(new Variable(stage.dateFieldNameForInitialDelay));
                    if (fieldBaseType != null) {
                        Object val = fieldBaseType.getValue();
                        if (val instanceof JSONObject) {
                            timeSpecifiedInField = ((JSONObject) val).optLong("value");//No I18N
                        } else if (val instanceof Long) {
                            timeSpecifiedInField = (Long) val;
                        }
                    }
                }
                switch(stage.timerInitialDelayType){
                    case USER_DEFINED_TIME:{
                        timeToBeScheduled = sdpBridge.findTime(scheduleTime,stage.initialDelayDays,stage.initialDelayHours,stage.initialDelayMinutes,siteID,overrideOpHours,overrideHolidays,overrideWeekEnds);
                        if(timerExecutionDetail.totalHoldDuration > 0){
                            timeToBeScheduled = sdpBridge.findTime(timeToBeScheduled,timerExecutionDetail.totalHoldDuration,siteID,overrideOpHours,overrideHolidays,overrideWeekEnds);
                        }
                        break;
                    }
                    case DATE_FIELD:{
                        // The field value is used as it is. A null value leaves no time, so the
                        // status turns to WAITING_ON_INPUT, and a past value is later moved up by
                        // scheduleTimerStage.
                        timeToBeScheduled = timeSpecifiedInField;
                        break;
                    }
                    case BEFORE_DATE_FIELD:{
                        if(timeSpecifiedInField!=null && timeSpecifiedInField>0){
                            // The delays are negated so the time counts back from the field. A
                            // 1-day delay before a due date gives one day earlier, measured under
                            // the stage's hour rules.
                            timeToBeScheduled =  sdpBridge.findTime(timeSpecifiedInField,-stage.initialDelayDays,-stage.initialDelayHours,-stage.initialDelayMinutes,siteID,overrideOpHours,overrideHolidays,overrideWeekEnds);
                        }
                        break;
                    }
                    case AFTER_DATE_FIELD:{
                        if(timeSpecifiedInField!=null && timeSpecifiedInField > 0){
                            timeToBeScheduled = sdpBridge.findTime(timeSpecifiedInField,stage.initialDelayDays,stage.initialDelayHours,stage.initialDelayMinutes,siteID,overrideOpHours,overrideHolidays,overrideWeekEnds);
                        }
                        break;
                    }
                    // Schedules at a percentage of the span from the relative field to the main
                    // field. For example, from 09:00 to 17:00 is 28,800,000 ms; 25 percent is
                    // 7,200,000 ms, which is 120 whole minutes, so the time is 11:00 on a plain
                    // clock. Integer division drops part minutes, and a result under one minute
                    // uses the relative field's time itself.
                    case PERCENTAGE_DATE_FIELD:{
                        BaseType relativeFieldBaseType = bindings.getValue(new Variable(stage.relativeDateFieldNameForInitialDelay));
                        Long timeInRelativeField = null;
                        if(relativeFieldBaseType != null){
                            Object val = relativeFieldBaseType.getValue();
                            if(val instanceof JSONObject){
                                timeInRelativeField = ((JSONObject) val).optLong("value");//No I18N
                            }
                            else if(val instanceof Long){
                                timeInRelativeField = (Long)val;
                            }
                        }
                        if(timeSpecifiedInField != null && timeSpecifiedInField>0 && timeInRelativeField!= null && timeInRelativeField>0){
                            Long timeDifference = sdpBridge.getTimeDuration(timeInRelativeField,timeSpecifiedInField,siteID,overrideOpHours,overrideHolidays,overrideWeekEnds);
                            Long percentInMinutes = ((timeDifference * stage.initialDelayPercentage)/100)/60000;
                            if(percentInMinutes != null && percentInMinutes>0){
                                timeToBeScheduled = sdpBridge.findTime(timeInRelativeField,0l,0l,percentInMinutes,siteID,overrideOpHours,overrideHolidays,overrideWeekEnds);
                            }
                            else{
                                timeToBeScheduled = timeInRelativeField;
                            }
                        }
                        break;
                    }
                }
                // Finding a time releases a timer that was waiting on input; failing to find one
                // always puts it into waiting.
                if(scheduleStatus == ScheduleRunningStatus.WAITING_ON_INPUT && timeToBeScheduled != null){
                    scheduleStatus = ScheduleRunningStatus.IN_QUEUE;
                }
                if(timeToBeScheduled == null){
                    scheduleStatus = ScheduleRunningStatus.WAITING_ON_INPUT;
                }

            }
            // For pending-hours stages, a queued timer becomes AUTO_PAUSE when the ticket is not
            // in a running status and no pause is recorded. An auto-paused timer with a recorded
            // pause goes back to IN_QUEUE once the ticket runs. PAUSED is never changed here.
            if(stage.considerPendingHours){
                boolean isTicketInRunningStatus = WorkFlowRuleUtil.getInstance(module).get().isTicketInRunningStatus(bindings);
                boolean isTimerOnHold = timerExecutionDetail.pausedOn != null;

                if(scheduleStatus != ScheduleRunningStatus.WAITING_ON_INPUT && scheduleStatus != ScheduleRunningStatus.COMPLETED){//if waiting on input or completed dont change status

                    if(scheduleStatus == ScheduleRunningStatus.IN_QUEUE && !isTicketInRunningStatus && !isTimerOnHold){
                        scheduleStatus = ScheduleRunningStatus.AUTO_PAUSE;
                    }
                    else if(scheduleStatus == ScheduleRunningStatus.AUTO_PAUSE && (isTimerOnHold) && isTicketInRunningStatus){
                        scheduleStatus = ScheduleRunningStatus.IN_QUEUE;
                    }

                }
            }
        }
        return Pair.of(scheduleStatus, timeToBeScheduled);
    }

    /**
     * Returns false when the module has no rule utility, so stage execution goes on as if the
     * entity was not trashed.
     */
    protected boolean isEntityTrashed(EntityDOHolder bindings) throws Exception {
        if(WorkFlowRuleUtil.getInstance(module).isPresent()){
            return WorkFlowRuleUtil.getInstance(module).get().isTrashedInstance(bindings);
        }
        return false;
    }

    protected void setTimerAsWaitingOnInput(EntityDOHolder bindings) throws Exception{
        updateSchedulerStatus(bindings,ScheduleRunningStatus.WAITING_ON_INPUT);
        addActionResult(TimerActionResult.WAITING_ON_INPUT);
    }

    protected void pauseTimer(EntityDOHolder bindings) throws Exception {
        updateSchedulerStatus(bindings,ScheduleRunningStatus.PAUSED);
        addActionResult(TimerActionResult.PAUSED);
    }

    protected void resumeTimer(EntityDOHolder bindings) throws Exception {
        updateSchedulerStatus(bindings,ScheduleRunningStatus.IN_QUEUE);
        addActionResult(TimerActionResult.RESUMED);
    }

    /**
     * A single update by schedule ID. The paused statuses stamp PAUSED_ON only if it is still
     * empty, or if no schedule DataObject was found, so a repeated pause keeps the first stamp;
     * any other status clears PAUSED_ON.
     */
    protected void updateSchedulerStatus(EntityDOHolder bindings,ScheduleRunningStatus status) throws Exception {
        UpdateQueryImpl timerScheduleUpdateQuery = new UpdateQueryImpl("TimerSchedule");//No I18N
        timerScheduleUpdateQuery.setUpdateColumn("RUNNING_STATUS",status.getRunningStatusId());//No I18N
        if(status == ScheduleRunningStatus.PAUSED || status == ScheduleRunningStatus.AUTO_PAUSE){
            DataObject schedulerDO = getSchedulerDO(bindings);
            if(schedulerDO!=null && schedulerDO.containsTable("TimerSchedule")) {//No I18N
                Long pausedOn = (Long) schedulerDO.getFirstValue("TimerSchedule", "PAUSED_ON");//No I18N
                if(pausedOn == null){
                    timerScheduleUpdateQuery.setUpdateColumn("PAUSED_ON",System.currentTimeMillis());//No I18N
                }
            }
            else {
                timerScheduleUpdateQuery.setUpdateColumn("PAUSED_ON",System.currentTimeMillis());//No I18N
            }
        }
        else {
            timerScheduleUpdateQuery.setUpdateColumn("PAUSED_ON",null);//No I18N
        }
        timerScheduleUpdateQuery.setCriteria(new Criteria(Column.getColumn("TimerSchedule","SCHEDULE_ID"),
                getScheduleIDFromDB(bindings),0));//No I18N
        DataAccessUtil.getInstance().update(timerScheduleUpdateQuery);
    }

    /**
     * The row is kept and only flagged with IS_ENTITY_TRASHED, unlike clearTimerEntryFromDB, which
     * deletes it.
     */
    protected void trashTimer(EntityDOHolder bindings) throws Exception {
        UpdateQueryImpl timerScheduleUpdateQuery = new UpdateQueryImpl("TimerSchedule");//No I18N
        timerScheduleUpdateQuery.setUpdateColumn("IS_ENTITY_TRASHED",true);//No I18N
        timerScheduleUpdateQuery.setCriteria(new Criteria(Column.getColumn("TimerSchedule","SCHEDULE_ID"),
                getScheduleIDFromDB(bindings),0));//No I18N
        DataAccessUtil.getInstance().update(timerScheduleUpdateQuery);
        addActionResult(TimerActionResult.TRASHED);
    }



    /**
     * Executes the current stage if the timer criteria still holds, else clears the timer entry from db
     */
    protected boolean executeCurrentStage(EntityDOHolder bindings) throws Exception {
        // Any failure, including a stage ID missing from the timer, is printed and rethrown
        // wrapped in a WorkFlowException.
        try{
            TimerActionData timerData = getTimerActionData();
            if(timerData == null || !timerData.getTimerStage(timerExecutionDetail.currentStageID).isPresent()){
                String msg = "Stage ID to be executed : "+timerExecutionDetail.currentStageID+" is not found";//No I18N
                throw new WorkFlowException(msg);
            }
            // If the timer's criteria no longer holds when the stage is due, the row is deleted
            // and flagged as cleared during execution, and the stage does not run.
            if(validateTimerCriteria(bindings,timerData)){
                return executeTimerStage(timerData.getTimerStage(timerExecutionDetail.currentStageID).get(),bindings);
            }
            else{
                clearTimerEntryFromDB(bindings,true);
                return false;
            }
        }
        catch (Exception e){
            e.printStackTrace();
            throw new WorkFlowException(e,true,e.getMessage());
        }
    }
    /**
     * Runs in this order: trash check, during rules through the API call, scheduling the next
     * stage or completion, then after rules. Exceptions inside are printed and swallowed, so the
     * stage is still recorded and true is returned. Only the trashed path returns false without
     * recording the stage.
     */
    protected boolean executeTimerStage(TimerStageData stage, EntityDOHolder bindings) throws Exception {
        try {
            //Execute current stage
            if(isEntityTrashed(bindings)){
                trashTimer(bindings);
                return false;
            }
            /**
             * each rule list, we will be building a timer event
             */
            TimerStageEvent timerEvent = new TimerStageEvent(stage.timerID, getTimerActionData().timerActionName, stage.stageID, stage.stageName);
            // The event carries the current repeat count, so the rules and history can tell which
            // repetition ran.
            if(timerExecutionDetail != null){
                timerEvent.setRepeatCount(timerExecutionDetail.stageExecutedCount);
            }
            // Flags a stage with neither during nor after rules; the schedule still advances
            // below.
            if((stage.duringRules == null || stage.duringRules.getActions().isEmpty()) && (stage.afterRules == null || stage.afterRules.getActions().isEmpty())){
                actionResult.additionalInfo.put("no_rule_in_stage",Boolean.TRUE);
            }
            /**
             * during rules are applied through an internal update API call which carries the timer event
             */
            if(stage.duringRules != null && !stage.duringRules.getActions().isEmpty()) {
                // The invocation type is set to PRE_DB for the update call that carries the during
                // rules; it is set to POST_DB further down whatever happens here.
                workFlowExecutionIO.get().invocationType = WorkFlowConfig.WorkFlowInvocationType.PRE_DB;
                HashMap transientObj = null;
                if(WorkFlowRuleUtil.getInstance(module).isPresent()){
                    transientObj = WorkFlowRuleUtil.getInstance(module).get().getTransientMapForTimerDuringRulesUpdate(workFlowExecutionIO.get(),bindings);
                }
                // The update API is called on the entity with its own new bean object, acting as
                // the workflow invoker. Authorization, security and basic validation are skipped,
                // and the call carries the timer event and the module's transient map.
                InternalAPICallDetail.InternalAPICallResult apiResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(Entity.getByName(module), entityID, bindings.getEntity().getNewBeanObject())
                        .setSkipAuthorization(true).setUserId(workFlowExecutionIO.get().workFlowInvokerUserID).setSkipSecurityValidation(true).setSkipBasicValidation(true).setTransientObj(transientObj)
                        .setEntityInternalEvent(timerEvent)
                        .buildAndInvoke(workFlowExecutionIO);
                //merge the api result into the bindings
                try{
                    // A successful result is merged into the bindings, so the schedule calculation
                    // and the after rules see the updated fields. A failure to merge is printed
                    // and ignored.
                    if(apiResult != null && apiResult.isAPICallSuccessfull() && apiResult.getOutputData()!= null && apiResult.getOutputData() instanceof JSONObject){
                        JSONObject output = (JSONObject) apiResult.getOutputData();
                        ((EntityBeanObject) bindings.getNewEntityObject()).merge(output);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                actionResult.additionalInfo.put("during_rules_api_result",apiResult);
            }
            // The next step is taken only while a schedule row is known for this timer. A false
            // result from scheduleNextStage means either completion or no stage to schedule, and
            // both are reported as is_timer_completed.
            if(isTimerAlreadyRunningForEntityID(bindings)){
                if(!scheduleNextStage(stage,bindings)){
                    actionResult.additionalInfo.put("is_timer_completed", Boolean.TRUE);
                }
            }
            else{//timer entry is already cleared
                actionResult.additionalInfo.put("is_timer_cleared", Boolean.TRUE);
            }

            /**
             * after rules run as TIMER_STAGE_POST_RULES post DB flows; the workflow state is swapped for the run and restored afterwards
             */
            workFlowExecutionIO.get().invocationType = WorkFlowConfig.WorkFlowInvocationType.POST_DB;
            // After rules run only when they exist, the event does not already mark them as
            // executed, and the module has a TIMER_STAGE_POST_RULES workflow config.
            if(stage.afterRules != null && !stage.afterRules.getActions().isEmpty() && !timerEvent.isStageAfterRulesExecuted() && WorkFlowConfig.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.TIMER_STAGE_POST_RULES).isPresent()) {
                //set entity internal event as timer stage event, get the config and execute rules and actions
                WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
                // The event, config, operation info and workflow type are saved here and restored
                // in the finally block, so the outer workflow continues with its own state.
                Optional<EntityInternalEvent> oldEntityInternalEvent = workFlowTransObj.entityInternalEvent;
                WorkFlowConfig oldConfig = workFlowExecutionIO.get().entityWorkFlowConfig;
                Optional<WorkFlowOperationInfo> oldWFOpInfo = workFlowExecutionIO.get().getWorkFlowOperationInfo();
                WorkFlowConfig.WorkFlowType oldWorkFlowType = workFlowExecutionIO.get().workFlowType;
                // New bindings of the same class are built through reflection, with the new entity
                // object passed as both new and old. After rules therefore see no difference
                // between old and new values. The class must have an (Entity, JSONObject,
                // JSONObject) constructor.
                workFlowExecutionIO.get().bindings = (EntityDOHolder)bindings.getClass().getConstructor(Entity.class,JSONObject.class,JSONObject.class).newInstance(bindings.getEntity(),bindings.getNewEntityObject(),bindings.getNewEntityObject());
                try {
                    workFlowTransObj.entityInternalEvent = Optional.of(timerEvent);
                    WorkFlowConfig config = WorkFlowConfig.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.TIMER_STAGE_POST_RULES).get();

                    Class workFlowExecutorClass = config.getWorkFlowExecutorClass();

                    workFlowExecutionIO.get().entityWorkFlowConfig = config;
                    workFlowExecutionIO.get().workFlowType = WorkFlowConfig.WorkFlowType.TIMER_STAGE_POST_RULES;
                    // The new operation info names the timer event and wraps the current info, so
                    // the after-rule run is tied back to the operation that triggered it.
                    WorkFlowOperationInfo info = new WorkFlowOperationInfo(workFlowExecutionIO.get().entityID,workFlowExecutionIO.get().currentEntityName,workFlowExecutionIO.get().entityOperation, java.util.Optional.of(timerEvent), workFlowExecutionIO.get().getWorkFlowOperationInfo());
                    workFlowExecutionIO.get().setWorkFlowOperationInfo(info);

                    // The executor class comes from the TIMER_STAGE_POST_RULES config and needs a
                    // constructor that takes WorkFlowExecutionIO.
                    WorkFlowExecutor timerRulesExecutor = (WorkFlowExecutor) workFlowExecutorClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO.get());
                    timerRulesExecutor.executePostDBFlows();
                }
                finally {
                    //revert
                    workFlowTransObj.entityInternalEvent = oldEntityInternalEvent;
                    workFlowExecutionIO.get().entityWorkFlowConfig = oldConfig;
                    workFlowExecutionIO.get().setWorkFlowOperationInfo(oldWFOpInfo);
                    workFlowExecutionIO.get().bindings = bindings;
                    workFlowExecutionIO.get().workFlowType = oldWorkFlowType;
                }
            }

        }
        catch (WorkFlowException wfe){
            // A WorkFlowException is printed only when it wraps an underlying exception.
            wfe.getException().ifPresent(e -> e.printStackTrace());
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // Recording runs after every outcome except the trashed path, even when rules failed.
        addToExecutedStages(stage,timerExecutionDetail.stageExecutedCount);
        return true;
    }

    /**
     *
     * @param bindings
     * @return true if a running timer entry was cleared, false if no timer was running.
     * @throws Exception
     */
    protected boolean clearTimerEntryFromDB(EntityDOHolder bindings) throws Exception {
        // Used by the clear, reset and validate paths; the execution flag stays false, so
        // TIMER_CLEARED_ON_STAGE_EXECUTION is not written.
        return clearTimerEntryFromDB(bindings,false);
    }

    /**
     * Deletes by schedule ID and returns false without doing anything when no row is known. When
     * duringExecution is true, it also records that the clear came from a failed criteria check at
     * stage run time.
     */
    protected boolean clearTimerEntryFromDB(EntityDOHolder bindings,boolean duringExecution) throws Exception {
        Long scheduleIDFromDB = getScheduleIDFromDB(bindings);
        if(scheduleIDFromDB!=null) {
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("TimerSchedule","SCHEDULE_ID"),scheduleIDFromDB,0));//No I18N
            addActionResult(TimerActionResult.CLEARED);
            if(duringExecution){
                actionResult.additionalInfo.put("TIMER_CLEARED_ON_STAGE_EXECUTION",true); //No I18N
            }
            return true;
        }
        return false;
    }

    /**
     * A timer counts as running when a schedule row exists, whatever its status, so a COMPLETED or
     * paused row also makes this true and blocks scheduleFirstStage.
     */
    protected boolean isTimerAlreadyRunningForEntityID(EntityDOHolder bindings) throws Exception {
        return getScheduleIDFromDB(bindings)!=null;
    }

    /**
     * The ID is read from the first TimerSchedule row of the narrowed DataObject and cached in
     * scheduleID.
     */
    protected Long getScheduleIDFromDB(EntityDOHolder bindings) throws Exception {
        if(scheduleID == null){
            DataObject timerSchedulerDO = getSchedulerDO(bindings);
            if(timerSchedulerDO != null && timerSchedulerDO.containsTable("TimerSchedule")){//No I18N
                scheduleID = (Long) timerSchedulerDO.getFirstValue("TimerSchedule","SCHEDULE_ID");//No I18N
            }
        }
        return scheduleID;
    }

    /**
     * The query runs only when the module has a timer action config and nothing is cached yet;
     * otherwise the cached value, which may be null, is returned. All schedule rows of the entity,
     * across every timer, are queried once per execution and kept in workFlowExecutionIO, so other
     * timer dispatchers in the same execution reuse them. The result is then narrowed to this
     * timer's ID.
     */
    protected DataObject getSchedulerDO(EntityDOHolder bindings) throws Exception {
        if(WorkFlowConfig.ActionConfig.getActionConf(module,
                WorkFlowConfig.ActionType.TIMER).isPresent() && timerScheduleDO == null) {
            DataObject allTimerSchedulerDO = null;
            if(workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().allEntityTimerSchedulerDO.isPresent()){
                allTimerSchedulerDO = workFlowExecutionIO.get().allEntityTimerSchedulerDO.get();
            }
            if(allTimerSchedulerDO == null) {
                String entityTimerScheduleTable = ((TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(module,
                        WorkFlowConfig.ActionType.TIMER).get()).getTimerScheduleMappingTable();
                SelectQuery timerScheduleSelectQuery = new SelectQueryImpl(Table.getTable("TimerSchedule"));//No I18N
                String[] ruleDefRuleIdCol = {"SCHEDULE_ID"};
                // TimerSchedule is joined to the module's mapping table on SCHEDULE_ID, so rows
                // can be selected by the ENTITY_ID column of the mapping table.
                Join rule_actionMapJoin = new Join("TimerSchedule", entityTimerScheduleTable, ruleDefRuleIdCol, ruleDefRuleIdCol, 2);
                timerScheduleSelectQuery.addJoin(rule_actionMapJoin);
                timerScheduleSelectQuery.addSelectColumn(Column.getColumn("TimerSchedule", "*"));//No I18N
                Criteria scheduleCrit = new Criteria(Column.getColumn(entityTimerScheduleTable, "ENTITY_ID"), workFlowExecutionIO.get().entityID, 0);//No I18N
                timerScheduleSelectQuery.setCriteria(scheduleCrit);
                allTimerSchedulerDO = DataAccessUtil.getInstance().get(timerScheduleSelectQuery);
                if(workFlowExecutionIO.isPresent()) {//if present cache the current call
                    workFlowExecutionIO.get().allEntityTimerSchedulerDO = Optional.of(allTimerSchedulerDO);
                }
            }
            // The cached set is narrowed to this timer's rows. When the entity has no schedule
            // rows, the empty result itself is kept, and callers see it has no TimerSchedule
            // table.
            if(!allTimerSchedulerDO.isEmpty() && allTimerSchedulerDO.containsTable("TimerSchedule")){
                timerScheduleDO = allTimerSchedulerDO.getDataObject("TimerSchedule",new Criteria(Column.getColumn("TimerSchedule","TIMER_ID"),
                        getTimerActionData().getTimerID(),0));
            }
            else{
                timerScheduleDO = allTimerSchedulerDO;
            }
        }
        return timerScheduleDO;
    }

    /**
     * Returns true without checking when the timer does not clear automatically. Timers started by
     * the SIMPLE_TIMERS workflow check the condition built by that workflow's factory; all others
     * check the timer's base criteria.
     */
    protected boolean validateTimerCriteria(EntityDOHolder bindings,TimerActionData timerData) throws Exception {
        boolean isValid  = true;
        if(timerData != null && timerData.clearAutomaticallyIfBaseCriteriaFails){
            if(WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS == timerExecutionDetail.invokedByWorkFlow){
                SimpleTimersWorkFlowFactory factory = (SimpleTimersWorkFlowFactory) WorkFlowConfig.getWorkflowConf(module,
                        WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS).get().getWorkFlowFactory(WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS).getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO.get());
                isValid = factory.getSimpleTimerCondition(timerData.timerID).evaluate(workFlowExecutionIO.get(),bindings);
            }
            else {
                isValid = timerData.timerBaseCriteria.evaluate(workFlowExecutionIO.get(),bindings);
            }
        }
        return isValid;
    }

    /**
     * Re-checks a timer after the entity changes. A failing criteria deletes the row. For rows
     * that are IN_QUEUE, WAITING_ON_INPUT or AUTO_PAUSE, the time is recalculated from the stored
     * values and the row is rewritten if the status or time moved. PAUSED and other statuses are
     * not recalculated.
     */
    protected void validateTimer(EntityDOHolder bindings) throws Exception{
        TimerActionData timerData = getTimerActionData();
        if(timerData == null){
            return;
        }

        if(!validateTimerCriteria(bindings,timerData)){//validate base criteria fails
            clearTimerEntryFromDB(bindings);
            return;
        }


        //check for schedule times
        if(timerExecutionDetail.scheduledStatus != null && (ScheduleRunningStatus.IN_QUEUE == timerExecutionDetail.scheduledStatus || ScheduleRunningStatus.WAITING_ON_INPUT == timerExecutionDetail.scheduledStatus
                ||ScheduleRunningStatus.AUTO_PAUSE == timerExecutionDetail.scheduledStatus)){//paused timers are not validated

            WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
            if(!workFlowTransObj.entityInternalEvent.isPresent() || !(workFlowTransObj.entityInternalEvent.get() instanceof TimerStageEvent)){//skip when triggered by a timer stage execution, so the running stage is not rescheduled twice
                if(!timerData.getTimerStage(timerExecutionDetail.currentStageID).isPresent()){
                    return;// fail silently, as we cant do much
                }
                TimerStageData stage = timerData.getTimerStage(timerExecutionDetail.currentStageID).get();
                ScheduleRunningStatus status = timerExecutionDetail.scheduledStatus;
                Long scheduleTime = timerExecutionDetail.scheduleTime;
                // The stored created-on time is used as the base, so fields that have not changed
                // reproduce the stored time. For example, a stage created at 10:00 with a 2-hour
                // delay gives 12:00 again. A count above 0 selects the repeat interval instead of
                // the initial delay.
                Pair<ScheduleRunningStatus, Long> newScheduleTimeAndStatus = calculateScheduleTimeAndStatus(stage, bindings,timerExecutionDetail.stageScheduledOnTime,timerExecutionDetail.stageExecutedCount>0);
                // The same floor as in scheduleTimerStage: a new time before creation becomes one
                // millisecond after it.
                if(newScheduleTimeAndStatus.getRight() != null && newScheduleTimeAndStatus.getRight() < timerExecutionDetail.stageScheduledOnTime){
                    newScheduleTimeAndStatus = Pair.of(newScheduleTimeAndStatus.getLeft(),timerExecutionDetail.stageScheduledOnTime+1);//min schedule time
                }
                // A null new time with an unchanged status is left alone. A null time with a
                // changed status still reschedules, and scheduleTimerStage then sets
                // WAITING_ON_INPUT.
                if(!newScheduleTimeAndStatus.getLeft().equals(status) || ( newScheduleTimeAndStatus.getRight() !=null && !newScheduleTimeAndStatus.getRight().equals(scheduleTime))){
                    //schedule/clear
                    switch (newScheduleTimeAndStatus.getLeft()){
                        case CLEARED:{
                            clearTimerEntryFromDB(bindings);
                            break;
                        }
                        default:{
                            // Every status other than CLEARED rewrites the row with the new status
                            // and time, keeping the stored repeat count.
                            reScheduleTimerStage(stage,bindings,timerExecutionDetail.stageScheduledOnTime,newScheduleTimeAndStatus.getLeft(),newScheduleTimeAndStatus.getRight());
                        }
                    }
                }
            }
        }
    }

    /**
     * Cached definition of a timer: its base criteria, the clear-automatically flag and the stages
     * in order, each linked to the next. Marking it read-only also marks its stages and its
     * criteria; its setters go through checkAndThrowReadOnlyError first.
     */
    public static class TimerActionData implements WorkFlowCacheObject {
        protected Long timerID;
        protected boolean readOnly = false;
        protected boolean isActive = true;
        protected WorkFlowCondition timerBaseCriteria = WorkFlowCondition.getEmptyCondition(true);
        /**
         * With the default true, both stage execution and validateTimer re-check the criteria and
         * delete the schedule when it fails.
         */
        protected boolean clearAutomaticallyIfBaseCriteriaFails = true;
        protected List<TimerStageData> timerStages =  new ArrayList<>();
        protected String timerActionName = null;
        protected String timerDescription = null;

        public TimerActionData(Long timerID) {
            this.timerID = timerID;
        }
        @Override
        public TimerActionData markAsReadOnly(boolean readonly){
            this.readOnly = readonly;
            timerStages.forEach(stage -> stage.markAsReadOnly(readonly));
            timerBaseCriteria.markAsReadOnly(readonly);
            return this;
        }
        public TimerActionData setClearAutomaticallyIfBaseCriteriaFails(boolean value){
            checkAndThrowReadOnlyError();
            this.clearAutomaticallyIfBaseCriteriaFails = value;
            return this;
        }

        public boolean getClearAutomaticallyIfBaseCriteriaFails(){
            return this.clearAutomaticallyIfBaseCriteriaFails;
        }

        public TimerActionData setBaseCriteria(WorkFlowCondition baseCriteria){
            checkAndThrowReadOnlyError();
            this.timerBaseCriteria = baseCriteria;
            return this;
        }

        public WorkFlowCondition getBaseCriteria(){
            return this.timerBaseCriteria;
        }

        public Optional<TimerStageData> getTimerStage(Long stageID){
            // A linear search by stage ID. The argument must be non-null because equals is called
            // on it, and if two stages share an ID the first one is returned.
            return timerStages.stream().filter(stage -> stageID.equals(stage.stageID)).findFirst();
        }

        public List<TimerStageData> getAllStages(){
            return timerStages;
        }

        /**
         * Appends a stage and links the previous last stage to it, so the order of calls decides
         * the order in which the stages run. There is no read-only or duplicate-ID check here.
         */
        public TimerStageData constructNewStage(Long stageID,String stageName){
            TimerStageData newStage = new TimerStageData(timerID,stageID,stageName);
            if(timerStages.size()>0){
                TimerStageData previousStage = timerStages.get(timerStages.size()-1);
                previousStage.nextStage = Optional.of(newStage);
            }
            timerStages.add(newStage);
            return newStage;
        }

        /**
         * Returns null for a timer with no stages, which makes scheduleFirstStage fail.
         */
        public TimerStageData getFirstStage(){
            if(!timerStages.isEmpty()){
                return timerStages.get(0);
            }
            return null;
        }

        public TimerActionData setName(String timerActionName){
            checkAndThrowReadOnlyError();
            this.timerActionName = timerActionName;
            return this;
        }

        public TimerActionData setDescription(String description){
            checkAndThrowReadOnlyError();
            this.timerDescription = description;
            return this;
        }

        public TimerActionData setIsActive(boolean isActive){
            checkAndThrowReadOnlyError();
            this.isActive = isActive;
            return this;
        }

        public String getName(){
            return timerActionName;
        }

        public String getDescription(){
            return this.timerDescription;
        }

        /**
         * Gives the 1-based position of the stage in the list, or -1 when the ID is not found; the
         * third stage, for example, gives 3.
         */
        public Integer getStageCardinalNumber(Long stageID){
            Optional<TimerStageData> stage = getTimerStage(stageID);
            if(stage.isPresent()){
                return timerStages.indexOf(stage.get()) + 1;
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
            return toJSONObject().toString();
        }
    }

    /**
     * One stage of a timer: how its first time is derived, how it repeats, which hour rules apply,
     * its during and after rule lists, and the link to the next stage.
     */
    public static class TimerStageData implements WorkFlowCacheObject {

        protected Long stageID;
        protected Long timerID;
        protected String stageName;
        /**
         * The day, hour and minute delays are read by the USER_DEFINED_TIME, BEFORE_DATE_FIELD and
         * AFTER_DATE_FIELD branches of calculateScheduleTimeAndStatus.
         */
        protected Long initialDelayDays = 0l;
        protected Long initialDelayHours = 0l;
        protected Long initialDelayMinutes = 0l;
        /**
         * A whole-number percentage of the span between the two date fields; 25 means a quarter of
         * the span.
         */
        protected Integer initialDelayPercentage = 0;
        protected String dateFieldNameForInitialDelay;
        protected String relativeDateFieldNameForInitialDelay;
        protected TimerInitialDelayType timerInitialDelayType;

        /**
         * These three flags build on each other: pending hours implies SLA hours, which implies
         * business hours, as the setters below enforce.
         */
        protected boolean considerBusinessHours = false;
        protected boolean considerSLAHours = false;
        protected boolean considerPendingHours = false;

        protected boolean isRepeatStageConfigured = false;
        protected Long repeatDays = 0l;
        protected Long repeatHours = 0l;
        protected Long repeatMinutes = 0l;
        /**
         * Only used once repeatTimer has set isRepeatStageConfigured.
         */
        protected Integer endRepetitionAfterCount = 100;

        /**
         * Empty for the last stage; scheduleNextStage reads that as the end of the timer and marks
         * the row COMPLETED.
         */
        protected Optional<TimerStageData> nextStage = Optional.empty();
        protected boolean readOnly = false;

        protected WorkFlowRuleList.WorkFlowRuleListDetail duringRules;
        protected WorkFlowRuleList.WorkFlowRuleListDetail afterRules;

        public TimerStageData(Long timerID,Long stageID,String stageName){
            this.timerID = timerID;
            this.stageID = stageID;
            this.stageName = stageName;
        }

        /**
         * Only this stage's own flag is set; its rule lists are not marked.
         */
        @Override
        public TimerStageData markAsReadOnly(boolean readonly){
            this.readOnly = readonly;
            return this;
        }

        @Override
        public String toString() {
            return toJSONObject().toString();
        }

        /**
         * SLA hours are always turned off here, whichever value is passed; considerPendingHours is
         * not changed.
         */
        public TimerStageData setConsiderBusinessHoursOnly(boolean considerBusinessHours){
            checkAndThrowReadOnlyError();
            this.considerBusinessHours = considerBusinessHours;
            this.considerSLAHours = false;
            return this;
        }

        public TimerStageData setConsiderSLAHours(){
            checkAndThrowReadOnlyError();
            this.considerBusinessHours = true;
            this.considerSLAHours = true;
            return this;
        }

        /**
         * Turns on all three levels, since pending-hour handling builds on SLA and business hours.
         */
        public TimerStageData setConsiderPendingHours(){
            checkAndThrowReadOnlyError();
            this.considerBusinessHours = true;
            this.considerSLAHours = true;
            this.considerPendingHours = true;
            return this;
        }

        /**
         * endAfterCount counts repeats after the first run. With 2, the stage runs at counts 0, 1
         * and 2, three times in all, before the timer moves to the next stage.
         */
        public TimerStageData repeatTimer(Long repeatDays,Long repeatHours,Long repeatMinutes,int endAfterCount){
            checkAndThrowReadOnlyError();
            this.repeatDays = repeatDays;
            this.repeatHours = repeatHours;
            this.repeatMinutes = repeatMinutes;
            this.endRepetitionAfterCount = endAfterCount;
            this.isRepeatStageConfigured = true;
            return this;
        }

        /**
         * Each delay setter also sets the delay type, so whichever is called last wins. Values
         * left over from an earlier setter stay on the object but are not read by other types.
         */
        public TimerStageData setInitialTimeDelay(Long initialDelayDays,Long initialDelayHours, Long initialDelayMinutes){
            checkAndThrowReadOnlyError();
            this.initialDelayDays = initialDelayDays;
            this.initialDelayHours = initialDelayHours;
            this.initialDelayMinutes = initialDelayMinutes;
            this.timerInitialDelayType = TimerInitialDelayType.USER_DEFINED_TIME;
            return this;
        }

        public TimerStageData setFieldToMatchForInitialDelay(String dateFieldName){
            checkAndThrowReadOnlyError();
            this.dateFieldNameForInitialDelay = dateFieldName;
            this.timerInitialDelayType = TimerInitialDelayType.DATE_FIELD;
            return this;
        }

        /**
         * The initial delay days, hours and minutes are left as they are; only the percentage and
         * the two field names are read for this type.
         */
        public TimerStageData setPercentageInitialDelayBetweenFields(String dateFieldName,String relativeDateFieldName,Integer initialDelayPercentage){
            checkAndThrowReadOnlyError();
            this.initialDelayPercentage = initialDelayPercentage;
            this.dateFieldNameForInitialDelay = dateFieldName;
            this.relativeDateFieldNameForInitialDelay = relativeDateFieldName;
            this.timerInitialDelayType = TimerInitialDelayType.PERCENTAGE_DATE_FIELD;
            return this;
        }

        public TimerStageData setInitialDelayBeforeTimeField(Long initialDelayDays,Long initialDelayHours,Long initialDelayMinutes,String dateFieldName) {
            checkAndThrowReadOnlyError();
            this.initialDelayDays = initialDelayDays;
            this.initialDelayHours = initialDelayHours;
            this.initialDelayMinutes = initialDelayMinutes;
            this.dateFieldNameForInitialDelay = dateFieldName;
            this.timerInitialDelayType = TimerInitialDelayType.BEFORE_DATE_FIELD;
            return this;
        }

        public TimerStageData setInitialDelayAfterTimeField(Long initialDelayDays,Long initialDelayHours,Long initialDelayMinutes,String dateFieldName) {
            checkAndThrowReadOnlyError();
            this.initialDelayDays = initialDelayDays;
            this.initialDelayHours = initialDelayHours;
            this.initialDelayMinutes = initialDelayMinutes;
            this.dateFieldNameForInitialDelay = dateFieldName;
            this.timerInitialDelayType = TimerInitialDelayType.AFTER_DATE_FIELD;
            return this;
        }

        public TimerStageData setDuringRuleList(WorkFlowRuleList.WorkFlowRuleListDetail duringRuleList){
            checkAndThrowReadOnlyError();
            this.duringRules = duringRuleList;
            return this;
        }

        public TimerStageData setAfterRuleList(WorkFlowRuleList.WorkFlowRuleListDetail afterRuleList){
            checkAndThrowReadOnlyError();
            this.afterRules = afterRuleList;
            return this;
        }

        public WorkFlowRuleList.WorkFlowRuleListDetail getDuringRules(){
            return duringRules;
        }

        public WorkFlowRuleList.WorkFlowRuleListDetail getAfterRules(){
            return afterRules;
        }

        public Long getStageID() {
            return stageID;
        }

        public String getStageName() {
            return stageName;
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
    }

    /**
     * Per-run action detail for the timer. It is built either with full TimerActionData, or from a
     * schedule row through setScheduleDetails, which carries only the timer ID and marks the data
     * as partial.
     */
    public static class TimerExecutionDetail extends AbstractActionDetail<TimerExecutionDetail> {

        protected Long timerScheduleID;
        protected Long currentStageID;
        protected int stageExecutedCount = 0;
        protected WorkFlowConfig.WorkFlowType invokedByWorkFlow = null;

        protected TimerActionType timerActionType = TimerActionType.START_TIMER;

        protected TimerActionData timerActionData;

        protected Long scheduleTime;
        protected Long stageScheduledOnTime;
        protected ScheduleRunningStatus scheduledStatus;
        protected Long pausedOn;
        /**
         * Defaults to 0 and is never left null by setScheduleDetails, so the comparisons in the
         * dispatcher can use it directly.
         */
        protected Long totalHoldDuration = 0l;



        public TimerExecutionDetail(String baseEntityName) {
            super(baseEntityName, WorkFlowConfig.ActionType.TIMER,TimerActionDispatcher.class);
            // Every constructor marks the timer as not a pre-DB action.
            isPreDBAction = false;
        }

        public TimerExecutionDetail(String baseEntityName, Class actionDispatcherClass) {
            super(baseEntityName, WorkFlowConfig.ActionType.TIMER,actionDispatcherClass);
            isPreDBAction = false;
        }

        public TimerExecutionDetail(String baseEntityName, Class actionDispatcherClass, TimerActionType timerActionType) {
            super(baseEntityName, WorkFlowConfig.ActionType.TIMER,actionDispatcherClass);
            this.timerActionType = timerActionType;
            isPreDBAction = false;
        }

        public TimerExecutionDetail setTimerActionData(TimerActionData timerAction){
            checkAndThrowReadOnlyError();
            this.timerActionData = timerAction;
            return this;
        }

        /**
         * Stores only the timer ID; getTimerActionData(WorkFlowExecutionIO) builds the full data
         * from it later.
         */
        public TimerExecutionDetail setTimerActionData(Long timerActionId){
            checkAndThrowReadOnlyError();
            this.id = timerActionId;
            return this;
        }

        public TimerExecutionDetail setScheduleTime(Long scheduleTime){
            checkAndThrowReadOnlyError();
            this.scheduleTime = scheduleTime;
            return this;
        }

        public TimerExecutionDetail setTimerStageScheduleOnTime(Long stageScheduledOnTime){
            checkAndThrowReadOnlyError();
            this.stageScheduledOnTime = stageScheduledOnTime;
            return this;
        }

        public TimerExecutionDetail setScheduledStatus(ScheduleRunningStatus scheduledStatus){
            checkAndThrowReadOnlyError();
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
         * Loads the data once through the action factory, built by reflection with the execution
         * IO, and clears the partial flag on success. With no factory class the data stays null,
         * and null is returned.
         */
        public TimerActionData getTimerActionData(WorkFlowExecutionIO workFlowExecutionIO) throws Exception{
            if(timerActionData == null){
                Class<ActionFactory> factoryClass = getActionFactoryClass();
                if(factoryClass != null){
                    ActionFactory factory = factoryClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
                    //builds the timer action and updates current object with latest values
                    TimerExecutionDetail timerExecutionDetail = (TimerExecutionDetail) factory.buildActionDetail(this);
                    this.timerActionData = timerExecutionDetail.timerActionData;
                    this.isPartialActionData = false;
                }
            }
            return this.timerActionData;
        }

        public TimerExecutionDetail setClearTimerAsType(){
            checkAndThrowReadOnlyError();
            this.timerActionType = TimerActionType.CLEAR_TIMER;
            return this;
        }

        public TimerExecutionDetail setStartTimerAsType(){
            checkAndThrowReadOnlyError();
            this.timerActionType = TimerActionType.START_TIMER;
            return this;
        }

        public TimerExecutionDetail setValidateTimerAsType(){
            checkAndThrowReadOnlyError();
            this.timerActionType = TimerActionType.VALIDATE_TIMER;
            return this;
        }

        public TimerExecutionDetail setExecuteStageAsType(){
            checkAndThrowReadOnlyError();
            this.timerActionType = TimerActionType.EXECUTE_STAGE;
            return this;
        }

        public TimerExecutionDetail setPauseTimerAsType(){
            checkAndThrowReadOnlyError();
            this.timerActionType = TimerActionType.PAUSE_TIMER;
            return this;
        }

        public TimerExecutionDetail setResumeTimerAsType(){
            checkAndThrowReadOnlyError();
            this.timerActionType = TimerActionType.RESUME_TIMER;
            return this;
        }

        public TimerExecutionDetail setCurrentStageID(Long currentStageID){
            checkAndThrowReadOnlyError();
            this.currentStageID = currentStageID;
            return this;
        }

        public Long getCurrentStageID() {
            return currentStageID;
        }

        public TimerExecutionDetail setTimerScheduleID(Long timerScheduleID){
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

        public TimerExecutionDetail setInvokedByWorkFlow(WorkFlowConfig.WorkFlowType invokedByWorkFlow){
            checkAndThrowReadOnlyError();
            this.invokedByWorkFlow = invokedByWorkFlow;
            return this;
        }

        public TimerExecutionDetail setStageExecutedCount(int numberOfTimesStageActionRepeated){
            checkAndThrowReadOnlyError();
            this.stageExecutedCount = numberOfTimesStageActionRepeated;
            return this;
        }

        /**
         * Rebuilds the run state from a stored schedule row. A missing hold duration becomes 0,
         * the factory class comes from the module's timer config, and the detail is marked partial
         * so the timer data is loaded on first use.
         */
        public TimerExecutionDetail setScheduleDetails(Row timerScheduleRow) throws Exception{
            checkAndThrowReadOnlyError();
            this.timerScheduleID = (Long) timerScheduleRow.getLong("SCHEDULE_ID");//No I18N
            this.id = (Long) timerScheduleRow.getLong("TIMER_ID");//No I18N
            this.currentStageID = (Long) timerScheduleRow.getLong("STAGE_ID");//No I18N
            this.stageExecutedCount = timerScheduleRow.getInt("STAGE_EXECUTED_COUNT");//No I18N
            this.stageScheduledOnTime = (Long) timerScheduleRow.getLong("CREATED_ON");//No I18N
            this.scheduleTime = (Long) timerScheduleRow.getLong("SCHEDULE_TIME");//No I18N
            this.scheduledStatus = ScheduleRunningStatus.getValueForId(timerScheduleRow.getInt("RUNNING_STATUS"));//No I18N
            this.pausedOn = (Long) timerScheduleRow.getLong("PAUSED_ON");//No I18N
            this.totalHoldDuration = (Long) timerScheduleRow.getLong("TOTAL_HOLD_DURATION");//No I18N
            this.totalHoldDuration = this.totalHoldDuration != null? this.totalHoldDuration:0l;
            this.invokedByWorkFlow = WorkFlowConfig.WorkFlowType.getValueForId(timerScheduleRow.getInt("WORKFLOW_TYPE"));//No I18N
            this.actionFactoryClass = WorkFlowConfig.ActionConfig.getActionConf(module,
                    WorkFlowConfig.ActionType.TIMER).get().getActionFactory();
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
        public TimerExecutionDetail markAsReadOnly(boolean readonly){
            this.readOnly = readonly;
            return this;
        }
    }


    /**
     * isStageDuringRulesExecuted, isStageAfterRulesExecuted to track if entire list of during rules or after rules were executed or not
     */
    public static class TimerStageEvent implements EntityInternalEvent {
        Long timerID;
        Long stageID;
        /**
         * The timer ID is written and read under the key "entityID", so any JSON reader must use
         * this constant rather than a key derived from the name.
         */
        public static final String TIMER_ID = "entityID";
        public static final String STAGE_ID = "stageID";

        Integer repeatCount;
        public static final String REPEAT_COUNT = "repeatCount";

        String timerName;
        String stageName;
        public static final String TIMER_NAME = "timerName";
        public static final String STAGE_NAME = "stageName";

        Boolean isStageDuringRulesExecuted = false;
        Boolean isStageAfterRulesExecuted = false;
        public static final String IS_STAGE_DURING_RULES_EXECUTED = "isStageDuringRulesExecuted";
        public static final String IS_STAGE_AFTER_RULES_EXECUTED = "isStageAfterRulesExecuted";

        public TimerStageEvent(Long timerID,String timerName,Long stageID,String stageName){
            this.timerID = timerID;
            this.timerName = timerName;
            this.stageID = stageID;
            this.stageName = stageName;
        }

        public TimerStageEvent(JSONObject timerStageEventJSON){
            // Each field is read only when its key is present and not null, since
            // JSONObject.isNull is also true for missing keys; fields that are absent keep their
            // defaults.
            if(!timerStageEventJSON.isNull(this.TIMER_ID)) {
                timerID = timerStageEventJSON.getLong(this.TIMER_ID);
            }
            if(!timerStageEventJSON.isNull(this.STAGE_ID)) {
                stageID = timerStageEventJSON.getLong(this.STAGE_ID);
            }
            if(!timerStageEventJSON.isNull(this.REPEAT_COUNT)) {
                repeatCount = timerStageEventJSON.getInt(this.REPEAT_COUNT);
            }
            if(!timerStageEventJSON.isNull(this.TIMER_NAME)) {
                timerName = (String) timerStageEventJSON.getString(this.TIMER_NAME);
            }
            if(!timerStageEventJSON.isNull(this.STAGE_NAME)) {
                stageName = (String) timerStageEventJSON.getString(this.STAGE_NAME);
            }
            if(!timerStageEventJSON.isNull(this.IS_STAGE_DURING_RULES_EXECUTED)) {
                isStageDuringRulesExecuted = (Boolean) timerStageEventJSON.getBoolean(this.IS_STAGE_DURING_RULES_EXECUTED);
            }
            if(!timerStageEventJSON.isNull(this.IS_STAGE_AFTER_RULES_EXECUTED)) {
                isStageAfterRulesExecuted = (Boolean) timerStageEventJSON.getBoolean(this.IS_STAGE_AFTER_RULES_EXECUTED);
            }
        }

        /**
         * Display form with the names and the repeat count; a count of 0, the first run, is
         * written as JSON null.
         */
        public JSONObject getAsJSON() {
            return new JSONObject()
                    .put("timer_name",timerName) //NO I18N
                    .put("timer_stage_name",stageName) //NO I18N
                    .put("repeat_count",repeatCount == 0 ? JSONObject.NULL : repeatCount); //NO I18N
        }

        @Override
        public String getI18NKeyForOperationDescription() {
            return "invoked.from.timer";//No I18n
        }

        @Override
        public String getParamsForOperationDescription() {
            return timerName;
        }

        @Override
        public String getEntityInternalEventAsString() {
            return this.toString();
        }

        @Override
        public String toString() {
            return this.toJSONObject().toString();
        }

        public boolean isStageDuringRulesExecuted(){
            return isStageDuringRulesExecuted;
        }

        public boolean isStageAfterRulesExecuted(){
            return isStageAfterRulesExecuted;
        }

        /**
         * Marks the event so a later run of the after-rule check sees the lists as already
         * executed; executeTimerStage skips after rules when that flag is set.
         */
        public void setStageDuringRulesAsExecuted(){
            isStageDuringRulesExecuted = true;
        }

        public void setStageAfterRulesAsExecuted(){
            isStageAfterRulesExecuted = true;
        }

        public Long getTimerID() {
            return timerID;
        }

        public Long getStageID() {
            return stageID;
        }

        public void setRepeatCount(Integer repeatCount){
            this.repeatCount = repeatCount;
        }

        public Integer getRepeatCount(){
            return repeatCount;
        }

        /**
         * Full form that the JSON constructor reads back. The class_name entry names this class.
         */
        public JSONObject toJSONObject() {
            JSONObject json = new JSONObject();
            json.put("class_name", TimerStageEvent.class.getName());
            json.put(this.TIMER_ID, timerID);
            json.put(this.TIMER_NAME, timerName);
            json.put(this.STAGE_ID, stageID);
            json.put(this.STAGE_NAME, stageName);
            json.put(this.REPEAT_COUNT, repeatCount);
            json.put(this.IS_STAGE_DURING_RULES_EXECUTED, isStageDuringRulesExecuted);
            json.put(this.IS_STAGE_AFTER_RULES_EXECUTED, isStageAfterRulesExecuted);
            return json;
        }
    }



}
