/*
 * Models one API operation of an entity and derives the URL and security data attached to it. The
 * JSON constructor normalizes a declared operation: it lowercases the name, fills the HTTP method
 * for the five default names, builds an internal name, picks security attributes and decides
 * whether the operation addresses a single record. getOperationsForEntity parses an entity's
 * declared operations and then appends implied ones (images, allowed values, bulk, _links,
 * _total_count). Each implied operation is a deep copy of a declared one with a few fields
 * overwritten. generateSubURLs reads the URLs already attached to parent get and get_list
 * operations, recurses into parents first, and records progress in SecurityGen's shared util map
 * and entityOperations map.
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

public class Operation {
    /**
     * Shared logger, used only for info messages in generateURLs and generateSubURLs.
     */
    private static final Logger LOGGER = Logger.getLogger("Security Generation");
    public String name = null;
    public List<String> roles = new ArrayList<String>();
    /**
     * Starts empty. The JSON constructor replaces it with the declared "method" and then, for the
     * five default names, with the value from DEFAULT_NAME_VS_METHOD, so a declared method on a
     * default operation is ignored.
     */
    public String method = new String();
    /**
     * Set from optJSONArray in the JSON constructor, so it becomes null when no params array is
     * declared; the copy factory replaces null or empty params with a fresh empty array.
     */
    public JSONArray params = new JSONArray();
    /**
     * Holds the "constraints" object, or "security" when constraints is absent; stays an empty
     * object when neither key exists.
     */
    public JSONObject securityAttrs = new JSONObject();
    public boolean bulk = false;
    /**
     * The raw declaration. The copy factory deep-copies it through a toString round trip, so
     * copies never share it.
     */
    public JSONObject operationJSON = new JSONObject();
    // Internal operation names, accessible through getInternalName()
    public String internalName = null;
    /**
     * True for any name outside DEFAULT_OPERATIONS. The copy factory recomputes it from the name
     * rather than copying this field.
     */
    public boolean isConvenienceOp = false;
    /**
     * True when the operation works on the collection path rather than one record id; several
     * implied operations are emitted in pairs, one with each value.
     */
    public boolean withoutID = false;
    /**
     * Defaults to true; neither constructor nor the copy factory sets it.
     */
    public boolean isInternal = true;
    // Marks operations generated implicitly from the declared ones
    public boolean implied = false;

    /**
     * Filled by generateURLs, subURLHelper and addUploadsURLHelper; a copy gets fresh URL objects
     * via URL.getNewURL.
     */
    public List<URL> urls = new ArrayList<URL>();

    //Map with keys as op name and values as default methods
    final static Map<String, String> DEFAULT_NAME_VS_METHOD;
    static {
        Map<String, String> tempMap = new HashMap<>();
        tempMap.put("add", "post");
        tempMap.put("edit", "put");
        tempMap.put("delete", "delete");
        tempMap.put("get", "get");
        tempMap.put("get_list", "get");
        DEFAULT_NAME_VS_METHOD = Collections.unmodifiableMap(tempMap);
    }
    /**
     * Fixed-size list of the same five names as the map keys; membership decides whether an
     * operation counts as a convenience operation.
     */
    final static List<String> DEFAULT_OPERATIONS = Arrays.asList(new String[]{
            "add",
            "edit",
            "delete",
            "get",
            "get_list"
    });

    /**
     * Used by the copy factory and addUploadURLs, which fill fields directly; internalName stays
     * null unless the caller sets it.
     */
    protected Operation() {}

    protected Operation(JSONObject operationJSON) {
        this.operationJSON = operationJSON;
        // optString yields an empty string when "name" is missing, so name is never null here and
        // such an operation falls into the non-default branch below.
        this.name = operationJSON.optString("name").toLowerCase();
        JSONArray rolesArr = operationJSON.optJSONArray("roles");
        if(rolesArr != null) {
            int len = rolesArr.length();
            for(int i=0; i<len; i++) {
                Object role = rolesArr.get(i);
                this.roles.add(role.toString());
            }
        }
        // Read before the default-name check so custom operations keep their declared method.
        if(operationJSON.has("method")) {
            this.method = operationJSON.optString("method");
        }
        // Setting internal operation names
        this.internalName = this.name.toLowerCase();
        // Setting methods for default operation names like get, edit, delete, get_list and add
        if (DEFAULT_NAME_VS_METHOD.containsKey(this.name)) {
            this.method = DEFAULT_NAME_VS_METHOD.get(this.name);
        } else {
            this.internalName = this.name.toLowerCase() + "_" + this.method;
        }

        this.params = operationJSON.optJSONArray("params");
        if((operationJSON.has("constraints")) || (operationJSON.has("security"))) {
            //The "constraints" attribute takes precedence over the "security" attribute
            this.securityAttrs = operationJSON.has("constraints") ? operationJSON.optJSONObject("constraints") : operationJSON.optJSONObject("security");
        }
        // optBoolean defaults to false when "bulk" is absent.
        this.bulk = operationJSON.optBoolean("bulk");

        //Setting field 'isConvenienceOp' for non-default operations
        if(!DEFAULT_OPERATIONS.contains(this.name)) {
            this.isConvenienceOp = true;
        }
        //Set withoutID by optionally parsing
        this.withoutID = operationJSON.optBoolean("without_id");
        //Always set withoutID as true for add and get_list operations
        if((this.name.equalsIgnoreCase("add") || this.name.equalsIgnoreCase("get_list")) && (!operationJSON.has("without_id"))) {
            this.withoutID = true;
        }
        //Always set withoutID as false for edit, delete and get operations
        else if((this.name.equalsIgnoreCase("edit") || this.name.equalsIgnoreCase("delete") || this.name.equalsIgnoreCase("get")) && (!operationJSON.has("without_id"))) {
            this.withoutID = false;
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

    public String getMethod() {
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

    public void addURL(URL url) {
        this.urls.add(url);
    }

    public void addURLs(ArrayList<URL> urls) {
        this.urls.addAll(urls);
    }

    /**
     * Stores the caller's list itself, so later addURL calls also change that list.
     */
    public void setURLs(ArrayList<URL> urls) {
        this.urls = urls;
    }

    public List<URL> getURLs() {
        return this.urls;
    }
    /**
     * Computed from the current name on each call, so renamed copies such as _links or images
     * report true whatever the flag field holds.
     */
    public boolean isConvenienceOperation() {
        return !DEFAULT_OPERATIONS.contains(this.name);
    }
    public static Operation getNewOperation(JSONObject operationJSON) {
        Operation op = new Operation(operationJSON);
        return op;
    }

    /**
     * Deep copy used as the base for every implied operation. JSON members go through a toString
     * round trip, and roles and URLs go into new lists; isInternal is not copied and keeps its
     * default.
     */
    public static Operation getNewOperation(Operation op) {
        Operation newOp = new Operation();
        newOp.name = op.getName();
        newOp.bulk = op.isBulk();
        newOp.internalName = op.getInternalName();
        newOp.isConvenienceOp = op.isConvenienceOperation();
        newOp.method = op.getMethod();
        newOp.implied = op.implied;

        JSONObject opJSON = op.getJSON();
        if (opJSON != null) {
            newOp.operationJSON = new JSONObject(opJSON.toString());
        }

        // Null or empty params leave the empty array from the field initializer in place.
        if (op.params != null && op.params.length() > 0) {
            newOp.params = new JSONArray(op.params.toString());
        }

        newOp.roles = new ArrayList<String>();
        newOp.roles.addAll(op.getRoles());

        JSONObject sec = op.getSecurityAttrs();
        if (sec != null) {
            newOp.securityAttrs = new JSONObject(sec.toString());
        }

        newOp.withoutID = op.withoutID;
        // The cast relies on urls holding an ArrayList, which the field initializer and setURLs
        // both supply.
        ArrayList<URL> urls = (ArrayList<URL>) op.getURLs();
        if (urls != null) {
            for (URL url : urls) {
                newOp.addURL(URL.getNewURL(url));
            }
        }
        return newOp;
    }

    /**
     * Returns an empty list, with no implied operations, when the entity declares no operations
     * array.
     */
    public static ArrayList<Operation> getOperationsForEntity(Entity entity) {
        ArrayList<Operation> toRet = new ArrayList<Operation>();
        JSONArray operationsArr = entity.getOperations();
        if(operationsArr == null) {
            return toRet;
        }
        int len = operationsArr.length();
        for(int i=0;i<len;i++) {
            JSONObject obj = operationsArr.getJSONObject(i);
            Operation toAdd = Operation.getNewOperation(obj);
            toRet.add(toAdd);
        }

        Operation.addImpliedOperations(entity, toRet);
        return toRet;
    }

    /*
    Generate images operations, allowed_values_for_fields, plural reference operations, plural UDF operations,
    bulk operations for edit and delete, _links operations and total count operation.
    */
    public static void addImpliedOperations(Entity entity, ArrayList<Operation> operations) {
        // Implied operations collect here and are appended only after the loop, since adding to
        // operations while iterating it would throw ConcurrentModificationException.
        ArrayList<Operation> toBeAdded = new ArrayList<>();
        Operation addOperation = null;
        Operation editOperation = null;
        Operation deleteOperation = null;
        Operation getOperation = null;
        Operation getListOperation = null;
        Operation allowedValuesForFieldsOp = null;

        // If two declarations share a default name, the later one is kept for deriving implied
        // operations; image operations are still derived from every add and get.
        for(Operation op : operations) {
            if(op.name.equalsIgnoreCase("add")) {
                addOperation = op;
            } else if (op.name.equalsIgnoreCase("edit")) {
                editOperation = op;
            } else if (op.name.equalsIgnoreCase("delete")) {
                deleteOperation = op;
            } else if (op.name.equalsIgnoreCase("get")) {
                getOperation = op;
            } else if (op.name.equalsIgnoreCase("get_list")) {
                getListOperation = op;
            }
            toBeAdded.addAll(getImageOperations(op, entity));
        }

        // Create allowed_values_for_fields operation from the add and edit operations
        allowedValuesForFieldsOp = Operation.getAllowedValuesForFieldsOperation(addOperation, editOperation, entity);

        if(allowedValuesForFieldsOp != null)
            toBeAdded.add(allowedValuesForFieldsOp);

        // Create bulk operation for edit
        if (editOperation != null && editOperation.withoutID == false) {
            Operation temp = getBulkOperationForEditAndDelete(editOperation);
            if (temp != null) {
                toBeAdded.add(temp);
            }
        }

        //Create bulk operation for delete
        if (deleteOperation != null && deleteOperation.withoutID == false) {
            Operation temp = getBulkOperationForEditAndDelete(deleteOperation);
            if (temp != null) {
                toBeAdded.add(temp);
            }
        }
        toBeAdded.addAll(Operation.getRefEntityHrefOperations(allowedValuesForFieldsOp, addOperation, editOperation, entity));

        toBeAdded.addAll(Operation.getUDFHrefOperations(allowedValuesForFieldsOp, addOperation, editOperation, entity));

        // Adds one _links copy each for get and get_list when present.
        addLinksOperations(toBeAdded, getOperation, getListOperation);

        if (getListOperation != null) {
            addTotalCountOperation(toBeAdded, getListOperation);
        }

        operations.addAll(toBeAdded);
    }

    /**
     * Repeats the caller's checks: returns null for a missing operation, one already without an
     * id, or any name other than lowercase edit or delete.
     */
    private static Operation getBulkOperationForEditAndDelete(Operation op) {
        if (op == null) {
            return null;
        }
        if (op.withoutID || !(op.getName().equals("edit") || op.getName().equals("delete"))) {
            return null;
        }
        Operation newOp = Operation.getNewOperation(op);
        newOp.withoutID = true;
        return newOp;
    }

    /**
     * Copies add, renamed with internalName "allowed_values" and method get. Example: add roles
     * [admin, tech] and edit roles [tech, requester] yield admin, tech and requester once each, in
     * HashSet order. The result is copied once more before returning.
     */
    private static Operation getAllowedValuesForFieldsOperation(Operation addOperation, Operation editOperation, Entity entity) {
        Operation newOp = null;
        if (addOperation != null && !entity.getName().equals("attachment")) {
            newOp = Operation.getNewOperation(addOperation);
            newOp.name = "allowed_values_for_fields";
            newOp.internalName = "allowed_values";
            newOp.method = "get";
            newOp.isConvenienceOp = Boolean.TRUE;
            newOp.implied = true;
            newOp.withoutID = true;

            Set<String> roles = new HashSet<String>();
            List<String> temp = null;
            if (addOperation != null) {
                temp = addOperation.getRoles();
                if (temp != null) {
                    roles.addAll(temp);
                }
            }
            if (editOperation != null) {
                temp = editOperation.getRoles();
                if (temp != null) {
                    roles.addAll(temp);
                }
            }
            newOp.roles = new ArrayList<String>(roles);
        }
        if(newOp != null) {
            return Operation.getNewOperation(newOp);
        }
        return null;
    }
    /**
     * Builds one regex alternation of the reference fields that are writable, not internal and not
     * standalone CRUD. Example: fields site and group give "(site|group)"; with no qualifying
     * field the list stays empty.
     */
    private static ArrayList<Operation> getRefEntityHrefOperations(Operation allowedValuesForFieldsOp, Operation addOperation, Operation editOperation, Entity entity) {
        ArrayList<Operation> toRet = new ArrayList<Operation>();
        if(addOperation == null || entity.getName().equals("attachment")) {
            return toRet;
        }
        List<Field> refEntityFields = EntityFields.getRefEntityFields(entity);
        StringBuilder builder = new StringBuilder();
        for (Field field : refEntityFields) {
            if (!field.isStandaloneCRUD() && !field.isReadOnly() && !field.isInternal()) {
                builder.append(field.getName() + "|");
            }
        }

        if (builder.length() > 0) {
            // Drops the trailing separator, so "site|group|" becomes "site|group".
            builder.deleteCharAt(builder.length() - 1);
            String opName = "(" + builder.toString() + ")";
            getAllowedValuesOp(toRet, opName, allowedValuesForFieldsOp);
        }
        return toRet;
    }


    /** Helper method to create plural operations for reference entity fields.
     * @param opList
     * @param opName
     * @param allowedValuesForFieldsOp
     */
    private static void getAllowedValuesOp(List<Operation> opList, String opName, Operation allowedValuesForFieldsOp){
        // Adds four copies: the field pattern, and the pattern followed by a numeric segment. Each
        // is added once with the withoutID inherited from allowedValuesForFieldsOp (true) and once
        // with false.
        Operation newOp ;
        newOp = Operation.getNewOperation(allowedValuesForFieldsOp);
        newOp.name = opName;
        newOp.internalName = "allowed_values";
        opList.add(newOp);

        newOp = Operation.getNewOperation(allowedValuesForFieldsOp);
        newOp.name = opName;
        newOp.internalName = "allowed_values";
        newOp.withoutID = false;
        opList.add(newOp);

        // In Java source "/(\\d+)" is the regex text /(\d+), so "(site|group)" becomes
        // "(site|group)/(\d+)".
        String newOpName =  opName + "/(\\d+)" ;

        newOp = Operation.getNewOperation(allowedValuesForFieldsOp);
        newOp.name = newOpName;
        newOp.internalName = "allowed_values_id";
        opList.add(newOp);

        newOp = Operation.getNewOperation(allowedValuesForFieldsOp);
        newOp.name = newOpName;
        newOp.internalName = "allowed_values_id";
        newOp.withoutID = false;
        opList.add(newOp);
    }

    /**
     * Includes every UDF holder field unfiltered. Example: holders udf_a and udf_b give the single
     * pattern "(udf_a|udf_b)/(\d+)", emitted once with withoutID true and once with false.
     */
    private static ArrayList<Operation> getUDFHrefOperations(Operation allowedValuesForFieldsOp, Operation addOperation, Operation editOperation, Entity entity) {
        ArrayList<Operation> toRet = new ArrayList<Operation>();
        if(addOperation == null || entity.getName().equals("attachment")) {
            return toRet;
        }
        List<Field> udfFields = EntityFields.getUDFHolderFields(entity);
        StringBuilder builder = new StringBuilder();
        for(Field field : udfFields){
            builder.append(field.getName()+"|");
        }
        if(builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
            String opName = "(" + builder.toString() + ")/(\\d+)";

            Operation newOp = Operation.getNewOperation(allowedValuesForFieldsOp);
            newOp.name = opName;
            newOp.internalName = "udf_allowed_values";
            toRet.add(newOp);


            newOp = Operation.getNewOperation(allowedValuesForFieldsOp);
            newOp.name = opName;
            newOp.internalName = "udf_allowed_values";
            newOp.withoutID = false;
            newOp.implied = true;
            toRet.add(newOp);
        }
        return toRet;
    }

    /**
     * Returns nothing unless the entity has HTML fields. Then add (except on attachment) and get
     * each yield an images pair, with and without an id; the copies keep the source's internalName
     * and method.
     */
    private static ArrayList<Operation> getImageOperations(Operation op, Entity entity) {
        ArrayList<Operation> toRet = new ArrayList<>();
        if (EntityFields.hasHtmlFields(entity)) {
            if ((op.name.equalsIgnoreCase("add") && !entity.getName().equals("attachment")) || op.name.equalsIgnoreCase("get")) {
                Operation newOp = Operation.getNewOperation(op);
                newOp.name = "images";
                newOp.isConvenienceOp = Boolean.TRUE;
                newOp.withoutID = true;
                newOp.implied = true;
                toRet.add(newOp);

                newOp = Operation.getNewOperation(op);
                newOp.name = "images";
                newOp.isConvenienceOp = Boolean.TRUE;
                newOp.withoutID = false;
                newOp.implied = true;
                toRet.add(newOp);
            }
        }
        return toRet;
    }

    private static void addLinksOperations(List<Operation> toBeAdded, Operation getOperation, Operation getListOperation) {
        if(getOperation != null) {
            Operation newOp = getLinksOperation(getOperation);
            toBeAdded.add(newOp);
        }
        if(getListOperation != null) {
            Operation newOp = getLinksOperation(getListOperation);
            toBeAdded.add(newOp);
        }
    }

    /**
     * Copy of get_list, so it inherits that operation's method, roles, withoutID and security
     * attributes.
     */
    private static void addTotalCountOperation(List<Operation> toBeAdded, Operation getListOperation) {
        Operation op = getNewOperation(getListOperation);
        op.name = "_total_count";
        op.internalName = "_total_count";
        op.isConvenienceOp = Boolean.TRUE;
        toBeAdded.add(op);
    }

    /**
     * Copy of the given get or get_list operation, renamed to _links with the same internal name.
     */
    private static Operation getLinksOperation(Operation op) {
        Operation newOp = Operation.getNewOperation(op);
        newOp.name = "_links";
        newOp.internalName = "_links";
        newOp.isConvenienceOp = Boolean.TRUE;
        return newOp;
    }

    /**
     * Keeps only URLs with a non-empty path, then flags the entity as urls_generated in the util
     * map, which generateSubURLs checks before recursing.
     */
    public static void generateURLs(Entity entity, ArrayList<Operation> operations) {
        for(Operation op : operations) {
            LOGGER.info("Generate url for entity : " + entity.getName());
            ArrayList<URL> urls = URL.getURLsForOperation(op, entity, Boolean.FALSE);
            if(urls != null && !urls.isEmpty()) {
            	for(URL url : urls) {
            		if(url != null && url.getPath() != null && !url.getPath().isEmpty() ) {
            			op.addURL(url);
            		}
            	}
            }
        }
        SecurityGen.putInUtilMap(entity.getName(), "urls_generated", Boolean.TRUE);
    }

    /**
     * Nests this entity's operation URLs under each parent that references it through a standalone
     * CRUD field. The entity's own sub_urls_generated flag is set only at the end, even when it
     * has no parents or no operations.
     */
    public static void generateSubURLs(Entity entity) {
        LOGGER.info("sub url for entity : " + entity.getName());
        String entityName = entity.getName();
        ArrayList<Operation> operations = SecurityGen.entityOperations.get(entityName);

        Set<Entity> entityUsageSet = null;
        List<Entity> entitiesUsingMe = entity.getEntitiesThatUseMe();

        if(entitiesUsingMe != null && !entitiesUsingMe.isEmpty() && operations != null && !operations.isEmpty()) {
            // The HashSet removes duplicate parents, so each parent's URLs are nested once.
            entityUsageSet = new HashSet<Entity>(entitiesUsingMe);
            for(Entity parentEntity : entityUsageSet) {
                String parentEntityName = parentEntity.getName();

                List<Field> standaloneCRUDFields = EntityFields.getStandaloneCrudFields(parentEntity);
                Field relField = null;
                // If several fields of the parent reference this entity, the last one wins.
                for(Field field : standaloneCRUDFields) {
                    if(field.getRefEntity().getName().equals(entityName)) {
                        relField = field;
                    }
                }
                if(relField == null) {
                    continue;
                }

                Object urlGeneratedForParentEntity = SecurityGen.getPropertyValFromUtilMap(parentEntityName, "urls_generated");
                urlGeneratedForParentEntity = (urlGeneratedForParentEntity == null) ? Boolean.FALSE : urlGeneratedForParentEntity;
                Object subUrlGeneratedForParentEntity = SecurityGen.getPropertyValFromUtilMap(parentEntityName, "sub_urls_generated");
                subUrlGeneratedForParentEntity = (subUrlGeneratedForParentEntity == null) ? Boolean.FALSE : subUrlGeneratedForParentEntity;
                // Starts false for each parent, so upload URLs are added once per get_list URL of
                // every qualifying parent.
                Boolean uploadsURLPresent = false;

                // Processes the parent first when either flag is unset, so its get URLs already
                // hold its own nested paths before this entity's are appended under them.
                if(!(Boolean)urlGeneratedForParentEntity || !(Boolean)subUrlGeneratedForParentEntity) {
                    generateSubURLs(parentEntity);
                }

                ArrayList<Operation> parentOperations = SecurityGen.entityOperations.get(parentEntityName);
                if(parentOperations == null) {
                    continue;
                }

                //Getting both get and get_list urls for parent entity
                ArrayList<URL> parentGetURLs = new ArrayList<URL>();
                ArrayList<URL> parentGetListURLs = new ArrayList<URL>();
                // Only get and get_list matter here: get URLs become prefixes for sub-URLs, and
                // get_list URLs become prefixes for uploads.
                for(Operation parentOp : parentOperations) {
                    if(parentOp.name.equalsIgnoreCase("get")) {
                        parentGetURLs.addAll(parentOp.getURLs());
                    } else if(parentOp.name.equalsIgnoreCase("get_list")) {
                        parentGetListURLs.addAll(parentOp.getURLs());
                    }
                }

                //Generate uploads url
                if (entity.getName().equals("attachment")
	                || relField.getFieldType().equals(FieldType.ATTACHMENT)) {
                	//Adding upload URLs only once
                	if(!uploadsURLPresent) {
	                    for (URL parentURL : parentGetListURLs ) {
	                        Operation.addUploadURLs(parentURL, entity, relField);
	                        uploadsURLPresent = true;
	                    }
	                }
                }

                //Generate any other url
                for(URL parentURL : parentGetURLs) {
                    Operation.subURLHelper(parentURL, operations, entity, parentEntity, relField);
                }
            }
        }
        SecurityGen.putInUtilMap(entityName, "sub_urls_generated", Boolean.TRUE);
    }

    /**
     * Builds fresh URLs for each of thisEntity's operations and rewrites their paths under
     * parentURL before attaching them. Example: parent path "requests/(\d+)" and field "tasks"
     * give the prefix "requests/(\d+)/tasks", which URL.constructPath then turns into the final
     * path.
     */
    private static void subURLHelper(URL parentURL, ArrayList<Operation> operations, Entity thisEntity, Entity parentEntity, Field relField) {
        String relFieldName = relField.getName();
        for (Operation op : operations) {
            // Upload operations come from addUploadURLs with their own paths and are not nested
            // again.
            if (op.name.equals("uploads")) {
                continue;
            }

            ArrayList<URL> urls = URL.getURLsForOperation(op, thisEntity, Boolean.TRUE);
            if (urls == null || urls.isEmpty()) {
            	continue;
            }
            for (URL url : urls) {
                String thisPath = parentURL.getPath();
                thisPath += "/"+relFieldName;

                url.setPath(thisPath);

                thisPath = URL.constructPath(op, url);
                url.setPath(thisPath);

                //Setting top_level_entity_name for the URL
                //Using thisEntity group or parentEntity topLevelEntityName
                String topLevelEntityName = thisEntity.getName();
                String  entityGroup = thisEntity.getGroup();
                if(entityGroup != null && !entityGroup.trim().isEmpty()) {
                    url.topLevelEntityName = entityGroup;
                } else if(!parentURL.topLevelEntityName.equals(topLevelEntityName)){
                    url.topLevelEntityName = parentURL.topLevelEntityName;
                }

                //Checking for URL internal/publish security attributes
                Boolean publishSubURL;
                // Only URLs marked internal "true" are reconsidered; a URL already public stays
                // public. Example: an unpublished entity under a public parent URL with a
                // sub-API-published field becomes internal "false".
                if(Boolean.valueOf(url.getInternal())) {
                    publishSubURL = canPublishSubURL(thisEntity, relField, parentURL);
                    String internal = String.valueOf(!publishSubURL);
                    url.setInternal(internal);

                }
                op.addURL(url);
            }
        }
    }

    /**
     * Creates a bare uploads operation and four URL sets under the parent get_list path. Example:
     * parent path "requests" gives POST requests/uploads, POST requests/(\d+)/uploads, GET
     * requests/(\d+)/uploads/(\d+) and GET requests/(\d+)/uploads/all. Publication and top-level
     * name are computed once and shared by all four.
     */
    private static void addUploadURLs(URL parentURL, Entity entity, Field relField ) {
        Operation op = new Operation();
        String path = parentURL.getPath();
        path += "/uploads";       //(module/uploads)   --POST
        op.name = "uploads";
        op.method = "post";

        String internal;
        Boolean publishSubURL = canPublishSubURL(entity, relField, parentURL);
        internal = String.valueOf(!publishSubURL);
        String topLevelEntityName = entity.getName();
        String  entityGroup = entity.getGroup();
        if(entityGroup != null && !entityGroup.trim().isEmpty()) {
            topLevelEntityName = entityGroup;
        } else if(!parentURL.topLevelEntityName.equals(topLevelEntityName)){
            topLevelEntityName = parentURL.topLevelEntityName;
        }
        //Adding POST request with (module/uploads) path
        Operation.addUploadsURLHelper(op, entity, path, internal, topLevelEntityName);

        //Adding POST request with (module/(id)/uploads) path
        path = parentURL.getPath();
        // The next GET path extends this one, so the order of these assignments matters.
        path += "/(\\d+)/uploads";    //(module/(id)/uploads)   --POST
        Operation.addUploadsURLHelper(op, entity, path, internal, topLevelEntityName);

        //Adding GET request with (module/(id)/uploads/(id)) path
        path = path + "/(\\d+)";      //(module/(id)/uploads/(id))   --GET
        // The method is switched before the GET sets are built; the earlier two sets were built
        // while it was post.
        op.method = "get";
        Operation.addUploadsURLHelper(op, entity, path, internal, topLevelEntityName);

        //Adding GET request with (module/(id)/uploads/all) path
        path = parentURL.getPath() + "/(\\d+)/uploads/all";   //(module/(id)/uploads/all)   --GET
        op.method = "get";
        Operation.addUploadsURLHelper(op, entity, path, internal, topLevelEntityName);
        // The stored operation is a copy taken after all four URL sets are attached.
        Operation.addOperationToEntityOperationMap(entity, op);
    }

    /**
     * Creates the entity's list when absent and stores a copy, so later changes to op do not reach
     * the map.
     */
    private static void addOperationToEntityOperationMap(Entity entity, Operation op) {
        String entityName = entity.getName();
        ArrayList<Operation> ops = SecurityGen.entityOperations.get(entityName);
        if(ops == null) {
            ops = new ArrayList<Operation>();
        }
        Operation newOp= Operation.getNewOperation(op);
        ops.add(newOp);
        SecurityGen.entityOperations.put(entityName, ops);
    }
    /**
     * Each URL built for op gets the given path, internal flag and top-level name, plus upload
     * params, before being attached to op itself.
     */
    private static void addUploadsURLHelper(Operation op, Entity entity, String path, String internal, String topLevelEntityName) {
        ArrayList<URL> urls = URL.getURLsForOperation(op, entity, Boolean.FALSE);
        if(urls != null && !urls.isEmpty()) {
        	for (URL url : urls)
            {
                url.setPath(path);
                url.setInternal(internal);
                url.topLevelEntityName = topLevelEntityName;
                url.addParams(Param.getUploadsParams(url));
                op.addURL(url);
            }
        }
    }
    /**
     * Public when the entity itself is published, or when the parent URL's internal value is
     * exactly "false" and the field is sub-API published. Example: an unpublished entity with
     * parent internal "false" and an unpublished field gives false.
     */
    private static boolean canPublishSubURL(Entity entity, Field relField, URL parentGetURL) {
        Boolean publishSubURL;
        Boolean isEntityPublished = entity.isAPIPublished();
        Boolean isParentURLPublished = (parentGetURL.getInternal().equals("false")) ? true : false;
        Boolean isFieldPublished = relField.isSubAPIPublished();
        publishSubURL = isEntityPublished || (( !isEntityPublished)  && isParentURLPublished && isFieldPublished);
        return publishSubURL;
    }
}
