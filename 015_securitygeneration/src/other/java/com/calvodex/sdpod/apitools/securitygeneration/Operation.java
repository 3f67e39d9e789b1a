/*
 * Builds in-memory metadata for the API operations an entity declares in its JSON operation list,
 * for later security generation, and then attaches URLs to those operations.
 * getOperationsForEntity parses each operation object through the JSON constructor, then
 * addImpliedOperations appends derived copies: images, allowed values, bulk edit and delete,
 * reference and UDF lookups, _links and _total_count. Every derived operation is a deep copy made
 * by getNewOperation(Operation), so changing a copy never touches its source. generateURLs and
 * generateSubURLs then fill each operation's URL list and record progress flags in SecurityGen's
 * shared util map. generateSubURLs reads operations from SecurityGen.entityOperations and can add
 * new "uploads" operations there.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Operation encapsulates an operation on the entity that is exposed through the API.
 * Note that no actual operations are performed on the entity. These are merely supposed to hold metadata about the operation
 * as specified in the entity.json. These objects are subsequently used for security generation.
 */
public class Operation {
	/**
	 * One shared logger for the whole generation run; it is used only for info messages about URL
	 * generation.
	 */
	private static final Logger LOGGER = Logger.getLogger("Security Generation");
	
	/**
	 * name of the operation. Examples: add, edit, delete, get, get_list.
	 */
	public String name = null;
	
	/**
	 * Roles that are allowed for performing this operation
	 */
	public List<String> roles = new ArrayList<String>();

	/**
	 * Default HTTP method for this operation. Can be overridden by the "method" tag in entity.json.
	 */
	public String method = new String();
	
	/**
	 * Params corresponding to this operation, as specified in entity.json
	 */
	public JSONArray params = new JSONArray();
	
	/**
	 * Security attributes for this operation
	 */
	public JSONObject securityAttrs = new JSONObject();
	
	/**
	 * Denotes whether this operation is bulk
	 */
	public boolean bulk = false;
	
	/**
	 * The raw JSON Object representing this operation, in entity.json
	 */
	public JSONObject operationJSON = new JSONObject();
	
	/**
	 * For some operations (convenience operations), a different name is used by the API. That name is stored in this field.
	 */
	public String internalName = null;
	
	/**
	 * Denotes if an operation is a convenience operation. Convenience operations are ones that are not one of the five basic CRUD operations.
	 */
	public boolean isConvenienceOp = false; //[attachments, layout_conf, latest_version] etc.

	/**
	 * Denotes whether the URL of this operation has no id in it.
	 */
	public boolean withoutID = false;
	
	/**
	 * Denotes whether a particular operation is allowed for external public API use.
	 */
	public boolean isInternal = true;
	
	/**
	 * Denotes whether this operation is an implied operation, not one specified in Entity.json
	 */
	public boolean implied = false;
	
	/**
	 * URLs associated with this operation.
	 */
	public List<URL> urls = new ArrayList<URL>();
	
	/**
	 * Hard coded map, to model the relationship between external "names" for certain operations and HTTP methods
	 */
	final static Map<String, String> DEFAULT_NAME_VS_METHOD;
	static {
		// The map is filled first and then wrapped read-only, so callers cannot add or change an
		// entry in the name-to-HTTP-method table.
		Map<String, String> tempMap = new HashMap<String, String>();
		tempMap.put("add", "post");
		tempMap.put("edit", "put");
		tempMap.put("delete", "delete");
		tempMap.put("get", "get");
		tempMap.put("get_list", "get");
		DEFAULT_NAME_VS_METHOD = Collections.unmodifiableMap(tempMap);
	}
	
	/**
	 * Set of operation names that correspond to the 5 basic CRUD operations
	 */
	final static List<String> DEFAULT_OPERATIONS = Arrays.asList("add", "edit", "delete", "get", "get_list");
	
	/**
	 * Leaves every field at its declared default, such as an empty method, empty roles and
	 * isInternal true. Copies and "uploads" operations are built from it and then filled in field
	 * by field.
	 */
	protected Operation() {
	}
	
