/*
 * Handles button submissions on the asset list page. Each request first needs the inventory-view
 * role. The form's button fields are then tested in a fixed order (new asset, add to group,
 * discover, delete), and the first one that is set decides the forward. Delete and grouping both
 * read selected asset ids from the form and skip any the current user may not access when
 * restricted access is on, then write through the persistence layer. After a delete, resources
 * associated with the removed assets are moved to the "In Store" state, and results reach the page
 * as success or failure messages on the request.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AssetListViewForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class provides the method for handling actions for assets list view
 * page.
 * 
 */
public final class AssetListViewAction extends Action {

	/**
	 * Shared by execute and handleDelete for info, severe and fine level entries.
	 */
	private Logger logger = Logger.getLogger(AssetListViewAction.class.getName());

	/**
	 * This implements the execute method of Action class.
	 * 
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Every path depends on this check, so a user without the view role reaches AuthError
		// before any form field is read.
		if (!(ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS"))) {
			return mapping.findForward("AuthError");
		}
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));

		AssetListViewForm assetListForm = (AssetListViewForm) form;
		request.setAttribute("searchModule", "Asset");

		// The flag is cleared before forwarding, so a later submission through the same form
		// instance is not taken as another new-asset request.
		if (assetListForm.getNewAsset() != null) {
			assetListForm.setNewAsset(null);
			if (assetListForm.getTypeId() != null) {
				// The type id is passed on only when it is not the literal text "null": a value of
				// "5" becomes the typeId attribute, while "null" is dropped.
				if (!assetListForm.getTypeId().equals("null")) {
					request.setAttribute("typeId", assetListForm.getTypeId());
				}
			}
			return mapping.findForward("newAssetForm");
		}

		if (assetListForm.getAddToGroup() != null) {
			// If parsing the group id or saving fails, the exception is only printed and control
			// falls through to the remaining button checks.
			try {
				String groupId = assetListForm.getGroup();
				handleGrouping(new Long(groupId), assetListForm);
				AssetUtil.addSuccessMessage(request, "Asset added to group successfully");
				return mapping.findForward("assetListView");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (assetListForm.getDiscover() != null) {
			logger.log(Level.INFO, "Discover button invoked.");
			assetListForm.setDiscover(null);
			return mapping.findForward("discoverNetworkElement");
		}

		if (assetListForm.getDelete() != null) {
			// Deleting needs a second role on top of the view role checked at the start.
			if (!(ServiceDeskUtil.getInstance().isUserContainsRole("DeleteInventoryWS"))) {
				return mapping.findForward("AuthError");
			}

			try {
				assetListForm.setDelete(null);
				handleDelete(assetListForm);
				String msg = (ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assetListAction.assetsDeleted"));
				AssetUtil.addSuccessMessage(request, msg);
			} catch (DataAccessException dae) {
				logger.log(Level.SEVERE, "Error code : {0}", dae.getErrorCode() + "");
				try {
					String errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(dae.getErrorCode()));
					logger.log(Level.SEVERE, "Error String : {0}", errorStr);
					String message = null;
					if (errorStr != null) {
						message = (ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assetListAction.deletException") + ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorStr));
						if (ServiceDeskUtil.getInstance().isAssetBuild()) {
							message = (ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.inventory.assetListAction.deletException") + ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorStr));
						}
						logger.log(Level.SEVERE, message, dae);
						AssetUtil.addFailureMessage(request, message);
					} else {
						message = (ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assetListAction.deletException"));
						if (ServiceDeskUtil.getInstance().isAssetBuild()) {
							message = (ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.inventory.assetListAction.deletException"));
						}
						logger.log(Level.SEVERE, message, dae);
						AssetUtil.addFailureMessage(request, message);
					}
				} catch (Exception innerE) {
					String message = (ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assetListAction.deletException"));
					if (ServiceDeskUtil.getInstance().isAssetBuild()) {
						message = (ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.inventory.assetListAction.deletException"));
					}
					logger.log(Level.SEVERE, message, innerE);
					AssetUtil.addFailureMessage(request, message);
				}
			} catch (Exception e) {
				logger.log( Level.SEVERE,"Exception while deleting assets.", e);
				String msg = (ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assetListAction.referLogMsg"));
				AssetUtil.addFailureMessage(request, msg);
			}
		}

		// Reached after a delete attempt, after a failed grouping, or when no button field was
		// set.
		return mapping.findForward("assetListView");
	}

	/**
	 * This handles the deletion of the asset(s).
	 * 
	 * @throws Exception
	 */
	private void handleDelete(AssetListViewForm assetListForm) throws Exception {

		// Each checkbox value is parsed as a Long, so a non-numeric entry throws and aborts the
		// whole delete before anything is removed.
		String[] selectedList = assetListForm.getCheckbox();
		AssetUtil assetUtilObj = AssetUtil.getInstance();

		if ((selectedList != null) && (selectedList.length != 0)) {
			ArrayList removeList = new ArrayList();
			ArrayList idList = new ArrayList();
			ArrayList associatedResourcesIds = new ArrayList();
			for (int i = 0; i < selectedList.length; i++) {
				Long assetId = new Long(selectedList[i]);
				boolean is_user_allowed_to_view_asset = true;
				// With restricted access, disallowed ids are dropped without notice. For example,
				// if three assets are selected and one is not permitted, only two are deleted.
				if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
					is_user_allowed_to_view_asset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(assetId));
				}

				if ((is_user_allowed_to_view_asset)) {
					// Associations are collected before deleteAssets runs, so the list reflects
					// them as they stood before removal.
					associatedResourcesIds.addAll(assetUtilObj.getAssociatedResources(CMDBUtil.getInstance().getResourceID(assetId)));
					idList.add(assetId);
				}
			}

			assetUtilObj.deleteAssets(idList);
			// The target state is looked up by its name, once for all resources.
			Long inStoreStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
			for (int i = 0; i < associatedResourcesIds.size(); i++) {
				Long rId = (Long) associatedResourcesIds.get(i);
				assetUtilObj.handleState(rId, inStoreStateId, ServiceDeskUtil.getInstance().getUserId(), true, "After deleting main asset the associated resources are moved to In Store state.");
			}
		} else {
			logger.log(Level.FINE, "The selected list for asset is empty or null.");
		}
	}

	/**
	 * Builds one StaticGroup row per permitted selected asset, linking it to groupId, and saves
	 * all rows with a single add call. If every selection is filtered out, an empty data object is
	 * still passed to add.
	 */
	private void handleGrouping(Long groupId, AssetListViewForm assetListForm) throws Exception {

		DataObject groupDO = ResourcesUtil.getInstance().constructDataObject();

		// This reads getSelectedList, not the checkbox field that the delete path uses.
		String[] selectedList = assetListForm.getSelectedList();

		if ((selectedList != null) && (selectedList.length != 0)) {
			ArrayList removeList = new ArrayList();

			for (int i = 0; i < selectedList.length; i++) {
				Long assetId = new Long(selectedList[i]);
				boolean is_user_allowed_to_view_asset = true;
				if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
					is_user_allowed_to_view_asset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(assetId));
				}

				if (!is_user_allowed_to_view_asset) {
					continue;
				}
				Row row = new Row("StaticGroup");
				row.set("GROUPID", groupId);
				row.set("RESOURCEID", assetId);

				groupDO.addRow(row);
			}

			ResourcesUtil.getInstance().add(groupDO);

		} else {
			logger.log(Level.FINE, "The selected list for asset is empty or null.");
		}
	}

}
