package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil {
	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
	
	/**
	 * Maps a field rule criteria key to its API field path. Fixed keys are checked first, then
	 * resource keys, then custom field keys.
	 */
	public String fafrKeyConversion(String ffr_key) throws Exception {
		JSONObject fafrKeys = new JSONObject();
		
		fafrKeys.put("SLA", "sla");
		fafrKeys.put("SERVICECATEGORY", "service_category");
		fafrKeys.put("TEMPLATE", "template");
		fafrKeys.put("CREATEDDATE", "created_time");
		fafrKeys.put("DUEBYDATE", "due_by_time");
		fafrKeys.put("STATUS", "status");
		fafrKeys.put("MODE", "mode");
		fafrKeys.put("LEVEL", "level");
		fafrKeys.put("PRIORITY", "priority");
		fafrKeys.put("TECHNICIAN", "technician");
		fafrKeys.put("GROUP", "group");
		fafrKeys.put("CATEGORY", "category");
		fafrKeys.put("SUBCATEGORY", "subcategory");
		fafrKeys.put("ITEM", "item");
		fafrKeys.put("SITE", "site");
		fafrKeys.put("DESCRIPTION", "description");
		fafrKeys.put("SUBJECT", "subject");
		fafrKeys.put("EMAILCC", "email_ids_to_notify");
		fafrKeys.put("REQUESTTYPE", "request_type");
		fafrKeys.put("IMPACT", "impact");
		fafrKeys.put("IMPACTDETAILS", "impact_details");
		fafrKeys.put("URGENCY", "urgency");
		fafrKeys.put("EDITOR", "editor");
		fafrKeys.put("APPROVERS", "service_approvers");
		fafrKeys.put("APPROVALSTATUS", "approval_status");
		fafrKeys.put("ASSET", "assets");
		fafrKeys.put("SCHEDULEDSTARTTIME", "scheduled_start_time");
		fafrKeys.put("SCHEDULEDENDTIME", "scheduled_end_time");
		fafrKeys.put("REASON", "update_reason");
		fafrKeys.put("LOGINNAME", "login_name");
		fafrKeys.put("REQUESTER", "user");
		fafrKeys.put("ROLES", "roles");

		fafrKeys.put("REQUESTER.DEPARTMENT", "user.department");
		fafrKeys.put("REQUESTER.JOBTITLE", "user.jobtitle");
		fafrKeys.put("REQUESTER.EMAILID", "user.email_id");
		fafrKeys.put("REQUESTER.ASSETS", "user.assets");
		
		fafrKeys.put("CONFIGURATION_ITEMS", "configuration_items");
	
		
		String apiKey = "";
		if(!fafrKeys.has(ffr_key)){
			String tableName = "";
			// RES is tested before UDF because resource keys with a question also contain "_UDF_"
			// and would otherwise fall into the custom field branch.
			if(ffr_key.startsWith("RES")){
				//criteria key for resource/question : RES_RESOURCEID_QUESTIONID / RES_RESOURCEID_UDF_OPTIONID / RES_RESOURCEID
				//apiKey : "resource.resourceId.qstn_<answer type>_<question id>" / "resource.resourceId.qstn_option/multiselect_<question id>"/ "resource.resourceId
				String [] keys = ffr_key.split("_");
				// Two parts means the key names only a resource, so "RES_12" becomes
				// "resource.res_12". Any other length reads keys[3], so the key must have at least
				// four parts.
				if(keys.length == 2 ){
					//keys[0] - RES , keys[1] - resource id
					apiKey = "resource."+"res_"+keys[1];	
				}else{
					//keys[1] - resource id ,keys[2] - UDF , keys[3] - option id	
					JSONObject resource = ServiceCatalogUtil.getInstance().getQuestionDetails(new Long(keys[3]));
					String ques_type = resource.getString("answerType");
					if("checkbox".equalsIgnoreCase(ques_type) && APIContext.getAPIRequest() != null && APIContext.getAPIRequest().isFromMobileClient()) {
						ques_type = "check";
					}
					// Example: "RES_12_UDF_34" with answer type "checkbox" gives
					// "resource.res_12.qstn_checkbox_34", or "qstn_check_34" for a mobile client.
					apiKey = "resource."+"res_"+keys[1]+".qstn_"+ques_type+"_"+keys[3];
				}
			}else if(ffr_key.indexOf("UDF") != -1){
				tableName = MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields");
				// GUDF keys keep the dynamic ServiceCatalog_Fields table. Other keys take the text
				// before "_UDF_" as the table name and drop "<table>_" from the key, so "X_UDF_Y"
				// looks up "UDF_Y" in table "X".
				if(!ffr_key.startsWith("GUDF")){
					tableName = ffr_key.split("_UDF_")[0];
					ffr_key = ffr_key.split(tableName+"_")[1];	
				}
				try{
					apiKey = "udf_fields." + (getInstance().getDynamicFieldNameFromColumnAliasName(ffr_key, tableName)); 
				}catch(Exception e){
					apiKey = null;
				}
				
			}
		}else{
			apiKey = fafrKeys.getString(ffr_key);
		}
		// A key that matches no branch leaves apiKey empty, so the input key is returned as it is.
		if(apiKey != null && apiKey.length() == 0){
			apiKey = ffr_key;
		}
		return apiKey;
		
	}
	
	/**
	 * Builds one JSON object per RuleCriteriaMap row of the rule, using only rows already held in
	 * ruleListDO. The catch sits outside the loop, so an exception returns only the criteria built
	 * before it.
	 */
	public JSONArray getCriteriasOfRule(DataObject ruleListDO, Long ruleId)
	  {
		JSONObject formFieldJSON = getRuleActionType("RuleFormField", "FIELDID", "FIELDNAME");
	    JSONArray ruleCriteriasArray = new JSONArray();
	    Boolean isMobileApp = Boolean.valueOf(false);
	    if(APIContext.getAPIRequest() != null){
	    	isMobileApp = APIContext.getAPIRequest().isFromMobileClient();
	    }
	    try {
	      Criteria findRuleCriterias = new Criteria(Column.getColumn("RuleCriteriaMap", "RULEID"), ruleId, 0);
	      Iterator ruleCriterias = ruleListDO.getRows("RuleCriteriaMap", findRuleCriterias);
	      while (ruleCriterias.hasNext()) {
	        JSONObject criteriaObj = new JSONObject();
	        Row ruleCriteriaRow = (Row)ruleCriterias.next();
	        String condition = (String)ruleCriteriaRow.get("CONDITION_STRING");
	        String operator = (String)ruleCriteriaRow.get("OPERATOR_STRING");
	        String fieldFormId = ruleCriteriaRow.get("FIELDID").toString();
	        // A FIELDID that is missing from the form field map throws here and ends the whole
	        // loop.
	        String fieldName = formFieldJSON.get(fieldFormId).toString();
	        if(fieldName.startsWith("RES_")){
	        	// A RES_ field name must hold the question id in its fourth underscore part.
	        	// ISMANUALOPTION is true when the question's referenceBy is 0.
	        	Long questionId = Long.parseLong(fieldName.split("_")[3]);
	        	JSONObject questionJSON = ServiceCatalogUtil.getInstance().getQuestionDetails(questionId);
	        	criteriaObj.put("ISMANUALOPTION", questionJSON.getLong("referenceBy")==0);
	        }
	        Long ruleCriteriaRowId = (Long)ruleCriteriaRow.get("RULECRITERIAID");
	        Criteria criteriaFieldValuesCrit = new Criteria(Column.getColumn("RuleCriteriaFieldValues", "RULECRITERIAID"), ruleCriteriaRowId, 0);
	        Iterator criteriaFieldValues = ruleListDO.getRows("RuleCriteriaFieldValues", criteriaFieldValuesCrit);
	        JSONArray fieldValuesArray = new JSONArray();
	        while (criteriaFieldValues.hasNext()) {
	          Row criteriaFieldValuesRow = (Row)criteriaFieldValues.next();
	          Field udfReferField = UDFValueHandler.getDynamicField(EntityFields.getFieldByName(Entity.getByName("request"), "udf_fields"), fieldName);
			  // On non-mobile clients, custom fields that reference an entity other than
			  // request_option become id/name objects. A value whose lookup throws is silently
			  // left out of VALUES.
			  if (!isMobileApp && (fieldName.indexOf("udf") != -1 && udfReferField != null && udfReferField.getRefEntity() != null && !("request_option".equalsIgnoreCase(udfReferField.getRefEntity().getName())))){
				  try{
					  String fieldVal = criteriaFieldValuesRow.get("FIELDVALUE").toString();
					  // The custom field id is the number after the last underscore of the field
					  // name.
					  Long resId =Long.valueOf(fieldName.substring(fieldName.lastIndexOf("_")+1));
					  if("resources".equalsIgnoreCase(RequestUDFUtil.getInstance().getRequestDynamicFieldObject(resId).getFieldGroup())){
						  fieldValuesArray.put(fieldVal); // If the dynamic field references resources as option
					  }else{
						  String primaryField = udfReferField.getReferenceField();
						  fieldValuesArray.put(new JSONObject().put("id", fieldVal).put("name", APIFrameworkUtil.getRefEntityPartialData(udfReferField.getRefEntity(), Long.valueOf(fieldVal)).getString(primaryField)));
					  }
							    	  
				  }catch(Exception e){}
				  
			  } else{ 
	        	//criteria possible fieldValue : fieldId , group_id.userId , csge_id.group_id,userId , Q_DYNAMIC.valId
	        	String module = ruleListDO.getFirstRow("RuleData").getString("MODULE");
	            String fieldVal = (String)criteriaFieldValuesRow.get("FIELDVALUE");
	            // Non-mobile release rules resolve reference fields to id/name pairs, except site
	            // and group. All other cases go to the module check below.
	            if(!(isMobileApp) && "RELEASE".equals(module) && (!fieldName.equalsIgnoreCase("site")) && (!fieldName.equalsIgnoreCase("group"))){
	            	//In case of release template all the option related fields except site and group can be converted to api directly
	            	if(!fieldVal.isEmpty() && EntityFields.getFieldByName(Entity.getByName("release"), fieldName) != null && EntityFields.getFieldByName(Entity.getByName("release"), fieldName).getRefEntity() != null){
	            		try{
		            		if(fieldVal.equalsIgnoreCase("") || fieldVal.equalsIgnoreCase("null") || fieldVal.equalsIgnoreCase("0")){
		            			if(fieldVal.equalsIgnoreCase("-1") || fieldVal.equalsIgnoreCase("0")){
		            				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		            				fieldValuesArray.put(new JSONObject().put("id", fieldVal).put("name", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified")));
		            			}else{
		            				JSONObject partialData = APIFrameworkUtil.getRefEntityPartialData(EntityFields.getFieldByName(Entity.getByName("release"), fieldName).getRefEntity(), Long.valueOf(fieldVal));									
		            				fieldValuesArray.put(new JSONObject().put("id", fieldVal).put("name", partialData.getString("name")));
		            			}
		            		}else{
		            			JSONObject partialData = APIFrameworkUtil.getRefEntityPartialData(EntityFields.getFieldByName(Entity.getByName("release"), fieldName).getRefEntity(), Long.valueOf(fieldVal));
		            			if(!fieldName.equals("status") && !fieldName.equals("subcategory") && !fieldName.equals("item")){
		            				fieldValuesArray.put(new JSONObject().put("id", fieldVal).put("name", partialData.getString("name")));
		            			}else if(fieldName.equals("status")){
		            				// Status values show both names, for example "Open >> Build",
		            				// using the stage the status belongs to.
		            				JSONObject stageObj = APIFrameworkUtil.getRefEntityPartialData(EntityFields.getFieldByName(Entity.getByName("release"), "stage").getRefEntity(), Long.valueOf(partialData.getJSONObject("stage").getLong("id")));
		            				fieldValuesArray.put(new JSONObject().put("id", partialData.get("id").toString()).put("name", partialData.getString("name")+" >> "+stageObj.getString("name")));
		            			}else{
		            				Long childID=Long.valueOf(fieldVal);
		            				JSONObject itemObj = new JSONObject();
		            				/*
		            					Category					->Category
		            					Subcategory					->SubCategory
		            					Item						->Item >> SubCategory
		            					Subcategory > Item			->Item >> SubCategory >> Category
		            				 */
		            				try{
		            					if(fieldName.equals("item")){
		            						// For an item, move to its parent subcategory so the
		            						// category lookup below goes one level further up.
		            						// Item A in subcategory B under category C shows as
		            						// "A>>B>>C".
		            						childID = SDUtil.getSubCategoryId(childID);
			            					String itemName = partialData.getString("name");
										    itemName=itemName+">>"+SDUtil.getSubCategoryName(childID,"");
		            						itemObj.put("id", partialData.get("id")).put("name", itemName);
		            					}
		            					Long categoryId = SDUtil.getCategoryId(childID);
		            					String subCatName = (String)(fieldName.equals("item") ? itemObj.get("name") : partialData.get("name"));
		            					subCatName = subCatName+">>"+SDUtil.getCategoryName(categoryId,"");
		            					fieldValuesArray.put(new JSONObject().put("id", partialData.get("id")).put("name", subCatName));
		            				}catch(Exception ex){
		            					// If the category chain cannot be resolved, the raw value
		            					// string is kept.
		            					fieldValuesArray.put(fieldVal);
		            				}
		            			}
		            		}
	            		}catch(Exception ex){
	            			logger.log(Level.SEVERE,"Exception in getting option data of field ::",fieldName);
		            	}
	            	}else{
	            		fieldValuesArray.put(fieldVal);
	            	}
	            }else{
	            	if("CM".equals(module)){
	            		// For custom modules, the rule's TEMPLATEID is used as the entity id when
	            		// resolving field references.
	            		Long templateId = (Long)ruleListDO.getRow("RuleTemplatesMap", new Criteria(Column.getColumn("RuleTemplatesMap","RULEID"), ruleId, 0)).get("TEMPLATEID");
	            		if(SDModuleUtil.getEntityName(templateId) != null && EntityFields.getFieldByName(Entity.getById(templateId), fieldName) != null && EntityFields.getFieldByName(Entity.getById(templateId), fieldName).getRefEntity() != null){
	            			
	            			// Values "", "null" and "0" skip the lookup. "0" is later shown as
	            			// "not specified", and the other two are passed on raw.
	            			JSONObject partialData = ((!fieldVal.equalsIgnoreCase("")) && (!fieldVal.equalsIgnoreCase("null")) && (!fieldVal.equalsIgnoreCase("0")) ) ? (APIFrameworkUtil.getRefEntityPartialData(EntityFields.getFieldByName(Entity.getById(templateId), fieldName).getRefEntity(), Long.valueOf(Long.parseLong(fieldVal)))) : null;

									if(partialData != null){
										
										// A custom field takes the display name from its own
										// reference field. Other fields use "name".
										if(udfReferField != null) {
											String primaryField = udfReferField.getReferenceField();
											fieldValuesArray.put(new JSONObject().put("id", partialData.get("id").toString()).put("name", partialData.getString(primaryField)));
			            			}else {
									fieldValuesArray.put(new JSONObject().put("id", partialData.get("id").toString()).put("name", partialData.getString("name")));
									}
									
	            				}else{
	            					if((EntityFields.getFieldByName(Entity.getById(templateId), fieldName).getRefEntity() != null) && ("0".equals(fieldVal))){
	            						SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
										fieldValuesArray.put(new JSONObject().put("id", "0").put("name", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified")));
	            					}else{
	            						fieldValuesArray.put(fieldVal);	
	            					}
	            				}
	            		}else{
	            			fieldValuesArray.put(fieldVal);
	            		}
	            	}else{
	            		fieldValuesArray.put(fieldVal);
	            	}
	            	
	            	
	            }
	        	}
	        }
	        criteriaObj.put("OPERATOR", operator);
	        criteriaObj.put("CONDITION", condition);
	        criteriaObj.put("FIELDID", fieldName);
	        criteriaObj.put("VALUES", fieldValuesArray);
	        criteriaObj.put("ID", (Long)ruleCriteriaRow.get("RULECRITERIAID"));
	        ruleCriteriasArray.put(criteriaObj);
	      }
	    }
	    catch (Exception e) {
	      logger.log(Level.SEVERE, "Exception in getting criterias array of rule Id ::", ruleId);
	    }
	    return ruleCriteriasArray;
	  }
	
	/**
	 * Returns the rule's template ids as strings, or an empty list on error. When ruleListDO is
	 * null, the mapping rows are read from the database instead.
	 */
	public ArrayList<String> getTemplatesAssociatedToRule(DataObject ruleListDO, Long ruleId)
	  {
	    ArrayList<String > templateArray = new ArrayList<>();
	    try {
	      Criteria findRuleTemplates = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), ruleId, 0);
	      Iterator ruleTemplates;
	      if(ruleListDO != null){
	    	  ruleTemplates = ruleListDO.getRows("RuleTemplatesMap", findRuleTemplates);
	      }else{

			  	SelectQueryImpl sql = new SelectQueryImpl(new Table("RuleData","RuleData"));
			  	String [] joinCol1={"RULEID"};
			  	String [] joinCol2={"RULEID"};
			  	Join join=new Join("RuleData","RuleTemplatesMap",joinCol1,joinCol2,"RuleData","RuleTemplatesMap",1);
			  	sql.addJoin(join);
			  	Criteria templateRulesCriteria = new Criteria(Column.getColumn("RuleData","RULEID"), new Long(ruleId.longValue()),0);
			  	sql.setCriteria(templateRulesCriteria);
			  	sql.addSelectColumn(Column.getColumn("RuleData","*"));
			  	sql.addSelectColumn(Column.getColumn("RuleTemplatesMap","*"));
			  	DataObject ruleTemplatesDO = (DataObject)ResourcesUtil.getInstance().get(sql);
			  	// The same RULEID criteria filters the rows that were fetched.
			  	ruleTemplates = ruleTemplatesDO.getRows("RuleTemplatesMap", findRuleTemplates);
	      }
	      while (ruleTemplates.hasNext()) {
	        Row ruleTemplatesRow = (Row)ruleTemplates.next();
	        String template = String.valueOf((Long)ruleTemplatesRow.get("TEMPLATEID"));
	        templateArray.add(template);
	      }
	    }
	    catch (Exception e) {
	      logger.log(Level.SEVERE, "Exception in getting templates associated to rule Id ::", ruleId);
	    }
	    return templateArray;
	  }
	/**
	 * Exceptions are logged and return whatever keys were already put. Rules with no criteria or
	 * actions still get empty arrays.
	 */
	public JSONObject getRuleDataForRuleID(DataObject ruleListDO, Long ruleId, String fromMode, String templateId, String rulesRequired){
		JSONObject formFieldJSON = getRuleActionType("RuleFormField", "FIELDID", "FIELDNAME");
		    JSONObject eventTypes = getRuleActionType("RuleEventTypes", "RULETYPEID", "RULETYPE");
		    JSONObject ruleJson = new JSONObject();
		    try
		    {
		      Criteria findRule = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleId, 0);
		      Row ruleDataRow = ruleListDO.getRow("RuleData", findRule);
		      String ruleName = (String)ruleDataRow.get("RULENAME");
		      String userType = (String)ruleDataRow.get("USERTYPE");
		      Boolean isEnabled = (Boolean)ruleDataRow.get("ISENABLED");
		      String operationType = (String)ruleDataRow.get("FORMTYPE");
		      String eventType = ruleDataRow.get("RULETYPEID").toString();
		      Integer ruleType = (Integer)ruleDataRow.get("RULETYPE");
		      String ruleEventType = (String)eventTypes.get(eventType);
		      JSONArray actionsArray = getActionsOfRule(ruleListDO, ruleId, fromMode);
		      JSONArray criteriasArray = getCriteriasOfRule(ruleListDO, ruleId);
		      String scriptCode = (String)ruleDataRow.get("JSCODE");
		      ruleJson.put("RULENAME", ruleName);
		      ruleJson.put("USERTYPE", userType);
		      ruleJson.put("OPERATIONTYPE", operationType);
		      ruleJson.put("CRITERIAS", criteriasArray);
		      ruleJson.put("ACTIONS", actionsArray);
		      ruleJson.put("RULEID", ruleId);
		      ruleJson.put("ISENABLED", isEnabled);
		      ruleJson.put("EVENTTYPE", ruleEventType);
		      ruleJson.put("RULETYPE", ruleType);
		      ruleJson.put("MODULE", ruleDataRow.get("MODULE"));
		      // Only rules with RULETYPE 2 carry TEMPLATEIDS.
		      if (ruleType.intValue() == 2){
		    	ArrayList templateIds;
		    	// Only templateId "-1" reads templates from the supplied ruleListDO. Any other
		    	// value queries the database.
		    	if(("-1").equals(templateId)){
			        templateIds = getTemplatesAssociatedToRule(ruleListDO, ruleId);
		    	}
		        else{
		        	templateIds = getTemplatesAssociatedToRule(null, ruleId);
		        }
		        ruleJson.put("TEMPLATEIDS", templateIds);
		      }
		      // Empty or null script code is left out. In copy_rule mode the script is copied
		      // unchanged. Otherwise each double quote is escaped with a backslash, so a"b becomes
		      // a\"b.
		      if ((scriptCode == null) || (scriptCode.equals("")) || (fromMode.equals("copy_rule"))){
		        if ((scriptCode != null) && (!scriptCode.equals(""))){
		          ruleJson.put("JSCODE", scriptCode);
		        }
		      }
		      else{
		    	  ruleJson.put("JSCODE", scriptCode.replaceAll("\"", "\\\\\""));
		      }
		      Long fieldId = (Long)ruleDataRow.get("FIELDID");
		      String fieldName = null;
		      String listener = null;
		      // FIELDID and the "change" listener are set only for rules tied to a form field.
		      if (fieldId != null){
		        fieldName = formFieldJSON.get(fieldId.toString()).toString();
		        listener = "change";
		        ruleJson.put("FIELDID", fieldName);
		        ruleJson.put("LISTENER", listener);
		      }
		    }
		    catch (Exception e) {
		      logger.log(Level.INFO, "Exception in getting rule data of rule Id :: ", ruleId);
		      logger.log(Level.SEVERE, e.getMessage(), e);
		    }
		    return ruleJson;
	}
	/**
	 * Custom module rules need add or update permission on that module. Other modules go straight
	 * to getTemplateRules.
	 */
	public JSONObject getTemplateRulesAction(HttpServletRequest request){
		JSONObject rule = new JSONObject();
		String module = request.getParameter("module");
    	// A missing or non-numeric templateId throws here, before any permission check.
    	Long templateId = Long.parseLong(request.getParameter("templateId"));
    	String userType=request.getParameter("sdUserType");
 	    String operationType=request.getParameter("mode");
 	    String rulesRequired = "all";
 	    // Without a ruleRequired parameter, all rules are requested.
 	    if(request.getParameter("ruleRequired")!=null){//Check if required for all rules or specifically for General/Template rules.
 	    	rulesRequired=request.getParameter("ruleRequired");
    	}
		// For custom modules this stays false until the permission check passes. A failed check,
		// or an exception during it, returns the preset failure response.
		boolean permitted = !"CM".equals(module);
		try{
			if("CM".equals(module)){
				//Only users allowed to add or update records of the custom module may fetch its rules.
				rule.put("status", "failure");
				// The failure status is set before the check so that the early return below
				// carries it.
				rule.put("message", "unauthorised access");
				SDModule modules = SDModuleUtil.getModuleDetails(templateId);
				Boolean userAdd = CustomPermissionUtil.isUserAllowed(modules.getName(), EntityOperation.getOperationForMethod("post"), null, ServiceDeskUtil.getInstance().getUserId());
				Boolean userUpdate = CustomPermissionUtil.isUserAllowed(modules.getName(), EntityOperation.getOperationForMethod("put"), null,ServiceDeskUtil.getInstance().getUserId());
				if(!userAdd && !userUpdate){
					return rule;
				}
				permitted = true;
			}
			
		}catch(Exception e){
			logger.log(Level.INFO ,"Exception in getting Rules JsonObject for custom module :: {0} and template Id:: {1} and rulesRequired:: {2}" , new Object[]{module , templateId , rulesRequired});
		    logger.log(Level.SEVERE, e.getMessage(),e); 
		}
		if(!permitted){
			return rule;
		}
 	    rule = getTemplateRules(templateId, module, userType,operationType,rulesRequired);
		return rule;
	}
	/**
	 * This overload asks for template-specific rules only, while the request-based entry point
	 * defaults to all rules.
	 */
	public JSONObject getTemplateRules(Long templateId, String module, String userType,String operationType){
		return getTemplateRules(templateId, module, userType, operationType, "templateSpecific");
	}
}
