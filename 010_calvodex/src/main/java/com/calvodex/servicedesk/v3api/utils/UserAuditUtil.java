package com.calvodex.servicedesk.v3api.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;

/**
 * The audit of what users do (UserAuditLog): each entry has the user, the module, the record, the
 * action and its name; and the audit log exports (AuditLogExport), which expire.
 */
public class UserAuditUtil {

    private static final UserAuditUtil INSTANCE = new UserAuditUtil();

    public static UserAuditUtil getInstance() {
        return INSTANCE;
    }

    /** Writes an entry ("module", "module_id", "action", "name") for the user, else the signed-in user. */
    public void addUserAuditLogs(JSONObject audit, Long userId) throws Exception {
        Row row = new Row("UserAuditLog");
        row.set("USERID", userId != null ? userId : ServiceDeskUtil.getInstance().getUserId());
        row.set("MODULE", audit.optString("module", null));
        row.set("MODULE_ID", audit.has("module_id") ? audit.getLong("module_id") : null);
        row.set("ACTION", audit.optString("action", null));
        row.set("NAME", audit.optString("name", null));
        row.set("AUDITTIME", System.currentTimeMillis());
        DataObject dataObject = PersistenceImpl.getInstance().constructDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    /** The name that the audit gives the record: its entity's primary field's value (the handler's), null where it has none. */
    public String getEntityName(com.calvodex.sdpod.v3api.bean.EntityBeanObject record) throws Exception {
        com.calvodex.sdpod.v3api.entity.Entity entity = com.calvodex.sdpod.v3api.entity.Entity.getByName(record.getEntityOrRelationName());
        com.calvodex.sdpod.v3api.entity.Field primary = entity == null ? null : ((com.calvodex.sdpod.v3api.handler.AbstractEntityHandler) entity.getHandlerInstance()).getPrimaryField(entity);
        return primary == null ? null : record.optString(primary.getName(), null);
    }

    /** The table that the audit entries go to (addUserAuditLogs). */
    public String getUserAuditTableName() {
        return "UserAuditLog";
    }

    /** Creates an audit table of that name, with UserAuditLog's columns, where there is none. */
    public void createUserAuditDynamicTable(String tableName) throws Exception {
        try (java.sql.Connection connection = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                java.sql.Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS " + tableName + " AS SELECT * FROM UserAuditLog WITH NO DATA");
        }
        com.adventnet.db.persistence.metadata.util.MetaDataUtil.clearCache();
    }

    /** Writes the entry of a convenience operation of the API (e.g. close, assign) on its record. */
    public void addUserAuditLogEntryForAPIConvenienceOperation(APIRequest apiRequest) throws Exception {
        if (apiRequest.convenienceOperationName == null) {
            return;
        }
        JSONObject audit = new JSONObject().put("module", apiRequest.entity.getName()).put("action", apiRequest.convenienceOperationName);
        if (apiRequest.entityId != null) {
            audit.put("module_id", apiRequest.entityId);
        }
        addUserAuditLogs(audit, apiRequest.userId);
    }

    /** When the audit log export expires, as text; null when it has no expiry. */
    public String getAuditExportExpiryTime(Long exportId) throws Exception {
        Object expiry = DBUtilities.getInstance().getResultObject("AuditLogExport", new Criteria(Column.getColumn("AuditLogExport", "EXPORTID"), exportId, 0), "EXPIRYTIME");
        return expiry == null ? null : new SimpleDateFormat(ServiceDeskUtil.getInstance().getDefaultTimeFormat()).format(new Date((Long) expiry));
    }

    /** Writes the entry for the user who signed in the request (an HttpServletRequest; typed Object so that the callers' (audit, null) keep the Long form). */
    public void addUserAuditLogs(JSONObject audit, Object request) throws Exception {
        addUserAuditLogs(audit, ServiceDeskUtil.getInstance().getUserId());
    }

    /** An audit entry's module or sub-module (isSubModule) in words: its entity's display name, else the name as written. */
    public String getModuleName(String module, boolean isSubModule) {
        if (module == null) {
            return "";
        }
        com.calvodex.sdpod.v3api.entity.Entity entity = com.calvodex.sdpod.v3api.entity.Entity.getByName(module);
        String display = entity == null ? null : entity.getDisplayValue();
        return display == null ? module : display;
    }
}
