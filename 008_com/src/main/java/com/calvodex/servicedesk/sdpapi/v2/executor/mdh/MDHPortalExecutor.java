/*
 * Switches the current user's default helpdesk portal for the update operation and tells the
 * caller where to go next. The portal id and current tab come from request parameters, and an
 * asset build refuses the operation. After a successful switch it outputs the user type, the role
 * list and a non-negative role code under currentportal. It can also add a redirect URL matching
 * the current tab, and it adds a PORTALID session cookie when the call is not a pure REST call.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.mdh;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDHPortalExecutor extends SDPAPIV2ModuleExecutor{
	public MDHPortalExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}
	@Override
	public Object performOperation() throws SDPAPIException, Exception {
		if("update".equals(this.apiForm.getOperationName())) { 
			JSONObject resJson = new JSONObject();
			HttpServletRequest req = this.apiForm.getHttpWrapper();
			String helpdeskId = req.getParameter("portalid");
			String currentTab = req.getParameter("current_tab");
			// In an asset build resJson stays empty, so no currentportal output is added.
			if (MDHSettings.getInstance().isAssetBuild()) {
				this.apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "mdh.unsupported.operation"));
			}
			else {
				Long portalId = null;
				try {
					// A missing or non-numeric portalid makes parseLong throw
					// NumberFormatException, and the method returns before adding any output.
					portalId = Long.parseLong(helpdeskId);
				} catch(NumberFormatException ex) {
					this.apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "mdh.invalid.instance.id.provided"));
					return null;
				}
				boolean isPortalSwitched=MDHSettings.getInstance().updateUserDefaultHelpdesk(req, AuthUtil.getUserCredential().getUserId(), portalId);
				if (isPortalSwitched) {
					resJson.put("user_type",ServiceDeskUtil.getInstance().getUserType());
					// A redirect is computed only for a non-blank tab, which is trimmed and
					// lower-cased; " Requests " becomes "requests".
					if(currentTab!=null && !currentTab.trim().isEmpty()) {
						currentTab=currentTab.trim().toLowerCase();
                        JSONObject redirectUrl = new JSONObject();
						// The home and esm tabs always redirect to /HomePage.do without looking at
						// the module list.
						if("home".equals(currentTab) || "esm".equals(currentTab)) {
							redirectUrl.put("redirect_url", new JSONArray().put("/HomePage.do"));
						}
						else {
							JSONArray modules=ServiceDeskUtil.getInstance().getModulesJson(req, Boolean.FALSE);

							// The community tab is matched against the module whose id is
							// "support".
							if("community".equals(currentTab)) {
								currentTab="support";
							}
							// The first module whose id equals the tab supplies the URL; for tab
							// "requests", a module with id "requests" gives its url, and later
							// modules are not checked.
							for(int i=0;i<modules.length();i++) {
								JSONObject json=modules.getJSONObject(i);
								if(currentTab.equals(json.getString("id"))) {
                                    redirectUrl.put("redirect_url", new JSONArray().put(json.getString("url")));
									break;
								}
							}
						}
						// When no module matched, the redirect falls back to /HomePage.do, so a
						// non-blank tab always yields a redirect_url.
						if(!redirectUrl.has("redirect_url")) {
							redirectUrl.put("redirect_url", new JSONArray().put("/HomePage.do"));
						}
						this.apiForm.addOutput(redirectUrl);
					}
					if(!MDHSettings.getInstance().isPureRestAPICall(req)){
						Cookie cookie = new Cookie("PORTALID", portalId.toString());
						cookie.setPath("/");
						// A max age of -1 makes this a session cookie, which the browser drops
						// when it closes.
						cookie.setMaxAge(-1);
						this.apiForm.addCookie(cookie);
					}
					List roles = ServiceDeskUtil.getInstance().getUserRolesForApi(ServiceDeskUtil.getInstance().getUserId());
					resJson.put("roles", roles);
					// The role code is the role list's hashCode, made positive when negative; a
					// hash of -123 becomes 123.
					int roleCode = roles.hashCode();
					if (roleCode < 0)
						roleCode *= -1;
                    resJson.put("rolecode", roleCode);
					this.apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "changeportal.success"));
				}	
				else {
					this.apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "changeportal.error"));
				}
			}
			// resJson only has content after a successful switch, so currentportal is added only
			// then.
			if(resJson.length() > 0) this.apiForm.addOutput("currentportal", resJson);
		}
		return null;
	}
	@Override
	public String[] getDefaultFields() throws Exception {
		return new String[] {};
	}
}
