/*
 * Loads entity definitions from JSON files under an entity_conf directory into static maps keyed
 * by name, path, group and parent, and holds each entity's settings, fields and cached helpers.
 * initialize reads each .json file and builds one Entity, SettingsEntity or ManyToManyRelationship
 * per file. It then links parents to children, rejects inheritance cycles, creates fields, copies
 * inherited fields and computes table lists, in that order, before calling EntityLocator.init.
 * addDynamicEntity, deleteDynamicEntity, addField, deleteField and updateField later edit the same
 * static maps at runtime and push field changes down to child entities. Listeners, the transformer
 * and write-protect criteria are built on first use and cached on the instance.
 */
package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.CriteriaBuilder;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One configured API entity. equals and hashCode use only the name, so two instances with the same
 * entity_name are equal even when their other settings differ.
 */
public class Entity implements EntityFieldConstants
{
    private String name;
    private String path;
    /**
     * Extra URL paths from the "paths" array; each one is also mapped to this entity in
     * entityPathMap, next to the single path.
     */
    private List<String> paths;
    private String handler;
    private String personalityName;
    private String listviewPersonalityName;
    private boolean sysLogEnabled;
    private String sysLogModule;
    private List<String> listenerClasses;
    private List<EntityListener> listeners;
    private String beanName;
    /**
     * cacheSegment and cacheKey come from cache_key split at its first dot: "a.b.c" gives segment
     * "a" and key "b.c". With no dot, or a dot at index 0, the whole string becomes the key and
     * the segment stays null.
     */
    private String cacheSegment;
    private String cacheKey;
    /**
     * Field objects resolved from combinedUniqueFieldNames, rebuilt in addFields and
     * inheritFields. An entry is null when a listed name matches no field of this entity.
     */
    private List<Field> combinedUniqueFields;

    private String attachmentModuleName=null;
    private String transformerClass;
    private EntityTransformer transformer;
    private String licToCheck=null;

    private String entityGroup=null;
    private String historyTable=null;
    private String historyDiffTable=null;
    private String historyFKCol=null;
    /**
     * Defaults to true and is only overridden when history_table is also configured.
     */
    private boolean logSubEntityHistory = true;
    private boolean fieldNameInHistoryDiff;
    private boolean publishAPI = false;
    private boolean cacheable = false;
    /**
     * LinkedHashMap keeps insertion order: the entity's own fields come first, then fields copied
     * from the parent.
     */
    private Map<String,Field> fieldNameMap;
    private List<Field> fields;
    /**
     * Raw field definitions kept from loading until initFields or addDynamicEntity turns them into
     * Field objects.
     */
    private JSONArray fieldJSON;
    private Set<String> combinedUniqueFieldNames;
    private Field idField;
    /**
     * Filled by setTablesList from fields that have a table and are not standalone CRUD; each
     * table name appears once.
     */
    private List<String> allTables; //It will have the tables used for criteria from the field criteria and the fact table
    /**
     * Tables of fields flagged for list view, each name once; a list-view field with no table adds
     * a null entry.
     */
    private List<String> allListViewTables;
    /**
     * Entities that have a field referring to this one. setTablesList adds the referring entity
     * once per such field, so the same entity can appear more than once.
     */
    private List<Entity> entitiesThatUseMe;
    private boolean parentEntityDetailsNeeded;
    /**
     * Package-private and never assigned in this class; isRelationEntity reports its value.
     */
    boolean isrelationEntity;

    /**
     * Raw write_protect_criteria JSON; writeProtectCriteria is built from it by
     * getWriteProtectCriteria on first call and reused.
     */
    private JSONArray writeProtectCrit =null;
    private Criteria writeProtectCriteria=null;
    private List<WorkFlow> workFlows=null;
    private JSONArray operations=null;
    private String pluralName=null;
    private String parentEntityName=null;
    private Entity parentEntity=null;
    /**
     * Set at the end of inheritFields so each entity copies its parent's fields at most once, even
     * when reached through several children.
     */
    private boolean fieldsInherited=false;
    private boolean etagEnabled;


    /**
     * writeProtectRules holds one parsed Rule per JSON object in writeProtectRulesJSON, in the
     * same order.
     */
    private JSONArray writeProtectRulesJSON=null;
    private List<Rule> writeProtectRules=null;

    private static final Logger LOGGER = Logger.getLogger(Entity.class.getName());
  private String      validatorClass=null;
  private List<Field> globalSearchFields;

    /**
     * Sets only the five core values; loadEntityFromJSON assigns every other setting straight into
     * the fields after construction.
     */
    public Entity(String name,String path,String handler,String personalityName,List<String> listenerClasses)
    {
        this.name=name;
        this.path=path;
        this.handler=handler;
        this.listenerClasses=listenerClasses;
        this.personalityName=personalityName;

    }
    
    /**
     * Registries shared by all callers: entity name to entity, and every path or extra path to
     * entity. initialize replaces both with new maps.
     */
    private static Map<String,Entity> entityNameMap=null;
    private static Map<String,Entity> entityPathMap=null;
    /**
     * Parent entity name to the names of entities that extend it, created on the first
     * parent-child link.
     */
    private static Map<String,List<String>> entityHierarchyMap=null;

    /**
     * Lower-cased group name to the names of its entities, in load order.
     */
    private static Map<String,List<String>> entityGroupMap=null;

