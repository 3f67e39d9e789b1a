/*
 * Serves the software inventory screens of a Struts web application through a single execute
 * method. It first checks helpdesk mode, the view role and site access, then dispatches on the
 * operation (or action) request parameter. Most operations write a small XML, HTML or plain-text
 * reply straight to the response and return null, so no view is forwarded. The rest set request
 * attributes and forward to a mapping named after the operation. With no operation or
 * showhomepage, it fills the site-selection attributes and forwards to the home page. Private
 * helpers turn a software list into XML, delete licenses, and delete software inside a user
 * transaction after recording CI history for the affected workstations.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.core.SoftwareFactory;
import com.adventnet.servicedesk.software.form.SoftwareHomeForm;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.CalculateCompliance;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.software.util.LicenseDetails;
import com.adventnet.servicedesk.software.util.SoftwareTypeDetails;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts shares one action instance across requests, so all per-request values live in locals; the
 * logger is the only field.
 */
public class SoftwareHomeAction extends Action {
	/**
	 * Used only by the outer catch in execute, to log the prepared add-error message together with
	 * the exception.
	 */
	private Logger logger = Logger.getLogger(SoftwareHomeAction.class.getName());

	/**
	 * Returns null whenever it has written the response itself, and otherwise a forward. An
	 * exception inside the try is not rethrown: the transaction is rolled back, the message is
	 * logged and shown, and the home page forward is returned.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest req,HttpServletResponse res) throws Exception{
	    // Both checks come before any parameter is read. A user outside helpdesk mode or without
	    // the view role therefore reaches no operation, including the ones that change data.
	    if (!MDHSettings.getInstance().isITHelpdesk()) {
	        return mapping.findForward("AuthError");
	    }
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
			return mapping.findForward("AuthError");
		}
		
	    	String forward = "showHomePage";
	    	// Resolved up front because the outer catch logs and shows this one message for every
	    	// failure, whichever operation was running.
	    	String message = ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.asset.software.license.adderror");
		req.setAttribute("tabName","Software");
		// Callers may name the operation in either parameter; operation takes precedence when both
		// are present.
		String operation = req.getParameter("operation");
		if(operation == null) {
			operation = req.getParameter("action");
		}
		
		// site is preferred over siteId. Site access is checked only when one of them is given.
		// The parse happens before the try, so a non-numeric value is not caught by the handler
		// below.
		String siteId1 = req.getParameter("site")==null?req.getParameter("siteId"):req.getParameter("site");
		if(siteId1!=null && !SoftwareUtil.getInstance().isUserCanAccessSite(Long.parseLong(siteId1))) {
			return mapping.findForward("AuthError");
		}

		ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
		SoftwareHomeForm formObj = (SoftwareHomeForm) form;
		try{
			if(!sdutil.isAssetBuild()){
				req.setAttribute("leftPanelView", "Software Summary");
			}
			ServiceDeskUtil.getSDAuthorizationUtil();
			// Every value other than null or showhomepage is handled in the chain below. An
			// unrecognised value ends in the AuthError forward at its bottom.
			if(operation!=null && !"showhomepage".equals(operation)){

				// Replies with an XML data element describing license compliance of one software.
				// The reply is either a single overallCompliance value or, for the all-sites view
				// across several sites, violation, overlicense and compliant elements.
				if("fetchunderlicensedsites".equals(operation)) {
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					// -1 stands for all sites, and a siteId of 0 is treated the same as an absent
					// one.
					Long siteId = -1L;
					if(req.getParameter("siteId")!=null) {
						siteId = Long.valueOf(req.getParameter("siteId"));
						if(siteId==0L) {
							siteId = -1L;
						}
					}
					SDResourceBundle bnd = new SDResourceBundle(req);
					// Counts are wrapped in this link markup and placed inside CDATA, so the
					// markup does not break the XML reply.
					String aTagStart = "<a href=\"javascript:void(0)\" class=\"txt-ul\">";
					String aTagEnd = "</a>";
					out.print("<?xml version=\"1.0\" ?>");
					out.print("<data>");
					Map userSites = new SoftwareUtil().getUserSites();
					boolean overallCompliance = true;
					// Restricted users never get the unrestricted overall figure. An all-sites
					// request from them is narrowed instead: to their only site when they have
					// exactly one site and lack the no-site role, or to -2 when they have no site
					// but hold that role.
					if(sdutil.isRestrictedAccess()) {
						overallCompliance = false;
						if(siteId!=null && siteId.longValue()==-1L) {
							if(userSites!=null && userSites.size()==1
									&& !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
								// The map has exactly one key here, so the loop runs once and
								// simply pulls that key out as the site.
								Iterator it = userSites.keySet().iterator();
								while(it.hasNext()) {
									siteId = (Long)it.next();
								}
							} else if(userSites!=null && userSites.size()==0
									&& ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
								siteId = -2L;
							}
						}
					}
					// The stored compliance type is used only for unrestricted users viewing all
					// sites who have at most one site of their own. Type ids map 1 to compliant, 2
					// to under-licensed and 3 to over-licensed. A null or other id yields an empty
					// element.
					if((overallCompliance && siteId!=null && siteId.longValue()==-1L) && (userSites!=null && (userSites.size()==1 || userSites.size()==0))) {
						Long complianceTypeId = new SoftwareRepository().getSoftwareComplianceTypeId(softwareId);
						String complianceType="";
						if(complianceTypeId!=null) {
							if(complianceTypeId == 1L) {
								complianceType = bnd.getString("sdp.asset.software.compliant");
							} else if(complianceTypeId == 2L) {
								complianceType = bnd.getString("sdp.asset.software.underlicensed");
							} else if(complianceTypeId == 3L) {
								complianceType = bnd.getString("sdp.asset.software.overlicensed");
							}
						}
						out.print("<overallCompliance>"+complianceType+"</overallCompliance>");
					} else if(siteId.longValue()==-1L) {
						HashMap data = new SoftwareUtil().getSiteBasedCompliance(softwareId,siteId);
						String[] args1= {aTagStart+data.get(2L)+aTagEnd};
						if(Integer.valueOf(data.get(2L).toString()) > 0) {
							out.print("<violation><![CDATA["+bnd.getString("ae.software.violation",args1) +"]]></violation>");	
						}
						String[] args2= {aTagStart+data.get(3L)+aTagEnd};
						if(Integer.valueOf(data.get(3L).toString()) > 0) {
							out.print("<overlicense><![CDATA["+bnd.getString("ae.software.overlicense",args2) +"]]></overlicense>");
						} else if(data.get(1L)!=null) {
							if(sdutil.isUserContainsRole("SDAdmin")) {
								Long complianceTypeId = new SoftwareRepository().getSoftwareComplianceTypeId(softwareId);
								String complianceType="";
								if(complianceTypeId!=null) {
									if(complianceTypeId == 1L) {
										complianceType = bnd.getString("sdp.asset.software.compliant");
									} else if(complianceTypeId == 2L) {
										complianceType = bnd.getString("sdp.asset.software.underlicensed");
									} else if(complianceTypeId == 3L) {
										complianceType = bnd.getString("sdp.asset.software.overlicensed");
									}
								}
								out.print("<overallCompliance>"+complianceType+"</overallCompliance>");
							} else {
								out.print("<compliant>"+bnd.getString("sdp.asset.software.compliant")+"</compliant>");
							}
						}
					} else if(siteId > 0 || siteId == -2L) {
						HashMap data = new SoftwareUtil().getSiteBasedCompliance(softwareId,siteId);
						String complianceType="";
						if(data.get(1L)!=null && Integer.valueOf(data.get(1L).toString()) > 0) {
							complianceType = bnd.getString("sdp.asset.software.compliant");
						} else if(data.get(2L)!=null && Integer.valueOf(data.get(2L).toString()) > 0) {
							complianceType = bnd.getString("sdp.asset.software.underlicensed");
						} else if(data.get(3L)!=null && Integer.valueOf(data.get(3L).toString()) > 0) {
							complianceType = bnd.getString("sdp.asset.software.overlicensed");
						}
						out.print("<overallCompliance>"+complianceType+"</overallCompliance>");
					}
					out.print("</data>");
					out.close();
					// The reply is complete, so null tells Struts not to forward anywhere.
					return null;
				} else if("fetchoccasionallysoftware".equals(operation)) {
					res.setContentType("text/html");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					out.print(new SoftwareUtil().getSoftwareMeteringGraph(req, "Occasionally", "Managed"));
					out.close(); 
					return null;					
				} else if("getprohibitedswGraph".equals(operation)) {
					res.setContentType("text/html");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					out.print(new SoftwareUtil().getSoftwareMeteringGraph(req, "Frequently", "Prohibited"));
					out.close(); 
					return null;					

				} else if("getswmeteringGraph".equals(operation)) {
					res.setContentType("text/html");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					out.print(new SoftwareUtil().getSoftwareMeteringGraph(req, "Rarely", "Managed"));
					out.close();
					return null;
				} else if("fetchunusedsoftwares".equals(operation)) {
					res.setContentType("text/html");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					out.print(new SoftwareUtil().getUnusedSoftwareLicense(req));
					out.close();
					return null;
				} else if("removeSoftwareLicenses".equals(operation)) {
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					SDResourceBundle bnd = new SDResourceBundle(req);
					if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "DeleteInventoryWS")){
							if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
								Long userId = ServiceDeskUtil.getInstance().getUserId();
								String[] licIds = req.getParameterValues("alllicenses");
								for(String licId : licIds) {
									if(!AssetUtil.getInstance().isUserAllowed(userId, Long.valueOf(licId))) {
										req.setAttribute("technicianAllowed", "false");
										return mapping.findForward("AuthError");
									}
								}
							}
							// The reply is either success or the error text resolved by
							// handleDeleteLicense.
							out.print(handleDeleteLicense(req));
					}else{
						out.print(bnd.getString("sdp.inventory.workstation.scan.err.msg.noaccessgrant"));
					}
					out.close();
					return null;
				} else if("addsoftwareinstallation".equals(operation)){
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					Long[] softwares=new Long[] {Long.valueOf(req.getParameter("softwareId"))};
					Long[] workstations = null;
					if(req.getParameterValues("workstationId")!=null){
						String params[] = req.getParameterValues("workstationId");
						workstations = new Long[params.length];
						int i=0;
						boolean isUserAllowedToViewAsset;
						for(String param : params) {
							workstations[i++] = Long.valueOf(param);
							if(sdutil.isRestrictedAccess())
							{
								isUserAllowedToViewAsset=AssetUtil.getInstance().isUserAllowed(sdutil.getUserId(),workstations[i-1]);
								if(!isUserAllowedToViewAsset){
									req.setAttribute("technicianAllowed","false");
									return mapping.findForward("AuthError");
								}
							}
						}
					}
					try{
						new SoftwareFactory().addSoftwareInstallation(workstations, softwares,sdutil.getUserId());
						out.print("success");
					}catch(Exception exp){
						out.print("failed : "+exp.getMessage());
					}
					out.close();
					return null;
				} else if("allocateLicenseToSite".equals(operation)) {
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					SDResourceBundle bnd = new SDResourceBundle(req);
					if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "CreateInventoryWS")){
						Map userSites = new SoftwareUtil().getUserSites();
						Long selectedSiteId = -1L;
						if(req.getParameter("siteId")!=null) {
							selectedSiteId = Long.valueOf(req.getParameter("siteId"));
						}
						if((userSites!=null && userSites.containsKey(selectedSiteId) && selectedSiteId!=-1L) || selectedSiteId == -2L) {
							String site = (String)userSites.get(selectedSiteId);
							// A site id with no name in the map, such as -2, is shown as the
							// organization-wide option text.
							site=(site==null)?bnd.getString("sdp.inventory.swdetails.orgselectoption",new String[]{CommonAssetUtil.getInstance().getOrganizationName()}):site;
							String[] tmpValues = req.getParameterValues("alllicenses");
							List licenseIds = new ArrayList(tmpValues.length);
							Boolean isSiteRestricted = ServiceDeskUtil.getInstance().isRestrictedAccess();
							Long userId = ServiceDeskUtil.getInstance().getUserId();
							// Every license is checked before any is allocated, so one refused id
							// leaves all of them unchanged.
							for(String tmpValue : tmpValues) {
								if(isSiteRestricted) {
									if(!AssetUtil.getInstance().isUserAllowed(userId, Long.valueOf(tmpValue))) {
										return mapping.findForward("AuthError");
									}
								}
								licenseIds.add(Long.valueOf(tmpValue));
							}
							if(CommonAssetUtil.getInstance().allocateLicenseToSite(licenseIds, selectedSiteId,false)) {
								out.print(bnd.getString("sdp.swdetailspage.allocatedtositeinfo",new String[]{site}));
							} else {
								out.print("failed");
							}
						}
					} else{
						out.print(bnd.getString("sdp.inventory.workstation.scan.err.msg.noaccessgrant"));
					}
					out.close();
					return null;
				} else if("getGraph".equals(operation)) {
					res.setContentType("text/html");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					out.print(new SoftwareUtil().getGraph(req));
					out.close();
					return null;
				}else if("fetchlicensecount".equals(operation)) {
					// Both parameters are parsed before the writer is obtained, so a missing or
					// non-numeric one goes to the outer handler.
					Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));
					Long siteId = Long.valueOf(req.getParameter("siteId"));
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out =  res.getWriter();
					try {
						Long unusedLicenses = new SoftwareUtil().getUnusedLicenseInformationByMfg(swManufacturer,siteId);
						// The reply is a single unused element whose license attribute holds the
						// count.
						out.print("<unused license='"+unusedLicenses+"'/>");
						return null;
					}catch(Exception e) {
						e.printStackTrace();
						out.print("failed : "+e.getMessage());
						out.close();
						return null;
					}
				}else if("agreementexpiryinfo".equals(operation)) {
					Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out =  res.getWriter();
					try {
						Hashtable hash = new SoftwareUtil().getLicenseAgreementExpiryInformation(swManufacturer);
						// Copies the expired, expirein7 and expirein30 entries of the returned
						// table into attributes of the same names. A missing entry prints as null.
						out.print("<expiry expired='"+hash.get("expired")+"' expirein7='"+hash.get("expirein7")+"' expirein30='"+hash.get("expirein30")+"'/>");
						return null;
					}catch(Exception e) {
						e.printStackTrace();
						out.print("failed : "+e.getMessage());
						out.close();
						return null;
					}
				}else if("fetchrarelyusedsoftware".equals(operation)){
					res.setContentType("text/html");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					out.print(new SoftwareUtil().getRarelyUsedSoftwareLicenseGraph(req));
					out.close();
					return null;
				}else if("fetchrarelyusedlicensecount".equals(operation)) {
					Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));
					Long siteId = Long.valueOf(req.getParameter("siteId"));
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out =  res.getWriter();
					try {
						Long rarelyUsedLicenses = new SoftwareUtil().getRarelyUsedLicenseCount(swManufacturer,siteId);
						out.print("<rarelyused license='"+rarelyUsedLicenses+"'/>");
						return null;
					}catch(Exception e) {
						e.printStackTrace();
						out.print("failed : "+e.getMessage());
						out.close();
						return null;
					}
				}else if("showSuiteSoftwares".equals(operation)) {
					return mapping.findForward(operation);
				}else if("addToSuiteSoftware".equals(operation)) {
					return mapping.findForward(operation);
				}else if("showSuiteSettingsPage".equals(operation)) {
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					// The suite's scan rule value reaches the settings view as scanRuleId.
					req.setAttribute("scanRuleId", CommonAssetUtil.getInstance().getSuiteScanRuleValue(softwareId));
					return mapping.findForward(operation);
				}else if("saveSuiteScanSettings".equals(operation)) {
					try {
						res.setContentType("text/plain");
						res.setCharacterEncoding("UTF-8");
						PrintWriter out = res.getWriter();
						Long[] suiteSoftwareId = formObj.getSoftwareId();
						Long suiteRuleId = Long.valueOf(req.getParameter("suiteRuleId"));
						Long siteId = Long.valueOf(req.getParameter("siteId"));
						Long[] workstationIds = formObj.getWsId();
						Boolean isSiteRestricted = ServiceDeskUtil.getInstance().isRestrictedAccess();
						if(workstationIds!=null) {
							if(isSiteRestricted) {
								Long userId = ServiceDeskUtil.getInstance().getUserId();
								for(Long wsId : workstationIds) {
									if(!AssetUtil.getInstance().isUserAllowed(userId, wsId)) {
										return mapping.findForward("AuthError");
									}
								}
							}
						}
						new SoftwareUtil().updateSuiteScanSettings(siteId, suiteSoftwareId[0], suiteRuleId, workstationIds);
						out.print("success");
						return null;
					}catch(Exception e) {
						e.printStackTrace();
						// A new writer is fetched because the one in the try is out of scope in
						// this handler.
						PrintWriter out = res.getWriter();
						out.print("failed : "+e.getMessage());
						out.close();
						return null;
					}
				}else if("addSuiteInstallation".equals(operation)) {
					try{
						res.setContentType("text/plain");
						res.setCharacterEncoding("UTF-8");
						PrintWriter out =  res.getWriter();
						Long[] wsId = formObj.getWsId();
						if(wsId!=null && wsId.length>0 && req.getParameter("softwareId")!=null) {
							if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
								for(Long ws : wsId) {
									if(!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), ws)) {
										return mapping.findForward("AuthError");
									}
								}
							}
							Long softwareId = Long.valueOf(req.getParameter("softwareId"));
							new SoftwareUtil().updateAsSuiteInstallation(softwareId, wsId);
						}
						out.print("success");
						return null;
					}catch(Exception e) {
						e.printStackTrace();
						PrintWriter out = res.getWriter();
						out.print("failed : "+e.getMessage());
						out.close();
						return null;
					}
				}else if("deletefromsuite".equals(operation)) {
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					Long[] swId = formObj.getSoftwareId();
					Long suiteId = formObj.getSuiteId();
					try {
						new SoftwareUtil().deleteFromSuite(suiteId,swId[0]);
						out.print("success");
						out.close();
						return null;
					}catch(Exception exp) {
						exp.printStackTrace();
						out.print("failed : "+exp.getMessage());
						out.close();
						return null;
					}
				}else if("updateswmanufacturer".equals(operation)){
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					SDResourceBundle bnd = new SDResourceBundle(req);
					try {
						if(sdutil.isUserContainsRole("ModifyInventoryWS")){
							// A missing or non-numeric manufacturer id throws here and takes the
							// failure branch.
							Long manufacturerId = new Long(req.getParameter("softwareManufacturerId"));
							Long[] softwareIds = formObj.getSoftwareId();
							for(Long softwareId : softwareIds) {
								new SoftwareUtil().updateSoftwareManufacturer(softwareId, manufacturerId);
							}
							
							out.print(bnd.getString("sdp.admin.setup.productyype.updatemsg"));
					
						}else{
						 out.print("failed : "+bnd.getString("sdp.api.errormessage.delete.operation.cannotbe.performed"));
						}
					}catch(Exception ex) {
						out.print(ex.getMessage());
						out.print("failed : "+bnd.getString("sdp.admin.common.save.failure.defaulterror",new String[]{"'" +bnd.getString("sdp.inventory.detailWS.manufacturer")+"'"}));
					}
					out.close();
					return null;
				}
				else if("changeCategory".equals(operation)){
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					Long[] softwareIds = formObj.getSoftwareId();
					SDResourceBundle bnd = new SDResourceBundle(req);
					try{
						if(sdutil.isUserContainsRole("ModifyInventoryWS")){
							Long swCategoryId = Long.valueOf(req.getParameter("softwareCategoryId"));
							new SoftwareFactory().updateSoftwareCategory(softwareIds, swCategoryId);
							
							out.print(bnd.getString("sdp.admin.setup.productyype.updatemsg"));
					
						}else{
						 out.print("failed : "+bnd.getString("sdp.api.errormessage.delete.operation.cannotbe.performed"));
						}
					}catch(Exception exp){
						exp.printStackTrace();
						out.print("failed : "+bnd.getString("sdp.admin.common.save.failure.defaulterror",new String[]{"'" +bnd.getString("sdp.admin.assetmgt.swcategory")+"'"}));
					}
					out.close();
					return null;
				} else if("deleteSoftwares".equals(operation)) {
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					Long[] softwareIds = formObj.getSoftwareId();
					SDResourceBundle bnd = new SDResourceBundle(req);
					try {
						if(sdutil.isUserContainsRole("DeleteInventoryWS")) {
							deleteSoftwares(softwareIds);
							out.print(bnd.getString("sdp.inventory.softwareAction.deletedMsg"));
						}else {
							out.print(bnd.getString("sdp.api.errormessage.delete.operation.cannotbe.performed"));
						}
					}catch(Exception exp) {
						exp.printStackTrace();
						out.print("Failed : "+bnd.getString("sdp.inventory.softwareAction.deleteExceptionMsg"));
					}
					out.close();
					return null;
				}else if("calculatePendingList".equals(operation) || "runCompliance".equals(operation)){
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					Long[] softwareIds = formObj.getSoftwareId();
					SDResourceBundle bnd = new SDResourceBundle(req);
					try{
						if(sdutil.isUserContainsRole("ViewInventoryWS")){
							if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()){
								out.print("compliance_running");
							}
							else{
								if("calculatePendingList".equals(operation) || "runCompliance".equals(operation)){
									// runCompliance calculates even when the modified list is
									// empty; only calculatePendingList stops there.
									Boolean state = (ComplianceCalculationUtil.getInstance().getModifiedSoftwareList().isEmpty());
									if(state && "calculatePendingList".equals(operation)){
										out.print("already_calculated");
									}else{
										Map scanDetails = CommonAssetUtil.getInstance().getRunningScanDetails();
										// Setting the sdp.calculate.compliance system property to
										// true lets calculation run even while scans are in
										// progress.
										if(scanDetails.isEmpty() || "true".equals(System.getProperty("sdp.calculate.compliance"))) {
											CalculateCompliance cComp = new CalculateCompliance();
											cComp.calculate(softwareIds);
											out.print("success");
										} else {
											out.print("scan_running");
										}
									}
								}
								else{
									out.print("operation_failed");
								}
							}
						}
						else{
						 out.print("unauthorized");
						}
					}catch(Exception e) {
						e.printStackTrace();
						out.print("failure");
					}
					out.close();
					return null;
				} else if("changeSWType".equals(operation)){
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					Long[] softwareIds = formObj.getSoftwareId();
					Long swTypeId = formObj.getSwTypeId();
					SDResourceBundle bnd = new SDResourceBundle(req);
					try {
						if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ModifyInventoryWS")){
							DataTransferObject result = new SoftwareFactory().updateSoftwareType(swTypeId,softwareIds);
							if(result.statusCode == SoftwareConstants.SUCCESS){
								out.print(bnd.getString("sdp.inventory.softwareAction.moveSuccessMsg"));
							}else{
								out.print("failed : "+result.message);
							}
						}else{
							out.print(bnd.getString("sdp.robo.messages.accessdenied"));
						}
					}catch(Exception exp){
						exp.printStackTrace();
						out.print("failed : "+bnd.getString("sdp.inventory.softwareAction.moveFailMsg"));
					}
					out.close();
					return null;
				}
				else if("addtosuite".equals(operation)) {
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out =  res.getWriter();
					DataTransferObject dtObject = new SoftwareFactory().addToSuiteSoftware(formObj);
					if(dtObject.statusCode == SoftwareConstants.SUCCESS) {
						out.print("success");
			                        Long siteId = -1L;
        				        if(req.getParameter("siteId")!=null) {
                        				    siteId = Long.valueOf(req.getParameter("siteId"));
			                                    if(siteId == 0L) {
        	                			        siteId = -1L;
		                                    	}
                        			}
						new SoftwareUtil().executeSuiteAutomaticDiscovery(formObj.getSuiteId(), siteId);
					}else {
						out.print("failed : "+dtObject.message);
					}
					out.close();
					return null;
				} else if("saveSoftwareDetails".equals(operation)) {
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					Long ciTypeId = null;
					Long softwareCategoryId = null;
					Long softwareTypeId = null;
					Long softwareManufacturerId = null;
					String description = null;
					Double cost =null;
					String[] imagesArr = null; 
					if( req.getParameter("ciTypeId")!=null ) {
						ciTypeId = Long.valueOf(req.getParameter("ciTypeId"));
					}
					if(req.getParameter("softwareCategoryId")!=null) {
						softwareCategoryId = Long.valueOf(req.getParameter("softwareCategoryId"));
					}
					if(req.getParameter("softwareTypeId")!=null) {
						softwareTypeId = Long.valueOf(req.getParameter("softwareTypeId"));
					}
					if(req.getParameter("softwareManufacturerId")!=null) {
						softwareManufacturerId = Long.valueOf(req.getParameter("softwareManufacturerId"));
					}
					if(req.getParameter("description")!=null) {
						description = req.getParameter("description");
					}
					if(req.getParameter("cost")!=null) {
						cost = Double.valueOf(req.getParameter("cost"));
					}
					if(req.getParameter("images")!=null) {
						// The single-value getter only tests for presence; every value of images
						// is then read.
						imagesArr = req.getParameterValues("images");
					}
					String status = new SoftwareUtil().updateSoftwareDetails(softwareId,ciTypeId,softwareManufacturerId,softwareCategoryId,softwareTypeId,description, cost, imagesArr);
					out.print(status);
					out.close();
					return null;
				} else if("editSoftwareDetails".equals(operation)) {
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					req.setAttribute("softwareDetails", new SoftwareUtil().getSoftwareDetailsForEdit(softwareId));
					req.setAttribute("isSuiteFamily", CommonAssetUtil.getInstance().isSuiteFamily(softwareId));
					return  mapping.findForward(operation);
				} else if("showSuiteInstallations".equals(operation)) {
					return mapping.findForward(operation);
				} else if("showSoftwareDetails".equals(operation)) {
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					Long siteId = null;
					if(req.getParameter("selectedSiteId")!=null) {
						siteId = Long.valueOf(req.getParameter("selectedSiteId"));
					}
					Properties prop = new SoftwareUtil().getSoftwareCount(softwareId,siteId);
					String description = prop.getProperty("DESCRIPTION");
					if(description!=null) {
						prop.setProperty("DESCRIPTION", description);
					}
					// A software with no CI type shows a dash instead.
					String ciTypeName = com.adventnet.servicedesk.asset.util.AssetUtil.getSwCIType(softwareId);
					ciTypeName = ciTypeName == null ? "-" : ciTypeName;
					// allowModification tells the view whether the user holds the modify
					// permission.
					req.setAttribute("allowModification", ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ModifyInventoryWS"));
					req.setAttribute("ciTypeName",ciTypeName);
					req.setAttribute("softwareId", softwareId);
					req.setAttribute("siteId", siteId);
					req.setAttribute("SW_PROPERTIES", prop);
					req.setAttribute("EXPIRY_DETAILS", new SoftwareUtil().getLicenseAgreementExpiryBySoftware(softwareId));
					return mapping.findForward(operation);
				} else if("showInstallationDetails".equals(operation)) {
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					Long siteId = null;
					if(req.getParameter("selectedSiteId")!=null) {
						siteId = Long.valueOf(req.getParameter("selectedSiteId"));
					}
					HashMap data = new SoftwareUtil().getSoftwareInstallationDetails(softwareId,siteId);
					String filterBy = req.getParameter("filterBy");
					filterBy=(filterBy==null)?"unlicensed":filterBy;
					req.setAttribute("totalInstallations", data.get("totalInstallations"));
					req.setAttribute("licensed", data.get("licensed"));
					req.setAttribute("unlicensed", data.get("unlicensed"));
					req.setAttribute("filterBy", filterBy);
					return  mapping.findForward(operation);
				} else if("showUserDetails".equals(operation)) {
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					Long siteId = null;
					if(req.getParameter("selectedSiteId")!=null) {
						siteId = Long.valueOf(req.getParameter("selectedSiteId"));
					}
					HashMap data = new SoftwareUtil().getSoftwareUserDetails(softwareId,siteId);
					req.setAttribute("totalUsers", data.get("totalUsers"));
					req.setAttribute("user", data.get("user"));
					req.setAttribute("department", data.get("department"));
					return mapping.findForward(operation);
				} else if("showHistoryDetails".equals(operation)) {
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					Long siteId = null;
					if(req.getParameter("selectedSiteId")!=null) {
						siteId = Long.valueOf(req.getParameter("selectedSiteId"));
					}
					return mapping.findForward(operation);
				} else if("showCompleteLicenseDetails".equals(operation)) {
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					Long siteId = null;
					if(req.getParameter("selectedSiteId")!=null) {
						siteId = Long.valueOf(req.getParameter("selectedSiteId"));
					}
					HashMap licenseDetail = new SoftwareUtil().getSoftwareLicensesDetails(softwareId,siteId);
					if(licenseDetail!=null && licenseDetail.size()>0) {
						String swName = null;
						HashMap baseHash = (HashMap) licenseDetail.get("directLicenseDetails");
						Long totalPurchased = 0L;
					    	// Each base entry overwrites both the total and the baseSoftwareName
					    	// attributes, so with several entries the last one iterated wins.
					    	for (Iterator it = baseHash.keySet().iterator(); it.hasNext();) {
					    		swName = (String)it.next();
					    		req.setAttribute("baseSoftwareName", swName);
					    		req.setAttribute("baseSoftwareLicenseCount", baseHash.get(swName));
					    		if(!baseHash.get(swName).toString().equals("Unlimited")) {
					    			totalPurchased = Long.valueOf(baseHash.get(swName).toString());
							}else {
					    			totalPurchased =  -1L;
					    		}
					    	}
					    	HashMap upgradeHash = (HashMap) licenseDetail.get("upgradeLicenseDetails");
					    	for (Iterator it = upgradeHash.keySet().iterator(); it.hasNext();) {
		                    		swName = (String)it.next();
		                    		// Once the total is -1 it stays -1, because later additions
		                    		// require a non-negative total.
		                    		if(!upgradeHash.get(swName).toString().equals("Unlimited") && totalPurchased >=0) {
		                    			totalPurchased = totalPurchased + Long.valueOf(upgradeHash.get(swName).toString());
		                    		}else {
		                    			totalPurchased = -1L;
		                    		}
		                    	}
		                    	if(totalPurchased >=0) {
		                    		req.setAttribute("totalLicenseCount", totalPurchased);
		                    	}else {
		                    		req.setAttribute("totalLicenseCount", "Unlimited");
		                    	}
					    	if(upgradeHash.size() >0) {
		                        	req.setAttribute("upgradedSoftwares", upgradeHash);
		                        	req.setAttribute("upgradedSoftwareDetails", licenseDetail.get("upgradedFromSoftwares"));
		                    	}
					    	// Allocation figures may replace the baseSoftwareName set above. If
					    	// neither source sets it, the software's own name is used.
					    	HashMap allocatedDetails = (HashMap)new SoftwareUtil().getAllocatdDetails(softwareId, siteId);
					    	if(allocatedDetails.size() > 0) {
						    	HashMap otherSWLicenseAllocated = (HashMap)allocatedDetails.get("otherSWLicenseAllocated");
	                            if(otherSWLicenseAllocated.size() >0) {
	        		            	req.setAttribute("otherSWLicenseAllocated", otherSWLicenseAllocated);
	        		            	req.setAttribute("allocatedToOtherSoftwares", allocatedDetails.get("allocatedToOtherSoftwares"));
	        		            }
		    			        req.setAttribute("totalAllocated", allocatedDetails.get("totalAllocated"));
	        		            req.setAttribute("baseSoftwareName", allocatedDetails.get("baseSoftwareName"));
		    		            req.setAttribute("allocateBaseSoftwareCount",allocatedDetails.get("allocateBaseSoftwareCount"));
					    	}
		    				if(req.getAttribute("baseSoftwareName")==null) {
		    					req.setAttribute("baseSoftwareName",  CommonAssetUtil.getInstance().getSoftwareName(softwareId));
		    				}
					}
					return mapping.findForward(operation);
				}else if("showsitebasedcompliance".equals(operation)) {
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					req.setAttribute("compliancedetails", new SoftwareUtil().getSiteBasedCompliance(softwareId,req.getParameter("siteFilter")));//NO OUTPUTENCODING
					return mapping.findForward(operation);
				} else if("showautoallocatepage".equals(operation)) {
					return mapping.findForward(operation);
				} else if("showLicenseDetails".equals(operation)){
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					Long siteId = null;
					if(req.getParameter("selectedSiteId")!=null) {
						siteId = Long.valueOf(req.getParameter("selectedSiteId"));
					}
					Map hash = new SoftwareUtil().getLicensesByType(softwareId,siteId);
					LicenseDetails orgLicense = (LicenseDetails)hash.get("-4");
					if(orgLicense!=null && !("0".equals(orgLicense.licenseCount))) {
						req.setAttribute("companyWideLicenses", orgLicense);
						if(orgLicense.isUnlimitedPurchased == true) {
							LicenseDetails siteLicense = (LicenseDetails)hash.get("-1");
							siteLicense.licenseCount = orgLicense.licenseCount;
							hash.put(siteLicense.licenseTypeId, siteLicense);
						}
						hash.remove("-4");
					}
					if(hash.size() > 0) {
			    	    		LicenseDetails obj = (LicenseDetails)hash.get("-3");
			    	    		if(obj!=null && "0".equals(obj.licenseCount)) {
			    	    			hash.remove(obj.licenseTypeId);
			    	    		}
			        	    	req.setAttribute("licensesByType", hash);
			    	    	} 
					// The site selector is shown only with more than one site. The
					// organization-wide choice is added only when neither restricted access nor
					// isMSPLicense holds.
					Map userSites = new SoftwareUtil().getUserSites();
					if(userSites.size()>1) {
						SDResourceBundle bnd = new SDResourceBundle(req);
						String[] args = new String[] {CommonAssetUtil.getInstance().getOrganizationName()};
						if(!(sdutil.isRestrictedAccess() || ServiceDeskUtil.isMSPLicense())) {
							req.setAttribute("orgSelectOption", args);
						}
						req.setAttribute("usersites",userSites);
					}
	    	    				
					// licenseTypeId defaults to -1 when not given.
					if(req.getParameter("licenseTypeId")!=null) {
						req.setAttribute("licenseTypeId",req.getParameter("licenseTypeId"));
					}else {
						req.setAttribute("licenseTypeId", "-1");
					}
					if(req.getParameter("upgradedFromFilter")!=null) {
						req.setAttribute("upgradedFromFilter",req.getParameter("upgradedFromFilter"));
					}
					// Rows of the SoftwareList table, when present, are exposed as
					// upgradedSoftwares.
					DataObject dObject = new SoftwareUtil().getUpgradedFromSoftwares(softwareId);
					if(dObject.containsTable("SoftwareList")){
						req.setAttribute("upgradedSoftwares",dObject.getRows("SoftwareList"));
					}
					return mapping.findForward(operation);
				} else if("fetchsoftwarelist".equals(operation)) {
					try {
						res.setContentType("text/xml");
						res.setCharacterEncoding("UTF-8");
						Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));
						DataObject dObj = new SoftwareUtil().getAllManagedSoftwaresAsDObject(swManufacturer,Boolean.TRUE,Boolean.TRUE);
						PrintWriter out =  res.getWriter();
						out.print(convertAsXML(dObj));
						out.close();
						return null;
					}catch(Exception e) {
						e.printStackTrace();
						PrintWriter out =  res.getWriter();
						out.print("failed : "+e.getMessage());
						out.close();
						return null;
					}
				}
				else if("fetchsoftwarecount".equals(operation)) {
					Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));
					Long siteId = Long.valueOf(req.getParameter("siteId"));
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out =  res.getWriter();
					try {
						ArrayList<SoftwareTypeDetails> list = new SoftwareUtil().getSoftwareCountByType(swManufacturer,siteId );
						if(list.size() > 0) {
							StringBuffer buffer = new StringBuffer();
							buffer.append("<data>");
							int total = 0;
							String swType = null;
							for(SoftwareTypeDetails std  : list) {
								swType = XSSEncoder.getInstance().encodeXML(std.softwareType);
								buffer.append("<softwaretype id='"+std.softwareTypeId+"' type='"+swType+"' count='"+std.count+"'/>");
								// The running total is an int, so each sum is narrowed from long
								// to int.
								total = (int) (total + std.count);
							}
							buffer.append("<softwaretype id='-1' type='Total' count='"+total+"'/>");
							buffer.append("</data>");
							out.print(buffer.toString());
							out.close();
						}
						return null;
					}catch(Exception e) {
						e.printStackTrace();
						out.print("failed : "+e.getMessage());
						out.close();
						return null;
					}
				} else if("softwareReconcile".equals(operation)) {
					Long[] softwareIds = formObj.getSoftwareId();
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					SDResourceBundle bnd = new SDResourceBundle(req);
					try {
						if(softwareIds!=null && softwareIds.length==2) {
							Long parentSwId = softwareIds[0];
							Long childSwId = softwareIds[1];
							// The larger id becomes the parent and the smaller the child, whatever
							// order they arrive in. For example, ids 7 and 12 give parent 12 and
							// child 7.
							if(parentSwId<childSwId) {
								parentSwId = softwareIds[1];
								childSwId = softwareIds[0];
							}
							SoftwareUtil.getInstance().softwaresReconcile(parentSwId, childSwId);
							out.print("success");
							out.close();
							return null;
						}else {
							throw new Exception(bnd.getString("sdp.software.reconcile.noselect.error.message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						out.print(e.getMessage());
						out.close();
						return null;
					}
				}
				else {
					// Unknown operations are refused in the same way as unauthorized ones.
					return mapping.findForward("AuthError");
				}
			}
			// Reached only with no operation or with showhomepage.
			req.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.software"));
			Long siteId = -1L;
			if(req.getParameter("site")!=null) {
				siteId = Long.parseLong(req.getParameter("site"));
			}
			if(siteId==null) {
				String tmpId = CommonAssetUtil.getInstance().getCookieValue(req, "swlist_siteId");
				if(tmpId!=null) {
					siteId = Long.valueOf(tmpId);
				} else {
					siteId = -1L;
				}
			}
			Map userSites = new SoftwareUtil().getUserSites();
			// The site chooser appears when the user has several sites, or one site plus the
			// no-site role.
			if(userSites.size() > 1 || (userSites.size() == 1 && sdutil.isUserContainsRole("Resources not in any site"))){
	    			req.setAttribute("showSiteComponent", Boolean.TRUE);
	    		}
			// Positive ids show the site's name, -2 shows the no-site label, and anything else
			// shows the all-sites label.
			if(siteId > 0L) {
				req.setAttribute("selectedSiteName", sdutil.getSiteName(siteId));
			} else if(siteId == -2L) {
				req.setAttribute("selectedSiteName", new SDResourceBundle(req).getString("sdp.admin.technician.addtechnician.nosite"));
			}
			else {
				req.setAttribute("selectedSiteName", (new SDResourceBundle(req).getString("sdp.reports.globalview.allsites")));
			}
			req.setAttribute("organizationName",CommonAssetUtil.getInstance().getOrganizationName());
		}catch(Exception e) {
			// Rolls back, logs the add-error message prepared at the start and adds it as a
			// failure message. The home page forward below then still runs.
			ServiceDeskUtil.rollback("Exception while rolling back transaction, add new sw License form.");
			logger.log(Level.SEVERE, message,e);
			ServiceDeskUtil.addFailureMessage(req, message, true);
		}
		
		return mapping.findForward(forward);
	}

	/**
	 * Wraps each SoftwareList row in a software element, with the id in an attribute and the
	 * XML-encoded name inside CDATA. The #DATA# placeholder is replaced by the numeric id. Without
	 * that table it returns an empty data element.
	 */
	private String convertAsXML(DataObject dObj) throws Exception{
		StringBuffer buffer  = new StringBuffer();
		buffer.append("<data>");
		if(dObj.containsTable("SoftwareList")) {
			Row row = null;
			String nameTagStart = "<software id='#DATA#'><![CDATA[";
			String nameTagEnd = "]]></software>";
			String idText = "#DATA#";
			for(java.util.Iterator it = dObj.getRows("SoftwareList"); it.hasNext();) {
				row = (Row)it.next();
				buffer.append(nameTagStart.replaceAll(idText, row.get("SOFTWAREID").toString())+(XSSEncoder.getInstance()).encodeXML(row.getString("SOFTWARENAME"))+nameTagEnd);
			}
		}
		buffer.append("</data>");
		return buffer.toString();
	}

