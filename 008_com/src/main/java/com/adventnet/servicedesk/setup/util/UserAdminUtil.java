/*
 * Carries out user administration for requesters and technicians: building new user, contact,
 * login and password rows, editing existing users, linking users to departments, sites, support
 * groups and roles, and answering id, role, department and count lookups. Adding runs
 * addUserDetails, which returns unsaved rows, and then addUserRoleDetails on the stored user.
 * Editing runs updateUserDetails, then updateUserSiteDetails, updateUserGroupDetails and
 * updateUserRoleDetails; the site step may append roles to the form, and the role step then
 * applies them. Reads go through DataAccessUtil and writes through ResourcesUtil, and several
 * lookups are cached through CacheUtil under fixed keys.
 */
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
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import java.util.List;
import org.mindrot.jbcrypt.BCrypt;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import org.json.JSONObject;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.mdh.MDHLicense;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeMap;
import com.adventnet.ds.query.util.QueryUtil;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.util.CacheUtil;
import java.sql.Connection;
import javax.servlet.http.HttpServletRequest;
import com.calvodex.common.util.TechnicianKeyUtil;
import java.util.Map;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.util.RememberMeUtil;
import java.util.Date;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Range;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;

public class UserAdminUtil {

    private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

    private static CacheRepository cacheRep = CacheManager.getCacheRepository();
    /**
     * Holds the instance handed out by getInstance; it is filled on the first call and never
     * replaced afterwards.
     */
    private static UserAdminUtil util = null;

    /**
     * Scope values for UserManager.MANAGERROLE. Own-request scope is what setFormValuesNull puts
     * on a fresh form, and addUserDetails stores no UserManager row for it.
     */
    public static final Integer MANAGERROLE_OWN_REQUEST = 0;
    public static final Integer MANAGERROLE_DEPT_REQUEST = 1;
    public static final Integer MANAGERROLE_SITE_REQUEST = 2;
    public static final Integer MANAGERROLE_ACCOUNT_REQUEST = 3;
    public static final Integer MANAGERROLE_ALL_REQUEST = 4;
    public static final String COMMA = ",";
    public static final String NEWLINE = "\n";
    public static final Long ALL_TECH_ID = -1L;
    public static final String ALL_TECH_LABEL = "sdp.request.share.alltechs";

    /**
     * Returns the shared instance. On first use it asks ServiceDeskUtil for the class registered
     * under USERADMIN_UTIL, which may be a subclass. It falls back to a plain UserAdminUtil when
     * that lookup throws (the stack trace is printed) or yields null.
     */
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
    /**
     * Deletes without transferring ownership and with isPortalDelete false.
     */
    public void deleteUserDetails(Object userID, String userType, Long taskUserID) throws Exception {
        deleteUserDetails(userID, userType, taskUserID, false);
    }
    /**
     * Removes a user's dependent rows. userID is either one id as a String or a String[] of ids;
     * later steps parse each id with new Long, so non-numeric ids throw NumberFormatException. The
     * order is: TaskTable rows, CABMembers rows when the change module is on, ownership handed to
     * taskUserId when one is given, then the portal-side changes for each user.
     */
    public void deleteUserDetails(Object userID, String userType, Long taskUserId, Boolean isPortalDelete) throws Exception {
        logger.entering("UserAdminUtil", "deleteUserDetails", new Object[]{userID, userType});

        // 0 = equal, 8 = in (for an array of user ids)
        int queryConstant = 0;
        // True when userID is a String[], which switches every criteria below from an equality to
        // an IN over all ids at once.
        if (userID.getClass().isInstance(new String[]{})) {
            queryConstant = 8;
        }

        Criteria userCrit = new Criteria(Column.getColumn("TaskTable", "USERID"), userID, queryConstant);
        ResourcesUtil.getInstance().delete(userCrit);

        if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            Criteria cabCrit = new Criteria(Column.getColumn("CABMembers", "USERID"), userID, queryConstant);
            ResourcesUtil.getInstance().delete(cabCrit);
        }
        // Ownership moves before handlePortalUserChanges runs, with one call per user; when
        // taskUserId is null nothing is reassigned.
        if(taskUserId!=null && userID.getClass().isInstance(new String[]{})){
            String[] userIds = (String[])userID;
            for(int i=0;i<userIds.length;i++){
                UserAPIUtil.getInstance().deAssignOwnership(new Long(userIds[i]), taskUserId);
            }
        }else if(taskUserId!=null){
            UserAPIUtil.getInstance().deAssignOwnership(new Long((String)userID), taskUserId);
        }
        // handlePortalUserChanges runs for each id whether or not ownership was moved;
        // isPortalDelete is false when reached through the shorter overloads.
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

    /**
     * Shorthand for an add with isAssetExplorer false.
     */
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
        // Shorthand that also writes the success entry to the system log.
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
         // A call not made from a web request counts as a scheduler call. In a multi-helpdesk
         // setup, a web request from anyone but an organisation admin is refused before any row is
         // built; scheduler calls pass.
         boolean isSchedulerCall = !MDHThreadLocal.isRequestFromWeb();
         if (MDHSettings.getInstance().isMDHSetup()&& !MDHSettings.getInstance().isOrganizationAdmin()&& !isSchedulerCall ) {
           throw new Exception("User does not have sufficient privilege.");
         }
         // allowInstanceField gates the portal-level fields below: cost, manager role, service
         // approver and default project role. When it is false, the form's PO-approver flag is
         // also forced off.
         boolean allowInstanceField = CMDBUtil.getInstance().canAllowPortalAdminFields();

        // A null domain becomes '-', the value setAccountInfo stores for logins without a domain.
        if (strDomainName == null) {
        strDomainName = "-";
        }

        logger.log(Level.FINEST, "UserAdminUtil >>> addUserDetails form:{0}   userType:{1}", new Object[]{form, userType});
        // Audit text for the system log, built before anything can fail so that the failure entry
        // in the catch can include it; every empty field is shown as '-'.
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
        // ldapId stays null for a null or empty id. Any other non-numeric text throws
        // NumberFormatException before the try block, so no failure entry is logged for it.
        if(ldap_id != null && !"".equals(ldap_id)){
            ldapId = Long.parseLong(ldap_id);
        }
        String userDn = form.getUserDn();
        form.getAssociatedSites();
        form.getAssociatedQueues();
        logger.log(Level.FINEST, " employeeID:" + employeeID + " title:" + title + " fullName:" + fullName + " firstName:" + firstName + " middleName:" + middleName + " lastName:" + lastName + " description:" + description + " email:" + email + " phone:" + phone + " mobile:" + mobile + " deptName:" + deptName + " jobTitle:" + jobTitle + " UserDomain:" + userDomain + " smsID:" + smsID + " userName:" + userName);
        logger.log(Level.FINE,"fromAD : "+fromAD+"   userDomain is "+userDomain);

        addBuf.append("UserName:" + ((userName != null && !userName.trim().equals("")) ? userName : "-") + " ,EmployeeID:" + ((employeeID != null && !employeeID.trim().equals("")) ? employeeID : "-") + " ,Title:" + ((title != null && !title.trim().equals("")) ? title : "-") + " ,FullName:" + ((fullName != null && !fullName.trim().equals("")) ? fullName : "-") + " ,Description:" + ((description != null && !description.trim().equals("")) ? description : "-") + " ,Email:" + ((email != null && !email.trim().equals("")) ? email : "-") + " ,Phone:" + ((phone != null && !phone.trim().equals("")) ? phone : "-") + " ,Mobile:" + ((mobile != null && !mobile.trim().equals("")) ? mobile : "-") + " ,DeptId:" + ((deptName != null && !deptName.trim().equals("")) ? deptName : "-") + " ,JobTitle:" + ((jobTitle != null && !jobTitle.trim().equals("")) ? jobTitle : "-") + " ,FromAD:" + ((fromAD == null) ? "false" : fromAD) + " ,UserDomain:" + ((userDomain != null && !userDomain.trim().equals("")) ? userDomain : "-") + " ,smsID:" + ((smsID != null && !smsID.trim().equals("")) ? smsID : "-") + " ,Ldap_Id:" + ((ldap_id != null && !ldap_id.trim().equals("")) ? ldap_id : "-"));

