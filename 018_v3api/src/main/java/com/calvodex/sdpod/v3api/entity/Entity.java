/*
 * Builds per-portal entity metadata from JSON definition files under a configuration directory,
 * and serves it through instance getters and static lookups. initialize runs its phases in a fixed
 * order: it reads every .json file into one name-to-definition map per portal, merges
 * "extends_all" definitions into their children, creates and registers each Entity in its portal's
 * EntityMetaDataHolder, and rejects inheritance cycles. It then builds fields (own, inherited,
 * then table lists and reference usage) and operations (own, then inherited), with each phase
 * finishing for every entity before the next begins. Dynamic entities created later go through the
 * same loadEntity, field and operation steps via initDynamicEntity and join a portal through
 * registerDynamicEntity. Listeners, the transformer, write-protect criteria and the bean class
 * name are created lazily on first use and then kept.
 */
package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.CriteriaBuilder;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.metadata.EntityTableRelation;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.NameResolver;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity's identity is its name plus its portal, used by equals and hashCode. loadEntity sets
 * most fields from the definition's keys, and the init passes set the rest, so getters give
 * complete values only after initialize (or initDynamicEntity) has finished.
 */
public class Entity implements EntityFieldConstants {

    private String name;
    private String path;
    /**
     * Extra paths from the "paths" key; initializeEntity registers each one in the holder's path
     * map alongside the main path.
     */
    private List<String> paths;
    private String handler;
    private String personalityName;
    private String listviewPersonalityName;

    private boolean sysLogEnabled;
    private String sysLogModule;
    
    /**
     * Fully qualified class names, built by prefixing the listener package to each "listeners"
     * entry; getListeners turns them into instances on first call.
     */
    private List<String> listenerClasses;
    private List<EntityListener> listeners;
    
    private String beanName;
    /**
     * Split from "cache_key" at its first dot; with no dot, or a dot in first position, only
     * cacheKey is set.
     */
    private String cacheSegment, cacheKey;
    
    /**
     * Resolved from combinedUniqueFieldNames in loadFieldMetaData, one getFieldByName lookup per
     * name, after inherited names have been merged in.
     */
    private List<Field> combinedUniqueFields;

    /**
     * When this stays null, getAttachmentModuleName answers with the entity name.
     */
    private String attachmentModuleName = null;
    
    private String transformerClass;
    /**
     * Created by getTransformer from transformerClass on first successful call, then reused.
     */
    private EntityTransformer transformer;

    private String licToCheck = null;

    private String entityGroup = null;

    /**
     * Read only when the definition has "history_table"; isHistoryNeeded tests historyTable alone.
     */
    private String historyField = null, historyDiffField = null, historyTable = null, historyDiffTable = null, historyFKCol = null;
    private boolean logSubEntityHistory = true;
    private boolean fieldNameInHistoryDiff;

    private boolean publishAPI = false, cacheable = false;

    /**
     * Keeps fields in insertion order: own fields first, then inherited ones. A duplicate name
     * replaces the map entry, while the fields list keeps both objects.
     */
    private Map<String, Field> fieldNameMap = new LinkedHashMap();

    private List<Field> fields = new ArrayList();
    private Set<String> combinedUniqueFieldNames;
    
    /**
     * Cached by getIdentifierField once an identifier field has been found.
     */
    private Field idField;

    /**
     * Unmodifiable lists of distinct table names, built by loadFieldMetaData from fieldNameMap
     * order.
     */
    private List<String> allTables, allTablesForGetOperation, allListViewTables;
    /**
     * Entities with a field whose refEntityName is this entity's name; addEntityUsage never adds a
     * dynamic entity here.
     */
    private List<Entity> entitiesThatUseMe;
    boolean isrelationEntity;
    private JSONArray writeProtectCrit = null;
    /**
     * Built from writeProtectCrit on the first getWriteProtectCriteria call.
     */
    private Criteria writeProtectCriteria = null;
    private List<WorkFlow> workFlows = null;
    
    /**
     * The definition's operations plus the variants loadEntity appends; inheritOperations can add
     * the parent's operation JSON objects to it.
     */
    protected JSONArray operations = null;
    protected List<Operation> operationList = null;
    /**
     * Maps url tokens ("_name") to operation names for getOperationName.
     */
    protected Map<String, String> urlTokenVsOperationNameMap = null;
    private String pluralName = null;
    protected String parentEntityName = null;
    private Entity parentEntity = null;
    /**
     * Flags that make inheritFields and inheritOperations do their work once per entity, even when
     * reached both directly and as a parent.
     */
    private boolean fieldsInherited = false;
    private boolean operationsInherited = false;
    private boolean etagEnabled;
    private JSONArray writeProtectRulesJSON = null;
    /**
     * Has exactly the keys "put" and "delete" when "write_protect_rules" has at least one entry;
     * null otherwise.
     */
    private Map<String, List<Rule>> writeProtectRules = null;
    private boolean doFieldsAuthorization = false;
    private static final Logger LOGGER = Logger.getLogger(Entity.class.getName());
    private String validatorClass = "DefaultEntityValidator";

    /**
     * Field name to the field's definition JSON, filled by addField(JSONObject); set back to null
     * after the field passes, except for templates.
     */
    private Map<String, JSONObject> fieldJsonMap = null;
    /**
     * Lets inheritOperations copy a parent's operation JSON together with its Operation.
     */
    protected Map<Operation, JSONObject> operationJSONMap = new HashMap();
    /**
     * Assigned right after construction by initializeEntity, or by initDynamicEntity; it is part
     * of equals and hashCode.
     */
    private String portal = null;
	private List<TupleProperty> tuplePropertyList = null;
    private List<Field> globalSearchFields;
    private boolean isDynamicEntity = false;
    boolean isTemplate = false;
    /**
     * Held only for templates and DEFAULT-type entities, as the comment in initializeEntity
     * explains; null for the other types.
     */
    JSONObject entityJson = null;
    
    private List<String> transientKeys = null;

    
    /**
     * The "fields" array, or an empty one; addfields consumes it, and it is set to null after the
     * field passes except for templates.
     */
    private JSONArray fieldJSONArray = null;
    private String displayKey;
    /**
     * True only for "extends_all". Both "extends" and "extends_all" give a parent whose fields are
     * inherited, but operations are inherited only when this is set.
     */
    private boolean extendAll = false;
    private EntityType entityType = EntityType.DEFAULT;
    private boolean canBeanExtendParent = true;
    protected String defaultSortField = null;
    /**
     * Entries from "error_codes"; getErrorCode looks here before its built-in fallbacks.
     */
    private Map<String, Integer> errorCodes = new HashMap<>();

    /**
     * Sets only these five values; initializeEntity fills in the portal, the type and the rest
     * afterwards.
     */
    public Entity(String name, String path, String handler, String personalityName, List<String> listenerClasses) {
        this.name = name;
        this.path = path;
        this.handler = handler;
        this.listenerClasses = listenerClasses;
        this.personalityName = personalityName;
    }

