/*
 * Builds timer workflow definitions for a module. A timer and its stages are read from the
 * database in one joined query. They become read-only timer data, with scheduling settings and
 * "during" and "after" rule lists for each stage, and are kept in an LRU cache keyed by timer ID.
 * The rule lists created here are marked partial and name this factory's class, so later
 * buildActionDetail or buildWorkFlowRuleDetail calls fill in full rules and actions on demand. The
 * entity's timer config is loaded only when one is registered for the module, and several methods
 * cast it to TimerActionConfig.
 */
package com.calvodex.sdpod.v3api.workflow.timer;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.ActionFactory;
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

public class TimerActionFactory extends WorkFlowRuleFactory implements ActionFactory {
    protected Boolean withinOperationalHours = null;

    public TimerActionFactory(WorkFlowExecutionIO workFlowExecutionIO) {
        super(workFlowExecutionIO);
        // The timer config replaces the inherited entityRuleConfig only when one is registered for
        // the base entity; otherwise the value left by the superclass constructor stays.
        if (WorkFlowConfig.ActionConfig.getActionConf(baseEntityName, WorkFlowConfig.ActionType.TIMER).isPresent())
            this.entityRuleConfig = (WorkFlowConfig) WorkFlowConfig.ActionConfig.getActionConf(baseEntityName, WorkFlowConfig.ActionType.TIMER).get();
    }

