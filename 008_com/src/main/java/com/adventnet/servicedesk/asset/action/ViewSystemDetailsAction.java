/*
 * Shows a resource's system details. It parses the wsId parameter, enforces restricted access,
 * classifies the resource as a workstation, asset or component, and puts the resource details and
 * the system details data object on the request. Failures in these lookups become a localized
 * failure message, and the page still renders. A reloadWsDetails parameter switches the forward
 * from showdetails to reloadWsDetails.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.persistence.DataObject;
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

public class ViewSystemDetailsAction extends Action
{
	private static Logger logger=Logger.getLogger(ViewSystemDetailsAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws IOException,ServletException,Exception
	{
    request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
        if("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())){
            request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
        }
		logger.log(Level.INFO, "Form passed is : " + form);
		String wsIdStr=(String)request.getParameter("wsId");
		// The id is parsed before the try, so a missing or non-numeric id propagates out of
		// execute instead of becoming a failure message.
		Long wsId=new Long(wsIdStr);
		try{
          if(ServiceDeskUtil.getInstance().isRestrictedAccess())
          {
            boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),wsId);
            if(!isUserAllowedToViewAsset) 
            {
              request.setAttribute("technicianAllowed", "false");
              // A denied user gets the details forward with technicianAllowed=false, and no
              // details are loaded.
              return mapping.findForward("showdetails");
            }
          }        

          boolean isWorkstation=false;
		    	boolean isAsset=false;
					boolean isComponent=false;
					
					// This is the same classification as the cost page: workstation first, then
					// asset, otherwise component, so exactly one flag is true.
					isWorkstation=AssetUtil.getInstance().isWorkstation(wsId);
					if(!isWorkstation)
					{
						isAsset=AssetUtil.getInstance().isAsset(wsId);
						if(!isAsset)
						{
			      		isComponent=true;
		      		}
		      	}
		      	
		      	request.setAttribute("isWorkstation",isWorkstation);
		      	request.setAttribute("isAsset",isAsset);
		      	request.setAttribute("isComponent",isComponent);
				AssetUtil.getInstance().setWSDetails(wsId, request);
				DataObject currentHWData = AssetUtil.getInstance().getSystemDetails(wsId);
				request.setAttribute("wsdetails",currentHWData);		
				request.setAttribute("viewType","systemdetails");
				}catch(Exception e){
				String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsAction.hwDetails.exceptionMsg");
				logger.log(Level.SEVERE, message, e);
				ServiceDeskUtil.addFailureMessage(request,message, true);
			}

			// When reloadWsDetails is present, the reload forward is used and the HTML-encoded
			// operation_success is passed on.
			String attribute = "showdetails";
			String refreshResource = (String)request.getParameter("reloadWsDetails");
			if(refreshResource !=null)
			{
				attribute = "reloadWsDetails";
				String operation_success = request.getParameter("operation_success");
		    	if(operation_success != null) {
		    		request.setAttribute("operation_success", XSSEncoder.getInstance().encodeHTML(operation_success));
				}
			}

			return mapping.findForward(attribute);

	}
	
}
