/*
 * Serves reads and writes for a settings entity. It loads the entity's table rows into a
 * DataObject, applies request JSON to those rows, persists them and renders the result back as
 * JSON. Two layouts exist. When the entity has a settings-name array, each named setting is one
 * row of a single settings table, picked by its key column. Otherwise each field maps to the first
 * row of that field's own table. saveSettings runs convertToDO, a second getEntityDO for the old
 * state, validateInputData, the update and convertToJSON in that order; getSettings only loads and
 * renders. transformJSON, applyCriteria and validateInputData are empty extension points here.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.handler.SettingsAPIHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsDefaultHandler extends SettingsAPIHandler {

    private static final Logger LOGGER = Logger.getLogger(SettingsDefaultHandler.class.getName());

    public SettingsDefaultHandler(SettingsEntity entity) {
        super(entity);
    }

    /**
     * Called only on the single-object path of convertToJSON, after the bean is built and before
     * it is set on the response, so a subclass can adjust output using the loaded DataObject.
     */
    protected void transformJSON(JSONObject obj, DataObject dobj) throws Exception {}

    /**
     * Constructs the output JSON from the dataobject
     * @param dobj
     * @param er
     * @throws Exception
     */
    protected void convertToJSON(DataObject dobj, EntityOrRelationshipResponse er) throws Exception {
        // A non-null settings-name array selects the row-per-setting layout: each loaded row
        // becomes a JSON object keyed by field name holding the raw column value, with no type
        // conversion, reference expansion or password handling.
        if (entity.getSettingsName() != null) {
            List<Field> fields = EntityFields.getFields(entity);
            Iterator iter = dobj.getRows(entity.getSettingsTableName());
            while (iter.hasNext()) {
                JSONObject entityJSON = new JSONObject();
                Row row = (Row) iter.next();
                for (Field field : fields) {
                    Object value = row.get(field.getColumnName());
                    entityJSON.put(field.getName(), value);
                }
                er.setData(entityJSON);
            }
        } else {
            // Single-object layout: the overloaded convertToJSON builds a typed bean from the
            // first row of each field's table, then transformJSON may edit it before it becomes
            // the response data.
            EntityBeanObject obj = convertToJSON(dobj, entity);
            transformJSON(obj, dobj);
            er.setData(obj);
        }
    }

    /**
     * To be extended if filtering to be done based on any custom logic
     * @param origCriteria
     * @return
     */
    protected Criteria applyCriteria(Criteria origCriteria) {
        return origCriteria;
    }
    
    /**
     * Retrieves the dataobject from the database
     * @return
     * @throws Exception
     */
    protected DataObject getEntityDO() throws Exception {
        // The setting names become the value list of a criteria on the table's key column, so only
        // the named settings are loaded; a null array leaves the criteria null before
        // applyCriteria sees it.
        JSONArray settingArray = entity.getSettingsName();
        List<String> settingList = new ArrayList<String>();
        if (settingArray != null) {
            for (int i=0;i<settingArray.length();i++) {
                settingList.add(settingArray.getString(i));
            }
        }
        Criteria crit = entity.getSettingsName() != null ? new Criteria( Column.getColumn(entity.getSettingsTableName(), entity.getKeyColumnName()), settingList.toArray(new String[settingList.size()]), 8) : null;
        // Subclasses narrow or replace the query here; the default returns the criteria unchanged,
        // including null.
        crit = applyCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(entity.getSettingsTableName(), crit);
        return dobj;
    }

    /**
     * Converts the given input into valid dataobject
     * @param inputJSON
     * @return
     * @throws Exception
     */
    protected DataObject convertToDO(JSONObject inputJSON) throws Exception {
        // Input is applied to freshly loaded rows, so in the row-per-setting layout only settings
        // already matched by getEntityDO can be changed.
        DataObject dobj = getEntityDO();
        return convertToDO(dobj, inputJSON);
    }
    
    /**
     * Inserts the entity fields values into the dataobject
     * @param dobj
     * @param inputJSON
     * @return
     * @throws Exception 
     */
    protected DataObject convertToDO(DataObject dobj, JSONObject inputJSON) throws Exception {
        Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
        if (entity.getSettingsName() != null) {
            // Row-per-setting input must be an array under the entity name; if it is missing, code
            // 4001 is raised naming the first key of the input.
            JSONArray arr = inputJSON.optJSONArray(entity.getName());
            if (arr == null) {
                throw new SDPAPIException(4001, (String) inputJSON.keys().next());
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                Field identifierField = EntityFields.getIdentifierField(entity);
                // Each element is matched to a loaded row by its identifier field value; an
                // identifier with no loaded row fails with code 4001 carrying that identifier.
                Criteria searchCriteria = new Criteria(Column.getColumn(entity.getSettingsTableName(), identifierField.getColumnName()), obj.get(identifierField.getName()), 0);
                Row searchRow = dobj.getRow(entity.getSettingsTableName(), searchCriteria);
                if (searchRow == null) {
                    throw new SDPAPIException(4001, obj.get(identifierField.getName()).toString());
                }
                // Every non-identifier key is converted by FieldTypes.valueOf and written to the
                // matched row; skipping the identifier keeps the row's key column unchanged.
                Iterator keys = obj.keys();
                while (keys.hasNext()) {
                    String fieldName = (String) keys.next();
                    Field field = EntityFields.getFieldByName(entity, fieldName);
                    if (field.isIdentifier()) {
                        continue;
                    }
                    Object valueToSet = obj.get(field.getName());
                    valueToSet = FieldTypes.valueOf(field, valueToSet);
                    searchRow.set(field.getColumnName(), valueToSet);
                }
                dobj.updateRow(searchRow);
            }
        } else {
            // Single-object input sits under the entity name, and any key absent from the entity's
            // field map is rejected with code 4011 before further keys are processed.
            JSONObject jobj = inputJSON.getJSONObject(entity.getName());
            Iterator iter = jobj.keys();
            while (iter.hasNext()) {
                String fieldName = (String) iter.next();
                Field field = fieldMap.get(fieldName);
                if (field == null) {
                    throw new SDPAPIException(4011, (fieldName));
                } else {
                    String tableName = field.getTableName();
                    String colName = field.getColumnName();
                    // Fields with no table or marked read-only are ignored without error, so
                    // clients can send them back unchanged.
                    if ((tableName != null) && (!field.isReadOnly())) {
                        // The value is read as a string and typed afterwards; for example a JSON
                        // number 5 arrives as "5" and FieldTypes.valueOf converts it for the
                        // field's type.
                        Object inputValue = jobj.optString(fieldName);
                        Object valueToSet = inputValue;
                        Entity refEntity = field.getRefEntity();
                        if (refEntity != null) {
                            // Reference fields are read as a nested object and stored as the id
                            // returned by checkAllowedValueAndGetId rather than the string read
                            // above.
                            Long refEntityId = APIFrameworkUtil.checkAllowedValueAndGetId(entity, field, null, jobj.optJSONObject(fieldName), null);
                            valueToSet = refEntityId;
                        } else if (field.getType() != null) {
                            valueToSet = FieldTypes.valueOf(field, (Object) valueToSet);
                        }
                        Row row = null;
                        // One row per table: the first existing row of the field's table is
                        // updated, or a new row is created and added to hold the value.
                        if (dobj.containsTable(tableName)) {
                            row = dobj.getFirstRow(tableName);
                            row.set(colName, valueToSet);
                            dobj.updateRow(row);
                        } else {
                            row = new Row(tableName);
                            row.set(colName, valueToSet);
                            dobj.addRow(row);
                        }
                    }
                }
            }
        }
        return dobj;
    }
    
    /**
     * Validates the given input data
     * @param inputJSON
     * @param newDO
     * @param oldDO
     * @throws Exception
     */
    protected void validateInputData(JSONObject inputJSON, DataObject newDO, DataObject oldDO) throws Exception {}

    /**
     * Updates (new dataobject) the dataobject into the database.
     * @param inputData
     * @param er
     * @throws SDPAPIException
     */
    @Override
    public void saveSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException {
        EntityMessages messages = new EntityMessages();
        try {
            JSONObject inputJSON = (JSONObject) inputData.getInputJSON();
            // dobj and oldDO come from two separate fetches, so edits applied to dobj leave oldDO
            // with the stored values for validateInputData to compare.
            DataObject dobj = convertToDO(inputJSON);
            DataObject oldDO = getEntityDO();
            ((WritableDataObject)oldDO).makeImmutable(); //To prevent the original oldDO from being accidentally modified.
            
            // Only the object under the entity name is passed; in the row-per-setting layout that
            // key holds an array, so optJSONObject yields null there.
            validateInputData(inputJSON.optJSONObject(entity.getName()), dobj, oldDO);
            // The DataObject returned by update replaces the working one so the response renders
            // what the persistence layer returned.
            dobj = DataAccessUtil.getInstance().update(dobj);
            convertToJSON(dobj, er);
            er.addMessages(messages);
        }
        catch(Exception apiex) {
            // Every exception, including SDPAPIException from conversion or validation, is
            // recorded as a failure message on er instead of propagating.
            messages.addFailure(apiex);
            er.addMessages(messages);
        }
    }
    
    /**
     * Retrieves the settings configured
     * @param er
     * @throws SDPAPIException
     */
    @Override
    public void getSettings(EntityOrRelationshipResponse er) throws SDPAPIException {
        EntityMessages messages = new EntityMessages();
        try {
            // Same load and render path as saveSettings without conversion or update; failures are
            // likewise reported through er.
            DataObject dobj = getEntityDO();
            convertToJSON(dobj, er);
            er.addMessages(messages);
        }
        catch(Exception apiex) {
            messages.addFailure(apiex);
            er.addMessages(messages);
        }
    }
    
    /**
     * Constructs the EntityBeanObject from the dataobject
     * @param dobj
     * @param entity
     * @return
     * @throws Exception
     */
    protected EntityBeanObject convertToJSON(DataObject dobj, SettingsEntity entity) throws Exception {
        // Fields without a table are skipped; a field whose table has no rows loaded is output as
        // JSONObject.NULL, otherwise as the first row's column value passed through
        // getTransformedValue.
        List<Field> fields = EntityFields.getFields(entity);
        EntityBeanObject entityJSON = entity.getNewBeanObject();
        for (Field field : fields) {
            if (field.getTableName() == null) {
                continue;
            }
            if (dobj.containsTable(field.getTableName())) {
                Object transformedValue = getTransformedValue(field, dobj.getFirstValue(field.getTableName(), field.getColumnName()));
                // Password fields are left out entirely, not nulled, when the current request is
                // from a client; with no request in context they stay in the output.
                if (field.getFieldType() == FieldType.PASSWORD) {
                    // Hide the password from client requests
                    APIRequest request = APIContext.getAPIRequest();
                    if (request != null && request.requestPolicy.fromClient) {
                        continue;
                    }
                }
                entityJSON.put(field, transformedValue);
            } else {
                entityJSON.put(field, JSONObject.NULL);
            }
        }
        return entityJSON;
    }
    
    /**
     * Transforms the stored value for output; passwords are decrypted
     * @param field
     * @param value
     * @return
     * @throws Exception
     */
    protected Object getTransformedValue(Field field, Object value) throws Exception {
        // Checks run in a fixed order, so a reference id stored as a Long is expanded to partial
        // entity data before the Long-to-string rule can apply.
        Entity refEntity = field.getRefEntity();
        if (value == null) {
            // A stored null always renders as JSONObject.NULL, whatever the field type.
            return JSONObject.NULL;
        }
        if (refEntity != null) {
            Long refEntityId = Long.valueOf(value.toString());
            LOGGER.info(field.toString());
            return APIFrameworkUtil.getRefEntityPartialData(refEntity, refEntityId);
        }
        if (value instanceof Date) {
            return FieldType.DATETIME.getValueToDisplay(value, field);
        }
        if (value instanceof Long) {
            // Non-reference Long values become strings, for example 42L renders as "42".
            return String.valueOf(value);
        }
        if (field.getFieldType() == FieldType.CRITERIA) {
            // Criteria fields are stored as JSON text and returned parsed into a JSONObject.
            return new JSONObject(value.toString());
        }
        if (field.getFieldType() == FieldType.PASSWORD) {
            // Password values are stored encrypted; the value is cast to String and decrypted
            // before output.
            return ApiInterfaceUtil.getApiInterfaceImpl().decrypt((String) value, field);
        }
        return value;
    }
    
    /** 
     * Operation is not applicable for settings
     * @param inputData
     * @param er
     * @throws SDPAPIException
     */
    @Override
    public void deleteSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException {
        // Settings cannot be deleted through this handler; every call throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException {
		// Any other operation is rejected with its operation name appended to the message.
		String operationName = apiRequest.convenienceOperationName;
		throw new UnsupportedOperationException("Not supported yet." + operationName); 
	}
}
