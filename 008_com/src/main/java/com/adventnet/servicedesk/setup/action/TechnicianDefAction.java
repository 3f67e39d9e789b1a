/*
 * Handles the administration screens for technicians in a Struts web application. The single
 * execute method picks one action from request parameters and from whichever form button value is
 * non-null, fills request attributes and the shared TechnicianDefForm, and ends in a forward, a
 * redirect or a response it writes itself. The private helpers read one user's stored rows into
 * the form and request, query roles, sites and login names, and check the technician license
 * limit. execute sets the request attributes "isrequest" and "ispermit" before calling
 * setUserAsTechnician and setTechDetailsInForm, and those calls behave differently depending on
 * them. One userUtil instance is shared by every request this action object serves.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.LocaleUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.compliance.pii.PIIUtil;
import com.calvodex.servicedesk.security.UnauthorizedAccessException;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Struts calls execute for each request, so any per-request value must stay in local variables or
 * request attributes. The only instance field holds a shared utility, and getInstance keeps one
 * cached action object.
 */
public class TechnicianDefAction extends Action
{
    private static Logger logger = Logger.getLogger(TechnicianDefAction.class.getName());
    /**
     * Set once when the action is constructed and then shared by every request this instance
     * serves. All user lookups, the department and site lists, and the form resets go through it.
     */
    UserAdminUtil userUtil = UserAdminUtil.getInstance();
    /**
     * Cache for getInstance. It stays null until the first call and is read and written only
     * inside the synchronized method.
     */
    private static TechnicianDefAction actionClassInst = null;
    /**
     * The method is synchronized, so two first calls cannot create two instances. A class
     * registered under "TECH_ACTION" is tried first, and a plain TechnicianDefAction is built only
     * when that lookup gives null.
     */
    public static synchronized TechnicianDefAction getInstance() throws Exception
    {
        if ( actionClassInst == null )
        {
            ServiceDeskUtil.getInstance();
            
            actionClassInst = (TechnicianDefAction)ServiceDeskUtil.getUtilClassInstance( "TECH_ACTION", null );
            
            if ( actionClassInst == null )
            {
                actionClassInst = new TechnicianDefAction();
            }
        }
        
        return actionClassInst;
    }
    /**
     * Returns null when it has already written the response itself (API key, duplicate login).
     * Otherwise it returns a forward. Most failures are caught, turned into a failure message on
     * the request, and processing carries on, so the page is still shown.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	logger.log(Level.INFO, "Inside TechnicianDefAction ......... ");

    // Only the update and add branches read this flag. There a request that is not POST is sent to
    // AuthError before anything is saved.
    boolean isPostMethod = false;
    if("POST".equalsIgnoreCase(request.getMethod())){
      isPostMethod = true;
    }

    request.setAttribute("tabName", "Admin");
    boolean isCMDBTab = false;
        String fromTab = null;
        if("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())){
            fromTab = "CMDB";
        }
        request.setAttribute("defaultCurrency" ,ServiceDeskUtil.getInstance().getDefaultCurrency());
    
    // The mapping must supply a TechnicianDefForm, or this cast throws ClassCastException before
    // any work is done.
    TechnicianDefForm f = (TechnicianDefForm) form;
    String module = request.getParameter("module");
    
    // Handled before any form value is read. The reply is always a small XML body, and the method
    // returns null so Struts renders no page.
    if ("generateAPIKey".equals(module)) 
    {
        try
        {
            String loginName = request.getParameter("loginName");
            String domainName = request.getParameter("domainName");
            
            String techAPIKey = TechnicianKeyUtil.getInstance().generateTechAPIKey(loginName, domainName);
            // "200" and "201" are only values inside the XML body. The HTTP status of the response
            // is left untouched in both cases.
            generateAPIAjaxResponse(techAPIKey, "200", response);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Error when generating Technician API KEY for login name ", e.getMessage());
            e.printStackTrace();
            // On failure the XML message is a localized text, not a key. The caller tells the two
            // cases apart by the STATUS value "201".
            generateAPIAjaxResponse(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.tech.sdpapi.key.keygenerateerr"), "201", response);
        }
        // A null ActionForward tells Struts that the response is complete.
        return null;
    }
    
        // Each button field is non-null only when that button was pressed. The if/else chain
        // further down uses this to choose the update, add or cancel path.
        String technicianID = f.getUserID();
    logger.log(Level.FINEST, "technicianID : {0}",  technicianID);
        String updateButton = f.getUpdateButton();
    logger.log(Level.FINEST, "updateButton : {0}", updateButton);
        String updateAndAddNew = f.getUpdateAndAddNew();
    logger.log(Level.FINEST, "updateAndAddNew : {0}", updateAndAddNew);
    String cancel = f.getCancel();
    logger.log(Level.FINEST, "cancel : {0}", cancel);
        String addButton = f.getAddButton();
    logger.log(Level.FINEST, "addButton : {0}", addButton);
        String addAndAddNew = f.getAddAndAddNew();
    logger.log(Level.FINEST, "addAndAddNew : {0}", addAndAddNew);
        String provideLogin = f.getProvideLogin();
    logger.log(Level.FINEST, "provideLogin : {0}", provideLogin);
        String isAdmin = f.getIsAdmin();
    logger.log(Level.FINEST, "isAdmin : {0}", isAdmin);
        // When an SDAdmin role exists, the roles chosen on the form are replaced by a one-element
        // array holding only its id. For example, an admin role id of 5 turns any selection into
        // {"5"}. When the role is missing or the lookup fails, the form value is kept.
        Long adminRoleId = getAdministratorRoleId();
        String[] assignedRoles = f.getAssignedRoles();
        if(adminRoleId != null)
        {            
            assignedRoles = new String[1];
        assignedRoles[0] = adminRoleId.toString();    
        }
    logger.log(Level.FINEST, "assignedRoles : {0}",  assignedRoles);
        String[] availableRoles = f.getAvailableRoles();
    logger.log(Level.FINEST, "availableRoles : {0}",  availableRoles);
        
    // Starts as the list panel. Later branches switch it to "detView" to keep the detail panel
    // open, and it is copied to the form near the end.
    String divToShow = "listView";

        // With no "id" parameter, the caller must hold ViewTechnician or an
        // UnauthorizedAccessException is thrown. The id is then looked up from "tech_Id".
        String techID = request.getParameter("id");
    if ( techID == null ) {
            if ( ! ServiceDeskUtil.getInstance().isUserContainsRole("ViewTechnician")){
                    throw new UnauthorizedAccessException("Unauthorized Access to Restricted Page : ",
                                    "url",
                                    10000);
            }
                // Only element 0 is read, so getUserIDList must return at least a one-element
                // array for the single id it is given.
                String []techArray = userUtil.getUserIDList(new String[] {request.getParameter("tech_Id")});
                techID= techArray[0];
            // A requester's id is dropped so the technician-only modes below are skipped.
            // Long.parseLong throws NumberFormatException if the resolved id is not numeric.
            if (techID != null && userUtil.isRequester(Long.parseLong(techID))) {
                    techID = null;
            }
    }
        
    String mode = request.getParameter("mode");
    String disableLogin = request.getParameter("disableLogin");
        String tomove = f.getToMove();
        
        // A duplicate login is answered with HTTP 500 and a localized message, and the method
        // returns. When no duplicate is found the method does not return here and runs on through
        // the rest of execute.
        if("CheckLogin".equals(module))
        {
            String userName = request.getParameter("userName");
            String userDomain = request.getParameter("userDomain");
      // A missing domain or the literal "None" is replaced by "-". For example, userName "jo" with
      // userDomain "None" is checked as ("jo", "-").
      userDomain = ((userDomain != null && !"None".equals(userDomain)) ? userDomain : "-");
            boolean checkLogin = checkExistingLoginName(userName, userDomain);
            if(checkLogin)
            {
                response.setContentType("text/html;charset=UTF-8"); //NO I18N
                PrintWriter pout = response.getWriter();
                if(pout != null)
                {
                    // The 500 status is how a duplicate is reported to the caller. The message
                    // body carries the reason.
                    response.setStatus(500);
                    pout.print(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.savetechnician.failure.duplicatelogin"));
                    pout.close();
                }
                return null;
            }
        }
        // Bulk associates or dissociates the listed technicians with one site. A non-null message
        // from the API util is treated as an error and written with status 500. There is no return
        // here, so execution continues into the sections below.
        if ("associate_techToSite".equals(module)) //NO I18N
        {
            String techBulkSave = request.getParameter("techBulkSave"); //NO I18N
            String[] techIdArray = userUtil.getUserIDList(request.getParameterValues("tech_Id")); //NO I18N
            String siteId = request.getParameter("Site_Id"); //NO I18N
            
            Long siteID = null;
            String message = null;
            // The literal string "null" counts as no site, so siteID stays null. Any other value
            // must parse as a long, or Long.valueOf throws.
            if(siteId != null && !"null".equals(siteId)) //NO I18N
            {
                siteID = Long.valueOf(siteId);
            }
            if("Associate".equals(techBulkSave)) //NO I18N
            {
                message = UserAPIUtil.getInstance().associateSiteToTech(techIdArray,siteID);
            }
            else if("Dissociate".equals(techBulkSave)) //NO I18N
            {
                message = UserAPIUtil.getInstance().dissociateSiteToTech(techIdArray,siteID);
            }
            if(message != null)
            {
                response.setContentType("text/html;charset=UTF-8"); //NO I18N
                PrintWriter pout = response.getWriter();
                response.setStatus(500);
                pout.print(message);
                pout.close();
            }
        }
    // A move from user to technician that was not cancelled. ModifyTechnician is required.
    // Failures in this block are logged and reported as a failure message and do not stop the
    // request.
    if((tomove != null) && (cancel == null)){
    	if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyTechnician")) {
    		return mapping.findForward("AuthError");
  		}
    	try
    	{
                // With "isrequest" null, setUserAsTechnician adds no failure message when the
                // license is full. It only returns false.
                request.setAttribute("isrequest", null);
                boolean isset = setUserAsTechnician(request);
                if(!isset)
                {
                    // When the license limit is reached, the form's user ID string is passed on
                    // and used as the LOGIN_ID of the AaaLogin row that is deleted.
                    toRemoveLoginDetail(request, technicianID);
                }
                // new Long throws when technicianID is null or not numeric. That exception lands
                // in the catch below.
                userUtil.deleteUserAlternateMailIds(new Long(technicianID));
    	}
    	catch(Exception e)
    	{
                ServiceDeskUtil.addFailureMessage(request, "Error while adding from user to technician." , true); //NO I18N
    		logger.log(Level.SEVERE, " Exception while adding from user to technician." ,e);
    	}
    }
    String move = request.getParameter("move");
    String requesterID = request.getParameter("userID");
    // Moves a requester (the "userID" parameter) to technician. "isrequest" is set to "change", so
    // a full license also shows a message. The requester's details are then loaded into the form
    // in the detail view.
    if(move != null){
    	if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyTechnician")) {
    		return mapping.findForward("AuthError");
  		}
    	try{
    		request.setAttribute("isrequest", "change");
    		boolean isset = setUserAsTechnician(request);
    		String loginPermission = "permit";
    		if(!isset)
    		{
    			loginPermission = "notPermit";
    			// setTechDetailsInForm and setUserDetailsInForm read this Boolean false and then
    			// skip loading login, account and role data.
    			request.setAttribute("ispermit", false);
    		}
    		// new Long(requesterID) throws when "userID" is missing. The catch below turns that
    		// into a failure message.
    		setTechDetailsInForm(request,new Long(requesterID),f,true);
    		request.setAttribute("tomove", "yes");
    		divToShow="detView";
    	}
    	catch(Exception e)
    	{
                ServiceDeskUtil.addFailureMessage(request, "Error while moving from user to technician." , true); //NO I18N
    		logger.log(Level.SEVERE, " Exception while moving from user to technician." ,e);
    	}
    }
    try {
            ArrayList arrList = userUtil.populateDepartment();
            // The attribute is only set for a non-empty list. A page reading "departmentList" must
            // allow for it being absent.
            if(arrList.size() > 0)
        {
            request.setAttribute("departmentList",arrList);
        }
    }
    catch (Exception e) {
            ServiceDeskUtil.addFailureMessage(request, ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.addtechnician.failure.listdepartment") ,true);  //NO I18N
        logger.log(Level.SEVERE, " Exception while trying to get the Department List." , e);
    }
    // The CI type is resolved in this order: the request parameter, then the request attribute,
    // then the CI type of techID's CI when techID is known (this replaces both earlier values),
    // and last the type of the edited "User" CI. Any failure in this block adds the
    // user-defined-field failure message and the page goes on.
    try{
            String ciTypeId = request.getParameter("ciTypeId");
       if (ciTypeId == null) {
               ciTypeId = (String) request.getAttribute("ciTypeId");
       }
            if (techID != null) {
                    Long ciId = CMDBUtil.getInstance().getCIIDForUser(new Long(techID));
                    Long ciTypeIdL = CMDBUtil.getInstance().getCITypeId(ciId);
                    ciTypeId = ciTypeIdL.toString();
            }
       // The literal string "null" is treated like a missing value here.
       if (ciTypeId == null || ciTypeId.equals("null")) {
                    Long ciTypeIdL = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User")); //NO I18N
                    ciTypeId = ciTypeIdL.toString();
            }
            if (ciTypeId != null && !ciTypeId.equals("null")) {
                    request.setAttribute("ciTypeId", ciTypeId);
                    Vector ciInfo = new Vector();
                    String empId = null;
                    Long ciId = null;
                    // Attribute values are loaded only when editing a known technician or moving a
                    // requester. Any other case gets the empty attribute definitions from the else
                    // branch.
                    if ((techID != null && mode != null && mode.equals("edit")) || (requesterID != null && move != null)) { //NO I18N
                            // requesterID is chosen over techID whenever it is present. For
                            // example, move with userID=12 and id=7 loads user 12.
                            Long ciTechId = (requesterID != null?new Long(requesterID):new Long(techID));
                            SelectQuery userSq = new SelectQueryImpl(Table.getTable("SDUser"));
                            userSq.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 2)); //NO I18N
                            userSq.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"),ciTechId,0)); //NO I18N
                            userSq.addSelectColumn(Column.getColumn("PortalUsers", "ID")); //NO I18N
                            userSq.addSelectColumn(Column.getColumn("PortalUsers", "CIID")); //NO I18N
                            userSq.addSelectColumn(Column.getColumn("SDUser", "USERID")); //NO I18N
                            userSq.addSelectColumn(Column.getColumn("SDUser", "EMPLOYEEID")); //NO I18N
                            DataObject udObj = DataAccessUtil.getInstance().get(userSq);
                            // When either table is missing from the result, ciId and empId stay
                            // null. The attribute values are then fetched with a null CI id.
                            if(udObj.containsTable("SDUser") && udObj.containsTable("PortalUsers")) { //NO I18N
                                    Row tmpRow = udObj.getFirstRow("SDUser");
                                    // Picks the PortalUsers row whose USERID matches the SDUser
                                    // row, rather than simply the first PortalUsers row.
                                    Row puRow = udObj.getRow("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), tmpRow.get("USERID"), 0)); //NO I18N
                                    ciId = (Long) puRow.get("CIID"); //NO I18N
                                    empId = (String) tmpRow.get("EMPLOYEEID"); //NO I18N
                            }
                            ciInfo = CMDBUtil.getInstance().getCITypeAttributesWithValues(new Long(ciTypeId), request, ciId);
                    }
                    else {
                            // A new empty list is passed for the third argument, so nothing
                            // earlier in this request is carried into it.
                            ArrayList ar = new ArrayList();
                            ciInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId), request, ar);
                    }
                    // Adds the name, employee id and description columns to the first attribute
                    // group. It reads index 0 of ciInfo, so ciInfo must not be empty here.
                    updateAdditionalAttributes(request,ciInfo,empId);
                    // Instance attributes are only loaded when a CI was found above.
                    if(ciId != null){
                        updateInstanceAttributes(request,ciId);
                    }
                        if (ciInfo.size() > 0) {
                                request.setAttribute("CIInfoProp", ciInfo);
                    // Keys are form element names and values are TechnicianDefForm property names.
                    // getFormNameVsTableName keeps the ones matching each group's source map ids
                    // (element 3).
                    HashMap formNameVsDBColumns = new HashMap();
                                formNameVsDBColumns.put("CI_CIName","fullName"); //NO I18N
                                formNameVsDBColumns.put("DepartmentDefinition_DEPTNAME","deptName"); //NO I18N
                                formNameVsDBColumns.put("AaaContactInfo_EMAILID","email"); //NO I18N
                                formNameVsDBColumns.put("AaaContactInfo_LANDLINE","phone"); //NO I18N
                                formNameVsDBColumns.put("AaaContactInfo_MOBILE","mobile"); //NO I18N
                formNameVsDBColumns.put("SDUser_JOBTITLE","jobTitle"); //NO I18N
                    HashMap formNameVsDBColumnsReq = new HashMap();
                    // The first group's result replaces the empty map. Each later group is merged
                    // with putAll, so a key found in two groups ends up with the later group's
                    // value.
                    for (int index = 0;index < ciInfo.size();index++) {
            Vector mainVec = (Vector)ciInfo.get(index);
            if (index == 0) {
                formNameVsDBColumnsReq = CMDBUtil.getInstance().getFormNameVsTableName(formNameVsDBColumns, (Vector)mainVec.get(3));
            }
            else {
                formNameVsDBColumnsReq.putAll(CMDBUtil.getInstance().getFormNameVsTableName(formNameVsDBColumns, (Vector)mainVec.get(3)));
                            }
                    }
                    request.setAttribute("formNameVsDBColumns", formNameVsDBColumnsReq);
                        }
            }

    }
    catch (Exception e) {
            ServiceDeskUtil.addFailureMessage(request, ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.addtechnician.failure.udf") ,true); //NO I18N
            logger.log(Level.SEVERE, "Error while fetching the Technician's User Defined fields : " , e); //NO I18N
    }

    // Roles are turned into the "roleArrayList" request attribute. A DataAccessException is mapped
    // to a message through its error code, and any other failure adds a generic message. Neither
    // one stops the page.
    try {
            Hashtable roles = new Hashtable();
            roles = getAllRoles();
            ServiceDeskUtil.getInstance().getAsArrayList(roles, request,"roleArrayList");
    }
    catch ( DataAccessException dae ) {
            Hashtable ht=new Hashtable();
            ht.put("Default_Message", ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.addtechnician.roles.failure")); //NO I18N
        ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
        logger.log(Level.SEVERE, "Exception while fetching all roles : " , dae);
    }
    catch (Exception e) {
        logger.log(Level.SEVERE, "Exception while fetching all roles : " , e);
            ServiceDeskUtil.addFailureMessage(request, ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.addtechnician.failure.roles") ,true); //NO I18N
    }

    // A failure here is only logged. The page then has no "siteList" attribute and no failure
    // message is shown.
    try
    {
            HashMap siteList = userUtil.populateSite(null);
            request.setAttribute("siteList", siteList);
    }
    catch (Exception e)
        {
       logger.log(Level.SEVERE, "Exception while fetching all sites : " , e);
    }
    
    // The "disableLogin" value is used as a LOGIN_ID and that login is removed. The request then
    // continues as an edit of the "technicianID" parameter, so the edit branch below reloads the
    // technician without the login.
    if (disableLogin!=null) {
            toRemoveLoginDetail(request, disableLogin);
            techID = request.getParameter("technicianID");
            mode="edit";
    }
    if (provideLogin!=null) {
    	// The id is exposed only when it is non-empty and not "-1". "-1" is treated here like
    	// having no technician id.
    	if((technicianID != null) && (!technicianID.equals("")) && !technicianID.equals("-1")){
    		request.setAttribute("technicianID", new Long(technicianID));
    		request.setAttribute("technicianName", f.getFullName());
    	}
    	request.setAttribute("isrequest", "change");
    	// "isrequest" is "change", so a full license adds a message. Clearing provideLogin on
    	// failure stops the form from showing login fields this license cannot allow.
    	boolean isset = setUserAsTechnician(request);
    	if(!isset)
    	{
    		f.setProvideLogin(null);
    	}
    	divToShow = "detView";
    }
    
    // Modes run only when both an id and a mode are known. A mode without an id falls through to
    // the button checks in the else-if chain.
    if ( techID != null && mode != null ) {
            // Edit mode requires ModifyTechnician. Each failure type is mapped to its own
            // localized message, and the page still opens in the detail view setting.
            if (mode.equals("edit")) {
                    if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyTechnician")) {
                           return mapping.findForward("AuthError");
                  }
                    try {
                            setTechDetailsInForm(request,new Long(techID),form, false);
                
                            request.setAttribute("technicianID", new Long(techID));
                            request.setAttribute("showWizard", "true");
                            divToShow="detView";
                
                    }
                    catch ( ServiceDeskException sde ) {
                            Hashtable ht=new Hashtable();
                            ht.put("ER_NO_DATA_EXISTS", ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.edittechnician.failure.nodata")); //NO I18N
                            ht.put("Default_Message", ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.edittechnician.failure.defaulterror")); //NO I18N
                ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while fetching the Technician details " , sde);
                    }                   
                    catch ( DataAccessException dae ) {
                            Hashtable ht=new Hashtable();
                            ht.put("Default_Message", ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.edittechnician.failure.defaulterror")); //NO I18N
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while fetching the Technician details " , dae);
                    }                   
                    catch ( Exception e ) {
                            ServiceDeskUtil.addFailureMessage(request, ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.edittechnician.failure.defaulterror") ,true); //NO I18N
                logger.log(Level.SEVERE, " Exception while trying to get the Technician details : " , e);
                    }
          
            }
            else if (mode.equals("showDetails")) {
                    if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewTechnician")) {
                            return mapping.findForward("AuthError");
                  } 
                    Hashtable viewUserForm = new Hashtable();
                    try {
                            viewUserForm=setUserDetailsInForm(request,new Long(techID),form);
                            String siteIdStr = request.getAttribute("siteID") == null ? null : request.getAttribute("siteID").toString();
                            request.setAttribute("userID", techID);
                
                    }
                    catch ( ServiceDeskException sde ) {
                            Hashtable ht=new Hashtable();
                            ht.put("ER_NO_DATA_EXISTS", "The User does not exists in the system.  Probably it could have been deleted."); //NO I18N
                            ht.put("Default_Message", "Error while fetching the Requester Details."); //NO I18N
                ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while fetching the Requester details " , sde);
                    }                   
                    catch ( DataAccessException dae ) {
                            Hashtable ht=new Hashtable();
                            ht.put("Default_Message", "Error while fetching the Requester Details"); //NO I18N
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while fetching the Requester details " , dae);
                    }                   
                    catch ( Exception e ) {
                            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.failure.fetchRequesterDetail") ,true); //NO I18N
                logger.log(Level.SEVERE, " Exception while trying to get the Requester details : " , e);
                    }         
                    // Set again outside the try so the page gets the id even when loading failed.
                    request.setAttribute("userID", techID);
                    request.setAttribute("userDetails", viewUserForm);
                    request.setAttribute("viewType", "userdetails");
                    request.setAttribute("showWizard", "true");
                    return mapping.findForward("showUserDetails"); //NO I18N
            }
            else if (mode.equals("showAssociationDetails")) {
            
                    if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewTechnician")) {
                            return mapping.findForward("AuthError");
                  } 
                    Hashtable viewUserForm = new Hashtable();
                    try {
                            viewUserForm = setUserDetailsInForm(request,new Long(techID),form);
                            String isTech = "false";
                            if(viewUserForm.get("ISTECHNICIAN")!=null){
                                    isTech= viewUserForm.get("ISTECHNICIAN").toString();
                            }                   
                        
                            request.setAttribute("userID", techID);
                    }
                    catch ( ServiceDeskException sde ) {
                            Hashtable ht=new Hashtable();
                            ht.put("ER_NO_DATA_EXISTS", "The User does not exists in the system.  Probably it could have been deleted."); //NO I18N
                            ht.put("Default_Message", "Error while fetching the Requester Details."); //NO I18N
                ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while fetching the Requester details " , sde);
                    }                   
                    catch ( DataAccessException dae ) {
                            Hashtable ht=new Hashtable();
                            ht.put("Default_Message", "Error while fetching the Requester Details"); //NO I18N
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while fetching the Requester details " , dae);
                    }                   
                    catch ( Exception e ) {
                            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.failure.fetchRequesterDetail") ,true); //NO I18N
                logger.log(Level.SEVERE, " Exception while trying to get the Requester details : " , e);
                    }         
                    request.setAttribute("userDetails", viewUserForm);
                    request.setAttribute("showWizard", "true");
                    request.setAttribute("viewType", "userAssetdetails");
                    return mapping.findForward("showAssociationDetails");
            }
            else if ( mode.equals("delete") ) {
            	if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "DeleteTechnician")) {
            		return mapping.findForward("AuthError");
          		}
                    try {
                        String complianceType = request.getParameter("complianceType");
                        String anonymousUserNameMapping = request.getParameter("anonymousMap");
                        // An absent or empty "anonymousMap" becomes null. Malformed JSON makes the
                        // JSONObject constructor throw, and the generic catch below reports it.
                        JSONObject anonymousUserNameMappingJSON = anonymousUserNameMapping!=null && !"".equals(anonymousUserNameMapping)?new JSONObject(anonymousUserNameMapping):null;
                        String []techIdArray = {techID};
                        logger.log(Level.INFO, "Invoking PII compliance decider. Please refer to piihandling log files for actions involving PII."); //No 18N
                        // The single technician id is wrapped in an array because the CI id helper
                        // works on a list of ids.
                        PIIUtil.getInstance().handleComplianceIfApplicable(complianceType,userUtil.getUserCiidArray(techIdArray),anonymousUserNameMappingJSON);
                        Long currentUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                        RememberMeUtil util = new RememberMeUtil();
	                util.removeAllActiveSessions(Long.valueOf(techID));
                        // The account id is looked up through the same RememberMeUtil and wrapped
                        // in a one-element list for the lock-details call.
                        new SecuritySettingsUtil().removeAccountLockDetails(
		                    new ArrayList<>(Arrays.asList(new Long[]{util.getAccountID(Long.valueOf(techID))})));

                        Long ciId = CMDBUtil.getInstance().getCIIDForUser(Long.valueOf(techID));
                ServiceDeskUtil.addSuccessMessage(request, ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.deletetechnician.success") ); //NO I18N
                    }
                    catch ( DataAccessException dae ) {
                        logger.log(Level.SEVERE, "Exception occurred while deleting Technicians : " , dae); //NO I18N
                            Hashtable ht=new Hashtable();
                            ht.put("ER_NO_DATA_EXISTS", ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.deletetechnician.failure.nodata")); //NO I18N
                            ht.put("ER_ROW_IS_REFERENCED", ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.deletetechnician.failure.referenced")); //NO I18N
                             ht.put("Default_Message", ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.deletetechnician.failure.defaulterror")); //NO I18N
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                }
                    catch ( Exception e ) {
                        logger.log(Level.SEVERE, "Exception occurred while deleting Technicians : " , e); //NO I18N
		    ServiceDeskUtil.addFailureMessage(request, ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.deletetechnician.failure.defaulterror"),true); //NO I18N
                }
            }
    } else if (updateButton!=null || updateAndAddNew!=null) { 
    
    if(!isPostMethod){
        return mapping.findForward("AuthError");
      }

          // The CI id comes from the "ciId" parameter, or else from the form's user id. new Long
          // throws here if the form has no user id.
          String ciIdStr = request.getParameter("ciId");
          if (ciIdStr == null) {
              ciIdStr = CMDBUtil.getInstance().getCIIDForUser(new Long(f.getUserID())).toString();
          }
          CMDBUtil.getInstance().constructDOForCIhistoryInfo(f,Long.valueOf(ciIdStr));

          if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyTechnician")) {
            return mapping.findForward("AuthError");
          }

            // Update-and-add-new keeps the detail panel open for the next entry, while plain
            // Update returns to the list.
            if ( updateAndAddNew != null ) {
                    divToShow = "detView";
            }
            else {
                    divToShow = "listView";
            }
    
            DataObject updtDO = null;
    
            try {
                    String userName = null;
                    // A blank or all-space technicianID is passed as null instead of being parsed.
                    DataObject techDO = userUtil.getUserDO(technicianID == null || "".equals(technicianID.trim()) ? null : new Long(technicianID));
                    if (techDO.containsTable("AaaUser")) {
                            request.setAttribute("technicianName", (String)techDO.getFirstValue("AaaUser", "FIRST_NAME"));
                    }
                    HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
            // Appending "" turns the CI type id into a string, so a null id would become the text
            // "null".
            String ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Technician"))+"";
                    Long userId = new Long(f.getUserID());
                    f.setCiId(CMDBUtil.getInstance().getCIIDForUser(userId).toString());
                    f.setFullName(f.getCiName());
            
                    f.setCiTypeId(ciTypeId);
                    // With CMDB off, the collected attribute values are replaced by an empty map
                    // and CI change tracking is switched off. Only the user's core fields are then
                    // updated.
                    if (!CMDBUtil.getInstance().isCMDBEnabled(request)) {
                            dataMap = new HashMap();
                            f.setUpdateCiChanges(false);
                    }
                    f.setAllCIDataHash(dataMap);
                    updtDO = CMDBUtil.getInstance().updateCIDetails(f);
            DataObject ciHisDetailsDO = f.getCiHisDetailsDO();
            // History is stored only when the returned object holds both history tables, so an
            // update with no field changes writes nothing.
            if (ciHisDetailsDO != null && !ciHisDetailsDO.isEmpty() && ciHisDetailsDO.containsTable("CIHistory") && ciHisDetailsDO.containsTable("CIHistoryDetails")) { //NO I18N
                ResourcesUtil.getInstance().add(ciHisDetailsDO);
            }
                    if ( updtDO.containsTable("AaaUser") )
                            userName = (String) updtDO.getFirstValue("AaaUser","FIRST_NAME");    
                    // getFirstRow("AaaLogin") is read without a containsTable check, so the
                    // updated object is expected to include the login row.
                    Long loginID = (Long) updtDO.getFirstRow("AaaLogin").get("LOGIN_ID"); //NO I18N                    
                    DataObject techKeyDefDO = TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginID);                    
                    // A VALIDITY of -1 means the key never expires. Any other value is taken as
                    // epoch milliseconds and shown as yyyy-MM-dd in the JVM's default time zone.
                    // For example, 0 shows as 1970-01-01 under UTC.
                    if (techKeyDefDO != null && !techKeyDefDO.isEmpty()) 
                    {
                        String formattedValidity = "";
                        request.setAttribute("keyGenerated", "yes");                        
                        Long validity = (Long) techKeyDefDO.getFirstValue("TechnicianKeyDefinition", "VALIDITY"); //NO I18N
                        if(validity == -1)
                        {
                            formattedValidity = "Never expires"; //No I18N
                        }
                        else
                        {
                                Date date = new Date(validity);
                                SimpleDateFormat dataformat = new SimpleDateFormat("yyyy-MM-dd"); //No I18N
                                formattedValidity = dataformat.format(date);
                        }
                        request.setAttribute("keyExpiresOn", formattedValidity);
                    }
                    ServiceDeskUtil.addSuccessMessage(request, ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.savetechnician.success") ); //NO I18N
            // The form is cleared only after a successful save, so on failure the entered values
            // stay for correction.
            userUtil.setFormValuesNull(f);
            f.setProvideLogin(null);
            f.setIsAdmin(null);
            
            Long loggedUID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            // When an admins edits their own record, the new name is exposed as "userName" so the
            // page can show the changed name.
            if ( technicianID.equals(loggedUID.toString()) && userName != null ) {
                    request.setAttribute("userName", userName);
            }
            // Runs only on the move-to-technician path set up at the top of the method.
            if( tomove != null && cancel == null)
            {
            	userUtil.updateDeletedUserAndTechCount();
            }

                    // After a plain Update the updated user's details page is shown.
                    // Update-and-add-new skips this and falls through to the technician page.
                    if ( updateAndAddNew == null && updtDO != null ) {
                    
                            Long id = (Long) updtDO.getFirstValue("AaaUser", "USER_ID");
                    Hashtable viewUserForm = new Hashtable();
                    try {
                                    viewUserForm = setUserDetailsInForm(request,new Long(id),form);
                            String siteIdStr = request.getAttribute("siteID") == null ? null : request.getAttribute("siteID").toString();
                                    request.setAttribute("userID", id);
                    
                            }
                    catch ( ServiceDeskException sde ) {
                            Hashtable ht=new Hashtable();
                            ht.put("ER_NO_DATA_EXISTS", "The User does not exists in the system.  Probably it could have been deleted."); //NO I18N
                            ht.put("Default_Message", "Error while fetching the Requester Details."); //NO I18N
                        ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
                        logger.log(Level.SEVERE, "Exception while fetching the Requester details " , sde);
                    }                   
                    catch ( DataAccessException dae ) {
                            Hashtable ht=new Hashtable();
                            ht.put("Default_Message", "Error while fetching the Requester Details"); //NO I18N
                        ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                        logger.log(Level.SEVERE, "Exception while fetching the Requester details " , dae);
                    }                   
                    catch ( Exception e ) {
                            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.failure.fetchRequesterDetail") ,true); //NO I18N
                        logger.log(Level.SEVERE, " Exception while trying to get the Requester details : " , e);
                    }         
                            request.setAttribute("userID", id);
                    request.setAttribute("userDetails", viewUserForm);
                            request.setAttribute("viewType", "userdetails");
                    request.setAttribute("showWizard", "true");
					request.setAttribute("tabName", "Admin");



                        // divToShow is "listView" here whenever updateAndAddNew is null. With CMDB
                        // on, the user goes to the CI page by a forward (not a redirect). For
                        // example, ciId 301 appends "?ciId=301" to the mapping path.
                        if (updtDO.containsTable("CI") && CMDBUtil.getInstance().isCMDBEnabled(request) && divToShow.equals("listView")) {
                                Row ciRow = updtDO.getFirstRow("CI");
                            Long ciId = (Long)ciRow.get("CIID");
                        ActionForward af = mapping.findForward("CI Info");
                        String path = af.getPath();
                            path = path + "?ciId="+ciId;
                         af = new ActionForward(path);
                           return af;
                        }

            
                            return mapping.findForward("showUserDetails"); //NO I18N
                    }
                
            }
            catch ( ServiceDeskException sde ) {
                  ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Technician."); //NO I18N
                            Hashtable ht=new Hashtable();
                            ht.put("ER_NO_DATA_EXISTS", ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.savetechnician.failure.nodata")); //NO I18N
                            ht.put("Default_Message", ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.savetechnician.failure.defaulterror")); //NO I18N
                ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while saving the technician details." , sde); //NO I18N
                divToShow = "detView";
                    }                   
                    catch ( DataAccessException dae ) {
                  ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Technician."); //NO I18N
                            Hashtable ht=new Hashtable();
                ht.put("ER_DUP_ENTRY", ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.savetechnician.failure.duplicatelogin")); //NO I18N
                ht.put("ER_NO_REFERENCED_ROW", ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.savetechnician.failure.noreference")); //NO I18N
                ht.put("ER_BAD_NULL_ERROR", ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.savetechnician.failure.nullvalue")); //NO I18N
                ht.put("Default_Message", ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.savetechnician.failure.defaulterror")); //NO I18N
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while saving the technician details ", dae);
                request.setAttribute("technicianID", new Long(technicianID));
                divToShow = "detView";
                    }
                  catch ( Exception e ) {
                  ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Technician."); //NO I18N
                            ServiceDeskUtil.addFailureMessage(request, ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.savetechnician.failure.defaulterror") ,true); //NO I18N
                        logger.log(Level.SEVERE, " Exception while saving the technician details : " , e);
                            request.setAttribute("technicianID", new Long(technicianID));
                    
                    divToShow="detView";
                    }
            // Resetting the button fields keeps a reused form from running this update again on
            // the next request.
            f.setUpdateButton(null);
            f.setUpdateAndAddNew(null);                                                
    }
        else if (addButton!=null || addAndAddNew!=null) {
     
        if(!isPostMethod){
                            return mapping.findForward("AuthError");
      }    

            if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateTechnician")) {
            return mapping.findForward("AuthError");
          }
                    if ( addAndAddNew != null )
                            divToShow = "detView";
                    else
                            divToShow = "listView";
            
                    Long userAcctID = null;
            DataObject addUserDO = null;
            try {
                    if (!checkExistingLoginName(f.getUserName(), f.getUserDomain()) ) {
            HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
            // With CMDB off, the CI type and name are set from the "User" CI type and the full
            // name. That is done both on the form and in the data map that handleAddCI reads.
            if(!CMDBUtil.getInstance().isCMDBEnabled(request)) {
                String ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"))+""; //NO I18N
                f.setCiName(f.getFullName());
                f.setCiTypeId(ciTypeId);
                dataMap.put("CI_CI_CITYPEID",ciTypeId); //NO I18N
                dataMap.put("CI_CI_CINAME",f.getFullName()); //NO I18N
            }
                f.setAllCIDataHash(dataMap);
                addUserDO = CMDBUtil.getInstance().handleAddCI(f);
                            // Key details are shown only when the new login already has a
                            // technician key row. The VALIDITY rules are the same as in the update
                            // branch.
                            Long loginID = (Long) addUserDO.getFirstRow("AaaLogin").get("LOGIN_ID"); //NO I18N
                            DataObject techKeyDefDO = TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginID);                            
                            if (techKeyDefDO != null && !techKeyDefDO.isEmpty())                             {
                                String formattedValidity = "";
                                request.setAttribute("keyGenerated", "yes");
                                Long validity = (Long) techKeyDefDO.getFirstValue("TechnicianKeyDefinition", "VALIDITY"); //NO I18N
                                if(validity == -1)
                                {                                    
                                        formattedValidity = "Never expires"; //No I18N
                                }
                                else
                                {
                                        Date date = new Date(validity);
                                        SimpleDateFormat dataformat = new SimpleDateFormat("yyyy-MM-dd"); //No I18N
                                        formattedValidity = dataformat.format(date);
                                }
                                request.setAttribute("keyExpiresOn", formattedValidity);
                            }
                            ServiceDeskUtil.addSuccessMessage(request, ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.addtechnician.success") ); //NO I18N
                            userUtil.setFormValuesNull(f);
                            f.setProvideLogin(null);
                            f.setIsAdmin(null);
            }
                    else{
                    	ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.savetechnician.failure.duplicatelogin") ,true); //NO I18N
            				}   
                    
                    // After a plain Add the new user's details are loaded. With CMDB on and the
                    // list view chosen, the browser is redirected to the CI page with the
                    // add-relationship form open.
                    if ( addAndAddNew == null && addUserDO != null ) {
                            Long id = (Long) addUserDO.getFirstValue("AaaUser", "USER_ID");
                    Hashtable viewUserForm = new Hashtable();
                            try {
                                    viewUserForm=setUserDetailsInForm(request,new Long(id),form);
                            String siteIdStr = request.getAttribute("siteID") == null ? null : request.getAttribute("siteID").toString();
                            request.setAttribute("userID", id);
                            
                            }
                    catch ( ServiceDeskException sde ) {
                            Hashtable ht=new Hashtable();
                            ht.put("ER_NO_DATA_EXISTS", "The User does not exists in the system.  Probably it could have been deleted."); //NO I18N
                            ht.put("Default_Message", "Error while fetching the Requester Details."); //NO I18N
                        ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
                        logger.log(Level.SEVERE, "Exception while fetching the Requester details " , sde);
                    }                   
                    catch ( DataAccessException dae ) {
                            Hashtable ht=new Hashtable();
                            ht.put("Default_Message", "Error while fetching the Requester Details"); //NO I18N
                        ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                        logger.log(Level.SEVERE, "Exception while fetching the Requester details " , dae);
                    }                   
                    catch ( Exception e ) {
                            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.failure.fetchRequesterDetail") ,true); //NO I18N
                        logger.log(Level.SEVERE, " Exception while trying to get the Requester details : " , e);
                    }         
                            request.setAttribute("userID", id);
                    request.setAttribute("userDetails", viewUserForm);
                            request.setAttribute("viewType", "userdetails");
                    request.setAttribute("showWizard", "true");
                            if (addUserDO.containsTable("CI") && CMDBUtil.getInstance().isCMDBEnabled(request) && divToShow.equals("listView")) { //NO I18N
                                Row ciRow = addUserDO.getFirstRow("CI"); //NO I18N
                            Long ciId = (Long)ciRow.get("CIID"); //NO I18N
                            ActionForward af = mapping.findForward("CI Info");
                            String path = af.getPath();
                                 // For example, ciId 301 appends
                                 // "?showAddRelationshipForm=true&ciId=301" to the mapping path.
                                 path = path + "?showAddRelationshipForm=true&ciId="+ciId; //NO I18N
                             af = new ActionForward(path);
                               // Unlike the update branch, this is a redirect, so the browser
                               // sends a new GET for the CI page.
                               af.setRedirect(true);
                               return af;
                            }

                            return mapping.findForward("showUserDetails"); //NO I18N
                    }
                
            }
            catch ( DataAccessException dae ) {
                  ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Technician."); //NO I18N
                    Hashtable ht=new Hashtable();
                    ht.put("ER_DUP_ENTRY", ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.addtechnician.failure.duplicatelogin")); //NO I18N
                ht.put("ER_NO_REFERENCED_ROW", ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.addtechnician.failure.noreference")); //NO I18N
                ht.put("ER_BAD_NULL_ERROR", ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.addtechnician.failure.nullvalue")); //NO I18N
                ht.put("Default_Message", ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.addtechnician.failure.defaulterror")); //NO I18N
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while adding the technician details " , dae);
                divToShow = "detView";
            }
                    catch ( Exception e ) {
                  ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Technician."); //NO I18N
                ServiceDeskUtil.addFailureMessage(request, ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.addtechnician.failure.defaulterror") ,true); //NO I18N
                        logger.log(Level.SEVERE, " Exception while adding the technician details : " , e);
                    divToShow="detView";
                    }
            // Clears the add buttons so the same form does not add again on the next request.
            f.setAddButton(null);         
            f.setAddAndAddNew(null);
                            
        }
        else if (cancel!=null)    {
            f.setCancel(null);         
            userUtil.setFormValuesNull(f);
            f.setProvideLogin(null);
            f.setIsAdmin(null);
    }
        // Whatever branch ran, the chosen panel is stored on the form for the page.
        f.setDivToShow(divToShow);
        
    request.setAttribute("SDAPPROVEPOID", getRoleId("SDApprovePO")); //NO I18N
    request.setAttribute("showWizard", "true");
        try {   
            // A failure loading the list view adds a message. The page is still shown.
            AdminUtil.getInstance().setCVToRequest("technician", request);
    }
    catch (Exception dae) {
            ServiceDeskUtil.addFailureMessage(request, ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.listview.failure") ,true); //NO I18N
            logger.log(Level.SEVERE, " Exception while trying to get the technicians List." , dae);
    }
    
    // Every path that reaches the technician page must pass this CreateTechnician check. The early
    // returns above do not come here.
    if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateTechnician")) {
            return mapping.findForward("AuthError");
  }
    request.setAttribute("domainList", userUtil.getDomains(null));

    // Only when isCMDBTab is true and a mode or move is present. Add, edit, showForm or move
    // (without cancel) forward to the CMDB add page for the resolved CI type, and delete goes to
    // the CMDB list view.
    if(isCMDBTab && ((!"null".equals(mode) && mode != null) || "yes".equals(move))){
            String ciTypeId = request.getParameter("ciTypeId");
      if (ciTypeId == null) {
                ciTypeId = (String) request.getAttribute("ciTypeId");
      }
            if (ciTypeId == null) {
                ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"))+"";
            }
            if (("add".equals(mode) || "edit".equals(mode) || "showForm".equals(mode) || ("yes".equals(move)))&& cancel == null) { //NO I18N
                    if (isCMDBTab) {
                        request.setAttribute("isreportingPopup", "true");
                        ActionForward af = mapping.findForward("addTechUnderCMDB");
                        String path = af.getPath();
                    // For example, ciTypeId 4 gives path +
                    // "?ciTypeId=4&task=technician&forwardTo=technician".
                    path = path + "?ciTypeId="+ciTypeId+"&task=technician&forwardTo=technician";
                        af = new ActionForward(path);
                        return af;
                    }
            }
            else if (mode.equals("delete")) {
                isCMDBTab = true;
                ActionForward af = mapping.findForward("viewCMDBListView");
                    String path = af.getPath();
                path = path + "?ciTypeId="+ciTypeId;
                af = new ActionForward(path);
                return af;

        }

    }

    // showForm always opens the detail panel. It overrides the divToShow value already set on the
    // form.
    if ("showForm".equals(mode)) {
            f.setDivToShow("detView");
    }
    request.setAttribute("isreportingPopup", "true");
        return mapping.findForward("technicianPage");
}

// To set details in the Form
private Hashtable setUserDetailsInForm(HttpServletRequest request, Long userID, ActionForm form) throws Exception
{
    // Fills the form and a Hashtable of display values for one user. It also sets request
    // attributes such as siteID, loginID, accountID and the role and site lists. Callers read the
    // returned table as "userDetails", and for an unknown user it throws ER_NO_DATA_EXISTS.
    TechnicianDefForm logForm = (TechnicianDefForm) form;
        Hashtable viewUserForm = new Hashtable();
    DataObject userDO = userUtil.getUserDO(userID);
    logger.log(Level.FINEST, "setUserDetailsInForm >>> The edit user DO is {0}", userDO);
    // The error code on the thrown exception lets callers pick their "does not exist" text through
    // handleException.
    if(userDO.isEmpty())
    {
        ServiceDeskException sde = new ServiceDeskException(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.costcenter.userexists.error"));
        sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
        throw sde;
    }
    if(userDO.containsTable("AaaUser"))
    {
        logger.log(Level.FINE, "getting data from table AAAUSER"); //NO I18N
        viewUserForm.put("USERID", userID);
        String fName = (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
                String description = (String) userDO.getFirstValue("AaaUser", "DESCRIPTION");
                logForm.setFullName(fName);
                logForm.setDescription(description);
        // Each value goes into the table only when it is non-null, because Hashtable.put throws
        // NullPointerException for a null value. The form setters take the raw values, nulls
        // included.
        if(fName != null)
                {
                    viewUserForm.put("FIRST_NAME", fName);
        }
                if(description != null)
                {
                    viewUserForm.put("DESCRIPTION", description);
        }
                // The built-in "System" user's description is replaced by a localized text in the
                // table only. The form keeps the stored description.
                if(fName != null && fName.equals("System"))
                {
                    viewUserForm.put("DESCRIPTION", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.user.system.desc"));
        }
                logForm.setUserID (((Long) userDO.getFirstValue("AaaUser", "USER_ID")).toString()) ;
            request.setAttribute("requesterName", fName);
    }
    if(userDO.containsTable("SDUser"))
    {
        logger.log(Level.FINE, "getting data from table SDUSER"); //NO I18N
        Row sdRow = userDO.getFirstRow("SDUser");
         String empID = (String) sdRow.get("EMPLOYEEID");
         String job = (String) sdRow.get("JOBTITLE");
         logForm.setEmployeeID(empID);
         logForm.setJobTitle(job);
        if(empID != null)
                {
                    viewUserForm.put("EMPLOYEEID", empID);
        }
                if(job != null)
                {
                    viewUserForm.put("JOBTITLE", job);
        }
         // A reporting manager's id is turned into a name with a second lookup on
         // AaaUser.FIRST_NAME.
         Long reportingToid=(Long)(Long)sdRow.get("REPORTINGTO");
         if (reportingToid!=null) {
                 logForm.setReportingToid(reportingToid.toString());
            request.setAttribute("reportingToid", reportingToid.toString());
            Criteria crit = new Criteria(Column.getColumn("AaaUser","USER_ID"),reportingToid, 0); //NO I18N
                 String reportingTo = (String)DBUtilities.getInstance().getResultObject("AaaUser", crit, "FIRST_NAME"); //NO I18N
                 logForm.setReportingTo(reportingTo);
        }
        // Read only when the user also has an SDUser row, since this check is nested inside that
        // block.
        if(userDO.containsTable("PortalUsers"))
                {
                    Row pRow = userDO.getFirstRow("PortalUsers");
            String costval=pRow.get("COSTPERHOUR").toString(); //NO i18N
                    logForm.setCost(costval);
                    if(costval != null)
                    {
                        viewUserForm.put("COSTPERHOUR", costval);
            }
            logger.log(Level.INFO, "value of cost is : {0}" ,costval);
     	}     
    }
        // The key is present only for users with a PortalTechnicians row. Callers such as
        // showAssociationDetails treat an absent key as not a technician.
        if(userDO.containsTable("PortalTechnicians"))
                      viewUserForm.put("ISTECHNICIAN",Boolean.TRUE);
		// The user row holds only a contact info id, so the email, landline and mobile come from a
		// separate AaaContactInfo fetch.
		if(userDO.containsTable("AaaUserContactInfo")){
	        logger.log(Level.FINE, "getting data from table AAAUSERCONTACTINFO"); //NO I18N
		 Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
		 if(contID!=null){
	                Row contRow=new Row("AaaContactInfo");
		        contRow.set("CONTACTINFO_ID", contID);
		        DataObject contactDO = DataAccessUtil.getInstance().get("AaaContactInfo", contRow);
		        logger.log(Level.FINEST, "The user contact DO is {0}", contactDO);
		        Row contactInfoRow = contactDO.getFirstRow("AaaContactInfo");
                        String emailID = (String) contactInfoRow.get("EMAILID");
                        String ph= (String) contactInfoRow.get("LANDLINE");
                        String mob= (String) contactInfoRow.get("MOBILE");
                        logForm.setEmail(emailID);
                        logForm.setPhone(ph);
                        logForm.setMobile(mob);
                        if(emailID != null)
                        {
                            viewUserForm.put("EMAILID", emailID);
            }
                        if(ph != null)
                        {
                            viewUserForm.put("LANDLINE", ph);
            }
                        if(mob != null)
                        {
                            viewUserForm.put("MOBILE", mob);
            }
                }
    }
    
    // Follows the chain department to SITEID (DepartmentDefinition), site to REGIONID
    // (SiteDefinition), then reads the site name from SDOrganization and the region name from
    // RegionDefinition. Only non-null names are put in the table.
    if(userDO.containsTable("UserDepartment"))
    {
        logger.log(Level.FINE, "getting data from table USERDEPARTMENT"); //NO I18N
        Long  deptID = (Long)  userDO.getFirstValue("UserDepartment", "DEPTID");
        logForm.setDeptName(deptID.toString());
            request.setAttribute("deptID", deptID.toString());
        Criteria crit = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),deptID, 0); //NO I18N
        String dptName = (String)DBUtilities.getInstance().getResultObject("DepartmentDefinition", crit, "DEPTNAME"); //NO I18N
        Long siteID = (Long)DBUtilities.getInstance().getResultObject("DepartmentDefinition", crit, "SITEID"); //NO I18N
            request.setAttribute("siteID", siteID);

        Criteria crit1 = new Criteria(Column.getColumn("SiteDefinition","SITEID"),siteID, 0); //NO I18N
        Long regionID = (Long)DBUtilities.getInstance().getResultObject("SiteDefinition", crit1, "REGIONID"); //NO I18N
        // The site's name is read from SDOrganization by matching ORG_ID to the site id.
        crit1 = new Criteria(Column.getColumn("SDOrganization","ORG_ID"),siteID, 0); //NO I18N
        String siteName = (String)DBUtilities.getInstance().getResultObject("SDOrganization", crit1, "NAME"); //NO I18N
        Criteria crit2 = new Criteria(Column.getColumn("RegionDefinition","REGIONID"),regionID, 0); //NO I18N
        String regionName = (String)DBUtilities.getInstance().getResultObject("RegionDefinition", crit2, "REGIONNAME"); //NO I18N
            if(dptName != null)
            {   
                viewUserForm.put("DEPTNAME", dptName);
            request.setAttribute("deptNameString", dptName);
            }
            if(siteName != null)
            {
                viewUserForm.put("SITENAME", siteName);
        }
            if(regionName != null)
            {
                viewUserForm.put("REGIONNAME", regionName);
        }
        request.setAttribute("deptExists", "true"); //NO I18N
    }
        if(userDO.containsTable("AaaLogin"))
        {
            logger.log(Level.FINE, "getting data from table AAALOGIN"); //NO I18N
            Long loginID = (Long) userDO.getFirstValue("AaaLogin","LOGIN_ID");
        logger.log(Level.FINEST, "User loginID is {0}", loginID);
            String loginName = (String)userDO.getFirstValue("AaaLogin","NAME");
        logForm.setUserName(loginName);
            String domainName = (String)userDO.getFirstValue("AaaLogin","DOMAINNAME");
            logForm.setUserDomain(domainName);
            request.setAttribute("loginID", loginID);
            request.setAttribute("domainName", domainName);
        }   
        // A user with no UserManager row gets MANAGERROLE_OWN_REQUEST as the manager role.
        Row umRow=new Row("UserManager", "USERID");
        umRow.set("USERID",userID);
    DataObject umDO = DataAccessUtil.getInstance().get("UserManager", umRow);
        if(umDO.containsTable("UserManager"))
    {
        logger.log(Level.FINE, "getting data from table USERMANAGER");
        logForm.setManagerRole((Integer)umDO.getFirstValue("UserManager", "MANAGERROLE"));
    }
        else
    {
        logForm.setManagerRole(UserAdminUtil.MANAGERROLE_OWN_REQUEST);
    }
        
        // Sets the approver flag. The next check asks the same question again and also fills the
        // approval limit.
        if(POUtil.isPOApprover(userID)){
            logForm.setCanApprovePO(true);
        }
        else{
        	logForm.setCanApprovePO(false);
        }
        
        if(POUtil.isPOApprover(userID))
    {
        logForm.setCanApprovePO(true);
        Double costLimit= POUtil.getApproverCostLimit(userID);
        // A limit of exactly -1.00 means unlimited and is exposed as "-1.0". Any other limit is
        // stored raw on the form and formatted for the APPROVELIMIT attribute.
        if(costLimit.equals(new Double(-1.00)))
            {
                logForm.setApproveLimit("UNLIMITED");
            request.setAttribute("APPROVELIMIT", "-1.0");
            }
            else
            {
                POUtil putil = new POUtil();
                logForm.setApproveLimit("LIMITED");
                logForm.setApproveLimitValue(costLimit.toString());
                String tempCostLimit;
                tempCostLimit = putil.format(costLimit,0,0);
                request.setAttribute("APPROVELIMIT", tempCostLimit.toString());
            
            }   
    }
    else
    {
        logForm.setCanApprovePO(false);
    }
    
    request.setAttribute("SDAPPROVEPOID", getRoleId("SDApprovePO")); //NO I18N
        boolean isNoSiteRoleAssociated = false;
    // Login and role data are loaded unless "ispermit" holds Boolean false. An unset attribute
    // counts as permitted.
    if( (request.getAttribute("ispermit") == null || (Boolean)request.getAttribute("ispermit") == true) && userDO.containsTable("AaaLogin")){
    	Long loginID = (Long) userDO.getFirstValue("AaaLogin","LOGIN_ID");
            String loginName= (String)userDO.getFirstValue("AaaLogin","NAME");
        logForm.setUserName(loginName);
        
            logger.log(Level.FINEST, "Technician Login ID is {0}", loginID);
        Criteria acctCrit = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, 0);//NO I18N
            DataObject acctDO = ResourcesUtil.getInstance().getForPersonality("AccountInfo", acctCrit);  //NO I18N
            Long acctID = null;
    	if(acctDO.containsTable("AaaAccount")){
                acctID = (Long) acctDO.getFirstValue("AaaAccount","ACCOUNT_ID");
           logger.log(Level.FINEST, "Acccount ID is {0}", acctID);
           Hashtable userRoles = getAssociatedRolesForUser(acctID);
                    Hashtable removeSiteRoles = new Hashtable();
                    // Filters the user's roles for display. "Resources not in any site" only sets
                    // a flag. "SDSiteAdmin" is shown under the SDAdmin id and name. "Restrict site
                    // access" is hidden, and every other role is kept. For example, {SDSiteAdmin,
                    // Restrict site access, SDReports} becomes {SDAdmin id: SDAdmin, SDReports}.
                    for(Enumeration rolesKey = userRoles.keys(); rolesKey.hasMoreElements();) {
                        Long roleKey = (Long)rolesKey.nextElement();
                        String roleName = (String)userRoles.get(roleKey);
                        if(roleName.equals("Resources not in any site")) {//NO I18N
                            isNoSiteRoleAssociated = true;
                            continue;
                        }
                        else if(roleName.equals("SDSiteAdmin")) {//NO I18N
                            removeSiteRoles.put(getRoleId("SDAdmin"),"SDAdmin"); //NO I18N
                    continue;
                        }
                        else if(!roleName.equals("Restrict site access")){//NO I18N
                            removeSiteRoles.put(roleKey,roleName);  
                        }
                    }
        ServiceDeskUtil.getInstance().getAsArrayList(removeSiteRoles, request,"userRoleArrayList");
             }
            logger.log(Level.FINEST, "Technician Acccount ID is {0}", acctID);
            request.setAttribute("loginID", loginID);
            request.setAttribute("accountID", acctID);
        
        }
    
        // The "NoSite" entry is added only when the no-site role was seen above. It uses a String
        // key, while the site entries use Long keys.
        Hashtable associatedSitesList = getUserSiteIDs(userID);
        if(isNoSiteRoleAssociated){
            associatedSitesList.put("NoSite","Not associated to any site");
        }
        ServiceDeskUtil.getInstance().getAsArrayList(associatedSitesList, request,"associatedSiteList");
    return viewUserForm;
}

private void setTechDetailsInForm(HttpServletRequest request, Long technicianID, ActionForm form, boolean changingFromRequester) throws Exception
{
    // Loads one technician into the form for the edit screen. The logic is close to
    // setUserDetailsInForm, but it also reads the SMS id and key validity, keeps the department as
    // an id, formats the cost for the locale, and returns nothing. An unknown id throws
    // ER_NO_DATA_EXISTS.
    TechnicianDefForm f = (TechnicianDefForm) form;
    String loginName = null;
    DataObject techDO = userUtil.getUserDO(technicianID);
    logger.log(Level.FINEST, "The edit technician DO is {0}", techDO);
    // The thrown error code is what the edit branch of execute maps to its "nodata" message.
    if(techDO.isEmpty())
    {
        ServiceDeskException sde = new ServiceDeskException("Technician does not exist.");
        sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
        throw sde;
    }
    if(techDO.containsTable("AaaUser"))
    {
        String fName = (String)techDO.getFirstValue("AaaUser", "FIRST_NAME");
            f.setFullName (fName);
            f.setUserID (((Long) techDO.getFirstValue("AaaUser", "USER_ID")).toString()) ;
            request.setAttribute("technicianName", fName);
            request.setAttribute("ciName", fName); //NO I18N
            request.setAttribute("ciOwnedByID", (Long) techDO.getFirstValue("AaaUser", "USER_ID")); //NO I18N
    }
    if(techDO.containsTable("SDUser"))
    {
            Row sdRow = techDO.getFirstRow("SDUser");
            f.setEmployeeID((String)sdRow.get("EMPLOYEEID"));
            f.setJobTitle((String)sdRow.get("JOBTITLE"));
            f.setSmsID((String)sdRow.get("SMSMAILID"));
         Long reportingToid=(Long)(Long)sdRow.get("REPORTINGTO");
         if (reportingToid!=null) {
                 f.setReportingToid(reportingToid.toString());
            request.setAttribute("reportingToid", reportingToid.toString());
            Criteria crit = new Criteria(Column.getColumn("AaaUser","USER_ID"),reportingToid, 0); //NO I18N
                 String reportingTo = (String)DBUtilities.getInstance().getResultObject("AaaUser", crit, "FIRST_NAME"); //NO I18N
                 f.setReportingTo(reportingTo);
        }
        // Only read when an SDUser row exists. The cost goes through LocaleUtil, so the edit form
        // shows the locale's number format.
        if(techDO.containsTable("PortalUsers"))
        {
                    Row pRow = techDO.getFirstRow("PortalUsers");
            String costval=pRow.get("COSTPERHOUR").toString(); //NO i18N
                    f.setCost(LocaleUtil.getInstance().getValueString(costval));
            logger.log(Level.INFO, "value of cost is : {0}" ,costval);
    }
    }
		if(techDO.containsTable("AaaUserContactInfo")){
		 Long contID = (Long) techDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
		 if(contID!=null){
	                Row contRow=new Row("AaaContactInfo");
		        contRow.set("CONTACTINFO_ID", contID);
		        DataObject contactDO = DataAccessUtil.getInstance().get("AaaContactInfo", contRow);
		        logger.log(Level.FINEST, "The technician contact DO is {0}", contactDO);
		        Row contactInfoRow = contactDO.getFirstRow("AaaContactInfo");
		        f.setEmail((String) contactInfoRow.get("EMAILID"));
		        f.setPhone((String) contactInfoRow.get("LANDLINE"));
		        f.setMobile((String) contactInfoRow.get("MOBILE"));
		}
    }
    
    if(techDO.containsTable("UserDepartment"))
    {
        Long  deptID = (Long)  techDO.getFirstValue("UserDepartment", "DEPTID");
            request.setAttribute("deptID", deptID);
            // Only the department id is set here. The edit page resolves the name, unlike
            // setUserDetailsInForm, which looks up the names.
            f.setDeptName(deptID.toString());
        request.setAttribute("deptExists", "true"); //NO I18N
    }
        
        if(techDO.containsTable("AaaLogin"))
        {
                // Key expiry is shown the same way as after a save. -1 means "Never expires", and
                // other values are formatted as yyyy-MM-dd dates.
                DataObject techKeyDefDO = TechnicianKeyUtil.getInstance().getTechnicianKeyInfo((Long) techDO.getFirstValue("AaaLogin", "LOGIN_ID")); //NO I18N
                if (techKeyDefDO != null && !techKeyDefDO.isEmpty()) 
                {
                        String formattedValidity = "";
                        request.setAttribute("keyGenerated", "yes"); //NO I18N
                        Long validity = (Long) techKeyDefDO.getFirstValue("TechnicianKeyDefinition", "VALIDITY"); //NO I18N
                        if(validity == -1)
                        {
                            formattedValidity = "Never expires"; //No I18N
                        }
                        else
                        {
                                Date date = new Date(validity);
                                SimpleDateFormat dataformat = new SimpleDateFormat("yyyy-MM-dd"); //No I18N
                                formattedValidity = dataformat.format(date);
                        }                        
                        request.setAttribute("keyExpiresOn", formattedValidity); //NO I18N
                }
        }
        boolean isNoSiteRoleAssociated = false;
		// Skipped when execute set "ispermit" to false because the license is full, so a requester
		// being moved gets no login fields.
		if((request.getAttribute("ispermit") == null || (Boolean)request.getAttribute("ispermit") == true) && techDO.containsTable("AaaLogin")){
		Long loginID = (Long) techDO.getFirstValue("AaaLogin","LOGIN_ID");
		loginName= (String)techDO.getFirstValue("AaaLogin","NAME");
		f.setUserName(loginName);
		
                logger.log(Level.FINEST, "Technician Login ID is {0}", loginID);
		Criteria acctCrit = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, 0);//NO I18N
                DataObject acctDO = ResourcesUtil.getInstance().getForPersonality("AccountInfo", acctCrit); //NO I18N
                String domainName = (String)techDO.getFirstValue("AaaLogin","DOMAINNAME"); //No I18N
                f.setUserDomain(domainName);
                request.setAttribute("domainName", domainName);//No I18N
                Long acctID = null;
		// Applies the same role filter as setUserDetailsInForm. The no-site role sets a flag, site
		// admin is shown as SDAdmin, and "Restrict site access" is hidden.
		if(acctDO.containsTable("AaaAccount")){
                acctID = (Long)acctDO.getFirstValue("AaaAccount","ACCOUNT_ID");
               logger.log(Level.FINEST, "Acccount ID is {0}", acctID);
               Hashtable userRoles = getAssociatedRolesForUser(acctID);
                        Hashtable removeSiteRoles = new Hashtable();
                        for(Enumeration rolesKey = userRoles.keys(); rolesKey.hasMoreElements();) {
                            Long roleKey = (Long)rolesKey.nextElement();
                            String roleName = (String)userRoles.get(roleKey);
                            if(roleName.equals("Resources not in any site")) {//NO I18N
                                isNoSiteRoleAssociated = true;
                                continue;
                        }
                            else if(roleName.equals("SDSiteAdmin")) {//NO I18N
                                removeSiteRoles.put(getRoleId("SDAdmin"),"SDAdmin"); //NO I18N
                        continue;
                            }
                            else if(!roleName.equals("Restrict site access")){//NO I18N
                                removeSiteRoles.put(roleKey,roleName);  
                            }
                        }
            ServiceDeskUtil.getInstance().getAsArrayList(removeSiteRoles, request,"userRoleArrayList");
                }
                logger.log(Level.FINEST, "Technician Acccount ID is {0}", acctID);
                request.setAttribute("loginID", loginID);
                request.setAttribute("accountID", acctID);
		
        }
        Hashtable associatedSitesList = getUserSiteIDs(technicianID);
        if(isNoSiteRoleAssociated){
            associatedSitesList.put("NoSite","Not associated to any site");
        }
        ServiceDeskUtil.getInstance().getAsArrayList(associatedSitesList, request,"associatedSiteList");
	request.setAttribute("technicianID", technicianID);
    
	if(POUtil.isPOApprover(technicianID)){

       		
       		f.setCanApprovePO(true);
			Double costLimit= POUtil.getApproverCostLimit(technicianID);
			// An unlimited approver gets APPROVELIMIT "-1" here, while setUserDetailsInForm uses
			// "-1.0". Pages reading both must accept either form. A limited approver gets the
			// formatted value on both the form and the attribute.
			if(costLimit.equals(new Double(-1.00))){
				f.setApproveLimit("UNLIMITED");
				request.setAttribute("APPROVELIMIT", "-1");
			}else{
				POUtil putil = new POUtil();
				f.setApproveLimit("LIMITED");
				String tempCostLimit;
				tempCostLimit = putil.format(costLimit,0,0);
				f.setApproveLimitValue(tempCostLimit);
				request.setAttribute("APPROVELIMIT", tempCostLimit.toString());
			}
			
		}else{
	    	f.setCanApprovePO(false);
		}
	
		request.setAttribute("SDAPPROVEPOID", getRoleId("SDApprovePO"));

}

/**
 * Returns the selectable roles keyed by ROLE_ID with their names. The roles come from SDRoles
 * joined to AaaRole and AaaRoleToCategory, limited to this service's roles whose joined category
 * ROLE_ID is null. The name conditions depend on the build type and on whether the change module
 * is enabled.
 */
private Hashtable getAllRoles() throws Exception
{
    logger.entering("AssociateRoleAction", "getAllRoles");
    Hashtable roles = new Hashtable();

    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDRoles"));
    String[] baseTableColumns1 = {"ROLE_ID"};
    String[] referencedTableColumns1 = {"ROLE_ID"};
    // Both column arrays hold only ROLE_ID, so passing baseTableColumns1 twice gives the same join
    // as passing the referenced array.
    Join join = new Join("SDRoles", "AaaRole", baseTableColumns1, baseTableColumns1, 1); //NO I18N
    sql.addJoin(join);
    Join join1 = new Join("AaaRole", "AaaRoleToCategory", baseTableColumns1, referencedTableColumns1, 1); //NO I18N
    sql.addJoin(join1);
    Long serviceID = ServiceDeskUtil.getInstance().getAaaServiceID();
    Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), serviceID,0); //NO I18N
    Criteria criteria = null;
    criteria = new Criteria(Column.getColumn("AaaRoleToCategory", "ROLE_ID"), null, 0);//NO I18N
    criteria = criteria.and(serviceIDCrit);
        // Name conditions for asset builds only. The operators are passed on to the query library
        // as they stand.
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", 1));          //NO I18N
            criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDApprovePO", 3));//NO I18N
            criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "Restrict site access", 3));//NO I18N
            criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "Resources not in any site", 3));//NO I18N
            criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDSiteAdmin", 1));//NO I18N
        }
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){				// no i18ns
        	Criteria itilCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDChangeManager", 1);//NO I18N
	    	criteria = criteria.and(itilCrit);
    }
        Criteria sdroleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDApprovePO", 1);//NO I18N
    criteria =criteria.and(sdroleCrit);
    sql.setCriteria(criteria);
    sql.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID")); //NO I18N
    sql.addSelectColumn(Column.getColumn("AaaRole", "NAME")); //NO I18N
    DataObject userRoles = DataAccessUtil.getInstance().get(sql);
    
    // An empty result still returns an empty Hashtable, so callers never get null.
    if(userRoles.containsTable("AaaRole"))
    {
        Row tempRow=null;
        for(Iterator it=userRoles.getRows("AaaRole"); it.hasNext();)
        {
            tempRow=(Row)it.next();
            roles.put((Long) tempRow.get("ROLE_ID"), (String) tempRow.get("NAME"));
        }
    }
    logger.exiting("AssociateRoleAction", "getAllRoles", roles);
    return roles;
}