    /**
     * Used only for development builds, to run one reload at a time and to throttle reloads; every
     * read and write happens under lockObj.
     */
    private static boolean isInitializing = false;
    private static long    lastInitTime   = 0;
    private static Object  lockObj        = new Object();
    
      private static final String ID                   = "id";
      private static final String NOT_NULLABLE         = "not_nullable";
      private static final String PARTIAL              = "partial";
      private static final String UNIQUE               = "unique";
      private static final String LISTVIEW_DEFAULT     = "listview_default";
      private static final String AUTOFILL             = "auto_fill";
      private static final String DELETE_CASCADE       = "delete_cascade";
  private static final String HTML                 = "html";
  private static final String GROUP                = "group";
  private static final String INTERNAL             = "internal";
  private static final String REF_ENTITY           = "ref_entity";
  private static final String STANDALONE_CRUD      = "standalone_crud";
  private static final String FILL_ALLOWED_VALUES  = "fill_allowed_values";
  private static final String UDF                  = "udf";
  private static final String VALIDATE             = "validate";

    /**
     * In a non-development build the first call loads everything and later calls return at once
     * once entityNameMap exists. In a development build each call may reload. A caller that
     * arrives during a reload waits for it, then returns without reloading. A call less than 10000
     * ms after the last reload finished is skipped: a reload ending at 50000 followed by a call at
     * 58000 gives 8000 < 10000, so nothing happens.
     */
    public static void initialize(String confDirStr,boolean developmentBuild) throws Exception
    {
        if(!developmentBuild && entityNameMap != null)
        {
            return;
        }
        if(developmentBuild)
        {
            synchronized(lockObj)
            {
                if(isInitializing)
                {
                    // Waits in a loop because wait can return before the flag is cleared; the
                    // notifyAll at the end of initialize wakes these waiters.
                    while(isInitializing)
                    {
                        lockObj.wait();
                    }
                    LOGGER.info("===Not initializing entities===");
                    return;
                }
                long currentTime = System.currentTimeMillis();
                if((currentTime - lastInitTime) < 10000)
                {
                    LOGGER.info("===Not initializing entities#===");
                    return;
                }
                // Set while the lock is still held, so the next caller into this block sees a
                // reload in progress and waits.
                isInitializing = true;
            }
        }
        LOGGER.info("====Going to initialize entities===");
        entityNameMap=new HashMap();
        entityPathMap=new HashMap();
        entityGroupMap = new HashMap();
        File confDir=new File(confDirStr+"/entity_conf");
        // All files must be loaded before the next steps, since inheritance and field references
        // look up other entities by name. The cycle check must come before initFields, whose
        // recursive inheritFields would never end on a cyclic hierarchy.
        readFiles(confDir);
        buildEntityHierarchy();
        initFields();
        EntityLocator.init();

        if(developmentBuild)
        {
            synchronized(lockObj)
            {
                // Stamped when the reload ends, so the 10000 ms window counts from completion, not
                // from start.
                lastInitTime = System.currentTimeMillis();
                isInitializing = false;
                lockObj.notifyAll();
            }
        }
    }

    /**
     * Walks the directory tree depth first and loads every file ending in ".json"; any other file
     * is only logged.
     */
    private static void readFiles(File file) throws Exception
    {
        if(file!=null)
        {
            if(file.isDirectory())
            {
                for(File files:file.listFiles())
                {
                    readFiles(files);
                }
            }
            else
            {
                if(file.getName().endsWith(".json"))
                {
                    LOGGER.info("Going to load entity file : "+file.getName());
                    loadEntity(file);
                    LOGGER.info("Loaded entity file : "+file.getName());
                }
                else
                {
                    LOGGER.info("Dropping since unknown file format : "+file.getName());
                }
            }
        }
    }

    /**
     * Reads the whole file into memory in 1024-char chunks with FileReader's platform default
     * charset, then parses it as one JSON object. The reader is closed in finally even when
     * reading throws.
     */
    private static void loadEntity(File file) throws Exception
    {
        BufferedReader br = null;
        StringBuffer strBuffer = new StringBuffer();
        try
        {
            br = new BufferedReader(new FileReader(file));
            char[] buffer = new char[1024];
            int len = 0;
            while( (len = br.read(buffer, 0, buffer.length)) != -1)
            {
                strBuffer.append(buffer, 0, len);
            }
        }
        finally
        {
            if(br != null)
            {
                br.close();
            }
        }
        JSONObject entityJson = new JSONObject(strBuffer.toString());
        loadEntityFromJSON(entityJson);
    }

