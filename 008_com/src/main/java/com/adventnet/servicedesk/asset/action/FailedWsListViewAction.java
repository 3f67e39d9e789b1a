/*
 * Struts action for the list of failed workstation scans that checks the viewer's role, resolves
 * the workstation type and audit period filters, publishes the filter choices for the page, and
 * optionally deletes selected workstations before forwarding to the list view. Filter values come
 * from request parameters, or from the form when a parameter is absent, and are written to both
 * the form and request attributes so the page and later requests see the same selection. Deletion
 * needs an extra role and, under restricted access, is limited to assets the user may see.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.asset.form.FailedWsListViewForm;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class FailedWsListViewAction extends Action
{
	Logger logger = Logger.getLogger(FailedWsListViewAction.class.getName());
	@Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception
    {
        // The page is shown only when the user holds ViewInventoryWS and the IT helpdesk setting
        // is on; otherwise the AuthError forward is returned.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") && MDHSettings.getInstance().isITHelpdesk())
		{
        	request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
            request.setAttribute("leftPanelView","Workstation");
            FailedWsListViewForm fwsForm = (FailedWsListViewForm)form;
            String wsType = request.getParameter("wsType");
            // Group names from the request are swapped for their computer group id so the
            // selection matches the ids used in the WsType list; any other value, such as an id,
            // passes through unchanged.
            if(wsType !=null){
				if(wsType.equals("Laptop")){
					wsType=ComputerGroupAssigner.getIdBasedOnComputerGroup("Laptop").toString();
				}
				if(wsType.equals("Desktop")){
					wsType= ComputerGroupAssigner.getIdBasedOnComputerGroup("Desktop").toString();
				}
				if(wsType.equals("Tablet")){
					wsType= ComputerGroupAssigner.getIdBasedOnComputerGroup("Tablet").toString();
				}
				if(wsType.equals("Others")){
					wsType= ComputerGroupAssigner.getIdBasedOnComputerGroup("Others").toString();
				}
			}
            // With no parameter, the type kept in the form from an earlier request is reused.
            if(wsType == null){
               wsType = fwsForm.getWsType();
            }
            if(wsType != null){
                request.setAttribute("SelectedWsType", wsType);
                fwsForm.setWsType(wsType);
            }
            String auditFilter = request.getParameter("auditFilter");
            // Period labels map to the ids built in addAuditFitlerTypes, so 7 days becomes 1 and
            // 30 days becomes 2; other values are kept as given.
            if(auditFilter!=null && auditFilter.equals("7 days")){
                auditFilter = "1";
            }
            else if(auditFilter!=null && auditFilter.equals("30 days")){
                auditFilter = "2";
            }
            if(auditFilter == null){
               auditFilter = fwsForm.getAuditFilter();
            }
            if(auditFilter != null){
                request.setAttribute("SelectedAuditFilter", auditFilter);
                fwsForm.setAuditFilter(auditFilter);
            }
            String displayAll = request.getParameter("displayAll");
            // displayAll resets both filters to 0, the id of the all-workstations and last-scan
            // entries, overriding whatever was resolved above.
            if(displayAll != null){
                request.setAttribute("SelectedAuditFilter", "0");
                request.setAttribute("SelectedWsType", "0");
                fwsForm.setAuditFilter("0");
                fwsForm.setWsType("0");
            }
            // The option lists are built before the delete step, so the list page has its
            // dropdowns whatever the delete outcome.
            addWsTypes(request);
            addAuditFitlerTypes(request);
            if (fwsForm.getDelete() != null)
			{
				// Deleting needs DeleteInventoryWS on top of the viewing role; without it the
				// request goes to AuthError and nothing is deleted.
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("DeleteInventoryWS"))
				{
					return (mapping.findForward("AuthError"));
				}
				try
				{
					handleDelete(fwsForm);
					String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsListviewAction.wsDeletedMsg");
					ServiceDeskUtil.addSuccessMessage(request, msg);
				}
				catch (DataAccessException dae)
				{
					// Database errors are reported through AssetUtil with their error code and a
					// default message, while any other failure adds a localized failure message;
					// in both cases the list page is still shown.
					logger.log(Level.SEVERE, "Exception occurred.",dae);
                    Hashtable ht = new Hashtable();
                    ht.put("Default_Message", "Database exception while deleting Workstation.");
                    AssetUtil.handleException(dae.getErrorCode(), request, ht);
				}
				catch (Exception e)
				{
					
					String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsListviewAction.deleteProblemMsg");
					logger.log(Level.SEVERE, message, e);
					ServiceDeskUtil.addFailureMessage(request, message, true);
					
				}
			}
            return (mapping.findForward("showlistviewfailedws"));
		}
		else
		{//unauthorized access and so send to authorisation page
			return (mapping.findForward("AuthError"));
		}
    }
    private void addWsTypes(HttpServletRequest request) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(request);
        // The list starts with an all entry of id 0, followed by one entry per computer group
        // keyed by its id.
        ArrayList list = new ArrayList(5);
        CommonListForm clf = new CommonListForm();
        clf.setId("0");
        String name = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstations.views.all").replaceAll("&#39;", "'");
        clf.setName(name);
        list.add(clf);
        Iterator computerGroupIterator = ComputerGroupAssigner.getComputerGroups().entrySet().iterator();//Get id and name as map
        while (computerGroupIterator.hasNext()) {
			Map.Entry entrySet = (Map.Entry) computerGroupIterator.next();
			clf = new CommonListForm();
			clf.setId(entrySet.getKey().toString());
			String computerGroupName=(String)entrySet.getValue();
			// Each of the four known group names gets its localized label, with HTML-escaped
			// apostrophes turned back into plain ones.
			if(("Laptop").equals(computerGroupName)){
				 name = bnd.getString("sdp.inventory.failedwslistview.filter.laptops").replaceAll("&#39;", "'");
			}else if(("Desktop").equals(computerGroupName)){
				 name = bnd.getString("sdp.inventory.failedwslistview.filter.desktops").replaceAll("&#39;", "'");
			}else if(("Tablet").equals(computerGroupName)){
				 name = bnd.getString("ae.assets.computergroup.tablet").replaceAll("&#39;", "'");
			}else if(("Others").equals(computerGroupName))
			{
				name = bnd.getString("sdp.inventory.assethome.others").replaceAll("&#39;", "'");
			}
			clf.setName(name);
			list.add(clf);			
		}		
		request.setAttribute("WsType", list);
	}
    private void addAuditFitlerTypes(HttpServletRequest request) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(request);
        // Three fixed choices: id 0 for the last scan, 1 for the last 7 days and 2 for the last 30
        // days, matching the values execute derives from auditFilter.
        ArrayList list = new ArrayList(3);
        CommonListForm clf = new CommonListForm();
        clf.setId("0");
        String name = bnd.getString("sdp.inventory.failedwslistview.filter.lastscan").replaceAll("&#39;", "'");
        clf.setName(name);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("1");
        name = bnd.getString("sdp.inventory.failedwslistview.filter.last7days").replaceAll("&#39;", "'");
        clf.setName(name);
        list.add(clf);
        clf = new CommonListForm();
        clf.setId("2");
        name = bnd.getString("sdp.inventory.failedwslistview.filter.last30days").replaceAll("&#39;", "'");
        clf.setName(name);
        list.add(clf);
		request.setAttribute("FilterType", list);
	}  
    private void handleDelete(FailedWsListViewForm form) throws Exception
	{
		String selectedList[] = form.getCheckbox();
		String checkedList[] = null;
		
		// Under restricted access each selected id is checked against the current user and only
		// permitted ids are kept; for example, selecting ids 5 and 9 when only 9 is permitted
		// deletes just 9. A non-numeric id makes new Long throw, which execute reports as a delete
		// failure.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			Vector v = new Vector();
			for(int i = 0; i < selectedList.length; i++)
			{
				String assetId = selectedList[i];
				boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), new Long(assetId));
				if(isUserAllowedToViewAsset)
				{
					v.add(assetId);
				}
			}
			if(v.size()>0)
			{
				// The permitted ids are copied from the Vector into the String array that
				// deleteWorkstation takes.
				checkedList = new String[v.size()];
				for(int i = 0; i < v.size(); i++)
				{
					checkedList[i] = (String) v.get(i);
				}
			}
		}
		else
		{
			// Without restricted access the whole selection is passed on as is.
			checkedList = selectedList;
		}
		AssetUtil.getInstance().deleteWorkstation(checkedList);
		
	}
}
