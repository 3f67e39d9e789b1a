/*
 * Handles the Struts form that assigns an owner, an associated asset or a new state to one
 * resource, and that pre-fills the same form when it first opens. execute first checks the edit
 * permission and the per-user resource check, then reads the resource's current site through a
 * left join to SDOrganization. One of three paths follows: a state-only change, an ownership save,
 * or loading the current owner, department, asset and lease into the form and request. Each write
 * runs between getUserTransaction().begin() and commit(), with ServiceDeskUtil.rollback in the
 * catch blocks. When a resourcePage forward is named, the action answers with a redirect path
 * carrying wsId and reload flags instead of the form view.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.AssignOwnerForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.Select2Util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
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
 * Stateless apart from the logger, so each request keeps all of its working state in locals, the
 * form bean and request attributes.
 */
public class AssignOwnerAction extends Action {
	/**
	 * Used for the ServiceDeskException branches; other exceptions are printed with
	 * printStackTrace instead.
	 */
	private Logger logger = Logger.getLogger(AssignOwnerAction.class.getName());

	/**
	 * Returns one of three things: "AuthError", a forward that re-renders the assign form
	 * (showAssignForm or showAssignFormForComponent), or a new ActionForward built from the
	 * resourcePage mapping plus query parameters. The branch taken depends on isStateChange,
	 * setOwner and resourceState in the form, and on whether the chosen state maintains ownership.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// Checked before anything is read, so a user without the ModifyInventoryWS permission gets
		// AuthError and no query runs.
		if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")) {
			return mapping.findForward("AuthError");
		}
		AssignOwnerForm f = (AssignOwnerForm) form;
		// The request parameter wins over the form value. The form is updated with the chosen id
		// so a later post of the same form still carries it. The request attribute holds only the
		// raw parameter, which may be null.
		String rId = request.getParameter("resourceId");
		request.setAttribute("resourceId", rId);
		if (rId == null) {
			rId = f.getWorkstationId();
		}

		if (rId != null) {
			f.setWorkstationId(rId);
		}
		
		// Follows the same precedence as the resource id. A non-empty resourcePage later changes
		// every response into a redirect built from that mapping's path.
		String resourcePage  = request.getParameter("resourcePage");
        if(resourcePage == null){
        	resourcePage  = f.getResourcePage();
        }
        if(resourcePage != null){
        	f.setResourcePage(resourcePage);
        }
		
        String assignOwner= request.getParameter("assignOwner");
        if(assignOwner!=null){
        	// The JSP reads hideState only for its presence; any value of assignOwner sets it.
        	request.setAttribute("hideState","true");
        }
		Long resourceId = new Long(rId);

		// This per-user check runs after the permission check. Failing it sends a localized
		// privilege message in ErrorMsg along with AuthError.
		boolean isUserAllowed = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), resourceId);
		if (!isUserAllowed) {
			String ErrorMsg = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.common.userprivilege");
			request.setAttribute("technicianAllowed", "false");
			request.setAttribute("ErrorMsg", ErrorMsg);
			return mapping.findForward("AuthError");
		}

		// ciId is appended to most redirect URLs and passed to the CI history call after an
		// ownership save.
		Long ciId = CMDBUtil.getInstance().getConfigurationItemID(resourceId);
		String forward = "showAssignForm";

		// code to get current site association of resources
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ResourceLocation"));
		String[] rSiteId = new String[] { "SITEID" };
		String[] orgId = new String[] { "ORG_ID" };
		Join join_orgid = new Join("ResourceLocation", "SDOrganization", rSiteId, orgId, Join.LEFT_JOIN);
		sq.addJoin(join_orgid);

		sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
		sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
		sq.addSelectColumn(Column.getColumn("ResourceLocation", "RESOURCEID"));
		sq.addSelectColumn(Column.getColumn("ResourceLocation", "SITEID"));

		Criteria resoLocationCriteria = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
		sq.setCriteria(resoLocationCriteria);
		DataObject resoLocationDO = DataAccessUtil.getInstance().get(sq);

		Long previousSiteID = null;
		String siteName = "";
		// A SITEID of 0 is treated the same as null: previousSiteID keeps the raw value, but
		// siteName stays "". The organization row is read only for a real site id.
		if (resoLocationDO.containsTable("ResourceLocation")) {
			Row siteRow = resoLocationDO.getFirstRow("ResourceLocation");
			previousSiteID = (Long) siteRow.get("SITEID");
			if (previousSiteID != null && previousSiteID.longValue() != 0) {
				Row orgRow = resoLocationDO.getFirstRow("SDOrganization");
				siteName = (String) orgRow.get("NAME");
			}
		}

		request.setAttribute("selectedSiteName", siteName);
		
		if(f.getViewName() != null){
			request.setAttribute("viewName", f.getViewName());
		}

		String changeComment = null;

		try {

			changeComment = request.getParameter("changeComment");

			Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			SDResourceBundle bnd = new SDResourceBundle(request);

			JSONObject selectedDataForSelect2 = new JSONObject();
			// These defaults are object literals with unquoted keys, built by string concatenation
			// and stored as plain strings. The id -1 for "default site" and id 0 for the asset,
			// user and department placeholders are the same values the save path later maps back
			// to null.
			String selectedSiteData = "{id : -1, text : \"" + bnd.getString("sdp.admin.org.technician.organizationdefault") + "\"}";
			String defaultSiteText = bnd.getString("sdp.admin.technician.addtechnician.nosite");
			
			if(ServiceDeskUtil.isMSPLicense())
			{
				defaultSiteText = bnd.getString("sdp.admin.requesterImportWiz.selectAccount");
			}
			// A restricted technician without the "Resources not in any site" role gets the site
			// preselected from the sites they may see. The empty defaultSiteText means no "no
			// site" choice is shown.
			if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))
			{
				Select2Util select2UtilObj = Select2Util.getInstance();
				selectedSiteData = select2UtilObj.constructJSONData(ServiceDeskUtil.getInstance().getAllSitesToSelect(userID, 1 , null, null, true),true); 
				defaultSiteText = "";
			}
			String selectedAssetData = "{id : 0, text : \"" + bnd.getString("sdp.inventory.workstations.listview.selectassetmsg") + "\"}";
			String selectedUserData = "{id : 0, name : \"" + bnd.getString("sdp.inventory.workstations.listview.nojustselectdepartmentmsg") + "\"}";
			String selectedDepartmentData = "{id : 0, text : \"" + bnd.getString("sdp.inventory.workstations.listview.nojustselectusermsg") + "\"}";

			selectedDataForSelect2.put("selectedSiteData", selectedSiteData);
			selectedDataForSelect2.put("defaultSiteText", defaultSiteText);
			selectedDataForSelect2.put("selectedAssetData", selectedAssetData);
			selectedDataForSelect2.put("selectedUserData", selectedUserData);
			selectedDataForSelect2.put("selectedDeptData", selectedDepartmentData);
			

			// isStateChange "true" forces the state-only path. Otherwise a non-null setOwner means
			// the form was submitted to save ownership. With neither set, the code falls through
			// to the pre-fill block, but only when resourceStateId is empty.
			String isStateChange = f.getIsStateChange();
			String resourceStateId = f.getResourceState();
			String setOwner = f.getSetOwner();
			Boolean updateStateChangeOnly = false;
			if ("true".equals(isStateChange)) {
				
				updateStateChangeOnly = true;
			} else if (setOwner != null) {

				// An owner save without a chosen state falls back to the "In Use" state. That id
				// feeds both the ownership check and the later handler calls.
				if (resourceStateId == null || "".equals(resourceStateId)) {
					resourceStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use").toString();
				}
				// Set before any branch so that every form re-render from here on has the Select2
				// defaults.
				request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);
				JSONObject stateJSON = ResourceStateInfoUtil.getInstance().getResourceStateDetails(new Long(resourceStateId));

				// optBoolean returns false when the key is missing, so a state JSON without
				// maintainownership sends the request down the state-only path at the else below.
				Boolean isOwnershipEnabled = stateJSON.optBoolean("MAINTAINOWNERSHIP".toLowerCase());
				if (isOwnershipEnabled) {

					String assignedType = f.getAssignedType();
					String asset = f.getAsset();
					// Collects the new site and then previousSiteID. It is passed to
					// handleAddDeleteCIhistory after the branch, whichever assigned type was used.
					ArrayList array = new ArrayList();
					if ("Associate".equals(assignedType)) {
						String assetSite = f.getAssetSite();
						// "-1" is the id of the default site entry. "-1" and "" both become a null
						// siteId, so the resource is associated with no site.
						if (assetSite != null && assetSite.equals("-1")) {
							assetSite = null;
						}
						Long siteId = null;
						if (assetSite != null && !assetSite.equals("")) {
							siteId = new Long(assetSite);
						}
						// No real asset was picked (placeholder id 0 or -1), so only the state is
						// changed. The state-only block below then checks whether the state
						// requires an owner.
						if (asset == null || asset.equals("0") || asset.equals("-1")) {
							updateStateChangeOnly = true;
						} else {
							// The change test runs before the transaction opens. A transaction is
							// begun and committed even when nothing changed, in which case it
							// holds no writes.
							boolean hasAssociationChanged = AssetUtil.getInstance().hasOwnerChanged(resourceId, asset, resourceStateId);
							ResourcesUtil.getInstance().getUserTransaction().begin();
							if (hasAssociationChanged) {
								AssetUtil.getInstance().handleAssociationChange(resourceId, asset, new Long(resourceStateId), userID, siteId, previousSiteID, changeComment);
							}
							ResourcesUtil.getInstance().getUserTransaction().commit();
						}
						array.add(siteId);
					} else if ("Assign".equals(assignedType)) {
						String assetSite = f.getUserSite();
						if (assetSite != null && assetSite.equals("-1")) {
							assetSite = null;
						}
						Long siteId = null;
						if (assetSite != null && !assetSite.equals("")) {
							siteId = new Long(assetSite);
						}

						String user = f.getUser();
						String department = f.getDepartment();
						// "0" and "-1" come from the user and department placeholders. If both are
						// cleared, nothing is assigned and only the state changes.
						if (user.equals("0") || user.equals("-1")) {
							user = null;
						}
						if (department.equals("0") || department.equals("-1")) {
							department = null;
						}

						if (user == null && department == null) {
							updateStateChangeOnly = true;
						} else {
							String isLeased = f.getIsLeased();

							boolean isLease = false;
							Long leaseStartLong = null;
							Long leaseEndLong = null;
							// Any non-null isLeased value turns on lease handling. Both dates are
							// then parsed in yyyy-MM-dd form into epoch milliseconds for the
							// handlers.
							if (isLeased != null) {
								String leaseStart = f.getLeaseStart();
								String leaseEnd = f.getLeaseEnd();

								leaseStartLong = new Long(DateTime.dateInLong(leaseStart, "yyyy-MM-dd"));
								leaseEndLong = new Long(DateTime.dateInLong(leaseEnd, "yyyy-MM-dd"));

								isLease = true;
							}

							boolean hasAssociationChanged = AssetUtil.getInstance().hasOwnerChanged(resourceId, user, department, resourceStateId);
							// When the owner is unchanged and the form has no lease, an existing
							// ResourceLease row still counts as a change. This makes
							// handleOwnerChange run for a resource that currently has a lease
							// record.
							if (!hasAssociationChanged && !isLease) {

								Criteria c = new Criteria(Column.getColumn("ResourceLease", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
								DataObject rlDO = DataAccessUtil.getInstance().get("ResourceLease", c);
								if (rlDO.containsTable("ResourceLease")) {
									hasAssociationChanged = true;
								}
							}
							ResourcesUtil.getInstance().getUserTransaction().begin();
							if (hasAssociationChanged) {
								AssetUtil.getInstance().handleOwnerChange(resourceId, new Long(resourceStateId), user, department, assetSite, isLease, leaseStartLong, leaseEndLong, userID, previousSiteID, changeComment);
							}
							else if (isLease && user != null && ResourceStateInfoUtil.getInstance().isOwnershipEnabled(new Long(resourceStateId))){
								AssetLoanUtil.getInstance().handleLoanChange(new Long[] {resourceId}, new Long(resourceStateId), user, department, assetSite, isLease, leaseStartLong, leaseEndLong, userID, changeComment, System.currentTimeMillis(),false);
							}
							ResourcesUtil.getInstance().getUserTransaction().commit();
						}
						array.add(siteId);
					}
					array.add(previousSiteID);
					// Runs for both assigned types, even when the branch above changed nothing.
					// array then holds the new site id (possibly null) followed by the previous
					// one.
					CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, ciId, "SDOrganization", 2, null, array, null);
					
					// setting site to workstation only if it is site changed 
					String isSiteChange = f.getIsSiteChange();
					// The site to apply comes from the asset-site field for "Associate" and from
					// the user-site field for every other assignedType. In both cases "-1" means
					// no site.
					if(isSiteChange != null && isSiteChange.equals("true")){
						Long siteId = null;
						if(assignedType.equals("Associate")){
							String assetSite = f.getAssetSite();
							if (assetSite != null && assetSite.equals("-1")) {
								assetSite = null;
							}
							if(assetSite != null){
								siteId = new Long(assetSite);
							}
						}else{
							String assetSite = f.getUserSite();
							if (assetSite != null && assetSite.equals("-1")) {
								assetSite = null;
							}
							if(assetSite != null){
								siteId = new Long(assetSite);
							}
						}
						
						ResourcesUtil.getInstance().getUserTransaction().begin();
						// Runs in its own transaction, separate from the ownership save above. A
						// failure here therefore leaves the already committed ownership change in
						// place.
						AssetUtil.getInstance().handleSiteChange(resourceId, siteId, previousSiteID,true,false);
						ResourcesUtil.getInstance().getUserTransaction().commit();
						
						if(resourcePage != null && !resourcePage.equals("")){
					    	
					    	ActionForward af = mapping.findForward(resourcePage);
					    	
					    	String path = af.getPath();
					    	String succmsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.siteasocciated.success");
					    	// The redirect keeps any existing query string. For example, a path
					    	// with no "?" gets "?wsId=<id>&reloadWsDetails=true…", while a path
					    	// that already has "?" gets "&wsId=…". The success text is appended as
					    	// it comes from the bundle.
					    	if(path.contains("?")){
					    		path= path+"&wsId="+resourceId+"&reloadWsDetails=true&loadDetailsPageAlone=true&operation_success="+succmsg;
						    	}else{
						    		path= path+"?wsId="+resourceId+"&reloadWsDetails=true&loadDetailsPageAlone=true&operation_success="+succmsg;
						    	}
					    	 af = new ActionForward(path);
					    	
					    	return af;
					    } 
						
						// Without a resourcePage, the form is shown again with OwnerAssigned set.
						// Resources that are not assets use the component variant of the form.
						if (AssetUtil.getInstance().isWorkstation(resourceId)) {
							request.setAttribute("isWorkstation", "true");
						}

						boolean isAsset = AssetUtil.getInstance().isAsset(resourceId);
						if (!isAsset) {
							forward = "showAssignFormForComponent";
						}
						request.setAttribute("OwnerAssigned", "true");
						
						return mapping.findForward(forward);
					}
					
					// This is the success response for an ownership save that did not change the
					// site. Unlike the site-change redirect, it also passes ciId.
					if(resourcePage != null && !resourcePage.equals("")){
				    	
				    	ActionForward af = mapping.findForward(resourcePage);
				    	
				    	String path = af.getPath();
				    	String succmsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.ws.assignuser.successmsg");
				    	if(path.contains("?")){
				    		path= path+"&wsId="+resourceId+"&loadDetailsPageAlone=true&reloadWsDetails=true&operation_success="+succmsg+"&ciId="+ciId;
					    	}else{
					    		path= path+"?wsId="+resourceId+"&loadDetailsPageAlone=true&reloadWsDetails=true&operation_success="+succmsg+"&ciId="+ciId;
					    	}
				    	 af = new ActionForward(path);
				    	
				    	return af;
				    }
					
					if (AssetUtil.getInstance().isWorkstation(resourceId)) {
						request.setAttribute("isWorkstation", "true");
					}

					boolean isAsset = AssetUtil.getInstance().isAsset(resourceId);
					if (!isAsset) {
						forward = "showAssignFormForComponent";
					}
					request.setAttribute("OwnerAssigned", "true");
					
					return mapping.findForward(forward);
				} else {
					// The chosen state does not keep an owner, so the ownership fields are ignored
					// and only the state is applied below.
					updateStateChangeOnly = true;
				}
				
			}
			// Reached for an explicit state change, for an owner save with no owner picked, and
			// for a state without ownership.
			if (updateStateChangeOnly) {
				request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);

				Boolean isOwnerMandatory = ResourceStateInfoUtil.getInstance().isOwnershipMandatory(new Long(resourceStateId));
				// A state that requires an owner cannot be set without one. The request reports a
				// failure, and the state stays unchanged. The message names an asset instead of an
				// owner when the resource is not itself an asset.
				if (isOwnerMandatory) {
					

					String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.listview.state.ownermandatory");
					if (!AssetUtil.getInstance().isAsset(resourceId)) {
						message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.listview.state.assetmandatory");
					}
					ServiceDeskUtil.addFailureMessage(request, message, false);
					request.setAttribute("OwnerAssigned", "true");
					if (AssetUtil.getInstance().isWorkstation(resourceId)) {
						request.setAttribute("isWorkstation", "true");
					}
					
					if (resourcePage != null && !resourcePage.equals("")) {

						ActionForward af = mapping.findForward(resourcePage);

						String path = af.getPath();
						if (path.contains("?")) {
							path = path + "&wsId=" + resourceId + "&reloadWsDetails=true&loadDetailsPageAlone=true&ciId=" + ciId;
						} else {
							path = path + "?wsId=" + resourceId + "&reloadWsDetails=true&loadDetailsPageAlone=true&ciId=" + ciId;
						}
						af = new ActionForward(path);

						return af;
					}
					
					return mapping.findForward("showAssignForm");
				}

				// The state change uses its own transaction. A ServiceDeskException from it sets
				// license_failed and, with a resourcePage, redirects without a success message.
				try {
					ResourcesUtil.getInstance().getUserTransaction().begin();
					AssetUtil.getInstance().handleState(resourceId, new Long(resourceStateId), userID, true, changeComment);
					ResourcesUtil.getInstance().getUserTransaction().commit();
				} catch (ServiceDeskException sde) {
					logger.log(Level.SEVERE, "Exception occurred.", sde);
					Hashtable ht = new Hashtable();
					String msg = sde.getMessage();

					ht.put("ER_LICENSE_WSCOUNT_VIOLATION", msg);
					request.setAttribute("license_failed", "true");
					
					if (resourcePage != null && !resourcePage.equals("")) {

						ActionForward af = mapping.findForward(resourcePage);

						String path = af.getPath();
						request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);

						if (path.contains("?")) {
							path = path + "&wsId=" + resourceId + "&loadDetailsPageAlone=true&reloadWsDetails=true&ciId=" + ciId;
						} else {
							path = path + "?wsId=" + resourceId + "&loadDetailsPageAlone=true&reloadWsDetails=true&ciId=" + ciId;
						}
						af = new ActionForward(path);

						return af;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// performing the rollback in case if any exception the transaction may be open
					// since it is a common place for all the state rollback the user transaction if
					// there is any open transaction
					ServiceDeskUtil.rollback("Exception while rolling back transaction, state change.");
				}
				
				
				// Reached after the state change, or after a non-ServiceDesk exception that was
				// only printed. Both cases report the state change as successful.
				request.setAttribute("OwnerAssigned", "true");
				if (AssetUtil.getInstance().isWorkstation(resourceId)) {
					request.setAttribute("isWorkstation", "true");
				}
				
				if (resourcePage != null && !resourcePage.equals("")) {

					ActionForward af = mapping.findForward(resourcePage);

					String path = af.getPath();
					String succmsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.resource.changestate.successfullmessage");
					if(path.contains("?")){
			    		path= path+"&wsId="+resourceId+"&reloadWsDetails=true&loadDetailsPageAlone=true&operation_success="+succmsg+"&ciId="+ciId;
				    	}else{
				    		path= path+"?wsId="+resourceId+"&reloadWsDetails=true&loadDetailsPageAlone=true&operation_success="+succmsg+"&ciId="+ciId;
				    	}
					af = new ActionForward(path);

					return af;
				}
				
				if (AssetUtil.getInstance().isWorkstation(resourceId)) {
					request.setAttribute("isWorkstation", "true");
				}
				return mapping.findForward("showAssignForm");
			}
			// Initial load: no state was submitted, so the form is filled from the resource's
			// saved details instead of being saved. selectedDataForSelect2 is rebuilt from scratch
			// with the real selections.
			if (resourceStateId == null || "".equals(resourceStateId)) {
		
				selectedDataForSelect2 = new JSONObject();
				DataObject resourceDO = AssetUtil.getInstance().getResourceDetails(resourceId);
				Long stateId = (Long) resourceDO.getFirstValue("ResourceState", "RESOURCESTATEID");
				Row resourceRow = resourceDO.getFirstRow("Resources");
				String resourceName = (String) resourceRow.get("RESOURCENAME");
				request.setAttribute("ResourceName", resourceName);

				// The checks below run in order: user, then department, then asset. If an asset
				// association exists, assignedType ends as "Associate" even if a user or
				// department was set before it.
				f.setAssignedType("Assign");
				f.setResourceState(stateId.toString());
				String siteStr = null;
				// A null previous site leaves the site fields null and keeps the default
				// selectedSiteData built earlier.
				if (previousSiteID != null) {
					siteStr = previousSiteID.toString();
				}
				f.setSite(siteStr);
				f.setAssetSite(siteStr);
				f.setUserSite(siteStr);
				request.setAttribute("selectedSiteId", siteStr);
				Select2Util select2UtilObj = new Select2Util();
				HashMap<Long, String> selectedData = new HashMap<Long, String>();
				if (previousSiteID != null) {
					selectedData.put(previousSiteID, siteName);
					selectedSiteData = select2UtilObj.constructJSONData(selectedData, true);
				}
				if (resourceDO.containsTable("AaaUser")) {
					Row aaaUserRow = resourceDO.getFirstRow("AaaUser");
					Long userId = (Long) aaaUserRow.get("USER_ID");
					JSONObject userMap = new JSONObject();
					userMap.put("id", userId);
					userMap.put("name", (String) aaaUserRow.get("FIRST_NAME"));
					selectedUserData = userMap.toString();
					f.setUser(userId.toString());
					f.setAssignedType("Assign");
					request.setAttribute("OwnershipType", "Assign");
					request.setAttribute("isActive", "true");
					if(ServiceDeskUtil.isMSPLicense())
					{
						request.setAttribute("selectedUser", f.getUser());
					}
				}
				if (resourceDO.containsTable("DepartmentDefinition")) {
					Row deptRow = resourceDO.getFirstRow("DepartmentDefinition");
					Long deptId = (Long) deptRow.get("DEPTID");
					f.setDepartment(deptId.toString());
					String deptName = (String) deptRow.get("DEPTNAME");
					selectedData = new HashMap<Long, String>();
					// The department label gets its site name when one is present. For example,
					// department "Sales" with site "North" is shown as "Sales, North", while a
					// blank site name leaves "Sales".
					if (resourceDO.containsTable("deptSite")) {
						Row deptSiteRow = resourceDO.getFirstRow("deptSite");
						String deptSiteName = (String) deptSiteRow.get("NAME");
						if (deptSiteName != null && !"".equals(deptSiteName.trim())) {
							deptName = deptName + ", " + deptSiteName;
						}
					}
					selectedData.put(deptId, deptName);
					selectedDepartmentData = select2UtilObj.constructJSONData(selectedData, true);
					f.setAssignedType("Assign");
					request.setAttribute("OwnershipType", "Assign");
					request.setAttribute("isActive", "true");
					if(ServiceDeskUtil.isMSPLicense())
					{
						request.setAttribute("selectedDepartment", f.getDepartment());
					}
				}
				if (resourceDO.containsTable("AssetToAssetResource")) {
					Row assetRow = resourceDO.getFirstRow("AssetToAssetResource");
					Long ownerRId = (Long) assetRow.get("RESOURCEID");
					f.setAsset(ownerRId.toString());
					selectedData = new HashMap<Long, String>();
					selectedData.put(ownerRId, (String) assetRow.get("RESOURCENAME"));
					selectedAssetData = select2UtilObj.constructJSONData(selectedData, true);
					f.setAssignedType("Associate");
					request.setAttribute("OwnershipType", "Associate");
					request.setAttribute("isActive", "true");
				}

				if (resourceDO.containsTable("ResourceLease")) {
					Row resourceLeaseRow = resourceDO.getFirstRow("ResourceLease");
					Long startTime = (Long) resourceLeaseRow.get("STARTTIME");
					Long endTime = (Long) resourceLeaseRow.get("ENDTIME");
					// Any ResourceLease row marks the form as leased. Each missing start or end
					// time leaves that date field at its current form value.
					f.setIsLeased("true");

					if (startTime != null) {

						String stratTimeSt = DateTime.longdateToString(startTime, "yyyy-MM-dd");
						f.setLeaseStart(stratTimeSt);
					}
					if (endTime != null) {

						String endTimeSt = DateTime.longdateToString(endTime, "yyyy-MM-dd");
						f.setLeaseEnd(endTimeSt);
					}
					request.setAttribute("isLeased", "true");
				}
				
				selectedDataForSelect2.put("selectedSiteData", selectedSiteData);
				selectedDataForSelect2.put("defaultSiteText", defaultSiteText);
				selectedDataForSelect2.put("selectedUserData", selectedUserData);
				selectedDataForSelect2.put("selectedDeptData", selectedDepartmentData);
				selectedDataForSelect2.put("selectedAssetData", selectedAssetData);
				request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);

				boolean isAssetAttached = AssetUtil.getInstance().isAssetAttached(resourceId);
				request.setAttribute("isAssetAttached", String.valueOf(isAssetAttached));

				String type = null;
				if (resourceDO.containsTable("ResourceType")) {
					Row resoTypeRow = resourceDO.getFirstRow("ResourceType");
					type = (String) resoTypeRow.get("TYPE");
				}

				// The component form is used only when no asset is attached and the resource type
				// is not "Asset".
				if ((!isAssetAttached) && (!type.equals("Asset"))) {
					forward = "showAssignFormForComponent";
				}
				// Fills the state drop-down list, and also gives the page every state's details as
				// JSON for client-side checks.
				setResourceState(request, "ResourceStates");
				request.setAttribute("resourceStateJSON", ResourceStateInfoUtil.getInstance().getAllResourceStatesAsJSON());
			}

		} catch (ServiceDeskException sde) {

			ServiceDeskUtil.rollback("Exception while rolling back transaction, AssignOwner.");

			logger.log(Level.SEVERE, "Exception occurred.", sde);
			Hashtable ht = new Hashtable();
			String msg = sde.getMessage();

			ht.put("ER_LICENSE_WSCOUNT_VIOLATION", msg);
			request.setAttribute("license_failed", "true");
			if (resourcePage != null && !resourcePage.equals("")) {

				ActionForward af = mapping.findForward(resourcePage);

				String path = af.getPath();

				if (path.contains("?")) {
					path = path + "&wsId=" + resourceId + "&loadDetailsPageAlone=true&reloadWsDetails=true&ciId=" + ciId;
				} else {
					path = path + "?wsId=" + resourceId + "&loadDetailsPageAlone=true&reloadWsDetails=true&ciId=" + ciId;
				}
				af = new ActionForward(path);

				return af;
			}

		} catch (Exception e) {
			// Other exceptions are printed and rolled back, then the request continues to the
			// default forward with whatever attributes were already set.
			e.printStackTrace();
			
			ServiceDeskUtil.rollback("Exception while rolling back transaction, AssignOwner.");

		}

		// This is forward as last set: showAssignForm, or showAssignFormForComponent after the
		// pre-fill block picked it.
		return mapping.findForward(forward);

	}

	/**
	 * Converts each ResourceState row into a CommonListForm holding the state id as text and its
	 * display name. The list is stored under arrayName in the order that getRows returns.
	 */
	private void setResourceState(HttpServletRequest request, String arrayName) throws Exception {

		ArrayList arrayList = new ArrayList();
		DataObject stateDO = ResourceStateInfoUtil.getInstance().getAllResourceStateDO();
		Iterator it = stateDO.getRows("ResourceState");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Long stateId = (Long) row.get("RESOURCESTATEID");
			String state = (String) row.get("DISPLAYSTATE");
			CommonListForm f = new CommonListForm();
			f.setId(stateId.toString());
			f.setName(state);
			arrayList.add(f);
		}
		request.setAttribute(arrayName, arrayList);

	}
}
