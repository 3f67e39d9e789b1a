/*
 * Converts stored column values of an entity into the JSON shapes the API returns and writes them
 * into EntityBeanObject instances. getTransformedValue picks a shape by field kind: referenced
 * entities become partial objects, while files, dates, time differences, passwords, sequence
 * numbers, multi-select and criteria values each get their own form. putInJSONObject,
 * putInJSONArray and putRefObjectForListView build on it to fill single values, collections and
 * nested reference beans, and putFieldsIntoGroupHolder moves grouped fields under their holder
 * field. The transformer keeps only the entity it was built for.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityTransformer {
	protected Entity entity;

	public EntityTransformer(Entity entity) {
		this.entity = entity;
	}

	/**
	 * Parsing of the incoming JSON value is left to FieldTypes, which works from the field's type.
	 */
	public Object getValueToStore(Field field, Object jsonValue) throws Exception {
		Object valueToStore = FieldTypes.valueOf(field, jsonValue);

		return valueToStore;
	}

	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception{
		ApiInterface impl	= ApiInterfaceUtil.getApiInterfaceImpl();
		Entity refEntity	= field.getRefEntity();

		// Null becomes JSONObject.NULL so the key is still written, holding an explicit JSON null.
		if(value == null){
			return JSONObject.NULL;
		}
		if(refEntity != null) {
			// Reference values are read as ids from their trimmed string form, so " 42" gives 42;
			// non-numeric text throws NumberFormatException.
			Long refEntityId	= Long.valueOf(value.toString().trim());
			JSONObject refEntityJSON;

			// Ids of zero or below mean no reference and give a JSON null.
			if(refEntityId > 0){
				// Non-internal reference fields get partial data through APIFrameworkUtil, while
				// internal ones get only an in-memory bean carrying the id.
				if(!field.isInternal()){
					refEntityJSON	= getRefEntityPartialData(refEntity, refEntityId);

					return refEntityJSON;	
				}
				
				return getInMemoryEntityBeanObject(refEntity, refEntityId);
			}
			else{
				return JSONObject.NULL;
			}	
		}
		else if(field.getFieldType() == FieldType.FILE){
			return impl.getFileObject(value, field.getEntity());
		}
		else if(field.getFieldType() == FieldType.DATETIME || field.getFieldType() == FieldType.DATE) {																				 
			return impl.getDateOrDateTimeObject(value, field);
		}
		else if(field.getFieldType() == FieldType.TIMEDIFF) {
			return impl.getTimeDiffObject(value);
		}
		else if (field.getFieldType() == FieldType.PASSWORD) {
			// The stored text goes to the interface implementation's decrypt and that result is
			// returned.
			String encrypted	= String.valueOf(value);

			return impl.decrypt(encrypted);
		}
		else if(field.getFieldType() == FieldType.SEQUENCE_NUMBER){
			return getSequenceNumberObject(value, getSequenceNumberDisplayValue(field, value));
		}
		else if(field.getFieldType() == FieldType.MULTI_SELECT){
			// The stored value must be JSON array text, or the constructor throws.
			return new JSONArray(value.toString());
		}
		else if (value instanceof java.util.Date) {
			java.util.Date date	= (java.util.Date) value;

			return String.valueOf(date.getTime());
		}
		else if (value instanceof Long) {
			return String.valueOf(value);
		}
		else if(field.getFieldType() == FieldType.CRITERIA){
			String json	= value.toString();

			// Criteria text starting with a brace after trimming is parsed as an object, anything
			// else as an array; empty text throws from charAt.
			if(json.trim().charAt(0) == '{'){
				return new JSONObject(json);
			}
			
			return new JSONArray(json);
		}
		else if (value instanceof Double) {
			return impl.getDoubleObject(value);
		}
		
		return value;
	}

	/**
	 * Returns an empty string for null or JSON null and, for date or datetime fields holding an
	 * object, its display_value entry; everything else uses toString.
	 */
	public String getTransformedValueForMail(Field field, Object value) throws Exception {
		if(value == null || value == JSONObject.NULL){
			return "";
		}
		if(field == null){
			return value.toString();
		}
		if(("datetime".equals(field.getType()) || "date".equals(field.getType())) && value instanceof JSONObject) {
			JSONObject dateObj = (JSONObject) value;

			if(dateObj != null) {
				return dateObj.get("display_value").toString();
			}
		}
		
		return value.toString();
	}
	
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
		// Password values are skipped when the current request comes from a client; with no
		// request in APIContext they are transformed and written.
		if (field.getFieldType() == FieldType.PASSWORD) {
			APIRequest request		= APIContext.getAPIRequest();

			if (request != null && request.fromClient) {
				return;
			}
		}

		Object transformedValue = getTransformedValue(field, value, listInfo);

		put(entityJSON, field, transformedValue, listInfo);
	}	

	private void put(EntityBeanObject entityJSON, Field field, Object transformedValue, ListInfo listInfo) throws Exception{
		entityJSON.put(field, transformedValue);
	}
	
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception{
		// A reference already set to JSON null stays null, so later columns of the same reference
		// cannot turn it back into an object.
		if(entityJSON.has(currentField) && entityJSON.isNull(currentField)){
			return;
		}
		
		// A null identifier means there is no referenced row, so the whole reference becomes null.
		if(fieldInRefEntity.isIdentifier() && value == null){
			put(entityJSON, currentField, JSONObject.NULL, listInfo);
			return;
		}
		
		// Several columns of one reference fill the same nested bean, which is created on the
		// first call.
		EntityBeanObject refBean = entityJSON.getEntityBeanObject(currentField);
		
		if(refBean == null){
			refBean	= refEntity.getNewBeanObject();
		}
		
	
		// Nested references are stored as temporary objects from EntityBeanUtil keyed by id; other
		// fields go through the referenced entity's own transformer.
		if(fieldInRefEntity.getRefEntity() != null){
			Object tempEob	= value != null ? 
			    EntityBeanUtil.getTempObject(fieldInRefEntity.getRefEntity(), (Long) value) : JSONObject.NULL;

			put(refBean, fieldInRefEntity, tempEob, listInfo);
		}
		else{
		    refEntity.getTransformer().putInJSONObject(refBean, fieldInRefEntity, value, listInfo);
		}
		
		put(entityJSON, currentField, refBean, listInfo);	
	}

	/**
	 * Appends to the field's existing array, or creates and stores a new one first, so repeated
	 * calls collect every value.
	 */
	public void putInJSONArray(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception{
		Object transformedValue	= getTransformedValue(field, value, listInfo);
		JSONArray jsonArr		=  null;
		
		if (entityJSON.has(field)) {
			jsonArr	= entityJSON.getJSONArray(field);
		}
		else {
			jsonArr	= new JSONArray();
			entityJSON.put(field, jsonArr);
		}

		jsonArr.put(transformedValue);
	}

	public void transformEntityJSON (EntityBeanObject entityJSON, ListInfo listInfo, final Map additionalInfo, final NavigationInfo navInfo) throws Exception {

	}

	public static void putFieldsIntoGroupHolder(EntityBeanObject entityJSON, Entity entity){
		HashMap<String, ArrayList<Field>> fieldGroupMap = EntityFields.getGroupFieldsWithGroupName(entity);
		
		putFieldsIntoGroupHolder(entityJSON, entity, fieldGroupMap);
	}
	
	public static void putFieldsIntoGroupHolder(EntityBeanObject entityJSON, Entity entity, HashMap<String, ArrayList<Field>> fieldGroupMap){
		Set<Map.Entry<String, ArrayList<Field>>> entrySet= fieldGroupMap.entrySet();

		for(Map.Entry<String, ArrayList<Field>> entry : entrySet){
			String group	= entry.getKey();

			// Groups whose named field is not a group holder keep their fields at the top level.
			if(!EntityFields.getFieldByName(entity, group).isGroupHolder()){
				continue;
			}

			List<Field> fields		= entry.getValue();
			JSONObject groupObj		= new JSONObject();

			for(Field field : fields){
				String fieldName= field.getName();

				// Fields absent from the bean are skipped, yet the group object is still written,
				// possibly empty.
				if(entityJSON.has(fieldName)){
					groupObj.put(fieldName, entityJSON.opt(fieldName));
					entityJSON.remove(fieldName);
				}
			}

			entityJSON.put(group,groupObj);

		}
	}
	
	/**
	 * Builds a bean holding only the identifier, marked through setPartialObject and setNotFilled.
	 */
	private JSONObject getInMemoryEntityBeanObject(Entity refEntity, Long refEntityId) throws Exception {
		EntityBeanObject eob	= refEntity.getNewBeanObject();
		// added to set the identifier field alone for this reference object
		Field identifier	= EntityFields.getIdentifierField(refEntity);
		
		eob.put(identifier.getName(), refEntityId.toString());
		eob.setPartialObject(true);
		eob.setNotFilled(true);

		return eob;
	}

	public JSONObject getRefEntityPartialData(Entity refEntity, Long refEntityId) throws Exception {
		return APIFrameworkUtil.getRefEntityPartialData(refEntity, refEntityId);
	}

	public void putHTMLDescription(EntityBeanObject entityJSON, Field field, Long entityId, Object dbHtmlContent) throws Exception {
		// Without a configured suffix, a field named description gives the suffix
		// _description.html.
		String htmlSuffix			= field.getHtmlSuffix() != null ? field.getHtmlSuffix() : "_" + field.getName() + ".html";// No I18N
		String desc					= ApiInterfaceUtil.getApiInterfaceImpl().getDescriptionFromFile(field.getDfsModuleName(), htmlSuffix, entityId);

		// An empty file description falls back to the database content, or to JSON null when that
		// is null too.
		if (desc.equals("")) {
			put(entityJSON, field, dbHtmlContent != null ? dbHtmlContent : JSONObject.NULL, null);
		}
		else {
			put(entityJSON, field, desc, null);
		}
	}

	public Object getValueFromDOForField(Field field, DataObject dobj) throws Exception{
		Object obj 	=  null;

		// Returns null when the field's table is absent from the data object; otherwise the column
		// value from its first row.
		if (dobj.containsTable(field.getTableName())) {
			obj	= dobj.getFirstValue(field.getTableName(), field.getColumnName());
		}

		return obj;
	}

	/**
	 * The default display value is the plain string; a subclass can override this to format it.
	 */
	public String getSequenceNumberDisplayValue(Field field, Object value) throws Exception{
		return String.valueOf(value);
	}

	/**
	 * For example, value 17 with display value "17" yields {"value":"17","display_value":"17"}.
	 */
	private Object getSequenceNumberObject(Object value, String displayValue){
		JSONObject obj = new JSONObject();

		obj.put("value", String.valueOf(value));
		obj.put("display_value", displayValue);

		return obj;
	}
}
