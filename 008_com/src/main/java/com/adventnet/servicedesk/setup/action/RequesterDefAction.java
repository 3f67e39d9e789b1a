/*
 * Serves the admin screens for viewing, editing and saving a user's requester details as a Struts
 * action. execute first checks access from the current user type, roles, work-order links and
 * multi-helpdesk settings, and sets the tab label. It then loads department and site lists and the
 * CI attribute layout for the user's CI type into request attributes. Depending on the mode
 * parameter it forwards to a details page, or, when the form is submitted with updateMyDetails, it
 * saves the CI details and reloads the form. setUserDetailsInForm is the shared loader: it reads
 * the user's data object, fills the RequesterDefForm and returns a Hashtable of display values
 * that callers store as the userDetails attribute.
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
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.helpdesk.action.ResetPasswordAction;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class RequesterDefAction extends Action{
	/**
	 * Shared UserAdminUtil singleton, fetched once per action instance and used for the department
	 * and site lists, domain list, user data objects, secondary emails and clearing form values
	 * after a save.
	 */
	UserAdminUtil userUtil = UserAdminUtil.getInstance();
    private static Logger logger  = Logger.getLogger(RequesterDefAction.class.getName());
    		
    public RequesterDefAction(){
    
    }
  
    
    /**
     * Returns null when an error body has already been written to the response; otherwise returns
     * the forward picked by the access checks, the mode parameter, the submitted button and the
     * CMDB tab flag. All permission checks run before any user data is loaded into the form or
     * request.
     */
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
        boolean isCMDBTab = false;
    	String module = request.getParameter("module");
    	String tab = request.getParameter("tab");
    	// Records Admin as the current tab for the logged-in user ID in the shared static map
    	// before any check runs; the inactive-user branch near the end repeats the same put.
    	ServiceDeskUtil.userTabMap.put(ServiceDeskUtil.getInstance().getLoggedInUserID(request),"Admin");
		// Outside asset builds, on a multi-helpdesk setup, the department and VIP bulk-associate
		// modules and the delete request are limited to organization admins. The delete case
		// matches only when the whole query string is exactly deleteButton=Delete. Other users get
		// status 500 with a plain message written straight to the response, and returning null
		// tells Struts the response is already complete.
		if(!ServiceDeskUtil.getInstance().isAssetBuild() && ("deptBulkAssocitae".equals(module) || "markAsVipUserBulkAssocite".equals(module) || "deleteButton=Delete".equals(request.getQueryString())) && MDHSettings.getInstance().isMDHSetup() && (!MDHSettings.getInstance().isOrganizationAdmin())){
        	PrintWriter pout = response.getWriter();
			setErrorMessage(response,pout,"Only \"Org Admin\" user alone can do this operation.");
			pout.close();
        	return null;
        }

		// The view type comes from the request parameter, or from a request attribute when another
		// action forwarded here without the parameter.
		String userViewType = request.getParameter("userViewType");
		if(userViewType == null)
		{
			userViewType = (String) request.getAttribute("userViewType");
		}
		// Only the exact value inactiveUsers turns this on; it later sends the request straight to
		// requesterPage with the Admin tab.
		boolean isInactiveUserView = (((userViewType != null) && ("inactiveUsers".equals(userViewType))) ? true : false);
		
    	String woID = request.getParameter("woID");
    	// Passes the work order ID on to the page as workID; it also enables the work-order
    	// permission check for requesters below.
    	if(woID != null){
    		request.setAttribute("workID", woID);
    	}
    	String type = request.getParameter("type");
    	logger.log(Level.INFO,"Inside RequesterDefAction >>>>>> module:"+module+"  woID:"+woID+"   type:"+type);
        String mode = request.getParameter("mode");
        RequesterDefForm f=(RequesterDefForm)form;
        // Puts the default currency in the request for the cost-per-hour field shown on the
        // details page.
        request.setAttribute("defaultCurrency",ServiceDeskUtil.getInstance().getDefaultCurrency());
        
		// Set to true only by the work-order or account-manager checks below; it lets a requester
		// past the rule that blocks viewing other users.
		boolean hasUserPermission = false;
		// Requester branch: it decides whether the requested id may be opened and which tab label
		// (My Details, CMDB or Admin) the page shows.
		if((ServiceDeskUtil.getInstance().getUserType().equals("Requester")))
		{
			if(woID!=null)
			{
				String id = request.getParameter("id");
				JSONObject userIds = ServiceDeskUtil.getInstance().getWorkOrderUserIDs(new Long(woID));
				// The JSON must hold more than one key before RequesterID and OnBehalfOfUserID are
				// read. Access is granted when the id parameter equals the work order's requester
				// or its on-behalf-of user.
				if(id!=null && userIds != null && userIds.length() >1)
				{
					Long userId = new Long(id);
					Long reqID = (Long)userIds.get("RequesterID");
					Long oboID = (Long)userIds.get("OnBehalfOfUserID");
					if(userId != null && (userId.equals(reqID) || userId.equals(oboID)))
					{
						hasUserPermission = true;
					}
				}
			}
			// With an MSP license, a requester holding the account manager role may open any user
			// whose requester account equals their own.
			if(ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
				Long loggedUID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
				Long loggedInUserAccount = MSPFactory.getAccountUtil().getRequesterAccount(loggedUID);
				if(loggedInUserAccount.equals(MSPFactory.getAccountUtil().getRequesterAccount(Long.valueOf(request.getParameter("id"))))) {
					hasUserPermission = true;
				}
			}
        	// Denies access unless the user is an org admin, no id is given, the id is the user's
        	// own ID, or one of the checks above set hasUserPermission. For example, id=42 opened
        	// by user 7 with no work-order or account match leads to AuthError.
        	if(!(ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))&&(request.getParameter("id")!=null && !(Long.valueOf(request.getParameter("id"))).equals(ServiceDeskUtil.getInstance().getUserId()) && !hasUserPermission))
        	  return mapping.findForward("AuthError");
        	else if( (request.getParameter("id")!=null) && request.getParameter("id").equals(request.getSession().getAttribute("userID").toString()) && request.getParameter("showUserDetails") != null && ((mode!=null && mode.equals("edit")) || (f.getUpdateMyDetails() != null)))
        	{
        		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.mydetails"));
        		return mapping.findForward("AuthError");
        	}
        	
        	else if( ((!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"SDAdmin") && CMDBUtil.getInstance().isCMDBEnabled(request)) || "CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) && (!MDHSettings.getInstance().isMDHSetup() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) )
      		{
                request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
                isCMDBTab = true;
      		}
        	else
        	{
        		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin").trim());
        	}
        } else if(ServiceDeskUtil.getInstance().getUserType().equals("Technician")){
        	// Same rule as the requester branch, except that a technician must lack both SDAdmin
        	// and SDSiteAdmin before an enabled CMDB switches the tab.
        	if( ((!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"SDAdmin") && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"SDSiteAdmin") && CMDBUtil.getInstance().isCMDBEnabled(request)) || "CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) && (!MDHSettings.getInstance().isMDHSetup() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")))
      		{
                request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
                isCMDBTab = true;
      		}
        	else
        	{
        		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin").trim());
        	}
        }
        // Struts fills these from the submitted form; a non-null button value means that button
        // was pressed, and the branches below test them that way.
        String userID=f.getUserID();
        String updateMyDetails=f.getUpdateMyDetails();
        String updateButton=f.getUpdateButton();
        String updateAndAddNew=f.getUpdateAndAddNew();
        String cancel=f.getCancel();
        String addButton=f.getAddButton();
        String addAndAddNew=f.getAddAndAddNew();
        String addReqButton=f.getAddReqButton();
        String strDomainName=f.getUserDomain(); 
        // Setting the project role from the request
        setProjectRoleInForm(f,request.getParameter("projectrole"));
        
        // Logged at FINEST only, so the button states are visible when tracing which branch a
        // submission will take.
        logger.log(Level.FINEST," >> userID:"+userID+" :: updateMyDetails:"+updateMyDetails+" :: updateButton:"+updateButton+" :: updateAndAddNew:"+updateAndAddNew+" :: cancel:"+cancel+" :: addButton:"+addButton+" :: addAndAddNew:"+addAndAddNew+" :: addReqButton:"+addReqButton);
        String frm=request.getParameter("frm");
        logger.log(Level.FINE,"Frm : "+frm);
        // When the page is opened from a work order request (frm=woReq), ResetPasswordAction
        // checks that the current user may access the target user id before anything is loaded.
        if(frm!=null && frm.equals("woReq"))
        {
          if(request.getParameter("id")!=null)
            {
            ResetPasswordAction r = new ResetPasswordAction();
            if(!r.checkUserAccessPermission(Long.valueOf(request.getParameter("id"))))
              {
                return mapping.findForward("AuthError");
              }
            }
            request.setAttribute("frm",frm);
            
        }
        
        // A move parameter marks a technician-to-requester move: the page gets tomove=yes and the
        // CI type lookup below switches to the edited User CI type.
        String move=request.getParameter("move");
        if(move!=null)
        {
          request.setAttribute("tomove","yes") ;
        
        }
        String tomove=f.getToMove();
        logger.log(Level.INFO,"tomove==="+tomove);
        // When the form carries toMove and Cancel was not pressed, the user is loaded into the
        // form first and then moved from technician to requester, so the form reflects the record
        // as it was before the move.
        if(tomove!=null && (cancel ==null))
        {
          logger.log(Level.INFO,"the user ID="+userID);
          setUserDetailsInForm(request,new Long(userID),f);
          moveTechToRequester(new Long(userID));
        }
        /** Implemented for getting the default view option Show Details/Show and Edit in requester|assets page**/
        try {
			// Reads the RequesterDetail global setting that decides whether the requester page
			// shows details only or allows editing. With no row the default is ShowAndEdit; if the
			// query fails, the error is logged and PARAMVALUE stays unset.
			Column col = Column.getColumn("GlobalConfig", "PARAMETER");
			Criteria c = new Criteria(col, "RequesterDetail",
					0);
			DataObject userDataObject = DataAccessUtil.getInstance().get(
					"GlobalConfig", c);
			String paramvalue = null;
			if (userDataObject.isEmpty()) {
				paramvalue = "ShowAndEdit";
			} else {
				paramvalue = (String) userDataObject.getFirstValue(
						"GlobalConfig", "PARAMVALUE");
			}
			request.setAttribute("PARAMVALUE", paramvalue);
		} catch (Exception e) {
			logger.log(Level.SEVERE," Exception while trying to get the paramvalue.",e);
		}
		
        // Starts as the list view; addForm, a successful edit load and the update branch switch it
        // to detView, and the final value is stored in the form before forwarding.
        String divToShow = "listView";
        String toShowView=request.getParameter("toShowView");
  	if(toShowView!=null && toShowView.equals("addForm"))
  	{
  	  divToShow="detView";
  	}
        
  	// Department List
        try
        {
        	
          // A failure here adds a failure message to the page but does not stop the request, so
          // the page still renders without the lists.
          userUtil.setDeptAndSiteListInRequest(request);
        }catch(Exception dae)
      	{
      	  ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.failure.listdepartment"),true);
      	  logger.log(Level.SEVERE," Exception while trying to get the Department List.", dae);
      	}
        
        // uID is the raw id parameter, kept separate from the form's userID field used by the
        // update branch.
        String uID=request.getParameter("id");
        logger.log(Level.INFO,"uID:{0}  mode:{1}",new Object[]{uID,mode});
        try
        {
            //Get All CI related stuff
            String ciTypeId = request.getParameter("ciTypeId");
            // CI type resolution order: with an id and no move, the type of the user's own CI
            // replaces any parameter. With move, the edited User type is used. Otherwise the
            // parameter, then the request attribute, then the edited User type. The literal string
            // null counts as missing.
            if(ciTypeId==null)
            ciTypeId = (String) request.getAttribute("ciTypeId");
            
            if((uID!=null) && move==null){
                Long ciId=CMDBUtil.getInstance().getCIIDForUser(new Long(uID));
                Long ciTypeIdL=CMDBUtil.getInstance().getESMCITypeID(ciId);	
                
            	ciTypeId = ciTypeIdL.toString();
            	
            }
            else if(move!=null){
            	Long ciTypeIdL=CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
            	ciTypeId = ciTypeIdL.toString();
            	
            }
            if(ciTypeId==null || ciTypeId.equals("null")){
               Long ciTypeIdL=CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
            	ciTypeId = ciTypeIdL.toString();
            }
        	if((ciTypeId!=null) && (!ciTypeId.equals("null")))
        	{
        
        		
		        // Kept as a request attribute so the end of execute can reuse it when building
		        // CMDB forwards.
		        request.setAttribute("ciTypeId",ciTypeId);
		        Vector ciInfo = new Vector();
		        Long ciId=null;
		        String empId = null;
		        // In edit mode the SDUser row is joined to its ACTIVE PortalUsers row to get the
		        // CI ID and employee ID, and the attribute layout is loaded with that CI's values.
		        // Other modes load the empty layout for the type.
		        if(uID!=null && (mode!= null && mode.equals("edit"))){
			        SelectQuery userSq = new SelectQueryImpl(Table.getTable("SDUser"));
			        userSq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
			        userSq.addSelectColumn(Column.getColumn("SDUser", "EMPLOYEEID"));
			        userSq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
			    	userSq.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
			    	userSq.addSelectColumn(Column.getColumn("PortalUsers", "CIID"));
			    	userSq.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 2));
			    	Criteria cri = new Criteria(Column.getColumn("PortalUsers", "STATUS"),"ACTIVE",0);
		        	cri = cri.and(new Criteria(Column.getColumn("SDUser","USERID"),uID,0));
			    	userSq.setCriteria(cri);
			    	DataObject udObj = DataAccessUtil.getInstance().get(userSq);
			    	if(udObj.containsTable("SDUser") && udObj.containsTable("PortalUsers")){
			    		Row tmpRow = udObj.getFirstRow("SDUser");
			    		// Takes the PortalUsers row that matches the SDUser row's USERID, because
			    		// the data object may carry rows for both tables.
			    		Row puRow = udObj.getRow("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"),tmpRow.get("USERID"),0));
			    		 ciId = (Long) puRow.get("CIID");
			    		 empId = (String) tmpRow.get("EMPLOYEEID");
				        
		                 ciInfo = CMDBUtil.getInstance().getCITypeAttributesWithValues(new Long(ciTypeId), request,ciId);
		                
			    	}
			    	
		        }
		        else {
		        	ciInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId), request);
		            
		        }
	         	// Must run before CIInfoProp is stored, because it inserts employee ID and
	         	// description into the same vectors in place.
	         	updateAdditionalAttributes(request, ciInfo, empId);
			        // Instance attributes are only loaded when an active CI was found for the
			        // user.
			        if(ciId!=null)
			     	updateInstanceAttributes(request, ciId);
			        if(ciInfo.size() > 0){
			        	request.setAttribute("CIInfoProp", ciInfo);
				     // Maps form field keys (table_column) to RequesterDefForm property names.
				     // Each attribute group's element 3, the source-map IDs that
				     // updateAdditionalAttributes extends, is passed with this map to
				     // getFormNameVsTableName.
				     HashMap formNameVsDBColumns = new HashMap();
				     formNameVsDBColumns.put("CI_CIName", "fullName");
				     formNameVsDBColumns.put("SDUser_FIRSTNAME", "firstName");
				     formNameVsDBColumns.put("SDUser_MIDDLENAME", "middleName");
				     formNameVsDBColumns.put("SDUser_LASTNAME", "lastName");
				     formNameVsDBColumns.put("DepartmentDefinition_DEPTNAME", "deptName");
				     formNameVsDBColumns.put("AaaContactInfo_EMAILID", "email");
				     formNameVsDBColumns.put("AaaContactInfo_LANDLINE", "phone");
				     formNameVsDBColumns.put("AaaContactInfo_MOBILE", "mobile");
				     formNameVsDBColumns.put("SDUser_JOBTITLE", "jobTitle");
				     HashMap formNameVsDBColumnsReq = new HashMap();
				     for(int index=0; index < ciInfo.size(); index++){
				    	Vector mainVec = (Vector) ciInfo.get(index);
				    	// The first group's result replaces the empty map and later groups are
				    	// merged with putAll, so a key repeated in a later group keeps the later
				    	// value.
				    	if(index ==0)
				    		formNameVsDBColumnsReq= CMDBUtil.getInstance().getFormNameVsTableName(formNameVsDBColumns,(Vector) mainVec.get(3));
				    	else
				    		formNameVsDBColumnsReq.putAll(CMDBUtil.getInstance().getFormNameVsTableName(formNameVsDBColumns,(Vector) mainVec.get(3)));
				    
				     }
				    request.setAttribute("formNameVsDBColumns", formNameVsDBColumnsReq);
                    
				  }
		        }
        }catch(Exception e)
		{
		    // A failure here only adds a page message, so the mode handling below still runs
		    // without the UDF attributes.
		    ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.failure.fetchUDF"),true);
		    logger.log(Level.SEVERE,"Error while fetching the Requester's User Defined fields : ",e);
		}
        
        // Mode handling needs both an id and a mode; otherwise control passes to the
        // updateMyDetails check and then to the list or add routing.
        if(uID!=null && mode!=null){
        	if(mode.equals("edit"))
           {
            boolean showAuthError=true;
            // popUserDetails=true skips the ModifyRequester check, which otherwise applies only
            // when the current user is a technician.
            if("true".equals(request.getParameter("popUserDetails")))
            {
              showAuthError=false;
            }
           if((ServiceDeskUtil.getInstance().getUserType().equals("Technician")) && (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequester")) && showAuthError)
            {
              return mapping.findForward("AuthError");
            }
            Hashtable viewUserForm = new Hashtable();
         try
              {
                      // setUserDetailsInForm sets the siteID attribute from the user's department,
                      // so the site check below has to follow this call.
                      viewUserForm=setUserDetailsInForm(request,new Long(uID),form);
                      String siteIdStr = request.getAttribute("siteID") == null ? null : request.getAttribute("siteID").toString();
                      // With an MSP license, a restricted site denies access only when the viewer
                      // or the target user is a requester. Without MSP, any site the user may not
                      // view as Requester denies access, except in asset builds.
                      if(ServiceDeskUtil.getInstance().isMSPLicense())
                      {
                        if(siteIdStr != null && !ServiceDeskUtil.getInstance().isUserPermittedForSite(siteIdStr, "Requester") &&
                            ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()) ||
                            "Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(new Long(uID)))))
                          return mapping.findForward("AuthError");
                      }
                      else if(siteIdStr != null && !ServiceDeskUtil.getInstance().isAssetBuild() && !ServiceDeskUtil.getInstance().isUserPermittedForSite(siteIdStr,"Requester"))
                         return mapping.findForward("AuthError");
                      
                      // ISTECHNICIAN is present only when the user has a PortalTechnicians row;
                      // its Boolean value is read as the string true.
                      String isTech = "false";
                      	if(viewUserForm.get("ISTECHNICIAN") != null)
                      		isTech = viewUserForm.get("ISTECHNICIAN").toString();
                      if(isTech != null && isTech.equals("true")){
                      	request.setAttribute("task","technician");
                      }
                      else{
                      	request.setAttribute("task","requester");
                      }
                      
                      // The system user has no CI, so the user-defined field view is skipped for
                      // it.
                      if(!ServiceDeskUtil.getInstance().getSystemUser().equals(new Long(uID))){
                          
                          Long ciId=CMDBUtil.getInstance().getCIIDForUser(new Long(uID));
                          Long ciTypeId = CMDBUtil.getInstance().getCITypeId(ciId);
                      	
                          // In group 0 the code reads element 0 as the attribute names, 2 as the
                          // field types, 5 as the values and 6 as a map from attribute name to
                          // pick-list options; the lists are indexed in parallel by i.
                          Vector attributesVec = CMDBUtil.getInstance().getCITypeAttributesWithValues(ciTypeId,request,ciId);
                          Vector attNamesVec = (Vector)((Vector)(attributesVec.get(0))).get(0);
                          Vector attValuesVec = (Vector)((Vector)attributesVec.get(0)).get(5);
                          Vector attTypeVec = (Vector)((Vector)attributesVec.get(0)).get(2);
                          TreeMap attMap = new TreeMap(); 
                             for(int i=0;i<attNamesVec.size();i++)
                             {
                                    // For pick-lists the stored value is turned into its option
                                    // label. The key type of the first option decides the lookup:
                                    // with Long keys, a stored 12 is parsed and looked up as 12L.
                                    // Otherwise the string is looked up and the attribute is left
                                    // out when no label matches. Empty option maps are skipped.
                                    if("pick-list".equalsIgnoreCase(attTypeVec.get(i).toString())){
                                    	HashMap valMap = (HashMap)((HashMap)((((Vector)attributesVec.get(0)).get(6)))).get(attNamesVec.get(i));
                                           if(valMap.size()!=0)
                                           {
	                                    	Set st =valMap.entrySet();
	                                    	Iterator itr = st.iterator();
	                                    	Map.Entry mapEntry = (Map.Entry)itr.next();
	                                    	if(attValuesVec.get(i)!="" && mapEntry.getKey().getClass().equals(Long.class)){
	                                    	String val = (String)valMap.get(Long.parseLong(attValuesVec.get(i).toString()));
	                                        attMap.put(attNamesVec.get(i), val);
	                                    	}
	                                    	else{
	                                    	String val = (String)valMap.get(attValuesVec.get(i).toString());
	                                    	if(val!=null)
	                                        attMap.put(attNamesVec.get(i), val);
	                                    	}
                                           }
                                    	}
                                    else
                                    	attMap.put(attNamesVec.get(i), attValuesVec.get(i));
                             }
                      	// A TreeMap, so the page lists the user-defined fields sorted by attribute
                      	// name.
                      	request.setAttribute("viewReqUDF", attMap);
                      
                      }
                    request.setAttribute("userID",uID);
                  divToShow="detView";
         }
             catch(ServiceDeskException sde)
              {
              // handleException picks the message whose key matches the error code;
              // ER_NO_DATA_EXISTS is the code setUserDetailsInForm sets when the user record is
              // empty.
              Hashtable ht=new Hashtable();
              ht.put("ER_NO_DATA_EXISTS","The User does not exists in the system.  Probably it could have been deleted.");
              ht.put("Default_Message","Error while fetching the Requester Details.");
              ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(),request,ht);
              logger.log(Level.SEVERE,"Exception while fetching the Requester details ",sde);
              }
             catch(DataAccessException dae)
              {
              Hashtable ht=new Hashtable();
              ht.put("Default_Message","Error while fetching the Requester Details");
              ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
              logger.log(Level.SEVERE,"Exception while fetching the Requester details ",dae);
              }
	        catch(Exception e)
	         {
	          // Any other failure only adds a generic page message; the forwards below still run,
	          // with whatever viewUserForm holds.
	          ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.failure.fetchRequesterDetail"),true);
	          logger.log(Level.SEVERE," Exception while trying to get the Requester details : ",e);
	         }
              // The popup forward is taken even when loading failed, in which case userDetails is
              // an empty table. showBackLink is set only when that parameter is present, and is
              // true only for the exact value true.
              if(request.getParameter("popUserDetails")!=null){
			  if(request.getParameter("showBackLink")!=null){
				 if(!request.getParameter("showBackLink").equals("true"))
				request.setAttribute("showBackLink","false");
				 else
				 request.setAttribute("showBackLink", "true");	 
			   }
                request.setAttribute("userDetails",viewUserForm);
                return mapping.findForward("viewUserDetailsPage");

              }
              // Without popUserDetails or showUserDetails, edit mode falls through to the routing
              // at the end of execute with detView selected.
              if(request.getParameter("showUserDetails")!=null){
                request.setAttribute("userID", uID);
                request.setAttribute("userDetails",viewUserForm);
		        return mapping.findForward("showUserDetailsPage");
              }
           }
         else if(mode.equals("showDetails"))
         {
            // Unlike edit mode, ViewRequester is required of every user type here, and no site
            // check follows the load.
            if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewRequester"))
            {
              return mapping.findForward("AuthError");
            }
            // Stays empty when loading fails, so showUserDetails renders with no values and the
            // failure message.
            Hashtable viewUserForm = new Hashtable();
            try
              {
                      viewUserForm=setUserDetailsInForm(request,new Long(uID),form);
                      String siteIdStr = request.getAttribute("siteID") == null ? null : request.getAttribute("siteID").toString();
                      request.setAttribute("userID",uID);
              }    
                 catch(ServiceDeskException sde)
                  {
                  Hashtable ht=new Hashtable();
                  ht.put("ER_NO_DATA_EXISTS","The User does not exists in the system.  Probably it could have been deleted.");
                  ht.put("Default_Message","Error while fetching the Requester Details.");
                  ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(),request,ht);
                  logger.log(Level.SEVERE,"Exception while fetching the Requester details ",sde);
                  }
                 catch(DataAccessException dae)
                  {
                  Hashtable ht=new Hashtable();
                  ht.put("Default_Message","Error while fetching the Requester Details");
                  ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
                  logger.log(Level.SEVERE,"Exception while fetching the Requester details ",dae);
                  }
                 catch(Exception e)
                {
                 ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.failure.fetchRequesterDetail"),true);
                 logger.log(Level.SEVERE," Exception while trying to get the Requester details : ",e);
                }
            request.setAttribute("userID", uID);
            request.setAttribute("userDetails", viewUserForm);
            // viewType tells the shared showUserDetails page to render the plain user details; the
            // association branch below uses userAssetdetails.
            request.setAttribute("viewType", "userdetails");
            return mapping.findForward("showUserDetails");
         }
         else if(mode.equals("showAssociationDetails"))
         {
            // Same permission and loading steps as showDetails; only the forward and the viewType,
            // which selects the asset view, differ.
            if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewRequester"))
            {
              return mapping.findForward("AuthError");
            }
            Hashtable viewUserForm = new Hashtable();
            try
              {
                      viewUserForm=setUserDetailsInForm(request,new Long(uID),form);
                      request.setAttribute("userID",uID);
              }    
                 catch(ServiceDeskException sde)
                  {
                  Hashtable ht=new Hashtable();
                  ht.put("ER_NO_DATA_EXISTS","The User does not exists in the system.  Probably it could have been deleted.");
                  ht.put("Default_Message","Error while fetching the Requester Details.");
                  ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(),request,ht);
                  logger.log(Level.SEVERE,"Exception while fetching the Requester details ",sde);
                  }
                 catch(DataAccessException dae)
                  {
                  Hashtable ht=new Hashtable();
                  ht.put("Default_Message","Error while fetching the Requester Details");
                  ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
                  logger.log(Level.SEVERE,"Exception while fetching the Requester details ",dae);
                  }
                 catch(Exception e)
                {
                 ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.failure.fetchRequesterDetail"),true);
                 logger.log(Level.SEVERE," Exception while trying to get the Requester details : ",e);
                }
            request.setAttribute("userDetails", viewUserForm);
            request.setAttribute("viewType", "userAssetdetails");
            return mapping.findForward("showAssociationDetails");
         }
           
        }
       
       else if(updateMyDetails !=null)
       { 
    	   // Saving one's own details is only allowed while the requester detail option is
    	   // ShowAndEdit; any other setting returns AuthError.
    	   if(!"ShowAndEdit".equals(ServiceDeskUtil.getInstance().getReqDetailOption())){
    		   return mapping.findForward("AuthError");
    	   }
           DataObject updtDO=null;
           try
             { 
        	     boolean isUserExists=true;
        	     String userName = null;
        	     String strUserDomain=f.getUserDomain();
        	     // None and null both become the placeholder -, the same normalization
        	     // checkExistingLoginName applies before it queries.
        	     if("None".equals(strUserDomain))
        	    	 strUserDomain=null;
	             if(strUserDomain==null)
	             {
	            	 strUserDomain="-";
	             }
	     		Criteria reqCrit = new Criteria(Column.getColumn("AaaLogin","USER_ID"),userID,0);
				// Reads the domain currently stored on this user's AaaLogin row so a domain change
				// can be detected.
				String strExistingDomain = (String)DBUtilities.getInstance().getResultObject("AaaLogin",reqCrit,"DOMAINNAME");
				
				// The login name clash check runs only when the domain changes; a matching login
				// sets isUserExists to false and the save is skipped.
				if(strUserDomain!=strExistingDomain && !strUserDomain.equals(strExistingDomain))
				{
	     		if(checkExistingLoginName(f.getUserName(), strDomainName) )
             		isUserExists=false;
				}
        	    if(isUserExists){
        	    	// The form's CI data must be filled before updateCIDetails reads it.
        	    	setCIDetails(request,f,isUserExists);
        	    	updtDO = CMDBUtil.getInstance().updateCIDetails(f);
        	    	// The first name from the saved AaaUser row refreshes the header name, but
        	    	// only when users edit their own record.
        	    	if(!updtDO.isEmpty() && updtDO.containsTable("AaaUser")){
        	    	   userName = (String) updtDO.getFirstValue("AaaUser","FIRST_NAME");
        	    	}
                  	ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.success.update"));
                  	// Form values are cleared after a save; the reload further down fills them
                  	// again from the database.
                  	userUtil.setFormValuesNull(f);
                  	Long loggedUID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                  	if(userID.equals(loggedUID.toString()) && userName!=null){
                    	request.setAttribute("userName",userName);
                  	}
                }
        	    else{
        	    		// On a name clash the transaction is rolled back and a 500 status and
        	    		// message are written to the response. The writer is not closed, and the
        	    		// method still continues to the details page forward.
        	    		ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Requester.");
                  	  PrintWriter pout = response.getWriter();
                  	  if(request.getAttribute("operation_failed") != null){
                  		  setErrorMessage(response,pout,request.getAttribute("operation_failed").toString());
                  	  }else{
	                  	  setErrorMessage(response,pout,"Unable to save Requester. Login with same name already exists. Please provide different value for Login Name.");
                  	  }
        	       }
              
			 }
             catch(ServiceDeskException sde)
               {
               // Each failure path rolls back, shows a message chosen from the error code and
               // keeps the detail view open for this user.
               ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Requester.");
	                               Hashtable ht=new Hashtable();
	                               ht.put("ER_NO_DATA_EXISTS","The Requester does not exists in the system.  Probably it could have been deleted.");
	                               ht.put("Default_Message","Error while saving the Requester Details.");
	                               ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(),request,ht);
	                               logger.log(Level.SEVERE,"Exception while saving the requester details.",sde);
	                               request.setAttribute("userID",userID);
	                               divToShow="detView";
               }
              catch(DataAccessException dae)
               {
            	   ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Requester.");
       	        Hashtable ht=new Hashtable();
	                               ht.put("ER_DUP_ENTRY","Login with same name already exists. Please provide different value for Login Name.");
	                               ht.put("ER_NO_REFERENCED_ROW","One of the value with which the Requester is modified depends on another Object which does not exist. Hence cannot modify this Requester Details.");
	                               ht.put("ER_BAD_NULL_ERROR","One of the value for the Requester which is mandatory is set as NULL.  Hence cannot update this Requester.");
	                               ht.put("Default_Message","Error while saving the Requester Details");
	                               ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
	                               logger.log(Level.SEVERE,"Exception while saving the requester details ",dae);
	                               request.setAttribute("userID",userID);
	                               divToShow="detView";
               }
	      catch(Exception e)
	            {
	    	  ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Requester.");
	                               ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.failure.savingRequesterDetail"),true);
	                                logger.log(Level.SEVERE," Exception while saving the requester details : ",e);
	                                request.setAttribute("userID",userID);
	                               divToShow="detView";
	            }
              // Reloads the record from the database whatever the save outcome, so the page shows
              // the stored values rather than the submitted ones.
              Hashtable viewUserForm = new Hashtable();
              try
                {
                        viewUserForm=setUserDetailsInForm(request,new Long(userID),form);
                        request.setAttribute("userID",userID);
			
                        divToShow="detView";
                }    
                   catch(ServiceDeskException sde)
                    {
                    Hashtable ht=new Hashtable();
                    ht.put("ER_NO_DATA_EXISTS","The User does not exists in the system.  Probably it could have been deleted.");
                    ht.put("Default_Message","Error while fetching the Requester Details.");
                    ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(),request,ht);
                    logger.log(Level.SEVERE,"Exception while fetching the Requester details ",sde);
                    }
                   catch(DataAccessException dae)
                    {
                    Hashtable ht=new Hashtable();
                    ht.put("Default_Message","Error while fetching the Requester Details");
                    ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
                    logger.log(Level.SEVERE,"Exception while fetching the Requester details ",dae);
                    }
                   catch(Exception e)
                {
                   ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequesterDefAction.failure.fetchRequesterDetail"),true);
                   logger.log(Level.SEVERE," Exception while trying to get the Requester details : ",e);
                }
              request.setAttribute("userID",userID);
	      request.setAttribute("userDetails",viewUserForm);

                  // Cleared so the form does not resubmit as another update.
                  f.setUpdateMyDetails(null);
                  
                  // The CI type here comes from the user's own CI, not from a request parameter.
                  Long ciID=CMDBUtil.getInstance().getCIIDForUser(Long.valueOf(userID));
                  Long ciTypeId = CMDBUtil.getInstance().getCITypeId(ciID);
              	if((ciTypeId!=null) && (!ciTypeId.equals("null")))
              	{
              		request.setAttribute("ciTypeId",ciTypeId);
                      Vector ciInfo = new Vector();
                      Long ciId=null;
                      String empId = null;
                      // uID is the id request parameter; without it only the empty attribute
                      // layout is loaded, as in the earlier block.
                      if(uID!=null){
                          SelectQuery userSq = new SelectQueryImpl(Table.getTable("SDUser"));
                          userSq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
                          userSq.addSelectColumn(Column.getColumn("SDUser", "EMPLOYEEID"));
                          userSq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
                      	userSq.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
                      	userSq.addSelectColumn(Column.getColumn("PortalUsers", "CIID"));
                      	userSq.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 2));
                      	Criteria cri = new Criteria(Column.getColumn("PortalUsers", "STATUS"),"ACTIVE",0);
                      	cri = cri.and(new Criteria(Column.getColumn("SDUser","USERID"),uID,0));
                      	userSq.setCriteria(cri);
                      	DataObject udObj = DataAccessUtil.getInstance().get(userSq);
                      	if(udObj.containsTable("SDUser") && udObj.containsTable("PortalUsers")){
                      		Row tmpRow = udObj.getFirstRow("SDUser");
                      		Row puRow = udObj.getRow("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"),tmpRow.get("USERID"),0));
                      		 ciId = (Long) puRow.get("CIID");
                      		 empId = (String) tmpRow.get("EMPLOYEEID");
                      		 ciInfo = CMDBUtil.getInstance().getCITypeAttributesWithValues(new Long(ciTypeId), request,ciId);
                            
                      	}
                      	
                      }
                      else {
                      	ciInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId), request);
                          
                      }
                   updateAdditionalAttributes(request, ciInfo, empId);
                  if(ciId!=null)
               	updateInstanceAttributes(request, ciId);
                  if(ciInfo.size() > 0){
                      request.setAttribute("CIInfoProp", ciInfo);
                    HashMap formNameVsDBColumns = new HashMap();
                    formNameVsDBColumns.put("CI_CIName", "fullName");
                    formNameVsDBColumns.put("SDUser_FIRSTNAME", "firstName");
                    formNameVsDBColumns.put("SDUser_MIDDLENAME", "middleName");
                    formNameVsDBColumns.put("SDUser_LASTNAME", "lastName");
                    formNameVsDBColumns.put("DepartmentDefinition_DEPTNAME", "deptName");
                    formNameVsDBColumns.put("AaaContactInfo_EMAILID", "email");
                    formNameVsDBColumns.put("AaaContactInfo_LANDLINE", "phone");
                    formNameVsDBColumns.put("AaaContactInfo_MOBILE", "mobile");
                    formNameVsDBColumns.put("SDUser_JOBTITLE", "jobTitle");
                    HashMap formNameVsDBColumnsReq = new HashMap();
                    for(int index=0; index < ciInfo.size(); index++){
                   	Vector mainVec = (Vector) ciInfo.get(index);
                   	if(index ==0)
                   		formNameVsDBColumnsReq= CMDBUtil.getInstance().getFormNameVsTableName(formNameVsDBColumns,(Vector) mainVec.get(3));
                   	else
                   		formNameVsDBColumnsReq.putAll(CMDBUtil.getInstance().getFormNameVsTableName(formNameVsDBColumns,(Vector) mainVec.get(3)));
                   
                    }
                   request.setAttribute("formNameVsDBColumns", formNameVsDBColumnsReq);
                   
                   }
                 }
                 
              // The update branch ends at the details page whatever the save outcome.
              return mapping.findForward("showUserDetailsPage");
      }
      
	
	// Reached by list, add and cancel requests, and by edit requests that did not forward to a
	// details page.
	f.setDivToShow(divToShow);
	String searchString=null;
	String queryStr=request.getQueryString();
	if(queryStr !=null)
	{
	  String params[]=queryStr.split("&");
	  for(int i=0;i<params.length;i++)
	  {
		if(params[i].startsWith("forwardedFrom"))
		{
		  searchString=URLDecoder.decode(params[i].split("=")[1],"UTF-8");
		}
	  }
	}
    // The forwardedFrom search context is taken from the parameter, else from the request
    // attribute, and stored back so the next page keeps it.
    searchString=request.getParameter("forwardedFrom");
    if(searchString==null)
    {
    	searchString=(String)request.getAttribute("forwardedFrom"); 
    }
    if(searchString!=null)
    {
    	request.setAttribute("forwardedFrom",searchString);
    }
	
	String startsWith=null;
	String param=request.getQueryString();
	if(param != null)
	{
		String[] params = param.split("&");
		if (params!=null)
		{
		  for(int i=0;i<params.length;i++)
		  {
			if(params[i].startsWith("startsWith"))
			{
			  startsWith=URLDecoder.decode(params[i].split("=")[1],"UTF-8");
			}
		  }
		}
	}
	// Domain list for the login domain dropdown on the add and edit form.
	request.setAttribute("domainList",userUtil.getDomains(null));

	// Resolved again here because this point is also reached without the earlier block having set
	// the attribute. The default uses string concatenation, so a null type ID becomes the text
	// null.
	String ciTypeId = request.getParameter("ciTypeId");
	
    if(ciTypeId==null)
    ciTypeId = (String) request.getAttribute("ciTypeId");
    
    if(ciTypeId==null){
    	ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"))+"";
    }
	// The inactive users view goes straight to requesterPage with the Admin tab, before any CMDB
	// routing.
	if(isInactiveUserView)
	{
		ServiceDeskUtil.userTabMap.put(ServiceDeskUtil.getInstance().getLoggedInUserID(request),"Admin");
		request.setAttribute("tabName","Admin");
	    return mapping.findForward("requesterPage");
		
	}
	// Routing: a CMDB tab with cancel returns to the CMDB list. Add mode or the CMDB tab, with no
	// cancel and no search, opens the CMDB CI form on the CMDB tab. Everything else reaches
	// requesterPage. For example, mode=add on the CMDB tab yields
	// adminCIForm?ciTypeId=<id>&task=requester&forwardTo=requester.
	if((!"add".equals(mode)&& !isCMDBTab) || (cancel != null) || searchString!=null)
	{
		if(isCMDBTab && cancel != null)
		{
			ActionForward af = mapping.findForward("viewCMDBListView");
		     String path = af.getPath();
		     path = path+"?mode=listView&ciTypeId="+ciTypeId;
		     // A new ActionForward is built from the path so the extra query parameters are
		     // included; the mapping's own forward is left unchanged.
		     af = new ActionForward(path);
		     return af;
		}
		
	}
	else{
		if(isCMDBTab){
		request.setAttribute("isreportingPopup","true");
		ActionForward af = mapping.findForward("adminCIForm");
	     String path = af.getPath();
	     path = path+"?ciTypeId="+ciTypeId+"&task=requester&forwardTo=requester";
	     af = new ActionForward(path);
	     return af;
		}
	}
	request.setAttribute("isreportingPopup","true");
    return mapping.findForward("requesterPage");
    }

    /**
     * Does nothing when the writer is null. Otherwise it sets status 500 and prints the message,
     * leaving the writer open for the caller to close.
     */
    private void setErrorMessage(HttpServletResponse res,PrintWriter pout,String errorMsg) throws Exception{
    	if(pout == null)
    		return;
		res.setStatus(500);
		pout.print(errorMsg);
    }
    
    /**
     * Fills the form and returns a Hashtable of display values keyed by column name. Values go in
     * only when non-null, because Hashtable rejects null. It also sets request attributes that
     * execute and the pages read: siteID, deptID, loginID, domainName, the technician key state,
     * APPROVELIMIT and the default project role. It throws a ServiceDeskException with code
     * ER_NO_DATA_EXISTS when the user record is empty.
     */
    protected Hashtable setUserDetailsInForm(HttpServletRequest request,Long userID,ActionForm form) throws Exception{
      RequesterDefForm logForm=(RequesterDefForm)form;
      Hashtable viewUserForm = new Hashtable();
      // The system user has no stored record, so only a fixed name and the localized description
      // are returned.
      if(ServiceDeskUtil.getInstance().getSystemUser().equals(userID)){
          logForm.setFullName("System");
          logForm.setUserID(String.valueOf(userID));
          logForm.setDescription(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.user.system.desc"));
          viewUserForm.put("FIRST_NAME","System");
          viewUserForm.put("DESCRIPTION",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.user.system.desc"));
          request.setAttribute("requesterName", "System");
          
          return viewUserForm;
      }
      DataObject userDO=userUtil.getUserDO(userID);
      logger.log(Level.FINEST,"setUserDetailsInForm >>> The edit user DO is {0}",userDO);
      if(userDO.isEmpty()){
			ServiceDeskException sde=new ServiceDeskException(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.costcenter.userexists.error"));
			sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
     }
     if(userDO.containsTable("AaaUser")){
      logger.log(Level.FINE,"getting data from table AAAUSER");
      viewUserForm.put("USERID",userID);
      String fName=(String)userDO.getFirstValue("AaaUser","FIRST_NAME");
      String description=(String)userDO.getFirstValue("AaaUser","DESCRIPTION");
      logForm.setFullName(fName);
      logForm.setDescription(description);
      if(fName !=null)
          viewUserForm.put("FIRST_NAME",fName);
      if(description !=null)
          viewUserForm.put("DESCRIPTION",description);
      // A user whose AaaUser first name is System gets the localized system description instead of
      // the stored one.
      if(fName!=null && fName.equals("System"))
          viewUserForm.put("DESCRIPTION",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.user.system.desc"));
      logForm.setUserID(((Long)userDO.getFirstValue("AaaUser","USER_ID")).toString());
      request.setAttribute("requesterName",fName);
      }
      if(userDO.containsTable("SDUser")){
          logger.log(Level.FINE,"getting data from table SDUSER");
          Row sdRow=userDO.getFirstRow("SDUser");
          String empID=(String)sdRow.get("EMPLOYEEID");
          String job=(String)sdRow.get("JOBTITLE");
          String firstName=null;
          String middleName=null;
          String lastName=null;
       
      	logForm.setEmployeeID(empID);
   		logForm.setJobTitle(job);
        firstName=(String)sdRow.get("FIRSTNAME");
        middleName=(String)sdRow.get("MIDDLENAME");
        lastName=(String)sdRow.get("LASTNAME");
        logForm.setFirstName(firstName);
        logForm.setMiddleName(middleName);
        logForm.setLastName(lastName);
   		// When a reporting-to user is set, their AaaUser first name is looked up and shown as
   		// REPORTINGTONAME.
   		Long reportingToid=(Long)sdRow.get("REPORTINGTO");
        if(empID !=null)
            viewUserForm.put("EMPLOYEEID",empID);

        if( job !=null )
            viewUserForm.put("JOBTITLE",job);

        if(firstName !=null)
      	   viewUserForm.put("FIRSTNAME",firstName);
        
        if(middleName !=null)
     	   viewUserForm.put("MIDDLENAME",middleName);
        
        if(lastName !=null)
     	   viewUserForm.put("LASTNAME",lastName);
        
  	  
        if(reportingToid!=null){
        	logForm.setReportingToid(reportingToid.toString());
        	viewUserForm.put("reportingToid",reportingToid);
        	request.setAttribute("reportingToid", reportingToid.toString());
        	Criteria crit = new Criteria(Column.getColumn("AaaUser","USER_ID"),reportingToid,0);
    		String reportingTo = (String)DBUtilities.getInstance().getResultObject("AaaUser",crit,"FIRST_NAME");
    		if(reportingTo!=null)
    			viewUserForm.put("REPORTINGTONAME",reportingTo);
    		logForm.setReportingTo(reportingTo);
        }
   		if(userDO.containsTable("PortalUsers")){
   			Row pRow = userDO.getFirstRow("PortalUsers");
   			// Cost per hour is kept in the form and display table as a string.
   			String costval=pRow.get("COSTPERHOUR").toString();
   			logForm.setCost(costval);
            if(costval !=null)
                viewUserForm.put("COSTPERHOUR",costval);
   		}
   		// The VIP flag is loaded into the form only in non-asset builds when the current user is a
   		// technician; the display table shows it only when the target user is a requester.
   		if(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().getUserType().equals("Technician")){
   			Boolean isVIPUser = (Boolean)sdRow.get("ISVIPUSER");
   			logForm.setIsVipUser(isVIPUser);

            String userType = ServiceDeskUtil.getInstance().getUserType((Long)sdRow.get("USERID"));
            
            if(userType.equals("Requester"))
            {
            	viewUserForm.put("ISVIPUSER",isVIPUser);
                viewUserForm.put("FIRST_NAME",(String)viewUserForm.get("FIRST_NAME"));
            }
   		}
   		
      }
      
      // Marks the form as an org admin when the account table is present and the multi-helpdesk
      // settings report this user as an organization admin.
      if(userDO.containsTable("AaaAccount") && MDHSettings.getInstance().isOrganizationAdmin((Long)userDO.getFirstValue("SDUser","USERID")))
    	  logForm.setIsOrgAdmin(true);

      // Stored as a Boolean; execute reads it back with toString and compares it with true to pick
      // the technician or requester task.
      if(userDO.containsTable("PortalTechnicians")){
    	  viewUserForm.put("ISTECHNICIAN",new Boolean("true"));
      }
      if(userDO.containsTable("AaaUserContactInfo")){
          logger.log(Level.FINE,"getting data from table AAAUSERCONTACTINFO");
          Long contID=(Long)userDO.getFirstValue("AaaUserContactInfo","CONTACTINFO_ID");
          // Contact details are fetched by CONTACTINFO_ID; the primary email is also combined with
          // the secondary addresses through setMailIds.
          if(contID !=null ){
              Row contRow=new Row("AaaContactInfo");
              contRow.set("CONTACTINFO_ID",contID);
              DataObject contactDO=DataAccessUtil.getInstance().get("AaaContactInfo",contRow);
              logger.log(Level.FINEST,"The user contact DO is {0}",contactDO);
              Row contactInfoRow=contactDO.getFirstRow("AaaContactInfo");
              String emailID=(String)contactInfoRow.get("EMAILID");
              String ph=(String)contactInfoRow.get("LANDLINE");
              String mob=(String)contactInfoRow.get("MOBILE");
              logForm.setEmail(emailID);
              logForm.setPhone(ph);
              logForm.setMobile(mob);
              if(emailID !=null)
              {    
            	  viewUserForm.put("EMAILID",emailID);
            	  setMailIds(logForm,userID,emailID);
              }
              if(ph !=null)
                  viewUserForm.put("LANDLINE",ph);
              if(mob !=null)
                  viewUserForm.put("MOBILE",mob);
          }
      }
      // Follows department to site to region: the department gives DEPTNAME and SITEID,
      // SiteDefinition gives REGIONID, SDOrganization looked up with ORG_ID equal to the site ID
      // gives the site name, and RegionDefinition gives the region name. siteID feeds the site
      // permission check in execute.
      if(userDO.containsTable("UserDepartment")){
          logger.log(Level.FINE,"getting data from table USERDEPARTMENT");
          Long deptID=(Long)userDO.getFirstValue("UserDepartment","DEPTID");
          logForm.setDeptName(deptID.toString());
   		request.setAttribute("deptID", deptID.toString());
          Criteria crit = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),deptID,0);
		String dptName = (String)DBUtilities.getInstance().getResultObject("DepartmentDefinition",crit,"DEPTNAME");
		Long siteID=(Long)DBUtilities.getInstance().getResultObject("DepartmentDefinition",crit,"SITEID");
		request.setAttribute("siteID", siteID );
		Criteria crit1 = new Criteria(Column.getColumn("SiteDefinition","SITEID"),siteID,0);
		Long regionID=(Long)DBUtilities.getInstance().getResultObject("SiteDefinition",crit1,"REGIONID");
		crit1 = new Criteria(Column.getColumn("SDOrganization","ORG_ID"),siteID,0);
		String siteName=(String)DBUtilities.getInstance().getResultObject("SDOrganization",crit1,"NAME");
		Criteria crit2 = new Criteria(Column.getColumn("RegionDefinition","REGIONID"),regionID,0);
		String regionName=(String)DBUtilities.getInstance().getResultObject("RegionDefinition",crit2,"REGIONNAME");
		if(dptName!=null)
		{
            viewUserForm.put("DEPTNAME",dptName);
			request.setAttribute("deptNameString", dptName);
		}
        if(siteName!=null)
        {
            viewUserForm.put("SITENAME",siteName);
        	logForm.setCiSite(siteName);
        }
        if(regionName!=null)
            viewUserForm.put("REGIONNAME",regionName);

   		request.setAttribute("deptExists", "true");
      }
      if(userDO.containsTable("AaaLogin")){
          logger.log(Level.FINE,"getting data from table AAALOGIN");
          Long loginID=(Long)userDO.getFirstValue("AaaLogin","LOGIN_ID");
          logger.log(Level.FINEST,"User loginID is {0}",loginID);
          String loginName=(String)userDO.getFirstValue("AaaLogin","NAME");
          logForm.setUserName(loginName);
          String domainName=(String)userDO.getFirstValue("AaaLogin","DOMAINNAME");
          logForm.setUserDomain(domainName);
          
          request.setAttribute("loginID", loginID);
          request.setAttribute("domainName",domainName);
          
          // When a technician key exists, a validity of -1 is turned into 0 before ServiceDeskUtil
          // formats it for keyExpiresOn.
          DataObject techKeyDefDO = TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginID);
          if(techKeyDefDO != null && !techKeyDefDO.isEmpty()){
             request.setAttribute("keyGenerated","yes");
             
             Long validity=(Long)techKeyDefDO.getFirstValue("TechnicianKeyDefinition","VALIDITY");
             if(validity.longValue() == -1)
             	validity = 0L;
             String formattedValidity=ServiceDeskUtil.getTimeAsString(userID, validity, "-1");
             request.setAttribute("keyExpiresOn", formattedValidity);
          }
          
       }
       
       // The manager role is read per helpdesk, using the current one from the thread-local; with
       // no row the default MANAGERROLE_OWN_REQUEST is used.
       Long helpdeskID=MDHThreadLocal.getHelpdesk();
       Row umRow=new Row("UserManager","USERID");
       umRow.set("USERID",userID);
       umRow.set("HELPDESKID",helpdeskID);
       DataObject umDO=DataAccessUtil.getInstance().get("UserManager",umRow);
       if(umDO.containsTable("UserManager")){
           logForm.setManagerRole((Integer)umDO.getFirstValue("UserManager","MANAGERROLE"));
       }else{
           logForm.setManagerRole(UserAdminUtil.MANAGERROLE_OWN_REQUEST);
       }
       
       // An approver cost limit of -1 is shown as UNLIMITED with APPROVELIMIT -1. Any other limit
       // is formatted as a decimal and shown as LIMITED with that value.
       if(POUtil.isPOApprover(userID)){
       	logForm.setCanApprovePO(true);
       	Double costLimit = POUtil.getApproverCostLimit(userID);
       	if(costLimit.equals(new Double(-1))){
       		logForm.setApproveLimit("UNLIMITED");
       		request.setAttribute("APPROVELIMIT","-1");
       	}	
       	else{
       		logForm.setApproveLimit("LIMITED");
       		String userCostLimit = AssetUtil.getInstance().getNumberInDecimalFormat(costLimit);
       		logForm.setApproveLimitValue(userCostLimit);
       		request.setAttribute("APPROVELIMIT", userCostLimit);
       	}
       }else{
       	logForm.setCanApprovePO(false);
       }
       
       if(!ServiceDeskUtil.getInstance().isAssetBuild()){
       	//Approver Details
       	Row apprRow=new Row("SRApproverDetails","APPROVER");
           apprRow.set("APPROVER",userID);
           DataObject apprDO=DataAccessUtil.getInstance().get("SRApproverDetails",apprRow);
           if(apprDO.containsTable("SRApproverDetails")){
               logForm.setCanApproveSR(true);
           }else{
               logForm.setCanApproveSR(false);
           }
           // The bridge is loaded by class name at run time. Its default project role replaces the
           // value execute copied from the projectrole parameter at the start.
           AeSdpBridgeInterface sdpBridge=(AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        Long projectrole = sdpBridge.getUserDefaultProjectRole(userID);
        logForm.setProjectrole(projectrole);
        request.setAttribute("UserDefaultProjectRole", projectrole);
       }
       return viewUserForm;
      
      }
    /**
     * Returns true only when the name is non-empty and the query returns at least one AaaLogin row
     * for that name under the domain criterion, with AaaLogin joined to SDUser. None or null
     * domains become -, and any query error is printed and yields false.
     */
    public boolean checkExistingLoginName(String strUserName, String userDomain)throws Exception {
        boolean bolCheck = false;
        if (strUserName != null && !(strUserName.equals(""))) {
        	if("None".equals(userDomain))
        		userDomain=null;
	   		if(userDomain==null)
	   			{
	   			userDomain="-";
	   				
	   			}
            try {
                SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));
                sql.addSelectColumn(new Column("AaaLogin", "*"));
                
                Join IdJoin = new Join("AaaLogin", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, 1);
                Criteria crt1 = new Criteria(new Column("AaaLogin", "NAME"), (Object)strUserName, 0);
                Criteria crt2=new Criteria(new Column("AaaLogin","DOMAINNAME"),(Object)userDomain,2);
                crt1=crt1.and(crt2);
                
            	       
                sql.addJoin(IdJoin);
                			
                sql.setCriteria(crt1);
                DataObject daob = DataAccessUtil.getInstance().get(sql);
                Iterator it = daob.getRows("AaaLogin");
                if (it.hasNext()) {
                    bolCheck = true;
                } else {
                    bolCheck = false;
                }
            } catch (Exception e) {
                System.out.println("Errror in Adding user details" + e);
            }
            return bolCheck;
        }
        return false;
    }
    /**
     * Static delegate to UserAdminUtil; execute calls it after loading the user into the form for
     * a move.
     */
    public static void moveTechToRequester(Long userId)throws Exception
    {
      UserAdminUtil.getInstance().moveTechToRequester(userId);
    }
    
    /**
     * Static delegate returning the account ID that UserAdminUtil holds for the user.
     */
    public static Long getAccountId(Long userId)throws Exception
    {
      return UserAdminUtil.getInstance().getAccountIdForUser(userId);
      
    }

	/**
	 * Inserts employee ID at the front and description at the end of each parallel vector of
	 * attribute group 0 (elements 0 to 5 and 12), so index i still refers to the same attribute in
	 * every vector. For example, names [Site, Phone] become [Employee ID, Site, Phone,
	 * Description]. Values come from empId and the ciDescription request attribute, with an empty
	 * string when either is null.
	 */
	private void updateAdditionalAttributes(HttpServletRequest request, Vector ciInfo, String empId) throws Exception{

		SDResourceBundle bnd = new SDResourceBundle(request);

		Vector ciInfoProp = (Vector) ciInfo.get(0);

		//Add Employee Id and Description attributes
		Vector nameVec = (Vector) ciInfoProp.get(0);
		nameVec.add(0, bnd.getString("sdp.admin.technician.addtechnician.employeeid"));
		nameVec.add(nameVec.size(), bnd.getString("sdp.requests.common.desc"));

		Vector typeVec = (Vector) ciInfoProp.get(1);
		typeVec.add(0,"String");
		typeVec.add(typeVec.size(),"String");

		Vector fieldTypeVec = (Vector) ciInfoProp.get(2);
		fieldTypeVec.add(0,"single-line");
		fieldTypeVec.add(fieldTypeVec.size(),"multi-line");

		Vector srcMapIdVec = (Vector) ciInfoProp.get(3);
		srcMapIdVec.add(0, "employeeID");
		srcMapIdVec.add(srcMapIdVec.size(), "ciDescription");

		Vector operatorVec = (Vector) ciInfoProp.get(4);
		operatorVec.add(0,"");
		operatorVec.add(operatorVec.size(),"");

		Vector defValueVec = (Vector) ciInfoProp.get(5);
		defValueVec.add(0, (empId==null)? "":empId);
		defValueVec.add(defValueVec.size(), (request.getAttribute("ciDescription")==null)? "":request.getAttribute("ciDescription"));
		
		Vector titleVec = (Vector) ciInfoProp.get(12);
		titleVec.add(0,"");
		titleVec.add(titleVec.size(),"");
	}

	/**
	 * Loads every InstanceAttributes column for the CI and exposes the data object to the page as
	 * CIInstanceAttrDO.
	 */
	private void updateInstanceAttributes(HttpServletRequest request, Long ciId) throws Exception{

		SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("InstanceAttributes"));
		sqImpl.addSelectColumn(Column.getColumn("InstanceAttributes", "*"));

		Criteria c = new Criteria(Column.getColumn("InstanceAttributes","CIID"), ciId, 0);
		sqImpl.setCriteria(c);

		DataObject CIInstanceAttrDO = DataAccessUtil.getInstance().get(sqImpl);
		request.setAttribute("CIInstanceAttrDO", CIInstanceAttrDO);

	}

    /**
     * Normally the CI data comes from the CI attribute values in the request. In asset builds
     * without CMDB it is replaced by a minimal map holding the User CI type and a name taken from
     * the full name, and the CI ID is resolved from the user when one exists.
     */
    private void setCIDetails(HttpServletRequest request, ActionForm f, boolean isUserExists) throws Exception
    {
    	RequesterDefForm form = (RequesterDefForm)f;
    	HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
    	if(ServiceDeskUtil.getInstance().isAssetBuild() && !CMDBUtil.getInstance().isCMDBEnabled(request)){
    		dataMap = new HashMap();
    		String ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"))+"";
    		if(isUserExists){
	    	    Long userId= new Long(form.getUserID());
		    	Long ciId=CMDBUtil.getInstance().getCIIDForUser(userId);
		    	form.setCiId(ciId+"");
    		}
	    	form.setCiName(form.getFullName());
	    	form.setCiTypeId(ciTypeId);
	    	dataMap.put("CI_CI_CITYPEID", ciTypeId);
	    	dataMap.put("CI_CI_CINAME", form.getFullName());
    	}
    	form.setAllCIDataHash(dataMap);
    }

	
	/**
	 * mailList gets the secondary addresses, and emailList gets the primary and secondary
	 * addresses joined by a newline, for example a@x then b@y on the next line.
	 */
	public void setMailIds(RequesterDefForm logForm , Long userID, String primaryEmail) throws Exception{
		if(primaryEmail !=null)
	      {    
	      String alternateEmail = userUtil.getSecondaryEmailofRequester(userID);
	      logForm.setMailList(alternateEmail);
	      primaryEmail = primaryEmail +'\n' +alternateEmail;
	      logForm.setEmailList(primaryEmail);
	      }
	}

	/**
	 * Copies the raw projectrole request parameter into the form at the start of execute;
	 * setUserDetailsInForm later overwrites it with the user's default role in non-asset builds.
	 */
	protected void setProjectRoleInForm(ActionForm f,String projectrole) throws Exception
	{	      RequesterDefForm logForm=(RequesterDefForm)f;
      logForm.setProjectrole(projectrole);
	}

}
