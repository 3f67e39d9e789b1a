/*
 * Struts action that prepares the software list page and its filter dropdowns after checking the
 * help desk mode and the ViewInventoryWS role. If a swId parameter is present it forwards at once
 * to the workstation view for that software. Otherwise the site and manufacturer filters are taken
 * from a request parameter, then a cookie, then the default -1. Those values, the compliance and
 * software type lists, and display labels are put on the form and on the request for the page. An
 * exception in this stage is logged and shown as a failure message, and the page is still
 * forwarded to "showListsoftware".
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.software.form.SWListViewFilterForm;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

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
 * Stateless Struts action; all per-request data goes into request attributes or the passed form.
 */
public class SWListViewFilterAction extends Action{
	
	private static Logger logger = Logger.getLogger(SWListViewFilterAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException,Exception {
		
		// Both checks return AuthError before any request attribute is set.
		if(!MDHSettings.getInstance().isITHelpdesk())
		{
	        return mapping.findForward("AuthError");
		}
		
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")){
        	
            return mapping.findForward("AuthError");
        }
		if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning())
		{
			request.setAttribute("compliance_running", "true");
		}
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.software"));
		request.setAttribute("leftPanelView", "Software");
		logger.log(Level.INFO, "Form passed is : "+form);
		// The cast is outside the try block, so a form of another type throws out of execute
		// instead of reaching the failure-message handler.
		SWListViewFilterForm userForm	= (SWListViewFilterForm)form;
		String attribute = "software";
		
		String swIdStr = request.getParameter("swId");
		
