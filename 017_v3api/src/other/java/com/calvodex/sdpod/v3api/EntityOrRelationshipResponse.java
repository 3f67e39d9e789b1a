/*
 * Collects the result of an API call for one named entity or relationship and renders it as one
 * JSON object. It holds data records, per-entity messages, allowed values, permissions and meta
 * info. Data may be a single JSONObject, a JSONObject[] or a JSONArray. Holding more than one
 * record marks the response bulk, which changes how messages are rendered. merge combines two
 * responses, and removeInternalFields strips fields marked internal from whichever data shape is
 * held, recursing into referenced entities and group holders.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityOrRelationshipResponse
{
	protected String entityOrRelationshipName = null;
	/**
	 * Created on first add, so it stays null for responses without messages.
	 */
	private List<EntityMessages> messages = null;
	private Object data = null;
	private Object allowedValues = null;
	private Object permissions = null;
	private Object metaInfo = null;
	private String etag = null;
	/**
	 * Set when several records are held; it decides message layout and how removeInternalFields
	 * resolves the entity.
	 */
	protected boolean isbulk = false;
	private boolean isFileResponse = false;

	public EntityOrRelationshipResponse(String entityOrRelationshipName) {
		this.entityOrRelationshipName = entityOrRelationshipName;
	}
	public EntityOrRelationshipResponse(String entityOrRelationshipName, boolean isBulk)
	{
		this.entityOrRelationshipName = entityOrRelationshipName;
		isbulk = isBulk;
	}
	
	
	/**
	 * The first call stores the object as is. A later call turns existing data into a JSONObject[]
	 * with the new record appended, and marks the response bulk.
	 */
	public void setData(JSONObject data)
	{
		if(this.data != null)
		{
			JSONObject temp[] = null;
			if(this.data instanceof JSONObject){
				temp = new JSONObject[]{(JSONObject)this.data};
				this.data = append(temp, data);
			}
			else if(this.data instanceof JSONObject[])
			{
				temp = (JSONObject[])this.data;
				this.data = append(temp, data);
			}
			
			isbulk = true;
		}
		else
		{
			this.data = data;
		}
	}
	
	/**
	 * Replaces whatever data was held rather than appending.
	 */
	public void setData(JSONObject[] data)
	{
		this.data = data;
		isbulk = true;
	}
	
	public void addMessages(EntityMessages em)
	{
		if(messages == null)
		{
			messages = new ArrayList<EntityMessages>(2);
		}
		this.messages.add(em);
	}
	/**
	 * With no list yet, the caller's list itself is adopted, so later additions also land in that
	 * list.
	 */
	public void addMessages(List<EntityMessages> em)
	{
		if(messages == null)
		{
			messages = em;
		}
		else
		{
			messages.addAll(em);
		}
	}
	public List<EntityMessages> getMessages(){
		return this.messages;
	}
	public Object getData()
	{
		return data;
	}
	/**
	 * The output uses the name as the key for data, then "allowed_values", "permissions",
	 * "response_status" and "meta_info", each only when set.
	 */
	public JSONObject getResultJSON(EntityOperation operation)
	{
		if(isFileResponse)
		{
			throw new UnsupportedOperationException("file content cannot be writen in this format");
		}
		
		JSONObject resultJSON = new JSONObject();
		if(data != null)
		{
			resultJSON.put(entityOrRelationshipName,data);
		}
		
		appendAllowedValues(resultJSON);
		appendPermissions(resultJSON);
		appendResponseObject(resultJSON, operation);
		appendMetaInfo(resultJSON);
		return resultJSON;
	}

	protected void appendMetaInfo(JSONObject resultJSON)
	{
		if(metaInfo != null)
		{
			resultJSON.put("meta_info", metaInfo);
		}
	}
	protected void appendPermissions(JSONObject resultJSON)
	{
		if(permissions != null)
		{
			resultJSON.put("permissions", permissions);
		}
	}
	protected void appendAllowedValues(JSONObject resultJSON)
	{
		if(allowedValues != null)
		{
			resultJSON.put("allowed_values", allowedValues);
		}
	}
	
	/**
	 * Renders an array of per-entity message JSON when there is more than one entry or the
	 * response is bulk. A single non-bulk entry is rendered as a plain object. For example, one
	 * entry in a bulk response still becomes a one-element array.
	 */
	protected void appendResponseObject(JSONObject resultJSON, EntityOperation operation)
	{
		if(messages != null && ((messages.size() > 1) || isbulk))
		{
			JSONArray messagesJSONArr = new JSONArray();
			for(EntityMessages entityMessg : messages)
			{
				messagesJSONArr.put(entityMessg.getMessagesJSON(operation, isbulk));
			}
			resultJSON.put("response_status", messagesJSONArr);
		}
		else if(messages != null && messages.size() > 0)
		{
			resultJSON.put("response_status", messages.get(0).getMessagesJSON(operation, isbulk));
		}	
	}
	
	/**
	 * FAILED if any entity reports FAILED; any other mix of statuses gives SUCCESS.
	 */
	public MessageType getFinalStatus(){
		MessageType toRet = MessageType.SUCCESS;
		if(messages != null)
		{
			for(EntityMessages  msgs: messages){
				MessageType tmpStatus = msgs.getFinalStatus();
				if(tmpStatus == MessageType.FAILED){
					toRet = tmpStatus;
				}
			}
		}
		return toRet;
	}
	protected boolean isBulk()
	{
		return isbulk;
	}
	/**
	 * Takes the first message of the first entity; -1 when no messages exist.
	 */
	protected int getErrorCode()
	{
		if(messages != null && messages.size() > 0)
		{
			return ((Message)messages.get(0).getMessages().get(0)).getErrorCode();
		}
		return -1;
	}

	/**
	 * Messages are merged only when the names match, but data is merged either way. If either side
	 * is null, the other is kept. If one side is a JSONObject[], the other is appended to it, with
	 * er's elements first when only er holds the array. Two single objects become a two-element
	 * JSONArray. An existing JSONArray is copied with er's object appended.
	 */
	public void merge(EntityOrRelationshipResponse er )
	{
		if(entityOrRelationshipName.equals(er.entityOrRelationshipName))
		{
			addMessages(er.getMessages());
		}
		if(data == null){
			data = er.data;
		}else if(er.data == null){
			return;
		}else if(data instanceof JSONObject[])
		{
			
			data = append((JSONObject[])data, (er.data));
		}else if(er.data instanceof JSONObject[])
		{
			
			data = append((JSONObject[])er.data, (data));
		}
		else if(!(data instanceof JSONArray))
		{
			JSONObject obj = (JSONObject)data;
			JSONObject obj2 = (JSONObject)er.data;
			JSONArray arr = new JSONArray();
			arr.put(obj);
			arr.put(obj2);
			data = arr;
		}
		else
		{
			JSONObject obj2 = (JSONObject)er.data;
			JSONArray arr = new JSONArray();
			JSONArray dataArr = (JSONArray)data;
			int len = dataArr.length();
			for(int i = 0; i < len; i++)
			{
				JSONObject obj = dataArr.getJSONObject(i);
				arr.put(obj);
			}
			arr.put(obj2);
			data = arr;
		}
	}
	
	/**
	 * Returns a new array holding existing then added, where added is either an array or one
	 * object.
	 */
	private JSONObject[] append(JSONObject[] existing, Object added){
		
		JSONObject[] appended;
		if(added instanceof JSONObject[]) {
			appended = (JSONObject[])added;
		}
		else {
			appended = new JSONObject[] {(JSONObject)added};
		}
		
	    JSONObject[] t = Arrays.copyOf(existing, existing.length + appended.length );
	    System.arraycopy(appended, 0, t, existing.length, appended.length);
	   
	    return t;
	}
	
	public void addAllowedValues(String fieldName, AllowedValues values, String nameSpace)
	{
		allowedValues = addAllowedValues(fieldName,values,nameSpace,allowedValues);		
	}
	
	/**
	 * Stores values directly with no AllowedValues conversion and no namespace.
	 */
	public void addAllowedValues(String fieldName, Object values)
	{
		if(this.allowedValues == null)
		{
			this.allowedValues = new JSONObject();
		}	
		((JSONObject)this.allowedValues).put(fieldName, values);
	}
	
	/**
	 * Stores the "allowed_values" member of the AllowedValues JSON under fieldName, inside a
	 * nameSpace object that is created when missing. Because a new JSONObject may be created,
	 * callers must keep the return value, as the two-argument overload does.
	 */
	public Object addAllowedValues(String fieldName, Object values, String nameSpace, Object allowedValues) 
	{
		if(allowedValues == null)
		{
			allowedValues = new JSONObject();
		}
		if(nameSpace != null)
		{
			if(((JSONObject)allowedValues).has(nameSpace) == false)
			{
				((JSONObject)allowedValues).put(nameSpace, new JSONObject());
			}
			((JSONObject)allowedValues).getJSONObject(nameSpace).put(fieldName,(Object)AllowedValues.getAllowedValuesAsJSON((AllowedValues)values).get("allowed_values"));
		}
		else
		{
			((JSONObject)allowedValues).put(fieldName,(Object)AllowedValues.getAllowedValuesAsJSON((AllowedValues)values).get("allowed_values"));
		}		
		return allowedValues;
	}
	
	public void setPermissions(Object permissions) 
	{
		this.permissions = permissions;
	}
	
	public void setMetaInfo(Object metaInfo) 
	{
		this.metaInfo = metaInfo;
	}
	
	public JSONObject getLinkAsObject(String rel, String href, String method)
	{
		JSONObject link = new JSONObject();
		link.put("name", rel);
		link.put("href", href);
		link.put("method", method);
		return link;		
	}
	
	/**
	 * When no entity is given, a bulk response resolves it by the path "/" + name, and otherwise
	 * by name.
	 */
	public void removeInternalFields(Entity entity) 
	{
		if(entity == null) 
		{
			if(isbulk) 
			{
				entity = Entity.getByPath("/" + entityOrRelationshipName);
			}
			else 
			{
				entity = Entity.getByName(entityOrRelationshipName);				
			}
		}
		
		if(data instanceof JSONObject)
		{
			removeInternalFields((JSONObject)data, entity);
		}
		else if(data instanceof JSONObject[])
		{
			int len = ((JSONObject[])data).length;
			for(int i = 0; i < len; i++) 
			{
				removeInternalFields(((JSONObject[])data)[i], entity);
			}
		}
		else if(data instanceof JSONArray) 
		{
			int len = ((JSONArray)data).length();
			for(int i = 0; i < len; i++)
			{
				removeInternalFields(((JSONArray)data).getJSONObject(i), entity);
			}
		}
	}
	
	/**
	 * Keys are collected and removed only after iteration, because removing them inside the keys
	 * loop could break the iterator. Unknown fields are left alone. Referenced fields recurse with
	 * their referenced entity, and group holders recurse with the same entity.
	 */
	private void removeInternalFields(JSONObject obj, Entity entity) 
	{
		if(entity == null || obj == null) {
			return;
		}
		
		Iterator keys = obj.keys();
		List<String> keysToBeRemoved = new ArrayList<String>();
		while(keys.hasNext()) 
		{
			String fieldName = keys.next().toString();
			Field field = EntityFields.getFieldByName(entity, fieldName);
			
			if(field == null) 
			{
				continue;
			}
			
			Entity refEntity = field.getRefEntity();
			
			if(field.isInternal()) 
			{
				keysToBeRemoved.add(fieldName);
			}
			else if(refEntity != null)
			{
				if(field.isCollection()) 
				{
					obj.put(fieldName, removeInternalFieldFromCollection(obj.optJSONArray(fieldName), refEntity));
				}
				else
				{
					JSONObject refObj = obj.optJSONObject(fieldName);
					if(refObj != null && refObj.length() > 0)
					{
						removeInternalFields(refObj, refEntity);
						obj.put(fieldName, refObj);
					}
				}
			}
			else if(field.isGroupHolder())
			{
				JSONObject groObj = obj.optJSONObject(fieldName);
				if(groObj != null && groObj.length() > 0) 
				{
					removeInternalFields(groObj, entity);
					obj.put(fieldName, groObj);
				}
			}
		}
		
		
		for(String key : keysToBeRemoved ) 
		{
			obj.remove(key);
		}
		
	}
	
	/**
	 * Builds a new array of cleaned elements; a null array returns null, and a null entity returns
	 * the array untouched.
	 */
	private JSONArray removeInternalFieldFromCollection(JSONArray arr, Entity refEntity) 
	{
		if(arr == null) 
		{
			return null;
		}
		if(refEntity == null) 
		{
			return arr;
		}
		
		int len = arr.length();
		JSONArray toRet = new JSONArray();
		for(int i =0; i < len; i++ ) 
		{
			JSONObject obj = arr.optJSONObject(i);
			removeInternalFields(obj, refEntity);
			toRet.put(obj);
		}
		return toRet;
	}
	
	public JSONObject getAllowedValues() 
	{
		return (JSONObject)allowedValues;
	}
	
	public String getETag() {
		return etag;
	}
	public void setETag(String etag) {
		this.etag = etag;
	}
	
	
}