	/**
	 * Constructor for operation. Given an operationJSON, this method reads out all the relevant tags, ensures that they conform
	 * to the required rules, and adds them to the operation.
	 * @param operationJSON
	 */
	protected Operation(JSONObject operationJSON) {
		this.operationJSON = operationJSON;
		// optString gives an empty string when "name" is missing, so name is never null after this
		// constructor runs.
		this.name = operationJSON.optString("name").toLowerCase();
		JSONArray rolesArr = operationJSON.optJSONArray("roles");
		if(rolesArr != null) {
			int len = rolesArr.length();
			for(int i = 0; i < len; i++) {
				Object role = rolesArr.get(i);
				this.roles.add(role.toString());
			}
		}
		// Only non-default operations keep this value. For the five CRUD names, the table lookup
		// just below replaces it.
		if(operationJSON.has("method")) {
			this.method = operationJSON.optString("method");
		}
		// Default operations keep their bare name as the internal name, for example "get_list".
		this.internalName = name.toLowerCase();
		if(DEFAULT_NAME_VS_METHOD.containsKey(name)) {
			this.method = DEFAULT_NAME_VS_METHOD.get(name);
		}
		else {
			// Convenience operations get the HTTP method appended, for example "attachments" with
			// method "get" becomes "attachments_get". If no "method" tag is present, method is
			// still the empty string, so the result ends with a bare "_".
			internalName = name.toLowerCase()+"_"+method;
		}

		// When "params" is absent, optJSONArray returns null, so params can be null after
		// construction.
		this.params = operationJSON.optJSONArray("params"); 
		// If both "constraints" and "security" are present, "constraints" wins.
		if(operationJSON.has("constraints") || operationJSON.has("security")) {
			securityAttrs = operationJSON.has("constraints") ? operationJSON.optJSONObject("constraints") : operationJSON.optJSONObject("security"); 
		}
		this.bulk = operationJSON.optBoolean("bulk");
		if(!DEFAULT_OPERATIONS.contains(name)) {
			this.isConvenienceOp = true;
		}

		// optBoolean returns false when the tag is absent. An explicit flag is always kept,
		// whatever the operation name.
		this.withoutID = operationJSON.optBoolean("without_id");
		
		/*
		 *  ADD and GET_LIST have no id in the URL unless the operation
		 *  sets the "without_id" flag explicitly.
		 */
		if((name.equalsIgnoreCase("add") || name.equalsIgnoreCase("get_list")) && !operationJSON.has("without_id")) {
			// add and get_list act on a collection, so their URLs default to having no id. For
			// example, an "add" with no "without_id" tag gets withoutID true.
			this.withoutID = true;
		}
		/*
		 * if operation is EDIT , DELETE , GET then this field is made false unless the operation
		 * sets the "without_id" flag explicitly.
		 */
		else if(name.equalsIgnoreCase("edit") || name.equalsIgnoreCase("delete") || name.equalsIgnoreCase("get")) {
			
			// With no tag, withoutID is already false from optBoolean. This branch only restates
			// that default for the id-bearing operations.
			if(!operationJSON.has("without_id")) {
				this.withoutID = false;
			}
		}
		
		
	}
	
	public JSONObject getJSON() {
		return this.operationJSON;
	}	

	public JSONObject getSecurityAttrs() {
		return this.securityAttrs;
	}
	
	public JSONArray getParams() {
		return this.params;
	}
	
	public String getName() {
		return this.name;
	}
	
	/**
	 * Returns the HTTP method of this operation.
	 * @return
	 */
	public String getMethod() {
		// Returns the same field as getOperationMethod.
		return this.method;
	}
	
	public List<String> getRoles() {
		return this.roles;
	}
	
	public String getOperationMethod() {
		return this.method;
	}
	
	public String getInternalName() {
		return this.internalName;
	}
	
	public boolean isBulk() {
		return this.bulk;
	}
	
	/**
	 * The URL is appended as is, so the operation and the caller share the same URL object.
	 */
	public void addURL(URL url) {
		this.urls.add(url);
	}
	
