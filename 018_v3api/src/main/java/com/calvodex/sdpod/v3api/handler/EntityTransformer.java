/*
 * Turns stored field values into the JSON placed on entity beans and turns incoming JSON values
 * into stored values, with per-field handling for passwords, images, references, arrays, groups
 * and HTML descriptions. Each entity's transformer formats that entity's own fields, and a
 * reference field hands its value to the referenced entity's transformer. Several public methods
 * here do nothing by default or return their input unchanged, so a subclass can change them.
 * Request-dependent behaviour reads the current APIRequest from APIContext.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityTransformer {
	
	
	
	/**
	 * The entity whose fields this transformer formats; subclasses can read it.
	 */
	protected Entity entity;
	
	public EntityTransformer(Entity entity) {
		this.entity = entity;
	}

	public Object getValueToStore(Field field,Object jsonValue) throws Exception
	{
		return FieldTypes.valueOf(field,jsonValue);
	}
	
	/**
	 * A null value becomes JSONObject.NULL so the key is still written with a JSON null; other
	 * values are formatted by the field's type.
	 */
	public Object getTransformedValue(Field field,Object value,ListInfo listInfo) throws Exception
	{
		if(value == null)
		{
			return JSONObject.NULL;
		}
		return field.getFieldType().getValueToDisplay(value,field);
	}
	/**
	 * Returns "" for null or JSON null and plain toString when no field is given.
	 */
	public String getTransformedValueForMail(Field field,Object value) throws Exception
	{
		if(value==null || value ==JSONObject.NULL) return "";
		if(field==null) return value.toString();

		// A date or datetime held as a JSONObject yields its "display_value"; a date value of any
		// other kind falls through to plain toString.
		if("datetime".equals(field.getType()) || "date".equals(field.getType())) {
			if(value instanceof JSONObject) {
				JSONObject dateObj=(JSONObject)value;
				if(dateObj!=null) {
					return dateObj.get("display_value").toString();
				}
			}
		}
		else {
			value = field.getFieldType().getTextFormattedValueForHistoryOrMail(value,field);
		}

		return value.toString();
	}
	
	/**
	 * Password fields are left out entirely for requests from clients, so the key is never
	 * written.
	 */
	public void putInJSONObject(EntityBeanObject entityJSON, Field field,Object value,ListInfo listInfo) throws Exception
	{
		if(field.getFieldType() == FieldType.PASSWORD){
			APIRequest request = APIContext.getAPIRequest();
			if(request != null && request.requestPolicy.fromClient){
				return;
			}
		}
		// Image values do not go through getTransformedValue, so a null image value stays null
		// instead of becoming JSONObject.NULL.
		if(field.getFieldType() == FieldType.IMAGE)
		{
			APIRequest request = APIContext.getAPIRequest();
			// Internal requests keep the raw stored value.
			if(request != null && !request.isInternalReq){
				value = getImageValueToDisplay(entityJSON.getId(), field, value);
			}
		}
		else
		{
			value = getTransformedValue(field,value,listInfo);
		}
		
		put(entityJSON, field, value, listInfo);
	}
	
	private void put(EntityBeanObject entityJSON,Field field,Object transformedValue,ListInfo listInfo) throws Exception
	{
		entityJSON.put(field,transformedValue);
	}
	
	/**
	 * Several columns of one referenced record are merged into one nested bean under currentField,
	 * one call per column.
	 */
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception
	{
		// Once the reference has been set to JSON null, later columns of the same reference are
		// ignored.
		if(entityJSON.has(currentField) && entityJSON.isNull(currentField))
		{
			return;
		}
		else if(fieldInRefEntity.isIdentifier() && value == null)
		{
			put(entityJSON, currentField, JSONObject.NULL, listInfo);
			return;
		}	
		
		// An existing nested bean from an earlier column is reused, so its fields build up instead
		// of being replaced.
		EntityBeanObject refBean = entityJSON.getEntityBeanObject(currentField);
		if(refBean == null)
		{
			refBean = refEntity.getNewBeanObject();
		}
		
		// The referenced entity's own transformer formats the value, so its per-field rules apply
		// inside the nested bean.
		refEntity.getTransformer().putInJSONObject(refBean, fieldInRefEntity, value, listInfo);
		
		put(entityJSON, currentField, refBean, listInfo);
	}

	
	/**
	 * Appends to an array under the field, creating it on first use. A transformed JSONArray is
	 * flattened one level: an existing [a] with value [b, c] becomes [a, b, c], and a null value
	 * adds one JSON null element.
	 */
	public void putInJSONArray(EntityBeanObject entityJSON, Field field,Object value,ListInfo listInfo) throws Exception
	{
		Object transformedValue = getTransformedValue(field,value,listInfo);
		
		JSONArray jsonArr = entityJSON.optJSONArray(field);
		
		if(jsonArr == null)
		{
			jsonArr = new JSONArray();
			entityJSON.put(field, jsonArr);
		}
		
		if(transformedValue instanceof JSONArray)
		{
			JSONArray valueArray = (JSONArray)transformedValue;
			for(int i=0;i<valueArray.length();i++)
			{
				Object valueObject = valueArray.get(i);
				jsonArr.put(valueObject);
			}
		}
		else
		{
			jsonArr.put(transformedValue);
		}
	}
	
	//hook for subclasses; does nothing by default
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo,NavigationInfo navInfo)throws Exception
	{
		
	}
	
	//helper method to put fields into groups
	public static void putFieldsIntoGroupHolder(EntityBeanObject entityJSON, Entity entity)
	{
		HashMap<String, ArrayList<Field>> fieldGroupMap = EntityFields.getGroupFieldsWithGroupName(entity);
		putFieldsIntoGroupHolder(entityJSON, entity,fieldGroupMap);
	}
	
	/**
	 * Only groups whose holder field is a group holder are nested. Fields present at top level are
	 * moved into an object under the group's name, and absent fields are skipped; the group object
	 * is put even when none of its fields were present.
	 */
	public static void putFieldsIntoGroupHolder(EntityBeanObject entityJSON, Entity entity,HashMap<String,ArrayList<Field>> fieldGroupMap)
	{
		Set<Map.Entry<String,ArrayList<Field> > > entrySet = fieldGroupMap.entrySet();
		for(Map.Entry<String,ArrayList<Field>> entry:entrySet)
		{
			String group = entry.getKey();
			if(!EntityFields.getFieldByName(entity, group).isGroupHolder())
			{
				continue;
			}
			List<Field> fields = entry.getValue();
			JSONObject groupObj = new JSONObject();
			for(Field field:fields)
			{
				String fieldName = field.getName();
				
				if(entityJSON.has(fieldName))
				{
					groupObj.put(fieldName, entityJSON.opt(fieldName));
					entityJSON.remove(fieldName);
				}
			}
			entityJSON.put(group, groupObj);
		}
	}
	//helper method to get partial data of ref entity
	public JSONObject getRefEntityPartialData(Entity refEntity, Long refEntityId) throws Exception
	{
		return APIFrameworkUtil.getRefEntityPartialData(refEntity, refEntityId);
	}
	
	/**
	 * With no html suffix on the field, a field named "description" uses "_description.html".
	 */
	public void putHTMLDescription(DataObject obj,EntityBeanObject entityJSON,Field field,Long entityId,Object dbHtmlContent) throws Exception
	{
		String htmlSuffix = field.getHtmlSuffix() != null ? field.getHtmlSuffix() : ("_"+field.getName()+".html");
		String desc = ApiInterfaceUtil.getApiInterfaceImpl().getDescriptionFromFile(obj,field,field.getDfsModuleName(),htmlSuffix,entityId);
		// An empty file result falls back to the database content, or to JSON null when that is
		// null too.
		if(desc.equals(""))
		{
			put(entityJSON,field,dbHtmlContent!=null?dbHtmlContent:JSONObject.NULL,null);
		}
		else
		{
			put(entityJSON,field,desc,null);
		}
	}
	
	public Object getImageValueToDisplay(Long entityId,Field field,Object value) throws Exception
	{
		return value;
	}
	
	/**
	 * Returns the first value of the field's column, or null when the DataObject lacks the field's
	 * table.
	 */
	public Object getValueFromDOForField(Field field, DataObject dobj)throws Exception{
		Object obj=null;
		if(dobj.containsTable(field.getTableName())){
			obj=dobj.getFirstValue(field.getTableName(), field.getColumnName());
		}
		return obj;
	}

	public void initListRendering(APIRequest apiRequest, Map<Long,Object[]> resultObj) throws Exception{

	}

	/**
	 * Allows every field by default.
	 */
	public boolean doFieldAuthorizationCheck(Field field,EntityOperation operation,EntityBeanObject entityJSON,APIRequest apiRequest) throws Exception
	{
		return true;
	}
}
