/*
 * Prepares the hardware details page for one resource id taken from the wsId request parameter. It
 * sets the tab title and, when restricted access is on, checks that the current user may see the
 * resource. It then classifies the resource as a workstation, an asset or a component, loads its
 * details into request attributes and forwards to "wsHardwareDetails". A lookup failure is logged
 * and added as a failure message, and the same forward still follows. Optional reload parameters
 * add a details-only flag and an HTML-encoded success message.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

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

public class ViewHWDetailsAction extends Action{
	private static Logger logger = Logger.getLogger(ViewHWDetailsAction.class.getName());
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException,Exception 
	{	
		// The tab title defaults to the inventory label and is overwritten with the trimmed CMDB
		// label only when the user's tab map value is exactly "CMDB".
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		if("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) {
			request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
		}
		logger.log(Level.INFO,"Form passed is : "+form);
		String wsIdStr = request.getParameter("wsId");
		// The id is parsed before the try, so a missing or non-numeric wsId throws
		// NumberFormatException out of execute instead of becoming a failure message.
		Long wsId = new Long(wsIdStr);
		try
		{
			if(ServiceDeskUtil.getInstance().isRestrictedAccess())
			{
				// A denied user gets technicianAllowed "false" and the "showdetails" forward, and
				// no details are loaded.
				boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId);		
				if(!isUserAllowedToViewAsset)
				{
					request.setAttribute("technicianAllowed", "false");
					return mapping.findForward("showdetails");
				}
			}
				boolean isWorkstation = false;
				boolean isAsset = false;
				boolean isComponent = false;
				// The three flags are exclusive: isAsset is queried only for a non-workstation,
				// and anything that is neither becomes a component; for example, isWorkstation
				// false and isAsset false give isComponent true.
				isWorkstation = AssetUtil.getInstance().isWorkstation(wsId);		
				if(!isWorkstation){
					isAsset = AssetUtil.getInstance().isAsset(wsId);
					if(!isAsset)
					{
						isComponent = true;
					}
				}
				request.setAttribute("isWorkstation",new Boolean(isWorkstation));
				request.setAttribute("isAsset",new Boolean(isAsset));
				request.setAttribute("isComponent",new Boolean(isComponent));
				AssetUtil.getInstance().setWSDetails(wsId,request);
				request.setAttribute("pageName","Hardware");
				request.setAttribute("viewType","wshwdetails");
		}
		catch(Exception e)
		{
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsAction.hwDetails.exceptionMsg");
			logger.log(Level.SEVERE,message, e);
			ServiceDeskUtil.addFailureMessage(request, message, true);
		}
		// This block runs whether or not the lookup failed, and operation_success is HTML-encoded
		// because it is copied straight from the request.
		String refreshResource = request.getParameter("reloadWsDetails");
		if(refreshResource != null)
		{
			if(request.getParameter("loadDetailsPageAlone")!= null)
			{
				request.setAttribute("loadDetailsAlone","true");
			}
			String operation_success = request.getParameter("operation_success");
			if(operation_success != null)
			{
				request.setAttribute("operation_success",XSSEncoder.getInstance().encodeHTML(operation_success));
			}
		}
		return mapping.findForward("wsHardwareDetails");
	}
}
