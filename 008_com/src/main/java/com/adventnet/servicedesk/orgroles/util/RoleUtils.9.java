package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleUtils {
    private static Logger logger = Logger.getLogger(RoleUtils.class.getName());

    /**
     * Every column read later through getValue must be selected here. Dropping one makes the
     * matching user detail come back null rather than fail.
     */
    private SelectQuery getQueryForOrgroleUsers(String table) {
        SelectQuery sql = new SelectQueryImpl(Table.getTable(table));
        Join userJoin = new Join(table, "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, 1);
        Join userContactJoin = new Join("AaaUser", "AaaUserContactInfo", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1);
        Join contactJoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, 1);
        Join userDeptJoin = new Join("AaaUser", "UserDepartment", new String[] { "USER_ID" }, new String[] { "USERID" }, 1);
        Join deptJoin = new Join("UserDepartment", "DepartmentDefinition", new String[] { "DEPTID" }, new String[] { "DEPTID" }, 1);
        sql.addJoin(userJoin);
        sql.addJoin(userContactJoin);
        sql.addJoin(contactJoin);
        sql.addJoin(userDeptJoin);
        sql.addJoin(deptJoin);
        sql.addSelectColumn(Column.getColumn(table, "*"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sql.addSelectColumn(Column.getColumn("UserDepartment", "*"));
        sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        return sql;
    }

    /**
     * Apart from OrganizationRoleToUserMapping, each table must hold its entity id at column index
     * 4, and every table must have ORGROLEID and USERID.
     */
    private static final String[] ASSOCIATION_TABLES = { "OrganizationRoleToUserMapping",
            "RegionRoleToUserMapping", "DeptRoleToUserMapping", "SiteRoleToUserMapping",
            "QueueRoleToUserMapping" };

    public Map<Long, Map<Long, List<Map<String, Object>>>> getAssociatedUsersForOrgRoles()
            throws Exception {

        List<String> cachedTables = new ArrayList<String>(6);
        cachedTables.addAll(Arrays.asList(ASSOCIATION_TABLES));
        cachedTables.add("AaaUser");
        cachedTables.add("AaaUserContactInfo");
        cachedTables.add("AaaContactInfo");
        cachedTables.add("UserDepartment");
        cachedTables.add("DepartmentDefinition");
        // The same table list goes to getFromCache and addToCache, so keep both calls in step when
        // a table is added to or removed from the query.
        Map<Long, Map<Long, List<Map<String, Object>>>> orgRoleUsers = (Map<Long, Map<Long, List<Map<String, Object>>>>) CacheUtil
                .getFromCache("ORG_ROLES_ASSOCIATED_USERS", null, cachedTables, false);
        if (orgRoleUsers == null) {
            long start = System.currentTimeMillis();
            Connection conn = null;
            DataObject orgRoleUsersDS = null;
            // Shared across all five mapping tables. A user mapped in several tables or roles gets
            // one details map, and that same instance appears in every list they belong to.
            Map<Long, Map<String, Object>> availableUsers = new HashMap<Long, Map<String, Object>>();
            orgRoleUsers = new HashMap<Long, Map<Long, List<Map<String, Object>>>>();
            for (int i = 0; i < ASSOCIATION_TABLES.length; i++) {

                SelectQuery query = getQueryForOrgroleUsers(ASSOCIATION_TABLES[i]);
                MDHSettings.getInstance().updateHelpdeskCriteria(query);
                orgRoleUsersDS = DataAccessUtil.getInstance().get(query);
                // A mapping table with no rows is left out of the result set, so it is skipped
                // here.
                if (orgRoleUsersDS.containsTable(ASSOCIATION_TABLES[i])) {
                    Iterator it = orgRoleUsersDS.getRows(ASSOCIATION_TABLES[i]);
                    while (it.hasNext()) {
                        Row roleRow = (Row) it.next();
                        Long roleId = (Long) roleRow.getLong("ORGROLEID");
                        // -1 stands for the whole organization; other mappings carry the entity id in column 4
                        Long entityValue = -1L;
                        if (!ASSOCIATION_TABLES[i].equals("OrganizationRoleToUserMapping")) {
                            entityValue = roleRow.getLong(4);
                            // A null entity id is stored under -1, so that user falls into the
                            // organization-wide bucket for the role. Map keys are therefore never
                            // null.
                            if (entityValue == null) {
                                entityValue = -1L;
                            }
                        }
                        Long userId = (Long) roleRow.getLong("USERID");
                        Map<String, Object> userDetails = availableUsers.get(userId);
                        // Details are read only from the result set where the user first appears.
                        // Later tables reuse that map even if their joins would return different
                        // values.
                        if (userDetails == null) {
                            userDetails = new HashMap<String, Object>();
                            Object userName = orgRoleUsersDS
                                    .getValue(
                                            "AaaUser",
                                            "FIRST_NAME",
                                            new Criteria(Column.getColumn("AaaUser",
                                                    "USER_ID"), userId, QueryConstants.EQUAL));
                            Long contactInfoID = (Long) orgRoleUsersDS
                                    .getValue(
                                            "AaaUserContactInfo",
                                            "CONTACTINFO_ID",
                                            new Criteria(Column.getColumn(
                                                    "AaaUserContactInfo", "USER_ID"), userId,
                                                    QueryConstants.EQUAL));
                            Object email = orgRoleUsersDS
                                    .getValue(
                                            "AaaContactInfo",
                                            "EMAILID",
                                            new Criteria(
                                                    Column.getColumn("AaaContactInfo",
                                                            "CONTACTINFO_ID"), contactInfoID,
                                                    QueryConstants.EQUAL));
                            Long deptID = (Long) orgRoleUsersDS.getValue("UserDepartment",
                                    "DEPTID", new Criteria(Column.getColumn("UserDepartment",
                                            "USERID"), userId, QueryConstants.EQUAL));
                            Object deptName = orgRoleUsersDS.getValue("DepartmentDefinition",
                                    "DEPTNAME", new Criteria(Column.getColumn(
                                            "DepartmentDefinition", "DEPTID"), deptID,
                                            QueryConstants.EQUAL));
                            userDetails.put("USER_ID", userId);
                            userDetails.put("FIRST_NAME", userName);
                            userDetails.put("EMAILID", email);
                            userDetails.put("DEPTNAME", deptName);
                            availableUsers.put(userId, userDetails);
                        }
                        Map<Long, List<Map<String, Object>>> associatedEntityMap = orgRoleUsers
                                .get(roleId);
                        if (associatedEntityMap == null) {
                            associatedEntityMap = new HashMap<Long, List<Map<String, Object>>>();
                            orgRoleUsers.put(roleId, associatedEntityMap);
                        }
                        List<Map<String, Object>> usersArr = associatedEntityMap.get(entityValue);
                        if (usersArr == null) {
                            usersArr = new ArrayList<Map<String, Object>>();
                            associatedEntityMap.put(entityValue, usersArr);
                        }
                        usersArr.add(userDetails);
                    }
                }
            }
            // Only the outer map is read-only. The inner maps and lists are still the cached
            // instances, so callers must not change them.
            orgRoleUsers = Collections.unmodifiableMap(orgRoleUsers);
            CacheUtil.addToCache("ORG_ROLES_ASSOCIATED_USERS", orgRoleUsers, cachedTables);
            logger.log(Level.WARNING,
                    "Time taken to build up ORG_ROLES_ASSOCIATED_USERS cache : "
                            + (System.currentTimeMillis() - start) + " ms");
        }
        return orgRoleUsers;
    }

    public List<Map<String, Object>> getAssociatedUsers(Long orgRoleId, String orgRoleName,
            String associatedEntity, Long requesterId) throws Exception {
        UserAdminUtil userAdminUtil = UserAdminUtil.getInstance();
        List<Map<String, Object>> userDetailsArr = null;
        // These two pseudo-roles are worked out per requester from the user record and never read
        // from the mapping cache. The result is null when the resolved user has no details.
        if ("$DEPT_HEAD$".equals(orgRoleName) || "$REPORTING_TO$".equals(orgRoleName)) {
            Long orgRoleUserId = null;
            if ("$DEPT_HEAD$".equals(orgRoleName)) {
                orgRoleUserId = userAdminUtil.getUserDepartmentHead(requesterId);
            }
            else {
                orgRoleUserId = userAdminUtil.getReportingTo(requesterId);
            }
            Map<String, Object> userDetails = userAdminUtil.getUserDetails(orgRoleUserId);
            if (userDetails != null) {
                userDetailsArr = new ArrayList<Map<String, Object>>();
                userDetailsArr.add(userDetails);
            }
        }
        else {
            Map<Long, Map<Long, List<Map<String, Object>>>> orgRoleUsers = getAssociatedUsersForOrgRoles();
            if (orgRoleUsers.containsKey(orgRoleId)) {
                Long entityValue = null;
                // A requester with no department leaves entityValue null. No key is null, so the
                // lookup below returns null.
                if ("DEPARTMENT".equalsIgnoreCase(associatedEntity)) {
                    entityValue = userAdminUtil.getUserDepartment(requesterId);
                }
                else if ("SITE".equalsIgnoreCase(associatedEntity)) {
                    entityValue = userAdminUtil.getUserSite(requesterId);
                    // A requester without a site matches the -1 bucket, which also holds mappings
                    // stored with no site.
                    if (entityValue == null) {
                        entityValue = -1L;
                    }
                }
                else if ("REGION".equalsIgnoreCase(associatedEntity)) {
                    Long userSiteId = userAdminUtil.getUserSite(requesterId);
                    entityValue = getRegionIdFromSite(userSiteId);
                }
                else if ("ORG".equalsIgnoreCase(associatedEntity)) {
                    entityValue = -1L;
                }
                // An associatedEntity outside the four known names leaves entityValue null, which
                // gives a null result. A role id missing from the cache also returns null, not an
                // empty list.
                userDetailsArr = orgRoleUsers.get(orgRoleId).get(entityValue);
            }
        }
        return userDetailsArr;
    }

    public Long getOrgRoleId(String orgRoleName) throws Exception {
        // Fixed ids 1 and 2 must match the ones getTrimmedOrgRoleForAPI hands out for depthead and
        // reportingto.
        if ("Dept Head".equalsIgnoreCase(orgRoleName)) {
            return 1L;
        }
        else if ("Reporting To".equalsIgnoreCase(orgRoleName)) {
            return 2L;
        }
        DataObject roleDO = getRoleDOFromCache();
        Criteria roleCrit = new Criteria(Column.getColumn("RoleDefinition", "ROLENAME"),
                orgRoleName, QueryConstants.EQUAL, false);
        Row orgRoleRow = roleDO.getRow("RoleDefinition", roleCrit);
        if (orgRoleRow != null) {
            return (Long) orgRoleRow.get("ROLEID");
        }
        // An unknown role name gives null rather than an exception.
        return null;
    }

    public JSONObject getTrimmedOrgRoleForAPI(Long orgRoleId, Boolean selectAll) throws Exception {
        JSONObject orgRoleJSON = null;
        if (orgRoleId != null) {
            // Comparing with a primitive unboxes the Long, so this compares values, not
            // references.
            if (orgRoleId == (long) 1) {
                orgRoleJSON = new JSONObject().put("id", "1").put("name", "depthead");
            }
            else if (orgRoleId == (long) 2) {
                orgRoleJSON = new JSONObject().put("id", "2").put("name", "reportingto");
            }
            else {
                DataObject roleDO = getRoleDOFromCache();
                Criteria roleCrit = new Criteria(Column.getColumn("RoleDefinition", "ROLEID"),
                        orgRoleId, QueryConstants.EQUAL, false);
                Row orgRoleRow = roleDO.getRow("RoleDefinition", roleCrit);
                if (orgRoleRow != null) {
                    // The id is returned as a string. validateAndGetOrgRoleId parses it back into
                    // a Long.
                    orgRoleJSON = new JSONObject().put("id", orgRoleRow.get("ROLEID").toString())
                            .put("name", (Object) orgRoleRow.get("ROLENAME".toString()));

                }
            }

        }
        return orgRoleJSON;
    }

    public Long validateAndGetOrgRoleId(JSONObject orgJson) throws Exception {
        // When both id and name are present, only id is used. optLong gives 0 for a non-numeric
        // id, so the lookup then goes through RoleDefinition with 0.
        if (orgJson.has("id")) {
            JSONObject orgRoleJson = getTrimmedOrgRoleForAPI(orgJson.optLong("id"), Boolean.FALSE);
            if (orgRoleJson != null) {
                // Returns the id only if the role exists, and null otherwise.
                return Long.valueOf(orgRoleJson.getString("id"));
            }
        }
        else if (orgJson.has("name")) {
            return getOrgRoleId(orgJson.getString("name"));
        }
        return null;

    }

    public ArrayList<String> getImpliedRolesForList(JSONArray rolesList) throws Exception {
        if (rolesList != null) {
            ArrayList<Long> roles = new ArrayList<Long>();
            for (int i = 0; i < rolesList.length(); i++) {
                // An entry without a numeric id adds 0 to the list.
                roles.add(rolesList.getJSONObject(i).optLong("id"));
            }
            if (roles.size() > 0) {
                return getImpliedRolesForIdList(roles);
            }
        }
        // Null input or an empty array gives null, not an empty list.
        return null;
    }

    public ArrayList<String> getImpliedRolesForUserId(Long userId) throws Exception {
        if (userId != null) {
            ArrayList<String> retRoleList = new ArrayList<String>();
            Long accountId = UserAdminUtil.getInstance().getAccountID(userId);
            if (accountId != null) {
                Hashtable roles = getAllRolesForUser(accountId);
                ArrayList<Long> rolesIdList = new ArrayList<Long>(roles.keySet());
                if (rolesIdList.size() > 0) {
                    return getImpliedRolesForIdList(rolesIdList);
                }
            }
        }
        // Null comes back when the user id or account is missing or the account has no roles. An
        // empty list is never returned.
        return null;
    }

    private ArrayList<String> getImpliedRolesForIdList(ArrayList<Long> rolesList) throws Exception {
        DataObject dObj = getRoleDetailsByIdList(rolesList);
        ArrayList<String> retRoleList = new ArrayList<String>();
        // Implied role names come first, followed by the names of the requested roles. A role that
        // is both requested and implied by another shows up twice.
        if (dObj.containsTable("IMPLEROLE")) {
            Iterator itr = dObj.getRows("IMPLEROLE");
            while (itr.hasNext()) {
                retRoleList.add((String) ((Row) itr.next()).get("NAME"));
            }
        }
        if (dObj.containsTable("AaaRole")) {
            Iterator itr = dObj.getRows("AaaRole");
            while (itr.hasNext()) {
                retRoleList.add((String) ((Row) itr.next()).get("NAME"));
            }
        }
        return retRoleList;
    }

    private DataObject getRoleDetailsByIdList(ArrayList<Long> roleList) throws Exception {
        logger.entering("RoleUtils", "getRoleDetailsByIdList ", roleList);
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
        Criteria crit = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleList.toArray(),
                QueryConstants.IN);
        sq.setCriteria(crit);
        String baseTableColumns[] = new String[] { "ROLE_ID" };
        String referencedTableColumns[] = new String[] { "ROLE_ID" };
        Join join = new Join("AaaRole", "AaaImpliedRole", baseTableColumns,
                referencedTableColumns, Join.LEFT_JOIN);
        sq.addJoin(join);
        // The second AaaRole join is aliased IMPLEROLE so implied role rows stay apart from the
        // requested role rows in the DataObject.
        Join sdroles = new Join("AaaImpliedRole", "AaaRole", new String[] { "IMPLIEDROLE_ID" },
                baseTableColumns, "AaaImpliedRole", "IMPLEROLE", Join.LEFT_JOIN);
        sq.addJoin(sdroles);
        sq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject roleDO = DataAccessUtil.getInstance().get(sq);

        // No matching role is an error, not an empty result. Through getImpliedRolesForIdList this
        // reaches both public callers.
        if (roleDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("Role does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance()
                    .getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }

        logger.exiting("RoleUtils", "getRoleDetailsByIdList", roleDO);
        return roleDO;
    }

    public Hashtable getAllRolesForUser(Long acctID) throws Exception {
        logger.entering("RoleUtils", "getAllRolesForUser", acctID);
        Hashtable roles = new Hashtable();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
        Join join = new Join("SDAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" },
                new String[] { "ROLE_ID" }, Join.LEFT_JOIN);
        sq.addJoin(join);

        Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), acctID,
                QueryConstants.EQUAL);
        sq.setCriteria(crit);

        sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        sq.addSelectColumn(Column.getColumn("AaaRole", "NAME"));

        DataObject userRoles = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINEST, "SelectQuery return object is {0}", userRoles);
        // Only rows that joined to an AaaRole row are read, so authorizations without a matching
        // role are skipped.
        Iterator it = userRoles.getRows("AaaRole");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // Hashtable rejects null keys and values, so a role row with a null NAME throws
            // NullPointerException here.
            roles.put(row.get("ROLE_ID"), row.get("NAME"));
        }
        logger.exiting("RoleUtils", "getAllRolesForUser", roles);
        return roles;
    }

    public void updateAdminEntity(String entityName, Long entityId, JSONObject inputJson)
            throws Exception {
        APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(entityName, entityId, null, inputJson,
                null, true, false, true, false, null, false);
        Boolean isSuccess = Boolean.FALSE;
        List<EntityMessages> responseMsgs = apiRequest.er.getMessages();
        // One SUCCESS message is enough, even if other messages report errors. An empty message
        // list counts as failure and throws.
        for (EntityMessages msg : responseMsgs) {
            if (MessageType.SUCCESS == msg.getFinalStatus()) {
                isSuccess = true;
            }
        }
        if (!isSuccess) {
            logger.log(Level.SEVERE, "Error while updating organization roles assignment.");
            throw new Exception("Error while updating organization roles assignment.");
        }

    }

    public Map<Long, String> getGroupRolesAsMap() {
        Map<Long, String> groupRoles = new HashMap<Long, String>();
        DataObject dobj = getRoleDOFromCache();
        try {

            if (dobj.containsTable("OrgRoles")) {
                Iterator it = dobj.getRows("OrgRoles");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    // The match is exact and case-sensitive on "GROUP". Rows with any other
                    // associated entity are left out.
                    if ("GROUP".equals(r.get("ASSOCIATEDENTITY"))) {
                        groupRoles.put(((Long) r.get("ORGROLEID")), (String) r.get("ORGROLENAME"));
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return groupRoles;
    }

    public void handleGroupRoleAssociationDeletion(Long groupID) {
        Criteria groupCrit = new Criteria(Column.getColumn("QueueRoleToUserMapping", "QUEUEID"),
                groupID, QueryConstants.EQUAL);
        try {
            // Removes every queue role mapping for the group whatever the role. Failures are only
            // logged, so the caller cannot tell whether the deletion happened.
            ResourcesUtil.getInstance().delete(groupCrit);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Error while deleting support group role associations when group's site is marked inactive");
            e.printStackTrace();
        }

    }

}
