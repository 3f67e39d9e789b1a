/*
 * Runs a multi-step Struts wizard that imports users from an Active Directory domain, choosing
 * each step from the "operation" request parameter. A "view" request loads the domain list, the
 * field mapping and the AD configuration. "ImportNow" or "RefreshOU" saves the edited domain
 * credentials through handleSave, builds an OUImporter and leaves the server details in the
 * session as "SERVER_PROPERTY". "StartImporting" reads and removes those details, then either
 * syncs whole OUs or imports the selected users. Steps share state only through session attributes
 * ("SERVER_PROPERTY", "adconfig", "singleUser", "domainid") and the database, so an import needs
 * an ImportNow or RefreshOU request before its StartImporting request.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.OUHandler;
import com.adventnet.servicedesk.asset.OUImporter;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.form.ImportADUserForm;
import com.adventnet.servicedesk.setup.util.ADImporter;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.SDADMappingUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Holds no per-request fields; every step keeps its state in the request, the session or the
 * database, and the class logger is its only field.
 */
public class ImportADUserAction extends Action {
    private static Logger logger = Logger.getLogger(ImportADUserAction.class.getName());

    /**
     * Runs three access checks in a fixed order: organization admin under MDH, the SDAdmin role
     * otherwise, and no AD process already running. It then goes to the first branch whose
     * operation matches; each branch returns its own forward, and an operation that matches none
     * returns null.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        // Under an MDH setup only an organization admin may continue; outside MDH the SDAdmin role
        // is required instead. Each refusal puts a localized ErrorMsg in the request and forwards
        // to AuthError.
        if (MDHSettings.getInstance().isMDHSetup() && !MDHSettings.getInstance().isOrganizationAdmin()) {
        	request.setAttribute("ErrorMsg", bnd.getString("esm.asset.activedirectory.configuration.errormessage"));
        	return mapping.findForward("AuthError");
        }
        
        if (!MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
              request.setAttribute("ErrorMsg", bnd.getString("asset.activedirectory.configuration.errormessage"));
              return mapping.findForward("AuthError");
          }
        
        // Blocks every operation, even a plain view, while the progress list is non-empty.
        // StartImporting adds "ADUserSyncManual" to this list, so a second request made during a
        // running sync stops here.
        if(!ADUtil.getCurrentADProgressList().isEmpty())
    	  {
    		  logger.log(Level.INFO,"AD Import already in progress :::::"+ADUtil.getCurrentADProgressList());
    		  request.setAttribute("ErrorMsg", bnd.getString("sdp.ad.anotherprocess.inprogress"));
    		  return mapping.findForward("AuthError");
    	  }
        ImportADUserForm adUserForm = (ImportADUserForm) form;
        adUserForm.getSubmit();
        String selectOUs = adUserForm.getSelectOUs();
        String importUser = adUserForm.getImportUser();
        String selectedDomain = adUserForm.getDomainName();
        String domainID = null;
        // Boolean.valueOf gives true only for "true" in any letter case, so a missing isRefresh
        // parameter means false.
        boolean isRefresh =Boolean.valueOf(request.getParameter("isRefresh"));
        // The "radio" value picks the import mode at StartImporting: "yes" syncs whole OUs, and
        // any other value imports only the selected users.
        String allOU = request.getParameter("radio");
        // Also accepts "operation" as a request attribute, so another action can forward here to
        // show the first page without a request parameter.
        if((selectedDomain==null)&&(selectOUs==null)&&(importUser==null)&&("view".equals(request.getParameter("operation"))||"view".equals(request.getAttribute("operation")))){		//first load of the page
        	// Under an MSP license nothing is loaded into the form or session, but the same
        	// GetActiveDirDetails forward is still returned.
        	if(!ServiceDeskUtil.getInstance().isMSPLicense()){
        		request.setAttribute("domainList", AssetUtil.getInstance().getAllDomainInfo());
                Properties adProp = ADAuthenticationUtil.getInstance().getADInfo();
                String domain = adProp.getProperty("Domain");

                // setFormData runs only for a configured domain. The field mapping is loaded even
                // when domain is null, and then both mapping lookups in setADFieldNames ask for
                // the null domain.
                if(domain != null) {
                    setFormData(adUserForm, domain, request);
                }
                // Getting the configured User fields from DB
                setADFieldNames(adUserForm, domain, request);

                // Getting config details from DB
                HashMap adConfigHM = ADUtil.getInstance().getADConfigDetails();
                // Keeps the AD config in the session so that a later DomainName request can reuse
                // it without reloading it.
                HttpSession session = request.getSession();
                session.setAttribute("adconfig", adConfigHM);
        	} 
                return mapping.findForward("GetActiveDirDetails");
                }
        System.out.println("user trying to view or import");		//for import and further
        
	// ImportNow and RefreshOU share this path; only ImportNow first saves the field mapping chosen
	// on the page.
	if (("ImportNow".equals(request.getParameter("operation")))|| ("RefreshOU".equals(request.getParameter("operation"))) ) {
		// These steps change stored data, so only POST is allowed; any other method gets a 400
		// status and the AuthError forward.
		if (!"post".equalsIgnoreCase(request.getMethod())) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return mapping.findForward("AuthError");
		}
		if("ImportNow".equals(request.getParameter("operation"))){
			updateADFieldNames(adUserForm, selectedDomain, request);
		}
		
                System.out.println("OU importing...");
                String serverName = adUserForm.getServerName();
                System.out.println("serverName : " + serverName);
                String domainName = adUserForm.getDomainName();
                System.out.println("domainName : " + domainName);
                // The domain details are saved before they are read again below, so the password
                // read from PasswordInfo is the one just stored, or the earlier one when changePwd
                // was not set.
                this.handleSave(adUserForm, request);

                String userName = adUserForm.getUserName();
                String userPassword = null;

                // Password and domain id are read from the rows that handleSave just wrote. If the
                // domain has no rows, both stay null.
                DataObject dObject = AssetUtil.getInstance().getDomainInfo(domainName);
        
                if (!dObject.isEmpty() && dObject.containsTable("PasswordInfo")) {
                    Row row = dObject.getFirstRow("PasswordInfo");
                    userPassword = (String) row.get("DOMAINPASSWORD");
                }

                if (!dObject.isEmpty() && dObject.containsTable("DomainInfo")) {
                    Row r = dObject.getFirstRow("DomainInfo");
                    domainID = String.valueOf((Long) r.get("DOMAINID"));
                }

                // Properties.setProperty rejects a null value, so a missing password must become
                // an empty string before it goes into serverProperty below.
                if(userPassword==null){
                	userPassword="";
                }
                String objectType = "user";
                // The importer for object type "user" is handed to the SelectOU page through the
                // request, together with the values that page shows.
                OUImporter ouImporter = new OUImporter(domainName, serverName, userName, userPassword, objectType,isRefresh);
                request.setAttribute("OUIMPORTER", ouImporter);
                request.setAttribute("domainName", domainName);
                request.setAttribute("isRefresh", isRefresh);
                request.setAttribute("objectType", objectType);
                // These properties carry the connection details and the domain id from this step
                // to StartImporting, which reads them from the session.
                Properties serverProperty = new Properties();
                serverProperty.setProperty("domainName", domainName);
                serverProperty.setProperty("serverName", serverName);
                serverProperty.setProperty("userName", userName);
                serverProperty.setProperty("userPassword", userPassword);
                serverProperty.setProperty("domainid", domainID);
                HttpSession session = request.getSession();
                session.setAttribute("SERVER_PROPERTY", serverProperty);
             
        return mapping.findForward("SelectOU");
    }
		// Depends on the SERVER_PROPERTY that ImportNow or RefreshOU stored. The value is removed
		// after it is read, so every StartImporting needs a new ImportNow or RefreshOU step before
		// it.
		if ("StartImporting".equals(request.getParameter("operation"))) {	//continue with the import wizard
			if (!"post".equalsIgnoreCase(request.getMethod())) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return mapping.findForward("AuthError");
			}
    	    // Reloads server name, login name and LDAPS flag from the database for the domain,
    	    // replacing the values posted with the form.
    	    setFormData(adUserForm, selectedDomain, request);
    	    String[] selectedOUs = adUserForm.getSelectedOUs();
            String userName1 = (String) request.getSession().getAttribute("loginName");
            StringBuffer delBuf = new StringBuffer();
            delBuf.append("User:" + userName1+" trying to import users from Active Directory" + "\n");
            // Records who started the import in the common system log before any sync work begins.
            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Active Directory", delBuf.toString(), "", 2, 4);
            logger.log(Level.INFO, "Trying to import users from Active Directory by "+userName1+":::: "+delBuf.toString());
            
    	    HttpSession session = request.getSession();
    	    Properties serverProperty = (Properties)session.getAttribute("SERVER_PROPERTY");
    	    domainID = serverProperty.getProperty("domainid");
    	    session.removeAttribute("SERVER_PROPERTY");		//remove the server details from session
    	    Boolean moveAssetsAlso = adUserForm.getMoveAssetsAlso();
    	    logger.log(Level.INFO,"moveAssetsAlso for AD "+moveAssetsAlso+":::: ");
            String loginName = adUserForm.getUserLogin();
        	HttpSession httpsession = request.getSession();
        	AuthUtil.getUserCredential();
    	    // "singleUser" tells later pages which mode ran: "false" here for the OU-wide import,
    	    // reset to "true" in the selected-user branch.
    	    session.setAttribute("singleUser", "false");
    	    if (allOU.equalsIgnoreCase("yes")) {
                String inputMethod = request.getParameter("inputMethod");
    		    // Marks the chosen OUs for the domain as user OUs before the sync starts.
    		    new OUHandler().markSelectedOUs(selectedOUs, selectedDomain, "user");
    		    try {
    		    	ADUtil.updateProgressToCurrentADImportList("ADUserSyncManual",true);
    		    ADUtil.getInstance().syncOUAndUpdateOUListToFWTables(selectedDomain);
                // Only "manual" runs the sync now; for any other input method this request only
                // marks the OUs and syncs the OU list, and the import itself is left to the
                // schedule.
                if ("manual".equals(inputMethod)) {
                    logger.log(Level.INFO, "Manual import selected");
                    Properties domainProp = ADSDomainHandler.getDomainCredentialValues(selectedDomain);
                    Long domainId = (Long) domainProp.get("DOMAIN_ID");
                    // When sync is configured for the domain, DOMAIN_ID is replaced by its string
                    // form and a full sync is requested; for example 5L becomes "5". Otherwise
                    // DOMAIN_ID is removed before synchronizeData is called.
                    if (ADSyncUtil.isSyncConfigured(domainId)) {
                        domainProp.put("DOMAIN_ID", domainProp.get("DOMAIN_ID").toString());
                        domainProp.put("PERFORM_FULL_SYNC", "true");
                    } else {
                        domainProp.remove("DOMAIN_ID");
                    }
                    ADSyncHandler.synchronizeData(domainProp, null, false, true);
                    ADUtil.getInstance().updateADImportTime();
                    ADUtil.getInstance().updateADImportUser();
                } else {
                    logger.log(Level.INFO, "schedule import selected");
                }
    		    }
    		    finally {
    		    	ADUtil.updateProgressToCurrentADImportList("ADUserSyncManual",false);
    		    }
               // Runs after the progress entry has been removed, and only for a manual import
               // whose config has SYNC_DELETED_USER set to "true". domainID is the string read
               // from SERVER_PROPERTY, parsed back to a long.
               if ("manual".equals(inputMethod)) {
                HashMap adconfighm = ADUtil.getInstance().getADConfigDetails();
                if ("true".equals(adconfighm.get("SYNC_DELETED_USER"))) {
                    ADUtil.getInstance().checkDeletedUsersInSDUser(Long.parseLong(domainID), selectedDomain, MDHSettings.getInstance().isMDHSetup(), adconfighm);
                }
               }
    	    } else {
    	    	// The selected-user import uses the login given in the form and the current
    	    	// session, then records the import time and user, as the manual OU import does.
    	    	session.setAttribute("singleUser", "true");
    		    ADImporter adImporter = new ADImporter();
   		        adImporter.importSelectedUsers(selectedDomain,domainID, loginName, httpsession, false);
                   ADUtil.getInstance().updateADImportTime();
                   ADUtil.getInstance().updateADImportUser();
    	    }
			// The domain id is kept in the session for the ImportDetails page.
			session.setAttribute("domainid", domainID);
			return mapping.findForward("ImportDetails");
		}
    	
    	// Shows the details for a chosen domain; a selectedDomain of "-1" skips this branch and
    	// ends at the null return.
    	if("DomainName".equals(request.getParameter("operation")) && !selectedDomain.equals("-1")) {
    		if (!"post".equalsIgnoreCase(request.getMethod())) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return mapping.findForward("AuthError");
			}
    		setFormData(adUserForm, selectedDomain, request);
            // Getting the configured User fields from DB
            setADFieldNames(adUserForm, selectedDomain, request);
            loadOrgDetails(adUserForm, request);

            HttpSession session = request.getSession();
            // The AD config is loaded only when the session has none yet, so a value cached at
            // first view is reused.
            if (session.getAttribute("adconfig") == null) {
                HashMap adConfigHM = ADUtil.getInstance().getADConfigDetails();
                session.setAttribute("adconfig", adConfigHM);
            }

    		return mapping.findForward("ShowActiveDirectoryDetails");
    	}
		// A null forward tells Struts not to forward anywhere, so no view is rendered for an
		// unmatched operation.
		return null;
    }
    
    /**
     * Puts the domain list in the request and marks the form's organization as the domain to
     * select.
     */
    protected void loadOrgDetails(ImportADUserForm adUserForm, HttpServletRequest request) throws Exception
	  {
	    request.setAttribute("domainList", AssetUtil.getInstance().getAllDomainInfo());
	    request.setAttribute("selectDomain",adUserForm.getOrganization());	
	  }

