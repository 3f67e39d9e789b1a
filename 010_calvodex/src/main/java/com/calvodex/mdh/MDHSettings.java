package com.calvodex.mdh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The service desk's help desks (portals): their names, states, owners and order (HelpDeskDetails,
 * HelpDeskOwners). A multi-help-desk setup, where each help desk's data stands apart, comes with its
 * licence; without it the program runs as one help desk: the data layer holds every help desk's rows
 * alike, queries get no help desk criteria, and no help desk counts as licensed.
 */
public class MDHSettings {

    private static final Logger LOGGER = Logger.getLogger(MDHSettings.class.getName());

    private static final MDHSettings INSTANCE = new MDHSettings();

    public static MDHSettings getInstance() {
        return INSTANCE;
    }

    // ---- the setup ----

    /** Whether help desks keep their data apart; that setup comes with its licence, which this program lacks. */
    public boolean isMDHSetup() {
        return false;
    }

    public boolean isMDHSetupTransitionInProgress() {
        return false;
    }

    public boolean isHelpDeskCreationInProcess() {
        return false;
    }

    /** Whether a help desk is being deleted: with one help desk, none is. */
    public boolean isHelpDeskDeletionInProcess() {
        return false;
    }

    /** Whether a help desk is being updated: with one help desk, none is. */
    public boolean isHelpDeskUpdateInProcess() {
        return false;
    }

    /** The help desk being made while one is; none is. */
    public Long getNewHelpDeskId() {
        return null;
    }

    public boolean isMigrationOperationInvoked() {
        return false;
    }

    public boolean isAssetBuild() {
        return ServiceDeskUtil.getInstance().isAssetBuild();
    }

    /** Whether a table holds its rows per help desk: none does while help desks share their data. */
    public boolean isMDHTable(String tableName) {
        return isMDHSetup();
    }

    public boolean isReferredNullableMDHTable(String tableName) {
        return isMDHSetup();
    }

    public boolean isMDHTableInvolvedInMickeyCache(List tables) {
        return isMDHSetup();
    }

    /** The table that holds a help desk's rows of the table: the table itself while help desks share their data. */
    public String getDynamicTableName(String tableName) {
        return tableName;
    }

    /** Limits the query to the current help desk's rows: no limit while help desks share their data. */
    public void updateHelpdeskCriteria(SelectQuery query) {
    }

    public DataObject getAllHelpdeskData(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    public DataObject addAllHelpdeskData(DataObject dataObject) throws Exception {
        return DataAccess.add(dataObject);
    }

    public void deleteAllHelpdeskData(Criteria criteria) throws DataAccessException {
        DataAccess.delete(criteria);
    }

    // ---- the help desks ----

    /** The HelpDeskDetails rows in their order, cached until they change (a failed read is unchecked: the callers handle none). */
    public DataObject getHelpDeskDetailsDOCache() {
        DataObject details = (DataObject) CacheUtil.getFromCache("HELPDESK_DETAILS");
        if (details == null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
            query.addSelectColumn(Column.getColumn("HelpDeskDetails", "*"));
            // with each help desk's owners, which the callers read from it (HelpDeskOwners.OWNEDBY)
            query.addJoin(new Join("HelpDeskDetails", "HelpDeskOwners", new String[]{"HELPDESKID"}, new String[]{"HELPDESKID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("HelpDeskOwners", "*"));
            query.addSortColumn(new SortColumn(Column.getColumn("HelpDeskDetails", "ORDERINDEX"), true));
            try {
                details = DBUtilities.getInstance().getRows(query);
            } catch (DataAccessException e) {
                throw new IllegalStateException(e);
            }
            CacheUtil.addToCache("HELPDESK_DETAILS", details, Arrays.asList("HelpDeskDetails", "HelpDeskOwners"));
        }
        return details;
    }

    /** Drops the cached help desk rows, read again at their next use. */
    public void reloadHelpdeskTableRelatedCache() {
        CacheUtil.addToCache("HELPDESK_DETAILS", null, null);
    }

    private Row getHelpdeskRow(Long helpdeskId) throws Exception {
        return helpdeskId == null ? null : getHelpDeskDetailsDOCache().getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "HELPDESKID"), helpdeskId, 0));
    }

    private Map<Long, String> helpdesks(boolean activeOnly) throws Exception {
        Map<Long, String> names = new LinkedHashMap<>();
        Iterator<?> rows = getHelpDeskDetailsDOCache().getRows("HelpDeskDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (!activeOnly || !"RETIRED".equals(row.get("STATUS"))) {
                names.put((Long) row.get("HELPDESKID"), (String) row.get("NAME"));
            }
        }
        return names;
    }

