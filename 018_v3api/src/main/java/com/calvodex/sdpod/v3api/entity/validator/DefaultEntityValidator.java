/*
 * Validates an entity bean against its entity's field definitions and fills in derived values
 * before it is saved. validateAndPreProcess reads the current request from APIContext and may
 * check field authorization. On ADD it fills reference data from navigation info and
 * sequence-number placeholders. It then fills UDF defaults, placeholders and reference IDs, diffs
 * the old and new beans, and runs validate and preProcess. validate goes through
 * doFieldValidation, which applies per-field checks, dynamic UDF checks, criteria parsing and
 * combined-unique checks. The protected hooks let subclasses add or replace checks, and each
 * failed check throws SDPAPIException with a code and usually the field name.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.interfaces.EntityValidator;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Default implementation of EntityValidator completely validates the bean object with it's entity definition. 
 */
public class DefaultEntityValidator implements EntityValidator {
	
	/**
	 * Used only to log rule parse failures before they are turned into error 4001.
	 */
	private static final Logger LOGGER = Logger.getLogger(DefaultEntityValidator.class.getName());
	
	/**
	 * The entity whose field definitions drive every check, set once in the constructor and read
	 * by subclasses.
	 */
	protected Entity entity;

	public DefaultEntityValidator(Entity entity) {
		super();
		this.entity = entity;
	}
	
	/**
	 * This method will do all the validation and preprocessing which could be overwritten by it's subclasses and can do specific validation and preprocessing.
	 */
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		
		// The request comes from APIContext, so this must run while a request is set there; its
		// operation and policy flags select which steps run.
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		// Authorization check
		if(!apiRequest.requestPolicy.skipAuthorization && !apiRequest.requestPolicy.skipBasicValidation && entity.doFieldsAuthorization()) {
			doFieldAuthorizationCheck(newBean, apiRequest);
		}
		
		
		// Navigation reference data and user value holders are filled only for ADD.
		if(apiRequest.operation.equals(EntityOperation.ADD)) {	
			EntityBeanUtil.fillRefEntityDataFromNavigationInfo(entity, newBean, apiRequest.navigationInfo);
			// Fill user value holder;
			fillUVHValues(newBean);
		}
		
		// Fill default values for udfs
		fillUdfDefaultValues(newBean);
		
		// Fill the Place holder values
		fillPlaceHolders(oldBean, newBean, apiRequest);
		
		// Every fill step runs before the diff is taken, so the diff and the checks that use it
		// see the filled values.
		checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
		
