/*
 * Tracks which stored fields hold personal data, anonymizes users when they are deleted, and reads
 * and writes the related privacy and file-protection settings. Field metadata comes from
 * ColumnAliases rows flagged IS_PII and, outside asset builds, from a bridge object loaded by
 * reflection. Rows are grouped into modules through a table-to-module mapping and turned into JSON
 * in one of two shapes, and the loaded data is kept in named cache entries. On deletion, a
 * user-defined or system-defined GDPR flag decides whether users are recorded in
 * UserDeletionProperties as INITIATED, their addresses copied to Email_Retention and their names
 * replaced. getUserDOForComplianceHandling and updateUserStatus then let callers read the
 * INITIATED rows back and move them to COMPLETED or ERROR.
 */
package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class PIIUtil {

    private static Logger logger = Logger.getLogger(PIIUtil.class.getName());
    /**
     * Lazily created shared instance returned by getInstance. Every method works on the static
     * state below, not on per-instance fields.
     */
    private static PIIUtil piiUtil = null;
    /**
     * Bridge that handles every PII base table other than ColumnAliases. It stays null on asset
     * builds or when the static block fails before creating it, so paths that reach it need a
     * non-asset build.
     */
    private static AeSdpBridgeInterface piiServiceDeskUtil = null;
    /**
     * Table names whose changes should invalidate the PII_FIELDS_INFO cache entry. The list starts
     * with ColumnAliases, and the bridge may return an extended list.
     */
    private static ArrayList piiFieldsDependantTables = null;

    public static final String PII_JSON_KEY = "PII_FIELDS";
    public static final String PII_FIELD_INFO_KEY = "FIELD_INFO";
    public static final String PII_MODULE_DISPLAY_NAME_KEY = "DISPLAY_NAME";
    public static final String GDPR_COMPLIANCE_ENABLED = "GDPR_COMPLIANCE_ENABLED";
    public static final String FILE_PROTECTION_ENABLED = "FILE_PROTECTION_ENABLED";
    public static final String FILE_PROTECTION_PASSWORD = "FILE_PROTECTION_PASSWORD";
    public static final String GDPR_PII_FIELDS_TO_DELETE= "PII_FIELDS_TO_DELETE";
    
    /**
     * Text written over deleted character PII values. getPIIValueReplacement returns it for CHAR
     * and SCHAR columns.
     */
    private static final String REPLACE_PII_VALUE = "PII_DELETED";
    private static final String REPLACE_EMAIL_VALUE = "anonymous_{userId}@anonymous.com";
    private static final String PII_COMPLIANCE = "PII Compliance";

    /**
     * Keys of each per-field JSON object built by constructPIIFieldJSON. FIELD_DATA_TYPE appears
     * only when a data type is known, and only the System grouping supplies one.
     */
    public static final String PIIFIELDID = "ID";
    public static final String PIIFIELDNAME = "FIELD_NAME";
    public static final String PIIFIELDTABLENAME = "TABLE_NAME";
    public static final String PIIFIELDCOLUMNNAME = "COLUMN_NAME";
    public static final String PIIFIELDTYPE = "FIELD_TYPE";
    public static final String PIIFIELDDATATYPE = "FIELD_DATA_TYPE";
    public static final String PIIFIELDISENCRYPTED = "IS_ENCRYPTED";
    public static final String PIIFIELDTODELETE = "TO_DELETE";

    /**
     * Values of UserDeletionProperties.DELETE_STATUS. Rows start as INITIATED in
     * markUsersForDeletion, and updateUserStatus accepts only these three.
     */
    public static final String USER_DELETE_STATUS_INITIATED = "INITIATED";
    public static final String USER_DELETE_STATUS_COMPLETED = "COMPLETED";
    public static final String USER_DELETE_STATUS_ERROR = "ERROR";

    private static final String ANONYMOUS_NAME_KEY = "ANONYMOUS_NAME";
    private static final String DISPLAY_NAME = "DISPLAY_NAME";
    private static final String USER_ID = "USER_ID";
    private static final String DEFAULT_ANONYMOUS_NAME = "ANONYMOUS";

    /**
     * Keys of the per-field maps that updatePIIToDeleteStatus builds. The code uses string
     * literals equal to these values.
     */
    public static final String LOCALMAP_MODULE = "MODULE";
    public static final String LOCALMAP_TODELETE = "TO_DELETE";

    /**
     * Accepted compliance types. handleComplianceIfApplicable sends both to the same GDPR
     * handling.
     */
    public static final String COMPLIANCE_TYPE_GDPR = "GDPR";
    public static final String COMPLIANCE_TYPE_AUTOAPPLY = "AUTO";

    /**
     * Consumer values that choose the JSON shape. System groups fields by module and then by table
     * and adds data types; UI groups by module and adds display names.
     */
    public static final String PII_JSON_CONSUMER_SYSTEM = "System";
    public static final String PII_JSON_CONSUMER_UI = "UI";

    /**
     * Invoker types. Manual is checked against the user-defined GDPR flag and System against the
     * system-defined one.
     */
    private static final String PII_HANDLER_INVOKER_TYPE_MANUAL = "Manual";
    private static final String PII_HANDLER_INVOKER_TYPE_SYSTEM = "System";

    private static final String GDPR_ANONYMOUS_NAME_MAP = "ANONYMOUS_MAP";
    /**
     * Built once at class load from the configured conf directory and read by
     * getEmailConfigJSONFromConfigFile.
     */
    private static final String EMAIL_HANDLER_CONFIG_FILE = SDDataManager.getInstance().getConfDir() + "emailHandlerConfig.json";

    static {
        // ColumnAliases is always a dependency. On non-asset builds the bridge is created by
        // reflection and may extend the list. Any failure is only logged, so class loading
        // continues, possibly with a null bridge.
        piiFieldsDependantTables = new ArrayList();
        piiFieldsDependantTables.add("ColumnAliases");
        try {
            if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
                piiServiceDeskUtil = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                piiFieldsDependantTables = piiServiceDeskUtil.getDependantTablesForPIIFields(piiFieldsDependantTables);
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to initialize static members : {0}", e.getMessage());
        }
    }

    /**
     * Creates the instance on the first call and returns the stored one afterwards.
     */
    public static PIIUtil getInstance() {
        if(piiUtil == null){
            piiUtil = new PIIUtil();
        }
        return piiUtil;
    }

    public String getPIIValueReplacement() {
        return REPLACE_PII_VALUE;
    }

    /**
     * Chooses the replacement by column data type. CHAR and SCHAR get the PII_DELETED text, and
     * BIGINT gets null so the column is cleared. Null, empty or any other type throws.
     */
    public Object getPIIValueReplacement(String dataType) throws Exception {
        if(dataType == null || "".equals(dataType)) {
            throw new Exception("NULL or empty dataType provided.");
        }
        else if("CHAR".equals(dataType) || "SCHAR".equals(dataType)) {
            return getPIIValueReplacement();
        }
        else if ("BIGINT".equals(dataType)) {
            return null;
        }
        else {
            throw new Exception("Unsupported dataType provided.");
        }
    }

    public String getEmailValueReplacement(Long userId) throws Exception {
        if(userId == null) {
            throw new Exception("Cannot construct anonymous email address for NULL user.");
        }
        return REPLACE_EMAIL_VALUE.replace("{userId}", userId.toString());
    }
    
    /**
     * Returns the Table_Module_Mapping rows, taken from the TABLE_MODULE_MAPPING cache entry when
     * it is present. On a miss all rows are queried and cached, with Table_Module_Mapping
     * registered as the dependency. A query failure is logged and yields null, which callers treat
     * as having no mapping.
     */
    private DataObject fetchTableModuleMappingDO() {
        DataObject tableModuleMappingObj = (DataObject) CacheUtil.getFromCache("TABLE_MODULE_MAPPING");
        if(tableModuleMappingObj == null) {
            SelectQuery tableModuleMappingSq = new SelectQueryImpl(Table.getTable("Table_Module_Mapping"));
            tableModuleMappingSq.addSelectColumn(Column.getColumn("Table_Module_Mapping", "ID"));
            tableModuleMappingSq.addSelectColumn(Column.getColumn("Table_Module_Mapping", "TABLENAME_PATTERN"));
            tableModuleMappingSq.addSelectColumn(Column.getColumn("Table_Module_Mapping", "MODULE_NAME"));
            tableModuleMappingSq.setRange(new Range(1, 0));
            try {
                tableModuleMappingObj = DataAccessUtil.getInstance().get(tableModuleMappingSq);
                if(tableModuleMappingObj != null) {
                    ArrayList dependantTables = new ArrayList();
                    dependantTables.add("Table_Module_Mapping");
                    CacheUtil.addToCache("TABLE_MODULE_MAPPING", tableModuleMappingObj, dependantTables);
                }
            }
            catch(Exception e) { 
                logger.log(Level.SEVERE, "Exception while trying to fetch PII specific module configuration : {0}", e.getMessage());
            }
        }
        return tableModuleMappingObj;
    }

    /**
     * Same caching pattern for ModuleConfiguration, under PII_FIELDS_HANDLER_CONFIG. Rows are
     * sorted by PII_HANDLER_ORDER ascending, which fixes the order that getPiiHandlerMap later
     * preserves.
     */
    private DataObject fetchModuleConfigurationDO() {
        DataObject piiHandlerConfigObj = (DataObject) CacheUtil.getFromCache("PII_FIELDS_HANDLER_CONFIG");
        if(piiHandlerConfigObj == null) {
            SelectQuery moduleConfigSq = new SelectQueryImpl(Table.getTable("ModuleConfiguration"));
            moduleConfigSq.addSelectColumn(Column.getColumn("ModuleConfiguration", "ID"));
            moduleConfigSq.addSelectColumn(Column.getColumn("ModuleConfiguration", "MODULE"));
            moduleConfigSq.addSelectColumn(Column.getColumn("ModuleConfiguration", "PII_HANDLER"));
            moduleConfigSq.addSelectColumn(Column.getColumn("ModuleConfiguration", "PII_INFO_TABLE"));
            moduleConfigSq.addSelectColumn(Column.getColumn("ModuleConfiguration", "DISPLAY_NAME"));
            SortColumn moduleConfigSortByHandlerOrder = new SortColumn(Column.getColumn("ModuleConfiguration", "PII_HANDLER_ORDER"), true);
            moduleConfigSq.addSortColumn(moduleConfigSortByHandlerOrder);
            moduleConfigSq.setRange(new Range(1, 0));
            try {
                piiHandlerConfigObj = DataAccessUtil.getInstance().get(moduleConfigSq);
                if(piiHandlerConfigObj != null) {
                    ArrayList dependantTables = new ArrayList();
                    dependantTables.add("ModuleConfiguration");
                    CacheUtil.addToCache("PII_FIELDS_HANDLER_CONFIG", piiHandlerConfigObj, dependantTables);
                }
            }
            catch(Exception e) { 
                logger.log(Level.SEVERE, "Exception while trying to fetch PII specific module configuration : {0}", e.getMessage());
            }
        }
        return piiHandlerConfigObj;
    }

    /**
     * Looks up the module's ModuleConfiguration row; with no row, the module name itself is
     * returned. With a bundle, the DISPLAY_NAME value is used as the key of a localized string;
     * without one, it is returned as stored. Any error, including a null configuration object,
     * falls back to the module name.
     */
    public String getDisplayNameForModule(String module, SDResourceBundle bnd) {
        DataObject piiHandlerConfigObj = fetchModuleConfigurationDO();
        try {
            Criteria cr = new Criteria(Column.getColumn("ModuleConfiguration", "MODULE"), module, QueryConstants.EQUAL);
            Row curRow = piiHandlerConfigObj.getRow("ModuleConfiguration", cr);
            if(curRow == null) {
                return module;
            }
            String displayName = (String) curRow.get("DISPLAY_NAME");
            if(bnd == null) {
                return displayName;
            }
            return bnd.getString(displayName);
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching display name for module {0} : {1}", new Object[]{module, e.getMessage()});
            return module;
        }
    }
    
    /**
     * Returns the table holding the module's PII metadata. With no configuration row the module
     * name is returned instead, so updatePIIToDeleteStatus then uses the module name as the base
     * table and hands it to the bridge.
     */
    public String getPIIInfoTableForModule(String module) {
        DataObject piiHandlerConfigObj = fetchModuleConfigurationDO();
        try {
            Criteria cr = new Criteria(Column.getColumn("ModuleConfiguration", "MODULE"), module, QueryConstants.EQUAL);
            Row curRow = piiHandlerConfigObj.getRow("ModuleConfiguration", cr);
            if(curRow == null) {
                return module;
            }
            String piiInfoTable = (String) curRow.get("PII_INFO_TABLE");
            return piiInfoTable;
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching display name for module {0} : {1}", new Object[]{module, e.getMessage()});
            return module;
        }
    }

    /**
     * Maps module name to handler in PII_HANDLER_ORDER order, kept by the sort in
     * fetchModuleConfigurationDO and by the LinkedHashMap. Returns null when the configuration
     * could not be loaded or reading it fails.
     */
    public LinkedHashMap getPiiHandlerMap() {
        DataObject piiHandlerConfigObj = fetchModuleConfigurationDO();
        if(piiHandlerConfigObj != null) {
            Iterator itr = null;
            try {
                itr = piiHandlerConfigObj.getRows("ModuleConfiguration");
                LinkedHashMap piiHandlerMap = new LinkedHashMap();
                while(itr.hasNext()) {
                    Row curRow = (Row) itr.next();
                    String moduleName = (String) curRow.get("MODULE");
                    String moduleHandler = (String) curRow.get("PII_HANDLER");
                    piiHandlerMap.put(moduleName, moduleHandler);
                }
                return piiHandlerMap;
            }
            catch(Exception e) {
                logger.log(Level.SEVERE, "Exception while construction PII Handler Map : {0}", e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * Cuts the table name down to the part before its first underscore, then matches that exactly
     * against TABLENAME_PATTERN. Example: Alpha_Beta_Gamma becomes Alpha_Beta, then Alpha. Returns
     * null when the mapping is unavailable, nothing matches, the module is blank, or an error
     * occurs.
     */
    public String getModuleForTableName(String tableName) {
        String modifiedTableName = tableName;
        while(modifiedTableName.indexOf('_') != -1) {
            modifiedTableName = modifiedTableName.substring(0, modifiedTableName.lastIndexOf('_'));
        }
        try {
            DataObject tableVsModuleObj = fetchTableModuleMappingDO();
            if(tableVsModuleObj == null || tableVsModuleObj.isEmpty()) {
                return null;
            }
            Criteria tableNameCriteria = new Criteria(Column.getColumn("Table_Module_Mapping", "TABLENAME_PATTERN"), modifiedTableName, QueryConstants.EQUAL);
            Row curRow = tableVsModuleObj.getRow("Table_Module_Mapping", tableNameCriteria);
            if(curRow == null) {
                return null;
            }
            String moduleName = (String) curRow.get("MODULE_NAME");
            if(moduleName == null || "".equals(moduleName)) {
                return null;
            }
            return moduleName;
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to fetch module for table name {0} : {1}", new Object[]{tableName, e.getMessage()});
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reverse lookup that collects every non-blank TABLENAME_PATTERN mapped to the module, matched
     * against the upper-cased module name. Returns null rather than an empty list when nothing
     * matches or the mapping is unavailable.
     */
    private ArrayList getTablesForModule(String moduleName) {
        try {
            DataObject tableVsModuleObj = fetchTableModuleMappingDO();
            if(tableVsModuleObj == null || tableVsModuleObj.isEmpty()) {
                return null;
            }
            Criteria moduleNameCriteria = new Criteria(Column.getColumn("Table_Module_Mapping", "MODULE_NAME"), moduleName.toUpperCase(), QueryConstants.EQUAL);
            Iterator rowItr = tableVsModuleObj.getRows("Table_Module_Mapping", moduleNameCriteria);
            if(rowItr == null || !rowItr.hasNext()) {
                return null;
            }
            ArrayList tableListForModule = new ArrayList();
            while(rowItr.hasNext()) {
                Row curRow = (Row) rowItr.next();
                String tableName = (String) curRow.get("TABLENAME_PATTERN");
                if(tableName != null && !"".equals(tableName)) {
                    tableListForModule.add(tableName);
                }
            }
            return tableListForModule;
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to fetch tables for module name {0} : {1}", new Object[]{moduleName, e.getMessage()});
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Finds one module's entry in a PII_FIELDS array, where each element is a single-key object
     * keyed by module. With no array given, it rebuilds the System-shaped JSON without using the
     * cache. SERVICE CATALOG is always answered by the bridge. Returns null when no element's
     * first key equals the module.
     */
    public JSONObject getJSONObjectForModule(JSONArray piiFields, String module) throws Exception {
        if(piiFields == null) {
            piiFields = getPIIFieldsInfoAsJSON(false).getJSONArray(PII_JSON_KEY);
        }
        if("SERVICE CATALOG".equals(module)) {
            return piiServiceDeskUtil.getJSONObjectForModule(piiFields, module);
        }
        if(piiFields != null && piiFields.length() > 0) {
            for(int i = 0; i < piiFields.length(); i++) {
                JSONObject curObj = piiFields.getJSONObject(i);
                // Only the first key is compared, since each element holds exactly one module key.
                if(((String)curObj.keys().next()).equals(module)) {
                    return curObj;
                }
            }
        }
        return null;
    }

    /**
     * Selects PII-flagged ColumnAliases rows sorted by ALIASNAME. A non-empty id list narrows the
     * result to those COLUMNALIASESID values; a null or empty list selects every PII row.
     */
    private SelectQuery getColumnAliasPIIFieldsSQ(ArrayList fieldIds) throws Exception {
        SelectQuery columnaliasesSq = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        columnaliasesSq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        columnaliasesSq.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
        columnaliasesSq.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
        columnaliasesSq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
        columnaliasesSq.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
        columnaliasesSq.addSelectColumn(Column.getColumn("ColumnAliases", "IS_ENCRYPTED"));
        columnaliasesSq.addSelectColumn(Column.getColumn("ColumnAliases", "TO_DELETE"));
        Criteria piiCriteria = new Criteria(Column.getColumn("ColumnAliases", "IS_PII"), true, QueryConstants.EQUAL);
        if(fieldIds != null && !fieldIds.isEmpty()) {
            // The list elements must be Long, because they are copied into a Long array for the IN
            // clause.
            piiCriteria = piiCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), (Long []) fieldIds.toArray(new Long[0]), QueryConstants.IN));
        }
        columnaliasesSq.setCriteria(piiCriteria);
        SortColumn aliasnameSort = new SortColumn(Column.getColumn("ColumnAliases", "ALIASNAME"), true);
        columnaliasesSq.addSortColumn(aliasnameSort);
        return columnaliasesSq;
    }

    /**
     * Builds an AND of NOT LIKE conditions on ColumnAliases.TABLENAME, one for each table pattern
     * of the module. Example: patterns Alpha and Beta give TABLENAME NOT LIKE *Alpha* AND
     * TABLENAME NOT LIKE *Beta*. Returns null when the module has no tables, and callers then
     * apply no exclusion.
     */
    private Criteria getExcludeCriteriaForColumnAliases(String moduleName) {
        Criteria excludeCriteria = null;
        ArrayList excludeTables = getTablesForModule(moduleName);
        if(excludeTables != null) {
            Iterator itr = excludeTables.iterator();
            while(itr.hasNext()) {
                String tableName = (String) itr.next();
                String criteriaVal = "*".concat(tableName).concat("*");
                if(excludeCriteria == null) {
                    excludeCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), criteriaVal, QueryConstants.NOT_LIKE);
                }
                else {
                    excludeCriteria = excludeCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), criteriaVal, QueryConstants.NOT_LIKE));
                }
            }
        }
        logger.log(Level.FINE, "Exclude criteria constructed for module {0} : {1}", new Object[]{moduleName, excludeCriteria});
        return excludeCriteria;
    }

    private DataObject getPIIFieldsDataObject(String baseTable) throws Exception {
        return getPIIFieldsDataObject(baseTable, null);
    }

    /**
     * ColumnAliases is queried here, and every other base table is fetched through the bridge with
     * the same optional id filter. A null or empty base table is logged and yields null.
     */
    private DataObject getPIIFieldsDataObject(String baseTable, ArrayList fieldIds) throws Exception {
        if(baseTable == null || "".equals(baseTable)) {
            logger.log(Level.SEVERE, "Module is provided a NULL or empty value.");
            return null;
        }
        SelectQuery sq = null;
        if(baseTable.equals("ColumnAliases")){
            sq = getColumnAliasPIIFieldsSQ(fieldIds);
        }
        if(sq != null) {
            return DataAccessUtil.getInstance().get(sq);
        }
        return piiServiceDeskUtil.getPIIFieldsDataObject(baseTable, fieldIds);
    }

    /**
     * Overload without a data type, so FIELD_DATA_TYPE is left out of the result.
     */
    public JSONObject constructPIIFieldJSON(Long id, String fieldName, String tableName, String columnName, String fieldType, String moduleName, String subModuleName, boolean isEncrypted, boolean toDelete) throws Exception {
        return constructPIIFieldJSON(id, fieldName, tableName, columnName, fieldType, null, moduleName, subModuleName, isEncrypted, toDelete);
    }
    
    /**
     * Builds one field object with the id, name, table, column, field type and the two flags. The
     * data type key is added only for a non-blank value.
     */
    public JSONObject constructPIIFieldJSON(Long id, String fieldName, String tableName, String columnName, String fieldType, String fieldDataType,
                                            String moduleName, String subModuleName, boolean isEncrypted, boolean toDelete) throws Exception {
        JSONObject piiFieldJSON = new JSONObject();
        piiFieldJSON.put(PIIFIELDID, id);
        piiFieldJSON.put(PIIFIELDNAME, fieldName);
        piiFieldJSON.put(PIIFIELDTABLENAME, tableName);
        piiFieldJSON.put(PIIFIELDCOLUMNNAME, columnName);
        piiFieldJSON.put(PIIFIELDTYPE, fieldType);
        if(fieldDataType != null && !"".equals(fieldDataType)) {
             piiFieldJSON.put(PIIFIELDDATATYPE, fieldDataType);
        }
        piiFieldJSON.put(PIIFIELDISENCRYPTED, isEncrypted);
        piiFieldJSON.put(PIIFIELDTODELETE, toDelete);
        return piiFieldJSON;
    }
    
    /**
     * Wraps a module's fields as {MODULE_UPPER: {DISPLAY_NAME, FIELD_INFO}}, with the key
     * upper-cased. Returns null for a null or empty field array, so such modules add nothing.
     */
    public JSONObject constructJSONObjectForModule(String module, JSONArray piiFields, String displayName) {
        if(piiFields != null && piiFields.length() > 0) {
            JSONObject moduleObject = new JSONObject();
            moduleObject.put(PII_MODULE_DISPLAY_NAME_KEY, displayName);
            moduleObject.put(PII_FIELD_INFO_KEY, piiFields);
            JSONObject moduleSuperObject = new JSONObject();
            moduleSuperObject.put(module.toUpperCase(), moduleObject);
            return moduleSuperObject;
        }
        return null;
    }
    
    /**
     * UI grouping; System consumers are sent to the table-level grouping instead. When the
     * ServiceCatalog module is disabled, rows whose TABLENAME contains any of its table patterns
     * are skipped. Each remaining row gets a module from its table name, and rows with no module
     * are dropped.
     */
    private JSONArray getPIIFieldsJSONArrayForColumnAliasesGroupByModule(DataObject dObj, SDResourceBundle bnd, String consumer) throws Exception {
        if(PII_JSON_CONSUMER_SYSTEM.equals(consumer)) {
            return getPIIFieldsJSONArrayForColumnAliasesGroupByModuleTable(dObj);
        }
        JSONArray moduleFields = new JSONArray();
        // The TreeMap keeps modules in alphabetical order, so the returned array is ordered by
        // module name, which is the key that getMergedArray compares.
        Map<String, JSONArray> moduleFieldHolder = new TreeMap<String, JSONArray>();
        try {
            Iterator itr = null;
            if(!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                Criteria excludeCriteria = getExcludeCriteriaForColumnAliases("SERVICE CATALOG");
                if(excludeCriteria != null) {
                    itr = dObj.getRows("ColumnAliases", excludeCriteria);
                }
            }
            // No exclusion applies when the module is enabled or has no table patterns.
            if(itr == null) {
                itr = dObj.getRows("ColumnAliases");
            }
            while(itr.hasNext()) {
                Row curRow = (Row) itr.next();
                Long fieldId = (Long) curRow.get("COLUMNALIASESID");
                String fieldName = (String) curRow.get("ALIASNAME");
                String tableName = (String) curRow.get("TABLENAME");
                String columnName = (String) curRow.get("COLUMNNAME");
                String fieldType = (String) curRow.get("FIELD_TYPE");
                // IS_ENCRYPTED and TO_DELETE are unboxed, so these columns must be non-null in
                // every PII row.
                boolean isEncrypted = (Boolean) curRow.get("IS_ENCRYPTED");
                boolean toDelete = (Boolean) curRow.get("TO_DELETE");
                String module = getModuleForTableName(tableName);
                if(module != null) {
                    JSONArray moduleSpecificFields = null;
                    if(moduleFieldHolder.containsKey(module)) {
                        moduleSpecificFields = (JSONArray) moduleFieldHolder.get(module);
                        moduleFieldHolder.remove(module);
                    }
                    else {
                        moduleSpecificFields = new JSONArray();
                    }
                    moduleSpecificFields.put(constructPIIFieldJSON(fieldId, fieldName, tableName, columnName, fieldType, module, null, isEncrypted, toDelete));
                    moduleFieldHolder.put(module, moduleSpecificFields);
                }
            }
            Iterator keyItr = moduleFieldHolder.keySet().iterator();
            while(keyItr.hasNext()) {
                String module = (String) keyItr.next();
                // Each module becomes one array element. Display names are resolved through the
                // bundle, which may be null to get the stored names.
                moduleFields.put(constructJSONObjectForModule(module, moduleFieldHolder.get(module), getDisplayNameForModule(module, bnd)));
            }
            return moduleFields;
        }
        catch(Exception e) {
            throw e;
        }
    }
    
    /**
     * System grouping, producing [{module: {tableName: [field, ...]}}] with modules sorted by name
     * and every field carrying its column data type. It adds no display names and applies no
     * ServiceCatalog exclusion. Module keys are kept as mapped rather than upper-cased as in the
     * UI grouping.
     */
    private JSONArray getPIIFieldsJSONArrayForColumnAliasesGroupByModuleTable(DataObject dObj) throws Exception {
        JSONArray moduleFields = new JSONArray();
        Map<String, JSONObject> moduleSpecificHolder = new TreeMap<String, JSONObject>();
        try {
            Iterator itr = dObj.getRows("ColumnAliases");
            while(itr.hasNext()) {
                Row curRow = (Row) itr.next();
                Long fieldId = (Long) curRow.get("COLUMNALIASESID");
                String fieldName = (String) curRow.get("ALIASNAME");
                String tableName = (String) curRow.get("TABLENAME");
                String columnName = (String) curRow.get("COLUMNNAME");
                String fieldType = (String) curRow.get("FIELD_TYPE");
                boolean isEncrypted = (Boolean) curRow.get("IS_ENCRYPTED");
                boolean toDelete = (Boolean) curRow.get("TO_DELETE");
                String module = getModuleForTableName(tableName);
                // The data type is looked up for every row, including rows whose module is null,
                // through the TABLECOLUMN_DATATYPE cache.
                String fieldDataType = getDataTypeForTableColumn(tableName, columnName);
                if(module != null) {
                    JSONObject moduleSpecificJSON = null;
                    JSONArray tableSpecificJSONArray = null;
                    if(moduleSpecificHolder.containsKey(module)) {
                        moduleSpecificJSON = moduleSpecificHolder.get(module);
                        moduleSpecificHolder.remove(module);
                        if(moduleSpecificJSON.has(tableName)) {
                            tableSpecificJSONArray = moduleSpecificJSON.getJSONArray(tableName);
                            moduleSpecificJSON.remove(tableName);
                        }
                        else {
                            tableSpecificJSONArray = new JSONArray();
                        }
                    }
                    else {
                        moduleSpecificJSON = new JSONObject();
                        tableSpecificJSONArray = new JSONArray();
                    }
                    tableSpecificJSONArray.put(constructPIIFieldJSON(fieldId, fieldName, tableName, columnName, fieldType, fieldDataType, module, null, isEncrypted, toDelete));
                    moduleSpecificJSON.put(tableName, tableSpecificJSONArray);
                    moduleSpecificHolder.put(module, moduleSpecificJSON);
                }
            }
            Iterator keyItr = moduleSpecificHolder.keySet().iterator();
            while(keyItr.hasNext()) {
                JSONObject moduleJSON = new JSONObject();
                String module = (String) keyItr.next();
                moduleJSON.put(module, moduleSpecificHolder.get(module));
                moduleFields.put(moduleJSON);
            }
            return moduleFields;
        }
        catch(Exception e) {
            throw e;
        }
    }
    
    /**
     * Dispatches by base table: ColumnAliases uses the local grouping and any other table goes to
     * the bridge. Null or empty input yields null, which getMergedArray treats as nothing to add.
     * Errors are logged and rethrown.
     */
    private JSONArray getPIIFieldsJSONArray(String baseTable, DataObject dObj, SDResourceBundle bnd, String consumer) throws Exception {
        if(baseTable == null || "".equals(baseTable) || dObj == null || dObj.isEmpty()) {
            logger.log(Level.FINE, "Empty or NULL passed as parameter. Hence, returning null.");
            return null;
        }
        try {
            if(baseTable.equals("ColumnAliases")) {
                return getPIIFieldsJSONArrayForColumnAliasesGroupByModule(dObj, bnd, consumer);
            }
            return piiServiceDeskUtil.getPIIFieldsJSONArray(baseTable, dObj, bnd, consumer);
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while constructing JSON Object for baseTable {0} : {1}", new Object[]{baseTable, e});
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Combines two module arrays. A null or empty side returns the other array object itself, and
     * two nulls throw. Otherwise, for as many steps as the shorter array has elements, it takes
     * whichever current head has the smaller first key, with ties going to the second array. It
     * then appends the rest of the first array and then the rest of the second. Example: [A] and
     * [B, C] give [A, B, C].
     */
    private JSONArray getMergedArray(JSONArray firstArray, JSONArray secondArray) throws Exception {
        if(firstArray == null && secondArray == null) {
            throw new Exception("NULL parameters passed for merge.");
        }
        else if((firstArray == null || firstArray.length() <= 0) && secondArray != null) {
            return secondArray;
        }
        else if(secondArray == null || secondArray.length() <= 0) {
            return firstArray;
        }
        else {
            JSONArray mergedArray = new JSONArray();
            int firstSize = 0;
            int secondSize = 0;
            for(int i=0; i < firstArray.length() && i < secondArray.length(); i++) {
                JSONObject obj1 = firstArray.getJSONObject(firstSize);
                JSONObject obj2 = secondArray.getJSONObject(secondSize);
                String firstVal = (String) obj1.keys().next();
                String secondVal = (String) obj2.keys().next();
                if(firstVal.compareTo(secondVal)<0){
                    mergedArray.put(obj1);
                    firstSize++;
                }
                else {
                    mergedArray.put(obj2);
                    secondSize++;
                }
            }
            for(int i = firstSize; i < firstArray.length(); i++) {
                mergedArray.put(firstArray.getJSONObject(i));
            }
            for(int i = secondSize; i < secondArray.length(); i++) {
                mergedArray.put(secondArray.getJSONObject(i));
            }
            return mergedArray;
        }
    }

    /**
     * Folds every base table's module array into one PII_FIELDS array, starting from an empty
     * array so that the two-null case of getMergedArray never arises. HashMap key order decides
     * the order in which base tables are merged.
     */
    private JSONObject getPIIFieldsAsJSON(HashMap piiFieldsInfoMap, SDResourceBundle bnd, String consumer) throws Exception {
        if(piiFieldsInfoMap == null || piiFieldsInfoMap.isEmpty()) {
            logger.log(Level.INFO, "Empty or NULL parameter available. Hence returning NULL.");
            return null;
        }
        JSONObject piiObject = new JSONObject();
        JSONArray piiFieldArray = new JSONArray();
        Iterator itr = piiFieldsInfoMap.keySet().iterator();
        while(itr.hasNext()) {
            String baseTable = (String) itr.next();
            DataObject dObj = (DataObject) piiFieldsInfoMap.get(baseTable);
            JSONArray moduleFieldArray = getPIIFieldsJSONArray(baseTable, dObj, bnd, consumer);
            piiFieldArray = getMergedArray(piiFieldArray, moduleFieldArray);
        }
        piiObject.put(PII_JSON_KEY, piiFieldArray);
        return piiObject;
    } 

    /**
     * Builds a map from base table to DataObject: the ColumnAliases PII rows, plus the bridge's
     * map outside asset builds. With fetchFromCache false, the cache is not read and the rebuilt
     * map replaces the PII_FIELDS_INFO entry, registered with the dependency list from the static
     * block.
     */
    private HashMap getPIIFieldsInfo(boolean fetchFromCache) throws Exception {
        HashMap piiFieldsMap = null;
        try {
            if(fetchFromCache) {
                piiFieldsMap = (HashMap) CacheUtil.getFromCache("PII_FIELDS_INFO");
            }
            if(piiFieldsMap == null) {
                piiFieldsMap = new HashMap();
                DataObject piiFieldsObj = getPIIFieldsDataObject("ColumnAliases");
                logger.log(Level.FINE, "DataObject val : {0}", piiFieldsObj);
                piiFieldsMap.put("ColumnAliases", piiFieldsObj);
                if(!ServiceDeskUtil.getInstance().isAssetBuild()){
                    piiFieldsMap.putAll(piiServiceDeskUtil.getPIIFieldsInfo());
                }
                
                CacheUtil.addToCache("PII_FIELDS_INFO", piiFieldsMap, piiFieldsDependantTables);
            }
            return piiFieldsMap;
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to fetch PII fields info : {0}", e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Cached data in the System shape.
     */
    public JSONObject getPIIFieldsInfoAsJSON() {
        return getPIIFieldsInfoAsJSON(true);
    }

    public JSONObject getPIIFieldsInfoAsJSON(boolean fetchFromCache) {
        return getPIIFieldsInfoAsJSON(fetchFromCache, null, PII_JSON_CONSUMER_SYSTEM);
    }

    /**
     * Cached data in the UI shape; the bundle localizes module display names.
     */
    public JSONObject getPIIFieldsInfoAsJSON(SDResourceBundle bnd) {
        return getPIIFieldsInfoAsJSON(true, bnd, PII_JSON_CONSUMER_UI);
    }

    /**
     * Any failure is logged and yields null, so callers must handle a null result.
     */
    public JSONObject getPIIFieldsInfoAsJSON(boolean fetchFromCache, SDResourceBundle bnd, String consumer) {
        try {
            HashMap piiFieldsInfoMap = getPIIFieldsInfo(fetchFromCache);
            JSONObject piiFieldsJSON = getPIIFieldsAsJSON(piiFieldsInfoMap, bnd, consumer);
            return piiFieldsJSON;
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to fetch PII fields information : {0}", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    

    /**
     * Reads UserDeletionProperties rows that are still INITIATED, lowest ID first, up to
     * numberOfEntries rows. A non-positive count is passed to the range as 0.
     */
    public DataObject getUserDOForComplianceHandling(int numberOfEntries) throws Exception {
        Criteria usersForComplianceHandlingCr = new Criteria(Column.getColumn("UserDeletionProperties", "DELETE_STATUS"), USER_DELETE_STATUS_INITIATED, QueryConstants.EQUAL);
        SortColumn sc = new SortColumn(Column.getColumn("UserDeletionProperties", "ID"), true);
        Range userRange = new Range(1, numberOfEntries > 0 ? numberOfEntries : 0);
        return getUserDeletionPropertiesDO(usersForComplianceHandlingCr, sc, userRange);
    }

    /**
     * Fetches at most one row for the user.
     */
    private DataObject getUserDeletionPropertiesDOForUser(Long userId) throws Exception {
        Criteria userCr = new Criteria(Column.getColumn("UserDeletionProperties", "USERID"), userId, QueryConstants.EQUAL);
        Range userRange = new Range(1, 1);
        return getUserDeletionPropertiesDO(userCr, null, userRange);
    }

    /**
     * Shared query over all UserDeletionProperties columns. Criteria, sort and range are each
     * applied only when non-null.
     */
    private DataObject getUserDeletionPropertiesDO(Criteria userCr, SortColumn sc, Range customRange) throws Exception {
        SelectQuery userDeletionPropertiesSq = new SelectQueryImpl(Table.getTable("UserDeletionProperties"));
        userDeletionPropertiesSq.addSelectColumn(Column.getColumn("UserDeletionProperties", "*"));
        if(userCr != null) {
            userDeletionPropertiesSq.setCriteria(userCr);
        }
        if(sc != null) {
            userDeletionPropertiesSq.addSortColumn(sc);
        }
        if(customRange != null) {
            userDeletionPropertiesSq.setRange(customRange);
        }
        DataObject usersForComplianceHandlingDO = DataAccessUtil.getInstance().get(userDeletionPropertiesSq);
        return usersForComplianceHandlingDO;
    }

    /**
     * Collects USERID from every row in DataObject order. A null object gives an empty list, and a
     * read failure is logged while the ids collected so far are returned.
     */
    public ArrayList getUserIdsForPIIHandling(DataObject userDO) {
        ArrayList userIdList = new ArrayList();
        if(userDO != null) {
            try {
                Iterator rowItr = userDO.getRows("UserDeletionProperties");
                while(rowItr.hasNext()) {
                    Row curRow = (Row) rowItr.next();
                    Long userId = (Long) curRow.get("USERID");
                    userIdList.add(userId);
                }
            }
            catch(DataAccessException de) {
                logger.log(Level.SEVERE, "DataAccessException while fetching user ids for PII handling : {0}", de.getMessage());
                de.printStackTrace();
            }
        }
        return userIdList;
    }

    public boolean isRTFEnabledForUser(Long userId) throws Exception {
        return isRTFEnabledForUser(userId, null);
    }

    /**
     * The flags are Boolean columns unboxed to boolean, so the user must have a
     * UserDeletionProperties row. Without one, getUserDeletionProperty returns null and the
     * unboxing throws.
     */
    public boolean isRTFEnabledForUser(Long userId, DataObject userDO) throws Exception {
        boolean isRTFEnabled = (Boolean) getUserDeletionProperty(userId, userDO, "IS_RIGHTTOFORGET");
        return isRTFEnabled;
    }

    public boolean canAnonymizeEmailReferencesForUser(Long userId) throws Exception {
        return canAnonymizeEmailReferencesForUser(userId, null);
    }

    public boolean canAnonymizeEmailReferencesForUser(Long userId, DataObject userDO) throws Exception {
        boolean canAnonymizeEmail = (Boolean) getUserDeletionProperty(userId, userDO, "ANONYMIZE_EMAIL_REFERENCES");
        return canAnonymizeEmail;
    }

    /**
     * Uses the given object when supplied and otherwise loads the user's row. A supplied object
     * must contain that user's row, since it is searched by USERID. Returns the raw column value,
     * or null with a warning when no row exists.
     */
    private Object getUserDeletionProperty(Long userId, DataObject userDO, String propertyColumnName) throws Exception {
        if(userDO == null) {
            userDO = getUserDeletionPropertiesDOForUser(userId);
        }
        Criteria userCr = new Criteria(Column.getColumn("UserDeletionProperties", "USERID"), userId, QueryConstants.EQUAL);
        Row userDeletionRow = (userDO != null) ? userDO.getRow("UserDeletionProperties", userCr) : null;
        if(userDeletionRow == null) {
            logger.log(Level.WARNING, "UserDeletionProperties row not available for userId : {0}", userId);
            return null;
        }
        return userDeletionRow.get(propertyColumnName);
    }

    /**
     * Maps each user id to the list of its Email_Retention addresses. Ids are queried in batches
     * of at most 999 for the IN clause: 2500 ids give batches at indices 0 to 998, 999 to 1997,
     * and 1998 to 2499. Any error is logged and the map built so far is returned.
     */
    public HashMap getUserEmailMapping(ArrayList userIds) {
        HashMap userEmailMapping = new HashMap();
        int fromIndex = 0;
        int endIndex = -1;
        int maxSize = 999;
        try {
            SelectQuery userEmailSq = new SelectQueryImpl(Table.getTable("Email_Retention"));
            userEmailSq.addSelectColumn(Column.getColumn("Email_Retention", "ID"));
            userEmailSq.addSelectColumn(Column.getColumn("Email_Retention", "EMAILID"));
            userEmailSq.addSelectColumn(Column.getColumn("Email_Retention", "USERID"));
            SortColumn userIdSortColumn = new SortColumn(Column.getColumn("Email_Retention", "USERID"), true);
            userEmailSq.addSortColumn(userIdSortColumn);
            while(fromIndex < userIds.size()) {
                // A full 999-id batch fits while fromIndex + 998 is below the size; otherwise the
                // batch ends at the end of the list. Example: size 999 and fromIndex 0 give 998 <
                // 999, so endIndex is 999.
                endIndex = (fromIndex + maxSize - 1 < userIds.size()) ? (fromIndex + maxSize) : userIds.size();
                List subList = userIds.subList(fromIndex, endIndex);
                fromIndex += maxSize;
                Criteria userIdCriteria = new Criteria(Column.getColumn("Email_Retention", "USERID"), (Long[]) subList.toArray(new Long[0]), QueryConstants.IN);
                // The criteria is replaced on each pass, so the one query object serves every
                // batch.
                userEmailSq.setCriteria(userIdCriteria);
                DataObject dObj = DataAccessUtil.getInstance().get(userEmailSq);
                if(dObj != null) {
                    Iterator itr = dObj.getRows("Email_Retention");
                    while(itr.hasNext()) {
                        Row curRow = (Row) itr.next();
                        Long userId = (Long) curRow.get("USERID");
                        String emailId = (String) curRow.get("EMAILID");
                        ArrayList emailList = null;
                        // Addresses build up across rows and batches for the same user.
                        if(userEmailMapping.containsKey(userId)) {
                            emailList = (ArrayList) userEmailMapping.get(userId);
                            userEmailMapping.remove(userId);
                        }
                        else {
                            emailList = new ArrayList();
                        }
                        emailList.add(emailId);
                        userEmailMapping.put(userId, emailList);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching email ids for PII handler : {0}", e.getMessage());
            e.printStackTrace();
        }
        return userEmailMapping;
    }

    /**
     * Copies each user's addresses into Email_Retention as non-system rows: the primary address
     * from the contact info, then any RequesterEMailIDs addresses. On any error it logs and
     * returns false; otherwise it returns true, even when nothing was written.
     */
    public boolean moveUserEmailsForRetention(Long[] userIds) {
        try {
            SelectQuery userSq = new SelectQueryImpl(Table.getTable("SDUser"));
            // The inner joins drop users without contact info from the result, while the left join
            // keeps users who have no secondary addresses.
            userSq.addJoin(new Join("SDUser", "AaaUserContactInfo", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            userSq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
            userSq.addJoin(new Join("SDUser", "RequesterEMailIDs", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
            userSq.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userIds, QueryConstants.IN));
            userSq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            userSq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
            userSq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
            userSq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            userSq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
            userSq.addSelectColumn(Column.getColumn("RequesterEMailIDs", "MAILLISTID"));
            userSq.addSelectColumn(Column.getColumn("RequesterEMailIDs", "USERID"));
            userSq.addSelectColumn(Column.getColumn("RequesterEMailIDs", "EMAILID"));
            DataObject dObj = DataAccessUtil.getInstance().get(userSq);
            if(dObj != null) {
                DataObject emailDataObject = new WritableDataObject();
                Iterator itr = dObj.getRows("SDUser");
                while(itr.hasNext()) {
                    Row curUserRow = (Row) itr.next();
                    Long userId = (Long) curUserRow.get("USERID");
                    Row curUserContactInfoRow = dObj.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
                    Long userContactInfoId = (curUserContactInfoRow != null) ? (Long) curUserContactInfoRow.get("CONTACTINFO_ID") : null;
                    String emailid = null;
                    if(userContactInfoId != null) {
                        Row emailRow = dObj.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), userContactInfoId, QueryConstants.EQUAL));
                        String tempEmailId = (String) emailRow.get("EMAILID");
                        if(tempEmailId != null && !"".equals(tempEmailId)) {
                            emailid = tempEmailId;
                        }
                    }
                    // Secondary addresses are copied only when the user has a non-blank primary
                    // address.
                    if(emailid != null) {
                        Row row = constructRowForEmailRetention(emailid, userId, false);
                        emailDataObject.addRow(row);
                        Iterator secondaryEmailIterator = dObj.getRows("RequesterEMailIDs", new Criteria(Column.getColumn("RequesterEMailIDs", "USERID"), userId, QueryConstants.EQUAL));
                        while(secondaryEmailIterator.hasNext()) {
                            Row curSecondaryEmailRow = (Row) secondaryEmailIterator.next();
                            String tempEmailId = (String) curSecondaryEmailRow.get("EMAILID");
                            if(tempEmailId != null && !"".equals(tempEmailId)) {
                                row = constructRowForEmailRetention(tempEmailId, userId, false);
                                emailDataObject.addRow(row);
                            }
                        }
                    }
                }
                // All rows go in one add call, made only when at least one address was found.
                if(!emailDataObject.isEmpty()) {
                    ResourcesUtil.getInstance().getPersistenceLite().add(emailDataObject);
                }
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to move user email ids to retention table : {0}", e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Addresses are stored lower-cased, so the EMAILID self-join in
     * resetUserAssociationInEmailRetention compares lower-cased values. A null address cannot be
     * stored through this method.
     */
    private Row constructRowForEmailRetention(String emailId, Long userId, boolean isSystemDefined) {
        Row row = new Row("Email_Retention");
        row.set("EMAILID", emailId.toLowerCase());
        row.set("USERID", userId);
        row.set("IS_SYSTEM_DEFINED", isSystemDefined);
        return row;
    }

    /**
     * Detaches a user from retained addresses in three steps. The user's rows whose address also
     * appears in another Email_Retention row are deleted, the user's remaining rows get a null
     * USERID, and a given anonymous address is added as a system-defined row with no user.
     * Example: user 5 holds a@x and b@x, and another row also holds a@x; user 5's a@x row is
     * deleted and the b@x row is kept with USERID null.
     */
    public void resetUserAssociationInEmailRetention(Long userId, String anonymousEmailAddress) throws Exception {
        Table baseTable = new Table("Email_Retention", "ER1");
        Table referenceTable = new Table("Email_Retention", "ER2");
        SelectQuery innerSq = new SelectQueryImpl(baseTable);
        Join innerSqJoin = new Join(baseTable, referenceTable, new String [] {"EMAILID"}, new String [] {"EMAILID"}, Join.INNER_JOIN);
        innerSq.addJoin(innerSqJoin);
        // The ID inequality stops a row from matching itself, so only addresses held by some other
        // row qualify.
        Criteria innerSqCr = new Criteria(Column.getColumn("ER1", "ID"), Column.getColumn("ER2", "ID"), QueryConstants.NOT_EQUAL);
        innerSqCr = innerSqCr.and(new Criteria(Column.getColumn("ER1", "USERID"), userId, QueryConstants.EQUAL));
        innerSq.setCriteria(innerSqCr);
        innerSq.addSelectColumn(Column.getColumn("ER1", "ID").distinct());
        Column deleteEntries = new DerivedColumn("ToDelete", innerSq);
        // The subquery column is typed BIGINT to match the ID it is compared with in the IN
        // condition.
        deleteEntries.setType(Types.BIGINT);
        Criteria deleteCr = new Criteria(Column.getColumn("Email_Retention", "ID"), deleteEntries, QueryConstants.IN);
        ResourcesUtil.getInstance().getPersistenceLite().delete(deleteCr);
        // This must run after the delete: otherwise the duplicate rows would lose their USERID
        // first and the subquery would no longer find them.
        UpdateQuery resetUserAssociationUq = new UpdateQueryImpl("Email_Retention");
        resetUserAssociationUq.setUpdateColumn("USERID", null);
        Criteria resetUserAssociationCr = new Criteria(Column.getColumn("Email_Retention", "USERID"), userId, QueryConstants.EQUAL);
        resetUserAssociationUq.setCriteria(resetUserAssociationCr);
        ResourcesUtil.getInstance().getPersistenceLite().update(resetUserAssociationUq);
        if(anonymousEmailAddress != null) {
            DataObject anonymousEmailDO = new WritableDataObject();
            Row row = constructRowForEmailRetention(anonymousEmailAddress, null, true);
            anonymousEmailDO.addRow(row);
            ResourcesUtil.getInstance().getPersistenceLite().add(anonymousEmailDO);
        }
    }

    public JSONObject getEmailConfigJSONFromConfigFile() throws Exception {
        return CommonUtil.getInstance().readJSONFile(EMAIL_HANDLER_CONFIG_FILE);
    }

    /**
     * Sets first names to the anonymous name and clears middle and last names in both the SDUser
     * and AaaUser rows of the given users. Both tables are then persisted in one update, and
     * nothing is written when no user matches.
     */
    private void updateUserNamesWithAnonymousValues(Long[] userIds, JSONObject anonymousUserNameMapping) throws Exception {
        SelectQuery userSq = new SelectQueryImpl(Table.getTable("SDUser"));
        userSq.addJoin(new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        Criteria useridCr = new Criteria(Column.getColumn("SDUser", "USERID"), userIds, QueryConstants.IN);
        userSq.setCriteria(useridCr);
        userSq.addSelectColumn(Column.getColumn("SDUser", "*"));
        userSq.addSelectColumn(Column.getColumn("AaaUser", "*"));
        DataObject userObj = DataAccessUtil.getInstance().get(userSq);
        if(userObj != null && !userObj.isEmpty()) {
            Iterator itr = userObj.getRows("SDUser");
            while(itr.hasNext()) {
                Row curRow = (Row) itr.next();
                Long userId = (Long) curRow.get("USERID");
                curRow.set("FIRSTNAME", getAnonymousNameForUser(userId, anonymousUserNameMapping));
                curRow.set("MIDDLENAME", null);
                curRow.set("LASTNAME", null);
                userObj.updateRow(curRow);
            }
            itr = userObj.getRows("AaaUser");
            while(itr.hasNext()) {
                Row curRow = (Row) itr.next();
                Long userId = (Long) curRow.get("USER_ID");
                curRow.set("FIRST_NAME", getAnonymousNameForUser(userId, anonymousUserNameMapping));
                curRow.set("MIDDLE_NAME", null);
                curRow.set("LAST_NAME", null);
                userObj.updateRow(curRow);
            }
            ResourcesUtil.getInstance().getPersistenceLite().update(userObj);
        }
    }

    /**
     * Each string must parse as a long; a non-numeric id throws NumberFormatException.
     */
    private ArrayList getStringIdsAsLongList(String[] ids) {
        ArrayList idList = new ArrayList();
        for(int i=0;i<ids.length; i++) {
            idList.add(Long.parseLong(ids[i]));
        }
        return idList;
    }

    private ArrayList getLongIdsAsLongList(Long[] ids) {
        ArrayList idList = new ArrayList();
        for(int i=0;i<ids.length; i++) {
            idList.add(ids[i]);
        }
        return idList;
    }

    /**
     * Parses the string ids and runs the pre-delete steps with generated anonymous names.
     */
    public void preDelete(String[] userIds) throws Exception {
        preDelete((Long[]) getStringIdsAsLongList(userIds).toArray(new Long[0]));
    }

    private void preDelete(Long[] userIds) throws Exception {
        preDelete(userIds, null);
    }

    /**
     * The order matters. Users are first recorded as INITIATED, then their addresses are copied to
     * retention while names are still intact, and only then are names overwritten. The address
     * copy reports failure through its return value, not an exception.
     */
    private void preDelete(Long[] userIds, JSONObject anonymousUserNameMapping) throws Exception {
        logger.log(Level.INFO, "Start pre delete.");
        markUsersForDeletion(userIds);
        moveUserEmailsForRetention(userIds);
        updateUserNamesWithAnonymousValues(userIds, anonymousUserNameMapping);
        logger.log(Level.INFO, "End pre delete.");
    }

    /**
     * Picks the IS_RIGHTTOFORGET value by build type. Email-reference anonymization is never
     * requested on this path.
     */
    private void markUsersForDeletion(Long[] userIds) throws Exception {
        if(ServiceDeskUtil.getInstance().isAssetBuild()) { //Asset build marks users without right-to-forget
            markUsersForDeletion(userIds, false, false);
        } else {
            markUsersForDeletion(userIds, true, false);
        }
    } 

    /**
     * Adds one INITIATED row per user, recording who anonymized them and when; ANONYMIZED_BY falls
     * back to 1 when there is no current user id. Null or empty input throws. Each row gets its
     * own timestamp from System.currentTimeMillis.
     */
    private void markUsersForDeletion(Long[] userIds, boolean isRTF, boolean anonymizeEmailReferences) throws Exception {
        if(userIds == null || userIds.length == 0) {
            throw new Exception("No users available for entry in user deletion table. Hence, returning.");
        }
        DataObject userDeletionPropertiesDO = new WritableDataObject();
        for(Long userId : userIds) {
            Row userEntryRow = new Row("UserDeletionProperties");
            userEntryRow.set("USERID", userId);
            userEntryRow.set("IS_RIGHTTOFORGET", isRTF);
            userEntryRow.set("ANONYMIZE_EMAIL_REFERENCES", anonymizeEmailReferences);
            userEntryRow.set("DELETE_STATUS", USER_DELETE_STATUS_INITIATED);
            Long anonymized_By = ServiceDeskUtil.getInstance().getUserId();
            if(anonymized_By == null) {
            	anonymized_By = 1L;
            }
            Long anonymized_Time = System.currentTimeMillis();
            userEntryRow.set("ANONYMIZED_BY", anonymized_By);
            userEntryRow.set("ANONYMIZED_TIME", anonymized_Time);
            userDeletionPropertiesDO.addRow(userEntryRow);
        }
        if(!userDeletionPropertiesDO.isEmpty()) {
            ResourcesUtil.getInstance().getPersistenceLite().add(userDeletionPropertiesDO);
        }
    }

    /**
     * Only INITIATED, COMPLETED and ERROR are written. Any other status is ignored with no error
     * and no log entry.
     */
    public void updateUserStatus(Long userId, String status) throws Exception {
        Criteria userIdCr = new Criteria(Column.getColumn("UserDeletionProperties", "USERID"), userId, QueryConstants.EQUAL);
        if(USER_DELETE_STATUS_COMPLETED.equals(status) || USER_DELETE_STATUS_ERROR.equals(status) || USER_DELETE_STATUS_INITIATED.equals(status)) {
            logger.log(Level.INFO, "Updating UserDeletionProperties status as : {0} for userid : {1}", new Object[] {status, userId});
            UpdateQuery userUq = new UpdateQueryImpl("UserDeletionProperties");
            userUq.setUpdateColumn("DELETE_STATUS", status);
            userUq.setCriteria(userIdCr);
            ResourcesUtil.getInstance().getPersistenceLite().update(userUq);
        }
    }

    /**
     * Expects {module: {fieldIdString: toDeleteBoolean}}. Fields are grouped by each module's base
     * table, every base table is then updated, and the result is true only if every table update
     * succeeds. Example: {MODULE_A: {301: true}} with base table ColumnAliases gives
     * {ColumnAliases: {301: {MODULE: MODULE_A, TO_DELETE: true}}}. Null or empty input, a
     * non-numeric id or any exception yields false.
     */
    public boolean updatePIIToDeleteStatus(JSONObject piiFieldInfo) {
        if(piiFieldInfo == null || piiFieldInfo.length() == 0) {
            logger.log(Level.WARNING, "NULL or empty value passed as parameter. Hence, returning false.");
            return false;
        }
        try {
            HashMap processMap = new HashMap();
            Iterator itr = piiFieldInfo.keys();
            while(itr.hasNext()) {
                String module = (String) itr.next(); 
                String baseTable = getPIIInfoTableForModule(module);
                if(baseTable == null || "".equals(baseTable)) {
                    logger.log(Level.INFO, "No base table configured for module : {0}", module);
                    continue;
                }
                JSONObject fieldObj = piiFieldInfo.getJSONObject(module);
                Iterator fieldIds = fieldObj.keys();
                while(fieldIds.hasNext()){
                    String fieldIdStr = (String) fieldIds.next();
                    Long fieldId = Long.parseLong(fieldIdStr);
                    boolean toDelete = fieldObj.getBoolean(fieldIdStr);
                    processMap = getUpdatedProcessMapForPIIUpdate(processMap, baseTable, module, fieldId, toDelete);
                }
            }
            logger.log(Level.FINE, "Intermediary HashMap : {0}", processMap);
            boolean updateStatus = true;
            itr = processMap.keySet().iterator();
            while(itr.hasNext()) {
                String baseTable = (String) itr.next();
                HashMap baseTableMap = (HashMap) processMap.get(baseTable);
                // The &= keeps processing the remaining tables after one has failed.
                updateStatus &= updateAndPersistPIIToDeleteStatus(baseTable, baseTableMap);
            }
            return updateStatus;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to update PII fields' todelete status : {0}", e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds one field to its base-table map, creating the map when needed. When a field id arrives
     * twice for the same base table, the first value is kept and a warning is logged.
     */
    private HashMap getUpdatedProcessMapForPIIUpdate(HashMap curMap, String baseTable, String module, Long fieldId, boolean toDelete) {
        if(curMap == null) {
            curMap = new HashMap();
        }
        HashMap fieldMap = new HashMap();
        fieldMap.put("MODULE", module);
        fieldMap.put("TO_DELETE", toDelete);
        HashMap baseTableMap = null;
        if(curMap.containsKey(baseTable)) {
            baseTableMap = (HashMap) curMap.get(baseTable);
        }
        else {
            baseTableMap = new HashMap();
        }
        if(baseTableMap.containsKey(fieldId)) {
            logger.log(Level.WARNING, "Duplicate field id found for module : {0}, fieldId : {1}. Not overwriting existing value.", new Object[] {module, fieldId});
        }
        else {
            baseTableMap.put(fieldId, fieldMap);
        }
        curMap.put(baseTable, baseTableMap);
        return curMap;
    }

    /**
     * Checks each requested id before changing it. The ColumnAliases row must exist, must lie
     * outside the ServiceCatalog tables when that module is disabled, and its table must map to
     * the module given for it. Only rows whose TO_DELETE value changes are updated, and the object
     * is persisted once if any changed. Returns false if any id failed a check, though valid ids
     * are still saved.
     */
    private boolean updateToDeleteStatusInColumnAliases(DataObject dObj, HashMap idMap) throws Exception {
        if(dObj == null || dObj.isEmpty()) {
            logger.log(Level.INFO, "Empty or NULL values passed for updating PII fields for ColumnAliases relation.");
            return false;
        }
        Criteria excludeCriteria = null;
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            excludeCriteria = getExcludeCriteriaForColumnAliases("SERVICE CATALOG");
        }
        Iterator itr = idMap.keySet().iterator();
        boolean isUpdated = false;
        boolean noError = true;
        while(itr.hasNext()) {
            Long fieldId = (Long) itr.next();
            HashMap tempMap = (HashMap) idMap.get(fieldId);
            // Entries lacking MODULE or TO_DELETE are skipped without counting as errors.
            if(tempMap == null || tempMap.isEmpty() || !tempMap.containsKey("MODULE") || !tempMap.containsKey("TO_DELETE")) {
                continue;
            }
            String module = (String) tempMap.get("MODULE");
            boolean toDelete = (Boolean) tempMap.get("TO_DELETE");
            Criteria cr = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldId, QueryConstants.EQUAL);
            if(excludeCriteria != null) {
                cr = cr.and(excludeCriteria);
            }
            Row curRow = dObj.getRow("ColumnAliases", cr);
            if(curRow == null) {
                logger.log(Level.WARNING, "No row found in ColumnAliases with given fieldId : {0}", fieldId);
                noError = false;
                continue;
            }
            String fieldTableName = (String) curRow.get("TABLENAME");
            String moduleName = getModuleForTableName(fieldTableName);
            // A field can only be changed through the module that owns its table, so a request
            // filed under one module cannot toggle another module's field.
            if(moduleName.equals(module)) {
                boolean currentToDeleteVal = (Boolean) curRow.get("TO_DELETE");
                if(currentToDeleteVal != toDelete) {
                    curRow.set("TO_DELETE", toDelete);
                    dObj.updateRow(curRow);
                    isUpdated = true;
                }
            }
            else {
                logger.log(Level.WARNING, "Incorrect module provided for table : {0}, fieldId : {1}, given module : {2}", new Object[]{fieldTableName, fieldId, module});
                noError = false;
                continue;
            }
        }
        if(isUpdated) {
            ResourcesUtil.getInstance().update(dObj);
        }
        return noError;
    }

    /**
     * For ColumnAliases, only the requested ids are loaded before checking; any other base table
     * is handed to the bridge. Errors are logged and reported as false.
     */
    private boolean updateAndPersistPIIToDeleteStatus(String tableName, HashMap idMap) {
        if(tableName == null || "".equals(tableName) || idMap == null || idMap.isEmpty()) {
            logger.log(Level.SEVERE, "Empty or NULL parameters provided for updating PII status.");
            return false;
        }
        try {
            if(tableName.equals("ColumnAliases")) {
                ArrayList idList = new ArrayList();
                Iterator itr = idMap.keySet().iterator();
                while(itr.hasNext()) {
                    idList.add((Long) itr.next());
                }
                DataObject dObj = getPIIFieldsDataObject(tableName, idList);
                return updateToDeleteStatusInColumnAliases(dObj, idMap);
            }
            return piiServiceDeskUtil.updateAndPersistPIIToDeleteStatus(tableName, idMap);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to update PII delete status : {0}", e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * The GDPR flags live in global config under USER_DEFINED and SYSTEM_DEFINED.
     * Boolean.parseBoolean turns a missing value into false.
     */
    public boolean getGDPRStatus_User() throws Exception {
        return (Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("USER_DEFINED", "PII_GDPR_COMPLIANCE")));
    }
    
    public boolean getGDPRStatus_System() throws Exception {
        return (Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SYSTEM_DEFINED", "PII_GDPR_COMPLIANCE")));
    }
    
    private void setGDPRStatus_User(boolean status) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("USER_DEFINED", "PII_GDPR_COMPLIANCE", String.valueOf(status));
    }

    private void setGDPRStatus_System(boolean status) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SYSTEM_DEFINED", "PII_GDPR_COMPLIANCE", String.valueOf(status));
    }

    /**
     * Compares only with the user-defined flag. When the flag differs, both flags are set to the
     * new value; when it is equal, neither is written, even if the system flag differs.
     */
    public void setGDPRStatus(boolean status) throws Exception {
        boolean oldStatus = getGDPRStatus_User();
        if(oldStatus != status) {
            setGDPRStatus_User(status);
            setGDPRStatus_System(status);
        }
        else {
            logger.log(Level.FINE, "Not updating status since old value is equivalent to new value.");
        }
    }

    /**
     * Asset builds return only the enabled flag. Other builds return the UI-shaped PII field JSON
     * with the flag added.
     */
    public JSONObject getGDPRSettings(SDResourceBundle bnd) throws Exception {
        JSONObject gdprObj = ServiceDeskUtil.getInstance().isAssetBuild() ? new JSONObject() : getPIIFieldsInfoAsJSON(bnd);
        gdprObj.put(GDPR_COMPLIANCE_ENABLED, getGDPRStatus_User());
        return gdprObj;
    }

    /**
     * With GDPR enabled and subAction fetchAnonymousNameMapping, the comma-separated userList
     * becomes the display-name-to-anonymous-name array under ANONYMOUS_MAP. File protection keys
     * are added only when a common password is stored.
     */
    public JSONObject getGDPRSettings(HttpServletRequest request) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        String subAction=  request.getParameter("subAction");
        JSONObject gdprObj = getGDPRSettings(bnd);
        // getBoolean needs this key, which getGDPRSettings(bnd) always adds.
        if(gdprObj.getBoolean(GDPR_COMPLIANCE_ENABLED)) {
            if(subAction!=null && ("fetchAnonymousNameMapping").equals(subAction)) {
                String userList = request.getParameter("userList");
                request.getParameter("isUserId");
                if(userList != null && !"".equals(userList)) {
                    // Elements are parsed as they are, so an entry such as an id with a leading
                    // space fails to parse and the exception leaves this method.
                    String[] userIds = userList.split(",");
                    gdprObj.put(GDPR_ANONYMOUS_NAME_MAP, getAnonymousNameMapping(userIds));
                }
                else {
                    logger.log(Level.INFO, "User list parameter not provided. Hence, not constructing user JSON.");
                }
            }
        }
        
        if (getCommonFileProtectPassword()!= null) {
	        // isFileProtectionRequired returns a string, which is parsed to a boolean here.
	        gdprObj.put(FILE_PROTECTION_ENABLED,Boolean.parseBoolean(isFileProtectionRequired()));
	        gdprObj.put(FILE_PROTECTION_PASSWORD, getCommonFileProtectPassword());
        }
        return gdprObj;
    }
    
    /**
     * The status is applied before the password, so a blank password rejected below leaves an
     * already changed status in place. Failures are rethrown with a generic message, without the
     * original cause.
     */
    public void saveFileProtectData(JSONObject fileProtectData) throws Exception {
        if(fileProtectData.has(FILE_PROTECTION_ENABLED)) {
	      boolean isEnabled=fileProtectData.getBoolean(FILE_PROTECTION_ENABLED);
	      try {
	        changeFileProtectionStatus(isEnabled);
	    } catch (Exception e) {
	         throw new Exception("Unable to change file protection status");
	    }
	    }
	    
	    if(fileProtectData.has(FILE_PROTECTION_PASSWORD)) {
	        String password=fileProtectData.getString(FILE_PROTECTION_PASSWORD);
	        
	        if(password.trim().equals("")) {
	        	logger.log(Level.INFO, "file protection not saved as password is empty");
	        	throw new Exception(" File Protection password is empty ");
	        }
	    
	    try {
	        addCommonFileProtectionPassword(password);
	    } catch (Exception e) {
	         throw new Exception("Unable to add file protection password");
	    }
	    }
    }
    
    /**
     * The global flag is written when it turns on, or when it is currently on so that it can be
     * turned off. A request to turn off a flag that is already off writes nothing, yet still
     * counts as a global change for logging. A system log entry is written when either part ran;
     * logging errors are swallowed, and the method returns true unless it throws.
     */
    public boolean updateGDPRSettings(JSONObject gdprObj) throws Exception {
        boolean globalStatusChange = false;
        boolean newStatus = false;
        if(gdprObj.has(GDPR_COMPLIANCE_ENABLED)) {
            //In MDH setup only the organization admin may change the global status
            if(MDHSettings.getInstance().isMDHSetup() && !MDHSettings.getInstance().isOrganizationAdmin()) {
                throw new Exception("Only organization admin can update the status of the GDPR compliance.");
            }
            newStatus = gdprObj.getBoolean(GDPR_COMPLIANCE_ENABLED);
            if(newStatus && !getGDPRStatus_User()) {
                setGDPRStatus(newStatus);
            }
            else if(getGDPRStatus_User()) {
                setGDPRStatus(newStatus);
            }
            globalStatusChange = true;
        }
        else if(!MDHSettings.getInstance().isMDHSetup()){ //In MDH set-up global status can be missing
            throw new Exception("Incorrect JSON format or required fields missing.");
        }
        logger.log(Level.INFO, "GDPR Settings update action global status : {0}", globalStatusChange);
        boolean toDeleteStatusChange = false;
        // getGDPRStatus_User is read again here, so it reflects any change made above; enabling
        // GDPR and marking fields therefore work in one request.
        if(!ServiceDeskUtil.getInstance().isAssetBuild() && gdprObj.has(GDPR_PII_FIELDS_TO_DELETE) && getGDPRStatus_User()) {
            JSONObject piiFieldsObj = gdprObj.getJSONObject(GDPR_PII_FIELDS_TO_DELETE);
            if(piiFieldsObj != null && piiFieldsObj.length() > 0) {
                toDeleteStatusChange = updatePIIToDeleteStatus(piiFieldsObj);
            }
        }
        logger.log(Level.INFO, "PII to delete update action status : {0}", toDeleteStatusChange);
        if(globalStatusChange || toDeleteStatusChange) {
            try {
                populateSystemLogForGDPRSettingsUpdate(globalStatusChange, newStatus, toDeleteStatusChange);
            }
            catch(Exception sysLogErr) {
                logger.log(Level.SEVERE, "Exception while trying to record GDPR settings update in System Log : {0}", sysLogErr.getMessage());
                sysLogErr.printStackTrace();
            }
        }
        return true;
    }

    public JSONArray getAnonymousNameMapping(Long[] userids) {
        return getAnonymousNameMapping(getLongIdsAsLongList(userids));
    }

    public JSONArray getAnonymousNameMapping(String[] userids) {
        return getAnonymousNameMapping(getStringIdsAsLongList(userids));
    }
    
    /**
     * Builds one {USER_ID, DISPLAY_NAME, ANONYMOUS_NAME} object for each user found, sorted by
     * user id. The anonymous name is always the generated ANONYMOUS_<id> form, never a custom
     * mapping. Ids missing from SDUser are left out, and an empty list or any error is logged and
     * yields an empty or partial array.
     */
    public JSONArray getAnonymousNameMapping(ArrayList userids) {
        JSONArray anonymousMapping = new JSONArray();
        try {
            if(userids == null || userids.size() == 0) {
                throw new Exception("Empty user list provided.");
            }
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
            sq.addJoin(new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            sq.addSelectColumn(Column.getColumn("SDUser", "FIRSTNAME"));
            sq.addSelectColumn(Column.getColumn("SDUser", "MIDDLENAME"));
            sq.addSelectColumn(Column.getColumn("SDUser", "LASTNAME"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            Criteria userCriteria = new Criteria(Column.getColumn("SDUser", "USERID"), (Long[]) userids.toArray(new Long[0]), QueryConstants.IN);
            sq.setCriteria(userCriteria);
            SortColumn sc = new SortColumn(Column.getColumn("SDUser", "USERID"), true);
            sq.addSortColumn(sc);
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            if(dObj != null) {
                Iterator rowItr = dObj.getRows("SDUser");
                while(rowItr.hasNext()) {
                    Row curRow = (Row) rowItr.next();
                    String firstName = (String) curRow.get("FIRSTNAME");
                    String middleName = (String) curRow.get("MIDDLENAME");
                    String lastName = (String) curRow.get("LASTNAME");
                    Long userId = (Long) curRow.get("USERID");
                    Row aaauserRow = dObj.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
                    String defaultDisplayName = (aaauserRow != null) ? (String) aaauserRow.get("FIRST_NAME") : null;
                    String displayName = getFullNameForUser(firstName, middleName, lastName, defaultDisplayName);
                    String anonymousName = getAnonymousNameForUser(userId);
                    JSONObject curUserObj = new JSONObject();
                    curUserObj.put(USER_ID, userId);
                    curUserObj.put(DISPLAY_NAME, displayName);
                    curUserObj.put(ANONYMOUS_NAME_KEY, anonymousName);
                    anonymousMapping.put(curUserObj);
                }
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO, "Exception while contructing anonymous name mapping : {0}", e.getMessage());
            e.printStackTrace();
        } 
        return anonymousMapping;
    }

    /**
     * Joins the non-blank middle and last names to the first name with spaces. When that gives
     * null or empty text, the default name is used if present. Example: Ann, null, Lee gives Ann
     * Lee.
     */
    private String getFullNameForUser(String firstName, String middleName, String lastName, String defaultName) {
        String fullName = firstName;
        if(middleName != null && !"".equals(middleName)) {
            fullName += " " + middleName;
        }
        if(lastName != null && !"".equals(lastName)) {
            fullName += " " + lastName;
        }
        if((fullName == null || "".equals(fullName)) && defaultName != null) {
            return defaultName;
        }
        return fullName;
    }

    /**
     * Uses the caller's custom name, keyed by the user id string, when it is present and
     * non-empty. A missing key, an empty value or a lookup error falls back to the generated name.
     * Example: mapping {42: Guest} gives Guest for user 42, while user 43 gets ANONYMOUS_43.
     */
    private String getAnonymousNameForUser(Long userId, JSONObject anonymousUserNameMapping) {
        String anonymousNameForUser = null;
        // has checks the id string unchanged while getString trims it; for a Long's string these
        // are the same key.
        if(anonymousUserNameMapping != null && anonymousUserNameMapping.has(userId.toString())) {
            try{
            	anonymousNameForUser = anonymousUserNameMapping.getString(userId.toString().trim());
            	if("".equals(anonymousNameForUser)) {
            		logger.log(Level.WARNING, "Empty name cannot be assigned to user. Hence, auto-generating anonymous name.");
            		anonymousNameForUser = getAnonymousNameForUser(userId);
            	}
            }
            catch(Exception e) {
                logger.log(Level.WARNING, "Exception while fetching custom anonymous name. Hence, utilizing system generated anonymous name : {0}", e.getMessage());
                anonymousNameForUser = getAnonymousNameForUser(userId);
            }
        }
        else {
            anonymousNameForUser = getAnonymousNameForUser(userId);
        }
        return anonymousNameForUser;
    }

    /**
     * Example: user 42 gives ANONYMOUS_42.
     */
    private String getAnonymousNameForUser(Long userId) {
        return DEFAULT_ANONYMOUS_NAME + "_" + userId;
    }

    public void handleComplianceIfApplicable(String complianceType, Long[] userIdList, JSONObject anonymousUserNameMapping) {
        handleComplianceIfApplicable(complianceType, getLongIdsAsLongList(userIdList), anonymousUserNameMapping, null);
    }

    public void handleComplianceIfApplicable(String complianceType, String[] userIdList, JSONObject anonymousUserNameMapping) {
        handleComplianceIfApplicable(complianceType, getStringIdsAsLongList(userIdList), anonymousUserNameMapping, null);
    }

    public void handleComplianceIfApplicable(String complianceType, String[] userIdList, JSONObject anonymousUserNameMapping, String invoker) {
        handleComplianceIfApplicable(complianceType, getStringIdsAsLongList(userIdList), anonymousUserNameMapping, invoker);
    }

    /**
     * Only an invoker of exactly System counts as system; null or anything else counts as manual.
     * GDPR and AUTO run the same handling, and every exception is logged and swallowed, so callers
     * never see a failure.
     */
    private void handleComplianceIfApplicable(String complianceType, ArrayList userIdList, JSONObject anonymousUserNameMapping, String invoker) {
        try {
            logger.log(Level.INFO, "Compliance decision handler. User list : {0}, invoker : {1}, compliance type : {2}", new Object[]{userIdList, invoker, complianceType});
            if(complianceType == null || "".equals(complianceType)) {
                logger.log(Level.INFO, "No compliance provided. Hence returning.");
                return;
            }
            String invokerType = ((invoker != null) && ("System".equals(invoker)) ? PII_HANDLER_INVOKER_TYPE_SYSTEM : PII_HANDLER_INVOKER_TYPE_MANUAL);
            if(COMPLIANCE_TYPE_GDPR.equals(complianceType)) {
                handleGDPRComplianceIfApplicable(userIdList, anonymousUserNameMapping, invokerType);
            }
            else if(COMPLIANCE_TYPE_AUTOAPPLY.equals(complianceType)) {
                handleGDPRComplianceIfApplicable(userIdList, anonymousUserNameMapping, invokerType);
            }
            else {
                logger.log(Level.WARNING, "Incorrect/No compliance type provided.");
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to handle compliance : {0} for userIds : {1}", new Object[] {complianceType, userIdList});
            e.printStackTrace();
        }
    }

    /**
     * Manual requests need the user-defined GDPR flag and system requests the system-defined one.
     * Any other invoker type is refused.
     */
    private boolean canApplyGDPRForDeletion(String invokerType) throws Exception {
        if(PII_HANDLER_INVOKER_TYPE_MANUAL.equals(invokerType) && getGDPRStatus_User()) {
            return true;
        }
        else if(PII_HANDLER_INVOKER_TYPE_SYSTEM.equals(invokerType) && getGDPRStatus_System()) {
            return true;
        }
        return false;
    }
    
    /**
     * Runs the pre-delete steps only when the flag for the invoker type is on. The list must hold
     * Long values because it is copied into a Long array.
     */
    private void handleGDPRComplianceIfApplicable(ArrayList userIdList, JSONObject anonymousUserNameMapping, String invokerType) throws Exception {
        if(invokerType == null || "".equals(invokerType)) {
            logger.log(Level.SEVERE, "Invoker type unavailable. Hence, cannot apply GDPR compliance.");
            return;
        }
        if(canApplyGDPRForDeletion(invokerType)) {
            preDelete((Long[]) userIdList.toArray(new Long[0]), anonymousUserNameMapping);
            logger.log(Level.INFO, "GDPR compliance preDelete activities performed successfully for userids : {0}", userIdList);
        }
        else {
            logger.log(Level.INFO, "GDPR compliance cannot be applied. Please check the settings.");
            return;
        }
    }
    
    /**
     * Returns the column's DATA_TYPE from TableDetails joined to ColumnDetails. Results are cached
     * in one map under TABLECOLUMN_DATATYPE, keyed as Table.Column, for example Alpha.NAME. A
     * lookup that finds no matching column is not cached and returns null, and the map is stored
     * with no dependent tables.
     */
    public String getDataTypeForTableColumn(String tableName, String columnName) throws Exception {
        String key = tableName + '.' + columnName;
        LinkedHashMap dataTypeMap = (LinkedHashMap) CacheUtil.getFromCache("TABLECOLUMN_DATATYPE");
        if(dataTypeMap != null && dataTypeMap.containsKey(key)) {
            return (String) dataTypeMap.get(key);
        }
        if(dataTypeMap == null) {
            dataTypeMap = new LinkedHashMap();
        }
        SelectQuery sql = new SelectQueryImpl(Table.getTable("TableDetails"));
        Join join = new Join("TableDetails", "ColumnDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, Join.INNER_JOIN);
        sql.addJoin(join);
        Criteria c = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), columnName, QueryConstants.EQUAL));
        sql.setCriteria(c);
        sql.addSelectColumn(Column.getColumn("ColumnDetails", "*"));
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        // Each new hit writes the grown map back, replacing the previous cache entry.
        if(!dObject.isEmpty()) {
            Row r = dObject.getFirstRow("ColumnDetails");
            String dataType = (String) r.get("DATA_TYPE");
            dataTypeMap.put(key, dataType);
            CacheUtil.addToCache("TABLECOLUMN_DATATYPE", dataTypeMap, null);
            return dataType;
        }
        return null;
    }
    
    /**
     * Writes a system log entry for a batch of anonymized users, with action id 3 and user id 1. A
     * null or empty list is logged and the method returns; errors while building or writing the
     * entry are only logged.
     */
    public void populateSystemLogForComplianceSchedule(ArrayList userIdList, JSONArray piiJSON) {
        try {
            if(userIdList == null || userIdList.isEmpty()) {
                logger.log(Level.SEVERE, "NULL or empty user list provided. Hence, system log entry cannot be added.");
                return;
            }
            try {
                String message = getSystemLogMessageForUserComplianceDeletion(userIdList, piiJSON);
                populateSystemLog(message, 3, 1l);
            }
            catch(Exception e) {
                logger.log(Level.SEVERE, "Exception while populating system log for PII activity : {0}", e.getMessage());
                e.printStackTrace();
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while trying populate system log for PII activity : {1}", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Asset builds log only the user list. Other builds also list the to-delete fields by module
     * and end with a fixed line for user additional fields. Example: users [3, 5] give the first
     * line Trying to anonymize PII fields for deleted users : [3, 5];
     */
    private String getSystemLogMessageForUserComplianceDeletion(ArrayList userIdList, JSONArray piiJSON) throws Exception {
        StringBuilder systemLogMessage = new StringBuilder();
        String endLineStr = ";\n";
        String newLineStr = "\n";
        if(ServiceDeskUtil.getInstance().isAssetBuild()) {
            systemLogMessage.append("Trying to anonymize properties for deleted users : ").append(userIdList).append(endLineStr);
        }
        else {
            systemLogMessage.append("Trying to anonymize PII fields for deleted users : ").append(userIdList).append(endLineStr);
            systemLogMessage.append("PII fields handled (module-wise):").append(newLineStr).append(getToDeletePIIFieldsInfoAsString(piiJSON)).append(newLineStr).append("General: User Additional Fields");
        }
        
        return (systemLogMessage.toString());
    }
    
    /**
     * Expects the System shape [{module: {table: [field, ...]}}] and lists only fields whose
     * TO_DELETE is true, one line per module across all its tables. Example: module M with Phone
     * and Mobile marked and Fax unmarked gives M - Phone, Mobile; and a newline. Modules with no
     * marked fields are left out, so an empty result is an empty string.
     */
    private String getToDeletePIIFieldsInfoAsString(JSONArray piiJSON) throws Exception {
        StringBuilder piiFieldInfo = new StringBuilder();
        String endLineStr = ";\n";
        if(piiJSON != null && piiJSON.length() > 0) {
            for(int i=0; i < piiJSON.length(); i++) {
                JSONObject moduleSuperObj = piiJSON.getJSONObject(i);
                String module = (String) moduleSuperObj.keys().next();
                JSONObject moduleObj = moduleSuperObj.getJSONObject(module);
                if(moduleObj != null && moduleObj.length() > 0) {
                    Iterator tableIterator = moduleObj.keys();
                    StringBuilder fieldsPerModule = new StringBuilder();
                    while(tableIterator.hasNext()) {
                        String tableName = (String) tableIterator.next();
                        JSONArray fieldObjs = moduleObj.getJSONArray(tableName);
                        if(fieldObjs != null && fieldObjs.length() > 0) {
                            for(int j=0; j < fieldObjs.length(); j++) {
                                JSONObject fieldObj = fieldObjs.getJSONObject(j);
                                String fieldName = fieldObj.getString(PIIUtil.PIIFIELDNAME);
                                boolean toDelete = fieldObj.getBoolean(PIIUtil.PIIFIELDTODELETE);
                                if(toDelete) {
                                    if(fieldsPerModule.length() == 0) {
                                        fieldsPerModule.append(fieldName);
                                    }
                                    else {
                                        fieldsPerModule.append(", ").append(fieldName);
                                    }
                                }
                            }
                        }
                    }
                    if(fieldsPerModule.length() > 0) {
                        piiFieldInfo.append(module).append(" - ").append(fieldsPerModule).append(endLineStr);
                    }
                }
            }
        }
        return piiFieldInfo.toString();
    }
    
    /**
     * Composes the settings-change log entry with action id 2 under the current user. The field
     * list comes from the cached default JSON, whose System shape is what
     * getToDeletePIIFieldsInfoAsString expects, and None is written when no field is marked.
     */
    private void populateSystemLogForGDPRSettingsUpdate(boolean toRecordGlobalStatusChange, boolean complianceStatus, boolean toRecordToDeleteStatusChange) throws Exception {
        StringBuilder systemLogMsgBuilder = new StringBuilder();
        String newLineStr = "\n";
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if(toRecordGlobalStatusChange) {
            if(complianceStatus) {
                systemLogMsgBuilder.append("GDPR compliance ENABLED by user: ").append(ServiceDeskUtil.getInstance().getUserName(userId)).append(newLineStr);
            }
            else {
                systemLogMsgBuilder.append("GDPR compliance DISABLED by user: ").append(ServiceDeskUtil.getInstance().getUserName()).append(newLineStr);
                
            }
        }
        
        if(toRecordToDeleteStatusChange && !ServiceDeskUtil.getInstance().isAssetBuild()) {
            if(MDHSettings.getInstance().isMDHSetup()) {
                systemLogMsgBuilder.append("Helpdesk: ").append(MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk())).append(newLineStr);
            }
            systemLogMsgBuilder.append("PII fields marked for deletion:");
            JSONObject piiFieldInfoObj = getPIIFieldsInfoAsJSON();
            String piiFieldInfo = getToDeletePIIFieldsInfoAsString(piiFieldInfoObj.getJSONArray(PII_JSON_KEY));
            if(!"".equals(piiFieldInfo)) {
                systemLogMsgBuilder.append(newLineStr).append(piiFieldInfo);
            }
            else {
                systemLogMsgBuilder.append(" None");
            }
        }
        populateSystemLog(systemLogMsgBuilder.toString(), 2, userId);
    }

    /**
     * Null messages are skipped. Every entry is filed under the PII Compliance label, with GDPR as
     * the second argument.
     */
    private void populateSystemLog(String message, int actionId, Long userId) throws Exception {
        if(message != null) {
            ErrorLogUtil.getInstance().populateCommonSystemLog(PII_COMPLIANCE, "GDPR", message, PII_COMPLIANCE, 2, actionId, userId);
        }
    }

    /**
     * Accepts only the GDPR type, and only while the user-defined flag is on. Records the users as
     * INITIATED, overwrites their names, logs who marked them and evicts their cached user
     * objects. Unlike preDelete, no addresses are copied to Email_Retention here.
     */
    public void markDeletedUsersForAnonymization(String complianceType, String[] userIdList, JSONObject anonymousUserNameMapping) throws Exception {
        if(complianceType == null || !COMPLIANCE_TYPE_GDPR.equals(complianceType) || !canApplyGDPRForDeletion(PII_HANDLER_INVOKER_TYPE_MANUAL)) {
            logger.log(Level.WARNING, "Deleted user anonymization cannot be applied for compliance type : {0}", complianceType);
            return;
        }
        ArrayList userIdsForAnonymization = getStringIdsAsLongList(userIdList);
        if(userIdsForAnonymization != null && userIdsForAnonymization.size() > 0) {
            markUsersForDeletion((Long []) userIdsForAnonymization.toArray(new Long[0]));
            updateUserNamesWithAnonymousValues((Long []) userIdsForAnonymization.toArray(new Long[0]), anonymousUserNameMapping);
            addErrorLogForUserAnonymization(userIdsForAnonymization);
            removeAnonymizedUsersFromLRUCache(userIdsForAnonymization);
            logger.log(Level.INFO, "Inactive users marked for anonymization : {0}", userIdsForAnonymization);
        }
        else {
            logger.log(Level.INFO, "No users marked for anonymization.");
        }
    }

    /**
     * The message names the acting user, then lists the ids separated by commas; for example [3,
     * 5, 8] becomes 3, 5, 8.
     */
    private void addErrorLogForUserAnonymization(ArrayList useridsList) throws Exception{
    	StringBuffer errorLogBuffer = new StringBuffer();
        int userIdsSize = useridsList.size();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        String userName = ServiceDeskUtil.getInstance().getUserName(userId);
        errorLogBuffer.append("User: ").append(userName).append( " marked following user ids for anonymization.\n");
        for(int i = 0; i < userIdsSize; i++) {
        	Long curUserId = (Long) useridsList.get(i);
       	 	errorLogBuffer.append(curUserId);
       	 	if(i != userIdsSize -1) {
       	 		errorLogBuffer.append(", ");
       	 	}
        }
        ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Users" , errorLogBuffer.toString(), "", 2, 3, userId);
    }
    
    /**
     * The eviction key is the value CMDBUtil.getUserId returns for each id, not the id itself.
     */
    private void removeAnonymizedUsersFromLRUCache(ArrayList useridList) throws Exception {
        for(int i = 0; i < useridList.size(); i++){
            Long userId = (Long) CMDBUtil.getInstance().getUserId((Long)useridList.get(i));
            CacheUtil.removeFromLRUCache("USER_DO", userId);
        }
    }
    /**
     * Updates PASSWORD_VALUE of the CommonPassword / NonLoginUsersPassword row and writes an admin
     * system log entry. The row must already exist, since an empty result throws. The value is
     * stored as given, without any transformation.
     */
    public void addCommonFileProtectionPassword(String password) throws Exception {
        try {
        	SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("PrivacyGlobalConfig"));
            Column column1 = Column.getColumn("PrivacyGlobalConfig", "CATEGORY"); 
            Column column2 = Column.getColumn("PrivacyGlobalConfig", "PARAMETER"); 

            Criteria cri = new Criteria(column1, "CommonPassword", QueryConstants.EQUAL);
            cri = cri.and(new Criteria(column2, "NonLoginUsersPassword", QueryConstants.EQUAL));

            sqi.setCriteria(cri);
            sqi.addSelectColumn(Column.getColumn("PrivacyGlobalConfig", "*"));
                   	
        	DataObject dObject=DataAccessUtil.getInstance().get(sqi);
        	if(!dObject.containsTable("PrivacyGlobalConfig")){
        		throw new Exception("Exception while adding common file protection password");
        	}
        	
        	Row userRow = null;
        	userRow =(Row)dObject.getRow("PrivacyGlobalConfig");
        	userRow.set("PASSWORD_VALUE",password);
        	
        	dObject.updateRow(userRow);
        	
        	ResourcesUtil.getInstance().update(dObject);
        	
        	ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Privacy Settings", "File protection common password has been modified/added", "File Protection password modified/added", 2, 2);
        	
        }catch(Exception e) {
            logger.log(Level.INFO, "Exception while adding common file protection password");
        	throw e;
        }
    	
    }

    /**
     * Reads the same row from the cached PrivacyGlobalConfig object. Any failure, including a
     * missing row, is logged and yields null.
     */
    public String getCommonFileProtectPassword(){
        String password = null;
        try{
        	DataObject dObject = getPrivacyGlobalConfigDO();
        	if(dObject.containsTable("PrivacyGlobalConfig")) {

	        	Column column1 = Column.getColumn("PrivacyGlobalConfig", "CATEGORY"); 
	            Column column2 = Column.getColumn("PrivacyGlobalConfig", "PARAMETER"); 

	            Criteria cri = new Criteria(column1, "CommonPassword", QueryConstants.EQUAL);
	            cri = cri.and(new Criteria(column2, "NonLoginUsersPassword", QueryConstants.EQUAL));
	        	Row row=dObject.getRow("PrivacyGlobalConfig",cri);
	            password = (String) row.get("PASSWORD_VALUE");
        	}
            else {
            	logger.log(Level.INFO, " Unable to get common password for file protection ");
            }
        	
        }catch(Exception e){
        	logger.log(Level.INFO, " Exception while getting common password for file protection ");
        	e.printStackTrace();
        }
    	return password;
    	
    }

    /**
     * Sets PARAMVALUE of the FileProtection / EnableSecurity row to the text true or false and
     * logs the change. Throws when that row is absent.
     */
    public void changeFileProtectionStatus(Boolean status) throws Exception{
    	SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("PrivacyGlobalConfig"));
        Column column1 = Column.getColumn("PrivacyGlobalConfig", "CATEGORY"); 
        Column column2 = Column.getColumn("PrivacyGlobalConfig", "PARAMETER"); 

        Criteria cri = new Criteria(column1, "FileProtection", QueryConstants.EQUAL);
        cri = cri.and(new Criteria(column2, "EnableSecurity", QueryConstants.EQUAL));

        sqi.setCriteria(cri);
        sqi.addSelectColumn(Column.getColumn("PrivacyGlobalConfig", "*"));
    	
    	DataObject dObject = DataAccessUtil.getInstance().get(sqi);
    	
    	if (dObject.containsTable("PrivacyGlobalConfig")) {

    		Row userRow = null;
    		userRow = (Row) dObject.getRow("PrivacyGlobalConfig");
    		String strStatus = "true";

    		if (!status) {
    			strStatus = "false";
    		}
    		userRow.set("PARAMVALUE", strStatus);
    		dObject.updateRow(userRow);
    		ResourcesUtil.getInstance().update(dObject);
    		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Privacy Settings",
    				"File Protection feature has been set to " + status, "File Protection status modified",
    				2, 2);
    	} else {
    		throw new Exception("Exception while changing file protection status");
    	}
    }
    /**
     * Returns the PARAMVALUE text of the FileProtection / EnableSecurity row from the cached
     * object, or the text false when the table is absent from it. Callers parse the string
     * themselves.
     */
    public String isFileProtectionRequired() throws Exception{
    	String status = null;
    	DataObject dObject = getPrivacyGlobalConfigDO();
    	
    	if(dObject.containsTable("PrivacyGlobalConfig")) {
        	Column column1 = Column.getColumn("PrivacyGlobalConfig", "CATEGORY"); 
            Column column2 = Column.getColumn("PrivacyGlobalConfig", "PARAMETER"); 
    
            Criteria cri = new Criteria(column1, "FileProtection", QueryConstants.EQUAL);
            cri = cri.and(new Criteria(column2, "EnableSecurity", QueryConstants.EQUAL));

        	Row row=dObject.getRow("PrivacyGlobalConfig",cri);
        	status = (String)row.get("PARAMVALUE");
    	}
    	else {
    		status = "false";
    	}
    	return status;
    }
    
    /**
     * Caches the whole PrivacyGlobalConfig table under PRIVACYGLOBALCONFIG with that table
     * registered as the dependency, going to CacheManager directly rather than through CacheUtil.
     * Errors are logged and rethrown.
     */
    public DataObject getPrivacyGlobalConfigDO() throws Exception {
    	DataObject dObject = null;
    	try {
    		dObject = (DataObject)CacheUtil.getFromCache("PRIVACYGLOBALCONFIG");
    		
	        if(dObject == null){
	            ArrayList tableNames = new ArrayList();
	            tableNames.add("PrivacyGlobalConfig");
	        	SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("PrivacyGlobalConfig"));
	            sqi.addSelectColumn(Column.getColumn("PrivacyGlobalConfig", "*"));
	        	dObject = DataAccessUtil.getInstance().get(sqi);	            
	            CacheManager.getCacheRepository().addToCache("PRIVACYGLOBALCONFIG", dObject, tableNames );
	        }
	        return dObject;
    	}catch(Exception e) {
            logger.log(Level.INFO, "Exception while obtaining PrivacyGlobalConfigDO");
            throw e;
        }
    }
        

}
