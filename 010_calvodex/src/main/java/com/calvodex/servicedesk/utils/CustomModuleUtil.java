/*
 * Looks up custom-module metadata and performs the move of a custom module into ESM scope. Most
 * lookups read a cached copy of a table (EntityReportModule, EntityFieldMapping, category and
 * status handler caches, per-entity field maps, per-module layouts) and filter it in memory,
 * falling back to direct queries where no cache is used. moveToESM first calls
 * validateCMForMoveToESM, which throws before anything changes. It then alters HELPDESKID columns,
 * clears HELPDESKID on the module's data and metadata inside the request's transaction, and
 * finally drops cached data for every table it touched. Some helpers swap MDHThreadLocal's
 * helpdesk and user, or the API context's portal, and restore them afterwards.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DynamicEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomModuleUtil {
    /**
     * Cache key under which getEntityFieldMap keeps the whole EntityFieldMapping table; the field
     * and entity lookups below filter that cached copy in memory instead of querying the database
     * each time.
     */
    public static final String ENTITY_FIELD_MAP = "ENTITY_FIELD_MAP";
    /**
     * Name of the LRU cache that getLayoutForEntity fills with each module's layouts JSON, keyed
     * by the module id.
     */
    public static final String ENTITY_LAYOUT_MAP = "ENTITY_LAYOUT_MAP";

    private static final Logger LOGGER = Logger.getLogger(CustomModuleUtil.class.getName());

    /**
     * Returns the ids of the reports mapped to the given module
     * @param moduleId
     */
    public static List<Long> getReportIdForModule(Long moduleId) throws Exception{
        List<Long> reportIds = new ArrayList<>();
        // Reads the cached copy of the whole EntityReportModule table and filters it in memory by
        // ENTITY_ID; a module with no mapping gives an empty list, never null.
        DataObject reportDO = getEntityReportDO();
        Criteria criteria = new Criteria(Column.getColumn("EntityReportModule","ENTITY_ID"),moduleId,0);
        DataObject filteredDO = reportDO.getDataObject("EntityReportModule",criteria);
        Iterator<Row> iterator = filteredDO.getRows("EntityReportModule");
        while(iterator.hasNext()) {
            Row row = iterator.next();
            reportIds.add(row.getLong("REPORT_ID"));
        }
        return reportIds;
    }

    /** The id of the entity of that API name (EntityDefinition, whatever the case of its letters); null for none. */
    public static Long getEntityID(String entityName) throws Exception {
        DataObject dObj = DataAccessUtil.getInstance().get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), entityName, 0, false));
        // containsTable is false when no row matched, which is how the null result arises.
        return dObj.containsTable("EntityDefinition") ? dObj.getFirstRow("EntityDefinition").getLong("ENTITY_ID") : null;
    }

    /**
     * Reads Report_Modules by ENTITY_NAME and returns the MODULE_ID of the first matching row, or
     * null when none matches; it shares its name with the Long overload but reads a different
     * table and column.
     */
    public static Long getReportIdForModule(String entity) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("Report_Modules", "ENTITY_NAME"), entity, 0);
        DataObject dobj = DataAccessUtil.getInstance().get("Report_Modules", criteria);
        Row row = null;
        if(dobj.containsTable("Report_Modules")) {
            row = dobj.getFirstRow("Report_Modules");
        }
        return row != null ? row.getLong("MODULE_ID") : null;
    }

    /**
     * Same in-memory filtering as getReportIdForModule, but over several module ids passed as one
     * array in a single Criteria. Any failure, including a failed cache load, is logged and
     * rethrown as SDPAPIException 4004, so callers lose the original exception type.
     */
    private static ArrayList<Long> getReportIdsForModules(List<Long> moduleIds) throws Exception{
        ArrayList<Long> reportIdsToRet=new ArrayList<>();
        try{
            DataObject reportDO = getEntityReportDO();
            Criteria criteria = new Criteria(Column.getColumn("EntityReportModule","ENTITY_ID"),moduleIds.toArray(),8);
            DataObject filteredDO = reportDO.getDataObject("EntityReportModule",criteria);
            Iterator<Row> iterator = filteredDO.getRows("EntityReportModule");
            while(iterator.hasNext()){
                Row row = iterator.next();
                reportIdsToRet.add((row.getLong("REPORT_ID")));
            }
            return reportIdsToRet;
        } catch (Exception exception){
            LOGGER.log(Level.SEVERE,exception.getMessage(),exception);
            throw new SDPAPIException(4004);
        }
    }

    private static DataObject getEntityReportDO() throws Exception {
        // On a cache miss the whole EntityReportModule table is read with no criteria and cached
        // under ENTITY_REPORT, together with its table name; later calls reuse the cached copy
        // while it is present.
        DataObject reportDO = (DataObject)CacheUtil.getFromCache("ENTITY_REPORT");
        if(reportDO==null){
            reportDO=DataAccessUtil.getInstance().get("EntityReportModule",(Criteria)null);
            CacheUtil.addToCache("ENTITY_REPORT",reportDO,Arrays.asList("EntityReportModule"));
        }
        return reportDO;
    }

    /**
     * Gives the ids of the entities the field is mapped to
     * @param fieldId
     */
    public static List<Long> getEntitiesForField(Long fieldId) throws Exception {
        List<Long> entityIds = new ArrayList<>();
        // Filters the cached mapping in memory; a field mapped to several entities yields each of
        // their ids, and an unmapped field gives an empty list.
        DataObject dobj = getEntityFieldMap();
        Iterator<Row> iter = dobj.getRows("EntityFieldMapping",new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"),fieldId,0));
        while(iter.hasNext()){
            entityIds.add(iter.next().getLong("ENTITY_ID"));
        }
        return entityIds;
    }

    /**
     * Gives the cached entity field mapping
     */
    private static DataObject getEntityFieldMap() throws Exception {
        // On a miss the entire EntityFieldMapping table is read with no criteria and cached under
        // ENTITY_FIELD_MAP along with its table name, so later lookups skip the database.
        DataObject mappingDO = (DataObject)CacheUtil.getFromCache(ENTITY_FIELD_MAP);
        if(mappingDO==null){
            List<String> tableNames=Arrays.asList("EntityFieldMapping");
            mappingDO=DataAccessUtil.getInstance().get(tableNames,(Criteria)null);
            CacheUtil.addToCache(ENTITY_FIELD_MAP,mappingDO, tableNames);
        }
        return mappingDO;
    }

    /**
     * Ids of the fields mapped to the given entity, read from the cached mapping; the HashSet
     * drops duplicate FIELD_ID values and keeps no order.
     */
    public static Set<Long> getFieldIdsOnlyForCurrentEntity(Long entityId) throws Exception {
        Set<Long> fieldIds = new HashSet<>();
        DataObject dobj = getEntityFieldMap();
        Iterator<Row> iter = dobj.getRows("EntityFieldMapping",new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"),entityId,0));
        while(iter.hasNext()){
            fieldIds.add(iter.next().getLong("FIELD_ID"));
        }
        return fieldIds;
    }

    public static JSONArray getLayoutForEntity(SDModule module) throws Exception{
        // Layouts come from the LRU cache keyed by module id. Modules whose handler is not a
        // DynamicEntityHandler get null. On a miss the layouts list API at <entity path>/<module
        // id>/layouts is called, and the result is cached only when that call succeeds, registered
        // with the four layout tables.
        JSONArray layouts =  (JSONArray)CacheUtil.getFromLRUCache(ENTITY_LAYOUT_MAP, module.getId());
        if (layouts == null) {
            if (!(module.getHandlerInstance() instanceof DynamicEntityHandler)) {
                return null;
            }
            Entity moduleEntity = ((DynamicEntityHandler) module.getHandlerInstance()).getModuleEntity();
            APIRequest req = SDPAPIUtil.invokeListAPICall("layout", null, moduleEntity.getPath() + "/" + module.getId() + "/layouts",
                    null, true, true);
            if (SDPAPIUtil.isAPICallSuccessfull(req)) {
                layouts = req.result.getResultJSON(EntityOperation.GET).getJSONArray("layouts");
                CacheUtil.addToLRUCache(ENTITY_LAYOUT_MAP, module.getId(), layouts, Arrays.asList("EntityLayoutMapping", "LayoutConfig", "LayoutSectionMapping", "SectionConfig"));
            }
        }
        // A deep clone is returned so callers can edit the layouts without altering the cached
        // array.
        return JSONUtil.deepCloneJSONArray(layouts);
    }

    /**
     * Gives the report ids of the modules the field is associated with
     * @param fieldId
     */
    public static ArrayList<Long> getReportModulesForField(Long fieldId) throws Exception{
        // Chains two lookups: field id to entity ids through getEntitiesForField, then entity ids
        // to report ids. Any failure is logged and rethrown as a fresh SDPAPIException 4004, so a
        // 4004 from getReportIdsForModules is logged twice and wrapped again.
        ArrayList<Long> reportIds=new ArrayList<>();
        try{
            List<Long> moduleIds = getEntitiesForField(fieldId);
            reportIds=getReportIdsForModules(moduleIds);
            return reportIds;
        }catch(Exception exception){
            LOGGER.log(Level.SEVERE,exception.getMessage(),exception);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Gets the EntityID for given FieldID
     * @param fieldID
     */
    public static Long getEntityIDForField(Long fieldID) throws Exception {
        // Queries the database directly instead of the cached mapping. When the field is mapped to
        // several entities only the first returned row is used, and the query sets no ordering.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
        sql.addSelectColumn(Column.getColumn("EntityFieldMapping", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), fieldID, 0));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj!=null && dObj.containsTable("EntityFieldMapping")) {
            Row row = dObj.getFirstRow("EntityFieldMapping");
            return row.getLong("ENTITY_ID");
        }
        return null;
    }

    /**
     * Two-way map between field ids (COLUMNALIASESID) and API names for one entity, cached per
     * entity id under ENTITY_FIELD_ID_NAME_MAP_<id>.
     */
    public static BidiMap<Long, String> getFieldIdNameMap(Long entityId) {
        BidiMap<Long, String> field_id_name_map = (BidiMap<Long, String>) CacheUtil.getFromCache("ENTITY_FIELD_ID_NAME_MAP_" + entityId);
        if(field_id_name_map == null) {
            field_id_name_map = new DualHashBidiMap<>();
            try {
                SDModule moduleDetail = SDModuleUtil.getModuleDetails(entityId);
                List<String> tableNames = Arrays.asList("ColumnAliases", "EntityFieldMapping");
                // Fields are taken from the module's category and restricted to mappings of the
                // entity itself or of any parent module, so inherited fields resolve by name too.
                Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"),moduleDetail.getCategoryId(), 0);
                ArrayList<Long> parentIds = SDModuleUtil.getParentModules(entityId);
                // The list returned by getParentModules is extended with the entity's own id, and
                // that combined list feeds the criteria.
                parentIds.add(entityId);
                crit = crit.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"),parentIds.toArray(),8));
                DataObject dob = DataAccessUtil.getInstance().get(tableNames, crit);
                Iterator<Row> iter = dob.getRows("ColumnAliases");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    // DualHashBidiMap keeps values unique: if two fields share an API name, the
                    // later put removes the earlier id, so getFieldId returns whichever was read
                    // last.
                    field_id_name_map.put(row.getLong("COLUMNALIASESID"), row.getString("API_NAME"));
                }
                CacheUtil.addToCache("ENTITY_FIELD_ID_NAME_MAP_" + entityId, field_id_name_map, tableNames);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while fetching field ID/Name map for entity {0} \n {1}", new Object[]{entityId, e.getMessage()});
            }
        }
        return field_id_name_map;
    }


    /**
     * Direct query for the field of one category with the given API name; null when no row comes
     * back.
     */
    public static Long getFieldIdByCategory(Long categoryId,String fieldName) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"),categoryId,0);
        criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases","API_NAME"),fieldName,0));
        selectQuery.setCriteria(criteria);
        Row row = DataAccessUtil.getInstance().get(selectQuery).getFirstRow("ColumnAliases");
        return row != null ? row.getLong("COLUMNALIASESID") : null;
    }

    /**
     * Resolves a name through the cached bidirectional map; getKey gives null when the name is
     * unknown or when the map load failed and left it empty.
     */
    public static Long getFieldId(Long entityId, String fieldName) {
        BidiMap<Long, String> field_id_name_map = getFieldIdNameMap(entityId);
        return field_id_name_map.getKey(fieldName);
    }

    /**
     * Returns the DataObject cached by the named entity's handler. The cast throws
     * ClassCastException when that handler is not a CachedEntityHandler; the category and status
     * lookups below swallow it.
     */
    private static DataObject getCachedDO(String entityName) throws Exception {
        DataObject categoryDO = ((CachedEntityHandler) Entity.getByName(entityName).getHandlerInstance()).getFromCache();
        return categoryDO;
    }

    /**
     * Follows parent links recursively until it reaches a request that is not a sub-request; a
     * top-level request is returned unchanged.
     */
    public static APIRequest getTopParentFromGivenAPIRequest(APIRequest apiRequest){
        return apiRequest.isSubRequest() ? getTopParentFromGivenAPIRequest(((APIRequest.SubApiRequest) apiRequest).getParentRequest()) : apiRequest;
    }

    /**
     * Category name for an id, read from the entity_category handler cache; any exception on the
     * way gives null instead of propagating.
     */
    public static String getCategoryName(Long categoryId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"), categoryId, 0);
            return getCachedDO("entity_category").getRow("EntityCategories", crit).getString("NAME");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Inverse of getCategoryName over the same cached rows, matching on NAME; any exception gives
     * null.
     */
    public static Long getCategoryId(String categoryName) {
        try {
            Criteria crit = new Criteria(Column.getColumn("EntityCategories", "NAME"), categoryName, 0);
            return getCachedDO("entity_category").getRow("EntityCategories", crit).getLong("CATEGORY_ID");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the Custom_Modules license module is enabled. Otherwise the CUSTOM_MODULE global
     * config must hold exactly "true", case-sensitive, so "TRUE" gives false. A failure in either
     * check is logged at info level and gives false.
     */
    public static boolean isCustomModuleEnabled() {
        boolean isEnabled = false;
        try {
            isEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Custom_Modules");
            if (!isEnabled) {
                String isCustomModuleEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("CUSTOM_MODULE", "CUSTOM_MODULE");
                isEnabled = isCustomModuleEnabled != null && isCustomModuleEnabled.equals("true");
            }
        } catch (Exception e) {
            LOGGER.info("Custom Module license check failed");
        }
        return isEnabled;
    }

    /**
     * Custom modules must be enabled at all; then the module's feature flag named by the lowercase
     * WORKFLOW enum name decides. Any exception is logged and gives false.
     */
    public static boolean isCustomModuleAutomationsEnabled(String entityName) {
        try {
            if(!isCustomModuleEnabled()){
                return false;
            }
            SDModule module = SDModuleUtil.getModuleDetails(entityName);
            return module.isFeatureEnabled(SDFeatureEnum.WORKFLOW.name().toLowerCase());
        } catch (Exception e) {
            LOGGER.info("Custom Module Rule Config check failed");
            return false;
        }
    }

    /**
     * Internal status name for an id from the entity_status handler cache; any exception gives
     * null.
     */
    public static String getStatusName(Long statusId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("EntityStatusDefinition", "STATUS_ID"), statusId, 0);
            return getCachedDO("entity_status").getRow("EntityStatusDefinition", crit).getString("INTERNAL_NAME");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Inverse of getStatusName over the same cached rows, matching on INTERNAL_NAME; any exception
     * gives null.
     */
    public static Long getStatusId(String statusName) {
        try {
            Criteria crit = new Criteria(Column.getColumn("EntityStatusDefinition", "INTERNAL_NAME"),statusName, 0);
            return getCachedDO("entity_status").getRow("EntityStatusDefinition", crit).getLong("STATUS_ID");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a map from field name to field JSON for a dynamic module's form, merging API field
     * data with mapping flags, lookup entities and choice lists. Options for radio and checkbox
     * fields are gathered under a shared allowed_values key.
     */
    public static JSONObject getMetaInfoForDynamicEntities(SDModule module){
        JSONObject fields = new JSONObject();
        try {
            // Fetches the module's fields for the form customizer through the fields API, asking
            // for at most 100 rows.
            APIRequest req = SDPAPIUtil.invokeConvenienceOperation("udf_field",null,"modules/"+module.getId()+"/fields",EntityOperation.GET,new JSONObject().put("list_info",new JSONObject().put("row_count",100)).put("for","form_customizer"),null,"allowed_values", null, true, true, false, true, null, true);
            JSONArray fieldsArray = req.result.er.getResultJSON(EntityOperation.GET).getJSONArray("fields");
            JSONObject allowedValues = new JSONObject();
            // The module's EntityFieldMapping rows are loaded once before the loop, so each
            // field's NULLABLE and UNIQUE flags are read from memory rather than queried per
            // field.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
            selectQuery.addSelectColumn(new Column("EntityFieldMapping","MAPPING_ID"));
            selectQuery.addSelectColumn(new Column("EntityFieldMapping","FIELD_ID"));
            selectQuery.addSelectColumn(new Column("EntityFieldMapping","NULLABLE"));
            selectQuery.addSelectColumn(new Column("EntityFieldMapping","UNIQUE"));
            Criteria fieldCrit = new Criteria(new Column("EntityFieldMapping", "ENTITY_ID"), module.getId(), 0);
            selectQuery.setCriteria(fieldCrit);
            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            for (int i = 0; i < fieldsArray.length(); i++) {
                JSONObject fieldObject = fieldsArray.getJSONObject(i);
                Long id = fieldObject.getLong("id");
                // The API's nullable flag is replaced by its inverse, mandatory, and the nullable
                // key is dropped.
                if(fieldObject.has("nullable")){
                    fieldObject.put("mandatory",!fieldObject.getBoolean("nullable"));
                    fieldObject.remove("nullable");
                }
                // Mapping flags override the API values when present: NULLABLE=false gives
                // mandatory=true, and UNIQUE is copied as is. A null column leaves the API-derived
                // value in place.
                if (!dataObject.isEmpty()) {
                    Row row = dataObject.getRow("EntityFieldMapping", new Criteria(new Column("EntityFieldMapping", "FIELD_ID"), id, 0));
                    if (row != null) {
                        if (row.get("NULLABLE") != null) {
                            fieldObject.put("mandatory", !row.getBoolean("NULLABLE"));
                        }
                        if (row.get("UNIQUE") != null) {
                            fieldObject.put("unique", row.getBoolean("UNIQUE"));
                        }
                    }
                }
                // lookup_entity comes from the reference entity's name; a Pick List field without
                // one takes the name of the option entity bound to its field id.
                JSONObject refObj = fieldObject.optJSONObject("reference_entity");
                String lookUpEntityName = refObj != null ? refObj.getString("name") : null;
                if (lookUpEntityName == null && fieldObject.has("field_type") && fieldObject.get("field_type").equals("Pick List")) {
                    lookUpEntityName = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFFieldId(fieldObject.getLong("id")).getName();
                }
                if(fieldObject.has("field_type")) {
                    fieldObject.put("display_type", fieldObject.get("field_type"));
                    // Radio and CheckBox fields get their choices stored under allowed_values by
                    // field name. With a reference entity, a reference preview call is made using
                    // the field's criteria and attributes; otherwise the field's own options are
                    // listed with id and name. Both ask for at most 100 rows.
                    if (fieldObject.get("field_type").equals("Radio") || fieldObject.get("field_type").equals("CheckBox")) {
                        if(!fieldObject.isNull("reference_entity")){
                            String referenceEntityName=fieldObject.getJSONObject("reference_entity").getString("name");
                            JSONArray searchCriteria=fieldObject.getJSONArray("criteria");
                            JSONObject listInfoOption=new JSONObject().put("module",new JSONObject().put("name",module.getName())).put("list_info",new JSONObject().put("search_criteria",searchCriteria).put("row_count",100).put("start_index",1)).put("reference_entity",new JSONObject().put("name",referenceEntityName)).put("additional_attributes",fieldObject.getJSONObject("additional_attributes")).put("name",fieldObject.getString("name"));
                            APIRequest apiRequestUDF = SDPAPIUtil.invokeConvenienceOperation("udf_field", null, "udf_fields/reference_entity_preview", EntityOperation.GET, listInfoOption, null, "reference_entity_preview", null, true, true, false, true, null);
                            JSONArray optionsArray=apiRequestUDF.result.er.getResultJSON(EntityOperation.GET).getJSONArray(fieldObject.getString("name"));
                            allowedValues.put(fieldObject.getString("name"), optionsArray);
                        }else{
                            JSONObject listInfoOption = new JSONObject().put("fields_required", new JSONArray(new String[]{"id","name"})).put("row_count", 100);
                            APIRequest apiRequestUDF = SDPAPIUtil.invokeListAPICall("option", listInfoOption, "udf_fields/" + id + "/options", null, true, false);
                            JSONArray optionsArray = apiRequestUDF.er.getResultJSON(EntityOperation.GET).optJSONArray("options");
                            allowedValues.put(fieldObject.getString("name"), optionsArray);
                        }
                    }
                    // A field with standalone_crud true and add_reference_entity "after" is
                    // reported with the sub-form field type. Both helper keys are then removed, so
                    // they do not reach the output for typed fields.
                    if(fieldObject.optBoolean("standalone_crud") && "after".equals(fieldObject.optString("add_reference_entity"))) {
                        fieldObject.put("field_type", CustomModuleConstants.CustomFieldType.SUB_FORM.getFieldName());
                    }
                    fieldObject.remove("standalone_crud");
                    fieldObject.remove("add_reference_entity");
                }
                // fieldsArray.getJSONObject(i) is the same object as fieldObject, so the
                // translated display name and the other edits all land in the stored field.
                fieldObject.put("display_name",SDPAPIUtil.getI18NString(fieldsArray.getJSONObject(i).optString("display_name")));
                fieldObject.put("lookup_entity", lookUpEntityName);
                // For Html fields, images_api copies is_inline_image_supported. field_type is read
                // here after the possible sub-form rewrite above.
                if("Html".equals(fieldObject.get("field_type")) && !fieldObject.isNull("additional_attributes")){
                    JSONObject additionalAttributes = fieldObject.getJSONObject("additional_attributes");
                    if(additionalAttributes.has("is_inline_image_supported")){
                        fieldObject.put("images_api", additionalAttributes.getBoolean("is_inline_image_supported"));
                    }
                }
                fieldObject.remove("additional_attributes");
                // Fields are keyed by name in the result. allowed_values shares that key space and
                // is put again after every field once any choices exist, so the final value holds
                // all of them.
                fields.put(fieldsArray.getJSONObject(i).getString("name"),fieldsArray.getJSONObject(i));
                if(!allowedValues.isEmpty()){
                    fields.put("allowed_values", allowedValues);
                }
            }
            if(fields.isEmpty()){
                return fields;
            }

            return fields;
        }catch (Exception ex) {
            LOGGER.severe("Exception occurs while fetching fields from ColumnAliases for Dynamic Entity");
        }
        return fields;
    }

    public static Long getFeatureIdByName(String featureName) throws Exception{
        // Resolves a feature name through ResourcesUtil and returns the FEATURE_ID of the first
        // FeatureDefinition row.
        DataObject entityDO = ResourcesUtil.getInstance().get("FeatureDefinition", new Criteria(Column.getColumn("FeatureDefinition", "NAME"), featureName, 0));
        Row entityRow = entityDO.getFirstRow("FeatureDefinition");
        Long featureId = entityRow.getLong("FEATURE_ID");
        return(featureId);
    }

    /**
     * Builds a sub_entity bean describing the named module: singular name, plural name, its id and
     * a tuple limit of 100. The caller's bean is merged in after these defaults. Any failure is
     * logged at info level and gives null.
     */
    public static EntityBeanObject getSubEntityJSON(String entity, JSONObject bean) {
        try {
            EntityBeanObject sub_entity = EntityBeanObject.getNewBeanObject(Entity.getByName("sub_entity"));
            SDModule entityDetails = SDModuleUtil.getModuleDetails(entity);
            sub_entity.put("singular_name", entityDetails.getName());
            sub_entity.put("name", entityDetails.getPluralName());
            sub_entity.put("sub_entity", new JSONObject().put("id", entityDetails.getId()));
            sub_entity.put("tuple_properties", new JSONObject().put("limit", 100));
            sub_entity.merge(bean);
            return sub_entity;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error while getting sub entity details for " + entity);
        }
        return null;
    }

    /**
     * Checks that must pass before moveToESM changes anything: the module has a layout, its names
     * do not clash, the configuration-entity limit is not reached, and no field references data
     * outside the allowed set. Each failed check throws SDPAPIException.
     */
    private static void validateCMForMoveToESM(SDModule module) throws Exception {
        JSONArray layoutArray = getLayoutForEntity(SDModuleUtil.getModuleDetails(module.getName()));
        if(layoutArray == null || layoutArray.isEmpty()){
            throw new SDPAPIException("apicodes.30003", 4001);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name",module.getName());
        jsonObject.put("api_plural_name",module.getApiPluralName());
        jsonObject.put("display_name", module.getDisplayValue());
        // The plural display name takes the same singular display value, so the uniqueness check
        // compares that text for both fields.
        jsonObject.put("display_plural_name", module.getDisplayValue());
        Entity customModule = Entity.getByName("custom_module");
        EntityBeanObject inputJSON = EntityBeanObject.getNewBeanObject(customModule, jsonObject);
        // With isMoveToEsm true, doBatchUniqueCheck clears the thread's helpdesk and user while
        // querying. It also adds a criterion on EntityDefinition.HELPDESKID built from the current
        // helpdesk id, so names are compared beyond the current helpdesk.
        doBatchUniqueCheck(customModule, Arrays.asList(customModule.getFieldByName("name"),customModule.getFieldByName("api_plural_name")),inputJSON, null,false, true);
        doBatchUniqueCheck(customModule, Arrays.asList(customModule.getFieldByName("display_name"),customModule.getFieldByName("display_plural_name")),inputJSON, null,false, true);

        // Counts configuration-type entities whose HELPDESKID is null. When 20 or more exist the
        // move is refused with 4018; for example 19 lets it proceed and 20 blocks it.
        SelectQuery selQuery = new SelectQueryImpl(Table.getTable("EntityDefinition"));
        selQuery.addSelectColumn(new Column("EntityDefinition", "ENTITY_ID").count());
        Criteria confCriteria = new Criteria(new Column("EntityDefinition", "ENTITY_TYPE"), "configuration", 0);
        confCriteria = confCriteria.and(new Column("EntityDefinition", "HELPDESKID"), null, 0);
        selQuery.setCriteria(confCriteria);
        long count = DBUtilitiesOP.getInstance().executeAndGetCountFromDB(selQuery, 1);
        if(count >= 20l) {
            throw new SDPAPIException(4018);
        }
        // Finds the module's fields whose API_NAME is compared against created_by and updated_by
        // and that carry a reference. Entity references are compared against the ids of orguser,
        // site, department, cm_option, attachment and media. Column references are compared
        // against fields mapped to entities with null HELPDESKID. Any returned row blocks the
        // move, and the error carries those fields' alias names.
        List<String> esmEntities = Arrays.asList("orguser", "site", "department", "cm_option", "attachment", "media");
        List<String> entityFields = Arrays.asList("created_by", "updated_by");
        selQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        selQuery.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
        selQuery.addSelectColumn(new Column("ColumnAliases", "ALIASNAME"));
        selQuery.addSelectColumn(new Column("ColumnAliases", "REFERENCE_COLUMN_ID"));
        Join efmJoin = new Join("ColumnAliases", "EntityFieldMapping", new String[]{"COLUMNALIASESID"}, new String[]{"FIELD_ID"}, 1);
        selQuery.addJoin(efmJoin);
        Criteria colCrit = new Criteria(new Column("EntityFieldMapping", "ENTITY_ID"),module.getId(),0);
        colCrit = colCrit.and(new Criteria(new Column("ColumnAliases", "API_NAME"),entityFields.toArray(),9));
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EntityDefinition"));
        subQuery.addSelectColumn(new Column("EntityDefinition", "ENTITY_ID"));
        subQuery.setCriteria(new Criteria(new Column("EntityDefinition", "API_NAME"), esmEntities.toArray(),8));
        Column derColumn = new DerivedColumn("ENTITY_ID", subQuery);
        subQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        subQuery.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
        Join subEfmJoin = new Join("ColumnAliases", "EntityFieldMapping", new String[]{"REFERENCE_COLUMN_ID"}, new String[]{"FIELD_ID"}, 1);
        subQuery.addJoin(subEfmJoin);
        subEfmJoin = new Join("EntityFieldMapping", "EntityDefinition", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 1);
        subQuery.addJoin(subEfmJoin);
        Criteria subQueryCrit = new Criteria(new Column("EntityDefinition", "HELPDESKID"), null, 0);
        subQueryCrit = subQueryCrit.and(new Column("ColumnAliases", "REFERENCE_COLUMN_ID"),null,1);
        subQuery.setCriteria(subQueryCrit);
        Column dColumn = new DerivedColumn("COLUMNALIASESID", subQuery);
        Criteria refEntCrit = new Criteria(new Column("ColumnAliases", "REFERENCE_ENTITY_ID"), null, 1).and( new Criteria(new Column("ColumnAliases", "REFERENCE_ENTITY_ID"),derColumn,9));
        Criteria refColCrit = new Criteria(new Column("ColumnAliases", "REFERENCE_COLUMN_ID"), null, 1).and( new Criteria(new Column("ColumnAliases", "REFERENCE_COLUMN_ID"),dColumn,9));
        colCrit = colCrit.and(refEntCrit.or(refColCrit));
        selQuery.setCriteria(colCrit);
        DataObject colObj = DataAccess.get(selQuery);
        if(!colObj.isEmpty()) {
            Iterator<Row> rows = colObj.getRows("ColumnAliases");
            List<String> fieldNames = new ArrayList<>();
            rows.forEachRemaining(row -> fieldNames.add(row.getString("ALIASNAME")));
            throw new SDPAPIException("custom.move.esm", 4001, fieldNames);
        }
    }

    /**
     * Moves the given custom module to ESM scope: clears HELPDESKID on its tables and related records,
     * restricts its custom permission to the org admin role and removes its feature mappings other than udf.
     * @param module
     * @param apiRequest
     */
    public static void moveToESM(SDModule module, APIRequest apiRequest) throws Exception {
        // The flags record which tables already had their HELPDESKID column changed, so the catch
        // block changes back only those.
        boolean udfTableUpdated = false;
        boolean multiselectUpdated = false;
        boolean attachentPresent = false;
        boolean attachmentUpdated = false;
        String tableName = null;
        String multiSelectTable = null;
        String attachmentTable = null;
        // Validation runs before any schema or data change, so a failure here leaves everything
        // untouched.
        validateCMForMoveToESM(module);
        try {
            // HELPDESKID column changes on the module table, its multiselect table and its
            // attachments table are made before the transaction begins, and the catch block undoes
            // them one by one.
            tableName = module.getIdentifierField().getTableName();
            if(tableName != null) {
                MetaDataUtil.getTableDefinitionByName(tableName);
                DynamicMetaDataUtil.modifyDynamicColumn(tableName, "HELPDESKID", 19, null, true);
                udfTableUpdated = true;
            }
            multiSelectTable = ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(module.getCategoryId(), module.getId()).getString("current_multiselect_table");
            if(multiSelectTable != null) {
                DynamicMetaDataUtil.modifyDynamicColumn(multiSelectTable, "HELPDESKID", 19, null, true);
                multiselectUpdated = true;
            }
            Field attachmentField = EntityFields.getFieldByName(module, "attachments");
            if(attachmentField != null) {
                DynamicMetaDataUtil.modifyDynamicColumn(attachmentField.getTableName(), "HELPDESKID", 19, null, true);
                attachentPresent = true;
                attachmentUpdated = true;
                attachmentTable = attachmentField.getTableName();
            }
            // Data updates from here on run inside the request's transaction.
            apiRequest.beginTxn();
            if(tableName != null) {
                // With no criteria, HELPDESKID is cleared on every row of the module's table, and
                // likewise for its multiselect table.
                updateHelpdesk(tableName, null, null);
            }
            if(multiSelectTable != null) {
                updateHelpdesk(multiSelectTable, null, null);
            }
            List<String> fieldTableList = new ArrayList<>();
                // Subquery of every field id mapped to this module. It first clears the pick list
                // values of those fields. It is then extended with TABLENAME, COLUMNNAME and a
                // filter on fields referencing the attachment entity, to find the module's
                // attachment columns.
                SelectQuery subQueryForNonAssociatedFields = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                subQueryForNonAssociatedFields.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
                Join mappingJoin = new Join("ColumnAliases", "EntityFieldMapping", new String[]{"COLUMNALIASESID"}, new String[]{"FIELD_ID"}, 1);
                subQueryForNonAssociatedFields.addJoin(mappingJoin);
                Criteria subCriteria = new Criteria(new Column("EntityFieldMapping", "ENTITY_ID"), module.getId(), 0);
                subQueryForNonAssociatedFields.setCriteria(subCriteria);
                Column derivedColumn = new DerivedColumn("COLUMNALIASESID", subQueryForNonAssociatedFields);
                updateHelpdesk("UDF_PickListValues", null, new Criteria(new Column("UDF_PickListValues", "FIELD_ID"), derivedColumn, 8));
                Long attachmentId = SDModuleUtil.getEntityID("attachment");
                subQueryForNonAssociatedFields.addSelectColumn(new Column("ColumnAliases", "TABLENAME"));
                subQueryForNonAssociatedFields.addSelectColumn(new Column("ColumnAliases", "COLUMNNAME"));
                subCriteria = subCriteria.and(new Criteria(new Column("ColumnAliases", "REFERENCE_ENTITY_ID"), attachmentId, 0));
                subQueryForNonAssociatedFields.setCriteria(subCriteria);
                DataObject fDobj = DataAccessUtil.getInstance().get(subQueryForNonAssociatedFields);
                if (!fDobj.isEmpty()) {
                    Iterator<Row> rows = fDobj.getRows("ColumnAliases");
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        String refTableName = row.getString("TABLENAME");
                        String refColumnName = row.getString("COLUMNNAME");
                        fieldTableList.add(refTableName);
                        SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable(refTableName));
                        subQuery1.addSelectColumn(new Column(refTableName, refColumnName));
                        Column derColumn = new DerivedColumn(refColumnName, subQuery1);
                        // For each attachment column, SDeskAttachment rows whose ATTACHMENTID
                        // matches a value stored in that column have HELPDESKID cleared.
                        updateHelpdesk("SDeskAttachment", null, new Criteria(new Column("SDeskAttachment", "ATTACHMENTID"), derColumn, 8));
                    }
                }
            // For each reference field: created_by and updated_by are only remembered for the
            // update below. Attachment fields clear the linked SDeskAttachment rows, and the
            // attachments field also clears its whole table. Media fields get their HELPDESKID
            // column changed, then clear their table, the FileInfo rows behind the media and the
            // MediaDetails rows.
            List<Field> refEntityFields = EntityFields.getRefEntityFields(module);
            Field createdByField = null;
            Field updatedByField = null;
            for (Field field : refEntityFields) {
                if (field.getName().equals("created_by")) {
                    createdByField = field;
                    continue;
                }
                if (field.getName().equals("updated_by")) {
                    updatedByField = field;
                    continue;
                }
                if (field.getRefEntityName().equals("attachment")) {
                    String refTableName = field.getTableName();
                    String refColName = field.getColumnName();
                    fieldTableList.add(refTableName);
                    if (field.getName().equals("attachments")) {
                        updateHelpdesk(refTableName, null, null);
                    }
                    SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable(refTableName));
                    subQuery1.addSelectColumn(new Column(refTableName, refColName));
                    Column derColumn = new DerivedColumn(refColName, subQuery1);
                    updateHelpdesk("SDeskAttachment", null, new Criteria(new Column("SDeskAttachment", "ATTACHMENTID"), derColumn, 8));
                    continue;
                }
                if (field.getRefEntityName().equals("media")) {
                    String refTableName = field.getTableName();
                    String refColName = field.getColumnName();
                    fieldTableList.add(refTableName);
                    DynamicMetaDataUtil.modifyDynamicColumn(refTableName, "HELPDESKID", 19, null, true);
                    updateHelpdesk(refTableName, null, null);
                    // FILEID values are reached through the MediaDetails rows whose MEDIAID
                    // appears in the field's column; FileInfo rows with those ids are cleared
                    // first, then the MediaDetails rows themselves.
                    SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable("MediaDetails"));
                    subQuery1.addSelectColumn(new Column("MediaDetails", "FILEID"));
                    SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable(refTableName));
                    subQuery2.addSelectColumn(new Column(refTableName, refColName));
                    Column medDerColumn = new DerivedColumn(refColName, subQuery2);
                    subQuery1.setCriteria(new Criteria(new Column("MediaDetails", "MEDIAID"), medDerColumn, 8));
                    Column fileDerColumn = new DerivedColumn("FILEID", subQuery1);
                    updateHelpdesk("FileInfo", null, new Criteria(new Column("FileInfo", "FILEID"), fileDerColumn, 8));
                    subQuery1 = new SelectQueryImpl(Table.getTable(refTableName));
                    subQuery1.addSelectColumn(new Column(refTableName, refColName));
                    Column derColumn = new DerivedColumn(refColName, subQuery1);
                    updateHelpdesk("MediaDetails", null, new Criteria(new Column("MediaDetails", "MEDIAID"), derColumn, 8));
                }
            }
            // created_by and updated_by fields in the module's table are repointed to the orguser
            // entity. Both fields must have been found in the loop above, since their names and
            // table are read here.
            Long orguserId = SDModuleUtil.getModuleDetails("orguser").getId();
            UpdateQuery updateQuery = new UpdateQueryImpl("ColumnAliases");
            updateQuery.setUpdateColumn("REFERENCE_ENTITY_ID", orguserId);
            Criteria updCrit = new Criteria(new Column("ColumnAliases", "API_NAME"), createdByField.getName(), 0);
            updCrit = updCrit.or(new Criteria(new Column("ColumnAliases", "API_NAME"), updatedByField.getName(), 0));
            updCrit = updCrit.and(new Criteria(new Column("ColumnAliases", "TABLENAME"), createdByField.getTableName(), 0));
            updateQuery.setCriteria(updCrit);
            DataAccess.update(updateQuery);
            // The module's custom permission is replaced by one condition, associated_roles is the
            // SDOrgAdmin role id joined with "and", and the permission row also loses its
            // HELPDESKID.
            Long orgAdminRoleID = ((PreDefaultEntityHandler) Entity.getByName("role").getHandlerInstance()).getPartialData("SDOrgAdmin", "name").getId();
            JSONObject job = new JSONObject().put("field", "associated_roles");
            job.put("values", new JSONArray().put(orgAdminRoleID.toString()));
            job.put("condition", "is");
            job.put("logical_operator", "and");
            EntityBeanObject ejob = EntityBeanObject.getNewBeanObject(Entity.getByName("custom_permission"), job);
            JSONArray jsonArray = new JSONArray().put(ejob);
            updateQuery = new UpdateQueryImpl("CustomPermission");
            updateQuery.setUpdateColumn("ALL_PERMISSION", jsonArray.toString());
            updateQuery.setUpdateColumn("HELPDESKID", null);
            updateQuery.setCriteria(new Criteria(new Column("CustomPermission", "CUSTOM_MODULE_ID"), module.getId(), 0));
            DataAccess.update(updateQuery);
            Criteria featureCrit = new Criteria(Column.getColumn("EntityFeatureMapping", "ENTITY_ID"), module.getId(), 0);
            BidiMap<Long, String> featureNameMap = SDConfigurationUtil.getFeatureNameMap();
            // The udf feature id comes from SDConfigurationUtil's feature name map.
            featureCrit = featureCrit.and(Column.getColumn("EntityFeatureMapping", "FEATURE_ID"), featureNameMap.getKey("udf"), 1);
            DataAccess.delete(featureCrit);
            // Metadata rows reachable from this EntityDefinition through left joins get HELPDESKID
            // cleared in two passes, one for operation and layout mapping tables and one for
            // layout structure. EntityDefinition is the root of both and carries the criteria.
            List<String> tableList = Arrays.asList("EntityDefinition", "OperationDefinition", "OperationFieldAttributes", "EntityLayoutMapping");
            Criteria crit = new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), module.getId(), 0);
            updateHelpdeskIdToNull(tableList, crit);
            tableList = Arrays.asList("EntityDefinition", "LayoutConfig", "LayoutSectionMapping", "SectionConfig");
            crit = new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), module.getId(), 0);
            updateHelpdeskIdToNull(tableList, crit);
            // The module icon: FileInfo rows behind the media named by EntityDefinition.ICON are
            // cleared first, then that MediaDetails row.
            SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable("MediaDetails"));
            subQuery1.addSelectColumn(new Column("MediaDetails", "FILEID"));
            SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("EntityDefinition"));
            subQuery2.addSelectColumn(new Column("EntityDefinition", "ICON"));
            subQuery2.setCriteria(new Criteria(new Column("EntityDefinition", "ENTITY_ID"), module.getId(), 0));
            Column medDerColumn = new DerivedColumn("ICON", subQuery2);
            subQuery1.setCriteria(new Criteria(new Column("MediaDetails", "MEDIAID"), medDerColumn, 8));
            Column fileDerColumn = new DerivedColumn("FILEID", subQuery1);
            updateHelpdesk("FileInfo", null, new Criteria(new Column("FileInfo", "FILEID"), fileDerColumn, 8));
            subQuery1 = new SelectQueryImpl(Table.getTable("EntityDefinition"));
            subQuery1.addSelectColumn(new Column("EntityDefinition", "ICON"));
            subQuery1.setCriteria(new Criteria(new Column("EntityDefinition", "ENTITY_ID"), module.getId(), 0));
            Column derColumn = new DerivedColumn("ICON", subQuery1);
            updateHelpdesk("MediaDetails", null, new Criteria(new Column("MediaDetails", "MEDIAID"), derColumn, 8));
            // Attachments and comments follow the same pattern: the link rows keyed by ENTITY_ID,
            // then the attachment and comment rows they point to, then comment images with their
            // media and files.
            updateHelpdesk("EntityAttachments", null, new Criteria(new Column("EntityAttachments", "ENTITY_ID"), module.getId(), 0));
            subQuery1 = new SelectQueryImpl(Table.getTable("EntityAttachments"));
            subQuery1.addSelectColumn(new Column("EntityAttachments", "ATTACHMENTID"));
            subQuery1.setCriteria(new Criteria(new Column("EntityAttachments", "ENTITY_ID"), module.getId(), 0));
            derColumn = new DerivedColumn("ATTACHMENTID", subQuery1);
            updateHelpdesk("SDeskAttachment", null, new Criteria(new Column("SDeskAttachment", "ATTACHMENTID"), derColumn, 8));
            updateHelpdesk("EntityToComment", null, new Criteria(new Column("EntityToComment", "ENTITY_ID"), module.getId(), 0));
            subQuery1 = new SelectQueryImpl(Table.getTable("EntityToComment"));
            subQuery1.addSelectColumn(new Column("EntityToComment", "COMMENTID"));
            subQuery1.setCriteria(new Criteria(new Column("EntityToComment", "ENTITY_ID"), module.getId(), 0));
            derColumn = new DerivedColumn("COMMENTID", subQuery1);
            updateHelpdesk("Comments", null, new Criteria(new Column("Comments", "COMMENTID"), derColumn, 8));
            SelectQuery mSubQuery = new SelectQueryImpl(Table.getTable("MediaDetails"));
            mSubQuery.addSelectColumn(new Column("MediaDetails", "FILEID"));
            subQuery2 = new SelectQueryImpl(Table.getTable("CommentImages"));
            subQuery2.addSelectColumn(new Column("CommentImages", "MEDIAID"));
            subQuery2.setCriteria(new Criteria(new Column("CommentImages", "COMMENTID"), derColumn, 8));
            DerivedColumn mDc = new DerivedColumn("MEDIAID", subQuery2);
            mSubQuery.setCriteria(new Criteria(new Column("MediaDetails", "MEDIAID"), mDc, 8));
            DerivedColumn fDc = new DerivedColumn("FILEID", mSubQuery);
            updateHelpdesk("FileInfo", null, new Criteria(new Column("FileInfo", "FILEID"), fDc, 8));
            mSubQuery = new SelectQueryImpl(Table.getTable("MediaDetails"));
            mSubQuery.addSelectColumn(new Column("MediaDetails", "MEDIAID"));
            mSubQuery.setCriteria(new Criteria(new Column("MediaDetails", "MEDIAID"), mDc, 8));
            mDc = new DerivedColumn("MEDIAID", mSubQuery);
            updateHelpdesk("MediaDetails", null, new Criteria(new Column("MediaDetails", "MEDIAID"), mDc, 8));
            updateHelpdesk("CommentImages", null, new Criteria(new Column("CommentImages", "COMMENTID"), derColumn, 8));
            // Every table touched is collected in fieldTableList so its cached data can be dropped
            // in one call at the end.
            fieldTableList.add("Comments");
            fieldTableList.add("CommentImages");
            fieldTableList.add("EntityToComment");
            fieldTableList.add("MediaDetails");
            fieldTableList.add("FileInfo");
            fieldTableList.add("SDeskAttachment");
            updateHelpdesk("EntityFeatureMapping", null, new Criteria(new Column("EntityFeatureMapping", "ENTITY_ID"), module.getId(), 0));
            fieldTableList.add("EntityFeatureMapping");
            updateHelpdesk("EntityCategoryConfig", null, new Criteria(new Column("EntityCategoryConfig", "ENTITY_ID"), module.getId(), 0));
            fieldTableList.add("EntityCategoryConfig");
            SelectQuery subColQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            subColQuery.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
            Join join = new Join("ColumnAliases", "EntityFieldMapping", new String[]{"COLUMNALIASESID"}, new String[]{"FIELD_ID"}, 1);
            subColQuery.addJoin(join);
            join = new Join("EntityFieldMapping", "EntityDefinition", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 1);
            subColQuery.addJoin(join);
            Criteria entCrit = new Criteria(new Column("EntityFieldMapping", "ENTITY_ID"), module.getId(), 0);
            subColQuery.setCriteria(entCrit);
            DerivedColumn dc = new DerivedColumn("COLUMNALIASESID", subColQuery);
            updateHelpdesk("ColumnAliases", null, new Criteria(new Column("ColumnAliases", "COLUMNALIASESID"), dc, 8));
            updateHelpdesk("EntityFieldMapping", null, entCrit);
            fieldTableList.addAll(tableList);
            fieldTableList.add(tableName);
            fieldTableList.add(multiSelectTable);
            // Id of the module's first layout, used to select that layout's audit entries;
            // validation above required at least one layout.
            Long layoutid = getLayoutForEntity(SDModuleUtil.getModuleDetails(module.getName())).getJSONObject(0).getLong("id");
            // Audit entries of the module definition, of its udf fields in the module's helpdesk,
            // and of its first layout.
            Criteria adhCrit = new Criteria(new Column("AdminAuditHistory", "ENTITY"), "custom_module", 0).and(new Criteria(new Column("AdminAuditHistory", "ENTITYID"), module.getId(), 0));
            adhCrit = adhCrit.or(new Criteria(new Column("AdminAuditHistory", "ENTITY"), "udf_field", 0).and(new Criteria(new Column("AdminAuditHistory", "MODULE"), module.getName(), 0)).and(new Criteria(new Column("AdminAuditHistory", "HELPDESKID"), module.getHelpdeskId(), 0)));
            adhCrit = adhCrit.or(new Criteria(new Column("AdminAuditHistory", "ENTITY"), "layout", 0).and(new Criteria(new Column("AdminAuditHistory", "ENTITYID"), layoutid, 0)));
            SelectQuery subHistQuery = new SelectQueryImpl(Table.getTable("AdminAuditHistory"));
            subHistQuery.addSelectColumn(new Column("AdminAuditHistory", "HISTORYID"));
            subHistQuery.setCriteria(adhCrit);
            dc = new DerivedColumn("HISTORYID", subHistQuery);
            // Diff rows and UDFHistoryMapping are cleared before AdminAuditHistory because the
            // udf_field part of the history subquery matches on HELPDESKID equal to the module's
            // helpdesk. Clearing the histories first would drop those rows from the subquery.
            updateHelpdesk("AdminAuditHistoryDiff", null, new Criteria(new Column("AdminAuditHistoryDiff", "HISTORYID"), dc, 8));
            subHistQuery.setCriteria((new Criteria(new Column("AdminAuditHistory", "ENTITY"), "udf_field", 0)).and(new Criteria(new Column("AdminAuditHistory", "MODULE"), module.getName(), 0)).and(new Criteria(new Column("AdminAuditHistory", "HELPDESKID"), module.getHelpdeskId(), 0)));
            dc = new DerivedColumn("HISTORYID", subHistQuery);
            updateHelpdesk("UDFHistoryMapping", null, new Criteria(new Column("UDFHistoryMapping", "HISTORYID"), dc, 8));
            updateHelpdesk("AdminAuditHistory", null, adhCrit);
            // Audit history of the module's own records in its helpdesk, with diffs cleared first
            // for the same reason.
            adhCrit = new Criteria(new Column("AdminAuditHistory", "ENTITY"), module.getName(), 0);
            adhCrit = adhCrit.and(new Criteria(new Column("AdminAuditHistory", "HELPDESKID"), module.getHelpdeskId(), 0));
            subHistQuery.setCriteria(adhCrit);
            dc = new DerivedColumn("HISTORYID", subHistQuery);
            updateHelpdesk("AdminAuditHistoryDiff", null, new Criteria(new Column("AdminAuditHistoryDiff", "HISTORYID"), dc, 8));
            updateHelpdesk("AdminAuditHistory", null, adhCrit);
            // Marks the entity as ESM and detaches it from the helpdesk.
            UpdateQuery updateIsESMQuery = new UpdateQueryImpl("EntityDefinition");
            updateIsESMQuery.setUpdateColumn("IS_ESM", true);
            updateIsESMQuery.setUpdateColumn("HELPDESKID", null);
            updateIsESMQuery.setCriteria(new Criteria(new Column("EntityDefinition", "ENTITY_ID"), module.getId(), 0));
            DataAccess.update(updateIsESMQuery);
            // Localization: only the first TranslationDetails row's ID selects audit entries. Here
            // AdminAuditHistory is cleared before its diffs, which still matches because histCrit
            // has no HELPDESKID term.
            DataObject translationData = DataAccessUtil.getInstance().get("TranslationDetails", new Criteria(Column.getColumn("TranslationDetails", "ENTITY"), module.getName(), 0));
            if (translationData != null && !translationData.isEmpty()) {
                long recordId = translationData.getFirstRow("TranslationDetails").getLong("ID");
                Criteria histCrit = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), "localization", 0);
                histCrit = histCrit.and(new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYID"), recordId, 0));
                subHistQuery.setCriteria(histCrit);
                updateHelpdesk("AdminAuditHistory", null, histCrit);
                dc = new DerivedColumn("HISTORYID", subHistQuery);
                Criteria hisDiffCrit = new Criteria(Column.getColumn("AdminAuditHistoryDiff", "HISTORYID"), dc, 8);
                updateHelpdesk("AdminAuditHistoryDiff", null, hisDiffCrit);
                Criteria entityCriteria = new Criteria(Column.getColumn("TranslationDetails", "ENTITY"), module.getName(), 0);
                updateHelpdesk("TranslationDetails", null, entityCriteria);
                fieldTableList.add("TranslationDetails");
            }
            // DynamicTables entries for the module and multiselect tables are cleared, further
            // filtered by MODULE compared with ServiceDeskPlus.
            Criteria dynamicTableCriteria = new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), new String[]{tableName, multiSelectTable}, 8);
            dynamicTableCriteria = dynamicTableCriteria.and(new Criteria(Column.getColumn("DynamicTables", "MODULE"), "ServiceDeskPlus", 2));
            updateHelpdesk("DynamicTables", null, dynamicTableCriteria);
            CacheManager.getCacheRepository().removeCachedData(fieldTableList);
        } catch (Exception ex) {
            // On failure the transaction is ended, each HELPDESKID column changed before the
            // transaction is set back using the thread's current helpdesk, and the exception is
            // rethrown.
            apiRequest.endTxn();
            if(udfTableUpdated) {
                DynamicMetaDataUtil.modifyDynamicColumn(tableName,"HELPDESKID",19,MDHThreadLocal.getHelpdesk(),false);
            }
            if(multiselectUpdated) {
                DynamicMetaDataUtil.modifyDynamicColumn(multiSelectTable,"HELPDESKID",19,MDHThreadLocal.getHelpdesk(),false);
            }
            if(attachentPresent && attachmentUpdated) {
                DynamicMetaDataUtil.modifyDynamicColumn(attachmentTable,"HELPDESKID",19,MDHThreadLocal.getHelpdesk(),false);
            }
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Builds a left-joined query from the first table through the others and keeps only HELPDESKID
     * and primary key columns. It then sets HELPDESKID to null on every fetched row and writes the
     * DataObject back in one update.
     */
    private static void updateHelpdeskIdToNull(List<String> tableList, Criteria criteria) throws Exception {
        boolean[] isLeftJoins = new boolean[tableList.size()];
        Arrays.fill(isLeftJoins, true);
        SelectQuery query = QueryConstructor.get(tableList, isLeftJoins, criteria);
        // Columns are removed while looping over a copy of the select list, so the loop runs over
        // a fixed snapshot.
        List<Column> selectColumns = new ArrayList<>(query.getSelectColumns());
        for (Column col : selectColumns) {
            query.removeSelectColumn(col);
        }

        // select only HELPDESKID and the primary key columns of every table
        for (String t : tableList) {
            // Primary key columns are selected so each fetched row can be identified when the
            // DataObject is written back.
            query.addSelectColumn(new Column(t, "HELPDESKID"));
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(t);
            td.getPrimaryKey().getColumnList().stream().forEach((pk) -> {
                query.addSelectColumn(new Column(t, pk));
            });
        }

        DataObject dobj = DataAccess.get(query);
        // tableList is reassigned to the tables present in the result, so tables with no matching
        // rows are neither updated nor evicted from the cache.
        tableList = dobj.getTableNames();
        for (Object table : tableList) {
            String tableName = (String) table;
            Iterator<Row> rows = dobj.getRows(tableName);
            while (rows.hasNext()) {
                Row row = rows.next();
                row.set("HELPDESKID", null);
                dobj.updateRow(row);
            }
        }
        DataAccess.update(dobj);
        CacheManager.getCacheRepository().removeCachedData(tableList);
    }

    /**
     * Converts a string to CamelCase
     *
     * @param input the original string
     * @return the CamelCase version of the string
     */
    public static String toCamelCase(String input) {
        // Letters and digits are kept, with the first of each segment upper-cased and the rest
        // lower-cased; input must be non-null, and empty input gives "". Example: "first_name"
        // gives "FirstName", and "a_b_c" gives "AB_C".
        StringBuilder result = new StringBuilder();
        boolean capitalizeNext = true; // to capitalize the first character of each segment
        boolean canConsiderUnderScore = false;

        for (char ch : input.toCharArray()) {
            if (Character.isLetterOrDigit(ch)) {
                // Capitalize the character if it's the start of a new segment
                result.append(capitalizeNext ? Character.toUpperCase(ch) : Character.toLowerCase(ch));
                capitalizeNext = false;
            } else {
                // Only the first underscore is dropped. After it, every non-alphanumeric character
                // is appended as is; before it, others are dropped. For example "a-b" gives "AB",
                // while "a_b-c" gives "AB-C".
                if ((ch == '_') || canConsiderUnderScore) {
                    if (canConsiderUnderScore) {
                        result.append(ch);
                    } else {
                        canConsiderUnderScore = true;
                    }
                }
                capitalizeNext = true; // non-alphanumeric character indicates the start of a new segment
            }

        }

        return result.toString();
    }

    public static void deleteRemovedFieldsFromLayout(APIRequest request, EntityBeanObject entityJSON) throws Exception {
        // Reads the field names of the entity's first layout and selects the entity's mapped
        // fields by comparing their API_NAME with those names. Removal of the selected mappings is
        // queued on the request as a pre-DB operation, so nothing is deleted here.
        Layout layout = Layout.parse(entityJSON.getJSONArray("layouts").getJSONObject(0));
        List<String> fieldNames = layout.getFieldNames();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        Join j = new Join("ColumnAliases", "EntityFieldMapping", new String[]{"COLUMNALIASESID"}, new String[]{"FIELD_ID"}, 1);
        query.addJoin(j);
        query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        query.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
        query.addSelectColumn(Column.getColumn("EntityFieldMapping", "ENTITY_ID"));
        Criteria crit = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityJSON.getId(), 0);
        crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), fieldNames.toArray(),9));
        query.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        List<Long> removedFields = new ArrayList<>();
        if (dobj.containsTable("ColumnAliases")) {
            Iterator<Row> rows = dobj.getRows("ColumnAliases");
            while (rows.hasNext()) {
                Row row = rows.next();
                removedFields.add(row.getLong("COLUMNALIASESID"));
            }
        }
        if (!removedFields.isEmpty()) {
            Criteria deleteCriteria = new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), removedFields.toArray(), 8);
            request.addToPreDBOperations(deleteCriteria);
        }
    }

    /**
     * Tables whose cached data invalidateEntityMetaCache drops together.
     */
    private static final List<String> ENTITY_META_TABLES = Collections.unmodifiableList(Arrays.asList("EntityDefinition", "EntityFieldMapping", "LayoutConfig", "LayoutSectionMapping", "SectionConfig"));

    public static void invalidateEntityMetaCache() {
        // Drops cached data for the entity definition, field mapping and layout tables in one
        // call.
        CacheManager.getCacheRepository().removeCachedData(ENTITY_META_TABLES);
    }

    /**
     * Throws SDPAPIException 4008 naming the first field whose value already exists, compared
     * ignoring case. With a diff, only fields listed in it are checked. applyEntityScoping narrows
     * the query through the entity's handler.
     */
    public static void doBatchUniqueCheck(Entity entity, List<Field> fieldsToCheck, EntityBeanObject inputJSON, Map<String, FieldDiff> diff, boolean applyEntityScoping, boolean isMoveToEsm) throws Exception {
        try {
            // Under ESM scope (a move, or an ESM directory thread) the thread's helpdesk and user
            // are cleared for the query. The originals are saved first and restored in finally,
            // even when a duplicate is found.
            boolean isESMDirectory =  isMoveToEsm || MDHThreadLocal.isESMDirectory();
            Long originalHelpdeskId = MDHThreadLocal.getHelpdesk();
            Long originalUserId = MDHThreadLocal.getUserId();
            try {
                Field identifierField = EntityFields.getIdentifierField(entity);
                List<Field> fieldsToProcess = new ArrayList<>();
                if(isESMDirectory){
                    MDHThreadLocal.setHelpdeskId(null);
                    MDHThreadLocal.setUserId(null);
                }

                for (Field field : fieldsToCheck) {
                    Object fieldValue = FieldTypes.valueOf(field, inputJSON.opt(field));
                    // Skipped fields: null or JSON null values, and, when a diff is given, fields
                    // the diff does not list.
                    if (fieldValue == null || fieldValue == JSONObject.NULL || (diff != null && !diff.containsKey(field.getName()))) {
                        continue;
                    }
                    fieldsToProcess.add(field);
                }
                // With nothing left to compare, no query is run and no error is raised.
                if(fieldsToProcess.isEmpty()) {
                    return;
                }

                Criteria combinedCriteria = null;
                // One case-flagged equality criterion per field is merged into combinedCriteria
                // through APIFrameworkUtil.mergeCriteria.
                for(Field field : fieldsToProcess){
                    Object fieldValue = FieldTypes.valueOf(field, inputJSON.opt(field));
                    Column col = Column.getColumn(field.getTableName(), field.getColumnName());
                    Criteria fieldCriteria = new Criteria(col, fieldValue, 0, false);
                    combinedCriteria = APIFrameworkUtil.mergeCriteria(combinedCriteria, fieldCriteria, false);
                }

                if(isMoveToEsm){
                    combinedCriteria = combinedCriteria.and(new Criteria(new Column("EntityDefinition", "HELPDESKID"), originalHelpdeskId,1));
                }
                // With a diff and a known record id, a criterion on the identifier column with
                // that id is added. Without a diff no such term is added.
                if (diff != null) {
                    Long currentId = inputJSON.getId();
                    if (currentId != null) {
                        combinedCriteria = combinedCriteria.and(new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), currentId, 1));
                    }
                }

                // The query starts from the first processed field's table.
                SelectQuery sq = QueryConstructor.get(fieldsToProcess.get(0).getTableName(), combinedCriteria);
                if (applyEntityScoping) {
                    ((PreDefaultEntityHandler) entity.getHandlerInstance()).applyEntityScope(sq);
                }
                DataObject dobj = DataAccessUtil.getInstance().get(sq);
                // Candidate rows are confirmed in Java: a String value equal to the input ignoring
                // case throws 4008 with the field name, for example stored "Assets" against input
                // "assets". Non-String values never throw here.
                if (!dobj.isEmpty()) {
                    Iterator<Row> rowIter = dobj.getRows(identifierField.getTableName());
                    while (rowIter.hasNext()) {
                        Row row = rowIter.next();
                        JSONObject jsonObject = row.getAsJSON();
                        for (Field field : fieldsToProcess) {
                            Object fieldValue = jsonObject.opt(field.getColumnName().toLowerCase());
                            fieldValue = FieldTypes.valueOf(field, fieldValue);
                            if (fieldValue instanceof String && ((String)fieldValue).equalsIgnoreCase(inputJSON.optString(field))) {
                                throw new SDPAPIException(4008, field.getName());
                            }
                        }
                    }
                }
            } finally {
                if(isESMDirectory){
                    MDHThreadLocal.setHelpdeskId(originalHelpdeskId);
                    MDHThreadLocal.setUserId(originalUserId);
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Sets HELPDESKID on the table to the given value. With null criteria the update is not
     * narrowed to any rows. A null value goes through DataAccess directly, a non-null one through
     * DataAccessUtil's instance.
     */
    private static void updateHelpdesk(String tableName, Long value, Criteria criteria) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
        updateQuery.setUpdateColumn("HELPDESKID", value);
        if(criteria != null) {
            updateQuery.setCriteria(criteria);
        }
        if(value == null) {
            DataAccess.update(updateQuery);
        } else {
            DataAccessUtil.getInstance().update(updateQuery);
        }
    }

    public static void dropDynamicTables() {
        try {
            // Drops the dynamic tables listed in the API thread context under
            // custom_module_DYNAMIC_TABLES, from the last entry to the first. Any exception ends
            // the loop silently and leaves the remaining tables in place.
            if (APIContext.getThreadLocal().get("custom_module_DYNAMIC_TABLES") != null) {
                List<String> dynamicTablesList = (ArrayList<String>) APIContext.getThreadLocal().get("custom_module_DYNAMIC_TABLES");
                for (int i = dynamicTablesList.size() - 1; i >= 0; i--) {
                    DynamicMetaDataUtil.dropTable(dynamicTablesList.get(i));
                }
            }
        } catch (Exception e) {
        }
    }

    public static boolean checkForActiveCustomModuleInStandardLicense() throws Exception {
        // Only the presence of the CUSTOM_MODULE global config matters here, unlike
        // isCustomModuleEnabled, which needs the value "true".
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("CUSTOM_MODULE", "CUSTOM_MODULE") != null;
    }

    public static void setModuleNamesInModuleObj(Long helpDeskID, JSONObject moduleObj) {
        // Switches the current portal to the given helpdesk while resolving the module named by
        // entity_name, and restores the original in finally.
        Long originalHelpDeskID = MDHThreadLocal.getHelpdesk();
        try {
            APIContext.storeCurrentPortal(helpDeskID.toString());
            String module = moduleObj.getString("entity_name");
            SDModule moduleDetails = SDModuleUtil.getModuleDetails(module);
            if (moduleDetails != null) {
                // display_value takes the display plural name. api_plural_name is added only for
                // modules not of the configuration type. An unknown module gets its lowercase
                // entity_name as display_value. Exceptions are swallowed and leave moduleObj as
                // far as it got.
                moduleObj.put("display_value", moduleDetails.getDisplayPluralName());
                if (moduleDetails.getCustomEntityType() != CustomModuleConstants.CustomEntityType.CONFIGURATION) {
                    moduleObj.put("api_plural_name", moduleDetails.getApiPluralName());
                }
            } else {
                moduleObj.put("display_value", module.toLowerCase());
            }
        } catch (Exception e) {
        } finally {
            APIContext.storeCurrentPortal(originalHelpDeskID.toString());
        }
    }

    /**
     * The template of the module's additional fields: the CI type of the module's name (CIType), whose attributes
     * are the fields (the User CI type's for the users'); null when there is none.
     */
    public static Long getCustomTemplateId(String module) throws Exception {
        DataObject ciType = DataAccess.get("CIType", new Criteria(Column.getColumn("CIType", "TYPENAME"), module, 0, false));
        // Lookup by TYPENAME uses the same four-argument Criteria as getEntityID; null when no
        // CIType row comes back.
        return ciType.containsTable("CIType") ? (Long) ciType.getFirstValue("CIType", "TYPEID") : null;
    }
}