		// A swId request skips every filter below and passes the id on as "swcriteria".
		if (swIdStr != null) {
			try {
				request.setAttribute("swcriteria", swIdStr);
				return mapping.findForward("showListviewWS");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			// The attribute takes precedence over the parameter; a non-null value marks the
			// request as coming from a search.
			String searchText = (String) request.getAttribute("forwardedFrom");
			logger.log(Level.INFO,"Search text as attribute : {0}", searchText);
			if (searchText == null) {
				searchText = request.getParameter("forwardedFrom");
				logger.log(Level.INFO,"Search text as param : {0}", searchText);
			}
			userForm.setForwardedFrom(searchText);
			Long siteId = null;
			if(request.getParameter("site") != null)
    		{
    			// A non-numeric site parameter throws NumberFormatException, which the outer catch
    			// logs before still forwarding to the list.
    			siteId = new Long(request.getParameter("site"));
    		}
            // Fallback order is parameter, then the "swlist_siteId" cookie, then -1; an unparsable
            // cookie also gives -1, so a cookie of "abc" with no parameter yields -1.
            if (siteId == null) {
                String tmpId = CommonAssetUtil.getInstance().getCookieValue(request, "swlist_siteId");
                if (tmpId != null) {
                    try {
                    	siteId = Long.valueOf(tmpId);
                    } catch (Exception exp) {
                    	siteId = -1l;
                    }
                }
                else {
                	siteId = -1l;
                }
            }
            
            Map userSites = new SoftwareUtil().getUserSites();
            // The site selector is shown for more than one site, or for exactly one site when the
            // user also has the "Resources not in any site" role.
            if(userSites.size() > 1 || (userSites.size() == 1 && (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))))
            {
            	request.setAttribute("showSiteComponent", Boolean.TRUE);
            }
			
			// Left null, so addOtherSoftwareTypes below excludes no type and the log line reports
			// a null type.
			Long swTypeId = null;
			String swComplainceType = null;
			Long softwareManufacturer = null;
			
    		if(request.getParameter("softwareManufacturer") != null)
    		{
    			softwareManufacturer = new Long(request.getParameter("softwareManufacturer"));
    		}
            // Same fallback as the site: parameter, then the "swlist_softwareManufacturer" cookie,
            // then -1.
            if (softwareManufacturer == null) {
                String tmpId = CommonAssetUtil.getInstance().getCookieValue(request, "swlist_softwareManufacturer");
                if (tmpId != null) {
                    try {
                    	softwareManufacturer = Long.valueOf(tmpId);
                    } catch (Exception exp) {
                    	softwareManufacturer = -1l;
                    }
                }
                else {
                	softwareManufacturer = -1l;
                }
            }
			
			// Only the non-search path puts the manufacturer and home-page flags on the request
			// and form; its type list has no "searched software" entry.
			if (searchText == null) {
				userForm.setSite(siteId);
				userForm.setSoftwareManufacturer(softwareManufacturer);
				request.setAttribute("softwareManufacturer", softwareManufacturer);
				request.setAttribute("siteId", siteId);
				request.setAttribute("isFromSoftwareHomePage", request.getParameter("isFromSoftwareHomePage"));
				request.setAttribute("fromRarelyUsedLink", request.getParameter("fromRarelyUsedLink"));
				logger.log(Level.INFO,"Search text is null.");
				addSWComplianceTypes(request);
				addSoftwareTypes(request, null,false);
				addOtherSoftwareTypes(request, swTypeId);
				request.setAttribute("forwardedFrom", "NIL");
			} 
			else {
				userForm.setSite(siteId);
				request.setAttribute("siteId", siteId);
				logger.log(Level.INFO,"Search text is : {0}", searchText);
				// "-1" selects the searched-software entry that addSoftwareTypes appends when its
				// last argument is true.
				userForm.setSwType("-1");
				addSWComplianceTypes(request);
				addSoftwareTypes(request, null,true);			//no exclusion
				addOtherSoftwareTypes(request, null);
				request.setAttribute("forwardedFrom", searchText);
			}
			
			
			// Site labels: above 0 the site's own name, -2 the no-site label, any other value such
			// as -1 the all-sites label.
			if(siteId > 0)
			{
				request.setAttribute("selectedSiteName", ServiceDeskUtil.getInstance().getSiteName(siteId));
			}
			else if(siteId == -2l)
			{
				request.setAttribute("selectedSiteName", new SDResourceBundle(request).getString("sdp.admin.technician.addtechnician.nosite"));
			}
			else
			{
				request.setAttribute("selectedSiteName",  new SDResourceBundle(request).getString("sdp.reports.globalview.allsites"));
			}
			
			// -1 shows the generic manufacturer filter label and a positive id shows that
			// manufacturer's name; 0 or values below -1 set no label.
			if(softwareManufacturer == -1)
			{
				request.setAttribute("selectedMfgName",  new SDResourceBundle(request).getString("sdp.software.license.listview.swmfg.filter"));
			}
			else if(softwareManufacturer > 0)
			{
				request.setAttribute("selectedMfgName", new SoftwareRepository().getSoftwareManufacturerName(softwareManufacturer));
			}
			logger.log(Level.INFO,"Going to fetch sw for the params : attribute : {0}, sw type : {1}, search : {2}", new Object[]{attribute, swTypeId, searchText});
		} 
		catch (Exception e) {
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.softwareAction.listProblemMsg");
			logger.log(Level.SEVERE, message, e);
			ServiceDeskUtil.addFailureMessage(request, message, true);
		}
		return mapping.findForward("showList" + attribute );
	}

	/**
	 * Builds the "SoftwareType" list from getSoftwareType, puts an all-software entry with id "0"
	 * first and, when addSearch is set, a searched-software entry with id "-1" last. Example:
	 * types {A=3, B=5} with addSearch give All(0), A(3), B(5), Searched(-1), with A and B in map
	 * iteration order.
	 */
	private void addSoftwareTypes(HttpServletRequest request, Long excludeType,boolean addSearch) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		ArrayList list = getSoftwareType(excludeType);
		CommonListForm clf = new CommonListForm();
		clf.setName(bnd.getString("sdp.inventory.common.filter.allsoftware"));  //all software
		clf.setId("0");
		list.add(0, clf);
		if (addSearch) {
			clf = new CommonListForm();  // for Searched Software
			clf.setName(bnd.getString("sdp.inventory.common.filter.searchedsoftware"));
			clf.setId("-1");
			list.add(clf);
		}
		request.setAttribute("SoftwareType", list);
	}
	
	/**
	 * Puts an "All" entry with id "0" first, then one entry per SWComplianceType row using its
	 * COMPLIANCETYPE name and SWCOMPLIANCETYPEID; with no rows the list holds only "All".
	 */
	private void addSWComplianceTypes(HttpServletRequest request) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		ArrayList list = new ArrayList();
		DataObject swComplianceDO=DataAccessUtil.getInstance().get("SWComplianceType", (Criteria)null);
		CommonListForm clf = new CommonListForm();
		clf.setName(bnd.getString("sdp.inventory.common.filter.all"));
		clf.setId("0");
		list.add(0, clf);
		if(swComplianceDO.containsTable("SWComplianceType"))
		{

			Iterator it = swComplianceDO.getRows("SWComplianceType");
			while (it.hasNext()) {
				Row swComplianceRow = (Row) it.next();
				CommonListForm clf1 = new CommonListForm();
				clf1.setName((String)swComplianceRow.get("COMPLIANCETYPE"));
				clf1.setId(((Long)swComplianceRow.get("SWCOMPLIANCETYPEID")).toString());
				list.add(clf1);
			}
		}	
		request.setAttribute("SWComplianceType", list);
	}
	
	/**
	 * Same type list but without the synthetic all and search entries, stored as
	 * "OtherSoftwareType".
	 */
	private void addOtherSoftwareTypes(HttpServletRequest request, Long excludeType) throws Exception{		
		ArrayList list = getSoftwareType(excludeType);	
		request.setAttribute("OtherSoftwareType", list);
	}
	/**
	 * Turns the repository's name-to-id map into list entries in the map's key order, skipping the
	 * one id equal to excludeType; a null excludeType keeps every type.
	 */
	private ArrayList getSoftwareType(Long excludeType) throws Exception {
		ArrayList list = new ArrayList();
		Map softwareTypes = new SoftwareRepository().getSoftwareTypes();		
		Iterator iterator = softwareTypes.keySet().iterator();
		logger.log(Level.FINE,"Enumerating Software type : ");
		while (iterator.hasNext()) {
			String typeName = (String) iterator.next();
			Long typeId = (Long) softwareTypes.get(typeName);
			if (excludeType != null && (excludeType.longValue() == typeId.longValue())) 
			{
				continue;
			}
			CommonListForm clf = new CommonListForm();
			clf.setName(typeName);
			clf.setId(typeId.toString());
			list.add(clf);
		}
		return list;
	}

}
