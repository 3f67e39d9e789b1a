/*
 * Serves a Struts request that shows the details page for one configuration item (CI), picked by
 * the ciId request parameter or attribute. execute first checks roles and access rules, and may
 * redirect to the IT asset view or an admin wizard. Otherwise it loads the CI, its instance
 * attributes, attachments and type-specific data (user, support group, department, software
 * licence) into request attributes for the view. It then picks a named forward. getForwardToParam
 * supplies the admin wizard target. getManagerRoleString turns a requester's manager role into a
 * localized label.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.ViewCIDetailsForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class ViewCIDetailsAction extends Action {
	
	/**
	 * Logs the incoming form at INFO level on each call to execute.
	 */
	private Logger logger = Logger.getLogger(ViewCIDetailsAction.class.getName());

	/**
	 * Used to show the CI details
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	            throws Exception {
		// tabName starts as the inventory label and is replaced by the CMDB label when the user's
		// tab map value is CMDB or Admin; later steps overwrite it again before most forwards.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		String tabMap = ServiceDeskUtil.getInstance().getUserTabMapValue();
		if("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue()) || "Admin".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) {
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
		}
		logger.log(Level.INFO, "Form passed is : {0}", form);
		ViewCIDetailsForm ciForm = (ViewCIDetailsForm)form;
		
		String ciIdStr = request.getParameter("ciId");
		
		// The parameter may be missing or hold the literal text "null"; in both cases the id comes
		// from the ciId request attribute instead.
		if(ciIdStr == null || "null".equals(ciIdStr)) {
		    ciIdStr = String.valueOf((Long)request.getAttribute("ciId"));
		}
		if("true".equals(request.getParameter("hideForMapView"))) {
	    	request.setAttribute("hideForMapView","true");
	    }
		
		// Any text that is not a valid long, including "null", makes this throw
		// NumberFormatException out of execute.
		Long ciId = new Long(ciIdStr);
		
		request.setAttribute("viewTypeTab", "CI Info");
		// A non-null resource id means the CI is backed by an IT asset workstation, which is
		// handled by the redirect below rather than by this page.
		Long wsId = CMDBUtil.getInstance().getResourceID(ciId);
		if( ciId != null) {
			// Asset or component CI types need the ViewInventoryWS role; every other type needs
			// EnableCMDB. Failing either returns AuthError before any data is loaded.
			Boolean isAssetReq = CMDBUtil.getInstance().isAssetOrComponent(CMDBUtil.getInstance().getCITypeId(ciId));
			if(isAssetReq){
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")){
	                return mapping.findForward("AuthError");
	            }
			}
			else{
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")){
					return mapping.findForward("AuthError");
				}
			}
		}
		if(wsId != null)
		{
			//IT Asset Integration in CMDB
			ActionForward af = mapping.findForward("showITAssetCIDetails");
			String path = af.getPath();
			// For example, wsId 42 gives "<path>?wsId=42&reloadWsDetails=true&opmanager=false",
			// plus "&loadDetailsPageAlone=true" when that parameter is present with any value.
			path += "?wsId="+wsId+"&reloadWsDetails=true"+"&opmanager="+false;
			if((request.getParameter("loadDetailsPageAlone")!=null))
				path += "&loadDetailsPageAlone=true";
			af = new ActionForward(path);
			return af;
		}

		if (ServiceDeskUtil.getInstance().getUserType().equals("Requester")) {
	   	     return mapping.findForward("AuthError");
	   	    }

		if (AssetUtil.isRemote && wsId !=null ){
	     return mapping.findForward("AuthError");
		      }

		// In an asset-only build with CMDB disabled, the page is shown with technicianAllowed set
		// to "false" and no CI data.
		if( !ServiceDeskUtil.getInstance().isCMDBEnabled(request) && ServiceDeskUtil.getInstance().isAssetBuild() )
		{
			request.setAttribute("technicianAllowed", "false");
			return mapping.findForward("showCIdetails");
		}
		else if (ServiceDeskUtil.getInstance().isRestrictedAccess() && ServiceDeskUtil.getInstance().isCMDBEnabled(request))
		 {	
			// Under restricted access, only users allowed for this CI get past this point; others
			// see the page with technicianAllowed "false".
			boolean isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(),ciId);
			if(!isUserAllowedToViewAsset)
			{
				request.setAttribute("technicianAllowed", "false");
		
				return mapping.findForward("showCIdetails");
			}
		 }
		
		CMDBUtil.getInstance().setCIInfoDetails(ciId,request);
		String attribute = "showCIdetails"; // No I18N

		/**
		 * CI details
		 */
		DataObject CIDetailsDO = CMDBUtil.getInstance().getCIDetailsDo(ciId);
		request.setAttribute("CIDetailsDO", CIDetailsDO);

		/**
		 * CI Specific attributes details
		 */
		SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("InstanceAttributes"));
		sqImpl.addSelectColumn(Column.getColumn("InstanceAttributes", "*"));
		Criteria c = new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId, QueryConstants.EQUAL);
		sqImpl.setCriteria(c);
		// Selects every InstanceAttributes column for rows whose CIID equals this CI. The view
		// gets the DataObject as is, which may hold no rows.
		DataObject CIInstanceAttrDO = DataAccessUtil.getInstance().get(sqImpl);
		request.setAttribute("CIInstanceAttrDO", CIInstanceAttrDO);
		Long ciTypeId = CMDBUtil.getInstance().getESMCITypeID(ciId);
		boolean isSWType  = CMDBUtil.checkIfCITypeIsSoftware(ciTypeId);
		Row ciTypeRow = null;
		Row sdUserRow = null;
		boolean isRequester = false;
		boolean isTech = false;
		boolean isSupportGrp = false;
		boolean isDept = false;
		
		if(CIDetailsDO != null && CIDetailsDO.containsTable("CIType")) {
			ciTypeRow = CIDetailsDO.getFirstRow("CIType");
		}
		
		if(CIDetailsDO != null && CIDetailsDO.containsTable("SDUser")) {
			sdUserRow = CIDetailsDO.getFirstRow("SDUser");
		}
		
		// OTHERMAPTO on the CI type row sets at most one flag: "User" marks a requester CI,
		// "groups" a support group and "Department" a department. Any other value or a missing row
		// leaves all three false.
		if(ciTypeRow != null && ciTypeRow.get("OTHERMAPTO") !=null && ciTypeRow.get("OTHERMAPTO").equals("User")) {
			isRequester = true;
		} else if(ciTypeRow != null && ciTypeRow.get("OTHERMAPTO") !=null && ciTypeRow.get("OTHERMAPTO").equals("groups")) {
			isSupportGrp = true;
		} else if(ciTypeRow != null && ciTypeRow.get("OTHERMAPTO") !=null && ciTypeRow.get("OTHERMAPTO").equals("Department")) {
			isDept = true;
		}

		if(isSWType)
		{
			// Software-type CIs also get their licence details as a Hashtable.
			Hashtable swLicenseDetails = CMDBUtil.getInstance().getCISWLicenseDetails(ciId,request);
			request.setAttribute("swLicenseDetails", swLicenseDetails);
		}

		if(isTech)
		{
			String cost_unit = ServiceDeskUtil.getInstance().getDefaultCurrency();
			request.setAttribute("cost_unit", cost_unit);
		}
		
		if(isRequester) {
			String userID = CMDBUtil.getInstance().getUserId(ciId).toString();
			request.setAttribute("userId", userID);
			request.setAttribute("multipleEmailIds", UserAdminUtil.getInstance().getSecondaryEmailofRequester(new Long(userID)));
		}
		
		if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
			if(isSupportGrp) {
				// The CI's own site id is the starting point for the site-admin check below.
				Long ciSiteID = (Long)CIDetailsDO.getFirstValue("CI", "SITEID");
				List associatedSites =  ServiceDeskUtil.getInstance().getTechSiteIDs(ServiceDeskUtil.getInstance().getUserId());
				Long referedSiteID = AdminOperationalUtil.getInstance().getReferedSiteID(ciSiteID, 4);

				// Whenever the referred site id is null or not the same Long object as the CI's
				// site, the check uses the referred id.
				if (referedSiteID == null || (referedSiteID != null && referedSiteID != ciSiteID) ) {
					ciSiteID = referedSiteID;
				}

				// Access passes for SDAdmin, when CMDB is enabled, or for an SDSiteAdmin whose
				// associated sites contain the resolved site id. A null site id fails the
				// site-admin branch.
				if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || CMDBUtil.getInstance().isCMDBEnabled(request) || (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && ciSiteID != null && associatedSites.contains(ciSiteID))) {
					/* All permissions are here. So show details */
				}
				else{
					return mapping.findForward("AuthError");
				}
				Criteria grpCrt = new Criteria(Column.getColumn("QueueDefinition","CIID"), ciId, QueryConstants.EQUAL);
				// The queue definition is looked up by the CI's original SITEID, not by the
				// referred site id used in the access check.
				DataObject gpTechDO = AdminOperationalUtil.getInstance().getQueueDefintionDO((Long)CIDetailsDO.getFirstValue("CI", "SITEID"),grpCrt);
				Iterator gpItr = gpTechDO.get("Queue_Technician", "TECHNICIANID");
				// Builds a comma-joined list of technician names. For example, two technicians
				// give "name1,name2", and a queue with no technicians leaves "-".
				String gpTechs = "-";
				while(gpItr.hasNext()) {
					Long techId = (Long)gpItr.next();
					if(gpTechs.equals("-")) {
						gpTechs = ServiceDeskUtil.getInstance().getUserName(techId);
					} else {
						gpTechs = gpTechs+","+ServiceDeskUtil.getInstance().getUserName(techId);
					}
				}
				request.setAttribute("groupTechs", gpTechs);

				Row queueRow = gpTechDO.getRow("QueueDefinition");
				// The queue id found here links this CI to its support group in the API search
				// that follows.
				Long queueID = queueRow.getLong("QUEUEID");

				JSONObject asso_search_criteria = new JSONObject();
				asso_search_criteria.put("field", "support_group.id");
				asso_search_criteria.put("condition", "is");
				asso_search_criteria.put("value", queueID);
				
				JSONObject asso_list_info = new JSONObject();
				// Asks the API for the first 100 role associations of this support group, sorted
				// by role name.
				asso_list_info.put("row_count", 100);
				asso_list_info.put("start_index", 0);
				asso_list_info.put("search_criteria", asso_search_criteria);
				asso_list_info.put("sort_field", "group_role.name");

				JSONArray groupRoleAssocDetails = SDPAPIUtil.getJSONArrayForEntity("support_group_role_association", asso_list_info, null, true, false);

				request.setAttribute("groupRoleDetails", groupRoleAssocDetails);
			}
			else if(isDept) {
				DataObject deptDO = ServiceDeskUtil.getInstance().getDepartmentDO();
				Criteria deptCrit = new Criteria(Column.getColumn("PortalDepartments","CIID"), ciId, QueryConstants.EQUAL);
				// The portal department row is found by CIID. Its DEPTID then selects the
				// department definition whose DEPTHEADID names the head.
				Row portdeptRow = deptDO.getRow("PortalDepartments",deptCrit);
				Row deptRow = deptDO.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"), portdeptRow.get("DEPTID"), QueryConstants.EQUAL));
				Long deptHeadID = (Long)deptRow.get("DEPTHEADID");
				// Without a department head the view shows "-" instead of a name.
				if(deptHeadID != null) {
					request.setAttribute("deptHead", ServiceDeskUtil.getInstance().getUserName(deptHeadID));
				} else {
					request.setAttribute("deptHead", "-");
				}
			}
			if(isRequester || isTech) {
				String userId = CMDBUtil.getInstance().getUserId(ciId).toString();
				if(isTech)
					request.setAttribute("technicianID", userId);
				String loginName = (String)ServiceDeskUtil.getInstance().getLoginNameFor(userId);


				// The bridge class is loaded by name and a new instance is created on each
				// request. A load failure propagates as an exception from execute.
				AeSdpBridgeInterface sdpBridge =  (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				String projectRole = sdpBridge.getUserDefaultProjectRoleString(new Long(userId));
				request.setAttribute("loginName", loginName);
				request.setAttribute("projectRole", projectRole);
				String domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(new Long(userId));
				request.setAttribute("domainName", domainName);

				// Employee id, SMS address and reporting manager come from the SDUser row of the
				// CI details, so they are only set when that table is present.
				if(sdUserRow != null) {
					request.setAttribute("employeeID", (String)sdUserRow.get("EMPLOYEEID"));
					request.setAttribute("smsID", (String)sdUserRow.get("SMSMAILID"));
					Long reportingTo = (Long)sdUserRow.get("REPORTINGTO");
					request.setAttribute("reportingToName", ServiceDeskUtil.getInstance().getUserName(reportingTo));
				}	
				// Starts as the localized "no" and becomes "yes" when the user is listed as a
				// service request approver or is head of any department.
				String isSRApprover = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.settings.no");
				Column col = Column.getColumn("SRApproverDetails","APPROVER");
				Criteria cer = new Criteria(col, userId, QueryConstants.EQUAL);
				DataObject apprDO = DataAccessUtil.getInstance().get("SRApproverDetails", cer);

				Column deptCol = Column.getColumn("DepartmentDefinition","DEPTHEADID");
				Criteria deptcri = new Criteria(deptCol, userId, QueryConstants.EQUAL);
				DataObject deptDO = DataAccessUtil.getInstance().get("DepartmentDefinition", deptcri);
				if(apprDO.containsTable("SRApproverDetails") || deptDO.containsTable("DepartmentDefinition")) {
					isSRApprover = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.settings.yes");
				}
				request.setAttribute("isSRApprover", isSRApprover);
				if(isRequester) {
					// Only requester CIs get a manager role label; see getManagerRoleString.
					String strMgrRole = getManagerRoleString(request ,userId);
					request.setAttribute("managerRole", strMgrRole);
				}
			}
		}
		else {
			// Asset builds set only the login, domain, employee id and reporting manager, with no
			// project role, approver or manager role data.
			if(isRequester || isTech) {
				String userId = CMDBUtil.getInstance().getUserId(ciId).toString();
				String loginName = (String)ServiceDeskUtil.getInstance().getLoginNameFor(userId); 
				request.setAttribute("loginName", loginName);
				String domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(new Long(userId));
				request.setAttribute("domainName", domainName);
				if(sdUserRow != null) {
					request.setAttribute("employeeID", (String)sdUserRow.get("EMPLOYEEID"));
					Long reportingTo = (Long)sdUserRow.get("REPORTINGTO");
					request.setAttribute("reportingToName", ServiceDeskUtil.getInstance().getUserName(reportingTo));
				}
			}
		}

		Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("CMDB", ciId);
		request.setAttribute("attDetails", attDetails);

		/**
		 * this method updates the recent items list
		 */
		ServiceDeskUtil.getInstance().updateRecentItemsList(ciId, "CI", ServiceDeskUtil.getInstance().getLoggedInUserID(request));

		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
		request.setAttribute("isIndepentType", true);
		
		// ViewOtherCIDetails is the default forward. The steps below may replace it with a reload,
		// admin wizard or deleted-user view.
		attribute = "ViewOtherCIDetails";
		String refreshResource = request.getParameter("reloadWsDetails");
		// A reloadWsDetails parameter with any value returns the reload view at once. The
		// operation_success text is HTML-encoded before it reaches the view.
		if(refreshResource != null)
		{
			attribute = "reloadOtherCIDetails";
			String operation_success = request.getParameter("operation_success");
			if(operation_success != null) {
				request.setAttribute("operation_success", XSSEncoder.getInstance().encodeHTML(operation_success));
			}
			return mapping.findForward(attribute);
		}

		// SDAdmin and SDSiteAdmin users coming from the Admin tab are sent to the admin wizard for
		// the CI's type, if it has one.
		if( (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) 
				&& ( isTech || "Admin".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) ) {
			ArrayList ar = getForwardToParam(ciId);
			request.setAttribute("showAttachments",attribute);

			// A CI type with no wizard target redirects to the plain details view with the ciId
			// appended to the forward's path.
			if(ar.isEmpty() )
			{
				ActionForward af = mapping.findForward("ViewOtherCIDetails");
				String path = af.getPath();
				path += "?ciId="+ciId;
				af = new ActionForward(path);

				return af;
			}

			if(request.getParameter("deletedUser")!=null) {
				attribute = "viewDelUserDetails";
				return mapping.findForward(attribute);
			}
			String scid = (String)ar.get(0);
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
			attribute = "ViewOtherCIDetailsInAdmin";

			ActionForward af = mapping.findForward("ViewOtherCIDetailsInAdmin");
			String path = af.getPath();
			request.setAttribute("showWizard","true");
			// The target is added with "&" if the forward path already has a query string,
			// otherwise with "?". For example, "/a.do" becomes
			// "/a.do?forwardTo=requester&task=requester".
			if(path.contains("?")) {
				path += "&forwardTo="+ar.get(0)+"&task="+ar.get(1);
			}else {
				path += "?forwardTo="+ar.get(0)+"&task="+ar.get(1);
			}
			af = new ActionForward(path);

			return af;
		}

		refreshResource = request.getParameter("reloadWsDetails");
		if(refreshResource != null) {
			attribute = "reloadCIDetails";
			String operation_success = request.getParameter("operation_success");
			if(operation_success != null) {
				request.setAttribute("operation_success", XSSEncoder.getInstance().encodeHTML(operation_success));
			}
		}
		
		// Returning from a CMDB add marks the operation as successful for the view.
		if(request.getParameter("fromcmdbadd") !=null && request.getParameter("fromcmdbadd").equals("add")){
			request.setAttribute("operation_success", "true");
		}

		// Only SDAdmin users get the deleted-user view through this path. Other users keep the
		// forward chosen above.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && request.getParameter("deletedUser")!=null) {
			attribute = "viewDelUserDetails";
		}
		
		// showAttachments is set only when the default details view is being used.
		if(attribute.equals("ViewOtherCIDetails")) {
			request.setAttribute("showAttachments",attribute);
		}
		return mapping.findForward(attribute);
	}
	
	/**
	 * Returns the admin wizard target as a pair: index 0 is the forwardTo value and index 1 is the
	 * task value, and both hold the same word. An empty list means the CI type has no wizard. The
	 * type name is compared with each edited CI type name in turn. The service check runs
	 * separately from the user, department and support group chain, so two matches add four
	 * entries, and callers read only the first two.
	 */
	protected ArrayList getForwardToParam(Long ciID) throws Exception{
		ArrayList ar = new ArrayList();
		
		String ciTypeName = CMDBUtil.getCITypeName(CMDBUtil.getInstance().getCITypeId(ciID));
		
		if("User".equals(ciTypeName) && ServiceDeskUtil.getInstance().isRequester(ciID)){
			ciTypeName = "User";
		}
		
		// In IT help desk mode the service type is named "IT Service"; otherwise it is "Services".
		if(MDHSettings.getInstance().isITHelpdesk()) {
			if(CMDBUtil.getInstance().getEditedCIType("IT Service").equals(ciTypeName)) {
				ar.add("service");
				ar.add("service");
			}
		}else if(CMDBUtil.getInstance().getEditedCIType("Services").equals(ciTypeName)) {
			ar.add("service");
			ar.add("service");
		}

		if(CMDBUtil.getInstance().getEditedCIType("User").equals(ciTypeName)) {
			ar.add("requester");
			ar.add("requester");
		}
		else if(CMDBUtil.getInstance().getEditedCIType("Department").equals(ciTypeName)) {
			ar.add("department");
			ar.add("department");
		}
		else if(CMDBUtil.getInstance().getEditedCIType("Support Group").equals(ciTypeName)) {
			ar.add("queues");
			ar.add("queues");
		}
		
		return ar;	
	}
	/**
	 * Maps the user's manager role to a localized label: department, site or all requests. Any
	 * other value, including null, keeps the "own requests" label.
	 */
	protected String getManagerRoleString(HttpServletRequest request , String userId) throws Exception {
		Integer mRole = ServiceDeskUtil.getInstance().getManagerRoleFor(new Long(userId));
		String managerRole = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterDef.OwnRequests");
		if (UserAdminUtil.MANAGERROLE_DEPT_REQUEST.equals(mRole))
		{
			managerRole = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterDef.DeptRequests");
		}
		else if (UserAdminUtil.MANAGERROLE_SITE_REQUEST.equals(mRole))
		{
			managerRole =ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterDef.SiteRequests");
		}
		else if (UserAdminUtil.MANAGERROLE_ALL_REQUEST.equals(mRole))
		{
			managerRole = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterDef.AllRequests");
		}
		return managerRole;
	}
}