    /** Every help desk, by id with its name. */
    public Map<Long, String> getHelpdeskDetails() {
        try {
            return helpdesks(false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every help desk, by id with its name (a failed read is unchecked, as getHelpdeskDetails's). */
    public Map<Long, String> getAllHelpdeskNames() {
        return getHelpdeskDetails();
    }

    /** The IT help desks (type IT), by id with their name: the ones whose software and licences are kept. */
    public Map<Long, String> getITPortals() throws Exception {
        Map<Long, String> names = new LinkedHashMap<>();
        Iterator<?> rows = getHelpDeskDetailsDOCache().getRows("HelpDeskDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if ("IT".equals(row.get("TYPE"))) {
                names.put((Long) row.get("HELPDESKID"), (String) row.get("NAME"));
            }
        }
        return names;
    }

    /** The help desks in production (status "Production", as isProductionHelpdesk), by id with their name. */
    public Map<Long, String> getProductionPortals() throws Exception {
        Map<Long, String> names = new LinkedHashMap<>(getHelpdeskDetails());
        names.keySet().retainAll(getHelpdeskStatusNameDetails().entrySet().stream()
                .filter(state -> "Production".equals(state.getValue())).map(Map.Entry::getKey).collect(java.util.stream.Collectors.toSet()));
        return names;
    }

    /** The help desks' ids in their order. */
    public List<Long> getHelpdeskIDsByIndex() {
        return new ArrayList<>(getHelpdeskDetails().keySet());
    }

    /** Every help desk, by id with its state (ACTIVE, RETIRED). */
    public Map<Long, String> getHelpdeskStatusNameDetails() {
        Map<Long, String> states = new LinkedHashMap<>();
        try {
            Iterator<?> rows = getHelpDeskDetailsDOCache().getRows("HelpDeskDetails");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                states.put((Long) row.get("HELPDESKID"), (String) row.get("STATUS"));
            }
        } catch (DataAccessException e) {
            throw new IllegalStateException(e);
        }
        return states;
    }

    public String getHelpdeskName(Long helpdeskId) {
        Row row;
        try {
            row = getHelpdeskRow(helpdeskId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return row == null || "RETIRED".equals(row.get("STATUS")) ? null : (String) row.get("NAME");
    }

    /** The name of a help desk that is retired too. */
    public String getRestrictedHelpdeskName(Long helpdeskId) throws Exception {
        Row row = getHelpdeskRow(helpdeskId);
        return row == null ? null : (String) row.get("NAME");
    }

    public String getHelpdeskStatus(Long helpdeskId) throws Exception {
        Row row = getHelpdeskRow(helpdeskId);
        return row == null ? null : (String) row.get("STATUS");
    }

    /** The help desk that a record belongs to: the current one, else the default, while help desks share their data. */
    public Long getHelpdeskId(Long recordId) throws Exception {
        Long current = MDHThreadLocal.getHelpdesk();
        if (current != null) {
            return current;
        }
        Row row = getHelpDeskDetailsDOCache().getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ISDEFAULT"), true, 0));
        return row == null ? null : (Long) row.get("HELPDESKID");
    }

    public Long getHelpdeskId(long recordId) throws Exception {
        return getHelpdeskId(Long.valueOf(recordId));
    }

    public boolean isDefaultHelpdesk(Long helpdeskId) {
        try {
            Row row = getHelpdeskRow(helpdeskId);
            return row != null && Boolean.TRUE.equals(row.get("ISDEFAULT"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isRetiredHelpdesk(Long helpdeskId) throws Exception {
        return "RETIRED".equals(getHelpdeskStatus(helpdeskId));
    }

    public boolean isRetiredHelpdesk(long helpdeskId) throws Exception {
        return isRetiredHelpdesk(Long.valueOf(helpdeskId));
    }

    /** Retired, or beyond the licence: without the product's licence data no help desk is licensed. */
    public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId) {
        return true;
    }

    /** Whether the current help desk (else the default) is an IT help desk. */
    public boolean isITHelpdesk() throws Exception {
        Row row = getHelpdeskRow(getHelpdeskId((Long) null));
        return row != null && "IT".equals(row.get("TYPE"));
    }

    /** The help desks the user may enter: every active one while help desks share their data. */
    public Map<Long, String> getAccessiblePortals(Long userId) throws Exception {
        return helpdesks(true);
    }

    public Map<Long, String> getAccessiblePortals() throws Exception {
        return getAccessiblePortals(ServiceDeskUtil.getInstance().getUserId());
    }

    /** Whether the signed-in user may enter the help desk (one of his accessible portals). */
    public boolean hasUserAccessToThisPortal(Long helpdeskId) throws Exception {
        return getAccessiblePortals().containsKey(helpdeskId);
    }

    /** Whether the help desk is in production (its status "Production"). */
    public boolean isProductionHelpdesk(Long helpdeskId) throws Exception {
        return "Production".equals(getHelpdeskStatus(helpdeskId));
    }

    public Map<Long, String> getAvailablePortals(Long userId) throws Exception {
        return getAccessiblePortals(userId);
    }

    // ---- owners and administrators ----

    public CustomList<Long> getHelpdeskOwnerIds(Long helpdeskId) throws Exception {
        CustomList<Long> owners = new CustomList<>();
        Iterator<?> rows = DBUtilities.getInstance().getRows("HelpDeskOwners", new Criteria(Column.getColumn("HelpDeskOwners", "HELPDESKID"), helpdeskId, 0)).getRows("HelpDeskOwners");
        while (rows.hasNext()) {
            owners.add((Long) ((Row) rows.next()).get("USERID"));
        }
        return owners;
    }

    public boolean isPortalOwnerForHelpdesk(Long helpdeskId, Long userId) throws Exception {
        return getHelpdeskOwnerIds(helpdeskId).contains(userId);
    }

    /** Whether the signed-in user owns any help desk. */
    public boolean isPortalOwner() throws Exception {
        return isPortalOwner(ServiceDeskUtil.getInstance().getUserId());
    }

    /** Whether the user owns any help desk. */
    public boolean isPortalOwner(Long userId) throws Exception {
        return DBUtilities.getInstance().getTheFirstRow("HelpDeskOwners", new Criteria(Column.getColumn("HelpDeskOwners", "USERID"), userId, 0)) != null;
    }

    /** Whether the signed-in user is an organization administrator; not when the user's roles can't be read. */
    public boolean isOrganizationAdmin() {
        try {
            return ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "The roles of the signed-in user could not be read", e);
            return false;
        }
    }

    /** Whether the user holds the organization administrator's role (SDOrgAdmin). */
    public boolean isOrganizationAdmin(Long userId) {
        return getAllOrganizationAdmins().contains(userId);
    }

    /**
     * Whether the additional field is a people (user) field that only the organization administrator may change: in
     * the several-help-desk setup, where the users' fields are shared by all help desks.
     */
    public boolean isOrgAdminPeopleAttribute(Long attributeId) throws Exception {
        return isMDHSetup() && java.util.Objects.equals(com.calvodex.servicedesk.utils.CustomModuleUtil.getEntityID("User"), com.calvodex.servicedesk.utils.CustomModuleUtil.getEntityIDForField(attributeId));
    }

    /** The users who hold the organization administrator's role; none when they can't be read. */
    public ArrayList<Long> getAllOrganizationAdmins() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDOrgAdmin", 0));
        ArrayList<Long> admins = new ArrayList<>();
        try {
            Iterator<?> rows = DBUtilities.getInstance().getRows(query).getRows("AaaLogin");
            while (rows.hasNext()) {
                admins.add((Long) ((Row) rows.next()).get("USER_ID"));
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "The organization administrators could not be read", e);
        }
        return admins;
    }

    /** The roles that create, update or delete (AaaRole names Create…, Adding…, Modify…, Update…, Delete…), which a help desk beyond its licence withholds. */
    public Collection<String> getCUDRoles() throws Exception {
        List<String> roles = new ArrayList<>();
        Iterator<?> rows = DBUtilities.getInstance().getRows("AaaRole", null).getRows("AaaRole");
        while (rows.hasNext()) {
            String name = (String) ((Row) rows.next()).get("NAME");
            if (name != null && name.matches("(Create|Adding|Modify|Update|Delete).*")) {
                roles.add(name);
            }
        }
        return roles;
    }

    // ---- members the asset, CMDB, software, purchase and user utilities call ----

    public DataObject getAllHelpdeskData(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject updateAllHelpdeskData(DataObject dataObject) throws Exception {
        return DataAccess.update(dataObject);
    }

    public int updateAllHelpdeskData(UpdateQuery query) throws Exception {
        return DataAccess.update(query);
    }

    /** The SQL of a report limited to the current help desk's rows: unchanged while help desks share their data. */
    public String updateHelpdeskCriteriaForReport(String sql) {
        return sql;
    }

    /** The current help desk's range of values of the table's column: all (no criteria) while help desks share their data. */
    protected Criteria getRangeCriteria(String tableName, String columnName) throws Exception {
        return null;
    }

    /** The users of the current help desk in the table: all (no criteria) while help desks share their data. */
    public Criteria getUserCriteria(String tableName) {
        return null;
    }

    /** The name of a help desk's own copy of a list view: the view itself while help desks share their data. */
    public String getPortalViewName(String viewName) {
        return viewName;
    }

    /** The default help desk, null when there is none. */
    public Long getDefaultHelpdeskId() {
        try {
            Row row = getHelpDeskDetailsDOCache().getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ISDEFAULT"), true, 0));
            return row == null ? null : (Long) row.get("HELPDESKID");
        } catch (Exception e) {
            throw new IllegalStateException("The help desks cannot be read", e);
        }
    }

    /** The status of the current help desk (else the default's). */
    public String getHelpdeskStatus() throws Exception {
        return getHelpdeskStatus(getHelpdeskId((Long) null));
    }

    public boolean isITHelpdesk(Long helpdeskId) throws Exception {
        Row row = getHelpdeskRow(helpdeskId);
        return row != null && "IT".equals(row.get("TYPE"));
    }

    public boolean isPortalOwnerInAnyPortal(Long userId) throws Exception {
        return isPortalOwner(userId);
    }

    /** Whether the user is already a technician of a help desk. */
    public Boolean isPortalTechnicianAlreadyExist(Long userId) throws Exception {
        return DBUtilities.getInstance().getTheFirstRow("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, 0)) != null;
    }

    // ---- a help desk's details, its users and its user criteria ----

    /** The help desk's details: {"portal_details": [{id, name, type, status: {internal_name}, is_default, owners: [{id, name}]}]}; null for none. */
    public org.json.JSONObject getAllHelpdeskDetails(Long helpdeskId) throws Exception {
        Row row = getHelpdeskRow(helpdeskId);
        if (row == null) {
            return null;
        }
        org.json.JSONArray owners = new org.json.JSONArray();
        for (Long ownerId : getHelpdeskOwnerIds(helpdeskId)) {
            owners.put(new org.json.JSONObject().put("id", ownerId).put("name", ServiceDeskUtil.getInstance().getUserName(ownerId)));
        }
        org.json.JSONObject details = new org.json.JSONObject().put("id", helpdeskId).put("name", row.get("NAME")).put("type", row.get("TYPE"))
                .put("status", new org.json.JSONObject().put("internal_name", row.get("STATUS"))).put("is_default", row.get("ISDEFAULT")).put("owners", owners);
        return new org.json.JSONObject().put("portal_details", new org.json.JSONArray().put(details));
    }

    /** The short name of the thread's help desk (the default one without): its type in lower case (it, facility, hr). */
    public String getPortalShortNameForHelpdesk() throws Exception {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        Row row = getHelpdeskRow(helpdeskId != null ? helpdeskId : getDefaultHelpdeskId());
        return row == null ? null : String.valueOf(row.get("TYPE")).toLowerCase(java.util.Locale.ROOT);
    }

    /** The short name of the help desk of the id (the default one for none): its type in lower case. */
    public String getPortalShortNameForHelpdesk(Long helpdeskId) throws Exception {
        Row row = getHelpdeskRow(helpdeskId != null ? helpdeskId : getDefaultHelpdeskId());
        return row == null ? null : String.valueOf(row.get("TYPE")).toLowerCase(java.util.Locale.ROOT);
    }

    /** The user's PortalUsers rows (of the thread's help desk, where there is one). */
    public DataObject getPortalUserDO(Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0);
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        if (helpdeskId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, 0));
        }
        return DBUtilities.getInstance().getRows("PortalUsers", criteria);
    }

    /** The user's choice of the help desk he lands in (his preference DEFAULT_PORTAL) goes. */
    public void removeUserDefaultPortal(Long userId) throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("UserPersonalize", "USERID"), userId, 0).and(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), "DEFAULT_PORTAL", 0)));
    }

    /**
     * The user now lands in that help desk (his preference DEFAULT_PORTAL, as removeUserDefaultPortal names it), as a
     * notification of the help desk opens it; false, and nothing kept, for a help desk that does not stand.
     */
    public boolean updateUserDefaultHelpdesk(javax.servlet.http.HttpServletRequest request, Long userId, Long helpdeskId) throws Exception {
        if (getHelpdeskRow(helpdeskId) == null) {
            return false;
        }
        DataObject preference = DataAccess.get("UserPersonalize", new Criteria(Column.getColumn("UserPersonalize", "USERID"), userId, 0)
                .and(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), "DEFAULT_PORTAL", 0)));
        Row row = preference.getRow("UserPersonalize");
        if (row == null) {
            row = new Row("UserPersonalize");
            row.set("USERID", userId);
            row.set("PERSONALIZEKEY", "DEFAULT_PORTAL");
            row.set("PERSONALIZEDDATA", helpdeskId.toString());
            preference.addRow(row);
            DataAccess.add(preference);
        } else {
            row.set("PERSONALIZEDDATA", helpdeskId.toString());
            preference.updateRow(row);
            DataAccess.update(preference);
        }
        return true;
    }

    /** Whether the call is the REST API's own, signed in by a technician key (header or parameter TECHNICIAN_KEY or AUTHTOKEN), not a browser's. */
    public boolean isPureRestAPICall(javax.servlet.http.HttpServletRequest request) {
        for (String key : new String[]{"TECHNICIAN_KEY", "AUTHTOKEN"}) {
            if (request.getHeader(key) != null || request.getParameter(key) != null) {
                return true;
            }
        }
        return false;
    }

    /** The fields that a help desk's user criteria may test (UserCriteriaFields: Site, Department, User). */
    public DataObject getDynamicCriteriaFieldsDO() throws Exception {
        return DBUtilities.getInstance().getRows("UserCriteriaFields", null);
    }

    /** The kinds of a help desk's user criteria (UserCriteriaType). */
    public DataObject getDynamicCriteriaTypeDO() throws Exception {
        return DBUtilities.getInstance().getRows("UserCriteriaType", null);
    }

    /** Whether the user is a technician of any help desk: with one help desk, whether he is a technician. */
    public boolean isPortalTechnicianInAnyHelpdesk(Long userId) throws Exception {
        return ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
    }

    /** The users of the list who are technicians of no help desk: the others leave the list, which is returned. */
    public ArrayList<Long> getPurePortalUsersList(ArrayList<Long> userIds) throws Exception {
        for (Iterator<Long> it = userIds.iterator(); it.hasNext();) {
            if (isPortalTechnicianInAnyHelpdesk(it.next())) {
                it.remove();
            }
        }
        return userIds;
    }
    /** The kinds of help desk (HelpDeskTypeDefinition), their names by id, as a help desk's TYPEID names its kind. */
    public Map<Long, String> getPortalTypeDetails() throws Exception {
        Map<Long, String> types = new LinkedHashMap<>();
        Iterator<?> rows = DBUtilities.getInstance().getRows("HelpDeskTypeDefinition", null).getRows("HelpDeskTypeDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            types.put((Long) row.get("ID"), (String) row.get("NAME"));
        }
        return types;
    }

    /** The help desk that the user lands in (his preference DEFAULT_PORTAL, as updateUserDefaultHelpdesk keeps it); null for none. */
    public Long getUserDefaultHelpdesk(Long userId, javax.servlet.http.HttpServletRequest request) throws Exception {
        Row row = DBUtilities.getInstance().getTheFirstRow("UserPersonalize", new Criteria(Column.getColumn("UserPersonalize", "USERID"), userId, 0)
                .and(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), "DEFAULT_PORTAL", 0)));
        return row == null ? null : Long.valueOf(String.valueOf(row.get("PERSONALIZEDDATA")));
    }

    /** The help desk the signed-in user lands in (his preference DEFAULT_PORTAL, as updateUserDefaultHelpdesk keeps it); null for none. */
    public Long getUserDefaultHelpdesk() throws Exception {
        Row row = DBUtilities.getInstance().getTheFirstRow("UserPersonalize", new Criteria(Column.getColumn("UserPersonalize", "USERID"), ServiceDeskUtil.getInstance().getUserId(), 0)
                .and(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), "DEFAULT_PORTAL", 0)));
        return row == null ? null : Long.valueOf(String.valueOf(row.get("PERSONALIZEDDATA")));
    }

    /**
     * The web path of the help desk's logo, kept as an upload of ImageUtil's portal_logo_url under the help desk
     * (/custom/<help desk>/portal_logo_url/<help desk>/<name>), the row's LOGO_URL its name: its 120x120 copy, or for
     * another image type its 50x50 thumbnail; null when the help desk has no logo.
     */
    public String getPortalLogoPath(String imageType, Row helpdeskRow, Long helpdeskId) {
        String logo = (String) helpdeskRow.get("LOGO_URL");
        if (logo == null || logo.lastIndexOf('.') < 0) {
            return null;
        }
        String size = "120x120".equals(imageType) ? "_120x120" : "_50x50";
        return "/custom/" + helpdeskId + "/" + com.calvodex.servicedesk.common.ImageUtil.UploadEntity.portal_logo_url.name + "/" + helpdeskId + "/"
                + logo.substring(0, logo.lastIndexOf('.')) + size + logo.substring(logo.lastIndexOf('.'));
    }

    // ---- a help desk's making, states and landing (the portal entity: MDHApiHandler, MDHApiListener, MDHFactory) ----

    private volatile boolean helpdeskCreationInProcess;

    /** The help desk that MDHFactory has just added while its making runs, kept out of the portals listed meanwhile. */
    volatile Long newlyCreatedHelpdeskId;

    /** Whether a help desk is being made now (one at a time). */
    public boolean isAnyHelpdeskCreationInProcess() {
        return helpdeskCreationInProcess;
    }

    public void setHelpdeskCreationInProcess(boolean inProcess) {
        helpdeskCreationInProcess = inProcess;
        if (!inProcess) {
            newlyCreatedHelpdeskId = null;
        }
    }

    public Long getNewlyCreatedHelpdeskId() {
        return newlyCreatedHelpdeskId;
    }

    /** Whether one more help desk may be made: fewer stand than the setting MAX_HELPDESK_COUNT (category ESM) allows, when it is set. */
    public boolean canCreateNewInstance() throws Exception {
        String max = com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_HELPDESK_COUNT", "ESM");
        return max == null || getHelpdeskDetails().size() < Integer.parseInt(max.trim());
    }

    /** Whether a help desk of that name stands already (names compared without case). */
    public boolean isHelpdeskNameAlreadyExists(String name) {
        for (String existing : getHelpdeskDetails().values()) {
            if (existing != null && existing.equalsIgnoreCase(name.trim())) {
                return true;
            }
        }
        return false;
    }

    public boolean isValidHelpdeskId(Long helpdeskId) throws Exception {
        return getHelpdeskRow(helpdeskId) != null;
    }

    /** The states a help desk goes through (HelpDeskStatusDefinition: New, Pre-Production, Production, License expired, Retired), their names by id. */
    public Map<Long, String> getPortalStatusDetails() throws Exception {
        Map<Long, String> states = new LinkedHashMap<>();
        Iterator<?> rows = DBUtilities.getInstance().getRows("HelpDeskStatusDefinition", null).getRows("HelpDeskStatusDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            states.put((Long) row.get("ID"), (String) row.get("INTERNAL_NAME"));
        }
        return states;
    }

    /** The id of the state of that name; null for none. */
    public Long getPortalStatusId(String statusName) throws Exception {
        for (Map.Entry<Long, String> state : getPortalStatusDetails().entrySet()) {
            if (state.getValue().equals(statusName)) {
                return state.getKey();
            }
        }
        return null;
    }

    /** The help desk everyone lands in, as the organization chose it (OrganizationDefaultPortal); null while none is chosen. */
    public Long getOrganizationDefaultPortalID() throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("OrganizationDefaultPortal", null, "HELPDESKID");
    }

    /** Whether the user chose a help desk to land in (UserDefaultHelpDesk). */
    public boolean isUserHaveAnyDefaultHelpdesk(Long userId) throws Exception {
        return DBUtilities.getInstance().getTheFirstRow("UserDefaultHelpDesk", new Criteria(Column.getColumn("UserDefaultHelpDesk", "USERID"), userId, 0)) != null;
    }

    /** The user's chosen help desk, as getUserDefaultHelpdesk reads it (his preference DEFAULT_PORTAL), follows his UserDefaultHelpDesk row. */
    public void updateUserDefaultCache(Long userId, Long helpdeskId) throws Exception {
        updateUserDefaultHelpdesk(null, userId, helpdeskId);
    }

    /** The user's chosen help desk goes from what getUserDefaultHelpdesk reads, as his UserDefaultHelpDesk row went. */
    public void removeUserDefaultPortalFromCache(Long userId, Long helpdeskId) throws Exception {
        removeUserDefaultPortal(userId);
    }

    /** A help desk event in the log common to all help desks: the operation (Add, Update, Delete) heads its details. */
    public void populateCommonMessageInSystemLog(String module, String component, String message, String details, String operation, Long userId) throws Exception {
        com.adventnet.servicedesk.utils.ErrorLogUtil.getInstance().populateCommonSystemLog(module, component, message, operation + ": " + details, 2, 2, userId);
    }

    /** The roles the help desk's owners hold there are read afresh: the cached help desk rows (with their owners) go. */
    public void removeAllOwnersRoleCache(Long helpdeskId) {
        reloadHelpdeskTableRelatedCache();
    }

    /**
     * The users who don't own the help desk leave it: their choice of it as the help desk they land in goes. The sessions
     * are the sign-in's (a host), which keeps none per help desk.
     */
    public void removeNonOwnersActiveSessions(Long helpdeskId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), "DEFAULT_PORTAL", 0)
                .and(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEDDATA"), helpdeskId.toString(), 0));
        CustomList<Long> owners = getHelpdeskOwnerIds(helpdeskId);
        if (!owners.isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("UserPersonalize", "USERID"), owners.toArray(), 9));
        }
        DataAccess.delete(criteria);
    }

    /** A retired help desk lets its technicians add users with no role: its HelpdeskAllowedRoles rows go. */
    public void removeHelpdeskAllowedRoles(Long helpdeskId) throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("HelpdeskAllowedRoles", "HELPDESKID"), helpdeskId, 0));
    }

    /**
     * The web path of the help desk's logo, kept as getPortalLogoPath(imageType, row, id) keeps it: the logo of the given
     * name (else the row's), its big (120x120) copy for "big"; the path of the help desk kind's own image (typeId) when it has none.
     */
    public String getPortalLogoPath(Long typeId, String imageType, String logoPath, Long helpdeskId) throws Exception {
        Row row = getHelpdeskRow(helpdeskId);
        if (logoPath != null) {
            return logoPath;
        }
        String path = row == null ? null : getPortalLogoPath("big".equals(imageType) ? "120x120" : "50x50", row, helpdeskId);
        return path != null ? path : "/images/portal_type_" + typeId + ".png";
    }

    /** The help desk's logo ("big": its 120x120 copy, else its thumbnail); null when it has none. */
    public String getPortalLogoPath(String imageType, Long helpdeskId) throws Exception {
        Row row = getHelpdeskRow(helpdeskId);
        return row == null ? null : getPortalLogoPath("big".equals(imageType) ? "120x120" : "50x50", row, helpdeskId);
    }

    /** Whether a help desk in that state may write its data: not when it is retired. */
    public boolean canAllowHelpdeskDBOperations(String helpdeskStatus) throws Exception {
        return !"RETIRED".equals(helpdeskStatus) && canAllowHelpdeskDBOperations();
    }

    /** Whether the current help desk may write its data: not when it is retired or beyond its licence. */
    public boolean canAllowHelpdeskDBOperations() throws Exception {
        return !isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk());
    }
}
