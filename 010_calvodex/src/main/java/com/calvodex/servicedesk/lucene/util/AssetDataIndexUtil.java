/*
 * Builds search-index documents for asset or CMDB records. Given primary keys and a module id, it
 * reads Resources or CI rows, groups the keys by ENTITY_ID, and calls the list API for each entity
 * in batches of up to 100 keys. Each call asks for the cached user-defined field names plus a
 * fixed field list. postProcessData then reshapes every returned record: UDF values move to their
 * search-field names, reference objects collapse to ids, and module, helpdesk and primary-key
 * fields are added. getAssetScopeCriteria separately builds the per-user filters that
 * LuceneQueryConverter reads, including an entity=computer filter that matches the tag set during
 * indexing.
 */
package com.calvodex.servicedesk.lucene.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetTypeAPIUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetDataIndexUtil {
    /**
     * Fixed fields requested through fields_required for asset records; getFieldToIndex appends
     * them after the cached UDF API names.
     */
    public static final JSONArray ASSET_GLOBAL_SEARCH_FIELDS = new JSONArray();
    public static final JSONArray CMDB_GLOBAL_SEARCH_FIELDS = new JSONArray();
    /**
     * Reference fields whose object value postProcessData replaces with the object's id; for
     * "module" the id goes to entity_definition instead.
     */
    public static final ArrayList<String> ASSET_GLOBAL_SEARCH_REFER_ENTITY_FIELDS = new ArrayList<>();
    public static final ArrayList<String> CMDB_GLOBAL_SEARCH_REFER_ENTITY_FIELDS = new ArrayList<>();
    public static final String ASSET_COMPUTER = "asset_computer";
    static {
        ASSET_GLOBAL_SEARCH_FIELDS.put("id");
        ASSET_GLOBAL_SEARCH_FIELDS.put("name");
        ASSET_GLOBAL_SEARCH_FIELDS.put("barcode");
        ASSET_GLOBAL_SEARCH_FIELDS.put("product.name");
        ASSET_GLOBAL_SEARCH_FIELDS.put("module");
        ASSET_GLOBAL_SEARCH_FIELDS.put("org_serial_number");
        ASSET_GLOBAL_SEARCH_FIELDS.put("discovered_serial_number");
        ASSET_GLOBAL_SEARCH_FIELDS.put("asset_tag");
        ASSET_GLOBAL_SEARCH_FIELDS.put("ip_addresses");
        ASSET_GLOBAL_SEARCH_FIELDS.put("mac_addresses");
        ASSET_GLOBAL_SEARCH_FIELDS.put("location");
        ASSET_GLOBAL_SEARCH_FIELDS.put("user");
        ASSET_GLOBAL_SEARCH_FIELDS.put("department.name");
        ASSET_GLOBAL_SEARCH_FIELDS.put("service_tag");
        ASSET_GLOBAL_SEARCH_FIELDS.put("logged_on_user");
        ASSET_GLOBAL_SEARCH_FIELDS.put("last_logged_user");
        ASSET_GLOBAL_SEARCH_FIELDS.put("state.name");
        ASSET_GLOBAL_SEARCH_FIELDS.put("os_name");
        ASSET_GLOBAL_SEARCH_FIELDS.put("imei");
        ASSET_GLOBAL_SEARCH_FIELDS.put("ud_id");
        ASSET_GLOBAL_SEARCH_FIELDS.put("serial_number");
        ASSET_GLOBAL_SEARCH_FIELDS.put("firmware_version");
        ASSET_GLOBAL_SEARCH_FIELDS.put("model");
        ASSET_GLOBAL_SEARCH_FIELDS.put("site");

        CMDB_GLOBAL_SEARCH_FIELDS.put("id");
        CMDB_GLOBAL_SEARCH_FIELDS.put("name");
        CMDB_GLOBAL_SEARCH_FIELDS.put("status");
        CMDB_GLOBAL_SEARCH_FIELDS.put("site");
        CMDB_GLOBAL_SEARCH_FIELDS.put("description");

        ASSET_GLOBAL_SEARCH_REFER_ENTITY_FIELDS.add("product");
        ASSET_GLOBAL_SEARCH_REFER_ENTITY_FIELDS.add("department");
        ASSET_GLOBAL_SEARCH_REFER_ENTITY_FIELDS.add("state");
        ASSET_GLOBAL_SEARCH_REFER_ENTITY_FIELDS.add("user");
        ASSET_GLOBAL_SEARCH_REFER_ENTITY_FIELDS.add("module");
        ASSET_GLOBAL_SEARCH_REFER_ENTITY_FIELDS.add("site");

        CMDB_GLOBAL_SEARCH_REFER_ENTITY_FIELDS.add("site");
        CMDB_GLOBAL_SEARCH_REFER_ENTITY_FIELDS.add("status");
    }
    private AssetDataIndexUtil() {

    }
    private final Logger logger = Logger.getLogger(AssetDataIndexUtil.class.getName());
    /**
     * Created on the first getInstance call and reused afterwards; the logger is per instance.
     */
    public static AssetDataIndexUtil instance = null;
    public static AssetDataIndexUtil getInstance(){
        if(instance == null) {
            instance=new AssetDataIndexUtil();
        }
        return instance;
    }
    /**
     * Returns null when the module is disabled, and an empty array when no row matches. If an
     * exception is thrown, it logs it and returns whatever records were already collected.
     * pkIdList holds the keys as strings, and moduleId is resolved to a module name through
     * LuceneIndexUtil.
     */
    public JSONArray getAssetCIDataToIndex(ArrayList<String> pkIdList, Long moduleId)throws Exception {
        HashMap<Long,ArrayList<Long>> entity_instance_mapping = new HashMap<>();
        JSONArray dataArray = new JSONArray();
        String module = LuceneIndexUtil.getInstance().getModuleName(moduleId);
        // Any module other than asset_asset is read from the CI table keyed by CIID, so the cmdb
        // check below is the only other module gate.
        String table = module.equals("asset_asset")?"Resources":"CI";
        String pkColName = module.equals("asset_asset")?"RESOURCEID":"CIID";
        try {
            // A disabled module yields null rather than an empty array, so callers can tell "not
            // indexed" apart from "nothing found".
            if("asset_asset".equals(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
                logger.log(Level.INFO,"Asset module is not enabled for helpdesk id : "+MDHThreadLocal.getHelpdesk());
                return null;
            } else if("cmdb".equals(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")){
                logger.log(Level.INFO,"CMDB module is not enabled for helpdesk id : "+MDHThreadLocal.getHelpdesk());
                return null;
            }
            SelectQueryImpl sql = new SelectQueryImpl(new Table(table));
            sql.addSelectColumn(Column.getColumn(table, pkColName));
            sql.addSelectColumn(Column.getColumn(table, "ENTITY_ID"));
            // 8 = IN, 0 = EQUAL
            Criteria criteria = new Criteria(Column.getColumn(table, pkColName), pkIdList.toArray(), 8);
            if(module.equals("asset_asset")){
                // Assets are limited to resource types in the asset category, while CIs are
                // limited to active rows.
                criteria = criteria.and(new Criteria(Column.getColumn("Resources", "RESOURCETYPEID"), AssetTypeAPIUtil.getInstance().getIDsForAssetCategory(), 8));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("CI", "INACTIVE"), false, 0));
            }
            sql.setCriteria(criteria);
            sql.addSortColumn(new SortColumn(Column.getColumn(table, "ENTITY_ID"),true));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            if(dObj == null || dObj.isEmpty() || !dObj.containsTable(table)){
                return dataArray;
            }
            Iterator<Row> itr = dObj.getRows(table);
            while (itr.hasNext()){
                Row row = itr.next();
                // For CMDB this holds a CIID, not a resource id.
                Long resourceId = row.getLong(pkColName);
                Long entityId = row.getLong("ENTITY_ID");
                // Groups keys per entity, e.g. rows (11,E1),(12,E2),(13,E1) give {E1:[11,13],
                // E2:[12]}, so each list call targets one entity API.
                if(!entity_instance_mapping.containsKey(entityId)){
                    entity_instance_mapping.put(entityId,new ArrayList<>());
                }
                entity_instance_mapping.get(entityId).add(resourceId);
            }
            if(!entity_instance_mapping.isEmpty()){
                // search_criteria and input are shared by every batch of every entity; values,
                // row_count and search_criteria are overwritten before each call.
                JSONObject search_criteria = new JSONObject();
                search_criteria.put("condition","IN");
                search_criteria.put("field","id");
                JSONObject listInfo = new JSONObject();
                if(module.equals("asset_asset")){
                    listInfo.put("asset_filter_by",new JSONObject().put("name","all_states"));
                }
                // Requested fields are the same for all entities of the module.
                listInfo.put("fields_required", getFieldToIndex(module));
                JSONObject input = new JSONObject();
                input.put("list_info", listInfo);
                for (Long entityId:entity_instance_mapping.keySet()) {
                    String api = SDModuleUtil.getEntityName(entityId);
                    ArrayList<Long> resourceIds = entity_instance_mapping.get(entityId);
                    ArrayList<Long> resourceBatch = new ArrayList<>();
                    for(int i=0;i<resourceIds.size();i++){
                        resourceBatch.add(resourceIds.get(i));
                        // Flushes at 100 keys or at the last key, e.g. 250 keys call the API at
                        // i=99, 199 and 249 with 100, 100 and 50 values.
                        if(resourceBatch.size() == 100 || i == resourceIds.size()-1){
                            search_criteria.put("values",resourceBatch);
                            // row_count equals the batch size so one page can return every key in
                            // the batch.
                            input.optJSONObject("list_info").put("row_count",resourceBatch.size());
                            input.optJSONObject("list_info").put("search_criteria",search_criteria);
                            // Runs as the system user, so the result is not narrowed by the
                            // caller's permissions.
                            APIRequest request = SDPAPIUtil.invokeListAPICall(api, input, null, null, null, MDHUsers.getInstance().getSystemUser(), true, false, null, null, null, true);
                            // A batch whose response has no data adds nothing; records otherwise
                            // come back as a JSONObject array.
                            if(request.er.getData() != null){
                                JSONObject[] data = (JSONObject[]) request.er.getData();
                                for(JSONObject obj : data){
                                    // Each record is reshaped in place before it is added to the
                                    // result.
                                    postProcessData(obj,module,api);
                                    dataArray.put(obj);
                                }
                            }
                            // Cleared only after the call, so the next batch starts empty.
                            resourceBatch.clear();
                        }
                    }
                }
                return dataArray;
            }
            return null;
        } catch(Exception e){
            logger.log(Level.SEVERE, "Exception while trying to Index Data", e);
            return dataArray;
        }
    }
    /**
     * Returns UDF API names first, then the fixed fields. UDF names are cached per category (asset
     * or cmdb) and tied to the ColumnAliases and EntityFieldMapping tables. Only UDFs of the
     * listed text, pick-list, email, radio, phone and URL types are included.
     */
    private JSONArray getFieldToIndex(String module) throws Exception{
        JSONArray fields = module.equals("asset_asset")?ASSET_GLOBAL_SEARCH_FIELDS:CMDB_GLOBAL_SEARCH_FIELDS;
        String category = module.equals("asset_asset")?"asset":"cmdb";
        JSONArray udf_fields = (JSONArray)CacheUtil.getFromCache(category+"_GLOBAL_SEARCH_UDF_FIELDS");
        if(udf_fields == null){
            String[] field_types = {"Single Line", "Multi Line", "Pick List", "Email", "Radio", "Phone", "Url"};
            // An empty result is cached too, so the query is not repeated while the entry stays in
            // the cache.
            udf_fields = new JSONArray();
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases","API_NAME"));
            Criteria c1 = new Criteria(Column.getColumn("ColumnAliases","CATEGORY_ID"),CustomModuleUtil.getCategoryId(category),0);
            c1 = c1.and(new Criteria(Column.getColumn("ColumnAliases","IS_UDF"),true,0));
            c1 = c1.and(new Criteria(Column.getColumn("ColumnAliases","FIELD_TYPE"),field_types, 8));
            sql.setCriteria(c1);
            DataObject DO = DataAccessUtil.getInstance().get(sql);
            if(DO != null && !DO.isEmpty() && DO.containsTable("ColumnAliases")){
                Iterator itr = DO.getRows("ColumnAliases");
                while (itr.hasNext()){
                    Row row= (Row) itr.next();
                    udf_fields.put(row.getString("API_NAME"));
                }
            }
            ArrayList<String> tableList = new ArrayList<>();
            tableList.add("ColumnAliases");
            tableList.add("EntityFieldMapping");
            CacheUtil.addToCache(category+"_GLOBAL_SEARCH_UDF_FIELDS", udf_fields, tableList);
        }
        // A fresh array is built, so request construction never adds entries to the cached or
        // static arrays.
        return new JSONArray().putAll(udf_fields).putAll(fields);
    }
    /**
     * Rewrites one list-API record in place into the flat shape that gets indexed. Fields are
     * renamed using the search-field map for the module.
     */
    private void postProcessData(JSONObject data, String module, String api) throws Exception {
        Long moduleID = LuceneIndexUtil.getInstance().getModuleId(module);
        // Keys have the form "apiName$helpdeskId", e.g. "udf_sline_1$5" for helpdesk 5, and map to
        // search-field names.
        HashMap<String,String> allFields = LuceneIndexUtil.getInstance().getZSearchFields(moduleID);
        // UDF values are lifted to the top level under their mapped names; UDFs without a mapping
        // are dropped along with the udf_fields object.
        if(data.has("udf_fields") && data.get("udf_fields") != JSONObject.NULL){
            JSONObject udf_fields = data.optJSONObject("udf_fields");
            for(String key : udf_fields.keySet()){
                if(udf_fields.get(key) != JSONObject.NULL){
                    // A reference UDF stores the referenced entity's primary field, e.g.
                    // {"id":7,"name":"X"} with primary field name becomes data[mapped]="X".
                    if(udf_fields.opt(key) instanceof JSONObject) {
                        Field field = EntityFields.getFieldByName(Entity.getByName(api), key);
                        String primary_field = ((DefaultEntityHandler) field.getRefEntity().getHandlerInstance()).getPrimaryField(field.getRefEntity()).getName();
                        JSONObject refer_obj = udf_fields.optJSONObject(key);
                        String searchKey = key + "$" + MDHThreadLocal.getHelpdesk();
                        if (refer_obj.has(primary_field) && allFields.containsKey(searchKey)) {
                            data.put(allFields.get(searchKey), refer_obj.getString(primary_field));
                        }
                    } else {
                        String searchKey = key + "$" + MDHThreadLocal.getHelpdesk();
                        if (allFields.containsKey(searchKey)) {
                            data.put(allFields.get(searchKey), udf_fields.opt(key));
                        }
                    }
                }
            }
            data.remove("udf_fields");
        }
        if(module.equals("asset_asset")){
            // Records whose module lies in the computer hierarchy are tagged entity=computer, the
            // value getAssetScopeCriteria filters on.
            if(data.get("module") != JSONObject.NULL){
                JSONObject moduleObj = data.optJSONObject("module");
                Long moduleId = moduleObj.getLong("id");
                if(AssetModuleEntityUtil.getInstance().isComputerHierarchy(moduleId)){
                    data.put("entity","computer");
                }
            }
            if(data.has("name")){
                // The name is also stored under "value".
                data.put("value",data.get("name"));
            }
        }
        // Collapses reference objects to ids, e.g. "state": {"id":2,"name":"In Use"} becomes
        // "state": 2. Objects without an id are left unchanged.
        ArrayList<String> refer_fields = module.equals("asset_asset")?ASSET_GLOBAL_SEARCH_REFER_ENTITY_FIELDS:CMDB_GLOBAL_SEARCH_REFER_ENTITY_FIELDS;
        for (String key : refer_fields){
            if(data.has(key) && data.get(key) != JSONObject.NULL){
                JSONObject refer_data = data.optJSONObject(key);
                String field = "id";
                if(refer_data.has(field)){
                    if("module".equals(key)){
                        data.put("entity_definition",refer_data.opt(field));
                    } else {
                        data.put(key, refer_data.opt(field));
                    }
                }
            }
        }
        // Must follow the reference loop, because that loop reads the module object that this line
        // replaces with the module name.
        data.put("module",module);
        data.put("helpdeskid",MDHThreadLocal.getHelpdesk());
        String primaryField = module.equals("asset_asset")?"resourceid":"ciid";
        // Copies the id to resourceid for assets or ciid for CIs, and drops the icon.
        data.put(primaryField,data.get("id"));
        data.remove("icon");
    }
    /**
     * Returns leaf criteria of the form {field, condition, value}, which
     * LuceneQueryConverter.getQuery reads. The site filter applies only to users with the
     * "Restrict site access" role, and the computer filter only to asset_computer requests.
     */
    public JSONArray getAssetScopeCriteria(final Long userId) throws Exception {
        JSONArray criteriaArray = new JSONArray();
        if (ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", userId)) {
            boolean containsNullSite = ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", userId);
            // Site ids become strings; a null id becomes "null", which the IN condition in
            // LuceneQueryConverter turns into a match for records with no site.
            List<String> sites = TechSiteMappingUtil.getInstance().getAssociatedSites(userId).stream().map(String::valueOf).collect(Collectors.toList());
            if(!containsNullSite){
                // Records without a site stay visible only to users who also have the "Resources
                // not in any site" role.
                sites.remove("null");
            }
            // When the list ends up empty, no site criterion is added.
            if(!sites.isEmpty()){
                JSONObject siteCriteria = new JSONObject();
                siteCriteria.put("field","site");
                siteCriteria.put("condition","IN");
                siteCriteria.put("value",sites);
                criteriaArray.put(siteCriteria);
            }
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Requests for the asset_computer entity are restricted to records tagged entity=computer
        // during indexing.
        if(apiRequest != null && ASSET_COMPUTER.equals(apiRequest.entity.getName())){
            JSONObject computerCriteria = new JSONObject();
            computerCriteria.put("field","entity");
            computerCriteria.put("condition","EQUALS");
            computerCriteria.put("value","computer");
            criteriaArray.put(computerCriteria);
        }
        return criteriaArray;
    }
}
