/*
 * Loads a module's workflow rules from the database in two stages and turns them into cached,
 * read-only action details. fetchWorkFlowRuleListDetail returns a cached rule list, or builds one
 * through constructRuleListDetail; that list holds only each rule's id, condition and cascade
 * flags, with rules nested under groups when groups exist. Later, buildActionDetail swaps each
 * partial rule for a complete one, loaded by getWorkFlowRuleDOWithCompleteData and held in an LRU
 * cache keyed by rule id, whose actions are built by createAction and its type-specific helpers.
 * Subclasses supply the dynamic cache key and can narrow both queries through the protected hook
 * methods.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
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
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowFactory;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.FieldUpdateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.NegateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.condition.FieldCriteria;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRule;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRuleList;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base factory whose state is copied once from the execution input in the constructor; the create*
 * helpers read flowType to choose dispatcher classes and to decide whether an action is marked
 * post-DB.
 */
public abstract class WorkFlowRuleFactory implements WorkFlowFactory {

    /**
     * Per-entity configuration: gives the cache key, the list and rule detail classes, the rule
     * entity, the action dispatcher classes and the supported external return operations.
     */
    protected final WorkFlowConfig entityRuleConfig;
    /**
     * Rule type of this run; its lower-cased string form is matched against WFRule.RULE_TYPE when
     * rules are listed.
     */
    protected final WorkFlowConfig.WorkFlowType workFlowType;

    protected final String module;
    /**
     * Execution input; supplies the base entity name and the current events that filter the
     * rule-list query.
     */
    protected WorkFlowExecutionIO workFlowExecutionIO;
    /**
     * Invocation stage; PRE_DB and POST_DB change how field update, external and notification
     * actions are built.
     */
    protected WorkFlowConfig.WorkFlowInvocationType flowType;

    /**
     * All fields are read from the given input, so it must be fully populated before the factory
     * is constructed.
     */
    public WorkFlowRuleFactory(WorkFlowExecutionIO workFlowExecutionIO) {
        this.workFlowExecutionIO = workFlowExecutionIO;
        entityRuleConfig = workFlowExecutionIO.entityWorkFlowConfig;
        workFlowType = workFlowExecutionIO.workFlowType;
        flowType = workFlowExecutionIO.invocationType;
        this.module = workFlowExecutionIO.baseEntityName;
    }

    /**
     * Returns the rule list for this entity and dynamic key, reading it from the cache first and
     * building and caching it on a miss.
     */
    protected Optional<ActionDetail> fetchWorkFlowRuleListDetail() throws Exception  {
        // The instance key names the cache, and the dynamic key below picks the entry within it.
        String cacheKey = entityRuleConfig.getInstanceCacheKey();
        String dynamicCacheKey = getDynamicCacheKey();
        // Upper-casing makes keys that differ only in case share one entry; a null key is passed
        // through unchanged.
        dynamicCacheKey = dynamicCacheKey != null ? dynamicCacheKey.toUpperCase() : dynamicCacheKey;

        // A missing entry comes back empty through ofNullable, which routes control into the build
        // branch below.
        Optional<ActionDetail> workFlowRuleListDetail = Optional.ofNullable((ActionDetail)
                                                        CacheUtil.getFromCache(cacheKey, dynamicCacheKey));

        // On a miss the list is built from the database; the value is stored even when it came
        // back as null.
        if(!workFlowRuleListDetail.isPresent()) {
            ActionDetail workFlowList = constructRuleListDetail();
            workFlowRuleListDetail = Optional.ofNullable(workFlowList);

            // The WFRule and WFGroup table names are stored with the entry, since the list is
            // built from those two tables.
            List tables = new ArrayList<String>()
            {{
                add("WFRule");
                add("WFGroup");
            }};

            // Stores the newly built list under the same two keys used for the lookup, so the next
            // call for this key finds it.
            CacheUtil.addToCache(cacheKey, dynamicCacheKey, workFlowList, tables);
        }
        return workFlowRuleListDetail;
    }

    /**
     * Chooses the entry within the instance cache; a null result is passed to the cache calls as
     * it is.
     */
    protected abstract String getDynamicCacheKey()  throws Exception;

