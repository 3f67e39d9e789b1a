/*
 * Handles the LDAP settings page for organization administrators, dispatching on the module
 * request parameter. Modules cover enabling or disabling LDAP authentication, opening a domain for
 * editing, deleting one, or importing its users. The enableLdap, disableLdap, deleteLDAP,
 * importLDAP and saveLDAP modules require a POST and otherwise forward to enableldap with the
 * auth-error message. When no module branch returns, the form's submit and submitImport values
 * choose between saving the LDAP configuration and saving then importing, with exceptions from
 * that path mapped to specific failure messages. Outcomes are reported through request attributes
 * and ServiceDeskUtil messages, and every forward except editLDAP's goes to enableldap.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.form.ImportLdapUserForm;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.LDAPUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.Hashtable;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * authUtil is created per action instance and used only to disable LDAP authentication.
 */
public class ImportLdapUserAction extends Action{
	private static Logger logger = Logger.getLogger(ImportLdapUserAction.class.getName());
	private ADAuthenticationUtil authUtil = new ADAuthenticationUtil();
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception{
		// Non-organization-admins are redirected to the auth error page, and returning null tells
		// Struts the response is already handled.
		if(!MDHSettings.getInstance().isOrganizationAdmin()){
			response.sendRedirect("/jsp/AuthError.jsp");
			return null;
		}
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		ImportLdapUserForm ldapUserForm = (ImportLdapUserForm)form;
		LDAPUtil ldaputil = LDAPUtil.getInstance();
		String submit = ldapUserForm.getSubmit();
		String submitImport = ldapUserForm.getSubmitImport();		
		String module = request.getParameter("module");
		// Schedule details and the LDAP-enabled flag are set before dispatch so every forwarded
		// page can show them. A failure while reading the flag only leaves the attribute unset.
		JSONObject json = ADUtil.getInstance().getLDAPScheduleDetails();
		request.setAttribute("scheduleDetails",json);
		boolean isLDAPAuthentication = false;
		try{
		isLDAPAuthentication = ldaputil.isLDAPAuthenticationEnabled();
		if(isLDAPAuthentication){
			request.setAttribute("isLDAPAuthentication","true");
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		
				
		if(module != null && module.equals("enableLdap")){
			if(!"post".equalsIgnoreCase(request.getMethod())){
				request.setAttribute("failure", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.header.autherror"));
				return mapping.findForward("enableldap");
			}
			// Enabling needs at least one LDAPAdapter row marked ISIMPORTED. With none, a
			// domain-controller failure message is added and module becomes enableldapfailure.
			Boolean isImported = new Boolean("true");
			Criteria c = new Criteria(Column.getColumn("LDAPAdapter","ISIMPORTED"), isImported,0);	
			DataObject dObject = DataAccessUtil.getInstance().get("LDAPAdapter", c);			
			if(dObject.isEmpty()){
				 ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.enable.failure.incorrectdomaincontroller"), false);
				 request.setAttribute("module", "enableldapfailure");
			}else{
				ldaputil.enableLDAPAuthentication();
				 // Disable SSO mode , since LDAP is enabled
				    if(ADUtil.getInstance().getSSOStatus()){                                	          
                    ADUtil.getInstance().updateSSO("disable",request.getSession());
                    }
				request.setAttribute("module", "enableldap");
		    }
			return mapping.findForward("enableldap");
		}
		if(module != null && module.equals("disableLdap")){
			if(!"post".equalsIgnoreCase(request.getMethod())){
				request.setAttribute("failure", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.header.autherror"));
				return mapping.findForward("enableldap");
			}
			authUtil.disableLDAPAuthentication();
			request.setAttribute("module", "disableldap");
			return mapping.findForward("enableldap");
		}
		// editLDAP only reads, so it accepts any method. It loads the domain row by the LDAP_ID
		// parameter, whereas importLDAP and the save path use ldapId.
		if(module != null && module.equals("editLDAP")){
			String ldapId = request.getParameter("LDAP_ID");
			Row row = ldaputil.editLdap(ldapId);
			request.setAttribute("editRow", row);
			return mapping.findForward("editldap");
		}
		if(module != null && module.equals("deleteLDAP")){
			if(!"post".equalsIgnoreCase(request.getMethod())){
				request.setAttribute("failure", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.header.autherror"));
				return mapping.findForward("enableldap");
			}
			ldaputil.deleteLdap(ldapUserForm);
			request.setAttribute("module", "deleteldap");
			return mapping.findForward("enableldap");
		}
		if(module != null && module.equals("importLDAP")){
			if(!"post".equalsIgnoreCase(request.getMethod())){
				request.setAttribute("failure", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.header.autherror"));
				return mapping.findForward("enableldap");
			}
			// A running import blocks a new one with the importalready message, checked before the
			// domain row is even loaded.
			if(!ldaputil.isLdapImportInProgress()){
				try{
					String ldapId = request.getParameter("ldapId");
					// The domain row from editLdap is handed with the form to setLDAPFormValues
					// before the LDAP context is obtained and users are imported from it.
					Row row = ldaputil.editLdap(ldapId);										
					ldaputil.setLDAPFormValues(ldapId,ldapUserForm,row);
					LdapContext context = ldaputil.getLdapEnumeration(ldapId,ldapUserForm);				
					TreeMap status = ldaputil.importUsers(context,ldapUserForm);
					request.setAttribute("status", status);
					request.setAttribute("importsuccess",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savesuccess"));
					ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savesuccess"));
					return mapping.findForward("enableldap");
				}
				catch(Exception e){
					request.setAttribute("failure", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.importfailure"));
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.importfailure"), true);
				}
			}else {
				request.setAttribute("failure", ResourcesUtil.getInstance().getResourceBundle(request).getString("ldap.importalready.failure"));
			}
			return mapping.findForward("enableldap");
		}
		// A saveLDAP module sent without POST is refused. Other unmatched modules, including none,
		// fall through to the submit handling with no method check.
		if(module != null && "saveLDAP".equals(module) && !"post".equalsIgnoreCase(request.getMethod())){
        	request.setAttribute("failure", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.header.autherror"));
            return mapping.findForward("enableldap");
        }
		try{
			String ldapId = request.getParameter("ldapId");
			// A blank or whitespace ldapId leaves the form's own id untouched.
			if(ldapId != null && !ldapId.trim().equals(""))
				ldapUserForm.setLdapId(ldapId);
			// submit is checked before submitImport, so when both are set only a save happens.
			if(submit != null){
				ldaputil.saveLdap(ldapUserForm,request.getParameter("changePwd"));
				request.setAttribute("savesuccess",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savesuccess"));
				ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savesuccess"));
				return mapping.findForward("enableldap");
			}else if(submitImport != null){
				// The save runs before the in-progress check, so during a running import the
				// configuration is still saved and only the new import is refused.
				LdapContext context = ldaputil.saveLdap(ldapUserForm,request.getParameter("changePwd"));
				if(ldaputil.isLdapImportInProgress()){
					request.setAttribute("failure", ResourcesUtil.getInstance().getResourceBundle(request).getString("ldap.importalready.savefailure"));
				} else {
					TreeMap status = ldaputil.importUsers(context,ldapUserForm);
					request.setAttribute("status", status);
					request.setAttribute("importsuccess",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savesuccess"));
					ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savesuccess"));
				}
				return mapping.findForward("enableldap");
			}
		}
		catch(NamingException e)
		{
			logger.log(Level.INFO, "inside naming exception::errMsg::"+e.getMessage());
			logger.log(Level.INFO, "inside naming exception::errCause::"+e.getCause());
			// Naming failures are mapped to messages by their text. A message containing "52e" or
			// "Invalid Credentials" gives the wrong-credential message. Otherwise the cause's text
			// is checked for UnknownHostException, NoSuchAlgorithmException and
			// SSLHandshakeException in that order, with a later match overriding an earlier one
			// and the generic save failure as the fallback.
			String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savefailure");
			if(e.getMessage().contains("52e") || e.getMessage().contains("Invalid Credentials"))
			{
				errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savefailure.wrongcredential");
			}
			else if(e.getCause()!=null)
			{
				//UnknownHostException
				if(e.getCause().toString().contains("UnknownHostException"))
				{
					errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savefailure.unavailablehost");
				}
				if(e.getCause().toString().contains("NoSuchAlgorithmException"))
				{
					errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savefailure.certnotavailable");
				}
				if(e.getCause().toString().contains("SSLHandshakeException"))
				{
					errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savefailure.certnotimported");
				}
		
			}	
			request.setAttribute("failure",errMsg);
			ServiceDeskUtil.addFailureMessage(request, errMsg, true);
		}catch(DataAccessException e){
			// A DataAccessException sets the duplicate-domain text on the page attribute, while
			// the message list gets the generic save failure.
			request.setAttribute("alreadyexists",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.save.failure.duplicate"));
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savefailure"), true);
		}catch(ServiceDeskException se){			
			request.setAttribute("failure",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savefailure"));
			logger.log(Level.SEVERE,"Exception occured .", se);
			// The error code from the ServiceDeskException is passed to AssetUtil.handleException
			// together with this table of messages, which includes a Default_Message entry.
			Hashtable ht = new Hashtable();
			ht.put("ER_NO_DATA_EXISTS", "The Domain currently does not exist in the system.  Probably it could have been deleted.");
			ht.put("ER_PASSWORD_ENCRYPT_FAILED", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.invalid.password"));
			ht.put("Default_Message", "Exception while updating the Domain.");
			AssetUtil.handleException(se.getErrorCode(), request, ht);
		}catch(Exception e){
			request.setAttribute("failure",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savefailure"));
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savefailure"), true);
			e.printStackTrace();
		}	
	
		// Reached after any caught save-path failure, or when neither submit value was present, in
		// which case the page is simply shown.
		return mapping.findForward("enableldap");
	}
}
