package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAPIUtil {
    private static Logger logger;

    /**
     * Fills the AAA login, account, password and role rows of dObj for a user being saved. New
     * account rows are created only when dObj has no AaaAccount yet, and otherwise only the
     * password salt is refreshed.
     */
    private void setAccountInfo(UserBean inputJSON, DataObject dObj, Entity entity) throws Exception {
        Row aaaLoginRow = dObj.getFirstRow("AaaLogin");
        String domainName = inputJSON.getDomainName();
        if (domainName != null) {
            // The domain is stored upper-cased, and a missing domain is stored as "-".
            aaaLoginRow.set("DOMAINNAME", domainName.toUpperCase());
        } else {
            aaaLoginRow.set("DOMAINNAME", "-");
        }

        dObj.updateRow(aaaLoginRow);
        if (!dObj.containsTable("AaaAccount")) {
            Row aaaAcc = new Row("AaaAccount");
            aaaAcc.set("LOGIN_ID", dObj.getRow("AaaLogin").get("LOGIN_ID"));
            aaaAcc.set("SERVICE_ID", getServiceID("System"));
            aaaAcc.set("ACCOUNTPROFILE_ID", getAccAdminProfileID("Profile 2"));
            // created_time must be present. getJSONObject throws when the key is missing or is not
            // an object.
            aaaAcc.set("CREATEDTIME", inputJSON.getJSONObject("created_time").get("value"));
            dObj.addRow(aaaAcc);
            Row aaaAccStatus = new Row("AaaAccountStatus");
            // ACCOUNT_ID is read only after aaaAcc has been added to dObj, so the status row and
            // the password link below carry the same account id.
            aaaAccStatus.set("ACCOUNT_ID", aaaAcc.get("ACCOUNT_ID"));
            aaaAccStatus.set("EXPIREAT", new Long(-1L));
            aaaAccStatus.set("UPDATEDTIME", inputJSON.getJSONObject("created_time").get("value"));
            dObj.addRow(aaaAccStatus);
            Row aaaPass = dObj.getFirstRow("AaaPassword");
            // optString returns "" for an absent key, so this comparison never sees null. Only
            // REMOTEDATA input supplies its own salt and password, and other input takes the salt
            // from the request's transient value.
            if (inputJSON.optString("isFrom").equals("REMOTEDATA")) {
                aaaPass.set("SALT", inputJSON.optString("salt"));
                aaaPass.set("PASSWORD", inputJSON.optString("password"));
            } else {
                aaaPass.set("SALT", (String) APIContext.getAPIRequest().getTransientValue("SALT"));
            }
            aaaPass.set("PASSWDRULE_ID", getAaaPasswordRuleID("Normal"));
            aaaPass.set("PASSWDPROFILE_ID", getAaaPasswordProfileID("Profile 2"));
            aaaPass.set("CREATEDTIME", inputJSON.getJSONObject("created_time").get("value"));
            dObj.updateRow(aaaPass);
            Row aaaAccPwd = new Row("AaaAccPassword");
            aaaAccPwd.set("ACCOUNT_ID", aaaAcc.get("ACCOUNT_ID"));
            aaaAccPwd.set("PASSWORD_ID", aaaPass.get("PASSWORD_ID"));
            dObj.addRow(aaaAccPwd);
            Criteria pwdProfile = new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), "Profile 2", 0);
            DataObject pwdDataObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("AaaPasswordProfile", pwdProfile);
            int expPeriod = -1;
            if (!pwdDataObject.isEmpty()) {
                Row passProfileRow = pwdDataObject.getRow("AaaPasswordProfile");
                expPeriod = ((Integer) passProfileRow.get("EXP_AFTER")).intValue();
            }
            Row aaaPwdStatus = new Row("AaaPasswordStatus");
            aaaPwdStatus.set("PASSWORD_ID", aaaPass.get("PASSWORD_ID"));
            aaaPwdStatus.set("UPDATEDTIME", inputJSON.getJSONObject("created_time").get("value"));
            // An expPeriod of -1 means either no "Profile 2" row was found or that value was
            // stored, and in both cases EXPIREAT is left unset.
            if (expPeriod != -1) {
                // The product up to seconds is int arithmetic and becomes long only at the 1000L
                // factor. For example, 90 days gives 90 * 86400 = 7,776,000 s, which is
                // 7,776,000,000 ms added to now.
                long expAt = System.currentTimeMillis() + expPeriod * 24 * 60 * 60 * 1000L;
                aaaPwdStatus.set("EXPIREAT", Long.valueOf(expAt));
            }
            dObj.addRow(aaaPwdStatus);
        } else {
            Row aaaPass = dObj.getFirstRow("AaaPassword");
            if (inputJSON.optString("isFrom").equals("REMOTEDATA")) {
                aaaPass.set("SALT", inputJSON.optString("salt"));
                aaaPass.set("PASSWORD", inputJSON.optString("password"));
            } else {
                // In the update path a missing transient salt leaves the stored password row
                // untouched.
                Object salt = APIContext.getAPIRequest().getTransientValue("SALT");
                if (salt != null) {
                    aaaPass.set("SALT", salt);
                    dObj.updateRow(aaaPass);
                }
            }
        }

        // These role steps run after the account rows exist, because each of them reads the first
        // AaaAccount row of dObj.
        if (dObj.containsTable("SDAuthorizedRole")) {
            setAccIDForSDAuthRoleTable(dObj);
        }
        if (dObj.containsTable("AaaAuthorizedRole") && isEsmDirectory(entity.getName())) {
            orgAdminRoleHandler(inputJSON, dObj);
        }
        if (!MDHSettings.getInstance().isMDHSetup() && "technician".equals(entity.getName())) {
            addOrDeleteOrgAdminInNonESM(inputJSON, dObj);
        }
    }

    /**
     * Loads the whole AaaPasswordProfile table once and caches it under a key tied to that table.
     * It returns the id whose NAME matches, or null when the table is empty or has no such name.
     */
    private Long getAaaPasswordProfileID(String profileName) throws Exception {
        Long toReturn = null;
        List tableNames = new ArrayList();
        tableNames.add("AaaPasswordProfile");
        DataObject aaaPasswdProfileDO = (DataObject) CacheManager.getCacheRepository().getFromCache("AAAPASSWORDPROFILE_DO", tableNames, true);
        if (aaaPasswdProfileDO == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaPasswordProfile"));
            sql.addSelectColumn(Column.getColumn("AaaPasswordProfile", "*"));
            aaaPasswdProfileDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("AAAPASSWORDPROFILE_DO", aaaPasswdProfileDO, tableNames);
        }
        if (aaaPasswdProfileDO != null && !aaaPasswdProfileDO.isEmpty()) {
            Row row = aaaPasswdProfileDO.getRow("AaaPasswordProfile", new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), profileName, 0));
            if (row != null)
                toReturn = (Long) row.get("PASSWDPROFILE_ID");
        }
        return toReturn;
    }

    /**
     * Same cached lookup as above, for AaaPasswordRule by NAME.
     */
    private Long getAaaPasswordRuleID(String ruleName) throws Exception {
        Long toReturn = null;
        List tableNames = new ArrayList();
        tableNames.add("AaaPasswordRule");
        DataObject aaaPasswdRuleDO = (DataObject) CacheManager.getCacheRepository().getFromCache("AAAPASSWORDRULE_DO", tableNames, true);
        if (aaaPasswdRuleDO == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaPasswordRule"));
            sql.addSelectColumn(Column.getColumn("AaaPasswordRule", "*"));
            aaaPasswdRuleDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("AAAPASSWORDRULE_DO", aaaPasswdRuleDO, tableNames);
        }
        if (aaaPasswdRuleDO != null && !aaaPasswdRuleDO.isEmpty()) {
            Row row = aaaPasswdRuleDO.getRow("AaaPasswordRule", new Criteria(Column.getColumn("AaaPasswordRule", "NAME"), ruleName, 0));
            if (row != null)
                toReturn = (Long) row.get("PASSWDRULE_ID");
        }
        return toReturn;
    }

    /**
     * Same cached lookup, for AaaAccAdminProfile by NAME.
     */
    private Long getAccAdminProfileID(String profileName) throws Exception {
        Long toReturn = null;
        List tableNames = new ArrayList();
        tableNames.add("AaaAccAdminProfile");
        DataObject aaaAccAdminDO = (DataObject) CacheManager.getCacheRepository().getFromCache("AAAACCADMINPROFILE_DO", tableNames, true);
        if (aaaAccAdminDO == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaAccAdminProfile"));
            sql.addSelectColumn(Column.getColumn("AaaAccAdminProfile", "*"));
            aaaAccAdminDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("AAAACCADMINPROFILE_DO", aaaAccAdminDO, tableNames);
        }
        if (aaaAccAdminDO != null && !aaaAccAdminDO.isEmpty()) {
            Row row = aaaAccAdminDO.getRow("AaaAccAdminProfile", new Criteria(Column.getColumn("AaaAccAdminProfile", "NAME"), profileName, 0));
            if (row != null)
                toReturn = (Long) row.get("ACCOUNTPROFILE_ID");
        }
        return toReturn;
    }

    /**
     * Same cached lookup, for AaaService by NAME.
     */
    private Long getServiceID(String serviceName) throws Exception {
        Long toReturn = null;
        List tableNames = new ArrayList();
        tableNames.add("AaaService");
        DataObject serNameDO = (DataObject) CacheManager.getCacheRepository().getFromCache("AAASERVICE_DO", tableNames, true);
        if (serNameDO == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaService"));
            sql.addSelectColumn(Column.getColumn("AaaService", "*"));
            serNameDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("AAASERVICE_DO", serNameDO, tableNames);
        }
        if (serNameDO != null && !serNameDO.isEmpty()) {
            Row serRow = serNameDO.getRow("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), serviceName, 0));
            if (serRow != null)
                toReturn = (Long) serRow.get("SERVICE_ID");
        }
        return toReturn;
    }

    /**
     * Outside an MDH setup, holding SDAdmin grants SDOrgAdmin plus ownership of the default
     * helpdesk, and losing SDAdmin removes both. A grant is added only when no authorized-role row
     * exists, so a repeated save adds no duplicate.
     */
    private void addOrDeleteOrgAdminInNonESM(UserBean inputJSON, DataObject dObj) throws Exception {
        Long roleID = getRoleId("SDAdmin");
        Boolean isRoleExist = isDataExistInInput(roleID, inputJSON.getAssociatedRoles());
        if(isRoleExist.booleanValue() && !dObj.containsTable("AaaAuthorizedRole")){
            Row row = new Row("AaaAuthorizedRole");
            row.set("ACCOUNT_ID",dObj.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
            row.set("ROLE_ID", getRoleId("SDOrgAdmin"));
            dObj.addRow(row);
            row = new Row("HelpDeskOwners");
            row.set("HELPDESKID", MDHSettings.getInstance().getDefaultHelpdeskId());
            row.set("OWNEDBY",dObj.getFirstRow("AaaUser").get("USER_ID"));
            dObj.addRow(row);
        }else if(!isRoleExist.booleanValue() && dObj.containsTable("AaaAuthorizedRole")){
            // This deletion goes straight through ResourcesUtil rather than through dObj.
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("HelpDeskOwners", "OWNEDBY"),dObj.getFirstRow("AaaUser").get("USER_ID"),0));
            dObj.deleteRows("AaaAuthorizedRole",new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"),dObj.getFirstRow("AaaAccount").get("ACCOUNT_ID"),0));
        }
    }

    /**
     * Points every SDAuthorizedRole row at the single account in dObj.
     */
    private void setAccIDForSDAuthRoleTable(DataObject dObj) throws Exception {
        Iterator itr = dObj.getRows("SDAuthorizedRole");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            row.set("ACCOUNT_ID", dObj.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
            dObj.updateRow(row);
        }
    }

    /**
     * The caller ensures an AaaAuthorizedRole row exists. It is kept as SDOrgAdmin only for an org
     * admin with an account, and is deleted otherwise.
     */
    private void orgAdminRoleHandler(UserBean inputJSON,DataObject dObj) throws Exception{
        if(inputJSON.isOrgAdmin() && dObj.containsTable("AaaAccount")){
            Row orgRow = dObj.getFirstRow("AaaAuthorizedRole");
            orgRow.set("ACCOUNT_ID",dObj.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
            orgRow.set("ROLE_ID",getRoleId("SDOrgAdmin"));
            dObj.updateRow(orgRow);
        }else{
            Row orgRow = dObj.getFirstRow("AaaAuthorizedRole");
            dObj.deleteRow(orgRow);
        }
    }

    /**
     * Expects PortalUsers and AaaUser rows in dObj. Queue rows are rewritten to the portal user's
     * USERID before sites and roles are handled.
     */
    public void technicianAddHandler(DataObject dObj,APIRequest apiRequest) throws Exception {
        dObj.getRow("AaaUser").get("USER_ID");
        UserBean inputJSON = (UserBean) apiRequest.inputData.getCurrentBeanObject();
        if (dObj.containsTable("Queue_Technician")) {
            Iterator itr = dObj.getRows("Queue_Technician");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                row.set("TECHNICIANID", dObj.getFirstRow("PortalUsers").get("USERID"));
                dObj.updateRow(row);
            }
        }
        if (dObj.containsTable("UserSiteMapping")) {
            associateSites(dObj, inputJSON);
        }
        portalTechnicianTableChanges(dObj, inputJSON);
        handleUserRoleDetails(dObj,apiRequest);
    }

    /**
     * Adds the PortalTechnicians row if dObj has none and otherwise updates it. Either way it
     * copies ID and USERID from the first PortalUsers row.
     */
    private void portalTechnicianTableChanges(DataObject dObj, EntityBeanObject inputJSON) throws Exception{
        Row techRow = null;
        Boolean isAdd = true;
        if(!dObj.containsTable("PortalTechnicians")){
            techRow = new Row("PortalTechnicians");
        }else{
            techRow = dObj.getFirstRow("PortalTechnicians");
            isAdd = false;
        }
        techRow.set("ID",dObj.getFirstRow("PortalUsers").get("ID"));
        techRow.set("USERID",dObj.getFirstRow("PortalUsers").get("USERID"));
        if(isAdd){
            dObj.addRow(techRow);
        }else{
            dObj.updateRow(techRow);
        }
    }

    /**
     * ESM directory entities get user-department history only, and others also get CI history. An
     * empty history gives an empty array.
     */
    public JSONObject[] getCIHistoryJSON(APIRequest apiRequest, Entity entity) throws Exception {
        JSONArray jArray = null;
        if (isEsmDirectory(entity.getName())) {
            jArray = CMDBUtil.getInstance().getUserDeptHistory(null, apiRequest.inputData.getEntityId(), true);
        } else {
            jArray = CMDBUtil.getInstance().getUDAndCIHistory(null, apiRequest.inputData.getEntityId(), true);
        }
        int len = jArray.length();
        JSONObject[] history = new JSONObject[len];
        for (int i = 0; i < len; i++) {
            history[i] = jArray.getJSONObject(i);
        }
        return history;
    }

    /**
     * Accepts a single "technician" object with an entity id, a "technicians" array, or a list of
     * entity ids with an optional shared "technician" object. Any other input is rejected.
     */
    public APIResult changeAsTechnicianHandler(APIRequest apiRequest) throws Exception{
        APIResult result = null;
        try{
            Long entityID = null;
        JSONArray inputArray = new JSONArray();
        JSONObject inputJSON = apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON() : new JSONObject();
        JSONObject tempJSON = new JSONObject();
        Long userID = apiRequest.inputData.getEntityId();
        Long []userIDs = apiRequest.inputData.getEntityIDs();
         if (inputJSON.has("technician") && userID != null) {
             inputJSON = inputJSON.getJSONObject("technician");
             inputJSON.put("id", apiRequest.inputData.getEntityId());
             inputArray.put(inputJSON);
         } else if (inputJSON.has("technicians")) {
             inputArray = inputJSON.getJSONArray("technicians");
         } else if (userIDs != null && userIDs.length > 0) {
             // the shared "technician" object serves as a template for every listed id
             if(inputJSON.has("technician")){
                 inputJSON = inputJSON.getJSONObject("technician");
                 // Copies the template's keys so that each entry gets its own object rather than
                 // the shared one.
                 tempJSON = new JSONObject(inputJSON,JSONObject.getNames(inputJSON));
             }
             for(Long id : userIDs){
                 JSONObject copyJSON = new JSONObject();
                 copyJSON.put("id",id);
                 inputArray.put(copyJSON);
             }
         } else {
             throw new SDPAPIException("apicodes.4001", 4001, "change_as_technician");
         }
        int inputSize = inputArray.length();
        EntityMessages messages = null;
        for (int i = 0; i < inputSize; i++) {
            // Each entry runs in its own transaction. A failure is recorded in messages and the
            // loop moves on to the next entry, and endTxn runs in the finally block either way.
            apiRequest.beginTxn();
            try {
                inputJSON = inputArray.getJSONObject(i);
                entityID = inputJSON.getLong("id");
                messages = new EntityMessages(entityID);
                // An entry carrying nothing but its id is replaced by a fresh copy of the shared
                // template with that id put back. The template is only filled when a bare id list
                // comes with a "technician" object, so entries from a "technicians" array keep
                // their own fields.
                if(inputJSON.length() == 1 && tempJSON.length() > 0){
                    inputJSON = new JSONObject(tempJSON,JSONObject.getNames(tempJSON));
                    inputJSON.put("id", entityID);
                }
                // A license is needed only when the user already has a login or a non-null
                // login_name is being supplied. A user without either can be converted without
                // one.
                if (((getLoginIDForUserID(entityID) != null) || (inputJSON.has("login_name") && !inputJSON.isNull("login_name"))) && !isLicenseCountAvailable()) {
                    throw new SDPAPIException("sdp.api.user.license.technician.unavailable",
                            Integer.valueOf(UserAdminUtil.getInstance().getTechnicianCount()), 7001, "Technician add");
                }
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !isSiteAdminAllowedForUser(entityID)) {
                    throw new SDPAPIException("sdp.api.exception.unauthorized.for.change.as.technician",
                            4002, "Change_as_technician");
                }

                handleTechnicianEntries(entityID);
                // Records the manual change from User to Technician in the user-department history
                // before the update call.
                ArrayList arrayList = new ArrayList(Arrays.asList(new String[]{"Technician", "User", "sdp.history.manual"}));
                MDHThreadLocal.setAdditionalInfo("isUserHistoryInfo", "true");
                CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, entityID, "UserDeptHistory"
                        , 2, null, arrayList, 0);
                MDHThreadLocal.removeAdditionalInfo("isUserHistoryInfo");

                // Marks the nested technician update as an internal call for the duration of that
                // call.
                MDHThreadLocal.setAdditionalInfo("isInternalCall", "true");
                APIRequest request =SDPAPIUtil.invokeAPICall("technician",
                        entityID,
                        EntityOperation.UPDATE ,
                        inputJSON,
                        null,null,
                       null,
                        false,true,false,
                        apiRequest.userId,true,null,false);
                JSONObject response = request.er.getResultJSON(EntityOperation.UPDATE);
                MDHThreadLocal.removeAdditionalInfo("isInternalCall");
                if(response != null && response.has("response_status")){
                    JSONObject resJSON = response.getJSONObject("response_status");
                    // The transaction is committed only when response_status has a status other
                    // than "failed". On failure the technician cache entry is dropped, and the
                    // first message is rethrown so the catch below records it against this entry.
                    if(resJSON.has("status") && !"failed".equals(resJSON.getString("status"))){
                        apiRequest.commitTxn();
                    }else{
                        MDHUsers.getInstance().removeFromUserCache("PORTAL_TECHNICIANS_CACHE", "PortalTechnicians",entityID,MDHThreadLocal.getHelpdesk());
                        if(resJSON.has("messages")) {
                            JSONArray mesArray = resJSON.getJSONArray("messages");
                            if(mesArray != null && mesArray.length() > 0){
                                JSONObject statusObj = mesArray.getJSONObject(0);
                                String msg = "-";
                                String field = "-";
                                if(statusObj.has("message")){
                                    msg = statusObj.getString("message");
                                }
                                if(statusObj.has("field")){
                                    field = statusObj.getString("field");
                                }
                                throw new SDPAPIException(msg,statusObj.getInt("status_code"),field);
                            }
                        }
                    }
                }
                result = request.result;
                UserAdminUtil.getInstance().updateDeletedTechCountForPortal(MDHThreadLocal.getHelpdesk());
            }
            catch (Exception e) {
                logger.log(Level.INFO, "Exception while change as technician : " +e.getMessage());
                logger.log(Level.INFO, "UserID : " +entityID);
                messages.addFailure(e);
                e.printStackTrace();
            }
            finally {
                apiRequest.er.addMessages(messages);
                apiRequest.endTxn();
            }
        }
        // With several entries, or when no entry produced a result, the answer is built from the
        // messages gathered in apiRequest.er.
        if (inputSize > 1 || result == null) {
            result = new APIResult(apiRequest.er);
        }
            return result;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in change as technican method : " +e.getMessage());
            e.printStackTrace();
            throw new SDPAPIException(4004, "change_as_technician");
        }
    }
}
