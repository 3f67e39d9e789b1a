package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleUtils {

    private static Logger logger = Logger.getLogger(RoleUtils.class.getName());
    // the order of constants should be same as the order of entities in ASSOCIATED_ENTITY 
    private static final String[] ASSOCIATION_TABLES = {"OrganizationRoleToUserMapping", "RegionRoleToUserMapping", "DeptRoleToUserMapping", "SiteRoleToUserMapping", "QueueRoleToUserMapping"};
    /**
     * Index 0 is a blank placeholder. Every use checks for "ORG" first, so the organization
     * mapping is never filtered by an entity column.
     */
    private static final String[] ASSOCIATION_ENTITY_COLUMNS = {" ", "REGIONID", "DEPTID", "SITEID", "QUEUEID"};
    /**
     * The position of each entry selects the matching table and column in the two arrays above.
     */
    private static final String[] ASSOCIATED_ENTITY = {"ORG", "REGION", "DEPARTMENT", "SITE", "GROUP"};
    /**
     * generic entities
     */
    public static final String[] ENTITIES = {"org", "region", "department", "site", "support_group"};

    /**
     * Returns the roles grouped by associated entity type. The entity argument is either a
     * comma-separated list of role ids or one associated-entity name; when it is null, all roles
     * are returned.
     */
    public JSONObject getOrgRoles(JSONObject ipJson, String entity, boolean needOrdered) {
        JSONObject result = new JSONObject();
        JSONObject innerJson = new JSONObject();
        JSONObject listInfo = null;
        JSONArray entarr = new JSONArray();

        HashMap<String, JSONArray> entmap = new HashMap<>();
        Map<String, String> allFields = new HashMap<>();
        allFields.put("id", "0.ORGROLEID");
        allFields.put("symbol", "0.ORGROLENAME");
        allFields.put("description", "0.DESCRIPTION");
        allFields.put("name", "1.ROLENAME");
        allFields.put("configured_users", "");
        allFields.put("configured_count", "");
        allFields.put("user_details", "");

        logger.log(Level.FINE, " in getOrgRoles ");

        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
            Join j1 = new Join("OrgRoles", "RoleDefinition", new String[]{"ORGROLEID"}, new String[]{"ROLEID"}, 2);
            sql.addJoin(j1);
            sql.addSelectColumn(Column.getColumn("OrgRoles", "*"));
            sql.addSelectColumn(Column.getColumn("RoleDefinition", "*"));
            List<Long> roleIds = new ArrayList<>();
            if (entity != null) {
                try {
                    String[] ents = entity.split(",");
                    for (String ent : ents) {
                        // Ids of 2 or less are dropped. A token that is not a number throws, and
                        // then the whole string, not the single token, is matched as an
                        // associated-entity name, and any ids already parsed are discarded.
                        if (Long.parseLong(ent) > 2) {
                            roleIds.add(Long.parseLong(ent));
                        }
                    }
                    sql.setCriteria(new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), roleIds.toArray(new Long[roleIds.size()]), 8));
                } catch (NumberFormatException nfe) {
                    sql.setCriteria(new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), entity, 0));
                }
            }
            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            List<String> reqFields = getRequiredFields(ipJson, allFields);
            if (dObject.containsTable("OrgRoles")) {
                Iterator it = dObject.getRows("OrgRoles");
                while (it.hasNext()) {
                    innerJson = new JSONObject();
                    Row[] rows = new Row[2];
                    rows[0] = (Row) it.next();
                    // get corresponding role details
                    Criteria rCrit = new Criteria(Column.getColumn("RoleDefinition", "ROLEID"), rows[0].get("ORGROLEID"), 0);
                    // Both tables share one DataObject from the join, so the matching
                    // RoleDefinition row is found by ROLEID.
                    rows[1] = dObject.getRow("RoleDefinition", rCrit);

                    String assEntity = (String) rows[0].get("ASSOCIATEDENTITY");
                    long roleId = ((Long)rows[0].get("ORGROLEID")).longValue();
                    // support for configured roles - orgroles without users(only users in org roles)
                    
                    if (reqFields.contains("configured_count") || reqFields.contains("configured_users")) {
                        // ORG roles get configured_users and every other type gets
                        // configured_count, so a role never carries both.
                        if (!assEntity.equals("ORG")) {
                            innerJson.put("configured_count", getConfiguredRolesCount(roleId).opt(String.valueOf(roleId)));
                        }
                        else{
                            // This removes list_info from the caller's ipJson. Every later call in
                            // this request, including the user_details lookup below and the rows
                            // after this one, then runs without paging.
                            ipJson.remove("list_info");
                            JSONObject confUsers = getUsersForRole(ipJson, roleId, assEntity);   
                            innerJson.put("configured_users", confUsers.optJSONArray("users"));
                        }
                    }
                    
                    if (reqFields.contains("user_details")) {
                        try {
                          JSONObject userDetails = getOrgRolesForRoleId(ipJson, roleId, needOrdered, false);
                          // This is overwritten for each role, so the response carries the
                          // list_info of the last role that fetched user details.
                          listInfo = userDetails.optJSONObject("list_info");              
                          innerJson.put("user_details", (JSONArray) userDetails.opt("users"));
                        }
                        catch (NumberFormatException nfe) {
                            logger.log(Level.SEVERE, " user_details cannot be processed for the given set of inputs! ");
                        }
                    }
                    
                    for (String key : reqFields) {
                        if (!key.equals("configured_count") && !key.equals("configured_users") && !key.equals("user_details")) {                            
                            // Field values have the form "table.column", where the number picks
                            // rows[0] (OrgRoles) or rows[1] (RoleDefinition). For example,
                            // "1.ROLENAME" reads ROLENAME from the RoleDefinition row.
                            String[] temp = allFields.get(key).split("\\.");
                            int tableIdx = Integer.parseInt(temp[0]);
                            innerJson.put(key, rows[tableIdx].get(temp[1]));
                        }
                    }
                    if (!entmap.containsKey(assEntity)) {
                        entmap.put(assEntity, (new JSONArray()).put(innerJson));
                    } else {
                        entmap.get(assEntity).put(innerJson);
                    }
                }
            }
            
            JSONObject counts = new JSONObject();
            if (ipJson.optBoolean("need_count")) {
                if (entity != null ) {
                    counts = getRoleCountForEntity(entity.split(","));
                }
                else {
                    counts = getRoleCountForEntity(null);
                }
            }
            
            // The HashMap gives no fixed order, so the order of entity types in "orgroles" can
            // vary.
            for (String key : entmap.keySet()) {
                JSONObject obj = new JSONObject();
                obj.put("orgrole_type", key);
                obj.put("role_details", entmap.get(key));
                if (ipJson.optBoolean("need_count")) {
                    obj.put("count", counts.opt(key));
                }
                entarr.put(obj);
            }
            result.put("orgroles", entarr);
            if (listInfo != null) {
                result.put("list_info", listInfo);
            }
            JSONObject statusJson = new JSONObject();
            statusJson.put("status", "success");
            statusJson.put("status_code", 2000);
            result.put("response_status", statusJson);
            

        } catch (Exception e) {
            e.printStackTrace();
            try {
                innerJson = new JSONObject();
                innerJson.put("status", "failure");
                innerJson.put("status_code", 400);
                result.put("response_status", innerJson);
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }   
        
        return result;
    }

    /**
     * Returns each role and user mapped to one entity instance, paged by list_info. For ORG, every
     * organization-role mapping is returned.
     */
    public JSONObject getOrgRolesForEntity(JSONObject ipJson, String entity, Long entityId) {

        Map<String, String> allFields = new HashMap<>();
        allFields.put("role_name", "0.ROLENAME");
        allFields.put("email_id", "0.EMAILID");
        allFields.put("first_name", "1.FIRST_NAME");
        allFields.put("last_name", "1.LAST_NAME");
        allFields.put("job_title", "2.JOBTITLE");
        allFields.put("is_vip_user", "2.ISVIPUSER");
        JSONObject result = new JSONObject();
        int limit = 0;
        int offset = 0;
        int count = 0;
        boolean needCount = false;
        boolean flag = false;

        logger.log(Level.FINE, " in getOrgRolesForEntity ");

        try {
            int entityIndex = 0;
            // Only the first four entries are searched. Any other value, GROUP included, keeps
            // index 0, which means the organization mapping table.
            for (int i = 0; i < ASSOCIATED_ENTITY.length - 1; i++) {
                if (ASSOCIATED_ENTITY[i].equals(entity)) {
                    entityIndex = i;
                    break;
                }
            }
            
            // a site id of -1 means no site and is queried as null
            if("SITE".equals(entity) && entityId.longValue() == -1L){ 
                entityId = null;
            }

            // need to fetch roles for all dept/sites etc along with users
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
            Join j1 = new Join("OrgRoles", ASSOCIATION_TABLES[entityIndex], new String[]{"ORGROLEID"}, new String[]{"ORGROLEID"}, 2);
            Join j2 = new Join("OrgRoles", "RoleDefinition", new String[]{"ORGROLEID"}, new String[]{"ROLEID"}, 2);
            sql.addJoin(j1);
            sql.addJoin(j2);
            Join j3 = new Join(ASSOCIATION_TABLES[entityIndex], "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 2);
            sql.addJoin(j3);

            sql.addSelectColumn(Column.getColumn("OrgRoles", "*"));
            sql.addSelectColumn(Column.getColumn(ASSOCIATION_TABLES[entityIndex], "*"));
            sql.addSelectColumn(Column.getColumn("RoleDefinition", "*"));
            Criteria c1 = new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), entity, 0, false);
            if (!"ORG".equals(entity)) {
                Criteria c2 = new Criteria(Column.getColumn(ASSOCIATION_TABLES[entityIndex], ASSOCIATION_ENTITY_COLUMNS[entityIndex]), entityId, 0);
                sql.setCriteria(c1.and(c2));
            } else {
                sql.setCriteria(c1);
            }

            JSONObject listInfo = (JSONObject) ipJson.opt("list_info");
            JSONObject innerJson = new JSONObject();
            JSONObject configJson = new JSONObject();
            if (listInfo != null) {
                if (listInfo.opt("start_index") != null && listInfo.opt("row_count") != null) {
                    offset = listInfo.getInt("start_index");
                    limit = listInfo.getInt("row_count");
                    // One row more than row_count is fetched so that has_more_rows can be set. For
                    // example, row_count 10 asks for 11 rows, and the 11th only sets the flag.
                    Range range = new Range(offset, limit + 1);
                    sql.setRange(range);
                }
                if (listInfo.opt("get_total_count") != null) {
                    needCount = listInfo.getBoolean("get_total_count");
                }
            }

            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            List<String> reqFields = getRequiredFields(ipJson, allFields);
            if (dObject.containsTable("OrgRoles")) {
                Iterator it1 = dObject.getRows(ASSOCIATION_TABLES[entityIndex]);
                // These indexes match the number prefixes in allFields: 0 is AaaContactInfo, 1 is
                // AaaUser and 2 is SDUser. Values come from the cached user DataObject, not from
                // this query.
                String[] tables = new String[]{"AaaContactInfo", "AaaUser", "SDUser"};
                
                while (it1.hasNext()) {
                    JSONObject roleJson = new JSONObject();
                    Row r1 = (Row) it1.next();
                    // get corresponding role details
                    Criteria crit = new Criteria(Column.getColumn("RoleDefinition", "ROLEID"), r1.get("ORGROLEID"), 0);
                    Row r2 = dObject.getRow("RoleDefinition", crit);

                    count++;
                    // Rows past the limit are skipped, not broken out of, so count keeps growing
                    // while the extra row is still marked.
                    if (listInfo != null && listInfo.opt("row_count") != null && count > limit) {
                        flag = true;
                        continue;
                    }

                    Long userId = r1.getLong("USERID");
                    DataObject usrDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);

                    // The role id is only included along with role_name.
                    if (reqFields.contains("role_name")) {
                        roleJson.put("role_name", r2.get("ROLENAME"));
                        roleJson.put("id", r1.get("ORGROLEID"));
                    }
                    
                    JSONObject userJson = new JSONObject();

                    for (String key : reqFields) {
                        String[] temp = allFields.get(key).split("\\.");
                        int tableIdx = Integer.parseInt(temp[0]);
                        try {
                            // A value that cannot be read is logged, and its key is left out of
                            // the user object.
                            userJson.put(key, usrDO.getFirstValue(tables[tableIdx], temp[1]));
                        } catch (Exception e) {
                            logger.log(Level.FINE, " key " + key + " was not found!! ");
                        }
                    }
                    userJson.put("id", String.valueOf(userId));
                    roleJson.put("user", userJson);
                    configJson.append("config_roles", roleJson);
                }

                JSONObject entityJson = getEntityDetails(entity, entityId);
                // A null site id is reported back as -1, the same value the caller passed.
                configJson.put("id",  "SITE".equals(entity) && entityId == null ? -1L : entityId);
                // When the entity has no name, this throws, and the caller gets a failure status
                // carrying this message instead of the roles already built.
                if (entityJson.opt("name") == null) {
                    throw new Exception("The given entity "+("SITE".equals(entity) && entityId == null ? -1L : entityId)+" of type '" + entity + "' does not contain any roles associated with it!");
                }
                if (entityJson.opt("name") != null) {
                    configJson.put("name", entityJson.get("name"));
                } else {
                    configJson.put("name", "");
                }
                innerJson.put("orgrole_type", entity);
                innerJson.append("config_details", configJson);
                result.append("orgroles", innerJson);
            }
            if (listInfo != null) {
                JSONObject listJson = new JSONObject();
                listJson.put("row_count", limit);
                listJson.put("start_index", offset);
                listJson.put("has_more_rows", flag);
                listJson.put("get_total_count", needCount);
                if (needCount) {
                    // This counts distinct roles, while the page above counts mapping rows.
                    int cnt = getRolesForEntityCount(entity, entityId);
                    listJson.put("total_count", cnt);
                }
                result.put("list_info", listJson);
            }
            JSONObject statusJson = new JSONObject();
            statusJson.put("status", "success");
            statusJson.put("status_code", 2000);
            result.put("response_status", statusJson);

        } catch (Exception e) {
            e.printStackTrace();
            try {
                JSONObject innerJson = new JSONObject();
                innerJson.put("status", "failure");
                innerJson.put("status_code", 400);
				innerJson.put("message", e.getMessage());
                result.put("response_status", innerJson);
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Counts the distinct roles mapped to the entity instance. Any error returns the count reached
     * so far, normally 0.
     */
    private int getRolesForEntityCount(String entity, Long entityId) {
        int count = 0;
        Connection conn = null;
        DataSet ds = null;

        logger.log(Level.FINE, " in getRolesForEntityCount ");

        try {
            int entityIndex = 0;
            for (int i = 0; i < ASSOCIATED_ENTITY.length - 1; i++) {
                if (ASSOCIATED_ENTITY[i].equals(entity)) {
                    entityIndex = i;
                    break;
                }
            }

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
            Join j1 = new Join("OrgRoles", ASSOCIATION_TABLES[entityIndex], new String[]{"ORGROLEID"}, new String[]{"ORGROLEID"}, 2);
            sql.addJoin(j1);

            sql.addSelectColumn(Column.getColumn(ASSOCIATION_TABLES[entityIndex], "ORGROLEID").distinct().count());
            Criteria c1 = new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), entity, 0, false);
            if (!"ORG".equals(entity)) {
                Criteria c2 = new Criteria(Column.getColumn(ASSOCIATION_TABLES[entityIndex], ASSOCIATION_ENTITY_COLUMNS[entityIndex]), entityId, 0);
                sql.setCriteria(c1.and(c2));
            } else {
                sql.setCriteria(c1);
            }
            
            RelationalAPI rapi = RelationalAPI.getInstance();
            conn = rapi.getConnection();
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            ds = rapi.executeQuery(sql, conn);
            // The aggregate query returns a single row, so the last value read is the count.
            while (ds.next()) {
                count = ds.getInt(1);
            }

            return count;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtilities.closeQuietly(ds);
            DBUtilities.closeQuietly(conn);
        }

        return count;
    }

    /**
     * With needOrdered the ordered user list is returned; otherwise users are listed under the
     * role's entity name. Errors give status 400.
     */
    public JSONObject getOrgRolesForRoleId(JSONObject ipJson, Long roleId, boolean needOrdered, boolean isUserSorted) {
        logger.log(Level.FINE, " in getOrgRolesForRoleId ");

        JSONObject innerJson;
        JSONObject result = new JSONObject();

        try {
            if (needOrdered) {
                result = getOrderedUsersForRole(ipJson, roleId);
            } else {
                result = getUsersForRole(ipJson, roleId, isUserSorted, getEntityName(roleId));
            }
            JSONObject statusJson = new JSONObject();
            statusJson.put("status", "success");
            statusJson.put("status_code", 2000);
            result.put("response_status", statusJson);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                innerJson = new JSONObject();
                innerJson.put("status", "failure");
                innerJson.put("status_code", 400);
                result.put("response_status", innerJson);
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Lists every role the user holds across entity types, with one user_details object per role
     * and the matching entities gathered under config_details.
     */
    public JSONObject getOrgRolesForUserId(JSONObject ipJson, Long userId) {

        JSONObject innerJson;
        JSONObject result = new JSONObject();
        JSONObject response = new JSONObject();

        logger.log(Level.FINE, " in getOrgRolesForUserId ");

        try {
            long oldid = -1L;
            Long entval = -1L;
            JSONObject roleJson = new JSONObject();
            JSONObject userJson = new JSONObject();
            DataObject dobj = getRoleDOFromCache();
            // Only the first four mapping tables are scanned, in the same order as
            // ASSOCIATED_ENTITY.
            for (int j = 0; j < ENTITIES.length - 1; j++) {
                // Sorting by MAPPINGID fixes the order in which the grouping below sees rows.
                dobj.sortRows(ASSOCIATION_TABLES[j], new SortColumn[]{new SortColumn(Column.getColumn(ASSOCIATION_TABLES[j], "MAPPINGID"), true)});
                Iterator rows = dobj.getRows(ASSOCIATION_TABLES[j], new Criteria(Column.getColumn(ASSOCIATION_TABLES[j], "USERID"), userId, 0));
                while (rows.hasNext()) {
                    Row roleRow = (Row) rows.next();
                    JSONObject tempObj = getOrgRoleDetails(roleRow.getLong("ORGROLEID"));
                    long orgroleid = roleRow.getLong("ORGROLEID");
                    // The first row seeds oldid, so nothing is appended before a role has been
                    // filled.
                    if (oldid == -1L) {
                        oldid = orgroleid;
                    }
                    String ent = ASSOCIATED_ENTITY[j];
                    if (!"ORG".equals(ent)) {
                        // A null entity column becomes -1. For ORG, entval keeps whatever value it
                        // last held.
                        entval = roleRow.get(ASSOCIATION_ENTITY_COLUMNS[j]) == null ? -1L : (Long) roleRow.getLong(ASSOCIATION_ENTITY_COLUMNS[j]);
                    }
                    String roleName = tempObj.getString("name");
                    // Rows are merged into one role object only while consecutive rows share an
                    // ORGROLEID. When the id changes, the finished role is appended and the role
                    // and user objects start fresh.
                    if (oldid != orgroleid) {
                        result.append("role_details", roleJson);
                        roleJson = new JSONObject();
                        userJson = new JSONObject();
                        oldid = orgroleid;
                    }
                    roleJson.put("orgrole_type", ent);
                    roleJson.put("role_name", roleName);
                    roleJson.put("id", oldid);
                    userJson.put("id", userId);
                    DataObject usrDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
                    userJson.put("first_name", usrDO.getFirstValue("AaaUser", "FIRST_NAME"));
                    userJson.put("last_name", usrDO.getFirstValue("AaaUser", "LAST_NAME"));
                    userJson.put("is_vip_user", usrDO.getFirstValue("SDUser", "ISVIPUSER"));
                    JSONObject entityJson = getEntityDetails(ent, entval);
                    // An entity that is not found adds no config_details entry.
                    if (entityJson.opt("id") != null) {
                        userJson.append("config_details", entityJson);
                    }
                    roleJson.put("user_details", userJson);

                }
            }
            // This appends the last role still open. A user with no mappings still gets one empty
            // object here.
            result.append("role_details", roleJson);

            JSONObject statusJson = new JSONObject();
            statusJson.put("status", "success");
            statusJson.put("status_code", 2000);
            response.append("orgroles", result);
            response.put("response_status", statusJson);

        } catch (Exception e) {
            e.printStackTrace();
            try {
                innerJson = new JSONObject();
                innerJson.put("status", "failure");
                innerJson.put("status_code", 400);
                response.put("response_status", innerJson);
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Returns the requested field names that are known in allFields. When required_fields is
     * absent, every known key is returned, so getOrgRoles then also runs the configured and
     * user-detail lookups.
     */
    private List<String> getRequiredFields(JSONObject ipJson, Map allFields) {
        logger.log(Level.FINE, " in getRequiredFields ");
        List<String> reqFields = new ArrayList<>();
        JSONArray jsonArray = ipJson.optJSONArray("required_fields");
        if (jsonArray != null) {
            int len = jsonArray.length();
            try {
                for (int i = 0; i < len; i++) {
                    // Non-string entries are kept as text. The first failure stops reading the
                    // remaining entries.
                    reqFields.add((String) jsonArray.get(i).toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Unknown names are dropped here, and duplicates are kept.
            reqFields.retainAll(allFields.keySet());
        } else {
            reqFields.addAll(allFields.keySet());
        }
        return reqFields;
    }
}
