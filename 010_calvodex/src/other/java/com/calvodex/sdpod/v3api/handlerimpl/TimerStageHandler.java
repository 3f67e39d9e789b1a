/*
 * Handles API calls for a workflow timer-stage entity on top of the admin entity handler. A
 * sub-request first takes its workflow meta details from its parent request, and then the base
 * flow runs. When input is converted, the order of stage actions is written into their action-map
 * rows. Metadata exposes the "actions" sub-fields allowed by the module's timer action config,
 * each with its own meta-info link. History for nested operations is tied to the timer two request
 * levels up, by walking the sub-request chain current, then stage, then timer, and it is tagged
 * with that timer's entity name and its module.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequest.SubApiRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerStageBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowBaseData;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaHolder;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each override changes one hook of the base handler and then, in most cases, hands back to it.
 */
public class TimerStageHandler extends AdminEntityHandler {

	public TimerStageHandler(Entity entity) {
		super(entity);
	}

	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		// Only sub-requests need this step. The parent's details are stored on the sub-request
		// under WORKFLOW_META_DETAILS before super runs, so hooks called during base handling can
		// read them from the sub-request.
		if (request instanceof SubApiRequest) {//Subrequest
			//Handle directly original request
			APIRequest timerRequest = ((SubApiRequest) request).getParentRequest();
			// Either transient key on the parent is enough. When neither is set, nothing is copied
			// and the base call proceeds unchanged.
			if(timerRequest.getTransientValue("WORKFLOW_META_DETAILS") !=null || timerRequest.getTransientValue("WORKFLOW_META_DETAILS_HOLDER") !=null){
				WorkFlowMetaDetails details = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(timerRequest);
				request.setTransientValue("WORKFLOW_META_DETAILS", details);
			}
		}
		super.handleAPICall(request);
	}

	/**
	 * After the base conversion, each stage action that has an id gets its "order" value written
	 * into the matching TimerStageActionMap row. For example, an action with id 12 and order "2"
	 * updates the row with ACTIONID 12 and a null ORDERID to ORDERID 2. A non-numeric order makes
	 * parseInt throw.
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		if (dobj.containsTable("TimerStageActionMap")) {
			TimerStageBean stageBean = (TimerStageBean) apiRequest.inputData.getCurrentBeanObject();
			JSONArray actions = stageBean.getActions();
			for(int i=0;i< actions.length();i++) {
				WFActionBean actionBean = (WFActionBean) actions.getJSONObject(i);
				Long actionID = actionBean.getId();
				// Actions without an id are skipped, so their rows keep whatever ORDERID the base
				// conversion gave them.
				if(actionID != null) {
					Criteria actionCrit = new Criteria(Column.getColumn("TimerStageActionMap", "ACTIONID"), actionID, QueryConstants.EQUAL);
					// Matching only rows whose ORDERID is still null means rows that already carry
					// an order are never overwritten.
					actionCrit = actionCrit.and(new Criteria(Column.getColumn("TimerStageActionMap", "ORDERID"), null, QueryConstants.EQUAL));
					Row row = dobj.getRow("TimerStageActionMap",actionCrit);
					if(row !=null) {
						row.set("ORDERID", Integer.parseInt(actionBean.get("order").toString()));
						dobj.updateRow(row);
					}
				}
			}
		}
		return dobj;
	}

	/**
	 * The module comes from the request held in APIContext, not from inputData. An "actions" child
	 * field is forced in only when the module has a timer action config, the child is an action
	 * field, and its sub-fields are allowed for the supported timer actions. In every other case
	 * the base rule decides.
	 */
	@Override
	protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
		APIRequest apiRequest = APIContext.getAPIRequest();
		WorkFlowBaseData workFlowBaseData = WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest, apiRequest.entity, null);
		String module = workFlowBaseData.getModuleName();
		Optional<ActionConfig> timerConfigOpt = ActionConfig.getActionConf(module, ActionType.TIMER);
		if (timerConfigOpt.isPresent()) {
			TimerActionConfig timerActionConfig = (TimerActionConfig) timerConfigOpt.get();
			if ("actions".equals(f.getName()) && WorkFlowRuleUtil.isActionField(childfield.getName())
					&& WorkFlowRuleUtil.isActSubFldsAllowed(childfield, timerActionConfig.getSupportedActions())) {
				return true;
			}
		}
		return super.includeChildFields(f, childfield, inputData);
	}

	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		// "actions" always appears in meta info, whatever the base rules say.
		if("actions".equals(field.getName())) {
			return true;
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}

	/**
	 * The actions sub-entity meta is rewritten only when the current module has a timer action
	 * config. Otherwise the base meta is returned as it is.
	 */
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {

		JSONObject metainfo = super.getMetaInfoFor(apiRequest);
		Field actionField = entity.getFieldByName("actions");

		WorkFlowBaseData workFlowBaseData = WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest, apiRequest.entity, null);
		String module = workFlowBaseData.getModuleName();
		Optional<ActionConfig> timerConfigOpt = ActionConfig.getActionConf(module, ActionType.TIMER);
		if (timerConfigOpt.isPresent()) {
			TimerActionConfig timerConfig = (TimerActionConfig) timerConfigOpt.get();
			modifyActionsMeta(apiRequest, metainfo, actionField, timerConfig, module);
		}
		return metainfo;
	}

	/**
	 * Each action-field key in the actions sub-entity meta is mapped to one or more action types.
	 * For each type that the timer config supports and the license allows, the type is registered
	 * on a SIMPLE_TIMERS meta-details object and the field gets that type's meta-info URL as its
	 * href. If the sub-entity has no meta, the method returns without changes.
	 */
	private void modifyActionsMeta(APIRequest apiRequest, JSONObject metaInfoObj, Field actionField, TimerActionConfig ruleConf,String module) throws Exception {

		JSONObject actionsMeta = metaInfoObj.getJSONObject("sub_entities").optJSONObject(actionField.getName());
		WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getMetaDetailsInstance(module, "SIMPLE_TIMERS", false, null);
		if(actionsMeta == null) {
			return;
		}
		if (actionsMeta.has("href")) {
			// The sub-entity-level href is dropped. Per-field hrefs are set further down instead.
			actionsMeta.remove("href");
		}
		if (actionsMeta.has("fields")) {
			JSONObject fields = actionsMeta.getJSONObject("fields");
			Iterator itr = fields.keys();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				if (WorkFlowRuleUtil.isActionField(key)) {
					JSONObject fieldObj = fields.getJSONObject(key);
					// One key can map to several types. Each matching type writes to the same
					// fieldObj, so the href from the last matching type in the list is the one
					// kept.
					ArrayList<ActionType> list = ActionType.getValuesForAPIName(key);
					for (int i = 0; i < list.size(); i++) {
						if(ruleConf.getSupportedActions().contains(list.get(i)) && WorkFlowRuleUtil.isActionTypeApplicableForLicense(list.get(i))){
							JSONObject inputData = getInputDataForEntityMeta(apiRequest, actionField, key, list.get(i),module);
							// inputData is null for any key that getInputDataForEntityMeta has no
							// case for.
							if (inputData != null) {
								if (ActionType.CUSTOM_FUNCTION == list.get(i)) {
									// The custom function entity is found by following the actions
									// ref entity's "custom_function" field to its own ref entity.
									Entity custom_func_entity =  actionField.getRefEntity().getFieldByName("custom_function").getRefEntity();
									metaDetails.addActionMetaDetails(list.get(i),custom_func_entity.getPath(),inputData);
								}else if(ActionType.SUB_RULES == list.get(i)){
									// The sub-rule entity defaults to "wfactionsubrule" and is
									// replaced by the workflow config's rule entity when a config
									// exists for this module and workflow type. The field is also
									// shown as a lookup whose sub_type lists the supported
									// sub-actions.
									Optional<WorkFlowConfig> wfConf = WorkFlowRuleUtil.getWorkFlowConfig(metaDetails.getModuleName(), metaDetails.getWorkFlowType());
									Entity subRuleEntity = Entity.getByName("wfactionsubrule");
									if(wfConf.isPresent()){
										subRuleEntity= wfConf.get().getRuleEntity();
									}
									metaDetails.addActionMetaDetails(list.get(i),subRuleEntity,inputData);
									fieldObj.put("type", "lookup");
									fieldObj.put("sub_type", (Collection) ruleConf.getSupportedSubActions().get(list.get(i)));
								} else if(ActionType.FIELD_UPDATE == list.get(i)){
									// Field updates use the extended module's entity only when
									// meta details name an extended module and an entity with that
									// name exists. Otherwise they use the base module's entity.
									if(metaDetails.getExtendedModule() != null && Entity.getByName(metaDetails.getExtendedModuleName()) != null) {
										metaDetails.addActionMetaDetails(list.get(i), Entity.getByName(metaDetails.getExtendedModuleName()), inputData);
									}
									else {
										metaDetails.addActionMetaDetails(list.get(i), Entity.getByName(metaDetails.getModuleName()), inputData);
									}
								}else if(ActionType.NOTIFICATION == list.get(i)){
									metaDetails.addActionMetaDetails(list.get(i), Entity.getByName("wfaction"), inputData);
								}
								else {
									metaDetails.addActionMetaDetails(list.get(i), Entity.getByName(metaDetails.getModuleName()), inputData);
								}
								// The holder read here is the one just registered for this type by
								// addActionMetaDetails.
								String url = ((WorkFlowMetaHolder) metaDetails.getActionMetaDetails().get(list.get(i))).getMetaInfoURL();
								fieldObj.put("href", url);
							}else{
								// Sub-rule fields are still shown as lookups when no input data is
								// built for them. Every field in this branch loses its href.
								if(ActionType.SUB_RULES == list.get(i)){
									fieldObj.put("type", "lookup");
									fieldObj.put("sub_type", (Collection) ruleConf.getSupportedSubActions().get(list.get(i)));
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
	 * Builds the meta-info input for one action key. For "criteria" and "field_update" the result
	 * is {"for": "<entity name>.<key>"}; for example, entity name E with key "criteria" gives
	 * "E.criteria". For "custom_function" it builds list_info search criteria joined by "and":
	 * module equals the given module, function_type equals "customaction", and is_active is true.
	 * For "notification_action" it targets "wfnotificationaction". A null key or any other key
	 * returns null.
	 */
	public JSONObject  getInputDataForEntityMeta(APIRequest apiRequest, Field field,String forMeta,ActionType type,String module) throws Exception {
		JSONObject metaInfoInput = null;
		if (forMeta != null) {
			switch (forMeta) {
				case "criteria":
				case "field_update":
					metaInfoInput = new JSONObject();
					metaInfoInput.put("for", entity.getName()+ "." +forMeta);
					break;
				case "custom_function":
					metaInfoInput = new JSONObject();
					JSONArray critArr = new JSONArray();
					JSONObject search_criteria = new JSONObject();
					search_criteria.put("field","module");
					search_criteria.put("condition","eq");
					search_criteria.put("value",module);
					search_criteria.put("logical_operator","and");
					critArr.put(search_criteria);
					search_criteria = new JSONObject();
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

					metaInfoInput.put("list_info",new JSONObject().put("search_criteria",critArr));
					break;

				case "notification_action":
					metaInfoInput = new JSONObject();
					metaInfoInput.put("for", "wfnotificationaction");
					break;

			}
		}
		return metaInfoInput;

	}

	/**
	 * For an operation on a child, meaning info has a parent entity, no history is written here.
	 * Instead the old-to-new diff is returned, or null for "delete". Any other operation uses the
	 * base history logic.
	 */
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		if (info != null && info.getParentEntity() != null) {
			//No History log should be handled for child (stage/timers) operations
			List<FieldDiff> historyDiffValues = null;
			if(!operation.equals("delete")) {
				historyDiffValues = getDiff(olddo, newdo);
			}
			return historyDiffValues;
		}
		return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
	}

	@Override
	protected String getPrimaryFieldValue(Entity entityObj,DataObject dataObject, List<FieldDiff> historyDiffValues ) throws Exception
	{
		// This applies only when entityObj is a different entity linked through a "during_rules"
		// or "after_rules" relationship field and there are diffs.
		if(entityObj!=null && !entity.equals(entityObj))
		{
			Field f = EntityFields.getRelationshipField(entity, entityObj);
			if(f!=null && ("during_rules".equals(f.getName()) || "after_rules".equals(f.getName())))
			{
				if(historyDiffValues != null && !historyDiffValues.isEmpty()) {
					JSONObject historyObj = new JSONObject();
					// Each changed field maps to its new value, or to its old value when the new
					// one is null, which is the case for removed values.
					for(FieldDiff diff : historyDiffValues) {
						historyObj.put(diff.getFieldOrColName(), diff.getNewValue() != null ? diff.getNewValue() : diff.getOldValue());
					}
					Field rulefield = EntityFields.getFieldByName(entityObj, "rule");
					Row newRow = dataObject.getRow(rulefield.getTableName());
					// The rule id is added from the DataObject only when the diff lacks "rule",
					// the field has a real column, and that column is non-null. For example, diff
					// {"name":"x"} with rule column value 5 gives {"name":"x","rule":{"id":"5"}}.
					if(!historyObj.has("rule") && !rulefield.isDummyColumn() && newRow.get(rulefield.getColumnName()) != null){
						historyObj.put("rule", new JSONObject().put("id", String.valueOf(newRow.get(rulefield.getColumnName()))));
					}
					Field stageField = EntityFields.getFieldByName(entityObj, "stage");
					newRow = dataObject.getRow(stageField.getTableName());
					// The stage id is added under the same three conditions as the rule id.
					if(!historyObj.has("stage") && !stageField.isDummyColumn() && newRow.get(stageField.getColumnName()) != null){
						historyObj.put("stage", new JSONObject().put("id", String.valueOf(newRow.get(stageField.getColumnName()))));
					}
					return historyObj.toString();
				}
			}
		}
		return super.getPrimaryFieldValue(entityObj, dataObject, historyDiffValues);
	}

	@Override
	protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap) {

		// The FK entry is built only when the current request is a sub-request of a sub-request.
		// In that case the grandparent is the timer request, and its history FK column maps to the
		// timer's id from entityIDMap. Any shallower request falls back to the base mapping.
		APIRequest request = APIContext.getAPIRequest();
		//Sub request means its a subentity history case
		//Get timer stage entity details
		if(request instanceof SubApiRequest) {
			APIRequest stageRequest = ((SubApiRequest) request).getParentRequest();
			//WFTimerStage details
			if(stageRequest!=null && stageRequest instanceof SubApiRequest) {
				APIRequest timerRequest = ((SubApiRequest) stageRequest).getParentRequest();
				//Parent Timer details
				if(timerRequest != null) {
					JSONObject additionalInfo = new JSONObject();
					additionalInfo.put(timerRequest.entity.getHistoryFKCol(), entityIDMap.get(timerRequest.entity.getName()));
					return additionalInfo;
				}
			}
		}
		return super.fillFKMappingsForChildHistory(operation, childEntityName, entityIDMap);
	}

	@Override
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// The base fill runs first, so the ENTITY and MODULE values set below replace what it
		// wrote.
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);

		if(historyRow != null) {
			APIRequest request = APIContext.getAPIRequest();
			if(request instanceof SubApiRequest) {
				APIRequest stageRequest = ((SubApiRequest) request).getParentRequest();
				if(stageRequest!=null && stageRequest instanceof SubApiRequest) {
					APIRequest timerRequest = ((SubApiRequest) stageRequest).getParentRequest();
					if(timerRequest != null) {
						// ENTITY is set to the grandparent timer's entity name whenever a timer
						// request exists.
						historyRow.set("ENTITY", timerRequest.entity.getName());
					}
					// The module is read from the stage request, the direct parent. MODULE is left
					// as the base set it when there are no details or no module name.
					WorkFlowMetaDetails details = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(stageRequest);
					if (details != null) {
						String moduleName = details.getModuleName();
						if (moduleName != null) {
							historyRow.set("MODULE", moduleName);
						}
					}
				}
			}
		}
	}

	@Override
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
		Field defaultSortField = entity.getDefaultSortField();
		// The entity's default sort field is added with the flag true only when the request gives
		// no single sort field and no sort-field list. The base handler still runs afterwards and
		// may add its own sort columns.
		if(defaultSortField != null && (input == null || (input.getSortField() == null && (input.getSortFields() == null || input.getSortFields().isEmpty())))){
			Column col = getColumn(defaultSortField);
			if (col != null)
				query.addSortColumn(new SortColumn(col,true));
		}
		super.handleSortField(input,query);
	}

	@Override
	protected void handleError(APIRequest apiRequest, Exception exception) {
		// The error is logged against this handler's simple class name before the base error
		// handling runs.
		WorkFlowRuleUtil.logWorkflowError(apiRequest, exception,TimerStageHandler.class.getSimpleName());
		super.handleError(apiRequest, exception);
	}

	/**
	 * Always returns true for this handler.
	 */
	public boolean isSubReqErrorMsgNeeded() {
		return true;
	}
}
