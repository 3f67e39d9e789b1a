/*
 * Serves the approval REST operations. isValidAPIRequest checks the request path against regex
 * patterns registered for the operation name and, when the form carries an approval ID, confirms
 * that approval exists. performOperation then sends GET_ALL, GET or update to the ApprovalAPI
 * singleton using IDs the form has parsed. The results map's OUTPUT_STATUS and OUTPUT_DATA entries
 * are copied into the form, which carries the response, so performOperation returns null.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.approval;

import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.HashMap;
import java.util.List;

public class ApprovalAPIExecutor extends SDPAPIV2ModuleExecutor {

	/**
	 * Maps each operation name to the path regexes it accepts; filled once in the static block and
	 * only read afterwards. Because String.matches is used, a pattern must match the whole path.
	 */
	private static HashMap<String, String[]> validOperations = new HashMap<String, String[]>();

	static {

		validOperations.put("GET_ALL", new String[] { "/approvals" });
		// GET accepts a bare approval ID or one nested under a change's approval level, e.g.
		// /changes/7/approval_levels/3/approvals/12.
		validOperations.put("GET", new String[] { "/approvals/\\d+", "/changes/\\d+/approval_levels/\\d+/approvals/\\d+" });
		// update accepts only approve or reject paths under an approval level of a request,
		// change, purchase order or purchase request.
		validOperations.put("update", new String[] { "/requests/\\d+/approval_levels/\\d+/approvals/\\d+/approve", 
													 "/requests/\\d+/approval_levels/\\d+/approvals/\\d+/reject",
													 "/changes/\\d+/approval_levels/\\d+/approvals/\\d+/approve",
													 "/changes/\\d+/approval_levels/\\d+/approvals/\\d+/reject",
													 "/purchase_orders/\\d+/approval_levels/\\d+/approvals/\\d+/approve",
													 "/purchase_orders/\\d+/approval_levels/\\d+/approvals/\\d+/reject",
													 "/purchase_requests/\\d+/approval_levels/\\d+/approvals/\\d+/approve",
													 "/purchase_requests/\\d+/approval_levels/\\d+/approvals/\\d+/reject" 
													});

	}

	public ApprovalAPIExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}

	@Override
	public Object performOperation() throws SDPAPIException, Exception {

		/*
		 * GET : /approvals/{id} 
		 * GET : /changes/{change_id}/approval_levels/{approval_level_id}/approvals/{id} 
		 * GET_ALL : /approvals
		 */

		if ("GET_ALL".equals(apiForm.getOperationName())) {

			java.util.HashMap<String, Object> result = com.calvodex.servicedesk.approval.api.ApprovalAPI.getInstance().getListOfApprovals(apiForm.getListInfoJson(), apiForm.getParentEntityID(), apiForm.getGrandParentId(), apiForm.getGrandParent(), apiForm.getEntity(), apiForm.getTechnicianID());

			Object statusMsgs = result.get("OUTPUT_STATUS");

			if (statusMsgs != null) {

				// Status and data are copied only when present, so a result missing either key
				// adds nothing for it.
				apiForm.addOperationStatus("0", result.get("OUTPUT_STATUS"));
			}

			Object respData = result.get("OUTPUT_DATA");

			if (respData != null) {

				apiForm.addOutput(apiForm.getEntity(), respData);
			}

			// The list info is replaced with ApprovalAPI's response version of it after the data
			// has been added.
			apiForm.setListInfoJson(com.calvodex.servicedesk.approval.api.ApprovalAPI.getInstance().updateListInfoForResponse(apiForm.getListInfoJson()));
		}

		if ("GET".equals(apiForm.getOperationName())) {

			java.util.HashMap<String, Object> result = com.calvodex.servicedesk.approval.api.ApprovalAPI.getInstance().getAnApproval(apiForm.getListInfoJson(), apiForm.getParentEntityID(), apiForm.getGrandParentId(), apiForm.getGrandParent(), apiForm.getEntityID(), apiForm.getEntity(), apiForm.getTechnicianID());

			Object statusMsgs = result.get("OUTPUT_STATUS");

			if (statusMsgs != null) {

				apiForm.addOperationStatus("0", result.get("OUTPUT_STATUS"));
			}

			Object respData = result.get("OUTPUT_DATA");

			if (respData != null) {

				apiForm.addOutput(apiForm.getEntity(), respData);
			}

		} else if ("update".equals(apiForm.getOperationName())) {
		
			// Only the first object of the input array is used, and update adds a status but no
			// output data.
			java.util.HashMap<String, Object> result = com.calvodex.servicedesk.approval.api.ApprovalAPI.getInstance().updateApproval(apiForm.getEntityInputArray().optJSONObject(0), apiForm.getSophisticatedOperation(), apiForm.getEntityID(), apiForm.getParentEntityID(), apiForm.getGrandParentId(), apiForm.getGrandParent(), apiForm.getTechnicianID(), apiForm.getHttpRequest());

			Object statusMsgs = result.get("OUTPUT_STATUS");

			if (statusMsgs != null) {

				apiForm.addOperationStatus("0", result.get("OUTPUT_STATUS"));
			}
		}

		return null;
	}

	@Override
	public boolean isValidAPIRequest(String requestPath) throws Exception {
		boolean isValid = false;
		String[] allowedUrls = validOperations.get(apiForm.getOperationName());

		// An operation name with no entry gives null, so the loop is skipped and the request is
		// rejected.
		for (int i = 0; allowedUrls != null && i < allowedUrls.length; i++) {

			if (requestPath.matches(allowedUrls[i])) {

				isValid = true;

				break;
			}
		}

		if (isValid) {

			Long approvalId = apiForm.getEntityID();

			// Without an entity ID the pattern match alone decides; with one, validity turns on
			// ApprovalAPI finding that approval under the given level, grandparent ID and
			// grandparent.
			if (approvalId != null) {

				Long approvalLevelId = apiForm.getParentEntityID();

				Long grandParentId = apiForm.getGrandParentId();

				String grandParent = apiForm.getGrandParent();

				return com.calvodex.servicedesk.approval.api.ApprovalAPI.getInstance().isApprovalExist(approvalId, approvalLevelId, grandParentId, grandParent);
			}
		}

		return isValid;
	}

	@Override
	public String[] getDefaultFields() throws Exception {
		return new String[] {};
	}

	@Override
	public String getSingularModuleName() throws Exception {
		return "approval";
	}

	@Override
	public HashMap getFieldTypeMap() throws Exception {
		HashMap attributeTypes = new HashMap();

		// Approver is typed as a user reference except when the grandparent is requests, where it
		// gets no type here.
		if (!"requests".equals(apiForm.getGrandParent())) {

			attributeTypes.put("approver", "ReferEntity_User");
		}

		attributeTypes.put("sent_on", "DateTime");
		attributeTypes.put("action_taken_on", "DateTime");
		attributeTypes.put("comments", "String");
		attributeTypes.put("approval_level.request.requester", "ReferEntity_User");
		attributeTypes.put("approval_level.purchase_order.requester", "ReferEntity_User");
		attributeTypes.put("approval_level.purchase_request.requester", "ReferEntity_User");

		return attributeTypes;
	}

	@Override
	public List getMandatoryInputFields() throws Exception {
		// A null from ApprovalAPI falls back to the framework's default list.
		List attributes = com.calvodex.servicedesk.approval.api.ApprovalAPI.getInstance().getMandatoryInputFields(apiForm);

		if (attributes != null) {
			return attributes;
		}

		return super.getMandatoryInputFields();
	}
}
