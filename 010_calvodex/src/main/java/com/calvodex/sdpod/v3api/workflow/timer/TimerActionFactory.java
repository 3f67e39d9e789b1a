/*
 * Loads a timer definition with its ordered stages, each stage's during and after rules, and the
 * stage's actions from the database in one joined query. It turns them into read-only timer action
 * data and keeps it in an LRU cache keyed by the entity config's instance cache key and the timer
 * ID. buildActionDetail sends timer execution details through that cache to fill in partial data;
 * every other detail goes to the inherited rule factory. Stage rules are created as partial
 * details that name this factory's runtime class, so their actions are only loaded later, when
 * buildWorkFlowRuleDetail is called with them. Each timer's base criteria AND an allowed-templates
 * restriction with the negation of its abort criteria.
 */
package com.calvodex.sdpod.v3api.workflow.timer;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.ActionFactory;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.AbstractActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.condition.FieldCriteria;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRule;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRuleList;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.workflow_rule.WorkFlowRuleFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Workflow rule factory that also builds timer actions; everything in it reads entityRuleConfig as
 * a TimerActionConfig.
 */
public class TimerActionFactory extends WorkFlowRuleFactory implements ActionFactory {
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(TimerActionFactory.class.getSimpleName());

    protected Boolean withinOperationalHours = null;

    /**
     * Both constructors replace entityRuleConfig with the TIMER action config for the entity when
     * one exists; otherwise it keeps the value set by the superclass constructor.
     */
    public TimerActionFactory(WorkFlowExecutionIO workFlowExecutionIO) {
        super(workFlowExecutionIO);
        if (WorkFlowConfig.ActionConfig.getActionConf(baseEntityName, WorkFlowConfig.ActionType.TIMER).isPresent()) {
            entityRuleConfig = WorkFlowConfig.ActionConfig.getActionConf(baseEntityName, WorkFlowConfig.ActionType.TIMER).get();
        }
    }

