/*
 * Caches one helper per module name and supplies per-request workflow, rule and action transient
 * objects that live as transient values on the APIRequest. invokeWorkFlow runs a workflow phase
 * for that module. It first looks up the module's workflow config and makes sure an APIRequest is
 * on APIContext, pushing a system-user one when none exists and popping it afterwards. It then
 * builds old and new bean bindings and a WorkFlowExecutionIO through getWorkFlowExecutionIO and
 * runs the executor phase that matches the invocation type. The scheduled-job entry points
 * executeExternalActionJob and executeNotificationActionJob rebuild the same execution state from
 * job JSON, fire an ActionDispatcher, and record failures in the workflow history. The remaining
 * methods build executor payloads, display values, dollar-variable lists and rule metadata, and
 * protected hooks let the module-specific subclass created by getInstance adjust each flow.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WFRuleHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo.OperationDetail;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher.ExternalActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher.NotificationActionDetail;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowInvocationType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolder;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil implements WorkFlowConstants {
	
	private static final Logger LOGGER = Logger.getLogger(WorkFlowRuleUtil.class.getName());
	
	/**
	 * Module name this instance serves; getInstance sets it right after reflective construction,
	 * and every WorkFlowConfig lookup, the script-input key and the executor's module use it.
	 */
	protected String module="";
	
	/**
	 * One helper per module name, shared by all threads and filled lazily by getInstance; if two
	 * threads create the same module at once, the later put replaces the earlier entry.
	 */
	protected static final ConcurrentHashMap<String, WorkFlowRuleUtil> WORKFLOW_UTIL_OBJECTS = new ConcurrentHashMap<String,WorkFlowRuleUtil>();
	
	/**
	 * Resolved once in the static block below; it stays null if that resolution threw, and
	 * isHtmlEnabledForNotification then returns false.
	 */
	protected static ServiceDeskUtil serviceDeskUtil = null;
	static {
		try {
			// On an asset build the base ServiceDeskUtil instance is used; otherwise
			// HdServiceDeskUtil is loaded by name and its static getInstance is invoked
			// reflectively, hence the null target.
			if(ServiceDeskUtil.getInstance().isAssetBuild())
			{
				serviceDeskUtil =  (ServiceDeskUtil)ServiceDeskUtil.getInstance();
			}
			else
			{
				serviceDeskUtil = (ServiceDeskUtil) Class.forName("com.adventnet.servicedesk.utils.HdServiceDeskUtil").getMethod("getInstance").invoke(null);
			}
		} catch (Exception e) {
			// The failure is only logged; serviceDeskUtil remains null for the life of the class
			// and is not resolved again.
			LOGGER.log(Level.SEVERE,"Error occurred while initializing serviceDeskUtil instnace" );
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the cached helper for module, or creates one from the class WorkFlowConfig registers
	 * for that module, stores the module name on it and caches it; a null module, a failed lookup
	 * or a failed construction all give Optional.empty, with the error logged rather than thrown.
	 */
	public static Optional<WorkFlowRuleUtil> getInstance(String module) {
		try {
			if(module!=null) {
				if(WORKFLOW_UTIL_OBJECTS.containsKey(module)) {
					return Optional.of(WORKFLOW_UTIL_OBJECTS.get(module));
				}
				else {
					// newInstance needs an accessible no-argument constructor on the configured
					// class; this base class's own constructor is protected.
					WorkFlowRuleUtil util = WorkFlowConfig.getWorkFlowRuleUtilClass(module).newInstance();
					if(util!=null) {
						util.module=module;
						WORKFLOW_UTIL_OBJECTS.put(module, util);
						return Optional.of(util);
					}
				}
			}
		}catch(Exception e) {
			 logMessage(WorkFlowRuleUtil.class.getCanonicalName(),Level.SEVERE,e.getMessage());
			 e.printStackTrace();
		}
		return Optional.empty();
	}
	
	
	/**
	 * Gets or creates the WorkFlowTransientObject for the request. Bulk operations other than ADD
	 * keep one object per current entity ID in a HashMap under WORKFLOW_TRANSIENT_OBJECT_HOLDER,
	 * so each record in the bulk has its own state. Every other request shares a single object
	 * under WORKFLOW_TRANSIENT_OBJECT. Null is returned only for a null request.
	 */
	public static WorkFlowTransientObject getWorkFlowTransientObjFromAPIRequest(APIRequest apiRequest){
		
		WorkFlowTransientObject workFlowTransientObj = null;
		
		if(apiRequest!=null) {
			
			// Bulk ADD falls to the else branch and shares the single per-request object.
			if(apiRequest.isBulkOperation() && apiRequest.operation != EntityOperation.ADD) {
				
				HashMap<Long,WorkFlowTransientObject> holder = (HashMap<Long,WorkFlowTransientObject>)apiRequest.getTransientValue("WORKFLOW_TRANSIENT_OBJECT_HOLDER");
				
				if(holder==null) {
					
					holder = new HashMap<Long,WorkFlowTransientObject>();
					apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT_HOLDER", holder);
				}
				
				// Keyed by getCurrentEntityID, so the same request yields a different object as
				// the bulk loop moves from one entity to the next.
				if(!holder.containsKey(apiRequest.inputData.getCurrentEntityID())) {
					
					workFlowTransientObj = new WorkFlowTransientObject();
					holder.put(apiRequest.inputData.getCurrentEntityID(), workFlowTransientObj);
				}
				
				workFlowTransientObj = holder.get(apiRequest.inputData.getCurrentEntityID());
			}
			else {			
				workFlowTransientObj = (WorkFlowTransientObject) apiRequest.getTransientValue("WORKFLOW_TRANSIENT_OBJECT");
				
				if(workFlowTransientObj==null) {
					
					workFlowTransientObj = new WorkFlowTransientObject();
					apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", workFlowTransientObj);
				}
			}	
		}
		
		return workFlowTransientObj;
	}
	
	
	/**
	 * Same get-or-create scheme as the workflow transient object, but only when the request's
	 * entity descends from wfrule (see isRuleEntity). For other entities it only returns an object
	 * already stored under the single key and never creates one, so callers can receive null.
	 */
	public static WFRuleTransientObject getWFRuleTransientObjFromAPIRequest(APIRequest apiRequest){
		
		WFRuleTransientObject wfRuleTransientObj = null;
		
		if(apiRequest!=null && isRuleEntity(apiRequest.entity)) {
			
			if(apiRequest.isBulkOperation() && apiRequest.operation != EntityOperation.ADD) {
				
				HashMap<Long,WFRuleTransientObject> holder = (HashMap<Long,WFRuleTransientObject>)apiRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT_HOLDER");
				
				if(holder==null) {
					
					holder = new HashMap<Long,WFRuleTransientObject>();
					apiRequest.setTransientValue("WFRULE_TRANSIENT_OBJECT_HOLDER", holder);
				}
				
				if(!holder.containsKey(apiRequest.inputData.getCurrentEntityID())) {
					
					wfRuleTransientObj = new WFRuleTransientObject();
					holder.put(apiRequest.inputData.getCurrentEntityID(), wfRuleTransientObj);
				}
				
				wfRuleTransientObj = holder.get(apiRequest.inputData.getCurrentEntityID());
			}
			else {			
				wfRuleTransientObj = (WFRuleTransientObject) apiRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT");
				
				if(wfRuleTransientObj==null) {
					
					wfRuleTransientObj = new WFRuleTransientObject();
					apiRequest.setTransientValue("WFRULE_TRANSIENT_OBJECT", wfRuleTransientObj);
				}
			}	
		}else if(apiRequest!=null &&  apiRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT")!=null) {
			wfRuleTransientObj = (WFRuleTransientObject) apiRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT");
		}
		
		return wfRuleTransientObj;
	}
	
	
	/**
	 * Gets or builds the WorkFlowMetaDetails for a rule-entity request from the default values of
	 * the entity's module and rule_type fields. It caches per entity ID for bulk non-ADD requests
	 * and once per request otherwise. When the module field or either default is missing nothing
	 * is cached and null is returned, so a later call tries again.
	 */
	public static WorkFlowMetaDetails getWorkFlowMetaDetailsObject(APIRequest apiRequest){
		
		WorkFlowMetaDetails workFlowMetaDetails = null;
		
		if(apiRequest!=null && isRuleEntity(apiRequest.entity)) {
			
			Field moduleFieldInCurrentEntity = EntityFields.getFieldByName(apiRequest.entity, "module");
			Field workflow_type = EntityFields.getFieldByName(apiRequest.entity, "rule_type");
			
			if(apiRequest.isBulkOperation() && apiRequest.operation != EntityOperation.ADD) {
				
				HashMap<Long,WorkFlowMetaDetails> holder = (HashMap<Long,WorkFlowMetaDetails>)apiRequest.getTransientValue("WORKFLOW_META_DETAILS_HOLDER");
				
				if(holder==null) {
					
					holder = new HashMap<Long,WorkFlowMetaDetails>();
					apiRequest.setTransientValue("WORKFLOW_META_DETAILS_HOLDER", holder);
				}
				
				if(!holder.containsKey(apiRequest.inputData.getCurrentEntityID())){
					
					// Both defaults must be non-null; a null result from getMetaDetailsInstance is
					// still stored for the entity ID, so later calls for that ID return null
					// without rebuilding.
					if(moduleFieldInCurrentEntity != null && moduleFieldInCurrentEntity.getDefaultValue()!=null && workflow_type.getDefaultValue()!=null) {
						WorkFlowMetaDetails metaDetails = getMetaDetailsInstance(moduleFieldInCurrentEntity.getDefaultValue(),workflow_type.getDefaultValue());
						holder.put(apiRequest.inputData.getCurrentEntityID(), metaDetails);
					}
				}
				
				workFlowMetaDetails = holder.get(apiRequest.inputData.getCurrentEntityID());
			}
			else {			
				workFlowMetaDetails = (WorkFlowMetaDetails) apiRequest.getTransientValue("WORKFLOW_META_DETAILS");
				if(workFlowMetaDetails==null) {
					// In the single-request case a null result is not stored, so each call repeats
					// the build attempt until it succeeds.
					if(moduleFieldInCurrentEntity != null&& moduleFieldInCurrentEntity.getDefaultValue()!=null && workflow_type.getDefaultValue()!=null) {
						workFlowMetaDetails = getMetaDetailsInstance(moduleFieldInCurrentEntity.getDefaultValue(),workflow_type.getDefaultValue());
						apiRequest.setTransientValue("WORKFLOW_META_DETAILS", workFlowMetaDetails);
					}
				
				}
			}	
		}
		else if(apiRequest!=null &&  apiRequest.getTransientValue("WORKFLOW_META_DETAILS")!=null) {
			workFlowMetaDetails = (WorkFlowMetaDetails) apiRequest.getTransientValue("WORKFLOW_META_DETAILS");
		}
		
		return workFlowMetaDetails;
	}
	
	/**
	 * Looks up the workflow config for the module and type string, casts it to RuleConfig, and
	 * reflectively builds its WorkFlowMetaDetails class through a (String module, String type)
	 * constructor, attaching the config Optional. Null inputs, a missing config, a config that is
	 * not a RuleConfig or any reflective failure return null.
	 */
	public static WorkFlowMetaDetails getMetaDetailsInstance(String module, String workFlowTypeStr) {
		try {
			
			if(module==null || workFlowTypeStr==null) {
				return null;
			}
			
			Optional<WorkFlowConfig> ruleConfigObj = WorkFlowConfig.getWorkflowConf(module, WorkFlowType.getValueForString(workFlowTypeStr));
			
			if(!ruleConfigObj.isPresent()) {
				return null;
			}
			
			RuleConfig ruleConf = (RuleConfig) ruleConfigObj.get();
				
			WorkFlowMetaDetails workFlowMetaDetails =  ruleConf.getWorkFlowMetaDetailsClass().getConstructor(String.class, String.class).newInstance(module,workFlowTypeStr);
			workFlowMetaDetails.setRuleConfigObj(ruleConfigObj);
			
			return workFlowMetaDetails;
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Mirror of the rule transient helper for entities descending from wfaction, using the
	 * WFACTION_ transient keys for both the bulk holder and the single object.
	 */
	public static WFActionTransientObject getWFActionTransientObjFromAPIRequest(APIRequest apiRequest){
		
		WFActionTransientObject wfActionTransientObj = null;
		
		if(apiRequest!=null && isActionEntity(apiRequest.entity)) {
			
			if(apiRequest.isBulkOperation() && apiRequest.operation != EntityOperation.ADD) {
				
				HashMap<Long,WFActionTransientObject> holder = (HashMap<Long,WFActionTransientObject>)apiRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT_HOLDER");
				
				if(holder==null) {
					
					holder = new HashMap<Long,WFActionTransientObject>();
					apiRequest.setTransientValue("WFACTION_TRANSIENT_OBJECT_HOLDER", holder);
				}
				
				if(!holder.containsKey(apiRequest.inputData.getCurrentEntityID())) {
					
					wfActionTransientObj = new WFActionTransientObject();
					holder.put(apiRequest.inputData.getCurrentEntityID(), wfActionTransientObj);
				}
				
				wfActionTransientObj = holder.get(apiRequest.inputData.getCurrentEntityID());
			}
			else {			
				wfActionTransientObj = (WFActionTransientObject) apiRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT");
				
				if(wfActionTransientObj==null) {
					
					wfActionTransientObj = new WFActionTransientObject();
					apiRequest.setTransientValue("WFACTION_TRANSIENT_OBJECT", wfActionTransientObj);
				}
			}	
		}else if(apiRequest!=null &&  apiRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT")!=null) {
			wfActionTransientObj = (WFActionTransientObject) apiRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT");
		}
		
		return wfActionTransientObj;
	}

	/**
	 * Protected, so instances come from getInstance or from subclasses; module stays an empty
	 * string until getInstance sets it.
	 */
	protected WorkFlowRuleUtil() {
	
	}
	
	/**
	 * Builds an UPDATE APIRequest for entity as the system user, with authorization skipped, bean
	 * as the current bean and its ID as entityId, and pushes it onto APIContext. Navigation info
	 * and the import flag are copied from the request that was current, if there was one. It
	 * always returns true; callers keep that value to know they must call
	 * APIContext.removeAPIRequest in a finally block.
	 */
	public boolean createAndPushNewAPIRequestToAPIContext(Entity entity, EntityBeanObject bean) throws Exception{
		
		APIRequest  currentAPIRequest = APIContext.getAPIRequest();
		
		// The list info is an empty JSON object, so the pushed request carries no paging or search
		// input.
		JSONObject listInfo=new JSONObject();
		InputData ip=new InputData(entity,listInfo);	
		NavigationInfo navInfo = currentAPIRequest!=null?currentAPIRequest.navigationInfo:null;
		boolean isImport = currentAPIRequest!=null?currentAPIRequest.requestPolicy.isImport:false;
		APIRequest newAPIRequest = APIRequest.getInstance(ip,navInfo,false,EntityOperation.UPDATE,isImport,ServiceDeskUtil.getInstance().getSystemUser());
		newAPIRequest.requestPolicy.skipAuthorization = true;
		newAPIRequest.inputData.setCurrentBeanObject(bean);
		newAPIRequest.entityId = bean.getId();
		APIContext.setAPIrequest(newAPIRequest);

		return true;
	}
	
	/**
	 * Scheduled-job entry point for an external action. It rebuilds old and new beans, the entity
	 * holder and a POST_DB WorkFlowExecutionIO from the job JSON, then fires the dispatcher named
	 * by invokeClass with a system-user request pushed on APIContext. Every failure is logged. A
	 * failure while building or firing the dispatcher is also recorded as a failed action in the
	 * workflow history when both history and operation info exist. Nothing is returned or
	 * rethrown.
	 */
	public void executeExternalActionJob(JSONObject jobInputJSONObject){
		
		String tempFilePath = null;
		
		try {

			// The JOB_SCHEDULER_FILE_PATH value is itself parsed as JSON text holding
			// EXECUTOR_DATA and WORKFLOW_OPERATION_INFO; a missing key gives an empty string,
			// whose JSONException the outer handler catches.
			JSONObject jobSchedulerInfo = new JSONObject(jobInputJSONObject.optString("JOB_SCHEDULER_FILE_PATH"));
			String executor_module = jobInputJSONObject.optString("EXECUTOR_MODULE");
			String externalActionDispatcherClass = jobInputJSONObject.optString("invokeClass");	
			
			// optLong gives 0 when ENTITY_ID is absent; the entityID<=0 check below then takes the
			// ID from the merged new bean.
			Long entityID =jobInputJSONObject.optLong("ENTITY_ID");
			WorkFlowType workFlowType = WorkFlowType.getValueForString(jobInputJSONObject.optString("workflow_type"));
			
			// A module and type pair without a workflow config ends the job silently, before any
			// bean is built.
			if(!WorkFlowConfig.getWorkflowConf(executor_module,workFlowType).isPresent()){
				return ;
			}
			
			Entity entity = Entity.getByName(executor_module);
			WorkFlowConfig entityWorkFlowConfig   =  WorkFlowConfig.getWorkflowConf(executor_module,workFlowType).get();
			
			// OPERATION_TYPE is upper-cased before valueOf, so update maps to UPDATE; an unknown
			// or empty name throws IllegalArgumentException into the outer handler.
			EntityOperation entityOperation = EntityOperation.valueOf(jobInputJSONObject.optString("OPERATION_TYPE").toUpperCase());
			ExternalActionExecutorData externalActionExecutorData =ExternalActionExecutorData.getExecutorDataFromJSON(jobSchedulerInfo.optJSONObject("EXECUTOR_DATA"));
			WorkFlowOperationInfo workFlowOperationInfo = new WorkFlowOperationInfo(jobSchedulerInfo.optJSONObject("WORKFLOW_OPERATION_INFO"));
			
			EntityBeanObject newBean = EntityBeanObject.getNewBeanObject(Entity.getByName(executor_module));
			
			JSONObject newEntityJSON = externalActionExecutorData.getDataJSON();
			// JSONObject.NULL is excluded as well as Java null, so merge only receives a real
			// object.
			if(newEntityJSON!=null && !newEntityJSON.equals(JSONObject.NULL)) {
				newBean.merge(newEntityJSON);
				// Example: with ENTITY_ID missing, entityID is 0 here, so the ID is taken from the
				// data JSON just merged into the new bean.
				if(entityID<=0) {
					entityID = newBean.getId();
				}
			}
			
			EntityBeanObject oldBean = EntityBeanObject.getNewBeanObject(Entity.getByName(executor_module));
			JSONObject oldEntityJSON = externalActionExecutorData.getOldJSON();
			if(oldEntityJSON!=null && !oldEntityJSON.equals(JSONObject.NULL)) {
				oldBean.merge(oldEntityJSON);
			}
			
			// The holder class comes from the workflow config and must offer an (Entity,
			// JSONObject, JSONObject) constructor; the beans are passed in the order old, then
			// new.
			EntityDOHolder entityDOHolder = ((EntityDOHolder) entityWorkFlowConfig.getEntityHolderClass().getConstructor(Entity.class,JSONObject.class,JSONObject.class).newInstance(entity,oldBean,newBean));
			// Job runs are always POST_DB; the fields set below supply the base entity, the
			// operation and the system user as the acting user.
			WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(null, WorkFlowInvocationType.POST_DB, entityDOHolder, workFlowType, entityWorkFlowConfig);
			workFlowExecutionIO.baseEntityName=executor_module;
			workFlowExecutionIO.baseEntityID=entityID;
			workFlowExecutionIO.entityOperation=entityOperation;
			workFlowExecutionIO.loginUserID = ServiceDeskUtil.getInstance().getSystemUser();
			// The events come from the most recent operation stored in the serialized operation
			// info; getRecentWorkFlowOperation must not return null here.
			workFlowExecutionIO.setCurrentWorkFlowEvents(workFlowOperationInfo.getRecentWorkFlowOperation().getWorkFlowEvents());
			workFlowExecutionIO.setWorkFlowOperationInfo(workFlowOperationInfo);
			
			// History is optional: without a configured history class, failures below are only
			// logged.
			Class<WorkFlowHistory> workFlowHistoryClass = entityWorkFlowConfig.getWorkFlowHistoryClass();
			
			if(workFlowHistoryClass != null){
				
				WorkFlowHistory wfHistoryObj = workFlowHistoryClass.newInstance();
				workFlowExecutionIO.setWorkFlowHistory(wfHistoryObj);
			}
			
			// Subclass hook; the base version only turns persistHistory on.
			workFlowExecutionIO  = modifyWorkFlowExecutionIOForExternalAction(workFlowExecutionIO,jobInputJSONObject);
			
			//create temp file for complete JSON
			
			String scriptCommand = null;
			
			// The script file is read here only to test for the $COMPLETE_V3_JSON_FILE
			// placeholder; nothing is executed at this point.
			if(CommonUtil.getInstance().isExecutorFileExist(externalActionExecutorData.scriptName)){
				scriptCommand = CommonUtil.getInstance().getExecutorFileContent(externalActionExecutorData.scriptName);	
			}
			
			// A complete-JSON temp file is built only for SCRIPT actions whose script references
			// that placeholder; other action types and other scripts get no file.
			if(scriptCommand!=null && 
					WorkFlowConfig.ActionType.getValueForString(externalActionExecutorData.externalActionType) == WorkFlowConfig.ActionType.SCRIPT && 
						scriptCommand.contains("$COMPLETE_V3_JSON_FILE")) {

				externalActionExecutorData.completeJSONFilePath =  constructTempFileForScriptInput(workFlowExecutionIO, externalActionExecutorData);
			}
			
			boolean isAPIRequestSetToContext = false;

			try {

				// The class named by invokeClass must be an ActionDispatcher with a
				// (WorkFlowExecutionIO, ExternalActionExecutorData) constructor.
				ActionDispatcher actionDispatcher =(ActionDispatcher) Class.forName(externalActionDispatcherClass).getConstructor(WorkFlowExecutionIO.class,ExternalActionExecutorData.class).newInstance(workFlowExecutionIO,externalActionExecutorData);
				
				// The request is pushed after the dispatcher is built, so a constructor failure
				// leaves isAPIRequestSetToContext false and nothing to pop; the old bean becomes
				// the pushed request's current bean.
				isAPIRequestSetToContext = createAndPushNewAPIRequestToAPIContext(entity,oldBean);
						

				actionDispatcher.fire(entityDOHolder);

		    }
		    catch(Exception e) {
		    	 logMessage(WorkFlowRuleUtil.class.getCanonicalName(),Level.SEVERE,e.getMessage());
		         e.printStackTrace();
		        // The failed run is recorded with an ExternalActionDetail built from the executor
		        // data and tagged with the base ExternalActionDispatcher class rather than the
		        // invokeClass name.
		        if(workFlowExecutionIO.getWorkFlowHistory().isPresent() && workFlowExecutionIO.getWorkFlowOperationInfo().isPresent()) {
		        	
					OperationDetail operationDetail = workFlowExecutionIO.getWorkFlowOperationInfo().get().getRecentWorkFlowOperation();
					ExternalActionDetail actionDetail = new ExternalActionDetail(externalActionExecutorData,ExternalActionDispatcher.class);
					ActionResult result = new ActionResult();
					result.isActionFailed =  true;
							
					result.actionResultMessage = e.getMessage();
					workFlowExecutionIO.getWorkFlowHistory().get().handleHistoryForAction(entityID, actionDetail, isAPIRequestSetToContext, result, Optional.of(workFlowExecutionIO), Optional.of(operationDetail));
		        }
		    
			}
		    finally {
		    	// Pops only the request this method pushed, so an outer request already on
		    	// APIContext stays in place.
		    	if(isAPIRequestSetToContext) {
			    	APIContext.removeAPIRequest();
			    }
		    }
		    
		}
		catch(Exception e) {
		    	 logMessage(WorkFlowRuleUtil.class.getCanonicalName(),Level.SEVERE,e.getMessage());
		         e.printStackTrace();
		}finally {
			
			if(tempFilePath!=null) {
				try {
					File file = new File(tempFilePath);
					if(file.exists()) {
						file.delete();
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	


	/**
	 * Assembles the complete script input: the operation type in lower case, the entity data under
	 * the module name, the diff when it is non-empty, the login details and the current portal ID.
	 * modifyScriptInputJSON may then add to it before JSONUtil writes the file and returns its
	 * path. entityOperationType must be set, or toLowerCase throws.
	 */
	protected String constructTempFileForScriptInput(WorkFlowExecutionIO workFlowExecutionIO, ExternalActionExecutorData externalActionExecutorData) throws Exception{
			
			JSONObject completeObj=new JSONObject();
		
			completeObj.put("OPERATION_TYPE",externalActionExecutorData.entityOperationType.toLowerCase());
			// The data JSON is keyed by this helper's module, so for a module named X a script
			// reads the record under key X.
			completeObj.put(this.module,externalActionExecutorData.getDataJSON());	
			if(externalActionExecutorData.getDiffJSON()!=null && externalActionExecutorData.getDiffJSON().length()>0) {
				completeObj.put("diff",externalActionExecutorData.getDiffJSON());
			}
			
			completeObj.put("LOGIN_NAME",externalActionExecutorData.loginName);
			completeObj.put("LOGIN_USER_ID",externalActionExecutorData.loginID);
			completeObj.put("LOGGEDIN_USER_NAME",externalActionExecutorData.loggedInUserName);
			completeObj.put("LOGGEDIN_USER_TYPE", externalActionExecutorData.loggedInUserType);
					
			// The portal ID comes from the MDHThreadLocal helpdesk value of the thread running
			// this method.
			completeObj.put("PORTALID",String.valueOf(MDHThreadLocal.getHelpdesk()));
			modifyScriptInputJSON(workFlowExecutionIO, externalActionExecutorData, completeObj);
			
			// A null base entity ID is passed on as null rather than as text.
			String entityIDStr = workFlowExecutionIO.baseEntityID!=null?workFlowExecutionIO.baseEntityID.toString()	:null;
					
					
			return JSONUtil.getInstance().createJSONFileForExternalIntegration(entityIDStr, externalActionExecutorData.getDataJSON(), externalActionExecutorData.getDiffJSON(), null, 
								externalActionExecutorData.getAdditionalProps(), completeObj, externalActionExecutorData.module, externalActionExecutorData.entityOperationType, externalActionExecutorData.externalActionID, null);
	
	}
		
	/**
	 * Subclass hook for adding or changing keys in the script input before the file is written;
	 * the base version does nothing.
	 */
	protected void modifyScriptInputJSON(WorkFlowExecutionIO workFlowExecutionIO, ExternalActionExecutorData externalActionExecutorData, JSONObject sciptInputJSON) throws Exception{
	
	}
	
	/**
	 * Job runs persist history unless a subclass overrides this hook.
	 */
	protected WorkFlowExecutionIO modifyWorkFlowExecutionIOForExternalAction(WorkFlowExecutionIO workFlowExecutionIO,JSONObject jobInputJSONObject) {
		workFlowExecutionIO.persistHistory = true;
		return workFlowExecutionIO;
	}
	
	/**
	 * Scheduled-job entry point for a notification. It parses JOB_SCHEDULER_DATA, rebuilds the
	 * beans, holder and POST_DB execution state, reconstructs the NotificationActionDetail from
	 * NOTIFICATION_JSON, and fires the dispatcher named by invokeClass. The execution IO is
	 * returned after a successful fire. It returns null when no config exists, when firing fails
	 * (after recording history if possible) or when any earlier step throws.
	 */
	public WorkFlowExecutionIO executeNotificationActionJob(JSONObject jobInputJSONObject){

		try {
			
			JSONObject jobSchedulerData = new JSONObject(jobInputJSONObject.optString("JOB_SCHEDULER_DATA"));
			String executor_module = jobInputJSONObject.optString("EXECUTOR_MODULE");
			
			String notificationActionDispatcherClass = jobInputJSONObject.optString("invokeClass");	
			
			Long entityID = jobInputJSONObject.optLong("ENTITY_ID");
			WorkFlowType workFlowType = WorkFlowType.getValueForString(jobInputJSONObject.optString("workflow_type"));
			
			if(!WorkFlowConfig.getWorkflowConf(executor_module,workFlowType).isPresent()) {
				return null;
			}
			
			Entity entity = Entity.getByName(executor_module);
			WorkFlowConfig entityWorkFlowConfig   =  WorkFlowConfig.getWorkflowConf(executor_module,workFlowType).get();
			
			// Unlike the external-action job, OPERATION_TYPE is used as given, so it must already
			// match an EntityOperation constant name exactly, such as UPDATE.
			EntityOperation entityOperation = EntityOperation.valueOf(jobInputJSONObject.optString("OPERATION_TYPE"));
			WorkFlowOperationInfo workFlowOperationInfo = new WorkFlowOperationInfo(jobSchedulerData.optJSONObject("WORKFLOW_OPERATION_INFO"));
			
			
			NotificationActionDetail notificationDetail  = NotificationActionDetail.constructNotificationActionDetailFromJSON(jobInputJSONObject.optJSONObject("NOTIFICATION_JSON"), Class.forName(notificationActionDispatcherClass));
			// The rebuilt detail is made writable and marked as not executing in schedule before
			// it is handed to the dispatcher.
			notificationDetail.markAsReadOnly(false).setExecuteInSchedule(false);
		
			// The scheduler data holds the new record under the module's name and the previous
			// record under old_data.
			JSONObject newEntityJSON = jobSchedulerData.optJSONObject(executor_module);
			JSONObject oldEntityJSON = jobSchedulerData.optJSONObject("old_data");
			
			EntityBeanObject newBean = EntityBeanObject.getNewBeanObject(Entity.getByName(executor_module));
			
			if(newEntityJSON!=null && !newEntityJSON.equals(JSONObject.NULL)) {
				newBean.merge(newEntityJSON);
			}
			
			EntityBeanObject oldBean = EntityBeanObject.getNewBeanObject(Entity.getByName(executor_module));
			if(oldEntityJSON!=null && !oldEntityJSON.equals(JSONObject.NULL)) {
				oldBean.merge(oldEntityJSON);
			}
			
			EntityDOHolder entityDOHolder = ((EntityDOHolder) entityWorkFlowConfig.getEntityHolderClass().getConstructor(Entity.class,JSONObject.class,JSONObject.class).newInstance(entity,oldBean,newBean));
			WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(null, WorkFlowInvocationType.POST_DB, entityDOHolder, workFlowType,entityWorkFlowConfig);
			workFlowExecutionIO.baseEntityName=executor_module;
			workFlowExecutionIO.baseEntityID=entityID;
			workFlowExecutionIO.entityOperation=entityOperation;
			workFlowExecutionIO.setCurrentWorkFlowEvents(workFlowOperationInfo.getRecentWorkFlowOperation().getWorkFlowEvents());
			workFlowExecutionIO.setWorkFlowOperationInfo(workFlowOperationInfo);
			//use the logged in user from the job input when given, otherwise the system user
			Long loginUserID = ServiceDeskUtil.getInstance().getSystemUser();
			// isNull is also true for an absent key, so a job without credentials keeps the system
			// user.
			if(!jobInputJSONObject.isNull("LOGGED_IN_USER_CREDENTIAL_JSON")){

				JSONObject loginuserJSON = jobInputJSONObject.getJSONObject("LOGGED_IN_USER_CREDENTIAL_JSON");
				
				if(!loginuserJSON.isNull("LOGIN_USERID")){

					// Going through toString accepts LOGIN_USERID as a number or as text; a
					// non-numeric value throws NumberFormatException into the outer handler.
					loginUserID = new Long(loginuserJSON.get("LOGIN_USERID").toString());
				}
			}
			
			workFlowExecutionIO.loginUserID = loginUserID;
			Class<WorkFlowHistory> workFlowHistoryClass = entityWorkFlowConfig.getWorkFlowHistoryClass();
			
			if(workFlowHistoryClass != null){
				
				WorkFlowHistory wfHistoryObj = workFlowHistoryClass.newInstance();
				workFlowExecutionIO.setWorkFlowHistory(wfHistoryObj);
			}
			
			workFlowExecutionIO = modifyWorkFlowExecutionIOForNotificationAction(workFlowExecutionIO, jobInputJSONObject);
			
			// The dispatcher is built before the inner try, so a constructor failure goes to the
			// outer handler and leaves no history entry.
			ActionDispatcher actionDispatcher = (ActionDispatcher)Class.forName(notificationActionDispatcherClass).getConstructor(WorkFlowExecutionIO.class,ActionDetail.class).newInstance(workFlowExecutionIO,notificationDetail);

			boolean isAPIRequestSetToContext = false;
		
		    try {
		    	
		    	isAPIRequestSetToContext =  createAndPushNewAPIRequestToAPIContext(entity,oldBean);
			    actionDispatcher.fire(entityDOHolder);
			    // Returning inside try still runs the finally below, which pops the pushed
			    // request.
			    return workFlowExecutionIO;
    			
		    }
		    catch(Exception e) {
		    	 logMessage(WorkFlowRuleUtil.class.getCanonicalName(),Level.SEVERE,e.getMessage());
		         e.printStackTrace();
		         if(workFlowExecutionIO.getWorkFlowHistory().isPresent() && workFlowExecutionIO.getWorkFlowOperationInfo().isPresent()) {
						
						OperationDetail operationDetail = workFlowExecutionIO.getWorkFlowOperationInfo().get().getRecentWorkFlowOperation();
						ActionResult result = new ActionResult();
						result.isActionFailed =  true;
						
						String resultMessage = e.getMessage();
						
						result.actionResultMessage = resultMessage;
						
						workFlowExecutionIO.getWorkFlowHistory().get().handleHistoryForAction(entityID, notificationDetail, isAPIRequestSetToContext, result, Optional.of(workFlowExecutionIO), Optional.of(operationDetail));
		         }
		       
		    }
		    finally {
		    	if(isAPIRequestSetToContext) {
			    	APIContext.removeAPIRequest();
			    }
		    }	    
		}
		catch(Exception e) {
		    	 logMessage(WorkFlowRuleUtil.class.getCanonicalName(),Level.SEVERE,e.getMessage());
		         e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Subclass hook; the base version only turns persistHistory on.
	 */
	protected WorkFlowExecutionIO modifyWorkFlowExecutionIOForNotificationAction(WorkFlowExecutionIO workFlowExecutionIO,JSONObject jobInputJSONObject) {
		workFlowExecutionIO.persistHistory = true;
		return workFlowExecutionIO;
	}
		
	/**
	 * Overload that passes no extra properties.
	 */
	public ExternalActionExecutorData getExecutorData(Optional<WorkFlowExecutionIO> workFlowExecutionIO,EntityDOHolder bindings, ExternalActionDetail externalAction)  throws Exception{
		return getExecutorData(workFlowExecutionIO,bindings,externalAction,null);
	}
	
	/**
	 * Builds the payload an external action receives. The new bean's user-given reference and date
	 * fields are rewritten in display form, and internal fields are stripped from clones of the
	 * new and old beans. It adds an old-to-new diff, the action's type-specific target, the acting
	 * user's identity and, for EXECUTE_CLASS, extra properties. It reads tracked fields from the
	 * current APIContext request, so a request must be on the context. Subclasses adjust the
	 * result through modifyExecutorData and modifyDiffJSONforExternalAction.
	 */
	public ExternalActionExecutorData getExecutorData(Optional<WorkFlowExecutionIO> workFlowExecutionIO,EntityDOHolder bindings, ExternalActionDetail externalAction, HashMap additionalProps)  throws Exception{
		
		// Tracked fields are reset as they are read, so a second call in the same request falls
		// back to the bean's own tracked JSON keys.
		Optional<List<String>> userGivenFieldsOpt = getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).getAndResetTrackedUserGivenFields();
		EntityBeanObject newBean = (EntityBeanObject)bindings.getNewEntityObject();			
		
		List<String> userGivenFields = null;
		if(userGivenFieldsOpt.isPresent()){
			userGivenFields = userGivenFieldsOpt.get();
		}
		else{
			userGivenFields = newBean.getTrackedJSONKeys();
		}
		
		if(userGivenFields!=null  && userGivenFields.size()>0){
			// The transform writes into the bindings' own new bean, before the clone below is
			// taken.
			transformPartialDataInJSON(Entity.getByName(newBean.getEntityOrRelationName()), newBean,userGivenFields);
		}
		
		EntityBeanObject newBeanObj = (EntityBeanObject) newBean.clone(); //We do not need to modify the new Bean
		
		removeInternalFieldsAndModifyJSON(newBeanObj);
		
		EntityBeanObject oldBean = (EntityBeanObject) bindings.getOldEntityObject();
		
		EntityBeanObject oldBeanObj = null;
		
		if(oldBean!=null) {
			oldBeanObj = (EntityBeanObject) oldBean.clone(); //We do not need to modify the old Bean
			// The old clone is unlocked only while internal fields are stripped and locked again,
			// so the payload's old bean stays read-only.
			oldBeanObj.markreadonly(false);
			removeInternalFieldsAndModifyJSON(oldBeanObj);
			oldBeanObj.markreadonly(true);
		}

		//delete operations carry no old data
		if(workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().entityOperation == EntityOperation.DELETE) {
			oldBeanObj = null;
		}
		
		JSONObject diffJSON = null;
		

		
		// The diff compares the bindings' beans rather than the stripped clones and is skipped for
		// DELETE; with no IO at all it is still computed.
		if(bindings.getOldEntityObject()!=null && bindings.getNewEntityObject()!=null && 
                ( !workFlowExecutionIO.isPresent() || workFlowExecutionIO.get().entityOperation != EntityOperation.DELETE )){
			
				// The third argument is a one-element list holding true, built as an anonymous
				// LinkedList subclass.
				diffJSON =  JSONUtil.getInstance().findDiffJSONObject(bindings.getOldEntityObject(),bindings.getNewEntityObject(),new LinkedList<Boolean>() {{ add(true);}});	
				modifyDiffJSONforExternalAction(workFlowExecutionIO,bindings,externalAction,diffJSON);
		}
		
		// A null additionalProps is replaced by a new empty HashMap.
		ExternalActionExecutorData externalExecutorData =   new ExternalActionExecutorData(additionalProps!=null?additionalProps:new HashMap(),  newBeanObj,	 diffJSON,oldBeanObj,null);	
		externalExecutorData.useScriptTimeout=true;

		externalExecutorData.externalActionID = externalAction.getId();
		externalExecutorData.actionName=externalAction.getName();
		
		// Only the target field for the action's own type is filled; action types not listed leave
		// every target field unset.
		switch(externalAction.getActionType()) {
						
			case SCRIPT:
				externalExecutorData.scriptName=externalAction.getScriptName();
				break;
			case EXECUTE_CLASS:
				externalExecutorData.executorClass=externalAction.getExecutorClass();
				break;
			case CUSTOM_FUNCTION:
				externalExecutorData.customFunctionID = externalAction.getCustomFunctionID(); 
				break;
			case WEBHOOK:
				externalExecutorData.webhookID = externalAction.getwebhookID();
				break;
		}
		
		externalExecutorData.externalActionType=externalAction.getActionType().toString();
		externalExecutorData.entityOperationType=workFlowExecutionIO.isPresent()?workFlowExecutionIO.get().entityOperation.toString():null;
		
		externalExecutorData.module= module;
		
		externalExecutorData.returnOperationToActionDispatcherClassJSON = externalAction.getReturnOperationToActionDispatcherClassJSON();
		externalExecutorData.externalActionEntityName=externalAction.getActionEntityName();
		
		// The dash placeholders and the mandatory user type apply when there is no IO or when the
		// acting user is the system user.
		String loginName="-";
		String  loginIDStr="-";
		String loggedInUserName="-";
		String loggedInUserType = ServiceDeskUtil.getMandatoryUser();
		
		if(workFlowExecutionIO.isPresent()) {
			
			WorkFlowExecutionIO wfIO =  workFlowExecutionIO.get();
			
			// System-user runs keep the placeholder identity; any other user ID is resolved to
			// login name, user name and user type.
			if(wfIO.loginUserID!=null && !wfIO.loginUserID.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
				loginName = (String) ServiceDeskUtil.getInstance().getLoginNameFor(wfIO.loginUserID);
				loginIDStr = wfIO.loginUserID.toString();
				loggedInUserName = (ServiceDeskUtil.getInstance().getUserName(wfIO.loginUserID));
				loggedInUserType = (ServiceDeskUtil.getInstance().getUserType(wfIO.loginUserID));
			}
	     }
		
		externalExecutorData.loginName=loginName;
		externalExecutorData.loginID=loginIDStr;		
		externalExecutorData.loggedInUserName=loggedInUserName;
		externalExecutorData.loggedInUserType = loggedInUserType;
		
		if(externalAction.getAdditionalInfoForJSONFile()!=null) {
			externalExecutorData.getAdditionalProps().put("ADDITIONAL_INFO_JSON", externalAction.getAdditionalInfoForJSONFile());
		}
		
		// EXECUTE_CLASS executors also get the action name, login name, user name and module in
		// the additional properties, with EXECUTORTYPE set to CLASS.
		if(externalAction.getActionType() == WorkFlowConfig.ActionType.EXECUTE_CLASS) {
			
			additionalProps = externalExecutorData.getAdditionalProps();
			additionalProps.put("actionName", externalAction.getName());
			additionalProps.put("LOGIN_NAME", loginName);
			additionalProps.put("LOGGEDIN_USER_NAME", loggedInUserName);
			additionalProps.put("EXECUTOR_MODULE", module);
			
			additionalProps.put("EXECUTORTYPE", "CLASS");
		}
		
		// Subclass hook called after all base fields are filled and before the optional script
		// file is built.
		modifyExecutorData(externalExecutorData);
		
		

		String scriptCommand = null;
		
		// As in the job path, the script is read only to look for the $COMPLETE_V3_JSON_FILE
		// placeholder.
		if(CommonUtil.getInstance().isExecutorFileExist(externalExecutorData.scriptName)){
			scriptCommand = CommonUtil.getInstance().getExecutorFileContent(externalExecutorData.scriptName);	
		}
		
		// The complete-JSON file is built now only for SCRIPT actions whose script uses the
		// placeholder, and only for a run that is not POST_DB, a scheduled action while the job
		// scheduler is not running, or a CUSTOM_MENU workflow. Example: a POST_DB scheduled script
		// with the scheduler running skips it here; executeExternalActionJob builds its own file
		// when the job runs.
		if(scriptCommand!=null && externalAction.getActionType() == WorkFlowConfig.ActionType.SCRIPT 
				&& workFlowExecutionIO.isPresent() && scriptCommand.contains("$COMPLETE_V3_JSON_FILE") 
				&& (workFlowExecutionIO.get().invocationType !=  WorkFlowInvocationType.POST_DB 
						|| ((externalAction.isExecuteInSchedule() && !JobScheduler.isJobSchedulerRunning()) 
								|| workFlowExecutionIO.get().workFlowType == WorkFlowType.CUSTOM_MENU)) ) {
			externalExecutorData.completeJSONFilePath =  constructTempFileForScriptInput(workFlowExecutionIO.get(), externalExecutorData);
		}
		
		
		
	return externalExecutorData;
		
	}
	
	protected void modifyExecutorData(ExternalActionExecutorData externalExecutorData) throws Exception{
		
	}
		
	/**
	 * Drops an empty udf_fields object from the new side of the diff when the old side has no
	 * udf_fields key, so an empty UDF holder is not reported as a change. Assumes new and old are
	 * JSON objects whenever they are present.
	 */
	protected void modifyDiffJSONforExternalAction(Optional<WorkFlowExecutionIO> workFlowExecutionIO,EntityDOHolder bindings,  ExternalActionDetail externalAction,  JSONObject diffJSON) throws Exception{
		

		if(diffJSON.has("new") && diffJSON.getJSONObject("new").has("udf_fields") && diffJSON.getJSONObject("new").getJSONObject("udf_fields").isEmpty() 
				 && diffJSON.has("old") && !diffJSON.getJSONObject("old").has("udf_fields")){
		
			diffJSON.getJSONObject("new").remove("udf_fields");
		}
	}
	
	/**
	 * Wraps the bean in a response and lets the response strip the entity's internal fields; the
	 * bean is changed in place, which is why getExecutorData passes clones.
	 */
	protected void removeInternalFieldsAndModifyJSON(EntityBeanObject eob) throws Exception {
		if(eob != null) {
			
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(eob.getEntityOrRelationName(), false);
			er.setData(eob);
			er.removeInternalFields(Entity.getByName(eob.getEntityOrRelationName()));
		}
	}
	
	/**
	 * For each user-given field path, rewrites reference and date values in the bean into the
	 * entity transformer's form. References are reduced to their IDs or ID arrays and dates to the
	 * number under value, then written back through putInJSONObject or putInJSONArray. Paths that
	 * do not resolve, values that are JSON null and fields of other types are left untouched. An
	 * error on one field is printed and the loop continues with the next.
	 */
	protected void transformPartialDataInJSON(Entity entity, EntityBeanObject entityBeanObject, List<String> userGivenFields)throws Exception{
			
		for(String fieldName : userGivenFields){
			
			try {
				
				Field field =  APIFrameworkUtil.getFieldForXPath(entity, fieldName);
				
				if(field==null)
				{
					continue;
				}
				Object val = entityBeanObject.opt(field);

				// JSON null values are skipped, so a cleared reference or date keeps its null.
				if(!JSONObject.NULL.equals(val))
				{
					if((field.getRefEntity()!=null || field.getFieldType() ==FieldType.DATETIME || field.getFieldType() == FieldType.DATE))
					{
						Object valueToBeTransformed = null;

						if(field.getRefEntity()!=null){
											
							//might be bean or JSONArray
							if(val instanceof JSONArray){
								valueToBeTransformed = val;
							}
							else{
								
							// Any non-array value is cast to a bean here; if the cast fails, the
							// catch below skips this field.
							EntityBeanObject bean = (EntityBeanObject)val;
								valueToBeTransformed = bean.getId();	
							}
						}
						
						else if((field.getFieldType() ==FieldType.DATETIME || field.getFieldType() == FieldType.DATE) && (val instanceof JSONObject)){
							
							// A date held as an object yields the number under value; optLong
							// gives 0 when that key is absent.
							Long dateVal =  ((JSONObject)val).optLong("value");
							valueToBeTransformed= dateVal;
						}
						
						//Transform for display value
						EntityTransformer transformer = entity.getTransformer();
						
						// A date field holding a plain number leaves valueToBeTransformed null and
						// reaches the else branch, which writes JSON null.
						if(valueToBeTransformed!=null && !valueToBeTransformed.equals(JSONObject.NULL)) {
							
							if(field.isCollection()) {
								
						        // A non-array value is parsed from its string form; for example
						        // the text [1,2] becomes a two-element array.
						        JSONArray valArr = valueToBeTransformed instanceof JSONArray ?(JSONArray)valueToBeTransformed:new JSONArray(valueToBeTransformed.toString());
								
						        if(valArr.length()>0) {
						        	
						        	// The old value is cleared first, and the loop then puts each
						        	// transformed element back on the field.
						        	entityBeanObject.remove(field); //remove the existing value before adding the transformed values
						        	
						        	for(int j =0 ; j<valArr.length();j++) {
						        		
						        		Object valueInArray = valArr.get(j);

										if(valueInArray instanceof EntityBeanObject)
										{
											// Bean and object elements are reduced to their IDs;
											// plain elements such as numbers pass through
											// unchanged.
											valueInArray =  ((EntityBeanObject)valueInArray).getId();
										}
										else if(valueInArray instanceof JSONObject && field.getRefEntity()!=null){
											valueInArray = ((JSONObject)valueInArray).opt("id");
										}
						        		
										if(valueInArray!=null) {
											
											transformer.putInJSONArray(entityBeanObject, field, valueInArray, null);
											
										}else {
											
											// An element whose id resolves to null puts the whole
											// original value back on the field.
											entityBeanObject.put(field, val);
										}
						        	}
						        
						        }else {
						        	
						        	// An empty collection is written back as a fresh empty array.
						        	entityBeanObject.put(field, new JSONArray());
						        }
								
							}
							else {
								transformer.putInJSONObject(entityBeanObject, field, valueToBeTransformed, null);
							}
							
						}
						else{
							entityBeanObject.put(field, JSONObject.NULL);
						}
					
					}
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Fetches an sdp_modules record by ID through an internal GET call as the current user and
	 * returns its name, or null when the call does not succeed; getString throws if the record has
	 * no name.
	 */
	public static String getModuleName(Long moduleID) throws Exception{
		APIRequest moduleReq = SDPAPIUtil.invokeAPICall("sdp_modules", moduleID, EntityOperation.GET, null, null, null, false, ServiceDeskUtil.getInstance().getUserId(), false, null);
		
		if(SDPAPIUtil.isAPICallSuccessfull(moduleReq)){
			
			JSONObject moduleObj = (JSONObject)moduleReq.er.getData();
			
			return moduleObj.getString("name");
		}
				
		return null;
	}
	
	/**
	 * Finds an sdp_modules record by its name field through the module handler's partial data and
	 * returns its ID; null for a null name or no match. The handler must be a
	 * PreDefaultEntityHandler.
	 */
	public static Long getModuleId(String moduleName) throws Exception{
		
		if(moduleName != null) {
			
			APIHandler handler  = Entity.getByName("sdp_modules").getHandlerInstance();
			EntityBeanObject eob = ((PreDefaultEntityHandler)handler).getPartialData(moduleName,"name");
			
			if(eob!=null) {
				return eob.getId();
			}
		}
		
		return null;
	}
	
	/**
	 * Lists every reference field of currentEntity whose target equals refEntity, in the order
	 * EntityFields returns them.
	 */
	public static ArrayList<Field> getAllFieldsInCurrentEntityForRefEntity(Entity currentEntity,Entity refEntity) {
		
		LinkedList<Field> referFields = (LinkedList<Field>) EntityFields.getRefEntityFields(currentEntity);
		
		ArrayList<Field> fields = new ArrayList<Field>();
		
		for(Field field:referFields) {
			if(field.getRefEntity().equals(refEntity)) {
				fields.add(field);
			}
		}
		
		return fields;
	}
	
	/**
	 * Only the first match is returned; null when no field refers to refEntity.
	 */
	public static Field getFieldInCurrentEntityForRefEntity(Entity currentEntity,Entity refEntity) {
		
		ArrayList<Field> fields = getAllFieldsInCurrentEntityForRefEntity(currentEntity, refEntity);
		
		return fields.isEmpty()?null:fields.get(0);
		
	}
	
	/**
	 * True when the name equals the API name of any ActionType constant; a null name gives false.
	 */
	public static boolean isActionField(String fieldName) {
		
		if(fieldName!=null) {
			
			WorkFlowConfig.ActionType[] types = ActionType.values();
			
			for(int i=0; i<types.length; i++) {
				if(fieldName.equals(types[i].getActionAPIName())) {
					return true;
				}
				
			}
		}
		return false;
	}

	/**
	 * Decorates the display value of a field-update entry, only when the field belongs to the
	 * entity named in the entry. For reference fields it appends removed-field markers for values
	 * without a matching display entry and greys out entries whose inactive flag is set. For
	 * selectable dynamic fields it replaces values that are no longer allowed. Changes made inside
	 * the existing display JSON show through entityJSON. The value must be an ArrayList whenever
	 * the display value is an array.
	 */
	public void transformFieldUpdateDetails(EntityBeanObject entityJSON, Field field) throws Exception{
		
		Object displayValue = entityJSON.opt("display_value");
		Object fieldValue = entityJSON.opt("value");
		Entity fieldEntity = Entity.getByName(entityJSON.getJSONObject("entity").getString("name"));
		
		if(field != null && field.getEntity().equals(fieldEntity)) {
			
			if(field.getRefEntity() != null) {
				Field inactiveField = APIFrameworkUtil.getInactiveField(field.getRefEntity());
				if(displayValue == null) {
					
					displayValue = new JSONObject();
					((JSONObject)displayValue).put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
					((JSONObject)displayValue).put("is_removed_field", true);
					
				} else if(displayValue instanceof JSONArray) {
					
					// An empty display array with a non-empty value list gets a single
					// removed-field marker.
					if( ((JSONArray)displayValue).length() == 0 && ((ArrayList<Object>)fieldValue).size() > 0) {
						
						JSONObject obj = new JSONObject();
						obj.put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
						obj.put("is_removed_field", true);
						((JSONArray)displayValue).put(obj);
					} else {
					// Each value is matched against the display entries by the ref entity's
					// identifier field, and each value without a match appends a marker. Example:
					// values [5,7] with a display entry only for 5 append one marker, for 7.
					for(int i=0; i< ((ArrayList<Object>)fieldValue).size(); i++) {
						
						Object val = ((ArrayList<Object>)fieldValue).get(i);
						boolean flag = false;
							for(int j=0; j < ((JSONArray)displayValue).length(); j++) {
								JSONObject obj = ((JSONArray)displayValue).getJSONObject(j);
								Object id = obj.get(EntityFields.getIdentifierField(field.getRefEntity()).getName());
								if(val.equals(id)) {
									flag = true;
									break;
								}
							}
						if(!flag) {
							JSONObject obj = new JSONObject();
							obj.put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
							obj.put("is_removed_field", true);
							((JSONArray)displayValue).put(obj);
						} else {
							if(inactiveField!=null) 
							{
								if(((JSONObject)displayValue).has(inactiveField.getName()) && APIFrameworkUtil.getInactiveValueForField(inactiveField.getName()) == ((JSONObject)displayValue).getBoolean(inactiveField.getName())) {
									
									((JSONObject)displayValue).put("is_greyed_out", true);
								}
							}
						}
					}
					}
				}
				else if(displayValue instanceof JSONObject)
				{
					// A single display object is greyed out when its inactive-field flag equals
					// the value APIFrameworkUtil reports as inactive for that field name.
					if(inactiveField!=null) 
					{
						if(((JSONObject)displayValue).has(inactiveField.getName())) 
						{
						
								if(APIFrameworkUtil.getInactiveValueForField(inactiveField.getName()) == ((JSONObject)displayValue).getBoolean(inactiveField.getName()))
								{
									((JSONObject)displayValue).put("is_greyed_out", true);
								}
						}
					}
					
			}
			} else if(field.isDynamicField() && ((DynamicField)field).isSelectable()) {
				
				// For multi-valued selects, each display entry missing from the field's allowed
				// values is replaced in place by the removed-field label.
				if(field.isCollection()) {
					List<Object> allowedValuesList = new ArrayList<Object>();
					if(((DynamicField)field).getAllowedValues() != null) {
						for(int i=0; i< ((DynamicField)field).getAllowedValues().length(); i++) {
							allowedValuesList.add(((DynamicField)field).getAllowedValues().getJSONObject(i).get("value"));
						}
						for(int i=0; i< ((JSONArray)displayValue).length(); i++) {
							if(!allowedValuesList.contains(((JSONArray)displayValue).get(i))) {
								((JSONArray)displayValue).put(i,"("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
							}
						}
					}
				} else {
					// A single value is checked by the API interface's validator; an
					// SDPAPIException switches it to the removed-field label.
					try {
						ApiInterfaceUtil.getApiInterfaceImpl().validateDynamicFieldValue((DynamicField)field, displayValue,null);
					} catch (SDPAPIException sdpAPIEx) {
						displayValue = "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")";
					}
				}
			}
		}	
		
	}
	
	/**
	 * Reflectively builds the module's event factory through its (String module) constructor; null
	 * when the module has no default config or the config names no factory class.
	 */
	public WorkFlowEventFactory getWorkFlowEventFactory() throws Exception {
		
		if(WorkFlowConfig.getEntityDefaultConf(module).isPresent()) {
			
			Class<WorkFlowEventFactory> factoryClass = WorkFlowConfig.getEntityDefaultConf(module).get().getWorkFlowEventFactoryClass();
			
			if(factoryClass!=null) {
				return factoryClass.getConstructor(String.class).newInstance(module);
			}
		}
		
		return null;
	}
	
	/**
	 * The same string is passed as both arguments to getEntityInternalEventObject.
	 */
	public EntityInternalEvent getEntityInternalEventForString(String entityInternalEventStr) {
		
		return EntityInternalEvent.getEntityInternalEventObject(entityInternalEventStr, entityInternalEventStr);
	}
	
	/**
	 * False when serviceDeskUtil could not be resolved at class load or when the call throws.
	 */
	public boolean isHtmlEnabledForNotification() {
		try {
			return serviceDeskUtil!= null ? serviceDeskUtil.isHtmlEnabledForNotification():false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Logs at WARNING with the caller's canonical class name; a null caller leaves out the
	 * Invocation Class suffix.
	 */
	public static void logWarningMessage(Object callingObject, String logMessage) {
		String callingClassName = callingObject !=null ?callingObject.getClass().getCanonicalName(): null;
		logMessage(callingClassName, Level.WARNING, logMessage);
	}
	
	/**
	 * Same as the warning helper, at SEVERE.
	 */
	public static void logSevereMessage(Object callingObject, String logMessage) {
		String callingClassName = callingObject !=null ?callingObject.getClass().getCanonicalName(): null;
		logMessage(callingClassName, Level.SEVERE, logMessage);
	}
	
	/**
	 * Same as the warning helper, at INFO.
	 */
	public static void logInfoMessage(Object callingObject, String logMessage) {
		String callingClassName = callingObject !=null ?callingObject.getClass().getCanonicalName(): null;
		logMessage(callingClassName, Level.INFO, logMessage);
	}
	
	/**
	 * Same as the warning helper, at FINE.
	 */
	public static void logFineMessage(Object callingObject, String logMessage) {
		String callingClassName = callingObject !=null ?callingObject.getClass().getCanonicalName(): null;
		logMessage(callingClassName, Level.FINE, logMessage);
	}
	
	/**
	 * Prefixes the message with the current request's module, operation, entity ID and user when a
	 * request is on APIContext. Without one, the user falls back to ServiceDeskUtil's current user
	 * and then the system user. A null level becomes FINE, and a null message logs nothing.
	 * Example output: Module : X. Operation : UPDATE. User Id : 5. Message : text | Invocation
	 * Class : C.
	 */
	public static void logMessage(String callingClassName, Level loggerLevel, String logMessage) {
		if(logMessage != null) {
			StringBuilder messageBuilder = new StringBuilder();
			
			loggerLevel = loggerLevel == null ? Level.FINE : loggerLevel;
			
			try {
				Long loggedInUserID = null;
				APIRequest apiRequest = APIContext.getAPIRequest();
				
				if(apiRequest != null) {
					messageBuilder.append("Module : ").append(apiRequest.entity.getName()).append(". ");
					EntityOperation operation = apiRequest.operation;
					messageBuilder.append("Operation : ").append(operation.name()).append(". ");
					if(apiRequest.entityId != null) {
						messageBuilder.append("Entity Id : ").append(apiRequest.entityId).append(". ");
					}
					loggedInUserID = apiRequest.userId;
				}
				if(loggedInUserID == null) {
					// This runs even without a request; if it throws, for example with
					// serviceDeskUtil null, the catch logs that and the message is still written
					// with a partial prefix.
					loggedInUserID = serviceDeskUtil.getUserId();
					if(loggedInUserID == null) {
						loggedInUserID = serviceDeskUtil.getSystemUser();
					}
				}
				messageBuilder.append("User Id : ").append(loggedInUserID).append(". ");
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Error occurred while printing log message");
				e.printStackTrace();
			}
			
			messageBuilder.append("Message : ").append(logMessage);
			
			if(callingClassName != null) {
				messageBuilder.append(" | Invocation Class : ").append(callingClassName);
			}
			
			
			LOGGER.log(loggerLevel, messageBuilder.toString());
		}
	}
	
	/**
	 * Returns the ids of the rules in the given group
	 * @param groupId
	 * @param wfype 
	 * @return
	 * @throws Exception
	 */
	public ArrayList<Long> getRuleDetailsForGroup(Long groupId,WorkFlowType wfype) throws Exception {
		
		// Queries rule IDs straight from the rule entity's identifier table, filtered on the group
		// field's column, and only when that column lives in the same table. It returns null when
		// module is null, no config exists, the entity has no group field, the group column is in
		// another table, or the result has no rows for the table.
		if(module != null) {
			
			Optional<WorkFlowConfig> wfConf = WorkFlowConfig.getWorkflowConf(module, wfype);
			
			if(wfConf.isPresent()) {
				
				Entity ruleEntity = wfConf.get().getRuleEntity();
				// The identifier field's table and column define both the table queried and the
				// column each returned ID is read from.
				String ruleTable =  ruleEntity.getIdentifierField().getTableName();
				String ruleColumn = ruleEntity.getIdentifierField().getColumnName();
				
				Field groupField = EntityFields.getFieldByName(ruleEntity, "group");
				
				if(groupField != null) {
					
					if(groupField.getTableName().equals(ruleTable)) {
						
						SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable(ruleTable));
						ruleQuery.addSelectColumn(Column.getColumn(ruleTable, ruleColumn));
						Criteria grpCrit = new Criteria(Column.getColumn(groupField.getTableName(), groupField.getColumnName()),groupId,0) ;
						ruleQuery.setCriteria(grpCrit);
						DataObject dob = DataAccessUtil.getInstance().get(ruleQuery);
						
						if(dob != null && dob.containsTable(ruleTable)) {
							
							ArrayList<Long> ruleList = new ArrayList<Long>();
							Iterator itr = dob.getRows(ruleTable);
							while(itr.hasNext()) {
								Row r = (Row) itr.next();
								Long ruleId = (Long) r.getLong(ruleColumn);
								ruleList.add(ruleId);
							}
							
							return ruleList;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Builds a select over every table the entity uses for GET, all joined as left joins and
	 * optionally restricted to the given identifier values; null ids gives an unfiltered query.
	 */
	public static final SelectQuery getSelectQueryForEntity(Entity entity,Long[] ids) throws Exception {
		
		Criteria crit = null;
		
		List<String> allTables = entity.getAllTablesForGetOperation();
		// The table names are copied into a new ArrayList, so QueryConstructor receives a separate
		// list from the entity's own.
		List<String> allTables1 = new ArrayList<>();
		allTables1.addAll(allTables);
		
		// One join flag per table, all set to true.
		boolean isLeftJoins[] = new boolean[allTables1.size()]; 
		Arrays.fill(isLeftJoins, true);
				
		if(ids != null) {
			
			Field field = EntityFields.getIdentifierField(entity);
			String tableName = field.getTableName();
			String colName = field.getColumnName();
			
			crit = new Criteria(Column.getColumn(tableName, colName),ids,8);
		}
		SelectQuery query = QueryConstructor.get(allTables1, isLeftJoins, crit);	
		 	
		return query;
		
	}
	
	/**
	 * Turns an array of {id, order} objects into an id-to-order map and rejects a repeated id or a
	 * repeated order with an SDPAPIException naming that field. Example:
	 * [{id:1,order:2},{id:3,order:2}] fails on order. A null array gives an empty map.
	 */
	public static final HashMap<Long, Long> getIdAndOrderMap(JSONArray arrObj) throws Exception{
		
		HashMap <Long, Long> idOrderMap = new HashMap<Long, Long>();
		
		if(arrObj!=null) {
			for(int i=0; i< arrObj.length(); i++) {
				
				JSONObject obj = arrObj.getJSONObject(i);
				
				if(obj!=null && (obj.get("id")==null || obj.get("order")==null)) {
					throw new SDPAPIException(4012,obj.get("id")==null?"id":"order");
				}
				
				Long grpId = obj.getLong("id");
				Long orderID = obj.getLong("order");
				
				// Duplicate ids are checked before duplicate orders, so an entry repeating both is
				// reported as a duplicate id.
				if(idOrderMap.containsKey(grpId)) {
					throw new SDPAPIException("sdp.admin.api.duplicate.input",4001,"id");
				}else if(idOrderMap.containsValue(orderID)) {
					throw new SDPAPIException("sdp.admin.api.duplicate.input",4001,"order");
				}else {
					idOrderMap.put(grpId, orderID);
				}
				
				
			}
		}
		return idOrderMap;
		
	}
	
	/**
	 * Fills the request's WorkFlowMetaDetails: criteria metadata for each CRITERIA field, then
	 * action metadata for every action type the rule config supports, with each input built by the
	 * WFRuleHandler. It needs a rule-entity request whose meta details resolve, a WFRuleHandler as
	 * the entity's handler, and an actions field.
	 */
	public void buildWorkFlowMeta(APIRequest apiRequest) throws Exception{
		
		APIHandler handler = (APIHandler)apiRequest.entity.getHandlerInstance();
		WorkFlowMetaDetails metaDetails = getWorkFlowMetaDetailsObject(apiRequest);
		
		List<Field> criteriafields = EntityFields.getFieldsByType(apiRequest.entity, FieldType.CRITERIA);
		
		for(Field field : criteriafields) {
			
			JSONObject inputData = ((WFRuleHandler)handler).getInputDataForEntityMeta(apiRequest,field,"criteria",null);
			metaDetails.setCriteriaMetaDetails(Entity.getByName(metaDetails.getModuleName()),inputData);
		}
		RuleConfig ruleConf = (RuleConfig)metaDetails.getRuleConfigObj().get();
		// The supported actions are copied into a new list before iterating.
		ArrayList<WorkFlowConfig.ActionType> types = new ArrayList<WorkFlowConfig.ActionType>(ruleConf.getSupportedActions());
		
		Field actionField = apiRequest.entity.getFieldByName("actions");
		
		for(WorkFlowConfig.ActionType type : types) {
			
			JSONObject inputData = ((WFRuleHandler)handler).getInputDataForEntityMeta(apiRequest,actionField,type.getActionAPIName(),type);
			
			if(inputData != null) {
				// Custom-function metadata is keyed by the path of the entity that the action
				// entity's custom_function field references; other types use the module entity.
				if(type == WorkFlowConfig.ActionType.CUSTOM_FUNCTION)
				{
					Entity custom_func_entity=((Entity) actionField.getRefEntity()).getFieldByName("custom_function").getRefEntity();
					
					
					metaDetails.addActionMetaDetails(type,custom_func_entity.getPath(),inputData);
				}
				else
				{
				metaDetails.addActionMetaDetails(type,Entity.getByName(metaDetails.getModuleName()),inputData);
				}
			}
		}
		
	}

	/**
	 * Builds the module's list of dollar variables: one entry per eligible field, UDFs expanded
	 * through their holders, then fixed and config-driven extras. Errors are collected on the
	 * response as failure messages instead of being thrown, so the entries added before the error
	 * are still returned.
	 */
	public APIResult handleDollarVariableOperation(APIRequest request, String convenienceOpName, JSONObject inputJson) throws Exception{
		
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(convenienceOpName);
		try {
			Entity moduleEntity = Entity.getByName(module);
			List<Field> allFields = EntityFields.getFields(moduleEntity);
			
			//Add fields + UDFs
			for(Field field : allFields) {
				JSONObject dollarVarJSON = null;
				
				// UDF holder fields are not listed themselves; each dynamic field under them is
				// listed with the holder name as a prefix.
				if(field.isUDFFieldHolder()) {
					Map<String, Field> udfFieldSet = UDFValueHandler.getDynamicFields(field);
					if(udfFieldSet!=null )
					{
						for(Field udfField : udfFieldSet.values()) {
							setDollarVarJSONForField(udfField,field,response);
						}
					}
				}else {
					setDollarVarJSONForField(field,null,response);
				}
				
				if(dollarVarJSON != null) {
					response.setData(dollarVarJSON);
				}
			}		
			
			appendAdditionalDollarVariablesToResponse(request, convenienceOpName, inputJson, response);
		}catch(Exception e) {
			e.printStackTrace();
			em.addFailure(e);
		}finally {
			response.addMessages(em);
		}
		
		return new APIResult(response);
	}
	
	/**
	 * Skips group holders and internal, encrypted and standalone CRUD fields. The name is built as
	 * holder.group.field, passed through modifyDollarVariableName and wrapped in ${...}. Example:
	 * a UDF txt_a under holder udf_fields with no group gives ${udf_fields.txt_a}. A field whose
	 * display name resolves to null is not added.
	 */
	protected void setDollarVarJSONForField(Field field,Field udfFieldHolder, EntityOrRelationshipResponse response)throws Exception {
		
		if(field.isGroupHolder() || field.isInternal() || field.isEncrypted() || field.isStandaloneCRUD()) {
			return;
		}
		
		StringBuilder completeDollarVarName = new StringBuilder("${");
		StringBuilder dollarVarName = new StringBuilder();
		
		String dollarVarDisplayName = SDPAPIUtil.getI18NString(field.getDisplay_name());
		
		if(udfFieldHolder!=null){
			dollarVarName.append(udfFieldHolder .getName()).append(".");
		}
		
		if(field.getGroup()!=null)
		{
			dollarVarName.append(field .getGroup()).append(".");
		}
		
		dollarVarName.append(field .getName());
		
		Pair<StringBuilder,String> modifiedValues = modifyDollarVariableName(dollarVarName,dollarVarDisplayName,field,udfFieldHolder,response);
		completeDollarVarName.append(modifiedValues.getLeft());
		completeDollarVarName.append("}");
		
		// The built name always has at least the ${ and } characters, so only the display-name
		// check can leave a field out.
		if(completeDollarVarName.length()>0 && dollarVarDisplayName!=null)
		{
			
			JSONObject dollarVarJSON = new JSONObject();
			dollarVarJSON.put("name",completeDollarVarName.toString());
			dollarVarJSON.put("display_name",modifiedValues.getRight());
			response.setData(dollarVarJSON);
		}
		
	}
	
	/**
	 * A REFERED_FIELD gets .name appended, so a field site of that type yields site.name;
	 * subclasses can rewrite both the name and the display name.
	 */
	protected Pair<StringBuilder,String> modifyDollarVariableName(StringBuilder dollarVarName, String dollarVarDisplayName,Field field,Field udfFieldHolder,EntityOrRelationshipResponse response)throws Exception {
		
		if(field.getFieldType() ==  FieldType.REFERED_FIELD) {
			dollarVarName.append(".name");
		}
		return Pair.of(dollarVarName,dollarVarDisplayName);
	}

	/**
	 * Adds ${RuleName} and ${ProductName}, then the module config's extra notification variables
	 * that pass the operation and for filters. For content_dollar_variables it also adds
	 * ${UpdatedProperties} and the attachment variables. Without a default config for the module,
	 * only the first two entries are added.
	 */
	protected void appendAdditionalDollarVariablesToResponse(APIRequest request, String convenienceOpName, JSONObject inputJson, EntityOrRelationshipResponse response){
	
		JSONObject dollarVarJSON = new JSONObject();
		dollarVarJSON.put("name","${RuleName}");
		dollarVarJSON.put("display_name",SDPAPIUtil.getI18NString("sdp.admin.rule.addrule.name"));
		response.setData(dollarVarJSON);
		
		dollarVarJSON = new JSONObject();
		dollarVarJSON.put("name","${ProductName}");
		dollarVarJSON.put("display_name",SDPAPIUtil.getI18NString("sdp.admin.notificationrules.customize.notify.template.productname"));
		response.setData(dollarVarJSON);
		
		if(WorkFlowConfig.getEntityDefaultConf(module).isPresent()) {
			
			WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(module).get();
						
			JSONArray additionalNotificationDollarVarArr = entityConfig.getAdditionalNotificationDollarVariables();
			
			if(additionalNotificationDollarVarArr!=null) {
		
				for(int i =0;i<additionalNotificationDollarVarArr.length();i++) {
					
					JSONObject json = additionalNotificationDollarVarArr.getJSONObject(i);
					String name = json.getString("name");
					
					// An entry is kept when it has no flag for this operation name, or when that
					// flag is true.
					if(!json.has(convenienceOpName) || json.getBoolean(convenienceOpName)) {
									
						// The for filter applies only when the entry lists allowed_for and the
						// input gives for. The for value must then pass
						// isNotificationForParamIsAllowedForModule and appear in allowed_for.
						// Example: for=x with allowed_for [y] drops the entry.
						if(json.has("allowed_for")&& inputJson.has("for")) {
							
							JSONArray allowedFor = json.getJSONArray("allowed_for");
							
							String forString = inputJson.getString("for");
							
							if(!(isNotificationForParamIsAllowedForModule(forString))) {
								continue;
							}

							boolean isAllowed = false;
							
							for(int count = 0;count<allowedFor.length();count++) {
								
								if(forString.equals(allowedFor.getString(count))) {
									isAllowed = true;
									break;
								}
							}
							
							
							if(!isAllowed) {
								continue;
							}
						}
						
						// With HTML notifications off, a plain_text_name, when present, replaces
						// the variable name.
						if(json.has("plain_text_name") && !isHtmlEnabledForNotification()) {
							
							name = json.getString("plain_text_name");
						}
							
						dollarVarJSON = new JSONObject();
						dollarVarJSON.put("name",name);
						dollarVarJSON.put("display_name",SDPAPIUtil.getI18NString(json.getString("display_name")));
						response.setData(dollarVarJSON);
					}
				}
			}
			
			if("content_dollar_variables".equals(convenienceOpName)) {
				
				dollarVarJSON = new JSONObject();
				dollarVarJSON.put("name","${UpdatedProperties}");
				dollarVarJSON.put("display_name",SDPAPIUtil.getI18NString("notification.updatedDiffData"));
				response.setData(dollarVarJSON);
				
				JSONArray attachmentDollarVarArr = entityConfig.getAttachmentDollarVariables();
				
				if(attachmentDollarVarArr!=null) {
					
					for(int i =0;i<attachmentDollarVarArr.length();i++) {
						
						JSONObject json = attachmentDollarVarArr.getJSONObject(i);
						
						dollarVarJSON = new JSONObject();
						dollarVarJSON.put("name",json.getString("name"));
						dollarVarJSON.put("display_name",SDPAPIUtil.getI18NString(json.getString("display_name")));
						response.setData(dollarVarJSON);
					}
				}
			}
				
		}
	}
	
	/**
	 * The base version returns true for every template.
	 */
	public boolean isNotificationTemplateAuthorized(AuthInfo info,JSONArray definedRoles, NotificationTemplateBean eob, APIRequest apiRequest) throws Exception{
		return true;
	}
	
	/**
	 * The base version accepts every for value.
	 */
	public boolean isNotificationForParamIsAllowedForModule(String forParam) {
		return true;
	}
	
	
	/**
	 * Resolves a dotted field path against fieldEntity. When the direct lookup lands in another
	 * entity, it walks the path token by token, skipping a leading old or new and keeping UDF
	 * holder prefixes. Along the way it remembers the last non-standalone reference field. If the
	 * final token is an identifier, that reference field is returned instead, so new.site.id gives
	 * the site field when site is a reference and id its identifier.
	 */
	public static Field getField(String fieldName, Entity fieldEntity)
	{
		Field field=APIFrameworkUtil.getFieldForXPath(fieldEntity, fieldName);
		if(!field.getEntity().equals(fieldEntity))
		{
			String tokens[]=fieldName.split("\\.");
			StringBuilder token= new StringBuilder();
			Field tempField =null;
			for(int i=0;i<tokens.length;i++)
			{
				if(i==0&&("old".equals(tokens[i])||"new".equals(tokens[i])))
				{
					continue;
				}
				token.append(tokens[i]);
				field=APIFrameworkUtil.getFieldForXPath(fieldEntity, token.toString());
				
				if(field.isUDFFieldHolder())	
				{
					token.append(".");
					continue;
				}
				if(i==tokens.length-1)
				{
					if(field.isIdentifier())
					{
						field=tempField;
					}
					return field;
				
				}
				else
				{
					if(field.getRefEntity()!=null && !field.isStandaloneCRUD())
					{
						tempField=field;
					}
					token.append(".");
				}
				
			}
		}
		return field;
	}

	/**
	 * Default dispatcher class used by the three-argument
	 * replaceDollarVariablesInNotificationString overload; subclasses may return their own.
	 */
	protected Class getDefaultNotificationActionDispatcherClass(){
		
		return WorkFlowNotificationActionDispatcher.class;
	}
	
	public WorkFlowNotificationActionDispatcher.NotificationActionDetail replaceDollarVariablesInNotificationString(String subject, String content, EntityBeanObject entityBean) {
		return replaceDollarVariablesInNotificationString(subject, content, entityBean, getDefaultNotificationActionDispatcherClass());
	}
	
	/**
	 * Substitutes dollar variables in a subject and content outside a workflow run. It builds a
	 * detail for the module, wraps entityBean as the new side (the old side is null) in a POST_DB
	 * execution IO with operation GET, and lets the dispatcher rewrite the detail. It returns the
	 * filled detail, or null when the module has no default config or anything throws.
	 */
	public WorkFlowNotificationActionDispatcher.NotificationActionDetail replaceDollarVariablesInNotificationString(String subject, String content, EntityBeanObject entityBean, Class notificationActionDispatcherClass) {
		
		try {
			if(!WorkFlowConfig.getEntityDefaultConf(module).isPresent()) {
				return null;
			}
			
			WorkFlowNotificationActionDispatcher.NotificationActionDetail actionDetail = new WorkFlowNotificationActionDispatcher.NotificationActionDetail(module, notificationActionDispatcherClass);
			actionDetail.setSubject(subject)
			   			.setContent(content);
			
			WorkFlowConfig wfConfig = (WorkFlowConfig) WorkFlowConfig.getEntityDefaultConf(module).get();
			
			EntityDOHolder bindings = ((EntityDOHolder) wfConfig.getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(Entity.getByName(module), null, entityBean));
			
			WorkFlowExecutionIO wfExecutionIO = new WorkFlowExecutionIO(module, WorkFlowInvocationType.POST_DB, bindings, wfConfig);
			wfExecutionIO.entityOperation = EntityOperation.GET;
			
			WorkFlowNotificationActionDispatcher action = (WorkFlowNotificationActionDispatcher) notificationActionDispatcherClass.getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(wfExecutionIO, actionDetail);
			
			action.replaceDollarVariablesInNotificationString(actionDetail);
			
			return actionDetail;
			
		} catch(Exception e) {

			logSevereMessage(this, "Exception while replacing dollar variables in notification string");
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Reads a global config value keyed by the template ID under
	 * notification_external_action_pre_hook, in the form TYPE##target, for example SCRIPT##run.sh
	 * or CUSTOM_FUNCTION##42. It turns that value into a read-only ExternalActionDetail using the
	 * module's default external action class. An unrecognised type gives null. A value that does
	 * not split into exactly two parts is logged and still builds a detail with a null target.
	 */
	public ExternalActionDetail getExternalActionDetailPreHookForNotification(NotificationActionDetail notificationDetail, Long notificationTemplateID) {
		
		try {
			if(notificationTemplateID == null) {
				return null;
			}
			String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(notificationTemplateID.toString(), "notification_external_action_pre_hook");
			
			if(value != null && WorkFlowConfig.getEntityDefaultConf(module).isPresent()) {
				String[] values = value.split("##");
				ActionType actionType = WorkFlowConfig.ActionType.getValueForString(values[0]);
				String command = null;
				Long dreID = null; 
				
				if(actionType == null) {
					logWarningMessage(this, "ActionType not provided for external action pre hook for notification template : " + notificationTemplateID);
					return null;
				}
				
				if(values.length == 2) {
					switch(actionType) {
						case SCRIPT :
						case EXECUTE_CLASS :
							command = values[1];
							break;
						case CUSTOM_FUNCTION : 
							// A custom-function target that is not a number throws
							// NumberFormatException, which the catch turns into a null result.
							dreID = Long.valueOf(values[1]);
							break;
					}
				} else {
					logWarningMessage(this, "Provide proper values for external action pre hook for notification template : " + notificationTemplateID);
				}
				ExternalActionDetail externalActionPreHook = new ExternalActionDetail(value, actionType, ((WorkFlowConfig) WorkFlowConfig.getEntityDefaultConf(module).get()).getDefaultExternalActionClass());
				
				switch(actionType) {
						case SCRIPT :
							externalActionPreHook.setScriptActionDetail(null, null, null, command);
							break;
						case EXECUTE_CLASS :
							externalActionPreHook.setJavaClassActionDetail(null, null, null, command);
							break;
						case CUSTOM_FUNCTION : 
							externalActionPreHook.setCustomFunctionActionDetail(null, null, null, dreID);
							break;
				}
				
				return externalActionPreHook.markAsReadOnly(true);
			}
		} catch(Exception e) {
			logSevereMessage(this, "Exception while constructing external action pre hook for notification template : " + notificationTemplateID);
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Hook for rule-specific display values; the base version ignores inputFieldName.
	 */
	public Object getDisplayValueForRule(Field field, String inputFieldName, Object fieldValue) throws Exception {
		return getDisplayValue(field, fieldValue);
	}

	/**
	 * Turns a stored field value into its shown form. $(x) placeholders become their i18n text.
	 * Reference IDs go through the entity transformer, falling back to a removed-field object when
	 * nothing resolves. Selectable dynamic fields are checked against allowed values or picklist
	 * rows, and any other value is transformed directly. Null and JSON null give JSON null.
	 */
	public static Object getDisplayValue(Field field, Object fieldValue) throws Exception{
		Object displayValue =null;
	    	
    	EntityTransformer transformer = field.getEntity().getTransformer();
    		
    	if(fieldValue !=null&& !JSONObject.NULL.equals(fieldValue))
		{
    		if(fieldValue.toString().startsWith("$(") && fieldValue.toString().endsWith(")")) 
			{
    			
    			// Example: $(today) yields the placeholder today, which CustomFilterUtil maps to
    			// its i18n text.
    			String placeHolder = fieldValue.toString().substring(fieldValue.toString().indexOf("$(")+2, fieldValue.toString().length()-1 );
    			displayValue = CustomFilterUtil.getInstance().getI18NValueForPlaceHolders(placeHolder);
			} 
    		else if((field.getRefEntity()!=null))
	    	{
	    		try
	    		{
	    			if(field.isCollection())
					{
	    				// Collection values are parsed from their string form into Long IDs, so
	    				// [3,4] becomes 3 and 4; an empty transformed result for a non-empty list
	    				// becomes the removed-field object.
	    				JSONArray tempJSONArr = new JSONArray(fieldValue.toString());
	    				ArrayList<Long> tempList = new ArrayList<>();
	    				for (int i = 0; i < tempJSONArr.length(); i++) {
	    					tempList.add(Long.valueOf(tempJSONArr.get(i).toString()));
						}
	    				displayValue= transformer.getTransformedValue(field,tempList,null);
	    				if(String.valueOf(displayValue).equals("[]") && tempList.size()>0)
	    				{
	    					displayValue=new JSONObject().put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
	    				}	    				
					}
	    			else
	    			{
	    		 	displayValue= transformer.getTransformedValue(field,fieldValue,null);
	    		 	if(displayValue==null || String.valueOf(displayValue).equals("{}"))
	    			{
	    				displayValue=new JSONObject().put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
	    			}
	    		 	
	    			}
	    		}
		    	catch(SDPAPIException sdpAPIEx)
		    	{
		    		// Only error code 4001 maps to the removed-field object; any other
		    		// SDPAPIException leaves displayValue null.
		    		if(sdpAPIEx.getErrorCode() == 4001) {
		    			displayValue=new JSONObject().put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
		    		}
		    	}
	    		
	    	}
	    	else if(field.isDynamicField() && field.isSelectable())
	    	{
	    		// Arrays on fields that are not MULTI_SELECT are transformed element by element,
	    		// and the array is then checked as a whole.
	    		if(fieldValue instanceof JSONArray && !FieldType.MULTI_SELECT.equals(field.getFieldType()))
	    		{
	    			JSONArray displayValueArr = new JSONArray();
	    			for (int i = 0; i < ((JSONArray)fieldValue).length(); i++) {
						Object val = transformer.getTransformedValue(field,((JSONArray)fieldValue).get(i),null);
						displayValueArr.put(val);
					}
	    			displayValue=getDisplayValueForUDF(field,displayValueArr);
	    		}
	    		else
	    		{
	    			displayValue= transformer.getTransformedValue(field,fieldValue,null);
	    			// getDisplayValueForUDF receives the raw fieldValue, so its result is what
	    			// this branch returns.
	    			displayValue=getDisplayValueForUDF(field,fieldValue);
	    		}
	    	}
	    	else
	    	{
	    		displayValue= transformer.getTransformedValue(field,fieldValue,null);
	    	}
		}
		else
		{
			displayValue= JSONObject.NULL;
		}
		return displayValue;
   
	}
	
	/**
	 * Compares through String.valueOf, so the number 5 and the text 5 match; with a key, each
	 * element must be an object holding that key. A null array gives false.
	 */
	public static  boolean matches(Object value, JSONArray valArr, String key) throws Exception
	{
		if(valArr!=null)
		{
			for (int j = 0; j < valArr.length(); j++) 
			{
				Object val=key!=null?valArr.getJSONObject(j).get(key):valArr.get(j);
				if(String.valueOf(val).equals(String.valueOf(value)))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Replaces values no longer valid for a dynamic field with the removed-field label. With
	 * allowed values defined, each value is matched against their value entries. Otherwise it
	 * queries UDF_PickListValues for rows of the field's table and column not marked deleted whose
	 * VALUE is among the given values. Any value not found is replaced, and every value is
	 * replaced when no rows come back. Arrays are changed in place, and JSON null entries are
	 * skipped.
	 */
	private static Object getDisplayValueForUDF(Field field, Object displayValue) throws Exception 
	{
		
		if(((DynamicField)field).getAllowedValues()!=null && !JSONObject.NULL.equals(displayValue))
		{
				
			if(displayValue instanceof JSONArray)
			{
				for(int i=0;i< ((JSONArray)displayValue).length();i++) 
				{
					Object tempVal = ((JSONArray)displayValue).get(i);
					if(tempVal==null ||  JSONObject.NULL.equals(tempVal))
					{
						continue;
					}
					if(!matches(tempVal, ((DynamicField)field).getAllowedValues(), "value")) 
					{
						((JSONArray)displayValue).put(i, "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
					}
				}
			}
			else
			{
				if(!matches(displayValue, ((DynamicField)field).getAllowedValues(), "value")) {
					displayValue="("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")";
				}
			}
			
		}
		else if(!JSONObject.NULL.equals(displayValue))
		{
			String udfConfig = "COLUMNALIASES";
			if("COLUMNALIASES".equals(udfConfig))
			{
				SelectQuery query = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
				query.addSelectColumn(Column.getColumn("UDF_PickListValues", "PickListID"));
				query.addSelectColumn(Column.getColumn("UDF_PickListValues", "VALUE"));
				String tableName = ((DynamicField)field).getTableName();
				//use the UDF module name when the holder has a template table
				if(((DynamicField)field).getUdfHolder().getUdfTemplateTableName()!= null){
						tableName = ((DynamicField)field).getUdfHolder().getUdfModuleName();
				}
				Criteria condition = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, 0);
				condition = condition.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), ((DynamicField)field).getColumnName(), 0));
				condition = condition.and(new Criteria(Column.getColumn("UDF_PickListValues", "IS_DELETED"), false, 0));
				// Collects the non-null values to look up; if none remain, no query runs and the
				// value is returned unchanged.
				ArrayList<Object> list = new ArrayList<Object>();
				
				if(!JSONObject.NULL.equals(displayValue) && displayValue!=null)
				{
					if(displayValue instanceof JSONArray)
					{
						for(int i=0;i< ((JSONArray)displayValue).length();i++) 
						{
							Object tempVal = ((JSONArray)displayValue).get(i);
							if(tempVal==null ||  JSONObject.NULL.equals(tempVal))
							{
								continue;
							}
							list.add(tempVal);
						}
					}
					else
					{
						list.add(displayValue);
					}
				}
				

				if(!list.isEmpty())
				{
					condition = condition.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), list.toArray(), 8, false));
					
					query.setCriteria(condition);
	
					DataObject udfDO = DataAccessUtil.getInstance().get(query);
					

					if(udfDO != null && udfDO.containsTable("UDF_PickListValues")) 
					{
						if(displayValue instanceof JSONArray)
						{
							for(int i=0;i< ((JSONArray)displayValue).length();i++) 
							{
								Object tempVal = ((JSONArray)displayValue).get(i);
								if(tempVal==null ||  JSONObject.NULL.equals(tempVal))
								{
									continue;
								}
								// Each element is looked up in the rows already fetched, not with
								// another query.
								Criteria crit = new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), tempVal, 0, false);
								Object val = udfDO.getValue("UDF_PickListValues", "VALUE", crit);
								
								if(val == null) 
								{
									((JSONArray)displayValue).put(i, "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
								}
							}
						}
						else if(displayValue!=null && !JSONObject.NULL.equals(displayValue)) 
						{
							Criteria crit = new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), displayValue, 0, false);
							Object val = udfDO.getValue("UDF_PickListValues", "VALUE", crit);
							
							if(val == null) 
							{
								displayValue="("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")";
							}
						}
					
					}
					else 
					{
						if(displayValue instanceof JSONArray)
						{
							for(int i=0;i< ((JSONArray)displayValue).length();i++) 
							{
								if(((JSONArray)displayValue).get(i) == null ||  JSONObject.NULL.equals(((JSONArray)displayValue).get(i)))
									continue;
								((JSONArray)displayValue).put(i, "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
							}
							
						}
						else if(displayValue!=null && !JSONObject.NULL.equals(displayValue)) 
						{
							
							displayValue="("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")";
						}
					}
				}
			}
		}
		return displayValue;
	}

	/**
	 * True only when the field is the module's technician field and the variable is the
	 * CURRENT_USER placeholder; a missing default config or any exception gives false.
	 */
	public boolean isValidDollarVarForFieldUpdate(Field field, String dollarVariable) {
		
		try {
		
			if(!WorkFlowConfig.getEntityDefaultConf(module).isPresent() || !field.getName().equals(WorkFlowConfig.getEntityDefaultConf(module).get().getTechnician_field().getName())) {
				return false;
			}
			
			return PlaceHolder.CURRENT_USER == PlaceHolderUtil.getHolder(dollarVariable);
			
		} catch (Exception e) {
			
			e.printStackTrace();
			return false;
		}
		
	}

	/**
	 * For the technician field with the current-user placeholder, fills in the acting user through
	 * PlaceHolderUtil.autoFill, except that a Requester user yields null. Any other field or
	 * variable is returned unchanged.
	 */
	public Object replaceDollarVarForFieldUpdate(WorkFlowExecutionIO workFlowExecutionIO , Field field, String dollarVariable) throws Exception {
		
		if(isValidDollarVarForFieldUpdate(field, dollarVariable) && field.getName().equals(WorkFlowConfig.getEntityDefaultConf(module).get().getTechnician_field().getName())  
				&& PlaceHolder.CURRENT_USER == PlaceHolderUtil.getHolder(dollarVariable)) {
			
			if("Requester".equalsIgnoreCase(serviceDeskUtil.getUserType(workFlowExecutionIO.loginUserID))) {
				
				return null;						
			}

			return PlaceHolderUtil.autoFill(dollarVariable, field, workFlowExecutionIO.entityOperation);
		}
		
		return dollarVariable;
	}
	
	/**
	 * Walks up the parent chain by name and is true when any entity on it has wfrule as parent
	 * name. Example: a child of a wfrule child is found on the second step. The walk ends with
	 * false at an entity without a parent or at a null entity.
	 */
	public static boolean isRuleEntity(Entity entity) {
		
		
		if(entity!=null && entity.getParentEntityName()!=null && "wfrule".equals(entity.getParentEntityName())) 
		{
			return true;
		}
		else if(entity!=null && entity.getParentEntityName()!=null)
		{
			return isRuleEntity(Entity.getByName(entity.getParentEntityName()));
		}
		return false;
	}
	
	/**
	 * Same parent walk as isRuleEntity, looking for wfaction.
	 */
	public static boolean isActionEntity(Entity entity) {
		
		
		if(entity!=null && entity.getParentEntityName()!=null && "wfaction".equals(entity.getParentEntityName())) 
		{
			return true;
		}
		else if(entity!=null && entity.getParentEntityName()!=null)
		{
			return isActionEntity(Entity.getByName(entity.getParentEntityName()));
		}
		return false;
	}
	
	/**
	 * Reads the name of a wfevent by ID through its handler; null for a null ID, no record, or a
	 * missing or null name.
	 */
	public String getEventName(Long eventID) throws Exception{
		
		if(eventID != null) {
			
			APIHandler handler  = Entity.getByName("wfevent").getHandlerInstance();
			EntityBeanObject eob = ((PreDefaultEntityHandler)handler).getPartialData(eventID);
			
			if(eob!=null && eob.has("name") && !eob.isNull("name")) {
				return eob.getString("name");
			}
		}
		
		return null;
	}
	
	/**
	 * Overload that starts from a new map.
	 */
	public static HashMap setInternalEventInTransientObject(EntityInternalEvent entityInternalEvent) {
		return setInternalEventInTransientObject(entityInternalEvent, null);
	}
	
	/**
	 * Stores the event, or an empty Optional for null, in the WorkFlowTransientObject under
	 * WORKFLOW_TRANSIENT_OBJECT in the map, creating the map and the object as needed, and returns
	 * the map. invokeWorkFlow copies each map entry into the request's transient values.
	 * getWorkFlowTransientObjFromAPIRequest then finds this object for non-bulk requests.
	 */
	public static HashMap setInternalEventInTransientObject(EntityInternalEvent entityInternalEvent, HashMap transientObjectMap) {
		
		WorkFlowTransientObject wfTransObj = null;
		if(transientObjectMap == null){
			transientObjectMap = new HashMap();
		}
		if(transientObjectMap.containsKey("WORKFLOW_TRANSIENT_OBJECT")) {
			wfTransObj = (WorkFlowTransientObject)transientObjectMap.get("WORKFLOW_TRANSIENT_OBJECT");
		}
		else {
			 wfTransObj = new WorkFlowTransientObject();
		}
		
		wfTransObj.entityInternalEvent = Optional.ofNullable(entityInternalEvent);
		transientObjectMap.put("WORKFLOW_TRANSIENT_OBJECT", wfTransObj);
		
		return transientObjectMap;
	}
	
	/**
	 * Uses each event's name when present and otherwise looks it up by id; getLong throws when an
	 * event has neither.
	 */
	public ArrayList<String> getEventNamesAsList(JSONArray events) throws Exception {
		
		ArrayList<String> eventNames = new ArrayList<String>();
		
		if(events != null) {
			for(int i=0; i<events.length(); i++) {
				if(events.getJSONObject(i) != null) {
					JSONObject eventObj = events.getJSONObject(i);
					String eventName = eventObj.has("name") && !eventObj.isNull("name") ? eventObj.getString("name") : getEventName(eventObj.getLong("id"));
					eventNames.add(eventName);
				}
			}
		}
		
		return eventNames;
	}


	
	/**
	 * Reads Rules/RulesCriteriaLimit from global config and returns 50 when it is unset; a
	 * non-numeric value throws NumberFormatException.
	 */
	public Long getCriteriaLimit() throws Exception {
		Object val = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Rules", "RulesCriteriaLimit");
		if(val !=null) {
			return Long.valueOf(val.toString());
		}
		return 50l;
	}
	
	
	/**
	 * Overload with no convenience operation and no transient entries.
	 */
	public void invokeWorkFlow(WorkFlowType workFlowType,
			WorkFlowInvocationType flowType, 
			EntityBeanObject newBean, 
			EntityBeanObject oldBean, 
			EntityOperation entityOperation,
			EntityInternalEvent entityInternalEvent) throws Exception
	{
		invokeWorkFlow(workFlowType, flowType, newBean, oldBean, entityOperation, entityInternalEvent, null, null, null);
	}
	
	/**
	 * Runs one workflow phase for the module. It returns when there is no default config, or when
	 * there is no config for the type, logging the latter. Without a request on APIContext it
	 * pushes a system-user one for newBean and sets its operation and convenience operation.
	 * Transient entries from the map are copied onto the request. It then builds the execution IO,
	 * runs the executor phase for flowType, records operation info and PRE_DB changes on the
	 * transient object, and writes history. SDPAPIExceptions propagate, including one wrapped in a
	 * WorkFlowException; other errors are logged.
	 */
	public void invokeWorkFlow(WorkFlowType workFlowType,
										WorkFlowInvocationType flowType, 
										EntityBeanObject newBean, 
										EntityBeanObject oldBean, 
										EntityOperation entityOperation,
										EntityInternalEvent entityInternalEvent,
										String convenienceOperationName,
										String convenienceOperationParams,
										HashMap transientObjectMap) throws Exception
	{	
		boolean isAPIRequestSetToContext = false;
		
		try {
			Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(module);

			if(!entityConfig.isPresent()){
					return;
			}

			Optional<WorkFlowConfig> entityWorkFlowConfigOpt =  WorkFlowConfig.getWorkflowConf(module,workFlowType);

			if(entityWorkFlowConfigOpt.isPresent()){
				WorkFlowConfig entityWorkFlowConfig = entityWorkFlowConfigOpt.get();	
				APIRequest apiRequest = APIContext.getAPIRequest();
				boolean setApiRequestOp = false;
					if(apiRequest == null){
						isAPIRequestSetToContext = createAndPushNewAPIRequestToAPIContext(Entity.getByName(module),newBean);
						apiRequest = APIContext.getAPIRequest();
						setApiRequestOp = true;
					}
					// Operation and convenience names are set only on a request pushed here, never
					// on the caller's own request.
					if(setApiRequestOp){
						apiRequest.operation = entityOperation;
						if(convenienceOperationName != null){
							apiRequest.convenienceOperationName = convenienceOperationName;
							if(convenienceOperationParams != null){
								apiRequest.convenienceOperationParam = convenienceOperationParams;
							}
						}
					}
					// Copied before getWorkFlowExecutionIO, so its transient-object lookup sees
					// entries such as an internal event stored by
					// setInternalEventInTransientObject.
					if(transientObjectMap!= null && !transientObjectMap.isEmpty()){
						for(Object mapKey : transientObjectMap.keySet()){
							apiRequest.setTransientValue(mapKey.toString(), transientObjectMap.get(mapKey));
						}
					}
					
					WorkFlowExecutionIO workFlowExecutionIO = getWorkFlowExecutionIO(workFlowType, flowType, apiRequest, entityWorkFlowConfig, entityInternalEvent, newBean, oldBean);
					
					// A null IO means the event factory produced no events, so no flows run and no
					// history is written.
					if(workFlowExecutionIO != null)
					{
						// Snapshot of the new bean before the flows run, compared after PRE_DB to
						// capture what they changed.
						EntityBeanObject clonedBean = (EntityBeanObject)((EntityBeanObject)workFlowExecutionIO.bindings.getNewEntityObject()).clone();
						Class workFlowExecutorClass = entityWorkFlowConfig.getWorkFlowExecutorClass();
						WorkFlowExecutor workFlowExecutor = (WorkFlowExecutor)workFlowExecutorClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
						
						workFlowExecutor = modifyWorkFlowExecutor(workFlowExecutor, workFlowExecutionIO);
						
						// Any other invocation type runs no flows, but operation info and history
						// below are still handled.
						switch(flowType) {
							case AUTHORIZATION:
								workFlowExecutor.executeAuthorizationFlows();
								break;
								
							case PRE_DB:
								workFlowExecutor.executePreDBFlows();
								break;
								
							case POST_DB:
								workFlowExecutor.executePostDBFlows();
								break;
								
							default:
									break;
						}
						WorkFlowTransientObject workFlowTransObj =  getWorkFlowTransientObjFromAPIRequest(apiRequest);
						// getWorkFlowExecutionIO sets operation info on every IO it returns, so
						// get() finds a value here.
						workFlowTransObj.currentWorkFlowOperationInfo = workFlowExecutionIO.getWorkFlowOperationInfo().get();
						if(flowType==WorkFlowInvocationType.PRE_DB && clonedBean!=null)
						{
							EntityBeanObject modifiedBean = (EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject();
							// PRE_DB bindings hold the caller's own newBean (only POST_DB gets a
							// clone), so this diff is what the PRE_DB flows changed in it.
							workFlowTransObj.currentWorkFlowOperationInfo.addDifferingValuesForAppliedWorkFlow(workFlowType, EntityBeanUtil.getDiff(clonedBean, modifiedBean));
						}
						if(workFlowExecutionIO.getWorkFlowHistory().isPresent()){
							workFlowExecutionIO.getWorkFlowHistory().get().handleHistoryForWorkFlow(workFlowExecutionIO, workFlowExecutionIO.getWorkFlowOperationInfo().get());
						} 
					}
				
			}
			else{
				logInfoMessage(this,"WorkFlowConfig object not found for "+workFlowType.getWorkFlowName());
			}
		}
		catch(SDPAPIException sdpAPIException){
			throw sdpAPIException;
		}
		catch(WorkFlowException wfe){
			// A wrapped SDPAPIException is unwrapped and rethrown so API errors reach the caller;
			// other workflow errors are only logged.
			if(wfe.hasExceptionToBeThrown() && wfe.getException().get() instanceof SDPAPIException){
				throw (SDPAPIException)wfe.getException().get();
			}
			
			logSevereMessage(this,"Exception occured while executing Post DB workflows");
			wfe.getException().ifPresent(e -> e.printStackTrace());
			wfe.printStackTrace();
		}
		catch(Exception e){
			logSevereMessage(this,"Exception occured while executing Post DB workflows");
			e.printStackTrace();
		}
		finally {
			// Pops only a request this call pushed.
			if(isAPIRequestSetToContext) {
				APIContext.removeAPIRequest();
			}
		}
	}
	
	/**
	 * Builds bindings and execution state for one run. POST_DB hands the bindings a clone of
	 * newBean, while other phases use newBean itself. A missing oldBean is replaced by a clone of
	 * newBean, so old and new start equal. It returns null when no events apply. Otherwise it
	 * stores the bindings and a new operation info, chained to earlier ones, on the request's
	 * transient object and sets history and history persistence.
	 */
	public WorkFlowExecutionIO getWorkFlowExecutionIO(WorkFlowType workFlowType, WorkFlowInvocationType flowType, APIRequest apiRequest,
			WorkFlowConfig entityWorkFlowConfig, EntityInternalEvent entityInternalEvent, EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception {
		WorkFlowTransientObject workFlowTransObj = getWorkFlowTransientObjFromAPIRequest(apiRequest);
		EntityBeanObject newEntityBeanObject = flowType== WorkFlowInvocationType.POST_DB ? (EntityBeanObject) newBean.clone(): newBean; 
		EntityBeanObject oldEntityBeanObject = oldBean != null ? oldBean : (EntityBeanObject) newBean.clone();

		EntityDOHolder bindings   =   (EntityDOHolder) entityWorkFlowConfig.getEntityHolderClass().getConstructor(Entity.class,JSONObject.class,JSONObject.class).newInstance(Entity.getByName(module),oldEntityBeanObject,newEntityBeanObject);							

		Optional<List<WorkFlowEvent>> workflowEvents = getWorkFlowEvents(workFlowType, flowType, apiRequest, entityWorkFlowConfig, bindings, Optional.ofNullable(entityInternalEvent)); 
		
		if(!workflowEvents.isPresent()) {
			return null;
		}
		
		workFlowTransObj.entityDOHolder = bindings;
		
		// The operation info is built from the bindings' new bean ID, this module, the request's
		// operation and the optional internal event, and is chained onto the transient object's
		// operation info chain.
		WorkFlowOperationInfo workFlowOperationInfo = new WorkFlowOperationInfo( ((EntityBeanObject) bindings.getNewEntityObject()).getId(), this.module, apiRequest.operation, Optional.ofNullable(entityInternalEvent), workFlowTransObj.workFlowOperationInfoChain);
		
		if(apiRequest.convenienceOperationName != null){
			workFlowOperationInfo.setAPIConvenienceOperation(apiRequest.convenienceOperationName, apiRequest.convenienceOperationParam);
		}
		workFlowTransObj.currentWorkFlowOperationInfo = workFlowOperationInfo; 
		WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(this.module, flowType,bindings,entityWorkFlowConfig);
		workFlowExecutionIO.setCurrentWorkFlowEvents(workflowEvents);
		workFlowExecutionIO.setWorkFlowOperationInfo(workFlowOperationInfo);
		
		workFlowExecutionIO.setWorkFlowHistory(getWorkFlowHistoryObject(workFlowType, flowType, entityWorkFlowConfig));
		
		// History persists for POST_DB runs and, in any phase, for the MOVE_TO_TRASH convenience
		// operation.
		workFlowExecutionIO.persistHistory = flowType== WorkFlowInvocationType.POST_DB ||  PreDefaultEntityHandler.DefaultOperations.MOVE_TO_TRASH.toString().equalsIgnoreCase(apiRequest.convenienceOperationName);
		
		return workFlowExecutionIO;
	}
	
	/**
	 * Creates a new history object for each run when a class is configured; empty otherwise.
	 */
	protected Optional<WorkFlowHistory> getWorkFlowHistoryObject(WorkFlowType workFlowType, WorkFlowInvocationType flowType, WorkFlowConfig entityWorkFlowConfig) throws Exception {
		Class<WorkFlowHistory> workFlowHistoryClass =  entityWorkFlowConfig.getWorkFlowHistoryClass();
		
		if(workFlowHistoryClass != null){
			WorkFlowHistory wfHistoryObj = workFlowHistoryClass.newInstance();
			return Optional.of(wfHistoryObj);
		}
		
		return Optional.empty();
	}
	
	/**
	 * Empty when the module has no event factory, which makes getWorkFlowExecutionIO return null.
	 */
	protected Optional<List<WorkFlowEvent>> getWorkFlowEvents(WorkFlowType workFlowType, WorkFlowInvocationType flowType, APIRequest apiRequest,
			WorkFlowConfig entityWorkFlowConfig, EntityDOHolder bindings, Optional<EntityInternalEvent> entityInternalEvent) throws Exception {
		WorkFlowEventFactory workFlowEventFactory = getWorkFlowEventFactory();
		
		if(workFlowEventFactory != null) {
			return workFlowEventFactory.getDefaultWorkFlowEventsForOperation(bindings, apiRequest.operation ,  apiRequest.convenienceOperationName, workFlowType, entityInternalEvent);
		}
		
		return Optional.empty();
	}
	/**
	 * Subclass hook to wrap or replace the executor before its phase runs; the base version
	 * returns it unchanged.
	 */
	protected WorkFlowExecutor modifyWorkFlowExecutor(WorkFlowExecutor workFlowExecutor, WorkFlowExecutionIO workFlowExecutionIO) throws Exception{
		return workFlowExecutor;			
	}
	
	/**
	 * True when the entity or any ancestor reached by parent name is itself named lifecycle_rule;
	 * unlike isRuleEntity, it tests each entity's own name rather than its parent name.
	 */
	public static Boolean isLifeCycleRuleEntity(Entity entity)
	{	
		if(entity!=null && "lifecycle_rule".equals(entity.getName())) 
		{
			return true;
		}
		else if(entity!=null && entity.getParentEntityName()!=null)
		{
			return isLifeCycleRuleEntity(Entity.getByName(entity.getParentEntityName()));
		}
		return false;
	}

	
}
