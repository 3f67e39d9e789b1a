package com.adventnet.servicedesk.setup.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.LocaleUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAdminUtil {

    private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

    private static CacheRepository cacheRep = CacheManager.getCacheRepository();
    private static UserAdminUtil util = null;

    public static final Integer MANAGERROLE_OWN_REQUEST = 0;
    public static final Integer MANAGERROLE_DEPT_REQUEST = 1;
    public static final Integer MANAGERROLE_SITE_REQUEST = 2;
    public static final Integer MANAGERROLE_ACCOUNT_REQUEST = 3;
    public static final Integer MANAGERROLE_ALL_REQUEST = 4;
    public static final String COMMA = ",";
    public static final String NEWLINE = "\n";
    public static final Long ALL_TECH_ID = -1L;
    public static final String ALL_TECH_LABEL = "sdp.request.share.alltechs";

    public static UserAdminUtil getInstance() {
        if (util == null) {
            try {
                util = (UserAdminUtil) ServiceDeskUtil.getUtilClassInstance("USERADMIN_UTIL", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (util == null) {
                util = new UserAdminUtil();
            }
        }
        return util;
    }

    public void deleteUserDetails(Object userID, String userType) throws Exception {
        deleteUserDetails(userID, userType, null);
    }
    public void deleteUserDetails(Object userID, String userType, Long taskUserID) throws Exception {
        deleteUserDetails(userID, userType, taskUserID, false);
    }
    public void deleteUserDetails(Object userID, String userType, Long taskUserId, Boolean isPortalDelete) throws Exception {
        logger.entering("UserAdminUtil", "deleteUserDetails", new Object[]{userID, userType});

        // 0 = equal, 8 = in (for an array of user ids)
        int queryConstant = 0;
        if (userID.getClass().isInstance(new String[]{})) {
            queryConstant = 8;
        }

        Criteria userCrit = new Criteria(Column.getColumn("TaskTable", "USERID"), userID, queryConstant);
        ResourcesUtil.getInstance().delete(userCrit);

        if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            Criteria cabCrit = new Criteria(Column.getColumn("CABMembers", "USERID"), userID, queryConstant);
            ResourcesUtil.getInstance().delete(cabCrit);
        }
        if(taskUserId!=null && userID.getClass().isInstance(new String[]{})){
            String[] userIds = (String[])userID;
            for(int i=0;i<userIds.length;i++){
                UserAPIUtil.getInstance().deAssignOwnership(new Long(userIds[i]), taskUserId);
            }
        }else if(taskUserId!=null){
            UserAPIUtil.getInstance().deAssignOwnership(new Long((String)userID), taskUserId);
        }
        if (userID.getClass().isInstance(new String[]{})) {
            String[] userIds = (String[]) userID;
            for(int i=0;i<userIds.length;i++){
                UserAPIUtil.getInstance().handlePortalUserChanges(userType,new Long(userIds[i]),isPortalDelete);
             }
        } else {
            UserAPIUtil.getInstance().handlePortalUserChanges(userType,new Long((String) userID),isPortalDelete);
        }


       logger.exiting("UserAdminUtil", "deleteUserDetails");
    }

    public DataObject addUserDetails(RequesterDefForm form, String userType,String strDomainName) throws Exception {
        return addUserDetails(form, userType, false,strDomainName);
    }

    /**
     * This API is used to add users as technicians,requester or admin.
     * @param form - form holding the user fields
     * @param userType - String technician,requester or admin
     * @param isAssetExplorer - boolean true if adding technician as a part of asset explorer,false otherwise
     * @return DataObject holding the rows of the new user
     * @throws Exception
     */
    public DataObject addUserDetails(RequesterDefForm form, String userType, boolean isAssetExplorer,String strDomainName) throws Exception {
        return addUserDetails(form, userType, isAssetExplorer, strDomainName, false);
    }

    public DataObject addUserDetails(RequesterDefForm form, String userType, boolean isAssetExplorer,String strDomainName, boolean isFromExporImort) throws Exception {
        return addUserDetails(form, userType, isAssetExplorer, strDomainName, isFromExporImort, true);
    }

 /**
     * This API is used to add users as technicians,requester or admin.
     * @param form - form holding the user fields
     * @param userType - String technician,requester or admin
     * @param isAssetExplorer - boolean true if adding technician as a part of asset explorer,false otherwise
     * @return DataObject holding the rows of the new user
     * @throws Exception
     */

    public DataObject addUserDetails(RequesterDefForm form, String userType, boolean isAssetExplorer,String strDomainName, boolean isFromExporImort, boolean isLog) throws Exception {
         boolean isSchedulerCall = !MDHThreadLocal.isRequestFromWeb();
         if (MDHSettings.getInstance().isMDHSetup()&& !MDHSettings.getInstance().isOrganizationAdmin()&& !isSchedulerCall ) {
           throw new Exception("User does not have sufficient privilege.");
         }
         boolean allowInstanceField = CMDBUtil.getInstance().canAllowPortalAdminFields();

        if (strDomainName == null) {
        strDomainName = "-";
        }

        logger.log(Level.FINEST, "UserAdminUtil >>> addUserDetails form:{0}   userType:{1}", new Object[]{form, userType});
        StringBuffer addBuf = new StringBuffer();
        String moduleName = "";
        String employeeID = form.getEmployeeID();
        String title = form.getTitle();
        String fullName = form.getFullName();
        String firstName = form.getFirstName();
        String middleName = form.getMiddleName();
        String lastName = form.getLastName();
        String description = form.getCiDescription();
        if(description == null) {
            description = form.getDescription();
        }
        String email = form.getEmail();
        String phone = form.getPhone();
        String mobile = form.getMobile();
        String deptName = form.getDeptName();
        String jobTitle = form.getJobTitle();
        String smsID = form.getSmsID();
        String userName = form.getUserName();
        String userPwd = form.getUserPwd();
        String reportingToid = form.getReportingToid();
        form.getApproveLimit();
        form.getApproveLimitValue();
        Boolean fromAD = form.getImportFromAD();
        String userDomain = form.getUserDomain();
         if (userDomain == null) {
                    userDomain = "-";
                }
        Boolean fromLDAP = form.getImportFromLDAP();
        form.getCanApprovePO();
        String ldap_id = form.getLdapId();
        Long ldapId = null;
        if(ldap_id != null && !"".equals(ldap_id)){
            ldapId = Long.parseLong(ldap_id);
        }
        String userDn = form.getUserDn();
        form.getAssociatedSites();
        form.getAssociatedQueues();
        logger.log(Level.FINEST, " employeeID:" + employeeID + " title:" + title + " fullName:" + fullName + " firstName:" + firstName + " middleName:" + middleName + " lastName:" + lastName + " description:" + description + " email:" + email + " phone:" + phone + " mobile:" + mobile + " deptName:" + deptName + " jobTitle:" + jobTitle + " UserDomain:" + userDomain + " smsID:" + smsID + " userName:" + userName);
        logger.log(Level.FINE,"fromAD : "+fromAD+"   userDomain is "+userDomain);

        addBuf.append("UserName:" + ((userName != null && !userName.trim().equals("")) ? userName : "-") + " ,EmployeeID:" + ((employeeID != null && !employeeID.trim().equals("")) ? employeeID : "-") + " ,Title:" + ((title != null && !title.trim().equals("")) ? title : "-") + " ,FullName:" + ((fullName != null && !fullName.trim().equals("")) ? fullName : "-") + " ,Description:" + ((description != null && !description.trim().equals("")) ? description : "-") + " ,Email:" + ((email != null && !email.trim().equals("")) ? email : "-") + " ,Phone:" + ((phone != null && !phone.trim().equals("")) ? phone : "-") + " ,Mobile:" + ((mobile != null && !mobile.trim().equals("")) ? mobile : "-") + " ,DeptId:" + ((deptName != null && !deptName.trim().equals("")) ? deptName : "-") + " ,JobTitle:" + ((jobTitle != null && !jobTitle.trim().equals("")) ? jobTitle : "-") + " ,FromAD:" + ((fromAD == null) ? "false" : fromAD) + " ,UserDomain:" + ((userDomain != null && !userDomain.trim().equals("")) ? userDomain : "-") + " ,smsID:" + ((smsID != null && !smsID.trim().equals("")) ? smsID : "-") + " ,Ldap_Id:" + ((ldap_id != null && !ldap_id.trim().equals("")) ? ldap_id : "-"));

        Boolean phfromAD = false;
        Boolean mobfromAD = false;
        Boolean emfromAD = false;
        Boolean jofromAD = false;
        Boolean deptfromAD = false;

        DataObject addUserDO = null;
         String isAdmin = null;

        DataObject userDO = ResourcesUtil.getInstance().constructDataObject();
        try {
            if (fromAD != null && fromAD) {
                SDADMappingUtil mapUtil = SDADMappingUtil.getInstance();
                Properties mapProps = mapUtil.getSDADMapping(strDomainName);
                String value = mapUtil.getADFieldName("phone", mapProps);
                if (!mapUtil.isNullOrEmpty(value)) {
                    phfromAD = true;
                }
                value = mapUtil.getADFieldName("mobile", mapProps);
                if (!mapUtil.isNullOrEmpty(value)) {
                    mobfromAD = true;
                }
                value = mapUtil.getADFieldName("email", mapProps);
                if (!mapUtil.isNullOrEmpty(value)) {
                    emfromAD = true;
                }
                value = mapUtil.getADFieldName("jobTitle", mapProps);
                if (!mapUtil.isNullOrEmpty(value)) {
                    jofromAD = true;
                }
                value = mapUtil.getADFieldName("department", mapProps);
                if (!mapUtil.isNullOrEmpty(value)) {
                    deptfromAD = true;
                }
                if (!deptfromAD) {
                    value = mapUtil.getADFieldName("site", mapProps);
                    if (!mapUtil.isNullOrEmpty(value)) {
                        deptfromAD = true;
                    }
                }
            }
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                deptfromAD = true;
            }
            Row r_aaUser = new Row("AaaUser");
            if (fullName != null) {
                fullName = fullName.trim().replaceAll(" +", " ");
                logger.log(Level.FINE, "After fullName : {0}", new Object[]{fullName});
                r_aaUser.set("FIRST_NAME", fullName);
            }
            r_aaUser.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
            if (description != null) {
                r_aaUser.set("DESCRIPTION", description);
            }
          
            userDO.addRow(r_aaUser);

            if (!(isAssetExplorer) || (userType.equals("SDCrew") && isAssetExplorer)) {
                Row r_user_status = new Row("AaaUserStatus");
                r_user_status.set("USER_ID", r_aaUser.get("USER_ID"));
                r_user_status.set("UPDATEDTIME", Long.valueOf(System.currentTimeMillis()));
                userDO.addRow(r_user_status);
            }
            Row r_sdUser = new Row("SDUser");
            r_sdUser.set("USERID", r_aaUser.get("USER_ID"));
            r_sdUser.set("EMPLOYEEID", employeeID);
            r_sdUser.set("FIRSTNAME", firstName);
            r_sdUser.set("MIDDLENAME", middleName);
            r_sdUser.set("LASTNAME", lastName);
            if (fromLDAP != null && fromLDAP) {
                if (userDn != null) {
                    r_sdUser.set("USER_DN", userDn);
                }
                if (ldapId != null) {
                    r_sdUser.set("LDAP_ID",ldapId);
                }
            }

            if (fromAD == null || !fromAD) {
                r_sdUser.set("JOBTITLE", jobTitle);
            }


            if ((reportingToid != null && !("".equals(reportingToid)))) {
                r_sdUser.set("REPORTINGTO", reportingToid);
            }
            if ((fromAD != null && fromAD) || ((userDomain != null) && (!"".equals(userDomain)) && !"-".equals(userDomain)) && (!userDomain.equals("None"))) {
                Long domainID = addDomainName(userDomain);
                logger.log(Level.FINE, "DomainID:{0}  DomainName:{1} ", new Object[]{domainID, userDomain});
                if (domainID != null) {
                    r_sdUser.set("DOMAIN_ID", domainID);
                }
                if (jofromAD) {
                    r_sdUser.set("JOBTITLE", jobTitle);
                }
            }
            r_sdUser.set("STATUS", "ACTIVE");
            r_sdUser.set("SMSMAILID", smsID);

            String cost = form.getCost();
            if (cost != null && !cost.equals("") && !cost.equals("-") && allowInstanceField) {
                cost = LocaleUtil.getInstance().getLocaleValue(cost);
                r_sdUser.set("COSTPERHOUR", new Double(cost));
            }
            r_sdUser.set("ALLOWEDTOVIEWCOST", form.getAllowedToViewCost());
            if(! ServiceDeskUtil.getInstance().isAssetBuild()){
                boolean isVIPUser = form.getIsVipUser();
                r_sdUser.set("ISVIPUSER",isVIPUser);
            }
            userDO.addRow(r_sdUser);
            if (userType.equals("SDUser")) {
                moduleName = "Requesters";
            }
            if (userType.equals("SDCrew")) {
                moduleName = "TECHNICIAN";
            }

            if (!isAssetExplorer && allowInstanceField) {
                Integer managerRole = form.getManagerRole();
                logger.log(Level.FINE, "managerRole : " + managerRole);
                if (managerRole != null && managerRole != MANAGERROLE_OWN_REQUEST) {
                    Row umRow = new Row("UserManager");
                    umRow.set("USERID", r_aaUser.get("USER_ID"));
                    umRow.set("MANAGERROLE", managerRole);
                    userDO.addRow(umRow);
                }
                Boolean isServiceApprover = form.getCanApproveSR();
                if(isServiceApprover) {
                    Row appRow = new Row("SRApproverDetails");
                    appRow.set("APPROVER", r_aaUser.get("USER_ID"));
                    userDO.addRow(appRow);
                }
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                sdpBridge.setUserDefaultProjectRole(form, userDO);
            }
            if (!allowInstanceField) {
                form.setCanApprovePO(false);
            }

            Row r_contact = new Row("AaaContactInfo");
            r_contact.set("EMAILID", "");
            if (email != null && !(email.trim().equals(""))) {
                 if ((fromAD != null && fromAD)) {
                    if ((fromAD != null && fromAD) && emfromAD) {
                        r_contact.set("EMAILID", email);
                    }
                 } else {
                    r_contact.set("EMAILID", email);
                 }
                String emailList = form.getMailList();
                addRequesterEmailIdsToDB(userDO,emailList,r_aaUser.get("USER_ID"));
            }
            if ((fromAD != null && fromAD)) {
                if ((fromAD != null && fromAD) && phfromAD) {
                    r_contact.set("LANDLINE", phone);
                }
            } else {
                r_contact.set("LANDLINE", phone);
            }
            if ((fromAD != null && fromAD)) {
                if ((fromAD != null && fromAD) && mobfromAD) {
                    r_contact.set("MOBILE", mobile);
                }
            } else {
                r_contact.set("MOBILE", mobile);
            }
            userDO.addRow(r_contact);

            Row r_user_contact = new Row("AaaUserContactInfo");
            r_user_contact.set("USER_ID", r_aaUser.get("USER_ID"));
            r_user_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
            userDO.addRow(r_user_contact);
            if ((deptName != null) && (!deptName.equals("None")) && (!deptName.equals("0"))) {
                Row r_user_dept = new Row("UserDepartment");
                if ((fromAD != null && fromAD)) {
                    if ((fromAD != null && fromAD) && deptfromAD) {
                        r_user_dept.set("USERID", r_sdUser.get("USERID"));
                        r_user_dept.set("DEPTID", new Long(deptName));
                        userDO.addRow(r_user_dept);
                    }
                } else {
                    r_user_dept.set("USERID", r_sdUser.get("USERID"));
                    r_user_dept.set("DEPTID", new Long(deptName));
                    userDO.addRow(r_user_dept);
                }
                /** 
                 * technicians get the site time zone of the department only under an MSP licence
                 */
                if (userType.equals("SDCrew") && !ServiceDeskUtil.getInstance().isMSPLicense()) {
                //do nothing
                } else {
                    setSiteTimeZoneToUser(new Long(deptName), r_sdUser.get("USERID"), userDO);
                }
            }

            String provideLogin = null;
            if (userType.equals("SDCrew")) {
                TechnicianDefForm tForm = (TechnicianDefForm) form;
                provideLogin = tForm.getProvideLogin();
                logger.log(Level.FINE, "provideLogin : {0}", provideLogin);
                isAdmin = tForm.getIsAdmin();
                logger.log(Level.FINEST, "isAdmin : {0}", isAdmin);
                if (isAssetExplorer) {
                    provideLogin = "on";
                }
            }
            if ((userType.equals("SDUser") && userName != null && !userName.trim().equals("")) || userType.equals("SDCrew") && provideLogin != null && provideLogin.equalsIgnoreCase("on") ) {
                logger.log(Level.FINE, "User DO available so far {0}", userDO);
                DataObject acctDO = setAccountInfo(userType, form, r_aaUser.get("USER_ID"),strDomainName,isAssetExplorer,isFromExporImort);
                logger.log(Level.FINE, "User account DO available {0}", acctDO);
                userDO.merge(acctDO);
                logger.log(Level.FINE, "Merged User DO {0}", userDO);
            }

            Boolean fromCSV = form.getImportFromCSV();
            if (((fromAD != null && fromAD) || (fromLDAP != null && fromLDAP)) || ((fromCSV != null) && fromCSV)) {
                String ciName = (String) r_aaUser.get("FIRST_NAME");
                form.setCiName(ciName);
                Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
                form.setCiTypeId(ciTypeId.toString());
            }
            if(form.isDataFromCSVFile() && NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info")){
              HashMap userMap= new HashMap();
              userMap.put("email",email);
              userMap.put("userName",userName);
              userMap.put("userPwd",userPwd);
              userMap.put("fullName",fullName);
              NotificationStringParser.getInstance().mailRequesterOnLoginInfo(userMap,userDO);
          }
            if(isLog)
            {
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, addBuf.toString(), "", 2, 1);
            }
            return userDO;
        } catch (Exception e) {
            AssetUtil.getInstance().rollback();
            e.printStackTrace();
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, "Exception while adding the Requester :" + addBuf.toString(), e.toString(), 1, 1);
            throw e;
        }

    }
    
    public void addFileProtectPassword(Long userId, String password) throws Exception {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SDUser"));
            Column column1 = Column.getColumn("SDUser", "USERID");
            Criteria cri = new Criteria(column1,userId, 0);
            sqi.setCriteria(cri);
            sqi.addSelectColumn(Column.getColumn("SDUser", "*"));
            DataObject dObject = DataAccessUtil.getInstance().get(sqi);
            if (!dObject.containsTable("SDUser")) {
                logger.log(Level.INFO, "UserID does not exist");
                throw new Exception("userID does not exist");
            }
            Row userRow = null;
            userRow = dObject.getRow("SDUser");
            userRow.set("FILE_PROTECT_PASSWORD", password);
            dObject.updateRow(userRow);
            ResourcesUtil.getInstance().update(dObject);
        } catch (Exception e) {
            logger.log(Level.INFO, "Could not generate file protection password for user id : " + userId);
        }
    }
	
}