	public void addURLs(ArrayList<URL> urls) {
		this.urls.addAll(urls);
	}
	
	public void setURLs(ArrayList<URL> urls) {
		// Replaces the list reference itself, so later addURL calls mutate the caller's list.
		this.urls = urls;
	}
	
	public List<URL> getURLs() {
		return this.urls;
	}
	/**
	 * Checks if the operation is a conveinience operation.
	 * @return
	 */
	public boolean isConvenienceOperation() {
		// Computed from the name on each call, so it can differ from the isConvenienceOp field
		// when the field was set directly.
		return !DEFAULT_OPERATIONS.contains(this.name);
	}
	/**
	 * Creates and returns a new Operation
	 * @param operationJSON
	 * @return
	 */
	public static Operation getNewOperation(JSONObject operationJSON) {
		// Parses and validates the operation JSON through the constructor.
		Operation op = new Operation(operationJSON);	
		return op;
	}
	
	/**
	 * Builds a deep copy. The JSON parts are re-parsed from their string form, and roles go into a
	 * new list. Each URL is copied through URL.getNewURL, so derived operations can be renamed or
	 * repointed without changing the source. isInternal is not copied and stays at its default of
	 * true.
	 */
	public static Operation getNewOperation(Operation op) {
		Operation newOp = new Operation();
		newOp.name = op.getName();
		newOp.bulk = op.isBulk();
		newOp.internalName = op.getInternalName();
		// Recomputed from the copied name, not read from the source's field.
		newOp.isConvenienceOp = op.isConvenienceOperation();
		newOp.method = op.getMethod();
		newOp.implied = op.implied;
		JSONObject opJSON = op.getJSON();
		if (opJSON != null) {
			newOp.operationJSON = new JSONObject(opJSON.toString());
		}
		// A null or empty params array is not copied, so the copy keeps its own fresh empty array.
		if (op.params != null && op.params.length() > 0) {
			newOp.params = new JSONArray(op.params.toString());
		}
		newOp.roles = new ArrayList<String>();
		newOp.roles.addAll(op.getRoles());
		JSONObject sec = op.getSecurityAttrs();
		if(sec != null) {
			newOp.securityAttrs = new JSONObject(sec.toString());
		}
		
		newOp.withoutID = op.withoutID;
		// The cast relies on the URL list being an ArrayList. Both the field default and setURLs
		// supply one.
		ArrayList<URL> urls = (ArrayList<URL>)op.getURLs();
		if(urls != null) {
			for(URL url : urls) {
				newOp.addURL(URL.getNewURL(url));
			}
		}
		
		return newOp;
	}
	
	/**
	 * Returns the list of Operation objects associated with an entity.
	 * @param entity
	 * @return
	 */
	public static ArrayList<Operation> getOperationsForEntity(Entity entity) {
		// An entity with no operations array yields an empty list, and no implied operations are
		// added for it.
		ArrayList<Operation> toRet = new ArrayList<Operation>();
		JSONArray operationsArr = entity.getOperations();
		if(operationsArr == null) {
			return toRet;
		}
		int len = operationsArr.length();
		for(int i = 0; i < len; i++) {
			JSONObject obj = operationsArr.getJSONObject(i);
			Operation toAdd = Operation.getNewOperation(obj);
			toRet.add(toAdd);
		}
		
		// Implied operations are appended after all declared ones, so they follow them in the
		// returned list.
		Operation.addImpliedOperations(entity, toRet);
		return toRet;
	}
	
