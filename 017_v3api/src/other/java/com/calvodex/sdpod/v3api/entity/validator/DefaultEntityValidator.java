/*
 * Default validation of an entity's bean before it is saved. validateAndPreProcess reads the
 * current API request and, on add, fills reference data from navigation info and custom-field
 * defaults; it then fills placeholders and reference IDs, computes the old/new field diff, runs
 * validate, then preProcess. Validation walks each non-identifier field through nullable,
 * internal, read-only, unique, non-editable and custom-field checks, then criteria fields and
 * combined uniqueness; a failed check throws an SDPAPIException carrying an error code and usually
 * the field name. The public and protected steps are hooks a subclass can override.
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
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.interfaces.EntityValidator;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultEntityValidator implements EntityValidator {

    private static final Logger LOGGER = Logger.getLogger(DefaultEntityValidator.class.getName());
    /**
     * The entity whose fields and handler every check looks up.
     */
    protected Entity entity;

    public DefaultEntityValidator(Entity entity) {
        this.entity = entity;
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Navigation-info and custom-field default filling happen only when adding.
        if(apiRequest.operation.equals(EntityOperation.ADD)) {
            EntityBeanUtil.fillRefEntityDataFromNavigationInfo(entity, newBean, apiRequest.navigationInfo);
            fillUdfDefaultValues(newBean);
        }
        fillPlaceHolders(oldBean, newBean, apiRequest);
        checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
        // The diff is taken only after every filling step, so filled values reach the checks as
        // changes; validate and preProcess share this one map.
        Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
        // A false result ends the request with error code 4001 before preProcess runs.
        if(!validate(diff, newBean, apiRequest)) throw new SDPAPIException(4001);
        preProcess(diff, newBean);
    }

    /**
     * For each custom-field holder field, rebuilds its value as a new object with one entry per
     * dynamic field: the input value when the bean's JSON has that key, else the field's default
     * when not null, else nothing. Holders with no dynamic fields are left untouched. Example:
     * input {a:1} with dynamic fields a and b, b defaulting to "x", becomes {a:1, b:"x"}; input
     * keys that are not dynamic fields are dropped.
     */
    public void fillUdfDefaultValues(EntityBeanObject bean) throws Exception {
        List<Field> entityFields = EntityFields.getUDFHolderFields(entity);
        for(Field temp : entityFields) {
            JSONObject inputJSON = bean.optJSONObject(temp);
            Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(temp);
            if(udfFields != null && udfFields.size() != 0){
                EntityBeanObject eob = new EntityBeanObject();
                for(Map.Entry<String, Field> entry : udfFields.entrySet()) {
                    String key = entry.getKey();
                    DynamicField field = (DynamicField)entry.getValue();
                    String defaultValue = field.getDefaultValue();
	                if(inputJSON != null && inputJSON.has(key)) {
	                    eob.put(key , inputJSON.get(key));
	                } else if (defaultValue != null) {
	                    eob.put(key ,defaultValue);
	                }
                }
                bean.put(temp, eob);
            }
        }
    }

    public void fillPlaceHolders(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        EntityBeanUtil.fillPlaceHolderValues(newBean, apiRequest.operation,oldBean);
    }

    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        EntityBeanUtil.checkAndFillRefEntityIDs(newBean,entity,apiRequest.operation,apiRequest.navigationInfo, oldBean);// now fill ref entity ids
    }

    /**
     * Failed checks throw rather than return false, so this returns true whenever it returns;
     * skipBasicValidation skips all field checks.
     */
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        if (!apiRequest.skipBasicValidation) {
            doFieldValidation(diff, apiRequest, currentBean);
        }
        return true;
    }

    /**
     * Entity validation rules run first, then the per-field checks in a fixed order, then the
     * criteria-field and combined-unique checks.
     */
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        EntityBeanUtil.evaluateValidationRules(entity, currentBean, diff, apiRequest.operation);
        List<Field> fields = EntityFields.getFields(entity);
        for(Field field : fields) {
            // Identifier fields skip every per-field check.
            if(field.isIdentifier()){
                continue;
            }
            doNullableCheck(field, apiRequest.operation, currentBean);
            doInternalFieldCheck(field, apiRequest.operation, currentBean);
            doReadOnlyFieldCheck(field, apiRequest.operation, apiRequest.isImport, currentBean);
            doIndividualUniqueCheck(field, apiRequest.operation, diff, currentBean);
            doNonEditableCheck(field, apiRequest.operation,diff,currentBean);
            // Custom-field values are checked only on fields that hold them.
            if(field.isUDFFieldHolder()) {
                doCustomFieldValidation(field, apiRequest.operation, diff, currentBean);
            }
        }
        doCriteriaFieldValidation(currentBean);
        doCombinedUniqueCheck(diff, currentBean);
        return true;
    }
    /**
     * Parses each criteria field's value, object or array, into a rule with a validator bound to
     * the referred entity, turning a parse error into error code 4001 with the field name. Runs
     * only for entities whose handler is a PreDefaultEntityHandler; values of other types are not
     * parsed.
     */
    private void doCriteriaFieldValidation(EntityBeanObject currentBean) throws SDPAPIException {
        List<Field> fields = EntityFields.getFieldsByType(entity, FieldType.CRITERIA);
        if(fields== null || fields.isEmpty()){
            return;
        }
        EntityHandler handler = (EntityHandler)EntityLocator.getEntityHandler(entity);
        if(handler instanceof PreDefaultEntityHandler){
            RuleValidator validator = getRuleValidatorInstance(entity,currentBean);
            for(Field field : fields){
                Object val = currentBean.opt(field);
                Rule rule = null;
                try {
                    if(val instanceof JSONObject){
                        rule = RuleParser.getRule((JSONObject)val,validator);
                    }else if(val instanceof JSONArray){
                        rule = RuleParser.getRule((JSONArray)val,validator);
                    }
                }catch(RuleParserException ex){
                    LOGGER.severe(ex.getMessage());
                    throw new SDPAPIException(4001,field.getName());
                }
            }
        }
    }
    /**
     * Casts the entity's handler to PreDefaultEntityHandler, so callers must check that type
     * first, as doCriteriaFieldValidation does.
     */
    public RuleValidator getRuleValidatorInstance(Entity entityForRule,EntityBeanObject currentBean) throws SDPAPIException{
        EntityHandler handler = (EntityHandler)EntityLocator.getEntityHandler(entityForRule);
        return new EntityRuleValidator(((PreDefaultEntityHandler)handler).getRefferedEntity(currentBean),currentBean);
    }

    /**
     * Runs on add, or whenever the diff is not empty, as the condition groups; outside add, only
     * dynamic fields whose names appear in the diff are checked. A present, non-null value must
     * pass the API interface implementation's dynamic-field value check and the field constraints.
     * SDPAPIException passes through unchanged; any other exception becomes error code 4012 with
     * the holder's name.
     */
    protected void doCustomFieldValidation(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws SDPAPIException{
        try {
            if (field.isUDFFieldHolder() && oper == EntityOperation.ADD || !diff.isEmpty()) {
                Map<String, Field> fields = UDFValueHandler.getDynamicFields(field);
                for(Map.Entry<String, Field> fieldEntry : fields.entrySet()){
                    DynamicField df = (DynamicField)fieldEntry.getValue();
                    if (!(oper == EntityOperation.ADD) && !diff.containsKey(df.getName())) {
                        continue;
                    }
                    if (!currentBean.isNull(df) && currentBean.has(df)) {
                        Object val = currentBean.get(df);
                        if(!ApiInterfaceUtil.getApiInterfaceImpl().validateDynamicFieldValue(df,val)){
                            throw new SDPAPIException(4001,df.getName());
                        }
                        doFieldConstraintsCheck(df, val);
                    }
                }
            }
        }catch(SDPAPIException sdpex){
            throw sdpex;
        }
        catch (Exception e) {
            throw new SDPAPIException(4012,field.getName());
        }
    }

    protected void doFieldConstraintsCheck(Field field,Object value)throws Exception{
        if(!EntityBeanUtil.doFieldConstraintsCheck(field,value)){
            throw new SDPAPIException(4001,field.getName());
        }
    }

    protected boolean doNullableCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
        String fieldName = field.getName();
        // Only non-nullable fields are checked: always on add, and on update only when the bean
        // carries the field, so a partial update may omit it.
        boolean canCheckNullable = !field.isNullable() && ((oper.equals(EntityOperation.UPDATE) && currentBean.has(field)) || (oper.equals(EntityOperation.ADD)));
        if(canCheckNullable && !EntityBeanUtil.doNullableCheck(field,currentBean)){
            throw new SDPAPIException(4012,fieldName);
        }
        return true;
    }

    protected boolean doInternalFieldCheck(Field field, EntityOperation oper ,EntityBeanObject currentBean) throws SDPAPIException {
        // Only adds are checked; updates pass.
        if(oper.equals(EntityOperation.ADD) && !EntityBeanUtil.doInternalFieldCheck(field,currentBean)){
            throw new SDPAPIException(4010,field.getName());
        }
        return true;
    }

    protected boolean doReadOnlyFieldCheck(Field field, EntityOperation oper ,  boolean isImport,EntityBeanObject currentBean) throws SDPAPIException {
        // Imports are exempt from the read-only check, and only adds are checked.
        if(oper.equals(EntityOperation.ADD) && !isImport && !EntityBeanUtil.doReadOnlyCheck(field,currentBean)){
            throw new SDPAPIException(4014,field.getName());
        }
        return true;
    }

    /**
     * Same check, treating the request as not an import.
     */
    protected boolean doReadOnlyFieldCheck(Field field, EntityOperation oper ,EntityBeanObject currentBean) throws SDPAPIException{
        return doReadOnlyFieldCheck(field, oper, false, currentBean);
    }

    protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws DataAccessException, Exception {
        // Runs on every operation, unlike the add-only checks above.
        if(!EntityBeanUtil.doIndividualUniqueCheck(entity,field,currentBean, diff)){
            throw new SDPAPIException(4008,field.getName());
        }
        return true;
    }

    protected boolean doCombinedUniqueCheck(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        return EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, diff);
    }

    protected boolean doNonEditableCheck(Field field,EntityOperation oper, Map<String,FieldDiff> diff,EntityBeanObject currentBean) throws Exception{
        // Non-editable fields are checked only on update, against the diff; failure gives error
        // code 4009 with no field name.
        if(oper.equals(EntityOperation.UPDATE)) {
            if(!EntityBeanUtil.doNonEditableCheck(field, currentBean, diff)){
                throw new SDPAPIException(4009);
            }
        }
        return true;
    }

    /**
     * Empty hook called last by validateAndPreProcess, after validation passed, with the same diff
     * and bean.
     */
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {

    }
}