    /**
     * Cleared at the start of each initialization run and set again only after every phase
     * succeeds.
     */
    public static boolean isInitialized = false;
    private static long lastInitTime = 0L;
    /**
     * Set from "enable_beangen"; getBeanClassName generates class names only when it is true.
     */
    private static boolean isBeanGenerationEnabled = false;
    /**
     * Outside development builds this runs once, using a check-lock-check on isInitialized. In
     * development builds it rebuilds on every call unless the previous run finished less than 10
     * seconds earlier; for example, a call 4 s after completion returns without doing anything.
     */
    public static void initialize(String confDirStr, boolean developmentBuild, boolean fromGeneration) throws Exception {
        if (!developmentBuild && isInitialized) {
            return;
        }
        synchronized (Entity.class) {
            if (!developmentBuild && isInitialized) {
                return;
            }
            // The 10000 ms window is measured from lastInitTime, which is set only when a run
            // completes.
            if (developmentBuild && (System.currentTimeMillis() - lastInitTime) < 10000L) {
                LOGGER.info("===Not initializing entities#===");
                return;
            }
            // Readers of isInitialized() see false while the maps are rebuilt, and keep seeing
            // false if a phase throws.
            isInitialized = false;
            LOGGER.info("====Going to initialize entities===");

            // The subdirectory defaults to "entity_conf"; a non-empty
            // "api_conf.entity_conf_directory" replaces it.
            String entityConf = "entity_conf";
            APIFrameworkUtil.initConfiguration(confDirStr);
            JSONObject config = APIFrameworkUtil.getAPIConfiguration();
			JSONObject appProp = config.optJSONObject("api_conf");
            if(appProp != null) {
                if(appProp.has("entity_conf_directory")) {
                    entityConf = !appProp.optString("entity_conf_directory").isEmpty() ? appProp.optString("entity_conf_directory"):entityConf;
                }
                isBeanGenerationEnabled = appProp.optBoolean("enable_beangen");
            }
            File confDir = new File(confDirStr+File.separator +entityConf);
            
            // Every portal gets an empty map before reading starts, so loadEntityJSONs can put
            // into any allowed portal without a null check.
            List<String> portals = APIFrameworkUtil.getPortalTypes(config);
            EntityMetaDataHolder.init(portals);
            Map<String, Map<String, JSONObject>> portalVsEntityJSONMap = new HashMap();
            for(String portal : portals) {
            	portalVsEntityJSONMap.put(portal, new HashMap());
            }
            readFiles(confDir, portalVsEntityJSONMap);
            // Order matters here. The hierarchy is built from registered entities; inheritFields
            // needs every parent of the portal registered; initOperations runs after fields; the
            // locator and portal steps come last.
            initializeEntities(portalVsEntityJSONMap);
            buildEntityHierarchy();
            
            initFields();
            initOperations();
            EntityLocator.init();
            PortalInitializer.initialize(developmentBuild, fromGeneration);
            lastInitTime = System.currentTimeMillis();
            isInitialized = true;
        }
    }
    
    /**
     * Walks the directory tree depth-first. Files ending in ".json" are loaded, and any other file
     * is logged and skipped.
     */
    private static void readFiles(File file, Map<String, Map<String, JSONObject>> entityJSONMap) throws Exception {
        if (file != null) {
            if (file.isDirectory()) {
                for (File files : file.listFiles()) {
                    readFiles(files, entityJSONMap);
                }
            } else if (file.getName().endsWith(".json")) {
                LOGGER.log(Level.INFO, "Going to load entity file : {0}", file.getName());
                loadEntityJSONs(file, entityJSONMap);
                LOGGER.log(Level.INFO, "Loaded entity file : {0}", file.getName());
            } else {
                LOGGER.log(Level.INFO, "Dropping since unknown file format : {0}", file.getName());
            }
        }
    }
    
    /**
     * The same JSONObject instance is stored for every portal its scope allows, so changes made by
     * inheritProperties are seen in all of them. A second file with the same "entity_name"
     * replaces the first in that portal's map.
     */
    private static void loadEntityJSONs(File file, Map<String, Map<String, JSONObject>> portalVsEntityJSONMap) throws Exception {
        JSONObject entityJson = APIFrameworkUtil.getJSONObjectFromFile(file);
        Scope scope = Scope.getScopeObject(entityJson);
		List<String> allowedPortals = scope.getAllowedPortalsList();
		Set<String> portals = EntityMetaDataHolder.getPortalTypes();
		for(String portal : portals) {
			if(allowedPortals.contains(portal)){
				String name = entityJson.getString("entity_name");
				portalVsEntityJSONMap.get(portal).put(name, entityJson);
			}
		}
    }

	/**
	 * Merges inheritance into each definition just before creating its entity; parents that have
	 * not been merged yet are merged on the way by the recursion in inheritProperties.
	 */
	private static void initializeEntities(Map<String, Map<String, JSONObject>> portalVsEntityJSONMap) throws Exception {
		Set<String> portals = portalVsEntityJSONMap.keySet();
		for(String portal : portals){
			Map<String, JSONObject> entityJSONMap = portalVsEntityJSONMap.get(portal);
			for(Entry<String, JSONObject> entityJSONEntry : entityJSONMap.entrySet()){
				inheritProperties(entityJSONEntry.getValue(), entityJSONMap);
				JSONObject entityJSON = entityJSONEntry.getValue();
				EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
				initializeEntity(entityJSON, holder, portal);
			}
		}
	}
    
    /**
     * Merges the parent first, so keys reach the child through the whole chain. For example, if c
     * extends_all b and b extends_all a, then a is merged into b, b is marked, and the enlarged b
     * is merged into c. The "inherited" marker keeps any definition from being merged twice,
     * including across portals that share the object.
     */
    private static void inheritProperties(JSONObject entityJSON, Map<String, JSONObject> jsonMap){
        List<String> excludeKeyList = EXCLUDE_KEY_LIST;
        String inherited = "inherited";
        if(entityJSON.has("extends_all") && !entityJSON.has(inherited)){
            String parentEntityName = entityJSON.getString("extends_all");
            JSONObject parentEntityJSON = jsonMap.get(parentEntityName);
            inheritProperties(parentEntityJSON, jsonMap);
            // EXCLUDE_KEY_LIST is handed to inheritJSON so that keys such as the name, paths,
            // fields and operations stay the child's own.
            APIFrameworkUtil.inheritJSON(entityJSON, parentEntityJSON, excludeKeyList);
            entityJSON.put(inherited, true);
        }
    }