    /**
     * Clears server, login name and password first, so a domain with no stored rows shows empty
     * fields. The stored password is never copied back into the form. Any lookup failure is
     * printed and swallowed, which leaves the fields cleared.
     */
    private void setFormData(ImportADUserForm adUserForm, String selectedDomain, HttpServletRequest request) throws Exception {
        adUserForm.setDomainName(selectedDomain);
		adUserForm.setServerName("");
		adUserForm.setUserName("");
		adUserForm.setUserPassword("");
   	    try{
   	    	DataObject dObject = AssetUtil.getInstance().getDomainInfo(selectedDomain);
   	    	if(!dObject.isEmpty())
   	    	{
   	    		if(dObject.containsTable("SDActiveDirectoryInfo")){
   	    			Row row1 = dObject.getFirstRow("SDActiveDirectoryInfo");
   	    			adUserForm.setServerName((String)row1.get("SERVER_NAME"));
   	    		}
				if(dObject.containsTable("DomainLoginInfo")) {
					Row row2 = dObject.getFirstRow("DomainLoginInfo");
					adUserForm.setUserName((String)row2.get("DOMAINLOGINNAME"));	
				}
				// The LDAPS flag is set only when domain info exists; otherwise the form keeps its
				// earlier value.
				adUserForm.setIsLdaps(ADSDomainHandler.isLDAPSSLEnabled(selectedDomain));
				logger.log(Level.FINE, "Is_SSL_ENABLED_FOR_LDAP value from DB set to Bean  : "+ adUserForm.getIsLdaps().toString());
    	    	} 
   	    }catch(Exception e){
   	    	e.printStackTrace();
   	    }	
    }
    
