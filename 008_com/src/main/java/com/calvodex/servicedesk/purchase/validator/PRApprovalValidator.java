/*
 * Checks purchase-request approval changes. Approval levels need a "condition" rule combined with
 * "and" or "or", plus at least one approval. A newly added approver must be allowed to approve the
 * request, stay within their cost limit, and not already sit on any non-deleted level. An acting
 * user is checked the same way against the cost limit. Both cost checks first divide the request
 * total by the vendor currency's exchange rate. validateApproval and validateApprovalActions read
 * the transient values "approval_module_id" and, for validateApproval, "approval_module", which
 * must already be on the request.
 */
package com.calvodex.servicedesk.purchase.validator;

import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PRApprovalValidator extends MLAModuleValidator {

	private static PRApprovalValidator prApprovalValidator = null;

	private PRApprovalValidator() {
	}

	public static PRApprovalValidator getInstance() {
		if (prApprovalValidator == null) {
			prApprovalValidator = new PRApprovalValidator();
		}
		return prApprovalValidator;
	}

	@Override
	public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// The superclass checks run first, so their errors take precedence over the
		// purchase-specific ones below.
		super.validateApprovalLevel(diff, currentBean, apiRequest);

		String ruleType = currentBean.optJSONObject("rule").optString("type");
		String ruleValue = currentBean.optJSONObject("rule").optString("value");
		JSONArray approvalsArrayInput = currentBean.optJSONArray("approvals");
		// The checks are ordered, so only the first failure is reported: rule type, then rule
		// value, then an empty or missing approvals array.
		if (!"condition".equals(ruleType)) {
			throw new SDPAPIException("sdp.mla.po.incorrect.rule.type", 4201, "approval");
		} else if (!"and".equals(ruleValue) && !"or".equals(ruleValue)) {
			throw new SDPAPIException("sdp.mla.po.incorrect.rule.value", 4201, "approval");
		} else if (approvalsArrayInput == null || approvalsArrayInput.length() == 0) {
			throw new SDPAPIException("sdp.mla.po.noapproval.error", 4201, "approval");
		}
	}

	@Override
	public void validateApproval(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		String module = apiRequest.getTransientValue("approval_module").toString();
		Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
		// Only levels whose deleted flag is false are scanned for a duplicate approver.
		JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("deleted", false, "=");
		JSONArray levelJSON = MultiLevelApprovalUtil.getInstance().getApprovalLevels(module, moduleId, null, searchCriteria, null, apiRequest, null);
		Long approverToAdd = currentBean.optJSONObject("approver").optLong("id");

		if (!PurchaseOrderAPIUtil.getInstance().canApprovePR(moduleId, approverToAdd)) {
			throw new SDPAPIException("sdp.mla.po.notapprover.error", 4201, "approval_level");
		} else {
			// Example: a total of 500 with an exchange rate of 2.0 becomes 250, which fails
			// against a limit of 200.
			Double costLimit = POUtil.getApproverCostLimit(approverToAdd);
			Double totalcost = new PurchaseRepository().getTotalCost(moduleId);
			JSONObject prBean = SDPAPIUtil.getEntityBeanObject("purchase_request", moduleId);
			// Stays 0.0 when the request has no vendor, so the total is compared unconverted.
			Double exchangeRate = 0.0;
			// apply the vendor currency's exchange rate to the total cost
			if (prBean.isNull("vendor") == false) {
				Long vendorId = prBean.optJSONObject("vendor").optLong("id");
				JSONObject vendorObj = SDPAPIUtil.getEntityBeanObject("vendor", vendorId);
				exchangeRate = vendorObj.optJSONObject("currency").optDouble("exchange_rate");
			}
			// A zero or negative rate leaves the total unchanged. So does a missing one, because
			// org.json's optDouble returns NaN and NaN > 0.0 is false.
			if (exchangeRate > 0.0) {
				totalcost = totalcost / exchangeRate;
			}
			// a cost limit of -1 means no limit
			if (costLimit != -1.0 && totalcost > costLimit) {
				throw new SDPAPIException("sdp.mla.po.approver.costlimit.error", 4201, "approval_level");
			} else if (levelJSON.length() != 0) {
				// Fetches each level's approvals in turn and rejects as soon as any approver id
				// matches the one being added.
				for (int i = 0; i < levelJSON.length(); i++) {

					Long levelId = levelJSON.optJSONObject(i).optLong("id");
					JSONArray approvals = MultiLevelApprovalUtil.getInstance().getApprovalsAPI(moduleId, module, apiRequest, levelId);
					for (int j = 0; j < approvals.length(); j++) {
						Long approverId = approvals.optJSONObject(j).optJSONObject("approver").optLong("id");
						if (approverToAdd.equals(approverId)) {
							throw new SDPAPIException("sdp.mla.po.already.added.approver.error", 4201, "approval_level");
						}
					}

				}
			}
		}
	}

	@Override
	public void validateApprovalActions(APIRequest apiRequest, JSONObject approvalLevel) throws Exception {
		Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
		// Checks the user making the request, not an approver named in the body.
		if (!POUtil.isPOApprover(apiRequest.userId)) {
			throw new SDPAPIException("sdp.purchase.approve.errmsg", 4201, "approval_level");
		}
		Double costLimit = POUtil.getApproverCostLimit(apiRequest.userId);
		Double totalcost = new PurchaseRepository().getTotalCost(moduleId);
		JSONObject prBean = SDPAPIUtil.getEntityBeanObject("purchase_request", moduleId);
		Double exchangeRate = 0.0;
		if (prBean.isNull("vendor") == false) {
			Long vendorId = prBean.optJSONObject("vendor").optLong("id");
			JSONObject vendorObj = SDPAPIUtil.getEntityBeanObject("vendor", vendorId);
			exchangeRate = vendorObj.optJSONObject("currency").optDouble("exchange_rate");
		}
		if (exchangeRate > 0.0) {
			totalcost = totalcost / exchangeRate;
		}
		// Same rule as when adding an approver, except the user's own limit is used: with a limit
		// of -1 any total passes, otherwise the converted total must not exceed it.
		if (costLimit != -1.0 && totalcost > costLimit) {
			throw new SDPAPIException("sdp.purchase.approver.approvelimit.err.message", 4201, "approval_level");
		}
	}

	@Override
	public boolean allowEmptyComments(String operation) throws Exception {
		// Comments are required for every operation except "approve", and for "approve" only when
		// the purchase setting makes them mandatory.
		Boolean allowEmptyComments = false;
		if ("approve".equals(operation)) {
			boolean mandateApprovalComments = POUtil.getInstance().isPurchaseApprovalCommentMandatory();
			allowEmptyComments = !mandateApprovalComments;
		}
		return allowEmptyComments;
	}

	@Override
	public int getMaxAllowedApprovals() throws Exception {
		// A fixed cap of 10 that does not depend on the request or its module.
		return 10;
	}

}
