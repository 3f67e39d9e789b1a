package com.calvodex.sdpod.v3api.workflow.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Optional;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONObject;

public class WorkFlowRuleUtil {
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleUtil.class.getSimpleName());
		
	protected String module = "";

	/**
	 * Falls back to the given name when the entity is unknown, the handler is not a
	 * WorkFlowInstanceHandler, the base name is null, or the handler lookup throws. A null input
	 * returns null.
	 */
	public static String getBaseWorkFlowEntityName(String entityName) {
		String baseEntityName = entityName;
		if(entityName != null) {
			Entity entity = Entity.getByName(entityName);
			if(entity != null) {
				try {
					APIHandler entityHandler = entity.getHandlerInstance();
					if(!(entityHandler instanceof WorkFlowInstanceHandler)) {
						return entityName;
					}
					baseEntityName = ((WorkFlowInstanceHandler)entityHandler).getBaseEntityName();
					if(baseEntityName == null) {
						return entityName;
					}
					return baseEntityName;
				}
				catch(Exception e) {
					WF_LOGGER.logSevere("Exception occurred while getting base workflow entity name", e);
					return entityName;
				}
			}
		}
		return entityName;
	}
	
	/**
	 * Returns null when fieldID is null or is not in the module's field ID-to-name map. The module
	 * ID is resolved even when fieldID is null.
	 */
	public static Field getFieldDetails(Long fieldID,String entityName) throws Exception {
		Field field = null;
		Long moduleID = getModuleId(entityName);
		if(fieldID != null) {
			BidiMap<Long, String> fieldIdNameMap = CustomModuleUtil.getFieldIdNameMap(moduleID);
			if(fieldIdNameMap.containsKey(fieldID)) {
				String apiKey = fieldIdNameMap.get(fieldID);
				field = EntityFields.getFieldByName(Entity.getByName(getModuleName(moduleID)),apiKey);
			}
		}
		return field;
	}
	
	/**
	 * Returns the handler's workflow module name when it gives one, else the entity name. Returns
	 * null for a null entity or when the handler lookup throws.
	 */
	public static String getWorkFlowModule(Entity entity) {
		if(entity != null) {
			try {
				APIHandler entityHandler = entity.getHandlerInstance();
				if(entityHandler instanceof WorkFlowInstanceHandler) {
					String workFlowModuleName = ((WorkFlowInstanceHandler)entityHandler).getWorkFlowModuleName();
					if(workFlowModuleName != null) {
						return workFlowModuleName;
					}
				}
				return entity.getName();
			}
			catch(Exception e) {
				WF_LOGGER.logSevere("Exception occurred while getting Workflow module", e);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * The handler's own path comes first. Next, a SUB_ENTITY asking for ALLOWED_VALUES with a
	 * parent gets "parent/plural". Otherwise the result is the entity path plus the bean ID. Path
	 * "requests" or "requests/" with ID 5 both give "requests/5".
	 */
	public static String getAPIURLForEntity(Entity entity, EntityBeanObject bean, 
			WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE operationType, String parentEntityPluralName) {
		try {
			APIHandler entityHandler = entity.getHandlerInstance();
			if(entityHandler instanceof WorkFlowInstanceHandler) {
				String apiurlPath = ((WorkFlowInstanceHandler)entityHandler).getAPIURLPath(operationType, bean, parentEntityPluralName);
				if(apiurlPath != null) {
					return apiurlPath;
				}
				// Casting to SDModule throws for other entities; the catch below logs it and falls
				// through to the default path.
				if(CustomModuleConstants.CustomEntityType.SUB_ENTITY.equals(((SDModule)entity).getCustomEntityType()) && 
						(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.ALLOWED_VALUES.equals(operationType)) && 
						parentEntityPluralName != null) {
					return parentEntityPluralName + "/" + ((SDModule)entity).getApiPluralName();
				}
			}
		}
		catch(Exception e) {
			WF_LOGGER.logSevere("Exception occurred while getting API URL for Entity", e);
		}
		if(bean != null && bean.getId() != null) {
			return entity.getPath() + (entity.getPath().endsWith("/") ? bean.getId() : ("/" + bean.getId()));
		}
		return entity.getPath();
	}

	public static WorkFlowTransientObject getWorkFlowTransientObjFromAPIRequest(APIRequest apiRequest) {
		WorkFlowTransientObject workFlowTransientObj = null;
		if(apiRequest != null) {
			// In a bulk operation other than ADD, one request serves many entities, so each entity
			// gets its own object, keyed by the current entity ID. Otherwise, including bulk ADD,
			// a single object is stored directly on the request.
			if(apiRequest.isBulkOperation() && apiRequest.operation != EntityOperation.ADD) {
				HashMap<Long, WorkFlowTransientObject> holder = (HashMap) apiRequest.getTransientValue("WORKFLOW_TRANSIENT_OBJECT_HOLDER");
				if (holder == null) {
					holder = new HashMap<>();
					apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT_HOLDER", holder);
				}
				if (!holder.containsKey(apiRequest.inputData.getCurrentEntityID())) {
					workFlowTransientObj = new WorkFlowTransientObject();
					holder.put(apiRequest.inputData.getCurrentEntityID(), workFlowTransientObj);
				}
				// The object is created only when absent and always read back from the map, so
				// repeated calls for the same entity ID return the same instance.
				workFlowTransientObj = holder.get(apiRequest.inputData.getCurrentEntityID());
			}
			else {
				workFlowTransientObj = (WorkFlowTransientObject) apiRequest.getTransientValue("WORKFLOW_TRANSIENT_OBJECT");
				if(workFlowTransientObj == null) {
					workFlowTransientObj = new WorkFlowTransientObject();
					apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", workFlowTransientObj);
				}
			}
		}
		return workFlowTransientObj;
	}
	
	public static WFRuleTransientObject getWFRuleTransientObjFromAPIRequest(APIRequest apiRequest) {
		WFRuleTransientObject wfRuleTransientObj = null;
		if(apiRequest != null) {
			if(apiRequest.isBulkOperation() && apiRequest.operation != EntityOperation.ADD) {
				HashMap<Long, WFRuleTransientObject> holder = (HashMap) apiRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT_HOLDER");
				if (holder == null) {
					holder = new HashMap<>();
					apiRequest.setTransientValue("WFRULE_TRANSIENT_OBJECT_HOLDER", holder);
				}
				if (!holder.containsKey(apiRequest.inputData.getCurrentEntityID())) {
					wfRuleTransientObj = new WFRuleTransientObject();
					holder.put(apiRequest.inputData.getCurrentEntityID(), wfRuleTransientObj);
				}
				wfRuleTransientObj = holder.get(apiRequest.inputData.getCurrentEntityID());
			} 
			else {
				wfRuleTransientObj = (WFRuleTransientObject) apiRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT");
				if(wfRuleTransientObj == null) {
					wfRuleTransientObj = new WFRuleTransientObject();
					apiRequest.setTransientValue("WFRULE_TRANSIENT_OBJECT", wfRuleTransientObj);
				}
			}
		}
		else if(apiRequest!=null && apiRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT")!=null){
			wfRuleTransientObj = (WFRuleTransientObject) apiRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT");
		}
		return wfRuleTransientObj;
	}
	
	public static WorkFlowMetaDetails getWorkFlowMetaDetailsObject(APIRequest apiRequest) {
		WorkFlowMetaDetails workFlowMetaDetails = null;
		// For entities not valid for meta details, only a value already cached on the request is
		// returned; nothing new is built.
		if(apiRequest != null && isValidEntityForMetaDetails(apiRequest.entity)) {
			Boolean forSubRule = false;
			// The sub-rule flag is taken from the rule transient object only for rule entities; it
			// stays false otherwise.
			if(apiRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT")!=null && isRuleEntity(apiRequest.entity)){
				WFRuleTransientObject ruleTransObj = (WFRuleTransientObject) apiRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT");
				forSubRule = ruleTransObj.getIsSubRule();
			}
			Field moduleFieldInCurrentEntity = EntityFields.getFieldByName(apiRequest.entity, "module");
			// The workflow type string is the default value of "rule_type" for rule entities,
			// "flow_builder_type" for flow builder entities, and "type" for all others.
			Field workflow_type = isRuleEntity(apiRequest.entity) ? EntityFields.getFieldByName(apiRequest.entity, "rule_type") : (isFlowBuilderEntity(apiRequest.entity) ? EntityFields.getFieldByName(apiRequest.entity, "flow_builder_type") : EntityFields.getFieldByName(apiRequest.entity, "type"));
			if (apiRequest.isBulkOperation() && apiRequest.operation != EntityOperation.ADD) {
				HashMap<Long, WorkFlowMetaDetails> holder = (HashMap) apiRequest.getTransientValue("WORKFLOW_META_DETAILS_HOLDER");
				if (holder == null) {
					holder = new HashMap<>();
					apiRequest.setTransientValue("WORKFLOW_META_DETAILS_HOLDER", holder);
				}
				// Meta details are built only when the entity has a "module" field and the type
				// field has a default value. If not, the get below yields null for this entity and
				// a later call tries again.
				if (!holder.containsKey(apiRequest.inputData.getCurrentEntityID()) && moduleFieldInCurrentEntity!=null && workflow_type.getDefaultValue()!=null) {
					WorkFlowBaseData workFlowBaseData= getWorkFlowBaseData(apiRequest,apiRequest.entity, null);  
					String module= workFlowBaseData.getModuleName();
					JSONObject extendedModule = workFlowBaseData.getExtendedModule();
					WorkFlowMetaDetails metaDetails = getMetaDetailsInstance(module, workflow_type.getDefaultValue(), forSubRule, extendedModule);
					holder.put(apiRequest.inputData.getCurrentEntityID(), metaDetails);
				}
				workFlowMetaDetails = holder.get(apiRequest.inputData.getCurrentEntityID());
			} 
			else {
				workFlowMetaDetails = (WorkFlowMetaDetails) apiRequest.getTransientValue("WORKFLOW_META_DETAILS");
				if(workFlowMetaDetails == null) {
					WorkFlowBaseData workFlowBaseData= getWorkFlowBaseData(apiRequest,apiRequest.entity, null);
                    String module= workFlowBaseData.getModuleName();
					// The result is cached only when it is built. When the module or type is
					// missing, nothing is stored and every later call rebuilds the base data.
					if(moduleFieldInCurrentEntity!=null && module != null && workflow_type.getDefaultValue()!=null) {
						JSONObject extendedModule = workFlowBaseData.getExtendedModule();
						workFlowMetaDetails = getMetaDetailsInstance(module, workflow_type.getDefaultValue(), forSubRule, extendedModule);
						apiRequest.setTransientValue("WORKFLOW_META_DETAILS", workFlowMetaDetails);
					}
				}
			}
		}
		else if(apiRequest!=null && apiRequest.getTransientValue("WORKFLOW_META_DETAILS")!=null) {
			workFlowMetaDetails = (WorkFlowMetaDetails) apiRequest.getTransientValue("WORKFLOW_META_DETAILS");
		}
		return workFlowMetaDetails;
	}
	
	public ArrayList<String> getRuleEvents(Long ruleId) throws Exception {
		ArrayList<String> events  = new ArrayList<>();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WFRule_Event_Map"));
		Join j1 = new Join("WFRule_Event_Map", "WFEvent", new String[]{"EVENTID"}, new String[]{"ID"}, 1);
		sql.addJoin(j1);
		sql.addSelectColumn(Column.getColumn("WFEvent", "*"));
		sql.addSelectColumn(Column.getColumn("WFRule_Event_Map", "*"));
		Criteria ruleCrit = new Criteria(Column.getColumn("WFRule_Event_Map", "RULEID"), ruleId, 0);
		sql.setCriteria(ruleCrit);
		DataObject eventsDO = DataAccessUtil.getInstance().get(sql);
		// When no events match, the WFEvent table is absent and an empty list is returned.
		if(eventsDO.containsTable("WFEvent")){
		      Iterator itr = eventsDO.getRows("WFEvent");
		      while(itr.hasNext()){
		    	  Row eventRow = (Row) itr.next();
		    	  events.add((String)eventRow.getString("NAME"));
		      }
		}
		return events;
	}
	
	public static WorkFlowMetaDetails getMetaDetailsInstance(String module, String workFlowTypeStr, Boolean forSubRule, JSONObject extendedModule) {
		try {
			if(module == null || workFlowTypeStr==null) {
				return null;
			}
			Optional<WorkFlowConfig> ruleConfigObj = WorkFlowConfig.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.getValueForString(workFlowTypeStr));
			if(!ruleConfigObj.isPresent()) {
				return null;
			}
			// The config is cast to RuleConfig, so a config of another kind throws here. That
			// exception is logged and the method returns null.
			RuleConfig ruleConf = (RuleConfig) ruleConfigObj.get();
			// The meta details class needs a public constructor taking the module and the type
			// string. Any reflection failure is logged and the method returns null.
			WorkFlowMetaDetails workFlowMetaDetails = (WorkFlowMetaDetails) ruleConf.getWorkFlowMetaDetailsClass().getConstructor(String.class, String.class).newInstance(module, workFlowTypeStr);
			workFlowMetaDetails.setRuleConfigObj(ruleConfigObj);
			workFlowMetaDetails.setForSubRule(forSubRule);
			workFlowMetaDetails.setExtendedModule(extendedModule);
			return workFlowMetaDetails;
		}
		catch(Exception e) {
			WF_LOGGER.logSevere("Exception occurred while getting instance of WorkFlowMetaDetails", e);
			return null;
		}
	}
	
	public static WFActionTransientObject getWFActionTransientObjFromAPIRequest(APIRequest apiRequest) {
		WFActionTransientObject wfActionTransientObj = null;
		if(apiRequest != null && isActionEntity(apiRequest.entity)) {
			if(apiRequest.isBulkOperation() && apiRequest.operation != EntityOperation.ADD) {
				HashMap<Long, WFActionTransientObject> holder = (HashMap) apiRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT_HOLDER");
				if (holder == null) {
					holder = new HashMap<>();
					apiRequest.setTransientValue("WFACTION_TRANSIENT_OBJECT_HOLDER", holder);
				}
				if (!holder.containsKey(apiRequest.inputData.getCurrentEntityID())) {
					wfActionTransientObj = new WFActionTransientObject();
					holder.put(apiRequest.inputData.getCurrentEntityID(), wfActionTransientObj);
				}
				wfActionTransientObj = holder.get(apiRequest.inputData.getCurrentEntityID());
			} 
			else {
				wfActionTransientObj = (WFActionTransientObject) apiRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT");
				if(wfActionTransientObj == null) {
					wfActionTransientObj = new WFActionTransientObject();
					apiRequest.setTransientValue("WFACTION_TRANSIENT_OBJECT", wfActionTransientObj);
				}
			}
		}
		else if(apiRequest!=null && apiRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT")!=null){
			wfActionTransientObj = (WFActionTransientObject) apiRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT");
		}
		return wfActionTransientObj;
	}
	
	//For NEW Requests
	public static boolean isNewAPIRequestToAPIContextNeeded(Entity entity, EntityBeanObject bean, EntityOperation operation) throws Exception {
		APIRequest currentAPIRequest = APIContext.getAPIRequest();
		if(currentAPIRequest == null) {
			return true;
		}
		// A new request is needed unless the current one already targets the same entity, bean ID
		// and operation. A null bean or a current request without an entity ID always needs a new
		// one.
		if(currentAPIRequest.entity.equals(entity) && currentAPIRequest.entityId != null && bean != null && currentAPIRequest.entityId.equals(bean.getId()) && currentAPIRequest.operation.equals(operation)) {
			return false;
		} else {
			return true;
		}
	}
	
	public boolean createAndPushNewAPIRequestToAPIContextIfNeeded(Entity entity, EntityBeanObject bean) throws Exception {
		// Acts as the system user.
		return createAndPushNewAPIRequestToAPIContextIfNeeded(entity, bean, ServiceDeskUtil.getInstance().getSystemUser());
	}
	/**
	 * Pushes an UPDATE request only when the context does not already hold a matching one. Returns
	 * whether a request was pushed.
	 */
	public boolean createAndPushNewAPIRequestToAPIContextIfNeeded(Entity entity, EntityBeanObject bean, Long userID) throws Exception {
		if(WorkFlowRuleUtil.isNewAPIRequestToAPIContextNeeded(entity, bean, EntityOperation.UPDATE)) {
			return createAndPushNewAPIRequestToAPIContext(entity, bean, EntityOperation.UPDATE, userID);
		}
		return false;
	}
	
	public boolean createAndPushNewAPIRequestToAPIContext(Entity entity, EntityBeanObject bean) throws Exception {
		return createAndPushNewAPIRequestToAPIContext(entity, bean, EntityOperation.UPDATE);
	}
	
	public boolean createAndPushNewAPIRequestToAPIContext(Entity entity, EntityBeanObject bean, EntityOperation operation) throws Exception {
		return createAndPushNewAPIRequestToAPIContext(entity, bean, operation, ServiceDeskUtil.getInstance().getSystemUser());
	}
	
	/**
	 * Replaces the context's current request with a new one. It inherits navigation info and the
	 * import flag from the current request when there is one, skips authorization, and carries the
	 * bean. The bean must not be null, because its ID is read. Always returns true.
	 */
	public boolean createAndPushNewAPIRequestToAPIContext(Entity entity, EntityBeanObject bean, EntityOperation operation, Long userID) throws Exception {
		APIRequest currentAPIRequest = APIContext.getAPIRequest();
		JSONObject listInfo = new JSONObject();
		InputData ip = new InputData(entity, listInfo);
		NavigationInfo navInfo = currentAPIRequest != null ? currentAPIRequest.navigationInfo : null;
		boolean isImport = currentAPIRequest != null ? currentAPIRequest.requestPolicy.isImport : false;
		APIRequest newAPIRequest = APIRequest.getInstance(ip, navInfo, false, operation, isImport, userID);
		newAPIRequest.requestPolicy.skipAuthorization = true;
		newAPIRequest.inputData.setCurrentBeanObject(bean);
		newAPIRequest.entityId = bean.getId();
		APIContext.setAPIrequest(newAPIRequest);
		return true;
	}
}
