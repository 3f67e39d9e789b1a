package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.util.DistributedScanLoggerAction;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Brings exported XML data into this server: users through the user API, and hotfix and software
 * rows mapped onto this server's list tables.
 */
public class ExportImportUtil
{
    /**
     * Used to look up and add HotFixList and SoftwareList rows. It must be set before
     * handleHotfixInfo or handleSoftwareInfo runs.
     */
    private ResourcesUtil persistenceRemote;
    private static Logger logger;

    
    /** This method returns the table name of the CIType in central i.e Target Server
     */
    private String getCentralCITypeTableName(String remoteCIType) throws Exception
    {
        // Stays null when no CIType has the given TYPENAME, so callers must handle a null table
        // name.
        String centralCITypeTableName = null;
        DataObject ciTypesDO = CMDBUtil.getInstance().getAllCITypes();
        Criteria criteria = new Criteria(Column.getColumn("CIType", "TYPENAME"), remoteCIType, 0);
        Row ciTypeRow = ciTypesDO.getRow("CIType", criteria);
        if(ciTypeRow != null)
        {
            centralCITypeTableName = (String)ciTypeRow.get("TABLENAME");
        }
        return centralCITypeTableName;
    }

	
	 /**
	  * Imports every user found in files whose name contains "_user_" and returns how many users
	  * failed. file must denote a directory, because File.listFiles returns null otherwise. Each
	  * path is built from directory plus the file name, so directory and file must name the same
	  * folder. Rows that are skipped are not counted as failures.
	  */
	 public int importUsers(File file, String directory,Long siteId,Long regionId) throws Exception {
	        System.out.println("Starting importUsers");
	        int failedImportUsersCount = 0;
	        System.currentTimeMillis();
	        File[] files =  file.listFiles();
	        for(int i=0;i<files.length;i++) {
	            File f= files[i];
	            String fName = f.getName();
	            if( fName.indexOf("_user_")!=-1){
	            String filePath = directory + File.separator+ fName;
		        DataObject scannedDO = Xml2DoConverter.transform(filePath);
		        String sysUserName = "System";
		        if ( scannedDO.containsTable("AaaUser") ){	
                Iterator aaaUserRows = scannedDO.getRows("AaaUser");
                while(aaaUserRows.hasNext())
                {
                    String userName = null;
                    String domainName = null;
                    String emailId = null;
                    try {
                        Row aaaUserRow = (Row) aaaUserRows.next();
                        // The built-in user whose FIRST_NAME is "System" is never imported.
                        if( sysUserName.equals(aaaUserRow.get("FIRST_NAME")) ) continue;
                        Object user_Id = aaaUserRow.get("USER_ID");
                        // Stays false here and is only passed on to getDepartmentId.
                        boolean isUserAlreadyAvailable = false;
                        Long userId = null;
                        Criteria c3  = new Criteria ( Column.getColumn("AaaLogin", "USER_ID"),user_Id, 0 );
                        Iterator aaaLoginRows = scannedDO.getRows("AaaLogin",c3);
                        Row aaaloginRow = null;
	                        // When several login rows match, the last one wins. userName and
	                        // domainName come from it and are later used to find an existing user.
	                        while(aaaLoginRows.hasNext()) {
	                            aaaloginRow = (Row) aaaLoginRows.next(); 	
	                        }
                        if(aaaloginRow != null){
                            userName = (String)aaaloginRow.get("NAME");
                            domainName = (String)aaaloginRow.get("DOMAINNAME");		
                        }		

                        Row aaaUserContactInfoRow = null;
                        Criteria aaaUserConInfoCriteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), user_Id,0);
                        Iterator aaaUserConInfoRows = scannedDO.getRows("AaaUserContactInfo", aaaUserConInfoCriteria);
                        while(aaaUserConInfoRows.hasNext()) {
                            aaaUserContactInfoRow = (Row) aaaUserConInfoRows.next(); 	
                        }		

                        Row aaaContactInfoRow = null;
                        if(aaaUserContactInfoRow != null){
                            Object contactInfo_Id = (Object)aaaUserContactInfoRow.get("CONTACTINFO_ID");
                            aaaContactInfoRow = new Row("AaaContactInfo");
                            aaaContactInfoRow.set("CONTACTINFO_ID", contactInfo_Id);
                            // findRow matches on the CONTACTINFO_ID set above. A null result
                            // leaves emailId and the contact fields unset.
                            aaaContactInfoRow = scannedDO.findRow(aaaContactInfoRow);
                            if(aaaContactInfoRow != null ){
                                emailId = (String)aaaContactInfoRow.get("EMAILID");
                            }
                        }
                        logger.log(Level.INFO,"DEBUG :email :"+emailId+" :: userName :"+userName+" :: domainName :"+domainName);
                        JSONObject userInputData = new JSONObject();
                        userInputData.put("name",(String)aaaUserRow.get("FIRST_NAME"));
                        // A null or empty description is sent as "-".
                        if(aaaUserRow.get("DESCRIPTION") != null && !"".equals((String)aaaUserRow.get("DESCRIPTION")) )
                            userInputData.put("description", (String)aaaUserRow.get("DESCRIPTION"));
                        else
                            userInputData.put("description", "-");
                        if(aaaContactInfoRow != null ){
                            userInputData.put("email_id",(String)aaaContactInfoRow.get("EMAILID"));            		
                            userInputData.put("phone",(String)aaaContactInfoRow.get("LANDLINE"));            		
                            userInputData.put("mobile",(String)aaaContactInfoRow.get("MOBILE"));
                        }

                        // Look up the user's department for the given site
                        Long userDeptId = getDepartmentId(scannedDO, siteId, user_Id,isUserAlreadyAvailable);
                        if(userDeptId != null) {
                        	JSONObject deptJSON = new JSONObject();
                        	deptJSON.put("id", userDeptId.toString());
                        	userInputData.put("department", deptJSON);
                        }
                        
                        Row sduser = scannedDO.getRow("SDUser",new Criteria(Column.getColumn("SDUser", "USERID"), user_Id, 0));
                        if(sduser != null ){
                            userInputData.put("employee_id",(String)sduser.get("EMPLOYEEID"));            		
                            userInputData.put("jobtitle",(String)sduser.get("JOBTITLE"));            		
                            userInputData.put("first_name",(String)sduser.get("FIRSTNAME"));            		
                            userInputData.put("middle_name",(String)sduser.get("MIDDLENAME"));            		
                            userInputData.put("last_name",(String)sduser.get("LASTNAME"));            		
                            userInputData.put("sms_mail_id",(String)sduser.get("SMSMAILID"));
                        }
	    
                        Criteria c  = new Criteria ( Column.getColumn("AaaLogin", "USER_ID"),user_Id, 0 );
                        Iterator aaaloginRows3 = scannedDO.getRows("AaaLogin",c);
                        Row aaalogin = null;
                        while(aaaloginRows3.hasNext()) {
                            aaalogin = (Row) aaaloginRows3.next();
                        }
                        // Login name, password, salt and domain are sent only for users that have
                        // a login row. Users without one are sent without these keys.
                        if(aaalogin != null)
                        {
                            userInputData.put("login_name", (String) aaalogin.get("NAME"));
                            
                            // Carry over the stored password and salt of the login account.
                            String userPassword=null;
                            String salt=null;
                            // Follows AaaLogin to AaaAccount to AaaAccPassword to AaaPassword,
                            // taking the last matching row at each step. A missing link anywhere
                            // leaves both password and salt null.
                            Criteria accountCri  = new Criteria ( Column.getColumn("AaaAccount", "LOGIN_ID"),aaalogin.get("LOGIN_ID"), 0 );
                            Iterator aaaAccountRows = scannedDO.getRows("AaaAccount",accountCri);
                            Row aaaAccount=null;
                            while(aaaAccountRows.hasNext()) {
                                aaaAccount = (Row) aaaAccountRows.next();
                            }
                            if(aaaAccount!=null)
                            {
                                Criteria accountPassCri  = new Criteria ( Column.getColumn("AaaAccPassword", "ACCOUNT_ID"),aaaAccount.get("ACCOUNT_ID"), 0 );
                                Iterator aaaAccPasswordRows = scannedDO.getRows("AaaAccPassword",accountPassCri);
                                Row aaaAccPassword=null;
                                while(aaaAccPasswordRows.hasNext()) {
                                    aaaAccPassword = (Row) aaaAccPasswordRows.next();
                                }
                                if(aaaAccPassword!=null)
                                {
                                    Criteria passCri  = new Criteria ( Column.getColumn("AaaPassword", "PASSWORD_ID"),aaaAccPassword.get("PASSWORD_ID"), 0 );
                                    Iterator AaaPasswordRows = scannedDO.getRows("AaaPassword",passCri);
                                    Row AaaPassword=null;
                                    while(AaaPasswordRows.hasNext()) {
                                        AaaPassword = (Row) AaaPasswordRows.next();
                                    }
                                    if(AaaPassword!=null)
                                    {
                                        userPassword = (String) AaaPassword.get("PASSWORD");
                                        salt = (String) AaaPassword.get("SALT");
                                    }
                                }
                            }
                            // A login whose password or salt cannot be found is not imported. The
                            // exception is caught below and counted as one failure.
                            if( userPassword==null || salt==null)
                            {
                                throw new Exception("Password has not been set");
                            }
                            userInputData.put("isFrom", "REMOTEDATA");
                            userInputData.put("password", userPassword);
                            userInputData.put("salt", salt);
                            
                            String domainNameStr = (String) aaalogin.get("DOMAINNAME");
                            JSONObject domainJSON = new JSONObject();
                            // A null domain or the placeholder "-" is sent as JSON null. Any other
                            // name is resolved to a domain id on this server.
                            if(domainNameStr != null && !domainNameStr.equals("-"))
                            {
                        	   Long domainID = CSVAssetUtil.getInstance().getDomainId(domainNameStr,Boolean.TRUE);
                	        	
                	           domainJSON.put("id", domainID);           
                	           domainJSON.put("name", domainNameStr);
                	           userInputData.put("domain", domainJSON);
                            }
                            else if(domainNameStr == null || domainNameStr.equals("-"))
                            {	
                            	userInputData.put("domain", JSONObject.NULL);
                            }                  
                        }
		
                        // Matches an existing user by the email and login values read from the
                        // scanned file. A non-null id means the user is updated, and null means
                        // the user is added.
                        userId = UserAdminUtil.getInstance().getUserIdToUpdate(emailId,userName,domainName);
                        logger.log(Level.INFO,"DEBUG : USERID ExportImport : "+userId );
                        userInputData.put("dataFrom", "RemoteServer");
                        // Password and salt are kept out of the log
                        JSONObject loggedInputData = new JSONObject(userInputData, JSONObject.getNames(userInputData));
                        loggedInputData.remove("password");
                        loggedInputData.remove("salt");
                        logger.log(Level.INFO, "Robin ExportImportUtil - userInputData : " +loggedInputData);  
                           
                        // Without a user in the thread context, the API call is flagged as a
                        // scheduled run. The finally block clears the flag after each user, so it
                        // does not carry over to later work on this thread.
                        if(MDHThreadLocal.getUserId() == null)
                        {
                            MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
                        }
                        if (userId != null) 
                        {
                            logger.log(Level.INFO, "User Already Exists");
                            // On update, the user's CI type id is added to the payload.
                            Long userCITypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getCIIDForUser(userId));
                            userInputData.put("citype_id", userCITypeId);
                            
                            APIRequest apiRequest=null;
                            // With MDH set up, users go through the "orguser" entity; otherwise
                            // they go through "user".
                            if(MDHSettings.getInstance().isMDHSetup())
                            {
                                apiRequest = SDPAPIUtil.invokeAPICall("orguser", userId, EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null,true);  
                            }
                            else 
                            {
                                apiRequest = SDPAPIUtil.invokeAPICall("user", userId, EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null,true);  
                            }
                            // A non-success status counts as a failure, and only the first message
                            // is logged. The loop carries on with the next user.
                            if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS))
                            {
                                logger.log(Level.INFO, "user Updated Successfully using API while processing Remote Data");
                            }
                            else
                            {
                                logger.log(Level.INFO, "user Update failed using API while processing Remote Data");
                                logger.log(Level.INFO,"Error while updating user :"+((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages")); 
                                failedImportUsersCount ++ ;
                                DistributedScanLoggerAction.importLog("User : "+userName+" DomainName : "+domainName+" EmailId : "+emailId);
                            }
                        }
                        else 
                        {
                            APIRequest apiRequest=null;
                            if(MDHSettings.getInstance().isMDHSetup())
                            {
                                apiRequest = SDPAPIUtil.invokeAPICall("orguser",null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null,true);
                            }
                            else 
                            {
                                apiRequest = SDPAPIUtil.invokeAPICall("user",null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null,true);
                            }
                            if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS))
                            {
                                logger.log(Level.INFO, "user Imported Successfully using API while processing Remote Data");
                            }
                            else
                            {
                                logger.log(Level.INFO, "user Imported failed using API while processing Remote Data");
                                logger.log(Level.INFO,"Error while addding user :"+((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages")); 
                                failedImportUsersCount ++ ;
                                DistributedScanLoggerAction.importLog("User : "+userName+" DomainName : "+domainName+" EmailId : "+emailId);
                            }
                        }
                    }
                    catch (Exception e) {
                        failedImportUsersCount ++;
                        DistributedScanLoggerAction.importLog("User : "+userName+" DomainName : "+domainName+" EmailId : "+emailId, e);
                    }
                    finally
                    {
                        // This must run under the same condition that set the flag above.
                        if(MDHThreadLocal.getUserId() == null)
                        {
                            MDHThreadLocal.removeAdditionalInfo("isSchedule");
                        }
                    }
                }	    
		        }
                }   
	        }
	         
