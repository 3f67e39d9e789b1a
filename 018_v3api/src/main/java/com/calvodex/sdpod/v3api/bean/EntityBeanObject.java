/*
 * EntityBeanObject is a JSONObject that holds one record of an entity or relation, whose keys are
 * the field names of the matching Entity definition. merge is the main write path: for each
 * incoming field it normalises the value by field kind, so collections become arrays (of nested
 * bean objects for references), references become nested partial bean objects, and group or UDF
 * holders become nested namespace objects merged item by item. The Field-based accessors reach
 * namespaced fields through their holder object, and put(Field) records the value each field had
 * before it was first changed. Reading a missing key on a partial, non-relation object that has an
 * ID fetches the full record through the entity's handler and merges it in. The static proto
 * methods turn a bean, with its flags, parents, tracked keys, old values and field values, into an
 * EntityBeanObjectProto and back.
 */
package com.calvodex.sdpod.v3api.bean;

import com.google.protobuf.ByteString;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntityBeanObject extends JSONObject {
	private static final Logger LOGGER = Logger.getLogger(EntityBeanObject.class.getName());
	/**
	 * Set from the entity in getNewBeanObject; relation objects get no idField and never lazy-load
	 * in opt.
	 */
	private boolean isrelation = false;
	/**
	 * When true, put(String, Object) throws, and so does every write routed through it; clone and
	 * the proto methods carry the flag along.
	 */
	private boolean readonly = false;
	/**
	 * Used to look up the Entity in nearly every field-aware method; when it is null or empty, put
	 * skips the HTML cache clearing.
	 */
	protected String entityOrRelationName = null; 
	/**
	 * Name of the identifier field, set only for entities that are neither relations nor
	 * SettingsEntity; getId and setId read and write under this key.
	 */
	private String idField = null;
    /**
     * Maps a parent entity name to its EntityBeanObject; filled by setParents and setParentInfo,
     * and read through opt("_parent") or opt("_parent[name]").
     */
    private JSONObject parentObjects = null;
    private NavigationInfo parentInfo = null;
    /**
     * While true, put appends each key it sees to trackedJSONKeys, and mergeGroupHolderField also
     * records each holder item as "holder.item".
     */
    private boolean trackUserGivenJSONKeys = false;
    /**
     * Keys appear at most once through put and insertTrackedKey, in first-seen order.
     */
    private List<String> trackedJSONKeys = new ArrayList<>();
    /**
     * Created lazily by setTransientValue; the values live outside the JSON map, so they never
     * appear in toString or in the proto.
     */
    private transient HashMap<String,Object> customObject = null;
	/**
	 * Passed to the APIRequest when opt lazily fetches the full record.
	 */
	private boolean fillHtml = true;

	/**
	 * Per field, the value it held before its first change through put(Field); a null value means
	 * the field was absent before.
	 */
	private HashMap<Field, Object> oldValuesMap = new HashMap<Field, Object>();

	/**
	 * Set on reference objects built by merge; while set, opt may fetch the full record even for
	 * partial fields, and a successful fetch clears it.
	 */
	private boolean notFilled = false;
    /**
     * Enables the lazy full fetch in opt; opt clears it after the first attempt whether or not the
     * fetch worked.
     */
    boolean isPartialObject = false;

	public void trackUserGivenJSONKeys(boolean track){
		this.trackUserGivenJSONKeys = track;
	}
	
	/**
	 * A plain key counts if it was tracked directly; otherwise a namespaced field counts only
	 * under "namespace.field", so field f in group g must have been tracked as "g.f".
	 */
	public boolean isUserGivenField(String fieldName){
		boolean isUserGiven = trackedJSONKeys.contains(fieldName);
		if(!isUserGiven){
			Entity e = Entity.getByName(entityOrRelationName);
			if (e != null){
				Field f = e.getFieldByName(fieldName);
				if(f != null && isNameSpaceNeeded(f)){
					String ns = getNameSpace(f);
					return trackedJSONKeys.contains(ns+"."+fieldName);
				}
			}
		}
		return isUserGiven;		
	}
	
	public String getEntityOrRelationName() {
		return this.entityOrRelationName;
	}

	@Deprecated
	public EntityBeanObject() {
		super();
	}

	public void markreadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public boolean isPartialObject() {
		return isPartialObject;
	}

	public void setPartialObject(boolean p) {
		isPartialObject = p;
	}

	public void setNotFilled(boolean p) {
		notFilled = p;
	}
	/**
	 * A null entity returns the whole parent map, which may itself be null; a missing or JSON-null
	 * entry gives null, and any other entry is cast to EntityBeanObject.
	 */
	public Object getParentObject(String entity) {
		if (entity == null) {
			return parentObjects;	
		}
		EntityBeanObject eob = null;
		if (parentObjects != null && parentObjects.has(entity) && (!parentObjects.isNull(entity))) {
			return (EntityBeanObject)parentObjects.getJSONObject(entity);
		}
		return eob;
	}

	public void setParents(String entity, EntityBeanObject ebo) {
		if (parentObjects == null) {
			parentObjects = new JSONObject();
		}
		parentObjects.put(entity,ebo);
	}
	
	/**
	 * Missing, JSON null, the string "null" and "" all give null; anything else is parsed from its
	 * string form, so "42" gives 42L, and a non-numeric value throws NumberFormatException.
	 */
	public Long getId() {
		if (!has(idField) || isNull(idField) || opt(idField).equals("null") || opt(idField).equals("")) {
			return null;
		}
		return Long.valueOf(opt(idField).toString());
	}

	/**
	 * Stores the ID as a string, the form getId parses back.
	 */
	public void setId(long l) {
		put(idField, String.valueOf(l));
	}

	@Deprecated
	@Override
	public JSONObject put(String key, Object value) throws JSONException {
		
		// Checked first, so a read-only object rejects the write before tracking or cache changes
		// happen.
		if (readonly)
			throw new JSONException("Read only object cannot change.");
		
		if(StringUtils.isNotEmpty(entityOrRelationName))
		{	
			Entity entity = Entity.getByName(entityOrRelationName);
		
			if(entity != null)
			{
				Field field = entity.getFieldByName(key);
				if(field != null && field.isHtml())
				{
					//remove the sanitize text cache while modifying the entire html field
					this.setTransientValue(field.getName() + "_sanitizetext",null);
				}
			}
		}
    	
    	// Tracking runs before the null conversion, so keys set explicitly to null are tracked
    	// too.
    	if (trackUserGivenJSONKeys) {
    		if (!trackedJSONKeys.contains(key)) {
    			trackedJSONKeys.add(key);
			}			
		}
		// org.json removes a key when given a null value, so null is stored as JSONObject.NULL to
		// keep the key present.
		if (value == null)
			value = JSONObject.NULL;
		// Long values are only logged; they are stored unchanged.
		if (value instanceof Long ) {
			LOGGER.log(Level.INFO,"Long value: {0} passed for {1}.{2}", new Object[] {value.toString(),String.valueOf(entityOrRelationName),key});
		}
		return super.put(key, value);
	}
	
	public List<String> getTrackedJSONKeys() {
		return trackedJSONKeys;
	}
	
	public void insertTrackedKey(String key) throws Exception {
		if (!trackedJSONKeys.contains(key)) {
			trackedJSONKeys.add(key);
		}		
	}
	
	/**
	 * Goes through opt, so it may trigger the lazy full fetch; JSON null gives null, and any
	 * non-bean value makes the cast throw.
	 */
	public EntityBeanObject getEntityBeanObject(String key) {
		Object toRet = opt(key);
		if (toRet == JSONObject.NULL) {
			return null;
		}
		return (EntityBeanObject)toRet;
	}
	
	@Override
	@Deprecated
	public Object opt(String key) {
		// "_parent" returns the whole parent map; "_parent[abc]" takes the text between index 8
		// (the length of "_parent[") and the last "]", giving "abc".
		if (key != null&&(key.equals("_parent")||key.startsWith("_parent["))) {
			String p=null;
			if(key.indexOf("_parent[") > -1){
				p = key.substring(8,key.lastIndexOf("]"));
			}
			return getParentObject(p);
		}
		
		Object toRet = super.opt(key);	
		Entity entity = Entity.getByName(this.entityOrRelationName);
		// A lazy fetch happens only when the key is absent, the object has an ID key, is not
		// read-only, is marked partial and is not a relation.
		if (toRet == null && has(idField) && !readonly && isPartialObject && !isrelation) {
			Long id = getId();
			if(entity != null && id != null) {
				Field field = EntityFields.getFieldByName(entity,key);
				// Partial fields are assumed already present in a partial object, so a missing one
				// causes a fetch only while notFilled is set.
				if (field != null && (!field.isPartialField() || notFilled)) {
					try {
	                        // Builds a GET request for this entity and ID, carrying parentInfo so
	                        // the handler can resolve the parent context.
	                        APIRequest apiRequest = APIRequest.getInstance(new InputData(null, Entity.getByName(this.getEntityOrRelationName()), id), this.parentInfo, true, EntityOperation.GET);
	                        apiRequest.setFillHtml(fillHtml);
	                        JSONObject full = ((EntityHandler) entity.getHandlerInstance()).get(apiRequest);
						// The full record is merged over the current values, and the key is then
						// read again from the JSON map without another fetch.
						merge(full);					
						notFilled = false;
						toRet = super.opt(key);
					}
					catch (Exception e) {
						LOGGER.log(Level.SEVERE,"Error while fetching full objects.....",e);
					}
					// Cleared even after a failed fetch, so each object tries at most once until
					// setPartialObject(true) is called again.
					isPartialObject = false;
				 }				
			}
		}
		return toRet;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException{
		try {
			EntityBeanObject clone = EntityBeanObject.getNewBeanObject(Entity.getByName(entityOrRelationName), new JSONObject(toString()));
			copyAttributesTo(clone);
			return clone;
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,e.getMessage(),e);
			throw new CloneNotSupportedException("error in cloning");
		}
	}
	
	/**
	 * Copies flags and tracked keys into eob, then recurses into each nested bean value, pairing
	 * it with this object's bean under the same key; beans inside arrays are not visited.
	 */
	private void copyAttributesTo(EntityBeanObject eob) throws Exception{

		
		List<String> trackedInputKeys = getTrackedJSONKeys();
		for (String key : trackedInputKeys) {
			eob.insertTrackedKey(key);
		}
		eob.readonly=this.readonly;
		eob.fillHtml=this.fillHtml;
		eob.setParentInfo(this.parentInfo);
		eob.trackUserGivenJSONKeys=this.trackUserGivenJSONKeys;
		eob.notFilled=this.notFilled;
		eob.isPartialObject=this.isPartialObject;
		
		Iterator keys = eob.keys();
		while(keys.hasNext()){
			String key = (String) keys.next();
			Object obj= eob.get(key);
			if(obj instanceof EntityBeanObject){
				EntityBeanObject originalObject = this.getEntityBeanObject(key);
				originalObject.copyAttributesTo((EntityBeanObject)obj);
			}	
		}
		
	}
	
	/**
	 * Each key goes to the merge rule for its field kind; keys with no matching field are stored
	 * as given.
	 */
	public void merge(JSONObject inputData) throws SDPAPIException {
		if (inputData == null) return;
    	try {
    		Entity entity = Entity.getByName(this.entityOrRelationName);
			Iterator keys = inputData.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				Field field = EntityFields.getFieldByName(entity, key);
				if (field == null) {
					put(key, inputData.opt(key));
				}
				else {
					if(field.isCollection()) {
						mergeCollectionField(field, key, inputData);
					}
					else if(field.getRefEntity() != null) {
						mergeRefEntityField(field, key, inputData);
					}
					else if(field.isGroupHolder() || field.isUDFFieldHolder()) {
						mergeGroupHolderField(field, entity, key, inputData);
					}
					else {
						Object value = inputData.get(key);
						// Wrapper values other than Boolean are stored as strings, so 5 becomes
						// "5", unless the value is an Integer and the INTEGER_IN_EBO feature is
						// enabled for this entity.
						if (ClassUtils.isPrimitiveOrWrapper(value.getClass()) && !(value instanceof Boolean)) {
							if((value instanceof Integer) && ExperimentalFeature.INTEGER_IN_EBO.isEnabledForEntity(entity)) {
								put(key, value);
							}
							else {
								put(key, value.toString());
							}
						}
						else {
							put(key, value);
						}
					}
				}
			}
			// When the input is another bean, its tracked keys are added, and its parent map is
			// adopted as the same instance if this object has none.
			if(inputData instanceof EntityBeanObject) {
				EntityBeanObject eobj = (EntityBeanObject)inputData;
				List<String> trackedInputKeys = eobj.getTrackedJSONKeys();
				for (String key : trackedInputKeys) {
					insertTrackedKey(key);
				}
				if(parentObjects == null && eobj.parentObjects != null) {
					parentObjects = eobj.parentObjects;
				}
			}
		}
		catch (SDPAPIException sdpapiException) {
			// SDPAPIException passes through unchanged; any other exception is logged and rethrown
			// as SDPAPIException(4004).
			throw sdpapiException;
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE,ex.getMessage(), ex);
			throw new SDPAPIException(4004);
		}
	}

	/**
	 * JSON null gives null; a string that is empty, blank or "null" gives an empty array; any
	 * other string is parsed as a JSON array, so "[1,2]" becomes [1,2], and a parse failure throws
	 * SDPAPIException(4001) naming the field.
	 */
	private JSONArray getCollectionDataToMerge(Field field, String key, JSONObject inputData) throws Exception {
		Entity refEntity = field.getRefEntity();
		JSONArray arr = inputData.optJSONArray(key); // Input can be null (or) [] (or) [1,2,3]
		if(arr == null) {
			if(inputData.isNull(key)) {
				return null;
			}
			String str = inputData.optString(key);
			if(str == null || "null".equalsIgnoreCase(str) || str.trim().isEmpty()) {
				arr = new JSONArray();
			}
			else {
				try {
					arr = new JSONArray(str);
				}
				catch(JSONException jsonException) {
					throw new SDPAPIException(4001, field.getName());
				}
			}
		}

		// For reference collections each object element becomes a bean of the referenced entity
		// and every other element becomes JSON null, so [{"id":"3"},5] gives [bean, null].
		if(refEntity != null) {
			JSONArray subarr = new JSONArray();
			int len = arr.length();
			for(int i=0;i<len;i++) {
				JSONObject obj = arr.optJSONObject(i);
				EntityBeanObject beanObj = null;
				if(obj != null) {
					beanObj = getNewBeanObject(refEntity, obj);
					subarr.put(beanObj);
				}
				else {
					subarr.put(JSONObject.NULL);
				}
			}
			arr = subarr;
		}
		return arr;
	}

	private Object getRefEntityDataToMerge(Field field, String key, JSONObject inputData) throws Exception {
		Object refEntityObj = inputData.opt(key);
		// A missing value, JSON null or "" clears the reference to JSON null.
		if(refEntityObj == null || refEntityObj == JSONObject.NULL || refEntityObj.equals("")) {
			return JSONObject.NULL;
		}
		
		// An existing bean is kept as the same instance, with its own partial flags.
		if(refEntityObj instanceof EntityBeanObject) {
			return refEntityObj;
		}
		else if(refEntityObj instanceof JSONObject) {
			// A new reference bean holds only the given keys, so it is marked partial and not
			// filled; the first read of a missing key on it then fetches the full record.
			EntityBeanObject entityBeanObject = getNewBeanObject(field.getRefEntity(), (JSONObject)refEntityObj);
			entityBeanObject.setPartialObject(true);
			entityBeanObject.setNotFilled(true);
			return entityBeanObject;
		}
		else {
			try {
				// Any other value is parsed from its string form as a JSON object; if that fails,
				// SDPAPIException(4001) is thrown.
				JSONObject jsonObject = new JSONObject(refEntityObj.toString());
				EntityBeanObject entityBeanObject = getNewBeanObject(field.getRefEntity(), jsonObject);
				entityBeanObject.setPartialObject(true);
				entityBeanObject.setNotFilled(true);
				return entityBeanObject;
			}
			catch(JSONException jsonException) {
				throw new SDPAPIException(4001, field.getName());
			}
		}
	}

	private void mergeCollectionField(Field field, String key, JSONObject inputData) throws Exception {
		Object obj = getCollectionDataToMerge(field, key, inputData);
		if(obj == null) {
			obj = JSONObject.NULL;
		}
		put(key, obj);
	}

	private void mergeRefEntityField(Field field, String key, JSONObject inputData) throws Exception {
		Object refEntityData = getRefEntityDataToMerge(field, key, inputData);
		put(key, refEntityData);
	}

	private void mergeGroupHolderField(Field field, Entity entity, String key, JSONObject inputData) throws Exception {
		JSONObject groupObj = inputData.optJSONObject(key);
		// optJSONObject gives null for non-object input, so null, a string or {} leave the stored
		// holder untouched.
		if(groupObj == null ||groupObj == JSONObject.NULL ||  groupObj.length() == 0) { // input can be null,{},{key1:value1,key2:value2}
			return;
		}
		// super.opt is used so reading the current holder never triggers a lazy fetch; the stored
		// value must be a JSONObject or JSON null.
		JSONObject toGroup = !JSONObject.NULL.equals(super.opt(key)) ? (JSONObject) super.opt(key) : null;
		if(toGroup == null || toGroup == JSONObject.NULL) {
			toGroup = new JSONObject();
		}
		// Items are merged into the existing holder, so items absent from the input keep their
		// values.
		Iterator<String> iter = groupObj.keys();
		while(iter.hasNext()) {
			String groupItemKey = iter.next();
			Field f = null;
			// Group items are looked up as fields of the entity, and UDF items as dynamic fields
			// of the holder; when no field is found the raw value is copied.
			if(field.isGroupHolder()) {
				f = EntityFields.getFieldByName(entity, groupItemKey);
			}
			else if(field.isUDFFieldHolder()) {
				f = UDFValueHandler.getDynamicField(field, groupItemKey);
			}
			if(f != null && (f.isCollection())) {
				Object obj = getCollectionDataToMerge(f, groupItemKey, groupObj);
				if(obj == null) {
					obj = JSONObject.NULL;
				}
				toGroup.put(groupItemKey, obj);
			}
			else if(f != null && (f.getRefEntity() != null)) {
				Object obj = getRefEntityDataToMerge(f, groupItemKey, groupObj);
				toGroup.put(groupItemKey, obj);
			}
			else {
				toGroup.put(groupItemKey, groupObj.opt(groupItemKey));
			}
			if (this.trackUserGivenJSONKeys) {
				this.insertTrackedKey(key+"."+groupItemKey);
			}
		}
		// Only for UDF holders under API version "v3", the picklist values are transformed in
		// place before the holder is stored.
		if(field.isUDFFieldHolder() && "v3".equals(APIContext.getVersion())){
			ApiInterfaceUtil.getApiInterfaceImpl().transformInputUDFPickListValue(field, toGroup);
		}
		// Storing through put means the holder key itself is also tracked.
		put(key, toGroup);
	}
	
	/**
	 * Loads the entity's bean class by reflection when one is named, which needs a public
	 * no-argument constructor; otherwise it uses this class.
	 */
	public static  EntityBeanObject getNewBeanObject(Entity entity) throws Exception{
		String beanClass = entity.getBeanClassName();
		EntityBeanObject toRet = null;
		if (beanClass == null) {
			toRet  = new EntityBeanObject();
		}
		else {
			toRet= (EntityBeanObject)Class.forName(beanClass).newInstance();
		}
		toRet.entityOrRelationName = entity.getName();
		toRet.isrelation = entity.isRelationEntity();
		// Relations and settings entities keep idField null, so getId and the lazy fetch in opt do
		// not apply to them.
		if (!toRet.isrelation && !(entity instanceof SettingsEntity)) {
			toRet.idField = EntityFields.getIdentifierField(entity).getName();
		}
		return toRet;
	}

	public static  EntityBeanObject getNewBeanObject(Entity entity, NavigationInfo parentInfo) throws Exception{
		EntityBeanObject toRet = getNewBeanObject(entity);
		toRet.setParentInfo(parentInfo);
		return toRet;
	}

	/**
	 * Name and idField are set before merging, because merge looks up fields through them.
	 */
	public static  EntityBeanObject getNewBeanObject(Entity entity, JSONObject inputData) throws Exception{
		EntityBeanObject toRet = getNewBeanObject(entity);
		if (inputData != null) {
			toRet.merge(inputData);
		}
		return toRet;
	}
	
	public static  EntityBeanObject getNewBeanObject(Entity entity, JSONObject inputData, NavigationInfo parentInfo) throws Exception{
		EntityBeanObject toRet = getNewBeanObject(entity, inputData);
		toRet.setParentInfo(parentInfo);
		return toRet;
	}

	/**
	 * For each entity name and ID in the navigation map, it registers a temporary parent object
	 * holding only that ID, replacing any parent already stored under the same name.
	 */
	public void setParentInfo(NavigationInfo parentInfo) throws Exception
	{
		this.parentInfo = parentInfo;
		if(parentInfo != null) { 
			Map<String,Long>  entityIDMap = APIFrameworkUtil.getEntityIDMap(parentInfo);
			if(entityIDMap != null) {
				Set<Map.Entry<String, Long>> entrySet = entityIDMap.entrySet();
				for (Map.Entry<String, Long> entry : entrySet) {
					String parentEntityName = entry.getKey();
					Entity parentEntity = Entity.getByName(parentEntityName);
					Long parentEntityID = entry.getValue();
					setParents(parentEntityName, EntityBeanUtil.getTempObject(parentEntity, parentEntityID));
				}
			}
		} 
	}

	public NavigationInfo getParentInfo(){
		return this.parentInfo;
	}

	@Deprecated
	public void setDateTimeValue(String fieldName, Long val) 
	{
		// A field known to the entity goes through the Field overload, which handles namespaces
		// and null.
		Entity entity = this.entityOrRelationName != null ? Entity.getByName(this.entityOrRelationName) : null;
		Field field = entity != null ? EntityFields.getFieldByName(entity, fieldName) : null;
		
		if(entity != null && field != null) 
		{
			this.setDateTimeValue(field, val);
		}
		else 
		{
			// An unknown field gets {"value": val}, so 1000 gives {"value":1000}; a null val
			// leaves an empty object, because org.json drops null values.
			JSONObject dateTimeObj = new JSONObject();
			dateTimeObj.put("value", val);
	
			this.put(fieldName, dateTimeObj);
		}
	}

	@Deprecated
	public Long getDateTimeValue(String fieldName) 
	{
		Entity entity = this.entityOrRelationName != null ? Entity.getByName(this.entityOrRelationName) : null;
		Field field = entity != null ? EntityFields.getFieldByName(entity, fieldName) : null;
		
		if(entity != null && field != null) 
		{
			return this.getDateTimeValue(field);
		}
		
		JSONObject dateTimeObj = this.optJSONObject(fieldName);
		if(dateTimeObj != JSONObject.NULL && dateTimeObj != null) 
		{
			// optLong gives 0 when "value" is missing, so an empty date object reads as 0, not
			// null.
			return dateTimeObj.optLong("value");
		}
		return null;
	}

	@Deprecated
	public Long getDateTimeValue(Field field) 
	{
		JSONObject dateTimeObj = this.optJSONObject(field);
		if(dateTimeObj != JSONObject.NULL && dateTimeObj != null) {
			return dateTimeObj.optLong("value");
		}
		return null;
	}

	/**
	 * Same extraction for a date object the caller already holds.
	 */
	protected Long getDateTimeValue(JSONObject dateTimeObj) {
		if(dateTimeObj != JSONObject.NULL && dateTimeObj != null) {
			return dateTimeObj.optLong("value");
		}
		return null;
	}
	
	@Deprecated
	public void setDateTimeValue(Field field, Long val) {
		if(val != null) 
		{
			JSONObject dateTimeObj = new JSONObject();
			dateTimeObj.put("value", val);
			// A null val stores JSON null rather than an object with a null value.
			this.put(field, dateTimeObj);
		}
		else 
		{
			this.put(field, NULL);
		}
	}

	/**
	 * Grouped fields and dynamic UDF fields live inside a holder object rather than at the top
	 * level.
	 */
	public boolean isNameSpaceNeeded(Field field) {
		return (field.getGroup() != null || field.isDynamicField());
	}

	public String getNameSpace(Field field) {
		// A dynamic field's namespace is its UDF holder's name; any other field's namespace is its
		// group.
		if (field.isDynamicField()) {
			return ((DynamicField) field).getUdfHolder().getName();
		}
		return field.getGroup();
	}

	@Deprecated
	public boolean has(Field field) {
		if (isNameSpaceNeeded(field)) {
			String ns = getNameSpace(field);
			// A missing or JSON-null holder gives false; a holder that is not a JSON object makes
			// getJSONObject throw.
			return (!isNull(ns) && getJSONObject(ns).has(field.getName()));
		}
		return has(field.getName());
	}
	
	public boolean isNull(Field field) {
		if (isNameSpaceNeeded(field)) {
			String ns = getNameSpace(field);
			// A missing holder counts as null for every field inside it.
			return (isNull(ns) || getJSONObject(ns).isNull(field.getName()));
		}
		return isNull(field.getName());
	}

	@Deprecated
	public String optString(Field field) {
		if (isNameSpaceNeeded(field)) {
			String ns = getNameSpace(field);
			if (!isNull(ns)) {
				JSONObject obj = getJSONObject(ns);
				return obj.optString(field.getName());
			}
			// A missing holder gives "", matching optString for a missing key.
			return "";
		}
		return optString(field.getName());
	}

	@Deprecated
	public Object opt(Field field) {
		if (isNameSpaceNeeded(field)) {
			String ns = getNameSpace(field);
			if (!isNull(ns)) {
				JSONObject obj = getJSONObject(ns);
				return obj.opt(field.getName());
			}
			return null;
		}
		return opt(field.getName());
	}

	@Deprecated
	public Object get(Field field) {
		if (isNameSpaceNeeded(field)) {
			String ns = getNameSpace(field);
			if (!isNull(ns)) {
				JSONObject obj = getJSONObject(ns);
				// A missing holder gives null, but a missing item inside an existing holder throws
				// JSONException.
				return obj.get(field.getName());
			}
			return null;
		}
		return get(field.getName());
	}

	@Deprecated
	public JSONObject optJSONObject(Field field) {
		if (isNameSpaceNeeded(field)) {
			String ns = getNameSpace(field);
			if (!isNull(ns)) {
				JSONObject obj = getJSONObject(ns);
				return obj.optJSONObject(field.getName());
			}
			return null;
		}
		return optJSONObject(field.getName());
	}

	@Deprecated
	public JSONArray optJSONArray(Field field) {
		if (isNameSpaceNeeded(field)) {
			String ns = getNameSpace(field);
			if (!isNull(ns)) {
				JSONObject obj = getJSONObject(ns);
				return obj.optJSONArray(field.getName());
			}
			return null;
		}
		return optJSONArray(field.getName());
	}

	@Deprecated
	public JSONObject getJSONObject(Field field) {
		if (isNameSpaceNeeded(field)) {
			String ns = getNameSpace(field);
			if (!isNull(ns)) {
				JSONObject obj = getJSONObject(ns);
				return obj.getJSONObject(field.getName());
			}
			return null;
		}
		return getJSONObject(field.getName());
	}

	@Deprecated
	public JSONArray getJSONArray(Field field) {
		if (isNameSpaceNeeded(field)) {
			String ns = getNameSpace(field);
			if (!isNull(ns)) {
				JSONObject obj = getJSONObject(ns);
				return obj.getJSONArray(field.getName());
			}
			return null;
		}
		return getJSONArray(field.getName());
	}
	
	public EntityBeanObject getEntityBeanObject(Field field) {
		// Namespace-aware counterpart of the key-based version; JSON null gives null.
		Object toRet = opt(field);
		if (toRet == JSONObject.NULL) {
			return null;
		}
		return (EntityBeanObject)toRet;
	}

	@Deprecated
	public Object put(Field field, Object value) {
		try {
			// Only the first change is recorded: if the field held "a" and is set to "b", the map
			// keeps "a", and a later put of "c" leaves it as "a"; an absent field set to non-null
			// is recorded as null.
			if(!oldValuesMap.containsKey(field)) {
				if(this.has(field)) {
					Object oldValue = this.get(field);
					// Putting an equal value records nothing, so the field can still record a
					// later real change.
					if(!oldValue.equals(value)) {
						oldValuesMap.put(field, oldValue);
					}
				}
				else if(value != null){
					oldValuesMap.put(field, null);
				}
			}
		}catch(Exception e) {
			// A failure while reading the old value is logged and does not stop the write.
			LOGGER.log(Level.INFO,"Excpetion while setting old values",e);
		}
		if (isNameSpaceNeeded(field)) {
			// A missing holder is created and stored through this.put, so the holder key gets the
			// read-only check and tracking; the item itself is written with the holder's own put.
			JSONObject holder = optJSONObject(getNameSpace(field));
			if (holder == null) {
				holder = new JSONObject();
				this.put(getNameSpace(field), holder);
			}
			return holder.put(field.getName(), value);
		}
		return put(field.getName(), value);
	}

	public void remove(Field field) {
		// Removes only the item; the holder stays even if it becomes empty, and a missing holder
		// is a no-op.
		if (isNameSpaceNeeded(field)) {
			JSONObject holder = optJSONObject(getNameSpace(field));
			if (holder != null) {
				holder.remove(field.getName());
			}
		}
		else {
			remove(field.getName());
		}
	}
	
	@Deprecated
	public Object getTransientValue(String key)
	{
		// Returns null both for an absent key and for a stored null.
		if(this.customObject != null && this.customObject.containsKey(key))
		{
			return this.customObject.get(key);
		}
		
		return null;
	}

	@Deprecated
	public void setTransientValue(String key, Object value)
	{
		if(this.customObject == null)
		{
			this.customObject = new HashMap<>();
		}
		
		this.customObject.put(key,value);
	}
	
	public void setFillHtmlFields(boolean fillHtml){
		this.fillHtml = fillHtml;
	}
	
	/**
	 * Get ID from the object. Null will be returned if there's no ID in the object.
	 * @param bean The bean object from which ID is to be obtained.
	 */
	public Long getIDForRefEntity(EntityBeanObject bean) {
		// A null bean gives null; otherwise the ID comes from getId, with its null rules.
		if (bean == null){
			return null;
		}
		return bean.getId();
	}
	
	/**
	 * Constructs a temperory object with just the ID field filled - useful in retrieving references.
	 * @param entity Name of the entity.
	 * @param groupID The ID of the object.
	 * @return Instance of object.
	 */
	public EntityBeanObject getRefEntityObjectForID(String entity, Long groupID) {
		// A null ID gives null without building an object; a failure building it is logged and
		// also gives null.
		if (groupID ==  null) {
			return null;
		}
		try {
			return EntityBeanUtil.getTempObject(entity, groupID);
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE,ex.getMessage());
			return null;
		}
	}
	
        public Object getUdfField(DynamicField field)
        {
                // Goes through opt(Field), so the value is read from the field's UDF holder.
                return opt(field);
        }
    public Object getOriginalValue(String key)
    {
        return oldValuesMap.get(key);
    }

	/**
	 * Copies the flags, and copies the name and idField only when non-null, since protobuf
	 * builders reject null strings; each parent is serialised recursively and stored as nested
	 * proto bytes under its parent name.
	 */
	public static com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto getEntityBeanObjectProto(EntityBeanObject beanObject) {
		com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.Builder builder = com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.newBuilder();
		builder.setIsRelation(beanObject.isrelation);
		builder.setReadonly(beanObject.readonly);
		builder.setTrackKeys(beanObject.trackUserGivenJSONKeys);
		builder.setFillHtml(beanObject.fillHtml);
		builder.setNotFilled(beanObject.notFilled);
		builder.setIsPartialObject(beanObject.isPartialObject);
		if (beanObject.entityOrRelationName != null) {
			builder.setEntityOrRelationshipName(beanObject.entityOrRelationName);
		}
		if (beanObject.idField != null) {
			builder.setIdField(beanObject.idField);
		}


		if(beanObject.parentInfo != null) {
			builder.setParentInfo(NavigationInfo.getNavigationInfoProto(beanObject.parentInfo));
		}
		if(beanObject.parentObjects != null) {
			for(String key : beanObject.parentObjects.keySet()) {
				com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto proto = EntityBeanObject.getEntityBeanObjectProto((EntityBeanObject)beanObject.parentObjects.getJSONObject(key));
				com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.Value value = com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.Value.newBuilder()
						.setKey(key).setValue(proto.toByteString())
						.build();
				builder.addParentObjects(value);
			}
		}

		if(beanObject.trackedJSONKeys != null) {
			for(String trackedKey : beanObject.trackedJSONKeys) {
				builder.addTrackedKeys(trackedKey);
			}
		}

		// Each old value is stored under its field's absolute name, using the same encoding as
		// current values.
		if(beanObject.oldValuesMap != null) {
			for(Field field : beanObject.oldValuesMap.keySet()) {
				com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.Value valueProto = getValuePerObject(field, beanObject.oldValuesMap.get(field));
				builder.addOldValues(valueProto);
			}

		}


		// Top-level keys are resolved to fields; group and UDF holders are expanded one level, so
		// each item becomes its own value keyed by its absolute name, and other keys give one
		// value each.
		for(String key : beanObject.keySet()) {
			Field field = EntityFields.getFieldByName(Entity.getByName(beanObject.entityOrRelationName), key);
			if(field.isUDFFieldHolder()) {
				JSONObject holder = beanObject.getJSONObject(field);
				for(String holderKey : holder.keySet()) {
					Field dynamicField = UDFValueHandler.getDynamicField(field, holderKey);
					builder.addValues(getValuePerObject(dynamicField, holder.get(holderKey)));
				}
			}
			else if(field.isGroupHolder()) {
				JSONObject holder = beanObject.getJSONObject(field);
				for(String holderKey : holder.keySet()){
					Field groupField = EntityFields.getFieldFromGroup(field.getEntity(), field, holderKey);
					builder.addValues(getValuePerObject(groupField, holder.get(holderKey)));
				}
			}
			else {
				builder.addValues(getValuePerObject(field, beanObject.get(key)));
			}

		}
		return builder.build();

	}

	/**
	 * The key is always set; null or JSON null produces a key-only value, a collection adds one
	 * encoded entry per element, and a conversion failure is logged, leaving the value as built so
	 * far.
	 */
	private static com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.Value getValuePerObject(Field field, Object object) {

		com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.Value.Builder builder = com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.Value.newBuilder();
		builder.setKey(EntityFields.getAbsoluteName(field));
		if(object==null || object==JSONObject.NULL){
			return builder.build();
		}
		try {
			if (field.isCollection()) {
				JSONArray array = (JSONArray) object;
				for (int i = 0; i < array.length(); i++) {
					builder.addCollectionValue(ByteString.copyFrom(FieldType.convertToBytes(field, array.get(i))));
				}
			}
			else {
				builder.setValue(ByteString.copyFrom(FieldType.convertToBytes(field, object)));
			}
		}catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception while converting value to proto");
		}
		return builder.build();
	}

	/**
	 * Reverses getValuePerObject: collections become a JSONArray of decoded elements, single
	 * values are decoded from bytes, and any failure is logged and gives null.
	 */
	private static Object getObjectForValueProto(Field field, com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.Value valueProto) {
		try{
			if(field.isCollection()){
				JSONArray array = new JSONArray();
				List<ByteString> byteList = valueProto.getCollectionValueList();
				for(ByteString byteString : byteList) {
					Object object = FieldType.getObjectFromBytes(field, byteString.toByteArray());
					array.put(object);
				}
				return array;
			}
			else {
				// When this presence check fails, the result is null rather than a decoded value.
				if (!valueProto.hasField(com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.Value.getDescriptor().findFieldByNumber(2))){
					return null;
				}
				byte[] object = valueProto.getValue().toByteArray();
				return FieldType.getObjectFromBytes(field, object);
			}
		}catch(Exception e) {
			LOGGER.log(Level.INFO,"Exception while converting value to proto");
		}
		return null;
	}

	public static EntityBeanObject getEntityBeanObject(com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto entityBeanProto) {
		// If creating the bean for the stored entity name fails, a plain bean is used; the flags,
		// name and idField from the proto are then set directly in both cases.
		EntityBeanObject ebo = new EntityBeanObject();
		try {
			ebo = getNewBeanObject(Entity.getByName(entityBeanProto.getEntityOrRelationshipName()));
		}catch(Exception e) {
			LOGGER.log(Level.INFO,"Exception while obtaining bean object", e);
		}
		ebo.isrelation = entityBeanProto.getIsRelation();
		ebo.readonly = entityBeanProto.getReadonly();
		ebo.trackUserGivenJSONKeys = entityBeanProto.getTrackKeys();
		ebo.fillHtml = entityBeanProto.getFillHtml();
		ebo.notFilled = entityBeanProto.getNotFilled();
		ebo.isPartialObject = entityBeanProto.getIsPartialObject();
		ebo.entityOrRelationName = entityBeanProto.getEntityOrRelationshipName();
		ebo.idField = entityBeanProto.getIdField();

		if(entityBeanProto.hasParentInfo()) {
			// parentInfo is set directly rather than through setParentInfo, so parents come only
			// from the stored parent list.
			ebo.parentInfo = NavigationInfo.getNavigationInfo(entityBeanProto.getParentInfo());
		}

		List<com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.Value> parentObjectsProto = entityBeanProto.getParentObjectsList();
		for(com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.Value value:parentObjectsProto) {
			EntityBeanObject parentObject = null;
			try {
				parentObject = EntityBeanObject.getEntityBeanObject(com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.parseFrom(value.getValue().toByteArray()));
			}catch (Exception e) {
				LOGGER.log(Level.INFO,"Exception while obtaining bean object from bytes",e);
			}
			if(ebo.parentObjects == null) {
				ebo.parentObjects = new JSONObject();
			}
			// A parent that failed to parse is null here, and org.json drops null values, so no
			// entry is left for it.
			ebo.parentObjects.put(value.getKey(),parentObject);
		}
		List<String> trackedKeysList = entityBeanProto.getTrackedKeysList();
		for(String trackedKey : trackedKeysList) {
			// Tracked keys are appended directly without the duplicate check in insertTrackedKey.
			ebo.trackedJSONKeys.add(trackedKey);
		}
		List<com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.Value> oldValueList = entityBeanProto.getOldValuesList();
		for(com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.Value oldValue : oldValueList) {
			// Old values are resolved by absolute field name and decoded into the map before any
			// current value is written.
			Field field = EntityFields.getFieldByAbsoluteName(Entity.getByName(ebo.entityOrRelationName), oldValue.getKey());
			ebo.oldValuesMap.put(field,getObjectForValueProto(field,oldValue));
		}

		List<com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.Value> valueList = entityBeanProto.getValuesList();
		for(com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.Value value : valueList) {
			// Values are written through put(Field), which rebuilds namespace holders for group
			// and UDF items.
			Field field = EntityFields.getFieldByAbsoluteName(Entity.getByName(ebo.entityOrRelationName),value.getKey());
			ebo.put(field,getObjectForValueProto(field,value));
		}

		return ebo;

	}
}
