/*
 * Validates a workflow action bean before it is saved and numbers its field-update entries.
 * validateAndPreProcess copies the bean's module onto the request-scoped WFActionTransientObject.
 * doFieldValidation then checks that the type-specific payload is present and that new actions
 * sent in an update carry no ids, and it dispatches to validateAction. validateAction loads the
 * action meta into that same transient object; validateFieldUpdateAction later reads it back to
 * resolve field names, so the load must come first. Field values are checked by type, by meta
 * constraints and, when the meta gives an href, by an internal list API lookup. Notification
 * actions are checked for recipient counts, recipients and template.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.WFActionHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WFActionTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaHolder;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every check reports failure by throwing SDPAPIException with a code and the API path of the
 * offending key, plus a field_key message object where one is built. A method that returns
 * normally means the input passed. The protected methods are the points a subclass can override.
 */
public class WFActionValidator extends DefaultEntityValidator {

	/**
	 * This validator validates the WFActionBean before saving it in database. It checks the following:
	 * 1. validates if field-update actions follow the constraints such as, valid field names, values of depends-on field, etc
	 * 2. validates if notification actions follow the constraints such as, correct number of users, valid user/org-role etc.
	 */

	private static final Logger LOGGER = Logger.getLogger(WFActionValidator.class.getName());