    /**
     * entity_name and handler are required, since org.json's getString throws when a key is
     * missing; every other key is optional. The entity is registered in the name and path maps
     * here, but its fields stay as raw JSON until initFields runs.
     */
    private static Entity loadEntityFromJSON(JSONObject entityJson) throws Exception
    {
        String name            = entityJson.getString("entity_name");
        String path            = null;
        if(entityJson.has("path"))
        {
            path             = entityJson.getString("path");
        }
        String handler       = entityJson.getString("handler");
        String personalityName=null;
        if(entityJson.has("personality")){ personalityName=entityJson.getString("personality");}
        List<String> listenerClasses=null;
        if(entityJson.has("listeners"))
        {
            listenerClasses=new ArrayList();
            JSONArray listenersArr = entityJson.getJSONArray("listeners");
            int lisLen = listenersArr.length();
            for(int i=0; i<lisLen; i++)
            {
                // Listener entries are simple class names; the listener package is prefixed here
                // and getListeners loads the classes later.
                String className = "com.calvodex.sdpod.v3api.listener."+listenersArr.getString(i);
                listenerClasses.add(className);
            }
        }
        Entity entity;
        // optString returns an empty string for a missing type, so a missing or unknown type falls
        // through to a plain Entity.
        if(entityJson.optString("type").equals("Settings")) {
            entity= new SettingsEntity(name, path, handler, personalityName, listenerClasses,entityJson);
        }
        else if(entityJson.optString("type").equals("relationship")){
            entity= new ManyToManyRelationship(name, path, handler, personalityName, listenerClasses,entityJson);
        }
        else
        {
            entity= new Entity(name, path, handler, personalityName, listenerClasses);
        }
        // Syslog is switched on just by the presence of syslog_module.
        if(entityJson.has("syslog_module"))
        {
            String sysLogModule = entityJson.getString("syslog_module");
            entity.sysLogEnabled = true;
            entity.sysLogModule = sysLogModule;
        }
        if(entityJson.has("bean"))
        {
            String beanName = entityJson.getString("bean").trim();
            entity.beanName = beanName;
        }
        if(entityJson.has("cache_key"))
        {
            String cacheName = entityJson.getString("cache_key");
            int indexOfDot = cacheName.indexOf('.');
            // Index greater than 0, so "x.y" splits into "x" and "y", while ".y" is kept whole as
            // the key.
            if(indexOfDot > 0)
            {
                entity.cacheSegment = cacheName.substring(0, indexOfDot);
                entity.cacheKey = cacheName.substring(indexOfDot+1);
            }
            else
            {
                entity.cacheKey = cacheName;
            }
        }
        if(entityJson.has("attachment_module"))
        {
            entity.attachmentModuleName=entityJson.getString("attachment_module");
        }
        if(entityJson.has("workflow"))
        {
            entity.workFlows = StaticWorkFlow.getWorkFlowsFromConfig(entityJson.optJSONArray("workflow"));

        }

        // A later file with the same entity_name or the same path replaces the earlier mapping.
        entityNameMap.put(name,entity);
        if(path!=null)
        {
          entityPathMap.put(path,entity);
        }
      
        if(entityJson.has("paths"))
        {
            JSONArray pathsArr = entityJson.getJSONArray("paths");
            entity.paths = new ArrayList<>();
            int pathsLen = pathsArr.length();
            for(int i=0; i<pathsLen; i++)
            {
                String pathStr=pathsArr.getString(i);
                entity.paths.add(pathStr);
                entityPathMap.put(pathStr,entity);
            }
        }
        if(entityJson.has("fields"))
        {
            entity.fieldJSON = entityJson.getJSONArray("fields");
        }
        // Names go into a HashSet, so duplicates collapse and combinedUniqueFields follows set
        // order, not config order.
        if(entityJson.has("unique"))
        {
            JSONArray arr = entityJson.getJSONArray("unique");
            int len=arr.length();
            entity.combinedUniqueFieldNames = new HashSet<>();
            for(int i=0; i<len; i++)
            {
                String fName = arr.getString(i);
                entity.combinedUniqueFieldNames.add(fName);
            }
        }
        if(entityJson.has("write_protect_criteria"))
        {
            entity.writeProtectCrit=entityJson.getJSONArray("write_protect_criteria");
        }
        if(entityJson.has("write_protect_rules"))
        {
            entity.writeProtectRulesJSON = entityJson.optJSONArray("write_protect_rules");
            int len = entity.writeProtectRulesJSON.length();
            // The rule list is only created for a non-empty array, so getWriteProtectRules returns
            // null both when the key is missing and when the array is empty.
            if(len > 0)
            {
                entity.writeProtectRules = new LinkedList<>();
            }
            for(int i=0; i<len; i++)
            {
                JSONObject ruleJSON = (JSONObject)entity.writeProtectRulesJSON.get(i);
                Rule rule = RuleParser.getRule(ruleJSON);
                entity.writeProtectRules.add(rule);
            }
        }

        if(entityJson.has("transformer"))
        {
            entity.transformerClass = entityJson.getString("transformer");
            // A name not starting with "com." is taken as relative to the transformer package, so
            // "Foo" becomes that package plus ".Foo"; without the key the base EntityTransformer
            // is used.
            if(!entity.transformerClass.startsWith("com."))
            {
                entity.transformerClass = "com.calvodex.sdpod.v3api.transformer."+entity.transformerClass;
            }
        }
        else
        {
            entity.transformerClass = "com.calvodex.sdpod.v3api.handler.EntityTransformer";
        }
        if(entityJson.has("entity_group"))
        {
            // Lower-cased so that, for example, "Assets" and "assets" add to the same group list.
            entity.entityGroup = entityJson.getString("entity_group").toLowerCase();
            if(entityGroupMap.containsKey(entity.entityGroup) && (entityGroupMap.get(entity.entityGroup) != null))
            {
                entityGroupMap.get(entity.entityGroup).add(entity.name);
            }
            else
            {
                List<String> temp = new ArrayList<>();
                temp.add(entity.name);
                entityGroupMap.put(entity.entityGroup,temp);
            }
        }
        if(entityJson.has("listview_personality"))
        {
            entity.listviewPersonalityName = entityJson.getString("listview_personality");
        }
        if(entityJson.has("history_table"))
        {
            // The history diff table, foreign key column and sub-entity flag are read only when
            // history_table is present; otherwise they keep their defaults.
            entity.historyTable = entityJson.getString("history_table");
            if(entityJson.has("history_diff_table"))
            {
                entity.historyDiffTable = entityJson.getString("history_diff_table");
            }
            if(entityJson.has("history_fkcolumn"))
            {
                entity.historyFKCol = entityJson.getString("history_fkcolumn");
            }
            if(entityJson.has("log_subentity_history"))
            {
                // Boolean.parseBoolean treats anything other than "true", ignoring case, as false.
                entity.logSubEntityHistory = Boolean.parseBoolean(entityJson.getString("log_subentity_history"));
            }
        }

        if(entityJson.has("fieldname_in_historydiff")) {
            entity.fieldNameInHistoryDiff = entityJson.optBoolean("fieldname_in_historydiff");
        }

        if(entityJson.has("license_to_check"))
        {
            entity.licToCheck=entityJson.getString("license_to_check");
        }
        if(entityJson.has("include_parent_entity_details"))
        {
            entity.parentEntityDetailsNeeded=entityJson.optBoolean("include_parent_entity_details");

        }
        if(entityJson.has("operations"))
        {
            entity.operations=entityJson.optJSONArray("operations");
        }
        if(entityJson.has("publish_api"))
        {
            entity.publishAPI = entityJson.optBoolean("publish_api");
        }
        if(entityJson.has("plural_name"))
        {
            entity.pluralName = entityJson.optString("plural_name");
        }
        if(entityJson.has("extends"))
        {
            // Only the parent's name is stored; buildEntityHierarchy links it and inheritFields
            // resolves it once all entities are loaded.
            entity.parentEntityName = entityJson.optString("extends");
        }
        if(entityJson.has("etag"))
        {
            entity.etagEnabled = entityJson.optBoolean("etag");
        }
        if(entityJson.has("cacheable"))
        {
            entity.cacheable = entityJson.optBoolean("cacheable");
        }
        if(entityJson.has("validator"))
        {
            entity.validatorClass = entityJson.optString("validator");
        }
        return entity;
    }