    /*
     * update the edited domain information to the local active directory auth table 
     */
    protected void handleSave(ImportADUserForm adUserForm,HttpServletRequest request) throws Exception
	  {
	    // Writes the login name, password and server name from the form to the domain's stored
	    // rows, updating a row when its table is present and adding one when it is not. Errors are
	    // reported on the request rather than thrown, so execute still goes on to SelectOU after a
	    // failed save.
	    try{
		String domainName = adUserForm.getDomainName();
		String pwdChanged =  request.getParameter("changePwd");
		logger.log(Level.INFO, "Domain to be saved : {0}", domainName);
		
	            String tableName = "DomainInfo";
		    String tableName1 = "DomainLoginInfo";
		    String tableName2 = "PasswordInfo";
		    String tableName3 = "SDActiveDirectoryInfo";
		            
		    DataObject dObject = AssetUtil.getInstance().getDomainInfo(domainName);
		    // An unknown domain, or one whose DomainInfo row has no DOMAINID, leaves every table
		    // unchanged and reports no error.
		    if(!dObject.isEmpty())
		    {
			    // All edits below are made on the clone and reach the database only through the
			    // update call inside the transaction.
			    dObject = (DataObject)dObject.clone();
			    Row row = dObject.getFirstRow(tableName);
			    String domainPassword = null;
			    if(row.get("DOMAINID") != null) {
				Row row1 = null;
				Row row2 = null;
				Row row3 = null;


                            // The form password is used only when changePwd is present, non-empty
                            // and not "false". A non-empty value is RSA-decrypted after trimming;
                            // an empty one is stored as "" with no decryption. For example,
                            // changePwd "true" with a blank password stores an empty password.
                            if(pwdChanged != null && !pwdChanged.isEmpty() && !pwdChanged.equals("false")){
                            String password = adUserForm.getUserPassword().trim();
                            if(!password.equals("")) {
                                password = SecurityUtil.getInstance().decryptDataWithRSA(password);
                            }
				if(dObject.containsTable(tableName2)) {
					row2 = dObject.getFirstRow(tableName2);
                                        row2.set("DOMAINPASSWORD",password);
					dObject.updateRow(row2);
					}
					else {
								row2 = new Row("PasswordInfo");
                                if(password.equals("")) {
                                    row2.set("DOMAINPASSWORD","");
                                }
								else {
                                    row2.set("DOMAINPASSWORD",password);
                                }
					dObject.addRow(row2);
				}
				if(dObject.containsTable(tableName1)) {
					row1 = dObject.getFirstRow(tableName1);
					row1.set("DOMAINLOGINNAME",adUserForm.getUserName());
					dObject.updateRow(row1);
				}
				else {
					// A new login row is linked to the password row and to the domain through
					// their id columns.
					row1 = new Row(tableName1);
					row1.set("DOMAINLOGINNAME",adUserForm.getUserName());
					row1.set("PASSWORDID",row2.get("PASSWORDID"));
					row1.set("DOMAINID",row.get("DOMAINID"));
					dObject.addRow(row1);
				}

                                // domainPassword is the value later passed to the FW domain table,
                                // so it must match what was stored in PasswordInfo.
                                domainPassword = password;
                            }
                            else{
                                // Without a password change the stored password is kept. If no
                                // PasswordInfo row exists, an empty one is added so the login row
                                // still has a password row to link to.
                                if(dObject.containsTable(tableName2)) {
                                    row2 = dObject.getFirstRow(tableName2);
                                }
                                else {
                                    row2 = new Row("PasswordInfo");
                                    row2.set("DOMAINPASSWORD","");
                                    dObject.addRow(row2);
                                }
                                if(dObject.containsTable(tableName1)) {
                                    row1 = dObject.getFirstRow(tableName1);
                                    row1.set("DOMAINLOGINNAME",adUserForm.getUserName());
                                    dObject.updateRow(row1);
                                }
                                else {
                                    row1 = new Row(tableName1);
                                    row1.set("DOMAINLOGINNAME",adUserForm.getUserName());
                                    row1.set("PASSWORDID",row2.get("PASSWORDID"));
                                    row1.set("DOMAINID",row.get("DOMAINID"));
                                    dObject.addRow(row1);
                                }
                                // Reuses the stored password, or "" for a newly added row, for the
                                // FW table update.
                                domainPassword = (String)row2.get("DOMAINPASSWORD");
                            }

				// Saves the server name for the domain, adding the SDActiveDirectoryInfo row keyed
				// by DOMAIN_ID when it does not exist yet.
				if(dObject.containsTable(tableName3)) {
					row3 = dObject.getFirstRow(tableName3);
					row3.set("SERVER_NAME",adUserForm.getServerName());
					dObject.updateRow(row3);
				}
				else {
					row3 = new Row(tableName3);
					row3.set("SERVER_NAME",adUserForm.getServerName());
					row3.set("DOMAIN_ID",row.get("DOMAINID"));
					dObject.addRow(row3);
				}
			    // The row update and the AD-authentication save share one user transaction. The FW
			    // table and LDAPS updates run after the commit but in the same try, so their
			    // exceptions also reach the rollback call and are rethrown.
			    try {
				ResourcesUtil.getInstance().getUserTransaction().begin(); //begin the transaction  
				dObject = ResourcesUtil.getInstance().update(dObject); 
				ADAuthenticationUtil.getInstance().saveDomainForADAuthentication((Long)row.get("DOMAINID"));
				ResourcesUtil.getInstance().getUserTransaction().commit();
				ADUtil.getInstance().addOrUpdateDomainDetailsInFWTable(domainName, adUserForm.getUserName(), domainPassword, adUserForm.getServerName(), null);
				if ("ImportNow".equals(request.getParameter("operation"))) {
                                    // A missing isLdaps parameter counts as false. The setting is
                                    // written only when it differs from the stored one; for
                                    // example, stored true with no parameter calls updateLDAPSSL
                                    // with false.
                                    adUserForm.setIsLdaps(request.getParameter("isLdaps") == null ? false : Boolean.parseBoolean(request.getParameter("isLdaps")));
                                    Boolean isLDAPSEnabled = ADSDomainHandler.isLDAPSSLEnabled(domainName);
                                    logger.log(Level.INFO, "New IS_LDAPS_ENABLED:" + adUserForm.getIsLdaps());
                                    logger.log(Level.INFO, "Old IS_LDAPS_ENABLED:" + isLDAPSEnabled);
                                    if (!isLDAPSEnabled.equals(adUserForm.getIsLdaps())) {
                                        ADSDomainHandler.updateLDAPSSL(domainName, Boolean.parseBoolean(request.getParameter("isLdaps")), new boolean[]{false});
                                        logger.log(Level.INFO, "LDAPS Updated !");
                                    }
                                }
				
				
			    }
			    catch (Exception e) {
				AssetUtil.rollback();  
				e.printStackTrace();
				throw e;
			    }
	    }
	    }
	
		
    }
        catch(ServiceDeskException sde)
        {
            // Maps the password-encryption error code to the invalid-password message and falls
            // back to the generic failure message for any other code; handleException then puts
            // the message on the request.
            Hashtable ht = new Hashtable();
            ht.put("ER_PASSWORD_ENCRYPT_FAILED",ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.invalid.password"));
            ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.adconfig.fail"));
            ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
            logger.log(Level.SEVERE, "Exception while saving the mail server details.",sde);
        }
   	    catch(Exception e){
   	    	e.printStackTrace();
   			// Any other failure adds the generic failure message to the request, and execute
   			// continues without an exception.
   			ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.adconfig.fail"),false);
        }
    
    }

    /**
     * Replaces the domain's whole SDADFieldMap mapping with the fields chosen in the form, then
     * pushes the new attribute list to the domain's user sync objects. Failures are logged and
     * swallowed, so ImportNow continues to handleSave even when the mapping was not saved.
     */
    private void updateADFieldNames (ImportADUserForm adUserForm, String selectedDomain, HttpServletRequest request) {
        SDADMappingUtil mapUtil = SDADMappingUtil.getInstance();

        try {
           Properties uiProps = getSelectedProps(adUserForm, request);
           DataObject domainInfo = AssetUtil.getInstance().getDomainInfo(selectedDomain);
           Row row = domainInfo.getFirstRow("DomainInfo");
           Long domainId = (Long)row.get("DOMAINID");
           // With a null domain id no old rows are deleted, but the insert below still runs with
           // that null id.
           if(domainId != null) {
               Criteria cr1 = new Criteria(Column.getColumn("SDADFieldMap", "DOMAIN_ID"), domainId, 0);
               DBUtilities.getInstance().deleteRecord(cr1);
           }
           mapUtil.insertSDADMapping(domainId, uiProps);
            //Update the attributes in ADSADSyncObjects table
           updateAttributesInMETable((String)row.get("DOMAINNAME"),uiProps);

        logger.log(Level.INFO, "New mapping inserted to db");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Problem in updating the SD AD field mapping. "+selectedDomain);
            ex.printStackTrace();
        }

    }

    private void updateAttributesInMETable(String domainName, Properties selectedAttributes) throws Exception {

        // Finds the enabled sync objects of type "user" for the named domain by joining sync
        // objects to domain configuration on DOMAIN_ID. Each one then gets the attribute list
        // built from the selected mapping.
        SelectQuery sq=new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
        Join join=new Join("ADSADSyncObjects", "ADSDomainConfiguration",new String[] {"DOMAIN_ID"}, new String[] {"DOMAIN_ID"}, 1);
        sq.addJoin(join);
        sq.addSelectColumn(new Column("ADSADSyncObjects","OBJECT_ID"));
        sq.addSelectColumn(new Column("ADSDomainConfiguration","DOMAIN_ID"));
        Criteria crit=new Criteria(new Column("ADSDomainConfiguration","DOMAIN_NAME"),domainName,0);
        crit=crit.and(new Criteria(new Column("ADSADSyncObjects","IS_ENABLED"),true,0));
        crit=crit.and(new Criteria(new Column("ADSADSyncObjects","OBJECT_TYPE"),"user",0));
        sq.setCriteria(crit);
        DataObject dObject=DataAccessUtil.getInstance().get(sq);
        if(!dObject.isEmpty())
        {
        Iterator iterator=dObject.getRows("ADSADSyncObjects");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            Long objectId=(Long)row.get("OBJECT_ID");
            // The list depends only on the domain name and the selected attributes, so every
            // object in the loop gets the same attribute list.
            List<String> attributes =  ADUtil.getInstance().getAttributeListForDomain(domainName, selectedAttributes);
            ADSyncUtil.updateObjectAttributes(objectId, attributes);
        }
        }
    }

