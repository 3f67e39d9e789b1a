package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.adventnet.servicedesk.helpdesk.CommonListForm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.transaction.Status;
import javax.transaction.TransactionManager;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * What the service desk knows of its users: whether a user is a technician (one who has a
 * PortalTechnicians row) or a requester (any other SDUser), and a user's e-mail address; the
 * signed-in user (of the API request, else of the sign-in credential) and the roles, sites, names and
 * date formats of users; the sites, global settings and folders of the server. The licence and edition
 * checks answer "not licensed" without the product's own licence data.
 */
public class ServiceDeskUtil {

    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();
    private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    /** "Technician" or "Requester"; null for an id that is no user of the service desk. */
    public String getUserType(Long userId) throws Exception {
        DBUtilities db = DBUtilities.getInstance();
        if (db.getTheFirstRow("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, 0)) != null) {
            return "Technician";
        }
        return db.getTheFirstRow("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0)) == null ? null : "Requester";
    }

    /** The type of the signed-in user. */
    public String getUserType() throws Exception {
        return getUserType(getUserId());
    }

    /** The e-mail address of the user's contact info, or null when it has none. */
    public String getUserEMailID(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0));
        return (String) DBUtilities.getInstance().getRows(query).getFirstValue("AaaContactInfo", "EMAILID");
    }

    /** The folder, under the server's root, of the web application's content (inline images and the like). */
    public static String webContenPath = SDDataManager.getInstance().getRootDir() + File.separator + "webapps" + File.separator + "ROOT" + File.separator;

    /** Timesheets belong to the licensed MSP/SCP editions; without their licence they are off. */
    public static final boolean IS_TIMESHEET_ENABLED = false;

    static final String DEFAULT_DATE_FORMAT = "MMM d, yyyy hh:mm a";

    // ---- licences and editions ----

    /** Whether the licence holds the module; without the product's licence data no module is licensed. */
    public boolean isModuleEnabled(String module) {
        return false;
    }

    public static boolean isMSPLicense() {
        return false;
    }

    public static boolean isSCPLicense() {
        return false;
    }

    public static boolean isMSPOrSCP() {
        return isMSPLicense() || isSCPLicense();
    }

    /** This program is the service desk build, not the asset-only build. */
    public boolean isServiceDeskBuild() {
        return true;
    }

    public boolean isAssetBuild() {
        return false;
    }

    // ---- the signed-in user ----

    public Credential getLoggedInUserCredentials() {
        return AuthUtil.getUserCredential();
    }

    /** The id of the user signed in for the request (its sign-in credential). */
    public Long getLoggedInUserID(HttpServletRequest request) {
        Credential credential = getLoggedInUserCredentials();
        return credential == null ? null : credential.getUserId();
    }

    public Long getUserIdFromAPIContext() {
        return APIContext.getLoggedInUserId();
    }

    /** The user of the API request; else of the sign-in credential; else the system user. */
    public Long getUserId() throws Exception {
        Long userId = getUserIdFromAPIContext();
        if (userId == null && getLoggedInUserCredentials() != null) {
            userId = getLoggedInUserCredentials().getUserId();
        }
        return userId != null ? userId : getSystemUser();
    }