    /**
     * Validates the name, builds the instance for its EntityType, registers it by name, paths and
     * group, records table relations, and then hands the rest of the definition to loadEntity.
     */
    private static void initializeEntity(JSONObject entityJson, EntityMetaDataHolder holder, String portal) throws Exception {
        String name = entityJson.getString("entity_name");
        if (!NAMING_PATTERN.matcher(name).matches()) {
            throw new IllegalArgumentException("Incorrect Entity Name: " + name + ". Entity Name should only contain lower case, underscore and number. It should begin and end with lower case alphabet.");
        }
        String path = null;
        if (entityJson.has("path")) {
            path = entityJson.getString("path");
        }
        String handler = entityJson.getString("handler");
        String personalityName = null;
        if (entityJson.has("personality")) {
            personalityName = entityJson.getString("personality");
        }
        List<String> listenerClasses = null;
        if(entityJson.has("listeners")) {
            listenerClasses = new ArrayList();
            JSONArray listenersArr = entityJson.getJSONArray("listeners");
            int lisLen =  listenersArr.length();
            for(int i=0;i<lisLen;i++ ) {
                // Entries are short class names; for example, "AuditListener" becomes
                // com.calvodex.sdpod.v3api.listener.AuditListener.
                String className = "com.calvodex.sdpod.v3api.listener."+listenersArr.getString(i);
                listenerClasses.add(className);
            }
        }
        String type = entityJson.optString("type");
        // "is_template" wins over "type". Otherwise the type string is upper-cased into an
        // EntityType constant, an empty or missing type gives DEFAULT, and an unknown one makes
        // valueOf throw IllegalArgumentException.
        EntityType entityType = entityJson.optBoolean("is_template") ? EntityType.TEMPLATE : getEntityType(type);
		Entity entity = entityType.getEntityInstance(name, path, handler, personalityName, listenerClasses, entityJson);
		entity.portal = portal;
        entity.setEntityType(entityType);
        // Names must be unique within one portal; the same name may appear in other portals.
        if(holder.getEntityMap().containsKey(name)){
            throw new IllegalArgumentException("Duplicate entity defined:"+name);
        }
        holder.addToEntityNameMap(entity);
        if (path != null) {
            holder.addToEntityPathMap(path, entity);
        }
        if (entityJson.has("paths")) {
            JSONArray pathsArr = entityJson.getJSONArray("paths");
            entity.paths = new ArrayList();
            int pathsLen = pathsArr.length();
            for(int i=0;i<pathsLen;i++ ) {
                String pathStr = pathsArr.getString(i);
                entity.paths.add(pathStr);
                holder.addToEntityPathMap(pathStr, entity);
            }
        }
        if (entityJson.has("entity_group")) {
            // Group names are lower-cased before they are stored and registered.
            entity.entityGroup = entityJson.getString("entity_group").toLowerCase();
            holder.addEntityToGroup(entity.entityGroup, entity.name);
        }
        
        entity.isTemplate = entityJson.optBoolean("is_template");
        // Templates keep their JSON, which initDynamicEntity copies for each dynamic entity; so do the
        // default entities, whose definition a module row of theirs that is not dynamic takes (DynamicEntity).
        if(entity.isTemplate || entityType == EntityType.DEFAULT) {
            entity.entityJson = entityJson;
        }
        try {
            // Each table maps to a chain of "Table.column" steps, and every consecutive pair
            // becomes one Join from the earlier step to the later. For example,
            // ["A.x","B.y","C.z"] gives A.x→B.y and B.y→C.z, while a chain with fewer than 2 steps
            // gives an empty list.
            if (entityJson.has("relational_mapping")) {
                JSONObject relationalMappings =  entityJson.optJSONObject("relational_mapping");
                EntityTableRelation entityTableRelation = new EntityTableRelation(entity);
                for (String tableName : relationalMappings.keySet()) {
                    JSONArray relationArr = relationalMappings.getJSONArray(tableName);
                    if(!JSONObject.NULL.equals(relationArr)){
                        List<Join> relations = new ArrayList();
                        if(relationArr.length()>=2){
                            String previousTable = relationArr.getString(0);

                            for(int i=1;i<relationArr.length();i++){
                                String currentTable = relationArr.getString(i);
                                // Only the parts before and after the first dot are used as table
                                // and column.
                                String[] masterRelation = previousTable.split("\\.");
                                String[] slaveRelation = currentTable.split("\\.");
                                relations.add(new Join(masterRelation[0],slaveRelation[0],new String[]{masterRelation[1]},new String[]{slaveRelation[1]},1));
                                previousTable = currentTable;
                            }
                        }
                        entityTableRelation.setAvailableRelation(tableName,relations);
                    }
                }
                holder.setEntityTableRelations(entity, entityTableRelation);
            }
        }
        catch(java.lang.NoClassDefFoundError e) { }
        loadEntity(entity, entityJson);
    }
    
    /**
     * Copies the optional definition keys onto the entity. It is shared by initializeEntity and
     * both initDynamicEntity methods, so any key added here applies to every kind of entity.
     */
    private static void loadEntity(Entity entity, JSONObject entityJson) {
        if (entityJson.has("syslog_module")) {
            String sysLogModule = entityJson.getString("syslog_module");
            entity.sysLogEnabled = true;
            entity.sysLogModule = sysLogModule;
        }
        if (entityJson.has("bean")) {
            String beanName = entityJson.getString("bean").trim();
            entity.beanName = beanName;
        }
        if (entityJson.has("cache_key")) {
            String cacheName = entityJson.getString("cache_key");
            // For example, "seg.key" gives segment "seg" and key "key", and "a.b.c" gives "a" and
            // "b.c"; ".x" has its dot at index 0, so ".x" becomes the key with no segment.
            int indexOfDot = cacheName.indexOf('.');
            if (indexOfDot > 0) {
                entity.cacheSegment = cacheName.substring(0, indexOfDot);
                entity.cacheKey = cacheName.substring(indexOfDot + 1);
            } else {
                entity.cacheKey = cacheName;
            }
        }
        if (entityJson.has("attachment_module")) {
            entity.attachmentModuleName = entityJson.getString("attachment_module");
        }
        if(entityJson.has("workflow")){
            entity.workFlows = StaticWorkFlow.getWorkFlowsFromConfig(entityJson.optJSONArray("workflow"));
        }
        entity.fieldJSONArray = entityJson.optJSONArray("fields");
        // An empty array lets addFields loop without a null check when "fields" is missing.
        entity.fieldJSONArray = entity.fieldJSONArray == null ? new JSONArray() : entity.fieldJSONArray;
        if(entityJson.has("unique")){
            JSONArray arr = entityJson.getJSONArray("unique");
            int len = arr.length();
            entity.combinedUniqueFieldNames = new HashSet();
            for(int i=0;i<len;i++){
                String fName = arr.getString(i);
                entity.combinedUniqueFieldNames.add(fName);
            }
        }
        if(entityJson.has("error_codes")){
            JSONArray arr = entityJson.getJSONArray("error_codes");
            for(int i=0;i<arr.length();i++){
                JSONObject errorCodeObject = arr.getJSONObject(i);
                entity.errorCodes.put(errorCodeObject.getString("name"), errorCodeObject.getInt("error_code"));
            }
        }
        if (entityJson.has("write_protect_criteria")) {
            entity.writeProtectCrit = entityJson.getJSONArray("write_protect_criteria");
        }
        // Each rule goes into "put" or "delete" by its "operation" value, and into both when that
        // key is absent. A rule with any other operation value is parsed but stored nowhere. An
        // empty array leaves writeProtectRules null.
        if (entityJson.has("write_protect_rules")) {
            entity.writeProtectRulesJSON = entityJson.optJSONArray("write_protect_rules");
            int len = entity.writeProtectRulesJSON.length();
            if(len > 0){
                entity.writeProtectRules = new HashMap();
                entity.writeProtectRules.put("delete",new ArrayList());
                entity.writeProtectRules.put("put",new ArrayList());
            }
            for (int i = 0; i < len; i++) {
                JSONObject ruleJSON = (JSONObject) entity.writeProtectRulesJSON.get(i);
                Rule rule = RuleParser.getRule(ruleJSON);

                if (ruleJSON.has("operation")){
                    if (ruleJSON.get("operation").toString().equals("put")){
                        entity.writeProtectRules.get("put").add(rule);
                    }
                    else if (ruleJSON.get("operation").toString().equals("delete")){
                        entity.writeProtectRules.get("delete").add(rule);
                    }
                }
                else {
                    entity.writeProtectRules.get("put").add(rule);
                    entity.writeProtectRules.get("delete").add(rule);
                }
            }
        }
        if (entityJson.has("transformer")) {
            entity.transformerClass = entityJson.getString("transformer");
            // A name not starting with "com." is taken as a class in the transformer package.
            if (!entity.transformerClass.startsWith("com.")) {
               entity.transformerClass = "com.calvodex.sdpod.v3api.transformer." + entity.transformerClass;
            }
        } else {
            entity.transformerClass = "com.calvodex.sdpod.v3api.handler.EntityTransformer";
        }
        if(entityJson.has("listview_personality")){
            entity.listviewPersonalityName = entityJson.getString("listview_personality");
        }
        if(entityJson.has("history_table")){
            entity.historyTable = entityJson.getString("history_table");
            if(entityJson.has("history_field")){
                entity.historyField = entityJson.getString("history_field");
            }
            if(entityJson.has("history_diff_field")){
                entity.historyDiffField = entityJson.getString("history_diff_field");
            }
            if(entityJson.has("history_diff_table")){
                entity.historyDiffTable = entityJson.getString("history_diff_table");
            }
            if(entityJson.has("history_fkcolumn")){
                entity.historyFKCol = entityJson.getString("history_fkcolumn");
            }
            if(entityJson.has("log_subentity_history")){
                // Any string other than "true" (ignoring case) gives false.
                entity.logSubEntityHistory = Boolean.parseBoolean(entityJson.getString("log_subentity_history"));
            }
        }
        if(entityJson.has("fieldname_in_historydiff")){
            entity.fieldNameInHistoryDiff = entityJson.optBoolean("fieldname_in_historydiff");
        }
        if (entityJson.has("license_to_check")) {
            entity.licToCheck = entityJson.getString("license_to_check");
        }

        // The array is copied through a string round trip, so the variants appended below and the
        // url_token set later never change the definition JSON, which templates keep. A missing or
        // null "operations" gives an empty array.
        JSONArray operations = entityJson.isNull("operations") ? new JSONArray() : new JSONArray(entityJson.getJSONArray("operations").toString());

        // The loop reads length() on every pass, so appended copies are visited too, and neither
        // kind of copy produces another. For example, a bulk custom "approve" gets without_id
        // true, and a copy with without_id false and no "bulk" is appended. An "edit" without
        // without_id gets false, and a copy with true is appended; when that copy is reached it is
        // skipped.
        for (int i = 0; i < operations.length(); i++) {
            JSONObject operationJSON = operations.getJSONObject(i);
            String operationName = operationJSON.optString("name").toLowerCase();

            if (operationJSON.optBoolean("bulk") && !Operation.DEFAULT_OPERATIONS.contains(operationName)) {
                operationJSON.put("without_id", true);
                JSONObject json = new JSONObject(operationJSON.toString());
                json.remove("bulk");
                json.put("without_id", false);
                operations.put(json);
            }
            if (!operationJSON.optBoolean("without_id") && ("edit".equals(operationName) || "delete".equals(operationName))) {
                operationJSON.put("without_id", false);
                JSONObject json = new JSONObject(operationJSON.toString());
                json.put("without_id", true);
                operations.put(json);
            }
        }

        entity.operations = operations;
        if (entityJson.has("publish_api")) {
            entity.publishAPI = entityJson.optBoolean("publish_api");
        }
        if (entityJson.has("plural_name")) {
            entity.pluralName = entityJson.optString("plural_name");
        }
        if (entityJson.has("extends")) {
            entity.parentEntityName = entityJson.optString("extends");
        }
        // When both keys are present, "extends_all" wins as the parent and turns on operation
        // inheritance.
        if (entityJson.has("extends_all")) {
            entity.parentEntityName = entityJson.optString("extends_all");
            entity.extendAll = true;
        }
        if (entityJson.has("etag")) {
        	entity.etagEnabled = entityJson.optBoolean("etag");
        }
        if (entityJson.has("cacheable")) {
        	entity.cacheable = entityJson.optBoolean("cacheable");
        }
        if (entityJson.has("validator")) {
        	entity.validatorClass = entityJson.optString("validator");
        }
		if (entityJson.has("tuple_properties")) {
			Object tupleProperties = entityJson.get("tuple_properties");
			entity.tuplePropertyList = TupleProperty.parse(tupleProperties);
		}
		if (entityJson.has("transient_keys")) {
			JSONArray transientKeysArray = entityJson.optJSONArray("transient_keys");
			if(transientKeysArray != null && transientKeysArray.length() > 0){
                entity.transientKeys = new ArrayList();
                transientKeysArray.forEach(key->entity.transientKeys.add((String) key));
            }
		}
		if (entityJson.has("display_key")) {
			entity.displayKey = entityJson.getString("display_key");
		}
		if(entityJson.has("do_fields_authorization")){
		    entity.doFieldsAuthorization = entityJson.optBoolean("do_fields_authorization");
        }
		if(entityJson.has("can_bean_extend_parent")){
            entity.canBeanExtendParent = entityJson.getBoolean("can_bean_extend_parent");
        }
        if(entityJson.has("default_sort_field")){
            entity.defaultSortField = entityJson.getString("default_sort_field");
        }
        if(entityJson.has("default_sort_order")){
            // The value is upper-cased and then passed to valueOf, so an unknown order throws
            // IllegalArgumentException.
            entity.defaultSortOrder = com.calvodex.sdpod.v3api.SDPAPIConstants.SortOrder.valueOf(entityJson.getString("default_sort_order").toUpperCase());
        }
    }

