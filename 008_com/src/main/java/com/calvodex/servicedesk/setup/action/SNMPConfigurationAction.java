/*
 * Serves the SNMP configuration admin screens as a Struts dispatch action. Each public method is
 * chosen by the request's dispatch parameter and first checks that the current user has the
 * SDAdmin role. The page method forwards to a view. The other methods write a JSON object from
 * SnmpConfigurationUtil straight into the response body.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.setup.util.SnmpConfigurationUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class SNMPConfigurationAction extends DispatchAction{
	private static Logger logger = Logger.getLogger(CMDBUtil.class.getName());
	/**
	 * Shows the page only when both the Assets module is enabled and the install is an IT
	 * helpdesk, and then only for SDAdmin users. A non-admin gets the AuthError forward with
	 * technicianAllowed set to "false". When the module or helpdesk check fails, the request goes
	 * to AuthError without that attribute.
	 */
	public ActionForward viewSnmpConfigurationPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && MDHSettings.getInstance().isITHelpdesk()) {
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
				// The tab label is read from the request's resource bundle, so it follows the
				// caller's locale.
				request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
				return mapping.findForward("showHome");
			} else {
				request.setAttribute("technicianAllowed", "false");
				return mapping.findForward("AuthError");
			}
		}
		else{
			return mapping.findForward("AuthError");
		}
	}
	
	public ActionForward getResourceTypeAndCategoryID(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			// All shaping of the JSON happens in the util; this action only prints its toString
			// form as text/json.
			JSONObject jObj = SnmpConfigurationUtil.getInstance().getResourceTypeAndCategoryID();
			response.setContentType("text/json");
			PrintWriter out = response.getWriter();
			out.print(jObj);
			out.close();
			// Returning null tells Struts the response is already written, so no forward is
			// processed after the writer is closed.
			return null;
		}
		else{
			request.setAttribute("technicianAllowed", "false");
			return mapping.findForward("AuthError");
		}
	}
	
	public ActionForward getMibList(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			JSONObject jObj = SnmpConfigurationUtil.getInstance().getMibList();
			response.setContentType("text/json");
			PrintWriter out = response.getWriter();
			out.print(jObj);
			out.close();
			return null;
		}
		else{
			request.setAttribute("technicianAllowed", "false");
			return mapping.findForward("AuthError");
		}
	}
	
	public ActionForward uploadMIBFile(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			JSONObject jObj = null;
			if(request.getAttribute("MULTIPART_FORM_REQUEST") != null){
				// The upload layer stores the parsed multipart files under this attribute. Only
				// the first file in the list is passed on; any further files in the same request
				// are ignored.
				ArrayList<UploadedFileItem> filesList = (ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST");
				jObj = SnmpConfigurationUtil.getInstance().uploadMIBFile(filesList.get(0));
			} else {
				jObj = new JSONObject();
				// Without a multipart attribute, the reply is still JSON: a localized failure text
				// under "toReturn", from the current user's bundle.
				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				jObj.put("toReturn", bnd.getString("sdp.admin.snmp.mib.upload.failed"));
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.print(jObj);
			out.close();
			return null;
		}
		else{
			request.setAttribute("technicianAllowed", "false");
			return mapping.findForward("AuthError");
		}
	}
}