    /** The user the server acts as by itself: the one whose login name is "system". */
    public Long getSystemUser() throws Exception {
        Long userId = (Long) CacheUtil.getFromCache("SYSTEM_USER_ID");
        if (userId == null) {
            userId = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "system", 0), "USER_ID");
            CacheUtil.addToCache("SYSTEM_USER_ID", userId, Arrays.asList("AaaLogin"));
        }
        return userId;
    }

    public boolean isSystemUserInAPI() throws Exception {
        Long userId = getUserIdFromAPIContext();
        return userId != null && userId.equals(getSystemUser());
    }

    public Long getLoginId() throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), getUserId(), 0), "LOGIN_ID");
    }

    public String getLoginNameFor(Long userId) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0), "NAME");
    }

    /** As above, for the user id as text. */
    public String getLoginNameFor(String userId) throws Exception {
        return getLoginNameFor(Long.valueOf(userId));
    }

    public String getUserName(Long userId) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0), "FIRST_NAME");
    }

    public String getUserName() throws Exception {
        return getUserName(getUserId());
    }

    /** The id of the user of that name (as getUserName gives it). */
    public Long getUserID(String userName) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, 0), "USER_ID");
    }

    /** The id of the user of that name, as getUserID finds it. */
    public Long getUserIdForName(String userName) throws Exception {
        return getUserID(userName);
    }

    /** The signed-in user's name. */
    public static String getMandatoryUser() throws Exception {
        return getInstance().getUserName();
    }

    public String getUserTypeFromAPIContext() throws Exception {
        return getUserType(getUserId());
    }

    public boolean isTechnicianCheck(Long userId) throws Exception {
        return "Technician".equals(getUserType(userId));
    }

    public boolean isTechnician() throws Exception {
        return isTechnicianCheck(getUserId());
    }

    public boolean isTechnicianInAPIContext() throws Exception {
        Long userId = getUserIdFromAPIContext();
        return userId != null && isTechnicianCheck(userId);
    }

    /** The user with the e-mail address, null when none has it. */
    public Long getUserIdForMail(String email) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, 0, false));
        return (Long) DBUtilities.getInstance().getRows(query).getFirstValue("AaaUserContactInfo", "USER_ID");
    }

    public Long getUserDeptID(Long userId) throws Exception {
        return DBUtilities.getInstance().getDepartmentOfRequester(userId);
    }

    /** The same, for a user id given as a JSON value (a number or its text). */
    public DataObject getUserFromLRUCache(Object userId) throws Exception {
        return getUserFromLRUCache(userId instanceof Number ? ((Number) userId).longValue() : Long.valueOf(String.valueOf(userId)));
    }

    /** The user's AaaUser, SDUser and contact rows, cached until they change. */
    public DataObject getUserFromLRUCache(Long userId) throws Exception {
        DataObject user = (DataObject) CacheUtil.getFromLRUCache("USER_DETAILS", userId);
        if (user == null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
            query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
            for (String table : new String[]{"AaaUser", "SDUser", "AaaUserContactInfo", "AaaContactInfo"}) {
                query.addSelectColumn(Column.getColumn(table, "*"));
            }
            query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
            user = DBUtilities.getInstance().getRows(query);
            CacheUtil.addToLRUCache("USER_DETAILS", userId, user, Arrays.asList("AaaUser", "SDUser", "AaaUserContactInfo", "AaaContactInfo"));
        }
        return user;
    }

    // ---- roles ----

    /** The names of the user's roles (AaaLogin, AaaAccount, AaaAuthorizedRole, AaaRole). */
    public List<String> getRolesOfUser(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaRole", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
        List<String> roles = new ArrayList<>();
        Iterator<?> rows = DBUtilities.getInstance().getRows(query).getRows("AaaRole");
        while (rows.hasNext()) {
            roles.add((String) ((Row) rows.next()).get("NAME"));
        }
        return roles;
    }

    /** The signed-in user's roles: the credential's, else the user's in the database. */
    public List getRolesForUser() throws Exception {
        Credential credential = getLoggedInUserCredentials();
        return credential != null ? credential.getRoles() : getRolesOfUser(getUserId());
    }

    public boolean isUserContainsRole(String role) throws Exception {
        return getRolesForUser().contains(role);
    }

    public boolean isUserContainsRole(String role, Long userId) throws Exception {
        return getRolesOfUser(userId).contains(role);
    }

    /** Whether the user holds all (shouldHaveAll) or any of the roles. */
    public boolean isUserContainsRole(String[] roles, Long userId, boolean shouldHaveAll) throws Exception {
        List<String> held = getRolesOfUser(userId);
        for (String role : roles) {
            if (held.contains(role) != shouldHaveAll) {
                return !shouldHaveAll;
            }
        }
        return shouldHaveAll;
    }

    public boolean isUserContainsRoleInAPIContext(String role) throws Exception {
        Long userId = getUserIdFromAPIContext();
        return userId != null && isUserContainsRole(role, userId);
    }

    // ---- sites ----

    /** The sites with their organizations' rows, cached until they change. */
    public DataObject getAllSiteDoFromCache() throws Exception {
        DataObject sites = (DataObject) CacheUtil.getFromCache("ALL_SITES");
        if (sites == null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
            query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
            query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
            query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, 0));
            sites = DBUtilities.getInstance().getRows(query);
            CacheUtil.addToCache("ALL_SITES", sites, Arrays.asList("SiteDefinition", "SDOrganization"));
        }
        return sites;
    }

    public Long getDefaultSiteId() throws Exception {
        Row site = getAllSiteDoFromCache().getRow("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "ISDEFAULT"), true, 0));
        return site == null ? null : (Long) site.get("SITEID");
    }

    public String getDefaultSiteName() throws Exception {
        return getSiteName(getDefaultSiteId());
    }

    /** Sites are in use when there is more than one. */
    public boolean isSiteEnabled() throws Exception {
        return getAllSiteDoFromCache().size("SiteDefinition") > 1;
    }

    public String getSiteName(Long siteId) throws Exception {
        return siteId == null ? null : (String) getAllSiteDoFromCache().getValue("SDOrganization", "NAME", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, 0));
    }

    /** The site whose settings the site uses: the site itself while it stands, else the default site. */
    public Long getReferedSiteID(Long siteId, int settingType) throws Exception {
        Row site = getAllSiteDoFromCache().getRow("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0));
        return site != null ? siteId : getDefaultSiteId();
    }

    /** The site's time zone; the server's for a site without one. */
    public TimeZone getTimeZone(Long siteId) throws Exception {
        Row site = siteId == null ? null : getAllSiteDoFromCache().getRow("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0));
        return site == null || site.get("TIMEZONEID") == null ? TimeZone.getDefault() : TimeZone.getTimeZone((String) site.get("TIMEZONEID"));
    }

    /** The holidays of the site whose settings the site uses. */
    public DataObject getHolidayDO(Long siteId) throws Exception {
        return DBUtilities.getInstance().getRows("HolidayDefinition", new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), getReferedSiteID(siteId, 2), 0));
    }

    /** The sites the user is mapped to, by id with their names. */
    public Map<Long, String> getUserSites(Long userId, String permission) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
        query.addJoin(new Join("UserSiteMapping", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        query.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, 0));
        DataObject mapped = DBUtilities.getInstance().getRows(query);
        Map<Long, String> sites = new LinkedHashMap<>();
        Iterator<?> rows = mapped.getRows("SDOrganization");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            sites.put((Long) row.get("ORG_ID"), (String) row.get("NAME"));
        }
        return sites;
    }

    public Map<Long, String> getUserSites(Long userId) throws Exception {
        return getUserSites(userId, null);
    }

    /** The ids of the sites the user is mapped to. */
    public Vector<Long> getAssociatedSites(Long userId) throws Exception {
        return new Vector<>(getUserSites(userId, null).keySet());
    }

    /** Whether the signed-in user sees only the sites mapped to them, for the permission. */
    public boolean isRestrictedAccess(String permission) throws Exception {
        return isRestrictedAccess(permission, getUserId());
    }

    /** A user mapped to sites sees only theirs. */
    public boolean isRestrictedAccess(String permission, Long userId) throws Exception {
        return !getUserSites(userId, permission).isEmpty();
    }

    /** Whether the signed-in user sees only the sites mapped to them. */
    public boolean isRestrictedAccess() throws Exception {
        return isRestrictedAccess(null, getUserId());
    }

    /** The ids of the sites the user is mapped to, for the module. */
    public Vector getAllUserSites(Long userId, String module) throws Exception {
        return new Vector<>(getUserSites(userId, module).keySet());
    }

    /** The ids of the sites the user is mapped to. */
    public Vector getSites(Long userId) throws Exception {
        return new Vector<>(getAssociatedSites(userId));
    }

    /**
     * Keeps the query to a site (else to the user's sites): the SITEID column of the module's table (e.g. CI),
     * when the query holds that table; rows in no site too when noSiteRows is set.
     */
    public void addSiteCriteria(SelectQuery query, Long siteId, Long userId, String module, boolean noSiteRows) throws Exception {
        if (query.getTable(module) == null) {
            return;
        }
        Object[] sites = siteId != null ? new Object[]{siteId} : getAssociatedSites(userId).toArray();
        Criteria site = new Criteria(Column.getColumn(module, "SITEID"), sites, QueryConstants.IN);
        if (noSiteRows) {
            site = site.or(new Criteria(Column.getColumn(module, "SITEID"), null, QueryConstants.EQUAL));
        }
        query.setCriteria(query.getCriteria() == null ? site : query.getCriteria().and(site));
    }

    /** Keeps an asset query to the site (else to the user's sites) of its assets (Resources.SITEID). */
    public void addSiteCriteria(SelectQuery query, Long siteId, Long userId) throws Exception {
        addSiteCriteria(query, siteId, userId, "Resources", false);
    }

    /** The column as its maximum, under the column's alias (else its name), for a grouped query. */
    public Column addMaxAggregateFunction(Column column) {
        Column max = column.maximum();
        max.setColumnAlias(column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName());
        return max;
    }

    /** A setup upgraded from an earlier build: it has an upgrade history. */
    public boolean isMigratedSetup() throws Exception {
        return !DBUtilities.getInstance().getRows("UpgradeHistory", null).isEmpty();
    }

    /** The account of the signed-in user. */
    public Long getAccountId() {
        Credential credential = getLoggedInUserCredentials();
        return credential == null ? null : credential.getAccountId();
    }

    /** A saved preference (UserPersonalize) of the account's user; null when it has none. */
    public String getUserPreference(long accountId, String key) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UserPersonalize"));
        query.addJoin(new Join("UserPersonalize", "AaaLogin", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("UserPersonalize", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, 0).and(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key, 0)));
        DataObject preference = DBUtilities.getInstance().getRows(query);
        return preference.isEmpty() ? null : (String) preference.getFirstValue("UserPersonalize", "PERSONALIZEDDATA");
    }

    public boolean doesUserHaveSiteRestriction() throws Exception {
        return !isUserContainsRole("SDAdmin") && isRestrictedAccess(null, getUserId());
    }

    // ---- dates ----

    public String getDefaultTimeFormat() {
        return DEFAULT_DATE_FORMAT;
    }

    public static String getDateFormatForUser(Long userId) throws Exception {
        String format = ResourcesUtil.getInstance().getUserDateFormat(userId);
        return format != null ? format : getInstance().getDefaultTimeFormat();
    }

    /** The user's date and time format, else the default one. */
    public static String getTimeFormatForUser(Long userId) throws Exception {
        return getDateFormatForUser(userId);
    }

    private static String format(Long userId, Long time, String pattern, String ifNone) throws Exception {
        if (time == null || time <= 0) {
            return ifNone;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)));
        return format.format(new Date(time));
    }

    /** The time in the user's date format and time zone; ifNone for no time. */
    public static String getTimeAsString(Long userId, Long time, String ifNone) throws Exception {
        return format(userId, time, getInstance().getDateFormatForUser(userId), ifNone);
    }

    public static String getTimeAsString(Long userId, long time, String ifNone) throws Exception {
        return getTimeAsString(userId, Long.valueOf(time), ifNone);
    }

    /** The time in the pattern given (in the user's time zone). */
    public static String getTimeAsString(Long userId, long time, String ifNone, String pattern) throws Exception {
        return format(userId, time, pattern, ifNone);
    }

    /** The time in the signed-in user's date format. */
    public static String getTimeAsString(Long time, String ifNone) throws Exception {
        return getTimeAsString(getInstance().getUserId(), time, ifNone);
    }

    public static String getTimeAsString(long time, String ifNone) throws Exception {
        return getTimeAsString(Long.valueOf(time), ifNone);
    }

    /** The date alone (the user's date format less its time of day). */
    public static String getDateAsString(Long userId, long time, String ifNone) throws Exception {
        String pattern = getInstance().getDateFormatForUser(userId).replaceAll("\\s*[hHkK]{1,2}:mm(:ss)?\\s*a?", "").trim();
        return format(userId, time, pattern, ifNone);
    }

    // ---- settings, folders, languages ----

    public DataObject getGlobalConfigCache() throws Exception {
        DataObject config = (DataObject) CacheUtil.getFromCache("GLOBALCONFIG");
        if (config == null) {
            config = DBUtilities.getInstance().getRows("GlobalConfig", null);
            CacheUtil.addToCache("GLOBALCONFIG", config, Arrays.asList("GlobalConfig"));
        }
        return config;
    }

    public Object getGlobalConfigParamValue(String category, String parameter) throws Exception {
        return getGlobalConfigCache().getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0)));
    }

    /** A setting that holds true or false; false when it is not set. */
    public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws Exception {
        return Boolean.parseBoolean(String.valueOf(getGlobalConfigParamValue(category, parameter)));
    }

    /** Whether this server is a remote site's server (the GlobalConfig category IsRemoteServer, as UpdateRemoteData reads it, is true). */
    public boolean isRemoteServer() throws Exception {
        return "true".equalsIgnoreCase(String.valueOf(getGlobalConfigCache().getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "IsRemoteServer", 0))));
    }

    /** Whether notifications go as HTML (the Notification category's HTML_ENABLED setting, on unless set off). */
    public boolean isHtmlEnabledForNotification() throws Exception {
        return !"false".equalsIgnoreCase((String) getGlobalConfigParamValue("Notification", "HTML_ENABLED"));
    }

    public boolean isOutgoingMailConfigured() throws Exception {
        return DBUtilities.getInstance().getTheFirstRow("OutgoingMailServer", new Criteria(Column.getColumn("OutgoingMailServer", "ISENABLED"), true, 0)) != null;
    }

    public String getServerHomeDir() {
        return SDDataManager.getInstance().getRootDir();
    }

    /** The folder of the portal in the request's thread within a module's files (its id and a separator); none without one. */
    public String getPortalBasedPath() {
        Long portalId = com.calvodex.mdh.MDHThreadLocal.getHelpdesk();
        return portalId == null ? "" : portalId + File.separator;
    }

    /** The value of an attachment setting (AttachmentConfig); null when it is not set. */
    public String getAttachmentConfigParamValue(String parameter) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("AttachmentConfig", new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), parameter, 0), "PARAMVALUE");
    }

    public String getAttachmentPath() {
        return getServerHomeDir() + File.separator + "fileAttachments";
    }

    /** The scheme of the server's web address (setting servicedesk.web.scheme, default http). */
    public String getScheme() {
        return System.getProperty("servicedesk.web.scheme", "http");
    }

    /** The host and port of the server's web address (setting servicedesk.web.url, default localhost and sdp.port). */
    public String getSDWebUrl() {
        return System.getProperty("servicedesk.web.url", "localhost:" + System.getProperty("sdp.port", "8080"));
    }

    /** The server's web address with its scheme (e.g. http://localhost:8080). */
    public String getSDWebUrlWithProtocol() {
        return getScheme() + "://" + getSDWebUrl();
    }

    public String getSystemLanguage() {
        return Locale.getDefault().toString();
    }

    /** The portal's languages (the localization setting "languages"), each with its display name. */
    public LinkedHashMap<String, String> getSelectedLanguages() throws Exception {
        LinkedHashMap<String, String> languages = new LinkedHashMap<>();
        String value = (String) getGlobalConfigParamValue("localization", "languages");
        if (value != null) {
            for (String locale : value.split(",")) {
                Locale l = ResourcesUtil.getInstance().getLocaleFromString(locale);
                if (l != null) {
                    languages.put(locale.trim(), l.getDisplayName(Locale.ENGLISH));
                }
            }
        }
        return languages;
    }

    public SDResourceBundle getResourceBundleObject(HttpServletRequest request) {
        return new SDResourceBundle(request);
    }

    public String getDomainName(Long domainId) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId, 0), "DOMAINNAME");
    }

    /** A column of the placeholder's PlaceHolders row, e.g. its DISPLAY_NAME. */
    public String getPlaceHolderName(Long placeHolderId, String column) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("PlaceHolders", new Criteria(Column.getColumn("PlaceHolders", "PLACEHOLDERID"), placeHolderId, 0), column);
    }

    /** The id of the Office 365 account scan status of that name. */
    public Long getO365AccountStatusId(String statusName) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("O365AccountStatus", new Criteria(Column.getColumn("O365AccountStatus", "STATUSNAME"), statusName, 0), "STATUSID");
    }

    /** The additional (UDF) field rows of a table. */
    public DataObject getUDFDO(String tableName) throws Exception {
        return DBUtilities.getInstance().getRows("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0).and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, 0)));
    }

    /** Writes a SystemLog entry: its module, component, message, details, severity and code. */
    public void populateSystemLog(String module, String component, String message, String details, int severity, Integer code) throws Exception {
        ErrorLogUtil.getInstance().populateSystemLogRetID(module, component, message, details, severity, code);
    }

    /**
     * A new instance of the class that an edition registers for the key (setting
     * servicedesk.util.&lt;key&gt;), else of the given class; null when there is neither.
     */
    public static Object getUtilClassInstance(String key, String className) throws Exception {
        String name = System.getProperty("servicedesk.util." + key, className);
        return name == null ? null : Class.forName(name).getDeclaredConstructor().newInstance();
    }

    /** Puts a failure message on the request (operation_failed); an unencoded one is HTML-encoded first. */
    public static void addFailureMessage(HttpServletRequest request, String message, boolean encoded) {
        request.setAttribute("operation_failed", encoded ? message : XSSEncoder.getInstance().encodeHTML(message));
    }

    /** Puts a success message on the request (operation_success). */
    public static void addSuccessMessage(HttpServletRequest request, String message) {
        request.setAttribute("operation_success", message);
    }

    /** Puts a warning on the request (operation_warning). */
    public static void addWarningMessage(HttpServletRequest request, String message) {
        request.setAttribute("operation_warning", message);
    }

    /** The value rounded to two decimals (half up); null stays null. */
    public static Double getDouble2Dec(Double value) {
        return value == null ? null : BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** The value rounded to two decimals (half up), as text with both decimals. */
    public static String getDouble2DecStr(Double value) {
        return value == null ? null : BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** A number's text cut after the given count of decimals (not rounded). */
    public static String truncate(String number, int decimals) {
        int point = number.indexOf('.');
        if (point < 0 || number.contains("E")) {
            return point < 0 ? number : new BigDecimal(number).setScale(decimals, RoundingMode.DOWN).toPlainString();
        }
        return number.substring(0, Math.min(number.length(), point + 1 + decimals));
    }

    /** Rolls back the thread's open transaction, if any, for the reason given. */
    public static void rollback(String reason) {
        try {
            TransactionManager manager = DataAccess.getTransactionManager();
            if (manager.getStatus() != Status.STATUS_NO_TRANSACTION) {
                LOGGER.log(Level.INFO, "Rolling back: {0}", reason);
                manager.rollback();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Rollback failed: " + reason, e);
        }
    }

    /** The map's entries as choices (id: the key, name: the value), in the map's order. */
    public static ArrayList getAsArrayList(Map map) {
        ArrayList list = new ArrayList();
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            CommonListForm choice = new CommonListForm();
            choice.setId(String.valueOf(entry.getKey()));
            choice.setName(String.valueOf(entry.getValue()));
            list.add(choice);
        }
        return list;
    }

    /** Puts the map's entries as choices (getAsArrayList) on the request under the name. */
    public static void getAsArrayList(Map map, HttpServletRequest request, String name) {
        request.setAttribute(name, getAsArrayList(map));
    }

    /** Puts the sorted map's entries as choices on the request under the name, in the map's order. */
    public static void getAsArrayListTM(TreeMap map, HttpServletRequest request, String name) {
        request.setAttribute(name, getAsArrayList(map));
    }

    /** The map's entries as choices, sorted by name, after a first choice whose id is the default one. */
    public static ArrayList getAsArrayListWithDefault(Map map, long defaultId) {
        ArrayList list = getAsArrayList(INSTANCE.getSortedMap(map));
        for (Iterator it = list.iterator(); it.hasNext();) {
            CommonListForm choice = (CommonListForm) it.next();
            if (String.valueOf(defaultId).equals(choice.getId())) {
                it.remove();
                list.add(0, choice);
                break;
            }
        }
        return list;
    }

    /** The map's entries ordered by their values' text, ignoring case. */
    public LinkedHashMap getSortedMap(Map map) {
        List<Map.Entry> entries = new ArrayList<>(map.entrySet());
        entries.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a.getValue()), String.valueOf(b.getValue())));
        LinkedHashMap sorted = new LinkedHashMap();
        for (Map.Entry entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }

    /** The map's entries ordered by their values' text (getSortedMap). */
    public LinkedHashMap getSortedHash(Map map) {
        return getSortedMap(map);
    }

    /** The map with each value as key of its key. */
    public Map reverseMap(Map map) {
        Map reversed = new HashMap();
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            reversed.put(entry.getValue(), entry.getKey());
        }
        return reversed;
    }

    /** The map's keys, in its order. */
    public ArrayList getMapKeysAsList(Map map) {
        return new ArrayList(map.keySet());
    }

    /** Whether this server runs as the IT360 edition; it does not. */
    public static boolean isIT360 = false;

    public static boolean isIT360() {
        return isIT360;
    }

    /** Whether this server runs as the managed-service edition. */
    public boolean isMSPBuild() {
        return isMSPLicense();
    }

    /** Whether this server runs as the hosted (SaaS) edition; it does not. */
    public boolean IsSasBuild() {
        return false;
    }

    /** Records whether this server is a remote site's server (isRemoteServer). */
    public void setRemoteServer(boolean remoteServer) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IsRemoteServer", "IsRemoteServer", String.valueOf(remoteServer));
    }

    /** The time as a date in the signed-in user's date format; "-" for none. */
    public String convertLongToDate(Long time) throws Exception {
        return getDateAsString(getUserId(), time == null ? 0L : time, "-");
    }

    /** The decider of the signed-in user's permissions: an operation is allowed to a user holding its role. */
    public static SDAuthorizationUtil getSDAuthorizationUtil() {
        return (request, operationName) -> getInstance().isUserContainsRole(operationName);
    }

    /** The standing sites, by id with their names. */
    public Hashtable getAllSite() throws Exception {
        return getAllSite(true);
    }

    /** The sites by id with their names; with the deleted ones too when activeOnly is false. */
    public Hashtable getAllSite(boolean activeOnly) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        if (activeOnly) {
            query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, 0));
        }
        Hashtable sites = new Hashtable();
        Iterator<?> rows = DBUtilities.getInstance().getRows(query).getRows("SDOrganization");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            sites.put(row.get("ORG_ID"), row.get("NAME"));
        }
        return sites;
    }

    /** The standing sites, by id with their names. */
    public Hashtable getAllActiveSites() throws Exception {
        return getAllSite(true);
    }

    /** The id of the standing site of the name, null for none. */
    public Long getSiteId(String siteName) throws Exception {
        Row row = getAllSiteDoFromCache().getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, 0, false));
        return row == null ? null : (Long) row.get("ORG_ID");
    }

    /** The first site the user is mapped to, null for none. */
    public Long getUserSite(Long userId) throws Exception {
        List<Long> sites = getAssociatedSites(userId);
        return sites.isEmpty() ? null : sites.get(0);
    }

    /** The site of a requester: the first site the requester is mapped to, null for none. */
    public Long getRequesterSite(Long userId) throws Exception {
        return getUserSite(userId);
    }

    /** The departments that stand, by id with their names. */
    public Hashtable getAllDepartments() throws Exception {
        return DBUtilities.getInstance().getKeyValueListAsHashtable("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), false, 0), "DEPTID", "DEPTNAME");
    }

    /** The departments of the organization (getAllDepartments). */
    public Hashtable getOrgDepartments() throws Exception {
        return getAllDepartments();
    }

    /** The rows of the departments that stand. */
    public DataObject getDepartmentDO() throws Exception {
        return DBUtilities.getInstance().getRows("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), false, 0));
    }

    public String getDepartmentName(Long deptId) throws Exception {
        return deptId == null ? null : (String) DBUtilities.getInstance().getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0), "DEPTNAME");
    }

    public String getRegionName(Long regionId) throws Exception {
        return regionId == null ? null : (String) DBUtilities.getInstance().getResultObject("RegionDefinition", new Criteria(Column.getColumn("RegionDefinition", "REGIONID"), regionId, 0), "REGIONNAME");
    }

    /** The name of an organization: a site's or a vendor's. */
    public String getOrganizationName(Long orgId) throws Exception {
        return orgId == null ? null : (String) DBUtilities.getInstance().getResultObject("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), orgId, 0), "NAME");
    }

    public String getVendorName(Long vendorId) throws Exception {
        return getOrganizationName(vendorId);
    }


    /** Joins the resources (Resources, by RESOURCEID, with their SITEID) to the query's table on the column, once. */
    public void addSiteTables(SelectQuery query, String column, String tableName) throws Exception {
        if (query.getTable("Resources") == null) {
            query.addJoin(new Join(tableName, "Resources", new String[]{column}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        }
    }

    /** Keeps the query (joined by addSiteTables) to the resources of the site. */
    public void addSiteCriteria(SelectQuery query, Long siteId) throws Exception {
        addSiteCriteria(query, siteId, null, "Resources", false);
    }

    /** Keeps the query to the site (else to the user's sites) by the SITEID of the table of that alias. */
    public void addSiteCriteria(SelectQuery query, Long siteId, Long userId, String tableAlias) throws Exception {
        addSiteCriteria(query, siteId, userId, tableAlias, false);
    }

    /** Sets a global setting: the parameter of the category gets the value. */
    public static void addOrUpdateGlobalConfig(String category, String parameter, String value) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, value);
    }

    /** The value of a global setting (the parameter of the category), null for none. */
    public String showLogo(String category, String parameter) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
    }

    /** The symbol of the base currency, null when none is set. */
    public String getDefaultCurrency() throws Exception {
        CurrencyUtil currencyUtil = new CurrencyUtil();
        return currencyUtil.getSymbolForCurrency(currencyUtil.getBaseCurrencyID());
    }

    /** Purchase requests belong to the Purchase module's licence. */
    public boolean isPurchaseRequestEnabled() {
        return isModuleEnabled("Purchase");
    }

    /** The CMDB belongs to the licence's CMDB module. */
    public boolean isCMDBEnabled(HttpServletRequest request) {
        return isModuleEnabled("CMDB");
    }

    /** The properties of the licence; none without the product's licence data. */
    public ConcurrentHashMap getLicenseProperties() {
        return new ConcurrentHashMap();
    }

    /** The type of the licence; none without the product's licence data. */
    public String getLicenseType() {
        return null;
    }

    /** Whether the user is a requester of the service desk. */
    public boolean isRequester(Long userId) throws Exception {
        return "Requester".equals(getUserType(userId));
    }

    /** The ids of the sites the user is mapped to. */
    public Vector<Long> getUserSiteMappingCache(Long userId) throws Exception {
        return new Vector<>(getAssociatedSites(userId));
    }

    /** Whether the signed-in user sees the site: any site when not kept to sites, else the mapped ones. */
    public boolean isUserCanAccessSite(Long siteId) throws Exception {
        Long userId = getUserId();
        return !isRestrictedAccess(null, userId) || getAssociatedSites(userId).contains(siteId);
    }

    /** The table's rows of the user's sites when the user is kept to sites; null when the user sees all. */
    public Criteria getSiteRestrictionCriteria(Long userId, String tableName) throws Exception {
        if (!isRestrictedAccess(null, userId)) {
            return null;
        }
        return new Criteria(Column.getColumn(tableName, "SITEID"), getAssociatedSites(userId).toArray(), QueryConstants.IN);
    }

    /** A new row of the error log: when, the message, the module, its probable cause and the signed-in user. */
    public Row getErrorRow(String message, String module, String probableCause) throws Exception {
        Row row = new Row("ErrorLog");
        row.set("OCCURREDTIME", System.currentTimeMillis());
        row.set("MESSAGE", message);
        row.set("ERRORMODULE", module);
        row.set("PROBABLECAUSE", probableCause);
        row.set("OWNERID", getUserId());
        return row;
    }

    // ---- the setup wizard (part-setup) ----

    /** The signed-in user's roles. */
    public List getRole() throws Exception {
        return getRolesForUser();
    }

    /** The ids of the sites that the user (else the signed-in user) is mapped to, for the purpose (e.g. "ForHeader", "AdminSettings"). */
    public Vector getSites(Long userId, String purpose) throws Exception {
        return new Vector<>(getUserSites(userId != null ? userId : getUserId(), purpose).keySet());
    }

    /** Writes an entry of the error log (ErrorLog): the module, the message and its probable cause, now, by the signed-in user. */
    public void populateErrorLog(String module, String message, String probableCause) throws Exception {
        Row row = new Row("ErrorLog");
        row.set("ERRORMODULE", module);
        row.set("MESSAGE", message);
        row.set("PROBABLECAUSE", probableCause);
        row.set("OCCURREDTIME", System.currentTimeMillis());
        row.set("OWNERID", getLoggedInUserCredentials() == null ? null : getLoggedInUserCredentials().getUserId());
        DataObject dataObject = PersistenceImpl.getInstance().constructDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    /** The technicians (users with a PortalTechnicians row), by id with their names. */
    public Hashtable getAllTechnician() throws Exception {
        Hashtable technicians = new Hashtable();
        Iterator<Row> rows = getAllTechnicianIterator();
        while (rows.hasNext()) {
            Row row = rows.next();
            technicians.put(row.get("USER_ID"), row.get("FIRST_NAME"));
        }
        return technicians;
    }

    /** The technicians of the site (those mapped to it), by id with their names; all of them for none (null, or below 1). */
    public Hashtable getAllTechnician(Long siteId) throws Exception {
        Hashtable technicians = getAllTechnician();
        if (siteId == null || siteId < 1) {
            return technicians;
        }
        Hashtable ofSite = new Hashtable();
        for (Object userId : technicians.keySet()) {
            if (getAssociatedSites((Long) userId).contains(siteId)) {
                ofSite.put(userId, technicians.get(userId));
            }
        }
        return ofSite;
    }

    /** The technicians of the site, by id with their names; all of them for none. */
    public Hashtable getTechniciansForSite(Long siteId) throws Exception {
        return getAllTechnician(siteId);
    }

    /** The AaaUser rows of the technicians. */
    public Iterator<Row> getAllTechnicianIterator() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
        query.addJoin(new Join("PortalTechnicians", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("PortalTechnicians", "*"));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        return (Iterator<Row>) DBUtilities.getInstance().getRows(query).getRows("AaaUser");
    }

    /** The name of the user's department, null for none. */
    public String getUserDeptName(Long userId) throws Exception {
        return getDepartmentName(getUserDeptID(userId));
    }

    /** Sets the user's preference of the key (UserPersonalize). */
    public void setUserPreference(long userId, String key, String value) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("UserPersonalize", "USERID"), userId, 0).and(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key, 0));
        DataObject preference = DBUtilities.getInstance().getRows("UserPersonalize", criteria);
        if (preference.isEmpty()) {
            Row row = new Row("UserPersonalize");
            row.set("USERID", userId);
            row.set("PERSONALIZEKEY", key);
            row.set("PERSONALIZEDDATA", value);
            preference.addRow(row);
            DataAccess.add(preference);
        } else {
            Row row = preference.getFirstRow("UserPersonalize");
            row.set("PERSONALIZEDDATA", value);
            preference.updateRow(row);
            DataAccess.update(preference);
        }
    }

    /** Removes every user's preference of the key that has the value. */
    public void removeUserPreference(String key, String value) throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key, 0).and(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEDDATA"), value, 0)));
    }

    /** The text of a resource key in English (for the log and the records kept in one language). */
    public String getI18nMessage(String key) {
        return ResourcesUtil.getInstance().getResourceBundle(Locale.ENGLISH).getString(key);
    }

    /** The text with the characters that HTML gives a meaning to written as entities. */
    public String replaceSPLChar(String text) {
        return XSSEncoder.getInstance().encodeHTML(text);
    }

    /** A time zone id whose offset from UTC is the given one (milliseconds); the server's own for an offset none has. */
    public String getTimeZoneId(int rawOffset) {
        String[] ids = TimeZone.getAvailableIDs(rawOffset);
        return ids.length > 0 ? ids[0] : TimeZone.getDefault().getID();
    }

    /** The time that the date text gives in the format, read in the user's time zone; null when it is no such date. */
    public static Long getDateStringAsLong(Long userId, String date, String format) throws Exception {
        SimpleDateFormat parser = new SimpleDateFormat(format);
        String zone = userId == null ? null : ResourcesUtil.getInstance().getUserTimeZone(userId);
        if (zone != null) {
            parser.setTimeZone(TimeZone.getTimeZone(zone));
        }
        try {
            return parser.parse(date).getTime();
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** Set when the server's settings file changed and is to be read again. */
    public static boolean isPropModified = false;

    /** The time as a date in the signed-in user's date format; ifNone for none. */
    public String getDateAsString(long time, String ifNone) throws Exception {
        return getDateAsString(getUserId(), time, ifNone);
    }

    /** Writes a SystemLog entry for the user's operation (the log keeps no performer). */
    public void populateSystemLog(String module, String component, String message, String details, int severity, Integer code, Long userId) throws Exception {
        populateSystemLog(module, component, message, details, severity, code);
    }

    /** The impacts that stand, by id with their names. */
    public static HashMap getImpactHash() throws Exception {
        return new HashMap(DBUtilities.getInstance().getKeyValueListAsHashtable("ImpactDefinition", new Criteria(Column.getColumn("ImpactDefinition", "ISDELETED"), false, 0), "IMPACTID", "NAME"));
    }

    /** The signed-in user's login name. */
    public String getLoginName() throws Exception {
        return (String) getLoginNameFor(getUserId());
    }

    /** The domain of the user's login, null for a login of no domain. */
    public String getDomainNameForUserId(Long userId) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0), "DOMAINNAME");
    }

    /** The value of the id column of the table's row whose name column has the name (a row by its name). */
    public Long getIDFromParentTable(String tableName, String nameColumn, String idColumn, String name) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject(tableName, new Criteria(Column.getColumn(tableName, nameColumn), name, 0), idColumn);
    }

    /** The queues (QueueDefinition rows) that stand. */
    public DataObject getAllQueuesDOFromCache() throws Exception {
        return DBUtilities.getInstance().getRows("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, 0));
    }

    /** At most count sites (the standing ones, else all) whose names begin with the text, by id with their names, by name. */
    public Map<Long, String> getAllMatchingSites(boolean activeOnly, int count, String partialText) throws Exception {
        Map<Long, String> matching = new LinkedHashMap<>();
        for (Object o : getSortedMap(getAllSite(activeOnly)).entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String name = String.valueOf(entry.getValue());
            if (matching.size() < count && (partialText == null || name.toLowerCase(Locale.ROOT).startsWith(partialText.toLowerCase(Locale.ROOT)))) {
                matching.put((Long) entry.getKey(), name);
            }
        }
        return matching;
    }

    /** An organization's (a vendor's, a site's) values: its row's, with its contact and postal address rows', by column. */
    public Hashtable getOrganizationDetails(Long orgId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
        query.addJoin(new Join("SDOrganization", "SDOrgContactInfo", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SDOrgContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SDOrganization", "SDOrgPostalAddr", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SDOrgPostalAddr", "AaaPostalAddress", new String[]{"POSTALADDR_ID"}, new String[]{"POSTALADDR_ID"}, Join.LEFT_JOIN));
        for (String table : new String[]{"SDOrganization", "AaaContactInfo", "AaaPostalAddress"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), orgId, 0));
        DataObject organization = DBUtilities.getInstance().getRows(query);
        Hashtable details = new Hashtable();
        for (String table : new String[]{"AaaPostalAddress", "AaaContactInfo", "SDOrganization"}) {
            Row row = organization.containsTable(table) ? organization.getFirstRow(table) : null;
            if (row != null) {
                for (Object column : row.getColumns()) {
                    Object value = row.get((String) column);
                    if (value != null) {
                        details.put(column, value);
                    }
                }
            }
        }
        return details;
    }
}
