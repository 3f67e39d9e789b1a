package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.ApprovalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.SDPActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import java.util.ArrayList;
import java.util.List;

/*This Class is used to process information during Workflow execution such as generating Job Inputs, processing data before executing workflow etc.
*
*/
public class WorkFlowRuleUtil
{

	public static Boolean isLifeCycleRuleEntity(Entity entity)
	{	
		// Unlike the rule and action checks, this one matches the entity's own name, so
		// lifecycle_rule itself is true.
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

	/**
	 * Every table used for GET is joined with a left join, so rows missing from secondary tables
	 * do not drop the entity. Null ids mean no criteria.
	 */
	public static final SelectQuery getSelectQueryForEntity(Entity entity,Long[] ids) throws Exception {
		
		Criteria crit = null;
		
		List<String> allTables = entity.getAllTablesForGetOperation();
		List<String> allTables1 = new ArrayList<>();
		// A copy of the entity's table list is handed to QueryConstructor.
		allTables1.addAll(allTables);
		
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
	 * When the path leads outside fieldEntity, tokens are walked one by one, skipping a leading
	 * "old" or "new". A path ending at an identifier returns the last non-standalone reference
	 * field passed through instead, so "new.r.id" gives field "r". Every prefix must resolve to a
	 * field.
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
				
				// UDF holders only extend the path and never count as the returned reference.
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

	public static void logSevereMessage(Object callingObject, String logMessage) {
		String callingClassName = callingObject !=null ?callingObject.getClass().getCanonicalName(): null;
		logMessage(callingClassName, Level.SEVERE, logMessage);
	}

	/**
	 * A null message logs nothing, and a null level means FINE. Output looks like "Module : m.
	 * Operation : UPDATE. Entity Id : 5. User Id : 2. Message : text | Invocation Class : a.B".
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
				// The user id falls back from the request's user to the current user, then to the
				// system user.
				if(loggedInUserID == null) {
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

	protected static final ConcurrentHashMap < Pair < String, String >, Field > PARENT_FIELD_MAP = new ConcurrentHashMap<>();
	public static final HashMap < String, String > DATA_PATTERNS_MAP = new HashMap<>();

	public static Set < String > restrictedWorkflowFields = new HashSet<>();

	private static final Set < String > INVALID_FIELDS_FOR_DOLLARVARIABLE = new HashSet<>(Arrays.asList("transition_to_execute", "tags", "sentiment"));

	public static final HashSet < String > INVALID_ACTION_PROPERTIES = new HashSet<>(Arrays.asList("current_scheduled_timer", "timer_name", "timer_stage_name", "repeat_count", "flow_instance", "workflow", "tags"));

	/**
	 * Keys absent from the JSON are put with a null value by opt. The bean passed in is changed
	 * and returned, not copied.
	 */
	public static EntityBeanObject copyKeysToBean(Set < String > keys, JSONObject finalEntityJSONToUpdate, EntityBeanObject tempObject)
	{
		keys.forEach((key) -> {
			tempObject.put(key, finalEntityJSONToUpdate.opt(key));
		});
		return tempObject;

	}

	public enum JOB_TYPES
	{
		FLOW_BUILDER, SIGNAL, APPROVAL_ACTION, BATCHED_ACTION, AFTER_STAGE_REMOVAL;

		/**
		 * Matching ignores case, so "signal" gives SIGNAL. Unknown or null input is logged and
		 * returns null.
		 */
		public static JOB_TYPES getValueForString(String type)
		{
			try
			{
				return valueOf(type.toUpperCase());
			}
			catch (Exception e)
			{
				WF_LOGGER.logSevere("Exception occurred while getting Job type value", e);

			}
			return null;
		}
	}

	/**
	 * A null workflow type, or a module with no config for it, leaves data unchanged. Otherwise
	 * "configuration" is added or overwritten.
	 */
	public static void modifyWorkflowFeatureJSON(JSONObject data, WorkFlowConfig.WorkFlowType workFlowType, Long moduleID) throws DataAccessException
	{
		if (workFlowType != null)
		{
			Optional < WorkFlowConfig > workflowConf = WorkFlowConfig.getWorkflowConf(SDModule.getById(moduleID).getName(), workFlowType);
			workflowConf.ifPresent((workFlowConfig) -> {
				data.put("configuration", workFlowConfig.getClientConfiguration());
			});
		}
	}
	private static final WFLogger WF_LOGGER = com.calvodex.sdpod.v3api.workflow.WFLogger.getLogger(WorkFlowRuleUtil.class.getSimpleName());
	private static final Logger LOGGER = Logger.getLogger(WorkFlowRuleUtil.class.getName());
	protected String module = "";
	protected static final ConcurrentHashMap < String, WorkFlowRuleUtil > WORKFLOW_UTIL_OBJECTS = new ConcurrentHashMap<>();
	protected static ServiceDeskUtil serviceDeskUtil = null;

	/**
	 * Names look like "<id or name>_SIGNAL_CACHE". "12_SIGNAL_CACHE" resolves entity id 12.
	 * "change_task_SIGNAL_CACHE" fails to parse "change" and falls back to the whole prefix
	 * "change_task". The result is empty unless the entity's handler is a WorkFlowInstanceHandler,
	 * or if the name is null.
	 */
	public static Optional < Integer > getSizeForSignalCache(String signalCacheName)
	{
		try
		{
			if (signalCacheName.endsWith("_SIGNAL_CACHE"))
			{
				String entityStr = signalCacheName.split("_")[0];
				try
				{
					entityStr = Entity.getById(Long.parseLong(entityStr)).getName();
				}
				catch (Exception e)
				{
					entityStr = signalCacheName.substring(0, signalCacheName.indexOf("_SIGNAL_CACHE"));

				}

				Entity entity = Entity.getByName(entityStr.toLowerCase());

				if (entity != null)
				{
					APIHandler entityHandler = entity.getHandlerInstance();

					if (entityHandler instanceof WorkFlowInstanceHandler)
					{
						return Optional.ofNullable(((WorkFlowInstanceHandler) entityHandler).getSignalSubscriptionCacheSize());
					}

				}
			}
		}
		catch (Exception e)
		{
			WF_LOGGER.logSevere("Error occurred while getting size for signal cache: ", e);
		}
		return Optional.empty();
	}

	/**
	 * Each job carries the whole remaining list but runs only its first action;
	 * executeSequentialActionsBatch then drops that action and calls back here for the rest.
	 * Without a running scheduler the batch runs inline, so every action runs on this thread
	 * through repeated recursion.
	 */
	public void scheduleSequentialActionExecution(WorkFlowExecutionIO workFlowExecutionIO, JSONArray batchedActions, JSONArray appliedWorkflowJSONArray)
	{
		try
		{

			if (JobScheduler.isJobSchedulerRunning())
			{
				JSONObject jobInputJSON = new JSONObject();
				// These keys must match what getWorkFlowExecutionIOFromJobInput reads back. It
				// expects the new entity under the module name and the old one under "old_data"
				// inside JOB_SCHEDULER_DATA.
				jobInputJSON.put("ENTITY_ID", workFlowExecutionIO.entityID);
				jobInputJSON.put("EXECUTOR_MODULE", workFlowExecutionIO.currentEntityName);
				jobInputJSON.put("workflow_type", workFlowExecutionIO.workFlowType.name());
				jobInputJSON.put("HELPDESKID", MDHThreadLocal.getHelpdesk());
				jobInputJSON.put("job_type", JOB_TYPES.BATCHED_ACTION.toString());
				jobInputJSON.put("OPERATION_TYPE", workFlowExecutionIO.entityOperation.name());
				jobInputJSON.put("actions", batchedActions);
				jobInputJSON.put("appliedWorkFlowOperationList", appliedWorkflowJSONArray);
				JSONObject completeJSONObject = JSONUtil.getInstance().getCompleteJSONObject(workFlowExecutionIO.bindings.getNewEntityObject(), null, workFlowExecutionIO.bindings.getOldEntityObject(), null, null, workFlowExecutionIO.currentEntityName, workFlowExecutionIO.entityOperation.name(), null);
				jobInputJSON.put("JOB_SCHEDULER_DATA", completeJSONObject);
				JSONObject tempObj = new JSONObject();
				JobInput jobInput = new JobInput(jobInputJSON);
				JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
				JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.WORKFLOW_JOB);
				LOGGER.log(Level.INFO, "Added Job for Batched Action Execution for entity {0}, entity id - {1}", new Object[]
				{
					workFlowExecutionIO.currentEntityName, workFlowExecutionIO.entityID
				});
			}
			else
			{
				this.executeSequentialActionsBatch(workFlowExecutionIO, batchedActions, appliedWorkflowJSONArray);
			}

		}
		catch (Exception e)
		{
			WF_LOGGER.logSevere("Sequential Action Scheduling/Execution failed", e);
		}
	}

	/**
	 * Returns null when the module has no workflow config for the given type, or when any step
	 * throws. An OPERATION_TYPE that is missing or unknown makes valueOf throw and gives null. A
	 * missing ENTITY_ID becomes 0 through optLong.
	 */
	public static WorkFlowExecutionIO getWorkFlowExecutionIOFromJobInput(JSONObject jobInputJSONObject)
	{
		try
		{
			JSONObject jobSchedulerData = new JSONObject(jobInputJSONObject.optString("JOB_SCHEDULER_DATA"));
			String executor_module = jobInputJSONObject.optString("EXECUTOR_MODULE");
			Long entityID = jobInputJSONObject.optLong("ENTITY_ID");
			WorkFlowConfig.WorkFlowType workFlowType = WorkFlowConfig.WorkFlowType.getValueForString(jobInputJSONObject.optString("workflow_type"));

			if (!WorkFlowConfig.getWorkflowConf(executor_module, workFlowType).isPresent())
			{
				return null;
			}

			Entity entity = Entity.getByName(executor_module);
			WorkFlowConfig entityWorkFlowConfig = WorkFlowConfig.getWorkflowConf(executor_module, workFlowType).get();

			EntityOperation entityOperation = EntityOperation.valueOf(jobInputJSONObject.optString("OPERATION_TYPE"));
			JSONObject newEntityJSON = jobSchedulerData.optJSONObject(executor_module);
			JSONObject oldEntityJSON = jobSchedulerData.optJSONObject("old_data");

			EntityBeanObject newBean = EntityBeanObject.getNewBeanObject(Entity.getByName(executor_module));

			if (newEntityJSON != null && !newEntityJSON.equals(JSONObject.NULL))
			{
				newBean.merge(newEntityJSON);
			}

			EntityBeanObject oldBean = EntityBeanObject.getNewBeanObject(Entity.getByName(executor_module));

			if (oldEntityJSON != null && !oldEntityJSON.equals(JSONObject.NULL))
			{
				oldBean.merge(oldEntityJSON);
			}

			Class < ? extends EntityDOHolder > entityDoHolderClass = entityWorkFlowConfig.getEntityHolderClass();
			// The holder class must declare an (Entity, JSONObject, JSONObject) constructor. The
			// old bean is passed before the new one.
			EntityDOHolder entityDOHolder = entityDoHolderClass.getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(entity, oldBean, newBean);
			WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(null, executor_module, WorkFlowConfig.WorkFlowInvocationType.POST_DB, entityDOHolder, workFlowType, entityWorkFlowConfig);
			workFlowExecutionIO.baseEntityName = getBaseWorkFlowEntityName(executor_module);
			workFlowExecutionIO.entityID = entityID;
			workFlowExecutionIO.entityOperation = entityOperation;
			workFlowExecutionIO.persistHistory = true;
			// Falls back to the system user unless the job input holds
			// LOGGED_IN_USER_CREDENTIAL_JSON with a non-null LOGIN_USERID.
			Long loginUserID = ServiceDeskUtil.getInstance().getSystemUser();
			if (!jobInputJSONObject.isNull("LOGGED_IN_USER_CREDENTIAL_JSON"))
			{

				JSONObject loginuserJSON = jobInputJSONObject.getJSONObject("LOGGED_IN_USER_CREDENTIAL_JSON");
				if (!loginuserJSON.isNull("LOGIN_USERID"))
					loginUserID = new Long(loginuserJSON.get("LOGIN_USERID").toString());
			}

			workFlowExecutionIO.loginUserID = loginUserID;

			Class < WorkFlowHistory > workFlowHistoryClass = entityWorkFlowConfig.getWorkFlowHistoryClass();
			if (workFlowHistoryClass != null)
			{
				WorkFlowHistory wfHistoryObj = workFlowHistoryClass.newInstance();
				workFlowExecutionIO.setWorkFlowHistory(wfHistoryObj);
			}

			return workFlowExecutionIO;

		}
		catch (Exception e)
		{
			WF_LOGGER.logSevere("Exception occurred while getting WorkFlow Execution IO from Job Input", e);
		}
		return null;
	}

	public WorkFlowExecutionIO executeApprovalLevelActionJob(WorkFlowExecutionIO workFlowExecutionIO, JSONObject actionJSON)
	{
		try
		{
			String approvalActionDispatcherClass = actionJSON.optString("invokeClass");
			ApprovalActionDispatcher.ApprovalActionDetail approvalActionDetail = ApprovalActionDispatcher.ApprovalActionDetail.createApprovalActionDetailFromJSON(actionJSON.getJSONObject("APPROVAL_ACTION_JSON"), Class.forName(approvalActionDispatcherClass));
			// The detail is unlocked, the sequential flag is cleared, and the detail is locked
			// again before the dispatcher is built. The dispatcher therefore receives it with the
			// flag already off.
			approvalActionDetail.markAsReadOnly(false).setExecuteSequentiallyInSchedule(false).markAsReadOnly(true);
			ActionDispatcher actionDispatcher = (ActionDispatcher) Class.forName(approvalActionDispatcherClass).getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(workFlowExecutionIO, approvalActionDetail);
			boolean isAPIRequestSetToContext = false;
			try
			{
				// The flag records whether a request was actually pushed. The finally block pops
				// the context only in that case, so a context that was never pushed is left
				// untouched.
				isAPIRequestSetToContext = createAndPushNewAPIRequestToAPIContext(Entity.getByName(workFlowExecutionIO.currentEntityName), (EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject());
				actionDispatcher.fire(workFlowExecutionIO.bindings);
				return workFlowExecutionIO;
			}
			catch (Exception e)
			{

				WF_LOGGER.logSevere("Exception occurred while creating and push new APIRequest to APIContext when executing Approval Level Action Job : " + e.getMessage(), e);

				// A failed result goes to history only when both the history and the operation
				// info are present. Otherwise the failure is only logged, and the method returns
				// null.
				if (workFlowExecutionIO.getWorkFlowHistory().isPresent() && workFlowExecutionIO.getWorkFlowOperationInfo().isPresent())
				{
					WorkFlowOperationInfo.OperationDetail operationDetail = workFlowExecutionIO.getWorkFlowOperationInfo().get().getRecentWorkFlowOperation();
					ActionResult result = new ActionResult();
					result.isActionFailed = true;
					result.actionResultMessage = e.getMessage();
					workFlowExecutionIO.getWorkFlowHistory().get().handleHistoryForAction(workFlowExecutionIO.entityID, approvalActionDetail, isAPIRequestSetToContext, result, Optional.of(workFlowExecutionIO), Optional.of(operationDetail));
				}

			}
			finally
			{
				if (isAPIRequestSetToContext)
				{
					APIContext.removeAPIRequest();
				}
			}

		}
		catch (Exception e)
		{
			WF_LOGGER.logSevere("Exception occurred while executing approval level action job : " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Instances are cached per module name. A module without its own util class uses its base
	 * entity's class, but the instance is still cached under the requested name. A null or
	 * unconfigured module gives empty.
	 */
	public static Optional < WorkFlowRuleUtil > getInstance(String module)
	{
		try
		{
			if (module != null)
			{

				if (WORKFLOW_UTIL_OBJECTS.containsKey(module))
				{
					return Optional.of(WORKFLOW_UTIL_OBJECTS.get(module));
				}
				@SuppressWarnings("rawtypes")
				Class utilClass = WorkFlowConfig.getWorkFlowRuleUtilClass(module) != null ? WorkFlowConfig.getWorkFlowRuleUtilClass(module) : WorkFlowConfig.getWorkFlowRuleUtilClass(WorkFlowRuleUtil.getBaseWorkFlowEntityName(module));
				if (utilClass != null)
				{
					WorkFlowRuleUtil util = (WorkFlowRuleUtil) utilClass.newInstance();
					util.module = module;
					WORKFLOW_UTIL_OBJECTS.put(module, util);
					return Optional.of(util);
				}
			}
		}
		catch (Exception e)
		{
			WF_LOGGER.logSevere("Exception occurred while getInstance : " + e.getMessage(), e);

		}
		return Optional.empty();
	}

	protected WorkFlowRuleUtil()
	{
	}

	/**
	 * Only the first element of actionsArray is executed, and the array is changed in place.
	 * Callers see it shrink by one.
	 */
	public void executeSequentialActionsBatch(WorkFlowExecutionIO workFlowExecutionIO, JSONArray actionsArray, JSONArray appliedWorkflowList)
	{
		try
		{
			JSONObject actionObject = actionsArray.optJSONObject(0);
			WorkFlowOperationInfo workFlowOperationInfo = new WorkFlowOperationInfo(actionObject.optJSONObject("ADDITIONAL_INFO_JSON").optJSONObject("WORKFLOW_OPERATION_INFO"));
			workFlowOperationInfo.setAppliedWorkFlowOperationJSONArrayAsList(appliedWorkflowList);
			workFlowExecutionIO.setCurrentWorkFlowEvents(workFlowOperationInfo.getRecentWorkFlowOperation().getWorkFlowEvents());
			workFlowExecutionIO.setWorkFlowOperationInfo(workFlowOperationInfo);
			// Set only while this one action runs. The finally block clears it before the rest are
			// scheduled, so later runs start with the check enabled.
			workFlowExecutionIO.skipInternalLoopingCheck = true;

			WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(actionObject.getString("ACTION_TYPE"));
			// Action types other than approval and SDP fall through and are only dropped from the
			// list.
			switch (actionType)
			{
			case APPROVAL_ACTION:
				this.executeApprovalLevelActionJob(workFlowExecutionIO, actionObject);
				break;
			case SDP_ACTION:
				this.executeSDPAction(workFlowExecutionIO, actionObject);
			}
		}
		catch (Exception e)
		{
			WF_LOGGER.logSevere("Unable to execute Sequential Action", e);
		}
		finally
		{
			// Drop the handled action and schedule the remaining ones
			try
			{
				workFlowExecutionIO.skipInternalLoopingCheck = false;
				actionsArray.remove(0);
				if (actionsArray.length() > 0)
					this.scheduleSequentialActionExecution(workFlowExecutionIO, actionsArray, appliedWorkflowList);
			}
			catch (Exception e)
			{
				WF_LOGGER.logSevere("Unable to schedule sequential Actions ", e);

			}

		}

	}

	private WorkFlowExecutionIO executeSDPAction(WorkFlowExecutionIO workFlowExecutionIO, JSONObject actionJSON)
	{
		try
		{
			String sdpActionDispatcherClass = actionJSON.optString("invokeClass");
			SDPActionDispatcher.SDPInvokeActionDetail sdpInvokeActionDetail = SDPActionDispatcher.SDPInvokeActionDetail.createSDPActionFromJSON(actionJSON.optJSONObject("INVOKE_ACTION_JSON"), Class.forName(sdpActionDispatcherClass));
			sdpInvokeActionDetail.markAsReadOnly(false).setExecuteSequentiallyInSchedule(false);
			ActionDispatcher actionDispatcher = (ActionDispatcher) Class.forName(sdpActionDispatcherClass).getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(workFlowExecutionIO, sdpInvokeActionDetail);
			boolean isAPIRequestSetToContext = false;
			try
			{
				isAPIRequestSetToContext = createAndPushNewAPIRequestToAPIContext(Entity.getByName(workFlowExecutionIO.currentEntityName), (EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject());
				actionDispatcher.fire(workFlowExecutionIO.bindings);
				return workFlowExecutionIO;
			}
			catch (Exception e)
			{

				WF_LOGGER.logSevere("Exception occurred while creating and push new APIRequest to APIContext when executing SDP Action : " + e.getMessage(), e);

				if (workFlowExecutionIO.getWorkFlowHistory().isPresent() && workFlowExecutionIO.getWorkFlowOperationInfo().isPresent())
				{
					WorkFlowOperationInfo.OperationDetail operationDetail = workFlowExecutionIO.getWorkFlowOperationInfo().get().getRecentWorkFlowOperation();
					ActionResult result = new ActionResult();
					result.isActionFailed = true;
					result.actionResultMessage = e.getMessage();
					workFlowExecutionIO.getWorkFlowHistory().get().handleHistoryForAction(workFlowExecutionIO.entityID, sdpInvokeActionDetail, isAPIRequestSetToContext, result, Optional.of(workFlowExecutionIO), Optional.of(operationDetail));
				}

			}
			finally
			{
				if (isAPIRequestSetToContext)
				{
					APIContext.removeAPIRequest();
				}
			}

		}
		catch (Exception e)
		{
			WF_LOGGER.logSevere("Exception occurred while execute SDPAction : " + e.getMessage(), e);
		}
		return null;
	}

	static
	{
		try
		{
			// WF_LOGGER is declared above this block, so it is already initialised if the
			// reflective lookup throws here.
			if (ServiceDeskUtil.getInstance().isAssetBuild())
			{
				serviceDeskUtil = ServiceDeskUtil.getInstance();
			}
			else
			{
				// If this lookup throws, serviceDeskUtil stays null. DATA_PATTERNS_MAP and
				// restrictedWorkflowFields also stay empty, since they are filled later in the
				// same try.
				serviceDeskUtil = (ServiceDeskUtil) Class.forName("com.adventnet.servicedesk.utils.HdServiceDeskUtil").getMethod("getInstance").invoke(null);
			}

			// Captures the text inside ${...}. For "${subject}" group 1 is "subject".
			DATA_PATTERNS_MAP.put("field", "\\$\\{([^\\}]+)\\}");

			restrictedWorkflowFields.add("timer_stage_name");
			restrictedWorkflowFields.add("transition_to_execute");
			restrictedWorkflowFields.add("flow_instance");
			restrictedWorkflowFields.add("workflow");
		}
		catch (Exception e)
		{
			WF_LOGGER.logSevere("Error occurred while initializing serviceDeskUtil instance: ", e);
		}

	}
}
