/*
 * Applies a workflow field-update action to an entity record, using either one complete JSON
 * object (such as a map returned by an external script) or a list of (field path, update config,
 * value) triples. fireAction picks the path, gathers every change into one accumulator bean, and
 * then either merges that bean into the in-memory entity (pre-DB) or sends it through an internal
 * update API call (post-DB). Validation steps borrow the shared APIRequest from APIContext: they
 * overwrite its user, policy, operation and input data and restore them in finally blocks.
 * FieldUpdateDetail carries the configuration, and its setters run the read-only check first.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as module, entityID, workFlowExecutionIO, actionResult and workFlowOperationInfo are
 * not declared here, so they come from the superclass hierarchy; workFlowExecutionIO is an
 * Optional in most methods but is read directly in the second constructor.
 */
public class FieldUpdateActionDispatcher extends AbstractActionDispatcher {

	/**
	 * The typed view of the action detail: the first constructor casts the given detail, and the
	 * script constructor builds its own detail and then assigns it to actionDetail as well.
	 */
	protected final FieldUpdateDetail fieldUpdateActionDetail;

	private static final WFLogger WF_LOGGER = WFLogger
			.getLogger(FieldUpdateActionDispatcher.class.getSimpleName());

	public FieldUpdateActionDispatcher(
			WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
		super(workFlowExecutionIO, actionDetail);
		// A ClassCastException is thrown here if the supplied detail is not a FieldUpdateDetail.
		this.fieldUpdateActionDetail = (FieldUpdateDetail) actionDetail;
	}
	
