/*
 * Serves the service pack detail page. execute takes the hotfix id from the "criteria" parameter
 * or from the form, and picks an action; a set save field on the form counts as "saveEdit". It
 * then saves, deletes from workstations, opens the edit form, reloads the chosen software, or just
 * shows details. The private helpers pass data to the page, and to each other, through request
 * attributes and a Properties object. The result forwards to "showDetail" or "editDetail", or to
 * "AuthError" on a privilege failure.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.core.SoftwareFactory;
import com.adventnet.servicedesk.software.form.HotfixDetailViewForm;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class HotfixDetailViewAction extends Action {
	private static Logger logger = Logger.getLogger(HotfixDetailViewAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		
		HotfixDetailViewForm hotfixForm = (HotfixDetailViewForm) form;
		Long hotfixId = null;
		// Long.valueOf runs outside the try block, so a non-numeric "criteria" value makes execute
		// throw NumberFormatException instead of adding a failure message.
		String hotfixIdStr = req.getParameter("criteria");
		if(hotfixIdStr == null) {
			hotfixId = hotfixForm.getHotfixId();
		}
		else {
			hotfixId = Long.valueOf(hotfixIdStr);
		}
		if(hotfixId != null){
			hotfixForm.setHotfixId(hotfixId);
		}
		String action = req.getParameter("action");
		if(action == null && hotfixForm.getSave() != null){
			action = "saveEdit";
		}
		DataTransferObject dtObject = null;
		String returnString = "showDetail";
		
		try {
			req.setAttribute("tabName", new SDResourceBundle(req).getString("sdp.header.software"));	
			req.setAttribute("leftPanelView", "Service Packs");
			// With no hotfix id nothing is loaded, and "showDetail" is forwarded with only the tab
			// attributes set.
			if(hotfixId != null) {
				req.setAttribute("hotfixId",hotfixId);
				// After a save, none of the later action checks match, so the final else rebuilds
				// the view data and the detail page shows the saved values.
				if(action != null && "saveEdit".equals(action)){
					dtObject = new SoftwareFactory().saveHotfixDetails(hotfixForm);
					if(dtObject.statusCode == SoftwareConstants.SUCCESS){
						ServiceDeskUtil.addSuccessMessage(req, new SDResourceBundle(req).getString("sdp.hotfix.listview.saveitem"));
					}
					else{
						ServiceDeskUtil.addFailureMessage(req, dtObject.message, true);
					}
				}
				if(action != null && "deleteSpInWs".equals(action)){
					dtObject = new SoftwareFactory().deleteHotfixes(hotfixForm);
					if(dtObject.statusCode == SoftwareConstants.SUCCESS){
						ServiceDeskUtil.addSuccessMessage(req, new SDResourceBundle(req).getString("sdp.hotfix.listview.deleteitem"));
					}
					else{
						ServiceDeskUtil.addFailureMessage(req, dtObject.message, true);
					}
					
					this.constructViewData(hotfixId, req, hotfixForm, false);
				}
				else{
					// constructViewData in edit mode must run before filterSoftwareListByCategory,
					// because it sets the "APP_SW_LIST" attribute that the filter reads to get the
					// already-chosen software ids.
					if(action != null && "edit".equals(action)){
						hotfixForm.setHotfixId(hotfixId);
						returnString = "editDetail";
						this.constructViewData(hotfixId, req, hotfixForm, true);
						this.filterSoftwareListByCategory(hotfixForm, req);
						this.updateSoftwareCategory(req);
					}
					else if(action != null && "changeSwType".equals(action)){
						this.updateSoftwareList(hotfixForm, req);
						returnString = "editDetail";
					}
					else{
						this.constructViewData(hotfixId, req, hotfixForm, false);		
					}
				}
			}
			
		} catch(Exception e) {
			// Only this exact message text leads to "AuthError". Any other exception adds a
			// generic failure message, and the forward chosen before the failure is still used.
			if("User does not have enough privelege".equals(e.getMessage())){
				return mapping.findForward("AuthError");
			}
			String msg = "Excepiton occured while performing the operation.";
            ServiceDeskUtil.addFailureMessage(req, msg, true);
			e.printStackTrace();
		}
		return mapping.findForward(returnString);
	}
	
	/**
	 * Loads the hotfix record and fills either the display data or the edit form. In view mode it
	 * builds the "hotfixInfo" Properties: name, description, installed-workstation count and the
	 * to-install total. In edit mode it copies the name and description into the form. An empty
	 * result sets nothing.
	 */
	private void constructViewData(Long hotfixId, HttpServletRequest req, HotfixDetailViewForm hotfixForm, boolean isEditMode) throws Exception{
		
		hotfixForm.setHotfixId(hotfixId);
		DataObject hotfixDO = new SoftwareRepository().getHotfixInfo(hotfixId);
		if(!hotfixDO.isEmpty()){
			Properties hotfixProp = new Properties();
			Row hotfixRow = hotfixDO.getRow("HotFixList");
			String hotfixName = (String)hotfixRow.get("HOTFIXNAME");
			String hotfixDesc = (String)hotfixRow.get("DESCRIPTION");
			hotfixProp.setProperty("HOTFIXNAME", hotfixName);
			if(!isEditMode){
				hotfixProp.setProperty("HOTFIXDESC", hotfixDesc);
			
				DataObject hotfixCountDO = new SoftwareRepository().getServicePackInstalledWorkstations(hotfixId);
				int hotfixSize = hotfixCountDO.size("SystemHotFixInfo");
				// A size of -1 is treated as no value, so the installation count property is left
				// unset rather than shown as -1.
				if(hotfixSize != -1){
					hotfixProp.setProperty("HOTFIX_INSTALLATION_COUNT", hotfixSize+"");
				}
			}
			else{
				hotfixForm.setHotfixName(hotfixName);
				hotfixForm.setHotfixDesc(hotfixDesc);
			}
			
			int totalInstalledCount = this.getAndUpdateHotfixInstallationDetails(hotfixDO, req, hotfixForm, hotfixProp, isEditMode);
			if(!isEditMode){
				// The total returned by the helper replaces any per-software "SW_TO_INSTALL_COUNT"
				// the helper wrote into the same Properties.
				hotfixProp.setProperty("SW_TO_INSTALL_COUNT", totalInstalledCount+"");
				req.setAttribute("hotfixInfo", hotfixProp);	
			}
				
		}
	}

	/**
	 * Walks the hotfix's SoftwareList rows and skips null rows and rows with null ids. In view
	 * mode it queries installed and not-installed workstations for each software, and adds the
	 * not-installed counts to the returned total. For example, counts of 3 and 5 return 8. In edit
	 * mode it collects id/name entries instead. Edit mode, or no SoftwareList table, returns 0.
	 */
	private int getAndUpdateHotfixInstallationDetails(DataObject hotfixDO, HttpServletRequest req, HotfixDetailViewForm hotfixForm, Properties hotfixProp, Boolean isEditMode) throws Exception {
		
		Long hotfixId = (Long)hotfixDO.getRow("HotFixList").get("HOTFIXID");
			int totalInstalledCount = 0;
			if(hotfixDO.containsTable("SoftwareList")){
				Iterator iterator = hotfixDO.getRows("SoftwareList");
				Row softwareRow = null;
				List softwareList = new ArrayList();
				while(iterator.hasNext()){
					softwareRow = (Row)iterator.next();
					if(softwareRow != null){
						Long softwareId = (Long)softwareRow.get("SOFTWAREID");
						String softwareName = (String)softwareRow.get("SOFTWARENAME");
						if(softwareId != null) {
							if(!isEditMode){
								DataObject softwareInstalledDO = new SoftwareRepository().getInstalledWorkstationDetails(softwareId);
								int size = softwareInstalledDO.size("SoftwareInfo");
								if(size!= -1){
									hotfixProp.setProperty("SW_TO_INSTALL_COUNT", size+"");
								}
								else{
									hotfixProp.setProperty("SW_TO_INSTALL_COUNT", "_");
								}		
						
								DataObject notInstalledDO = new SoftwareRepository().getServicePackNotInstalledWorkstationList(softwareId,hotfixId);
								int toInstallSize = notInstalledDO.size("SystemInfo");
								if(toInstallSize!= -1){
									// A count of -1 is not added to the total; "-" is stored
									// instead.
									totalInstalledCount = totalInstalledCount + toInstallSize;
									hotfixProp.setProperty("SW_TO_INSTALL_COUNT", toInstallSize+"");
								}
								else{
									hotfixProp.setProperty("SW_TO_INSTALL_COUNT", "-");
								}		
						
							
								hotfixProp.setProperty("SWNAME", softwareName);
								softwareList.add(hotfixProp);
							}
							else{
								// With several software rows, the form's swId ends up holding the
								// id of the last row visited.
								hotfixForm.setSwId(softwareId);
								CommonListForm customListForm = new CommonListForm();
								customListForm.setId(softwareId.toString());
								customListForm.setName(softwareName);
								softwareList.add(customListForm);
							}
						}
					}
				}
				// View mode and edit mode publish the list under different attribute names, which
				// is how the helpers and the two page forwards tell them apart.
				if(!isEditMode){
					req.setAttribute("SW_ARRAY_LIST",softwareList);
				}
				else{
					req.setAttribute("APP_SW_LIST",softwareList);
				}
			}
			return totalInstalledCount;
	}
	
	/**
	 * Builds "SW_LIST", the software available for the form's category. The already-chosen ids
	 * from "APP_SW_LIST" are passed only when that list is non-empty and the category id is
	 * positive; otherwise the ids argument is null. The attribute is always set, even to an empty
	 * list.
	 */
	private void filterSoftwareListByCategory(HotfixDetailViewForm hotfixForm, HttpServletRequest req) throws Exception{

		List list = new ArrayList();
		Long categoryId = hotfixForm.getSwTypeId();
		List selectedSoftwares = (ArrayList)req.getAttribute("APP_SW_LIST");
		Long[] selectedSoftwareIds = null;
		if(selectedSoftwares!= null && selectedSoftwares.size() > 0 && categoryId != null && categoryId > 0){
			selectedSoftwareIds = new Long[selectedSoftwares.size()];
			for(int i=0; i<selectedSoftwares.size(); i++){
				CommonListForm customListForm = (CommonListForm)selectedSoftwares.get(i);
				selectedSoftwareIds[i] = Long.valueOf(customListForm.getId());
			}
		}
		DataObject softwareDO = new SoftwareRepository().getSoftwareDetails(selectedSoftwareIds, categoryId);
		if(!softwareDO.isEmpty()){
			Iterator iterator = softwareDO.getRows("SoftwareList");
			Row row = null;
			while(iterator.hasNext()) {
				row = (Row)iterator.next();
				CommonListForm customListForm = new CommonListForm();
				customListForm.setId(row.get("SOFTWAREID").toString());
				customListForm.setName((String)row.get("SOFTWARENAME"));									
				list.add(customListForm);
			}
		}
		req.setAttribute("SW_LIST", list);
		
	}
	
	/**
	 * When the form has no selected software ids, "APP_SW_LIST" is not set at all, rather than
	 * being set to an empty list.
	 */
	private void updateSoftwareList(HotfixDetailViewForm hotfixForm, HttpServletRequest req) throws Exception{

		List list = new ArrayList();
		Long[] softwareIds = hotfixForm.getSwList();
		if(softwareIds != null) {
			DataObject softwareDO = new SoftwareRepository().getSoftwareDetails(softwareIds);
			if(!softwareDO.isEmpty()){
				Iterator iterator = softwareDO.getRows("SoftwareList");
				Row row = null;
				while(iterator.hasNext()) {
					row = (Row)iterator.next();
					CommonListForm customListForm = new CommonListForm();
					customListForm.setId(row.get("SOFTWAREID").toString());
					customListForm.setName((String)row.get("SOFTWARENAME"));									
					list.add(customListForm);
				}
			}
			req.setAttribute("APP_SW_LIST", list);
		}
		
	}
	
	/**
	 * Turns the category id-to-name table into a list for "SW_CATEGORY". The order follows the
	 * Hashtable's key iteration, so it is not sorted.
	 */
	private void updateSoftwareCategory(HttpServletRequest req) throws Exception{
		
		List list = new ArrayList();
		Hashtable categoryList = new SoftwareRepository().getSoftwareCategories();
		if(categoryList.size() > 0 ){
			Iterator iterator = categoryList.keySet().iterator();
			Long categoryId = null;
			while(iterator.hasNext()) {
				categoryId = (Long) iterator.next();
				CommonListForm customListForm = new CommonListForm();
				customListForm.setId(categoryId.toString());
				customListForm.setName((String)categoryList.get(categoryId));									
				list.add(customListForm);
			}
		}
		req.setAttribute("SW_CATEGORY", list);
	}
}