	/*
	 * Adds the implied operations (images, allowed values, bulk edit/delete, links, total count)
	 * derived from the given operations of the entity.
	 * @param entity
	 * @param operations
	 */
	public static void addImpliedOperations(Entity entity, ArrayList<Operation> operations) {
		// Derived operations are collected here and merged only at the end. Adding to operations
		// inside the loop would change the list while it is being iterated.
		ArrayList<Operation> toBeAdded = new ArrayList<Operation>();
		Operation allowedValuesForFieldsOpGet = null;
		Operation allowedValuesForFieldsOpAdd = null;
		Operation allowedValuesForFieldsOpEdit = null;
		Operation addOperation = null;
		Operation editOperation = null;
		Operation deleteOperation = null;
		Operation getOperation = null;
		Operation getListOperation= null;
		// If two operations share a CRUD name, the later one is the one remembered.
		for(Operation op: operations) {
			if(op.name.equalsIgnoreCase("add")) {
				addOperation = op;
			}
			else if(op.name.equalsIgnoreCase("edit")) {
				editOperation = op;
			}
			else if(op.name.equalsIgnoreCase("delete")) {
				deleteOperation = op;
			}
			else if(op.name.equalsIgnoreCase("get")) {
				getOperation = op;
			}
			else if(op.name.equalsIgnoreCase("get_list")) {
				getListOperation = op;
			}
			// Image operations are derived per operation, so an entity with both add and get gets
			// four "images" entries.
			toBeAdded.addAll(getImageOperations(op, entity));
		}
		
		allowedValuesForFieldsOpGet = getAllowedValuesForFieldsOperation(getOperation, entity);
		allowedValuesForFieldsOpAdd = getAllowedValuesForFieldsOperation(addOperation, entity);
		if (allowedValuesForFieldsOpAdd != null) {
			toBeAdded.add(allowedValuesForFieldsOpAdd);
		} 
		allowedValuesForFieldsOpEdit = getAllowedValuesForFieldsOperation(editOperation, entity);
		if (allowedValuesForFieldsOpEdit != null) {
			toBeAdded.add(allowedValuesForFieldsOpEdit);
		}
		
		// Bulk variants are derived only from edit and delete operations whose URL carries an id.
		if (editOperation != null && !editOperation.withoutID) {
			Operation temp = getBulkOperationForEditAndDelete(editOperation);
			if (temp != null) {
				toBeAdded.add(temp);
			}
		}
		
		if (deleteOperation != null && !deleteOperation.withoutID) {
			Operation temp = getBulkOperationForEditAndDelete(deleteOperation);
			if (temp != null) {
				toBeAdded.add(temp);
			}
			
				
		}
		
		// These run after the allowed-values copies are built, because they return nothing unless
		// both the allowed-values operation and its source operation exist.
		toBeAdded.addAll(getRefEntityHrefOperations(allowedValuesForFieldsOpAdd, addOperation, entity));
		toBeAdded.addAll(getRefEntityHrefOperations(allowedValuesForFieldsOpEdit, editOperation, entity));
		
	    toBeAdded.addAll(getUDFHrefOperations(allowedValuesForFieldsOpAdd, addOperation, entity));
		toBeAdded.addAll(getUDFHrefOperations(allowedValuesForFieldsOpEdit, editOperation, entity));	
		
		addLinksOperations(toBeAdded,getOperation, getListOperation);
		
		// _links is added for get and get_list, but _total_count only for get_list.
		if(getListOperation != null) {
			addTotalCountOperation(toBeAdded,getListOperation);
		}
		
		operations.addAll(toBeAdded);
	}
	
	private static Operation getBulkOperationForEditAndDelete(Operation op) {
		if(op == null) {
			return null;
		}
		
		// The withoutID and name checks repeat the caller's check, so a direct call with any other
		// operation returns null. The returned copy is the id-less bulk form.
		if ( (op.withoutID == false) && ( op.getName().equals("edit") || op.getName().equals("delete") ) ) {
			Operation newOp = Operation.getNewOperation(op);
			newOp.withoutID = true;
			return newOp;
		}
		
		return null;
	}
	
