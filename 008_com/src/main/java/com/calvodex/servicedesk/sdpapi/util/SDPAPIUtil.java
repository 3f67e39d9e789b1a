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

    /*
     * The XML API's CMDB reads, through the reports designer's query of a CI type's module (CoreReportDesigner): the
     * module of a CI type is its id; "ae.cmdb" names the root type (all CIs).
     */

    /** The report module of the CI type; null for an unknown type. */
    public Long getModuleID(String moduleName) throws Exception {
        com.adventnet.servicedesk.cmdb.util.CMDBUtil cmdb = com.adventnet.servicedesk.cmdb.util.CMDBUtil.getInstance();
        return "ae.cmdb".equals(moduleName) ? cmdb.getInternalCITypeId("Base Element") : cmdb.getCITypeId(moduleName);
    }

    /** The module's columns named by the labels, as their ids, in the labels' order; unknown labels are left out. */
    public java.util.List<Long> getReturnColumnIDs(Long moduleId, java.util.ArrayList labels, java.util.Locale locale) throws Exception {
        java.util.Map<String, Long> idsByLabel = getColumnIDsByLabel(moduleId, locale);
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (Object label : labels) {
            Long id = idsByLabel.get(String.valueOf(label).trim().toLowerCase());
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The conditions as the designer takes them ({column id, condition, value}); a field the module lacks is refused (3025). */
    public java.util.List<Object[]> getCriteriaColumns(Long moduleId, java.util.ArrayList<XmlCriteria> criterias, java.util.Locale locale) throws Exception {
        java.util.Map<String, Long> idsByLabel = getColumnIDsByLabel(moduleId, locale);
        java.util.List<Object[]> conditions = new java.util.ArrayList<>();
        for (XmlCriteria criteria : criterias) {
            Long id = criteria.getName() == null ? null : idsByLabel.get(criteria.getName().toLowerCase());
            if (id == null) {
                throw new com.calvodex.servicedesk.sdpapi.SDPAPIException(new APIResourceBundle(locale).getString("sdp.api.column.not.found",
                        new Object[] {criteria.getName()}), 3025);
            }
            conditions.add(new Object[] {id, criteria.getCondition(), criteria.getValue()});
        }
        return conditions;
    }

    private static java.util.Map<String, Long> getColumnIDsByLabel(Long moduleId, java.util.Locale locale) throws Exception {
        java.util.Map<String, Long> idsByLabel = new java.util.HashMap<>();
        for (java.util.Map.Entry<Long, com.adventnet.ds.query.Column> column : com.adventnet.servicedesk.reports.utils.CoreReportDesigner
                .getModuleColumns(moduleId, locale).entrySet()) {
            idsByLabel.putIfAbsent(column.getValue().getColumnAlias().toLowerCase(), column.getKey());
        }
        return idsByLabel;
    }

    /** The CI type's read (see the five-argument form) with the default columns. */
    public java.util.HashMap getSelectQuery(String ciType, org.w3c.dom.Document inputXML, int pageNumber, java.util.Locale locale) throws Exception {
        return getSelectQuery(ciType, inputXML, pageNumber, locale, null);
    }

    /**
     * The query of a read of the CI type's CIs ("SQL_QUERY") with each column's type ("COLUMN_TYPE_DETAILS", 1: a
     * value): the conditions of the input's criteria; the columns named by returnColumns (comma-separated labels; "*"
     * all; none: the first DEFAULT_RETURN_COLUMNS of the API's settings); a page (from 1) of FETCH_SIZE rows, or all
     * rows for -1. An unknown CI type fails.
     */
    public java.util.HashMap getSelectQuery(String ciType, org.w3c.dom.Document inputXML, int pageNumber, java.util.Locale locale, String returnColumns)
            throws Exception {
        Long moduleId = getModuleID(ciType);
        if (moduleId == null) {
            throw new Exception("Unknown CI type [" + ciType + "]");
        }
        Row settings = SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings");
        java.util.List<Long> columnIds = new java.util.ArrayList<>(com.adventnet.servicedesk.reports.utils.CoreReportDesigner.getModuleColumns(moduleId, locale).keySet());
        if (returnColumns == null) {
            columnIds = columnIds.subList(0, Math.min(columnIds.size(), ((Number) settings.get("DEFAULT_RETURN_COLUMNS")).intValue()));
        } else if (!"*".equals(returnColumns.trim())) {
            columnIds = getReturnColumnIDs(moduleId, new java.util.ArrayList<>(java.util.Arrays.asList(returnColumns.split(","))), locale);
        }
        com.adventnet.servicedesk.reports.utils.CoreReportDesigner designer = new com.adventnet.servicedesk.reports.utils.CoreReportDesigner(
                com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId());
        designer.setModuleID(moduleId);
        designer.setCriteriaDetails(getCriteriaColumns(moduleId, SDPAPIXMLUtil.getInstance().getCriterias(inputXML), locale));
        designer.setDisplayColumnList(columnIds);
        SelectQuery query = (SelectQuery) designer.getQuery(locale, false).get("select_query_object");
        if (pageNumber > 0) {
            int fetchSize = ((Number) settings.get("FETCH_SIZE")).intValue();
            query.setRange(new com.adventnet.ds.query.Range((pageNumber - 1) * fetchSize + 1, fetchSize));
        }
        java.util.ArrayList<Long> columnTypes = new java.util.ArrayList<>();
        for (int i = 0; i < columnIds.size(); i++) {
            columnTypes.add(1L);
        }
        java.util.HashMap details = new java.util.HashMap();
        details.put("SQL_QUERY", query);
        details.put("COLUMN_TYPE_DETAILS", columnTypes);
        return details;
    }
}