    /**
     * Builds the mapping to save from the form. A standard field is included only when its
     * checkbox is "true" and its AD field name is non-empty, and the office and job fields are
     * saved under the keys "site" and "jobTitle". For example, phone "true" with field
     * "telephoneNumber" gives phone=telephoneNumber, while phone "false" leaves the key out, so
     * that mapping is gone after the delete in updateADFieldNames.
     */
    private Properties getSelectedProps(ImportADUserForm adUserForm, HttpServletRequest request) {
        SDADMappingUtil mapUtil = SDADMappingUtil.getInstance();
        Properties changedProps = new Properties();   //properties to change the db
        
        String adFieldName = null;
                
        if ("true".equals(adUserForm.getPhone())) {
            adFieldName = adUserForm.getPhoneField();
            if(!mapUtil.isNullOrEmpty(adFieldName)) {
                changedProps.setProperty("phone", adFieldName);
            }
        }
        if ("true".equals(adUserForm.getMobile())) {
            adFieldName = adUserForm.getMobileField();
            if(!mapUtil.isNullOrEmpty(adFieldName)) {
                changedProps.setProperty("mobile", adFieldName);
            }
        }
        if ("true".equals(adUserForm.getDepartment())) {
            adFieldName = adUserForm.getDepartmentField();
            if(!mapUtil.isNullOrEmpty(adFieldName)) {
                changedProps.setProperty("department", adFieldName);
            }
        }
        if ("true".equals(adUserForm.getOffice())) {
            adFieldName = adUserForm.getOfficeField();
            if(!mapUtil.isNullOrEmpty(adFieldName)) {
                changedProps.setProperty("site", adFieldName);
            }
        }
        if ("true".equals(adUserForm.getJob())) {
            adFieldName = adUserForm.getJobField();
            if(!mapUtil.isNullOrEmpty(adFieldName)) {
                changedProps.setProperty("jobTitle", adFieldName);
            }
        }

        if ("true".equals(adUserForm.getEmail())) {
            adFieldName = adUserForm.getEmailField();
            if(!mapUtil.isNullOrEmpty(adFieldName)) {
                changedProps.setProperty("email", adFieldName);
            }
        }

        if ("true".equals(adUserForm.getReportingTo())) {
            adFieldName = adUserForm.getReportingToFieldValue();
            if(!mapUtil.isNullOrEmpty(adFieldName)) {
                changedProps.setProperty("reportingTo", adFieldName);
            }
        }

        if ("true".equals(adUserForm.getEmployeeid())) {
            adFieldName = adUserForm.getEmployeeidField();
            if(!mapUtil.isNullOrEmpty(adFieldName)) {
                changedProps.setProperty("employeeid", adFieldName);
            }
        }
        
        if(true==(adUserForm.getMoveAssetsAlso()) && !mapUtil.isNullOrEmpty(adFieldName)) {
        	changedProps.setProperty("MoveAssociatedAssetsTo", "MoveAssociatedAssstsTo");
        }
        //Selected additional attributes
        Map requestParamsMap = request.getParameterMap();
        // Additional-field mappings from the request are added last, so putAll overwrites any
        // standard key of the same name set above.
        changedProps.putAll(SDADMappingUtil.getInstance().getSelectedFieldMappings(requestParamsMap));
        return changedProps;
    }
    