	private static Operation getAllowedValuesForFieldsOperation(Operation operation, Entity entity) {
		Operation newOp = null;
		// Attachment entities never get an allowed-values operation.
		if(operation != null && !(entity.getName().equals("attachment"))) {
			newOp = Operation.getNewOperation(operation) ;
			newOp.name = "allowed_values_for_fields";
			newOp.internalName = "allowed_values";
			newOp.method = "get";
			newOp.isConvenienceOp = Boolean.TRUE;
			newOp.implied = true;
			// For an add source the internal name is "add", so the copy has no id. An edit source
			// gives "edit_..." or "edit", so its copy keeps the id.
			newOp.withoutID = operation.internalName.equals("add");
			// The set drops duplicate roles, but the resulting list order is not kept.
			Set<String> roles = new HashSet<String>();
			List <String> temp = null;
			if (operation != null){
				temp = operation.getRoles();
				if (temp!= null)
					roles.addAll(temp);
			}
			newOp.roles = new ArrayList<String>(roles);
		}
		if (newOp != null) {
			// Returns one more copy of the operation just built, not the same object.
			return Operation.getNewOperation(newOp);
		}

		
		return null;
	}
	private static ArrayList<Operation> getRefEntityHrefOperations(Operation allowedValuesForFieldsOp, Operation operation, Entity entity) {
		ArrayList<Operation> toRet= new ArrayList<Operation>();
		//https://<service_end_point> /api/v3/items/ (uri)/group
		if(allowedValuesForFieldsOp != null && operation != null && !entity.getName().equals("attachment")) {
			// Only reference fields that are not standalone CRUD, read-only or internal go into
			// the name pattern.
			List<Field> refEntityFields = EntityFields.getRefEntityFields(entity);
			StringBuilder builder = new StringBuilder();
			for(Field field : refEntityFields) {
				if(!field.isStandaloneCRUD() && !field.isReadOnly() && !field.isInternal()) {
					builder.append(field.getName()+"|");
				}
			}
			
			if(builder.length() > 0) {
				// Drops the trailing "|" left by the loop. For example, fields "a" and "b" give
				// "a|b|", then "a|b", then the name "(a|b)".
				builder.deleteCharAt(builder.length()-1);
				String opName = "("+builder.toString()+")";
				getAllowedValuesOp(toRet, opName,allowedValuesForFieldsOp);
			}
			
		}
		
		return toRet;
	
	}
	private static void getAllowedValuesOp(List<Operation>opList, String opName, Operation allowedValuesForFieldsOp){
		// Checks the source's internal name. A "get" source gets a numeric id segment and
		// "allowed_values_id"; any other source gets the bare pattern and "allowed_values".
		boolean isGet = "get".equals(allowedValuesForFieldsOp.internalName);
		Operation newOp = Operation.getNewOperation(allowedValuesForFieldsOp);
		// For example, "(a|b)" becomes "(a|b)/(\\d+)" when isGet is true.
		newOp.name =  isGet ?  opName + "/(\\d+)" : opName;
		newOp.internalName = isGet ? "allowed_values_id" : "allowed_values";
		opList.add(newOp);
		
	}
	
	
	private static ArrayList<Operation> getUDFHrefOperations(Operation allowedValuesForFieldsOp, Operation operation, Entity entity) {
		ArrayList<Operation> toRet= new ArrayList<Operation>();
		//https://<service_end_point> /api/v3/items/ (uri)/udf_pick/1
		 if(allowedValuesForFieldsOp != null && operation != null && !entity.getName().equals("attachment")) {
			List<Field> udfFields = EntityFields.getUDFHolderFields(entity);
			StringBuilder builder = new StringBuilder();
			for(Field field : udfFields) {
				// Unlike the reference-field case, every UDF holder field is included with no
				// filtering.
				builder.append(field.getName()+"|");
			}
			if(builder.length() > 0) {
				builder.deleteCharAt(builder.length()-1);
				// Produces one operation for all holders. For example, holders "a" and "b" give
				// "(a|b)/(udf_[a-z]+_[0-9]+)".
				String opName = "("+builder.toString()+")/(udf_[a-z]+_[0-9]+)";
				Operation newOp = Operation.getNewOperation(allowedValuesForFieldsOp);
				newOp.name = opName;
				newOp.internalName = "udf_allowed_values";
				toRet.add(newOp);
			}
		}
		return toRet;
	}
	
