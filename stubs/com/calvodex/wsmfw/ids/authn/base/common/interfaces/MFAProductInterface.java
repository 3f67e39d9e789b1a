// Stand-in for the two-factor and directory framework (com.calvodex.wsmfw.ids), a sign-in service, not rebuilt: what a
// product hands the framework about its users and rules, called by the framework's filter, which here asks no second factor.
package com.calvodex.wsmfw.ids.authn.base.common.interfaces;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;

public interface MFAProductInterface {

	void onAuthnAttemptCompletion(JSONObject authnData);

	Criteria getAccessRuleSpaceCriteria(Long userId, String moduleName, String resourceName, HttpServletRequest request);

	JSONObject getUserDetailsForRequest(HttpServletRequest request, String actionName, String permissionName);
}
