/*
 * Prepares the software management console page. It normalises the selected site and manufacturer
 * and copies them into the form and the request. It then fills the request with dropdown lists for
 * compliance types, software types and manufacturers, and forwards to the view named by the form's
 * console filter. The private helpers each build a list of CommonListForm name/id pairs and store
 * it as a request attribute; two of them share getSoftwareType, which reads software types from
 * SoftwareRepository. Any failure while preparing the page becomes a failure message rather than
 * an error page.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.software.form.AdminConsoleForm;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class extends Action class.
 * This class displays all the software available under the Software Management section.
 * @see com.adventnet.servicedesk.software.form.AdminConsoleForm
 */
public class AdminConsoleAction extends Action
{

	private static Logger logger = Logger.getLogger(AdminConsoleAction.class.getName());

			/**
	 * This method calls the get methods, sets its return value in
	 * a request object and forwards to the page selected by the console filter.
	 *
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
        
                // Stays null here, so getSoftwareType excludes nothing and OtherSoftwareType lists
                // every software type.
                Long swTypeId = null;
                request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.software"));//No I18N
                request.setAttribute("leftPanelView", "Software");
                logger.log(Level.INFO,"Form passed is : "+form);
		AdminConsoleForm adminForm = (AdminConsoleForm) form;

		String nextAction = "software";//No I18N
		try
        {
                // A missing site becomes -1. That value falls through to the "all sites" label at
                // the site-name step below.
                Long siteId = adminForm.getSite();
                if(siteId == null)
                {                        
                        siteId = -1L;                    
                }
                Map userSitesMap = new SoftwareUtil().getUserSites();
                // The site selector is shown only when the user has more than one site; with one
                // site the attribute is never set.
                if(userSitesMap.size() > 1)
                {
                        request.setAttribute("showSiteComponent",Boolean.TRUE);
                }
                Long softwareManufacturer = null;
                
                // A value that is not numeric throws NumberFormatException here, which the catch
                // block below turns into the list-problem failure message.
                if(request.getParameter("softwareManufacturer")!=null)
                {
                	softwareManufacturer = new Long(request.getParameter("softwareManufacturer"));
                }                	
                                                                                 
                adminForm.setSite(siteId);
                adminForm.setSoftwareManufacturer(softwareManufacturer);
                request.setAttribute("softwareManufacturer",softwareManufacturer); 
                request.setAttribute("siteId",siteId); 
                request.setAttribute("isFromSoftwareHomePage",request.getParameter("isFromSoftwareHomePage"));
                request.setAttribute("fromRarelyUsedLink",request.getParameter("fromRarelyUsedLink"));
                logger.log(Level.INFO, "Search text is null.");
                addSWComplianceTypes(request);
                // isSearch is false, so the list gets only the leading "all software" entry and no
                // "searched software" entry with id -1.
                addSoftwareTypes(request, null, false);
                addOtherSoftwareTypes(request, swTypeId);                
                request.setAttribute("forwardedFrom", "NIL");
				
				// Picks the label by site id: a positive id shows that site's name, -2 shows the
				// "no site" label, and any other value, including the default -1, shows "all
				// sites".
				if(siteId > 0 )
					request.setAttribute("selectedSiteName", ServiceDeskUtil.getInstance().getSiteName(siteId));
				else if (siteId == -2)  
					request.setAttribute("selectedSiteName", new SDResourceBundle(request).getString("sdp.admin.technician.addtechnician.nosite"));
				else
					request.setAttribute("selectedSiteName", new SDResourceBundle(request).getString("sdp.reports.globalview.allsites"));
					
				request.setAttribute("swmanufacturers",new SoftwareRepository().getSoftwareManufacturerList().getRows("SoftwareManufacturer"));
        }
        catch (Exception e)
        {
            // Attributes set before the failure stay in the request, and the forward below still
            // runs. The page therefore renders with a failure message and whatever lists were
            // built.
            String exceptionMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.softwareAction.listProblemMsg");
            logger.log(Level.SEVERE,exceptionMsg, e);
            ServiceDeskUtil.addFailureMessage(request,exceptionMsg,true);				
        }
							
		// The forward name comes from the form. The same forward is used whether or not the try
		// block failed.
		return mapping.findForward(adminForm.getConsoleFilter());
	}

	/**
	 * This method gets each and every software type from database and sets its name in list object.
	 *
	 */

