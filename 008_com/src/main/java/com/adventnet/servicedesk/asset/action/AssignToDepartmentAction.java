/*
 * Assigns a batch of resources to a department and/or a site, after a ModifyInventoryWS permission
 * check. Request parameters pick the step. mode "get" with assignToDept puts departments on the
 * request for the picker. mode "get" with assignToSite puts the user's sites on the request. mode
 * "save" with the form's assignToDepartment set and no site parameter creates a new department or
 * uses an existing one. mode "save" with a site parameter moves the resources to that site.
 * Resource ids arrive as one semicolon-separated string, and under restricted access ids the user
 * may not access are dropped. The finally block calls rollback on every exit from the try.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.AssignToDepartmentForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class AssignToDepartmentAction extends Action {

    private Logger logger = Logger.getLogger(AssignToDepartmentAction.class.getName());
    private StringUtil strUtil = new
    StringUtil();

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
      //Start Authentication Code
	  if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"ModifyInventoryWS")){
			// The permission check comes before any parameter is read, so a user without
			// ModifyInventoryWS gets no data and no change.
			return mapping.findForward("AuthError");  
          }
	  //End Authentication Code

        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
        // Messages set as operation_success, and the generic failure text, are taken from this
        // bundle.
        SDResourceBundle bnd = new SDResourceBundle(request);        
        AssignToDepartmentForm f = (AssignToDepartmentForm)form;
        logger.log(Level.INFO, "Form passed is : {0}", f);
        try {
        	Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        	String assignToDept = request.getParameter("assignToDept");
        	String assignToSite = request.getParameter("assignToSite");
        	String mode = request.getParameter("mode");
        	System.out.println(" assignToDept = " + assignToDept);
        	System.out.println(" assignToSite = " + assignToSite);
        	// Only the presence of assignToDept matters here, not its value.
        	if(assignToDept!=null && mode.equals("get")){
        		Map userSites=null;
            	if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            		userSites = AssetUtil.getInstance().getUserSites(loggedUserID);
            	}else{
            		userSites = AssetUtil.getInstance().getAllSites();
            	}
            	// Under restricted access the site ids (the keys of the user's site map) limit
            	// which departments are listed. Otherwise sites stays null when passed to
            	// getSiteDeptList.
            	Object []sites = null;
            	if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            		sites= userSites.keySet().toArray();
            	}
        		request.setAttribute("departments", AssetUtil.getInstance().getSiteDeptList(sites).getRows("DepartmentDefinition"));
        		// Preselects an existing department with id "0"; the save branch treats 0 as "no
        		// department chosen".
        		f.setDepartmentType("ExistingDepartment");
        		f.setDepartmentName("0");
        		return mapping.findForward("assignToDepartment");
        	}else if(assignToSite!=null && mode.equals("get")){
        		Map userSites=null;
            	if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            		userSites = AssetUtil.getInstance().getUserSites(loggedUserID);
            	}else{
            		userSites = AssetUtil.getInstance().getAllSites();
            	}
        		// For the site picker, the whole map, keyed by site id, is exposed as "usersites".
        		request.setAttribute("usersites",userSites);
        		return mapping.findForward("assignToDepartment");
        	}
        	String assignToDepartment = f.getAssignToDepartment();
        	String site = request.getParameter("site"); // For site.
        	System.out.println(" assignToDepartment = " + assignToDepartment);
        	System.out.println(" site = " + site);        	
            // This save branch runs only when no site parameter is sent; site saves are handled by
            // the branch further down.
            if( assignToDepartment != null && site == null && mode.equals("save")) { //No I18N
                String deptType = f.getDepartmentType();
                // For "NewDepartment", addNewDepartment creates the department and assigns the
                // resources in one call.
                if( deptType.equals( "NewDepartment")) //No I18N
                {
                    String deptName = f.getNewDepartmentName();
                    String deptDescription = f.getDepartmentDescription();
                    addNewDepartment( deptName, deptDescription, f,request);            
                } else {
                    String deptName = f.getDepartmentName() ; 
                    // An id of 0 means no department was picked. A non-numeric id throws
                    // NumberFormatException, which the generic catch reports as a failure.
                    if(deptName != null && new Long(deptName).longValue() !=0){
                    	 // A user who is not SDAdmin and has the "Restrict site access" role must
                    	 // be allowed on the department's CI. Otherwise AuthError is returned
                    	 // before any resource is changed.
                    	 if((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")){
                      		    Long deptCIID = CMDBUtil.getInstance().getCIIDForDepartment(Long.parseLong(deptName));
                      		    if(!CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getLoggedInUserID(request), deptCIID)){
                      		    return mapping.findForward("AuthError");
                      		    }
                      		}
                    assignToDepartment( f,deptName,request );
                	request.setAttribute("operation_success", bnd.getString("sdp.inventory.assign.resources.department&site"));
                    }else{
                    	if(site!=null){
                    		String resourceIds = f.getResourceIds();
                    		Vector v = new Vector();
                    		if( resourceIds != null) { //No I18N
                    			String [] tmp = resourceIds.split(";"); //No I18N
                    			for(int i=0; i<tmp.length; i++) {
                    				v.add( tmp[i]);
                    			}
                    		}
                    		Vector resourcesIDs = CMDBUtil.getInstance().getResourceIDVec( v);
                    		AssetUtil.getInstance().updateSiteToInStoreWS( new Long( site), resourcesIDs);
                    		request.setAttribute("operation_success", bnd.getString("sdp.inventory.assign.resources.site"));
                    	}else{
                    			request.setAttribute("operation_success", bnd.getString("sdp.inventory.unable.assign.resources.site"));
                    	}
                    }
                }
                return mapping.findForward("dispMsgAssignToDept");// NO I18N
            }
            // Site assignment. A site value of "-1" stands for "no site", so newSite stays null
            // and the resources are cleared from any site.
            if(site!=null && mode.equals("save")){
            	Long newSite = null;
            	if(!site.equals("-1")){
            		 newSite = new Long(site);
            	}
            	// Under restricted access, a concrete site must be a key of the user's site map,
            	// and clearing the site requires the "Resources not in any site" role. Either
            	// failure returns AuthError with nothing changed.
            	if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            		if(newSite!=null){
            			Map userSites = AssetUtil.getInstance().getUserSites(loggedUserID);
            			if(!userSites.containsKey(newSite)){
            				return 	mapping.findForward("AuthError");
            			}
            		}else if(newSite == null){
            			if(!ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
            				return 	mapping.findForward("AuthError");
            			}
            		}
            	}
            	String resourceIds = f.getResourceIds();
        		Vector v = new Vector();
        		if( resourceIds != null) { //No I18N
        			String [] tmp = resourceIds.split(";"); //No I18N
        			for(int i=0; i<tmp.length; i++) {
        				// Each id is kept unless restricted access is on and the CI check fails.
        				// Example: "12;15;20" where the user may not access 15 gives v =
        				// ["12","20"], and 15 is skipped without a message.
        				boolean isUserAllowedToViewAsset = true;
        				if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
        					isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(tmp[i]));
        				}
        				if(isUserAllowedToViewAsset){
        				v.add( tmp[i]);
        				}
        				}
        		}
        		Vector resourcesIDs = CMDBUtil.getInstance().getResourceIDVec( v);
        		boolean changeSiteToInUseAsset = false;
        		String changeSiteToUsedAsset = request.getParameter("changeSiteToUsedAsset");
        		logger.log(Level.FINE,"changeSiteToUsedAsset : {0}",changeSiteToUsedAsset);
        		// Only the presence of changeSiteToUsedAsset counts, whatever its value. Present
        		// means updateSiteToAsset; absent means updateSiteToInStoreWS.
        		if(changeSiteToUsedAsset!=null){
        			changeSiteToInUseAsset = true;
        		}
        		logger.log(Level.FINE,"changeSiteToInUseAsset : {0}",changeSiteToInUseAsset);
        		
        		if(changeSiteToInUseAsset){
        		AssetUtil.getInstance().updateSiteToAsset(newSite, resourcesIDs);
        		}else{
        		AssetUtil.getInstance().updateSiteToInStoreWS(newSite, resourcesIDs);
        		}
        		request.setAttribute("operation_success", bnd.getString("sdp.inventory.assign.resources.site"));
                return mapping.findForward("dispMsgAssignToDept");// NO I18N
            }
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception occurred.", sde);
            Hashtable ht = new Hashtable();
            String msg  = sde.getMessage();
            ht.put( "ER_LICENSE_WSCOUNT_VIOLATION", msg);
            request.setAttribute("license_failed", "true" );
            return mapping.findForward("dispMsgAssignToDept");// NO I18N
        } catch (Exception e) {
        	String message = bnd.getString("sdp.inventory.exception.assign.resources.department&site");
            logger.log(Level.SEVERE, message , e);
            ServiceDeskUtil.addFailureMessage(request, message, true);
            return mapping.findForward("dispMsgAssignToDept");// NO I18N
        } finally{
            // The finally block runs after every return inside the try, including successful saves
            // and the AuthError returns in the save branches.
            ServiceDeskUtil.rollback("Exception while rolling back transaction, department/site");
            	  
        }            
        // Reached only when no get/save parameter combination matched, for example when mode is
        // neither "get" nor "save".
        return mapping.findForward("assetListView");// NO I18N
    }
    
    /**
     * Inserts a DepartmentDefinition row with the given name and description through
     * ResourcesUtil.add. It then reads DEPTID from the returned DataObject and moves each
     * permitted resource to that department with the "In Use" state through handleOwnerChange.
     */
    private void addNewDepartment( String departmentName, String departmentDescription, AssignToDepartmentForm f, HttpServletRequest request) throws Exception {

    	String site = request.getParameter("site");
    	if(site!=null && new Long(site).longValue()==-1){
    		site=null;
    	}
    	Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        DataObject newDeptDO = ResourcesUtil.getInstance().constructDataObject();
        Row newDeptRow = new Row("DepartmentDefinition");//No I18N
        newDeptRow.set("DEPTNAME", departmentName);// No i18n
        newDeptRow.set("DEPTDESC", departmentDescription);// No i18n
        newDeptDO.addRow(newDeptRow);
        newDeptDO =  ResourcesUtil.getInstance().add(newDeptDO);
        // If the returned DataObject has no DepartmentDefinition table, no resource is reassigned
        // and the method returns without an error.
        if( newDeptDO.containsTable("DepartmentDefinition")) {//No I18N
            Long inUseStateId = CommonAssetUtil.getInstance().getAssetStateId( "In Use");
            Row deptRow = newDeptDO.getFirstRow("DepartmentDefinition");
            Long deptId = (Long) deptRow.get("DEPTID");
            String resourceIds = f.getResourceIds();
            Vector v = new Vector();
            if( resourceIds != null) {//No I18N
                String [] tmp = resourceIds.split(";");//No I18N
                for(int i=0; i<tmp.length; i++) {
    				// Same id filter as in the site branch: under restricted access, ids failing
    				// the CI check are dropped silently.
    				boolean isUserAllowedToViewAsset = true;
    				if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
    					isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(tmp[i]));
    				}
    				if(isUserAllowedToViewAsset){
    					v.add( tmp[i]);
    				}
                }
            }
            Vector resourcesIDs = CMDBUtil.getInstance().getResourceIDVec(v);
            for(int i=0; i< resourcesIDs.size(); i++) {
                // Elements of the returned vector are cast to String and parsed, so each must be a
                // numeric id string.
                Long rId = new Long((String) resourcesIDs.get(i));
                AssetUtil.getInstance().handleOwnerChange( rId, inUseStateId, null, deptId.toString(), false,null,null,userID);
            }
        }


    }

    /**
     * Filters the semicolon-separated ids by CI access, like the other save paths. It then moves
     * each remaining resource to deptId with the "In Use" state inside one user transaction, so
     * either all changes commit together or the exception is rethrown after rollback. The rethrow
     * lets execute's catch blocks produce the failure message or license flag.
     */
    private void assignToDepartment( AssignToDepartmentForm f, String deptId,HttpServletRequest request) throws Exception {

        //Multiple Ids separated by semicolons should be passed.
        String resourceIds = f.getResourceIds();
        Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        Vector v = new Vector();
        if( resourceIds != null) {//No I18N
            String [] tmp = resourceIds.split(";");//No I18N
            for(int i=0; i<tmp.length; i++) {
				boolean isUserAllowedToViewAsset = true;
				if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
					isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(tmp[i]));
				}
				if(isUserAllowedToViewAsset){
					v.add( tmp[i]);
				}
            }
        }

        Vector resourcesIDs = CMDBUtil.getInstance().getResourceIDVec( v);
        String site = request.getParameter("site");
        if(site!=null && new Long(site).longValue()==-1){
    		site=null;
    	}
        System.out.println("SSL site = " + site);
        try{        
        	
            // Starting the transaction before both loops puts every handleOwnerChange call for
            // this batch under the single commit below.
            ResourcesUtil.getInstance().getUserTransaction().begin();
            Long inUseStateId = CommonAssetUtil.getInstance().getAssetStateId( "In Use");
            Vector expiredDisposedStateResVector = new Vector();
            for(int i=0; i< resourcesIDs.size(); i++) {
                Long rId = new Long((String) resourcesIDs.get(i));
                // Resources in an expired or disposed state are put aside and updated after all
                // others. Example: ids 5, 7, 9 with 7 expired are processed in the order 5, 9, 7.
                if(AssetUtil.getInstance().isWSInExpiredDisposedState(rId)){
                	expiredDisposedStateResVector.addElement(rId);
                }else{
                AssetUtil.getInstance().handleOwnerChange( rId, inUseStateId, null, deptId, false,null,null,userID);
                }
            }
            System.out.println("expiredDisposedStateResVector = " + expiredDisposedStateResVector);
            // Deferred resources get the same handleOwnerChange call as the others, so every
            // permitted resource still ends up in the department.
            for(int i=0; i< expiredDisposedStateResVector.size(); i++) {
                Long rId = (Long)expiredDisposedStateResVector.get(i);
                AssetUtil.getInstance().handleOwnerChange( rId, inUseStateId, null, deptId, false,null,null,userID);
            }
            ResourcesUtil.getInstance().getUserTransaction().commit();
        } catch(Exception ex) {
            ex.printStackTrace();
            // The rollback is followed by a rethrow so the caller still sees the failure.
            ServiceDeskUtil.rollback("Exception occured in handleOwnerChange of assignToDepartment");
            throw ex;
        } 

    }

}
