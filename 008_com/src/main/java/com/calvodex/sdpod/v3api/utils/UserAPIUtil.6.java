package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAPIUtil {

    /**
     * Returns false only when both the SDAdmin and the SDSiteAdmin role ids are among the
     * associated roles. Repeated ids count once, so [SDAdmin, SDAdmin] gives true and [SDAdmin,
     * SDSiteAdmin] gives false.
     */
    public Boolean isValidateRoles(UserBean inputJSON) throws Exception {
        JSONArray jArray = inputJSON.getAssociatedRoles();
        // An empty role list skips the check and counts as valid.
        if(jArray.length()>0) {
            ArrayList<Long> list = new ArrayList<>();
            Long adminRoleID = getRoleId("SDAdmin");
            Long siteAdminRoleID = getRoleId("SDSiteAdmin");
            int count = 0;
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObj = jArray.getJSONObject(i);
                if(!list.contains(jObj.getLong("id")) && (jObj.getLong("id") == adminRoleID || jObj.getLong("id") == siteAdminRoleID)) {
                    count++;
                    list.add(jObj.getLong("id"));
                }
            }
            if(count>=2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns normally when the input is allowed. Each violation throws SDPAPIException with code
     * 4002 and the offending field name.
     */
    public void isSDSiteAdminAllowed(EntityBeanObject inputData, Long loggedInUserID) throws Exception {
        if (inputData.has("associated_roles")) {
            JSONArray jArray = inputData.getJSONArray("associated_roles");
            Long adminRoleID = getRoleId("SDAdmin");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObj = jArray.getJSONObject(i);
                // A single SDAdmin entry rejects the whole request.
                if (jObj.getLong("id") == adminRoleID) {
                    throw new SDPAPIException("sdp.api.exception.sdsiteadmin.cannot.assign.sdadmin", 4002, "associated_roles");
                }
            }
        }

        Object[] loggedUserSitesArr = UserAdminUtil.getInstance().getUserSiteIDs(loggedInUserID);

        if (inputData.has("associated_sites")) {
            JSONArray jArray = inputData.getJSONArray("associated_sites");
            Boolean isValid = true;
            // When the logged-in user has no site list, the site check is skipped entirely.
            if(loggedUserSitesArr != null) {
                ArrayList<String> loggedUserSites = new ArrayList<>();
                for(int i=0;i<loggedUserSitesArr.length;i++) {
                    // Sites are compared as strings because the request ids below are also
                    // converted with toString.
                    loggedUserSites.add(loggedUserSitesArr[i].toString());
                }
                for (int i = 0; i < jArray.length(); i++) {
                    String id = jArray.getJSONObject(i).get("id").toString();
                    // -1 in the request is rewritten to the text "null" so it can match a site
                    // entry whose string form is "null".
                    if ("-1".equals(id)) {
                        id = "null";
                    }
                    if (!loggedUserSites.contains(id)) {
                        throw new SDPAPIException("sdp.api.exception.sdsiteadmin.only.associate.their.associatedsites.to.technician", 4002, "associated_sites");
                    }
                }
            }
        }

        // With a department given, its site must be in the logged-in user's site mapping.
        if(inputData.has("department") && !inputData.isNull("department")) {
            JSONObject dptJSON = inputData.getJSONObject("department");
            if (dptJSON.has("id") && !dptJSON.isNull("id")) {
                Long siteID = AssetUtil.getInstance().getSiteDepartment(dptJSON.getLong("id"));
                Vector<Long> list = ServiceDeskUtil.getInstance().getUserSiteMappingCache(loggedInUserID);
                if(!list.contains(siteID)) {
                    throw new SDPAPIException("sdp.api.exception.unauthorized.for.associate.department", 4002, "department");
                }
            }
        }
        else if((!inputData.has("department") || inputData.isNull("department")) && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") ){
            throw new SDPAPIException("sdp.api.exception.unauthorized.for.associate.department", 4002, "department");
        }
    }

    public void convertTOJSON(EntityBeanObject toReturn, APIRequest apiRequest, DataObject dObj, Entity entity) throws Exception {

        if (toReturn.has("associated_sites")) {
            JSONArray jArray = toReturn.getJSONArray("associated_sites");
            JSONArray value = new JSONArray();
            Boolean isNotInAnySiteExist = false;
            for (int i = 0; i < jArray.length(); i++) {
                Object obj = jArray.get(i);
                // Null site entries become a placeholder site with id -1 and a fixed display name.
                if (obj == null || obj == JSONObject.NULL) {
                    EntityBeanObject jObj = EntityBeanUtil.getTempObject("site", -1L);
                    jObj.put("name", "Not associated to any site");
                    value.put(jObj);
                    isNotInAnySiteExist = true;
                } else {
                    value.put(jArray.get(i));
                }
            }

            // The flag stops a second placeholder when a null entry was already converted above.
            // Otherwise a UserSiteMapping row with a null SITEID also adds it.
            if(dObj.containsTable("UserSiteMapping") && !isNotInAnySiteExist) {
                Row row = dObj.getRow("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, 0));
                if (row != null) {
                    EntityBeanObject jObj = EntityBeanUtil.getTempObject("site", -1L);
                    jObj.put("name", "Not associated to any site");
                    value.put(jObj);
                }
            }
            toReturn.put("associated_sites", value);
        }
        Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
        // && binds tighter than ||, so this reads: (schedule run and (helpdesk set or no MDH
        // setup)) or (not the orguser directory and the user type is not Requester).
        if ((isSchedule != null && isSchedule.equals("true")) && (MDHThreadLocal.getHelpdesk() != null || !MDHSettings.getInstance().isMDHSetup()) || !isEsmDirectory(entity.getName()) && !("Requester".equals(ServiceDeskUtil.getInstance().getUserType()))) {
            Long ciTypeID = null;
            // The CI type from the fetched data is preferred; the request is consulted only when
            // the CIType table is absent.
            if (dObj.containsTable("CIType")) {
                ciTypeID = (Long) dObj.getFirstRow("CIType").get("TYPEID");
            } else {
                ciTypeID = getCITypeID(apiRequest);
            }

            if (ciTypeID != null && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && !AssetUtil.isRemote) {
                getCIAttributesData(toReturn, ciTypeID);
            }
        }
    }

    private Hashtable getAllRolesForUser(Long acctID) throws Exception {
        Hashtable roles = new Hashtable();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
        Join join = new Join("AaaRole", "SDAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1);
        sq.addJoin(join);
        Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), acctID, 0);
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        sq.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
        DataObject userRoles = DataAccessUtil.getInstance().get(sq);
        Iterator it = userRoles.getRows("AaaRole");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            roles.put(row.get("ROLE_ID"), row.get("NAME"));
        }
        return roles;
    }

    /**
     * The whole SDUserType table is read once and kept in the cache under SDUSERTYPE_DO. Returns
     * null when no row has the given TYPE.
     */
    public Long getSDUserTypeID(String typeName) throws Exception {
        Long toReturnID = null;
        ArrayList<String> tableNames = new ArrayList<>();
        tableNames.add("SDUserType");
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("SDUSERTYPE_DO", tableNames, true);
        if (dObj == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUserType"));
            sql.addSelectColumn(Column.getColumn("SDUserType","*"));
            dObj = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("SDUSERTYPE_DO",dObj,tableNames);
        }
        if (dObj != null) {
            Row row = dObj.getRow("SDUserType", new Criteria(Column.getColumn("SDUserType", "TYPE"), typeName, 0));
            if (row != null) {
                toReturnID = (Long) row.get("TYPEID");
            }
        }
        return toReturnID;
    }

    public void userAddHandler(DataObject dObj, APIRequest apiRequest, Entity entity) throws Exception {
        Object userID = dObj.getRow("AaaUser").get("USER_ID");
        UserBean inputJSON = (UserBean) apiRequest.inputData.getCurrentBeanObject();
        // The SDUser row is changed in place, and updateRow below records those changes in the
        // data object.
        Row row = dObj.getFirstRow("SDUser");

        String isFrom = inputJSON.optString("isFrom");
        if (isFrom != null && !"".equals(isFrom)) {
            if (isFrom.equals("LDAP")) {
                row.set("LDAP_ID", inputJSON.optString("ldap_id"));
                row.set("USER_DN", inputJSON.optString("dn"));
            } else if (isFrom.equals("AD")) {
                row.set("IS_IN_AD", "true");
                row.set("DOMAIN_ID", inputJSON.optLong("domain_id"));
            }
        }

        Boolean isAEBuild = ServiceDeskUtil.getInstance().isAssetBuild();
        if (isAEBuild) {
            row.set("ISVIPUSER", false);
        }

        row.set("TYPEID", getSDUserTypeID("OrganizationUser"));
        handleTelephonyForUser(inputJSON, row);
        dObj.updateRow(row);

        if (dObj.containsTable("AaaContactInfo")) {
            setContactInfo(dObj);
        }

        // If No password given modify the data object
        if (dObj.containsTable("AaaLogin")) {
            Row aaaRow = dObj.getFirstRow("AaaLogin");
            // A login without a NAME means no login account is wanted, so the login rows and the
            // password row are removed.
            if (aaaRow.get("NAME") != null) {
                setAccountInfo(inputJSON, dObj, entity);
            } else {
                dObj.deleteRows("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, 0));
                aaaRow = dObj.getFirstRow("AaaPassword");
                dObj.deleteRow(aaaRow);
            }
        }

        if (!"technician".equals(entity.getName())) {
            requesterAddHandler(dObj, apiRequest);
        }

        if (dObj.containsTable("SDUserProjectRoles")) {
            Row sdRow = dObj.getFirstRow("SDUserProjectRoles");
            sdRow.set("USERID", userID);
            dObj.updateRow(sdRow);
        }

        // This reduces to: not an asset build, or the entity is technician.
        if (!isAEBuild || ("technician".equals(entity.getName()) && isAEBuild)) {
            Row r_user_status = new Row("AaaUserStatus");
            r_user_status.set("USER_ID", userID);
            // The input must carry created_time with a value; getJSONObject throws when it is
            // absent.
            r_user_status.set("UPDATEDTIME", inputJSON.getJSONObject("created_time").get("value"));
            dObj.addRow(r_user_status);
        }

        if (dObj.containsTable("UserDepartment")) {
            row = dObj.getFirstRow("UserDepartment");
            // A department link missing either side is dropped rather than saved half filled.
            if (row.get("DEPTID") == null || row.get("USERID") == null) {
                dObj.deleteRow(row);
            }
        }

        if (dObj.containsTable("UserAdditionalFields")) {
            Row adRow = dObj.getFirstRow("UserAdditionalFields");
            adRow.set("INSTANCE_ID", userID);
            dObj.updateRow(adRow);
        }
        // row still holds the UserDepartment row fetched above; its DEPTID and USERID pick the
        // site time zone.
        if ((!"technician".equals(entity.getName()) || ServiceDeskUtil.getInstance().isMSPLicense()) && dObj.containsTable("UserDepartment")) {
            setSiteTimeZoneToUser(new Long(row.get("DEPTID").toString()), row.get("USERID"), dObj);
        }

        // This removes any PortalUsers row, so the PortalUsers row read below comes from the
        // portal user step, not from the request.
        deleteUnwantedRowsFromDO(inputJSON, dObj);

        Long ciTypeID = getCITypeID(apiRequest);
        // The CI type id is kept in the thread-local store for later steps of the same request.
        MDHThreadLocal.setAdditionalInfo("citype_id", ciTypeID);
        // Without MDH every entity reaches this block; with MDH only "user" does.
        if (!MDHSettings.getInstance().isMDHSetup() || "user".equals(entity.getName())) {
            if (!MDHSettings.getInstance().isMDHSetup()) {
                addDynamicUsers(dObj);
            } else {
                // The generated values are filled in first so the USER_ID passed on is the
                // generated id.
                dObj = DataAccessUtil.getInstance().fillGeneratedValues(dObj);
                associatePortalUsers((Long) dObj.getFirstValue("AaaUser", "USER_ID"), dObj);
            }
            row = dObj.getFirstRow("PortalUsers");
            if (inputJSON.has("cost_per_hour") && inputJSON.get("cost_per_hour") != JSONObject.NULL) {
                // The value must already be a Double for this cast. NaN leaves the stored cost
                // untouched.
                Double costPerHour = (Double)inputJSON.get("cost_per_hour");
                if(!Double.isNaN(costPerHour)) {
                    row.set("COSTPERHOUR", costPerHour);
                    dObj.updateRow(row);
                }
            }
            if (inputJSON.has("citype_id")) {
                row = dObj.getFirstRow("CI");
                row.set("CITYPEID", inputJSON.get("citype_id"));
                dObj.updateRow(row);
            }
        }
    }

    /**
     * An SDUserProfile row is added only when the department's site has a TIMEZONEID.
     */
    private void setSiteTimeZoneToUser(Long deptID, Object userID, DataObject dobj) throws Exception {
        Long siteID = getSiteIDForDepartment(deptID);
        if(siteID != null && !"null".equals(siteID)){
            Long timeZone = null;
            DataObject dObj = getDepartmentSiteCache();
            if(dObj != null && dObj.containsTable("SiteDefinition")){
                Row row = dObj.getRow("SiteDefinition",new Criteria(Column.getColumn("SiteDefinition","SITEID"),siteID,0));
                if(row != null && row.get("TIMEZONEID") != null){
                    timeZone = (Long) row.get("TIMEZONEID");
                }
            }
            if(timeZone != null){
                Row sdUserProfile = new Row("SDUserProfile");
                sdUserProfile.set("USERID", userID);
                sdUserProfile.set("TIMEZONEID", timeZone);
                dobj.addRow(sdUserProfile);
            }
        }
    }

    /**
     * Returns null when the cache lacks DepartmentDefinition or the department has no site.
     */
    public Long getSiteIDForDepartment(Long deptID) throws Exception{
        Long toReturn = null;
        DataObject dObj = getDepartmentSiteCache();
        if(dObj != null && dObj.containsTable("DepartmentDefinition")){
            Row row = dObj.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptID, 0));
            if(row.get("SITEID") != null) {
                toReturn = (Long) row.get("SITEID");
            }
        }
        return toReturn;
    }

    public DataObject getDepartmentSiteCache() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("DepartmentDefinition");
        tableNames.add("SiteDefinition");
        tableNames.add("SDOrganization");

        // All three tables are left-joined so departments without a site and sites without an
        // organization are still cached under DEPTSITE_DO.
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("DEPTSITE_DO",tableNames,true);
        if(dObj == null){
            boolean [] isLeftJoins = new boolean[tableNames.size()];
            Arrays.fill(isLeftJoins,true);
            SelectQuery sql = QueryConstructor.get(tableNames,isLeftJoins,null);
            dObj = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("DEPTSITE_DO",dObj,tableNames);
        }
        return dObj;
    }

    private void deleteUnwantedRowsFromDO(UserBean inputJSON, DataObject dObj) throws Exception {
        Object userID = dObj.getRow("AaaUser").get("USER_ID");

        // Approver rows are removed only when the flag is explicitly false. An absent or null flag
        // keeps them.
        if (inputJSON.has("purchase_approver") && !inputJSON.isNull("purchase_approver") && !inputJSON.getBoolean("purchase_approver")) {
            dObj.deleteRows("POApproverDetails", new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), userID, 0));
        }

        if (inputJSON.has("service_request_approver") && !inputJSON.isNull("service_request_approver") && !inputJSON.getBoolean("service_request_approver")) {
            dObj.deleteRows("SRApproverDetails", new Criteria(Column.getColumn("SRApproverDetails", "APPROVER"), userID, 0));
        }

        // On MDH setups the authorized role row is kept only for org admins.
        if (dObj.containsTable("AaaAuthorizedRole") && !inputJSON.isOrgAdmin() && MDHSettings.getInstance().isMDHSetup()) {
            dObj.deleteRow(dObj.getFirstRow("AaaAuthorizedRole"));
        }

        // project_roles sent as an explicit null drops the project role row; omitting the key
        // keeps it.
        if (inputJSON.has("project_roles") && inputJSON.isNull("project_roles") && dObj.containsTable("SDUserProjectRoles")) {
            dObj.deleteRow(dObj.getFirstRow("SDUserProjectRoles"));
        }

        if (dObj.containsTable("PortalUsers")) {
            dObj.deleteRow(dObj.getFirstRow("PortalUsers"));
        }
    }

    public Boolean isEsmDirectory(String name) {
        Boolean toReturn = false;
        if ("orguser".equals(name)) {
            toReturn = true;
        }
        return toReturn;
    }

    /**
     * Returns the names of the user's active portals whose license count is not available.
     */
    public ArrayList getLicenseNotAvailablePortals(Long userID) throws Exception {
        ArrayList toReturn = new ArrayList();

        ArrayList userIDs = new ArrayList();
        userIDs.add(userID);
        Boolean isLicenseAvail = false;

        JSONObject availHDObj = getPortalTechnicianHelpDeskIDs(userIDs);

        // The helpdesk id in the thread-local store is switched to each portal for the license
        // check. The finally block restores the old id even when the check throws.
        Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
        try {
            if (availHDObj.has(userID.toString())) {
                JSONArray jArray = availHDObj.getJSONArray(userID.toString());
                for (int index = 0; index < jArray.length(); index++) {
                    JSONObject jObj = jArray.getJSONObject(index);
                    MDHThreadLocal.setHelpdeskId(jObj.getLong("id"));
                    isLicenseAvail = isLicenseCountAvailable();
                    if (!isLicenseAvail) {
                        toReturn.add(jObj.get("name"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
        }
        return toReturn;
    }

    /**
     * Each user id, as a string, maps to an array of {id, name} helpdesk entries; a user with no
     * active portal gets an empty array. The result is empty when the query returns no PortalUsers
     * table.
     */
    public JSONObject getPortalTechnicianHelpDeskIDs(ArrayList<Long> userIDs) throws Exception {
        JSONObject toReturn = new JSONObject();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
        sql.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2));

        Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userIDs.toArray(), 8);
        // Only ACTIVE portal memberships are counted.
        cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        sql.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        sql.addSelectColumn(Column.getColumn("PortalUsers", "STATUS"));
        sql.addSelectColumn(Column.getColumn("PortalUsers", "HELPDESKID"));
        sql.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
        sql.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
        DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
        if (dObj != null && dObj.containsTable("PortalUsers")) {
            DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
            for (Long userID : userIDs) {
                JSONArray jArray = new JSONArray();
                Iterator itr = dObj.getRows("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, 0));
                while (itr.hasNext()) {
                    JSONObject jObj = new JSONObject();
                    Row row = (Row) itr.next();
                    Row hdRow = helpDeskDO.getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), row.get("HELPDESKID"), 0));
                    jObj.put("id", hdRow.get("ID"));
                    jObj.put("name", hdRow.get("DISPLAYNAME"));
                    jArray.put(jObj);
                }
                toReturn.put(userID.toString(), jArray);
            }
        }
        return toReturn;
    }

    /**
     * "unlimited", in any letter case, always allows. Any other text must parse as a number, or
     * Long.valueOf throws. Example: an allowed count of "5" permits a current count of 5 but not
     * 6.
     */
    private Boolean isLicenseAvailableToAssociatePortalOwners(Long currentTechCount, String newLicenseTechCount) throws Exception {
        Boolean toReturn = true;
        if (!newLicenseTechCount.equalsIgnoreCase("unlimited")) {
            Long allowedTechCount = Long.valueOf(newLicenseTechCount);
            if (allowedTechCount < currentTechCount) {
                toReturn = false;
            }
        }
        return toReturn;
    }

}
