/*
 * Serves API requests for workflow rules on top of the admin entity handler, covering
 * authorization, metadata shaping, list scoping, rule ordering, deletion and history rows. A
 * metadata request passes through getMetaInfoFor into reConstructWorkFlowMetaInfo, which rewrites
 * the href of the event, group, criteria and action fields. Those rewritten hrefs carry input_data
 * query strings built from the request-scoped WorkFlowMetaDetails. Several methods share
 * per-request state through WorkFlowRuleUtil helpers keyed on the APIRequest: base data, meta
 * details and the rule transient object. handleOperation prepares that base data, then sends
 * "organize" and "get_associated_workflows" to their own methods and every other operation to the
 * superclass.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestPolicy;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.CriteriaType;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowBaseData;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaHolder;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field lookup below resolves against the inherited entity that the constructor receives, so
 * one handler instance serves exactly one rule entity.
 */
public class WFRuleHandler extends AdminEntityHandler {

	public WFRuleHandler(Entity entity) {
		super(entity);
	}
	
	/**
	 * One logger is shared by all handler instances and is named after the simple class name.
	 */
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WFRuleHandler.class.getSimpleName());
	
	/**
	 * Chooses the entity a rule bean targets, and the extended module wins over the rule module
	 * whenever it is present. If the bean is null, or reading the JSON or resolving the module
	 * fails, the exception is logged and this handler's own entity is returned instead.
	 */
	@Override
	public Entity getRefferedEntity(EntityBeanObject beanObj) {
		String moduleName = null;
		try {
			if(beanObj != null) {
				WFRuleBean ruleBean = (WFRuleBean) beanObj;
				JSONObject extendedModule = ruleBean.getExtendedModule();
				if(extendedModule != null)
				{
					// The name is taken from the "name" key when it is present, and otherwise
					// resolved from the numeric "id". If that lookup yields null, moduleName stays
					// null and that null is what reaches Entity.getByName.
					String extendedModuleName = extendedModule.has("name") ? extendedModule.getString("name") : WorkFlowRuleUtil.getModuleName(extendedModule.getLong("id"));
					if(extendedModuleName != null) {
						moduleName = extendedModuleName;
					}
				}
				else {
					// With no extended module, the rule module is resolved the same way: first by
					// its "name" key, then by looking up its "id".
					moduleName = ruleBean.getRuleModule().has("name") ? ruleBean.getRuleModule().getString("name") : WorkFlowRuleUtil.getModuleName(ruleBean.getRuleModule().getLong("id"));
				}
				return Entity.getByName(moduleName);
			}
		} catch (Exception e) {
			WF_LOGGER.logSevere("Error occurred while getting referred entity.\n", e);
		}
		return entity;
	}
	
	/**
	 * Refreshes the workflow base data from the old bean before anything else. Request validation
	 * runs only for calls that are not internal and that target this entity directly. Role checks
	 * are delegated to the superclass unless the request policy skips authorization or the caller
	 * is the system user in API. Otherwise access is granted.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob,APIRequest apiRequest) throws Exception {
		
		WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest,entity,info.oldBean);
		
		if(apiRequest.requestPolicy.requestSource != APIRequestPolicy.RequestSourceEnum.INTERNAL_CALL && entity.equals(apiRequest.entity)) {
			APIRequest.validateRequest(apiRequest);
		}
		
		if(!apiRequest.requestPolicy.skipAuthorization && !ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			return super.isAuthorized(info, definedRoles, eob, apiRequest);
		}
		
		return true;
	}
	
	/**
	 * Meta shaping happens only when a rule config is resolved for the request. The module_type
	 * from the input is stored in the meta details before the superclass builds the meta, because
	 * getInputDataForGroupMetaHREF reads it later. On an SDPAPIException, the error is rethrown
	 * unless the transient object already holds a response. In that case the response becomes the
	 * request result and whatever metaInfo was assigned before the failure is returned.
	 */
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = null;
		try {
			WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
			// getRuleConfigObj returns an Optional that is itself checked for null before
			// isPresent is called.
			if(metaDetails.getRuleConfigObj() != null && metaDetails.getRuleConfigObj().isPresent())
			{
				RuleConfig ruleConf = (RuleConfig)metaDetails.getRuleConfigObj().get();
				if (apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has("module_type"))
				{
					String moduleType = apiRequest.inputData.getInputJSON().getString("module_type");
					metaDetails.setModuleType(moduleType);
				}
				metaInfo = super.getMetaInfoFor(apiRequest);
				reConstructWorkFlowMetaInfo(apiRequest,metaInfo,ruleConf);
			}
			else {
				metaInfo = super.getMetaInfoFor(apiRequest);
			}
		}
		catch(SDPAPIException e) {
			WF_LOGGER.logSevere("Error occurred while getting metaInfo.\n", e);
			WFRuleTransientObject ruleTrans = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(apiRequest);
			if(ruleTrans.getResponse()==null) {
				throw e;
			}
			else {
				apiRequest.setResult(new APIResult(ruleTrans.getResponse()));
			}
		}

		return metaInfo;
	}
	
	/**
	 * Adjusts the field meta in a fixed order: the events relationship, group, criteria custom
	 * function, every CRITERIA-typed field, and finally the actions sub-entity. The criteria and
	 * action steps register holders in the shared meta details, and later URL lookups read those
	 * holders back.
	 */
	protected void reConstructWorkFlowMetaInfo(APIRequest apiRequest,JSONObject metaInfoObj,RuleConfig ruleConf) throws Exception
	{
		Field eventField = EntityFields.getRelationshipField(entity,Entity.getByName("wfevent"));
		if(eventField != null)
		{
			modifyEventsMeta(apiRequest,metaInfoObj,eventField,ruleConf);
		}
		
		Field groupField = entity.getFieldByName("group");
		if(groupField != null)
		{
			modifyGroupsMeta(apiRequest,metaInfoObj,groupField,ruleConf);
		}
		Field criteriaCFField = entity.getFieldByName("criteria_custom_function");
		if(criteriaCFField != null)
		{
			modifyCriteriaCFMeta(apiRequest,metaInfoObj,criteriaCFField,ruleConf);
		}
		List<Field> criteriafields = EntityFields.getFieldsByType(entity, FieldType.CRITERIA);
		for(Field field : criteriafields) {
			modifyCriteriaMeta(apiRequest,metaInfoObj,field,ruleConf);
		}
		Field actionField = entity.getFieldByName("actions");
		modifyActionsMeta(apiRequest,metaInfoObj,actionField,ruleConf);
	}
	
	/**
	 * Appends an input_data query to the events href. The query holds list_info with row_count
	 * 100, plus extended_module when the request has an extended module name. The RuleConfig
	 * argument is not read here.
	 */
	protected void modifyEventsMeta(APIRequest apiRequest,JSONObject metaInfoObj,Field eventField,RuleConfig ruleConf)
	{
		WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
		JSONObject eventMeta = metaInfoObj.getJSONObject("fields").optJSONObject(eventField.getName());
		JSONObject input_data = new JSONObject().put("list_info", new JSONObject().put("row_count", 100));
		if(eventMeta != null && eventMeta.has("href"))
		{
			String href = eventMeta.getString("href");
			if(metaDetails.getExtendedModuleName() != null)
			{
				input_data.put("extended_module", metaDetails.getExtendedModuleName());
			}
			// The JSON text is joined with "?", so the href is expected to carry no query of its
			// own.
			href = href+"?input_data="+input_data.toString();
			eventMeta.put("href", href);
		}
	}
	
	/**
	 * Leaves the group href untouched when getInputDataForGroupMetaHREF returns null, which means
	 * no filter applies.
	 */
	protected void modifyGroupsMeta(APIRequest apiRequest,JSONObject metaInfoObj,Field groupField,RuleConfig ruleConf) throws Exception
	{
		JSONObject groupMeta = metaInfoObj.getJSONObject("fields").optJSONObject(groupField.getName());
		if(groupMeta != null && groupMeta.has("href"))
		{
			String href = groupMeta.getString("href");
			JSONObject input_data = getInputDataForGroupMetaHREF(apiRequest,groupMeta,groupField,ruleConf);
			if(input_data != null)
			{
				href = href+"?input_data="+input_data.toString();
				groupMeta.put("href", href);
			}
		}
	}
	
	/**
	 * Builds ANDed search criteria for listing groups. A module_type equality is added when the
	 * meta details hold a module type. An extended_module id equality is added when the config
	 * filters by extended entities and an extended module exists. For example, a module type with
	 * no extended filter gives a one-element search_criteria array inside list_info. With neither
	 * filter the method returns null.
	 */
	protected JSONObject getInputDataForGroupMetaHREF(APIRequest apiRequest,JSONObject groupMeta,Field groupField,RuleConfig ruleConf) throws Exception
	{
		WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
		JSONObject input_data = null;
		JSONArray critArr = new JSONArray();
		if(metaDetails.getModuleType() != null)
		{
			JSONObject search_criteria = new JSONObject();
			search_criteria.put("field", "module_type");
			search_criteria.put("condition", "eq");
			search_criteria.put("value", metaDetails.getModuleType());
			search_criteria.put("logical_operator", "and");
			critArr.put(search_criteria);
		}
		if(ruleConf.filterByExtendedEntities() && metaDetails.getExtendedModule() != null)
		{
			JSONObject search_criteria = new JSONObject();
			search_criteria.put("field", "extended_module");
			search_criteria.put("condition", "eq");
			search_criteria.put("value", metaDetails.getExtendedModule().getLong("id"));
			search_criteria.put("logical_operator", "and");
			critArr.put(search_criteria);
		}
		if(critArr.length() > 0)
		{
			input_data = new JSONObject();
			input_data.put("list_info", new JSONObject().put("search_criteria", critArr));
		}
		return input_data;
	}
	
	/**
	 * Drops the criteria custom function field from the meta entirely when the rule config does
	 * not list CRITERIA_CUSTOM_FUNCTION among its supported criteria types.
	 */
	protected void modifyCriteriaCFMeta(APIRequest apiRequest,JSONObject metaInfoObj,Field criteriaCFField,RuleConfig ruleConf) throws Exception
	{
		if(!ruleConf.getSupportedCriteriaTypes().contains(CriteriaType.CRITERIA_CUSTOM_FUNCTION))
		{
			metaInfoObj.getJSONObject("fields").remove(criteriaCFField.getName());
			return;
		}
		JSONObject criteriaCFMeta = metaInfoObj.getJSONObject("fields").optJSONObject(criteriaCFField.getName());
		if(apiRequest != null && criteriaCFMeta != null)
		{
			Entity custom_func_entity = criteriaCFField.getRefEntity();
			JSONObject inputData = getInputDataForEntityMeta(apiRequest,criteriaCFField,"custom_function",WorkFlowConfig.ActionType.CUSTOM_FUNCTION);
			WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
			// The holder must be registered under the key "criteria_custom_function" before the
			// next line reads its URL back through getMetaDetailsForKey.
			metaDetails.setCriteriaMetaDetails("criteria_custom_function", null, custom_func_entity.getPath(), inputData);
			criteriaCFMeta.put("href", metaDetails.getMetaDetailsForKey("criteria_custom_function").getMetaInfoURL());
		}
	}
	
	/**
	 * Points the criteria href at the meta of the entity the criteria is evaluated on, which is
	 * the extended module's entity when one is set and the rule module's entity otherwise.
	 * allow_empty is set to whether the config supports EMPTY_CRITERIA.
	 */
	protected void modifyCriteriaMeta(APIRequest apiRequest , JSONObject metaInfoObj,Field criteriaField,RuleConfig ruleConf) throws Exception
	{
		JSONObject criteriaMeta = metaInfoObj.getJSONObject("fields").optJSONObject(criteriaField.getName());
		if(apiRequest != null && criteriaMeta != null)
		{
			WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
			JSONObject inputData = getInputDataForEntityMeta(apiRequest,criteriaField,"criteria",null);
			Entity criteriaRefEntity = (metaDetails.getExtendedModule() != null) ? Entity.getByName(metaDetails.getExtendedModuleName()) : Entity.getByName(metaDetails.getModuleName());
			metaDetails.setCriteriaMetaDetails(criteriaRefEntity, inputData);
			String url = metaDetails.getCriteriaMetaDetails().getMetaInfoURL();
			criteriaMeta.put("href",url);
			criteriaMeta.put("allow_empty",ruleConf.getSupportedCriteriaTypes().contains(CriteriaType.EMPTY_CRITERIA));
		}
	}
	
	/**
	 * Maps a meta key to the input_data used in meta hrefs. A key with no case, or a null key,
	 * yields null, which modifyActionsMeta treats as "no href". For an entity named N, "criteria"
	 * gives {"for":"N.criteria"}, and "field_update" likewise gives {"for":"N.field_update"}.
	 */
	public JSONObject getInputDataForEntityMeta(APIRequest apiRequest,Field field,String forMeta,ActionType type) throws Exception
	{
		JSONObject metaInfoInput = null;
		WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
		if(forMeta != null)
		{
			switch(forMeta)
			{
				case "criteria":
				case "field_update":
				{
					metaInfoInput = new JSONObject();
					metaInfoInput.put("for", entity.getName()+"."+forMeta);
					break;
				}
				case "custom_function":
				{
					metaInfoInput = new JSONObject();
					JSONArray critArr = new JSONArray();
					// Only the module filter depends on meta details being present. The
					// function_type "customaction" filter and the is_active true filter are added
					// in every case.
					if(metaDetails != null)
					{
						JSONObject search_criteria = new JSONObject();
						search_criteria.put("field", "module");
						search_criteria.put("condition", "eq");
						search_criteria.put("value", metaDetails.getModuleName());
						search_criteria.put("logical_operator", "and");
						critArr.put(search_criteria);
					}
					JSONObject search_criteria = new JSONObject();
					search_criteria.put("field", "function_type");
					search_criteria.put("condition", "eq");
					search_criteria.put("value", "customaction");
					search_criteria.put("logical_operator", "and");
					critArr.put(search_criteria);
					
					search_criteria = new JSONObject();
					search_criteria.put("field", "is_active");
					search_criteria.put("condition", "eq");
					search_criteria.put("value", true);
					search_criteria.put("logical_operator", "and");
					critArr.put(search_criteria);
					metaInfoInput.put("list_info", new JSONObject().put("search_criteria", critArr));
					break;
				}
				case "sub_rules":
				{
					metaInfoInput = new JSONObject();
					// Sub-rule meta is requested for the module type stored in the meta details.
					metaInfoInput.put("for", metaDetails.getModuleType());
					break;
				}
				case "notification_action":
				case "approval_action":
				{
					metaInfoInput = new JSONObject();
					// The two action keys map to different "for" values: "wfnotificationaction"
					// for notifications and "wfapprovalaction" for approvals.
					metaInfoInput.put("for", ("notification_action".equals(forMeta)) ? "wfnotificationaction" : "wfapprovalaction");
					break;
				}
			}
		}
		return metaInfoInput;
	}
		
	/**
	 * Rewrites the per-action fields of the actions sub-entity meta. The container href is removed
	 * first. An action field is handled for each ActionType mapped to its key that the rule config
	 * supports and the license permits. When input data exists, a meta holder is registered for
	 * the type and the field's href is set to that holder's URL. When it does not, the href is
	 * stripped.
	 */
	protected void modifyActionsMeta(APIRequest apiRequest,JSONObject metaInfoObj,Field actionField,RuleConfig ruleConf) throws Exception
	{
		JSONObject actionsMeta = metaInfoObj.getJSONObject("sub_entities").optJSONObject(actionField.getName());
		if(actionsMeta == null)
		{
			//no actions meta present for this entity
			return;
		}
		if(actionsMeta.has("href"))
		{
			actionsMeta.remove("href");
		}
		if(actionsMeta.has("fields"))
		{
			JSONObject fields = actionsMeta.getJSONObject("fields");
			WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
			
			// Only the values of existing keys are changed during this iteration, and no keys are
			// added or removed from fields.
			Iterator itr = fields.keys();
			while(itr.hasNext())
			{
				String key = (String)itr.next();
				if(WorkFlowRuleUtil.isActionField(key))
				{
					JSONObject fieldObj = fields.getJSONObject(key);
					ArrayList<ActionType> list = ActionType.getValuesForAPIName(key);
					// One API key can map to several ActionTypes. Each qualifying type writes the
					// same fieldObj, so the last qualifying type's href is the one that remains.
					for(int i=0; i<list.size() ; i++)
					{
						if(ruleConf.getSupportedActions().contains(list.get(i)) && WorkFlowRuleUtil.isActionTypeApplicableForLicense(list.get(i)))
						{
							ActionType actionType = list.get(i);
							if(ActionType.APPROVAL_ACTION == actionType)
							{
								// For approval actions, the module's global approval notification
								// template id is exposed as a string when it exists. The Optional
								// from getInstance is unwrapped without checking isPresent.
								Long templateId = WorkFlowRuleUtil.getInstance(ruleConf.getModule()).get().getGlobalApprovalNotificationTemplate();
								if(templateId != null)
								{
									fieldObj.put("global_template_id", templateId.toString());
								}
							}
							JSONObject inputData = getInputDataForEntityMeta(apiRequest,actionField,key,actionType);
							if(inputData != null)
							{
								if(ActionType.CUSTOM_FUNCTION == actionType)
								{
									// Custom function meta points to the entity referenced by the
									// custom_function field of the actions' referenced entity.
									Entity custom_func_entity = (Entity)actionField.getRefEntity().getFieldByName("custom_function").getRefEntity();
									metaDetails.addActionMetaDetails(actionType, custom_func_entity.getPath(), inputData);
								}
								else if(ActionType.SUB_RULES == actionType)
								{
									// The sub-rule lookup defaults to the wfactionsubrule entity.
									// It switches to the rule entity of the workflow config when
									// one is found for the module and workflow type.
									Optional<WorkFlowConfig> wfConf = WorkFlowRuleUtil.getWorkFlowConfig(metaDetails.getModuleName(), metaDetails.getWorkFlowType());
									Entity subRuleEntity = Entity.getByName("wfactionsubrule");
									if(wfConf.isPresent()) {
										subRuleEntity = wfConf.get().getRuleEntity();
									}
									metaDetails.addActionMetaDetails(list.get(i), subRuleEntity, inputData);
									fieldObj.put("type", "lookup");
									fieldObj.put("sub_type", (Collection)ruleConf.getSupportedSubActions().get(list.get(i)));
								}
								else if(ActionType.FIELD_UPDATE == actionType)
								{
									// Field updates target the extended module's entity only when
									// that name resolves to an entity, and otherwise target the
									// rule module's entity.
									if(metaDetails.getExtendedModule() != null && Entity.getByName(metaDetails.getExtendedModuleName()) != null) {
										metaDetails.addActionMetaDetails(list.get(i), Entity.getByName(metaDetails.getExtendedModuleName()), inputData);
									}
									else {
										metaDetails.addActionMetaDetails(list.get(i), Entity.getByName(metaDetails.getModuleName()), inputData);
									}
								}
								else if(Arrays.asList(ActionType.NOTIFICATION,ActionType.APPROVAL_ACTION).contains(list.get(i))) { //For notification/approval action meta, we are giving entity as wfaction.
									metaDetails.addActionMetaDetails(list.get(i), Entity.getByName("wfaction"), inputData);
								}
								else
								{
									metaDetails.addActionMetaDetails(list.get(i), Entity.getByName(metaDetails.getModuleName()), inputData);
								}
								// The URL is read back from the holder that was just registered
								// under this ActionType in the action meta map.
								String url = ((WorkFlowMetaHolder)metaDetails.getActionMetaDetails().get(list.get(i))).getMetaInfoURL();
								fieldObj.put("href", url);
							}
							else
							{
								// Sub-rule fields stay typed as lookups with their supported
								// sub-actions even when no input data exists. Only the href is
								// dropped.
								if(ActionType.SUB_RULES == actionType)
								{
									fieldObj.put("type", "lookup");
									fieldObj.put("sub_type", (Collection)ruleConf.getSupportedSubActions().get(list.get(i)));
								}
								fieldObj.remove("href");
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the order a new rule should get. A sub-rule takes the order already stored on the
	 * request's transient object. Any other rule gets the maximum order among rules with the same
	 * module, is_subrule flag and rule_type, plus the same module_type and group when these are
	 * set, and then adds 1. For example, matching orders 1, 2 and 5 yield 6. A null bean yields
	 * null.
	 */
	public Long getNextRuleOrderID(WFRuleBean inputBean) throws Exception {
		Long orderId=null;
		if(inputBean!=null) {
			
			if(inputBean.isSubRule()){	//if sub rule, then order will be given
				WFRuleTransientObject wfRuleTransientObject= WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
				orderId= wfRuleTransientObject.getSubRuleOrderID();
				return orderId;
			}
			
			Long moduleId=inputBean.getRuleModule().getLong("id");
			Long groupId= null;
			
			// The group may arrive as JSONObject.NULL, which is treated the same as no group, so
			// no group filter is added.
			if(inputBean.getRuleGroup()!=null && !JSONObject.NULL.equals(inputBean.getRuleGroup())) {
				groupId= inputBean.getRuleGroup().getLong("id");
			}
			
			Field orderField= EntityFields.getFieldByName(this.entity, "order");
			Field moduleTypeField= EntityFields.getFieldByName(this.entity, "module_type");
			Field moduleField= EntityFields.getFieldByName(this.entity, "module");
			Field ruleTypeField= EntityFields.getFieldByName(this.entity, "rule_type");
			Field groupField= EntityFields.getFieldByName(this.entity, "group");
			Field isSubRuleField = EntityFields.getFieldByName(this.entity, "is_subrule");
			
			SelectQueryImpl sqi= new SelectQueryImpl(new Table(entity.getIdentifierField().getTableName()));
			
			sqi.addSelectColumn(Column.getColumn(orderField.getTableName(), orderField.getColumnName()).maximum());
			
			Criteria ruleCriteria= new Criteria(Column.getColumn(moduleField.getTableName(), moduleField.getColumnName()), moduleId,QueryConstants.EQUAL, false);
			ruleCriteria= ruleCriteria.and(new Criteria(Column.getColumn(isSubRuleField.getTableName(), isSubRuleField.getColumnName()), inputBean.getIsSubRule(), QueryConstants.EQUAL, false));
			
			ruleCriteria= ruleCriteria.and(new Criteria(Column.getColumn(ruleTypeField.getTableName(), ruleTypeField.getColumnName()), inputBean.getRuleType(),QueryConstants.EQUAL, false));
			
			if(inputBean.getModuleType()!=null) {
				ruleCriteria= ruleCriteria.and(new Criteria(Column.getColumn(moduleTypeField.getTableName(), moduleTypeField.getColumnName()), inputBean.getModuleType(),QueryConstants.EQUAL, false));
			}
			
			if(groupId!=null) {
				ruleCriteria= ruleCriteria.and(new Criteria(Column.getColumn(groupField.getTableName(), groupField.getColumnName()), groupId,QueryConstants.EQUAL, false));
			}
			
			sqi.setCriteria(ruleCriteria);
			
			// The maximum of the order column is the single selected column, which is why 1 is
			// passed as the column index before the increment.
			orderId= DButilities.getInstance().executeAndGetCountFromDB(sqi,1)+1L;
			
			return orderId;
		}
		return orderId;
	}

	
	/**
	 * Before the superclass deletes the rule, the rule's actions that are not marked IS_REUSABLE
	 * are deleted by id, so reusable actions survive. Sub-rule ids are collected only for
	 * top-level rules and removed through the module's rule util after the actions. The Optional
	 * from getInstance is unwrapped without checking isPresent.
	 */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception{
		if(entityJSON != null) {
			WFRuleBean rule = (WFRuleBean) entityJSON;
			if (rule.getActionIds().isEmpty() == false) {
				ArrayList<Long> subRuleIdsToBeDeleted = null;
				if (rule.isSubRule() == false) {
					subRuleIdsToBeDeleted = WorkFlowRuleUtil.getSubRuleIDsToDelete(rule.getActions());
				}
				Criteria actionCrit = new Criteria(Column.getColumn("WFAction", "ACTIONID"), rule.getActionIds().toArray(),QueryConstants.IN);
				actionCrit = actionCrit.and(new Criteria(Column.getColumn("WFAction", "IS_REUSABLE"), false,QueryConstants.EQUAL));
				ResourcesUtil.getInstance().delete(actionCrit);
				if (subRuleIdsToBeDeleted != null && subRuleIdsToBeDeleted.size() > 0) {
					WorkFlowRuleUtil.getInstance(rule.getRuleModule().getString("name")).get().deleteSubRules(subRuleIdsToBeDeleted);
				}
			}
		}
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}
	
	
	/**
	 * Base data is prepared for this entity before dispatch, so both convenience operations and
	 * the superclass path can read it from the request.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		
		String convenienceOperationName = apiRequest.convenienceOperationName;
		
		WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest,this.entity,null);
		
		if(convenienceOperationName != null) {
			switch(convenienceOperationName) {
			case "organize":
				return organizeRulesInGroup(apiRequest);
			case "get_associated_workflows":
				return getAssociatedWorkFlows(apiRequest);
			}
		}
		
		return super.handleOperation(apiRequest);
	}
	
	/**
	 * Lists workflows associated with a rule. The method needs the entity id, list_info and its
	 * search_criteria. From the criteria it extracts module, rule_type and workflow_type, which
	 * may arrive as an array or a single object, and all three must be found. In an array a later
	 * entry for the same field overwrites an earlier one. The response is stored on apiRequest.er
	 * as well as returned.
	 */
	protected APIResult getAssociatedWorkFlows(APIRequest apiRequest) throws Exception {
		
		InputData inputData=apiRequest.inputData;
		Long ruleID= inputData.getEntityId();
		
		if(ruleID==null) {
			throw new SDPAPIException(4001);
		}
		
		ListInfo listInfo= inputData.getListInfo();
		
		if(listInfo==null) {
			throw new SDPAPIException(4012, "list_info");
		}
		if(listInfo.getSearchRule()==null) {
			throw new SDPAPIException(4012, "list_info.search_criteria");
		}
		
		String module=null, rule_type=null, workflow_type=null;
		
		JSONObject listInfoJSON= listInfo.getListInfo();
		
		try {
			
			Object searchObj= listInfoJSON.get("search_criteria");
			
			if(searchObj instanceof JSONArray) {
				for(int i=0;i<((JSONArray)searchObj).length();i++) {
					JSONObject search=((JSONArray)searchObj).optJSONObject(i);
					String fieldName= search.optString("field");
					// A missing "value" key makes get throw rather than return null. That
					// exception, like a non-object array element, lands in the catch below and is
					// rethrown as SDPAPIException 4001.
					if("module".equals(fieldName) && (search.get("value")!=null)) {
						module=search.getString("value");
					}
					if("rule_type".equals(fieldName) && (search.get("value")!=null)) {
						rule_type=search.getString("value");
					}
					if("workflow_type".equals(fieldName) && (search.get("value")!=null)) {
						workflow_type=search.getString("value");
					}
				}
			}
			else if(searchObj instanceof JSONObject) {
				JSONObject searchJSON=(JSONObject)searchObj;
				String fieldName= searchJSON.optString("field");
				if("module".equals(fieldName) && (searchJSON.get("value")!=null)) {
					module=searchJSON.getString("value");
				}
				if("rule_type".equals(fieldName) && (searchJSON.get("value")!=null)) {
					rule_type=searchJSON.getString("value");
				}
				if("workflow_type".equals(fieldName) && (searchJSON.get("value")!=null)) {
	        		workflow_type=searchJSON.getString("value");
	        	}
			}			
		}catch(Exception e) {
			WF_LOGGER.logSevere("Exception occurred while getting associated workflow for rule id - "+ ruleID,e);
			throw new SDPAPIException(4001);
		}
		
		if(module==null || rule_type==null || workflow_type==null) {
			throw new SDPAPIException(4001);
        }
		
		ListResponse response= WorkFlowRuleUtil.getAssociatedWorkflows(ruleID, module, rule_type, workflow_type, listInfo);
		apiRequest.er= response;	
		
		return new APIResult(response);
	}
	
	/**
	 * Reorders rules from an input array keyed by the entity's plural name, after mapping each
	 * rule id to its requested order. It loads the rules, validates them, sets each rule's order
	 * on its row, saves everything in one update and writes a system log. With an empty map it
	 * still returns a response with no messages. It returns null when the plural key is absent.
	 */
	protected APIResult organizeRulesInGroup(APIRequest apiRequest) throws Exception 
	{
		if(apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has(this.entity.getPluralName()))
		{
			JSONArray ruleArr = apiRequest.inputData.getInputJSON().getJSONArray(this.entity.getPluralName());
			HashMap<Long,Long> ruleOrderMap = getRuleOrderAsMap(ruleArr);
			if(ruleOrderMap != null && !ruleOrderMap.isEmpty())
			{
				SelectQuery query = getSelectQueryForRuleOrganize(ruleOrderMap);
				DataObject obj = DataAccessUtil.getInstance().get(query);
				validateOrderForRules(ruleOrderMap,obj);
				Field ruleIdField = this.entity.getIdentifierField();
				Field orderField = EntityFields.getFieldByName(this.entity, "order");
				for(Long ruleId : ruleOrderMap.keySet())
				{
					// validateOrderForRules has already confirmed that every id exists, so the row
					// for each id is present in the loaded object.
					Row row = obj.getRow(ruleIdField.getTableName(),new Criteria(Column.getColumn(ruleIdField.getTableName(), ruleIdField.getColumnName()),ruleId,QueryConstants.EQUAL));
					row.set(orderField.getColumnName(), ruleOrderMap.get(ruleId));
					obj.updateRow(row);
				}
				DataAccessUtil.getInstance().update(obj);
				ErrorLogUtil.getInstance().populateSystemLog(entity.getSysLogModule(), entity.getName(), "Rules Organized Successfully : "+ruleOrderMap.keySet(), null, 2, 2);
			}
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(this.entity.getName());
			er.addMessages(new EntityMessages());
			return new APIResult(er);
		}
		return null;
	}
	
	/**
	 * Applies two checks. First, all given ids must exist and share the module, module_type,
	 * rule_type and group taken from the loaded rows. Second, within that scope, the rules holding
	 * the requested order values must be exactly the given rules. For example, rules A(1) and B(2)
	 * with the request A to 2 and B to 1 pass. The request A to 3 fails when another rule C holds
	 * order 3.
	 */
	protected void validateOrderForRules(HashMap<Long,Long> ruleOrderMap,DataObject obj) throws Exception
	{
		SelectQuery query = getSelectQueryForRuleOrganize(ruleOrderMap);
		Criteria moduleCrit = getCriteriaForOrderValidation(ruleOrderMap,obj);
		// The scope criteria narrow the query that was rebuilt from the same ids, and the row
		// count must equal the number of ids.
		moduleCrit = (query.getCriteria() != null) ? query.getCriteria().and(moduleCrit) : moduleCrit;
		query.setCriteria(moduleCrit);
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		if(dobj == null || dobj.isEmpty())
		{
			throw new SDPAPIException(4001,"id");
		}
		Iterator rowsItr = dobj.getRows("WFRule");
		int count=0;
		while(rowsItr.hasNext())
		{
			count++;
			rowsItr.next();
		}
		if(count != ruleOrderMap.keySet().size())
		{
			throw new SDPAPIException(4001,"id");
		}
		// Passing null builds the query without id restriction, so the search covers every rule in
		// scope that holds one of the requested orders.
		query = getSelectQueryForRuleOrganize(null);
		Criteria orderCrit = new Criteria(Column.getColumn("WFRule", "ORDERID"), ruleOrderMap.values().toArray(new Long[0]), QueryConstants.IN);
		orderCrit = orderCrit.and(moduleCrit);
		orderCrit = query.getCriteria()!=null ? query.getCriteria().and(orderCrit) : orderCrit;
		query.setCriteria(orderCrit);
		DataObject orderObj = DataAccessUtil.getInstance().get(query);
		if(dobj == null || dobj.isEmpty())
		{
			throw new SDPAPIException(4001,"order");
		}
		rowsItr = orderObj.getRows("WFRule");
		count=0;
		while(rowsItr.hasNext())
		{
			count++;
			rowsItr.next();
		}
		if(count != ruleOrderMap.keySet().size())
		{
			throw new SDPAPIException(4001,"order");
		}
		// Any row holding a requested order but not among the given ids means the new orders would
		// collide with a rule outside the request.
		rowsItr = orderObj.getRows("WFRule", new Criteria(Column.getColumn("WFRule", "RULEID"), ruleOrderMap.keySet().toArray(new Long[0]), QueryConstants.NOT_IN));
		if(orderObj == null || orderObj.isEmpty() || (rowsItr!=null && rowsItr.hasNext()))
		{
			throw new SDPAPIException(4001,"order");
		}
	}
	
	protected HashMap<Long,Long> getRuleOrderAsMap(JSONArray ruleArr) throws Exception{
		return WorkFlowRuleUtil.getIdAndOrderMap(ruleArr);
	}
	
	/**
	 * An empty or null map is passed on as null ids.
	 */
	protected SelectQuery getSelectQueryForRuleOrganize(HashMap<Long,Long> ruleOrderMap) throws Exception
	{
		return WorkFlowRuleUtil.getSelectQueryForEntity(this.entity, (ruleOrderMap != null && !ruleOrderMap.isEmpty()) ? ruleOrderMap.keySet().toArray(new Long[0]) : null, null);
	}
	
	/**
	 * Builds equality criteria on module, module_type, rule_type and group from the first row of
	 * the loaded rules. When module or rule_type has a default value on the field, that default
	 * replaces the row value, and the default module name is converted to its id. The method
	 * throws 4001 for "id" when the loaded object lacks the identifier table.
	 */
	protected Criteria getCriteriaForOrderValidation(HashMap<Long,Long> ruleOrderMap,DataObject obj) throws Exception
	{
		Criteria crit = null;
		if(obj != null && obj.containsTable(this.entity.getIdentifierField().getTableName()))
		{
			ArrayList<String> fieldNames = new ArrayList<String>();
			fieldNames.add("module");
			fieldNames.add("module_type");
			fieldNames.add("rule_type");
			fieldNames.add("group");
			for(String fieldstr : fieldNames)
			{
				Field f = EntityFields.getFieldByName(this.entity, fieldstr);
				Object value= obj.getFirstValue(f.getTableName(), f.getColumnName());
				if(("module").equals(fieldstr) && f.getDefaultValue() != null)
				{
					value = WorkFlowRuleUtil.getModuleId(String.valueOf(f.getDefaultValue()));
				}
				else if(("rule_type").equals(fieldstr) && f.getDefaultValue() != null) {
					value = String.valueOf(f.getDefaultValue());
				}
				if(crit == null)
				{
					crit = new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()),value,QueryConstants.EQUAL);
				}
				else
				{
					crit = crit.and(new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()),value,QueryConstants.EQUAL));
				}
			}
			return crit;
		}
		throw new SDPAPIException(4001,"id");
	}
	
	/**
	 * Narrows rule queries after the superclass scope. It adds the request module's id, the
	 * rule_type field default, and an is_subrule filter, which is true when the transient object
	 * marks a sub-rule and the field default otherwise. These are ANDed onto any existing
	 * criteria. Exceptions are logged and swallowed, and if one is thrown before criteria are set,
	 * the query keeps only the superclass scope.
	 */
	@Override
	public void applyEntityScope(SelectQuery query) {
		super.applyEntityScope(query);
		try 
		{
			Criteria crit = null;
			if (APIContext.getAPIRequest() != null)
			{
				Field moduleField = EntityFields.getFieldByName(this.entity, "module");
				WorkFlowBaseData workFlowBaseData=WorkFlowRuleUtil.getWorkFlowBaseData(APIContext.getAPIRequest(),this.entity,null);
				String module = workFlowBaseData.getModuleName();
				if(moduleField != null && moduleField.getTableName() != null && moduleField.getColumnName() != null && query != null && module != null)
				{
					Long moduleVal = WorkFlowRuleUtil.getModuleId(module);
					if(moduleVal != null)
					{
						crit = new Criteria(Column.getColumn(moduleField.getTableName(), moduleField.getColumnName()), moduleVal, QueryConstants.EQUAL);
					}
				}
			}
			
			Field ruleTypeField = EntityFields.getFieldByName(this.entity, "rule_type");
			if(ruleTypeField != null && ruleTypeField.getTableName() != null && ruleTypeField.getColumnName() != null && query != null && ruleTypeField.getDefaultValue() != null)
			{
				Criteria ruleTypeCrit = new Criteria(Column.getColumn(ruleTypeField.getTableName(), ruleTypeField.getColumnName()),ruleTypeField.getDefaultValue(),QueryConstants.EQUAL,false);
				crit = SDPAPIUtil.mergeCriteria(crit,ruleTypeCrit);
			}
			
			WFRuleTransientObject transientObject= WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
			Field subRuleField= EntityFields.getFieldByName(this.entity, "is_subrule");
					
			if(transientObject!=null && transientObject.getIsSubRule()) {
				crit= crit.and(new Criteria(Column.getColumn(subRuleField.getTableName(), subRuleField.getColumnName()), true,QueryConstants.EQUAL));
			}
			else {
				if(subRuleField.getDefaultValue()!=null) {
					crit= crit.and(new Criteria(Column.getColumn(subRuleField.getTableName(), subRuleField.getColumnName()), subRuleField.getDefaultValue(),QueryConstants.EQUAL));
				}
			}
			if(query.getCriteria() != null) {
				query.setCriteria(query.getCriteria().and(crit));	
			}else {
				query.setCriteria(crit);
			}
		} catch (Exception e)
		{
			WF_LOGGER.logSevere("Exception occurred while applying entity scope.\n", e);
		}
	}
	
	/**
	 * Restricts allowed values for reference fields. The module id and a workflow config for the
	 * module and rule type must both exist, otherwise SDPAPIException 4007 is thrown. Events,
	 * group and extended_module each get their own criteria builder, and any other field falls to
	 * the superclass.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,Field referringField, Object referEntData, Object currentValueInDB,ArrayList<Join> joins, APIRequest apiRequest) throws Exception 
	{
		Criteria returnCrit = baseCrit;
		String refname = referringField.getName();
		WorkFlowBaseData workFlowBaseData=WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest,this.entity,null);		
		String moduleName=workFlowBaseData.getModuleName();
		Long moduleId= WorkFlowRuleUtil.getModuleId(moduleName);
		String rule_type=workFlowBaseData.getRuleType();
		if(moduleId != null && WorkFlowRuleUtil.getWorkFlowConfig(moduleName,rule_type).isPresent())
		{
			RuleConfig ruleConf = (RuleConfig)WorkFlowRuleUtil.getWorkFlowConfig(moduleName,rule_type).get();			
			if("events".equals(refname) && referEnt != null)
			{
				return getRuleEventsAllowedValueCriteria(baseCrit,referEnt,id,referringField,referEntData,currentValueInDB,joins,apiRequest,ruleConf,moduleId);
			}
			else if("group".equals(refname) && referEnt != null)
			{
				return getRuleGroupsAllowedValueCriteria(baseCrit,referEnt,id,referringField,referEntData,currentValueInDB,joins,apiRequest,ruleConf,moduleId);
			}
			else if("extended_module".equals(refname) && referEnt != null) {
				// The extended-module criteria come from the module's rule util, and its Optional
				// is unwrapped directly.
				return WorkFlowRuleUtil.getInstance(moduleName).get().getExtendedModulesCriteria(baseCrit,referEnt,id,referringField,referEntData,currentValueInDB,joins,apiRequest,ruleConf,moduleId,this.entity);
			}
			returnCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		}
		else 
		{
			throw new SDPAPIException(4007);
		}
		return returnCrit;
	}
	
	/**
	 * Hides module and module_type from the meta, along with internal fields and the field linking
	 * back to the navigation parent. Standalone CRUD fields are hidden too, except actions, which
	 * are kept so modifyActionsMeta can shape them.
	 */
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData,NavigationInfo parentInfo)
	{
		if(("module_type").equals(field.getName()))
		{
			return false;
		}
		if(("module").equals(field.getName()))
		{
			return false;
		}
		if(!("actions").equals(field.getName()) && field.isStandaloneCRUD())
		{
			return false;
		}

		if(field.isInternal())
		{
			return false;
		}
		if(parentInfo != null && parentInfo.getRefField().equals(field))
		{
			return false;
		}		
		return true;
	}

	
	/**
	 * Applies only to child fields of actions. A non-action child is included unless it is one of
	 * the listed common fields. An action child returns true only when one of its types passes the
	 * support, license and feature-enablement checks. Every other case, including exceptions, is
	 * decided by the superclass.
	 */
	@Override
	protected boolean includeChildFields(Field f,Field childfield,InputData inputData)
	{
		try {
			ArrayList<String> fieldsNotRequired = new ArrayList<String>();
			fieldsNotRequired.add("name");
			fieldsNotRequired.add("description");
			fieldsNotRequired.add("is_active");
			fieldsNotRequired.add("module");
			fieldsNotRequired.add("extended_module");
			fieldsNotRequired.add("is_system_operation");
			if(("actions").equals(f.getName()))
			{
				if(!WorkFlowRuleUtil.isActionField(childfield.getName()))
				{
					if(!fieldsNotRequired.contains(childfield.getName()))
						return true;
					else
						return false;
				}
				else
				{
					WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
					RuleConfig ruleConf = (RuleConfig)metaDetails.getRuleConfigObj().get();
					
					if(ruleConf.getSupportedActions() != null) {
						WorkFlowBaseData workFlowBaseData=WorkFlowRuleUtil.getWorkFlowBaseData(APIContext.getAPIRequest());		
						String moduleName = workFlowBaseData.getModuleName();
						ArrayList<ActionType> actionTypeList = ActionType.getValuesForAPIName(childfield.getName());
						for(int i=0; i<actionTypeList.size(); i++) {
							ActionType actionType = actionTypeList.get(i);
							Optional<WorkFlowRuleUtil> ruleUtil = WorkFlowRuleUtil.getInstance(moduleName);
							if(ruleConf.getSupportedActions().contains(actionType) && ruleUtil.isPresent()){
								// Because && binds tighter than ||, this reads as license allowed
								// AND one of three cases. The first case is no feature or
								// sub-entity gate at all. The second is a feature gate that is
								// enabled for the module. The third is a sub-entity gate that is
								// enabled for the module.
								if(actionType.isActionAllowedByLicense()&&(actionType.getFeatureNameInMCP()==null&&actionType.getSubEntityNameInMCP()==null || 
										actionType.getFeatureNameInMCP()!=null&&WorkFlowRuleUtil.isFeatureEnabledInMCP(moduleName, actionType.getFeatureNameInMCP())||actionType.getSubEntityNameInMCP()!=null&&WorkFlowRuleUtil.isSubEntityEnabledInMCP(moduleName, actionType.getSubEntityNameInMCP()))) {
									return true;
								}
							}
						}
					}
				}				
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return super.includeChildFields(f, childfield, inputData);
	}
	
	public boolean isSubReqErrorMsgNeeded()
	{
		return true;
	}
	
	/**
	 * When the superclass history query includes the identifier table, each partial field's table
	 * not yet in the query is joined to it through a suitable foreign key, so partial field values
	 * can be read.
	 */
	@Override
	protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception
	{
		SelectQuery query = super.buildHistorySelectQuery(tableList, navigationInfo);
		Field idField = EntityFields.getIdentifierField(this.entity);
		if(query != null && query.getTableList().contains(Table.getTable(idField.getTableName())))
		{
			List<Field> partialFields = EntityFields.getPartialFields(this.entity);
			for(Field pField : partialFields)
			{
				if(pField.getTableName() != null && !query.getTableList().contains(Table.getTable(pField.getTableName())))
				{
					ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(idField.getTableName(), pField.getTableName());
					QueryConstructor.addJoin(query, pField.getTableName(), fkDefn, true);
				}
			}
		}
		return query;
	}
	
	/**
	 * Turns on criteria transformation only when nothing has set it yet, so an explicit earlier
	 * choice on the transient object is preserved.
	 */
	@Override
	public EntityBeanObject get(Long id, DataObject dobj) throws Exception
	{
		APIRequest request = APIContext.getAPIRequest();
		WFRuleTransientObject ruleTrans = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(request);
		if(!ruleTrans.isAllowCriteriaTransformation().isPresent())
		{
			ruleTrans.setAllowCriteriaTransformation(Optional.of(Boolean.TRUE));
		}
		return super.get(id, dobj);
	}
	
	/**
	 * Gives list conversion the same default as get: criteria transformation is turned on only if
	 * it is still unset.
	 */
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query,ListInfo listInfo) throws Exception
	{
		WFRuleTransientObject ruleTrans = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(apiRequest);
		if(!ruleTrans.isAllowCriteriaTransformation().isPresent())
		{
			ruleTrans.setAllowCriteriaTransformation(Optional.of(Boolean.TRUE));
		}
		return super.converToJSONArray(apiRequest,query,listInfo);
	}

	/**
	 * Resolves the module name used for validation. When the request is for a non-rule entity, it
	 * comes from the bean's extended or rule module id, and lookup errors leave it null. Otherwise
	 * it comes from base data, preferring the extended module. A workflow validator is requested
	 * only when the rule_type field has a default, and the superclass is used when none is
	 * returned.
	 */
	@Override
	public RuleValidator getRuleValidatorInstance(Entity entityForRule,Field field,EntityBeanObject currentBean) throws SDPAPIException {
		
		RuleValidator validator = null;
		Field typeField = EntityFields.getFieldByName(entityForRule, "rule_type");
		APIRequest apiRequest = APIContext.getAPIRequest();
		String module = null;
		
		
		if(!WorkFlowRuleUtil.isRuleEntity(apiRequest.entity))
		{ 
			WFRuleBean ruleBean = (WFRuleBean)currentBean;
			JSONObject moduleObj = (ruleBean.getExtendedModule() != null) ? ruleBean.getExtendedModule() : ruleBean.getRuleModule();
			try {
				module = WorkFlowRuleUtil.getModuleName(moduleObj.getLong("id"));
			} catch(Exception e) 
			{
			}
		}
		else { 
			WorkFlowBaseData workFlowBaseData = WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest, entityForRule, currentBean);
			module = workFlowBaseData.getExtendedModuleName() != null ? workFlowBaseData.getExtendedModuleName() : workFlowBaseData.getModuleName();
		}
		if(typeField != null && typeField.getDefaultValue() != null) 
		{
			validator = WorkFlowRuleUtil.getRuleValidatorInstance(entityForRule, field, currentBean, WorkFlowConfig.WorkFlowType.getValueForString(typeField.getDefaultValue()),module);
		}
		if(validator!=null)
		{
			return validator;
		}
		else
		{
			return super.getRuleValidatorInstance(entityForRule, field, currentBean);
		}
	}
	
	/**
	 * After the superclass conversion, rule-action map rows whose ORDERID is still null receive
	 * the order from the matching action bean. For example, action id 7 with order 2 and a null
	 * ORDERID row gets ORDERID 2. Rows that already carry an order, and actions without an id, are
	 * left unchanged.
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		if(dobj.containsTable("WFRule_Action_Map"))
		{
			WFRuleBean ruleBean = (WFRuleBean) apiRequest.inputData.getCurrentBeanObject();
			JSONArray actions = ruleBean.getActions();
			for(int i=0; i< actions.length(); i++) {
				WFActionBean actionBean =(WFActionBean) actions.getJSONObject(i);
				Long actionID = actionBean.getId();
				if(actionID != null)
				{
					Criteria actionCrit = new Criteria(Column.getColumn("WFRule_Action_Map", "ACTIONID"), (Object)actionID, QueryConstants.EQUAL);
					actionCrit = actionCrit.and(new Criteria(Column.getColumn("WFRule_Action_Map", "ORDERID"), null, QueryConstants.EQUAL));
					Row row = dobj.getRow("WFRule_Action_Map", actionCrit);
					if(row != null) {
						row.set("ORDERID", actionBean.getOrder());
						dobj.updateRow(row);
					}
				}
			}
		}
		return dobj;
	}
	
	/**
	 * Limits selectable events to names valid for the rule's module. For an existing rule, the
	 * extended module is read from the database. For an add on this entity, or an allowed_values
	 * call, it is read from the input. When the resulting list is empty, or neither case applies,
	 * the criteria are returned unchanged.
	 */
	protected Criteria getRuleEventsAllowedValueCriteria(Criteria returnCrit, Entity referEnt, Long id,Field referringField, Object referEntData, Object currentValueInDB,ArrayList<Join> joins, APIRequest apiRequest, RuleConfig ruleConf,Long moduleId) throws Exception
	{
		Field nameFieldInEvent = EntityFields.getFieldByName(referEnt,"name");
		Field extModFieldInCurrentEntity = EntityFields.getFieldByName(this.entity,"extended_module");
		String extModuleName = null;
		List<String> eventNameList = null;
		Long extModuleId = null;
		if(id != null)
		{
			SelectQuery extendedModQuery = new SelectQueryImpl(Table.getTable(extModFieldInCurrentEntity.getTableName()));
			extendedModQuery.addSelectColumn(Column.getColumn(extModFieldInCurrentEntity.getTableName(), "*"));
			if(!extModFieldInCurrentEntity.getTableName().equals(this.entity.getIdentifierField().getTableName()))
			{
				ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(extModFieldInCurrentEntity.getTableName(), this.entity.getIdentifierField().getTableName());
				QueryConstructor.addJoin(extendedModQuery, extModFieldInCurrentEntity.getTableName(), fkDefn, true);
			}
			extendedModQuery.setCriteria(new Criteria(Column.getColumn(this.entity.getIdentifierField().getTableName(), this.entity.getIdentifierField().getColumnName()), id, QueryConstants.EQUAL));
			DataObject extModuleDO = DataAccessUtil.getInstance().get(extendedModQuery);
			if(extModuleDO != null && extModuleDO.containsTable(extModFieldInCurrentEntity.getTableName()))
			{
				Object val = extModuleDO.getFirstValue(extModFieldInCurrentEntity.getTableName(), extModFieldInCurrentEntity.getColumnName());
				if(val != null) {
					// The event list is computed whenever the table is present. A null extended
					// module value leaves extModuleName null, so plain module events are used.
					extModuleId = Long.valueOf(val.toString());
					extModuleName = WorkFlowRuleUtil.getModuleName(extModuleId);
				}
				List<WorkFlowEvent> workFlowEventList = getEventsAllowedValuesList(moduleId,extModuleName,apiRequest,ruleConf);
				eventNameList = workFlowEventList.stream().map(wfevent -> wfevent.getWorkFlowEventAsString()).collect(Collectors.toList());
			}
		}
		else if((apiRequest.operation == EntityOperation.ADD && apiRequest.entity.equals(this.entity)) || "allowed_values".equals(apiRequest.convenienceOperationName))
		{
			WFRuleBean inputData = (WFRuleBean)apiRequest.inputData.getCurrentBeanObject();
			if(apiRequest.operation == EntityOperation.ADD)
			{
				extModuleName = (inputData != null && inputData.getExtendedModule() != null) ? (inputData.getExtendedModule().has("name") ? inputData.getExtendedModule().getString("name") : WorkFlowRuleUtil.getModuleName(inputData.getExtendedModule().getLong("id"))) : null;
			}
			else {
				JSONObject inputJSON = apiRequest.inputData.getInputJSON();
				// For allowed_values, extended_module is read as a module name string straight
				// from the raw input JSON.
				extModuleName = (inputJSON != null && !inputJSON.isNull("extended_module")) ? inputJSON.getString("extended_module") : null;
			}
			List<WorkFlowEvent> workFlowEventList = getEventsAllowedValuesList(moduleId,extModuleName,apiRequest,ruleConf);
			eventNameList = workFlowEventList.stream().map(wfevent -> wfevent.getWorkFlowEventAsString()).collect(Collectors.toList());
		}
		if(eventNameList != null && !eventNameList.isEmpty()) 
		{
			Criteria eventCriteria = new Criteria(Column.getColumn(nameFieldInEvent.getTableName(), nameFieldInEvent.getColumnName()), eventNameList.toArray(new String[0]),QueryConstants.IN);
			returnCrit = (returnCrit != null) ? returnCrit.and(eventCriteria) : eventCriteria;
		}
		return returnCrit;
	}
	
	/**
	 * Keeps a supported event if it lists the module name when there is no extended module. With
	 * an extended module, the event must list "$(all_ext_modules)" or that extended module's name.
	 * A "trash" event is dropped for a dynamic-entity module without the trash feature.
	 */
	protected List<WorkFlowEvent> getEventsAllowedValuesList(Long moduleId,String extendedModule,APIRequest apiRequest, RuleConfig ruleConf) throws Exception
	{
		String moduleName = WorkFlowRuleUtil.getModuleName(moduleId);
		List<WorkFlowEvent> workFlowEventList = ruleConf.getSupportedWorkflowEvents().stream()
				.filter(wfevent -> {
				
				if("trash".equalsIgnoreCase(wfevent.getWorkFlowEventAsString())) {
					SDModule module=SDModuleUtil.getModuleDetails(moduleName);
					if(module!=null && module.isDynamicEntity() && (!module.isFeatureEnabled("trash")) ) {
						return false;
					}
				}
				
				
				if(extendedModule == null && wfevent.getModuleInfoForEvent().contains(moduleName))
				{
					return true;
				}
				else if(extendedModule != null && (wfevent.getModuleInfoForEvent().contains("$(all_ext_modules)") || wfevent.getModuleInfoForEvent().contains(extendedModule)))
				{
					return true;
				}
				return false;
			}).collect(Collectors.toList());
		return workFlowEventList;
	}
	
	/**
	 * Limits selectable groups to the rule's module every time. For an existing rule, the rule's
	 * stored module_type is added, and its stored extended module is added when the config filters
	 * by extended entities. For an add or allowed_values call, those values come from the input
	 * instead, and an empty module_type string is ignored.
	 */
	protected Criteria getRuleGroupsAllowedValueCriteria(Criteria returnCrit, Entity referEnt, Long id, Field referringField, Object referEntData,Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest,RuleConfig ruleConf,Long moduleId) throws Exception 
	{
		Field moduleFieldInGroup = EntityFields.getFieldByName(referEnt, "module");
		Field extModuleFieldInGroup = EntityFields.getFieldByName(referEnt, "extended_module");
		Field moduleTypeFieldInGroup = EntityFields.getFieldByName(referEnt, "module_type");
		Field moduleTypeFieldInCurrentEntity = EntityFields.getFieldByName(this.entity,"module_type");
		Field extModFieldInCurrentEntity = EntityFields.getFieldByName(this.entity,"extended_module");
		Criteria moduleCrit = new Criteria(Column.getColumn(moduleFieldInGroup.getTableName(), moduleFieldInGroup.getColumnName()), moduleId, QueryConstants.EQUAL);
		returnCrit = (returnCrit != null) ? returnCrit.and(moduleCrit) : moduleCrit;
		if(id != null)
		{
			SelectQuery moduleTypeQuery = new SelectQueryImpl(Table.getTable(moduleTypeFieldInCurrentEntity.getTableName()));
			moduleTypeQuery.addSelectColumn(Column.getColumn(moduleTypeFieldInCurrentEntity.getTableName(), "*"));
			if(!moduleTypeFieldInCurrentEntity.getTableName().equals(this.entity.getIdentifierField().getTableName()))
			{
				ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(moduleTypeFieldInCurrentEntity.getTableName(), this.entity.getIdentifierField().getTableName());
				QueryConstructor.addJoin(moduleTypeQuery, moduleTypeFieldInCurrentEntity.getTableName(), fkDefn, true);
			}
			// The extended module table is joined only when it differs from both the module type
			// table and the identifier table, so no table is added twice.
			if(!moduleTypeFieldInCurrentEntity.getTableName().equals(extModFieldInCurrentEntity.getTableName()) && !extModFieldInCurrentEntity.getTableName().equals(this.entity.getIdentifierField().getTableName()))
			{
				ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(extModFieldInCurrentEntity.getTableName(), this.entity.getIdentifierField().getTableName());
				QueryConstructor.addJoin(moduleTypeQuery, extModFieldInCurrentEntity.getTableName(), fkDefn, true);
			}
			moduleTypeQuery.setCriteria(new Criteria(Column.getColumn(this.entity.getIdentifierField().getTableName(), this.entity.getIdentifierField().getColumnName()), id, QueryConstants.EQUAL));
			DataObject moduleTypeDO = DataAccessUtil.getInstance().get(moduleTypeQuery);
			if(moduleTypeDO != null && (moduleTypeDO.containsTable(moduleTypeFieldInCurrentEntity.getTableName()) || moduleTypeDO.containsTable(extModFieldInCurrentEntity.getTableName())))
			{
				Object modTypeVal = moduleTypeDO.getFirstValue(moduleTypeFieldInCurrentEntity.getTableName(), moduleTypeFieldInCurrentEntity.getColumnName());
				if(modTypeVal != null)
				{
					Criteria moduleTypeCrit = new Criteria(Column.getColumn(moduleTypeFieldInGroup.getTableName(), moduleTypeFieldInGroup.getColumnName()), modTypeVal,QueryConstants.EQUAL);
					returnCrit = returnCrit.and(moduleTypeCrit);
				}
				if(ruleConf.filterByExtendedEntities()) {
					Object extModVal = moduleTypeDO.getFirstValue(extModFieldInCurrentEntity.getTableName(), extModFieldInCurrentEntity.getColumnName());
					if(extModVal != null)
					{
						Criteria moduleTypeCrit = new Criteria(Column.getColumn(extModuleFieldInGroup.getTableName(), extModuleFieldInGroup.getColumnName()), extModVal,QueryConstants.EQUAL);
						returnCrit = returnCrit.and(moduleTypeCrit);
					}
				}
			}
		}
		else if((apiRequest.operation == EntityOperation.ADD && apiRequest.entity.equals(this.entity)) || "allowed_values".equals(apiRequest.convenienceOperationName))
		{
			WFRuleBean inputData = (WFRuleBean)apiRequest.inputData.getCurrentBeanObject();
			Long extModuleId = null;
			if(ruleConf.filterByExtendedEntities()) {
				if(apiRequest.operation == EntityOperation.ADD)
				{
					String extModuleName = (inputData != null && inputData.getExtendedModule() != null) ? (inputData.getExtendedModule().has("name") ? inputData.getExtendedModule().getString("name") : WorkFlowRuleUtil.getModuleName(inputData.getExtendedModule().getLong("id"))) : null;
					extModuleId = WorkFlowRuleUtil.getModuleId(extModuleName);
				}
				else {
					JSONObject inputJSON = apiRequest.inputData.getInputJSON();
					// As in the events case, the allowed_values path reads extended_module as a
					// name and converts it to an id.
					extModuleId = (inputJSON != null && !inputJSON.isNull("extended_module")) ? WorkFlowRuleUtil.getModuleId(inputJSON.getString("extended_module")) : null;
				}
				if(extModuleId != null) 
				{
					Criteria moduleTypeCrit = new Criteria(Column.getColumn(extModuleFieldInGroup.getTableName(), extModuleFieldInGroup.getColumnName()), extModuleId,QueryConstants.EQUAL);
					returnCrit = returnCrit.and(moduleTypeCrit);
				}
			}
			if(inputData != null && inputData.getModuleType() != null && !("").equals(inputData.getModuleType())) 
			{
				Criteria moduleTypeCrit = new Criteria(Column.getColumn(moduleTypeFieldInGroup.getTableName(), moduleTypeFieldInGroup.getColumnName()), inputData.getModuleType(),QueryConstants.EQUAL);
				returnCrit = returnCrit.and(moduleTypeCrit);
			}
		}
		return returnCrit;
	}
	
	/**
	 * Sub-rules write no system log entry. Every other bean, and a null bean, goes through the
	 * superclass.
	 */
	@Override
	protected void populateSystemLog(EntityBeanObject resultJSON,EntityOperation operation)
	{
		if(resultJSON != null)
		{
			WFRuleBean bean = (WFRuleBean)resultJSON;
			if(bean.getIsSubRule())
			{
				return;
			}
		}
		super.populateSystemLog(resultJSON, operation);
	}
	
	/**
	 * Sets the history MODULE column to a module name, preferring the extended module id over the
	 * module id. WFAction is checked after WFRule, so when both tables are present the action's
	 * module overwrites the rule's.
	 */
	@Override
	protected void fillHistoryRow(Row historyRow,String operation,Long userId, String desc,DataObject currentOrChildEntityDO,EntityBeanObject partialChildObj,Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
	{
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
		if(currentOrChildEntityDO != null && currentOrChildEntityDO.containsTable("WFRule")) 
		{
			Long extendedModuleID = (Long) currentOrChildEntityDO.getFirstValue("WFRule","EXTENDED_MODULEID");
			if(extendedModuleID!=null)
			{
				String extended_module = WorkFlowRuleUtil.getModuleName(extendedModuleID);
				historyRow.set("MODULE", extended_module);
			}
			else
			{
				Long moduleID = (Long) currentOrChildEntityDO.getFirstValue("WFRule","MODULEID");
				String moduleName = WorkFlowRuleUtil.getModuleName(moduleID);
				historyRow.set("MODULE", moduleName);
			}
		}
		
		if(currentOrChildEntityDO != null && currentOrChildEntityDO.containsTable("WFAction")) 
		{
			Long extendedModuleID = (Long) currentOrChildEntityDO.getFirstValue("WFAction","EXTENDED_MODULEID");
			if(extendedModuleID!=null)
			{
				String extended_module = WorkFlowRuleUtil.getModuleName(extendedModuleID);
				historyRow.set("MODULE", extended_module);
			}
			else
			{
				Long moduleID = (Long) currentOrChildEntityDO.getFirstValue("WFAction","MODULEID");
				String moduleName = WorkFlowRuleUtil.getModuleName(moduleID);
				historyRow.set("MODULE", moduleName);
			}
		}
	}
	
	/**
	 * When the group field is not internal, rule lists must be searched by group. Some
	 * search_criteria field name must contain "group" as a substring, so "group.name" also
	 * qualifies. A missing search rule throws 4012 for "search_criteria", and a missing group
	 * filter throws 4012 for "group". A search_criteria that is not an array is handled as a
	 * single JSON object.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception 
	{
		Field groupField = EntityFields.getFieldByName(this.entity,"group");
		if(groupField != null && !groupField.isInternal())
		{
			if(apiRequest.inputData.getListInfo().getSearchRule()==null) {
				throw new SDPAPIException(4012, "search_criteria");
			}
			JSONObject listInfo = apiRequest.inputData.getListInfo().getListInfo();
			Object searchObj= listInfo.get("search_criteria");
			Boolean isGroupPresent = false;
			if(searchObj instanceof JSONArray) {
				for(int i=0;i<((JSONArray)searchObj).length();i++) {
					JSONObject search=((JSONArray)searchObj).optJSONObject(i);
					String fieldName= search.optString("field");
					if(fieldName != null && fieldName.contains("group"))
					{
						isGroupPresent = true;
						break;
					}
				}
				if(!isGroupPresent)
				{
					throw new SDPAPIException(4012, "group");
				}
			}
			else {
				String fieldName = ((JSONObject)searchObj).optString("field");
				if(fieldName == null || !fieldName.contains("group"))
				{
					throw new SDPAPIException(4012, "group");
				}
			}
		}
		super.applyScopingRulesForSelectQuery(query, apiRequest);
	}
	
	/**
	 * The diff-based system log is written through the workflow util only when the entity has
	 * system logging enabled. Failures are logged and not propagated to the caller.
	 */
	@Override
	protected void populateSystemLog(EntityBeanObject newBean,EntityOperation operation,Map<String, FieldDiff> diffmap)
	{
		if(this.entity.isSysLogEnabled())
		{
			try
			{
				WorkFlowRuleUtil.populateSystemLogForWFRule(newBean, operation, diffmap, this.entity.getName());
			}
			catch(Exception ex)
			{
				WF_LOGGER.logSevere("Error while populating system log.\n",ex);
			}
		}
		
	}
	
	/**
	 * The workflow-specific error log is written before the superclass handles the error.
	 */
	@Override
	protected void handleError(APIRequest apiRequest,Exception exception) 
	{
		WorkFlowRuleUtil.logWorkflowError(apiRequest,exception, WFRuleHandler.class.getSimpleName());
		super.handleError(apiRequest, exception);
	}
	
	@Override
	protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean,EntityBeanObject withChanges)
	{
		JSONArray actionArray = ((WFRuleBean)withChanges).getActions();
		if(actionArray != null)
		{
			for(int i=0;i<actionArray.length();i++)
			{
				WFActionBean actionBean = (WFActionBean)actionArray.getJSONObject(i);
				if(WorkFlowConfig.ActionType.NOTIFICATION.getActionAPIName().equals(actionBean.getActionType()))
				{
					return false;	
				}
			}
		}
		return false;
	}
}
