/*
 * Prepares the applications page for a resource whose id comes from the form or the request. After
 * an optional restricted-access check, it marks the resource as an asset, loads its details into
 * request attributes and forwards to "wsApplicationDetails". A denied user is sent to "AuthError"
 * instead. Any exception inside the try, including a bad id, is logged and becomes a failure
 * message, and the normal forward still follows.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.form.ViewSWDetailsFilterForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewMobileApplicationsAction extends Action
{
	private static Logger logger = Logger.getLogger(ViewMobileApplicationsAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception
	{
		// The software label is the default tab title; the logged-in user's entry in userTabMap
		// replaces it with the CMDB label for "CMDB" or the inventory label for "Asset", and any
		// other value keeps it.
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.software"));
		if("CMDB".equals(ServiceDeskUtil.userTabMap.get(ServiceDeskUtil.getInstance().getLoggedInUserID(request)))) {
			request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
		}
		else if("Asset".equals(ServiceDeskUtil.userTabMap.get(ServiceDeskUtil.getInstance().getLoggedInUserID(request)))) {
			request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		}
		
		logger.log(Level.INFO,"Form passed is : { 0 }",form);
		// The cast runs outside the try, so a form of another type throws ClassCastException out
		// of execute.
		ViewSWDetailsFilterForm userForm =  (ViewSWDetailsFilterForm) form;
		String forwardString = "wsswdetails";
		try
		{
				String wsIdStr = userForm.getWsId();
				logger.log(Level.INFO,"Workstation identifier on sw in ws as field : {0} ",wsIdStr);
				// The form value wins; the request parameter is read only when the form's wsId is
				// null or empty, so a form value of "" with wsId=42 in the request yields "42".
				if((wsIdStr == null) || (wsIdStr.equals("")))
				{
					wsIdStr = request.getParameter("wsId");
				}
				// This attribute is set before parsing, so the raw string stays in the request
				// even when the parse below fails.
				request.setAttribute("wsId",wsIdStr);
				logger.log(Level.INFO,"Workstation identifier on sw in ws : {0}",wsIdStr);
				// This parse is inside the try, so a missing or non-numeric id ends in the failure
				// message, not an exception.
				Long wsId = new Long(wsIdStr);
				if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
					boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId);
					if(!isUserAllowedToViewAsset)
					{
						request.setAttribute("technicianAllowed", "false");
						return mapping.findForward("AuthError");
					}
				}
				request.setAttribute("wsIdStr",wsIdStr);
				// The type flags are fixed instead of queried, so every resource here is shown as
				// an asset.
				request.setAttribute("isWorkstation", Boolean.FALSE);
				request.setAttribute("isAsset", Boolean.TRUE);
				AssetUtil.getInstance().setWSDetails(wsId, request);
				request.setAttribute("isComponent",Boolean.FALSE);
				request.setAttribute("pageName","Applications");
				request.setAttribute("viewType",forwardString);
		}
		catch(Exception e)
		{
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.swAction.problemMsg");
			logger.log(Level.SEVERE,message, e);
			ServiceDeskUtil.addFailureMessage(request, message, true);
		}
		return mapping.findForward("wsApplicationDetails");
	}
}
