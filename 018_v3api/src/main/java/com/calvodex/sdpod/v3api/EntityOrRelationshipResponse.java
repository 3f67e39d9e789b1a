/*
 * Collects the parts of an API response for one named entity or relationship and turns them into a
 * single JSONObject in getResultJSON. The parts are data records, groups of messages, allowed
 * values with optional list info, permissions, links, meta info and an etag. The data starts as
 * one JSONObject and becomes a JSONObject[] as more records are set, or a JSONArray when two
 * single-object responses are merged. The isbulk flag, set when setData builds multi-record data,
 * changes how response_status is written. removeInternalFields walks whatever shape the data has
 * and strips fields the entity definition marks internal. All parts must be set or merged before
 * getResultJSON reads them.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityOrRelationshipResponse {
	
	/**
	 * Key under which the data is written in the result JSON, and also the lookup key for the
	 * Entity in removeInternalFields: by path with a leading slash when bulk, by name otherwise.
	 */
	protected String entityOrRelationshipName = null;
	/**
	 * Created lazily. addMessages(List) may keep the caller's list itself, so later adds go into
	 * that same list.
	 */
	private List<EntityMessages> messages = null;
	/**
	 * Holds a JSONObject, a JSONObject[], or a JSONArray after two single objects are merged;
	 * getResultJSON writes whichever it holds.
	 */
	private Object data = null;
	/**
	 * A JSONObject keyed by field name, or by namespace and then field name, built by the
	 * addAllowedValues overloads.
	 */
	private Object allowedValues = null;
	/**
	 * Written out as list_info only when allowedValues is also non-null.
	 */
	private JSONObject listInfoForAllowedValues = null;
	private Object permissions = null;
	private Object links = null;
	private Object metaInfo = null;
	private String etag = null;
	
	/**
	 * When true, response_status becomes an array even for a single message group, and
	 * removeInternalFields finds the entity by path.
	 */
	protected boolean isbulk = false;
	/**
	 * When true, getResultJSON refuses to build JSON.
	 */
	private boolean isFileResponse = false;
	
   public EntityOrRelationshipResponse(String entityOrRelationshipName)
   {
	    this.entityOrRelationshipName = entityOrRelationshipName;
   }
   
   public EntityOrRelationshipResponse(String entityOrRelationshipName , boolean isBulk)
   {
	    this.entityOrRelationshipName = entityOrRelationshipName;
	    this.isbulk = isBulk;
   }
   
   /**
    * The first call stores the object as is. Each later call appends it and marks the response
    * bulk, so three calls leave a JSONObject[] of length 3.
    */
   public void setData(JSONObject data)
   {
	   if(this.data != null)
	   {
			JSONObject[] temp = null;
			if(this.data instanceof JSONObject)
			{
				temp = new JSONObject[] {(JSONObject) this.data};
				this.data = append(temp,data);
			}
			else if(this.data instanceof JSONObject[])
			{
				temp = (JSONObject[]) this.data;
				this.data = append(temp,data);
			}
		   isbulk = true;
	   }
	   else
	   {
		   this.data = data;
	   }
   }
   
   /**
    * Replaces any existing data rather than appending to it.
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
	   messages.add(em);
   }
   
   /**
    * When no list exists yet, the given list is kept by reference rather than copied.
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
   
   public List<EntityMessages> getMessages()
   {
	   return messages;
   }
   
   public Object getData()
   {
	   return data;
   }

   /**
    * Entity data goes under entityOrRelationshipName; each optional section is added only when it
    * has been set.
    */
   public JSONObject getResultJSON(EntityOperation operation)
   {
      if(isFileResponse)
      {
         throw new UnsupportedOperationException("file content cannot be writen in this format");
      }
	   JSONObject resultJSON = new JSONObject();
	   if(this.data != null)
	   {
		   resultJSON.put(entityOrRelationshipName, data);
	   }
	   
	   appendAllowedValues(resultJSON);
	   
	   appendPermissions(resultJSON);
	   
	   appendResponseObject(resultJSON,operation);
	   
	   appendLinks(resultJSON);
	   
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

   protected void appendLinks(JSONObject resultJSON) 
   {
      if(links != null)
      {
         resultJSON.put("_links", links);
      }
   }
   
   protected void appendAllowedValues(JSONObject resultJSON)
   {
      if(allowedValues != null)
      {
         resultJSON.put("allowed_values", allowedValues);
         if(listInfoForAllowedValues != null)
         {
            resultJSON.put("list_info", listInfoForAllowedValues);
         }
      }
   }

   protected void appendResponseObject(JSONObject resultJSON,EntityOperation operation) 
   {
      // Two or more message groups, or one group with isbulk true, give an array under
      // response_status. Exactly one group on a non-bulk response gives that group's JSON object
      // directly. A null or empty list adds nothing.
      if(messages != null && (messages.size() > 1 || isbulk))
	   {
		   JSONArray messagesJSONArr = new JSONArray();
		   for(EntityMessages entityMessg : messages)
		   {
			    messagesJSONArr.put(entityMessg.getMessagesJSON(operation,isbulk));
		   }
		   resultJSON.put("response_status",messagesJSONArr);
	   }
      else if (messages!=null && messages.size() > 0)
      {
         resultJSON.put("response_status",messages.get(0).getMessagesJSON(operation,isbulk));
      }
   }
   

	/**
	 * Any FAILED group makes the overall status FAILED and other statuses are ignored, so the
	 * result is SUCCESS when there are no messages at all.
	 */
	public MessageType getFinalStatus()
	{
	   
	  MessageType toRet = MessageType.SUCCESS;
	  
	  if(messages != null)
	  {
		 for(EntityMessages msgs : messages)
		  {
			  MessageType tmpStatus = msgs.getFinalStatus ();
			  if(tmpStatus == MessageType.FAILED)
			  {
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
	 * Uses the error code of the first message in the first group, cast to Message; returns -1
	 * when there are no groups.
	 */
	protected int getErrorCode()
	{
		if(messages != null && messages.size() > 0)
		{
			return ((Message) messages.get(0).getMessages().get(0)).getErrorCode();
		}
		return -1;
	}

	/**
	 * Messages are merged only when both responses name the same entity, but data is merged either
	 * way.
	 */
	public void merge(EntityOrRelationshipResponse er) 
	{
	   if(entityOrRelationshipName.equals(er.entityOrRelationshipName))
	   {
		   addMessages(er.getMessages());
	   }
	   if(this.data == null )
	   {
		  this.data = er.data;
		  return;
	   }
	   else 
	   {
		   if(er.data == null)
		   {
			   return;
		   }
		   
		   // When this side holds an array, the other side's data is appended after our elements.
		   if(this.data instanceof JSONObject[])
			{
			     this.data = append((JSONObject[]) this.data,er.data);
			     return;
			}

			// When only the other side holds an array, our single object goes after its elements,
			// so the other side's records come first.
			if(er.data instanceof JSONObject[])
			{
			     this.data = append((JSONObject[]) er.data,this.data);
			     return;
			}

			// Both sides are single objects here, so {a} merged with {b} becomes the JSONArray
			// [{a},{b}].
			if(!(this.data instanceof JSONArray))
			{
				JSONObject obj = (JSONObject) data;
				JSONObject obj2 = (JSONObject) er.data;
				JSONArray arr = new JSONArray();
				arr.put(obj);
				arr.put(obj2);
				data = arr;
				return;
			}
			else 
			{
				// Copies the existing elements into a new JSONArray and adds the other side's
				// object at the end.
				JSONObject obj2 = (JSONObject) er.data;
				JSONArray dataArr = (JSONArray) this.data;
				JSONArray arr = new JSONArray();
				int len = dataArr.length();
				for(int i=0; i<len; i++)
				{
					JSONObject obj = dataArr.getJSONObject(i);
					arr.put(obj);
				}
				arr.put(obj2);
				data = arr;
				return;
			}
	   }
	}
	
	/**
	 * Concatenates obj1 first and then object, which may be an array or a single JSONObject;
	 * lengths 2 and 1 give a result of length 3.
	 */
	private JSONObject[] append(JSONObject[] obj1, Object object )
	{
        JSONObject[] obj2 = null;
        if(object instanceof JSONObject[])
        {
            obj2 = (JSONObject[]) object;
        }
        else
        {
            obj2 = new JSONObject[] {(JSONObject) object};
        }
       JSONObject[] t = Arrays.copyOf(obj1, obj1.length + obj2.length);
       
       System.arraycopy(obj2, 0, t, obj1.length, obj2.length);
       
       return t;
    }
	
	public void addAllowedValues(String fieldName, AllowedValues values , String nameSpace)
	{
		// The result is assigned back because the four-argument overload creates the JSONObject
		// when none exists yet.
		this.allowedValues = addAllowedValues(fieldName,values,nameSpace,this.allowedValues);
	}
	
	/**
	 * A null listInfo is ignored. There is one entry per field name, and a later call for the same
	 * field overwrites it.
	 */
	public void addListInfoForAllowedValues(String fieldName, ListInfo listInfo)
	{
		if(listInfo != null)
		{
			if (this.listInfoForAllowedValues != null)
			{
				this.listInfoForAllowedValues.put(fieldName, listInfo.getListInfo());
			}
			else
			{
				this.listInfoForAllowedValues = new JSONObject();
				this.listInfoForAllowedValues.put(fieldName, listInfo.getListInfo());
			}
		}
	}
	
	/**
	 * Stores the values raw, with no namespace and no AllowedValues conversion.
	 */
	public void addAllowedValues(String fieldName, Object values )
	{
		if(allowedValues == null)
		{
			allowedValues = new JSONObject();
		}
		((JSONObject) allowedValues).put(fieldName, values);
	}
	
	
	/**
	 * The stored value is the allowed_values entry from AllowedValues.getAllowedValuesAsJSON, so
	 * values must be an AllowedValues. With a namespace, the value nests under that key, and the
	 * nested object is created on first use.
	 */
	public Object addAllowedValues(String fieldName, Object values , String nameSpace,Object allowedValues)
	{
		if(allowedValues == null)
		{
			allowedValues = new JSONObject();
		}
		
		if(nameSpace != null)
		{
			if(!((JSONObject) allowedValues).has(nameSpace))
			{
				((JSONObject)allowedValues).put(nameSpace, new JSONObject());
			}
			
			((JSONObject)allowedValues).getJSONObject(nameSpace).put(fieldName, AllowedValues.getAllowedValuesAsJSON((AllowedValues)values).get("allowed_values"));

		}
		else
		{
			((JSONObject) allowedValues).put(fieldName, AllowedValues.getAllowedValuesAsJSON((AllowedValues)values).get("allowed_values"));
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
	
	/**
	 * Builds one link entry without storing it; callers gather entries into the array they pass to
	 * setLinks.
	 */
	public JSONObject getLinkAsObject(String rel,String href,String method)
	{
		JSONObject link = new JSONObject();
		link.put("name", rel);
		link.put("href", href);
		link.put("method", method);
		return link;
	}

	public void setLinks(JSONArray links) 
	{
		this.links = links;
	}
	
	public void removeInternalFields(Entity entity)
	{
		// When no entity is given, it is looked up from the name, by path for bulk responses and
		// by name otherwise; data is then cleaned in place for each of its three shapes.
		if(entity == null)
		{
			if(isbulk)
			{
				entity = Entity.getByPath("/"+entityOrRelationshipName);
			}
			else
			{
				entity = Entity.getByName(entityOrRelationshipName);
			}
		}
		
		if(data instanceof JSONObject)
		{
			removeInternalFields((JSONObject) data, entity);
		}
		
		else if(data instanceof JSONObject[])
		{
			int len = ((JSONObject[])data).length;
			for(int i=0; i<len; i++)
			{
				removeInternalFields(((JSONObject[])data)[i],entity);
			}
		}
		
		else if(data instanceof JSONArray)
		{
			int len = ((JSONArray)data).length();
			for(int i=0; i<len; i++)
			{
				removeInternalFields(((JSONArray)data).getJSONObject(i),entity);
			}
		}
		
	}

	private void removeInternalFields(JSONObject obj, Entity entity) 
	{
	  	if(entity == null || obj == null)
	  	{
	  		return;
	  	}
	  	
	  	// Keys are collected here and removed after the loop, so that removals do not disturb the
	  	// ongoing iteration over obj.keys(). Keys with no matching field definition are left
	  	// untouched.
	  	Iterator keys = obj.keys();
	  	List<String> keysToBeRemoved = new ArrayList<String>();
	  	while(keys.hasNext())
	  	{
	  		String fieldName = keys.next().toString();
	  		Field field = EntityFields.getFieldByName(entity,fieldName);
	  		if(field == null)
	  		{
	  			continue;
	  		}
	  		Entity refEntity =field.getRefEntity();
	  	
	  		if(field.isInternal())
	  		{
	  			keysToBeRemoved.add(fieldName);
	  		}
	  		else if (refEntity != null)
	  		{
	  			if(field.isCollection())
	  			{
	  				JSONArray arr = obj.optJSONArray(fieldName);
	  				// The collection is replaced by a new, cleaned JSONArray built by
	  				// removeInternalFieldFromCollection.
	  				obj.put(fieldName, removeInternalFieldFromCollection(arr,refEntity));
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
	  				// Group holder members belong to the same entity, so the recursion uses entity
	  				// rather than a referenced entity.
	  				removeInternalFields(groObj, entity);
	  				obj.put(fieldName, groObj);
	  			}
	  		}
			 else if(field.isUDFFieldHolder())
			{
				JSONObject udfObj = obj.optJSONObject(field.getName());
				if(udfObj != null && udfObj.length() > 0)
				{
					// Picklist values are transformed only when the API version is v3.
					if ("v3".equals(APIContext.getVersion())) {
						ApiInterfaceUtil.getApiInterfaceImpl().transformOutputUDFPickListValue(field,obj.getJSONObject(field.getName()));
					}
					// Any exception from the dynamic-field lookup or from the per-key cleanup is
					// swallowed. A bad UDF entry stops the cleanup of the remaining UDF keys but
					// does not fail the response.
					try
					{
						Map<String, Field> dynamicFieldsMap = UDFValueHandler.getDynamicFields(field);
						Set<String> udfKeys = udfObj.keySet();
						udfKeys.forEach(key -> {
							Field udfField = dynamicFieldsMap.get(key);
							// Only non-null UDF values whose field references an entity are
							// cleaned recursively.
							if (udfField.getRefEntity() != null && !udfObj.isNull(key) ) {
								JSONObject refObj = udfObj.getJSONObject(key);
								removeInternalFields(refObj, udfField.getRefEntity());
								udfObj.put(key, refObj);
							}
						});
					}
					catch(Exception e)
					{
						//ignore
					}
				}
			}

	  	}
	  	
	  	for(String key : keysToBeRemoved)
	  	{
	  		obj.remove(key);
	  	}
	}

	/**
	 * A null array stays null, and a null refEntity returns the array unchanged. Otherwise each
	 * element is cleaned and copied into a new array; optJSONObject yields null for non-object
	 * elements, and removeInternalFields skips those.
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
		
		for(int i=0; i<len; i++)
		{
			JSONObject obj = arr.optJSONObject(i);
			removeInternalFields(obj,refEntity);
			toRet.put(obj);
		}
		return toRet;
	}
	
	public JSONObject getAllowedValues()
	{
		// The cast holds because every addAllowedValues path stores a JSONObject.
		return (JSONObject)allowedValues;
	}

	public String getETag()
	{
		return this.etag;
	}

	public void setETag(String etag)
	{
		this.etag = etag;
	}
}