	        return failedImportUsersCount;
	    }
	 
	 /**
	  * Returns the AuditHistory row for wsId from the XML data, or null when there is none.
	  */
	 private Row handleAuditHistoryInfo(Object wsId, DataObject xmlDO, DataObject workstationDO)
	            throws Exception
	    {
	        Row auditHistoryRow = null;
	        workstationDO.getFirstRow("Resources");
	        Criteria criteria = new Criteria(Column.getColumn("AuditHistory", "WORKSTATIONID"), wsId, 0);
	        auditHistoryRow = xmlDO.getRow("AuditHistory", criteria);
	        return auditHistoryRow;
	    }
	 
	 /**
	  * Copies the workstation's SystemHotFixInfo rows into workstationDO. Each row is re-pointed
	  * at this server's HotFixList entry of the same name and at the workstation's RESOURCEID.
	  * Hotfix names not yet present are inserted through persistenceRemote first.
	  */
	 private void handleHotfixInfo(Object wsId, DataObject xmlDO, DataObject workstationDO, Hashtable softwareData)
	            throws Exception
	    {
	        Row resourceRow = workstationDO.getFirstRow("Resources");
	        Criteria criteria = new Criteria(Column.getColumn("SystemHotFixInfo", "WORKSTATIONID"), wsId, 0);
	        Iterator systemHotfixInfoRows = xmlDO.getRows("SystemHotFixInfo", criteria);
	        // Equivalent to a while loop on hasNext; the break ends it.
	        do
	        {
	            if(!systemHotfixInfoRows.hasNext())
	                break;
	            Row systemHotfixInfoRow = (Row)systemHotfixInfoRows.next();
	            Object hotfixId = systemHotfixInfoRow.get("HOTFIXID");
	            Row hotfixListRow = new Row("HotFixList");
	            hotfixListRow.set("HOTFIXID", hotfixId);
	            hotfixListRow = xmlDO.findRow(hotfixListRow);
	            // A hotfix with no HotFixList row in the XML is skipped.
	            if(hotfixListRow == null)
	                continue;
	            String hotfixName = (String)hotfixListRow.get("HOTFIXNAME");
	            criteria = new Criteria(Column.getColumn("HotFixList", "HOTFIXNAME"), hotfixName, 0, false);
	            DataObject hfListDO = persistenceRemote.get("HotFixList", criteria);
	            if(hfListDO.containsTable("HotFixList"))
	            {
	                Row hfListRow = hfListDO.getFirstRow("HotFixList");
	                Long hfId = (Long)hfListRow.get("HOTFIXID");
	                systemHotfixInfoRow.set("HOTFIXID", hfId);
	                systemHotfixInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
	                workstationDO.addRow(systemHotfixInfoRow);
	            } else
	            {
	                DataObject temDO = persistenceRemote.constructDataObject();
	                temDO.addRow(hotfixListRow);
	                // add returns the stored object, so the HOTFIXID read next is the one assigned
	                // on this server.
	                temDO = persistenceRemote.add(temDO);
	                hotfixListRow = temDO.getFirstRow("HotFixList");
	                systemHotfixInfoRow.set("HOTFIXID", hotfixListRow.get("HOTFIXID"));
	                systemHotfixInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
	                workstationDO.addRow(systemHotfixInfoRow);
	                Object hofixId = hotfixListRow.get("HOTFIXID");
	                Criteria hotfixSWInfoCriteria = new Criteria(Column.getColumn("HotFixSoftwareInfo", "HOTFIXID"), hofixId, 0);
	                Iterator hotfixSoftwareInfoRows = xmlDO.getRows("HotFixSoftwareInfo", hotfixSWInfoCriteria);
	                do
	                {
	                    if(!hotfixSoftwareInfoRows.hasNext())
	                        break;
	                    Row hotfixSoftwareInfoRow = (Row)hotfixSoftwareInfoRows.next();
	                    Object softwareId = hotfixSoftwareInfoRow.get("SOFTWAREID");
	                    Row swListRow = new Row("SoftwareList");
	                    swListRow.set("SOFTWAREID", softwareId);
	                    swListRow = xmlDO.findRow(swListRow);
	                    String softwareName = (String)swListRow.get("SOFTWARENAME");
	                    // softwareData caches software name to local SOFTWAREID across calls, so
	                    // each name is looked up in SoftwareList only once.
	                    Long swId = (Long)softwareData.get(softwareName);
	                    if(swId == null)
	                    {
	                        criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), softwareName, 0, false);
	                        DataObject swListDO = persistenceRemote.get("SoftwareList", criteria);
	                        if(swListDO.containsTable("SoftwareList"))
	                        {
	                            swListRow = swListDO.getFirstRow("SoftwareList");
	                            swId = (Long)swListRow.get("SOFTWAREID");
	                            softwareData.put(softwareName, swId);
	                        }
	                    }
	                    // Here software that cannot be found locally is dropped and not created.
	                    if(swId != null)
	                    {
	                        hotfixSoftwareInfoRow.set("SOFTWAREID", swId);
	                        workstationDO.addRow(hotfixSoftwareInfoRow);
	                    }
	                } while(true);
	            }
	        } while(true);
	    }
	
	   /**
	    * Copies the workstation's SoftwareInfo rows into workstationDO against this server's
	    * SoftwareList. A name with a known local entry reuses that entry. Otherwise a new entry is
	    * created with the unidentified type, the "Others" category and the manufacturer matched by
	    * name. Related usage, install key and max-use rows are then copied along.
	    */
	   private void handleSoftwareInfo(Object wsId, DataObject xmlDO, DataObject workstationDO, Hashtable softwareData)
			   throws Exception {
	       Row resourceRow = workstationDO.getFirstRow("Resources");
	       // Both ids are looked up once per call and shared by every new SoftwareList row.
	       Long swTypeId = getUnidentifiedSWTypeId();
	       Long swCategoryId = getOthersSWCategoryId();
	       Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), wsId, 0);
	       Iterator softwareInfoRows = xmlDO.getRows("SoftwareInfo", criteria);
	       while(softwareInfoRows.hasNext())
	       {
	           Row softwareInfoRow = (Row)softwareInfoRows.next();
	           Object softwareId = softwareInfoRow.get("SOFTWAREID");
	           Row softwareListRow = new Row("SoftwareList");
	           softwareListRow.set("SOFTWAREID", softwareId);
	           softwareListRow = xmlDO.findRow(softwareListRow);
	           if(softwareListRow != null)
	           {
	               String softwareName = (String)softwareListRow.get("SOFTWARENAME");
	               
	               // checking for the ReconciledName
	               Long swId;
	               // A reconciled name replaces the scanned name, so the cache and list lookups
	               // below use the reconciled name.
	               if ( (swId=SoftwareUtil.getInstance().getReconciledSwId(softwareName)) !=null ) {
	            	   softwareName = CommonAssetUtil.getInstance().getSoftwareName(swId);
	               }
	               
	               swId = (Long)softwareData.get(softwareName);
	               if(swId == null)
	               {
	                   criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), softwareName, 0, false);
	                   DataObject swListDO = persistenceRemote.get("SoftwareList", criteria);
	                   if(swListDO.containsTable("SoftwareList"))
	                   {
	                       Row swListRow = swListDO.getFirstRow("SoftwareList");
	                       swId = (Long)swListRow.get("SOFTWAREID");
	                       softwareData.put(softwareName, swId);
	                   }
	                   if(swId != null)
	                   {
	                       softwareInfoRow.set("SOFTWAREID", swId);
	                       softwareInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
	                       // CIID and LICENSEID are cleared, because ids taken from the XML data
	                       // do not apply on this server.
	                       softwareInfoRow.set("CIID", null);
	                       softwareInfoRow.set("LICENSEID", null);
	                       workstationDO.addRow(softwareInfoRow);
	                   } else
	                   {
	                       Row softwareMfgRow = new Row("SoftwareManufacturer");
	                       softwareMfgRow.set("SWMANUFACTURERID", softwareListRow.get("SWMANUFACTURERID"));
	                       softwareMfgRow = xmlDO.findRow(softwareMfgRow);
	                       Long swManufacturerId = null;
	                       if(softwareMfgRow != null)
	                           swManufacturerId = (new SoftwareUtil()).getSoftwareManufacturerId((String)softwareMfgRow.get("NAME"));
	                       softwareListRow.set("SOFTWARETYPEID", swTypeId);
	                       softwareListRow.set("SOFTWARECATEGORYID", swCategoryId);
	                       softwareListRow.set("SWMANUFACTURERID", swManufacturerId);
	                       DataObject temDO = persistenceRemote.constructDataObject();
	                       temDO.addRow(softwareListRow);
	                       // add returns the stored object, so the SOFTWAREID read next is the one
	                       // assigned on this server.
	                       temDO = persistenceRemote.add(temDO);
	                       softwareListRow = temDO.getFirstRow("SoftwareList");
	                       softwareInfoRow.set("SOFTWAREID", softwareListRow.get("SOFTWAREID"));
	                       softwareInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
	                       softwareInfoRow.set("LICENSEID", null);
	                       workstationDO.addRow(softwareInfoRow);
	                   }
	                   // The three child tables are matched on the SOFTWAREINFOID still held by
	                   // softwareInfoRow. Each child row is copied only when it exists in the XML.
	                   Row wmiSWUsageInfoRow = new Row("WmiSWUsageInfo");
	                   wmiSWUsageInfoRow.set("SOFTWAREINFOID", softwareInfoRow.get("SOFTWAREINFOID"));
	                   wmiSWUsageInfoRow = xmlDO.findRow(wmiSWUsageInfoRow);
	                   if(wmiSWUsageInfoRow != null)
	                       workstationDO.addRow(wmiSWUsageInfoRow);
	                   Row swinstallationKeyInfoRow = new Row("SWInstallationKeyInfo");
	                   swinstallationKeyInfoRow.set("SOFTWAREINFOID", softwareInfoRow.get("SOFTWAREINFOID"));
	                   swinstallationKeyInfoRow = xmlDO.findRow(swinstallationKeyInfoRow);
	                   if(swinstallationKeyInfoRow != null)
	                       workstationDO.addRow(swinstallationKeyInfoRow);
	                   Row maxUsedSWInfoRow = new Row("MaxUsedSwInfo");
	                   maxUsedSWInfoRow.set("SOFTWAREINFOID", softwareInfoRow.get("SOFTWAREINFOID"));
	                   maxUsedSWInfoRow = xmlDO.findRow(maxUsedSWInfoRow);
	                   if(maxUsedSWInfoRow != null)
	                       workstationDO.addRow(maxUsedSWInfoRow);
	               }
	           }
	       }
	   }
	   
	   
}