    /**
     * Three separate passes over all entities, each finished before the next starts. Every entity
     * needs its own Field objects before any child copies them, and table lists and reference
     * usages need the inherited fields in place.
     */
    static void initFields()
    {
        Set<Entry<String,Entity>> entrySet = entityNameMap.entrySet();
        for(Entry<String,Entity> entry : entrySet)
        {
            Entity entity = entry.getValue();
            JSONArray fieldJSONArr = entity.fieldJSON;
            entity.addFields(fieldJSONArr);
        }
        for(Entry<String,Entity> entry : entrySet)
        {
            Entity entity = entry.getValue();
            entity.inheritFields();
        }
        
        for(Entry<String,Entity> entry : entrySet)
        {
            Entity entity = entry.getValue();
            entity.setTablesList();
        }
    }
    /**
     * Collects each distinct table used by the entity's fields and, separately, the tables of
     * list-view fields. It also records this entity on every entity its fields refer to, which
     * fills their entitiesThatUseMe lists.
     */
    private void setTablesList()
    {
        List<String> allTables = new ArrayList<>();
        List<String> listViewTables = new ArrayList<>();
        for(Field field : fieldNameMap.values())
        {
            if((field.getTableName() != null)&&(!field.isStandaloneCRUD()) && !allTables.contains(field.getTableName()))
            {
                allTables.add(field.getTableName());
            }
            if(field.isFieldForListView() && !listViewTables.contains(field.getTableName()))
            {
                listViewTables.add(field.getTableName());
            }
            if(field.getRefEntityName()!=null)
            {
                LOGGER.info("Entity-> "+this.name+"  Field-> "+field.getName());
                field.getRefEntity().addEntityUsage(this);
            }
        }
        setTablesList(allTables);
        setTablesForListView(listViewTables);
    }
  
    /**
     * Records every extends link in entityHierarchyMap, then fails if the links form a cycle.
     */
    private static void buildEntityHierarchy() throws Exception
    {
        Set<Entry<String,Entity>> entrySet = entityNameMap.entrySet();
        for(Entry<String,Entity> entry : entrySet)
        {
            Entity entity = entry.getValue();
            addToEntityHierarchy(entity);
        }
        checkForCycle();
    }
  
    /**
     * Depth-first search from each parent name, using visited and recStack maps that start out
     * false for every parent and child name. When a cycle is found, the hierarchy map is set to
     * null and the thrown exception stops initialize before any fields are built. Example: A
     * extends B and B extends A gives B->[A] and A->[B]; searching from B visits A, finds B still
     * on the stack and reports a cycle.
     */
    private static void checkForCycle() throws Exception
    {
        HashMap<String,Boolean> visited = new HashMap<>();
        HashMap<String,Boolean> recStack = new HashMap<>();
        
        if(entityHierarchyMap == null || entityHierarchyMap.isEmpty())
        {
            return;
        }
        Set<Entry<String,List<String>>> entrySet = entityHierarchyMap.entrySet();
        for(Entry<String,List<String>> entry : entrySet)
        {
            visited.put(entry.getKey(), false);
            recStack.put(entry.getKey(), false);
            List<String> values = entry.getValue();
            for(String value : values)
            {
                visited.put(value, false);
                recStack.put(value, false);
            }
        }

        for(Entry<String,List<String>> entry : entrySet)
        {
            if(hasCycle(entry.getKey(),visited,recStack))
            {
                entityHierarchyMap = null;
                LOGGER.severe("Detected cycle in entity inheritance. Entity initialization terminated. API may not work");
                throw new SDPAPIException(4004);
            }
        }
    }

