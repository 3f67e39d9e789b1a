package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.SDPAPIException;

import javax.servlet.http.HttpServletRequest;

/**
 * The authentication of a call that comes with no signed-in user: its technician key (header or parameter
 * TECHNICIAN_KEY, else AUTHTOKEN) must be a key of TechnicianKeyDefinition (kept in TechnicianKeyUtil's form) that has not
 * expired (VALIDITY -1: never).
 */
public class SDPAPIAuthenticationUtil {

    /** Throws SDPAPIException (4002) unless the request carries a valid technician key. */
    public static void authenticateAPICall(HttpServletRequest request) throws Exception {
        String key = value(request, "TECHNICIAN_KEY");
        if (key == null) {
            key = value(request, "AUTHTOKEN");
        }
        if (key == null) {
            throw new SDPAPIException(4002);
        }
        DataObject keyDO = DBUtilities.getInstance().getRows("TechnicianKeyDefinition", new Criteria(Column.getColumn("TechnicianKeyDefinition", "TECHNICIANKEY"), com.calvodex.common.util.TechnicianKeyUtil.getInstance().getEncryptedTechKey(key.trim()), 0));
        if (keyDO == null || keyDO.isEmpty()) {
            throw new SDPAPIException(4002);
        }
        Long validity = (Long) keyDO.getFirstValue("TechnicianKeyDefinition", "VALIDITY");
        if (validity != null && validity != -1 && validity < System.currentTimeMillis()) {
            throw new SDPAPIException(4002);
        }
    }

    private static String value(HttpServletRequest request, String name) {
        return request.getHeader(name) != null ? request.getHeader(name) : request.getParameter(name);
    }
}
