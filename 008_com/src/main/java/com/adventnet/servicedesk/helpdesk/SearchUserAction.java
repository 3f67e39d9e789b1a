/*
 * A Struts action that serves the requester search-and-select page and some bulk operations on
 * users, picking one branch from the mapping path, form fields and request parameters. Calls on
 * the SearchRequester path that name no module or button are refused, and users of type
 * "Requester" must also pass an authorization key check. After that the branches are tried in
 * order: multi-select, delete, anonymize, then email CC. Each of these forwards straight away.
 * Otherwise the search filters are copied to the form and request, and when a userList value is
 * present the chosen user's details are loaded and exposed as request attributes. Exceptions in
 * the main body are logged and the request still forwards to "success".
 */
package com.adventnet.servicedesk.helpdesk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.compliance.pii.PIIUtil;
import com.calvodex.servicedesk.security.UnauthorizedAccessException;

import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class SearchUserAction extends Action{
	private Logger logger = Logger.getLogger(SearchUserAction.class.getName());
	
	/**
	 * Every return goes through a named forward of the mapping. Which one depends on the first
	 * branch that matches, so the order of the checks below decides the outcome when several
	 * parameters are sent together.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response)
	throws Exception
	{
		SearchUserForm f = (SearchUserForm) form; 
		String addRequester = f.getAddRequester();
		// The mapping path normally starts with a slash, for example "/SearchRequester". Stripping
		// it gives "SearchRequester" so the equality test below can match.
		String pathInfo=mapping.getPath();
		if(pathInfo.charAt(0) == '/'){
			pathInfo = pathInfo.substring(1);
		}
		
		// On the SearchRequester path, at least one of fromModule, deleteButton or
		// anonymizeUsersButton must be present. A bare call to that path is sent to AuthError
		// before any other work.
		if(pathInfo.equals("SearchRequester") && (request.getParameter("fromModule") == null)&& request.getParameter("deleteButton") == null && request.getParameter("anonymizeUsersButton") == null)
		{
			return mapping.findForward("AuthError");
		}
		
		// The key check applies only to users of type "Requester". It is skipped for organization
		// admins, and also when the license is MSP and the user holds the SDAccountManager role.
		if ((ServiceDeskUtil.getInstance().getUserType()).equals("Requester") && ( !ServiceDeskUtil.isMSPLicense() || !( ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") ) ) && ( !MDHSettings.getInstance().isOrganizationAdmin() )) {
			String authKeyStr =  request.getParameter("searchReqAuthKey");
				try{
					// A missing key makes parseDouble throw NullPointerException, and a
					// non-numeric one throws NumberFormatException. Both are caught below and
					// answered with AuthError, just like a key that fails the check.
					Double authKey = Double.parseDouble(authKeyStr);
					boolean hasAccess = ServiceDeskUtil.getInstance().checkAuthorizationKey( authKey, "SearchRequester", false );
					if( !hasAccess )
					{
						return mapping.findForward("AuthError");
					}
				} catch(Exception e)
				{
					return mapping.findForward("AuthError");
				}
			
		}
		
		logger.log(Level.FINEST,"addRequester : {0}",addRequester);
		String multiselect = request.getParameter("multiSelect");
		// multiSelect=true is tested before the delete, anonymize and CC branches, so it wins even
		// when one of their buttons is also sent.
		if(multiselect != null && multiselect.equals("true")){
			return mapping.findForward("multiUserSelectList");
		}
		String deleteButton = f.getDeleteButton();
		logger.log(Level.FINEST,"deleteButton : {0}",deleteButton);
		String deletemode = request.getParameter("module");
		
		String anonymizeUsersButton = f.getAnonymizeUsersButton();
		logger.log(Level.FINEST,"anonymizeUsersButton : {0}",anonymizeUsersButton);
		try {
			
			// The delete branch runs for the form's delete button or for module=delete, whichever
			// is present.
			if(deleteButton != null || "delete".equals(deletemode)){
				// Deletion is carried out only when MDHSettings reports no MDH setup. Otherwise a
				// failure message is added and the same list view is shown.
				if(!MDHSettings.getInstance().isMDHSetup())
				{
					f.setDeleteButton(null);
					String[] delUserList = f.getDelUserList();
					String complianceType = request.getParameter("complianceType");
					String anonymousUserNameMappingStr = f.getAnonymousUserNameMapping();
					
					// An absent mapping becomes an empty string, and an empty string becomes a
					// null JSON object for the compliance call. Text that does not parse as JSON
					// throws here, before any user is touched.
					String anonymousUserNameMapping = anonymousUserNameMappingStr != null ? URLDecoder.decode(anonymousUserNameMappingStr,"UTF-8"):"";
					JSONObject anonymousUserNameMappingJSON = anonymousUserNameMapping != null && !"".equals(anonymousUserNameMapping) ? new JSONObject(anonymousUserNameMapping):null;
					// When the form carries no ids, they are taken from the req_Id parameters.
					// That fallback is allowed only for users holding the SDAdmin role; anyone
					// else gets UnauthorizedAccessException.
					if(delUserList == null)
					{
						delUserList = request.getParameterValues("req_Id");
						if( delUserList != null)
						{
							if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
							{
								delUserList = (String[]) UserAdminUtil.getInstance().getReqOnlyArray( delUserList );
							} else {
								throw new UnauthorizedAccessException("Unauthorized Access to Restricted Page : ", "url", 10000);
							}
						}
					}
					if(delUserList != null)
					{
						try
						{
							// Compliance handling runs before deletion inside the same try, so an
							// exception from it means deleteUserDetails is never called.
							PIIUtil.getInstance().handleComplianceIfApplicable(complianceType, delUserList, anonymousUserNameMappingJSON);
							UserAdminUtil.getInstance().deleteUserDetails(delUserList, "SDUser");
							// Asset builds and other builds use different resource keys for the
							// same success message.
							if(ServiceDeskUtil.getInstance().isAssetBuild()){
								ServiceDeskUtil.addSuccessMessage(request,(ResourcesUtil.getInstance().getResourceBundle(request)).getString("ae.requests.viewrequest.requesterdeletemsg"));
								}
						else{
							ServiceDeskUtil.addSuccessMessage(request,(ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.requests.viewrequest.requesterdeletemsg"));
						}
						}
						catch(ServiceDeskException sde)
						{
							logger.log(Level.SEVERE, "Exception occurred while deleting Requester : ", sde);
							ServiceDeskUtil.addFailureMessage(request,sde.getMessage(), false);
						}
						catch(DataAccessException dae)
						{
							logger.log(Level.SEVERE, "Exception occurred while deleting Requester : ", dae );
							// The map's keys name error cases and its values are localized
							// messages. handleException receives the exception's error code and
							// chooses the message from this map.
							Hashtable<String,String> ht = new Hashtable<String,String>();
							String errMsg = (ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.requests.viewrequest.norequesterdata");
							ht.put("ER_NO_DATA_EXISTS", errMsg);
							errMsg = (ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.requests.viewrequest.requesterfk_delete");
							ht.put("ER_ROW_IS_REFERENCED",errMsg);
							errMsg = (ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.requests.viewrequest.defaultreq_deletemsg");
							ht.put("Default_Message",errMsg);
							ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
						}
						catch(Exception e)
						{
							logger.log(Level.SEVERE, "Exception occurred while deleting Requester : ", e);
							ServiceDeskUtil.addFailureMessage(request,(ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.requests.viewrequest.requesterdeleteerrormsg"), true );
						}
					}
				}
				else
				{
					ServiceDeskUtil.addFailureMessage(request,"Requester(s) delete is not supported.", true);
				}
				// The list view is shown after every delete outcome: success, a caught failure, or
				// the MDH refusal.
				return mapping.findForward("showReqListView");
			}
			else if(anonymizeUsersButton != null && "anonymize".equals(anonymizeUsersButton))
			{
				try
				{
					f.setAnonymizeUsersButton(null);
					String[] delUserList = f.getDelUserList();
					String complianceType = request.getParameter("complianceType");
					String anonymousUserNameMappingStr = f.getAnonymousUserNameMapping();
					String anonymousUserNameMapping = anonymousUserNameMappingStr != null ? URLDecoder.decode(anonymousUserNameMappingStr,"UTF-8"):"";
					JSONObject anonymousUserNameMappingJSON = anonymousUserNameMapping != null && !"".equals(anonymousUserNameMapping) ? new JSONObject(anonymousUserNameMapping):null;
					PIIUtil.getInstance().markDeletedUsersForAnonymization(complianceType, delUserList,anonymousUserNameMappingJSON);
					ServiceDeskUtil.addSuccessMessage(request,(ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.admin.inactiveusers.anonymization.success"));
				}
				catch(DataAccessException dae)
				{
					logger.log(Level.SEVERE, "Exception occurred while anonymizing user : ", dae );
					// All three error keys map to the same anonymization error text, so every data
					// access failure shows one message.
					Hashtable ht = new Hashtable();
					String errMsg = (ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.admin.inactiveusers.anonymization.error");
					ht.put("ER_NO_DATA_EXISTS", errMsg);
					errMsg = (ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.admin.inactiveusers.anonymization.error");
					ht.put("ER_ROW_IS_REFERENCED", errMsg);
					errMsg = (ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.admin.inactiveusers.anonymization.error");
					ht.put("Default_Message",errMsg);
					ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE, "Exception occurred while anonymizing user(s) : ", e);
					ServiceDeskUtil.addFailureMessage(request,(ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.admin.inactiveusers.anonymization.error"), true );
				}
				// The attribute sets the view type that showReqListView receives after
				// anonymizing.
				request.setAttribute("userViewType", "inactiveUsers");
				return mapping.findForward("showReqListView");
			}
			else
			{
				// When this button is absent, nothing is returned here and control falls through
				// to the search handling below.
				String emailCCButton=f.getEmailCCButton();
			 	logger.log(Level.INFO,"emailCCButton : {0}",emailCCButton);
				if(emailCCButton!=null)
				{
					 f.setEmailCCButton(null);
					 String[] delUserList = f.getDelUserList();
					if(delUserList!=null)
					{
						// Each selected id is parsed with new Long. A non-numeric id throws and is
						// handled by the outer catch. An empty array produces an empty id list for
						// the criteria.
						int length = delUserList.length;
						Long[] ReqIDList= new Long[length];
						if( delUserList.length != 0)
	    	  			{
							for(int i=0; i < delUserList.length; i++)
							{
								ReqIDList[i] = new Long(delUserList[i]);
							}
	    	  			}
						// The query goes from AaaUser through AaaUserContactInfo to
						// AaaContactInfo, because the email address is stored on the contact row.
						SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
			  			Join join1= new Join("AaaUser", "AaaUserContactInfo", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1 );
			  			sqImpl.addJoin(join1);
						
						Join join2= new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, 1 );
			  			sqImpl.addJoin(join2);
			  			
						Criteria criteria = null;
						DataObject dataObject =null;
				  			// The criteria compares USER_ID against the whole parsed id array,
				  			// using the comparator value 8 of the query library.
				  			criteria = new Criteria(Column.getColumn("AaaUser","USER_ID"),ReqIDList , 8);
				  			sqImpl.setCriteria(criteria);
						
						sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
						sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
						sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
				
					    String emailCC=null;
					    dataObject = DataAccessUtil.getInstance().get(sqImpl);
				   		
					    // Every non-empty EMAILID is appended followed by a comma. For example,
					    // rows "a@x" and "b@y" give "a@x,b@y,".
					    Iterator iter = dataObject.getRows("AaaContactInfo");
					    StringBuffer emailBuf = new StringBuffer();
						while ( iter.hasNext() )
					    {
					    	Row row = (Row) iter.next();
					    	Long key = (Long)row.get("CONTACTINFO_ID");
					    	String value = (String)row.get("EMAILID");
					    	if(value != null && !"".equals(value)){
					    		emailBuf.append(value+",");
					    	}
					    }
						
						emailCC=emailBuf.toString();
						// The trailing comma is cut at its last index, so "a@x,b@y," becomes
						// "a@x,b@y". When no address was found the string stays empty and nothing
						// is cut.
						if(emailCC!=null && !"".equals(emailCC))
							{
								int indx = emailCC.lastIndexOf(",");
								emailCC = emailCC.substring(0, indx);
							}
						logger.log(Level.FINE, "THE SELECTED EMAIL CC IDs  "+emailCC);
						request.setAttribute("emailCC",emailCC);
						request.setAttribute("emailCCSelected","true");
					}
					else
					{
						logger.log(Level.FINE, "EMail CC list is null");
					}
					return mapping.findForward("success");
				}
			}
			
			// The search filters are read only when no user has been picked yet. When userList is
			// present, this block is skipped.
			if(request.getParameter("userList") == null){
				String ele1 = request.getParameter("woReqName");
				String ele2 = request.getParameter("woReqID");
				String ele3 = request.getParameter("reqDept");
				String ele4 = request.getParameter("reqMobile");
				String ele5=request.getParameter("reqWS");
				String excludeUserID = request.getParameter("excludeUserID");
				
				String partialName =  null;
				// startsWith is taken from the raw query string and URL-decoded by hand. For
				// example, "startsWith=Jo%20n&x=1" yields "Jo n". Any parameter whose name begins
				// with "startsWith" matches, and the last match wins.
				String param = request.getQueryString();
				if(param != null){
					String[] params = param.split("&");
					if(params != null){
						for(int i=0; i < params.length; i++){
							if(params[i].startsWith("startsWith")){
								String[] split = params[i].split("=");
								if(split.length >= 2){
									partialName = URLDecoder.decode(split[1],"UTF-8");
								}
							}
						}
					}
				}
				String fromModule = request.getParameter("fromModule");
				f.setWoReqName(ele1);
				f.setWoReqID(ele2);
				f.setReqDept(ele3);
				f.setReqMobile(ele4);
				f.setReqWS(ele5);
				f.setPartialName(partialName);
				f.setFromModule(fromModule);
				
				Criteria criteria = null;
				// forwardedFrom set as a request attribute by a forwarding action takes precedence
				// over a forwardedFrom request parameter.
				String forwardedFrom = (String)request.getAttribute("forwardedFrom");
				if(forwardedFrom == null){
					forwardedFrom = request.getParameter("forwardedFrom");
				}
				if(partialName != null && !(partialName.trim().equals(""))){
					criteria = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),partialName+"*",2,false);
				}
				if(forwardedFrom != null){
					String keyword = "*"+forwardedFrom+"*";
					Criteria c1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),keyword,2,false);
					Criteria c2 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"),keyword,2,false);
					Criteria c3 = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"),keyword,2,false);
					Criteria c4 = new Criteria(Column.getColumn("AaaContactInfo", "LANDLINE"),keyword,2,false);
					Criteria c5 = new Criteria(Column.getColumn("AaaContactInfo", "MOBILE"),keyword,2,false);
					Criteria c6 = new Criteria(Column.getColumn("SDUser", "JOBTITLE"),keyword,2,false);
					Criteria c7 = new Criteria(Column.getColumn("SDUser", "EMPLOYEEID"),keyword,2,false);
					criteria = c1;criteria=criteria.or(c2);criteria=criteria.or(c3);criteria=criteria.or(c4);criteria=criteria.or(c5);criteria=criteria.or(c6);criteria=criteria.or(c7);
				}
				// Only non-blank values are echoed back as request attributes, so the page sees no
				// attribute for an empty filter.
				if(forwardedFrom != null  && !(forwardedFrom.trim().equals(""))){
					request.setAttribute("forwardedFrom", forwardedFrom);
				}
				if(partialName != null  && !(partialName.trim().equals(""))){
					request.setAttribute("startsWith",partialName);
				}
				if(fromModule != null && !(fromModule.trim().equals(""))){
					request.setAttribute("fromModule", fromModule);
				}
				if(excludeUserID != null && !"".equals(excludeUserID)){
					request.setAttribute("excludeUserID", excludeUserID);
				}
			}
			
			// fromModule comes from the form here. In the search branch it was just set from the
			// request; otherwise it holds whatever the form was populated with.
			if("UserGroupUserList".equals(f.getFromModule())) {
			request.setAttribute("UGCRITERIA",request.getParameter("sel"));
				request.setAttribute("UGCONDITION",request.getParameter("con"));
				request.setAttribute("UGVALUE",request.getParameter("val"));
				request.setAttribute("UGRELATION",request.getParameter("relcon"));
			}
	  	  	// A picked user with neither fromModule nor showUserForSite only tells the page to
	  	  	// close its window; no lookup is done.
	  	  	if(request.getParameter("userList")!=null)
	  	  	{
				String fromModule = f.getFromModule();
				String showUserForSite = f.getShowUserForSite();
				if(fromModule == null && showUserForSite == null)
				{
					request.setAttribute("closeWindow","closeWindow");
				}
				else
				{	
					// userList must be numeric. Otherwise new Long throws and the outer catch
					// leads to the "success" forward with no user attributes.
					Long userID = new Long(f.getUserList());
					SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
			  			// The joins go from AaaUser to SDUser, to UserDepartment and then
			  			// DepartmentDefinition, and to AaaUserContactInfo and then AaaContactInfo.
			  			// The SDUser join passes 2 as its last argument where the others pass 1.
			  			Join join1= new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, 2 );
			  			sqImpl.addJoin(join1);
						
						Join join2= new Join("AaaUser", "UserDepartment", new String[] {"USER_ID"}, new String[] {"USERID"}, 1 );
						sqImpl.addJoin(join2);
						
						Join join3= new Join("AaaUser", "AaaUserContactInfo", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1 );
					  	sqImpl.addJoin(join3);
								
						Join join4= new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, 1 );
						sqImpl.addJoin(join4);
						
						Join join5= new Join("UserDepartment", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, 1 );
			  			sqImpl.addJoin(join5);
			  			
			  			// The criteria matches the single parsed user id, using the comparator
			  			// value 0 of the query library.
			  			Criteria criteria = new Criteria(Column.getColumn("AaaUser","USER_ID"),userID, 0);
				  		sqImpl.setCriteria(criteria);
						
				  		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
				  		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
				  		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
				 		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
				  		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
				  		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
				  		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "MOBILE"));
						sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "LANDLINE"));
				  		sqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
				  		sqImpl.addSelectColumn(Column.getColumn("SDUser", "JOBTITLE"));
				  		
		  		DataObject userDO = DataAccessUtil.getInstance().get(sqImpl);
		  		
	    		String userName = null;
	    		String location = null;
	    		Long siteID = null;
	    		String contact = null;
	    		Long workstation = null;
	    		String jobTitle = null;
	    		String email = null;
				
				// An empty result leaves every value null, including workstation. Landline and job
				// title are replaced by "" only when their table is present in the result.
				if(!userDO.isEmpty())
				{
					if(userDO.containsTable("AaaUser")){
						userName = (String)userDO.getFirstValue("AaaUser","FIRST_NAME");
					}
					if(userDO.containsTable("DepartmentDefinition")){
						location = (String)userDO.getFirstValue("DepartmentDefinition","DEPTNAME");
						siteID = (Long)userDO.getFirstValue("DepartmentDefinition","SITEID");
					}
					if(userDO.containsTable("AaaContactInfo")){
		    			contact = (String)userDO.getFirstValue("AaaContactInfo","LANDLINE");
		    			if(contact == null){
		    				contact = "";
		    			}
		    			email= (String)userDO.getFirstValue("AaaContactInfo","EMAILID");
		    			if(email == null){
		    				email= "";
		    			}
		    		}
				    if(userDO.containsTable("SDUser"))
				    {
		   		  		jobTitle  = (String)userDO.getFirstValue("SDUser","JOBTITLE");
		   		  		if(jobTitle == null)
		   		  		{
			   		  		jobTitle = "";
			   		  	}
				    }
					// Without SystemInfo data in the result, the workstation is reported as 0
					// rather than null.
					if(userDO.containsTable("SystemInfo")){
					workstation = (Long)userDO.getFirstValue("SystemInfo","WORKSTATIONID");
					}
					else
					{
						workstation = new Long(0);
					}
				}
		    		
	    		System.out.println(" userID:"+userID+" location:"+location+" site:"+siteID+" contact:"+contact+" workstation "+workstation);
	    	// fromModule is checked before showUserForSite. When both are set, the caller gets the
	    	// full set of user fields and no closeWindow signal.
	    	if (fromModule != null)
	    	{
				f.setReqDept(f.getReqDept());
		 		f.setReqMobile(f.getReqMobile());
		 		f.setReqWS(f.getReqWS());		 	
		 		request.setAttribute("userWS",workstation);
		 		request.setAttribute("userLocation",location);
		 		request.setAttribute("userSite",siteID);
		 		request.setAttribute("userContact",contact);
		 		request.setAttribute("userName",userName);
		 		request.setAttribute("userSelected",userID);
		 		request.setAttribute("fromModule",fromModule);
		 		request.setAttribute("jobTitle",jobTitle);
		 		request.setAttribute("email",email);
		 		
	    	}
	    	else if(showUserForSite != null)
	    	{
	    		f.setShowUserForSite(showUserForSite);
	    		request.setAttribute("showUserForSite",showUserForSite);
	    		request.setAttribute("userName",userName);
		 		request.setAttribute("userSelected",userID);
	    		request.setAttribute("closeWindow","closeWindow");
	    	}
				}
	  	  	}
		}catch(Exception e){
			// Every exception thrown after the first checks ends up here: a bad id, a failed
			// query, malformed mapping JSON or an unauthorized req_Id fallback. It is logged, and
			// control continues to the "success" forward.
			logger.log(Level.SEVERE,"Exception while searching user action {0}",e);
		}
        // This forward is reached after the search branch, after the selected-user branch, and
        // after any exception caught above.
        return mapping.findForward("success");
	}

}
