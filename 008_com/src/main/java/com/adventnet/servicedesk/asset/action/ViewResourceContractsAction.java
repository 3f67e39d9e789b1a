/*
 * Prepares the contracts page for the resource named by the wsId request parameter. When an id is
 * given, it checks restricted access, classifies the resource as a workstation, asset, software or
 * component, and stores its contracts and details as request attributes. The request then forwards
 * to "wsContractDetails", even on failure or when no id was given. Only a denied user goes instead
 * to "show_resource_contracts". Reload parameters add a details-only flag and an HTML-encoded
 * success message as in the hardware view.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewResourceContractsAction extends Action{
	private static Logger logger = Logger.getLogger(ViewResourceContractsAction.class.getName());
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception 
	{	
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		if("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) {
			request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
		}
		logger.log(Level.INFO,"Form passed is : {0} ",form);
		String wsIdStr = request.getParameter("wsId");
		System.out.println("wsIdStr "+wsIdStr);
		try
		{
			// Without a wsId, every lookup is skipped and only the tab title and reload attributes
			// are set before the normal forward.
			if(wsIdStr != null)
			{
				// The parse is inside the try, so a non-numeric id is caught and reported through
				// the failure message built below.
				Long wsId = new Long(wsIdStr);
				if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
					boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),new Long(wsIdStr));
					System.out.println("isUserAllowedToViewAsset "+isUserAllowedToViewAsset);
					if(!isUserAllowedToViewAsset)
					{
						request.setAttribute("technicianAllowed", "false");
						return mapping.findForward("show_resource_contracts");
					}
				}
				boolean isWorkstation = false;
				boolean isAsset = false;
				boolean isComponent = false;
				boolean isSoftware = false;
				// For a non-workstation both isAsset and isSoftware are queried, so both can be
				// true; a component is only a resource that is neither, for example isAsset false
				// with isSoftware true gives isComponent false.
				isWorkstation = AssetUtil.getInstance().isWorkstation(wsId);		
				if(!isWorkstation)
				{
					isAsset = AssetUtil.getInstance().isAsset(wsId);
					isSoftware = AssetUtil.getInstance().isSoftware(wsId);
					if(!isAsset && !isSoftware)
					{
						isComponent = true;
					}
				}
				request.setAttribute("isWorkstation",new Boolean(isWorkstation));
				request.setAttribute("isAsset",new Boolean(isAsset));
				request.setAttribute("isComponent",new Boolean(isComponent));
				// Unlike the other flags, this one is stored through autoboxing rather than an
				// explicit Boolean.
				request.setAttribute("isSoftware", isSoftware);
				// The contracts DataObject is placed under "Resource_contracts" for the view, and
				// the details come from the same id afterwards.
				DataObject dObject = AssetUtil.getInstance().getResourceContracts(wsId);
				logger.log(Level.INFO,"Resource Costs : {0}",dObject);
				request.setAttribute("Resource_contracts", dObject);
				AssetUtil.getInstance().setWSDetails(wsId,request);
				request.setAttribute("pageName","Contract");
				request.setAttribute("viewType","contracts");
			}
		}
		catch(Exception e)
		{
			// The raw id is HTML-encoded because it is part of a message shown to the user; no
			// space separates it from the text, so id 42 gives "...for resource42".
			String message = "Problem while fetching contract details for resource" + XSSEncoder.getInstance().encodeHTML(wsIdStr);
			logger.log(Level.SEVERE,message, e);
			ServiceDeskUtil.addFailureMessage(request, message, true);
		}
		// Same reload handling as in the hardware view, and it runs even when the id was missing
		// or the lookup failed.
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
		return mapping.findForward("wsContractDetails");
	}
}