    /**
     * Builds its own execution IO for the module as a POST_DB invocation, passing null for the two
     * remaining arguments.
     */
    public TimerActionFactory(String module) throws Exception {
        super(new WorkFlowExecutionIO(module, WorkFlowConfig.WorkFlowInvocationType.POST_DB, null, null));
        if (WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).isPresent()) {
            entityRuleConfig = WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).get();
        }
    }

    @Override
    public ActionDetail buildActionDetail(ActionDetail actionDetail) {
        try {
            if (actionDetail instanceof TimerActionDispatcher.TimerExecutionDetail) {
                buildCompleteTimerAction((TimerActionDispatcher.TimerExecutionDetail) actionDetail);
                return actionDetail;
            }
            return super.buildActionDetail(actionDetail);
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception occurred while building action detail \n", e);
            throw new WorkFlowException(e, false, e.getMessage());
        }
    }

    /**
     * Only a detail flagged as partial is filled. Each change is bracketed by
     * markAsReadOnly(false)/markAsReadOnly(true) because the detail is kept read-only between
     * edits. The name is copied only when timer data was found. The timer data is set even when it
     * is null, and the partial flag is cleared either way, so this detail is not looked up again.
     */
    protected ActionDetail buildCompleteTimerAction(TimerActionDispatcher.TimerExecutionDetail timerExecutionDetail) throws Exception {
        if (timerExecutionDetail.isPartialActionData()) {
            TimerActionDispatcher.TimerActionData timerActionDataFromCache = getTimerActionData(timerExecutionDetail.getId());
            if (timerActionDataFromCache != null) {
                timerExecutionDetail.markAsReadOnly(false)
                        .setName(timerActionDataFromCache.getName())
                        .markAsReadOnly(true);
            }
            timerExecutionDetail.markAsReadOnly(false)
                    .setTimerActionData(timerActionDataFromCache)
                    .setIsPartialActionData(false)
                    .markAsReadOnly(true);
        }
        return timerExecutionDetail;
    }

    @Override
    protected WorkFlowRule.WorkFlowRuleDetail buildWorkFlowRuleDetail(WorkFlowRule.WorkFlowRuleDetail workFlowRuleDetail) throws Exception {
        if (workFlowRuleDetail.isPartialActionData()) {
            WorkFlowRule.WorkFlowRuleDetail rule = super.buildWorkFlowRuleDetail(workFlowRuleDetail);
            WorkFlowRule.WorkFlowRuleDetail clone = workFlowRuleDetail.getClass().getConstructor(String.class).newInstance(workFlowRuleDetail.getBaseEntityName());
            clone.setId(workFlowRuleDetail.getId())
                    .setCascadingStack(workFlowRuleDetail.getCascadingStack())
                    .setWorkFlowCondition(workFlowRuleDetail.getWorkFlowCondition())
                    .setActionFactoryClass(workFlowRuleDetail.getActionFactoryClass());
            return clone.addAllActions(rule.getActions())
                    .setName(rule.getName())
                    .setIsSubRule(rule.isSubRule())
                    .setActionEntityName(rule.getActionEntityName())
                    .setActionFactoryClass(rule.getActionFactoryClass())
                    .setActionType(rule.getActionType());
        }
        return workFlowRuleDetail;
    }


    /**
     * On a cache miss the timer is queried, built, frozen as read-only and cached together with
     * the names of the tables it was read from. A null result is only logged and not cached, so an
     * unknown or stageless timer ID goes back to the database on every call.
     */
    public TimerActionDispatcher.TimerActionData getTimerActionData(Long timerActionID) throws Exception {
        TimerActionDispatcher.TimerActionData timerActionDataFromCache = (TimerActionDispatcher.TimerActionData) CacheUtil.getFromLRUCache(entityRuleConfig.getInstanceCacheKey(), timerActionID);
        if (timerActionDataFromCache == null) {
            long startTime = System.currentTimeMillis();
            DataObject timerDO = getTimerDO(timerActionID);
            timerActionDataFromCache = constructTimerActionData(timerActionID, timerDO);
            if (timerActionDataFromCache != null) {
                timerActionDataFromCache.markAsReadOnly(true);
                // Double-brace initialisation: an anonymous ArrayList subclass whose initialiser
                // adds the five table names.
                List tables = new ArrayList() {{
                    add("TimerAction");
                    add("TimerStages");
                    add("TimerStageDuringRuleMap");
                    add("TimerStageAfterRuleMap");
                    add("WFRule");
                }};
                CacheUtil.addToLRUCache(entityRuleConfig.getInstanceCacheKey(), timerActionID, timerActionDataFromCache, tables);
                WF_LOGGER.log("Time taken to construct TimerAction for cacheKey :: " + entityRuleConfig.getInstanceCacheKey() + " and timerAction ID :: " + timerActionID + " is " + (System.currentTimeMillis() - startTime) + " ms");
            } else {
                WF_LOGGER.log("Data not found for constructing cache. " + entityRuleConfig.getInstanceCacheKey() + " and timerAction ID :: " + timerActionID);
            }
        }
        WF_LOGGER.logFine("Timer action data from cache - {0}", timerActionDataFromCache);
        return timerActionDataFromCache;
    }

    /**
     * Builds one query around TimerAction. An inner join to TimerStages means a timer with no
     * stages returns no TimerAction row at all, and constructTimerActionData then returns null.
     * Every join after that is a left join, so stages without rules or actions still appear.
     */
    protected DataObject getTimerDO(Long timerActionID) throws Exception {
        SelectQuery timerSelectQuery = new SelectQueryImpl(Table.getTable("TimerAction"));
        String[] timerIDCol = {"TIMERID"};
        String[] timerStageTimerIDCol = {"TIMERID"};
        Join timerStageJoin = new Join("TimerAction", "TimerStages", timerIDCol, timerStageTimerIDCol, Join.INNER_JOIN);
        timerSelectQuery.addJoin(timerStageJoin);


        String[] timerStageIDCol = {"ID"};
        String[] timerStageMapIDCol = {"STAGEID"};
        Join preRuleMapJoin = new Join("TimerStages", "TimerStageDuringRuleMap", timerStageIDCol, timerStageMapIDCol, Join.LEFT_JOIN);
        timerSelectQuery.addJoin(preRuleMapJoin);

        String[] timerStageMapRuleIDCol = {"RULEID"};
        String[] wfRuleIDCol = {"RULEID"};
        // WFRule is joined twice, under the aliases wfrule_during and wfrule_after. This keeps the
        // rule rows of the two map tables apart, and constructTimerActionData looks them up by
        // these aliases.
        Join wfRuleDuringJoin = new Join("TimerStageDuringRuleMap", "WFRule", timerStageMapRuleIDCol, wfRuleIDCol, "TimerStageDuringRuleMap", "wfrule_during", Join.LEFT_JOIN);
        timerSelectQuery.addJoin(wfRuleDuringJoin);

        Join postRuleMapJoin = new Join("TimerStages", "TimerStageAfterRuleMap", timerStageIDCol, timerStageMapIDCol, Join.LEFT_JOIN);
        timerSelectQuery.addJoin(postRuleMapJoin);

        Join wfRuleAfterJoin = new Join("TimerStageAfterRuleMap", "WFRule", timerStageMapRuleIDCol, wfRuleIDCol, "TimerStageAfterRuleMap", "wfrule_after", Join.LEFT_JOIN);
        timerSelectQuery.addJoin(wfRuleAfterJoin);

        // Stage-to-action mapping; its ORDERID is used below as a sort key.
        Join stage_actionMapJoin = new Join("TimerStages", "TimerStageActionMap", timerStageIDCol, new String[]{"STAGEID"}, Join.LEFT_JOIN);
        timerSelectQuery.addJoin(stage_actionMapJoin);

        String[] selectQueryActionIdCol = {"ACTIONID"};
        Join actionJoin = new Join("TimerStageActionMap", "WFAction", selectQueryActionIdCol, selectQueryActionIdCol, Join.LEFT_JOIN);
        timerSelectQuery.addJoin(actionJoin);

        // The template mapping table is optional per config. When it is present, it is joined on
        // TIMERID and all of its columns are selected, for getBaseCriteriaToTimerAction.
        String templateMappingTable = ((TimerActionConfig) entityRuleConfig).getTemplateMappingTable();
        if (templateMappingTable != null) {
            Join templateMapJoin = new Join("TimerAction", templateMappingTable, timerIDCol, timerIDCol, Join.LEFT_JOIN);
            timerSelectQuery.addJoin(templateMapJoin);
        }

        timerSelectQuery.addSelectColumn(Column.getColumn("TimerAction", "*"));
        timerSelectQuery.addSelectColumn(Column.getColumn("TimerStages", "*"));
        timerSelectQuery.addSelectColumn(Column.getColumn("TimerStageDuringRuleMap", "*"));
        timerSelectQuery.addSelectColumn(Column.getColumn("TimerStageAfterRuleMap", "*"));
        timerSelectQuery.addSelectColumn(Column.getColumn("wfrule_during", "*"));
        timerSelectQuery.addSelectColumn(Column.getColumn("wfrule_after", "*"));
        // Only the listed columns of TimerStageActionMap and WFAction are fetched, not all of
        // their columns.
        timerSelectQuery.addSelectColumn(Column.getColumn("TimerStageActionMap", "ID"));
        timerSelectQuery.addSelectColumn(Column.getColumn("TimerStageActionMap", "ACTIONID"));
        timerSelectQuery.addSelectColumn(Column.getColumn("TimerStageActionMap", "STAGEID"));
        timerSelectQuery.addSelectColumn(Column.getColumn("TimerStageActionMap", "ORDERID"));
        timerSelectQuery.addSelectColumn(Column.getColumn("WFAction", "ACTIONID"));
        timerSelectQuery.addSelectColumn(Column.getColumn("WFAction", "NAME"));
        timerSelectQuery.addSelectColumn(Column.getColumn("WFAction", "DESCRIPTION"));
        timerSelectQuery.addSelectColumn(Column.getColumn("WFAction", "TYPE"));
        timerSelectQuery.addSelectColumn(Column.getColumn("WFAction", "MODULEID"));
        timerSelectQuery.addSelectColumn(Column.getColumn("WFAction", "EXTENDED_MODULEID"));
        timerSelectQuery.addSelectColumn(Column.getColumn("WFAction", "ISACTIVE"));
        timerSelectQuery.addSelectColumn(Column.getColumn("WFAction", "IS_SYSTEM"));
        timerSelectQuery.addSelectColumn(Column.getColumn("WFAction", "IS_OVERRIDE"));
        timerSelectQuery.addSelectColumn(Column.getColumn("WFAction", "HELPDESKID"));
        timerSelectQuery.addSelectColumn(Column.getColumn("WFAction", "SUBACTION_TYPE"));
        timerSelectQuery.addSelectColumn(Column.getColumn("WFAction", "IS_REUSABLE"));
        timerSelectQuery.addSelectColumn(Column.getColumn("WFAction", "CREATED_BY"));
        timerSelectQuery.addSelectColumn(Column.getColumn("WFAction", "LAST_UPDATED_BY"));

        if(templateMappingTable != null) {
            timerSelectQuery.addSelectColumn(Column.getColumn(templateMappingTable, "*"));
        }

        Criteria sqCriteria = new Criteria(Column.getColumn("TimerAction", "TIMERID"), timerActionID, QueryConstants.EQUAL);
        timerSelectQuery.setCriteria(sqCriteria);

        // Rows are ordered by stage number and then by action order within a stage.
        timerSelectQuery.addSortColumn(new SortColumn("TimerStages", "STAGE_NO", true));
        timerSelectQuery.addSortColumn(new SortColumn("TimerStageActionMap", "ORDERID", true));
        RelationalAPI.getInstance().getSelectSQL(timerSelectQuery);
        DataObject timerDO = DataAccessUtil.getInstance().get(timerSelectQuery);
        WF_LOGGER.logFine("Timer DO - {0}", timerDO);
        return timerDO;
    }

    /**
     * Returns null when the query produced no TimerAction row. Otherwise it builds one stage
     * object per TimerStages row and returns the data already marked read-only.
     */
    protected TimerActionDispatcher.TimerActionData constructTimerActionData(Long timerID, DataObject timerDO) throws Exception {
        if (timerDO != null && timerDO.containsTable("TimerAction")) {
            Row timerRow = timerDO.getRow("TimerAction");

            TimerActionDispatcher.TimerActionData timerActionData = new TimerActionDispatcher.TimerActionData(timerRow.getLong("TIMERID"));
            timerActionData.setName((String) timerRow.get("NAME"));
            timerActionData.setDescription((String) timerRow.get("DESCRIPTION"));
            timerActionData.setIsActive((Boolean) timerRow.get("ISACTIVE"));

            // Template and abort criteria are attached only when at least one of them exists.
            WorkFlowCondition baseCrit = getBaseCriteriaToTimerAction(((TimerActionConfig) entityRuleConfig), timerDO, timerID);
            if (baseCrit != null) {
                timerActionData.setBaseCriteria(baseCrit);
            }

            Iterator<Row> stageIterator = timerDO.getRows("TimerStages");
            while (stageIterator.hasNext()) {
                Row stageRow = stageIterator.next();
                Long stageID = (Long) stageRow.get("ID");
                TimerActionDispatcher.TimerStageData stage = timerActionData.constructNewStage(stageID, (String) stageRow.get("NAME"));
                String applyDuring = (String) stageRow.get("APPLY_DURING");
                // Maps the APPLY_DURING string to the hours the stage counts. Any value other than
                // the three listed falls to default, which turns business-hours-only off.
                switch (applyDuring) {
                    case "business_hrs":
                        stage.setConsiderBusinessHoursOnly(true);
                        break;
                    case "sla_hrs":
                        stage.setConsiderSLAHours();
                        break;
                    case "pending_hrs":
                        stage.setConsiderPendingHours();
                        break;
                    default:
                        stage.setConsiderBusinessHoursOnly(false);
                        break;
                }

                // Repetition is configured only when REPEAT_CONFIG is present and has
                // time_interval; end_after_execution is then required, because get throws when it
                // is missing. Missing days, hours or minutes count as 0 through optLong. For
                // example, {"time_interval":{"hours":2},"end_after_execution":3} gives
                // repeatTimer(0, 2, 0, 3).
                if (stageRow.get("REPEAT_CONFIG") != null) {
                    JSONObject repeatConfigJSON = new JSONObject(stageRow.get("REPEAT_CONFIG").toString());
                    if (repeatConfigJSON.has("time_interval")) {
                        JSONObject timeIntervalJSON = repeatConfigJSON.getJSONObject("time_interval");
                        Integer end_after_execution = new Integer(repeatConfigJSON.get("end_after_execution").toString());

                        stage.repeatTimer(timeIntervalJSON.optLong("days"), timeIntervalJSON.optLong("hours"), timeIntervalJSON.optLong("minutes"), end_after_execution);
                    }

                }

                // INITIAL_DELAY_CONFIG is parsed for every stage, and its "type" key is required.
                // time_interval is fetched with opt, so it may be absent; only the user-defined,
                // before-field and after-field cases read it.
                JSONObject initialDelayConfig = new JSONObject(stageRow.get("INITIAL_DELAY_CONFIG").toString());
                JSONObject timeIntervalJSON = initialDelayConfig.optJSONObject("time_interval");

                TimerActionDispatcher.TimerInitialDelayType initialDelayType = TimerActionDispatcher.TimerInitialDelayType.getValueForString(initialDelayConfig.getString("type"));

                // Each delay type reads a different part of the config. A fixed delay uses days,
                // hours and minutes. DATE_FIELD uses only "field". The percentage type uses
                // "field", "relative_field" and "percentage". The before and after types use both
                // the interval and "field".
                switch (initialDelayType) {
                    case USER_DEFINED_TIME: {
                        stage.setInitialTimeDelay(timeIntervalJSON.optLong("days"), timeIntervalJSON.optLong("hours"), timeIntervalJSON.optLong("minutes"));
                        break;
                    }
                    case DATE_FIELD: {
                        stage.setFieldToMatchForInitialDelay(initialDelayConfig.optString("field"));
                        break;
                    }
                    case PERCENTAGE_DATE_FIELD: {
                        // The percentage is parsed from its string form, so both a JSON number 50
                        // and a string "50" become 50.
                        stage.setPercentageInitialDelayBetweenFields(initialDelayConfig.optString("field"), initialDelayConfig.optString("relative_field"), new Integer(initialDelayConfig.opt("percentage").toString()));
                        break;
                    }
                    case BEFORE_DATE_FIELD: {
                        stage.setInitialDelayBeforeTimeField(timeIntervalJSON.optLong("days"), timeIntervalJSON.optLong("hours"), timeIntervalJSON.optLong("minutes"), initialDelayConfig.optString("field"));
                        break;
                    }
                    case AFTER_DATE_FIELD: {
                        stage.setInitialDelayAfterTimeField(timeIntervalJSON.optLong("days"), timeIntervalJSON.optLong("hours"), timeIntervalJSON.optLong("minutes"), initialDelayConfig.optString("field"));
                        break;
                    }
                }

                // Both rule lists start as partial and name this object's runtime class as their
                // factory, so a subclass gets itself back when the lists are expanded later.
                WorkFlowRuleList.WorkFlowRuleListDetail duringRules = (WorkFlowRuleList.WorkFlowRuleListDetail) new WorkFlowRuleList.WorkFlowRuleListDetail(baseEntityName, entityRuleConfig.getWorkFlowListClass()).setIsPartialActionData(true);
                duringRules.setActionFactoryClass((Class<ActionFactory>) Class.forName(getClass().getName()));
                WorkFlowRuleList.WorkFlowRuleListDetail afterRules = (WorkFlowRuleList.WorkFlowRuleListDetail) new WorkFlowRuleList.WorkFlowRuleListDetail(baseEntityName, entityRuleConfig.getWorkFlowListClass()).setIsPartialActionData(true);
                afterRules.setActionFactoryClass((Class<ActionFactory>) Class.forName(getClass().getName()));

                // During rules of this stage only: the map rows are filtered by STAGEID, and each
                // rule row is found under the wfrule_during alias.
                if (timerDO.containsTable("TimerStageDuringRuleMap")) {
                    Iterator<Row> stageDuringRulesIterator = timerDO.getRows("TimerStageDuringRuleMap",
                            new Criteria(Column.getColumn("TimerStageDuringRuleMap", "STAGEID"), stageID, QueryConstants.EQUAL));
                    List<ActionDetail> ruleDetailList = new LinkedList<>();
                    // Keyed by ORDERID so the list comes out in ascending order. Map rows with
                    // orders 3 and 1 give the list [order 1, order 3]. Two rows with the same
                    // ORDERID keep only the later one.
                    SortedMap<Long, ActionDetail> sm = new TreeMap<>();
                    while (stageDuringRulesIterator.hasNext()) {
                        Row ruleMapRow = stageDuringRulesIterator.next();
                        Long ruleID = ruleMapRow.getLong("RULEID");
                        Long orderID = ruleMapRow.getLong("ORDERID");
                        Boolean isCascade = ruleMapRow.getBoolean("IS_CASCADE");
                        Row ruleRow = timerDO.getRow("wfrule_during", new Criteria(Column.getColumn("wfrule_during", "RULEID"), ruleID, QueryConstants.EQUAL));
                        // Disabled rules are left out of the stage entirely, not merely skipped
                        // when the stage runs.
                        if (ruleRow.getBoolean("IS_ENABLED")) {
                            WorkFlowRule.WorkFlowRuleDetail ruleDetail = new WorkFlowRule.WorkFlowRuleDetail(baseEntityName, entityRuleConfig.getWorkFlowRuleClass()).setId(ruleID)
                                    .setIsPartialActionData(true);
                            WorkFlowCondition ruleCrit = constructCriteriaForRuleDetail(ruleRow);
                            WorkFlowCondition opHrsCrit = constructOperationalHoursCriteriaForRuleDetail(ruleRow);
                            if (opHrsCrit != null) {
                                // The operational-hours condition, when there is one, is placed
                                // first in the AND, ahead of the rule's own criteria.
                                ruleCrit = opHrsCrit.and(ruleCrit);
                            }
                            ruleDetail.setWorkFlowCondition(ruleCrit);
                            // The map row's IS_CASCADE flag is pushed onto the rule's cascading
                            // stack, which buildWorkFlowRuleDetail later copies to the completed
                            // rule.
                            ruleDetail.pushToCascadingStack(isCascade);
                            ruleDetail.setActionFactoryClass((Class<ActionFactory>) Class.forName(getClass().getName()));
                            sm.put(orderID, ruleDetail);
                        }
                    }
                    duringRules.setWorkFlowRuleDetail(sm.values().stream().collect(Collectors.toList()));
                }

                // Same construction as the during rules, but it reads TimerStageAfterRuleMap and
                // the wfrule_after alias.
                if (timerDO.containsTable("TimerStageAfterRuleMap")) {
                    Iterator<Row> stageAfterRulesIterator = timerDO.getRows("TimerStageAfterRuleMap", new Criteria(Column.getColumn("TimerStageAfterRuleMap", "STAGEID"), stageID, QueryConstants.EQUAL));
                    SortedMap<Long, ActionDetail> sm = new TreeMap<>();
                    while (stageAfterRulesIterator.hasNext()) {
                        Row ruleMapRow = stageAfterRulesIterator.next();
                        Long ruleID = ruleMapRow.getLong("RULEID");
                        Long orderID = ruleMapRow.getLong("ORDERID");
                        Boolean isCascade = ruleMapRow.getBoolean("IS_CASCADE");
                        Row ruleRow = timerDO.getRow("wfrule_after", new Criteria(Column.getColumn("wfrule_after", "RULEID"), ruleID, QueryConstants.EQUAL));
                        if (ruleRow.getBoolean("IS_ENABLED")) {
                            WorkFlowRule.WorkFlowRuleDetail ruleDetail = new WorkFlowRule.WorkFlowRuleDetail(baseEntityName, entityRuleConfig.getWorkFlowRuleClass()).setId(ruleID).setIsPartialActionData(true);
                            WorkFlowCondition ruleCrit = constructCriteriaForRuleDetail(ruleRow);
                            WorkFlowCondition opHrsCrit = constructOperationalHoursCriteriaForRuleDetail(ruleRow);
                            if (opHrsCrit != null) {
                                ruleCrit = opHrsCrit.and(ruleCrit);
                            }
                            ruleDetail.setWorkFlowCondition(ruleCrit);
                            ruleDetail.pushToCascadingStack(isCascade);
                            ruleDetail.setActionFactoryClass((Class<ActionFactory>) Class.forName(getClass().getName()));
                            sm.put(orderID, ruleDetail);
                        }
                    }
                    afterRules.setWorkFlowRuleDetail(sm.values().stream().collect(Collectors.toList()));
                }


                // Both lists are set even when empty, or when their map table is absent from the
                // result.
                stage.setDuringRuleList(duringRules);
                stage.setAfterRuleList(afterRules);

                // The stage's own map rows are checked for presence first, because a stage with no
                // actions has no rows to collect.
                DataObject stageActionDo = timerDO.getDataObject("TimerStageActionMap", new Criteria(Column.getColumn("TimerStageActionMap", "STAGEID"), stageID, QueryConstants.EQUAL));
                if (stageActionDo.containsTable("TimerStageActionMap")) {
                    List<Long> actionsIds = new ArrayList();
                    Iterator<Row> actionMapRowsIter = timerDO.getRows("TimerStageActionMap", new Criteria(Column.getColumn("TimerStageActionMap", "STAGEID"), stageID, QueryConstants.EQUAL));
                    while (actionMapRowsIter.hasNext()) {
                        Row actionRow = actionMapRowsIter.next();
                        actionsIds.add(actionRow.getLong("ACTIONID"));
                    }
                    if (!actionsIds.isEmpty()) {
                        // Runs before createAction with the IN criterion over this stage's action
                        // IDs; createAction then reads from the same timerDO.
                        includeActionSpecificTablesinDO(timerDO, new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionsIds.toArray(), QueryConstants.IN));
                        Iterator<Row> actionRowsIter = timerDO.getRows("WFAction", new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionsIds.toArray(), QueryConstants.IN));
                        while (actionRowsIter.hasNext()) {
                            Row actionRow = actionRowsIter.next();
                            // Passing a null rule makes createAction fall back to the timer's own
                            // NAME when an action needs a name.
                            ActionDetail action = createAction(timerDO, actionRow, null);
                            if (action != null) {
                                stage.addAction(action);
                            }
                        }
                    }
                }
            }

            WF_LOGGER.logFine("Constructed timer action data - {0}", timerActionData);
            return timerActionData.markAsReadOnly(true);
        }
        return null;
    }


    /**
     * Builds the condition that must hold for the timer to apply. The template restriction is
     * added only when the config supports ALLOWED_TEMPLATES and defines a template field. The
     * abort criteria are added, inverted, when ABORT_CRITERIA is a non-empty JSON array. Returns
     * null when neither applies.
     */
    public WorkFlowCondition getBaseCriteriaToTimerAction(TimerActionConfig entityRuleConfig, DataObject timerDO, Long timerID) throws Exception {
        WorkFlowCondition baseCrit = null;
        if (entityRuleConfig.getSupportedBaseCriteriaType() != null && entityRuleConfig.getSupportedBaseCriteriaType().contains(WorkFlowConfig.CriteriaType.ALLOWED_TEMPLATES)) {
            Field templateField = entityRuleConfig.getTemplate_field();
            if (templateField != null) {
                String templateMappingTable = entityRuleConfig.getTemplateMappingTable();
                // Only mapping rows for this timer are kept; their TEMPLATEID values become the
                // allowed set.
                DataObject templateMapDO = timerDO.getDataObject(templateMappingTable, new Criteria(Column.getColumn("TimerAction", "TIMERID"), timerID, QueryConstants.EQUAL));

                if (templateMapDO.containsTable(templateMappingTable)) {
                    Iterator<Row> templateRows = templateMapDO.getRows(templateMappingTable);
                    ArrayList<Long> selectedTemplates = new ArrayList();
                    while (templateRows.hasNext()) {
                        Row templateRow = templateRows.next();
                        selectedTemplates.add((Long) templateRow.get("TEMPLATEID"));
                    }
                    // The returned array is never null here because the field was checked above.
                    // For field types other than reference or multi-select it is empty, and a
                    // FieldCriteria is still built from it.
                    JSONArray templateCriteria = constructAllowedValueCriteriaForField(templateField, templateField.getName(), selectedTemplates);
                    if (templateCriteria != null) {
                        baseCrit = new FieldCriteria(templateCriteria, false, null);
                    }
                }
            }
        }

        Row timerRow = timerDO.getRow("TimerAction");
        // An empty string is treated the same as no abort criteria.
        String abortCritStr = (String) timerDO.getFirstValue("TimerAction", "ABORT_CRITERIA");
        if (abortCritStr != null && !abortCritStr.isEmpty()) {
            JSONArray abortTimerCriteria = new JSONArray(abortCritStr);
            Entity timerEntity = entityRuleConfig.getRuleEntity(workFlowExecutionIO.invocationType);
            // A rule bean carrying the timer's MODULEID is passed into the rule validator instance
            // used by the abort condition.
            WFRuleBean ruleBean = (WFRuleBean) EntityBeanObject.getNewBeanObject(timerEntity);
            ruleBean.setRuleModule(new JSONObject().put("id", timerRow.getLong("MODULEID")));
            if (!abortTimerCriteria.isEmpty()) {
                // The criteria are first rewritten by the current entity's rule utility; get()
                // requires that utility to be present.
                abortTimerCriteria = WorkFlowRuleUtil.getInstance(workFlowExecutionIO.currentEntityName).get().modifyRuleCriteria(abortTimerCriteria);
                WorkFlowCondition abortTimerCondition = new FieldCriteria(abortTimerCriteria, false, ((DefaultEntityHandler) timerEntity.getHandlerInstance()).getRuleValidatorInstance(timerEntity, null, ruleBean));
                // Inverted so that the base condition holds only while the abort criteria do not
                // match.
                abortTimerCondition = abortTimerCondition.inverseCondition();
                // When a template restriction already exists, the abort condition is ANDed after
                // it; otherwise it becomes the whole base criteria.
                baseCrit = baseCrit == null ? abortTimerCondition : baseCrit.and(abortTimerCondition);
            }
        }
        WF_LOGGER.logFine("Base criteria for timer action - {0}, criteria - {1}", new Object[]{timerID, baseCrit});
        return baseCrit;

    }

    /**
     * Returns null only for a null field. Otherwise the array holds a single IN criterion on
     * "<lowercased name>.id" for reference and multi-select fields, and is empty for other types.
     * For example, name "Template" with values [5, 7] gives template.id IN [5, 7].
     */
    protected JSONArray constructAllowedValueCriteriaForField(Field field, String fieldName, ArrayList<Long> values) throws Exception {
        JSONArray allowedValuesCrit = null;
        if (field != null) {
            allowedValuesCrit = new JSONArray();
            fieldName = fieldName.toLowerCase();
            FieldType fieldType = field.getFieldType();
            if (fieldType != null && (fieldType == FieldType.REFERED_FIELD || fieldType == FieldType.MULTI_SELECT)) {
                JSONObject nullCrit = RuleParser.getCriteriaObject(fieldName + ".id", values.toArray(new Long[0]), QueryConstants.IN);
                allowedValuesCrit.put(nullCrit);
            }
        }
        return allowedValuesCrit;
    }

    /**
     * No dynamic part is added to the cache key.
     */
    @Override
    protected String getDynamicCacheKey() throws Exception {
        return null;
    }

    /**
     * TIMER_STAGE_PRE_RULES is reported as PRE_RULES; every other value, including null, is
     * reported as POST_RULES.
     */
    @Override
    public String getWorkFlowType() {
        return WorkFlowConfig.WorkFlowType.TIMER_STAGE_PRE_RULES == workFlowType ? WorkFlowConfig.WorkFlowType.PRE_RULES.toString() : WorkFlowConfig.WorkFlowType.POST_RULES.toString();
    }

    /**
     * Renames an action when the parent gave it no name, or when it is not reusable, belongs to a
     * rule and its name starts with that rule's name. The new name is the rule's name, or the
     * timer's NAME for stage actions, which have no rule. The post-DB flag is set only on actions
     * renamed here.
     */
    @Override
    protected ActionDetail createAction(DataObject timerDO, Row actionRow, WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception {
        AbstractActionDetail action = (AbstractActionDetail) super.createAction(timerDO, actionRow, wfRule);
        if (action != null && (action.getName() == null || (!action.isReusableAction() && wfRule != null && action.getName().startsWith(wfRule.getName())))) {
            String actionName = wfRule != null ? wfRule.getName() : timerDO.getRow("TimerAction").getString("NAME");
            action.setName(actionName);
            action.markAsPostDBAction(WorkFlowConfig.WorkFlowInvocationType.POST_DB == workFlowExecutionIO.invocationType);
        }
        return action;
    }

    /**
     * The first argument is true only when a rule is given and the flow is PRE_DB; stage actions,
     * which have no rule, always pass false.
     */
    @Override
    protected Class<ActionDispatcher> getActionDispatcherClassForFU(WorkFlowRule.WorkFlowRuleDetail wfRule) {
        return ((TimerActionConfig) entityRuleConfig).getFUActionclass(wfRule != null && flowType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB, flowType);
    }

}
