/*
 * Default settings handler that loads rows from the entity's settings table, turns them into JSON
 * for GET, and for UPDATE merges the input JSON into freshly loaded rows and writes them back. It
 * supports two layouts. When the entity has a settings-name array, each setting is a keyed row and
 * the input is an array of objects matched by identifier. Otherwise each field maps to a column,
 * with one row per table. Save and get catch every exception and record it as a failure message on
 * the response instead of throwing. Subclasses can override transformJSON, applyCriteria and
 * validateInputData.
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

	protected void transformJSON(JSONObject obj, DataObject dobj) throws Exception {
	}

	protected void convertToJSON(DataObject dobj, EntityOrRelationshipResponse er) throws Exception {
		// Keyed-row mode turns each row into a map from field name to raw column value and calls
		// setData once per row.
		if (entity.getSettingsName() != null) {
		        List<Field> fields = EntityFields.getFields(entity);
		        Iterator iter = dobj.getRows(entity.getSettingsTableName());
		        while(iter.hasNext()) {
		        	JSONObject entityJSON = new JSONObject();
		        	Row row = (Row) iter.next();
                    for (Field field : fields) {
                        Object value = (Object) row.get(field.getColumnName());
                        entityJSON.put(field.getName(), value);
                    } 
                    er.setData(entityJSON);
                }
		}else {
	        // Column mode builds one bean of transformed values and then passes it through the
	        // transformJSON hook.
	        EntityBeanObject obj = convertToJSON(dobj, entity);
	        transformJSON(obj, dobj);
	        er.setData(obj);
		}
	}

	/**
	 * Identity hook. Subclasses can narrow or replace the fetch criterion, which is null in column
	 * mode.
	 */
	protected Criteria applyCriteria(Criteria origCriteria) {
		return origCriteria;
	}

	protected DataObject getEntityDO() throws Exception {
		JSONArray settingArray = entity.getSettingsName();
		List<String> settingList = new ArrayList<>();
		if (settingArray != null) {
			// getString throws a JSONException when an element is not a string.
			for(int i=0;i<settingArray.length();i++) {
				settingList.add(settingArray.getString(i));
			}
		}
		// matches rows whose key is any of the configured setting names
		Criteria crit = entity.getSettingsName() != null ? new Criteria(Column.getColumn(entity.getSettingsTableName(), entity.getKeyColumnName()), settingList.toArray(new String[settingList.size()]), 8) : null;
		crit = applyCriteria(crit);
		DataObject dobj = DataAccessUtil.getInstance().get(entity.getSettingsTableName(), crit);
		return dobj;
	}

	/**
	 * The input is merged into the stored rows rather than into an empty DataObject.
	 */
	protected DataObject convertToDO(JSONObject inputJSON) throws Exception {
		DataObject dobj = getEntityDO();
		return convertToDO(dobj, inputJSON);
	}

	protected DataObject convertToDO(DataObject dobj, JSONObject inputJSON) throws Exception {
		EntityFields.getFields(entity);
		Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
		if (entity.getSettingsName() != null) {
			// In keyed-row mode the input must hold an array under the entity name. If it does
			// not, error 4001 reports the input's first key, and an empty input makes
			// keys().next() throw instead.
			JSONArray arr = inputJSON.optJSONArray(entity.getName());
			if (arr == null) {
				throw new SDPAPIException(4001, (String) inputJSON.keys().next());
			}
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				Field identifierField = EntityFields.getIdentifierField(entity);
				// Each element must carry the identifier field, otherwise obj.get throws. The
				// lookup searches only rows already loaded by getEntityDO, so only configured
				// settings can be changed, and an unknown identifier raises 4001 with its value.
				Criteria searchCriteria = new Criteria(Column.getColumn(entity.getSettingsTableName(), identifierField.getColumnName()), obj.get(identifierField.getName()), 0);
				Row searchRow = dobj.getRow(entity.getSettingsTableName(), searchCriteria);
				if (searchRow == null) {
					throw new SDPAPIException(4001, obj.get(identifierField.getName()).toString());
				}
				Iterator keys = obj.keys();
				while (keys.hasNext()) {
					String fieldName = (String) keys.next();
					Field field = EntityFields.getFieldByName(entity, fieldName);
					// The identifier is skipped, so a setting's key is never rewritten.
					if (field.isIdentifier()) {
						continue;
					}
					Object valueToSet = obj.get(field.getName());
					// The JSON value is coerced to the field's type before it is set on the row.
					valueToSet = FieldTypes.valueOf(field, valueToSet);
					searchRow.set(field.getColumnName(), valueToSet);
				}
				dobj.updateRow(searchRow);
			}
		}else {
			// Column mode requires an object under the entity name, and any key without a field
			// definition raises 4011.
			JSONObject jobj = inputJSON.getJSONObject(entity.getName());
			Iterator iter = jobj.keys();
			while(iter.hasNext()){
				String fieldName = (String) iter.next();
				Field field = fieldMap.get(fieldName);
				if(field == null){
					throw new SDPAPIException(4011, fieldName);
				}
				String tableName = field.getTableName();
				String colName = field.getColumnName();
				// Fields with no table, and read-only fields, are skipped without error.
				if(tableName != null && !field.isReadOnly())
				{
					// optString yields the value as a string. For a reference field the nested
					// object is resolved to a record id instead.
					Object inputValue = jobj.optString(fieldName);
					Object valueToSet = inputValue;

					Entity refEntity = field.getRefEntity();
					if(refEntity != null){
						Long refEntityId =  APIFrameworkUtil.checkAllowedValueAndGetId(entity, field, null, jobj.optJSONObject(fieldName), null);
						valueToSet = refEntityId;
					}
					else if(field.getType()!=null){
						valueToSet= FieldTypes.valueOf(field, valueToSet);
					}
					Row row = null;
					// Only the first row of each table is written. When a table is absent, a new
					// row holding just this column is added, and later fields of the same table
					// then find the table and update that row.
					if(dobj.containsTable(tableName)){
						row = dobj.getFirstRow(tableName);
						row.set(colName, valueToSet);
						dobj.updateRow(row);
					}
					else{
						row = new Row(tableName);
						row.set(colName, valueToSet);
						dobj.addRow(row);
					}
				}
			}
		}
		return dobj;
	}

	/**
	 * Hook that is empty by default. In keyed-row mode it receives null, because optJSONObject
	 * returns null when the entity's input is an array.
	 */
	protected void validateInputData(JSONObject inputJSON, DataObject newDO, DataObject oldDO) throws Exception {
	}

	@Override
	public void saveSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException {
		EntityMessages messages = new EntityMessages();
		try {
			JSONObject inputJSON = inputData.getInputJSON();
			DataObject dobj = convertToDO(inputJSON);
			// A second fetch gives validators the stored state, and makeImmutable keeps validation
			// from changing it.
			DataObject oldDO = getEntityDO();
			((WritableDataObject) oldDO).makeImmutable();
			validateInputData(inputJSON.optJSONObject(entity.getName()), dobj, oldDO);
			// The response is built from the DataObject returned by the update.
			dobj = DataAccessUtil.getInstance().update(dobj);
			convertToJSON(dobj, er);
		} catch (Exception apiex) {
			messages.addFailure(apiex);
			er.addMessages(messages);
		}
	}

	@Override
	public void getSettings(EntityOrRelationshipResponse er) throws SDPAPIException {
		EntityMessages messages = new EntityMessages();
		try {
			DataObject dobj = getEntityDO();
			convertToJSON(dobj, er);
		} catch (Exception apiex) {
			messages.addFailure(apiex);
			er.addMessages(messages);
		}
	}

    /**
     * Fields without a table are left out. A field whose table is missing from the DataObject gets
     * JSON null. Otherwise the table's first value is transformed and put on the bean.
     */
    protected EntityBeanObject convertToJSON(DataObject dobj, SettingsEntity entity) throws Exception {
        List<Field> fields = EntityFields.getFields(entity);
        EntityBeanObject entityJSON = entity.getNewBeanObject();
        for (Field field : fields) {
            if (field.getTableName() == null) {
                continue;
            }
            if (dobj.containsTable(field.getTableName())) {
                Object transformedValue = getTransformedValue(field, dobj.getFirstValue(field.getTableName(), field.getColumnName()));
                // passwords are never sent back to client requests
                if (field.getFieldType() == FieldType.PASSWORD) {
                    APIRequest request = APIContext.getAPIRequest();
                    // A password is dropped only for requests marked fromClient. A call with no
                    // request in context, or a non-client request, receives the decrypted value.
                    if (request != null && request.fromClient) {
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
	 * The checks run in order, so the earlier ones win. A Long 42 on a plain field returns "42",
	 * while the same value on a reference field is read as a record id and returns that record's
	 * partial data. Criteria strings are parsed into JSON objects, and password strings are
	 * decrypted.
	 */
	protected Object getTransformedValue(Field field, Object value) throws Exception {
		Entity refEntity = field.getRefEntity();
		if (value == null) {
			return JSONObject.NULL;
		} else if (refEntity != null) {
			Long refEntityId = Long.valueOf(value.toString());
			LOGGER.info(field.toString());
			return APIFrameworkUtil.getRefEntityPartialData(refEntity, refEntityId);
		} else if (value instanceof Date) {
			return ApiInterfaceUtil.getApiInterfaceImpl().getDateOrDateTimeObject(value, field);
		} else if (value instanceof Long) {
			return String.valueOf(value);
		} else if (field.getFieldType() == FieldType.CRITERIA) {
			return new JSONObject(value.toString());
		} else if (field.getFieldType() == FieldType.PASSWORD) {
			return ApiInterfaceUtil.getApiInterfaceImpl().decrypt((String) value);
		} else {
			return value;
		}
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException {
		String operationName = apiRequest.convenienceOperationName;
		// Every convenience operation throws, and the message includes the operation name.
		throw new UnsupportedOperationException("Not supported yet." + operationName); 
	}

	@Override
	public void deleteSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException {
		// Every delete request throws.
		throw new UnsupportedOperationException("Not supported yet."); 
	}
}