    /**
     * Only an entity with a non-blank extends value gets a link.
     */
    private static void addToEntityHierarchy(Entity entity)
    {
        String parentEntityName = entity.getParentEntityName();
        if(parentEntityName != null && !parentEntityName.trim().equals(""))
        {
            addToEntityHierarchy(parentEntityName, entity.getName());
        }
    }

    /**
     * Appends the child to the parent's list, creating the list on first use; the same child is
     * added again if it is linked twice.
     */
    private static void addToEntityHierarchy(String parent,String child)
    {
        if(entityHierarchyMap == null)
        {
            entityHierarchyMap = new HashMap<>();
        }
        List<String> childEntities = entityHierarchyMap.get(parent);
        if(childEntities != null)
        {
            childEntities.add(child);
            return;
        }
        childEntities = new ArrayList<>();
        childEntities.add(child);
        entityHierarchyMap.put(parent, childEntities);
    }

    /**
     * Marks the entity as visited and puts it on the recursion stack, then searches its children.
     * A child that is still on the stack closes a cycle. An entity that is already visited, or
     * that has no children, returns false and leaves the stack.
     */
    private static boolean hasCycle(String entity,HashMap<String,Boolean> visited,HashMap<String,Boolean> recStack)
    {
        if(visited.get(entity)==null || !visited.get(entity))
        {
            visited.put(entity, true);
            recStack.put(entity, true);
            if(!entityHierarchyMap.containsKey(entity))
            {
                recStack.put(entity, false);
                return false;
            }
            for(String childEntity : entityHierarchyMap.get(entity))
            {
                if(!visited.get(childEntity) && hasCycle(childEntity,visited,recStack))
                {
                    return true;
                }
                else if(recStack.get(childEntity)!=null && recStack.get(childEntity))
                {
                    return true;
                }
            }
        }
        recStack.put(entity, false);
        return false;
    }

  
    /**
     * Adds the field to both the name map and the ordered list. A second field with the same name
     * replaces the map entry, but both stay in the list. Fields marked for global search are also
     * collected into globalSearchFields.
     */
    private void addField(Field field)
    {
        if(fieldNameMap == null)
        {
            fieldNameMap = new LinkedHashMap<>();
        }
        if(fields == null)
        {
            fields = new ArrayList<>();
        }
        fieldNameMap.put(field.getName(),field);
        fields.add(field);
      if(field.isGlobalSearchField())
      {
        if(globalSearchFields==null)
        {
          globalSearchFields=new ArrayList<Field>();
        }
        globalSearchFields.add(field);
      }
    }

    private void addFields(List<Field> fields)
    {
        if(fieldNameMap == null)
        {
            fieldNameMap = new LinkedHashMap<>();
        }
        if(this.fields == null)
        {
            this.fields = new ArrayList<>();
        }
        for(Field field : fields)
        {
            fieldNameMap.put(field.getName(),field);
            this.fields.add(field);
        }
    }

    private void addField(JSONObject fieldJSON)
    {
        // The new Field is given this entity as its owner.
        Field field = new Field(this,fieldJSON);
        addField(field);
    }

    /**
     * Builds one Field per JSON object in order, then resolves the combined unique field names,
     * which must wait until all of the entity's own fields exist.
     */
    private void addFields(JSONArray fieldJSONArr)
    {
        int len=fieldJSONArr.length();
        for(int i=0; i<len; i++)
        {
            JSONObject fieldObj = fieldJSONArr.getJSONObject(i);
            addField(fieldObj);
        }
        
        if(combinedUniqueFieldNames!=null)
        {
      		combinedUniqueFields=new ArrayList<>();
      
      		for(String fieldName : combinedUniqueFieldNames)
      		{
      			combinedUniqueFields.add(getFieldByName(fieldName));			
      		}
        }  
    }
    
