/*
 * Shapes integration entities for the API and counts how often a webhook-backed function is used
 * by workflow rules. For an "app_action" entity, an encrypted value is decrypted before the parent
 * transform runs. getRelatedWorkflowCount combines two counts. The first counts "custom_trigger"
 * rule actions in the request module, using getWFRuleActionQueryWithoutSelectColumns plus a count
 * column. The second counts distinct lifecycles whose transition post-rules reach the function,
 * using getRlcAfterQueryWithoutSelectColumns plus a distinct column. Both query builders resolve a
 * module name to its SDPModules ID through getModuleId and leave the select columns to the caller.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IntegrationTransformer extends EntityTransformer {

	private static Logger logger = Logger.getLogger(IntegrationTransformer.class.getName());
	public IntegrationTransformer(Entity entity) {
		super(entity);
	}


	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON,ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		// Decryption runs before super.transformEntityJSON, so the parent step sees the plain
		// value. Because && short-circuits, is_encrypted is read only for app_action entities.
		if ("app_action".equals(this.entity.getName()) && entityJSON.getBoolean("is_encrypted")){
	        entityJSON.put("value",IntegrationUtil.getInstance().getDecriptedValue(entityJSON.getString("value")));
		}
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
	}

	/**
	 * Returns an object such as {"trigger_action": 3, "rlc": 1}. The trigger count is always taken
	 * for the "request" module and the "custom_trigger" rule type, and only the lifecycle count
	 * uses the module argument.
	 */
	public static JSONObject getRelatedWorkflowCount(Long functionID, String module) throws Exception{
		JSONObject related_workflow_count=new JSONObject();
		related_workflow_count.put("trigger_action",getWFRuleActionCount(functionID, "request", "custom_trigger"));
		related_workflow_count.put("rlc",getRlcActionCount(functionID, module));
		return related_workflow_count;
	}
	
	/**
	 * Reads the SDPModules row whose NAME equals module and returns its ID. It returns null when
	 * no row matches.
	 */
	private static Long getModuleId(String module) throws Exception{
		DataObject sdpModulesDO = DataAccessUtil.getInstance().get("SDPModules", new Criteria(Column.getColumn("SDPModules", "NAME"), module, 0));
		if(!sdpModulesDO.isEmpty() && sdpModulesDO.containsTable("SDPModules")){
			return (Long)sdpModulesDO.getFirstValue("SDPModules","ID");
		}
		return null;
	}

	/**
	 * Chains WFRule to WFRule_Action_Map, WFAction and WFWebhookMapping on rule and action IDs,
	 * all with join type 2, and adds WFGroup on GROUPID only when asked. includegroupInfo is
	 * unboxed, so it must not be null. The rule-type filter is always set; the module and function
	 * filters are and-ed on only for non-null arguments.
	 */
	public static SelectQuery getWFRuleActionQueryWithoutSelectColumns(Long functionID, String module, String type,Boolean includegroupInfo) throws Exception {

		SelectQuery query = new SelectQueryImpl(Table.getTable("WFRule"));

		Join actionMap = new Join("WFRule","WFRule_Action_Map",new String[] {"RULEID"},new String[] {"RULEID"}, 2);
		query.addJoin(actionMap);
		
		Join wfActionJoin = new Join("WFRule_Action_Map","WFAction",new String[] {"ACTIONID"},new String[] {"ACTIONID"}, 2);
		query.addJoin(wfActionJoin);

		Join wfcfMapping = new Join("WFAction","WFWebhookMapping",new String[] {"ACTIONID"},new String[] {"WFRULEACTIONID"}, 2);
		query.addJoin(wfcfMapping);
		
		if (includegroupInfo) {
			Join ruleGroupJoin = new Join("WFRule","WFGroup",new String[] {"GROUPID"},new String[] {"ID"}, 2);
			query.addJoin(ruleGroupJoin);
		}
		
		Criteria criteria = new Criteria(Column.getColumn("WFRule", "RULE_TYPE"), type, 0);
		
		if (module != null) {
			Long moduleId = getModuleId(module);
			Criteria moduleCriteria = new Criteria(Column.getColumn("WFRule", "MODULEID"), moduleId, 0);
			criteria = criteria.and(moduleCriteria);
		}

		if (functionID != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("WFWebhookMapping", "WEBHOOKACTIONID"), functionID, 0));
		}
		query.setCriteria(criteria);
		return query;
	}

	/**
	 * Selects COUNT(RULEID) over the shared query. Any failure while counting is logged at SEVERE
	 * and rethrown as SDPAPIException 4004, so callers get an API error code instead of the raw
	 * exception.
	 */
	public static long getWFRuleActionCount(Long functionID, String module, String type) throws Exception {

		SelectQuery query = getWFRuleActionQueryWithoutSelectColumns(functionID, module, type,false);
		query.addSelectColumn(Column.getColumn("WFRule", "RULEID").count());

		try {
			return DButilities.getInstance().executeAndGetCountFromDB(query, 1);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SDPAPIException(4004);
		}
	}
	
	/**
	 * Walks Lifecycle, Lifecycle_Transition_Map, Transition_PostRule, WFRule, WFRule_Action_Map
	 * and WFWebhookMapping, so a lifecycle is reached only through the post-rules of its
	 * transitions. Unlike the rule-action query it has no mandatory filter: with both arguments
	 * null, no criteria is set at all.
	 */
	public static SelectQuery getRlcAfterQueryWithoutSelectColumns(Long functionID, String module) throws Exception{
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("Lifecycle"));

		Join lifeCycleJoin = new Join("Lifecycle", "Lifecycle_Transition_Map",new String[] {"LIFECYCLEID"},new String[] {"LIFECYCLEID"}, 2);
		query.addJoin(lifeCycleJoin);
		
		Join transitionJoin = new Join("Lifecycle_Transition_Map", "Transition_PostRule",new String[] {"TRANSITIONID"},new String[] {"TRANSITIONID"}, 2);
		query.addJoin(transitionJoin);
		
		Join ruleJoin = new Join("Transition_PostRule", "WFRule",new String[] {"RULEID"},new String[] {"RULEID"}, 2);
		query.addJoin(ruleJoin);
		
		Join ruleActionJoin = new Join("WFRule","WFRule_Action_Map",new String[] {"RULEID"},new String[] {"RULEID"}, 2);
		query.addJoin(ruleActionJoin);
		
		Join ruleCFJoin = new Join("WFRule_Action_Map","WFWebhookMapping",new String[] {"ACTIONID"},new String[] {"WFRULEACTIONID"}, 2);
		query.addJoin(ruleCFJoin);
		
		// criteria starts as null so that whichever filter applies first creates it, and the
		// function filter is and-ed onto it when both apply.
		Criteria criteria =null;
		
		if(module != null) {
			Long moduleID = getModuleId(module);
			criteria = new Criteria(Column.getColumn("Lifecycle", "MODULEID"), moduleID, 0,false);
		}
		
		if (functionID != null) {
			if(criteria != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("WFWebhookMapping", "WEBHOOKACTIONID"), functionID, 0));
			}else {
				criteria = new Criteria(Column.getColumn("WFWebhookMapping", "WEBHOOKACTIONID"), functionID, 0);
			}
		}
		
		if(criteria!=null) {
			query.setCriteria(criteria);
		}
		
		return query;
	}
	
	public static long getRlcActionCount(Long functionID, String module) throws Exception{
		
		ArrayList<Long> lifeCycleID = new ArrayList<>();
		long count = 0;
		SelectQuery rlcAfterActionQuery = getRlcAfterQueryWithoutSelectColumns(functionID, module);
		// Selecting LIFECYCLEID as distinct makes a lifecycle count once even when several of its
		// transitions or actions match.
		rlcAfterActionQuery.addSelectColumn(Column.getColumn("Lifecycle", "LIFECYCLEID").distinct());
		
		// The result is the model's total record count; for example, two distinct lifecycles give
		// 2. It stays 0 when no model is returned, and the IDs are read row by row up to that
		// count.
		CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(rlcAfterActionQuery);
		if(model!=null) {
			count = model.getTotalRecordsCount();
			for (int i = 0; i < count; i++) {
				lifeCycleID.add((Long) model.getValueAt(i, 0));
			}
		}
		
		return count;
	}
}
