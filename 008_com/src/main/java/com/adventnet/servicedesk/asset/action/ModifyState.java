/*
 * Struts action that sets a new state on a batch of inventory resources and, when the state keeps
 * ownership, assigns an owner user or department, a loan period, or (for components) a parent
 * asset. execute first checks the permission; with no state chosen it fills the request with what
 * the selection page needs, and with a state it dispatches to handleAssociationChange,
 * handleOwnerChange or handleStateChange. Each helper splits the semicolon-separated resource IDs
 * from the form, keeps those the user may see under restricted access, and resolves them through
 * CMDBUtil.getResourceIDVec. Updates run inside user transactions from ResourcesUtil, and outcomes
 * reach the page as request attributes.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.AssignOwnerForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.Select2Util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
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

public class ModifyState extends Action {

	private Logger logger = Logger.getLogger(ModifyState.class.getName());

	private StringUtil strUtil = new StringUtil();

	/**
	 * Users without the "ModifyInventoryWS" permission go straight to the "AuthError" forward.
	 * Otherwise the result is either the form again ("modifyState") or the message page
	 * ("dispMsgModifyState").
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")) {
			return mapping.findForward("AuthError");
		}
		AssignOwnerForm f = (AssignOwnerForm) form;
		// Only the presence of "firstTime" matters, not its value; it tells the page to hide the
		// state field.
		String assignOwner = request.getParameter("firstTime");
		if (assignOwner != null) {
			request.setAttribute("hideState", "true");
		}
		// The literal string "null" counts as absent for both type parameters. Either type
		// resolving to the resource type "Component" marks the request as a component. Both values
		// must be numeric, because they are parsed before the try block below.
		String componentType = request.getParameter("componentTypeID");
		String ciType = request.getParameter("ciTypeId");
		boolean isComponent = false;
		if (componentType != null && !"null".equals(componentType)) {
			Long componentTypeId = new Long(componentType);
			String resType = AssetUtil.getInstance().getResourceTypeForComponentTypeId(componentTypeId);
			if ("Component".equals(resType)) {
				isComponent = true;
			}
		}
		if (ciType != null && !"null".equals(ciType)) {
			Long ciTypeId = new Long(ciType);
			String resType = CMDBUtil.getInstance().getResourceTypeForCITypeId(ciTypeId);
			if ("Component".equals(resType)) {
				isComponent = true;
			}
		}
		// Stays "modifyState" when nothing is done; each completed branch switches it to the
		// message page.
		String forwardTo = "modifyState";
		String resourceState = f.getResourceState();
		// A null or empty state means the form is being shown for the first time, which leads to
		// the setup branch at the end.
		if (resourceState != null && !"".equals(resourceState)) {
			try {
				Long resourceStateId = new Long(resourceState);
				String changeComment = request.getParameter("changeComment");
				Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
				String setOwner = f.getSetOwner();
				String isStateChange = f.getIsStateChange();
				JSONObject stateJSON = ResourceStateInfoUtil.getInstance().getResourceStateDetails(resourceStateId);
				// The state details JSON is read with lowercase keys; optBoolean yields false when
				// a key is absent, so an unknown flag disables that behaviour.
				Boolean isOwnershipEnabled = stateJSON.optBoolean("MAINTAINOWNERSHIP".toLowerCase());
				Boolean isOwnerMandatory = stateJSON.optBoolean("ISOWNERSHIPMANDATORY".toLowerCase());
				// A non-null setOwner marks an owner-assignment submission, and the component flag
				// is then taken from the form rather than from the request's type parameters.
				if (setOwner != null) {
					isComponent = f.getIsComponent();
					String asset = f.getAsset();
					String user = f.getUser();
					String department = f.getDepartment();
					// "0" and "-1" are the placeholder ids of the pickers and mean that no user or
					// department was chosen; compare the id 0 defaults built in the setup branch.
					if (user.equals("0") || user.equals("-1")) {
						user = null;
					}
					if (department.equals("0") || department.equals("-1")) {
						department = null;
					}
					// Components are linked to a parent asset rather than given an owner. If the
					// state does not maintain ownership or no asset ("0" or missing) was picked,
					// the code falls back to a plain state change by setting isStateChange.
					if (isComponent) {
						if (isOwnershipEnabled && asset != null && !asset.equals("0")) {
							handleAssociationChange(f, asset, new Long(resourceState), userID, changeComment);
							request.setAttribute("OwnerAssigned", "true");
							request.setAttribute("operation_success", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.resource.state.success.ownerassign"));
						} else {
							isStateChange = "true";
						}
					} else if (isOwnershipEnabled && (user != null || department != null)) {
						String isLeased = f.getIsLeased();
						boolean isLease = false;
						Long leaseStartLong = null;
						Long leaseEndLong = null;
						// Only the presence of isLeased matters; both lease dates are then parsed
						// in the yyyy-MM-dd pattern into Long values.
						if (isLeased != null) {
							String leaseStart = f.getLeaseStart();
							String leaseEnd = f.getLeaseEnd();
							leaseStartLong = new Long(DateTime.dateInLong(leaseStart, "yyyy-MM-dd"));
							leaseEndLong = new Long(DateTime.dateInLong(leaseEnd, "yyyy-MM-dd"));
							isLease = true;
						}
						// For loans the visible IDs are counted before any update: with 101
						// visible IDs the exception is thrown, and the generic handler below turns
						// it into a failure message and a rollback.
						if (isLease) {
							String resourceIds = f.getResourceIds();
							Vector v = new Vector();
							if (resourceIds != null) {
								String[] tmp = resourceIds.split(";");
								for (int i = 0; i < tmp.length; i++) {
									boolean isUserAllowedToViewAsset = true;
									if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
										isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(tmp[i])); /* Security Check */
									}
									if (isUserAllowedToViewAsset) {
										v.add(tmp[i]);
									}
								}
							}
							if (v.size() > 100) {
								throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.loan.asset.max"));
							}
						}
						JSONObject resultData = handleOwnerChange(f, resourceStateId, user, department, isLease, leaseStartLong, leaseEndLong, userID, changeComment);
						SDResourceBundle bnd = new SDResourceBundle(request);
						String message = bnd.getString("sdp.inventory.resource.state.success.ownerassign");
						String operation = "operation_success";

						// The message defaults to success. With, say, 5 resolved IDs of which 2
						// are components, {0} becomes "2" in the partial message. With 3 IDs all
						// components, Assets equals Components, so the failure text and
						// "operation_failed" replace it.
						if (resultData.optBoolean("OwnerAssigned")) {
							int assets = resultData.optInt("Assets");
							int components = resultData.optInt("Components");

							if (components > 0) {
								message = bnd.getString("sdp.inventory.resource.state.fail.asset.component").replace("{0}", String.valueOf(components));
							}

							if (assets == components) {
								message = bnd.getString("sdp.inventory.resource.state.fail.owner.component");
								operation = "operation_failed";
							}
						}
						request.setAttribute(operation, message);
					} else {
						isStateChange = "true";
					}
					forwardTo = "dispMsgModifyState";
				}
				// A plain state change runs when one was requested or forced above, or when the
				// state does not maintain ownership. A state that demands an owner refuses it with
				// a message, naming the asset for components and the owner otherwise.
				if (((isStateChange != null && isStateChange.equals("true")) || !isOwnershipEnabled)) {
					if (isOwnerMandatory) {
						if (isComponent) {
							ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.listview.state.assetmandatory"), false);
						} else {
							ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.listview.state.ownermandatory"), false);
						}
					} else {
						// A ServiceDeskException here is reported as a license failure, rolled
						// back, and ends the request on the message page. Any other exception is
						// only printed, and control continues to the success attribute.
						try {
							handleStateChange(f, new Long(resourceState), userID, changeComment);
						} catch (ServiceDeskException sde) {
							logger.log(Level.SEVERE, "Exception occurred.", sde);
							Hashtable ht = new Hashtable();
							String msg = sde.getMessage();
							ht.put("ER_LICENSE_WSCOUNT_VIOLATION", msg);
							request.setAttribute("license_failed", "true");
							ServiceDeskUtil.rollback("Exception while rolling back transaction, state change.");
							return mapping.findForward("dispMsgModifyState");
						} catch (Exception e) {
							e.printStackTrace();
						}
						request.setAttribute("operation_success", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.resource.state.success.changestate"));
						forwardTo = "dispMsgModifyState";
					}
				}
			} catch (ServiceDeskException sde) {
				logger.log(Level.SEVERE, "Exception occurred.", sde);
				Hashtable ht = new Hashtable();
				String msg = sde.getMessage();
				ht.put("ER_LICENSE_WSCOUNT_VIOLATION", msg);
				request.setAttribute("license_failed", "true");
				ServiceDeskUtil.rollback("Exception while rolling back transaction, state change.");
				return mapping.findForward("dispMsgModifyState");
			} catch (Exception e) {
				String message = "Exception occured while modifying state for resource(s) : " + e.getMessage();
				logger.log(Level.SEVERE, message, e);
				ServiceDeskUtil.addFailureMessage(request, message, true);
				ServiceDeskUtil.rollback("Exception while rolling back transaction, state change.");
				return mapping.findForward("dispMsgModifyState");
			}
			return mapping.findForward(forwardTo);
		} else {
			// The component flag computed from the request is stored on the form so the page can
			// post it back; setOwner then reads it from there.
			f.setIsComponent(isComponent);
			setResourceState(request, "ResourceStates");
			request.setAttribute("resourceStateJSON", ResourceStateInfoUtil.getInstance().getAllResourceStatesAsJSON());
			SDResourceBundle bnd = new SDResourceBundle(request);

			String defaultSiteText = bnd.getString("sdp.admin.technician.addtechnician.nosite");
			if (ServiceDeskUtil.isMSPLicense()) {
				defaultSiteText = bnd.getString("sdp.admin.requesterImportWiz.selectAccount");
			}
			// The default site choice is the all-sites entry with id -1, matching the "-1" site
			// check in handleOwnerChange. Under restricted access, users without the "Resources
			// not in any site" role get only the sites they may select, and the default site text
			// is blanked.
			String selectedAllSitesData = "{id:-1,text: \"" + bnd.getString("sdp.admin.org.technician.organizationdefault") + "\"}";
			Long loggedInUserId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			if (ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
				selectedAllSitesData = Select2Util.getInstance().constructJSONData(ServiceDeskUtil.getInstance().getAllSitesToSelect(loggedInUserId, Integer.valueOf(1), null, null, true), true);
				defaultSiteText = "";
			}
			// These preselected Select2 entries use id 0, which execute later treats as no
			// selection.
			String selectedUserData = "{id : 0, name : \"" + bnd.getString("sdp.inventory.workstations.listview.nojustselectdepartmentmsg") + "\"}";
			String selectedDepartmentData = "{id : 0, text : \"" + bnd.getString("sdp.inventory.workstations.listview.nojustselectusermsg") + "\"}";
			String selectedAssetData = "{id : 0, text : \"" + bnd.getString("sdp.inventory.workstations.listview.selectassetmsg") + "\"}";

			JSONObject selectedDataForSelect2 = new JSONObject();
			selectedDataForSelect2.put("selectedAllSitesData", selectedAllSitesData);
			selectedDataForSelect2.put("defaultSiteText", defaultSiteText);
			selectedDataForSelect2.put("selectedUserData", selectedUserData);
			selectedDataForSelect2.put("selectedDepartmentData", selectedDepartmentData);
			selectedDataForSelect2.put("selectedAssetData", selectedAssetData);

			request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);

		}
		return mapping.findForward(forwardTo);
	}

	/**
	 * Non-expired/disposed resources are handled first and expired/disposed ones afterwards, each
	 * resource in its own begin/commit pair. A failure rolls back only the open transaction,
	 * leaving resources already committed changed, and the exception is rethrown to execute.
	 */
	private void handleStateChange(AssignOwnerForm form, Long stateId, Long userId, String changeComment) throws Exception {
		String resourceIds = form.getResourceIds();
		Vector v = new Vector();
		if (resourceIds != null) {
			String[] tmp = resourceIds.split(";");
			for (int i = 0; i < tmp.length; i++) {
				boolean isUserAllowedToViewAsset = true;
				if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
					isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(tmp[i])); /* Security Check */
				}
				if (isUserAllowedToViewAsset) {
					v.add(tmp[i]);
				}
			}
		}
		Vector resourcesIDs = CMDBUtil.getInstance().getResourceIDVec(v);
		try {
			// Handling the state change to other than expired/disposed state
			// first
			Vector expiredDisposedStateResVector = new Vector();
			for (int i = 0; i < resourcesIDs.size(); i++) {
				// getResourceIDVec returns the IDs as strings, hence the parse.
				Long rId = new Long((String) resourcesIDs.get(i));
				if (AssetUtil.getInstance().isWSInExpiredDisposedState(rId)) {
					// Handling expired/disposed state separately from other
					// states
					expiredDisposedStateResVector.addElement(rId);
				} else {
					// Handle resource state change
					ResourcesUtil.getInstance().getUserTransaction().begin();
					AssetUtil.getInstance().handleState(rId, stateId, userId, true, changeComment);
					ResourcesUtil.getInstance().getUserTransaction().commit();
				}
			}

			// Handling expired/disposed state
			for (int i = 0; i < expiredDisposedStateResVector.size(); i++) {
				Long rId = (Long) expiredDisposedStateResVector.get(i);
				ResourcesUtil.getInstance().getUserTransaction().begin();
				AssetUtil.getInstance().handleState(rId, stateId, userId, true, changeComment);
				ResourcesUtil.getInstance().getUserTransaction().commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ResourcesUtil.getInstance().getUserTransaction().rollback();
			throw e;
		}
	}

	/**
	 * Sorts the resolved IDs into loaned assets, assigned assets and expired/disposed assets, and
	 * counts non-assets as components that are left unchanged. Loaned assets are updated in one
	 * batch transaction; otherwise the assigned batch goes first, then each expired/disposed asset
	 * in its own transaction through the single-ID overload. The returned JSON feeds the message
	 * choice in execute.
	 */
	private JSONObject handleOwnerChange(AssignOwnerForm form, Long stateId, String user, String department, boolean isLease, Long leaseStartLong, Long leaseEndLong, Long userId, String changeComment) throws Exception {
		JSONObject result = new JSONObject();
		String resourceIds = form.getResourceIds();
		Vector v = new Vector();
		if (resourceIds != null) {
			String[] tmp = resourceIds.split(";");
			for (int i = 0; i < tmp.length; i++) {
				boolean isUserAllowedToViewAsset = true;
				if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
					isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(tmp[i])); /* Security Check */
				}
				if (isUserAllowedToViewAsset) {
					v.add(tmp[i]);
				}
			}
		}
		Vector resourcesIDs = CMDBUtil.getInstance().getResourceIDVec(v);
		// Modify ownership
		Vector expiredDisposedStateResVector = new Vector();
		String assetSite = form.getSite();
		// The site "-1" is the all-sites entry and means no site, so the history and the owner
		// change both receive null.
		if (assetSite != null && assetSite.equals("-1")) {
			assetSite = null;
		}
		Long siteId = null;
		if (assetSite != null) {
			siteId = new Long(assetSite);
		}
		try {

			// An empty resolved list returns an empty JSON, so execute finds no OwnerAssigned flag
			// and keeps the default success message.
			if (!resourcesIDs.isEmpty()) {
				int components = 0;
				ArrayList loaned_assets = new ArrayList();
				ArrayList asssigned_assets = new ArrayList();
				for (int i = 0; i < resourcesIDs.size(); i++) {
					Long rId = new Long((String) resourcesIDs.get(i));
					// Every asset gets a site-change history entry before its owner is changed,
					// whichever list it lands in.
					Boolean isAsset = AssetUtil.getInstance().isAsset(rId);
					if (isAsset) { // we are handling the modify owner for only
						// assets...

						handleCIHisForSiteChanges(rId, siteId);

						// For loans the expired/disposed check is skipped, so every asset goes to
						// the loan batch.
						if (isLease) {
							loaned_assets.add(rId);
						} else {
							if (AssetUtil.getInstance().isWSInExpiredDisposedState(rId)) {
								// Handling expired/disposed state separately
								// from other states
								expiredDisposedStateResVector.addElement(rId);
							} else {
								asssigned_assets.add(rId);
							}
						}
					} else {
						components++;
					}
				}

				if (loaned_assets.size() > 0) {
					Long[] resources = new Long[loaned_assets.size()];
					for (int i = 0; i < loaned_assets.size(); i++) {
						resources[i] = (Long) loaned_assets.get(i);
					}
					ResourcesUtil.getInstance().getUserTransaction().begin();
					AssetUtil.getInstance().handleOwnerChange(false, resources, stateId, user, department, assetSite, isLease, leaseStartLong, leaseEndLong, userId, changeComment);
					ResourcesUtil.getInstance().getUserTransaction().commit();
				} else {
					if(asssigned_assets.size() > 0){
						Long[] resources = new Long[asssigned_assets.size()];
						for (int i = 0; i < asssigned_assets.size(); i++) {
							resources[i] = (Long) asssigned_assets.get(i);
						}
						ResourcesUtil.getInstance().getUserTransaction().begin();
						AssetUtil.getInstance().handleOwnerChange(false, resources, stateId, user, department, assetSite, isLease, leaseStartLong, leaseEndLong, userId, changeComment);
						ResourcesUtil.getInstance().getUserTransaction().commit();
					}
					// Handling expired/disposed state
					for (int i = 0; i < expiredDisposedStateResVector.size(); i++) {
						Long rId = (Long) expiredDisposedStateResVector.get(i);
						ResourcesUtil.getInstance().getUserTransaction().begin();
						AssetUtil.getInstance().handleOwnerChange(rId, stateId, user, department, assetSite, isLease, leaseStartLong, leaseEndLong, userId, changeComment);
						ResourcesUtil.getInstance().getUserTransaction().commit();
					}
				}
				result.put("OwnerAssigned", true);
				// "Assets" holds the total resolved count, components included, which is why
				// execute compares it with "Components" to detect a batch of only components.
				result.put("Assets", resourcesIDs.size());
				result.put("Components", components);				
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			ResourcesUtil.getInstance().getUserTransaction().rollback();
			throw e;
		}
	}

	/**
	 * Turns each ResourceState row into an id/name pair for the page's state dropdown, stored
	 * under arrayName ("ResourceStates" from execute).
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
		logger.log(Level.INFO, "ResourceStates are set");
	}

	/**
	 * Reads the resource's current SITEID from ResourceLocation, leaving it null when there is no
	 * row. It then passes the new and previous site, in that order, as one list to the CI history
	 * for "SDOrganization". A null siteId is added as is.
	 */
	private void handleCIHisForSiteChanges(Long resourceId, Long siteId) throws Exception {
		// this happens only for assets
		Long previousSite = null;
		ArrayList array = new ArrayList();
		Criteria cr = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, 0);
		DataObject resLDO = DataAccessUtil.getInstance().get("ResourceLocation", cr);
		if (resLDO.containsTable("ResourceLocation")) {
			previousSite = (Long) resLDO.getFirstValue("ResourceLocation", "SITEID");
		}
		array.add(siteId);
		array.add(previousSite);
		CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, CMDBUtil.getInstance().getConfigurationItemID(resourceId), "SDOrganization", 2, null, array, null);

	}

	/**
	 * All resolved components share one transaction, committed only after the loop. Each component
	 * is linked to the chosen asset, and the asset's own site, looked up through ResourceLocation,
	 * is passed for both site arguments; it is null when the asset has no location row.
	 */
	private void handleAssociationChange(AssignOwnerForm form, String asset, Long stateId, Long userId, String comment) throws Exception {
		String resourceIds = form.getResourceIds();
		Vector v = new Vector();
		if (resourceIds != null) {
			String[] tmp = resourceIds.split(";");
			for (int i = 0; i < tmp.length; i++) {
				boolean isUserAllowedToViewAsset = true;
				if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
					isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(tmp[i])); /* Security Check */
				}
				if (isUserAllowedToViewAsset) {
					v.add(tmp[i]);
				}
			}
		}
		Vector resourcesIDs = CMDBUtil.getInstance().getResourceIDVec(v);
		ResourcesUtil.getInstance().getUserTransaction().begin();
		for (int i = 0; i < resourcesIDs.size(); i++) {
			Long rId = new Long((String) resourcesIDs.get(i));
			if (rId != null) {
				// The asset id and its site lookup do not depend on rId, so every iteration
				// repeats the same query.
				Long assetId = new Long(asset);
				Criteria resoLocationCriteria = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), assetId, 0);
				DataObject resoLocationDO = DataAccessUtil.getInstance().get("ResourceLocation", resoLocationCriteria);
				Long assetSiteID = null;
				if (resoLocationDO.containsTable("ResourceLocation")) {
					Row siteRow = resoLocationDO.getFirstRow("ResourceLocation");
					assetSiteID = (Long) siteRow.get("SITEID");
				}
				AssetUtil.getInstance().handleAssociationChange(rId, asset, stateId, userId, assetSiteID, assetSiteID, comment);
			}
		}
		ResourcesUtil.getInstance().getUserTransaction().commit();
	}
}
