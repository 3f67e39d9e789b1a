package com.calvodex.servicedesk.framework.form;

import org.json.JSONObject;

/**
 * The status of an operation as an answer shows it (MessageUtil.constructMSGForm): its status, message and
 * code, and the type of status (e.g. operation_success), as a JSON object; or its message's key, with the key's
 * parameters, for the user's language.
 */
public class StatusMessageForm extends JSONObject {

	public void setStatusType(String statusType) {
		put("status_type", statusType);
	}

	public String getStatusType() {
		return optString("status_type", null);
	}

	public void setMessageKey(String messageKey) {
		put("message_key", messageKey);
	}

	public String getMessageKey() {
		return optString("message_key", null);
	}

	public void setParamsList(java.util.List params) {
		put("params", params);
	}

	public java.util.List getParamsList() {
		return has("params") ? getJSONArray("params").toList() : null;
	}

	/** Texts shown after the message, each after a space. */
	public void setConcatParams(Object[] concatParams) {
		put("concat_params", new org.json.JSONArray(concatParams));
	}

	/** The message of the key in the bundle's language, with its parameters, and the texts shown after it. */
	public String getMSGi8nValue(com.adventnet.servicedesk.utils.SDResourceBundle bundle) {
		java.util.List params = getParamsList();
		StringBuilder message = new StringBuilder(bundle.getString(getMessageKey(), params == null ? new Object[0] : params.toArray()));
		if (has("concat_params")) {
			for (Object text : getJSONArray("concat_params")) {
				message.append(' ').append(text);
			}
		}
		return message.toString();
	}
}
