/*
 * Runs a workflow action that makes a create, read, update or delete call on a module record
 * through the internal API, possibly in another portal, and can chain a dependent operation onto
 * the result. fireAction either queues the action for sequential execution or calls
 * executeSDPAction. executeSDPAction builds the request body through
 * constructInputJSONForOperation and setValueInEntityJSON, switches the thread's portal and user
 * if needed, and hands the call to SDPInvokeV3APIDispatcher. A successful result can feed a
 * dependent operation run by a second dispatcher. For top-level actions the result is also
 * recorded in the execution IO and in a row that links the parent and child records.
 * SDPInvokeActionDetail holds the configuration and converts itself to and from JSON through
 * reflection, which the sequential job input uses.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.internal_event.WorkFlowInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispatcher for SDP_ACTION workflow actions. Most methods are protected or public, so subclasses
 * can change how the input JSON is built or whether the API call runs.
 */
public class SDPActionDispatcher extends AbstractActionDispatcher {

	/**
	 * The same actionDetail given to the super constructor, cast once so the SDP-specific fields
	 * can be reached; any other detail type fails here with ClassCastException.
	 */
	private SDPInvokeActionDetail invokeActionDetail;

	/**
	 * Set only on dispatchers created for a dependent operation, pointing back at the dispatcher
	 * whose result they follow; null for a top-level action.
	 */
	protected SDPActionDispatcher parentActionDispatcher;

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(SDPActionDispatcher.class.getSimpleName());

