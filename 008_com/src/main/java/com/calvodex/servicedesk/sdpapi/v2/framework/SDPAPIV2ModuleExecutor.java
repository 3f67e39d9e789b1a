package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A module of the older API (v2): SDPAPIV2Servlet makes one for each request with the request's form
 * (operation, entity path, input) and runs it; the module adds its statuses and output to the form.
 */
public abstract class SDPAPIV2ModuleExecutor {

	protected SDPAPIForm apiForm;

	protected MessageUtil messageUtil = MessageUtil.getInstance();

	public SDPAPIV2ModuleExecutor(SDPAPIForm apiForm) {
		this.apiForm = apiForm;
	}

	/** Serves the form's operation. */
	public abstract Object performOperation() throws SDPAPIException, Exception;

	/** The fields given when a request names none. */
	public abstract String[] getDefaultFields() throws Exception;

	/** Whether the module serves the request's path with its operation; any path of the module by default. */
	public boolean isValidAPIRequest(String requestPath) throws Exception {
		return true;
	}

	/** The name of one of the module's records, e.g. in its messages; the entity path's name by default. */
	public String getSingularModuleName() throws Exception {
		return apiForm.getEntity();
	}

	/** The types of the fields that are not plain values, by field name. */
	public Map getFieldTypeMap() throws Exception {
		return new HashMap();
	}

	/** The fields that each record to add must give. */
	public List getMandatoryInputFields() throws Exception {
		return new ArrayList();
	}

	/** Whether the module's records need no id check of the path's entity (the framework makes none). */
	public boolean skipModuleIDCheck() throws Exception {
		return false;
	}

	/** Whether the input is checked (the mandatory fields of an add) before the operation. */
	public Boolean isValidationNeeded() throws Exception {
		return Boolean.TRUE;
	}

	/**
	 * Runs the form's operation: a path that the module doesn't serve, or an add without a mandatory field,
	 * ends with an error status; an SDPAPIException with its message and code.
	 */
	public void execute(String requestPath) throws Exception {
		if (!isValidAPIRequest(requestPath)) {
			apiForm.addOperationStatus("4000", messageUtil.constructMSGForm("error", "sdp.api.errormessage.operation.notsupported"));
			return;
		}
		if (isValidationNeeded() && "add".equals(apiForm.getOperationName())) {
			for (int i = 0; i < Math.max(1, apiForm.getEntityInputArray().length()); i++) {
				Map input = apiForm.getEntityInputMap(i);
				for (Object field : getMandatoryInputFields()) {
					if (input.get(field) == null) {
						apiForm.addOperationStatus("4012", messageUtil.constructMSGForm("error", "4012", new Object[] {"sdp.api.mandatory.field.missing", field}));
						return;
					}
				}
			}
		}
		try {
			performOperation();
		} catch (SDPAPIException e) {
			apiForm.addOperationStatus(String.valueOf(e.getErrorCode()), messageUtil.constructMSGForm("error", String.valueOf(e.getErrorCode()), new Object[] {e.getMessage()}));
		}
	}
}
