/*
 * Loads workflow rules for one base entity and workflow type from the database and turns them into
 * a tree of action details, with caching at each level. fetchWorkFlowRuleListDetail returns a
 * cached root list, or builds one through constructRuleListDetail. That root holds group or rule
 * nodes that carry only their id, condition and a partial-data flag. buildActionDetail later
 * expands one such node: a rule is reloaded with its active actions plus their per-type detail
 * tables, and createAction maps each action row to a dispatcher-specific detail. Sub-rule actions
 * recurse back into the list builder or build an if/else-if chain of conditional rules.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.ActionFactory;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowFactory;
import com.calvodex.sdpod.v3api.workflow.action.AbstractActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.AiAgentActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.ApprovalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.FieldUpdateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.NegateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.SDPActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.condition.ExternalCriteria;
import com.calvodex.sdpod.v3api.workflow.condition.FieldCriteria;
import com.calvodex.sdpod.v3api.workflow.condition.OperationalHoursCondition;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRule;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRuleList;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base factory for workflow rule trees. Subclasses must supply getDynamicCacheKey and may override
 * the hooks that return null, true or an unchanged query here: group conditions, module type,
 * field validity, dispatcher class for field updates and action query changes. Every instance
 * reads its context from the WorkFlowExecutionIO given at construction.
 */
