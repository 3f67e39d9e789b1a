/*
 * Pushes technician changes from the help desk to an integrated endpoint-management server and
 * records the granted role locally. The add, update and delete entry points each check an
 * integration or compatibility flag first, then hand off to the parent class's property helpers.
 * For updates, getParamsValues builds the request URL and also writes the role and customer names
 * into the shared Properties object, which is then passed to the parent's response handler. The
 * request-scoped getResponseData here reads the XML reply into a status message and, only when
 * that message is blank, inserts an AaaAuthorizedRole row using the userID, loginID and role held
 * in the same Properties.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.DCException;
import com.calvodex.servicedesk.utils.DCUtil;

import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MSPDCTechnicianUtil extends DCTechnicianUtil{

    
    private static Logger logger = Logger.getLogger(MSPDCTechnicianUtil.class.getName());
   
    /**
     * Returns an empty string at once when the "UEM Products" integration is off; otherwise it has
     * the parent convert the user DataObject and form into properties. Exceptions are logged at
     * WARNING and swallowed, so callers get the local message rather than an exception.
     */
    public String addUserDetails(HttpServletRequest req, DataObject userDO, TechnicianDefForm f, String module) {
        String errorMessage = "";
        try {
            if(!IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products")){
                return errorMessage; // No Need to proceed 
            }
            logger.log(Level.INFO, "addUserDetails DC Server incompatable found **** ");
            super.convertUserDetailsToProps(userDO, f); // No I18N
            // A null message or the literal "sucess" (the spelling the code compares against) is
            // reduced to an empty string.
            if (errorMessage == null || errorMessage.equalsIgnoreCase("sucess")) // No I18N
            {
                errorMessage = "";
            }

        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception ", e);
        }

        return errorMessage;
    }

    /**
     * Gated by the parent's isIntegrationCompatable check instead of the named-integration check
     * used in addUserDetails; the parent builds the update properties from the old domain name,
     * user DataObject and form.
     */
    public String updateUserDetails(HttpServletRequest req, String oldDomainName, DataObject userDO, TechnicianDefForm f, String module) {
        String statusMessage = "";
        try {
            if (!isIntegrationCompatable()) {
                return statusMessage; // No Need to proceed 
            }
             super.getUpdateUserProps(oldDomainName, userDO, f, module);
            // Any value other than "sucess", including null, becomes an empty string before it is
            // returned.
            if (statusMessage == null || !statusMessage.equalsIgnoreCase("sucess") )// No I18N
            {
                statusMessage = ""; // No I18N
            }

        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception ", e);
        }

        return statusMessage;
    }
    
    /**
     * getParamsValues must run before the request is sent, because it puts "role" and, on newer
     * builds, "customerNames" into props before props reaches the parent's getResponseData. A
     * failed compatibility check or any exception leaves the result as an empty string.
     */
    @Override
    public String updateSDPUserToDC(DataObject dObj, EntityBeanObject inputJSON,EntityBeanObject oldBean, String module,Properties props) {
        String statusMessage = "";
        try {
            if (!isIntegrationCompatable()) {
                return statusMessage; // No Need to proceed 
            }
            String servletUrl =  getParamsValues(dObj, inputJSON,oldBean, module,props);
            statusMessage = super.getResponseData(servletUrl,props);
        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception ", e);
        }

        return statusMessage;
    }

    
    /**
     * Uses the MSP compatibility flag and calls the parent's getUserProps once for each index of
     * the list; an empty list makes no calls.
     */
    public void deleteUserDetails(HttpServletRequest req, List userDetailsList, TechnicianDefForm f, String module) {
        try {

            boolean isCompatable = MSPDCCommonUtil.getInstance().isCompatable();// No I18N
            if (isCompatable) {
                logger.log(Level.INFO, " deleteUserDetails DC Server incompatable found **** ");
                for (int i = 0; i < userDetailsList.size(); i++) {
                   super.getUserProps(userDetailsList, i);
                }
            }

        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception ", e);
        }
    }

        /**
         * Reads the role from the UserBean and normalises its case, so "dcadmin" becomes "DCAdmin"
         * and "dcguest" becomes "DCGuest"; other values such as "DCTechnician" pass through as
         * given.
         */
        public String getParamsValues(DataObject dObj, EntityBeanObject inputJSON,EntityBeanObject oldBean, 
                                String module,Properties props) throws Exception {
          
         /**
         * The DC roles DCAdmin and DCGuest are passed with their default names.
         **/
        
        String  dcRole =((UserBean) inputJSON).getDCRole();
        DCCommonUtil dcCommUtil = DCCommonUtil.getInstance();
        if ( dcRole != null){
            if(dcRole.equalsIgnoreCase("DCAdmin")){ //NO I18N 
               DCTechnicianUtil.getInstance();
               dcRole = "DCAdmin"; //NO I18N
            }else if(dcRole.equalsIgnoreCase("DCGuest")){ //NO I18N 
               DCTechnicianUtil.getInstance();
               dcRole =  "DCGuest"; //NO I18N
            }
        }
            
             // The role is stored in props only when DC login is enabled ("on" or "true", any
             // case); otherwise dcRole is cleared, so no customer parameter is added below and the
             // response handler later sees no role.
             String isEnabledDCLogin = String.valueOf(((UserBean) inputJSON).getEnableDCLogin());
             if(isEnabledDCLogin !=null && (isEnabledDCLogin.equalsIgnoreCase("on") || isEnabledDCLogin.equalsIgnoreCase("true"))){ // No I18N
                    props.put("role", dcRole); 
             }else{
                 dcRole=null;
             }
        
        
            logger.log(Level.WARNING,"getParamsValues()  dc_role {0} ",dcRole); 
           // The parent builds the base URL from the module and props, after the role has been
           // placed in props.
           String servletUrl = super.getParamsValues(module, props);
           // Admins are scoped to every customer through the fixed value "All Customer".
           if (dcRole!= null && dcRole.equalsIgnoreCase("DCAdmin")) { //NO I18N   
                servletUrl = dcCommUtil.addRequestParameter(servletUrl, "customerNames", "All Customer"); // NO I18N
           }else if (dcRole != null && (dcRole.equalsIgnoreCase("DCGuest") || dcRole.equalsIgnoreCase("DCTechnician"))) {

                // Guests and technicians are scoped to their associated accounts: each account id
                // is turned into a Long and looked up in the map of all accounts to get its name.
                JSONArray accounts = inputJSON.getJSONArray("associated_accounts");
                Map accountsMap = AccountUtil.getInstance().getAllAccounts();
                int dcBuild = DCUtil.getInstance().getDCBuildNumber();
                // Builds below 100105 receive a comma-joined URL parameter; for example, ids
                // mapping to "A" and "B" give "A,B". An id missing from the map is concatenated as
                // the text "null".
                if(dcBuild <100105 ){ 
                    
                    String customerNames="";
                    if(accounts !=null){
                        for(int i=0;i<accounts.length();i++){
                               String accountName = (String) accountsMap.get(new Long(accounts.getJSONObject(i).getString("id")));
                               if(customerNames != null && customerNames.length() > 0){
                                    customerNames = customerNames+","; //No I18N
                               }
                            customerNames = customerNames+accountName;
                        }
                      
                        servletUrl = dcCommUtil.addRequestParameter(servletUrl, "customerNames", customerNames);
                    }
 
            //Newer DC builds take the customer names as a JSON array in the properties
                }else if(accounts !=null){
                    // Newer builds get a JSON array in props instead of a URL parameter. Unmapped
                    // ids leave a null slot. The array is rebuilt and put again on every pass, so
                    // the value left after the last pass holds all the names; an empty accounts
                    // array puts nothing.
                    String[] targetArray = new String[accounts.length()];
                    for(int i=0;i<accounts.length();i++){
                    String accountName = (String) accountsMap.get(new Long(accounts.getJSONObject(i).getString("id")));
                        if(accountName!=null){
                            targetArray[i]=accountName;
                         }
                        JSONArray customerArray  = new JSONArray(Arrays.asList(targetArray));
                     
                        props.put("customerNames", customerArray);
                    }
                }
           
            }
       return servletUrl;   
    }
    
    
     //select ROLE_ID from AaaRole where NAME = roleName
    protected Long getRoleId(String roleName) throws Exception {
        Criteria roleCrit = new Criteria(Column.getColumn("AaaRole","NAME"), roleName, 0);
        Long roleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID"); //No I18N
       return roleID;
    }  
    
    
     /**
      * Restricts the accounts to those visible to the current user id, unlike the unrestricted
      * getAllAccounts() used in getParamsValues.
      */
     public Map getAllAccountMap() throws Exception {
       Map accountsMap = AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
       return accountsMap;
   }
      /**
         *  Sends the user details to the DC server and returns the error message, if any.
         *  Error code 2001 from the DC server means the technician limit is reached.
       **/ 
        protected String getResponseData(HttpServletRequest req,String servletUrl, Properties props) throws DCException, Exception {
           String statusMessage = null;
           // The role is read before the network call so it can be passed to the role sync once
           // the reply has been checked.
           String dc_role = (String)props.get("role");
           DCCommonUtil.getInstance();
           URL conn_url = new URL(servletUrl);
           String contentType ="text/xml; charset=\"UTF-8\"";
           URLConnection urlConn =DCCommonUtil.getInstance().createSDPURLConnection(conn_url,contentType, true, true, true);
           // The reply body is parsed as XML; if no document comes back, a DCException with code 0
           // is raised and no role is synced.
           Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
           if( doc == null) {
               throw new DCException("Unable to update User details .", 0);
           }
           Element root = doc.getDocumentElement();
           NodeList list =  root.getElementsByTagName("DCStatus");
           // Every DCStatus element is examined. A success status (either spelling) leaves the
           // message unchanged, and each failing element overwrites it, so the last failure wins.
           for(int i=0;i<list.getLength();i++)  {
               Node node = list.item(i);
               if(node.getAttributes().getNamedItem("status") != null) {
                  String status = node.getAttributes().getNamedItem("status").getNodeValue();
                  if(status != null && (status.equalsIgnoreCase("sucess") || status.equalsIgnoreCase("success")))  {
                       logger.log(Level.WARNING,"Sucrssfully Update the userdetails to   DCServer  ");
                  }else {
                  Node errorcodeNode = node.getAttributes().getNamedItem("errorcode");
                  String errorcode = errorcodeNode != null ? errorcodeNode.getNodeValue() : null;
                  // Error code 2001 is mapped to a localised licence-limit message from the
                  // request's resource bundle; other failures use the element's own message
                  // attribute when it is present.
                  if(errorcode !=null && errorcode.equalsIgnoreCase("2001")){
                      statusMessage= ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.dc.admin.technician.dc_license_user_limit_reached");

                  }else{
                      Node messageNode = node.getAttributes().getNamedItem("message");
                      String message = messageNode != null ? messageNode.getNodeValue() : null;
                      if(message !=null){
                          statusMessage = message;
                      } 
                  } 
                 }
               }
           }
           // The parent normalises the message; a non-blank result is logged as the failure reason
           // and skips the role sync.
           statusMessage=getValidStatusMessage(statusMessage);
           if(statusMessage != null && statusMessage.trim().length() != 0)  {
                logger.log(Level.WARNING,"---------------------------------------------------------------------------------------------------");
                logger.log(Level.WARNING,"Unable to update User to DCServer the reason is : {0} ",statusMessage);
                logger.log(Level.WARNING,"---------------------------------------------------------------------------------------------------");
          }else {
               //sync the DC role to the helpdesk tables
               updateHelpDeskScrewTable((Long)props.get("userID"), (Long)props.get("loginID"), dc_role);
           }
           return statusMessage;
        }
    
        //associate the DC role with the user's account
        public void updateHelpDeskScrewTable(Long techID, Long loginID, String dcRole) throws Exception{
           // A null role, for example when DC login is disabled, makes this method do nothing.
           boolean status = false;
           if(dcRole != null)  status = true;
           
           if(status){
                DataObject associateRole = ResourcesUtil.getInstance().constructDataObject();
                // Comparator 0 matches the role by exact NAME; the same criteria is used again
                // below to pick ROLE_ID from the fetched rows.
                Criteria c = new Criteria(Column.getColumn("AaaRole", "NAME"), dcRole, 0);
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaRole"));
                sql.setCriteria(c);
                sql.addSelectColumn(Column.getColumn(null, "*"));
                DataObject aaaRoleTbl =  DataAccessUtil.getInstance().get(sql); //No I18N
                Criteria acctCrit = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, 0);
                // The account is found by LOGIN_ID, and its first ACCOUNT_ID is the one linked to
                // the role.
                DataObject acctDO = DataAccessUtil.getInstance().get("AaaAccount", acctCrit);
                               
                Long acctID = (Long) acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
                Long roleId =(Long) aaaRoleTbl.getValue("AaaRole", "ROLE_ID", c);

                // Adds a new AaaAuthorizedRole row linking the account to the role through an
                // empty DataObject built by ResourcesUtil.
                Row r_auth_role = new Row("AaaAuthorizedRole");
                r_auth_role.set("ACCOUNT_ID", acctID);
                r_auth_role.set("ROLE_ID", roleId);

                associateRole.addRow(r_auth_role);                      
                ResourcesUtil.getInstance().add(associateRole); 
          }
       
    } 
        
}