    /**
     * Fills the form from the saved mapping. A field with a saved AD name gets checkbox "true" and
     * that name; otherwise the default AD name is shown with checkbox "false". The keys match
     * those in getSelectedProps, so saving and reloading the page restores the same choices.
     * Errors are printed and leave the rest of the form as it was.
     */
    private void setADFieldNames(ImportADUserForm adUserForm, String selectedDomain, HttpServletRequest request) {
        try {
        SDADMappingUtil mapUtil = SDADMappingUtil.getInstance();
        Properties mapProps = mapUtil.getSDADMapping(selectedDomain);
        Properties defaultProps = mapUtil.getSDADMapping(null);     //taking default properties if there is no saved mapping
        logger.log(Level.INFO, "The data to be set in the form for domain : "+selectedDomain+" "+mapProps+" "+defaultProps);
        String value = mapUtil.getADFieldName("phone", mapProps);
        if(!mapUtil.isNullOrEmpty(value)) {
            adUserForm.setPhone("true");
            adUserForm.setPhoneField(value);
        }
        else {
            value = mapUtil.getADFieldName("phone", defaultProps);
            adUserForm.setPhoneField(value);
            adUserForm.setPhone("false");
        }
        value = mapUtil.getADFieldName("mobile", mapProps);
        if(!mapUtil.isNullOrEmpty(value)) {
            adUserForm.setMobile("true");
            adUserForm.setMobileField(value);
        }
        else {
            value = mapUtil.getADFieldName("mobile", defaultProps);
            adUserForm.setMobileField(value);
            adUserForm.setMobile("false");
        }
        value = mapUtil.getADFieldName("department", mapProps);
        if(!mapUtil.isNullOrEmpty(value)) {
            adUserForm.setDepartment("true");
            adUserForm.setDepartmentField(value);
        }
        else {
            value = mapUtil.getADFieldName("department", defaultProps);
            adUserForm.setDepartmentField(value);
            adUserForm.setDepartment("false");
        }
        value = mapUtil.getADFieldName("site", mapProps);
        if(!mapUtil.isNullOrEmpty(value)) {
            adUserForm.setOffice("true");
            adUserForm.setOfficeField(value);
        }
        else {
            value = mapUtil.getADFieldName("site", defaultProps);
            adUserForm.setOffice("false");
            adUserForm.setOfficeField(value);
        }
        value = mapUtil.getADFieldName("jobTitle", mapProps);
        if(!mapUtil.isNullOrEmpty(value)) {
            adUserForm.setJob("true");
            adUserForm.setJobField(value);
        }
        else {
            value = mapUtil.getADFieldName("jobTitle", defaultProps);
            adUserForm.setJob("false");
            adUserForm.setJobField(value);
        }
        value = mapUtil.getADFieldName("email", mapProps);
        if(!mapUtil.isNullOrEmpty(value)) {
            adUserForm.setEmail("true");
            adUserForm.setEmailField(value);
        }
        else {
            value = mapUtil.getADFieldName("email", defaultProps);
            adUserForm.setEmail("false");
            adUserForm.setEmailField(value);
        }

        value = mapUtil.getADFieldName("reportingTo", mapProps);
        if(!mapUtil.isNullOrEmpty(value)) {
            adUserForm.setReportingTo("true");
            adUserForm.setReportingToFieldValue(value);
        }
        else {
            value = mapUtil.getADFieldName("reportingTo", defaultProps);
            adUserForm.setReportingTo("false");
            adUserForm.setReportingToFieldValue(value);
        }

        value = mapUtil.getADFieldName("employeeid", mapProps);
        if(!mapUtil.isNullOrEmpty(value)) {
            adUserForm.setEmployeeid("true");
            adUserForm.setEmployeeidField(value);
        }
        else {
            value = mapUtil.getADFieldName("employeeid", defaultProps);
            adUserForm.setEmployeeid("false");
            adUserForm.setEmployeeidField(value);
        }
        // moveAssetsAlso is turned on only when the saved mapping has a non-empty value for the
        // marker key that getSelectedProps writes.
        value = mapUtil.getADFieldName("MoveAssociatedAssetsTo", mapProps);
        if(!mapUtil.isNullOrEmpty(value)) {
            adUserForm.setMoveAssetsAlso(true);
        } else {
        	adUserForm.setMoveAssetsAlso(false);	//default is false, which is No
        }
        
        // Lists of configured additional AD attributes and user additional fields for the domain
        // are built from the same saved mapping and placed in the request for the page.
        request.setAttribute("attributeDetailsList", SDADMappingUtil.getInstance().getConfiguredAdditionalFields(mapProps, selectedDomain));
        request.setAttribute("additionalFieldsDetailsList", SDADMappingUtil.getInstance().getConfiguredUserAdditionalFields(mapProps, selectedDomain));
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
}
