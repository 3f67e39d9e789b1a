/*
 * Builds the security operations for an entity and the URL patterns each operation answers, and
 * registers nested, upload and download URLs under parent entities. Each SecurityOperation carries
 * security settings parsed from an operation JSON (throttles, custom attributes, params,
 * constraints) plus its list of generated URLs. getAllOperationsForEntity turns the entity's
 * defined operations into objects and appends implied ones (images, metainfo, allowed values,
 * links, total count, history). generateURLs then fills each operation's top-level URLs and sets
 * the entity's urls_generated flag in SecurityGen's util map. generateSubURLs nests an entity's
 * operations under the get URLs of every entity that references it, first recursing into parents
 * still missing their flags, and appends upload and download operations to
 * SecurityGen.ENTITY_OPERATIONS.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFieldConstants;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.operation.Operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds security data and generated URLs to an Operation; most implied operations are made by
 * copying an existing one and then overwriting name, internal name and flags.
 */
public class SecurityOperation extends Operation {

    /**
     * Logs by package name; used for severe naming warnings and info tracing while URLs are
     * generated.
     */
    private static final Logger LOGGER = Logger.getLogger("com.calvodex.sdpod.apitools.securitygeneration");

    /**
     * Parameter definitions; the JSON constructor sets this to null when the input has no "params"
     * key, so readers must allow null.
     */
    public JSONArray params = new JSONArray();
    /**
     * Taken from "constraints", or from "security" when "constraints" is absent; stays the empty
     * object when neither key exists, so put calls on it work for operations built with the no-arg
     * constructor.
     */
    public JSONObject securityAttrs = new JSONObject();
    public JSONObject operationJSON = new JSONObject();
    public boolean isInternal = true;

    /**
     * Null unless the JSON has "throttle_config" or a helper such as getImageOperations assigns
     * it.
     */
    public SecurityURL.ThrottleConfig throttleConfig;
    public List<SecurityURL.Throttle> throttleList = new ArrayList<>();

    /**
     * Keyed by QName, and the LinkedHashMap keeps the order in which attributes were read.
     */
    public LinkedHashMap<QName, Object> customAttrs = new LinkedHashMap<>();

    /**
     * Filled by generateURLs, subURLHelper and the upload and download helpers; each entry is one
     * concrete path for this operation.
     */
    public List<URL> urls = new ArrayList<>();
    /**
     * metaInfo and id record whether the URL needs, may have or lacks a metainfo part and an id
     * part; getMetaInfoOperation sets metaInfo to REQUIRED and id from its argument.
     */
    public URL_PART metaInfo = URL_PART.NOT_REQUIRED;
    public URL_PART id = URL_PART.NOT_REQUIRED;

    enum URL_PART {OPTIONAL, REQUIRED, NOT_REQUIRED}

    /**
     * Leaves every field at its default; used for operations assembled in code, such as images and
     * uploads.
     */
    public SecurityOperation() {
    }

    /**
     * Passes the JSON to Operation first, then reads each optional security key; a missing key
     * keeps the field default, except params, which becomes null.
     */
    public SecurityOperation(JSONObject operationJSON) {
        super(operationJSON);
        this.operationJSON = operationJSON;

        if (operationJSON.has("throttle_config")) {
            this.throttleConfig = SecuritySettings.getThrottleConfig(operationJSON.getJSONObject("throttle_config"));
        }

        if (operationJSON.has("throttles")) {
            this.throttleList = SecuritySettings.getThrottleList(operationJSON.getJSONArray("throttles"));
        }

        if (operationJSON.has("custom_attr")) {
            this.customAttrs = SecuritySettings.getCustAttrs(operationJSON.getJSONObject("custom_attr"));
        }

        this.params = operationJSON.has("params") ? operationJSON.getJSONArray("params") : null;

        // When both keys are present, "constraints" wins and "security" is ignored.
        if (operationJSON.has("constraints") || operationJSON.has("security")) {
            this.securityAttrs = operationJSON.has("constraints") ? operationJSON.getJSONObject("constraints") : operationJSON.has("security") ? operationJSON.getJSONObject("security") : null;
        }
    }

