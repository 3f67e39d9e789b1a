/*
 * Shows and saves the central-server connection settings when the installation runs in remote mode
 * (AssetUtil.isRemote). On a submit that carries a fetch value, execute calls
 * addCentralServerDetails, which turns the non-empty form fields into ServerConfiguration
 * name/value rows and sends the proxy fields to ProxySettingsUtil. Then, on every request,
 * setServerDetails reads the stored server properties back into the form, so the page always shows
 * what is stored. The bnd field is set at the start of execute and read by
 * addCentralServerDetails, so it must be set before a save runs. Save failures become request
 * messages; failures while reading set the operation_failed attribute.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.CentralServerDetailsForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;

import java.util.HashMap;
import java.util.Hashtable;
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

public class CentralServerDetailsAction extends Action{

	 private Logger logger = Logger.getLogger(CentralServerDetailsAction.class.getName());
	  private static final int BUFLEN = 1024 ;
	  /**
	   * Request-locale resource bundle, assigned at the start of execute; addCentralServerDetails
	   * uses it to spot the localized no-site label inside a submitted site name.
	   */
	  SDResourceBundle bnd = null;
	/**
	 * Forwards to AuthError when not remote. Otherwise it saves first if a fetch value came in,
	 * then always reloads the stored settings into the form, and forwards to
	 * centralServerSettingsPage whether or not either step failed.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
     throws Exception
     {
	 CentralServerDetailsForm eiForm=(CentralServerDetailsForm)form;
	 // Header tab label for the settings page, taken from the request's resource bundle.
	 request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
	 bnd = new SDResourceBundle(request);
	 String fetch=eiForm.getSubmit();
	 fetch = eiForm.getFetch();
	 
	 if(!AssetUtil.isRemote)
         {
	     return mapping.findForward("AuthError");
         }
    try{
                // Any non-null fetch value triggers a save, whatever its text; a null fetch only
                // displays the stored settings.
                if(fetch != null) {
                	// Set when a failure message has been queued, so the success message below is
                	// not added on top of it.
                	boolean messageAdded = false;
                	 try{
                		 addCentralServerDetails(eiForm);
                	 
                		 request.setAttribute("formSaved", "true");
                		 // Only a fetch of "true" (any case) turns formSaved back to false and
                		 // sets fetchSite. For example, fetch="TRUE" gives formSaved=false and
                		 // fetchSite=true, while fetch="yes" leaves formSaved=true.
                		 if("true".equalsIgnoreCase(fetch) && true) {
                			 request.setAttribute("formSaved", "false");
                			 request.setAttribute("fetchSite", "true");
                		 }
                	 }
                	 catch (com.adventnet.servicedesk.ServiceDeskException sde) {
                		 logger.log(Level.SEVERE, "Exception : ", sde);
                		 // Maps error codes to display text: an encryption failure shows the
                		 // invalid-password text, and Default_Message is handed over along with
                		 // it. AssetUtil.handleException then uses the exception's error code with
                		 // this table.
                		 Hashtable ht = new Hashtable();
                		 ht.put("ER_PASSWORD_ENCRYPT_FAILED",ResourcesUtil.getInstance().getResourceBundle(request).getString(
                 		"ae.admin.invalid.password"));
                		 ht.put("Default_Message", "Error while update the central server settings.");

                		 AssetUtil.handleException(sde.getErrorCode(),request, ht);
                		 messageAdded=true;
                	 }
                	 catch(Exception ae){
                		 ae.printStackTrace();
                		 String message="Problem while adding central server details "+ae.getMessage();
                		 ServiceDeskUtil.addFailureMessage(request,message,true);
                		 messageAdded = true;
                	 }
                	 if(!messageAdded){
                		 String message = "Central server details added successfully.";
                		 ServiceDeskUtil.addSuccessMessage(request,message);
                	 }
                 
                 }
 				System.out.println("before setting server details");
                // Runs after any save, so the form is refilled from storage rather than from what
                // was just submitted.
                setServerDetails(eiForm,request);
 				System.out.println("after setting server details");
        
        return mapping.findForward("centralServerSettingsPage");        
    }catch(Exception e){
        e.printStackTrace();
                request.setAttribute("operation_failed","Problem while fetching central server details : "+e.getMessage());
                return mapping.findForward("centralServerSettingsPage");
    } 
     }
	
      
         /**
          * Copies the stored server properties into the form. A missing or empty property leaves
          * the matching form field as it was, except the site name, which falls back to a label.
          */
         private void setServerDetails(CentralServerDetailsForm csdForm,HttpServletRequest request) throws Exception{
             
             Properties p = ExportImportUtil.getInstance().getServerProps(false);
             String serverName = (String) p.get("ServerName");

             if(serverName != null && !serverName.equals("")){
           		csdForm.setServerName(serverName);
             }
             
             String serverPort = (String) p.get("ServerPort");

             if(serverPort != null && !serverPort.equals("")){
           		csdForm.setServerPort(serverPort);
             }
        
             // Any non-empty protocol other than exactly "http" is shown as "https". For example,
             // a stored "HTTP" or "ftp" both display as https.
             String serverProtocol = (String) p.get("ServerProtocol");
             if(serverProtocol != null && !serverProtocol.equals("")){
                 if(serverProtocol.equals("http")){
           			csdForm.setServerProtocol("http");
             }
             else{
           			csdForm.setServerProtocol("https");
             }
             }
             
             String apiKey = (String) p.get("apiKey");
             
             if(apiKey != null && !apiKey.equals("")){
            	 csdForm.setApiKey(apiKey);
             }
             
             String siteName = (String) p.get("SiteName");
             
             // With no stored site, the localized no-site label is used for both the request
             // attribute and the form. Because addCentralServerDetails skips names containing that
             // label, this placeholder is not written back on the next save.
             if(siteName == null || siteName.equals("")){
            	 siteName = ResourcesUtil.getInstance().getResourceBundle(request).getString("common.site.nosite");
             }

                request.setAttribute("siteName",siteName);
          	    csdForm.setSiteName(siteName);
             
              
              
             String isProxyEnabled = (String)p.get("IsProxyEnabled");
                // Any non-empty IsProxyEnabled value, even "false", marks the proxy as enabled.
                // The host, port, user and password then come from ProxySettingsUtil, not from the
                // server properties.
                if(isProxyEnabled != null && !isProxyEnabled.equals("")){
                csdForm.setIsProxyEnabled("true");
            
                ProxySettingsForm proxyForm = ProxySettingsUtil.getInstance().getProxyDetails();

            
                String proxyServerName = proxyForm.getProxyHost();
                if(proxyServerName != null && !proxyServerName.equals("")){
                    csdForm.setProxyServerName(proxyServerName);
                }
        
                String proxyServerPort = proxyForm.getProxyPort();
                if(proxyServerPort != null && !proxyServerPort.equals("")){
                    csdForm.setProxyServerPort(proxyServerPort);
                }
                
                String proxyUserName = proxyForm.getProxyUserName();
                if(proxyUserName != null && !proxyUserName.equals("")){
                    csdForm.setProxyUserName(proxyUserName);   
                }

                String proxyPassword = proxyForm.getProxyPassword();
                if(proxyPassword != null && !proxyPassword.equals("")){
                    csdForm.setProxyPassword(proxyPassword);   
                }
             
                // Tells the page to show the proxy section as enabled.
                request.setAttribute("isProxyEnabled","true");
            }
             
         }
            
         
            
         /**
          * Collects one ServerConfiguration row per non-empty field into a single DataObject, with
          * the parameter name in SERVERPARAMETER and the text in VALUE. Proxy fields are saved
          * separately through ProxySettingsUtil. The stored rows are replaced only if toAdd was
          * set by at least one field.
          */
         private void addCentralServerDetails(CentralServerDetailsForm csdForm) throws Exception {
         
               boolean toAdd = false;
        DataObject serverConfigDO = ResourcesUtil.getInstance().constructDataObject();
        
               String serverName = csdForm.getServerName();
               
               if(serverName != null && !serverName.equals("")){
                    Row serverConfigurationRow = new Row("ServerConfiguration");
                    serverConfigurationRow.set("SERVERPARAMETER","ServerName");
                    serverConfigurationRow.set("VALUE",serverName);
                    serverConfigDO.addRow(serverConfigurationRow);
                    toAdd = true;
               }
                
               String serverPort = csdForm.getServerPort();

               if(serverPort != null && !serverPort.equals("")){
                    Row serverConfigurationRow = new Row("ServerConfiguration");
                    serverConfigurationRow.set("SERVERPARAMETER","ServerPort");
                    serverConfigurationRow.set("VALUE",serverPort);
                    serverConfigDO.addRow(serverConfigurationRow);
                    toAdd = true;
               }
                
               String serverProtocol = csdForm.getServerProtocol();

               if(serverProtocol != null && !serverProtocol.equals("")){
                   Row serverConfigurationRow = new Row("ServerConfiguration");
                   serverConfigurationRow.set("SERVERPARAMETER","ServerProtocol");
                   serverConfigurationRow.set("VALUE",serverProtocol);
                   serverConfigDO.addRow(serverConfigurationRow);
                   toAdd = true;
               }
               
               String apiKey = csdForm.getApiKey();
               if(apiKey!=null && !apiKey.equals("")) {
            	   Row serverConfigurationRow = new Row("ServerConfiguration");
                   serverConfigurationRow.set("SERVERPARAMETER","apiKey");
                   // Only the API key is trimmed; the other values are stored as entered.
                   serverConfigurationRow.set("VALUE",apiKey.trim());
                   serverConfigDO.addRow(serverConfigurationRow);
                   toAdd = true;
               }
    
               String siteName = csdForm.getSiteName();   
               
                // A site selection of "0" drops the site name, so no SiteName row is written.
                if(csdForm.getSite() != null && csdForm.getSite().equals("0")){
                	siteName = null;
                }

               // Relies on bnd having been set by execute. A name containing the no-site label is
               // treated as "no site" and not stored.
               if(siteName != null && (siteName.indexOf(bnd.getString("common.site.nosite")) ==-1)){
                    Row serverConfigurationRow = new Row("ServerConfiguration");
                    serverConfigurationRow.set("SERVERPARAMETER","SiteName");
                    serverConfigurationRow.set("VALUE",siteName);

                    serverConfigDO.addRow(serverConfigurationRow);

                    toAdd = true;
               }
               
               String isProxyEnabled = csdForm.getIsProxyEnabled();
        
               // Any non-null flag, even an empty string, writes IsProxyEnabled=true. This row
               // alone does not set toAdd, so it is persisted only if some other field also set
               // toAdd.
               if(isProxyEnabled != null){
            
                   String proxyServerName = csdForm.getProxyServerName();

                   Row serverConfigurationRow1 = new Row("ServerConfiguration");
                   serverConfigurationRow1.set("SERVERPARAMETER","IsProxyEnabled");
                   serverConfigurationRow1.set("VALUE","true");
                   serverConfigDO.addRow(serverConfigurationRow1);

                   // Holds only the non-empty proxy fields, under the parameter names that
                   // ProxySettingsUtil reads through SDRequestWrapper. Nothing is sent when all
                   // four are empty.
                   Map proxyDetails= new HashMap();
                   if(proxyServerName != null && !proxyServerName.equals("")){
                        proxyDetails.put("proxyHost",proxyServerName);

                        toAdd = true;
                   }

                   String proxyServerPort = csdForm.getProxyServerPort();
                   if(proxyServerPort != null && !proxyServerPort.equals("")){
                        proxyDetails.put("proxyPort",proxyServerPort);

                        toAdd = true;
                   }	

                   String  proxyUserName = csdForm.getProxyUserName();                
                   if(proxyUserName != null && !proxyUserName.equals("")){                        
                        proxyDetails.put("proxyUserName",proxyUserName);
                        toAdd = true;
                   }

                   String proxyPassword = csdForm.getProxyPassword();
                   if(proxyPassword != null && !proxyPassword.equals("")){
                    
                        proxyDetails.put("proxyPassword",proxyPassword);
                        toAdd = true;
                   }
                   if(proxyDetails.size() >0){
                    ProxySettingsUtil.getInstance().addUpdateProxyDetails(new SDRequestWrapper(proxyDetails));
                   }
               }
            
               // The delete runs before the add, so parameters left empty in this submission lose
               // their stored value. For example, saving only ServerName removes a previously
               // stored ServerPort.
               if(toAdd){
                    // replace every existing server configuration row (SERVERCONFIGID >= 1)
                    Criteria serverConfigCriteria = new Criteria(new Column("ServerConfiguration","SERVERCONFIGID"),new Long(1),4);
                    ResourcesUtil.getInstance().delete(serverConfigCriteria);
                    ResourcesUtil.getInstance().add(serverConfigDO);
               } 
         }
		
	
  
}
