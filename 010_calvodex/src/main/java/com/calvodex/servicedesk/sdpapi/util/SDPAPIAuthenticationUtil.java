package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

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

    /** Whether the call's user signs in with the directory's password (the directory sign-in is on). */
    protected boolean isADEnabled(HttpServletRequest request) throws Exception {
        return SDPAPIUtil.getInstance().isADAuthenticationEnabled();
    }

    /**
     * The credentials of a call that signs in with a user name and password: the sign-in host checks them, so the call
     * must come with its signed-in user; else an SDPAPIException (4002).
     */
    protected void authenticateUserCredentials(HttpServletRequest req, SDPAPIForm apiForm) throws Exception {
        if (req.getRemoteUser() == null) {
            throw new SDPAPIException(4002);
        }
    }

    private static String value(HttpServletRequest request, String name) {
        return request.getHeader(name) != null ? request.getHeader(name) : request.getParameter(name);
    }
}
