/*
 * Struts action that looks up selectable items for the search criterion in the form and an
 * optional siteID request parameter. It hands any non-empty result to
 * ServiceDeskUtil.getAsArrayList under the key itemArrayList, then always forwards to success.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.form.SearchItemForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SearchItemAction extends Action {
    private static Logger logger = Logger.getLogger(SearchItemAction.class.getName());
    private ServiceDeskUtil sdUtil = null;
    private AssetUtil assetUtil = null;

    /** Creates a new instance of SearchItemAction */
    public SearchItemAction() throws Exception {
             assetUtil = AssetUtil.getInstance();
             sdUtil = ServiceDeskUtil.getInstance();
             }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)  {

        logger.log(Level.INFO, "Inside SearchItemAction ......... ");

        SearchItemForm f = (SearchItemForm)form;
        String criteria = f.getCriteria();
        logger.log(Level.INFO, " criteria : {0}",criteria);
        Long siteID = null;
        String strSiteID = request.getParameter("siteID");

        // siteID is parsed only when present, non-empty and not the text "null"; a non-numeric
        // value throws here, outside the try block.
        if(strSiteID != null && !"null".equalsIgnoreCase(strSiteID) && !"".equals(strSiteID))
        {
            siteID = new Long(strSiteID);
        }

        try {
            Hashtable hash = new Hashtable();
            // Requester names are filtered by site only when a usable site ID was given.
            if(criteria.equals("Requester Name")){
				if(strSiteID == null || "null".equalsIgnoreCase(strSiteID) || "".equalsIgnoreCase(strSiteID))
				{													
					hash= sdUtil.getAllUser();   	        
				}
				else
				{
					hash= sdUtil.getAllUser(siteID);
				}
			}
            else if(criteria.equals("Department Name")){
                // Departments and technicians test only for null or empty before choosing the
                // site-specific lookup.
                if(strSiteID != null && !"".equals(strSiteID))
                    hash= sdUtil.getOrgDepartments(siteID);
                else
                    hash= sdUtil.getOrgDepartments();
            }
			else if("CI Name".equals(criteria))
			{
				hash= CMDBUtil.getInstance().getAllCIsInUserSite();
			}
			else if(criteria.equals("Technician Name")){
				if(strSiteID != null && !"".equals(strSiteID))
				{
					hash= sdUtil.getAllTechnician(siteID);
				}
				else
			    {
					hash= sdUtil.getAllTechnician();
				}
			}
			// An unknown criterion leaves the table empty, so nothing is stored.
			if(hash.size()>0) {
            	ServiceDeskUtil.getAsArrayList( hash, request, "itemArrayList" );
			}
		}catch (Exception e){
            // Any failure, including a null criterion, is only logged, and the action still
            // forwards to success.
            String message = "Error occured while trying to get "+criteria+"list.";
            logger.log(Level.SEVERE, message,e);
        }

        return mapping.findForward("success");
    }
}