		// Get the difference beteen old bean and new bean
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
		// Validate the new bean with its entity configuration
		if(!validate(diff, newBean, apiRequest)) {
			// The validate method in this class either returns true or throws, so 4001 is raised
			// here only when an override returns false.
			throw new SDPAPIException(4001);
		}
		// Do the pre process before update the values in database
		preProcess(diff, newBean);
	}
	
	
	/**
	 * Checks every entity field, not only the changed ones, and stops at the first denied field.
	 */
	private void doFieldAuthorizationCheck(EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		List<Field> fields = EntityFields.getFields(entity);
		for(Field field : fields) {
			if(!doFieldAuthorizationCheck(field, apiRequest.operation, currentBean, apiRequest)) {
				throw new SDPAPIException(4020, field.getName());
			}
		}
	}
	
	/**
	 * Hook that allows every field by default. validateField calls it as well and ignores its
	 * return value, so an override that must reject there has to throw.
	 */
	protected boolean doFieldAuthorizationCheck(Field field, EntityOperation operation, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		return true;
	}
	
	/**
	 * Method to generate user value holders (UVH@hash) for sequence number udf fields on add.
	 */
	public void fillUVHValues(EntityBeanObject bean) throws Exception {
		// Each UDF holder field maps its dynamic fields by key; holders with no dynamic fields are
		// left untouched.
		List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
		APIRequest apiRequest = APIContext.getAPIRequest();
		for (Field udfHolder : udfHolders) {
			Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);
			if (udfFields != null && !udfFields.isEmpty()) {
				// Any existing holder object is reused, so values already in the bean are kept and
				// only sequence-number keys are overwritten.
				JSONObject eob = bean.has(udfHolder.getName()) ? bean.optJSONObject(udfHolder.getName()): new JSONObject();
				for (Map.Entry<String, Field> entry : udfFields.entrySet()) {
					String key = entry.getKey();
					DynamicField field = (DynamicField) entry.getValue();
					if (FieldType.SEQUENCE_NUMBER.equals(field.getFieldType()) && EntityOperation.ADD.equals(apiRequest.operation)) {
						// The placeholder is built from the key's Java hash code; for example, key
						// "a" gets "UVH@97".
						eob.put(key, "UVH@" + key.hashCode()); // "UVH@" + key.hashCode() => user value holder
					}
				}
				// The holder object is written back even when no key was a sequence number, so the
				// bean has the holder after this runs.
				bean.put(udfHolder.getName(), eob);
			}
		}
	}
	
	/**
	 * Method to add the default values of udf fields
	 * @param bean
	 * @throws Exception
	 */
	public void fillUdfDefaultValues(EntityBeanObject bean) throws Exception{
		APIRequest apiRequest = APIContext.getAPIRequest();
		List<Field> entityFields = EntityFields.getUDFHolderFields(entity);
		for (Field temp : entityFields) {
			// A missing holder starts as an empty object, which lets defaults be added to it.
			JSONObject inputJSON = bean.optJSONObject(temp);
			if (inputJSON == null) {
				inputJSON = new JSONObject();
			}
			Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(temp);
			// Holders without dynamic fields are skipped and not written back.
			if(udfFields == null || udfFields.size() == 0){
				continue;
			}
			for (Map.Entry<String, Field> entry : udfFields.entrySet()) {
				String key = entry.getKey();
				DynamicField field = (DynamicField) entry.getValue();
				String defaultValue = field.getDefaultValue();
				// Because && binds tighter than ||, a key is skipped when it is present and was
				// given by the user, or when it has no default. A present value the user did not
				// send, such as one merged from the stored record, can be replaced.
				if (inputJSON.has(key) && bean.isUserGivenField(temp.getName() + "." + key) || !StringUtils.isNotEmpty(defaultValue)) {
					continue;
				}
				// The default is known to be non-empty here, so charAt(0) is safe. Defaults that
				// start with '$' are resolved on every operation, while plain defaults apply only
				// on ADD.
				if (defaultValue.charAt(0) == '$') {// if place holder exists
					inputJSON.put(key, ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue(defaultValue, field, apiRequest.operation));
				} else if (EntityOperation.ADD.equals(apiRequest.operation)) {
					if(field.isSelectable() && field.getRefEntity() != null){
						// For selectable reference fields the default is JSON object text. Its
						// "id" is read with optLong, which gives 0 when the key is absent, and
						// turned into a reference object.
						JSONObject jsonObject = new JSONObject(defaultValue);
						inputJSON.put(key, EntityBeanUtil.getTempObject(field.getRefEntity(), jsonObject.optLong("id")));
					}else{
						inputJSON.put(key, defaultValue);
					}
				}
			}
			 // The holder is written back even when no default was added.
			 bean.put(temp, inputJSON);
		}
	}
	
	/**
	 * Overridable step that delegates placeholder filling to EntityBeanUtil, with the old bean
	 * available for comparison.
	 */
	public void fillPlaceHolders(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		EntityBeanUtil.fillPlaceHolderValues(newBean, apiRequest.operation, oldBean);
	}
	
	/**
	 * Overridable step that fills reference IDs using the entity, the operation and the navigation
	 * info.
	 */
	public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		EntityBeanUtil.checkAndFillRefEntityIDs(newBean, entity, apiRequest.operation, apiRequest.navigationInfo, oldBean);
	}
	
	/**
	 * Method to validate bean object with its validation configuration
	 * 
	 * @param diff : Difference between the old and the new bean object
	 * @param currentBean : Bean object constructed from input beanobject merged with already exists value(in case of update). 
	 */
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// When basic validation is skipped, no field checks run and the method still returns true.
		if(!apiRequest.requestPolicy.skipBasicValidation) {
			doFieldValidation(diff, apiRequest, currentBean);
		}
		return true;
	}
	
	/**
	 * Do field validation check
	 * @param diff : Difference between the old and the new bean object
	 * @param currentBean : Bean object constructed from input beanobject merged with already exists value(in case of update).
	 * @return
	 * @throws Exception
	 */
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		// Validation rules are evaluated for every operation, before any per-field check.
		EntityBeanUtil.evaluateValidationRules(entity, currentBean, diff, apiRequest.operation);
		List<Field> fields = new ArrayList<Field>();
		// On UPDATE only the fields named in the diff are checked. A diff key that is not an
		// entity field is mapped to its UDF holder, and the contains test stops a holder from
		// being added twice when several of its UDFs changed.
		if(apiRequest.operation == EntityOperation.UPDATE) {
			if(diff != null) {
				for (Map.Entry<String, FieldDiff> entry : diff.entrySet()) {
					Field  field = EntityFields.getFieldByName(entity, entry.getKey());
					FieldDiff fDiff = entry.getValue();
					if(field == null && fDiff.getUDFHolder() != null) {
						field = EntityFields.getFieldByName(entity, fDiff.getUDFHolder());
					}
					if(!fields.contains(field)) {
						fields.add(field);
					}
				}
			}
		}
		else {
			// Get all fields of the entity and iterating through each fields
			fields = EntityFields.getFields(entity);
		}
		for(Field field : fields) {
			// Identifier fields are never validated here.
			if(field.isIdentifier()) {
				continue;
			}
			validateField(field, diff, apiRequest, currentBean);
			// A UDF holder is first validated as a field and then has each of its dynamic fields
			// validated.
			if(field.isUDFFieldHolder()) {
				fetchAndValidateDynamicFields(field, apiRequest, diff, currentBean);				
			}
		}
		// Criteria parsing and combined-unique checks run once per bean, after all per-field
		// checks.
		doCriteriaFieldValidation(currentBean);
		doCombinedUniqueCheck(diff, currentBean);
		return true;
	}
	
	private void validateField(Field field, Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		// The checks run in this order and each throws at the first failure: nullable 4012,
		// internal 4010, read-only 4014, unique 4008, non-editable 4009.
		doNullableCheck(field, apiRequest.operation, currentBean);
		doInternalFieldCheck(field, apiRequest.operation, currentBean);
		doReadOnlyFieldCheck(field, apiRequest.operation, apiRequest.requestPolicy.isImport, currentBean);
		doIndividualUniqueCheck(field, apiRequest.operation, diff, currentBean);
		doNonEditableCheck(field, apiRequest.operation, diff, currentBean);
		// Value checks apply only to a field that is being added or changed and that holds a
		// non-null value.
		if((apiRequest.operation == EntityOperation.ADD || (diff != null && diff.containsKey(field.getName()))) && !currentBean.isNull(field) && currentBean.has(field)
				) {
			if(field.isDynamicField()) {
				//start validate udf custom field
				DynamicField dynamicField = (DynamicField)field;
				Object val = currentBean.get(dynamicField);
				Object currentValueInDB = null;
				String fieldKey = dynamicField.getName();
				// On update the stored value is taken from the diff so the dynamic field check can
				// compare it with the new value.
				if(diff != null && diff.containsKey(fieldKey)) {
					currentValueInDB = diff.get(fieldKey).getOldValue();
				}
				ApiInterfaceUtil.getApiInterfaceImpl().validateDynamicFieldValue(dynamicField, val, currentValueInDB);
			}
			doFieldConstraintsCheck(field, currentBean.get(field));
		}
		doFieldAuthorizationCheck(field, apiRequest.operation, currentBean, apiRequest);
   }

    /** The validator that the entity's criteria fields are parsed with: its handler's, unless the entity's validator gives its own. */
    public RuleValidator getRuleValidatorInstance(Entity entityForRule, EntityBeanObject currentBean) throws SDPAPIException {
        return ((PreDefaultEntityHandler) entityForRule.getHandlerInstance()).getRuleValidatorInstance(entityForRule, currentBean);
    }

    private void doCriteriaFieldValidation(EntityBeanObject currentBean) throws SDPAPIException {
        // An entity with no criteria fields skips the handler lookup entirely.
        List<Field> fields = EntityFields.getFieldsByType(entity, FieldType.CRITERIA);
        if(fields == null || fields.isEmpty()) return;

        EntityHandler handler = (EntityHandler)entity.getHandlerInstance();
        // Criteria are parsed only for entities whose handler is a PreDefaultEntityHandler, which
        // also makes the cast in getRuleValidatorInstance hold for this entity.
        if(handler instanceof PreDefaultEntityHandler) {
            RuleValidator validator = getRuleValidatorInstance(entity, currentBean);
            for(Field field: fields) {
                Object val = currentBean.opt(field);
                try {
                    // Only object or array values are parsed; null or any other type passes
                    // unchecked.
                    if(val instanceof JSONObject) {
                        RuleParser.getRule((JSONObject)val, validator);
                    } else if(val instanceof JSONArray) {
                        RuleParser.getRule((JSONArray)val, validator);
                    }
                } catch (RuleParserException ex) {
                    // The parser's message is logged, and the client gets only 4001 with the field
                    // name.
                    LOGGER.severe(ex.getMessage());
                    throw new SDPAPIException(4001, field.getName());
                }
            }
        }
    }
	
	/**
	 * Hook that validates a holder's dynamic fields only when a request is set in APIContext.
	 */
	protected void doCustomFieldValidation(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws SDPAPIException {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest != null) {
			fetchAndValidateDynamicFields(field, apiRequest, diff, currentBean);
		}
		
	}
	
	private void fetchAndValidateDynamicFields(Field field, APIRequest apiRequest, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws SDPAPIException {
		try {
			// The method returns early when the diff is empty, unless this is an ADD on a UDF
			// holder, which is always checked.
			if((!field.isUDFFieldHolder() || apiRequest.operation != EntityOperation.ADD) && diff.isEmpty()) {
				return;
			}
			
			Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(field);
			
			JSONObject udfJSON = currentBean.optJSONObject(field);
			if(udfJSON == null) {
				return;
			}
			
			// The keys are copied so that removeAll does not change the bean's JSON.
			Set<String> inputUDFFields = new HashSet<String>(udfJSON.keySet());
			Set<String> holderFields = dynamicFields.keySet();
			inputUDFFields.removeAll(holderFields);
			if(inputUDFFields.size() > 0) {
				// Unknown keys are reported with the holder prefix; for example, key "x" under
				// holder "udf" becomes "udf.x", with error 4011.
				List<String> invalidFields = inputUDFFields.stream().map(f -> field.getName()+"."+f).collect(Collectors.toList());
				throw new SDPAPIException(4011, invalidFields);
			}
			
			//Validate each UDF
			for(Map.Entry<String, Field> fieldEntry: dynamicFields.entrySet()) {
				DynamicField dynamicField = (DynamicField)fieldEntry.getValue();
				// Each dynamic field goes through the same checks as an ordinary field.
				validateField(dynamicField, diff, apiRequest, currentBean); 
			}
		}
		catch(SDPAPIException sdpex) {
			// Validation errors keep their own code, while any other exception becomes 4012 with
			// the holder's name.
			throw sdpex;
		}
		catch(Exception e) {
			throw new SDPAPIException(4012, field.getName());
		}
	}
	
	protected void doFieldConstraintsCheck(Field field, Object value) throws SDPAPIException {
		EntityBeanUtil.doFieldConstraintsCheck(field, value);
	}
	
	/**
	 * Non-nullable fields are always checked on ADD, but on UPDATE only when the bean carries the
	 * field.
	 */
	protected boolean doNullableCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
		String fieldName = field.getName();
		boolean canCheckNullable = !field.isNullable() && ((oper.equals(EntityOperation.UPDATE) && currentBean.has(field)) || oper.equals(EntityOperation.ADD));
		if(canCheckNullable && !EntityBeanUtil.doNullableCheck(field, currentBean)) {
			throw new SDPAPIException(4012, fieldName);
		}
		return true;
	}
	
	/**
	 * The internal-field check applies only to ADD and never to imports.
	 */
	protected boolean doInternalFieldCheck(Field field, EntityOperation oper, boolean isImport, EntityBeanObject currentBean) throws SDPAPIException{
		if (oper.equals(EntityOperation.ADD) && !isImport && !EntityBeanUtil.doInternalFieldCheck(field, currentBean)) {
			throw new SDPAPIException(4010, field.getName());
		}
		return true;
	}
	
	/**
	 * Overload that reads the import flag from the current request.
	 */
	protected boolean doInternalFieldCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
		APIRequest apiRequest = APIContext.getAPIRequest();
		return doInternalFieldCheck(field, oper, apiRequest.requestPolicy.isImport, currentBean);
	}
	
	/**
	 * The read-only check applies only to ADD and never to imports.
	 */
	protected boolean doReadOnlyFieldCheck(Field field, EntityOperation oper, boolean isImport, EntityBeanObject currentBean) throws SDPAPIException{
		if(oper.equals(EntityOperation.ADD) && !isImport && !EntityBeanUtil.doReadOnlyCheck(field, currentBean)) {
			throw new SDPAPIException(4014, field.getName());
		}
		return true;
	}
	
	/**
	 * Unlike the other overloads, this one always treats the request as not an import.
	 */
	protected boolean doReadOnlyFieldCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
		return doReadOnlyFieldCheck(field, oper, false, currentBean);
	}
	
	/**
	 * The unique check runs for every operation, and the diff lets EntityBeanUtil judge whether
	 * the value changed.
	 */
	protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws DataAccessException, Exception {
		if(!EntityBeanUtil.doIndividualUniqueCheck(this.entity, field, currentBean, diff)) {
			throw new SDPAPIException(4008,field.getName());
		}
		return true;
	}
	
	protected boolean doCombinedUniqueCheck(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		return EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, diff);
	}
	
	/**
	 * The non-editable check applies only to UPDATE and never to imports.
	 */
	protected boolean doNonEditableCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, boolean isImport, EntityBeanObject currentBean) throws Exception {
		if(oper.equals(EntityOperation.UPDATE) && !isImport && !EntityBeanUtil.doNonEditableCheck(field, currentBean, diff)) {
			throw new SDPAPIException(4009, field.getName());
		}
		return true;
	}
	
	protected boolean doNonEditableCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		return doNonEditableCheck(field, oper, diff, apiRequest.requestPolicy.isImport, currentBean);
	}
	
	/**
	 * Hook that runs only after validation has passed, with the same diff; the base version does
	 * nothing.
	 */
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		
	}
}