public abstract class WorkFlowRuleFactory implements WorkFlowFactory {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleFactory.class.getSimpleName());

    /**
     * Rule configuration for the entity. It supplies the detail classes, the rule entity, the
     * dispatcher class for each action type and invocation type, the instance cache key and the
     * extended-entity settings.
     */
    protected WorkFlowConfig entityRuleConfig;
    /**
     * Workflow type whose toString form is matched against WFRule.RULE_TYPE for top-level rules.
     */
    protected final WorkFlowConfig.WorkFlowType workFlowType;
    protected final String baseEntityName;

    /**
     * Execution context shared with every query builder. It supplies baseEntityName,
     * currentEntityName and the current workflow events at the moment each query is built.
     */
    protected WorkFlowExecutionIO workFlowExecutionIO;

    /**
     * Invocation type. It selects dispatcher classes through entityRuleConfig and decides whether
     * field update, external and SDP actions are marked post-DB. Notification actions in PRE_DB
     * are rewrapped.
     */
    protected WorkFlowConfig.WorkFlowInvocationType flowType;

    /**
     * Copies the config, workflow type, invocation type and base entity name out of the IO once.
     * Other reads, such as currentEntityName and the current events, go through
     * workFlowExecutionIO each time.
     */
    public WorkFlowRuleFactory(WorkFlowExecutionIO workFlowExecutionIO) {
        this.workFlowExecutionIO = workFlowExecutionIO;
        this.entityRuleConfig = workFlowExecutionIO.entityWorkFlowConfig;
        this.workFlowType = workFlowExecutionIO.workFlowType;
        this.flowType = workFlowExecutionIO.invocationType;
        this.baseEntityName = workFlowExecutionIO.baseEntityName;
    }

    /**
     * Returns the root rule list for the current context. It looks up the shared cache under the
     * pair (instance cache key, dynamic key). On a miss it builds the list from the database and
     * stores it together with the table names from getCacheTablesListForWorkFlowRuleList. The
     * cache pair does not include the current events, although the root query filters on them. So
     * the first caller's event set decides what is stored for that pair.
     */
    protected Optional<ActionDetail> fetchWorkFlowRuleListDetail() throws Exception {

        String cacheKey = entityRuleConfig.getInstanceCacheKey();

        String dynamicCacheKey = this.getDynamicCacheKey();
        // Upper-cases the subclass key so that keys differing only in case share one cache entry.
        // A null key stays null and is passed to CacheUtil as is.
        dynamicCacheKey = dynamicCacheKey != null ? dynamicCacheKey.toUpperCase() : dynamicCacheKey;
        WF_LOGGER.logFine("CacheKey - {0} , dynamicCacheKey - {1}", new Object[]{cacheKey, dynamicCacheKey});

        Optional<ActionDetail> workFlowRuleListDetail = Optional.ofNullable((ActionDetail) CacheUtil.getFromCache(cacheKey, dynamicCacheKey));
        if (!workFlowRuleListDetail.isPresent())
        {
            long startTime = System.currentTimeMillis();
            // Passing false and null builds the top-level list: non-sub-rules of this workflow
            // type, filtered by the current events.
            ActionDetail workFlowList = this.constructRuleListDetail(false, null);
            WF_LOGGER.log("Time taken to construct ruleListDetail for cacheKey :: {0}  and dynamicCacheKey :: {1} is {2} ms",new Object[]{cacheKey,dynamicCacheKey!=null?dynamicCacheKey:"-",(System.currentTimeMillis() - startTime)});
            workFlowRuleListDetail = Optional.ofNullable(workFlowList);
            // The table names are handed to CacheUtil along with the entry. Subclasses that
            // override the list change what the entry is registered against.
            List tables = getCacheTablesListForWorkFlowRuleList();
            CacheUtil.addToCache(cacheKey, dynamicCacheKey, workFlowList, tables);
        }
        // After a miss, the Optional wraps whatever constructRuleListDetail returned, so this
        // branch reflects the freshly built value as well as a cache hit.
        if (workFlowRuleListDetail.isPresent())
            WF_LOGGER.logFine("WorkFlowRuleList details - {0}", new Object[]{workFlowRuleListDetail.get()});
        else
            WF_LOGGER.logFine("WorkFlowRuleList is empty");
        return workFlowRuleListDetail;
    }

    /**
     * Returns a new list of the two tables the rule list is read from. The same list is used for
     * the per-group cache in buildWorkFlowRuleListDetail. The double-brace form creates an
     * anonymous ArrayList subclass holding those two names.
     */
    protected List getCacheTablesListForWorkFlowRuleList(){
    		 List tables = new ArrayList() {
                 {
                     add("WFRule");
                     add("WFGroup");
                 }
             };
    		 return tables;
    }
	
	/**
	 * Subclass-specific part of the cache key. It is upper-cased for the root list, but used
	 * unchanged as the prefix of the per-group key, as in "key_42" for group 42.
	 */
	protected abstract String getDynamicCacheKey() throws Exception;

    /**
     * Builds a virtual root group from one query result. If the result has any WFGroup rows, it
     * makes one child list per group, and rules reach the tree only through the group whose ID
     * equals their GROUPID. Otherwise every WFRule row becomes a partial rule child. For sub-rules
     * (forSubRule true) the child groups are virtual, no group conditions are applied, and the
     * root is left writable.
     */
    protected WorkFlowRuleList.WorkFlowRuleListDetail constructRuleListDetail(Boolean forSubRule, Long actionId) throws Exception {
        DataObject ruleListDO = getWorkFlowRuleGroupListDOWithPartialData(forSubRule, actionId);

        List<ActionDetail> list = new ArrayList<>();

        // A null DataObject, or one with neither table, yields a root with an empty child list
        // instead of null.
        if (ruleListDO != null) {
            if (ruleListDO.containsTable("WFGroup")) {
                Iterator<Row> ruleGroupRowsIter = ruleListDO.getRows("WFGroup");
                while (ruleGroupRowsIter.hasNext()) {
                    Row ruleGroupRow = ruleGroupRowsIter.next();
                    try {
                        Long groupID = (Long) ruleGroupRow.get("ID");
                        // Each group node is created from the configured list class, with its id
                        // and NAME from the group row and "WFGroup" as its source table.
                        WorkFlowRuleList.WorkFlowRuleListDetail workFlowRuleListDetail = new WorkFlowRuleList.WorkFlowRuleListDetail(workFlowExecutionIO.baseEntityName,entityRuleConfig.getWorkFlowListClass());
                        workFlowRuleListDetail.setRuleListData(groupID, (String) ruleGroupRow.get("NAME"),
                                "WFGroup");

                        if (forSubRule) {
                            workFlowRuleListDetail.setAsVirtualGroup();
                        }
                        //if workflow condition is present, then it will set partial action data condition
                        WorkFlowCondition wfGroupCondition = forSubRule ? null : getWorkFlowGroupCondition(ruleListDO, groupID);

                        // With a group condition, the rules are not loaded now. The node is
                        // flagged partial, and buildWorkFlowRuleListDetail fills it on demand,
                        // presumably once the condition is reached.
                        if (wfGroupCondition != null) {
                            workFlowRuleListDetail.setWorkFlowCondition(wfGroupCondition).setIsPartialActionData(true);
                        } else {
                            List<ActionDetail> workFlowRules = this.constructRuleDetail(ruleListDO, groupID);
                            workFlowRuleListDetail.setWorkFlowRuleDetail(workFlowRules);
                        }
                        workFlowRuleListDetail.setActionEntityName("wfgroup");
                        list.add(workFlowRuleListDetail);
                    } catch (Exception e) {
                        if (e instanceof WorkFlowException &&((WorkFlowException)e).hasExceptionToBeThrown()) {
                            throw e;
                        }
                        WF_LOGGER.logSevere("Exception while constructing rule group. Hence skipping rule group. Rule group Row : " + ruleGroupRow + "\n", e);
                    }
                }
            }
            else if (ruleListDO.containsTable("WFRule")) {
                Iterator<Row> ruleRowsIter = ruleListDO.getRows("WFRule");
                while (ruleRowsIter.hasNext()) {
                    Row ruleRow = ruleRowsIter.next();
                    try {
                        list.add(this.constructPartialRuleDetail(ruleRow));
                    } catch (Exception e) {
                        if (e instanceof WorkFlowException &&((WorkFlowException)e).hasExceptionToBeThrown()) {
                            throw e;
                        }
                        WF_LOGGER.logSevere("Exception while constructing rule. Hence skipping rule. Rule Row : " + ruleRow + "\n", e);
                    }
                }
            }
        }

        // Wraps the children in a virtual root tagged "wfgroup". The top-level root is marked
        // read-only because it is placed in the shared cache. A sub-rule root stays writable; it
        // becomes an action of a full rule detail, which is itself marked read-only before
        // caching.
        WorkFlowRuleList.WorkFlowRuleListDetail workFlowListDetail = new WorkFlowRuleList.WorkFlowRuleListDetail(workFlowExecutionIO.baseEntityName,
                entityRuleConfig.getWorkFlowListClass());
        return (WorkFlowRuleList.WorkFlowRuleListDetail) workFlowListDetail.setWorkFlowRuleDetail(list).setActionEntityName("wfgroup").setAsVirtualGroup().markAsReadOnly(!forSubRule);
    }

    /**
     * Collects partial rules for one group by selecting the WFRule rows of the DataObject whose
     * GROUPID equals groupID. A row that fails is logged and skipped unless it raises a
     * WorkFlowException flagged to be thrown.
     */
    protected List<ActionDetail> constructRuleDetail(DataObject ruleListDO, Long groupID) throws Exception {
        List<ActionDetail> workFlowRules = new ArrayList<>();
        Iterator<Row> ruleRowsIter = ruleListDO.getRows("WFRule", new Criteria(Column.getColumn("WFRule", "GROUPID"), groupID, 0));
        while (ruleRowsIter.hasNext()) {
            Row ruleRow = ruleRowsIter.next();
            try {
                workFlowRules.add(this.constructPartialRuleDetail(ruleRow));
            } catch (Exception e) {
                if (e instanceof WorkFlowException &&((WorkFlowException)e).hasExceptionToBeThrown()) {
                    throw e;
                }
                WF_LOGGER.logSevere("Exception while constructing rule. Hence skipping rule. Rule Row : " + ruleRow + "\n", e);
            }
        }
        return workFlowRules;
    }

    /**
     * Hook for a condition that gates a whole group. The base returns null, which makes
     * constructRuleListDetail load the group's rules at once.
     */
    protected WorkFlowCondition getWorkFlowGroupCondition(DataObject ruleListDO, Long groupID) throws Exception {
    		return null;
    }

    /**
     * Runs the list query built below and returns its DataObject, which can hold WFRule rows and
     * the WFGroup rows joined to them.
     */
    protected DataObject getWorkFlowRuleGroupListDOWithPartialData(Boolean forSubRule, Long actionId) throws Exception {
        SelectQuery ruleGroupListSelectQuery = this.getWorkFlowRuleGroupListSelectQuery(forSubRule, actionId);
        DataObject workFlowRuleListDO = DataAccessUtil.getInstance().get(ruleGroupListSelectQuery);
        return workFlowRuleListDO;
    }

    /**
     * Builds the lightweight list query. The EntityDefinition join lets the criteria match on
     * API_NAME. The WFGroup join supplies the group ID, NAME and ORDERID. The event map and
     * WFEvent joins allow filtering by event NAME. Only the columns needed for partial rules and
     * their conditions are selected; actions are fetched later, per rule, by
     * getWorkFlowRuleDOWithCompleteData.
     */
    protected SelectQuery getWorkFlowRuleGroupListSelectQuery(Boolean forSubRule, Long actionId) throws Exception {
        SelectQuery ruleSelectQuery = new SelectQueryImpl(Table.getTable("WFRule"));
        String[] entityDefIDCol = {"ENTITY_ID"};
        String[] ruleModuleIDCol = {"MODULEID"};
        Join entityDefJoin = new Join("WFRule","EntityDefinition",ruleModuleIDCol,entityDefIDCol, 2);
        ruleSelectQuery.addJoin(entityDefJoin);
        String[] wfruleGroupIdCol = {"GROUPID"};
        String[] wfGroupIdCol = {"ID"};
        Join ruleGroupJoin = new Join("WFRule","WFGroup",wfruleGroupIdCol,wfGroupIdCol, 1);
        ruleSelectQuery.addJoin(ruleGroupJoin);
        String[] ruleDefRuleIdCol = {"RULEID"};
        Join rule_EventMapJoin = new Join("WFRule","WFRule_Event_Map",ruleDefRuleIdCol,ruleDefRuleIdCol, 1);
        ruleSelectQuery.addJoin(rule_EventMapJoin);
        String[] wfEventMapIDCol = {"EVENTID"};
        String[] wfEventIDCol = {"ID"};
        Join wfEventJoin = new Join("WFRule_Event_Map","WFEvent",wfEventMapIDCol,wfEventIDCol, 1);
        ruleSelectQuery.addJoin(wfEventJoin);
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule","RULEID"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule","GROUPID"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule","EXECUTE_ON_FIRST_MATCH"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule","CRITERIAJSON"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule","CFCONDACTIONID"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule","MODULEID"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule","EXTENDED_MODULEID"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule","IS_SUBRULE"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule","IS_CASCADE"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule","CASCADE_TO_NEXT_GROUP"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFGroup","ID"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFGroup","NAME"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule","TIME_TO_EXECUTE"));

        // The criteria decide which rules are included; see
        // getWorkFlowRuleListSelectQueryCriteria.
        ruleSelectQuery.setCriteria(getWorkFlowRuleListSelectQueryCriteria(forSubRule, actionId));
        // Orders by group ORDERID and then by rule ORDERID, both ascending, so groups and their
        // rules come back in their configured order.
        ruleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("WFGroup", "ORDERID"), true));
        ruleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("WFRule", "ORDERID"), true));
        return ruleSelectQuery;
    }

    /**
     * Builds the WHERE clause as a chain of ANDs: entity API_NAME equals the base entity name;
     * RULE_TYPE equals the workflow type (top level only); IS_ENABLED equals the string "true";
     * IS_SUBRULE equals forSubRule. Then come the optional filters: sub-rule ids for one action,
     * module type, extended entity, and an OR over the current events.
     */
    protected Criteria getWorkFlowRuleListSelectQueryCriteria(Boolean forSubRule, Long actionId) throws Exception {
        Criteria sqCriteria = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), workFlowExecutionIO.baseEntityName, 0,false);
        // Sub-rules skip the RULE_TYPE filter, so they are matched by entity, the enabled flag and
        // the sub-rule flag, whatever their rule type.
        if (!forSubRule) {
            sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("WFRule", "RULE_TYPE"), getWorkFlowType(), 0,false));
        }
        sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("WFRule", "IS_ENABLED"), "true", 0));
        sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("WFRule", "IS_SUBRULE"), forSubRule, 0));
        // When actionId is given, RULEID is restricted to the SUBRULEID values that the
        // WFActionSubRule subquery selects for that action. With forSubRule true and a null
        // actionId, every enabled sub-rule of the entity is matched.
        if (forSubRule && actionId != null) {
            SelectQuery subQry = new SelectQueryImpl(Table.getTable("WFActionSubRule"));
            subQry.addSelectColumn(Column.getColumn("WFActionSubRule", "SUBRULEID"));
            Criteria subQryCrit = new Criteria(Column.getColumn("WFActionSubRule", "ACTIONID"), actionId, 0);
            subQry.setCriteria(subQryCrit);
            Criteria subRuleCriteria = new Criteria(Column.getColumn("WFRule", "RULEID"), new DerivedColumn("RULEID", subQry), 8);
            sqCriteria = sqCriteria.and(subRuleCriteria);
        }

        // The base getModuleType returns null, so no MODULE_TYPE filter is added unless a subclass
        // supplies one.
        String moduleType = getModuleType();
        if(moduleType != null) {
            sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("WFRule", "MODULE_TYPE"), moduleType, 0,false));
        }
        if (entityRuleConfig.hasExtendedEntities()) {
            sqCriteria = appendExtendedEntityCriteria(sqCriteria, forSubRule, actionId);
        }
        // Builds one NAME test per current event, with the event string lower-cased, and ORs them
        // together. For example, events rendered as "Create" and "Update" give NAME = "create" OR
        // NAME = "update", which is then ANDed in. No events, or a sub-rule query, adds no event
        // filter.
        Criteria eventCriteria = null;
        if(!forSubRule && workFlowExecutionIO.getCurrentWorkFlowEvents().isPresent() && !workFlowExecutionIO.getCurrentWorkFlowEvents().get().isEmpty()) {
            for(WorkFlowEvent workFlowEvent : workFlowExecutionIO.getCurrentWorkFlowEvents().get()) {
                Criteria tempCrit = new Criteria(Column.getColumn("WFEvent", "NAME"), workFlowEvent.getWorkFlowEventAsString().toLowerCase(), 0,false);
                if(eventCriteria != null) {
                    eventCriteria = eventCriteria.or(tempCrit);
                }else {
                    eventCriteria = tempCrit;
                }
            }
        }
        if(eventCriteria != null) {
            sqCriteria = sqCriteria.and(eventCriteria);
        }
        return sqCriteria;
    }

    /**
     * Narrows rules by EXTENDED_MODULEID. This applies only when the current entity exists and its
     * handler is a WorkFlowInstanceHandler; otherwise the criteria come back unchanged. Any
     * exception is logged and the criteria built before it are returned, so the query still runs
     * without the extended filter.
     */
    protected Criteria appendExtendedEntityCriteria(Criteria sqCriteria, Boolean forSubRule, Long actionId) {
        Entity entity = Entity.getByName(workFlowExecutionIO.currentEntityName);
        if (entity != null) {
            try {
                APIHandler entityHandler = entity.getHandlerInstance();
                if (entityHandler instanceof  WorkFlowInstanceHandler) {
                    // With no base entity in the config and apply-for-base enabled, only rules
                    // with a null EXTENDED_MODULEID match, i.e. rules not tied to an extended
                    // module.
                    if(entityRuleConfig.getBaseEntity() == null && entityRuleConfig.getApplyForBaseEntity()) {
                        sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("WFRule", "EXTENDED_MODULEID"), null, 0));
                    } else {
                        // Otherwise the handler lists the related module ids the workflow should
                        // cover, and EXTENDED_MODULEID is tested against that array. If the
                        // handler returns null, the module id of the current entity is used on its
                        // own.
                        ArrayList<Long> applyForEntitiesIDs = ((WorkFlowInstanceHandler) entityHandler).getAllRelatedModuleIDsToApplyWorkFlow(workFlowExecutionIO);
                        if (applyForEntitiesIDs != null) {
                            sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("WFRule", "EXTENDED_MODULEID"), applyForEntitiesIDs.toArray(new Long[0]), 8));
                        } else {
                            sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("WFRule", "EXTENDED_MODULEID"), WorkFlowRuleUtil.getModuleId(workFlowExecutionIO.currentEntityName), 0));
                        }
                    }
                }
            }
            catch (Exception e) {
                WF_LOGGER.logSevere("Exception while appending extended entity criteria \n", e);
            }
        }
        return sqCriteria;
    }

    /**
     * Hook for the MODULE_TYPE filter. Null, as returned here, means no filter.
     */
    protected String getModuleType() throws Exception {
        return null;
    }

    /**
     * Makes a lightweight rule node. Its condition is built now, so it can be evaluated before
     * anything else is loaded. The node is flagged partial, and it records the concrete class of
     * this factory as its action factory, so expansion later runs through the same subclass. The
     * full actions are loaded by buildWorkFlowRuleDetail.
     */
    protected ActionDetail constructPartialRuleDetail(Row ruleRow) throws Exception {
        Long ruleID = (Long) ruleRow.get("RULEID");
        Boolean isSubRule = ruleRow.getBoolean("IS_SUBRULE");
        WorkFlowRule.WorkFlowRuleDetail wfRule = new WorkFlowRule.WorkFlowRuleDetail(workFlowExecutionIO.baseEntityName,
                entityRuleConfig.getWorkFlowRuleClass());
        ((WorkFlowRule.WorkFlowRuleDetail) wfRule.setId(ruleID).setWorkFlowCondition(this.constructCriteriaForRuleDetail(ruleRow))
                .setActionEntityName(entityRuleConfig.getRuleEntity(workFlowExecutionIO.invocationType).getName())
                .setIsPartialActionData(true)).setActionFactoryClass((Class<ActionFactory>) Class.forName(this.getClass().getName())).setIsSubRule(isSubRule);

        // Pushes IS_CASCADE, and for grouped rules a second value, IS_CASCADE and not
        // CASCADE_TO_NEXT_GROUP. For example, cascade true with next-group false pushes true then
        // true; next-group true pushes true then false; an ungrouped rule pushes only its
        // IS_CASCADE. constructCompleteRuleDetail repeats the same steps.
        Boolean isCascadeRule = (Boolean) ruleRow.get("IS_CASCADE");
        wfRule.pushToCascadingStack(isCascadeRule);
        if (ruleRow.get("GROUPID") != null) {
            Boolean cascadeToNextGroup = (Boolean) ruleRow.get("CASCADE_TO_NEXT_GROUP");
            wfRule.pushToCascadingStack(isCascadeRule && !cascadeToNextGroup);
        }
        return wfRule;
    }

    /**
     * Combines up to three conditions with AND: field criteria from CRITERIAJSON, a
     * custom-function condition from CFCONDACTIONID, and an operational-hours condition. With none
     * of them it returns the empty condition built with true. Any exception is logged and gives
     * the empty condition built with false, so a broken criteria string does not stop the rest of
     * the list from building.
     */
    protected WorkFlowCondition constructCriteriaForRuleDetail(Row ruleRow) throws Exception {
        WorkFlowCondition wfCondition = null;
        Long ruleID = (Long) ruleRow.get("RULEID");
        String ruleName = (String) ruleRow.get("NAME");
        String criteriaJSONStr = (String) ruleRow.get("CRITERIAJSON");
        try {
        		Long criteriaCustomFunctionID = (Long) ruleRow.get("CFCONDACTIONID");
	        // A null or empty CRITERIAJSON skips the field criteria. A JSON array with no entries
	        // also adds none, through the length check below.
	        if(criteriaJSONStr != null && !criteriaJSONStr.isEmpty()) {
	            Boolean evaluateOnFirstMatch = (Boolean) ruleRow.get("EXECUTE_ON_FIRST_MATCH");
	            JSONArray ruleCriteria = new JSONArray(ruleRow.get("CRITERIAJSON").toString());
	            Long moduleId = (Long) ruleRow.get("MODULEID");

	            WFRuleBean ruleBean = null;
	            Entity ruleEntity = entityRuleConfig.getRuleEntity(workFlowExecutionIO.invocationType);
	            // When the rule has a MODULEID, a temporary rule bean gets that module, and its
	            // EXTENDED_MODULEID when set, as {"id": ...} objects. The bean is passed to the
	            // rule validator; without a module id the validator gets a null bean.
	            if(moduleId != null) {
	                ruleBean = (WFRuleBean)EntityBeanUtil.getTempObject(ruleEntity,ruleID);
	                JSONObject ruleModule = new JSONObject();
	                ruleModule.put("id", moduleId);
	                ruleBean.setRuleModule(ruleModule);
	                Long extendedModuleId = (Long) ruleRow.get("EXTENDED_MODULEID");
	                if(extendedModuleId != null){
	                    JSONObject extendedRuleModule = new JSONObject();
	                    extendedRuleModule.put("id", extendedModuleId);
	                    ruleBean.setExtendedModule(extendedRuleModule);
	                }
	            }
	            if (ruleCriteria.length() > 0) {
	                // The criteria array is first rewritten by the rule utility for the current
	                // entity. The validator comes from the rule entity's handler, which this cast
	                // requires to be a DefaultEntityHandler.
	                ruleCriteria = WorkFlowRuleUtil.getInstance(workFlowExecutionIO.currentEntityName).get().modifyRuleCriteria(ruleCriteria);
	                wfCondition = new FieldCriteria(ruleCriteria, evaluateOnFirstMatch, ((DefaultEntityHandler)ruleEntity.getHandlerInstance()).getRuleValidatorInstance(ruleEntity,null,ruleBean));
	            }
	        }
	        // A custom-function condition runs as an external action detail named after the rule,
	        // with WFRule as its source. It is ANDed after any field criteria, so both must hold.
	        if (criteriaCustomFunctionID != null) {
	        		Class actionDispatcherClass = entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.CUSTOM_FUNCTION,flowType);
		        ExternalActionDispatcher.ExternalActionDetail externalActionDetail = new ExternalActionDispatcher.ExternalActionDetail(entityRuleConfig.getModule(), WorkFlowConfig.ActionType.CUSTOM_FUNCTION,actionDispatcherClass);
		        externalActionDetail.setCustomFunctionActionDetail(ruleID, ruleName,"WFRule", criteriaCustomFunctionID);
		        WorkFlowCondition externalCondition = new ExternalCriteria(externalActionDetail);
		        wfCondition = (wfCondition != null) ? wfCondition.and(externalCondition) : externalCondition;
	        }

	        // Operational hours apply only when the config is a RuleConfig that enables them, and
	        // only to rows whose IS_SUBRULE is false. A null flag counts as not false and adds
	        // nothing.
	        if(this.entityRuleConfig instanceof RuleConfig && ((RuleConfig)this.entityRuleConfig).hasOperationalHoursCriteria()) {
            WorkFlowCondition opHourCondition = null;
            Boolean isSubRule = ruleRow.getBoolean("IS_SUBRULE");
            if(isSubRule != null && !isSubRule) {
                opHourCondition = constructOperationalHoursCriteriaForRuleDetail(ruleRow);
            }
			// ANDs the hours condition in when both exist; otherwise keeps whichever one is
			// non-null, which may still leave null for the fallback below.
			wfCondition = (wfCondition != null && opHourCondition != null) ? wfCondition.and(opHourCondition) : wfCondition != null ? wfCondition : opHourCondition;
	        }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception while constructing criteria for rule. Hence skipping rule. Criteria : " + criteriaJSONStr + "\n", e);
            return WorkFlowCondition.getEmptyCondition(false);
        }
        return (wfCondition != null) ? wfCondition : WorkFlowCondition.getEmptyCondition(true);
    }

    /**
     * Expands a partial rule or rule group into full data. Any other detail is returned unchanged.
     * Every exception, including a WorkFlowException raised inside, is logged and rethrown as a
     * new WorkFlowException created with false and the original message.
     */
    @Override
    public ActionDetail buildActionDetail(ActionDetail workFlowActionDetail) {
        try {
            if (workFlowActionDetail instanceof WorkFlowRule.WorkFlowRuleDetail) {
                return this.buildWorkFlowRuleDetail((WorkFlowRule.WorkFlowRuleDetail) workFlowActionDetail);
            }
            if (workFlowActionDetail instanceof WorkFlowRuleList.WorkFlowRuleListDetail) {
                return this.buildWorkFlowRuleListDetail((WorkFlowRuleList.WorkFlowRuleListDetail) workFlowActionDetail);
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception occurred while building action detail\n", e);
            throw new WorkFlowException(e,false,e.getMessage());
        }
        return workFlowActionDetail;
    }

    /**
     * Returns full rule data for a partial rule, using an LRU cache keyed only by rule id;
     * sub-rules and rules have separate cache names. A rule that is already full is returned as
     * is. On a miss, the rule and its actions are loaded and built, marked read-only, and cached
     * against the rule, action, custom-function and group tables.
     */
    protected WorkFlowRule.WorkFlowRuleDetail buildWorkFlowRuleDetail(WorkFlowRule.WorkFlowRuleDetail workFlowRuleDetail) throws Exception {
        if (!workFlowRuleDetail.isPartialActionData()) {
            return workFlowRuleDetail;
        }

        String cacheKey = "WOFKFLOW_RULE_OBJECT_WFRule";
		if(workFlowRuleDetail.isSubRule()) {
			cacheKey = "WOFKFLOW_SUB_RULE_OBJECT_WFRule";
		}
		WorkFlowRule.WorkFlowRuleDetail workFlowRuleDataFromCache = (WorkFlowRule.WorkFlowRuleDetail) CacheUtil.getFromLRUCache(cacheKey, workFlowRuleDetail.getId());

        if(workFlowRuleDataFromCache == null)
        {
            long startTime = System.currentTimeMillis();

            Long ruleID = (Long) workFlowRuleDetail.getId();
            // The complete DataObject holds the rule, its active actions ordered by their map
            // ORDERID, and the detail rows for each action type.
            DataObject wfRuleDO = getWorkFlowRuleDOWithCompleteData(ruleID);

            workFlowRuleDataFromCache = constructCompleteRuleDetail(wfRuleDO);
            // A null build means the query returned no WFRule row, for example when no joined
            // action row has ISACTIVE true. The partial node is then returned and nothing is
            // cached, so the next call queries again.
            if (workFlowRuleDataFromCache == null) {
                WF_LOGGER.log("Data not found for constructing cache for cacheKey :: " + cacheKey + " and rule ID :: " + ruleID);
                return workFlowRuleDetail;
            }
            workFlowRuleDataFromCache.markAsReadOnly(true);
            List tables = new ArrayList()
            {{
                add("WFRule");
                add("WFAction");
                add("CustomFunctionDetails");
                add("WFGroup");
            }};
            CacheUtil.addToLRUCache(cacheKey, ruleID, workFlowRuleDataFromCache, tables);
            WF_LOGGER.log("Time taken to construct Rule for cacheKey :: " + cacheKey + " and rule ID :: " + ruleID + " is " + (System.currentTimeMillis() - startTime) + " ms");
        }
        return workFlowRuleDataFromCache;
    }

    /**
     * Fills a partial group, i.e. one given a group condition by getWorkFlowGroupCondition. The
     * LRU key is the fixed group name plus the dynamic key followed by "_" and the group id. A
     * fresh node copies id, name, entity name, factory, type and condition from the partial node,
     * so the cached root is never modified.
     */
    protected WorkFlowRuleList.WorkFlowRuleListDetail buildWorkFlowRuleListDetail(WorkFlowRuleList.WorkFlowRuleListDetail workFlowRuleListDetail) throws Exception {
        if (!workFlowRuleListDetail.isPartialActionData()) {
            return workFlowRuleListDetail;
        }

        Long groupId = (Long) workFlowRuleListDetail.getId();
        
        String cacheKey = "WORKFLOW_GROUP_OBJECT_WFGroup";
        String dynamicCacheKey = this.getDynamicCacheKey() + "_" +groupId;
		WorkFlowRuleList.WorkFlowRuleListDetail workFlowRuleListDataFromCache = (WorkFlowRuleList.WorkFlowRuleListDetail) CacheUtil.getFromLRUCache(cacheKey, dynamicCacheKey);

        if(workFlowRuleListDataFromCache == null) {
            long startTime = System.currentTimeMillis();
            workFlowRuleListDataFromCache = new WorkFlowRuleList.WorkFlowRuleListDetail(workFlowExecutionIO.baseEntityName,entityRuleConfig.getWorkFlowListClass());
            ((WorkFlowRuleList.WorkFlowRuleListDetail) ((WorkFlowRuleList.WorkFlowRuleListDetail)
                    ((WorkFlowRuleList.WorkFlowRuleListDetail) workFlowRuleListDataFromCache.setId(groupId).setName(workFlowRuleListDetail.getName())
                            .setActionEntityName(workFlowRuleListDetail.getActionEntityName()))
                    .setActionFactoryClass(workFlowRuleListDetail.getActionFactoryClass()))
                    .setActionType(workFlowRuleListDetail.getActionType()))
                    .setWorkFlowCondition(workFlowRuleListDetail.getWorkFlowCondition());
            // Reuses the top-level list query, including the current-event filter, and ANDs
            // GROUPID = groupId in front of its criteria, so only this group's rules come back.
            SelectQuery ruleGroupListSelectQuery = this.getWorkFlowRuleGroupListSelectQuery(false, null);
            Criteria groupCriteria = new Criteria(new Column("WFRule", "GROUPID"), groupId, 0);
            groupCriteria = groupCriteria.and(ruleGroupListSelectQuery.getCriteria());
            ruleGroupListSelectQuery.setCriteria(groupCriteria);
            DataObject ruleListDO = DataAccessUtil.getInstance().get(ruleGroupListSelectQuery);
            List<ActionDetail> workFlowRules = this.constructRuleDetail(ruleListDO, groupId);
            // The filled group is no longer partial and is made read-only before it goes into the
            // shared LRU cache.
            workFlowRuleListDataFromCache.setWorkFlowRuleDetail(workFlowRules).setIsPartialActionData(false).markAsReadOnly(true);
            WF_LOGGER.log("Time taken to construct workFlowRuleListDetail for cacheKey :: " + cacheKey + " and groupId :: " + groupId + " is " + (System.currentTimeMillis() - startTime) + " ms");

            List tables = getCacheTablesListForWorkFlowRuleList();

            CacheUtil.addToLRUCache(cacheKey, dynamicCacheKey, workFlowRuleListDataFromCache, tables);
        }
		
        return workFlowRuleListDataFromCache;
    }

    /**
     * Builds full rule data from a DataObject that holds one rule and its actions. It reads the
     * first WFRule row as the rule. The entity name falls back to "WFRULE" when the config has no
     * rule entity. Actions are added in DataObject order, and an action for which createAction
     * returns null is left out. Returns null if the DataObject has no WFRule table.
     */
    protected WorkFlowRule.WorkFlowRuleDetail constructCompleteRuleDetail(DataObject ruleDO) throws Exception {
        if (ruleDO.containsTable("WFRule")) {
            WorkFlowRule.WorkFlowRuleDetail wfRule = new WorkFlowRule.WorkFlowRuleDetail(workFlowExecutionIO.baseEntityName,
                    entityRuleConfig.getWorkFlowRuleClass());
            Row ruleRow = ruleDO.getRow("WFRule");
            wfRule.setId((Long) ruleRow.get("RULEID")).setWorkFlowCondition(this.constructCriteriaForRuleDetail(ruleRow)).setActionEntityName(entityRuleConfig.getRuleEntity(workFlowExecutionIO.invocationType) != null ? entityRuleConfig.getRuleEntity(workFlowExecutionIO.invocationType).getName() : "WFRULE")
                    .setName((String) ruleRow.get("NAME"))
                    .setIsSubRule(ruleRow.getBoolean("IS_SUBRULE"));

            Boolean isCascadeRule = (Boolean) ruleRow.get("IS_CASCADE");
            wfRule.pushToCascadingStack(isCascadeRule);
            if (ruleRow.get("GROUPID") != null) {
                Boolean cascadeToNextGroup = (Boolean) ruleRow.get("CASCADE_TO_NEXT_GROUP");
                wfRule.pushToCascadingStack(isCascadeRule && !cascadeToNextGroup);
            }

            if (ruleDO.containsTable("WFAction")) {
                Iterator<Row> actionRowsIter = ruleDO.getRows("WFAction");
                while (actionRowsIter.hasNext()) {
                    Row actionRow = actionRowsIter.next();
                    ActionDetail action = createAction(ruleDO,actionRow,wfRule);
                    if (action != null) {
                        wfRule.addAction(action);
                    }
                }
    		}
    		return wfRule;
        }
        return null;
    }

    /**
     * Loads one rule with its action-map and WFAction rows, sorted by action-map ORDERID, and
     * filtered by getWorkFlowRuleSelectQueryCriteria. When both rule and action rows exist, the
     * type-specific action tables are merged into the same DataObject, so the create methods can
     * find them by ACTIONID.
     */
    protected DataObject getWorkFlowRuleDOWithCompleteData(Long ruleID) throws Exception {
        SelectQuery ruleSelectQuery = new SelectQueryImpl(Table.getTable("WFRule"));
        String[] ruleDefRuleIdCol = {"RULEID"};
        Join rule_actionMapJoin = new Join("WFRule","WFRule_Action_Map",ruleDefRuleIdCol,ruleDefRuleIdCol, 2);
        ruleSelectQuery.addJoin(rule_actionMapJoin);
        String[] selectQueryActionIdCol = {"ACTIONID"};
        Join actionJoin = new Join("WFRule_Action_Map","WFAction",selectQueryActionIdCol,selectQueryActionIdCol, 1);
        ruleSelectQuery.addJoin(actionJoin);
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule","*"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFAction","*"));
        ruleSelectQuery.setCriteria(getWorkFlowRuleSelectQueryCriteria(ruleID));
        ruleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("WFRule_Action_Map", "ORDERID"), true));
        DataObject workFlowRuleListDO = DataAccessUtil.getInstance().get(ruleSelectQuery);
        if(workFlowRuleListDO.containsTable("WFRule") && workFlowRuleListDO.containsTable("WFAction")) {
            this.includeActionSpecificTablesinDO(workFlowRuleListDO,null);
        }
        return workFlowRuleListDO;
    }

    protected SelectQuery modifyWorkFlowActionSelectQuery(SelectQuery ruleSelectQuery, WorkFlowConfig.ActionType type) throws Exception {
        //To be overridden in each module
        return ruleSelectQuery;
    }

    /**
     * Matches the given RULEID and actions whose ISACTIVE is true. This WHERE test also removes
     * rule rows that have no active joined action.
     */
    protected Criteria getWorkFlowRuleSelectQueryCriteria(Long ruleID) throws Exception {
        Criteria sqCriteria = new Criteria(Column.getColumn("WFRule", "RULEID"), ruleID, 0);
        sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("WFAction", "ISACTIVE"),true, 0));
        return sqCriteria;
    }

    /**
     * Maps one WFAction row to a detail by its TYPE. Approval builds its notification first and
     * wraps it. SUB_RULES yields a conditional chain or a nested rule list. A type with no case
     * here, and any create method that returns null, gives null, which the caller drops.
     * IS_REUSABLE is copied onto any AbstractActionDetail result.
     */
    protected ActionDetail createAction(DataObject ruleDO,Row actionRow,WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception {
        ActionDetail actionDetail = null;
        String actionType = (String) actionRow.get("TYPE");
        Long actionID = (Long) actionRow.get("ACTIONID");
        switch (WorkFlowConfig.ActionType.getValueForString(actionType)) {
            case NEGATE: {
                actionDetail = this.createNegateAction(ruleDO,actionRow,actionID,wfRule);
                break;
            }
            case FIELD_UPDATE: {
                actionDetail = this.createFieldUpdateAction(ruleDO,actionRow,actionID,wfRule);
                break;
            }
            case SCRIPT:
            case EXECUTE_CLASS:
            case CUSTOM_FUNCTION:
            case WEBHOOK: {
                actionDetail = this.createExternalAction(ruleDO,actionRow,actionID,actionType,wfRule);
                break;
            }
            case AIAGENT: {
                actionDetail = this.createAiAgentAction(ruleDO,actionRow,actionID,actionType,wfRule);
                break;
            }
            case NOTIFICATION: {
                actionDetail = this.createNotificationAction(ruleDO, actionRow, actionID, wfRule);
                break;
            }
            case APPROVAL_ACTION: {
                WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail = (WorkFlowNotificationActionDispatcher.NotificationActionDetail) this.createNotificationAction(ruleDO, actionRow, actionID, wfRule);
                actionDetail = this.createApprovalAction(ruleDO, actionRow, actionID, notificationActionDetail);
                break;
            }
            case SUB_RULES: {
                // SUBACTION_TYPE is compared to CONDITIONAL_ACTION ignoring case. Any other value,
                // including null, builds a nested rule list of this action's sub-rules. That list
                // becomes part of the parent rule's cached data.
                String subActionType = actionRow.getString("SUBACTION_TYPE");
                if(WorkFlowConfig.ActionType.SubActionType.CONDITIONAL_ACTION.name().equalsIgnoreCase(subActionType)) {
                    actionDetail = constructConditionalActions(actionID);
                } else {
                    actionDetail = this.constructRuleListDetail(true, actionID);
                }
                break;
            }
            case SDP_ACTION: {
                actionDetail = this.createSDPAction(ruleDO, actionRow, actionID);
                break;
            }
        }
        if(actionDetail instanceof AbstractActionDetail) {
            Boolean isReusableAction = actionRow.getBoolean("IS_REUSABLE");
            ((AbstractActionDetail) actionDetail).setIsReusableAction(isReusableAction);
        }
        return actionDetail;
    }

    /**
     * Reads the WFNegateAction row for this action. The detail id is NEGATEID, not the action id,
     * and COMMENTS becomes the negate reason.
     */
    protected ActionDetail createNegateAction(DataObject ruleDO,Row actionRow,Long actionID,WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception {
        String actionName = (String) actionRow.get("NAME");
        Row negateActionRow = ruleDO.getRow("WFNegateAction", new Criteria(Column.getColumn("WFNegateAction", "ACTIONID"), actionID, 0));
        NegateActionDispatcher.NegateActionDetail negateActionDetail = new NegateActionDispatcher.NegateActionDetail(entityRuleConfig.getModule(),
                entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.NEGATE, flowType));
        negateActionDetail.setId((Long) negateActionRow.get("NEGATEID")).setActionEntityName("wfnegateaction").setNegateReason((String) negateActionRow.get("COMMENTS")).setName(actionName);
        return negateActionDetail;
    }

    /**
     * The detail id is FIELD_UPDATE_ID from the first WFFieldUpdateAction row for this action.
     * Each matching row then adds one field with its FIELD_CONFIG and FIELD_VALUE if
     * isFieldValidForFieldUpdate accepts the name. Rows arrive ordered by ORDERID from the
     * field-update query.
     */
    protected ActionDetail createFieldUpdateAction(DataObject ruleDO,Row actionRow,Long actionID,WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception {
        String actionName = (String) actionRow.get("NAME");
        Row fieldUpdateActionRow = ruleDO.getRow("WFFieldUpdateAction", new Criteria(Column.getColumn("WFFieldUpdateAction", "ACTIONID"), actionID, 0));
        FieldUpdateActionDispatcher.FieldUpdateDetail fieldUpdateActionDetail = new FieldUpdateActionDispatcher.FieldUpdateDetail(entityRuleConfig.getModule(), getActionDispatcherClassForFU(wfRule));
        ((FieldUpdateActionDispatcher.FieldUpdateDetail) fieldUpdateActionDetail.setIsOverride((Boolean) actionRow.get("IS_OVERRIDE")).setId((Long) fieldUpdateActionRow.get("FIELD_UPDATE_ID"))).setActionEntityName("wffieldupdateaction");
        if (ruleDO.containsTable("WFFieldUpdateAction")) {
            Iterator<Row> fieldUpdateRows = ruleDO.getRows("WFFieldUpdateAction", new Criteria(Column.getColumn("WFFieldUpdateAction", "ACTIONID"), actionID, 0));
            while (fieldUpdateRows.hasNext()) {
                Row fieldUpdateRow = fieldUpdateRows.next();
                String fieldName = (String) fieldUpdateRow.get("FIELD_NAME");
                if (this.isFieldValidForFieldUpdate(fieldName))
                {
                    fieldUpdateActionDetail.addFieldValueToUpdate(fieldName, fieldUpdateRow.get("FIELD_CONFIG"),fieldUpdateRow.get("FIELD_VALUE"));
                }
            }
        }
        // In a POST_DB invocation the field update is flagged as a post-DB action.
        if(flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB) {
            fieldUpdateActionDetail.markAsPostDBAction(true);
        }
        fieldUpdateActionDetail.setName(actionName);
        return fieldUpdateActionDetail;
    }

    /**
     * Hook for choosing the field-update dispatcher per rule. The base ignores the rule and uses
     * the configured FIELD_UPDATE dispatcher for the invocation type.
     */
    protected Class<ActionDispatcher> getActionDispatcherClassForFU(WorkFlowRule.WorkFlowRuleDetail wfRule) {
        return entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.FIELD_UPDATE, flowType);
    }

    /**
     * Filter applied to every field name of a field-update action. The base accepts all names.
     */
    protected boolean isFieldValidForFieldUpdate(String fieldName) {
        return true;
    }

    /**
     * The AI agent detail uses the action id as its own id and takes AIAGENTID from the
     * WFAIAgentMapping row whose WFACTIONID equals that action id.
     */
    protected ActionDetail createAiAgentAction(DataObject ruleDO,Row actionRow,Long actionID,String actionType,WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception {
    		String actionName = (String) actionRow.get("NAME");
        Row aiAgentActionRow = ruleDO.getRow("WFAIAgentMapping", new Criteria(Column.getColumn("WFAIAgentMapping", "WFACTIONID"), actionID, 0));
        Long aiAgentID = (Long) aiAgentActionRow.get("AIAGENTID");
        Class actionDispatcherClass = entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.AIAGENT,flowType);
        AiAgentActionDispatcher.AiAgentActionDetail aiAgentActionDetail = new AiAgentActionDispatcher.AiAgentActionDetail(entityRuleConfig.getModule(),actionDispatcherClass);
        ((AiAgentActionDispatcher.AiAgentActionDetail) aiAgentActionDetail.setId(actionID).setAiAgentId(aiAgentID).setName(actionName)).setActionEntityName("zia_agent");
        return aiAgentActionDetail;
    }

    /**
     * Builds a script, Java class, custom-function or webhook detail, with the dispatcher class
     * chosen by type. Script and class commands come from WFExternalAction. A custom function
     * takes its name and ISACTIVE flag from CustomFunctionDetails and returns null when inactive.
     * A webhook takes its id from WFWebhookMapping. Every supported return operation is then
     * registered under its name and alias.
     */
    protected ExternalActionDispatcher.ExternalActionDetail createExternalAction(DataObject ruleDO,Row actionRow,Long actionID,String actionType,WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception {
        String actionName = (String) actionRow.get("NAME");
        WorkFlowConfig.ActionType externalActionType = WorkFlowConfig.ActionType.getValueForString(actionType);

        Class actionDispatcherClass = null;
        switch (externalActionType) {
            case SCRIPT: {
                actionDispatcherClass = entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.SCRIPT,flowType);
                break;
            }
            case EXECUTE_CLASS: {
                actionDispatcherClass = entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.EXECUTE_CLASS,flowType);
                break;
            }
            case CUSTOM_FUNCTION: {
                actionDispatcherClass = entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.CUSTOM_FUNCTION,flowType);
                break;
            }
            case WEBHOOK:{
                actionDispatcherClass = entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.WEBHOOK,flowType);
                break;
            }
        }
        ExternalActionDispatcher.ExternalActionDetail externalActionDetail = new ExternalActionDispatcher.ExternalActionDetail(entityRuleConfig.getModule(), externalActionType,actionDispatcherClass);
        if (externalActionType == WorkFlowConfig.ActionType.SCRIPT || externalActionType == WorkFlowConfig.ActionType.EXECUTE_CLASS) {
            Row externalActionRow = ruleDO.getRow("WFExternalAction", new Criteria(Column.getColumn("WFExternalAction", "ACTIONID"), actionID, 0));
            String externalActionCommand =  (String) externalActionRow.get("COMMAND");
            Long externalActionID =  (Long) externalActionRow.get("EXTERNAL_ACTION_ID");

            switch (externalActionType) {
                case SCRIPT: {
                    externalActionDetail.setScriptActionDetail(externalActionID, null,"WFExternalAction", externalActionCommand);
                    break;
                }
                case EXECUTE_CLASS: {
                    externalActionDetail.setJavaClassActionDetail(externalActionID, null,"WFExternalAction", externalActionCommand);
                    break;
                }
            }
        } else if(externalActionType == WorkFlowConfig.ActionType.CUSTOM_FUNCTION) {
            // getFirstValue reads the first CustomFunctionDetails row in the whole DataObject;
            // this action's mapping row is looked up separately below by WFRULEACTIONID.
            actionName = (String) ruleDO.getFirstValue("CustomFunctionDetails", "NAME");
            Boolean isActive=(Boolean) ruleDO.getFirstValue("CustomFunctionDetails", "ISACTIVE");
            if(!isActive) {
                return null;
            }
            Row cfActionRow = ruleDO.getRow("WFRuleCFMapping", new Criteria(Column.getColumn("WFRuleCFMapping", "WFRULEACTIONID"), actionID, 0));
            Long customFunctionID = (Long) cfActionRow.get("CFDETAILID");
            externalActionDetail.setCustomFunctionActionDetail(actionID, null,"WFRuleCFMapping", customFunctionID);
        } else if (externalActionType == WorkFlowConfig.ActionType.WEBHOOK) {
            Row webhookActionRow = ruleDO.getRow("WFWebhookMapping", new Criteria(Column.getColumn("WFWebhookMapping", "WFRULEACTIONID"), actionID, 0));
            Long customFunctionID = (Long) webhookActionRow.get("WEBHOOKACTIONID");
            externalActionDetail.setWebhookActionDetail(actionID, null,"WFWebhookMapping", customFunctionID);
        }

        // Each return operation supported for this invocation type is registered by name, and
        // again by alias when it has one, mapped to its dispatcher class name.
        for(WorkFlowConfig.ExternalActionReturnOperationType returnOperationType : entityRuleConfig.getSupportedExternalReturnOperations(flowType)) {
            externalActionDetail.addReturnOperationDetail(returnOperationType.name(), entityRuleConfig.getExternalActionReturnOperationDispatcherClass(returnOperationType, flowType).getName());
            if(returnOperationType.hasAlias()) {
                externalActionDetail.addReturnOperationDetail(returnOperationType.getAlias(), entityRuleConfig.getExternalActionReturnOperationDispatcherClass(returnOperationType, flowType).getName());
            }
        }
        // In POST_DB invocations external actions run scheduled and are flagged post-DB.
        if(flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB) {
            externalActionDetail.setExecuteInSchedule(true).markAsPostDBAction(true);
        }
        ((ExternalActionDispatcher.ExternalActionDetail) externalActionDetail.setName(actionName)).setActionEntityName("wfexternalaction");
        return externalActionDetail;
    }

    /**
     * Builds a notification detail with the mode taken from MODE and the template from
     * NOTIFICATIONCONTENTID. To and cc recipients come from four optional tables: users,
     * placeholders, org roles and additional-field paths. Row TYPE values other than "to" and "cc"
     * are ignored. The notification always runs scheduled.
     */
    protected ActionDetail createNotificationAction(DataObject ruleDO,Row actionRow,Long actionID,WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception {
		String actionName = (String) actionRow.get("NAME");
        Row notificationActionRow = ruleDO.getRow("WFNotificationAction", new Criteria(Column.getColumn("WFNotificationAction", "ACTIONID"), actionID, 0));
        WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationAction = new WorkFlowNotificationActionDispatcher.NotificationActionDetail(entityRuleConfig.getModule(), entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.NOTIFICATION,flowType));
        Long notificationActionID=(Long) notificationActionRow.get("NOTIFICATIONACTIONID");
        Long notificationTemplateID = (Long) notificationActionRow.get("NOTIFICATIONCONTENTID");
        String notificationMode = (String) notificationActionRow.get("MODE");
        // An empty or missing MODE defaults to e-mail.
        WorkFlowConfig.NotificationModeType modeType = (notificationMode != null && !notificationMode.isEmpty()) ? WorkFlowConfig.NotificationModeType.getValueForString(notificationMode) : WorkFlowConfig.NotificationModeType.E_MAIL;
        notificationAction.setNotificationDetails(notificationActionID,null,"WFNotificationAction", modeType, notificationTemplateID);
        // Each recipient list is set only when its table is present in the DataObject; otherwise
        // that setter is never called.
        if (ruleDO.containsTable("WF_Notify_Users")) {
            Iterator<Row> userList = ruleDO.getRows("WF_Notify_Users", new Criteria(Column.getColumn("WF_Notify_Users", "NOTIFICATIONACTIONID"), notificationActionID, 0));
            ArrayList toUserList = new ArrayList();
            ArrayList ccUserList = new ArrayList();
            while (userList.hasNext()) {
                Row placeHolderRow = userList.next();
                    String type = (String) placeHolderRow.get("TYPE");
                    if (type.equals("to")) {
                        toUserList.add(placeHolderRow.get("USERID"));
                    } else if (type.equals("cc")) {
                        ccUserList.add(placeHolderRow.get("USERID"));
                    }
            }
            notificationAction.setUserList(toUserList,ccUserList);
        }
        if (ruleDO.containsTable("WF_Notify_PlaceHolders")) {
            Iterator<Row> placeHolderRowsIter = ruleDO.getRows("WF_Notify_PlaceHolders", new Criteria(Column.getColumn("WF_Notify_PlaceHolders", "NOTIFICATIONACTIONID"), notificationActionID, 0));
            ArrayList toPlaceHoldersList = new ArrayList();
            ArrayList ccPlaceHoldersList = new ArrayList();
            while (placeHolderRowsIter.hasNext()){
                Row placeHolderRow = placeHolderRowsIter.next();
                    String type = (String) placeHolderRow.get("TYPE");
                    if(type.equals("to"))
                        toPlaceHoldersList.add(placeHolderRow.get("PLACEHOLDERID"));
                    else if(type.equals("cc"))
                        ccPlaceHoldersList.add(placeHolderRow.get("PLACEHOLDERID"));
            }
            notificationAction.setPlaceHolderList(toPlaceHoldersList, ccPlaceHoldersList);
        }
        if (ruleDO.containsTable("WF_Notify_Org_Roles")) {
            Iterator<Row> userList = ruleDO.getRows("WF_Notify_Org_Roles", new Criteria(Column.getColumn("WF_Notify_Org_Roles", "NOTIFICATIONACTIONID"), notificationActionID, 0));
            ArrayList toOrgRolesList = new ArrayList();
            ArrayList ccOrgRolesList = new ArrayList();
            while (userList.hasNext()) {
                Row placeHolderRow = userList.next();
                    String type = (String) placeHolderRow.get("TYPE");
                    if (type.equals("to")) {
                        toOrgRolesList.add(placeHolderRow.get("ORG_ROLEID"));
                    } else if (type.equals("cc")) {
                        ccOrgRolesList.add(placeHolderRow.get("ORG_ROLEID"));
                    }
            }
            notificationAction.setOrgRolesList(toOrgRolesList,ccOrgRolesList);
        }
        if(ruleDO.containsTable("WF_Notify_Additional_Fields")) {
            Iterator<Row> userRefUdf = ruleDO.getRows("WF_Notify_Additional_Fields", new Criteria(Column.getColumn("WF_Notify_Additional_Fields", "NOTIFICATIONACTIONID"), notificationActionID, 0));
            ArrayList toUserRefUdfList = new ArrayList();
            ArrayList ccUserRefUdfList = new ArrayList();
            while (userRefUdf.hasNext()) {
                Row placeHolderRow = userRefUdf.next();
                    String type = (String) placeHolderRow.get("TYPE");
                    if (type.equals("to")) {
                        toUserRefUdfList.add(placeHolderRow.get("UDF_XPATH"));
                    } else if (type.equals("cc")) {
                        ccUserRefUdfList.add(placeHolderRow.get("UDF_XPATH"));
                    }
            }
            notificationAction.setUserRefUdfList(toUserRefUdfList,ccUserRefUdfList);
        }
        ((WorkFlowNotificationActionDispatcher.NotificationActionDetail) notificationAction.setExecuteInSchedule(true).setName(actionName)).setActionEntityName("wfnotificationaction");
        // In a PRE_DB invocation, when the rule's condition is field criteria not evaluated on
        // first match, the method returns a rule detail that wraps the notification instead of the
        // notification detail itself. Callers that need a NotificationActionDetail receive the
        // wrapper in this case.
        if(wfRule != null && wfRule.getWorkFlowCondition() instanceof FieldCriteria && WorkFlowConfig.WorkFlowInvocationType.PRE_DB.equals(flowType)) {
            FieldCriteria fieldCriteria = ((FieldCriteria)wfRule.getWorkFlowCondition());
            if(!fieldCriteria.isEvaluateForFirstMatch()) {
                // Run the notification post DB, under a copy of the criteria evaluated on first match
                WorkFlowRule.WorkFlowRuleDetail wfRuleDetail = new WorkFlowRule.WorkFlowRuleDetail(workFlowExecutionIO.baseEntityName,
                        entityRuleConfig.getWorkFlowRuleClass());
                wfRuleDetail.setWorkFlowCondition(fieldCriteria.clone().setEvaluateForFirstMatch(true)).addAction(notificationAction).setName(actionName).markAsPostDBAction(true);
                return wfRuleDetail;
            }
        }
        return notificationAction;
    }

    protected TimerActionDispatcher.TimerExecutionDetail createTimerExecutionAction(DataObject timerDO,Row timerRow,Long timerID) throws Exception {
        // Builds a partial timer detail only when a TIMER action config exists for the base
        // entity, using that config's action factory for later expansion. Otherwise it returns
        // null.
        if(WorkFlowConfig.ActionConfig.getActionConf(baseEntityName,WorkFlowConfig.ActionType.TIMER).isPresent()) {
            TimerActionDispatcher.TimerExecutionDetail timerAction = new TimerActionDispatcher.TimerExecutionDetail(entityRuleConfig.getModule(),entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.TIMER,flowType));
            ((TimerActionDispatcher.TimerExecutionDetail) ((TimerActionDispatcher.TimerExecutionDetail) ((TimerActionDispatcher.TimerExecutionDetail) timerAction.setId(timerID)
                    .setName((String) timerRow.get("NAME"))
                    .setActionEntityName("timer"))
                    .setActionFactoryClass(WorkFlowConfig.ActionConfig.getActionConf(baseEntityName,WorkFlowConfig.ActionType.TIMER).get().getActionFactory())))
                    .setIsPartialActionData(true);
            return timerAction;
        }
        return null;
    }
    
    /**
     * Wraps the given notification in an approval detail whose id is the action id and which runs
     * sequentially in schedule. It then queries WFApprovalAction by the notification's id; when a
     * row exists it copies LEVEL_NAME and APPROVAL_RULE_ID, otherwise those stay unset.
     */
    protected ApprovalActionDispatcher.ApprovalActionDetail createApprovalAction(DataObject actionDO, Row actionRow, Long actionID, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail) throws Exception {
        ApprovalActionDispatcher.ApprovalActionDetail approvalActionDetail = new ApprovalActionDispatcher.ApprovalActionDetail(entityRuleConfig.getModule(), entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.APPROVAL_ACTION, flowType));
        ((ApprovalActionDispatcher.ApprovalActionDetail) ((ApprovalActionDispatcher.ApprovalActionDetail) approvalActionDetail.setNotificationDetail(notificationActionDetail).setId(actionID).setName(actionRow.getString("NAME"))).setExecuteSequentiallyInSchedule(true)).setActionEntityName("wfapprovalaction");
        Criteria criteria = new Criteria(Column.getColumn("WFApprovalAction", "NOTIFICATIONACTIONID"), notificationActionDetail.getId(), 0);
        DataObject approvalActionDO = DataAccessUtil.getInstance().get("WFApprovalAction", criteria);
        if (!approvalActionDO.isEmpty() && approvalActionDO.containsTable("WFApprovalAction")) {
            approvalActionDetail.setLevel_name((String) approvalActionDO.getFirstValue("WFApprovalAction", "LEVEL_NAME"));
            approvalActionDetail.setRuleType((Long) approvalActionDO.getFirstValue("WFApprovalAction", "APPROVAL_RULE_ID"));
        }
        return approvalActionDetail;
    }

    /**
     * This string is the value that top-level rules' RULE_TYPE must equal in the list query.
     */
    public String getWorkFlowType() {
        return this.workFlowType.toString();
    }

    /**
     * Maps TIME_TO_EXECUTE to an operational-hours condition on the current entity:
     * "within_operational_hours" and "outside_operational_hours" select the two checks, and any
     * other string returns null, which adds no hours condition.
     */
    protected WorkFlowCondition constructOperationalHoursCriteriaForRuleDetail(Row ruleRow) throws Exception {
        String timeToExecute = (String) ruleRow.get("TIME_TO_EXECUTE");
        switch(timeToExecute) {
            case "within_operational_hours":
                return new OperationalHoursCondition(workFlowExecutionIO.currentEntityName).checkForWithinOperationalHours();
            case "outside_operational_hours":
                return new OperationalHoursCondition(workFlowExecutionIO.currentEntityName).checkForOutsideOperationalHours();
            default:
                return null;
        }
    }

    /**
     * Builds an if/else-if chain from the sub-rules of one action. The sub-rules are ordered by
     * rule ORDERID. The first built rule becomes the "if" branch and each later one an else_if.
     * Every sub-rule's cascading stack is reset. Failing rules are skipped unless flagged to be
     * thrown. With no rules built it returns null, so createAction drops the action.
     */
    protected WorkFlowRuleList.ConditionalRules constructConditionalActions(Long actionId) throws Exception {
        DataObject subRulesDO = getConditionalRulesDOWithCompleteData(actionId);
        WorkFlowRuleList.ConditionalRules conditionalRules = null;
        if (subRulesDO != null && subRulesDO.containsTable("WFRule")) {
            Iterator<Row> ruleRowsIter = subRulesDO.getRows("WFRule");
            while (ruleRowsIter.hasNext()) {
                Row ruleRow = ruleRowsIter.next();
                try {
                    ruleRow.getLong("RULEID");
                    List tableNames = new ArrayList();
                    tableNames.add("WFRule");
                    tableNames.add("WFRule_Action_Map");
                    tableNames.add("WFAction");
                    tableNames.add("WFFieldUpdateAction");
                    // Extracts the rows related to this rule from the rule, map, action and
                    // field-update tables only. Actions of other types therefore find no detail
                    // tables in this DataObject.
                    DataObject ruleDO = subRulesDO.getDataObject(tableNames,ruleRow);
                    WorkFlowRule.WorkFlowRuleDetail subRule = constructCompleteRuleDetail(ruleDO);
                    subRule.resetCascadingStack();
                    if (conditionalRules == null) {
                        conditionalRules = new WorkFlowRuleList.ConditionalRules(subRule.getBaseEntityName(),entityRuleConfig.getWorkFlowListClass(),subRule);
                    } else {
                        conditionalRules.else_if(subRule);
                    }
                } catch (Exception e) {
                    if (e instanceof WorkFlowException &&((WorkFlowException)e).hasExceptionToBeThrown()) {
                        throw e;
                    }
                    WF_LOGGER.logSevere("Exception while constructing conditional actions. Hence skipping rule. Rule Row : " + ruleRow,e);
                }
            }
        }
        // Only a non-empty chain is tagged "wfgroup" and made read-only; it is cached as part of
        // its parent rule.
        if(conditionalRules != null) {
            conditionalRules.setActionEntityName("wfgroup").markAsReadOnly(true);
        }
        return conditionalRules;
    }

    /**
     * Loads all sub-rules of the action with their map, action and field-update rows in one query,
     * and restricts RULEID to the SUBRULEID values the subquery selects for actionId. Unlike the
     * list query, it applies no enabled, type or event filter.
     */
    protected DataObject getConditionalRulesDOWithCompleteData(Long actionId) throws Exception {
        SelectQuery ruleSelectQuery = new SelectQueryImpl(Table.getTable("WFRule"));
        String[] ruleDefRuleIdCol = {"RULEID"};
        Join rule_actionMapJoin = new Join("WFRule", "WFRule_Action_Map", ruleDefRuleIdCol, ruleDefRuleIdCol, 2);
        ruleSelectQuery.addJoin(rule_actionMapJoin);
        String[] selectQueryActionIdCol = {"ACTIONID"};
        Join actionJoin = new Join("WFRule_Action_Map", "WFAction", selectQueryActionIdCol, selectQueryActionIdCol, 1);
        ruleSelectQuery.addJoin(actionJoin);
        Join fieldUdpateActionJoin = new Join("WFAction", "WFFieldUpdateAction", selectQueryActionIdCol,selectQueryActionIdCol, 1);
        ruleSelectQuery.addJoin(fieldUdpateActionJoin);
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule", "*"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFAction", "*"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule_Action_Map", "*"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFFieldUpdateAction", "*"));

        SelectQuery subQry = new SelectQueryImpl(Table.getTable("WFActionSubRule"));
        subQry.addSelectColumn(Column.getColumn("WFActionSubRule", "SUBRULEID"));
        Criteria subQryCrit = new Criteria(Column.getColumn("WFActionSubRule", "ACTIONID"), actionId, 0);
        subQry.setCriteria(subQryCrit);
        Criteria subRuleCriteria = new Criteria(Column.getColumn("WFRule", "RULEID"), new DerivedColumn("RULEID", subQry), 8);
        ruleSelectQuery.setCriteria(subRuleCriteria);

        // Sorts by rule ORDERID, then action-map ORDERID, then field-update ORDERID, so both
        // branches and field updates keep their configured order.
        ruleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("WFRule", "ORDERID"), true));
        ruleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("WFRule_Action_Map", "ORDERID"), true));
        ruleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("WFFieldUpdateAction", "ORDERID"), true));

        DataObject workFlowRuleListDO = DataAccessUtil.getInstance().get(ruleSelectQuery);
        return workFlowRuleListDO;
    }
    /**
     * Builds an SDP invoke detail that runs sequentially in schedule, with HELPDESKID from the
     * action row as its source portal. When a WFSDPActionDetails row exists, it supplies the input
     * data, additional data, target portal and operation name, and the operation is resolved
     * against the module's name. In POST_DB invocations the detail is flagged post-DB.
     */
    public SDPActionDispatcher.SDPInvokeActionDetail createSDPAction (DataObject ruleDO, Row actionRow, Long actionID) throws Exception {
        String actionName=actionRow.getString( "NAME");
        // EXTENDED_MODULEID is preferred; MODULEID is used only when the extended id is null.
        Long moduleId = actionRow.getLong("EXTENDED_MODULEID") != null ? actionRow.getLong("EXTENDED_MODULEID") : actionRow.getLong("MODULEID");
        SDPActionDispatcher.SDPInvokeActionDetail invokeActionDetail = new SDPActionDispatcher.SDPInvokeActionDetail(baseEntityName, entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.SDP_ACTION, flowType));
        invokeActionDetail.setId(actionID).setName(actionName).setActionEntityName("wfsdpaction").setSourcePortalData(actionRow.getLong("HELPDESKID")).setExecuteSequentiallyInSchedule(true);
        if (ruleDO.containsTable("WFSDPActionDetails")) {
            Row sdpActionRow = ruleDO.getRow("WFSDPActionDetails", new Criteria(Column.getColumn("WFSDPActionDetails", "ACTIONID"), actionID, 0));
            invokeActionDetail.setInputData(sdpActionRow.getString("INPUTDATA")).setAdditionalData(sdpActionRow.getString("ADDITIONAL_DATA")).
            	setPortalData(sdpActionRow.getLong("APPLIES_TO_PORTAL")).setOperation(sdpActionRow.getString("OPERATIONNAME"));
            WorkFlowRuleUtil.setOperationInDetail(invokeActionDetail, WorkFlowRuleUtil.getModuleName(moduleId), null);
        }
        if(flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB) {
            invokeActionDetail.markAsPostDBAction(true);
        }
        return invokeActionDetail;
    }

    /**
     * Adds type-specific action tables to a DataObject. WFAction rows matching the criteria (all
     * rows when null) are grouped by TYPE, and one query per type fetches the joined detail tables
     * for those action ids and is merged in. For example, field-update actions 11 and 12 plus
     * notification action 13 produce two queries.
     */
    protected void includeActionSpecificTablesinDO(DataObject workFlowRuleListDO, Criteria criteria) throws Exception {
        Iterator itr = workFlowRuleListDO.getRows("WFAction", criteria);
        Map<String, ArrayList<Long>> actionTypeAndIDsMap = new HashMap<>();
        while (itr.hasNext()) {
            Row actionRow = (Row) itr.next();
            Long actionID = actionRow.getLong("ACTIONID");
            String type = actionRow.getString("TYPE");
            // Starts a new id list for the first action of a type and appends to the existing one
            // after that; the put is harmless when the list is already mapped.
            ArrayList<Long> actionIds = !actionTypeAndIDsMap.containsKey(type) ? new ArrayList<>(): actionTypeAndIDsMap.get(type);
            actionIds.add(actionID);
            actionTypeAndIDsMap.put(type, actionIds);
        }
        if (!actionTypeAndIDsMap.isEmpty()) {
            for (String type : actionTypeAndIDsMap.keySet()) {
                SelectQuery actionSelectQuery = new SelectQueryImpl(Table.getTable("WFAction"));
                actionSelectQuery = getActionSelectQuery(actionSelectQuery,type);
                actionSelectQuery = this.modifyWorkFlowActionSelectQuery(actionSelectQuery, WorkFlowConfig.ActionType.getValueForString(type));
                // Restricts the per-type query to the collected action ids; toArray yields an
                // Object array of the Long ids.
                Criteria actionCriteria = new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionTypeAndIDsMap.get(type).toArray(), 8);
                actionSelectQuery.setCriteria(actionCriteria);
                DataObject actionDO = DataAccessUtil.getInstance().get(actionSelectQuery);
                // Empty results are not merged, so a type without detail rows leaves the
                // DataObject unchanged.
                if (!actionDO.isEmpty()) {
                     workFlowRuleListDO.merge(actionDO);
                }
            }
        }
    }
    /**
     * Adds the joins and select columns for one action type to a WFAction query. Each case adds
     * the detail table that the matching create method reads by ACTIONID or mapping id. Types
     * without a case leave the query unchanged.
     */
    protected SelectQuery getActionSelectQuery(SelectQuery actionSelectQuery, String actionType) throws Exception {
        WorkFlowConfig.ActionType type = WorkFlowConfig.ActionType.getValueForString(actionType);
        String[] selectQueryActionIdCol = {"ACTIONID"};
        switch (type) {
            case NEGATE: {
                Join negateActionJoin = new Join("WFAction", "WFNegateAction", selectQueryActionIdCol, selectQueryActionIdCol, 1);
                actionSelectQuery.addJoin(negateActionJoin);
                actionSelectQuery.addSelectColumn(Column.getColumn("WFNegateAction", "ACTIONID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFNegateAction", "COMMENTS"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFNegateAction", "NEGATEID"));
                break;
            }
            case FIELD_UPDATE: {
                Join fieldUdpateActionJoin = new Join("WFAction", "WFFieldUpdateAction", selectQueryActionIdCol,
                        selectQueryActionIdCol, 1);
                actionSelectQuery.addJoin(fieldUdpateActionJoin);
                actionSelectQuery.addSelectColumn(Column.getColumn("WFFieldUpdateAction", "FIELD_NAME"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFFieldUpdateAction", "ACTIONID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFFieldUpdateAction", "FIELD_CONFIG"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFFieldUpdateAction", "FIELD_UPDATE_ID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFFieldUpdateAction", "FIELD_VALUE"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFFieldUpdateAction", "ORDERID"));
                actionSelectQuery.addSortColumn(new SortColumn(Column.getColumn("WFFieldUpdateAction", "ORDERID"),true));
                break;
            }
            case SCRIPT:
            case EXECUTE_CLASS: {
                Join externalActionJoin = new Join("WFAction", "WFExternalAction", selectQueryActionIdCol,
                        selectQueryActionIdCol, 1);
                actionSelectQuery.addJoin(externalActionJoin);
                actionSelectQuery.addSelectColumn(Column.getColumn("WFExternalAction", "ACTIONID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFExternalAction", "COMMAND"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFExternalAction", "EXTERNAL_ACTION_ID"));
                break;
            }
            // Custom functions are joined through WFRuleCFMapping on WFRULEACTIONID and then to
            // CustomFunctionDetails on FUNCTIONID, so NAME and ISACTIVE are available to
            // createExternalAction.
            case CUSTOM_FUNCTION: {
                String[] wfRuleActionIDCol = {"WFRULEACTIONID"};
                Join customFunctionActionJoin = new Join("WFAction", "WFRuleCFMapping", selectQueryActionIdCol,
                        wfRuleActionIDCol, 1);
                actionSelectQuery.addJoin(customFunctionActionJoin);

                String[] wfcustomFunctionDetID = {"CFDETAILID"};
                String[] functionID = {"FUNCTIONID"};
                Join customFunctionDetailJoin = new Join("WFRuleCFMapping", "CustomFunctionDetails",wfcustomFunctionDetID, functionID, 1);
                actionSelectQuery.addJoin(customFunctionDetailJoin);
                actionSelectQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping", "CFDETAILID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping", "WFRULEACTIONID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping", "WFRULECFMAPPINGID"));

                actionSelectQuery.addSelectColumn(Column.getColumn("CustomFunctionDetails", "NAME"));
                actionSelectQuery.addSelectColumn(Column.getColumn("CustomFunctionDetails", "APINAME"));
                actionSelectQuery.addSelectColumn(Column.getColumn("CustomFunctionDetails", "AUTHTOKEN"));
                actionSelectQuery.addSelectColumn(Column.getColumn("CustomFunctionDetails", "DELUGESCRIPT"));
                actionSelectQuery.addSelectColumn(Column.getColumn("CustomFunctionDetails", "DESCRIPTION"));
                actionSelectQuery.addSelectColumn(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("CustomFunctionDetails", "HELPDESKID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("CustomFunctionDetails", "IS_LATEST_VERSION"));
                actionSelectQuery.addSelectColumn(Column.getColumn("CustomFunctionDetails", "ISACTIVE"));
                actionSelectQuery.addSelectColumn(Column.getColumn("CustomFunctionDetails", "ISCALLBACKEXPOSED"));
                actionSelectQuery.addSelectColumn(Column.getColumn("CustomFunctionDetails", "MODULE_ID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("CustomFunctionDetails", "PARAMDETAILS"));
                actionSelectQuery.addSelectColumn(Column.getColumn("CustomFunctionDetails", "RETURNTYPE"));
                actionSelectQuery.addSelectColumn(Column.getColumn("CustomFunctionDetails", "TYPE"));
                break;
            }
            case WEBHOOK: {
                String[] wfwebhookruleactionID = {"WFRULEACTIONID"};
                Join wfwebhookruleactionIDJoin = new Join("WFAction", "WFWebhookMapping", selectQueryActionIdCol,
                        wfwebhookruleactionID, 1);
                actionSelectQuery.addJoin(wfwebhookruleactionIDJoin);

                String[] wfwebhookactionID = {"WEBHOOKACTIONID"};
                String[] serviceActionID = {"SERVICEACTIONID"};
                Join wfwebhookactionIDJoin = new Join("WFWebhookMapping", "ServiceAction",wfwebhookactionID, serviceActionID, 1);
                actionSelectQuery.addJoin(wfwebhookactionIDJoin);

                actionSelectQuery.addSelectColumn(Column.getColumn("WFWebhookMapping", "WEBHOOKACTIONID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFWebhookMapping", "WFRULEACTIONID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFWebhookMapping", "WFWebhookMappingID"));
                break;
            }
            case AIAGENT: {
                String[] aiAgentruleactionID = {"WFACTIONID"};
                Join aiAgentruleactionIDJoin = new Join("WFAction", "WFAIAgentMapping", selectQueryActionIdCol,
                        aiAgentruleactionID, 1);
                actionSelectQuery.addJoin(aiAgentruleactionIDJoin);

                actionSelectQuery.addSelectColumn(Column.getColumn("WFAIAgentMapping", "WFAIAGENTMAPPINGID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFAIAgentMapping", "WFACTIONID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFAIAgentMapping", "AIAGENTID"));
                break;
            }
            // Notification and approval share these joins because createApprovalAction first
            // builds a notification from the same WFNotificationAction and recipient tables.
            case NOTIFICATION:
            case APPROVAL_ACTION: {
                Join notificationActionJoin = new Join("WFAction", "WFNotificationAction", selectQueryActionIdCol,
                        selectQueryActionIdCol, 1);
                actionSelectQuery.addJoin(notificationActionJoin);
                String[] notificationActionIDCol = {"NOTIFICATIONACTIONID"};
                Join notifyUsersJoin = new Join("WFNotificationAction", "WF_Notify_Users", notificationActionIDCol,
                        notificationActionIDCol, 1);

                actionSelectQuery.addJoin(notifyUsersJoin);
                Join notifyPlaceHolderJoin = new Join("WFNotificationAction", "WF_Notify_PlaceHolders", notificationActionIDCol,
                        notificationActionIDCol, 1);
                actionSelectQuery.addJoin(notifyPlaceHolderJoin);
                Join notifyOrgRolesJoin = new Join("WFNotificationAction", "WF_Notify_Org_Roles", notificationActionIDCol,
                        notificationActionIDCol, 1);
                actionSelectQuery.addJoin(notifyOrgRolesJoin);

                Join notifyUserRefUdfJoin = new Join("WFNotificationAction", "WF_Notify_Additional_Fields", notificationActionIDCol,
                        notificationActionIDCol, 1);
                actionSelectQuery.addJoin(notifyUserRefUdfJoin);

                actionSelectQuery.addSelectColumn(Column.getColumn("WFNotificationAction", "ACTIONID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFNotificationAction", "MODE"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFNotificationAction", "NOTIFICATIONACTIONID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFNotificationAction", "NOTIFICATIONCONTENTID"));

                actionSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_Users", "NOTIFICATIONACTIONID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_Users", "TYPE"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_Users", "USERID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_Users", "WFNOTIFYUSERSID"));

                actionSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_PlaceHolders", "NOTIFICATIONACTIONID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_PlaceHolders", "PLACEHOLDERID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_PlaceHolders", "TYPE"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_PlaceHolders", "WFNOTIFYPLACEHOLDERSID"));

                actionSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_Org_Roles", "NOTIFICATIONACTIONID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_Org_Roles", "ORG_ROLEID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_Org_Roles", "TYPE"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_Org_Roles", "WFNOTIFYORGROLESID"));

                actionSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_Additional_Fields", "ID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_Additional_Fields", "NOTIFICATIONACTIONID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_Additional_Fields", "TYPE"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_Additional_Fields", "UDF_XPATH"));

                break;
            }
            // Fetches the WFActionSubRule rows linking this action to its sub-rule ids. The
            // sub-rules themselves are loaded separately through the subqueries in the list and
            // conditional queries.
            case SUB_RULES: {
                Join sublRuleActionJoin = new Join("WFAction", "WFActionSubRule", selectQueryActionIdCol,
                        selectQueryActionIdCol, 1);
                actionSelectQuery.addJoin(sublRuleActionJoin);
                actionSelectQuery.addSelectColumn(Column.getColumn("WFActionSubRule", "ACTIONID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFActionSubRule", "ID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFActionSubRule", "SUBRULEID"));
                break;
            }
            case SDP_ACTION: {
            		Join sdpActionJoin = new Join("WFAction", "WFSDPActionDetails", selectQueryActionIdCol,
                        selectQueryActionIdCol, 1);
                actionSelectQuery.addJoin(sdpActionJoin);
                actionSelectQuery.addSelectColumn(Column.getColumn("WFSDPActionDetails", "OPERATIONNAME"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFSDPActionDetails", "ACTIONID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFSDPActionDetails", "ADDITIONAL_DATA"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFSDPActionDetails", "APPLIES_TO_PORTAL"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFSDPActionDetails", "ID"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFSDPActionDetails", "INPUTDATA"));
                actionSelectQuery.addSelectColumn(Column.getColumn("WFSDPActionDetails", "RESULT_VARIABLE"));
                break;
            }
        }
        return actionSelectQuery;
    }
}
