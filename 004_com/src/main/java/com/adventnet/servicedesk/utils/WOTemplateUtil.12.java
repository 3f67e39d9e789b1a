package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil {
	
	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
	
	public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String module, Long serviceCategoryId, ArrayList fieldIds) {
		
	}

	/**
	 * Builds the RuleFormField names for the removed fields and hands them on; any failure is
	 * logged and swallowed.
	 */
	public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String module, Long serviceCategoryId, ArrayList fieldIds, String tableName) { // No I18N
		try {
			ArrayList fieldNames = new ArrayList();
			// Category 0 or CHANGE module passes field ids through unchanged, otherwise each id is
			// prefixed with the table name, e.g. tableName "T" and id 12 give "T_12".
			if((serviceCategoryId != null && (serviceCategoryId == 0)) || module.equals("CHANGE")) {
				fieldNames = fieldIds;
			} else {
				Iterator fieldIter = fieldIds.iterator();
				while(fieldIter.hasNext()) {
					String field = tableName + "_"+fieldIter.next();	// No I18N
					fieldNames.add(field);
				}
			}
			deleteRuleDetailsForRemovedFieldFromAllTemplates(module, serviceCategoryId, fieldNames);
		} catch(Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}
	
	/**
	 * Limits the cleanup to rules of the module, further narrowed to rules mapped to catalog
	 * templates of the given parent service when serviceCategoryId is non-null. When no such
	 * template exists, the module-wide criteria is kept.
	 */
	public void deleteRuleDetailsForRemovedFieldFromAllTemplates(String module, Long serviceCategoryId, ArrayList fieldIds){
		Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RuleData","MODULE"),module,QueryConstants.EQUAL);
		try {
			if (serviceCategoryId != null) {
				Criteria templatesCrit = new Criteria (Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceCategoryId, QueryConstants.EQUAL).and(new Criteria (Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
				Vector templateIds = DBUtilities.getInstance().getResultVector("RequestTemplate_List", templatesCrit, "TEMPLATEID");
				if (!templateIds.isEmpty()) {
					Criteria	ruleRowCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"), templateIds.toArray(), QueryConstants.IN);
					if (ruleRowCrit != null) {
						findTemplateRulesCrit = findTemplateRulesCrit.and(ruleRowCrit);
					}
				}
			}
			deleteRuleDetailsForRemovedFieldsForRule(findTemplateRulesCrit, fieldIds);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	
	/**
	 * Removes rule parts that refer to the removed fields, then deletes whole rules left with no
	 * criteria and no field-bearing actions. Returns at once on an empty list.
	 */
	public void deleteRuleDetailsForRemovedFieldsForRule(Criteria findTemplateRulesCrit,ArrayList fieldIds) {
		if(fieldIds.size() == 0){
			return;
		}
		try{
			ArrayList criteriaRowIds = new ArrayList();
			ArrayList actionFieldRowIds = new ArrayList();
			ArrayList actionRowIds = new ArrayList();
			ArrayList ruleRowIds = new ArrayList();
			
			Criteria	fieldFormCrit = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldIds.toArray(), QueryConstants.IN, Boolean.TRUE);
			
			Vector fieldIdVec = DBUtilities.getInstance().getResultVector("RuleFormField", fieldFormCrit, "FIELDID");
			
			Criteria	ruleFieldCrit   = getFieldsCriteria(fieldIdVec, "RuleData");
			Criteria	actionFieldCrit = getFieldsCriteria(fieldIdVec, "RuleActionFieldsMap");
			Criteria	criteriaFieldCrit = getFieldsCriteria(fieldIdVec, "RuleCriteriaMap");
			
			// With no RuleData criteria for the fields, nothing is read or deleted.
			if(ruleFieldCrit != null) {
				DataObject templateRulesDO = getRulesDO(findTemplateRulesCrit);
				
				// Ids are gathered before the rows are removed from templateRulesDO below, since
				// the removed rows can no longer be read from it.
				Iterator criteriaFieldRows = templateRulesDO.getRows("RuleCriteriaMap",criteriaFieldCrit);
				while(criteriaFieldRows.hasNext()){
					Row criteriaRow = (Row)criteriaFieldRows.next();
					criteriaRowIds.add(criteriaRow.get("RULECRITERIAID"));
				}
				
				Iterator actionFieldRows = templateRulesDO.getRows("RuleActionFieldsMap",actionFieldCrit);
				while(actionFieldRows.hasNext()){
					Row actionFieldRow = (Row)actionFieldRows.next();
					actionFieldRowIds.add(actionFieldRow.get("RULEACTIONFIELDSMAPID"));
				}
				
				Iterator ruleFieldRows = templateRulesDO.getRows("RuleData",ruleFieldCrit);
				while(ruleFieldRows.hasNext()){
					Row ruleRow = (Row)ruleFieldRows.next();
					ruleRowIds.add(ruleRow.get("RULEID"));
				}
				
				// Logs once per directly affected rule, each entry carrying the whole id list
				// gathered so far. A template id of -1 is passed to the log for these rules.
				Iterator onChangeEventTypeRows = templateRulesDO.getRows("RuleData",ruleFieldCrit);
				while(onChangeEventTypeRows.hasNext()){
					Row ruleRow = (Row)onChangeEventTypeRows.next();
					String ruleName = (String)ruleRow.get("RULENAME");
					String module = (String)ruleRow.get("MODULE");
					Long noTemplateId = -1L;
					populateFieldFormRuleSystemLog(module,noTemplateId,"Rule deleted",2,3,"due to field on which rule is applied is deleted from template",ruleName, new JSONObject().put("ruleIds", ruleRowIds)); // No I18N
				}
				
				// Removing these rows from templateRulesDO first lets the scan below see each
				// remaining rule without the dropped criteria and action fields.
				templateRulesDO.deleteRows("RuleCriteriaMap",criteriaFieldCrit);
				templateRulesDO.deleteRows("RuleActionFieldsMap",actionFieldCrit);
				templateRulesDO.deleteRows("RuleData",ruleFieldCrit);
					
				Iterator templateRules = templateRulesDO.getRows("RuleData");
					
				while(templateRules.hasNext()){
					Row templateRuleRow = (Row)templateRules.next();
					Long ruleId = (Long)templateRuleRow.get("RULEID");
					String module = (String)templateRuleRow.get("MODULE");
					String ruleName = (String)templateRuleRow.get("RULENAME");
					boolean noActions = false;
					boolean noCriterias = false;
					
					Criteria findRuleCriterias = new Criteria(Column.getColumn("RuleCriteriaMap","RULEID"),ruleId,QueryConstants.EQUAL);
					Iterator ruleCriterias = templateRulesDO.getRows("RuleCriteriaMap",findRuleCriterias);
					if(!ruleCriterias.hasNext()){
						noCriterias = true;
					}
					
					Criteria findRuleActionsCrit = new Criteria(Column.getColumn("RuleActionsMap","RULEID"),ruleId,QueryConstants.EQUAL);
					Iterator ruleActions = templateRulesDO.getRows("RuleActionsMap",findRuleActionsCrit);
					int totalActionCnt = 0;
					int removedActionCnt = 0;
					while(ruleActions.hasNext()){
						Row ruleAction = (Row)ruleActions.next();
						Long ruleTypeId = (Long)ruleAction.get("RULEACTIONTYPEID");
						Long ruleActionId = (Long)ruleAction.get("RULEACTIONID");
						totalActionCnt++;
						// Actions of type 7 are never checked for fields and never count as
						// removed, so a rule holding one keeps noActions false and survives.
						if(!ruleTypeId.equals(7L)){
							Criteria findActionFieldsCrit = new Criteria(Column.getColumn("RuleActionFieldsMap","RULEACTIONID"),ruleActionId,QueryConstants.EQUAL);
							Iterator actionFields = templateRulesDO.getRows("RuleActionFieldsMap",findActionFieldsCrit);	
							// An action left without fields is queued for deletion even when its
							// rule is kept.
							if(!actionFields.hasNext()){
								removedActionCnt++;
								actionRowIds.add(ruleActionId);
							}
						}
					}
					
					// A rule with no actions at all gives 0 == 0 and counts as having none. With 3
					// actions, one of type 7 and two emptied, 2 of 3 are removed and the rule
					// stays.
					if(totalActionCnt == removedActionCnt){
						noActions = true;
					}
					
					// A rule is deleted only when both its criteria and its effective actions are
					// gone.
					if(noActions && noCriterias){
						ruleRowIds.add(ruleId);
						Long noTemplateId = -1L;
						populateFieldFormRuleSystemLog(module,noTemplateId,"Rule deleted",2,3,"due to some fields are deleted from template",ruleName, new JSONObject().put("ruleIds", ruleRowIds)); // No I18N
					}
				}
				
				// Child rows are deleted before the RuleActionsMap and RuleData rows whose ids
				// they carry.
				deleteRowsFromTableWithRowIds("RuleCriteriaMap","RULECRITERIAID",criteriaRowIds);
				deleteRowsFromTableWithRowIds("RuleActionFieldsMap","RULEACTIONFIELDSMAPID",actionFieldRowIds);
				deleteRowsFromTableWithRowIds("RuleActionsMap","RULEACTIONID",actionRowIds);
				deleteRowsFromTableWithRowIds("RuleData","RULEID",ruleRowIds);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception in removing field from rules which are deleted from template", e); //No I18N
		}
	}
	
	/**
	 * Covers only rule type 1 rules of this template and module; requester forms further restrict
	 * to USERTYPE "Requester". A non-numeric templateId fails in new Long and is logged.
	 */
	public void deleteRuleDetailsForRemovedField(String templateId, String module,ArrayList fieldIds, Boolean isRequester){
		try{
			Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"),new Long(templateId),QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RuleData", "MODULE"),module,QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("RuleData", "RULETYPE"),1,QueryConstants.EQUAL));
			if(isRequester){
				findTemplateRulesCrit = findTemplateRulesCrit.and(new Criteria(Column.getColumn("RuleData", "USERTYPE"),"Requester",QueryConstants.EQUAL));
			}
			deleteRuleDetailsForRemovedFieldsForRule(findTemplateRulesCrit, fieldIds);
		}catch(Exception e){
			logger.log(Level.INFO, "Exception in removing field from rules which are deleted from template of template Id ::{0} and module ::{1}",new Object[]{templateId,module}); //No I18N
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	
	/**
	 * Deletes the template's rules: type 1 rules always, type 2 rules only when mapped to at most
	 * this one template; other types are left alone.
	 */
	public void deleteTemplateRules(String templateId,String module){
		try{
			SelectQueryImpl sql = new SelectQueryImpl(new Table("RuleData","RuleData"));
			String[] joinCol1 = {"RULEID"};
			String[] joinCol2 = {"RULEID"};
			Join join = new Join("RuleData","RuleTemplatesMap",joinCol1,joinCol2, "RuleData", "RuleTemplatesMap", 1);
			sql.addJoin(join);
			
			Criteria templateRulesCriteria  = new Criteria(Column.getColumn("RuleData", "MODULE"),module,QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("RuleTemplatesMap","TEMPLATEID"), new Long(templateId),QueryConstants.EQUAL));
			sql.setCriteria(templateRulesCriteria);
			sql.addSelectColumn(Column.getColumn("RuleData","*"));
			sql.addSelectColumn(Column.getColumn("RuleTemplatesMap","*"));
			DataObject templateRulesDO = ResourcesUtil.getInstance().get(sql);
			ArrayList ruleDataIds = new ArrayList();
			Iterator ruleDataRows = templateRulesDO.getRows("RuleData");
			while(ruleDataRows.hasNext()){
				Row ruleDataRow = (Row)ruleDataRows.next();
				String ruleType = ruleDataRow.get("RULETYPE").toString();
				Long ruleId = Long.parseLong(ruleDataRow.get("RULEID").toString());
				if("1".equals(ruleType)){
					ruleDataIds.add(ruleDataRow.get("RULEID"));
				}
				else if("2".equals(ruleType)){	
					ArrayList<String> templatesAssociatedToRule = getTemplatesAssociatedToRule(null, ruleId);
					// A type 2 rule still mapped to other templates is kept so those templates do
					// not lose it.
					if(templatesAssociatedToRule.size() <= 1){
						ruleDataIds.add(ruleId);
					}
				}
			}
			
			Criteria ruleTemplatesCriteria = new Criteria(Column.getColumn("RuleTemplatesMap","TEMPLATEID"), new Long(templateId),QueryConstants.EQUAL);
				ruleTemplatesCriteria = ruleTemplatesCriteria.and(new Criteria(Column.getColumn("RuleTemplatesMap","RULEID"), ruleDataIds,QueryConstants.IN));
			try{
				deleteRowsFromTableWithRowIds("RuleData","RULEID",ruleDataIds);
				ResourcesUtil.getInstance().getUserTransaction().begin();
				// The mapping delete runs only when there are rule ids, avoiding an IN clause over
				// an empty list.
				if(ruleDataIds.size() > 0){
					ResourcesUtil.getInstance().delete(ruleTemplatesCriteria);
				}
				ResourcesUtil.getInstance().getUserTransaction().commit();
				
				// The module code is swapped for a readable label used only in the system log
				// entry.
				if(module.equals("INCIDENT")){ // No I18N
					module = "Request Template";
				}
				else if(module.equals("SERVICE")){
					module = "Service Template";
				}
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", module, "All rules of template for template Id: "+ templateId +" are deleted","Template is removed", 2, 3); //No I18N //No I18N //No I18N //No I18N
			}catch(Exception e){
				ResourcesUtil.getInstance().getUserTransaction().rollback();
			}
		}catch(Exception e){
			logger.log(Level.INFO, "Exception in deleting all rules from template with template Id :: {0} and module :: {1}",new Object[]{templateId, module}); //No I18N
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	
	public JSONObject getRulesObject(String module,String templateId, String fromMode){
		return getRulesObject(module, templateId, fromMode, "templateSpecific"); //No I18N
	}
	
	/**
	 * Returns rules grouped by event name, read from the cache unless fromMode is "copy_rule".
	 * rulesRequired picks the cache suffix: "global", "templateSpecific" or, for any other value,
	 * "_all".
	 */
	public JSONObject getRulesObject(String module,String templateId, String fromMode, String rulesRequired){
		JSONObject rulesObject = new JSONObject();
		try{
			// For module "INCIDENT", template "5" and "templateSpecific" the key becomes
			// "FIELD_FORM_RULES_INCIDENT_5_tempSpec".
			String cacheName = "FIELD_FORM_RULES_"+module+"_"+templateId+"_all";
			if("global".equals(rulesRequired)){ //No I18N
				cacheName = "FIELD_FORM_RULES_"+module+"_"+templateId+"_global";
			}else if("templateSpecific".equals(rulesRequired)){ //No I18N
				cacheName = "FIELD_FORM_RULES_"+module+"_"+templateId+"_tempSpec";
			}
			if(ServiceDeskUtil.isMSPLicense()) {
				cacheName = getModifiedCacheName(cacheName, templateId, module, rulesRequired);
			}
			
			// copy_rule always rebuilds from the tables, yet the rebuilt object is still written
			// to the cache below.
			if(fromMode.equals("copy_rule")){ //No I18N
				rulesObject = null;
			}else{
				rulesObject = (JSONObject) CacheUtil.getFromCache(cacheName);
			}
			if(rulesObject == null){
				// These tables are passed as the cache entry's dependencies when the rebuilt
				// object is stored.
				ArrayList dependentTables = new ArrayList();
				dependentTables.add("RuleData"); // No I18N
				dependentTables.add("RuleActionsMap");  // No I18N
				dependentTables.add("RuleActionFieldsMap");  // No I18N
				dependentTables.add("RuleCriteriaMap");  // No I18N
				dependentTables.add("RuleCriteriaFieldValues"); // No I18N
				dependentTables.add("RuleTemplatesMap");
				if(ServiceDeskUtil.isMSPLicense()) {
					modifyDependentTables(dependentTables, cacheName);
				}
				Criteria findTemplateEventRulesCrit;
				
				// Template "-1" selects rules by type and module alone, whatever rulesRequired is;
				// PAGESCRIPT takes only type 3 rules.
				if("-1".equals(templateId)){ //No I18N
					if(module.equals("PAGESCRIPT")){ // No I18N
						findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleData","RULETYPE"),3,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RuleData","MODULE"),module,QueryConstants.EQUAL)); 
					}else{
						findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleData","RULETYPE"),2,QueryConstants.EQUAL).or(new Criteria(Column.getColumn("RuleData","RULETYPE"),3,QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("RuleData","MODULE"),module,QueryConstants.EQUAL));
					}
				}else if("templateSpecific".equals(rulesRequired)){
					findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleTemplatesMap","TEMPLATEID"),new Long(templateId),QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RuleData","RULETYPE"),1,QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("RuleData","MODULE"),module,QueryConstants.EQUAL));
				}else if("global".equals(rulesRequired)){
					findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleTemplatesMap","TEMPLATEID"),new Long(templateId),QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RuleData","RULETYPE"),2,QueryConstants.EQUAL)).or(new Criteria(Column.getColumn("RuleData","RULETYPE"),3,QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("RuleData","MODULE"),module,QueryConstants.EQUAL));
				}else{
					findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleTemplatesMap","TEMPLATEID"),new Long(templateId),QueryConstants.EQUAL).or(new Criteria(Column.getColumn("RuleData","RULETYPE"),3,QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("RuleData","MODULE"),module,QueryConstants.EQUAL));
				}
				if(ServiceDeskUtil.isMSPLicense()){
					findTemplateEventRulesCrit = modifyTemplateEventRulesCriteria(cacheName, findTemplateEventRulesCrit);
				}
				DataObject ffDO = getRulesDO(findTemplateEventRulesCrit);
					
				rulesObject =  new JSONObject();
				if(ffDO!= null ){
					DataObject eventDO = (DataObject)CacheUtil.getFromCache("FAFR_RULEEVENT_TYPE");  //No I18N
						if(eventDO == null) {
							eventDO = DataAccessUtil.getInstance().get("RuleEventTypes",(Criteria)null);  //No I18N
							CacheUtil.addToCache("FAFR_RULEEVENT_TYPE", eventDO, Arrays.asList("RuleEventTypes"));  //No I18N
						}
						JSONObject eventTypes = getRuleActionType("RuleEventTypes", "RULETYPEID", "RULETYPE");  //No I18N
						Iterator eventIter = eventTypes.keys();
						while(eventIter.hasNext()){
							String eventType = eventIter.next().toString();
							String event = (String)eventTypes.get(eventType);
							Criteria ruleEventCriteria = new Criteria(Column.getColumn("RuleData","RULETYPEID"),eventType,QueryConstants.EQUAL); // No I18N
							//Rules of each event are collected by rule type in this order
							Integer[] ruleExecutionOrder = {3,2,1};
							// Every event type gets a key, with an empty array when it has no
							// matching rules.
							JSONArray rulesArray = new JSONArray();
							for(int i=0;i<ruleExecutionOrder.length;i++){
								Criteria ruleTypeCriteria = new Criteria(Column.getColumn("RuleData","RULETYPE"),ruleExecutionOrder[i],QueryConstants.EQUAL); // No I18N
								Criteria ruleCriteria = ruleEventCriteria.and(ruleTypeCriteria);
								Iterator rulesIterator = ffDO.getRows("RuleData",ruleCriteria); // No I18N
								while(rulesIterator.hasNext()){
									Row ruleRow = (Row) rulesIterator.next();
									Long ruleId = (Long)ruleRow.get("RULEID");
									JSONObject ruleObject = getRuleDataForRuleID(ffDO, ruleId, fromMode, templateId, rulesRequired);
									rulesArray.put(ruleObject);
								}
							}
							rulesObject.put(event, rulesArray);
						}
						CacheUtil.addToCache(cacheName, rulesObject,dependentTables);
					}
				}
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception in getting Rules JsonObject for module :: {0} and template Id:: {1} and rulesRequired:: {2}",new Object[] {module, templateId, rulesRequired});  //No I18N
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return rulesObject;
	}
	
	/**
	 * Default leaves the criteria unchanged; reached only under an MSP license, so a subclass can
	 * narrow the query there.
	 */
	protected Criteria modifyTemplateEventRulesCriteria(String cacheName, Criteria findTemplateEventRulesCrit) {
		return findTemplateEventRulesCrit;
	}
	
	/**
	 * Default adds no dependencies; reached only under an MSP license.
	 */
	protected void modifyDependentTables(ArrayList dependentTables, String cacheName) {
		
	}
	
	/**
	 * Default keeps the key as built; reached only under an MSP license, letting a subclass
	 * separate cache entries.
	 */
	protected String getModifiedCacheName(String cacheKey, String templateId, String module, String rulesRequired) {
		return cacheKey;
	}
	
}
