/*
 * Stand-in for the reports integration's framework (a host, not rebuilt): the modules as they are
 * modeled into the reporting database: the integrated modules (DataModeler) and the API-based ones
 * (APIBasedModuleManager), their sync queries (the modules' definitions, AQBManager, written as SQL),
 * and the modeling itself, which is done at the reporting service and is refused here.
 */
package com.calvodex.zrmeinteg.modeler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.sdputils.APIBasedModuleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableModeler {

    private static final TableModeler INSTANCE = new TableModeler();

    public static TableModeler getInstance() {
        return INSTANCE;
    }

    /** The API-based modules by name. */
    public ArrayList getApiModules() throws Exception {
        return new ArrayList<>(APIBasedModuleManager.getInstance().getModules().keySet());
    }

    /** The API-based modules: name to API name. */
    public Map getAllAPIModules() throws Exception {
        Map<String, String> modules = new HashMap<>();
        for (Object name : getApiModules()) {
            modules.put((String) name, APIBasedModuleManager.getInstance().getApiName((String) name));
        }
        return modules;
    }

    /** The API-based modules that are integrated, with their ids. */
    public Map<String, Long> getApiModulesWithId() throws Exception {
        Map<String, Long> modules = new HashMap<>();
        Map<?, ?> integrated = DataModeler.getIntegModules();
        for (Object name : getApiModules()) {
            if (integrated.containsKey(name)) {
                modules.put((String) name, (Long) integrated.get(name));
            }
        }
        return modules;
    }

    /** The integrated modules: id to name. */
    public HashMap getZRIntegModulesKeyWithModuleID() throws Exception {
        HashMap<Long, String> modules = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) DataModeler.getIntegModules()).entrySet()) {
            modules.put((Long) e.getValue(), (String) e.getKey());
        }
        return modules;
    }

    public String getModuleName(Long moduleId) throws Exception {
        return (String) getZRIntegModulesKeyWithModuleID().get(moduleId);
    }

    /** The integrated modules whose rows carry a creation time: name to that field's column. */
    public HashMap getSyncTimeModuleList() throws Exception {
        HashMap<String, String> modules = new HashMap<>();
        for (Object name : DataModeler.getIntegModules().keySet()) {
            ModuleDetails module = AQBManager.getInstance().getModuleDetails((String) name);
            TableDetails base = module.tableDetails.get(module.baseTable);
            if (base.createdTime != null) {
                modules.put((String) name, base.columns.get(base.createdTime).name);
            }
        }
        return modules;
    }

    /** The module and the modules under it (those whose base table's parentModule it is). */
    public List getZRMEModuleAndSubModules(String moduleName, String pkColumn) throws Exception {
        List<String> modules = new ArrayList<>();
        modules.add(moduleName);
        for (Object name : DataModeler.getIntegModules().keySet()) {
            ModuleDetails module = AQBManager.getInstance().getModuleDetails((String) name);
            if (moduleName.equals(module.tableDetails.get(module.baseTable).otherDetails.get("parentModule"))) {
                modules.add((String) name);
            }
        }
        return modules;
    }

    /** The module's rows created since the date (all of them for the initial sync), as SQL. */
    public String getSyncQuery(String moduleName, long fromDate, boolean isInitialSync, boolean isAPIModule) throws Exception {
        QueryGenerator generator = new QueryGenerator(moduleName);
        ModuleDetails module = generator.getModuleDetails();
        generator.addFields(module.tableDetails.get(module.baseTable).columns.keySet().toArray(new String[0]));
        SelectQuery query = generator.getSelectQuery();
        TableDetails base = module.tableDetails.get(module.baseTable);
        if (!isInitialSync && base.createdTime != null) {
            ColumnDetails created = base.columns.get(base.createdTime);
            Criteria since = new Criteria(Column.getColumn(module.baseTable, created.name), fromDate, QueryConstants.GREATER_EQUAL);
            query.setCriteria(query.getCriteria() == null ? since : query.getCriteria().and(since));
        }
        return RelationalAPI.getInstance().getSelectSQL(query);
    }

    /** The module's rows listed by the recorded changes' query (all of them without one), as SQL. */
    public String getRegularSyncQuery(String moduleName, long moduleId, SelectQuery pkListQuery, Long operationTime) throws Exception {
        if (pkListQuery == null) {
            return getSyncQuery(moduleName, 0, true, false);
        }
        return RelationalAPI.getInstance().getSelectSQL(pkListQuery);
    }

    /** The reporting service counts its calls; its limit is the service's own. */
    public void checkApiCallsCount() {
    }

    public String copyDatabase(HashMap configData) throws IntegrationException {
        throw refused();
    }

    public String createBlankDatabaseAndCopyOnlyAllowedModules(HashMap configData) throws IntegrationException {
        throw refused();
    }

    public void copyTableWithViews(List modules, String releaseTag, boolean isNonAppTables) throws IntegrationException {
        throw refused();
    }

    public void startModeling(boolean isFullSync) throws IntegrationException {
        throw refused();
    }

    /** Whether the service desk's language changed since the modules were modeled (the integration's LocaleCode setting). */
    public boolean processLocaleMigration() throws Exception {
        String modeled = ConfigurationInterface.getConfigDetails("LocaleCode");
        return modeled != null && !modeled.equals(java.util.Locale.getDefault().toString());
    }

    /** Takes a new module file into the working module file (the modules' definitions are read once, so nothing changes until the server restarts). */
    public void writeNewXMLIntoWorkingXML(String fileName) throws Exception {
        ConfigurationInterface.getInstance().updateConfigDetails("LastModuleFile", fileName);
    }

    public void resetZRModulesXMLLastModifiedTime(long time) throws Exception {
        ConfigurationInterface.getInstance().updateConfigDetails("ZRModulesXMLLastModifiedTime", String.valueOf(time));
    }

    /** The integration's error 6002: the reporting service is not reachable (from here, never). */
    private static IntegrationException refused() {
        return new IntegrationException(6002);
    }
}
