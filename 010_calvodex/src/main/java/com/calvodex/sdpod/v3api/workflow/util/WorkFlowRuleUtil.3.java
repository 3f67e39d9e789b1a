package com.calvodex.sdpod.v3api.workflow.util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.io.File;
import java.util.Optional;
import org.json.JSONObject;

/**
 * Runs scheduled workflow action jobs (external actions and notifications) by rebuilding the
 * workflow execution state from the job's JSON. The module field selects the root parent entity
 * used for script input hooks and for the request-only script placeholder check.
 */
public class WorkFlowRuleUtil  {

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleUtil.class.getSimpleName());
	protected String module = "";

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

}
