/*
 * Prepares and follows up asset loans through the v3 API entity listener hooks. On add,
 * beforeDBEvent fills in the borrower's department and stamps the loan with the custom loan number
 * read from the LoanConfigValue row. It then passes the loaned assets to handleOwnerChange with
 * the chosen asset state. afterDBEvent then sends the new-loan notification and moves that stored
 * counter on by one. On update, a changed extension date is marked with the transient "operation"
 * value "extend", which afterDBEvent reads to send an extension notification unless
 * "skipNotification" is set.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;

import org.json.JSONArray;

/**
 * Listener for v3 API Asset Loan Entity
 */
public class AssetLoanEntityListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		AssetLoanBean newBean = (AssetLoanBean) event.new_beanobj,
		    oldBean = (AssetLoanBean) event.old_ro_beanobj;

		EntityOperation operation = event.request.operation;

		/** Add **/
		if (operation == EntityOperation.ADD) {

			// Get User
			String user = newBean.getUserID()
			    .toString();

			// Get User Department
			String site = null, department = null;
			// The department comes from the borrower's user record, not from the request input.
			Long deptId = UserAdminUtil.getInstance()
			    .getUserDepartment(newBean.getUserID());

			// Set department Id
			if (deptId != null && deptId != 0 && deptId != -1) {
				newBean.setDepartment(deptId);
				department = deptId.toString();
			}

			if (newBean.getSiteID() != null) {
				site = newBean.getSiteID()
				    .toString();
			}

			Long startTime = newBean.getLoanStartDateValue(),
			    endTime = newBean.getLoanEndDateValue();

			// Get Comments
			String comment = newBean.getComments();

			Long userId = event.request.userId;

			// Get Asset Ids
			JSONArray loaned_assets = newBean.getLoanedAssets();
			// The array is sized to every loaned entry, so positions match the input array;
			// entries flagged is_returned leave their slot null.
			Long[] resourceIds = new Long[loaned_assets.length()];

			for (int i = 0; i < loaned_assets.length(); i++) {
				if (!loaned_assets.optJSONObject(i)
				    .optBoolean("is_returned")) {
					resourceIds[i] = loaned_assets
					    .optJSONObject(i)
					    .optJSONObject("asset")
					    .optLong("id");
				}
			}

			// Loaned State
			Long resourceStateId = null;

			// A caller can pick the loaned state through the transient "loaned_on_state"; without
			// it the state named "In Use" is looked up.
			if (event.request.getTransientValue("loaned_on_state") == null) {
				resourceStateId = CommonAssetUtil.getInstance()
				    .getAssetStateId("In Use");
			}
			else {
				resourceStateId = (Long) event.request.getTransientValue("loaned_on_state");
			}

			// Get Custom Id for Generating Loan ID
			DataObject confDO = ResourcesUtil.getInstance()
			    .get("LoanConfigValue", (Criteria) null);
			Long custom_id = null;

			// If the config table or row is missing, custom_id stays null, the bean gets null, and
			// afterDBEvent then skips the counter increment.
			if (confDO.containsTable("LoanConfigValue")) {
				Row confRow = confDO.getRow("LoanConfigValue");
				if (confRow != null) {
					custom_id = (Long) confRow.get("CUSTOMLOANID");
				}
			}

			// Set Custom Id
			newBean.setCustomId(custom_id);

			// Handle Owner Change
			AssetUtil.getInstance()
			    .handleOwnerChange(true, resourceIds, resourceStateId, user, department, site, true,
				startTime, endTime, userId, comment);
		}
		else if (operation == EntityOperation.UPDATE) {

			/** Extend Loan **/
			if (!oldBean.getExtendedToValue()
			    .equals(newBean.getExtendedToValue())) {
				// The marker is kept on the request so that afterDBEvent, which runs after the
				// save and sees only the new bean, knows this update was an extension.
				event.request.setTransientValue("operation", "extend");
			}
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EntityOperation operation = event.request.operation;

		// Internal operation
		String internal_operation = (String) event.request.getTransientValue("operation");

		// A missing "skipNotification" value counts as false.
		Boolean skipNotification = (event.request.getTransientValue("skipNotification") != null
			&& (Boolean) event.request.getTransientValue("skipNotification"));

		AssetLoanBean newBean = (AssetLoanBean) event.new_beanobj;

		// Call Notification Util
		if (operation == EntityOperation.ADD) {
			AssetNotificationUtil.getInstance()
			    .notifyNewLoanInfo(newBean);

			Long custom_id = newBean.getCustomId();

			// The counter is advanced only when beforeDBEvent found one; for example, a loan saved
			// with custom id 41 sets CUSTOMLOANID to 42 for the next loan.
			if (custom_id != null) {
				// Update LoanConfig
				DataObject confDO = ResourcesUtil.getInstance()
				    .get("LoanConfigValue", (Criteria) null);

				if (confDO.containsTable("LoanConfigValue")) {
					Row confRow = confDO.getRow("LoanConfigValue");

					if (confRow != null) {
						confRow.set("CUSTOMLOANID", custom_id + 1);
						confDO.updateRow(confRow);
						ResourcesUtil.getInstance()
						    .update(confDO);
					}
				}
			}
		}
		else if ("extend".equals(internal_operation)) {
			if (!skipNotification) {
				// Call Notification Util for Extend Action
				AssetNotificationUtil.getInstance()
				    .notifyExtendLoanInfo(newBean);
			}
		}
	}

	/**
	 * Failed deletes never raise a notification from this listener.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
