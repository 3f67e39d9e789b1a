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
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import java.util.ArrayList;
import java.util.Iterator;
import org.apache.commons.collections4.BidiMap;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.utils.CommonUtil;
import java.io.File;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.LinkedList;
import java.util.List;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.handlerimpl.TimerHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WFRuleHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import java.util.Map;
import java.util.stream.Stream;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.servicedesk.v3api.utils.PlaceHolder;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import java.lang.reflect.Constructor;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.adventnet.ds.query.Range;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.utils.DButilities;
import java.util.Calendar;
import java.util.TimeZone;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridge;
import com.calvodex.servicedesk.v3api.utils.CMApiBackwardCompatibilityUtil;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.utils.Layout;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.WorkFlowCriteriaValidator;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.workflow.action.AbstractActionDetail;
import java.util.Stack;
import com.calvodex.sdpod.v3api.EntitySysLogger;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.workflow.internal_event.WorkFlowInternalEvent;
import java.util.Collection;
import com.calvodex.common.util.ApiFieldPropertyConstants;
import com.calvodex.sdpod.v3api.workflow.signal.SignalProcessor;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.utils.SDSubEntityEnum;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import java.util.Vector;
import com.calvodex.sdpod.v3api.workflow.condition.FieldCriteria;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import java.util.LinkedHashMap;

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

    /**
     * Runs scheduled workflow action jobs (external actions and notifications) by rebuilding the
     * workflow execution state from the job's JSON. The module field selects the root parent entity
     * used for script input hooks and for the request-only script placeholder check.
     */

	/**
	 * Every exception is logged and swallowed, so a failing job never propagates to the caller. If
	 * no workflow config matches the module and type, the job does nothing.
	 */
	public void executeExternalActionJob(JSONObject jobInputJSONObject, Long jobId) {
		String tempFilePath = null;
		try {
			WF_LOGGER.log("Started Executing External Action Job Id - {0}", jobId);
			// The value under JOB_SCHEDULER_FILE_PATH is parsed directly as JSON text. It also
			// carries EXECUTOR_DATA and WORKFLOW_OPERATION_INFO.
			JSONObject jobSchedulerInfo = new JSONObject(jobInputJSONObject.optString("JOB_SCHEDULER_FILE_PATH"));
			String executor_module = jobInputJSONObject.optString("EXECUTOR_MODULE");
			String externalActionDispatcherClass = jobInputJSONObject.optString("invokeClass");

			Long entityID = jobInputJSONObject.optLong("ENTITY_ID");
			WorkFlowConfig.WorkFlowType workFlowType = WorkFlowConfig.WorkFlowType.getValueForString(jobInputJSONObject.optString("workflow_type"));
			if(WorkFlowConfig.getWorkflowConf(executor_module, workFlowType).isPresent()){
				Entity entity = Entity.getByName(executor_module);
				WorkFlowConfig entityWorkFlowConfig = WorkFlowConfig.getWorkflowConf(executor_module, workFlowType).get();
				EntityOperation entityOperation = EntityOperation.valueOf(jobInputJSONObject.optString("OPERATION_TYPE").toUpperCase()); //No I18N

				ExternalActionExecutorData externalActionExecutorData = ExternalActionExecutorData.getExecutorDataFromJSON(jobSchedulerInfo.optJSONObject("EXECUTOR_DATA")); //No I18N
				WorkFlowOperationInfo workFlowOperationInfo = new WorkFlowOperationInfo(jobSchedulerInfo.optJSONObject("WORKFLOW_OPERATION_INFO"));
				EntityBeanObject newBean = EntityBeanObject.getNewBeanObject(Entity.getByName(executor_module));
				JSONObject newEntityJSON = externalActionExecutorData.getDataJSON();
				if (newEntityJSON != null && !newEntityJSON.equals(JSONObject.NULL)) {
					newBean.merge(newEntityJSON);
					// optLong yields 0 when ENTITY_ID is absent. In that case the id is taken from
					// the merged new entity data, but only when that data exists.
					if (entityID <= 0) {
						entityID = newBean.getId();
					}
				}
				// When no old JSON is present, oldBean stays an empty bean rather than null, so
				// the holder always receives two beans.
				EntityBeanObject oldBean = EntityBeanObject.getNewBeanObject(Entity.getByName(executor_module));
				JSONObject oldEntityJSON = externalActionExecutorData.getOldJSON();
				if (oldEntityJSON != null && !oldEntityJSON.equals(JSONObject.NULL)) {
					oldBean.merge(oldEntityJSON);
				}

				// The configured holder class needs a public (Entity, JSONObject, JSONObject)
				// constructor. The beans are passed in old, new order.
				EntityDOHolder entityDOHolder = entityWorkFlowConfig.getEntityHolderClass()
						.getConstructor(Entity.class, JSONObject.class, JSONObject.class)
						.newInstance(entity, oldBean, newBean);

				WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(null, executor_module , WorkFlowConfig.WorkFlowInvocationType.POST_DB,
						entityDOHolder, workFlowType, entityWorkFlowConfig);
				workFlowExecutionIO.baseEntityName = getBaseWorkFlowEntityName(executor_module);
				workFlowExecutionIO.entityID = entityID;
				workFlowExecutionIO.entityOperation = entityOperation;
				// External action jobs always run as the system user.
				workFlowExecutionIO.loginUserID = ServiceDeskUtil.getInstance().getSystemUser();
				workFlowExecutionIO.setCurrentWorkFlowEvents(workFlowOperationInfo.getRecentWorkFlowOperation().getWorkFlowEvents());
				workFlowExecutionIO.setWorkFlowOperationInfo(workFlowOperationInfo);
				Class<WorkFlowHistory> workFlowHistoryClass = entityWorkFlowConfig.getWorkFlowHistoryClass();
				if(workFlowHistoryClass != null){
					WorkFlowHistory wfHistoryObj  = workFlowHistoryClass.newInstance();
					workFlowExecutionIO.setWorkFlowHistory(wfHistoryObj);
				}

				// Subclass hook. The default only turns on history persistence.
				workFlowExecutionIO = modifyWorkFlowExecutionIOForExternalAction(workFlowExecutionIO, jobInputJSONObject);

				String scriptCommand = null;
				// Without an existing executor script file, scriptCommand stays null and no script
				// input file is built.
				if(CommonUtil.getInstance().isExecutorFileExist(externalActionExecutorData.scriptName)){
					scriptCommand = CommonUtil.getInstance().getExecutorFileContent(externalActionExecutorData.scriptName);
				}

				if(scriptCommand != null){
					if(WorkFlowConfig.ActionType.getValueForString(externalActionExecutorData.externalActionType) == WorkFlowConfig.ActionType.SCRIPT){
						if(scriptCommand.contains("$COMPLETE_V3_JSON_FILE") || ("request".equals(module) || "request".equals(getWorkFlowRootParentEntityName(module))) && scriptCommand.contains("$COMPLETE_V3_0_JSON_FILE")) {
							// An existing complete JSON file is reused. A new one is generated
							// only when the path is unset or the file is gone.
							if(externalActionExecutorData.completeJSONFilePath == null || !new File(externalActionExecutorData.completeJSONFilePath).exists()){
								externalActionExecutorData.completeJSONFilePath = constructTempFileForScriptInput(workFlowExecutionIO, entityDOHolder, externalActionExecutorData);
							}
						}
					}
				}

				boolean isAPIRequestSetToContext = false;
				try{
					// The dispatcher class named by invokeClass needs a (WorkFlowExecutionIO,
					// ExternalActionExecutorData) constructor. Any failure here is also recorded
					// in history below.
					ActionDispatcher actionDispatcher = (ActionDispatcher) Class.forName(externalActionDispatcherClass)
							.getConstructor(WorkFlowExecutionIO.class, ExternalActionExecutorData.class)
							.newInstance(workFlowExecutionIO, externalActionExecutorData);

					// The API request is pushed only after the dispatcher is built. The finally
					// block then removes only a request this method pushed itself, leaving any
					// caller's request on the context.
					isAPIRequestSetToContext = createAndPushNewAPIRequestToAPIContext(entity, oldBean);
					actionDispatcher.fire(entityDOHolder);
				}catch (Exception e){
					WF_LOGGER.logSevere("Exception occurred while creating and push new APIRequest to APIContext when executing External Action Job : "+e.getMessage(), e);
					// A failure is written to history as a failed action only when both a history
					// object and operation info exist. Otherwise it is only logged.
					if(workFlowExecutionIO.getWorkFlowHistory().isPresent() && workFlowExecutionIO.getWorkFlowOperationInfo().isPresent()){
						WorkFlowOperationInfo.OperationDetail operationDetail = workFlowExecutionIO.getWorkFlowOperationInfo().get().getRecentWorkFlowOperation();
						ExternalActionDispatcher.ExternalActionDetail actionDetail = new ExternalActionDispatcher.ExternalActionDetail(externalActionExecutorData, ExternalActionDispatcher.class);
						ActionResult result = new ActionResult();
						result.isActionFailed = true;
						result.actionResultMessage = e.getMessage();
						workFlowExecutionIO.getWorkFlowHistory().get().handleHistoryForAction(entityID, actionDetail, true, result, Optional.of(workFlowExecutionIO), Optional.of(operationDetail));
					}
				}finally {
					if(isAPIRequestSetToContext){
						APIContext.removeAPIRequest();
					}
				}
			}
		}catch (Exception e){
			WF_LOGGER.logSevere("Exception occurred while execute External Action : "+e.getMessage(),e);
		} finally {
			if(tempFilePath != null){
				try{
					File file = new File(tempFilePath);
					if(file.exists()){
						file.delete();
					}
				}catch (Exception e){
					WF_LOGGER.logSevere("Exception occurred while removing the temp file created as input for job", e);
				}
			}
		}
	}

	// To construct temp file
	protected String constructTempFileForScriptInput(WorkFlowExecutionIO workFlowExecutionIO, EntityDOHolder bindings, ExternalActionExecutorData externalActionExecutorData) throws Exception {
		JSONObject completeObj = new JSONObject();
		completeObj.put("OPERATION_TYPE", externalActionExecutorData.entityOperationType.toLowerCase()); //No I18N
		WorkFlowConfig workFlowConfig = workFlowExecutionIO.entityWorkFlowConfig;
		String jsonApiKey = workFlowExecutionIO.baseEntityName;
		// Picks the key for the entity data. It uses the current entity name when configured,
		// otherwise the singular name resolved from the entity's update URL. If neither applies,
		// it keeps the base entity name.
		if(workFlowConfig.getUse_current_entity_name_as_key()){
			jsonApiKey = workFlowExecutionIO.currentEntityName;
		}
		else {
			String apiURL = WorkFlowRuleUtil.getAPIURLForEntity(Entity.getByName(workFlowExecutionIO.currentEntityName), (EntityBeanObject) bindings.getNewEntityObject(), WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.UPDATE, null);
			if(apiURL != null){
				URIParseResult uriParseResult = EntityLocator.getURIParseResult(apiURL);
				String tempKey = APIFrameworkUtil.getSingularName(uriParseResult.navigationInfo, Entity.getByName(module), uriParseResult.firstTokenInPath);
				if(tempKey != null){
					jsonApiKey = tempKey;
				}
			}
		}
		completeObj.put(jsonApiKey, externalActionExecutorData.getDataJSON());
		// The diff key is added only when the diff has at least one entry.
		if(externalActionExecutorData.getDiffJSON() != null && externalActionExecutorData.getDiffJSON().length() > 0)
			completeObj.put("diff",externalActionExecutorData.getDiffJSON());

		completeObj.put("LOGIN_NAME",externalActionExecutorData.loginName); //No i18N
		completeObj.put("LOGIN_USER_ID", externalActionExecutorData.loginID );//No i18N
		completeObj.put("LOGGEDIN_USER_NAME",externalActionExecutorData.loggedInUserName); //No i18N
		completeObj.put("LOGGEDIN_USER_TYPE", externalActionExecutorData.loggedInUserType); //No i18N
		completeObj.put("PORTALID",String.valueOf(MDHThreadLocal.getHelpdesk())); //No i18N

		// Runs after the standard keys are set, so overrides can replace any of them.
		modifyScriptInputJSON(workFlowExecutionIO, externalActionExecutorData, completeObj);

		// A null entity id is passed on as a null string.
		String entityIDStr = workFlowExecutionIO.entityID != null ? workFlowExecutionIO.entityID.toString() : null;
		return JSONUtil.getInstance().createJSONFileForExternalIntegration(entityIDStr, externalActionExecutorData.getDataJSON(), externalActionExecutorData.getDiffJSON(), null,
				externalActionExecutorData.getAdditionalProps(), completeObj, externalActionExecutorData.module, externalActionExecutorData.entityOperationType, externalActionExecutorData.externalActionID, null);
	}

	protected void modifyScriptInputJSON(WorkFlowExecutionIO workFlowExecutionIO, ExternalActionExecutorData externalActionExecutorData, JSONObject scriptInputJSON) throws Exception{
		// Delegates to the util registered for this module's root parent entity, if one exists.
		Optional<WorkFlowRuleUtil> workFlowRuleUtil = WorkFlowRuleUtil.getInstance(WorkFlowRuleUtil.getWorkFlowRootParentEntityName(module));
		if(workFlowRuleUtil.isPresent()){
			workFlowRuleUtil.get().modifyScriptInputJSON(workFlowExecutionIO, externalActionExecutorData, scriptInputJSON);
		}
	}

	protected WorkFlowExecutionIO modifyWorkFlowExecutionIOForExternalAction(WorkFlowExecutionIO workFlowExecutionIO, JSONObject jobInputJSONObject){
		workFlowExecutionIO.persistHistory = true;
		return workFlowExecutionIO;
	}

	/**
	 * Returns the execution IO only when the dispatcher fires without throwing. It returns null
	 * when no config matches or on any failure.
	 */
	public WorkFlowExecutionIO executeNotificationActionJob(JSONObject jobInputJSONObject, Long jobId) {
		try {
			WF_LOGGER.log("Started Executing Notification Action Job Id - {0}", jobId);
			JSONObject jobSchedulerData = new JSONObject(jobInputJSONObject.optString("JOB_SCHEDULER_DATA"));
			String executor_module = jobInputJSONObject.optString("EXECUTOR_MODULE");
			String notificationActionDispatcherClass = jobInputJSONObject.optString("invokeClass"); //No I18N

			Long entityID = jobInputJSONObject.optLong("ENTITY_ID"); //No I18N
			WorkFlowConfig.WorkFlowType workFlowType = WorkFlowConfig.WorkFlowType.getValueForString(jobInputJSONObject.optString("workflow_type")); //No I18N
			if (WorkFlowConfig.getWorkflowConf(executor_module, workFlowType).isPresent()) {
				Entity entity = Entity.getByName(executor_module);
				WorkFlowConfig entityWorkFlowConfig = WorkFlowConfig.getWorkflowConf(executor_module, workFlowType).get();

				// OPERATION_TYPE must match an EntityOperation constant exactly, or valueOf throws
				// and the job returns null.
				EntityOperation entityOperation = EntityOperation.valueOf(jobInputJSONObject.optString("OPERATION_TYPE")); //No I18N
				WorkFlowOperationInfo workFlowOperationInfo = new WorkFlowOperationInfo(jobSchedulerData.optJSONObject("WORKFLOW_OPERATION_INFO")); //No I18N
				WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationDetail = WorkFlowNotificationActionDispatcher.NotificationActionDetail.constructNotificationActionDetailFromJSON(jobInputJSONObject.optJSONObject("NOTIFICATION_JSON"), Class.forName(notificationActionDispatcherClass));
				notificationDetail.markAsReadOnly(false).setExecuteInSchedule(false);
				// New entity data is stored under the executor module's name. Old data is stored
				// under old_data.
				JSONObject newEntityJSON = jobSchedulerData.optJSONObject(executor_module);
				JSONObject oldEntityJSON = jobSchedulerData.optJSONObject("old_data"); //No I18N
				EntityBeanObject newBean = EntityBeanObject.getNewBeanObject(Entity.getByName(executor_module));
				if (newEntityJSON != null && !newEntityJSON.equals(JSONObject.NULL)) {
					newBean.merge(newEntityJSON);
				}
				EntityBeanObject oldBean = EntityBeanObject.getNewBeanObject(Entity.getByName(executor_module));
				if (oldEntityJSON != null && !oldEntityJSON.equals(JSONObject.NULL)) {
					oldBean.merge(oldEntityJSON);
				}

				EntityDOHolder entityDOHolder = entityWorkFlowConfig.getEntityHolderClass()
						.getConstructor(Entity.class, JSONObject.class, JSONObject.class)
						.newInstance(entity, oldBean, newBean);

				WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(null, executor_module, WorkFlowConfig.WorkFlowInvocationType.POST_DB,
						entityDOHolder, workFlowType, entityWorkFlowConfig);
				workFlowExecutionIO.baseEntityName = getBaseWorkFlowEntityName(executor_module);
				workFlowExecutionIO.entityID = entityID;
				workFlowExecutionIO.entityOperation = entityOperation;
				workFlowExecutionIO.setCurrentWorkFlowEvents(workFlowOperationInfo.getRecentWorkFlowOperation().getWorkFlowEvents());
				workFlowExecutionIO.setWorkFlowOperationInfo(workFlowOperationInfo);
				Long loginUserID = ServiceDeskUtil.getInstance().getSystemUser();
				// Falls back to the system user when the job carries no logged-in user
				if(!jobInputJSONObject.isNull("LOGGED_IN_USER_CREDENTIAL_JSON")){	 //No I18N
					JSONObject loginuserJSON=jobInputJSONObject.getJSONObject("LOGGED_IN_USER_CREDENTIAL_JSON"); //No I18N
					if(!loginuserJSON.isNull("LOGIN_USERID")){ //No I18N
						// toString then parse accepts the id stored either as a number or as a
						// string. A non-numeric value throws and the job returns null.
						loginUserID = new Long(loginuserJSON.get("LOGIN_USERID").toString()); //No I18N
					}
				}
				workFlowExecutionIO.loginUserID = loginUserID;
				Class<WorkFlowHistory> workFlowHistoryClass = entityWorkFlowConfig.getWorkFlowHistoryClass();
				if (workFlowHistoryClass != null) {
					WorkFlowHistory wfHistoryObj = workFlowHistoryClass.newInstance();
					workFlowExecutionIO.setWorkFlowHistory(wfHistoryObj);
				}

				workFlowExecutionIO = modifyWorkFlowExecutionIOForNotificationAction(workFlowExecutionIO, jobInputJSONObject);

				// The dispatcher is built outside the inner try. A construction failure therefore
				// reaches the outer catch and is not recorded in history. The class needs a
				// (WorkFlowExecutionIO, ActionDetail) constructor.
				ActionDispatcher actionDispatcher = (ActionDispatcher) Class.forName(notificationActionDispatcherClass)
						.getConstructor(WorkFlowExecutionIO.class, ActionDetail.class)
						.newInstance(workFlowExecutionIO, notificationDetail);

				boolean isAPIRequestSetToContext = false;
				try{
					isAPIRequestSetToContext = createAndPushNewAPIRequestToAPIContext(entity, oldBean);
					WF_LOGGER.log("*******Executing Notification Job**********");
					actionDispatcher.fire(entityDOHolder);
					return workFlowExecutionIO;
				}catch (Exception e){
					WF_LOGGER.logSevere("Exception occurred while creating and push new APIRequest to APIContext when executing Notification Action Job : "+e.getMessage(), e); //No I18N
					if(workFlowExecutionIO.getWorkFlowHistory().isPresent() && workFlowExecutionIO.getWorkFlowOperationInfo().isPresent()){
						WorkFlowOperationInfo.OperationDetail operationDetail = workFlowExecutionIO.getWorkFlowOperationInfo().get().getRecentWorkFlowOperation();
						ActionResult result = new ActionResult();
						result.isActionFailed = true;
						result.actionResultMessage = e.getMessage();
						workFlowExecutionIO.getWorkFlowHistory().get().handleHistoryForAction(entityID, notificationDetail, isAPIRequestSetToContext, result, Optional.of(workFlowExecutionIO), Optional.of(operationDetail));
					}
				}finally {
					if(isAPIRequestSetToContext){
						APIContext.removeAPIRequest();
					}
				}
			}
		}catch (Exception e){
			WF_LOGGER.logSevere("Exception occurred while execute Notification Action : "+e.getMessage(),e); //No I18N
		}
		return null;
	}

	/**
	 * Subclass hook. The default only turns on history persistence.
	 */
	protected WorkFlowExecutionIO modifyWorkFlowExecutionIOForNotificationAction(WorkFlowExecutionIO workFlowExecutionIO, JSONObject jobInputJSONObject){
		workFlowExecutionIO.persistHistory = true;
		return workFlowExecutionIO;
	}

	public ExternalActionExecutorData getExecutorData(Optional<WorkFlowExecutionIO> workFlowExecutionIO, EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction) throws Exception{
		// Same as the four-argument overload, with null as the last argument.
		return getExecutorData(workFlowExecutionIO, bindings, externalAction, null);
	}

	public ExternalActionExecutorData getExecutorData(Optional<WorkFlowExecutionIO> workFlowExecutionIO, EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction, HashMap additionalProps) throws Exception {
		// Prefers the request carried by the triggering event. Otherwise it uses the request bound
		// to the current context.
		APIRequest apiRequest = workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().getEvent().isPresent() ? ((EntityEvent)workFlowExecutionIO.get().getEvent().get()).request : APIContext.getAPIRequest();
		WorkFlowTransientObject workFlowTransientObject = getWorkFlowTransientObjFromAPIRequest(apiRequest);

		// This is read before populateParentBean, so the fallback below uses the tracked keys as
		// they are after population.
		Optional<List<String>> userGivenFieldsOpt = getWorkFlowTransientObjFromAPIRequest(apiRequest).getAndResetTrackedUserGivenFields();

        EntityBeanObject newBean = (EntityBeanObject) bindings.getNewEntityObject();
		// The parent bean is populated once per transient object. Later actions in the same
		// request reuse the filled bean.
		if(!workFlowTransientObject.isEntityBeanFilled.isPresent()) {
			populateParentBean(bindings.getEntity(),newBean);
			workFlowTransientObject.isEntityBeanFilled = Optional.of(true);
		}
		List<String> userGivenFields = userGivenFieldsOpt.isPresent() ? userGivenFieldsOpt.get() : new ArrayList<>(newBean.getTrackedJSONKeys());
		Entity entity = Entity.getByName(this.module);
		// This adds to the list passed in and returns that same list, so userGivenFields must be
		// mutable.
		userGivenFields = getPartialDataFieldsToTransform(entity, newBean,userGivenFields);
		if (userGivenFields!=null && userGivenFields.size() > 0) {
			// This transforms newBean in place, before the clone, so the bound new entity object
			// carries the transformed values too. The diff below sees them.
			transformPartialDataInJSON(Entity.getByName(newBean.getEntityOrRelationName()), newBean, userGivenFields);
		}
		// Internal fields are stripped from the clone only, so the binding keeps them for later
		// use.
		EntityBeanObject newBeanObj = (EntityBeanObject)newBean.clone();

		this.removeInternalFieldsAndModifyJSON(newBeanObj);
		EntityBeanObject oldBean = (EntityBeanObject)bindings.getOldEntityObject();
		EntityBeanObject oldBeanObj = null;
		if(oldBean!=null) {
			oldBeanObj = (EntityBeanObject)oldBean.clone();
			// The clone has to be made writable for stripping, then locked again before it is
			// handed out.
			oldBeanObj.markreadonly(false);
			this.removeInternalFieldsAndModifyJSON(oldBeanObj);
			oldBeanObj.markreadonly(true);
		}

		// For DELETE no old bean is passed on, and no diff is built below.
		if(workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().entityOperation == EntityOperation.DELETE) {
			oldBeanObj = null;
		}
		JSONObject diffJSON = null;
		if(bindings.getOldEntityObject() != null && bindings.getNewEntityObject() != null && (!workFlowExecutionIO.isPresent() || workFlowExecutionIO.get().entityOperation != EntityOperation.DELETE)){
			// The diff is built from the binding objects, not the stripped clones.
			diffJSON = JSONUtil.getInstance().findDiffJSONObject(bindings.getOldEntityObject(),bindings.getNewEntityObject(),new LinkedList<Boolean>() {{add(true);}});
			this.modifyDiffJSONforExternalAction(workFlowExecutionIO, bindings, externalAction, diffJSON);
		}
		ExternalActionExecutorData externalExecutorData = new ExternalActionExecutorData(additionalProps != null ? additionalProps : new HashMap(), newBeanObj, diffJSON, oldBeanObj, null);
		externalExecutorData.useScriptTimeout = true;

		externalExecutorData.externalActionID = externalAction.getId();
		externalExecutorData.actionName = externalAction.getName();
		switch(externalAction.getActionType()) {
			case SCRIPT:
				externalExecutorData.scriptName = externalAction.getScriptName();
				break;
			case EXECUTE_CLASS:
				externalExecutorData.executorClass = externalAction.getExecutorClass();
				break;
			case CUSTOM_FUNCTION:
				externalExecutorData.customFunctionID= externalAction.getCustomFunctionID();
				break;
			case WEBHOOK:
				externalExecutorData.webhookID = externalAction.getwebhookID();
				break;
			default:
				break;
		}
		externalExecutorData.externalActionType = externalAction.getActionType().toString();

		externalExecutorData.entityOperationType = workFlowExecutionIO.isPresent() ? workFlowExecutionIO.get().entityOperation.toString() : null;
		externalExecutorData.module = workFlowExecutionIO.isPresent() ? workFlowExecutionIO.get().baseEntityName : bindings.getEntity().getName();
        externalExecutorData.returnOperationToActionDispatcherClassJSON = externalAction.getReturnOperationToActionDispatcherClassJSON();
        externalExecutorData.externalActionEntityName = externalAction.getActionEntityName();
		String loginName = "-";
		String loginIDStr = "-";
		String loggedInUserName = "-";
		// Values stay at "-" and the default user type when there is no context or the system user
		// triggered the run.
		String loggedInUserType = ServiceDeskUtil.getMandatoryUser();
		if(workFlowExecutionIO.isPresent()) {
			WorkFlowExecutionIO wfIO = workFlowExecutionIO.get();
			if(wfIO.loginUserID != null && !wfIO.loginUserID.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
				loginName = (String) ServiceDeskUtil.getInstance().getLoginNameFor(wfIO.loginUserID);
				loginIDStr = wfIO.loginUserID.toString();
				loggedInUserName = ServiceDeskUtil.getInstance().getUserName(wfIO.loginUserID);
				loggedInUserType = ServiceDeskUtil.getInstance().getUserType(wfIO.loginUserID);
			}
		}
		externalExecutorData.loginName = loginName;
		externalExecutorData.loginID = loginIDStr;
		externalExecutorData.loggedInUserName = loggedInUserName;
		externalExecutorData.loggedInUserType = loggedInUserType;

        if(externalAction.getAdditionalInfoForJSONFile()!=null) {
            externalExecutorData.getAdditionalProps().put("ADDITIONAL_INFO_JSON", externalAction.getAdditionalInfoForJSONFile());
        }
		if(externalAction.getActionType() == WorkFlowConfig.ActionType.EXECUTE_CLASS ){
			// Points at the executor's own map, so these puts land there even when the caller
			// passed null.
			additionalProps = externalExecutorData.getAdditionalProps();
			additionalProps.put("actionName", externalAction.getName());
			additionalProps.put("LOGIN_NAME", loginName);
			additionalProps.put("LOGGEDIN_USER_NAME", loggedInUserName);
			additionalProps.put("EXECUTOR_MODULE", bindings.getEntity().getName());
			additionalProps.put("EXECUTORTYPE", "CLASS");
		}
		// parent_module is set after this hook, so any value a subclass puts there is overwritten.
		modifyExecutorData(externalExecutorData);// Hook for subclasses to adjust the executor data
		String parent_module = WorkFlowRuleUtil.getWorkFlowRootParentEntityName(module);
		// Falls back to the executor module when there is no root parent entity.
		externalExecutorData.getAdditionalProps().put("parent_module",parent_module == null ? externalExecutorData.module : parent_module);


		String scriptCommand = null;
		if (CommonUtil.getInstance().isExecutorFileExist(externalExecutorData.scriptName)) {
			scriptCommand = CommonUtil.getInstance().getExecutorFileContent(externalExecutorData.scriptName);
		}
		// Only SCRIPT actions run with an execution context get the full-JSON temp file. The
		// script must reference $COMPLETE_V3_JSON_FILE, or reference $COMPLETE_V3_0_JSON_FILE
		// while this module or its root parent is "request". By operator precedence the "request"
		// check binds only to the V3_0 token. POST_DB invocations qualify only when scheduled or
		// run from a custom menu.
		if (scriptCommand != null && (externalAction.getActionType() == WorkFlowConfig.ActionType.SCRIPT && workFlowExecutionIO.isPresent() && (scriptCommand.contains("$COMPLETE_V3_JSON_FILE") || ("request".equals(this.module) || "request".equals(WorkFlowRuleUtil.getWorkFlowRootParentEntityName(this.module))) && scriptCommand.contains("$COMPLETE_V3_0_JSON_FILE")) && (workFlowExecutionIO.get().invocationType != WorkFlowConfig.WorkFlowInvocationType.POST_DB || externalAction.isExecuteInSchedule() || workFlowExecutionIO.get().workFlowType == WorkFlowConfig.WorkFlowType.CUSTOM_MENU))) {
			externalExecutorData.completeJSONFilePath = constructTempFileForScriptInput(workFlowExecutionIO.get() , bindings , externalExecutorData);
		}
		return externalExecutorData;
	}

	protected void modifyExecutorData(ExternalActionExecutorData externalExecutorData) throws Exception {

	}

	/**
	 * diffJSON must be non-null. This is called only after a diff was built.
	 */
	protected void modifyDiffJSONforExternalAction(Optional<WorkFlowExecutionIO> workFlowExecutionIO, EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction, JSONObject diffJSON) throws Exception {
		// Drop an empty udf_fields from the new values when the old values have none
		if(diffJSON.has("new") && diffJSON.getJSONObject("new").has("udf_fields") && diffJSON.getJSONObject("new").getJSONObject("udf_fields").isEmpty() && diffJSON.has("old") && !diffJSON.getJSONObject("old").has("udf_fields")) {
			diffJSON.getJSONObject("new").remove("udf_fields");
		}
	}

	protected void removeInternalFieldsAndModifyJSON(EntityBeanObject eob) throws Exception {
		if(eob!=null) {
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(eob.getEntityOrRelationName(),false);
			er.setData(eob);
			er.removeInternalFields(Entity.getByName(eob.getEntityOrRelationName()));
		}
	}

	/**
	 * A failure on one field is logged and skipped, so the remaining fields are still transformed.
	 */
	protected void transformPartialDataInJSON(Entity entity, EntityBeanObject entityBeanObject, List<String> userGivenFields) throws Exception {
		for (String fieldName : userGivenFields) {
			try {
				Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldName);
				if(field == null) {
					continue;
				}
				Object val =  entityBeanObject.opt(field);
				// Sub-form fields never reach the reference and date handling below. Their rows
				// are transformed recursively against the referenced entity.
				if(FieldType.SUB_FORM.equals(field.getFieldType())){
					if(field.getRefEntity() != null){
						if(JSONObject.NULL.equals(val)) {
							entityBeanObject.put(field,JSONObject.NULL);
						}
						else if(field.isCollection() && val instanceof JSONArray valArr){
							for(int j=0; j<valArr.length(); j++){
								if(valArr.get(j) instanceof EntityBeanObject) {
									transformSubFormRow(field.getRefEntity(), (EntityBeanObject) valArr.get(j));
								}
							}
						}
						else if(val instanceof EntityBeanObject){
							transformSubFormRow(field.getRefEntity(), (EntityBeanObject) val);
						}
					}
					continue;
				}
				if(!JSONObject.NULL.equals(val) && (field.getRefEntity() != null || field.getFieldType() == FieldType.DATETIME || field.getFieldType() == FieldType.DATE)) {
					Object valueToBeTransformed = null;
					if(field.getRefEntity() != null) {
						if(val instanceof JSONArray) {
							valueToBeTransformed = val;
						}else {
							// A non-array reference value must be an EntityBeanObject. A cast
							// failure is caught by the per-field handler.
							EntityBeanObject bean = (EntityBeanObject)val;
							valueToBeTransformed = bean.getId();
						}

					}else if(field.getFieldType() == FieldType.DATETIME || field.getFieldType() == FieldType.DATE) {
						// Dates are expected as an object carrying epoch millis under "value". Any
						// other shape leaves the value null, and the field becomes JSON null
						// below.
						if(val instanceof JSONObject) {
							Long dateVal = ((JSONObject)val).optLong("value");
							valueToBeTransformed = dateVal;
						}
					}
					EntityTransformer transformer = entity.getTransformer();

					if(valueToBeTransformed!=null && !valueToBeTransformed.equals(JSONObject.NULL)) {
						if(field.isCollection()) {
							// A non-array value is re-parsed from its string form as a JSON array.
							JSONArray valArr = valueToBeTransformed instanceof JSONArray ? (JSONArray)valueToBeTransformed : new JSONArray(valueToBeTransformed.toString());
							if(valArr.length() > 0) {
								// The field is cleared first so putInJSONArray appends to an empty
								// array rather than to the old entries.
								entityBeanObject.remove(field);
								for(int j=0;j<valArr.length();j++) {
									Object valueInArray = valArr.get(j);
									if(valueInArray instanceof EntityBeanObject) {
										valueInArray = ((EntityBeanObject)valueInArray).getId();
									}else if(valueInArray instanceof JSONObject && field.getRefEntity() != null) {
										valueInArray = ((JSONObject)valueInArray).opt("id");
									}
									if(valueInArray != null) {
										transformer.putInJSONArray(entityBeanObject, field, valueInArray,null);
									}else {
										// An element with no id puts the original value back on
										// the field.
										entityBeanObject.put(field,val);
									}
								}

							}
							else {
								// An empty collection stays an empty array, not null.
								entityBeanObject.put(field,new JSONArray());
							}
						}else {
							transformer.putInJSONObject(entityBeanObject, field, valueToBeTransformed,null);
						}
					}
					else {
						entityBeanObject.put(field,JSONObject.NULL);
					}
				}
			}catch (Exception e) {
		        WF_LOGGER.logSevere("Exception occurred while transforming partial data in JSON", e);
			}
		}
	}

	/**
	 * Appends every reference field that is not already listed, is present and non-null, and holds
	 * only an id. For example {"id": 5} counts as partial and {"id": 5, "name": "x"} does not. For
	 * a collection, one id-only element is enough. Collection elements are cast to
	 * EntityBeanObject.
	 */
	static List<String> getPartialDataFieldsToTransform(Entity entity, EntityBeanObject bean, List<String> userGivenFields) {
		EntityFields.getRefEntityFields(entity).forEach(field -> {
			String fieldName = field.getName();
			Boolean isPartial = false;
			if (!userGivenFields.contains(fieldName) && bean.has(fieldName)&&!bean.isNull(fieldName)){
				if(field.isCollection()){
					JSONArray array = bean.getJSONArray(fieldName);
					for (Object o : array) {
						Set<String> keys = ((EntityBeanObject) o).keySet();
						if (keys.size() == 1 && keys.contains("id")) {
							isPartial = true;
							break;
						}
					}
				}
				else{
					EntityBeanObject fieldObject = bean.getEntityBeanObject(fieldName);
					Set<String> keys = fieldObject.keySet();
					if(keys.size()== 1 && keys.contains("id")){
						isPartial = true;
					}
				}
				if(isPartial) {//In case of partial data, add that field to the list of user given fields as a reference.
					userGivenFields.add(fieldName);
				}
			}
		});
		return userGivenFields;
	}

	private void transformSubFormRow(Entity refEntity, EntityBeanObject row) throws Exception {
		// Starts from the row's tracked keys, so tracked fields are transformed along with any
		// partial references found.
		List<String> partialFields = WorkFlowRuleUtil.getPartialDataFieldsToTransform(refEntity, row ,  new ArrayList<>(row.getTrackedJSONKeys()));
		if(!partialFields.isEmpty()) {
			transformPartialDataInJSON(refEntity,row,partialFields);
		}

	}

	public static String getModuleName(Long moduleID) throws Exception {
		// Returns null for a null id.
		return moduleID != null ? SDModuleUtil.getModuleDetails(moduleID).getName() : null;
	}

	/**
	 * The name is mapped to its base workflow entity first. The result is null when the module is
	 * unknown.
	 */
	public static Long getBaseModuleId(String moduleName) throws Exception {
		String baseName = getBaseWorkFlowEntityName(moduleName);
		return getModuleId(baseName);
	}

	public static Long getModuleId(String moduleName) throws Exception {
		if(moduleName != null) {
			SDModule sdModule = SDModuleUtil.getModuleDetails(moduleName);
			if(sdModule != null) {
				return sdModule.getId();
			}
		}
		return null;
	}

	public static ArrayList<Field> getAllFieldsInCurrentEntityForRefEntity(Entity currentEntity, Entity refEntity){
		// The cast requires getRefEntityFields to return a LinkedList.
		LinkedList<Field> referFields = (LinkedList<Field>) EntityFields.getRefEntityFields(currentEntity);
		ArrayList<Field> fields = new ArrayList<>();
		for(Field field: referFields){
			if(field.getRefEntity().equals(refEntity)){
				fields.add(field);
			}
		}
		return fields;
	}

	public static Field getFieldInCurrentEntityForRefEntity(Entity currentEntity, Entity refEntity){
		ArrayList<Field> fields = getAllFieldsInCurrentEntityForRefEntity(currentEntity,refEntity);
		// When several fields reference the entity, the first in field order wins.
		return !fields.isEmpty() ? fields.get(0) : null;
	}

	public static boolean isActionField(String fieldName){
		if(fieldName != null){
			WorkFlowConfig.ActionType[] types = WorkFlowConfig.ActionType.values();
			for(int i=0;i<types.length;i++)
			{
				// True when the name equals the API name of any action type.
				if(fieldName.equals(types[i].getActionAPIName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Labels referenced values that no longer exist with a "removed" placeholder and flags
	 * inactive ones as greyed out. This applies only when the field belongs to the entity named in
	 * entityJSON.
	 */
	public void transformFieldUpdateDetails(EntityBeanObject entityJSON, Field field) throws Exception{

		Object displayValue = entityJSON.opt("display_value");
		Object fieldValue = entityJSON.opt("value");
		Entity fieldEntity = Entity.getByName(entityJSON.getJSONObject("entity").getString("name"));
		if(field != null && field.getEntity().equals(fieldEntity)) {
			if (field.getRefEntity()!=null) {
				Field inactiveField = APIFrameworkUtil.getInactiveField(field.getRefEntity());
				if(displayValue == null) {
					displayValue = new JSONObject();
					((JSONObject)displayValue).put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
					((JSONObject)displayValue).put("is_removed_field", true);
				}else if(displayValue instanceof JSONArray) {
					// The length is captured before the loop, so placeholders appended during
					// matching are not scanned again.
					int displayValLen = ((JSONArray)displayValue).length();

					// fieldValue is cast to ArrayList here and below.
					if(displayValLen == 0 && ((ArrayList<?>)fieldValue).size() > 0){
						JSONObject obj = new JSONObject();
						obj.put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
						obj.put("is_removed_field", true);
						((JSONArray)displayValue).put(obj);
					}else{
						int fieldValLen = ((ArrayList<?>)fieldValue).size();
						// Each field value with no display entry of the same identifier gets a
						// placeholder appended. Matched entries whose inactive flag equals the
						// field's inactive value are greyed out.
						for(int i=0;i< fieldValLen;i++){
							Object val = ((ArrayList<?>)fieldValue).get(i);
							boolean flag = false;
							JSONObject matchedObj = null;
							for(int j=0;j<displayValLen;j++){
								JSONObject obj = ((JSONArray)displayValue).getJSONObject(j);
								Object id = obj.get(EntityFields.getIdentifierField(field.getRefEntity()).getName());
								if (val.equals(id)) {
									flag = true;
									matchedObj = obj;
									break;
								}
							}
							if (!flag) {
								JSONObject obj = new JSONObject();
								obj.put("name","("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
								obj.put("is_removed_field", true);
								((JSONArray)displayValue).put(obj);
							}
							else if(inactiveField != null && matchedObj.has(inactiveField.getName())) {
								if (APIFrameworkUtil.getInactiveValueForField(inactiveField.getName()) == matchedObj.getBoolean(inactiveField.getName())) {
									matchedObj.put("is_greyed_out", true);
								}
							}
						}
					}
				}else if(displayValue instanceof JSONObject){
					if(inactiveField != null && ((JSONObject)displayValue).has(inactiveField.getName())) {
						if (APIFrameworkUtil.getInactiveValueForField(inactiveField.getName()) == ((JSONObject)displayValue).getBoolean(inactiveField.getName())) {
							((JSONObject)displayValue).put("is_greyed_out", true);
						}
					}
				}
			}else if(field.isDynamicField() &&((DynamicField) field).isSelectable()) {
				if(field.isCollection()){
					List<Object> allowedValuesList = new ArrayList<>();
					if(((DynamicField) field).getAllowedValues() != null) {
						for(int i=0; i< ((DynamicField) field).getAllowedValues().length() ; i++){
							allowedValuesList.add(((DynamicField) field).getAllowedValues().getJSONObject(i).get("value"));
						}
						// Multi-select entries outside the allowed values are replaced in place.
						// displayValue is cast to JSONArray here.
						for(int i=0; i<((JSONArray)displayValue).length() ; i++) {
							if(!allowedValuesList.contains(((JSONArray) displayValue).get(i))){
								((JSONArray)displayValue).put(i,"("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
							}
						}
					}
				}
				else {
					try {
						// A single-select value that fails validation is swapped for the
						// removed-field placeholder.
						ApiInterfaceUtil.getApiInterfaceImpl().validateDynamicFieldValue((DynamicField) field, displayValue,null);
					} catch (SDPAPIException sdpAPIEx) {
						displayValue = "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")";
						WF_LOGGER.logFiner("SDPAPIException occurred while validateDynamicFieldValue", sdpAPIEx);
					}
				}
			}
		}
	}

    /**
     * Returns null when the module has no default config or no factory class. The factory needs a
     * public constructor taking the module name.
     */
    public WorkFlowEventFactory getWorkFlowEventFactory() throws Exception {
        if (WorkFlowConfig.getEntityDefaultConf(module).isPresent()) {
            Class<WorkFlowEventFactory> factoryClass = WorkFlowConfig.getEntityDefaultConf(module).get().getWorkFlowEventFactoryClass();
            if (factoryClass != null) {
                return factoryClass.getConstructor(String.class).newInstance(module);
            }
        }
        return null;
    }

    // Loads the internal event class named in the JSON; falls back to a plain event object
    public static EntityInternalEvent getEntityInternalEventForString(String entityInternalEventStr)
    {
        try
        {
            JSONObject entityInternalEventAsJSON = new JSONObject(entityInternalEventStr);

            if(!entityInternalEventAsJSON.isNull("class_name")) {

                String className = entityInternalEventAsJSON.getString("class_name");
                Class classObj = Class.forName(className);

                // Enum events are looked up by the "value" key. Other classes must have a public
                // constructor taking the whole JSONObject.
                if (classObj.isEnum()) {
                    String enumVal = entityInternalEventAsJSON.getString("value");
                    return (EntityInternalEvent) Enum.valueOf(classObj, enumVal);

                } else {
                    return (EntityInternalEvent) Class.forName(className).getConstructor(JSONObject.class).newInstance(entityInternalEventAsJSON);
                }
            }
        }
        catch(Exception e) {
            WF_LOGGER.logSevere("Exception occurred while getting entity internal event",e);
        }

        // Reached when class_name is absent or null, when the string is not JSON, or after any
        // failure above. The raw string is passed as both of the first two arguments.
        return EntityInternalEvent.getEntityInternalEventObject(entityInternalEventStr, entityInternalEventStr, null);
    }

    /**
     * False when no ServiceDeskUtil is set or when the check throws.
     */
    public boolean isHtmlEnabledForNotification() {
        boolean isHtml = false;
        try
        {
            if(serviceDeskUtil != null)
            {
                isHtml = serviceDeskUtil.isHtmlEnabledForNotification();
            }
        }
        catch (Exception e)
        {
            WF_LOGGER.logSevere("Exception occurred while checking HTML enabled for notification",e);
        }
        return isHtml;
    }

    /**
     * Returns the ids of top-level rules in the group, excluding sub-rules. Returns null, not an
     * empty list, when module is null, no config exists, the group field is not stored on the rule
     * table, or no rows come back.
     */
    public ArrayList<Long> getRuleDetailsForGroup(Long groupId, WorkFlowConfig.WorkFlowType wfype) throws Exception
    {
        if(module != null) {
            Optional<WorkFlowConfig> wfConf = getWorkFlowConfig(module, wfype.name());
            if(wfConf.isPresent()) {
                Entity ruleEntity = wfConf.get().getRuleEntity();

                String ruleTable = ruleEntity.getIdentifierField().getTableName();
                String ruleColumn = ruleEntity.getIdentifierField().getColumnName();

                Field groupField = EntityFields.getFieldByName(ruleEntity, "group");

                // The filter is built only on the rule table itself, so a group field held on
                // another table yields null.
                if (groupField != null && groupField.getTableName().equals(ruleTable)) { //supposed to be group should always come from rule only
                    SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable(ruleTable));
                    ruleQuery.addSelectColumn(Column.getColumn(ruleTable, ruleColumn));

                    Criteria grpCrit = new Criteria(Column.getColumn(groupField.getTableName(), groupField.getColumnName()), groupId, 0);
                    Criteria ruleCrit = new Criteria(Column.getColumn(ruleTable, "IS_SUBRULE"), false, 0);
                    grpCrit = grpCrit.and(ruleCrit);
                    ruleQuery.setCriteria(grpCrit);

                    DataObject dob = DataAccessUtil.getInstance().get(ruleQuery);
                    if (dob != null && dob.containsTable(ruleTable)) {
                        ArrayList<Long> ruleList = new ArrayList<>();
                        Iterator itr = dob.getRows(ruleTable);
                        while (itr.hasNext()) {
                            Row r = (Row) itr.next();
                            Long ruleId = r.getLong(ruleColumn);
                            ruleList.add(ruleId);
                        }
                        return ruleList;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds a query over every table of the entity except excludeTables, joining all of them as
     * left joins. A null ids array adds no criteria, so every row is selected.
     */
    public static final SelectQuery getSelectQueryForEntity(Entity entity, Long[] ids, List<String> excludeTables) throws Exception
    {
        Criteria crit = null;

        List<String> allTables = entity.getAllTablesForGetOperation();
        // The list is copied so removeAll leaves the entity's own table list unchanged.
        List<String> allTables1 = new ArrayList<>();
        allTables1.addAll(allTables);
        if(excludeTables != null && !excludeTables.isEmpty())
        {
            allTables1.removeAll(excludeTables);
        }
        boolean[] isLeftJoins = new boolean[allTables1.size()];
        Arrays.fill(isLeftJoins, true);
        if(ids != null)
        {
            Field field = EntityFields.getIdentifierField(entity);
            String tableName = field.getTableName();
            String colName = field.getColumnName();
            crit = new Criteria(Column.getColumn(tableName,colName),ids,8);
        }
        SelectQuery query = QueryConstructor.get(allTables1,isLeftJoins,crit);
        return query;
    }

    /**
     * Maps each "id" to its "order". Ids and orders must each be unique across the array,
     * otherwise error 4001 names the repeated key. A null array gives an empty map.
     */
    public static final HashMap<Long, Long> getIdAndOrderMap(JSONArray arrObj) throws Exception
    {
        HashMap<Long, Long> idOrderMap = new HashMap<>();
        if(arrObj != null)
        {
            for (int i = 0; i < arrObj.length(); i++) {
                JSONObject obj = arrObj.getJSONObject(i);

                if (obj != null && (obj.get("id") == null || obj.get("order") == null)) {
                    throw new SDPAPIException(4012, (obj.get("id") == null ? "id" : "order"));
                }
                Long grpId = obj.getLong("id");
                Long orderID = obj.getLong("order");

                // For example, [{id:1,order:1},{id:2,order:1}] fails on "order".
                if (idOrderMap.containsKey(grpId)) {
                    throw new SDPAPIException("sdp.admin.api.duplicate.input", 4001, "id");
                }
                if (idOrderMap.containsValue(orderID)) {
                    throw new SDPAPIException("sdp.admin.api.duplicate.input", 4001, "order");
                }
                idOrderMap.put(grpId, orderID);
            }
        }
        return idOrderMap;
    }

    /**
     * Fills criteria and action metadata. Rule entities get both, timer children get criteria
     * only, and other entities get neither.
     */
    public void buildWorkFlowMeta(APIRequest apiRequest) throws Exception
    {
        APIHandler handler = apiRequest.entity.getHandlerInstance();
        WorkFlowMetaDetails metaDetails = getWorkFlowMetaDetailsObject(apiRequest);

        List<Field> criteriafields = EntityFields.getFieldsByType(apiRequest.entity, FieldType.CRITERIA);
        if(criteriafields != null)
        {
            for(Field field : criteriafields)
            {
                if(isRuleEntity(apiRequest.entity)) {
                    JSONObject inputData = ((WFRuleHandler) handler).getInputDataForEntityMeta(apiRequest, field, "criteria", null);
                    // Criteria refer to the extended module when one is set, otherwise to the
                    // module itself.
                    Entity criteriaRefEntity = metaDetails.getExtendedModule() != null ? Entity.getByName(metaDetails.getExtendedModuleName()) : Entity.getByName(metaDetails.getModuleName());
                    metaDetails.setCriteriaMetaDetails(criteriaRefEntity, inputData);
                }
                else if(isChildEntity(apiRequest.entity, Entity.getByName("timer")))
                {
                    JSONObject inputData = ((TimerHandler) handler).getInputDataForEntityMeta(apiRequest, field, "criteria");
                    Entity criteriaRefEntity = metaDetails.getExtendedModule() != null ? Entity.getByName(metaDetails.getExtendedModuleName()) : Entity.getByName(metaDetails.getModuleName());
                    metaDetails.setCriteriaMetaDetails(criteriaRefEntity, inputData);
                }
            }
        }

        if(metaDetails.getRuleConfigObj().isPresent() && EntityFields.getRefEntityFields(apiRequest.entity) != null) {
            RuleConfig ruleConf = (RuleConfig) metaDetails.getRuleConfigObj().get();
            ArrayList<WorkFlowConfig.ActionType> types = new ArrayList<>(ruleConf.getSupportedActions());

            Stream<Field> actionFields = EntityFields.getRefEntityFields(apiRequest.entity).stream().filter(field -> isActionEntity(field.getRefEntity()));
            // Only the first reference field that points to an action entity is used.
            Optional<Field> actField = actionFields != null ? actionFields.findFirst() : Optional.empty();

            if (actField.isPresent()) {
                Field actionField = actField.get();

                for (WorkFlowConfig.ActionType type : types) {
                    if (isRuleEntity(apiRequest.entity)) {
                        JSONObject inputData = ((WFRuleHandler) handler).getInputDataForEntityMeta(apiRequest, actionField, type.getActionAPIName(), type);
                        if (inputData != null) {
                            // Custom function metadata is keyed by the custom_function entity
                            // path, not by the module.
                            if(type == WorkFlowConfig.ActionType.CUSTOM_FUNCTION) {
                                Entity custom_func_entity = actionField.getRefEntity().getFieldByName("custom_function").getRefEntity();
                                metaDetails.addActionMetaDetails(type, custom_func_entity.getPath(), inputData);
                            }
                            else {
                                // Unlike the criteria case, the extended module is used only when
                                // its name resolves to an entity.
                                Entity metaEntity = metaDetails.getExtendedModule() != null && Entity.getByName(metaDetails.getExtendedModuleName()) != null ? Entity.getByName(metaDetails.getExtendedModuleName()) : Entity.getByName(metaDetails.getModuleName());
                                metaDetails.addActionMetaDetails(type, metaEntity, inputData);
                            }
                        }
                    }
                }
            }
        }

    }

    /** The module's dollar variables, as a notification template's subject_dollar_variables and content_dollar_variables ask them. */
    public APIResult handleDollarVariableOperation(APIRequest apiRequest, String convenienceOpName, JSONObject inputJson) throws Exception {
        return populateDollarVariable(apiRequest);
    }

    public APIResult populateDollarVariable(APIRequest apiRequest) throws Exception
    {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
        Entity entity = Entity.getByName(this.module);
        try {
            if (WorkFlowConfig.getEntityDefaultConf(this.module).isPresent()) {
                WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(this.module).get();
                // The config must be stored before the walk below, because getAllowedSubFieldNames
                // reads it from the transient object.
                WorkFlowTransientObject workFlowTransientObject = getWorkFlowTransientObjFromAPIRequest(apiRequest);
                workFlowTransientObject.entityConfig = Optional.ofNullable(entityConfig);
                // Fields of this module come first, from the root path "", before any additional
                // or attachment variables.
                handleDollarVariableOperation(apiRequest, "", response);
                JSONArray additionalNotificationDollarVarArr = entityConfig.getAdditionalNotificationDollarVariables();
                if (additionalNotificationDollarVarArr != null) {
                    for (int i = 0; i < additionalNotificationDollarVarArr.length(); i++) {
                        JSONObject json = additionalNotificationDollarVarArr.getJSONObject(i);
                        String name = json.getString("name");

                        // A missing key named after the operation means included, and an explicit
                        // false excludes the variable.
                        if (!json.has(apiRequest.convenienceOperationName) || json.getBoolean(apiRequest.convenienceOperationName)) {

                            JSONObject inputJson = apiRequest.inputData.getInputJSON();
                            // The variable is restricted only when it lists allowed_for and the
                            // input gives "for". If either is absent, it is not filtered here.
                            if (json.has("allowed_for") && inputJson.has("for")) {
                                JSONArray allowedFor = json.getJSONArray("allowed_for");
                                String forString = inputJson.getString("for");

                                boolean isAllowed = false;
                                for (int count=0; count < allowedFor.length(); count++) {
                                    if (forString.equals(allowedFor.getString(count))) {
                                        isAllowed = true;
                                        break;
                                    }
                                }

                                if (!isAllowed) {
                                    continue;
                                }
                            }

                            if (includeAdditionalNotificationDollarVariable(apiRequest, json)) {
                                // With HTML notifications off, the plain-text variant of the
                                // variable name is used when one is configured.
                                if(json.has("plain_text_name") && !isHtmlEnabledForNotification()) {
                                    name = json.getString("plain_text_name");
                                }

                                JSONObject dollarVarJSON = new JSONObject();
                                dollarVarJSON.put("name", name);
                                dollarVarJSON.put("display_name", SDPAPIUtil.getI18NString(json.getString("display_name")));

                                JSONObject module = new JSONObject().put("name", json.has("module") ? json.getString("module") : entity.getName())
                                        .put("display_name", json.has("module") ? Entity.getByName(json.getString("module")).getDisplayValue() : entity.getDisplayValue());
                                dollarVarJSON.put("module", module);

                                response.setData(dollarVarJSON);
                            }
                        }

                    }
                }
                JSONArray attachmentDollarVarArr = entityConfig.getAttachmentDollarVariables();
                SDModule sdModule = SDModuleUtil.getModuleDetails(entity.getName());
                // Attachment variables are offered only for content_dollar_variables, and only for
                // non-custom modules or custom modules that have an attachments sub-entity.
                if(sdModule != null && (!sdModule.isCustomModule() || (sdModule.getSubEntities() != null && sdModule.getSubEntities().get("attachments") != null)) && attachmentDollarVarArr != null && apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("content_dollar_variables"))
                {
                    for (int i=0; i < attachmentDollarVarArr.length(); i++) {
                        JSONObject json = attachmentDollarVarArr.getJSONObject(i);

                        if (includeAttachementDollarVariable(apiRequest, json)) {
                            JSONObject dollarVarJSON = new JSONObject();
                            dollarVarJSON.put("name", json.getString("name"));
                            dollarVarJSON.put("display_name", SDPAPIUtil.getI18NString(json.getString("display_name")));

                            JSONObject module = new JSONObject().put("name", json.has("module") ? json.getString("module") : entity.getName())
                                    .put("display_name", json.has("module") ? Entity.getByName(json.getString("module")).getDisplayValue() : entity.getDisplayValue());
                            dollarVarJSON.put("module", module);

                            response.setData(dollarVarJSON);
                        }
                    }
                }
            }

            // This runs even when the module has no default config, so rule name and product name
            // are always attempted.
            handleRuleSpecificDollarVariables(entity, apiRequest, response);
        }
        catch (Exception e)
        {
            WF_LOGGER.logSevere("Exception occurred while populating dollar variable",e);
            em.addFailure(e);
        }
        finally
        {
            response.addMessages(em);
        }
        return new APIResult(response);
    }

    /**
     * Hook for subclasses. By default every configured attachment variable is included.
     */
    protected boolean includeAttachementDollarVariable(APIRequest apiRequest, JSONObject json) {
        return true;
    }

    public void handleDollarVariableOperation(APIRequest apiRequest, String xpath, EntityOrRelationshipResponse response) throws Exception {
        if(WorkFlowConfig.getEntityDefaultConf(module).isPresent()) {
            WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(module).get();
            Entity parentEntity = entityConfig.getParentEntity() != null ? Entity.getByName(entityConfig.getParentEntity()) : null;
            handleDollarVariableForEntity(Entity.getByName(module), parentEntity, apiRequest, xpath, "", response, null);
        }
    }

    /**
     * Walks the fields of one entity and adds a dollar variable for each one kept. References
     * recurse, joining path segments with ".", so a field "site" under holder "details" at root
     * gives "details.site". When allowedSubField is non-null, only the listed names are taken and
     * includeFieldAsDollarVariable is skipped for them, though UDF children are still filtered.
     */
    protected void handleDollarVariableForEntity(Entity entity,  Entity parentEntity, APIRequest apiRequest, String xPath, String displayName, EntityOrRelationshipResponse response, List<String> allowedSubField) throws Exception
    {
        List<Field> allFields = EntityFields.getFields(entity);
        for(Field f : allFields)
        {
            String fieldDisplayName = displayName;
            if((allowedSubField == null && includeFieldAsDollarVariable(f, null, apiRequest, xPath)) || (allowedSubField != null && allowedSubField.contains(f.getName())))
            {
                if (f.isUDFFieldHolder()) {
                    Map<String, Field> udfFieldsMap = UDFValueHandler.getDynamicFields(f);
                    for (Field udfField : udfFieldsMap.values()) {
                        if (includeFieldAsDollarVariable(udfField, f, apiRequest, xPath)) {
                            setDollarVarJSONForField(udfField, f, apiRequest, xPath, fieldDisplayName, response);
                        }
                    }
                } else if (!f.isUDFFieldHolder() && !f.isGroupHolder() && !f.isCollection() && f.getRefEntity() != null) {
                    Field holder = f.getGroup() != null ? EntityFields.getFieldByName(entity, f.getGroup()) : null;
                    String entityPath = xPath;
                    if (holder != null) {
                        entityPath = "".equals(entityPath) ? holder.getName() : entityPath + "." + holder.getName();
                    }
                    Entity referEntity = f.getRefEntity();
                    entityPath = "".equals(entityPath) ? f.getName() : entityPath + "." + f.getName();
                    // A reference to the parent entity takes the parent's own dollar variables
                    if (parentEntity!= null && referEntity.getName().equals(parentEntity.getName())) {
                        WorkFlowRuleUtil parentRuleUtil = getInstance(parentEntity.getName()).orElse(null);
                        if (parentRuleUtil != null) {
                            parentRuleUtil.handleDollarVariableOperation(apiRequest, entityPath, response);
                        }
                    } else if (f.getDisplayValue() != null) {
                        // The recursion passes a null parent, so parent delegation happens only at
                        // the top level. Sub-fields are limited to getAllowedSubFieldNames, which
                        // defaults to "name". The display name gains a leading space: "" plus
                        // "Site" gives " Site". Reference fields with no display value add
                        // nothing.
                        handleDollarVariableForEntity(referEntity, null, apiRequest, entityPath, fieldDisplayName + " " + f.getDisplayValue(), response, getAllowedSubFieldNames(f, entity, apiRequest, entityPath));
                    }
                } else {
                    Field holder = f.getGroup() != null ? EntityFields.getFieldByName(entity, f.getGroup()) : null;
                    setDollarVarJSONForField(f, holder, apiRequest, xPath, fieldDisplayName, response);
                }
            }

        }
    }

    /**
     * Reads the per-path list from the config that populateDollarVariable stores on the transient
     * object, so entityConfig must already be set. Paths without an entry allow only "name".
     */
    protected List<String> getAllowedSubFieldNames(Field field, Entity entity,  APIRequest apiRequest, String xPath) {
        List<String> fields = new ArrayList<>();
        WorkFlowTransientObject workFlowTransientObject = getWorkFlowTransientObjFromAPIRequest(apiRequest);
        if (workFlowTransientObject.entityConfig.isPresent())  {
            JSONObject allowedSubFields = workFlowTransientObject.entityConfig.get().getAllowed_sub_fields_for_notification();
            if (allowedSubFields != null && allowedSubFields.has(xPath)) {
                allowedSubFields.optJSONArray(xPath).forEach(allowedField -> fields.add((String) allowedField));
                return fields;
            }
        }
        fields.add("name");
        return fields;
    }

    protected void handleRuleSpecificDollarVariables(Entity moduleEntity, APIRequest request, EntityOrRelationshipResponse response) {
        JSONObject dollarVarJSON = new JSONObject();
        dollarVarJSON.put("name", "${RuleName}");
        dollarVarJSON.put("display_name", SDPAPIUtil.getI18NString("sdp.admin.rule.addrule.name"));
        JSONObject module = new JSONObject().put("name", moduleEntity.getName())
                .put("display_name", moduleEntity.getDisplayValue());
        dollarVarJSON.put("module", module);
        // A null return from transformDollarVariableJSON drops the variable, so subclasses can
        // hide it.
        dollarVarJSON = transformDollarVariableJSON(dollarVarJSON, null, null, request, null);
        if(dollarVarJSON != null) {
            response.setData(dollarVarJSON);
        }

        dollarVarJSON = new JSONObject();
        dollarVarJSON.put("name", "${ProductName}");
        dollarVarJSON.put("display_name", SDPAPIUtil.getI18NString("sdp.admin.notificationrules.customize.notify.template.productname"));
        module = new JSONObject().put("name", moduleEntity.getName())
                .put("display_name", moduleEntity.getDisplayValue());
        dollarVarJSON.put("module", module);
        dollarVarJSON = transformDollarVariableJSON(dollarVarJSON, null, null, request, null);
        if(dollarVarJSON != null) {
            response.setData(dollarVarJSON);
        }
    }

    /**
     * Hook for subclasses. By default the variable is returned unchanged.
     */
    protected JSONObject transformDollarVariableJSON(JSONObject dollarVariable, Field field, Field holder, APIRequest apiRequest, String xPath)
    {
        return dollarVariable;
    }

    /**
     * Excludes HTML fields from subject variables, custom_module references, dynamic attachment
     * fields, deleted_time in the approval action context, and any name in
     * INVALID_FIELDS_FOR_DOLLARVARIABLE.
     */
    protected boolean includeFieldAsDollarVariable(Field field, Field holder, APIRequest apiRequest, String xPath) throws Exception
    {
        if(apiRequest != null && "subject_dollar_variables".equals(apiRequest.convenienceOperationName) && field.isHtml())
        {
            return false;
        }
        if ("custom_module".equals(field.getRefEntityName()) || ("attachment".equals(field.getRefEntityName()) && field.isDynamicField())) {
            return false;
        }
        if(field != null && field.getName().equals("deleted_time") && apiRequest != null && apiRequest.inputData != null) {
            String forParam = apiRequest.inputData.getContextParam();
            if("workflow.approval_action".equals(forParam))
            {
                return false;
            }
        }
        if(INVALID_FIELDS_FOR_DOLLARVARIABLE.contains(field.getName()))
        {
            return false;
        }
        return true;
    }

    protected void setDollarVarJSONForField(Field field, Field holder, APIRequest apiRequest, String xPath, String displayName, EntityOrRelationshipResponse response) throws Exception
    {
        // Group holders and internal, encrypted or standalone CRUD fields are not offered as
        // dollar variables.
        if (field.isGroupHolder() || field.isInternal()|| field.isEncrypted() || field.isStandaloneCRUD())
        {
            return;
        }
        if ((holder != null && holder.isUDFFieldHolder()) || field.getGroup() != null)
        {
            // The holder name comes before the field name. For example, holder "udf_fields" and
            // field "udf_x" with an empty xPath give "udf_fields.udf_x".
            xPath = "".equals(xPath)?holder.getName():xPath+"."+holder.getName();
        }
        xPath = "".equals(xPath)?field.getName():xPath+"."+field.getName();

        if (field.isDynamicField() && field.isSelectable() && field.getRefEntity() != null)
        {
            // Dynamic selectable reference fields expose their name, e.g. "${site.name}".
            xPath = xPath+".name";
        }
        // A nested "name" field keeps the parent's display name, so "Site" stays "Site" and does
        // not become "Site Name".
        if (!displayName.isEmpty() && "name".equals(field.getName()))
        {
            //No Action
        }
        else
        {
            displayName = "".equals(displayName)?field.getDisplayValue():displayName+" "+field.getDisplayValue();
        }
        // This local JSON shadows the module field; this.module still holds the module's name.
        JSONObject module = new JSONObject().put("name", this.module).put("display_name", Entity.getByName(this.module).getDisplayValue());
        // A display value that ends up as the text "null" is skipped.
        if(displayName != null && !"null".equalsIgnoreCase(displayName))
        {
            JSONObject dollarVariable = new JSONObject();
            dollarVariable.put("name","${"+xPath+"}");
            dollarVariable.put("display_name",displayName.trim());
            dollarVariable.put("module",module);
            // The transform may drop the variable by returning null, and then nothing is added to
            // the response.
            dollarVariable = transformDollarVariableJSON(dollarVariable,field,holder,apiRequest,xPath);
            if(dollarVariable != null)
            {
                response.setData(dollarVariable);
            }
        }
    }

    public boolean isNotificationTemplateAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        // In this class every template is denied.
        return false;
    }

    public boolean isNotificationDollarVariableOperationAuthorized() throws Exception {
        // Only users with the SDAdmin role may work with notification dollar variables.
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
    }

    public boolean includeAdditionalNotificationDollarVariable(APIRequest apiRequest, JSONObject dollarVariable)
    {
        // In this class every additional dollar variable is included.
        return true;
    }

    public Field getField(String fieldName, Entity fieldEntity, Entity ruleModuleEntity)
    {
        Field field = APIFrameworkUtil.getFieldForXPath(fieldEntity, fieldName);
        // The path resolved into another entity, so it is walked token by token to find the field
        // that refers to it.
        if( field != null && !field.getEntity().equals(fieldEntity))
        {
            String[] tokens = fieldName.split("\\.");
            StringBuilder token = new StringBuilder();
            Field tempField =null;
            for (int i = 0; i < tokens.length; i++)
            {
                // A leading "old" or "new" marks the old or new value and is not part of the field
                // path.
                if(i==0 && ("old".equals(tokens[i]) || "new".equals(tokens[i])))
                {
                    continue;
                }
                token.append(tokens[i]);
                field = APIFrameworkUtil.getFieldForXPath(fieldEntity, token.toString());
                // A UDF holder is only a prefix, so its name is joined to the next token before it
                // is checked.
                if ( field.isUDFFieldHolder() )
                {
                    token.append(".");
                    continue;
                }

                if (i == tokens.length - 1)
                {
                    // For an identifier leaf the nearest referencing field is returned instead.
                    // For example, "old.site.id" skips "old", keeps "site" in tempField, and
                    // returns the site field because "site.id" is an identifier.
                    return field.isIdentifier() ? tempField : field;
                }
                if ( field.getRefEntity() != null && !field.isStandaloneCRUD())
                {
                    // tempField keeps the latest referencing field that is not standalone CRUD,
                    // for use when the leaf is an identifier.
                    tempField = field;
                }
                token.append(".");
            }
        }
        //if the field isn't found, its first token may refer to the parent entity
        else if(field == null)
        {
            // With a limit of 2, fields[0] is the first token and fields[1] is the rest of the
            // path, dots included.
            String[] fields = fieldName.split("\\.",2);
            Field tempField = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module),fields[0]);
            WorkFlowConfig entityConfig =WorkFlowConfig.getEntityDefaultConf(module).get();
            if(tempField!=null)
            {
                // The search moves to the parent's util only when the first token refers to this
                // module's configured parent entity. Otherwise the full path is resolved on the
                // module entity.
                if(entityConfig!=null && entityConfig.getParentEntity()!=null && tempField.getRefEntity()!=null && tempField.getRefEntity().getName().equals(entityConfig.getParentEntity()) )
                {
                    WorkFlowRuleUtil parentUtil = getInstance(entityConfig.getParentEntity()).orElse(null);
                    if(parentUtil != null)
                    {
                        return parentUtil.getField(fields[1], Entity.getByName(entityConfig.getParentEntity()),ruleModuleEntity);
                    }
                }
                return APIFrameworkUtil.getFieldForXPath(Entity.getByName(module),fieldName);
            }
        }
        return field;
    }

    protected Class getDefaultNotificationActionDispatcherClass()
    {
        return WorkFlowNotificationActionDispatcher.class;
    }

    public WorkFlowNotificationActionDispatcher.NotificationActionDetail replaceDollarVariablesInNotificationString(String subject, String content, EntityBeanObject entityBean, String mode)
    {
        return replaceDollarVariablesInNotificationString(subject, content, entityBean, getDefaultNotificationActionDispatcherClass(),mode);
    }

    public WorkFlowNotificationActionDispatcher.NotificationActionDetail replaceDollarVariablesInNotificationString(String subject, String content, EntityBeanObject entityBean, Class notificationActionDispatcherClass,String mode)
    {
        try
        {
            // Modules without workflow config cannot resolve dollar variables, so null is
            // returned.
            if (!WorkFlowConfig.getEntityDefaultConf(module).isPresent())
            {
                return null;
            }
            WorkFlowNotificationActionDispatcher.NotificationActionDetail actionDetail = new WorkFlowNotificationActionDispatcher.NotificationActionDetail(module,notificationActionDispatcherClass);
            actionDetail.setSubject(subject).setContent(content);
            if(mode !=null) {
                // Any mode other than "SMS" (case-insensitive) means e-mail. A null mode leaves
                // the detail's default.
                actionDetail.setNotificationMode("SMS".equalsIgnoreCase(mode)?WorkFlowConfig.NotificationModeType.SMS:WorkFlowConfig.NotificationModeType.E_MAIL);
            }
            WorkFlowConfig wfConfig = WorkFlowConfig.getEntityDefaultConf(module).get();
            // The configured holder class must have an (Entity, JSONObject, JSONObject)
            // constructor. The entity bean goes in as the third argument.
            EntityDOHolder bindings = wfConfig.getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(Entity.getByName(module), null, entityBean);
            WorkFlowExecutionIO wfExecutionIO = new WorkFlowExecutionIO(module, WorkFlowConfig.WorkFlowInvocationType.POST_DB,bindings, wfConfig);
            wfExecutionIO.entityOperation = EntityOperation.GET;
            // The dispatcher class must extend WorkFlowNotificationActionDispatcher and have a
            // (WorkFlowExecutionIO, ActionDetail) constructor. Otherwise the exception is logged
            // and null is returned.
            WorkFlowNotificationActionDispatcher action = (WorkFlowNotificationActionDispatcher) notificationActionDispatcherClass.getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(wfExecutionIO, actionDetail);
            action.replaceDollarVariablesInNotificationString(actionDetail);
            return actionDetail;
        }
        catch (Exception e)
        {
            WF_LOGGER.logSevere("Exception while replacing dollar variables in notification string", e);
        }
        return null;
    }

    public ExternalActionDispatcher.ExternalActionDetail getExternalActionDetailPreHookForNotification(WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationDetail, Long notificationTemplateID)
    {
        try
        {
            // No template means no pre hook. A missing config value or missing module workflow
            // config also returns null.
            if(notificationTemplateID == null)
            {
                return null;
            }
            // The pre hook is looked up by notification template id.
            String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(notificationTemplateID.toString(), "notification_external_action_pre_hook");
            if(value ==null || !WorkFlowConfig.getEntityDefaultConf(module).isPresent())
            {
                return null;
            }
            // The stored value has the form "<action type>##<argument>". The argument is a command
            // for SCRIPT and EXECUTE_CLASS, and a numeric id for CUSTOM_FUNCTION.
            String[] values = value.split("##");
            WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(values[0]);
            String command=null;
            Long dreID=null;
            if(actionType == null)
            {
                WF_LOGGER.logWarning("ActionType not provided for external action pre hook for notification template : "+notificationTemplateID);
                return null;
            }
            else if(values.length == 2)
            {
                switch (actionType)
                {
                    case SCRIPT:
                    case EXECUTE_CLASS:
                        command = values[1];
                        break;
                    case CUSTOM_FUNCTION:
                        dreID = new Long(values[1]);
                        break;
                }
            }
            else
            {
                WF_LOGGER.logWarning("Provide proper values for external action pre hook for notification template : "+notificationTemplateID);
            }
            ExternalActionDispatcher.ExternalActionDetail externalActionPreHook = new ExternalActionDispatcher.ExternalActionDetail(value, actionType, WorkFlowConfig.getEntityDefaultConf(module).get().getDefaultExternalActionClass());
            switch (actionType)
            {
                case SCRIPT:
                {
                    externalActionPreHook.setScriptActionDetail(null, null, null, command);
                    break;
                }
                case EXECUTE_CLASS:
                {
                    externalActionPreHook.setJavaClassActionDetail(null, null, null, command);
                    break;
                }
                case CUSTOM_FUNCTION:
                {
                    externalActionPreHook.setCustomFunctionActionDetail(null, null, null, dreID);
                    break;
                }
            }
            return externalActionPreHook.markAsReadOnly(true);
        }
        catch (Exception e)
        {
            // Any failure is logged, and the caller gets null instead of an exception.
            WF_LOGGER.logSevere("Exception while constructing external action pre hook for notification template : "+notificationTemplateID, e);
        }
        return null;
    }

    public Object getDisplayValueForRule(Field field, String inputFieldName, Object fieldValue) throws Exception
    {
        return getDisplayValue(field, fieldValue);
    }

    public static Object getDisplayValue(Field field, Object fieldValue)throws Exception
    {
        Object displayValue = null;
        EntityTransformer transformer = field.getEntity().getTransformer();
        // Both Java null and JSONObject.NULL map to JSONObject.NULL.
        if(!(fieldValue != null && !JSONObject.NULL.equals(fieldValue))) {
            displayValue = JSONObject.NULL;
        }
        else if ((fieldValue.toString().startsWith("$(") && fieldValue.toString().endsWith(")"))){
            // Strips the "$(" and ")" markers, so "$(abc)" becomes the placeholder "abc".
            String placeHolder=fieldValue.toString().substring((fieldValue.toString().indexOf("$(")+2), (fieldValue.toString().length()-1));
            displayValue = PlaceHolderUtil.getI18NValueForPlaceHolders(placeHolder);
        }
        else if (String.valueOf(fieldValue).startsWith("${") && String.valueOf(fieldValue).endsWith("}")){
            displayValue = fieldValue;
        }
        else
        {
            if (field.getRefEntity() != null)
            {
                if(field.isCollection()) {
                    // A collection reference value arrives as a JSON array string, and each
                    // element is replaced in place by its display value.
                    displayValue =new JSONArray(fieldValue.toString());
                    for(int i=0; i < ((JSONArray)displayValue).length(); i++)
                    {
                        ((JSONArray)displayValue).put(i,getTransformedDisplayValue(((JSONArray) displayValue).get(i),field,transformer));
                    }
                }
                else {
                    displayValue = getTransformedDisplayValue(fieldValue,field,transformer);
                }
            }
            else
            {
                if(field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME)
                {
                    return (!JSONObject.NULL.equals(fieldValue))?getTransformedDisplayValue(fieldValue, field, transformer):JSONObject.NULL;

                }
                else if (fieldValue instanceof JSONArray)
                {
                    displayValue = new JSONArray();
                    for(int i=0; i < ((JSONArray)fieldValue).length(); i++)
                    {
                        ((JSONArray)displayValue).put(i,getTransformedDisplayValue(((JSONArray) fieldValue).get(i),field,transformer));
                    }
                }
                else
                {
                    displayValue=getTransformedDisplayValue(fieldValue,field,transformer);
                }
            }
        }
        return displayValue;
    }

    public static Object getTransformedDisplayValue(Object value, Field field, EntityTransformer transformer)throws Exception
    {
        String alias_entity = null;
        Object aliasEntityValue = null;
        JSONObject val =null;
        try {
            // Plain ids and other values that are not JSON objects fail here. They are logged at
            // finer level and leave val null, so the raw value goes to the transformer.
            val = new JSONObject(value.toString());
            alias_entity = val.optString("alias_entity");
            aliasEntityValue = val.opt("id");
        } catch (Exception e) {
            WF_LOGGER.logFiner("Exception while fetching value", e);
        }

        // optString gives "" when the key is absent, so this branch runs only for aliased values.
        if (alias_entity != null && !"".equals(alias_entity)) {
            try
            {
                if(Entity.getByName(alias_entity) != null && aliasEntityValue != null) {
                    value = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName(alias_entity), Long.valueOf(Long.parseLong(aliasEntityValue.toString())));
                }else{
                    value = null;
                }
                if(value == null) {
                    value = new JSONObject().put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
                }
                ((JSONObject)value).putOpt("alias_entity",alias_entity);
            }
            catch (SDPAPIException e)
            {
                // Error 4001 is treated as a removed record. Other codes leave value as it was
                // before the call.
                if(e.getErrorCode() == 4001)
                {
                    value = new JSONObject().put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
                    ((JSONObject)value).putOpt("alias_entity",alias_entity);
                }
                WF_LOGGER.logFiner("SDPAPIException while tranforming value for alias_entity", e);
            }
        }
        else {
            try {
                // For reference fields given as a JSON object, only the id is passed to the
                // transformer.
                value = transformer.getTransformedValue(field,field.getRefEntity() != null && val != null && val.has("id") ? val.opt("id") : value,null);
                // A null or empty "{}" result counts as removed. The input id is kept if there is
                // one, otherwise "(Removed)".
                if(value == null || String.valueOf(value).equals("{}")) {
                    value = new JSONObject().put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")").put("id", val != null ? val.optString("id","(Removed)") : "(Removed)");
                }
            }
            catch (SDPAPIException e)
            {
                if(e.getErrorCode() == 4001)
                {
                    value = new JSONObject().put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")").put("id", val != null ? val.optString("id","(Removed)") : "(Removed)");
                }
                WF_LOGGER.logFiner("SDPAPIException while tranforming value", e);
            }
        }
        return value;
    }

    public static boolean matches(Object value,JSONArray valArr,String key) throws Exception
    {
        if (valArr != null)
        {
            for (int j = 0; j < valArr.length(); j++)
            {
                Object val = (key != null ? valArr.getJSONObject(j).get(key) : valArr.get(j));
                // Compares string forms, so 5 and "5" match. With a key, every element must be a
                // JSON object holding it.
                if (String.valueOf(val).equals(String.valueOf(value)))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isValidDollarVarForFieldUpdate(Field field, String dollarVariable)
    {
        try {
            if(!WorkFlowConfig.getEntityDefaultConf(module).isPresent())
            {
                return false;
            }
            // Only two pairs are accepted: the technician field with the current-user holder, and
            // the requester field with the system-user holder.
            if (field.getName().equals(WorkFlowConfig.getEntityDefaultConf(module).get().getTechnician_field().getName()))
            {
                return PlaceHolder.CURRENT_USER == PlaceHolderUtil.getHolder(dollarVariable);
            } else if (field.getName().equals(WorkFlowConfig.getEntityDefaultConf(module).get().getRequester_field_name()))
            {
                return PlaceHolder.SYSTEM_USER == PlaceHolderUtil.getHolder(dollarVariable);
            } else {
                return false;
            }
        }
        catch (Exception e)
        {
            WF_LOGGER.logSevere("Exception occurred while verifying the dollar variable is valid for field update.",e);
        }
        return false;
    }

    public Object replaceDollarVarForFieldUpdate(WorkFlowExecutionIO workFlowExecutionIO,Field field, String dollarVariable)throws Exception
    {
        if(isValidDollarVarForFieldUpdate(field,dollarVariable))
        {
            if (field.getName().equals(WorkFlowConfig.getEntityDefaultConf(module).get().getTechnician_field().getName()) && PlaceHolder.CURRENT_USER == PlaceHolderUtil.getHolder(dollarVariable))
            {
                // A requester never gets filled in as technician; null is returned instead.
                if("Requester".equalsIgnoreCase(serviceDeskUtil.getUserType(workFlowExecutionIO.loginUserID)))
                {
                    return null;
                }
                else if(ServiceDeskUtil.getInstance().getSystemUser().equals(workFlowExecutionIO.workFlowInvokerUserID) && !workFlowExecutionIO.workFlowInvokerUserID.equals(workFlowExecutionIO.loginUserID))
                {
                    return workFlowExecutionIO.loginUserID;
                }
                else
                {
                    return PlaceHolderUtil.autoFill(dollarVariable, field, workFlowExecutionIO.entityOperation);
                }
            }
            else if (field.getName().equals(WorkFlowConfig.getEntityDefaultConf(module).get().getRequester_field_name()) && PlaceHolder.SYSTEM_USER == PlaceHolderUtil.getHolder(dollarVariable))
            {
                return PlaceHolderUtil.autoFill(dollarVariable, field, workFlowExecutionIO.entityOperation);
            }
        }
        // Dollar variables that are not valid for this field come back unchanged.
        return dollarVariable;
    }

    public static boolean isRuleEntity(Entity entity)
    {
        return isChildEntity(entity, Entity.getByName("wfrule"));
    }

    public static boolean isFlowBuilderEntity(Entity entity)
    {
        return isChildEntity(entity, Entity.getByName("flow_builder"));
    }

    public static boolean isActionEntity(Entity entity)
    {
        return isChildEntity(entity, Entity.getByName("wfaction"));
    }

    public static String getEventName(Long eventID) throws Exception
    {
        if(eventID!=null)
        {
            APIHandler handler = Entity.getByName("wfevent").getHandlerInstance();
            EntityBeanObject eob = ((PreDefaultEntityHandler)handler).getPartialData(eventID);
            // Returns null when the event is not found or has no name.
            if(eob!= null && eob.has("name") && !(eob.isNull("name")))
            {
                return eob.getString("name");
            }
        }
        return null;
    }

    public static HashMap setInternalEventInTransientObject( EntityInternalEvent entityInternalEvent)
    {
        return setInternalEventInTransientObject(entityInternalEvent,null);
    }

    public static HashMap setInternalEventInTransientObject( EntityInternalEvent entityInternalEvent, HashMap transientObjectMap)
    {
        WorkFlowTransientObject wfTransObj = null;
        // A null map is replaced with a new one. An existing transient object is reused, so its
        // other state is kept.
        if(transientObjectMap == null)
        {
            transientObjectMap = new HashMap();
        }
        if(transientObjectMap.containsKey("WORKFLOW_TRANSIENT_OBJECT"))
        {
            wfTransObj= (WorkFlowTransientObject) transientObjectMap.get("WORKFLOW_TRANSIENT_OBJECT");
        }
        else
        {
            wfTransObj= new WorkFlowTransientObject();
        }
        // Wrapping in Optional lets a null event clear an earlier one.
        wfTransObj.entityInternalEvent = Optional.ofNullable(entityInternalEvent);
        transientObjectMap.put("WORKFLOW_TRANSIENT_OBJECT",wfTransObj);
        return transientObjectMap;
    }

    public static ArrayList<String> getEventNamesAsList(JSONArray events) throws Exception
    {
        ArrayList<String> eventNames = new ArrayList<>();
        if(events != null)
        for (int i=0; i<events.length(); i++) {
            if (events.getJSONObject(i) != null) {
                JSONObject eventObj = events.getJSONObject(i);
                String eventName=null;
                // Uses the name when present and non-null. Otherwise the name is fetched by event
                // id, and getLong throws if "id" is missing.
                eventName = (eventObj.has("name") && !(eventObj.isNull("name"))) ? eventObj.getString("name") :WorkFlowRuleUtil.getEventName(eventObj.getLong("id"));
                eventNames.add(eventName);
            }
        }
        return eventNames;
    }

    public void validateEvents(ArrayList<String> eventNames, WFRuleBean currentBean) throws SDPAPIException {
        if(currentBean.isUserGivenField("execute_on_first_match")){
            // execute_on_first_match is allowed only when "edited" is among the events, compared
            // case-insensitively. Otherwise error 4001 is thrown.
            if(!eventNames.stream().anyMatch(given -> ("edited").equalsIgnoreCase(given))){
                throw new SDPAPIException(4001,"execute_on_first_match");
            }
        }
    }

    public Long getCriteriaLimit() throws Exception {
        // A configured value that is not numeric throws NumberFormatException.
        Object val = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Rules", "RulesCriteriaLimit");
        if(val != null){
            return Long.valueOf(val.toString());
        }
        // Used when "RulesCriteriaLimit" is not configured.
        return 50L; //default values
    }

    public void invokeWorkFlow(final WorkFlowConfig.WorkFlowType workFlowType, final WorkFlowConfig.WorkFlowInvocationType flowType,final EntityBeanObject newBean, final EntityBeanObject oldBean, final EntityOperation entityOperation, final EntityInternalEvent entityInternalEvent) throws Exception
    {
        // The three trailing arguments are passed as null.
        invokeWorkFlow(workFlowType,flowType,newBean,oldBean,entityOperation,entityInternalEvent,null, null,null);
    }

	public void invokeWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType,
			EntityBeanObject newBean, EntityBeanObject oldBean, EntityOperation entityOperation,
			EntityInternalEvent entityInternalEvent, String convenienceOperationName,String convenienceOperationParams, HashMap transientObjectMap) throws Exception {
		// Records whether this call pushed the API request, so the outer finally removes only a
		// request it created and leaves a caller's request in place.
		boolean isAPIRequestSetToContext = false;
		try {
			WF_LOGGER.log("invokeWorkflow() called for Module {0}, Workflow : {1}, operation : {2}",new Object[]{module,workFlowType,entityOperation});
			Optional<WorkFlowConfig> workFlowConfig = WorkFlowConfig.getEntityDefaultConf(module);
			if (workFlowConfig.isPresent()) {
				Optional<WorkFlowConfig> entityWorkFlowConfigOpt = WorkFlowConfig.getWorkflowConf(module,
						workFlowType);
				if (entityWorkFlowConfigOpt.isPresent()) {
					WorkFlowConfig entityWorkFlowConfig = entityWorkFlowConfigOpt.get();
					// An existing request in the context is reused as is; only a newly pushed one
					// gets the operation and convenience operation set here.
					APIRequest apiRequest = APIContext.getAPIRequest();
					if (apiRequest == null) {
						isAPIRequestSetToContext = createAndPushNewAPIRequestToAPIContext(
								Entity.getByName(newBean.getEntityOrRelationName()), newBean);
						apiRequest = APIContext.getAPIRequest();
						apiRequest.operation = entityOperation;
						if(convenienceOperationName!=null){
							apiRequest.convenienceOperationName=convenienceOperationName;
							if(convenienceOperationParams!=null){
								apiRequest.convenienceOperationParam=convenienceOperationParams;
							}
						}
					}
					WF_LOGGER.logOperationInfo();
					// Keys are stored by their toString(), so two distinct keys with equal string
					// forms overwrite each other.
					if (transientObjectMap != null && !transientObjectMap.isEmpty()) {
						Set mapKeySet = transientObjectMap.keySet();
						for (Object mapKey : mapKeySet) {
							apiRequest.setTransientValue(mapKey.toString(), transientObjectMap.get(mapKey));
						}
					}
					WorkFlowTransientObject wfTransientObj = getWorkFlowTransientObjFromAPIRequest(apiRequest);
					wfTransientObj.setIsWorkflowContext(true);
					// Cleared in the outer finally when the request belongs to the caller; a
					// pushed request is dropped entirely instead.
					wfTransientObj.fetchValueForWorkFlow = Optional.of(Boolean.TRUE);
					try {
						WorkFlowExecutionIO workFlowExecutionIO = getWorkFlowExecutionIO(workFlowType, flowType,
								apiRequest, entityWorkFlowConfig, entityInternalEvent, newBean, oldBean);
						// A null result means events are required for this config but none
						// matched, so no workflow runs.
						if(workFlowExecutionIO != null) {
							//Clone the object before invoking the workflow to get the diff generated by workflow
							EntityBeanObject clonedBean = (EntityBeanObject) ((EntityBeanObject)workFlowExecutionIO.bindings.getNewEntityObject()).clone();
							try {
								Class workFlowExecutorClass = entityWorkFlowConfig.getWorkFlowExecutorClass();
								Constructor<WorkFlowExecutor> WorkFlowExecutorConstructor = workFlowExecutorClass.getConstructor(WorkFlowExecutionIO.class);
								WorkFlowExecutor workFlowExecutor = WorkFlowExecutorConstructor.newInstance(workFlowExecutionIO);
								workFlowExecutor = modifyWorkFlowExecutor(workFlowExecutor,workFlowExecutionIO);
								// An invocation type without a case here runs nothing.
								switch (flowType) {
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

								}
							}finally {
								// Runs even if the executor throws, so queued sequential actions
								// are still scheduled; emptying the queue afterwards keeps them
								// from being scheduled twice.
								workFlowExecutionIO.sequentialActionQueue.ifPresent(batchedActions->{
									WorkFlowRuleUtil wfRuleUtil= WorkFlowRuleUtil.getInstance(module).get();
									wfRuleUtil.scheduleSequentialActionExecution(workFlowExecutionIO,batchedActions,workFlowExecutionIO.getWorkFlowOperationInfo().get().
											getAppliedWorkFlowOperationListAsJSONArray());
									workFlowExecutionIO.sequentialActionQueue=Optional.empty();
								});
							}
							WorkFlowTransientObject workFlowTransObj = getWorkFlowTransientObjFromAPIRequest(apiRequest);
							workFlowTransObj.currentWorkFlowOperationInfo = workFlowExecutionIO
									.getWorkFlowOperationInfo().get();
							// The diff against the pre-run clone records the field changes the
							// pre-DB workflow made.
							if (flowType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB && clonedBean != null) {
								//Populate the diff object generated by PreDBRule
								EntityBeanObject modifiedBean = (EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject();
								workFlowTransObj.currentWorkFlowOperationInfo.addDifferingValuesForAppliedWorkFlow(workFlowType,EntityBeanUtil.getDiff(clonedBean, modifiedBean));
							}
							
							// History is handled only after execution, so it sees the final
							// operation info.
							if (workFlowExecutionIO.getWorkFlowHistory().isPresent()) {
								workFlowExecutionIO.getWorkFlowHistory().get().handleHistoryForWorkFlow(
										workFlowExecutionIO, workFlowExecutionIO.getWorkFlowOperationInfo().get());
								workFlowExecutionIO.getWorkFlowHistory().get().persistAccumulatedHistoryEntries(workFlowExecutionIO);
							}						
						}
					} finally {
						// Resets the workflow-context flag even when execution or history handling
						// fails.
						wfTransientObj.setIsWorkflowContext(false);
					}
				} else {
					WF_LOGGER.log("WorkFlowConfig object not found for " + workFlowType.getWorkFlowName());
				}
			} else {
				WF_LOGGER.log("Entity conf is not present");
			}
		} catch (SDPAPIException sdpAPIException) {
			throw sdpAPIException;
		} catch (WorkFlowException wfe) {
			if (wfe.hasExceptionToBeThrown() && wfe.getException().get() instanceof SDPAPIException) {
				throw (SDPAPIException) wfe.getException().get();
			} else {
				WF_LOGGER.logSevere("Exception occurred while executing Post DB workflows", wfe);
				wfe.getException()
						.ifPresent(detail -> WF_LOGGER.logSevere("Post DB workflows exception details : ", detail));
			}
		} catch (Exception exp) {
			WF_LOGGER.logSevere("Exception occurred while executing Post DB workflows", exp);
		} finally {
			// Pops only a request this call pushed; for a caller's request only the per-invocation
			// fetch flag is cleared.
			if(isAPIRequestSetToContext) {
				APIContext.removeAPIRequest();
			}
			else {
				getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).fetchValueForWorkFlow = Optional.empty();
			}
		}
	}

	/**
	 * Builds the bindings, events, operation info and history for one run. Returns null when
	 * events are required but none apply, before the transient object is touched. At least one of
	 * newBean and oldBean must be non-null.
	 */
	public WorkFlowExecutionIO getWorkFlowExecutionIO(WorkFlowConfig.WorkFlowType workFlowType,
			WorkFlowConfig.WorkFlowInvocationType flowType, APIRequest apiRequest,
			WorkFlowConfig entityWorkFlowConfig, EntityInternalEvent entityInternalEvent, EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception {
		WorkFlowExecutionIO workFlowExecutionIO = null;
		WorkFlowTransientObject workFlowTransObj = getWorkFlowTransientObjFromAPIRequest(apiRequest);
		EntityDOHolder bindings = null;
		if(newBean == null) {
			newBean = (EntityBeanObject) oldBean.clone();
		}
		// POST_DB gets a copy so workflow edits cannot change the already-saved bean; other types
		// bind the caller's bean directly, so pre-DB edits reach the save.
		EntityBeanObject newEntityBeanObject = (flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB)
				? (EntityBeanObject) newBean.clone()
				: newBean;
		// With no old bean, old is a copy of new, so the two compare equal and no field appears
		// changed.
		EntityBeanObject oldEntityBeanObject = (oldBean != null) ? oldBean
				: (EntityBeanObject) newBean.clone();

		bindings = (EntityDOHolder) entityWorkFlowConfig.getEntityHolderClass()
				.getConstructor(new Class[] { Entity.class, JSONObject.class, JSONObject.class })
				.newInstance(new Object[] { Entity.getByName(newBean.getEntityOrRelationName()),oldEntityBeanObject, newEntityBeanObject });

		Optional<List<WorkFlowEvent>> workflowEvents=Optional.empty();
		if (entityWorkFlowConfig.isWorkflowEventsRequired()) {
			workflowEvents=getWorkFlowEvents(workFlowType,flowType,apiRequest,entityWorkFlowConfig,bindings,Optional.ofNullable(entityInternalEvent));
		}
		// The event check comes before storing the bindings, so a skipped run leaves the transient
		// object's holder and operation info unchanged.
		if(entityWorkFlowConfig.isWorkflowEventsRequired()) {
			if(!workflowEvents.isPresent()) {
				return null;
			}
		}
		workFlowTransObj.entityDOHolder = bindings;
		WorkFlowOperationInfo workFlowOperationInfo = new WorkFlowOperationInfo(((EntityBeanObject) bindings.getNewEntityObject()).getId(),
				newBean.getEntityOrRelationName(), apiRequest.operation,
				Optional.ofNullable(entityInternalEvent), workFlowTransObj.workFlowOperationInfoChain);

		if(apiRequest.convenienceOperationName!=null){
			workFlowOperationInfo.setAPIConvenienceOperation(apiRequest.convenienceOperationName,apiRequest.convenienceOperationParam);
		}
		
		workFlowTransObj.currentWorkFlowOperationInfo = workFlowOperationInfo;
		workFlowExecutionIO = new WorkFlowExecutionIO(module, flowType, bindings, entityWorkFlowConfig);
		workFlowExecutionIO.setCurrentWorkFlowEvents(workflowEvents);
		workFlowExecutionIO.setWorkFlowOperationInfo(workFlowOperationInfo);
		workFlowExecutionIO.setWorkFlowHistory(getWorkFlowHistoryObject(workFlowType, flowType, entityWorkFlowConfig));
		// History is persisted after the DB write, or for trash operations even before it.
		workFlowExecutionIO.persistHistory = (flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB)	|| apiRequest.isTrashOperation();
		return workFlowExecutionIO;
	}

	/**
	 * One history object per request. It is created on first use and reused by later invocations.
	 * If the config names no history class, the result stays empty.
	 */
	protected Optional<WorkFlowHistory> getWorkFlowHistoryObject(WorkFlowConfig.WorkFlowType workFlowType,
			WorkFlowConfig.WorkFlowInvocationType flowType, WorkFlowConfig entityWorkFlowConfig) throws Exception {
		WorkFlowTransientObject workFlowTransObj = getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if (!workFlowTransObj.workFlowHistory.isPresent()) {
			Class<WorkFlowHistory> workFlowHistoryClass = entityWorkFlowConfig.getWorkFlowHistoryClass();
			if (workFlowHistoryClass != null) {
				WorkFlowHistory wfHistoryObj = workFlowHistoryClass.newInstance();
				workFlowTransObj.workFlowHistory = Optional.of(wfHistoryObj);
				return Optional.of(wfHistoryObj);
			}
		}
		return workFlowTransObj.workFlowHistory;
	}

	/**
	 * With no event factory the result is empty, which, where events are required, makes the
	 * caller skip the workflow.
	 */
	protected Optional<List<WorkFlowEvent>> getWorkFlowEvents(WorkFlowConfig.WorkFlowType workFlowType,WorkFlowConfig.WorkFlowInvocationType flowType,APIRequest apiRequest, WorkFlowConfig entityWorkFlowConfig,
			EntityDOHolder bindings, Optional<EntityInternalEvent> entityInternalEvent) throws Exception {
		WorkFlowEventFactory workFlowEventFactory = getWorkFlowEventFactory();
		if (workFlowEventFactory != null) {
			return workFlowEventFactory.getDefaultWorkFlowEventsForOperation(bindings,apiRequest.operation, apiRequest.convenienceOperationName,workFlowType, entityInternalEvent,Optional.empty());	
		}
		return Optional.empty();
	}

	/**
	 * Extension point for subclasses to wrap or replace the executor; the default returns it
	 * unchanged.
	 */
	protected WorkFlowExecutor modifyWorkFlowExecutor(WorkFlowExecutor workFlowExecutor,WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
		return workFlowExecutor;
	}

	/**
	 * Returns the sub-rule IDs of an action in the sub-rules' ORDERID order, filtered on the
	 * action's subaction_type. Returns an empty list when nothing matches.
	 */
	public static ArrayList<Long> getActionSubRuleIDs(Long actionID, String subActionType) throws Exception
	{
		ArrayList<Long> subRuleIDs = new ArrayList<Long>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFActionSubRule"));
		selectQuery.addSelectColumn(Column.getColumn("WFActionSubRule", "*"));
		Join join = new Join("WFActionSubRule", "WFAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"},1);
		selectQuery.addJoin(join);
		Join join1 = new Join("WFActionSubRule", "WFRule", new String[]{"SUBRULEID"}, new String[]{"RULEID"},1);
		selectQuery.addJoin(join1);
		Criteria actionRuleCrit = new Criteria(Column.getColumn("WFActionSubRule", "ACTIONID"), actionID, 0);
		actionRuleCrit.and(new Criteria(Column.getColumn("WFAction", "subaction_type"), subActionType, 2));
		selectQuery.setCriteria(actionRuleCrit);
		SortColumn column = new SortColumn(Column.getColumn("WFRule", "ORDERID"), true);
		selectQuery.addSortColumn(column);	
		DataObject dob = DataAccessUtil.getInstance().get(selectQuery);
		if(dob != null && dob.containsTable("WFActionSubRule")) {
			Iterator itr=dob.getRows("WFActionSubRule");
			while (itr.hasNext())
			{
				Row r = (Row)itr.next();
				Long ruleId = (Long)r.getLong("SUBRULEID");
				subRuleIDs.add(ruleId);
			}
		}
		return subRuleIDs;
	}

	/**
	 * Returns null when the ID is not a sub-rule or has no row.
	 */
	public static String getSubRuleType(Long subRuleID) throws Exception  {
		String rule_type = null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFRule"));
		selectQuery.addSelectColumn(Column.getColumn("WFRule", "*"));
		Criteria subRuleCrit = new Criteria(Column.getColumn("WFRule", "RULEID"), subRuleID, 0);
		subRuleCrit.and(new Criteria(Column.getColumn("WFRule", "is_subrule" ), Boolean.TRUE, 0));
		selectQuery.setCriteria(subRuleCrit);
		DataObject dob = DataAccessUtil.getInstance().get(selectQuery);
		if(dob != null && dob.containsTable("WFRule")) {
			rule_type = (String)dob.getFirstRow("WFRule").getString("RULE_TYPE");
		}
		return rule_type;
	}

	/**
	 * Falls back to wfactionsubrule when the module has no config for the rule type. SIMPLE_TIMERS
	 * always maps to wfactionsubrule, even if a config exists.
	 */
	public Entity getSubRuleEntity(String ruleType) {
		Entity subRuleEntity = Entity.getByName("wfactionsubrule");
		Optional<WorkFlowConfig> wfconf = getWorkFlowConfig(module,ruleType);
		if(wfconf.isPresent()) {
			subRuleEntity=wfconf.get().getRuleEntity();
		}
		if(ruleType.equalsIgnoreCase("SIMPLE_TIMERS")) {
			subRuleEntity = Entity.getByName("wfactionsubrule");
		}
		return subRuleEntity;
	}

	/**
	 * Only SUB_RULES actions contribute. Each array entry must be a WFActionBean, or the cast
	 * fails.
	 */
	public static ArrayList<Long> getSubRuleIDsToDelete(JSONArray actions) throws  Exception{
		
		ArrayList<Long> subRuleIDSToDelete = new ArrayList<Long>();
		for(int i=0; i<actions.length();i++) {
			WFActionBean actionBean = (WFActionBean)actions.getJSONObject(i);
			ArrayList<Long> subRuleIds = null;
			if (WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType())== WorkFlowConfig.ActionType.SUB_RULES) {
				subRuleIds = getActionSubRuleIDs(actionBean.getId(), actionBean.getSubActionType());
				subRuleIDSToDelete.addAll(subRuleIds);
			}
		}
		return subRuleIDSToDelete;
		
	}

	/**
	 * Order matters. Mapped action IDs are collected first, module-specific dependents are removed
	 * next, then the actions, and the rules last.
	 */
	public void deleteSubRules(ArrayList<Long> subRuleIDs) throws  Exception{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFRule_Action_Map"));
		selectQuery.addSelectColumn(Column.getColumn("WFRule_Action_Map", "*"));
		Criteria subRuleCrit = new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), subRuleIDs.toArray(new Long[0]), 8);
		selectQuery.setCriteria(subRuleCrit);
		DataObject dob = DataAccessUtil.getInstance().get(selectQuery);
		ArrayList<Long> actionIds = new ArrayList<Long>();
		if(dob != null && dob.containsTable("WFRule_Action_Map")) {
			Iterator itr=dob.getRows("WFRule_Action_Map");
			while (itr.hasNext())
			{
				Row r = (Row)itr.next();
				Long actionId = (Long)r.getLong("ACTIONID");
				actionIds.add(actionId);
			}
		}
		deleteDependentActions(actionIds);
		// Reusable actions may be shared with other rules, so only non-reusable ones are deleted.
		Criteria actionCrit = new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionIds.toArray(new Long[0]), 8).and(new Criteria(Column.getColumn("WFAction", "IS_REUSABLE" ), Boolean.FALSE, 0));;
		DataAccessUtil.getInstance().delete(actionCrit);
		Criteria ruleCrit = new Criteria(Column.getColumn("WFRule", "RULEID"), subRuleIDs.toArray(new Long[0]), 8);
		DataAccessUtil.getInstance().delete(ruleCrit);
	}

	/**
	 * Extension point for modules; the default removes nothing.
	 */
	public void deleteDependentActions(List<Long> actionIds) {
		//module specific logic for dependant case cases
	}

    /**
     * Helpers for workflow rules: loading action attributes, running sub-rule API calls, keeping timer
     * schedules in step with their entity, and turning stored criteria values into display form.
     */

	/**
	 * Searches for the actionIds from the input param and returns a hashmap which
	 * contains the action attributes needed for workflow execution.
	 * 
	 * @param ids
	 *            - actionIds list
	 * @return hashmap which contains actionType, subActionType and moduleId keys for
	 *         the actions.
	 * @throws Exception
	 *             - Any exception occurred during action search operation.
	 */
	public HashMap<Long, WFActionBean> getActionAttributes(ArrayList<Long> ids, Entity actionEntity) throws Exception {

		// No ids and no matching rows both give null, not an empty map, so callers must check for
		// null.
		if (ids == null || ids.isEmpty()) {
			return null;
		}

		String tableName = actionEntity.getIdentifierField().getTableName();
		String columnName = actionEntity.getIdentifierField().getColumnName();

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));

		Criteria actionIdsCrit = new Criteria(Column.getColumn(tableName, columnName), ids.toArray(new Long[0]),
				8);

		selectQuery.setCriteria(actionIdsCrit);

		DataObject dob = DataAccessUtil.getInstance().get(selectQuery);

		if (dob == null || !dob.containsTable(tableName)) {
			return null;
		}

		Iterator itr = dob.getRows(tableName);
		HashMap<Long, WFActionBean> actionMap = new HashMap<>();
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			// The cast holds only if actionEntity builds WFActionBean objects.
			WFActionBean actionBean = (WFActionBean) EntityBeanObject.getNewBeanObject(actionEntity);
			Long actionId = (Long) row.getLong(columnName);
			actionBean.setId(actionId);

			Field actionTypeField = EntityFields.getFieldByName(actionEntity, "type");
			String actionType = (String) row.getString(actionTypeField.getColumnName());
			actionBean.setActionType(actionType);

			Field subActionTypeField = EntityFields.getFieldByName(actionEntity, "sub_type");
			String subActionType = (String) row.getString(subActionTypeField.getColumnName());
			actionBean.setSubActionType(subActionType);

			Field moduleField = EntityFields.getFieldByName(actionEntity, "module");
			Long moduleId = (Long) row.getLong(moduleField.getColumnName());
			actionBean.setModuleId(moduleId);

			// Keyed by action id, so each stored action appears once even if an id is repeated in
			// the input.
			actionMap.put((Long) actionId, actionBean);
		}

		return actionMap;
	}

	public JSONArray invokeSubRulesOperation(ArrayList<InternalAPICallDetail.CRUDAPICallBuilder> apiBuilderList)
			throws Exception {

		if (apiBuilderList == null || apiBuilderList.isEmpty()) {
			return null;
		}

		JSONArray subRulesProcessed = new JSONArray();
		// The index i is kept when writing, so each output sits at its builder's position. A null
		// builder leaves JSONObject.NULL in its slot, e.g. builders [a, null, b] give [outA, null,
		// outB].
		for (int i = 0; i < apiBuilderList.size(); i++) {
			InternalAPICallDetail.CRUDAPICallBuilder builder = apiBuilderList.get(i);
			if (builder != null) {
				InternalAPICallDetail.InternalAPICallResult result = (InternalAPICallDetail.InternalAPICallResult) builder
						.buildAndInvoke();
				subRulesProcessed.put(i, result.getOutputData());
				// Stops at the first failed call. Calls already made are not undone here, and the
				// partial results are not returned.
				if (!result.isAPICallSuccessfull()) {
					// Only the first message of the failed request goes into the exception.
					JSONObject errJSONObject = ((EntityMessages) result.getApiRequest().er.getMessages().get(0))
							.getMessagesJSON(result.getApiRequest().operation, false);
					throw new SDPAPIException(4001, "sub_rules", errJSONObject);
				}
			}
		}

		return subRulesProcessed;
	}

	/**
	 * Checks whether any of the given actions, having the given IS_REUSABLE value,
	 * is mapped to a rule other than the given one.
	 * 
	 * @param actionIds
	 *            - list of action ids
	 * @param ruleId
	 *            - rule whose mappings are excluded, if not null
	 * @param reusable
	 *            - IS_REUSABLE value of the actions to match
	 * @return true if such a mapping exists, false otherwise
	 * @throws Exception
	 *             Any exception occurred during search operation
	 */
	public static boolean checkIfActionsAreUsed(ArrayList<Long> actionIds, Long ruleId, boolean reusable)
			throws Exception {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFRule_Action_Map"));
		selectQuery.addSelectColumn(Column.getColumn("WFRule_Action_Map", "*"));
		selectQuery.addSelectColumn(Column.getColumn("WFAction", "IS_REUSABLE"));
		selectQuery.addSelectColumn(Column.getColumn("WFAction", "ACTIONID"));

		Join join = new Join("WFRule_Action_Map", "WFAction", new String[] { "ACTIONID" }, new String[] { "ACTIONID" },
				1);

		selectQuery.addJoin(join);
		// actionIds must not be null.
		Criteria actionCrit = new Criteria(Column.getColumn("WFRule_Action_Map", "ACTIONID"), actionIds.toArray(new Long[0]),
				8);

		// With a null ruleId, mappings of every rule are considered.
		if (ruleId != null) {
			actionCrit = actionCrit.and(new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), ruleId, 1));
		}

		actionCrit = actionCrit.and(new Criteria(Column.getColumn("WFAction", "IS_REUSABLE"), Boolean.valueOf(reusable), 0));
		
		selectQuery.setCriteria(actionCrit);

		DataObject dob = (DataObject) DataAccessUtil.getInstance().get(selectQuery);

		// Any matching mapping row makes the answer true.
		if (dob != null && dob.containsTable("WFRule_Action_Map")) {
			return true;
		}

		return false;
	}

	/**
	 * Fetches the scheduled timers of the entity instance and validates each of them again.
	 */
	public void validateAndModifyTimerAutomatically(WorkFlowExecutionIO workFlowExecutionIO) throws Exception{
		// Deliberately the base entity name, not the module field; all timer lookups below use it.
		String module = workFlowExecutionIO.baseEntityName;
		if(!WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).isPresent()){
			return;
		}

		EntityDOHolder bindings = workFlowExecutionIO.bindings;
		Long entityID = ((EntityBeanObject) bindings.getNewEntityObject()).getId();

		TimerActionConfig timerConfig = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(module,
				WorkFlowConfig.ActionType.TIMER).get();
		String entityTimerScheduleTable = timerConfig.getTableForTimerScheduleMapping();

		SelectQuery timerScheduleSelectQuery = new SelectQueryImpl(Table.getTable("TimerSchedule"));
		Field scheduleTimerField = EntityFields.getFieldByName(Entity.getByName(module),
				"scheduled_timers");
		// Links each schedule to the entity's mapping table through the scheduled_timers column.
		Join rule_actionMapJoin = new Join("TimerSchedule", entityTimerScheduleTable,
				new String[] { "SCHEDULE_ID" }, new String[] { scheduleTimerField.getColumnName() }, 2);
		timerScheduleSelectQuery.addJoin(rule_actionMapJoin);
		timerScheduleSelectQuery.addSelectColumn(Column.getColumn("TimerSchedule", "*"));

		Criteria scheduleCrit = new Criteria(Column.getColumn(entityTimerScheduleTable,
				timerConfig.getEntityColumnForTimerScheduleMapping()), entityID, 0);

		timerScheduleSelectQuery.setCriteria(scheduleCrit);

		RelationalAPI.getInstance().getSelectSQL(timerScheduleSelectQuery);
		DataObject timerSchedulerDO = DataAccessUtil.getInstance().get(timerScheduleSelectQuery);

		if (timerSchedulerDO == null || !timerSchedulerDO.containsTable("TimerSchedule")) {
			return;
		}

		Iterator rowsIterator = timerSchedulerDO.getRows("TimerSchedule");
		getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		while (rowsIterator.hasNext()) {
			Row timerScheduleRow = (Row) rowsIterator.next();
			WorkFlowConfig.WorkFlowType.getValueForId(timerScheduleRow.getInt("WORKFLOW_TYPE"));
			timerScheduleRow.getLong("TIMER_ID");
			// modifyWorkFlowExecutionIOForTimerAction overwrites workFlowType for each row. The
			// finally restores it, so a later timer or the caller never sees the previous timer's
			// type, even when fire throws.
			WorkFlowConfig.WorkFlowType oldWorkFlowType = workFlowExecutionIO.workFlowType;
			try {
				modifyWorkFlowExecutionIOForTimerAction(workFlowExecutionIO, timerSchedulerDO, timerScheduleRow);
				TimerActionDispatcher.TimerExecutionDetail timerExecutionDetail =  new TimerActionDispatcher.TimerExecutionDetail(module).setScheduleDetails(timerScheduleRow).setValidateTimerAsType();
				timerExecutionDetail.fire(workFlowExecutionIO);
			} finally {
				workFlowExecutionIO.workFlowType = oldWorkFlowType;
			}
		}
		// History is collected across all timers and persisted once, after the loop.
		if(workFlowExecutionIO.getWorkFlowHistory().isPresent()){
			((WorkFlowHistory) workFlowExecutionIO.getWorkFlowHistory().get()).persistAccumulatedHistoryEntries(workFlowExecutionIO);
		}
	}

	protected WorkFlowExecutionIO modifyWorkFlowExecutionIOForTimerAction(WorkFlowExecutionIO workFlowExecutionIO, DataObject timerSchedulerDO, Row timerScheduleRow) {
		// The workflow type comes from the schedule row, not from the current execution.
		workFlowExecutionIO.workFlowType = WorkFlowConfig.WorkFlowType.getValueForId(timerScheduleRow.getInt("WORKFLOW_TYPE"));
		// INPUTJSON must hold a JSON object or this throws. When the key is present, the operation
		// info must be present too, or get() throws.
		JSONObject inputJSON = new JSONObject(timerScheduleRow.getString("INPUTJSON"));
		if (inputJSON.has("workFlowAdditionalInfo")) {
			((WorkFlowOperationInfo) workFlowExecutionIO.getWorkFlowOperationInfo().get()).setWorkFlowAdditionalInfo(inputJSON.optJSONObject("workFlowAdditionalInfo"));
		}
		return workFlowExecutionIO;
	}

	/**
	 * Takes the entity id from the bindings' new entity object.
	 */
	public void markScheduledEntityTimersAsTrashed(WorkFlowExecutionIO workFlowExecutionIO, EntityDOHolder bindings, boolean isTrashed) {
		markScheduledEntityTimersAsTrashed(workFlowExecutionIO.baseEntityName, ((EntityBeanObject) bindings.getNewEntityObject()).getId(), isTrashed);
	}

	/**
	 * Update the IS_ENTITY_TRASHED column of the TimerSchedule table for the records that has the corresponding id of the instance of ENTITY which is moved to Trash/Restored from trash.
	 */
	public void markScheduledEntityTimersAsTrashed(String module, Long entityID, boolean isTrashed){
		if(!WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).isPresent()){
			return;
		}
		// Failures are only logged. The caller cannot tell whether the flags were updated.
		try{
			WF_LOGGER.logFine("{0} id - {1} Is trashed - {2}. Updating the timer schedule table", new Object[]{module, entityID, Boolean.valueOf(isTrashed)});
			TimerActionConfig timerConfig = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(module,
					WorkFlowConfig.ActionType.TIMER).get();
			String entityTimerScheduleTable = timerConfig.getTableForTimerScheduleMapping();
			UpdateQueryImpl timerScheduleUpdateQuery = new UpdateQueryImpl("TimerSchedule");
			timerScheduleUpdateQuery.setUpdateColumn("IS_ENTITY_TRASHED", isTrashed);

			SelectQuery subQuery = new SelectQueryImpl(Table.getTable(entityTimerScheduleTable));
			Field scheduleTimerField = EntityFields.getFieldByName(Entity.getByName(module),
					"scheduled_timers");
			subQuery.addSelectColumn(Column.getColumn(entityTimerScheduleTable, scheduleTimerField.getColumnName()));
			subQuery.setCriteria(new Criteria(Column.getColumn(entityTimerScheduleTable,
					timerConfig.getEntityColumnForTimerScheduleMapping()), entityID, 0));
			// The subquery goes through MDHSettings before use, so any criteria it adds narrow
			// which schedules get updated.
			MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);

			// Updates every TimerSchedule row whose SCHEDULE_ID appears in the entity's mapping
			// rows, so all timers of that entity change in one statement.
			Column derColumn = new DerivedColumn(scheduleTimerField.getColumnName(), subQuery);
			Criteria updateCrit = new Criteria(
					Column.getColumn("TimerSchedule", "SCHEDULE_ID"), derColumn, 8);
			timerScheduleUpdateQuery.setCriteria(updateCrit);
			DataAccessUtil.getInstance().update(timerScheduleUpdateQuery);
		}catch (Exception e){
			WF_LOGGER.logSevere("Exception occurred while setting is_entity_trashed in timer schedule", e);
		}
	}

	public boolean isTrashedInstance(EntityDOHolder bindings) throws Exception{
		return ((PreDefaultEntityHandler) bindings.getEntity().getHandlerInstance()).isTrashedInstance((EntityBeanObject) bindings.getNewEntityObject());
	}

	/**
	 * Workflow types are tried before action types, so a string that names both resolves as a
	 * workflow type.
	 */
	public static Optional<WorkFlowConfig> getWorkFlowConfig(String module, String ruleType){
		if(ruleType == null || module == null){
			return Optional.empty();
		}
		if(WorkFlowConfig.WorkFlowType.getValueForString(ruleType) != null){
			return WorkFlowConfig.getWorkflowConf(module,
					WorkFlowConfig.WorkFlowType.getValueForString(ruleType));
		}
		else if(WorkFlowConfig.ActionType.getValueForString(ruleType) != null){
			Optional<WorkFlowConfig.ActionConfig> acConf = WorkFlowConfig.ActionConfig.getActionConf(
					module, WorkFlowConfig.ActionType.getValueForString(ruleType));
			// Rewrapped because Optional<ActionConfig> is not an Optional<WorkFlowConfig>, even
			// though ActionConfig is a WorkFlowConfig.
			return acConf.isPresent() ? Optional.of(acConf.get()): Optional.empty();
		}
		return Optional.empty();
	}

	/**
	 * Needs a timer config for the module field; get() throws NoSuchElementException when there is
	 * none.
	 */
	public SelectQuery getTimerScheduleBaseQuery() throws Exception{
		TimerActionConfig timerConfig = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(module,
				WorkFlowConfig.ActionType.TIMER).get();
		String entityTimerScheduleTable = timerConfig.getTableForTimerScheduleMapping();
		SelectQuery timerScheduleSelectQuery = new SelectQueryImpl(Table.getTable("TimerSchedule"));
		Field scheduleTimerField = EntityFields.getFieldByName(Entity.getByName(module),
				"scheduled_timers");
		Join rule_actionMapJoin = new Join("TimerSchedule", entityTimerScheduleTable,
				new String[] { "SCHEDULE_ID" }, new String[] { scheduleTimerField.getColumnName() }, 2);
		timerScheduleSelectQuery.addJoin(rule_actionMapJoin);
		timerScheduleSelectQuery.addSelectColumn(Column.getColumn("TimerSchedule", "SCHEDULE_ID"));
		timerScheduleSelectQuery.addSelectColumn(Column.getColumn("TimerSchedule", "MODULE_ID"));
		timerScheduleSelectQuery.addSelectColumn(Column.getColumn("TimerSchedule", "HELPDESKID"));
		timerScheduleSelectQuery.addSelectColumn(Column.getColumn(entityTimerScheduleTable, "*"));
		return timerScheduleSelectQuery;
	}

	/**
	 * Returns null, JSONObject.NULL, "${" placeholders and values it cannot resolve unchanged.
	 * Other placeholders become an {id, name} object, and plain values become the field's display
	 * value.
	 */
	protected Object getTransformedValueInCriteria(Field field, String inputFieldName, Object valueObj, Entity module, Entity ruleModule) throws Exception {
		if (valueObj == null || JSONObject.NULL.equals(valueObj)) {
			return valueObj;
		}

		// handle place holders in criteria. If it is value placeholder then there is no display value so send the value itself as display value
		if(String.valueOf(valueObj).startsWith("$(")){
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", String.valueOf(valueObj));
			jsonObject.put("name", PlaceHolderUtil.getI18NValueForPlaceHolders(removeParenthesis(String.valueOf(valueObj))));
			return jsonObject;
		}
		// spl handling for date time fields holding a value placeholder
		else if(field != null && (field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME)
				&& String.valueOf(valueObj).startsWith("{") && (new JSONObject(String.valueOf(valueObj)).has("id") && String.valueOf((new JSONObject(String.valueOf(valueObj))).get("id")).startsWith("$("))){
			JSONObject jsonObject = new JSONObject(String.valueOf(valueObj));
			if(!jsonObject.has("name") || jsonObject.get("name") == null){
				jsonObject.put("name", PlaceHolderUtil.getI18NValueForPlaceHolders(removeParenthesis(String.valueOf(jsonObject.get("id")))));
			}
			return jsonObject;
		}
		// values starting with ${ are standalone system placeholders and are returned as they are
		else if(field != null && !String.valueOf(valueObj).startsWith("${")){
			field.getEntity().getTransformer();
			Object newVal = null;
			Object InputObject = valueObj;
			if (field.getRefEntity() == null) {
				if(field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME){
					// Accepts a JSON object with a "value" key or a bare number, e.g.
					// "{\"value\":5}" and "5" both become 5L. Anything else makes the parse throw.
					InputObject =  String.valueOf(valueObj).startsWith("{") ? new JSONObject(String.valueOf(valueObj)).getLong("value") : Long.parseLong(String.valueOf(valueObj));
					newVal = getDisplayValueForRule(field, inputFieldName, InputObject);
					return newVal;
				}
				newVal = getDisplayValueForRule(field, inputFieldName, InputObject);
				return newVal;
			} else {
				Long referEntityId;
				// opt returns null for a missing id, and String.valueOf turns that into "null",
				// which the check below treats like an empty id.
				String referEntityIdStr = String.valueOf(valueObj).startsWith("{") ? String.valueOf((new JSONObject(String.valueOf(valueObj))).opt("id")) : String.valueOf(valueObj);
				WFRuleTransientObject wfRuleTransientObject = getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
				if (wfRuleTransientObject != null) {
					// The flag is set before the display lookup so it applies to that lookup.
					wfRuleTransientObject.setInvokedFromWorkFlowForTransformValue(true);
				}
				if( String.valueOf(referEntityIdStr).startsWith("$(")){
					// Recursing with the bare placeholder string lands in the first branch.
					return getTransformedValueInCriteria(field, inputFieldName,referEntityIdStr,module,ruleModule);
				}	else if (!("null".equals(referEntityIdStr) || "".equals(referEntityIdStr) || "(Removed)".equalsIgnoreCase(referEntityIdStr))) {
					referEntityId = Long.parseLong(referEntityIdStr);
					// Collection fields take an array, and the single result is unwrapped again
					// below.
					InputObject = field.isCollection() ? new JSONArray().put(referEntityId) : referEntityId;
					newVal = getDisplayValueForRule(field, inputFieldName, InputObject);
					newVal = newVal instanceof JSONArray ? ((JSONArray) newVal).get(0) : newVal;
					return newVal;
				} else if("(Removed)".equalsIgnoreCase(referEntityIdStr) && String.valueOf(valueObj).startsWith("{")){
					JSONObject removedJSONVal = new JSONObject(String.valueOf(valueObj));
					removedJSONVal.put("name",
							"(" + SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField") + ")");
					return removedJSONVal;
				}
			}
		}

		return valueObj;
	}

	public void transformCriteria(JSONObject criteria, Entity module, Entity ruleModule) throws Exception {
		if (criteria == null || JSONObject.NULL.equals(criteria)) {
			return;
		}
		WorkFlowRuleUtil ruleUtil = null;
		String fieldString = criteria.getString("field");
		String tempString = fieldString;
		String tempModule = this.module;
		// walk up to the parent entity while the field path starts with a reference to it
		while(true){
			String[] fields = tempString.split("\\.",2);
			Field tempField = APIFrameworkUtil.getFieldForXPath(Entity.getByName(tempModule), fields[0]);
			Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(tempModule);
			if(entityConfig.isPresent() && entityConfig.get().getParentEntity() != null && tempField != null && tempField.getRefEntity() != null && tempField.getRefEntity().getName().equals(entityConfig.get().getParentEntity())){
				tempString = fields[1];
				tempModule = entityConfig.get().getParentEntity();
			}else{
				break;
			}
		}
		// Uses the parent module's own util when one exists, so subclass overrides for that module
		// apply. Otherwise this instance is used.
		ruleUtil = tempModule.equals(this.module) ? this : getInstance(tempModule).orElse(this);
		ruleUtil.transformCriteria(criteria,tempString, Entity.getByName(tempModule), ruleModule);
	}

	protected void transformCriteria(JSONObject criteria, String fieldString, Entity module, Entity ruleModule) throws Exception {
		// A null field still lets placeholders be transformed; other values stay as they are.
		Field field = getField(removeParenthesis(fieldString), module, ruleModule);
		// When both keys are present, "values" wins and "value" is left untouched.
		if (criteria.has("values")) {
			JSONArray values = criteria.getJSONArray("values");
			JSONArray newValues = new JSONArray();
			// Builds a new array in the same order and replaces the old one.
			for (int i = 0; i < values.length(); i++) {
				Object value = values.get(i);
				Object  newVal = getTransformedValueInCriteria(field, fieldString, value, module, ruleModule);
				newValues.put(newVal);
			}
			criteria.put("values", newValues);
		} else if (criteria.has("value")) {
			Object value = criteria.get("value");
			Object newVal = getTransformedValueInCriteria(field, fieldString, value, module, ruleModule);
			criteria.put("value", newVal);
		}
	}

	public void transformRuleCriteria(JSONObject criteria, Entity fieldEntity, Entity ruleModuleEntity) throws Exception{
		if (criteria == null || JSONObject.NULL.equals(criteria)) {
			return;
		}
		transformCriteria(criteria, fieldEntity, ruleModuleEntity);
		// Each node is transformed before its children, and the recursion is as deep as the
		// nesting.
		if (criteria.has("children")) { // handling nested criteria
			JSONArray nestedCriteria = criteria.getJSONArray("children");

			for (int j = 0; j < nestedCriteria.length(); j++) {
				JSONObject criterion = nestedCriteria.getJSONObject(j);
				transformRuleCriteria(criterion, fieldEntity, ruleModuleEntity);
			}
		}

	}

	/**
	 * Strips a leading "$(" or "${" and the trailing closing character from the variable name.
	 */
	public static String removeParenthesis(String vname) {
		// Removes the two-character prefix and whatever the last character is. For example,
		// "$(due_by)" becomes "due_by" and "${a.b}" becomes "a.b". Names without either prefix are
		// returned unchanged.
		if (vname.startsWith("$(")) {
			vname = vname.substring(vname.indexOf("$(") + 2, vname.length() - 1);
		} else if (vname.startsWith("${")) {
			vname = vname.substring(vname.indexOf("${") + 2, vname.length() - 1);
		}
		return vname;
	}

	public Optional<HashMap> getSLADetails(EntityBeanObject bean, WorkFlowExecutionIO workFlowExecutionIO)
			throws Exception {
		return Optional.empty();
	}

	/**
	 * This method is to check whether the entity is equal to parent or descends from it
	 */
	public static boolean isChildEntity(Entity entity, Entity parent) {

		// Walks up the parent chain by name until a name matches or there is no parent. A null
		// entity or null parent gives false.
		if (entity != null && parent != null && parent.getName().equals(entity.getName())) {
			return true;
		} else if (entity != null && entity.getParentEntityName() != null && parent != null) {
			return isChildEntity(Entity.getByName(entity.getParentEntityName()), parent);
		}
		return false;
	}

	/**
	 * Checks whether the entity is a rule, flow builder, timer or timer stage entity,
	 * for which meta details can be given.
	 */
	public static boolean isValidEntityForMetaDetails(Entity entity) {
		return isRuleEntity(entity) || isFlowBuilderEntity(entity) || isChildEntity(entity, Entity.getByName("timer")) || isChildEntity(entity,Entity.getByName("timer_stage"));
	}

	/**
	 * THis Method validates the field name based on the meta
	 */
	public boolean validateFieldBasedOnMeta(String currentName, String fieldName, Entity fieldEntity, JSONObject fieldMeta,
	                                        boolean fieldExist) {
		// Walks the dotted path, growing a prefix one segment at a time until it matches a meta
		// key. For "a.b.c" it tries "a", then "a.b", then "a.b.c". Returns false if no prefix
		// leads to a full match.
		String[] tokens = currentName.split("\\.");
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < tokens.length; i++) {
			token.append(tokens[i]);
			if (fieldMeta.has(token.toString())) {
				if (i == tokens.length - 1) {
					if (fieldExist) {
						// The full name is checked against the entity only when fieldExist is set.
						// Otherwise a meta match alone is enough.
						return validateFieldFromEntity(fieldName, fieldEntity);
					}
					return true;
				} else {
					// A matched prefix whose meta has nested "fields" hands the remaining segments
					// to the nested meta. For "a.b.c" matched at "a", it recurses with "b.c".
					JSONObject subMeta = fieldMeta.getJSONObject(token.toString());
					if (subMeta.has("fields") && subMeta.getJSONObject("fields") != null) {
						StringBuilder newToken = new StringBuilder();
						for(int j=i+1;j<tokens.length;j++) {
							newToken.append(j==tokens.length-1? tokens[j] : tokens[j]+".");
						}
						return validateFieldBasedOnMeta(newToken.toString(), fieldName, fieldEntity,subMeta.getJSONObject("fields"),fieldExist);
					} else if (i == tokens.length - 2) {
						Field field = APIFrameworkUtil.getFieldForXPath(fieldEntity, fieldName);
						if (field != null) {
							if (field.isIdentifier()) {
								return true;
							}
							// The separator is added here because continue skips the one at the
							// end of the loop.
							token.append(".");
							continue;
						} else {
							return false;
						}
					}
				}
			}
			token.append(".");
		}
		return false;
	}

	public boolean isTicketInRunningStatus(EntityDOHolder bindings) {
		return true;
	}

	/** Get related workflow count for corresponding rule ID */
	public JSONObject getRelatedWorkflowCountForPrePostRules(Long ruleID,String module,String type) throws Exception {
		JSONObject related_workflow_count = new JSONObject();
		Long count = 0L;
		SelectQuery query = getTimerToRuleMapQuery(ruleID,module,type);
		// Each count is fetched separately. Either failure is logged and surfaces as
		// SDPAPIException 4004, so no partial result is returned.
		try {
			count = DButilities.getInstance().executeAndGetCountFromDB(query,1);
		} catch(Exception e) {
			WF_LOGGER.logSevere("Exception occurred while execute and get count from DB for timer action.",e);
			throw new SDPAPIException(4004);
		}
		related_workflow_count.put("timer_action", count);

		count = 0L;
		query = getWorkflowToRuleMapQuery(ruleID,module,type);
		try {
			count = DButilities.getInstance().executeAndGetCountFromDB(query,1);
		} catch(Exception e) {
			WF_LOGGER.logSevere("Exception occurred while execute and get count from DB for workflow.",e);
			throw new SDPAPIException(4004);
		}
		related_workflow_count.put("workflow", count);
		
		return related_workflow_count;
	}

	protected SelectQuery getTimerToRuleMapQuery(Long ruleID,String module,String type) throws Exception {
		// Any type other than "pre_rules" selects the after-rule map table.
		String ruleMapTable = type.equals("pre_rules") ? "TimerStageDuringRuleMap" : "TimerStageAfterRuleMap";
		SelectQuery query = new SelectQueryImpl(Table.getTable(ruleMapTable));
		
		Join actionMap = new Join(ruleMapTable,"WFRule",new String[]{"RULEID"},new String[]{"RULEID"},2);
		query.addJoin(actionMap);
		
		Criteria criteria = new Criteria(Column.getColumn("WFRule","RULE_TYPE"),type,0);
		criteria = criteria.and(new Criteria(Column.getColumn("WFRule","IS_SUBRULE"),false,0));
		criteria = criteria.and(new Criteria(Column.getColumn("WFRule","RULEID"),ruleID,0));
		query.setCriteria(criteria);
		// Counts distinct map rows that tie the given non-sub rule of this type to timer stages.
		query.addSelectColumn(Column.getColumn(ruleMapTable, "MAPID").distinct().count());
		
		return query;
	}

	protected SelectQuery getWorkflowToRuleMapQuery(Long ruleID,String module,String type) throws Exception {
		String ruleMapTable = type.equals("pre_rules") ? "Transition_PreRule" : "Transition_PostRule";
		SelectQuery query = new SelectQueryImpl(Table.getTable(ruleMapTable));
		
		Join actionMap = new Join(ruleMapTable,"WFRule",new String[]{"RULEID"},new String[]{"RULEID"},2);
		query.addJoin(actionMap);
		
		Criteria criteria = new Criteria(Column.getColumn("WFRule","RULE_TYPE"),type,0);
		criteria = criteria.and(new Criteria(Column.getColumn("WFRule","IS_SUBRULE"),false,0));
		criteria = criteria.and(new Criteria(Column.getColumn("WFRule","RULEID"),ruleID,0));
		query.setCriteria(criteria);
		// Counts distinct transition mappings for the given non-sub rule of this type.
		query.addSelectColumn(Column.getColumn(ruleMapTable, "ID").distinct().count());
		
		return query;
	}

	public static ListResponse getAssociatedWorkflows(Long ruleID,String module,String ruleType, String workflowType, ListInfo listInfo) throws Exception {
		int listLength = 0;
		boolean hasMoreRows = false;
		// One row more than requested is fetched so the caller can tell whether another page
		// exists. With a row count of 10 the range asks for 11 rows.
		Range range = new Range(listInfo.getStartIndex(), listInfo.getRowCount() + 1);
		SelectQuery query = null;
		
		/** Timer Action when workflowType is timer_action */
		if (workflowType.equals("timer_action")) { 
				
			String ruleMapTable = ruleType.equals("pre_rules") ? "TimerStageDuringRuleMap" : "TimerStageAfterRuleMap";
			query = new SelectQueryImpl(Table.getTable("TimerAction"));
			
			Join stageJoin = new Join("TimerAction","TimerStages",new String[]{"TIMERID"},new String[]{"TIMERID"},2);
			query.addJoin(stageJoin);
						
			Join ruleMapTableJoin = new Join("TimerStages",ruleMapTable,new String[]{"ID"},new String[]{"STAGEID"},2);
			query.addJoin(ruleMapTableJoin);
			
			Join ruleTableJoin = new Join(ruleMapTable,"WFRule",new String[]{"RULEID"},new String[]{"RULEID"},1);
			query.addJoin(ruleTableJoin);
		} 
		/** Workflow Action when workflowType is workflow */
		else if (workflowType.equals("workflow")) {
			
			// Any rule type other than "pre_rules" uses the post-rule transition table.
			String ruleMapTable = ruleType.equals("pre_rules") ? "Transition_PreRule" : "Transition_PostRule";
			query = new SelectQueryImpl(Table.getTable("Flow_Builder"));
			
			Join flowStatementConnectorJoin = new Join("Flow_Builder","Flow_Statement_Connector",new String[]{"ID"},new String[]{"WORKFLOWID"},2);
			query.addJoin(flowStatementConnectorJoin);
			
			Join statementConnectorToTransitionJoin = new Join("Flow_Statement_Connector","Transition",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},2);
			query.addJoin(statementConnectorToTransitionJoin);
			
			Join ruleMapTableJoin = new Join("Transition",ruleMapTable,new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},2);
			query.addJoin(ruleMapTableJoin);
			
			Join ruleTableJoin = new Join(ruleMapTable,"WFRule",new String[]{"RULEID"},new String[]{"RULEID"},1);
			query.addJoin(ruleTableJoin);
		}
			
		Criteria criteria = new Criteria(Column.getColumn("WFRule","RULE_TYPE"),ruleType,0);
		criteria = criteria.and(new Criteria(Column.getColumn("WFRule","IS_SUBRULE"),false,0));
		criteria = criteria.and(new Criteria(Column.getColumn("WFRule","RULEID"),ruleID,0));
		query.setCriteria(criteria);
		
		List<SortColumn> sortColumnList = new ArrayList<SortColumn>();
		
		if (workflowType.equals("timer_action")) {
			query.addSelectColumn(Column.getColumn("TimerAction","*"));
			query.addSelectColumn(Column.getColumn("TimerStages","*"));
			SortColumn timerSortColumn = new SortColumn(Column.getColumn("TimerAction","CREATEDTIME"), true);
			// Timer results are ordered by timer creation time and then by stage number.
			SortColumn timerStageSortColumn = new SortColumn(Column.getColumn("TimerStages","STAGE_NO"), true);
			sortColumnList.add(timerSortColumn);
			sortColumnList.add(timerStageSortColumn);
		} else if (workflowType.equals("workflow")) {
			
			query.addSelectColumn(Column.getColumn("Flow_Builder","ID"));
			query.addSelectColumn(Column.getColumn("Flow_Builder","CREATEDTIME"));
			query.addSelectColumn(Column.getColumn("Flow_Builder","NAME"));
			query.addSelectColumn(Column.getColumn("Flow_Builder","DESCRIPTION"));
			
			query.addSelectColumn(Column.getColumn("Flow_Statement_Connector","CONNECTORID"));
			query.addSelectColumn(Column.getColumn("Flow_Statement_Connector","TRANSITIONID"));
			query.addSelectColumn(Column.getColumn("Flow_Statement_Connector","WORKFLOWID"));
			
			query.addSelectColumn(Column.getColumn("Transition","TRANSITIONID"));
			query.addSelectColumn(Column.getColumn("Transition","NAME"));
			
			SortColumn timerSortColumn = new SortColumn(Column.getColumn("Flow_Builder","CREATEDTIME"), true);
			// Workflow results are ordered by workflow creation time and then by transition ID.
			SortColumn timerStageSortColumn = new SortColumn(Column.getColumn("Transition","TRANSITIONID"), true);
			sortColumnList.add(timerSortColumn);
			sortColumnList.add(timerStageSortColumn);
		}
		
		DataAccessUtil.setRangeWithSort(query, range, sortColumnList.toArray(new SortColumn[0]));
		RelationalAPI.getInstance().getSelectSQL(query);
		DataObject workflowDO = DataAccessUtil.getInstance().get(query);
		
		JSONArray workflow_array = new JSONArray();
		
		// The result shape depends on the table that was fetched. The timer branch gives one entry
		// per stage with its timer nested. The workflow branch gives one entry per transition with
		// its workflow nested.
		if (workflowDO.containsTable("TimerStages")) {
			Iterator iter = workflowDO.getRows("TimerStages");
			while(iter.hasNext()) {
				Row row = (Row) iter.next();
				JSONObject stageJSON = new JSONObject();
				stageJSON.put("id",row.get("ID").toString());
				stageJSON.put("name",(String) row.get("NAME"));
				stageJSON.put("stage_number",(Long) row.get("STAGE_NO"));
				
				Criteria timerCrit = new Criteria(Column.getColumn("TimerStages", "TIMERID"), (Long) row.get("TIMERID"), 0);
				// Looks up the matching row inside the already fetched DataObject. No further
				// query runs here.
				Row timerRow = workflowDO.getRow("TimerAction",timerCrit);
				
				JSONObject timerJSON = new JSONObject();
				timerJSON.put("id",timerRow.get("TIMERID").toString());
				timerJSON.put("name",(String) timerRow.get("NAME"));
				timerJSON.put("description",(String) timerRow.get("DESCRIPTION"));
				stageJSON.put("timer", timerJSON);
				workflow_array.put(stageJSON);
			}
		} else if (workflowDO.containsTable("Transition")) {
			Iterator iter = workflowDO.getRows("Transition");
			while(iter.hasNext()) {
				Row transitionRow = (Row) iter.next();
				JSONObject transitionJSON = new JSONObject();
				transitionJSON.put("id",transitionRow.get("TRANSITIONID").toString());
				transitionJSON.put("name",transitionRow.get("NAME"));
				
				Criteria flowStatementConnectorCrit = new Criteria(Column.getColumn("Flow_Statement_Connector", "TRANSITIONID"), (Long) transitionRow.get("TRANSITIONID"), 0);
				// The connector row links the transition to its Flow_Builder row, which supplies
				// the nested workflow details.
				Row flowStatementConnectorRow = workflowDO.getRow("Flow_Statement_Connector",flowStatementConnectorCrit);
				
				Criteria transitionCrit = new Criteria(Column.getColumn("Flow_Builder", "ID"), (Long) flowStatementConnectorRow.get("WORKFLOWID"), 0);
				Row flowBuilderRow = workflowDO.getRow("Flow_Builder",transitionCrit);
				
				JSONObject workflowJSON = new JSONObject();
				workflowJSON.put("id",flowBuilderRow.get("ID").toString());
				workflowJSON.put("name",flowBuilderRow.get("NAME"));
				workflowJSON.put("description",flowBuilderRow.get("DESCRIPTION"));
				
				transitionJSON.put("workflow", workflowJSON);
				workflow_array.put(transitionJSON);
			}
		}
		
		int limit = range.getNumberOfObjects();
		listLength = workflow_array.length();
		// Getting exactly the extra row back means there is another page, so that row is dropped
		// before responding. With a limit of 11, 11 entries are cut to 10 and hasMoreRows becomes
		// true. The count is of stage or transition entries built below.
		if (listLength == limit) {
			hasMoreRows = true;
			workflow_array.remove(listLength - 1);
			listLength -= 1;
		}
		
		EntityMessages messages = new EntityMessages();
		return new ListResponse("associated_workflows", workflow_array, listInfo, messages, listLength, hasMoreRows);
	}

	public JSONArray modifyRuleCriteria(JSONArray ruleCriteria){
		JSONArray critToRet = new JSONArray();
		int ruleLen = ruleCriteria.length();
		for (int i=0;i<ruleLen;i++){
			JSONObject fieldCrit = ruleCriteria.getJSONObject(i);
			critToRet.put(modifyFieldCriteria(fieldCrit, Entity.getByName(module)));
		}
		return critToRet;
	}

	public JSONObject modifyFieldCriteria(JSONObject fieldCrit, Entity entity){
		JSONObject toRet = null;
		try {
			String fieldname = removeParenthesis(fieldCrit.getString("field"));

			Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldname);
			String condition = fieldCrit.getString("condition");
			if (field != null && FieldType.isDate(field.getFieldType())) {
				Long dateInMillis = null;
				Long dateInMillis2 = null;

				if (fieldCrit.opt("values") != null
						&& fieldCrit.opt("values") instanceof JSONArray) {
					JSONArray values = fieldCrit.optJSONArray("values");
					if (values.opt(0) instanceof JSONObject) {
						JSONObject dateValueObject = values.optJSONObject(0);
						if (!JSONObject.NULL.equals(dateValueObject) && dateValueObject.has("id") && dateValueObject.opt("id") != null
								&& dateValueObject.optString("id").startsWith("$(")
								&& dateValueObject.optString("id").endsWith(")")) {
							// Writes into the caller's values array, so fieldCrit itself is
							// changed. Even the catch path returns this modified object.
							values.put(0, dateValueObject.opt("id"));
						}
						// When both "id" and "value" are present, "value" wins because it is
						// written second.
						if (!JSONObject.NULL.equals(dateValueObject) && dateValueObject.has("value") && !dateValueObject.isNull("value")) {
							values.put(0, dateValueObject.opt("value"));
						}
					}

					// optString gives "" for a missing index, so a single-value array leaves
					// dateInMillis2 null. A non-numeric string makes Long.valueOf throw, and the
					// original criteria is returned from the catch.
					if(!values.optString(0).equals("")) {
						dateInMillis =  Long.valueOf(values.optString(0));
					}
					if(!values.optString(1).equals("")) {
						dateInMillis2 =  Long.valueOf(values.optString(1));
					}
				} else {
					if (fieldCrit.opt("value") != null && !fieldCrit.optString("value").equals("")) {
						dateInMillis = Long.valueOf(fieldCrit.optString("value"));
					}
				}
				// Single-date conditions are checked first. The between branch below is reached
				// only when both dates parsed and the condition is a between key.
				if(dateInMillis != null && Arrays.asList("on","not on","after","before","on or after","on or before").contains(condition)) {

					Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
					Long startTime = getDayStartTime(dateInMillis,userId);
					Long endTime = getDayEndTime(dateInMillis,userId);

					JSONObject modifiedCrit = new JSONObject();
					modifiedCrit.put("field", fieldCrit.getString("field"));
					modifiedCrit.put("logical_operator", fieldCrit.getString("logical_operator"));
					modifiedCrit.put("condition",condition);

					// "on" and "not on" become a between or not-between over the whole day. For
					// example, "on" with a value inside a day turns into values [start of day, end
					// of day].
					if(Arrays.asList("on","not on").contains(condition)){
						modifiedCrit.put("condition","on".equals(condition)? Operation.Conditions.BETWEEN.getKey() : Operation.Conditions.NOT_BETWEEN.getKey());
						modifiedCrit.put("values", new JSONArray().put(startTime.toString()).put(endTime.toString()));
					}
					else if(Arrays.asList("after","on or before").contains(condition)) {
						modifiedCrit.put("value", endTime);
					}
					else if(Arrays.asList("before","on or after").contains(condition)) {
						modifiedCrit.put("value", startTime);
					}
					toRet = modifiedCrit;
				}
				else if(dateInMillis != null && dateInMillis2 != null && Arrays.asList(Operation.Conditions.BETWEEN.getKey(),Operation.Conditions.NOT_BETWEEN.getKey()).contains(condition)) {
					Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();

					JSONObject modifiedCrit = new JSONObject();
					modifiedCrit.put("field", fieldCrit.getString("field"));
					modifiedCrit.put("logical_operator", fieldCrit.getString("logical_operator"));
					modifiedCrit.put("condition",condition);
					Long startTime = getDayStartTime(dateInMillis,userId);
					Long endTime = getDayEndTime(dateInMillis2,userId);
					modifiedCrit.put("values", new JSONArray().put(startTime.toString()).put(endTime.toString()));

					toRet = modifiedCrit;
				}
				else {
					// Copies by a JSON round trip so that putting "children" below does not alter
					// the input object.
					toRet = new JSONObject(fieldCrit.toString());
				}
			}
			else {
				toRet = new JSONObject(fieldCrit.toString());
			}

			// Children are rewritten recursively against the same entity as the parent.
			if (fieldCrit.has("children") && fieldCrit.optJSONArray("children") != null)	{
				JSONArray childCrit = fieldCrit.getJSONArray("children");
				JSONArray childrenToRet = new JSONArray();
				int childCritLen = childCrit.length();
				for (int i=0;i<childCritLen;i++){
					childrenToRet.put(modifyFieldCriteria(childCrit.getJSONObject(i), entity));
				}
				toRet.put("children", childrenToRet);
			}


			return toRet;
		}
		catch(Exception e){
			WF_LOGGER.logFiner("Exception occurred in modifyFieldCriteria",e);
		}
		return fieldCrit;
	}

	private static Long getDayStartTime(Long dateInMillis,Long userId){
		// Day boundaries are computed in the JVM default time zone. With HOUR_OF_DAY, MINUTE,
		// SECOND and MILLISECOND set to 0, the result is midnight of the day containing
		// dateInMillis.
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTimeInMillis(dateInMillis);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	private static Long getDayEndTime(Long dateInMillis,Long userId){
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTimeInMillis(dateInMillis);
		// Gives 23:59:59.999 of the same day, the last millisecond before the next midnight.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTimeInMillis();
	}

	/** Gets the row of the entity's identifier table for the given ID, or null if there is none */
	public static Row getEntityBasicDetails(Entity entity, Long entityID) throws Exception {

		// The identifier field gives both the table and the key column, so only that table is
		// queried.
		String tableName = entity.getIdentifierField().getTableName();
		String identifierColumn = entity.getIdentifierField().getColumnName();

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
		Criteria idCrit = new Criteria(Column.getColumn(tableName, identifierColumn), entityID, 0);
		selectQuery.setCriteria(idCrit);
		DataObject dob = DataAccessUtil.getInstance().get(selectQuery);
		// When several rows match, only the first is returned. No match gives null.
		if (dob != null && dob.containsTable(tableName)) {
			return dob.getFirstRow(tableName);
		}
		return null;
	}

	// checks whether user hold a role assigned to WF action
	public Boolean checkActionAuthorization(AuthInfo authInfo, EntityBeanObject actionBean, APIRequest apiRequest)
			throws Exception {
		boolean isAuthorized = false;
		ArrayList<String> actionConfigRoles = new ArrayList<String>();
		getUserRolesForWFActionAuthorization(actionConfigRoles);
		String[] actionConfigRoleArray = actionConfigRoles.toArray(new String[0]);
		// The roles configured for workflow action authorization are collected above and matched
		// against the requesting user.
		if (ServiceDeskUtil.getInstance().isUserContainsRole(actionConfigRoleArray, apiRequest.userId, false)) {
			ArrayList<String> allowedActions = new ArrayList<String>(
					Arrays.asList(new String[] { "sub_rules", "sdp_action", "workflow", "notification",
							"field_update", "custom_function", "timer", "webhook", "approval_action" }));
			// GET is allowed for any holder of a configured role; other operations also need the
			// action type to be in the list. Without a role, isAuthorized stays false and the SDP
			// action checks below are skipped.
			isAuthorized = apiRequest.operation == EntityOperation.GET || allowedActions.contains(actionBean.get("type"));
		}
		// if the action is of type SDP ACTION do validations based on the operation to be performed		
		if (isAuthorized && authInfo != null && !authInfo.isGetList && actionBean != null) {
			WFActionBean actBean = (WFActionBean)actionBean;
			if (WorkFlowConfig.ActionType.SDP_ACTION.getActionAPIName().equals(actBean.getActionType())) {
				JSONObject sdpaction = actBean.getSDPAction();
				String actModuleName = actBean.getModuleName();
				if(actBean.getExtendedModule() != null) {
					// The extended module name replaces the module name only when its "name"
					// resolves to a known Entity.
					actModuleName = actBean.getExtendedModule() != null && Entity.getByName(actBean.getExtendedModule().getString("name"))!=null ? actBean.getExtendedModuleName() : actModuleName;
				}
				// for unknown or retired portals, remote sdp actions are not supported 
				if(!MDHSettings.getInstance().getHelpdeskDetails().containsKey(sdpaction.getLong("applies_to_portal")) || MDHSettings.getInstance().isRetiredHelpdesk(sdpaction.getLong("applies_to_portal"))) {
					throw new SDPAPIException("sdp.action.retired.operation", 4002);
				}
				// A null operation means this operation is not supported for the module on that
				// portal.
				if (getSDPActionOperation(sdpaction.getString("operation"), actModuleName, Long.valueOf(sdpaction.getLong("applies_to_portal"))) == null) {
					throw new SDPAPIException(4002);
				}
			}
		}
		return isAuthorized;
	}

	public HashMap getTransientMapForTimerDuringRulesUpdate(WorkFlowExecutionIO workFlowExecutionIO, EntityDOHolder bindings) {
		return null;
	}

	//check if the current time falls under OH based on site id and group id
	public boolean checkOperationalTime(long givenTime,Long siteId, Long groupId, boolean checkForHoliday) throws Exception{
		// Asset builds always count as operational time.
		if(!ServiceDeskUtil.getInstance().isAssetBuild()){
			return OperationalHourUtil.getInstance().checkOperationalTime(System.currentTimeMillis(),siteId, groupId, checkForHoliday);
		}
		return true;
	}

	public static Field getParentField(String entity, String parentEntity) {
		Field parentField = null;
		if(PARENT_FIELD_MAP.containsKey(Pair.of(entity, parentEntity))) {
			parentField = (Field) PARENT_FIELD_MAP.get(Pair.of(entity, parentEntity));
		} else {
			// findAny takes any matching reference field, so an entity with several fields
			// referring to the same parent may cache any one of them.
			parentField = (Field) EntityFields.getRefEntityFields(Entity.getByName(entity)).stream().filter((field) -> {
				return ((Field) field).getRefEntityName().equals(parentEntity);
			}).findAny().orElse((Field) null);
			if(parentField != null) {
				PARENT_FIELD_MAP.put(Pair.of(entity, parentEntity), parentField);
			}
		}
		return parentField;
	}

	/**
	 * Walks up the configured parent chain one level per call. It returns the first parent when
	 * getImmediateParent is true, and otherwise stops at toEntity. It is empty when the chain ends
	 * before reaching toEntity.
	 */
	public static Optional<Pair<String, EntityBeanObject>> getParentEntityAndBean(String entity, EntityBeanObject bean, String toEntity, Boolean getImmediateParent) {
		Optional<WorkFlowConfig> workFlowConfig = WorkFlowConfig.getEntityDefaultConf(entity);
		if(workFlowConfig.isPresent() && ((WorkFlowConfig)workFlowConfig.get()).getParentEntity() != null) {
			String parentEntity = ((WorkFlowConfig)workFlowConfig.get()).getParentEntity();
			Field parentField = getParentField(entity, parentEntity);
			EntityBeanObject parentBean = (EntityBeanObject) bean.getEntityBeanObject(parentField.getName());
			// getImmediateParent is unboxed here, so callers must pass a non-null value.
			if(parentEntity.equals(toEntity) || getImmediateParent == true) {
				return Optional.of(Pair.of(parentEntity, parentBean));
			}
			// Deeper levels always pass false, so only the first level honours getImmediateParent.
			return getParentEntityAndBean(parentEntity, parentBean, toEntity, false);
		}
		return Optional.empty();
	}

	/**
	 * Fills the parent field's metainfo with the parent entity's fields and sub-entities. Failures
	 * are only logged, leaving metaInfo partly filled.
	 */
	public void getMetaInfoForParentEntity(APIRequest apiRequest, Entity entity, JSONObject metaInfo) {
        if (entity != null) {
            try {
                WorkFlowConfig workFlowConfig = (WorkFlowConfig) (WorkFlowConfig.getEntityDefaultConf(entity.getName())).orElse(null);
                if (workFlowConfig.getParentEntity() != null) {
                    Entity parentEntity = Entity.getByName(workFlowConfig.getParentEntity());
                    Field parentField = getParentField(entity.getName(), parentEntity.getName());
                    if(parentField != null){
						APIHandler handler = parentEntity.getHandlerInstance();
						String url = null;
						NavigationInfo navigationInfo = null;
						if(handler instanceof WorkFlowInstanceHandler)
						{
							url = ((WorkFlowInstanceHandler)handler).getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.METAINFO, null, null);
							if(url != null)
							{
								URIParseResult parseResult = EntityLocator.getURIParseResult( url );
								navigationInfo = parseResult.navigationInfo;
							}
						}
						// The internal call skips authorization; the convenience operation, input
						// JSON, basic-validation flag and client flag are taken from the incoming
						// request.
						InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(parentEntity, null).setConvenienceOperation(apiRequest.convenienceOperationName).setAPIURL(url).setNavInfo(navigationInfo).setInputJSONObject(apiRequest.inputData.getInputJSON()).setSkipAuthorization(true).setSkipBasicValidation(apiRequest.requestPolicy.skipBasicValidation).setFromClient(apiRequest.requestPolicy.fromClient).buildAndInvoke();
						if (result.isAPICallSuccessfull()) {
							JSONObject parent_metaObj = result.getResultJSON().optJSONObject("metainfo");
							// This requires metaInfo to hold "fields" with an entry for the parent
							// field.
							JSONObject parent_field_metaObject = metaInfo.optJSONObject("fields").optJSONObject(parentField.getName());
							// href is dropped because the parent entity's metainfo is embedded
							// inline under this field.
							if(parent_field_metaObject.has("href")){
								parent_field_metaObject.remove("href");
							}
							parent_field_metaObject.put("parent_entity", true);
							// Recursion runs before copying, so the parent's own parent is already
							// nested into parent_metaObj when its fields are copied. Grandparents
							// thus end up nested level by level.
							getMetaInfoForParentEntity(apiRequest, parentEntity, parent_metaObj);
							parent_field_metaObject.put("fields", parent_metaObj.optJSONObject("fields"));
							parent_field_metaObject.put("sub_entities",parent_metaObj.optJSONObject("sub_entities"));
						} else {
							WF_LOGGER.logSevere("Error occurred while invoking an internal API call to get Meta Info for parent Entity.");
						}
					}
				}
            } catch (Exception e) {
                WF_LOGGER.logSevere("Exception occurred while getting metainfo for parent entity", e);
            }
        }
    }

	public EntityOrRelationshipResponse getRefUdfFieldsFromEntity(String module, Predicate predicate) throws Exception
	{
		return getRefUdfFieldsFromEntity(module, predicate, new StringBuilder());
	}

	public EntityOrRelationshipResponse getRefUdfFieldsFromEntity(String module, Predicate predicate, StringBuilder xpath)  throws Exception
	{
		WorkFlowConfig workFlowConfig = (WorkFlowConfig)WorkFlowConfig.getEntityDefaultConf(module).orElse(null);
		
		if(xpath.length() != 0) {
			xpath.append(".");
		}
		
		if(workFlowConfig != null && workFlowConfig.getParentEntity() != null)
		{
			String parentEntityName = getParentEntityFieldName(workFlowConfig, module);
			// Recursion climbs to the top-most entity that has no parent, appending each parent
			// field name to the xpath, so UDFs are always read from that top entity. For example,
			// a module whose parent field is "request", with a holder "h" and field "f", yields
			// "request.h.f".
			return getRefUdfFieldsFromEntity((workFlowConfig.getParentEntity()), predicate, xpath.append(parentEntityName));
		}
		Map<String, Field> refUdfMap = AdditionalFieldUtil.getDynamicFields(Entity.getByName(module), predicate);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("refer_udf_fields");
		List<Field> sortedFields = refUdfMap.values().stream()
		          .sorted(Comparator.comparing(field -> field.getDisplayKey())).collect(Collectors.toList());
		er.setData(new JSONObject[0]);
		for(Field field : sortedFields)
		{
			StringBuilder finalXpath = new StringBuilder();
			finalXpath.append(xpath);
			finalXpath.append(getUdfHolderName(field));
			// A separator is added whenever anything precedes the field name. A top-level field
			// without a holder yields just its name.
			if(finalXpath.length() > 0)
			{
				finalXpath.append(".");
			}
			finalXpath.append(field.getName());
			JSONObject fieldJson = new JSONObject();
			fieldJson.put("name", field.getDisplayKey());
			fieldJson.put("value", finalXpath.toString());
			// Requires every field returned by getDynamicFields to be a DynamicField.
			fieldJson.put("description",((DynamicField)field).getDescription());
			fieldJson.put("module_name",SDModuleUtil.getModuleDetails(module).getDisplayValue());
			er.setData(fieldJson);
		}
		return er;
	}

	/**
	 * Returns an empty string when there is no holder, so nothing is added to the path for it.
	 */
	public static String getUdfHolderName(Field field)
	{
		Field udfHolder = ((DynamicField)field).getUdfHolder();
		if(udfHolder == null)
		{
			return "";
		}
		return udfHolder.getName();
	}

	/**
	 * Returns the first reference field pointing to the configured parent, or an empty string when
	 * none does.
	 */
	public String getParentEntityFieldName(WorkFlowConfig workFlowConfig, String module)
	{
		String parentEntityName = "";
		List<Field> entityFields = EntityFields.getRefEntityFields(Entity.getByName(module));
		for (Field field : entityFields) {
			if (field.getRefEntityName().equals(workFlowConfig.getParentEntity())) {
				return field.getName();
			}
		}
		return parentEntityName;
	}

	/**
	 * Loads the full parent record as the system user and merges it into the partial nested bean,
	 * then repeats for each ancestor. Failures are only logged.
	 */
	public void populateParentBean(Entity entity, EntityBeanObject newBean) {
		try {
			WorkFlowConfig workFlowConfig = (WorkFlowConfig) (WorkFlowConfig.getEntityDefaultConf(entity.getName())).orElse(null);
			if (workFlowConfig.getParentEntity() != null) {
				Entity parentEntity = Entity.getByName(workFlowConfig.getParentEntity());
				Field parentField = getParentField(entity.getName(), parentEntity.getName());
				EntityBeanObject partialParentBean = (EntityBeanObject) newBean.getEntityBeanObject(parentField.getName());
				APIHandler handler = parentEntity.getHandlerInstance();
				String url = null;
				NavigationInfo navigationInfo = null;
				if (handler instanceof WorkFlowInstanceHandler) {
					url = ((WorkFlowInstanceHandler) handler).getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.GET, partialParentBean, null);
					if (url != null) {
						URIParseResult parseResult = EntityLocator.getURIParseResult(url);
						navigationInfo = parseResult.navigationInfo;
					}
				}
				// The partial bean's id identifies the parent record to fetch.
				InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(parentEntity, partialParentBean.getId()).setSkipAuthorization(true).setAPIURL(url).setNavInfo(navigationInfo).setSkipBasicValidation(true).setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke();
				if (result.isAPICallSuccessfull()) {
					EntityBeanObject parentBean = (EntityBeanObject) result.getOutputData();
					partialParentBean.merge(parentBean);
					// The flags are cleared after the merge so the nested bean is treated as fully
					// loaded.
					partialParentBean.setNotFilled(false);
					partialParentBean.setPartialObject(false);
					// Re-reads the nested bean from newBean so the next level works on the merged
					// object.
					populateParentBean(parentEntity, (EntityBeanObject) newBean.getEntityBeanObject(parentField.getName()));
				} else {
					WF_LOGGER.logSevere("Error occurred while invoking an internal API call to populate the parent bean.");
				}
			}
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception occurred while populating parent entity bean.", e);
		}
	}

	/**
	 * Order is direct users, then placeholders, org roles and user reference UDFs, each TO before
	 * CC. The process methods catch per item, so one bad item does not stop the rest. An exception
	 * outside them skips all later steps.
	 */
	public final void getNotificationAddress(WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, EntityDOHolder bindings, WorkFlowExecutionIO workFlowExecutionIO) {
		try {
			List userIds = notificationActionDetail.getToUserList();
			if (userIds != null && !userIds.isEmpty()) {
				// TO and CC users are both recorded under "notify_users".
				addToResolvedUserList(workFlowExecutionIO, notificationActionDetail, "notify_users", userIds);
				appendUserAddress(userIds, notificationActionDetail.getNotificationMode(), notificationActionDetail, WorkFlowNotificationActionDispatcher.NotificationAddressType.TO);
			}
			userIds = notificationActionDetail.getCcUserList();
			if (userIds != null && !userIds.isEmpty()) {
				addToResolvedUserList(workFlowExecutionIO, notificationActionDetail, "notify_users", userIds);
				appendUserAddress(userIds, notificationActionDetail.getNotificationMode(), notificationActionDetail, WorkFlowNotificationActionDispatcher.NotificationAddressType.CC);
			}
			processNotificationPlaceHolders(notificationActionDetail, bindings, notificationActionDetail.getToPlaceHolderList(), WorkFlowNotificationActionDispatcher.NotificationAddressType.TO, workFlowExecutionIO);
			processNotificationPlaceHolders(notificationActionDetail, bindings, notificationActionDetail.getCcPlaceHolderList(), WorkFlowNotificationActionDispatcher.NotificationAddressType.CC, workFlowExecutionIO);
			processNotificationOrgRoles(notificationActionDetail, bindings, notificationActionDetail.getToOrgRolesList(), WorkFlowNotificationActionDispatcher.NotificationAddressType.TO, workFlowExecutionIO);
			processNotificationOrgRoles(notificationActionDetail, bindings, notificationActionDetail.getCcOrgRolesList(), WorkFlowNotificationActionDispatcher.NotificationAddressType.CC, workFlowExecutionIO);
			processNotificationUserRefUdf(notificationActionDetail, bindings, notificationActionDetail.getToUserRefUdfList(), WorkFlowNotificationActionDispatcher.NotificationAddressType.TO, workFlowExecutionIO);
			processNotificationUserRefUdf(notificationActionDetail, bindings, notificationActionDetail.getCcUserRefUdfList(), WorkFlowNotificationActionDispatcher.NotificationAddressType.CC, workFlowExecutionIO);
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception occurred while getting Notification Address for action dispatcher.", e);
		}
	}

	private void processNotificationPlaceHolders(WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, EntityDOHolder entityDOHolder, List placeHolders, WorkFlowNotificationActionDispatcher.NotificationAddressType notifyAddressType, WorkFlowExecutionIO workFlowExecutionIO) {
		List userIDs = null;
		for (Object placeHolderID : placeHolders) {
			try {
				userIDs = getPlaceHoldersAddress((Long) placeHolderID, (EntityBeanObject)entityDOHolder.getNewEntityObject(), notificationActionDetail, notifyAddressType, workFlowExecutionIO);
				if (userIDs != null && !userIDs.isEmpty()) {
					addToResolvedUserList(workFlowExecutionIO, notificationActionDetail, "notify_placeholders", userIDs);
					appendUserAddress(userIDs, notificationActionDetail.getNotificationMode(), notificationActionDetail, notifyAddressType);
				} else {
					// An empty or null resolution is recorded as unresolved under the placeholder
					// id.
					addToUnResolvedUserList(workFlowExecutionIO, notificationActionDetail, "notify_placeholders", placeHolderID);
				}
			} catch (Exception exception) {
				WF_LOGGER.logSevere("Exception occurred while processing notification place holders.", exception);
			}

		}
	}

	private void processNotificationOrgRoles(WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, EntityDOHolder entityDOHolder, List orgRoles, WorkFlowNotificationActionDispatcher.NotificationAddressType notifyAddressType, WorkFlowExecutionIO workFlowExecutionIO) {
		List userIDs = null;
		for (Object orgRole : orgRoles) {
			try {
				userIDs = getUserIdsForOrgRole((Long) orgRole, entityDOHolder, notificationActionDetail, notifyAddressType, workFlowExecutionIO);
				if (userIDs != null && !userIDs.isEmpty()) {
					addToResolvedUserList(workFlowExecutionIO, notificationActionDetail, "notify_org_roles", userIDs);
					appendUserAddress(userIDs, notificationActionDetail.getNotificationMode(), notificationActionDetail, notifyAddressType);
				} else {
					addToUnResolvedUserList(workFlowExecutionIO, notificationActionDetail, "notify_org_roles", orgRole);
				}
			} catch (Exception exception) {
				WF_LOGGER.logSevere("Exception occurred while processing notification org roles.", exception);
			}
		}
	}

	private void processNotificationUserRefUdf(WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, EntityDOHolder entityDOHolder, List xpaths, WorkFlowNotificationActionDispatcher.NotificationAddressType notifyAddressType, WorkFlowExecutionIO workFlowExecutionIO) {
		for (Object xpath : xpaths) {
			try {
				// A set drops duplicate ids coming from multi-user fields.
				HashSet<Long> userIDs = new HashSet();
				// the xpath may be given as a JSON object (or its text) holding the actual xpath under "id"
				try {
					if (!(xpath instanceof JSONObject)) {
						xpath = new JSONObject(xpath.toString());
					}
					xpath = ((JSONObject) xpath).get("id");
				} catch (Exception ex) {
				}
				BaseType fieldValue = entityDOHolder.getValue(new Variable((String) xpath));
				// A multi-valued field yields BaseType[] of user JSON objects, a single-valued one
				// a single JSON object. Each needs an "id", and a null value counts as no users.
				if (fieldValue.getValue() instanceof BaseType[]) {
					BaseType[] usersList = (BaseType[]) fieldValue.getValue();
					for (BaseType user : usersList) {
						userIDs.add(((JSONObject) user.getValue()).getLong("id"));
					}
				} else {
					if (fieldValue.getValue() != null) {
						userIDs.add(((JSONObject) fieldValue.getValue()).getLong("id"));
					}
				}
				if (!userIDs.isEmpty()) {
					addToResolvedUserList(workFlowExecutionIO, notificationActionDetail, "notify_user_ref_udf", userIDs);
					appendUserAddress(new ArrayList(userIDs), notificationActionDetail.getNotificationMode(), notificationActionDetail, notifyAddressType);
				} else {
					// When parsing succeeded, the extracted id rather than the original entry is
					// recorded.
					addToUnResolvedUserList(workFlowExecutionIO, notificationActionDetail, "notify_user_ref_udf", xpath);
				}
			} catch (Exception ex) {
				WF_LOGGER.logSevere("Exception occurred while processing notification user ref UDF.", ex);
			}
		}
	}

    /**
     * Appends user contact addresses to the existing TO or CC address of the notification,
     * separated by commas. Null ids, users without contact info and blank values are skipped.
     */
    public void appendUserAddress(List<Long> userIds, WorkFlowConfig.NotificationModeType mode, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionOutput, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType) throws Exception {
        String address = "";
        switch (addressType)
        {
            case TO:
                address = notificationActionOutput.getToAddress();
                break;
            case CC:
                address = notificationActionOutput.getCcAddress();
                break;
        }
        for (Long userId : userIds) {
            if (userId == null) {
                continue;
            }
            // Keeps the concatenation below from producing "null,..." when the notification had no
            // address yet.
            address = address == null ? "" : address;
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
            if (userDO.containsTable("AaaUserContactInfo")) {
                Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
                if (contID != null) {
                    if (mode == WorkFlowConfig.NotificationModeType.E_MAIL) {
                        String temp = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                        if (temp != null && !(temp.trim().equals(""))) {
                            if (address.trim().equals("")) {
                                address = temp;
                            } else {
                                address += "," + temp;
                            }
                        }
                    } else if (mode == WorkFlowConfig.NotificationModeType.SMS) {
                        String temp = (String) userDO.getFirstValue("SDUser", "SMSMAILID");
                        // SMS numbers are collected only on a ServiceDesk build. Without that, the
                        // SMS mode adds nothing to the address.
                        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); 
                            // With an SMS gateway, the mobile number replaces SMSMAILID, even when
                            // the mobile is empty. Without a gateway, SMSMAILID is used as it is.
                            if (sdpBridge.isSMSGatewayConfigured()) {
                                temp = (String) userDO.getFirstValue("AaaContactInfo", "MOBILE");
                                if (temp != null && !(temp.equals(""))) {
                                    // Strips parentheses, plus, underscore and hyphen, then all
                                    // whitespace, so "+1 (555) 123-4567" becomes "15551234567".
                                    temp = temp.replaceAll("[()+_-]", "");
                                    temp = temp.replaceAll("\\s", "");
                                }
                            }
                            if (temp != null && !(temp.trim().equals(""))) {
                                if (address.trim().equals("")) {
                                    address = temp;
                                } else {
                                    address += "," + temp;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The address is written back only when non-empty, so a notification without recipients
        // keeps its null or empty address.
        if (address != null && !"".equals(address)) {
            switch (addressType)
            {
                case TO:
                    notificationActionOutput.setToAddress(address);
                    break;
                case CC:
                    notificationActionOutput.setCCAddress(address);
                    break;
            }
        }
    }

    /**
     * Keeps element order; JSONObject and other values are added unchanged.
     */
    public static JSONArray getArrayFromValue(BaseType[] arr) {
        JSONArray toRet = new JSONArray();
        for (int i = 0 ; i < arr.length ; i++) {
            Object val = arr[i].getValue();
            if (val instanceof JSONObject) {
                JSONObject ob = (JSONObject) val;
                toRet.put(ob);
            } else {
                toRet.put(val);
            }
        }
        return toRet;
    }

    /**
     * Skips values that are not JSONObjects or lack the field, so the result can be shorter than
     * arr and indexes need not match.
     */
    public static JSONArray getFieldArrayFromValue(BaseType[] arr, String fieldName) {
        JSONArray toRet = new JSONArray();
        for (int i = 0 ; i < arr.length ; i++) {
            Object val = arr[i].getValue();
            if (val instanceof JSONObject) {
                JSONObject ob = (JSONObject) val;
                if(ob.has(fieldName)) {
                    toRet.put(ob.get(fieldName));
                }
            }
        }
        return toRet;
    }

    /**
     * Returns null unless the first path segment points at the configured parent entity and a util
     * exists for that parent.
     */
    public String getLinkToReplace(String xpath, EntityBeanObject entityBeanObject) {
        // Splits on the first dot only, so "a.b.c" gives "a" and "b.c" and the remainder is
        // resolved by the parent entity's util.
        String[] fields = xpath.split("\\.", 2);
        Field field = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), fields[0]);
        WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(module).get();
        if (field != null && field.getRefEntity() != null && entityConfig != null) {
            if (field.getRefEntity().getName().equals(entityConfig.getParentEntity())) {
                WorkFlowRuleUtil parentUtil = WorkFlowRuleUtil.getInstance(entityConfig.getParentEntity()).orElse(null);
                if (parentUtil != null) {
                    EntityBeanObject parentBean = entityBeanObject.getEntityBeanObject(field);
                    return parentUtil.getLinkToReplace(fields[1], parentBean);
                }
            }
        }
        return null;
    }

    /**
     * Resolves a dollar variable to a URL. Paths into the parent entity are delegated with the
     * remaining segments; otherwise the full variable is appended to this entity's path.
     */
    public String getAttachmentURLForDollarVar(String dollarVar, EntityBeanObject newEntityObject) {
        try {
            String[] fields = dollarVar.split("\\.", 2);
            Field field = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), fields[0]);
            WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(module).get();
            Entity referEntity = field.getRefEntity();
            if (referEntity != null && entityConfig != null && referEntity.getName().equals(entityConfig.getParentEntity())) {
                WorkFlowRuleUtil parentUtil = WorkFlowRuleUtil.getInstance(entityConfig.getParentEntity()).orElse(null);
                if (parentUtil != null) {
                    EntityBeanObject parentBean = newEntityObject.getEntityBeanObject(field);
                    return parentUtil.getAttachmentURLForDollarVar(fields[1], parentBean);
                }
            }

            EntityHandler handlerInstance = (EntityHandler) Entity.getByName(module).getHandlerInstance();
            if (handlerInstance instanceof WorkFlowInstanceHandler) {
                return ((WorkFlowInstanceHandler) handlerInstance).getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.GET, newEntityObject, null) + '/' + dollarVar;
            }
        } catch (SDPAPIException e) {
            WF_LOGGER.logSevere("Exception occurred while getting Attachment URL for Dollar Variable Replacement.", e);
        }

        // Fallback form is entity path, id and variable, e.g. path "p", id 5 and variable "x" give
        // "p/5/x".
        return Entity.getByName(module).getPath() + "/" + newEntityObject.getId() + "/" + dollarVar;
    }

    protected List<Long> getPlaceHoldersAddress(Long placeHolderID, EntityBeanObject bean, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        List<Long> userIds = new ArrayList<>();
        String placeHolderName = serviceDeskUtil.getPlaceHolderName(placeHolderID,"NAME");
        // created_by is read only when the module defines that field; the bean must then carry a
        // created_by object with an id.
        if ("created_by".equals(placeHolderName) && EntityFields.getFieldByName(Entity.getByName(module), "created_by") != null) {
            userIds.add(bean.getJSONObject("created_by").getLong("id"));
        }

        // Recurses through the parent entity, so ids found at every ancestor level are appended.
        // Duplicates are not removed.
        Optional<Pair<String, EntityBeanObject>> entityBeanObjectPair = getParentEntityAndBean(module, bean, null, true);
        if (entityBeanObjectPair.isPresent()) {
            Optional<WorkFlowRuleUtil> workFlowRuleUtil = getInstance(entityBeanObjectPair.get().getLeft());
            if (workFlowRuleUtil.isPresent()) {
                userIds.addAll(workFlowRuleUtil.get().getPlaceHoldersAddress(placeHolderID, entityBeanObjectPair.get().getRight(), notificationActionDetail, addressType, workFlowExecutionIO));
            }
        }

        return userIds;
    }

    /**
     * The notification detail and address type are not used; this overload resolves the same as
     * the three-argument form.
     */
    public List<Long> getUserIdsForOrgRole(Long orgRoleId, EntityDOHolder entityDOHolder, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType , WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        return getUserIdsForOrgRole(orgRoleId, entityDOHolder, workFlowExecutionIO);
    }

    /**
     * Returns at most one user id, because the map gets at most one entry. An empty list means no
     * role holder was found or the module has no workflow config.
     */
    public List<Long> getUserIdsForOrgRole(Long orgRoleId, EntityDOHolder entityDOHolder, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        List<Long> userIds = new ArrayList<>();
        Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(module);
        if(entityConfig.isPresent()) {
            HashMap roleUserMap = new HashMap();
        	 String requester_field = entityConfig.get().getRequester_field_name();
             String site_field = entityConfig.get().getSiteFieldName();
             String group_field = entityConfig.get().getGroupFieldName();
             String department_field = entityConfig.get().getDepartment_field_name();
             String region_field = entityConfig.get().getRegion_field_name();
     	    EntityBeanObject requesterBean = (EntityBeanObject)entityDOHolder.getValue(new Variable(requester_field)).getValue();
     	    // Role id 1 resolves to the requester's department head and 2 to the requester's
     	    // reporting-to user. Both are skipped when the entity has no requester.
     	    if(orgRoleId == 1 && requesterBean != null) {
                Long roleUserID = WorkFlowInternalBridge.getInstance().getUserDepartmentHead(requesterBean.getId());
                if(roleUserID != null ) {
                	roleUserMap.put(orgRoleId, roleUserID);
                }
            }else if(orgRoleId == 2 && requesterBean != null) {
                Long roleUserID = WorkFlowInternalBridge.getInstance().getReportingTo(requesterBean.getId());
                if(roleUserID != null ) {
                	roleUserMap.put(orgRoleId, roleUserID);
                }
            }else {
                JSONObject orgRole = WorkFlowInternalBridge.getInstance().getOrgRoleDetails(orgRoleId);
                String entityType = orgRole.getString("associated_entity");
                JSONArray roleArray = new JSONArray();
                switch(entityType) {
                case "ORG":
              	    roleArray = WorkFlowInternalBridge.getInstance().getAssociationDetails(null, orgRole.getLong("id"), null);
              	    break;
                case "SITE":
              	    EntityBeanObject siteBean = (EntityBeanObject)entityDOHolder.getValue(new Variable(site_field)).getValue();
              	    // A missing site is passed as -1 rather than skipped, so the association
              	    // lookup still runs for site roles.
              	    roleArray = WorkFlowInternalBridge.getInstance().getAssociationDetails(siteBean == null ? -1 : siteBean.getId(), orgRole.getLong("id"), null);
              	    break;
                case "REGION":
                    EntityBeanObject regionBean = (EntityBeanObject)entityDOHolder.getValue(new Variable(region_field)).getValue();
                    // Region, department and group roles need their field to be set. Otherwise the
                    // array stays empty and no user is added, and the same holds for an
                    // unrecognised associated_entity.
                    if(regionBean != null) {
                    	roleArray = WorkFlowInternalBridge.getInstance().getAssociationDetails(regionBean.getId(), orgRole.getLong("id"), null);
                    }
              	    break;
                case "DEPARTMENT":
                    EntityBeanObject departmentBean = (EntityBeanObject)entityDOHolder.getValue(new Variable(department_field)).getValue();
                    if(departmentBean != null) {
                    	roleArray = WorkFlowInternalBridge.getInstance().getAssociationDetails(departmentBean.getId(), orgRole.getLong("id"), null);
                    }
              	    break;
                case "GROUP":
                    EntityBeanObject groupBean = (EntityBeanObject)entityDOHolder.getValue(new Variable(group_field)).getValue();
                    if(groupBean != null) {
                   	    roleArray = WorkFlowInternalBridge.getInstance().getAssociationDetails(groupBean.getId(), orgRole.getLong("id"), null);
              	    }
                	break;
                }
                // Only the first association's user is taken; any further holders of the role are
                // ignored.
                if(roleArray != null && roleArray.length() > 0) {
                	JSONObject roleObj = roleArray.getJSONObject(0);
              	    JSONObject userJSON = roleObj.getJSONObject("user");
              	    roleUserMap.put(orgRole.getLong("id"), userJSON.getLong("id"));
                }
            }
            // The map is keyed by role id, so each role contributes at most one user.
            if(roleUserMap != null && roleUserMap.values().size() >0) {
            	Iterator userIdsIter = roleUserMap.values().iterator();
                while (userIdsIter.hasNext()) {
                    Long userId = (Long) userIdsIter.next();
                    userIds.add(userId);
                }
            }
        }
        return userIds;
    }

    public void modifyNotificationActionDetail(WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, EntityDOHolder entityDOHolder) {
        WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(module).orElse(null);
        if (entityConfig != null && entityConfig.getModify_dollar_variable_for_notification() != null) {
            JSONObject modifyDollarVariable = entityConfig.getModify_dollar_variable_for_notification();
            String subject = notificationActionDetail.getSubject();
            String content = notificationActionDetail.getContent();
            // Plain text replacement, not regex. The key order of a JSONObject is not fixed, so
            // keys that contain one another may be replaced in either order.
            for (String s: modifyDollarVariable.keySet()) {
                subject = subject.replace(s, modifyDollarVariable.getString(s));
                content = content.replace(s, modifyDollarVariable.getString(s));
            }
            notificationActionDetail.setContent(content);
            notificationActionDetail.setSubject(subject);
        }
    }

    /**
     * ORs together the placeholders of this module, cm_base for custom modules, the base workflow
     * entity, and each ancestor's criteria up the parent chain.
     */
    public Criteria getPlaceHolderCriteria() {
        Criteria moduleCrit = new Criteria(Column.getColumn("PlaceHolders", "MODULE"), module, 0, false);

        WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(module).orElse(null);
        Entity moduleEntity = Entity.getByName(module);
        if(moduleEntity instanceof SDModule && ((SDModule) moduleEntity).isCustomModule()){
            moduleCrit = moduleCrit.or(new Criteria(Column.getColumn("PlaceHolders", "MODULE"), "cm_base", 0, false));
        }
        String baseEntity = getBaseWorkFlowEntityName(module);
        if(baseEntity != null && !baseEntity.equals(module)){
            moduleCrit = moduleCrit.or(new Criteria(Column.getColumn("PlaceHolders", "MODULE"), baseEntity, 0, false));
        }
        if (entityConfig != null) {
            if (entityConfig.getParentEntity() != null) {
                WorkFlowRuleUtil parentUtil = getInstance(entityConfig.getParentEntity()).orElse(null);
                if (parentUtil != null) {
                    moduleCrit = moduleCrit.or(parentUtil.getPlaceHolderCriteria());
                }
            }
        }

        return moduleCrit;
    }

    /**
     * Does nothing here, so rule authorization adds no checks unless a subclass overrides it.
     */
    public void handleRuleAuthorizationForExtendedModule(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{

    }

    /**
     * Maps each multi-select update mode to its localised display_name.
     */
    public static JSONObject getMultiSelectUpdateConfigMeta(){
        JSONObject meta = new JSONObject();
        meta.put(WorkFlowConfig.FieldUpdateConfigType.APPEND_VALUE.getUpdateConfigValue(), new JSONObject().put("display_name",SDPAPIUtil.getI18NString("sdp.common.value.generic", new Object[]{SDPAPIUtil.getI18NString("sdp.common.append")})));
        meta.put(WorkFlowConfig.FieldUpdateConfigType.REMOVE_VALUE.getUpdateConfigValue(), new JSONObject().put("display_name",SDPAPIUtil.getI18NString("sdp.common.value.generic", new Object[]{SDPAPIUtil.getI18NString("sdp.common.remove")})));
        meta.put(WorkFlowConfig.FieldUpdateConfigType.REMOVE_ALL.getUpdateConfigValue(), new JSONObject().put("display_name",SDPAPIUtil.getI18NString("sdp.common.value.generic", new Object[]{SDPAPIUtil.getI18NString("common.remove.value",new Object[]{SDPAPIUtil.getI18NString("sdp.requests.common.all")})})));
        meta.put(WorkFlowConfig.FieldUpdateConfigType.SET_VALUE.getUpdateConfigValue(), new JSONObject().put("display_name",SDPAPIUtil.getI18NString("sdp.common.value.generic", new Object[]{SDPAPIUtil.getI18NString("admp.fsm.set")})));
        return meta;
    }

    /**
     * Walks the parent chain to its top, e.g. A with parent B, and B with parent C, returns C.
     * Returns null when the entity has no parent.
     */
    public static String getWorkFlowRootParentEntityName(String entityName){
        String rootParentEntity=null;
        // The configured parent chain must end, since this loop stops only when no parent is
        // found.
        while(entityName !=null){
            entityName = getWorkFlowParentEntityName(entityName);
            if(entityName!=null){
                rootParentEntity=entityName;
            }
        }
        return rootParentEntity;
    }

    /**
     * Returns null for a null or unknown entity, a missing config, or no parent. Config errors are
     * logged and also yield null.
     */
    public static String getWorkFlowParentEntityName(String entityName) {
        if (entityName != null ) {
            Entity entity = Entity.getByName(entityName);
            if (entity != null) {
                try {
                    Optional<WorkFlowConfig> workFlowConfig = WorkFlowConfig.getEntityDefaultConf(entityName);
                    if (workFlowConfig.isPresent() && workFlowConfig.get().getParentEntity() != null) {
                        return workFlowConfig.get().getParentEntity();
                    }
                } catch (Exception e) {
                    WF_LOGGER.logSevere("Exception occurred while getting workflow parent entity name.", e);
                }
            }
        }
        return null;
    }

    /**
     * Root-parent handling runs first and is passed a null entityJSON; custom-module handling
     * follows.
     */
    public void handleBackwardCompatibility(ExternalActionExecutorData externalActionExecutorData, WorkFlowConfig.ActionType actionType, JSONObject returnJSON, JSONObject entityJSON) throws Exception {
        Optional<WorkFlowRuleUtil> workFlowRuleUtil = WorkFlowRuleUtil.getInstance(WorkFlowRuleUtil.getWorkFlowRootParentEntityName(module));
        if(workFlowRuleUtil.isPresent()){
            workFlowRuleUtil.get().handleBackwardCompatibility(externalActionExecutorData, actionType, returnJSON, null);
        }
        Entity cmEntity = Entity.getByName(module);
        boolean isCustomModule = cmEntity instanceof SDModule && ((SDModule) cmEntity).isCustomModule();
        if(isCustomModule){
            CMApiBackwardCompatibilityUtil.handleBackwardCompatibility(externalActionExecutorData, actionType.toString(), returnJSON, module);
        }
    }

    /**
     * Under an SCP license without the AutomationBundle module, custom functions, scripts,
     * execute-class, webhooks and timers are not allowed. Every other type is always allowed.
     */
    public static boolean isActionTypeApplicableForLicense(WorkFlowConfig.ActionType actionType) throws Exception {
        if(ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) {
            if (actionType.equals(WorkFlowConfig.ActionType.CUSTOM_FUNCTION) || actionType.equals(WorkFlowConfig.ActionType.SCRIPT) || actionType.equals(WorkFlowConfig.ActionType.EXECUTE_CLASS) || actionType.equals(WorkFlowConfig.ActionType.WEBHOOK) || actionType.equals(WorkFlowConfig.ActionType.TIMER)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Restricts the given criteria to the modules that are eligible for the extended module of the entity.
     */
    public Criteria getExtendedModulesCriteria(Criteria returnCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest, WorkFlowConfig workFlowConfig, Long moduleId, Entity entity) throws Exception {

        Field idFieldInModEntity = EntityFields.getIdentifierField(referEnt);
        Field nameFieldInModEntity = EntityFields.getFieldByName(referEnt, "name");
        Field extModFieldInCurrentEntity = EntityFields.getFieldByName(entity, "extended_module");

        // For an existing record, modules are limited to the one stored in the record's
        // extended_module column. When that column is null, they are limited to moduleId. When the
        // record is not found, the criteria are returned unchanged.
        if (id != null) /*This will be true when the record already exists*/ {

            SelectQuery extendedModQuery = new SelectQueryImpl(Table.getTable(extModFieldInCurrentEntity.getTableName()));
            extendedModQuery.addSelectColumn(Column.getColumn(extModFieldInCurrentEntity.getTableName(), "*"));
            // The criteria below filter on the identifier table. When extended_module lives in
            // another table, that table has to be joined in.
            if (!extModFieldInCurrentEntity.getTableName().equals(entity.getIdentifierField().getTableName())) {
                ForeignKeyDefinition fkDefn = QueryConstructor.getSuitableFK(extModFieldInCurrentEntity.getTableName(), entity.getIdentifierField().getTableName());
                QueryConstructor.addJoin(extendedModQuery, extModFieldInCurrentEntity.getTableName(), fkDefn, true);
            }
            extendedModQuery.setCriteria(new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()), id, 0));

            DataObject extModuleDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(extendedModQuery);
            if (extModuleDO != null && extModuleDO.containsTable(extModFieldInCurrentEntity.getTableName())) {
                Object val = extModuleDO.getFirstValue(extModFieldInCurrentEntity.getTableName(), extModFieldInCurrentEntity.getColumnName());
                if (val != null) {
                    // The stored value is parsed from its string form, so it must be a numeric
                    // module id.
                    Criteria extendedModCriteria = new Criteria(Column.getColumn(idFieldInModEntity.getTableName(), idFieldInModEntity.getColumnName()), Long.valueOf(val.toString()), 0);
                    returnCrit = SDPAPIUtil.mergeCriteria(returnCrit, extendedModCriteria);
                } else {
                    Criteria moduleCrit = new Criteria(Column.getColumn(idFieldInModEntity.getTableName(), idFieldInModEntity.getColumnName()), moduleId, 0);
                    returnCrit = SDPAPIUtil.mergeCriteria(returnCrit, moduleCrit);
                }

            }
        } else if ((apiRequest.operation == EntityOperation.ADD && apiRequest.entity.equals(entity)) || "allowed_values".equals(apiRequest.convenienceOperationName)) {

            // For a new record, or an allowed-values listing, modules are matched by name against
            // the allowed list. A null or empty list falls back to moduleId. Any other operation
            // leaves the criteria unchanged.
            List<String> extModulesList = getAllowedExtendedModulesList(workFlowConfig, apiRequest, moduleId);
            if (extModulesList != null && !extModulesList.isEmpty()) {
                Criteria extModuleCriteria = new Criteria(Column.getColumn(nameFieldInModEntity.getTableName(), nameFieldInModEntity.getColumnName()), extModulesList.toArray(new String[0]), 8);
                returnCrit = SDPAPIUtil.mergeCriteria(returnCrit, extModuleCriteria);
            } else {
                Criteria moduleCrit = new Criteria(Column.getColumn(idFieldInModEntity.getTableName(), idFieldInModEntity.getColumnName()), moduleId, 0);
                returnCrit = SDPAPIUtil.mergeCriteria(returnCrit, moduleCrit);
            }
        }

        return returnCrit;

    }

    /* Returns the extended modules for which the workflow can be triggered, as given by the module's handler,
     * else the extended entities configured on the workflow*/
    protected List<String> getAllowedExtendedModulesList(WorkFlowConfig workFlowConfig, APIRequest apiRequest, Long moduleId) throws Exception {
       String entityName = WorkFlowRuleUtil.getModuleName(moduleId);
        if (entityName != null) {
            Entity entity = Entity.getByName(entityName);
            if (entity != null) {
                try {
                    // A handler that is a WorkFlowInstanceHandler decides alone, even when it
                    // returns null, which the caller treats as "module only". Errors are logged
                    // and fall back to the workflow configuration.
                    APIHandler entityHandler= entity.getHandlerInstance();
                    if( entityHandler instanceof WorkFlowInstanceHandler){
                        return ((WorkFlowInstanceHandler)entityHandler).getAllowedExtendedModulesList(workFlowConfig);
                    }
                } catch (Exception e) {
                    WF_LOGGER.logSevere("Exception occurred while getting allowed extended modules list.", e);
                }
            }
        }
        return workFlowConfig.getApplyForExtendedEntities();
    }

    public int getTimerActionCount(TimerBean timerBean, APIRequest apiRequest, Criteria crit) throws Exception {
        int timerCount = 0;
        SelectQuery query = new SelectQueryImpl(Table.getTable("TimerAction"));
        // The count is aliased as TIMERID so that the single result row can be read back under
        // that name.
        Column col = Column.getColumn("TimerAction", "TIMERID").count();
        col.setColumnName("TIMERID");
        col.setTableAlias("TimerAction");
        query.addSelectColumn(col);
        Criteria criteria = new Criteria(Column.getColumn("TimerAction", "MODULEID"), timerBean.getModule().getLong("id"), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("TimerAction", "IS_SIMPLE_TIMER"), timerBean.isSimpleTimer(), 0));
        // Extended module filtering is applied only when the timer bean names one. The extra
        // criteria are ANDed with the base ones.
        if (timerBean.getExtendedModule() != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("TimerAction", "EXTENDED_MODULEID"), timerBean.getExtendedModule().getLong("id"), 0));
        }
        if (crit != null) {
            criteria = criteria.and(crit);
        }
        query.setCriteria(criteria);
        DataObject obj = DataAccessUtil.getInstance().get(query);
        // No TimerAction rows in the result means a count of 0.
        if (obj.containsTable("TimerAction")) {
            timerCount = obj.getRow("TimerAction").getInt("TIMERID");
        }
        return timerCount;
    }

    public static JSONObject getSDPActionOperation(String operation, String moduleName, Long targetPortalID, Long userId) {
        // A null or empty operation returns null without making the internal API call.
        if (operation == null || operation.isEmpty()) {
            return null;
        }
        JSONArray response = getSDPActionOperations(moduleName, targetPortalID, userId);
        if (response != null) {
            for (Object data : response) {
                // Exact, case-sensitive match on "name". The first match wins.
                if (((JSONObject) data).has("name") && operation.equals(((JSONObject) data).getString("name"))) {
                    return (JSONObject) data;
                }
            }
        }
        return null;
    }

    public static JSONObject getSDPActionOperation(String operation, String moduleName, Long targetPortalID) {
        return getSDPActionOperation(operation, moduleName, targetPortalID, null);
    }

    public static JSONArray getSDPActionOperations(String moduleName, Long targetPortalID, Long userId) {
        JSONArray response = null;
        try {

            JSONObject input_data = new JSONObject();
            input_data.put("module", new JSONObject().put("name", moduleName));
            input_data.put("target_portal", targetPortalID);
            // Only the first 100 operations are fetched, so an operation beyond that page is never
            // matched by getSDPActionOperation.
            input_data.put("list_info", new JSONObject().put("start_index", 1).put("row_count", 100));
            InternalAPICallDetail.CRUDAPICallBuilder builder = InternalAPICallDetail.InternalAPICallBuilder.getCRUDAPIBuilder(Entity.getByName("sdpaction_operation").getPath(), EntityOperation.GET, input_data);
            if (userId != null) {
                builder.setUserId(userId);
            }

            InternalAPICallDetail.InternalAPICallResult internalAPICallResult = builder.buildAndInvoke();
            if (internalAPICallResult.isAPICallSuccessfull()) {
                // An empty result leaves the response null. A failed call or any exception also
                // yields null, so callers cannot tell "no operations" apart from an error.
                if (((JSONObject[]) internalAPICallResult.getOutputData()).length != 0) {
                    response = internalAPICallResult.getOutputData() instanceof JSONObject ? new JSONArray().put(internalAPICallResult.getOutputData()) : new JSONArray(internalAPICallResult.getOutputData());
                }
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception while validating sdp action operation", e);
        }
        return response;
    }

//	Makes sure the value passed matches the type of the corresponding field. String and html fields are
//	parsed with parseAndReplaceData(); for other fields a dollar variable is resolved against the holder's entity.
    public static Object parseAndReplaceDollarVar(Field field, Object currentValue, Entity currentEntity, EntityDOHolder entityDOHolder, Optional<WorkFlowExecutionIO> workFlowExecutionIO, Long entityDOHolderPortalData) throws Exception {
        //Defining the default value that has to be set for the field which won't be modified until its specified
        Object valueToSet = currentValue;
        // 'isHtml' specified separately for multiline fields like description and solution. It should also be handled.


        if (field != null && !JSONObject.NULL.equals(valueToSet) && valueToSet != null) {
            if ((!field.isCollection() && (field.isHtml() || "string".equals(field.getType())))) {
                valueToSet = parseAndReplaceData(entityDOHolder, valueToSet.toString(), workFlowExecutionIO, entityDOHolderPortalData, field);
                // A placeholder that resolves to an empty string means the field is not set at all
                // (null), not set to "".
                if (valueToSet != null && valueToSet.toString().isEmpty()) {
                    return null;
                }
                // Cleaning runs after substitution so that substituted text is cleaned too.
                if (field.isHtml()) {
                    valueToSet = StringUtil.getInstance().getCleanHTML(valueToSet.toString());
                }
            } else if (currentValue != null && currentValue instanceof String && currentValue.toString().startsWith("${") && currentValue.toString().endsWith("}")) {
                String dollarVarFieldName = removeParenthesis(currentValue.toString());
                Field dollarVarField = null;
                // Read before the try so that the finally block can restore it even if the lookup
                // throws.
                final Long currentPortalID = MDHThreadLocal.getHelpdesk();
                try {
                    // Resolve the dollar field in the portal of the entity holder, then restore the current portal
                    if(currentPortalID != entityDOHolderPortalData){
                        MDHThreadLocal.setHelpdeskId(entityDOHolderPortalData);
                        APIContext.storeCurrentPortal(entityDOHolderPortalData.toString());
                    }
                    dollarVarField = APIFrameworkUtil.getFieldForXPath(entityDOHolder.getEntity(), dollarVarFieldName);
                } finally {
                    MDHThreadLocal.setHelpdeskId(currentPortalID);
                    APIContext.storeCurrentPortal(currentPortalID.toString());
                }
                if (dollarVarField != null) {
//                    Both the field and the dollar field refer to an entity
                    if (field.getRefEntity() != null && dollarVarField.getRefEntity() != null) {
                        // If the field and the current dollar field refers to the attachment entity themselves
                        if (field.getRefEntity().equals(dollarVarField.getRefEntity()) && field.getRefEntity().getName().equals("attachment")) {
                            // Attachments are copied into new records for the current entity
                            // instead of reusing the source ids. This branch returns directly, so
                            // the constraints check below is never applied to attachment values.
                            Object attachmentsToCopy = getValForPlaceHolder("field", dollarVarField, dollarVarFieldName, entityDOHolder, entityDOHolderPortalData, field);
                            JSONArray attachments = attachmentsToCopy instanceof JSONObject ? new JSONArray().put((JSONObject) attachmentsToCopy) : (JSONArray) attachmentsToCopy;
                            if (attachments != null && !attachments.isEmpty()) {
                                // A single-valued target field gets only the most recently
                                // attached file. For example, of files attached at 1000 and 2000,
                                // only the one at 2000 is copied.
                                JSONArray finalAttachmentsToCopy = field.isCollection() ? attachments : new JSONArray().put(geMostRecentlyAddedAttachment(attachments));
                                JSONArray copiedAttachments = copyAttachments(field, finalAttachmentsToCopy, currentEntity, (SDModule) entityDOHolder.getEntity());
                                if (copiedAttachments != null && !copiedAttachments.isEmpty()) {
                                    if (field.isCollection()) {
                                        return copiedAttachments;
                                    } else {
                                        return copiedAttachments.get(0);
                                    }
                                } else {
                                    return null;
                                }
                            }
                            return null;
                        } else {
                            String nameField = getPrimaryNameFieldForEntity(dollarVarField.getRefEntity());
                            Boolean refersOptionEntity= "option".equals(dollarVarField.getRefEntity().getName()) || dollarVarField.getRefEntity().isDescendantOf(Entity.getByName("option"));
                            Boolean useIdField = Boolean.FALSE;
//                          Match by id instead of the name field when both fields refer to user entities, or when both are in the same portal,
//                          the dollar field refers to the same entity or a descendant of it (option entities excluded) and both have the same multiplicity
                            if(isUserEntity(dollarVarField.getRefEntity()) && isUserEntity(field.getRefEntity())){
                                useIdField = Boolean.TRUE;
                            }else if( currentPortalID.equals(entityDOHolderPortalData) && !refersOptionEntity && (dollarVarField.getRefEntity()==field.getRefEntity() || dollarVarField.getRefEntity().isDescendantOf(field.getRefEntity())) && dollarVarField.isCollection()==field.isCollection()){
                                useIdField = Boolean.TRUE;
                            }
                            if(useIdField){
                                nameField = dollarVarField.getRefEntity().getIdentifierField().getName();
                            }
                            // An empty name field means the dollar field's own value is used.
                            // Otherwise the XPath is extended with it, e.g. "${status}" with name
                            // field "name" reads "status.name".
                            valueToSet = getValForPlaceHolder("field", dollarVarField, (nameField.isEmpty()) ? dollarVarFieldName : (dollarVarFieldName + "." + nameField), entityDOHolder, entityDOHolderPortalData, field);
                            // Null values and values that are already JSONObjects skip the
                            // allowed-value check and are set as read.
                            if (field.getRefEntity() != null && !nameField.isEmpty() && valueToSet != null && !JSONObject.NULL.equals(valueToSet) && !(valueToSet instanceof JSONObject)) {
                                //handle the case - the dollar field holds multiple values
                                if (valueToSet instanceof JSONArray) {
                                    if (!field.isCollection()) {
                                        /* 
                                        Trying to set value of a single selection field from a multiselect dollar field.
                                        In this Case We would choose the first element from the List.
                                        */
                                        JSONObject valueObj = new JSONObject();
                                        // Multi-valued source into a single-valued field. The
                                        // first source element is taken whenever the allowed-value
                                        // check returns anything.
                                        JSONArray allowedValues = checkReferEntityAllowedValue(field.getRefEntity(), field, valueToSet, EntityFields.getFieldByName(field.getRefEntity(), nameField), currentEntity, (((SDModule) entityDOHolder.getEntity()).getApiPluralName()));
                                        if (!allowedValues.isEmpty()) {
                                            valueObj.put(nameField, ((JSONArray) valueToSet).get(0).toString());
                                            valueToSet = valueObj;
                                        } else {
                                            valueToSet = field.getFieldType() == FieldType.JSONARRAY ? new JSONArray() : JSONObject.NULL;
                                        }
                                    } else {
                                        JSONArray returnVal = new JSONArray();
                                        // Only values that pass the allowed-value check are kept.
                                        // Each is wrapped as {nameField: value}.
                                        JSONArray allowedValues = checkReferEntityAllowedValue(field.getRefEntity(), field, valueToSet, EntityFields.getFieldByName(field.getRefEntity(), nameField), currentEntity, (((SDModule) entityDOHolder.getEntity()).getApiPluralName()));
                                        if (!allowedValues.isEmpty()) {
                                            for (Object val : allowedValues) {
                                                returnVal.put(new JSONObject().put(nameField, val.toString()));
                                            }
                                        }
                                        valueToSet = returnVal;
                                    }
                                } else {
                                    JSONObject valueObj = new JSONObject();
                                    JSONArray allowedValues = checkReferEntityAllowedValue(field.getRefEntity(), field, valueToSet, EntityFields.getFieldByName(field.getRefEntity(), nameField), currentEntity, (((SDModule) entityDOHolder.getEntity()).getApiPluralName()));
                                    if (!allowedValues.isEmpty()) {
                                        valueObj.put(nameField, valueToSet.toString());
                                        valueToSet = field.isCollection() ? new JSONArray().put(valueObj) : valueObj;
                                    } else {
                                        valueToSet = (!field.isCollection() && field.getFieldType() != FieldType.JSONARRAY) ? JSONObject.NULL : new JSONArray();
                                    }
                                }
                            }
                        }
                    } else if (field.getFieldType() == dollarVarField.getFieldType()) {
                        // Same field type: the value is copied unless the target is a collection
                        // and the source is not. In that case the target gets an empty array.
                        if (!field.isCollection() || (field.isCollection() && dollarVarField.isCollection())) {
                            valueToSet = getValForPlaceHolder("field", dollarVarField, dollarVarFieldName, entityDOHolder, entityDOHolderPortalData, field);
                        } else {
                            valueToSet = ((!field.isCollection() && field.getFieldType() != FieldType.JSONARRAY) ? JSONObject.NULL : new JSONArray());
                        }
                    } else if (field.getFieldType() == FieldType.REFERED_FIELD && dollarVarField.getFieldType().equals(FieldType.STRING)) {
                        String currentNameField = getPrimaryNameFieldForEntity(field.getRefEntity());
                        String dollarValue = (String) getValForPlaceHolder("field", dollarVarField, dollarVarFieldName, entityDOHolder, entityDOHolderPortalData, field);
                        valueToSet = field.isCollection() ? new JSONArray() : new JSONObject();
                        // For a collection target the string is split on commas without trimming.
                        // For example, "a,b" yields [{name:"a"},{name:"b"}] if both are allowed,
                        // while "a, b" yields " b" for the second element.
                        String[] valArr = dollarValue == null ? new String[0] : (field.isCollection() ? dollarValue.split(",") : new String[]{dollarValue});
                        JSONArray allowedVals = valArr.length > 0 ? checkReferEntityAllowedValue(field.getRefEntity(), field, valArr, EntityFields.getFieldByName(field.getRefEntity(), currentNameField), currentEntity, (((SDModule) entityDOHolder.getEntity()).getApiPluralName())) : new JSONArray();
                        if (allowedVals.isEmpty()) {
                            valueToSet = (!field.isCollection() && field.getFieldType() != FieldType.JSONARRAY) ? JSONObject.NULL : new JSONArray();
                        } else {
                            if (field.isCollection()) {
                                for (Object val : allowedVals) {
                                    ((JSONArray) valueToSet).put(new JSONObject().put(currentNameField, val));
                                }
                            } else {
                                ((JSONObject) valueToSet).put(currentNameField, dollarValue);
                            }
                        }
                    } else {
                        valueToSet = (!field.isCollection() && field.getFieldType() != FieldType.JSONARRAY) ? JSONObject.NULL : new JSONArray();
                    }
                } else {
                    // An unresolvable dollar field clears the target: an empty array for
                    // collections or JSONARRAY fields, otherwise JSONObject.NULL.
                    valueToSet = (!field.isCollection() && field.getFieldType() != FieldType.JSONARRAY) ? JSONObject.NULL : new JSONArray();
                }
            }
            // A value that fails the constraints is not rethrown. The failure is logged and the
            // field is cleared with the same empty-value rule.
            try {
//                A value that fails the field's constraints is replaced by an empty value
                EntityBeanUtil.doFieldConstraintsCheck(field, valueToSet);
            } catch (Exception e) {
                WF_LOGGER.logSevere("SDP Action, Value not set for field: " + field.getName(), e);
                valueToSet = (!field.isCollection() && field.getFieldType() != FieldType.JSONARRAY) ? JSONObject.NULL : new JSONArray();
            }
        }
        return valueToSet;
    }

//     Copy Attachment to the current SDPAction, falling back to the field allowed value API path
//     when the operation entity has no path of its own
    public static JSONArray copyAttachments(Field field, JSONArray attachmentsToCopy, Entity operationEntity, SDModule sourceEntity) throws Exception {
        // Every element must carry a numeric "id". Null or empty input returns null.
        if (attachmentsToCopy != null && !attachmentsToCopy.isEmpty()) {
            ArrayList<Long> attachIds = new ArrayList<>();
            for (Object attachObj : attachmentsToCopy) {
                attachIds.add(((JSONObject) attachObj).getLong("id"));
            }
//          If the current operation entity has it own rest api path , use that else fallback to allowed value API path
            String apiURL = operationEntity.getPath();
            // Entities without their own REST path use the allowed-values API path, built from the
            // source module's plural name.
            if (apiURL == null) {
                apiURL = getAPIURLForEntity(operationEntity, null, WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.ALLOWED_VALUES, sourceEntity.getApiPluralName());
            }
            NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(apiURL);
            // The copy runs as the system user, not the requesting user.
            APIResult apiResult = AttachmentAPIUtil.getInstance().handleAttachments(attachIds, navigationInfo, operationEntity, null, ServiceDeskUtil.getInstance().getSystemUser(), field.getName(), sourceEntity.getName());
            // Returned data is normalised to an array. On a FAILED status only the response status
            // is logged and null is returned.
            if (apiResult.er.getData() != null) {
                JSONArray newAttachments = apiResult.er.getData() instanceof JSONObject ? new JSONArray().put((Object) apiResult.er.getData()) : new JSONArray((Object) apiResult.er.getData());
                return newAttachments;
            } else if (apiResult.er.getFinalStatus() == MessageType.FAILED) {
                WF_LOGGER.log("Error while copying attachments for SDPAction: " + apiResult.er.getResultJSON(EntityOperation.ADD).get("response_status"));
            }
        }
        return null;
    }

    public static JSONObject geMostRecentlyAddedAttachment(JSONArray attachments) {
        if (attachments != null && !attachments.isEmpty()) {
            // A single attachment is returned as is, without needing "attached_on".
            if (attachments.length() == 1) {
                return attachments.getJSONObject(0);
            } else {
                JSONObject latestAttachment = null;
                long latestTimestamp = 0;
                EntityBeanObject attachment;
                for (int i = 0; i < attachments.length(); i++) {
                    // Elements must be EntityBeanObject instances. An element missing
                    // "attached_on" is marked not filled and partial before it is read.
                    attachment = (EntityBeanObject) attachments.getJSONObject(i);
                    if (!attachment.has("attached_on")) {
                        attachment.setNotFilled(true);
                        attachment.setPartialObject(true);
                    }
                    long timestamp = attachment.optJSONObject("attached_on").optLong("value");
                    // Strictly greater, so on equal timestamps the earlier element is kept. If no
                    // timestamp is above 0, the result is null.
                    if (timestamp > latestTimestamp) {
                        latestTimestamp = timestamp;
                        latestAttachment = attachment;
                    }
                }
                return latestAttachment;
            }
        }
        return null;
    }

    /**
     * Only the first entry of DATA_PATTERNS_MAP is applied. With an empty map the data is returned
     * unchanged.
     */
    public static String parseAndReplaceData(EntityDOHolder entityDOHolder, String data, Optional<WorkFlowExecutionIO> workFlowExecutionIO,
                                                    Long entityDOHolderPortalData, Field field) throws Exception {
        String actionPattern = "_actions(\\[([0-9]*)\\])(\\.)";
        Iterator iterator = DATA_PATTERNS_MAP.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry) iterator.next();
            String key = entry.getKey();
            String patternStr = entry.getValue();
            Matcher matcher = Pattern.compile(patternStr).matcher(data);
            return findAndReplaceMatchingString(matcher, data, key, false, entityDOHolder, workFlowExecutionIO, entityDOHolderPortalData, field);
        }
        return data;
    }

    public static String findAndReplaceMatchingString(Matcher matcher, String data, String key, Boolean isActionMatcherUsed, EntityDOHolder entityDOHolder, Optional<WorkFlowExecutionIO> workFlowExecutionIO, Long entityDOHolderPortalData, Field field) throws Exception {
        StringBuilder sb = new StringBuilder(data.length());
        int prevMatchPosn = 0;
        int matchPosn = 0;
        // find(int) resets the matcher and searches from that index, so text between placeholders
        // is copied as is and each placeholder is replaced by its value. When the placeholder's
        // field does not resolve, nothing is appended and the placeholder is dropped.
        while (matcher.find(prevMatchPosn)) {
            matchPosn = matcher.start();
            if (matchPosn != prevMatchPosn) {
                sb.append(data.substring(prevMatchPosn, matchPosn));
            }

            // For the action pattern, group 2 holds the digits inside "[...]" and group 4 the
            // field path. For the other patterns, group 1 is the field path. An empty index keeps
            // the triggering entity's bindings.
            String indexVal = isActionMatcherUsed ? matcher.group(2) : "";
            String fieldName = isActionMatcherUsed ? matcher.group(4) : matcher.group(1);

            EntityDOHolder bindings = entityDOHolder;
            if (!indexVal.isEmpty()) {
                Integer index = Integer.valueOf(indexVal);
                if(workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().invokeSDPActionResultList.isPresent()) {
                    // The index selects the result of an earlier SDP action in this execution. An
                    // index outside the list makes get throw.
                    Pair<ActionDetail, ActionResult> actionDataPair = workFlowExecutionIO.get().invokeSDPActionResultList.get().get(index);
                    // Only a successful action whose result data is an entity bean replaces the
                    // bindings. Otherwise values are read from the triggering entity.
                    if (!actionDataPair.getRight().isActionFailed && actionDataPair.getRight().additionalInfo.containsKey("ACTION RESULT")) {
                            APIResult result = (APIResult) actionDataPair.getRight().additionalInfo.get("ACTION RESULT");
                            if (result.er.getData() instanceof EntityBeanObject) {
                                EntityBeanObject obj = (EntityBeanObject) result.er.getData();
                                WorkFlowConfig entityConfig = workFlowExecutionIO.get().entityWorkFlowConfig;
                                // The holder class must have a constructor taking (Entity,
                                // JSONObject, JSONObject).
                                bindings = (EntityDOHolder) entityConfig.getEntityHolderClass().
                                        getConstructor(new Class[]{Entity.class, JSONObject.class, JSONObject.class}).
                                        newInstance(obj.getEntityOrRelationName(), null, obj);
                        }
                    }
                }
            }

            // The portal is switched to the entity's portal for the lookup. The finally block
            // always restores the caller's portal, even when no switch was made.
            Long currentPortalID = MDHThreadLocal.getHelpdesk();
            try {
                if (currentPortalID != entityDOHolderPortalData) {
                    MDHThreadLocal.setHelpdeskId(entityDOHolderPortalData);
                    APIContext.storeCurrentPortal(entityDOHolderPortalData.toString());
                }
                Field dollarVarField = APIFrameworkUtil.getFieldForXPath(entityDOHolder.getEntity(), fieldName);
                String nameField = "";
                if (dollarVarField != null) {
                    if (dollarVarField.getRefEntity() != null) {
                        // The path gets the name of the part to read. A reference field "status"
                        // whose primary field is "name" gives "status.name", and a DATE field
                        // "due_by" gives "due_by.display_value". A plain field "subject" gives
                        // "subject.", and split drops the empty last part.
                        nameField = getPrimaryNameFieldForEntity(dollarVarField.getRefEntity());
                    } else if (dollarVarField.getFieldType() == FieldType.DATE || dollarVarField.getFieldType() == FieldType.DATETIME) {
                        nameField = "display_value";
                    }
                    Object value = getValForPlaceHolder(key, dollarVarField, fieldName + "." + nameField, bindings, entityDOHolderPortalData, field);
                    // Missing and JSON null values become an empty string, so the placeholder
                    // disappears.
                    if (value == null || value.equals(JSONObject.NULL)) {
                        value = "";
                    }
                    sb.append(value.toString());
                }
                prevMatchPosn = matcher.end();
            } finally {
                MDHThreadLocal.setHelpdeskId(currentPortalID);
                APIContext.storeCurrentPortal(currentPortalID.toString());
            }
        }
        if (prevMatchPosn != data.length()) {
            sb.append(data.substring(prevMatchPosn));
        }
        // Trimming also removes whitespace left at the edges by dropped placeholders.
        return sb.toString().trim();
    }

    /**
     * Only the "field" key yields a value. Any other key returns null.
     */
    public static Object getValForPlaceHolder(String patternKey, Field dollarField, String fieldName, EntityDOHolder entityDOHolder,Long entityDOHolderPortalData, Field currentField) throws Exception {
        switch (patternKey) {
            case "field":
                Object value = null;
                Long currentPortalID = MDHThreadLocal.getHelpdesk();
                try {
                    if (currentPortalID != entityDOHolderPortalData) {
                        MDHThreadLocal.setHelpdeskId(entityDOHolderPortalData);
                        APIContext.storeCurrentPortal(entityDOHolderPortalData.toString());
                    }
                    value = traverse(fieldName.split("\\."), 0, dollarField, entityDOHolder.getNewEntityObject());
                    value = JSONObject.NULL.equals(value) ? null : value;
                }
                finally {
                    MDHThreadLocal.setHelpdeskId(currentPortalID);
                    APIContext.storeCurrentPortal(currentPortalID.toString());
                }
                if (value != null) {
                    // Each element of a multi-valued field is transformed on its own.
                    if(value instanceof JSONArray) {
                        JSONArray returnVal = new JSONArray();
                        for(Object val : ((JSONArray) value)) {
                            returnVal.put(getTransformValForPlaceholder(dollarField,val,currentField));
                        }
                        return returnVal;
                    }
                    return getTransformValForPlaceholder(dollarField, value, currentField);
                }
                break;
        }
        return null;
    }

    public static Object getTransformValForPlaceholder(Field dollarField,Object value, Field currentField) {
        // For a string collection, each value is parsed as JSON and its "email_id" is taken. If
        // parsing fails, the value is kept. If "email_id" is absent, the parsed object is
        // returned.
        if ("string".equals(dollarField.getType()) && dollarField.isCollection()) {
            try {
                value = new JSONObject(value.toString());
                value = ((JSONObject) value).getString("email_id");

            } catch (Exception ignored) {
            }
        } else if (currentField != null && currentField.isHtml() && !dollarField.isHtml() && value != null && !value.toString().isEmpty()) {
            // Plain text placed into an HTML field is encoded so that it shows literally.
            value = APIFrameworkUtil.encodeHTML(value);
        }
        return value;
    }

    /**
     * Falls back on any failure, including a handler that is not a DefaultEntityHandler. The
     * fallback is "name", then "title", then "" when the entity has neither.
     */
    public static String getPrimaryNameFieldForEntity(Entity entity) {
        try {
            DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
            return handler.getPrimaryField(entity).getName();
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception occurred while getting primary name field for entity.", e);
            String nameField = "name";
            if(EntityFields.getFieldByName(entity, nameField) == null) {
                nameField = EntityFields.getFieldByName(entity, "title") != null ? "title" : "";

            }
            return nameField;

        }
    }

    /**
     * A null field is a no-op. Null or JSON null explicitly sets the field to JSON null.
     */
    public static void transformValueAndUpdateToJSON(Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate, Object valueToSet, Field field) throws Exception {
        if (field != null) {
            EntityTransformer transformer = entityOfUpdateField.getTransformer();
            if (valueToSet != null && !valueToSet.equals(JSONObject.NULL)) {
                if (field.isCollection()) {
                    // A collection value must be a JSON array text, or the parse throws. An empty
                    // array is stored as an empty array so that the field is cleared rather than
                    // left out.
                    JSONArray valArr = new JSONArray(valueToSet.toString());
                    int varArrLen = valArr.length();
                    if (varArrLen > 0) {
                        for (int j = 0; j < varArrLen; j++) {
                            transformer.putInJSONArray(finalEntityJSONToUpdate, field, valArr.get(j), null);
                        }
                    } else {
                        finalEntityJSONToUpdate.put(field, new JSONArray());
                    }
                } else {
                    transformer.putInJSONObject(finalEntityJSONToUpdate, field, valueToSet, null);
                }
            } else {
                // Setting field to null
                finalEntityJSONToUpdate.put(field, JSONObject.NULL);
            }
        }
    }

    /**
     * Every element of an array for a collection field must parse as a long. An empty array counts
     * as true. "12" passes, while "12.0" and "" fail.
     */
    public static boolean isValueLong(Field currentField, Object valueToSet) {
        if (currentField.isCollection() && valueToSet instanceof JSONArray) {
            for(Object o : (JSONArray) valueToSet) {
                try {
                    Long.parseLong(o.toString());
                }
                catch(NumberFormatException nfe) {
                    return false;
                }
            }
            return true;
        }
        try {
            Long.parseLong(valueToSet.toString());
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    public static boolean isValueNullForMandatoryField(String fieldkey, Object fieldValue, JSONObject metaObject, WFActionTransientObject actionTransientObject) {
        // A field counts as mandatory when its meta says so, or when the allowed-fields map for
        // the SDP action marks it true.
        if (((metaObject.has("mandatory") && metaObject.optBoolean("mandatory")) ||
                (actionTransientObject.getAllowedFieldsForSDPActionOperation().containsKey(fieldkey) && (Boolean) actionTransientObject.getAllowedFieldsForSDPActionOperation().get(fieldkey))) &&
                (fieldValue == null || JSONObject.NULL.equals(fieldValue))) {
            return true;
        }
        return false;

    }

    /**
     * Hook for module-specific transient values. It does nothing here.
     */
    public void setModuleTransient(HashMap transientMap, SDPActionDispatcher.SDPInvokeActionDetail invokeActionDetail) {


    }

    /**
     * Only add_request calls the module-specific hook. The hook instance must be present, or get
     * throws. Every SDP action is marked with its origin and source portal.
     */
    public static HashMap setModuleTransientForSDPAction(HashMap transientMap, SDPActionDispatcher.SDPInvokeActionDetail invokeActionDetail) {
        if ("add_request".equals(invokeActionDetail.getOperation())) {
            getInstance(invokeActionDetail.getOperationEntity()).get().setModuleTransient(transientMap, invokeActionDetail);
        }
        transientMap.put("from_sdp_action", true);
        transientMap.put("source_portal", invokeActionDetail.getSourcePortalData());
        return transientMap;
    }

    /**
     * By default every field is included as a module property.
     */
    public boolean includeFieldAsModuleProperty(Field field, Field holder, String xPath) {
        return true;
    }

    public static JSONArray checkReferEntityAllowedValue(Entity referEntity, Field field, Object value, Field referringField, Entity moduleEntity, String parentEntityPluralName) throws Exception {
        JSONArray allowedValArr = new JSONArray();
        JSONArray searchCritArr = new JSONArray();
        JSONObject searchCriteria = new JSONObject();
        searchCriteria.put("field", referringField.getName());
        // Array-like values of collection or multi-select fields are searched as a list of values
        if (value.toString().startsWith("[") && value.toString().endsWith("]") && (field.isCollection() || FieldType.MULTI_SELECT == field.getFieldType())) {
            JSONArray fieldValueArr = new JSONArray(value.toString());
            searchCriteria.put("values", fieldValueArr);
        } else {
            searchCriteria.put("value", value);
        }
        searchCriteria.put("condition", "is");
        searchCriteria.put("logical_operator", "and");
        searchCritArr.put(searchCriteria);

        String apiURL = getAPIURLForEntity(moduleEntity, null, WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.ALLOWED_VALUES, parentEntityPluralName);
        // Without a URL, or with no matches, the result is an empty array.
        if (apiURL != null) {
            apiURL = apiURL + "/" + field.getName();
            JSONArray allowedValues = FlowBuilderUtil.getAllowedValues(null, apiURL, searchCritArr, field.getName());
            if (!allowedValues.isEmpty()) {
                for (int i = 0; i < allowedValues.length(); i++) {
                    JSONObject obj = allowedValues.getJSONObject(i);
                    allowedValArr.put(obj.get(referringField.getName()));
                }
            }
        }
        return allowedValArr;
    }

    /**
     * Builds the map of fields allowed for the SDP action and whether each is mandatory. It
     * replaces any earlier map on the transient object.
     */
    public void setAllowedFieldsForSDPActionOperation(String fieldName, Object fieldValue, Entity fieldModule, WFActionTransientObject actionTransientObject, JSONObject fieldMeta) throws Exception {
        String sdpActionOperation = actionTransientObject.getSdpActionOperation();
        HashMap<String, Boolean> allowedFieldsVsMandateMap = new HashMap<>();
        if ("add_request".equals(sdpActionOperation) && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            Long templateId = actionTransientObject.getTemplateIDForSDPActionOperation();
            // For add_request the template must be the first field handled, because it decides
            // which fields are allowed.
            if (!"template".equals(fieldName)) {
                JSONObject messageObject = new JSONObject();
                messageObject.put("field_key", "template");
                throw new SDPAPIException(4012, "sdp_action.name", messageObject);
            }
            try {
                // The template id is read from {"id":...}. A "${...}" placeholder falls back to
                // the default template. Any other value keeps the id already stored.
                templateId = new JSONObject(fieldValue.toString()).getLong("id");
            } catch (Exception e) {
                if (fieldValue.toString().startsWith("${") && fieldValue.toString().endsWith("}")) {
                    templateId = sdpBridge.getDefaultTemplateID();
                }
            }
            actionTransientObject.setTemplateIDForSDPActionOperation(templateId);
            allowedFieldsVsMandateMap.put("requester", true);
            JSONObject fieldsJSON = sdpBridge.getTemplateFieldsJSON(templateId, "edit", ServiceDeskUtil.getInstance().getUserTypeFromAPIContext());
            if (fieldsJSON != null && !fieldsJSON.isEmpty()) {
                for (String fieldKey : fieldsJSON.keySet()) {
                    JSONObject field = fieldsJSON.getJSONObject(fieldKey);
                    // Template custom fields are keyed under "udf_fields.", so "udf_x" becomes
                    // "udf_fields.udf_x".
                    String key = fieldKey.startsWith("udf_") ? "udf_fields." + fieldKey : fieldKey;
                    allowedFieldsVsMandateMap.put(key, field.optBoolean("is_mandatory"));
                }
            }
            actionTransientObject.setFormCustomizedModule(true);
        } else if (sdpActionOperation.startsWith("add_cm_") && !sdpActionOperation.equals("add_base_task") && !sdpActionOperation.equals("add_checklist")) {
            JSONObject layoutJSON = SDModuleUtil.getDefaultLayout(Entity.getByName("custom_module"), SDModuleUtil.getEntityID(fieldModule.getName()));
            if (layoutJSON != null) {
                Layout layout = Layout.parse(layoutJSON);
                layout.getSections().forEach((layoutSection -> {
                    if (layoutSection.getReferrer() != null) {
                        Field field = EntityFields.getFieldByName(fieldModule, layoutSection.getReferrer());
                        // Attachment sections of the layout are allowed but optional.
                        if ("attachment".equals(field.getRefEntityName())) {
                            allowedFieldsVsMandateMap.put(field.getName(), false);
                        }
                    }
                    layoutSection.getFields().forEach((layoutField -> {
                        allowedFieldsVsMandateMap.put(layoutField.getName(), layoutField.isMandatory());
                    }));
                }));
            }
            actionTransientObject.setFormCustomizedModule(true);
        } else {
            // For other modules only mandatory fields are put in the map.
            for (String field : fieldMeta.keySet()) {
                if (fieldMeta.getJSONObject(field).optBoolean("mandatory")) {
                    allowedFieldsVsMandateMap.put(field, true);
                }
            }
        }
        SDModule moduleDetails = SDModuleUtil.getModuleDetails(fieldModule.getName());
        if (moduleDetails != null) {
            // Built-in modules with an attachments field always allow it as optional, overriding
            // earlier entries.
            if (!moduleDetails.isCustomModule() && fieldModule.getFieldByName("attachments") != null) {
                allowedFieldsVsMandateMap.put("attachments", false);
            }
        }
        actionTransientObject.setAllowedFieldsForSDPActionOperation(allowedFieldsVsMandateMap);
    }

    /**
     * By default the input is returned unchanged.
     */
    public JSONObject modifyInputDataForApprovalAction(JSONObject inputJSON, EntityBeanObject entityBeanObject) {
        return inputJSON;
    }

    public static void setOperationInDetail(SDPActionDispatcher.SDPInvokeActionDetail invokeActionDetail, String actionModule, JSONObject depOperationJSON) throws Exception {
        String operation = invokeActionDetail.getOperation();
        // Splits at the first underscore. "add_base_task" gives operation "add" and entity
        // "base_task". An operation without an underscore makes substring throw.
        String entityName = operation.substring(operation.indexOf("_") + 1);
        invokeActionDetail.setOperationEntity(entityName);
        String entityOperation = operation.substring(0, operation.indexOf("_"));
        invokeActionDetail.setEntityOperation(entityOperation);
        // A dependent operation's JSON is passed in directly, so it is not looked up again.
        JSONObject operationJSON = (depOperationJSON != null) ? depOperationJSON : getSDPActionOperation(operation, actionModule, invokeActionDetail.getPortalData(), ServiceDeskUtil.getInstance().getSystemUser());
        if (operationJSON != null) {
            // "url" and "display_name" must be present, or getString throws.
            invokeActionDetail.setApiUrl(operationJSON.getString("url"));
            invokeActionDetail.setOperationDisplayName(operationJSON.getString("display_name"));
            if (operationJSON.has("dependent_operation") && !operationJSON.isNull("dependent_operation")) {
                JSONObject dependentOperation = operationJSON.getJSONObject("dependent_operation");
                // Each dependent operation is resolved recursively. It keeps the base entity,
                // dispatcher class and source portal of its parent.
                SDPActionDispatcher.SDPInvokeActionDetail dependentActionDetail = new SDPActionDispatcher.SDPInvokeActionDetail(invokeActionDetail.getBaseEntityName(), invokeActionDetail.getActionDispatcherClass());
                dependentActionDetail.setOperation(dependentOperation.getString("name"));
                setOperationInDetail(dependentActionDetail, actionModule, dependentOperation);
                dependentActionDetail.setIsDependentAction(true);
                dependentActionDetail.setSourcePortalData(invokeActionDetail.getSourcePortalData());
                invokeActionDetail.setDependentOperation(dependentActionDetail);
            }
        }
    }

    public JSONObject getSDPActionOperationConfig(SDModule moduleDetail, boolean isWebTabCustomModule, Long wfModuleId, JSONObject configFromDB) throws Exception {
        JSONObject configuration = configFromDB != null ? configFromDB : new JSONObject();
        configuration = getSDPActionEntityDefaultConfig(moduleDetail, isWebTabCustomModule, wfModuleId, configFromDB);
        // The module's own handler then extends the default config, which it receives as
        // configFromDB. It is skipped when this instance already handles that module, to avoid
        // running it twice.
        if (moduleDetail.getName() != null && getInstance(moduleDetail.getName()).isPresent() && !module.equals(moduleDetail.getName())){
                configuration = getInstance(moduleDetail.getName()).get().getSDPActionEntityDefaultConfig(moduleDetail, isWebTabCustomModule, wfModuleId, configuration);
        }
        return configuration;
    }

    protected JSONObject getSDPActionEntityDefaultConfig(SDModule moduleDetail, boolean isWebTabCustomModule, Long wfModuleId, JSONObject configFromDB) throws Exception {
        // configFromDB itself is modified when it is given.
        JSONObject configuration = configFromDB != null ? configFromDB : new JSONObject();
        JSONArray statuses = new JSONArray();
        Long moduleID = moduleDetail.getId();
        // Tasks and checklists get fixed flags, and any stored config is ignored.
        if ("base_task".equals(moduleDetail.getName())) {
            return new JSONObject().put("showCompleted", true).put("showOverDue", true);
        }
        if ("checklist".equals(moduleDetail.getName())) {
            return new JSONObject().put("showVerified", true);
        }
        // Status fields are pick lists that refer to the "status" entity.
        Predicate<? super Field> predicate = (Predicate<Field>) dynamicField -> {
            return dynamicField.getDisplayType().equals(CustomModuleConstants.CustomFieldType.PICK_LIST.getFieldName()) && "status".equals(dynamicField.getRefEntityName());
        };
        Map<String, Field> statusFields = AdditionalFieldUtil.getDynamicFields(Entity.getByName(getModuleName(moduleID)), predicate);
        for (String fieldName : statusFields.keySet()) {
            DynamicField field = (DynamicField) statusFields.get(fieldName);
            JSONObject fieldJSON = new JSONObject();
            fieldJSON.put("id", fieldName);
            fieldJSON.put("name", field.getDisplayValue());
            statuses.put(fieldJSON);
        }
        if (isWebTabCustomModule) {
            JSONArray module_relationships = getActiveAssociationsBetweenModules(wfModuleId, moduleID, true);
            if (!module_relationships.isEmpty()) {
                configuration.put("showAssociations", true);
            }
        }
        if (!statuses.isEmpty()) {
            configuration.put("showCompleted", true);
            configuration.put("statuses", statuses);
        }
        // An empty configuration is returned as null.
        return configuration.isEmpty() ? null : configuration;
    }

    public void transformSDPActionOperation(SDModule sdModule, EntityBeanObject entityOperationJSON) throws Exception {
        // A module-specific instance runs its own transform first, and then this instance's
        // default transform always runs as well. When this instance already handles the SDModule's
        // name, only the default runs.
        if(sdModule.getName() != null && !module.equals(sdModule.getName())) {
            if (getInstance(sdModule.getName()).isPresent()) {
                ((WorkFlowRuleUtil) getInstance(sdModule.getName()).get()).transformDefaultSDPActionOperation(sdModule, entityOperationJSON);
            }
        }
        transformDefaultSDPActionOperation(sdModule, entityOperationJSON);
    }

    protected void transformDefaultSDPActionOperation(SDModule sdModule, EntityBeanObject entityOperationJSON) throws Exception {

    }

    // <operation_name, roles_array> : If any one of these roles is present, these operations will be allowed
    private static HashMap<String, String []> getRolesForSDPActionOperation () {
        HashMap<String, String []> sdpActionOperationRoleMap = new HashMap<>();
        sdpActionOperationRoleMap.put("add_announcement", new String [] {"AddAnnouncements"});
        sdpActionOperationRoleMap.put("add_request", new String [] {"CreateRequests","HelpdeskConfig"});
        return sdpActionOperationRoleMap;
    }

    // Roles are read in the target portal; operations whose roles the user lacks there are excluded
    public ArrayList<String> getOperationsToExclude(boolean isOperationForSamePortal, Long targetPortalID) throws Exception {
        ArrayList<String> operationsToExclude = new ArrayList<>();
        if(!isOperationForSamePortal) {
            // The portal is swapped only for the role lookup and is always restored in finally, so
            // later calls on this thread run in the source portal again.
            Long sourcePortalID = MDHThreadLocal.getHelpdesk();
            try {
                MDHThreadLocal.setHelpdeskId(targetPortalID);
                APIContext.storeCurrentPortal(targetPortalID.toString());

                List userRoles = ServiceDeskUtil.getInstance().getRolesForUser();
                HashMap<String, String []> roleSDPActionMap = getRolesForSDPActionOperation();
                for (Iterator<Map.Entry<String, String []>> iterator = roleSDPActionMap.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry e = iterator.next();
                    List roleList = Arrays.asList((String [])e.getValue());
                    // An operation is excluded when the user has none of its roles. Operations not
                    // in the role map are never excluded, and a same-portal call always returns an
                    // empty list.
                    if (!(userRoles.stream().anyMatch(roleList::contains)) ) {
                        operationsToExclude.add(e.getKey().toString());
                    }
                }
            } finally {
                MDHThreadLocal.setHelpdeskId(sourcePortalID);
                APIContext.storeCurrentPortal(sourcePortalID.toString());
            }
        }

        return operationsToExclude;
    }

    public Long getGlobalApprovalNotificationTemplate(){
        try {
            HashMap<String, Long> notificationTemplateTypeVsId = NotificationFactory.getInstance().getNotificationTemplateTypeCache();
            // The template is looked up under "APPROVAL_TEMPLATE_" followed by this instance's
            // module name. For example, module "asset" gives the key "APPROVAL_TEMPLATE_asset".
            // Both a missing key and a lookup error return null.
            String notificationType = "APPROVAL_TEMPLATE_"+ module;
            if(!notificationTemplateTypeVsId.containsKey(notificationType)){
                return null;
            }
            return notificationTemplateTypeVsId.get(notificationType);
        }catch (Exception e){
            WF_LOGGER.logSevere("Error while fetching global approval notification template for custom module: " + module,e);
        }
        return null;
    }

    /**
     * Returns true when no other reusable action of the same type and module has this name. The
     * extended module is part of the check only when set. When editing, the action's own id is
     * left out.
     */
    public static boolean isActionNameUnique(WFActionBean actionBean) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFAction"));
        selectQuery.addSelectColumn(Column.getColumn("WFAction", "ACTIONID"));
        Criteria crit = new Criteria(Column.getColumn("WFAction", "NAME"), (Object) actionBean.getName(), 0);
        crit = crit.and(new Criteria(Column.getColumn("WFAction", "MODULEID"), actionBean.getModule().getLong("id"), 0));
        crit = crit.and(new Criteria(Column.getColumn("WFAction", "IS_REUSABLE"), true, 0));
        crit = crit.and(new Criteria(Column.getColumn("WFAction", "TYPE"), actionBean.getActionType(), 0));
        if (actionBean.getExtendedModule() != null) {
            crit = crit.and(new Criteria(Column.getColumn("WFAction", "EXTENDED_MODULEID"), actionBean.getExtendedModule().getLong("id"), 0));
        }
        if (actionBean.getId() != null) {
            crit = crit.and(new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionBean.getId(), 1));
        }
        // For sdp_action, the name only has to be unique per operation and target portal. optLong
        // gives 0 when applies_to_portal is absent.
        if ("sdp_action".equals(actionBean.getActionType())) {
            JSONObject sdp_action = actionBean.getSDPAction();
            String operation = sdp_action.optString("operation");
            Long applies_to_portal = sdp_action.optLong("applies_to_portal");
            selectQuery.addSelectColumn(Column.getColumn("WFSDPActionDetails", "ACTIONID"));
            selectQuery.addSelectColumn(Column.getColumn("WFSDPActionDetails", "ID"));
            Join join = new Join("WFAction", "WFSDPActionDetails", new String []{"ACTIONID"}, new String []{"ACTIONID"}, 1);
            selectQuery.addJoin(join);
            crit = crit.and(new Criteria(Column.getColumn("WFSDPActionDetails", "OPERATIONNAME"), operation, 0));
            crit = crit.and(new Criteria(Column.getColumn("WFSDPActionDetails", "APPLIES_TO_PORTAL"), applies_to_portal, 0));
        }
        selectQuery.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(selectQuery);
        return dobj == null || dobj.isEmpty();
    }

    public static Field modifyFieldForWF(Field apiField, String moduleEntityName, JSONObject metaObject) throws Exception {
        // A lookup field is replaced by the identifier field of its lookup entity. If that entity
        // name is unknown, the API field is kept.
        if(metaObject.has("lookup_entity")) {
            Entity fieldEntity = Entity.getByName(metaObject.optString("lookup_entity"));
            return fieldEntity != null ? fieldEntity.getIdentifierField() : apiField;
        }
        return apiField;
    }

    /**
     * Output keeps the input positions. Plain string entries are skipped, and org.json pads
     * skipped slots with null when a later index is written, so a string at index 0 leaves a null
     * there.
     */
    public Object getTransformedUserDislayValue(Field field, JSONArray fieldValues) throws Exception {
        JSONArray returnValue = new JSONArray();
        int fieldSize = fieldValues.length();
        for (int i = 0; i < fieldSize; i++) {
            if(fieldValues.get(i) instanceof String) {
                continue;
            }
            JSONObject fieldValue = fieldValues.getJSONObject(i);
            // optLong gives 0 when "id" is missing, and that 0 is then looked up like any other
            // id.
            Long userId = fieldValue.optLong("id");
            String alias_entity = fieldValue.optString("alias_entity","");
            try {
                if(!alias_entity.equals("")){
                    fieldValue = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName(alias_entity), userId);
                }else{
                    // Without an alias entity, a user is shown only while active; otherwise the
                    // removed-field placeholder replaces it.
                    fieldValue = WorkFlowInternalBridge.getInstance().isActiveUser(userId) ? fieldValue : null;
                }
                if (fieldValue==null || String.valueOf(fieldValue).equals("{}")) {
                    fieldValue = new JSONObject().put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")");
                }
                // alias_entity is put back on the result so the caller can still tell which entity
                // each value came from.
                if(!alias_entity.equals("")){
                    fieldValue.put("alias_entity", alias_entity);
                }
                returnValue.put(i, fieldValue);
            } catch (SDPAPIException e) {
                WF_LOGGER.logFiner("SDPAPIException in getTransformedUserDislayValue", e);
                // Only error code 4001 gets the placeholder. Other SDPAPIException codes leave the
                // slot unfilled, and any other exception propagates out of the method.
                if(e.getErrorCode() == 4001) {
                    returnValue.put(i, new JSONObject().put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")"));
                    if(!alias_entity.equals("")){
                        returnValue.getJSONObject(i).put("alias_entity", alias_entity);
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * The validator entity comes from the module name. Returns null when module is null, no
     * workflow config exists, or construction fails, since that failure is only logged.
     */
    public static RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, WorkFlowConfig.WorkFlowType workFlowType, String module) throws SDPAPIException {
        if (module != null) {
            Optional<WorkFlowConfig> ruleConfigObj = WorkFlowConfig.getWorkflowConf(module, workFlowType);
            if (ruleConfigObj.isPresent()) {
                try {
                    Class<WorkFlow> validatorClass = ruleConfigObj.get().getWorkFlowCriteriaValidatorClass();
                    // The constructor taking WorkFlowMetaDetails is used when the current request
                    // yields details; otherwise the two-argument constructor is required on the
                    // validator class.
                    if(APIContext.getAPIRequest() != null) {
                        WorkFlowMetaDetails details = getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
                        if(details != null) {
                            return (WorkFlowCriteriaValidator) validatorClass.getConstructor(Entity.class, EntityBeanObject.class, WorkFlowMetaDetails.class).newInstance(Entity.getByName(module), currentBean, details);
                        }
                    }
                    return (WorkFlowCriteriaValidator) validatorClass.getConstructor(Entity.class, EntityBeanObject.class).newInstance(Entity.getByName(module), currentBean);
                } catch (Exception e) {
                    WF_LOGGER.logSevere("Exception occured while getting rule validator instance.", e);
                }
            }
        }
        return null;
    }

    /**
     * The lookup order is the request transient value, then the thread-local, which is also copied
     * onto the request. Otherwise a new instance is stored in both places, so later calls in the
     * same request or thread share one object. resolveBaseDataFromInput runs on every call,
     * including when a cached instance is reused.
     */
    public static WorkFlowBaseData getWorkFlowBaseData(APIRequest apiRequest, Entity currentEntity, EntityBeanObject eob) {
        WorkFlowBaseData workFlowBaseData = null;
        if (apiRequest != null) {
            if (apiRequest.getTransientValue("workflow_base_data") != null) {
                workFlowBaseData = (WorkFlowBaseData) apiRequest.getTransientValue("workflow_base_data");
            } else if (MDHThreadLocal.getAdditionalInfo("workflow_base_data") != null) {
                workFlowBaseData = (WorkFlowBaseData) MDHThreadLocal.getAdditionalInfo("workflow_base_data");
                apiRequest.setTransientValue("workflow_base_data",workFlowBaseData);
            }
        }
        if (workFlowBaseData == null) {
            workFlowBaseData = new WorkFlowBaseData();
            MDHThreadLocal.setAdditionalInfo("workflow_base_data", workFlowBaseData);
            if(apiRequest != null) {
                apiRequest.setTransientValue("workflow_base_data", workFlowBaseData);
            }
        }
        workFlowBaseData.resolveBaseDataFromInput(apiRequest, currentEntity, eob);
        return workFlowBaseData;
    }

    public static WorkFlowBaseData getWorkFlowBaseData(EntityEvent event) {
        // The new bean is preferred, and the old read-only bean is used when the event has no new
        // bean.
        EntityBeanObject bean = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
        return getWorkFlowBaseData(event.request, event.getEntity(), bean);
    }

    public static WorkFlowBaseData getWorkFlowBaseData(APIRequest apiRequest) {
        Entity currentEntity = null;
        if (apiRequest != null) {
            currentEntity = apiRequest.entity;
        }
        return getWorkFlowBaseData(apiRequest, currentEntity, null);
    }

    public static APIResult getSDPActionInstanceDetails(APIRequest apiRequest) {
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("sdp_action_instance_details");
        EntityMessages em = new EntityMessages();
        try {
            // Only technicians may read instance details; others get a 4002 failure in the
            // response messages.
            if(!ServiceDeskUtil.getInstance().isTechnician()){
                throw new SDPAPIException("api.chat.operation.not.allowed", 4002);
            }
            Long currentPortal = MDHThreadLocal.getHelpdesk();
            SelectQuery assocData = new SelectQueryImpl(Table.getTable("SDPActionInstanceDetails"));
            assocData.addSelectColumn(Column.getColumn("SDPActionInstanceDetails", "CHILD_ENTITY"));
            assocData.addSelectColumn(Column.getColumn("SDPActionInstanceDetails", "CHILD_ENTITY_ID"));
            assocData.addSelectColumn(Column.getColumn("SDPActionInstanceDetails", "CHILD_ENTITY_PORTAL_ID"));
            assocData.addSelectColumn(Column.getColumn("SDPActionInstanceDetails", "OPERATION_TYPE"));
            assocData.addSelectColumn(Column.getColumn("SDPActionInstanceDetails", "CREATED_ON"));

            Criteria crit = new Criteria(Column.getColumn("SDPActionInstanceDetails", "PARENT_ENTITY"), (Object)WorkFlowRuleUtil.getModuleId(apiRequest.entity.getName()), 0);
            crit = crit.and(new Criteria(Column.getColumn("SDPActionInstanceDetails", "PARENT_ENTITY_ID"), (Object)apiRequest.entityId, 0));
            crit = crit.and(new Criteria(Column.getColumn("SDPActionInstanceDetails", "PARENT_ENTITY_PORTAL_ID"), (Object)currentPortal, 0));

            assocData.setCriteria(crit);
            DataObject dobj = DataAccessUtil.getInstance().get(assocData);
            if(dobj != null && dobj.containsTable("SDPActionInstanceDetails")) {
                Iterator itr = dobj.getRows("SDPActionInstanceDetails");
                response.setData(new JSONObject[0]);
                while (itr.hasNext()){
                    Row row = (Row)itr.next();
                    JSONObject rowData = new JSONObject();
                    try {
                        Long childModuleID = row.getLong("CHILD_ENTITY");
                        Long childPortal = row.getLong("CHILD_ENTITY_PORTAL_ID");
                        // Each row switches the thread-local and API context to the child's portal
                        // so the child module name and data are resolved there. The finally
                        // restores the current portal before the next row, even if one lookup
                        // throws. Such an exception then skips the remaining rows and is reported
                        // as a failure.
                        if(!currentPortal.equals(childPortal)) {
                            MDHThreadLocal.setHelpdeskId(childPortal);
                            APIContext.storeCurrentPortal(childPortal.toString());
                        }
                        String childModName = WorkFlowRuleUtil.getModuleName(childModuleID);
                        rowData.put("entity" , new JSONObject().put("id", childModuleID).put("name",childModName ));
                        rowData.put("data", APIFrameworkUtil.getRefEntityPartialData(Entity.getByName(childModName), row.getLong("CHILD_ENTITY_ID")) );
                        rowData.put("portal" , new JSONObject().put("id", childPortal).put("name", MDHSettings.getInstance().getHelpdeskName(childPortal)));
                    }finally {
                        MDHThreadLocal.setHelpdeskId(currentPortal);
                        APIContext.storeCurrentPortal(currentPortal.toString());
                    }
                    rowData.put("OPERATION_TYPE".toLowerCase(), row.getString("OPERATION_TYPE"));
                    rowData.put("created_on",SDPAPIUtil.getDateObject(row.getLong("CREATED_ON")));
                    response.setData(rowData);
                }
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception while fetching SDP Action Instance details for module: "+apiRequest.entity.getDisplayValue(), e);
            em.addFailure(e);
        }finally {
            // Messages are attached in finally, so failures are reported alongside whatever rows
            // were already added.
            response.addMessages(em);
        }
        return new APIResult(response);
    }

    /**
     * An undeleted flow statement referencing the action settles it as referenced. Only when there
     * is none is checkIfActionsAreUsed consulted.
     */
    public static boolean checkForActionReference(Long actionID) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Flow_Statement"));
        selectQuery.addSelectColumn(Column.getColumn("Flow_Statement", "STATEMENTID"));
        Criteria crit = new Criteria(Column.getColumn("Flow_Statement", "ACTIONID"), actionID, 0);
        crit = crit.and(new Criteria(Column.getColumn("Flow_Statement", "ISDELETED"), false, 0));
        selectQuery.setCriteria(crit);
        DataObject flowDO = DataAccessUtil.getInstance().get(selectQuery);
        if(flowDO == null || !flowDO.containsTable("Flow_Statement")) {
            return checkIfActionsAreUsed(new ArrayList<>(Arrays.asList(actionID)), null, true);
        }
        return true;
    }

    public static void deleteSDPActions(APIRequest apiRequest, Long moduleID) throws Exception {
        String moduleName = WorkFlowRuleUtil.getModuleName(moduleID);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFAction"));
        selectQuery.addSelectColumn(Column.getColumn("WFAction", "ACTIONID"));
        Criteria baseCrit = new Criteria(Column.getColumn("WFAction", "TYPE"), "sdp_action", 0);

        Join join = new Join("WFAction", "WFSDPActionDetails", new String []{"ACTIONID"}, new String []{"ACTIONID"}, 1);
        selectQuery.addJoin(join);
        selectQuery.addSelectColumn(Column.getColumn("WFSDPActionDetails", "ACTIONID"));
        // The "*" prefix goes into the match value, so this selects sdp_action actions by the
        // operation name's relation to the module name.
        baseCrit = baseCrit.and(new Criteria(Column.getColumn("WFSDPActionDetails", "OPERATIONNAME"), (Object)("*"+moduleName), 2));
        selectQuery.setCriteria(baseCrit);

        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        // Nothing is deleted when no matching sdp_action exists.
        if (dataObject.containsTable("WFAction")) {
            ArrayList<Long> actionIDs = new ArrayList<>();

            Iterator itr = dataObject.getRows("WFAction");
            while (itr.hasNext()) {
                Row row = (Row)itr.next();
                actionIDs.add(row.getLong("ACTIONID"));
            }

            // The map rows and the Flow_Statement references are cleared before the WFAction rows
            // are deleted, so no remaining row still points at a removed action.
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WFRule_Action_Map", "ACTIONID"), actionIDs.toArray(), 8));
            UpdateQuery updateQuery = new UpdateQueryImpl("Flow_Statement");
            updateQuery.setCriteria(new Criteria(Column.getColumn("Flow_Statement", "ACTIONID"), actionIDs.toArray(), 8));
            updateQuery.setUpdateColumn("ACTIONID", null);
            DataAccessUtil.getInstance().update(updateQuery);
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionIDs.toArray(), 8));

            // Instance details are removed whether the module was the parent or the child of an
            // invocation.
            Criteria mappingDelCrit = new Criteria(Column.getColumn("SDPActionInstanceDetails", "PARENT_ENTITY"), moduleID, 0)
                    .or(new Criteria(Column.getColumn("SDPActionInstanceDetails", "CHILD_ENTITY"), moduleID, 0));
            DataAccessUtil.getInstance().delete(mappingDelCrit);
        }
    }

    /**
     * Returns the first message of the first entity message, followed by the display names of its
     * fields. Returns null on success, when no message is found, or when parsing fails.
     */
    public static String getMessageObjectForAPIFailure(APIRequest apiRequest, SDPActionDispatcher.SDPInvokeActionDetail invokeActionDetail) throws Exception {
        try {
            if (apiRequest != null && apiRequest.er.getFinalStatus() != MessageType.SUCCESS) {
                List<EntityMessages> messages = apiRequest.er.getMessages();

                // An empty messages list throws here and ends in the outer catch, so the result is
                // null.
                if(messages != null && messages.get(0) != null) {
                    EntityMessages em = messages.get(0);
                    List<Message> msgList= em.getMessages();

                    if(msgList != null && msgList.get(0) != null) {
                        Message message = msgList.get(0);
                        message.getErrorCode();
                        StringBuilder errorMessage = new StringBuilder(message.getMessageJSON().optString("message"));
                        // "fields" is preferred over "field". A value that is not a JSONArray
                        // fails the cast in the inner try and is then resolved as a single field
                        // name.
                        Object fields = message.getMessageJSON().has("fields") ? message.getMessageJSON().opt("fields") : message.getMessageJSON().opt("field");
                        if (fields != null) {
                            try {
                                ArrayList<String> fieldsList = new ArrayList<>();
                                for (Object field : (JSONArray) fields) {
                                    String fieldDisplayName = EntityFields.getFieldByName(Entity.getByName(invokeActionDetail.getOperationEntity()), field.toString()).getDisplayValue();
                                    fieldsList.add(fieldDisplayName);
                                }
                                errorMessage.append(" ").append(fieldsList.toString());
                            }catch (Exception e) {
                                String fieldDisplayName = EntityFields.getFieldByName(Entity.getByName(invokeActionDetail.getOperationEntity()), fields.toString()).getDisplayValue();
                                errorMessage.append(" ").append(fieldDisplayName);
                                WF_LOGGER.logFiner("Exception while getMessageObjectForAPIFailure", e);
                            }
                        }
                        return errorMessage.toString();
                    }
                }
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception while parsing api failure message", e);
        }
        return null;
    }

	public static JSONObject getFailureMessageObjectFromInternalAPICallResult(InternalAPICallDetail.InternalAPICallResult internalAPICallResult) {
		APIRequest authorizedActionRequest = internalAPICallResult.getApiRequest();
		return getFailureMessageObjectFromAPIRequest(authorizedActionRequest);
	}

	/**
	 * Returns an empty object when the call succeeded. On failure, only the first message of the
	 * first entity message list is reported.
	 */
	public static JSONObject getFailureMessageObjectFromAPIRequest(APIRequest authorizedActionRequest) {
		JSONObject resultObject = new JSONObject();
		if(!SDPAPIUtil.isAPICallSuccessfull(authorizedActionRequest)) {
			List<EntityMessages> messages = authorizedActionRequest.er.getMessages();
			if(messages != null){
				EntityMessages em = messages.get(0);
				if(em != null){
					List<Message> msgList = em.getMessages();
					if(msgList != null){
						Message message = msgList.get(0);
						if(message != null){
							resultObject.put("status_code", String.valueOf(message.getErrorCode()));
							resultObject.put("message", message.getMessageJSON().optString("message"));
							resultObject.put("fields", message.getMessageJSON().optString("fields"));
							resultObject.put("field", message.getMessageJSON().optString("field"));
						}
					}
				}
			}
		}
		return resultObject;
	}

	/**
	 * Allows a sub-field when any action type mapped to its API name is in supportedActions. A
	 * null set allows none.
	 */
	public static boolean isActSubFldsAllowed(Field childfield,Set<WorkFlowConfig.ActionType> supportedActions){
		WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
		if (supportedActions != null ) {
			ArrayList<WorkFlowConfig.ActionType> actionTypeList = WorkFlowConfig.ActionType.getValuesForAPIName(childfield.getName());
			for (int i = 0; i < actionTypeList.size(); i++) {
				WorkFlowConfig.ActionType actionType = actionTypeList.get(i);
				if (supportedActions.contains(actionType)) {
					return true;
				}
			}
		}
		return false;
	}

	public HashSet<String> getCriteriaInvalidFields() {
		HashSet<String> criteriaInvalidFields = new HashSet<>();
		criteriaInvalidFields.add("workflow");
		criteriaInvalidFields.add("flow_instance");
		criteriaInvalidFields.add("deleted_time");
		criteriaInvalidFields.add("tags");
		return criteriaInvalidFields;
	}

	/**
	 * The first matching branch wins, and "criteria" is tested as a substring before the exact
	 * matches. For "action_properties" the shared static set is returned, so callers must not
	 * modify the result.
	 */
	public HashSet<String> getInvalidFields(String contextParam) {
		HashSet<String> invalidFields = new HashSet<>();
			if(contextParam != null) {
				if (contextParam.contains("criteria")) {
					invalidFields = getCriteriaInvalidFields();
				} else if (contextParam.equals("action_properties")) {
					invalidFields = INVALID_ACTION_PROPERTIES;
				} else if (contextParam.contains("field_update")) {
					invalidFields.add("tags");
				} else if (contextParam.contains("advanced_search_filter") || "list_view_filter".equals(contextParam)) {
					invalidFields.add("scheduled_timers");
				}
				else if(contextParam.equals("transition.during.mandatory")||contextParam.equals("transition.during.optional")){
					invalidFields.add("approval_status");
				}

			}
			return invalidFields;
		}

	/**
	 * Checks whether the metainfo should be included or not
	 *
	 * @param field
	 * @param contextParam
	 * @return true if the metainfo should be included else false
	 */
	public boolean includeFieldInMetaInfo(Field field, String contextParam) {
		FieldType type = field.getFieldType();
		HashSet<String> invalidFieldsInContext = getInvalidFields(contextParam);
		String userType = null;
		try {
			// If the lookup fails, userType stays null, so the requester and technician checks
			// below treat the caller as neither.
			userType = ServiceDeskUtil.getInstance().getUserType(APIContext.getAPIRequest().userId);
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception while getting user type", e);
		}
		// Requesters may not filter lists on workflow or flow_instance.
		if ("advanced_search_filter".equals(contextParam) || "list_view_filter".equals(contextParam)) {
			if (("flow_instance".equals(field.getName()) || "workflow".equals(field.getName())) && "Requester".equals(userType)) {
				return false;
			}
			else if (invalidFieldsInContext.contains(field.getName())) {
				return false;
			}
		}
		// Reports and imports hide the same restricted workflow fields as workflow contexts.
		if (("reports".equals(contextParam) || "import".equals(contextParam)) && isRestrictedWorkFlowField(field)) {
			return false;
		}
		if (contextParam != null && contextParam.contains("field_update")) {
			if (field.isReadOnly() || field.isIdentifier() || field.isStandaloneCRUD() ||
					invalidFieldsInContext.contains(field.getName()) ||
					FieldType.DATETIME == type || FieldType.DATE == type || FieldType.COLOR == type
					|| FieldType.HTML == type || "Email".equalsIgnoreCase(field.getDisplayType())
					|| "Phone".equalsIgnoreCase(field.getDisplayType()) || "Url".equalsIgnoreCase(field.getDisplayType())
					|| "attachment".equals(field.getRefEntityName()) || (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after"))) {
				return false;
			}
		}
		if (contextParam != null && (contextParam.contains("criteria") || "workflow.switch".equals(contextParam) ||
				"transition.during.mandatory".equals(contextParam) ||
				"transition.during.optional".equals(contextParam))) {
			if (field.isIdentifier() || field.isStandaloneCRUD() ||
					invalidFieldsInContext.contains(field.getName()) ||
					FieldType.COLOR == type || FieldType.HTML == type || "Email".equalsIgnoreCase(field.getDisplayType())
					|| "Phone".equalsIgnoreCase(field.getDisplayType()) || "Url".equalsIgnoreCase(field.getDisplayType())
					|| "attachment".equals(field.getRefEntityName()) || (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after")) || AssociationUtil.getInstance().isAssociationField(field)) {
				return false;
			}
			// Transition forms also drop read-only fields, which criteria and switch contexts
			// keep.
			if( ("transition.during.mandatory".equals(contextParam) ||
					"transition.during.optional".equals(contextParam)) && field.isReadOnly() ){
				return false;
			}
		}
		if ("workflow.switch".equals(contextParam)) {
			if(field.getRefEntity() != null && field.getRefEntity().isDescendantOf(Entity.getByName("orguser"))) {
				return false;
			}
			if (!"Pick List".equals(field.getDisplayType()) && !"Radio".equals(field.getDisplayType())) {
				return false;
			}
		}
		// Timer fields are offered only in pre- and post-rule criteria.
		if(!"pre_rule.criteria".equals(contextParam) && !"post_rule.criteria".equals(contextParam)){
			ArrayList<String> invalidFields = new ArrayList<>();
			invalidFields.add("timer_name");
			invalidFields.add("timer_stage_name");
			invalidFields.add("repeat_count");
			invalidFields.add("current_scheduled_timer");
			if(invalidFields.contains(field.getName())) {
				return false;
			}
		}
		if ("timer.initial_delay_configuration".equals(contextParam) &&
				((FieldType.DATE != type && FieldType.DATETIME != type && !field.isUDFFieldHolder() && !field.isGroupHolder())
				|| ("deleted_time".equals(field.getName())))) {
			return false;
		}
		if("workflow.state_field".equals(contextParam)){
			Entity referEntity = field.getRefEntity();
			String fieldDisplayType = field.getDisplayType();
			String referEntityName = field.getRefEntityName();
			Optional<FlowBuilderUtil> flowBuilderUtil = FlowBuilderUtil.getInstance(module);
			// && binds tighter than ||, so this rejects a field that has no referenced entity, or
			// is not a pick list, or whose reference is neither status nor a configuration module,
			// unless it is the flow's own state field.
			if(referEntity == null
					|| !CustomModuleConstants.CustomFieldType.PICK_LIST.getFieldName().equals(fieldDisplayType)
					|| (!referEntityName.equalsIgnoreCase("status") && (!(referEntity instanceof SDModule) || !CustomModuleConstants.CustomEntityType.CONFIGURATION.equals(((SDModule) referEntity).getCustomEntityType())))
					&&( !flowBuilderUtil.isPresent() ||  !field.getName().equalsIgnoreCase(flowBuilderUtil.get().flowConfig.getStateFieldName()))){
				return false;
			}
		}
		if(contextParam != null && contextParam.contains("action_properties")){
			if(invalidFieldsInContext.contains(field.getName())){
				return false;
			}
		}
		// This field is hidden in every context.
		if(field.getName().equals("transition_to_execute")) {
			return false;
		}
		if(contextParam != null && ("transition.during.mandatory".equals(contextParam)
				|| "transition.during.optional".equals(contextParam))){
			// The entity's primary field is left out of transition forms. If the handler lookup
			// fails, the field stays included.
			try{
				Entity currEntity = field.getEntity();
				AbstractEntityHandler handler = (AbstractEntityHandler) currEntity.getHandlerInstance();
				Field primaryField = handler != null ? handler.getPrimaryField(currEntity) : null;
				if(field.equals(primaryField)){
					return false;
				}
			} catch (SDPAPIException e) {
				//do nothing
			}
		}
		// In list views, workflow columns are shown only to technicians, and this decision skips
		// the checks below.
		if("list_view".equals(contextParam) && ("workflow".equals(field.getName()) || "flow_instance".equals(field.getName()))){
			try{
				return "Technician".equals(userType);
			} catch (Exception e) {
				WF_LOGGER.logSevere("Exception while including field in metainfo", e);
			}
		}
		// Last check for any workflow-related context, matched by substring in isWorkflowContext.
		if (isWorkflowContext(contextParam)) {
			return !isRestrictedWorkFlowField(field);
		}
		return true;
	}

	/**
	 * Checks whether the child fields should be allowed to be displayed in metainfo
	 *
	 * @param f
	 * @param childfield
	 * @return True or False based upon below logic
	 */
	public boolean includeChildFields(Field f, Field childfield, String contextParam) {
		if (contextParam != null && contextParam.contains("field_update")) {
			return false;
		}
		Entity referEntity = f.getRefEntity();
		try {
			if(referEntity != null) {
				if (referEntity.getHandlerInstance() instanceof DefaultEntityHandler) {
					DefaultEntityHandler entityHandler = (DefaultEntityHandler) referEntity.getHandlerInstance();
					if (entityHandler.getPrimaryField(referEntity) != null && entityHandler.getPrimaryField(referEntity).getName().equals(childfield.getName())) {
						return true;
					}
					switch (referEntity.getName()) {
						case "user": case "technician": {
							ArrayList<String> userSubFieldsList = new ArrayList<>();
							userSubFieldsList.add("email_id");
							if (!ServiceDeskUtil.isSCPLicense()){
								userSubFieldsList.add("is_vipuser");
							}
							return (userSubFieldsList.contains(childfield.getName()));
						}
						default:
							return false;
					}
				}
			}
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception occurred while including child fields", e);
		}
		return false;
	}

	/**
	 * Substring match, so values such as "transition.during.mandatory", "workflow.switch" and
	 * "timer.initial_delay_configuration" all count. "action_properties" must match exactly.
	 */
	public boolean isWorkflowContext(String contextParam) {
		boolean isWorkflowContext = false;
		if (contextParam != null) {
			isWorkflowContext = contextParam.contains("field_update") || contextParam.contains("criteria")
					|| contextParam.contains("sdp_action") || contextParam.contains("transition") || contextParam.contains("workflow")
					|| contextParam.contains("timer") || contextParam.equals("action_properties");
		}
		return isWorkflowContext;
	}

	/**
	 * Walks obj along path from pos and returns the value found. When a step hits an array and
	 * more path remains, each element must be a JSONObject; the rest of the path is applied to
	 * each one and the results are collected. For example, path ["a","b"] over
	 * {"a":[{"b":1},{"b":2}]} gives [1,2]. An empty array yields null. A scalar met before the
	 * path ends is returned as it is.
	 */
	public static Object traverse(String[] path, int pos, Field field, JSONObject obj) {
		Object toRet = null;
		if (path.length > pos) {
			String key = path[pos++];
			toRet = obj.opt(key);
			if (toRet != null) {
				if (toRet instanceof JSONArray tempArr) {
					if (path.length > pos) {
						JSONArray retArr = new JSONArray();
						for (Object tempObj : tempArr) {
							retArr.put(traverse(path, pos, field, (JSONObject) tempObj));
						}
						toRet = (retArr.length() > 0) ? retArr : null;
					} else {
						toRet = (tempArr.length() > 0) ? tempArr : null;
					}
				} else if (path.length > pos && toRet instanceof JSONObject) {
					toRet = traverse(path, pos, field, (JSONObject) toRet);
				}
			}
		}
		return toRet;
	}

	public static boolean isUserEntity(Entity entity){
		Entity orgUserEntity = Entity.getByName("orguser");
		return isChildEntity(entity,orgUserEntity);
	}

	public boolean validateFieldFromEntity(String fieldName, Entity entity) {
		return APIFrameworkUtil.getFieldForXPath(entity, fieldName) != null; 
		        }

	  public void validateFlowField( String flowFieldName, String entityName)
	            throws SDPAPIException {
	    
	    
	  }

	public JSONObject constructWorkflowHistoryJSONForInternalEvent(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail)
	{
		JSONObject historyDescriptionJSON = new JSONObject();
		WorkFlowConfig.ActionType actionType = actionDetail.getActionType();

		historyDescriptionJSON.put("action",actionType.toString());
		historyDescriptionJSON.put("IsWorkFlowHistory",true);
		populateWorkFlowDetailsInHistoryJSON(historyDescriptionJSON,workFlowExecutionIO,actionDetail);

		return historyDescriptionJSON;
    }

	/**
	 * Builds the history message key and its arguments for the running workflow type.
	 * BUSINESS_RULES and CUSTOM_TRIGGER read onGoingStack.get(0) without a guard, so they expect
	 * at least one ongoing operation. A type with no case, or a business rule whose operation has
	 * no name, returns a null key and an empty array.
	 */
	public static Pair<String, JSONArray> getAutomatioHistoryKeyValueForAction(
			WorkFlowExecutionIO workFlowExecutionIO,ActionDetail actionDetail,ActionResult actionResult,String extended_module
	){
		WorkFlowConfig.WorkFlowType workFlowType = workFlowExecutionIO.workFlowType;
		Stack<WorkFlowOperationInfo.OperationDetail> onGoingStack = workFlowExecutionIO.getWorkFlowOperationInfo().get().getOnGoingWorkFlowOperationStack();
		// Optional.of throws on null, so the isPresent() checks below only ever see a present
		// value.
		Optional<WorkFlowOperationInfo.OperationDetail> operationDetail = Optional.of(workFlowExecutionIO.getWorkFlowOperationInfo().get().getRecentWorkFlowOperation());
		String  actionValKey = null;
		JSONArray actionNameVal = new JSONArray();
		actionDetail.getActionType();
		String actionName = ((AbstractActionDetail) actionDetail).getName();

		JSONObject newBean 	= 	workFlowExecutionIO.bindings.getNewEntityObject();
		JSONObject oldBean 	= 	workFlowExecutionIO.bindings.getOldEntityObject();
		// Stays "-" when neither the new nor the old entity carries a workflow.
		String workflowName = "-";
		if(newBean != null && !newBean.isNull("workflow")){
			workflowName = newBean.getJSONObject("workflow").optString("name");
		}
		else if(oldBean != null && !oldBean.isNull("workflow")){
			workflowName = oldBean.getJSONObject("workflow").optString("name");
		}
		switch (workFlowType){
			case BUSINESS_RULES -> {
				String opName = onGoingStack.get(0).getOperationName();
				if(opName != null){
					actionValKey = "history.br";
					if(onGoingStack.size() > 1 && operationDetail.isPresent()){
						// Arguments are outer operation, inner operation, then the entity display
						// value or "" when no extended module is given.
						actionNameVal.put(opName);
						actionNameVal.put(onGoingStack.get(1).getOperationName());
					}else {
						actionNameVal.put("-");
						actionNameVal.put(onGoingStack.get(0).getOperationName());
					}
					if(extended_module != null){
						actionNameVal.put(Entity.getByName(workFlowExecutionIO.currentEntityName).getDisplayValue());
					}else{
						actionNameVal.put("");
					}
				}

			}
			case CUSTOM_TRIGGER -> {
				actionValKey = "history.ct";
				if(onGoingStack.size() > 1 && operationDetail.isPresent()){
					actionNameVal.put(onGoingStack.get(0).getOperationName());
					actionNameVal.put(onGoingStack.get(1).getOperationName());
				}else {
					actionNameVal.put("-");
					actionNameVal.put(onGoingStack.get(0).getOperationName());
				}
				if(extended_module != null){
					actionNameVal.put(Entity.getByName(workFlowExecutionIO.currentEntityName).getDisplayValue());
				}else{
					actionNameVal.put("");
				}
			}
			case CUSTOM_MENU -> {
				if(actionResult.actionResultJSON != null && actionResult.actionResultJSON.length() != 0){
					actionValKey = "history.cm";
				}else{
					actionValKey = "sdp.request.history.action";
				}
				if(!onGoingStack.isEmpty()){
					actionNameVal.put(onGoingStack.get(0).getOperationName());
				}
			}
			case FLOW_BUILDER -> {
				JSONObject additionalInfo = workFlowExecutionIO.getWorkFlowOperationInfo().get().getWorkFlowAdditionalInfo();
				String displayValue = SDModuleUtil.getModuleDetails(workFlowExecutionIO.currentEntityName).getDisplayValue();
				String operationType = !onGoingStack.isEmpty() && operationDetail.isPresent() ? onGoingStack.get(0).getOperationType() :null;
				actionValKey = "history.executedfrom.workflow";
				actionNameVal.put(displayValue);
				actionNameVal.put(workflowName);
				if(additionalInfo != null && !additionalInfo.isEmpty() && "rule".equalsIgnoreCase(operationType)){
					actionValKey = onGoingStack.isEmpty() ? "history.executedfrom.workflow" :
						"history.executedfrom.workflow.rule";
					// Flow builder arguments are module display value, workflow name, then
					// transition and rule name when the operation is a rule, then the action name.
					actionNameVal.put(additionalInfo.get("EXECUTED_TRANSITION_NAME"));
					if(onGoingStack.size() > 0 && operationDetail.isPresent()){
						actionNameVal.put(onGoingStack.get(0).getOperationName());
					}
				}
				// An action with no name replaces everything built above with the workflow name
				// alone.
				if(actionName == null){
					actionValKey = "invoked.from.workflow";
					actionNameVal = new JSONArray();
					actionNameVal.put(workflowName);
				}else{
					actionNameVal.put(actionName);
				}
			}
			case TIMER_STAGE_PRE_RULES, TIMER_STAGE_POST_RULES ->{
				actionValKey = workFlowType == WorkFlowConfig.WorkFlowType.TIMER_STAGE_PRE_RULES ? "timer.during.rule" : "timer.after.rule";
				if(onGoingStack.size() > 1 && operationDetail.isPresent()){
					actionNameVal.put(onGoingStack.get(1).getOperationName());
				}else {
					actionNameVal.put("-");
				}
				// A timer rule chained from a flow builder run is logged as executed from the
				// workflow, and the timer key is dropped.
				if (workFlowExecutionIO.getWorkFlowOperationInfo().get().getWorkFlowOperationInfoChain().isPresent()) {
					WorkFlowOperationInfo workFlowOperationInfo = workFlowExecutionIO.getWorkFlowOperationInfo().get().getWorkFlowOperationInfoChain().get();
					if(!workFlowOperationInfo.getOnGoingWorkFlowOperationStack().isEmpty() && workFlowOperationInfo.getOnGoingWorkFlowOperationStack().get(0).getWorkFlowType().equals(WorkFlowConfig.WorkFlowType.FLOW_BUILDER)){
						actionValKey = "history.executedfrom.workflow";
						String displayValue = SDModuleUtil.getModuleDetails(workFlowExecutionIO.currentEntityName).getDisplayValue();
						actionNameVal = new JSONArray();
						actionNameVal.put(displayValue);
						actionNameVal.put(workflowName);
						if(onGoingStack.size() > 0 && operationDetail.isPresent()){
							actionNameVal.put(onGoingStack.get(0).getOperationName());
						}
					}
				}
			}
			default -> {
			}
		}
		return Pair.<String, JSONArray>of(actionValKey,actionNameVal);
	}

	/**
	 * The automation key and arguments go under "common.automation". SDP actions also get their
	 * action details and a child-action line.
	 */
	public void populateWorkFlowDetailsInHistoryJSON(JSONObject historyDescriptionJSON, WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {

		Pair<String, JSONArray> automationKeyValue = getAutomatioHistoryKeyValueForAction(workFlowExecutionIO, actionDetail,null,null);

		WorkFlowConfig.ActionType actionType = actionDetail.getActionType();

		if(automationKeyValue != null){
			appendToHistoryDescriptionJSON(historyDescriptionJSON,"common.automation",automationKeyValue.getLeft(),automationKeyValue.getRight());
		}

		if(actionType.equals(WorkFlowConfig.ActionType.SDP_ACTION))
		{
			populateActionInfoInHistoryDetail(historyDescriptionJSON,workFlowExecutionIO,actionDetail);
			appendToHistoryDescriptionJSON(historyDescriptionJSON,"sdp.admin.survey.reports.comment","child.sdp.action.history",null);
		}
	}

	public void populateActionInfoInHistoryDetail(JSONObject historyDescriptionJSON,
			WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
		WorkFlowConfig.ActionType actionType = actionDetail.getActionType();
		JSONArray valueParams = new JSONArray();
		String portal = null;
		// The cast relies on SDP_ACTION details being SDPInvokeActionDetail; any other class would
		// throw ClassCastException.
		if (actionType.equals(WorkFlowConfig.ActionType.SDP_ACTION)) {
			Long sourcePortal = ((SDPActionDispatcher.SDPInvokeActionDetail) actionDetail).getSourcePortalData();
			if (sourcePortal != null) {
				portal = MDHSettings.getInstance().getHelpdeskName(sourcePortal);
			}
		}
		// Falls back to the current thread's helpdesk when there is no source portal or its name
		// is empty.
		if (portal == null || portal.isEmpty()) {
			portal = MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk());
		}
		// The value params are positional: module display name, entity id, then portal name.
		valueParams.put(Entity.getByName(workFlowExecutionIO.currentEntityName).getDisplayValue())
				.put(workFlowExecutionIO.entityID).put(portal);
		appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.info", "sdp.action.module.history", valueParams);
	}

	public static void appendToHistoryDescriptionJSON(JSONObject historyJSON, String fieldKey, String valueI18NKey,
			JSONArray valueParams) {
		appendToHistoryDescriptionJSON(historyJSON, fieldKey, valueI18NKey, valueParams, null);
	}

	public static void appendToHistoryDescriptionJSON(JSONObject historyJSON, String fieldKey, String valueI18NKey,
			JSONArray valueParams, String historyFilterEntity) {
		if (historyJSON != null) {
			JSONArray detailArr = new JSONArray();
			// Existing details are kept and the new entry is appended after them. A null
			// historyJSON is silently ignored.
			if (historyJSON.has("details")) {
				detailArr = historyJSON.getJSONArray("details");
			}
			JSONObject newInfo = new JSONObject();
			newInfo.put("field", fieldKey);
			newInfo.put("value_key", valueI18NKey);
			newInfo.put("value_params", valueParams);
			if (historyFilterEntity != null) {
				newInfo.put("filter_entity", historyFilterEntity);
			}
			detailArr.put(newInfo);
			historyJSON.put("details", detailArr);
		}
	}

	public static boolean isWorkFlowHistoryDescription(Object description) {
		try {
			if (description == null) {
				return false;
			}
			// Anything that is not a JSON object, or whose flag is not a boolean, counts as not a
			// workflow history instead of throwing.
			JSONObject historyDescriptionJSON = new JSONObject(description.toString());
			return historyDescriptionJSON.has("IsWorkFlowHistory")
					&& historyDescriptionJSON.getBoolean("IsWorkFlowHistory");
		} catch (Exception e) {
			// Do nothing
			return false;
		}
	}

	public void updateInternalEventWorkFlowHistoryJSONToHistoryRow(APIRequest apiRequest, Row historyRow, String desc) {
		JSONObject workflowHistoryJson = getWorkFlowHistoryJSONFromInternalEvent(apiRequest);
		if (workflowHistoryJson != null) {
			// The comment text is appended to the history JSON before it is serialised, so the
			// stored description includes it. The null i18n key means org.json leaves value_key
			// out of that entry.
			if (desc != null && !desc.isEmpty()) {
				appendToHistoryDescriptionJSON(workflowHistoryJson, "sdp.admin.survey.reports.comment", null,
						new JSONArray().put(desc));
			}
			// Nothing is written when there is no history JSON, so a non-workflow history row
			// keeps its original description.
			if (historyRow != null) {
				historyRow.set("DESCRIPTION", workflowHistoryJson.toString());
			}
		}
	}

	public static JSONObject getWorkFlowHistoryJSONFromInternalEvent(APIRequest apiRequest) {
		Optional<EntityInternalEvent> entityInternalEvent = getWorkFlowTransientObjFromAPIRequest(
				APIContext.getAPIRequest()).entityInternalEvent;
		// Only a WorkFlowInternalEvent carries the history JSON; any other internal event, or
		// none, yields null.
		if (entityInternalEvent.isPresent() && entityInternalEvent.get() instanceof WorkFlowInternalEvent) {
			WorkFlowInternalEvent workFlowInternalEvent = (WorkFlowInternalEvent) entityInternalEvent.get();
			if (workFlowInternalEvent.getAdditionalData() != null
					&& workFlowInternalEvent.getAdditionalData().has("WORKFLOW_HISTORY_JSON")) {
				JSONObject workflowHistoryJson = (JSONObject) workFlowInternalEvent
						.getInAdditionalData("WORKFLOW_HISTORY_JSON");
				return workflowHistoryJson;
			}
		}
		return null;
	}

	public void handlePostEntityPermanentDeletion(EntityEvent event) {
		// optJSONObject returns null when the deleted entity had no flow instance, and then
		// nothing is deleted.
		EntityBeanObject flowInstanceEntityBeanObj = (EntityBeanObject) event.old_ro_beanobj
				.optJSONObject("flow_instance"); // No I18N
		if (flowInstanceEntityBeanObj != null) {
			Long flowInstanceId = flowInstanceEntityBeanObj.getId();
			String entityName = event.getEntity().getName();
			Long entityId = event.old_ro_beanobj.getId();
			try {
				WF_LOGGER.log("Deleting FlowInstance entry associated with the Entity that is being permanently deleted. "
						+ "Module: " + entityName + " | Entity ID: " + entityId + " | FlowInstance ID: "
						+ flowInstanceId);
				// A failed delete is only logged, so permanent deletion of the entity itself is
				// not interrupted.
				com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().delete(new Criteria(
						Column.getColumn("FlowInstance", "FLOW_INSTANCE_ID"), // No I18N
						flowInstanceId, 0));
			} catch (Exception e) {
				WF_LOGGER.logSevere(
						"Exception while trying to delete FlowInstance row when the associated Entity is permanently deleted."
								+ " Module: " + entityName + " | Entity ID: " + entityId + " | FlowInstance ID: "
								+ flowInstanceId + " | Exception: ",
						e);
			}
		}
	}

	/**
	 * Counts the existing SDP actions for this operation name, portal and module, and reports
	 * whether that count has reached the global maximum.
	 */
	public static boolean checkActionCountForOperation(JSONObject operationJSON, Long applies_to_portal,
			String actionModuleName)
			throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFAction")); // No I18N
		Join join = new Join("WFAction", "WFSDPActionDetails", // No I18N
				new String[] { "ACTIONID" }, new String[] { "ACTIONID" }, // No I18N
				1);
		selectQuery.addJoin(join);
		Long moduleId = getModuleId(actionModuleName);
		Criteria criteria = new Criteria(
				Column.getColumn("WFSDPActionDetails", "OPERATIONNAME"), // No I18N
				operationJSON.getString("name"), 0) // No I18N
						.and(new Criteria(Column.getColumn("WFSDPActionDetails", // No I18N
								"APPLIES_TO_PORTAL"), applies_to_portal, // No I18N
								0))
						.and(new Criteria(
								Column.getColumn("WFAction", "MODULEID"), // No I18N
								moduleId, 0));
		selectQuery.setCriteria(criteria);
		selectQuery
				.addSelectColumn(Column.getColumn("WFAction", "ACTIONID").distinct() // No I18N
						.count());
		// Counting distinct ACTIONID values keeps an action that matches several detail rows from
		// being counted more than once.
		Long count = DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
		Long maxActionsCount = Long.valueOf(GlobalConfigUtil.getInstance()
				.getGlobalConfigValue("MAX_ACTIONS_COUNT", "SDPActions_count"));
		// The configured limit is capped at 100, so a setting of 250 becomes 100 while 40 stays
		// 40. A non-numeric or missing value makes Long.valueOf throw, and that exception reaches
		// the caller.
		maxActionsCount = maxActionsCount > 100 ? 100 : maxActionsCount;
		// True means the limit is already reached, e.g. 100 existing actions against a limit of
		// 100, so no further action should be added.
		return count >= maxActionsCount;
	}

	public static Optional<Map<String, Set>> getResolvedUserMapForAction(WorkFlowExecutionIO workFlowExecutionIO,
			ActionDetail actionDetail) {
		if (workFlowExecutionIO.resolvedUserMap.isPresent()) {
			Map<ActionDetail, Map<String, Set>> resolvedUserMap = workFlowExecutionIO.resolvedUserMap.get();
			if (resolvedUserMap.containsKey(actionDetail)) {
				// ofNullable turns a key mapped to null into an empty result, the same as a
				// missing key.
				return Optional.ofNullable(resolvedUserMap.get(actionDetail));
			}
		}
		return Optional.empty();
	}

	public static Map<String, Set> initAndGetResolvedUserMapForAction(WorkFlowExecutionIO workFlowExecutionIO,
			ActionDetail actionDetail) {
		// The map is written back into workFlowExecutionIO only when none was present. Later puts
		// then go into the map the execution object holds rather than into a discarded copy.
		Map<ActionDetail, Map<String, Set>> resolvedUserMap = workFlowExecutionIO.resolvedUserMap.orElse(new HashMap<>());
		if(!workFlowExecutionIO.resolvedUserMap.isPresent()) {
			workFlowExecutionIO.resolvedUserMap = Optional.of(resolvedUserMap);
		}
		// An entry is created once per action detail, so repeated calls return the same inner map
		// and keep what was added earlier.
		if (!resolvedUserMap.containsKey(actionDetail)) {
			resolvedUserMap.put(actionDetail, new HashMap<>());
		}
		return resolvedUserMap.get(actionDetail);
	}

	public static Optional<Map<String, Set>> getUnResolvedUserMapForAction(WorkFlowExecutionIO workFlowExecutionIO,
			ActionDetail actionDetail) {
		if (workFlowExecutionIO.unResolvedUserMap.isPresent()) {
			Map<ActionDetail, Map<String, Set>> unResolvedUserMap = workFlowExecutionIO.unResolvedUserMap.get();
			if (unResolvedUserMap.containsKey(actionDetail)) {
				return Optional.ofNullable(unResolvedUserMap.get(actionDetail));
			}
		}
		return Optional.empty();
	}

	public static Map<String, Set> initAndGetUnResolvedUserMapForAction(WorkFlowExecutionIO workFlowExecutionIO,
			ActionDetail actionDetail) {
		// Same pattern as the resolved map: the created map is stored on workFlowExecutionIO so
		// entries survive this call.
		Map<ActionDetail, Map<String, Set>> unResolvedUserMap = workFlowExecutionIO.unResolvedUserMap
				.orElse(new HashMap<>());
		if(!workFlowExecutionIO.unResolvedUserMap.isPresent()) {
			workFlowExecutionIO.unResolvedUserMap = Optional.of(unResolvedUserMap);
		}
		if (!unResolvedUserMap.containsKey(actionDetail)) {
			unResolvedUserMap.put(actionDetail, new HashMap<>());
		}
		return unResolvedUserMap.get(actionDetail);
	}

	public static void addToUserTypeListForAction(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail,
			String type, Object value, Boolean isResolved) {
		// isResolved is unboxed here, so passing null throws NullPointerException.
		Map<String, Set> userTypeMap = isResolved ? initAndGetResolvedUserMapForAction(workFlowExecutionIO, actionDetail)
				: initAndGetUnResolvedUserMapForAction(workFlowExecutionIO, actionDetail);
		if (!userTypeMap.containsKey(type)) {
			userTypeMap.put(type, new HashSet<>());
		}
		Set userListForType = userTypeMap.get(type);
		// A Collection is flattened into the set item by item. Any other value, including a Map or
		// null, is added as a single element. Duplicates collapse because the target is a HashSet.
		if (value instanceof Collection<?>) {
			Collection<?> collectionValue = (Collection<?>) value;
			for (Object item : collectionValue) {
				userListForType.add(item);
			}
		} else {
			userListForType.add(value);
		}
	}

	public static void addToUnResolvedUserList(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail,
			String type, Object value) {
		addToUserTypeListForAction(workFlowExecutionIO, actionDetail, type, value, false);
	}

	public static void addToResolvedUserList(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail,
			String type, Object value) {
		addToUserTypeListForAction(workFlowExecutionIO, actionDetail, type, value, true);
	}

	/**
	 * Any failure while checking the role is treated as not authorised.
	 */
	public boolean isAuthorizedForSDPActionOperations() {
		try {
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {// No I18N
				return false;
			}
			return true;
		} catch (Exception e) {
			WF_LOGGER.logWarning("Exception while checking user role", e);//No I18N
			return false;
		}
	}

	/**
	 * Builds the list of user sub-fields offered for a user reference field. Some entries depend
	 * on licence, enabled modules, the field name and the referenced entity.
	 */
	public static ArrayList<String> getUserSubFields(Field f) throws Exception {
		ArrayList<String> userSubFieldsList = new ArrayList<String>();
		userSubFieldsList.add("employee_id"); // No I18N
		userSubFieldsList.add("email_id"); // No I18N
		userSubFieldsList.add("secondary_emailids"); // No I18N
		userSubFieldsList.add("name"); // No I18N
		userSubFieldsList.add("jobtitle"); // No I18N
		userSubFieldsList.add("cost_per_hour"); // No I18N
		if (!ServiceDeskUtil.isSCPLicense()) {
			userSubFieldsList.add("is_vipuser"); // No I18N
		}
		if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
			userSubFieldsList.add("service_request_approver"); // No I18N
		}
		if (ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) {
			userSubFieldsList.add("purchase_approver"); // No I18N
		}
		// is_technician is left out when the field itself is the technician field.
		if (!"technician".equals(f.getName())) {
			userSubFieldsList.add("is_technician"); // No I18N
		}
		// These organisation attributes are added only when the field does not reference orguser.
		// A field without a reference entity throws NullPointerException here.
		if (!"orguser".equals(f.getRefEntity().getName())) {
			userSubFieldsList.add("reporting_to"); // No I18N
			userSubFieldsList.add("department"); // No I18N
			userSubFieldsList.add("domain"); // No I18N
			userSubFieldsList.add("associated_roles"); // No I18N
		}
		return userSubFieldsList;
	}

	/**
	 * Builds the admin system-log text for a rule. ADD and DELETE describe the rule, while UPDATE
	 * lists only the fields present in fieldDiff, plus Id and Module. resultJSON must hold a
	 * "module" object, and for ADD an "events" array, or a NullPointerException is thrown.
	 */
	public static void populateSystemLogForWFRule(EntityBeanObject resultJSON, EntityOperation operation,
			Map<String, FieldDiff> fieldDiff, String ruleType) throws Exception {
		StringBuffer resultStr = new StringBuffer();
		if (operation.equals(EntityOperation.ADD)) {
			resultStr.append("New " + ruleType + " Created "); // No I18N
			resultStr.append("Id - " + resultJSON.optString("id")); // No I18N
			resultStr.append(", Name - " + resultJSON.optString("name")); // No I18N
			resultStr.append(", Description - " + resultJSON.optString("description")); // No I18N
			resultStr.append(", Enabled - " + resultJSON.optString("is_enabled")); // No I18N
			resultStr.append(", Module - " + resultJSON.optJSONObject("module").optString("name"));// No I18N
			// optJSONObject yields null for a JSON null group, and JSONObject.NULL.equals(null) is
			// true, so a null group is skipped.
			if (resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group"))) {//No I18N
				resultStr.append(", Group  - " + resultJSON.optJSONObject("group").optString("name") + "( Id : "//No I18N
						+ resultJSON.optJSONObject("group").optString("id") + ")");//No I18N
			}
			JSONArray events = resultJSON.optJSONArray("events");
			resultStr.append(", Execute During - ");//No I18N
			for (int i = 0; i < events.length(); i++) {
				resultStr.append(events.optJSONObject(i).opt("display_name") + " ");//No I18N
			}
			resultStr.append(", Skip all rules in current group - " + resultJSON.optString("cascade_to_next_group"));//No I18N
			resultStr.append(", Execute on first match - " + resultJSON.optString("execute_on_first_match"));//No I18N
			resultStr.append(", Cascade to Next Rule - " + resultJSON.optString("is_cascade"));	//No I18N
		} else if (operation.equals(EntityOperation.DELETE)) {
			resultStr.append(ruleType + " Deleted. ");//No I18N
			resultStr.append("Id - " + resultJSON.optString("id")); // No I18N
			resultStr.append(", Name - " + resultJSON.optString("name")); // No I18N
			resultStr.append(", Module - " + resultJSON.optJSONObject("module").optString("name"));// No I18N
			if (resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group"))) {//No I18N
				resultStr.append(", Group  - " + resultJSON.optJSONObject("group").optString("name") + "( Id : "//No I18N
						+ resultJSON.optJSONObject("group").optString("id") + ")");//No I18N
			}
		} else if (operation.equals(EntityOperation.UPDATE)) {
			resultStr.append(ruleType + " Updated. ");//No I18N
			resultStr.append("Id - " + resultJSON.optString("id")); // No I18N
			// With a null fieldDiff an update logs only the rule id, without the module.
			if (fieldDiff != null) {
				if (fieldDiff.containsKey("name"))// No I18N
				{
					resultStr.append(", Name - " + resultJSON.optString("name")); // No I18N
				}
				if (fieldDiff.containsKey("description")) {
					resultStr.append(", Description - " + resultJSON.optString("description"));//No I18N
				}
				if (fieldDiff.containsKey("is_enabled")) {
					resultStr.append(", Enabled - " + resultJSON.optString("is_enabled"));//No I18N
				}
				resultStr.append(", Module - " + resultJSON.optJSONObject("module").optString("name"));// No I18N
				if (fieldDiff.containsKey("group") && resultJSON.has("group")//No I18N
						&& !JSONObject.NULL.equals(resultJSON.optJSONObject("group"))) { //No I18N
					resultStr.append(", Group  - " + resultJSON.optJSONObject("group").optString("name")//No I18N
							+ "( Id : " + resultJSON.optJSONObject("group").optString("id") + ")"); //No I18N
				}
				if (fieldDiff.containsKey("events")) {
					JSONArray events = resultJSON.optJSONArray("events");//No I18N
					resultStr.append(", Execute During - "); //No I18N
					for (int i = 0; i < events.length(); i++) {
						resultStr.append(events.optJSONObject(i).opt("display_name") + " ");//No I18N
					}
				}
				if (fieldDiff.containsKey("cascade_to_next_group")) {
					resultStr.append(", Skip all rules in current group - " + resultJSON.optString("cascade_to_next_group"));//No I18N
				}
				if (fieldDiff.containsKey("execute_on_first_match")) {
					resultStr.append(", Execute on first match - " + resultJSON.optString("execute_on_first_match"));//No I18N
				}
				if (fieldDiff.containsKey("is_cascade")) {//No I18N
					resultStr
							.append(", Cascade to Next Rule - " + resultJSON.optString("is_cascade"));	//No I18N
				}
			}
		}
		// The hook runs before logging so it can still append to resultStr.
		modifySystemLogForWFRule(resultJSON, resultStr, operation, ruleType);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", ruleType, resultStr.toString(), "", 2, //No I18N
				EntitySysLogger.OPERATION_MAP.get(operation));
	}

	/**
	 * Same as the rule variant, but for groups. Here the update entry always includes Module, even
	 * when fieldDiff is null.
	 */
	public static void populateSystemLogForWFGroup(EntityBeanObject resultJSON, EntityOperation operation,
			Map<String, FieldDiff> fieldDiff, String groupType) throws Exception {
		StringBuffer resultStr = new StringBuffer();
		if (operation.equals(EntityOperation.ADD)) {
			resultStr.append("New " + groupType + " Group Created. "); // No I18N
			resultStr.append("Id - " + resultJSON.optString("id")); // No I18N
			resultStr.append(", Name - " + resultJSON.optString("name")); // No I18N
			resultStr.append(", Description - " + resultJSON.optString("description")); // No I18N
			resultStr.append(", Module - " + resultJSON.optJSONObject("module").optString("name"));// No I18N
			// Site is logged only when it is present and not a JSON null.
			if (resultJSON.has("site") && !JSONObject.NULL.equals(resultJSON.optJSONObject("site"))) {//No I18N
				JSONObject siteJson = resultJSON.optJSONObject("site");//No I18N
				resultStr.append(", Site - " + siteJson.optString("name") + " (id - " + siteJson.optString("id") +")");//No I18N
			}
		} else if (operation.equals(EntityOperation.UPDATE)) {
			resultStr.append(groupType + " Group Updated. "); // No I18N
			resultStr.append("Id - " + resultJSON.optString("id")); // No I18N
			if (fieldDiff != null) {
				if (fieldDiff.containsKey("name")) { // No I18N
					resultStr.append(", Name - " + resultJSON.optString("name") + " "); // No I18N
				}
				if (fieldDiff.containsKey("description")) { // No I18N
					resultStr.append(", Description - " + resultJSON.optString("description")); // No I18N
				}
			}
			resultStr.append(", Module - " + resultJSON.optJSONObject("module").optString("name")); // No I18N
		} else if (operation.equals(EntityOperation.DELETE)) {
			resultStr.append(groupType + " Group Deleted. "); // No I18N
			resultStr.append("Id - " + resultJSON.optString("id")); // No I18N
			resultStr.append(", Name - " + resultJSON.optString("name")); // No I18N
			resultStr.append(", Module - " + resultJSON.optJSONObject("module").optString("name")); // No I18N
			if (resultJSON.has("site") && !JSONObject.NULL.equals(resultJSON.optJSONObject("site"))) {//No I18N
				JSONObject siteJson = resultJSON.optJSONObject("site");//No I18N
				resultStr.append("Site - " + siteJson.optString("name") + " (id - " + siteJson.optString("id") +") ");//No I18N
			}
		}
		modifySystemLogForWFGroup(resultJSON, resultStr, operation, groupType);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", groupType + " Group", resultStr.toString(), "", 2, // No I18N
				EntitySysLogger.OPERATION_MAP.get(operation));
	}

	private static void modifySystemLogForWFRule(EntityBeanObject resultJSON, StringBuffer resultStr,
			EntityOperation operation, String ruleType) {
	}

	protected static void modifySystemLogForWFGroup(EntityBeanObject resultJSON, StringBuffer resultStr,
			EntityOperation operation, String groupType) {
	}

    public static boolean isFeatureEnabledInMCP(String entityName, SDFeatureEnum featureName){
        // Fails open. An unknown entity, a handler that is not a WorkFlowInstanceHandler, or any
        // exception (including a null entityName) gives true. Only the handler itself can return
        // false.
        try{
            Entity entity = Entity.getByName(entityName.toLowerCase());
            if(entity == null){
                return true;
            }
            APIHandler entityHandler = entity.getHandlerInstance();
            if(!(entityHandler instanceof WorkFlowInstanceHandler)){
                return true;
            }
            // The lookup above uses the lower-cased name, but the handler gets entityName exactly
            // as passed.
            return ((WorkFlowInstanceHandler) entityHandler).isFeatureEnabledForModule(entityName, featureName);
        }catch (Exception e){
            WF_LOGGER.logSevere("Error while checking if feature is enabled in MCP for entity: "+entityName+" and feature: "+featureName, e);
        }
        return true;
    }

    public static boolean isSubEntityEnabledInMCP(String moduleName, SDSubEntityEnum sdSubEntityEnum){
        // Same fail-open rule as isFeatureEnabledInMCP. Only the handler can return false, and an
        // exception is logged and treated as enabled.
        try{
            Entity entity = Entity.getByName(moduleName.toLowerCase());
            if(entity == null){
                return true;
            }
            APIHandler entityHandler = entity.getHandlerInstance();
            if(!(entityHandler instanceof WorkFlowInstanceHandler)){
                return true;
            }

            return ((WorkFlowInstanceHandler) entityHandler).isSubEntityEnabledForModule(moduleName, sdSubEntityEnum);
        }catch (Exception e){
            WF_LOGGER.logSevere("Error while checking if subEntity "+sdSubEntityEnum+" is enabled in MCP for entity: "+moduleName, e);
        }
        return true;
    }

    /**
     * Appends to the caller's list and does not check for an existing entry, so calling it twice
     * adds SDAdmin twice.
     */
    public void getUserRolesForWFActionAuthorization(ArrayList<String> actionConfigRoles) {
        actionConfigRoles.add("SDAdmin");
    }

    /**
     * A new list is built on each call, so callers may change it freely.
     */
    public static ArrayList<String> getWorkFlowFields() {
        ArrayList<String> workFlowFields = new ArrayList<>();
        workFlowFields.add("scheduled_timers");
        workFlowFields.add("current_scheduled_timer");
        workFlowFields.add("timer_name");
        workFlowFields.add("timer_stage_name");
        workFlowFields.add("repeat_count");
        workFlowFields.add("flow_instance");
        workFlowFields.add("workflow");
        workFlowFields.add("transition_to_execute");
        return workFlowFields;
    }

    public static void enableAutomation(EntityEvent event) throws Exception {
        Long entityId = event.request.navigationInfo.getParentId();
        // create the table of the module
        String tableName = "ENTITY_FLOW_INSTANCE_MAPPING_" + entityId;
        SDModule moduleDetails = SDModuleUtil.getModuleDetails(entityId);
        Field parentId = moduleDetails.getIdentifierField();

        Field flowInstance = Entity.getByName("flow_instance").getIdentifierField();
        Field flowBuilder = Entity.getByName("flow_builder").getIdentifierField();
        // Both flags depend only on the module's custom entity type. disableAutomation recomputes
        // them the same way to undo exactly what was added here.
        boolean isFlowBuilderFeatureEnabled = SDFeatureEnum.FLOW_BUILDER.getSupportedModules().contains(moduleDetails.getCustomEntityType());
        boolean isTimerFeatureEnabled = SDFeatureEnum.SIMPLE_TIMERS.getSupportedModules().contains(moduleDetails.getCustomEntityType());
        if(isFlowBuilderFeatureEnabled) {
            DynamicMetaDataUtil.createDynamicTable(tableName, null, "MAP_ID", Boolean.FALSE, null);
            // Each column is added before the foreign key that uses it.
            DynamicMetaDataUtil.addDynamicColumn(tableName, flowInstance.getColumnName(), "BIGINT", 19, null, true);
            DynamicMetaDataUtil.addForeignKey(tableName, flowInstance.getTableName(), flowInstance.getColumnName(), flowInstance.getColumnName(), 1);
            DynamicMetaDataUtil.addDynamicColumn(tableName, parentId.getColumnName(), "BIGINT", 19, null, true);
            DynamicMetaDataUtil.addForeignKey(tableName, parentId.getTableName(), parentId.getColumnName(), parentId.getColumnName(), 1);
            DynamicMetaDataUtil.addDynamicColumn(tableName, flowBuilder.getColumnName(), "BIGINT", 19, null, true);
            DynamicMetaDataUtil.addForeignKey(tableName, flowBuilder.getTableName(), flowBuilder.getColumnName(), flowBuilder.getColumnName(), 0);

            // These eight operation names must match the list deleted in disableAutomation.
            SDModuleUtil.insertOperationDefinition(entityId, "associate_workflow", "associate_workflow", EntityOperation.UPDATE.getHttpMethod(), null, null, null, false, true, false, true);
            SDModuleUtil.insertOperationDefinition(entityId, "dissociate_workflow", "dissociate_workflow", EntityOperation.UPDATE.getHttpMethod(), null, null, null, false, true, false, true);
            SDModuleUtil.insertOperationDefinition(entityId, "resume_workflow", "resume_workflow", EntityOperation.UPDATE.getHttpMethod(), null, null, null, false, true, false, true);
            SDModuleUtil.insertOperationDefinition(entityId, "get_transitions", "get_transitions", EntityOperation.GET.getHttpMethod(), null, null, null, false, false, false, true);
            SDModuleUtil.insertOperationDefinition(entityId, "workflow_execution_info", "workflow_execution_info", EntityOperation.GET.getHttpMethod(), null, "[{\"name\":\"input_data\",\"type\":\"JSONObject\",\"template\":\"workflow_execution_info\",\"max-len\":\"200\",\"min-occurrences\":\"1\"}]", null, false, false, false, true);
            SDModuleUtil.insertOperationDefinition(entityId, "get_mandatory_fields", "get_mandatory_fields", EntityOperation.GET.getHttpMethod(), null, "[{\"name\":\"input_data\",\"type\":\"JSONObject\",\"template\":\"get_mandatory_fields\",\"max-len\":\"110\"}]", null, false, false, false, true);
            SDModuleUtil.insertOperationDefinition(entityId, "get_connected_nodes", "get_connected_nodes", EntityOperation.GET.getHttpMethod(), null, "[{\"name\":\"input_data\",\"type\":\"JSONObject\",\"template\":\"workflow_get_connected_nodes\",\"max-len\":\"150\",\"min-occurrences\":\"1\"}]", null, false, false, false, true);
            SDModuleUtil.insertOperationDefinition(entityId, "sdp_action_instance_details", "sdp_action_instance_details", EntityOperation.GET.getHttpMethod(), null, null, null, false, false, false, true);
        }

        // add the workflow and timer fields to the module's fields list
        ArrayList<String> fieldsList = new ArrayList<>();
        if(isTimerFeatureEnabled) {
            // These field names must match the lists in disableAutomation, and the switch below,
            // to be configured and later removed.
            fieldsList.addAll(Arrays.asList("repeat_count","timer_name","current_scheduled_timer","timer_stage_name"));
        }
        if(isFlowBuilderFeatureEnabled) {
            fieldsList.addAll(Arrays.asList("transition_to_execute", "flow_instance", "workflow"));
        }

        if(!fieldsList.isEmpty()) {
            DataObject columnAliasesDO = DataAccessUtil.getInstance().constructDataObject();

            Long categoryId = null;
            if (moduleDetails != null) {
                categoryId = moduleDetails.getCategoryId();
            }

            for (String field : fieldsList) {
                // Declared inside the loop so each field starts with no table, column or holder
                // type. Only flow_instance and workflow set a table and column, and only
                // current_scheduled_timer sets a holder type.
                String fieldTableName = null, fieldColumnName = null, holderType = null;
                Map<ApiFieldPropertyConstants, Object> fieldMap = new HashMap<>();
                fieldMap.put(ApiFieldPropertyConstants.NAME, field);
                fieldMap.put(ApiFieldPropertyConstants.SINGULAR_NAME, field);
                fieldMap.put(ApiFieldPropertyConstants.LISTVIEW_DEFAULT, false);
                fieldMap.put(ApiFieldPropertyConstants.IS_REMOVABLE, false);
                fieldMap.put(ApiFieldPropertyConstants.FORM_FIELD, false);

                // A name not matched below keeps only the common properties set above.
                switch (field) {
                    case "repeat_count" -> {
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_NAME, "repeat.count");
                        // Groups under current_scheduled_timer, which is added as the group
                        // holder.
                        fieldMap.put(ApiFieldPropertyConstants.GROUP, "current_scheduled_timer");
                        fieldMap.put(ApiFieldPropertyConstants.READONLY, false);
                        fieldMap.put(ApiFieldPropertyConstants.INTERNAL, true);
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_TYPE, "Numeric");
                        fieldMap.put(ApiFieldPropertyConstants.TYPE, "int");
                    }
                    case "timer_name" -> {
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_NAME, "timer.name");
                        fieldMap.put(ApiFieldPropertyConstants.GROUP, "current_scheduled_timer");
                        fieldMap.put(ApiFieldPropertyConstants.READONLY, false);
                        fieldMap.put(ApiFieldPropertyConstants.INTERNAL, true);
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_TYPE, "Single Line");
                        fieldMap.put(ApiFieldPropertyConstants.TYPE, "string");
                    }
                    case "current_scheduled_timer" -> {
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_NAME, "timer.event");
                        holderType = "group_holder";
                        fieldMap.put(ApiFieldPropertyConstants.READONLY, false);
                        fieldMap.put(ApiFieldPropertyConstants.INTERNAL, true);
                    }
                    case "timer_stage_name" -> {
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_NAME, "approval.stage.name");
                        // Unlike the other timer fields, this one is not marked internal.
                        fieldMap.put(ApiFieldPropertyConstants.GROUP, "current_scheduled_timer");
                        fieldMap.put(ApiFieldPropertyConstants.READONLY, false);
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_TYPE, "Single Line");
                        fieldMap.put(ApiFieldPropertyConstants.TYPE, "string");
                    }
                    case "flow_instance" -> {
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_NAME, "workflow.execution");
                        fieldMap.put(ApiFieldPropertyConstants.ENTITY, SDModuleUtil.getEntityID("flow_instance"));
                        fieldMap.put(ApiFieldPropertyConstants.READONLY, true);
                        fieldMap.put(ApiFieldPropertyConstants.EDITABLE, false);
                        fieldTableName = tableName;
                        fieldColumnName = flowInstance.getColumnName();
                    }
                    case "workflow" -> {
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_NAME, "common.workflow.label");   //Context: Workflow association
                        fieldMap.put(ApiFieldPropertyConstants.ENTITY, SDModuleUtil.getEntityID("flow_builder"));
                        fieldMap.put(ApiFieldPropertyConstants.READONLY, true);
                        fieldMap.put(ApiFieldPropertyConstants.EDITABLE, false);
                        fieldTableName = tableName;
                        fieldColumnName = flowBuilder.getColumnName();
                    }
                    case "transition_to_execute" -> {
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_NAME, "sdp.rlc.nextTransition");
                        fieldMap.put(ApiFieldPropertyConstants.DISPLAY_TYPE, "Numeric");
                        fieldMap.put(ApiFieldPropertyConstants.TYPE, "long");
                    }
                    default -> {
                    }
                }
                SDModuleUtil.addFieldAndMapping(columnAliasesDO, entityId, categoryId, fieldMap, fieldTableName, fieldColumnName, holderType);
            }

            // All field definitions collect in one DataObject and are written in a single update.
            // Nothing is written when no feature applies.
            DataAccessUtil.getInstance().update(columnAliasesDO);
        }
    }

    public static void disableAutomation(EntityEvent event) throws Exception {
        Long entityId = event.request.navigationInfo.getParentId();
        SDModule moduleDetails = SDModuleUtil.getModuleDetails(entityId);

        // Recomputed from the current module type. If the type's feature support has changed since
        // enabling, a different set is removed.
        boolean isFlowBuilderFeatureEnabled = SDFeatureEnum.FLOW_BUILDER.getSupportedModules().contains(moduleDetails.getCustomEntityType());
        boolean isTimerFeatureEnabled = SDFeatureEnum.SIMPLE_TIMERS.getSupportedModules().contains(moduleDetails.getCustomEntityType());

        if(isFlowBuilderFeatureEnabled) {
            // delete the flow instances mapped to the module
            String tableName = "ENTITY_FLOW_INSTANCE_MAPPING_" + entityId;
            Field flowInstance = Entity.getByName("flow_instance").getIdentifierField();

            SelectQuery flowInstanceSubQuery = new SelectQueryImpl(Table.getTable(tableName));
            flowInstanceSubQuery.addSelectColumn(Column.getColumn(tableName, flowInstance.getColumnName()));
            DerivedColumn flowInstanceDerivedColumn = new DerivedColumn(tableName, flowInstanceSubQuery);

            // Removes every FlowInstance row whose id appears in this module's mapping table. The
            // subquery reads that table, so this has to run before dropWorkflowTables drops it.
            Criteria flowInstanceDeleteCrit = new Criteria(Column.getColumn("FlowInstance", "FLOW_INSTANCE_ID"), flowInstanceDerivedColumn, 8);
            DataAccessUtil.getInstance().delete(flowInstanceDeleteCrit);

            // delete the workflow related custom operations of the module
            SDModuleUtil.deleteOperationDefinition(entityId, new String[]{"associate_workflow", "dissociate_workflow", "resume_workflow", "get_transitions", "workflow_execution_info", "get_mandatory_fields", "get_connected_nodes", "sdp_action_instance_details"});
        }

        // remove the workflow and timer fields from the module
        ArrayList<String> fieldsList = new ArrayList<>();
        if(isTimerFeatureEnabled) {
            fieldsList.addAll(Arrays.asList("repeat_count","timer_name","current_scheduled_timer","timer_stage_name"));
        }
        if(isFlowBuilderFeatureEnabled) {
            fieldsList.addAll(Arrays.asList("transition_to_execute", "flow_instance", "workflow"));
        }

        if(!fieldsList.isEmpty()) {
            List<Long> fieldIds = new ArrayList<>();
            // Fields the module does not currently have are skipped, so repeated calls do not fail
            // on lookup.
            for(String fieldName: fieldsList) {
                Field fieldDetails = moduleDetails.getFieldByName(fieldName);
                if (fieldDetails != null) {
                    fieldIds.add(fieldDetails.getId());
                }
            }

            SDModuleUtil.deleteFieldEntryAndMapping(fieldIds);
        }

        // remove the signal subscriptions of the module
        if(isFlowBuilderFeatureEnabled || isTimerFeatureEnabled) {
            SelectQueryImpl selectSignalSubscription = new SelectQueryImpl(Table.getTable("Signal_Subscriptions"));
            selectSignalSubscription.addSelectColumn(Column.getColumn("Signal_Subscriptions", "ID"));
            selectSignalSubscription.addSelectColumn(Column.getColumn("Signal_Subscriptions", "SUBSCRIBED_ENTITY_ID"));

            Criteria signalCrit = new Criteria(Column.getColumn("Signal_Subscriptions", "SUBSCRIBED_ENTITY"), entityId, 0);
            selectSignalSubscription.setCriteria(signalCrit);

            DataObject selectedSignalSubscription = DataAccessUtil.getInstance().get(selectSignalSubscription);

            Iterator<Row> signalItr = selectedSignalSubscription.getRows("Signal_Subscriptions");
            int signalSize = selectedSignalSubscription.size("Signal_Subscriptions");

            if(signalSize > 0){
                // The array is sized from the row count and filled from the iterator over the same
                // rows, so each slot gets one subscriber id.
                Long[] entityIds = new Long[signalSize];
                for(int i = 0 ;signalItr.hasNext() ; i++){
                    Row signalRow = signalItr.next();
                    entityIds[i] = signalRow.getLong("SUBSCRIBED_ENTITY_ID");
                }

                // Subscribers are removed under the module's entity name, with the ids collected
                // from SUBSCRIBED_ENTITY_ID.
                SignalProcessor.deleteSubscriber(Entity.getById(entityId).getName(), entityIds);
            }
        }
    }

	/**
	 * Drops the mapping table without checking whether the flow builder feature applies to the
	 * module.
	 */
	public static void dropWorkflowTables(EntityEvent event) {
		Long entityId = event.request.navigationInfo.getParentId();
		String tableName = "ENTITY_FLOW_INSTANCE_MAPPING_" + entityId;
		DynamicMetaDataUtil.dropTable(tableName);
	}

	public static JSONArray getActiveAssociationsBetweenModules(Long moduleA, Long moduleB, boolean isForExistenceCheck) {
		JSONArray module_relationships = new JSONArray();
		try {
			JSONObject listInfo = new JSONObject();

			// An existence check needs only one row. Otherwise at most 100 relationships come back
			// in one call.
			if(isForExistenceCheck){
				listInfo.put("row_count", 1);
			} else {
				listInfo.put("row_count", 100);
			}
			JSONArray searchCriteriaArray = buildModuleRelationshipCriteria(moduleA, moduleB);
			listInfo.put("search_criteria", searchCriteriaArray);
			// Invoked with authorization and basic validation skipped, so results do not depend on
			// the current user's permissions.
			InternalAPICallDetail.InternalAPICallResult apiResponse = InternalAPICallDetail.GetListAPICallBuilder.getBuilderForGetListAPI("/module_relationships")
					.setSkipAuthorization(true).setSkipBasicValidation(true)
					.setEntity(Entity.getByName("module_relationship"))
					.setListInfo(listInfo)
					.buildAndInvoke();
			// On an unsuccessful call or an exception, an empty array is returned, the same as
			// when no relationship exists.
			if(apiResponse.isAPICallSuccessfull()) {
				JSONObject result = apiResponse.getResultJSON();
				module_relationships = result.getJSONArray("module_relationships");
			}
		} catch (Exception e){
			WF_LOGGER.logSevere("Error in getting module association", e);
		}
		return module_relationships;
	}

	/**
	 * Matches a relationship in either direction: source A with destination B, or destination A
	 * with source B. Relationships marked inactive are excluded.
	 */
	public static JSONArray buildModuleRelationshipCriteria(Long moduleA, Long moduleB) {
		JSONArray criteria = InternalAPICallDetail.GetListAPICallBuilder.constructSearchCriteria("source_module.id", Operation.Conditions.IS, moduleA, null, "and", false);
		criteria = InternalAPICallDetail.GetListAPICallBuilder.constructSearchCriteria("destination_module.id", Operation.Conditions.IS, moduleB, criteria, "and", true);
		criteria = InternalAPICallDetail.GetListAPICallBuilder.constructSearchCriteria("destination_module.id", Operation.Conditions.IS, moduleA, criteria, "or", false);
		criteria = InternalAPICallDetail.GetListAPICallBuilder.constructSearchCriteria("source_module.id", Operation.Conditions.IS, moduleB, criteria, "and", true);
		// The inactive condition is added last, after both direction pairs.
		criteria = InternalAPICallDetail.GetListAPICallBuilder.constructSearchCriteria("inactive", Operation.Conditions.IS, Boolean.valueOf(false), criteria, "and", false);
		return criteria;
	}

    /**
     * Each query is limited to the module in the module field, through getModuleId(module); module
     * starts out empty.
     */

    /**
     * Returns workflow id to name for workflows in this module that use the field, or null if the
     * field name is null or nothing matches. actionIds and ruleIds must not be null, but may be
     * empty.
     */
    public HashMap<Long, String> getWorkFlowsHavingField(String fieldApiName, ArrayList<Long> actionIds, ArrayList<Long> ruleIds) throws Exception {
        if(fieldApiName != null) {
            SelectQueryImpl flowSql = new SelectQueryImpl(Table.getTable("Flow_Builder"));
            flowSql.addSelectColumn(Column.getColumn("Flow_Builder", "ID"));
            flowSql.addSelectColumn(Column.getColumn("Flow_Builder", "NAME"));

            Join flowStatementJoin = new Join("Flow_Builder", "Flow_Statement", new String[]{"ID"}, new String[]{"WORKFLOWID"}, 1);
            flowSql.addJoin(flowStatementJoin);
            flowStatementJoin = new Join("Flow_Statement", "Flow_Statement_Attribute", new String[]{"STATEMENTID"}, new String[]{"STATEMENTID"}, 1);
            flowSql.addJoin(flowStatementJoin);
            flowSql.addSelectColumn(Column.getColumn("Flow_Statement", "STATEMENTID"));

            Join flowStatementTypeJoin = new Join("Flow_Statement", "Flow_Statement_Type", new String[]{"STATEMENTTYPEID"}, new String[]{"STATEMENTTYPEID"}, 2);
            flowSql.addJoin(flowStatementTypeJoin);
            flowSql.addSelectColumn(Column.getColumn("Flow_Statement_Type", "STATEMENTTYPEID"));
            flowSql.addSelectColumn(Column.getColumn("Flow_Statement_Type", "NAME"));

            // The module filter wraps the whole criteria, so a statement, transition or
            // state-field match never brings in a workflow of another module.
            Long moduleId = getModuleId(module);
            Criteria moduleCriteria = new Criteria(Column.getColumn("Flow_Builder", "MODULEID"),moduleId,0);

            Criteria statementCrit = new Criteria(Column.getColumn("Flow_Statement", "ISDELETED"), false, 0);

            Criteria statementAttrCrit = new Criteria(Column.getColumn("Flow_Statement_Attribute", "ATTRIBUTE_KEY"),"criteria",0);
            // Only what follows the field name is checked: a closing quote for a bare key, or a
            // dot for a sub-field path. For "status" this matches both status" and status.name.
            Criteria stCriteriaAttr = new Criteria(Column.getColumn("Flow_Statement_Attribute","ATTRIBUTE_VALUE"), "*"+fieldApiName+"\"*", 2);
            stCriteriaAttr = stCriteriaAttr.or(new Criteria(Column.getColumn("Flow_Statement_Attribute","ATTRIBUTE_VALUE"), "*"+fieldApiName+".*", 2));
            statementAttrCrit = statementAttrCrit.and(stCriteriaAttr);

            // Statements whose "field" attribute equals the name exactly also count, with no
            // wildcards.
            Criteria switchCrit = new Criteria(Column.getColumn("Flow_Statement_Attribute", "ATTRIBUTE_KEY"),"field",0);
            switchCrit = switchCrit.and(new Criteria(Column.getColumn("Flow_Statement_Attribute", "ATTRIBUTE_VALUE"),fieldApiName, 0));
            statementAttrCrit = statementAttrCrit.or(switchCrit);

            // A statement that runs one of the given actions counts even when its attributes never
            // name the field. An empty list adds no term.
            if(!actionIds.isEmpty()) {
                Criteria actionCrit = new Criteria(Column.getColumn("Flow_Statement", "ACTIONID"),actionIds.toArray(new Long[actionIds.size()]),8);
                statementAttrCrit = statementAttrCrit.or(actionCrit);
            }

            // Deleted statements stay out, even when their action id or attributes match.
            statementCrit = statementCrit.and(statementAttrCrit);

            Join connectorJoin = new Join("Flow_Builder", "Flow_Statement_Connector", new String[]{"ID"}, new String[]{"WORKFLOWID"}, 1);
            flowSql.addJoin(connectorJoin);
            flowSql.addSelectColumn(Column.getColumn("Flow_Statement_Connector", "CONNECTORID"));
            flowSql.addSelectColumn(Column.getColumn("Flow_Statement_Connector", "TRANSITIONID"));

            SelectQueryImpl transitionSQL = new SelectQueryImpl(Table.getTable("Transition"));
            transitionSQL.addSelectColumn(Column.getColumn("Transition","TRANSITIONID"));

            Join mandateFieldsJoin = new Join("Transition", "Transition_Mandatefields", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, 1);
            transitionSQL.addJoin(mandateFieldsJoin);

            Join beforeJoin = new Join("Transition", "Transition_BeforeRule", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, 1);
            transitionSQL.addJoin(beforeJoin);

            Join scopeJoin = new Join("Transition", "Transition_UserReferField_Scope", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, 1);
            transitionSQL.addJoin(scopeJoin);

            Join scopeColumnJoin = new Join("Transition_UserReferField_Scope", "ColumnAliases", new String[]{"USER_REFER_FIELD_ID"}, new String[]{"COLUMNALIASESID"}, 1);
            transitionSQL.addJoin(scopeColumnJoin);

            // Here the name is quoted on both sides, so only the whole listed name matches, as a
            // mandatory or an optional field.
            Criteria mandatoryFieldsCriteria = new Criteria(Column.getColumn("Transition_Mandatefields", "MANDATORY_FIELDS"), "*\"" + fieldApiName + "\"*", 2);
            mandatoryFieldsCriteria = mandatoryFieldsCriteria.or(new Criteria(Column.getColumn("Transition_Mandatefields", "OPTIONAL_FIELDS"), "*\"" + fieldApiName + "\"*", 2));

            // Scope fields are stored by their API name without any prefix. "udf_fields.txt_a"
            // gives "txt_a". With no dot, indexOf is -1 and the whole name is used.
            Criteria scopeField = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), fieldApiName.substring(fieldApiName.indexOf(".") + 1), 0);
            Criteria beforeRuleCriteria = new Criteria(Column.getColumn("Transition_BeforeRule", "CRITERIA"), "*\"" + fieldApiName + "\"*", 2);
            beforeRuleCriteria = beforeRuleCriteria.or(new Criteria(Column.getColumn("Transition_BeforeRule", "CRITERIA"), "*\"" + fieldApiName + ".*", 2));

            // A transition matches through its mandatory or optional fields, its user scope field,
            // or its before-rule criteria.
            Criteria transitionDerivedCriteria = (mandatoryFieldsCriteria.or(scopeField)).or(beforeRuleCriteria);

            // The pre-rule and post-rule tables are joined only when there are rule ids to look
            // for.
            if(ruleIds.size()>0) {
                Join duringRuleJoin = new Join("Transition", "Transition_PreRule", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, 1);
                transitionSQL.addJoin(duringRuleJoin);
                Join afterRuleJoin = new Join("Transition", "Transition_PostRule", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, 1);
                transitionSQL.addJoin(afterRuleJoin);

                Criteria ruleCrit = new Criteria(Column.getColumn("Transition_PreRule", "RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), 8);
                ruleCrit = ruleCrit.or(new Criteria(Column.getColumn("Transition_PostRule", "RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), 8));
                transitionDerivedCriteria = transitionDerivedCriteria.or(ruleCrit);
            }
            transitionSQL.setCriteria(transitionDerivedCriteria);
            Column transDerivedColumn = new DerivedColumn("Transition", transitionSQL);
            // Connectors count only if not deleted and their transition is among those chosen by
            // the subquery.
            Criteria transitionCriteria = new Criteria(Column.getColumn("Flow_Statement_Connector", "TRANSITIONID"),transDerivedColumn,8).and(new Criteria(Column.getColumn("Flow_Statement_Connector", "ISDELETED"), false, 0));
            // A workflow whose state field is this field counts even with no statement or
            // transition match.
            Criteria stateFieldCrit=new Criteria(Column.getColumn("Flow_Builder","STATE_FIELD_API_KEY"),fieldApiName,0);
            Criteria activeCriteria = moduleCriteria.and(statementCrit.or(transitionCriteria).or(stateFieldCrit));
            flowSql.setCriteria(activeCriteria);
            DataObject flowDO = DataAccessUtil.getInstance().get(flowSql);
            if(flowDO!=null && flowDO.containsTable("Flow_Builder")){
                HashMap<Long, String> flowNames = new HashMap<>();
                Iterator lcRows = flowDO.getRows("Flow_Builder");
                while(lcRows.hasNext()) {
                    Row lc = (Row) lcRows.next();
                    // Keyed by ID, so a workflow repeated across joined rows appears once.
                    flowNames.put(lc.getLong("ID"),lc.get("NAME").toString());
                }
                return flowNames;
            }
        }
        return null;
    }

    /**
     * Returns RULE_TYPE mapped to rule id and name. The map is never null; it is empty when the
     * field name is null or nothing matches. actionIds must not be null.
     */
    public HashMap<String, HashMap<Long,String>> getRulesUsingThisField(String fieldApiName, ArrayList<Long> actionIds) throws Exception{
        HashMap<String, HashMap<Long,String>> fieldUsageMap = new HashMap<>();
        if(fieldApiName != null) {
            SelectQueryImpl ruleSql = new SelectQueryImpl(Table.getTable("WFRule"));
            ruleSql.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
            ruleSql.addSelectColumn(Column.getColumn("WFRule", "NAME"));
            ruleSql.addSelectColumn(Column.getColumn("WFRule", "RULE_TYPE"));
            Join join1 = new Join("WFRule", "WFRule_Action_Map", new String[]{"RULEID"},new String[]{"RULEID"}, 1);
            ruleSql.addJoin(join1);
            ruleSql.addSelectColumn(Column.getColumn("WFRule_Action_Map", "ACTIONID"));

            Long requestId = getModuleId(module);
            // Rules of extended modules count as well, when getExtendedModulesForWF gives any.
            Long[] extModules = getExtendedModulesForWF();
            Criteria ruleModCrit = new Criteria(Column.getColumn("WFRule", "MODULEID"), requestId,
                    0);
            if (extModules != null) {
                ruleModCrit = ruleModCrit.or(new Criteria(Column.getColumn("WFRule","EXTENDED_MODULEID"), extModules, 8));
            }
            // Sub-rules are left out here; getWFActionsUsingThisField finds them through the
            // action that holds them.
            ruleModCrit = ruleModCrit.and(new Criteria(Column.getColumn("WFRule","IS_SUBRULE"),false, 0));
            Criteria usageCrit = new Criteria(Column.getColumn("WFRule","CRITERIAJSON"), "*"+fieldApiName+"\"*", 2);
            usageCrit= usageCrit.or(new Criteria(Column.getColumn("WFRule","CRITERIAJSON"), "*"+fieldApiName+".*", 2));
            // A rule that runs one of the given actions counts even when its criteria never name
            // the field.
            if(!actionIds.isEmpty()){
                Criteria ruleActionCrit = new Criteria(Column.getColumn("WFRule_Action_Map","ACTIONID"),actionIds.toArray(new Long[actionIds.size()]),8);
                usageCrit= usageCrit.or(ruleActionCrit);
            }
            Criteria criteria = ruleModCrit.and(usageCrit);
            ruleSql.setCriteria(criteria);
            DataObject ruleDO = DataAccessUtil.getInstance().get(ruleSql);

            if(ruleDO != null && ruleDO.containsTable("WFRule")) {
                Iterator ruleRows = ruleDO.getRows("WFRule");

                while(ruleRows.hasNext()) {
                    Row rule = (Row) ruleRows.next();
                    String rule_type = rule.getString("RULE_TYPE");
                    Long ruleId = rule.getLong("RULEID");
                    String ruleName = rule.getString("NAME");
                    // Rules are grouped by type; a second rule of the same type joins the existing
                    // inner map.
                    if(fieldUsageMap.containsKey(rule_type)){
                        HashMap<Long,String> ruleMap = fieldUsageMap.get(rule_type);
                        ruleMap.put(ruleId,ruleName);
                        fieldUsageMap.put(rule_type, ruleMap);
                    }
                    else{
                        HashMap<Long,String> ruleMap = new HashMap<>();
                        ruleMap.put(ruleId,ruleName);
                        fieldUsageMap.put(rule_type,ruleMap);
                    }
                }
            }
        }
        return fieldUsageMap;
    }

    /**
     * Returns "reusable" and "nonreusable" maps of action id to (TYPE, NAME). Both keys are
     * present whenever the field name is not null. With a null name the result is empty.
     */
    public HashMap<String,HashMap<Long, Pair<String,String>>> getWFActionsUsingThisField(String fieldApiName) throws Exception {
        HashMap<String, HashMap<Long,Pair<String,String>>> fieldUsageMap = new HashMap<>();
        if(fieldApiName != null){
            SelectQueryImpl actionSql = new SelectQueryImpl(Table.getTable("WFAction"));
            actionSql.addSelectColumn(Column.getColumn("WFAction", "ACTIONID"));
            actionSql.addSelectColumn(Column.getColumn("WFAction", "TYPE"));
            actionSql.addSelectColumn(Column.getColumn("WFAction", "NAME"));
            actionSql.addSelectColumn(Column.getColumn("WFAction", "IS_REUSABLE"));
            Join join1 = new Join("WFAction", "WFFieldUpdateAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
            actionSql.addJoin(join1);
            join1 = new Join("WFAction", "WFNotificationAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
            actionSql.addJoin(join1);
            join1 = new Join("WFNotificationAction", "WF_Notify_Additional_Fields", new String[]{"NOTIFICATIONACTIONID"}, new String[]{"NOTIFICATIONACTIONID"}, 1);
            actionSql.addJoin(join1);
            join1 = new Join("WFAction", "WFSDPActionDetails", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
            actionSql.addJoin(join1);

            Long moduleId = getModuleId(module);
            Long[] extModules = getExtendedModulesForWF();
            Criteria moduleCrit = new Criteria(Column.getColumn("WFAction", "MODULEID"), moduleId, 0);
            if (extModules != null) {
                moduleCrit = moduleCrit.or(new Criteria(Column.getColumn("WFAction", "EXTENDED_MODULEID"), extModules,
                        8));
            }

            Criteria fieldUpdateCriteria = new Criteria(Column.getColumn("WFFieldUpdateAction", "FIELD_NAME"), fieldApiName, 0);
            Criteria userRefFieldsCriteria = new Criteria(Column.getColumn("WF_Notify_Additional_Fields", "UDF_XPATH"), "*" + fieldApiName + "*", 2);
            // In INPUTDATA the field name may end with a closing brace or a closing quote; both
            // forms are matched.
            Criteria sdpActionFieldCriteria = new Criteria(Column.getColumn("WFSDPActionDetails", "INPUTDATA"), "*" + fieldApiName + "}*", 2);
            Criteria sdpActionRefFieldCriteria = new Criteria(Column.getColumn("WFSDPActionDetails", "INPUTDATA"), "*" + fieldApiName + "\"*", 2);
            Criteria usageCriteria = fieldUpdateCriteria.or(userRefFieldsCriteria).or(sdpActionFieldCriteria).or(sdpActionRefFieldCriteria);
            // Actions whose operation name contains "add_" plus this module match on INPUTDATA
            // alone. This term is OR-ed outside the module filter, so actions of other modules
            // that add a record here are found too.
            Criteria usageInOtherModuleCrit = new Criteria(Column.getColumn("WFSDPActionDetails", "OPERATIONNAME"), "add_" + module, 2).and(sdpActionFieldCriteria.or(sdpActionRefFieldCriteria));

            //addding reference field criteria
            Entity moduleEntity = Entity.getByName(module);
            Field field=APIFrameworkUtil.getFieldForXPath(moduleEntity,fieldApiName);
            // For a stand-alone reference field with no add-ref entity, any action whose operation
            // name contains "add_" plus the referenced entity counts as using the field.
            if(field!=null && field.isStandaloneCRUD() && field.getAddRefEntity()==null){
                String refEntityName = field.getRefEntityName();
                String operationName = "add_"+refEntityName;
                usageCriteria = usageCriteria.or(new Criteria(Column.getColumn("WFSDPActionDetails", "OPERATIONNAME"),operationName,2));
                //approval levels are also matched through approval actions
                if("approval_level".equals(refEntityName)){
                    usageCriteria = usageCriteria.or(new Criteria(Column.getColumn("WFAction", "TYPE"), "approval_action", 2));
                }
            }


            Criteria mainCriteria = moduleCrit.and(usageCriteria);
            // Module-scoped matches OR matches from other modules; see usageInOtherModuleCrit.
            actionSql.setCriteria(mainCriteria.or(usageInOtherModuleCrit));

            DataObject actionDO = DataAccessUtil.getInstance().get(actionSql);
            HashMap<Long,Pair<String,String>> reusableActionMap = new HashMap<>();
            HashMap<Long,Pair<String,String>> nonReusableActionMap = new HashMap<>();

            if (actionDO != null && actionDO.containsTable("WFAction")) {
                Iterator actionRows = actionDO.getRows("WFAction");
                while (actionRows.hasNext()) {
                    Row actionRow = (Row) actionRows.next();
                    Long actionId = actionRow.getLong("ACTIONID");
                    String actionName = actionRow.getString("NAME");
                    String actionType = actionRow.getString("TYPE");
                    Boolean is_reusable = actionRow.getBoolean("IS_REUSABLE");
                    // IS_REUSABLE sorts each action into one of the two result maps.
                    if (is_reusable) {
                        reusableActionMap.put(actionId, Pair.of(actionType,actionName));
                    } else {
                        nonReusableActionMap.put(actionId, Pair.of(actionType,actionName));
                    }
                }
            }
            // This must run after the first query, because its criteria use the non-reusable
            // action ids found above. Only MODULEID is checked here, not extended modules.
            SelectQueryImpl subRuleSql = new SelectQueryImpl(Table.getTable("WFAction"));
            subRuleSql.addSelectColumn(Column.getColumn("WFAction", "ACTIONID"));
            subRuleSql.addSelectColumn(Column.getColumn("WFAction", "NAME"));
            subRuleSql.addSelectColumn(Column.getColumn("WFAction", "TYPE"));
            Join join2 = new Join("WFAction", "WFActionSubRule", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
            subRuleSql.addJoin(join2);
            subRuleSql.addSelectColumn(Column.getColumn("WFActionSubRule", "ID"));

            join2 = new Join("WFActionSubRule", "WFRule", new String[]{"SUBRULEID"}, new String[]{"RULEID"}, 1);
            subRuleSql.addJoin(join2);
            subRuleSql.addSelectColumn(Column.getColumn("WFRule", "RULEID"));

            join2 = new Join("WFRule", "WFRule_Action_Map", new String[]{"RULEID"}, new String[]{"RULEID"}, 1);
            subRuleSql.addJoin(join2);
            subRuleSql.addSelectColumn(Column.getColumn("WFRule_Action_Map", "MAPID"));
            subRuleSql.addSelectColumn(Column.getColumn("WFRule_Action_Map", "ACTIONID"));

            Criteria subRuleModuleCrit = new Criteria(Column.getColumn("WFRule", "MODULEID"), moduleId, 0);
            Criteria subRuleUsageCriteria = new Criteria(Column.getColumn("WFRule", "CRITERIAJSON"), "*" + fieldApiName + "\"*", 2);
            subRuleUsageCriteria = subRuleUsageCriteria.or(new Criteria(Column.getColumn("WFRule", "CRITERIAJSON"), "*" + fieldApiName + ".*", 2));
            // A sub-rule counts if its criteria name the field or it runs a non-reusable action
            // found above.
            if(!nonReusableActionMap.isEmpty()){
                subRuleUsageCriteria = subRuleUsageCriteria.or(new Criteria(Column.getColumn("WFRule_Action_Map", "ACTIONID"),nonReusableActionMap.keySet().toArray(new Long[nonReusableActionMap.size()]),8));
            }
            Criteria subCriteria = subRuleModuleCrit.and(subRuleUsageCriteria);
            subRuleSql.setCriteria(subCriteria);
            DataObject subRulesDO = DataAccessUtil.getInstance().get(subRuleSql);
            if (subRulesDO != null && subRulesDO.containsTable("WFAction")) {
                Iterator actionRows = subRulesDO.getRows("WFAction");
                while (actionRows.hasNext()) {
                    Row actionRow = (Row) actionRows.next();
                    Long actionId = actionRow.getLong("ACTIONID");
                    String actionName = actionRow.getString("NAME");
                    String actionType = actionRow.getString("TYPE");
                    // a child action of a sub rule is listed through its parent sub rule action instead
                    if(!nonReusableActionMap.isEmpty() && !nonReusableActionMap.containsKey(actionId)){
                        // One child action id is read from the rows already fetched, for this
                        // parent action.
                        Object childActionId = subRulesDO.getValue("WFRule_Action_Map","ACTIONID" , new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionId, 0));
                        if(childActionId != null && nonReusableActionMap.containsKey(Long.valueOf(childActionId.toString()))){
                            nonReusableActionMap.remove(Long.valueOf(childActionId.toString()));
                        }
                    }
                    // The action that holds the sub-rule is always listed as non-reusable, even
                    // when IS_REUSABLE said otherwise in the first query.
                    nonReusableActionMap.put(actionId, Pair.of(actionType,actionName));
                }
            }

            // Both keys are set even when their maps are empty.
            fieldUsageMap.put("reusable", reusableActionMap);
            fieldUsageMap.put("nonreusable", nonReusableActionMap);
        }
        return fieldUsageMap;
    }

	/**
	 * Returns null when fieldApiName is null or nothing matches. Otherwise the map has a "simple"
	 * and/or "advanced" key, each present only when non-empty.
	 */
	public HashMap<String, HashMap<Long, String>> getTimerActionsHavingField(String fieldApiName,
			ArrayList<Long> ruleIds, ArrayList<Long> actionIds) throws Exception {
		if (fieldApiName != null) {

			SelectQueryImpl timerActionSql = new SelectQueryImpl(Table.getTable("TimerAction"));
			timerActionSql.addSelectColumn(Column.getColumn("TimerAction", "TIMERID"));
			timerActionSql.addSelectColumn(Column.getColumn("TimerAction", "NAME"));
			timerActionSql.addSelectColumn(Column.getColumn("TimerAction", "IS_SIMPLE_TIMER"));

			Join timerStageJoin = new Join("TimerAction", "TimerStages", new String[] { "TIMERID" },
					new String[] { "TIMERID" }, 1);
			timerActionSql.addJoin(timerStageJoin);
			timerActionSql.addSelectColumn(Column.getColumn("TimerStages", "ID"));
			Long requestModuleId = getModuleId(this.module);
			Criteria moduleCrit = new Criteria(Column.getColumn("TimerAction", "MODULEID"), requestModuleId,
					0);
			// The quoted form finds the field name as a complete JSON string. The form with a
			// trailing dot finds dotted paths that start with the field name, such as a sub-field
			// of it.
			Criteria timerInitAbortCrit = new Criteria(Column.getColumn("TimerAction", "INIT_CRITERIA"),
					"*\"" + fieldApiName + "\"*", 2);
			timerInitAbortCrit = timerInitAbortCrit.or(new Criteria(Column.getColumn("TimerAction", "INIT_CRITERIA"),
					"*\"" + fieldApiName + ".*", 2));
			timerInitAbortCrit = timerInitAbortCrit.or(new Criteria(Column.getColumn("TimerStages", "INITIAL_DELAY_CONFIG"),
					"*\"" + fieldApiName + "\"*", 2));
			timerInitAbortCrit = timerInitAbortCrit.or(new Criteria(Column.getColumn("TimerAction", "ABORT_CRITERIA"),
					"*\"" + fieldApiName + "\"*", 2));
			timerInitAbortCrit = timerInitAbortCrit.or(new Criteria(Column.getColumn("TimerAction", "ABORT_CRITERIA"),
					"*\"" + fieldApiName + ".*", 2));
			// The rule and action lookups are OR-ed with the text match. A timer whose stage is
			// mapped to one of these rules or actions is reported even when the field is not in
			// its criteria text. Both lists must be non-null.
			if (ruleIds.size() > 0) {
				SelectQuery duringRuleQry = new SelectQueryImpl(Table.getTable("TimerStageDuringRuleMap"));
				duringRuleQry.addSelectColumn(Column.getColumn("TimerStageDuringRuleMap", "STAGEID"));
				duringRuleQry.setCriteria(new Criteria(Column.getColumn("TimerStageDuringRuleMap", "RULEID"),
						ruleIds.toArray(new Long[ruleIds.size()]), 8));
				Column duringDerivedColumn = new DerivedColumn("TimerStages", duringRuleQry);
				Criteria ruleCrit = new Criteria(Column.getColumn("TimerStages", "ID"), duringDerivedColumn,
						8);

				SelectQuery afterRuleQry = new SelectQueryImpl(Table.getTable("TimerStageAfterRuleMap"));
				afterRuleQry.addSelectColumn(Column.getColumn("TimerStageAfterRuleMap", "STAGEID"));
				afterRuleQry.setCriteria(new Criteria(Column.getColumn("TimerStageAfterRuleMap", "RULEID"),
						ruleIds.toArray(new Long[ruleIds.size()]), 8));
				Column afterDerivedColumn = new DerivedColumn("TimerStages", afterRuleQry);
				ruleCrit = ruleCrit.or(new Criteria(Column.getColumn("TimerStages", "ID"), afterDerivedColumn,
						8));
				timerInitAbortCrit = timerInitAbortCrit.or(ruleCrit);
			}
			if (!actionIds.isEmpty()) {
				SelectQuery actionQry = new SelectQueryImpl(Table.getTable("TimerStageActionMap"));
				actionQry.addSelectColumn(Column.getColumn("TimerStageActionMap", "STAGEID"));
				actionQry.setCriteria(new Criteria(Column.getColumn("TimerStageActionMap", "ACTIONID"),
						actionIds.toArray(new Long[actionIds.size()]), 8));
				Column actionDerivedColumn = new DerivedColumn("TimerStages", actionQry);
				Criteria actionCrit = new Criteria(Column.getColumn("TimerStages", "ID"), actionDerivedColumn,
						8);
				timerInitAbortCrit = timerInitAbortCrit.or(actionCrit);
			}
			// The module filter is AND-ed around the whole OR group, so every match stays inside
			// this module.
			timerActionSql.setCriteria(moduleCrit.and(timerInitAbortCrit));
			DataObject timerDO = DataAccessUtil.getInstance().get(timerActionSql);

			if (timerDO != null && timerDO.containsTable("TimerAction")) {
				HashMap<String, HashMap<Long, String>> timerDetails = new HashMap<String, HashMap<Long, String>>();
				HashMap<Long, String> simpleTimers = new HashMap<Long, String>();
				HashMap<Long, String> advancedTimers = new HashMap<Long, String>();

				// The stage join can return one row per stage. Keying by TIMERID merges those rows
				// into one entry per timer.
				Iterator timerRows = timerDO.getRows("TimerAction");
				while (timerRows.hasNext()) {
					Row timerRow = (Row) timerRows.next();
					if (timerRow.getBoolean("IS_SIMPLE_TIMER")) {
						simpleTimers.put(timerRow.getLong("TIMERID"), timerRow.get("NAME").toString());
					} else {
						advancedTimers.put(timerRow.getLong("TIMERID"), timerRow.get("NAME").toString());
					}
				}
				if (!simpleTimers.isEmpty()) {
					timerDetails.put("simple", simpleTimers);
				}
				if (!advancedTimers.isEmpty()) {
					timerDetails.put("advanced", advancedTimers);
				}

				return timerDetails;
			}
		}
		return null;
	}

	/**
	 * Always returns null in this class.
	 */
	protected Long[] getExtendedModulesForWF() throws Exception {
		return null;
	}

	public static HashMap<String, String> checkAndGetFieldUsageInWorkflows(APIRequest apiRequest, String apiName,String module,String fieldDisplayName) {
		HashMap<String, String> wfUsageMessages = null;
		try {
			// The cached map lives on the request under one fixed key, so any later call in the
			// same request gets it back whatever apiName or module is passed. Returns null when
			// the module has no instance or when an exception is caught and logged here instead of
			// being thrown.
			if (apiRequest.getTransientValue("wfUsageMessageMap") != null) {
				wfUsageMessages = (HashMap<String, String>) apiRequest.getTransientValue("wfUsageMessageMap");
			} else if (WorkFlowRuleUtil.getInstance(module).isPresent()) {
				wfUsageMessages = WorkFlowRuleUtil.getInstance(module).get().checkFieldUsageInWorkFlow(apiName,fieldDisplayName);
				apiRequest.setTransientValue("wfUsageMessageMap",wfUsageMessages);
			}
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception occurred while check and get field usage in workflows.", e);
		}
		return wfUsageMessages;
	}

	/**
	 * Appends to logStrBldr and ruleTypeUsed and does not reset them, so one builder can gather
	 * several calls. getRulesUsingThisField must return a non-null map.
	 */
	public void checkActionAssociationInAutomations(String apiName, ArrayList<Long> actionIds, StringBuilder logStrBldr,
			ArrayList<String> ruleTypeUsed) throws Exception {
		HashMap<String, HashMap<Long, String>> ruleUsageMap = getRulesUsingThisField(apiName, actionIds);

		// IDs of during and after rules are passed on, so timers and flows attached to those rules
		// count as usages too.
		ArrayList<Long> prePostRuleIds = new ArrayList();
		if (ruleUsageMap.containsKey("pre_rules")) {
			prePostRuleIds.addAll(ruleUsageMap.get("pre_rules").keySet());
		}
		if (ruleUsageMap.containsKey("post_rules")) {
			prePostRuleIds.addAll(ruleUsageMap.get("post_rules").keySet());
		}
		if (WorkFlowConfig.isWorkFlowConfigured(this.module, WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS)) {
			HashMap<String, HashMap<Long, String>> timers = getTimerActionsHavingField(apiName, prePostRuleIds,
					actionIds);
			if (timers != null && timers.containsKey("simple")) {
				ArrayList<String> timerNames = new ArrayList();
				for (Map.Entry<Long, String> e : timers.get("simple").entrySet()) {
					// For example, a timer named "Escalate" with id 12 is listed as
					// "Escalate(#12)".
					String tName = (String) e.getValue() + "(#" + String.valueOf(e.getKey()) + ")";
					timerNames.add(tName);
				}
				String timerStr = StringUtil.getInstance().makeString(new Vector(timerNames));
				logStrBldr.append(SDResourceBundle.getI18nMsg("timer.action", null) + ":");
				logStrBldr.append(timerStr);
				ruleTypeUsed.add(SDResourceBundle.getI18nMsg("timer.action", null) + " (" + (
                        timers.get("simple")).size() + ")");
			}
			if (timers != null && timers.containsKey("advanced")) {
				ArrayList<String> advTimerNames = new ArrayList();
				for (Map.Entry<Long, String> e : timers.get("advanced").entrySet()) {
					String tName = (String) e.getValue() + "(#" + String.valueOf(e.getKey()) + ")";
					advTimerNames.add(tName);
				}
				String timerStr = StringUtil.getInstance().makeString(new Vector(advTimerNames));
				logStrBldr.append(SDResourceBundle.getI18nMsg("common.workflow.label", null) + " " +
						SDResourceBundle.getI18nMsg("timer.action", null) + ":");
				logStrBldr.append(timerStr);
				ruleTypeUsed.add(SDResourceBundle.getI18nMsg("common.workflow.label", null) + " "
						+ SDResourceBundle.getI18nMsg("timer.action", null) + " (" + (
						timers.get("advanced")).size() + ")");
			}
		}
		if (WorkFlowConfig.isWorkFlowConfigured(this.module, WorkFlowConfig.WorkFlowType.FLOW_BUILDER)) {
			HashMap<Long, String> workflows = getWorkFlowsHavingField(apiName, actionIds, prePostRuleIds);
			if (workflows != null && workflows.size() > 0) {
				ArrayList<String> flowNames = new ArrayList();
				for (Map.Entry<Long, String> e : workflows.entrySet()) {
					String lcName = (String) e.getValue() + "(#" + String.valueOf(e.getKey()) + ")";
					flowNames.add(lcName);
				}
				String lifecyclesStr = StringUtil.getInstance().makeString(new Vector(flowNames));
				logStrBldr.append(SDResourceBundle.getI18nMsg("common.workflow.label", null) + ":");
				logStrBldr.append(lifecyclesStr);
				ruleTypeUsed.add(SDResourceBundle.getI18nMsg("common.workflow.label", null) +
						" (" + workflows.size() + ")");
			}
		}
		// Rule types are printed in this fixed order. The same list is cleared and refilled for
		// each type.
		if (ruleUsageMap.containsKey("business_rules") || ruleUsageMap.containsKey("custom_trigger") || ruleUsageMap.containsKey("pre_rules") || ruleUsageMap.containsKey("post_rules")) {
			ArrayList<String> rules = new ArrayList();
			ArrayList<String> ruleTypes = new ArrayList();
			ruleTypes.add("business_rules");
			ruleTypes.add("custom_trigger");
			ruleTypes.add("pre_rules");
			ruleTypes.add("post_rules");
			for (int i = 0; i < ruleTypes.size(); i++) {
				String ruleType = ruleTypes.get(i);
				if (ruleUsageMap.containsKey(ruleType)) {
					HashMap<Long, String> ruleMap = ruleUsageMap.get(ruleType);
					String msg = null;
					if ("business_rules".equals(ruleType)) {
						msg = SDResourceBundle.getI18nMsg("sdp.admin.leftpanel.helpdesk.rule", null);
					} else if ("custom_trigger".equals(ruleType)) {
						msg = SDResourceBundle.getI18nMsg("sdp.request.externalaction.autoaction", null);
					} else if ("pre_rules".equals(ruleType)) {
						msg = SDResourceBundle.getI18nMsg("during.rules");
					} else if ("post_rules".equals(ruleType)) {
						msg = SDResourceBundle.getI18nMsg("after.rules");
					}
					if (msg != null) {
						logStrBldr.append("\n" + msg + ":");
						ruleTypeUsed.add(msg + " (" + ruleMap.size() + ")");
					}
					// list only the rules of the current rule type
					rules.clear();
					for (Map.Entry<Long, String> e : ruleMap.entrySet()) {
						String brName = e.getValue();
						rules.add(brName + "(#" + String.valueOf(e.getKey()) + ")");
					}
					String ruleStr = StringUtil.getInstance().makeString(new Vector(rules));
					if (msg != null) {
						logStrBldr.append(ruleStr);
					}
				}
			}
		}
	}

	/**
	 * Returns a map with "errorMessage" and "logMessage" when any usage is found, otherwise an
	 * empty map. The usage map must hold both "reusable" and "nonreusable" keys.
	 */
	public HashMap<String, String> checkFieldUsageInWorkFlow(String apiName, String displayName) throws Exception {
		StringBuilder logStrBldr = new StringBuilder();
		ArrayList<String> ruleTypeUsed = new ArrayList();
		HashMap<String, HashMap<Long, Pair<String, String>>> actionsFieldUsageMap=getWFActionsUsingThisField(apiName);
		ArrayList<Long> reUsableActionIds = new ArrayList(actionsFieldUsageMap.get("reusable").keySet());
		ArrayList<Long> nonReusableActionIds = new ArrayList(actionsFieldUsageMap.get("nonreusable").keySet());
		com.calvodex.sdpod.v3api.entity.Entity moduleEntity=com.calvodex.sdpod.v3api.entity.Entity.getByName(module);
		Field field = APIFrameworkUtil.getFieldForXPath(moduleEntity, apiName);

		// For a standalone CRUD field with no add-reference entity, reusable actions go through
		// the automation lookup. For other fields they are only listed by name.
		if (field!=null && field.isStandaloneCRUD() && field.getAddRefEntity() == null) {
			checkActionAssociationInAutomations(apiName, reUsableActionIds, logStrBldr, ruleTypeUsed);
		} else if (!reUsableActionIds.isEmpty()) {
			ArrayList<String> actionNames = new ArrayList<>();

			for (Map.Entry<Long, Pair<String, String>> e : actionsFieldUsageMap.get("reusable").entrySet()) {
				// For example, id 7 with the pair ("x", "Notify") gives "Notify(#7-x)".
				String actName = (String) e.getValue().getRight() + "(#" + String.valueOf(e.getKey()) + "-"+e.getValue().getLeft()+")";
				actionNames.add(actName);
			}
			String timerStr = StringUtil.getInstance().makeString(new Vector(actionNames));
			logStrBldr.append(SDResourceBundle.getI18nMsg("common.workflow.label", null) + " " +
					SDResourceBundle.getI18nMsg("sdp.common.actions", null) + ":");
			logStrBldr.append(timerStr);
			ruleTypeUsed.add(SDResourceBundle.getI18nMsg("common.workflow.label", null) + " "
					+ SDResourceBundle.getI18nMsg("sdp.common.actions", null) + " (" +actionsFieldUsageMap.get("reusable").size()+ ")");
		}

		// Non-reusable actions are always checked, whichever branch ran above.
		checkActionAssociationInAutomations(apiName, nonReusableActionIds, logStrBldr, ruleTypeUsed);

		if (!ruleTypeUsed.isEmpty()) {
			// The prefix is inserted after the details, so it comes first in the log message.
			logStrBldr.insert(0, "Additional field " + displayName + " (" + apiName + ") cannot be deleted as it is used in ");
			HashMap<String, String> wfUsageMessages = new HashMap<>();
			wfUsageMessages.put("errorMessage", StringUtil.getInstance().makeString(new Vector(ruleTypeUsed)));
			wfUsageMessages.put("logMessage", logStrBldr.toString());
			return wfUsageMessages;
		} else {
			return new HashMap<String, String>();
		}
	}

	/**
	 * Throws NullPointerException while restrictedWorkflowFields is unassigned. Nothing in this
	 * class assigns it.
	 */
	public boolean isRestrictedWorkFlowField(Field field){
		return restrictedWorkflowFields.contains(field.getName());
	}

	public static void deleteSubEntitySDPActions(APIRequest apiRequest, Long moduleID, String subEntityName) throws Exception {
		// get the action IDs
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFAction"));
		selectQuery.addSelectColumn(Column.getColumn("WFAction", "ACTIONID"));
		Criteria baseCrit = new Criteria(Column.getColumn("WFAction", "TYPE"), "sdp_action", 0);

		Join join = new Join("WFAction", "WFSDPActionDetails",
				new String[] { "ACTIONID" },
				new String[] { "ACTIONID" },
				1);
		selectQuery.addJoin(join);
		selectQuery.addSelectColumn(Column.getColumn("WFSDPActionDetails", "ACTIONID"));
		// The pattern has a leading wildcard only, so it selects operation names that end with
		// subEntityName.
		baseCrit = baseCrit.and(new Criteria(Column.getColumn("WFSDPActionDetails", "OPERATIONNAME"), "*" + subEntityName, 2));
		selectQuery.setCriteria(baseCrit);

		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		if (dataObject.containsTable("WFAction")){
			ArrayList<Long> actionIDs = new ArrayList<>();
			Iterator itr = dataObject.getRows("WFAction");
			while (itr.hasNext()){
				Row row = (Row) itr.next();
				actionIDs.add(row.getLong("ACTIONID"));
			}

			// delete WFRule_Action_Map
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WFRule_Action_Map", "ACTIONID"), actionIDs.toArray(), 8));

			// update Flow_Statement ActionID to null if any
			UpdateQuery updateQuery = new UpdateQueryImpl("Flow_Statement");
			updateQuery.setCriteria(new Criteria(Column.getColumn("Flow_Statement", "ACTIONID"), actionIDs.toArray(), 8));
			updateQuery.setUpdateColumn("ACTIONID", null);
			DataAccessUtil.getInstance().update(updateQuery);

			// delete WFAction
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionIDs.toArray(), 8));

			// delete SDPActionInstanceDetails where the module is the parent or child entity
			Criteria mappingDelCrit = new Criteria(Column.getColumn("SDPActionInstanceDetails", "PARENT_ENTITY"), moduleID, 0).
					or(new Criteria(Column.getColumn("SDPActionInstanceDetails", "CHILD_ENTITY"), moduleID, 0));
			DataAccessUtil.getInstance().delete(mappingDelCrit);
		}
	}

	/**
	 * Only a JSONArray under "supportedStatements" is changed. Every other key or value comes back
	 * as it was. key must not be null.
	 */
	public Object modifyClientConfigurationValues(String key, Object value,WorkFlowConfig.WorkFlowType workflowType) {
			if(key.equals("supportedStatements") && value instanceof JSONArray){
				int len = ((JSONArray) value).length();
				JSONArray configKeyValue = new JSONArray();
				for(int i=0;i<len;i++){
					String statementName = ((JSONArray) value).getString(i);
					WFStatement.STATEMENT_TYPES statementType = WFStatement.STATEMENT_TYPES.getValueForString(statementName);
					// Unknown statement names are dropped. A statement is kept when it needs no
					// MCP feature or sub-entity, or when the one it needs is enabled. Kept names
					// stay in their input order.
					if(statementType != null && (statementType.getFeatureInMCP()==null || isFeatureEnabledInMCP(this.module, statementType.getFeatureInMCP()))
							&& (statementType.getSubEntityInMCP() == null || isSubEntityEnabledInMCP(this.module, statementType.getSubEntityInMCP()))){
						configKeyValue.put(statementName);
					}
				}
				value = configKeyValue;
			}
		return value;
	}

	// Static entry point that checks whether a field is used in workflows
	public static boolean checkFieldUsage(String fieldName,String moduleName) throws Exception {
		Field fieldObj = EntityFields.getFieldByName(com.calvodex.sdpod.v3api.entity.Entity.getByName(moduleName), fieldName);
		String displayName=fieldObj.getDisplayValue();
		HashMap<String, String> wfUsageMessages = WorkFlowRuleUtil.checkAndGetFieldUsageInWorkflows(APIContext.getAPIRequest(), fieldName,moduleName,displayName);
		if (wfUsageMessages != null && !wfUsageMessages.isEmpty()) {
			WF_LOGGER.log(Level.INFO,  wfUsageMessages.get("logMessage"),true);
			return true;
		}
		return false;
	}

	public void modifyHrefBuilderForActionValidation(InternalAPICallDetail.GetListAPICallBuilder builder, Field apiField, Field originalField, Object fieldValue, JSONObject metaObject) throws Exception {}

	/**
	 * With no request and an SDPAPIException with code 4000 and message "x", this logs "Exception
	 * while performing.Error code: 4000.Exception message: x". The logger is picked by className.
	 */
	public static void logWorkflowError(APIRequest apiRequest,Exception exception,String className) {
		StringBuilder errorMsg = new StringBuilder();
		errorMsg.append("Exception while performing");
		if (apiRequest != null) {
			if (apiRequest.operation != null) {
				errorMsg.append(" operation: ").append(apiRequest.operation.name());
			}
			if (apiRequest.convenienceOperationName != null) {
				errorMsg.append(" convenience_operation: ").append(apiRequest.convenienceOperationName);
			}
			if( apiRequest.entity != null) {
				errorMsg.append(" on entity : ").append(apiRequest.entity.getName());
			}
			if(apiRequest.entityId != null) {
				errorMsg.append(" , Entity Id : ").append(apiRequest.entityId);
			}
		}
		if(exception!=null) {
			if (exception instanceof SDPAPIException) {
				int errorCode = ((SDPAPIException) exception).getErrorCode();
				errorMsg.append(".Error code: ").append(errorCode);
			}
			if (exception.getMessage() != null) {
				errorMsg.append(".Exception message: ").append(exception.getMessage());
			}
		}
		WFLogger.getLogger(className).logSevere(errorMsg.toString(), exception);
	}

    public void executeIndependentAction(List<Pair<WorkFlowCondition,ActionDetail>> conditionActionDetailPairs, EntityEvent event) throws Exception{
        // Callers that give no invocation type run as POST_DB.
        executeIndependentAction(conditionActionDetailPairs,event, WorkFlowConfig.WorkFlowInvocationType.POST_DB);
    }

    public void executeIndependentAction(List<Pair<WorkFlowCondition,ActionDetail>> conditionActionDetailPairs, EntityEvent event, WorkFlowConfig.WorkFlowInvocationType workFlowInvocationType) throws Exception{
        Entity entity = event.getEntity();
        String entityName = entity.getName();
        EntityBeanObject oldBean = event.old_ro_beanobj;
        EntityBeanObject newBean = event.new_beanobj;
        // An entity without an independent-action config is rejected before any condition runs.
        if (WorkFlowConfig.getWorkflowConf(entityName, WorkFlowConfig.WorkFlowType.INDEPENDENT_ACTION).isEmpty()) {
            WF_LOGGER.logSevere("Workflow Config is not defined for the provided entity "+entityName);
            throw new WorkFlowException("Workflow Config is not defined for the provided entity "+entityName);
        }
        WorkFlowConfig workflowConf = WorkFlowConfig.getWorkflowConf(entityName, WorkFlowConfig.WorkFlowType.INDEPENDENT_ACTION).get();
        // The holder class must declare a public constructor taking (Entity, JSONObject,
        // JSONObject). The old and new beans fill the two JSONObject slots in that order.
        EntityDOHolder  entityDOHolder = (EntityDOHolder) workflowConf.getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(entity,oldBean,newBean);
        WorkFlowExecutionIO workFlowExecutionIO = getWorkFlowExecutionIO(WorkFlowConfig.WorkFlowType.INDEPENDENT_ACTION , workFlowInvocationType , event.request , workflowConf, null, oldBean, newBean);

        // Each pair is evaluated on its own. An exception from an action is logged, optionally
        // recorded in history, and the loop goes on. An exception from a condition is not caught,
        // so it ends the run.
        for (Pair<WorkFlowCondition,ActionDetail> conditionActionDetailPair : conditionActionDetailPairs) {
            WorkFlowCondition condition = conditionActionDetailPair.getLeft();
            if (condition.evaluate(workFlowExecutionIO,entityDOHolder)) {
                ActionDetail actionDetail = conditionActionDetailPair.getRight();
                try {
                    ActionDispatcher actionDispatcher = (ActionDispatcher) actionDetail.getActionDispatcherClass().getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(workFlowExecutionIO,actionDetail);
                    actionDispatcher.fire(entityDOHolder);
                }catch (Exception e){
                    WF_LOGGER.logSevere("Exception occurred while executing the Action : "+e.getMessage(),e);
                    e.printStackTrace();
                    // Failure history is written only when both history and operation info are
                    // present. It is keyed by the new bean's id and tied to the most recent
                    // operation.
                    if(workFlowExecutionIO.getWorkFlowHistory().isPresent() && workFlowExecutionIO.getWorkFlowOperationInfo().isPresent()){
                        ActionResult result = new ActionResult();
                        result.isActionFailed =true;
                        result.actionResultMessage = e.getMessage();
                        WorkFlowOperationInfo.OperationDetail operationDetail = workFlowExecutionIO.getWorkFlowOperationInfo().get().getRecentWorkFlowOperation();
                        workFlowExecutionIO.getWorkFlowHistory().get().handleHistoryForAction(newBean.getId(),actionDetail, true, result,Optional.of(workFlowExecutionIO), Optional.of(operationDetail));
                    }
                }
            }
        }
    }

    public static WorkFlowCondition getWorkflowConditionFromCriteriaJSON(JSONArray criterJSONArray, Boolean evaluateOnFirstMatch)throws Exception
    {
        // Null or empty criteria give an empty condition instead of a FieldCriteria.
        if (criterJSONArray ==null || criterJSONArray.isEmpty()) {
            return WorkFlowCondition.getEmptyCondition(true);
        }
        return new FieldCriteria(criterJSONArray,evaluateOnFirstMatch, null);

    }

    /**
     * A new map is built on every call, so callers may change it freely. Keys are history
     * operation names, and values are i18n keys.
     */
    public static HashMap<String,String> getWorkflowHistoryOperations()
    {
        HashMap<String,String> defaultHistoryOperationNames =  new HashMap<>();
        defaultHistoryOperationNames.put("WORKFLOW_NEGATE", "request.history.operationdenied");
        defaultHistoryOperationNames.put("WORKFLOW_EXTERNAL_ACTION", "external.action");
        defaultHistoryOperationNames.put("WORKFLOW_E_MAIL_NOTIFICATION", "sdp.admin.security.settings.email.notification");
        defaultHistoryOperationNames.put("WORKFLOW_SMS_NOTIFICATION", "notification.sms.action");
        defaultHistoryOperationNames.put("WORKFLOW_TIMER_ACTION", "timer.action");
        defaultHistoryOperationNames.put("WORKFLOW_APPLIED_BUSINESS_RULE", "sdp.requests.history.rule.applied");
        defaultHistoryOperationNames.put("WORKFLOW_APPLIED_CUSTOM_TRIGGER", "request.applied.ct");
        defaultHistoryOperationNames.put("WORKFLOW_APPLIED_FLOW_BUILDER", "workflow.associated");
        defaultHistoryOperationNames.put("WORKFLOW_DISSOCIATED_FLOW_BUILDER", "workflow.dissociated");
        defaultHistoryOperationNames.put("WORKFLOW_RESUMED_FLOW_BUILDER", "workflow.resumed");
        defaultHistoryOperationNames.put("WORKFLOW_WEBHOOK", "common.webhook");
        defaultHistoryOperationNames.put("WORKFLOW_SDP_ACTION", "sdp.action");
        defaultHistoryOperationNames.put("WORKFLOW_CUSTOM_MENU", "common.custom.menu");
        defaultHistoryOperationNames.put("WORKFLOW_MODIFIED_FLOW_BUILDER", "workflow.modified");
        defaultHistoryOperationNames.put("WORKFLOW_APPROVAL_ACTION", "sdp.approval.action");
        defaultHistoryOperationNames.put("WORKFLOW_AIAGENT_ACTION", "zia.agent");
        return defaultHistoryOperationNames;
    }

    /**
     * Failures are never thrown, only logged. A null list fails at the isEmpty check inside the
     * try, so it is logged as well.
     */
    public static void deleteWFActions(ArrayList<Long> actionIds){
        try {
            if (!actionIds.isEmpty()) {
                InternalAPICallDetail.InternalAPICallResult nonReusableActionDel = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI(Entity.getByName("wfaction"), EntityOperation.DELETE, actionIds.toArray(new Long[0]), null).buildAndInvoke();
                if (!nonReusableActionDel.isAPICallSuccessfull()) {
                    JSONObject resultJson = nonReusableActionDel.getResultJSON();
                    // Only response_status entries that carry a status other than success are
                    // reported. Entries without a status are skipped.
                    JSONArray resultJSONArr = new JSONArray(resultJson.opt("response_status").toString());
                    ArrayList<Long> failedActionIds = new ArrayList<>();
                    resultJSONArr.forEach(response -> {
                        JSONObject respJSON = (JSONObject) response;
                        if(respJSON.has("status") && !(respJSON.getString("status").equals("success"))){
                            failedActionIds.add(Long.valueOf(respJSON.getString("id")));
                        }
                    });
                    WF_LOGGER.logSevere("Non-Reusable actions deletion failed. Action Ids : {0}", new Object[]{failedActionIds});
                }
            }
        }catch (Exception e) {
            WF_LOGGER.logSevere("Exception occurred while deleting non-reusable actions. Action Ids : {0}. Exception: {1}", new Object[]{actionIds, e.getMessage()});
        }
    }

    public JSONObject getNotifyUserDollarVariablesData(String contextParam , String moduleName) {
        String entityPluralName = Entity.getByName("user").getPluralName();
        JSONObject userConfig = new JSONObject().put("url",entityPluralName).put("entity",entityPluralName);
        // In the approval context with a known module, the lookup points at approvers. For
        // example, an API plural name of "requests" gives
        // "requests/approval_levels/approvals/approver" with entity "approver". Any other case
        // uses the user entity's plural name for both.
        if("wfapprovalaction".equals(contextParam))
        {
            SDModule sdModule = SDModuleUtil.getModuleDetails(moduleName);
            if(sdModule!=null)
            {
                userConfig.put("url",sdModule.getApiPluralName()+"/approval_levels/approvals/approver").put("entity","approver");
            }
        }
        return userConfig;
    }

    protected void customizeNotifyUsers(JSONObject innerFields , APIRequest apiRequest, Optional<WorkFlowConfig> wfConfig , String module) throws Exception{
        JSONObject usersMeta = innerFields.optJSONObject("notify_users");
        if(usersMeta == null)
        {
            return;
        }
        usersMeta.put("display_name", SDPAPIUtil.getI18NString("sdp.helpdesk.common.user"));
        usersMeta.put("type", "users");
        JSONArray apiUrl = new JSONArray();
        // contextParam stays null when the request has no input data. The default user config is
        // then used.
        String contextParam = apiRequest.inputData!=null && apiRequest.inputData.getContextParam()!=null ? apiRequest.inputData.getContextParam() : null;
        JSONObject userStaticConfig = getNotifyUserDollarVariablesData(contextParam,module);
        JSONObject apiUrlObj = new JSONObject();
        apiUrlObj.put("search_placeholder", SDPAPIUtil.getI18NString("search.prefix", new String[]{SDPAPIUtil.getI18NString("approve.users")}));
        apiUrlObj.put("url" , userStaticConfig.get("url"));
        apiUrlObj.put("entity_key",userStaticConfig.get("entity"));
        apiUrl.put(apiUrlObj);
        usersMeta.put("api_url", apiUrl);
        JSONObject inputData = new JSONObject();
        JSONObject listInfo = new JSONObject();
        JSONObject sortFields = new JSONObject().put("field", "name").put("order", "asc");
        listInfo.put("sort_fields", new JSONArray().put(sortFields));
        inputData.put("list_info", listInfo);
        usersMeta.put("input_data", inputData);
    }

    protected void customizeNotifyPlaceholders(JSONObject innerFields, APIRequest apiRequest, String module) throws Exception
    {
        JSONObject placeholdersMeta = innerFields.optJSONObject("notify_placeholders");
        if(placeholdersMeta==null)
        {
            return;
        }
        String placeHolderDisplayName;
        // Modules that are not known entities get a generic placeholder title.
        if(Entity.getByName(module) != null){
            String prefixStr = Entity.getByName(module).getDisplayValue();
            // When the entity has a parent, the parent's display value is used as the prefix.
            if(Entity.getByName(module).getParentEntity() != null) {
                prefixStr = Entity.getByName(module).getParentEntity().getDisplayValue();
            }
            placeHolderDisplayName = SDPAPIUtil.getI18NString("user.as.suffix", new String[]{prefixStr});
        }else{
            placeHolderDisplayName = SDPAPIUtil.getI18NString("zc.page.builder.search.placeholder.title");
        }
        placeholdersMeta.put("display_name", placeHolderDisplayName);
        placeholdersMeta.put("type", "user_groups");
        JSONArray apiUrl = new JSONArray();
        JSONObject apiUrlObj = new JSONObject();
        apiUrlObj.put("url", "placeholders");
        apiUrlObj.put("search_placeholder", SDPAPIUtil.getI18NString("search.prefix", new String[]{placeHolderDisplayName}));
        apiUrlObj.put("entity_key","placeholders");
        apiUrl.put(apiUrlObj);
        placeholdersMeta.put("api_url", apiUrl);
        JSONObject inputData = new JSONObject();
        inputData.put("for", "wfnotification");
        inputData.put("module",module);
        JSONObject listInfo = new JSONObject();
        JSONObject sortFields = new JSONObject().put("field", "name").put("order", "asc");
        listInfo.put("sort_fields", new JSONArray().put(sortFields));
        placeholdersMeta.put("input_data", inputData);
    }

    protected void customizeNotifyOrgRoles(JSONObject innerFields , APIRequest apiRequest, Optional<WorkFlowConfig> wfConfig , String moduleName) throws Exception{
        JSONObject orgRolesMeta = innerFields.optJSONObject("notify_org_roles");
        String contextParam = apiRequest.inputData!=null && apiRequest.inputData.getContextParam()!=null ? apiRequest.inputData.getContextParam() : null;
        String orgRolesInclusionMode = getOrgRolesInclusionMode(contextParam);
        if(orgRolesMeta == null || "NONE".equals(orgRolesInclusionMode))
        {
            return;
        }
        orgRolesMeta.put("display_key", "display_name");
        orgRolesMeta.put("display_name", SDPAPIUtil.getI18NString("sdp.admin.leftpanel.helpdesk.orgroles"));
        orgRolesMeta.put("type", "orgRoles");
        orgRolesMeta.put("search_field", "display_name");
        JSONArray apiUrl = new JSONArray();
        JSONObject apiUrlObj = new JSONObject();
        apiUrlObj.put("url", "org_roles");
        apiUrlObj.put("search_placeholder", SDPAPIUtil.getI18NString("search.prefix", new String[]{SDPAPIUtil.getI18NString("sdp.admin.leftpanel.helpdesk.orgroles")}));
        apiUrlObj.put("entity_key","org_roles");
        apiUrl.put(apiUrlObj);
        orgRolesMeta.put("api_url", apiUrl);
        JSONObject inputData = new JSONObject();
        JSONObject listInfo = new JSONObject();
        JSONObject sortFields = new JSONObject().put("field", "associated_entity").put("order", "asc");
        listInfo.put("sort_fields", new JSONArray().put(sortFields));
        JSONObject searchCriteria = new JSONObject();
        // input_data and list_info are set only when a workflow config exists. Without one, the
        // org-roles meta keeps its display settings but has no input_data.
        wfConfig.ifPresent(workFlowConfig -> {
            if("ORG_ROLES_ONLY".equals(orgRolesInclusionMode)){
                searchCriteria.put("field","associated_entity").put("value","ORG").put("condition","eq").put("logical_operator","AND");
            }else if("ALL".equals(orgRolesInclusionMode)){
                // Under ALL, group-associated roles are filtered out unless the config supports
                // group role dollar variables.
                if(!workFlowConfig.isGroupRolesDollarVarSupported()) {
                    searchCriteria.put("field", "associated_entity").put("value", "GROUP").put("condition", "neq").put("logical_operator", "AND");
                }
                inputData.put("include_all_roles",true);
            }
            // search_criteria is added only when a mode above filled it, so ALL with group roles
            // supported sends no filter.
            if(!searchCriteria.isEmpty()){
                listInfo.put("search_criteria",searchCriteria);
            }
            inputData.put("list_info", listInfo);
            orgRolesMeta.put("input_data", inputData);
        });
    }

    protected void customizeNotifyUserRefUdf(JSONObject innerFields , APIRequest apiRequest, Optional<WorkFlowConfig> wfConfig, String module) throws Exception{
        JSONObject notifyUserRefUdfMeta = innerFields.optJSONObject("notify_user_ref_udf");
        if(notifyUserRefUdfMeta == null)
        {
            return;
        }
        String displayName = SDPAPIUtil.getI18NString("refer.udf.field",new String[]{SDPAPIUtil.getI18NString("sdp.helpdesk.common.user")});
        notifyUserRefUdfMeta.put("display_name",displayName);
        notifyUserRefUdfMeta.put("type", "_custom1");
        JSONArray apiUrl = new JSONArray();
        JSONObject apiUrlObj = new JSONObject();
        apiUrlObj.put("url", "/api/v3/wfactions/_get_refer_udf_fields");
        apiUrlObj.put("search_placeholder", SDPAPIUtil.getI18NString("search.prefix", new String[]{displayName}));
        apiUrl.put(apiUrlObj);
        notifyUserRefUdfMeta.put("api_url", apiUrl);
        JSONObject inputData = new JSONObject();
        inputData.put("moduleName",module);
        JSONArray referEntityList = new JSONArray();
        // Only UDFs that refer to users or technicians are offered as recipients.
        referEntityList.put("user");
        referEntityList.put("technician");
        inputData.put("referEntity",referEntityList);
        JSONObject listInfo = new JSONObject();
        JSONObject sortFields = new JSONObject().put("field", "name").put("order", "asc");
        listInfo.put("sort_fields", new JSONArray().put(sortFields));
        notifyUserRefUdfMeta.put("input_data", inputData);
    }

    /**
     * Strips lookup and form properties so the copied field is no longer treated as a lookup
     * field. A null field is ignored.
     */
    public static void removeNotificationFieldProperties(JSONObject notifyField){
        if(notifyField!=null) {
            notifyField.remove("lookup_entity");
            notifyField.remove("lookup_field");
            notifyField.remove("href");
            notifyField.remove("partial_field");
            notifyField.remove("form_field");
            notifyField.remove("multiple");
            notifyField.remove("type");
        }
    }

    public void customizeNotifyActionsMeta(JSONObject metaInfo , APIRequest apiRequest) throws Exception{
        JSONObject inputJson = apiRequest.inputData!=null ? apiRequest.inputData.getInputJSON() : null;
        String actionEntityName = apiRequest.inputData!=null && apiRequest.inputData.getContextParam()!=null ? apiRequest.inputData.getContextParam() : null;
        // Without input JSON or a context param, the meta is returned unchanged.
        if(inputJson == null || actionEntityName == null)
        {
            return;
        }
        // A missing action entity key in metaInfo throws here. A missing fields object only ends
        // the method early.
        JSONObject fields =  metaInfo.getJSONObject(actionEntityName).optJSONObject("fields");
        if(fields == null)
        {
            return;
        }
        ArrayList<String> childFields = new ArrayList<>();
        String moduleName = inputJson.optString("module");
        String rule_type = inputJson.optString("rule_type");
        Optional<WorkFlowConfig> wfConfig = getWorkFlowConfig(moduleName , rule_type);

        List<String> groupNames = new ArrayList<>(List.of("notify_to"));
        // Only notification actions have a cc group. Other actions get notify_to alone.
        if ("wfnotificationaction".equals(actionEntityName)) {
            groupNames.add("notify_cc");
        }

        // Recipient fields (users, placeholders, org roles, user-referring UDFs) are moved under each notify group
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String fieldName = it.next();
            JSONObject fieldJSON = fields.getJSONObject(fieldName);
            String refEntityName = fieldJSON.optString("lookup_entity");
            // A field becomes a recipient when it looks up users or placeholders, or looks up org
            // roles while the inclusion mode is not NONE, or is notify_user_ref_udf and the config
            // allows user-referring fields as recipients.
            if((Arrays.asList("user","placeholder").contains(refEntityName)) || ("org_role".equals(refEntityName) && !"NONE".equals(getOrgRolesInclusionMode(actionEntityName))) || ("notify_user_ref_udf".equals(fieldName) && wfConfig.isPresent() && wfConfig.get().allowUserReferredFieldsAsRecipient())) {
                childFields.add(fieldName);
            }
        }
        for (String groupName : groupNames) {
            JSONObject groupMeta = fields.optJSONObject(groupName);
            // Insertion order is kept, so recipient fields appear under each group in the order
            // they were collected.
            JSONObject innerFields = new JSONObject(new LinkedHashMap<>());
            for (String childName : childFields) {
                JSONObject childMeta = fields.optJSONObject(childName);
                if (childMeta != null) {
                    // Each group gets its own deep copy, made by re-parsing the JSON text. Without
                    // it, stripping or customizing the copy under notify_to would also change
                    // notify_cc and the top-level field.
                    JSONObject childMetaFields = new JSONObject(childMeta.toString());
                    innerFields.put(childName, childMetaFields);
                    removeNotificationFieldProperties(childMetaFields);
                }
            }
            groupMeta.put("fields", innerFields);
            // The customizers edit innerFields in place after it is attached to groupMeta, so
            // their changes appear in the group. Each one handles only its own key and returns
            // early when that key is absent.
            customizeNotifyOrgRoles(innerFields, apiRequest, wfConfig, moduleName);
            customizeNotifyUsers(innerFields, apiRequest, wfConfig, moduleName);
            customizeNotifyPlaceholders(innerFields, apiRequest, moduleName);
            customizeNotifyUserRefUdf(innerFields,apiRequest, wfConfig, moduleName);
        }

        // Removal waits until every group has taken its copies. Removing earlier would leave later
        // groups with no recipient fields, and removing inside the key loop would change the map
        // while it is being iterated.
        for (String childName : childFields) {
            fields.remove(childName);
        }
        if ("wfapprovalaction".equals(actionEntityName)) {
            SDModule sdModule = SDModuleUtil.getModuleDetails(moduleName);
            if (sdModule != null && sdModule.getSubEntities().containsKey("approval_levels") && sdModule.getSubEntities().get("approval_levels").getConfiguration() != null) {
                // optInt yields 0 when the configuration has no max_approvals_in_level.
                metaInfo.put("max_approvals_in_level", sdModule.getSubEntities().get("approval_levels").getConfiguration().optInt("max_approvals_in_level"));
            }
        }
    }

    /**
     * Returns one of NONE, ORG_ROLES_ONLY or ALL. Users without the SDAdmin role always get NONE,
     * whatever the module. The module is read from the instance field, not from an argument.
     */
    public String getOrgRolesInclusionMode(String contextParam) throws Exception{
        SDModule sdModuleDetails = SDModuleUtil.getModuleDetails(module);
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
            return "NONE";
        }
        // An unknown module, or one without sub-entities, falls back to ALL.
        if(sdModuleDetails == null || sdModuleDetails.getSubEntities()== null){
            return "ALL";
        }
        if ("wfnotificationaction".equals(contextParam)) {
            return sdModuleDetails.isCustomModule() ? "ORG_ROLES_ONLY" : "ALL";
        }
        else if ("wfapprovalaction".equals(contextParam) && sdModuleDetails.getSubEntities().containsKey("approval_levels")) {
            JSONObject configurationJSON = sdModuleDetails.getSubEntities().get("approval_levels").getConfiguration();
            if(configurationJSON!=null && configurationJSON.optBoolean("org_role")){
                return sdModuleDetails.isCustomModule() ? "ORG_ROLES_ONLY" : "ALL";
            }else{
                return "NONE";
            }
        }
        return "ALL";
    }
}
