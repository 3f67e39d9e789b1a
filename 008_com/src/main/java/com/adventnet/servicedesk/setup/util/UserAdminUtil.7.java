package com.adventnet.servicedesk.setup.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class UserAdminUtil
{
    private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

    public void setDeptAndSiteListInRequest(HttpServletRequest request) throws Exception {
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        List deptArrList = new ArrayList();

        // Technicians, and org admins in an MDH setup, see their own sites. The site-department
        // model replaces the plain department list when they have at least one site.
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
            // Requesters get their own site and the full department list.
            request.setAttribute("RequesterSite", ServiceDeskUtil.getInstance().getRequesterSite(loggedUserID));
            deptArrList = populateDepartment(true);
        }
        // The department list is set on the request only when it is non-empty. Pages must allow
        // for the attribute being absent.
        if(deptArrList.size()>0)
        {
            request.setAttribute("departmentList", deptArrList);
        }
    }

    /**
     * Associates the sites, queues and roles of the user held in the passed Data Object and returns it.
     */
    public DataObject addUserRoleDetails(RequesterDefForm form, String userType,DataObject addUserDO) throws Exception {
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
        if (userType.equals("SDCrew") || userType.equals("Technician")) {
            moduleName = "Technicians";
            // For technician types the form must be a TechnicianDefForm, or the cast throws
            // ClassCastException.
            isAdmin = ((TechnicianDefForm)form).getIsAdmin();
        }

        if (userType.equals("SDCrew") || userType.equals("Technician"))
            //User contains technician role
        {
            if(isAssetExplorer){
                String[] assignedRoles=((TechnicianDefForm)form).getAssignedRoles();
                ArrayList siteRoles = new ArrayList();
                // Site rows are written only when the object holds AaaUser rows. The user ID is
                // taken from the first row.
                if(addUserDO.containsTable("AaaUser")&&!addUserDO.isEmpty()){
                    //Associated sites for the technician
                    Long createdID = (Long) addUserDO.getFirstRow("AaaUser").get("USER_ID");
                    if(associatedSites !=null && associatedSites.length > 0){
                        int sitesLength = associatedSites.length;
                        String[] newAssociatedSites = new String[sitesLength];
                        boolean siteRestrictionRoleAdded = false;
                        int sitesCount = 0;
                        // A "NoSite" entry adds the not-in-any-site role and is left out of the
                        // site list. The restrict-site role is added once, at the first real site.
                        // Example: ["NoSite","A","B"] gives siteRoles [noSite, restrict] and
                        // newAssociatedSites ["A","B",null], with the unused slots left null.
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
                        DataObject sitedObj = setSiteAssociation(newAssociatedSites, isAdmin, createdID, isAssetExplorer);
                        if(sitedObj!=null){
                            ResourcesUtil.getInstance().add(sitedObj);
                        }
                    }
                }
                if(assignedRoles !=null ){
                    int assignedRolesCount = assignedRoles.length;
                    int siteRolesCount = siteRoles.size();
                    int totalRolesCount = assignedRolesCount + siteRolesCount;
                    Long adminRoleId = getRoleId("SDAdmin");
                    // Selected roles come first and site roles follow. Example: 3 selected roles
                    // and 2 site roles give 5 slots, with the site roles at indexes 3 and 4.
                    String[] totalRoles = new String[totalRolesCount];
                    for(int i = 0; i < assignedRolesCount; i++){
                        totalRoles[i] = assignedRoles[i];
                        // Holding any site role turns a selected SDAdmin role into SDSiteAdmin, so
                        // an admin limited to sites never keeps the full admin role. With no site
                        // roles, SDAdmin is kept as it is.
                        if( adminRoleId != null && adminRoleId.toString().equals(assignedRoles[i]) && siteRolesCount > 0) {
                            totalRoles[i] = getRoleId("SDSiteAdmin").toString();
                        }
                    }
                    for(int i = 0; i < siteRolesCount; i++){
                        totalRoles[assignedRolesCount + i] = siteRoles.get(i).toString();
                    }
                    // Roles are associated only when the user has a login account and at least one
                    // role results.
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
                    if(associatedSites==null){
                        associatedSites = new String[]{"null"};
                    }
                    // Null sites were already turned into the "null" marker above, so a technician
                    // always gets a site mapping here.
                    if(associatedSites !=null && associatedSites.length > 0){
                        try{
                            if(assignedRoles!=null && assignedRoles.length > 0){
                                for(int i = 0; i < associatedSites.length; i++){
                                    // The marker "null" means resources not in any site. The two
                                    // not-in-any-site roles are added once, and only when the user
                                    // has a login account. They are written back to the form, so
                                    // they must be set before associateRoles(accountID, form2)
                                    // reads it.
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
                        // Queues are associated only when the form lists some. A null array leaves
                        // the current queues as they are.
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

            // Only an organization admin may grant the org-admin role, and the whole add fails
            // otherwise. If no account was found earlier, the ID is taken from the AaaAccount row
            // of the passed object.
            if(form.getIsOrgAdmin() && !MDHSettings.getInstance().isOrganizationAdmin()){
                throw new Exception("You cannot add this role for the user....!");
            }else{
                if(accountID == null && addUserDO.containsTable("AaaAccount")){
                    accountID = (Long) addUserDO.getFirstRow("AaaAccount").get("ACCOUNT_ID");
                }
            }
        }

        logger.log(Level.INFO,"isPOApprover : "+isPOApprover);
        if(isPOApprover!=null && isPOApprover)
        {
            String limitType = form.getApproveLimit();
            // -1 is the approval limit used for every type but "LIMITED". Example: "LIMITED" with
            // "500" gives 500.0, and any other type gives -1.0.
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
            // The AaaUser row must be present here. getFirstRow on a missing table leaves aaaRow
            // without the user ID.
            Long user_id = ((Long)(aaaRow.get("USER_ID")));
            POUtil.addApproverDetails(user_id,limitCost,null,true,"test");            
        }
        
        return addUserDO;
    }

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

        // Users imported from AD, CSV or LDAP keep their site mappings. A null import flag counts
        // as false.
        boolean isUpdateSite=(fromAD==null || !fromAD)&&(isImportFromCSV==null || !isImportFromCSV)&&(isFromLDAP==null || !isFromLDAP);

        // A call from the API with an empty site array leaves the existing mappings untouched.
        if(updtDO.containsTable("AaaUser")&&!updtDO.isEmpty() && (!isFromApi || associatedSites.length !=0) && isUpdateSite){

            // The old site IDs must be read before the delete below, or the dropped sites could
            // not be worked out. A mapping with no SITEID is recorded as "null" so it matches the
            // form's marker.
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
            // All of the user's site mappings are deleted here. Only the sites in associatedSites
            // are written back.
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
                            // For any user other than the one logged in, sites kept on the form
                            // are removed from pre_asso_sites, so only the dropped sites reach
                            // clearTechAssociation. When users edit themselves, the list is
                            // emptied and no association is cleared.
                            if(!createdID.equals(ServiceDeskUtil.getInstance().getUserId()))
                            {
                                for(int i=0;i<associatedSites.length;i++){
                                    // No break here, unlike the add path. Each "null" entry
                                    // extends the form's roles by two more.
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
                                        // This removes the first matching entry only. A duplicated
                                        // old site ID stays listed as dropped.
                                        pre_asso_sites.remove(associatedSites[i]);
                                    }
                                }
                            }
                            else
                            {
                                pre_asso_sites.removeAllElements();
                            }
                        }catch(ServiceDeskException sde){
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
                clearTechAssociation(pre_asso_sites,techVector);
            }
        }
    }

    public void updateUserGroupDetails(RequesterDefForm form, DataObject updtDO) throws Exception {
        Boolean isImportFromCSV = form.getImportFromCSV();
        Boolean fromAD = form.getImportFromAD();
        Boolean isFromLDAP = form.getImportFromLDAP();
        String []associatedQueues = form.getAssociatedQueues();
        if(updtDO.containsTable("AaaUser")&&!updtDO.isEmpty()){
            Long createdID = (Long) updtDO.getFirstRow("AaaUser").get("USER_ID");

            //Associated Queues for the technician
            boolean isUpdateGroups = (fromAD==null ||!fromAD)&&(isImportFromCSV==null || !isImportFromCSV)&&(isFromLDAP==null || !isFromLDAP);
            // Imported users keep their queue associations.
            if(isUpdateGroups){
                setQueueAssociation(associatedQueues, createdID); 
            }
        }
    }

    public void updateUserRoleDetails(RequesterDefForm form, String userType, DataObject updtDO) throws Exception {
    	// Default site roles are not added unless the four-argument form asks for them.
    	updateUserRoleDetails(form, userType, updtDO, false);
    }
	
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
        // Only "SDCrew" is treated as a technician here. A "Technician" type gets no isAdmin and
        // no role update in this method.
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
                 // Existing mappings are deleted unless the form comes from export/import. When
                 // associatedSites is null, nothing is written back and no site roles are added.
                 if(!form.getIsFromExporImort()){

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
                         // newAssociatedSites may end in null slots for the skipped "NoSite"
                         // entries.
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
                        // SDAdmin is swapped for SDSiteAdmin only when site roles were collected
                        // above. After an AD, CSV or LDAP import, siteRoles stays empty, so
                        // SDAdmin is kept.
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
                // The account is found from the form's user ID, not from the passed object. Roles
                // are skipped when the user has no login account.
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
            // A null or empty key leaves the stored key unchanged.
            if (techAPIKey != null && !techAPIKey.equals("")) {
                String apiExpiryTime = form.getApiKeyExpiry();
                DataObject techKeyDO = TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginID);

                if (techKeyDO != null && !techKeyDO.isEmpty()) {

                    Hashtable updateHash = new Hashtable();
                    // On update the key is stored through getEncryptedTechKey and the status is
                    // reset to active.
                    updateHash.put("TECHNICIANKEY", TechnicianKeyUtil.getInstance().getEncryptedTechKey(techAPIKey));
                    updateHash.put("STATUS", "active");

                    if (apiExpiryTime != null && !apiExpiryTime.equals("")) {
                        updateHash.put("VALIDITY", new Long(apiExpiryTime));
                    } else {
                        // With no expiry given, the validity is set to -1.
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
            // The failure is logged with the login ID and rethrown, so the caller still sees it.
            logger.log(Level.SEVERE,"Exception during technician add / update key in DB - Tech login id "+loginID,e.getMessage());
            throw e;
        }
    }
}
