package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAPIUtil {
    private static Logger logger = Logger.getLogger(UserAPIUtil.class.getName());

    /**
     * Builds one DynamicUserCriteria row per entry in criteria_details, each with field,
     * condition, logical_operator and helpdeskID, plus value rows for Site, Department or User.
     * Everything is saved by the single add call after the loop. An empty array returns the newly
     * constructed DataObject without saving anything.
     */
    private DataObject addRequesterCriteria(JSONArray criteria_details, Long helpdeskID) throws Exception {
        DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
        if (criteria_details.length() > 0) {
            DataObject criteriaFieldsDO = MDHSettings.getInstance().getDynamicCriteriaFieldsDO();
            DataObject criteriaTypeDO = MDHSettings.getInstance().getDynamicCriteriaTypeDO();
            JSONArray values = null;
            Row rowObj = null;
            JSONObject criteria = null;
            Long fieldID = null;
            String fieldName = null;
            String criteriaType = null;
            Long criteriaID = null;
            String operator = null;
            Criteria cri = null;
            for (int i = 0; i < criteria_details.length(); i++) {
                criteria = (JSONObject) criteria_details.get(i);
                fieldName = criteria.getString("field");
                cri = new Criteria(Column.getColumn("UserCriteriaFields", "NAME"), fieldName, 0);
                Row fieldRow = criteriaFieldsDO.getRow("UserCriteriaFields", cri);
                fieldID = (Long) fieldRow.get("ID");
                cri = new Criteria(Column.getColumn("UserCriteriaType", "NAME"), criteria.getString("condition"), 0);
                Row typeRow = criteriaTypeDO.getRow("UserCriteriaType", cri);
                criteriaType = (String) typeRow.get("NAME");
                criteriaID = (Long) typeRow.get("ID");
                operator = criteria.getString("logical_operator");
                values = criteria.getJSONArray("values");
                // An entry with no values throws before any row for it is built. Since add is only
                // reached after the loop, nothing from the whole array is saved.
                if (values.length() <= 0) {
                    throw new ValidationException(new com.adventnet.servicedesk.utils.SDResourceBundle(MDHThreadLocal.getUserId())
                            .getString("mdh.instance.field.empty", new Object[]{"requester_conditions"}), 11010);
                }
                rowObj = new Row("DynamicUserCriteria");
                rowObj.set("FIELDID", fieldID);
                rowObj.set("CRITERIAID", criteriaID);
                rowObj.set("OPERATOR", operator);
                rowObj.set("HELPDESKID", helpdeskID);
                // The ID is read before the row is added. Value rows are written only when the new
                // criteria row already carries an ID, and they use it as their CRITERIAID.
                Object userCriteriaID = rowObj.get("ID");
                dObject.addRow(rowObj);
                if (userCriteriaID != null) {
                    Long value = null;
                    String tableName = null;
                    for (int j = 0; j < values.length(); j++) {
                        // Each value must be a numeric id. A non-numeric entry throws
                        // NumberFormatException.
                        value = Long.valueOf(values.get(j).toString());
                        // The field name picks the value table. Site and Department values are
                        // stored by VALUEID, User values by USERID in PortalUserAssociation. Any
                        // other field name leaves tableName null and throws mdh.data.not.exist.
                        if ("Site".equals(fieldName)) {
                            tableName = "UserCriteriaSiteValues";
                        } else if ("Department".equals(fieldName)) {
                            tableName = "UserCriteriaDepartmentValues";
                        } else if ("User".equals(fieldName)) {
                            tableName = "PortalUserAssociation";
                        }
                        if (tableName == null || value == null) {
                            throw new ValidationException(new com.adventnet.servicedesk.utils.SDResourceBundle(MDHThreadLocal.getUserId())
                                    .getString("mdh.data.not.exist", new Object[]{"'" + value + "' : " + fieldName}),
                                    11010);
                        }
                        if ("PortalUserAssociation".equals(tableName)) {
                            rowObj = new Row(tableName);
                            rowObj.set("CRITERIAID", userCriteriaID);
                            rowObj.set("USERID", value);
                            dObject.addRow(rowObj);
                        } else {
                            // a site value of -1 is stored as no site
                            if ("Site".equals(fieldName) && value.longValue() == -1L) {
                                value = null;
                            }
                            rowObj = new Row(tableName);
                            rowObj.set("CRITERIAID", userCriteriaID);
                            rowObj.set("VALUEID", value);
                            dObject.addRow(rowObj);
                        }
                    }
                }
            }
            // One add call persists all criteria and value rows together. The returned DataObject
            // replaces the local one.
            dObject = ResourcesUtil.getInstance().add(dObject);
        }
        return dObject;
    }

    /**
     * Returns the DEPTID of the first non-deleted department with this name, or null when none
     * matches. With a null siteID the site is not checked, so a department of that name from any
     * site can be returned.
     */
    private Long getDeptId(String departmentName, Long siteID) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), departmentName, 0);
        if (siteID != null) {
            cri = cri.and(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, 0);
        }
        cri = cri.and(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.valueOf(false), 0));
        DataObject dObject = ResourcesUtil.getInstance().get("DepartmentDefinition", cri);
        if (dObject.containsTable("DepartmentDefinition")) {
            return (Long) dObject.getFirstRow("DepartmentDefinition").get("DEPTID");
        }
        return null;
    }

    /**
     * Brings portal membership in line with the criteria. It first imports matching organisation
     * users who are not yet portal users, then removes portal users who no longer match, but never
     * removes a helpdesk owner. Any failure sets status 11001 and a message and is rethrown.
     */
    private DataTransferObject associateUsers(DataObject criteriaDO, Long helpdeskID) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        dto.statusCode = 200;
        Criteria cri = constructDynamicUserCriteria(criteriaDO, helpdeskID);
        List<Long> orgUserIDs = getConditionBasedOrgUser(helpdeskID, cri);
        HashMap userDetails = getExistingPortalUserDetails(helpdeskID);
        ArrayList<Long> ownerIDs = MDHSettings.getInstance().getHelpdeskOwnerIds(helpdeskID);
        // userlist, reqlist and techlist are present in the map only when there is at least one
        // active portal user.
        ArrayList<Long> portalReqList = (ArrayList) userDetails.get("userlist");
        Row puaRow = null;
        if (orgUserIDs.size() > 0) {
            // users matching the criteria but not yet in the portal
            ArrayList<Long> userIDs = new ArrayList<>();
            for (Long userId : orgUserIDs) {
                if (!portalReqList.contains(userId)) {
                    userIDs.add(userId);
                }
            }
            MDHThreadLocal.setAdditionalInfo("isNeedToUpdateSite", true);
            try {
                importUsersIntoPortal(userIDs);
                dto.statusCode = 200;
            } catch (Exception e) {
                e.printStackTrace();
                dto.statusCode = 11001;
                dto.message = new com.adventnet.servicedesk.utils.SDResourceBundle(MDHThreadLocal.getUserId())
                        .getString("mdh.instance.requesters.error");
                throw e;
            } finally {
                if (dto.statusCode.intValue() == 200) {
                    dto.message = "success";
                }
            }
            MDHThreadLocal.removeAdditionalInfo("isNeedToUpdateSite");
        }
        // Deletion is checked against this run's orgUserIDs, so users imported above are never
        // removed in the same call.
        if (portalReqList.size() > 0) {
            // portal users no longer matching the criteria, helpdesk owners excepted
            ArrayList<Long> deleteUserIDs = new ArrayList<>();
            for (Long userId : portalReqList) {
                if (!orgUserIDs.contains(userId) && !ownerIDs.contains(userId)) {
                    deleteUserIDs.add(userId);
                }
            }
            ArrayList<Long> reqList = (ArrayList) userDetails.get("reqlist");
            ArrayList<Long> techList = (ArrayList) userDetails.get("techlist");
            // Matching portal users and owners are never added to this list.
            if (deleteUserIDs.size() > 0) {
                try {
                    deleteUsersFromPortal(deleteUserIDs, reqList, techList);
                    dto.statusCode = 200;
                } catch (Exception e) {
                    e.printStackTrace();
                    dto.statusCode = 11001;
                    dto.message = new com.adventnet.servicedesk.utils.SDResourceBundle(MDHThreadLocal.getUserId())
                            .getString("sdp.api.user.error.delete.from.portal");
                    throw e;
                } finally {
                    if (dto.statusCode.intValue() == 200) {
                        dto.message = "success";
                    }
                }
            }
        }
        return dto;
    }

    /**
     * Collects USERID from every PortalUserAssociation row. A null or empty DataObject gives an
     * empty list.
     */
    private ArrayList<Long> getManuallyAddedUserList(DataObject dObj) throws Exception {
        ArrayList<Long> userList = new ArrayList<>();
        if (dObj != null && !dObj.isEmpty()) {
            Iterator itr = dObj.getRows("PortalUserAssociation");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                userList.add((Long) row.get("USERID"));
            }
        }
        return userList;
    }

    /**
     * Each user is imported in its own transaction, so users already committed stay in the portal
     * if a later one fails. A failure rolls back only that user and rethrows, which stops the
     * loop. Errors from commit or rollback are only printed.
     */
    private void importUsersIntoPortal(ArrayList<Long> userIDs) throws Exception {
        for (int i = 0; i < userIDs.size(); i++) {
            DataTransferObject dto = new DataTransferObject();
            TransactionManager txnMgr = ResourcesUtil.getInstance().getUserTransaction();
            try {
                txnMgr.begin();
                addOrUpdatePortalRequesterEntry(new ArrayList<Long>(Arrays.asList(new Long[]{userIDs.get(i)})));
                dto.statusCode = 200;
            } catch (Exception e) {
                e.printStackTrace();
                dto.statusCode = 11001;
                throw e;
            } finally {
                try {
                    if (dto.statusCode.intValue() != 200) {
                        txnMgr.rollback();
                    } else {
                        txnMgr.commit();
                        dto.message = "success";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Follows the same per-user transaction rule as the import. The logged-in user is read once
     * and passed as the acting user for every requester deletion.
     */
    private void deleteUsersFromPortal(ArrayList<Long> deleteUserIDs, ArrayList<Long> reqList, ArrayList<Long> techList)
            throws Exception {
        Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
        for (int i = 0; i < deleteUserIDs.size(); i++) {
            DataTransferObject dto = new DataTransferObject();
            TransactionManager txnMgr = ResourcesUtil.getInstance().getUserTransaction();
            try {
                txnMgr.begin();
                Long userID = deleteUserIDs.get(i);
                // Requesters and technicians are removed through different paths. A user in
                // neither list is skipped but still counts as success.
                if (reqList.contains(userID)) {
                    deleteUserDetails1(userID, "SDUser", loggedInUserID, Boolean.valueOf(true));
                } else if (techList.contains(userID)) {
                    deleteTechnicianFromAction(new String[]{userID.toString()}, true);
                }
                dto.statusCode = 200;
            } catch (Exception e) {
                e.printStackTrace();
                dto.statusCode = 11001;
                dto.message = new com.adventnet.servicedesk.utils.SDResourceBundle(MDHThreadLocal.getUserId())
                        .getString("sdp.api.user.error.delete.from.portal");
                throw e;
            } finally {
                try {
                    if (dto.statusCode.intValue() != 200) {
                        txnMgr.rollback();
                    } else {
                        txnMgr.commit();
                        dto.message = "success";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True when userId is the head of any department row in the department DataObject.
     */
    public boolean isDeptHeadUser(Long userId) throws Exception {
        DataObject deptObj = ServiceDeskUtil.getInstance().getDepartmentDO();
        Row deptHeadRow = deptObj.getRow("DepartmentDefinition",
                new Criteria(Column.getColumn("DepartmentDefinition", "DEPTHEADID"), userId, 0));
        if (deptHeadRow != null) {
            return true;
        }
        return false;
    }

    /**
     * Splits active portal users into technicians and requesters. A user counts as a technician
     * when a PortalTechnicians row shares its portal ID. userlist holds both groups. When there
     * are no active portal users, an empty map is returned with none of the three keys.
     */
    public HashMap getExistingPortalUserDetails(Long helpdeskID) throws Exception {
        HashMap toReturn = new HashMap<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers"));
        query.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        query.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        query.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
        query.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
        // PortalTechnicians is joined on ID so each portal user can be classified by looking up
        // that ID in the result.
        query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 1));
        query.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
        DataObject dObject = ResourcesUtil.getInstance().get(query);
        if (dObject.containsTable("PortalUsers")) {
            ArrayList<Long> userList = new ArrayList<>();
            ArrayList<Long> techList = new ArrayList<>();
            ArrayList<Long> reqList = new ArrayList<>();
            Row rowObj = null;
            Iterator it = dObject.getRows("PortalUsers");
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                Long userID = (Long) rowObj.get("USERID");
                userList.add(userID);
                Row techRow = dObject.getRow("PortalTechnicians",
                        new Criteria(Column.getColumn("PortalTechnicians", "ID"), rowObj.get("ID"), 0));
                if (techRow != null) {
                    techList.add(userID);
                    continue;
                }
                reqList.add(userID);
            }
            toReturn.put("userlist", userList);
            toReturn.put("techlist", techList);
            toReturn.put("reqlist", reqList);
        }
        return toReturn;
    }

    /**
     * Returns the USERIDs of matching portal user rows. A null helpdeskID returns an empty list
     * without querying.
     */
    private List<Long> getConditionBasedOrgUser(Long helpdeskID, Criteria cri) throws Exception {
        List<Long> userIDs = new ArrayList<>();
        if (helpdeskID != null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
            query.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            query.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
            query.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
            query.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
            query.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
            query.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
            query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
            query.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
            Join joinObj = new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1);
            query.addJoin(joinObj);
            joinObj = new Join("PortalUsers", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, 1);
            query.addJoin(joinObj);
            joinObj = new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"},
                    1);
            query.addJoin(joinObj);
            // The active-status and default-helpdesk rules are added only when cri is given. With
            // a null cri the query has no criteria at all.
            if (cri != null) {
                // only active users of the default helpdesk
                cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
                cri = cri.and(Column.getColumn("PortalUsers", "HELPDESKID"),
                        MDHSettings.getInstance().getDefaultHelpdeskId(), 0);
                query.setCriteria(cri);
            }
            DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData(query);
            if (dObject.containsTable("PortalUsers")) {
                Row rowObj = null;
                Iterator it = dObject.getRows("PortalUsers");
                while (it.hasNext()) {
                    rowObj = (Row) it.next();
                    userIDs.add((Long) rowObj.get("USERID"));
                }
            }
        }
        return userIDs;
    }

    /**
     * Every element must be an object with a numeric "id". For example, [{"id":5},{"id":7}] gives
     * [5, 7]. A non-object element throws.
     */
    public ArrayList<Long> getJSONArrayObjIDsList(JSONArray jArray) {
        ArrayList<Long> toReturn = new ArrayList<>();
        for (int index = 0; index < jArray.length(); index++) {
            toReturn.add(Long.valueOf(jArray.getJSONObject(index).getLong("id")));
        }
        return toReturn;
    }

    /**
     * The reverse mapping: [5, 7] gives [{"id":5},{"id":7}], and an empty list gives [].
     */
    public JSONArray getJSONArrayForAPI(ArrayList arrayList) {
        JSONObject jsObj = null;
        JSONArray jsonArray = new JSONArray();
        if (arrayList.size() > 0) {
            for (int i = 0; i < arrayList.size(); i++) {
                jsObj = new JSONObject();
                jsObj.put("id", arrayList.get(i));
                jsonArray.put(jsObj);
            }
        }
        return jsonArray;
    }

    /**
     * For each login row, the user is sent directly as move_tech_to_requester only when the plugin
     * is enabled and the server is both compatible and configured. Otherwise the user is queued in
     * the backlog. The first exception stops the remaining rows and is only logged.
     */
    public void deleteUserDetails(List<Row> userDetailsList, AeSdpBridgeInterface sdpBridge) {
        try {
            for (int i = 0; i < userDetailsList.size(); i++) {
                Row aaaLogInRow = userDetailsList.get(i);
                Properties props = new Properties();
                props.put("userID", aaaLogInRow.get("USER_ID"));
                props.put("userName", aaaLogInRow.get("NAME"));
                props.put("userDomain", aaaLogInRow.get("DOMAINNAME"));
                if (sdpBridge.isDCSeverAndPluginEnabled() && DCBundlingUtil.getInstance().isDCCompatible()
                        && DCBundlingUtil.getInstance().isDCConfigured(false)) {
                    sdpBridge.updateSDPUserToDC("move_tech_to_requester", props);
                } else {
                    getInstance().addUserToDCBacklog((Long) aaaLogInRow.get("USER_ID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception ", e);
        }
    }

    /**
     * For each portal user whose USERID is in ids, this deletes the PortalTechnicians row and
     * evicts the user from the current helpdesk's technician cache. It then deletes site mappings
     * for all ids, and on asset builds also the AaaUserStatus and AaaLogin rows.
     */
    private void removeTechnicianEntries(String[] ids) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
        sql.addSelectColumn(Column.getColumn("PortalUsers", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), ids, 8));
        DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
        if (dObj != null && dObj.containsTable("PortalUsers")) {
            Iterator itr = dObj.getRows("PortalUsers");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                ResourcesUtil.getInstance()
                        .delete(new Criteria(Column.getColumn("PortalTechnicians", "ID"), row.get("ID"), 0));
                ArrayList list = new ArrayList<>();
                list.add(row.get("USERID"));
                MDHUsers.getInstance()
                        .removeFromUserCache("PORTAL_TECHNICIANS_CACHE", "PortalTechnicians", list,
                        MDHThreadLocal.getHelpdesk());
            }
        }
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), ids, 8));
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), ids, 8));
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), ids, 8));
        }
    }

    /**
     * Queue association and site-association clearing are skipped on asset builds. This user's
     * UserManager rows are removed from dObj only, not deleted through a database call here.
     */
    public void technicianUpdateHandler(DataObject dObj, APIRequest apiRequest) throws Exception {
        UserBean newBean = (UserBean) apiRequest.inputData.getCurrentBeanObject();
        UserBean oldBean = (UserBean) apiRequest.authInfo.oldBean;
        Boolean isLoginEnabled = newBean.isLoginEnabled();
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            setQueueAssociation(dObj, apiRequest);
        }
        handleUserRoleDetails(dObj, apiRequest);
        if (dObj.containsTable("UserManager")) {
            dObj.deleteRows("UserManager",
                    new Criteria(Column.getColumn("UserManager", "USERID"), Long.valueOf(newBean.getLong("id")), 0));
        }
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")
                    .newInstance();
            // login was revoked: clean up what belongs to the technician's login
            if (!MDHSettings.getInstance().isMDHSetup() && !isLoginEnabled && oldBean.isLoginEnabled()) {
                String[] techArray = {apiRequest.inputData.getEntityId().toString()};
                sdpBridge.moveScheduledReportsOwnership(new Long[]{newBean.getId()}, apiRequest.userId);
                sdpBridge.removeRegisteredDevices(techArray);
                List<Row> userDetailsList = DCBundlingUtil.getInstance().getSDPLoginName(techArray);
                sdpBridge.deleteUserDetails(userDetailsList);
                sdpBridge.deleteTimerEntriesForTechnicians(techArray);
            }
        }
        // Sites are re-associated only when the update carries UserSiteMapping rows.
        if (dObj.containsTable("UserSiteMapping")) {
            associateSites(dObj, newBean);
        }
        portalTechnicianTableChanges(dObj, newBean);
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            // The technician's association is cleared for the sites returned by getSiteDiff, which
            // receives the new sites first and the old sites second.
            Vector pre_asso_sites = getSiteDiff(newBean.getAssociatedSites(), oldBean.getAssociatedSites());
            Vector techVector = new Vector<>();
            techVector.add(newBean.getId());
            clearTechAssociation(pre_asso_sites, techVector);
        }
    }
}
