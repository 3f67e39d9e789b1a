package com.calvodex.sdpod.v3api.workflow.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Each query is limited to the module in the module field, through getModuleId(module); module
 * starts out empty.
 */
public class WorkFlowRuleUtil {
    protected String module = "";

    /**
     * Returns workflow id to name for workflows in this module that use the field, or null if the
     * field name is null or nothing matches. actionIds and ruleIds must not be null, but may be
     * empty.
     */
    public HashMap<Long, String> getWorkFlowsHavingField(String fieldApiName, ArrayList<Long> actionIds, ArrayList<Long> ruleIds) throws Exception {
        if(fieldApiName != null) {
            SelectQueryImpl flowSql = new SelectQueryImpl(Table.getTable("Flow_Builder"));
            flowSql.addSelectColumn(Column.getColumn("Flow_Builder", "ID"));
            flowSql.addSelectColumn(Column.getColumn("Flow_Builder", "NAME"));

            Join flowStatementJoin = new Join("Flow_Builder", "Flow_Statement", new String[]{"ID"}, new String[]{"WORKFLOWID"}, 1);
            flowSql.addJoin(flowStatementJoin);
            flowStatementJoin = new Join("Flow_Statement", "Flow_Statement_Attribute", new String[]{"STATEMENTID"}, new String[]{"STATEMENTID"}, 1);
            flowSql.addJoin(flowStatementJoin);
            flowSql.addSelectColumn(Column.getColumn("Flow_Statement", "STATEMENTID"));

            Join flowStatementTypeJoin = new Join("Flow_Statement", "Flow_Statement_Type", new String[]{"STATEMENTTYPEID"}, new String[]{"STATEMENTTYPEID"}, 2);
            flowSql.addJoin(flowStatementTypeJoin);
            flowSql.addSelectColumn(Column.getColumn("Flow_Statement_Type", "STATEMENTTYPEID"));
            flowSql.addSelectColumn(Column.getColumn("Flow_Statement_Type", "NAME"));

            // The module filter wraps the whole criteria, so a statement, transition or
            // state-field match never brings in a workflow of another module.
            Long moduleId = getModuleId(module);
            Criteria moduleCriteria = new Criteria(Column.getColumn("Flow_Builder", "MODULEID"),moduleId,0);

            Criteria statementCrit = new Criteria(Column.getColumn("Flow_Statement", "ISDELETED"), false, 0);

            Criteria statementAttrCrit = new Criteria(Column.getColumn("Flow_Statement_Attribute", "ATTRIBUTE_KEY"),"criteria",0);
            // Only what follows the field name is checked: a closing quote for a bare key, or a
            // dot for a sub-field path. For "status" this matches both status" and status.name.
            Criteria stCriteriaAttr = new Criteria(Column.getColumn("Flow_Statement_Attribute","ATTRIBUTE_VALUE"), "*"+fieldApiName+"\"*", 2);
            stCriteriaAttr = stCriteriaAttr.or(new Criteria(Column.getColumn("Flow_Statement_Attribute","ATTRIBUTE_VALUE"), "*"+fieldApiName+".*", 2));
            statementAttrCrit = statementAttrCrit.and(stCriteriaAttr);

            // Statements whose "field" attribute equals the name exactly also count, with no
            // wildcards.
            Criteria switchCrit = new Criteria(Column.getColumn("Flow_Statement_Attribute", "ATTRIBUTE_KEY"),"field",0);
            switchCrit = switchCrit.and(new Criteria(Column.getColumn("Flow_Statement_Attribute", "ATTRIBUTE_VALUE"),fieldApiName, 0));
            statementAttrCrit = statementAttrCrit.or(switchCrit);

            // A statement that runs one of the given actions counts even when its attributes never
            // name the field. An empty list adds no term.
            if(!actionIds.isEmpty()) {
                Criteria actionCrit = new Criteria(Column.getColumn("Flow_Statement", "ACTIONID"),actionIds.toArray(new Long[actionIds.size()]),8);
                statementAttrCrit = statementAttrCrit.or(actionCrit);
            }

            // Deleted statements stay out, even when their action id or attributes match.
            statementCrit = statementCrit.and(statementAttrCrit);

            Join connectorJoin = new Join("Flow_Builder", "Flow_Statement_Connector", new String[]{"ID"}, new String[]{"WORKFLOWID"}, 1);
            flowSql.addJoin(connectorJoin);
            flowSql.addSelectColumn(Column.getColumn("Flow_Statement_Connector", "CONNECTORID"));
            flowSql.addSelectColumn(Column.getColumn("Flow_Statement_Connector", "TRANSITIONID"));

            SelectQueryImpl transitionSQL = new SelectQueryImpl(Table.getTable("Transition"));
            transitionSQL.addSelectColumn(Column.getColumn("Transition","TRANSITIONID"));

            Join mandateFieldsJoin = new Join("Transition", "Transition_Mandatefields", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, 1);
            transitionSQL.addJoin(mandateFieldsJoin);

            Join beforeJoin = new Join("Transition", "Transition_BeforeRule", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, 1);
            transitionSQL.addJoin(beforeJoin);

            Join scopeJoin = new Join("Transition", "Transition_UserReferField_Scope", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, 1);
            transitionSQL.addJoin(scopeJoin);

            Join scopeColumnJoin = new Join("Transition_UserReferField_Scope", "ColumnAliases", new String[]{"USER_REFER_FIELD_ID"}, new String[]{"COLUMNALIASESID"}, 1);
            transitionSQL.addJoin(scopeColumnJoin);

            // Here the name is quoted on both sides, so only the whole listed name matches, as a
            // mandatory or an optional field.
            Criteria mandatoryFieldsCriteria = new Criteria(Column.getColumn("Transition_Mandatefields", "MANDATORY_FIELDS"), "*\"" + fieldApiName + "\"*", 2);
            mandatoryFieldsCriteria = mandatoryFieldsCriteria.or(new Criteria(Column.getColumn("Transition_Mandatefields", "OPTIONAL_FIELDS"), "*\"" + fieldApiName + "\"*", 2));

            // Scope fields are stored by their API name without any prefix. "udf_fields.txt_a"
            // gives "txt_a". With no dot, indexOf is -1 and the whole name is used.
            Criteria scopeField = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), fieldApiName.substring(fieldApiName.indexOf(".") + 1), 0);
            Criteria beforeRuleCriteria = new Criteria(Column.getColumn("Transition_BeforeRule", "CRITERIA"), "*\"" + fieldApiName + "\"*", 2);
            beforeRuleCriteria = beforeRuleCriteria.or(new Criteria(Column.getColumn("Transition_BeforeRule", "CRITERIA"), "*\"" + fieldApiName + ".*", 2));

