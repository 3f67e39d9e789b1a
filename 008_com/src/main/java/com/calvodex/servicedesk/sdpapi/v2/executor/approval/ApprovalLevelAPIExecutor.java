/*
 * Serves the one approval-level operation, GET_ALL on /changes/{id}/approval_levels.
 * isValidAPIRequest matches the path against the registered regex, with no existence check.
 * performOperation fetches the levels through the ApprovalAPI list call, copies its status and
 * data into the form and refreshes the form's list info. Field types mark approvals as a
 * sub-entity, and no input fields are mandatory.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.approval;

import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ApprovalLevelAPIExecutor extends SDPAPIV2ModuleExecutor {

	private static HashMap<String, String[]> validOperations = new HashMap<String, String[]>();

	static {

		// Only GET_ALL is registered, so any other operation name is rejected by
		// isValidAPIRequest.
		validOperations.put("GET_ALL", new String[] { "/changes/\\d+/approval_levels" });
	}

	public ApprovalLevelAPIExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}

	@Override
	public Object performOperation() throws SDPAPIException, Exception {
		
		/*
		 * GET_ALL : /changes/{change_id}/approval_levels
		 */
		
		if ("GET_ALL".equals(apiForm.getOperationName())) {

			// Compared with the approval executor's GET_ALL call, the grandparent ID, parent ID
			// and parent entity fill the slots used there for parent ID, grandparent ID and
			// grandparent.
			java.util.HashMap<String, Object> result = com.calvodex.servicedesk.approval.api.ApprovalAPI.getInstance().getListOfApprovals(apiForm.getListInfoJson(), apiForm.getGrandParentId(), apiForm.getParentEntityID(), apiForm.getParentEntity(), apiForm.getEntity(), apiForm.getTechnicianID());

			Object statusMsgs = result.get("OUTPUT_STATUS");

			if (statusMsgs != null) {

				apiForm.addOperationStatus("0", result.get("OUTPUT_STATUS"));
			}

			Object respData = result.get("OUTPUT_DATA");

			if (respData != null) {

				apiForm.addOutput(apiForm.getEntity(), respData);
			}

			apiForm.setListInfoJson(com.calvodex.servicedesk.approval.api.ApprovalAPI.getInstance().updateListInfoForResponse(apiForm.getListInfoJson()));
		}

		return null;
	}

	@Override
	public boolean isValidAPIRequest(String requestPath) throws Exception {
		boolean isValid = false;
		String[] allowedUrls = validOperations.get(apiForm.getOperationName());

		for (int i = 0; allowedUrls != null && i < allowedUrls.length; i++) {

			if (requestPath.matches(allowedUrls[i])) {

				isValid = true;

				break;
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
		return "approval_level";
	}

	@Override
	public HashMap getFieldTypeMap() throws Exception {
		HashMap attributeTypes = new HashMap();

		// Approvals is the only field typed for this module, as Sub_Entity.
		attributeTypes.put("approvals", "Sub_Entity");

		return attributeTypes;
	}

	@Override
	public List getMandatoryInputFields() throws Exception {
		// A fresh empty list on every call, so no input field is required.
		List attributes = new ArrayList();

		return attributes;
	}
}