	/**
	 * Builds a detail from an external script's returned JSON by finding the object to apply under
	 * one of three keys, tried in order: the workflow's base entity name, the module name, then
	 * the singular JSON key derived from the entity's update URL. If no key matches,
	 * completeJSONToUpdate stays empty and the field list is empty, so fireAction later produces
	 * no change.
	 */
	public FieldUpdateActionDispatcher(
			WorkFlowExecutionIO workFlowExecutionIO, String baseEntityName,
			JSONObject externalScriptActionReturnedJSON) throws JSONException {
		// No detail is passed up because it does not exist yet; it is built below and assigned to
		// actionDetail as the final step.
		super(workFlowExecutionIO, null);		
		
		// The whole script JSON is logged at fine level before any key lookup.
		WF_LOGGER.logFine("Constructing field update action detail for external script json - {0}", new Object[]{externalScriptActionReturnedJSON});
		this.fieldUpdateActionDetail = new FieldUpdateDetail(baseEntityName,
				getClass());
		
		// Records whether this workflow run happens after the database write, which the detail's
		// pre-DB check depends on.
		fieldUpdateActionDetail.markAsPostDBAction(workFlowExecutionIO.invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB);
		
		// For example, with base entity name "request" and script output {"request": {...}}, the
		// inner object becomes the complete JSON to update.
		if (workFlowExecutionIO.baseEntityName != null && externalScriptActionReturnedJSON.has(workFlowExecutionIO.baseEntityName)) {
			fieldUpdateActionDetail.completeJSONToUpdate = Optional
					.of(externalScriptActionReturnedJSON.getJSONObject(workFlowExecutionIO.baseEntityName)); 
		} 
		else if (externalScriptActionReturnedJSON.has(module)) {
			fieldUpdateActionDetail.completeJSONToUpdate = Optional
					.of(externalScriptActionReturnedJSON.getJSONObject(module));
		} else {
			// Last fallback: builds the UPDATE URL for the current new entity object and resolves
			// the singular JSON key from its navigation info and first path token.
			String apiURL = WorkFlowRuleUtil.getAPIURLForEntity(Entity.getByName(module),
					(EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject(), WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.UPDATE, null);
			if (apiURL != null) {
				try {
					URIParseResult uriParseResult = EntityLocator.getURIParseResult(apiURL);
					String jsonApiKey = APIFrameworkUtil.getSingularName(uriParseResult.navigationInfo, Entity.getByName(module), uriParseResult.firstTokenInPath);
					
					if (jsonApiKey != null && externalScriptActionReturnedJSON.has(jsonApiKey)) {
						fieldUpdateActionDetail.completeJSONToUpdate = Optional.of(externalScriptActionReturnedJSON.getJSONObject(jsonApiKey));
					} else {
						// A missing key is only logged, so the action is still built and simply
						// has nothing to apply.
						WF_LOGGER.logWarning("ISSUE in configured script ##### : {0} key is not present in returning JSON from external action.", new Object[]{jsonApiKey});
					}
				} catch (Exception e) {
					// Any failure while parsing the URL or reading the key is logged and ignored,
					// and the constructor still completes.
					WF_LOGGER.logSevere("Exception occurred while constructing field update action details for external script \n", e);
				}				
			}
		}
		
		// Marks the detail as script-originated; invokeInternalAPICall uses this flag to decide
		// whether security validation is skipped.
		fieldUpdateActionDetail.isExternalAction = true;
		if (workFlowExecutionIO.invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB) {
			fieldUpdateActionDetail.markAsPostDBAction(true);
		}
		this.actionDetail = fieldUpdateActionDetail;
	}

	/**
	 * Skips delete operations, fills the accumulator from the complete JSON or from the field
	 * list, lets the modifyFinalJSON hook prune it, and applies it only if it holds at least one
	 * key.
	 */
	@Override
	protected void fireAction(EntityDOHolder entityDOHolder) throws Exception {
		
		// A record that is being deleted receives no field updates.
		if(workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().entityOperation == EntityOperation.DELETE) {
			return;
		}
		
		Entity entity = Entity.getByName(module);
		
		// Starts as an empty bean of the module's entity; both processing paths merge their
		// results into this one accumulator.
		EntityBeanObject finalEntityJSONToUpdate = entity.getNewBeanObject();

		WF_LOGGER.logFine("Field update action detail - {0}", new Object[]{fieldUpdateActionDetail});
		if (fieldUpdateActionDetail.completeJSONToUpdate.isPresent()) {
			// A false result means validation rejected the script JSON and a failure was already
			// recorded, so nothing is applied.
			if (! processCompleteJSONToUpdate(entityDOHolder, fieldUpdateActionDetail, entity, finalEntityJSONToUpdate)) {
				return;
			}
		} else {
			processFieldValueList(entityDOHolder, fieldUpdateActionDetail, entity, finalEntityJSONToUpdate);
		}
		
		// For post-DB runs driven by the field list, this lets subclasses strip fields that must
		// not be sent.
		modifyFinalJSON(entity, (EntityBeanObject) entityDOHolder.getNewEntityObject(), finalEntityJSONToUpdate);

		// An empty accumulator means every value matched what was already stored or was skipped,
		// so no merge and no API call happen.
		if (finalEntityJSONToUpdate.length() > 0) {
			// Pre-DB changes are merged into the holder's new entity object, which the pending
			// save then uses; post-DB changes need a separate update call.
			if (fieldUpdateActionDetail.isPreDBAction()) {
				((EntityBeanObject) entityDOHolder.getNewEntityObject()).merge(finalEntityJSONToUpdate);
			} else {
				invokeInternalAPICall(fieldUpdateActionDetail, entityDOHolder,
						finalEntityJSONToUpdate);
			}
		}
	}

	/**
	 * Returns true once the script JSON has been merged into the accumulator and false after
	 * recording a security or API validation failure. Pre-DB, the JSON goes through
	 * security-framework validation under its API key, is merged onto a clone of the current bean,
	 * and is run through the entity validator. Post-DB, the JSON is merged unchanged.
	 */
	protected boolean processCompleteJSONToUpdate(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail,
			Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate) throws Exception {
		
		// HTML-typed values are cleaned in place before either branch reads the JSON.
		sanitizeHTMLFieldsInCompleteJSON(entityOfUpdateField, fieldUpdateActionDetail.completeJSONToUpdate.get());
		if (fieldUpdateActionDetail.isPreDBAction()) {
			WF_LOGGER.logFine("processing return JSON");
			// The request's user, policy flags, operation and input data are saved here because
			// the steps below overwrite them; the finally block puts them back.
			APIRequest apiRequest = APIContext.getAPIRequest();
			Long userIDInAPIRequest = apiRequest.userId;
			Boolean skipBasicValidationInAPIRequest = apiRequest.requestPolicy.skipBasicValidation;
			Boolean skipAuthorizationInAPIRequest = apiRequest.requestPolicy.skipAuthorization;
			EntityMessages entityMessages = new EntityMessages();
			EntityOperation entityOperationVar = apiRequest.operation;
			InputData originalInputData = apiRequest.inputData;
			try {
				EntityBeanObject currentEntityBean = (EntityBeanObject) entityDOHolder.getNewEntityObject();
				JSONObject tempJSON = new JSONObject();
				String apiURL = WorkFlowRuleUtil.getAPIURLForEntity(entityOfUpdateField, currentEntityBean, WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.UPDATE, null);
				// Key selection: base entity name by default, the entity's own name when the
				// config asks for it, otherwise the singular name from the update URL if that
				// resolves. The request body is shaped like an update API payload.
				String jsonApiKey = workFlowExecutionIO.get().baseEntityName;
				if (workFlowExecutionIO.get().entityWorkFlowConfig.getUse_current_entity_name_as_key()) {
					jsonApiKey = entityOfUpdateField.getName();
				} else if (apiURL != null && !apiURL.trim().isEmpty()) {	
					URIParseResult uriParseResult = EntityLocator.getURIParseResult(apiURL);
					String tempKey = APIFrameworkUtil.getSingularName(uriParseResult.navigationInfo, entityOfUpdateField, uriParseResult.firstTokenInPath);
					if (tempKey != null) {
						jsonApiKey = tempKey;
					}
									
				}
				// For example, this gives {"request": {...script values...}} when the key is
				// "request".
				tempJSON.put(jsonApiKey, fieldUpdateActionDetail.completeJSONToUpdate.get());
				
				//calling security framework validation for return json 
				WF_LOGGER.logFine("Invoking security validation for return JSON");
				// A security template named in the workflow config takes priority; otherwise the
				// JSON key itself serves as the template name.
				if (workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().entityWorkFlowConfig.getApi_security_template_name() != null) {
					callSecurityFrameWorkValidation(workFlowExecutionIO.get().entityWorkFlowConfig.getApi_security_template_name(), tempJSON, apiURL, EntityOperation.UPDATE.getHttpMethod());
				} else {
					callSecurityFrameWorkValidation(jsonApiKey, tempJSON, apiURL, EntityOperation.UPDATE.getHttpMethod());
				}
				
				
				//calling existing validation framework
				EntityBeanObject newBeanForValidation = (EntityBeanObject) currentEntityBean.clone();
				// The clone keeps currentEntityBean as the old state for the validator. Key
				// tracking is on only during this merge, so getTrackedJSONKeys reports exactly the
				// keys the script supplied.
				newBeanForValidation.trackUserGivenJSONKeys(true);
				newBeanForValidation.merge(fieldUpdateActionDetail.completeJSONToUpdate.get());
				newBeanForValidation.trackUserGivenJSONKeys(false);
				List<String> userGivenFields = newBeanForValidation.getTrackedJSONKeys();	
				
				// The entity validator runs only when a WorkFlowRuleUtil instance exists for the
				// module; otherwise the merged clone is used after the security check alone.
				if(WorkFlowRuleUtil.getInstance(module).isPresent()) {
				
			

				// Validation runs as the workflow invoker, or as the system user when there is no
				// execution context, with basic validation forced on and authorization skipped.
				apiRequest.userId = workFlowExecutionIO.isPresent() ? workFlowExecutionIO.get().workFlowInvokerUserID : ServiceDeskUtil.getInstance().getSystemUser();
				apiRequest.requestPolicy.skipBasicValidation = false;
				apiRequest.requestPolicy.skipAuthorization = true; 
				apiRequest.operation=EntityOperation.UPDATE;
				// The transient flag tells downstream validators that this call comes from a
				// field-update action; the finally block resets it to empty.
				WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).validationForFieldUpdateAction = Optional.of(true);
				newBeanForValidation = validateAndPreProcessCompleteJSONToUpdate(entityDOHolder, fieldUpdateActionDetail, entityOfUpdateField, currentEntityBean,
						newBeanForValidation);
				}
				// The whole clone is merged, which is the current entity plus the script values as
				// preprocessed by validation, not only the keys the script supplied.
				finalEntityJSONToUpdate.merge(newBeanForValidation); 
				WF_LOGGER.logFine("Final entity json to update - {0}, User Given fields - {1}", new Object[]{finalEntityJSONToUpdate, userGivenFields});
				// The user-given keys are stored on the transient object of the request now in
				// APIContext, for later steps that read them.
				WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).setTrackedUserGivenFields(userGivenFields);
				return true;
			} catch (IAMSecurityException iamSe) {
				String retErrorMessage = null;
				try {
					retErrorMessage = SDPAPIUtil.getSecurityErrorResponse(iamSe).toString();
					WF_LOGGER.logSevere("IAMSecurityException occured while validating json. " + retErrorMessage 
							+ " Action detail : " + actionDetail + "\n", iamSe);
					addActionFailure(retErrorMessage);	
					return false;			
				} catch (Exception e) {
					WF_LOGGER.logSevere("Exception occurred while processing complete JSON to update\n", e);
					return false;
				}
			} catch (SDPAPIException sdpAPIex) {
				entityMessages.addFailure(sdpAPIex);
				JSONObject errorMessageJSON = entityMessages.getMessagesJSON(EntityOperation.UPDATE, false);
				WF_LOGGER.logSevere("SDPAPIException occured while validating json." + errorMessageJSON
						+ " Action detail : " + actionDetail + "\n", sdpAPIex);
				addActionFailure(errorMessageJSON.toString());
				return false;
			}
			finally {
				apiRequest.requestPolicy.skipBasicValidation = skipBasicValidationInAPIRequest;
				apiRequest.requestPolicy.skipAuthorization = skipAuthorizationInAPIRequest;
				apiRequest.userId = userIDInAPIRequest;
				apiRequest.operation = entityOperationVar;
				apiRequest.inputData = originalInputData;
				WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).validationForFieldUpdateAction = Optional.empty();
			}			
		} else {
			// Post-DB: the script JSON goes straight into the accumulator with no validation in
			// this method.
			finalEntityJSONToUpdate.merge(fieldUpdateActionDetail.completeJSONToUpdate.get());
		}
		return true;
	}

	/**
	 * Delegates to the internal API call dispatcher's static validation, kept in its own method so
	 * subclasses can replace it.
	 */
	protected void callSecurityFrameWorkValidation(String apiSecurityTemplateName, JSONObject tempJSON, String apiURL, String httpMethod) throws Exception {

		InternalAPICallActionDispatcher.doSecurityFrameWorkValidation(apiSecurityTemplateName,
				tempJSON, apiURL, httpMethod);
		
	}

	/**
	 * Makes the merged bean the request's input data for this entity and entityID, lets the
	 * optional flow builder react to the returned JSON, then validates and preprocesses the bean
	 * against the current one. The same bean instance is returned, possibly changed in place by
	 * those calls.
	 */
	protected EntityBeanObject validateAndPreProcessCompleteJSONToUpdate(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail,
			Entity entityOfUpdateField, EntityBeanObject currentEntityBean, EntityBeanObject newBeanForValidation) throws Exception {

		WF_LOGGER.logFine("Going to validate and pre-process complete json to update. New bean for validation - {0}", new Object[]{newBeanForValidation});
		APIContext.getAPIRequest().inputData = new InputData(newBeanForValidation, entityDOHolder.getEntity(), entityID, false);
		
		APIContext.getAPIRequest().inputData.setCurrentBeanObject(newBeanForValidation);
		
		// The flow-builder step is optional and runs only when a FlowBuilderUtil exists for the
		// module.
		if (FlowBuilderUtil.getInstance(module).isPresent()) {
			FlowBuilderUtil.getInstance(module).get().handleReturnJSONFieldUpdate(entityDOHolder, workFlowExecutionIO.get(),newBeanForValidation );
		}
		EntityValidatorUtil.getEntityValidatorInstance(entityOfUpdateField).validateAndPreProcess(currentEntityBean, newBeanForValidation);
		return newBeanForValidation;
	}

	/**
	 * Processes each (field, config, value) triple on its own: an exception affects only that
	 * field, which is recorded under FIELD_UPDATE_FAILURES, and the loop moves on to the next
	 * triple.
	 */
	protected void processFieldValueList(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField,
			EntityBeanObject finalEntityJSONToUpdate) {
		List<Triple<String, Object, Object>> fieldValueList = fieldUpdateActionDetail.getFieldValueList();
		WF_LOGGER.logFine("Processing field value list - {0}", new Object[]{fieldValueList});			

		if (fieldValueList.size() > 0) {
			for (Triple<String, Object, Object> fieldValueTriple : fieldValueList) {
				String fieldName = fieldValueTriple.getLeft();
				// The config may be a JSONObject or a JSON string, so it is re-parsed from
				// toString; a missing config or JSON null gives null.
				JSONObject updateConfig = (fieldValueTriple.getMiddle() != null && !JSONObject.NULL.equals(fieldValueTriple.getMiddle())) ? new JSONObject(fieldValueTriple.getMiddle().toString()) : null;
				Object valueToUpdate = fieldValueTriple.getRight();

				try {
					EntityDOHolder tempHolder = entityDOHolder;
					// Pre-DB, the current value is read from the accumulator once it holds changes
					// (otherwise from the new entity object), so a later triple for the same field
					// sees the earlier triple's result.
					if (fieldUpdateActionDetail.isPreDBAction) {
						JSONObject newJSON = finalEntityJSONToUpdate.isEmpty() ? (JSONObject) entityDOHolder.getNewEntityObject() : finalEntityJSONToUpdate;
						// The concrete holder class must expose a public (Entity, JSONObject,
						// JSONObject) constructor; null is passed as the old object.
						tempHolder = entityDOHolder.getClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(entityDOHolder.getEntity(), null, newJSON);
					} 
					Object currentValue = tempHolder.getValue(new Variable(fieldName));
					// Values are unwrapped from BaseType so that they can be compared directly
					// with the raw configured value.
					if (currentValue != null && currentValue instanceof BaseType) {
						currentValue = ((BaseType) currentValue).getValue();
					}

					// With overriding off, a field that already has a value (not JSON null, not
					// "", not an empty BaseType array) is kept, unless considerOverrideForField
					// exempts it (append or remove on multi-value fields).
					if (! fieldUpdateActionDetail.isOverride && considerOverrideForField(entityOfUpdateField, fieldName, updateConfig) && 
							(!JSONObject.NULL.equals(currentValue) && !currentValue.equals("") && !(currentValue instanceof BaseType [] && ((BaseType [])currentValue).length == 0))) {
						continue;
					}
					
					// Null is normalised to JSONObject.NULL so that the comparisons below and the
					// JSON puts see a single representation of "no value".
					if(valueToUpdate == null) {
						valueToUpdate = JSONObject.NULL;
					}
					
					// For example, current "High" and value "High", or both empty, produce no
					// update and no validation call.
					if (((currentValue == null || currentValue.equals(JSONObject.NULL)) && valueToUpdate.equals(JSONObject.NULL)) || (currentValue != null && currentValue.equals(valueToUpdate))) {
						continue; // Skip if the value is already same
					}
					
					constructAndUpdateJSONForField(entityDOHolder, fieldUpdateActionDetail, entityOfUpdateField, finalEntityJSONToUpdate, fieldName, valueToUpdate, updateConfig);
				}
				catch(Exception e) {
					// The failures map is created once per action and keyed by field path, e.g.
					// {"priority": {"value": ..., "reason": ...}}; a repeated field overwrites its
					// earlier entry.
					JSONObject failureFields = (JSONObject) actionResult.additionalInfo.get("FIELD_UPDATE_FAILURES");
					if (failureFields == null) {
						failureFields = new JSONObject();
						actionResult.additionalInfo.put("FIELD_UPDATE_FAILURES", failureFields);
					}
					JSONObject fieldUpdateFailureJSON = new JSONObject().put("value", valueToUpdate).put("reason", e.getMessage());
					failureFields.put(fieldName, fieldUpdateFailureJSON);
					
					// One generic failure message is added for each field that failed.
					addActionFailure("Field Update action failed for some fields.");
					
					String detail = actionDetail != null? actionDetail.toString(): "";
					if (e instanceof SDPAPIException) {
						// Error code 4001 is logged as invalid input, other API errors as
						// validation failures, and anything else at severe level with the stack
						// trace.
						if (((SDPAPIException)e).getErrorCode() == 4001) {
							WF_LOGGER.log("Invalid input exception occurred for field : {0}. Hence this field is not updated. {1}.", new Object[]{fieldName, getOngoingWorkflowInfo()});
						} else {
							WF_LOGGER.log("Validation failure for field : {0}. Message : {1}. {2}", new Object[]{fieldName, e.getMessage(), getOngoingWorkflowInfo()});
						}
					} else {
						WF_LOGGER.logSevere("Exception occured while updating field : " + fieldName + " action detail : " + detail + getOngoingWorkflowInfo() + "\n", e);
					}
					WF_LOGGER.logFine("Value : {0}", valueToUpdate);
				}
			}
		}
	}
	
	/**
	 * Turns a dotted field path into a single-field bean, e.g. "priority.name" with "High" becomes
	 * {"priority": {"name": "High"}}, with each container typed from the entity metadata. It
	 * resolves the value, returns early if the field cannot be found or nothing actually changes,
	 * optionally validates, and merges the result into the accumulator.
	 */
	protected void constructAndUpdateJSONForField(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail,
			Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate, String fieldName, Object valueToUpdate, JSONObject updateConfig) throws Exception {
			
		// The dot is escaped because split takes a regex; the resulting list always has at least
		// one element, so the do-while body runs at least once.
		String [] tokens= fieldName.split("\\."); //regex
		List<String> tokenList = Arrays.asList(tokens);

		EntityBeanObject updateJSONForField = entityOfUpdateField.getNewBeanObject();

		Object objectToUpdate = updateJSONForField;
		StringBuilder tokenBuff = new StringBuilder();
		int tokenIndex = 0;
		
		Field prevField = null, currentField = null;
		Field actualFieldForUpdate = null;
		
		do {
			String token = tokenList.get(tokenIndex);
			// tokenBuff builds the full path prefix ("a", then "a.b") so each field lookup
			// resolves from the entity root.
			tokenBuff.append(token);
			
			prevField = currentField;
			currentField = APIFrameworkUtil.getFieldForXPath(entityOfUpdateField, tokenBuff.toString());
			
			// Interior tokens create containers: group, UDF, date and datetime fields get an
			// object, collections an array, lookups a bean of the referenced entity, and unknown
			// fields a plain object.
			if (tokenIndex< tokenList.size() -1) {
				//Interior field
				Object val = new JSONObject();
				if (currentField != null) {
					if(currentField.isGroupHolder() || currentField.isUDFFieldHolder() || currentField.getFieldType() == FieldType.DATETIME || currentField.getFieldType() == FieldType.DATE) {
						val = new JSONObject();
					}
					else if (currentField.isCollection()) {
						val = new JSONArray();
					} 
					else if (currentField.getRefEntity() != null) {
						val = currentField.getRefEntity().getNewBeanObject();
					}
				}

				// Inside an array the container is appended rather than keyed, so the next token
				// writes into the new element.
				if (objectToUpdate instanceof JSONObject) {
					((JSONObject)objectToUpdate).put(token, val);
				} else if (objectToUpdate instanceof JSONArray) {
					((JSONArray)objectToUpdate).put(val);
				}

				// Descending into the new container means the final token is written at the
				// deepest level.
				if (val instanceof JSONObject || val instanceof JSONArray) {
					objectToUpdate = val;
				} 
			} else {
				//final field
				
				//For lookup and date fields the parent field is the one being updated
				if(prevField != null && (prevField.getRefEntity() != null || prevField.getFieldType() == FieldType.DATETIME || prevField.getFieldType() == FieldType.DATE)) {
					// For a path like "priority.name", the lookup or date field "priority" is the
					// field being updated, so value resolution and validation use the parent
					// rather than the last token.
					actualFieldForUpdate = prevField;
				}else {
					actualFieldForUpdate = currentField;
				}
				
				// An unresolvable path returns without touching the accumulator, so the field is
				// silently skipped apart from this warning.
				if( actualFieldForUpdate == null) {
					WF_LOGGER.logWarning("Unable to perform field update. Either {0} is not present or is not a valid field", new Object[]{fieldName});
					return;
				}
				
				//Resolving $(...) variables
				valueToUpdate=replaceDollarVariables(actualFieldForUpdate, valueToUpdate);
				
				//Skipping the field update if the valueToUpdate is ${old.fieldName}
				if (!(JSONObject.NULL.equals(valueToUpdate)) && ("${old." + actualFieldForUpdate.getName() + "}").equals(valueToUpdate.toString())) {
					// A value equal to "${old.<field name>}" after substitution means "keep the
					// old value", so nothing is merged.
					return;
				}
				
				//sanitizing html fields with values
				valueToUpdate = sanitizeHTMLFieldValue(currentField, valueToUpdate);
				
				// Applies multi-select operations and role-to-user resolution; a null result means
				// there is nothing to set.
				valueToUpdate = modifyValueToUpdate(finalEntityJSONToUpdate, entityDOHolder, actualFieldForUpdate, valueToUpdate, fieldName, updateConfig);
				
				// For example, a role entry that resolves to no users returns the current value,
				// which is null for an empty field and so stops the update here.
				if(valueToUpdate == null) {
					return;
				}

				// A long value for a lookup, date or datetime field is treated as an id or epoch
				// rather than the usual object form.
				boolean isValueLong = WorkFlowRuleUtil.isValueLong(currentField, valueToUpdate);

				// Such values are written by WorkFlowRuleUtil straight into updateJSONForField
				// instead of into the container built by the loop.
				if (currentField != null && isValueLong && (currentField.getRefEntity() != null || currentField.getFieldType() == FieldType.DATETIME || currentField.getFieldType() == FieldType.DATE)) {
					// For lookups and datetime fields, computed value contains epoch, which will
					// fail in validation.

					WorkFlowRuleUtil.transformValueAndUpdateToJSON(entityOfUpdateField, updateJSONForField, valueToUpdate, currentField);
				} else {
					// The sibling branches cover whether the parent container is an object or an
					// array.
					if(objectToUpdate instanceof JSONObject) {
						((JSONObject)objectToUpdate).put(token, valueToUpdate);
					} else if (objectToUpdate instanceof JSONArray){
						// Under a collection, a JSON array string expands into one bean per
						// element keyed by the token, e.g. "tags.name" with ["a","b"] gives
						// [{"name":"a"},{"name":"b"}]; a value that does not parse as an array is
						// appended as is.
						JSONArray objectToUpdateArr = (JSONArray) objectToUpdate;
						
						//Handling existing Multi-Select fields
						JSONArray valueToUpdateArr = null;
						try {
							valueToUpdateArr = new JSONArray(valueToUpdate.toString());
						}catch(Exception e) {
							//Ignore
						}
						
						if(valueToUpdateArr!=null) {
							for(int j=0;j<valueToUpdateArr.length();j++) {
								JSONObject bean = new JSONObject();
								if(prevField != null && prevField.getRefEntity()!=null) {
									bean = prevField.getRefEntity().getNewBeanObject();
								}
								
								bean.put(token, valueToUpdateArr.get(j));
								objectToUpdateArr.put(bean);
							}
						}
						else {
							objectToUpdateArr.put(valueToUpdate);
						}
					}
				}
			}
			// The trailing dot prepares tokenBuff for the next path prefix.
			tokenIndex++;
			tokenBuff.append("."); 
		} while(tokenIndex< tokenList.size());
		
		// Compares the field's current value with the value in the new single-field bean and
		// returns when they match; comparison errors are only logged, so the update continues.
		try {
			// The current value comes from the same source processFieldValueList used: the
			// accumulator when it is non-empty, else the new entity object.
			JSONObject currentJSON = finalEntityJSONToUpdate.isEmpty() ? (JSONObject) entityDOHolder.getNewEntityObject() : finalEntityJSONToUpdate;
			EntityDOHolder currentDOHolder = entityDOHolder.getClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(entityDOHolder.getEntity(), null, currentJSON);
			//Old value
			Object currentValue = currentDOHolder.getValue(new Variable(fieldName));
			if (currentValue != null && currentValue instanceof BaseType) {
				currentValue = ((BaseType) currentValue).getValue();
			}
			//new value
			EntityDOHolder updatedDOHolder = entityDOHolder.getClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(entityDOHolder.getEntity(), null, updateJSONForField);
			// Reading the same path from a holder over the single-field bean gives the value
			// exactly as it would be stored.
			Object newValue = updatedDOHolder.getValue(new Variable(fieldName));
			// The no-change check only applies when the new value resolves to a non-null BaseType
			// value; in every other case the update proceeds.
			if (newValue != null && newValue instanceof BaseType) {
				newValue = ((BaseType) newValue).getValue();
				if (newValue != null) {
					if ( ((currentValue == null || currentValue.equals(JSONObject.NULL)) && newValue.equals(JSONObject.NULL)) 
							|| (currentValue != null && currentValue.equals(newValue))) {
						return; //No actual change
					}
					
					// Objects and arrays are compared structurally through JSONUtil, because key
					// order or instance identity can differ even when the content is equal.
					if (currentValue != null) {
						if (newValue instanceof JSONObject && currentValue instanceof JSONObject && 
								JSONUtil.getInstance().jsonObjectEquals((JSONObject) currentValue, (JSONObject) newValue, null)) {
							return;
						}
						if (newValue instanceof JSONArray && currentValue instanceof JSONArray && 
								JSONUtil.getInstance().jsonArrayEquals((JSONArray) currentValue, (JSONArray) newValue)) {
							return;
						}
					}
				}
			}
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception occurred while comparing exiting and new values for field : " + fieldName + " value : " + valueToUpdate, e);
		}
		
		// Validation can be switched off per detail, in which case the raw single-field bean is
		// merged.
		if (!fieldUpdateActionDetail.skipInstanceValidation) {
			EntityBeanObject existingEntityBeanObject = getExistingEntityBeanObject(entityDOHolder, finalEntityJSONToUpdate);
			// Validation works on a clone, so the existing bean used as the old state keeps its
			// values.
			EntityBeanObject existingEntityBeanObjectClone=(EntityBeanObject)existingEntityBeanObject.clone();
			
			EntityBeanObject beanAfterValidation = validateAndPreProcessJSONForField(entityDOHolder, entityOfUpdateField, actualFieldForUpdate, updateJSONForField, finalEntityJSONToUpdate,
					existingEntityBeanObjectClone);
			// Pre-DB, the accumulator receives the whole validated clone, i.e. the existing bean
			// plus this change as preprocessed; post-DB, it receives only the raw single-field
			// bean.
			updateJSONForField = fieldUpdateActionDetail.isPreDBAction ? beanAfterValidation : updateJSONForField;
		}
		// Repeated calls build up one accumulator, so later fields merge on top of earlier ones.
		finalEntityJSONToUpdate.merge(updateJSONForField);
	}

	/**
	 * Merges the single-field bean into the clone with key tracking on, runs the entity validator
	 * with the existing bean as old state and the clone as new state, and returns the clone.
	 * Request state and the override marker are restored in finally, even when validation throws.
	 */
	protected EntityBeanObject validateAndPreProcessJSONForField(EntityDOHolder entityDOHolder, Entity entityOfUpdateField, Field field,
			EntityBeanObject updateJSONForField, EntityBeanObject finalEntityJSONToUpdate, EntityBeanObject existingEntityBeanObjectClone) throws Exception {

		APIRequest apiRequest = APIContext.getAPIRequest();

		Long userIDInAPIRequest = apiRequest.userId;
		boolean skipBasicValidationInAPIRequest = apiRequest.requestPolicy.skipBasicValidation;
		Boolean skipAuthorizationInAPIRequest = apiRequest.requestPolicy.skipAuthorization;
		EntityOperation entityOperationVar = apiRequest.operation;
		InputData inputDataInAPIRequest = apiRequest.inputData; 
		WorkFlowTransientObject workFlowTransientObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
		try {

			
			// A null field is rejected with error code 4001, which processFieldValueList logs as
			// invalid input.
			if(field==null) {
				throw new SDPAPIException(4001);
			}
			
			// Same context as the complete-JSON path: invoker or system user, basic validation on,
			// authorization skipped, UPDATE operation.
			apiRequest.userId = workFlowExecutionIO.isPresent() ? workFlowExecutionIO.get().workFlowInvokerUserID : ServiceDeskUtil.getInstance().getSystemUser();
			apiRequest.requestPolicy.skipBasicValidation = false;
			apiRequest.requestPolicy.skipAuthorization = true; 
			apiRequest.operation = EntityOperation.UPDATE;
			// The input data holds only the single-field bean, while setCurrentBeanObject below
			// points the validator at the fully merged clone.
			apiRequest.inputData = new InputData(updateJSONForField, apiRequest.entity, apiRequest.entityId,  true);

			// Only keys that come from the single-field bean are tracked; a null tracked list is
			// treated as empty.
			existingEntityBeanObjectClone.trackUserGivenJSONKeys(true);
			existingEntityBeanObjectClone.merge(updateJSONForField);
			existingEntityBeanObjectClone.trackUserGivenJSONKeys(false);		
			List<String> userGivenFields = new ArrayList<>();
			if (existingEntityBeanObjectClone.getTrackedJSONKeys() != null) {
				userGivenFields.addAll(existingEntityBeanObjectClone.getTrackedJSONKeys());
			}

			workFlowTransientObj.validationForFieldUpdateAction = Optional.of(true);

			if (workFlowOperationInfo.isPresent()) {
				// Validators can read the override setting on the most recent workflow operation
				// under "override_field_update_values"; the finally block removes it again.
				workFlowOperationInfo.get().getRecentWorkFlowOperation().addAdditionalOperationInfo("override_field_update_values", fieldUpdateActionDetail.isOverride);
			}
			// This is fetched again so the validator gets the entity as it was before this field
			// was merged in.
			EntityBeanObject existingEntityBeanObject = getExistingEntityBeanObject(entityDOHolder, finalEntityJSONToUpdate);
			apiRequest.inputData.setCurrentBeanObject(existingEntityBeanObjectClone);
			EntityValidatorUtil.getEntityValidatorInstance(entityOfUpdateField).validateAndPreProcess(existingEntityBeanObject, existingEntityBeanObjectClone);
			workFlowTransientObj.setTrackedUserGivenFields(userGivenFields); 
			

			return existingEntityBeanObjectClone;
		} finally {
			apiRequest.userId = userIDInAPIRequest;
			apiRequest.requestPolicy.skipBasicValidation = skipBasicValidationInAPIRequest;
			apiRequest.requestPolicy.skipAuthorization = skipAuthorizationInAPIRequest;
			apiRequest.operation = entityOperationVar;
			workFlowTransientObj.validationForFieldUpdateAction = Optional.empty();
			if (workFlowOperationInfo.isPresent()) {
				workFlowOperationInfo.get().getRecentWorkFlowOperation().getAdditionalOperationInfo().remove("override_field_update_values");
			}
			apiRequest.inputData = inputDataInAPIRequest;
		}
	}

	/**
	 * Picks the bean that stands for the entity's state before the next change. Pre-DB with
	 * changes: the accumulator itself, which already holds the full validated bean. Post-DB with
	 * changes: the holder's new entity object after merging the changes into it. No changes: the
	 * holder's new entity object.
	 */
	private EntityBeanObject getExistingEntityBeanObject(EntityDOHolder entityDOHolder, EntityBeanObject finalEntityJSONToUpdate)
			throws SDPAPIException {
		if (finalEntityJSONToUpdate.length() > 0 && fieldUpdateActionDetail.isPreDBAction()) {
			return finalEntityJSONToUpdate;
		} else if (finalEntityJSONToUpdate.length() > 0) {
			EntityBeanObject ebo = ((EntityBeanObject) entityDOHolder.getNewEntityObject());
			ebo.merge(finalEntityJSONToUpdate);
			return ebo;
		} else {
			return (EntityBeanObject) entityDOHolder.getNewEntityObject();
		}
	}
	
	/**
	 * Pruning runs only for post-DB updates built from the field list; script JSON and pre-DB
	 * changes reach the caller untouched.
	 */
	protected void modifyFinalJSON(Entity entity, EntityBeanObject currentEntityBean,
			EntityBeanObject finalEntityJSONToUpdate) throws Exception {
		boolean isPostDBAction = false;
		if(workFlowExecutionIO.isPresent()) {
			isPostDBAction = WorkFlowConfig.WorkFlowInvocationType.POST_DB.equals(workFlowExecutionIO.get().invocationType);
		}

		if (isPostDBAction && fieldUpdateActionDetail.completeJSONToUpdate.isEmpty()) {
			removeInvalidFields(finalEntityJSONToUpdate, currentEntityBean);
		}
	}

	/**
	 * Empty in this class; subclasses override it to remove fields from the bean before the
	 * internal update call.
	 */
	protected void removeInvalidFields(EntityBeanObject entityBeanToUpdate, EntityBeanObject currentEntityBean) {
		//Hook for subclasses
	}

	/**
	 * Sends the accumulator as an update payload keyed by the entity name, e.g. {"request":
	 * {...}}, to the record identified by entityID. With an execution context, the call runs as an
	 * InternalAPICallActionDispatcher and its output is merged back into the holder; without one,
	 * the builder is invoked directly.
	 */
	protected void invokeInternalAPICall(FieldUpdateDetail fieldUpdateActionDetail, EntityDOHolder entityDOHolder,
			JSONObject finalEntityJSONToUpdate) throws Exception {
		WF_LOGGER.log("Invoking internal API Call for Field Update");
		Entity entity = Entity.getByName(module);

		JSONObject inputData = new JSONObject();
		inputData.put(entity.getName(), finalEntityJSONToUpdate);
		
		String apiURL = WorkFlowRuleUtil.getAPIURLForEntity(entity, (EntityBeanObject) entityDOHolder.getNewEntityObject(), WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.UPDATE, null);
		// No URL means no call and no recorded failure.
		if(apiURL!=null) {
			NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(apiURL);
			
			// The call tracks keys, runs as the workflow invoker or system user, and skips
			// security validation except for external script actions.
			InternalAPICallDetail.InternalAPICallBuilder apiCallBuilder = ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(entity, entityID, inputData)
					                       		.setAPIURL(apiURL).setNavInfo(navInfo) 
					                       		.setTrackKeys(true)
					                       		.setSkipSecurityValidation(!fieldUpdateActionDetail.isExternalAction)) //security validation runs only for external script actions
					                            .setUserId(workFlowExecutionIO.isPresent() ? workFlowExecutionIO.get().workFlowInvokerUserID : ServiceDeskUtil.getInstance().getSystemUser());

			EntityInternalEvent internalEvent = getEntityInternalEventForInternalUpdate();
			if(internalEvent != null) {
				apiCallBuilder.setEntityInternalEvent(internalEvent);
			}

			// modifyAPICallBuilder is a hook point that subclasses can override to adjust the
			// builder before the call.
			apiCallBuilder = modifyAPICallBuilder(apiCallBuilder);

			InternalAPICallDetail.InternalAPICallResult result = null;
			if(workFlowExecutionIO.isPresent()) {
				InternalAPICallActionDispatcher action = new InternalAPICallActionDispatcher(workFlowExecutionIO.get(), apiCallBuilder);
				action.fire(entityDOHolder);

				result = action.executedInternalAPICallResult;

				// Merging the API output keeps the holder in step with what was saved, for any
				// later action in the same run.
				EntityBeanObject updatedBean = (EntityBeanObject) result.getOutputData(); 
				((EntityBeanObject) entityDOHolder.getNewEntityObject()).merge(updatedBean);
			}else {
				apiCallBuilder.buildAndInvoke();
				result = apiCallBuilder.apiDetail.getAPIResult();
			}
			// A null result counts as success here; a failed call records the update result JSON
			// as both message and detail.
			if (result != null && ! result.isAPICallSuccessfull()) {
				addActionFailure(result.getApiResult().er.getResultJSON(EntityOperation.UPDATE).toString(), 
						result.getApiResult().er.getResultJSON(EntityOperation.UPDATE), null);
			} else {
				WF_LOGGER.log("Internal API Call for Field Update is successful.");
			}
		}
	}

	/**
	 * Reuses the builder's transient map, or creates one, and makes sure its workflow transient
	 * object is flagged as invoked from a post-DB workflow before the map is set back on the
	 * builder.
	 */
	protected InternalAPICallDetail.InternalAPICallBuilder modifyAPICallBuilder(InternalAPICallDetail.InternalAPICallBuilder apiCallBuilder) {
		HashMap transientObj = apiCallBuilder.apiDetail.getTransientObj()==null ? new HashMap<>(): apiCallBuilder.apiDetail.getTransientObj() ;
		WorkFlowTransientObject  workFlowTransientObject = transientObj.containsKey("WORKFLOW_TRANSIENT_OBJECT") ? (WorkFlowTransientObject) transientObj.get("WORKFLOW_TRANSIENT_OBJECT") : new WorkFlowTransientObject();
		workFlowTransientObject.setInvokedFromPostDBWorkFlow(true);
		transientObj.put("WORKFLOW_TRANSIENT_OBJECT", workFlowTransientObject);
		apiCallBuilder.setTransientObj(transientObj);
		return apiCallBuilder;
	}

	/**
	 * Only string forms "$(...)" are replaced, and only when there is an execution context and a
	 * WorkFlowRuleUtil for the module; any other value is returned unchanged.
	 */
	protected Object replaceDollarVariables(Field field, Object valueToUpdate) throws Exception{
		if (valueToUpdate.toString().startsWith("$(") && valueToUpdate.toString().endsWith(")") && workFlowExecutionIO.isPresent() && WorkFlowRuleUtil.getInstance(module).isPresent()) {
		    valueToUpdate = WorkFlowRuleUtil.getInstance(module).get().replaceDollarVarForFieldUpdate(workFlowExecutionIO.get(), field, valueToUpdate.toString());
		}
		return valueToUpdate;
	}

	protected Object modifyValueToUpdate(EntityBeanObject finalEntityJSONToUpdate, EntityDOHolder entityDOHolder, Field field, Object valueToUpdate, String fieldName, JSONObject updateConfig) throws Exception  {
		// When the accumulator is in use but lacks this field, the field's value from the new
		// entity object is copied into it, so the accumulator itself gains that key as a side
		// effect.
		EntityBeanObject newEntityBeanObject = (EntityBeanObject) entityDOHolder.getNewEntityObject();
		EntityBeanObject currentJSON = finalEntityJSONToUpdate.isEmpty() ? newEntityBeanObject : finalEntityJSONToUpdate;
		if(!currentJSON.has(field) && newEntityBeanObject.has(field)) {
			currentJSON.put(field, newEntityBeanObject.get(field));
		}
		EntityDOHolder currentDOHolder = entityDOHolder.getClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(entityDOHolder.getEntity(), null, currentJSON);
		Object currentValue = currentDOHolder.getValue(new Variable(fieldName));
		// JSONObject.NULL.equals also returns true for Java null, so both a missing config and a
		// JSON-null config become null here.
		updateConfig = !JSONObject.NULL.equals(updateConfig) ? new JSONObject(updateConfig.toString()) : null;

		// Collections and JSON-array fields go through the operation-aware merge; all other fields
		// only get role resolution.
		if (field != null && (field.isCollection() || field.getFieldType() == FieldType.JSONARRAY)) {
			valueToUpdate = updateMultiSelectFieldValue(field, currentValue, valueToUpdate, updateConfig, currentDOHolder, finalEntityJSONToUpdate);
		} else {
			valueToUpdate = updateFieldValue(field, currentValue, valueToUpdate, currentDOHolder,finalEntityJSONToUpdate);
		}
		
		return valueToUpdate;
	}

	/**
	 * Reduces the current value to an array of comparison keys, then applies the configured
	 * operation. Example with current [1,2] and value [2,3]: APPEND_VALUE gives [1,2,3],
	 * REMOVE_VALUE gives [1], and SET_VALUE or no operation gives [2,3]. REMOVE_ALL gives []
	 * regardless of the value.
	 */
	protected Object updateMultiSelectFieldValue(Field field, Object currentValue, Object valueToUpdate, JSONObject updateConfig, EntityDOHolder currentDOHolder, EntityBeanObject finalEntityJsonToUpdate) {
		JSONArray currentValueArray = null;
		Object operation = (updateConfig != null && updateConfig.has("operation")) ? updateConfig.opt("operation") : null;

		String comparisonField = getComparisionKey(field);
		
		WorkFlowConfig.FieldUpdateConfigType fieldUpdateConfigType = operation != null ? WorkFlowConfig.FieldUpdateConfigType.getValueForString(operation.toString()) : null;
		
		WF_LOGGER.logFine("Field update config type - {0}, current value - {1}", new Object[]{fieldUpdateConfigType, currentValue});

		// A bracketed string form means an array BaseType holding BaseType[]; for lookups only the
		// comparison key (the id) of each element is kept.
		if (currentValue != null && currentValue.toString().startsWith("[") && currentValue.toString().endsWith("]")) {
			if (field.getRefEntity() != null) {
				currentValueArray = WorkFlowRuleUtil.getFieldArrayFromValue((BaseType[]) ((BaseType) currentValue).getValue(), comparisonField);
			} else {
				currentValueArray = WorkFlowRuleUtil.getArrayFromValue((BaseType[]) ((BaseType) currentValue).getValue());
			}
		} else if (currentValue != null && ! "null".equals(currentValue.toString())) {
			// A single current value becomes a one-element array; a lookup object without the
			// comparison key leaves the array null, so nothing can be appended to or removed from
			// it.
			if (field.getRefEntity() != null) {
				JSONObject currentObj = (JSONObject) ((BaseType) currentValue).getValue();
				if (currentObj.has(comparisonField)) {
					currentValueArray = new JSONArray().put(currentObj.get(comparisonField));
				}
			} else {
				currentValueArray = new JSONArray().put(((BaseType) currentValue).getValue());
			}
		} else {
			currentValueArray = new JSONArray();
		}

		int currentValueArrayLen = currentValueArray != null ? currentValueArray.length() : 0;
		if (fieldUpdateConfigType == WorkFlowConfig.FieldUpdateConfigType.REMOVE_ALL || (currentValueArrayLen == 0 && fieldUpdateConfigType == WorkFlowConfig.FieldUpdateConfigType.REMOVE_VALUE)) {
			return new JSONArray();
		} else {
			// A JSON-null value means no entries; any other value must parse as a JSON array, and
			// a parse error propagates up to processFieldValueList's failure handling.
			valueToUpdate = JSONObject.NULL.equals(valueToUpdate) ? new JSONArray() : new JSONArray(valueToUpdate.toString());
			JSONArray modifiedNewValArray = new JSONArray();
			int valueLen = ((JSONArray) valueToUpdate).length();
			for (int i = 0; i < valueLen; i++) {
				Object newValue = ((JSONArray) valueToUpdate).get(i);
				// Each entry goes through role resolution with no current value, so a role with no
				// users becomes null and is dropped.
				newValue = updateFieldValue(field, null, newValue, currentDOHolder, finalEntityJsonToUpdate);
				if (newValue != null) {
				modifiedNewValArray.put(newValue);
				if (fieldUpdateConfigType != WorkFlowConfig.FieldUpdateConfigType.SET_VALUE) {
					int j, currentValLen = (currentValueArray != null ? currentValueArray.length() : 0);
					for (j = 0; j < currentValLen; j++) {
						Object currVal = currentValueArray.get(j);
						boolean isSameValue;
						
						// Non-lookup fields compare object entries by their diff on the field's
						// own key and plain values with equals.
						if (field.getRefEntity() == null && comparisonField != null) {
							if (currVal instanceof JSONObject) {
								JSONObject diff = JSONUtil.getInstance().findDiffJSONObject((JSONObject)currVal, (JSONObject)newValue, comparisonField, new LinkedList<Object>());
								isSameValue = diff.isEmpty();
							} else {
								isSameValue = currVal.equals(newValue);
							}
						} else {
							// For lookups the new entry is reduced to its id before a string
							// comparison, so the reduced id is what APPEND_VALUE stores.
							if (comparisonField != null) {
								try {
									newValue = new JSONObject(newValue.toString()).get(comparisonField);
								} catch (Exception e) {
									//Ignore
								}
							}
							isSameValue = currVal.toString().equals(newValue.toString());
						}
						
						if (isSameValue) { 
							break;
						}
					}
					// When the search reached the end (j equals the length), the value was not
					// found; APPEND_VALUE adds it, while REMOVE_VALUE removes the first match
					// found.
					if (currentValueArray != null && j == currentValLen && fieldUpdateConfigType == WorkFlowConfig.FieldUpdateConfigType.APPEND_VALUE) {
						if (field.getRefEntity() != null && newValue instanceof JSONObject) {
							try {
								newValue = new JSONObject(newValue.toString()).get(comparisonField);
							} catch (Exception e) {
								//Ignore
							}
						}
					
						currentValueArray.put(newValue);
					} else if (currentValueArray != null && j < currentValLen && fieldUpdateConfigType == WorkFlowConfig.FieldUpdateConfigType.REMOVE_VALUE) {
						currentValueArray.remove(j);
					}
					
				}
				}
			}

			// APPEND_VALUE and REMOVE_VALUE return the edited current array; every other case
			// returns only the resolved new entries.
			if (fieldUpdateConfigType == WorkFlowConfig.FieldUpdateConfigType.APPEND_VALUE || fieldUpdateConfigType == WorkFlowConfig.FieldUpdateConfigType.REMOVE_VALUE) {
				return currentValueArray;
			} else {
				WF_LOGGER.logFine("Current value array - {0}", new Object[]{currentValueArray});
				return modifiedNewValArray;
			}
		}
	}
	
	
	protected boolean considerOverrideForField(Entity entity, String fieldName, JSONObject updateConfig) throws Exception {
		Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldName);	
		
		// For multi-value fields with an operation, only "set_value" respects the override rule,
		// so append and remove apply even to fields that already have a value.
		if (field != null && (field.isCollection() || field.getFieldType() == FieldType.JSONARRAY) && ! JSONObject.NULL.equals(updateConfig) && updateConfig.has("operation")) {
			return "set_value".equals(updateConfig.optString("operation"));
		}
		
		return true;
	}
	
	
	/**
	 * Resolves a JSON value with alias_entity "group_role" or "org_role" to {"id": first user id},
	 * returning the current value when no users are found. Plain values, other aliases and any
	 * exception (including a non-JSON value or a missing WorkFlowRuleUtil) return the value
	 * unchanged.
	 */
	protected Object updateFieldValue(Field field, Object currentValue, Object valueToUpdate,  EntityDOHolder currentDOHolder ,  EntityBeanObject finalEntityJsonToUpdate) {
		try {
		JSONObject val = new JSONObject(valueToUpdate.toString());
		String alias_entity = val.optString("alias_entity");
		if(alias_entity == null || "".equals(alias_entity)) {
			return valueToUpdate;
		}
	
		Entity aliasEntity = Entity.getByName(alias_entity);
		if(aliasEntity == null || !("group_role".equals(alias_entity) ||"org_role".equals(alias_entity))) {
			return valueToUpdate;
		}
	
			// The role's id is read under the alias entity's identifier field name and must parse
			// as a long.
			Object value = val.opt(aliasEntity.getIdentifierField().getName()); 
		List<Long> userIds = WorkFlowRuleUtil.getInstance(module).get().getUserIdsForOrgRole(Long.parseLong(value.toString()),currentDOHolder,null);
		if(userIds == null || userIds.isEmpty()) {
			return currentValue;
		}
		return new JSONObject().put("id",userIds.get(0));
		}catch(Exception e){
			return valueToUpdate;
		}
	}

	protected String getComparisionKey(Field field) {
		// Lookup entries are matched by id; all other entries by the field's own name.
		if (field.getRefEntity() != null) {
			return "id";
		}
		return field.getName();
	}
	
	protected void sanitizeHTMLFieldsInCompleteJSON(Entity entityOfUpdateField, JSONObject jsonToUpdate) {
		// A missing entity or JSON leaves everything untouched.
		if (entityOfUpdateField == null || jsonToUpdate == null) {
			return;
		}
		
		sanitizeHTMLFieldsInObject(entityOfUpdateField, jsonToUpdate, "");
	}
	
	private void sanitizeHTMLFieldsInObject(Entity entityOfUpdateField, JSONObject jsonObj, String parentPath) {
		// The loop iterates over a copy of the keys because values are replaced inside it.
		List<String> keyList = new ArrayList<>(jsonObj.keySet());		
		for (String key : keyList) {
			Object value = jsonObj.opt(key);
			if (value == null || JSONObject.NULL.equals(value)) {
				continue;
			}
			// Paths are rebuilt from the root, e.g. key "b" inside "a" becomes "a.b", so nested
			// fields resolve against the entity's metadata.
			String currentPath = parentPath.isEmpty() ? key : parentPath + "." + key;
			Field currentField = APIFrameworkUtil.getFieldForXPath(entityOfUpdateField, currentPath);
			if (currentField == null) {
				// Keys that map to no field are skipped together with everything nested under
				// them.
				continue;
			}
			
			if (FieldType.HTML.equals(currentField.getFieldType()) && value instanceof String) {
				jsonObj.put(key, StringUtil.getInstance().getCleanHTML((String) value));
			} else if (value instanceof JSONObject) {
				sanitizeHTMLFieldsInObject(entityOfUpdateField, (JSONObject) value, currentPath);
			} else if (value instanceof JSONArray) {
				sanitizeHTMLFieldsInArray(entityOfUpdateField, (JSONArray) value, currentPath);
			}
		}
	}
	
	private void sanitizeHTMLFieldsInArray(Entity entityOfUpdateField, JSONArray jsonArray, String currentPath) {
		// Array elements share the array field's path, so nested objects inside them resolve
		// relative to that same path.
		Field currentField = APIFrameworkUtil.getFieldForXPath(entityOfUpdateField, currentPath);
		if (currentField == null) {
			return;
		}
		for (int index = 0; index < jsonArray.length(); index++) {
			Object value = jsonArray.opt(index);			
			if (value == null || JSONObject.NULL.equals(value)) {
				continue;
			}
			
			if (FieldType.HTML.equals(currentField.getFieldType()) && value instanceof String) {
				jsonArray.put(index, StringUtil.getInstance().getCleanHTML((String) value));
			} else if (value instanceof JSONObject) {
				sanitizeHTMLFieldsInObject(entityOfUpdateField, (JSONObject) value, currentPath);
			} else if (value instanceof JSONArray) {
				sanitizeHTMLFieldsInArray(entityOfUpdateField, (JSONArray) value, currentPath);
			}
		}
	}
	
	protected Object sanitizeHTMLFieldValue(Field field, Object valueToUpdate) {
		// Only string values of HTML fields are cleaned; the caller passes the last token's field,
		// not the parent lookup field.
		if (field != null && FieldType.HTML.equals(field.getFieldType()) && valueToUpdate instanceof String && ! JSONObject.NULL.equals(valueToUpdate)) {
			return StringUtil.getInstance().getCleanHTML((String) valueToUpdate);
		}
		return valueToUpdate;
	}

	protected EntityInternalEvent getEntityInternalEventForInternalUpdate() {
		// Returns null unless both the execution context and its internal event are present.
		return workFlowExecutionIO.map( flowExecutionIO -> flowExecutionIO.entityInternalEvent.orElse(null)).orElse(null);
	}
	
	/**
	 * Holds one field-update configuration: either a complete JSON to apply, which takes priority
	 * in fireAction, or an ordered list of per-field triples.
	 */
	public static class FieldUpdateDetail extends AbstractActionDetail<FieldUpdateDetail> {

		/**
		 * When present, fireAction uses this JSON and ignores fieldValueList.
		 */
		protected Optional<JSONObject> completeJSONToUpdate = Optional.empty();
		/**
		 * True by default, so existing values are overwritten; false keeps non-empty fields
		 * subject to considerOverrideForField.
		 */
		protected boolean isOverride = true;
		/**
		 * When true, per-field changes are merged without running the entity validator.
		 */
		protected boolean skipInstanceValidation = false;

		public void setSkipInstanceValidation(boolean skipInstanceValidation) {
			this.skipInstanceValidation = skipInstanceValidation;
		}
		/**
		 * Set only by the external script constructor; it turns on security validation in the
		 * internal update call.
		 */
		protected boolean isExternalAction = false;
		/**
		 * Left holds the dotted field path, middle an optional config with an "operation" key
		 * (object or JSON string), right the new value.
		 */
		private List<Triple<String, Object, Object>> fieldValueList = new ArrayList<>();
		
		public FieldUpdateDetail(String baseEntityName) {
			super(baseEntityName, WorkFlowConfig.ActionType.FIELD_UPDATE, FieldUpdateActionDispatcher.class);
		}

		public FieldUpdateDetail(String baseEntityName, Class actionDispatcherClass) {
			super(baseEntityName, WorkFlowConfig.ActionType.FIELD_UPDATE, actionDispatcherClass);
		}
		
		public List<Triple<String, Object, Object>> getFieldValueList() {
			// Callers get a read-only view; additions must go through addFieldValueToUpdate.
			return Collections.unmodifiableList(fieldValueList);
		}
		
		public FieldUpdateDetail setJSONToUpdate(JSONObject jsonToUpdate) {
			// Like the other setters, this checks the read-only flag from the base detail first.
			checkAndThrowReadOnlyError();
			this.completeJSONToUpdate = Optional.of(jsonToUpdate);
			return this;
		}
		
		public FieldUpdateDetail setIsOverride(boolean isOverride) {
			checkAndThrowReadOnlyError();
			this.isOverride = isOverride;
			return this;
		}
		
		/** A field's new value without an update configuration of its own. */
		public FieldUpdateDetail addFieldValueToUpdate(String fieldName, Object value) throws Exception {
			return addFieldValueToUpdate(fieldName, null, value);
		}

		/**
		 * Null field names are dropped silently; duplicate names are kept and processed in order,
		 * so pre-DB the later entry sees the earlier one's result.
		 */
		public FieldUpdateDetail addFieldValueToUpdate(String fieldName, Object fieldUpdateConfig, Object value) throws Exception {
			checkAndThrowReadOnlyError();
			if (fieldName != null) {
				fieldValueList.add(Triple.of(fieldName, fieldUpdateConfig, value));
			}

			return this;
		}

		/**
		 * Sets the flag directly, so passing false makes the detail editable again.
		 */
		@Override
		public FieldUpdateDetail markAsReadOnly(boolean readonly) {
			this.readOnly = readonly;
			return this;
		}
	}
}
