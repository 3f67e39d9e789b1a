/*
 * Prepares a scan of one asset chosen by the "wsId" request parameter, then forwards to a view.
 * Access is checked twice: once for the "Scan Now" permission and helpdesk mode, and once for the
 * asset itself under restricted access. Whether credentials are stored for the asset picks the
 * path. With credentials, the id is handed on for scanning. Without them, the user is sent to the
 * credential page. On either path, a workstation is turned away while scheduled compliance is
 * running. Every outcome is passed to the view as request attributes plus a forward name.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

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

public class WSInvokeScanAction extends Action  {
    private static Logger logger = Logger.getLogger(WSInvokeScanAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException,Exception {	
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		// Both the "Scan Now" permission and helpdesk mode must hold; if either fails, AuthError
		// is returned before any parameter is read.
		if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "Scan Now") || !MDHSettings.getInstance().isITHelpdesk() ){
			return mapping.findForward("AuthError");
		}
		
		// Stays "showlist" on the credentialed path and after an exception; it becomes
		// "getCredentials" only when no credentials are stored.
		String fwdString = "showlist";
		boolean isCredAvble = false;
		String wsIdStr = request.getParameter("wsId");
		try {
			 logger.log(Level.INFO,"Workstation Id in Invoker for scanning : {0}",wsIdStr);
			 // A missing or non-numeric wsId throws here, so the catch below adds a failure
			 // message and the action forwards to "showlist".
			 Long wsId = new Long(wsIdStr);
			 // Under restricted access, the current user must be allowed for this asset;
			 // "technicianAllowed" marks this refusal for the error view.
			 if(ServiceDeskUtil.getInstance().isRestrictedAccess()){	
			 boolean isUserAllowedToViewAsset  = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),wsId);
			 if(!isUserAllowedToViewAsset){
				request.setAttribute("technicianAllowed", "false");
                return mapping.findForward("AuthError");
			     }
			 }
			 boolean isWS = AssetUtil.getInstance().isWorkstation(wsId);
			 request.setAttribute("isWorkstation",Boolean.toString(isWS));
			 isCredAvble = DiscoveryUtil.getInstance().isCredentialAvailable(wsId,false);
			 if(isCredAvble){
				
           // Only workstations are blocked while scheduled compliance runs; other assets with
           // credentials still get scanned. A system log entry records the refusal.
           if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning() && isWS)
					{
					ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Workstation scan", "Unable to scan, CAUSE : Schedule compliance is running", "", 2, 4);
					request.setAttribute("compliance_running","true");
                    
                return mapping.findForward(fwdString);
					}
				else{		
				
					// Set only when the scan may go ahead.
					request.setAttribute("wsIdStr",wsIdStr);
				     }
			    }
			    else{ 
			           
			           // Without credentials, the compliance block also needs an agent installed
			           // for the "wsName" parameter; otherwise the user goes on to enter
			           // credentials.
			           if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning() && isWS && AssetUtil.getInstance().isAgentInstalled(request.getParameter("wsName")))
					{
					ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Workstation scan", "Unable to scan, CAUSE : Schedule compliance is running", "", 2, 4);
					request.setAttribute("compliance_running","true");
                    
                return mapping.findForward(fwdString);
					}
			           logger.log(Level.INFO,"No Login for Ws : {0}   Hence fwd to get scan settings.",wsIdStr);
			     fwdString = "getCredentials";
			     request.setAttribute("wsId",wsIdStr);
                 request.setAttribute("getCredentials","true");
			    }

		     // Both paths that did not return reach here, so "wsName" is always passed on.
		     request.setAttribute("wsName",request.getParameter("wsName"));
                                                    
		    String agentAction = request.getParameter("isAgent");
		    // An empty "isAgent" value is treated the same as an absent one.
		    if(agentAction!=null && !"".equals(agentAction)){
		    	request.setAttribute("agentAction",agentAction);
		    }
		    
		     if(!isWS){
		      request.setAttribute("isWS","false");
		     }
        }
		catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while fetching Logininfo for ws : {0}",wsIdStr);
			e.printStackTrace();
			// Any failure above, including a bad wsId, ends here with a localized message and the
			// default forward.
			String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.fetch.scan.credentials.failed");	
		              ServiceDeskUtil.addFailureMessage(request,errMsg,true);
		}
        
        return mapping.findForward(fwdString);
	}
}