    /**
     * Builds its own execution context for the module with the POST_DB invocation type, so actions
     * created through createAction are marked as post-DB actions.
     */
    public TimerActionFactory(String module) throws Exception {
        super(new WorkFlowExecutionIO(module, WorkFlowConfig.WorkFlowInvocationType.POST_DB, null, null));
        if (WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).isPresent()) {
            this.entityRuleConfig = (WorkFlowConfig) WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).get();
        }
    }

    @Override
    public ActionDetail buildActionDetail(ActionDetail actionDetail) {
        try {
            // Timer execution details are completed here from timer data; every other detail goes
            // to the superclass. Any exception is printed and rethrown wrapped in a
            // WorkFlowException carrying the original message.
            if (actionDetail instanceof TimerActionDispatcher.TimerExecutionDetail){
                return buildCompleteTimerAction((TimerActionDispatcher.TimerExecutionDetail) actionDetail);
            }
            return super.buildActionDetail(actionDetail);
        } catch (Exception e) {
            e.printStackTrace();
            throw new WorkFlowException(e, false, e.getMessage());
        }
    }

    /**
     * Function to fill any data objects for an Action object with Partial detail
     */
    protected ActionDetail buildCompleteTimerAction(TimerActionDispatcher.TimerExecutionDetail timerExecutionDetail) throws Exception{
        // Only partial details are filled. The detail is unlocked just for these setters and
        // relocked, so callers get it back read-only with complete timer data from
        // getTimerActionData.
        if (timerExecutionDetail.isPartialActionData()){
            TimerActionDispatcher.TimerActionData timerActionData = this.getTimerActionData(timerExecutionDetail.getId());
            timerExecutionDetail.markAsReadOnly(false)
                                .setTimerActionData(timerActionData)
                                .setIsPartialActionData(false)
                                .markAsReadOnly(true);
        }
        return timerExecutionDetail;
    }

    /**
     * Function to fill any data objects for an Action object with Partial detail
     */
    @Override
    protected WorkFlowRule.WorkFlowRuleDetail buildWorkFlowRuleDetail(WorkFlowRule.WorkFlowRuleDetail workFlowRuleDetail) throws Exception {
        // Partial rule details, such as those made in constructTimerActionData, are completed by
        // the superclass first. The result is then copied onto a fresh instance of the incoming
        // detail's runtime class. That class needs a public constructor taking the base entity
        // name, or getConstructor throws NoSuchMethodException.
        if (workFlowRuleDetail.isPartialActionData()){
            WorkFlowRule.WorkFlowRuleDetail rule = super.buildWorkFlowRuleDetail(workFlowRuleDetail);
            // The id, cascading stack and condition come from the incoming detail, because they
            // were set per timer stage. The actions, name, sub-rule flag, action entity name and
            // action type come from the built rule. The factory class is set from both, and the
            // built rule's value is set last.
            WorkFlowRule.WorkFlowRuleDetail clone = workFlowRuleDetail.getClass().getConstructor(String.class).newInstance(workFlowRuleDetail.getBaseEntityName());
            ((WorkFlowRule.WorkFlowRuleDetail) clone.setId(workFlowRuleDetail.getId()))
                 .setCascadingStack(workFlowRuleDetail.getCascadingStack())
                 .setWorkFlowCondition(workFlowRuleDetail.getWorkFlowCondition())
                 .setActionFactoryClass(workFlowRuleDetail.getActionFactoryClass());
            return (WorkFlowRule.WorkFlowRuleDetail) ((WorkFlowRule.WorkFlowRuleDetail) clone.addAllActions(rule.getActions())
                        .setName(rule.getName())
                        .setIsSubRule(rule.isSubRule())
                        .setActionEntityName(rule.getActionEntityName()))
                        .setActionFactoryClass(rule.getActionFactoryClass())
                        .setActionType(rule.getActionType());
        }
        // Details that are already complete are returned unchanged.
        return workFlowRuleDetail;
    }

    public TimerActionDispatcher.TimerActionData getTimerActionData(Long timerActionID) throws Exception {
        // Looks in the LRU cache under the config's instance cache key with the timer ID. On a
        // miss the timer is loaded and built, marked read-only and cached. When no TimerAction row
        // exists, null is returned and nothing is cached, so each such call queries again.
        TimerActionDispatcher.TimerActionData timerActionDataFromCache = (TimerActionDispatcher.TimerActionData) CacheUtil.getFromLRUCache(entityRuleConfig.getInstanceCacheKey(), timerActionID);
        if (timerActionDataFromCache == null) {
            DataObject timerDO = this.getTimerDO(timerActionID);
            timerActionDataFromCache = constructTimerActionData(timerActionID, timerDO);
            if (timerActionDataFromCache != null) {
                timerActionDataFromCache.markAsReadOnly(true);
                // The anonymous ArrayList subclass fills itself in an instance initializer. It
                // lists the tables the cached entry was built from, and this list is passed to the
                // cache with the entry.
                List tables = new ArrayList() {
                    {
                        this.add("TimerAction");
                        this.add("TimerStages");
                        this.add("TimerStageDuringRuleMap");
                        this.add("TimerStageAfterRuleMap");
                        this.add("WFRule");
                    }
                };
                CacheUtil.addToLRUCache(entityRuleConfig.getInstanceCacheKey(), timerActionID, timerActionDataFromCache, tables);
            }
        }
        return timerActionDataFromCache;
    }

    /**
     * Loads a timer and everything its stages need in one query. Stages join their during-rule and
     * after-rule map tables, and each map joins WFRule under its own alias.
     */
    protected DataObject getTimerDO(Long timerActionID) throws Exception {
        SelectQuery timerSelectQuery = new SelectQueryImpl(Table.getTable("TimerAction"));
        String[] timerIDCol = new String[]{"TIMERID"};
        String[] timerStageTimerIDCol = new String[]{"TIMERID"};
        Join timerStageJoin = new Join("TimerAction", "TimerStages", timerIDCol, timerStageTimerIDCol, 2);
        timerSelectQuery.addJoin(timerStageJoin);

        String[] timerStageIDCol = new String[]{"ID"};
        String[] timerStageMapIDCol = new String[]{"STAGEID"};
        Join preRuleMapJoin = new Join("TimerStages", "TimerStageDuringRuleMap", timerStageIDCol, timerStageMapIDCol, 1);
        timerSelectQuery.addJoin(preRuleMapJoin);

        String[] timerStageMapRuleIDCol = new String[]{"RULEID"};
        String[] wfRuleIDCol = new String[]{"RULEID"};
        // WFRule is joined twice, so each join gets a distinct alias, wfrule_during and
        // wfrule_after. Rows for the two rule sets can then be told apart later.
        Join wfRuleDuringJoin = new Join("TimerStageDuringRuleMap", "WFRule", timerStageMapRuleIDCol, wfRuleIDCol, "TimerStageDuringRuleMap", "wfrule_during", 1);
        timerSelectQuery.addJoin(wfRuleDuringJoin);

        Join postRuleMapJoin = new Join("TimerStages", "TimerStageAfterRuleMap", timerStageIDCol, timerStageMapIDCol, 1);
        timerSelectQuery.addJoin(postRuleMapJoin);
        Join wfRuleAfterJoin = new Join("TimerStageAfterRuleMap", "WFRule", timerStageMapRuleIDCol, wfRuleIDCol, "TimerStageAfterRuleMap", "wfrule_after", 1);
        timerSelectQuery.addJoin(wfRuleAfterJoin);

        // The optional template mapping table is joined on TIMERID. Its rows feed
        // getBaseCriteriaToTimerAction.
        String templateMappingTable = ((TimerActionConfig) entityRuleConfig).getTemplateMappingTable();
        if (templateMappingTable != null) {
            Join templateMapJoin = new Join("TimerAction", templateMappingTable, timerIDCol, timerIDCol, 1);
            timerSelectQuery.addJoin(templateMapJoin);
        }

        timerSelectQuery.addSelectColumn(Column.getColumn("TimerAction", "*"));
        timerSelectQuery.addSelectColumn(Column.getColumn("TimerStages", "*"));
        timerSelectQuery.addSelectColumn(Column.getColumn("TimerStageDuringRuleMap", "*"));
        timerSelectQuery.addSelectColumn(Column.getColumn("TimerStageAfterRuleMap", "*"));
        // WFRule columns are selected through the two aliases, not the table name, matching the
        // aliased joins.
        timerSelectQuery.addSelectColumn(Column.getColumn("wfrule_during", "*"));
        timerSelectQuery.addSelectColumn(Column.getColumn("wfrule_after", "*"));
        if (templateMappingTable != null) {
            timerSelectQuery.addSelectColumn(Column.getColumn(templateMappingTable, "*"));
        }

        // Restricts the result to the single requested timer ID.
        Criteria sqCriteria = new Criteria(Column.getColumn("TimerAction", "TIMERID"), timerActionID, 0);
        timerSelectQuery.setCriteria(sqCriteria);

        // Stages are requested in STAGE_NO order.
        timerSelectQuery.addSortColumn(new SortColumn("TimerStages", "STAGE_NO", true));

        RelationalAPI.getInstance().getSelectSQL(timerSelectQuery);
        DataObject timerDO = DataAccessUtil.getInstance().get(timerSelectQuery);
        return timerDO;
    }

    protected TimerActionDispatcher.TimerActionData constructTimerActionData(Long timerID, DataObject timerDO) throws Exception {
        // Returns null when the query found no TimerAction row. Otherwise only the first
        // TimerAction row is read.
        if (timerDO != null && timerDO.containsTable("TimerAction")) {
            Row timerRow = timerDO.getRow("TimerAction");

            TimerActionDispatcher.TimerActionData timerActionData = new TimerActionDispatcher.TimerActionData(timerRow.getLong("TIMERID"));
            timerActionData.setName((String) timerRow.get("NAME"));
            timerActionData.setDescription((String) timerRow.get("DESCRIPTION"));
            timerActionData.setIsActive((Boolean) timerRow.get("ISACTIVE"));

            // Base criteria, currently the allowed-templates restriction, apply to the whole
            // timer, not to each stage.
            WorkFlowCondition baseCrit = getBaseCriteriaToTimerAction((TimerActionConfig) entityRuleConfig, timerDO, timerID);
            if (baseCrit != null) {
                timerActionData.setBaseCriteria(baseCrit);
            }

            Iterator<Row> stageIterator = timerDO.getRows("TimerStages");
            while(stageIterator.hasNext()) {
                Row stageRow = stageIterator.next();
                Long stageID = (Long) stageRow.get("ID");
                TimerActionDispatcher.TimerStageData stage = timerActionData.constructNewStage(stageID, (String) stageRow.get("NAME"));
                String applyDuring = (String) stageRow.get("APPLY_DURING");
                // Maps APPLY_DURING to the hours a stage counts. Any unlisted string counts all
                // hours. A null APPLY_DURING throws NullPointerException, because switching on a
                // null String does.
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
                }

                // REPEAT_CONFIG is stored as JSON text. Repetition is set only when it has a
                // time_interval, and then end_after_execution must be present or get throws a
                // JSONException. Missing days, hours or minutes become 0 through optLong. For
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

                // INITIAL_DELAY_CONFIG and its type are required for every stage. time_interval is
                // optional here, but the user-defined, before-field and after-field types
                // dereference it, so they need it.
                JSONObject initialDelayConfig = new JSONObject(stageRow.get("INITIAL_DELAY_CONFIG").toString());
                JSONObject timeIntervalJSON = initialDelayConfig.optJSONObject("time_interval");
                TimerActionDispatcher.TimerInitialDelayType initialDelayType = TimerActionDispatcher.TimerInitialDelayType.getValueForString(initialDelayConfig.getString("type"));
                switch (initialDelayType) {
                    case USER_DEFINED_TIME:
                        stage.setInitialTimeDelay(timeIntervalJSON.optLong("days"), timeIntervalJSON.optLong("hours"), timeIntervalJSON.optLong("minutes"));
                        break;
                    case DATE_FIELD:
                        stage.setFieldToMatchForInitialDelay(initialDelayConfig.optString("field"));
                        break;
                    case PERCENTAGE_DATE_FIELD:
                        // The percentage delay needs a percentage entry, because opt returns null
                        // and toString on null throws. For example, field "due_by", relative_field
                        // "created_time" and percentage 50 pass those two field names and 50.
                        stage.setPercentageInitialDelayBetweenFields(initialDelayConfig.optString("field"), initialDelayConfig.optString("relative_field"), new Integer(initialDelayConfig.opt("percentage").toString()));
                        break;
                    case BEFORE_DATE_FIELD:
                        stage.setInitialDelayBeforeTimeField(timeIntervalJSON.optLong("days"), timeIntervalJSON.optLong("hours"), timeIntervalJSON.optLong("minutes"), initialDelayConfig.optString("field"));
                        break;
                    case AFTER_DATE_FIELD:
                        stage.setInitialDelayAfterTimeField(timeIntervalJSON.optLong("days"), timeIntervalJSON.optLong("hours"), timeIntervalJSON.optLong("minutes"), initialDelayConfig.optString("field"));
                        break;
                }

                // Each stage gets fresh partial during-rule and after-rule lists that name this
                // factory's runtime class. The stage is attached to both lists even when no map
                // rows exist.
                WorkFlowRuleList.WorkFlowRuleListDetail duringRules = (WorkFlowRuleList.WorkFlowRuleListDetail) new WorkFlowRuleList.WorkFlowRuleListDetail(baseEntityName, entityRuleConfig.getWorkFlowListClass()).setIsPartialActionData(true);
                duringRules.setActionFactoryClass((Class<ActionFactory>)Class.forName(getClass().getName()));
                WorkFlowRuleList.WorkFlowRuleListDetail afterRules = (WorkFlowRuleList.WorkFlowRuleListDetail) new WorkFlowRuleList.WorkFlowRuleListDetail(baseEntityName, entityRuleConfig.getWorkFlowListClass()).setIsPartialActionData(true);
                afterRules.setActionFactoryClass((Class<ActionFactory>)Class.forName(getClass().getName()));
                if (timerDO.containsTable("TimerStageDuringRuleMap")) {
                    // Map rows are filtered to this stage; the query returned the rows of all
                    // stages together.
                    Iterator<Row> stageDuringRulesIterator = timerDO.getRows("TimerStageDuringRuleMap", new Criteria(Column.getColumn("TimerStageDuringRuleMap", "STAGEID"), stageID, 0));
                    List<WorkFlowRule.WorkFlowRuleDetail> ruleList = new LinkedList<>();
                    SortedMap<Long, ActionDetail> sm = new TreeMap<>();
                    while(stageDuringRulesIterator.hasNext()) {
                        Row ruleMapRow = stageDuringRulesIterator.next();
                        Long ruleID = ruleMapRow.getLong("RULEID");
                        Long orderID = ruleMapRow.getLong("ORDERID");
                        Boolean isCascade = ruleMapRow.getBoolean("IS_CASCADE");
                        // The rule row comes from the during alias, so an after-rule with the same
                        // ID cannot be picked up here.
                        Row ruleRow = timerDO.getRow("wfrule_during", new Criteria(Column.getColumn("wfrule_during", "RULEID"), ruleID, 0));

                        // Disabled rules are left out of the stage entirely.
                        if(ruleRow.getBoolean("IS_ENABLED")){
                            WorkFlowRule.WorkFlowRuleDetail ruleDetail = new WorkFlowRule.WorkFlowRuleDetail(baseEntityName, entityRuleConfig.getWorkFlowRuleClass())
                                    .setId(ruleID)
                                    .setIsPartialActionData(true);
                            // When operational-hours criteria exist, they are ANDed in front of
                            // the rule's own criteria, so both must hold.
                            WorkFlowCondition ruleCrit = constructCriteriaForRuleDetail(ruleRow);
                            WorkFlowCondition opHrsCrit = constructOperationalHoursCriteriaForRuleDetail(ruleRow);
                            if (opHrsCrit != null) {
                                ruleCrit = opHrsCrit.and(ruleCrit);
                            }
                            ruleDetail.setWorkFlowCondition(ruleCrit);
                            ruleDetail.pushToCascadingStack(isCascade);
                            ruleDetail.setActionFactoryClass((Class<ActionFactory>)Class.forName(getClass().getName()));
                            // The TreeMap orders rules by ORDERID, so map rows with orders 5, 1
                            // and 3 give a list in order 1, 3, 5. Two rows with the same ORDERID
                            // keep only the later one.
                            sm.put(orderID, ruleDetail);
                        }
                    }
                    duringRules.setWorkFlowRuleDetail(sm.values().stream().collect(Collectors.toList()));
                }

                // Mirrors the during-rule block, but reads the after-rule map and the wfrule_after
                // alias.
                if (timerDO.containsTable("TimerStageAfterRuleMap")) {
                    Iterator<Row> stageAfterRulesIterator = timerDO.getRows("TimerStageAfterRuleMap", new Criteria(Column.getColumn("TimerStageAfterRuleMap", "STAGEID"), stageID, 0));
                    SortedMap<Long, ActionDetail> sm = new TreeMap<>();
                    while(stageAfterRulesIterator.hasNext()) {
                        Row ruleMapRow = stageAfterRulesIterator.next();
                        Long ruleID = ruleMapRow.getLong("RULEID");
                        Long orderID = ruleMapRow.getLong("ORDERID");
                        Boolean isCascade = ruleMapRow.getBoolean("IS_CASCADE");
                        Row ruleRow = timerDO.getRow("wfrule_after", new Criteria(Column.getColumn("wfrule_after", "RULEID"), ruleID, 0));
                        
                        if(ruleRow.getBoolean("IS_ENABLED")){
                            WorkFlowRule.WorkFlowRuleDetail ruleDetail = new WorkFlowRule.WorkFlowRuleDetail(baseEntityName, entityRuleConfig.getWorkFlowRuleClass())
                                    .setId(ruleID)
                                    .setIsPartialActionData(true);
                            WorkFlowCondition ruleCrit = constructCriteriaForRuleDetail(ruleRow);
                            WorkFlowCondition opHrsCrit = constructOperationalHoursCriteriaForRuleDetail(ruleRow);
                            if (opHrsCrit != null) {
                                ruleCrit = opHrsCrit.and(ruleCrit);
                            }
                            ruleDetail.setWorkFlowCondition(ruleCrit);
                            ruleDetail.pushToCascadingStack(isCascade);
                            ruleDetail.setActionFactoryClass((Class<ActionFactory>)Class.forName(getClass().getName()));
                            sm.put(orderID, ruleDetail);
                        }
                    }
                    afterRules.setWorkFlowRuleDetail(sm.values().stream().collect(Collectors.toList()));
                }
                stage.setDuringRuleList(duringRules);
                stage.setAfterRuleList(afterRules);
            }
            // The finished timer is locked read-only before it is returned and cached.
            return timerActionData.markAsReadOnly(true);
        }
        return null;
    }

    /**
     * Yields a template restriction only when the config supports ALLOWED_TEMPLATES and names a
     * template field; otherwise it returns null. The entityRuleConfig parameter shadows the field
     * of the same name.
     */
    public WorkFlowCondition getBaseCriteriaToTimerAction(TimerActionConfig entityRuleConfig, DataObject timerDO, Long timerID) throws Exception{
        WorkFlowCondition baseCrit = null;
        if (entityRuleConfig.getSupportedBaseCriteriaType().contains(WorkFlowConfig.CriteriaType.ALLOWED_TEMPLATES)) {
            Field templateField = entityRuleConfig.getTemplate_field();
            if (templateField != null) {
                String templateMappingTable = entityRuleConfig.getTemplateMappingTable();
                // Narrows the loaded data object to the template mapping rows tied to this timer's
                // TIMERID.
                timerDO = timerDO.getDataObject(templateMappingTable
                                                , new Criteria( Column.getColumn("TimerAction", "TIMERID")
                                                                ,timerID
                                                                ,0) 
                                                );
                if (timerDO.containsTable(templateMappingTable)) {
                    Iterator<Row> templateRows = timerDO.getRows(templateMappingTable);
                    ArrayList<Long> selectedTemplates = new ArrayList<>();
                    while (templateRows.hasNext()) {
                        Row templateRow = templateRows.next();
                        // Collects every TEMPLATEID mapped to the timer. The order of the IDs
                        // follows the row iteration.
                        selectedTemplates.add((Long) templateRow.get("TEMPLATEID"));
                    }
                    
                    JSONArray templateCriteria = constructAllowedValueCriteriaForField(templateField
                                                                                            , templateField.getName()
                                                                                            , selectedTemplates);
                    if (templateCriteria != null) {
                        // The template criteria array is wrapped as the timer's base
                        // FieldCriteria.
                        baseCrit = new FieldCriteria(templateCriteria, false, null);
                    }
                }
            }
        }
        return baseCrit;
    }

    /**
     * Returns null for a null field. Otherwise it returns an array that holds one criteria object
     * only for referred or multi-select fields, and is empty for other types.
     */
    protected JSONArray constructAllowedValueCriteriaForField(Field field, String fieldName, ArrayList<Long> values) throws Exception {
        JSONArray allowedValuesCrit = null;
        if (field != null) {
            allowedValuesCrit = new JSONArray();
            fieldName = fieldName.toLowerCase();

            FieldType fieldType = field.getFieldType();
            if (fieldType != null && (fieldType == FieldType.REFERED_FIELD || fieldType == FieldType.MULTI_SELECT)) {                
                // Matches on the lowercased field name plus ".id". For example, field name
                // "Template" with values [101, 102] gives a criteria object on "template.id" with
                // those two IDs.
                JSONObject nullCrit = RuleParser.getCriteriaObject(fieldName + ".id"
                                                                    , values.toArray(new Long[0])
                                                                    , 8
                                                                    );                    
                allowedValuesCrit.put(nullCrit);
            }
        }
        return allowedValuesCrit;
    }

    @Override
    protected String getDynamicCacheKey() throws Exception {
        // This factory supplies no dynamic cache key; timer data is cached in getTimerActionData
        // under the instance key instead.
        return null;
    }

    @Override
    public String getWorkFlowType() {
        // Only the timer stage pre-rule type reports as PRE_RULES; every other value, null
        // included, reports as POST_RULES.
        return (WorkFlowConfig.WorkFlowType.TIMER_STAGE_PRE_RULES == workFlowType)
                ? WorkFlowConfig.WorkFlowType.PRE_RULES.toString()
                : WorkFlowConfig.WorkFlowType.POST_RULES.toString();
    }

    @Override
    protected ActionDetail createAction(DataObject ruleDO, Row actionRow, WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception {
        // The superclass action must be an AbstractActionDetail, or the cast throws
        // ClassCastException.
        AbstractActionDetail action = (AbstractActionDetail) super.createAction(ruleDO, actionRow, wfRule);
        // An unnamed action, or one whose name begins with the rule name, takes the rule's name
        // exactly. For example, rule "Escalate" renames action "Escalate - mail" to "Escalate".
        // Only these renamed actions get the post-DB mark, which follows the execution context's
        // invocation type.
        if (action != null && (action.getName() == null || action.getName().startsWith(wfRule.getName()))) {
            action.setName(wfRule.getName());
            action.markAsPostDBAction(WorkFlowConfig.WorkFlowInvocationType.POST_DB == workFlowExecutionIO.invocationType);  
        }
    	return action;
    }
}
