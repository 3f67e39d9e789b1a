/*
 * Dispatch action behind the admin home page, with two entry points. When no method is named, it
 * sets the page attributes and records in the shared per-user tab map that the user is on the
 * Admin tab. adminSettings writes the admin home details as JSON straight to the response and
 * forwards nowhere.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.AdminSettingsUtil;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminHomeAction extends DispatchAction {
	
	Logger logger = Logger.getLogger(AdminHomeAction.class.getName());
	
	public ActionForward unspecified(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		logger.log(Level.INFO, "AdminHome page invoked. Setting the tab value");
		// The wizard flags are reset so the admin home opens without the setup wizard.
		request.setAttribute("showWizard", "false");
		request.setAttribute("wizardName", null);
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		// userTabMap is static and keyed by the logged-in user ID, so this entry is visible to all
		// other code reading that map.
		ServiceDeskUtil.userTabMap.put(ServiceDeskUtil.getInstance().getLoggedInUserID(request), "Admin");
		return mapping.findForward("viewhome");
	}
	
	public void adminSettings(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) throws JSONException{
		PrintWriter out = null;
		JSONObject jObj = null;
		try{
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			out = response.getWriter();	
			jObj = AdminSettingsUtil.getInstance().getAdminHomePageDetails(request);
		}catch(Exception e1){
			 jObj=new JSONObject();
			 String errorMessage = null;
			 SDResourceBundle rb = null;
			try{
				rb = new SDResourceBundle(request);
				errorMessage = rb.getString("sdp.common.failed");
			}catch(Exception e){
				e.printStackTrace();
				errorMessage = "Exception occured while getting Admin Settings";
			}finally{
				jObj.put("Error", errorMessage);			
			}
		}
		out.println(jObj.toString());
		out.flush();
	}
}
