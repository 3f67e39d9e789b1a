/*
 * Dispatches a workflow notification action for one entity record. It either queues the action as
 * a one-time job, or sends it at once as an e-mail or SMS and saves a notification record. The
 * immediate path runs in this order: clone the action detail and look up its template; run an
 * optional external pre-hook; resolve user addresses and drop duplicates; flag restricted dollar
 * replacement; replace dollar variables; gather attachments; send; then persist the record, its
 * copied attachments and inline images. The dispatcher shares `entityDOHolder` and `resultJSON`
 * across these methods, and `resultJSON` ends up as the action result. `NotificationActionDetail`
 * carries the data and is cloned and queued through its JSON form.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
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
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.logging.Level;
import java.util.stream.Collector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WorkFlowNotificationActionDispatcher extends AbstractActionDispatcher
{
	/**
	 * Executor handed to the job queue by `addToJobScheduler`; subclasses may assign another one
	 * before `fireAction` runs.
	 */
	protected JobExecutorEnum jobExecutorEnum = JobExecutorEnum.MAIL_NOTIFICATION_JOB; //Default job executor
	/**
	 * Input detail kept as given. `sendNotification` edits only a JSON-built clone, so this
	 * detail's addresses, subject and content are not rewritten by a send.
	 */
	protected final NotificationActionDetail inputNotificationActionDetail;
	/**
	 * Status keys accumulate here across the send steps and become the action result. Nothing in
	 * this class clears it between calls, so a key written by an earlier send on the same
	 * dispatcher stays.
	 */
	protected JSONObject resultJSON = new JSONObject();
	/**
	 * Holds the old and new entity beans. `fireAction` assigns it, and `initEntityDOHolder` fills
	 * it lazily from the workflow bindings or by loading the record.
	 */
	protected EntityDOHolder entityDOHolder = null;

    /**
     * Wraps the instance method as a function so it can sit in the token map. It must stay
     * declared above the map, because instance initializers run in text order and the map would
     * otherwise store null.
     */
    protected DollarReplacementFunction updatedPropertiedDollarReplacementFunction = (workFlowExecutionIOOptional, notificationDetail, dollarVar) -> replaceUpdatedPropertiesInContent(workFlowExecutionIOOptional,notificationDetail,dollarVar);

	/**
	 * Maps each dollar token to the function that replaces it in the detail's subject and content.
	 * `HashMap` gives no iteration order, so no function may rely on another having run first.
	 */
	protected HashMap<String,DollarReplacementFunction> dollarReplacementFunctionMap = new HashMap<String, DollarReplacementFunction>()
    {
        {
            put("${RuleName}", WorkFlowNotificationActionDispatcher.RULE_NAME_DOLLAR_REPLACEMENT_FUNCTION);
            put("${UpdatedProperties}",updatedPropertiedDollarReplacementFunction);
        }
    };

	/**
	 * Used when the engine supplies a configured action. The cast throws `ClassCastException` for
	 * any other kind of `ActionDetail`.
	 */
	public WorkFlowNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail)
	{
		super(workFlowExecutionIO, actionDetail);
		this.inputNotificationActionDetail = (NotificationActionDetail) actionDetail;
	}

	/**
	 * Builds the action from script JSON with validation on, so a missing "to", "subject" or
	 * "content" throws `WorkFlowException`. It also turns scheduling off, so `fireAction` always
	 * sends at once.
	 */
	public WorkFlowNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException
	{
		super(workFlowExecutionIO, null);

		this.inputNotificationActionDetail = new NotificationActionDetail(module, this.getClass());
		constructNotificationDetailFromJSON(jsonFromExternalScript, this.inputNotificationActionDetail, true);
		this.inputNotificationActionDetail.setExecuteInSchedule(false);
		// The super constructor got null, so the built detail is stored as the generic
		// `actionDetail` here.
		this.actionDetail = this.inputNotificationActionDetail;
	}

	/**
	 * Copies the recipient, mode, subject and content keys onto the detail. With validation off,
	 * an absent key leaves the existing value as it was, which the pre-hook path relies on.
	 */
	private static void constructNotificationDetailFromJSON(JSONObject jsonFromExternalScript, NotificationActionDetail inputNotificationActionDetail, boolean validateInputJSON)
	{
		if(jsonFromExternalScript.has("to"))
		{
			inputNotificationActionDetail.setToAddress(jsonFromExternalScript.getString("to"));
		}
		else
		{
			if(validateInputJSON)	{
				throw new WorkFlowException("Invalid data provided for the input : \"to\" not provided for notification");
			}
		}
		if(jsonFromExternalScript.has("cc"))
		{
			inputNotificationActionDetail.setCCAddress(jsonFromExternalScript.optString("cc"));
		}

		// The mode is always assigned: E_MAIL when "type" is absent, otherwise whatever
		// `getValueForString` maps the string to.
		WorkFlowConfig.NotificationModeType type = WorkFlowConfig.NotificationModeType.E_MAIL;
		if(jsonFromExternalScript.has("type"))
		{
			type = WorkFlowConfig.NotificationModeType.getValueForString(jsonFromExternalScript.getString("type"));
		}
		inputNotificationActionDetail.notificationMode = type;

		if(jsonFromExternalScript.has("subject"))
		{
			inputNotificationActionDetail.setSubject(jsonFromExternalScript.getString("subject"));
		}
		else
		{
			if(validateInputJSON){	throw new WorkFlowException("Invalid data provided for the input : \"subject\" not provided for notification");}
		}
		if(jsonFromExternalScript.has("content"))
		{
			// Content is passed through `getCleanHTML` before it is stored, so the script's HTML
			// is filtered at this point.
			inputNotificationActionDetail.setContent(StringUtil.getInstance().getCleanHTML(jsonFromExternalScript.getString("content")));
		}
		else
		{
			if(validateInputJSON){	throw new WorkFlowException("Invalid data provided for the input : \"content\" not provided for notification");}
		}
	}

	/**
	 * Takes the queue path only when the detail allows scheduling and the scheduler is running.
	 * When the scheduler is down, the notification is sent synchronously even if
	 * `executeInSchedule` is true.
	 */
	@Override
	protected void fireAction(EntityDOHolder entityDOHolder) throws Exception
	{
        // Must be assigned first: `getJobDataForNotification` reads `this.entityDOHolder` without
        // a null check.
        this.entityDOHolder = entityDOHolder;

		if(inputNotificationActionDetail.executeInSchedule && JobScheduler.isJobSchedulerRunning())
		{
			addNotificationToSchedule(inputNotificationActionDetail);
		}
		else
		{
			// The entity beans are loaded before sending, because dollar replacement and the
			// updated-properties text both read them.
			initEntityDOHolder();
			sendNotification(inputNotificationActionDetail);
		}
	}

	/**
	 * Builds the job payload, lets subclasses add objects to the store, then enqueues one one-time
	 * job.
	 */
	protected void addNotificationToSchedule(NotificationActionDetail notificationActionDetail) throws Exception
	{
		JSONObject jobInputJSON = getJobDataForNotification(notificationActionDetail);
		JobInput jobInput = new JobInput(jobInputJSON);

		JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
		addInputToJobInputObjectStore(notificationActionDetail, jobInputObjectStore);
		addToJobScheduler(jobInput, jobInputObjectStore);
	}

	protected void addToJobScheduler(JobInput jobInput, JobInputObjectStore jobInputObjectStore) throws Exception {
		JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, this.jobExecutorEnum);
	}

	/**
	 * Packs everything needed to re-run this notification later. That covers the entity id,
	 * module, the serialized detail, the concrete dispatcher class and the workflow and operation
	 * types.
	 */
	protected JSONObject getJobDataForNotification(NotificationActionDetail notificationActionDetail) throws Exception
	{
		JSONObject jobInputJSON = new JSONObject();

		jobInputJSON.put("ENTITY_ID", entityID);
		jobInputJSON.put("EXECUTOR_MODULE", module);
		jobInputJSON.put("NOTIFICATION_JSON", notificationActionDetail.toJSONObject());
		// Canonical name of the runtime class, so a subclass dispatcher is recorded rather than
		// this base class.
		jobInputJSON.put("invokeClass", this.getClass().getCanonicalName());
		jobInputJSON.put("EXECUTE_USING_ACTION_DISPATCHER", Boolean.TRUE);
		jobInputJSON.put("workflow_type", this.workFlowType.name());
		jobInputJSON.put("OPERATION_TYPE", this.entityOperation.name());

        JSONObject additionalInfoJSON = new JSONObject();
        // When operation info is present, it is serialized with a filter holding the single pair
        // (workflow type, NOTIFICATION).
        if(this.workFlowOperationInfo.isPresent())
        {
            additionalInfoJSON.put("WORKFLOW_OPERATION_INFO", this.workFlowOperationInfo.get().toJSONObject(new HashSet<Pair<WorkFlowConfig.WorkFlowType, String>>() {{add(Pair.of(workFlowType, WorkFlowConfig.ActionType.NOTIFICATION.toString()));}}));
        }
        HashMap<String, JSONObject> additionalInfo = new HashMap<String, JSONObject>();
        additionalInfo.put("ADDITIONAL_INFO_JSON", additionalInfoJSON);

        // Snapshot of the new and old entity objects, the additional info and the action id. This
        // is what lets the job run without the live holder.
        JSONObject completeJSONObject = JSONUtil.getInstance().getCompleteJSONObject(this.entityDOHolder.getNewEntityObject(), null, this.entityDOHolder.getOldEntityObject(), additionalInfo, null, this.module, this.entityOperation.name(), notificationActionDetail.getId());
        jobInputJSON.put("JOB_SCHEDULER_DATA", completeJSONObject);

		return jobInputJSON;
	}

	/**
	 * Hook left empty here: subclasses put non-JSON inputs into the store before the job is
	 * queued.
	 */
	protected void addInputToJobInputObjectStore(NotificationActionDetail notificationActionDetail,
			JobInputObjectStore jobInputObjectStore) throws Exception
	{
	}

	/**
	 * Resolves the entity beans in order: an existing holder, then the workflow bindings, then a
	 * fresh load by `entityID`. A loaded bean is kept only if the module has a default config,
	 * whose holder class is built reflectively with a null old object and the loaded bean as the
	 * new one. Without that config the holder stays as it was.
	 */
	protected void initEntityDOHolder() throws Exception
	{
		DefaultEntityHandler handler = (DefaultEntityHandler) Entity.getByName(module).getHandlerInstance();
		EntityBeanObject newBean = null;

        if(this.entityDOHolder == null && this.workFlowExecutionIO.isPresent() && this.workFlowExecutionIO.get().bindings != null)
        {
            this.entityDOHolder = this.workFlowExecutionIO.get().bindings;
        }
		if(entityDOHolder != null) {
			newBean = (EntityBeanObject) this.entityDOHolder.getNewEntityObject();}

		// Reached when neither the current holder nor the bindings supply a new bean.
		if (newBean == null) {
			newBean = handler.get(this.entityID);
			if (WorkFlowConfig.getEntityDefaultConf(module).isPresent()) {
				this.entityDOHolder = (EntityDOHolder) ((WorkFlowConfig) WorkFlowConfig.getEntityDefaultConf(module).get())
						.getEntityHolderClass()
						.getConstructor(Entity.class, JSONObject.class, JSONObject.class)
						.newInstance(Entity.getByName(module), null, newBean);
			}
		}
	}

	/**
	 * Replaces tokens in a fixed order. The subject goes through the entity handler without
	 * encoding. Then the token-map functions run, then attachment tokens, and last the content
	 * goes through the handler with HTML encoding when `encode` is set. The map runs before the
	 * handler so that `${RuleName}` and `${UpdatedProperties}` are handled here rather than by the
	 * handler.
	 */
	public void replaceDollarVariablesInNotificationString(NotificationActionDetail notificationActionDetail) throws Exception
	{
		if(this.entityDOHolder == null){
			initEntityDOHolder();
		}
        EntityBeanObject newBean = (EntityBeanObject) this.entityDOHolder.getNewEntityObject();

        DefaultEntityHandler handler = (DefaultEntityHandler) Entity.getByName(module).getHandlerInstance();

        notificationActionDetail.setSubject( handler.replaceVariables(entityID, notificationActionDetail.subject, newBean, false) );

		// Example: E_MAIL mode with HTML notifications enabled gives true; SMS mode gives false
		// whatever the HTML setting is.
		boolean encode = !WorkFlowConfig.NotificationModeType.SMS.equals(notificationActionDetail.notificationMode) && WorkFlowRuleUtil.getInstance(this.module).isPresent() && WorkFlowRuleUtil.getInstance(this.module).get().isHtmlEnabledForNotification();

        /* Replacing external dollar variables (eg. Ruleset Dollar variables) */
		dollarReplacementFunctionMap.keySet().forEach(dollarVar -> dollarReplacementFunctionMap.get(dollarVar).replaceAll(this.workFlowExecutionIO, notificationActionDetail, dollarVar));

		handleEntityAttachments(notificationActionDetail, newBean); /* Add attachments and remove attachment dollar variables before doing replacing of dollar variables. */

        notificationActionDetail.setContent( handler.replaceVariables(entityID, notificationActionDetail.content, newBean, encode));
	}

	/**
	 * Collects every to and cc address into one list and counts users of type "user" whose
	 * `email_id` matches any of them. The shared restricted-replacement flag is set only when that
	 * count equals the list size. Example: to "a@x,b@x" and cc "c@x" give three entries, and the
	 * flag is set only if the count comes back as 3.
	 */
	protected void evaluateRestrictedDollarVariableReplacement(NotificationActionDetail inputNotificationActionDetail)
	{
		String toAddress = inputNotificationActionDetail.getToAddress();
		String ccAddress = inputNotificationActionDetail.getCcAddress();
		// `toAddress` must be non-null here; `sendNotification` only calls this after checking
		// that it is not empty.
		String[] toAddressList = toAddress.split(",");

		List addressList = new ArrayList();
		addressList.addAll(Arrays.asList(toAddressList));
		if(ccAddress != null)
		{
			String[] ccAddressList = ccAddress.split(",");
			if(ccAddressList.length > 0)
			{
				addressList.addAll(Arrays.asList(ccAddressList));
			}
		}

		/* Search for the email_id in Entity user */
		Entity userEntity = Entity.getByName("user");
		JSONArray searchCriteria = InternalAPICallDetail.GetListAPICallBuilder.constructSearchCriteria(EntityFields.getFieldByName(userEntity, "email_id").getName(),
				                                                                                       Operation.Conditions.IS,
				                                                                                       new JSONArray(addressList));
		// Wraps the email criteria in a second condition, type IS "user", joined with "and".
		searchCriteria = InternalAPICallDetail.GetListAPICallBuilder.constructSearchCriteria(EntityFields.getFieldByName(userEntity, "type").getName(),
				                                                                             Operation.Conditions.IS,
				                                                                             "user",
				                                                                             searchCriteria,
				                                                                             "and",
				                                                                             false);

		// Requests only the `_total_count` convenience result, so users are counted rather than
		// fetched. The count is read from `_total_count.users`.
		InternalAPICallDetail.InternalAPICallResult apiResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(Entity.getByName("user"), searchCriteria)
				                                                .setConvenienceOperation("_total_count").buildAndInvoke();
		if(apiResult.isAPICallSuccessfull())
		{
			JSONObject outputJSON = apiResult.getResultJSON();
			if(outputJSON.has("_total_count") && addressList.size() == outputJSON.getJSONObject("_total_count").optInt("users"))
			{
				// This flag lives on the per-request transient object, and `sendNotification`
				// resets it to empty in its finally block.
				WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).restrictedDollarVariableReplacement = Optional.of(Boolean.TRUE);
			}
		}
	}

	/**
	 * Runs an optional external action before sending. When its result's first operation is a
	 * NOTIFICATION with INPUT_DATA, the first input object overwrites the detail's fields, with
	 * validation off. Any exception is logged and swallowed, so the detail comes back with
	 * whatever changes were applied before the failure.
	 */
	protected NotificationActionDetail executeExternalActionPreHook(NotificationActionDetail notificationDetail)
	{
		try {
			if(WorkFlowRuleUtil.getInstance(this.module).isPresent()){
				// The hook is looked up per template id and stored on the detail, which must be
				// writable; the caller passes an unmarked clone.
				notificationDetail.setExternalActionPreHook(WorkFlowRuleUtil.getInstance(this.module).get().getExternalActionDetailPreHookForNotification(notificationDetail, notificationDetail.notificationTemplateID));
			}
			// Both a hook and a workflow context are required, because the external dispatcher is
			// built from the context's config and fired with its bindings.
			if(notificationDetail.getExternalActionPreHook() != null && this.workFlowExecutionIO.isPresent())
			{
				WorkFlowExecutionIO wfIO = this.workFlowExecutionIO.get();
				Class<ActionDispatcher> externalActionClass = wfIO.entityWorkFlowConfig.getDefaultExternalActionClass();
				if (externalActionClass != null)
				{
					ExternalActionDispatcher.ExternalActionDetail externalActionDetail = notificationDetail.externalActionPreHook;
					// The hook detail is unlocked only long enough to attach an empty
					// return-operation object and this notification's JSON, then locked again
					// before it is handed to the dispatcher.
					externalActionDetail.markAsReadOnly( false )
										.setReturnOperationDetail( new JSONObject() )
										.includeAdditionalInfoForJSONFile( "notification_action", notificationDetail.getActionAsJSONForExternalActionPreHook() )
										.markAsReadOnly( true );

					ExternalActionDispatcher actionDispatcher = (ExternalActionDispatcher) externalActionClass
							.getConstructor(WorkFlowExecutionIO.class, ActionDetail.class)
							.newInstance(wfIO, externalActionDetail);

					actionDispatcher.fire(wfIO.bindings);

					// The hook's output is read from the most recent applied operation recorded on
					// the shared operation info.
					if(wfIO.getWorkFlowOperationInfo().isPresent())
					{
						WorkFlowOperationInfo wfOperationInfo = (WorkFlowOperationInfo) wfIO.getWorkFlowOperationInfo().get();
						ActionResult result = wfOperationInfo.getRecentAppliedWorkFlowOperation().getOperationResult();

						if (result.actionResultJSON != null && result.actionResultJSON.has("operation"))
						{
	                        JSONArray operationArr = result.actionResultJSON.getJSONArray("operation");
	                        if(operationArr != null)
							{
								// Only the first operation, and within it only the first
								// INPUT_DATA object, are considered.
								JSONObject inputOperationJSON = operationArr.getJSONObject(0);
								if(inputOperationJSON != null)
								{
									String operationName = inputOperationJSON.getString("OPERATIONNAME");
									if (operationName.equalsIgnoreCase(WorkFlowConfig.ExternalActionReturnOperationType.NOTIFICATION.toString()) && inputOperationJSON.has("INPUT_DATA"))
									{
										JSONArray inputData = inputOperationJSON.getJSONArray("INPUT_DATA");

										// With validation off, keys missing from the hook output
										// leave the current values, except the mode, which falls
										// back to E_MAIL when "type" is absent.
										constructNotificationDetailFromJSON(inputData.getJSONObject(0), notificationDetail, false);
									}
								}
							}


						}
					}

				}
			}
		}catch (Exception e){
			WorkFlowRuleUtil.logSevereMessage(this, "exception while executing external action pre hook for notification" );
			e.printStackTrace();
		}
		return  notificationDetail;
	}

	/**
	 * Sends one notification and writes a status message and error code into `resultJSON` on every
	 * path. It works on a writable clone. It proceeds when the template lookup succeeds, or when
	 * the detail has both subject and content without a template. The finally block always clears
	 * the restricted-replacement flag, including after the early return in the catch.
	 */
	protected void sendNotification(NotificationActionDetail inputNotificationActionDetail) throws Exception
	{
		try
		{
			NotificationActionDetail notificationActionDetailClone = inputNotificationActionDetail.clone();
			// The clone is unmarked because the later steps call setters that throw on a read-only
			// detail.
			notificationActionDetailClone.markAsReadOnly(false);
			Long notificationTemplateID = null;
			String notificationContentType = null;
			String notificationName = null;
			notificationTemplateID = notificationActionDetailClone.notificationTemplateID;
			Entity notficationTemplateEntity = Entity.getByName("notification_template");
			InternalAPICallDetail.InternalAPICallResult apiResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(notficationTemplateEntity,
			                                                                             notificationTemplateID).buildAndInvoke();
			// A failed template lookup is tolerated only when the detail already has both subject
			// and content.
			if(apiResult.isAPICallSuccessfull() || (notificationActionDetailClone.subject != null && notificationActionDetailClone.content != null))
			{
				WorkFlowConfig.NotificationModeType notificationMode = notificationActionDetailClone.notificationMode;
				// A successful call whose output is not a `NotificationTemplateBean` is treated as
				// no template, so the name and type stay null.
				NotificationTemplateBean notificationTemplateBean = apiResult.getOutputData() instanceof NotificationTemplateBean ? (NotificationTemplateBean) apiResult.getOutputData() : null;
				if(notificationTemplateBean != null)
				{
					notificationContentType = notificationTemplateBean.getNotificationType();
					notificationName = notificationTemplateBean.getName();
				}
				// With org.json, putting a null value removes the key, so "notification_template"
				// is absent when there is no template.
				resultJSON.put("notification_template",notificationName);

				// The pre-hook runs before address resolution, so a "to" string it supplies gets
				// the resolved user addresses appended to it.
				notificationActionDetailClone = executeExternalActionPreHook(notificationActionDetailClone);
				notificationActionDetailClone = getNotificationAddress(notificationActionDetailClone);
				String toAddress = notificationActionDetailClone.getToAddress();
				if(toAddress != null && !toAddress.isEmpty())
				{
					String subject = notificationActionDetailClone.subject;
					String content = notificationActionDetailClone.content;
					// Template text is used only when the subject or the content is missing, and
					// then both are taken from the template. Example: subject "Hi" with null
					// content and a template present sends the template's subject and content, and
					// "Hi" is dropped.
					if(notificationTemplateBean != null && (subject == null || content == null)) {
						subject = notificationTemplateBean.getSubject();
						content = notificationTemplateBean.getContent();
					}
					// Null subject or content becomes "", which keeps later `contains` and
					// `replaceAll` calls off null.
					notificationActionDetailClone.setSubject(subject == null ? "" : subject);
					notificationActionDetailClone.setContent(content == null ? "" : content);
					String ccAddress = notificationActionDetailClone.getCcAddress();
					// Duplicates are removed before the restricted-replacement count. Otherwise a
					// repeated address would make the list longer than the number of matching
					// users.
					toAddress = StringUtil.getInstance().removeDuplicateString(toAddress, ",");
					ccAddress = StringUtil.getInstance().removeDuplicateString(ccAddress, ",");
					notificationActionDetailClone.setToAddress(toAddress);
					notificationActionDetailClone.setCCAddress(ccAddress);

					// The restricted flag is evaluated before any token replacement, so it is
					// already set while this send's replacements run.
					evaluateRestrictedDollarVariableReplacement(notificationActionDetailClone);
					replaceDollarVariablesInNotificationString(notificationActionDetailClone);

					// Example: "a@x,b@x" is stored as "a@x, b@x".
					resultJSON.put("NOTIFICATION_SENT_TO",toAddress.replace(",", ", "));

					boolean isNotificationSent = false;
					String contentType = null;
					try
					{
						// Content type is "text/html" only for e-mail with HTML enabled; SMS and
						// plain-text mail pass null.
						if(notificationMode == WorkFlowConfig.NotificationModeType.E_MAIL)	{
							resultJSON.put("NOTIFICATION_SENT_CC",ccAddress!=null?ccAddress.replace(",", ", "):ccAddress);
							if(WorkFlowRuleUtil.getInstance(this.module).isPresent() && WorkFlowRuleUtil.getInstance(this.module).get().isHtmlEnabledForNotification()){
								contentType = "text/html";
							}
						}

						List<String> fileAttachmentArr = new ArrayList<String>();
						List<Long> fileAttachmentSizeArr = new ArrayList<>();

						if(notificationMode == WorkFlowConfig.NotificationModeType.E_MAIL)
						{
							// Copied into new lists because the getters return unmodifiable views
							// and template attachments are appended below.
							fileAttachmentArr = new ArrayList<>(notificationActionDetailClone.getFileAttachmentPaths());
							fileAttachmentSizeArr = new ArrayList<>(notificationActionDetailClone.getFileAttachmentSize());

							if(notificationTemplateBean!=null && notificationTemplateBean.has("attachments")){
								List<String> fileAttachmentsFromNotificationContent = new ArrayList<String>();
								List<Long> fileAttachmentsSizeFromNotificationContent = new ArrayList<>();
								JSONArray attachmentsJSONArr = notificationTemplateBean.getJSONArray("attachments");
								if(attachmentsJSONArr != null) {
									for (int i = 0; i < attachmentsJSONArr.length(); i++) {
										fileAttachmentsFromNotificationContent.add(((JSONObject) attachmentsJSONArr.get(i)).optString("path"));
										// Paths and sizes are appended at the same index, so the
										// two lists stay aligned. The size is read from the
										// attachment's "size.value" and parsed through its string
										// form.
										fileAttachmentsSizeFromNotificationContent.add(new Long(((JSONObject) attachmentsJSONArr.get(i)).getJSONObject("size").get("value").toString()));
                                    }
                                }
								fileAttachmentArr.addAll(fileAttachmentsFromNotificationContent);
								fileAttachmentSizeArr.addAll(fileAttachmentsSizeFromNotificationContent);
							}
						}

						isNotificationSent = sendMailOrSMS(this.entityID, notificationActionDetailClone, toAddress, ccAddress, fileAttachmentArr, fileAttachmentSizeArr, contentType, notificationContentType, notificationMode);
					}
					catch (ServiceDeskException sde)
					{
						// Every `ServiceDeskException` marks failure; only code 18013 gets the
						// extra warning log. An error code of -1 is recorded as 18013.
						if (sde.getErrorCode() == 18013)
						{
							WorkFlowRuleUtil.logWarningMessage(this, "Error while sending mail. Action detail : " + this.actionDetail);
						}
						sde.printStackTrace();
						resultJSON.put("NOTIFICATION_RESULT_MESSAGE","Failure");
						int errorCode = sde.getErrorCode() != -1 ? sde.getErrorCode() : 18013;
						resultJSON.put("NOTIFICATION_ERROR_CODE",errorCode);
					}
					// After a caught exception this flag is still false, so the failure branch
					// runs, but the code already written above is kept.
					if (isNotificationSent)
					{
						WorkFlowRuleUtil.logFineMessage(this, "Notification tables updated for " + notificationContentType + " notification. Action detail : " + this.actionDetail);
						resultJSON.put("NOTIFICATION_RESULT_MESSAGE","Success");
					}
					else
					{
						resultJSON.put("NOTIFICATION_RESULT_MESSAGE","Failure");
						if(!resultJSON.has("NOTIFICATION_ERROR_CODE")){
							resultJSON.put("NOTIFICATION_ERROR_CODE",18013);
						}
					}
				}
				else
				{
					resultJSON.put("NOTIFICATION_RESULT_MESSAGE","Failure: Empty address");
					resultJSON.put("NOTIFICATION_ERROR_CODE",18020);
					WorkFlowRuleUtil.logSevereMessage(this, "Unable to send notification since toAddress is empty for notification : " + notificationContentType + ". Action detail : " + this.actionDetail);

				}
			}
			else
			{
				resultJSON.put("NOTIFICATION_RESULT_MESSAGE","Failure: Content not found");
				resultJSON.put("NOTIFICATION_ERROR_CODE",18015);
				WorkFlowRuleUtil.logSevereMessage(this, "Unable to get NotificationDO for notificationTemplateID : " + notificationTemplateID + ". Action detail : " + this.actionDetail);
			}
			// The action result is assigned only when the try block completes; the generic catch
			// fills `resultJSON` and returns without assigning it.
			this.actionResult.actionResultJSON = resultJSON;
		}
		catch (Exception e)
		{
			resultJSON.put("NOTIFICATION_RESULT_MESSAGE","Failure");
			if(!resultJSON.has("NOTIFICATION_ERROR_CODE")){
				resultJSON.put("NOTIFICATION_ERROR_CODE",18013);
			}
			WorkFlowRuleUtil.logSevereMessage(this, "Exception occurred while sending notification. Action detail : " + this.actionDetail);
			e.printStackTrace();
			return;
		}
		finally
		{
			WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).restrictedDollarVariableReplacement = Optional.empty();
		}
	}

	/**
	 * Sends through the mail or SMS channel and then saves the sent notification. For mail, each
	 * attachment path is resolved to an absolute path, falling back to the raw path. For SMS,
	 * attachments are dropped. The method returns true whenever it completes without throwing.
	 */
	protected boolean sendMailOrSMS(Long entityID, NotificationActionDetail notificationActionDetail, String toAddress, String ccAddress, List<String> fileAttachmentPathList, List<Long> fileAttachmentSizeList, String contentType, String notificationContentType, WorkFlowConfig.NotificationModeType notificationMode) throws ServiceDeskException, Exception
	{
		String sentMessageID = null;

		if (notificationMode == WorkFlowConfig.NotificationModeType.E_MAIL) // send e-mail notification
		{
			String attachmentList[] = null;
			if (fileAttachmentPathList!=null && !fileAttachmentPathList.isEmpty())
			{
				List<String> pathList = new ArrayList<>();
				for (String path : fileAttachmentPathList)
				{
					String absolutePath = AttachmentUtil.getInstance().getAbsolutePath(path);
					if(absolutePath != null && !absolutePath.isEmpty()){
						pathList.add(absolutePath);
					}
					else{
						pathList.add(path);
					}
				}

				// Left null when there are no attachments, so the mail is built without files.
				attachmentList = pathList.toArray(new String[0]);
			}

			OutgoingMail mail = new OutgoingMailBuilder()
					.setToAddress(toAddress)
					.setTitle(notificationActionDetail.subject)
					.setDescription(notificationActionDetail.content)
					.setCcAddress(ccAddress)
					.setFileAttachments(attachmentList)
					.setContentType(contentType)
					.setSystemNotification(true)
					.build();
			sentMessageID = NotificationFactory.getInstance().sendMail(mail);
		}
		else if (notificationMode == WorkFlowConfig.NotificationModeType.SMS)
		{
			// The sender is the workflow's login user, or the current user when there is no
			// workflow context. The action name is "<workflow type>_" plus the action type, or
			// just the action type without a workflow context.
			Long userID = this.workFlowExecutionIO.isPresent() ? this.workFlowExecutionIO.get().loginUserID : ServiceDeskUtil.getInstance().getUserId();
			String actionName = (this.workFlowExecutionIO.isPresent() ? this.workFlowExecutionIO.get().workFlowType.toString() + "_" : "") + notificationActionDetail.getActionType();
			// Nulling both lists makes `saveSentNotificationToEntity` skip the attachment copy for
			// SMS.
			fileAttachmentPathList = null;
			fileAttachmentSizeList = null;
			sentMessageID = NotificationFactory.getInstance().sendSMSNotification(actionName, entityID, toAddress, notificationActionDetail.subject, notificationActionDetail.content, userID);
		}

		// The record is skipped only for a DELETE with operation info and no convenience operation
		// name. Example: a DELETE whose convenience name is null only logs, while a DELETE
		// carrying a convenience name still saves.
		if(!this.workFlowExecutionIO.isPresent() || !this.workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent() || this.workFlowExecutionIO.get().entityOperation != EntityOperation.DELETE || ((WorkFlowOperationInfo)this.workFlowExecutionIO.get().getWorkFlowOperationInfo().get()).getAPIConvenienceOperationName() != null) // Not saved for a plain delete operation
		{
			saveSentNotificationToEntity(entityID, notificationActionDetail, toAddress, ccAddress, fileAttachmentPathList, fileAttachmentSizeList, contentType, notificationContentType, notificationMode, sentMessageID);
		}
		else
		{
			WorkFlowRuleUtil.logInfoMessage(this, "Delete notification sent to id : " + entityID + ". Action detail : " + this.actionDetail);
		}

		return true;
	}

	/**
	 * Persists the sent notification. When both attachment lists are non-null, the files are
	 * copied under the server's Notifications folder for the system user. The record is then
	 * inserted, inline images are copied, and the entity-link hook runs.
	 */
	protected void saveSentNotificationToEntity(Long entityID, NotificationActionDetail notificationActionDetail, String toAddress, String ccAddress, List<String> fileAttachmentPathList, List<Long> fileAttachmentSizeList, String contentType, String notificationContentType, WorkFlowConfig.NotificationModeType notificationMode, String sentMessageId) throws ServiceDeskException, Exception
    {
		Boolean isPublic = notificationActionDetail.isPublicNotification;
		String notificationType = notificationActionDetail.notificationDisplayType;
		if( notificationType == null ) {
			// Display type falls back to "REQTECH" when the detail does not set one.
			notificationType = "REQTECH";
		}

        String tempAttachmentDirectory = null ; // file name to be deleted

        try
        {
            JSONObject notificationJSON = null;
            //1. Populate Notification Table
            Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
            String fileAttachmentsStr = null;
            String fileAttachmentsSizeStr = null;
            if (fileAttachmentPathList != null  && fileAttachmentSizeList != null)
            {
                String attachmentLocation = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "bin" + File.separator + "Attachments" + File.separator + "Notifications" + File.separator + ServiceDeskUtil.getInstance().getSystemUser().toString();

                // With an action id, files go into a subfolder named "<action id>_<entity
                // id>_<millis>". Example: action 7, entity 1001 give "7_1001_<millis>". The folder
                // name is passed to the record as TEMP_ATTACHMENT_DIRECTORY, and the finally block
                // then tries to delete it. The id comes from the dispatcher's input detail, not
                // from the parameter.
                if (inputNotificationActionDetail != null && inputNotificationActionDetail.id != null)
                {
                    String tempAttachmentDirName = inputNotificationActionDetail.id + "_" + entityID + "_" + System.currentTimeMillis();
                    attachmentLocation = attachmentLocation + File.separator + tempAttachmentDirName;
                    tempAttachmentDirectory = attachmentLocation;
                    notificationJSON = new JSONObject().put("TEMP_ATTACHMENT_DIRECTORY", tempAttachmentDirName);
                }
                new File(attachmentLocation).mkdirs(); // create directory if not exists

                Pair<String, String> fileAttachmentPair = copyFileAttachmentsToTempDir(fileAttachmentPathList, fileAttachmentSizeList, attachmentLocation);
                // An empty joined string becomes null, so a notification whose files were all
                // missing is stored with no attachment columns.
                fileAttachmentsStr = fileAttachmentPair.getLeft().isEmpty() ? null : fileAttachmentPair.getLeft();
                fileAttachmentsSizeStr = fileAttachmentPair.getRight().isEmpty() ? null : fileAttachmentPair.getRight();
            }

            Long notificationID = NotificationFactory.getInstance().populateNotificationTable(systemUser, systemUser, notificationActionDetail.subject, notificationActionDetail.content, notificationType, sentMessageId, toAddress, ccAddress, fileAttachmentsStr, fileAttachmentsSizeStr, getNotificationModuleName(), isPublic, null, notificationJSON);
            WorkFlowRuleUtil.logFineMessage(this, "Notification sent " + notificationContentType + " Message ID " + sentMessageId + ". Action detail : " + this.actionDetail);

            copyInlineImagesAndUpdateNotification(notificationActionDetail, notificationID); // inline images copied to inlineimages and description updated in DB

            populateNotificationIDToEntityTable(entityID, notificationActionDetail, notificationID, notificationContentType); //Entity-specific population
        }
        finally
		{
			// Runs whether the insert succeeds or throws, and acts only on the per-action
			// subfolder, never on the shared system-user folder.
			if(tempAttachmentDirectory != null){
				File tempAttachmentDirFile = new File(tempAttachmentDirectory);
				if (tempAttachmentDirFile.exists() && tempAttachmentDirFile.isDirectory()) {
					tempAttachmentDirFile.delete();
				}
			}
		}
	}

	/**
	 * Module name stored on the notification record; subclasses can override it.
	 */
	protected String getNotificationModuleName() {return this.module;}

	/**
	 * Copies each existing attachment into `attachmentLocation`. It returns the comma-joined
	 * copied file names and the comma-joined sizes taken at the same index, and silently skips
	 * missing files. Example: paths [a.txt, gone.pdf, b.png] with sizes [10, 20, 30] give
	 * ("a.txt,b.png", "10,30").
	 */
	protected Pair<String,String> copyFileAttachmentsToTempDir(List<String> fileAttachmentPaths, List<Long> fileAttachmentSizeList ,String attachmentLocation) throws Exception
	{
		StringBuilder movedFileNames = new StringBuilder();
		StringBuilder movedFileSize = new StringBuilder();
		if (!fileAttachmentPaths.isEmpty())
		{
			for(int i=0; i<fileAttachmentPaths.size() ; i++)
			{
				String absolutePath = AttachmentUtil.getInstance().getAbsolutePath(fileAttachmentPaths.get(i));
                if(absolutePath == null || absolutePath.isEmpty()) {
                    absolutePath = fileAttachmentPaths.get(i);
                }

				File attachFile = new File(absolutePath);

				boolean isSecureFileExist = false;
				// A password-protected zip is unzipped using the authentication id looked up from
				// the original path. The unzipped file is copied and then deleted below.
				if(AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(absolutePath))
				{
					Long authID = AttachmentUtil.getInstance().getAuthenticationIDForMailAttachments(fileAttachmentPaths.get(i));
					if(AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(absolutePath, authID))
					{
						attachFile = new File(absolutePath);
						isSecureFileExist = true;
					}
				}
				if (attachFile.exists())
				{
					// Only the file name is kept, so two attachments with the same name in
					// different folders write to the same target.
					File tempFile = new File(attachmentLocation+File.separator+attachFile.getName());
					FileUtils.copyFile(attachFile, tempFile);
					if(movedFileNames.length()>0)
					{
						movedFileNames.append(",");
						movedFileSize.append(",");
					}
					movedFileNames.append(tempFile.getName());
					// The size list must be at least as long as the path list, because it is
					// indexed by the same `i`.
					movedFileSize.append(fileAttachmentSizeList.get(i));
					if(isSecureFileExist)
					{
						AttachmentUtil.getInstance().deleteAttachmentFile(attachFile); //delete the unzipped file once it is copied to the temp directory
					}
				}
			}
		}
		return Pair.of(movedFileNames.toString(),movedFileSize.toString());
	}

	/**
	 * Copies each local `<img src>` that lies under the root directory into
	 * "inlineimages/Notifications/<id>/" and rewrites the src to the matching URL. When any src
	 * changed, the new HTML is written to both the detail and the NotificationToDesc row. Any
	 * exception is logged and ends the pass.
	 */
	protected void copyInlineImagesAndUpdateNotification(NotificationActionDetail notificationActionDetail, Long notificationID) throws Exception
	{
		try
		{
			if (!StringUtil.getInstance().EqualsNULL(notificationActionDetail.content) && notificationID != null)
			{
				String destInlineDir = "inlineimages" + File.separator + "Notifications" + File.separator + notificationID.toString() + File.separator;

				String rootDir = SDDataManager.getInstance().getRootDir();
				// create the directory if not exists
				new File(rootDir + destInlineDir).mkdirs();

				Document descDoc = Jsoup.parse(notificationActionDetail.content);

				Elements elements = descDoc.select("img[src]");
				boolean isInlineImagePathChanged = false;
				for (Element element : elements)
				{
					String src = element.attr("src");
					Path p = Paths.get(src);
					File srcFile = p.toFile();
					// The src is first tried as a filesystem path, then relative to the root.
					// Example: with root "/data/" and src "/img/p.png", "/img/p.png" lies outside
					// the root, so "/data//img/p.png" is tried, copied to
					// "/data/inlineimages/Notifications/42/p.png", and the src becomes
					// "/inlineimages/Notifications/42/p.png".
					if (!srcFile.exists() || !isInsideDirectory(srcFile, rootDir)) {
						srcFile = new File(rootDir + p.toString());
					}
					if (srcFile.exists() && isInsideDirectory(srcFile, rootDir)) {
						String fileName = p.getFileName().toString();
						String dest = rootDir + destInlineDir + fileName;
						// The raw src path is compared with the destination so that a file already
						// in place is not copied onto itself.
						if (!p.equals(Paths.get(dest))) // to avoid Same File error
						{
							FileUtils.copyFile(srcFile, new File(dest));
						}
						element.attr("src", "/inlineimages/Notifications/" + notificationID.toString() + "/" + fileName);
						isInlineImagePathChanged = true;
					}
				}
				if(isInlineImagePathChanged)
				{
					// The body HTML replaces the content, and the stored DESCRIPTION is updated
					// with a criteria on NOTIFICATIONID for this notification.
					notificationActionDetail.content = descDoc.body().html();
					UpdateQueryImpl updateDescription = new UpdateQueryImpl("NotificationToDesc");
					updateDescription.setUpdateColumn("DESCRIPTION", notificationActionDetail.content);
					updateDescription.setCriteria(new Criteria(new Column("NotificationToDesc", "NOTIFICATIONID"), notificationID, 0));
					DataAccessUtil.getInstance().update(updateDescription);
				}
			}
		}
		catch (Exception e)
		{
			WorkFlowRuleUtil.logSevereMessage(this, "Exception occurred while copying inline images : copyInlineImagesAndUpdateNotification method");
			e.printStackTrace();
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the check, and `Path.startsWith`
	 * compares whole name elements. Example: "/data2/x" is not inside "/data", but "/data/a/../b"
	 * is. A null base directory is treated as "", which resolves to the working directory.
	 */
	private static boolean isInsideDirectory(File file, String baseDir) throws IOException
	{
		Path base = new File(baseDir == null ? "" : baseDir).getCanonicalFile().toPath();
		return file.getCanonicalFile().toPath().startsWith(base);
	}

	/**
	 * Hook left empty here; subclasses link the new notification id to their entity.
	 */
	protected void populateNotificationIDToEntityTable(Long entityID, NotificationActionDetail notificationJson, Long notificationID, String notificationContentType) throws Exception
	{
	}

	protected enum NotificationAddressType { TO, CC, BCC };
	/**
	 * Always resolves the TO users, placeholders and org roles. The CC lists are resolved only
	 * when the to address is non-null after that step. Placeholder and org-role resolution are
	 * empty hooks in this class.
	 */
	protected NotificationActionDetail getNotificationAddress(NotificationActionDetail notificationActionDetail) throws Exception
	{
		WorkFlowConfig.NotificationModeType notificationMode = notificationActionDetail.getNotificationMode();

		getAddressForUsers(notificationActionDetail.getToUserList(), notificationMode, notificationActionDetail, NotificationAddressType.TO);
		getPlaceHoldersAddresses(notificationActionDetail.getToPlaceHolderList(), notificationMode, notificationActionDetail, NotificationAddressType.TO);
		getAddressesForOrgRoles(notificationActionDetail.getToOrgRolesList(), notificationMode, notificationActionDetail, NotificationAddressType.TO);
		String toAddress = notificationActionDetail.getToAddress();
		if (toAddress != null)
		{
			if (notificationActionDetail.getCcUserList() != null && !notificationActionDetail.getCcUserList().isEmpty())
				getAddressForUsers(notificationActionDetail.getCcUserList(), notificationMode, notificationActionDetail, NotificationAddressType.CC);

			if (notificationActionDetail.getCcPlaceHolderList() != null && !notificationActionDetail.getCcPlaceHolderList().isEmpty())
				getPlaceHoldersAddresses(notificationActionDetail.getCcPlaceHolderList(), notificationMode, notificationActionDetail, NotificationAddressType.CC);

			if (notificationActionDetail.getCcOrgRolesList() != null && !notificationActionDetail.getCcOrgRolesList().isEmpty())
				getAddressesForOrgRoles(notificationActionDetail.getCcOrgRolesList(), notificationMode, notificationActionDetail, NotificationAddressType.CC);
		}
		return notificationActionDetail;
	}

	/**
	 * Each element is converted through `toString()` to a `Long`, so a non-numeric id throws
	 * `NumberFormatException` to the caller.
	 */
	protected void getAddressForUsers(List usersList, WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationActionOutput, NotificationAddressType addressType) throws Exception
	{
		if (usersList != null)
		{
			for (Object userID: usersList)
			{
				Long userIDLong = new Long(userID.toString());
				appendUserAddress(userIDLong, mode,notificationActionOutput, addressType);
			}
		}
	}

	/**
	 * Appends one user's e-mail address or SMS number to the TO or CC string and writes the string
	 * back. A null existing address is always stored as "", even when nothing was appended.
	 * Example: existing "a@x" plus user e-mail "b@x" gives "a@x,b@x".
	 */
	protected void appendUserAddress(Long userId,WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationActionOutput, NotificationAddressType addressType) throws Exception
	{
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
		address = (address == null) ? "" : address;

		DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
		// Users without a contact-info row or id contribute nothing.
		if (userDO.containsTable("AaaUserContactInfo"))
		{
			Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
			if (contID != null)
			{
				if (mode == WorkFlowConfig.NotificationModeType.E_MAIL)
				{
					String temp = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
					if (temp != null && !temp.trim().equals(""))
					{
						if (address.trim().equals(""))
						{
							address = temp;
						}
						else
						{
							address = address + "," + temp;
						}
					}
				}
				else if (mode == WorkFlowConfig.NotificationModeType.SMS)
				{
					String temp = (String) userDO.getFirstValue("SDUser", "SMSMAILID");
					// SMS addresses are resolved only in a service desk build, starting from
					// SMSMAILID.
					if (ServiceDeskUtil.getInstance().isServiceDeskBuild())
					{
						AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
						// With an SMS gateway configured, MOBILE replaces SMSMAILID entirely, so a
						// user without a mobile number contributes nothing. Example: "+1 (555)
						// 123-4567" becomes "15551234567" after the characters `()+_-` and then
						// the whitespace are stripped.
						if (sdpBridge.isSMSGatewayConfigured())
						{
							temp = (String) userDO.getFirstValue("AaaContactInfo", "MOBILE");
							if (temp != null && !temp.equals(""))
							{
								temp = temp.replaceAll("[()+_-]", "");
								temp = temp.replaceAll("\\s", "");
							}
						}
						if (temp != null && !temp.trim().equals(""))
						{
							if (address.trim().equals(""))
							{
								address = temp;
							}
							else
							{
								address = address + "," + temp;
							}
						}
					}
				}
			}
		}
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

	/**
	 * Hook left empty here; subclasses resolve placeholder addresses.
	 */
	protected void getPlaceHoldersAddresses(List placeHolders, WorkFlowConfig.NotificationModeType notificationMode, NotificationActionDetail notificationActionOutput, NotificationAddressType addressType) throws Exception
	{
	}

	/**
	 * Hook left empty here; subclasses resolve org-role addresses.
	 */
	protected void getAddressesForOrgRoles(List orgRoleIds, WorkFlowConfig.NotificationModeType notificationMode, NotificationActionDetail notificationActionOutput, NotificationAddressType addressType) throws Exception
	{
	}

	/**
	 * Replaces `${RuleName}` only when a workflow context and operation info exist and the token
	 * occurs in the subject or the content. `Stack` iterates from bottom to top, so the name comes
	 * from the earliest-pushed RULE operation. When no RULE operation is on the stack, the token
	 * is replaced with "". The content gets the HTML-encoded name, the subject the raw name.
	 */
	protected static final DollarReplacementFunction<Optional<WorkFlowExecutionIO>, NotificationActionDetail, String> RULE_NAME_DOLLAR_REPLACEMENT_FUNCTION = (workFlowExecutionIOOptional, notificationDetail, dollarVar) -> {
		workFlowExecutionIOOptional.ifPresent(wfExecutionIO -> {
			boolean subjectContainsRuleName = notificationDetail.subject.contains(dollarVar);
			boolean contentContainsRuleName = notificationDetail.content.contains(dollarVar);
			if((subjectContainsRuleName || contentContainsRuleName) && wfExecutionIO.getWorkFlowOperationInfo().isPresent())
			{
				WorkFlowOperationInfo workFlowOperationInfo = wfExecutionIO.getWorkFlowOperationInfo().get();
				Stack<WorkFlowOperationInfo.OperationDetail> onGoingStack = workFlowOperationInfo.getOnGoingWorkFlowOperationStack();
				String ruleName = "";
				for (WorkFlowOperationInfo.OperationDetail operation : onGoingStack)
				{
					if (WorkFlowConfig.ActionType.RULE.equals(WorkFlowConfig.ActionType.getValueForString(operation.getOperationType())))
					{
						ruleName = operation.getOperationName();
						break;
					}
				}

                // Escapes the token into a regex. Example: `${RuleName}` becomes `\$\{RuleName\}`.
                String regEx = dollarVar.replaceAll("\\$\\{", "\\\\\\$\\\\\\{").replaceAll("\\}", "\\\\\\}");

                if(subjectContainsRuleName)
                {
                    notificationDetail.subject = notificationDetail.subject.replaceAll(regEx, ruleName);
                }
                if(contentContainsRuleName)
                {
                    notificationDetail.content = notificationDetail.content.replaceAll(regEx, APIFrameworkUtil.encodeHTML(ruleName));
                }
            }
		});
    };

    /**
     * Resolves the locale from the system language, falls back to the system user's locale, and
     * finally to `Locale.ENGLISH` when both are null or a lookup throws.
     */
    protected Locale getLocale(Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional, NotificationActionDetail notificationDetail, String dollarVar)
    {
        try {
            String lang = ServiceDeskUtil.getInstance().getSystemLanguage();
            Locale retLocale = null;
            retLocale = ResourcesUtil.getInstance().getLocaleFromString(lang);

            if(retLocale == null) {
                retLocale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getSystemUser());
            }
            if(retLocale != null) {
                return retLocale;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return Locale.ENGLISH;
    }

    /**
     * Acts only for UPDATE operations and only on the content. The field differences come from the
     * event when present, otherwise from comparing the holder's old and new beans. The token
     * becomes an "updated by <login>" header plus one line per field. With no differences the
     * token is replaced with "", and for other operations it is left in place.
     */
    protected void replaceUpdatedPropertiesInContent(Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional, NotificationActionDetail notificationDetail, String dollarVar) {
        workFlowExecutionIOOptional.ifPresent(wfExecutionIO -> {
            if(wfExecutionIO.entityOperation == EntityOperation.UPDATE) {
                try{
                    boolean contentContainsDollarVar = notificationDetail.content.contains(dollarVar);
                    StringBuilder updatedProperties = new StringBuilder();
                    if(contentContainsDollarVar) {
                        Map<String,FieldDiff> differingValues = null;
                        if(wfExecutionIO.getEvent().isPresent()) {
                            differingValues = wfExecutionIO.getEvent().get().differingValues;
                        }
                        else if(this.entityDOHolder != null) {
                            differingValues = FieldDiff.getDiff((EntityBeanObject) this.entityDOHolder.getOldEntityObject(), (EntityBeanObject) this.entityDOHolder.getNewEntityObject());
                        }
                        if(differingValues != null && !differingValues.isEmpty())
                        {
                            Entity entity = Entity.getByName(module);
                            SDResourceBundle bnd = new SDResourceBundle(getLocale(workFlowExecutionIOOptional, notificationDetail, dollarVar));

                            boolean isHTMLEnabled = WorkFlowRuleUtil.getInstance(this.module).isPresent() && WorkFlowRuleUtil.getInstance(this.module).get().isHtmlEnabledForNotification();
                            // The login name defaults to the mandatory user and is replaced by the
                            // workflow login user's name when one can be found.
                            String loginName =  ServiceDeskUtil.getMandatoryUser();
                            if(workFlowExecutionIOOptional.isPresent() && workFlowExecutionIOOptional.get().loginUserID != null)
                            {
                                String loginNameOfLoginUserID = (String) ServiceDeskUtil.getInstance().getLoginNameFor(workFlowExecutionIOOptional.get().loginUserID);
                                if(loginNameOfLoginUserID != null)
                                {
                                    loginName = loginNameOfLoginUserID;
                                }
                            }

                            updatedProperties.append(bnd.getString("common.updatedby")).append(" ").append(loginName).append("<br>");

                            for (String key : differingValues.keySet())
                            {
                                // Both checks are hooks that return true here, so every differing
                                // field is offered to `appendDifferingValuesToUpdatedProperties`.
                                if (isFieldValidToUpdatedProperties(entity, workFlowExecutionIOOptional, notificationDetail, updatedProperties, differingValues.get(key), bnd, isHTMLEnabled))
                                {
                                    appendDifferingValuesToUpdatedProperties(entity, workFlowExecutionIOOptional, notificationDetail, updatedProperties, differingValues.get(key), bnd, isHTMLEnabled);
                                }
                            }
                        }
                        String regEx = dollarVar.replaceAll("\\$\\{", "\\\\\\$\\\\\\{").replaceAll("\\}", "\\\\\\}");
                        notificationDetail.content = notificationDetail.content.replaceAll(regEx, updatedProperties.toString());
                    }
                }
                catch (Exception e){
                    WorkFlowRuleUtil.logSevereMessage(this,"Exception occurred while replacing differing values to notification content.");
                    e.printStackTrace();
                }
            }
        });
    }

    protected boolean isFieldValidToUpdatedProperties(Entity entity, Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional, NotificationActionDetail notificationDetail, StringBuilder updatedProperties, FieldDiff fieldDiff, SDResourceBundle bnd, boolean isHTMLEnabled) {
        return true;
    }

    /**
     * Appends one line for one changed field, skipping unknown fields, fields the validation hook
     * rejects and fields without a display name. Exceptions are logged per field, so one bad field
     * does not stop the rest. The method reads both beans from `entityDOHolder`, which must be
     * set.
     */
    protected void appendDifferingValuesToUpdatedProperties(Entity entity, Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional, NotificationActionDetail notificationDetail, StringBuilder updatedProperties, FieldDiff fieldDiff, SDResourceBundle bnd, boolean isHTMLEnabled)
    {
        try
        {
            Field field = null;
            if(fieldDiff.getUDFHolder() != null)
            {
                // User-defined field values are resolved through their holder field's dynamic
                // field; other fields are looked up by name.
                field = UDFValueHandler.getDynamicField(entity.getFieldByName(fieldDiff.getUDFHolder()), fieldDiff.getFieldOrColName());
            }
            else
            {
                field = entity.getFieldByName(fieldDiff.getFieldOrColName());
            }

            if(field != null && validateUpdatedField(entity, workFlowExecutionIOOptional, notificationDetail, updatedProperties, fieldDiff, field, bnd, isHTMLEnabled))
            {
                String displayName = field.getDisplay_name();

                if(displayName == null) {
                    return;
                }

                // Display names of non-dynamic fields are resource keys and are translated through
                // the bundle.
                if(!field.isDynamicField()) {
                    displayName = bnd.getString(displayName);
                }

                String fieldDisplayName = "<b>" + (isHTMLEnabled ? APIFrameworkUtil.encodeHTML(displayName) : displayName) + "</b>";

                // HTML fields, long strings and attachment references get only a "field updated"
                // line, without their values.
                if(field.isHtml())
                {
                    updatedProperties.append(bnd.getString("field.updated",new String[]{fieldDisplayName})).append("<br>");
                    return;
                }

                EntityBeanObject oldBean = (EntityBeanObject)this.entityDOHolder.getOldEntityObject();
                EntityBeanObject newBean = (EntityBeanObject) this.entityDOHolder.getNewEntityObject();

                if (!field.isCollection() && field.getFieldType() == FieldType.STRING) {
                    Object oldStrValue = oldBean.get(field);
                    Object newStrValue = newBean.get(field);
                    // Values are omitted when both are non-null and either is longer than 50
                    // characters. Example: an old value of 30 characters and a new one of 60 give
                    // only the "updated" line.
                    if (oldStrValue != null && newStrValue != null && (oldStrValue.toString().length() > 50 || newStrValue.toString().length() > 50)) {
                        updatedProperties.append(bnd.getString("field.updated", new String[]{fieldDisplayName})).append("<br>");
                        return;
                    }
                } else if(field.getRefEntity() != null && field.getRefEntity().getName().equals("attachment")) {
                    updatedProperties.append(bnd.getString("field.updated",new String[]{fieldDisplayName})).append("<br>");
                    return;
                }

                // A value absent from its bean is shown as the bundle's "none" text.
                String oldValue = "<b>" + (oldBean.has(field) ? getTransformedValueForMail(entity, field, oldBean.get(field), bnd, isHTMLEnabled) : bnd.getString("common.none")) + "</b>";
                String newValue = "<b>" + (newBean.has(field) ? getTransformedValueForMail(entity, field, newBean.get(field), bnd, isHTMLEnabled) : bnd.getString("common.none")) + "</b>";

                // A line is written only when the rendered old and new values differ, so changes
                // that render the same are left out.
                if(!oldValue.equals(newValue))
                {
                    oldValue = "<b>" + oldValue + "</b>";
                    newValue = "<b>" + newValue + "</b>";
                    updatedProperties.append(bnd.getString("field.changed.from.to",new String[]{fieldDisplayName,oldValue,newValue })).append("<br>");
                }
            }
        }
        catch (Exception e){
            WorkFlowRuleUtil.logSevereMessage(this,"Exception occurred while appending differing values to notification content for field : " + fieldDiff.getFieldOrColName());
            e.printStackTrace();
        }

    }

    /**
     * Turns a field value into display text. Null, `JSONObject.NULL`, empty values or a null field
     * become the bundle's "none" text, unencoded. Reference values use each object's "name", and
     * arrays are joined with ", ". Other values go through the entity transformer, and the result
     * is HTML-encoded when HTML is enabled. Example: a reference collection
     * [{"name":"A"},{"name":"B"}] gives "A, B" after each name is transformed.
     */
    protected String getTransformedValueForMail(Entity entity, Field field, Object value, SDResourceBundle bnd, boolean isHTMLEnabled) throws Exception
    {
        if (value == null || value == JSONObject.NULL || field == null || value.toString().isEmpty()) {
            value = bnd.getString("common.none");
        } else {
            if (field.getRefEntity() != null) {
                if (field.isCollection()) {
                    JSONArray valueArr = (JSONArray) value;
                    StringBuilder valueStrBuilder = new StringBuilder();
                    if (valueArr.length() > 0) {
                        for (int i = 0; i < valueArr.length(); i++) {
                            String valueStr = (String) ((JSONObject) valueArr.get(i))
                                    .opt("name");
                            valueStrBuilder.append(entity.getTransformer().getTransformedValueForMail(field, valueStr));
                            if (i < valueArr.length() - 1) {
                                valueStrBuilder.append(", ");
                            }
                        }
                    }
                    else {
                        valueStrBuilder.append(bnd.getString("common.none"));
                    }
                    value = valueStrBuilder.toString();
                }
                else {
                    value = (String) ((JSONObject) value).opt("name");
                    value = entity.getTransformer().getTransformedValueForMail(field, value);
                }
            }
            else if(field.isCollection()){
                JSONArray valueArr = (JSONArray)value;
                if(valueArr.length() > 0)
                {
                    // Only the first element's type is checked: a string first element means every
                    // element is cast to String, otherwise the whole array goes to the
                    // transformer.
                    if (valueArr.get(0) instanceof String)
                    {
                        StringBuilder valueStrBuilder = new StringBuilder();
                        for (int i = 0; i < valueArr.length(); i++)
                        {
                            valueStrBuilder.append((String) valueArr.get(i));
                            if (i < valueArr.length() - 1)
                            {
                                valueStrBuilder.append(", ");
                            }
                        }
                        value = valueStrBuilder.toString();
                    }
                    else
                    {
                        value = entity.getTransformer().getTransformedValueForMail(field,value);
                    }
                }
                else{
                    value = bnd.getString("common.none");
                }
            }
            else
            {
                value = entity.getTransformer().getTransformedValueForMail(field,value);
            }
            value = isHTMLEnabled ? APIFrameworkUtil.encodeHTML(value) : value;
        }

        return String.valueOf(value);
    }

    /**
     * Hook returning true here; subclasses can veto a field after it is resolved.
     */
    protected boolean validateUpdatedField(Entity entity, Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional, NotificationActionDetail notificationDetail, StringBuilder updatedProperties, FieldDiff fieldDiff, Field field, SDResourceBundle bnd, boolean isHTMLEnabled) throws Exception
	{

		return true;
	}

    /**
     * Handles each configured attachment token found in the content. The token is removed from the
     * content and "${" and "}" are stripped to get the field name. Attachments are then taken from
     * the bean's value when it is a non-empty array, otherwise from a list API call on the record.
     * Only attachments with a size and a non-empty path are added, and errors are logged per
     * token.
     */
    protected void handleEntityAttachments(NotificationActionDetail notificationActionDetail, EntityBeanObject newBean) {
        if(WorkFlowConfig.getEntityDefaultConf(module).isPresent())
        {
            JSONArray attachmentDollarVarArr = WorkFlowConfig.getEntityDefaultConf(module).get().getAttachmentDollarVariables();
            if(attachmentDollarVarArr != null)
            {
                for(int i=0 ; i<attachmentDollarVarArr.length() ; i++)
                {
                    try{
                        JSONObject dollarVarJSON = attachmentDollarVarArr.getJSONObject(i);
                        String dollarVar = dollarVarJSON.getString("name");
                        if(notificationActionDetail.content.contains(dollarVar))
                        {
                            String regEx = dollarVar.replaceAll("\\$\\{", "\\\\\\$\\\\\\{").replaceAll("\\}", "\\\\\\}");
                            // The token is removed before any lookup, so it disappears from the
                            // content even when no attachment is found.
                            notificationActionDetail.content = notificationActionDetail.content.replaceAll(regEx, "");
                            dollarVar = dollarVar.replaceAll("\\$\\{", "").replaceAll("\\}","");
                            Object val = newBean.opt(EntityFields.getFieldByName(Entity.getByName(module), dollarVar));
                            if(val != null && val instanceof JSONArray && !((JSONArray) val).isEmpty()) {
                                JSONArray attachmentsArr = (JSONArray) val;
                                for (int j = 0; j < attachmentsArr.length(); j++) {
                                    EntityBeanObject attachmentBean = (EntityBeanObject) attachmentsArr.get(j);
                                    attachmentBean.setPartialObject(true);
                                    String path = (String) attachmentBean.opt("path");
                                    if(attachmentBean.has("size"))
                                    {
                                        Long size = new Long(attachmentBean.getJSONObject("size").get("value").toString());
                                        if(!path.isEmpty()) {
                                            notificationActionDetail.addFileAttachment(path, size);
                                        }
                                    }
                                }
                            }
                            else {
                                String attachmentURL = getAttachmentURLForDollarVar(dollarVar);
                                InternalAPICallDetail.InternalAPICallResult attachmentAPIResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(attachmentURL).buildAndInvoke();
                                if (attachmentAPIResult.isAPICallSuccessfull()) {
                                    JSONObject[] attachmentOutputData = ((JSONObject[]) attachmentAPIResult.getOutputData());
                                    if (attachmentOutputData != null) {
                                        for (int j = 0; j < attachmentOutputData.length; j++) {
                                            EntityBeanObject attachmentBean = (EntityBeanObject) attachmentOutputData[j];
                                            attachmentBean.setPartialObject(true);
                                            String path = (String) attachmentBean.opt("path");
                                            if(attachmentBean.has("size"))
                                            {
                                                Long size = new Long(attachmentBean.getJSONObject("size").get("value").toString());
                                                if(!path.isEmpty()) {
                                                    notificationActionDetail.addFileAttachment(path, size);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        WorkFlowRuleUtil.logSevereMessage(this, "Exception occurred while handling attachments for notification");
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Example: entity path "requests", id 1001 and field "attachments" give
     * "requests/1001/attachments".
     */
    protected String getAttachmentURLForDollarVar(String dollarVar)
    {
        return Entity.getByName(module).getPath() + "/" + entityID +"/"+ dollarVar;
    }

	/**
	 * Carries one notification action's settings. Every setter refuses changes while the detail is
	 * read-only, list getters return unmodifiable views, and cloning goes through `toJSONObject`
	 * and back via reflection.
	 */
	public static class NotificationActionDetail extends AbstractActionDetail<NotificationActionDetail>
	{
		/**
		 * Id of the template looked up by `sendNotification`; its subject and content fill in when
		 * the detail lacks them.
		 */
		protected Long notificationTemplateID = null;
		protected WorkFlowConfig.NotificationModeType notificationMode = WorkFlowConfig.NotificationModeType.E_MAIL;
		/**
		 * True by default, so a configured action is queued when the scheduler runs; the script
		 * constructor turns it off.
		 */
		protected boolean executeInSchedule = true;

		protected List toUserList = new ArrayList();
		protected List ccUserList = new ArrayList();
		protected List toPlaceHolderList = new ArrayList();
		protected List ccPlaceHolderList = new ArrayList();
		protected List toOrgRolesList = new ArrayList();
		protected List ccOrgRolesList = new ArrayList();

		/**
		 * Attachment paths and sizes are parallel lists and must keep the same length and order.
		 */
		protected List fileAttachmentPaths = new ArrayList();
		protected List fileAttachmentSize = new ArrayList();

		protected String toAddress;
		protected String ccAddress;
		protected String subject;
		protected String content;
		protected String notificationDisplayType = null;
		protected boolean isPublicNotification = false;

		protected ExternalActionDispatcher.ExternalActionDetail externalActionPreHook;

		public NotificationActionDetail(String module, Class actionDispatcherClass)
		{
			super(module, WorkFlowConfig.ActionType.NOTIFICATION, actionDispatcherClass);
            this.isPreDBAction = false;
		}

		/**
		 * Sets the action id, name, entity name, mode and template id in one call.
		 */
		public NotificationActionDetail setNotificationDetails(Long actionID, String actionName, String notificationActionEntityName,  WorkFlowConfig.NotificationModeType notificationMode, Long notificationTemplateID)
		{
			this.checkAndThrowReadOnlyError();
			this.id = actionID;
			this.notificationTemplateID = notificationTemplateID;
			this.name = actionName;
			this.actionEntityName = notificationActionEntityName;
			this.notificationMode = notificationMode;
			return this;
		}

		public NotificationActionDetail setExecuteInSchedule(boolean executeInSchedule){
			this.checkAndThrowReadOnlyError();
			this.executeInSchedule = executeInSchedule;
			return this;
		}

		public NotificationActionDetail setIsPublicNotification(boolean isPublicNotification){
			this.checkAndThrowReadOnlyError();
			this.isPublicNotification= isPublicNotification;
			return this;
		}

		public NotificationActionDetail setNotificationDisplayType( String notificationType ){
			this.checkAndThrowReadOnlyError();
			this.notificationDisplayType= notificationType;
			return this;
		}

		public NotificationActionDetail setToAddress(String toAddress)
		{
			this.checkAndThrowReadOnlyError();
			this.toAddress = toAddress;
			return this;
		}

		public NotificationActionDetail setCCAddress(String ccAddress)
		{
			this.checkAndThrowReadOnlyError();
			this.ccAddress = ccAddress;
			return this;
		}

		public NotificationActionDetail setSubject(String subject)
		{
			this.checkAndThrowReadOnlyError();
			this.subject = subject;
			return this;
		}

		public NotificationActionDetail setContent(String content)
		{
			this.checkAndThrowReadOnlyError();
			this.content = content;
			return this;
		}

		public NotificationActionDetail setNotificationMode(WorkFlowConfig.NotificationModeType mode)
		{
			this.checkAndThrowReadOnlyError();
			this.notificationMode = mode;
			return this;
		}

		/**
		 * The given lists replace the current ones by reference and must be non-null, because the
		 * getters wrap them with `Collections.unmodifiableList`.
		 */
		public NotificationActionDetail setUserList(List toUserList, List ccUserList)
		{
			this.checkAndThrowReadOnlyError();
			this.toUserList = toUserList;
			this.ccUserList = ccUserList;
			return this;
		}

		public NotificationActionDetail setPlaceHolderList(List toPlaceHolderList, List ccPlaceHolderList)
		{
			this.checkAndThrowReadOnlyError();
			this.toPlaceHolderList = toPlaceHolderList;
			this.ccPlaceHolderList = ccPlaceHolderList;
			return this;
		}

		public NotificationActionDetail setOrgRolesList(List toOrgRolesList, List ccOrgRolesList)
		{
			this.checkAndThrowReadOnlyError();
			this.toOrgRolesList = toOrgRolesList;
			this.ccOrgRolesList = ccOrgRolesList;
			return this;
		}

		/**
		 * A null argument keeps the current list. Callers must pass lists of equal length so sizes
		 * stay aligned with paths.
		 */
		public NotificationActionDetail setFileAttachments(List<String> fileAttachmentPaths, List<Long> fileAttachmentSize)
		{
			this.checkAndThrowReadOnlyError();
			if (fileAttachmentPaths != null)
			{
				this.fileAttachmentPaths = fileAttachmentPaths;
			}
			if (fileAttachmentSize != null)
			{
				this.fileAttachmentSize = fileAttachmentSize;
			}
			return this;
		}

		/**
		 * Appends to both lists together, keeping the index alignment that
		 * `copyFileAttachmentsToTempDir` relies on.
		 */
		public NotificationActionDetail addFileAttachment(String fileAttachmentPath, Long fileAttachmentSize)
		{
			this.checkAndThrowReadOnlyError();
			this.fileAttachmentPaths.add(fileAttachmentPath);
			this.fileAttachmentSize.add(fileAttachmentSize);
			return this;
		}

		public NotificationActionDetail setExternalActionPreHook(ExternalActionDispatcher.ExternalActionDetail externalActionPreHook)
		{
			this.checkAndThrowReadOnlyError();
			this.externalActionPreHook = externalActionPreHook;
			return this;
		}

		/**
		 * Round-trips through JSON, so the copy shares no lists with this detail.
		 * `sendNotification` unmarks the copy before editing it.
		 */
		@Override
		public NotificationActionDetail clone()
		{
			return constructNotificationActionDetailFromJSON(toJSONObject(), this.actionDispatcherClass);
		}

		/**
		 * Reads "module" first, so a JSON without it throws before any field is set. It then walks
		 * the declared fields of this class and each superclass up to `Object`. Final fields and
		 * absent or null values are skipped, and each value is converted by the field's type.
		 * Conversion errors are logged per field and that field keeps its default.
		 */
		public static NotificationActionDetail constructNotificationActionDetailFromJSON(JSONObject notificationActionDetailJSON, Class actionDispatcherClass)
		{
			String module = notificationActionDetailJSON.getString("module");
			NotificationActionDetail newNotificationDetail = new NotificationActionDetail(module, actionDispatcherClass);
			Class objectClass = newNotificationDetail.getClass();

			do {
				for (java.lang.reflect.Field field : objectClass.getDeclaredFields()) {
					try {
						if (notificationActionDetailJSON.has(field.getName()) && !Modifier.isFinal(field.getModifiers()) && notificationActionDetailJSON.get(field.getName()) != null && !notificationActionDetailJSON.get(field.getName()).equals(JSONObject.NULL)) {

							Class fieldClass = field.getType();
							if (fieldClass.equals(JSONArray.class)) {
								field.set(newNotificationDetail, new JSONArray(notificationActionDetailJSON.get(field.getName())));
							} else if (fieldClass.equals(JSONObject.class)) {
								field.set(newNotificationDetail, new JSONObject(notificationActionDetailJSON.get(field.getName())));
							} else if (fieldClass.equals(List.class)) {
								Object val = notificationActionDetailJSON.get(field.getName());
								if (val instanceof JSONArray) {
									ArrayList tempArr = new ArrayList();
									for (int i = 0; i < ((JSONArray) val).length(); i++) {
										Object listval = ((JSONArray) val).get(i);
										String fieldName = field.getName();
										// The six recipient lists are parsed to `Long`. Example:
										// "toUserList": ["5","7"] becomes [5L, 7L]; other list
										// fields keep their JSON elements as they are.
										if (fieldName.equals("toUserList") || fieldName.equals("ccUserList") || fieldName.equals("toPlaceHolderList") || fieldName.equals("ccPlaceHolderList") || fieldName.equals("toOrgRolesList") || fieldName.equals("ccOrgRolesList")) {
											tempArr.add(new Long(listval.toString()));
										} else {
											tempArr.add(listval);
										}
									}
									field.set(newNotificationDetail, tempArr);
								}
							} else if (fieldClass.equals(WorkFlowConfig.NotificationModeType.class)) {
								field.set(newNotificationDetail, WorkFlowConfig.NotificationModeType.getValueForString(notificationActionDetailJSON.getString(field.getName())));
							} else if (fieldClass.equals(Long.class)) {
								field.set(newNotificationDetail, new Long(notificationActionDetailJSON.get(field.getName()).toString()));
							} else if (fieldClass.equals(Class.class)) {
								field.set(newNotificationDetail, Class.forName(notificationActionDetailJSON.get(field.getName()).toString()));
							} else if (fieldClass.equals(WorkFlowConfig.ActionType.class)) {
								field.set(newNotificationDetail, WorkFlowConfig.ActionType.getValueForString(notificationActionDetailJSON.get(field.getName()).toString()));
							} else if (fieldClass.equals(ExternalActionDispatcher.ExternalActionDetail.class)) {
								JSONObject externalActionDetailJSON = notificationActionDetailJSON.getJSONObject(field.getName());
								field.set(newNotificationDetail, ExternalActionDispatcher.ExternalActionDetail.getExternalActionDetailFromJSON(externalActionDetailJSON));
							} else {
								field.set(newNotificationDetail, notificationActionDetailJSON.get(field.getName()));
							}
						}
					} catch (IllegalAccessException | IllegalArgumentException | JSONException | ClassNotFoundException e) {
						WorkFlowRuleUtil.logMessage(NotificationActionDetail.class.getName(), Level.SEVERE, "Exception while converting JSON to NotificationActionDetail object");
						e.printStackTrace();
					}
				}
				objectClass = objectClass.getSuperclass();
			}
			while (!objectClass.equals(Object.class));

			return newNotificationDetail;
		}

		/**
		 * Sets the flag directly without the read-only check, so a locked detail can always be
		 * unlocked again.
		 */
		@Override
		public NotificationActionDetail markAsReadOnly(boolean readonly)
		{
			this.readOnly = readonly;
			return this;
		}

		public Long getNotificationTemplateID() {
			return this.notificationTemplateID;
		}

		/** Gives notification type - SMS or E-Mail **/
		public WorkFlowConfig.NotificationModeType getNotificationMode()
		{
			return this.notificationMode;
		}

		public boolean isExecuteInSchedule() {return this.executeInSchedule;}

		public String getSubject()
		{
			return this.subject;
		}

		public String getContent()
		{
			return this.content;
		}

		/**
		 * Returns a read-only view; callers that need to add entries copy it first, as
		 * `sendNotification` does for attachments.
		 */
		public List getToUserList()
		{
			return Collections.unmodifiableList(this.toUserList);
		}

		public List getCcUserList()
		{
			return Collections.unmodifiableList(this.ccUserList);
		}

		public List getToPlaceHolderList()
		{
			return Collections.unmodifiableList(this.toPlaceHolderList);
		}

		public List getCcPlaceHolderList()
		{
			return Collections.unmodifiableList(this.ccPlaceHolderList);
		}

		public List getToOrgRolesList()
		{
			return Collections.unmodifiableList(this.toOrgRolesList);
		}

		public List getCcOrgRolesList()
		{
			return Collections.unmodifiableList(this.ccOrgRolesList);
		}

		public List getFileAttachmentPaths()
		{
			return Collections.unmodifiableList(this.fileAttachmentPaths);
		}

		public List getFileAttachmentSize()
		{
			return Collections.unmodifiableList(this.fileAttachmentSize);
		}

		public String getToAddress()
		{
			return this.toAddress;
		}

		public String getCcAddress()
		{
			return this.ccAddress;
		}

		public ExternalActionDispatcher.ExternalActionDetail getExternalActionPreHook()
		{
			return this.externalActionPreHook;
		}

		/**
		 * Returns the stored action bean when an id is set and the GET succeeds. Otherwise it
		 * builds a bean from the in-memory lists, wrapping each element as {"id": value}. Example:
		 * toUserList [5, 7] gives [{"id":5},{"id":7}]. Exceptions are printed and the bean is
		 * returned as far as it was built, possibly null.
		 */
		public WFNotificationBean getActionAsJSONForExternalActionPreHook()
		{
			WFNotificationBean bean = null;

			try
            {
                Entity wfNotificationEntity = Entity.getByName("wfnotificationaction");
                if(this.id != null)
                {
                    InternalAPICallDetail.InternalAPICallResult apiResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(wfNotificationEntity, this.id).buildAndInvoke();

                    if(apiResult.isAPICallSuccessfull())
                    {
                        bean = (WFNotificationBean) apiResult.getOutputData();
                    }
                }

                if(bean == null)
                {
                    bean = (WFNotificationBean) EntityBeanObject.getNewBeanObject(wfNotificationEntity);

                    bean.setTOUsers((JSONArray) this.toUserList.stream().map(user -> new JSONObject().put("id", user)).collect(Collector.of(JSONArray::new,JSONArray::put,JSONArray::put)));
                    bean.setCCUsers((JSONArray) this.ccUserList.stream().map(user -> new JSONObject().put("id", user)).collect(Collector.of(JSONArray::new,JSONArray::put,JSONArray::put)));
                    bean.setTOPlaceholders((JSONArray) this.toPlaceHolderList.stream().map(user -> new JSONObject().put("id", user)).collect(Collector.of(JSONArray::new,JSONArray::put,JSONArray::put)));
                    bean.setCCPlaceholders((JSONArray) this.ccPlaceHolderList.stream().map(user -> new JSONObject().put("id", user)).collect(Collector.of(JSONArray::new,JSONArray::put,JSONArray::put)));
                    bean.setTOOrgRoles((JSONArray) this.toOrgRolesList.stream().map(user -> new JSONObject().put("id", user)).collect(Collector.of(JSONArray::new,JSONArray::put,JSONArray::put)));
                    bean.setCCOrgRoles((JSONArray) this.ccOrgRolesList.stream().map(user -> new JSONObject().put("id", user)).collect(Collector.of(JSONArray::new,JSONArray::put,JSONArray::put)));
                    bean.setNotificationTemplateID(this.notificationTemplateID);
                    bean.setNotificationMode(this.notificationMode.getAliasName());
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
			return bean;
		}
	}

	/**
	 * Replaces one token in the detail's subject and content in place. The parameters are the
	 * optional workflow context, the detail and the token text.
	 */
	@FunctionalInterface
    protected interface DollarReplacementFunction<T extends Optional<WorkFlowExecutionIO>, U extends NotificationActionDetail, R extends String> {
        void replaceAll(T p1, U p2, R p3);
    }
}