    /**
     * Runs four separate passes over each portal's entities. All own fields are added first, so
     * every parent is complete before any child inherits from it; table lists and usages are
     * computed only after inheritance; the JSON is freed last, except for templates, which dynamic
     * entities are built from.
     */
    private static void initFields() {
    	Set<String> portalTypes = EntityMetaDataHolder.getPortalTypes();
    	for(String portal : portalTypes){
        	EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
    		Set<Entry<String, Entity>> entrySet = holder.getEntityMap().entrySet();
    		for (Entry<String, Entity> entry : entrySet) {
		                Entity entity = entry.getValue();
		                addfields(entity, portal);
		    }
		    for (Entry<String, Entity> entry : entrySet) {
		                Entity entity = entry.getValue();
		                inheritFields(entity, portal);
		    }
		    for (Entry<String, Entity> entry : entrySet) {
		                Entity entity = entry.getValue();
		                loadFieldMetaData(entity);
		    }
		    for (Entry<String, Entity> entry : entrySet) {
                if(!entry.getValue().isTemplate) {
                    entry.getValue().fieldJsonMap = null;
                    entry.getValue().fieldJSONArray = null;
                }
	        }
    	}
    }


     /**
      * Starts a fresh fieldJsonMap, because addField(JSONObject) writes into it.
      */
     private static void addfields(Entity entity, String portal) {
         JSONArray fieldJSONArr = entity.fieldJSONArray;
         entity.fieldJsonMap = new HashMap();
         entity.addFields(fieldJSONArr, portal);
     }
    
     private static void inheritFields(Entity entity, String portal) {
        entity.inheritFields(portal);
     }

    /**
     * For every field in fieldNameMap order it collects table names without repeats. allTables
     * takes a field's table unless the field is both standalone CRUD and a collection, and the GET
     * list also leaves out collections that refer to another entity. For example, a referencing
     * collection that is not standalone counts for allTables but not for GET.
     */
    private static void loadFieldMetaData(Entity entity) {
        List<String> allTables = new ArrayList();
        List<String> tablesForGetOperation = new ArrayList();
        List<String> listViewTables = new ArrayList();

        if(entity.combinedUniqueFieldNames != null) {
            entity.combinedUniqueFields = new ArrayList();
            for(String fieldName : entity.combinedUniqueFieldNames) {
                entity.combinedUniqueFields.add(entity.getFieldByName(fieldName));
            }
        }

        for (Field field : entity.fieldNameMap.values()) {
            if (field.getTableName() != null && (!field.isStandaloneCRUD() || !field.isCollection())) {
                if (!allTables.contains(field.getTableName())) {
                    allTables.add(field.getTableName());
                }
                if (field.getRefEntityName() == null || !field.isCollection()) {
                    if (!tablesForGetOperation.contains(field.getTableName())) {
                        tablesForGetOperation.add(field.getTableName());
                    }
                }
            }
            // Only fields that are both default in the list view and meant for the list view add
            // their table here.
            if(field.isDefaultFieldInListView() && field.isFieldForListView() && !listViewTables.contains(field.getTableName())) {
                listViewTables.add(field.getTableName());
            }
            // Reverse links are recorded on the referenced entity of the same portal; an unknown
            // reference name is ignored.
            if(field.getRefEntityName() != null){
                String refEntityName = field.getRefEntityName();
                Entity refEntity = (Entity)EntityMetaDataHolder.getHolderForPortal(entity.portal).getEntityMap().get(refEntityName);
                if(refEntity != null){
                    refEntity.addEntityUsage(entity);
                }
            }
        }

        entity.allTables = Collections.unmodifiableList(allTables);
        entity.allListViewTables = Collections.unmodifiableList(listViewTables);
        entity.allTablesForGetOperation = Collections.unmodifiableList(tablesForGetOperation);
    }