	/**
	 * Parses all alllicenses values and deletes them in one call, then turns the result into reply
	 * text. A success status gives success. Otherwise the message is looked up as a resource key
	 * and kept raw if the lookup throws. With no message, the native error message is used.
	 */
	private String  handleDeleteLicense(HttpServletRequest req) throws Exception{
		String[] licIds = (String[])req.getParameterValues("alllicenses");
		Long[] licenseIds = new Long[licIds.length];
		int i =0;
		for(String licId : licIds) {
			licenseIds[i++] = Long.valueOf(licId);
		}
		DataTransferObject resObj = CommonAssetUtil.getInstance().deleteLicenses(licenseIds);
		if(resObj.message!=null){
			try{
				resObj.message = ResourcesUtil.getInstance().getResourceBundle(req).getString(resObj.message);
			}catch(Exception exp){
				exp.printStackTrace();
			}
		} else {
			resObj.message = resObj.nativeErrorMessage;
		}
		if(resObj.statusCode == SoftwareConstants.SUCCESS) {
			resObj.message = "success";
		}
		return resObj.message;
	}

	/**
	 * Reads the installation rows for the ids before deleting, because they are needed for CI
	 * history and workstation scan times. The delete runs in a user transaction that is rolled
	 * back on any failure, with the exception rethrown. A null or empty array does nothing.
	 */
	private void deleteSoftwares(Long[] selectedSoftwareIds) throws Exception{
		if(selectedSoftwareIds !=null && selectedSoftwareIds.length>0) {
			ArrayList list = new ArrayList(selectedSoftwareIds.length);
			for(Long swId : selectedSoftwareIds) {
				list.add(swId);
	    }
			Criteria c = new Criteria(Column.getColumn("SoftwareInfo","SOFTWAREID"), list.toArray(), 8);
			DataObject swInstalledObj = DataAccessUtil.getInstance().get("SoftwareInfo", c);

			// CI history is recorded from the rows already read, before the delete removes them.
			handleSoftwareDeleteForCIHis(swInstalledObj);

			try {
				ResourcesUtil.getInstance().getUserTransaction().begin();
				new SoftwareUtil().deleteSoftwares(list);
				ResourcesUtil.getInstance().getUserTransaction().commit();
				// Image directories are removed only after the commit, so a rolled back delete
				// keeps them.
				ImageUtil.getInstance().removeImageDirectory(selectedSoftwareIds, ImageUtil.UploadEntity.software_software_image);//No I18N
			}catch(DataAccessException dae) {
				ResourcesUtil.getInstance().getUserTransaction().rollback();
				dae.printStackTrace();
				throw dae;
			}catch(Exception e) {
				ResourcesUtil.getInstance().getUserTransaction().rollback();
				e.printStackTrace();
				throw e;
			}
			// Each installation row contributes its workstation, so a workstation that had two of
			// the deleted programs appears twice in the array passed on.
			int wsIdCount = swInstalledObj.size("SoftwareInfo");// No I18N
			if(wsIdCount > 0) {
				Long[] wsIds = new Long[wsIdCount];
				Iterator iterator = swInstalledObj.getRows("SoftwareInfo");// No I18N
				int i = 0;
				while(iterator.hasNext()) {
					wsIds[i++] = (Long) ((Row)iterator.next()).get("WORKSTATIONID");
				}
				AssetUtil.getInstance().updateLastAgentScanTime(wsIds);
       	}
		}
	}