    /**
     * Copy constructor that copies the JSON, params, security attributes, URL parts and URLs;
     * throttleConfig, throttleList and customAttrs are not assigned, so a copy starts with their
     * defaults, which is why helpers set throttles again on copies.
     */
    public SecurityOperation(SecurityOperation operation) {
        super(operation);

        JSONObject opJSON = operation.getJSON();
        if (opJSON != null) {
            // A round trip through the string form gives an independent JSONObject, so edits to
            // the copy's JSON do not reach the source.
            this.operationJSON = new JSONObject(opJSON.toString());
        }
        // A null or empty source params leaves this copy with the default empty array rather than
        // null.
        if (operation.params != null && operation.params.length() > 0) {
            this.params = new JSONArray(operation.params.toString());
        }
        JSONObject sec = operation.getSecurityAttrs();

        if (sec != null) {
            this.securityAttrs = new JSONObject(sec.toString());
        }

        this.metaInfo = operation.metaInfo;
        this.id = operation.id;

        // Each URL is copied with URL.getNewURL, so later path or flag changes on the copy's URLs
        // do not touch the source operation.
        ArrayList<URL> urls = (ArrayList<URL>) operation.getURLs();
        if (urls != null) {
            for (URL url : urls) {
                addURL(URL.getNewURL(url));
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

    public void addURL(URL url) {
        this.urls.add(url);
    }

    public void addURLs(ArrayList<URL> urls) {
        this.urls.addAll(urls);
    }

    /**
     * Stores the given list itself, so later addURL calls also append to the caller's list.
     */
    public void setURLs(ArrayList<URL> urls) {
        this.urls = urls;
    }

    public List<URL> getURLs() {
        return this.urls;
    }

    public static SecurityOperation getNewOperation(JSONObject operationJSON) {
        SecurityOperation op = new SecurityOperation(operationJSON);
        return op;
    }

    public static SecurityOperation getNewOperation() {
        SecurityOperation op = new SecurityOperation();
        return op;
    }

    public static SecurityOperation getNewOperation(SecurityOperation op) {
        SecurityOperation newOp = new SecurityOperation(op);
        return newOp;
    }


    /**
     * Returns an empty list, without implied operations, when getDefinedOperations returns null;
     * otherwise defined operations come first in input order and implied ones follow.
     */
    public static ArrayList<SecurityOperation> getAllOperationsForEntity(Entity entity) throws Exception {
        ArrayList<SecurityOperation> toRet = new ArrayList<>();
        JSONArray operationsArr = getDefinedOperations(entity);
        if (operationsArr == null) {
            return toRet;
        }
        int len = operationsArr.length();
        for (int i = 0; i < len; i++) {
            JSONObject obj = operationsArr.getJSONObject(i);
            SecurityOperation toAdd = SecurityOperation.getNewOperation(obj);
            // A name that fails NAMING_PATTERN is only logged; the operation is still added.
            if (!EntityFieldConstants.NAMING_PATTERN.matcher(toAdd.name).matches()) {
                LOGGER.severe("Incorrect Operation Name: " + toAdd.name + " in entity " + entity.getName() + ". Operation Name should only contain lower case, underscore and number. It should begin and end with lower case alphabet.");
            }
            toRet.add(toAdd);
        }
        addImpliedOperations(entity, toRet);
        return toRet;
    }

    /**
     * Matches operation names case-insensitively; if two operations share a name, the later one is
     * used. New operations go into toBeAdded and are appended only at the end, so the scan never
     * sees them.
     */
    public static void addImpliedOperations(Entity entity, ArrayList<SecurityOperation> operations) {
        ArrayList<SecurityOperation> toBeAdded = new ArrayList<>();
        SecurityOperation allowedValuesForFieldsOpGet = null;
        SecurityOperation allowedValuesForFieldsOpAdd = null;
        SecurityOperation allowedValuesForFieldsOpEdit = null;
        SecurityOperation allowedValuesForFieldsForMetaInfoOp = null;
        SecurityOperation addOperation = null;
        SecurityOperation editOperation = null;
        SecurityOperation deleteOperation = null;
        SecurityOperation getOperation = null;
        SecurityOperation getListOperation = null;
        List<SecurityOperation> metaInfoOperations = new ArrayList<>();

        for (SecurityOperation op : operations) {
            if (op.name.equalsIgnoreCase("add")) {
                addOperation = op;
                // add, edit, get and get_list operations all count toward metainfo; delete does
                // not.
                metaInfoOperations.add(addOperation);
            } else if (op.name.equalsIgnoreCase("edit")) {
                editOperation = op;
                metaInfoOperations.add(editOperation);
            } else if (op.name.equalsIgnoreCase("delete")) {
                deleteOperation = op;
            } else if (op.name.equalsIgnoreCase("get")) {
                getOperation = op;
                metaInfoOperations.add(getOperation);
            } else if (op.name.equalsIgnoreCase("get_list")) {
                getListOperation = op;
                metaInfoOperations.add(getListOperation);
            }
        }

        // Image upload and fetch operations exist only for entities that define an add operation.
        if (addOperation != null) {
            toBeAdded.addAll(getImageOperations(entity));
        }

        Set<String> metaInfoRoles = new HashSet<>();

        // Passes a fresh empty set, so the entity-level metainfo operation added here gets an
        // empty role list.
        includeMetaInfoOperationForEntity(toBeAdded, metaInfoRoles);
        allowedValuesForFieldsOpGet = getAllowedValuesForFieldsOperation(getOperation, entity);
        allowedValuesForFieldsOpAdd = getAllowedValuesForFieldsOperation(addOperation, entity);
        if (allowedValuesForFieldsOpAdd != null) {
            toBeAdded.add(allowedValuesForFieldsOpAdd);
        }
        allowedValuesForFieldsOpEdit = getAllowedValuesForFieldsOperation(editOperation, entity);
        if (allowedValuesForFieldsOpEdit != null) {
            toBeAdded.add(allowedValuesForFieldsOpEdit);
        }
        // The returned operation serves as the template for getRefEntityHrefOperationsForMetaInfo
        // on the line below.
        allowedValuesForFieldsForMetaInfoOp = addAndGetAllowedValuesForFieldsOperationForMetaInfo(metaInfoOperations, entity);
        toBeAdded.addAll(getRefEntityHrefOperations(allowedValuesForFieldsOpAdd, addOperation, entity));
        toBeAdded.addAll(getRefEntityHrefOperations(allowedValuesForFieldsOpEdit, editOperation, entity));
        toBeAdded.addAll(getRefEntityHrefOperationsForMetaInfo(allowedValuesForFieldsForMetaInfoOp, entity));
        toBeAdded.addAll(getUDFHrefOperations(allowedValuesForFieldsOpAdd, addOperation, entity));
        toBeAdded.addAll(getUDFHrefOperations(allowedValuesForFieldsOpEdit, editOperation, entity));

        // SUMMARY entities get no _links, _total_count or history operations.
        if (entity.getEntityType() != Entity.EntityType.SUMMARY) {
            addLinksOperations(toBeAdded, getOperation, getListOperation);
        }

        if (getListOperation != null && entity.getEntityType() != Entity.EntityType.SUMMARY) {
            addTotalCountOperation(toBeAdded, getListOperation);
            addHistoryOperations(toBeAdded, entity, getListOperation);
        }

        operations.addAll(toBeAdded);
    }

    /**
     * Only for entities that need history: one copy of get_list renamed history, added twice,
     * first with an ID in its URL and then without.
     */
    private static void addHistoryOperations(ArrayList<SecurityOperation> toBeAdded, Entity entity, SecurityOperation getListOperation) {
        if (entity.isHistoryNeeded()) {
            SecurityOperation historyOp = getNewOperation(getListOperation);
            historyOp.internalName = "history";
            historyOp.name = "history";
            historyOp.isConvenienceOp = true;

            SecurityOperation newOp = getNewOperation(historyOp);
            newOp.withoutID = false;
            toBeAdded.add(newOp);
            newOp = getNewOperation(historyOp);
            newOp.withoutID = true;
            toBeAdded.add(newOp);
        }
    }

    /**
     * Returns null for a null source or the attachment entity; otherwise a get operation named
     * allowed_values_for_fields with roles cleared and bulk off. withoutID is true only when the
     * source's internal name is "add", so the edit variant keeps the ID. The internal name is left
     * as the source's, which getAllowedValuesOp and getUDFHrefOperations test against "get".
     */
    private static SecurityOperation getAllowedValuesForFieldsOperation(SecurityOperation operation, Entity entity) {
        SecurityOperation newOp = null;
        if (operation != null && !entity.getName().equals("attachment")) {
            newOp = getNewOperation(operation);
            newOp.name = "allowed_values_for_fields";
            newOp.method = "get";
            newOp.isConvenienceOp = Boolean.TRUE;
            newOp.implied = true;
            newOp.bulk = false;
            newOp.withoutID = operation.internalName.equals("add");
            newOp.roles = new ArrayList<>();
        }
        if (newOp != null) {
            return getNewOperation(newOp);
        }
        return null;
    }


    /**
     * Needs at least one of add, edit, get or get_list and a non-attachment entity; also returns
     * null when getMetaInfoOperation does, that is when metainfo URL generation is off.
     */
    private static SecurityOperation addAndGetAllowedValuesForFieldsOperationForMetaInfo(List<SecurityOperation> metaInfoOpList, Entity entity) {
        if (!metaInfoOpList.isEmpty() && !entity.getName().equals("attachment")) {


            SecurityOperation allowedValuesForFieldsOp = getMetaInfoOperation(null, URL_PART.OPTIONAL);
            if (allowedValuesForFieldsOp != null) {
                allowedValuesForFieldsOp.internalName = "allowed_values_metainfo";
                if (allowedValuesForFieldsOp != null) {
                    return allowedValuesForFieldsOp;
                    }
                }
            }
        return null;
    }

    /**
     * Joins the names of referenced-entity fields that are not standalone CRUD, internal or
     * read-only into a regex alternation; fields status and priority give "(status|priority)".
     * Returns null when no field qualifies.
     */
    private static String getRefEntityHrefPath(Entity entity) {
        List<Field> refEntityFields = EntityFields.getRefEntityFields(entity);
        StringBuilder builder = new StringBuilder();
        for (Field field : refEntityFields) {
            if (!field.isStandaloneCRUD() && !field.isInternal() && !field.isReadOnly()) {
                builder.append(field.getName() + "|");
            }
        }
        if (builder.length() > 0) {
            // Drops the trailing "|" left by the loop before wrapping the names in parentheses.
            builder.deleteCharAt(builder.length() - 1);
            return "(" + builder.toString() + ")";
        }
        return null;
    }

    /**
     * Yields at most one allowed_values operation per add or edit source, and none for attachment
     * or when no reference field qualifies.
     */
    private static ArrayList<SecurityOperation> getRefEntityHrefOperations(SecurityOperation allowedValuesForFieldsOp, SecurityOperation operation, Entity entity) {
        ArrayList<SecurityOperation> toRet = new ArrayList<>();
        if(allowedValuesForFieldsOp != null && operation != null && !entity.getName().equals("attachment")) {
            String opName = getRefEntityHrefPath(entity);
            if(opName != null) {
                getAllowedValuesOp(toRet, opName, allowedValuesForFieldsOp);
            }
        }
        return toRet;
    }

    /**
     * Only the template's name and urlToken reach the result, because getMetaInfoOperation builds
     * a new operation. For "(status|priority)" the name becomes "(status|priority)(/(\\d+))?" and
     * then gets "/" appended, so an optional numeric ID may follow the field name.
     */
    private static ArrayList<SecurityOperation> getRefEntityHrefOperationsForMetaInfo(SecurityOperation allowedValuesForFieldsOp, Entity entity) {
        ArrayList<SecurityOperation> toRet = new ArrayList<>();
        if (allowedValuesForFieldsOp != null) {
            String opName = getRefEntityHrefPath(entity);
            if (opName != null) {
                SecurityOperation newOp = getNewOperation(allowedValuesForFieldsOp);
                String newOpName = opName + "(/(\\d+))?";
                newOp.name = newOpName;
                SecurityOperation metaOp = getMetaInfoOperation(newOp, URL_PART.OPTIONAL);
                if (metaOp != null) {
                    metaOp.internalName = "allowed_values_metainfo";
                    if (metaOp != null) {
                        toRet.add(metaOp);
                        }
                    }
                }
            }
        return toRet;
    }

    /**
     * When the template's internal name is "get", the path gains "/(\\d+)" and the internal name
     * is allowed_values_id; otherwise both stay plain. With an add template and
     * "(status|priority)" the result is named "(status|priority)" with internal name
     * allowed_values.
     */
    private static void getAllowedValuesOp(List<SecurityOperation> opList, String opName, SecurityOperation allowedValuesForFieldsOp) {
        boolean isGet = "get".equals(allowedValuesForFieldsOp.internalName);

        SecurityOperation newOp = getNewOperation(allowedValuesForFieldsOp);
        newOp.name = isGet ? opName + "/(\\d+)" : opName;
        newOp.internalName = isGet ? "allowed_values_id" : "allowed_values";
        opList.add(newOp);
    }

    /**
     * Builds "(names)/([a-z0-9_]+)" from the UDF holder fields, so the second group captures one
     * field key; a single field udf_fields gives "(udf_fields)/([a-z0-9_]+)". Unlike
     * getAllowedValuesOp, the internal name is allowed_values even for a get template.
     */
    private static ArrayList<SecurityOperation> getUDFHrefOperations(SecurityOperation allowedValuesForFieldsOp, SecurityOperation operation, Entity entity) {
        ArrayList<SecurityOperation> toRet = new ArrayList<>();
        if(allowedValuesForFieldsOp != null && operation != null && !entity.getName().equals("attachment")) {
            List<Field> udfFields = EntityFields.getUDFHolderFields(entity);
            StringBuilder builder = new StringBuilder();
            for (Field field : udfFields) {
                builder.append(field.getName() + "|");
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
                String opName = "(" + builder.toString() + ")/([a-z0-9_]+)";
                boolean isGet = "get".equals(allowedValuesForFieldsOp.internalName);

                SecurityOperation newOp = getNewOperation(allowedValuesForFieldsOp);
                newOp.name = isGet ? opName + "/(\\d+)" : opName;
                newOp.internalName = "allowed_values";
                toRet.add(newOp);
            }
        }
        return toRet;
    }

    /**
     * Returns nothing unless the entity has HTML or image fields and is not attachment; otherwise
     * three operations: POST without ID, POST with ID and GET of a stored image. The two POSTs use
     * threshold 10 and the GET threshold 30, each over duration 1m with lock period 5m.
     */
    private static ArrayList<SecurityOperation> getImageOperations(Entity entity) {
        ArrayList<SecurityOperation> toRet = new ArrayList<>(1);
        if((EntityFields.hasHtmlFields(entity) || EntityFields.hasImageFields(entity)) && !entity.getName().equals("attachment")) {
            SecurityOperation newOp = SecurityOperation.getNewOperation();
            newOp.name = "images";
            newOp.isConvenienceOp = Boolean.TRUE;
            newOp.implied = true;

            SecurityURL.Throttle throttle = new SecurityURL.Throttle();
            throttle.duration = "1m";
            throttle.threshold = "10";
            throttle.lockPeriod = "5m";

            newOp.throttleList = Collections.singletonList(throttle);

            SecurityURL.ThrottleConfig throttleConfig = new SecurityURL.ThrottleConfig();
            throttleConfig.name = "images";
            throttleConfig.throttleList = Collections.singletonList(throttle);
            newOp.throttleConfig = throttleConfig;

            newOp.withoutID = true;
            newOp.method = "post";
            newOp.securityAttrs = new JSONObject().put("user_type", "all");
            toRet.add(newOp);

            // Copying drops throttle settings, so the with-ID variant gets its throttle list and a
            // fresh config again; user_type survives through the copied securityAttrs.
            SecurityOperation newOpId = getNewOperation(newOp);
            newOpId.withoutID = false;
            newOpId.throttleList = Collections.singletonList(throttle);

            throttleConfig = new SecurityURL.ThrottleConfig();
            throttleConfig.name = "images";
            throttleConfig.throttleList = Collections.singletonList(throttle);
            newOpId.throttleConfig = throttleConfig;

            toRet.add(newOpId);

            /* Get Method (get image) */
            JSONObject param = new JSONObject();
            // The GET takes one parameter, key, that must occur at least once, match [a-z0-9]+ and
            // be at most 2000 long.
            param.put("name", "key");
            param.put("regex", "[a-z0-9]+");
            param.put("min-occurrences", "1");
            param.put("max-len", "2000");
            JSONArray params = new JSONArray();
            params.put(param);

            // Built from the with-ID POST copy; name, method, throttles, security attributes and
            // params are then all set explicitly.
            SecurityOperation getOperation = SecurityOperation.getNewOperation(newOpId);
            // Matches images/ followed by a 32 to 42 character key of lowercase letters, digits or
            // underscores and one of five image extensions, anchored at the end by $.
            getOperation.name = "images/[a-z0-9_]{32,42}\\.(jpeg|jpg|png|gif|bmp)$";
            getOperation.method = "get";
            SecurityURL.Throttle throttleForGet = new SecurityURL.Throttle();
            throttleForGet.duration = "1m";
            throttleForGet.threshold = "30";
            throttleForGet.lockPeriod = "5m";
            SecurityURL.ThrottleConfig throttleConfigForGet = new SecurityURL.ThrottleConfig();
            throttleConfigForGet.name = "images";
            throttleConfigForGet.throttleList = Collections.singletonList(throttleForGet);
            getOperation.throttleConfig = throttleConfigForGet;
            getOperation.throttleList = Collections.singletonList(throttleForGet);
            getOperation.securityAttrs = new JSONObject().put("user_type", "all");
            getOperation.params = params;
            toRet.add(getOperation);
        }
        return toRet;
    }

    /**
     * Adds a separate _links operation for get and for get_list, so each keeps the settings of its
     * own source.
     */
    private static void addLinksOperations(List<SecurityOperation> toBeAdded, SecurityOperation getOperation, SecurityOperation getListOperation){

        if(getOperation != null){
            SecurityOperation newOp = getLinksOperation(getOperation);
            toBeAdded.add(newOp);
        }

        if(getListOperation != null){
            SecurityOperation newOp = getLinksOperation(getListOperation);
            toBeAdded.add(newOp);
        }

    }

    /**
     * Copies get_list, so _total_count keeps its security settings under a new name.
     */
    private static void addTotalCountOperation(List<SecurityOperation> toBeAdded, SecurityOperation getListOperation) {
        SecurityOperation op = getNewOperation(getListOperation);
        op.name = "_total_count";
        op.internalName = "_total_count";
        op.isConvenienceOp = Boolean.TRUE;
        toBeAdded.add(op);
    }

    private static SecurityOperation getLinksOperation(SecurityOperation op) {
        SecurityOperation newOp = getNewOperation(op);
        newOp.name = "_links";
        newOp.internalName = "_links";
        newOp.isConvenienceOp = Boolean.TRUE;
        return newOp;
    }

    /**
     * Security attribute key set to true on every metainfo operation.
     */
    private static final String PUBLISH_API = "publish_api";

    /**
     * Asks URL.getURLsForOperation for each operation with no parent URL and keeps only URLs with
     * a non-empty path. The urls_generated flag set at the end is read by generateSubURLs when
     * this entity is a parent.
     */
    public static void generateURLs(Entity entity, ArrayList<SecurityOperation> operations) throws Exception {

        for (SecurityOperation op : operations) {
            LOGGER.info("Generate url for entity : " + entity.getName());
            ArrayList<URL> urls = URL.getURLsForOperation(op, entity, null);
            if (urls != null && !urls.isEmpty()) {
                for (URL url : urls) {
                    if (url != null && url.getPath() != null && !url.getPath().isEmpty()) {
                        op.addURL(url);
                    }
                }
            }
        }
        SecurityGen.putInUtilMap(entity.getName(), "urls_generated", Boolean.TRUE);
    }

    /**
     * Works on the entity's operations from ENTITY_OPERATIONS minus metainfo ones, which are
     * nested separately. With no referencing entities or no operations it only sets
     * sub_urls_generated; otherwise each distinct parent, deduplicated by the HashSet, contributes
     * one nesting per standalone CRUD field that points at this entity.
     */
    public static void generateSubURLs(Entity entity) throws Exception {

        LOGGER.info("sub url for entity : " + entity.getName());
        String entityName = entity.getName();
        ArrayList<SecurityOperation> operations = removeMetaInfoFromList(SecurityGen.ENTITY_OPERATIONS.get(entityName));
        Set<Entity> entityUsageSet = null;
        List<Entity> entitiesUsingMe = entity.getEntitiesThatUseMe();
        if (entitiesUsingMe == null || entitiesUsingMe.isEmpty() || (operations == null || operations.isEmpty())) {
            SecurityGen.putInUtilMap(entityName, "sub_urls_generated", Boolean.TRUE);
        } else {
            entityUsageSet = new HashSet<>(entitiesUsingMe);
            for (Entity parentEntity : entityUsageSet) {
                List<Field> standaloneCRUDFields = EntityFields.getStandaloneCrudFields(parentEntity);
                for (Field field : standaloneCRUDFields) {
                    if (field.getRefEntity().getName().equals(entityName)) {
                        generateSubURLs(entity, parentEntity, field, operations);
                    }
                }
            }
            SecurityGen.putInUtilMap(entityName, "sub_urls_generated", Boolean.TRUE);
        }
    }

    /**
     * Reads the parent's progress flags, treating a missing flag as false. If the parent has not
     * finished, its own sub URLs are built first, so its get URLs already include nested forms and
     * this entity nests under every parent path; the self-reference check keeps an entity from
     * recursing into itself.
     */
    private static void generateSubURLs(Entity entity, Entity parentEntity, Field relField, ArrayList<SecurityOperation> operations) throws Exception {
        if (relField == null) {
            return;
        }
        String parentEntityName = parentEntity.getName();
        Object urlGeneratedForParentEntity = SecurityGen.getPropertyValFromUtilMap(parentEntityName, "urls_generated");
        urlGeneratedForParentEntity = (urlGeneratedForParentEntity == null) ? Boolean.FALSE : urlGeneratedForParentEntity;
        Object subUrlGeneratedForParentEntity = SecurityGen.getPropertyValFromUtilMap(parentEntityName, "sub_urls_generated");
        subUrlGeneratedForParentEntity = (subUrlGeneratedForParentEntity == null) ? Boolean.FALSE : subUrlGeneratedForParentEntity;
        Object uploadUrl = SecurityGen.getPropertyValFromUtilMap(parentEntityName, "upload_urls_generated");
        Boolean uploadsURLPresent = uploadUrl == null ? Boolean.FALSE : (Boolean) uploadUrl;
        Object downloadUrl = SecurityGen.getPropertyValFromUtilMap(parentEntityName, relField.getName() + "_download_urls_generated");
        Boolean downloadURLPresent = (downloadUrl == null) ? Boolean.FALSE : (Boolean) downloadUrl;
        if ((!(Boolean) (urlGeneratedForParentEntity) || !(Boolean) (subUrlGeneratedForParentEntity)) && !(parentEntityName.equals(entity.getName()))) {
            generateSubURLs(parentEntity);
        }
        ArrayList<SecurityOperation> parentOperations = SecurityGen.ENTITY_OPERATIONS.get(parentEntityName);

        if (parentOperations == null) {
            return;
        }
        ArrayList<URL> parentGetURLs = new ArrayList<>();
        ArrayList<URL> parentGetListURLs = new ArrayList<>();
        ArrayList<URL> parentMetInfoURLs = new ArrayList<>();

        // Splits the parent's URLs into get, get_list and metainfo groups; only these three groups
        // are used as bases below.
        for (SecurityOperation parentOp : parentOperations) {
            if (parentOp.name.equalsIgnoreCase("get")) {
                parentGetURLs.addAll(parentOp.getURLs());
            } else if (parentOp.name.equalsIgnoreCase("get_list")) {
                parentGetListURLs.addAll(parentOp.getURLs());
            } else if ("_metainfo".equals(parentOp.internalName)) {
                parentMetInfoURLs.addAll(parentOp.getURLs());
            }
        }

        // Attachment entities, their descendants and attachment fields get upload URLs under each
        // parent get_list URL and download URLs under each parent get URL. The flags are checked
        // before the loops, so every URL in a loop is handled and a later call for the same
        // parent, or parent and field for downloads, skips the work.
        if (entity.getName().equals("attachment") || entity.isDescendantOf(Entity.getByName("attachment")) || relField.getFieldType().equals(FieldType.ATTACHMENT)) {
            if (!uploadsURLPresent) {
                for (URL parentURL : parentGetListURLs) {
                    addUploadURLs(parentURL, entity, relField);
                    SecurityGen.putInUtilMap(parentEntityName, "upload_urls_generated", Boolean.TRUE);
                }
            }
            if (!downloadURLPresent) {
                for (URL parentURL : parentGetURLs) {
                    addDownloadURLs(parentURL, entity, relField);
                    SecurityGen.putInUtilMap(parentEntityName, relField.getName() + "_download_urls_generated", Boolean.TRUE);
                }
            }
        }

        // SUMMARY entities are also nested under the parent's get_list URLs, using a copy with
        // includeIdsParam set so the parent's own URL is left unchanged.
        if (entity.getEntityType() == Entity.EntityType.SUMMARY) {
            for (URL parentURL : parentGetListURLs) {
                URL summaryParentURL = URL.getNewURL(parentURL);
                summaryParentURL.includeIdsParam = true;
                subURLHelper(summaryParentURL, operations,  entity, parentEntity, relField);
            }
        }

        for (URL parentURL : parentGetURLs) {
            subURLHelper(parentURL, operations,  entity, parentEntity, relField);
        }
        // Collects every operation whose internal name ends in _metainfo, which includes
        // allowed_values_metainfo, from the full list rather than the filtered one.
        ArrayList<SecurityOperation> metaInfoOperations = new ArrayList<>();

        for (SecurityOperation op : SecurityGen.ENTITY_OPERATIONS.get(entity.getName())) {
            if (op.internalName != null && op.internalName.endsWith("_metainfo")){
                metaInfoOperations.add(op);
            }
        }
        for (URL metaURL : parentMetInfoURLs) {
            URL newURL = URL.getNewURL(metaURL);
            // Cuts the parent metainfo path at its last '/', dropping the final segment, before
            // subURLHelper appends the field name.
            newURL.path = metaURL.path.substring(0, metaURL.path.lastIndexOf('/'));
            subURLHelper(newURL, metaInfoOperations,  entity, parentEntity, relField);
        }
    }

    /**
     * For each URL made for an operation, the path is the parent path plus "/" plus the field
     * name, then completed by URL.constructPath; a parent "parents/(\\d+)" with field notes first
     * gives "parents/(\\d+)/notes". Operations named uploads are skipped because the upload
     * helpers handle them.
     */
    private static void subURLHelper(URL parentURL, ArrayList<SecurityOperation> operations,Entity thisEntity,Entity parentEntity, Field relField) throws Exception {
        String relFieldName = relField.getName();
        for (SecurityOperation op : operations) {
            if (op.name.equals("uploads")) {
                continue;
            }
            ArrayList<URL> urls = URL.getURLsForOperation(op, thisEntity, parentURL);
            if (urls != null && !urls.isEmpty()) {
                for (URL url : urls) {
                    String thisPath = parentURL.getPath();
                    thisPath = thisPath + "/" + relFieldName;
                    url.setPath(thisPath);
                    thisPath = URL.constructPath(op, url);
                    url.setPath(thisPath);
                    String topLevelEntityName = thisEntity.getName();
                    String entityGroup = thisEntity.getGroup();
                    // A non-blank entity group becomes the top-level name; otherwise the parent's
                    // top-level name is taken when it differs from this entity's name.
                    if (entityGroup != null && !entityGroup.trim().isEmpty()) {
                        url.topLevelEntityName = entityGroup;
                    } else if (!parentURL.topLevelEntityName.equals(topLevelEntityName)) {
                        url.topLevelEntityName = parentURL.topLevelEntityName;
                    }

                    // Boolean.valueOf on a string is true only for "true", ignoring case, so a
                    // null internal value counts as published.
                    boolean isParentInternal = Boolean.valueOf(parentURL.getInternal());
                    // Metainfo URLs keep the internal flag they were generated with.
                    if (url.operationInternalName == null || !url.operationInternalName.endsWith("_metainfo")) {
                        // Forced internal when the field is internal, or the parent is internal
                        // and the field's sub-API is unpublished; an already-internal URL is
                        // otherwise recomputed with canPublishSubURL.
                        if((isParentInternal && !relField.isSubAPIPublished()) || relField.isInternal()) {
                            url.setInternal(Boolean.valueOf(true));
                        } else if(Boolean.valueOf(url.getInternal())){
                            String internal = String.valueOf(!canPublishSubURL(thisEntity, relField, parentURL));
                            url.setInternal(internal);
                        }
                    }

                    SecuritySettings.setUrlSettings(url);
                    op.addURL(url);
                }
            }
        }

    }

    /**
     * Uses the last entity operation named download as the source, then registers a copy of the
     * finished operation in ENTITY_OPERATIONS.
     */
    private static void addDownloadURLs(URL parentURL, Entity entity, Field relField) throws Exception {

        JSONObject operationJSON = null;
        for (Object json : entity.getOperations()) {
            if (((JSONObject) json).getString("name").equals("download")) {
                operationJSON = (JSONObject) json;
            }

        }
        SecurityOperation op = new SecurityOperation(operationJSON);
        op.bulk = false;
        op.withoutID = false;
        String path = parentURL.getPath();
        StringBuilder b = new StringBuilder(path);
        // Removes the last "/(\\d+)", whose Java string is 6 characters, so "parents/(\\d+)"
        // becomes "parents" before the field name is appended; the parent path must contain that
        // segment, since a -1 index makes replace throw.
        b.replace(path.lastIndexOf("/(\\d+)"), (path.lastIndexOf("/(\\d+)") + 6), "");
        path = b.toString();
        path = path + "/" + relField.getName();

        // Same top-level name rule as subURLHelper: a non-blank group wins, else the parent's name
        // when it differs.
        String topLevelEntityName = entity.getName();
        String entityGroup = entity.getGroup();
        if (entityGroup != null && !entityGroup.trim().isEmpty()) {
            topLevelEntityName = entityGroup;
        } else if (!parentURL.topLevelEntityName.equals(topLevelEntityName)) {
            topLevelEntityName = parentURL.topLevelEntityName;
        }

        ArrayList<URL> urls = URL.getURLsForOperation(op, entity, parentURL);

        if (urls != null && !urls.isEmpty()) {
            for (URL url : urls) {
                url.setPath(path);
                path = URL.constructPath(op, url);
                url.setPath(path);
                url.topLevelEntityName = topLevelEntityName;
                SecuritySettings.setUrlSettings(url);
                op.addURL(url);
            }
        }

        addOperationToEntityOperationMap(entity, op);
    }

    /**
     * Creates an uploads POST operation, copying only exclude_empty, content_type and
     * file_max_size from the field's security attributes. It gets three URLs: POST on the parent
     * get_list path, then POST and PUT on that path with "/(\\d+)" added before the upload
     * segment.
     */
    private static void addUploadURLs(URL parentURL, Entity entity, Field relField) throws Exception {
        SecurityOperation op = new SecurityOperation();
        String path = parentURL.getPath();
        String operationRegex = URL.constructOperationRegex("upload");
        path = path + "/" + operationRegex;
        op.name = "uploads";
        op.method = "post";
        JSONObject secAttr = (relField != null) ? relField.getSecurityAttr() : null;
        if (secAttr != null) {
            if (secAttr.has("exclude_empty")) {
                op.securityAttrs.put("exclude_empty", secAttr.get("exclude_empty"));
            }
            if (secAttr.has("content_type")) {
                op.securityAttrs.put("content_type", secAttr.get("content_type"));
            }
            if (secAttr.has("file_max_size")) {
                op.securityAttrs.put("file_max_size", secAttr.get("file_max_size"));
            }
        }


        // Computed once and applied to all three upload URLs.
        String internal = String.valueOf(!canPublishSubURL(entity, relField, parentURL));

        String topLevelEntityName = entity.getName();
        String entityGroup = entity.getGroup();
        if (entityGroup != null && !entityGroup.trim().isEmpty()) {
            topLevelEntityName = entityGroup;
        } else if (!parentURL.topLevelEntityName.equals(topLevelEntityName)) {
            topLevelEntityName = parentURL.topLevelEntityName;
        }

        // Uploads take a single description parameter of type String, up to 250 long.
        JSONObject param = new JSONObject();
        param.put("name", "description");
        param.put("type", "String");
        param.put("max-len", "250");
        JSONArray params = new JSONArray();
        params.put(param);

        op.params = params;

        /* POST Path */
        addUploadsURLHelper(op, entity, path, internal, topLevelEntityName);

        /* POST Path-With-ID */
        path = parentURL.getPath();
        path = path + "/(\\d+)/" + operationRegex;
        addUploadsURLHelper(op, entity, path, internal, topLevelEntityName);

        /* PUT Path-With-ID */
        op.method = "put";
        addUploadsURLHelper(op, entity, path, internal, topLevelEntityName);
        // Registered only after all three helper calls, so the stored copy holds every upload URL.
        addOperationToEntityOperationMap(entity, op);
    }


    /**
     * Appends a copy, not op itself, and creates the entity's list when absent; later changes to
     * op do not reach the map.
     */
    private static void addOperationToEntityOperationMap(Entity entity, SecurityOperation op) {
        String entityName = entity.getName();
        ArrayList<SecurityOperation> ops = SecurityGen.ENTITY_OPERATIONS.get(entityName);
        if (ops == null) {
            ops = new ArrayList<>();
        }

        SecurityOperation newOp = SecurityOperation.getNewOperation(op);
        ops.add(newOp);

        SecurityGen.ENTITY_OPERATIONS.put(entityName, ops);
    }

    /**
     * Overrides every URL generated for the operation with the given path, internal flag,
     * top-level name, user type all and cleared roles. Each call makes a new throttle under a
     * config named upload (duration 1m, threshold 10, lock period 5m), shared by all URLs from
     * that call.
     */
    private static void addUploadsURLHelper(SecurityOperation op, Entity entity,
                                            String path, String internal, String topLevelEntityName) throws Exception {
        ArrayList<URL> urls = URL.getURLsForOperation(op, entity, null);

        SecurityURL.Throttle throttle = new SecurityURL.Throttle();
        throttle.duration = "1m";
        throttle.threshold = "10";
        throttle.lockPeriod = "5m";

        ArrayList<SecurityURL.Throttle> throttles = new ArrayList<>(1);
        throttles.add(throttle);

        SecurityURL.ThrottleConfig throttleConfig = new SecurityURL.ThrottleConfig();
        throttleConfig.name = "upload";
        throttleConfig.throttleList = throttles;

        if (!urls.isEmpty()) {
            for (URL url : urls) {
                url.setPath(path);
                url.setInternal(internal);
                url.topLevelEntityName = topLevelEntityName;
                url.throttleConfig = throttleConfig;
                url.throttleList = throttles;
                url.userType = "all";
                url.setRoles(null);
                op.addURL(url);
            }
        }
    }

    /**
     * True when the entity is API-published, or when the parent URL's internal value is exactly
     * "false" and the field's sub-API is published. An unpublished entity under an internal parent
     * is never published.
     */
    private static boolean canPublishSubURL(Entity entity, Field relField, URL parentGetURL) {
        final Boolean isEntityPublished = entity.isAPIPublished();
        Boolean isParentURLPublished = "false".equals(parentGetURL.getInternal());
        Boolean isFieldPublished = relField.isSubAPIPublished();

        return isEntityPublished || (!isEntityPublished && isParentURLPublished && isFieldPublished);
    }

    /**
     * For SETTINGS entities, operations listed in DEFAULT_OPERATIONS get without_id true unless
     * they set it, get_list is dropped, and non-object entries are skipped. The put changes the
     * entity's own JSON objects in place. Other entity types return the entity's array as is.
     */
    private static JSONArray getDefinedOperations(Entity entity) {
        if (entity.getEntityType() == Entity.EntityType.SETTINGS) {
            JSONArray arrToRet = new JSONArray();
            JSONArray operationArr = entity.getOperations();
            if (operationArr != null) {
                for (int i = 0; i < operationArr.length(); i++) {
                    JSONObject op = operationArr.optJSONObject(i);
                    if (op != null) {
                        String opName = op.optString("name");
                        if (opName != null && DEFAULT_OPERATIONS.contains(opName) && !op.has("without_id")) {
                            op.put("without_id", true);
                        }
                        if (!opName.equals("get_list")) {
                            arrToRet.put(op);
                        }
                    }
                }
            }
            return arrToRet;
        } else {
            return entity.getOperations();
        }
    }

    /**
     * Adds nothing when metainfo URL generation is off; otherwise adds a metainfo operation with
     * no name prefix and an optional ID, carrying the given roles.
     */
    private static void includeMetaInfoOperationForEntity(List<SecurityOperation> targetOpList, Set<String> metaInfoRoles) {
        if (SecurityGen.generateMetaInfoURLs()) {
            List<String> roles = new ArrayList<>(metaInfoRoles);
            SecurityOperation op = getMetaInfoOperation(null, URL_PART.OPTIONAL);

            if (op != null) {
                op.roles = roles;
                targetOpList.add(op);
            }
        }
    }

    /**
     * Returns null when metainfo URLs are off. Otherwise the name is the source name with a
     * trailing "/" added only if missing, or empty with no source; "(a|b)(/(\\d+))?" becomes
     * "(a|b)(/(\\d+))?/". Callers may overwrite the _metainfo internal name.
     */
    private static SecurityOperation getMetaInfoOperation(SecurityOperation srcOperation, URL_PART id) {
        if (SecurityGen.generateMetaInfoURLs()) {
            SecurityOperation op = new SecurityOperation();
            StringBuilder opName = new StringBuilder();
            if (srcOperation != null) {
                opName.append(srcOperation.getName());
                if (!srcOperation.getName().endsWith("/")) {
                    opName.append("/");
                }
                op.urlToken = srcOperation.urlToken;
            }
            op.id = id;
            op.method = "get";
            op.name = opName.toString();
            op.metaInfo = URL_PART.REQUIRED;
            op.internalName = "_metainfo";
            op.isConvenienceOp = Boolean.TRUE;
            op.securityAttrs.put(PUBLISH_API, true);
            return op;
        }
        return null;
    }

    /**
     * Iterates the original list while removing from a copy, so the loop never modifies the list
     * it walks and the caller's list stays unchanged.
     */
    private static ArrayList<SecurityOperation> removeMetaInfoFromList(ArrayList<SecurityOperation> operationList) {
        ArrayList<SecurityOperation> clonedList = new ArrayList<>(operationList);
        for (SecurityOperation op : operationList) {
            if (op.internalName != null && op.internalName.endsWith("_metainfo")) {
                clonedList.remove(op);
            }
        }
        return clonedList;
    }

}