    /**
     * Builds every entity's own operations before any inheritance, because inheritOperations reads
     * the parent's operationList.
     */
    private static void initOperations() {
		Set<String> portalTypes = EntityMetaDataHolder.getPortalTypes();
		for (String portal : portalTypes) {
			EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
			Set<Entry<String, Entity>> entrySet = holder.getEntityMap().entrySet();
			for (Entry<String, Entity> entry : entrySet) {
				Entity entity = entry.getValue();
				entity.addOperations();
			}
			for (Entry<String, Entity> entry : entrySet) {
				Entity entity = entry.getValue();
				entity.inheritOperations(portal);
			}
		}
	}

    /**
     * Applies only to "extends_all" children and handles the parent first. It appends each parent
     * operation that the child's list does not already contain, together with its JSON, its url
     * token and its entry in the operations array; the parent's JSON object is shared, not copied.
     */
    private void inheritOperations(String portal){
        if(this.operationsInherited){
            return;
        }
        if(!this.extendAll) {
            this.operationsInherited = true;
            return;
        }
        EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
        Entity parentEntity = (Entity) holder.getEntityMap().get(parentEntityName);
        if(!parentEntity.operationsInherited){
            parentEntity.inheritOperations(portal);
        }

        List<Operation> parentOperations = parentEntity.getOperationList();
        for(Operation operation : parentOperations) {
            if(!this.operationList.contains(operation)){
                this.operationJSONMap.put(operation, parentEntity.operationJSONMap.get(operation));
                this.operations.put(parentEntity.operationJSONMap.get(operation));
                this.operationList.add(operation);
                this.urlTokenVsOperationNameMap.put(operation.getUrlToken(), operation.getName());
            }

        }
        this.operationsInherited = true;
    }

    /**
     * Rebuilds operationList and the token map from the operations array and records a url_token
     * on each operation JSON. The token is the name with a leading underscore added when it has
     * none; for example, "close" becomes "_close" and "_close" stays as it is.
     */
    protected void addOperations(){

        this.operationList = new ArrayList<Operation>();
        this.urlTokenVsOperationNameMap = new HashMap();

        for (int i = 0; i < this.operations.length(); i++) {
            JSONObject operationJSON = this.operations.getJSONObject(i);
            String operationName = operationJSON.optString("name").toLowerCase();
            String urlToken = operationName;
            if (!operationName.startsWith("_")) {
               urlToken = "_" + urlToken;
            }

            operationJSON.put("url_token", urlToken);
            // Unlike entity and field names, a badly formed operation name is only logged, and the
            // operation is still registered.
            if(!NAMING_PATTERN.matcher(operationName).matches()){
                LOGGER.severe("Incorrect Operation Name: " + operationName + " in entity "+ this.getName() + ". Operation Name should only contain lower case, underscore and number. It should begin and end with lower case alphabet.");
            }
            this.urlTokenVsOperationNameMap.put(urlToken, operationName);

            Operation operation = new Operation(operationJSON);
            this.operationList.add(operation);

            this.operationJSONMap.put(operation, operationJSON);
        }
    }

    /**
     * Works on a string copy of the template's JSON, so the template stays unchanged. For each
     * template field named in the fields map, only its constraints change: the new constraints are
     * merged with the template's through inheritJSON. That name is then removed from the caller's
     * map, and whatever remains is appended as new fields. The same field, metadata and operation
     * steps as initialize follow.
     */
    protected static void initDynamicEntity(Entity entity, Entity templateEntity, String pluralName, Map<String, JSONObject> fields) {
        JSONObject entityJSON = new JSONObject(templateEntity.getEntityJson().toString());
        JSONArray fieldsArray = entityJSON.optJSONArray("fields");
        if(fields != null) {
            for(int i=0;i<fieldsArray.length();i++) {
                JSONObject fieldJSON = fieldsArray.getJSONObject(i);
                String fieldName = fieldJSON.getString("name");
                if(fields.containsKey(fieldName)) {
                    JSONObject modifiedFieldJSON = fields.get(fieldName);
                    JSONObject constraintsJSON = fieldJSON.optJSONObject("constraints");
                    JSONObject newConstraintsJSON = modifiedFieldJSON.optJSONObject("constraints");
                    APIFrameworkUtil.inheritJSON(newConstraintsJSON, constraintsJSON, new ArrayList<>());
                    fieldJSON.put("constraints", newConstraintsJSON);
                    fields.remove(fieldName);
                }
            }
            for(JSONObject fieldJSON : fields.values()) {
                fieldsArray.put(fieldJSON);
            }
        }
        loadEntity(entity, entityJSON);
        // The portal is whatever APIFrameworkUtil reports as current, so this must run in that
        // portal's context.
        String portal = APIFrameworkUtil.getCurrentPortal();
        entity.portal = portal;
        addfields(entity, portal);
        inheritFields(entity, portal);
        loadFieldMetaData(entity);
        entity.addOperations();
        entity.inheritOperations(portal);
        // Set after loadEntity, so the given plural name replaces any "plural_name" taken from the
        // template.
        entity.setPluralName(pluralName);
        entity.isDynamicEntity = true;
        entity.fieldJSONArray = null;
        entity.fieldJsonMap = null;
    }
    
    /**
     * Builds a dynamic entity from its own definition (a module kept in the database), with the
     * steps initDynamicEntity takes for a template's copy.
     */
    protected static void initDynamicEntity(Entity entity, JSONObject entityJSON) {
        // Unlike the template variant, nothing is merged and the plural name comes only from the
        // definition's "plural_name".
        loadEntity(entity, entityJSON);
        String portal = APIFrameworkUtil.getCurrentPortal();
        entity.portal = portal;
        addfields(entity, portal);
        inheritFields(entity, portal);
        loadFieldMetaData(entity);
        entity.addOperations();
        entity.inheritOperations(portal);
        entity.isDynamicEntity = true;
        entity.fieldJSONArray = null;
        entity.fieldJsonMap = null;
    }

    /**
     * Registers a dynamic entity in its portal under its name, its path and its id, with the entities whose fields refer
     * to it by name (as loadFieldMetaData records them for the entities of the definitions).
     */
    protected static void registerDynamicEntity(Entity entity, Long id) {
        EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(entity.portal);
        if (holder != null) {
            // The usage pass of loadFieldMetaData ran before this entity existed, so every entity
            // of the portal is scanned here; addEntityUsage still leaves dynamic users out.
            for (Entity user : holder.getEntityMap().values()) {
                if (user.fieldNameMap != null && user.fieldNameMap.values().stream().anyMatch(field -> entity.getName().equals(field.getRefEntityName()))) {
                    entity.addEntityUsage(user);
                }
            }
            holder.addToEntityNameMap(entity);
            if (entity.getPath() != null) {
                holder.addToEntityPathMap(entity.getPath(), entity);
            }
            if (id != null) {
                holder.entityIdMap.put(id, entity);
            }
        }
    }

    /** Drops a dynamic entity from the names and paths of its portal. */
    public static void removeDynamicEntity(Entity entity) {
        EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(entity.portal);
        if (holder != null) {
            holder.removeEntity(entity);
        }
    }

    protected void setDisplayKey(String displayKey) {
        this.displayKey = displayKey;
    }

    /**
     * Records parent-to-children links per portal from both "extends" and "extends_all", then
     * checks them for cycles. A cycle throws SDPAPIException 4004, which aborts initialize with
     * isInitialized still false.
     */
    private static void buildEntityHierarchy() throws Exception{
        Set<String> portalTypes = EntityMetaDataHolder.getPortalTypes();
        for (String portal : portalTypes) {
            EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
            Set<Entry<String, Entity>> entrySet = holder.getEntityMap().entrySet();
            Map<String, List<String>> entityHierarchyMap = holder.getEntityHierarchyMap();
            for (Entry<String, Entity> entry : entrySet) {
                Entity entity = entry.getValue();
                String parentEntityName = entity.getParentEntityName();
                if(parentEntityName != null && !parentEntityName.trim().equals("")) {
                    addToEntityHierarchy(parentEntityName, entity.getName(), entityHierarchyMap);
                }
            }
            checkForCycle(entityHierarchyMap);
        }
    }

