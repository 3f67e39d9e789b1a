package com.calvodex.sdpod.v3api.workflow.util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil {

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleUtil.class.getSimpleName());

	protected String module = "";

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
}
