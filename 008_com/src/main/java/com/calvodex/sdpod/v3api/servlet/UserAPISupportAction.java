/*
 * Struts DispatchAction whose handlers each answer one JSON call about users. They cover the
 * current user's basic or data-center info, helpdesk details for a list of user ids, license
 * availability, and marking deleted users for PII anonymization. A handler with a role check runs
 * it first; on failure it sets technicianAllowed to "false" and forwards to "AuthError". On
 * success it prints JSON straight to the response, closes the writer and returns null, so Struts
 * renders no further view. Exceptions are declared and propagate to the framework.
 */
package com.calvodex.sdpod.v3api.servlet;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.compliance.pii.PIIUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserAPISupportAction extends DispatchAction {
	private static Logger logger = Logger.getLogger(UserAPISupportAction.class.getName());
	
	/**
	 * The caller needs either the ViewTechnician or the ViewRequester role. The single info object
	 * is wrapped in a one-element array, giving {"user_get":[{...}]}.
	 */
	public ActionForward getUserDCInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewTechnician") && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequester")) {
			request.setAttribute("technicianAllowed", "false");
			return mapping.findForward("AuthError");
		}
		
		JSONObject jObj = UserAPIUtil.getInstance().getBasicInfoForClientDev(null); //No I18N
		JSONArray jArray = new JSONArray();
		jArray.put(jObj);
		JSONObject toReturn = new JSONObject();
		toReturn.put("user_get", jArray); //No I18N
		response.setContentType("application/json"); //No I18N
		PrintWriter out = response.getWriter();
		out.print(toReturn);
		out.close();
		return null;
	}
	
	/**
	 * Uses the same role gate and "user_get" wrapper as getUserDCInfo, but fills it from
	 * getDCInfo.
	 */
	public ActionForward getDCInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewTechnician") && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequester")) {
			request.setAttribute("technicianAllowed", "false");
			return mapping.findForward("AuthError");
		}
		
		JSONObject jObj = UserAPIUtil.getInstance().getDCInfo(null); //No I18N
		JSONArray jArray = new JSONArray();
		jArray.put(jObj);
		JSONObject toReturn = new JSONObject();
		toReturn.put("user_get", jArray); //No I18N
		response.setContentType("application/json"); //No I18N
		PrintWriter out = response.getWriter();
		out.print(toReturn);
		out.close();
		return null;
	}
	
	/**
	 * Only the ViewRequester role is checked here. userIDs must be a comma-separated list of
	 * numbers: "5,7" becomes [5, 7]. A missing parameter or a non-numeric entry throws out of the
	 * method.
	 */
	public ActionForward getPortalTechnicianHelpdeskDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {	
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequester")) { //No I18N
			String id = request.getParameter("userIDs"); //No I18N
			String[] ids = id.split(","); //No I18N
			ArrayList<Long> userIDs = new ArrayList<>();
			for(int index = 0 ; index < ids.length ; index++) {
				userIDs.add(Long.valueOf(ids[index]));
			}
			JSONArray jArray = UserAPIUtil.getInstance().getPortalTechnicianHelpdeskDetails(userIDs); //No I18N

			JSONObject toReturn = new JSONObject();
			toReturn.put("user_details", jArray); //No I18N
			response.setContentType("application/json"); //No I18N
			PrintWriter out = response.getWriter();
			out.print(toReturn);
			out.close();
			return null;

		} else {
			request.setAttribute("technicianAllowed", "false");
			return mapping.findForward("AuthError");
		}

	}
	
	/**
	 * This handler makes no role check. It reports the boolean from UserAPIUtil under
	 * "is_license_avail".
	 */
	public ActionForward isLicenseCountAvailable(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception { 
		Boolean toReturn = UserAPIUtil.getInstance().isLicenseCountAvailable();
		JSONObject jObj = new JSONObject();	
		jObj.put("is_license_avail", toReturn); //No I18N
		response.setContentType("application/json"); //No I18N
		PrintWriter out = response.getWriter();
		out.print(jObj);
		out.close();
		return null;
	}
	
	/**
	 * Exactly one of the two gates applies, depending on isMDHSetup. With MDH set up, only an
	 * organization admin passes. Without it, the caller needs SDAdmin or SDSiteAdmin.
	 */
	public ActionForward handlePIIForDeletedUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if (MDHSettings.getInstance().isMDHSetup()
				&& !MDHSettings.getInstance().isOrganizationAdmin()) {
			request.setAttribute("technicianAllowed", "false");
			return mapping.findForward("AuthError");
		}
		if (!MDHSettings.getInstance().isMDHSetup()
				&& !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
				&& !ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
			request.setAttribute("technicianAllowed", "false");
			return mapping.findForward("AuthError");
		}
		logger.log(Level.INFO, "Inside handlePIIForDeletedUsers method");
		logger.log(Level.INFO,
				"Invoking PII compliance decider. Please refer to piihandling log files for actions involving PII.");
		// user_ids may be repeated in the request, and each value is passed on. anonymous_user_map
		// must parse as a JSON object.
		String[] userIds = request.getParameterValues("user_ids");
		JSONObject anonymousUserMap = new JSONObject(request.getParameter("anonymous_user_map"));
		String userName = "SYSTEM";
		Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
		if(loggedInUserID!=null) {
			userName = ServiceDeskUtil.getInstance().getLoginName(); 
		}
		// Marks the given deleted users for anonymization under the "GDPR" type, using the
		// anonymous user map from the request.
		PIIUtil.getInstance().markDeletedUsersForAnonymization("GDPR", userIds, anonymousUserMap);
		
		JSONObject jObj = new JSONObject();
		// The message joins two resource strings from the request's bundle with no separator
		// between them.
		jObj.put("message",
				ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.success") + ResourcesUtil
						.getInstance().getResourceBundle(request).getString("sdp.admin.inactiveusers.anonymization.success"));
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		out.print(jObj);
		out.close();
		return null;
	}
}