        // One flag per contact field that the domain's AD mapping supplies. For an AD import a
        // field is copied from the form only when its flag is set, so unmapped fields keep their
        // defaults instead of the form's value; for other users the flags are ignored.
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
                // The mapping is read for strDomainName, which may be '-'. A field counts as
                // mapped when its AD attribute name is not null or empty.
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
                // A site mapping also counts for the department, so either mapping lets the form's
                // department through.
                if (!deptfromAD) {
                    value = mapUtil.getADFieldName("site", mapProps);
                    if (!mapUtil.isNullOrEmpty(value)) {
                        deptfromAD = true;
                    }
                }
            }
            // Under an MSP licence the department is taken from the form even for AD imports.
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                deptfromAD = true;
            }
            // The rows below copy USER_ID from this row before anything is stored, so every row in
            // userDO shares the key this new Row carries.
            Row r_aaUser = new Row("AaaUser");
            if (fullName != null) {
                // Trims and collapses runs of spaces, e.g. '  Ann   Lee ' becomes 'Ann Lee'. The
                // full name is stored in AaaUser.FIRST_NAME, which the lookups in this class read
                // back as the user's name.
                fullName = fullName.trim().replaceAll(" +", " ");
                logger.log(Level.FINE, "After fullName : {0}", new Object[]{fullName});
                r_aaUser.set("FIRST_NAME", fullName);
            }
            r_aaUser.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
            if (description != null) {
                r_aaUser.set("DESCRIPTION", description);
            }
          
            userDO.addRow(r_aaUser);

            // With isAssetExplorer false every user gets an AaaUserStatus row; with it true only
            // SDCrew users do.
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
            // The DN and LDAP id are stored only for LDAP imports, and each only when present.
            if (fromLDAP != null && fromLDAP) {
                if (userDn != null) {
                    r_sdUser.set("USER_DN", userDn);
                }
                if (ldapId != null) {
                    r_sdUser.set("LDAP_ID",ldapId);
                }
            }

            // Manual users get the job title from the form; AD imports get it further down, and
            // only when the mapping supplies it.
            if (fromAD == null || !fromAD) {
                r_sdUser.set("JOBTITLE", jobTitle);
            }


            // An empty reporting-to id leaves REPORTINGTO unset instead of storing empty text.
            if ((reportingToid != null && !("".equals(reportingToid)))) {
                r_sdUser.set("REPORTINGTO", reportingToid);
            }
            // && binds tighter than ||, so an AD import always enters, and the 'None' test applies
            // only to other users, whose domain must also not be empty or '-'. userDomain was
            // defaulted to '-' above, so it is never null here.
            if ((fromAD != null && fromAD) || ((userDomain != null) && (!"".equals(userDomain)) && !"-".equals(userDomain)) && (!userDomain.equals("None"))) {
                // addDomainName resolves the id through CSVAssetUtil.getDomainId; a null id leaves
                // DOMAIN_ID unset.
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
            // Cost is written only when given, not '-', and portal fields are allowed. The text
            // passes through LocaleUtil.getLocaleValue before new Double parses it; text that
            // still fails to parse throws NumberFormatException and ends the add through the catch
            // below.
            if (cost != null && !cost.equals("") && !cost.equals("-") && allowInstanceField) {
                cost = LocaleUtil.getInstance().getLocaleValue(cost);
                r_sdUser.set("COSTPERHOUR", new Double(cost));
            }
            r_sdUser.set("ALLOWEDTOVIEWCOST", form.getAllowedToViewCost());
            // Asset builds store no VIP flag. getIsVipUser is read into a primitive boolean here.
            if(! ServiceDeskUtil.getInstance().isAssetBuild()){
                boolean isVIPUser = form.getIsVipUser();
                r_sdUser.set("ISVIPUSER",isVIPUser);
            }
            userDO.addRow(r_sdUser);
            // Label for the system-log entries; a userType other than SDUser or SDCrew leaves it
            // empty.
            if (userType.equals("SDUser")) {
                moduleName = "Requesters";
            }
            if (userType.equals("SDCrew")) {
                moduleName = "TECHNICIAN";
            }

            // Manager role, service approver and default project role apply only when
            // isAssetExplorer is false and portal fields are allowed.
            if (!isAssetExplorer && allowInstanceField) {
                Integer managerRole = form.getManagerRole();
                logger.log(Level.FINE, "managerRole : " + managerRole);
                // Null and own-request scope store nothing; any other scope adds a UserManager row
                // keyed by the new user.
                if (managerRole != null && managerRole != MANAGERROLE_OWN_REQUEST) {
                    Row umRow = new Row("UserManager");
                    umRow.set("USERID", r_aaUser.get("USER_ID"));
                    umRow.set("MANAGERROLE", managerRole);
                    userDO.addRow(umRow);
                }
                // getCanApproveSR is unboxed by the if below, so the form must supply a non-null
                // value on this path.
                Boolean isServiceApprover = form.getCanApproveSR();
                if(isServiceApprover) {
                    Row appRow = new Row("SRApproverDetails");
                    appRow.set("APPROVER", r_aaUser.get("USER_ID"));
                    userDO.addRow(appRow);
                }
                // The bridge class is loaded by name at run time, and setUserDefaultProjectRole
                // adds its rows to userDO.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                sdpBridge.setUserDefaultProjectRole(form, userDO);
            }
            if (!allowInstanceField) {
                form.setCanApprovePO(false);
            }

            Row r_contact = new Row("AaaContactInfo");
            // EMAILID starts as empty text. It is replaced only when an email is given and, for AD
            // imports, only when the mapping supplies email.
            r_contact.set("EMAILID", "");
            if (email != null && !(email.trim().equals(""))) {
                 if ((fromAD != null && fromAD)) {
                    if ((fromAD != null && fromAD) && emfromAD) {
                        r_contact.set("EMAILID", email);
                    }
                 } else {
                    r_contact.set("EMAILID", email);
                 }
                // Secondary addresses from the comma-separated mail list are added only when a
                // primary email exists. For AD imports they are added even if the primary email
                // itself was not mapped.
                String emailList = form.getMailList();
                addRequesterEmailIdsToDB(userDO,emailList,r_aaUser.get("USER_ID"));
            }
            // Landline and mobile follow the same AD rule but have no emptiness test, so a manual
            // user's null or empty phone is written as given.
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

            // Links the user to the new contact row through the keys that both new rows carry.
            Row r_user_contact = new Row("AaaUserContactInfo");
            r_user_contact.set("USER_ID", r_aaUser.get("USER_ID"));
            r_user_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
            userDO.addRow(r_user_contact);
            // deptName holds a department id; 'None' and '0' mean no department. Any other
            // non-numeric text throws NumberFormatException at new Long and ends the add.
            if ((deptName != null) && (!deptName.equals("None")) && (!deptName.equals("0"))) {
                Row r_user_dept = new Row("UserDepartment");
                // For AD imports the department row is added only when department or site is
                // mapped; under MSP this is always the case.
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
                    // Adds the site's time zone as an SDUserProfile row when the department has a
                    // site with a time zone.
                    setSiteTimeZoneToUser(new Long(deptName), r_sdUser.get("USERID"), userDO);
                }
            }

            String provideLogin = null;
            // For SDCrew the form must be a TechnicianDefForm, or the cast throws. provideLogin
            // 'on' (any case) asks for a login; with isAssetExplorer every technician gets one.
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
            // Requesters get login rows when a user name is given, technicians when provideLogin
            // is on. setAccountInfo builds the rows unsaved, and merge adds them to userDO.
            if ((userType.equals("SDUser") && userName != null && !userName.trim().equals("")) || userType.equals("SDCrew") && provideLogin != null && provideLogin.equalsIgnoreCase("on") ) {
                logger.log(Level.FINE, "User DO available so far {0}", userDO);
                DataObject acctDO = setAccountInfo(userType, form, r_aaUser.get("USER_ID"),strDomainName,isAssetExplorer,isFromExporImort);
                logger.log(Level.FINE, "User account DO available {0}", acctDO);
                userDO.merge(acctDO);
                logger.log(Level.FINE, "Merged User DO {0}", userDO);
            }

            Boolean fromCSV = form.getImportFromCSV();
            // For AD, LDAP and CSV imports the form receives the CI name, equal to the cleaned
            // full name, and the CI type id of the edited 'User' type.
            if (((fromAD != null && fromAD) || (fromLDAP != null && fromLDAP)) || ((fromCSV != null) && fromCSV)) {
                String ciName = (String) r_aaUser.get("FIRST_NAME");
                form.setCiName(ciName);
                Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
                form.setCiTypeId(ciTypeId.toString());
            }
            // When the data came from a CSV file and the login-information notification is on, the
            // user's name, email and the form's plain password are mailed along with userDO.
            if(form.isDataFromCSVFile() && NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info")){
              HashMap userMap= new HashMap();
              userMap.put("email",email);
              userMap.put("userName",userName);
              userMap.put("userPwd",userPwd);
              userMap.put("fullName",fullName);
              NotificationStringParser.getInstance().mailRequesterOnLoginInfo(userMap,userDO);
          }
            // The success entry is written only when isLog is true; the failure entry below is
            // always written.
            if(isLog)
            {
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, addBuf.toString(), "", 2, 1);
            }
            return userDO;
        } catch (Exception e) {
            // Any failure runs AssetUtil's rollback, prints the trace, logs the audit text with
            // the error and rethrows, so the caller never receives partly built rows.
            AssetUtil.getInstance().rollback();
            e.printStackTrace();
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, "Exception while adding the Requester :" + addBuf.toString(), e.toString(), 1, 1);
            throw e;
        }

    }
    
    /**
     * Stores the given text in SDUser.FILE_PROTECT_PASSWORD. Every exception, including the
     * missing-user one thrown below, is caught and logged at INFO, so the method returns normally
     * either way.
     */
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
	

	/**
	 * Returns the stored file-protection password. When none is stored and generate is true, it
	 * creates one with getUserRandomPassword, cuts it to at most 15 characters and saves it
	 * through addFileProtectPassword. Errors are logged, and the value found so far, possibly
	 * null, is returned.
	 */
	public String getFileProtectPassword(Long userId,Boolean generate){
		String password = null;
		try{
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SDUser"));
			Column column1 = Column.getColumn("SDUser","USERID");
			Criteria cri = new Criteria ( column1, userId, 0 );
			sqi.setCriteria(cri);
			sqi.addSelectColumn(Column.getColumn("SDUser", "*"));
			DataObject dObject = DataAccessUtil.getInstance().get(sqi);
			if(dObject.containsTable("SDUser")){
				Row row = dObject.getRow("SDUser");
				password = (String) row.get("FILE_PROTECT_PASSWORD");
			}

			// String.valueOf(null) gives 'null', so this tests for a missing value. Stored text
			// equal to 'null' in any case also counts as missing.
			if(String.valueOf(password).equalsIgnoreCase("null") && generate){			
				password = ServiceDeskUtil.getInstance().getUserRandomPassword();
				// For example, a 20-character random value keeps only characters 0 to 14.
				if(password.length() > 15){
					password = password.substring(0,15);
				}
				addFileProtectPassword(userId,password);
			}

		}catch(Exception e){
			logger.log(Level.INFO, " Exception while getting file Protection password for userID " + userId);
		}
		return password;
	}

	/**
	 * Replaces a technician's support-group (queue) memberships with associatedQueues. Returns the
	 * result of storing the new Queue_Technician rows, or null when the list is null. userID must
	 * be a Long. The two cleanup steps each print and swallow their own failures, so the insert
	 * still runs.
	 */
	private DataObject setQueueAssociation( String[] associatedQueues, Object userID) throws Exception
	{
		try{
			SelectQueryImpl sql = new SelectQueryImpl( Table.getTable("QueueDefinition") );
			sql.addJoin( new Join("QueueDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, 1) );
			// The subquery selects queues whose site has SETTINGDETAIL 'refer' under CONFIGID 4;
			// it feeds the derived column used below.
			Criteria crittemp = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"),"refer",0);
			crittemp=crittemp.and(new Criteria(Column.getColumn("SiteConfigSettings","CONFIGID"),new Integer(4),0));
			sql.setCriteria(crittemp);

			sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
			DataObject dob1 =      DataAccessUtil.getInstance().get(sql);
			Column dcolumn=    new DerivedColumn("QUEUEID",sql);

			logger.log(Level.FINE,"sites for association :: : "+RelationalAPI.getInstance().getSelectSQL(sql)+"\nsq object:{0}",sql);
			// The delete always targets this technician's Queue_Technician rows. The extra QUEUEID
			// condition against the subquery column is added only when the check on dob1 finds no
			// rows.
			Criteria cri = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"),(Long)userID,0 );
			if(!dob1.getRows("QUEUEID").hasNext())
			{
				cri=cri.and(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"),dcolumn,9));
			}
			ResourcesUtil.getInstance().delete(cri );
		}
		catch(Exception e){
			e.printStackTrace();
		}

		try{//Deleting escalation rules set the user in QueueEscalation table,while de configuring sites
			SelectQueryImpl subquery = new SelectQueryImpl(Table.getTable("QueueEscalation"));
			// With a queue list, only escalations of those queues are selected; with null, every
			// QueueEscalation row is.
			if(associatedQueues!=null){
				subquery.setCriteria(new Criteria(Column.getColumn("QueueEscalation","QUEUEID"),associatedQueues,9));
			}
			subquery.addSelectColumn(Column.getColumn("QueueEscalation","ESCALATETOID"));
			Column esctoID = new DerivedColumn("ESCALATETOID",subquery);

			// Removes the technician from the EscalateToN entries of the selected escalations.
			Criteria delGrEscalationCri = new Criteria(Column.getColumn("EscalateToN","USERID"),userID,0);
			delGrEscalationCri = delGrEscalationCri.and(new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"),esctoID,8));
			ResourcesUtil.getInstance().delete(delGrEscalationCri);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		if( associatedQueues != null )
		{
			// Each queue id must parse as a long; all rows are stored by a single add.
			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			for( int i = 0; i < associatedQueues.length; i++ )
			{
				Row queue = new Row( "Queue_Technician");
				queue.set( "TECHNICIANID", ( Long )userID);
				queue.set("QUEUEID", Long.parseLong( associatedQueues[ i ] ));
				dObj.addRow( queue );
			}
			return ResourcesUtil.getInstance().add( dObj );
		}
		return null;
	}

	/**
	 * Associates the Technician/Process Admin with the Sites
	 * @param associatedSites
	 * @param isAdmin
	 * @param userID
	 * @param isAssetExplorer
	 */
	private DataObject setSiteAssociation( String[] associatedSites, String isAdmin, Object userID,boolean isAssetExplorer ) throws Exception{

		// Builds, without storing, the UserSiteMapping rows for userID. Returns null for a null
		// list, and an empty DataObject when every entry is skipped.
		if( associatedSites == null )
		{
			return ( DataObject )null;
		}
		DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
		int length = associatedSites.length;
		List referList = null;
		for( int i = 0; i < length; i++ )
		{
			// Null entries and 'NoSite' are skipped. The text 'null' is skipped only when
			// isAssetExplorer is true; otherwise it yields a row with no SITEID, which is how the
			// no-site association is stored.
			if (associatedSites[i]==null || (associatedSites[i].equals("null") && isAssetExplorer) || associatedSites[i].equals("NoSite")) {
				continue;
			}
			Row siteRow = new Row( "UserSiteMapping" );
			siteRow.set( "USERID", new Long( userID.toString() ) );
			if(!associatedSites[i].contains("null")){
				siteRow.set( "SITEID", new Long( associatedSites[i] ) );
			}
			// Any non-null isAdmin marks each listed site as admin; the refer-site rows added
			// below never carry the flag.
			if( isAdmin != null ){
				siteRow.set( "ISADMIN", Boolean.TRUE );
			}
			dObj.addRow( siteRow );
			//				for technicians in the web client always associate refer sites.
			if(!isAssetExplorer){
				if(associatedSites[i].equals("null")){
					referList = SiteUtil.getInstance().getSitesForConfig(7, "refer", null);
				}else{
					referList = SiteUtil.getInstance().getSitesForConfig(7, "refer", new Long(associatedSites[i]));
				}
				if(referList.size()>0){
					Row referSiteRow = null;
					for (Object id : referList) {
						referSiteRow = new Row("UserSiteMapping");
						referSiteRow.set("USERID", new Long(userID.toString()));
						referSiteRow.set("SITEID", id);
						dObj.addRow(referSiteRow);
					}
				}
			}

		}

		return dObj;
	}

	/**
	 * Same as the six-argument form with isFromExporImort false, so outside IT360 mode the
	 * password is always hashed.
	 */
	private DataObject setAccountInfo(String userType, RequesterDefForm form, Object userID, String strDomainName,boolean isAssetExplorer) throws Exception{
		return setAccountInfo(userType, form, userID, strDomainName, isAssetExplorer, false);
	}

	private DataObject setAccountInfo(String userType, RequesterDefForm form, Object userID, String strDomainName, boolean isAssetExplorer,boolean isFromExporImort) throws Exception{
		// Builds the login, account and password rows, plus the role row for requesters, for a new
		// login, and returns them unsaved for the caller to merge. A null, blank or 'None' domain
		// becomes '-', and the stored DOMAINNAME is upper-cased.
		if(strDomainName == null || "".equals(strDomainName.trim())) {
			strDomainName="-";
		}
		logger.entering("UserAdminUtil", "setAccountInfo", new Object[]{userType, form, userID}); 

		String userName = form.getUserName();
		logger.log(Level.FINEST, "userName : {0}", userName); 

		// Password fallback: the form's password, else the user name, else a single space. For
		// example, login 'jdoe' with a blank password gets 'jdoe' as its password.
		String userPwd = " ";
		if( form.getUserPwd() != null && !form.getUserPwd().trim().equals("")){			
			userPwd = form.getUserPwd();
		} else if( userName != null && !userName.trim().equals("")){
			userPwd = userName;
		} 
		DataObject acctInfoDO = ResourcesUtil.getInstance().constructDataObject();

		if( "None".equals(strDomainName) ) {
			strDomainName = "-";
		}


		Row r_login = new Row("AaaLogin");
		r_login.set("USER_ID",userID);
		r_login.set("NAME",userName);
		r_login.set("DOMAINNAME",strDomainName.toUpperCase());
		acctInfoDO.addRow(r_login);
		// Only a real domain goes to addDomainName; strDomainName cannot be null here because it
		// was defaulted above.
		if( strDomainName != null && !"null".equals(strDomainName) && !"".equals(strDomainName) && !"-".equals(strDomainName) ){
			addDomainName( strDomainName );
		}

		Row r_acc = new Row("AaaAccount");
		// Each row copies the generated key of the row before it: the account takes the login's
		// key, the status and account-password link take the account's, and the password status
		// takes the password's.
		r_acc.set("LOGIN_ID", r_login.get("LOGIN_ID"));
		// Account and password profile ids are both looked up by the profile name 'Profile 2'.
		Long accProfID = AuthUtil.getAccountProfileId( "Profile 2" );
		r_acc.set( "ACCOUNTPROFILE_ID", accProfID );
		r_acc.set( "CREATEDTIME", new Long( System.currentTimeMillis() ) );
		r_acc.set("SERVICE_ID", AuthUtil.getServiceId("System"));
		acctInfoDO.addRow(r_acc);

		Row r_act_status = new Row ("AaaAccountStatus");
		r_act_status.set("ACCOUNT_ID", r_acc.get("ACCOUNT_ID"));
		r_act_status.set("EXPIREAT", new Long(-1L));
		r_act_status.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
		acctInfoDO.addRow(r_act_status);

		Row r_pwd = new Row ("AaaPassword");
		// bcrypt salt with cost factor 12, that is 2^12 key-expansion rounds.
		String salt = BCrypt.gensalt(12);
		String password = userPwd;
		// Outside IT360 mode and export/import, AuthUtil hashes the password with the new salt;
		// otherwise the value is stored as given. Under IT360 a value can carry its own salt after
		// the ###SALT### marker: 'h###SALT###s' stores password 'h' and salt 's'. ALGORITHM is
		// bcrypt in every case.
		if(!ServiceDeskUtil.isIT360 && !isFromExporImort)
		{
			password = AuthUtil.getEncryptedPassword(userPwd, salt, "bcrypt");
		}

		if(ServiceDeskUtil.isIT360 && (password.indexOf("###SALT###") != -1)){
			String[] tempStr = password.split("###SALT###");
			password = tempStr[0];
			salt = tempStr[1];
		}
		r_pwd.set( "PASSWORD", password );
		r_pwd.set( "ALGORITHM", "bcrypt");
		r_pwd.set("SALT",salt);
		Criteria pwdRuleCrit = new Criteria(Column.getColumn("AaaPasswordRule","NAME"),"Normal",0);
		// The password rule id is the one for the rule named 'Normal', read through
		// DBUtilities.getResultObject.
		Long pwdRuleID = (Long)DBUtilities.getInstance().getResultObject("AaaPasswordRule",pwdRuleCrit,"PASSWDRULE_ID");
		r_pwd.set("PASSWDRULE_ID",pwdRuleID);
		Long pwdProfID = AuthUtil.getPasswordProfileId( "Profile 2" );
		r_pwd.set( "PASSWDPROFILE_ID", pwdProfID );
		r_pwd.set( "CREATEDTIME", new Long( System.currentTimeMillis() ) );
		acctInfoDO.addRow( r_pwd );

		Row r_acc_pwd = new Row("AaaAccPassword");
		r_acc_pwd.set("ACCOUNT_ID",r_acc.get("ACCOUNT_ID"));
		r_acc_pwd.set("PASSWORD_ID",r_pwd.get("PASSWORD_ID"));
		acctInfoDO.addRow(r_acc_pwd);

		Row r_pwd_status = new Row("AaaPasswordStatus");
		r_pwd_status.set("PASSWORD_ID",r_pwd.get("PASSWORD_ID"));
		r_pwd_status.set("UPDATEDTIME",new Long(System.currentTimeMillis()));
		acctInfoDO.addRow(r_pwd_status);

		// Requesters with isAssetExplorer false get the SDGuest role, but the row is built only
		// while a helpdesk is loaded in the thread. Technicians get no role here; their roles come
		// later through associateRoles.
		if( userType.equals("SDUser")  && !isAssetExplorer)
		{
			Criteria roleCrit = new Criteria(Column.getColumn("AaaRole","NAME"),"SDGuest",0);
			Long roleID = (Long)DBUtilities.getInstance().getResultObject("AaaRole",roleCrit,"ROLE_ID");
			if (MDHThreadLocal.getHelpdesk() != null) {
				Row sdAuthRole = new Row("SDAuthorizedRole");
				sdAuthRole.set("ACCOUNT_ID",r_acc.get("ACCOUNT_ID"));
				sdAuthRole.set("ROLE_ID", roleID);
				acctInfoDO.addRow(sdAuthRole);
			}

		}
		else if( userType.equals("SDCrew") )
		{
			String isAdmin = null;
			TechnicianDefForm tForm = ( TechnicianDefForm )form;
			isAdmin = tForm.getIsAdmin();
			logger.log(Level.FINEST, "isAdmin : {0}", isAdmin); 				
		} 

		logger.exiting("UserAdminUtil", "setAccountInfo", acctInfoDO);
		return acctInfoDO;
	}

	/**
	 * Protected, so a subclass returned by getInstance can override it; the base version returns
	 * CSVAssetUtil's domain id for the name.
	 */
	protected Long addDomainName(String strDomainName) throws Exception{
		return CSVAssetUtil.getInstance().getDomainId(strDomainName);
	}

	/**
	 * Applies the form to an existing user and returns the edited user DataObject. Contact info,
	 * service and PO approvers, department, secondary-email deletion, login rename and password
	 * are written during the call. The remaining changes sit in the returned DataObject for the
	 * caller to store. form.getUserID must be numeric.
	 */
	public DataObject updateUserDetails(RequesterDefForm form, String userType, boolean isAssetExplorer, String strDomainName, boolean isFromExporImort, boolean isLog) throws Exception
	{
		String userID = form.getUserID();
		boolean isSchedulerCall = !MDHThreadLocal.isRequestFromWeb();
		// allowCommonField, from canAllowOrgAdminFields, gates names, employee data, domain,
		// contact info, department and login; allowInstanceField gates cost and approvers. A
		// portal requester may also change the common fields when the requester-detail option is
		// 'ShowAndEdit'.
		boolean allowCommonField = CMDBUtil.getInstance().canAllowOrgAdminFields();
		boolean allowInstanceField = CMDBUtil.getInstance().canAllowPortalAdminFields();
		boolean isRequesterAllowedToEdit = MDHUsers.getInstance().isPortalRequester(Long.valueOf(userID)) && "ShowAndEdit".equals(ServiceDeskUtil.getInstance().getReqDetailOption());
		if(strDomainName == null)
		{
			strDomainName = "-";
		}
		StringBuffer updBuf = new StringBuffer();
		String moduleName = "";
		logger.log(Level.FINE, "UserAdminUtil >>> updateUserDetails   form:{0} userType:{1}", new Object[]{form, userType});
		String updateMyDetails = form.getUpdateMyDetails();
		String employeeID = form.getEmployeeID();
		String title = form.getTitle();
		String fullName = form.getFullName();
		String firstName = form.getFirstName();
		String middleName = form.getMiddleName();
		String lastName = form.getLastName();
		String ciName = form.getCiName();
		String description = form.getCiDescription();
		if(description == null)
		{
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
		form.getAssociatedSites();
		form.getAssociatedQueues();
		String userDomain = form.getUserDomain();
		form.getIsFromAPI().booleanValue();
		form.getApproveLimit();
		form.getApproveLimitValue();
		boolean fromRequestModule = form.getIsFromRequest();
		Long operationTime = new Long(System.currentTimeMillis());
		// A missing form domain falls back to strDomainName, which is never null here, so
		// userDomain is non-null below.
		if ((strDomainName != null) && (userDomain == null)) {
			userDomain = strDomainName;
		}
		logger.log(Level.FINE, "employeeID:" + employeeID + " title:" + title + " fullName:" + fullName + "CIName:" + ciName + " description:" + description + " email:" + email + " phone:" + phone + " mobile:" + mobile + " deptName:" + deptName + " jobTitle:" + jobTitle + " smsID:" + smsID + " userName:" + userName + " userID:" + userID + " reportingToid:" + reportingToid);

		Boolean isPOApprover = form.getCanApprovePO();
		logger.log(Level.FINE,"isPOApprover : "+isPOApprover);

		Boolean fromAD = form.getImportFromAD();
		Boolean fromLDAP = form.getImportFromLDAP();
		String ldap_id = form.getLdapId();
		Long ldapId = null;
		// Only null is skipped: an empty LDAP id throws NumberFormatException before the try
		// block.
		if(ldap_id != null){
			ldapId = Long.parseLong(ldap_id);
		}
		String userDn = form.getUserDn();

		// Audit text for the system log; empty fields appear as '-', while ciName is written as
		// is.
		updBuf.append("UserID:"+(userID)+
			" ,userName:"+((userName != null && !userName.trim().equals("")) ? userName : "-")+
			" ,EmployeeID:"+((employeeID != null && !employeeID.trim().equals("")) ? employeeID : "-")+
			" ,Title:"+((title != null && !title.trim().equals("")) ? title : "-")+
			" ,FullName:"+((fullName != null && !fullName.trim().equals("")) ? fullName : "-")+
			" ,FirstName:"+((firstName != null && !firstName.trim().equals("")) ? firstName : "-")+
			" ,MiddleName:"+((middleName != null && !middleName.trim().equals("")) ? middleName : "-")+
			" ,LastName:"+((lastName != null && !lastName.trim().equals("")) ? lastName : "-")+
			" ,ciName:"+(ciName)+
			" ,Description:"+((description != null && !description.trim().equals("")) ? description : "-")+
			" ,Email:"+((email != null && !email.trim().equals("")) ? email : "-")+
			" ,Phone:"+((phone != null && !phone.trim().equals("")) ? phone : "-")+
			" ,Mobile:"+((mobile != null && !mobile.trim().equals("")) ? mobile : "-")+
			" ,DeptId:"+((deptName != null && !deptName.trim().equals("")) ? deptName : "-")+
			" ,JobTitle:"+((jobTitle != null && !jobTitle.trim().equals("")) ? jobTitle : "-")+
			" ,FromAD:"+((fromAD == null) ? "false" : fromAD)+
			" ,smsID:"+((smsID != null && !smsID.trim().equals("")) ? smsID : "-")+
			" ,Ldap_Id:"+((ldap_id != null && !ldap_id.trim().equals("")) ? ldap_id : "-"));

		if (userType.equals("SDUser")) {
			moduleName = "REQUESTER";
		}
		else {
			moduleName = "TECHNICIAN";
		}

		logger.log(Level.FINE,"fromAD : "+fromAD);
		Boolean phfromAD = false;
		Boolean mobfromAD = false;
		Boolean emfromAD = false;
		Boolean jofromAD = false;
		Boolean deptfromAD = false;

		DataObject updtDO = null;
		try {

			// Same mapping check as in addUserDetails; the flags decide which fields an AD import
			// may overwrite.
			if(fromAD != null && fromAD)
			{
				SDADMappingUtil mapUtil = SDADMappingUtil.getInstance();
				Properties mapProps = mapUtil.getSDADMapping(strDomainName);
				String value = null;
				value = mapUtil.getADFieldName("phone", mapProps);
				if (!mapUtil.isNullOrEmpty(value))
				{
					phfromAD = true;
				}
				value = mapUtil.getADFieldName("mobile", mapProps);
				if (!mapUtil.isNullOrEmpty(value))
				{
					mobfromAD = true;
				}
				value = mapUtil.getADFieldName("email", mapProps);
				if (!mapUtil.isNullOrEmpty(value))
				{
					emfromAD = true;
				}
				value = mapUtil.getADFieldName("jobTitle", mapProps);
				if (!mapUtil.isNullOrEmpty(value))
				{
					jofromAD = true;
				}
				value = mapUtil.getADFieldName("department", mapProps);
				if (!mapUtil.isNullOrEmpty(value))
				{
					deptfromAD = true;
				}
				if (!deptfromAD)
				{
					value = mapUtil.getADFieldName("site", mapProps);
					if (!mapUtil.isNullOrEmpty(value))
					{
						deptfromAD = true;
					}
				}
			}

			if(ServiceDeskUtil.getInstance().isMSPLicense()){
				deptfromAD = true;
			}

			// Loads the user through the SDUser personality query, narrowed by
			// MDHSettings.getUserCriteria. An empty result throws a ServiceDeskException coded
			// ER_NO_DATA_EXISTS.
			Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), Long.valueOf(userID), 0);
			crit = crit.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
			SelectQuery sq = ServiceDeskUtil.getInstance().getQueryForSDUserPersonality();
			sq.setCriteria(crit);
			DataObject editUserDO = DataAccessUtil.getInstance().get(sq);
			logger.log(Level.FINE, "The user DO before updation is {0}", editUserDO);
			if (editUserDO.isEmpty()) {				
				ServiceDeskException sde = new ServiceDeskException("User does not exist.");
				sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
				throw sde;
			}
			// Only an organisation admin may save a form that marks the user as an organisation
			// admin.
			if (form.getIsOrgAdmin())
			{
				if (!MDHSettings.getInstance().isOrganizationAdmin())
				{
					throw new Exception("You cannot add this role for the user....!");
				}
			}
			// Imported users (AD, LDAP or CSV) skip the VIP flag, manager role, service approver
			// and PO approver changes.
			boolean isImportedUser = false;
			boolean isFromCSV = form.getImportFromCSV();
			if((fromAD != null && fromAD) || (fromLDAP != null && fromLDAP) || isFromCSV ) {
				isImportedUser = true;
			}
			
			// Null leaves the name and description unchanged; the SDUser fields below treat both
			// null and '-' as unchanged.
			if(editUserDO.containsTable("AaaUser") && (allowCommonField || isRequesterAllowedToEdit))
			{
				if(fullName != null)
				{
					fullName = fullName.trim().replaceAll(" +", " ");
					logger.log(Level.FINE, "After updateUserDetails fullName : {0} ", new Object[]{fullName});
					editUserDO.set("AaaUser", "FIRST_NAME", fullName);
				}
					
						
				if(description != null)
					{
						editUserDO.set("AaaUser", "DESCRIPTION", description);
					}
			}
			if(editUserDO.containsTable("SDUser")){

				if(allowCommonField || isRequesterAllowedToEdit)
				{

					if(employeeID != null && !employeeID.equals("-"))
					{
						editUserDO.set("SDUser", "EMPLOYEEID", employeeID);
					}
					if(firstName != null && !firstName.equals("-"))
					{
						editUserDO.set("SDUser", "FIRSTNAME", firstName);
					}
					if(middleName != null && !middleName.equals("-"))
					{
						editUserDO.set("SDUser", "MIDDLENAME", middleName);
					}
					if(lastName != null && !lastName.equals("-"))
					{
						editUserDO.set("SDUser", "LASTNAME", lastName);
					}

					// For AD imports the job title changes only when mapped and non-empty, so an
					// AD sync cannot clear it; manual edits may set it to empty text.
					if(jobTitle != null && !jobTitle.equals("-"))
					{
						if(fromAD != null && fromAD)
						{
							if( (fromAD != null && fromAD && jofromAD) && (!jobTitle.equals("")) )
							{
								editUserDO.set("SDUser", "JOBTITLE", jobTitle);
							}
						}
						else
						{
							editUserDO.set("SDUser", "JOBTITLE", jobTitle);
						}
					}

					// '-' or null keeps the manager, empty text clears it, and any other value is
					// stored as given.
					if(reportingToid != null && !reportingToid.equals("-"))
					{
						if(!reportingToid.equals("")){
							editUserDO.set("SDUser", "REPORTINGTO", reportingToid);
						}else{
							editUserDO.set("SDUser", "REPORTINGTO", null);
						}
					}

					// LDAP imports refresh the DN and LDAP id; the job-title flag tested here is
					// only ever set for AD imports.
					if(fromLDAP != null && fromLDAP) {
						if(userDn != null) {
							editUserDO.set("SDUser", "USER_DN",userDn);
						}
						if(ldapId != null) {
							editUserDO.set("SDUser", "LDAP_ID",ldapId);
						}
						if(jofromAD) {
							editUserDO.set("SDUser", "JOBTITLE", jobTitle);
						}
					}

					if(smsID != null && !smsID.equals("-"))
					{
						editUserDO.set("SDUser", "SMSMAILID", smsID);
					}

				}

				String cost = form.getCost();
				// A null AD flag sets the cost fields without checking allowInstanceField, a false
				// flag needs it, and AD imports never change cost.
				if(form.getImportFromAD() == null || (form.getImportFromAD() != null && !form.getImportFromAD() && allowInstanceField)) {	
					if(cost != null && !cost.equals("") && !cost.equals("-"))
					{
						cost = LocaleUtil.getInstance().getLocaleValue(cost);
						editUserDO.set("SDUser", "COSTPERHOUR", new Double(cost));
					}
					editUserDO.set("SDUser", "ALLOWEDTOVIEWCOST", form.getAllowedToViewCost());
				}

				if(allowCommonField || isRequesterAllowedToEdit)
				{
					// Same domain rule as addUserDetails. When an id is found, the login's
					// DOMAINNAME is updated upper-cased, except in IT360 mode. The exact text
					// 'None' clears the domain and sets the login domain to '-'; other casings
					// such as 'none' match neither branch.
					if((fromAD != null && fromAD) || (userDomain != null && !"".equals(userDomain) && !"-".equals(userDomain) && !"None".equalsIgnoreCase(userDomain)))
					{
						Long domainID = addDomainName(userDomain);
						logger.log(Level.FINE,"DomainID:{0}  DomainName:{1} ", new Object[]{domainID, userDomain});
						if(domainID != null)
						{
							editUserDO.set("SDUser", "DOMAIN_ID", domainID);
							if(!ServiceDeskUtil.isIT360)editUserDO.set("AaaLogin", "DOMAINNAME", userDomain.toUpperCase());
						}
					}else if(userDomain.equals("None")){
						editUserDO.set("SDUser", "DOMAIN_ID", null);
						editUserDO.set("AaaLogin", "DOMAINNAME", "-");
					}
					// The VIP flag changes only from the full admin edit: not in an asset build,
					// not from the request module, not from an 'update my details' edit and not
					// for imports.
					if(!ServiceDeskUtil.getInstance().isAssetBuild() && !fromRequestModule && updateMyDetails == null && !isImportedUser)
					{
						boolean isVIPUser =form.getIsVipUser();
							editUserDO.set("SDUser", "ISVIPUSER", Boolean.valueOf(isVIPUser));
					}
				}
			}
			logger.log(Level.FINE,"isPOApprover : "+isPOApprover);
			if(!isAssetExplorer && updateMyDetails == null && !isImportedUser)
			{
				Integer managerRole = form.getManagerRole();
				logger.log(Level.FINE,"managerRole : "+managerRole);
				// Manager role needs allowCommonField. An existing UserManager row is updated in
				// place; otherwise a row is added, even for own-request scope, which
				// addUserDetails never stores.
				if(managerRole != null && allowCommonField)
				{
					if(editUserDO.containsTable("UserManager"))
					{
						editUserDO.set("UserManager", "MANAGERROLE", managerRole);
					}
					else
					{
						Row umRow = new Row("UserManager");
						umRow.set("USERID", new Long(userID));
						umRow.set("MANAGERROLE", managerRole);
						editUserDO.addRow(umRow);
					}
				}

				// Service-approver state is kept in step with SRApproverDetails. A row is added
				// when the role is newly granted; when it is revoked, deleteApproverDetails
				// removes the row along with the approver escalations. The form value is unboxed,
				// so it must not be null.
				Boolean isServiceApprover = form.getCanApproveSR();
				Boolean isServiceApproverConfiguredInDB = false;

				Row apprRow = new Row("SRApproverDetails", "APPROVER");
				apprRow.set("APPROVER", new Long(userID));
				DataObject apprDO = DataAccessUtil.getInstance().get("SRApproverDetails", apprRow);
				if(apprDO.containsTable("SRApproverDetails"))
				{
					isServiceApproverConfiguredInDB = true;
				}
				if(allowInstanceField)
				{
					if(isServiceApprover && !isServiceApproverConfiguredInDB)
					{
						Row appRow = new Row("SRApproverDetails");
						appRow.set("APPROVER", new Long(userID));
						editUserDO.addRow(appRow);
					}
					else
					if(!isServiceApprover && isServiceApproverConfiguredInDB)
					{
						List<Long> users = new ArrayList<Long>(1);
						users.add(new Long(userID));
						deleteApproverDetails(users);
					}
				}
			}
			// The default project role is applied except when isAssetExplorer is true, and except
			// when an organisation admin edits in a multi-helpdesk setup.
			if(!isAssetExplorer && !(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")))
			{
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				sdpBridge.setUserDefaultProjectRole(form, editUserDO);
			}

			if(updateMyDetails == null && !isImportedUser && allowInstanceField)
			{
				if (isPOApprover != null && isPOApprover)
				{
					// LIMITED stores the form's limit value, any other type -1. A new approver is
					// added; an existing one is updated only when a limit type was sent. Revoking
					// calls updateApproverDetails with -1 and false, except during export/import.
					String limitType = form.getApproveLimit();
					Double limitCost = new Double(-1.0);
					if ("LIMITED".equals(limitType))
					{
						// A non-numeric limit value throws NumberFormatException and ends the
						// update through the catch.
						limitCost = new Double(form.getApproveLimitValue()); 
					}
					if (!this.isPurchaseApprover(new Long(userID)))
					{
						POUtil.addApproverDetails(new Long(userID),limitCost,new Long(0), true,"test");
					}
					else
					if (limitType != null)
					{
						POUtil.updateApproverDetails(new Long(userID),limitCost,new Long(0),true,"test");
					}
				}
				else
				if (!form.getIsFromExporImort())
				{
					POUtil.updateApproverDetails(new Long(userID),new Double(-1.0),new Long(0), false,"test");
				} 
			}
			//Add or modify Contact Info
			boolean contInfoExists = editUserDO.containsTable("AaaUserContactInfo");
			// With an existing contact row, the fields are changed and saved at once. Without one,
			// new contact rows are added to editUserDO for the caller to store.
			Boolean moveAssetsAlso =form.getMoveAssetsAlso();
			if(allowCommonField || isRequesterAllowedToEdit){
				if(contInfoExists)
				{
					Long editContID = (Long) editUserDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
					if(editContID != null)
					{
						Row editContRow = new Row("AaaContactInfo");
						editContRow.set("CONTACTINFO_ID", editContID);
						// The contact row is fetched into two separate DataObjects, so oldRow
						// keeps the stored values while editContactInfoRow is changed; the pair
						// feeds the CI history below.
						DataObject editContactDO = DataAccessUtil.getInstance().get("AaaContactInfo", editContRow);
						logger.log(Level.FINEST, "The contact DO before updation is {0}", editContactDO);
						Row editContactInfoRow = editContactDO.getFirstRow("AaaContactInfo");

						Row oldRow = new Row("AaaContactInfo");
						DataObject editContactDO1 = DataAccessUtil.getInstance().get("AaaContactInfo", editContRow);
						oldRow = editContactDO1.getFirstRow("AaaContactInfo");
						
						// Email, phone and mobile share one rule: null or '-' keeps the value. For
						// AD imports only mapped, non-empty values are written; for other users
						// any value, including empty text, is written.
						if(email != null && !email.equals("-"))
						{
							if(fromAD != null && fromAD)
							{
								if( (fromAD != null && fromAD && emfromAD) && (!email.equals("")) )
								{
									editContactInfoRow.set("EMAILID", email);
								}
							}
							else
							{
								editContactInfoRow.set("EMAILID", email);
							}
						}

						if(phone != null && !phone.equals("-"))
						{
							if(fromAD != null && fromAD)
							{
								if( (fromAD != null && fromAD && phfromAD) && (!phone.equals("")) )
								{
									editContactInfoRow.set("LANDLINE", phone);
								}
							}
							else
							{
								editContactInfoRow.set("LANDLINE", phone);
							}
						}

						if(mobile != null && !mobile.equals("-"))
						{
							if(fromAD != null && fromAD)
							{
								if( (fromAD != null && fromAD && mobfromAD) && (!mobile.equals("")) )
								{
									editContactInfoRow.set("MOBILE", mobile);
								}
							}
							else
							{
								editContactInfoRow.set("MOBILE", mobile);
							}
						}

						Row newRow = editContactInfoRow;
						editContactDO.updateRow(editContactInfoRow);
						DataObject updatedContactInfo = ResourcesUtil.getInstance().update(editContactDO);
						// History is recorded only when the form carries a CI id. The returned
						// entries are merged into the form's history DataObject when it has one.
						if(form.getCiId()!= null) {
							DataObject dObj = CMDBUtil.getInstance().handleAddDeleteCIhistory(newRow, oldRow, Long.valueOf(form.getCiId()), null, 2, operationTime,null, form.getCiHistoryId());
							DataObject ciHisDetailsDO = form.getCiHisDetailsDO();
							if(dObj != null && !dObj.isEmpty() && ciHisDetailsDO != null){
								ciHisDetailsDO.merge(dObj);
								form.setCiHisDetailsDO(ciHisDetailsDO);
							}
						}
						logger.log(Level.FINEST, "The contact DO after updation is {0}", updatedContactInfo);
					}
				} else {
					Row r_ed_contact = new Row("AaaContactInfo");
					// A new contact row skips empty and '-' values alike.
					if(email != null && !email.trim().equals("") && !email.trim().equals("-"))
					{
						if(fromAD != null && fromAD)
						{
							if(fromAD != null && fromAD && emfromAD)
							{
								r_ed_contact.set("EMAILID", email);
							}
						}
						else
						{
							r_ed_contact.set("EMAILID", email);
						}
					}

					if(phone != null &&!phone.equals("") && !phone.equals("-"))
					{
						if(fromAD != null && fromAD)
						{
							if(fromAD != null && fromAD && phfromAD)
							{
								r_ed_contact.set("LANDLINE", phone);
							}
						}
						else
						{
							r_ed_contact.set("LANDLINE", phone);
						}
					}

					if(mobile != null && !mobile.equals("") && !mobile.equals("-"))
					{
						if(fromAD != null && fromAD)
						{
							if(fromAD != null && fromAD && mobfromAD)
							{
								r_ed_contact.set("MOBILE", mobile);
							}
						}
						else
						{
							r_ed_contact.set("MOBILE", mobile);
						}
					}

					editUserDO.addRow(r_ed_contact);
					Row r_ed_user_contact = new Row("AaaUserContactInfo");
					r_ed_user_contact.set("USER_ID", new Long(userID));
					r_ed_user_contact.set("CONTACTINFO_ID", r_ed_contact.get("CONTACTINFO_ID"));
					editUserDO.addRow(r_ed_user_contact);
				}
				//Updating email-ID's
				if(email != null && !email.equals("-"))
				{
					// Runs only when a primary email was sent. The CI history receives a
					// one-element list holding a map of the new and stored secondary addresses,
					// taken before the stored ones are replaced. Long.valueOf(form.getCiId())
					// needs a CI id whenever a mail list is sent.
					String emailList = form.getMailList();
					if(emailList!=null){
						StringTokenizer emails=new StringTokenizer(emailList,",");
						ArrayList newEmails = new ArrayList();
						ArrayList oldEmails = new ArrayList();
						HashMap map = new HashMap();
						while(emails.hasMoreTokens()){
							String email1 = emails.nextToken();
							newEmails.add(email1);
						}
						map.put("newEmails", newEmails);

						Criteria cri = new Criteria(Column.getColumn("RequesterEMailIDs", "USERID"), new Long(userID), 0);
						DataObject dObj = DataAccessUtil.getInstance().get("RequesterEMailIDs", cri); 
						if(dObj != null && !dObj.isEmpty() && dObj.containsTable("RequesterEMailIDs")){
							Iterator itr = dObj.getRows("RequesterEMailIDs");				
							while(itr.hasNext()){
								Row row = (Row) itr.next();
								String emailId = (String) row.get("EMAILID");
								oldEmails.add(emailId);
							}
						}
						map.put("oldEmails", oldEmails);
						newEmails = new ArrayList();
						newEmails.add(map);
						DataObject historyDO = CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, Long.valueOf(form.getCiId()), "EmailIds", 1, operationTime,newEmails, form.getCiHistoryId());
						DataObject ciHisDetailsDO = form.getCiHisDetailsDO();
						if(historyDO != null && !historyDO.isEmpty() && ciHisDetailsDO != null){
							ciHisDetailsDO.merge(historyDO);
							form.setCiHisDetailsDO(ciHisDetailsDO);
						}
					}
					// Non-imported users lose every stored secondary address at once, so a null
					// mail list clears them; the new addresses are only added to editUserDO.
					// Imported users keep their stored addresses and get the new ones added.
					this.updateRequesterEmailIdsToDB(editUserDO,emailList,new Long(userID),isImportedUser);
				}
				//update department
				if(( ((fromAD == null || !fromAD) && (fromLDAP == null || !fromLDAP) && deptName != null) ) || ((((fromAD != null && fromAD) || (fromLDAP != null && fromLDAP)) && (deptfromAD || (fromLDAP != null && fromLDAP)) && deptName != null))  )
				{
					// Runs for manual users whenever deptName is sent. For AD or LDAP imports it
					// runs when deptName is sent and either the department is mapped (always under
					// MSP) or the user comes from LDAP.
					Criteria cri = new Criteria(Column.getColumn("UserDepartment", "USERID"), new String[]{userID}, 8);					
					DataObject dObj = DataAccessUtil.getInstance().get("UserDepartment", cri);	
					String deprtmtId = deptName;
					if("None".equals(deprtmtId)){
						deprtmtId = "0";
					}
					// deprtId ends up holding the stored department (0 when none) and oldDeprtId
					// the form's value. The history gets [form value, stored value]; for example,
					// stored 12 and form 'None' give [0, 12]. A non-numeric deptName throws here.
					if(deprtmtId != null){
						Long deprtId = Long.valueOf(deprtmtId);
						if(!dObj.isEmpty()){
							Row row = dObj.getFirstRow("UserDepartment");
							deprtId = (Long) row.get("DEPTID");
						}
						else{
							deprtId = 0L;
						}
						//department is updated
						Long oldDeprtId = Long.valueOf(deprtmtId);
						if(!deprtId.equals(oldDeprtId)){
							ArrayList array = new ArrayList();
							array.add(oldDeprtId);
							array.add(deprtId);
							//update history
							DataObject historyDO = CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, Long.valueOf(form.getCiId()), "UserDepartment", 2, null,array, form.getCiHistoryId());
							DataObject ciHisDetailsDO = form.getCiHisDetailsDO();
							if(historyDO != null && !historyDO.isEmpty() && ciHisDetailsDO != null){
								ciHisDetailsDO.merge(historyDO);
								form.setCiHisDetailsDO(ciHisDetailsDO);
							}
						}
					}			
					// updateDeptForUsers makes the actual change, moving assets along when
					// moveAssetsAlso is true.
					updateDeptForUsers(new String[]{userID}, deptName, moveAssetsAlso);
				}

				String provideLogin = null;

				String isAdmin = null;
				// For technicians with provideLogin on, a missing login is created through
				// setAccountInfo and merged, while an existing login only gets its domain reset.
				if(userType.equals("SDCrew"))
				{
					logger.log(Level.FINE,"moveAssetsAlso ----->: {0}",moveAssetsAlso);

					TechnicianDefForm tForm = (TechnicianDefForm)form;
					provideLogin = tForm.getProvideLogin();
					logger.log(Level.FINE,"provideLogin ----->: {0}",provideLogin);
				
					isAdmin =tForm.getIsAdmin();
					logger.log(Level.FINEST, "isAdmin : {0}", isAdmin);
					logger.log(Level.FINE,"isAssetExplorer : {0}", isAssetExplorer);
					// isAssetExplorer branch: the stored login is checked directly in AaaLogin. If
					// it exists and editUserDO holds it, only the upper-cased domain is written;
					// in both other cases account rows are created. A toMove value also refreshes
					// or adds AaaUserStatus.
					if(isAssetExplorer && (provideLogin != null) && provideLogin.equalsIgnoreCase("on") && !ServiceDeskUtil.isIT360)
					{
						String tomove = tForm.getToMove();

						Object userDO = DBUtilities.getInstance().getResultObject("AaaLogin",  new Criteria(Column.getColumn("AaaLogin", "USER_ID"), new Long(userID), 0) ,"NAME");		

						if( userDO != null)
						{
							
							logger.log(Level.FINE,"this is testing");
							logger.log(Level.FINEST, "User DO available so far {0}", editUserDO);
							if(editUserDO.containsTable("AaaLogin")) 
							{ 								
									if(strDomainName == null || "".equals(strDomainName.trim()) || "None".equals(strDomainName))
									{
										strDomainName = "-";								
									} 
								Row aaalogin =  editUserDO.getFirstRow("AaaLogin"); 
								aaalogin.set("DOMAINNAME",strDomainName.toUpperCase());
								editUserDO.updateRow(aaalogin);
							}else{
								DataObject acctDO = this.setAccountInfo(userType, form, new Long(userID), strDomainName, isAssetExplorer);
								logger.log(Level.FINEST, "User account DO available {0}", acctDO);
								editUserDO.merge(acctDO);
							}
							logger.log(Level.FINEST, "Merged User DO {0}", editUserDO);
						}
						else
						{
							DataObject acctDO = this.setAccountInfo(userType, form, new Long(userID), strDomainName, isAssetExplorer);
							logger.log(Level.FINEST, "User account DO available {0}", acctDO);
							editUserDO.merge(acctDO);
						}
						if(tomove != null)
						{
							Row r_user_status = new Row("AaaUserStatus");
							r_user_status.set("USER_ID", new Long(userID));
							Row userStatusRow = editUserDO.findRow(r_user_status);

							if(userStatusRow == null)
							{
								r_user_status.set("UPDATEDTIME",new Long(System.currentTimeMillis()));
								editUserDO.addRow(r_user_status);
							} else {
								userStatusRow.set("UPDATEDTIME",new Long(System.currentTimeMillis()));
								editUserDO.updateRow(userStatusRow);
							}
						}
					} else if(provideLogin != null && provideLogin.equalsIgnoreCase("on")){
						if(editUserDO.containsTable("AaaLogin")) {

							if(strDomainName == null || "".equals(strDomainName.trim()) || "None".equals(strDomainName))
							{
								strDomainName = "-";							

							} 
							Row aaalogin =  editUserDO.getFirstRow("AaaLogin"); 
							// This branch stores the domain as given, not upper-cased.
							aaalogin.set("DOMAINNAME",strDomainName);
							editUserDO.updateRow(aaalogin);
						} else {
							DataObject acctDO = this.setAccountInfo(userType, form, new Long(userID), strDomainName, isAssetExplorer,isFromExporImort);
							logger.log(Level.FINEST, "User account DO available {0}", acctDO);
							editUserDO.merge(acctDO);
							logger.log(Level.FINEST, "Merged User DO {0}", editUserDO);
						}
					}
				}
				// A sent user name renames the login through resetLoginName. A sent password is
				// applied only for CSV-file imports, and only when the global setting
				// Override_LocalAuth_Password under CSV_User_Import is 'true'. If the setting
				// cannot be read, it stays 'false'.
				if(userName != null && !userName.trim().equals(""))
				{
					resetLoginName(form); 
					if(userPwd != null && !userPwd.trim().equals(""))
					{
						if(form.isDataFromCSVFile()){
							String paramValue = "false";
							try {
								paramValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("Override_LocalAuth_Password" ,"CSV_User_Import",  "false");
							} catch (Exception ex) {
								logger.log(Level.SEVERE,"Exception is getting while fetching GlobalConfig table Override_LocalAuth_Password row {0}", ex);
							} 
							if("true".equalsIgnoreCase(paramValue)) {
								AuthUtil.changePasswordForUser(userName, "AdventNetServiceDesk",null, userPwd, strDomainName); 
							}
						} 
					}
				}

				// IT360 User
				if(ServiceDeskUtil.isIT360 && form instanceof TechnicianDefForm ) {

					// IT360 technicians with provideLogin on and no login get one when a user name
					// is given.
					TechnicianDefForm tForm = (TechnicianDefForm)form;
					provideLogin = tForm.getProvideLogin();
					
					if((provideLogin != null) && provideLogin.equalsIgnoreCase("on") && !editUserDO.containsTable("AaaLogin"))
					{
						if(userName != null && !userName.trim().equals("")){ 
							logger.log(Level.FINE, "User DO available so far {0}", editUserDO);
							DataObject acctDO = this.setAccountInfo(userType, form, new Long(userID), strDomainName, isAssetExplorer);										
							logger.log(Level.FINE, "User account DO available {0}", acctDO);
							editUserDO.merge(acctDO);
							logger.log(Level.FINE, "Merged User DO {0}", editUserDO);
						}							
					} 

					int roleLength = 0; 
					String[] assignedRoles = tForm.getAssignedRoles();
					if(assignedRoles != null)
					{
						roleLength = assignedRoles.length;	
					}

					// The role array is two slots longer than the assigned roles, and SDGuest's id
					// is placed right after them. The array replaces the form's roles before
					// associateRoles applies them to the account, when one exists.
					String[] assignedRoles1 = new String[roleLength + 2];
					for(int j = 0;j < roleLength;j++)
					{
						assignedRoles1[j] = assignedRoles[j];
					}

					assignedRoles1[roleLength] = getRoleId("SDGuest").toString();	
					tForm.setAssignedRoles(assignedRoles1);
					Long accountID = getAccountID(new Long(userID));

					if(accountID != null)
					{						
						associateRoles(accountID, tForm);
					}
				}
				// A user with a user name but no login gets account rows when an organisation
				// admin acts in a multi-helpdesk setup. The same happens when isAssetExplorer is
				// false outside IT360 mode.
				if((MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) || (!isAssetExplorer && !ServiceDeskUtil.isIT360))
				{
					if(!editUserDO.containsTable("AaaLogin"))
					{
						if(userName != null && !userName.trim().equals(""))
						{
							logger.log(Level.FINEST, "User DO available so far {0}", editUserDO);
							DataObject acctDO = this.setAccountInfo(userType, form, new Long(userID), strDomainName, isAssetExplorer, isFromExporImort);
							logger.log(Level.FINEST, "User account DO available {0}", acctDO);
							editUserDO.merge(acctDO);
							logger.log(Level.FINEST, "Merged User DO {0}", editUserDO);
						}
					}
				}
			}

		JSONObject userUDFJSON = form.getUserUDFJSON();
			
			// Additional user fields are sent through SDPAPIUtil as an UPDATE of the 'user' entity
			// under /usercis; a status other than 'success' is only logged.
			if(userUDFJSON.length()>0) {
			JSONObject listInfo = new JSONObject();
			listInfo.put("user_udf_fields",userUDFJSON);
			String urlPath = "/usercis";
	NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
	JSONObject apiResponse = SDPAPIUtil.getJSONObjectForEntity("user", Long.parseLong(userID), EntityOperation.UPDATE, listInfo, navInfo, false, null);
                
	
	String status = (String) ((JSONObject) apiResponse.get("response_status")).get("status");
			if("success".equals(status)) {
				logger.log(Level.INFO,"user additional fields updated successfully");
			}
			else {
				logger.log(Level.SEVERE,"user additional fields updation failed");

				}
			}
			
			updtDO=editUserDO;
			
			if(isLog)
			{
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, updBuf.toString(), "", 2, 2);
			}

		}
		catch(Exception e)
		{
			AssetUtil.getInstance().rollback();
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, "Exception while updating the Requester details - " + updBuf.toString(), e.toString(), 1, 2);
			throw e;
		}
		finally{
			// Runs on success and on failure. For technicians, the report cache directory path
			// (root/reports/<userID>) is logged and written to the system log; no file is touched
			// here.
			if("SDCrew".equalsIgnoreCase(userType))
			{
				String fileDir =SDDataManager.getInstance().getRootDir() + "reports" + File.separator + userID;	
				String logStr = "Going to clear report cache directory for the technician.  Directory to be deleted : " +fileDir;
				logger.log(Level.INFO,logStr);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName,logStr,"",2,2);
			}
		}
		logger.log(Level.FINE ,"UserAdminUtil========================= {0}",updtDO);
		return updtDO;
	} 

    /**
     * True when POApproverDetails holds a row for the approver.
     */
    private boolean isPurchaseApprover(Long approver) throws Exception {
        boolean isApprover = false;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("POApproverDetails"));
        sq.addSelectColumn(Column.getColumn("POApproverDetails", "*"));
        Criteria cri = new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), approver, 0);
        sq.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        if (dObj.containsTable("POApproverDetails") && !dObj.isEmpty()) {
            isApprover = true;
        }
        return isApprover;
    }

    /**
     * Returns hashmap with site details, with key as site ID and
     * corresponding value as site name. If siteId is null, all sites will be
     * populated else only one site will be populated.
     */
    public HashMap populateSite(String site_id) throws Exception {
        // The LinkedHashMap keeps the order of the sort on organisation name.
        HashMap hash = new LinkedHashMap();
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SiteDefinition"));
            String[] base1 = {"SITEID"};
            String[] refer1 = {"ORG_ID"};
            // Joins SiteDefinition.SITEID to SDOrganization.ORG_ID, so a site's id is its
            // organisation's id.
            Join join1 = new Join("SiteDefinition", "SDOrganization", base1, refer1, 2);
            sql.addJoin(join1);
            sql.addSelectColumn(Column.getColumn("SDOrganization", "*"));
            sql.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
            Criteria c = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), new Boolean(false), 0);
            if (site_id != null) {
                // site_id is compared as the given String; null lists every non-deleted site.
                c = c.and(Column.getColumn("SiteDefinition", "SITEID"), site_id, 0);
            }
            sql.setCriteria(c);
            DataObject dO1 = DataAccessUtil.getInstance().get(sql);
            if (dO1.containsTable("SDOrganization")) {
                Iterator rows = dO1.getRows("SDOrganization");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    hash.put(row.get("ORG_ID"), row.get("NAME"));
                }
            }
            return hash;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns ArrayList with all Department details i.e CommonListForm objects
     * with id as dept ID and name as dept name, followed by the site name when
     * the department belongs to a site.
     */
    public ArrayList populateDepartment() throws Exception {
        // Lists all departments, not narrowed by site.
        return (populateDepartment(Boolean.FALSE));
    }

    /**
     * Returns non-deleted departments as CommonListForm entries sorted by display name; the name
     * is 'Dept, Site' when the department's site is found. With siteBased true, a technician under
     * restricted request access sees departments of their admin sites, plus site-less ones with
     * ViewRequestsNotInAnySite. Non-technicians see only their own site's departments. Technicians
     * without restriction, and calls with siteBased false, see all.
     */
    public ArrayList populateDepartment(Boolean siteBased) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("DepartmentDefinition");
        tableNames.add("SDOrganization");
        tableNames.add("SiteDefinition");
        DataObject dO1 = null;
        logger.entering("UserAction", "populateDepartment");
        Table tb = Table.getTable("DepartmentDefinition");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        String[] baseTableColumns1 = {"SITEID"};

        Join join1 = new Join("DepartmentDefinition", "SiteDefinition", baseTableColumns1, baseTableColumns1, 1);
        sqImpl.addJoin(join1);

        String[] baseTableColumns2 = {"SITEID"};
        String[] baseTableColumns3 = {"ORG_ID"};

        Join join2 = new Join("SiteDefinition", "SDOrganization", baseTableColumns2, baseTableColumns3, 1);
        sqImpl.addJoin(join2);

        Criteria c1 = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.valueOf(false), 0);
        if (ServiceDeskUtil.getInstance().getUserType().equals("Technician") && siteBased) {
            if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
                Long loggedUserId = ServiceDeskUtil.getInstance().getUserId();
                Object[] sites = ServiceDeskUtil.getInstance().getSites(loggedUserId, "Admin").toArray();
                Criteria c2 = null;
                if (sites != null) {
                    c2 = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), (Object) sites, 8);
                }
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                    if (c2 != null) {
                        c2 = c2.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
                    } else {
                        c2 = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0);
                    }
                }
                c1 = c1.and(c2);
            }
        } else {
            if (siteBased) {
                Long loggedUserId = ServiceDeskUtil.getInstance().getUserId();
                Long site = ServiceDeskUtil.getInstance().getRequesterSite(loggedUserId);
                // A requester site of -1 is matched as SITEID null, that is, departments with no
                // site.
                if (new Long("-1").equals(site)) {
                    c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
                } else {
                    c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), site, 0));
                }
            }
        }
        sqImpl.setCriteria(c1);
        sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        dO1 = DataAccessUtil.getInstance().get(sqImpl);
        ArrayList deptIDNames = new ArrayList();
        Iterator deptNames = dO1.getRows("DepartmentDefinition");
        Hashtable deptHash = new Hashtable();
        while (deptNames.hasNext()) {
            Row row = (Row) deptNames.next();
            Long deptID = (Long) row.get("DEPTID");
            String deptName = (String) row.get("DEPTNAME");

            Long deptLoc = (Long) row.get("SITEID");
            // The site name is found by using the department's SITEID as an ORG_ID.
            Row siteDefRow = new Row("SDOrganization");
            siteDefRow.set("ORG_ID", deptLoc);
            siteDefRow = dO1.findRow(siteDefRow);
            if (siteDefRow != null) {
                String siteName = (String) siteDefRow.get("NAME");
                deptName = deptName + ", " + siteName;
            }
            deptHash.put(deptID, deptName);
        }
        Enumeration enum1 = deptHash.keys();
        // A TreeMap keyed by display text sorts the names with AlphabeticSortImpl; departments
        // whose texts compare equal keep a single id.
        TreeMap tm = new TreeMap(new AlphabeticSortImpl());
        while (enum1.hasMoreElements()) {
            Object temp = enum1.nextElement();
            String str = (String) deptHash.get(temp);
            tm.put(str, temp.toString());
        }
        Set set = tm.keySet();
        Collection col = tm.values();
        Iterator it = set.iterator();
        Iterator it2 = col.iterator();

        // The key and value iterators of the same TreeMap advance in step, pairing each name with
        // its id.
        while (it.hasNext()) {
            Object temp = it.next();
            String str = (String) it2.next();
            CommonListForm f = new CommonListForm();
            f.setName(temp.toString());
            f.setId(str);
            deptIDNames.add(f);
        }
        logger.exiting("UserAction", "populateDepartment", deptNames);
        return deptIDNames;
    }

    public int getTechnicianCount() throws Exception {
        logger.entering("UserAdminUtil", "getTechnicianCount");
        // Counts through the licence for the helpdesk currently loaded in the thread.
        int techCount = MDHLicense.getInstance().getTechnicianCount(MDHThreadLocal.getHelpdesk());
        logger.log(Level.FINE, "UserAdminUtil : getTechnicianCount : {0}", new Long(techCount));
        logger.exiting("UserAdminUtil", "getTechnicianCount", new Long(techCount));
        return techCount;
    }

    /**
     * Resets the form for a fresh entry: text fields null, cost '0', manager role own-request and
     * VIP off.
     */
    public void setFormValuesNull(RequesterDefForm f) {
        f.setFullName(null);
        f.setFirstName(null);
        f.setMiddleName(null);
        f.setLastName(null);
        f.setEmployeeID(null);
        f.setDescription(null);
        f.setTitle(null);
        f.setEmail(null);
        f.setEmailList(null);
        f.setPhone(null);
        f.setMobile(null);
        f.setDeptName(null);
        f.setJobTitle(null);
        f.setReportingTo(null);
        f.setReportingToid(null);
        f.setSmsID(null);
        f.setTimeZone(null);
        f.setLanguage(null);
        f.setUserName(null);
        f.setUserPwd(null);
        f.setConfirmUserPwd(null);
        f.setUserID(null);
        f.setMailAccessDetails(null);
        f.setDivToShow(null);
        f.setCost("0");
        f.setManagerRole(MANAGERROLE_OWN_REQUEST);
        f.setUdfName1(null);
        f.setUdfName2(null);
        f.setUdfName3(null);
        f.setUdfName4(null);
        f.setUdfName5(null);
        f.setUdfName6(null);
        f.setUdfName7(null);
        f.setUdfName8(null);
        f.setUdfName9(null);
        f.setUdfName10(null);
        f.setIsVipUser(false);
    }

    /**
     * Same query as updateUserDetails uses, but an empty DataObject comes back instead of an
     * exception when no user matches.
     */
    public DataObject getUserDO(Long userID) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, 0);
        cri = cri.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
        SelectQuery sq = ServiceDeskUtil.getInstance().getQueryForSDUserPersonality();
        sq.setCriteria(cri);
        DataObject userDO = DataAccessUtil.getInstance().get(sq);
        return userDO;
    }

    /**
     * Renames the stored login to the form's user name and domain; nothing happens when the user
     * has no login row. A real domain is trimmed and passed to addDomainName, anything else
     * becomes '-', and the stored domain is upper-cased as in setAccountInfo.
     */
    private void resetLoginName(RequesterDefForm form) throws Exception {
        String userName = form.getUserName();
        String domainName = form.getUserDomain();
        if (domainName != null && !"".equals(domainName.trim()) && !"None".equals(domainName) && !"-".equals(domainName)) {
            domainName = domainName.trim();
            addDomainName(domainName);
        } else {
            domainName = "-";
        }
        String userID = form.getUserID();
        Row r_login = new Row("AaaLogin");
        r_login.set("USER_ID", userID);
        // userID is the form's String id.
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, 0);
        DataObject loginState = DataAccessUtil.getInstance().get("AaaLogin", criteria);
        if (!loginState.isEmpty()) {
            Row reset = loginState.getRow("AaaLogin");
            reset.set("NAME", userName);
            reset.set("DOMAINNAME", domainName.toUpperCase());
            loginState.updateRow(reset);
            DataObject dofind = ResourcesUtil.getInstance().update(loginState);
            Row testRow = dofind.getRow("AaaLogin");
            String test = (String) testRow.getOriginalValue("NAME");
            logger.log(Level.FINE, "The username {0} has been updated successfully updated in the login page", userName);
        }
    }

    /**
     * Searches through the current instance with no account filter.
     */
    public Long getUserId(String emailId) throws Exception {
        return ((UserAdminUtil) getInstance()).getUserId(emailId, null);
    }

    /**
     * Returns the first user whose primary email matches, ignoring case, and whose SDUser status
     * is ACTIVE; under MSP with accID, the user must also be within that account's sites. Null
     * when none matches.
     */
    public Long getUserId(String emailId, Long accID) throws Exception {
        Long userId = null;
        SelectQueryImpl sqImpl = getUserSelectQuery(emailId, accID);
        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        if (dObj.containsTable("AaaUser")) {
            Row aaaUserRow = dObj.getFirstRow("AaaUser");
            userId = (Long) aaaUserRow.get("USER_ID");
        }
        return userId;

    }

    /**
     * Like getUserId, but also matches secondary addresses and the display name.
     */
    public Long getActiveUserId(String emailId, String userFirstName) throws Exception {
        Long userId = null;
        SelectQueryImpl userSQImpl = getUserSelectQuery(emailId, null);

        String[] baseTableColumns1 = {"USER_ID"};
        String[] baseTableColumns2 = {"USERID"};

        Join sduserJoin = new Join("AaaUser", "SDUser", baseTableColumns1, baseTableColumns2, 1);
        userSQImpl.addJoin(sduserJoin);

        Join reqEmailSQjoin = new Join("SDUser", "RequesterEMailIDs", baseTableColumns2, baseTableColumns2, 1);
        userSQImpl.addJoin(reqEmailSQjoin);

        userSQImpl.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
        Criteria userCriteria = new Criteria(new Column("PortalUsers", "STATUS"), "ACTIVE", 2, false);

        // Email matches the primary or any secondary address, ignoring case; a null email or name
        // drops that condition.
        if (emailId != null) {
            Criteria emailCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId, 0, false); //No I18N
            emailCriteria = emailCriteria.or(new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), emailId, 0, false));
            userCriteria = userCriteria.and(emailCriteria);
        }
        if (userFirstName != null) {
            userCriteria = userCriteria.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userFirstName, 0, false));
        }
        userCriteria = userCriteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
        // setCriteria replaces the criteria built by getUserSelectQuery, so only the conditions
        // assembled here apply, with the status taken from PortalUsers instead of SDUser.
        userSQImpl.setCriteria(userCriteria);

        userSQImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
        DataObject dObj = DataAccessUtil.getInstance().get(userSQImpl);
        if (dObj.containsTable("AaaUser")) {
            Row aaaUserRow = dObj.getFirstRow("AaaUser");
            userId = (Long) aaaUserRow.get("USER_ID");
        }
        return userId;
    }

    /**
     * Base query for email lookups: AaaUser joined to its contact info and to SDUser, matching the
     * primary email ignoring case and SDUser STATUS 'ACTIVE'.
     */
    private SelectQueryImpl getUserSelectQuery(String emailId, Long accID) throws Exception {
        SelectQueryImpl userSQImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
        String[] baseTableColumns1 = {"USER_ID"};
        String[] referencedTableColumns1 = {"USER_ID"};
        Join userSQjoin = new Join("AaaUser", "AaaUserContactInfo", baseTableColumns1, referencedTableColumns1, 1);
        userSQImpl.addJoin(userSQjoin);

        String[] baseTableColumns2 = {"CONTACTINFO_ID"};
        String[] referencedTableColumns2 = {"CONTACTINFO_ID"};
        Join userContactSQjoin = new Join("AaaUserContactInfo", "AaaContactInfo", baseTableColumns2, referencedTableColumns2, 1);

        Join sdUserJoin = new Join("AaaUserContactInfo", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1);

        userSQImpl.addJoin(userContactSQjoin);
        userSQImpl.addJoin(sdUserJoin);

        Criteria emailCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId, 0, false); //No I18N
        Criteria resignedCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
        // Under MSP with an account, the site of the user's department must be mapped to that
        // account.
        if (ServiceDeskUtil.getInstance().isMSPLicense() && accID != null) {
            userSQImpl.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
            userSQImpl.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 2));
            userSQImpl.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 2));
            emailCriteria = emailCriteria.and(new Criteria(new Column("AccountSiteMapping", "ACCOUNTID"), accID, 0));
        }

        emailCriteria = emailCriteria.and(resignedCriteria);
        userSQImpl.setCriteria(emailCriteria);
        userSQImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
        return userSQImpl;
    }

    /**
     * Builds a query skeleton from login through account and authorised role to both the implied
     * role and the directly assigned role. The direct role table is aliased AAAROLE1, so
     * getUsersWithRole can match a role name on either. No criteria or columns are set here.
     */
    private SelectQueryImpl getUserSiteMappingSelectQuery() throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaLogin"));

        String[] baseTableColumns1 = {"LOGIN_ID"};
        String[] referencedTableColumns1 = {"LOGIN_ID"};
        Join join1 = new Join("AaaLogin", "AaaAccount", baseTableColumns1, referencedTableColumns1, 1);
        sqImpl.addJoin(join1);

        String[] baseTableColumns2 = {"ACCOUNT_ID"};
        String[] referencedTableColumns2 = {"ACCOUNT_ID"};
        Join join2 = new Join("AaaAccount", "SDAuthorizedRole", baseTableColumns2, referencedTableColumns2, 1);
        sqImpl.addJoin(join2);

        String[] baseTableColumns3 = {"ROLE_ID"};
        String[] referencedTableColumns3 = {"ROLE_ID"};
        Join join3 = new Join("SDAuthorizedRole", "AaaImpliedRole", baseTableColumns3, referencedTableColumns3, 1);
        sqImpl.addJoin(join3);

        String[] baseTableColumns4 = {"IMPLIEDROLE_ID"};
        String[] referencedTableColumns4 = {"ROLE_ID"};
        Join join4 = new Join("AaaImpliedRole", "AaaRole", baseTableColumns4, referencedTableColumns4, 1);
        sqImpl.addJoin(join4);

        String[] baseTableColumns5 = {"ROLE_ID"};
        String[] referencedTableColumns5 = {"ROLE_ID"};
        Join join5 = new Join("SDAuthorizedRole", "AaaRole", baseTableColumns5, referencedTableColumns5, "SDAuthorizedRole", "AAAROLE1", 1);
        sqImpl.addJoin(join5);
        return sqImpl;
    }

    /**
     * Returns the AaaUser rows of users whose landline or mobile equals extension.
     */
    public DataObject getUserDOForExtension(Long extension) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
        String[] baseTableColumns1 = {"USER_ID"};
        String[] referencedTableColumns1 = {"USER_ID"};
        Join join1 = new Join("AaaUser", "AaaUserContactInfo", baseTableColumns1, referencedTableColumns1, 2);
        sqImpl.addJoin(join1);

        String[] baseTableColumns2 = {"CONTACTINFO_ID"};
        String[] referencedTableColumns2 = {"CONTACTINFO_ID"};
        Join join2 = new Join("AaaUserContactInfo", "AaaContactInfo", baseTableColumns2, referencedTableColumns2, 2);
        sqImpl.addJoin(join2);

        Criteria cc1 = new Criteria(Column.getColumn("AaaContactInfo", "LANDLINE"), extension, 0);
        Criteria cc2 = new Criteria(Column.getColumn("AaaContactInfo", "MOBILE"), extension, 0);

        sqImpl.setCriteria(cc1.or(cc2));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));

        DataObject requesterDO = DataAccessUtil.getInstance().get(sqImpl);
        return requesterDO;
    }

    /**
     * Ids of active users with ENABLETELEPHONY true; empty when there are none.
     */
    public HashSet gettelephonyEnabledTech() throws Exception {
        HashSet<Long> techList = new HashSet<Long>();
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SDUser"));

        Criteria cri1 = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
        cri1 = cri1.and(new Criteria(Column.getColumn("SDUser", "ENABLETELEPHONY"), Boolean.valueOf(true), 0));

        sqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sqImpl.addSelectColumn(Column.getColumn("SDUser", "ENABLETELEPHONY"));
        sqImpl.setCriteria(cri1);

        DataObject teleTechDO = DataAccessUtil.getInstance().get(sqImpl);
        if (!teleTechDO.isEmpty()) {
            Iterator itr = teleTechDO.getRows("SDUser");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                techList.add((Long) row.get("USERID"));
            }
        }
        return techList;
    }

    /**
     * Resolves a user's account. It loads the user personality with the helpdesk user criteria,
     * and when that is empty retries through getForPersonality without them. It throws
     * ER_NO_DATA_EXISTS when the result is still empty, and returns null when the user has no
     * login.
     */
    public Long getAccountID(Long userID) throws Exception {
        Long accountId = null;
        Criteria cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, 0);
        cri = cri.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
        SelectQuery sq = ServiceDeskUtil.getInstance().getQueryForSDUserPersonality();
        sq.setCriteria(cri);
        DataObject techDO = DataAccessUtil.getInstance().get(sq);
        if (techDO.isEmpty()) {
            Row userRow = new Row("AaaUser");
            userRow.set("USER_ID", userID);
            techDO = ResourcesUtil.getInstance().getForPersonality("SDUser", userRow);
        }

        if (techDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("Technician does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        } else {
            if (techDO.containsTable("AaaLogin")) {
                // Only the first login is used; its account is read through the AccountInfo
                // personality.
                Long loginID = (Long) techDO.getFirstValue("AaaLogin", "LOGIN_ID");
                Criteria acctCrit = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, 0);
                DataObject acctDO = ResourcesUtil.getInstance().getForPersonality("AccountInfo", acctCrit);
                if (acctDO.containsTable("AaaAccount")) {
                    accountId = (Long) acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
                }
            }
        }
        return accountId;
    }

    /**
     * Replaces the roles without adding the default site roles.
     */
    private void associateRoles(Long accountID, TechnicianDefForm form) throws Exception
    {
    	associateRoles(accountID, form, false);
    }

	/**
	 * Maps an account to its user through AaaLogin; returns null when not found or on an error,
	 * which is logged.
	 */
	private Long getUserIdForAccount(Long accountId) {
		try {
			SelectQuery query=new SelectQueryImpl(Table.getTable("AaaAccount"));
			query.addSelectColumn(Column.getColumn("AaaAccount","ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("AaaAccount","LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin","USER_ID"));
			query.addJoin(new Join("AaaAccount", "AaaLogin",new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"}, 1));
			query.setCriteria(new Criteria(Column.getColumn("AaaAccount","ACCOUNT_ID"),accountId,0));
			DataObject dObject=ResourcesUtil.getInstance().get(query);
			if(!dObject.containsTable("AaaLogin"))
			{
				return null;
			}
			return (Long)dObject.getFirstRow("AaaLogin").get("USER_ID");
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Error while fetching user ID",e);
		}
		return null;
	}

    /**
     * Replaces every SDAuthorizedRole row of the account with the form's roles, ending the
     * account's sessions first when the set changed. A form with no roles changes nothing. Empty
     * and 'null' entries are skipped. Rows are built only while a helpdesk is loaded in the
     * thread, so outside one the old roles are deleted and none added.
     */
    private void associateRoles(Long accountID, TechnicianDefForm form,boolean addDefaultSiteRoles) throws Exception
    {
    	getRoleId("SDAdmin");

    	getUserIdForAccount(accountID);
    	
    	String[] assignedRoles = form.getAssignedRoles();
    	if(assignedRoles == null)
    	{
    		return;
    	}
        logger.log(Level.FINEST,"assignedRoles : {0}",assignedRoles);

        form.getAvailableRoles();
        
        Hashtable userRoles = getAllRolesForUser(accountID);
        // See compareRoles for what counts as a change; sessions end before any role row is
        // touched.
        boolean invalidate = compareRoles(assignedRoles,userRoles);

        if(invalidate)
        {
        	invalidateSessions(accountID);
        }

        if(!userRoles.isEmpty()) // remove existing roles for operator
        {
        	 Criteria sdCrit =  new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountID, 0);
        	ResourcesUtil.getInstance().delete(sdCrit);
        }

        DataObject associateRole = ResourcesUtil.getInstance().constructDataObject();
        for(int i=0; i<assignedRoles.length ;i++)
        {
        	if (!(assignedRoles[i].equals("")) && !("null".equals(assignedRoles[i])))
            {
                if(MDHThreadLocal.getHelpdesk() != null)
                {
                	Row sdAuthRole = new Row("SDAuthorizedRole");
                	sdAuthRole.set("ACCOUNT_ID",accountID);
                	sdAuthRole.set("ROLE_ID",new Long(assignedRoles[i]));
                	associateRole.addRow(sdAuthRole);
                }
            }
        }
        // addDefaultSiteRoles adds 'Resources not in any site' and 'ViewRequestsNotInAnySite' on
        // top of the form's roles, again only while a helpdesk is loaded.
        if(addDefaultSiteRoles){
	            Long role1 = getRoleId("Resources not in any site");
	            Long role2 = getRoleId("ViewRequestsNotInAnySite");
	            logger.log(Level.FINE,"associateRoles default roles - 'Resources not in any site' & 'ViewRequestsNotInAnySite'.");
	            if(MDHThreadLocal.getHelpdesk() != null)
	            {
	            	Row sdsite = new Row("SDAuthorizedRole");
	            	sdsite.set("ACCOUNT_ID",accountID);
	            	sdsite.set("ROLE_ID",role1);
	            	associateRole.addRow(sdsite);
	            	Row sdsite1 = new Row("SDAuthorizedRole");
	            	sdsite1.set("ACCOUNT_ID",accountID);
	            	sdsite1.set("ROLE_ID",role2);
	            	associateRole.addRow(sdsite1);
	            }  
       }
        ResourcesUtil.getInstance().add(associateRole);
    }

    /**
     * Returns true when the assigned list differs from the account's current roles. The account's
     * two no-site roles are dropped before comparing, but the assigned list is compared whole.
     * Sizes are checked first, then each current role id, as text, must appear in the assigned
     * list. For example, current {5, 9, no-site} and assigned ['5', '9'] give false; assigned
     * ['5', '7'] gives true.
     */
    public boolean compareRoles(String[] assignedRoles,Hashtable userRoles) throws Exception
    {
        ArrayList assigned_roles = new ArrayList(Arrays.asList(assignedRoles));
        ArrayList user_roles = Collections.list(userRoles.keys());
        
        user_roles.remove(getRoleId("Resources not in any site"));
        user_roles.remove(getRoleId("ViewRequestsNotInAnySite"));
        if(user_roles.size() == assigned_roles.size())
        {
            for(int r=0; r < user_roles.size(); r++)
            {
                if(!(assigned_roles.contains(String.valueOf(user_roles.get(r)))))
                {
                    return true;
                }
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Called when an account's roles change; ends every active session of the account.
     */
    public void invalidateSessions(Long accountID) throws Exception
    {
    	 MDHUsers.getInstance().removeAllActiveSessionsForAccount(accountID);
    }

    /**
     * Same replacement as the form variant, for a plain id array and without default site roles.
     * Used for the combined role lists of asset builds and for bulk assignment.
     */
    private void associateRoles(Long accountID, String[] assignedRoles) throws Exception
    {
    	if(assignedRoles == null)
    	{
    		return;
    	}
        logger.log(Level.FINE,"assignedRoles : {0}",assignedRoles);

        Hashtable userRoles = getAllRolesForUser(accountID);
        boolean invalidate = compareRoles(assignedRoles,userRoles);

        if(invalidate)
        {
        	invalidateSessions(accountID);
        }

        if(!userRoles.isEmpty()) // remove existing roles for operator
        {
        	 Criteria sdcrit =  new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountID, 0);
        	ResourcesUtil.getInstance().delete(sdcrit);
        }
        

        ArrayList arylist = new ArrayList();
        DataObject associateRole = ResourcesUtil.getInstance().constructDataObject();
        for(int i=0; i<assignedRoles.length ;i++)
        {
            if (!assignedRoles[i].equals("") &&  !assignedRoles[i].equals("null"))
            {
                if(MDHThreadLocal.getHelpdesk() != null)
                {
                	Row sdAuthRole = new Row("SDAuthorizedRole");
                	sdAuthRole.set("ACCOUNT_ID",accountID);
                	sdAuthRole.set("ROLE_ID",new Long(assignedRoles[i]));
                	associateRole.addRow(sdAuthRole);
                }
            }
        }
        
         ResourcesUtil.getInstance().add(associateRole);
    }

    /**
     * Maps role id to role name for each SDAuthorizedRole row of the account; empty when it has
     * none.
     */
    private Hashtable getAllRolesForUser(Long acctID) throws Exception
    {
        logger.entering("AssociateRoleAction", "getAllRolesForUser", acctID);

        Hashtable roles = new Hashtable();
       
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
        Join join = new Join("AaaRole","SDAuthorizedRole",new String[]{"ROLE_ID"},new String[]{"ROLE_ID"},1);
        sq.addJoin(join);
        Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole","ACCOUNT_ID"),acctID,0);
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("AaaRole","ROLE_ID"));
        sq.addSelectColumn(Column.getColumn("AaaRole","NAME"));
        DataObject userRoles =DataAccessUtil.getInstance().get(sq);
       
        logger.log(Level.FINEST,"SelectQuery return object is {0}",userRoles);

        Iterator it = userRoles.getRows("AaaRole");
        while(it.hasNext())
        {
        	Row row = (Row)it.next();
        	roles.put(row.get("ROLE_ID"),row.get("NAME"));
        }
        
        logger.exiting("AssociateRoleAction", "getAllRolesForUser", roles);
        return roles;
    }

    /**
     * Looks up the role with exactly this name through DBUtilities.getResultObject.
     */
    public Long getRoleId(String roleName) throws Exception{
    	Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, 0);
    	Long roleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");
    	return roleID;
    }

	/**
	 * roleId is compared as a String.
	 */
	public String getRoleName(String roleId) throws Exception{
    	Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleId, 0);
    	String roleName = (String) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "NAME");
    	return roleName;
    }

    /**
     * Adds an unsaved SDUserProfile row giving the user the time zone of the department's site.
     * Nothing is added when the department has no site or the site has no time zone. For example,
     * department 12 with SITEID 3 and TIMEZONEID 40 gives a row of (userID, 40).
     */
    public void setSiteTimeZoneToUser(Long deptID,Object userID,DataObject dobj) throws Exception{
    	Long siteID=null;
		siteID=(Long)DBUtilities.getInstance().getResultObject("DepartmentDefinition",new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),deptID,0),"SITEID");
		if(siteID!=null && !"null".equals(siteID))
		{
			Long timeZone=null;
			timeZone=(Long)DBUtilities.getInstance().getResultObject("SiteDefinition",new Criteria(Column.getColumn("SiteDefinition","SITEID"),siteID,0),"TIMEZONEID");
			if(timeZone!=null){
				Row sdUserProfile=new Row("SDUserProfile");
				sdUserProfile.set("USERID",userID);
				sdUserProfile.set("TIMEZONEID",timeZone);
				dobj.addRow(sdUserProfile);
			}
		}
	
    }

    /**
     * Removes links that a set of technicians keeps to sites they have left. vec holds the left
     * site ids as text, with 'null' for no site, and techId holds the user ids as Longs. For the
     * business rules, support groups and SLAs of those sites, it strips the technicians from rule
     * query criteria, group memberships, group escalations and SLA escalations. An empty vec does
     * nothing.
     */
    public void clearTechAssociation(Vector vec,Vector techId) throws Exception{
    	
    	if(vec.size() != 0){
    		logger.log(Level.FINE,"input for clearTechAssociation"+vec+"---"+techId);
    		
    		boolean defaultSite = false;
    		
    		// 'null' is taken out of vec and matched as SITEID null instead; a vec holding only
    		// 'null' still runs, with the null test as the whole criteria.
    		if (vec.contains("null")) {
				defaultSite = true;
				vec.remove("null");
			}
    		    		
    		
    		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("RuleDefinition"));
    		String[] baseTableColumns1 = { "RULEID" };
    		String[] referencedTableColumns1 = { "RULEID" };
    		Join join1 = new Join("RuleDefinition", "Rule_SelectQuery",
    				baseTableColumns1, referencedTableColumns1, 1);
    		sqImpl.addJoin(join1);
    		String[] baseTableColumns2 = { "RULEID" };
    		String[] referencedTableColumns2 = { "RULEID" };
    		Join join2 = new Join("RuleDefinition", "Rule_ActionsMap",
    				baseTableColumns2, referencedTableColumns2, 1);
    		sqImpl.addJoin(join2);
    		Criteria c10 = null;
    		
    		if(vec.size() != 0)
    			c10 = new Criteria(Column.getColumn("RuleDefinition", "SITEID"), vec.toArray(), 8);
    		
    		if(defaultSite){
    			
    			if(c10 != null)
    				c10 = c10.or(new Criteria(Column.getColumn("RuleDefinition", "SITEID"), null,0));
    			else
    				c10 = new Criteria(Column.getColumn("RuleDefinition", "SITEID"), null,0);
    		}
    		
    		sqImpl.setCriteria(c10);
    		sqImpl.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
    		sqImpl.addSelectColumn(Column.getColumn("Rule_SelectQuery", "*"));
    		DataObject dob = DataAccessUtil.getInstance().get(sqImpl);
    		
    		logger.log(Level.FINE, "Business rule dob---->" + dob);
    		
    		if(dob.containsTable("Rule_SelectQuery")){
    			Iterator itr = dob.getRows("Rule_SelectQuery");
    			while (itr.hasNext()) {
    				Row rule_SQL = (Row) itr.next();
    				// Each rule's stored query is loaded and its criteria rewritten by
    				// processSelectQueryCriteria to drop the technicians from REQUESTERID
    				// conditions. The result is stored as a new query, and the rule is pointed at
    				// the new QUERYID.
    				SelectQueryImpl sqi = (SelectQueryImpl) QueryUtil.getSelectQuery((Long)rule_SQL.get("QUERYID"));
    				sqi.setCriteria(processSelectQueryCriteria(sqi.getCriteria(),techId));
    				DataObject tempDO1 = ResourcesUtil.getInstance().constructDataObject();
					Row tempRow1 = QueryUtil.addSelectQueryIntoDO(sqi, tempDO1);
 				    ResourcesUtil.getInstance().add(tempDO1);
 				    Long queryID = (Long) tempRow1.get("QUERYID");
 				    rule_SQL.set("QUERYID", queryID);
 				    dob.updateRow(rule_SQL);
    			}
    		}
    		// Saves the rule rows with their new query ids.
    		DataObject dob32 = ResourcesUtil.getInstance().update(dob);
    		logger.log(Level.FINE, "Business rule dob32---->" + dob32);
    		
    		SelectQueryImpl queueDefSql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
    		queueDefSql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
    		Criteria c11 = null;
    		
    		if(vec.size() != 0)
    			c11 = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), vec.toArray(), 8);
    		
    		if(defaultSite){
    			if(c11 != null)
    				c11 = c11.or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null,0));
    			else
    				c11 = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null,0);
    		}
    		
    		queueDefSql.setCriteria(c11);
    		
    		ArrayList<Long> queueIds = new ArrayList<Long>();
    		DataObject queueDefDO = DataAccessUtil.getInstance().get(queueDefSql);
    		Iterator<Row> queueDefItr = queueDefDO.getRows("QueueDefinition");
    			
    		while(queueDefItr.hasNext())
    		{	
    		    Row queueDefRow = (Row)(queueDefItr.next());
    		    queueIds.add((Long)queueDefRow.get("QUEUEID"));
    		}
    		
    		// Group cleanup needs at least one queue and one technician. TECHNICIANID is compared
    		// with the technicians' PortalUsers ID values, found by the subquery, not with their
    		// user ids.
    		if(queueIds.size() > 0 && techId.size() > 0)
    		{
    		    SelectQuery subQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));   
    		    subQuery.addSelectColumn(Column.getColumn("PortalUsers", "ID"));   
    		    subQuery.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), techId.toArray(), 8));
    		    DerivedColumn dColumnObj = new DerivedColumn("ID", subQuery);
    		    Criteria delGrTechCri =  new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), queueIds.toArray(), 8);
    		    delGrTechCri = delGrTechCri.and( new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), dColumnObj, 8));
    		    logger.log(Level.FINE,"Removing Support Group Tech Criteria----> " + delGrTechCri);
    		    ResourcesUtil.getInstance().delete(delGrTechCri);
    		    
    		    SelectQueryImpl queueEscSql = new SelectQueryImpl(Table.getTable("QueueEscalation"));
    		    queueEscSql.addSelectColumn(Column.getColumn("QueueEscalation", "*"));
    		    queueEscSql.setCriteria(new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), queueIds.toArray(), 8));
    		    ArrayList<Long> queueEscIds = new ArrayList<Long>();
    		    
    		    DataObject queueEscDO = DataAccessUtil.getInstance().get(queueEscSql);
    			Iterator<Row> queueEscItr = queueEscDO.getRows("QueueEscalation");
    				
    			while(queueEscItr.hasNext())
    			{	
    			    Row queueEscRow = (Row)(queueEscItr.next());
    			    queueEscIds.add((Long)queueEscRow.get("ESCALATETOID"));
    			}
    			
    		    // Escalation targets of those queues lose these technicians.
    		    Criteria delGrEscCri=  new Criteria(Column.getColumn("EscalateToN", "USERID"), techId.toArray(), 8);
                delGrEscCri = delGrEscCri.and(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), queueEscIds.toArray(), 8));
                logger.log(Level.FINE,"Removing Support Group Escalations Criteria----> " + delGrEscCri);
                ResourcesUtil.getInstance().delete(delGrEscCri);
    		}
    		SelectQueryImpl sqImpl2 = new SelectQueryImpl(Table.getTable("SLADefinition"));
    		// The SLA query walks definition, escalation, mediator and EscalateToN for the
    		// affected sites; only entries of the listed technicians are collected and deleted.
    		Join join11 = new Join("SLADefinition", "SLAEscalation",new String[] { "SLAID" }, new String[] { "SLAID" }, 1);
    		sqImpl2.addJoin(join11);
    		Join join8 = new Join("SLAEscalation", "EscalateToMediator",new String[] { "ESCALATETOID" },new String[] { "ESCALATETOID" }, 1);
    		sqImpl2.addJoin(join8);
    		Join join9 = new Join("EscalateToMediator", "EscalateToN",new String[] { "ESCALATETOID" }, new String[] { "ESCALATETOID" }, 1);
    		sqImpl2.addJoin(join9);
    		Join join10 = new Join("EscalateToN", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, 1);
    		sqImpl2.addJoin(join10);
    		Criteria c12 = null;
    		
    		if(vec.size() != 0)
    			c12 = new Criteria(Column.getColumn("SLADefinition", "SITEID"), vec.toArray(), 8);
    		
    		if(defaultSite){
    			
    			if(c12 != null)
    				c12 = c12.or(new Criteria(Column.getColumn("SLADefinition", "SITEID"), null,0));
    			else
    				c12 = new Criteria(Column.getColumn("SLADefinition", "SITEID"), null,0);
    		}
    		
    		sqImpl2.setCriteria(c12);   		
    		sqImpl2.addSelectColumn(Column.getColumn("SLADefinition", "*"));
    		sqImpl2.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
    		sqImpl2.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
    		sqImpl2.addSelectColumn(Column.getColumn("EscalateToN", "*"));
    		sqImpl2.addSelectColumn(Column.getColumn("AaaUser", "*"));
    		DataObject dob2 = DataAccessUtil.getInstance().get(sqImpl2);
    		logger.log(Level.FINE, "SLADefinition dob2---->" + dob2);
  		  		
    		HashSet hashset = new HashSet();
    		if (dob2.containsTable("EscalateToN")) {
    			Iterator itr2 = dob2.getRows("EscalateToN");
    			while (itr2.hasNext()) {
    				Row sla_esc = (Row) itr2.next();
    				Object techId1 = sla_esc.get("USERID");
    				logger.log(Level.FINE, "SLADefinition techId1---->" + techId1); 				
    				// techId holds Longs, matching the USERID values read here.
    				if (techId1 != null && techId.contains(techId1)) {
    					hashset.add((sla_esc.get("ESCALATETOID")));
    				}
    			}
    			if (hashset != null) {
    			    Criteria c1 = new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"),hashset.toArray(),8);
    			    c1 = c1.and(new Criteria(Column.getColumn("EscalateToN","USERID"),techId.toArray(),8));    				
    			    ResourcesUtil.getInstance().delete(c1);
    			    logger.log(Level.FINE, "SLADefinition c1---->" + c1);
    			}
    		}

    	}
    	
    }

    /**
     * Rewrites a criteria tree so that REQUESTERID conditions no longer mention the given
     * technicians. A compound node recurses into both sides, drops a side that became null, and
     * rebuilds the rest with OR when its operator is ' OR ', otherwise with AND. A leaf goes to
     * processSiteBasedCriteria. For example, (REQUESTERID = 7) OR (STATUS = 1) with technician 7
     * becomes STATUS = 1; a tree whose leaves all vanish becomes null.
     */
    public Criteria processSelectQueryCriteria(Criteria crit,Vector techId) throws Exception
	{
    	 if(crit != null && crit.getOperator() != null) 
         {    		
			Criteria right_criteria = crit.getRightCriteria();
			Criteria left_criteria = crit.getLeftCriteria();
			String oper = crit.getOperator();
			
			if (right_criteria.getOperator() != null) {
				right_criteria = processSelectQueryCriteria(right_criteria,
						techId);
			} else if (right_criteria != null) {
				right_criteria = processSiteBasedCriteria(right_criteria,
						techId);
			}
			if (left_criteria.getOperator() != null) {
				left_criteria = processSelectQueryCriteria(left_criteria,
						techId);
			} else if (left_criteria != null) {
				left_criteria = processSiteBasedCriteria(left_criteria, techId);
			}
			if (left_criteria == null && right_criteria == null) {
				crit = null;
			} else if (left_criteria == null) {
				crit = right_criteria;
			} else if (right_criteria == null) {
				crit = left_criteria;
			} 
			else if (oper.equalsIgnoreCase(" OR ")) {
				crit = left_criteria.or(right_criteria);
			}
			else {
				crit = left_criteria.and(right_criteria);
			}
         }
         else if(crit != null) 
         {
        	 crit = processSiteBasedCriteria(crit,techId);
         }
		return crit;
	}

	/**
	 * For a REQUESTERID leaf with a Long[] value, removes the technicians and keeps comparator and
	 * case sensitivity; a single Long value that is a technician is dropped. The leaf becomes null
	 * when nothing remains. For example, REQUESTERID IN [3, 7, 9] with technician 7 becomes IN [3,
	 * 9]. Other leaves and null values pass unchanged.
	 */
	private Criteria processSiteBasedCriteria(Criteria crit,Vector techId) throws Exception
	{
		String name=crit.getColumn().getColumnName();
		if(crit.getValue() != null){
			String value = crit.getValue().toString();
			
			 if(name.equals("REQUESTERID") && crit.getValue() instanceof Long[]) 
	         {
				 Long [] oldtechList=(Long [])crit.getValue();
				 ArrayList arylist=new ArrayList();
				 for (int intPos=0;intPos<oldtechList.length;intPos++)
				 {
					   if(!techId.contains(oldtechList[intPos]))
					   {
						   arylist.add(oldtechList[intPos]);
					   }
				 }
				 if(arylist.size() > 0){
					 crit=new Criteria(crit.getColumn(),arylist.toArray(),crit.getComparator(),crit.isCaseSensitive());
				 }
				 else{
					 crit = null;
				 }
	         }
			 else if(name.equals("REQUESTERID") && crit.getValue() instanceof Long && techId.contains(new Long(value)))
			 {
				 crit = null;
			 }
		}
		 	
         return crit;
	}

    /**
     * Moves assets along with the department.
     */
    public void updateDeptForUsers(String[] userIds1, String deptId) throws Exception
    {
      updateDeptForUsers(userIds1, deptId, true);
    }

    /**
     * Performs all activities related to User Management and User Management For MSP
     */

    /**
     * Moves the given users to the given department and returns a HashTable of
     * userid&deptid holding the users' previous departments
     * @param userIds1 ids of the users to update
     * @param deptId id of the new department; "None" or "0" removes the department
     * @param moveAssetsAlso whether the users' assets move to the new department too
     */
    public Hashtable updateDeptForUsers(String[] userIds1, String deptId, boolean moveAssetsAlso) throws Exception{
    	// 'None' and '0' both become null, meaning no department.
    	if(deptId != null && (deptId.equals("None") || deptId.equals("0"))){
        	deptId = null;
        }
			
    	ArrayList arrayList = new ArrayList();
    	for(int i=0; i<userIds1.length; i++){
    		// Every id must parse as a long.
    		arrayList.add(new Long(userIds1[i]));
    	}
    	
    	Object[] userIds = arrayList.toArray();
    	
    	// Current departments are read before any change; this map of user id to old department id
    	// is the return value.
    	Criteria crit = new Criteria(Column.getColumn("UserDepartment", "USERID"), userIds, 8);
    	DataObject userDataObject = DataAccessUtil.getInstance().get("UserDepartment", crit);
    	logger.log(Level.FINE, "userDataObject----->"+userDataObject);
    	Iterator itr = userDataObject.getRows("UserDepartment");
    	Hashtable userDept = new Hashtable();
    	while(itr.hasNext()){
    		Row row = (Row)itr.next();
    		userDept.put(row.get("USERID"), row.get("DEPTID"));
    	}
    	
    	// With moveAssetsAlso, AssetUtil moves each user's assets from the old to the new
    	// department, skipping users where both are absent or equal. Without it, the users'
    	// ResourceOwner rows simply get the new DEPTID, or null.
    	if(moveAssetsAlso){

    		logger.log(Level.FINE,"userDept----->"+userDept);
    		for( int i=0; i<userIds.length; i++){
    			
    			logger.log(Level.FINE,"userIds[i]----->"+userIds[i]);
    			
    			logger.log(Level.FINE,"olddeptId"+userDept.get(userIds[i]));
    			
    			if(userDept.get(userIds[i]) == null && deptId == null){
        			logger.log(Level.FINE,"userIds[i]----->"+userIds[i]);
        		}else if( userDept.get(userIds[i]) == null && deptId != null) {
        			AssetUtil.getInstance().updateDepartmentForUsers((Long)userIds[i], new Long(deptId), null);
        		}else if(userDept.get(userIds[i]) != null &&  deptId == null) {
        			AssetUtil.getInstance().updateDepartmentForUsers((Long)userIds[i], null, (Long)userDept.get(userIds[i]));
        		}
        		else if(!deptId.equals((userDept.get(userIds[i])).toString())){   
        			// Ids are compared as text: new '12' against stored 12 counts as equal and is
        			// skipped.
        			AssetUtil.getInstance().updateDepartmentForUsers((Long)userIds[i], new Long(deptId), (Long)userDept.get(userIds[i]));
        		}
    			
    		}
    	
    	}else{
    		Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"),arrayList.toArray(),8);
    		UpdateQuery updateQuery = new UpdateQueryImpl("ResourceOwner");
    		updateQuery.setCriteria(criteria);
    		if(deptId != null){
    			updateQuery.setUpdateColumn("DEPTID",new Long(deptId));
    		} else{
    			updateQuery.setUpdateColumn("DEPTID",null);
    		}
    		ResourcesUtil.getInstance().update(updateQuery);
    		
    	}
    	
    	// The old UserDepartment rows are always deleted. For a new department each user gets a
    	// fresh row, and any user-department CI relationship in either direction is deleted before
    	// addUserDeptRelationships builds it again. Each user is stored by its own add.
    	if(deptId != null){
	    	ResourcesUtil.getInstance().delete(crit);
			if (arrayList.size() > 0) {
				for(int i=0; i<arrayList.size(); i++){
					DataObject userDataObject1 = ResourcesUtil.getInstance().constructDataObject();
					Row row = new Row("UserDepartment");
					row.set("DEPTID", new Long(deptId));
					row.set("USERID", (Long) arrayList.get(i));
					userDataObject1.addRow(row);
					Long userCIId = CMDBUtil.getInstance().getCIIDForUser((Long) arrayList.get(i));
					Long deptCiId = CMDBUtil.getInstance().getCIIDForDepartment(new Long(deptId));
					
					crit = new Criteria(Column.getColumn("CIRelationships", "CIID"), userCIId, 0);
					crit = crit.and(new Criteria(Column.getColumn("CIRelationships", "CIID2"), deptCiId, 0));
					Criteria crit2 = new Criteria(Column.getColumn("CIRelationships", "CIID2"), userCIId, 0);
					crit2 = crit2.and(new Criteria(Column.getColumn("CIRelationships", "CIID"), deptCiId, 0));
					crit = crit.or(crit2);
					ResourcesUtil.getInstance().delete(crit);
					userDataObject1 = CMDBUtil.getInstance().addUserDeptRelationships(userDataObject1, new Long(deptId),userCIId);
					ResourcesUtil.getInstance().add(userDataObject1);
				}
			}
		
    	}
    	else{
    		ResourcesUtil.getInstance().delete(crit);
    	}
		
    	return userDept;
    }

    /**
     * Associates the users with the default site and the sites that refer to no other site.
     * 
     * @param techIdArray ids of the users
     */
    public void associtaeUsersWithDefaultSite(Object[] techIdArray) throws Exception {
    	//Get the account id of the users
    	ArrayList accList = new ArrayList();
    	// Account ids come through an inner join from login to account, so users without a login
    	// get site rows below but no roles.
    	SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
    	Join join1 = new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN);
    	sq.addJoin(join1);
    	sq.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), techIdArray, QueryConstants.IN));
    	sq.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
    	DataObject useraccounts = DataAccessUtil.getInstance().get(sq);
    	Iterator itr = useraccounts.get("AaaAccount", "ACCOUNT_ID");
    	while(itr.hasNext()){
    		accList.add(itr.next());
    	}
    	// Delete the site roles of users
		Long role1 = getRoleId("Resources not in any site");
		// The two no-site roles are deleted and then added again for every account, so a repeated
		// call does not stack them; the adding needs a helpdesk loaded in the thread.
		Long role2 = getRoleId("ViewRequestsNotInAnySite");
		Criteria sdcrit = new Criteria(new Column("SDAuthorizedRole", "ACCOUNT_ID"), accList.toArray(), QueryConstants.IN);
		sdcrit = sdcrit.and(new Criteria(new Column("SDAuthorizedRole", "ROLE_ID"), new Object[] { role1, role2 }, QueryConstants.IN));
		ResourcesUtil.getInstance().delete(sdcrit);
		//Add the default roles to the users
		if (MDHThreadLocal.getHelpdesk() != null) {
			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			for (int i = 0; i < accList.size(); i++) {
				com.adventnet.persistence.Row sdsite = new com.adventnet.persistence.Row("SDAuthorizedRole");
				sdsite.set("ACCOUNT_ID", accList.get(i));
				sdsite.set("ROLE_ID", role1);
				dObj.addRow(sdsite);
				com.adventnet.persistence.Row sdsite1 = new com.adventnet.persistence.Row("SDAuthorizedRole");
				sdsite1.set("ACCOUNT_ID", accList.get(i));
				sdsite1.set("ROLE_ID", role2);
				dObj.addRow(sdsite1);
			}
			ResourcesUtil.getInstance().add(dObj);
		}
    		
    	
    	DataObject dObj1 = ResourcesUtil.getInstance().constructDataObject();
		// Associate the default site and refer sites to the users.
		HashMap referSiteMap = ServiceDeskUtil.getInstance().getPureReferedSites(new Integer(7));
		// getPureReferedSites(7) maps each site id to a Long. Every user gets the no-site row,
		// plus a mapping to each site whose value is null.
		Set referSiteSet = referSiteMap.keySet();
		for(int i=0; i<techIdArray.length; i++){
			  com.adventnet.persistence.Row site = new com.adventnet.persistence.Row("UserSiteMapping");
			  site.set("USERID", (Long)techIdArray[i]);
			  site.set("SITEID", null);
			  dObj1.addRow(site);
			  
			  Long siteReferValue = null;
			  for(Object id : referSiteSet){
				  siteReferValue = (Long) referSiteMap.get(id);
				  if(siteReferValue == null) {
					  com.adventnet.persistence.Row site1 = new com.adventnet.persistence.Row("UserSiteMapping");
					  site1.set("USERID", (Long)techIdArray[i]);
					  site1.set("SITEID", (Long)id);
					  dObj1.addRow(site1);
				  }
			  }
		 }
	    ResourcesUtil.getInstance().add(dObj1);
    }

    /**
     * Returns the technicians associated with the given site that are associated with no other site
     * @param techIdArray ids of the technicians to check; when empty, all technicians of the site
     * @param siteId id of the site
     */
    public Set checkUniqueSiteAssociationForTech(String[] techIdArray, String siteId) throws Exception {
		// 'null' as text means the no-site entry and is matched as SITEID null.
		if("null".equals(siteId)){
			siteId = null;
		}
		// First collects the users mapped to this site, limited to techIdArray when it is
		// non-empty.
		Criteria crit1 = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL);
		if (techIdArray != null && techIdArray.length > 0) {
			crit1 = crit1.and(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techIdArray, QueryConstants.IN));
		}
		DataObject dobj = DataAccessUtil.getInstance().get("UserSiteMapping", crit1);
		Iterator itr = dobj.get("UserSiteMapping", "USERID");
		HashSet techset = new HashSet();
		while (itr.hasNext()) {
			techset.add(itr.next());
		}
		// The second query selects users that also have the no-site mapping, or a mapping to
		// another site whose config-7 setting is not 'refer'. For a real site, a 'refer' setting
		// without REFER_TO_SITE_ID also qualifies. Each id it returns is removed from the set.
		Criteria defSiteCrit = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, QueryConstants.EQUAL);
		Criteria crit2 = null;
		if (siteId != null && !siteId.equals("null")) {
			crit2 = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, QueryConstants.NOT_EQUAL);
		} else {
			crit2 = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, QueryConstants.NOT_EQUAL);
		}

		if (techIdArray != null && techIdArray.length > 0) {
			crit2 = crit2.and(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techIdArray, QueryConstants.IN));
			defSiteCrit = defSiteCrit.and(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techIdArray, QueryConstants.IN));
		} else {
			crit2 = crit2.and(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techset.toArray(), QueryConstants.IN));
			defSiteCrit = defSiteCrit.and(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techset.toArray(), QueryConstants.IN));
		}

		Criteria referCrit = null;
		Criteria referCrit1 = null;
		referCrit = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", QueryConstants.NOT_EQUAL);
		if (siteId != null && !siteId.equals("null")) {
			referCrit1 = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", QueryConstants.EQUAL);
			referCrit1 = referCrit1.and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), null, QueryConstants.EQUAL));
			referCrit = referCrit.or(referCrit1);

		}

		referCrit = referCrit.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(7),
				QueryConstants.EQUAL));
		crit2 = crit2.and(referCrit);
		crit2 = crit2.or(defSiteCrit);
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
		sq.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID").distinct());
		String[] baseTableColumns1 = new String[] { "SITEID" };
		String[] baseTableColumns2 = new String[] { "SITEID" };
		com.adventnet.ds.query.Join join1 = new com.adventnet.ds.query.Join("UserSiteMapping", "SiteConfigSettings", baseTableColumns1,
				baseTableColumns2, com.adventnet.ds.query.Join.LEFT_JOIN);
		sq.addJoin(join1);
		sq.setCriteria(crit2);
		logger.log(Level.FINE,"query techset---->" + RelationalAPI.getInstance().getSelectSQL(sq));
		Connection userSiteMapConn = null;
		DataSet userSiteMapData = null;
		try {
			// Runs on a raw connection after updateHelpdeskCriteria adds the helpdesk condition. A
			// failure is logged and the set so far is returned; the dataset and connection are
			// always closed.
			userSiteMapConn = DBUtilities.getInstance().getConnection("Site Del - unique site association");
			MDHSettings.getInstance().updateHelpdeskCriteria(sq);
			userSiteMapData = RelationalAPI.getInstance().executeQuery(sq, userSiteMapConn);
			while (userSiteMapData.next()) {
				techset.remove(userSiteMapData.getValue(1)); // remove the user id if he is associated to other site
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Site Del - Execption when trying to check unique site association ---->" + e.getMessage(), e);
		} finally {
			DBUtilities.closeQuietly(userSiteMapData);
			DBUtilities.closeQuietly(userSiteMapConn);
		}

		logger.log(Level.FINE,"techset---->" + techset);
		return techset;

	}

    public Long getUserIdForUserName(String userName) throws Exception {
    	return getUserIdForUserName(userName,null);
    }

    /**
     * Searches with domain '-', the value stored for logins without a domain.
     */
    public Long getUserIdForUserName(String userName, Long accountId) throws Exception{
    	return getUserIdForUserDomainNames(userName, "-",accountId);
    }

    public Long getUserIdForUserDomainNames(String userName,String domainName,Long accountId) throws Exception{
    	return com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().getUserIdForUserDomainNames(userName,domainName,accountId);
    } 

    public Long getUserIdForUserDomainNames(String userName,String domainName) throws Exception{
    	return com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().getUserIdForUserDomainNames(userName,domainName,null);
    } 

    //Returns true if the user is Technician
    public boolean isTechnician(Long userID){
    	// Any lookup failure is printed and counts as not a technician, which isRequester then
    	// reports as a requester.
    	try{
	    	return MDHUsers.getInstance().isPortalTechnician(userID);
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    }

    //Returns true if the user is Requester
    public boolean isRequester(Long userID){
    	return (!isTechnician(userID));
    }

	/**
	 * Same department query as populateDepartment, but for the given user and always site-based.
	 * Returns an unsorted Hashtable of department id to 'Dept, Site'. A technician without
	 * restricted request access sees every department.
	 */
	public  Hashtable populateDepartmentForUser(Long userId) throws Exception{

		List tableNames = new ArrayList();
		tableNames.add("DepartmentDefinition");
		tableNames.add("SDOrganization");
		tableNames.add("SiteDefinition");
		
		DataObject dO1 = null;
		
		logger.entering("UserAction", "populateDepartment");
		Table tb = Table.getTable("DepartmentDefinition");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		String[] baseTableColumns1 = new String[] {"SITEID"};
		com.adventnet.ds.query.Join join1 = new com.adventnet.ds.query.Join("DepartmentDefinition", "SiteDefinition", baseTableColumns1, baseTableColumns1, com.adventnet.ds.query.Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		String[] baseTableColumns2 = new String[] {"SITEID"};
		String[] baseTableColumns3 = new String[] {"ORG_ID"};
		com.adventnet.ds.query.Join join2 = new com.adventnet.ds.query.Join("SiteDefinition", "SDOrganization", baseTableColumns2, baseTableColumns3, com.adventnet.ds.query.Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		
		Criteria c1 = new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL);
		if(isTechnician(userId)){
			if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
	     	 Object[] sites = (ServiceDeskUtil.getInstance().getSites(userId, "Admin")).toArray();
	     	 
	     	Criteria c2 = null;
	   	    if(sites != null){	     	    
	     		c2 = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"), sites, QueryConstants.IN);
	     	}
	   	    if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
	   	    	if(c2 != null)	   	    		
	   	    		 c2 = c2.or(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"), null, QueryConstants.EQUAL));
	   	    	else
	   	    		  c2 = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"), null, QueryConstants.EQUAL);	     		
	     	}
	   	    
	   	    c1 = c1.and(c2);
			}
		}else{
			Long site = ServiceDeskUtil.getInstance().getRequesterSite(userId);
			if(new Long("-1").equals(site)) {
				c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"), null, QueryConstants.EQUAL));
			}else {
				c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"), site, QueryConstants.EQUAL));
			}
		}
		 		 
		
		sqImpl.setCriteria(c1);
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition","*"));
		sqImpl.addSelectColumn(Column.getColumn("SiteDefinition","*"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization","*"));
		
		dO1 = DataAccessUtil.getInstance().get(sqImpl);
		
		Iterator deptNames = dO1.getRows("DepartmentDefinition");
		Hashtable deptHash =new Hashtable();
		Row row;
		while(deptNames.hasNext())
		{
			row = (Row) deptNames.next();
			Long deptID = (Long) row.get("DEPTID");
			String deptName =(String) row.get("DEPTNAME");
			Long deptLoc =(Long) row.get("SITEID");
			Row siteDefRow = new Row("SDOrganization");
			siteDefRow.set("ORG_ID", deptLoc);
			siteDefRow = dO1.findRow(siteDefRow);
			if(siteDefRow != null){
				String siteName = (String) siteDefRow.get("NAME");
				deptName += ", "+siteName;
			}
			deptHash.put(deptID,deptName);
		}
		logger.exiting("UserAction", "populateDepartment", deptNames);
		return deptHash;
	}

	 /**
	  * True when the user's login holds the role, matched by exact name, through a direct
	  * SDAuthorizedRole row; implied roles are not checked.
	  */
	 public boolean isUserHasRole(Long userId, String role) throws Exception {
	        SelectQueryImpl query = new SelectQueryImpl(new Table("AaaLogin"));

	        Join loginAccount = new Join("AaaLogin", "AaaAccount",new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
	        query.addJoin(loginAccount);

	        Join accountAuthorizedRole = new Join("AaaAccount", "SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN);
	        query.addJoin(accountAuthorizedRole);

	        Join roleAuthorizedRole = new Join("SDAuthorizedRole", "AaaRole",new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN);
	        query.addJoin(roleAuthorizedRole);

	        Criteria roleCriteria = new Criteria(Column.getColumn("AaaRole", "NAME"), role, QueryConstants.EQUAL);
	        Criteria userCriteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);

	        query.setCriteria(roleCriteria.and(userCriteria));

	        query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));

	        DataObject dataObject = DataAccessUtil.getInstance().get(query);

	        if (dataObject.getRows("AaaLogin").hasNext()) {
	            return true;
	        }

	        return false;
	    }

	 /**
	  * Returns, as text, the user ids of logins that hold the role through an implied role
	  * (AaaRole) or directly (AAAROLE1). Cached under USERS_FOR_ROLE per role name, with five
	  * login and role tables registered. Null when nothing matches.
	  */
	 public ArrayList getUsersWithRole(String role) throws Exception{
	        ArrayList array = (ArrayList)CacheUtil.getFromCache("USERS_FOR_ROLE", role);
	        if(array==null){
	            SelectQueryImpl sqImpl = this.getUserSiteMappingSelectQuery();
	            Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), role,
	                QueryConstants.EQUAL);
	            criteria = criteria.or(new Criteria(Column.getColumn("AAAROLE1", "NAME"), role,QueryConstants.EQUAL));
	            sqImpl.setCriteria(criteria);
	            sqImpl.addSelectColumn(Column.getColumn("AaaLogin", "*"));
	            DataObject roles = DataAccessUtil.getInstance().get(sqImpl);
	            List tableNames = new ArrayList();
	            if (roles.containsTable("AaaLogin")||roles.containsTable("AAAROLE1")) {
	                array = new ArrayList();
	                if(roles.containsTable("AaaLogin")){
		                Iterator rows = roles.getRows("AaaLogin");
		                while (rows.hasNext()) {
		                    array.add(((Row) rows.next()).get("USER_ID").toString());
		                }
	                }
	                if(roles.containsTable("AAAROLE1")){
	                    Iterator rows = roles.getRows("AAAROLE1");
	                    while (rows.hasNext()) {
	                        array.add(((Row) rows.next()).get("USER_ID").toString());
	                    }
	                }
	            }
	            tableNames.add("AaaRole");
	            tableNames.add("AaaLogin");
	            tableNames.add("AaaAccount");
	            tableNames.add("SDAuthorizedRole");
	            tableNames.add("AaaImpliedRole");
	            CacheUtil.addToCache("USERS_FOR_ROLE", role, array, tableNames);
	        }
	        return array;
	    }

	    /**
	     * Deletes the login row with this LOGIN_ID and returns true on success. A
	     * DataAccessException, such as a row still being referenced, and any other error return
	     * false. When a request is present, they are also reported through resource-bundle
	     * messages.
	     */
	    public boolean toRemoveLoginDetail(HttpServletRequest req, String disableLogin) throws Exception {
			boolean status = false;

			Row loginRow = new Row("AaaLogin");
			loginRow.set("LOGIN_ID", new Long(disableLogin));

			try {
				ResourcesUtil.getInstance().delete(loginRow);
				status = true;
			} catch (DataAccessException dae) {
				if (req != null) {
					Hashtable ht = new Hashtable();
					ht.put("ER_ROW_IS_REFERENCED", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.addtechnician.deletelogin.failure.referenced"));
					ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.addtechnician.deletelogin.failure.defaulterror"));
					ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), req, ht);
					logger.log(Level.SEVERE,"Exception while deleting the Technician Login details ", dae);
				}

			} catch (Exception e) {
				if (req != null) {
					logger.log(Level.SEVERE,"Exception while deleting the Technician's Login details ", e);
					ServiceDeskUtil.addFailureMessage(req, ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.addtechnician.deletelogin.failure.defaulterror"), true);
				}

			}
			return status;
		}

    /**
     * Puts the form's site or department data into the request. Technicians, and organisation
     * admins in a multi-helpdesk setup, get their sites as siteArrayList plus the site-department
     * model when they have sites, or the site-based department list when they have none. Everyone
     * else gets their site as RequesterSite and the site-based department list. departmentList is
     * set only when non-empty.
     */
    public void setDeptAndSiteListInRequest(HttpServletRequest request) throws Exception {
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        List deptArrList = new ArrayList();

        if(ServiceDeskUtil.getInstance().getUserType().equals("Technician") || (MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))){

            Map sites = ServiceDeskUtil.getInstance().getUserSites(loggedUserID);
            ServiceDeskUtil.getInstance().getAsArrayList(sites, request, "siteArrayList");
            logger.log(Level.FINE,"technician sites " +sites);
            if(sites.size() > 0){
                JSONObject sdModel = ServiceDeskUtil.getInstance().getSiteDeptModel();
                request.setAttribute("siteDeptModel", sdModel);
                
                logger.log(Level.FINE,"site dept model : "+sdModel.toString(4));
            }else{
                deptArrList = populateDepartment(true);
            }
        }
        else{
            request.setAttribute("RequesterSite", ServiceDeskUtil.getInstance().getRequesterSite(loggedUserID));
            deptArrList = populateDepartment(true);
        }
        if(deptArrList.size()>0)
        {
            request.setAttribute("departmentList", deptArrList);
        }
    }

    /**
     * Associates the sites, queues and roles of the user held in the passed Data Object and returns it.
     */
    public DataObject addUserRoleDetails(RequesterDefForm form, String userType,DataObject addUserDO) throws Exception {
        // In an asset build, sites and roles are combined, and 'NoSite' entries become a role
        // instead of a mapping. Otherwise sites, queues and the form's roles are applied
        // separately. The user must already be stored, since the account is looked up by user id.
        boolean isAssetExplorer = ServiceDeskUtil.getInstance().isAssetBuild();
        String []associatedSites = form.getAssociatedSites();
        String []associatedQueues = form.getAssociatedQueues();
        String isAdmin = null;
        StringBuffer exceptionMessage = new StringBuffer();
        String moduleName = "";


        String employeeID = form.getEmployeeID();
        String title = form.getTitle();
        String fullName = form.getFullName();
        String description = form.getDescription();
        String email1 = form.getEmail();
        String phone = form.getPhone();
        String mobile = form.getMobile();
        String deptName = form.getDeptName();
        String jobTitle = form.getJobTitle();
        String smsID = form.getSmsID();
        String userName = form.getUserName();
        String userPwd = form.getUserPwd();
        Boolean fromAD = form.getImportFromAD();
        String domainName = form.getUserDomain();
        Boolean fromLDAP = form.getImportFromLDAP();
        Boolean isPOApprover = form.getCanApprovePO();
        
        Long accountID = null;
        
        if (userType.equals("SDUser")) {
            moduleName = "Requesters";
        }
        // Both 'SDCrew' and 'Technician' are treated as technicians here.
        if (userType.equals("SDCrew") || userType.equals("Technician")) {
            moduleName = "Technicians";
            isAdmin = ((TechnicianDefForm)form).getIsAdmin();
        }

        if (userType.equals("SDCrew") || userType.equals("Technician"))
            //User contains technician role
        {
            if(isAssetExplorer){
                String[] assignedRoles=((TechnicianDefForm)form).getAssignedRoles();
                ArrayList siteRoles = new ArrayList();
                if(addUserDO.containsTable("AaaUser")&&!addUserDO.isEmpty()){
                    //Associated sites for the technician
                    Long createdID = (Long) addUserDO.getFirstRow("AaaUser").get("USER_ID");
                    if(associatedSites !=null && associatedSites.length > 0){
                        int sitesLength = associatedSites.length;
                        String[] newAssociatedSites = new String[sitesLength];
                        boolean siteRestrictionRoleAdded = false;
                        int sitesCount = 0;
                        for(int i = 0; i < sitesLength; i++){
                            String siteName = associatedSites[i];
                            // Each 'NoSite' adds the 'Resources not in any site' role; other sites
                            // add 'Restrict site access' once and are packed to the front of
                            // newAssociatedSites. For example, ['3', 'NoSite', '5'] gives sites
                            // ['3', '5', null] and roles [restrict, no-site]; setSiteAssociation
                            // skips the null slot.
                            if(siteName.equals("NoSite")){
                                Long noSiteRoleId = getRoleId("Resources not in any site");
                                siteRoles.add(noSiteRoleId);
                            }else {
                                Long restrictSiteRoleId = getRoleId("Restrict site access");
                                if(!siteRestrictionRoleAdded){
                                    siteRoles.add(restrictSiteRoleId);
                                    siteRestrictionRoleAdded = true;
                                }
                                newAssociatedSites[sitesCount]=siteName;
                                sitesCount++;
                            }
                        }
                        DataObject sitedObj = setSiteAssociation(newAssociatedSites, isAdmin, createdID, isAssetExplorer);
                        if(sitedObj!=null){
                            ResourcesUtil.getInstance().add(sitedObj);
                        }
                    }
                }
                if(assignedRoles !=null ){
                    int assignedRolesCount = assignedRoles.length;
                    int siteRolesCount = siteRoles.size();
                    // Roles are the assigned ones followed by the site roles, and SDAdmin is
                    // swapped for SDSiteAdmin when any site role exists. For example, assigned
                    // [SDAdmin] with one site gives [SDSiteAdmin, Restrict site access].
                    int totalRolesCount = assignedRolesCount + siteRolesCount;
                    Long adminRoleId = getRoleId("SDAdmin");
                    String[] totalRoles = new String[totalRolesCount];
                    for(int i = 0; i < assignedRolesCount; i++){
                        totalRoles[i] = assignedRoles[i];
                        if( adminRoleId != null && adminRoleId.toString().equals(assignedRoles[i]) && siteRolesCount > 0) {
                            totalRoles[i] = getRoleId("SDSiteAdmin").toString();
                        }
                    }
                    for(int i = 0; i < siteRolesCount; i++){
                        totalRoles[assignedRolesCount + i] = siteRoles.get(i).toString();
                    }
                    // Roles are applied only when the user has an account; getAccountID throws
                    // when the user itself is not found.
                    accountID = getAccountID((Long) addUserDO.getFirstValue("AaaUser","USER_ID"));
                    if(accountID != null && totalRoles.length > 0){
                        associateRoles(accountID,totalRoles);
                    }
                }
            }else{
                TechnicianDefForm form2=(TechnicianDefForm)form;
                String[] assignedRoles=form2.getAssignedRoles();
                if(addUserDO.containsTable("AaaUser")&&!addUserDO.isEmpty()){
                    //Associated sites for the technician
                    DataObject sitedObj = null;
                    Long createdID = (Long) addUserDO.getFirstRow("AaaUser").get("USER_ID");
                    // With no sites, the user gets the no-site entry 'null'. If that entry is
                    // present and the user has a login, the two no-site roles are appended to the
                    // form's roles before associateRoles applies them. A ServiceDeskException from
                    // getAccountID is logged, and the sites are still mapped.
                    if(associatedSites==null){
                        associatedSites = new String[]{"null"};
                    }
                    if(associatedSites !=null && associatedSites.length > 0){
                        try{
                            if(assignedRoles!=null && assignedRoles.length > 0){
                                for(int i = 0; i < associatedSites.length; i++){
                                    if(associatedSites[i].equals("null") && getAccountID(createdID) != null){
                                        String[] assignedRoles1=new String[assignedRoles.length+2];
                                        for(int j=0;j<assignedRoles.length;j++){
                                            assignedRoles1[j] = assignedRoles[j];
                                        }
                                        assignedRoles1[assignedRoles.length]=getRoleId("Resources not in any site").toString();
                                        assignedRoles1[assignedRoles.length+1]=getRoleId("ViewRequestsNotInAnySite").toString();
                                        form2.setAssignedRoles(assignedRoles1);
                                        break;
                                    }
                                }
                            }
                        }catch(ServiceDeskException e){
                            logger.log(Level.INFO, "Login for the user is not present so no need to associate the not in anysite roles.");
                        }
                        sitedObj = setSiteAssociation(associatedSites, isAdmin, createdID, isAssetExplorer);
                    }
                    if(sitedObj!=null ){
                        ResourcesUtil.getInstance().add(sitedObj);
                    }
                    //Associated Queues for the technician

                    if(associatedQueues !=null){
                        // setQueueAssociation first clears the user's memberships and escalations,
                        // then adds the listed queues.
                        setQueueAssociation(associatedQueues, createdID);
                    }
                }
                accountID = getAccountID((Long) addUserDO.getFirstValue("AaaUser","USER_ID"));
                if(accountID != null && assignedRoles!=null && assignedRoles.length > 0){
                    associateRoles(accountID,form2);
                }
            }
        }
        //Handling the adding the role to the MDHUser
        if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")){

            // In a multi-helpdesk setup where an organisation admin is acting, marking the new
            // user as an organisation admin needs organisation-admin rights.
            if(form.getIsOrgAdmin() && !MDHSettings.getInstance().isOrganizationAdmin()){
                throw new Exception("You cannot add this role for the user....!");
            }else{
                if(accountID == null && addUserDO.containsTable("AaaAccount")){
                    accountID = (Long) addUserDO.getFirstRow("AaaAccount").get("ACCOUNT_ID");
                }
            }
        }

        logger.log(Level.INFO,"isPOApprover : "+isPOApprover);
        // LIMITED uses the form's limit value, any other type -1.
        if(isPOApprover!=null && isPOApprover)
        {
            String limitType = form.getApproveLimit();
            Double limitCost = new Double(-1);
            if("LIMITED".equals(limitType))
            {
                limitCost = new Double(form.getApproveLimitValue());
            }
            else
            {
                limitCost = new Double(-1);
            }
            Row aaaRow = addUserDO.getFirstRow("AaaUser");
            Long user_id = ((Long)(aaaRow.get("USER_ID")));
            POUtil.addApproverDetails(user_id,limitCost,null,true,"test");            
        }
        
        return addUserDO;
    }

    /**
     * Rewrites a user's site mappings from the form, then clears the technician's group,
     * escalation and rule links for sites that were dropped. Skipped for AD, CSV and LDAP imports,
     * and for API calls that send an empty site list. Run it before updateUserRoleDetails: for
     * technicians it may append the no-site roles to the form, and that step applies them.
     */
    public void updateUserSiteDetails(RequesterDefForm form, DataObject updtDO) throws Exception {
        Boolean isImportFromCSV = form.getImportFromCSV();
        Boolean fromAD = form.getImportFromAD();
        Boolean isFromLDAP = form.getImportFromLDAP();
        String userID = form.getUserID();
        String []associatedSites = form.getAssociatedSites();
        String isAdmin = null;
        String moduleName = "";
        boolean isFromApi = form.getIsFromAPI();
        boolean isAssetExplorer = ServiceDeskUtil.getInstance().isAssetBuild();

        boolean isUpdateSite=(fromAD==null || !fromAD)&&(isImportFromCSV==null || !isImportFromCSV)&&(isFromLDAP==null || !isFromLDAP);

        if(updtDO.containsTable("AaaUser")&&!updtDO.isEmpty() && (!isFromApi || associatedSites.length !=0) && isUpdateSite){

            // Previous sites as text, with 'null' for the no-site row, in the same form as the new
            // list so the two compare by equals.
            Vector pre_asso_sites = new Vector();
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
            sq.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));
            Criteria crit = new Criteria(Column.getColumn("UserSiteMapping", "USERID"),new Long(userID),0);
            sq.setCriteria(crit);
            DataObject sites = DataAccessUtil.getInstance().get(sq);

            if(sites.containsTable("UserSiteMapping")){
                Iterator it = sites.getRows("UserSiteMapping");

                while(it.hasNext()){
                    Row row = (Row)it.next();
                    if(row.get("SITEID")==null){
                        pre_asso_sites.add("null");
                    }
                    else{
                        pre_asso_sites.add(row.get("SITEID").toString());
                    }
                }
            }
            logger.log(Level.FINE, "pre_asso_sites before 33--->"+pre_asso_sites);
            Criteria userSiteCriteria = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), new Long(userID), 0);
            // All mappings are deleted before the new ones are built from the form.
            ResourcesUtil.getInstance().delete(userSiteCriteria);
            Long createdID = (Long) updtDO.getFirstRow("AaaUser").get("USER_ID");
            DataObject sitedObj = null;
            //"null" stands for the resources not in any site
            if(associatedSites ==null){
                associatedSites = new String[]{"null"};
            }
            if(associatedSites !=null && associatedSites.length > 0){

                if(form instanceof TechnicianDefForm){
                    TechnicianDefForm form2=(TechnicianDefForm)form;
                    String assignedRoles[]=form2.getAssignedRoles();
                    if(assignedRoles!=null){
                        try{
                            // Editing oneself changes no roles and empties pre_asso_sites, so
                            // nothing is cleared. For other users, each kept site is removed from
                            // pre_asso_sites, leaving only the dropped ones; before ['3', '5',
                            // 'null'] and now ['5'] leaves ['3', 'null']. A 'null' entry with a
                            // login appends the two no-site roles to the form's roles.
                            if(!createdID.equals(ServiceDeskUtil.getInstance().getUserId()))
                            {
                                for(int i=0;i<associatedSites.length;i++){
                                    if(associatedSites[i].equals("null") && getAccountID(createdID) != null){
                                        if (assignedRoles==null) {
                                        	throw new Exception("No Roles Assigned for this user");
                                        }
                                        String[] assignedRoles1=new String[assignedRoles.length+2];
                                        for(int j=0;j<assignedRoles.length;j++){
                                            assignedRoles1[j] = assignedRoles[j];
                                        }
                                        assignedRoles1[assignedRoles.length]=getRoleId("Resources not in any site").toString();
                                        assignedRoles1[assignedRoles.length+1]=getRoleId("ViewRequestsNotInAnySite").toString();
                                        form2.setAssignedRoles(assignedRoles1);
                                    }
                                    logger.log(Level.FINE, "pre_asso_sites before 1--->"+pre_asso_sites);
                                    if(pre_asso_sites.contains(associatedSites[i].toString()))
                                    {
                                        pre_asso_sites.remove(associatedSites[i]);
                                    }
                                }
                            }
                            else
                            {
                                pre_asso_sites.removeAllElements();
                            }
                        }catch(ServiceDeskException sde){
                            // A missing user or any other failure is logged; the loop stops where
                            // it failed, and the new mappings are still written.
                            logger.log(Level.WARNING, "Login for the user is not present so no need to associate the not in anysite roles.");
                        } catch (Exception ge) {
                            logger.log(Level.SEVERE, "Exception occurred while trying to associate roles to the user", ge);
                        }
                    }
                }
                sitedObj = setSiteAssociation(associatedSites, isAdmin, createdID, isAssetExplorer);
            }
            if(sitedObj!=null ){
                ResourcesUtil.getInstance().add(sitedObj);
            }
            
            if(isUpdateSite){
                Vector techVector = new Vector();
                techVector.add(new Long(userID));
                // Dropped sites go to clearTechAssociation for this one user.
                clearTechAssociation(pre_asso_sites,techVector);
            }
        }
    }

    /**
     * Replaces group memberships from the form unless the user was imported from AD, CSV or LDAP.
     * A null queue list clears memberships and escalations and adds none.
     */
    public void updateUserGroupDetails(RequesterDefForm form, DataObject updtDO) throws Exception {
        Boolean isImportFromCSV = form.getImportFromCSV();
        Boolean fromAD = form.getImportFromAD();
        Boolean isFromLDAP = form.getImportFromLDAP();
        String []associatedQueues = form.getAssociatedQueues();
        if(updtDO.containsTable("AaaUser")&&!updtDO.isEmpty()){
            Long createdID = (Long) updtDO.getFirstRow("AaaUser").get("USER_ID");

            //Associated Queues for the technician
            boolean isUpdateGroups = (fromAD==null ||!fromAD)&&(isImportFromCSV==null || !isImportFromCSV)&&(isFromLDAP==null || !isFromLDAP);
            if(isUpdateGroups){
                setQueueAssociation(associatedQueues, createdID); 
            }
        }
    }

    /**
     * Applies roles without the default site roles.
     */
    public void updateUserRoleDetails(RequesterDefForm form, String userType, DataObject updtDO) throws Exception {
    	updateUserRoleDetails(form, userType, updtDO, false);
    }

    /**
     * In an asset build, non-imported users get their site mappings rebuilt, deleted first except
     * during export/import, and technicians get their assigned roles plus site-derived roles as in
     * addUserRoleDetails. Otherwise, technicians with an account get the form's roles, plus the
     * default site roles when addDefaultSiteRoles is true.
     */
    public void updateUserRoleDetails(RequesterDefForm form, String userType, DataObject updtDO,boolean addDefaultSiteRoles) throws Exception {
        logger.log(Level.INFO, "Inside the updateUserPostChanges : {0}",form);
        Boolean fromAD = form.getImportFromAD();
        Boolean isImportFromCSV = form.getImportFromCSV();
        Boolean isFromLDAP = form.getImportFromLDAP();
        String userID = form.getUserID();
        String []associatedSites = form.getAssociatedSites();
        String isAdmin = null;
        String moduleName = "";

        if (userType.equals("SDUser")) {
            moduleName = "Requesters";
        }
        if (userType.equals("SDCrew")) {
            moduleName = "Technicians";
            isAdmin = ((TechnicianDefForm)form).getIsAdmin();
        }
        boolean isAssetExplorer = ServiceDeskUtil.getInstance().isAssetBuild();
        if(isAssetExplorer){
            Long techID = (Long) updtDO.getFirstValue("AaaUser", "USER_ID");
            ArrayList siteRoles = new ArrayList();
            if((fromAD==null || !fromAD) && (isImportFromCSV==null ||!isImportFromCSV) && (isFromLDAP==null || !isFromLDAP))
                {
                 if(!form.getIsFromExporImort()){

                    // During export/import, existing mappings stay and the new ones are added
                    // beside them.
                    Criteria userSiteCriteria = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), new Long(userID), 0);
                    ResourcesUtil.getInstance().delete(userSiteCriteria);
                }
                if(associatedSites !=null) {
                    if( associatedSites.length > 0){
                        int sitesLength = associatedSites.length;
                        String[] newAssociatedSites = new String[sitesLength];
                        boolean siteRestrictionRoleAdded = false;
                        int sitesCount = 0;
                        for(int i = 0; i < sitesLength; i++){
                            String siteName = associatedSites[i];
                            if(siteName.equals("NoSite")){
                                Long noSiteRoleId = getRoleId("Resources not in any site");
                                siteRoles.add(noSiteRoleId);
                            }else {
                                Long restrictSiteRoleId = getRoleId("Restrict site access");
                                if(!siteRestrictionRoleAdded){
                                    siteRoles.add(restrictSiteRoleId);
                                    siteRestrictionRoleAdded = true;
                                }
                                newAssociatedSites[sitesCount]=siteName;
                                sitesCount++;
                            }
                        }
                         DataObject sitedObj = setSiteAssociation(newAssociatedSites, isAdmin, techID, isAssetExplorer);
                         if(sitedObj!=null ){
                         ResourcesUtil.getInstance().add(sitedObj);
                         } 
                    }
                }
            }
            if(userType.equals("SDCrew"))
            {
                String[] assignedRoles=((TechnicianDefForm)form).getAssignedRoles();
                if(assignedRoles !=null){
                    int assignedRolesCount = assignedRoles.length;
                    int siteRoleCount = siteRoles.size();
                    int totalRolesCount = assignedRolesCount + siteRoleCount;
                    Long adminRoleId = getRoleId("SDAdmin");
                    String[] totalRoles = new String[totalRolesCount];
                    for(int i = 0; i < assignedRolesCount; i++){
                        logger.log(Level.FINE, "assignedRoles {0}", assignedRoles[i]);
                        totalRoles[i] = assignedRoles[i];
                        logger.log(Level.FINE, "i {0} totalRoles {1} totalRoles[i] {2}",new Object[]{i,totalRoles,totalRoles[i]});
                        logger.log(Level.FINE, " adminRoleId = {0}", adminRoleId);
                        logger.log(Level.FINE, " Equals = {0}", adminRoleId != null && adminRoleId.toString().equals(assignedRoles[i]));
                        logger.log(Level.FINE, " siteRoleCount = {0}", siteRoleCount);
                        // As when adding, SDAdmin becomes SDSiteAdmin when any site role is
                        // present.
                        if(adminRoleId != null && adminRoleId.toString().equals(assignedRoles[i]) && siteRoleCount > 0){
                            totalRoles[i] = getRoleId("SDSiteAdmin").toString();
                        }
                    }
                    for(int i = 0; i < siteRoleCount; i++){
                        logger.log(Level.FINE, "siteRoles {0}", siteRoles.get(i));
                        totalRoles[assignedRolesCount + i] = siteRoles.get(i).toString();
                        logger.log(Level.FINE, "i {0} totalRoles {1} totalRoles[assignedRolesCount+i] {2}",new Object[]{assignedRolesCount + i,totalRoles,totalRoles[assignedRolesCount + i]});
                    }
                    Long accountID = getAccountID(techID);
                    if(accountID != null && totalRoles.length > 0){
                        associateRoles(accountID,totalRoles);
                    }
                }
            }
        }else{
            if(userType.equals("SDCrew"))
            {
                Long accountID = getAccountID(new Long(userID));

                if(accountID != null){
                    associateRoles(accountID,(TechnicianDefForm)form,addDefaultSiteRoles);
                }    
            }

        }
    }

    /**
    * Adds the technician key or updates the existing technician key
    * for the given technician login id, with the key and expiry time from the form.
    */
    public void setTechnicianKeyInfo(RequesterDefForm form, Long loginID) throws Exception {
        try {
            String techAPIKey = form.getSdpAPIKey();
            // No key on the form leaves the stored key untouched.
            if (techAPIKey != null && !techAPIKey.equals("")) {
                String apiExpiryTime = form.getApiKeyExpiry();
                DataObject techKeyDO = TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginID);

                if (techKeyDO != null && !techKeyDO.isEmpty()) {

                    Hashtable updateHash = new Hashtable();
                    // An existing key row is updated with the encrypted key, status 'active' and
                    // VALIDITY from the form, or -1 when none is sent. Otherwise
                    // addTechnicianKeyInfo receives the raw key and expiry text.
                    updateHash.put("TECHNICIANKEY", TechnicianKeyUtil.getInstance().getEncryptedTechKey(techAPIKey));
                    updateHash.put("STATUS", "active");

                    if (apiExpiryTime != null && !apiExpiryTime.equals("")) {
                        updateHash.put("VALIDITY", new Long(apiExpiryTime));
                    } else {
                        updateHash.put("VALIDITY", new Long("-1"));
                    }
                    logger.log(Level.FINE,"Key already present for technician. Updating");
                    TechnicianKeyUtil.getInstance().updateTechnicianKeyInfo(updateHash, techKeyDO);
                } else {
                    logger.log(Level.FINE,"Key not present for technician. Adding");
                    TechnicianKeyUtil.getInstance().addTechnicianKeyInfo(techAPIKey, apiExpiryTime, loginID);
                }
            }
        } catch (Exception e) {
            // Logs with the login id and rethrows.
            logger.log(Level.SEVERE,"Exception during technician add / update key in DB - Tech login id "+loginID,e.getMessage());
            throw e;
        }
    }

    /**
     * Returns the domains sorted by ServiceDeskUtil.getSortedMap; under MSP with an account, only
     * the domains mapped to that account.
     */
    public ArrayList getDomains(Long accountID) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(new Table("DomainInfo"));
        query.addSelectColumn(Column.getColumn("DomainInfo", "*"));
        if(ServiceDeskUtil.getInstance().isMSPLicense()
                && accountID != null) {
            query.addSelectColumn(Column.getColumn("DomainAccountMapping", "*"));
            Join domainAccountMapping = new Join("DomainInfo", "DomainAccountMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, 2);
            Criteria selectCriteria = new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), accountID, 0);
            query.addJoin(domainAccountMapping);
            query.setCriteria(selectCriteria);
        }
        DataObject domainsDO = DataAccessUtil.getInstance().get(query);
        Iterator iterator = domainsDO.getRows("DomainInfo");
        HashMap list = new HashMap();

        while(iterator.hasNext()) {
            Row row = (Row)iterator.next();
            String domainName = (String)row.get("DOMAINNAME");
            Long domainId = (Long)row.get("DOMAINID");
            list.put(domainId, domainName);
        }

        LinkedHashMap sortedMap = ServiceDeskUtil.getInstance().getSortedMap(list);
        return ServiceDeskUtil.getAsArrayList(sortedMap);
    }

    public Long getUserIdToUpdate(String emailAddress, String loginName, String domainName) throws Exception {
        return ((getUserIdToUpdate(emailAddress, loginName, domainName, null)));
    }

    public Long getUserIdToUpdate(String emailAddress, String loginName, String domainName, Long accountID) throws Exception {
        return ((getUserIdToUpdate(emailAddress, loginName, domainName, accountID, null)));
    }

    /**
     * As the five-argument form, for the SCP edition's users of a type (Contact, OrganizationUser): the program keeps
     * no user types of that edition, so the type narrows nothing.
     */
    public Long getUserIdToUpdate(String emailAddress, String loginName, String domainName, Long accountID, String isFrom, String userType) throws Exception {
        return getUserIdToUpdate(emailAddress, loginName, domainName, accountID, isFrom);
    }

    /**
     * Tries the login name with the given domain first. When that finds nothing and email-based
     * import is enabled, or isFrom is exactly 'csv', a non-blank email is tried next; last comes
     * the login name with a null domain. For example, a CSV row with an unknown login but a stored
     * email resolves by email.
     */
    public Long getUserIdToUpdate(String emailAddress, String loginName, String domainName, Long accountID, String isFrom) throws Exception {
        Long userId = getInstance().getUserIdForUserDomainNames(loginName, domainName, accountID);
        if (userId == null) {
            boolean isEmailIDBased = ServiceDeskUtil.getInstance().isEmailIDBasedUserImportEnabled();
            if (!isEmailIDBased) {
                    isEmailIDBased = (isFrom != null) ? "csv".equals(isFrom) : false;
            }
            if (isEmailIDBased && emailAddress != null && !"".equals(emailAddress.trim())) {
                userId=getInstance().getUserId(emailAddress, accountID);
            }
            if (userId == null) {
                userId = getInstance().getUserIdForUserDomainNames(loginName, null, accountID);
            }
        }
        return userId;
    }

    /**
     * Returns the joined rows for accounts that hold the role directly, joined through login to
     * user and sorted by name.
     */
    public DataObject getTechniciansWithRole(Long roleId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole","ROLE_ID"), roleId, 0);
        String[] joinCol1 = {"ACCOUNT_ID"};
        String[] joinCol2 = {"ACCOUNT_ID"};
        //creating the query object
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
        //making first join
        Join j1 = new Join("SDAuthorizedRole","AaaAccount",joinCol1,joinCol2,1);
        sq.addJoin(j1);

        String[] joinCol21 = {"LOGIN_ID"};
        String[] joinCol22 = {"LOGIN_ID"};
        Join j2 = new Join("AaaAccount","AaaLogin",joinCol21,joinCol22,1);
        sq.addJoin(j2);

        String[] joinCol31 = {"USER_ID"};
        String[] joinCol32 = {"USER_ID"};
        Join j3 = new Join("AaaLogin","AaaUser",joinCol31,joinCol32,1);
        sq.addJoin(j3);

        sq.addSelectColumn(Column.getColumn("SDAuthorizedRole","ROLE_ID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("SDAuthorizedRole","ACCOUNT_ID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("SDAuthorizedRole","SDROLEID"));
        sq.addSelectColumn(Column.getColumn("AaaAccount","ACCOUNT_ID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaAccount","LOGIN_ID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaLogin","USER_ID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
        sq.setCriteria(crit);
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));

        //retrieve the tech names
        DataObject techDO = DataAccessUtil.getInstance().get(sq);

        return techDO;
    }

    // Deletes the approver entries and the escalation mappings of the given users
    public static void deleteApproverDetails(List<Long> users) throws Exception {
        // Throws for an empty list. Escalation entries are deleted only for escalations referenced
        // in ServiceApproverMapping, and only for these users. With no mapping rows, it returns
        // after the approver delete.
        logger.log(Level.FINE,"in deleteApproverDetails for users " + users);
        if(users.isEmpty())throw new Exception("No Users selected to delete!!!");
        Criteria criteria = new Criteria(Column.getColumn("SRApproverDetails", "APPROVER"), users.toArray(), 8);
        logger.log(Level.FINE,"deleteApproverDetails >>> deltion criteria is "+criteria);
        ResourcesUtil.getInstance().delete(criteria);
        SelectQuery serviceApproverSelect = new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));
        serviceApproverSelect.addSelectColumn(Column.getColumn("ServiceApproverMapping", "SERVICEAPPROVERID"));
        serviceApproverSelect.addSelectColumn(Column.getColumn("ServiceApproverMapping", "ESCALATETOID"));
        DataObject escalateToIdsData = DataAccessUtil.getInstance().get(serviceApproverSelect);
        ArrayList<Long> escalateToIds = new ArrayList<Long>();
        Iterator it = escalateToIdsData.getRows("ServiceApproverMapping");
        while(it.hasNext()) {
            Row r = (Row) it.next();
            escalateToIds.add((Long)r.get("ESCALATETOID"));
        }
        if(escalateToIds.size() == 0 ){
            //No dependent Service Approvals for the users to delete
            return;
        }
        Criteria delCriteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToIds.toArray(), 8);
        delCriteria = delCriteria.and(new Criteria(Column.getColumn("EscalateToN", "USERID"), users.toArray(), 8));
        ResourcesUtil.getInstance().delete(delCriteria);
    }

    public void moveTechToRequester(Long userId) throws Exception {
        //removing the site details of the Technician
        Criteria crt = new Criteria(new Column("UserSiteMapping", "USERID"), userId, 0);
        // Site mappings are always removed. In an asset build, the user status, the active
        // sessions and, when an account exists, its role rows are removed too.
        ResourcesUtil.getInstance().delete(crt);
        if(ServiceDeskUtil.getInstance().isAssetBuild()){
            crt = new Criteria(new Column("AaaUserStatus", "USER_ID"), userId, 0);
            ResourcesUtil.getInstance().delete(crt);
            Long accId = getAccountIdForUser(userId); // this corresponds to the accountID of the user.
            this.invalidateSessions(accId);
            if (accId != null) {
                crt = new Criteria(new Column("SDAuthorizedRole", "ACCOUNT_ID"), accId, 0);
                ResourcesUtil.getInstance().delete(crt);
            }
    } 
    }

    /****************************************************************************** 
          *Returns the accountId for the user
          *@param userID 
          *@return Long account id
    ********************************************************************************/  
    public Long getAccountIdForUser(Long userID) throws Exception{
         // Delegates to RememberMeUtil.getAccountID.
         return new RememberMeUtil().getAccountID(userID);
    }

    /**
     * Maps CI ids to user ids as text through PortalUsers. The array has one slot per input but is
     * filled in the order rows come back, not the input order; slots past the matched rows stay
     * null.
     */
    public String[] getUserIDList(String[] ciIDArray) throws Exception{
		//Joining three tables here.
		SelectQuery sq = new SelectQueryImpl( new Table("CI") );
		sq.addSelectColumn( Column.getColumn("CI", "CIID") );
		sq.addSelectColumn( Column.getColumn("SDUser", "USERID") );
		sq.addSelectColumn( Column.getColumn("PortalUsers", "ID") );
		sq.addSelectColumn( Column.getColumn("PortalUsers", "CIID") );
		sq.addSelectColumn( Column.getColumn("PortalUsers", "USERID") );
		sq.addJoin( new Join( "CI","PortalUsers",new String[]{"CIID"},new String[]{"CIID"},1 ) );
		sq.addJoin( new Join( "PortalUsers","SDUser",new String[]{"USERID"},new String[]{"USERID"},1 ) );

		Criteria c = new Criteria( Column.getColumn("CI", "CIID"), ciIDArray, 8 );
		sq.setCriteria(c);
        DataObject dobj = DataAccessUtil.getInstance().get(sq);

		int intPos = 0;
        Iterator itr = dobj.getRows("SDUser");
		String[] userIdArray = new String[ciIDArray.length];
        while(itr.hasNext()) {
            Row row = (Row) itr.next();
            String name = ""+row.get("USERID");
			userIdArray[intPos] = name;
			intPos++;
        }
		return userIdArray;
	}

	/**
	 * Returns the CI ids of the given users from PortalUsers, or null when nothing matches.
	 */
	public Long[] getUserCiidArray(String[] userIds) throws Exception{

		SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
                sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
                sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
                sq.addSelectColumn( Column.getColumn("PortalUsers", "CIID") );
                sq.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
                sq.addJoin(new Join("SDUser","PortalUsers", new String[] {"USERID"},new String[] {"USERID"},1));
		Criteria userCr = new Criteria(Column.getColumn("SDUser","USERID"), userIds, 8);
		sq.setCriteria(userCr);
		DataObject userObj = DataAccessUtil.getInstance().get(sq);

		java.util.ArrayList<Long> userCiidList = new java.util.ArrayList<Long>();
		Row curRow = null;
		if(userObj == null || userObj.isEmpty() ) {
			return null;
		}
		Iterator itr = userObj.getRows("PortalUsers");
		while(itr.hasNext() ) {
			curRow = (Row)itr.next();
			userCiidList.add( (Long)curRow.get("CIID"));
		}

		return userCiidList.toArray(new Long[0]);
	}

	/**
	 * Sets one CI attribute of the user's CI and adds a manual CI history entry with old and new
	 * values; returns false on any failure. The first block only resolves the history label and
	 * conversion type: business impact is labelled 'Business Impact', and DateTime attributes get
	 * type 'Date' with old value '-'. A failure there is printed and the update still runs.
	 */
	public boolean updateRequesterAttribute(Long userId, String attributeName, Object value) {


		String attributeFieldName = null;
		String oldValue = "";
		String conversionType = "-";

		try{
			DataObject attributeDO = DataAccessUtil.getInstance().get("Attributes", new Criteria(Column.getColumn("Attributes","COLUMNNAME"), (Object)attributeName, 0) );

			if(attributeDO.containsTable("Attributes")) {
				Row r= attributeDO.getFirstRow("Attributes");
				attributeFieldName = String.valueOf(r.get("ATTRIBUTE"));
				if("ae.cmdb.base.businessImpact".equalsIgnoreCase(attributeFieldName)){
                    attributeFieldName = "Business Impact";
                }
				if("DateTime".equals(CMDBUtil.getInstance().getDataType( (Integer)r.get("DATATYPEID") ) )){
					conversionType = "Date";
					oldValue = "-";
				}
			}
		}catch(Exception ex){
			logger.log(Level.INFO, "Exception while getting the attribute name");
            ex.printStackTrace();
		}

		boolean result = false;
		try {
			logger.log(Level.FINE, "Updating - user {0} attribute {1}", new String[] {userId.toString(), attributeName});

			Long ciId = CMDBUtil.getInstance().getCIIDForUser(new Long(userId));
			CMDBUtil.getInstance().getCITypeId(ciId);

			// The table comes from the attribute name; with no table, only the history row is
			// written.
			String tableName = CMDBUtil.getInstance().getTableNameForAttributeName(attributeName);

			if ( tableName != null) {
				Criteria ciidCriteria = new Criteria(Column.getColumn(tableName, "CIID"), ciId, 0);

				DataObject oldDO = DataAccessUtil.getInstance().get(tableName,ciidCriteria);
				// The old value is read only when the attribute's label was found.
				if(oldDO.containsTable(tableName) && attributeFieldName!=null)
				{
					if(oldDO.getFirstRow(tableName).get(attributeName)!=null)
						oldValue = String.valueOf(oldDO.getFirstRow(tableName).get(attributeName));
				}
				
				UpdateQuery updQuery = new UpdateQueryImpl(tableName);

				updQuery.setCriteria(ciidCriteria);

				updQuery.setUpdateColumn(attributeName, value);

				DataAccessUtil.getInstance().update(updQuery);
                //To display values in history report convert business impact id to value
                if("Business Impact".equals(attributeFieldName)){
                       // Impact ids are turned into impact values for both history values; an
                       // empty old value stays empty.
                       HashMap impactHash =  ServiceDeskUtil.getInstance().getImpactHash();
                       if(!"".equals(oldValue)){
                            oldValue = String.valueOf(impactHash.get(new Long(oldValue)));
                        }
                        if(value != null){
                            value = String.valueOf(impactHash.get(value));
                        }
                }
			}
            // History is written under 'sdp.history.manual' at the current time. NEWVALUE holds
            // the converted value when the attribute is business impact.
            DataObject historyDO = CMDBUtil.getInstance().constructDOForCIHistory(CMDBUtil.getInstance().getCIIDForUser(userId), "sdp.history.manual", new Date().getTime());
            Object ciHistoryId = CMDBUtil.getInstance().getCIHistoryId(historyDO);

            Row ciHistory = new Row("CIHistoryDetails");

            int operation = 2;

            ciHistory.set("HISTORYID",          ciHistoryId);
            ciHistory.set("TABLENAME",                tableName);
            ciHistory.set("ATTRIBUTE",                    attributeFieldName);
            ciHistory.set("CONVERSIONTYPE",           conversionType);
            ciHistory.set("NEWVALUE",                   value);
            ciHistory.set("OLDVALUE",                   oldValue);
            ciHistory.set("PRIMARYKEY",               "-");
            ciHistory.set("OPERATION",                 Integer.valueOf(operation));
            ciHistory.set("ADDITIONALINFO",          "-");

            // Add row to DO
            historyDO.addRow(ciHistory);

            // Do DML ops
            DataAccessUtil.getInstance().add(historyDO);

			result = true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when updating user {0} attribute {1}", new String[] {userId.toString(), attributeName});
            e.printStackTrace();
			result = false;
		}

		return result;

	}

	/**
	 * Updates the user's CI from request parameters, each an array whose first element is used:
	 * name, email, phone, mobile, department, and each ATTRIBUTE_ or IMPACT parameter. FROM
	 * 'INLINE' marks a request-module edit. Errors are logged, never thrown.
	 */
	public void updateUserDetails(String userID, Map requestParameterMap) {
		try{
			logger.log(Level.FINE,"Update - user {0} attributes being updated", new String[] {userID});
			TechnicianDefForm tdf = new TechnicianDefForm();
			tdf.setUserID(userID);
			Long userCiId = CMDBUtil.getInstance().getCIIDForUser(new Long(userID));
			Long userCITypeId = CMDBUtil.getInstance().getCITypeId(userCiId);
			tdf.setCiId(userCiId.toString());
			tdf.setCiTypeId(userCITypeId.toString());
			String[] valueArr = null;
			HashMap<String, String> additionalFieldReturnMap = new HashMap<String, String>();
			String[] userName = (String[])requestParameterMap.get("REQUESTERID");
			if(userName != null && !"".equals(userName[0])){
				tdf.setFullName(userName[0]);
				tdf.setCiName(userName[0]);
				additionalFieldReturnMap.put("CI_CI_CINAME", userName[0]);
			}
			String[] email = (String[])requestParameterMap.get("EMAILID");
	    	if(email != null && !"".equals(email[0]))
	    	tdf.setEmail(email[0]);
	    	String[] contactNum = (String[])requestParameterMap.get("CONTACTNUMBER");
	    	if(contactNum != null && !"".equals(contactNum[0]))
	    	tdf.setPhone(contactNum[0]);
	    	String[] mobileNum = (String[])requestParameterMap.get("MOBILENO");
	    	if(mobileNum != null && !"".equals(mobileNum[0]))
	    	tdf.setMobile(mobileNum[0]);	    	
	    	String[] deptID = (String[])requestParameterMap.get("DEPARTMENTID");
	    	if(deptID != null && !"".equals(deptID[0]))
	    	tdf.setDeptName(deptID[0]);	    	
	    	String[] module = (String[]) requestParameterMap.get("FROM");
                if (module != null && !"".equals(module[0])) {
                	if ("INLINE".equals(module[0])) {
                		tdf.setIsFromRequest(true);
                	}
                }
			Iterator keyItr = requestParameterMap.keySet().iterator();
			while(keyItr.hasNext()){
				String parameter = (String)keyItr.next();
				valueArr = (String[])requestParameterMap.get(parameter);
				String value = "";
				if(valueArr != null){
					value = valueArr[0];
				}
                                // Parameters containing IMPACT are dropped for anyone but an
                                // organisation admin, before the attribute check below.
                                if(parameter.contains("IMPACT") && !MDHSettings.getInstance().isOrganizationAdmin()) {
                                 continue;
                                }
				if(parameter.startsWith("ATTRIBUTE_") || parameter.contains("IMPACT")){
					try{
						CMDBUtil.getInstance().setAttributeNameAndValueInMap("COLUMNNAME", parameter, value, true, additionalFieldReturnMap, null, userCITypeId);
					}catch(Exception e){
						logger.log(Level.SEVERE, "Exception when updating user {0} attribute {1} with value {2}", new String[] {userID, parameter, value});
                        e.printStackTrace();
					}
				}

			}

			tdf.setAllCIDataHash(additionalFieldReturnMap);

			CMDBUtil.getInstance().updateCIDetails(tdf);
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception during user Update - user {0}", new String[] {userID});
            e.printStackTrace();
		}
	}

	/**
	 * This method returns site IDs (Organization ID -> Site id is Org ID) as a row
	 * @param technicianID
	 * @return Object[] sites row (array of values)
	 * @throws Exception
	 **/
	public Object[] getUserSiteIDs(Long technicianID) throws Exception{
		// Cached per technician under TECH_SITE_MAPPING; an empty cached list counts as a miss and
		// is reloaded. The no-site mapping is returned as the text 'null', and other sites as Long
		// ids ordered by organisation name.
		Vector data = (Vector)CacheUtil.getFromCache("TECH_SITE_MAPPING", technicianID);
		if(data == null || data.isEmpty()){
			data = new Vector();
			List tableList = new ArrayList(1);
			tableList.add("UserSiteMapping");
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
			sq.addJoin(new Join("UserSiteMapping","SiteConfigSettings",new String[]{"SITEID"},new String[]{"SITEID"},1));
			sq.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));
			
			sq.addJoin(new Join("UserSiteMapping","SDOrganization",new String[]{"SITEID"},new String[]{"ORG_ID"},1));
			sq.addSortColumn(new SortColumn(Column.getColumn("SDOrganization","NAME"), true));
			Criteria crit = new Criteria(Column.getColumn("UserSiteMapping","USERID"), technicianID, 0);
			Criteria crittemp = new Criteria(Column.getColumn("SiteConfigSettings","SETTINGDETAIL"), "refer",1 );
                        crittemp = crittemp.and(new Criteria(Column.getColumn("SiteConfigSettings","CONFIGID"), Integer.valueOf(7), 0));
                        Criteria crittemp1 = new Criteria(Column.getColumn("SiteConfigSettings","SITEID"), null, 0);
                        crit = crit.and(crittemp.or(crittemp1));
                        sq.setCriteria(crit);
			DataObject sites = DataAccessUtil.getInstance().get(sq);
			if(sites.containsTable("UserSiteMapping")){
				Iterator it = sites.getRows("UserSiteMapping");
				while(it.hasNext()){
					Row row = (Row)it.next();
					if(row.get("SITEID")== null){
						data.add("null"); //No I18N
					}else{
					data.add(row.get("SITEID"));
					}
				}
			}
			CacheUtil.addToCache("TECH_SITE_MAPPING", technicianID, data, tableList);
		}
		return data.toArray();
	}

	/**
	 * This method is to update the reportingto to null for the users
	 * @param userid
	 * @throws Exception
	 */
        public void updateReportingto(Object[] userid) throws Exception{
	           // Clears REPORTINGTO, in one update, on every user who reports to one of the given
	           // ids.
	           logger.log(Level.FINE, "Going to delete reporting to user !!::{0}",userid.toString());
	           Criteria reportingCrit = new Criteria(Column.getColumn("SDUser", "REPORTINGTO"), userid, 8);
	           DataObject reportingToDo =DataAccessUtil.getInstance().get("SDUser",reportingCrit);
	           Iterator it = reportingToDo.getRows("SDUser");
	           Row report_row = null;
	           while(it.hasNext()){ 
	              report_row=(Row)it.next();
	              report_row.set("REPORTINGTO",(Long)null);
	              reportingToDo.updateRow(report_row);
	          }
	           ResourcesUtil.getInstance().update(reportingToDo);
	    }

	public String getRequesterNameWithVIPIcon(String reqName, Boolean isVIP) throws Exception {
	   
	   // Only technicians see the VIP class and title; for anyone else, a VIP name is rendered
	   // like any other. The name is escaped, and a null name appears as the text 'null' inside
	   // the span.
	   if (isVIP != null && isVIP && "Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
		   StringBuffer value = new StringBuffer();
		   value.append("<span class=\"vip-name-xs\" title=\"VIP user\">")
		           .append(escapeHtml(reqName))
		           .append("</span>");   
		   return value.toString();
	   }
	   
	   StringBuffer value = new StringBuffer();
	   value.append("<span>")
	           .append(escapeHtml(reqName))
	           .append("</span>");   
	   return value.toString();
	}

	/**
	 * Escapes the five characters that matter in element text and in quoted attribute values. For
	 * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String text) {
	   if (text == null) {
		   return null;
	   }
	   StringBuilder sb = new StringBuilder(text.length());
	   for (int i = 0; i < text.length(); i++) {
		   char c = text.charAt(i);
		   switch (c) {
			   case '&': sb.append("&amp;"); break;
			   case '<': sb.append("&lt;"); break;
			   case '>': sb.append("&gt;"); break;
			   case '"': sb.append("&quot;"); break;
			   case '\'': sb.append("&#39;"); break;
			   default: sb.append(c);
		   }
	   }
	   return sb.toString();
	}

	public void setVIPIconWithName(TransformerContext tableContext) throws Exception {
	    setVIPIconWithName(tableContext, null);
	    
	}

    /*
     *   User Related Util functions
     */

	public void setVIPIconWithName(TransformerContext tableContext,String propName) throws Exception{
		// Chooses the VIP flag for the column. In requester columns a VIP on-behalf user overrides
		// it; in on-behalf columns the on-behalf flag is used as is. The rendered VALUE, or
		// TRIMMED_VALUE when VALUE is empty, is then replaced by the span markup.
		Boolean isVIPUser = (Boolean)tableContext.getAssociatedPropertyValue("ISVIPUSER");
		if(propName != null){
			Boolean isOnBehalfVIPUser = (Boolean)tableContext.getAssociatedPropertyValue("ONBEHALFOFVIP");
			if(("Requester".equals(propName) || "REQUESTER_NAME".equals(propName)) && isOnBehalfVIPUser != null && isOnBehalfVIPUser){
				isVIPUser = isOnBehalfVIPUser;
			}else if("OnBehalfOf".equals(propName) || "OBOUSER_NAME".equals(propName)){
				isVIPUser = isOnBehalfVIPUser;
			}
		}
		String reqName = (String) tableContext.getRenderedAttributes().get("VALUE");
		String attrKey = "VALUE";
		if("".equals(reqName)){
			reqName = (String) tableContext.getRenderedAttributes().get("TRIMMED_VALUE");
			attrKey = "TRIMMED_VALUE";
		}
		String value = getRequesterNameWithVIPIcon(reqName,isVIPUser);
		tableContext.getRenderedAttributes().put(attrKey,value);
	}    

	/**
	 * Writes REPORTINGTO only when it differs from the stored value. Errors, including a null
	 * managerid, are logged and not thrown.
	 */
	public static void assignReportingToField(Long userid, Long managerid){
		try{
			Criteria crit = new Criteria(Column.getColumn("SDUser", "USERID"), userid, QueryConstants.EQUAL);			
			DataObject reportingToDO = DataAccessUtil.getInstance().get("SDUser", crit);
			if(!reportingToDO.isEmpty() && reportingToDO.containsTable("SDUser")){
				Row row = reportingToDO.getFirstRow("SDUser");
				if(!managerid.equals(row.get("REPORTINGTO"))) {
					row.set("REPORTINGTO", managerid);
					reportingToDO.updateRow(row);
					ResourcesUtil.getInstance().update(reportingToDO);
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO,"!!!Exception while assigning reportingTo field in the table. {0}",e.getMessage());
			e.printStackTrace();
		}		
	}	

	/**
	 * Returns the first active user, within the MDHSettings user criteria, whose ADUserProps
	 * OBJECTGUID matches; null otherwise.
	 */
	public static Long getUserIdBasedOnObjectGUID(String objectGUID) throws Exception{
		Long userid = null;
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDUser"));
		sq.addSelectColumn(Column.getColumn("ADUserProps", "*"));
		sq.addSelectColumn(Column.getColumn("SDUser", "*"));
		Join j = new Join("SDUser", "ADUserProps", new String[] { "USERID" }, new String[] { "USERID" }, 1);
		sq.addJoin(j);
		Criteria crit = new Criteria(Column.getColumn("ADUserProps", "OBJECTGUID"), objectGUID, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
		crit = crit.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
		sq.setCriteria(crit);
		DataObject getUserIDForGUID = DataAccessUtil.getInstance().get(sq);
		if (!getUserIDForGUID.isEmpty() && getUserIDForGUID.containsTable("ADUserProps")) {
			Row r1 = getUserIDForGUID.getFirstRow("ADUserProps");
			userid = (Long) r1.get("USERID");
		}
		return userid;
	}

	/**
	 * Stores the user's AD properties. Without the update flag, a row is inserted when none
	 * exists, and an existing row switches to the update path instead. The update path also runs
	 * when the flag is passed as true. Errors are logged and not thrown.
	 */
	public static void addingObjectGUIDForUser(Long userid, String objectGuid, String disN, String lookupObjectGUID, String userPrincialName, boolean userUpdatedBasedOnGUID){
		try{
			Row r1 = new Row("ADUserProps");
			r1.set("USERID",userid);
			DataObject adImportDO = DataAccessUtil.getInstance().get("ADUserProps",r1);		
			r1.set("DISTINGUISHEDNAME",disN);
			r1.set("OBJECTGUID",objectGuid);
			r1.set("LOOKUP_OGUID", lookupObjectGUID);
			r1.set("USERPRINCIPALNAME", userPrincialName);
			if(!userUpdatedBasedOnGUID){
			    if(adImportDO.containsTable("ADUserProps")){
			    	userUpdatedBasedOnGUID = true;
			    	logger.log(Level.INFO,"USER ID {0} is not updated based on objectguid and already an entry exist in aduserprops for that userid",userid);
			    }else{  
			        adImportDO.addRow(r1);
			        ResourcesUtil.getInstance().add(adImportDO);
			    }
			}
			if(userUpdatedBasedOnGUID){
				logger.log(Level.INFO,"User ID {0} is updated based on object guid",userid);
				adImportDO.updateRow(r1);
				ResourcesUtil.getInstance().update(adImportDO);
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while adding entry in ADUSERPROPS table {0}",e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Sets the user's manager from a distinguished name, but only when exactly one active user has
	 * that DN; zero or several matches return false and change nothing.
	 */
	public static boolean checkAndAssignReportingTo(String managerDisN, Long userid){
		boolean isAdded = false;
		try{
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDUser"));
			sq.addSelectColumn(Column.getColumn("ADUserProps", "*"));
			sq.addSelectColumn(Column.getColumn("SDUser", "*"));
			Join j = new Join("SDUser", "ADUserProps", new String[] { "USERID" }, new String[] { "USERID" }, 1);
			sq.addJoin(j);
			Criteria crit = new Criteria(Column.getColumn("ADUserProps", "DISTINGUISHEDNAME"), managerDisN, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
			crit = crit.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
			sq.setCriteria(crit);
			DataObject getUserIDForDisN = DataAccessUtil.getInstance().get(sq);
			if (!getUserIDForDisN.isEmpty() && getUserIDForDisN.containsTable("ADUserProps")) {
					if(getUserIDForDisN.size("ADUserProps")==1){
						Row r1 = getUserIDForDisN.getFirstRow("ADUserProps");
						Long managerUserID = (Long) r1.get("USERID");
						assignReportingToField(userid,managerUserID);
						isAdded = true;
					}else{
						isAdded = false;
					}
			}else{
				isAdded = false;
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while checkingandAssigning the manager based on DisN {0}",e.getMessage());
			e.printStackTrace();
		}
	     return isAdded;
	}

    /**
     * Method to get the cached map of role id to role name
     * @return Map
     * @throws Exception
     */
	public Map getUserRoles() throws Exception {
		// Maps role id to name in query order, cached under USER_ROLES with AaaRole and SDRoles
		// registered.
		Map roles = (Map) CacheUtil.getFromCache("USER_ROLES");
		if (roles == null) {
			roles = new LinkedHashMap();
			SelectQuery sqImpl = AdminSelectQueryUtil.getInstance().getRoleSelectQuery();
			DataObject dObject = ResourcesUtil.getInstance().get(sqImpl);
			if (dObject.containsTable("AaaRole")) {
				Iterator it = dObject.getRows("AaaRole");
				while (it.hasNext()) {
					Row roleRow = (Row) it.next();
						Long role_id = (Long) roleRow.get("ROLE_ID");
						String role_Name = (String) roleRow.get("NAME");
						roles.put(role_id, role_Name);
				}
			}
			List tableNames = new ArrayList();
			tableNames.add("AaaRole");
			tableNames.add("SDRoles");
			CacheUtil.addToCache("USER_ROLES", roles, tableNames);
		}
		logger.log(Level.FINE, "List of Roles ::{0}", roles);
		return roles;
	}

	/**
	 * Returns the secondary addresses; on error the trace is printed and an empty vector is
	 * returned.
	 */
	public Vector getRequesterSecondaryEmail(Long userID) throws Exception{
		Vector mailvector = new Vector();
		try {
			Criteria userCrit = new Criteria(Column.getColumn("RequesterEMailIDs", "USERID"), userID, QueryConstants.EQUAL);
			mailvector =  DBUtilities.getInstance().getResultVector("RequesterEMailIDs", userCrit, "EMAILID");
		 }   
		  catch (Exception e) {
			e.printStackTrace();
		}
		return mailvector;
	}

	/**
	 * Joins the addresses with newlines: ['a@x', 'b@x'] gives 'a@x\nb@x'.
	 */
	public String getSecondaryEmailofRequester(Long userID) throws Exception{
		Vector mailList = getRequesterSecondaryEmail(userID);
		StringBuilder mailIdSB = new StringBuilder();
		int mailSize = mailList.size();
		for(int j=0; j<mailSize; j++) {
			if(j != 0 && j < mailSize) {
				mailIdSB.append("\n");
			}
			mailIdSB.append(mailList.get(j));
		}
		return mailIdSB.toString();
	}

	/**
	 * True when any listed address is stored for the user; also false on error.
	 */
	public boolean checkSecondaryReqEmail(Long userID,String[] mailArray) throws Exception{
		try {
			Criteria userCrit = new Criteria(Column.getColumn("RequesterEMailIDs", "USERID"), userID, QueryConstants.EQUAL);
			Criteria mailcrit = new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), mailArray, QueryConstants.IN);
			DataObject dataObject = DataAccessUtil.getInstance().get("RequesterEMailIDs",userCrit.and(mailcrit));
			return dataObject.containsTable("RequesterEMailIDs");
		}   
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The stored addresses are deleted at once, but the new ones are only added to the DataObject
	 * and reach the database when the caller stores it.
	 */
	private void updateRequesterEmailIdsToDB(DataObject doToAddMail,String emailList,Long userId,Boolean isImportedUser) throws Exception {
			if(!isImportedUser) {
				deleteUserAlternateMailIds(userId);
			}
			addRequesterEmailIdsToDB(doToAddMail,emailList,userId);
	}

	/**
	 * Splits on commas without trimming; StringTokenizer yields no empty tokens, and the literal
	 * 'null' is skipped. For example, 'a@x,,null, b@x' adds 'a@x' and ' b@x'.
	 */
	private void addRequesterEmailIdsToDB(DataObject userDO,String emailList,Object userId) throws Exception{
		if (emailList != null) {
			StringTokenizer emails = new StringTokenizer(emailList ,",");
			Row requesterEmail = null;
			while (emails.hasMoreTokens()) {
				String listMailId = (String)emails.nextToken();
				if(!("null").equals(listMailId)) {
					requesterEmail = new Row("RequesterEMailIDs"); 
					requesterEmail.set("USERID", userId);
					requesterEmail.set("EMAILID", listMailId);
					userDO.addRow(requesterEmail);
				}
			}
		}
	}

	public void deleteUserAlternateMailIds(Long userID ) throws Exception{
		Criteria emailCrit = new Criteria(Column.getColumn("RequesterEMailIDs", "USERID"), userID, QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(emailCrit);
	}

	/**
	 * Lock for the reload in getVipUserList. It is created with new Integer, so it is a distinct
	 * object and not the shared cached Integer 1.
	 */
	private static Integer syncInt = new Integer(1);

	 /**
	  * Returns VIP user ids from SDUser, cached under VIPUSERS_LIST with SDUser registered; an
	  * empty list is passed to the cache too.
	  */
	 public ArrayList getVipUserList() throws Exception{
		 ArrayList vipUsers = (ArrayList) CacheUtil.getFromCache("VIPUSERS_LIST");
	        if (vipUsers == null) 
	        {
	            // check the cache again under the lock so only one thread loads the list
	            synchronized (syncInt) 
	            {
	                vipUsers = (ArrayList) CacheUtil.getFromCache("VIPUSERS_LIST");
	                if (vipUsers == null) {
	                	vipUsers = new ArrayList();
	                	SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SDUser"));
	                    sqi.addSelectColumn(Column.getColumn("SDUser", "USERID"));
	                    Criteria crit = new Criteria(Column.getColumn("SDUser", "ISVIPUSER"),true,QueryConstants.EQUAL);
	                    sqi.setCriteria(crit);
	                    DataObject vipUserDO = DataAccessUtil.getInstance().get(sqi);
	                    if(vipUserDO.containsTable("SDUser")){
	                    	Iterator it = vipUserDO.getRows("SDUser");
	                    	while(it.hasNext()){
	                    		Row vipUserRow = (Row) it.next();
	                    		vipUsers.add((Long) vipUserRow.get("USERID"));
	                    	}
	                    }
	                	List tableNames = new ArrayList();
						tableNames.add("SDUser");
	                	CacheUtil.addToCache("VIPUSERS_LIST", vipUsers, tableNames);
	                }
	            }
	        }
	        logger.log(Level.FINE, "List of vipUsers ::{0}", vipUsers);
		return vipUsers;
	 }

	/**
	 * 'unlimited', or an organisation admin in a multi-helpdesk setup, returns only
	 * LICENSE_VIOLATED false. Otherwise NoOfUsers must be numeric; a licence of 10 with 12
	 * technicians gives LICENSE_VIOLATED true, TECHNICIAN_ACTUAL_COUNT 10 and
	 * TECHNICIAN_LOGIN_COUNT 12.
	 */
	public JSONObject getLicenseDetailsJson() throws Exception{
		ConcurrentHashMap prop = ServiceDeskUtil.getInstance().getLicenseProperties();
		JSONObject licenceInfo = new JSONObject();
		String noOfUsers = (String)prop.get("NoOfUsers");
		licenceInfo.put("LICENSE_VIOLATED", false);
		if("unlimited".equals(noOfUsers) || ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup()) {
			return licenceInfo;
		}
		int noUsers = Integer.parseInt(noOfUsers);
		int techCount = getTechnicianCount();
		if(techCount > noUsers) {
			licenceInfo.put("LICENSE_VIOLATED", true);
		}
		licenceInfo.put("TECHNICIAN_ACTUAL_COUNT", noUsers);
		licenceInfo.put("TECHNICIAN_LOGIN_COUNT", techCount);		
		return licenceInfo;
	}  

	/**
	 * Resolves by email_id first, else by name. When nothing matches but the value equals the
	 * caller's own email or name, ignoring case, the caller's id is returned. With neither key,
	 * the result is null.
	 */
	public Long validateAndGetUserIdForAPI(JSONObject userJSON, Long currentUserId) throws Exception{
		Long userId = null;
		if (userJSON.has("email_id")){
			String userEmail = userJSON.getString("email_id");
			userId = ServiceDeskUtil.getInstance().getUserIdForMail(userEmail);
			if(userId == null){
				String currentUserEmail = ServiceDeskUtil.getInstance().getUserEMailID(currentUserId);
				if(userEmail.equalsIgnoreCase(currentUserEmail)){
					return currentUserId;
				}
			}
		}else if(userJSON.has("name")){
			String userName = userJSON.getString("name");
			userId = ServiceDeskUtil.getInstance().getUserIdForName(userName);
			if(userId == null){
				String currentUserName = ServiceDeskUtil.getInstance().getUserName(currentUserId);
				if(userName.equalsIgnoreCase(currentUserName)){
					return currentUserId;
				}
			}
		}
		return userId;
	}

	/**
	 * Resolves the technician by id, else email_id, else name. The id is accepted only when it is
	 * the current technician or among the technicians of the site that getReferedSiteID returns
	 * for config 7. A returned 0 is replaced by null before getAllTechnician.
	 */
	public Long validateAndGetTechIdForAPI(JSONObject techJSON, Long siteId, Long currentTechId) throws Exception{
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long techId = techJSON.optLong("id", -1l);
		// optLong yields -1 when id is absent or not a number.
		if(techId == -1l){
			String techEmail = techJSON.optString("email_id", null);
			if(techEmail != null){
				techId = ServiceDeskUtil.getInstance().getUserIdForMail(techEmail);
			}else{
				String techName = techJSON.optString("name", null);
				if(techName != null){
					techId = sdUtil.getUserIdForName(techName);
				}
			}
		}
		if(techId == null || techId == -1l){
			return null;
		}
		else if(techId.equals(currentTechId)){
			return currentTechId;
		}
		siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId,7);
		if(siteId != null && siteId.equals(0L)){
			siteId = null;
		}
		Hashtable technicians = sdUtil.getAllTechnician(siteId);
		if(technicians != null && technicians.containsKey(techId)){
			return techId;
		}else{
			return null;
		}
	}

	/**
	 * Same resolution and site check as validateAndGetTechIdForAPI, without the shortcut for the
	 * current technician.
	 */
	public Long validateAndGetTechIdForWorkOrderAPI(JSONObject techJSON, Long siteId) throws Exception{
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long techId = techJSON.optLong("id", -1l);
		if(techId == -1l){
			String techEmail = techJSON.optString("email_id", null);
			if(techEmail != null){
				techId = sdUtil.getUserIdForMail(techEmail);
			}else{
				String techName = techJSON.optString("name", null);
				if(techName != null){
					techId = sdUtil.getUserIdForName(techName);
				}
			}
		}
		if(techId == null || techId == -1l){
			return null;
		}
		siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId,7);
		if(siteId != null && siteId.equals(0L)){
			siteId = null;
		}
		Hashtable technicians = sdUtil.getAllTechnician(siteId);
		if(technicians != null && technicians.containsKey(techId)){
			return techId;
		}else{
			return null;
		}
	}

	/**
	 * Builds compact user JSON from the LRU cache: id, name, email (JSON null when none), VIP flag
	 * and profile picture path. An inactive portal user gives null unless selectAll is true, and
	 * the system user always qualifies. Null for a null id, or for a user with no PortalUsers rows
	 * who is not the system user.
	 */
	public JSONObject getTrimmedUserForAPI(Long userId, Boolean selectAll) throws Exception{
		if(userId != null){ 
			DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
			boolean isSystemUser = userId.equals(ServiceDeskUtil.getInstance().getSystemUser());
			if(userDO.containsTable("PortalUsers") || isSystemUser){
				if(!selectAll && !isSystemUser){
					String isActive = (String) userDO.getFirstValue("PortalUsers", "STATUS");
					if(!"ACTIVE".equals(isActive)){
						return null;
					}
				}
				String userName = (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
				String emailId = null;
				if(userDO.containsTable("AaaContactInfo")){
					emailId = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
				}
				Boolean isVIPUser = (Boolean) userDO.getFirstValue("SDUser", "ISVIPUSER");
				JSONObject userJSON = new JSONObject().put("id", userId)
													  .put("name", userName)
													  .put("email_id", (emailId == null ? JSONObject.NULL : emailId))
													  .put("is_vipuser", isVIPUser)
													  .put("profile_pic", UserAPIUtil.getInstance().getUserProfilePicPath(userId,"user"));
				return userJSON;
			}
		}
		return null;
	}

	/**
	 * Returns id and name from the full technician map; null when the id is not a technician.
	 */
	public JSONObject getTrimmedTechForAPI(Long userId) throws Exception{
		JSONObject userJSON = null;
		if((userId != null)){
			Map allTech = ServiceDeskUtil.getInstance().getAllTechnician();
			if(allTech.containsKey(userId)){
				userJSON = new JSONObject().put("id", userId)
										   .put("name", allTech.get(userId));
			}
		}
		return userJSON;
	}

	/**
	 * Returns, as text, the ids that getPortalTechnicianHelpDeskIDs reports with at least one
	 * helpdesk id. Ids are queried in batches of BATCH_VALUE from the AD config, 10000 by default.
	 */
	public ArrayList getTechList(ArrayList userids) throws Exception{
		ArrayList<Long> userIDs = new ArrayList();
		for(Object userid : userids){
			userIDs.add(Long.parseLong(userid.toString()));
		}
		int div_number = 10000;
		logger.log(Level.FINE,"USERID TO ISTECHLIST IS "+userids);
		ArrayList techList = new ArrayList();
		HashMap adconfigvalues = ADUtil.getInstance().getADConfigDetails();
        if(adconfigvalues.containsKey("BATCH_VALUE")){
            div_number = Integer.parseInt((String)adconfigvalues.get("BATCH_VALUE"));
        }
		int orig_size = 0;
		int flag = div_number;
		// large lists are looked up in batches of the configured size
		if(userIDs.size() >= div_number){
			// Batches are [orig_size, div_number). Trace with batch 4 and 10 ids: [0,4), [4,8),
			// then 8+4 is not below 10 so [8,10), and div_number equal to the size ends the loop.
			while(true){
		       ArrayList<Long> subList = new ArrayList(userIDs.subList(orig_size,div_number));
		       JSONObject techIds = UserAPIUtil.getInstance().getPortalTechnicianHelpDeskIDs(subList);
		       if(techIds != null && techIds.length()>0){
		       	   for(Long userID: subList){
		       	   	    JSONArray temp = techIds.getJSONArray(userID.toString());
		       	   	    if(temp != null && temp.length()>0){
			       	   	    techList.add(String.valueOf(userID));
			       	   	}
		       	   }
		       }
		       if(div_number == userIDs.size()){
		       	   break;
		       }
		       else if(div_number+flag < userIDs.size()){
		       	   orig_size = orig_size + flag;
		       	   div_number = div_number+flag;
		       }
		       else{
		       	   orig_size = orig_size + flag;
		       	   div_number = userIDs.size();
		       }
	   	   }
		}
		else{
			JSONObject techIds = UserAPIUtil.getInstance().getPortalTechnicianHelpDeskIDs(userIDs);
			if(techIds != null && techIds.length()>0){
				for(Long userID: userIDs){
					JSONArray temp = techIds.getJSONArray(userID.toString());
					if(temp != null && temp.length()>0){
						techList.add(String.valueOf(userID));
					}
				}				  
			}
		}
		return techList;
	}


    /**
     * Returns, as text, the ids among userid that are portal technicians. Short lists use one
     * query whose technician subquery carries the helpdesk criteria. Lists of at least
     * BATCH_VALUE, default 10000, are queried in batches through a join to PortalTechnicians.
     */
    public ArrayList isTechList(String[] userid) throws Exception {
        int div_number = 10000;
        logger.log(Level.FINE, "USERID TO ISTECHLIST IS " + userid);
        ArrayList techList = new ArrayList();
        HashMap adconfigvalues = ADUtil.getInstance().getADConfigDetails();
        if (adconfigvalues.containsKey("BATCH_VALUE"))
            div_number = Integer.parseInt((String) adconfigvalues.get("BATCH_VALUE"));
        int orig_size = 0;
        int flag = div_number;
        if (userid.length >= div_number) {
            // Query in batches of the configured size
            while (div_number <= userid.length) {
                // Same batch stepping as getTechList: with batch 4 and 10 ids the copies are
                // [0,4), [4,8) and [8,10).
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
     * Elements must be Strings; toArray into a String[] throws ArrayStoreException otherwise.
     */
    public ArrayList isTechList(ArrayList userid) throws Exception {
        return isTechList((String[]) (String[]) userid.toArray(new String[userid.size()]));
    }

    /**
     * Returns userid without its technicians, keeping the order; ['1', '2', '3'] with technician
     * '2' gives ['1', '3']. The array is sized by subtracting the technician count.
     */
    public String[] getReqOnlyArray(String[] userid) throws Exception {
        ArrayList techList = isTechList(userid);
        if (techList.isEmpty()) {
            return userid;
        } else {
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
     * Reads COUNT from the cached ADConfigTechDeleteCount rows with no criteria; errors are
     * printed and 0 is returned.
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
     * Loads the whole table when the cache is missing or empty.
     */
    public DataObject getADConfigTechDeleteCountCache() throws Exception {
        DataObject dobj = (DataObject) CacheUtil.getFromCache("ADCONFIGTECHDELETECOUNT");
        if (dobj == null || dobj.isEmpty()) {
            dobj = DataAccessUtil.getInstance().get("ADConfigTechDeleteCount", (Criteria) null);
            List tableList = new ArrayList(1);
            tableList.add("ADConfigTechDeleteCount");
            CacheUtil.addToCache("ADCONFIGTECHDELETECOUNT", dobj, tableList);
        }
        return dobj;
    }

    public void updateDeletedUserAndTechCount() throws Exception {
        updateDeletedUserCount();
        updateDeletedTechCount();
    }

    /**
     * Counts active SDUser rows whose IS_IN_AD is 'false' and stores the number as
     * DELETED_REQ_COUNT. Failures are printed, and the dataset and connection are always closed.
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
     * Counts for each helpdesk that is neither retired nor licence-expired, loading its details
     * into the thread first. Afterwards it loads back the helpdesk that was current at the start.
     */
    public void updateDeletedTechCount() throws Exception {
        DataObject dobj = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
        Long presentHelpDesk = MDHThreadLocal.getHelpdesk();
        if (!dobj.isEmpty()) {
            Iterator iter = dobj.getRows("HelpDeskDetails");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Long portalId = (Long) row.get("ID");
                if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalId)) {
                    MDHThreadLocal.loadHelpdeskDetails(portalId);
                    updateDeletedTechCountForPortal(portalId);
                }
            }
        }
        MDHThreadLocal.loadHelpdeskDetails(presentHelpDesk);
    }

    public void updateDeletedTechCountForPortal(Long portalId) throws Exception {
        try {
            // Skips user validation while counting and writing, and switches it back in finally
            // even after a failure, which is logged and not thrown.
            MDHThreadLocal.setUserSkipValidation(true);
            Long techCount = getTechCountForPortal(portalId);
            Criteria cr = new Criteria(Column.getColumn("ADConfigTechDeleteCount", "HELPDESKID"), portalId, 0);
            DataObject dob = DataAccessUtil.getInstance().get("ADConfigTechDeleteCount", cr);
            // Updates the helpdesk's row when present, else inserts one.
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
            logger.log(Level.SEVERE, "Error while updating deleted technician count");
            e.printStackTrace();
        } finally {
            MDHThreadLocal.setUserSkipValidation(false);
        }
    }

    /**
     * Counts the helpdesk's active technicians with IS_IN_AD 'false' through a custom view; 0 when
     * the view has no model.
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
            Integer count1 = (Integer) model.getValueAt(0, 0);
            totalCount = Long.parseLong(String.valueOf(count1));
        }
        return totalCount;
    }

    /**
     * 'Technician' counts through the Technician table into DELETED_TECH_COUNT, and 'User' through
     * the people table into DELETED_REQ_COUNT. Any other type is counted through people and stored
     * nowhere.
     */
    public void updateDelUsersCount(String citypeName) throws Exception {
        String tableName = "";
        if ("Technician".equals(citypeName)) {
            tableName = "Technician";
        } else {
            tableName = "people";
        }
        Long ciCount = getADDeletedUserCount(tableName);

        if ("Technician".equals(citypeName)) {

            ADUtil.getInstance().updateADConfig("DELETED_TECH_COUNT", String.valueOf(ciCount));
        } else if ("User".equals(citypeName)) {

            ADUtil.getInstance().updateADConfig("DELETED_REQ_COUNT", String.valueOf(ciCount));
        }

    }

    /**
     * citype names the table joined to PortalUsers on CIID; counts SDUser rows with IS_IN_AD
     * 'false', whatever their status.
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
     * Ends the sessions and clears the account locks of each user id, given as text. It then
     * deletes the users through SDPAPIUtil: as 'orguser' for an organisation admin or a scheduled
     * run in a multi-helpdesk setup, and as 'user' outside one. Returns the API's delete result,
     * or an empty object for an empty list.
     */
    public JSONObject deleteRequestersFromAD(ArrayList delUserID) throws Exception {
        RememberMeUtil util = new RememberMeUtil();
        SecuritySettingsUtil ssutil = new SecuritySettingsUtil();
        String[] deleteUserIdList = new String[delUserID.size()];
        String[] delUserList = new String[delUserID.size()];
        Long delUserIdArray[] = new Long[delUserID.size()];
        ArrayList<Long> accountIds = new ArrayList<Long>();

        for (int i = 0; i < delUserID.size(); i++) {
            deleteUserIdList[i] = (String) delUserID.get(i);
            delUserList[i] = String.valueOf(CMDBUtil.getInstance().getCIIDForUser(Long.valueOf(Long.parseLong(deleteUserIdList[i]))));
            delUserIdArray[i] = Long.parseLong((String) delUserID.get(i));
        }
        JSONObject status = new JSONObject();
        if (deleteUserIdList.length > 0) {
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
     * Read from the LRU user cache; null when the user has no department row.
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
     * The site is the SITEID of the cached user's department definition; null without one.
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
     * The department head comes from the cached department definition; null without one.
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
     * Manager id from the cached SDUser row; null without one.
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
     * Returns a map of USER_ID, FIRST_NAME, EMAILID and DEPTNAME from the cached user. Null for a
     * null id; missing tables give null values.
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
     * False for a null id, a missing SDUser row or any status other than ACTIVE.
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
     * Maps a PortalUsers primary key to its USERID; null input gives null.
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
     * Replaces each user's roles with assignedRoles and returns the names of users where that
     * threw, such as users that do not exist. The outcome goes to the system log as one entry. A
     * failure while reading a user's details happens before the try and ends the whole call.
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
            Long userId = Long.parseLong(userIds[i]);
            Map<String, Object> userDetails = getUserDetails(userId);
            String firstName = (String) userDetails.get("FIRST_NAME");
            try {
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
