package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.mdh.MDHUsers;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/** The older API's (v2) helpers: the users as their sign-in names find them, and a call's sign-in by a technician's key. */
public class SDPAPIUtil {

    private static final SDPAPIUtil INSTANCE = new SDPAPIUtil();

    public static SDPAPIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The user who signs in with the name in the domain (no domain: a login of no domain); null when there is none.
     * An account (the MSP edition's) narrows nothing in this edition, whose users belong to none.
     */
    public Long getUserIdForUserDomainNames(String loginName, String domainName, Long accountId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0, false)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false));
        return (Long) DBUtilities.getInstance().getResultObject("AaaLogin", criteria, "USER_ID");
    }

    /** The XML text as a document (as DCBundlingUtil parses it); null for no text. */
    public org.w3c.dom.Document getXMLDoc(String xmlStr) throws Exception {
        return com.calvodex.servicedesk.asset.util.DCBundlingUtil.getInstance().getXMLDoc(xmlStr);
    }

    /** Whether users sign in with their directory password (ADAuthenticationUtil). */
    public boolean isADAuthenticationEnabled() throws Exception {
        return com.adventnet.servicedesk.utils.ADAuthenticationUtil.getInstance().isADAuthenticationEnabled();
    }

    /** Whether users sign in with their LDAP directory's password (ADAuthenticationUtil). */
    public boolean isLDAPAuthenticationEnabled() throws Exception {
        return com.adventnet.servicedesk.utils.ADAuthenticationUtil.getInstance().isLDAPAuthenticationEnabled();
    }

    /** The users with an API key: their key rows (TechnicianKeyDefinition; the key itself is kept as a digest only) with their logins and users. */
    public SelectQuery getAPIUsersSelectQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("TechnicianKeyDefinition"));
        query.addJoin(new Join("TechnicianKeyDefinition", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        for (String column : new String[]{"LOGIN_ID", "VALIDITY", "STATUS", "CREATEDTIME"}) {
            query.addSelectColumn(Column.getColumn("TechnicianKeyDefinition", column));
        }
        query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        return query;
    }
    /**
     * The key's row (TechnicianKeyDefinition, where a key is kept in TechnicianKeyUtil's form) while it has not expired
     * (VALIDITY -1: never); an empty data object for an unknown or expired key.
     */
    public DataObject authenticateTech(String technicianKey, String requestFrom, String operationName) throws Exception {
        DataObject keyDO = DBUtilities.getInstance().getRows("TechnicianKeyDefinition", new Criteria(Column.getColumn("TechnicianKeyDefinition", "TECHNICIANKEY"),
                TechnicianKeyUtil.getInstance().getEncryptedTechKey(technicianKey), 0));
        Long validity = keyDO.isEmpty() ? null : (Long) keyDO.getFirstValue("TechnicianKeyDefinition", "VALIDITY");
        if (validity != null && validity != -1 && validity < System.currentTimeMillis()) {
            return new WritableDataObject();
        }
        return keyDO;
    }

    /** The key's row as above, for a caller that names no request source or operation (a remote server's push). */
    public DataObject authenticateTech(String technicianKey) throws Exception {
        return authenticateTech(technicianKey, null, null);
    }

    /** The user of the key's login; -1 when the login has none. */
    public Long getTechnicianID(DataObject keyDO) throws Exception {
        Long userId = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", loginCriteria(keyDO), "USER_ID");
        return userId == null ? Long.valueOf(-1) : userId;
    }

    /** The key's user signed in for the request: the thread's credential (user, login, account, roles), which it also answers. */
    public Credential loadTechCredentials(DataObject keyDO) throws Exception {
        Row login = DBUtilities.getInstance().getTheFirstRow("AaaLogin", loginCriteria(keyDO));
        WritableCredential credential = new WritableCredential();
        credential.setUserId((Long) login.get("USER_ID"));
        credential.setLoginId((Long) login.get("LOGIN_ID"));
        credential.setLoginName((String) login.get("NAME"));
        credential.setDomainName((String) login.get("DOMAINNAME"));
        credential.setAccountId(MDHUsers.getInstance().getAccountId(credential.getUserId()));
        credential.addRoles(MDHUsers.getInstance().getRolesForUser(credential.getUserId()));
        Credential signedIn = AuthUtil.transform(credential);
        AuthUtil.setUserCredential(signedIn);
        return signedIn;
    }

    private static Criteria loginCriteria(DataObject keyDO) throws Exception {
        return new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), keyDO.getFirstValue("TechnicianKeyDefinition", "LOGIN_ID"), 0);
    }

    /**
     * Answers a refused or failed call in the format asked for (json, else xml): the operation's name and its result,
     * the status, its code and the message.
     */
    public void sendXMLErrorResponse(String status, String message, String operationName, HttpServletResponse response, String format, int statusCode,
            Long technicianID) throws Exception {
        if ("json".equalsIgnoreCase(format)) {
            response.setContentType("application/json;charset=UTF-8");
            JSONObject result = new JSONObject().put("status", status).put("statuscode", statusCode).put("message", message);
            response.getWriter().write(new JSONObject().put("operation", new JSONObject().put("name", operationName).put("result", result)).toString());
        } else {
            response.setContentType("text/xml;charset=UTF-8");
            response.getWriter().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><API version=\"1.0\"><response><operation name=\"" + xml(operationName)
                    + "\"><result><statuscode>" + statusCode + "</statuscode><status>" + xml(status) + "</status><message>" + xml(message)
                    + "</message></result></operation></response></API>");
        }
    }

    private static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Whether requesters may use the mobile apps (the setting AllowForRequesters of category MobileApps; off when unset). */
    public Boolean getAllowMobileAppsForRequester() throws Exception {
        return Boolean.valueOf(com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowForRequesters", "MobileApps"));
    }

    public void setAllowMobileAppsForRequester(String allowed) throws Exception {
        com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("AllowForRequesters", "MobileApps", allowed);
    }

    /** Whether a request is closed only with the closing comments confirmed (WorkOrderUtil's setting). */
    public boolean isCloseConfirmationEnabled() throws Exception {
        return com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().isCloseConfirmationEnabled();
    }
}
