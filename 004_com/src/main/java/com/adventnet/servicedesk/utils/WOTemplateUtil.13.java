package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers that build rule-related query criteria and select queries, look up
 * cached rule action types, and assemble the JSON describing a rule's actions
 * and their fields.
 */
public class WOTemplateUtil {

	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

	/**
	 * A templateId of "-1" selects rules by type and module alone and ignores rulesRequired. Any
	 * other templateId must parse as a long.
	 */
	public Criteria getTemplateRuleCrit(String cacheName,String templateId,String module,String rulesRequired,SelectQueryImpl sql){
		Criteria findTemplateEventRulesCrit;
		if("-1".equals(templateId)){
			if(module.equals("PAGESCRIPT")){
				// PAGESCRIPT takes only rule type 3; other modules take types 2 and 3.
				findTemplateEventRulesCrit=new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"),Integer.valueOf(3),0).and(new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"),module,0));
			}else{
				findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"), Integer.valueOf(2), 0).or(new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"), Integer.valueOf(3), 0)).and(new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"), module, 0));
			}
		}else if("templateSpecific".equals(rulesRequired)){
			findTemplateEventRulesCrit=new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS","TEMPLATEID"),new Long(templateId),0).and(new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"),Integer.valueOf(1),0)).and(new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"),module, 0));
		}else if("global".equals(rulesRequired)){
			findTemplateEventRulesCrit=new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS","TEMPLATEID"),new Long(templateId),0).and(new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"),Integer.valueOf(2),0)).or(new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"), Integer.valueOf(3),0)).and(new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"),module, 0));
		}else{
			findTemplateEventRulesCrit=new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS","TEMPLATEID"),new Long(templateId),0).or(new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"), Integer.valueOf(3), 0)).and(new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"),module, 0));
		}
		return findTemplateEventRulesCrit;
	}

	public JSONObject getRuleActionType(String table,String row1,String row2){
		// Each table's id to name map is cached under the table name plus "Cache" and registered
		// against that table.
		JSONObject ffrjson=(JSONObject)CacheUtil.getFromCache((table+"Cache"));
		DataObject ffrDO=null;
		if(ffrjson==null){
			try{

				// Rule event types may already be held as a data object under its own cache key;
				// the database is read only if that is absent.
				if(table.equals("RuleEventTypes")){
					ffrDO=(DataObject)CacheUtil.getFromCache("FAFR_RULEEVENT_TYPE");
				}


				if(ffrDO ==null ||  !table.equals("RuleEventTypes")){
					SelectQueryImpl sq=new SelectQueryImpl(new Table(table));
					sq.addSelectColumn(Column.getColumn(table,row1));
					sq.addSelectColumn(Column.getColumn(table,row2));
					ffrDO=(DataObject)DataAccessUtil.getInstance().get(sq);
				}
				Iterator ffrIter=ffrDO.getRows(table);
				ffrjson=new JSONObject();

				while(ffrIter.hasNext()){
					Row ffrRow=(Row)ffrIter.next();
					String id=ffrRow.get(row1).toString();
					String name=ffrRow.get(row2).toString();
					// A repeated id overwrites the earlier name.
					ffrjson.put(id, name);
				}
				ArrayList tableList=new ArrayList();
				tableList.add(table);
				CacheUtil.addToCache((table+"Cache"),ffrjson,tableList);
			}
			catch(Exception e){
				
			}


		}
		return ffrjson;
	}

	/**
	 * Loads the matching rules with their template mappings, then their actions and criteria, and
	 * merges all three into one data object.
	 */
	public DataObject getRulesDO(Criteria crit) throws Exception{
		DataObject rulesDO=null;
		// This query selects only the ids of rules matching crit; the action and criteria queries
		// below filter on it, so they cover exactly the rules loaded here.
		SelectQueryImpl baseCritQuery=new SelectQueryImpl(new Table("RuleData"));
		baseCritQuery.addSelectColumn(Column.getColumn("RuleData","RULEID"));
		String[] joinbaseCol={"RULEID"};
		String[] joinrefCol={"RULEID"};
		Join basejoin=new Join("RuleData","RuleTemplatesMap",joinbaseCol,joinrefCol,1);
		baseCritQuery.addJoin(basejoin);
		baseCritQuery.setCriteria(crit);
		SelectQueryImpl sq=new SelectQueryImpl(new Table("RuleData"));
		sq.addSelectColumn(Column.getColumn("RuleData","*"));
		sq.addSelectColumn(Column.getColumn("RuleTemplatesMap","*"));
		Column ruleIdCol=Column.getColumn("RuleData","RULENAME");
		// Rules are sorted by RULENAME, ascending.
		SortColumn sc=new SortColumn(ruleIdCol,true);
		sq.addSortColumn(sc);
		String[] joinCol61={"RULEID"};
		String[] joinCol62={"RULEID"};
		Join join6=new Join("RuleData","RuleTemplatesMap",joinCol61,joinCol62,1);
		sq.addJoin(join6);
		sq.setCriteria(crit);
		rulesDO=(DataObject)DataAccessUtil.getInstance().get(sq);

		sq=new SelectQueryImpl(new Table("RuleActionsMap"));
		sq.addSelectColumn(Column.getColumn("RuleActionsMap","*"));
		sq.addSelectColumn(Column.getColumn("RuleActionFieldsMap","*"));
		String[] joinCol11={"RULEACTIONID"};
		String[] joinCol12={"RULEACTIONID"};
		Join join1=new Join("RuleActionsMap","RuleActionFieldsMap",joinCol11,joinCol12,1);
		sq.addJoin(join1);
		DerivedColumn derivedColumn=new DerivedColumn("RULEID", baseCritQuery);
		sq.setCriteria(new Criteria(Column.getColumn("RuleActionsMap","RULEID"),derivedColumn,8));
		Column actionColumnId=Column.getColumn("RuleActionsMap","RULEACTIONID");
		sc=new SortColumn(actionColumnId,true);
		sq.addSortColumn(sc);
		DataObject actionsMapDO=(DataObject)DataAccessUtil.getInstance().get(sq);

		sq=new SelectQueryImpl(new Table("RuleCriteriaMap"));
		sq.addSelectColumn(Column.getColumn("RuleCriteriaMap","*"));
		sq.addSelectColumn(Column.getColumn("RuleCriteriaFieldValues","*"));
		String[] joinCol21={"RULECRITERIAID"};
		String[] joinCol22={"RULECRITERIAID"};
		Join join2=new Join("RuleCriteriaMap","RuleCriteriaFieldValues",joinCol21,joinCol22,1);
		sq.addJoin(join2);
		sq.setCriteria(new Criteria(Column.getColumn("RuleCriteriaMap","RULEID"),derivedColumn,8));
		Column criteriaColumnId=Column.getColumn("RuleCriteriaMap","RULECRITERIAID");
		// Criteria are ordered by id and then by field value id, so each criterion's values come
		// out in a fixed order.
		sc=new SortColumn(criteriaColumnId,true);
		sq.addSortColumn(sc);
		Column criteriaFieldValueColumnId=Column.getColumn("RuleCriteriaFieldValues","RULECRITERIAFIELDVALUESID");
		sc=new SortColumn(criteriaFieldValueColumnId,true);
		sq.addSortColumn(sc);

		DataObject criteriaMapDO=(DataObject)DataAccessUtil.getInstance().get(sq);

		// Action and criteria rows are merged into the rules object so callers can find every
		// table of a rule in one data object.
		rulesDO.merge(actionsMapDO);
		rulesDO.merge(criteriaMapDO);
		return rulesDO;
	}

	/**
	 * Builds one query joining rules to actions, criteria and template mappings; each table is
	 * aliased to its own name, so criteria can use plain table names.
	 */
	public SelectQueryImpl getRulesSelectQuery()
	{
		SelectQueryImpl sqi=new SelectQueryImpl(new Table("RuleData","RuleData"));
		try
		{
			String[] joinCol31={"RULEID"};
			String[] joinCol32={"RULEID"};
			Join join3=new Join("RuleData","RuleActionsMap",joinCol31,joinCol32,"RuleData","RuleActionsMap",1);
			sqi.addJoin(join3);
			String[] joinCol33={"RULEACTIONID"};
			String[] joinCol34={"RULEACTIONID"};
			Join join31=new Join("RuleActionsMap","RuleActionFieldsMap",joinCol33,joinCol34,"RuleActionsMap","RuleActionFieldsMap",1);
			sqi.addJoin(join31);
			String[] joinCol41={"RULEID"};
			String[] joinCol42={"RULEID"};
			Join join4=new Join("RuleData","RuleCriteriaMap",joinCol41,joinCol42,"RuleData","RuleCriteriaMap",1);
			sqi.addJoin(join4);
			String[] joinCol43={"RULECRITERIAID"};
			String[] joinCol44={"RULECRITERIAID"};
			Join join41=new Join("RuleCriteriaMap","RuleCriteriaFieldValues",joinCol43,joinCol44,"RuleCriteriaMap","RuleCriteriaFieldValues",1);
			sqi.addJoin(join41);

			String[] joinCol61={"RULEID"};
			String[] joinCol62={"RULEID"};
			Join join6=new Join("RuleData","RuleTemplatesMap",joinCol61,joinCol62,"RuleData","RuleTemplatesMap",1);
			sqi.addJoin(join6);

			Column ruleId=Column.getColumn("RuleData","RULENAME");
			SortColumn sc=new SortColumn(ruleId,true);
			sqi.addSortColumn(sc);
			Column criteriaColumnId=Column.getColumn("RuleCriteriaMap","RULECRITERIAID");
			sc=new SortColumn(criteriaColumnId,true);
			sqi.addSortColumn(sc);
			Column actionColumnId=Column.getColumn("RuleActionsMap","RULEACTIONID");
			sc=new SortColumn(actionColumnId,true);
			sqi.addSortColumn(sc);
			Column criteriaFieldValueColumnId=Column.getColumn("RuleCriteriaFieldValues","RULECRITERIAFIELDVALUESID");
			sc=new SortColumn(criteriaFieldValueColumnId,true);
			sqi.addSortColumn(sc);

			sqi.addSelectColumn(Column.getColumn("RuleData","*"));
			sqi.addSelectColumn(Column.getColumn("RuleActionsMap","*"));
			sqi.addSelectColumn(Column.getColumn("RuleActionFieldsMap","*"));
			sqi.addSelectColumn(Column.getColumn("RuleCriteriaMap","*"));
			sqi.addSelectColumn(Column.getColumn("RuleCriteriaFieldValues","*"));
			sqi.addSelectColumn(Column.getColumn("RuleTemplatesMap","*"));

		}
		catch(Exception e)
		{
			// If building fails the partly built query is still returned.
			logger.log(Level.SEVERE,"Exception in getting select query for rules",e);
		}
		return sqi;
	}

	/**
	 * Builds one JSON object per action of the rule, with its type name, id and fields, and with
	 * stored values turned into id and name pairs unless fromMode is "copy_rule".
	 */
	public JSONArray getActionsOfRule(DataObject ruleListDO,Long ruleId,String fromMode){
		JSONObject formFieldJSON = (JSONObject)getRuleActionType("RuleFormField","FIELDID","FIELDNAME");
		JSONObject actionTypes=(JSONObject)getRuleActionType("RuleActionTypes","RULEACTIONTYPEID","ACTIONNAME");
		JSONArray ruleActionArray=new JSONArray();
		Boolean isMobileApp = Boolean.FALSE;
		if(APIContext.getAPIRequest()!=null){
			isMobileApp = APIContext.getAPIRequest().isFromMobileClient();
		}
		try{
			Long userId=ServiceDeskUtil.getInstance().getUserId();
			SDResourceBundle bnd = new SDResourceBundle(userId);
			// A request stored in the thread local under "locale" takes precedence over the user's
			// own bundle for localized labels.
			if(SDPThreadLocal.get()!=null){
				if(SDPThreadLocal.get().containsKey("locale")){
					bnd=new SDResourceBundle((HttpServletRequest)SDPThreadLocal.get().get("locale"));
				}
			}
			Criteria findRuleActions=new Criteria(Column.getColumn("RuleActionsMap","RULEID"),ruleId,0);
			Iterator ruleActions=ruleListDO.getRows("RuleActionsMap",findRuleActions);
			// A rule id not present in ruleListDO leaves moduleRow null, and the outer catch
			// returns an empty array.
			Row moduleRow = ruleListDO.getRow("RuleData",new Criteria(Column.getColumn("RuleData","RULEID"), ruleId, 0));
			String module = (String)moduleRow.get("MODULE");
			while(ruleActions.hasNext()){
				JSONObject actionData=new JSONObject();
				Row ruleActionRow=(Row)ruleActions.next();
				String actionTypeId=ruleActionRow.get("RULEACTIONTYPEID").toString();
				Long ruleActionId=(Long)ruleActionRow.get("RULEACTIONID");
				Criteria findFieldsCrit=new Criteria(Column.getColumn("RuleActionFieldsMap","RULEACTIONID"),ruleActionId,0);
				Iterator ruleActionFields=ruleListDO.getRows("RuleActionFieldsMap",findFieldsCrit);
				JSONArray fieldsArray=new JSONArray();
				while(ruleActionFields.hasNext()){
					JSONObject fieldDetails=new JSONObject();
					Row actionDataRow=(Row)ruleActionFields.next();
					String fieldFormId=actionDataRow.get("FIELDID").toString();
					String fieldName=(String)formFieldJSON.get(fieldFormId);
					fieldDetails.put("FIELDID", fieldName);
					Object value = actionDataRow.get("FIELDVALUE");
					if(value != null){
						String vals = (String)actionDataRow.get("FIELDVALUE");
						// FIELDVALUE holds a JSON array string; a value that does not parse aborts
						// the whole method through the outer catch.
						JSONArray values = new JSONArray(vals);
						JSONArray valArr = new JSONArray();
						// A rule being copied keeps its stored ids as they are, with no lookups.
						if(! "copy_rule".equals(fromMode))
						{
							String apiKey = fafrKeyConversion(fieldName);
							for (int j = 0; j < values.length(); j++) {
								JSONObject valueObj = new JSONObject();
								valueObj.put("id", values.get(j));
								Field udfReferField = UDFValueHandler.getDynamicField(EntityFields.getFieldByName(Entity.getByName("request"), "udf_fields"), fieldName);
								if("CM".equals(module))
								{
									// For CM rules the mapped template id is used as an entity id
									// when resolving the field's reference entity.
									Long templateId = (Long)ruleListDO.getRow("RuleTemplatesMap",new Criteria(Column.getColumn("RuleTemplatesMap","RULEID"), ruleId, 0)).get("TEMPLATEID");
									if (SDModuleUtil.getEntityName(templateId) != null && EntityFields.getFieldByName(Entity.getById(templateId), apiKey).getRefEntity() != null) {
										JSONObject partialData = APIFrameworkUtil.getRefEntityPartialData(EntityFields.getFieldByName(Entity.getById(templateId), apiKey).getRefEntity(),valueObj.getLong("id"));
										if(partialData!=null){
											if(udfReferField!=null){
												String primaryField = udfReferField.getReferenceField();
												values.put(j, new JSONObject().put("id", partialData.get("id").toString()).put("name", partialData.getString(primaryField)));
											}else{
												values.put(j, new JSONObject().put("id", partialData.get("id").toString()).put("name",partialData.getString("name")));
											}
										}else{
											values.put(j, new JSONObject().put("id", valueObj.getLong("id")).put("name","("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")"));
										}
									}
								}
								else if("RELEASE".equals(module))
								{
									String fieldValue = apiKey;
									if(fieldValue.contains("udf_")){
										// Udf keys carry a prefix before the dot; only the part
										// after the first dot is looked up on the release entity.
										fieldValue = fieldValue.split("[.]")[1];
									}
									if(EntityFields.getFieldByName(Entity.getByName("release"), fieldValue).getRefEntity() != null)
									{
										JSONObject partialData = APIFrameworkUtil.getRefEntityPartialData(
										EntityFields.getFieldByName(Entity.getByName("release"), fieldValue).getRefEntity(),
										valueObj.getLong("id"));
										try {
											if(fieldValue.equals("status")||fieldValue.equals("subcategory")||fieldValue.equals("item")){
												if(fieldValue.equals("status")){
													JSONObject stageObj = APIFrameworkUtil.getRefEntityPartialData(EntityFields.getFieldByName(Entity.getByName("release"), "stage").getRefEntity(), partialData.getJSONObject("stage").getLong("id"));
													values.put(j, new JSONObject().put("id", partialData.getLong("id")).put("name", partialData.getString("name")).put("display_name", partialData.getString("name")+" >> "+stageObj.getString("name")));
												}
												else {
													// Display name chains the value with its parent subcategory and category names
													Long childID = Long.valueOf(values.get(j).toString());
													try {
														if(apiKey.equals("item")){
															// From here on childID holds the item's subcategory
															// id, so the category lookup below climbs one level
															// more for items.
															childID = SDUtil.getSubCategoryId(childID);
															String itemName = partialData.getString("name");
															itemName = itemName + ">>" + SDUtil.getSubCategoryName(childID, "");
															values.put(j, new JSONObject().put("id", partialData.get("id")).put("name", partialData.getString("name")).put("display_name", itemName));
														}
														Long categoryId = SDUtil.getCategoryId(childID);
														// For an item, the display name built above is
														// extended with the category, giving e.g.
														// "Mouse>>Peripherals>>Hardware"; a subcategory gets
														// only "Peripherals>>Hardware".
														String subCatName = (String)(apiKey.equals("item") ? values.getJSONObject(j).get("display_name") : partialData.get("name"));
														subCatName = subCatName + ">>" + SDUtil.getCategoryName(categoryId, "");
														values.put(j, new JSONObject().put("id", partialData.get("id")).put("name", partialData.getString("name")).put("display_name", subCatName));
													}catch(Exception e){
														values.put(j, values.getString(j));
													}
												}
											}
											else {
												values.put(j,new JSONObject().put("id",partialData.getLong("id")).put("name",partialData.getString("name")));
											}
										}catch(Exception e){
											logger.log(Level.SEVERE,"Exception in getting option data of field ::",apiKey);
										}
									}
									else{
										values.put(j, values.getString(j));
									}
								} else if (! (apiKey.equals("group") || apiKey.equals("site")) && !"null".equals(values.getString(j)) && !"0".equals(values.getString(j)) && apiKey.indexOf("udf") == -1 && (Entity.getByName("request").getFieldByName(apiKey) != null && Entity.getByName("request").getFieldByName(apiKey).getRefEntity() != null)) {
									try {
										EntityBeanObject eobj = ((DefaultEntityHandler)Entity.getByName("request").getFieldByName(apiKey).getRefEntity().getHandlerInstance()).getPartialData(values.getLong(j));
										valArr.put(new JSONObject().put("id",eobj.getLong("id")).put("name",eobj.getString("name")));
									} catch (Exception e) {
										logger.log(Level.SEVERE, "FAFR : Exception while getting referEntity",ruleId);
									}
								} else if (!isMobileApp && apiKey.indexOf("udf") != -1 && (udfReferField != null && udfReferField.getRefEntity() != null && !("request_option").equalsIgnoreCase(udfReferField.getRefEntity().getName()))){
									try {
										JSONObject valuObject = APIFrameworkUtil.getRefEntityPartialData(udfReferField.getRefEntity(),valueObj.getLong("id"));
										if(valuObject!=null && !"0".equals(values.getString(j))){
											String primaryField = udfReferField.getReferenceField();
											values.put(j, new JSONObject().put("id", valueObj.get("id")).put("name", APIFrameworkUtil.getRefEntityPartialData(udfReferField.getRefEntity(),valueObj.getLong("id")).getString(primaryField)));
										}else{
											values.put(j, new JSONObject().put("id", "0").put("name", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified")));
										}
									} catch (Exception e) {
										values.remove(j);
										logger.log(Level.SEVERE, "FAFR : Exception while getting referEntity",ruleId);
									}
								}
							}
						}
						// valArr is filled only by the request reference branch; once it holds
						// anything it replaces values entirely, so the raw entries are dropped.
						if(valArr.isEmpty()){
							fieldDetails.put("VALUES", values);
						}else{
							fieldDetails.put("VALUES", valArr);
						}
					}
					fieldsArray.put(fieldDetails);
				}
				// An action type id with no entry in the cached name map throws here, ending the
				// loop; the caller gets only the actions built so far.
				String actionType=actionTypes.get(actionTypeId).toString();
				actionData.put("ACTIONTYPE", actionType);
				actionData.put("FIELDS", fieldsArray);
				actionData.put("ID", (Long)ruleActionRow.get("RULEACTIONID"));
				ruleActionArray.put(actionData);
			}
		}
		catch(Exception e){
			// Any failure is only logged, so the result may be empty or hold only the actions read
			// before the failure.
			logger.log(Level.SEVERE,"Exception in getting actions array of rule  Id :: {0}",ruleId);
		}
		return ruleActionArray;
	}
}
