package com.calvodex.zrmeinteg.framework;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.sdputils.APIBasedModuleManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.transaction.TransactionManager;

import org.json.JSONObject;

/** The reports integration's framework on the service desk's side: what the integration reads of the service desk's users. */
public class ZRMEFrameWorkHandler {

    private static final ZRMEFrameWorkHandler IMPL = new ZRMEFrameWorkHandler();

    public static ZRMEFrameWorkHandler getZRMEFrameWorkIMPL() {
        return IMPL;
    }

    /** The mail address of the user (the user's id as text); null for none. */
    public String getEmailIDforUserID(String userId) throws Exception {
        return ServiceDeskUtil.getInstance().getUserEMailID(Long.valueOf(userId));
    }

    public DataObject constructDataObject() {
        return PersistenceImpl.getInstance().constructDataObject();
    }

    public DataObject getDataObject(SelectQuery query) throws Exception {
        return DataAccess.get(query);
    }

    public DataObject addDataObject(DataObject dataObject) throws Exception {
        return DataAccess.add(dataObject);
    }

    public DataObject updateDataObject(DataObject dataObject) throws Exception {
        return DataAccess.update(dataObject);
    }

    public void deleteData(Criteria criteria) throws Exception {
        DataAccess.delete(criteria);
    }

    public int executeUpdateQuery(UpdateQuery query) throws Exception {
        return DataAccess.update(query);
    }

    public Connection getDBConnection() throws Exception {
        return RelationalAPI.getInstance().getConnection();
    }

    /** The data layer's transactions of this thread. */
    public TransactionManager getDBUserTransaction() {
        return DataAccess.getTransactionManager();
    }

    /** The query as SQL. */
    public String getSelectQuery(SelectQuery query) throws Exception {
        return RelationalAPI.getInstance().getSelectSQL(query);
    }

    /** The helpdesk the thread works for (null outside one). */
    public Long getCurrentHelpdeskID() {
        return MDHThreadLocal.getHelpdesk();
    }

    public void loadMDHDetails(Long helpdeskId) {
        MDHThreadLocal.setHelpdeskId(helpdeskId);
    }

    /** Nothing of a helpdesk's metadata is kept here: it is read each time. */
    public void resetCurrentHelpdeskMetainfo() {
    }

    public Long getUserId() throws Exception {
        return ServiceDeskUtil.getInstance().getUserId();
    }

    public String getUserPersonalizedTimeFormat(Long userId) throws Exception {
        return ServiceDeskUtil.getDateFormatForUser(userId);
    }

    public String getRootDir() {
        return ResourcesUtil.getUserDir();
    }

    /** The file under the integration's folder (one folder for every helpdesk here). */
    public String getESMDir(String dir, String fileName) {
        return dir + fileName;
    }

