/*
 * Dispatches one workflow notification action, either queueing it as a one-time job or building
 * and sending an e-mail or SMS in the current thread. fireAction picks the path. The inline path,
 * sendNotification, works on a clone of the action detail: it fetches the notification template,
 * runs an optional external pre-hook, resolves recipients, replaces dollar variables, gathers
 * attachments and calls sendMailOrSMS, recording the outcome in resultJSON and actionResult.
 * Dollar variables are replaced through dollarReplacementFunctionMap, whose ${UpdatedProperties}
 * entry builds a per-field change summary with overridable hooks. NotificationActionDetail holds
 * the action's settings behind a read-only guard and is rebuilt from JSON by reflection for
 * cloning and queueing. entityDOHolder is shared state, set in fireAction or lazily by
 * initEntityDOHolder, and must hold the entity before replacement or attachment lookup runs.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.stream.Collector;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkFlowNotificationActionDispatcher extends AbstractActionDispatcher {

  /**
   * Executor handed to JobQueue.addOneTimeJobToQueue on the queue path; it is a protected,
   * non-final field, so a subclass can route the job to a different executor without overriding
   * addToJobScheduler.
   */
  protected JobExecutorEnum jobExecutorEnum = JobExecutorEnum.MAIL_NOTIFICATION_JOB;
  /**
   * Action settings as configured or built from script JSON; sendNotification sends a clone of
   * this object, so dollar replacement and address resolution never alter it.
   */
  protected final NotificationActionDetail inputNotificationActionDetail;
  /**
   * Collects the outcome keys (NOTIFICATION_RESULT_MESSAGE, NOTIFICATION_ERROR_CODE,
   * NOTIFICATION_SENT_TO, NOTIFICATION_SENT_CC, notification_template); it is stored into
   * actionResult.actionResultJSON only when sendNotification's main block finishes without an
   * exception.
   */
  protected JSONObject resultJSON = new JSONObject();
  /**
   * Old and new entity objects used for job data, dollar replacement, attachment lookup and the
   * change summary; fireAction sets it first and initEntityDOHolder may fill or replace it.
   */
  protected EntityDOHolder entityDOHolder = null;
  private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowNotificationActionDispatcher.class.getSimpleName());
  private static final Logger LOGGER = Logger.getLogger(WorkFlowNotificationActionDispatcher.class.getName());

  /**
   * Kept as an instance field rather than static because the method it calls reads this.module and
   * this.entityDOHolder; it must be declared before the map below, since instance fields
   * initialise in source order and the map would otherwise store null.
   */
  protected DollarReplacementFunction updatedPropertiedDollarReplacementFunction = (workFlowExecutionIOOptional, notificationDetail, dollarVar) -> replaceUpdatedPropertiesInContent(workFlowExecutionIOOptional, notificationDetail, dollarVar);

  /**
   * Maps each literal placeholder to the function that replaces it;
   * replaceDollarVariablesInNotificationString runs every entry. A HashMap gives no fixed order,
   * so no function may rely on another having run first. The two static functions it references
   * are ready because static fields are set when the class loads, before any instance exists.
   */
  protected HashMap<String, DollarReplacementFunction> dollarReplacementFunctionMap = new HashMap<String, DollarReplacementFunction>() {{
    put("${ProductName}", PRODUCT_NAME_DOLLAR_REPLACEMENT_FUNCTION);
    put("${RuleName}", RULE_NAME_DOLLAR_REPLACEMENT_FUNCTION);
    put("${UpdatedProperties}", updatedPropertiedDollarReplacementFunction);
  }};

  /**
   * Used for actions read from workflow configuration; the cast throws ClassCastException when the
   * given detail is not a NotificationActionDetail.
   */
  public WorkFlowNotificationActionDispatcher(final WorkFlowExecutionIO workFlowExecutionIO, final ActionDetail actionDetail) {
    super(workFlowExecutionIO, actionDetail);
    inputNotificationActionDetail = (NotificationActionDetail) actionDetail;
  }

  /**
   * Used when a script supplies the notification as JSON: the constructor builds a detail for the
   * module, fills it with validation on, so a missing to, subject or content throws
   * WorkFlowException, and turns off scheduling so fireAction always sends inline.
   */
  public WorkFlowNotificationActionDispatcher(final WorkFlowExecutionIO workFlowExecutionIO, final String module, final JSONObject jsonFromExternalScript) throws JSONException {
    super(workFlowExecutionIO, null);
    // this.getClass() records the runtime class, so a subclass created through this constructor
    // stores its own class in the detail.
    inputNotificationActionDetail = new NotificationActionDetail(module, this.getClass());
    constructNotificationDetailFromJSON(jsonFromExternalScript, inputNotificationActionDetail, true);
    inputNotificationActionDetail.setExecuteInSchedule(false);
    // The superclass got null for the action detail, so the built detail is assigned here for the
    // logging and failure paths that read this.actionDetail.
    this.actionDetail = inputNotificationActionDetail;
  }

  /**
   * Copies to, cc, type, subject and content from the JSON onto the detail. With validateInputJSON
   * true, a missing to, subject or content throws; with false (the pre-hook path) missing keys
   * keep the detail's current values. The mode is assigned in every case, so JSON with no "type"
   * resets it to E_MAIL even when the detail had SMS.
   */
  private static void constructNotificationDetailFromJSON(final JSONObject jsonFromExternalScript, final NotificationActionDetail inputNotificationActionDetail, final boolean validateInputJSON) {
    WF_LOGGER.logFine("Constructing Notification details from job input json - {0}", new Object[]{jsonFromExternalScript});
    if (jsonFromExternalScript.has("to")) {
      inputNotificationActionDetail.setToAddress(jsonFromExternalScript.getString("to"));
    } else if(validateInputJSON) {
      WF_LOGGER.logSevere("Invalid data provided for the input : \"to\" not provided for notification");
      throw new WorkFlowException("Invalid data provided for the input : \"to\" not provided for notification");
    }
    if (jsonFromExternalScript.has("cc")) {
      inputNotificationActionDetail.setCCAddress(jsonFromExternalScript.optString("cc"));
    }
    WorkFlowConfig.NotificationModeType type = WorkFlowConfig.NotificationModeType.E_MAIL;
    if (jsonFromExternalScript.has("type")) {
      type = WorkFlowConfig.NotificationModeType.getValueForString(jsonFromExternalScript.getString("type"));
    }
    inputNotificationActionDetail.notificationMode = type;
    if (jsonFromExternalScript.has("subject")) {
      inputNotificationActionDetail.setSubject(jsonFromExternalScript.getString("subject"));
    } else if(validateInputJSON) {
      WF_LOGGER.logSevere("Invalid data provided for the input : \"subject\" not provided for notification");
      throw new WorkFlowException("Invalid data provided for the input : \"subject\" not provided for notification");
    }
    if (jsonFromExternalScript.has("content")) {
      // Only content is passed through getCleanHTML; to, cc and subject are stored as given.
      inputNotificationActionDetail.setContent(StringUtil.getInstance().getCleanHTML(jsonFromExternalScript.getString("content")));
    } else if(validateInputJSON) {
      WF_LOGGER.logSevere("Invalid data provided for the input : \"content\" not provided for notification");
      throw new WorkFlowException("Invalid data provided for the input : \"content\" not provided for notification");
    }
  }

  @Override
  protected void fireAction(final EntityDOHolder entityDOHolder) throws Exception {
    this.entityDOHolder = entityDOHolder;
    if (inputNotificationActionDetail.executeInSchedule && JobScheduler.isJobSchedulerRunning() && (!workFlowExecutionIO.isPresent() || !workFlowExecutionIO.get().executeAllJobsInSameThread)) {
      WF_LOGGER.logFine("Adding notification to Job Scheduler");
      addNotificationToSchedule(inputNotificationActionDetail);
    } else {
      // Makes sure the holder holds the entity before sending, since dollar replacement,
      // attachments and sendMailOrSMS all read the new entity object.
      initEntityDOHolder();
      WF_LOGGER.logFine("Sending notification");
      List prevThreadProperties = null;
      try {
        if (ServiceDeskUtil.isMSPLicense()) {
          // Under an MSP license the thread-local account is switched for the entity before
          // sending; the finally block restores the first element of the returned list so later
          // work on this thread runs under the earlier account.
          prevThreadProperties = MSPFactory.getMSPDeskUtil().handleThreadLocalForWFNotification(this.module, entityDOHolder);
        }
        sendNotification(inputNotificationActionDetail);
      } finally {
        if (ServiceDeskUtil.isMSPLicense() && !prevThreadProperties.isEmpty()) {
          MSPFactory.getMSPDeskUtil().setAccountInThreadLocal((String) prevThreadProperties.get(0));
        }
      }
    }
  }

  /**
   * Serialises the action and entity state into job input, lets subclasses put extra objects into
   * a fresh object store, then queues a one-time job.
   */
  protected void addNotificationToSchedule(final NotificationActionDetail notificationActionDetail) throws Exception {
    final JSONObject jobInputJSON = getJobDataForNotification(notificationActionDetail);
    final JobInput jobInput = new JobInput(jobInputJSON);
    final JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
    addInputToJobInputObjectStore(notificationActionDetail, jobInputObjectStore);
    addToJobScheduler(jobInput, jobInputObjectStore);
  }

  protected void addToJobScheduler(final JobInput jobInput, final JobInputObjectStore jobInputObjectStore) throws Exception {
    JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, jobExecutorEnum);
    LOGGER.log(Level.INFO, "Added Job to Queue for Action - {0}", getOngoingWorkflowInfo());
  }

  /**
   * Builds the job payload from entity ID, module, the detail as JSON, the runtime class name,
   * helpdesk, workflow type and operation. JOB_SCHEDULER_DATA comes from getCompleteJSONObject
   * with the new and old entity objects, so the holder given to fireAction must not be null on
   * this path.
   */
  protected JSONObject getJobDataForNotification(final NotificationActionDetail notificationActionDetail) throws Exception {
    final JSONObject jobInputJSON = new JSONObject();
    jobInputJSON.put("ENTITY_ID", this.entityID);
    jobInputJSON.put("EXECUTOR_MODULE", this.module);
    jobInputJSON.put("NOTIFICATION_JSON", notificationActionDetail.toJSONObject());
    jobInputJSON.put("invokeClass", this.getClass().getCanonicalName());
    jobInputJSON.put("EXECUTE_USING_ACTION_DISPATCHER", Boolean.TRUE);
    jobInputJSON.put("HELPDESKID", MDHThreadLocal.getHelpdesk());
    jobInputJSON.put("workflow_type", this.workFlowType.name());
    jobInputJSON.put("OPERATION_TYPE", this.entityOperation.name());
    final JSONObject additionalInfoJSON = new JSONObject();
    // Workflow operation info is included only when present, so jobs queued outside a tracked
    // operation carry an empty ADDITIONAL_INFO_JSON.
    if (this.workFlowOperationInfo.isPresent()) {
      additionalInfoJSON.put("WORKFLOW_OPERATION_INFO", this.workFlowOperationInfo.get().toJSONObject());
    }
    final HashMap additionalInfo = new HashMap();
    additionalInfo.put("ADDITIONAL_INFO_JSON", additionalInfoJSON);
    final JSONObject completeJSONObject = JSONUtil.getInstance().getCompleteJSONObject(entityDOHolder.getNewEntityObject(), null, entityDOHolder.getOldEntityObject(), additionalInfo, null, this.module, this.entityOperation.name(), notificationActionDetail.getId());
    WF_LOGGER.logFine("Job Input JSON for notification - {0}", jobInputJSON);
    jobInputJSON.put("JOB_SCHEDULER_DATA", completeJSONObject);
    WF_LOGGER.logFiner("Job Input JSON for notification with completeJSONObject - {0}", jobInputJSON);
    return jobInputJSON;
  }

  /**
   * Empty extension point called before queueing; subclasses override it to add objects the job
   * needs that do not fit in the JSON input.
   */
  protected void addInputToJobInputObjectStore(final NotificationActionDetail notificationActionDetail, final JobInputObjectStore jobInputObjectStore) throws Exception {}

  /**
   * Resolves the holder in order: keep an existing holder, else take the workflow bindings; if
   * neither yields a new bean, fetch the entity by entityID through the module's handler. The
   * fetched bean is kept only when the module has a default workflow config, whose holder class is
   * then built with no old object and the fetched bean as the new one.
   */
  protected void initEntityDOHolder() throws Exception {
    final DefaultEntityHandler handler = (DefaultEntityHandler) Entity.getByName(this.module).getHandlerInstance();
    EntityBeanObject newBean = null;
    if (this.entityDOHolder == null && this.workFlowExecutionIO.isPresent() && this.workFlowExecutionIO.get().bindings != null) {
      this.entityDOHolder = this.workFlowExecutionIO.get().bindings;
    }
    if (this.entityDOHolder != null) {
      newBean = (EntityBeanObject) this.entityDOHolder.getNewEntityObject();
    }
    if (newBean == null) {
      newBean = handler.get(this.entityID);
      if (WorkFlowConfig.getEntityDefaultConf(this.module).isPresent()) {
        // The holder class is found through the config and created by reflection through its
        // (Entity, JSONObject, JSONObject) constructor; a class without that constructor makes
        // getConstructor throw NoSuchMethodException out of this method.
        this.entityDOHolder = (EntityDOHolder) ((WorkFlowConfig) WorkFlowConfig.getEntityDefaultConf(this.module).get()).getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(Entity.getByName(this.module), null, newBean);
      }
    }
  }

  /**
   * Replaces placeholders in this order: global variables (failures logged and skipped), then the
   * rule util's own changes, then every function in dollarReplacementFunctionMap, then removal of
   * attachment placeholders, and last the entity handler's variables. Subject is never
   * HTML-encoded at the final step; content is encoded only for non-SMS modes with HTML enabled.
   */
  public void replaceDollarVariablesInNotificationString(final NotificationActionDetail notificationActionDetail) throws Exception {
    try {
      // Encoding is on only when the mode is not SMS and the module's rule util exists and has
      // HTML enabled; for example an SMS gets plain values even when HTML is enabled.
      final boolean encode = !WorkFlowConfig.NotificationModeType.SMS.equals(notificationActionDetail.notificationMode) && WorkFlowRuleUtil.getInstance(this.module).isPresent() && ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(this.module).get()).isHtmlEnabledForNotification();
      notificationActionDetail.setSubject(GlobalVariablesUtil.replace(notificationActionDetail.subject, false, encode));
      notificationActionDetail.setContent(GlobalVariablesUtil.replace(notificationActionDetail.content, false, encode));
    } catch (final Exception e) {
      WF_LOGGER.logSevere("Exception occurred while setting subject and content - " + getOngoingWorkflowInfo() + "\n", (Throwable)e);
      WF_LOGGER.logFine("notificationActionDetail : {0}", notificationActionDetail);
    }
    if (this.entityDOHolder == null) {
      initEntityDOHolder();
    }
    // The rule util may rewrite the detail using the holder, which is why the holder is
    // initialised just before this call.
    WorkFlowRuleUtil.getInstance(this.module).ifPresent(workFlowRuleUtil -> workFlowRuleUtil.modifyNotificationActionDetail(notificationActionDetail, this.entityDOHolder));
    final EntityBeanObject newBean = (EntityBeanObject) this.entityDOHolder.getNewEntityObject();
    final DefaultEntityHandler handler = (DefaultEntityHandler) Entity.getByName(this.module).getHandlerInstance();
    this.dollarReplacementFunctionMap.keySet().forEach(dollarVar -> this.dollarReplacementFunctionMap.get(dollarVar).replaceAll(this.workFlowExecutionIO, notificationActionDetail, dollarVar));
    final boolean encode = !WorkFlowConfig.NotificationModeType.SMS.equals(notificationActionDetail.notificationMode) && WorkFlowRuleUtil.getInstance(this.module).isPresent() && ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(this.module).get()).isHtmlEnabledForNotification();
    // Runs before the handler's replacement so attachment placeholders are already stripped from
    // content and attachments are recorded on the detail for sending.
    handleEntityAttachments(notificationActionDetail, newBean);
    notificationActionDetail.setSubject(handler.replaceVariables(this.entityID, notificationActionDetail.subject, newBean, false));
    notificationActionDetail.setContent(handler.replaceVariables(this.entityID, notificationActionDetail.content, newBean, encode));
  }

  /**
   * Sets the request's restrictedDollarVariableReplacement flag when every to and cc address is a
   * known user. Example: to "a,b" and no cc gives two addresses; a count of 2 sets the flag, a
   * count of 1 leaves it unset. An address in both to and cc is counted twice in the list but
   * matches one user, so the flag stays unset. toAddress must not be null.
   */
  protected void evaluateRestrictedDollarVariableReplacement(NotificationActionDetail inputNotificationActionDetail)
  {
    final String toAddress = inputNotificationActionDetail.getToAddress();
    final String ccAddress = inputNotificationActionDetail.getCcAddress();
    WF_LOGGER.logFiner("To address - {0}, CC address - {1}", new Object[]{toAddress, ccAddress});
    final String[] toAddressList = toAddress.split(",");
    final List addressList = new ArrayList();
    addressList.addAll(Arrays.asList(toAddressList));
    if (ccAddress != null) {
      final String[] ccAddressList = ccAddress.split(",");
      if (ccAddressList.length > 0) {
        addressList.addAll(Arrays.asList(ccAddressList));
      }
    }
    final Entity userEntity = Entity.getByName("user");
    // The first criterion matches email_id against all addresses at once; the second, joined with
    // "and", keeps only records whose type is user.
    JSONArray searchCriteria = InternalAPICallDetail.GetListAPICallBuilder.constructSearchCriteria(EntityFields.getFieldByName(userEntity, "email_id").getName(), Operation.Conditions.IS, new JSONArray(addressList));
    searchCriteria = InternalAPICallDetail.GetListAPICallBuilder.constructSearchCriteria(EntityFields.getFieldByName(userEntity, "type").getName(), Operation.Conditions.IS, "user", searchCriteria, "and", false);
    // Only the _total_count convenience operation is requested, so the API returns a count and no
    // user records.
    final InternalAPICallDetail.InternalAPICallResult apiResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(Entity.getByName("user"), searchCriteria).setConvenienceOperation("_total_count").buildAndInvoke();
    if (apiResult.isAPICallSuccessfull()) {
      final JSONObject outputJSON = apiResult.getResultJSON();
      // All recipients are users, so dollar variable replacement can be restricted
      if (outputJSON.has("_total_count") && addressList.size() == outputJSON.getJSONObject("_total_count").optInt("users")) {
        // The flag lives on the request's transient object; sendNotification clears it in its
        // finally block so it cannot carry over to the next notification.
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).restrictedDollarVariableReplacement = Optional.of(Boolean.TRUE);
      }
    }
  }

  /**
   * Runs an external action before sending when the rule util supplies one and workflow IO with a
   * default external action class exists. If the action's most recent result holds a NOTIFICATION
   * operation with INPUT_DATA, that data overwrites to, cc, type, subject and content without
   * validation. Any exception is logged and the detail is returned, perhaps partly changed.
   */
  protected NotificationActionDetail executeExternalActionPreHook(final NotificationActionDetail notificationDetail) {
    try {
      if (WorkFlowRuleUtil.getInstance(this.module).isPresent()) {
        notificationDetail.setExternalActionPreHook(((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(this.module).get()).getExternalActionDetailPreHookForNotification(notificationDetail, notificationDetail.notificationTemplateID));
      }
      if (notificationDetail.getExternalActionPreHook() != null && this.workFlowExecutionIO.isPresent()) {
        final WorkFlowExecutionIO wfIO = this.workFlowExecutionIO.get();
        final Class<ActionDispatcher> externalActionClass = wfIO.entityWorkFlowConfig.getDefaultExternalActionClass();
        if (externalActionClass != null) {
          final ExternalActionDispatcher.ExternalActionDetail externalActionDetail = notificationDetail.externalActionPreHook;
          // The pre-hook detail is unlocked to set an empty return-operation detail and attach
          // this notification's action JSON, then locked again before it goes to the dispatcher.
          externalActionDetail.markAsReadOnly(false).setReturnOperationDetail(new JSONObject()).includeAdditionalInfoForJSONFile("notification_action", notificationDetail.getActionAsJSONForExternalActionPreHook()).markAsReadOnly(true);
          // The dispatcher is created by reflection through its (WorkFlowExecutionIO,
          // ActionDetail) constructor and fired with the workflow bindings.
          final ExternalActionDispatcher actionDispatcher = (ExternalActionDispatcher) externalActionClass.getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(wfIO, externalActionDetail);
          actionDispatcher.fire(wfIO.bindings);
          if (wfIO.getWorkFlowOperationInfo().isPresent()) {
            final WorkFlowOperationInfo wfOperationInfo = (WorkFlowOperationInfo) wfIO.getWorkFlowOperationInfo().get();
            // Reads the result of the most recently applied workflow operation as the pre-hook's
            // output.
            final ActionResult result = wfOperationInfo.getRecentAppliedWorkFlowOperation().getOperationResult();
            if (result.actionResultJSON != null && result.actionResultJSON.has("operation")) {
              final JSONArray operationArr = result.actionResultJSON.getJSONArray("operation");
              if (operationArr != null) {
                // Only the first returned operation and, below, its first INPUT_DATA entry are
                // used; further entries are ignored.
                final JSONObject inputOperationJSON = operationArr.getJSONObject(0);
                if (inputOperationJSON != null) {
                  final String operationName = inputOperationJSON.getString("OPERATIONNAME");
                  if (operationName.equalsIgnoreCase(WorkFlowConfig.ExternalActionReturnOperationType.NOTIFICATION.toString()) && inputOperationJSON.has("INPUT_DATA")) {
                    final JSONArray inputData = inputOperationJSON.getJSONArray("INPUT_DATA");
                    constructNotificationDetailFromJSON(inputData.getJSONObject(0), notificationDetail, false);
                  }
                }
              }
            }
          }
        }
      }
    } catch (final Exception e) {
      WF_LOGGER.logSevere("exception while executing external action pre hook for notification", (Throwable)e);
    }
    return notificationDetail;
  }

  /**
   * Sends on a clone of the detail and reports through resultJSON and addActionFailure instead of
   * throwing: exceptions are caught, logged and turned into a failure with code 18013 unless a
   * code is already set. Failure codes are 18015 when there is neither a template nor own text,
   * 18020 for an empty to address, and 18013 or the ServiceDeskException's code for a failed send.
   */
  protected void sendNotification(final NotificationActionDetail inputNotificationActionDetail) throws Exception {
    try {
      WF_LOGGER.logFine("Input notification action detail - {0}", new Object[]{inputNotificationActionDetail});
      // The clone is rebuilt from JSON and unlocked, so every later setter changes only this copy
      // and not inputNotificationActionDetail.
      NotificationActionDetail notificationActionDetailClone = inputNotificationActionDetail.clone();
      notificationActionDetailClone.markAsReadOnly(false);
      final Long notificationTemplateID = notificationActionDetailClone.notificationTemplateID;
      final Entity notficationTemplateEntity = Entity.getByName("notification_template");
      final InternalAPICallDetail.InternalAPICallResult apiResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(notficationTemplateEntity, notificationTemplateID).buildAndInvoke();
      // Fails only when the template fetch fails and the detail lacks its own subject or content;
      // a detail carrying both still sends even if the template cannot be read.
      if (!apiResult.isAPICallSuccessfull() && (notificationActionDetailClone.subject == null || notificationActionDetailClone.content == null)) {
        this.resultJSON.put("NOTIFICATION_RESULT_MESSAGE", "Failure: Content not found");
        this.resultJSON.put("NOTIFICATION_ERROR_CODE", 18015);
        addActionFailure("sdp.error.code.fetchingnotifycontent");
        WF_LOGGER.logSevere("Unable to get NotificationDO for notificationTemplateID : {0}. {1}", new Object[]{notificationTemplateID, getOngoingWorkflowInfo()});
        WF_LOGGER.logFine("Action Detail : {0}", this.actionDetail);
      } else {
        final WorkFlowConfig.NotificationModeType notificationMode = notificationActionDetailClone.notificationMode;
        String notificationContentType = null;
        String notificationName = null;
        // When the output is not a NotificationTemplateBean, the content type and name stay null
        // and the template is not used to fill subject, content or attachments.
        final NotificationTemplateBean notificationTemplateBean = (apiResult.getOutputData() instanceof NotificationTemplateBean) ? ((NotificationTemplateBean) apiResult.getOutputData()) : null;
        if (notificationTemplateBean != null) {
          notificationContentType = notificationTemplateBean.getNotificationType();
          notificationName = notificationTemplateBean.getName();
        }
        this.resultJSON.put("notification_template", notificationName);
        notificationActionDetailClone = executeExternalActionPreHook(notificationActionDetailClone);
        WF_LOGGER.logFine("Notification action detail after executing preHook - {0}", new Object[]{notificationActionDetailClone});
        final WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
        // fetchValueForWorkFlow is set only for address resolution and reset in finally, so an
        // exception there cannot leave it set for the rest of the request.
        workFlowTransientObject.fetchValueForWorkFlow = Optional.of(Boolean.TRUE);
        try {
          notificationActionDetailClone = this.getNotificationAddress(notificationActionDetailClone);
        } finally {
          workFlowTransientObject.fetchValueForWorkFlow = Optional.empty();
        }
        String toAddress = notificationActionDetailClone.getToAddress();
        // A null or empty to address after resolution goes to the failure branch with code 18020
        // and no send attempt.
        if (toAddress != null && !toAddress.isEmpty()) {
          String subject = notificationActionDetailClone.subject;
          String content = notificationActionDetailClone.content;
          // If either subject or content is missing, both are taken from the template. Example:
          // subject set and content null means the template's subject replaces the detail's
          // subject too.
          if (notificationTemplateBean != null && (subject == null || content == null)) {
            subject = notificationTemplateBean.getSubject();
            content = notificationTemplateBean.getContent();
          }
          // Null text becomes an empty string so the replacement functions, which call contains
          // and replaceAll on subject and content, get non-null strings.
          notificationActionDetailClone.setSubject((subject == null) ? "" : subject);
          notificationActionDetailClone.setContent((content == null) ? "" : content);
          String ccAddress = notificationActionDetailClone.getCcAddress();
          // Both address lists go through removeDuplicateString with a comma separator and are
          // written back, so the user-count check and the send see the same values.
          toAddress = StringUtil.getInstance().removeDuplicateString(toAddress, ",");
          ccAddress = StringUtil.getInstance().removeDuplicateString(ccAddress, ",");
          notificationActionDetailClone.setToAddress(toAddress);
          notificationActionDetailClone.setCCAddress(ccAddress);
          // Runs before dollar replacement so the restriction flag it may set is in place while
          // replacing; the outer finally clears it.
          evaluateRestrictedDollarVariableReplacement(notificationActionDetailClone);
          workFlowTransientObject.fetchValueForWorkFlow = Optional.of(Boolean.TRUE);
          try {
            replaceDollarVariablesInNotificationString(notificationActionDetailClone);
          } finally {
            workFlowTransientObject.fetchValueForWorkFlow = Optional.empty();
          }
          // The stored address is for display only; commas become ", " here while the send still
          // uses the unchanged toAddress.
          this.resultJSON.put("NOTIFICATION_SENT_TO", toAddress.replace(",", ", "));
          boolean isNotificationSent = false;
          String contentType = null;
          try {
            // contentType stays null for SMS and for e-mail when HTML is off, and that null is
            // what sendMailOrSMS receives.
            if (notificationMode == WorkFlowConfig.NotificationModeType.E_MAIL) {
              this.resultJSON.put("NOTIFICATION_SENT_CC", (ccAddress != null) ? ccAddress.replace(",", ", ") : ccAddress);
              if (WorkFlowRuleUtil.getInstance(this.module).isPresent() && ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(this.module).get()).isHtmlEnabledForNotification()) {
                contentType = "text/html";
              }
            }
            // SMS always gets an empty map; for e-mail the detail's attachments, recorded by
            // handleEntityAttachments, are copied into a mutable map and the template's
            // attachments added, so a template entry replaces an existing entry with the same id.
            Map<Long, String> attachmentDetail = new HashMap<>();
            if (notificationMode == WorkFlowConfig.NotificationModeType.E_MAIL) {
              attachmentDetail = new HashMap<>(notificationActionDetailClone.getAttachmentDetail());
              if (notificationTemplateBean != null && notificationTemplateBean.has("attachments")) {
                final JSONArray attachmentsJSONArr = notificationTemplateBean.getJSONArray("attachments");
                if (attachmentsJSONArr != null) {
                  for (int i = 0; i < attachmentsJSONArr.length(); ++i) {
                    final JSONObject attachmentsJSONObj = (JSONObject) attachmentsJSONArr.get(i);
                    // optLong returns 0 when an entry has no id, so such entries are stored under
                    // key 0.
                    attachmentDetail.put(attachmentsJSONObj.optLong("id"), attachmentsJSONObj.optString("module"));
                  }
                }
              }
            }
            isNotificationSent = sendMailOrSMS(this.entityID, notificationActionDetailClone, toAddress, ccAddress, contentType, notificationContentType, notificationMode, (HashMap) attachmentDetail);
          } catch (final ServiceDeskException sde) {
            // A ServiceDeskException ends the send attempt; isNotificationSent stays false, so the
            // failure branch below also runs and keeps the error code set here. A code of -1 is
            // stored as 18013.
            if (sde.getErrorCode() == 18013) {
              WF_LOGGER.log("Error while sending mail. {0} ", getOngoingWorkflowInfo());
              WF_LOGGER.logFine("Action Detail : {0}", this.actionDetail);
            }
            WF_LOGGER.log(sde.toString());
            this.resultJSON.put("NOTIFICATION_RESULT_MESSAGE", "Failure");
            final int errorCode = (sde.getErrorCode() != -1) ? sde.getErrorCode() : 18013;
            this.resultJSON.put("NOTIFICATION_ERROR_CODE", errorCode);
          }
          if (isNotificationSent) {
            WF_LOGGER.logFine("Notification tables updated for {0} notification. {1}", new Object[]{notificationContentType, getOngoingWorkflowInfo()});
            this.resultJSON.put("NOTIFICATION_RESULT_MESSAGE", "Success");
          } else {
            this.resultJSON.put("NOTIFICATION_RESULT_MESSAGE", "Failure");
            addActionFailure("sdp.error.code.mailsendingfailed");
            // Keeps the code already stored by the exception handler and falls back to 18013 only
            // when none is set.
            if (!this.resultJSON.has("NOTIFICATION_ERROR_CODE")) {
              this.resultJSON.put("NOTIFICATION_ERROR_CODE", 18013);
            }
            WF_LOGGER.logSevere("Mail sending failed. {0}", getOngoingWorkflowInfo());
            WF_LOGGER.logFine("Action Detail : {0}", this.actionDetail);
          }
        } else {
          this.resultJSON.put("NOTIFICATION_RESULT_MESSAGE", "Failure: Empty address");
          this.resultJSON.put("NOTIFICATION_ERROR_CODE", 18020);
          addActionFailure("sdp.requests.fieldFormRules.invalidEmail");
          WF_LOGGER.logSevere("Unable to send notification since toAddress is empty for notification : {0}. {1}", new Object[]{notificationContentType, getOngoingWorkflowInfo()});
          final List<Long> placeHolderList = notificationActionDetailClone.getToPlaceHolderList();
          // Mark an empty address caused only by approver placeholders
          if (notificationActionDetailClone.getToOrgRolesList().size() <= 0 && notificationActionDetailClone.getToUserList().size() <= 0) {
            final int placeHolderListLen = placeHolderList.size();
            for (int i = 0; i < placeHolderListLen; ++i) {
              final String placeHolder = ServiceDeskUtil.getInstance().getPlaceHolderName(placeHolderList.get(i), "NAME");
              if (!placeHolder.contains("approvers")) {
                this.actionResult.additionalInfo.put("empty_email_address", false);
                break;
              }
              this.actionResult.additionalInfo.put("empty_email_address", true);
            }
          }
        }
      }
      // Reached only when no exception escaped the block above; the catch path records failure
      // details in resultJSON but does not assign it here.
      this.actionResult.actionResultJSON = this.resultJSON;
    } catch (final Exception e) {
      // Catches anything thrown before or after the send itself, including failures in template
      // lookup, the pre-hook call chain or dollar replacement, and reports them as a send failure.
      this.resultJSON.put("NOTIFICATION_RESULT_MESSAGE", "Failure");
      addActionFailure("sdp.error.code.mailsendingfailed");
      if (!this.resultJSON.has("NOTIFICATION_ERROR_CODE")) {
        this.resultJSON.put("NOTIFICATION_ERROR_CODE", 18013);
      }
      WF_LOGGER.logSevere("Exception occurred while sending notification. " + getOngoingWorkflowInfo() + "\n", (Throwable)e);
      WF_LOGGER.logFine("Action Detail : {0}", this.actionDetail);
    } finally {
      // Clears the flag that evaluateRestrictedDollarVariableReplacement may have set, on both
      // success and failure.
      WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).restrictedDollarVariableReplacement = Optional.empty();
    }
  }

  /**
   * Chooses between the notification API and direct sending. With a default config for the current
   * entity, a parent entity for notification persistence is looked up; if found, the notice is
   * stored against that parent. The API route returns the API's result; the direct route returns
   * true once the mail or SMS call returns. Workflow IO must be present, since get() is called
   * before any check.
   */
  protected boolean sendMailOrSMS(final Long entityID, final NotificationActionDetail notificationActionDetail, final String toAddress, final String ccAddress, final String contentType, final String notificationContentType, final WorkFlowConfig.NotificationModeType notificationMode, final HashMap<Long, String> attachmentDetail) throws ServiceDeskException, Exception {
    WF_LOGGER.logFiner("Notification action detail for sending mail/SMS - {0}", notificationActionDetail);
    Boolean canSendUsingAPI = true;
    final WorkFlowConfig workFlowConfig = (WorkFlowConfig) WorkFlowConfig.getEntityDefaultConf(this.workFlowExecutionIO.get().currentEntityName).orElse(null);
    String notifyEntity = null;
    Long notifyEntityId = null;
    boolean isExtendedModule = false;
    if (workFlowConfig != null) {
      // When a parent is found the notice is tied to the parent's name and id and isExtendedModule
      // is set, which keeps the delete check below from forcing direct sending.
      final Optional<Pair<String, EntityBeanObject>> entityBeanObjectPair = WorkFlowRuleUtil.getParentEntityAndBean(this.workFlowExecutionIO.get().currentEntityName, (EntityBeanObject)this.workFlowExecutionIO.get().bindings.getNewEntityObject(), workFlowConfig.getEntity_for_notification_persistence(), false);
      if (entityBeanObjectPair.isPresent()) {
        notifyEntityId = entityBeanObjectPair.get().getRight().getId();
        notifyEntity = entityBeanObjectPair.get().getLeft();
        isExtendedModule = true;
      } else {
        notifyEntity = this.module;
        // Without a parent, the notice is tied to this module and the new entity object's id, read
        // from entityDOHolder rather than the workflow bindings.
        notifyEntityId = ((EntityBeanObject)this.entityDOHolder.getNewEntityObject()).getId();
      }
    }
    // Delete notifications outside a convenience operation are sent directly, not through the API
    if (!isExtendedModule && this.workFlowExecutionIO.isPresent() && this.workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent() && this.workFlowExecutionIO.get().entityOperation == EntityOperation.DELETE && ((WorkFlowOperationInfo) this.workFlowExecutionIO.get().getWorkFlowOperationInfo().get()).getAPIConvenienceOperationName() == null) {
      canSendUsingAPI = false;
    }
    final SDModule moduleDetail = SDModuleUtil.getModuleDetails(this.workFlowExecutionIO.get().currentEntityName);
    // Configuration-type custom entities always bypass the API and are sent directly.
    if (moduleDetail != null && CustomModuleConstants.CustomEntityType.CONFIGURATION.equals(moduleDetail.getCustomEntityType())) {
      canSendUsingAPI = false;
    }
    if (canSendUsingAPI) {
      // With no workflow config notifyEntity is still null, so getNotificationModuleName supplies
      // it, while notifyEntityId stays null.
      notifyEntity = ((notifyEntity == null) ? this.getNotificationModuleName() : notifyEntity);
      final Entity notificationEntity = NotificationV3APIUtil.getInstance().getNotificationEntityBasedOnChild(notifyEntity);
      final NotificationTransientObject notifyTrans = NotificationV3APIUtil.getInstance(notifyEntity).getDefaultTransientForNotification(notifyEntity, notifyEntityId);
      final WorkFlowTransientObject workFlowTransientObject = new WorkFlowTransientObject();
      // Marks the call as coming from post-DB workflow and, below, skips rule execution for the
      // system mail, both passed to the API through the transient map.
      workFlowTransientObject.setInvokedFromPostDBWorkFlow(true);
      final HashMap transientMap = new HashMap();
      transientMap.put("notification_transient_object", notifyTrans);
      transientMap.put("WORKFLOW_TRANSIENT_OBJECT", workFlowTransientObject);
      notifyTrans.setSkipRuleExecutionForSystemMail(Boolean.TRUE);
      return NotificationV3APIUtil.getInstance(notifyEntity).sendSystemNotificationsUsingAPI(notificationActionDetail.subject, notificationActionDetail.content, notifyEntity, Boolean.valueOf(notificationActionDetail.isPublicNotification), notifyEntityId, notificationEntity, "system_notification", toAddress, contentType, ccAddress, notificationMode.getAliasName(), attachmentDetail, transientMap);
    }
    // Direct route: e-mail is built as a system notification carrying only attachment IDs, since
    // the module values in attachmentDetail are not passed; SMS gets an action name of workflow
    // type, "_" and action type. Any other mode sends nothing but still returns true.
    String sentMessageID = null;
    if (notificationMode == WorkFlowConfig.NotificationModeType.E_MAIL) {
      final OutgoingMail mail = new OutgoingMailBuilder().setToAddress(toAddress).setTitle(notificationActionDetail.subject).setDescription(notificationActionDetail.content).setCcAddress(ccAddress).setAttachmentIds(new ArrayList(attachmentDetail.keySet())).setContentType(contentType).setSystemNotification(true).build();
      sentMessageID = NotificationFactory.getInstance().sendMail(mail);
    } else if (notificationMode == WorkFlowConfig.NotificationModeType.SMS) {
      // The login user of the workflow is used when workflow IO exists; otherwise the current
      // user's ID.
      final Long userID = this.workFlowExecutionIO.isPresent() ? this.workFlowExecutionIO.get().loginUserID : ServiceDeskUtil.getInstance().getUserId();
      final String actionName = (this.workFlowExecutionIO.isPresent() ? (this.workFlowExecutionIO.get().workFlowType.toString() + "_") : "") + notificationActionDetail.getActionType();
      sentMessageID = NotificationFactory.getInstance().sendSMSNotification(actionName, entityID, toAddress, notificationActionDetail.subject, notificationActionDetail.content, userID);
    }
    // Repeats the delete test from above only to choose the log message; it does not change what
    // was sent.
    if (this.workFlowExecutionIO.isPresent() && this.workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent() && this.workFlowExecutionIO.get().entityOperation == EntityOperation.DELETE && ((WorkFlowOperationInfo) this.workFlowExecutionIO.get().getWorkFlowOperationInfo().get()).getAPIConvenienceOperationName() == null) {
      WF_LOGGER.log("Delete notification sent to id : {0}. {1}", new Object[]{entityID, getOngoingWorkflowInfo()});
      WF_LOGGER.logFine("Action detail : {0}", this.actionDetail);
    } else {
      WF_LOGGER.log("Notification sent to id : {0}. {1}", new Object[]{entityID, getOngoingWorkflowInfo()});
      WF_LOGGER.logFine("Action detail : {0}", this.actionDetail);
    }
    return true;
  }

  /** Adds one user's mail (or SMS) address to the notice's TO or CC addresses, as the module's rule util adds them. */
  protected void appendUserAddress(final Long userId, final WorkFlowConfig.NotificationModeType mode, final NotificationActionDetail notificationActionOutput, final NotificationAddressType addressType) throws Exception {
    final WorkFlowRuleUtil ruleUtil = WorkFlowRuleUtil.getInstance(this.module).orElse(null);
    if (ruleUtil != null) {
      ruleUtil.appendUserAddress(Collections.singletonList(userId), mode, notificationActionOutput, addressType);
    }
  }

  /**
   * Default entity name for the API route when no workflow config gave one; subclasses override it
   * to store notices against another entity.
   */
  protected String getNotificationModuleName() {
    return this.baseEntityName;
  }

  /**
   * Lets the module's rule util fill addresses into the detail in place and returns the same
   * instance. Exceptions are printed and swallowed, so a failed lookup shows up later as the
   * empty-address failure. Workflow IO must be present when a rule util exists.
   */
  protected NotificationActionDetail getNotificationAddress(NotificationActionDetail notificationActionDetail) throws Exception {
    WorkFlowRuleUtil.getInstance(this.module).ifPresent(workFlowUtil -> {
          try {
            workFlowUtil.getNotificationAddress(notificationActionDetail, this.entityDOHolder, this.workFlowExecutionIO.get());
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
        }
    );
    return notificationActionDetail;
  }

  /**
   * Replaces the placeholder with a rule name only when workflow IO and operation info exist. It
   * walks the ongoing operation stack in iteration order, which for java.util.Stack is bottom to
   * top, so the first RULE operation pushed wins; with none the placeholder becomes an empty
   * string. Subject and content must be non-null.
   */
  protected static final DollarReplacementFunction<Optional<WorkFlowExecutionIO>, NotificationActionDetail, String> RULE_NAME_DOLLAR_REPLACEMENT_FUNCTION = (workFlowExecutionIOOptional, notificationDetail, dollarVar) -> workFlowExecutionIOOptional.ifPresent(wfExecutionIO -> {
    final boolean subjectContainsRuleName = notificationDetail.subject.contains(dollarVar);
    final boolean contentContainsRuleName = notificationDetail.content.contains(dollarVar);
    if ((subjectContainsRuleName || contentContainsRuleName) && wfExecutionIO.getWorkFlowOperationInfo().isPresent()) {
      final WorkFlowOperationInfo workFlowOperationInfo = (WorkFlowOperationInfo) wfExecutionIO.getWorkFlowOperationInfo().get();
      final Stack<WorkFlowOperationInfo.OperationDetail> onGoingStack = workFlowOperationInfo.getOnGoingWorkFlowOperationStack();
      String ruleName = "";
      for (final WorkFlowOperationInfo.OperationDetail operation : onGoingStack) {
        if (WorkFlowConfig.ActionType.RULE.equals(WorkFlowConfig.ActionType.getValueForString(operation.getOperationType()))) {
          ruleName = operation.getOperationName();
          break;
        }
      }
      WorkFlowNotificationActionDispatcher.WF_LOGGER.logFine("Replacing rule name - {0} in subject and content dollar var", new Object[]{ruleName});
      // Escape "${" and "}" so the dollar variable is matched literally
      final String regEx = dollarVar.replaceAll("\\$\\{", "\\\\\\$\\\\\\{").replaceAll("\\}", "\\\\\\}");
      if (subjectContainsRuleName) {
        // Matcher.quoteReplacement keeps "$" or "\" in the rule name from being read as group
        // references; the subject gets the plain name and the content the HTML-encoded name.
        notificationDetail.subject = notificationDetail.subject.replaceAll(regEx, Matcher.quoteReplacement(ruleName));
      }
      if (contentContainsRuleName) {
        notificationDetail.content = notificationDetail.content.replaceAll(regEx, Matcher.quoteReplacement(APIFrameworkUtil.encodeHTML(ruleName)));
      }
      return;
    }
  });
  /**
   * Needs no workflow IO: the product name is fetched only when subject or content holds the
   * placeholder, inserted as is into the subject and HTML-encoded into the content.
   */
  protected static final DollarReplacementFunction PRODUCT_NAME_DOLLAR_REPLACEMENT_FUNCTION = (workFlowExecutionIOOptional, notificationDetail, dollarVar) -> {
    final boolean subjectContainsRuleName = notificationDetail.subject.contains(dollarVar);
    final boolean contentContainsRuleName = notificationDetail.content.contains(dollarVar);
    if (subjectContainsRuleName || contentContainsRuleName) {
      final String productName = SDDataManager.getInstance().getProductName();
      final String regEx = dollarVar.replaceAll("\\$\\{", "\\\\\\$\\\\\\{").replaceAll("\\}", "\\\\\\}");
      if (subjectContainsRuleName) {
        notificationDetail.subject = notificationDetail.subject.replaceAll(regEx, productName);
      }
      if (contentContainsRuleName) {
        notificationDetail.content = notificationDetail.content.replaceAll(regEx, APIFrameworkUtil.encodeHTML(productName));
      }
    }
  };

  /**
   * Uses the system language's locale, falling back to the system user's locale, and returns
   * Locale.ENGLISH when both are null or a lookup throws.
   */
  protected static Locale getLocale(Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional, NotificationActionDetail notificationDetail, String dollarVar)
  {

    try
    {
      String lang = ServiceDeskUtil.getInstance().getSystemLanguage();
      Locale retLocale = ResourcesUtil.getInstance().getLocaleFromString(lang);
      if (retLocale == null) {
        retLocale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getSystemUser());
      }
      if (retLocale != null) {
        return retLocale;
      }
    } catch (Exception e) {
      WF_LOGGER.logSevere("Exception while getting Locale \n", e);
    }
    return Locale.ENGLISH;
  }


  /**
   * Acts only on UPDATE operations whose content holds the placeholder; the subject is never
   * changed. Field differences come from the event when one exists, else from comparing the
   * holder's old and new objects. With no differences the placeholder is replaced by an empty
   * string. Exceptions are logged and leave the content as it was.
   */
  protected void replaceUpdatedPropertiesInContent(final Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional, final NotificationActionDetail notificationDetail, final String dollarVar)
  {
    workFlowExecutionIOOptional.ifPresent(wfExecutionIO -> {
      if (wfExecutionIO.entityOperation == EntityOperation.UPDATE) {
        try {
          final boolean contentContainsDollarVar = notificationDetail.content.contains(dollarVar);
          final StringBuilder updatedProperties = new StringBuilder();
          if (contentContainsDollarVar) {
            Map<String, FieldDiff> differingValues = null;
            if (wfExecutionIO.getEvent().isPresent()) {
              differingValues = ((EntityEvent) wfExecutionIO.getEvent().get()).differingValues;
            }
            else if (this.entityDOHolder != null) {
              differingValues = FieldDiff.getDiff((EntityBeanObject) this.entityDOHolder.getOldEntityObject(), (EntityBeanObject) this.entityDOHolder.getNewEntityObject());
            }
            if (differingValues != null && !differingValues.isEmpty()) {
              final Entity entity = Entity.getByName(this.module);
              SDResourceBundle bnd =new SDResourceBundle(getLocale(workFlowExecutionIOOptional,notificationDetail,dollarVar));
              final boolean isHTMLEnabled = WorkFlowRuleUtil.getInstance(this.module).isPresent() && ((WorkFlowRuleUtil)WorkFlowRuleUtil.getInstance(this.module).get()).isHtmlEnabledForNotification();
              // The mandatory user's name is the default; a login user with a known name replaces
              // it. When the login user is the system user and differs from the current user, the
              // current user's name is shown instead.
              String loggedInUserName=ServiceDeskUtil.getMandatoryUser();
              if(workFlowExecutionIOOptional.isPresent() && workFlowExecutionIOOptional.get().loginUserID !=null){
                ServiceDeskUtil sdUtilInstance=ServiceDeskUtil.getInstance();
                Long loginUserId=workFlowExecutionIOOptional.get().loginUserID;
                String nameOfLoginUserID = sdUtilInstance.getUserName(loginUserId);
                if(nameOfLoginUserID!=null){
                  loggedInUserName=nameOfLoginUserID;
                }
                if(loginUserId.equals(sdUtilInstance.getSystemUser())){
                  if(loginUserId!=sdUtilInstance.getUserId()){
                    loggedInUserName=sdUtilInstance.getUserName();
                  }
                }
              }
              // The "updated by" line always ends with "<br>"; only the user name is HTML-encoded,
              // and only when HTML is enabled.
              updatedProperties.append(bnd.getString("common.updatedby")).append(" ").append(isHTMLEnabled ? IAMEncoder.encodeHTML(loggedInUserName) : loggedInUserName).append("<br>") ;
              for (final String key : differingValues.keySet()) {
                // Each differing field passes through the isFieldValidToUpdatedProperties hook
                // before its line is built, so subclasses can drop fields from the summary.
                if(isFieldValidToUpdatedProperties(entity, workFlowExecutionIOOptional, notificationDetail, updatedProperties, differingValues.get(key), bnd, isHTMLEnabled)) {
                  appendDifferingValuesToUpdatedProperties(entity, workFlowExecutionIOOptional, notificationDetail, updatedProperties, differingValues.get(key), bnd, isHTMLEnabled) ;
                }
              }
            }
            final String regEx = dollarVar.replaceAll("\\$\\{", "\\\\\\$\\\\\\{").replaceAll("\\}", "\\\\\\}");
            notificationDetail.content = notificationDetail.content.replaceAll(regEx, Matcher.quoteReplacement(updatedProperties.toString()));
          }
        }
        catch (final Exception e) {
          WF_LOGGER.logSevere("Exception occurred while replacing differing values to notification content. \n ", (Throwable)e);
        }
      }
    });
  }

  /**
   * Extension point that decides whether a field appears in the change summary; the default keeps
   * every field.
   */
  protected boolean isFieldValidToUpdatedProperties(final Entity entity, final Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional, final NotificationActionDetail notificationDetail, final StringBuilder updatedProperties,FieldDiff fieldDiff,SDResourceBundle bnd,boolean isHTMLEnabled) {
    return true;
  }

  /**
   * Appends one summary line for a changed field, or nothing. The field is resolved through its
   * UDF holder when it has one; unknown fields, fields rejected by validateUpdatedField and fields
   * without a display name are skipped. Exceptions are logged per field, so one bad field does not
   * stop the rest.
   */
  protected void appendDifferingValuesToUpdatedProperties(final Entity entity, final Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional, final NotificationActionDetail notificationDetail, final StringBuilder updatedProperties,final FieldDiff fieldDiff,final SDResourceBundle bnd,final boolean isHTMLEnabled) {
    try{
    Field field = null;
    if (fieldDiff.getUDFHolder() != null) {
      field = UDFValueHandler.getDynamicField(entity.getFieldByName(fieldDiff.getUDFHolder()), fieldDiff.getFieldOrColName());
    }
    else {
      field = entity.getFieldByName(fieldDiff.getFieldOrColName());
    }
    if (field == null || !validateUpdatedField(entity, workFlowExecutionIOOptional, notificationDetail, updatedProperties, fieldDiff, field, bnd, isHTMLEnabled)) {
        return;
      }
      final String displayName = field.getDisplayValue();
      if (displayName == null) {
        return;
      }
      final String fieldDisplayName = "<b>" + (isHTMLEnabled ? APIFrameworkUtil.encodeHTML(displayName) : displayName) + "</b>";
      // HTML fields get only an "updated" line, with no old or new values.
      if (field.isHtml()) {
        updatedProperties.append(bnd.getString("field.updated", new String[]{fieldDisplayName})).append("<br>");
      } else {
        final EntityBeanObject oldBean = (EntityBeanObject) this.entityDOHolder.getOldEntityObject();
        final EntityBeanObject newBean = (EntityBeanObject) this.entityDOHolder.getNewEntityObject();
        // Long string values are reported as updated without their values
        if (!field.isCollection() && field.getFieldType() == FieldType.STRING) {
          final Object oldStrValue = oldBean.get(field);
          final Object newStrValue = newBean.get(field);
          // Both values must be non-null for the short form. Example: old 10 characters and new 60
          // gives an "updated" line; old null and new 60 falls through to a from/to line.
          if (oldStrValue != null && newStrValue != null && (oldStrValue.toString().length() > 50 || newStrValue.toString().length() > 50)) {
            updatedProperties.append(bnd.getString("field.updated", new String[]{fieldDisplayName})).append("<br>");
            return;
          }
        } else if (field.getRefEntity() != null && field.getRefEntity().getName().equals("attachment")) {
          updatedProperties.append(bnd.getString("field.updated", new String[]{fieldDisplayName})).append("<br>");
          return;
        }
        // A key missing from a bean is shown as the bundle's "common.none" text instead of being
        // transformed.
        String oldValue = "<b>" + (oldBean.has(field) ? getTransformedValueForMail(entity, field, oldBean.get(field), bnd, isHTMLEnabled) : bnd.getString("common.none")) + "</b>";
        String newValue = "<b>" + (newBean.has(field) ? getTransformedValueForMail(entity, field, newBean.get(field), bnd, isHTMLEnabled) : bnd.getString("common.none")) + "</b>";
        // Compared after transformation, so values that render the same, such as two empty values
        // both shown as the none text, add no line.
        if (!oldValue.equals(newValue)) {
          oldValue = "<b>" + oldValue + "</b>";
          newValue = "<b>" + newValue + "</b>";
          updatedProperties.append(bnd.getString("field.changed.from.to", new String[]{fieldDisplayName, oldValue, newValue})).append("<br>");
        }
      }
      WF_LOGGER.logFiner("Updated properties - {0}", new Object[]{updatedProperties});
    }
      catch(Exception e){
        WF_LOGGER.logSevere("Exception occurred while appending differing values to notification content for field : " + fieldDiff.getFieldOrColName() + "\n", e);
      }
  }

  /**
   * Turns a field value into display text. Null, JSON null, an empty string or a null field become
   * the none text, which is not encoded. Referenced values use each object's display name through
   * the entity transformer, joined by ", " for collections. Other collections join string
   * elements, else go whole through the transformer. Non-empty results are HTML-encoded when
   * enabled.
   */
  protected String getTransformedValueForMail(final Entity entity, final Field field, Object value,SDResourceBundle bnd,boolean isHTMLEnabled) throws Exception {
    if (value == null || value == JSONObject.NULL || field == null || value.toString().isEmpty()) {
      value = bnd.getString("common.none");
    } else {
      if (field.getRefEntity() != null) {
        if (field.isCollection()) {
          final JSONArray valueArr = (JSONArray) value;
          final StringBuilder valueStrBuilder = new StringBuilder();
          if (valueArr.length() > 0) {
            for (int i = 0; i < valueArr.length(); ++i) {
              String valueStr = getDisplayValueForMail((JSONObject) valueArr.get(i), field);
              valueStrBuilder.append(entity.getTransformer().getTransformedValueForMail(field, valueStr));
              if (i < valueArr.length() - 1) {
                valueStrBuilder.append(", ");
              }
            }
          } else {
            valueStrBuilder.append(bnd.getString("common.none"));
          }
          value = valueStrBuilder.toString();
        } else {
          value = getDisplayValueForMail((JSONObject) value, field);
          value = entity.getTransformer().getTransformedValueForMail(field, value);
        }
      } else if (field.isCollection()) {
        final JSONArray valueArr = (JSONArray) value;
        if (valueArr.length() > 0) {
          // Only the first element's type is checked; example: ["a", "b"] becomes "a, b", while a
          // non-string first element sends the whole array through the transformer.
          if (valueArr.get(0) instanceof String) {
            final StringBuilder valueStrBuilder = new StringBuilder();
            for (int j = 0; j < valueArr.length(); ++j) {
              valueStrBuilder.append((String) valueArr.get(j));
              if (j < valueArr.length() - 1) {
                valueStrBuilder.append(", ");
              }
            }
            value = valueStrBuilder.toString();
          } else {
            value = entity.getTransformer().getTransformedValueForMail(field, value);
          }
        } else {
          value=bnd.getString("common.none");
        }
      } else {
        value = entity.getTransformer().getTransformedValueForMail(field, value);
      }
      value = (isHTMLEnabled ? APIFrameworkUtil.encodeHTML(value) : value);
    }
    WF_LOGGER.logFiner("Transformed value for mail. Field - {0}, value - {1}", new Object[]{field, value});
    return String.valueOf(value);
  }

  /**
   * Default display text is the object's "name" value, or null when absent; subclasses override it
   * for entities whose display key differs.
   */
  protected String getDisplayValueForMail(final JSONObject value, final Field field) throws Exception {
    return (String) value.opt("name");
  }

  /**
   * Extension point called after the field is resolved; returning false drops the field from the
   * change summary. The default accepts all.
   */
  protected boolean validateUpdatedField(final Entity entity, final Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional, final NotificationActionDetail notificationDetail, final StringBuilder updatedProperties, FieldDiff fieldDiff, Field field,SDResourceBundle bnd,boolean isHTMLEnabled) throws Exception {
    return true;
  }

  /**
   * For each attachment placeholder configured for the module and found in the content: removes it
   * from the content, turns it into a variable name and records matching attachments on the
   * detail. Values come from the holder as an array or single bean; otherwise the rule util gives
   * a URL that is fetched through the list API. Exceptions are logged per placeholder.
   */
  protected void handleEntityAttachments(final NotificationActionDetail notificationActionDetail, final EntityBeanObject newBean) {
    if (WorkFlowConfig.getEntityDefaultConf(this.module).isPresent()) {
      final JSONArray attachmentDollarVarArr = ((WorkFlowConfig) WorkFlowConfig.getEntityDefaultConf(this.module).get()).getAttachmentDollarVariables();
      final WorkFlowRuleUtil ruleUtil = (WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(this.module).orElse(null);
      if (attachmentDollarVarArr != null) {
        for (int i = 0; i < attachmentDollarVarArr.length(); ++i) {
          try {
            final JSONObject dollarVarJSON = attachmentDollarVarArr.getJSONObject(i);
            String dollarVar = dollarVarJSON.getString("name");
            if (notificationActionDetail.content.contains(dollarVar)) {
              // Attachment dollar variables are removed from the content and sent as attachments
              final String regEx = dollarVar.replaceAll("\\$\\{", "\\\\\\$\\\\\\{").replaceAll("\\}", "\\\\\\}");
              notificationActionDetail.content = notificationActionDetail.content.replaceAll(regEx, "");
              // Strips the "${" and "}" markers to give the variable name used for the holder
              // lookup; example: "${a.b}" becomes "a.b".
              dollarVar = dollarVar.replaceAll("\\$\\{", "").replaceAll("\\}", "");
              final String attModule = dollarVarJSON.optString("module");
              // During a DELETE, attachments are resolved only for placeholders whose module is
              // set and differs from this module; otherwise, or without workflow IO, they are
              // always resolved.
              if (!this.workFlowExecutionIO.isPresent() || !this.workFlowExecutionIO.get().entityOperation.equals(EntityOperation.DELETE) || (!attModule.equals("") && !attModule.equals(this.module))) {
                final Object val = this.entityDOHolder.getValue(new Variable(dollarVar)).getValue();
                if (val != null && val instanceof BaseType[]) {
                  for (int j = 0, valLen = ((BaseType[])val).length; j < valLen; ++j) {
                    final EntityBeanObject attachmentBean = (EntityBeanObject) ((BaseType[])val)[j].getValue();
                    addAttachmentsToActionDetail(notificationActionDetail, attachmentBean);
                  }
                } else if (val != null && val instanceof EntityBeanObject) {
                  addAttachmentsToActionDetail(notificationActionDetail, (EntityBeanObject)val);
                } else {
                  final String attachmentURL = ruleUtil.getAttachmentURLForDollarVar(dollarVar, (EntityBeanObject) this.entityDOHolder.getNewEntityObject());
                  final InternalAPICallDetail.InternalAPICallResult attachmentAPIResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(attachmentURL).buildAndInvoke();
                  if (attachmentAPIResult.isAPICallSuccessfull()) {
                    final JSONObject[] attachmentOutputData = (JSONObject[]) attachmentAPIResult.getOutputData();
                    if (attachmentOutputData != null) {
                      for (int j = 0; j < attachmentOutputData.length; ++j) {
                        final EntityBeanObject attachmentBean = (EntityBeanObject) attachmentOutputData[j];
                        addAttachmentsToActionDetail(notificationActionDetail, attachmentBean);
                      }
                    }
                  }
                }
              }
            }
          } catch (final Exception e) {
            WF_LOGGER.logSevere("Exception occurred while handling attachments for notification \n", (Throwable)e);
          }
        }
      }
    }
  }

  /**
   * Marks the bean as partial and records its id with its module on the detail; a repeated id
   * overwrites the earlier entry.
   */
  private void addAttachmentsToActionDetail(final NotificationActionDetail notificationActionDetail, final EntityBeanObject attachmentBean) {
    attachmentBean.setPartialObject(true);
    notificationActionDetail.setAttachmentDetail(attachmentBean.getId(), attachmentBean.optString("module"));
  }

  /**
   * Tells appendUserAddress's rule util which address list of the detail to extend.
   */
  public enum NotificationAddressType {
    TO,
    CC,
    BCC;
  }

  /**
   * Settings of one notification action: template, mode, recipient lists, resolved addresses,
   * text, attachments and an optional pre-hook. Every setter throws through
   * checkAndThrowReadOnlyError when the detail is read-only, and list and map getters return
   * unmodifiable views. It is marked as a post-DB action.
   */
  public static class NotificationActionDetail extends AbstractActionDetail<NotificationActionDetail>
  {
    protected Long notificationTemplateID = null;
    protected WorkFlowConfig.NotificationModeType notificationMode = WorkFlowConfig.NotificationModeType.E_MAIL;
    protected boolean executeInSchedule = true;
    /**
     * The six to/cc lists of users, placeholders and org roles hold IDs, which the JSON loader
     * turns into Long values; the two user-ref UDF lists below keep their elements as read.
     */
    protected List toUserList = new ArrayList();
    protected List ccUserList = new ArrayList();
    protected List toPlaceHolderList = new ArrayList();
    protected List ccPlaceHolderList = new ArrayList();
    protected List toOrgRolesList = new ArrayList();
    protected List ccOrgRolesList = new ArrayList();
    protected List toUserRefUdfList = new ArrayList();
    protected List ccUserRefUdfList = new ArrayList();
    /**
     * Attachment id to module name; filled only through setAttachmentDetail and read by
     * sendNotification for e-mail.
     */
    protected Map<Long, String> attachmentDetail = new HashMap<Long, String>();
    protected String toAddress;
    protected String ccAddress;
    protected String subject;
    protected String content;
    protected String notificationDisplayType = null;
    protected boolean isPublicNotification = false;
    /**
     * Set during sending from the rule util; when null, executeExternalActionPreHook runs nothing.
     */
    protected ExternalActionDispatcher.ExternalActionDetail externalActionPreHook;

    public NotificationActionDetail(final String baseEntityName, final Class actionDispatcherClass) {
      super(baseEntityName, WorkFlowConfig.ActionType.NOTIFICATION, actionDispatcherClass);
      this.isPreDBAction = false;
    }

    /**
     * Sets id, template, name, entity name and mode together, so an action read from configuration
     * can be filled in one read-only check.
     */
    public NotificationActionDetail setNotificationDetails(final Long actionID, final String actionName, final String notificationActionEntityName, final WorkFlowConfig.NotificationModeType notificationMode, final Long notificationTemplateID) {
      this.checkAndThrowReadOnlyError();
      this.id = actionID;
      this.notificationTemplateID = notificationTemplateID;
      this.name = actionName;
      this.actionEntityName = notificationActionEntityName;
      this.notificationMode = notificationMode;
      return this;
    }

    public NotificationActionDetail setExecuteInSchedule(final boolean executeInSchedule) {
      this.checkAndThrowReadOnlyError();
      this.executeInSchedule = executeInSchedule;
      return this;
    }

    public NotificationActionDetail setIsPublicNotification(final boolean isPublicNotification) {
      this.checkAndThrowReadOnlyError();
      this.isPublicNotification = isPublicNotification;
      return this;
    }

    public NotificationActionDetail setNotificationDisplayType(final String notificationType) {
      this.checkAndThrowReadOnlyError();
      this.notificationDisplayType = notificationType;
      return this;
    }

    public NotificationActionDetail setToAddress(final String toAddress) {
      this.checkAndThrowReadOnlyError();
      this.toAddress = toAddress;
      return this;
    }

    public NotificationActionDetail setCCAddress(final String ccAddress) {
      this.checkAndThrowReadOnlyError();
      this.ccAddress = ccAddress;
      return this;
    }

    public NotificationActionDetail setSubject(final String subject) {
      this.checkAndThrowReadOnlyError();
      this.subject = subject;
      return this;
    }

    public NotificationActionDetail setContent(final String content) {
      this.checkAndThrowReadOnlyError();
      this.content = content;
      return this;
    }

    public NotificationActionDetail setNotificationMode(final WorkFlowConfig.NotificationModeType mode) {
      this.checkAndThrowReadOnlyError();
      this.notificationMode = mode;
      return this;
    }

    /**
     * Stores the given list references, not copies, so later changes by the caller to those lists
     * show up in this detail.
     */
    public NotificationActionDetail setUserList(final List toUserList, final List ccUserList) {
      this.checkAndThrowReadOnlyError();
      this.toUserList = toUserList;
      this.ccUserList = ccUserList;
      return this;
    }

    public NotificationActionDetail setPlaceHolderList(final List toPlaceHolderList, final List ccPlaceHolderList) {
      this.checkAndThrowReadOnlyError();
      this.toPlaceHolderList = toPlaceHolderList;
      this.ccPlaceHolderList = ccPlaceHolderList;
      return this;
    }

    public NotificationActionDetail setOrgRolesList(final List toOrgRolesList, final List ccOrgRolesList) {
      this.checkAndThrowReadOnlyError();
      this.toOrgRolesList = toOrgRolesList;
      this.ccOrgRolesList = ccOrgRolesList;
      return this;
    }

    public NotificationActionDetail setUserRefUdfList(final List toUserRefUdfList, final List ccUserRefUdfList) {
      this.checkAndThrowReadOnlyError();
      this.toUserRefUdfList = toUserRefUdfList;
      this.ccUserRefUdfList = ccUserRefUdfList;
      return this;
    }

    public NotificationActionDetail setExternalActionPreHook(final ExternalActionDispatcher.ExternalActionDetail externalActionPreHook) {
      this.checkAndThrowReadOnlyError();
      this.externalActionPreHook = externalActionPreHook;
      return this;
    }

    @Override
    public NotificationActionDetail clone() {
      return constructNotificationActionDetailFromJSON(this.toJSONObject(), this.actionDispatcherClass);
    }

    // Populates the declared fields of the class hierarchy from the JSON keys of the same name
    public static NotificationActionDetail constructNotificationActionDetailFromJSON(final JSONObject notificationActionDetailJSON, final Class actionDispatcherClass) {
      final String module = notificationActionDetailJSON.getString("module");
      final NotificationActionDetail newNotificationDetail = new NotificationActionDetail(module, actionDispatcherClass);
      Class objectClass = newNotificationDetail.getClass();
      do {
        for (final java.lang.reflect.Field field : objectClass.getDeclaredFields()) {
          try {
            if (notificationActionDetailJSON.has(field.getName())) {
              if (!Modifier.isFinal(field.getModifiers())) {
                if (notificationActionDetailJSON.get(field.getName()) != null) {
                  if (!notificationActionDetailJSON.get(field.getName()).equals(JSONObject.NULL)) {
                    final Class fieldClass = field.getType();
                    if (fieldClass.equals(JSONArray.class)) {
                      field.set(newNotificationDetail, new JSONArray(notificationActionDetailJSON.get(field.getName())));
                    } else if (fieldClass.equals(JSONObject.class)) {
                      field.set(newNotificationDetail, new JSONObject(notificationActionDetailJSON.get(field.getName())));
                    } else if (fieldClass.equals(List.class)) {
                      final Object val = notificationActionDetailJSON.get(field.getName());
                      if (val instanceof JSONArray) {
                        final ArrayList tempArr = new ArrayList();
                        for (int i = 0; i < ((JSONArray) val).length(); ++i) {
                          final Object listval = ((JSONArray) val).get(i);
                          final String fieldName = field.getName();
                          if (fieldName.equals("toUserList") || fieldName.equals("ccUserList") || fieldName.equals("toPlaceHolderList") || fieldName.equals("ccPlaceHolderList") || fieldName.equals("toOrgRolesList") || fieldName.equals("ccOrgRolesList")) {
                            // Example: an element 42 or "42" in toUserList becomes 42L through its
                            // string form.
                            tempArr.add(new Long(listval.toString()));
                          } else {
                            tempArr.add(listval);
                          }
                        }
                        field.set(newNotificationDetail, tempArr);
                      }
                    } else if (fieldClass.equals(Map.class)) {
                      final Object val = notificationActionDetailJSON.get(field.getName());
                      if (val instanceof JSONObject && "attachmentDetail".equals(field.getName())) {
                        field.set(newNotificationDetail, ((JSONObject) val).toMap());
                      }
                    } else if (fieldClass.equals(WorkFlowConfig.NotificationModeType.class)) {
                      // The mode is read with getString, so it must be stored as a string that
                      // getValueForString recognises.
                      field.set(newNotificationDetail, WorkFlowConfig.NotificationModeType.getValueForString(notificationActionDetailJSON.getString(field.getName())));
                    } else if (fieldClass.equals(Long.class)) {
                      field.set(newNotificationDetail, new Long(notificationActionDetailJSON.get(field.getName()).toString()));
                    } else if (fieldClass.equals(Class.class)) {
                      // The stored name is loaded with Class.forName; a missing class is logged
                      // and the field keeps its constructor value.
                      field.set(newNotificationDetail, Class.forName(notificationActionDetailJSON.get(field.getName()).toString()));
                    } else if (fieldClass.equals(WorkFlowConfig.ActionType.class)) {
                      field.set(newNotificationDetail, WorkFlowConfig.ActionType.getValueForString(notificationActionDetailJSON.get(field.getName()).toString()));
                    } else if (fieldClass.equals(ExternalActionDispatcher.ExternalActionDetail.class)) {
                      final JSONObject externalActionDetailJSON = notificationActionDetailJSON.getJSONObject(field.getName());
                      field.set(newNotificationDetail, ExternalActionDispatcher.ExternalActionDetail.getExternalActionDetailFromJSON(externalActionDetailJSON));
                    } else {
                      // Remaining types such as String and boolean are set from the raw JSON
                      // value, which must already match the field's type or
                      // IllegalArgumentException is logged.
                      field.set(newNotificationDetail, notificationActionDetailJSON.get(field.getName()));
                    }
                  }
                }
              }
            }
          } catch (IllegalAccessException | IllegalArgumentException | JSONException | ClassNotFoundException e) {
            WorkFlowNotificationActionDispatcher.WF_LOGGER.logSevere("Exception while converting JSON to NotificationActionDetail object \n", e);
          }
        }
        objectClass = objectClass.getSuperclass();
      } while (!objectClass.equals(Object.class));
      return newNotificationDetail;
    }

    @Override
    public NotificationActionDetail markAsReadOnly(final boolean readonly) {
      this.readOnly = readonly;
      return this;
    }

    public Long getNotificationTemplateID() {
      return this.notificationTemplateID;
    }

    public WorkFlowConfig.NotificationModeType getNotificationMode() {
      return this.notificationMode;
    }

    public boolean isExecuteInSchedule() {
      return this.executeInSchedule;
    }

    public String getSubject() {
      return this.subject;
    }

    public String getContent() {
      return this.content;
    }

    /**
     * The returned view wraps the current list; after setUserList swaps the list, an earlier view
     * still shows the old one.
     */
    public List getToUserList() {
      return Collections.unmodifiableList(this.toUserList);
    }

    public List getCcUserList() {
      return Collections.unmodifiableList(this.ccUserList);
    }

    public List getToPlaceHolderList() {
      return Collections.unmodifiableList(this.toPlaceHolderList);
    }

    public List getCcPlaceHolderList() {
      return Collections.unmodifiableList(this.ccPlaceHolderList);
    }

    public List getToOrgRolesList() {
      return Collections.unmodifiableList(this.toOrgRolesList);
    }

    public List getCcOrgRolesList() {
      return Collections.unmodifiableList(this.ccOrgRolesList);
    }

    public List getCcUserRefUdfList() {
      return Collections.unmodifiableList(this.ccUserRefUdfList);
    }

    public List getToUserRefUdfList() {
      return Collections.unmodifiableList(this.toUserRefUdfList);
    }

    public String getToAddress() {
      return this.toAddress;
    }
    public String getCcAddress() {
      return this.ccAddress;
    }
    public ExternalActionDispatcher.ExternalActionDetail getExternalActionPreHook() {
      return this.externalActionPreHook;
    }

    /**
     * Builds the action as a bean for the pre-hook: the stored action is fetched by id when there
     * is one; otherwise a new bean is filled from the in-memory lists, template and mode. Errors
     * are logged and may leave the result null.
     */
    public WFNotificationBean getActionAsJSONForExternalActionPreHook() {
      WFNotificationBean bean = null;
      try {
        final Entity wfNotificationEntity = Entity.getByName("wfnotificationaction");
        if (this.id != null) {
          final InternalAPICallDetail.InternalAPICallResult apiResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(wfNotificationEntity, this.id).buildAndInvoke();
          if (apiResult.isAPICallSuccessfull()) {
            bean = (WFNotificationBean) apiResult.getOutputData();
          }
        }
        if (bean == null) {
          bean = (WFNotificationBean) EntityBeanObject.getNewBeanObject(wfNotificationEntity);
          // Each list element is wrapped as an object with an "id" key; example: [5, 7] becomes
          // [{"id":5},{"id":7}].
          bean.setTOUsers((JSONArray) this.toUserList.stream().map(user -> new JSONObject().put("id", (Object) user)).collect(Collector.of(JSONArray::new, JSONArray::put, JSONArray::put, new Collector.Characteristics[0])));
          bean.setCCUsers((JSONArray) this.ccUserList.stream().map(user -> new JSONObject().put("id", (Object) user)).collect(Collector.of(JSONArray::new, JSONArray::put, JSONArray::put, new Collector.Characteristics[0])));
          bean.setTOPlaceholders((JSONArray) this.toPlaceHolderList.stream().map(user -> new JSONObject().put("id", (Object) user)).collect(Collector.of(JSONArray::new, JSONArray::put, JSONArray::put, new Collector.Characteristics[0])));
          bean.setCCPlaceholders((JSONArray) this.ccPlaceHolderList.stream().map(user -> new JSONObject().put("id", (Object) user)).collect(Collector.of(JSONArray::new, JSONArray::put, JSONArray::put, new Collector.Characteristics[0])));
          bean.setTOOrgRoles((JSONArray) this.toOrgRolesList.stream().map(user -> new JSONObject().put("id", (Object) user)).collect(Collector.of(JSONArray::new, JSONArray::put, JSONArray::put, new Collector.Characteristics[0])));
          bean.setCCOrgRoles((JSONArray) this.ccOrgRolesList.stream().map(user -> new JSONObject().put("id", (Object) user)).collect(Collector.of(JSONArray::new, JSONArray::put, JSONArray::put, new Collector.Characteristics[0])));
          bean.setTOUserRefUdf((JSONArray) this.toUserRefUdfList.stream().map(xpath -> new JSONObject().put("id", (Object) xpath)).collect(Collector.of(JSONArray::new, JSONArray::put, JSONArray::put, new Collector.Characteristics[0])));
          bean.setCCUserRefUdf((JSONArray) this.ccUserRefUdfList.stream().map(xpath -> new JSONObject().put("id", (Object) xpath)).collect(Collector.of(JSONArray::new, JSONArray::put, JSONArray::put, new Collector.Characteristics[0])));
          bean.setNotificationTemplateID(this.notificationTemplateID);
          bean.setNotificationMode(this.notificationMode.getAliasName());
        }
      } catch (final Exception e) {
        WorkFlowNotificationActionDispatcher.WF_LOGGER.logSevere("Exception while getting actions as json for external action prehook \n", (Throwable)e);
      }
      return bean;
    }

    /**
     * Read-only view; sendNotification copies it into a new HashMap before adding template
     * attachments.
     */
    public Map<Long, String> getAttachmentDetail() {
      return Collections.unmodifiableMap(this.attachmentDetail);
    }

    /**
     * Adds or replaces a single entry rather than the whole map, and throws when the detail is
     * read-only.
     */
    public NotificationActionDetail setAttachmentDetail(final Long attachID, final String module) {
      this.checkAndThrowReadOnlyError();
      this.attachmentDetail.put(attachID, module);
      return this;
    }
  }

  /**
   * Contract for the entries of dollarReplacementFunctionMap: an implementation changes the
   * detail's subject or content in place for the given placeholder and returns nothing.
   */
  @FunctionalInterface
  protected interface DollarReplacementFunction<T extends Optional<WorkFlowExecutionIO>, U extends NotificationActionDetail, R extends String> {
    void replaceAll(final T workFlowExecutionIOOptional, final U notificationDetail, final R dollarVar);
  }
}
