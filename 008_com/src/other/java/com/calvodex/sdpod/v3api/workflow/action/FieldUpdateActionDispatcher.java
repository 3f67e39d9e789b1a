/*
 * Applies a workflow field update action to one entity record by building a bean of the changed
 * values, then either merging it into the record before the database write or sending it through
 * an internal update API call afterwards. fireAction picks one of two inputs held by the nested
 * FieldUpdateDetail: a complete JSON, which is validated as a whole in pre-DB runs, or a list of
 * field-path/value pairs, which constructAndUpdateJSONForField turns one by one into nested JSON,
 * skips when unchanged, and validates. Validation temporarily rewrites the shared APIRequest
 * (user, policy flags, operation, input data) and the workflow transient object, and restores them
 * in finally blocks. Subclasses hook in through modifyFinalJSON, considerOverrideForField,
 * getAPIURLForEntity, getEntityInternalEventForInternalUpdate and modifyAPICallBuilder.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In both constructors actionDetail and fieldUpdateActionDetail end up as the same object.
 */
public class FieldUpdateActionDispatcher extends AbstractActionDispatcher
{
	
	/**
	 * Typed view of the action detail; fireAction reads either its complete JSON or its
	 * field/value pairs.
	 */
	protected final FieldUpdateDetail fieldUpdateActionDetail;
	