    /**
     * Builds the read-only rule list from the partial query: one sub-list per WFGroup row when
     * groups are present, otherwise a flat list of rules in query order.
     */
    @SuppressWarnings("rawtypes")
	protected WorkFlowRuleList.WorkFlowRuleListDetail constructRuleListDetail() throws Exception {
        // Fetches only the columns needed for matching; actions are loaded later, one rule at a
        // time, in buildWorkFlowRuleDetail.
        DataObject ruleListDO = getWorkFlowRuleGroupListDOWithPartialData();
        List<ActionDetail> list =new ArrayList<ActionDetail>();
        if(ruleListDO != null) {
            // When the data object holds group rows, rules are collected only through their group,
            // so a rule row whose GROUPID matches no group row is not added in this branch.
            if(ruleListDO.containsTable("WFGroup")) {
                Iterator<Row> ruleGroupRowsIter = ruleListDO.getRows("WFGroup");
                while(ruleGroupRowsIter.hasNext())
                {
                    Row ruleGroupRow = ruleGroupRowsIter.next();
                    try {
                        List<ActionDetail> workFlowRules = new ArrayList<ActionDetail>();
                        // The group id doubles as the id of the group's sub-list and as the filter
                        // that picks that group's rule rows out of the shared data object.
                        Long groupID = (Long) ruleGroupRow.get("ID");
                        WorkFlowRuleList.WorkFlowRuleListDetail workFlowRuleListDetail =
                                new WorkFlowRuleList.WorkFlowRuleListDetail(workFlowExecutionIO.baseEntityName, entityRuleConfig.getWorkFlowListClass());
                        // Records the group's id, its NAME and the table it came from on the
                        // sub-list.
                        workFlowRuleListDetail.setRuleListData(groupID, (String)ruleGroupRow.get("NAME"), "WFGroup");
                        // The rows keep the query order, so the group's rules stay sorted by
                        // WFRule.ORDERID.
                        Iterator<Row> ruleRowsIter =  ruleListDO.getRows("WFRule",
                                new Criteria(Column.getColumn("WFRule", "GROUPID"), groupID, QueryConstants.EQUAL));
                        while(ruleRowsIter.hasNext()) {
                            Row ruleRow = ruleRowsIter.next();
                            try {
                                workFlowRules.add(constructPartialRuleDetail(ruleListDO, ruleRow));
                            } catch(Exception e) {
                                // A WorkFlowException flagged to be thrown aborts the whole build;
                                // any other failure only drops this one rule, so the rest of the
                                // group still loads.
                                if (e instanceof WorkFlowException && ((WorkFlowException) e).hasExceptionToBeThrown()) {
                                    throw e;
                                }
                                WorkFlowRuleUtil.logSevereMessage(this, "Exception while constructing rule. Hence skipping rule. Rule Row : " + ruleRow);
                                e.printStackTrace();
                            }
                        }
                        // The group sub-list is added even when every rule in it failed and it
                        // holds no rules.
                        workFlowRuleListDetail.setWorkFlowRuleDetail(workFlowRules).setActionEntityName("wfgroup");
                        list.add(workFlowRuleListDetail);
                    } catch(Exception e) {
                        // Same rule one level up: a flagged WorkFlowException propagates, and any
                        // other failure drops the whole group and moves on to the next group row.
                        if (e instanceof WorkFlowException && ((WorkFlowException) e).hasExceptionToBeThrown()) {
                            throw e;
                        }
                        WorkFlowRuleUtil.logSevereMessage(this, "Exception while constructing rule group. Hence skipping rule group. Rule group Row : " + ruleGroupRow);
                        e.printStackTrace();
                    }
                }
            }else if(ruleListDO.containsTable("WFRule")) {
                // Branch taken when the data object has rule rows but no group rows; each rule
                // becomes a direct entry of the outer list.
                Iterator<Row> ruleRowsIter =  ruleListDO.getRows("WFRule");
                while(ruleRowsIter.hasNext()) {
                    Row ruleRow = ruleRowsIter.next();
                    try {
                        list.add(constructPartialRuleDetail(ruleListDO, ruleRow));
                    } catch(Exception e) {
                        // Flagged WorkFlowExceptions propagate, and other failures skip only this
                        // rule.
                        if (e instanceof WorkFlowException && ((WorkFlowException) e).hasExceptionToBeThrown()) {
                            throw e;
                        }
                        WorkFlowRuleUtil.logSevereMessage(this, "Exception while constructing rule. Hence skipping rule. Rule Row : " + ruleRow);
                        e.printStackTrace();
                    }
                }
            }
        }
        // The outer list wraps the groups or rules and is marked read-only before return, because
        // the same instance is shared through the cache.
        WorkFlowRuleList.WorkFlowRuleListDetail workFlowListDetail = new WorkFlowRuleList.WorkFlowRuleListDetail(workFlowExecutionIO.baseEntityName, entityRuleConfig.getWorkFlowListClass());
        return workFlowListDetail.setWorkFlowRuleDetail(list).setActionEntityName("wfgroup").markAsReadOnly(true);
    }

