/*
 * Builds the main details page of one resource, whose id comes from the wsId parameter or, when
 * that is empty, from the form. Before the main work it sets a HyperV flag, rejects ids with no
 * asset name and, under restricted access, rejects users not allowed to view the resource, each
 * through its own forward. The main block saves submitted attachments, lists them, sends software
 * licenses to their own page, classifies the resource, and loads configuration-item and resource
 * details. In print mode it also loads every history, cost and VM section at once. The forward
 * held in attribute is returned even when that block throws.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.form.ViewWSDetailsForm;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ViewWSDetailsAction extends Action
{
	private static Logger logger = Logger.getLogger(ViewWSDetailsAction.class.getName());
	
	public ActionForward execute( final ActionMapping actionMapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response ) throws IOException, ServletException, Exception
	{	
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		if("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) {
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
		}
		logger.log( Level.INFO, "Form passed is : {0} ", form);
	    final ViewWSDetailsForm wsDetailsForm = (ViewWSDetailsForm)form;
		String wsIdStr = request.getParameter("wsId");
		if("true".equals(request.getAttribute("hideForMapView"))) {
			request.setAttribute("hideForMapView", "true");
		}

		// An empty or missing wsId parameter falls back to the form's wsId; if both are absent,
		// the parse below throws outside any try and leaves execute.
		if(wsIdStr == null || wsIdStr.equals(""))
		{
			wsIdStr = wsDetailsForm.getWsId();
		}
		final Long wsId = new Long(wsIdStr); 
              
        // The HyperV flag is set before the existence check, so it is on the request even when the
        // action forwards away below.
        Long vmHostServerTypeId = AssetUtil.getInstance().getVMHostsServerTypeId(wsId);
        if(vmHostServerTypeId != null && vmHostServerTypeId.longValue() == AssetUtil.getInstance().getVMServerTypeId("HyperV").longValue())
        {
        	request.setAttribute("HyperV", Boolean.TRUE);
        }
        else
        {
        	request.setAttribute("HyperV", Boolean.FALSE);
        }
        
        //Check if asset exists
        try {
        	// A null asset name means the id has no asset; IT helpdesk setups return to the
        	// workstation list with a failure message, others go to AuthError with the message in
        	// ErrorMsg.
        	String assetName = AssetUtil.getInstance().getAssetName(wsId);
        	if(assetName == null) {
        		final String message = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.inventory.assetDefAction.noAsset");
                ServiceDeskUtil.addFailureMessage(request, message, false);
                if(MDHSettings.getInstance().isITHelpdesk()) {
                    return actionMapping.findForward("workstationListView");
                }else {
                	request.setAttribute("ErrorMsg",message);
            		return actionMapping.findForward("AuthError");
                }
        	}
        }catch(Exception ex){
            ex.printStackTrace();
			final String message = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.inventory.assetDefAction.noAsset");
            ServiceDeskUtil.addFailureMessage(request, message, false);
            return actionMapping.findForward("workstationListView");
          }
        
        if(ServiceDeskUtil.getInstance().isRestrictedAccess())
    	 {
    		  // A denied user gets the privilege message in ErrorMsg and the AuthError forward, so
    		  // none of the details below are loaded.
    		  boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),wsId);
    		  if(!isUserAllowedToViewAsset)
    		  {
    			  final String ErrorMsg = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.common.userprivilege");
    			  request.setAttribute("technicianAllowed", "false");
    			  request.setAttribute("ErrorMsg",ErrorMsg);
        		  return actionMapping.findForward("AuthError");
    		  }
    	 }
        
        boolean isPrintPreview = false;
        String attribute = "wsDetails";
        try
        {
          //Attachments
          String save = wsDetailsForm.getSave();
          // A non-null save value means attachments were submitted with this request; they are
          // stored under the Resource module with the current user and time before the list is
          // read, so the new ones appear in attDetails.
          if(save!=null)
          {
              String attachments = wsDetailsForm.getAttachments();
              String attSize = wsDetailsForm.getAttSize();
              Long createdTime = new Long(System.currentTimeMillis());
              AttachmentUtil.getInstance().addAttachments(attachments,attSize,"Resource",ServiceDeskUtil.getInstance().getUserId(),wsId,createdTime);
          }
          //printing the page in printer friendly format
          String wsMode = request.getParameter("wsMode");
          // Only the exact value printWS switches to print mode; any other wsMode, or none, keeps
          // the normal details view.
          if(wsMode != null&&(wsMode.equals("printWS")))
          {
            isPrintPreview = true;
          }
		  Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Resource",wsId);
		  request.setAttribute("attDetails",attDetails);
		  
		  //if the workstation is a SW License. redirect to SW license details page
		  boolean isSWLicense = AssetUtil.getInstance().isSWLicense(wsId);
		  
		  // For a software license the user's tab is switched to Software and a new forward is
		  // built from the configured showSWLicenseDetails path with the id appended, e.g. path
		  // /x.do and id 42 give /x.do?resourceId=42; nothing after this runs.
		  if(isSWLicense) 
		  {
			  //set to Software tab when moving to details page
			  ServiceDeskUtil.userTabMap.put(ServiceDeskUtil.getInstance().getLoggedInUserID(request), "Software");
			  ActionForward af = actionMapping.findForward("showSWLicenseDetails");
			  String path = af.getPath();
			  path = path+"?resourceId="+wsId;
			  af = new ActionForward(path);
			  return af; 
		  }
		  
		  //Set asset/workstation
		  boolean isWorkstation = false, isAsset = false, isComponent =false;
		  //check for resource being a asset or component
		  isWorkstation = AssetUtil.getInstance().isWorkstation(wsId);
		  // Exactly one of the three flags ends up true, with component as the fallback when the
		  // resource is neither a workstation nor an asset.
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
          
		  // The configuration-item id is put on the request and used to load CI details before the
		  // resource details, so both sets reach the page.
		  Long ciId = CMDBUtil.getInstance().getConfigurationItemID(wsId); 
		  request.setAttribute("ciId", ciId);
		  CMDBUtil.getInstance().setCIInfoDetails(ciId, request);
		  
		  AssetUtil.getInstance().setWSDetails(wsId, request);
		  
		  // This message can be replaced further down, since the reload and installAgent branches
		  // write the same operation_success attribute.
		  if(request.getParameter("fromcmdbadd") != null && request.getParameter("fromcmdbadd").equals("add")){
			  final SDResourceBundle bnd = new SDResourceBundle(request);
			  request.setAttribute("operation_success", bnd.getString("ae.cmdb.manualaddition.successMSG"));
		  }
		  
		  if(isPrintPreview==true)
		  {
		    // Print mode loads every history from index 0 in this one request and sets both paging
		    // offsets to 0.
		    attribute= "printWS";
		    request.setAttribute("printWS", "true");
		    
		   
			  //for printer format getting all the history during page load
              DataObject auditDO = AssetUtil.getInstance().getCompleteAuditHistory(0,wsId);
              logger.log( Level.INFO, "Audit history : {0}", auditDO);
              request.setAttribute("Audit_History",auditDO);
              request.setAttribute("StartIndex",String.valueOf(0));
              
              // fetch Remote History
              JSONObject remoteJSON = WebRemoteUtil.getInstance().getCompleteRemoteHistory(0,wsId);
              
              request.setAttribute("Remote_History",remoteJSON);
              request.setAttribute("remoteStartIndex",String.valueOf(0));
              
              // fetch CleanUp Days
              String wrCleanUpDays = WebRemoteUtil.getInstance().getWebRemoteCleanUpDays();
     		  request.setAttribute("webremote_cleanup_days",wrCleanUpDays);
     		  
            request.setAttribute("isPrintPreview","true");
            request.setAttribute("wsIdStr",wsIdStr);
            
            DataObject stateDO = AssetUtil.getInstance().getResourceOwnerHistory(wsId);
			request.setAttribute("State_history", stateDO); 
			
			//get assets attached to the workstation
			SelectQueryUtil cv = SelectQueryUtil.getInstance();
			CVTableModelImpl model = (CVTableModelImpl)cv.getAssetForWSCVModel(wsId);
			logger.log( Level.FINE, "modeeeeel : {0}", model);
			// listAssetForWS is set only when a model is returned, so the page must cope with its
			// absence.
			if(model != null)
			{
				request.setAttribute("listAssetForWS", model);
			}
			
			//RESOURCE CONTRACTS
			DataObject dObject = AssetUtil.getInstance().getResourceContracts(wsId);
	        logger.log( Level.INFO, "Resource Costs : {0}", dObject);
			request.setAttribute("Resource_contracts",dObject);
			
			//RESOURCE COSTS
			DataObject dObject1 = AssetUtil.getInstance().getResourceCosts(wsId);
	        logger.log( Level.INFO, "Resource Costs : {0}", dObject1);
			request.setAttribute("Resource_costs",dObject1);
			
			//COMPONENT COSTS
			DataObject compDO = AssetUtil.getInstance().getResourceComponentCosts(wsId);
			request.setAttribute("Component_Costs",compDO);
			
			//HashMap to store the costs
			HashMap<String, Double> costs = AssetCostUtil.getInstance().getAssetCostsAsHashMap(wsId);
			request.setAttribute("Resource_costs_hashmap",costs);			
			
			//fetch VM Details	
        	final DataObject vmsData = AssetSelectQueryUtil.getInstance().getVMsData(wsId);
        	final List vms = AssetUtil.getInstance().getVMDataForView(vmsData);
        	request.setAttribute("VMs", vms);
		  }
		  
		  final String refreshResource = request.getParameter("reloadWsDetails");
		  if(refreshResource!=null)
		  {
			if(request.getParameter("loadDetailsPageAlone")!=null){
				request.setAttribute("loadDetailsAlone", "true");
			}  
			// A reload forces the wsDetails forward, overriding print mode even though the print
			// data has already been loaded.
			attribute 	= "wsDetails";
			String operation_success = request.getParameter("operation_success");
			if(operation_success != null)
			{	
				// operation_success comes from the request and is HTML-encoded before it reaches
				// the page.
				request.setAttribute("operation_success",XSSEncoder.getInstance().encodeHTML(operation_success));
			}
		  }
		  
		  final String isAgentInstalled = request.getParameter("installAgent");
		  // After an agent install request the operation result is echoed the same way,
		  // overwriting any message set above.
		  if(isAgentInstalled!=null)
		  {
			  String operation_success = request.getParameter("operation_success");
			  if(operation_success != null)
			  {
				  request.setAttribute("operation_success",XSSEncoder.getInstance().encodeHTML(operation_success));
			  }
		  }
		  //get Total Cost of Ownership, set as attribute
		  Double totalCost = (Double) AssetCostUtil.getInstance().getAssetCostsAsHashMap(wsId).get("TotalCost");
		  request.setAttribute("cost",totalCost);
		  
    }
    catch(Exception e)
    {
      // The exception is only printed, and the forward in attribute, wsDetails or printWS, is
      // still returned with whatever attributes were set before the failure.
      e.printStackTrace();
    }
    return actionMapping.findForward(attribute);   
	}

}