	private static ArrayList<Operation> getImageOperations(Operation op, Entity entity) {
		ArrayList<Operation> toRet = new ArrayList<Operation>();
		// Applies only when the entity has HTML fields, and only to get, or to add on a
		// non-attachment entity.
		if(EntityFields.hasHtmlFields(entity) && ((op.name.equalsIgnoreCase("add") && !entity.getName().equals("attachment")) || (op.name.equalsIgnoreCase("get")))) {
			Operation newOp = Operation.getNewOperation(op);
			newOp.name = "images";
			newOp.isConvenienceOp = Boolean.TRUE;
			// The first copy is the id-less variant of "images".
			newOp.withoutID = true;
			newOp.implied = true;
			toRet.add(newOp);
			
			newOp = Operation.getNewOperation(op);
			newOp.name = "images";
			newOp.isConvenienceOp = Boolean.TRUE;
			// The second copy is the variant whose URL includes an id.
			newOp.withoutID = false;
			newOp.implied = true;
			toRet.add(newOp);
			
		}
		return toRet;
	}
	
	
	private static void addLinksOperations(List<Operation> toBeAdded, Operation getOperation, Operation getListOperation){
		
		if (getOperation != null) { 
			Operation newOp = getLinksOperation(getOperation);
			toBeAdded.add(newOp);
		}
		
		if (getListOperation != null) {
			Operation newOp = getLinksOperation(getListOperation);
			toBeAdded.add(newOp);
		}
	}

	private static void addTotalCountOperation(List<Operation> toBeAdded, Operation getListOperation)
	{
		// The copy keeps get_list's method, roles and id flag, and only its name and internal name
		// change.
		Operation op = Operation.getNewOperation(getListOperation);
		
		op.name = "_total_count";
		op.internalName = "_total_count";
		op.isConvenienceOp = Boolean.TRUE;
		
		toBeAdded.add(op);
	}
	
	private static Operation getLinksOperation(Operation op) {
		// The copy keeps the source operation's withoutID, so get gives an id-bearing _links and
		// get_list gives an id-less one.
		Operation newOp = Operation.getNewOperation(op);
		newOp.name = "_links";
		newOp.internalName = "_links";
		newOp.isConvenienceOp = Boolean.TRUE;
		
		return newOp;
	}
	
	/**
	 * Generates URLs corresponding to the operations of the entity.
	 * @param entity
	 * @param operations
	 */
	public static void generateURLs(Entity entity, ArrayList<Operation> operations) {
		for(Operation op : operations) {
			LOGGER.info("Generate url for entity : "+entity.getName());
			
			// Boolean.FALSE is passed here, while subURLHelper passes TRUE when building nested
			// URLs.
			ArrayList<URL> urls = URL.getURLsForOperation(op, entity,Boolean.FALSE);
			
			if(urls == null || urls.isEmpty()) {
				continue;
			}
			for(URL url : urls) {
				// URLs with a null or empty path are dropped, and an operation can end up with no
				// URLs at all.
				if(url != null && url.getPath() != null && !url.getPath().isEmpty()) {
					op.addURL(url);
				}
			}
		}
		// The flag is set after all operations are processed. generateSubURLs reads it to decide
		// whether a parent must be handled first.
		SecurityGen.putInUtilMap(entity.getName(), "urls_generated", Boolean.TRUE);
	}
	