	public SDPActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) throws Exception {

		super(workFlowExecutionIO, actionDetail);

		invokeActionDetail = (SDPInvokeActionDetail) actionDetail;

		// A factory class set on the action detail takes precedence over the one configured for
		// the workflow type.
		Class workFlowFactoryClass = (invokeActionDetail.getActionFactoryClass() != null)
				? invokeActionDetail.getActionFactoryClass()
				: workFlowExecutionIO.entityWorkFlowConfig.getWorkFlowFactory(workFlowType);

		if (workFlowFactoryClass == null) {
			return;
		}

	}

	@Override
	protected boolean executeSequentially() {
		return invokeActionDetail.getExecuteSequentiallyInSchedule();
	}

	@Override
	protected void fireAction(EntityDOHolder entityDOHolder) throws Exception {

		try {

			// When sequential execution is requested, nothing runs now. The serialized action goes
			// to the execution IO, if one is present, and the method returns without setting
			// actionResult.
			if (executeSequentially()) {
				WF_LOGGER.logFine("Executing the action sequentially");

				workFlowExecutionIO.ifPresent(w -> w.addToSequentialExecution(getActionJSONForSequentialJobInput()));

				return;

			}

			// The same class is used below to build the dependent-operation dispatcher; when it is
			// null, no action runs at all.
			Class<ActionDispatcher> actionDispatcherClass = invokeActionDetail.getActionDispatcherClass();
			if (actionDispatcherClass == null) {
				return;
			}

			actionResult = executeSDPAction(invokeActionDetail, entityDOHolder);

			// A dependent operation runs only after the main call succeeded, because its entity
			// data is the main call's result JSON.
			if (!actionResult.isActionFailed && invokeActionDetail.dependentOperation != null) {

				// Fills in the dependent's additional data and portal from this action where they
				// are unset; the same object is mutated and returned.
				SDPInvokeActionDetail dependentOperation = modifyDependentOperationDetail(
						invokeActionDetail.dependentOperation, invokeActionDetail);

				if (invokeActionDetail.dependentOperation.getPortalData() == null) {
					invokeActionDetail.dependentOperation.setPortalData(invokeActionDetail.portalData);

				}

				// The dependent runs through a new instance of the same dispatcher class sharing
				// this execution IO, and is linked back through parentActionDispatcher.
				ActionDispatcher actionDispatcher = actionDispatcherClass
						.getConstructor(WorkFlowExecutionIO.class, ActionDetail.class)
						.newInstance(workFlowExecutionIO.get(), dependentOperation);

				((SDPActionDispatcher) actionDispatcher).parentActionDispatcher = this;

				// The holder has no data object; it carries the main call's result JSON, typed by
				// the operation entity, as the dependent's entity data.
				EntityDOHolder newEntityDOHolder = new EntityDOHolder(Entity.getByName(invokeActionDetail.getOperationEntity()), null, actionResult.actionResultJSON);
				actionDispatcher.fire(newEntityDOHolder);

				// A failing dependent marks the whole action as failed, and its result is nested
				// under dependent_operation in additionalInfo.
				if (((AbstractActionDispatcher) actionDispatcher).actionResult.isActionFailed) {
					actionResult.isActionFailed = true;

				}

				actionResult.additionalInfo.put("dependent_operation", ((AbstractActionDispatcher) actionDispatcher).actionResult);
			}

			// Only top-level actions are recorded here; a dependent's result reaches callers
			// through its parent's additionalInfo.
			if (!invokeActionDetail.isDependentAction) {

				if ( workFlowExecutionIO.isPresent() ) {
					final Pair actionIOPair = Pair.of(invokeActionDetail, actionResult);
					// The result list is created on first use, and every top-level action appends
					// an (action detail, result) pair, whether it failed or not.
					if (workFlowExecutionIO.get().invokeSDPActionResultList.isPresent()) {
						workFlowExecutionIO.get().invokeSDPActionResultList.get().add(actionIOPair);
					} else {
						workFlowExecutionIO.get().invokeSDPActionResultList = Optional.of(new LinkedList<>());
						workFlowExecutionIO.get().invokeSDPActionResultList.get().add(actionIOPair);
					}
				}

				// On success a SDPActionInstanceDetails row links the triggering record in the
				// current portal to the returned record in the target portal. The result JSON must
				// carry a numeric id; otherwise getLong throws and the catch below records a
				// failure.
				if (!actionResult.isActionFailed) {

					Row row = new Row("SDPActionInstanceDetails");

					Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();

					row.set("PARENT_ENTITY", WorkFlowRuleUtil.getModuleId(entityDOHolder.getEntity().getName()));
					row.set("PARENT_ENTITY_ID", entityID);
					row.set("PARENT_ENTITY_PORTAL_ID", currentHelpdeskID);

					// The child module id is looked up while both the thread and the API context
					// point at the target portal. The finally restores the original portal even if
					// the lookup throws.
					try {
						MDHThreadLocal.setHelpdeskId(invokeActionDetail.portalData);
						APIContext.storeCurrentPortal(invokeActionDetail.portalData.toString());
						row.set("CHILD_ENTITY", WorkFlowRuleUtil.getModuleId(invokeActionDetail.operationEntity));
					} finally {
						MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
						APIContext.storeCurrentPortal(currentHelpdeskID.toString());
					}

					row.set("CHILD_ENTITY_ID", actionResult.actionResultJSON.getLong("id"));
					row.set("CHILD_ENTITY_PORTAL_ID", invokeActionDetail.portalData);
					row.set("OPERATION_TYPE", invokeActionDetail.entityOperation.getHttpMethod());
					row.set("CREATED_ON", System.currentTimeMillis());

					DataObject dataObj = DataAccessUtil.getInstance().constructDataObject();
					dataObj.addRow(row);

					// If this write throws, the catch below records an action failure even though
					// the API call has already run.
					MDHSettings.getInstance().addAllHelpdeskData(dataObj);

				}

			}

		} catch (WorkFlowException wfe) {
			// A WorkFlowException flagged to be thrown propagates after it is logged. Any other
			// exception only becomes a failure message, so the workflow continues.
			WF_LOGGER.logSevere("Exception occurred while executing SDP Action - "+invokeActionDetail, wfe);

			if ( wfe.hasExceptionToBeThrown() ) {
				throw wfe;
			}

			addActionFailure(wfe.getMessage());
		} catch (Exception e) {
			addActionFailure(e.getMessage());
			WF_LOGGER.logSevere("Exception occurred while executing SDP Action - "+invokeActionDetail, e);
		}
	}

	/**
	 * Makes the API call and returns a new ActionResult, leaving the actionResult field to the
	 * caller. The thread-local portal, user and skip-validation values and the request's
	 * workflow-context flag are saved first and restored in the finally, so a cross-portal call
	 * does not change the identity used by the rest of the request. Exceptions inside the try are
	 * logged and turned into a failed result with a generic message; exceptions from the setup
	 * before the try propagate.
	 */
	protected ActionResult executeSDPAction(SDPInvokeActionDetail invokeActionDetail,
			EntityDOHolder entityDOHolder) throws Exception {

		ActionResult actionResult = new ActionResult();

		// When an override of isAPIOperation returns false, the new, empty ActionResult is
		// returned as it is.
		if ( isAPIOperation(invokeActionDetail) ) {

			Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
			Long currentPortalUserID = MDHThreadLocal.getUserId();
			Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
			WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil
					.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());

			boolean oldTransientValue = workFlowTransientObject.isWorkflowContext();

			try {

				// The history JSON is built before the workflow-context flag is set, and is
				// attached to the internal event under WORKFLOW_HISTORY_JSON.
				JSONObject historyDescriptionJSON = ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(module).get()).constructWorkflowHistoryJSONForInternalEvent(workFlowExecutionIO.get(), actionDetail);
				// Marks the request as running inside a workflow for the length of the call; the
				// old value is put back in the finally.
				workFlowTransientObject.setIsWorkflowContext(true);

				// Switching happens only when a target portal is set and differs from the current
				// one. The call then runs as the target portal's first listed owner, with user
				// validation skipped.
				if (invokeActionDetail.portalData != null
						&& !MDHThreadLocal.getHelpdesk().equals(invokeActionDetail.portalData)) {

					Long portalOwnerID = (Long) MDHSettings.getInstance().getHelpdeskOwnerIds(invokeActionDetail.portalData)
							.get(0);

					MDHThreadLocal.setHelpdeskId(invokeActionDetail.portalData);
					MDHThreadLocal.setUserId(portalOwnerID);
					MDHThreadLocal.setUserSkipValidation(Boolean.TRUE);

					APIContext.storeCurrentPortal(invokeActionDetail.portalData.toString());

				}

				// Built after any portal switch, so field lookups and variable resolution during
				// construction see the target portal's thread context.
				JSONObject entityJSON = constructInputJSONForOperation(invokeActionDetail, entityDOHolder);

				if (invokeActionDetail.additionalData != null) {

					modifyJSONWithAdditionalData(entityJSON, invokeActionDetail, entityDOHolder);

				}

				// An existing WorkFlowInternalEvent is updated in place with the new bean and the
				// history. In any other case, including an event of another EntityInternalEvent
				// type, a new event for this record and workflow type is created for this call
				// only.
				Optional<EntityInternalEvent> workFlowInternalEvent = workFlowExecutionIO.get().entityInternalEvent;

				if (workFlowInternalEvent.isPresent()
						&& workFlowInternalEvent.get() instanceof WorkFlowInternalEvent) {

					((WorkFlowInternalEvent) workFlowInternalEvent.get())
							.setEntityBeanObject((EntityBeanObject) entityDOHolder.getNewEntityObject())
							.setInAdditionalData("WORKFLOW_HISTORY_JSON", historyDescriptionJSON);

				} else {

					workFlowInternalEvent = Optional
							.of(new WorkFlowInternalEvent(workFlowExecutionIO.get().entityID, module)
									.setWorkFlowType(workFlowType)
									.setEntityBeanObject((EntityBeanObject) entityDOHolder.getNewEntityObject())
									.setInAdditionalData("WORKFLOW_HISTORY_JSON", historyDescriptionJSON));

				}

				HashMap transMap = new HashMap();

				transMap = WorkFlowRuleUtil.setModuleTransientForSDPAction(transMap, invokeActionDetail);

				// The CRUD call runs as the system user with authorization checks still on,
				// carries the module transient map and the internal event, and asks for key
				// tracking. The casts only restore the CRUD builder type after each chained
				// setter.
				InternalAPICallDetail.InternalAPICallBuilder apiInputBuilder = ((InternalAPICallDetail.CRUDAPICallBuilder) ((InternalAPICallDetail.CRUDAPICallBuilder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder
						.getCRUDAPIBuilder().setAPIURL(invokeActionDetail.apiUrl)
						.setEntityOperation(invokeActionDetail.getEntityOperation()).setInputJSONObject(entityJSON)
						.setSkipAuthorization(false).setUserId(ServiceDeskUtil.getInstance().getSystemUser()))
						.setTransientObj(transMap))
						.setEntityInternalEvent(workFlowInternalEvent.orElse(null)))
						.setTrackKeys(true);

				SDPInvokeV3APIDispatcher apiDispatcher = new SDPInvokeV3APIDispatcher(workFlowExecutionIO.get(),
						apiInputBuilder);

				// For association-type custom modules, the call receives the workflow's bindings
				// holder instead of the triggering record's holder.
				SDModule sdModule = SDModuleUtil.getModuleDetails(invokeActionDetail.operationEntity);

				if (sdModule != null) {
					CustomModuleConstants.CustomEntityType type = sdModule.getCustomEntityType();
					if (CustomModuleConstants.CustomEntityType.ASSOCIATION == type) {
						entityDOHolder = workFlowExecutionIO.get().bindings;
					}
				}

				apiDispatcher.fire(entityDOHolder);

				// A failed API call gives a message built from its request, and a successful one
				// gives its output data, which fireAction later reads for the id and the dependent
				// operation. In both cases additionalInfo comes from the API dispatcher.
				if (!apiDispatcher.executedInternalAPICallResult.isAPICallSuccessfull()) {

					actionResult.isActionFailed = true;
					actionResult.actionResultMessage = WorkFlowRuleUtil.getMessageObjectForAPIFailure(
							apiDispatcher.executedInternalAPICallResult.getApiRequest(), invokeActionDetail);

				} else {

					actionResult.actionResultJSON = (JSONObject) apiDispatcher.executedInternalAPICallResult.getOutputData();

				}

				actionResult.additionalInfo = apiDispatcher.actionResult.additionalInfo;

			} catch (Exception e) {

				WF_LOGGER.logSevere("Error while executing sdp action for operation - "+invokeActionDetail.operationDisplayName, e);

				actionResult.isActionFailed = true;
				actionResult.actionResultMessage = "Error while executing SDP Action for operation: "+invokeActionDetail.operationDisplayName;

			} finally {

				// The portal is restored in both MDHThreadLocal and APIContext, because the switch
				// above changed both.
				MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
				MDHThreadLocal.setUserId(currentPortalUserID);
				MDHThreadLocal.setUserSkipValidation(skipUserValidation);
				workFlowTransientObject.setIsWorkflowContext(oldTransientValue);

				APIContext.storeCurrentPortal(currentHelpdeskID.toString());

			}

		}

		return actionResult;

	}

	/**
	 * Always true in this class, so executeSDPAction always makes the call; subclasses can
	 * override it to skip the call.
	 */
	protected boolean isAPIOperation(SDPInvokeActionDetail invokeActionDetail) {
		return true;
	}

	/**
	 * Applies each {name, value} entry of the input data to the bean in array order, one
	 * setValueInEntityJSON call per entry. An entry without a name or a value throws from
	 * getString or get and stops the whole construction.
	 */
	protected void constructEntityJsonForOperation(EntityBeanObject entityJSON,
			SDPInvokeActionDetail invokeActionDetail, EntityDOHolder entityDOHolder) throws Exception {

		JSONArray inputData = getInputDataForOperation(invokeActionDetail);
		int inputDataLen = inputData.length();

		for (int i = 0; i < inputDataLen; i++) {

			JSONObject fieldData = inputData.getJSONObject(i);

			String fieldName = fieldData.getString("name");
			Object valueToSet = fieldData.get("value");

			setValueInEntityJSON(fieldName, valueToSet, invokeActionDetail, entityDOHolder, entityJSON);

		}

	}

	/**
	 * Writes one value into finalEntityJSON at a dotted field path. The path is walked token by
	 * token against the operation entity. Each token before the last adds a container to a scratch
	 * bean: an object for group, UDF-holder, date or date-time fields, an array for collections, a
	 * referenced-entity bean for lookups, and a plain object when the field is unknown. The last
	 * token receives the resolved value. The scratch bean is merged only if the value did not
	 * resolve to empty.
	 */
	public void setValueInEntityJSON(String fieldName, Object valueToSet,
			SDPInvokeActionDetail invokeActionDetail, EntityDOHolder entityDOHolder, EntityBeanObject finalEntityJSON)
			throws Exception {

		Boolean skipField = Boolean.FALSE;

		// Example: technicians.name splits into [technicians, name]. The cumulative buffer then
		// looks up technicians and then technicians.name, so each lookup uses the full path from
		// the root.
		String[] tokens = fieldName.split("\\.");
		List<String> tokenList = Arrays.asList(tokens);

		StringBuilder tokenBuff = new StringBuilder();

		// A new bean of the target's type on each call means a skipped value leaves no partial
		// containers in finalEntityJSON.
		EntityBeanObject updateJSONForField = Entity.getByName(finalEntityJSON.getEntityOrRelationName()).getNewBeanObject();
		Object objectToUpdate = updateJSONForField;

		int tokenIndex = 0;
		int tokenLen = tokenList.size();

		Field prevField = null;
		Field currentField = null;

		do {

			String token = tokenList.get(tokenIndex);
			tokenBuff.append(token);

			// prevField keeps the parent token's field, which is needed when the last token writes
			// into an array of referenced beans.
			prevField = currentField;
			currentField = APIFrameworkUtil.getFieldForXPath(Entity.getByName(invokeActionDetail.operationEntity),
					tokenBuff.toString());

			if (tokenIndex < tokenList.size() - 1) {

				Object val = new JSONObject();

				if (currentField != null) {

					if (currentField.isGroupHolder() || currentField.isUDFFieldHolder() || ( currentField.getFieldType() == FieldType.DATETIME
							|| currentField.getFieldType() == FieldType.DATE ) ) {

						val = new JSONObject();

					} else if (currentField.isCollection()) {

						val = new JSONArray();

					} else if (currentField.getRefEntity() != null) {

						val = currentField.getRefEntity().getNewBeanObject();

					}

				}

				// A container is put under its token in an object parent, or appended to an array
				// parent, in which case the token name is not used.
				if (objectToUpdate instanceof JSONObject) {
					((JSONObject) objectToUpdate).put(token, val);
				} else if (objectToUpdate instanceof JSONArray) {
					((JSONArray) objectToUpdate).put(val);
				}

				if (val instanceof JSONObject || val instanceof JSONArray) {

					objectToUpdate = val;

				}

			} else {

				// A value wrapped as $(...) is first replaced through the operation entity's rule
				// util for the field at the end of the path; this requires the execution IO to be
				// present.
				if (valueToSet.toString().startsWith("$(") && valueToSet.toString().endsWith(")")
						&& workFlowExecutionIO.isPresent()
						&& WorkFlowRuleUtil.getInstance(invokeActionDetail.operationEntity).isPresent()) {

					valueToSet = ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(invokeActionDetail.operationEntity).get())
							.replaceDollarVarForFieldUpdate(workFlowExecutionIO.get(), currentField,
									valueToSet.toString());
				}

				// Values the util treats as longs for this field skip generic $ variable parsing.
				// Other values are resolved against the triggering record, the execution IO and
				// the source portal.
				boolean isValueLong = WorkFlowRuleUtil.isValueLong(currentField, valueToSet);
				if (!isValueLong) {
					valueToSet = WorkFlowRuleUtil.parseAndReplaceDollarVar(currentField, valueToSet,
							Entity.getByName(invokeActionDetail.operationEntity), entityDOHolder, workFlowExecutionIO,
							invokeActionDetail.sourcePortalData);
					// Example: a value that resolves to "" ends the walk with skipField set, so
					// nothing from this path reaches finalEntityJSON. Null, JSON null and an empty
					// array behave the same way.
					if (valueToSet == null || JSONObject.NULL.equals(valueToSet)
							|| new JSONArray().equals(valueToSet) || "".equals(valueToSet)) {
						skipField = Boolean.TRUE;
						break;
					}
				}

				// A long for a lookup, date or date-time field goes to
				// transformValueAndUpdateToJSON, which writes into the scratch bean itself, not
				// into objectToUpdate.
				if ( currentField != null && isValueLong && ( currentField.getRefEntity() != null || currentField.getFieldType() == FieldType.DATETIME
						|| currentField.getFieldType() == FieldType.DATE ) ) {

					WorkFlowRuleUtil.transformValueAndUpdateToJSON(Entity.getByName(updateJSONForField.getEntityOrRelationName()), updateJSONForField, valueToSet, currentField);

				} else if (objectToUpdate instanceof JSONObject) {

					// For a collection field under an object parent, the value's text is parsed as
					// a JSON array. A value such as [1,2] becomes an array, and text that is not
					// an array throws out of this method.
					if (valueToSet != null && currentField.isCollection()) {
						valueToSet = new JSONArray(valueToSet.toString());
					}

					((JSONObject) objectToUpdate).put(token, valueToSet);

				} else if (objectToUpdate instanceof JSONArray) {

					// Under an array parent, each element of the value becomes its own bean
					// holding the last token, built from the parent field's referenced entity when
					// there is one. Example: technicians.name with value ["a","b"] gives
					// technicians: [{name: a}, {name: b}]. A value that does not parse as an array
					// is logged and appended unchanged.
					JSONArray valueToSetArr = null;

					try {
						valueToSetArr = new JSONArray(valueToSet.toString());
					} catch (Exception e) {
						WF_LOGGER.logSevere("Exception occurred while configuring value in the entity JSON.", e);
					}

					if (valueToSetArr != null) {

						int valArrLen = valueToSetArr.length();
						for (int j = 0; j < valArrLen; j++) {

							JSONObject bean = new JSONObject();

							if (prevField != null && prevField.getRefEntity() != null) {
								bean = prevField.getRefEntity().getNewBeanObject();
							}

							bean.put(token, valueToSetArr.get(j));
							((JSONArray) objectToUpdate).put(bean);

						}

					} else {

						((JSONArray) objectToUpdate).put(valueToSet);

					}

				}
			}

			// The trailing dot keeps tokenBuff a full path for the next lookup.
			tokenIndex++;
			tokenBuff.append(".");

		} while (tokenIndex < tokenLen);

		if (!skipField) {
			finalEntityJSON.merge(updateJSONForField);
		}

	}

	/**
	 * Returns the request body bean, or null for a dependent action whose operation entity is not
	 * known by name. For a non-association custom module whose additional data holds an
	 * association_api_name entry, it also sets a dependent ADD operation on this dispatcher's
	 * action detail. fireAction checks dependentOperation only after executeSDPAction returns, so
	 * that dependent runs in the same fireAction call.
	 */
	protected JSONObject constructInputJSONForOperation(SDPInvokeActionDetail invokeActionDetail, EntityDOHolder entityDOHolder) throws Exception {

		JSONObject entityJSON = null;

		if ( !invokeActionDetail.isDependentAction || Entity.getByName(invokeActionDetail.operationEntity) != null ) {

			entityJSON = EntityBeanObject.getNewBeanObject(Entity.getByName(invokeActionDetail.operationEntity));

			constructEntityJsonForOperation((EntityBeanObject) entityJSON, invokeActionDetail, entityDOHolder);

		}

		SDModule sdModule = SDModuleUtil.getModuleDetails(invokeActionDetail.operationEntity);

		if ( sdModule != null ) {

			CustomModuleConstants.CustomEntityType type =  sdModule.getCustomEntityType();

			if ( type != null ) {

				if ( CustomModuleConstants.CustomEntityType.ASSOCIATION !=  type ) {

					if (invokeActionDetail.getAdditionalData() != null) {

						JSONArray additionalData = new JSONArray(invokeActionDetail.getAdditionalData());

						Optional<JSONObject> specificObject = extractAssociationObject(additionalData);

						if (specificObject.isPresent()) {

							constructDependentOperationForAssociation(specificObject.get());

						}

					}
				}
			}

		}

		WF_LOGGER.logFine("Input JSON Constructed for SDP Action - {0}", new Object[]{entityJSON});

		return entityJSON;

	}

	/**
	 * Does nothing in this class. executeSDPAction calls it after the input JSON is built and only
	 * when additionalData is set, so a subclass can adjust entityJSON from that data.
	 */
	public void modifyJSONWithAdditionalData(JSONObject entityJSON, SDPInvokeActionDetail invokeActionDetail,
			EntityDOHolder entityDOHolder) throws Exception {

	}

	/**
	 * Builds the dependent ADD call for an association entry {name, entity_id}. If the
	 * relationship treats that name as the source side, the input fills destination.id, otherwise
	 * source.id, with the value ${id}. The API URL is the module path plus /${id}/ plus the
	 * association name. The dependent runs in the source portal.
	 */
	public void constructDependentOperationForAssociation(JSONObject associationData) throws Exception {

		String association_api_name = associationData.getString("name");
		Long associationEntityID = associationData.getLong("entity_id");

		ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean(associationEntityID);

		JSONObject jsonObject = new JSONObject();

		if (AssociationUtil.getInstance().isSource(moduleRelationshipBean, association_api_name)) {
			jsonObject.put("name", "destination.id");
		} else {
			jsonObject.put("name", "source.id");
		}

		jsonObject.put("value", "${id}");

		JSONArray inputdata = new JSONArray();
		inputdata.put(jsonObject);

		// The association entity's name is resolved while APIContext points at the source portal;
		// the previous portal is put back right after.
		String prevHelpdeskID = APIContext.getCurrentPortal();
		APIContext.storeCurrentPortal(invokeActionDetail.getSourcePortalData().toString());

		SDPInvokeActionDetail dependentOperation = new SDPInvokeActionDetail(
				Entity.getById(associationEntityID).getName());
		dependentOperation.setInputData(inputdata.toString());
		dependentOperation.setOperationEntity(Entity.getById(associationEntityID).getName());

		APIContext.storeCurrentPortal(prevHelpdeskID);

		dependentOperation.setEntityOperation(EntityOperation.ADD.toString());
		dependentOperation.setApiUrl(
				Entity.getByName(invokeActionDetail.module).getPath() + "/${id}/" + association_api_name);
		dependentOperation.setPortalData(invokeActionDetail.getSourcePortalData());
		dependentOperation.setSourcePortalData(invokeActionDetail.getSourcePortalData());

		invokeActionDetail.setDependentOperation(dependentOperation);

	}

	/**
	 * Parses input_data again on every call, so each caller gets its own array.
	 */
	public JSONArray getInputDataForOperation(SDPInvokeActionDetail invokeActionDetail) {
		return new JSONArray(invokeActionDetail.input_data);
	}

	/**
	 * Packs the detail JSON, this dispatcher's concrete class name and the action type, plus the
	 * workflow operation info when present, as input for a later sequential job.
	 */
	@Override
	protected JSONObject getActionJSONForSequentialJobInput() {

		JSONObject actionJSON = new JSONObject();
		actionJSON.put("INVOKE_ACTION_JSON", invokeActionDetail.toJSONObject());
		actionJSON.put("invokeClass", this.getClass().getCanonicalName());
		actionJSON.put("ACTION_TYPE", invokeActionDetail.actionType.name());
		JSONObject additionalInfoJSON = new JSONObject();
		if (workFlowOperationInfo.isPresent()) {
			additionalInfoJSON.put("WORKFLOW_OPERATION_INFO", workFlowOperationInfo.get().toJSONObject(null, false));
		}
		actionJSON.put("ADDITIONAL_INFO_JSON", additionalInfoJSON);
		return actionJSON;

	}

	/**
	 * Configuration for one SDP action. The dispatcher reads its fields directly, and they are
	 * written to JSON through convertClassFieldToJSON and read back through
	 * createSDPActionFromJSON.
	 */
	public static class SDPInvokeActionDetail extends AbstractActionDetail<SDPInvokeActionDetail> {

		/**
		 * JSON array text of {name, value} entries; each value may contain $ variables.
		 */
		protected String input_data;
		protected String apiUrl = null;
		protected String operationEntity = null;
		protected String operation = null;
		protected String operationDisplayName = null;
		/**
		 * Portal the call runs in; when it differs from the current portal, executeSDPAction
		 * switches the thread context to it.
		 */
		protected Long portalData = null;
		/**
		 * Portal given to $ variable resolution and used by association dependents.
		 */
		protected Long sourcePortalData = null;
		protected String additionalData;
		/**
		 * Operation run after this one succeeds, with this one's result as its entity data.
		 */
		protected SDPInvokeActionDetail dependentOperation;
		/**
		 * True for a dependent operation. Its result is not recorded on its own, and its input
		 * JSON is skipped when its operation entity is unknown.
		 */
		protected boolean isDependentAction = false;
		protected String customVariableForResult = null;
		protected boolean storeResultInCV = false;
		protected EntityOperation entityOperation;

		public EntityOperation getEntityOperation() {
			return entityOperation;
		}

		/**
		 * Maps the lower-case names get, update and delete to their operations, and everything
		 * else, add included, to ADD. Matching is case-sensitive, so "GET" becomes ADD, and a null
		 * argument throws NullPointerException from the switch.
		 */
		public SDPInvokeActionDetail setEntityOperation(String entityOperation) {

			checkAndThrowReadOnlyError();

			EntityOperation operationToSet;

			switch (entityOperation) {
				case "get":
					operationToSet = EntityOperation.GET;
					break;
				case "update":
					operationToSet = EntityOperation.UPDATE;
					break;
				case "delete":
					operationToSet = EntityOperation.DELETE;
					break;
				default: // "add" and any other value
					operationToSet = EntityOperation.ADD;
					break;
			}

			this.entityOperation = operationToSet;
			return this;

		}

		public SDPInvokeActionDetail(String baseEntityName) {

			super(baseEntityName, WorkFlowConfig.ActionType.SDP_ACTION, SDPActionDispatcher.class);

		}

		public SDPInvokeActionDetail(String baseEntityName, Class actionDispatcherClass) {

			super(baseEntityName, WorkFlowConfig.ActionType.SDP_ACTION, actionDispatcherClass);

		}

		/**
		 * Among the setters here, only setInputData and setEntityOperation check this flag.
		 */
		@Override
		public SDPInvokeActionDetail markAsReadOnly(boolean readonly) {

			readOnly = readonly;

			return this;

		}

		/**
		 * Writes an EntityOperation by its enum name, which createSDPActionFromJSON reads back
		 * with valueOf, and writes a nested detail as its own JSON, recursively. Other field types
		 * go to the superclass. When a field cannot be accessed, the error is logged and the field
		 * is left out.
		 */
		@Override
		public void convertClassFieldToJSON(JSONObject outputJSON, Class objectClass, java.lang.reflect.Field field) {

			Class fieldType = field.getType();

			if (fieldType.equals(EntityOperation.class)) {

				try {

					EntityOperation fieldValue = (EntityOperation) field.get(this);
					outputJSON.put(field.getName(), fieldValue != null ? fieldValue.name() : null);

				} catch (IllegalAccessException e) {
					WF_LOGGER.logSevere("Error while accessing fetching the value of the field - ", e);
				}

			} else if (fieldType.equals(SDPInvokeActionDetail.class)) {

				try {

					SDPInvokeActionDetail fieldValue = (SDPInvokeActionDetail) field.get(this);
					outputJSON.put(field.getName(), fieldValue != null ? fieldValue.toJSONObject() : null);

				} catch (IllegalAccessException e) {
					WF_LOGGER.logSevere("Error while accessing fetching the value of the field - ", e);
				}

			} else {
				super.convertClassFieldToJSON(outputJSON, objectClass, field);
			}
		}

		public SDPInvokeActionDetail setInputData(String input_data) {

			checkAndThrowReadOnlyError();

			this.input_data = input_data;

			return this;

		}

		public SDPInvokeActionDetail setOperation(String operation) {

			this.operation = operation;
			return this;

		}

		public String getOperation() {

			return this.operation;

		}

		public SDPInvokeActionDetail setOperationDisplayName(String operationDisplayName) {

			this.operationDisplayName = operationDisplayName;
			return this;

		}

		public String getOperationDisplayName() {

			return this.operationDisplayName;

		}

		public SDPInvokeActionDetail setApiUrl(final String apiUrl) {

			this.apiUrl = apiUrl;

			return this;

		}

		public SDPInvokeActionDetail setAdditionalData(final String additionalData) {

			this.additionalData = additionalData;

			return this;

		}

		public String getAdditionalData() {

			return additionalData;

		}

		/**
		 * A null argument leaves the current portal unchanged, so this setter cannot clear it.
		 */
		public SDPInvokeActionDetail setPortalData(final Long portalData) {

			if ( portalData != null ) {
				this.portalData = portalData;
			}
			return this;
		}

		public Long getPortalData() {

			return this.portalData;
		}

		public SDPInvokeActionDetail setSourcePortalData(final Long sourcePortalData) {

			this.sourcePortalData = sourcePortalData;
			return this;
		}

		public Long getSourcePortalData() {

			return this.sourcePortalData;
		}

		public SDPInvokeActionDetail setDependentOperation(final SDPInvokeActionDetail dependentOperation) {

			this.dependentOperation = dependentOperation;
			return this;

		}

		public SDPInvokeActionDetail setIsDependentAction(final boolean isDependentAction) {

			this.isDependentAction = isDependentAction;
			return this;

		}

		public SDPInvokeActionDetail setOperationEntity(final String operationEntity) {

			this.operationEntity = operationEntity;

			return this;

		}

		public String getOperationEntity() {
			return operationEntity;

		}

		public SDPInvokeActionDetail setCustomVariableForResult(final String customVariableForResult){
			this.customVariableForResult = customVariableForResult;

			return this;
		}
		public SDPInvokeActionDetail setStoreResultInCV(boolean storeResultInCV){
			this.storeResultInCV = storeResultInCV;
			return this;
		}

		public boolean canStoreResultInCV(){
			return storeResultInCV;
		}

		/**
		 * Rebuilds a detail by walking the declared fields of its class and of every superclass up
		 * to Object. A field is set only when the JSON has a non-null value under its exact name
		 * and the field is not final; the value is converted by the field's declared type. A
		 * nested detail is rebuilt recursively with the same dispatcher class. A field that fails
		 * to convert is logged and keeps its default, and the remaining fields are still
		 * processed.
		 */
		public static SDPInvokeActionDetail createSDPActionFromJSON(JSONObject invokeActionDetailJSON, Class<?> actionDispatcher){

			WF_LOGGER.logFine("Creating SDP Action detail from JSON - {0}", new Object[]{invokeActionDetailJSON});

			// module is required; getString throws if it is missing, before any field is read.
			String module = invokeActionDetailJSON.getString("module");
			SDPInvokeActionDetail newInvokeActionDetails = new SDPInvokeActionDetail(module, actionDispatcher);
			Class objectClass = newInvokeActionDetails.getClass();

			while (!objectClass.equals(Object.class)) {

				for (java.lang.reflect.Field field : objectClass.getDeclaredFields()) {
					try {


						if (invokeActionDetailJSON.has(field.getName()) &&  !Modifier.isFinal(field.getModifiers()) && invokeActionDetailJSON.get(field.getName()) != null && !invokeActionDetailJSON.get(field.getName()).equals(JSONObject.NULL)) {

							Class fieldClass = field.getType();

							if (fieldClass.equals(JSONArray.class)) {

								field.set(newInvokeActionDetails, new JSONArray(invokeActionDetailJSON.get(field.getName())));

							} else if (fieldClass.equals(JSONObject.class)) {

								field.set(newInvokeActionDetails, new JSONObject(invokeActionDetailJSON.get(field.getName())));

							} else if (fieldClass.equals(List.class)) {

								Object val = invokeActionDetailJSON.get(field.getName());
								if (val instanceof JSONArray) {
									ArrayList tempArr = new ArrayList();
									int arrLen = ((JSONArray) val).length();
									for(int i =0;i<arrLen;i++){
										Object listval = ((JSONArray) val).get(i);
										tempArr.add(listval);
									}
									field.set(newInvokeActionDetails, tempArr);
								}

							} else if (fieldClass.equals(Map.class)) {

								Object val = invokeActionDetailJSON.get(field.getName());

								if (val instanceof JSONObject) {

									field.set(newInvokeActionDetails, ((JSONObject) val).toMap());

								}

							} else if (fieldClass.equals(Long.class)) {

								// Longs are built from the value's text, so a numeric string or a
								// whole number are both accepted.
								field.set(newInvokeActionDetails, new Long(invokeActionDetailJSON.get(field.getName()).toString()));

							} else if (fieldClass.equals(Class.class)) {

								field.set(newInvokeActionDetails, Class.forName(invokeActionDetailJSON.get(field.getName()).toString()));

							} else if ( fieldClass.equals(WorkFlowConfig.ActionType.class) ) {

								field.set(newInvokeActionDetails, WorkFlowConfig.ActionType.getValueForString(invokeActionDetailJSON.get(field.getName()).toString()));

							} else if (fieldClass.equals(EntityOperation.class)) {

								field.set(newInvokeActionDetails, EntityOperation.valueOf(invokeActionDetailJSON.get(field.getName()).toString()));

							} else if ( fieldClass.equals(SDPInvokeActionDetail.class) ) {

								field.set(newInvokeActionDetails, SDPInvokeActionDetail.createSDPActionFromJSON((JSONObject) invokeActionDetailJSON.get(field.getName()), actionDispatcher));

							} else {

								// Any other type takes the JSON value unchanged, so its runtime
								// type must match the field's type.
								field.set(newInvokeActionDetails, invokeActionDetailJSON.get(field.getName()));

							}

						}

					} catch (Exception e) {
						WF_LOGGER.logSevere("Exception while converting JSON to SDPActionDetails Object", e);
					}
				}

				objectClass = objectClass.getSuperclass();
			}

			return newInvokeActionDetails;

		}

	}

	/**
	 * Copies the parent's additional data and portal into the dependent only where the dependent
	 * has none, and returns the same mutated object.
	 */
	public static SDPInvokeActionDetail modifyDependentOperationDetail(SDPInvokeActionDetail dependentOperation, SDPInvokeActionDetail parentDetail) {

		if ( dependentOperation.getAdditionalData() == null ) {

			dependentOperation.setAdditionalData(parentDetail.additionalData);

		}

		if ( dependentOperation.getPortalData() == null ) {

			dependentOperation.setPortalData(parentDetail.portalData);

		}
		return dependentOperation;

	}

	/**
	 * Finds the first additionalData entry named association_api_name and parses its value string
	 * as a JSON object. Example: an entry whose value is the text {"name":"x","entity_id":5}
	 * yields that object. Entries that are not objects are ignored, no match gives an empty
	 * Optional, and a value that is not JSON object text throws.
	 */
	public static Optional<JSONObject> extractAssociationObject(JSONArray additionalData) {

		if (additionalData == null) {
			return Optional.empty();
		}

		return additionalData.toList().stream()
				.filter(obj -> obj instanceof Map)
				.map(obj -> new JSONObject((Map) obj))
				.filter(jsonObject -> "association_api_name".equals(jsonObject.optString("name")))
				.map(jsonObject -> {
					String valueString = jsonObject.optString("value");
					return new JSONObject(valueString);
				})
				.findFirst();
	}

}
