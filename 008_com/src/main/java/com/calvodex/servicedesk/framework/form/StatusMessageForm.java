package com.calvodex.servicedesk.framework.form;

import org.json.JSONObject;

/**
 * The status of an operation as an answer shows it (MessageUtil.constructMSGForm): its status, message and
 * code, and the type of status (e.g. operation_success), as a JSON object.
 */
public class StatusMessageForm extends JSONObject {

	public void setStatusType(String statusType) {
		put("status_type", statusType);
	}

	public String getStatusType() {
		return optString("status_type", null);
	}
}