	/**
	 * Generates URLs for this entity nested under the entities that refer to it through standalone CRUD fields.
	 * @param entity
	 */
	public static void generateSubURLs(Entity entity) {
		LOGGER.info("sub url for entity : "+entity.getName());
		String entityName = entity.getName();
		ArrayList<Operation> operations = SecurityGen.entityOperations.get(entityName);
		Set<Entity> entityUsageSet = null;
		List <Entity> entitiesUsingMe = entity.getEntitiesThatUseMe();
		// The entity is still marked done, so later callers do not recurse into it again.
		if(entitiesUsingMe == null || entitiesUsingMe.isEmpty() || operations == null || operations.isEmpty()) {
			SecurityGen.putInUtilMap(entityName, "sub_urls_generated", Boolean.TRUE);
			return;
		}
		
		// The set removes repeated parents, so each parent is processed once per call.
		entityUsageSet = new HashSet<Entity>(entitiesUsingMe);
		for(Entity parentEntity : entityUsageSet) {
			
		
			String parentEntityName = parentEntity.getName();
			List<Field> standaloneCRUDFields = EntityFields.getStandaloneCrudFields(parentEntity);
			Field relField = null;
			// If several standalone CRUD fields of a parent refer to this entity, the last one
			// found is used.
			for(Field field : standaloneCRUDFields) {
				if(field.getRefEntity().getName().equals(entityName)) {
					relField = field;
				}
			}
			if(relField == null) {
				continue;
			}
			
			Object urlGeneratedForParentEntity = SecurityGen.getPropertyValFromUtilMap(parentEntityName,"urls_generated");
			urlGeneratedForParentEntity = (urlGeneratedForParentEntity == null) ? Boolean.FALSE : urlGeneratedForParentEntity;
			
			Object subUrlGeneratedForParentEntity = SecurityGen.getPropertyValFromUtilMap(parentEntityName,"sub_urls_generated");
			subUrlGeneratedForParentEntity = (subUrlGeneratedForParentEntity == null) ? Boolean.FALSE : subUrlGeneratedForParentEntity;
			Boolean uploadsURLPresent = false;
			// If the parent's URLs or nested URLs are not yet marked as generated, its nested URLs
			// are built first. This lets its get URLs include its own nested paths before they are
			// used as prefixes here.
			if(((Boolean)urlGeneratedForParentEntity == false) || ((Boolean)subUrlGeneratedForParentEntity == false) ) {
				generateSubURLs(parentEntity);
			}
			
			ArrayList<Operation> parentOperations = SecurityGen.entityOperations.get(parentEntityName);
			if(parentOperations == null) {
				continue;
			}
			
			ArrayList<URL> parentGetURLs = new ArrayList<URL>();
			ArrayList<URL> parentGetListURLs = new ArrayList<URL>();
			// Upload URLs are built from the parent's list URLs, and nested URLs from its
			// single-record URLs.
			for(Operation parentOp : parentOperations) {
				if(parentOp.name.equalsIgnoreCase("get")) {
					parentGetURLs.addAll(parentOp.getURLs());
				}
				else if(parentOp.name.equalsIgnoreCase("get_list")) {
					parentGetListURLs.addAll(parentOp.getURLs());
				}
			}
			
			// Upload URLs are made only when this entity is an attachment, or the linking field
			// has the attachment type.
			if( (entity.getName().equals("attachment") || relField.getFieldType().equals(FieldType.ATTACHMENT)) && !uploadsURLPresent)  {
				for(URL parentURL : parentGetListURLs) {
					addUploadURLs(parentURL, entity, relField);
					uploadsURLPresent= true;
				}
			}
			for(URL parentURL : parentGetURLs) {
				subURLHelper(parentURL, operations, entity, parentEntity, relField);
			}
		}
		SecurityGen.putInUtilMap(entityName, "sub_urls_generated", Boolean.TRUE);	
	}
	