	/**
	 * Used for configured actions; the cast throws ClassCastException if the given detail is not a
	 * FieldUpdateDetail.
	 */
	public FieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail)
	{
		super(workFlowExecutionIO, actionDetail);
		this.fieldUpdateActionDetail = (FieldUpdateDetail) actionDetail;
	}
	
	/**
	 * Builds the detail from a script result; the script JSON must hold an object under the module
	 * name, or getJSONObject throws JSONException. The action is marked external, so the later
	 * internal API call keeps security validation.
	 */
	public FieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException
	{
		super(workFlowExecutionIO, null);
		this.fieldUpdateActionDetail = new FieldUpdateDetail(module, this.getClass());
		fieldUpdateActionDetail.markAsPostDBAction(workFlowExecutionIO.invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB);
		// Setting the complete JSON makes fireAction take the processCompleteJSONToUpdate path
		// instead of the field/value list.
		fieldUpdateActionDetail.completeJSONToUpdate = Optional.of(jsonFromExternalScript.getJSONObject(this.module));
		fieldUpdateActionDetail.isExternalAction = true;
		if(workFlowExecutionIO.invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB)
		{
			fieldUpdateActionDetail.markAsPostDBAction(Boolean.TRUE);
		}
		// The super constructor got null, so the base-class detail is set here once the typed
		// detail exists; actionDetail, used in this class's log messages, would otherwise stay
		// null.
		this.actionDetail = fieldUpdateActionDetail;
	}
	
	/**
	 * Builds finalEntityJSONToUpdate from the complete JSON or the field list, lets subclasses
	 * adjust it, and applies it only if it is non-empty; a failed complete-JSON validation ends
	 * the action with nothing applied.
	 */
	@Override
	protected void fireAction(EntityDOHolder entityDOHolder) throws Exception 
	{
		if(workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().entityOperation == EntityOperation.DELETE)
		{
			//Field update action will not be invoked for entity delete operation in both pre & post db event as of now.
			return;
		}

		// The entity's empty bean collects only the values this action sets.
		Entity entity = Entity.getByName(this.module);
		EntityBeanObject finalEntityJSONToUpdate = entity.getNewBeanObject();
		
		boolean processSuccessfull = true;
		if(fieldUpdateActionDetail.completeJSONToUpdate.isPresent())
		{
			processSuccessfull = processCompleteJSONToUpdate(entityDOHolder, fieldUpdateActionDetail, entity, finalEntityJSONToUpdate);
			if( ! processSuccessfull)
			{
				return;
			}
		}
		else
		{
			processFieldValueList(entityDOHolder, fieldUpdateActionDetail, entity, finalEntityJSONToUpdate);
		}
		
		//Subclasses can override the modifyFinalJSON method to do any additional/conditional handling of fields.
		modifyFinalJSON(entity, (EntityBeanObject)entityDOHolder.getNewEntityObject(), finalEntityJSONToUpdate);
		
		// An empty result means every field was skipped as unchanged, kept, or failed, so neither
		// merge nor API call happens.
		if(finalEntityJSONToUpdate.length() > 0)
		{
			// Pre-DB, the changes go straight into the record about to be saved; post-DB the
			// record is already stored, so a separate update call is made.
			if(fieldUpdateActionDetail.isPreDBAction())
			{
				((EntityBeanObject)entityDOHolder.getNewEntityObject()).merge(finalEntityJSONToUpdate);
			}
			else
			{
				invokeInternalAPICall(fieldUpdateActionDetail, entityDOHolder, finalEntityJSONToUpdate);
			}
		}
	}
	
	/**
	 * Pre-DB, it runs the complete JSON through the security framework, merges it into a clone of
	 * the current record while tracking the keys it set, and, when a workflow rule utility exists
	 * for the module, validates the clone as an UPDATE by the workflow invoker with authorization
	 * skipped. It returns false after recording an action failure on a security or API exception;
	 * other exceptions propagate. Post-DB the JSON is merged as given and true is returned.
	 */
	protected boolean processCompleteJSONToUpdate(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate) throws Exception 
	{
		if(fieldUpdateActionDetail.isPreDBAction())
		{
			// These values are saved so the finally block can put the shared request back;
			// otherwise the ongoing API call would continue with the workflow user and altered
			// flags.
			APIRequest apiRequest = APIContext.getAPIRequest();
			Long userIDInAPIRequest = apiRequest.userId;
			Boolean skipBasicValidationInAPIRequest = apiRequest.requestPolicy.skipBasicValidation;
			Boolean skipAuthorizationInAPIRequest = apiRequest.requestPolicy.skipAuthorization;
			EntityMessages entityMessages = new EntityMessages();
			EntityOperation originalOperation = apiRequest.operation;
			InputData originalInputData = apiRequest.inputData;
			try
			{
				EntityBeanObject currentEntityBean = (EntityBeanObject)entityDOHolder.getNewEntityObject();
				JSONObject tempJSON = new JSONObject();
				// The JSON is wrapped under the entity name, the request-body shape passed to the
				// security check.
				tempJSON.put(entityOfUpdateField.getName(), fieldUpdateActionDetail.completeJSONToUpdate.get());
				
				InternalAPICallActionDispatcher.doSecurityFrameWorkValidation(entityOfUpdateField.getName(), tempJSON, getAPIURLForEntity(entityOfUpdateField, currentEntityBean), EntityOperation.UPDATE.getHttpMethod());
				
				// The clone leaves currentEntityBean unchanged, so the validator gets the old and
				// new state separately.
				EntityBeanObject newBeanForValidation = (EntityBeanObject)currentEntityBean.clone();
				// Key tracking is on only for this merge, so getTrackedJSONKeys lists just the
				// keys the complete JSON supplied.
				newBeanForValidation.trackUserGivenJSONKeys(true);
				newBeanForValidation.merge(fieldUpdateActionDetail.completeJSONToUpdate.get());
				newBeanForValidation.trackUserGivenJSONKeys(false);
				List<String> userGivenFields = newBeanForValidation.getTrackedJSONKeys();

				if(WorkFlowRuleUtil.getInstance(module).isPresent())
				{
					// The workflow invoker is used when workflow IO exists, otherwise the system
					// user.
					apiRequest.userId = workFlowExecutionIO.isPresent() ? workFlowExecutionIO.get().workFlowInvokerUserID : ServiceDeskUtil.getInstance().getSystemUser();
					apiRequest.requestPolicy.skipBasicValidation = false;
					apiRequest.requestPolicy.skipAuthorization = true;
					apiRequest.operation = EntityOperation.UPDATE;
					// Flags the transient object so validation code can tell it is checking a
					// field update action; the finally block clears it.
					WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).validationForFieldUpdateAction = Optional.of(Boolean.TRUE);
					newBeanForValidation = validateAndPreProcessCompleteJSONToUpdate(entityDOHolder, fieldUpdateActionDetail, entityOfUpdateField, currentEntityBean, newBeanForValidation);
				}

				// The whole validated clone, holding the full record and not only the changed
				// keys, is merged into the result.
				finalEntityJSONToUpdate.merge(newBeanForValidation);
				// Records on the current request's transient object which keys came from the
				// action's JSON; reached only when validation passed.
				WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).setTrackedUserGivenFields(userGivenFields);
				return true;
			}
			catch(IAMSecurityException iamSe)
			{
				String retErrorMessage = null;
				try
				{
					// The security exception is turned into an API error response string, logged
					// and recorded as the action failure.
					retErrorMessage = SDPAPIUtil.getSecurityErrorResponse(iamSe).toString();
					WorkFlowRuleUtil.logWarningMessage(this, "IAMSecurityException occured while validating json. "+ retErrorMessage +". Action detail : "+ actionDetail);
					addActionFailure(retErrorMessage);
					iamSe.printStackTrace();
					return false;
				}
				catch (Exception e) {
					e.printStackTrace();
					return false;//should not come here
				}
                
			}
			catch(SDPAPIException sdpAPIex)
			{
				// The exception goes through EntityMessages to build an UPDATE-style failure JSON,
				// which is recorded as the action failure.
				entityMessages.addFailure(sdpAPIex);
				JSONObject errorMessageJSON = entityMessages.getMessagesJSON(EntityOperation.UPDATE, false);
				WorkFlowRuleUtil.logWarningMessage(this, "SDPAPIException occured while validating json. "+ errorMessageJSON +". Action detail : "+ actionDetail);
				addActionFailure(errorMessageJSON.toString());
				sdpAPIex.printStackTrace();
				return false;
			}
			finally
			{
				// Restores every request field changed above on success and failure alike;
				// inputData is changed inside validateAndPreProcessCompleteJSONToUpdate, hence its
				// restore too.
				apiRequest.requestPolicy.skipBasicValidation = skipBasicValidationInAPIRequest;
				apiRequest.requestPolicy.skipAuthorization = skipAuthorizationInAPIRequest;
				apiRequest.userId = userIDInAPIRequest;
				apiRequest.operation = originalOperation;
				apiRequest.inputData = originalInputData;
				WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).validationForFieldUpdateAction = Optional.empty();
			}
		}
		// Post-DB path: the JSON is merged as given, without validation in this method.
		finalEntityJSONToUpdate.merge(fieldUpdateActionDetail.completeJSONToUpdate.get());
		return true;
	}
	
	/**
	 * Points the request input at the merged bean as an update of this entity ID, then lets the
	 * module's validator check and pre-process it against the current bean; it returns the same
	 * bean object the validator received.
	 */
	protected EntityBeanObject validateAndPreProcessCompleteJSONToUpdate(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject currentEntityBean, EntityBeanObject newBeanForValidation) throws Exception
	{
		APIContext.getAPIRequest().inputData = new InputData(newBeanForValidation, entityDOHolder.getEntity(), this.entityID, false);
		EntityValidatorUtil.getEntityValidatorInstance(entityOfUpdateField).validateAndPreProcess(currentEntityBean, newBeanForValidation);
		return newBeanForValidation;
	}
	
	/**
	 * Handles each field path/value pair on its own: an exception on one pair is recorded under
	 * FIELD_UPDATE_FAILURES in the action result and the loop moves on. A pair is skipped when
	 * override is off and the field already has a value, or when the new value equals the current
	 * one.
	 */
	protected void processFieldValueList(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate) 
	{
		List<Pair<String, Object>> fieldValueList = fieldUpdateActionDetail.getFieldValueList();
		
		if(fieldValueList.size() > 0) 
		{
			for (Pair<String, Object> fieldValuePair : fieldValueList) 
			{
				String fieldName = fieldValuePair.getLeft();
				Object valueToUpdate = fieldValuePair.getRight();
				
				try 
				{
					// The current value is read from the result built so far, or from the event's
					// record while the result is still empty, so an earlier pair for the same
					// field counts as the current value. The holder is created by reflection with
					// the runtime class of entityDOHolder, which must have a public (Entity,
					// JSONObject, JSONObject) constructor.
					JSONObject newJSON = finalEntityJSONToUpdate.isEmpty() ? (JSONObject)entityDOHolder.getNewEntityObject() : finalEntityJSONToUpdate;
					//EntityDOHolder 'tempHolder' is used to hold values of finalEntityJSONToUpdate or the existing details json given by event.
					EntityDOHolder tempHolder = (EntityDOHolder) entityDOHolder.getClass()
							.getConstructor(Entity.class, JSONObject.class, JSONObject.class)
							.newInstance(entityDOHolder.getEntity(), null, newJSON);
					// BaseType wrappers are unwrapped so the comparisons below see plain values.
					Object currentValue = tempHolder.getValue(new Variable(fieldName));
					if (currentValue != null && currentValue instanceof BaseType) {
						currentValue = ((BaseType) currentValue).getValue();
					}
					// With override off, a field that already holds a non-null, non-empty value
					// keeps it; considerOverrideForField lets subclasses exempt fields from this
					// rule.
					if(!fieldUpdateActionDetail.isOverride && considerOverrideForField(entityOfUpdateField, fieldName))
					{
						if(currentValue != null && ! currentValue.equals(JSONObject.NULL) && ! currentValue.equals(""))
						{
							continue;		
						}
					}
					// A null value means clearing the field and is carried as JSONObject.NULL.
					if(valueToUpdate == null)
					{
						valueToUpdate = JSONObject.NULL;
					}
					// Updates only on a real change: null or JSON null against JSON null is no
					// change, nor are equal values. Example: current "High" and new "High" is
					// skipped; current null and new "Low" is updated.
					if( ! ( (currentValue == null || currentValue.equals(JSONObject.NULL)) && valueToUpdate.equals(JSONObject.NULL)) && ! (currentValue != null && currentValue.equals(valueToUpdate)))
					{
						constructAndUpdateJSONForField(entityDOHolder, fieldUpdateActionDetail, entityOfUpdateField, finalEntityJSONToUpdate, fieldName, valueToUpdate);
					}
				}
				
				catch (Exception e)
				{
					// Failures are grouped per field in one FIELD_UPDATE_FAILURES object created
					// on the first failure; a later failure for the same field name replaces the
					// earlier entry.
					JSONObject failureFields = (JSONObject)actionResult.additionalInfo.get("FIELD_UPDATE_FAILURES");
					if(failureFields == null)
					{
						failureFields = new JSONObject();
						actionResult.additionalInfo.put("FIELD_UPDATE_FAILURES", failureFields);
					}
					JSONObject fieldUpdateFailureJSON = new JSONObject().put("value", valueToUpdate).put("reason", e.getMessage());
					failureFields.put(fieldName, fieldUpdateFailureJSON);
					addActionFailure("Field Update action failed for some fields.");
					
					String detail = actionDetail != null ? actionDetail.toString() : "" ;
					WorkFlowRuleUtil.logWarningMessage(this, "Exception occured while updating field : " + fieldName + " value : " + valueToUpdate+ ". action detail : " + detail);
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Turns a dotted field path into a fresh bean holding only that value, walking the path token
	 * by token and creating an object, array or referenced-entity bean for each inner step. It
	 * then compares the built value with the current one and returns early if nothing changes;
	 * otherwise the bean is validated and merged into finalEntityJSONToUpdate. Example:
	 * "priority.name" with "High", where priority is a reference field, builds
	 * {priority:{name:"High"}}.
	 */
	protected void constructAndUpdateJSONForField(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate, String fieldName, Object valueToUpdate) throws Exception 
	{
		// The path is split on literal dots; tokenBuff rebuilds the growing prefix ("priority",
		// then "priority.name") so each step looks up the field for that partial path.
		String[] tokens = fieldName.split("\\.");
		List<String> tokenList = Arrays.asList(tokens);
		EntityBeanObject updateJSONForField = entityOfUpdateField.getNewBeanObject();
		Object objectToUpdate = updateJSONForField;
		StringBuilder tokenBuff = new StringBuilder();
		int tokenIndex = 0; 
		Field prevField = null;
		Field currentField = null;
		Field actualFieldForUpdate = null;
		do
		{
			String token = (String) tokenList.get(tokenIndex);
			tokenBuff.append(token);
			prevField = currentField;
			currentField = APIFrameworkUtil.getFieldForXPath(entityOfUpdateField, tokenBuff.toString());
			if(tokenIndex < tokenList.size() - 1)
			{
				Object val = new JSONObject();
				if(currentField != null)
				{
					// Group and UDF holders and date fields get a plain JSONObject, collections a
					// JSONArray, reference fields a bean of the referenced entity; an unresolved
					// field also gets a JSONObject.
					if(currentField.isGroupHolder() || currentField.isUDFFieldHolder() || currentField.getFieldType() == FieldType.DATETIME || currentField.getFieldType() == FieldType.DATE)
					{
						val = new JSONObject();
					} 
					else if(currentField.isCollection())
					{
						val = new JSONArray();
					} 
					else if(currentField.getRefEntity() != null)
					{
						val = currentField.getRefEntity().getNewBeanObject();
					}
				}
				// Inside an array the inner value is appended instead of stored under the token.
				if(objectToUpdate instanceof JSONObject)
				{
					((JSONObject)objectToUpdate).put(token, val);
				}
				else if(objectToUpdate instanceof JSONArray)
				{
					((JSONArray)objectToUpdate).put(val);
				}
				// Every val built above is a JSONObject or JSONArray, so the next token is written
				// inside it.
				if(val instanceof JSONObject || val instanceof JSONArray)
				{
					objectToUpdate = val;
				}
			}
			else 
			{
				// When the last token is a sub-key of a reference or date field, as in
				// "priority.name", the parent field is used for validation and $( ) replacement;
				// otherwise the field for the full path is.
				if(prevField != null && (prevField.getRefEntity() != null || prevField.getFieldType() == FieldType.DATETIME || prevField.getFieldType() == FieldType.DATE))
				{
					actualFieldForUpdate = prevField;
				} 
				else
				{
					actualFieldForUpdate = currentField;
				}
				
				// A null result ends the method without touching finalEntityJSONToUpdate.
				valueToUpdate = replaceDollarVariables(actualFieldForUpdate, valueToUpdate);
				if(valueToUpdate == null)
				{
					return;
				}
				
				// A value that parses as a long, e.g. "1024", on a reference or date field is
				// handed to the entity transformer instead of being stored under the raw token.
				boolean isValueLong = false;
				try 
				{
					Long.parseLong(valueToUpdate.toString());
					isValueLong = true;
				} 
				catch (NumberFormatException e) {}
				if(currentField != null && isValueLong && (currentField.getRefEntity() != null || currentField.getFieldType() == FieldType.DATETIME || currentField.getFieldType() == FieldType.DATE))
				{
					transformValueAndUpdateToJSON(entityOfUpdateField, updateJSONForField, valueToUpdate, currentField);
				}
				else if(objectToUpdate instanceof JSONObject)
				{
					((JSONObject)objectToUpdate).put(token, valueToUpdate);
				}
				else if(objectToUpdate instanceof JSONArray)
				{
					// For an array parent, a JSON-array string such as ["a","b"] becomes one
					// object per element, {token:"a"} and {token:"b"}, built as referenced-entity
					// beans when the parent is a reference field; any other value is appended as
					// is.
					JSONArray objectToUpdateArr = (JSONArray)objectToUpdate;
					JSONArray valueToUpdateArr = null;
					try 
					{
						valueToUpdateArr = new JSONArray(valueToUpdate.toString());
					} 
					catch (Exception e) {}
					if(valueToUpdateArr != null) 
					{
						for(int j = 0; j < valueToUpdateArr.length(); j++)
						{
							JSONObject bean = new JSONObject();
							if(prevField != null && prevField.getRefEntity() != null)
							{
								bean = prevField.getRefEntity().getNewBeanObject();
							}
							bean.put(token, valueToUpdateArr.get(j));
							objectToUpdateArr.put(bean);
						}
					}
					else
					{
						objectToUpdateArr.put(valueToUpdate);
					}
				}
				
			}
			tokenIndex++;
			tokenBuff.append(".");
		}
		while(tokenIndex < tokenList.size());
		
		// The comparison is best effort: an exception while reading or comparing is logged and the
		// update goes ahead.
		try
		{
			JSONObject currentJSON = finalEntityJSONToUpdate.isEmpty() ? (JSONObject)entityDOHolder.getNewEntityObject() : finalEntityJSONToUpdate;
			EntityDOHolder currentDOHolder = (EntityDOHolder) entityDOHolder.getClass()
					.getConstructor(Entity.class, JSONObject.class, JSONObject.class)
					.newInstance(entityDOHolder.getEntity(), null, currentJSON);
			Object currentValue = currentDOHolder.getValue(new Variable(fieldName));
			if(currentValue != null && currentValue instanceof BaseType)
			{
				currentValue = ((BaseType)currentValue).getValue();
			}
			
			EntityDOHolder updatedDOHolder = (EntityDOHolder) entityDOHolder.getClass()
					.getConstructor(Entity.class, JSONObject.class, JSONObject.class)
					.newInstance(entityDOHolder.getEntity(), null, updateJSONForField);
			// newValue is read back through the same path from the built bean, so it reflects $( )
			// replacement and transformer output, which the earlier check in processFieldValueList
			// did not see.
			Object newValue = updatedDOHolder.getValue(new Variable(fieldName));
			// Only BaseType results are compared; any other result goes on to the update.
			if(newValue != null && newValue instanceof BaseType)
			{
				newValue = ((BaseType)newValue).getValue();
				if(newValue != null)
				{
					if(((currentValue == null || currentValue.equals(JSONObject.NULL)) && newValue.equals(JSONObject.NULL)) || (currentValue != null && currentValue.equals(newValue)))
					{
						return;
					}
					else if(currentValue != null)
					{
						// JSON objects and arrays are compared by content through JSONUtil, so
						// equal contents held in different instances count as no change.
						if(newValue instanceof JSONObject && currentValue instanceof JSONObject && JSONUtil.getInstance().jsonObjectEquals((JSONObject)currentValue, (JSONObject)newValue, null))
						{
							return;
						}
						if(newValue instanceof JSONArray && currentValue instanceof JSONArray && JSONUtil.getInstance().jsonArrayEquals((JSONArray)currentValue, (JSONArray)newValue))
						{
							return;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WorkFlowRuleUtil.logWarningMessage(this, "Exception occured while comparing exiting and new values for field : "+ fieldName +" value : "+ valueToUpdate);
			e.printStackTrace();
		}
		
		// The validator gets the current state (the result so far or the event's record) and a
		// clone of it; the clone with the field merged in is what gets merged into the result.
		EntityBeanObject existingEntityBeanObject = finalEntityJSONToUpdate.length() > 0 ? finalEntityJSONToUpdate : (EntityBeanObject)entityDOHolder.getNewEntityObject();
		EntityBeanObject existingEntityBeanObjectClone = (EntityBeanObject)existingEntityBeanObject.clone();
		updateJSONForField = validateAndPreProcessJSONForField(entityDOHolder, entityOfUpdateField, actualFieldForUpdate, updateJSONForField, finalEntityJSONToUpdate, existingEntityBeanObjectClone);
		finalEntityJSONToUpdate.merge(updateJSONForField);
	}
	
	/**
	 * Validates a single-field update by merging it into a clone of the existing record and
	 * running the module's validator as an UPDATE by the workflow invoker, with basic validation
	 * on and authorization skipped. The shared APIRequest, the transient object and an override
	 * flag on the recent workflow operation are set for the call and restored or removed in
	 * finally. A null field throws SDPAPIException 4001, which processFieldValueList records as
	 * that field's failure.
	 */
	protected EntityBeanObject validateAndPreProcessJSONForField(EntityDOHolder entityDOHolder, Entity entityOfUpdateField, Field field, EntityBeanObject updateJSONForField, EntityBeanObject finalEntityJSONToUpdate, EntityBeanObject existingEntityBeanObjectClone) throws Exception 
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		Long userIDInAPIRequest = apiRequest.userId;
		boolean skipBasicValidationInAPIRequest = apiRequest.requestPolicy.skipBasicValidation;
		Boolean skipAuthorizationInAPIRequest = apiRequest.requestPolicy.skipAuthorization;
		EntityOperation originalOperation = apiRequest.operation;
		InputData inputDataInAPIRequest = apiRequest.inputData;
		WorkFlowTransientObject workFlowTransientObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
		try 
		{
			if(field == null)
			{
				throw new SDPAPIException(4001);
			}
			
			apiRequest.userId = workFlowExecutionIO.isPresent() ? workFlowExecutionIO.get().workFlowInvokerUserID : ServiceDeskUtil.getInstance().getSystemUser();
			apiRequest.requestPolicy.skipBasicValidation = false;
			apiRequest.requestPolicy.skipAuthorization = true;
			apiRequest.operation = EntityOperation.UPDATE;
			// Input data is the single-field bean for the request's own entity and ID.
			apiRequest.inputData = new InputData(updateJSONForField, apiRequest.entity, apiRequest.entityId, true);
			// Only the keys set by the single-field bean are tracked; a null key list gives an
			// empty list.
			existingEntityBeanObjectClone.trackUserGivenJSONKeys(true);
			existingEntityBeanObjectClone.merge(updateJSONForField);
			existingEntityBeanObjectClone.trackUserGivenJSONKeys(false);
			List<String> userGivenFields = new ArrayList<>();
			if(existingEntityBeanObjectClone.getTrackedJSONKeys() != null) {
				userGivenFields.addAll(existingEntityBeanObjectClone.getTrackedJSONKeys());
			}
			workFlowTransientObj.validationForFieldUpdateAction = Optional.of(Boolean.TRUE);
			if(this.workFlowOperationInfo.isPresent()) 
			{
				// Makes isOverride visible during validation through the recent workflow
				// operation; it is removed again in finally.
				this.workFlowOperationInfo.get().getRecentWorkFlowOperation().addAdditionalOperationInfo("override_field_update_values", this.fieldUpdateActionDetail.isOverride);
			}
			EntityBeanObject existingEntityBeanObject = finalEntityJSONToUpdate.length() > 0 ? finalEntityJSONToUpdate : (EntityBeanObject)entityDOHolder.getNewEntityObject();
			EntityValidatorUtil.getEntityValidatorInstance(entityOfUpdateField).validateAndPreProcess(existingEntityBeanObject, existingEntityBeanObjectClone);
			workFlowTransientObj.setTrackedUserGivenFields(userGivenFields);
			return existingEntityBeanObjectClone;
		} 
		finally
		{
			apiRequest.userId = userIDInAPIRequest;
			apiRequest.requestPolicy.skipBasicValidation = skipBasicValidationInAPIRequest;
			apiRequest.requestPolicy.skipAuthorization = skipAuthorizationInAPIRequest;
			apiRequest.operation = originalOperation;
			workFlowTransientObj.validationForFieldUpdateAction = Optional.empty();
			if(this.workFlowOperationInfo.isPresent()) 
			{
				this.workFlowOperationInfo.get().getRecentWorkFlowOperation().getAdditionalOperationInfo().remove("override_field_update_values");
			}
			apiRequest.inputData = inputDataInAPIRequest;
		}
	}
	
	/**
	 * Writes a value through the entity transformer: a collection field takes a JSON array string
	 * and adds each element, e.g. "[1,2]" gives two putInJSONArray calls, or puts an empty array
	 * for "[]"; other fields take the single value; null or JSON null puts JSONObject.NULL. A null
	 * field writes nothing.
	 */
	protected void transformValueAndUpdateToJSON(Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate, Object valueToUpdate, Field field) throws Exception 
	{
		if(field != null)
		{
			EntityTransformer transformer = entityOfUpdateField.getTransformer();
			if(valueToUpdate != null && ! valueToUpdate.equals(JSONObject.NULL))
			{
				if(field.isCollection())
				{
					JSONArray valArr = new JSONArray(valueToUpdate.toString());
					if(valArr.length() > 0)
					{
						for(int j = 0; j < valArr.length(); j++)
						{
							transformer.putInJSONArray(finalEntityJSONToUpdate, field, valArr.get(j), null);
						}
					}
					else
					{
						finalEntityJSONToUpdate.put(field, new JSONArray());
					}
				}
				else
				{
					transformer.putInJSONObject(finalEntityJSONToUpdate, field, valueToUpdate, null);
				}
			}
			else
			{
				finalEntityJSONToUpdate.put(field, JSONObject.NULL);
			}
		}
	}
	
	/**
	 * Runs before fireAction's emptiness check, so values added here can turn a no-change run into
	 * an update.
	 */
	protected void modifyFinalJSON(Entity entity, EntityBeanObject currentEntityBean, EntityBeanObject finalEntityJSONToUpdate) throws Exception 
	{
		// Can be overridden by subclasses if any additional/conditional handling of fields is needed.
	}
	
	/**
	 * Post-DB path: sends finalEntityJSONToUpdate, wrapped under the entity name, as an update of
	 * this.entityID. With workflow IO the call runs as an InternalAPICallActionDispatcher action,
	 * otherwise the builder is invoked directly; a failed result is recorded with its UPDATE error
	 * JSON, and a null URL skips the call.
	 */
	protected void invokeInternalAPICall(FieldUpdateDetail fieldUpdateActionDetail, EntityDOHolder entityDOHolder, JSONObject finalEntityJSONToUpdate) throws Exception
	{
		Entity entity = Entity.getByName(this.module);
		JSONObject inputData = new JSONObject();
		inputData.put(entity.getName(), finalEntityJSONToUpdate);
		String apiURL = getAPIURLForEntity(entity, (EntityBeanObject)entityDOHolder.getNewEntityObject());
		if(apiURL != null)
		{
			NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(apiURL);
			
			// Security validation is skipped only for configured actions; external-script actions
			// keep it.
			InternalAPICallDetail.InternalAPICallBuilder apiCallBuilder = ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(entity, this.entityID, inputData)
																						.setAPIURL(apiURL)
																						.setNavInfo(navInfo)
																						.setSkipSecurityValidation(!fieldUpdateActionDetail.isExternalAction))
																						.setUserId(workFlowExecutionIO.isPresent() ? workFlowExecutionIO.get().workFlowInvokerUserID : ServiceDeskUtil.getInstance().getSystemUser());
			
			EntityInternalEvent internalEvent = getEntityInternalEventForInternalUpdate();
			if(internalEvent != null)
			{
				apiCallBuilder.setEntityInternalEvent(internalEvent);
			}
			// Whatever builder modifyAPICallBuilder returns is the one used for the call.
			apiCallBuilder = modifyAPICallBuilder(apiCallBuilder);
			InternalAPICallDetail.InternalAPICallResult result = null ;
			if(workFlowExecutionIO.isPresent())//We are executing the action instead of invoking the internal API directly
			{
				InternalAPICallActionDispatcher action = new InternalAPICallActionDispatcher(workFlowExecutionIO.get(), apiCallBuilder);
				action.fire(entityDOHolder);
				result = action.executedInternalAPICallResult;
			}
			else
			{
				apiCallBuilder.buildAndInvoke();
				result = apiCallBuilder.apiDetail.getAPIResult();
			}
			
			if(result != null && ! result.isAPICallSuccessfull())
			{
				addActionFailure(result.getApiResult().er.getResultJSON(EntityOperation.UPDATE).toString(),result.getApiResult().er.getResultJSON(EntityOperation.UPDATE), null);
			}
		}
	}
	
	/**
	 * Null by default, leaving the builder's internal event unset; subclasses return one to attach
	 * it.
	 */
	protected EntityInternalEvent getEntityInternalEventForInternalUpdate()
	{
		return null;
	}
	
	protected InternalAPICallDetail.InternalAPICallBuilder modifyAPICallBuilder(InternalAPICallDetail.InternalAPICallBuilder apiCallBuilder)
	{
		return apiCallBuilder;
	}
	
	/**
	 * Defaults to the entity's path and ignores the bean; used for both the security check and the
	 * update call.
	 */
	protected String getAPIURLForEntity(Entity entity, EntityBeanObject entityBeanObject)
	{
		return entity.getPath();
	}
	
	/**
	 * Replaces a value only when the whole value has the form $(...) and workflow IO and a rule
	 * utility for the module exist; other values, including text with an embedded $(...), pass
	 * through unchanged. If the replacement yields null, constructAndUpdateJSONForField skips the
	 * field.
	 */
	protected Object replaceDollarVariables(Field field, Object valueToUpdate) throws Exception 
	{
		//Since for updates field values we do comparison with existing values, if not replaced it ends up failing in 'getValue' method
		if(valueToUpdate.toString().startsWith("$(") && valueToUpdate.toString().endsWith(")") && ((this.workFlowExecutionIO.isPresent() && WorkFlowRuleUtil.getInstance(this.module).isPresent())))
		{
			valueToUpdate = ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(this.module).get()).replaceDollarVarForFieldUpdate(this.workFlowExecutionIO.get(), field,
					valueToUpdate.toString());
		}
		
		return valueToUpdate;
	}
	
	/**
	 * True by default, so every field follows isOverride; subclasses return false for fields that
	 * are always overwritten.
	 */
	protected boolean considerOverrideForField(Entity entity, String fieldName) throws Exception
	{
		return true;
	}
	
	/**
	 * Holds the action's settings: a complete JSON or an ordered field/value list, whether
	 * existing values are overwritten, and whether the action came from an external script.
	 * Setters refuse changes once the detail is read-only.
	 */
	public static class FieldUpdateDetail extends AbstractActionDetail<FieldUpdateDetail>
	{
		/**
		 * When present, fireAction uses it and ignores fieldValueList.
		 */
		protected Optional<JSONObject> completeJSONToUpdate = Optional.empty();
		/**
		 * True by default, so existing values are overwritten unless setIsOverride(false) is
		 * called.
		 */
		protected boolean isOverride = true;
		protected boolean isExternalAction = false;
		/**
		 * Pairs keep insertion order and may repeat a field; each later pair reads the result left
		 * by earlier ones.
		 */
		private List<Pair<String,Object>> fieldValueList =new ArrayList<>();
		
		public FieldUpdateDetail(String module)
		{
			super(module, WorkFlowConfig.ActionType.FIELD_UPDATE, FieldUpdateActionDispatcher.class);
		}
		
		public FieldUpdateDetail(String module, Class actionDispatcherClass)
		{
			super(module, WorkFlowConfig.ActionType.FIELD_UPDATE, actionDispatcherClass);
		}
		

		/**
		 * Unmodifiable view; additions go through addFieldValueToUpdate.
		 */
		public List<Pair<String,Object>> getFieldValueList(){
			return Collections.unmodifiableList(this.fieldValueList);
		}
		
		public FieldUpdateDetail setJSONToUpdate(JSONObject jsonToUpdate)
		{
			checkAndThrowReadOnlyError();
			this.completeJSONToUpdate = Optional.of(jsonToUpdate);
			return this;
		}
		
		public FieldUpdateDetail setIsOverride(boolean isOverride)
		{
			checkAndThrowReadOnlyError();
			this.isOverride = isOverride;
			return this;
		}
		
		/**
		 * A null field name is ignored; a null value is kept and later means clearing the field.
		 */
		public FieldUpdateDetail addFieldValueToUpdate(String fieldName , Object value) throws Exception
		{
			checkAndThrowReadOnlyError();
			if(fieldName != null) {
				this.fieldValueList.add(Pair.of(fieldName,value));
			}
			return this;
		}
		
		/**
		 * Assigns the flag directly, so passing false makes the detail writable again.
		 */
		@Override
		public FieldUpdateDetail markAsReadOnly(boolean readonly) 
		{
			this.readOnly = readonly;
			return this;
		}
	}

}
