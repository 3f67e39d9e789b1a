/*
 * Handles updates to a loaned asset in two phases. Before the database write, a flip of the
 * returned flag is treated as a return and a changed end date as an extension; the asset-side
 * change is applied and "return" or "extend" is stored as the request's transient "operation"
 * value. After the write, that value is read back from the same request to close or extend the
 * parent loan. A notification follows unless the "skipNotification" transient is true.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.LoanResourceBean;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoanResourceEntityListener implements EntityListener {
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		LoanResourceBean newBean = (LoanResourceBean) event.new_beanobj;
		LoanResourceBean oldBean = (LoanResourceBean) event.old_ro_beanobj;
		EntityOperation operation = event.request.operation;
		if (operation == EntityOperation.UPDATE) {
			JSONObject assetJSON = newBean.getAsset();
			Long resourceId = newBean.getAsset().optLong("id");
			String comment = newBean.getComments();
			// Only a change from not returned to returned proceeds; true to false throws, so a
			// returned item cannot be reopened.
			if (newBean.getIsReturned() != oldBean.getIsReturned()) {
				if (oldBean.getIsReturned()) {
					throw new SDPAPIException("sdp.asset.loan.return.failure", 4001,
							"loaned_assets");
				}
				// The asset goes back to "In Store" unless the request's asset carries a nonzero
				// state id.
				Long resourceStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
				JSONObject stateJSON = assetJSON.optJSONObject("state");
				if (stateJSON != null && stateJSON.optLong("id") != 0) {
					resourceStateId = stateJSON.optLong("id");
				}
				// The returner defaults to the loan's loaned_to user and is replaced by a
				// returned_by object on the new bean when present.
				Long returned_by = oldBean.getLoan().optJSONObject("loaned_to").optLong("id");
				if (newBean.optJSONObject("returned_by") != null) {
					returned_by = newBean.optJSONObject("returned_by").optLong("id");
				}
				Date dateTest = new Date(newBean.getLoanStartDateValue());
				Date datTest1 = new Date(newBean.getLoanEndDateValue());
				int loanedDays = AssetUtil.getInstance().printDiff(dateTest, datTest1, null, null);
				// A zero-day difference from printDiff adds no loan-frequency entry.
				if (loanedDays != 0 ) {
					AssetLoanUtil.getInstance().addLoanFrequency(resourceId, loanedDays);
				}
				AssetUtil.getInstance().handleState(true, resourceId, resourceStateId, returned_by, true, comment);
				String internal_operation = "return";
				event.request.setTransientValue("operation", internal_operation);
			} else if (!newBean.getLoanEndDateValue().equals(oldBean.getLoanEndDateValue())) {
				Long startTime = oldBean.getLoanStartDateValue();
				Long endTime = newBean.getLoanEndDateValue();
				// The new end is checked against the stored start, e.g. start 1000 with end 900
				// throws.
				if (endTime < startTime) {
					throw new SDPAPIException("sdp.inventory.assignownertoWS.leaseend.error", 4001,
							"end_time");
				}
				// An already returned item keeps its end date and records no operation, so
				// afterDBEvent does nothing for it.
				if (oldBean.getIsReturned() || endTime < startTime) {
					return;
				}
				AssetUtil.getInstance().changeLoanEnd(resourceId, endTime);
				event.request.setTransientValue("operation", "extend");
			}
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EntityOperation operation = event.request.operation;
		// Sub-requests get no loan-level follow-up here.
		if (!event.request.isSubRequest() && operation == EntityOperation.UPDATE) {
			LoanResourceBean oldBean = (LoanResourceBean) event.old_ro_beanobj;
			Long loanId = oldBean.getLoan().getLong("id");
			String internal_operation = (String) event.request.getTransientValue("operation");
			
			// A missing skipNotification value counts as false.
			Boolean skipNotification = event.request.getTransientValue("skipNotification")!=null ?  (Boolean)event.request.getTransientValue("skipNotification") : false;
			LoanResourceBean beanJSON = (LoanResourceBean) event.new_beanobj; 
			if ("extend".equals(internal_operation)) {
				AssetLoanUtil.getInstance().checkAndExtendLoan(loanId);				
				if(!skipNotification) {
					JSONArray assetLoanArr = new JSONArray();
					// The one updated bean is wrapped in an array for the notification call.
					assetLoanArr.put(beanJSON);
					AssetNotificationUtil.getInstance().notifyAssetLoanExtendInfo(assetLoanArr);
				}
			} else if ("return".equals(internal_operation)) {
				AssetLoanUtil.getInstance().checkAndCloseLoan(loanId);
				if(!skipNotification) {
					JSONArray assetLoanArr = new JSONArray();
					assetLoanArr.put(beanJSON);
					AssetNotificationUtil.getInstance().notifyReturnAssets(assetLoanArr);
				}
			}
		}
	}

	/**
	 * A failed delete of this entity triggers no notification.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