            // A transition matches through its mandatory or optional fields, its user scope field,
            // or its before-rule criteria.
            Criteria transitionDerivedCriteria = (mandatoryFieldsCriteria.or(scopeField)).or(beforeRuleCriteria);

            // The pre-rule and post-rule tables are joined only when there are rule ids to look
            // for.
            if(ruleIds.size()>0) {
                Join duringRuleJoin = new Join("Transition", "Transition_PreRule", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, 1);
                transitionSQL.addJoin(duringRuleJoin);
                Join afterRuleJoin = new Join("Transition", "Transition_PostRule", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, 1);
                transitionSQL.addJoin(afterRuleJoin);

                Criteria ruleCrit = new Criteria(Column.getColumn("Transition_PreRule", "RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), 8);
                ruleCrit = ruleCrit.or(new Criteria(Column.getColumn("Transition_PostRule", "RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), 8));
                transitionDerivedCriteria = transitionDerivedCriteria.or(ruleCrit);
            }
            transitionSQL.setCriteria(transitionDerivedCriteria);
            Column transDerivedColumn = new DerivedColumn("Transition", transitionSQL);
            // Connectors count only if not deleted and their transition is among those chosen by
            // the subquery.
            Criteria transitionCriteria = new Criteria(Column.getColumn("Flow_Statement_Connector", "TRANSITIONID"),transDerivedColumn,8).and(new Criteria(Column.getColumn("Flow_Statement_Connector", "ISDELETED"), false, 0));
            // A workflow whose state field is this field counts even with no statement or
            // transition match.
            Criteria stateFieldCrit=new Criteria(Column.getColumn("Flow_Builder","STATE_FIELD_API_KEY"),fieldApiName,0);
            Criteria activeCriteria = moduleCriteria.and(statementCrit.or(transitionCriteria).or(stateFieldCrit));
            flowSql.setCriteria(activeCriteria);
            DataObject flowDO = DataAccessUtil.getInstance().get(flowSql);
            if(flowDO!=null && flowDO.containsTable("Flow_Builder")){
                HashMap<Long, String> flowNames = new HashMap<>();
                Iterator lcRows = flowDO.getRows("Flow_Builder");
                while(lcRows.hasNext()) {
                    Row lc = (Row) lcRows.next();
                    // Keyed by ID, so a workflow repeated across joined rows appears once.
                    flowNames.put(lc.getLong("ID"),lc.get("NAME").toString());
                }
                return flowNames;
            }
        }
        return null;
    }


    /**
     * Returns RULE_TYPE mapped to rule id and name. The map is never null; it is empty when the
     * field name is null or nothing matches. actionIds must not be null.
     */
    public HashMap<String, HashMap<Long,String>> getRulesUsingThisField(String fieldApiName, ArrayList<Long> actionIds) throws Exception{
        HashMap<String, HashMap<Long,String>> fieldUsageMap = new HashMap<>();
        if(fieldApiName != null) {
            SelectQueryImpl ruleSql = new SelectQueryImpl(Table.getTable("WFRule"));
            ruleSql.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
            ruleSql.addSelectColumn(Column.getColumn("WFRule", "NAME"));
            ruleSql.addSelectColumn(Column.getColumn("WFRule", "RULE_TYPE"));
            Join join1 = new Join("WFRule", "WFRule_Action_Map", new String[]{"RULEID"},new String[]{"RULEID"}, 1);
            ruleSql.addJoin(join1);
            ruleSql.addSelectColumn(Column.getColumn("WFRule_Action_Map", "ACTIONID"));

            Long requestId = getModuleId(module);
            // Rules of extended modules count as well, when getExtendedModulesForWF gives any.
            Long[] extModules = getExtendedModulesForWF();
            Criteria ruleModCrit = new Criteria(Column.getColumn("WFRule", "MODULEID"), requestId,
                    0);
            if (extModules != null) {
                ruleModCrit = ruleModCrit.or(new Criteria(Column.getColumn("WFRule","EXTENDED_MODULEID"), extModules, 8));
            }
            // Sub-rules are left out here; getWFActionsUsingThisField finds them through the
            // action that holds them.
            ruleModCrit = ruleModCrit.and(new Criteria(Column.getColumn("WFRule","IS_SUBRULE"),false, 0));
            Criteria usageCrit = new Criteria(Column.getColumn("WFRule","CRITERIAJSON"), "*"+fieldApiName+"\"*", 2);
            usageCrit= usageCrit.or(new Criteria(Column.getColumn("WFRule","CRITERIAJSON"), "*"+fieldApiName+".*", 2));
            // A rule that runs one of the given actions counts even when its criteria never name
            // the field.
            if(!actionIds.isEmpty()){
                Criteria ruleActionCrit = new Criteria(Column.getColumn("WFRule_Action_Map","ACTIONID"),actionIds.toArray(new Long[actionIds.size()]),8);
                usageCrit= usageCrit.or(ruleActionCrit);
            }
            Criteria criteria = ruleModCrit.and(usageCrit);
            ruleSql.setCriteria(criteria);
            DataObject ruleDO = DataAccessUtil.getInstance().get(ruleSql);

            if(ruleDO != null && ruleDO.containsTable("WFRule")) {
                Iterator ruleRows = ruleDO.getRows("WFRule");

                while(ruleRows.hasNext()) {
                    Row rule = (Row) ruleRows.next();
                    String rule_type = rule.getString("RULE_TYPE");
                    Long ruleId = rule.getLong("RULEID");
                    String ruleName = rule.getString("NAME");
                    // Rules are grouped by type; a second rule of the same type joins the existing
                    // inner map.
                    if(fieldUsageMap.containsKey(rule_type)){
                        HashMap<Long,String> ruleMap = fieldUsageMap.get(rule_type);
                        ruleMap.put(ruleId,ruleName);
                        fieldUsageMap.put(rule_type, ruleMap);
                    }
                    else{
                        HashMap<Long,String> ruleMap = new HashMap<>();
                        ruleMap.put(ruleId,ruleName);
                        fieldUsageMap.put(rule_type,ruleMap);
                    }
                }
            }
        }
        return fieldUsageMap;
    }

    /**
     * Returns "reusable" and "nonreusable" maps of action id to (TYPE, NAME). Both keys are
     * present whenever the field name is not null. With a null name the result is empty.
     */
    public HashMap<String,HashMap<Long, Pair<String,String>>> getWFActionsUsingThisField(String fieldApiName) throws Exception {
        HashMap<String, HashMap<Long,Pair<String,String>>> fieldUsageMap = new HashMap<>();
        if(fieldApiName != null){
            SelectQueryImpl actionSql = new SelectQueryImpl(Table.getTable("WFAction"));
            actionSql.addSelectColumn(Column.getColumn("WFAction", "ACTIONID"));
            actionSql.addSelectColumn(Column.getColumn("WFAction", "TYPE"));
            actionSql.addSelectColumn(Column.getColumn("WFAction", "NAME"));
            actionSql.addSelectColumn(Column.getColumn("WFAction", "IS_REUSABLE"));
            Join join1 = new Join("WFAction", "WFFieldUpdateAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
            actionSql.addJoin(join1);
            join1 = new Join("WFAction", "WFNotificationAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
            actionSql.addJoin(join1);
            join1 = new Join("WFNotificationAction", "WF_Notify_Additional_Fields", new String[]{"NOTIFICATIONACTIONID"}, new String[]{"NOTIFICATIONACTIONID"}, 1);
            actionSql.addJoin(join1);
            join1 = new Join("WFAction", "WFSDPActionDetails", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
            actionSql.addJoin(join1);

            Long moduleId = getModuleId(module);
            Long[] extModules = getExtendedModulesForWF();
            Criteria moduleCrit = new Criteria(Column.getColumn("WFAction", "MODULEID"), moduleId, 0);
            if (extModules != null) {
                moduleCrit = moduleCrit.or(new Criteria(Column.getColumn("WFAction", "EXTENDED_MODULEID"), extModules,
                        8));
            }

            Criteria fieldUpdateCriteria = new Criteria(Column.getColumn("WFFieldUpdateAction", "FIELD_NAME"), fieldApiName, 0);
            Criteria userRefFieldsCriteria = new Criteria(Column.getColumn("WF_Notify_Additional_Fields", "UDF_XPATH"), "*" + fieldApiName + "*", 2);
            // In INPUTDATA the field name may end with a closing brace or a closing quote; both
            // forms are matched.
            Criteria sdpActionFieldCriteria = new Criteria(Column.getColumn("WFSDPActionDetails", "INPUTDATA"), "*" + fieldApiName + "}*", 2);
            Criteria sdpActionRefFieldCriteria = new Criteria(Column.getColumn("WFSDPActionDetails", "INPUTDATA"), "*" + fieldApiName + "\"*", 2);
            Criteria usageCriteria = fieldUpdateCriteria.or(userRefFieldsCriteria).or(sdpActionFieldCriteria).or(sdpActionRefFieldCriteria);
            // Actions whose operation name contains "add_" plus this module match on INPUTDATA
            // alone. This term is OR-ed outside the module filter, so actions of other modules
            // that add a record here are found too.
            Criteria usageInOtherModuleCrit = new Criteria(Column.getColumn("WFSDPActionDetails", "OPERATIONNAME"), "add_" + module, 2).and(sdpActionFieldCriteria.or(sdpActionRefFieldCriteria));

            //addding reference field criteria
            Entity moduleEntity = Entity.getByName(module);
            Field field=APIFrameworkUtil.getFieldForXPath(moduleEntity,fieldApiName);
            // For a stand-alone reference field with no add-ref entity, any action whose operation
            // name contains "add_" plus the referenced entity counts as using the field.
            if(field!=null && field.isStandaloneCRUD() && field.getAddRefEntity()==null){
                String refEntityName = field.getRefEntityName();
                String operationName = "add_"+refEntityName;
                usageCriteria = usageCriteria.or(new Criteria(Column.getColumn("WFSDPActionDetails", "OPERATIONNAME"),operationName,2));
                //approval levels are also matched through approval actions
                if("approval_level".equals(refEntityName)){
                    usageCriteria = usageCriteria.or(new Criteria(Column.getColumn("WFAction", "TYPE"), "approval_action", 2));
                }
            }


            Criteria mainCriteria = moduleCrit.and(usageCriteria);
            // Module-scoped matches OR matches from other modules; see usageInOtherModuleCrit.
            actionSql.setCriteria(mainCriteria.or(usageInOtherModuleCrit));

            DataObject actionDO = DataAccessUtil.getInstance().get(actionSql);
            HashMap<Long,Pair<String,String>> reusableActionMap = new HashMap<>();
            HashMap<Long,Pair<String,String>> nonReusableActionMap = new HashMap<>();

            if (actionDO != null && actionDO.containsTable("WFAction")) {
                Iterator actionRows = actionDO.getRows("WFAction");
                while (actionRows.hasNext()) {
                    Row actionRow = (Row) actionRows.next();
                    Long actionId = actionRow.getLong("ACTIONID");
                    String actionName = actionRow.getString("NAME");
                    String actionType = actionRow.getString("TYPE");
                    Boolean is_reusable = actionRow.getBoolean("IS_REUSABLE");
                    // IS_REUSABLE sorts each action into one of the two result maps.
                    if (is_reusable) {
                        reusableActionMap.put(actionId, Pair.of(actionType,actionName));
                    } else {
                        nonReusableActionMap.put(actionId, Pair.of(actionType,actionName));
                    }
                }
            }
            // This must run after the first query, because its criteria use the non-reusable
            // action ids found above. Only MODULEID is checked here, not extended modules.
            SelectQueryImpl subRuleSql = new SelectQueryImpl(Table.getTable("WFAction"));
            subRuleSql.addSelectColumn(Column.getColumn("WFAction", "ACTIONID"));
            subRuleSql.addSelectColumn(Column.getColumn("WFAction", "NAME"));
            subRuleSql.addSelectColumn(Column.getColumn("WFAction", "TYPE"));
            Join join2 = new Join("WFAction", "WFActionSubRule", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
            subRuleSql.addJoin(join2);
            subRuleSql.addSelectColumn(Column.getColumn("WFActionSubRule", "ID"));

            join2 = new Join("WFActionSubRule", "WFRule", new String[]{"SUBRULEID"}, new String[]{"RULEID"}, 1);
            subRuleSql.addJoin(join2);
            subRuleSql.addSelectColumn(Column.getColumn("WFRule", "RULEID"));

            join2 = new Join("WFRule", "WFRule_Action_Map", new String[]{"RULEID"}, new String[]{"RULEID"}, 1);
            subRuleSql.addJoin(join2);
            subRuleSql.addSelectColumn(Column.getColumn("WFRule_Action_Map", "MAPID"));
            subRuleSql.addSelectColumn(Column.getColumn("WFRule_Action_Map", "ACTIONID"));

            Criteria subRuleModuleCrit = new Criteria(Column.getColumn("WFRule", "MODULEID"), moduleId, 0);
            Criteria subRuleUsageCriteria = new Criteria(Column.getColumn("WFRule", "CRITERIAJSON"), "*" + fieldApiName + "\"*", 2);
            subRuleUsageCriteria = subRuleUsageCriteria.or(new Criteria(Column.getColumn("WFRule", "CRITERIAJSON"), "*" + fieldApiName + ".*", 2));
            // A sub-rule counts if its criteria name the field or it runs a non-reusable action
            // found above.
            if(!nonReusableActionMap.isEmpty()){
                subRuleUsageCriteria = subRuleUsageCriteria.or(new Criteria(Column.getColumn("WFRule_Action_Map", "ACTIONID"),nonReusableActionMap.keySet().toArray(new Long[nonReusableActionMap.size()]),8));
            }
            Criteria subCriteria = subRuleModuleCrit.and(subRuleUsageCriteria);
            subRuleSql.setCriteria(subCriteria);
            DataObject subRulesDO = DataAccessUtil.getInstance().get(subRuleSql);
            if (subRulesDO != null && subRulesDO.containsTable("WFAction")) {
                Iterator actionRows = subRulesDO.getRows("WFAction");
                while (actionRows.hasNext()) {
                    Row actionRow = (Row) actionRows.next();
                    Long actionId = actionRow.getLong("ACTIONID");
                    String actionName = actionRow.getString("NAME");
                    String actionType = actionRow.getString("TYPE");
                    // a child action of a sub rule is listed through its parent sub rule action instead
                    if(!nonReusableActionMap.isEmpty() && !nonReusableActionMap.containsKey(actionId)){
                        // One child action id is read from the rows already fetched, for this
                        // parent action.
                        Object childActionId = subRulesDO.getValue("WFRule_Action_Map","ACTIONID" , new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionId, 0));
                        if(childActionId != null && nonReusableActionMap.containsKey(Long.valueOf(childActionId.toString()))){
                            nonReusableActionMap.remove(Long.valueOf(childActionId.toString()));
                        }
                    }
                    // The action that holds the sub-rule is always listed as non-reusable, even
                    // when IS_REUSABLE said otherwise in the first query.
                    nonReusableActionMap.put(actionId, Pair.of(actionType,actionName));
                }
            }

            // Both keys are set even when their maps are empty.
            fieldUsageMap.put("reusable", reusableActionMap);
            fieldUsageMap.put("nonreusable", nonReusableActionMap);
        }
        return fieldUsageMap;
    }
}
