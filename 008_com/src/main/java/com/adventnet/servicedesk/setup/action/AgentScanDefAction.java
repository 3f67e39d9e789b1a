/*
 * Gives the admin page for agent scan settings, but only when the instance is an IT helpdesk with
 * Assets enabled. Otherwise it returns the "AuthError" forward.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AgentScanDefAction extends Action {
	private static Logger logger = Logger.getLogger(AgentScanDefAction.class.getName());
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
        if(!(MDHSettings.getInstance().isITHelpdesk() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")))
    {
        return mapping.findForward("AuthError");
    }
      
		logger.log(Level.INFO, "agentsettings configuration invoked.");

		// The localized admin header text becomes "tabName", the same attribute the other admin
		// actions set for their pages.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		// "AgentScanDef" must match a forward in the Struts mapping for this action.
		String fwdStr = "AgentScanDef";
		return mapping.findForward(fwdStr);
	}

}