    /**
     * Depth-first search with a visited set and a recursion stack. Every parent and child name is
     * first set to false in both maps, so the lookups in hasCycle find a value for every child.
     */
    private static void checkForCycle(Map<String, List<String>> entityHierarchyMap) throws Exception{
        HashMap<String, Boolean> visited = new HashMap();
        HashMap<String, Boolean> recStack = new HashMap();
        
        if (entityHierarchyMap == null || entityHierarchyMap.isEmpty()) {
            return;
        }
        
        Set<Entry<String, List<String>>> entrySet = entityHierarchyMap.entrySet();
        for (Entry<String, List<String>> entry : entrySet) {
            visited.put(entry.getKey(), false);
            recStack.put(entry.getKey(), false);
            List<String> values = entry.getValue();
            for (String value : values) {
                visited.put(value, false);
                recStack.put(value, false);
            }
        }
        for (Entry<String, List<String>> entry : entrySet) {
            if (hasCycle(entry.getKey(), visited, recStack, entityHierarchyMap)) {
                entityHierarchyMap = null;
                LOGGER.severe("Detected cycle in entity inheritance. Entity initialization terminated. API may not work");
                throw new SDPAPIException(4004);
            }
        }
    }

    private static void addToEntityHierarchy(String parent, String child, Map<String, List<String>> entityHierarchyMap) {
        List<String> childEntities = entityHierarchyMap.get(parent);
        if(childEntities != null) {
            childEntities.add(child);
        }
        else {
            childEntities = new ArrayList();
            childEntities.add(child);
            entityHierarchyMap.put(parent, childEntities);
        }
    }

    /**
     * Returns true when a child is still on the recursion stack. For example, with a extending b
     * and b extending a, the map is {b:[a], a:[b]}: hasCycle(b) marks b, recurses into a and marks
     * it, then finds b already visited and still on the stack.
     */
    private static boolean hasCycle(String entity, HashMap<String, Boolean> visited, HashMap<String, Boolean> recStack, Map<String, List<String>> entityHierarchyMap) {
        if (visited.get(entity)!=null && visited.get(entity)){
            recStack.put(entity, false);
            return false;
        }
        visited.put(entity, true);
        recStack.put(entity, true);
        // A name with no children is taken off the stack at once and cannot close a cycle.
        if(!entityHierarchyMap.containsKey(entity)) {
            recStack.put(entity, false);
            return false;
        }
        for (String childEntity : entityHierarchyMap.get(entity)) {

            if (!visited.get(childEntity) && hasCycle(childEntity, visited, recStack, entityHierarchyMap)) {
                return true;
            } else if (recStack.get(childEntity)!=null && recStack.get(childEntity)) {
                return true;
            }
        }
        recStack.put(entity, false);
        return false;
    }

    /**
     * A badly formed name throws. A duplicate is logged, replaces the map entry and is appended to
     * the list again. Global search fields are also collected into a list created on first need.
     */
    private void addField(Field field) {
        if(!NAMING_PATTERN.matcher(field.getName()).matches()){
            throw new IllegalArgumentException("Incorrect Field Name: " + field.getName() + " present in entity: " + this.name + ". Field Name should only contain lower case, underscore and number. It should begin and end with lower case alphabet.");
        }
        if (fieldNameMap.containsKey(field.getName())) {
            LOGGER.log(Level.SEVERE, "Duplicate field:{0} in entity:{1}", new Object[]{field.getName(), field.getEntity().getName()});
        }
        fieldNameMap.put(field.getName(), field);
        fields.add(field);
        if(field.isGlobalSearchField()) {
        	if(globalSearchFields == null) {
        		globalSearchFields = new ArrayList();
        	}
        	globalSearchFields.add(field);
        }
    }

    /**
     * Unlike addField(Field), this skips name validation and does not collect global search
     * fields.
     */
    private void addFields(List<Field> fields) {
        if (fieldNameMap == null) {
            fieldNameMap = new LinkedHashMap();
        }
        if (this.fields == null) {
            this.fields = new ArrayList();
        }
        for(Field field : fields){
            if (fieldNameMap.containsKey(field.getName())) {
            LOGGER.log(Level.SEVERE, "Duplicate field:{0} in entity:{1}", new Object[]{field.getName(), field.getEntity().getName()});
            }
            fieldNameMap.put(field.getName(), field);
            this.fields.add(field);
        }
    }
    
    private void addField(JSONObject fieldJSON) {
        Field field = new Field(this, fieldJSON);
        fieldJsonMap.put(field.getName(), fieldJSON);
        addField(field);
    }
    /**
     * Adds only the fields whose scope allows the given portal; a field outside that scope is left
     * out for this portal only.
     */
    private void addFields(JSONArray fieldJSONArr, String portal) {
        int len = fieldJSONArr.length();
        for (int i = 0; i < len; i++) {
            JSONObject fieldObj = fieldJSONArr.getJSONObject(i);
            Scope scope = Scope.getScopeObject(fieldObj);
                EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
                holder.getEntityMap();
                List<String> allowedPortals = scope.getAllowedPortalsList();
                if(allowedPortals.contains(portal)) {
                        addField(fieldObj);
                }
        }
    }
    
    /**
     * The parent is looked up in the same portal, or through ApiInterfaceUtil for a dynamic
     * entity, and its own inheritance is finished first. Each parent field is rebuilt as a new
     * Field owned by this entity. For example, if the parent has id (identifier), name and status,
     * and the child defines id and status, the child gains only name.
     */
    private void inheritFields(String portal) {
        if(this.fieldsInherited){
            return;
        }
        if(this.parentEntityName == null || this.parentEntityName.trim().isEmpty()){
            this.fieldsInherited = true;
            return;
        }
        // Taken before inheriting, so it sees only the child's own identifier. When there is none,
        // the parent's identifier field is inherited.
        Field idField = getIdentifierField();
        EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
        Entity parentEntity = (Entity)holder.getEntityMap().get(this.parentEntityName);
        if(parentEntity == null && isDynamicEntity()) {
            parentEntity = ApiInterfaceUtil.getApiInterfaceImpl().getEntityByName(parentEntityName);
        }
        this.parentEntity = parentEntity;
        if(!parentEntity.fieldsInherited){
            parentEntity.inheritFields(portal);
        }
        Map<String,Field> parentFields = parentEntity.fieldNameMap;
        for(Field parentField : parentFields.values()){
            JSONObject fieldJSON = getFieldJSON(parentEntity, parentField, portal);
            Field newField = new Field(this, fieldJSON);
            if(idField != null && newField.isIdentifier()){
                continue;
            }
            else if(fieldNameMap.containsKey(newField.getName())){
                continue;
            }
            this.addField(newField);
        }
        // Combined unique names are merged as a union, so the child keeps its own names and gains
        // the parent's.
        Set<String> parentCombinedUniqueFieldNames = parentEntity.combinedUniqueFieldNames;
        if(parentCombinedUniqueFieldNames != null && !parentCombinedUniqueFieldNames.isEmpty()){
            if(this.combinedUniqueFieldNames == null){
                this.combinedUniqueFieldNames = new HashSet();
            }
            for(String parentFieldName: parentCombinedUniqueFieldNames){
                this.combinedUniqueFieldNames.add(parentFieldName);
            }
        }
        this.fieldsInherited = true;
    }

    /**
     * When a field carries no JSON of its own, this climbs the parent chain of entity by name in
     * the portal until it finds one.
     */
    private static JSONObject getFieldJSON(Entity entity, Field field, String portal){
        JSONObject fieldJSON = field.getFieldJSON();
        if(fieldJSON == null) {
            EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
            entity = (Entity)holder.getEntityMap().get(entity.parentEntityName);
            fieldJSON = getFieldJSON(entity,field, portal);
        }
        return fieldJSON;
    }

