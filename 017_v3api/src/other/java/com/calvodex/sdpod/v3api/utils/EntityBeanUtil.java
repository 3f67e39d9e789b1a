/*
 * Validates and prepares entity beans for add and update requests, and computes the field-level
 * differences between an old and a new bean. The check methods walk the entity's field lists from
 * EntityFields and report a failure by throwing SDPAPIException with an error code and the field
 * name, except that the combined-unique path can also return false; their do... counterparts test
 * one field and return a boolean. Uniqueness checks query the database through DataAccessUtil, and
 * on update they take the map built by getDiff so a reference field's previous id can be read back
 * through getCurrentValueInDB. The fill methods change the input bean in place: parent references
 * from navigation info, placeholder defaults, and resolved ids of referenced entities. The
 * constraint helpers at the end hold dynamic field values to length, pattern, count, digit,
 * decimal and range limits.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own: every method is static.
 */
public class EntityBeanUtil {

    /**
     * Used only to log the exception raised inside a constraint check before it is rethrown as
     * error 4004.
     */
    private static final Logger LOGGER = Logger.getLogger(EntityBeanUtil.class.getName());

    /**
     * Builds a stub bean that carries only the id, flagged partial and not filled so that the
     * other values are marked as not loaded.
     */
    public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
        EntityBeanObject toRet = entity.getNewBeanObject();
        toRet.setPartialObject(true);
        toRet.setNotFilled(true);
        toRet.setId(id);
        return toRet;
    }

    /**
     * Resolves the entity by name, then builds the same stub.
     */
    public static EntityBeanObject getTempObject(String entity, Long id) throws Exception {
        return getTempObject(Entity.getByName(entity), id);
    }

    /**
     * Stops at the first non-nullable field whose value is missing and throws 4012 with its name;
     * it never returns false, so the boolean only signals success.
     */
    public static boolean checkNullableFields(Entity entity, EntityBeanObject inputJSON) throws SDPAPIException {
        List<Field> nonNullableFields = EntityFields.getNotNullableFields(entity);
        for (Field field : nonNullableFields) {
            if(!doNullableCheck(field, inputJSON)){
                throw new SDPAPIException(4012, field.getName());
            }
        }
        return true;
    }

    /**
     * Nullable fields always pass. For the rest the field type decides whether the value is
     * absent, and a collection that is present must also be non-empty: if isNull reports a
     * required list sent as [] as given, its length of 0 still fails the check.
     */
    public static boolean doNullableCheck(Field field, EntityBeanObject inputJSON) {
        if (!field.isNullable()) {
            boolean valueNotGiven = field.getFieldType().isNull(field, inputJSON);
            if (!valueNotGiven && field.isCollection()) {
                return inputJSON.optJSONArray(field).length() != 0;
            }
            return !valueNotGiven;
        }
        return true;
    }

    /**
     * Walks the keys actually present in the input rather than the entity's field list, so only
     * supplied fields are examined; the first internal field the user supplied throws 4010.
     */
    public static boolean checkInternalFields(Entity entity, EntityBeanObject inputJSON) throws SDPAPIException {
        Iterator keys = inputJSON.keys();
        while (keys.hasNext()) {
            String fieldName = (String) keys.next();
            Field field = EntityFields.getFieldByName(entity, fieldName);
            if(!doInternalFieldCheck(field, inputJSON)){
                throw new SDPAPIException(4010, field.getName());
            }
        }
        return true;
    }

    /**
     * Fails only when all three hold: the field is internal, the bean has it, and it is marked as
     * given by the user; a value that is present but not marked user-given passes.
     */
    public static boolean doInternalFieldCheck(Field field, EntityBeanObject inputJSON) {
        return !field.isInternal() || !inputJSON.has(field) || !inputJSON.isUserGivenField(field.getName());
    }

    /**
     * Same key walk as the internal check; throws 4014 with the key as it appeared in the input.
     */
    public static boolean checkReadOnlyFields(Entity entity, EntityBeanObject inputJSON) throws SDPAPIException {
        Iterator keys = inputJSON.keys();
        while (keys.hasNext()) {
            String fieldName = (String) keys.next();
            Field field = EntityFields.getFieldByName(entity, fieldName);
            if(!doReadOnlyCheck(field, inputJSON)){
                throw new SDPAPIException(4014, fieldName);
            }
        }
        return true;
    }

    /**
     * Passes unless a read-only field is present and marked user-given.
     */
    public static boolean doReadOnlyCheck(Field field, EntityBeanObject inputJSON) {
        String fieldName = field.getName();
        return !inputJSON.has(field) || !inputJSON.isUserGivenField(fieldName) || !field.isReadOnly();
    }

    /**
     * Form without a diff, so reference fields have no previous id to pass on.
     */
    public static boolean checkUniqueFields(Entity entity, EntityBeanObject inputJSON) throws Exception {
        return checkUniqueFields(entity, inputJSON, null);
    }

    /**
     * The && short-circuits, so the combined check runs only after every individual unique field
     * passed; since the individual check throws on a clash, a false result can only come from the
     * combined check.
     */
    public static boolean checkUniqueFields(Entity entity, EntityBeanObject inputJSON, Map<String, FieldDiff> diff) throws Exception {
        return checkIndividualUniqueFields(entity, inputJSON, diff) && checkCombinedUniqueFields(entity, inputJSON, diff);
    }

    public static boolean checkIndividualUniqueFields(Entity entity, EntityBeanObject inputJSON) throws Exception {
        return checkIndividualUniqueFields(entity, inputJSON, null);
    }

    /**
     * Checks each field flagged unique on its own, using the bean's id, and throws 4001 with the
     * field name for the first one that fails.
     */
    public static boolean checkIndividualUniqueFields(Entity entity, EntityBeanObject inputJSON, Map<String, FieldDiff> diff) throws Exception {
        List<Field> uniqueFields = EntityFields.getUniqueFields(entity);
        for (Field field : uniqueFields) {
            if (!doIndividualUniqueCheck(entity, inputJSON.getId(), field, inputJSON, diff)) {
                throw new SDPAPIException(4001, field.getName());
            }
        }
        return true;
    }

    /**
     * Returns false when a row already matches the value, true otherwise. Reference fields are
     * resolved to an id first, while plain fields are compared in the form returned by
     * FieldTypes.valueOf; the query goes through the entity's personality when it has one, else to
     * the field's table.
     */
    public static boolean doIndividualUniqueCheck(Entity entity, Long entityID, Field field, EntityBeanObject inputJSON, Map<String, FieldDiff> diff) throws DataAccessException, Exception {
        Entity referencedEntity = field.getRefEntity();
        Criteria crit = null;
        if (referencedEntity != null) {
        	Object currentValueForRefEntity = null;
        	// With a diff, as on update, the reference's old id is read from it and passed to
        	// checkAllowedValueAndGetId as the current value.
        	if(diff != null) {
        		currentValueForRefEntity = getCurrentValueInDB(diff, referencedEntity, field);
        	}
            Long refEntityId = null;
            try {
                refEntityId = APIFrameworkUtil.checkAllowedValueAndGetId(entity, field, entityID, inputJSON.optJSONObject(field), currentValueForRefEntity == null ? null : Long.valueOf(currentValueForRefEntity.toString()));
            } catch (Exception ex) {
                // Only error 4001 from the lookup turns into a failed check; any other exception
                // is swallowed and refEntityId stays null, so the criterion below is built with a
                // null id.
                if (ex instanceof SDPAPIException) {
                    if ((((SDPAPIException) ex).getErrorCode()) == 4001) {
                        return false;
                    }
                }
            }
            Column col = Column.getColumn(field.getTableName(), field.getColumnName());
            crit = new Criteria(col, refEntityId, 0, false);
        } else {
            Object fieldValue = inputJSON.opt(field);
            fieldValue = FieldTypes.valueOf(field, fieldValue);
            Column col = Column.getColumn(field.getTableName(), field.getColumnName());
            // No value means nothing can clash, so the field passes without a query; both Java
            // null and JSONObject.NULL count as absent.
            if (fieldValue == null || fieldValue == JSONObject.NULL) {
                return true;
            }
            crit = new Criteria(col, fieldValue, 0, false);
        }
        // Only a bean that already has an id gets this extra condition on the identifier column,
        // ANDed onto the value criterion.
        if (entityID != null) {
            Field identifierField = EntityFields.getIdentifierField(entity);
            Column col = Column.getColumn(identifierField.getTableName(), identifierField.getColumnName());
            Criteria tempCrit = new Criteria(col, entityID, 1);
            crit = crit == null ? tempCrit : crit.and(tempCrit);
        }
        if (crit == null) {
            return true;
        }
        DataObject dobj = null;
        // Entities with a personality are fetched through it with the criteria; others are read
        // from the unique field's own table.
        if (entity.getPersonalityName() != null) {
            dobj = DataAccessUtil.getInstance().getForPersonality(entity.getPersonalityName(), crit);
        } else {
            dobj = DataAccessUtil.getInstance().get(field.getTableName(), crit);
        }
        // Any matching row means the value is already taken.
        if (!dobj.isEmpty()) {
            return false;
        }
        return true;
    }
    
    /**
     * Skips fields not flagged unique, so callers can pass any field.
     */
    public static boolean doIndividualUniqueCheck(Entity entity, Field field, EntityBeanObject inputJSON, Map<String, FieldDiff> diff) throws DataAccessException, Exception{
        if(!field.isUnique()) {
            return true;
        }
        
        return doIndividualUniqueCheck(entity, inputJSON.getId(), field, inputJSON, diff);
    }
    
    /**
     * Runs the check even for fields not flagged unique, and without a diff.
     */
    public static boolean doIndividualUniqueCheck(Entity entity, Field field, EntityBeanObject inputJSON) throws DataAccessException, Exception{
        return doIndividualUniqueCheck(entity, inputJSON.getId(), field, inputJSON, null);
    }

    /**
     * Returns false only when checkCombinedUniqueFields does, which happens when a reference
     * lookup fails with 4001; an existing combination still throws 4008.
     */
    public static boolean doCombinedUniqueCheck(Entity entity, EntityBeanObject inputJSON) throws Exception{
        if(!checkCombinedUniqueFields(entity, inputJSON, null)){
            return false;
        }
        return true;
    }
    
    /**
     * Builds one criterion that ANDs a term per combined unique field, so a clash needs a single
     * row to match on every field; e.g. with fields name and site, a bean clashes only with a row
     * holding both its name and its site. A clash throws 4008 with the list of field names; a null
     * field list returns true without a query.
     */
    public static boolean checkCombinedUniqueFields(Entity entity, EntityBeanObject inputJSON, Map<String, FieldDiff> diff) throws Exception {
        Long entityId = inputJSON.getId();
        List<Field> uniqueFields = entity.getCombinedUniqueFields();
        List<String> fields = new ArrayList<>();
        EntityTransformer transformer = entity.getTransformer();

        if (uniqueFields != null) {
            Criteria crit = null;
            for (Field field : uniqueFields) {
                // Names are collected in field order for the 4008 error.
                fields.add(field.getName());
                Entity referencedEntity = field.getRefEntity();
                Criteria tmpCrit = null;
                if (referencedEntity != null) {
                    Long refEntityId = null;
                    Object currentValueForRefEntity = null;
                    if(diff != null) {
                    	currentValueForRefEntity = getCurrentValueInDB(diff, referencedEntity, field);
                    }
                    try {
                        // Same resolution as the individual check: error 4001 returns false, any
                        // other exception is swallowed and leaves the id null.
                        refEntityId = APIFrameworkUtil.checkAllowedValueAndGetId(entity, field, entityId, inputJSON.optJSONObject(field), currentValueForRefEntity == null ? null : Long.valueOf(currentValueForRefEntity.toString()));
                    } catch (Exception ex) {
                        if (ex instanceof SDPAPIException) {
                            if ((((SDPAPIException) ex).getErrorCode()) == 4001) {
                                return false;
                            }
                        }
                    }
                    Column col = Column.getColumn(field.getTableName(), field.getColumnName());
                    tmpCrit = new Criteria(col, refEntityId, 0, false);
                } else {
                    String fieldType = field.getType();
                    Object fieldValue;
                    // Typed fields are converted by the entity's transformer to the form stored in
                    // the column; untyped ones are taken raw and cast to String, which throws
                    // ClassCastException for any non-string value.
                    if (fieldType != null) {
                        fieldValue = transformer.getValueToStore(field, inputJSON.opt(field));
                    } else {
                        fieldValue = (String) inputJSON.opt(field);
                    }
                    Column col = Column.getColumn(field.getTableName(), field.getColumnName());
                    tmpCrit = new Criteria(col, fieldValue, 0, false);
                }
                if (crit == null) {
                    crit = tmpCrit;
                } else {
                    crit = crit.and(tmpCrit);
                }

            }
            // The identifier field supplies both the id condition and, for entities without a
            // personality, the table that is queried.
            Field idField = EntityFields.getIdentifierField(entity);
            if (entityId != null) {
                Column col = Column.getColumn(idField.getTableName(), idField.getColumnName());
                crit = crit.and(new Criteria(col, entityId, 1));
            }
            DataObject dobj;
            if (entity.getPersonalityName() != null) {
                dobj = DataAccessUtil.getInstance().getForPersonality(entity.getPersonalityName(), crit);
            } else {
                dobj = DataAccessUtil.getInstance().get(idField.getTableName(), crit);
            }
            if (!dobj.isEmpty()) {
                throw new SDPAPIException(4008, fields);
            }
        }
        return true;
    }

    /**
     * Without a diff, as on an add, nothing has changed, so every field passes; otherwise the
     * first non-editable field that changed throws 4009.
     */
    public static boolean checkNonEditableFields(Entity entity, EntityBeanObject inputJSON, Map<String, FieldDiff> diff, EntityOperation op) throws Exception {
        if (diff == null) {
            return true;
        }
        List<Field> nonEditableFields = EntityFields.getNonEditableFields(entity);
        for (Field field : nonEditableFields) {
            if (!doNonEditableCheck(field, inputJSON, diff)) {
                throw new SDPAPIException(4009, field.getName());
            }
        }
        return true;
    }
    
    public static boolean doNonEditableCheck(Field field, EntityBeanObject inputJSON, Map<String, FieldDiff> diff) throws Exception {
        if (diff == null) {
            return true;
        }
        String fieldName = field.getName();
        boolean nonEditable = !field.isEditable();
        // A field counts as changed only when the input carries it and the diff holds it, so a
        // non-editable value sent again unchanged passes.
        boolean valueChanged = inputJSON.has(field) && diff.containsKey(fieldName);

        if (nonEditable && valueChanged) {
            return false;
        }
        return true;
    }

    /**
     * Runs the rule sets of each validation field that has a value in the input, sharing one
     * EntityDOHolder built from the input bean; the first field whose rules fail throws 4001 with
     * its name.
     */
    public static boolean evaluateValidationRules(Entity entity, EntityBeanObject inputJSON, Map<String, FieldDiff> diff, EntityOperation op) throws Exception{
        List<Field> fieldsToValidate = EntityFields.getFieldsToValidate(entity);
        if(fieldsToValidate!=null){
            EntityDOHolder holder = new EntityDOHolder(entity, null, inputJSON);
            for (Field field : fieldsToValidate) {
                String fieldName = field.getName();
                // Fields absent from the input are not validated, so a partial update only checks
                // what it sends.
                if (inputJSON.has(field) && inputJSON.opt(field) != null) {
                    Map<String, List<Rule>> rules = field.getRules();
                    if (rules != null && !evaluateForEvent(rules, diff, field, holder, op)) {
                        throw new SDPAPIException(4001, fieldName);
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Picks the rule list by operation: add uses "add", and update uses "edit_with_diff" when the
     * field is in the diff and "edit" otherwise; if that key has no list, "default" is used. E.g.
     * an update that changes the field, against a map holding only "edit" and "default", falls to
     * "default", not "edit". Once a rule returns false, && skips the remaining rules.
     */
    private static boolean evaluateForEvent(Map<String, List<Rule>> ruleMap, Map<String, FieldDiff> diff, Field field, EntityDOHolder holder, EntityOperation op){
        String fieldName = field.getName();
        String key = null;
        if(op.equals(EntityOperation.ADD)){
            key = "add";
        }
        else if(op.equals(EntityOperation.UPDATE)){
            key = "edit";
            if(diff.containsKey(fieldName)){
                key = "edit_with_diff";
            }
        }
        List<Rule> rules = ruleMap.get(key);
        if(rules == null){
            rules = ruleMap.get("default");
        }
        boolean valid = true;
        if (rules != null) {
            for(Rule rule : rules){
                valid = valid && rule.eval(holder);
            }
        }
        return valid;
    }
    
    /**
     * When the request is made under a parent record, links the bean to that parent through the
     * relationship field, but only if the input left that field out or null; an explicit value is
     * kept. Missing navigation info, parent entity or relationship field leaves the bean
     * unchanged.
     */
    public static void fillRefEntityDataFromNavigationInfo(Entity entity, EntityBeanObject inputJSON, NavigationInfo info) throws Exception{
        if(info == null){
            return;
        }
        Entity parentEntity= info.getParentEntity();
        if (parentEntity == null) {
            return;
        }
        Long parentID = info.getParentId();
        Field relField = EntityFields.getRelationshipField(entity, parentEntity);
        if(relField != null) {
            if (!inputJSON.has(relField) || inputJSON.isNull(relField)) {
                // The parent is represented by a bean built from a JSON object holding only its
                // id.
                EntityBeanObject refEntityBean = EntityBeanObject.getNewBeanObject(parentEntity, constructInputJSONForID(parentID));
                inputJSON.put(relField, refEntityBean);
            }
        }
    }
    
    /**
     * Produces the one-key object {"id": id} used as input for a reference bean.
     */
    public static JSONObject constructInputJSONForID(Long id){
        JSONObject toRet = new JSONObject();
        toRet.put("id", id);
        return toRet;
    }
    
    /**
     * Overload chain: a missing operation, old bean and import flag default to null, null and
     * FALSE.
     */
    public static void fillPlaceHolderValues(EntityBeanObject inputJSON) throws Exception {
        fillPlaceHolderValues(inputJSON, null);
    }
    
    public static void fillPlaceHolderValues(EntityBeanObject inputJSON, EntityOperation op) throws Exception {
        fillPlaceHolderValues(inputJSON, op, null);
    }

    public static void fillPlaceHolderValues(EntityBeanObject inputJSON, EntityOperation op, EntityBeanObject oldBean) throws Exception {
        fillPlaceHolderValues(inputJSON, op, oldBean, Boolean.FALSE);
    }

    /**
     * Fills each auto-fill field with the value the API interface produces for the placeholder
     * held in its default value. A field is skipped when the interface has no value for the
     * operation, when an add already carries a non-null value, or when an update carries one and
     * the placeholder does not start with '$'; so on update a '$' placeholder overwrites even a
     * value the caller sent. With a null operation only the interface's answer decides.
     */
    public static void fillPlaceHolderValues(EntityBeanObject inputJSON, EntityOperation op, EntityBeanObject oldBean, Boolean isImport) throws Exception {
        // The entity is looked up from the bean's own name rather than passed in.
        Entity entity = Entity.getByName(inputJSON.getEntityOrRelationName());
        List<Field> autoFillFields = EntityFields.getAutoFillFields(entity);
        for (Field field : autoFillFields) {
            String placeHolderString = field.getDefaultValue();
            if ((placeHolderString.charAt(0) != '$' && EntityOperation.UPDATE.equals(op) && inputJSON.has(field) && !inputJSON.isNull(field)) || !ApiInterfaceUtil.getApiInterfaceImpl().hasValueForOperation(placeHolderString, op) || (EntityOperation.ADD.equals(op) && (inputJSON.has(field) && !inputJSON.isNull(field)))) {
                continue;
            }
            Object replaceVal = null;
            replaceVal = ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue(placeHolderString, field, op);
            inputJSON.put(field, replaceVal);
        }
    }

    public static void checkAndFillRefEntityIDs(EntityBeanObject inputJSON, Entity entity, EntityOperation op, NavigationInfo info) throws Exception {
        checkAndFillRefEntityIDs(inputJSON, entity, op, info, null);
    }

    /**
     * Resolves referenced-entity ids for fields that are stored in a table, are not standalone
     * CRUD, have no add-ref entity and carry a non-null value. Each resolved reference bean gets
     * the id from checkAllowedValueAndGetId and is marked partial and not filled unless already
     * partial, matching the stub from getTempObject. On update, the matching old value is passed
     * as the current id.
     */
    public static void checkAndFillRefEntityIDs(EntityBeanObject inputJSON, Entity entity, EntityOperation op, NavigationInfo info, EntityBeanObject oldBean) throws Exception {
        List<Field> refEntityFields = EntityFields.getRefEntityFields(entity);
        for (Field field : refEntityFields) {
            boolean isCollection = field.isCollection();
            // non implicit ref entity: get the id if the value is non-null
            if (!field.isStandaloneCRUD() && field.getTableName() != null && field.getAddRefEntity() == null
                    && inputJSON.has(field) && !inputJSON.isNull(field)) {
                if (isCollection) {
                    JSONArray arr = inputJSON.optJSONArray(field);
                    JSONArray newArr = new JSONArray();
                    int len = arr.length();
                    for (int i = 0; i < len; i++) {
                        Object obj = arr.opt(i);
                        if(obj != null && obj != JSONObject.NULL) {
                            EntityBeanObject jobj =(EntityBeanObject) arr.opt(i);
                            Long refEntityCurrentValue = null;
                            // Looks up the old element with the same id so it can be passed on as
                            // the current value; the old id is cast to String before parsing, so
                            // it must be stored as a string.
                            if(jobj.opt("id") != null && oldBean != null && oldBean.optJSONArray(field.getName()) != null) {
                                for (int j = 0; j < oldBean.optJSONArray(field.getName()).length(); j++) {
                                    if (jobj.opt("id").equals(oldBean.optJSONArray(field.getName()).getJSONObject(j).opt("id"))) {
                                        refEntityCurrentValue = Long.valueOf((String) oldBean.optJSONArray(field.getName()).getJSONObject(j).opt("id"));
                                        break;
                                    }
                                }
                            }
                            Long id = APIFrameworkUtil.checkAllowedValueAndGetId(entity, field, inputJSON.getId(), arr.optJSONObject(i), refEntityCurrentValue);
                            if (jobj != null) {
                                jobj.setId(id);
                                if (!jobj.isPartialObject()) {
                                    jobj.setPartialObject(Boolean.TRUE);
                                    jobj.setNotFilled(Boolean.TRUE);
                                }
                                newArr.put(jobj);
                            }
                        }else {
                            // A null element is still passed to the lookup with no object and no
                            // current value; only when that yields no id is a JSON null kept in
                            // its slot, otherwise the element is dropped.
                            Long id = APIFrameworkUtil.checkAllowedValueAndGetId(entity, field, inputJSON.getId(), arr.optJSONObject(i), null);
                            if (id == null){
                                newArr.put(JSONObject.NULL);
                            }
                        }
                        // Put on every pass but always the same new array, so the final state is
                        // what remains; with an empty input array this line never runs and the
                        // original array stays.
                        inputJSON.put(field, newArr);
                    }
                } else {
                    EntityBeanObject refEntityJSON = inputJSON.getEntityBeanObject(field);
                    // For a single reference the current value is the id of the old bean's nested
                    // reference, or null when there is no old bean.
                    Object currentValueInDB = getCurrentValueInDB(oldBean, entity, field);
                    Long id = APIFrameworkUtil.checkAllowedValueAndGetId(entity, field, inputJSON.getId(), refEntityJSON, currentValueInDB == null ? null : Long.valueOf(currentValueInDB.toString()));
                    if (refEntityJSON != null) {
                        refEntityJSON.setId(id);
                        if (!refEntityJSON.isPartialObject()) {
                            refEntityJSON.setPartialObject(Boolean.TRUE);
                            refEntityJSON.setNotFilled(Boolean.TRUE);
                        }
                        inputJSON.put(field, refEntityJSON);
                    }

                }
            }
        }
    }

    /**
     * Compares old and new beans of the same entity field by field and returns a map keyed by
     * field name; returns null when either bean is null or the entity names differ.
     * Standalone-CRUD fields without add-ref and group holders are skipped. Single references
     * compare ids, UDF holders are expanded into their dynamic fields, and other fields go to
     * APIFrameworkUtil.valueDiffers.
     */
    public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        if(oldBean == null || newBean == null){
            return null;
        }
        else if(!oldBean.getEntityOrRelationName().equals(newBean.getEntityOrRelationName())){
            return null;
        }
        Map<String, FieldDiff> diff = new HashMap<>();
        List<Field> fields = EntityFields.getFields(Entity.getByName(oldBean.getEntityOrRelationName()));
        for (Field field : fields) {
            if((field.isStandaloneCRUD() && !field.isAddRefEntityEnabled()) || field.isGroupHolder()){
                continue;
            }
            String fieldName = field.getName();
            Object oldVal = oldBean.opt(field);
            Object newVal = newBean.opt(field);
            // Single references are compared by id only, so changes to other keys of the nested
            // object do not count.
            if(field.getRefEntity() != null && !field.isCollection()){
                oldVal = getCurrentValueInDB(oldBean, field.getEntity(), field);
                newVal = getCurrentValueInDB(newBean, field.getEntity(), field);
            }
            else if(field.isUDFFieldHolder()){
                Map<String, Field> dfs = UDFValueHandler.getDynamicFields(field);
                for (Map.Entry<String, Field> fieldEntry : dfs.entrySet()) {
                    DynamicField df = (DynamicField) fieldEntry.getValue();
                    oldVal = getCurrentValueInDB(oldBean, df.getEntity(), df);
                    newVal = getCurrentValueInDB(newBean, df.getEntity(), df);
                    if(APIFrameworkUtil.valueDiffers(oldVal, newVal, df)){
                        diff.put(df.getName(), new FieldDiff(df.getName(), field.getName(), oldVal, newVal));
                    }
                }
                continue;
            }
            else{
                oldVal = oldBean.opt(field);
                newVal = newBean.opt(field);
            }
            // Collections of standalone referenced records that can be added inline are compared
            // in three steps: a different count of elements without id, then any new id absent
            // from the old list, then any old element whose match in the new list differs or is
            // missing. E.g. old [{id:1},{id:2}] and new [{id:1}] pass the first two steps, but id
            // 2 has no match, so the field is recorded.
            if(field.isCollection() && field.isAddRefEntityEnabled() && field.isStandaloneCRUD() && !field.getRefEntity().isRelationEntity()) {
            	if(newVal != null) {
            		int newWithoutId = 0;
            		int oldWithoutId = 0;
            		HashSet oldIdSet = new HashSet();
            		HashSet newIdSet = new HashSet();
            		for(int i = 0;i < ((JSONArray)newVal).length();i++){
            			if(((JSONArray)newVal).optJSONObject(i) != null && !((JSONArray)newVal).optJSONObject(i).has("id")){
            				newWithoutId++;
            			}
            			else{
            				newIdSet.add(((JSONArray)newVal).optJSONObject(i).get("id"));
            			}
            		}
            		
            		if(oldVal != null) {
            			for(int i = 0;i < ((JSONArray)oldVal).length();i++){
            				if(((JSONArray)oldVal).optJSONObject(i) != null && !((JSONArray)oldVal).optJSONObject(i).has("id")){
            					oldWithoutId++;
            				}
            				else{
            					oldIdSet.add(((JSONArray)oldVal).optJSONObject(i).get("id"));
            				}
            			}
            		}
            		
            		if(newWithoutId != oldWithoutId){
            			diff.put(fieldName, new FieldDiff(fieldName, oldVal, newVal));
            			continue;
            		}
            		else {
            			// removeAll leaves only ids that are new; removed ids are caught by the
            			// old-element loop below.
            			newIdSet.removeAll(oldIdSet);
            			if(!newIdSet.isEmpty()){
            				diff.put(fieldName, new FieldDiff(fieldName, oldVal, newVal));
            				continue;
            			}
            		}
            	}
            	// Reached when the counts and id sets show no difference or newVal is null; each
            	// old element with an id is compared against the new element with the same id
            	// through a recursive getDiff.
            	if(oldVal != null) {
            		for(int i = 0;i < ((JSONArray)oldVal).length();i++){
            			EntityBeanObject newValEob = null;
            			if(((JSONArray)oldVal).optJSONObject(i) != null && ((JSONArray)oldVal).optJSONObject(i).has("id")) {
            				EntityBeanObject oldValEob = (EntityBeanObject)((JSONArray)oldVal).optJSONObject(i);
            				if(newVal != null) {
            					for(int j = 0;j < ((JSONArray)newVal).length();j++){
            						if(((JSONArray)newVal).getJSONObject(j).has("id") && ((JSONArray)newVal).getJSONObject(j).get("id").equals((oldValEob.get("id")))){
            							newValEob = (EntityBeanObject)((JSONArray)newVal).optJSONObject(j);
                    					break;
            						}
            					}
            				}
            				if(newValEob != null){
            					Map<String, FieldDiff> collDiff = EntityBeanUtil.getDiff(oldValEob, newValEob);
            					// The field may be put more than once; a later put replaces the
            					// entry with the same old and new values.
            					if(!collDiff.isEmpty()){
            						diff.put(fieldName, new FieldDiff(fieldName, oldVal, newVal));
            					}
            				}
            				else{
            					diff.put(fieldName, new FieldDiff(fieldName, oldVal, newVal));
            				}
            			}
            		}
            	}
            }
            else {
            	// For all other fields, APIFrameworkUtil.valueDiffers with the field decides.
            	if(APIFrameworkUtil.valueDiffers(oldVal, newVal, field)){
            		diff.put(fieldName, new FieldDiff(fieldName, oldVal, newVal));
            	}
            }
            
            
        }
        return diff;
    }

    /**
     * Old value of the entity's identifier field, as recorded in the diff.
     */
    public static Object getCurrentValueInDB(Map<String, FieldDiff> diff, Entity entity) throws Exception {
        return getCurrentValueInDB(diff, entity, EntityFields.getIdentifierField(entity));
    }
    
    /**
     * Reads the value a field holds in a bean: null when the bean or the value is missing, the
     * nested bean's id for reference fields, the raw value otherwise. getDiff uses it on both
     * beans, so references are compared by id.
     */
    public static Object getCurrentValueInDB(EntityBeanObject oldBean, Entity entity, Field field) throws Exception {
    	 if(oldBean == null || !oldBean.has(field) || oldBean.isNull(field)){
             return null;
         }
         if(field.getRefEntity() != null){
             EntityBeanObject ebj = oldBean.getEntityBeanObject(field);
             return ebj != null ? ebj.getId() : null;
         }
         return oldBean.opt(field);
    }

    /**
     * Reads the old value recorded for a field in a diff, or null when there is no diff or no
     * entry. For reference fields an EntityBeanObject yields getId and any other JSONObject yields
     * its "id" key; other old values are returned as they are.
     */
    public static Object getCurrentValueInDB(Map<String, FieldDiff> diff, Entity entity, Field field) throws Exception {
        if (diff == null){
            return null;
        }
        String fieldName = field.getName();
        if (diff.containsKey(fieldName)) {
            FieldDiff fieldDiff = diff.get(fieldName);
            if (fieldDiff != null) {
                Object toRet = fieldDiff.getOldValue();
                if(field.getRefEntity() != null){
                    if (toRet instanceof EntityBeanObject){
                        return ((EntityBeanObject) toRet).getId();
                    }
                    else if (toRet instanceof JSONObject){
                        return ((JSONObject) toRet).opt("id");
                    }
                }
                return toRet;
            }
        }
        return null;
    }

    /**
     * Only dynamic fields are checked; others pass. The value is formatted by the field type first
     * and both forms are passed on, since the digit and decimal checks look at the raw value.
     */
    public static boolean doFieldConstraintsCheck(Field field, Object value) throws Exception{
        boolean isDynamicField = field.isDynamicField();
        if(!isDynamicField){
            return true;
        }
        Object formattedValue = field.getFieldType().valueOf(field, value);
        return doFieldConstraintsCheck(field.getConstraints(), value, formattedValue, isDynamicField);
    }

    /**
     * A null or blank formatted value passes without any check. Constraints with no value are
     * skipped, and the first one that fails returns false. Any exception while checking, such as a
     * constraint value of an unexpected type, is logged and rethrown as 4004.
     */
    public static boolean doFieldConstraintsCheck(Map<String,Constraint> constraints, Object value, Object formattedValue, boolean isDynamicField) throws Exception {
        if(formattedValue == null || formattedValue.toString().trim().equals("")){
            return true;
        }
        try{
            if(constraints == null) return true;
                for (Map.Entry<String, Constraint> fieldEntry : constraints.entrySet()) {
                    Constraint constraint = fieldEntry.getValue();
                    if(constraint.getValue() == null || constraint.getValue() == JSONObject.NULL){
                        continue;
                    }
                    Constraint.FieldConstraint fieldConstraint = constraint.getFieldConstraint();
                    Object constraintValue = constraint.getValue();
                    // DIGITS and DECIMAL read the raw value; the others read the formatted one.
                    switch (fieldConstraint) {
                        case MIN_LENGTH:
                            if(!doMinLengthCheck(constraintValue, formattedValue)){ return false; }
                            break;
                        case MAX_LENGTH:
                            if(!doMaxLengthCheck(constraintValue, formattedValue)){ return false; }
                            break;
                        case REGEX:
                            if(!doRegexCheck(constraintValue, formattedValue)){ return false; }
                            break;
                        case MAX_COUNT:
                            if(!doMaxCountCheck(constraint, formattedValue)){ return false; }
                            break;
                        case DIGITS:
                            if(!doDigitsCheck(constraintValue, value)){ return false; }
                            break;
                        case DECIMAL:
                            if(!doDecimalCheck(constraintValue, value)){ return false; }
                            break;
                        case NUM_RANGE:
                            if(!doNumRangeCheck(constraintValue, formattedValue)){ return false; }
                            break;
                    }
                }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }
        return true;
    }

    /**
     * The constraint value must be an Integer; the formatted value is trimmed before measuring, so
     * "  ab " against a minimum of 3 has length 2 and fails.
     */
    public static boolean doMinLengthCheck(Object constraintValue, Object formattedValue) {
        int minLength = (int) constraintValue;
        String valueInStr = formattedValue.toString().trim();
        if (valueInStr.length() < minLength) {
            return false;
        }
        return true;
    }

    /**
     * A trimmed length above the maximum fails; leading and trailing spaces never count.
     */
    public static boolean doMaxLengthCheck(Object constraintValue, Object formattedValue) {
        int maxLength = (int) constraintValue;
        String valueInStr = formattedValue.toString().trim();
        if (valueInStr.length() > maxLength) {
            return false;
        }
        return true;
    }

    /**
     * The constraint value must be a compiled Pattern, and matches() requires the whole untrimmed
     * string to match, so the pattern \d+ rejects "12a".
     */
    public static boolean doRegexCheck(Object constraintValue, Object formattedValue) {
        Pattern pattern = (Pattern) constraintValue;
        Matcher matcher = pattern.matcher(formattedValue.toString());
        return matcher.matches();
    }

    /**
     * Splits on any character of the delimiter string, and StringTokenizer drops empty tokens, so
     * "a,,b" with delimiter "," counts 2. With a maximum of 2, "a,bb,ccc" fails on count;
     * otherwise, when a token length range is set, each token's trimmed length must fall inside
     * it.
     */
    public static boolean doMaxCountCheck(Constraint constraint, Object formattedValue) {
        String delim = constraint.getDelimiter();
        StringTokenizer tokenizer = new StringTokenizer(formattedValue.toString(), delim);
        int count = tokenizer.countTokens();
        int maxCount = (int) constraint.getValue();
        if (count > maxCount) {
            return false;
        }
        JSONArray tokenLength = constraint.getTokenLength();
        if (tokenLength != null) {
            for (int i = 0; i < count; i++) {
                String token = tokenizer.nextToken();
                if (!checkLength(tokenLength, token)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Limits the trimmed length of the raw value's string to the [min, max] pair; e.g. [1,5]
     * rejects 123456, and the point in "12.5" counts as a character.
     */
    public static boolean doDigitsCheck(Object constraintValue, Object value) {
        JSONArray digits = (JSONArray) constraintValue;
        return checkLength(digits, value);
    }

    /**
     * Counts digits after the point in the raw value's string and fails when there are more than
     * allowed; e.g. "3.145" with 2 fails, while "3.0" and "3" always pass, since a fraction of
     * exactly "0" and a value with no point are not counted.
     */
    public static boolean doDecimalCheck(Object constraintValue, Object value) {
        if (value != null) {
            String[] splitter = value.toString().split("\\.");
            int metaDecimalCount = (int) constraintValue;
            if (splitter.length == 2) {
                if (!splitter[1].equals("0")) {
                    int inputDecimalCount = splitter[1].length();
                    if (inputDecimalCount > metaDecimalCount) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The range is "min:max" with either side optional. String.split drops trailing empty strings,
     * so "10:" yields ["10"] and only the minimum is checked, while ":100" yields ["", "100"] and
     * only the maximum is.
     */
    public static boolean doNumRangeCheck(Object constraintValue, Object formattedValue) {
        String[] splitter = ((String) constraintValue).split("\\:");
        if (splitter.length > 0 && !splitter[0].equals("")) {
            if (!doMinimumValueCheck(formattedValue, splitter[0])) {
                return false;
            }
        }
        if (splitter.length == 2 && !splitter[1].equals("")) {
            if (!doMaximumValueCheck(formattedValue, splitter[1])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bounds are inclusive: index 0 is the minimum and index 1 the maximum trimmed length; a null
     * value passes.
     */
    private static boolean checkLength(JSONArray limit, Object value) {
        int minLimit = limit.getInt(0);
        int maxLimit = limit.getInt(1);
        if (value != null) {
            String valueInStr = value.toString().trim();
            int length = valueInStr.length();
            if (length < minLimit || length > maxLimit) {
                return false;
            }
        }
        return true;
    }

    /**
     * Long values compare against a Long bound and everything else is cast to Double, so a
     * formatted value of another type throws, which doFieldConstraintsCheck turns into 4004; a
     * value equal to the bound passes.
     */
    private static boolean doMinimumValueCheck(Object inputValue, String minimumVal) {

        if (inputValue instanceof Long) {
            Long minVal = Long.parseLong(minimumVal);
            if ((Long) inputValue >= minVal) {
                return true;
            }
        } else {
            Double minVal = Double.parseDouble(minimumVal);
            if ((Double) inputValue >= minVal) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors the minimum check with <=, so a value equal to the bound passes.
     */
    private static boolean doMaximumValueCheck(Object inputValue, String maximumVal) {

        if (inputValue instanceof Long) {
            Long maxVal = Long.parseLong(maximumVal);
            if ((Long) inputValue <= maxVal) {
                return true;
            }
        } else {
            Double maxVal = Double.parseDouble(maximumVal);
            if ((Double) inputValue <= maxVal) {
                return true;
            }
        }

        return false;
    }

}
