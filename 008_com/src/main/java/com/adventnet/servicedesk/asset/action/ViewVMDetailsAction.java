/*
 * Renders the virtual-machine tab for one workstation, named by the wsId request parameter. Under
 * restricted access, a user who may not view that workstation gets the showdetails forward with
 * technicianAllowed set to false and no VM data. Otherwise the VM rows are fetched and converted
 * for the view, a HyperV flag is derived from the host's server type, and the workstation's
 * details are loaded. A failure while loading becomes a localized failure message, not an
 * exception.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewVMDetailsAction extends Action
{
	private static Logger logger = Logger.getLogger(ViewVMDetailsAction.class.getName());
	public ActionForward execute( final ActionMapping actionMapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response ) throws IOException, ServletException, Exception
	{
		// The tab label defaults to the inventory heading and is replaced by the CMDB heading when
		// the user's tab map value is CMDB.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		if("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) {
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
		}
		logger.log( Level.INFO , "Form passed is : "+form);
		final String wsIdStr = request.getParameter("wsId");
		// A missing or non-numeric wsId throws NumberFormatException here, outside the try block,
		// so it leaves execute instead of becoming a failure message.
		final Long wsId = new Long(wsIdStr); 
        try
        {
        	if(ServiceDeskUtil.getInstance().isRestrictedAccess())
           	 {
        		boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),wsId);
        		if(!isUserAllowedToViewAsset)
        		{
        			request.setAttribute("technicianAllowed", "false");
        			return actionMapping.findForward("showdetails");
        		}
        	 }

        	final DataObject vmsData = AssetSelectQueryUtil.getInstance().getVMsData(wsId);
        	final List vms = AssetUtil.getInstance().getVMDataForView(vmsData);
        	request.setAttribute("VMs", vms);

        	Long vmHostServerTypeId = AssetUtil.getInstance().getVMHostsServerTypeId(wsId);
        	// A null host server type gives HyperV FALSE; only an exact id match with the HyperV
        	// server type gives TRUE.
        	if(vmHostServerTypeId != null && vmHostServerTypeId.longValue() == AssetUtil.getInstance().getVMServerTypeId("HyperV").longValue())
        	{
        		request.setAttribute("HyperV", Boolean.TRUE);
        	}
        	else
        	{
        		request.setAttribute("HyperV", Boolean.FALSE);
        	}
        	
        	//Set asset/ workstation details
        	request.setAttribute("isWorkstation", Boolean.TRUE);
        	request.setAttribute("isAsset", Boolean.FALSE);
        	request.setAttribute("isComponent", Boolean.FALSE);
        	
        	AssetUtil.getInstance().setWSDetails(wsId, request);
        	request.setAttribute("pageName", "VMs");
        	request.setAttribute("viewType", "wsvmdetails");
        }
        catch(Exception e)
        {
        	// The exception is logged with its stack trace and the same localized message is shown
        	// to the user; execution continues to the forward, so the page renders with the
        	// attributes set before the failure.
        	final String message =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsAction.hwDetails.exceptionMsg");
        	logger.log( Level.SEVERE, message, e);
          	ServiceDeskUtil.addFailureMessage(request, message, true);
        }
        
        String attribute = "showdetails";
        final String refreshResource = request.getParameter("reloadWsDetails");
        if(refreshResource!=null)
		{
			attribute 	= "reloadWsDetails";
			String operation_success = request.getParameter("operation_success");
			if(operation_success != null)
			{	
				// operation_success comes from the request, so it is HTML-encoded before it is
				// placed on the request, and only when reloadWsDetails is present.
				request.setAttribute("operation_success",XSSEncoder.getInstance().encodeHTML(operation_success));
			}
		}

        return actionMapping.findForward("showdetails");
	}
}