    /**
     * Runs the rule-list query: enabled rules of this module and rule type, optionally limited to
     * the current events, with their groups, ordered by group and then by rule.
     */
    protected DataObject getWorkFlowRuleGroupListDOWithPartialData() throws Exception {
          // Prepare Query
          SelectQuery ruleSelectQuery = new SelectQueryImpl(Table.getTable("WFRule"));
          // Join 1 - SDPModules
          String[] sdpModulesIDCol = {"ID"};
          String[] ruleModuleIDCol = {"MODULEID"};
          // The inner join drops rules whose MODULEID has no SDPModules row, which is what lets
          // the criteria filter on SDPModules.NAME.
          Join sdpModulesJoin = new Join("WFRule", "SDPModules", ruleModuleIDCol, sdpModulesIDCol, Join.INNER_JOIN);
          ruleSelectQuery.addJoin(sdpModulesJoin);
          // Join 2 - WFGroup
          String[] wfruleGroupIdCol = {"GROUPID"};
          String[] wfGroupIdCol = {"ID"};
          // Left join, so rules without a group still come back with null WFGroup columns.
          Join ruleGroupJoin = new Join("WFRule", "WFGroup", wfruleGroupIdCol, wfGroupIdCol, Join.LEFT_JOIN);
          ruleSelectQuery.addJoin(ruleGroupJoin);
          // Join 3 - WFRule_Event_Map
          String[] ruleDefRuleIdCol = {"RULEID"};
          // The event map and WFEvent are left-joined only so that the event criteria can test
          // WFEvent.NAME, MODULEID and PARENT_MODULEID.
          Join rule_EventMapJoin = new Join("WFRule", "WFRule_Event_Map",ruleDefRuleIdCol, ruleDefRuleIdCol, Join.LEFT_JOIN);
          ruleSelectQuery.addJoin(rule_EventMapJoin);
          // Join 4 - WFEvent
          String[] wfEventMapIDCol = {"EVENTID"};
          String[] wfEventIDCol = {"ID"};
          Join wfEventJoin = new Join("WFRule_Event_Map", "WFEvent", wfEventMapIDCol, wfEventIDCol, Join.LEFT_JOIN);
          ruleSelectQuery.addJoin(wfEventJoin);

          // Only the columns read by constructPartialRuleDetail, constructCriteriaForRuleDetail
          // and the grouping step are selected.
          ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
          ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule", "GROUPID"));
          ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule", "EXECUTE_ON_FIRST_MATCH"));
          ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule", "CRITERIAJSON"));
          ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule", "MODULEID"));
          ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule", "IS_CASCADE"));
          ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule", "CASCADE_TO_NEXT_GROUP"));
          ruleSelectQuery.addSelectColumn(Column.getColumn("WFGroup", "ID"));
          ruleSelectQuery.addSelectColumn(Column.getColumn("WFGroup", "NAME"));
          // Filters are built after the joins are in place, since they refer to SDPModules, WFRule
          // and WFEvent columns.
          ruleSelectQuery.setCriteria(getWorkFlowRuleListSelectQueryCriteria());

          // Sorting on group ORDERID first and rule ORDERID second sets the order in which groups
          // and their rules are added to the list.
          ruleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("WFGroup", "ORDERID"), true));
          ruleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("WFRule", "ORDERID"), true));

          // Subclass hook applied last, so an override sees the query with all joins, columns,
          // criteria and sorting already set.
          ruleSelectQuery = modifyWorkFlowRuleListSelectQuery(ruleSelectQuery);

          RelationalAPI.getInstance().getSelectSQL(ruleSelectQuery);

          // The rows found are returned as one data object, which constructRuleListDetail then
          // walks by table.
          DataObject workFlowRuleListDO = DataAccessUtil.getInstance().get(ruleSelectQuery);
          return workFlowRuleListDO;
    }

    /**
     * Default returns the query unchanged; an override may add to it or replace it.
     */
    protected SelectQuery modifyWorkFlowRuleListSelectQuery(SelectQuery ruleSelectQuery) throws Exception{
          return ruleSelectQuery;
    }

    /**
     * Builds the WHERE clause as module, rule type, enabled flag and optional module type, ANDed
     * with an OR over the current events.
     */
    protected Criteria getWorkFlowRuleListSelectQueryCriteria() throws Exception
    {
           // WHERE criteria
          Criteria sqCriteria = new Criteria(Column.getColumn("SDPModules", "NAME"), this.workFlowExecutionIO.baseEntityName, QueryConstants.EQUAL, false);
          // The rule type enum is lower-cased before the comparison, so RULE_TYPE values are
          // expected in lower case.
          sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("WFRule", "RULE_TYPE"), this.workFlowType.toString().toLowerCase(), QueryConstants.EQUAL, false));
          // IS_ENABLED is compared with the string "true", not a Boolean.
          sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("WFRule", "IS_ENABLED"), "true", QueryConstants.EQUAL));
          // The MODULE_TYPE filter is added only when a subclass returns a value; the default null
          // leaves it out.
          String moduleType = getModuleType();
          if(moduleType != null) {
              sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("WFRule", "MODULE_TYPE"), moduleType, QueryConstants.EQUAL, false));
          }
          // Events criteria
          Criteria eventCriteria = null;
          // An absent or empty event list adds no event filter at all, so rules for any event, or
          // none, stay eligible.
          if(this.workFlowExecutionIO.getCurrentWorkFlowEvents().isPresent() && !this.workFlowExecutionIO.getCurrentWorkFlowEvents().get().isEmpty()) {
              for(WorkFlowEvent workFlowEvent : this.workFlowExecutionIO.getCurrentWorkFlowEvents().get()) {
                   // Each event contributes one OR branch that starts with its lower-cased name.
                   Criteria tempCrit = new Criteria(Column.getColumn("WFEvent","NAME"), workFlowEvent.getWorkFlowEventAsString().toLowerCase(), QueryConstants.EQUAL, false);
                   // When present, the stack holds the event's module on top and its parent module
                   // beneath it.
                   Stack<String> eventModuleInfo = workFlowEvent.getModuleInfoForEvent();
                   if (eventModuleInfo != null) {
                       // pop consumes the stack: the top entry names the module, and the
                       // WFEvent.MODULEID must equal the ID a sub-query finds for that name in
                       // SDPModules.
                       String eventModule = eventModuleInfo.pop();
                       SelectQuery subQuery = new SelectQueryImpl(Table.getTable("SDPModules"));
                       subQuery.addSelectColumn(Column.getColumn("SDPModules", "ID"));
                       Criteria eventModuleCrit = new Criteria(Column.getColumn("SDPModules", "NAME"), eventModule, QueryConstants.EQUAL, false);
                       subQuery.setCriteria(eventModuleCrit);
                       DerivedColumn derCol = new DerivedColumn("ID", subQuery);
                       tempCrit = tempCrit.and(new Criteria(Column.getColumn("WFEvent", "MODULEID"), derCol, QueryConstants.EQUAL, false));
                       // A second entry left on the stack adds a PARENT_MODULEID match on that
                       // module's id; with only one entry the event must have a null
                       // PARENT_MODULEID.
                       if (!eventModuleInfo.isEmpty()) {
                           String eventParentModule = eventModuleInfo.pop();
                           SelectQuery parentModuleSubQuery = new SelectQueryImpl(Table.getTable("SDPModules"));
                           parentModuleSubQuery.addSelectColumn(Column.getColumn("SDPModules", "ID"));
                           Criteria eventParentModuleCrit = new Criteria(Column.getColumn("SDPModules", "NAME"), eventParentModule, QueryConstants.EQUAL, false);
                           parentModuleSubQuery.setCriteria(eventParentModuleCrit);
                           DerivedColumn derParentEventModuleCol = new DerivedColumn("ID", parentModuleSubQuery);
                           tempCrit = tempCrit.and(new Criteria(Column.getColumn("WFEvent", "PARENT_MODULEID"), derParentEventModuleCol, QueryConstants.EQUAL, false));
                       } else {
                           tempCrit = tempCrit.and(new Criteria(Column.getColumn("WFEvent", "PARENT_MODULEID"), null, QueryConstants.EQUAL));
                       }
                   }

                   // Branches are ORed together; with events A and B the result is (name a AND
                   // module terms) OR (name b AND module terms).
                   if(eventCriteria != null) {
                       eventCriteria = eventCriteria.or(tempCrit);
                  } else {
                       eventCriteria = tempCrit;
                  }
              }
          }
          // The event group is ANDed in as a whole, so the base filters still apply to every event
          // branch.
          if(eventCriteria != null) {
              sqCriteria = sqCriteria.and(eventCriteria);
          }
          return sqCriteria;
    }

    /**
     * Default adds no module-type filter; subclasses return a value to restrict MODULE_TYPE.
     */
    protected String getModuleType() throws Exception
    {
        return null;
    }

    /**
      * Partial Rule Data
      * @param ruleListDO
      * @param ruleRow
      * @return
      * @throws Exception
      */
     protected ActionDetail constructPartialRuleDetail(DataObject ruleListDO, Row ruleRow) throws Exception {
          // Builds the lightweight rule used in the cached list: id, condition, entity name and
          // cascade flags, flagged partial so buildWorkFlowRuleDetail knows to load its actions
          // later.
          Long ruleID  = (Long) ruleRow.get("RULEID");
          WorkFlowRule.WorkFlowRuleDetail wfRule = new WorkFlowRule.WorkFlowRuleDetail(workFlowExecutionIO.baseEntityName, entityRuleConfig.getWorkFlowRuleClass());
          // The condition is parsed here already, so a rule can be matched before its actions are
          // ever loaded.
          wfRule.setId(ruleID).setWorkFlowCondition(constructCriteriaForRuleDetail(ruleRow)).setActionEntityName(entityRuleConfig.getRuleEntity().getName()).setIsPartialActionData(true);
          // The first stack entry is the rule's own IS_CASCADE value.
          Boolean isCascadeRule = (Boolean) ruleRow.get("IS_CASCADE");
          wfRule.pushToCascadingStack(isCascadeRule);
          // Grouped rules push a second entry: cascade and not cascade-to-next-group; IS_CASCADE
          // true with CASCADE_TO_NEXT_GROUP false pushes true then true, and with it true pushes
          // true then false.
          if(ruleRow.get("GROUPID") != null) {
              Boolean cascadeToNextGroup = (Boolean) ruleRow.get("CASCADE_TO_NEXT_GROUP");
              wfRule.pushToCascadingStack(isCascadeRule && !cascadeToNextGroup);
          }
          return wfRule;
     }

     /**
      * Turns the rule's CRITERIAJSON into a condition, with an empty condition standing in when
      * there is no criteria or the criteria fail to load.
      */
     protected WorkFlowCondition constructCriteriaForRuleDetail(Row ruleRow) throws Exception {
          String criteriaJSONStr = (String) ruleRow.get("CRITERIAJSON");
          try {
               // A null or empty string skips parsing and falls through to the empty condition
               // created with true.
               if(criteriaJSONStr != null && !criteriaJSONStr.isEmpty()) {
                    Boolean evaluateOnFirstMatch = (Boolean) ruleRow.get("EXECUTE_ON_FIRST_MATCH");
                    // Parsing the same column again as a JSON array; malformed JSON throws and is
                    // handled by the catch below.
                    JSONArray ruleCriteria = new JSONArray(ruleRow.get("CRITERIAJSON").toString());
                    Long moduleId = (Long) ruleRow.get("MODULEID");
                    WFRuleBean ruleBean = null;
                    // A rule bean carrying the module id is built only when MODULEID is set;
                    // otherwise the validator is requested with a null bean.
                    if(moduleId != null) {
                          ruleBean = new WFRuleBean();
                          JSONObject ruleModule = new JSONObject();
                          ruleModule.put("id", moduleId);
                          ruleBean.setRuleModule(ruleModule);
                    }
                    // An empty array such as [] also falls through to the empty condition created
                    // with true.
                    if(ruleCriteria.length() > 0) {
                         // The field criteria take the first-match flag from
                         // EXECUTE_ON_FIRST_MATCH and a rule validator from the entity's
                         // validator, which is cast to DefaultEntityValidator.
                         return (new FieldCriteria(ruleCriteria, evaluateOnFirstMatch, ((DefaultEntityValidator) EntityValidatorUtil.getEntityValidatorInstance(entityRuleConfig.getRuleEntity())).getRuleValidatorInstance(entityRuleConfig.getRuleEntity(),ruleBean)));
                    }
               }
          } catch(Exception e) {
               WorkFlowRuleUtil.logSevereMessage(this, "Exception while constructing criteria for rule. Hence skipping rule. Criteria : " + criteriaJSONStr);
               e.printStackTrace();
               // On any failure the error is logged and an empty condition created with false is
               // returned, unlike the true used when there is no criteria.
               return WorkFlowCondition.getEmptyCondition(false);
          }
          // Reached when the criteria are null, empty or an empty array.
          return WorkFlowCondition.getEmptyCondition(true);
     }

     /**
      * Non-rule details come back unchanged; rules are expanded to full data, and any checked
      * failure is rethrown as a WorkFlowException created with false.
      */
     @Override
     public ActionDetail buildActionDetail(ActionDetail workFlowActionDetail) {
          try {
               if(!(workFlowActionDetail instanceof WorkFlowRule.WorkFlowRuleDetail)) {
                    return workFlowActionDetail;
               }
               return buildWorkFlowRuleDetail((WorkFlowRule.WorkFlowRuleDetail) workFlowActionDetail);
          } catch (Exception e) {
               throw new WorkFlowException(e, false, e.getMessage());
          }
    }

    /**
     * Swaps a partial rule for the complete version, taken from an LRU cache keyed by rule id or
     * loaded and then cached.
     */
    protected WorkFlowRule.WorkFlowRuleDetail buildWorkFlowRuleDetail(WorkFlowRule.WorkFlowRuleDetail workFlowRuleDetail) throws Exception {
           // Rules that already carry full data are returned as they are, so calling this twice is
           // harmless.
           if(!workFlowRuleDetail.isPartialActionData()) {
                return workFlowRuleDetail;
           }
           // The same cache name is used again in addToLRUCache below; both must match for lookups
           // to hit.
           WorkFlowRule.WorkFlowRuleDetail workFlowRuleDataFromCache = (WorkFlowRule.WorkFlowRuleDetail) CacheUtil.getFromLRUCache("WOFKFLOW_RULE_OBJECT_WFRule", workFlowRuleDetail.getId());
           if(workFlowRuleDataFromCache != null) {
                return workFlowRuleDataFromCache;
           } else {
               Long ruleID    = workFlowRuleDetail.getId();
               // Loads the rule together with all of its active actions in one query.
               DataObject wfRuleDO = getWorkFlowRuleDOWithCompleteData(ruleID);
               workFlowRuleDataFromCache = constructCompleteRuleDetail(wfRuleDO);
               // A null result, when the rule has no WFRule row in the data object, is neither
               // cached nor returned; the partial input is returned instead.
               if(workFlowRuleDataFromCache != null) {
                    workFlowRuleDataFromCache.markAsReadOnly(true);
                    List tables = new ArrayList<String>()
                  {{
                      add("WFRule");
                      add("WFAction");
                      add("CustomFunctionDetails");
                      add("WFGroup");
                 }};
                    // Stored read-only because every later lookup for this rule id gets the same
                    // instance; the four table names are stored with it.
                    CacheUtil.addToLRUCache("WOFKFLOW_RULE_OBJECT_WFRule", ruleID, workFlowRuleDataFromCache, tables);
                    return workFlowRuleDataFromCache;
               }
           }
           // Fallback when the complete load found no rule: the caller keeps working with the
           // partial rule.
           return workFlowRuleDetail;
    }

    /**
      * Complete Rule Data
      * @param ruleDO
      * @return
      * @throws Exception
      */
     protected WorkFlowRule.WorkFlowRuleDetail constructCompleteRuleDetail(DataObject ruleDO) throws Exception {
        // Builds the complete rule from the data object; it returns null when no WFRule row came
        // back, for example when the inner join on the action map or the ISACTIVE filter drops
        // every row.
        if(ruleDO.containsTable("WFRule")) {
            WorkFlowRule.WorkFlowRuleDetail wfRule = new WorkFlowRule.WorkFlowRuleDetail(workFlowExecutionIO.baseEntityName, entityRuleConfig.getWorkFlowRuleClass());
            // The query is filtered to one RULEID, so the single WFRule row is that rule.
            Row ruleRow =  ruleDO.getRow("WFRule");
            // Unlike the partial rule, this one also sets the rule NAME and is not flagged
            // partial.
            wfRule.setId((Long)ruleRow.get("RULEID")).setWorkFlowCondition(constructCriteriaForRuleDetail(ruleRow)).setActionEntityName(entityRuleConfig.getRuleEntity().getName()).setName((String)ruleRow.get("NAME"));
            Boolean isCascadeRule = (Boolean) ruleRow.get("IS_CASCADE");
            wfRule.pushToCascadingStack(isCascadeRule);
            // Same cascade stack as in constructPartialRuleDetail, so the partial and complete
            // forms of a rule agree.
            if(ruleRow.get("GROUPID") != null) {
                Boolean cascadeToNextGroup = (Boolean) ruleRow.get("CASCADE_TO_NEXT_GROUP");
                wfRule.pushToCascadingStack(isCascadeRule && !cascadeToNextGroup);
            }
            // Actions are added in the order the data object returns them, which follows the
            // WFRule_Action_Map ORDERID sort.
            if(ruleDO.containsTable("WFAction"))
            {
                Iterator<Row> actionRowsIter = ruleDO.getRows("WFAction");
                while(actionRowsIter.hasNext())
                {
                    Row actionRow  = actionRowsIter.next();
                    ActionDetail action = createAction(ruleDO,actionRow,wfRule);
                    // Unknown action types and inactive custom functions yield null and are left
                    // out of the rule.
                    if (action != null) {
                        wfRule.addAction(action);
                    }
                }
            }
            return wfRule;
        }
        // Null tells buildWorkFlowRuleDetail to keep the partial rule.
        return null;
    }

    /**
     * Runs one query that brings back the rule, its actions and every type-specific action table,
     * so the create* helpers can read their rows from the same data object.
     */
    protected DataObject getWorkFlowRuleDOWithCompleteData(Long ruleID) throws Exception {
        // Prepare Query
        SelectQuery ruleSelectQuery = new SelectQueryImpl(Table.getTable("WFRule"));
        // Join 1 - WFruleActionMap
        String[] ruleDefRuleIdCol = {"RULEID"};
        // Inner join: a rule with no action mapping returns no rows at all.
        Join rule_actionMapJoin = new Join("WFRule", "WFRule_Action_Map",ruleDefRuleIdCol, ruleDefRuleIdCol, Join.INNER_JOIN);
        ruleSelectQuery.addJoin(rule_actionMapJoin);
        // Join 2 - Action
        String[] selectQueryActionIdCol = {"ACTIONID"};
        // The left joins from WFAction to each action-type table leave columns null for the types
        // that do not apply to a given action.
        Join actionJoin = new Join("WFRule_Action_Map", "WFAction",selectQueryActionIdCol, selectQueryActionIdCol, Join.LEFT_JOIN);
        ruleSelectQuery.addJoin(actionJoin);
        // Join 3 - Negate
        Join negateActionJoin = new Join("WFAction", "WFNegateAction", selectQueryActionIdCol, selectQueryActionIdCol, Join.LEFT_JOIN);
        ruleSelectQuery.addJoin(negateActionJoin);
        // Join 4 - Field Update
        Join fieldUdpateActionJoin = new Join("WFAction", "WFFieldUpdateAction", selectQueryActionIdCol, selectQueryActionIdCol, Join.LEFT_JOIN);
        ruleSelectQuery.addJoin(fieldUdpateActionJoin);
        // Join 5 - External Action
        Join externalActionJoin = new Join("WFAction", "WFExternalAction", selectQueryActionIdCol, selectQueryActionIdCol, Join.LEFT_JOIN);
        ruleSelectQuery.addJoin(externalActionJoin);
        String[] wfRuleActionIDCol = {"WFRULEACTIONID"};
        // Custom function actions are linked by WFRuleCFMapping.WFRULEACTIONID, which is matched
        // against the action id.
        Join customFunctionActionJoin = new Join("WFAction", "WFRuleCFMapping", selectQueryActionIdCol, wfRuleActionIDCol, Join.LEFT_JOIN);
        ruleSelectQuery.addJoin(customFunctionActionJoin);
        String[] wfcustomFunctionDetID = {"CFDETAILID"};
        String[] functionID = {"FUNCTIONID"};
        // Joins the function's details so that createExternalAction can read their NAME and
        // ISACTIVE.
        Join customFunctionDetailJoin = new Join("WFRuleCFMapping", "CustomFunctionDetails", wfcustomFunctionDetID, functionID, Join.LEFT_JOIN);
        ruleSelectQuery.addJoin(customFunctionDetailJoin);
        String[] wfwebhookruleactionID = {"WFRULEACTIONID"};
        // Webhook actions are linked by WFWebhookMapping.WFRULEACTIONID and then to ServiceAction
        // through the webhook action id.
        Join wfwebhookruleactionIDJoin = new Join("WFAction", "WFWebhookMapping", selectQueryActionIdCol, wfwebhookruleactionID, Join.LEFT_JOIN);
        ruleSelectQuery.addJoin(wfwebhookruleactionIDJoin);
        String[] wfwebhookactionID = {"WEBHOOKACTIONID"};
        String[] actionID = {"SERVICEACTIONID"};
        Join wfwebhookactionIDJoin = new Join("WFWebhookMapping", "ServiceAction", wfwebhookactionID, actionID, Join.LEFT_JOIN);
        ruleSelectQuery.addJoin(wfwebhookactionIDJoin);
        // Join 6 - Notification Action
        Join notificationActionJoin = new Join("WFAction", "WFNotificationAction", selectQueryActionIdCol, selectQueryActionIdCol, Join.LEFT_JOIN);
        ruleSelectQuery.addJoin(notificationActionJoin);
        // Join 7 - Notify Users
        String[] notificationActionIDCol = {"NOTIFICATIONACTIONID"};
        Join notifyUsersJoin = new Join("WFNotificationAction", "WF_Notify_Users",notificationActionIDCol, notificationActionIDCol, Join.LEFT_JOIN);
        ruleSelectQuery.addJoin(notifyUsersJoin);
        // Join 8 - Notify Place holders users
        Join notifyPlaceHolderJoin = new Join("WFNotificationAction", "WF_Notify_PlaceHolders",notificationActionIDCol, notificationActionIDCol, Join.LEFT_JOIN);
        ruleSelectQuery.addJoin(notifyPlaceHolderJoin);
        // Join 9 - Notify Organisation Role users
        Join notifyOrgRolesJoin = new Join("WFNotificationAction", "WF_Notify_Org_Roles",notificationActionIDCol, notificationActionIDCol, Join.LEFT_JOIN);
        ruleSelectQuery.addJoin(notifyOrgRolesJoin);

        // All columns of each needed table are selected so the helpers can read any of them;
        // ServiceAction columns are not selected.
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule", "*"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFAction", "*"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFNegateAction", "*"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFFieldUpdateAction", "*"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFExternalAction", "*"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping", "*"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFWebhookMapping", "*"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("CustomFunctionDetails", "*"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFNotificationAction", "*"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_Users", "*"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_PlaceHolders", "*"));
        ruleSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_Org_Roles", "*"));

        // Filters by rule id and active actions; since WFAction is left-joined, rows where
        // WFAction has no match are removed by the ISACTIVE test as well.
        ruleSelectQuery.setCriteria(getWorkFlowRuleSelectQueryCriteria(ruleID));

        // Action map order sets the action order, and field update ORDERID sets the order of field
        // values within one action.
        ruleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("WFRule_Action_Map", "ORDERID"),true));
        ruleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("WFFieldUpdateAction", "ORDERID"),true));

        // Subclass hook, applied after all joins, columns, criteria and sorting are set.
        ruleSelectQuery = modifyWorkFlowRuleSelectQuery(ruleSelectQuery);

        RelationalAPI.getInstance().getSelectSQL(ruleSelectQuery);
        DataObject workFlowRuleListDO = DataAccessUtil.getInstance().get(ruleSelectQuery);
        return workFlowRuleListDO;
    }

    protected SelectQuery modifyWorkFlowRuleSelectQuery(SelectQuery ruleSelectQuery)  throws Exception{
        return ruleSelectQuery;
    }

    /**
     * Default WHERE clause: this rule id, and only actions with ISACTIVE true.
     */
    protected Criteria getWorkFlowRuleSelectQueryCriteria(Long ruleID) throws Exception
    {
        //WHERE criteria
        Criteria sqCriteria = new Criteria(Column.getColumn("WFRule", "RULEID"), ruleID, QueryConstants.EQUAL);
        // Inactive actions never reach createAction, so they are never built into the rule.
        sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("WFAction", "ISACTIVE"), true, QueryConstants.EQUAL));
        return sqCriteria;
    }

    /**
     * Dispatches on the action TYPE string to the matching helper; script, execute-class,
     * custom-function and webhook types all go through createExternalAction.
     */
    protected ActionDetail createAction(DataObject ruleDO, Row actionRow,WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception {
        ActionDetail actionDetail = null;
        String actionType = (String) actionRow.get("TYPE");
        Long actionID = (Long) actionRow.get("ACTIONID");
        // The TYPE string is converted to the ActionType enum, whose constant picks the branch.
        switch(WorkFlowConfig.ActionType.getValueForString(actionType)) {
            case NEGATE :
                actionDetail = createNegateAction(ruleDO, actionRow, actionID, wfRule);
                break;
            case FIELD_UPDATE :
                actionDetail = createFieldUpdateAction(ruleDO, actionRow, actionID, wfRule);
                break;
            case SCRIPT :
            case EXECUTE_CLASS :
            case CUSTOM_FUNCTION:
            case WEBHOOK:
                actionDetail = createExternalAction(ruleDO, actionRow, actionID, actionType, wfRule);
                break;
            case NOTIFICATION :
                actionDetail = createNotificationAction(ruleDO, actionRow, actionID, wfRule);
                break;
            // Any other type leaves actionDetail null, and constructCompleteRuleDetail skips it.
            default : break;
        }
        return actionDetail;
    }
    /**
     * Creates Negate Action
     * @param ruleDO
     * @param actionRow
     * @param actionID
     * @return
     */
    protected ActionDetail createNegateAction(DataObject ruleDO, Row actionRow, Long actionID,WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception{
        // Builds a negate action from the action's WFNegateAction row.
        String actionName = (String) actionRow.get("NAME");
        // Row lookup by ACTIONID in the shared data object; the negate id and reason come from
        // this row.
        Row negateActionRow = ruleDO.getRow("WFNegateAction", new Criteria(Column.getColumn("WFNegateAction", "ACTIONID"),actionID, QueryConstants.EQUAL));
        NegateActionDispatcher.NegateActionDetail negateActionDetail = new NegateActionDispatcher.NegateActionDetail(entityRuleConfig.getModule(),
                                                                                entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.NEGATE, flowType)
                                                                       );
        // The detail id is the NEGATEID, not the action id, and the COMMENTS column becomes the
        // negate reason.
        negateActionDetail.setId((Long)negateActionRow.get("NEGATEID")).setActionEntityName("wfnegateaction").setNegateReason((String)negateActionRow.get("COMMENTS")).setName(actionName);
        return negateActionDetail;
    }

    /**
     * Creates Field Update Action
     * @param ruleDO
     * @param actionRow
     * @param actionID
     * @return
     * @throws Exception
     */
    protected ActionDetail createFieldUpdateAction(DataObject ruleDO, Row actionRow, Long actionID,WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception {
        // Builds a field update action holding every field and value stored for this action.
        String actionName = (String) actionRow.get("NAME");
        // This first matching row supplies the detail id (FIELD_UPDATE_ID); the loop below reads
        // every row for the values.
        Row fieldUpdateActionRow =   ruleDO.getRow("WFFieldUpdateAction", new Criteria(Column.getColumn("WFFieldUpdateAction", "ACTIONID"),actionID, QueryConstants.EQUAL));
        FieldUpdateActionDispatcher.FieldUpdateDetail fieldUpdateActionDetail = new FieldUpdateActionDispatcher.FieldUpdateDetail(entityRuleConfig.getModule(),
                                                                                        entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.FIELD_UPDATE, flowType)
                                                                                );
        // IS_OVERRIDE is read from the WFAction row, not from the field update row.
        fieldUpdateActionDetail.setIsOverride((Boolean)actionRow.get("IS_OVERRIDE")).setId((Long)fieldUpdateActionRow.get("FIELD_UPDATE_ID")).setActionEntityName("wffieldupdateaction");
        // Each matching row adds one FIELD_NAME and FIELD_VALUE pair, in field update ORDERID
        // order.
        if(ruleDO.containsTable("WFFieldUpdateAction")) {
            Iterator<Row> fieldUpdateRows = ruleDO.getRows("WFFieldUpdateAction", new Criteria(Column.getColumn("WFFieldUpdateAction", "ACTIONID"),actionID, QueryConstants.EQUAL));
            while(fieldUpdateRows.hasNext()) {
                Row fieldUpdateRow = fieldUpdateRows.next();
                fieldUpdateActionDetail.addFieldValueToUpdate((String)fieldUpdateRow.get("FIELD_NAME"),fieldUpdateRow.get("FIELD_VALUE"));
            }
        }
        // During the POST_DB stage the action is marked as post-DB.
        if(flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB) {
            fieldUpdateActionDetail.markAsPostDBAction(true);
        }
        fieldUpdateActionDetail.setName(actionName);
        return fieldUpdateActionDetail;
    }

    /**
     * Creates External Action
     * @param ruleDO
     * @param actionRow
     * @param actionID
     * @param actionType
     * @return
     * @throws Exception
     */
    protected ActionDetail createExternalAction(DataObject ruleDO, Row actionRow, Long actionID, String actionType, WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception {
        // Builds an external action; the action type picks both the dispatcher class and which
        // mapping table supplies the action's data.
        String actionName = (String) actionRow.get("NAME");
        final WorkFlowConfig.ActionType externalActionType = WorkFlowConfig.ActionType.getValueForString(actionType);
        Class actionDispatcherClass = null;

        // The dispatcher class depends on both the action type and the invocation stage; other
        // types leave it null.
        switch(externalActionType) {
            case SCRIPT :
                actionDispatcherClass = entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.SCRIPT, flowType);
                break;
            case EXECUTE_CLASS :
                actionDispatcherClass = entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.EXECUTE_CLASS, flowType);
                break;
            case CUSTOM_FUNCTION:
                actionDispatcherClass = entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.CUSTOM_FUNCTION, flowType);
                break;
            case WEBHOOK:
                actionDispatcherClass = entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.WEBHOOK, flowType);
                break;
            default : break;
        }

        // The detail is created before the type-specific data is set, so each branch below only
        // fills in the details.
        ExternalActionDispatcher.ExternalActionDetail externalActionDetail = new ExternalActionDispatcher.ExternalActionDetail(
                                                                                entityRuleConfig.getModule(),
                                                                                externalActionType,
                                                                                actionDispatcherClass
                                                                         );
        // Script and execute-class actions take COMMAND and EXTERNAL_ACTION_ID from their
        // WFExternalAction row.
        if(externalActionType == WorkFlowConfig.ActionType.SCRIPT || externalActionType == WorkFlowConfig.ActionType.EXECUTE_CLASS) {
            Row externalActionRow =   ruleDO.getRow("WFExternalAction", new Criteria(Column.getColumn("WFExternalAction", "ACTIONID"),actionID, QueryConstants.EQUAL));
            final String externalActionCommand = (String) externalActionRow.get("COMMAND");
            final Long externalActionID = (Long)externalActionRow.get("EXTERNAL_ACTION_ID");
            switch(externalActionType) {
                case SCRIPT :
                    externalActionDetail.setScriptActionDetail(externalActionID, null, "WFExternalAction", externalActionCommand);
                    break;
                case EXECUTE_CLASS :
                    externalActionDetail.setJavaClassActionDetail(externalActionID, null, "WFExternalAction", externalActionCommand);
                    break;
                default : break;
            }

        } else if(externalActionType == WorkFlowConfig.ActionType.CUSTOM_FUNCTION) {
              // Name and ISACTIVE come from the first CustomFunctionDetails row in the data
              // object, and that name replaces the WFAction NAME.
              actionName = (String) ruleDO.getFirstValue("CustomFunctionDetails", "NAME");
              Boolean isActive = (Boolean) ruleDO.getFirstValue("CustomFunctionDetails", "ISACTIVE");
              if(!isActive) {
                  // Linked function is inactive, so the action is skipped
                  return null;
              }
              // The mapping row found by action id gives the CFDETAILID; the action id itself
              // becomes the detail id.
              Row cfActionRow =  ruleDO.getRow("WFRuleCFMapping",  new Criteria(Column.getColumn("WFRuleCFMapping", "WFRULEACTIONID"), actionID, QueryConstants.EQUAL));
              final Long customFunctionID = (Long)cfActionRow.get("CFDETAILID");
              externalActionDetail.setCustomFunctionActionDetail(actionID, null, "WFRuleCFMapping", customFunctionID);
        } else if(externalActionType == WorkFlowConfig.ActionType.WEBHOOK) {
              // For webhooks the WEBHOOKACTIONID from the mapping row is passed in, again with the
              // action id as the detail id.
              Row webhookActionRow =  ruleDO.getRow("WFWebhookMapping",  new Criteria(Column.getColumn("WFWebhookMapping", "WFRULEACTIONID"), actionID, QueryConstants.EQUAL));
              final Long customFunctionID = (Long)webhookActionRow.get("WEBHOOKACTIONID");
              externalActionDetail.setWebhookActionDetail(actionID, null, "WFWebhookMapping", customFunctionID);
        }

        // Every return operation the config supports in this stage is registered by name, mapped
        // to its dispatcher class name.
        for(WorkFlowConfig.ExternalActionReturnOperationType returnOperationType : entityRuleConfig.getSupportedExternalReturnOperations(flowType)) {
            externalActionDetail.addReturnOperationDetail(returnOperationType.name(), entityRuleConfig.getExternalActionReturnOperationDispatcherClass(returnOperationType, flowType).getName());
            // Operations with an alias are registered a second time under the alias, pointing to
            // the same dispatcher class.
            if(returnOperationType.hasAlias()) {
                externalActionDetail.addReturnOperationDetail(returnOperationType.getAlias(), entityRuleConfig.getExternalActionReturnOperationDispatcherClass(returnOperationType, flowType).getName());
            }
        }
        // During the POST_DB stage external actions are both scheduled and marked post-DB.
        if(flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB) {
            externalActionDetail.setExecuteInSchedule(true).markAsPostDBAction(true);
        }
        // Set last, so the custom function branch's name replaces the WFAction NAME.
        externalActionDetail.setName(actionName).setActionEntityName("wfexternalaction");
        return externalActionDetail;
    }

    /**
     * Creates Notification Action
     * @param ruleDO
     * @param actionRow
     * @param actionID
     * @param wfRule
     * @return
     * @throws Exception
     */
    protected ActionDetail createNotificationAction(DataObject ruleDO, Row actionRow, Long actionID, WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception {
         // Builds a notification action with its template, mode and to and cc recipients; in
         // PRE_DB the result can come back as a new post-DB rule that wraps the action.
         String actionName = (String) actionRow.get("NAME");
         Row notificationActionRow = ruleDO.getRow("WFNotificationAction", new Criteria(Column.getColumn("WFNotificationAction", "ACTIONID"),actionID, QueryConstants.EQUAL));
         WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationAction =  new WorkFlowNotificationActionDispatcher.NotificationActionDetail(entityRuleConfig.getModule(),entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.NOTIFICATION, flowType));
         Long notificationActionID = (Long)notificationActionRow.get("NOTIFICATIONACTIONID");
         Long notificationTemplateID = (Long)notificationActionRow.get("NOTIFICATIONCONTENTID");
         String notificationMode = (String)notificationActionRow.get("MODE");
         // A null or empty MODE falls back to E_MAIL.
         WorkFlowConfig.NotificationModeType modeType = (notificationMode != null && !notificationMode.isEmpty()) ? WorkFlowConfig.NotificationModeType.getValueForString(notificationMode) : WorkFlowConfig.NotificationModeType.E_MAIL;
         notificationAction.setNotificationDetails(notificationActionID, null, "WFNotificationAction",modeType,notificationTemplateID);
         // Setting 'ToUser' and 'CCUser' list
         if(ruleDO.containsTable("WF_Notify_Users")) {
              // Recipient rows are split by TYPE: "to" goes to the first list and "cc" to the
              // second, while any other TYPE is ignored.
              Iterator<Row> userList = ruleDO.getRows("WF_Notify_Users",new Criteria(Column.getColumn("WF_Notify_Users", "NOTIFICATIONACTIONID"),notificationActionID, QueryConstants.EQUAL));
              ArrayList toUserList = new ArrayList();
              ArrayList ccUserList = new ArrayList();
              while(userList.hasNext()) {
                   Row placeHolderRow = userList.next();
                    String type =(String)placeHolderRow.get("TYPE");
                   if(type.equals("to")) {
                        toUserList.add(placeHolderRow.get("USERID"));
                   } else if(type.equals("cc")){
                        ccUserList.add(placeHolderRow.get("USERID"));
                   }
              }
              // Both user lists are set, possibly empty, whenever the table is present in the data
              // object.
              notificationAction.setUserList(toUserList, ccUserList);
         }
         // Settings 'ToPlaceHolders' and 'CCPlaceHolders' list
         if(ruleDO.containsTable("WF_Notify_PlaceHolders")) {
              // Same to and cc split for placeholders, using PLACEHOLDERID.
              Iterator<Row> placeHolderRowsIter =  ruleDO.getRows("WF_Notify_PlaceHolders",new Criteria(Column.getColumn("WF_Notify_PlaceHolders", "NOTIFICATIONACTIONID"),notificationActionID, QueryConstants.EQUAL));
              ArrayList toPlaceHoldersList = new ArrayList();
              ArrayList ccPlaceHoldersList = new ArrayList();
              while(placeHolderRowsIter.hasNext()) {
                   Row placeHolderRow = placeHolderRowsIter.next();
                   String type =(String)placeHolderRow.get("TYPE");
                   if(type.equals("to")) {
                        toPlaceHoldersList.add(placeHolderRow.get("PLACEHOLDERID"));
                   } else if(type.equals("cc")) {
                        ccPlaceHoldersList.add(placeHolderRow.get("PLACEHOLDERID"));
                   }
              }
              notificationAction.setPlaceHolderList(toPlaceHoldersList, ccPlaceHoldersList);
         }
         // Setting ToOrgRoles and CCOrgRoles list
         if(ruleDO.containsTable("WF_Notify_Org_Roles")) {
              // Same to and cc split for organisation roles, using ORG_ROLEID.
              Iterator<Row> userList = ruleDO.getRows("WF_Notify_Org_Roles",new Criteria(Column.getColumn("WF_Notify_Org_Roles", "NOTIFICATIONACTIONID"),notificationActionID, QueryConstants.EQUAL));
              ArrayList toOrgRolesList = new ArrayList();
              ArrayList ccOrgRolesList = new ArrayList();
              while(userList.hasNext()) {
                   Row placeHolderRow = userList.next();
                   String type =(String)placeHolderRow.get("TYPE");
                   if(type.equals("to")) {
                        toOrgRolesList.add(placeHolderRow.get("ORG_ROLEID"));
                   } else if(type.equals("cc")) {
                        ccOrgRolesList.add(placeHolderRow.get("ORG_ROLEID"));
                   }
              }
              notificationAction.setOrgRolesList(toOrgRolesList, ccOrgRolesList);
         }

        // Notifications are always scheduled, whatever the invocation stage.
        notificationAction.setExecuteInSchedule(true).setName(actionName).setActionEntityName("wfnotificationaction");
        // Prepare new Rule with First Match condition to execute Notification in Post DB
        if(wfRule.getWorkFlowCondition() instanceof FieldCriteria) {
            // Applies only during PRE_DB when the rule's condition is a FieldCriteria.
            if(WorkFlowConfig.WorkFlowInvocationType.PRE_DB.equals(flowType)) {
                FieldCriteria fieldCriteria = (FieldCriteria) wfRule.getWorkFlowCondition();
               // If the criteria already evaluate on first match, the plain notification is
               // returned below.
               if(!fieldCriteria.isEvaluateForFirstMatch()) {
                    WorkFlowRule.WorkFlowRuleDetail wfRuleDetail = new WorkFlowRule.WorkFlowRuleDetail(workFlowExecutionIO.baseEntityName, entityRuleConfig.getWorkFlowRuleClass());
                    // The new rule gets a clone of the criteria set to first match, holds only
                    // this notification, and is marked post-DB; the clone leaves the original
                    // rule's criteria unchanged.
                    wfRuleDetail.setWorkFlowCondition(((FieldCriteria)fieldCriteria.clone()).setEvaluateForFirstMatch(true)).addAction(notificationAction).setName(actionName).markAsPostDBAction(true);
                    return wfRuleDetail;
               }
          }
       }
       // Returned for POST_DB, for first-match criteria, and for conditions that are not a
       // FieldCriteria.
       return notificationAction;
    }
}
