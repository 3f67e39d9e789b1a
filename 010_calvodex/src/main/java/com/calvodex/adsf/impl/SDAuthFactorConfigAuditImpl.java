package com.calvodex.adsf.impl;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

/** The admin audit of the two-factor settings' changes: an entry of the entity tfa (its history). */
public class SDAuthFactorConfigAuditImpl {

    /** Records that the user (login name, domain) changed the settings that auditDetails' AUDIT_NAME names. */
    public void updateConfigAuditDetails(HttpServletRequest request, String loginName, String domainName, JSONObject auditDetails) throws Exception {
        String user = domainName == null || domainName.isEmpty() ? loginName : domainName + "\\" + loginName;
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory((java.util.List<com.calvodex.sdpod.v3api.FieldDiff>) null, null,
                AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "tfa", null, auditDetails.optString("AUDIT_NAME") + " changed by " + user));
    }
}
