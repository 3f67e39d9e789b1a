/*
 * Servlet action handlers for two-factor authentication endpoints. Most of them get the
 * ADSTwoFactorAPI singleton, pass it the request and response, and use the returned string as a
 * forward name through mapping.findForward. A few handlers add their own logic first. The
 * demo-build guard writes a JSON status and stops. Enabling the mail authenticator requires at
 * least one admin with an email address. Login rules are validated, then inserted into or updated
 * in the LoginConfig table, audited, and read back. Handlers that write their own JSON body return
 * a null forward so no view is rendered.
 */
package com.calvodex.servicedesk.authentication.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAPI;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.adsf.impl.SDAuthFactorConfigAuditImpl;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.LoginConfigUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TFAAction
{
	
	/**
	 * Only saveTFALoginRules logs through this logger; saveTwoFactorModeConfig prints its stack
	 * trace instead.
	 */
	private static Logger logger = Logger.getLogger(com.calvodex.servicedesk.authentication.internal.TFAAction.class.getName());

	public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.unspecified(request, response));
	}
	
	/**
	 * Dispatches on the mTCall request parameter to one of four ADSTwoFactorAPI calls, comparing
	 * names exactly and case-sensitively.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		String method = request.getParameter("mTCall");
		if ( method.equals("sessionInvalidate")){
			return mapping.findForward(servletAPI.sessionInvalidate(request, response));
		} else if ( method.equals("getEnrollmentDetails")){
			return mapping.findForward(servletAPI.getEnrollmentDetails(request, response));
		} else if ( method.equals("sendSecretCode")){
			return mapping.findForward(servletAPI.sendSecretCode(request, response));
		} else if ( method.equals("verifySecretCode")){
			return mapping.findForward(servletAPI.verifySecretCode(request, response));
		} 
		else
		{
			// An unrecognised mTCall value calls nothing on the API and returns a null forward
			// without writing a body.
			return null;
		}
	}
	
	public ActionForward getTwoFactorAuthConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.getTwoFactorAuthConfig(request, response));
	}
	
	public ActionForward getUserEnrollmentConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.getUserEnrollmentConfig(request, response));
	}
	
	public ActionForward deleteEnrolledUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.deleteEnrolledUsers(request, response));
	}
	
	public ActionForward saveTwoFactorModeConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws JSONException{

		// In a demo build the save is refused before any parameter is read, and the message key
		// goes back under wSTATUS as text/plain.
		if (SDDataManager.getInstance().isDemoBuild())
		{
			JSONObject result = new JSONObject();
			result.put("wSTATUS", "sdp.setup.orgdef.demoonline.jserror");
			ServiceDeskUtil.writeResponse(response, result.toString(), "text/plain", null);
			return null;
		}
		JSONObject requestParams = null;
		try {
		    // requestParams is handed to the API save at the end. If parsing throws here, it stays
		    // null and the save still runs with null parameters.
		    requestParams = ServletRequestHandler.getRequestParameters(request);
		    // getString throws when TFA_MODE_NAME is absent; the catch below swallows that and
		    // falls through to the save. Only the mail authenticator gets the admin-email check.
		    if (requestParams.getString("TFA_MODE_NAME").equals("TFA_MAIL_AUTHENTICATOR")) {
		        // The mode configuration arrives as a JSON-encoded string inside the request
		        // parameters, so it is parsed a second time here.
		        JSONObject tfaMailAuthenticatorConfig = new JSONObject(requestParams.optString("TFA_MODE_CONFIG"));
		        // The admin check runs only when the mail authenticator is being switched on;
		        // disabling it, or saving it disabled, skips straight to the save.
		        if (tfaMailAuthenticatorConfig.optBoolean("IS_ENABLED")) {
		            boolean isNomailConfigured = false;
		            JSONArray child_cri = new JSONArray();
		            // This child criterion is ANDed with the parent search, so only records whose
		            // email_id is not null can match.
		            child_cri.put(new JSONObject().put("field", "email_id").put("condition", "is not").put("value", JSONObject.NULL).put("logical_operator", "AND"));
                    // MDH setups search organisation users whose id is among the organisation
                    // admins; other setups search users holding the SDAdmin role.
                    if (MDHSettings.getInstance().isMDHSetup()) {
                        ArrayList orgadmins = MDHSettings.getInstance().getAllOrganizationAdmins();
		                JSONObject search_cri = new JSONObject().put("field", "id").put("condition", "is").put("values", orgadmins.toArray()).put("logical_operator", "AND").put("children", child_cri);
		                // Only the existence of one matching admin matters, so a row count of 1
		                // keeps the list query minimal.
		                JSONObject listInfo = new JSONObject().put("row_count", 1);
		                listInfo.put("search_criteria", search_cri);
                        APIRequest orgadminlistRequest = SDPAPIUtil.invokeListAPICall("orguser", listInfo, null, null, false, false);
		                // An empty orgusers array means no organisation admin has an email, which
		                // blocks enabling.
		                isNomailConfigured = orgadminlistRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("orgusers").isEmpty();
		            } else {
		                JSONObject search_cri = new JSONObject().put("field", "associated_roles.name").put("condition", "eq").put("values", "SDAdmin").put("logical_operator", "AND").put("children", child_cri);
		                JSONObject input_data = new JSONObject();
		                input_data.put("row_count", 1);
		                input_data.put("search_criteria", search_cri);
		                // Unlike the MDH branch, this list call expects the search wrapped under a
		                // list_info key. It runs as the current user id.
		                JSONObject listInfo = new JSONObject().put("list_info", input_data);
                        APIRequest userlistRequest = SDPAPIUtil.invokeListAPICall("user", listInfo, null, null, null, ServiceDeskUtil.getInstance().getUserId(), true, false, null, null, null, true);
                        isNomailConfigured = userlistRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("users").isEmpty();
		            }
		            // With no reachable admin the request is rejected under eSTATUS and nothing is
		            // saved.
		            if (isNomailConfigured) {
		                JSONObject result = new JSONObject();
						result.put("eSTATUS", "ads.admin.logon_settings.tfa_settings.settings_mail_authenticator_no_admin");
						ServiceDeskUtil.writeResponse(response, result.toString(), "text/plain", null);
						return null;
		            }
		        }
		    }
		} catch (Exception e) {
		    // Failures here are only printed, so a broken admin lookup or malformed config still
		    // lets the save below proceed.
		    e.printStackTrace();
		}
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		// The fourth argument is passed as null; the parsed parameters travel alongside the raw
		// request.
		return mapping.findForward(servletAPI.saveTwoFactorModeConfig(request, response, requestParams, null));
	}
	
	public ActionForward enableDisableTwoFactorAuthConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		// The same demo-build guard as for mode saving; the toggle is never forwarded to the API
		// in a demo build.
		if (SDDataManager.getInstance().isDemoBuild()) {
			JSONObject result = new JSONObject();
			result.put("wSTATUS", "sdp.setup.orgdef.demoonline.jserror");
			ServiceDeskUtil.writeResponse(response, result.toString(), "text/plain", null);
			return null;
		}
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.enableDisableTwoFactorAuthConfig(request, response));
	}
	
	public ActionForward getSelfEnrollmentConfiguration(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response){
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		// Sets the ADS session login id from the current login before the self-enrollment lookup.
		// An existing value is kept, and a failure to resolve the login id surfaces as a
		// RuntimeException.
		if(request.getSession().getAttribute("ADS_SESSION_LOGIN_ID")==null) {
			try {
				request.getSession().setAttribute("ADS_SESSION_LOGIN_ID", ServiceDeskUtil.getInstance().getLoginId());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return mapping.findForward(servletAPI.getSelfEnrollmentConfiguration(request, response));
	}
	
	public ActionForward getSelfEnrollmentDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response){
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.getSelfEnrollmentDetails(request, response));
	}
	
	public ActionForward verifySelfEnrollmentSecretCode(ActionMapping mapping, ActionForm form, HttpServletRequest request,	HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.verifySelfEnrollmentSecretCode(request, response));
	}
	
	public ActionForward sendSelfEnrollmentSecretCode(ActionMapping mapping, ActionForm form, HttpServletRequest request,	HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.sendSelfEnrollmentSecretCode(request, response));
	}
	
	public ActionForward getUserTrustedBrowsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.getUserTrustedBrowsers(request, response));
	}
	
	public ActionForward deleteUserTrustedBrowser(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.deleteUserTrustedBrowser(request, response));
	}
	
	public ActionForward getBackupVerificationCode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.getBackupVerificationCode(request, response));
	}
	
	public ActionForward generateBackupVerificationCode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.generateBackupVerificationCode(request, response));
	}
	
	public ActionForward exportBackupVerificationCode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.exportBackupVerificationCode(request, response));
	}

	/**
     * View TFA Login rules.
     * 
     * @param mapping   the mapping
     * @param form      the form
     * @param request   the servlet request
     * @param response  the servlet response
     * @return null
     * @throws Exception
     */
	public ActionForward getTFALoginRules(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject result	= new JSONObject();
        // The helper returns both the display-ready rules and the inactive users they reference;
        // getJSONArray throws if either key is missing, and the exception propagates out of this
        // method.
        JSONObject responseJSON = AuthenticationUtil.getModifiedTFALoginRules(request);
        JSONArray modifiedTFALoginRules = responseJSON.getJSONArray("modifiedCriteriaJSON");
        JSONArray tfaLoginRulesInactiveUsers = responseJSON.getJSONArray("tfaLoginRulesInactiveUsers");
        // The user-selection limit is returned to the client as the raw string stored under the
        // TFA category.
        String tfaLoginRulesUsersSelectionLimit = LoginConfigUtil.getLoginConfigValue("TFA", "TFA_LOGIN_RULES_MAX_USERS_SELECT_LIMIT");
        result.put("tfa_login_rules", modifiedTFALoginRules);
        result.put("tfa_login_rules_users_selection_limit", tfaLoginRulesUsersSelectionLimit);
        result.put("tfa_login_rules_inactive_users", tfaLoginRulesInactiveUsers);
		ServiceDeskUtil.writeResponse(response, result.toString(),
				"text/plain", null);
		return null;
	}

	/**
     * Save Two-Factor Authentication Login Rules.
     * 
     * @param mapping  the mapping
     * @param form  the form
     * @param request  the request
     * @param response  the server response
     * @return null
     */
	public ActionForward saveTFALoginRules(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		JSONObject result = new JSONObject();
        try {
            // optJSONArray yields null when tfa_login_rules is missing or not an array. A
            // malformed input_data throws and ends in the catch below with a 400.
            JSONArray criteriaJSON = new JSONObject(request.getParameter("input_data")).optJSONArray("tfa_login_rules");
            // Checks run in order: demo build, TFA disabled, non-empty rules validated, and empty
            // rules accepted only when rules are already stored. Each refusal sets eSTATUS.
            if (SDDataManager.getInstance().isDemoBuild()) {
				result.put("eSTATUS", "sdp.setup.orgdef.demoonline.jserror");
			} else if (!ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
                result.put("eSTATUS", "tfa.login.rules.tfa.disabled");
            } else if (criteriaJSON != null && !criteriaJSON.isEmpty()) {
                // The validator's result replaces the response object, and persistence below
                // happens only if that object comes back empty.
                result = AuthenticationUtil.validateTFALoginRules(criteriaJSON);
            } else if(criteriaJSON == null || criteriaJSON.isEmpty()) {
                // An empty or absent rule list clears the stored rules, unless the stored value is
                // already null or "[]"; that case is refused as nothing to save.
                String tfaLoginRulesDBCopy = LoginConfigUtil.getLoginConfigValue("TFA", "TFA_LOGIN_RULE");
                if(tfaLoginRulesDBCopy == null || "[]".equals(tfaLoginRulesDBCopy)) {
                    logger.log(Level.SEVERE, "TFA login rule is already empty, cannot allow dummy value.");
                    result.put("eSTATUS", "common.nothing.to.save");
                }
            }
            // An empty result means no check recorded an error, so the rules are persisted.
            if (result.isEmpty()) {
                // No stored TFA_LOGIN_RULE value leads to inserting a new TFA row; otherwise the
                // existing row is updated in place.
                if (LoginConfigUtil.getLoginConfigValue("TFA", "TFA_LOGIN_RULE") == null) {
                    DataObject loginConfig = DataAccessUtil.getInstance().constructDataObject();
                    Row loginConfigRow = new Row("LoginConfig");
                    loginConfigRow.set("CATEGORY", "TFA");
                    loginConfigRow.set("PARAMETER", "TFA_LOGIN_RULE");
                    // An absent array is stored as null, while an empty array is stored as "[]".
                    loginConfigRow.set("PARAMVALUE", (criteriaJSON != null) ? criteriaJSON.toString() : null);
                    loginConfig.addRow(loginConfigRow);
                    ResourcesUtil.getInstance().add(loginConfig);
                } else {
                    UpdateQueryImpl updateQuery = new UpdateQueryImpl("LoginConfig");
                    // comparator 0: equal
                    Criteria cri = new Criteria(new Column("LoginConfig", "PARAMETER"), "TFA_LOGIN_RULE", 0);
                    updateQuery.setCriteria(cri);
                    updateQuery.setUpdateColumn("PARAMVALUE", (criteriaJSON != null) ? criteriaJSON.toString() : null);
                    ResourcesUtil.getInstance().update(updateQuery);
                }
//				Audit login rules config changes
				JSONObject auditDetails = new JSONObject();
				// The audit entry is written only after the insert or update succeeds, tagged with
				// the current login name and domain.
				auditDetails.put("AUDIT_NAME", "TFALoginRuleConfig");
				SDAuthFactorConfigAuditImpl auditConfiguration = new SDAuthFactorConfigAuditImpl();
				auditConfiguration.updateConfigAuditDetails(request, ServiceDeskUtil.getInstance().getLoginName(),
						ServiceDeskUtil.getInstance().getDomainName(), auditDetails);
                // The rules are read back through the same helper as getTFALoginRules, so the
                // client receives them in display form after the save.
                JSONObject responseJSON = AuthenticationUtil.getModifiedTFALoginRules(request);
                result.put("currentTFALoginRules", responseJSON.getJSONArray("modifiedCriteriaJSON"));
                result.put("sSTATUS", true);
            }
        } catch (Exception e) {
            // Any failure, including one after the rules were already stored, adds eSTATUS with a
            // generic save-failed key.
            logger.log(Level.SEVERE, "An Exception occurred during the saving of the TFA Login Rule", e);
            result.put("eSTATUS", "ads.admin.logon_settings.tfa_settings.save_two_factor_integrated_products_failed");
        }
        // Every refusal and failure, including the demo and TFA-disabled cases, answers with HTTP
        // 400; the JSON body is still written.
        if (result.has("eSTATUS")) {
            response.setStatus(400);
        }
        ServiceDeskUtil.writeResponse(response, result.toString(), "text/plain", null);
        return null;
    }
}
