/*
 * Handles the buttons of the workstation and server list view. Scan, discover and add forward at
 * once to their own pages. Delete checks a second role and calls handleDelete, then picks a
 * message by asset type and list view. handleDelete first drops the selected ids the user may not
 * touch under restricted access. It then deletes the linked "DC Agent" assets through DCAPIChannel
 * and adds those the remote side kept to the scan exclude list. After that it moves associated
 * resources to "In Store" and only then deletes the assets locally. Every path without a button of
 * its own ends at the list view.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.form.WSListViewForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class WSListViewAction extends Action{
	Logger logger = Logger.getLogger(WSListViewAction.class.getName());
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException,Exception {
		// The "ViewInventoryWS" role and helpdesk mode are both needed even to show the list.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") || !MDHSettings.getInstance().isITHelpdesk()){
			return mapping.findForward("AuthError");
		}
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		logger.log(Level.INFO,"Form passed is : {0} ",form);
		WSListViewForm userForm = (WSListViewForm)form;
		String attribute="listviewws";
		String isServer = "false";
		// Defaults to "false" so the view always gets a value.
		if(request.getParameter("isServer") != null)
		{
			isServer = request.getParameter("isServer");
		}	
		request.setAttribute("isServer", isServer);
		// Only the first non-null button field is acted on, checked in the order scan, discover,
		// add, delete.
		if(userForm.getScan() != null){
			logger.log(Level.FINE,"Scan button is invoked.");
			return mapping.findForward("configureDiscovery");
		}
		else if(userForm.getDiscover() != null){
			request.setAttribute("isWorkstation","true");
			logger.log(Level.FINE,"Discover button invoked.");
			return mapping.findForward("discoverWorkstation"); }
		else if(userForm.getAdd() != null){
			logger.log(Level.FINE,"Add button invoked.");
			return mapping.findForward("addWorkstation");
		}
		else if(userForm.getDelete() != null){
			String isServerType = request.getParameter("isServer");
			// Deleting needs the extra "DeleteInventoryWS" role on top of the view role.
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("DeleteInventoryWS")){return mapping.findForward("AuthError");}
			try{
				handleDelete(userForm);
				String msg = "";
				// Server or workstation message, which the VM host and virtual machine list views
				// can override below.
				if("true".equals(isServerType)){
					msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsListviewAction.serverDeletedMsg");
					}
				else{
					msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsListviewAction.wsDeletedMsg");
					}
				
				String listView = userForm.getListView();
				// From the failed list, the action forwards without adding a success message.
				if(listView!=null && listView.trim().equalsIgnoreCase("FailedList")){
				return mapping.findForward("showFailedlistviewws");
				}else{
					// The "viewName" parameter, not the form's list view, decides the VM-specific
					// messages.
					listView = request.getParameter("viewName");
					if("VMHostsListView".equals(listView)){
						msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.vmhost.delete.success");
					}else if("VirtualMachinesListView".equals(listView)){
						msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.vms.delete.success");
					}
					ServiceDeskUtil.addSuccessMessage(request,msg);
				}
			}
			catch(DCAPIException dae){
				logger.log(Level.SEVERE, "Exception occurred.",dae);
				String message = dae.getMessage();
				logger.log(Level.SEVERE, message,dae);
				// The DCAPIException text is shown to the user as it is.
				ServiceDeskUtil.addFailureMessage(request,message, true);

			} catch(DataAccessException dae) {
				logger.log(Level.SEVERE, "Exception occurred.",dae);
				Hashtable ht = new Hashtable();
				if("true".equals(isServerType)){
					ht.put("Default_Message","Database exception while deleting Server.");
				}else{
					ht.put("Default_Message","Database exception while deleting Workstation.");
				}
				// The database error code and a fallback message go to the shared handler.
				AssetUtil.handleException(dae.getErrorCode(), request, ht);

			} catch(Exception e){
				String message = "";
					if("true".equals(isServerType)){
						message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.serverListviewAction.deleteProblemMsg");
					}else{
					message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsListviewAction.deleteProblemMsg");
					}
				// Any other failure gets a generic localized delete-problem message.
				ServiceDeskUtil.addFailureMessage(request,message, true);
			}
		}
		
		// Reached with no button pressed and after a delete, whether it succeeded or failed,
		// except from the failed list.
		return mapping.findForward("showListlistviewws");
	}



	/**
	 * Deletes the checked assets the user may access. The remote delete runs first, so any failure
	 * it raises leaves the local assets untouched.
	 */
	private void handleDelete(WSListViewForm form) throws Exception{
		String[] selectedList = form.getCheckbox();
		ArrayList associatedResourcesIds = new ArrayList();
		ArrayList selectedcis = new ArrayList();
		AssetUtil assetUtilObj = AssetUtil.getInstance();
		for(int i=0;i<selectedList.length;i++)
		{
			// A non-numeric id throws here and reaches the generic catch in execute.
			Long assetId = new Long(selectedList[i]);
			 boolean isUserAllowedToViewAsset = true;
			 // Under restricted access, ids the user may not use are skipped without any error.
			 if(ServiceDeskUtil.getInstance().isRestrictedAccess()){	
				 isUserAllowedToViewAsset  = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(assetId.longValue()));
			 }
			 if(isUserAllowedToViewAsset){
			  selectedcis.add(selectedList[i]);
			   // Associated resources are collected only for allowed assets and are handled after
			   // the remote delete.
			   associatedResourcesIds.addAll(assetUtilObj.getAssociatedResources(CMDBUtil.getInstance().getResourceID(assetId)));
			 }
		}
		
		// If no selected id passes, nothing is deleted.
		if(selectedcis.size() > 0){
			//deleting in dc if present
			ArrayList<Long> resIdsInDC = new ArrayList<Long>();
			
			// selectedList is rebuilt from the allowed ids only; this is the array passed to
			// deleteWorkstation.
			selectedList = new String[selectedcis.size()];
			for(int i=0;i<selectedcis.size();i++){
				selectedList[i]  = (String)selectedcis.get(i);
				Long resId = CMDBUtil.getInstance().getResourceID(Long.parseLong(selectedList[i]));
				// A non-null id means the asset is also known under "DC Agent" and must be deleted
				// there too.
				Long dcResId = NodeDiscovery.getInstance().getOtherAppIdForAsset(resId,"DC Agent");
				if(dcResId!= null){//the asset is in dc
					resIdsInDC.add(dcResId);
				}
				
			}
			
			
			if(resIdsInDC.size() > 0){
				//there are assets for which delete has to be called in dc
				DCAPIChannel apiChannel = new DCAPIChannel();
				// Both checks throw before any remote call is made, and execute shows their
				// message.
				if(!DCBundlingUtil.getInstance().isDCDeployed()){
					throw new DCAPIException("Cannot Delete Asset as Desktop Central is not deployed.",null);
					}
				if(!DCBundlingUtil.getInstance().isDCConfigured()){
					throw new DCAPIException("Cannot Delete Asset as Desktop Central is unreachable.",null);
					}
				try {
					String apiKey = apiChannel.getAPIKeyOfDCForUser();
					ArrayList<String> arrList = new ArrayList<String> ();
					JSONObject resp = apiChannel.deleteWorkstationinDC(resIdsInDC, apiKey);
					
					if(resp!= null){
						// A false status aborts the whole delete; a null response skips these
						// checks and goes on to the local delete.
						if(!resp.getJSONObject("workstationStatus").getBoolean("status")){
						
							throw new DCAPIException("Failed to delete the asset in desktop central",null);
						}
						JSONArray retainedComputerIDs = resp.getJSONObject("workstationStatus").getJSONArray("retainedComputerIDs");
						Iterator<Object>  idIter = retainedComputerIDs.iterator();
						arrList = new ArrayList<String>();
						Long sdpResId ;     
						Long dcId;        
						while(idIter.hasNext()){//some assets are not deleted in dc. add them in the DCdiscovery scan exclude list
							// Retained ids arrive as strings: "42" is parsed to 42 and mapped back
							// to the local resource id.
							dcId = Long.parseLong((String) idIter.next());
							sdpResId = NodeDiscovery.getInstance().getResourceIdForOtherAppId(dcId,"DC Agent");
							arrList.add(sdpResId.toString());
						}
						
						// The array is sized exactly, so toArray fills it instead of allocating a
						// new one.
						String[] holder = new String[arrList.size()];
						
						Long currentLoginId = ServiceDeskUtil.getInstance().getUserId().longValue();
				
						// Exclusions are recorded under the current user's login id.
						DiscoveryUtil.getInstance().handleAddScanExclude(arrList.toArray(holder),currentLoginId);
						
						 logger.log(Level.SEVERE,"Asset deleted in DC. proceeding to delete in SDP");
					}
					
				}catch (Exception e) {
					// Every failure in this block, including the status check above, comes out as
					// the same DCAPIException message.
					e.printStackTrace();
					throw new DCAPIException("Failed to delete the asset in desktop central",null);
				} 	
			}else{
				logger.log(Level.INFO,"No DC workstations ,proceeding to normal delete");
			}
			
			//dc delete done
			Long inStoreStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
			for(int i=0;i<associatedResourcesIds.size();i++){
				Long rId = (Long)associatedResourcesIds.get(i);				
				assetUtilObj.handleState(rId,inStoreStateId,ServiceDeskUtil.getInstance().getUserId(),true,"After deleting main asset the associated resources are moved to In Store state.");
			}
			// Runs last, after the remote delete has either succeeded or was not needed.
			AssetUtil.getInstance().deleteWorkstation(selectedList);
		}
	}	
	
}
