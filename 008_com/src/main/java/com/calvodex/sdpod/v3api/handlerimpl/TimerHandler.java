/*
 * Serves API requests for a timer admin entity that is bound to a workflow module. It resolves the
 * module entity a timer refers to and limits queries to the module set as the default of the
 * entity's module field. When the request carries a workflow rule config, it rebuilds metadata so
 * that criteria, stage rule and initial delay fields point at module-specific meta URLs or hold
 * embedded field lists. Stage collections are sorted by stage number. Reads mark the request so
 * criteria get transformed. Rule validators are built by reflection from the workflow config when
 * one exists, and otherwise come from the parent.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.validator.WorkFlowCriteriaValidator;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaHolder;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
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

	@Override
	public Entity getRefferedEntity(EntityBeanObject beanObj) {
		String moduleName = null;
		TimerBean timerBean = (TimerBean) beanObj;
		try {
			// The module JSON may carry either a name or only an id; with no "name" key, the id is
			// turned into a module name.
			moduleName = (timerBean.getModule().has("name")) ? timerBean.getModule().getString("name") : WorkFlowRuleUtil.getModuleName(timerBean.getModule().getLong("id"));
			return Entity.getByName(moduleName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}

	 @Override
	    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
	            throws Exception {

	    	// Requests that skip authorization or run as the system user are always allowed
	        if(apiRequest.requestPolicy.skipAuthorization || ServiceDeskUtil.getInstance().isSystemUserInAPI())
	        {
	            return true;
	        }
	        // In every other case, the parent's role-based check decides.
	        return super.isAuthorized(info, definedRoles, eob, apiRequest);
	    }
	 
	public boolean isSubReqErrorMsgNeeded()
	 {
		 return true;
	 }
	
	@Override
	public void applyEntityScope(SelectQuery query) {
		super.applyEntityScope(query);
		try {
			Field moduleField = EntityFields.getFieldByName(entity, "module");
			// The filter is added only when the module field maps to a real table column and has a
			// default value; that default is a module name, and it is converted to its id for the
			// comparison.
			if (query != null && moduleField != null && moduleField.getTableName() != null && moduleField.getColumnName() != null && query != null && moduleField.getDefaultValue() != null) {
				Long moduleVal = WorkFlowRuleUtil.getModuleId(moduleField.getDefaultValue());
				Criteria crit = new Criteria(Column.getColumn(moduleField.getTableName(), moduleField.getColumnName()), moduleVal, 0);
				// The module condition is ANDed onto any existing criteria, so the scope the
				// parent just applied is kept rather than replaced.
				if (query.getCriteria() != null) {
					query.setCriteria(query.getCriteria().and(crit));
				} else {
					query.setCriteria(crit);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while applying module criteria in Timer");
			e.printStackTrace();
		}
	}

	@Override
	protected boolean includeFieldInMetainfo(Field field, com.calvodex.sdpod.v3api.InputData inputData, NavigationInfo parentInfo) {
		// The stages field is always listed in the metainfo, whatever the parent's inclusion rules
		// say.
		if ("stages".equals(field.getName())) {
			return true;
		}

		return super.includeFieldInMetainfo(field, inputData, parentInfo);

	}


	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = null;
		WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
		// Timer-specific rewriting happens only when the request resolves to a present workflow
		// config; otherwise the parent's metadata is returned unchanged.
		if (metaDetails.getRuleConfigObj() != null && metaDetails.getRuleConfigObj().isPresent()) {
			WorkFlowConfig wfConf = (WorkFlowConfig) metaDetails.getRuleConfigObj().get();
			metaInfo = super.getMetaInfoFor(apiRequest);
			reConstructTimerMetaInfo(apiRequest, metaInfo, wfConf);
		} else {
			metaInfo = super.getMetaInfoFor(apiRequest);
		}

		return metaInfo;
	}

	protected void reConstructTimerMetaInfo(APIRequest apiRequest, JSONObject metaInfoObj, WorkFlowConfig wfConf) throws Exception
	{
		// Each criteria-type field gets its href rewritten first; the stages field is handled
		// after that.
		List<Field> criteriafields = EntityFields.getFieldsByType(entity, FieldType.CRITERIA);
		for(Field field : criteriafields)
		{
			modifyCriteriaMeta(apiRequest, metaInfoObj, field, wfConf);
		}
		Field stageField =entity.getFieldByName("stages");
		modifyStagesMeta(apiRequest, metaInfoObj, stageField, wfConf);
	}

	protected void modifyCriteriaMeta(APIRequest apiRequest, JSONObject metaInfoObj, Field criteriaField, WorkFlowConfig ruleConf) throws Exception
	{

		// This expects the metainfo to hold a "fields" object keyed by this field's name;
		// org.json's getJSONObject throws if either is missing.
		JSONObject criteriaMeta = metaInfoObj.getJSONObject("fields").getJSONObject(criteriaField.getName());
		if(apiRequest != null)
		{
			WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
			JSONObject inputData = getInputDataForEntityMeta(apiRequest, criteriaField, "criteria");
			// The criteria meta is built against the workflow's module entity, with input naming
			// this entity's criteria (for example "timer.criteria" for an entity named timer), and
			// the href becomes that meta's URL.
			metaDetails.setCriteriaMetaDetails(Entity.getByName(metaDetails.getModule().getString("name")),inputData); // No I18N
			String url = metaDetails.getCriteriaMetaDetails().getMetaInfoURL();
			criteriaMeta.put("href",url); //No I18N
		}
	}

	protected void modifyStagesMeta(APIRequest apiRequest, JSONObject metaInfoObj, Field stageField, WorkFlowConfig ruleConf) throws Exception
	{

		JSONObject stageMeta = metaInfoObj.getJSONObject("fields").getJSONObject(stageField.getName());
		// The stage field's own href is dropped; only its rule sub-fields get hrefs, which are set
		// below.
		if(stageMeta.has("href"))
		{
			stageMeta.remove("href");
		}
		if(stageMeta.has("fields"))
		{
			JSONObject fields= stageMeta.getJSONObject("fields");
			WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
			Iterator itr = fields.keys();
			while(itr.hasNext())
			{
				String key = (String) itr.next();
				// For rule keys, the path runs from the stage entity to its rule association field
				// and then to that association's "rule" field, and the href is built for the rule
				// field's referenced entity. getInputDataForEntityMeta returns null for these
				// keys.
				if("during_rules".equals(key) || "after_rules".equals(key))
				{
					JSONObject fieldObj = fields.getJSONObject(key);
					JSONObject inputData = getInputDataForEntityMeta(apiRequest, stageField, key);
					Field rulesAssociationField = EntityFields.getFieldByName(stageField.getRefEntity(), key);
					Field ruleField = EntityFields.getFieldByName(rulesAssociationField.getRefEntity(), "rule");
					WorkFlowMetaHolder holder = new WorkFlowMetaHolder(ruleField.getRefEntity(), inputData);
					String url = holder.getMetaInfoURL();
					fieldObj.put("href",url); //No I18N
				}
				else if ("initial_delay_configuration".equals(key))
				{
					JSONObject fieldObj = fields.getJSONObject(key);
					// If no allowed fields are found, the value is null, and org.json's put then
					// removes the "fields" key.
					JSONObject dateFields = getAllowedFieldsForInitialDelayConfig(apiRequest);
					fieldObj.put("fields",dateFields); //No I18N
				}
			}
		}
	}

	public JSONObject getInputDataForEntityMeta(APIRequest apiRequest, Field field, String forMeta) throws Exception
	{
		JSONObject metaInfoInput = null;
		WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
		if(forMeta!=null)
		{
			// Only "criteria" and "initial_delay_configuration" produce an input object, of the
			// form {"for": "<entity name>.<forMeta>"}; any other value, or null, returns null.
			switch (forMeta) {
			case "criteria":
				metaInfoInput = new JSONObject();
				metaInfoInput.put("for",entity.getName()+"."+forMeta); // No I18N
				break;
			case "initial_delay_configuration":
				metaInfoInput = new JSONObject();
				metaInfoInput.put("for",entity.getName()+"."+forMeta); // No I18N
				break;
			default:
				break;
			}
		}
		return metaInfoInput;
	}

	@Override
	protected boolean includeChildFields(Field f, Field childfield,com.calvodex.sdpod.v3api.InputData inputData) {
		if("stages".equals(f.getName()))
		{
			// These four child fields of stages are always included, even if the parent would
			// exclude them.
			List<String> allowedList = Arrays.asList("during_rules", "after_rules", "initial_delay_configuration", "repeat_configuration"); // No I18N
			if(allowedList.contains(childfield.getName()))
			{
				return true;
			}
		}
		return super.includeChildFields(f, childfield, inputData);

	}

	public JSONObject getAllowedFieldsForInitialDelayConfig(APIRequest apiRequest) throws Exception
	{
		if(apiRequest != null)
		{
			// An internal GET metainfo call is made on the workflow's module entity, and the
			// "fields" object of its output is returned. The result is null when there is no
			// request, the call fails, the output is not a JSONObject, or it has no "fields".
			Field initialDelay = EntityFields.getFieldByName(entity.getFieldByName("stages").getRefEntity(), "initial_delay_configuration");
			WorkFlowMetaDetails metaDetails= WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
			Entity moduleEntity = Entity.getByName(metaDetails.getModule().getString("name"));
			JSONObject inputObj = getInputDataForEntityMeta(apiRequest, initialDelay, "initial_delay_configuration");
			InternalAPICallDetail.InternalAPICallBuilder apiInputBuilder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(moduleEntity, null);
			apiInputBuilder.setConvenienceOperation("metainfo");
			apiInputBuilder.setInputJSONObject(inputObj);
			InternalAPICallDetail.InternalAPICallResult result = apiInputBuilder.buildAndInvoke();
			if(result.isAPICallSuccessfull() && result.getOutputData() instanceof JSONObject)
			{
				JSONObject obj = (JSONObject) result.getOutputData();
				if(obj!=null && obj.has("fields"))
				{
					return obj.getJSONObject("fields");
				}
			}
		}
		return null;
	}

	@Override
	public SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
		SelectQuery query = super.getSelectQueryForCollectionField(field, id);
		if("stages".equals(field.getName()))
		{
			// Any sort columns already on the query are kept, and stage_number is appended after
			// them, so stages come back in stage order.
			List<SortColumn> sortColumns = (query.getSortColumns() == null) ? new ArrayList<>() : query.getSortColumns();
			Field stageNo = EntityFields.getFieldByName(field.getRefEntity(), "stage_number");
			sortColumns.add(new SortColumn(Column.getColumn(stageNo.getTableName(), stageNo.getColumnName()), true));
			query.addSortColumns(sortColumns);
		}
		return query;
	}

	@Override
	public EntityBeanObject get(Long id, DataObject dobj) throws Exception {
		APIRequest request = APIContext.getAPIRequest();
		// The flag is set only when absent, so a value already placed on the request, including
		// false, is kept.
		if(request.getTransientValue("transform_criteria") == null)
		{
			request.setTransientValue("transform_criteria", true); // No I18N
		}
		return super.get(id, dobj);
	}


	@Override
	public RuleValidator getRuleValidatorInstance(Entity entityForRule, EntityBeanObject currentBean) throws SDPAPIException
	{
		EntityHandler handler = (EntityHandler) entityForRule.getHandlerInstance();
		
		Field typeField = EntityFields.getFieldByName(entityForRule, "type");
		Field moduleFieldInCurrentEntity = EntityFields.getFieldByName(entityForRule,"module");
		// A workflow config can be looked up only when both the type and module fields of the rule
		// entity have default values; the type default is mapped to a WorkFlowType.
		if(typeField!=null && moduleFieldInCurrentEntity !=null && moduleFieldInCurrentEntity.getDefaultValue()!=null && typeField.getDefaultValue()!=null)
		{
			Optional<WorkFlowConfig> ruleConfigObj = WorkFlowConfig.getWorkflowConf(moduleFieldInCurrentEntity.getDefaultValue(),WorkFlowConfig.WorkFlowType.getValueForString(typeField.getDefaultValue()));

			if(ruleConfigObj.isPresent())
			{
				try
				{
					Class<WorkFlow> validatorClass = ruleConfigObj.get().getWorkFlowCriteriaValidatorClass();
					// The three-argument constructor, which takes the workflow meta details, is
					// preferred when a current request exists and yields details; otherwise the
					// two-argument constructor is used.
					if(APIContext.getAPIRequest() != null)
					{
						WorkFlowMetaDetails details = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
						if(details != null)
						{
							// The handler is cast to PreDefaultEntityHandler to resolve the entity
							// the bean refers to; the reflected validator class must expose the
							// matching constructor.
							return (WorkFlowCriteriaValidator) validatorClass.getConstructor(Entity.class,EntityBeanObject.class, WorkFlowMetaDetails.class).newInstance((((PreDefaultEntityHandler)handler)).getRefferedEntity(currentBean), currentBean, details);
						}
					}
					return (WorkFlowCriteriaValidator) validatorClass.getConstructor(Entity.class,EntityBeanObject.class).newInstance(((PreDefaultEntityHandler)handler).getRefferedEntity(currentBean), currentBean);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		// The parent's validator is also used when the defaults are missing or no workflow config
		// is found.
		return super.getRuleValidatorInstance(entityForRule, currentBean);
	}

}
