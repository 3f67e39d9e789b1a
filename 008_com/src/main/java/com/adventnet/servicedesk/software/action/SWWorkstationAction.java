/*
 * Struts action for one software's workstation details page, reached only in help desk mode with
 * the ViewInventoryWS role. It first settles the site to show, then either answers an XML request
 * that changes the software's CI type and returns null, or goes on to the page flow. The page flow
 * can remove the software's license from one workstation (delete mode) or auto-assign licenses to
 * checked workstations. It resolves the software id from the criteria value, recalculates
 * compliance when needed, and puts the CI type, counts, properties and expiry details on the
 * request. Errors in this flow are logged and shown as a failure message, and "showListws" is
 * still returned.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.software.form.AllocateSWLicenseForm;
import com.adventnet.servicedesk.software.form.SWWorkstationForm;
import com.adventnet.servicedesk.software.util.CalculateCompliance;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Properties;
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
 * Stateless Struts action; state passes through the request and the form.
 */
public class SWWorkstationAction extends Action {
	
	 private static Logger logger = Logger.getLogger(SWWorkstationAction.class.getName());
	 
	 public ActionForward execute(ActionMapping mapping, ActionForm form,
	            HttpServletRequest req, HttpServletResponse response)
	            throws IOException, ServletException, Exception{
		
		 // Failing either the role check or the mode check returns AuthError.
		 if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") || !MDHSettings.getInstance().isITHelpdesk())
		 {
			return mapping.findForward("AuthError");
		 }
		 	
        SDResourceBundle bnd = new SDResourceBundle(req);
        req.setAttribute("tabName", bnd.getString("sdp.header.software"));
		logger.log(Level.INFO,"Form passed is : "+form);
		SWWorkstationForm userForm	= (SWWorkstationForm)form;
		try
		{
			ServiceDeskUtil.getInstance().getLoggedInUserID(req);
			// The site defaults to -1, becomes the form's account id under an MSP license and 0
			// when neither sites nor the asset build are enabled. A selectedSite parameter
			// overrides it only if the user can access that site or it is -2; selectedSite=7
			// without access keeps the earlier value.
			Long selectedSiteId = new Long(-1);	
			if(ServiceDeskUtil.isMSPLicense()) {
				selectedSiteId = new Long(userForm.getAccountId());
			}
			if(!ServiceDeskUtil.getInstance().isSiteEnabled() && !ServiceDeskUtil.getInstance().isAssetBuild())
			{
				selectedSiteId = 0l;
			}
			if(req.getParameter("selectedSite") != null)
			{
				Long siteId = new Long(req.getParameter("selectedSite"));
				if(ServiceDeskUtil.getInstance().isUserCanAccessSite(siteId) || siteId.equals(new Long(-2))){
					selectedSiteId = siteId;
				}
			}
			
			Map userSites = new SoftwareUtil().getUserSites();
            if(userSites.size() > 1 || (userSites.size() == 1 && (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))))
            {
            	req.setAttribute("showSiteComponent", Boolean.TRUE);
    			// Labels are set only when the site selector is shown: above 0 the site name, -2
    			// the no-site label, otherwise the all-sites label.
    			if(selectedSiteId > 0)
    			{
    				req.setAttribute("selectedSiteName", ServiceDeskUtil.getInstance().getSiteName(selectedSiteId));
    			}
    			else if(selectedSiteId == -2l)
    			{
    				req.setAttribute("selectedSiteName", bnd.getString("sdp.admin.technician.addtechnician.nosite"));
    			}
    			else
    			{
    				req.setAttribute("selectedSiteName",  bnd.getString("sdp.reports.globalview.allsites"));
    			} 	
            }
                
                
                // AJAX branch: writes
                // <result><STATUS>…</STATUS><CITYPENAME>…</CITYPENAME></result> itself and returns
                // null so Struts renders no forward.
                if(req.getParameter("updateSwCIType") != null){
                    
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter pout = response.getWriter();
                    pout.print("<result>");
                    String message = "Sucess";
                    String ciTypeName = "-";
                    
                    try{
						// Without both swID and ciTypeID nothing is updated and the response keeps
						// the initial status with "-" as the name.
						if (req.getParameter("swID") != null && req.getParameter("ciTypeID") != null) {

							// The CI type update runs in a user transaction; any exception rolls
							// back and the exception text becomes the STATUS value.
							ResourcesUtil.getInstance().getUserTransaction().begin();
							Long ciTypeId = null;
							// A ciTypeID of "-1" becomes null, which is passed to updateSwCIType
							// and leaves the returned name as "-".
							if (req.getParameter("ciTypeID") != null && !"-1".equals(req.getParameter("ciTypeID"))) {
								ciTypeId = new Long(req.getParameter("ciTypeID"));
							}

							Long[] swIds = new Long[1];
							swIds[0] = new Long(req.getParameter("swID"));

							CMDBUtil.getInstance().updateSwCIType(swIds, ciTypeId);

							ResourcesUtil.getInstance().getUserTransaction().commit();
							if(ciTypeId != null){
								ciTypeName = CMDBUtil.getInstance().getCIType(new Long(req.getParameter("ciTypeID")));
                                                        }
						}

                    }
                    catch(Exception ex){
						com.adventnet.servicedesk.asset.util.AssetUtil.rollback();
                        message = ex.toString();
                    }
                    // Both values are XML-encoded before being written into the response.
                    pout.print("<STATUS>"+XSSEncoder.getInstance().encodeXML(message)+"</STATUS>");
                    pout.print("<CITYPENAME>"+XSSEncoder.getInstance().encodeXML(ciTypeName)+"</CITYPENAME>");
                    pout.print("</result>");
                    pout.close();
                    return null;
                }
                
			String criteria = null;
			String mode = req.getParameter("mode");
			// Delete mode needs DeleteInventoryWS; "resourceId" is the workstation, "criteria" the
			// software, and that software id then serves as the page criteria.
			if(mode != null && mode.equals("delete") ){
				if( !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req,"DeleteInventoryWS")){
	                return mapping.findForward("AuthError");
				}
				String workstationId = req.getParameter("resourceId");
				String softwareId = req.getParameter("criteria");
				handleDeassignSWLicense(workstationId, softwareId,req);
				criteria = softwareId;
				userForm.setCriteria(criteria);
				req.setAttribute("criteria", criteria);
			}
			// Criteria resolution order is delete mode, then the request parameter, then the value
			// already on the form.
			if (criteria == null) {
				criteria = req.getParameter("criteria");
				if (criteria != null) {
					userForm.setCriteria(criteria);
					req.setAttribute("criteria", criteria);	
				}
			}
			if (criteria == null) {
					criteria = userForm.getCriteria();
					req.setAttribute("criteria", criteria);
			}
			Long swId = null;
			if (criteria != null) {
				// A non-numeric criteria throws NumberFormatException here, which the outer catch
				// turns into the failure message.
				swId = new Long(criteria);	
			}
	        if (swId != null){
	        	userForm.setSwId(swId.toString());
	            req.setAttribute("swId", swId+"");
	        }
            // A non-null showWS requests auto-assignment of licenses to the checked workstations
            // and needs ModifyInventoryWS; showWS and the checkbox values are reset to null
            // afterward.
            if (userForm.getShowWS() != null) {
                if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req,"ModifyInventoryWS")){
	                return mapping.findForward("AuthError");
                }
	        	userForm.setShowWS(null);
	            AllocateSWLicenseForm formObj = new AllocateSWLicenseForm();
	            formObj.setWsId(userForm.getCheckbox());
	            // No specific license is given, with the selected site and the criteria's software
	            // id.
	            formObj.setLicenseId(null);
	            formObj.setSiteId(selectedSiteId);
	            formObj.setSoftwareId(Long.valueOf(userForm.getCriteria()));
	            new SoftwareLicenseFactory().handleAutoAssignLicense(formObj);
	            userForm.setCheckbox(null);
			}
            if(swId != null)
            {
                Map modifiedSoftwareIds = ComplianceCalculationUtil.getInstance().getModifiedSoftwareList();
    			// Compliance is recalculated for this software when it is in the modified-software
    			// map or calculateCompliance=true is sent; during a scheduled run only the running
    			// flag is set.
    			if((modifiedSoftwareIds != null && modifiedSoftwareIds.size() > 0 && modifiedSoftwareIds.containsKey(swId)) || "true".equals(req.getParameter("calculateCompliance")))
                {
    				if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning())
    				{
    					req.setAttribute("compliance_running", "true");
    				}
    				else
    				{
    					new CalculateCompliance().calculate(new Long[]{swId});
    				}
                }
            }
            AssetUtil.getInstance();
            // A null CI type is shown as "-".
            String ciTypeName = AssetUtil.getSwCIType(swId);
            if(ciTypeName == null)
            {
        		ciTypeName = "-";
            }
            req.setAttribute("ciTypeName", ciTypeName);
            req.setAttribute("softwareId", swId);
            req.setAttribute("siteId", selectedSiteId);
            // Counts and properties are fetched for this software within the selected site; the
            // SOFTWARENAME property also feeds "softwareName".
            Properties prop = new SoftwareUtil().getSoftwareCount(swId,selectedSiteId);
    		String description = prop.getProperty("DESCRIPTION");
    		if(description != null)
    		{
    			prop.setProperty("DESCRIPTION", description);
    		}
            req.setAttribute("softwareName", prop.getProperty("SOFTWARENAME"));
            req.setAttribute("allowModification", ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req,"ModifyInventoryWS"));
            req.setAttribute("SW_PROPERTIES", prop);
            req.setAttribute("EXPIRY_DETAILS", new SoftwareUtil().getLicenseAgreementExpiryBySoftware(swId));
		
		}
        catch(Exception e){
        	String message = ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.inventory.wsAction.swDetails.problemFetchingMsg");
			logger.log(Level.SEVERE, message, e);	
			ServiceDeskUtil.addFailureMessage(req, message, true);
		}
		return mapping.findForward("showList"+"ws");
	 }
	 
    /**
     * Finds the SoftwareInfo row for this workstation and software, clears its LICENSEID and saves
     * it. If a license was attached, its NodeLockedLicenses row is reset to no workstation, with
     * OSNAME and HOSTID set to "-". Only the first matching row is handled. An exception adds a
     * failure message and returns; otherwise a success message is added, even when no row matched.
     * Non-numeric ids throw at the criteria lines, before the try, and reach the caller's catch.
     */
    private void handleDeassignSWLicense( String  workstationId, String softwareId, HttpServletRequest req) throws Exception{
        
        SDResourceBundle bnd = new SDResourceBundle(req);
        
        Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), new Long(workstationId), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), new Long(softwareId), QueryConstants.EQUAL));
        
        try{
			DataObject swInfoDO=DataAccessUtil.getInstance().get("SoftwareInfo", criteria);
			if(swInfoDO.containsTable("SoftwareInfo")){

				Row swInfoRow = swInfoDO.getFirstRow("SoftwareInfo");
				// The license id is read before being cleared so the node-locked license can be
				// released afterward.
				Long licenseId = (Long)swInfoRow.get("LICENSEID");
				swInfoRow.set("LICENSEID", null);
				swInfoDO.updateRow(swInfoRow);
				ResourcesUtil.getInstance().update(swInfoDO);
				if( licenseId != null ){

					UpdateQuery uquery = new UpdateQueryImpl("NodeLockedLicenses");
					uquery.setCriteria(new Criteria(new Column("NodeLockedLicenses", "LICENSEID"), licenseId, QueryConstants.EQUAL));
					uquery.setUpdateColumn("WORKSTATIONID", null);
					uquery.setUpdateColumn("OSNAME", "-");
					uquery.setUpdateColumn("HOSTID", "-");
					ResourcesUtil.getInstance().update(uquery);
                    ResourcesUtil.getInstance().update(uquery);
				}
			}
		}
        catch(Exception e){
        	String message = bnd.getString("sdp.swdetailspage.workstation.disassociation");
        	logger.log(Level.SEVERE, message, e);   
            ServiceDeskUtil.addFailureMessage(req, message, true);
            return;
        }
		String msg = bnd.getString("sdp.swdetailspage.workstation.disassociated");
        ServiceDeskUtil.addSuccessMessage(req, msg);
    }

}
