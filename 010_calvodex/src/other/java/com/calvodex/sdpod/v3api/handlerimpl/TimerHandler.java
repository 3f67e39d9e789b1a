/*
 * Serves timer workflow records through the generic admin entity handler, narrowing its behaviour
 * to the module a timer belongs to. The module comes either from the timer bean's extended module
 * or plain module (the extended one wins throughout), or from workflow base and meta details
 * derived from the current API request in APIContext. Those details drive the module filter on
 * select queries, rebuilt metainfo links for criteria and stage rule fields, choice of a
 * per-module criteria validator, and the module written to and filtered in audit history. Most
 * overrides call the superclass first and then add criteria, sort columns or JSON entries to its
 * result.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestPolicy;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.WorkFlowCriteriaValidator;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowBaseData;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaHolder;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerHandler extends AdminEntityHandler {
	private static Logger logger = Logger.getLogger(TimerHandler.class.getName());
	
	public TimerHandler(Entity entity) {
		super(entity);
	}
	
	/**
	 * Picks the extended module when present, else the module, and takes its "name" or, if that
	 * key is absent, looks the name up from its "id". For example an extended module {"id": 5}
	 * resolves through getModuleName(5). Any failure inside the try, including a
	 * NullPointerException when both module objects are null, is logged and the handler's own
	 * entity is returned instead.
	 */
	@Override
	public Entity getRefferedEntity(EntityBeanObject beanObj) {
		String moduleName = null;
		TimerBean timerBean = (TimerBean) beanObj;
		try {
			JSONObject extendedModule = timerBean.getExtendedModule();
			JSONObject module = timerBean.getModule();
			
			if (extendedModule != null) {
				moduleName = extendedModule.has("name") ? extendedModule.getString("name") : WorkFlowRuleUtil.getModuleName(extendedModule.getLong("id"));
			}
			else {
				moduleName = module.has("name") ? module.getString("name") : WorkFlowRuleUtil.getModuleName(module.getLong("id"));
			}
			
			return Entity.getByName(moduleName);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Error occurred while obtaining the Module: {0}", new Object[]{e});
			e.printStackTrace();
			return entity;
		}
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Called for its effect only; the returned base data is not read here.
		WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest, entity, info.oldBean);
		// Only requests that are not internal calls and that target this handler's entity go
		// through APIRequest.validateRequest; skipAuthorization or a system user then
		// short-circuits the role check in the superclass.
		if (apiRequest.requestPolicy.requestSource != APIRequestPolicy.RequestSourceEnum.INTERNAL_CALL) {
			if (entity.equals(apiRequest.entity)) {
				APIRequest.validateRequest(apiRequest);
			}
		}
		if (apiRequest.requestPolicy.skipAuthorization || ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			return true;
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	public boolean isSubReqErrorMsgNeeded() {
		return true;
	}
	
	/**
	 * After the superclass scope, adds a criterion on the entity's "module" column using the
	 * module id taken from the request's workflow base data. Nothing is added when there is no
	 * current API request, the entity lacks a mapped module field, or the id resolves to null, and
	 * any exception is logged with the query left as it was.
	 */
	@Override
	public void applyEntityScope(SelectQuery query) {
		super.applyEntityScope(query);
		if (APIContext.getAPIRequest() == null) {
			return;
		}
		try {
			Field moduleField = EntityFields.getFieldByName(entity, "module");
			if (query != null && moduleField != null && moduleField.getTableName() != null && moduleField.getColumnName() != null && query != null) {
				Long moduleVal = WorkFlowRuleUtil.getModuleId(WorkFlowRuleUtil.getWorkFlowBaseData(APIContext.getAPIRequest(), entity, null).getModuleName());
				if (moduleVal != null) {
					Criteria crit = new Criteria(Column.getColumn(moduleField.getTableName(), moduleField.getColumnName()), moduleVal, 0);
					// ANDing keeps the superclass scope; replacing the criteria would drop it.
					if (query.getCriteria() != null) {
						query.setCriteria(query.getCriteria().and(crit));
					}
					else {
						query.setCriteria(crit);
					}
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while applying module criteria in Timer: {0}", new Object[]{e});
			e.printStackTrace();
		}
	}
	
	/**
	 * "stages" is listed in metainfo whatever the superclass rule says, so the stage sub-entity
	 * meta rebuilt later is present.
	 */
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		if ("stages".equals(field.getName())) {
			return true;
		}
		else {
			return super.includeFieldInMetainfo(field, inputData, parentInfo);
		}
	}
	
	/**
	 * The superclass metainfo is returned unchanged unless the meta details hold a present rule
	 * config; a null or empty Optional both take the plain path.
	 */
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = null;
		WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
		if (metaDetails.getRuleConfigObj() != null && metaDetails.getRuleConfigObj().isPresent()) {
			WorkFlowConfig wfConf = (WorkFlowConfig) metaDetails.getRuleConfigObj().get();
			metaInfo = super.getMetaInfoFor(apiRequest);
			reConstructTimerMetaInfo(apiRequest, metaInfo, wfConf);
		}
		else {
			metaInfo = super.getMetaInfoFor(apiRequest);
		}
		return metaInfo;
	}
	
	/**
	 * Rewrites each CRITERIA-typed field's href, then adjusts the "stages" sub-entity meta; the
	 * entity must have a "stages" field because it is dereferenced in modifyStagesMeta.
	 */
	protected void reConstructTimerMetaInfo(APIRequest apiRequest, JSONObject metaInfoObj, WorkFlowConfig wfConf) throws Exception {
		List<Field> criteriafields = EntityFields.getFieldsByType(entity, FieldType.CRITERIA);
		for (Field field : criteriafields) {
			modifyCriteriaMeta(apiRequest, metaInfoObj, field, wfConf);
		}
		Field stageField = entity.getFieldByName("stages");
		modifyStagesMeta(apiRequest, metaInfoObj, stageField, wfConf);
	}
	
	/**
	 * Points the criteria field's href at the metainfo URL of the module the criteria is evaluated
	 * against, the extended module when set. The input carries "for" as the entity name plus
	 * ".criteria", so an entity named timer sends "timer.criteria". setCriteriaMetaDetails must
	 * run before getCriteriaMetaDetails reads the URL. With a null request the meta is left
	 * untouched, but fields.<name> must exist or getJSONObject throws.
	 */
	protected void modifyCriteriaMeta(APIRequest apiRequest, JSONObject metaInfoObj, Field criteriaField, WorkFlowConfig ruleConf) throws Exception {
		JSONObject criteriaMeta = metaInfoObj.getJSONObject("fields").getJSONObject(criteriaField.getName());
		if (apiRequest != null) {
			WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
			JSONObject inputData = getInputDataForEntityMeta(apiRequest, criteriaField, "criteria");
			Entity criteriaRefEntity = metaDetails.getExtendedModule() != null ? Entity.getByName(metaDetails.getExtendedModuleName()) : Entity.getByName(metaDetails.getModuleName());
			metaDetails.setCriteriaMetaDetails(criteriaRefEntity, inputData);
			String url = metaDetails.getCriteriaMetaDetails().getMetaInfoURL();
			criteriaMeta.put("href", url);
		}
		
	}
	
	/**
	 * Drops the stages href, then relinks rule fields and fills the initial delay field list
	 * inside the stage field meta.
	 */
	protected void modifyStagesMeta(APIRequest apiRequest, JSONObject metaInfoObj, Field stageField, WorkFlowConfig ruleConf) throws Exception {
		JSONObject stageMeta = metaInfoObj.getJSONObject("sub_entities").getJSONObject(stageField.getName());
		if (stageMeta.has("href")) {
			stageMeta.remove("href");
		}
		if (stageMeta.has("fields")) {
			JSONObject fields = stageMeta.getJSONObject("fields");
			WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
			// Only nested field objects are changed, never the key set of fields being iterated.
			for (Iterator itr = fields.keys(); itr.hasNext();) {
				String key = (String) itr.next();
				if ("during_rules".equals(key) || "after_rules".equals(key)) {
					JSONObject fieldObj = fields.getJSONObject(key);
					// For during_rules and after_rules this input is null, since
					// getInputDataForEntityMeta builds input only for criteria and
					// initial_delay_configuration.
					JSONObject inputData = getInputDataForEntityMeta(apiRequest, stageField, key);
					
					// The link follows stage entity to the rules association entity to the entity
					// referenced by its "rule" field, and the href is that entity's metainfo URL.
					Field rulesAssociationField = EntityFields.getFieldByName(stageField.getRefEntity(), key);
					Field ruleField = EntityFields.getFieldByName(rulesAssociationField.getRefEntity(), "rule");
					
					WorkFlowMetaHolder holder = new WorkFlowMetaHolder(ruleField.getRefEntity(), inputData);
					String url = holder.getMetaInfoURL();
					fieldObj.put("href", url);
				}
				else if ("initial_delay_configuration".equals(key)) {
					JSONObject fieldObj = fields.getJSONObject(key);
					JSONObject dateFields = getAllowedFieldsForInitialDelayConfig(apiRequest);
					// When the module lookup yields null, org.json's put with a null value removes
					// any existing "fields" entry.
					fieldObj.put("fields", dateFields);
				}
				
			}
		}
	}
	
	/**
	 * Returns {"for": "<entity name>.<forMeta>"} only for "criteria" and
	 * "initial_delay_configuration"; any other value, or null, yields null.
	 */
	public JSONObject getInputDataForEntityMeta(APIRequest apiRequest, Field field, String forMeta) throws Exception {
		JSONObject metaInfoInput = null;
		WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
		if (forMeta != null) {
			switch (forMeta) {
				case "criteria":
					metaInfoInput = new JSONObject();
					metaInfoInput.put("for", entity.getName() + "." + forMeta);
					break;
				case "initial_delay_configuration":
					metaInfoInput = new JSONObject();
					metaInfoInput.put("for", entity.getName() + "." + forMeta);
					break;
				default:
					break;
			}
		}
		return metaInfoInput;
	}
	
	@Override
	protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
		if ("stages".equals(f.getName())) {
			// These five children of "stages" are always included; other children and other
			// parents defer to the superclass.
			List<String> allowedList = Arrays.asList(new String[] { "during_rules", "after_rules", "initial_delay_configuration", "repeat_configuration", "actions" });
			if (allowedList.contains(childfield.getName())) {
				return true;
			}
		}
		return super.includeChildFields(f, childfield, inputData);
	}
	
	/**
	 * Asks the module entity for its metainfo through an internal GET call with the "metainfo"
	 * convenience operation and the initial delay "for" input, returning the "fields" object of
	 * the reply. Null comes back when the request is null, the call fails, the output is not a
	 * JSONObject, or it has no "fields".
	 */
	public JSONObject getAllowedFieldsForInitialDelayConfig(APIRequest apiRequest) throws Exception {
		if (apiRequest != null) {
			Field initialDelay = EntityFields.getFieldByName(entity.getFieldByName("stages").getRefEntity(), "initial_delay_configuration");
			WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
			Entity moduleEntity = metaDetails.getExtendedModule() != null ? Entity.getByName(metaDetails.getExtendedModuleName()) : Entity.getByName(metaDetails.getModuleName());
			JSONObject inputObj = getInputDataForEntityMeta(apiRequest, initialDelay, "initial_delay_configuration");
			InternalAPICallDetail.InternalAPICallBuilder apiInputBuilder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(moduleEntity, null);
			apiInputBuilder.setConvenienceOperation("metainfo");
			apiInputBuilder.setInputJSONObject(inputObj);
			InternalAPICallDetail.InternalAPICallResult result = apiInputBuilder.buildAndInvoke();
			if (result.isAPICallSuccessfull() && result.getOutputData() instanceof JSONObject) {
				JSONObject obj = ((JSONObject) result.getOutputData());
				if (obj != null) {
					if (obj.has("fields")) {
						return obj.getJSONObject("fields");
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Stage collections get an extra sort column on stage_number appended to whatever sort columns
	 * the superclass query already had, so stages are returned in stage number order.
	 */
	@Override
	public SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
		SelectQuery query = super.getSelectQueryForCollectionField(field, id);
		if ("stages".equals(field.getName())) {
			List<SortColumn> sortColumns = query.getSortColumns() == null ? new ArrayList<SortColumn>() : query.getSortColumns();
			Field stageNo = EntityFields.getFieldByName(field.getRefEntity(), "stage_number");
			sortColumns.add(new SortColumn(Column.getColumn(stageNo.getTableName(), stageNo.getColumnName()), true));
			query.addSortColumns(sortColumns);
		}
		return query;
	}
	
	/**
	 * Chooses the validator for rule criteria. The module name comes from the bean's extended or
	 * plain module id when the request entity is not a child of timer (failure leaves it null),
	 * otherwise from the request's workflow base data. Only when the rule entity has both "type"
	 * and "module" fields, the module is known, the type field has a default, and a workflow
	 * config exists for that module and type is the config's validator class built reflectively.
	 * Any failure there, including the cast of the handler, is logged and the superclass validator
	 * is returned.
	 */
	@Override
	public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean) throws SDPAPIException {
		EntityHandler handler = (EntityHandler) entityForRule.getHandlerInstance();
		Field typeField = EntityFields.getFieldByName(entityForRule, "type");
		Field moduleFieldInCurrentEntity = EntityFields.getFieldByName(entityForRule, "module");
		APIRequest apiRequest = APIContext.getAPIRequest();
		String module = null;
		if (!WorkFlowRuleUtil.isChildEntity(apiRequest.entity, Entity.getByName("timer"))) {
			TimerBean timerBean = ((TimerBean) currentBean);
			JSONObject moduleObj = timerBean.getExtendedModule() != null ? timerBean.getExtendedModule() : timerBean.getModule();
			try {
				module = WorkFlowRuleUtil.getModuleName(moduleObj.getLong("id"));
			}
			catch (Exception e) {
				// module stays null and the default validator is used
			}
		}
		else {
			WorkFlowBaseData workFlowBaseData = WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest, entityForRule, currentBean);
			module = workFlowBaseData.getExtendedModuleName() != null ? workFlowBaseData.getExtendedModuleName() : workFlowBaseData.getModuleName();
		}
		
		if (typeField != null && moduleFieldInCurrentEntity != null) {
			if (module != null) {
				if (typeField.getDefaultValue() != null) {
					Optional<WorkFlowConfig> ruleConfigObj = WorkFlowConfig.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.getValueForString(typeField.getDefaultValue()));
					
					if (ruleConfigObj.isPresent()) {
						try {
							Class<WorkFlow> validatorClass = ruleConfigObj.get().getWorkFlowCriteriaValidatorClass();
							// The three-argument constructor is tried first so the validator also
							// receives the meta details; it falls back to the two-argument form
							// when no request or details exist.
							if (APIContext.getAPIRequest() != null) {
								WorkFlowMetaDetails details = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
								if (details != null) {
									return (WorkFlowCriteriaValidator) validatorClass.getConstructor(new Class[] { Entity.class, EntityBeanObject.class, WorkFlowMetaDetails.class }).newInstance(new Object[] { ((PreDefaultEntityHandler) handler).getRefferedEntity(currentBean), currentBean, details });
								}
							}
							return (WorkFlowCriteriaValidator) validatorClass.getConstructor(new Class[] { Entity.class, EntityBeanObject.class }).newInstance(new Object[] { ((PreDefaultEntityHandler) handler).getRefferedEntity(currentBean), currentBean });
						}
						catch (Exception e) {
							logger.log(Level.SEVERE, "Error while getting the instance of WorkFlowCriteriaValidator: {0}", new Object[] { e });
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		return super.getRuleValidatorInstance(entityForRule, field, currentBean);
	}
	
	/**
	 * The MODULE column is taken from the top-level request's meta details, so rows written under
	 * a sub-request share the parent's module. For example a non-simple TimerAction under module
	 * "requests" is stored as "requests_timer_action". When the module name is null, MODULE keeps
	 * whatever the superclass set.
	 */
	@Override
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
		APIRequest request = APIContext.getAPIRequest();
		APIRequest parentReq = request.isSubRequest() ? ((APIRequest.SubApiRequest) request).getParentRequest() : request;
		WorkFlowMetaDetails details = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(parentReq);
		if (details.getModuleName() != null) {
			String moduleName = details.getModuleName();
			// timer actions that are not simple timers are recorded under a separate module name
			if (currentOrChildEntityDO != null && currentOrChildEntityDO.containsTable("TimerAction")) {
				Boolean isSimpleTimer = (Boolean) currentOrChildEntityDO.getRow("TimerAction").getBoolean("IS_SIMPLE_TIMER");
				if (!isSimpleTimer) {
					moduleName = moduleName + "_timer_action";
				}
			}
			historyRow.set("MODULE", moduleName);
		}
	}
	
	/**
	 * Passes every argument through to the superclass unchanged.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
	}
	
	@Override
	protected void handleError(APIRequest apiRequest, Exception exception) {
		// Logs through the workflow error log tagged with this class's simple name before the
		// superclass handles the error.
		WorkFlowRuleUtil.logWorkflowError(apiRequest, exception, TimerHandler.class.getSimpleName());
		super.handleError(apiRequest, exception);
	}

	/**
	 * Limits history to the "add", "edit" and "delete" operations on AdminAuditHistory, merged
	 * with the superclass scope. A "module" value in the request input narrows it further to that
	 * exact MODULE string, so passing "requests_timer_action" selects the rows fillHistoryRow
	 * stored under that suffixed name.
	 */
	@Override
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		Criteria crit = super.getHistoryScopeCriteria(navigationInfo);
		Criteria operationCriteria = new Criteria(new Column("AdminAuditHistory", "OPERATION"), new String[]{"add", "edit", "delete"}, 8);
		crit = SDPAPIUtil.mergeCriteria(crit, operationCriteria);
		JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
		if (inputData != null){
			if(inputData.has("module")) {
				return SDPAPIUtil.mergeCriteria(crit, new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"),  inputData.getString("module"), 0));
			}
		}
		return crit;
	}

	/**
	 * When the base data has a module, records are limited to TimerAction rows whose MODULEID or
	 * EXTENDED_MODULEID equals that module's id, and the and() applied to that OR then also
	 * requires IS_SIMPLE_TIMER to be true. A failed getLong is logged and only the superclass
	 * criteria are returned.
	 */
	@Override
	protected Criteria getCriteriaForHistoryRecords(){
		Criteria crit = super.getCriteriaForHistoryRecords();
		WorkFlowBaseData workFlowBaseData = WorkFlowRuleUtil.getWorkFlowBaseData(APIContext.getAPIRequest(), entity, null);
		if (workFlowBaseData.getModule() != null){
			try {
				Criteria moduleCrit = new Criteria(Column.getColumn("TimerAction", "MODULEID"), workFlowBaseData.getModule().getLong("id"), 0);
				moduleCrit = moduleCrit.or(new Criteria(Column.getColumn("TimerAction", "EXTENDED_MODULEID"), workFlowBaseData.getModule().getLong("id"), 0));
				moduleCrit = moduleCrit.and(new Criteria(Column.getColumn("TimerAction", "IS_SIMPLE_TIMER"), true, 0));
				crit = SDPAPIUtil.mergeCriteria(crit, moduleCrit);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occurred while adding module criteria for sub entities.", e);
			}
		}
		return crit;
	}
}
