package com.adventnet.servicedesk.setup.util;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for technician and requester bookkeeping: AD deletion counts, bulk deletes, role
 * assignment and cached user lookups.
 */
public class UserAdminUtil {

    private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

    /**
     * Returns, as strings, the USERIDs from the input that belong to technicians. Input ids not
     * found are left out, so the result can be shorter than the input.
     */
    public ArrayList isTechList(String[] userid) throws Exception {
        // Default batch size, used unless the AD config supplies BATCH_VALUE.
        int div_number = 10000;
        logger.log(Level.FINE, "USERID TO ISTECHLIST IS " + userid);
        ArrayList techList = new ArrayList();
        HashMap adconfigvalues = ADUtil.getInstance().getADConfigDetails();
        // A non-numeric BATCH_VALUE makes Integer.parseInt throw, and no lookup is done.
        if (adconfigvalues.containsKey("BATCH_VALUE"))
            div_number = Integer.parseInt((String) adconfigvalues.get("BATCH_VALUE"));
        int orig_size = 0;
        // flag keeps the batch size fixed. orig_size is the start and div_number the exclusive end
        // of the current slice.
        int flag = div_number;
        // Only inputs at least one batch long are split. Shorter ones go through the single
        // subquery lookup below.
        if (userid.length >= div_number) {
            // Query in batches of the configured size
            while (div_number <= userid.length) {
                // Takes ids [orig_size, div_number). For example, with 10000 this is 0..9999 on
                // the first pass.
                String[] result_userid = Arrays.copyOfRange(userid, orig_size, div_number);
                SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("PortalUsers"));
                sqImpl.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2));
                Criteria crit = new Criteria(new Column("PortalUsers", "USERID"), result_userid, 8);
                sqImpl.setCriteria(crit);
                sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "*"));
                DataObject dobj = DataAccessUtil.getInstance().get(sqImpl);

                if (dobj.containsTable("PortalUsers")) {
                    Iterator it = dobj.getRows("PortalUsers");
                    while (it.hasNext()) {
                        Row r = (Row) it.next();
                        techList.add(String.valueOf((Long) r.get("USERID")));
                    }
                }

                // Advances one batch, or clamps the end to the array length for the last, possibly
                // short, slice. For example, 25000 ids with batch 10000 give slices 0-10000,
                // 10000-20000 and 20000-25000, then the loop stops because the end equals the
                // length.
                if (div_number == userid.length) {
                    break;
                } else if ((div_number + flag) < userid.length) {
                    orig_size = orig_size + flag;
                    div_number = div_number + flag;
                } else if ((div_number + flag) == userid.length) {
                    orig_size = orig_size + flag;
                    div_number = userid.length;
                } else {
                    orig_size = orig_size + flag;
                    div_number = userid.length;
                }
            }
        } else {
            // This path limits technician IDs to the current helpdesk through
            // updateHelpdeskCriteria on the subquery.
            SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
            sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
            MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
            Column portalTechDerviedCol = new DerivedColumn("ID", sqImpl);
            Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userid, 8);
            cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "ID"), portalTechDerviedCol, 8));
            DataObject dobj = DataAccessUtil.getInstance().get("PortalUsers", cri);
            if (dobj.containsTable("PortalUsers")) {
                Iterator it = dobj.getRows("PortalUsers");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    techList.add(String.valueOf((Long) r.get("USERID")));
                }
            }
        }
        logger.log(Level.INFO, "THE TECH ARRAY IS  " + techList);
        return techList;
    }

    /**
     * Convenience overload. Every element must be a String or toArray throws ArrayStoreException.
     */
    public ArrayList isTechList(ArrayList userid) throws Exception {
        return isTechList((String[]) (String[]) userid.toArray(new String[userid.size()]));
    }

    /**
     * Returns the input ids minus those that isTechList reports as technicians.
     */
    public String[] getReqOnlyArray(String[] userid) throws Exception {
        ArrayList techList = isTechList(userid);
        if (techList.isEmpty()) {
            // With no technicians, the same array instance is returned, not a copy.
            return userid;
        } else {
            // The size assumes each returned technician id appears exactly once in userid. A
            // technician id repeated in the input leaves trailing null slots.
            String tempUserArray[] = new String[userid.length - techList.size()];
            int j = 0;
            for (String eachUser : userid) {
                if (!techList.contains(eachUser)) {
                    tempUserArray[j] = eachUser;
                    j++;
                }

            }

            return tempUserArray;
        }
    }

    /**
     * Returns 0 if the lookup throws. The exception is printed, not rethrown.
     */
    public Long getDeletedTechCountForPortal() {
        Long techCount = 0l;
        try {
            DataObject dobj = getADConfigTechDeleteCountCache();
            techCount = (Long) dobj.getValue("ADConfigTechDeleteCount", "COUNT", (Criteria) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return techCount;
    }

    /**
     * Cached under ADCONFIGTECHDELETECOUNT and registered against the ADConfigTechDeleteCount
     * table.
     */
    public DataObject getADConfigTechDeleteCountCache() throws Exception {
        DataObject dobj = (DataObject) CacheUtil.getFromCache("ADCONFIGTECHDELETECOUNT");
        // A null or empty cached object triggers a reload. An empty result is cached again, so
        // every call with no rows hits the database.
        if (dobj == null || dobj.isEmpty()) {
            dobj = DataAccessUtil.getInstance().get("ADConfigTechDeleteCount", (Criteria) null);
            List tableList = new ArrayList(1);
            tableList.add("ADConfigTechDeleteCount");
            CacheUtil.addToCache("ADCONFIGTECHDELETECOUNT", dobj, tableList);
        }
        return dobj;
    }

    /**
     * Requester count first, then the per-helpdesk technician counts. A throw from the first skips
     * the second.
     */
    public void updateDeletedUserAndTechCount() throws Exception {
        updateDeletedUserCount();
        updateDeletedTechCount();
    }

    /**
     * Stores in DELETED_REQ_COUNT the number of ACTIVE SDUser rows not in AD. There is no
     * technician filter here.
     */
    public void updateDeletedUserCount() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
        Criteria cri = new Criteria(Column.getColumn("SDUser", "IS_IN_AD"), "false", 0);
        cri = cri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0));
        sq.setCriteria(cri);
        Column col = new Column("SDUser", "USERID").count();
        col.setColumnAlias("Count");
        sq.addSelectColumn(col);
        sq.setRange(new Range(1, 0));
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = DBUtilities.getInstance().getConnection("Get Deleted User count");
            ds = relapi.executeQuery(sq, conn);
            // The aggregate query yields a single row. Any failure is printed and the stored count
            // stays as it was.
            ds.next();
            ADUtil.getInstance().updateADConfig("DELETED_REQ_COUNT", String.valueOf(ds.getValue(1)));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtilities.closeQuietly(ds);
            DBUtilities.closeQuietly(conn);
        }
    }

    /**
     * Refreshes the technician count of each helpdesk, switching the thread's helpdesk context per
     * portal.
     */
    public void updateDeletedTechCount() throws Exception {
        DataObject dobj = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
        Long presentHelpDesk = MDHThreadLocal.getHelpdesk();
        if (!dobj.isEmpty()) {
            Iterator iter = dobj.getRows("HelpDeskDetails");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Long portalId = (Long) row.get("ID");
                // Retired or license-expired helpdesks keep their previous count.
                if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalId)) {
                    MDHThreadLocal.loadHelpdeskDetails(portalId);
                    updateDeletedTechCountForPortal(portalId);
                }
            }
        }
        // Puts back the helpdesk context the caller had before the loop.
        MDHThreadLocal.loadHelpdeskDetails(presentHelpDesk);
    }

    /**
     * Upserts the ADConfigTechDeleteCount row for this helpdesk: it updates when a row exists and
     * inserts otherwise.
     */
    public void updateDeletedTechCountForPortal(Long portalId) throws Exception {
        try {
            // Validation is skipped only for this update. The finally block always turns it back
            // off.
            MDHThreadLocal.setUserSkipValidation(true);
            Long techCount = getTechCountForPortal(portalId);
            Criteria cr = new Criteria(Column.getColumn("ADConfigTechDeleteCount", "HELPDESKID"), portalId, 0);
            DataObject dob = DataAccessUtil.getInstance().get("ADConfigTechDeleteCount", cr);
            if (!dob.isEmpty()) {
                UpdateQueryImpl uql = new UpdateQueryImpl("ADConfigTechDeleteCount");
                uql.setCriteria(cr);
                uql.setUpdateColumn("COUNT", techCount);
                ResourcesUtil.getInstance().update(uql);
            } else {
                DataObject globalConfigDO = DataAccessUtil.getInstance().constructDataObject();
                Row adRow = new Row("ADConfigTechDeleteCount");
                adRow.set("COUNT", techCount);
                adRow.set("HELPDESKID", portalId);
                globalConfigDO.addRow(adRow);
                ResourcesUtil.getInstance().add(globalConfigDO);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the caller's loop goes on with the next
            // helpdesk.
            logger.log(Level.SEVERE, "Error while updating deleted technician count");
            e.printStackTrace();
        } finally {
            MDHThreadLocal.setUserSkipValidation(false);
        }
    }

    /**
     * Counts ACTIVE, non-AD SDUser rows that are technicians in the given helpdesk.
     */
    public Long getTechCountForPortal(Long portalId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
        Join j1 = new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 2);
        Join j2 = new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2);
        sq.addJoin(j1);
        sq.addJoin(j2);
        Criteria cri = new Criteria(Column.getColumn("SDUser", "IS_IN_AD"), "false", 0);
        cri = cri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0));
        cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), portalId, 0));
        sq.setCriteria(cri);
        Column col = new Column("SDUser", "USERID").count();
        col.setColumnAlias("Count");
        sq.addSelectColumn(col);
        sq.setRange(new Range(1, 0));
        CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
        ViewData viewData = cvMgr.getData(new CustomViewRequest(sq));
        logger.log(Level.FINEST, "View Data : {0}", viewData);
        CVTableModel model = (CVTableModel) viewData.getModel();
        Long totalCount = 0l;
        if (model != null) {
            // The count comes back as an Integer in cell (0,0). When there is no model, the result
            // stays 0.
            Integer count1 = (Integer) model.getValueAt(0, 0);
            totalCount = Long.parseLong(String.valueOf(count1));
        }
        return totalCount;
    }

    /**
     * "Technician" counts against the Technician table. Any other value counts against people.
     */
    public void updateDelUsersCount(String citypeName) throws Exception {
        String tableName = "";
        if ("Technician".equals(citypeName)) {
            tableName = "Technician";
        } else {
            tableName = "people";
        }
        Long ciCount = getADDeletedUserCount(tableName);

        // Only "Technician" and "User" store their result. For other values, the count is computed
        // and dropped.
        if ("Technician".equals(citypeName)) {

            ADUtil.getInstance().updateADConfig("DELETED_TECH_COUNT", String.valueOf(ciCount));
        } else if ("User".equals(citypeName)) {

            ADUtil.getInstance().updateADConfig("DELETED_REQ_COUNT", String.valueOf(ciCount));
        }

    }

    /**
     * citype is used directly as the table joined on CIID. Unlike getTechCountForPortal, there is
     * no STATUS filter.
     */
    private Long getADDeletedUserCount(String citype) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
        Join j = new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 2);
        sq.addJoin(j);
        Join j1 = new Join("PortalUsers", citype, new String[]{"CIID"}, new String[]{"CIID"}, 2);
        sq.addJoin(j1);
        Criteria cri = new Criteria(Column.getColumn("SDUser", "IS_IN_AD"), "false", 0);
        sq.setCriteria(cri);
        Column col = new Column("SDUser", "USERID").count();
        col.setColumnAlias("Count");
        sq.addSelectColumn(col);
        sq.setRange(new Range(1, 0));
        CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
        ViewData viewData = cvMgr.getData(new CustomViewRequest(sq));
        logger.log(Level.FINEST, "View Data : {0}", viewData);
        CVTableModel model = (CVTableModel) viewData.getModel();
        Long totalCount = 0l;
        if (model != null) {
            Integer count1 = (Integer) model.getValueAt(0, 0);
            totalCount = Long.parseLong(String.valueOf(count1));
        }
        return totalCount;
    }

    /**
     * Deletes the given users through the v3 API and returns the API's delete result. An empty
     * list gives an empty JSONObject and no API call.
     */
    public JSONObject deleteRequestersFromAD(ArrayList delUserID) throws Exception {
        RememberMeUtil util = new RememberMeUtil();
        SecuritySettingsUtil ssutil = new SecuritySettingsUtil();
        String[] deleteUserIdList = new String[delUserID.size()];
        String[] delUserList = new String[delUserID.size()];
        Long delUserIdArray[] = new Long[delUserID.size()];
        ArrayList<Long> accountIds = new ArrayList<Long>();

        // Every entry must be a numeric String. A bad entry throws here, before any session is
        // touched.
        for (int i = 0; i < delUserID.size(); i++) {
            deleteUserIdList[i] = (String) delUserID.get(i);
            delUserList[i] = String.valueOf(CMDBUtil.getInstance().getCIIDForUser(Long.valueOf(Long.parseLong(deleteUserIdList[i]))));
            delUserIdArray[i] = Long.parseLong((String) delUserID.get(i));
        }
        JSONObject status = new JSONObject();
        if (deleteUserIdList.length > 0) {
            // Active sessions and account lock details are removed before the delete request is
            // issued.
            for (int i = 0; i < deleteUserIdList.length; i++) {
                util.removeAllActiveSessions(new Long(deleteUserIdList[i]));
                logger.log(Level.INFO, "Requester session remove successfully...!!!");
                accountIds.add(util.getAccountID(new Long(deleteUserIdList[i])));
            }
            if (accountIds.size() > 0) {
                ssutil.removeAccountLockDetails(accountIds);
                logger.log(Level.INFO, "Requester locked details remove successfully...!!!");
            }
            APIRequest apiRequest = null;
            Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");

            // MDH setups use the "orguser" endpoint when the caller has SDOrgAdmin or the run is
            // scheduled with isSchedule "true". Non-MDH setups use "user".
            if ((ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup()) || ( MDHSettings.getInstance().isMDHSetup() && isSchedule != null && "true".equals(isSchedule) )) { // Portal MDH
                apiRequest = SDPAPIUtil.invokeAPICall("orguser", delUserIdArray, EntityOperation.DELETE);
            } else if (!MDHSettings.getInstance().isMDHSetup()) { //Portal Non-MDH
                apiRequest = SDPAPIUtil.invokeAPICall("user", delUserIdArray, EntityOperation.DELETE);
            }
            status = apiRequest.er.getResultJSON(EntityOperation.DELETE);

        }
        return status;
    }

    /**
     * Returns null when the cached user has no UserDepartment row.
     */
    public Long getUserDepartment(Long userId) throws Exception {
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
        if (userDO.containsTable("UserDepartment")) {
            return (Long) userDO.getFirstValue("UserDepartment", "DEPTID");
        }
        else {
            return null;
        }
    }

    /**
     * Returns null when the cached user has no DepartmentDefinition row.
     */
    public Long getUserSite(Long userId) throws Exception {
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
        if (userDO.containsTable("DepartmentDefinition")) {
            return (Long) userDO.getFirstValue("DepartmentDefinition", "SITEID");
        }
        else {
            return null;
        }
    }

    /**
     * Returns null when the cached user has no DepartmentDefinition row.
     */
    public Long getUserDepartmentHead(Long userId) throws Exception {
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
        if (userDO.containsTable("DepartmentDefinition")) {
            return (Long) userDO.getFirstValue("DepartmentDefinition", "DEPTHEADID");
        }
        else {
            return null;
        }
    }

    /**
     * Returns null when the cached user has no SDUser row.
     */
    public Long getReportingTo(Long userId) throws Exception {
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
        if (userDO.containsTable("SDUser")) {
            return (Long) userDO.getFirstValue("SDUser", "REPORTINGTO");
        }
        else {
            return null;
        }
    }

    /**
     * Returns null for a null id. FIRST_NAME is read without a table check, while department and
     * email may be null.
     */
    public Map<String, Object> getUserDetails(Long userId) throws Exception {
        Map<String, Object> userDetails = null;
        if (userId != null) {
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
            Object userName = userDO.getFirstValue("AaaUser", "FIRST_NAME");
            Object deptName = null;
            if (userDO.containsTable("DepartmentDefinition")) {
                deptName = userDO.getFirstValue("DepartmentDefinition", "DEPTNAME");
            }
            Object email = null;
            if (userDO.containsTable("AaaContactInfo")) {
                email = userDO.getFirstValue("AaaContactInfo", "EMAILID");
            }
            userDetails = new HashMap<String, Object>();
            userDetails.put("USER_ID", userId);
            userDetails.put("FIRST_NAME", userName);
            userDetails.put("EMAILID", email);
            userDetails.put("DEPTNAME", deptName);
        }
        return userDetails;
    }

    /**
     * False for a null id, a missing cached user, or a missing SDUser row.
     */
    public boolean isActiveUser(Long userID) throws Exception {
        if (userID != null) {
            DataObject dob = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
            if (dob != null && dob.containsTable("SDUser")) {
                return "ACTIVE".equals((String) dob.getFirstValue("SDUser", "STATUS"));
            }
        }
        return false;
    }

    /**
     * Maps a PortalUsers primary key to its USERID. A null key gives null.
     */
    public Long getSDUserIDForPKValue(Long portalUserPK) throws Exception {
        Long userID = null;
        if (portalUserPK != null) {
            Criteria crit = new Criteria(Column.getColumn("PortalUsers", "ID"), portalUserPK, 0);
            userID = (Long) DBUtilities.getInstance().getResultObject("PortalUsers", crit, "USERID");
        }
        return userID;
    }

    /**
     * Applies the same roles to every user and logs one system-log entry. Returns the first names
     * of users whose assignment failed.
     */
    public JSONArray assignBulkUserRoles(String[] userIds, String[] assignedRoles) throws Exception {
        JSONArray failedUserNames = new JSONArray();
        JSONArray successUsers = new JSONArray();
        JSONArray roleNames = new JSONArray();
        StringBuilder sysLogMessage = new StringBuilder();
        for (int i = 0; i < assignedRoles.length; i++) {
            roleNames.put(getRoleName(assignedRoles[i]));
        }
        for (int i = 0; i < userIds.length; i++) {
            // Parse and lookup failures are outside the try, so they abort the whole call before
            // the log entry is written.
            Long userId = Long.parseLong(userIds[i]);
            Map<String, Object> userDetails = getUserDetails(userId);
            String firstName = (String) userDetails.get("FIRST_NAME");
            try {
                // A failure for one user is recorded by first name and the loop carries on.
                associateRoles(getAccountID(userId), assignedRoles);
                successUsers.put(firstName);
            }
            catch (Exception ex) {
                failedUserNames.put(firstName);
            }
        }
        sysLogMessage.append(roleNames.toString() + " role(s) applied to " + successUsers.toString());
        if (failedUserNames.length() > 0) {
            sysLogMessage.append("\n\n");
            sysLogMessage.append(roleNames.toString() + " role(s) not applied to " + failedUserNames.toString());
        }
        ErrorLogUtil.getInstance().populateSystemLog("Admin", "Technician", sysLogMessage.toString(), "", 2, 2);
        return failedUserNames;
    }
}
