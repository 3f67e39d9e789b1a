/*
 * Serves the service-definition admin screen as a Struts action: it picks the tab label, resolves
 * the service, CI and CI-type ids from the request, and builds the attribute field vectors that
 * the page renders. It then branches on the "mode" parameter to add a CI through CMDBUtil, update
 * it, load a service into the form for editing, or delete selected CIs. When CMDB is disabled, add
 * and update build the CI data from the form's service name instead of the submitted attribute
 * values. The result is an authorization-error forward, a redirect or forward to the CI page, a
 * null forward after delete writes its reply straight to the response, or the CMDB-tab or success
 * forward.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.setup.form.ServiceDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ServiceDefAction extends CommonAction
{
    private static Logger logger = 
        Logger.getLogger(ServiceDefAction.class.getName());
								   
    /**
     * Handles one request. Each mode branch that returns early skips the later branches. The add
     * and update branches fall through to the tab-based forward at the end when no CI page is
     * chosen. An unknown or absent mode just renders the form with the prepared field vectors.
     */
    public ActionForward execute(ActionMapping mapping
				 , ActionForm form
				  , HttpServletRequest request
				   , HttpServletResponse response
				    )throws Exception {
			
		logger.log(Level.FINE,"Inside ServiceDefAction ......... ");
		// The content type and writer are set up for every request, but the writer is only printed
		// to in the delete branch.
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
	    	PrintWriter out = response.getWriter();
	    	boolean isCMDBTab = false;
		// The CMDB tab is used when CMDB is enabled and the user lacks SDAdmin, or when the user's
		// tab map value is "CMDB". The isCMDBTab flag later decides the final forward.
		if((!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"SDAdmin") && CMDBUtil.getInstance().isCMDBEnabled(request)) || "CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) {
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
			isCMDBTab = true;
		}
		else {
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		}
		ServiceDefForm userForm = (ServiceDefForm)form;
	
	

		// The COMMONID request parameter wins over the form's serviceId; the form value is used
		// only when the parameter is absent.
		String serviceId = request.getParameter("COMMONID");
                if(serviceId == null)
                {
                        serviceId = userForm.getServiceId();
                }
		
		String ciId = request.getParameter("ciId");
		Long ciIdL = null;
		String mode = request.getParameter("mode");
		String ciTypeId = request.getParameter("ciTypeId");
		if(ciTypeId == null){
			ciTypeId = (String)request.getAttribute("ciTypeId");
		}
		// The literal string "null" counts as absent. A non-numeric ciId makes the Long
		// constructor throw NumberFormatException here.
		if(ciId != null && !"null".equals(ciId))
		{
			ciIdL = new Long(ciId);
			
		}
		// In edit mode without a ciId, the CI is looked up from the ServiceDefinition row for this
		// service. Its CI type then replaces any ciTypeId sent with the request.
		if(serviceId != null && ! serviceId.equals("null") && mode != null && mode.equals("edit") && ciIdL == null){
			ciIdL = (Long)DBUtilities.getInstance().getResultObject("ServiceDefinition",new Criteria(Column.getColumn("ServiceDefinition","SERVICEID"),serviceId,0),"CIID");
			Long ciTypeIdL = CMDBUtil.getInstance().getCITypeId(ciIdL);
			ciTypeId = ciTypeIdL.toString();
		}
		// Fallback type: "IT Service" when running as IT helpdesk, otherwise "Services", each
		// resolved through getEditedCIType before its id is taken.
		if(ciTypeId == null || ciTypeId.equals("null")){
			if(MDHSettings.getInstance().isITHelpdesk()){
				Long ciTypeIdL = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("IT Service"));
				ciTypeId = ciTypeIdL.toString();
			}
			else{
				Long ciTypeIdL = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Services"));
				ciTypeId = ciTypeIdL.toString();
			}
		}
		String businessServiceIdStr = null;
		// The business-service type id is only resolved for IT helpdesk. Otherwise
		// businessServiceIdStr stays null, ciTypeId.equals(null) is false, and the
		// business-service success messages below are never chosen.
		if(MDHSettings.getInstance().isITHelpdesk()){
			Long businessServiceId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Business Service"));
			if(businessServiceId != null){
				businessServiceIdStr = businessServiceId.toString();
			}
		}
		logger.log(Level.INFO, "ciTypeIdL" + ciTypeId);
		if(ciTypeId != null && ! ciTypeId.equals("null")){
			request.setAttribute("ciTypeId", ciTypeId);
			Vector ciInfo = new Vector();
			// Editing an existing CI loads attribute values along with the definitions, and also
			// exposes the CI's raw InstanceAttributes rows to the page as CIInstanceAttrDO. Other
			// modes get definitions only.
			if(ciIdL != null && mode != null && mode.equals("edit")){
				ciInfo = CMDBUtil.getInstance().getCITypeAttributesWithValues(new Long(ciTypeId),request,ciIdL);
				SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("InstanceAttributes"));
			 	sqImpl.addSelectColumn(Column.getColumn("InstanceAttributes","*"));
			 	Criteria c = new Criteria(Column.getColumn("InstanceAttributes","CIID"),ciIdL,0);
			 	sqImpl.setCriteria(c);
			 	DataObject CIInstanceAttrDO =   DataAccessUtil.getInstance().get(sqImpl);
			 	request.setAttribute("CIInstanceAttrDO", CIInstanceAttrDO); 
			}
			else{
				ciInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId),request);
			}
			SDResourceBundle bnd = new SDResourceBundle(request);
			// Element 0 of ciInfo holds parallel vectors, with names at 0, types at 1, field types
			// at 2, source ids at 3, operators at 4, defaults at 5 and titles at 12. Every edit
			// below must touch each of them at the same index to keep them aligned.
			Vector ciInfoProp = (Vector)ciInfo.get(0);
			
			Vector nameVec = (Vector)ciInfoProp.get(0);
			// Name is put first and Description last in each vector. For a type with attributes
			// [A, B], the names become [Name, A, B, Description].
			nameVec.add(0, bnd.getString("sdp.common.name"));
			nameVec.add(nameVec.size(), bnd.getString("sdp.requests.common.desc"));
			
			Vector typeVec = (Vector)ciInfoProp.get(1);
			typeVec.add(0, "String");
			typeVec.add(typeVec.size(), "String");
			
			Vector fieldTypeVec = (Vector)ciInfoProp.get(2);
			fieldTypeVec.add(0, "single-line");
			fieldTypeVec.add(fieldTypeVec.size(), "multi-line");
			
			Vector srcMapIdVec = (Vector)ciInfoProp.get(3);
			srcMapIdVec.add(0, "ciName");
			srcMapIdVec.add(srcMapIdVec.size(), "ciDescription");
			
			Vector operatorVec = (Vector)ciInfoProp.get(4);
			operatorVec.add(0, "");
			operatorVec.add(operatorVec.size(), "");
			
			Vector defValueVec = (Vector)ciInfoProp.get(5);
			defValueVec.add(0, request.getAttribute("ciName") == null ? "" : request.getAttribute("ciName"));
			defValueVec.add(defValueVec.size(), request.getAttribute("ciDescription") == null ? "" : request.getAttribute("ciDescription"));
			
			Vector titleVec = (Vector)ciInfoProp.get(12);
			titleVec.add(0, "");
			titleVec.add(titleVec.size(),"");
			
			// The Site pick-list options are keyed by the localized site label and filled with the
			// logged-in user's sites.
			Map pickListValues = (Map)ciInfoProp.get(6);
			pickListValues.put(bnd.getString("sdp.requests.common.site"), ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request)));
			
			// Site goes at index 1, after Name, so the example becomes [Name, Site, A, B,
			// Description]. This must run after the Name insertions, or Site would land before
			// Name.
			nameVec.add(1, bnd.getString("sdp.requests.common.site"));
			typeVec.add(1, "String");
			fieldTypeVec.add(1, "pick-list");
			srcMapIdVec.add(1, "ciSite");
			operatorVec.add(1, "");
			defValueVec.add(1, request.getAttribute("ciSite") == null ? "" : request.getAttribute("ciSite").toString());
			titleVec.add(1, "");
			if(ciInfo.size() > 0){
				logger.log(Level.FINE, "ciTypeIdL"+ciInfo);
				request.setAttribute("CIInfoProp", ciInfo);
				
			}
			// The permission check sits inside the try, so an authorization failure returns
			// AuthError before any CI work.
			if("add".equals(mode)){
				try{
					if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"CreateITService")){
						return mapping.findForward("AuthError");
					}
					logger.log(Level.FINE, "Addition Of ServiceDefAction ++");
					
					//Get attribute values from request
					HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);

					// Without CMDB, the submitted attribute values are dropped. The CI data then
					// holds only the service type id and the service name as CI name.
					if(!CMDBUtil.getInstance().isCMDBEnabled(request)){
						dataMap = new HashMap();
						String ciTypeId2 = null;

						if(MDHSettings.getInstance().isITHelpdesk()){
							ciTypeId2 = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("IT Service"))+"";

						}
						else{
							ciTypeId2 = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Services"))+"";
						}
						userForm.setCiName(userForm.getServiceName());
						userForm.setCiTypeId(ciTypeId2);
						dataMap.put("CI_CI_CITYPEID", ciTypeId2);
						dataMap.put("CI_CI_CINAME", userForm.getServiceName());
					}
					userForm.setAllCIDataHash(dataMap);
					DataObject dataDo = CMDBUtil.getInstance().handleAddCI(userForm);
					// The form is cleared after a successful add, with serviceId set to the string
					// "null", which the id checks above treat as absent, so a redisplayed page
					// starts empty.
					userForm.setServiceId("null");
					userForm.setDescription("");
					userForm.setServiceName("");
					String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.service.add.success");
					// Message choice: the generic service text by default; under IT helpdesk the
					// IT-service text, or the business-service text when ciTypeId matches the
					// business-service type.
					if(MDHSettings.getInstance().isITHelpdesk()){
						msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.itservice.add.success");
						if(ciTypeId.equals(businessServiceIdStr)){
							msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.bservice.add.success");
						}
					}
					ServiceDeskUtil.addSuccessMessage(request, msg);
					// Only with CMDB enabled and a CI table in the result is the user redirected
					// to the new CI's page, with the add-relationship form opened. Otherwise
					// control falls through to the final forward.
					if(dataDo.containsTable("CI") && CMDBUtil.getInstance().isCMDBEnabled(request)){
						Row ciRow = dataDo.getFirstRow("CI");
						Long ciId2 = (Long)ciRow.get("CIID");
						request.setAttribute("ciId", ciId2);
						ActionForward af  = mapping.findForward("CI Info");
						String path = af.getPath();
						path=path+"?showAddRelationshipForm=true&ciId="+ciId2;
						af = new ActionForward(path);
						af.setRedirect(true);
						return af;
					}

				}
				catch(DataAccessException dae){
					// When FromSDPAction is set, errors are rethrown to that caller instead of
					// turned into page messages.
					if (request.getAttribute("FromSDPAction") != null) {
						throw dae;
					}
					// Error codes are mapped to messages: ER_DUP_ENTRY gets the duplicate-service
					// text and any other code the default text, resolved by handleException.
					Hashtable ht = new Hashtable();
					ht.put("ER_DUP_ENTRY",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.service.failure.duplicate"));
					ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.service.failure.defaulterror")) ;
					ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
					logger.log(Level.SEVERE, "Exception while adding the IT Service details ", dae);
				}
				catch (Exception e) {
					// Other failures are also logged to the system log with the service name,
					// unless the caller is FromSDPAction, which gets the exception instead.
					if (request.getAttribute("FromSDPAction") != null) {
						throw e;
					}
					ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.failure.defaulterror"),true);
					logger.log(Level.SEVERE, " Exception while adding the it service details : ", e);
					ServiceDeskUtil.getInstance().populateSystemLog("Admin","IT Service","Exception while adding the " + "IT Service" + " :" + userForm.getServiceName(),""+e,1,1);
				}

			}
			else if("update".equals(mode)){
				// Unlike add, the update permission check is outside the try. Any update failure
				// is rethrown to the caller rather than reported on the page.
				if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"ModifyITService")){
					return mapping.findForward("AuthError");
				}
				try{
					// Fails early if the service id is not numeric
					new Long(serviceId);
					HashMap ciDetailsHash = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
					// Without CMDB, the CI id is looked up again from the form's serviceId instead
					// of the request. That value must be numeric or the Long constructor throws.
					if(!CMDBUtil.getInstance().isCMDBEnabled(request)){
						  ciDetailsHash = new HashMap();
						  String ciTypeId2 = null;

							if(MDHSettings.getInstance().isITHelpdesk()){
								ciTypeId2 = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("IT Service"))+"";

							}
							else{
								ciTypeId2 = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Services"))+"";
							}
						 Long serviceId3 = new Long(userForm.getServiceId());
						 ciIdL = (Long)DBUtilities.getInstance().getResultObject("ServiceDefinition",new Criteria(Column.getColumn("ServiceDefinition","SERVICEID"),serviceId3,0),"CIID");
						 userForm.setCiId(ciIdL+"");
						 userForm.setCiName(userForm.getServiceName());
						 userForm.setCiTypeId(ciTypeId2);
						 ciDetailsHash.put("CI_CI_CITYPEID", ciTypeId2);
						 ciDetailsHash.put("CI_CI_CINAME", userForm.getServiceName());
					}
					userForm.setAllCIDataHash(ciDetailsHash);
					DataObject dataDo = CMDBUtil.getInstance().updateCIDetails(userForm);
					userForm.setServiceId("null");
					userForm.setDescription("");
					userForm.setServiceName("");
					String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.service.update.success");
					if(MDHSettings.getInstance().isITHelpdesk()){
						msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.itservice.update.success");
						if(ciTypeId.equals(businessServiceIdStr)){
							msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.bservice.update.success");
						}
					}
					ServiceDeskUtil.addSuccessMessage(request, msg);
					// This is a plain forward, not a redirect like the add branch, to the CI page
					// of the updated CI.
					if(dataDo.containsTable("CI") && CMDBUtil.getInstance().isCMDBEnabled(request)){
						ActionForward af  = mapping.findForward("CI Info");
						String path = af.getPath();
						path=path+"?ciId="+ciIdL;
						af = new ActionForward(path);
						return af;
					}


				}
				catch(Exception e){
					throw e;
				}
			}
			// This also runs when mode is edit but ciTypeId was resolved from the CI. It copies
			// the stored NAME and DESCRIPTION into the form and requires serviceId to be numeric.
			if (mode != null && mode.equals("edit")) {
				if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"ModifyITService")){
					return mapping.findForward("AuthError");
				}
				Long itemId = new Long(serviceId);
				logger.log(Level.FINE,"edit Of ServiceDefAction ++");
				SelectQueryImpl sqImpl =  new SelectQueryImpl(Table.getTable("ServiceDefinition"));
	            sqImpl.addSelectColumn(Column.getColumn("ServiceDefinition","*"));
	            Criteria cr = new Criteria(Column.getColumn("ServiceDefinition","SERVICEID"),itemId,0);
	            sqImpl.setCriteria(cr);
	            
	            DataObject daob = DataAccessUtil.getInstance().get(sqImpl);
	            Row serviceRow = daob.getFirstRow("ServiceDefinition");
                String name = (String)serviceRow.get("NAME");
                String desc = (String)serviceRow.get("DESCRIPTION");  
                userForm.setServiceName(name);
	            userForm.setDescription(desc);  
                userForm.setServiceId(serviceId);			
			}               
			// Deletion is only handled in asset builds. In other builds a delete request falls
			// through to the final forward.
			if(mode != null && mode.equalsIgnoreCase("delete") && ServiceDeskUtil.getInstance().isAssetBuild()){
				if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"DeleteITService")){
					return mapping.findForward("AuthError");
				}
				boolean fromSDPAction = request.getAttribute("FromSDPAction") != null;
				try{
					// selectedList is a ";"-separated list of CI ids. For example, "5;9" becomes
					// the vector [5, 9], which the criteria matches against CI.CIID.
					String selectedIdList=request.getParameter("selectedList");
					logger.log(Level.FINE,"selected it service List :"+selectedIdList);
           				StringUtil strUtil = new StringUtil();
           				Vector v  = strUtil.makeVector(selectedIdList,";");
           				logger.log(Level.INFO, "DEBUG :vector : {0}", v);
					Criteria c = new Criteria( Column.getColumn("CI","CIID"),v.toArray(), 8 );
					logger.log(Level.INFO, "DEBUG :Criteria to delete : {0}", c);
					ResourcesUtil.getInstance().delete(c);
					// The outcome text is written straight to the response only for direct
					// requests. FromSDPAction callers get no output, and on failure they get the
					// exception.
					if(!fromSDPAction) {
						String msg = null;
						if(MDHSettings.getInstance().isITHelpdesk()){
							if(ciTypeId.equals(businessServiceIdStr)){
								msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.bservice.delete.success");
							}
							else{
								msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.itservice.delete.success");
							}
						}
						else{
							msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.service.delete.success");
						}
						out.print(msg);
						out.close();
					}
					
				}
				catch(DataAccessException dae) {
					logger.log(Level.SEVERE, "Exception occurred.", dae);
					if(fromSDPAction) {
						throw dae;
					}
					out.print(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.failure") + "Database exception while deleting IT Service.");
					out.close();
				}
				catch(Exception e) {
					String message  = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb.ciListviewAction.ciDeletedProblemMsg");
					logger.log(Level.SEVERE, message , e);
					if(fromSDPAction) {
						throw e;
					}
					out.print(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.failure") + message);
					out.close();
				}
				// Returning null tells Struts no forward is needed, since the delete reply, if
				// any, has already been written.
				return null;
			}
		}
		// Reached when no branch returned. The CMDB tab goes to its own page, carrying ciTypeId
		// and the service task in the query string.
		if(isCMDBTab) {
			ActionForward af = mapping.findForward("addServicesUnderCMDB");
			String path = af.getPath();
			path = path+"?ciTypeId="+ciTypeId+"&task=service&forwardTo=service";
			af = new ActionForward(path);
			return af;
		}
		// Non-CMDB tab: the standard success view renders the form and the field vectors prepared
		// above.
		return mapping.findForward("success");	
    }
}
