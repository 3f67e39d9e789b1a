package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAPIUtil {
    private static Logger logger;

    public void dissociatePortalUsers(Long[] userIDs, APIRequest apiRequest) throws Exception {
        Boolean isAllUserAsReq = (Boolean) DBUtilities.getInstance().getResultObject("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL), "IS_ALLUSER_AS_REQUESTER");
        // The else branch also catches a null flag. Dissociation goes ahead only when the flag is
        // explicitly false.
        if (isAllUserAsReq != null && !isAllUserAsReq) {
            ArrayList<Long> userList = new ArrayList<>();
            Collections.addAll(userList, userIDs);
            ArrayList<Long> matchedUserIDs = getMatchedUserListForPortalCriteria(userList, MDHThreadLocal.getHelpdesk(), false);
            Long criteriaID = null;
            // The "is not" criterion is fetched or created only when some user matches. criteriaID
            // stays null otherwise, but it is read only in the matched branch, so null is never
            // written to PortalUserAssociation.
            if (matchedUserIDs.size() > 0) {
                criteriaID = handleDynamicCriteriaForUser("is not", "AND");
            }
            EntityMessages messages = null;
            for (Long userID : userIDs) {
                // Each user gets a separate transaction. A failure rolls back only that user, and
                // the loop carries on with the rest.
                apiRequest.beginTxn();
                try {
                    messages = new EntityMessages(userID);
                    if (matchedUserIDs.contains(userID)) {
                        handlePortalCriteriaForUser(userID, true, criteriaID);
                    } else {
                        handlePortalCriteriaForUser(userID, false, criteriaID);
                    }
                    // Portal technicians go through technician removal rather than SDUser
                    // deletion.
                    if (!MDHUsers.getInstance().isPortalTechnician(userID)) {
                        deleteUserDetails1(userID, "SDUser", MDHThreadLocal.getUserId(), Boolean.valueOf(true));
                    } else {
                        deleteTechnicianFromAction(new String[]{userID.toString()}, true);
                    }
                    // Removing the VerifyUsers row takes the user out of the
                    // pending-acknowledgement list.
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("VerifyUsers", "USERID"), userID, QueryConstants.EQUAL));
                    apiRequest.commitTxn();
                } catch (Exception e) {
                    logger.log(Level.INFO, "UserID : " + userID);
                    logger.log(Level.INFO, "Exception while dissociating user from instance : " + e.getMessage());
                    messages.addFailure(e);
                    e.printStackTrace();
                } finally {
                    // This runs in finally, so a failed user's failure message is reported too.
                    apiRequest.er.addMessages(messages);
                    apiRequest.endTxn();
                }
            }
            // Runs after every user is processed. A "User" criterion is dropped only once no
            // association refers to it any more.
            deleteDynamicUserCrieria("is", "User");
            deleteDynamicUserCrieria("is not", "User");
        } else {
            throw new SDPAPIException("sdp.api.user.dissociate.user.from.instance.not.allowed", 4002);
        }
    }

    /**
     * Removes the DynamicUserCriteria row for this condition only when no PortalUserAssociation
     * row still points at it.
     */
    private void deleteDynamicUserCrieria(String condition, String field) throws Exception {
        Long criteriaID = getDynamicCriteriaID(condition, field);
        if (criteriaID != null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUserAssociation"));
            sql.addSelectColumn(Column.getColumn("PortalUserAssociation", "*"));
            sql.setCriteria(new Criteria(Column.getColumn("PortalUserAssociation", "CRITERIAID"), criteriaID, QueryConstants.EQUAL));
            // Existence is all that matters here, so one row is enough.
            Range range = new Range(0, 1);
            sql.setRange(range);
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            if (dObj == null || dObj.isEmpty()) {
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("DynamicUserCriteria", "ID"), criteriaID, QueryConstants.EQUAL));
            }
        }
    }

    /**
     * True points the user's association at criteriaID, updating the first existing row or
     * inserting one. False removes every association row of the user.
     */
    public void handlePortalCriteriaForUser(Long userID, Boolean isUserMatchPUCri, Long criteriaID) throws Exception {
        if (isUserMatchPUCri) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUserAssociation"));
            sql.addSelectColumn(Column.getColumn("PortalUserAssociation", "*"));
            sql.setCriteria(new Criteria(Column.getColumn("PortalUserAssociation", "USERID"), userID, QueryConstants.EQUAL));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            if (dObj != null && dObj.containsTable("PortalUserAssociation")) {
                Row row = dObj.getFirstRow("PortalUserAssociation");
                row.set("CRITERIAID", criteriaID);
                dObj.updateRow(row);
                ResourcesUtil.getInstance().update(dObj);
            } else {
                dObj = DataAccessUtil.getInstance().constructDataObject();
                Row row = new Row("PortalUserAssociation");
                row.set("USERID", userID);
                row.set("CRITERIAID", criteriaID);
                dObj.addRow(row);
                ResourcesUtil.getInstance().add(dObj);
            }
        } else {
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PortalUserAssociation", "USERID"), userID, QueryConstants.EQUAL));
        }
    }

    /**
     * Finds or creates the "User" DynamicUserCriteria row for the given type in the current
     * helpdesk settings. The operator is stored only when the row is created. An existing row is
     * returned as it is. The "User" field row and the type row must both exist in the settings
     * objects.
     */
    public Long handleDynamicCriteriaForUser(String criteriaType, String operator) throws Exception {
        DataObject criteriaFieldsDO = MDHSettings.getInstance().getDynamicCriteriaFieldsDO();
        DataObject criteriaTypeDO = MDHSettings.getInstance().getDynamicCriteriaTypeDO();
        Criteria cri = new Criteria(Column.getColumn("UserCriteriaFields", "NAME"), "User", QueryConstants.EQUAL);
        Row row = criteriaFieldsDO.getRow("UserCriteriaFields", cri);
        Long fieldID = (Long) row.get("ID");
        Row typeRow = criteriaTypeDO.getRow("UserCriteriaType", new Criteria(Column.getColumn("UserCriteriaType", "NAME"), criteriaType, QueryConstants.EQUAL));
        Long criteriaID = (Long) typeRow.get("ID");
        cri = new Criteria(Column.getColumn("DynamicUserCriteria", "FIELDID"), fieldID, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("DynamicUserCriteria", "CRITERIAID"), criteriaID, QueryConstants.EQUAL);
        Object id = DBUtilities.getInstance().getResultObject("DynamicUserCriteria", cri, "ID");
        DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
        if (id != null) {
            return (Long) id;
        } else {
            Row rowObj = new Row("DynamicUserCriteria");
            rowObj = new Row("DynamicUserCriteria");
            rowObj.set("FIELDID", fieldID);
            rowObj.set("CRITERIAID", criteriaID);
            rowObj.set("OPERATOR", operator);
            rowObj.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            dObj.addRow(rowObj);
            // The row is read back after the add to get its ID.
            dObj = ResourcesUtil.getInstance().add(dObj);
            rowObj = dObj.getFirstRow("DynamicUserCriteria");
            return (Long) rowObj.get("ID");
        }
    }

    /**
     * Wraps status, code and message under "response_status".
     */
    private JSONObject getAPIResponse(String status, int status_code, String message) {
        JSONObject toReturn = new JSONObject();
        JSONObject jObj = new JSONObject();
        jObj.put("status", status);
        jObj.put("status_code", status_code);
        jObj.put("message", message);
        toReturn.put("response_status", jObj);
        return toReturn;
    }

    /**
     * Only a portal owner on an MDH setup may acknowledge. Any failure inside is reported as error
     * 4004.
     */
    public APIResult acknowledgeUser(APIRequest apiRequest) throws Exception {
        if (MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isPortalOwner()) {
            try {
                JSONObject inputJSON = apiRequest.inputData.getInputJSON();
                JSONArray userList = inputJSON.getJSONArray("acknowledge");
                ArrayList<Long> list = getIDsList(userList);
                // Rows are deleted before any message is added, so messages appear only after the
                // delete succeeds.
                removeVerifiedUsers(list);
                getAPIResponseForList(list, apiRequest);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while acknowledging the users : " + e.getMessage());
                e.printStackTrace();
                throw new SDPAPIException(4004, "acknowledge");
            }
            return new APIResult(apiRequest.er);
        } else {
            throw new SDPAPIException("sdp.common.noprivilege", 4002, "acknowledge");
        }
    }

    /**
     * Adds one plain message per ID, with no per-ID check.
     */
    private void getAPIResponseForList(ArrayList<Long> userIDs, APIRequest apiRequest) {
        EntityMessages message = null;
        for (int index = 0; index < userIDs.size(); index++) {
            message = new EntityMessages(userIDs.get(index));
            apiRequest.er.addMessages(message);
        }
    }

    private void removeVerifiedUsers(ArrayList<Long> approvedList) throws Exception {
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("VerifyUsers", "USERID"), approvedList.toArray(), QueryConstants.IN));
    }

    private boolean applyDynamicUserCriteria(DataObject userDO, DataObject dObject, Long helpdeskID, Long userID) throws Exception {
        Row rowObj = null;
        Long id = null;
        Long fieldID = null;
        Long criteriaID = null;
        String operator = null;
        String fieldName = null;
        String criteriaType = null;
        String tableName = null;
        String columnName = null;
        boolean isUserRowMatch = false;
        boolean previousValue = false;
        boolean currentValue = false;
        ArrayList<Long> criteriaIDs = new ArrayList<>();
        Long userIsID = null;
        Long userIsNotID = null;
        Criteria cri = new Criteria(Column.getColumn("DynamicUserCriteria", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);
        // "User" criteria are collected apart so that they are evaluated after all other criteria
        for (Iterator itr = dObject.getRows("DynamicUserCriteria", cri); itr.hasNext(); ) {
            Row row = (Row) itr.next();
            fieldID = row.getLong("FIELDID");
            criteriaID = row.getLong("CRITERIAID");
            id = row.getLong("ID");
            Row fieldRow = dObject.getRow("UserCriteriaFields", new Criteria(Column.getColumn("UserCriteriaFields", "ID"), fieldID, QueryConstants.EQUAL));
            Row criteriaTypeRow = dObject.getRow("UserCriteriaType", new Criteria(Column.getColumn("UserCriteriaType", "ID"), criteriaID, QueryConstants.EQUAL));
            if ("User".equals(fieldRow.getString("NAME"))) {
                if ("is".equals(criteriaTypeRow.getString("NAME"))) {
                    userIsID = id;
                } else {
                    userIsNotID = id;
                }
            } else {
                criteriaIDs.add(id);
            }
        }
        // "is" goes before "is not", so an explicit exclusion of the user is applied after an
        // explicit inclusion.
        if (userIsID != null) {
            criteriaIDs.add(userIsID);
        }
        if (userIsNotID != null) {
            criteriaIDs.add(userIsNotID);
        }
        for (int index = 0; index < criteriaIDs.size(); index++) {
            id = criteriaIDs.get(index);
            rowObj = dObject.getRow("DynamicUserCriteria", new Criteria(Column.getColumn("DynamicUserCriteria", "ID"), id, QueryConstants.EQUAL));
            id = (Long) rowObj.get("ID");
            fieldID = (Long) rowObj.get("FIELDID");
            criteriaID = (Long) rowObj.get("CRITERIAID");
            operator = (String) rowObj.get("OPERATOR");
            if (fieldID != null) {
                cri = new Criteria(Column.getColumn("UserCriteriaFields", "ID"), fieldID, QueryConstants.EQUAL);
                Row fieldRow = dObject.getRow("UserCriteriaFields", cri);
                if (fieldRow != null) {
                    fieldName = (String) fieldRow.get("NAME");
                    tableName = (String) fieldRow.get("TABLENAME");
                    columnName = (String) fieldRow.get("COLUMNNAME");
                }
            }
            if (criteriaID != null) {
                cri = new Criteria(Column.getColumn("UserCriteriaType", "ID"), criteriaID, QueryConstants.EQUAL);
                Row criteriaTypeRow = dObject.getRow("UserCriteriaType", cri);
                if (criteriaTypeRow != null) {
                    criteriaType = (String) criteriaTypeRow.get("NAME");
                }
            }
            ArrayList<Long> values = null;
            Row row = null;
            if ("Site".equals(fieldName)) {
                values = new ArrayList<>();
                cri = new Criteria(Column.getColumn("UserCriteriaSiteValues", "CRITERIAID"), id, QueryConstants.EQUAL);
                for (Iterator iter = dObject.getRows("UserCriteriaSiteValues", cri); iter.hasNext(); ) {
                    row = (Row) iter.next();
                    values.add((Long) row.get("VALUEID"));
                }
            } else if ("Department".equals(fieldName)) {
                values = new ArrayList<>();
                cri = new Criteria(Column.getColumn("UserCriteriaDepartmentValues", "CRITERIAID"), id, QueryConstants.EQUAL);
                for (Iterator iter = dObject.getRows("UserCriteriaDepartmentValues", cri); iter.hasNext(); ) {
                    row = (Row) iter.next();
                    values.add((Long) row.get("VALUEID"));
                }
            } else if ("User".equals(fieldName)) {
                values = new ArrayList<>();
                cri = new Criteria(Column.getColumn("PortalUserAssociation", "CRITERIAID"), id, QueryConstants.EQUAL);
                DataObject dObj = DBUtilities.getInstance().getRows("PortalUserAssociation", cri);
                for (Iterator iter = dObj.getRows("PortalUserAssociation"); iter.hasNext(); ) {
                    row = (Row) iter.next();
                    values.add((Long) row.get("USERID"));
                }
            }
            // Only Site, Department and User fields produce a values list. A row of any other
            // field is left out of the result.
            if (fieldName != null && tableName != null && columnName != null && criteriaType != null && values != null) {
                // If the user's data holds the criterion's table, the match runs against those
                // rows. Otherwise Department and Site are looked up from the stored department.
                if (userDO.containsTable(tableName)) {
                    currentValue = isUserCriteriaMatch(userDO, fieldName, tableName, columnName, criteriaType, values);
                } else if ("Department".equals(fieldName)) {
                    Long deptID = ServiceDeskUtil.getInstance().getUserDeptID(userID);
                    if ("is".equals(criteriaType)) {
                        currentValue = values.contains(deptID);
                    } else if ("is not".equals(criteriaType)) {
                        currentValue = !values.contains(deptID);
                    }
                    logger.log(Level.INFO, "UserDepartment table is not present in User DataObject, tableName : " + tableName + "; columnName : " + columnName + "; deptID : " + deptID + "; values : " + values + "; isContains : " + currentValue);
                } else if ("Site".equals(fieldName)) {
                    Long deptID = null;
                    Long siteID = null;
                    if (userDO.containsTable("UserDepartment")) {
                        deptID = Long.valueOf(userDO.getFirstValue("UserDepartment", "DEPTID").toString());
                    } else {
                        deptID = ServiceDeskUtil.getInstance().getUserDeptID(userID);
                    }
                    // Site is derived from the user's department. The department is read from
                    // userDO when that object carries it.
                    siteID = AssetUtil.getInstance().getSiteIdForDepartment(deptID);
                    if ("is".equals(criteriaType)) {
                        currentValue = values.contains(siteID);
                    } else if ("is not".equals(criteriaType)) {
                        currentValue = !values.contains(siteID);
                    }
                } else if ("User".equals(fieldName)) {
                    if ("is".equals(criteriaType)) {
                        currentValue = values.contains(userID);
                    } else if ("is not".equals(criteriaType)) {
                        currentValue = !values.contains(userID);
                    }
                }
                // The rows fold left to right: a "-" operator sets the result outright, AND can
                // only clear it and OR can only set it. For example, A(-) true, then B(AND) false,
                // then C(OR) true gives true. Because the "User" rows are appended last, they get
                // the final say.
                if ("-".equals(operator)) {
                    isUserRowMatch = currentValue;
                } else if (!"-".equals(operator) && "AND".equals(operator) && !currentValue) {
                    isUserRowMatch = false;
                } else if (!"-".equals(operator) && "OR".equals(operator) && currentValue) {
                    isUserRowMatch = true;
                }
            }
        }
        return isUserRowMatch;
    }

    /**
     * Returns null when userDO has no AaaLogin table.
     */
    private Long getAccountID(DataObject userDO) throws Exception {
        Long toReturn = null;
        if (userDO.containsTable("AaaLogin")) {
            Row row = userDO.getFirstRow("AaaAccount");
            toReturn = (Long) row.get("ACCOUNT_ID");
        }
        return toReturn;
    }

    /**
     * True when at least one row of tableName in userDO satisfies the criteria built from the
     * values. If no criteria can be built, the result is false.
     */
    private boolean isUserCriteriaMatch(DataObject userDO, String fieldName, String tableName, String columnName, String criteriaType, ArrayList<Long> value) throws Exception {
        boolean isUserRowMatch = false;
        Criteria cri = null;
        if (tableName != null && columnName != null) {
            cri = constructUserCriteria(fieldName, tableName, columnName, criteriaType, value);
        }
        if (cri != null) {
            Row rowObj = null;
            rowObj = userDO.getRow(tableName, cri);
            if (rowObj != null) {
                isUserRowMatch = true;
            }
        }
        logger.log(Level.INFO, "tableName : " + tableName + "; columnName : " + columnName + "; Criteria : " + cri + "; isUserRowMatch : " + isUserRowMatch);
        return isUserRowMatch;
    }

    private void handleDepartmentChanges(UserBean inputJSON, EntityBeanObject oldBean, DataObject dObj, Long userID) throws Exception {
        Long deprtID = null;
        // A department value of the string "null", or one without an id, counts as no department.
        // The UserDepartment rows then go from dObj, and the new ID stays null.
        if (!inputJSON.isNull("department") && !inputJSON.get("department").equals("null") && inputJSON.getJSONObject("department").has("id")) {
            deprtID = inputJSON.getJSONObject("department").getLong("id");
        } else {
            dObj.deleteRows("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userID, QueryConstants.EQUAL));
        }
        // Assets stay where they are unless the input asks otherwise.
        Boolean moveAssetsAlso = false;
        if (inputJSON.has("moveAssetsAlso")) {
            moveAssetsAlso = inputJSON.getBoolean("moveAssetsAlso");
        }
        Long oldDeprtID = null;
        if (oldBean.has("department") && !oldBean.isNull("department") && oldBean.getJSONObject("department").has("id")) {
            oldDeprtID = oldBean.getJSONObject("department").getLong("id");
        }
        // Department updates and the changed flag happen only on a real change. Clearing a
        // department that was set counts as a change.
        if (isIDChanged(deprtID, oldDeprtID)) {
            inputJSON.setIsDepartmentChanged(true);
            updateDeptForUsers(userID, deprtID, moveAssetsAlso, dObj, oldDeprtID);
        }
    }

    public Boolean isIDChanged(Long newID, Long oldID) throws Exception {
        // True when exactly one ID is null, or when both are set and differ. For example, (5,
        // null) gives true, while (null, null) and (5, 5) give false. The null checks come first,
        // so equals is reached only when both are non-null.
        return (newID != null || oldID != null) && (newID == null && oldID != null || newID != null && oldID == null || !newID.equals(oldID));
    }

    private void requesterAddHandler(DataObject dObj, APIRequest apiRequest) throws Exception {
        EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
        Boolean isAssetExplorer = ServiceDeskUtil.getInstance().isAssetBuild();
        // In asset builds, or when the requester may view only their own requests, the user's
        // UserManager rows are dropped from dObj. dObj must hold an AaaUser row.
        if (isAssetExplorer || inputJSON.has("requester_allowed_to_view") && inputJSON.getInt("requester_allowed_to_view") == UserAdminUtil.MANAGERROLE_OWN_REQUEST.intValue()) {
            dObj.deleteRows("UserManager", new Criteria(Column.getColumn("UserManager", "USERID"), dObj.getFirstRow("AaaUser").get("USER_ID"), QueryConstants.EQUAL));
        }
    }

    /**
     * Links the first AaaUser row to the first AaaContactInfo row. Both must already be in dObj.
     */
    private void setContactInfo(DataObject dObj) throws Exception {
        Row row = new Row("AaaUserContactInfo");
        row.set("USER_ID", dObj.getFirstRow("AaaUser").get("USER_ID"));
        row.set("CONTACTINFO_ID", dObj.getFirstRow("AaaContactInfo").get("CONTACTINFO_ID"));
        dObj.addRow(row);
    }
}