    /** The text of the key in the service desk's messages (the key itself when they have none). */
    public String getResourceBuldleString(String key) {
        try {
            return ResourcesUtil.getInstance().getResourceBundle(Locale.getDefault()).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public String getResourceBuldleString(String key, Object[] values) {
        return java.text.MessageFormat.format(getResourceBuldleString(key), values);
    }

    /** The tables whose changes the integration records nothing of (the setting ZRIgnoreTables, names in lower case). */
    public HashSet getIgnoreTableList() throws Exception {
        HashSet<String> tables = new HashSet<>();
        String list = ConfigurationInterface.getConfigDetails("ZRIgnoreTables");
        if (list != null) {
            for (String table : list.split(",")) {
                tables.add(table.trim().toLowerCase());
            }
        }
        return tables;
    }

    /** The integration's module synced through the API entity named. */
    public String getApiModuleName(String apiName) throws Exception {
        for (Map.Entry<String, JSONObject> e : APIBasedModuleManager.getInstance().getModules().entrySet()) {
            if (apiName != null && apiName.equals(e.getValue().optString("apiName", null))) {
                return e.getKey();
            }
        }
        return null;
    }

    public String getApiName(Long entityId) throws Exception {
        return APIBasedModuleManager.getInstance().getApiName(APIBasedModuleManager.getInstance().getModuleName(entityId));
    }

    public boolean isModuleExist(String apiName) {
        return apiName != null && Entity.getByName(apiName) != null;
    }

    /** Whether the entity is a configuration item type's (the CMDB's "ci_" entities). */
    public boolean isCIModule(String apiName) {
        return apiName != null && apiName.startsWith("ci_");
    }

    /** The modules a CI module's rows also stand in: the module itself. */
    public List getParentModules(String apiName) throws Exception {
        List<String> modules = new ArrayList<>();
        modules.add(getApiModuleName(apiName));
        return modules;
    }

    private static Field field(String entityName, String fieldName) {
        Entity entity = entityName == null ? null : Entity.getByName(entityName);
        return entity == null || fieldName == null ? null : entity.getFieldByName(fieldName);
    }

    /** The entity's fields by name, each as the API describes it. */
    public JSONObject getMetaInfo(String apiName) {
        JSONObject fields = new JSONObject();
        Entity entity = Entity.getByName(apiName);
        if (entity != null) {
            for (Field f : entity.getFields()) {
                fields.put(f.getName(), f.getFieldJSON());
            }
        }
        return new JSONObject().put("fields", fields);
    }

    public String getColumnNameByEntity(String entityName, String fieldName) {
        Field f = field(entityName, fieldName);
        return f == null ? null : f.getColumnName();
    }

    public String getTableName(String entityName, String fieldName) {
        Field f = field(entityName, fieldName);
        return f == null ? null : f.getTableName();
    }

    public String getDisplayName(String fieldName, String entityName) {
        Field f = field(entityName, fieldName);
        return f == null ? null : f.getDisplayValue();
    }

    /** The field that the entity's field depends on (its first). */
    public String getDependentField(String entityName, String fieldName) {
        Field f = field(entityName, fieldName);
        return f == null || f.getDependsOnFields() == null || f.getDependsOnFields().isEmpty() ? null : f.getDependsOnFields().getString(0);
    }

    private static Row columnAlias(Object id) throws Exception {
        return DBUtilities.getInstance().getTheFirstRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), id, 0));
    }

    /** An additional field (ColumnAliases) as the API describes it: id, name, display_name, display_type. */
    public JSONObject getFieldJson(long fieldId) throws Exception {
        Row row = columnAlias(fieldId);
        JSONObject json = new JSONObject().put("id", fieldId);
        if (row != null) {
            json.put("name", row.get("API_NAME")).put("display_name", row.get("ALIASNAME")).put("display_type", row.get("FIELD_TYPE"));
        }
        return json;
    }

    /** ColumnAliases keeps no entity of the field: none is answered, and nothing is recorded of it. */
    public Long getEntityId(long fieldId) {
        return null;
    }

    public Map getFieldDetails(long fieldId) throws Exception {
        Map<String, Object> details = new HashMap<>();
        Row row = columnAlias(fieldId);
        if (row != null) {
            details.put("table_name", row.get("TABLENAME"));
            details.put("column_name", row.get("COLUMNNAME"));
        }
        return details;
    }

    /** The column of a pick list's field (its ColumnAliases id): columnName, columnAlias, tableName. */
    public JSONObject getColumnDetails(Object fieldId) throws Exception {
        Row row = columnAlias(fieldId);
        JSONObject json = new JSONObject();
        if (row != null) {
            json.put("columnName", row.get("COLUMNNAME")).put("columnAlias", row.get("ALIASNAME")).put("tableName", row.get("TABLENAME"));
        }
        return json;
    }

    /** The modules' definitions (AQBManager) hold their additional fields already. */
    public void populateModuleAdditionalFields(String moduleName) {
    }

    public void populateAuditLog(String module, String component, String message, int severity, int code) throws Exception {
        ServiceDeskUtil.getInstance().populateSystemLog(module, component, message, message, severity, code);
    }

    public void suspendTask(String templateName) {
        Scheduler.suspendTask(templateName);
    }

    /**
     * Runs the template's task every period (Minutes, Hours or Days) from now; without a period, the one
     * it had last (the settings Period_ and Unit_ of the template). The start date is the schedule's first run.
     */
    public void resumeTask(String templateName, String startDate, Long period, String unit) throws Exception {
        ConfigurationInterface config = ConfigurationInterface.getInstance();
        if (period == null) {
            String last = ConfigurationInterface.getConfigDetails("Period_" + templateName);
            if (last == null) {
                return;
            }
            period = Long.valueOf(last);
            unit = ConfigurationInterface.getConfigDetails("Unit_" + templateName);
        }
        config.updateConfigDetails("Period_" + templateName, String.valueOf(period));
        config.updateConfigDetails("Unit_" + templateName, unit);
        long minutes = "Days".equalsIgnoreCase(unit) ? period * 1440 : "Hours".equalsIgnoreCase(unit) ? period * 60 : period;
        Scheduler.schedulePeriodicTask(templateName, ResourcesUtil.getInstance().getTaskClassName(templateName), null, minutes);
    }

    public boolean isScheduleEnabled(String scheduleName) {
        return Scheduler.getSchedule(scheduleName) != null;
    }

    /** The schedule's next run (milliseconds, as text); null for none. */
    public String getNextScheduleTime(String scheduleName) {
        ScheduledFuture<?> schedule = Scheduler.getSchedule(scheduleName);
        return schedule == null ? null : String.valueOf(System.currentTimeMillis() + schedule.getDelay(TimeUnit.MILLISECONDS));
    }

    /** When the task last ran (its setting LastExecution_, written by the uploader); 0 when never. */
    public long getLastExecutionTimeOfTask(String scheduleName) throws Exception {
        String time = ConfigurationInterface.getConfigDetails("LastExecution_" + scheduleName);
        return time == null ? 0 : Long.parseLong(time);
    }

    /** Records a changed value of the module's record for the reports integration (the data recorder's, while the integration is on). */
    public void updateforAA(String module, String columnAlias, String oldValue, String newValue, String referToAlias, String referToValue) throws Exception {
        com.calvodex.zrmeinteg.recorder.DataRecorder.getInstance().updateforAA(module, columnAlias, oldValue, newValue, referToAlias, referToValue);
    }

    /** Records an operating system command that the integration ran on this server. */
    public void logRemoteCommand(String command) {
        java.util.logging.Logger.getLogger(ZRMEFrameWorkHandler.class.getName()).log(java.util.logging.Level.INFO, "Command run for the reports integration: {0}", command);
    }

    /** The name of the help desk of the id. */
    public String getHelpDeskName(Long helpdeskId) throws Exception {
        return com.calvodex.mdh.MDHSettings.getInstance().getHelpdeskName(helpdeskId);
    }
}