    /**
     * Copies the parent's fields into this entity as clones owned by it. The parent is processed
     * first, so grandparent fields arrive through the parent. A field whose name this entity
     * already has is skipped, and so is the parent's identifier when this entity has its own.
     * Parent unique-field names are merged into this entity's set, and the resolved list is
     * rebuilt from the merged set.
     */
    private void inheritFields()
    {           
        if(fieldsInherited)
        {
            return;
        }
      
        if ( (parentEntityName != null) && !parentEntityName.trim().isEmpty() )
        {         
          //field names cannot be same, id's are anyhow same
          //if parent entity has combinedEntities unique field and this can have, that unique should be -unique of parent + this can set here
          Field idField      = getIdentifierField();
          Entity parentEntity = getByName(parentEntityName);
          
          if(!parentEntity.fieldsInherited)
          {
                parentEntity.inheritFields();
          }          
          
          Map<String, Field> parentFields = parentEntity.fieldNameMap;
          
          for(Field parentField : parentFields.values())
          {
            // Each child gets its own copy of the parent's field, tied to the child entity.
            Field newField= parentField.clone(this);
            
            if( (idField != null && newField.isIdentifier()) || fieldNameMap.containsKey(newField.getName()) )
            {
              continue;
            }
            else
            {
              addField(newField);
            }         
          }
      
          Set<String> parentCombinedUniqueFieldNames = parentEntity.combinedUniqueFieldNames;
          
          if(parentCombinedUniqueFieldNames != null && !parentCombinedUniqueFieldNames.isEmpty())
          {
            if(combinedUniqueFieldNames==null)
            {
              combinedUniqueFieldNames = new HashSet<>();
            }
            
            for(String parentFieldName : parentCombinedUniqueFieldNames)
            {
              combinedUniqueFieldNames.add(parentFieldName);
            }
          }
          
          if(combinedUniqueFieldNames != null && !combinedUniqueFieldNames.isEmpty())
          {
            combinedUniqueFields = new ArrayList<>();
            for(String fieldName : combinedUniqueFieldNames)
            {
              combinedUniqueFields.add(getFieldByName(fieldName));
            }
          }
        }

        fieldsInherited=true;
    }
    /**
     * Creates the list on first use and appends without checking for duplicates.
     */
    private void addEntityUsage(Entity entity)
    {
        if(entitiesThatUseMe == null)
        {
            entitiesThatUseMe = new ArrayList<>();
        }
        entitiesThatUseMe.add(entity);
    }

    public void init(JSONObject entityObject)
    {
        
    }
    public static Entity getByName(String name)
    {
        return entityNameMap.get(name);
    }
    public static Entity getByPath(String path)
    {
        return entityPathMap.get(path);
    }
    /**
     * Falls back to the entity name when attachment_module was not configured.
     */
    public String getAttachmentModuleName()
    {
        if(attachmentModuleName==null)
        {
            return getName();
        }
        return attachmentModuleName;
    }
    public String getName()
    {
        return name;
    }
    /**
     * Examples: path "/requests" gives "requests"; a null path with plural_name "items" gives
     * "items"; path "requests" with no leading slash is returned as is; a null path with no
     * plural_name gives null.
     */
    public String getPluralName()
    {
        if(path!=null && path.startsWith("/"))
        {
            return path.substring(1);
        }
        else if(path == null && pluralName!=null)
        {
            return pluralName;
        }
        return path;
    }

    public List<WorkFlow> getWorkFlows(){
        return workFlows;
    }

    public String getPath()
    {
        return path;
    }
    public String getHandler()
    {
        return handler;
    }
    public String getPersonalityName()
    {
        return personalityName;
    }
    public String getListviewPersonalityName() {
        // Falls back to the general personality when no list-view personality is configured.
        return (listviewPersonalityName != null) ? listviewPersonalityName : personalityName;
    }
    public boolean isSysLogEnabled()
    {
        return sysLogEnabled;
    }
    public String getSysLogModule()
    {
        return sysLogModule;
    }
    public String getBeanName()
    {
        return beanName;
    }
    public String getHistoryTable()
    {
        return historyTable;
    }
    public String getHistoryDiffTable()
    {
        return historyDiffTable;
    }
    public String getHistoryFKCol()
    {
        return historyFKCol;
    }
    public boolean isSubEntityHistoryNeeded()
    {
        return logSubEntityHistory;
    }
    public String getCacheSegment()
    {
        return cacheSegment;
    }
    public String getCacheKey()
    {
        return cacheKey;
    }
    public boolean isAPIPublished() {
        return publishAPI;
    }

    public String getGroup()
    {
        return entityGroup;
    }
    public static Map<String,Entity> getEntityMap()
    {
        return entityNameMap;
    }
    public static Map<String,List<String>> getEntityGroupMap()
    {
        return entityGroupMap;
    }

    /**
     * Returns null when no listeners are configured. Otherwise the instances are created once,
     * through each class's no-argument constructor, under a lock on this entity, and every caller
     * gets that same list. If a class fails to load or instantiate, the exception propagates.
     */
    public List<EntityListener> getListeners() throws Exception
    {
        if(listenerClasses==null)
        {
            return null;
        }
        if(listeners==null)
        {
            synchronized(this)
            {
                if(listeners==null)
                {
                    listeners = new ArrayList<>();
                    for(String className : listenerClasses)
                    {
                        LOGGER.info("Going to instantiace Listener "+ className+" for Entity : "+name);
                        Class listenerClass = Class.forName(className);
                        listeners.add( (EntityListener) listenerClass.newInstance() );
                    }
                }
            }
        }
        return listeners;
    }
    
    public static EntityBeanObject getBeanObject(String entityName, JSONObject inputData) throws Exception
    {
        // An unknown name gives a null entity, which is passed on to EntityBeanObject unchanged.
        Entity entity = getByName(entityName);
        return EntityBeanObject.getNewBeanObject(entity, inputData);
    }
    public EntityBeanObject getBeanObject(JSONObject inputData) throws Exception
    {
        // Null input gives null rather than an empty bean.
        if(inputData == null){ return null;}
        return EntityBeanObject.getNewBeanObject(this, inputData);
    }
    public EntityBeanObject getNewBeanObject() throws Exception
    {
        return EntityBeanObject.getNewBeanObject(this);
    }
    
