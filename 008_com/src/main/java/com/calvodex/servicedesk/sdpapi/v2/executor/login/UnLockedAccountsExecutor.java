/*
 * Unlocks locked login accounts through the delete operation of the unlocked_accounts module.
 * performOperation builds one request wrapper per entity input entry, or one from entry 0 when
 * there are none. invokeServerLogic checks that the caller may view locked account details, then
 * hands the first entity entry to SecuritySettingsUtil.deleteLockedAccountDetails. It records a
 * success or error status on apiForm based on the returned status code.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.login;

import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.setup.SSConstants;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnLockedAccountsExecutor extends SDPAPIV2ModuleExecutor {
        private static MessageUtil messageUtil = MessageUtil.getInstance();
	public UnLockedAccountsExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}
	@Override
	public String[] getDefaultFields() {
		String[] defaultFields = new String[]{};
		return defaultFields;
	}
	@Override
	public Object performOperation() throws SDPAPIException, Exception {
		JSONArray inputData = this.apiForm.getEntityInputArray();
		if(inputData.length() == 0) {
			invokeServerLogic(SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), this.apiForm));
		}
		else {
			for(int i=0;i<inputData.length();i++) {
				invokeServerLogic(SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(i), this.apiForm));
			}
		}
		return null;
	}
	@SuppressWarnings("unchecked")
	private void invokeServerLogic(SDRequestWrapper sdRequest) throws Exception {
		// Permission comes from a SecuritySettingsUtil check rather than a role name; without it
		// an authorization failure is recorded and nothing is deleted.
		if(!SecuritySettingsUtil.hasPermitToViewLockAccountsDetails()) {
			messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", SSConstants.AUTHORIZATION_FAILURE.toString(), new Object[] { "sdp.api.change.get.nopermission" }));
			this.apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
			return;
		}
		if("delete".equals(this.apiForm.getOperationName())) {
			
			JSONObject json = new JSONObject();
			// The payload is always the entity array's first entry, placed under the key
			// unlocked_accounts, whichever wrapper sdRequest was built from.
			json.put("unlocked_accounts", this.apiForm.getEntityInputArray().get(0));
			DataTransferObject dto = new SecuritySettingsUtil().deleteLockedAccountDetails(json); 
			// Only status code 200 counts as success; any other code is passed into the error
			// message together with the DTO's own message text.
			if(dto.statusCode == 200) {
				messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "200", new Object[] { "sdp.security.settings.unlock.success.msg" }));
				this.apiForm.addOperationStatus("", sdRequest.getAttribute("StatusMessage"));
			}
			else {
				messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", dto.statusCode.toString(), new Object[] { dto.message }));
				this.apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
			}	
		}
	}
	@Override
	public String getSingularModuleName() throws Exception {
		return "unlocked_accounts";
	}
	@Override
	public Boolean isValidationNeeded() throws Exception {
		return false;
	}
}