	private void addSoftwareTypes(HttpServletRequest request,java.lang.Long swTypeId,boolean isSearch)throws Exception{
			SDResourceBundle bnd = new SDResourceBundle(request);
	        // getSoftwareType returns a new list on each call, so inserting entries here does not
	        // affect the OtherSoftwareType list.
	        ArrayList st = getSoftwareType(swTypeId);
	        CommonListForm clf = new CommonListForm();
			clf.setName(bnd.getString("sdp.inventory.common.filter.allsoftware"));
			clf.setId("0");
			// The "all software" entry (id "0") always goes first. The optional search entry (id
			// "-1") goes last, after the real types.
			st.add(0, clf);
	        if(isSearch) {
	                clf = new CommonListForm();
					clf.setName(bnd.getString("sdp.inventory.common.filter.searchedsoftware"));
					clf.setId("-1");
					st.add(clf);
	        }
	        request.setAttribute("SoftwareType", st);
        }

		
		private void addSWComplianceTypes(HttpServletRequest request )throws Exception{
				SDResourceBundle bnd = new SDResourceBundle(request);
		        ArrayList arr = new ArrayList();
		        Iterator iter = null;
		        // A null criteria reads every row of SWComplianceType.
		        DataObject swComplianceDO = DataAccessUtil.getInstance().get("SWComplianceType",(Criteria)null);
		        CommonListForm clf = new CommonListForm();
				clf.setName(bnd.getString("sdp.inventory.common.filter.all"));
				clf.setId("0");
				// The "all" entry with id "0" is always present. If the table is absent from the
				// result, it is the only entry.
				arr.add(0, clf);
		        if(swComplianceDO.containsTable("SWComplianceType")){
						iter = swComplianceDO.getRows("SWComplianceType");
						while(iter.hasNext()){
							Row swComplianceRow = (Row) iter.next();
							CommonListForm clf1 = new CommonListForm();
							clf1.setName((String)swComplianceRow.get("COMPLIANCETYPE"));
							// The id is stored as a string, so the list matches the string ids
							// used by the other dropdowns.
							clf1.setId(((Long)swComplianceRow.get("SWCOMPLIANCETYPEID")).toString());
							arr.add(clf1);
						}					        
				}
				request.setAttribute("SWComplianceType", arr);
	        }
	
	/**
	 * This method sets all software types except the given one
	 * as a list object named OtherSoftwareType in the
	 * http request object.
	 *
	 */

	private void addOtherSoftwareTypes(HttpServletRequest request,java.lang.Long swTypeId)throws Exception{
			ArrayList st = getSoftwareType(swTypeId);
	        request.setAttribute("OtherSoftwareType", st);
        }

	/**
	 * This method returns all other software types along with software type
	 * name in a list object i.e., arr.
	 * 
	 */

	private ArrayList getSoftwareType(java.lang.Long swTypeId)throws Exception{
		ArrayList arr = new ArrayList();
		// The map is keyed by type name with the type id as value. The list order follows the
		// map's key iteration order.
		Map map = new SoftwareRepository().getSoftwareTypes();
		String name=null;
		Long id = null;
		Iterator itr = map.keySet().iterator();
		logger.log(Level.FINE, "Enumerating Software type : ");
		while(itr.hasNext()){
			name = (String)itr.next();
			id = (Long)map.get(name);
			// Only the type whose id equals swTypeId is skipped. For example, with swTypeId 3 the
			// type with id 3 is left out; with null every type is kept.
			if(swTypeId != null){
				if(swTypeId.longValue() == id.longValue())
					continue;
			}
			CommonListForm clf = new CommonListForm();
			clf.setName(name);
			clf.setId(id.toString());
			arr.add(clf);
		}
		return arr;
	}
}