	private static void subURLHelper(URL parentURL, ArrayList<Operation> operations, Entity thisEntity, Entity parentEntity, Field relField) {
		String relFieldName = relField.getName();
		for(Operation op : operations) {
			
			// The "uploads" operations come from addUploadURLs, which can add them to this same
			// operations list. They already carry their own paths, so they are skipped here.
			if(op.name.equals("uploads"))
				continue;
			ArrayList<URL> urls = URL.getURLsForOperation(op, thisEntity,Boolean.TRUE);
			if(urls == null || urls.isEmpty()) {
				continue;
			}
			for(URL url : urls) {
				String thisPath = parentURL.getPath();
				// For example, parent path "/p" and field "f" give "/p/f" before the operation's
				// own path is applied.
				thisPath += "/"+ relFieldName;
				
				url.setPath(thisPath);
				// constructPath builds the final path from the operation and the prefixed URL, and
				// the result is stored again.
				thisPath = URL.constructPath(op, url);
				url.setPath(thisPath); //setting again to normalise the url.
				String topLevelEntityName = thisEntity.getName();
				String entityGroup = thisEntity.getGroup();
				// An entity group overrides the top-level name. Otherwise, a parent URL with a
				// different top-level name passes its own name down.
				if(entityGroup != null && (!entityGroup.trim().isEmpty())) {
					url.topLevelEntityName = entityGroup;
				}
				else if(!parentURL.topLevelEntityName.equals(topLevelEntityName)) {
					url.topLevelEntityName = parentURL.topLevelEntityName;
				}
				
				
				// Only URLs still marked internal are reconsidered, and such a URL becomes public
				// when canPublishSubURL allows it.
				if(Boolean.valueOf(url.getInternal())) {
					String internal = String.valueOf(!canPublishSubURL(thisEntity, relField, parentURL));
					url.setInternal(internal);
				}
				op.addURL(url);
			}
		}
	}
	
	
	private static void addUploadURLs(URL parentURL, Entity entity, Field relField) {
		// A bare operation is used, so fields not set here keep their defaults, such as empty
		// roles.
		Operation op = new Operation();
		String path = parentURL.getPath();
		path += "/upload";
		op.name = "uploads";
		op.method = "post";
		// The same visibility string is applied to both upload paths.
		String internal = String.valueOf(!canPublishSubURL(entity, relField, parentURL));
		String topLevelEntityName = entity.getName();
		String entityGroup = entity.getGroup();
		if(entityGroup != null && (!entityGroup.trim().isEmpty())) {
			topLevelEntityName = entityGroup;
		}
		else if(!parentURL.topLevelEntityName.equals(topLevelEntityName)) {
			topLevelEntityName = parentURL.topLevelEntityName;
		}
		
		addUploadsURLHelper(op,entity, path,internal,topLevelEntityName);
		path = parentURL.getPath();		
		path += "/(\\d+)/uploads";
		// For example, parent path "/p" gives "/p/upload" and "/p/(\\d+)/uploads".
		addUploadsURLHelper(op,entity, path,internal,topLevelEntityName);
		// The copy is made after both helpers have run, so the stored operation carries both sets
		// of URLs.
		addOperationToEntityOperationMap(entity, op);
		
	}
	private static void addOperationToEntityOperationMap(Entity entity, Operation op) {
		
		String entityName = entity.getName();
		ArrayList<Operation> ops = SecurityGen.entityOperations.get(entityName);
		// A new list is made when the entity has no entry yet, and the put stores it, or stores
		// the existing list again.
		if(ops == null) {
			ops = new ArrayList<Operation>();
		}
		
		Operation newOp = Operation.getNewOperation(op);
		ops.add(newOp);
		SecurityGen.entityOperations.put(entityName, ops);
	}
	
	private static void addUploadsURLHelper(Operation op,Entity entity, String path,String internal,String topLevelEntityName) {
		ArrayList<URL> urls = URL.getURLsForOperation(op, entity,Boolean.FALSE);	
		if(urls == null || urls.isEmpty()) {
			return;
		}
		for(URL url : urls) {
			// The generated URLs are kept, but their path, visibility and top-level name are
			// replaced by the given values.
			url.setPath(path);
			url.setInternal(internal);
			url.topLevelEntityName = topLevelEntityName;
			op.addURL(url);
		}
	}
	
	private static boolean canPublishSubURL(Entity entity, Field relField, URL parentGetURL) {
		Boolean isEntityPublished = entity.isAPIPublished();
		// getInternal is read as a string, and only the exact value "false" counts as published.
		Boolean isParentURLPublished = parentGetURL.getInternal().equals("false");
		
		Boolean isFieldPublished = relField.isSubAPIPublished();
		
		// An entity published in the API always qualifies. Otherwise both the parent URL and the
		// linking field must be published, for example an unpublished entity with parent internal
		// "false" and a published field gives true.
		return isEntityPublished || (!isEntityPublished && isParentURLPublished && isFieldPublished);
	}
}
