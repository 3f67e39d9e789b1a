// Stand-in for the two-factor and directory framework's settings API (com.calvodex.wsmfw.ids), not rebuilt: the
// framework keeps the access rules that ask a second factor for an endpoint. With no framework here it keeps none, and
// none can be changed: users sign in with one factor (the sign-in stand-in).
package com.calvodex.wsmfw.ids.authn.base.common.apis;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsAPI {

	/** The access rules' settings ({"data": [...]}): none without the framework. */
	public JSONObject getAccessRuleSettings(JSONObject requestObject) throws Exception {
		return new JSONObject().put("data", new JSONArray());
	}

	/** Refused: no second factor can be configured without the framework. */
	public JSONObject updateAccessRuleSettings(JSONObject requestObject) throws Exception {
		throw new UnsupportedOperationException("Two-factor authentication is not available");
	}
}