	public WFActionValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest=APIContext.getAPIRequest();
		// The transient object is dereferenced at once, so the request must already hold one.
		WFActionTransientObject transObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);;
		WFActionBean bean = (WFActionBean) newBean;
		// A module already set on the transient object wins over the bean's; the bean only fills
		// an empty slot. This runs before the superclass call, so the module is in place for
		// whatever that call triggers.
		if(transObj.getModule() == null){
			if(bean.getModule()!= null){
				transObj.setModule(bean.getModule());
			}
		}
		super.validateAndPreProcess(oldBean, newBean);
	}

	

	/**
	 * Action checks run only when the superclass field validation returns true. The value returned
	 * is always the superclass result, because action-specific failures surface as exceptions
	 * rather than as false.
	 */
	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff,APIRequest apiRequest,EntityBeanObject currentBean) throws Exception {
		//validation specific to action entity
		//call validateAction to validate the following action type-specific details
		boolean isValid = super.doFieldValidation(diff, apiRequest, currentBean);
		if(isValid){
			WFActionBean actionBean = (WFActionBean) currentBean;
			// A missing type, whether Java null or JSONObject.NULL, skips every action-specific
			// check below.
			if(actionBean != null && actionBean.getActionType() != null && !JSONObject.NULL.equals(actionBean.getActionType())){
				WorkFlowConfig.ActionType type = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
				// The action type names the bean key that carries its payload. The entity field of
				// that name tells whether the payload is a single object or a collection.
				Field actionField = entity.getFieldByName(type.getActionAPIName());
				// The payload fails with 4012 when the key is absent, null or JSON null, or when
				// it is a collection with no elements. For example, an empty array [] is rejected
				// just like a missing key.
				if(!actionBean.has(actionField.getName()) || actionBean.get(actionField.getName())==null || JSONObject.NULL.equals(actionBean.get(actionField.getName())) || (actionField.isCollection() && actionBean.getJSONArray(actionField.getName()).length()==0)){
					throw new SDPAPIException(4012, actionField.getName());
				}
				// a new action added during update must not carry an id
				APIRequest apiReq = APIContext.getAPIRequest();
				// During an UPDATE, a bean without an id is a newly added action, so none of its
				// payload objects may already carry an id. Association-type actions are exempt. An
				// element holding "id": null still passes, because isNull treats it as absent.
				if(apiReq != null  && apiReq.operation == EntityOperation.UPDATE && actionBean.getId() == null
						&& !WorkFlowConfig.ActionType.getAssociationTypeActions().contains(type)){
					if(actionField.isCollection()){
						for(int i =0;i< actionBean.getJSONArray(actionField.getName()).length();i++){
							JSONObject actionJSON = actionBean.getJSONArray(actionField.getName()).getJSONObject(i);
							if(actionJSON.has("id") && !actionJSON.isNull("id")){
								throw new SDPAPIException(4012, "id");
							}
						}
					}else{
						JSONObject actionJSON = actionBean.getJSONObject(actionField.getName());
						if(actionJSON.has("id") && !actionJSON.isNull("id")){
							throw new SDPAPIException(4012, "id");
						}
					}

				}

				// Only reached once the payload is known to be present, so validateAction and the
				// type-specific methods can read it directly.
				validateAction(actionBean,type,diff,apiRequest);
			}
		}

		return isValid;
	}

	/**
	 * Prepares the action meta once per request, then runs the type-specific check. The meta must
	 * be loaded before FIELD_UPDATE validation, because field names are resolved against its
	 * output.
	 */
	public void validateAction(WFActionBean actionBean,WorkFlowConfig.ActionType type,Map<String, FieldDiff> diff,APIRequest apiRequest) throws Exception{

		WFActionTransientObject transObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);
		// The first call in a request asks the handler for meta input. The handler must be a
		// WFActionHandler, or the cast fails. The meta is stored as a pair of the action type and
		// a holder built for the action's module entity, and its output is loaded immediately.
		if(transObj.getActionMeta() == null){
			APIHandler handler = apiRequest.entity.getHandlerInstance();
			JSONObject inputData = ((WFActionHandler)handler).getInputDataForActionMeta(apiRequest, type);
			if(inputData != null){
				transObj.setActionMeta(Pair.of(type, new WorkFlowMetaHolder(Entity.getByName(actionBean.getModuleName()), inputData)));
				transObj.getActionMeta().loadMetaOutput();
			}
		}else if(transObj.getActionMeta().getMetaInfoURL() != null && transObj.getActionMeta().getMetaOutput() == null){
			transObj.getActionMeta().loadMetaOutput();
		}

		// A null diff sends every type through its check. Otherwise a type is checked only when
		// its payload key appears in the diff.
		if(diff == null || diff.containsKey(type.getActionAPIName()) || WorkFlowConfig.ActionType.NOTIFICATION == type){//notification actions are always validated
			switch (type) {
			case SCRIPT:
			case EXECUTE_CLASS:		
				validateScriptAction(type,actionBean,diff,apiRequest);
				break;
			case NEGATE:
				validateNegateAction(actionBean,diff,apiRequest);
				break;
			case NOTIFICATION:
				validateNotificationAction(actionBean,diff,apiRequest);
				break;
			case WEBHOOK:
			case CUSTOM_FUNCTION:
				validateCustomFunctionAction(actionBean,diff,apiRequest);
				break;
			case FIELD_UPDATE:
				validateFieldUpdateActions(actionBean,diff,apiRequest);
				break;
			// Any type not listed above gets no extra checks.
			default:
				break;
			}
		}
	}

	/**
	 * Only SCRIPT actions with a non-null command are examined. EXECUTE_CLASS shares the dispatch
	 * entry but passes straight through.
	 */
	public void validateScriptAction(WorkFlowConfig.ActionType type,WFActionBean actionBean,Map<String, FieldDiff> diff,APIRequest apiRequest) throws Exception{
		if(type==WorkFlowConfig.ActionType.SCRIPT && actionBean.getScriptActionCommand()!=null) {
			String executor_file=actionBean.getScriptActionCommand();
			// When CommonUtil rejects the command value, a warning is logged and a 4001 error is
			// raised against script_action.command.
			if(CommonUtil.getInstance().isValidExecutorFile(executor_file)==false) {
				LOGGER.log(Level.WARNING, "Only text files with no spaces in file name are allowed as script input. The actual script command has to be written inside the text file and place it in integration/custom_scripts/executor_files folder");
				throw new SDPAPIException("api.customschedules.invalid.executor_file", 4001, "script_action.command");
			}
		}
	}

	public void validateNegateAction(WFActionBean actionBean,Map<String, FieldDiff> diff,APIRequest apiRequest) throws Exception{

	}

	public void validateNotificationAction(WFActionBean actionBean,Map<String, FieldDiff> diff,APIRequest apiRequest) throws Exception{
		WFNotificationBean notificationAction = actionBean.getNotificationAction();
		if(notificationAction != null){

			// The per-notification recipient limit comes from global configuration as a string. A
			// value that is not numeric makes parseInt throw NumberFormatException.
			String max_count_str = (String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Rule_Notification_Limitation", "Users_Count_Per_Notification");
			Integer max_count = Integer.parseInt(max_count_str);

			// The TO count is bounded on both sides, and CC only above. With a limit of 50: a TO
			// count of 0 gives 4012, 51 gives MAX_LENGTH_EXCEEDED with 50 as the message argument,
			// and a CC count of 0 is accepted.
			if(notificationAction.getTotalEmailCountInTO()<=0){
				throw new SDPAPIException("common.select.users.msg", 4012, "notification_action.notify_to");
			}else if(notificationAction.getTotalEmailCountInTO()>max_count){
				throw new SDPAPIException("api.max.limit.exceeded", new Integer[]{max_count}, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "notification_action.notify_to");
			}		

			if (notificationAction.getTotalEmailCountInCC()>max_count) {

				throw new SDPAPIException("api.max.limit.exceeded", new Integer[]{max_count}, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "notification_action.notify_cc");
			}
		}

		// Recipient identities are checked only after the counts pass, so a count error is always
		// reported before an invalid user, role or placeholder.
		validateNotificationRecipients(diff,apiRequest,notificationAction);

		validateNotificationTemplate(diff, apiRequest, notificationAction);

	}

	protected void validateNotificationTemplate(Map<String, FieldDiff> diff,
			APIRequest apiRequest, WFNotificationBean notificationAction)
					throws Exception {
		// Only a template that supplies an id is looked up. A null DataObject from
		// NotificationFactory for that id gives 4001 on notification_action.notification_template.
		if(notificationAction.getNotificationTemplate()!=null && notificationAction.getNotificationTemplate().has("id")){
			DataObject tempDO=NotificationFactory.getInstance().getNotificationDetails(notificationAction.getNotificationTemplate().getLong("id"));
			if(tempDO == null){
				throw new SDPAPIException(4001, "notification_action.notification_template");
			}
		}
	}

	public void validateCustomFunctionAction(WFActionBean actionBean,Map<String, FieldDiff> diff,APIRequest apiRequest) throws Exception{

	}

	/**
	 * validate field-update actions<br>
	 * 1. field names should not be repeated<br>
	 * 2. field should be a valid API field for field-update action<br>
	 * 3. value of the field provided should be validated for the correctness<br>
	 * --- boolean field: only true/false is accepted.<br>
	 * --- length constraints: value size is checked against the field's exact/max length.<br>
	 * 
	 * 
	 * @param actionBean
	 * @param diff
	 * @param apiRequest
	 * @throws Exception
	 */

	public void validateFieldUpdateActions(WFActionBean actionBean,Map<String, FieldDiff> diff,APIRequest apiRequest) throws Exception{
		// Entries are validated in array order, and each one sees a read-only view of the names
		// already accepted. So depends_on succeeds only when the field it depends on appears
		// earlier. For example, with b depending on a, [a, b] passes and [b, a] fails with
		// DEPENDENCY_VIOLATION.
		JSONArray fieldUpdateArr = actionBean.getFieldUpdateActions();
		HashMap<String,Object> validatedFieldMap = new HashMap<String, Object>();
		for(int i=0;i<fieldUpdateArr.length();i++){
			// Each element must already be an EntityBeanObject instance, or this cast throws.
			EntityBeanObject bean = (EntityBeanObject) fieldUpdateArr.getJSONObject(i); 
			Entity actionModule = Entity.getByName(actionBean.getModuleName());	//entity of the action's module
			String fieldName = bean.optString("name");
			Object fieldValue = bean.opt("value");
			// A name repeated anywhere in the array fails on its second occurrence with
			// DUPLICATE_VALUE_PROVIDED, before that entry's value is looked at.
			if(validatedFieldMap.containsKey(fieldName)){
				JSONObject messageObject = new JSONObject();
				messageObject.put("field_key", fieldName);
				throw new SDPAPIException(APICodes.CodeEnum.DUPLICATE_VALUE_PROVIDED.getCode(),"field_update.name",messageObject);
			}
			validateFieldUpdateAction(actionModule, bean, diff, apiRequest,Collections.unmodifiableMap(validatedFieldMap));
			// The name is recorded only after its entry passes, because any failure throws and
			// stops the loop.
			validatedFieldMap.put(fieldName,fieldValue);
		}
	}

	public void validateFieldUpdateAction(Entity actionModule,EntityBeanObject bean,Map<String, FieldDiff> diff,APIRequest apiRequest,Map<String,Object> validatedFieldMap) throws Exception{
		String fieldName = bean.getString("name");	 
		Object fieldValue = bean.get("value");

		// The transient object is read from the APIRequest in APIContext, not from the apiRequest
		// parameter. Its meta output must have been loaded by validateAction.
		WFActionTransientObject actionObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(APIContext.getAPIRequest());	 
		Pair<Field ,JSONObject> pairObj = isValidField(fieldName,fieldName,actionModule,(JSONObject)actionObj.getActionMeta().getMetaOutput(),validatedFieldMap);

		// A null pair means the name did not resolve against the meta or the entity, which is
		// reported as 4001 on field_update.name.
		if(pairObj != null){
			Field f = pairObj.getLeft();
			JSONObject metaObject = pairObj.getRight();
			validateFieldValue(fieldName,actionModule,fieldValue,f,metaObject,validatedFieldMap);
		}else{
			JSONObject messageObject = new JSONObject();
			messageObject.put("field_key", fieldName);
			throw new SDPAPIException(4001, "field_update.name", messageObject);
		}
	}

	/**
	 * 
	 * @param fieldName fieldName specified in field_update action
	 * @param moduleEntity
	 * @param fieldValue
	 * @param f resolved field from metaObject
	 * @param metaObject
	 * @param validatedFieldMap
	 * @throws Exception
	 */
	public void validateFieldValue(String fieldName, Entity moduleEntity, Object fieldValue, Field f,
			JSONObject metaObject, Map<String, Object> validatedFieldMap) throws Exception {
		// A value wrapped as $(...) is a variable reference. It skips the type, constraint and
		// lookup checks. It is accepted only if the module has a WorkFlowRuleUtil instance and
		// that instance approves the variable for this field.
		if(String.valueOf(fieldValue).startsWith("$(") && String.valueOf(fieldValue).endsWith(")")){
			if(!WorkFlowRuleUtil.getInstance(moduleEntity.getName()).isPresent() || !WorkFlowRuleUtil.getInstance(moduleEntity.getName()).get().isValidDollarVarForFieldUpdate(f, fieldValue.toString())){
				JSONObject messageObject = new JSONObject();
				messageObject.put("field_key", fieldName);
				throw new SDPAPIException(4001, "field_update.value", messageObject);
			}
		}else{
			validateFieldValueType(fieldName,moduleEntity,fieldValue,f,metaObject,validatedFieldMap);
			validateFieldValueConstraints(fieldName,moduleEntity,fieldValue,f,metaObject,validatedFieldMap);
			// The lookup applies only to non-null values of identifier fields, reference fields,
			// or selectable dynamic fields, and only when the meta provides an href.
			if(metaObject.has("href") && fieldValue != null && !JSONObject.NULL.equals(fieldValue) && (f.isIdentifier() || f.getRefEntity() != null || (f.isDynamicField() && f.isSelectable()))){ //if href is available for the field in entity metacall api
				String href = metaObject.getString("href");
				// For a reference field, the lookup matches against the referred entity's
				// identifier field. Otherwise it matches against the field itself.
				Field apiField = (f.getRefEntity() != null)?f.getRefEntity().getIdentifierField():f;
				InternalAPICallDetail.GetListAPICallBuilder builder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(href);
				// The builder's default list info is merged with search criteria for the value, so
				// the list call returns only matching records.
				JSONObject listInfoObj = getListInfoForFieldValueValidation(builder.getListInfo(), apiField, f, fieldValue, metaObject, validatedFieldMap);
				
				builder.setListInfo(listInfoObj);
				InternalAPICallDetail.InternalAPICallResult result = builder.buildAndInvoke();
				if(result.isAPICallSuccessfull()){
					JSONObject resultObj = (JSONObject)result.getOutputData();
					if(resultObj != null){
						// Only the first key that the iterator yields is read, and its array is
						// taken as the matching records.
						String key = "";
						for(Iterator itr=resultObj.keys();itr.hasNext();){
							key = (String)itr.next();
							break;
						}
						JSONArray resultArr = resultObj.getJSONArray(key);
						// Zero matching records means the value does not exist, which is reported
						// as 4001 on field_update.value.
						if(resultArr == null || resultArr.length()<=0){
							//search return no record for the provided value..
							JSONObject messageObject = new JSONObject();
							messageObject.put("field_key", fieldName);
							throw new SDPAPIException(4001, "field_update.value", messageObject);
						}else{
							// For a collection, every element must match a record. For example,
							// the value [3,5,7] with only 2 records found fails, because 3 differs
							// from 2.
							if(apiField.isCollection()){ //also check if # of results matched < input array size, then also display the error..
								JSONArray valArr = (JSONArray)fieldValue;
								if(valArr.length() != resultArr.length()){
									JSONObject messageObject = new JSONObject();
									messageObject.put("field_key", fieldName);
									throw new SDPAPIException(4001, "field_update.value", messageObject);
								}	
							}
						}
					}
				}
			}
		}
	}

	protected void validateFieldValueConstraints(String fieldName,
			Entity moduleEntity, Object fieldValue, Field f,
			JSONObject metaObject, Map<String, Object> validatedFieldMap) throws Exception {
		// A constraint name without a dot is looked up as a key of the meta itself. A dotted name
		// walks nested objects.
		List<String> constraints = getConstraintsList(fieldName,f,metaObject);
		if (metaObject != null) {
			JSONObject constraintObject = new JSONObject();
			for (String constraint: constraints) {
				//dotted constraint names are looked up in the nested meta objects
				String constraintName = constraint;
				if(metaObject.has(constraint) && !metaObject.isNull(constraint)) {
					constraintObject = metaObject;
				}
				else if(constraint.indexOf(".") > 0) {
					String[] tokens = constraint.split("\\.");
					constraintObject = metaObject;
					for (int i = 0; i <= tokens.length-2; i++) {
						constraintObject = constraintObject.has(tokens[i]) && !constraintObject.isNull(tokens[i]) ? constraintObject.getJSONObject(tokens[i]) : new JSONObject();
					}
					constraintName = tokens[tokens.length-1];
				}
				// A constraint is applied only when its final key is present in the object
				// reached.
				if(constraintObject.has(constraintName)) {
					validateConstraint(fieldName, moduleEntity, fieldValue, f, constraintObject, constraintName, validatedFieldMap);
				}
			}
		}
	}

	protected void validateConstraint(String fieldName, Entity moduleEntity,
			Object fieldValue, Field f, JSONObject constraintObject,
			String constraintName, Map<String, Object> validatedFieldMap)
					throws Exception {
		if (constraintName != null) {
			JSONObject messageObject = new JSONObject();
			messageObject.put("field_key", fieldName);
			// Collections, JSONARRAY and MULTI_SELECT fields measure length by element count. All
			// other fields measure the characters of the value's string form.
			boolean isArrayTypeField = (f.isCollection() || f.getFieldType() == FieldType.JSONARRAY || f.getFieldType() == FieldType.MULTI_SELECT);
			switch (constraintName) {
			// With exact_length 3, the string "abcd" fails (4 characters) and the array [1,2,3]
			// passes (3 elements). A null value skips this check.
			case "exact_length":
				if(fieldValue != null && !JSONObject.NULL.equals(fieldValue)){
					int lengthVal = constraintObject.getInt("exact_length");
					if (isArrayTypeField &&  ((JSONArray) fieldValue).length()!= lengthVal){
						throw new SDPAPIException(APICodes.CodeEnum.EXACT_LENGTH_NOT_MATCHED.getCode(),"field_update.value",messageObject);
					}
					if (!isArrayTypeField &&fieldValue.toString().length()!= lengthVal){
						throw new SDPAPIException(APICodes.CodeEnum.EXACT_LENGTH_NOT_MATCHED.getCode(),"field_update.value",messageObject);
					}
				}
				break;
			// With max_length 5, "abcdef" fails with MAX_LENGTH_EXCEEDED, while "abc" and a null
			// value pass.
			case "max_length":
				if(fieldValue != null && !JSONObject.NULL.equals(fieldValue)){
					int lengthVal = constraintObject.getInt("max_length");
					if (isArrayTypeField &&  ((JSONArray) fieldValue).length()> lengthVal){
						throw new SDPAPIException(APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),"field_update.value",messageObject);
					}
					if (!isArrayTypeField && fieldValue.toString().length()> lengthVal){
						throw new SDPAPIException(APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),"field_update.value",messageObject);
					}
				}
				break;
			// Digits only: "123" passes, while "12a", "-1" and "1.5" fail. Array-type fields are
			// never checked here.
			case "number_only":
				if(fieldValue != null && !JSONObject.NULL.equals(fieldValue)){
					Boolean numberOnly = constraintObject.getBoolean("number_only");
					if (!isArrayTypeField && numberOnly && ! fieldValue.toString().matches("[0-9]+")){
						throw new SDPAPIException(APICodes.CodeEnum.VALUE_NOT_NUMBER.getCode(),"field_update.value",messageObject);
					}
				}
				break;
			// A true mandatory flag rejects both Java null and JSONObject.NULL with
			// VALUE_MANDATORY.
			case "mandatory":
				Boolean mandatory = constraintObject.getBoolean("mandatory");
				if(mandatory && (fieldValue == null || JSONObject.NULL.equals(fieldValue))){
					throw new SDPAPIException(APICodes.CodeEnum.VALUE_MANDATORY.getCode(),"field_update.value",messageObject);
				}
				break;
			// A non-null value needs the depended-on field among the entries already validated. A
			// null value, or a null map, skips the check.
			case "depends_on":
				String depends_on_field = constraintObject.getString("depends_on");
				if (validatedFieldMap != null) {
					if (fieldValue != null && !JSONObject.NULL.equals(fieldValue)) {
						if(!validatedFieldMap.containsKey(depends_on_field)){
							throw new SDPAPIException(APICodes.CodeEnum.DEPENDENCY_VIOLATION.getCode(),"field_update.name",messageObject);
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A fixed set of five names in order. The three length and number constraints sit under a
	 * nested constraints object; mandatory and depends_on are read at the top level.
	 */
	protected ArrayList<String> getConstraintsList(String fieldName,Field f, JSONObject metaObject) throws Exception{
		ArrayList<String> constraints = new ArrayList<String>(); 
		constraints.add("constraints.exact_length");
		constraints.add("constraints.max_length");
		constraints.add("constraints.number_only");
		constraints.add("mandatory");
		constraints.add("depends_on");

		return constraints;
	}

	
	/**
	 * Resolution depends only on the meta and the entity.
	 */
	public Pair<Field,JSONObject> isValidField(String currentName,String fieldName,Entity fieldEntity, JSONObject fieldMeta, Map<String, Object> validatedFieldMap) {		
		return validateFieldBasedOnMeta(currentName,fieldName,fieldEntity,fieldMeta);
	}

	/**
	 * Matches a dotted name against meta keys by growing a prefix, so keys that themselves contain
	 * dots still match. For "site.name": if "site" is present and has "fields", the method
	 * recurses with "name" against site.fields. Otherwise it tries the key "site.name" whole.
	 * Returns null when nothing matches.
	 */
	private Pair<Field,JSONObject> validateFieldBasedOnMeta(String currentName,String fieldName,Entity fieldEntity, JSONObject fieldMeta) {
		String[] tokens = currentName.split("\\.");
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < tokens.length; i++) {
			token.append(tokens[i]); //append the token
			if(fieldMeta.has(token.toString())){
				JSONObject metaObject = fieldMeta.getJSONObject(token.toString());
				// At the last token, the full original fieldName is resolved on the entity by
				// XPath. fieldName is passed unchanged through every recursion level.
				if(i == tokens.length-1){ //if last token, do regular API field based validation
					Field f = APIFrameworkUtil.getFieldForXPath(fieldEntity, fieldName); 
					return (f != null)?Pair.of(f,metaObject):null;
				}else{
					//sub fields are validated recursively against the nested "fields" meta
					JSONObject subMeta = fieldMeta.getJSONObject(token.toString());
					if(subMeta.has("fields") && subMeta.getJSONObject("fields") != null){
						StringBuilder newToken = new StringBuilder();
						for(int j = i+1; j<tokens.length; j++){
							// Rebuilds the remaining tokens joined by dots; for tokens [a, b, c]
							// at i=0, this gives "b.c".
							newToken.append((j==tokens.length-1)?tokens[j]:tokens[j]+".");
						}
						return validateFieldBasedOnMeta(newToken.toString(),fieldName,fieldEntity,subMeta.getJSONObject("fields"));
					}
					//if the parent is an identifier field, the remaining token is a sub-attribute of it
					if(i == tokens.length-2){
						Field f = APIFrameworkUtil.getFieldForXPath(fieldEntity, fieldName); 
						if (f != null) {
							if(f.isIdentifier()){
								return Pair.of(f,metaObject);
							}
						} else {
							return null;
						}
					}
				}
			}
			// Extends the prefix so the next pass tests the longer dotted key.
			token.append(".");
		}
		return null;
	}	

	/**
	 * Collects invalid entries for each recipient kind, but throws only the first error. TO is
	 * checked before CC, and within each group the order is placeholders, then users, then org
	 * roles. Nothing is thrown when every list is valid or absent.
	 */
	protected void validateNotificationRecipients(
			Map<String, FieldDiff> diff, APIRequest apiRequest,
			WFNotificationBean notificationAction) throws Exception {
		if(notificationAction!=null){
			JSONArray invalidTOUsers=new JSONArray();
			JSONArray invalidCCUsers=new JSONArray();
			if(notificationAction.getTOUsers() !=null && notificationAction.getTOUsers().length()>0){
				JSONArray toUsers=notificationAction.getTOUsers();
				invalidTOUsers=getInvalidNotificationUsers(toUsers);
			}
			if(notificationAction.getCCUsers()!=null && notificationAction.getCCUsers().length()>0){
				JSONArray ccUsers=notificationAction.getCCUsers();
				invalidCCUsers=getInvalidNotificationUsers(ccUsers);
			}
			JSONArray invalidTOOrgRoles=new JSONArray();
			JSONArray invalidCCOrgRoles=new JSONArray();
			if(notificationAction.getTOOrgRoles()!=null && notificationAction.getTOOrgRoles().length()>0){
				JSONArray toRoles=notificationAction.getTOOrgRoles();
				invalidTOOrgRoles=getInvalidNotificationOrgRoles(toRoles);
			}

			// CC roles are passed even when empty, which is harmless because the helper returns an
			// empty array for empty input.
			if(notificationAction.getCCOrgRoles()!=null){
				JSONArray ccRoles=notificationAction.getCCOrgRoles();
				invalidCCOrgRoles=getInvalidNotificationOrgRoles(ccRoles);
			}
			JSONArray invalidToPlaceHolders=new JSONArray();
			JSONArray invalidCCPlaceHolders=new JSONArray();
			if(notificationAction.getTOPlaceholders()!=null){
				JSONArray toPlaceholders=notificationAction.getTOPlaceholders();
				invalidToPlaceHolders=getInvalidNotificationPlaceHolders(toPlaceholders);
			}
			if(notificationAction.getCCPlaceholders()!=null){
				JSONArray ccPlaceholders=notificationAction.getCCPlaceholders();
				invalidCCPlaceHolders=getInvalidNotificationPlaceHolders(ccPlaceholders);
			}
			if(invalidToPlaceHolders.length()>0 || invalidTOUsers.length()>0 || invalidTOOrgRoles.length()>0){
				if(invalidToPlaceHolders.length()>0){
					throw new SDPAPIException("admin.lifecycle.invalid.value.specified", 4001, "notification_action.notify_to.notify_placeholders");
				}
				else if(invalidTOUsers.length()>0){
					throw new SDPAPIException("admin.lifecycle.invalid.value.specified", 4001, "notification_action.notify_to.notify_users");
				}
				else if(invalidTOOrgRoles.length()>0){
					throw new SDPAPIException("admin.lifecycle.invalid.value.specified", 4001, "notification_action.notify_to.notify_org_roles");
				}
			}
			if(invalidCCPlaceHolders.length()>0 || invalidCCUsers.length()>0 ||invalidCCOrgRoles.length()>0){
				if(invalidCCPlaceHolders.length()>0){
					throw new SDPAPIException("admin.lifecycle.invalid.value.specified", 4001, "notification_action.notify_cc.notify_placeholders");
				}
				else if(invalidCCUsers.length()>0){
					throw new SDPAPIException("admin.lifecycle.invalid.value.specified", 4001, "notification_action.notify_cc.notify_users");
				}
				else if(invalidCCOrgRoles.length()>0){
					throw new SDPAPIException("admin.lifecycle.invalid.value.specified", 4001, "notification_action.notify_cc.notify_org_roles");
				}
			}
		}
	}


	/**
	 * Entries without an id are ignored. A user is invalid when the cache has no record for it,
	 * when the record lacks an SDUser table, or when its status is anything but ACTIVE (compared
	 * ignoring case).
	 */
	protected JSONArray getInvalidNotificationUsers(
			JSONArray notificationUsers) throws Exception{
		JSONArray invalidUsers=new JSONArray();
		if(notificationUsers!=null && notificationUsers.length()>0){
			for(int i=0;i<notificationUsers.length();i++){
				JSONObject user=notificationUsers.getJSONObject(i);
				if(user.has("id") && !JSONObject.NULL.equals(user.getLong("id"))){
					DataObject userDO=ServiceDeskUtil.getInstance().getUserFromLRUCache(user.getLong("id"));
					if(userDO!=null && userDO.containsTable("SDUser")){
						String status=(String)userDO.getFirstValue("SDUser", "STATUS");
						if(!status.equalsIgnoreCase("ACTIVE")){
							invalidUsers.put(user);
						}
					}

					else{
						invalidUsers.put(user);
					}
				}
			}
		}
		return invalidUsers;
	}

	protected JSONArray getInvalidNotificationOrgRoles(
			JSONArray notificationOrgRoles) throws Exception{
		JSONArray invalidOrgRoles=new JSONArray();
		if(notificationOrgRoles!=null && notificationOrgRoles.length()>0){
			for(int i=0;i<notificationOrgRoles.length();i++){
				JSONObject role=notificationOrgRoles.getJSONObject(i);
				// Ids 1 and 2 are accepted without a lookup. Any other id is invalid when
				// RoleUtils hands back the id itself as its display name, for example id 7
				// resolving to "7".
				if(role.getLong("id")!=1 && role.getLong("id")!=2){
					if(RoleUtils.getInstance().getRoleDisplayNameFromId(role.getLong("id")).equals(""+role.getLong("id"))){
						invalidOrgRoles.put(role);
					}
				}
			}
		}
		return invalidOrgRoles;
	}

	protected JSONArray getInvalidNotificationPlaceHolders(
			JSONArray notificationPlaceHolders) throws Exception{
		JSONArray invalidPlaceHolders=new JSONArray();
		if(notificationPlaceHolders!=null && notificationPlaceHolders.length()>0){
			for(int i=0;i<notificationPlaceHolders.length();i++){
				JSONObject placeholder=notificationPlaceHolders.getJSONObject(i);
				// A placeholder with an id is invalid when no display name is found for that id.
				if(placeholder.has("id") && !JSONObject.NULL.equals(placeholder.getLong("id"))){
					if(ServiceDeskUtil.getInstance().getPlaceHolderName(placeholder.getLong("id"), "DISPLAY_NAME")==null){
						invalidPlaceHolders.put(placeholder);
					}
				}
			}
		}
		return invalidPlaceHolders;
	}

	/**
	 * Merges the value criteria into the builder's list info. An existing single criterion object
	 * is placed first in a new array, followed by the new criteria. An existing array has the new
	 * criteria appended in place. Absent criteria are simply set, and a new list-info object is
	 * created if none was given.
	 */
	protected JSONObject getListInfoForFieldValueValidation(JSONObject listInfoObject, Field apiField, Field originalField, Object fieldValue, JSONObject metaObject, Map<String, Object> validatedFieldMap) throws Exception {
		JSONArray searchCritArr = getSearchCriteriaForHrefValidation(listInfoObject, apiField, originalField, fieldValue, metaObject, validatedFieldMap);

		// A null result from an overriding criteria builder leaves the list info unchanged.
		if(searchCritArr != null){
			if(listInfoObject != null && listInfoObject.has("search_criteria")){
				JSONArray scArr = new JSONArray();
				if(listInfoObject.get("search_criteria") instanceof JSONObject){
					scArr.put(listInfoObject.getJSONObject("search_criteria"));
					for(int i=0;i<searchCritArr.length();i++){
						scArr.put(searchCritArr.get(i));
					}
				}else if(listInfoObject.get("search_criteria") instanceof JSONArray){
					scArr = listInfoObject.getJSONArray("search_criteria");
					for(int i=0;i<searchCritArr.length();i++){
						scArr.put(searchCritArr.get(i));
					}
				}

				listInfoObject.put("search_criteria", scArr);
			}else{
				listInfoObject = (listInfoObject != null) ? listInfoObject : new JSONObject();
				listInfoObject.put("search_criteria", searchCritArr);
			}
		}
		return listInfoObject;
	}


	protected JSONArray getSearchCriteriaForHrefValidation(JSONObject listInfoObject, Field apiField, Field originalField, Object fieldValue, JSONObject metaObject, Map<String, Object> validatedFieldMap) throws Exception {
		JSONArray searchCritArr = new JSONArray();
		JSONObject searchCriteria = new JSONObject();
		// Dynamic fields are searched on "name"; other fields are searched on their own API name.
		searchCriteria.put("field", (apiField.isDynamicField()) ? "name":apiField.getName());
		// Array text on a collection or multi-select field is sent as "values". For example,
		// "[4,9]" becomes values [4,9], while a plain 4 is sent as value 4.
		if(fieldValue.toString().startsWith("[") && fieldValue.toString().endsWith("]") && (originalField.isCollection() || FieldType.MULTI_SELECT == originalField.getFieldType())){
			fieldValue = new JSONArray(fieldValue.toString());
			searchCriteria.put("values",fieldValue);
		} else {
			searchCriteria.put("value", fieldValue);
		}
		searchCriteria.put("condition", "is");
		searchCriteria.put("logical_operator", "and");
		searchCritArr.put(searchCriteria);
		
		//restrict the search by the value already given for the field this one depends on
		if (metaObject != null && metaObject.has("depends_on") && !metaObject.isNull("depends_on") && !apiField.isDynamicField()) {
			String dependsOn = metaObject.getString("depends_on");
			Entity fieldEntity = originalField.getEntity();
			Entity referEntity = originalField.getRefEntity();
			Field dependsOnField = EntityFields.getFieldByName(fieldEntity, dependsOn);
			Entity dependsOnFieldRefEntity = dependsOnField.getRefEntity();
			Field dependentFieldInRefEntity = EntityFields.getRelationshipField(referEntity,dependsOnFieldRefEntity);
			// If there is no relationship field, or the depended-on field has not been validated
			// yet, only the first criterion is sent.
			if(dependentFieldInRefEntity !=null) {
				//If dependentEntity is already validated.
				if (validatedFieldMap != null && validatedFieldMap.containsKey(dependsOn) && validatedFieldMap.get(dependsOn) != null) {
					searchCriteria = new JSONObject();
					String dependsOnFieldValueStr = String.valueOf(validatedFieldMap.get(dependsOn));
					searchCriteria.put("field", (dependentFieldInRefEntity.isDynamicField()) ? "name":dependentFieldInRefEntity.getName());
					if(dependsOnFieldValueStr.startsWith("[") && dependsOnFieldValueStr.endsWith("]") && (dependentFieldInRefEntity.isCollection() || FieldType.MULTI_SELECT == dependentFieldInRefEntity.getFieldType())){
							fieldValue = new JSONArray(dependsOnFieldValueStr);
							searchCriteria.put("values",validatedFieldMap.get(dependsOn));
					} else {
						searchCriteria.put("value", validatedFieldMap.get(dependsOn));
					}
					searchCriteria.put("condition", "is");
					searchCriteria.put("logical_operator", "and");
					searchCritArr.put(searchCriteria);
					
				} else {
					return searchCritArr;
				}
			}
		}
		return searchCritArr;
	}
	
	/**
	 * Checks shape by the value's text form. For example, "[1]" on a non-array, non-string field
	 * fails; 5 on an array field fails; "yes" on a boolean fails, while true or "true" passes.
	 * STRING fields may hold bracketed text.
	 */
	protected void validateFieldValueType(String fieldName, Entity moduleEntity, Object fieldValue, Field f, JSONObject metaObject, Map<String, Object> validatedFieldMap) throws Exception {
		//if fieldValue is null/empty or JSONObject.NULL then no need to do any validation
		
		if(fieldValue != null && !JSONObject.NULL.equals(fieldValue)){
			boolean isArrayTypeField = (f.isCollection() || f.getFieldType() == FieldType.JSONARRAY || f.getFieldType() == FieldType.MULTI_SELECT);
			JSONObject messageObject = new JSONObject();
			messageObject.put("field_key", fieldName);
			if(!isArrayTypeField && f.getFieldType() != FieldType.STRING && String.valueOf(fieldValue).startsWith("[") && String.valueOf(fieldValue).endsWith("]")){
				//an array value is not accepted for a non-array, non-string field
				throw new SDPAPIException(4001, "field_update.value", messageObject);
			} else if(isArrayTypeField && (!String.valueOf(fieldValue).startsWith("[") || !String.valueOf(fieldValue).endsWith("]"))){
				//an array type field needs an array value
				throw new SDPAPIException(4001, "field_update.value", messageObject);
			} else if(f.getFieldType() == FieldType.BOOLEAN && !"true".equals(String.valueOf(fieldValue)) && !"false".equals(String.valueOf(fieldValue))){
				//handling the boolean type case to throw exception if different value is passed other than true/false.
				throw new SDPAPIException(4001, "field_update.value", messageObject);
			} else if(f.getFieldType() == FieldType.REFERED_FIELD){
				//referred fields are checked against the identifier field of the referred entity
				Field idField = f.getRefEntity().getIdentifierField();
				if(f.isCollection()){
					JSONArray arr = new JSONArray(String.valueOf(fieldValue));
					for(int i=0;i<arr.length();i++){
						try {
							EntityTransformer transformer = idField.getEntity().getTransformer();
							transformer.getValueToStore(idField, arr.get(i));
						} catch (Exception e) {
							throw new SDPAPIException(4001, "field_update.value", messageObject);
						}
					}
				}else{
					try {
						EntityTransformer transformer = idField.getEntity().getTransformer();
						transformer.getValueToStore(idField, fieldValue);
					} catch (Exception e) {
						throw new SDPAPIException(4001, "field_update.value", messageObject);
					}
				}
			} else {
				// All other fields get a trial conversion through their own entity's transformer,
				// and a failed conversion is reported as 4001.
				try {
					EntityTransformer transformer = f.getEntity().getTransformer();
					transformer.getValueToStore(f, fieldValue); //added to do basic validation
				} catch (Exception e) {
					throw new SDPAPIException(4001, "field_update.value");
				}
			}
		}
	}
	
	/**
	 * Calls preProcess of the superclass and then sets the order of the
	 * field-update actions.
	 */
	@Override
	public void preProcess(Map<String,FieldDiff> diff,EntityBeanObject currentBean)  throws Exception{
		super.preProcess(diff, currentBean);
		WFActionBean actionBean = (WFActionBean) currentBean;
		if(actionBean != null && WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType()) == WorkFlowConfig.ActionType.FIELD_UPDATE){
			JSONArray fieldUpdateArr = actionBean.getFieldUpdateActions();
			// Order is 1-based array position and overwrites any order the client sent. For
			// example, three entries get orders 1, 2 and 3.
			for(int i=0;i<fieldUpdateArr.length();i++){
				JSONObject fieldUpdateObj = fieldUpdateArr.getJSONObject(i);
				fieldUpdateObj.put("order", i+1);
			}
		}
	}
}
