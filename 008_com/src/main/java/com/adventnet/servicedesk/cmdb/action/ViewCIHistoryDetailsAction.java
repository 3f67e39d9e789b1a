/*
 * Serves a configuration item's history for a Struts request. An item id is required for the
 * access checks: assets and components need the ViewInventoryWS role, other items need EnableCMDB,
 * and restricted access also needs a per-user check on the item. After the checks pass, it chooses
 * the tab label and loads history after a given operation time, plus the item's details, into
 * request attributes. The forward is then chosen in order: AJAX calls get the "view more"
 * fragment, admins in the Admin tab get an admin page with query parameters, and everyone else
 * gets the normal history page.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ViewCIHistoryDetailsAction extends Action
{
     
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	    // This is the default tab label; it is replaced below when the user's tab map value is
	    // CMDB or Admin.
	    request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
	    ServiceDeskUtil.getInstance().getUserTabMapValue();
	    String ciIdStr = (String)request.getParameter("ciId");
     
	    // The literal text "null" is treated the same as a missing or empty parameter, so in those
	    // cases every access check is skipped.
	    if(ciIdStr != null && !"null".equals(ciIdStr) && !"".equals(ciIdStr))
	    {
	    	// The role that is required depends on whether the item's type counts as an asset or
	    	// component.
	    	Boolean isAsset = CMDBUtil.getInstance().isAssetOrComponent(CMDBUtil.getInstance().getCITypeId(new Long(ciIdStr)));
	    	if(isAsset){
		    	if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS"))
		    	{
		    	    request.setAttribute("technicianAllowed", "false");
		    	    return mapping.findForward("AuthError");
		    	}
	    	}else{
	    		if(!ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB"))
		    	{
		    	    request.setAttribute("technicianAllowed", "false");
		    	    return mapping.findForward("AuthError");
		    	}
	    	}
	    	// Restricted access adds this per-item check after the role check passes; unlike the
	    	// role denials, this denial does not set technicianAllowed.
	    	if(ServiceDeskUtil.getInstance().isRestrictedAccess())
			{
			boolean isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(ciIdStr));
			    if(!isUserAllowedToViewAsset)
			    {
				   	return	mapping.findForward("AuthError");
			    }
			}
		}
	    if("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue()))
		{
		    request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
		    }else if("Admin".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())){
		    request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		    }
	    request.setAttribute("ciId", ciIdStr);
	    String viewType = "ciHistory";	    
	    // Stays 0 when lastOperationTime is missing or empty; a non-numeric value makes
	    // Long.valueOf throw NumberFormatException.
	    Long operationTime = 0L;
	    String lastOperationTime = request.getParameter("lastOperationTime");	    
	    String isAjaxCall = request.getParameter("isAjaxCall");
	    
	    if(lastOperationTime != null && !"".equals(lastOperationTime)){
		operationTime = Long.valueOf(lastOperationTime);
	    }
	    JSONObject jObject = CMDBUtil.getInstance().getCompletedCIHistory(operationTime, Long.valueOf(ciIdStr));
	    DataObject CIDetailsDO = CMDBUtil.getInstance().getCIDetailsDo(Long.valueOf(ciIdStr));
	    request.setAttribute("CIDetailsDO", CIDetailsDO);
	    request.setAttribute("ciHistory", jObject);
	    // Only "true" sets these header attributes, but both "yes" and "true" take the fragment
	    // forward below, so "yes" reaches it without them.
	    if(isAjaxCall != null && "true".equals(isAjaxCall))
	    {
			request.setAttribute("showDiv", "historyHeader");
			request.setAttribute("viewTypeTab", "CIHistory");
	    }
	    
	    if( isAjaxCall != null && ("yes".equals(isAjaxCall) || "true".equals(isAjaxCall))  ){
		return mapping.findForward("viewMoreCIHistory");
	    }else if((ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) &&  "Admin".equals(ServiceDeskUtil.getInstance().getUserTabMapValue()) ){
		request.setAttribute("showWizard", "true");
		String forward = "viewCIHistoryInAdmin";
		ActionForward af = mapping.findForward("viewCIHistoryInAdmin");
		// The path is copied into a new ActionForward so query parameters can be added without
		// changing the mapping's configured forward; for example, path P with list [service,
		// service] becomes P?forwardTo=service&task=service.
		String path = af.getPath();
		ArrayList ar = getForwardToParam(Long.valueOf(ciIdStr));
		// With an empty list the plain configured path is used.
		if(!ar.isEmpty()){
	                path = path+"?forwardTo="+ar.get(0)+"&task="+ar.get(1);
		}
		af = new ActionForward(path);
	    return af;
	    }
	  return mapping.findForward("viewHistory");
    }
	
	// Returns the admin page and task for the CI's type, or an empty list when there is none
	private ArrayList getForwardToParam(Long ciID) throws Exception {
	    ArrayList ar = new ArrayList();
	    String ciTypeName = CMDBUtil.getCITypeName(CMDBUtil.getInstance().getCITypeId(ciID));
	    // Which base type name counts as the service type depends on the MDHSettings IT helpdesk
	    // flag.
	    if(MDHSettings.getInstance().isITHelpdesk()){
		if(CMDBUtil.getInstance().getEditedCIType("IT Service").equals(ciTypeName)){
	                ar.add("service");
	                ar.add("service");
		}
	    }else{			    
		if(CMDBUtil.getInstance().getEditedCIType("Services").equals(ciTypeName)){
	                ar.add("service");
	                ar.add("service");
		}
	    }
	    // Every match adds the same value twice, once for forwardTo and once for task; execute
	    // reads only indexes 0 and 1.
	    if(CMDBUtil.getInstance().getEditedCIType("User").equals(ciTypeName)){
	                ar.add("requester");
	                ar.add("requester");
		}else if(CMDBUtil.getInstance().getEditedCIType("Department").equals(ciTypeName)){
		        ar.add("department");
		        ar.add("department");
		}else if(CMDBUtil.getInstance().getEditedCIType("Support Group").equals(ciTypeName)){
		        ar.add("queues");
		        ar.add("queues");
		}
	    
	    return ar;
	}

}