/**
 * Returns the roles granted to one account, keyed by ROLE_ID with their names. It uses the same
 * service, category and SDApprovePO name conditions as getAllRoles, plus
 * SDAuthorizedRole.ACCOUNT_ID equal to acctID.
 */
private Hashtable getAssociatedRolesForUser(Long acctID) throws Exception
{
    logger.entering("AssociateRoleAction", "getAssociatedRolesForUser", acctID);
    Hashtable roles = new Hashtable();
    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDRoles"));
    Join sdrole = new Join("SDRoles","AaaRole",new String[]{"ROLE_ID"},new String[]{"ROLE_ID"},1); //NO I18N
    sq.addJoin(sdrole);
    Join join = new Join("AaaRole", "SDAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1);//NO I18N
    sq.addJoin(join);
    String[] baseTableColumns1 = {"ROLE_ID"};
    String[] referencedTableColumns1 = {"ROLE_ID"};
    Join join1 = new Join("AaaRole", "AaaRoleToCategory", baseTableColumns1, referencedTableColumns1, 1); //NO I18N
    sq.addJoin(join1);
    Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), acctID, 0);//NO I18N
    Long serviceID = ServiceDeskUtil.getInstance().getAaaServiceID();
    Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), serviceID,0); //NO I18N
    crit = crit.and(serviceIDCrit);
    Criteria criteria = null;
    criteria = new Criteria(Column.getColumn("AaaRoleToCategory", "ROLE_ID"), null, 0);//NO I18N
    crit = crit.and(criteria);
    criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDApprovePO", 1);//NO I18N
    crit =crit.and(criteria);
    sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID")); //NO I18N
            sq.addSelectColumn(Column.getColumn("AaaRole", "NAME")); //NO I18N
    DataObject userRoles = DataAccessUtil.getInstance().get(sq);
    
    logger.log(Level.FINEST, "SelectQuery return object is {0}", userRoles);
    // There is no containsTable check before getRows, unlike getAllRoles.
    for(Iterator it=userRoles.getRows("AaaRole"); it.hasNext();)
    {
        Row row=(Row)it.next();
        roles.put(row.get("ROLE_ID"), row.get("NAME"));
    }
    logger.exiting("AssociateRoleAction", "getAssociatedRolesForUser", roles);
    return roles;
}