	/**
	 * For each distinct workstation among the rows, in first-seen order, joins the names of its
	 * deleted software with commas. The joined names are recorded as one CI history entry on that
	 * workstation's configuration item. For example, workstation 5 with software A and B yields
	 * the single entry A,B. A null or empty object records nothing.
	 */
	private void handleSoftwareDeleteForCIHis(DataObject swInstalledObj) throws Exception{

		if(swInstalledObj != null && !swInstalledObj.isEmpty() ) {
			List<Long> list = new ArrayList<>();
			Iterator iterator = swInstalledObj.getRows("SoftwareInfo");// No I18N
			while(iterator.hasNext()) {
				list.add((Long) ((Row) iterator.next()).get("WORKSTATIONID"));
			}
			// The LinkedHashSet drops repeated workstation ids while keeping their first-seen
			// order.
			list = new ArrayList<>(new LinkedHashSet<>(list));			

			for(Long wsId : list) {
				String softwareNames = null;
				Criteria cri = new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"), wsId, 0);
				Iterator itr = swInstalledObj.getRows("SoftwareInfo",cri);
				while (itr.hasNext()){

					Row row = (Row)itr.next();
					if(softwareNames == null){
						softwareNames = CommonAssetUtil.getInstance().getSoftwareName((Long)row.get("SOFTWAREID"));
					} else{

						softwareNames = softwareNames + "," +CommonAssetUtil.getInstance().getSoftwareName((Long)row.get("SOFTWAREID")) ;

					}
				}

				if(softwareNames != null) {
					ArrayList array = new ArrayList();
					array.add(softwareNames);
					CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, CMDBUtil.getInstance().getConfigurationItemID(wsId), "SoftwareInfo", 3, null, array, null);//No I18N

				}

			}
		}
	}


}
