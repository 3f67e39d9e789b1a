/*
 * Stand-in for the reports integration's framework (a host, not rebuilt): the modules that are
 * synced through the v3 API's entities, as the integration's file zreports/sdp/APIBasedModules.json
 * under the server's root describes them: {module: {"apiName", "jsonName", "entityId", and the
 * module's parameters: "baseTable", "pkcolumn", "criteriaCreatedTime", "criteriaDeletedTime",
 * "parentObject" (a list)}}. No such file ships: no module is synced that way.
 */
package com.calvodex.zrmeinteg.sdputils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIBasedModuleManager {

    private static final APIBasedModuleManager INSTANCE = new APIBasedModuleManager();

    public static APIBasedModuleManager getInstance() {
        return INSTANCE;
    }

    /** The modules by name, as the file describes them (none without it). */
    public Map<String, JSONObject> getModules() throws Exception {
        Map<String, JSONObject> modules = new HashMap<>();
        ZRMEFrameWorkHandler handler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        File file = new File(handler.getESMDir(handler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, File.separator + "sdp" + File.separator + "APIBasedModules.json"));
        if (file.exists()) {
            JSONObject all = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (String name : all.keySet()) {
                modules.put(name, all.getJSONObject(name));
            }
        }
        return modules;
    }

    private JSONObject module(String moduleName) throws Exception {
        return moduleName == null ? null : getModules().get(moduleName);
    }

    public String getApiName(String moduleName) throws Exception {
        JSONObject m = module(moduleName);
        return m == null ? null : m.optString("apiName", null);
    }

    /** The module's name in the API's JSON (its API name when not given otherwise). */
    public String getApiNameInJson(String moduleName) throws Exception {
        JSONObject m = module(moduleName);
        return m == null ? null : m.optString("jsonName", m.optString("apiName", null));
    }

    /** The module of the v3 API's entity (by its id). */
    public String getModuleName(Long entityId) throws Exception {
        for (Map.Entry<String, JSONObject> e : getModules().entrySet()) {
            if (entityId != null && entityId == e.getValue().optLong("entityId", -1)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** A parameter of the module; a list is answered as a list. */
    public Object getParamValueForApiBased(String moduleName, String param) throws Exception {
        JSONObject m = module(moduleName);
        Object value = m == null ? null : m.opt(param);
        return value instanceof JSONArray ? ((JSONArray) value).toList() : value;
    }

    /** The module's rows created or changed within the span (from the start for a full sync). */
    public SelectQuery constructAPIQuery(String moduleName, long from, long to, boolean isFullSync) throws Exception {
        String baseTable = (String) getParamValueForApiBased(moduleName, "baseTable");
        SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
        query.addSelectColumn(Column.getColumn(baseTable, "*"));
        String created = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getColumnNameByEntity(getApiName(moduleName), (String) getParamValueForApiBased(moduleName, "criteriaCreatedTime"));
        if (created != null) {
            Criteria c = new Criteria(Column.getColumn(baseTable, created), to, QueryConstants.LESS_THAN);
            if (!isFullSync) {
                c = c.and(new Criteria(Column.getColumn(baseTable, created), from, QueryConstants.GREATER_EQUAL));
            }
            query.setCriteria(c);
        }
        return query;
    }

    /**
     * The values of the fields that a changed lookup value depends on, in the record whose key is
     * given (refertoalias, and refertoalias2 for the second): read from the module's base table.
     */
    public HashMap getReferValueDetails(String moduleApiName, String apiKeyName, String referApiName1, String referToAlias, String referApiName2, String referToAlias2, long recordId, String moduleName) throws Exception {
        HashMap<String, String> values = new HashMap<>();
        ZRMEFrameWorkHandler handler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        String baseTable = (String) getParamValueForApiBased(moduleName, "baseTable");
        String pk = (String) getParamValueForApiBased(moduleName, "pkcolumn");
        if (baseTable == null || pk == null) {
            return values;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
        query.addSelectColumn(Column.getColumn(baseTable, "*"));
        query.setCriteria(new Criteria(Column.getColumn(baseTable, pk), recordId, QueryConstants.EQUAL));
        DataObject dobj = handler.getDataObject(query);
        Row row = dobj.getFirstRow(baseTable);
        if (row != null) {
            String column1 = handler.getColumnNameByEntity(moduleApiName, referApiName1);
            if (column1 != null && row.get(column1) != null) {
                values.put("refertoalias", String.valueOf(row.get(column1)));
            }
            String column2 = referApiName2 == null ? null : handler.getColumnNameByEntity(moduleApiName, referApiName2);
            if (column2 != null && row.get(column2) != null) {
                values.put("refertoalias2", String.valueOf(row.get(column2)));
            }
        }
        return values;
    }
}
