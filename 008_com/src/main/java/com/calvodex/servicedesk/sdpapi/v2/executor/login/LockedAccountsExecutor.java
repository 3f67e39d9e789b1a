/*
 * Returns the list of locked login accounts, and only to users who hold the SDAdmin role.
 * performOperation turns each entity input entry into a request wrapper and passes it to
 * invokeServerLogic. invokeServerLogic checks the role, fetches the details from
 * SecuritySettingsUtil, and records output and a status message on the shared apiForm. Only the
 * GET_ALL operation produces data; any other operation name passes the role check and then does
 * nothing.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.login;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.APIConstants;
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

public class LockedAccountsExecutor extends SDPAPIV2ModuleExecutor {
        private static MessageUtil messageUtil = MessageUtil.getInstance();
	public LockedAccountsExecutor(SDPAPIForm apiForm) {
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
		// With no entity entries, entry 0 is still converted so the logic runs once; an empty
		// array gives one call, and a three-entry array gives three.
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
		// The role check runs before the operation name is looked at, so a non-admin gets an
		// authorization failure for every operation. The message is appended to the request and
		// then read back through its StatusMessage attribute.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", SSConstants.AUTHORIZATION_FAILURE.toString(), new Object[] { "sdp.api.change.get.nopermission" }));
			this.apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
			return;
		}
		if("GET_ALL".equals(this.apiForm.getOperationName())) {
			try {
				SecuritySettingsUtil ssUtil = new SecuritySettingsUtil();
				JSONObject resJson = new JSONObject();
				JSONObject jsonData=null;
				
				// Details are loaded only when the request carries no API input data.
				if(this.apiForm.getAPIInputData().length() <= 0) {
					jsonData = ssUtil.getLockedAccountDetails();
				}
				
				// An empty details object is reported as not configured rather than as a
				// successful empty result.
				if(jsonData.length() > 0) 
				{
					// On the success path, form validation is switched off before the fetched
					// details are added as output.
					this.apiForm.noValidation();
					messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "200", new Object[] { "sdp.admin.api.operation.fetched" }));
					this.apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
					this.apiForm.addOutput(jsonData);
				}
				else {
					messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", SSConstants.NOT_CONFIGURED.toString(), new Object[] { "sdp.security.settings.bad.login.configured.errmsg" }));
					this.apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
				}
			} catch(Exception e) {
				e.printStackTrace();
				messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", APIConstants.UNKNOWN_ERROR.toString(), new Object[] { e.getMessage() }));
				this.apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
			}
		}
	}
	@Override
	public String getSingularModuleName() throws Exception {
		return "locked_accounts";
	}
	@Override
	public Boolean isValidationNeeded() throws Exception {
		return false;
	}
}