    /**
     * Duplicates and dynamic entities are never added.
     */
    private void addEntityUsage(Entity entity) {
        if(entitiesThatUseMe == null) {
            entitiesThatUseMe = new ArrayList<Entity>();
        }
        if(!entitiesThatUseMe.contains(entity) && !entity.isDynamicEntity()) {
            entitiesThatUseMe.add(entity);
        }
    }
    
    public void init(JSONObject entityObject) {

    }

    /**
     * Looks in the metadata holder first and falls back to the ApiInterfaceUtil implementation
     * when the holder has no such name.
     */
    public static Entity getByName(String name) {
        Entity entity = EntityMetaDataHolder.getEntityByName(name);
        if(entity == null) {
            entity = ApiInterfaceUtil.getApiInterfaceImpl().getEntityByName(name);
        }
        return entity;
    }

    public static Entity getByPath(String path) {
        Entity entity = EntityMetaDataHolder.getEntityByPath(path);
        if(entity == null) {
            entity = ApiInterfaceUtil.getApiInterfaceImpl().getEntityByPath(path);
        }
        return entity;
    }

    public String getAttachmentModuleName(){
        if(attachmentModuleName == null){
            return getName();
        }
        else{
            return attachmentModuleName;
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Without "plural_name", a path starting with "/" gives the path minus its slash (for example
     * "/requests" gives "requests"); otherwise the entity name is used.
     */
    public String getPluralName() {
        if(pluralName != null) {
            return pluralName;
        }
        else {
            if(path != null && path.startsWith("/")){
                return path.substring(1);
            }
            return name;
        }
    }
    
    public List<WorkFlow> getWorkFlows() {
        return this.workFlows;
    }

    public String getPath() {
        return path;
    }

    public String getHandler() {
        return handler;
    }

    public String getPersonalityName() {
        return personalityName;
    }

    /**
     * Falls back to the personality used for single records.
     */
    public String getListviewPersonalityName() {
        return listviewPersonalityName != null ? listviewPersonalityName : personalityName ;
    }
    
    public boolean isSysLogEnabled() {
        return sysLogEnabled;
    }

    public String getSysLogModule() {
        return sysLogModule;
    }
    
    public String getBeanName() {
        return beanName;
    }
    
    public APIHandler getHandlerInstance() throws SDPAPIException {
        return EntityLocator.getEntityHandler(this);
    }
    private String beanClassName = null;
    /**
     * Cached once computed. A bean name not starting with "com" is placed in the bean package.
     * Without a bean name, a class in the entitybean package is derived only when bean generation
     * is enabled, from the template's name for dynamic entities. Otherwise null is returned and
     * worked out again on each call.
     */
    public String getBeanClassName() {
        if(beanClassName == null) {
            String bName = getBeanName();
            if(bName == null) {
                if(isBeanGenerationEnabled) {
                    bName = isDynamicEntity() ?  ((DynamicEntity)this).getTemplateEntity().getName() :  getName();
                    beanClassName = "com.calvodex.sdpod.v3api.entitybean."+NameResolver.toCamelCase(bName);
                }
            }
            else if(!bName.startsWith("com")) {
                beanClassName = "com.calvodex.sdpod.v3api.bean."+bName;
            }
            else {
                beanClassName = bName;
            }
        }
        return beanClassName;
    }
    
    public String getHistoryField() {
        return historyField;
    }
    
    public String getHistoryDiffField() {
        return historyDiffField;
    }

    public String getHistoryTable() {
        return historyTable;
    }
    
    public String getHistoryDiffTable() {
        return historyDiffTable;
    }

    public String getHistoryFKCol() {
        return historyFKCol;
    }
    
    public boolean isSubEntityHistoryNeeded() {
        return logSubEntityHistory;
    }

    public String getCacheSegment() {
        return cacheSegment;
    }
    
    public String getCacheKey() {
        return cacheKey;
    }
    
    public boolean isAPIPublished() {
        return publishAPI;
    }
    
    public String getGroup() {
        return entityGroup;
    }
    
    public static Map<String, Entity> getEntityMap() {
        return EntityMetaDataHolder.getEntityNameMap();
    }

    /**
     * The entity's module id; null here, the entities that are modules (SDModule) have one.
     */
    public Long getId() {
        return null;
    }

    /**
     * The entity whose module id is the given one; null when there is none.
     */
    public static Entity getById(Long id) {
        if (id != null) {
            // Scans every entity in the map, so the cost grows with the number of entities, and
            // the first match wins.
            for (Entity entity : getEntityMap().values()) {
                if (id.equals(entity.getId())) {
                    return entity;
                }
            }
        }
        return null;
    }
    
    public static Map<String, List<String>> getEntityGroupMap() {
        return EntityMetaDataHolder.getEntityGroupMap();
    }
    
    /**
     * Creates the listeners once under a lock, with a check-lock-check. The list is published only
     * after every class has been loaded and instantiated through its no-argument constructor, so a
     * failure leaves listeners null and the next call tries again.
     */
    public List<EntityListener> getListeners() throws Exception{
        if(listenerClasses == null) {
            return null;
        }
        if(listeners == null) {
            synchronized(this) {
                if(listeners == null) {
                    List<EntityListener> tempListeners = new ArrayList();
                    for(String className:listenerClasses) {
                        LOGGER.log(Level.INFO, "Going to initialize Listener {0} for Entity : {1}", new Object[]{className, name});
                        Class listenerClass = Class.forName(className);
                        tempListeners.add((EntityListener)listenerClass.newInstance());
                    }
                    listeners = tempListeners;
                }
            }
            
        }
        return listeners;
    }

    public static EntityBeanObject getBeanObject(String entityName, JSONObject inputData) throws Exception {
        Entity entity = Entity.getByName(entityName);
        return EntityBeanObject.getNewBeanObject(entity, inputData);
    }

    /**
     * A null input gives null rather than an empty bean.
     */
    public EntityBeanObject getBeanObject(JSONObject inputData) throws Exception {
        if(inputData == null) {
            return null;
        }
        return EntityBeanObject.getNewBeanObject(this, inputData);
    }

    public EntityBeanObject getNewBeanObject() throws Exception {
        return EntityBeanObject.getNewBeanObject(this);
    }

    public List<Field> getCombinedUniqueFields() {
        return combinedUniqueFields;
    }

    @Override
    public String toString() {
    	// For example, a "request" entity in portal "p1" prints as "p1.request".
    	return portal + "." + name;
    }

    /**
     * Matches equals: both use only name and portal, so the same name in two portals gives two
     * distinct entities.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((portal == null) ? 0 : portal.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a SettingsEntity never equals a plain Entity, even with the
        // same name and portal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Entity other = (Entity) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (portal == null) {
            if (other.portal != null) {
                return false;
            }
        } else if (!portal.equals(other.portal)) {
            return false;
        }
        return true;
    }

    /**
     * Built once through CriteriaBuilder and then reused; null when the definition has no
     * "write_protect_criteria".
     */
    public Criteria getWriteProtectCriteria() throws Exception {
        if (writeProtectCrit != null && writeProtectCriteria == null) {
            writeProtectCriteria = CriteriaBuilder.getInstance().getCriteria(writeProtectCrit, this);
        }
        return writeProtectCriteria;
    }
    
    public JSONArray getWriteProjectCriteriaAsJSONArray() {
    	return writeProtectCrit;
    }
    
    /**
     * The keys are "put" and "delete"; any other operation, or an entity without rules, gives
     * null.
     */
    public List<Rule> getWriteProtectRules(String operation){
        if(writeProtectRules == null){
            return null;
        }
        return writeProtectRules.get(operation);
    }
    
    public boolean isHistoryNeeded() {
        return this.historyTable != null;
    }
    
    public List<String> getAllTablesForListView(){
    	return allListViewTables;
    }

    public List<String> getAllTables() {
    	return allTables;
    }
    
    public List<String> getAllTablesForGetOperation() {
        return allTablesForGetOperation;
    }
    
    /**
     * Instantiates the class through its constructor that takes an Entity. Any failure is logged
     * and rethrown as SDPAPIException 4004, and since nothing is cached on failure, a later call
     * tries again.
     */
    public EntityTransformer getTransformer() throws Exception {
        if (transformer != null) {
            return transformer;
        }
        try {
            Class handler = Class.forName(transformerClass);
            Constructor constructor = handler.getConstructor(new Class[]{Entity.class});
            transformer = (EntityTransformer) constructor.newInstance(this);
            return transformer;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4004);
        }
    }

    public List<Entity> getEntitiesThatUseMe() {
        return entitiesThatUseMe;
    }

    public boolean isFieldNameInHistoryDiff() {
        return fieldNameInHistoryDiff;
    }

    @Deprecated
    public JSONArray getOperations() {
        // Includes the without_id variants loadEntity generated and any operations inherited from
        // an "extends_all" parent.
        return operations;
    }

    public List<Operation> getOperationList() {
        return operationList;
    }
    
    public boolean isRelationEntity() {
        return isrelationEntity;
    }
    
    public String getLicenseToCheck() {
        return licToCheck;
    }
    
    public boolean etagEnabled() {
    	return etagEnabled;
    }
    
    public List<String> getPaths() {
		  return paths;
	 }
    
    public boolean isCacheable() {
    	return cacheable;
    }
    
    /** The keys of an entity definition that a child never takes from the definition it extends. */
    public static final List<String> EXCLUDE_KEY_LIST = Arrays.asList("entity_name", "path", "paths", "fields", "operations", "publish_api", "portals", "relational_mapping");

    public static boolean isInitialized() {
        return isInitialized;
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    public String getPortal() {
        return portal;
    }

    public String getParentEntityName() {
        return this.parentEntityName;
    }
    
    /**
     * Returns the first identifier in field order and caches it. When none is found nothing is
     * cached, so later calls scan again.
     */
    public Field getIdentifierField() {
    	if(idField == null){
        	List<Field> fields =  getFields();
			if(fields == null) {
				return null;
			}
        	for(Field field : fields){
        		if(field.isIdentifier()){
        			idField = field;
					break;
				}
			}
		}
		return idField;
    }

	@Deprecated
    public List<Field> getFields() {
        return fields;
    }

    @Deprecated
    public Map<String, Field> getFieldMap() {
        return fieldNameMap;
    }

    public Field getFieldByName(String fieldName) {
        if (fieldNameMap == null) {
            return null;
        }
        return fieldNameMap.get(fieldName);
    }
    
    public String getEntityGroup() {
      return entityGroup;
    }

  

    public String getValidatorClass(){
        return validatorClass;
    }

    public List<Field> getGlobalSearchFields() {
    	return globalSearchFields;
    }

    public JSONObject getEntityJson(){
        return entityJson;
    }
    public List<TupleProperty> getTuplePropertyList() {
		return tuplePropertyList;
    }

	/**
	 * Looks in the entity's own tokens first, then the default-operation map, and otherwise
	 * returns the token unchanged. For example, "_close" gives "close" when the entity defines
	 * close.
	 */
	public String getOperationName(String urlToken) {
	    if(urlTokenVsOperationNameMap.containsKey(urlToken)){
	            return urlTokenVsOperationNameMap.get(urlToken);
        }
	    if(Operation.DEFAULT_OPERATIONS_NAME_MAP.containsKey(urlToken)){
	        return  Operation.DEFAULT_OPERATIONS_NAME_MAP.get(urlToken);
        }
	    return urlToken;
    }

    public String getDisplayKey(){
	    return this.displayKey;
    }

    /**
     * The display key is resolved to a localized message through the ApiInterfaceUtil
     * implementation.
     */
    public String getDisplayValue(){
        if(displayKey != null)
        {
            return ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(displayKey);
        }
        return null;
    }

    public boolean doFieldsAuthorization(){
	    return this.doFieldsAuthorization;
    }

    private void setPluralName(String pluralName) {
        this.pluralName = pluralName;
    }

    public boolean isDynamicEntity(){
        return this.isDynamicEntity;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    private void setEntityType(EntityType type) {
       entityType = type;
    }

    /**
     * Used only when "is_template" is false; the upper-cased type must name a constant.
     */
    private static EntityType getEntityType(String type) {
        if(type == null || type.isEmpty()){
            return EntityType.DEFAULT;
        }
        return EntityType.valueOf(type.toUpperCase());
    }

    public List<String> getTransientKeys() {
        return transientKeys;
    }

    public boolean isTemplate() {
        return isTemplate;
    }
    
    /**
     * Follows the parentEntity links set by inheritFields; an entity is not its own descendant.
     */
    public boolean isDescendantOf(Entity entity){
        if(this.parentEntity != null){
            if(entity.equals(this.parentEntity)){
                return true;
            }
            else{
                return this.parentEntity.isDescendantOf(entity);
            }
        }
        return false;
    }

    public boolean canBeanExtendParent() {
       return this.canBeanExtendParent;
    }

    /**
     * Returns null when no "default_sort_field" is set or when the name matches no field.
     */
    public Field getDefaultSortField() {
        return getFieldByName(defaultSortField);
    }

    /**
     * Values from "error_codes" come first, then the fallbacks 4008 for "unique" and 4018 for
     * "tuple_properties"; any other name gives null.
     */
    public Integer getErrorCode(String name) {
        if(errorCodes.containsKey(name)){
            return errorCodes.get(name);
        }
        if(name.equals("unique")){
            return 4008;
        }
        if(name.equals("tuple_properties")){
            return 4018;
        }
        return null;
    }

    /**
     * Picks the class initializeEntity creates: SETTINGS, RELATIONSHIP and TEMPLATE override
     * getEntityInstance, while DEFAULT and SUMMARY build a plain Entity. TEMPLATE passes on only
     * the name, handler and listeners. The display name is "Settings" for SETTINGS and the
     * lower-cased constant name for the others.
     */
    public static enum EntityType {
        DEFAULT, SETTINGS("Settings") {
            @Override
            Entity getEntityInstance(String name, String path, String handler, String personalityName, List<String> listenerClasses, JSONObject entityJson) {
                return new SettingsEntity(name, path, handler, personalityName, listenerClasses, entityJson);
            }
        }, RELATIONSHIP {
            @Override
            Entity getEntityInstance(String name, String path, String handler, String personalityName, List<String> listenerClasses, JSONObject entityJson) throws Exception {
                return new ManyToManyRelationship(name, path, handler, personalityName, listenerClasses, entityJson);
            }
        }, SUMMARY, TEMPLATE {
            @Override
            Entity getEntityInstance(String name, String path, String handler, String personalityName, List<String> listenerClasses, JSONObject entityJson) throws Exception {
                return new TemplateEntity(name, handler, listenerClasses);
            }
        };

        private String displayName;
        EntityType(String displayName) {
            this.displayName =  displayName;
        }

        EntityType() {
            displayName = this.name().toLowerCase();
        }

        Entity getEntityInstance(String name, String path, String handler, String personalityName, List<String> listenerClasses, JSONObject entityJson) throws Exception {
            return new Entity(name, path, handler, personalityName, listenerClasses);
        };

        public String getDisplayName() {
            return this.displayName;
        }
    }

    /** The order of the default sort field that the definition sets ("default_sort_order": asc or desc). */
    protected com.calvodex.sdpod.v3api.SDPAPIConstants.SortOrder defaultSortOrder = null;

    /** Null when the definition sets no default sort order. */
    public com.calvodex.sdpod.v3api.SDPAPIConstants.SortOrder getDefaultSortOrder() {
        return defaultSortOrder;
    }
}