/**
 * Returns false only when the license gives a numeric user count and the current technician count
 * has reached it. Failure messages are added only when the "isrequest" attribute is non-null. For
 * example, NoOfUsers "5" with 5 technicians returns false, and with 4 returns true.
 */
public boolean setUserAsTechnician(HttpServletRequest request)
{
		ConcurrentHashMap licenseProps = null;
		String isRequest = (String)request.getAttribute("isrequest");
		try {
            licenseProps = ServiceDeskUtil.getInstance().getLicenseProperties();
                    
		} catch (Exception e) {
			if(isRequest != null)
			{
    	        ServiceDeskUtil.addFailureMessage(request, ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.addtechnician.failure.checklicense") ,true); //NO I18N
			}
		    logger.log(Level.SEVERE, "Exception while getting the license : ", e); //NO I18N
    }

    // "unlimited" in any letter case skips the count. Any other value must be a number, or
    // Integer.parseInt throws NumberFormatException.
    String allowedTechs = (String) licenseProps.get("NoOfUsers"); //NO I18N
    if (!allowedTechs.equalsIgnoreCase("unlimited")) //NO I18N
    {
        int allowedTechCount = Integer.parseInt(allowedTechs);
        int techCount = 0;
        try {
            techCount = userUtil.getTechnicianCount();
        }catch (Exception e) {
        	if(isRequest != null)
                    {
                        ServiceDeskUtil.addFailureMessage(request, ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.addtechnician.failure.checklicense") ,true); //NO I18N
		}
                    logger.log(Level.SEVERE, "Exception while getting the technician count : ", e); //NO I18N
        }

        if (allowedTechCount <= techCount)
        {
		   	if(isRequest != null)
			{
				// The message is formatted with the allowed count as argument {0}. The false flag
				// passed here differs from the other failure messages in this method, which pass
				// true.
				ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.addtechnician.license.failure"),new Integer(allowedTechCount)) , false );
			} 
           return false;
        }
	}
	return true;
}
    /**
     * Deletes the AaaLogin row whose LOGIN_ID is the given string parsed as a long. The outcome is
     * reported as a request message and is not thrown. A non-numeric string throws
     * NumberFormatException, since the parse happens before the try.
     */
    public void toRemoveLoginDetail(HttpServletRequest request, String disableLogin) throws Exception
    {
        Row loginRow=new Row("AaaLogin");
        loginRow.set("LOGIN_ID", new Long(disableLogin));
        try
        {
                ResourcesUtil.getInstance().delete(loginRow);
                ServiceDeskUtil.addSuccessMessage(request, ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.deletelogin.success") ); //NO I18N
        }
        catch ( DataAccessException dae ) {
                Hashtable ht=new Hashtable();
                // ER_ROW_IS_REFERENCED gets its own text, for a login that other rows still point
                // to.
                ht.put("ER_ROW_IS_REFERENCED", ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.addtechnician.deletelogin.failure.referenced")); //NO I18N
                ht.put("Default_Message", ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.addtechnician.deletelogin.failure.defaulterror")); //NO I18N
		ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
		logger.log(Level.SEVERE, "Exception while deleting the Technician Login details ", dae);
        }           
        catch ( Exception e ) {
            logger.log(Level.SEVERE, "Exception while deleting the Technician's Login details ", e); //NO I18N
            ServiceDeskUtil.addFailureMessage(request, ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.technician.addtechnician.deletelogin.failure.defaulterror") ,true); //NO I18N
    }
    }
    
    /**
     * Returns the SDAdmin role id, or null when no such role exists or the lookup fails. execute
     * uses that null to keep the roles chosen on the form.
     */
    private Long getAdministratorRoleId() 
    {
        
        Long aaaRoleId = null;
        try 
        {
            Criteria criteria = new Criteria(Column.getColumn("AaaRole","NAME"),"SDAdmin",0); //NO I18N
            DataObject aaaRoleDO = DataAccessUtil.getInstance().get("AaaRole",criteria); //NO I18N
            if(aaaRoleDO.containsTable("AaaRole"))
            {
                Row aaaRoleRow = aaaRoleDO.getFirstRow("AaaRole");
                aaaRoleId = (Long) aaaRoleRow.get("ROLE_ID");//NO I18N
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return aaaRoleId;
    }
	
/**
 * Gets the role ID for the given role name.
 */
private Long getRoleId(String roleName) throws Exception
{
    // Returns whatever single ROLE_ID value DBUtilities gives for that exact name.
    Criteria roleCrit = new Criteria(Column.getColumn("AaaRole","NAME"),roleName,0);  //NO I18N
    Long roleID = (Long)DBUtilities.getInstance().getResultObject("AaaRole",roleCrit,"ROLE_ID");  //NO I18N
    return roleID;
}    

	/**
	 * Maps each site the user is mapped to from site id to site name. A mapping with no site
	 * becomes key -1 with a fixed text. For example, rows with SITEID 3 and null give {3: name of
	 * site 3, -1: "Not Associated to any site"}.
	 */
	public Hashtable getUserSiteIDs(Long technicianID) throws Exception 
	{
		Hashtable siteHash = new Hashtable();
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping")); //NO I18N
        	Criteria critUser = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), technicianID, 0); //NO I18N
                    // For builds that are not asset builds, rows are also filtered on
                    // SiteConfigSettings. A row is kept when it meets both the "refer"
                    // SETTINGDETAIL condition and CONFIGID equal to 7, or when its joined SITEID
                    // is null.
                    if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                        sq.addJoin(new Join("UserSiteMapping", "SiteConfigSettings", new String[] { "SITEID" },
                                                      new String[] { "SITEID" }, 1)); //NO I18N
                        Criteria critrefer = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 1);     //NO I18N
                        critrefer = critrefer.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), 7, 0));     //NO I18N
                        Criteria critDefault = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), null, 0);     //NO I18N
                        critUser = critUser.and(critrefer.or(critDefault));     //NO I18N
                    }
                    sq.setCriteria(critUser);
                    sq.addSelectColumn(Column.getColumn("UserSiteMapping", "*")); //NO I18N
                    DataObject sites = DataAccessUtil.getInstance().get(sq);
                    if (sites.containsTable("UserSiteMapping")) { //NO I18N
                            for (Iterator it=sites.getRows("UserSiteMapping"); it.hasNext(); ) {//NO I18N
                Row row = (Row) it.next();
                                Long orgId = (Long)row.get("SITEID"); 
                                if(orgId == null)
                                {
                                    siteHash.put(new Long(-1), "Not Associated to any site");
                                    continue;
                                }
                                String siteName = ServiceDeskUtil.getInstance().getSiteName(orgId);
                                siteHash.put(orgId, siteName);
             }
                    }
        return siteHash;
	}
    
	/**
	 * Returns true when at least one AaaLogin row joined to SDUser matches the name and the domain
	 * condition. Any exception is logged and gives false, so a failed check counts as no
	 * duplicate.
	 */
	private boolean  checkExistingLoginName(String loginName,String domainName) throws Exception {
            boolean bolCheck = false;
            try {
                SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin")); //NO I18N
                sql.addSelectColumn(new Column("AaaLogin","*")); //NO I18N
                 Join IdJoin = new Join("AaaLogin", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1); //NO I18N
                 Criteria crt1 = new Criteria(new Column("AaaLogin","NAME"),loginName, 0); //NO I18N
                 // The domain uses operator 2 rather than the 0 used for the name, so the two are
                 // not compared the same way.
                 Criteria crt2 = new Criteria(new Column("AaaLogin","DOMAINNAME"),domainName, 2); //NO I18N
                 crt1 = crt1.and(crt2);
                sql.addJoin(IdJoin);      
                sql.setCriteria(crt1);
                DataObject daob = DataAccessUtil.getInstance().get(sql);
                Iterator it=daob.getRows("AaaLogin");
                if(it.hasNext())
                {
                    bolCheck = true;
                }
                else
                {
                    bolCheck = false;
                }
            }catch(Exception e){
                logger.log(Level.INFO, "Errror in Adding user details {0} " + e);
            }
            return bolCheck;
       }
        
        
    /**
     * Writes a fixed XML body and closes the writer. For example, status "200" and message "abc"
     * give <result><STATUS>200</STATUS><MESSAGE>abc</MESSAGE></result>. The message is inserted as
     * it stands.
     */
    private void generateAPIAjaxResponse(String message, String status, HttpServletResponse response) throws Exception
    {
        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");
        PrintWriter pout = response.getWriter();
        pout.print("<result>");
        pout.print("<STATUS>"+status+"</STATUS>");
        pout.print("<MESSAGE>"+message+"</MESSAGE>");
        pout.print("</result>");
        pout.close();                
    }
     

 /**
  * The first element of ciInfo is a Vector of parallel Vectors, where index 0 holds labels, 1
  * types, 2 field types, 3 source map ids, 4 operators, 5 default values and 12 titles. Each one
  * gets the same three entries, so the positions stay aligned. Example: labels [A, B] become
  * [Name, Employee ID, A, B, Description].
  */
 private void updateAdditionalAttributes(HttpServletRequest request,Vector ciInfo,String empId)throws Exception {
                            SDResourceBundle bnd = new SDResourceBundle(request);
                            Vector ciInfoProp = (Vector) ciInfo.get(0);
                            Vector nameVec = (Vector) ciInfoProp.get(0);
                    // The employee id is inserted at 0 first and the name then goes in front of
                    // it, so the name ends up first and the employee id second. Every vector below
                    // follows the same order.
                    nameVec.add(0,bnd.getString("sdp.admin.technician.addtechnician.employeeid")); //No i18N
					nameVec.add(0,bnd.getString("sdp.common.name")); //NO I18N
                nameVec.add(nameVec.size(),bnd.getString("sdp.requests.common.desc")); //NO I18N
            
                            Vector typeVec = (Vector) ciInfoProp.get(1);
                    
                            typeVec.add(0,"String");
                            typeVec.add(0,"String");
                            typeVec.add(typeVec.size(),"String");
                            
                            Vector fieldTypeVec =  (Vector) ciInfoProp.get(2);
                            fieldTypeVec.add(0,"single-line");
                            fieldTypeVec.add(0,"single-line");
                            fieldTypeVec.add(fieldTypeVec.size(),"multi-line");
                            
                            Vector srcMapIdVec = (Vector) ciInfoProp.get(3);
                            // These ids match the form properties, so getFormNameVsTableName in
                            // execute can map the added fields too.
                            srcMapIdVec.add(0,"employeeID");
                            srcMapIdVec.add(0,"ciName");
                            srcMapIdVec.add(srcMapIdVec.size(),"ciDescription");
                            
                            Vector operatorVec = (Vector) ciInfoProp.get(4);
                            operatorVec.add(0,"");
                            operatorVec.add(0,"");
                            operatorVec.add(operatorVec.size(),"");
                            
                            Vector defValueVec = (Vector) ciInfoProp.get(5);
                            // Default values are the employee id passed in and the "ciName" and
                            // "ciDescription" request attributes. Missing values become "" so each
                            // vector still gains exactly three entries.
                            defValueVec.add(0,(empId==null?"":empId));
                    defValueVec.add(0,(request.getAttribute("ciName")==null?"":request.getAttribute("ciName"))); //NO I18N
                    defValueVec.add(defValueVec.size(),(request.getAttribute("ciDescription")==null?"":request.getAttribute("ciDescription"))); //NO I18N
            
                            Vector titleVec = (Vector) ciInfoProp.get(12);
                            titleVec.add(0,"");
                            titleVec.add(0,"");
                            titleVec.add(titleVec.size(),"");
    
   }
    
    /**
     * Puts every InstanceAttributes row of the given CI into the request as "CIInstanceAttrDO" for
     * the page to read. Nothing is filtered beyond the CI id.
     */
    private void updateInstanceAttributes(HttpServletRequest request,Long ciId)throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("InstanceAttributes"));//NO i18n
        sqImpl.addSelectColumn(Column.getColumn("InstanceAttributes", "*"));
        Criteria c = new Criteria(Column.getColumn("InstanceAttributes","CIID"),ciId,0);//NO I18N
        sqImpl.setCriteria(c);
        DataObject CIInstanceAttrDO = DataAccessUtil.getInstance().get(sqImpl);
        request.setAttribute("CIInstanceAttrDO",CIInstanceAttrDO);
    }
    
}