    public List<Field> getCombinedUniqueFields()
    {
        return combinedUniqueFields;
    }
    @Override
    public String toString(){
        return name;
    }
    @Override
    public int hashCode()
    {
        // you pick a hard-coded, randomly chosen, non-zero, odd number
        // ideally different for each class
        int hash = 3;
        // Depends only on name: for a name whose hashCode is 97, the result is 37 * 3 + 97 = 208.
        hash = (37 * hash) + name.hashCode();
        return hash;
        
    }
    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof Entity)
        {
            Entity other = (Entity)obj;
            if(name.equals(other.name))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Built from the raw JSON on the first call and reused afterwards; returns null when no
     * write_protect_criteria was configured.
     */
    public Criteria getWriteProtectCriteria() throws Exception
    {
        if((writeProtectCrit!=null) && (writeProtectCriteria == null))
        {
            writeProtectCriteria=CriteriaBuilder.getInstance().getCriteria(writeProtectCrit,this);
        }
        return writeProtectCriteria;
    }
    
    /**
     * Returns the raw write_protect_criteria array that getWriteProtectCriteria is built from.
     */
    public JSONArray getWriteProjectCriteriaAsJSONArray()
    {
        return writeProtectCrit;
    }
    
    public List<Rule> getWriteProtectRules()
    {
        return writeProtectRules;
    }

    protected void setTablesForListView(List<String> tables)
    {
        this.allListViewTables=tables;
    }
    public boolean isHistoryNeeded()
    {
        return (historyTable != null);
    }
    public List<String> getAllTablesForListView()
    {
        return allListViewTables;
    }
    protected void setTablesList(List<String> tables)
    {
        this.allTables=tables;
    }
    public List<String> getAllTables()
    {
        return allTables;
    }
    /**
     * Loads transformerClass by name and calls its public constructor that takes an Entity,
     * passing this entity, then caches the result. Any failure, such as a missing class or missing
     * constructor, is logged and rethrown as SDPAPIException 4004.
     */
    public EntityTransformer getTransformer() throws Exception
    {
        if(transformer != null)
        {
            return transformer;
        }
        try
        {
            Class handler = Class.forName(transformerClass);
            Constructor constructor = handler.getConstructor(Entity.class);
            transformer = (EntityTransformer) constructor.newInstance(this);
            return transformer;
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
            throw new SDPAPIException(4004);
        }
    }
    /**
     * Replaces the whole list with entities looked up by name; a name with no entity adds a null
     * entry.
     */
    public void setEntitiesThatUseMe(List<String> entities)
    {
        entitiesThatUseMe = new ArrayList<>();
        for(String entityName : entities)
        {
            Entity entity = Entity.getByName(entityName);
            entitiesThatUseMe.add(entity);
        }
    }
    public List<Entity> getEntitiesThatUseMe()
    {
        return entitiesThatUseMe;
    }

    public boolean isFieldNameInHistoryDiff() {
        return fieldNameInHistoryDiff;
    }

    public JSONArray getOperations()
    {
        return operations;
    }
    public boolean isRelationEntity(){
        return isrelationEntity;
    }

    public String getLicenseToCheck()
    {
        return licToCheck;
    }
    
    public boolean etagEnabled()
    {
        return etagEnabled;
    }
    
    public List<String> getPaths()
    {
        return paths;
    }
    public boolean isCacheable()
    {
      return cacheable;
    }
    public String getParentEntityName()
    {
        return parentEntityName;
    }
    /**
     * Scans the fields and caches the identifier. The loop does not stop at the first match, so
     * with several identifier fields the last one wins. When none is found nothing is cached, so
     * the next call scans again.
     */
    public Field getIdentifierField()
    {
        if(idField == null)
        {
            List<Field> fields = getFields();
            if(fields == null)
            {
                return null;
            }

            for(Field field:fields)
            {
                if(field.isIdentifier())
                {
                    idField = field;
                }
            }
        }
        return idField;
    }

    public List<Field> getFields()
    {
        return fields;
    }

    public Map<String,Field> getFieldMap()
    {
        return fieldNameMap;
    }

    public Field getFieldByName(String fieldName)
    {
        if(fieldNameMap == null)
        {
            return null;
        }
        return fieldNameMap.get(fieldName);
    }

    public String getEntityGroup()
    {
        return entityGroup;
    }
  
    public String getValidatorClass()
    {
      // With no validator configured, the name "DefaultEntityValidator" is returned.
      if(validatorClass == null)
      {
        return "DefaultEntityValidator";
      }
      return validatorClass;
    }
    
    public List<Field> getGlobalSearchFields()
    {
      return globalSearchFields;
    }
    
  
    /**
     * Only addDynamicEntity sets this to true; entities loaded by initialize keep false.
     */
    private boolean isDynamic=false;
    public boolean isDynamic()
    {
        return this.isDynamic;
    }
  
    /**
     * Runs the initialize steps for a single entity: load and register it, link it to its parent,
     * check for cycles, build its fields, inherit its parent's fields and compute its tables. The
     * entity is already in the name and path maps when the cycle check runs. isDynamic is set only
     * after every step has succeeded.
     */
    static void addDynamicEntity(JSONObject entityJson) throws Exception
    {
        Entity entity = loadEntityFromJSON(entityJson);
        addToEntityHierarchy(entity);
        checkForCycle();
        entity.addFields(entity.fieldJSON);
        entity.inheritFields();
        entity.setTablesList();
        entity.isDynamic=true;
    }

    /**
     * Removes the entity from its parent's child list and drops its own child list. It also
     * removes it from the usage lists of the entities its fields refer to; List.remove uses
     * equals, so the first entry with this name is removed. Finally it leaves the name map.
     */
    static void deleteDynamicEntity(String entityName) throws Exception
    {
        Entity entity = entityNameMap.get(entityName);

        if(entity == null)
        {
            throw new Exception("No such entity found");
        }
        if(entityHierarchyMap!=null)
        {
            String parentEntity = entity.getParentEntityName();
            if(parentEntity!=null)
            {
                entityHierarchyMap.get(parentEntity).remove(entityName);
            }
            entityHierarchyMap.remove(entityName);
        }
        for(Field field : entity.fieldNameMap.values())
        {
            if(field.getRefEntityName()!=null)
            {
                field.getRefEntity().entitiesThatUseMe.remove(entity);
            }
        }
        entityNameMap.remove(entityName);
    }
    
    /**
     * Adds one field to an existing entity and updates its table lists with the same rules as
     * setTablesList, so allTables and allListViewTables must already exist. A child that has not
     * inherited yet runs its full inheritFields. For any other child a clone is made only to test
     * for a name or identifier clash; if there is none, this method runs again for the child with
     * the same JSON, which also carries the field on to grandchildren.
     */
    static void addField(String entityName,JSONObject fieldJSON) throws Exception
    {
        Entity entity = entityNameMap.get(entityName);
        if(entity == null)
        {
            throw new Exception("No such entity found");
        }
        entity.addField(fieldJSON);
        
        // The field is found by the "name" key of the same JSON, so that key must be present.
        Field field = entity.getFieldByName(fieldJSON.getString("name"));
        if((field.getTableName()!=null)&& !field.isStandaloneCRUD())
        {
            if(!entity.allTables.contains(field.getTableName()))
            {
                entity.allTables.add(field.getTableName());
            }
        }
        if(field.isFieldForListView())
        {
            if(!entity.allListViewTables.contains(field.getTableName()))
            {
                entity.allListViewTables.add(field.getTableName());
            }
        }
        if(field.getRefEntityName()!=null)
        {
          field.getRefEntity().addEntityUsage(entity);
        }
        List<String> childEntities = (entityHierarchyMap != null) ? entityHierarchyMap.get(entityName) : null;
        if(childEntities != null)
        {
            for(String childName : childEntities)
            {
                Entity child = Entity.getByName(childName);
                if(!child.fieldsInherited)
                {
                    child.inheritFields();
                }
                else
                {
                    Field newField = field.clone(child);
                    if( (child.idField != null && newField.isIdentifier()) || child.fieldNameMap.containsKey(newField.getName()) )
                    {
                      continue;
                    }
                    addField(childName, fieldJSON);
                }
            }
        }
    }
    /**
     * Removes the field from the unique-field set and list, the name map and the field list, then
     * repeats the same delete on each child by name. A child without the field throws, which stops
     * the loop, so any children after it keep the field.
     */
    static void deleteField(String entityName,String fieldName) throws Exception
    {
        Entity entity = entityNameMap.get(entityName);
        if(entity == null)
        {
            throw new Exception("No such entity found : "+entityName);
        }
        Field field = entity.getFieldByName(fieldName);
        if(field == null)
        {
            throw new Exception("No such field ("+fieldName+") found for the entity :"+entityName);
        }
        if(entity.combinedUniqueFieldNames != null && entity.combinedUniqueFieldNames.contains(fieldName))
        {
            entity.combinedUniqueFieldNames.remove(fieldName);
            entity.combinedUniqueFields.remove(field);
        }
        entity.fieldNameMap.remove(fieldName);
        entity.fields.remove(field);
        List<String> childEntities = (entityHierarchyMap != null) ? entityHierarchyMap.get(entityName) : null;
        if(childEntities != null)
        {
            for(String childName : childEntities)
            {
                deleteField(childName, fieldName);
            }
        }
    }
    /**
     * Changing a field's name is rejected. Otherwise the same JSON is applied to this entity's
     * Field and then, by name, to the matching field of every child and grandchild.
     */
    static void updateField(String entityName,String fieldName,JSONObject fieldJSON) throws Exception
    {
        Entity entity = entityNameMap.get(entityName);
        if(entity == null)
        {
            throw new Exception("No such entity found : "+entityName);
        }
        Field field = entity.getFieldByName(fieldName);
        if(field == null)
        {
            throw new Exception("No such field ("+fieldName+") found for the entity :"+entityName);
        }
        if(fieldJSON.has("name") && !fieldName.equals(fieldJSON.getString("name")))
        {
            throw new Exception("Field Name cannot be edited");
        }
        field.updateField(fieldJSON);
        List<String> childEntities = (entityHierarchyMap != null) ? entityHierarchyMap.get(entityName) : null;
        if(childEntities != null)
        {
            for(String childName : childEntities)
            {
                updateField(childName, fieldName, fieldJSON);
            }
        }
    }
}
