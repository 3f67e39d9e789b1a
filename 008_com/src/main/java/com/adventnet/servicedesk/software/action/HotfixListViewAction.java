/*
 * Handles the service pack list page, and only when MDHSettings reports IT helpdesk mode;
 * otherwise it forwards to "AuthError". For the "delete" action, compared without case, it removes
 * the checked service packs and forwards to "showList" with a success or failure message. A
 * "SITE_CHECK_FAILED" exception redirects to "AuthError" instead. Before deleting, the last agent
 * scan time is updated for every workstation that has each service pack installed. The rows are
 * then removed with one IN-criteria delete on HotFixList.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.form.HotfixDetailViewForm;
import com.adventnet.servicedesk.software.form.HotfixListViewForm;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.mdh.MDHSettings;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class HotfixListViewAction extends Action {
	private static Logger logger = Logger.getLogger(HotfixListViewAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {

		if(MDHSettings.getInstance().isITHelpdesk()){
			request.setAttribute("tabName", new SDResourceBundle(request).getString("sdp.header.software"));	
			request.setAttribute("leftPanelView","Service Packs");
			String action = request.getParameter("action");
			HotfixListViewForm hotfixForm = (HotfixListViewForm)form;
			if("delete".equalsIgnoreCase(action)){
				try{
					deleteHotfixes(hotfixForm);
					ServiceDeskUtil.addSuccessMessage(request, new SDResourceBundle(request).getString("sdp.hotfix.listview.deleteitem"));
				}
				catch(Exception e){
					// deleteHotfixes throws this message when a selected service pack has no
					// installed workstations under restricted access. It is told apart from other
					// failures only by its exact text.
					if("SITE_CHECK_FAILED".equals(e.getMessage())){
						return mapping.findForward("AuthError");
					}
					e.printStackTrace();
					String message = "Exception occured while deleting the selected Service Pack(s).";
					ServiceDeskUtil.addFailureMessage(request, message, true);
				}
				return mapping.findForward("showList");
			}
			else{
				return mapping.findForward("showList");
			}
		}
		else{
			return mapping.findForward("AuthError");
		}
	}

	private void deleteHotfixes(HotfixListViewForm hotfixForm) throws Exception{
		
		Long[] hitfixIds = hotfixForm.getCheckbox();
		// An empty selection skips both the scan-time updates and the delete.
		if(hitfixIds.length > 0 ){
			List<Long> installedWorkstationIds = null;
			HotfixDetailViewForm formObject = null;
			DataTransferObject dtObject = null;
			for (Long hotfixId : hitfixIds) { 
				installedWorkstationIds = new SoftwareRepository().getServicePackInstalledWorkstationList(hotfixId);
				if(installedWorkstationIds.size() > 0){
					// The workstation list is copied into an array, the form
					// updateLastAgentScanTime takes.
					Long[] workstationIds = new Long[installedWorkstationIds.size()];
					int index = 0;
					for(Long workstationId : installedWorkstationIds){
						workstationIds[index++] = workstationId;
					}
					AssetUtil.getInstance().updateLastAgentScanTime(workstationIds);
				}
				else if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
					throw new Exception("SITE_CHECK_FAILED");
				}
			}
	        // All selected ids are deleted in one IN criteria, after every id has passed the loop.
	        Criteria c = new Criteria(Column.getColumn("HotFixList", "HOTFIXID"), hitfixIds, QueryConstants.IN);
	        ResourcesUtil.getInstance().delete(c);
		}
	}
}
