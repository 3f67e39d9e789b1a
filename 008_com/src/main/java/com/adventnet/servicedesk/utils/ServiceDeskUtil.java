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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.HeaderUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.ServiceDeskException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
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

    /** Whether requesters are shown reminders and tasks: the self-service setting RequesterTask ("true" or "false"), null when unset. */
    public String showTask() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterTask", "RequesterFeatures");
    }

    /** How many sites the site pickers list (the global setting SiteListing of category Site); "0" when unset, which lists the first 100. */
    public String getSiteListing() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("SiteListing", "Site", "0");
    }

    /** Whether the sign-in page hides its sign-in details: the global setting HideLoginDetails of category Authentication, "false" when unset. */
    public String hideLoginDetails() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("HideLoginDetails", "Authentication", "false");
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

    /** Roles of their own for the products (DeleteProducts, ...): this service desk defines none, so the asset roles decide. */
    public static final boolean IS_PRODUCT_ROLES_ENABLED = false;

    /** A product type added on the fly (an import's) asks for a role of its own (AddNewProductType): this service desk defines none, so off. */
    public static final boolean IS_DYNAMIC_PRODUCTTYPE_ADDITION_ENABLED = false;

    /** The help videos of the product tour are the maker's site's, which this server does not reach: off. */
    public static final boolean IS_HELP_VIDEOS_ENABLED = false;

    /** A requester sees his account's requests (the SCP edition's sharing); the edition comes with its licence, which this program does not have: off. */
    public static final boolean SHARE_REQUEST_TO_REQUESTER = false;

    /** The page sizes that a list view offers. */
    public static ArrayList getArrayListForView() {
        return new ArrayList(java.util.Arrays.asList("25", "50", "100", "200"));
    }

    /** Whether remote control goes through the service desk's own tool even where the desktop-management server's is integrated: no setting chooses it. */
    public boolean isUseSDPRemoteControl() {
        return false;
    }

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

    /** Whether the SCP licence counts technicians across all help desks: the program has no SCP licence. */
    public static boolean isSCPGlobalTechCountLicense() {
        return false;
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

    /** The id of the user signed in for the request (as getLoggedInUserID). */
    public Long fetchLoggedInUserID(HttpServletRequest request) {
        return getLoggedInUserID(request);
    }

    /** The name of the user signed in for the request. */
    public String getLoggedInUserName(HttpServletRequest request) throws Exception {
        return getUserName(getLoggedInUserID(request));
    }

    /** The site (organization) of a user: the site of his department, else the default site. */
    public Long getUserOrgID(Long userId) throws Exception {
        Long site = getUserSite(userId);
        return site != -1 ? site : getDefaultSiteId();
    }

    /** The active users (SDUser STATUS ACTIVE) as AaaUser rows: those mapped to the site, all for -1 or none. */
    public DataObject getAllActiveUser(Long siteId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
        if (siteId != null && siteId != -1L) {
            query.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, 0));
        }
        query.setCriteria(criteria);
        return DBUtilities.getInstance().getRows(query);
    }

    public Long getUserIdFromAPIContext() {
        return APIContext.getLoggedInUserId();
    }

    /** The user of the API request; else of the sign-in credential; else none (a run that no user started). */
    public Long getUserId() throws Exception {
        Long userId = getUserIdFromAPIContext();
        if (userId == null && getLoggedInUserCredentials() != null) {
            userId = getLoggedInUserCredentials().getUserId();
        }
        return userId;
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

    /** The id of the user of that name; with ignoreCase, whatever the case of its letters. */
    public Long getUserID(String userName, boolean ignoreCase) throws Exception {
        return ignoreCase ? (Long) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, 0, false), "USER_ID") : getUserID(userName);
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

    /** The user's AaaUser, SDUser, contact rows and help desks' entries (PortalUsers, with each one's CI, and his PortalTechnicians entries), cached until they change. */
    public DataObject getUserFromLRUCache(Long userId) throws Exception {
        DataObject user = (DataObject) CacheUtil.getFromLRUCache("USER_DETAILS", userId);
        if (user == null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
            query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("AaaUser", "PortalUsers", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));
            for (String table : new String[]{"AaaUser", "SDUser", "AaaUserContactInfo", "AaaContactInfo", "PortalUsers", "PortalTechnicians"}) {
                query.addSelectColumn(Column.getColumn(table, "*"));
            }
            query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
            user = DBUtilities.getInstance().getRows(query);
            CacheUtil.addToLRUCache("USER_DETAILS", userId, user, Arrays.asList("AaaUser", "SDUser", "AaaUserContactInfo", "AaaContactInfo", "PortalUsers", "PortalTechnicians"));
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

    /** The user's roles by their ids, with their names (getRolesOfUser, the AaaRole rows of those names). */
    public java.util.Hashtable getAssociatedRolesForUser(Long userId) throws Exception {
        java.util.Hashtable roles = new java.util.Hashtable();
        List<String> names = getRolesOfUser(userId);
        if (!names.isEmpty()) {
            Iterator<?> rows = DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), names.toArray(), QueryConstants.IN)).getRows("AaaRole");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                roles.put(row.get("ROLE_ID"), row.get("NAME"));
            }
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

    /**
     * The sites a user may choose (a user mapped to sites: theirs; else all), by id with their names: at most count of
     * those whose name holds the search text, with the selected ones (ids separated by commas), the deleted ones left
     * out when only active sites are asked for.
     */
    public Map<Long, String> getAllSitesToSelect(Long userId, Integer count, String searchText, String selectedIds, boolean activeOnly) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        Criteria criteria = activeOnly ? new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, 0) : null;
        Vector<Long> mapped = userId == null ? new Vector<>() : getAssociatedSites(userId);
        if (!mapped.isEmpty()) {
            Criteria own = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), mapped.toArray(), QueryConstants.IN);
            criteria = criteria == null ? own : criteria.and(own);
        }
        query.setCriteria(criteria);
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
        java.util.List<String> selected = selectedIds == null ? java.util.Collections.emptyList() : java.util.Arrays.asList(selectedIds.split(","));
        Map<Long, String> sites = new LinkedHashMap<>();
        Iterator<?> rows = DBUtilities.getInstance().getRows(query).getRows("SDOrganization");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long id = (Long) row.get("ORG_ID");
            String name = (String) row.get("NAME");
            boolean matches = searchText == null || name.toLowerCase().contains(searchText.toLowerCase());
            if (selected.contains(String.valueOf(id)) || (matches && (count == null || sites.size() < count))) {
                sites.put(id, name);
            }
        }
        return sites;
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

    /** As addSiteCriteria of the assets, with the assets in no site too when noSiteRows is set. */
    public void addSiteCriteria(SelectQuery query, Long siteId, Long userId, boolean noSiteRows) throws Exception {
        addSiteCriteria(query, siteId, userId, "Resources", noSiteRows);
    }

    /** The column as its maximum, under the column's alias (else its name), for a grouped query; an aggregate as it is. */
    public Column addMaxAggregateFunction(Column column) {
        if (column.getFunction() > 0) {
            return column;
        }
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

    /**
     * The rows whose column (a table's SITEID) names one of the sites the user is mapped to for the permission; a user
     * mapped to none sees no such rows.
     */
    public Criteria getSiteCriteria(Long userId, String tableName, String columnName, String permission) throws Exception {
        return new Criteria(Column.getColumn(tableName, columnName), getUserSites(userId, permission).keySet().toArray(), QueryConstants.IN);
    }

    /** The sites (SiteDefinition with their SDOrganization rows) that the user sees in the module: all, or his own when he is kept to sites. */
    public DataObject getUserSitesAsDo(Long userId, String module) throws Exception {
        if (!isRestrictedAccess(module, userId)) {
            return getAllSiteDoFromCache();
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), getUserSites(userId, module).keySet().toArray(), QueryConstants.IN));
        return DBUtilities.getInstance().getRows(query);
    }

    /** The technicians who share a support group with the user (else the signed-in user), as user ids (ReportDataUtil's). */
    public ArrayList getAllAssociatedTechnicians(Long userId, String module) throws Exception {
        return com.calvodex.servicedesk.reports.data.ReportDataUtil.getInstance().getAllAssociatedTechnicians(userId != null ? userId : getUserId(), module);
    }

    /**
     * Whether the request's user is signed in: the sign-in host puts the signed-in user's credential on the thread for
     * each request, so there is nothing to load again; without it the call has no user.
     */
    public boolean reloadCredentials(HttpServletRequest request) {
        return getLoggedInUserCredentials() != null;
    }

    /** The failover peers' replication details (FOSReplicationDetails, a row by SERVER: primary, secondary). */
    public DataObject getFosReplDetails() throws Exception {
        return DataAccess.get("FOSReplicationDetails", (Criteria) null);
    }

    /**
     * The setting Override_LocalAuth_Password (category CSV_User_Import: a user import changes the passwords of the users
     * who sign in with the service desk's own passwords): saved from the request's parameter of that name when it
     * is given; answered as {"Override_LocalAuth_Password": "true"|"false"}.
     */
    public org.json.JSONObject getUpdateLocalAuthPass(HttpServletRequest request) throws Exception {
        String value = request.getParameter("Override_LocalAuth_Password");
        org.json.JSONObject result = new org.json.JSONObject();
        if (value != null) {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Override_LocalAuth_Password", "CSV_User_Import", String.valueOf(Boolean.parseBoolean(value)));
            result.put("status", "success");
        }
        return result.put("Override_LocalAuth_Password", GlobalConfigUtil.getInstance().getGlobalConfigValue("Override_LocalAuth_Password", "CSV_User_Import", "false"));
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

    /** Whether a user is spared the notifications of what he did himself (the Notification category's INTELLIGENT_NOTIFICATION setting, off unless set on). */
    public boolean isIntelligentNotificationEnabled() throws Exception {
        return "true".equalsIgnoreCase(String.valueOf(getGlobalConfigParamValue("Notification", "INTELLIGENT_NOTIFICATION")));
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

    /** The largest attachment allowed, in MB (GlobalConfig FileAttachment AttachmentSize, as the attachment settings keep it; 10 unless set). */
    public String getFileAttachmentSize() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("AttachmentSize", "FileAttachment", "10");
    }

    /** The value of an attachment setting (AttachmentConfig); null when it is not set. */
    public String getAttachmentConfigParamValue(String parameter) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("AttachmentConfig", new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), parameter, 0), "PARAMVALUE");
    }

    public String getAttachmentPath() {
        return getServerHomeDir() + File.separator + "fileAttachments";
    }

    /** The signed-in user's date format. */
    public String getDefaultDateFormat() throws Exception {
        return getDateFormatForUser(getUserId());
    }

    /** The product's name (SDDataManager's setting servicedesk.product.name). */
    public String getProductName() {
        return SDDataManager.getInstance().getProductName();
    }

    /**
     * The organization that runs the service desk with its address and contact details (SDOrgPostalAddr,
     * AaaPostalAddress, SDOrgContactInfo, AaaContactInfo): the first SDOrganization row that is no site and no
     * vendor. Empty when there is none.
     */
    public DataObject getOrganizationDO() throws Exception {
        SelectQuery organizations = new SelectQueryImpl(Table.getTable("SDOrganization"));
        organizations.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        organizations.addJoin(new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
        organizations.addJoin(new Join("SDOrganization", "VendorDefinition", new String[]{"ORG_ID"}, new String[]{"VENDORID"}, Join.LEFT_JOIN));
        organizations.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), null, 0).and(new Criteria(Column.getColumn("VendorDefinition", "VENDORID"), null, 0)));
        organizations.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("SDOrganization", "ORG_ID"), true));
        Object orgId = DataAccess.get(organizations).getFirstValue("SDOrganization", "ORG_ID");
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
        query.addJoin(new Join("SDOrganization", "SDOrgPostalAddr", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SDOrgPostalAddr", "AaaPostalAddress", new String[]{"POSTALADDR_ID"}, new String[]{"POSTALADDR_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SDOrganization", "SDOrgContactInfo", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SDOrgContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
        for (String table : new String[]{"SDOrganization", "SDOrgPostalAddr", "AaaPostalAddress", "SDOrgContactInfo", "AaaContactInfo"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), orgId == null ? -1L : orgId, 0));
        return DataAccess.get(query);
    }

    /** The scheme of the server's web address (setting servicedesk.web.scheme, default http). */
    public String getScheme() {
        return System.getProperty("servicedesk.web.scheme", "http");
    }

    /**
     * The host and port of the server's web address: the alias URL that the settings keep (SDDnsName's WEB_URL), else
     * the setting servicedesk.web.url, by default localhost and sdp.port.
     */
    public String getSDWebUrl() {
        try {
            String alias = GlobalConfigUtil.getInstance().getGlobalConfigValue("WEB_URL", "SDDnsName");
            if (alias != null && !alias.trim().isEmpty()) {
                return alias;
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "The alias URL could not be read", e);
        }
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

    public void populateSystemLog(String module, String component, String message, String details, int severity, int code) throws Exception {
        populateSystemLog(module, component, message, details, severity, Integer.valueOf(code));
    }

    /** A new instance of the given class; null when none is given. */
    public static Object getUtilClassInstance(String key, String className) throws Exception {
        return className == null ? null : Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** Puts a failure message on the request (operation_failed); an unencoded one is HTML-encoded first. */
    public static void addFailureMessage(HttpServletRequest request, String message, boolean encoded) {
        request.setAttribute("operation_failed", encoded ? message : XSSEncoder.getInstance().encodeHTML(message));
    }

    /** Puts a success message on the request (operation_success). */
    public static void addSuccessMessage(HttpServletRequest request, String message) {
        request.setAttribute("operation_success", message);
    }

    /** Puts an information message on the request (operation_info). */
    public static void addInfoMessage(HttpServletRequest request, String message) {
        request.setAttribute("operation_info", message);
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

    /** Puts the map's entries as choices (getAsArrayList) in the session under the name. */
    public static void getAsArrayList(Map map, javax.servlet.http.HttpSession session, String name) {
        session.setAttribute(name, getAsArrayList(map));
    }

    /** As above; with sort, the choices ordered by their names (getSortedMap). */
    public static void getAsArrayList(Map map, HttpServletRequest request, String name, boolean sort) {
        request.setAttribute(name, getAsArrayList(sort ? INSTANCE.getSortedMap(map) : map));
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

    /** The site of the user's department, -1 for none (AssetUtil.getUserSite); the sites a user is mapped to are getAssociatedSites. */
    public Long getUserSite(Long userId) throws Exception {
        return AssetUtil.getInstance().getUserSite(userId);
    }

    /** The site of a requester: the site of his department, -1 for none. */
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

    /** The rows of all departments, the ones marked deleted too, each with its CI in a help desk (PortalDepartments) where it has one. */
    public DataObject getDepartmentDO() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        query.addJoin(new Join("DepartmentDefinition", "PortalDepartments", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        query.addSelectColumn(Column.getColumn("PortalDepartments", "*"));
        return DBUtilities.getInstance().getRows(query);
    }

    /** The department's name (as getDepartmentName). */
    public String getDepartmentNameFromCache(Long deptId) throws Exception {
        return getDepartmentName(deptId);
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


    /** Joins the resources (Resources, by RESOURCEID, with their SITEID) and their location (ResourceLocation, whose SITEID
     *  the callers' criteria read) to the query's table on the column, once. */
    public void addSiteTables(SelectQuery query, String column, String tableName) throws Exception {
        if (query.getTable("Resources") == null) {
            query.addJoin(new Join(tableName, "Resources", new String[]{column}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        }
        if (query.getTable("ResourceLocation") == null) {
            query.addJoin(new Join("Resources", "ResourceLocation", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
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

    /** Purchase orders belong to the licence's Purchase module. */
    public boolean isPOModuleEnabled() {
        return isModuleEnabled("Purchase");
    }

    /** The CMDB belongs to the licence's CMDB module. */
    public boolean isCMDBEnabled(HttpServletRequest request) {
        return isModuleEnabled(HeaderUtil.CMDB_MODULE);
    }

    /** The properties of the licence: without the product's licence data, only its device and technician counts, which allow none. */
    public ConcurrentHashMap getLicenseProperties() {
        ConcurrentHashMap props = new ConcurrentHashMap();
        props.put("NoOfDevices", "0");
        props.put("NoOfUsers", "0");
        return props;
    }

    /** The type of the licence; none without the product's licence data. */
    public String getLicenseType() {
        return null;
    }

    /** Whether the user is a requester of the service desk. */
    public boolean isRequester(Long userId) throws Exception {
        return "Requester".equals(getUserType(userId));
    }

    /** Whether the signed-in user is a requester. */
    public boolean isLoggedInUserRequester() throws Exception {
        return isRequester(getUserId());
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

    /**
     * Writes an entry of the error log (ErrorLog): the module, the message and its probable cause, now, by the signed-in
     * user. Called where an error is being handled, it fails silently: an entry that cannot be written is logged.
     */
    public void populateErrorLog(String module, String message, String probableCause) {
        try {
            Row row = new Row("ErrorLog");
            row.set("ERRORMODULE", module);
            row.set("MESSAGE", message);
            row.set("PROBABLECAUSE", probableCause);
            row.set("OCCURREDTIME", System.currentTimeMillis());
            row.set("OWNERID", getLoggedInUserCredentials() == null ? null : getLoggedInUserCredentials().getUserId());
            DataObject dataObject = PersistenceImpl.getInstance().constructDataObject();
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "The error log entry could not be written: " + message, e);
        }
    }

    /** The users, by id with their names. */
    public Hashtable getAllUser() throws Exception {
        return DBUtilities.getInstance().getKeyValueListAsHashtable("AaaUser", null, "USER_ID", "FIRST_NAME");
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

    /** The text of a resource key in the signed-in user's language. */
    public String getI18nMessageUserLocale(String key) throws Exception {
        Long userId = APIContext.getLoggedInUserId();
        return ResourcesUtil.getInstance().getResourceBundle(userId == null ? Locale.ENGLISH : ResourcesUtil.getInstance().getLocale(userId, Locale.ENGLISH)).getString(key);
    }

    /** The same, its placeholders ({0}, {1}, …) filled with the arguments. */
    public String getI18nMessageUserLocale(String key, Object[] args) throws Exception {
        return java.text.MessageFormat.format(getI18nMessageUserLocale(key), args);
    }

    /** The support groups that the technician is a member of. */
    public ArrayList getGroupsForTechnician(Long techId) throws Exception {
        return com.calvodex.servicedesk.utils.TechQueueMappingUtil.getInstance().getGroupsForTechnician(techId);
    }

    /** The text with the characters that HTML gives a meaning to written as entities. */
    public String replaceSPLChar(String text) {
        return XSSEncoder.getInstance().encodeHTML(text);
    }

    /** The time zone (TimeZoneDefinition's TIMEZONEID, as SDUserProfile keeps it) whose GMTOFFSET is the given offset from UTC (milliseconds); null for an offset none has. */
    public Long getTimeZoneId(int rawOffset) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("TimeZoneDefinition", new Criteria(Column.getColumn("TimeZoneDefinition", "GMTOFFSET"), rawOffset, 0), "TIMEZONEID");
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

    /** The domain of the signed-in user's login, null for a login of no domain. */
    public String getDomainName() throws Exception {
        return getDomainNameForUserId(getUserId());
    }

    /** Writes the content as the response, of the content type and, where given, the character encoding. */
    public static void writeResponse(javax.servlet.http.HttpServletResponse response, String content, String contentType, String encoding) {
        try {
            response.setContentType(contentType);
            if (encoding != null) {
                response.setCharacterEncoding(encoding);
            }
            response.getWriter().write(content);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The domain of the user's login, null for a login of no domain. */
    public String getDomainNameForUserId(Long userId) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0), "DOMAINNAME");
    }

    /** The domain of the login of that name, null for a login of no domain. */
    public String getDomainNameForLogin(String loginName) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0), "DOMAINNAME");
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

    // ---- the platform's error codes by name ----

    /** The names of the product's own error codes, numbered from 1101 in this order (clear of the data layer's codes, 1001 on). */
    private static final String[] ERROR_NAMES = {"ER_NO_DATA_EXISTS", "ER_DISCOVERY_FAILURE", "ER_STATE_SCAN_DISABLED", "ER_WS_EXCLUDED",
        "ER_LICENSE_WSCOUNT_VIOLATION", "ER_PASSWORD_ENCRYPT_FAILED", "ER_WBEM_ACCESS_DENIED", "ER_NO_RESPONSE_FOR_PING", "ER_INVALID_ARGUMENT",
        "ER_HTTP_CONNECTION_FAILED", "ER_WRONGLY_FORMATTED_ADDRESS", "ER_UNSUPPORTED_OPERATION", "ER_PRODUCTTYPE_HIDDEN", "ER_OUTGOING_MAILSERVER_NAME",
        "ER_NO_AGENT_NOT_AGENTLESS", "ER_GETTING_FROM_ADDRESS", "ER_TELNET_LOGIN_FAILURE", "ER_SSH_CONNECTION_REFUSED", "ER_SNMP_NEW_MODEL",
        "ER_SERVER_NOT_AVAILABLE", "ER_COM_ACCESSDENIED", "ER_AGENT_DC_GENERAL_FAILURE", "ER_ADAUTH_PUBLIC_DOMAIN_REQUIRED", "ER_WS_ALREADY_DISCOVERED",
        "ER_WEBREMOTE_NO_CREDENTIALS", "ER_WEBREMOTE_NOT_RUNNING", "ER_WEBREMOTE_CREDENTIALS_EMPTY", "ER_VMWARE_CONNECTION_FAILED",
        "ER_TELNET_SOCKET_WRITE_ERROR", "ER_TELNET_READ_TIMED_OUT", "ER_TELNET_NULL_RESPONSE", "ER_TELNET_CONNECTION_REFUSED",
        "ER_TELNET_CONNECTION_FAILURE", "ER_SNMP_CONNECTION_FAILED", "ER_RUNNING_SCAN_SCRIPT", "ER_OUT_OF_MEMORY", "ER_NULL_MACHINE", "ER_NO_AD_SERVER",
        "ER_JNI_FAILURE", "ER_DC_WMI_CONNECTION_ERROR", "ER_DC_USER_NOT_AVAILABLE", "ER_DC_TIMEOUT_ERROR", "ER_DC_NW_PATH_ERROR", "ER_DC_NOT_CONFIGURED",
        "ER_DC_LOCK_ERROR", "ER_DC_CONTROL_BLOCK_ERROR", "ER_DC_ACCESS_ERROR", "ER_CISCOAPI_NOT_AVAILABLE", "ER_AGENT_TIMEOUT", "ER_AGENTLESS_NOT_SUPPORTED",
        "ER_WS_NOT_DELTA_ADD", "ER_WBEM_SERVICE_DISABLED", "ER_TELNET_CONNECTION_TIMED_OUT", "ER_SERVER_COMMUNICATION_FAILURE", "ER_PARSING_SCANNED_XML",
        "ER_NWE_ALREADY_DISCOVERED", "ER_NO_AGENTTASKINFO", "ER_HTTP_CONNECTION_REFUSED", "ER_HANDSHAKE_FAILURE", "ER_DC_NOT_REACHABLE",
        "ER_DC_NOT_COMPATIBLE", "ER_CLASS_NOT_REG", "ER_CALL_REJECTED", "ER_AUTH_TOKEN_AUTHENTICATION_FAILURE", "ER_AGENT_UPGRADE_NOT_ALLOWED_IN_HTTP",
        "ER_AGENT_SCAN_CHECK_LATER"};

    /** The error codes by name: the database's own (what a DataAccessException carries) and the product's. */
    private static final Map<String, Integer> ERROR_CODES = new LinkedHashMap<>();

    static {
        ERROR_CODES.put("ER_DUP_ENTRY", DataAccessException.UNIQUE_KEY_VIOLATION);
        ERROR_CODES.put("ER_NO_REFERENCED_ROW", org.h2.api.ErrorCode.REFERENTIAL_INTEGRITY_VIOLATED_PARENT_MISSING_1);
        ERROR_CODES.put("ER_ROW_IS_REFERENCED", org.h2.api.ErrorCode.REFERENTIAL_INTEGRITY_VIOLATED_CHILD_EXISTS_1);
        ERROR_CODES.put("ER_BAD_NULL_ERROR", org.h2.api.ErrorCode.NULL_NOT_ALLOWED);
        for (int i = 0; i < ERROR_NAMES.length; i++) {
            ERROR_CODES.put(ERROR_NAMES[i], 1101 + i);
        }
    }

    /** The code of the error of that name; -1 for a name that is no error. */
    public int getAdventNetErrorCode(String errorName) {
        Integer code = ERROR_CODES.get(errorName);
        return code == null ? -1 : code;
    }

    /** The name of the error of that code; null for a code that is none. */
    public String getAdventNetErrorString(int errorCode) {
        for (Map.Entry<String, Integer> entry : ERROR_CODES.entrySet()) {
            if (entry.getValue() == errorCode) {
                return entry.getKey();
            }
        }
        return null;
    }

    public String getAdventNetErrorString(Integer errorCode) {
        return errorCode == null ? null : getAdventNetErrorString(errorCode.intValue());
    }

    /** The message of the error of that name, its words ("ER_NO_DATA_EXISTS": "No data exists"); null for none. */
    public String getAdventNetErrorMsg(String errorName) {
        if (errorName == null || !ERROR_CODES.containsKey(errorName)) {
            return null;
        }
        String words = errorName.substring(3).replace('_', ' ').toLowerCase(Locale.ROOT);
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    public String getAdventNetErrorMsg(int errorCode) {
        return getAdventNetErrorMsg(getAdventNetErrorString(errorCode));
    }

    /** Puts the page's failure message for the error: the one the table gives for its name, else its Default_Message. */
    public void handleException(int errorCode, HttpServletRequest request, Hashtable messages) {
        String name = getAdventNetErrorString(errorCode);
        Object message = name != null && messages.containsKey(name) ? messages.get(name) : messages.get("Default_Message");
        LOGGER.log(Level.INFO, "Error {0} ({1}): {2}", new Object[]{errorCode, name, message});
        addFailureMessage(request, String.valueOf(message), true);
    }

    // ---- additional (user-defined) fields ----

    /**
     * The additional fields defined on a table (its ColumnAliases rows marked IS_UDF), in the order of the table's
     * columns, as a vector of vectors by position: 0 data types (CHAR, LONG, DATE, DOUBLE as the column's name
     * says), 1 labels, 2 ids, 3 column names, 4 administrators' labels, 5 field types ("Pick List", …),
     * 6 default values, 7 the pick list values of each column by its name; an empty vector when none is defined.
     */
    public Vector getUserDefinedFields(String tableName) throws Exception {
        Vector fields = new Vector();
        List<String> columns = getUDFTableColumns(tableName);
        DataObject udfDO = getUDFDO(tableName);
        List<Row> rows = new ArrayList<>();
        for (Iterator it = udfDO.getRows("ColumnAliases"); it.hasNext(); ) {
            rows.add((Row) it.next());
        }
        rows.sort((a, b) -> Integer.compare(columns.indexOf(String.valueOf(a.get("COLUMNNAME")).toUpperCase(Locale.ROOT)), columns.indexOf(String.valueOf(b.get("COLUMNNAME")).toUpperCase(Locale.ROOT))));
        if (rows.isEmpty()) {
            return fields;
        }
        for (int i = 0; i < 7; i++) {
            fields.add(new Vector());
        }
        HashMap<String, Vector> pickLists = new HashMap<>();
        for (Row row : rows) {
            String column = (String) row.get("COLUMNNAME");
            ((Vector) fields.get(0)).add(column.toUpperCase(Locale.ROOT).replaceAll("^UDF_([A-Z]+)\\d*$", "$1"));
            ((Vector) fields.get(1)).add(row.get("ALIASNAME"));
            ((Vector) fields.get(2)).add(row.get("COLUMNALIASESID"));
            ((Vector) fields.get(3)).add(column);
            ((Vector) fields.get(4)).add(row.get("ADMINLABEL"));
            ((Vector) fields.get(5)).add(row.get("FIELD_TYPE"));
            ((Vector) fields.get(6)).add(row.get("DEFAULT_VALUE"));
            if ("Pick List".equalsIgnoreCase((String) row.get("FIELD_TYPE"))) {
                pickLists.put(column, getPickListValues(tableName, column));
            }
        }
        fields.add(pickLists);
        return fields;
    }

    /**
     * The additional fields defined on a table by column name, each as a map: "alias" (its label), "field_type"
     * ("Date/Time", "Pick List", …), "column_name", "id", "default_value"; empty when none is defined.
     */
    public Map getUserDefinedFieldsAsMap(String tableName) throws Exception {
        Map fieldsByColumn = new LinkedHashMap();
        Vector fields = getUserDefinedFields(tableName);
        if (fields.isEmpty()) {
            return fieldsByColumn;
        }
        Vector columns = (Vector) fields.get(3);
        for (int i = 0; i < columns.size(); i++) {
            HashMap field = new HashMap();
            field.put("alias", ((Vector) fields.get(1)).get(i));
            field.put("field_type", ((Vector) fields.get(5)).get(i));
            field.put("column_name", columns.get(i));
            field.put("id", ((Vector) fields.get(2)).get(i));
            field.put("default_value", ((Vector) fields.get(6)).get(i));
            fieldsByColumn.put(columns.get(i), field);
        }
        return fieldsByColumn;
    }

    /** The group's sender name and reply address (QueueDefinition SENDERNAME, REPLYADDRESS) as one entry; null when it has neither. */
    public Vector getSenderDetails(Long groupId) throws Exception {
        Row group = DataAccess.get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL)).getFirstRow("QueueDefinition");
        if (group == null || (group.get("SENDERNAME") == null && group.get("REPLYADDRESS") == null)) {
            return null;
        }
        Hashtable sender = new Hashtable();
        sender.put("SENDERNAME", group.get("SENDERNAME") == null ? "" : group.get("SENDERNAME"));
        sender.put("REPLYADDRESS", group.get("REPLYADDRESS") == null ? "" : group.get("REPLYADDRESS"));
        Vector details = new Vector();
        details.add(sender);
        return details;
    }

    /** The text of an HTML value (a line break for br and a paragraph's end, entities read, tags dropped), as an SMS sends it. */
    public String getHTMLStrippedValue(String html) {
        if (html == null) {
            return null;
        }
        String text = html.replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n").replaceAll("(?s)<!--.*?-->", "").replaceAll("(?s)<[^>]*>", "");
        return org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(text).trim();
    }

    /** As getUserDefinedFields, with at position 8 the record's values of the fields (in the same order). */
    public Vector getUDFWithValues(String tableName, String recordId) throws Exception {
        Vector fields = getUserDefinedFields(tableName);
        if (!fields.isEmpty()) {
            Row record = getUDFRow(tableName, Long.valueOf(recordId));
            Vector values = new Vector();
            for (Object column : (Vector) fields.get(3)) {
                values.add(record == null ? null : record.get((String) column));
            }
            fields.add(values);
        }
        return fields;
    }

    /** The record's values of the fields, by their labels (dates in the signed-in user's format); none without a row. */
    public TreeMap getUDFColumValues(String tableName, Vector udfVector, Object recordId) throws Exception {
        TreeMap values = new TreeMap();
        Row record = getUDFRow(tableName, recordId);
        if (record == null || udfVector.isEmpty()) {
            return values;
        }
        Vector labels = (Vector) udfVector.get(1);
        Vector columns = (Vector) udfVector.get(3);
        for (int i = 0; i < columns.size(); i++) {
            Object value = record.get((String) columns.get(i));
            if (value != null && "DATE".equals(((Vector) udfVector.get(0)).get(i))) {
                value = getDateAsString(((Number) value).longValue(), "");
            }
            values.put(labels.get(i), value == null ? "" : value.toString());
        }
        return values;
    }

    /** Puts the record's values of the additional fields into the form (udfName1… by the column's place in the table). */
    /** As setUDFColumValues, for an asset's own fields. */
    public void setAssetUDFColumValues(String tableName, Vector udfVector, Long recordId, org.apache.struts.action.ActionForm form) throws Exception {
        setUDFColumValues(tableName, udfVector, recordId, form);
    }

    public void setUDFColumValues(String tableName, Vector udfVector, Long recordId, org.apache.struts.action.ActionForm form) throws Exception {
        Row record = getUDFRow(tableName, recordId);
        if (record == null || udfVector.isEmpty()) {
            return;
        }
        List<String> tableColumns = getUDFTableColumns(tableName);
        Vector columns = (Vector) udfVector.get(3);
        for (int i = 0; i < columns.size(); i++) {
            String name = (String) columns.get(i);
            Object value = record.get(name);
            if (value != null && "DATE".equals(((Vector) udfVector.get(0)).get(i))) {
                value = getDateAsString(((Number) value).longValue(), "");
            }
            try {
                form.getClass().getMethod("setUdfName" + tableColumns.indexOf(name.toUpperCase(Locale.ROOT)), String.class).invoke(form, value == null ? null : value.toString());
            } catch (NoSuchMethodException e) {
                LOGGER.log(Level.FINE, "No field for {0}", name);
            }
        }
    }

    /** Whether the value is one of the pick list's values of that field; fails with "Value … is not …" otherwise. */
    public String validateAdditionalPickListValue(String tableName, String columnName, String value, String label) throws Exception {
        for (Object allowed : getPickListValues(tableName, columnName)) {
            if (String.valueOf(allowed).equalsIgnoreCase(value)) {
                return (String) allowed;
            }
        }
        throw new ServiceDeskException("Value " + value + " is not one of the values of the field " + label);
    }

    /** Puts the form's values of the additional fields (udfName1… by the column's place in the table) into the record's row. */
    public DataObject insertUDFProps(org.apache.struts.action.ActionForm form, DataObject dataObject, Object recordId, Vector udfVector, String tableName, boolean isAdd) throws Exception {
        return putUDFProps(form, "getUdfName", dataObject, recordId, udfVector, tableName, isAdd);
    }

    /** As insertUDFProps, from the asset fields of a workstation's form (AssetudfName1…). */
    public DataObject insertAssetUDFProps(org.apache.struts.action.ActionForm form, DataObject dataObject, Object recordId, Vector udfVector, String tableName, boolean isAdd) throws Exception {
        return putUDFProps(form, "getAssetudfName", dataObject, recordId, udfVector, tableName, isAdd);
    }

    private DataObject putUDFProps(Object form, String getterPrefix, DataObject dataObject, Object recordId, Vector udfVector, String tableName, boolean isAdd) throws Exception {
        List<String> tableColumns = getUDFTableColumns(tableName);
        Row row = isAdd || !dataObject.containsTable(tableName) ? null : dataObject.getFirstRow(tableName);
        if (row == null && !isAdd) {
            row = getUDFRow(tableName, recordId);
            if (row != null) {
                dataObject.merge(DBUtilities.getInstance().getRows(tableName, new Criteria(Column.getColumn(tableName, tableColumns.get(0)), recordId, 0)));
                row = dataObject.getFirstRow(tableName);
            }
        }
        boolean isNew = row == null;
        if (isNew) {
            row = new Row(tableName);
            row.set(tableColumns.get(0), recordId);
        }
        Vector columns = (Vector) udfVector.get(3);
        for (Object column : columns) {
            String name = (String) column;
            java.lang.reflect.Method getter;
            try {
                getter = form.getClass().getMethod(getterPrefix + tableColumns.indexOf(name.toUpperCase(Locale.ROOT)));
            } catch (NoSuchMethodException e) {
                continue;
            }
            String text = (String) getter.invoke(form);
            Object value = null;
            if (text != null && !text.trim().isEmpty()) {
                String type = name.toUpperCase(Locale.ROOT);
                value = type.startsWith("UDF_LONG") ? (Object) Long.valueOf(text.trim())
                        : type.startsWith("UDF_DOUBLE") || type.startsWith("UDF_COST") ? (Object) Double.valueOf(text.trim())
                        : type.startsWith("UDF_DATE") ? (Object) getDateStringAsLong(getUserId(), text.trim(), getDateFormatForUser(getUserId())) : text;
            }
            row.set(name, value);
        }
        if (isNew) {
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
        return dataObject;
    }

    /** The pick list's values of a field, in their order. */
    private Vector getPickListValues(String tableName, String columnName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
        query.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
        query.setCriteria(new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, 0).and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, 0)).and(new Criteria(Column.getColumn("UDF_PickListValues", "IS_DELETED"), false, 0)));
        query.addSortColumn(new com.adventnet.ds.query.SortColumn("UDF_PickListValues", "VALUE_INDEX", true));
        Vector values = new Vector();
        for (Iterator it = DBUtilities.getInstance().getRows(query).getRows("UDF_PickListValues"); it.hasNext(); ) {
            values.add(((Row) it.next()).get("VALUE"));
        }
        return values;
    }

    /** The record's row of the fields table (whose first column is the record's id); null when it has none. */
    private Row getUDFRow(String tableName, Object recordId) throws Exception {
        return DBUtilities.getInstance().getTheFirstRow(tableName, new Criteria(Column.getColumn(tableName, getUDFTableColumns(tableName).get(0)), recordId, 0));
    }

    /** The columns of a fields table in their order, upper case: the record's id first, then the fields' columns. */
    private List<String> getUDFTableColumns(String tableName) throws Exception {
        List<String> columns = new ArrayList<>();
        java.sql.Connection connection = DBUtilities.getInstance().getConnection("udf");
        try (java.sql.Statement statement = connection.createStatement(); java.sql.ResultSet rs = statement.executeQuery("SELECT * FROM " + tableName + " WHERE 1 = 0")) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                columns.add(rs.getMetaData().getColumnName(i).toUpperCase(Locale.ROOT));
            }
        } finally {
            DBUtilities.getInstance().closeConnection(connection);
        }
        return columns;
    }

    // ---- recent items ----

    /** How many recent items a user keeps. */
    private static final int RECENT_ITEMS_KEPT = 10;

    /** Puts the record first among the user's recent items (RecentItems), dropping the oldest past ten; the item's DataObject. */
    public DataObject updateRecentItemsList(Object moduleId, String module, Long userId) throws Exception {
        Criteria ofUser = new Criteria(Column.getColumn("RecentItems", "USERID"), userId, 0);
        Criteria ofRecord = ofUser.and(new Criteria(Column.getColumn("RecentItems", "MODULE"), module, 0)).and(new Criteria(Column.getColumn("RecentItems", "MODULEID"), moduleId, 0));
        DataObject item = DataAccess.get("RecentItems", ofRecord);
        if (item.containsTable("RecentItems")) {
            Row row = item.getFirstRow("RecentItems");
            row.set("DATE", System.currentTimeMillis());
            item.updateRow(row);
            item = DataAccess.update(item);
        } else {
            Row row = new Row("RecentItems");
            row.set("USERID", userId);
            row.set("MODULE", module);
            row.set("MODULEID", moduleId);
            row.set("DATE", System.currentTimeMillis());
            item.addRow(row);
            item = DataAccess.add(item);
        }
        DataObject kept = DBUtilities.getInstance().getRows("RecentItems", ofUser, "DATE", false, -1);
        int count = 0;
        for (Iterator it = kept.getRows("RecentItems"); it.hasNext(); ) {
            Row row = (Row) it.next();
            if (++count > RECENT_ITEMS_KEPT) {
                DataAccess.delete(new Criteria(Column.getColumn("RecentItems", "ITEMID"), row.get("ITEMID"), 0));
            }
        }
        return item;
    }

    /** Puts the record first among the user's recent items; its link, title and image are read from the record when the list is shown. */
    public DataObject updateRecentItems2Call(Long moduleId, String module, Long userId, String url, String title, String image) throws Exception {
        return updateRecentItemsList(moduleId, module, userId);
    }

    /** Takes the module's records out of every user's recent items. */
    public void deleteRecentItems(String module, Long[] moduleIds) throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("RecentItems", "MODULE"), module, 0).and(new Criteria(Column.getColumn("RecentItems", "MODULEID"), moduleIds, QueryConstants.IN)));
    }

    // ---- list views' configurations (ViewConfiguration, ACColumnConfigurationList) ----

    /** The ids of the view of that name and of its personalized copies (PersonalizedViewMap). */
    public ArrayList getAllViewConfigurationIdsIncludingPersonalized(String viewName) throws Exception {
        return new ArrayList(getAllViewConfigurationMapIncludingPersonalized(viewName).keySet());
    }

    /** The view of that name and its personalized copies, by id with their names. */
    public static HashMap<Long, String> getAllViewConfigurationMapIncludingPersonalized(String viewName) throws Exception {
        HashMap<Long, String> views = new LinkedHashMap<>();
        Long viewId = getInstance().getIDFromParentTable("ViewConfiguration", "VIEWNAME", "VIEWNAME_NO", viewName);
        if (viewId != null) {
            views.put(viewId, viewName);
            Vector personalized = DBUtilities.getInstance().getResultVector("PersonalizedViewMap", new Criteria(Column.getColumn("PersonalizedViewMap", "ORIGVIEWNAME"), viewId, 0), "PERSVIEWNAME");
            if (!personalized.isEmpty()) {
                views.putAll(DBUtilities.getInstance().getKeyValueListAsHashtable("ViewConfiguration", new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME_NO"), personalized.toArray(), QueryConstants.IN), "VIEWNAME_NO", "VIEWNAME"));
            }
        }
        return views;
    }

    /** The ids of the column configurations of the view of that name and of its personalized copies. */
    public ArrayList getAllColumnConfigListIdsIncludingPersonalized(String viewName) throws Exception {
        ArrayList ids = new ArrayList();
        Long own = getColumnConfigListId(viewName);
        if (own != null) {
            ids.add(own);
        }
        ArrayList views = getAllViewConfigurationIdsIncludingPersonalized(viewName);
        if (!views.isEmpty()) {
            for (Object id : DBUtilities.getInstance().getResultVector("ACTableViewConfig", new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), views.toArray(), QueryConstants.IN), "COLUMNCONFIGLIST")) {
                if (id != null && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    public Long getColumnConfigListId(String name) throws Exception {
        return getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", name);
    }

    public String getColumnConfigListName(Long id) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("ACColumnConfigurationList", new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME_NO"), id, 0), "NAME");
    }

    /** The configuration models' tables by view: table, id column, name column, description column. */
    public HashMap getConfModelDetails() {
        HashMap details = new HashMap();
        details.put("service", new String[]{"ServiceDefinition", "SERVICEID", "NAME", "DESCRIPTION"});
        details.put("impact", new String[]{"ImpactDefinition", "IMPACTID", "NAME", "DESCRIPTION"});
        return details;
    }

    /** Whether list views show their total count (setting ShowCount of category ListView, on unless set off). */
    public boolean getShowCountConfigForListView() throws Exception {
        return !"false".equalsIgnoreCase(String.valueOf(getGlobalConfigParamValue("ListView", "ShowCount")));
    }

    /** Keeps the value for the rest of the request (its attribute of that key). */
    public void setToLocalCache(String key, Object value, HttpServletRequest request) {
        request.setAttribute(key, value);
    }

    // ---- users, sites and departments ----

    /** The users whom the technician's support groups hold: a query of their USERIDs. */
    public SelectQuery getAllAssociatedTechniciansQuery(Long userId, String purpose) throws Exception {
        SelectQuery groups = new SelectQueryImpl(Table.getTable("Queue_Technician"));
        groups.addSelectColumn(Column.getColumn("Queue_Technician", "QUEUEID"));
        groups.setCriteria(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userId, 0));
        SelectQuery query = new SelectQueryImpl(Table.getTable("Queue_Technician"));
        query.addSelectColumn(Column.getColumn("Queue_Technician", "TECHNICIANID", "USERID"));
        query.setCriteria(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), new com.adventnet.ds.query.DerivedColumn("QUEUEID", groups), QueryConstants.IN));
        return query;
    }

    /** The support groups' technicians (Queue_Technician rows). */
    public DataObject getQueueTechnicianCache() throws Exception {
        return DBUtilities.getInstance().getRows("Queue_Technician", null);
    }

    /** The technicians who may see every site (role SDSiteAdmin… here: the administrators), by id with their names. */
    public Hashtable getSDAllAccessTechnicians(Long siteId) throws Exception {
        Hashtable all = new Hashtable();
        for (Object o : getAllTechnician().entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            if (isUserContainsRole("SDAdmin", (Long) entry.getKey())) {
                all.put(entry.getKey(), entry.getValue());
            }
        }
        return all;
    }

    /** The departments that match the criteria (on DepartmentDefinition), by id with their names. */
    public HashMap getDeptSiteList(Criteria criteria) throws Exception {
        return new HashMap(DBUtilities.getInstance().getKeyValueListAsHashtable("DepartmentDefinition", criteria, "DEPTID", "DEPTNAME"));
    }

    /** Each site's departments: by site id, an array of {id, name}. */
    public org.json.JSONObject getSiteDeptModel() throws Exception {
        org.json.JSONObject model = new org.json.JSONObject();
        for (Iterator it = getDepartmentDO().getRows("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), false, 0)); it.hasNext(); ) {
            Row row = (Row) it.next();
            String site = String.valueOf(row.get("SITEID") == null ? 0L : row.get("SITEID"));
            if (!model.has(site)) {
                model.put(site, new org.json.JSONArray());
            }
            model.getJSONArray(site).put(new org.json.JSONObject().put("id", row.get("DEPTID")).put("name", row.get("DEPTNAME")));
        }
        return model;
    }

    /** The sites that refer to another site for the setting type (SiteReferringConfig), by id with the site they refer to. */
    public HashMap getPureReferedSites(Integer settingType) throws Exception {
        HashMap referring = new HashMap();
        for (Object siteId : getAllSite().keySet()) {
            Long referred = getReferedSiteID((Long) siteId, settingType);
            if (referred != null && !referred.equals(siteId)) {
                referring.put(siteId, referred);
            }
        }
        return referring;
    }

    /** The id of the organization (a vendor, a site) of that name; null when there is none. */
    public Long getOrganizationID(String name) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "NAME"), name, QueryConstants.EQUAL), "ORG_ID");
    }

    /** The organization (account) of the signed-in user's default site; the default site's otherwise. */
    public Long getAvailableOrganization() throws Exception {
        Long site = getUserSite(getUserId());
        return site != -1 ? site : getDefaultSiteId();
    }

    /** The query of a user with the tables of his person: AaaUser, SDUser, contact info, department and login. */
    public SelectQuery getQueryForSDUserPersonality() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        for (String table : new String[]{"AaaUser", "SDUser", "AaaUserContactInfo", "AaaContactInfo", "UserDepartment", "AaaLogin"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        return query;
    }

    /** The id of the user type of that name (SDUserType). */
    public Long getSDUserTypeID(String typeName) throws Exception {
        return getIDFromParentTable("SDUserType", "TYPE", "TYPEID", typeName);
    }

    /** The ids of the users whom the escalation (notify) list holds. */
    public Vector getNotifyUsers(Long escalationId) throws Exception {
        return DBUtilities.getInstance().getResultVector("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalationId, 0), "USERID");
    }

    /** The id of the service (AaaService) that the service desk's roles belong to. */
    public Long getAaaServiceID() throws Exception {
        return AuthUtil.getServiceId("System");
    }

    /** A new random password of letters and digits. */
    public String getUserRandomPassword() {
        String characters = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        java.security.SecureRandom random = new java.security.SecureRandom();
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            password.append(characters.charAt(random.nextInt(characters.length())));
        }
        return password.toString();
    }

    /** The password given to users imported from the directory: the setting DefaultPassword of ActiveDirectory, else a random one. */
    public String getUserExactPassword() throws Exception {
        Object password = getGlobalConfigParamValue("ActiveDirectory", "DefaultPassword");
        return password != null ? password.toString() : getUserRandomPassword();
    }

    /** The id of the user of that login name; null for none. */
    public Long getUserIdFromLoginName(String loginName) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0), "USER_ID");
    }

    /** Whether users may sign in with the password kept here (setting LocalAuthentication of category Authentication; on unless turned off). */
    public boolean isLocalAuthenticationEnabled() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("LocalAuthentication", "Authentication", "true"));
    }

    /** Whether the scheduled backups' password was changed from the one they came with (the backup notification sets it). */
    public static Boolean isBackupPwdChanged = Boolean.FALSE;

    /** The password that a new user imported without one gets (getUserExactPassword). */
    public String getUserPassword() throws Exception {
        return getUserExactPassword();
    }

    /** The users' additional fields (ColumnAliases of UserAdditionalFields): their API names, then their aliases, in the same order. */
    public Vector getUserCustomModuleFields() throws Exception {
        Vector<String> fields = new Vector<>();
        Vector<String> aliases = new Vector<>();
        for (Iterator<?> rows = getUDFDO("UserAdditionalFields").getRows("ColumnAliases"); rows.hasNext();) {
            Row row = (Row) rows.next();
            fields.add((String) row.get("API_NAME"));
            aliases.add((String) row.get("ALIASNAME"));
        }
        return new Vector<>(Arrays.asList(fields, aliases));
    }

    /** The format of the directory's date fields (setting DateFormat of ActiveDirectory, default dd/MM/yyyy). */
    public String getADFieldDateFormat() throws Exception {
        Object format = getGlobalConfigParamValue("ActiveDirectory", "DateFormat");
        return format != null ? format.toString() : "dd/MM/yyyy";
    }

    /** What requesters see of their details (setting RequesterDetail of RequesterFeatures: ShowTab, ShowAndEdit, …). */
    public String getReqDetailOption() throws Exception {
        return (String) getGlobalConfigParamValue("RequesterFeatures", "RequesterDetail");
    }

    /** Whether the text is one e-mail address (UserAPIUtil.isValidEmail: one @, a dot after it). */
    public boolean validateEmailID(String emailId) throws Exception {
        return com.calvodex.sdpod.v3api.utils.UserAPIUtil.getInstance().isValidEmail(emailId);
    }

    /** How the site keeps the configuration's settings (SiteConfigSettings' SETTINGDETAIL: refer, copy, …); null when it has no row. */
    public String getSiteConfigSetting(Long siteId, int configId) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("SiteConfigSettings", new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configId, QueryConstants.EQUAL)), "SETTINGDETAIL");
    }

    /** Whether an imported user is matched by e-mail address (setting EmailIDBased of UserImport). */
    public boolean isEmailIDBasedUserImportEnabled() throws Exception {
        return getGlobalConfigParamValueAsBooleanLiteral("UserImport", "EmailIDBased");
    }

    /** Whether a new user gets his login by mail: the notification type EMail_Requester_On_Login_Info is on and the user has an address and a login. */
    public boolean isLoginNotificationEnabled(Long userId) throws Exception {
        return com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info") && getUserEMailID(userId) != null && getLoginNameFor(userId) != null;
    }

    /** Mails a new user his login name and password (userMap: email, userName, userPwd, fullName). */
    public void sendMail(HashMap userMap, DataObject userDO) throws Exception {
        String content = "Dear " + userMap.get("fullName") + ",<br><br>Your login to the service desk:<br>Login name: " + userMap.get("userName") + "<br>Password: " + userMap.get("userPwd");
        com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().sendMailNotification((String) userMap.get("email"), "Your service desk login", content);
    }

    /** Whether the default help desk (portal) has an outgoing mail server. */
    public boolean isDefaultHelpDeskOutgoingMailConfigured() throws Exception {
        Long current = com.calvodex.mdh.MDHThreadLocal.getHelpdesk();
        try {
            com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(null);
            return isOutgoingMailConfigured();
        } finally {
            com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(current);
        }
    }

    /** Whether the asset notification of that name is on (its notification type). */
    public boolean getAssetNotification(String name) throws Exception {
        return com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().isNotificationEnabled(name);
    }

    /** Records that the notification was sent for the purchase order (Notify_PO). */
    public void populateNotifyPO(Long notificationId, Long purchaseOrderId, boolean isApproval) throws ServiceDeskException {
        try {
            DataObject notify = new com.adventnet.persistence.WritableDataObject();
            Row row = new Row("Notify_PO");
            row.set("NOTIFICATIONID", notificationId);
            row.set("PURCHASEORDERID", purchaseOrderId);
            row.set("ISAPPROVAL", isApproval);
            notify.addRow(row);
            DataAccess.add(notify);
        } catch (Exception e) {
            throw new ServiceDeskException("The notification could not be recorded for the purchase order " + purchaseOrderId, e);
        }
    }

    /** Records that the notification was sent for the contract (Notify_Contract). */
    public void populateNotifyMC(Long notificationId, Long contractId) throws Exception {
        populateNotifyMCForVector(new Vector(java.util.Collections.singletonList(notificationId)), contractId);
    }

    /** Records that each of the notifications was sent for the contract (Notify_Contract). */
    public void populateNotifyMCForVector(Vector notificationIds, Long contractId) throws Exception {
        if (notificationIds == null) {
            return;
        }
        DataObject notify = new com.adventnet.persistence.WritableDataObject();
        for (Object notificationId : notificationIds) {
            Row row = new Row("Notify_Contract");
            row.set("NOTIFICATIONID", notificationId);
            row.set("CONTRACTID", contractId);
            notify.addRow(row);
        }
        DataAccess.add(notify);
    }

    /** Refreshes the list views' columns of an additional-fields table: each field's label as its column's display name. */
    public void updateACTableColumns(String tableName) throws Exception {
        for (Iterator it = getUDFDO(tableName).getRows("ColumnAliases"); it.hasNext(); ) {
            Row field = (Row) it.next();
            com.adventnet.ds.query.UpdateQuery update = new com.adventnet.ds.query.UpdateQueryImpl("ACColumnConfiguration");
            update.setCriteria(new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), tableName + "." + field.get("COLUMNNAME"), 0));
            update.setUpdateColumn("DISPLAYNAME", field.get("ALIASNAME"));
            DataAccess.update(update);
        }
    }

    /**
     * The text with its inline images moved from the temporary folder (inlineimages/temp under the base path) to the
     * record's (inlineimages/&lt;module&gt;/&lt;id&gt;), their addresses in the text changed to match.
     */
    public String updateImageURLInData(String data, Long recordId, String[] images, String module, String subFolder, String basePath) throws Exception {
        if (data == null || images == null) {
            return data;
        }
        String target = "inlineimages/" + module + "/" + recordId + (subFolder == null ? "" : "/" + subFolder);
        for (String image : images) {
            String name = new File(image).getName();
            File temp = new File(basePath, "inlineimages/temp/" + name);
            if (temp.isFile() && data.contains(name)) {
                File moved = new File(basePath, target + "/" + name);
                moved.getParentFile().mkdirs();
                java.nio.file.Files.move(temp.toPath(), moved.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                data = data.replace("inlineimages/temp/" + name, target + "/" + name);
            }
        }
        return data;
    }

    /** The tab (CMDB, Admin, Asset …) each user's pages were last opened under, by user id. */
    public static Map<Long, String> userTabMap = new ConcurrentHashMap<>();

    /** The tab the signed-in user's pages were last opened under; null when none. */
    public String getUserTabMapValue() {
        Long userId = getLoggedInUserID(null);
        return userId == null ? null : userTabMap.get(userId);
    }

    /** The ids of the sites the technician is mapped to. */
    public List getTechSiteIDs(Long userId) throws Exception {
        return getAssociatedSites(userId);
    }

    /** Which requests the user sees as a manager (UserManager's MANAGERROLE); null when the user is none. */
    public Integer getManagerRoleFor(Long userId) throws Exception {
        return (Integer) DBUtilities.getInstance().getResultObject("UserManager", new Criteria(Column.getColumn("UserManager", "USERID"), userId, 0), "MANAGERROLE");
    }

    /** The port the server listens at (setting sdp.port, as the start reads it). */
    public Integer getPort() {
        return Integer.getInteger("sdp.port", 8080);
    }

    /**
     * The settings that a site administrator may configure for his sites: 1 operational hours, 2 holidays,
     * 3 departments, 4 support groups, 5 business rules, 6 SLAs (those of the setup wizard's steps that site
     * administrators are permitted).
     */
    public HashSet getSiteAdminPermittedSettings() {
        return new HashSet(Arrays.asList(1, 2, 3, 4, 5, 6));
    }

    /** Whether the telephony (CTI) integration is on: no telephony server is reached from this program. */
    public boolean isCTIEnabled() {
        return false;
    }

    /** Whether users imported from the directory get random passwords: no default password (getUserExactPassword) is set. */
    public boolean isRandomPasswordEnabled() throws Exception {
        return getGlobalConfigParamValue("ActiveDirectory", "DefaultPassword") == null;
    }

    /** The signed-in user's preference of the key (as getUserPreference of his account). */
    public String getUserPreference(HttpServletRequest request, String key) throws Exception {
        Long accountId = getAccountId();
        return accountId == null ? null : getUserPreference(accountId, key);
    }

    /** Sets the signed-in user's preference of the key; a null value keeps it empty. */
    public void setUserPreference(HttpServletRequest request, String key, Object value) throws Exception {
        setUserPreference(getLoggedInUserID(request), key, value == null ? null : value.toString());
    }

    /** The id of the change manager's role (AaaRole SDCM), null when there is none. */
    public Long getSDCMRoleID() throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), "SDCM", 0), "ROLE_ID");
    }

    // ---- pick lists (the select boxes' choices, Select2Servlet) ----

    /** The fields of a user that a pick list's search term may be matched on (the keys of getAllUserToSelect's users). */
    public List<String> getUserSearchOptions() {
        return Arrays.asList("name", "email", "employeeId");
    }

    /**
     * The users to choose from, by name, as {id, name, email, employeeId, deptName}: those of the ids when given, of the
     * site and department when given, whose search options (all of getUserSearchOptions for none) hold the search term;
     * with restrictAccess, a signed-in user kept to sites for the permission siteFilterBehaviour (e.g. Asset) sees only
     * the users of those sites. excludeTech leaves the technicians out, the signed-in one too unless addLoggedInTech.
     * Page pagesToSkip (from 0) of perPage users; all of them for perPage 0. The parent entity (an approval's request or
     * change) names a module that the tree lacks, so its approvers are the users of the same rules.
     */
    public org.json.JSONArray getAllUserToSelect(String[] ids, String searchTerm, int perPage, int pagesToSkip, Long siteId, Long deptId, boolean restrictAccess, String siteFilterBehaviour, List<String> searchOptions, boolean excludeTech, String entityName, String parentEntityName, Long parentEntityId, boolean addLoggedInTech) throws Exception {
        Long loggedInUser = getUserId();
        Vector<Long> allowedSites = restrictAccess && isRestrictedAccess(siteFilterBehaviour, loggedInUser) ? getAssociatedSites(loggedInUser) : null;
        List<String> options = searchOptions == null || searchOptions.isEmpty() ? getUserSearchOptions() : searchOptions;
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.addSelectColumn(Column.getColumn("SDUser", "*"));
        if (ids != null) {
            List<Long> userIds = new ArrayList<>();
            for (String id : ids) {
                userIds.add(Long.valueOf(id.trim()));
            }
            query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIds.toArray(), QueryConstants.IN));
        }
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        org.json.JSONArray users = new org.json.JSONArray();
        int toSkip = Math.max(pagesToSkip, 0) * perPage;
        Iterator<?> rows = DBUtilities.getInstance().getRows(query).getRows("SDUser");
        while (rows.hasNext() && (perPage <= 0 || users.length() < perPage)) {
            Long id = (Long) ((Row) rows.next()).get("USERID");
            if (excludeTech && isTechnicianCheck(id) && !(addLoggedInTech && id.equals(loggedInUser))) {
                continue;
            }
            Vector<Long> sites = getAssociatedSites(id);
            Long dept = getUserDeptID(id);
            if ((siteId != null && !sites.contains(siteId)) || (allowedSites != null && java.util.Collections.disjoint(sites, allowedSites)) || (deptId != null && !deptId.equals(dept))) {
                continue;
            }
            DataObject user = getUserFromLRUCache(id);
            org.json.JSONObject userJson = new org.json.JSONObject().put("id", id).put("name", user.getFirstValue("AaaUser", "FIRST_NAME"))
                    .put("email", user.getFirstValue("AaaContactInfo", "EMAILID")).put("employeeId", user.getFirstValue("SDUser", "EMPLOYEEID")).put("deptName", getDepartmentName(dept));
            boolean matches = searchTerm == null;
            for (String option : options) {
                matches = matches || String.valueOf(userJson.opt(option)).toLowerCase().contains(searchTerm.toLowerCase());
            }
            if (matches && toSkip-- <= 0) {
                users.put(userJson);
            }
        }
        return users;
    }

    /**
     * The rows of the table (its id and name columns) to choose from, by id with their names, by name: those of the sites
     * (all for none) and of the criteria, the deleted ones left out when only active ones are asked for; page
     * pagesToSkip (from 0) of at most count of those whose name holds the search text, with the selected ones (ids
     * separated by commas).
     */
    private LinkedHashMap<Long, String> getNamesToSelect(String table, String idColumn, String nameColumn, Object[] siteIds, Criteria criteria, Integer count, String searchText, String selectedIds, boolean activeOnly, int pagesToSkip) throws Exception {
        if (activeOnly) {
            Criteria active = new Criteria(Column.getColumn(table, "ISDELETED"), false, 0);
            criteria = criteria == null ? active : criteria.and(active);
        }
        if (siteIds != null && siteIds.length > 0) {
            Criteria ofSites = new Criteria(Column.getColumn(table, "SITEID"), siteIds, QueryConstants.IN);
            criteria = criteria == null ? ofSites : criteria.and(ofSites);
        }
        List<String> selected = selectedIds == null ? java.util.Collections.emptyList() : Arrays.asList(selectedIds.split(","));
        int toSkip = count == null ? 0 : Math.max(pagesToSkip, 0) * count;
        LinkedHashMap<Long, String> names = new LinkedHashMap<>();
        int listed = 0;
        Iterator<?> rows = DBUtilities.getInstance().getRows(table, criteria, nameColumn, true, -1).getRows(table);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long id = (Long) row.get(idColumn);
            String name = (String) row.get(nameColumn);
            if (selected.contains(String.valueOf(id))) {
                names.put(id, name);
            } else if ((searchText == null || name.toLowerCase().contains(searchText.toLowerCase())) && toSkip-- <= 0 && (count == null || listed < count)) {
                names.put(id, name);
                listed++;
            }
        }
        return names;
    }

    /** The departments of the sites (all for none) to choose from, by id with their names (see getNamesToSelect). */
    public Map<Long, String> getAllDepartmentsToSelect(Object[] siteIds, Integer count, String searchText, String selectedIds, boolean activeOnly, int pagesToSkip) throws Exception {
        return getNamesToSelect("DepartmentDefinition", "DEPTID", "DEPTNAME", siteIds, null, count, searchText, selectedIds, activeOnly, pagesToSkip);
    }

    /** The support groups of the sites (all for none) to choose from, by id with their names (see getNamesToSelect). */
    public Map<Long, String> getAllSupportGroupsToSelect(Object[] siteIds, int count, String searchText, String selectedIds, boolean activeOnly) throws Exception {
        return getNamesToSelect("QueueDefinition", "QUEUEID", "QUEUENAME", siteIds, null, count, searchText, selectedIds, activeOnly, 0);
    }

    /** The support groups of the site (of all sites for one below 1) to choose from, by id with their names. */
    public Map<Long, String> getAllSupportGroupsToSelect(long siteId, int count, String searchText, String selectedIds, boolean activeOnly) throws Exception {
        return getAllSupportGroupsToSelect(siteId > 0 ? new Object[]{siteId} : null, count, searchText, selectedIds, activeOnly);
    }

    /** The standing support groups of the site: of all sites for none or 0, of the signed-in user's sites for one below 0. */
    public Map<Long, String> getAllSupportGroupsToSelect(Long siteId, int count, String searchText) throws Exception {
        Object[] siteIds = siteId == null || siteId == 0 ? null : siteId < 0 ? getAssociatedSites(getUserId()).toArray() : new Object[]{siteId};
        return getAllSupportGroupsToSelect(siteIds, count, searchText, null, true);
    }

    /** The standing support groups that the signed-in user is a member of, to choose from, by id with their names. */
    public Map<Long, String> getAllUserSupportGroups(Integer count, String searchText, String selectedIds) throws Exception {
        Vector groups = DBUtilities.getInstance().getResultVector("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), getUserId(), 0), "QUEUEID");
        return groups.isEmpty() ? new LinkedHashMap<>() : getNamesToSelect("QueueDefinition", "QUEUEID", "QUEUENAME", null, new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groups.toArray(), QueryConstants.IN), count, searchText, selectedIds, true, 0);
    }

    /** The groups as {id, name} by their ids. */
    private LinkedHashMap<Object, Map<String, Object>> getGroupDetails(Map<Long, String> groups) {
        LinkedHashMap<Object, Map<String, Object>> details = new LinkedHashMap<>();
        for (Map.Entry<Long, String> group : groups.entrySet()) {
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("id", group.getKey());
            detail.put("name", group.getValue());
            details.put(group.getKey(), detail);
        }
        return details;
    }

    /** The standing support groups whose names differ (the first of each name), by name, as {id, name}. */
    public Map<Object, Map<String, Object>> getAllUniqueSupportGroupsToSelect() throws Exception {
        Map<Long, String> unique = new LinkedHashMap<>();
        for (Map.Entry<Long, String> group : getAllSupportGroupsToSelect((Object[]) null, Integer.MAX_VALUE, null, null, true).entrySet()) {
            if (!unique.containsValue(group.getValue())) {
                unique.put(group.getKey(), group.getValue());
            }
        }
        return getGroupDetails(unique);
    }

    /** The standing support groups that the user is a member of, by id, as {id, name}. */
    public Map<Object, Map<String, Object>> getUserAssociatedGroups(Long userId) throws Exception {
        Vector groups = DBUtilities.getInstance().getResultVector("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userId, 0), "QUEUEID");
        return groups.isEmpty() ? new LinkedHashMap<>() : getGroupDetails(getNamesToSelect("QueueDefinition", "QUEUEID", "QUEUENAME", null, new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groups.toArray(), QueryConstants.IN), null, null, null, true, 0));
    }

    /**
     * The support groups to choose from: those of the selected sites (ids separated by commas) within the sites they are
     * kept to (restrictSiteIds; all sites for neither), at most count whose name holds the search text, with the
     * selected ones. By id, with their names (namesOnly) else as {id, name}; with getAllGroups (the whole list for a
     * select box), with their names. The criteria names nothing that the tree's callers say: it is not read. A site
     * "null" (replaceReferredSiteIds' for a site that refers to the default groups) stands for those without a site.
     */
    public LinkedHashMap getAllGroupsToSelect(Integer count, String searchText, String selectedIds, String restrictSiteIds, String selectedSiteIds, boolean namesOnly, String criteria, Boolean getAllGroups) throws Exception {
        List<String> sites = selectedSiteIds == null || selectedSiteIds.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(selectedSiteIds.split(",")));
        if (restrictSiteIds != null && !restrictSiteIds.isEmpty()) {
            List<String> restricted = Arrays.asList(restrictSiteIds.split(","));
            if (sites.isEmpty()) {
                sites.addAll(restricted);
            } else {
                sites.retainAll(restricted);
                if (sites.isEmpty()) {
                    return new LinkedHashMap();
                }
            }
        }
        List<Long> siteIds = new ArrayList<>();
        for (String site : sites) {
            siteIds.add("null".equals(site.trim()) ? null : Long.valueOf(site.trim()));
        }
        Map<Long, String> groups = getAllSupportGroupsToSelect(siteIds.toArray(), count, searchText, selectedIds, true);
        return namesOnly || Boolean.TRUE.equals(getAllGroups) ? new LinkedHashMap(groups) : getGroupDetails(groups);
    }

    public LinkedHashMap getAllGroupsToSelect(Integer count, String searchText, String selectedIds, String restrictSiteIds, String selectedSiteIds, boolean namesOnly, String criteria) throws Exception {
        return getAllGroupsToSelect(count, searchText, selectedIds, restrictSiteIds, selectedSiteIds, namesOnly, criteria, false);
    }

    /** The site ids (separated by commas) each replaced by the site whose support groups it uses (its setting 4, groups; "null": the default groups, those without a site). */
    public String replaceReferredSiteIds(String siteIds) throws Exception {
        StringBuilder referred = new StringBuilder();
        for (String site : siteIds.split(",")) {
            String id = site.trim();
            if (!id.isEmpty()) {
                referred.append(referred.length() > 0 ? "," : "").append(id.matches("\\d+") ? String.valueOf(com.adventnet.servicedesk.setup.util.AdminOperationalUtil.getInstance().getReferedSiteID(Long.valueOf(id), 4)) : id);
            }
        }
        return referred.toString();
    }

    /** The technicians by name: by id, as {id, name, email}. */
    public Map<Long, Map<String, Object>> getAllTechBasicDetails() throws Exception {
        List<Map<String, Object>> sorted = new ArrayList<>();
        Iterator<Row> rows = getAllTechnicianIterator();
        while (rows.hasNext()) {
            Row row = rows.next();
            Map<String, Object> technician = new LinkedHashMap<>();
            technician.put("id", row.get("USER_ID"));
            technician.put("name", row.get("FIRST_NAME"));
            technician.put("email", getUserEMailID((Long) row.get("USER_ID")));
            sorted.add(technician);
        }
        sorted.sort((a, b) -> String.valueOf(a.get("name")).compareToIgnoreCase(String.valueOf(b.get("name"))));
        Map<Long, Map<String, Object>> byName = new LinkedHashMap<>();
        for (Map<String, Object> technician : sorted) {
            byName.put((Long) technician.get("id"), technician);
        }
        return byName;
    }

    /** The technicians who have a login (an AaaLogin row), as getAllTechBasicDetails gives them. */
    public Map<Long, Map<String, Object>> getLoginExistsTechnicians() throws Exception {
        Map<Long, Map<String, Object>> technicians = getAllTechBasicDetails();
        technicians.keySet().removeIf(userId -> {
            try {
                return getLoginNameFor(userId) == null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return technicians;
    }

    /** At most count requesters (users who are no technicians) whose name holds the search text, by id with their names, by name. */
    public Map<Long, String> getAllRequestersToSelect(int count, String searchText) throws Exception {
        Map<Long, String> requesters = new LinkedHashMap<>();
        org.json.JSONArray users = getAllUserToSelect(null, searchText, 0, 0, null, null, false, null, Arrays.asList("name"), true, null, null, null, false);
        for (int i = 0; i < users.length() && requesters.size() < count; i++) {
            requesters.put(users.getJSONObject(i).getLong("id"), users.getJSONObject(i).optString("name", null));
        }
        return requesters;
    }

    /** The users mapped to the site, by id with their names; all of them for none (null, or below 1). */
    public Hashtable getAllUser(Long siteId) throws Exception {
        Hashtable users = getAllUser();
        if (siteId == null || siteId < 1) {
            return users;
        }
        Hashtable ofSite = new Hashtable();
        for (Object userId : users.keySet()) {
            if (getAssociatedSites((Long) userId).contains(siteId)) {
                ofSite.put(userId, users.get(userId));
            }
        }
        return ofSite;
    }

    /** The departments of the site that stand, by id with their names. */
    public Hashtable getOrgDepartments(Long siteId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), false, 0).and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 0));
        return DBUtilities.getInstance().getKeyValueListAsHashtable("DepartmentDefinition", criteria, "DEPTID", "DEPTNAME");
    }

    /**
     * The technicians of every listed site, by id with their names (getTechniciansForSite; a null or 0 site: the
     * technicians of none). The flag, false in the one call, asks for nothing that a file tells.
     */
    public Map getTechniciansForSites(Vector siteIds, boolean flag) throws Exception {
        Map technicians = new TreeMap();
        if (siteIds != null) {
            for (Object siteId : siteIds) {
                technicians.putAll(getTechniciansForSite(siteId == null || "0".equals(siteId.toString()) ? null : Long.valueOf(siteId.toString())));
            }
        }
        return technicians;
    }

    /** The requesters (users who are no technicians) mapped to any of the sites, by id with their names. */
    public Map getRequestersForSites(Object[] siteIds) throws Exception {
        Hashtable technicians = getAllTechnician();
        List sites = Arrays.asList(siteIds);
        Map requesters = new TreeMap();
        Hashtable users = getAllUser();
        for (Object userId : users.keySet()) {
            if (!technicians.containsKey(userId) && !java.util.Collections.disjoint(getAssociatedSites((Long) userId), sites)) {
                requesters.put(userId, users.get(userId));
            }
        }
        return requesters;
    }

    /** Puts the list's values as choices (id and name: the value) on the request under the name. */
    public static void getAsArrayList(List values, HttpServletRequest request, String name) {
        ArrayList list = new ArrayList();
        for (Object value : values) {
            CommonListForm choice = new CommonListForm();
            choice.setId(String.valueOf(value));
            choice.setName(String.valueOf(value));
            list.add(choice);
        }
        request.setAttribute(name, list);
    }

    /**
     * The table's additional fields for the business rules' criteria: as getUserDefinedFields, with at position 8
     * each field's choice in the rules' criteria list, where the additional fields follow the 19 fixed ones (20 on).
     */
    public Vector getUserDefinedFields4BR(String tableName) throws Exception {
        Vector fields = getUserDefinedFields(tableName);
        if (!fields.isEmpty()) {
            Vector choices = new Vector();
            for (int i = 0; i < ((Vector) fields.get(1)).size(); i++) {
                choices.add(String.valueOf(20 + i));
            }
            fields.add(choices);
        }
        return fields;
    }

    /** The requester (RequesterID) and the user he asked for (OnBehalfOfUserID, WorkOrder.OBOID) of the request; those it has. */
    public org.json.JSONObject getWorkOrderUserIDs(Long workOrderId) throws Exception {
        Row row = DBUtilities.getInstance().getTheFirstRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, 0));
        org.json.JSONObject ids = new org.json.JSONObject();
        if (row != null) {
            ids.put("RequesterID", row.get("REQUESTERID"));
            ids.put("OnBehalfOfUserID", row.get("OBOID"));
        }
        return ids;
    }

    /** Whether the signed-in user sees the site in the module: any site when not kept to sites for it, else the mapped ones. */
    public boolean isUserPermittedForSite(String siteId, String module) throws Exception {
        return !isRestrictedAccess(module) || getAllUserSites(getUserId(), module).contains(Long.valueOf(siteId));
    }

    /**
     * The users (AaaUser with SDUser) whose name, or one of the searchOptions ("email": the contact's EMAILID),
     * contains the search term; with the criteria given, among the users given, those with a login only when
     * asked; sorted by the column given (AaaUser's, FIRST_NAME by default); count rows from startIndex when
     * count is above 0.
     */
    public SelectQuery getUsersQuery(String searchTerm, int startIndex, int count, Criteria criteria, Object[] userIds, boolean descending,
            String sortColumn, List<String> searchOptions, boolean loginUsersOnly) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), null, 1);
        if (searchTerm != null && !searchTerm.isEmpty()) {
            Criteria search = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "*" + searchTerm + "*", 2, false);
            if (searchOptions != null && searchOptions.contains("email")) {
                query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
                search = search.or(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "*" + searchTerm + "*", 2, false));
            }
            crit = crit.and(search);
        }
        if (criteria != null) {
            crit = crit.and(criteria);
        }
        if (userIds != null) {
            crit = crit.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIds, 8));
        }
        if (loginUsersOnly) {
            query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        }
        query.setCriteria(crit);
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("AaaUser", sortColumn == null ? "FIRST_NAME" : sortColumn), !descending));
        if (count > 0) {
            query.setRange(new com.adventnet.ds.query.Range(startIndex, count));
        }
        return query;
    }

    /**
     * The roles that can't be deleted or edited on the roles' page: those the program grants its own access by name
     * (AuthUtil.isUserPermitted checks for the administrators, the site administrator and the requester).
     */
    public static Vector getMandatoryRoles() {
        return new Vector(Arrays.asList("SDAdmin", "SDOrgAdmin", "SDSiteAdmin", "SDGuest"));
    }

    /** The SDAuthorizedRole rows (the accounts) that hold the role. */
    public DataObject getUsersforRoleDO(Long roleId) throws Exception {
        return DataAccess.get("SDAuthorizedRole", new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"), roleId, 0));
    }

    /** The technicians of the ids (comma separated), by id with their names; an id of no technician is left out. */
    public Hashtable getTechnicians(String technicianIds) throws Exception {
        Hashtable all = getAllTechnician();
        Hashtable technicians = new Hashtable();
        for (String id : technicianIds.split(",")) {
            Long technicianId = Long.valueOf(id.trim());
            if (all.containsKey(technicianId)) {
                technicians.put(technicianId, all.get(technicianId));
            }
        }
        return technicians;
    }

    /** The regions (RegionDefinition), by id with their names. */
    public Hashtable getOrgRegion() throws Exception {
        return DBUtilities.getInstance().getKeyValueListAsHashtable("RegionDefinition", null, "REGIONID", "REGIONNAME");
    }

    /** The time zones (TimeZoneDefinition), by id with the names they are shown by. */
    public HashMap getAllTimeZones() throws Exception {
        HashMap zones = new HashMap();
        for (Object row : ResourcesUtil.getInstance().getTimeZoneDefinitions().values()) {
            zones.put(((Row) row).get("TIMEZONEID"), ((Row) row).get("DISPLAYNAME"));
        }
        return zones;
    }

    /** The value kept for the request under the key (setToLocalCache); null for none. */
    public Object getFromLocalCache(String key, HttpServletRequest request) {
        return request.getAttribute(key);
    }

    // ---- the request knot (WorkOrderUpdateAPIUtil, WOTemplateUtil, AIUtil, ReleaseAuthUtil, SDArchive*) ----

    /** The licence module of the releases. */
    public static final String RELEASE_MODULE = HeaderUtil.RELEASE_MODULE;

    /** The CMDB belongs to the licence's CMDB module. */
    public boolean isCMDBEnabled() {
        return isCMDBEnabled(null);
    }

    /** Whether a request asks for its requester's sign-off before it closes (the MSP/SCP editions' setting). */
    public boolean isSignoffEnabled() throws Exception {
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("SignoffEnabled", "Requests"));
    }

    /** Page scripts belong to the licence's PageScript module. */
    public boolean isPageScriptEnabled() {
        return isModuleEnabled("PageScript");
    }

    /** The sorted map's entries as choices, in the map's order. */
    public static ArrayList getAsArrayListTM(TreeMap map) {
        return getAsArrayList(map);
    }

    /** Sets the status a request takes while its timer stops for approval (setStopTimerStatus), by its id. */
    public void setStopTimerStatus(Long statusId) throws Exception {
        setStopTimerStatus(statusId == null ? (String) null : statusId.toString());
    }

    /** The technicians, by id with their names, in id order. */
    public TreeMap getAllTechnicianAsTree() throws Exception {
        return new TreeMap(getAllTechnician());
    }

    /** The name of the user of the API request. */
    public String getUserNameFromAPIContext() throws Exception {
        return getUserName(getUserIdFromAPIContext());
    }

    /** The names of the user's roles. */
    public List getRolesForUser(Long userId) throws Exception {
        return getRolesOfUser(userId);
    }

    /** The names of the user's roles as the API hands them to the client, in a list of its own that the caller may add to. */
    public List<String> getUserRolesForApi(Long userId) throws Exception {
        return new ArrayList<>(getRolesOfUser(userId));
    }

    /** The header's modules: id, the licence module that holds it (none: always), the role that shows it, and its page. */
    private static final String[][] HEADER_MODULES = {
        {"home", null, null, "/ui/home"},
        {"requests", "Requests", "ViewRequests", "/ui/requests"},
        {"problems", "ProblemModule", "ViewProblems", "/ui/problems"},
        {"changes", "ChangeModule", "ViewChanges", "/ui/changes"},
        {"releases", RELEASE_MODULE, "ViewReleases", "/ui/releases"},
        {"solutions", HeaderUtil.SOLUTION_MODULE, "ViewSolutions", "/ui/solutions"},
        {"assets", "Assets", "ViewInventoryWS", "/ui/assets"},
        {"cmdb", "CMDBModule", "EnableCMDB", "/ui/cmdb"},
        {"purchase", "Purchase", "ViewPurchaseOrder", "/ui/purchase"},
        {"contracts", "Contracts", "ViewContract", "/ui/contracts"},
    };

    /**
     * The modules of the header that the signed-in user may open (id, i18n_key "sdp.header.<id>", url): those the
     * licence holds and the user's roles show; a remote site's server (isRemote) serves only its home and assets.
     */
    public org.json.JSONArray getModulesJson(HttpServletRequest request, boolean isRemote) throws Exception {
        org.json.JSONArray modules = new org.json.JSONArray();
        for (String[] module : HEADER_MODULES) {
            if (isRemote && !"home".equals(module[0]) && !"assets".equals(module[0])) {
                continue;
            }
            if ((module[1] == null || isModuleEnabled(module[1])) && (module[2] == null || isUserContainsRole(module[2]))) {
                modules.put(new org.json.JSONObject().put("id", module[0]).put("i18n_key", "sdp.header." + module[0]).put("url", module[3]));
            }
        }
        return modules;
    }

    /** The home page's views (sub_modules: id and url) that a technician may land on. */
    public org.json.JSONObject getSubModuleDetails() throws Exception {
        org.json.JSONArray subModules = new org.json.JSONArray();
        for (String view : new String[]{"my_view", "calendar", "schedular"}) {
            subModules.put(new org.json.JSONObject().put("id", view).put("url", "/ui/home?view_type=" + view));
        }
        return new org.json.JSONObject().put("sub_modules", subModules);
    }

    /** The keys handed to users for the pages that ask for one (as a requester's search of users does): by user and page. */
    private final Map<String, java.util.Set<Double>> authorizationKeys = new ConcurrentHashMap<>();

    /** Whether the signed-in user was handed that key for the page; with remove, the key serves this once only. */
    public boolean checkAuthorizationKey(Double key, String page, boolean remove) throws Exception {
        java.util.Set<Double> keys = authorizationKeys.get(getUserId() + "/" + page);
        return keys != null && (remove ? keys.remove(key) : keys.contains(key));
    }

    /**
     * Runs the template's task (TaskEngine_Task) on the schedule of that name (its Schedule row and times) with a new,
     * enabled task input, in the task engine's pool of that name.
     */
    public static void scheduleTask(String scheduleName, String templateName, String poolName) throws Exception {
        DataObject taskInput = PersistenceImpl.getInstance().constructDataObject();
        Row input = new Row("Task_Input");
        input.set("SCHEDULE_ID", com.adventnet.taskengine.util.PersistenceUtil.getIDByNameForSchedule(scheduleName));
        input.set("TASK_ID", DBUtilities.getInstance().getResultObject("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), templateName, 0), "TASK_ID"));
        input.set("ADMIN_STATUS", 3);
        taskInput.addRow(input);
        com.adventnet.taskengine.Scheduler.getInstance().scheduleTask(scheduleName, templateName, taskInput, 2, 100, -1, poolName);
    }

    /** The module of the notification type's template (NotificationContent.MODULE, e.g. Request); null when there is none. */
    public static String getNotificationModule(String notificationType) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0), "MODULE");
    }

    // ---- the settings of the requests and the self-service portal (SettingsAction), GlobalConfig by category and parameter ----

    /** Whether requesters may reopen their requests ("true" or "false"); null when unset. */
    public String getReqReOpenOption() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("ReOpenRequest", "RequesterFeatures");
    }

    public void setReqReOpenOption(String value) throws Exception {
        addOrUpdateGlobalConfig("RequesterFeatures", "ReOpenRequest", value);
    }

    /** Whether requesters may close their requests ("true" or "false"); null when unset. */
    public String getReqCloseOption() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("CloseRequest", "RequesterFeatures");
    }

    public void setReqCloseOption(String value) throws Exception {
        addOrUpdateGlobalConfig("RequesterFeatures", "CloseRequest", value);
    }

    /** Whether requesters see their requests' approvals ("true" or "false"); null when unset. */
    public String getShowApprovalTab() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowApprovalTab", "RequesterFeatures");
    }

    public void setShowApprovalTab(String value) throws Exception {
        addOrUpdateGlobalConfig("RequesterFeatures", "ShowApprovalTab", value);
    }

    /** Whether requesters see their requests put on hold ("true" or "false"); null when unset. */
    public String getOnholdOption() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("OnHold", "RequesterFeatures");
    }

    public void setOnholdOption(String value) throws Exception {
        addOrUpdateGlobalConfig("RequesterFeatures", "OnHold", value);
    }

    /** Whether a request's timer stops while it waits for approval ("true" or "false"); null when unset. */
    public String getStopTimer() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("StopTimer", "ApprovalAction");
    }

    public void setStopTimer(String value) throws Exception {
        addOrUpdateGlobalConfig("ApprovalAction", "StopTimer", value);
    }

    /** The status a request takes while its timer stops for approval; null when unset. */
    public String getStopTimerStatus() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("StopTimerStatus", "ApprovalAction");
    }

    public void setStopTimerStatus(String value) throws Exception {
        addOrUpdateGlobalConfig("ApprovalAction", "StopTimerStatus", value);
    }

    /** Who may act on an approval: anyone, sysusers (the users of the service desk) or srapprovers (the service's approvers); null when unset. */
    public String getGlobalApprovalRestrictionType() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictionType", "ApprovalAction");
    }

    public void setGlobalApprovalRestrictionType(String value) throws Exception {
        addOrUpdateGlobalConfig("ApprovalAction", "RestrictionType", value);
    }

    /** Whether the approvals' advanced restriction is on ("true" or "false"); null when unset. */
    public String getAdvancedApprovalRestriction() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("AdvancedRestriction", "ApprovalAction");
    }

    public void setAdvancedApprovalRestriction(String value) throws Exception {
        addOrUpdateGlobalConfig("ApprovalAction", "AdvancedRestriction", value);
    }

    /** When a closed request is reopened on a reply: Always, New (a new request instead), Never or TimePeriod (within getReOpenAgingConf days); null when unset. */
    public String getGlobalReqReOpenOption() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("ReOpen", "RequestFeatures");
    }

    public void setGlobalReqReOpenOption(String value) throws Exception {
        addOrUpdateGlobalConfig("RequestFeatures", "ReOpen", value);
    }

    /** The days after its closing within which a request is reopened (getGlobalReqReOpenOption TimePeriod); null when unset. */
    public String getReOpenAgingConf() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("ReOpenAge", "RequestFeatures");
    }

    public void setReOpenAgingConf(String value) throws Exception {
        addOrUpdateGlobalConfig("RequestFeatures", "ReOpenAge", value);
    }

    /** Who the requesters' search of users finds (RequesterOnly: the requesters alone); null when unset. */
    public String getReqSearchOption() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
    }

    /** The day the week starts with, as the settings keep it (CONFIGURED_WEEK_START_DAY). */
    public String getWeekStartDay() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("WEEK_START_DAY", "CONFIGURED_WEEK_START_DAY");
    }

    /** Whether the senders of mails who are no users yet are added as requesters (on unless turned off). */
    public boolean isDynamicUserAdditionEnabled() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DynamicUserAddition", "UserImport", "true"));
    }

    public void setDynamicUserAddition(String value) throws Exception {
        addOrUpdateGlobalConfig("UserImport", "DynamicUserAddition", value);
    }

    /** Whether the requesters so added get a login (on unless turned off). */
    public boolean isDynamicUserLoginEnabled() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DynamicUserLogin", "UserImport", "true"));
    }

    public void setDynamicUserLogin(String value) throws Exception {
        addOrUpdateGlobalConfig("UserImport", "DynamicUserLogin", value);
    }

    /** The setting that isEmailIDBasedUserImportEnabled reads. */
    public void setEmailIDBasedUserImport(String value) throws Exception {
        addOrUpdateGlobalConfig("UserImport", "EmailIDBased", value);
    }

    /** The setting that isLocalAuthenticationEnabled reads. */
    public void setLocalAuthentication(String value) throws Exception {
        addOrUpdateGlobalConfig("Authentication", "LocalAuthentication", value);
    }

    /** Whether an approver must comment his approval or rejection. */
    public boolean isMandateApprovalComments() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("MandateComments", "ApprovalAction"));
    }

    public void setMandateApprovalComments(boolean mandate) throws Exception {
        addOrUpdateGlobalConfig("ApprovalAction", "MandateComments", String.valueOf(mandate));
    }

    /** Whether the link to other solutions' answers is shown (as SettingsAction keeps it). */
    public boolean showFreeAnswers() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("FREEANSWERS_LINK", "Other_Solutions"));
    }

    /** Whether requesters see a request's project (as SettingsAction keeps it). */
    public Boolean showProjAssociationtoRequester() throws Exception {
        return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowtoRequester", "ProjectAssociation"));
    }

    /** Whether the request list's filters show the groups (as SettingsAction keeps it). */
    public boolean canShowGroupInView() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("GroupviewOption", "RequestListViewFilters"));
    }
    /** What the named licence allows the help desk (MDHLicense's details: Edition, NoOfUsers), as JSON. */
    public org.json.JSONObject getLicenseDetails(String licenseName, Long helpdeskId) throws Exception {
        return com.calvodex.mdh.MDHLicense.getInstance().getLicenseDetails(licenseName, helpdeskId);
    }

    /**
     * The licences still free to give a help desk: {"license_details": [{"&lt;licence name&gt;": {…}, …}]}. Without the
     * product's licence data (MDHLicense) none is free, so any licence named is unknown.
     */
    public org.json.JSONObject getAvailableLicense() throws Exception {
        return new org.json.JSONObject().put("license_details", new org.json.JSONArray().put(new org.json.JSONObject()));
    }

    /**
     * Whether the guest and the administrator accounts' passwords were changed from their defaults
     * (the account's name); the data layer's listener (NotificationService) keeps them, with the
     * settings IS_GUEST_ACCOUNT_PASSWORD_CHANGED and IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED of
     * category SECURITY that the security banner reads (BannerUtil).
     */
    public static boolean isGuestAccountPasswordChanged = false;

    public static boolean isAdministratorAccountPasswordChanged = false;

    /**
     * The login name of the account whose password that is (AaaAccPassword, AaaAccount); null for
     * none.
     */
    public String getLogiNameFromPasswordId(Long passwordId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaAccPassword", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaAccPassword", "PASSWORD_ID"), passwordId, QueryConstants.EQUAL));
        DataObject loginDO = DataAccess.get(query);
        return loginDO.containsTable("AaaLogin") ? (String) loginDO.getFirstValue("AaaLogin", "NAME") : null;
    }

    /**
     * The guest's (isGuest) or the administrator's default credential banner after an account took
     * or gave up that name: shown (the account's "password changed" setting false) when the login
     * that took the name still has the name as its password, else not shown.
     */
    public void toggleDefaultCredentialBanner(boolean show, boolean isGuest, Long loginId) throws Exception {
        String name = isGuest ? "guest" : "administrator";
        boolean changed = true;
        if (show && loginId != null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaPassword"));
            query.addSelectColumn(Column.getColumn("AaaPassword", "*"));
            query.addJoin(new Join("AaaPassword", "AaaAccPassword", new String[]{"PASSWORD_ID"}, new String[]{"PASSWORD_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("AaaAccPassword", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            DataObject passwordDO = DataAccess.get(query);
            if (passwordDO.containsTable("AaaPassword")) {
                Row password = passwordDO.getFirstRow("AaaPassword");
                changed = !password.get("PASSWORD").equals(AuthUtil.getEncryptedPassword(name, (String) password.get("SALT"), (String) password.get("ALGORITHM")));
            }
        }
        if (isGuest) {
            isGuestAccountPasswordChanged = changed;
        } else {
            isAdministratorAccountPasswordChanged = changed;
        }
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(isGuest ? "IS_GUEST_ACCOUNT_PASSWORD_CHANGED" : "IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "SECURITY", String.valueOf(changed));
    }

    /**
     * Whether the written PasswordInfo rows changed the scheduled backups' password (the row that the
     * setting "-" of category SCHEDULE_BACKUP_PASSWORD names, as BackupScheduleAction keeps it):
     * "true" when that row was updated; "false" when a password row was added while none is named
     * yet (the one the backups start with); null when the write is not of the backup's password.
     */
    public String isDefaultBackupPwdChanged(DataObject dObj) throws Exception {
        String passwordId = GlobalConfigUtil.getInstance().getGlobalConfigValue("-", "SCHEDULE_BACKUP_PASSWORD");
        for (Object o : dObj.getOperations()) {
            Row row = ((com.adventnet.persistence.ActionInfo) o).getValue();
            if (!"PasswordInfo".equals(row.getOriginalTableName())) {
                continue;
            }
            if (row.getOperationIndex() == 2 && passwordId != null && String.valueOf(row.get("PASSWORDID")).equals(passwordId.trim())) {
                return "true";
            }
            if (row.getOperationIndex() == 1 && (passwordId == null || passwordId.trim().isEmpty())) {
                return "false";
            }
        }
        return null;
    }

    /**
     * Whether the editions' new requesters may wait for approval: the MSP or SCP edition with a default requester
     * approval set other than none (SSP_TERNARY_VIEW DEFAULT_REQUESTER_APPROVAL 1 or 2).
     */
    public static boolean isUnapprovedRequesterEnabled() {
        try {
            return isMSPOrSCP() && !"0".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT_REQUESTER_APPROVAL", "SSP_TERNARY_VIEW", "0"));
        } catch (Exception e) {
            return false;
        }
    }

    /** A property of the web client's configuration (GlobalConfig category UIConfiguration); null when it is not set. */
    public String getUIConfigurationPropertyValue(String key) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(key, "UIConfiguration");
    }

    /** A link to the maker's pages as the header gives it: the download id it would carry is not kept, so it is as given. */
    public static String appendDidVal(String url) {
        return url;
    }

    /** Whether the header lists the links to the other products: once one of them is integrated (ApplicationsUtil). */
    public boolean isJumptoSettingsEnabled() throws Exception {
        return !com.calvodex.servicedesk.utils.ApplicationsUtil.getInstance().getProductDOCache().isEmpty();
    }

    /** Whether the desktop-management server's settings are in use: once it is integrated. */
    public boolean isDCSettingsEnabled() throws Exception {
        return com.calvodex.servicedesk.utils.ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
    }

    /** The records the user last viewed: no table of the program keeps them, so none. */
    public java.util.Vector getAllRecentItems(Long userId, javax.servlet.http.HttpServletRequest request) throws Exception {
        return new java.util.Vector();
    }

    /** The user's phone (AaaContactInfo LANDLINE), else his mobile; null when he has neither. */
    public String getUserContactNumber(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0));
        Row contact = DBUtilities.getInstance().getRows(query).getRow("AaaContactInfo");
        if (contact == null) {
            return null;
        }
        return contact.get("LANDLINE") != null ? (String) contact.get("LANDLINE") : (String) contact.get("MOBILE");
    }

    /** Whether the administrators are told of request rules that no longer apply: the request module's rules are not in the program, so none. */
    public boolean showInvalidRequestRulesInfo() throws Exception {
        return false;
    }

    /** Whether the signed-in user is a sales representative: the SCP edition's users of the role SCPSalesRep. */
    public boolean isSalesRepSDUserType() throws Exception {
        return isSCPLicense() && isUserContainsRole("SCPSalesRep");
    }

    /** A user's mail signature: the program keeps none (no table or page sets one), so it is empty. */
    public static String getUserSignature(String userId) {
        return "";
    }

    /** The user that the chat bot speaks as: the server's own user (getSystemUser). */
    public Long getZiaBotUser() throws Exception {
        return getSystemUser();
    }
}
