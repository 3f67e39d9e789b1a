/*
 * Holds one API entity or relation record as a JSONObject whose nested values are themselves bean
 * objects, built by the static getNewBeanObject factories from Entity metadata. merge walks input
 * JSON key by key and uses each key's Field metadata to wrap collections and references in beans
 * and to fold group or UDF values into namespace sub-objects. put rejects writes on read-only
 * beans, stores null as JSON null and can record the keys a caller set. opt resolves "_parent"
 * keys against parent beans registered through setParents or setParentInfo, and on a partial
 * object it fetches the full record through the entity handler the first time a missing field is
 * read. The Field-based accessors route grouped and dynamic fields into their namespace
 * sub-object.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.ClassUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntityBeanObject extends JSONObject {
    private static final Logger LOGGER = Logger.getLogger(EntityBeanObject.class.getName());

    /**
     * isrelation is set by the factory from the entity and stops relation beans from lazy loading
     * in opt; readonly makes put throw.
     */
    private boolean isrelation = false;
    private boolean readonly = false;
    protected String entityOrRelationName = null;

    /**
     * Name of the identifier field, filled by the factory only for non-relation, non-settings
     * entities, and used as the key by getId and setId.
     */
    String idField = null;
    /**
     * Maps parent entity name to a bean for that parent; created on the first setParents call.
     */
    private JSONObject parentObjects = null;
    /**
     * While tracking is on, put appends each distinct key to trackedJSONKeys in first-seen order.
     */
    private boolean trackUserGivenJSONKeys = false;
    private List<String> trackedJSONKeys = new ArrayList<>();

    public void trackUserGivenJSONKeys(boolean track)
    {
        trackUserGivenJSONKeys = track;
    }
    /**
     * Checks only the tracked list; group items are recorded there in "group.item" form by
     * mergeGroupHolderField.
     */
    public boolean isUserGivenField(String fieldName)
    {
        return trackedJSONKeys.contains(fieldName);
    }
    
    public String getEntityOrRelationName() {
        return entityOrRelationName;
    }
    /**
     * When true, opt fetches the full object even for fields marked partial; reset after a
     * successful fetch.
     */
    private boolean notFilled = false;
    boolean isPartialObject = false;

    public void markreadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isPartialObject() {
        return isPartialObject;
    }

    public void setPartialObject(boolean partial) {
        this.isPartialObject = partial;
    }

    public void setNotFilled(boolean filled) {
        this.notFilled = filled;
    }

    /**
     * A null name returns the whole parent map, which may itself be null; otherwise it returns the
     * bean stored under that name, or null when it is absent or JSON null.
     */
    public Object getParentObject(String entity) {
        if (entity == null) {
            return parentObjects;
        }
        EntityBeanObject eob = null;
        if (parentObjects != null && parentObjects.has(entity) && !parentObjects.isNull(entity)) {
            return (EntityBeanObject) parentObjects.getJSONObject(entity);
        }
        return eob;
    }
    
    public void setParents(String entity,EntityBeanObject ebo)
    {
    	if(parentObjects==null)
    	{
    		parentObjects=new JSONObject();
    	}
    	parentObjects.put(entity, ebo);
    }

    /**
     * Missing, JSON null, the string "null" and "" all count as no id; anything else is parsed
     * through toString, so both 42 and "42" give 42L.
     */
    public Long getId() {

        if (this.has(idField) && !this.isNull(idField) && !this.opt(idField).equals("null") && !this.opt(idField).equals("")) {
            return Long.valueOf(this.opt(idField).toString());
        }

        return null;
    }

    /**
     * Stored as a string, matching merge, which turns numeric values into strings.
     */
    public void setId(long l) {
        put(idField, String.valueOf(l));
    }

    /**
     * The read-only check runs before tracking, so rejected writes are not recorded. Null becomes
     * JSONObject.NULL because org.json's put removes the key on null, and the key must stay
     * present.
     */
    @Override
    public JSONObject put(String key, Object value) throws JSONException {
        if (readonly) {
            throw new JSONException("Read only object cannot change.");
        }
        if(trackUserGivenJSONKeys)
        {
            if(!trackedJSONKeys.contains(key))
            {
                trackedJSONKeys.add(key);
            }
        }

        if (value == null) {
            value = JSONObject.NULL;
        }
        return super.put(key, value);
    }
 
    /**
     * Returns the live list, so changes made by the caller change this bean's tracking.
     */
    public List<String> getTrackedJSONKeys(){
    	return trackedJSONKeys;
    }
    
    /**
     * Records the key even when tracking is off; duplicates are skipped.
     */
    public void insertTrackedKey(String key) throws Exception{
        if(!trackedJSONKeys.contains(key))
        {
            trackedJSONKeys.add(key);
        }
        
    }
    /**
     * JSON null gives null; a stored value that is not a bean raises ClassCastException.
     */
    public EntityBeanObject getEntityBeanObject(String key) {
        Object toRet = opt(key);
        if (toRet == JSONObject.NULL) {
            return null;
        }
        return (EntityBeanObject) toRet;
    }


    /**
     * "_parent" returns every parent; "_parent[request]" takes the text between the 8-character
     * prefix and the last ']' and returns that single parent.
     */
    @Override
    public Object opt(String key) {
        if(key != null && (key.equals("_parent") || key.startsWith("_parent["))) {
            String parentName = null;
            if(key.indexOf("_parent[") > -1) {
                parentName = key.substring(8, key.lastIndexOf("]"));
            }
            return getParentObject(parentName);
        }
        Object toRet = super.opt(key);
        // A missing field on a partial object triggers loading the full object once
        if (toRet == null && !readonly  && isPartialObject && !isrelation) {
            Long id = getId();
            Entity entity = Entity.getByName(entityOrRelationName);
            // Without a known entity or an id there is nothing to fetch, so the missing value is
            // returned as null.
            if (entity == null || id == null) {
                return toRet;
            }
            Field field = EntityFields.getFieldByName(entity, key);
            // Keys that are not fields of the entity never trigger a fetch, and partial fields
            // trigger one only while notFilled is set.
            if (field == null || (field.isPartialField() && !notFilled)) {
                return toRet;
            }

            try {
                // A GET for this id goes to the entity's handler, and the returned JSON is merged
                // into this bean before the key is read again.
                APIRequest apiRequest = APIRequest.getInstance(new InputData(null, Entity.getByName(this.getEntityOrRelationName()), id), null, true, EntityOperation.GET);
                JSONObject full = ((EntityHandler) EntityLocator.getEntityHandler(entity)).get(apiRequest);
                this.merge(full);
                notFilled = false;
                toRet = super.opt(key);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while fetching full objects.....", e);
            }
            // Cleared even when the fetch fails, so a partial bean tries the fetch once at most.
            isPartialObject = false;

        }
        return toRet;
    }

    /**
     * Copies by serialising to text and merging into a fresh bean from the factory, then copying
     * the tracked keys. Parents, flags and transient values are not carried over.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            EntityBeanObject clone = EntityBeanObject.getNewBeanObject(Entity.getByName(this.entityOrRelationName), new JSONObject(this.toString()));
            List<String> trackedInputKeys = this.getTrackedJSONKeys();
            for(String key:trackedInputKeys){
            	clone.insertTrackedKey(key);
            }
            return clone;
        } catch (Exception e) {
            throw new CloneNotSupportedException("error in cloning");
        } 

    }
    /**
     * Unknown keys are stored as given; collections become arrays of beans; references become
     * beans; group and UDF holders are merged item by item. Plain primitive wrappers other than
     * Boolean are stored as strings, so 5 becomes "5" while true stays true. Any failure is logged
     * and rethrown as SDPAPIException 4004, and keys merged before the failure remain set.
     */
    public void merge(JSONObject inputData) throws SDPAPIException {
        if (inputData == null) {
            return;
        }
        try {
            Entity entity = Entity.getByName(this.entityOrRelationName);
            Iterator keys = inputData.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Field field = EntityFields.getFieldByName(entity, key);
                if (field == null) {
                    put(key, inputData.opt(key));
                } else if (field.isCollection()) {
                    mergeCollectionField(field, key, inputData);
                } else if (field.getRefEntity() != null) {
                    mergeRefEntityField(field, key, inputData);
                } else if (field.isGroupHolder() || field.isUDFFieldHolder()) {
                    mergeGroupHolderField(field, entity, key, inputData);
                } else {
                	Object value = inputData.get(key);
                    if (ClassUtils.isPrimitiveOrWrapper(value.getClass()) && !(value instanceof Boolean)) {
                        this.put(key, value.toString());
                    } else {
                        this.put(key, value);
                    }
                }
            }
            
            // Tracked keys of a source bean are added so the caller's keys stay known after
            // merging.
            if(inputData instanceof EntityBeanObject){
            	EntityBeanObject eobj =(EntityBeanObject) inputData;
            	List<String> trackedInputKeys = eobj.getTrackedJSONKeys();
                
                for(String key:trackedInputKeys){
                    this.insertTrackedKey(key);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4004);
        }

    }

	/**
	 * Accepts an array, returns null for JSON null, parses a string that holds an array, and turns
	 * "", "null" or blank text into an empty array. For a reference entity each object element is
	 * wrapped in a bean and other elements become JSON null, so [{"id":"3"}, 7] becomes [bean,
	 * null].
	 */
	private JSONArray getCollectionDataToMerge(Field field, String key, JSONObject inputData) throws Exception {
		JSONArray arr;
		 Entity refEntity = field.getRefEntity();
		 arr = inputData.optJSONArray(key);
		 if (arr == null) {
			 if(inputData.isNull(key))
			 {
				 return null;
			 }
		     String raw = inputData.optString(key);
		     if(raw == null || "null".equalsIgnoreCase(raw) || raw.trim().isEmpty()) {
		         arr = new JSONArray();
		     }else {
		         arr = new JSONArray(raw);
		     }
		 }
		 if (refEntity != null) {
			 JSONArray subarr = new JSONArray();
		     int len = arr.length();
		     for (int i = 0; i < len; i++) {
		         JSONObject obj = arr.optJSONObject(i);
		         EntityBeanObject beanObj = null;
		         if (obj != null) {
		             beanObj = EntityBeanObject.getNewBeanObject(refEntity, obj);
		             subarr.put(beanObj);
		         } else {
		        	 subarr.put(JSONObject.NULL);
		         }
		     }
		     arr = subarr;
		}
		return arr;
	}
	 /**
	  * A value that is not an object gives JSON null; an existing bean is returned as the same
	  * instance, and a plain object is wrapped in a new bean of the reference entity.
	  */
	 private Object getRefEntityDataToMerge(Field field, String key, JSONObject inputData) throws Exception
	    {
	        JSONObject refEntityObj = inputData.optJSONObject(key);
	        if(refEntityObj == null)
	        {
	            return  JSONObject.NULL;
	        }
	        if(refEntityObj instanceof EntityBeanObject)
	        {
	            return refEntityObj;
	        }
	        EntityBeanObject beanObj = EntityBeanObject.getNewBeanObject(field.getRefEntity(), refEntityObj);
	        return beanObj;
	    }
	private void mergeCollectionField(Field field, String key,JSONObject inputData) throws Exception  {
		JSONArray arr = getCollectionDataToMerge(field, key, inputData);
	    // A null array from a JSON null input is stored as JSONObject.NULL by put.
	    this.put(key, arr);
	}
	private void mergeRefEntityField(Field field, String key, JSONObject inputData) throws Exception {
        Object refEntityData = getRefEntityDataToMerge(field, key, inputData);
        this.put(key, refEntityData);
	}
	/**
	 * A missing or empty group leaves the current value untouched. Otherwise items are merged into
	 * the existing sub-object, so items absent from the input survive. Group items are looked up
	 * as entity fields, and UDF items are looked up through UDFValueHandler.
	 */
	private void mergeGroupHolderField(Field field, Entity entity, String key, JSONObject inputData) throws Exception {
        JSONObject groupObj = inputData.optJSONObject(key);
        if (groupObj == null || groupObj == JSONObject.NULL || groupObj.length() == 0) {
            return;
        }
        // super.opt is used so that reading the current group cannot trigger the lazy fetch.
        JSONObject toGroup = (JSONObject) super.opt(key);
        if (toGroup == null || toGroup == JSONObject.NULL)
        {
            toGroup = new JSONObject();
        }

        Iterator iter = groupObj.keys();
        while (iter.hasNext()) {
            String groupItemKey = iter.next().toString();
            Field groupItemField = null;
            if (field.isGroupHolder()) {
                groupItemField = EntityFields.getFieldByName(entity, groupItemKey);
            } else if (field.isUDFFieldHolder()) {
                groupItemField = UDFValueHandler.getDynamicField(field, groupItemKey);
            }

            if (groupItemField != null && groupItemField.isCollection()) {                

				JSONArray arr = getCollectionDataToMerge(groupItemField, groupItemKey, groupObj);
				toGroup.put(groupItemKey, arr);

			} else if (groupItemField != null && groupItemField.getRefEntity() != null) {
				Object obj = getRefEntityDataToMerge(groupItemField, groupItemKey, groupObj);
				toGroup.put(groupItemKey, obj);			
            } else {
                toGroup.put(groupItemKey, groupObj.opt(groupItemKey));
            }
            // Each merged item is recorded as "group.item" whether or not tracking is on.
            this.insertTrackedKey(key+"."+groupItemKey);

        }

        this.put(key, toGroup);
	}
    
    /**
     * A non-null bean name is resolved by reflection inside the bean package, so that class needs
     * a public no-argument constructor and must extend this class.
     */
    public static EntityBeanObject getNewBeanObject(Entity entity) throws Exception {
        String beanClass = entity.getBeanName();
        EntityBeanObject toRet;
        if (beanClass == null) {
            toRet = new EntityBeanObject();
        } else {
            beanClass = "com.calvodex.sdpod.v3api.bean." + beanClass;
            toRet = (EntityBeanObject) Class.forName(beanClass).newInstance();
        }

        toRet.entityOrRelationName = entity.getName();
        toRet.isrelation = entity.isRelationEntity();

        if (!toRet.isrelation && !(entity instanceof SettingsEntity)) {
            toRet.idField = EntityFields.getIdentifierField(entity).getName();
        }

        return toRet;
    }

    public static EntityBeanObject getNewBeanObject(Entity entity,NavigationInfo parentInfo) throws Exception {
        EntityBeanObject toRet = getNewBeanObject(entity);
        toRet.setParentInfo(parentInfo);
        return toRet;
    }

    /**
     * Name and id field are set before merging, because merge looks up fields by
     * entityOrRelationName.
     */
    public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject inputData) throws Exception {
        EntityBeanObject toRet = getNewBeanObject(entity);
        if (inputData != null) {
            toRet.merge(inputData);
        }
        return toRet;
    }

    public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject inputData,NavigationInfo parentInfo) throws Exception {
        EntityBeanObject toRet = getNewBeanObject(entity, inputData);
        toRet.setParentInfo(parentInfo);
        return toRet;
    }
    
	/**
	 * For each parent name and id in the navigation info, stores a temporary bean from
	 * EntityBeanUtil so it can be read through opt("_parent[name]").
	 */
	public void setParentInfo(NavigationInfo parentInfo) throws Exception{
		if (parentInfo != null) {
			Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(parentInfo);
			if (entityIDMap != null) {
				Set<Map.Entry<String, Long>> entrySet = entityIDMap.entrySet();
				for (Map.Entry<String, Long> entry : entrySet) {
					String parentEntityName = entry.getKey();
					Entity parentEntity = Entity.getByName(parentEntityName);
					Long parentEntityID = entry.getValue();
					this.setParents(parentEntityName, EntityBeanUtil.getTempObject(parentEntity, parentEntityID));
				}
			}
		}
	}

    
    /**
     * Date-time fields are objects of the form {"value": millis}; a field that is missing or not
     * an object gives null, and an object without "value" gives 0.
     */
    public Long getDateTimeValue(String fieldName) {
        JSONObject dateTimeObj = this.optJSONObject(fieldName);
        if (dateTimeObj != JSONObject.NULL && dateTimeObj != null) {
            return dateTimeObj.optLong("value");
        }
        return null;
    }

    /**
     * A null val leaves an empty object, since a plain JSONObject drops keys put with null.
     */
    public void setDateTimeValue(String fieldName, Long val) {
        JSONObject dateTimeObj = new JSONObject();
        dateTimeObj.put("value", val);
        this.put(fieldName, dateTimeObj);
    }
    
    /**
     * A grouped field lives under its group name and a dynamic field under its UDF holder's name,
     * so field "x" in group "g" is read from this["g"]["x"].
     */
    public boolean isNameSpaceNeeded(Field field) {
        return field.getGroup() != null || field.isDynamicField();
    }

    public String getNameSpace(Field field) {
        if (field.isDynamicField()) {
            return ((DynamicField) field).getUdfHolder().getName();
        } else {
            return field.getGroup();
        }
    }
    /**
     * A missing or null namespace means the field is absent; org.json's isNull is also true for a
     * missing key.
     */
    public boolean has(Field field) {
        if (isNameSpaceNeeded(field)) {
            String ns = getNameSpace(field);
            return isNull(ns) ? false : this.getJSONObject(ns).has(field.getName());
        }
        return this.has(field.getName());
    }
    
    public boolean isNull(Field field) {
        if(isNameSpaceNeeded(field)) {
            String ns = getNameSpace(field);
            return isNull(ns) || this.getJSONObject(ns).isNull(field.getName());
        }
        return this.isNull(field.getName());
    }

    /**
     * Returns "" when the namespace is absent, the same result optString gives for a missing plain
     * key.
     */
    public String optString(Field field) {
        if (isNameSpaceNeeded(field)) {
            String ns = getNameSpace(field);
            if (!isNull(ns)) {
                JSONObject obj = this.getJSONObject(ns);
                return obj.optString(field.getName());
            }
            return "";
        }
        return this.optString(field.getName());
    }
    /**
     * This and the accessors below return null when the namespace is absent, while the get forms
     * still throw JSONException when the namespace exists but lacks the field.
     */
    public Object opt(Field field) {
    	if (isNameSpaceNeeded(field)) {
            String ns = getNameSpace(field);
            if (!isNull(ns)) {
                JSONObject obj = this.getJSONObject(ns);
                return obj.opt(field.getName());
            }
            return null;
        }
        return this.opt(field.getName());
    }

    public Object get(Field field){
    	if (isNameSpaceNeeded(field)) {
            String ns = getNameSpace(field);
            if (!isNull(ns)) {
                JSONObject obj = this.getJSONObject(ns);
                return obj.get(field.getName());
            }
            return null;
        }
        return this.get(field.getName());
    }
    
    public JSONObject optJSONObject(Field field) {
        if (isNameSpaceNeeded(field)) {
            String ns = getNameSpace(field);
            if (!isNull(ns)) {
                JSONObject obj = this.getJSONObject(ns);
                return obj.optJSONObject(field.getName());
            }
            return null;
        }
        return optJSONObject(field.getName());
    }
    public JSONArray optJSONArray(Field field) {
    	if (isNameSpaceNeeded(field)) {
            String ns = getNameSpace(field);
            if (!isNull(ns)) {
                JSONObject obj = this.getJSONObject(ns);
                return obj.optJSONArray(field.getName());
            }
            return null;
        }
        return optJSONArray(field.getName());
    }
    public JSONObject getJSONObject(Field field) {
    	if (isNameSpaceNeeded(field)) {
            String ns = getNameSpace(field);
            if (!isNull(ns)) {
                JSONObject obj = this.getJSONObject(ns);
                return obj.getJSONObject(field.getName());
            }
            return null;
        }
        return getJSONObject(field.getName());
    }
    
    public JSONArray getJSONArray(Field field) {
    	if (isNameSpaceNeeded(field)) {
            String ns = getNameSpace(field);
            if (!isNull(ns)) {
                JSONObject obj = this.getJSONObject(ns);
                return obj.getJSONArray(field.getName());
            }
            return null;
        }
        return getJSONArray(field.getName());
    }
    
    /**
     * Same null and cast rules as the String overload, but the value is found through the field's
     * namespace.
     */
    public EntityBeanObject getEntityBeanObject(Field field) {
        Object toRet = opt(field);
        if (toRet == JSONObject.NULL) {
            return null;
        }
        return (EntityBeanObject) toRet;
    }

    /**
     * A missing namespace holder is created and stored through this bean's put, so read-only and
     * tracking rules apply to the holder key. The field value itself is then put on the holder.
     */
    public Object put(Field field, Object value) {
        if (isNameSpaceNeeded(field)) {
            JSONObject holder = this.optJSONObject(getNameSpace(field));
            if (holder == null) {
                holder = new JSONObject();
                put(getNameSpace(field), holder);
            }
            return holder.put(field.getName(), value);
        } else {
            return put(field.getName(), value);
        }
    }

    /**
     * A missing holder means there is nothing to remove.
     */
    public void remove(Field field) {
        if (isNameSpaceNeeded(field)) {
            JSONObject holder = this.optJSONObject(getNameSpace(field));
            if (holder == null) {
                return;
            }
            holder.remove(field.getName());
        } else {
            remove(field.getName());
        }
    }
    
    /**
     * Side values kept outside the JSON content, so toString and clone leave them out; the map is
     * created on the first setTransientValue.
     */
    private transient HashMap<String,Object> customObject = null;

    /**
     * Returns null both for an absent key and for a stored null.
     */
    public Object getTransientValue(String key)
    {
        if(customObject!=null)
        {
            if(customObject.containsKey(key))
            {
                return customObject.get(key);
            }
        }
        return null;
    }

    public void setTransientValue(String key,Object value)
    {
        if(customObject == null)
        {
            customObject = new HashMap<>();
        }
        customObject.put(key, value);
    }
    
}
