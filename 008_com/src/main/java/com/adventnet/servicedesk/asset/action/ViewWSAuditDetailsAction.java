/*
 * Serves the history tab of one resource: its paged audit history, its paged remote-session
 * history and its ownership history. The resource id comes from the wsId parameter; under
 * restricted access, a user who may not view it is sent to show_audit_history with
 * technicianAllowed false. The startIndex and remoteStartIndex parameters page the two histories
 * independently. The loadAuditDetails or remoteLoadAuditDetails flags return just that data
 * through a fragment forward. A full request also loads owner history and resource details and
 * forwards to wsAuditDetails, as does a request without wsId.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.form.ViewWSAuditDetailsForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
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
import org.json.JSONObject;

public class ViewWSAuditDetailsAction extends Action
{
	private static Logger logger = Logger.getLogger(ViewWSAuditDetailsAction.class.getName());
	
	public ActionForward execute( final ActionMapping actionMapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{	
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		if("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) {
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
		}
		logger.log( Level.INFO, "Form passed is : {0} ", form);
	    final ViewWSAuditDetailsForm userForm = (ViewWSAuditDetailsForm)form;
		final String wsIdStr = request.getParameter("wsId");
		final String startIndex = request.getParameter("startIndex");
		final String remoteStartIndex = request.getParameter("remoteStartIndex");
		final String loadAuditDetails = request.getParameter("loadAuditDetails");
		final String remoteLoadAuditDetails = request.getParameter("remoteLoadAuditDetails");	
		// Without wsId no history is loaded; the request falls through to the reload handling and
		// the wsAuditDetails forward.
		if(wsIdStr != null)
		{
		  try
	      {
			  request.setAttribute("wsId",wsIdStr);
			  // Parsing happens inside the try, so a non-numeric wsId ends in the failure message
			  // built in the catch block.
			  Long wsId=new Long(wsIdStr);
			  
			  //Security check
			  if(ServiceDeskUtil.getInstance().isRestrictedAccess())
			  {
				 boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),wsId);
				 if(!isUserAllowedToViewAsset)
				 {
	        		  request.setAttribute("technicianAllowed", "false");
	        		  return actionMapping.findForward("show_audit_history");
				 }
	          }
			  
			  // Exactly one flag ends up true: workstation if it is one, else asset, and component
			  // as the fallback when both checks are false.
			  boolean isWorkstation = false, isAsset = false, isComponent =false;
			  //check for resource being a asset or component
			  isWorkstation = AssetUtil.getInstance().isWorkstation(wsId);
			  if(!isWorkstation) {
				  isAsset = AssetUtil.getInstance().isAsset(wsId);
				  if(!isAsset) {
					  isComponent = true;
				  }
			  } 
			  //set whether asset/workstation/component
			  request.setAttribute("isWorkstation", new Boolean(isWorkstation));
			  request.setAttribute("isAsset", new Boolean(isAsset));
			  request.setAttribute("isComponent", new Boolean(isComponent));
			  // An absent startIndex starts the audit history at 0; a non-numeric value throws and
			  // is reported through the catch block.
			  int startInx = 0;
			  if(startIndex !=null){
				  startInx = new Integer(startIndex);
			  }
 	          
			  DataObject dObject = AssetUtil.getInstance().getCompleteAuditHistory(startInx,wsId);
			  logger.log( Level.INFO, "Audit history : {0}", dObject);
			  
			  int remotesStartInx = 0;
		      if(remoteStartIndex!=null){
		    	  remotesStartInx = new Integer(remoteStartIndex);
		      }
		      JSONObject remoteJSON = WebRemoteUtil.getInstance().getCompleteRemoteHistory(remotesStartInx,wsId);
		  		  
			  request.setAttribute("Audit_History",dObject);
			  // The offsets actually used are echoed back as strings so the page can request the
			  // following page of each history.
			  request.setAttribute("StartIndex",String.valueOf(startInx));
			  
			  request.setAttribute("Remote_History",remoteJSON);
			  request.setAttribute("remoteStartIndex",String.valueOf(remotesStartInx));
			  
			  // fetch CleanUp Days
			  String wrCleanUpDays = WebRemoteUtil.getInstance().getWebRemoteCleanUpDays();
	 		  request.setAttribute("webremote_cleanup_days",wrCleanUpDays);
	 		  
	 		  //send more data to client
			  if(loadAuditDetails!=null)
			  {
				  return actionMapping.findForward("wsMoreAuditDetails");  
			  }
			  //send more data to client
			  else if(remoteLoadAuditDetails!=null)
			  {
				  return actionMapping.findForward("wsMoreRemoteHistory");
			  }
	          
			  DataObject stateDO = AssetUtil.getInstance().getResourceOwnerHistory(wsId);
			  request.setAttribute("State_history", stateDO); 
			  
			  AssetUtil.getInstance().setWSDetails(wsId, request);
			  request.setAttribute("pageName", "History");
			  request.setAttribute("viewType", "wsauditdetails");
	      }
	      catch(Exception e)
	      {
			// wsIdStr is raw request input appended to a message shown to the user, so it is
			// HTML-encoded first.
			String message =ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsAction.auditHistroy.exceptionMsg") + XSSEncoder.getInstance().encodeHTML(wsIdStr);
	        logger.log(Level.SEVERE, message, e);
	        ServiceDeskUtil.addFailureMessage(request, message, true);
	      }
		}
		
		final String refreshResource = request.getParameter("reloadWsDetails");
		if (refreshResource != null)
		{
			// loadDetailsPageAlone and operation_success are honoured only together with
			// reloadWsDetails; operation_success is HTML-encoded because it is echoed from the
			// request.
			if(request.getParameter("loadDetailsPageAlone")!=null){
				request.setAttribute("loadDetailsAlone", "true");
			}
			String operation_success = request.getParameter("operation_success");
			if(operation_success != null)
			{	
				request.setAttribute("operation_success",XSSEncoder.getInstance().encodeHTML(operation_success));
			}
		}
		return actionMapping.findForward("wsAuditDetails");
	}
}
