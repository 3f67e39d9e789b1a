/*
 * Reads feature and sub-entity configuration for modules from the database, caches some of it, and
 * writes a few settings back. Features for an entity come from two queries: category-wide
 * FeatureConfigurations rows flagged for all entities, and the entity's own EntityFeatureMapping
 * rows. constructSDFeature turns each query into "normal_features" and "dynamic_features" maps,
 * and entity-level entries replace category-level ones with the same name. Sub-entity maps and the
 * feature id/name map are kept in CacheUtil under fixed keys, each stored with the names of the
 * tables it is built from. Lookup helpers resolve modules through SDModuleUtil and read the
 * feature and sub-entity maps held on SDModule.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.entity.SDFeature;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.entity.SubEntity;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONObject;

public class SDConfigurationUtil {

    private static final Logger LOGGER = Logger.getLogger(SDConfigurationUtil.class.getName());
    /**
     * One cache entry holds the sub-entity maps of every entity, keyed by entity id, so each build
     * re-adds the whole shared map.
     */
    private static final String SUB_ENTITY_MAP_CACHE_KEY = "SUB_ENTITY_MAP";
    /**
     * The four tables read by getSubEntitiesMap, handed to CacheUtil with the sub-entity cache
     * entry.
     */
    private static final List<String> SUB_ENTITY_CACHE_TABLES = Arrays.asList("EntityFieldMapping", "ColumnAliases", "EntityDefinition", "SubEntityPermission");

    /**
     * Returns a map with the keys "normal_features" and "dynamic_features", each mapping feature
     * name to SDFeature. On any exception it logs and returns null, so callers must handle null.
     */
    public static Map<String, Map<String, SDFeature>> getEntityFeatureMap(Long entityId, Long categoryId, Long portal){
        try {

            // Category-level query: only features configured for this category with
            // APPLIES_TO_ALL_ENTITIES set, regardless of any entity mapping.
            SelectQuery featureConfQuery = new SelectQueryImpl(Table.getTable("FeatureConfigurations"));

            // The alias "id" matches the alias used in the entity query, so rows from both queries
            // give SDFeature the same JSON keys.
            featureConfQuery.addSelectColumn(Column.getColumn("FeatureConfigurations","FEATURE_ID","id"));
            featureConfQuery.addSelectColumn(Column.getColumn("FeatureConfigurations","ID"));
            featureConfQuery.addSelectColumn(Column.getColumn("FeatureConfigurations","CONFIGURATIONS"));
            featureConfQuery.addSelectColumn(Column.getColumn("FeatureDefinition","NAME","name"));
            featureConfQuery.addSelectColumn(Column.getColumn("FeatureDefinition","DISPLAY_NAME","display_name"));
            featureConfQuery.addSelectColumn(Column.getColumn("FeatureDefinition","DESCRIPTION","description"));
            featureConfQuery.addSelectColumn(Column.getColumn("FeatureDefinition","CONFIGURATIONS","feature_conf"));
            featureConfQuery.addSelectColumn(Column.getColumn("FeatureConfigurations","CONFIGURATIONS","category_conf"));
            featureConfQuery.addSelectColumn(Column.getColumn("FeatureDefinition","INTERNAL","internal"));

            Criteria featureConfCriteria = new Criteria(Column.getColumn("FeatureConfigurations","CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
            featureConfCriteria = featureConfCriteria.and(new Criteria(Column.getColumn("FeatureConfigurations","APPLIES_TO_ALL_ENTITIES"), true, QueryConstants.EQUAL));

            featureConfQuery.addJoin(new Join("FeatureConfigurations", "FeatureDefinition", new String[]{"FEATURE_ID"},
                new String[]{"FEATURE_ID"}, Join.LEFT_JOIN));
            featureConfQuery.setCriteria(featureConfCriteria);

            // Entity-level query: one row per feature mapped to this entity, with the definition,
            // category and user configuration levels side by side.
            SelectQuery query = new SelectQueryImpl(Table.getTable("EntityFeatureMapping"));
            query.addSelectColumn(Column.getColumn("EntityFeatureMapping", "ID","mapping_id"));
            query.addSelectColumn(Column.getColumn("EntityFeatureMapping", "FEATURE_ID","id"));
            query.addSelectColumn(Column.getColumn("EntityFeatureMapping", "USER_CONFIGURATIONS","user_conf"));

            Criteria crit = new Criteria(Column.getColumn("EntityFeatureMapping", "FEATURE_ID"), Column.getColumn("FeatureDefinition", "FEATURE_ID"), 0);
            Join join = new Join("EntityFeatureMapping", "FeatureDefinition", crit, Join.INNER_JOIN);

            query.addJoin(join);

            query.addSelectColumn(Column.getColumn("FeatureDefinition", "NAME", "name"));
            query.addSelectColumn(Column.getColumn("FeatureDefinition", "DISPLAY_NAME", "display_name"));
            query.addSelectColumn(Column.getColumn("FeatureDefinition", "DESCRIPTION", "description"));
            query.addSelectColumn(Column.getColumn("FeatureDefinition", "CONFIGURATIONS", "feature_conf"));
            query.addSelectColumn(Column.getColumn("FeatureDefinition", "INTERNAL", "internal"));
            // Only this query selects is_dynamic_feature, which constructSDFeature uses to choose
            // the normal or dynamic map.
            query.addSelectColumn(Column.getColumn("FeatureDefinition", "IS_DYNAMIC_FEATURE", "is_dynamic_feature"));

            //Fetch category level configurations also
            crit = new Criteria(Column.getColumn("EntityFeatureMapping", "FEATURE_ID"), Column.getColumn("FeatureConfigurations", "FEATURE_ID"), 0);
            // The CATEGORY_ID test is part of the left join condition, not the WHERE clause, so a
            // mapped feature with no configuration for this category still returns, with
            // category_conf null.
            crit = crit.and(new Criteria(Column.getColumn("FeatureConfigurations","CATEGORY_ID"), categoryId, QueryConstants.EQUAL));

            join = new Join("EntityFeatureMapping", "FeatureConfigurations", crit, Join.LEFT_JOIN);

            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("FeatureConfigurations","CONFIGURATIONS","category_conf"));


            Criteria criteria = new Criteria(Column.getColumn("EntityFeatureMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
            // A portal id is used only when it is non-null and positive; otherwise null is passed
            // as the HELPDESKID value.
            criteria=criteria.and(new Criteria(Column.getColumn("EntityFeatureMapping","HELPDESKID"), (portal != null && portal > 0L) ? portal : null, QueryConstants.EQUAL));
            query.setCriteria(criteria);

            Map<String, Map<String, SDFeature>> entityFeatures = constructSDFeature(query, entityId);

            Map<String, Map<String, SDFeature>> toRet = constructSDFeature(featureConfQuery, entityId);

            // Merges per key: entity features are put into the category map, so a feature present
            // in both ends up as the entity version. Example: category gives "report" with config
            // A and the entity maps "report" with user config B, so the entity row's SDFeature,
            // built from definition, category and B, replaces the category one.
            entityFeatures.forEach((key, innerMap) ->
                toRet.merge(key, innerMap, (existing, incoming) -> {
                    existing.putAll(incoming);
                    return existing;
                })
            );
            return toRet;
        }
        catch(Exception e) {
            // Logs only the entity id, not the exception itself.
            LOGGER.log(Level.SEVERE, "Error in fetching features for the entityID : {0}", entityId);
            return null;
        }
    }

    /**
     * Builds, or returns from cache, the map from field API name to SubEntity for the module's
     * standalone CRUD fields. A cache hit returns the stored map itself, while a fresh build
     * returns an unmodifiable view of it. Any exception yields null.
     */
    public static Map<String,SubEntity> getSubEntitiesMap(SDModule sdModule){
        Long entityId = sdModule.getId();

        // Unchecked cast of the shared cache entry, which is null when nothing has been cached
        // yet.
        Map<Long, Map<String,SubEntity>> subEntityCache = (Map<Long, Map<String,SubEntity>>) CacheUtil.getFromCache(SUB_ENTITY_MAP_CACHE_KEY);

        if(subEntityCache != null && subEntityCache.containsKey(entityId)){
            return subEntityCache.get(entityId);
        }

        // A new shared map is started here and later stored, so entries for other entities are
        // kept once it exists.
        if(subEntityCache == null){
            subEntityCache = new HashMap<>();
        }

        List<Field> fields = new ArrayList<>();
        Map<String,SubEntity> subEntityMap = new HashMap<>();

        List<Field> subEntityFields = EntityFields.getStandaloneCrudFields(sdModule);
        // Keeps a field when its referenced module is a sub entity or sub form, or when no module
        // details exist for the reference; other standalone fields are dropped.
        for (Field field : subEntityFields){
            SDModule moduleDetail = SDModuleUtil.getModuleDetails(field.getRefEntityName());
            if(moduleDetail!=null && ((moduleDetail.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_ENTITY) || (moduleDetail.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM))){
                fields.add(field);
            }else if(moduleDetail == null){
                fields.add(field);
            }
        }

        try{
            // Tests the unfiltered field list: a module with no standalone CRUD fields caches an
            // empty map and skips all queries.
            if(subEntityFields.isEmpty()){
                subEntityCache.put(entityId,subEntityMap);
                CacheUtil.addToCache(SUB_ENTITY_MAP_CACHE_KEY,subEntityCache,SUB_ENTITY_CACHE_TABLES);
                return Collections.unmodifiableMap(subEntityMap);
            }

            List<Long> parentIds = new ArrayList<>();
            // Parent modules are included so mappings defined on a parent entity also match.
            if(SDModuleUtil.getModuleDetails(entityId).getParentEntity() != null){
                parentIds = SDModuleUtil.getParentModules(entityId);
            }

            // Collectors.toMap throws on a duplicate field name, which the catch below turns into
            // a null result.
            Map<String,Field> fieldMap = fields.stream().collect(Collectors.toMap(Field::getName, Function.identity()));
            SelectQuery query = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
            query.addSelectColumn(Column.getColumn("EntityFieldMapping", "MAPPING_ID"));
            query.addSelectColumn(Column.getColumn("EntityFieldMapping", "ENTITY_ID"));
            query.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
            query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            query.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
            query.addSelectColumn(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"));
            query.addSelectColumn(Column.getColumn("EntityFieldMapping","SUB_ENTITY_USER_CONF"));
            query.addSelectColumn(Column.getColumn("EntityDefinition","ENTITY_ID"));
            query.addSelectColumn(Column.getColumn("EntityDefinition","CONFIGURATIONS"));

            Join join1 = new Join("EntityFieldMapping", "ColumnAliases", new String[]{"FIELD_ID"}, new String[]{"COLUMNALIASESID"}, Join.LEFT_JOIN);
            query.addJoin(join1);

            Join join2 = new Join("EntityFieldMapping","EntityDefinition",new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"}, Join.LEFT_JOIN);
            query.addJoin(join2);

            Criteria entityCrit = new Criteria(new Column("EntityDefinition", "ENTITY_ID"), entityId, QueryConstants.EQUAL);

            if(!parentIds.isEmpty()){
                entityCrit = entityCrit.or(new Criteria(new Column("EntityDefinition", "ENTITY_ID"), parentIds.toArray(), QueryConstants.IN));
            }

            // Limits the rows to mappings of this entity or its parents whose API name is one of
            // the kept fields.
            entityCrit = entityCrit.and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), fields.stream().map(Field::getName).toArray(), QueryConstants.IN));
            query.setCriteria(entityCrit);

            // Sorted by PARENT_ID, then ENTITY_ID. Because subEntityMap.put replaces by field
            // name, the row handled last decides which entity's mapping a name keeps.
            List<SortColumn> sortColumns = new ArrayList<>();
            sortColumns.add(new SortColumn("EntityDefinition","PARENT_ID",true,false,true));
            sortColumns.add(new SortColumn("EntityDefinition","ENTITY_ID",true,false,true));
            query.addSortColumns(sortColumns);

            DataObject dataObject = DataAccessUtil.getInstance().get(query);

            // Loads every entity definition of type "sub_entity", so a referenced entity's default
            // CONFIGURATIONS can be found without a query per row.
            query = new SelectQueryImpl(Table.getTable("EntityDefinition"));
            query.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
            query.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
            query.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_TYPE"));
            query.addSelectColumn(Column.getColumn("EntityDefinition", "CONFIGURATIONS"));

            Criteria typeCrit = new Criteria(new Column("EntityDefinition", "ENTITY_TYPE"), "sub_entity", QueryConstants.EQUAL);
            query.setCriteria(typeCrit);

            DataObject subEntityObj = DataAccessUtil.getInstance().get(query);

            // Permission rows for this module, looked up per field in memory by
            // getSubEntityPermission.
            SelectQuery subEntityPermissionqueryQuery = new SelectQueryImpl(Table.getTable("SubEntityPermission"));
            subEntityPermissionqueryQuery.addSelectColumn(Column.getColumn("SubEntityPermission", "ID"));
            subEntityPermissionqueryQuery.addSelectColumn(Column.getColumn("SubEntityPermission", "PARENT_CONDITION"));
            subEntityPermissionqueryQuery.addSelectColumn(Column.getColumn("SubEntityPermission", "FIELD_ID"));
            Criteria criteria = new Criteria(new Column("SubEntityPermission","MODULE_ID"), entityId, QueryConstants.EQUAL);
            subEntityPermissionqueryQuery.setCriteria(criteria);
            DataObject subEntityPermissionObj = DataAccessUtil.getInstance().get(subEntityPermissionqueryQuery);

            Iterator<Row> rows = dataObject.getRows("EntityFieldMapping");
            while (rows.hasNext()){
                Row row = rows.next();

                JSONObject userConf = null;
                // The user configuration is stored as JSON text and stays null when the column is
                // empty.
                if(row.getString("SUB_ENTITY_USER_CONF") != null){
                    userConf = new JSONObject(row.getString("SUB_ENTITY_USER_CONF"));
                }

                JSONObject entityConf = null;
                String fieldName = null;
                Long fieldId = row.getLong("FIELD_ID");
                // The field's alias row is found in the same DataObject by matching
                // COLUMNALIASESID to the mapping's FIELD_ID; its API_NAME is the key into
                // fieldMap.
                if(dataObject.containsTable("ColumnAliases") && dataObject.getFirstRow("ColumnAliases")!=null){
                    Row colRow = dataObject.getRow("ColumnAliases",new Criteria(new Column("ColumnAliases","COLUMNALIASESID"), fieldId, QueryConstants.EQUAL));

                    if(colRow != null){
                        Long refEntityID = colRow.getLong("REFERENCE_ENTITY_ID");
                        fieldName = colRow.getString("API_NAME");

                        // The referenced entity's CONFIGURATIONS act as the base configuration for
                        // the sub-entity; it stays null if that entity is not a sub_entity
                        // definition or has none.
                        if(!subEntityObj.isEmpty()){
                            Row entRow = subEntityObj.getRow("EntityDefinition", new Criteria(new Column("EntityDefinition", "ENTITY_ID"), refEntityID, QueryConstants.EQUAL));
                            if(entRow!=null && entRow.getString("CONFIGURATIONS") != null){
                                entityConf = new JSONObject(entRow.getString("CONFIGURATIONS"));
                            }
                        }
                    }
                }
                // Combines the referenced entity's configuration with the mapping's user
                // configuration; either input may be null.
                JSONObject conf = JSONUtil.getInstance().mergeJSONs(entityConf, userConf);

                Field field = fieldMap.get(fieldName);
                SubEntity subEntity = new SubEntity(field,conf,getSubEntityPermission(subEntityPermissionObj,field));
                subEntityMap.put(field.getName(),subEntity);
            }

            // The finished map is stored under this entity id, and the whole shared map is written
            // back to the cache.
            subEntityCache.put(entityId,subEntityMap);
            CacheUtil.addToCache(SUB_ENTITY_MAP_CACHE_KEY, subEntityCache, SUB_ENTITY_CACHE_TABLES);
            return Collections.unmodifiableMap(subEntityMap);
        }catch (Exception e){
            // Logged at INFO, and the method falls through to return null.
            LOGGER.log(Level.INFO,"Exception while fetching sub entity configurations",e);
        }
        return null;
    }

    /**
     * Finds the first permission row whose FIELD_ID equals the field's id and parses its
     * PARENT_CONDITION as JSON; null when there is no row or no condition.
     */
    private static JSONObject getSubEntityPermission(DataObject obj, Field field) throws DataAccessException {
        Row r= obj.getRow("SubEntityPermission",new Criteria(new Column("SubEntityPermission","FIELD_ID"),field.getId(),QueryConstants.EQUAL));
        if(r!=null && r.getString("PARENT_CONDITION")!=null){
            return new JSONObject(r.getString("PARENT_CONDITION"));
        }else{
            return null;
        }
    }

    /**
     * Returns an empty object, not null, when the module is not found or lacks the feature.
     */
    public static JSONObject getFeatureConfigurations(String entity, String feature){
        Map<String, SDFeature> featureMap = SDModuleUtil.getModuleDetails(entity) !=null ? SDModuleUtil.getModuleDetails(entity).getFeatureMap() : null;
        if(featureMap != null && featureMap.containsKey(feature)){
            return featureMap.get(feature).getConfigurations();
        }
        return new JSONObject();
    }

    public static JSONObject getSubEntityConfigurations(String entity, String field){
        return getSubEntityConfigurations(SDModuleUtil.getModuleDetails(entity), field);
    }

    /**
     * Three outcomes: the field is not a sub-entity gives an empty object; a null or empty
     * configuration gives null; otherwise a new JSONObject built from toMap, so caller edits don't
     * change the configuration held on the module.
     */
    public static JSONObject getSubEntityConfigurations(SDModule sdModule, String field){
        Map<String, SubEntity> subEntityMap = sdModule.getSubEntities();
        if(subEntityMap != null && subEntityMap.containsKey(field)){
            if(subEntityMap.get(field).getConfiguration() != null && !subEntityMap.get(field).getConfiguration().isEmpty()){
                return new JSONObject(subEntityMap.get(field).getConfiguration().toMap());
            }else {
                return null;
            }
        }
        return new JSONObject();
    }

    public static JSONObject getSubEntityGeneralConfigurations(String entity){
        return SDModuleUtil.getModuleDetails(entity).getGeneralConfigurations();
    }

    @SuppressWarnings("unchecked")
    public static BidiMap<Long, String> getFeatureNameMap() {
        BidiMap<Long, String> sdFeatureMap = (BidiMap<Long, String>) CacheUtil.getFromCache("FEATURES_MAP");
        if (sdFeatureMap == null) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FeatureDefinition"));
            selectQuery.addSelectColumn(Column.getColumn("FeatureDefinition","FEATURE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("FeatureDefinition","NAME"));
            try {
                DataObject dobj = DataAccessUtil.getInstance().get(selectQuery);
                if (!dobj.isEmpty()) {
                    sdFeatureMap = new DualHashBidiMap<>();
                    Iterator<Row> rows = dobj.getRows("FeatureDefinition");

                    while (rows.hasNext()) {
                        Row row = rows.next();
                        sdFeatureMap.put(row.getLong("FEATURE_ID"), row.getString("NAME"));
                    }
                    CacheUtil.addToCache("FEATURES_MAP", sdFeatureMap, Arrays.asList("FeatureDefinition"));
                }
            } catch (Exception e) {
                return null;
            }
        }
        return sdFeatureMap;
    }

    /**
     * Builds an unsaved EntityFeatureMapping row; the caller must persist it. An unknown feature
     * name gives a null FEATURE_ID through getKey.
     */
    public static Row constructRowForFeature(Long entityID, String featureName, JSONObject userConfiguration) {

        BidiMap<Long, String> featureIdVsFeatureName = getFeatureNameMap();


        Row row = new Row("EntityFeatureMapping");
        row.set("ENTITY_ID", entityID);
        row.set("FEATURE_ID", featureIdVsFeatureName.getKey(featureName));
        // USER_CONFIGURATIONS is left unset for null or empty configurations rather than storing
        // "{}".
        if(userConfiguration != null && !userConfiguration.isEmpty()) {
            row.set("USER_CONFIGURATIONS", userConfiguration.toString());
        }
        return row;
    }

    /**
     * A feature counts as enabled when its name is a key in the module's feature map; an unknown
     * module gives false.
     */
    public static boolean isFeatureEnabled(String entity, String featureName){
        SDModule module = SDModuleUtil.getModuleDetails(entity);
        if(module != null){
            Map<String, SDFeature> featureMap = module.getFeatureMap();
            return featureMap != null && featureMap.containsKey(featureName);
        }
        return false;
    }

    /**
     * Each feature name is upper-cased and resolved to an SDFeatureEnum constant, for example
     * "report" to REPORT, which then handles the trash or restore for the record. valueOf throws
     * for a name with no constant, which stops the loop and propagates.
     */
    public static void handleTrashedRecords(SDModule module, Long id, Boolean moveToTrash) throws Exception{
        Map<String, SDFeature> featureMap = module.getFeatureMap();
        for (Map.Entry<String, SDFeature> entry : featureMap.entrySet()) {
            SDFeatureEnum.valueOf(entry.getKey().toUpperCase()).handleTrash(module,id,moveToTrash);
        }
    }

    /**
     * Does nothing when the field is missing or not standalone CRUD. Otherwise it overwrites
     * SUB_ENTITY_USER_CONF for this entity and field with the full given configuration, without
     * merging with the stored value.
     */
    public static void updateSubEntityConfigurations(SDModule entity, String fieldName, JSONObject configurations) throws Exception {
        Field field = EntityFields.getFieldByName(entity,fieldName);
        if(field != null && field.isStandaloneCRUD()){
            Long fieldId = field.getId();
            // Without an id on the field, the id is looked up through ColumnAliases by API name,
            // restricted to mappings of this entity.
            if(fieldId == null) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                query.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
                query.addSelectColumn(new Column("ColumnAliases", "API_NAME"));
                Join join1 = new Join("ColumnAliases", "EntityFieldMapping", new String[]{"COLUMNALIASESID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN);
                query.addJoin(join1);
                Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), (Object) fieldName, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entity.getId(), QueryConstants.EQUAL));
                query.setCriteria(criteria);
                DataObject dataObject = DataAccessUtil.getInstance().get(query);
                if (dataObject != null && !dataObject.isEmpty() && dataObject.containsTable("ColumnAliases")) {
                    Row row = dataObject.getFirstRow("ColumnAliases");
                    if (row != null) {
                        fieldId = row.getLong("COLUMNALIASESID");
                    }
                }
            }
            // Still unresolved, the update would have no target field, so it fails with
            // IllegalArgumentException instead.
            if(fieldId == null) {
                throw new IllegalArgumentException("Field ID cannot be null for field: " + fieldName);
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("EntityFieldMapping");
            updateQuery.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), (Object) fieldId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entity.getId(), QueryConstants.EQUAL)));
            updateQuery.setUpdateColumn("SUB_ENTITY_USER_CONF", configurations.toString());
            DataAccessUtil.getInstance().update(updateQuery);
        }
    }

    /**
     * Removes "configuration" diffs whose old and new JSON show no difference, leaving only real
     * changes. It edits the given list in place through the iterator, so the list must support
     * removal. Both values are read through toString and must be JSON object text when non-null.
     */
    public static void checkAndRemoveConfigFieldDiff(List<FieldDiff> fieldDiffs) {
        if(fieldDiffs != null && !fieldDiffs.isEmpty()) {
            Iterator<FieldDiff> iterator = fieldDiffs.iterator();
            while (iterator.hasNext()) {
                FieldDiff fieldDiff = iterator.next();
                if("configuration".equals(fieldDiff.getFieldOrColName())) {
                    JSONObject oldConfig = fieldDiff.getOldValue() != null ? new JSONObject(fieldDiff.getOldValue().toString()) : null;
                    JSONObject newConfig = fieldDiff.getNewValue() != null ? new JSONObject(fieldDiff.getNewValue().toString()) : null;
                    JSONObject result = JSONUtil.getInstance().findDiffJSONObject(oldConfig, newConfig, (String) null);
                    if(result==null || result.isEmpty()) {
                        iterator.remove();
                    }
                }

            }
        }
    }

    /**
     * Runs the query and turns each result row into an SDFeature, sorted into normal or dynamic
     * maps keyed by feature name. Column names are read once, with 1-based indexes as in JDBC, and
     * used as JSON keys.
     */
    private static Map<String, Map<String, SDFeature>> constructSDFeature(SelectQuery query, Long entityId) throws Exception{
        return SDQueryExecutor.execQuery(query, ds -> {
            Map<String, Map<String, SDFeature>> toRet = new HashMap<>();
            Map<String, SDFeature> normalFeatureMap = new HashMap<>();
            Map<String, SDFeature> dynamicFeatureMap = new HashMap<>();
            try {
                int colCount = ds.getColumnCount();
                Object[] headerRow = new Object[colCount];
                for (int i = 0; i < colCount; i++) {
                    headerRow[i] = ds.getColumnName(i + 1);
                }

                JSONObject featureJSON = new JSONObject();
                while (ds.next()) {
                    for (int i = 0; i < colCount; i++) {
                        String key = (String) headerRow[i];
                        Object value = ds.getValue(i + 1);
                        // Every column whose name contains "conf" is parsed from text into a
                        // JSONObject; null values stay null.
                        if(key.contains("conf") && value!=null){
                            value = new JSONObject((String) value);
                        }
                        featureJSON.put(key, value);
                    }

                    // The definition, category and user configurations are removed from the row
                    // JSON and merged, in that order, into a single "configurations" object; a
                    // query lacking user_conf just passes null.
                    JSONObject userConf = JSONUtil.getInstance().mergeJSONs((JSONObject) featureJSON.remove("feature_conf"),(JSONObject) featureJSON.remove("category_conf"),(JSONObject) featureJSON.remove("user_conf"));
                    featureJSON.put("configurations", userConf);
                    featureJSON.put("entity_id", entityId);
                    SDFeature feature = new SDFeature(featureJSON);
                    if (feature.isDynamicFeature()) {
                        dynamicFeatureMap.put(feature.getName(), feature);
                    } else {
                        normalFeatureMap.put(feature.getName(), feature);
                    }
                }
            } catch (Exception e) {
                // On error the maps collected so far are still returned after logging, so the
                // result may be partial rather than failing.
                LOGGER.log(Level.SEVERE, e, () -> String.format("Error in fetching features for the entityID: %d", entityId));
            }
            // Both keys are put even when empty, which the merge in getEntityFeatureMap relies on
            // to match keys between the two results.
            toRet.put("normal_features", normalFeatureMap);
            toRet.put("dynamic_features", dynamicFeatureMap);

            return toRet;
        });
    }

    /**
     * True when at least one category-wide configuration flagged for all entities exists for the
     * feature named "report". The test on the joined NAME column drops rows where the left join
     * found no definition. Query exceptions propagate to the caller.
     */
    public static boolean isReportsEnabledAtCategoryLevel(Long categoryId) throws Exception {

        SelectQuery featureConfQuery = new SelectQueryImpl(Table.getTable("FeatureConfigurations"));

        featureConfQuery.addSelectColumn(Column.getColumn("FeatureConfigurations","ID"));
        Criteria featureConfCriteria = new Criteria(Column.getColumn("FeatureConfigurations","APPLIES_TO_ALL_ENTITIES"), true, QueryConstants.EQUAL);
        featureConfCriteria = featureConfCriteria.and(new Criteria(Column.getColumn("FeatureConfigurations","CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
        featureConfCriteria = featureConfCriteria.and(new Criteria(Column.getColumn("FeatureDefinition","NAME"),"report", QueryConstants.EQUAL));

        featureConfQuery.addJoin(new Join("FeatureConfigurations", "FeatureDefinition", new String[]{"FEATURE_ID"},
            new String[]{"FEATURE_ID"}, Join.LEFT_JOIN));
        featureConfQuery.setCriteria(featureConfCriteria);
        DataObject data = DataAccessUtil.getInstance().get(featureConfQuery);

        return !data.isEmpty();
    }

}// End of SDConfigurationUtil
