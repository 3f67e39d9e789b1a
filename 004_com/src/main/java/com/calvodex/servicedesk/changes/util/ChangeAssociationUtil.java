package com.calvodex.servicedesk.changes.util;

import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import org.json.JSONObject;

/**
 * The links of changes (and problems) to other records, which no file of the tree held: written from
 * its callers, with only the members that the build calls.
 */
public class ChangeAssociationUtil {

    private static ChangeAssociationUtil instance = new ChangeAssociationUtil();

    public static ChangeAssociationUtil getInstance() {
        return instance;
    }

    /**
     * The user audit entry of a link made or undone: on the module's record (e.g. a problem), naming the
     * linked sub-module's record (e.g. a request).
     */
    public void createUserAuditLogs(Long moduleId, String subModule, Long subModuleId, boolean isAssociation, String module) throws Exception {
        JSONObject data = new JSONObject();
        data.put("module", module);
        data.put("module_id", moduleId);
        data.put("action", isAssociation ? "associate" : "dissociate");
        data.put("name", subModule + " " + subModuleId);
        UserAuditUtil.getInstance().addUserAuditLogs(data, null);
    }
}
