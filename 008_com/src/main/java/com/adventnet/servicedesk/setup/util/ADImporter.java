/*
 * Imports a comma-separated list of Active Directory accounts into the service desk and records
 * the import's progress in the HTTP session as a string of JavaScript calls. importSelectedUsers
 * gathers the domain's active user ids and technician list, looks up each account with an LDAP
 * filter built from an escaped name, passes each result to ADUtil.processUserData, then links
 * managers in one pass and logs any failures. The inner RequestersImportUpdater receives count
 * events, changes the outer counter fields and calls updateCount. updateCount formats one call per
 * event and appends it, through updateImportStatus, to the ADI_PROGRESS attribute of the stored
 * session, so that session must be set before any status is written.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

public class ADImporter {
    private static Logger logger = Logger.getLogger(ADImporter.class.getName());
    /**
     * Running counts fed by RequestersImportUpdater and printed by updateCount. They belong to the
     * importer rather than the updater, so a second import through the same ADImporter continues
     * the added, updated and failed counts from where the last one ended.
     */
    private int totalRequestersCount = 0;
    private int addedRequestersCount = 0;
    private int updatedRequestersCount = 0;
    private int failedRequestersCount = 0;
    private int checkUsersCount = 0;
    private int delReqCount = 0;
    private int delTechCount = 0;
    private long errorId = 0;
    /**
     * Set only on the non-login path of importSelectedUsers; getOperations and setOperations read
     * and write ADI_PROGRESS on this session, not on the method's parameter.
     */
    private HttpSession session=null;
    private StringBuffer progress_operations = null;

	/*
	 * escapeAllCharacters variable will be false by default. It is passed as true when the login name
	 * contains @<Domain Name>.
	 * Escape the LDAP characters in loginName based on escapeAllCharacters.
	 * If escapeAllCharacters is true, escape all characters in loginName.
	 * If escapeAllCharacters is false, only allow & ! - ( ) ' and throw the exception for the other LDAP characters.
	 * It will return the loginName string escaped for the respective characters.
	 */
	private static String escapeLDAPCharacters(String loginName, boolean escapeAllCharacters) throws Exception{
		// The two lists at each pair are parallel: the entry at index n of notAllowedList is
		// replaced by the escape at index n of notAllowedHex. Backslash comes first so the
		// backslashes added by later escapes are not escaped again.
		ArrayList<String> notAllowedList=  new ArrayList<>(Arrays.asList("\\" , "/", "[", "]", ":", ";", "|", "=", "+", "*", "?", "<" , ">", "@", "\""));		// These characters are not allowed in loginName
		ArrayList<String> notAllowedHex= new ArrayList<>(Arrays.asList("\\5c","\\2f","\\5b","\\5d","\\3a","\\3b","\\7c","\\3d","\\2b","\\2a","\\3f","\\3c","\\3e","\\40", "\\22"));	// These are the hexa values for the all respective notAllowedList characters
		ArrayList<String> allowedList=  new ArrayList<>(Arrays.asList("&", "!", "-", "(", ")" , "'"));		// These characters are allowed in loginName
		ArrayList<String> allowedHex = new ArrayList<>(Arrays.asList("\\26","\\21","\\2d", "\\28","\\29","\\27"));// These are the hexa values for the all respective allowedList characters
		
		// Code to not allow \ / [ ] : ; | = + * ? < > @ " in loginNames.
		for(int index=0; index<notAllowedList.size(); index++){	
			// Without escapeAllCharacters, any listed character throws, so the replace below never
			// changes anything on that path: "23.*abc" fails at "*". With it, "jo@corp" becomes
			// "jo\40corp".
			if(!escapeAllCharacters && loginName.contains(notAllowedList.get(index))){	// Eg:loginName = "23.*abc"
				logger.log(Level.INFO, "The character "+notAllowedList.get(index)+" is not allowed in loginName");
				throw new ServiceDeskException("IllegalCharacters in loginName");
			}
			// When escapeAllCharacters is true these characters are escaped here (Eg:loginName = "23*abc" then loginName = "23\2aabc")
			String replaceStr= notAllowedHex.get(index);
			loginName =loginName.replace(notAllowedList.get(index), replaceStr);
		}
		
		// Code to allow & ! - ( ) ' categories in loginNames(examples given below).
		for(int index=0; index<allowedList.size(); index++){
			// Applied in both modes, so "a-b(c)" becomes "a\2db\28c\29".
			loginName =loginName.replace(allowedList.get(index), allowedHex.get(index));// Eg: loginName = "2&2" then loginName = "2\262"
		}
		return loginName;
	}
    

    public String importSelectedUsers(String domainName,String domainId,String loginName,HttpSession session,boolean isFromLogin){
    	// Returned unchanged unless the login path finds the account, in which case it becomes
    	// that account's sAMAccountName.
    	String returnLoginName=loginName;
        RequestersImportUpdater rcUpdater = new RequestersImportUpdater();
    	ArrayList<String> allTechs=new ArrayList<>();
        try {
            if(domainId==null){
                domainId = String.valueOf(ADUtil.getInstance().getDomainID(domainName));
            }
            
            SDADMappingUtil mapUtil = SDADMappingUtil.getInstance();
            Properties selectedProps  = mapUtil.getSDADMapping(domainName);
            allTechs = new ArrayList<>();
            Boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup();
            
            // list all the active users of the domain
            ArrayList allusers = new ArrayList();
            // Only ACTIVE users of this domain are read; their ids are kept as strings for the
            // technician lookup below.
            DataObject alluserObj = DBUtilities.getInstance().getRows("SDUser", new Criteria(new Column("SDUser","STATUS"),"ACTIVE",0).and(new Criteria(new Column("SDUser","DOMAIN_ID"),domainId,0)));
            Iterator itruser = alluserObj.getRows("SDUser");
            while (itruser.hasNext()) {
                Row userRow = (Row) itruser.next();
                allusers.add(((Long)userRow.get("USERID")).toString());
            }
            logger.log(Level.FINE,"The allusers list is "+allusers);
            // With an MDH setup the technician list comes from ADUtil.updateList, otherwise from
            // UserAdminUtil; it is passed to every processUserData call and to the manager update.
            if(isMDHSetup){
                allTechs = ADUtil.getInstance().updateList(allusers, domainName, Long.parseLong(domainId), false);
            }
            else{
                allTechs = UserAdminUtil.getInstance().getTechList(allusers);
            }
            String userList[] = null;
            // Names are split on commas without trimming, so "alice, bob" searches for "alice" and
            // " bob".
            if(loginName != null){
                userList = loginName.split(",");
            }
            
		    // Only the admin import path stores the session and clears earlier progress;
		    // setTotalRequestersCount then emits status code 1 with the number of names.
		    if(!isFromLogin){
		        this.session= session;
		        this.session.removeAttribute("ADI_PROGRESS");
		        if(rcUpdater!=null){
		            rcUpdater.setTotalRequestersCount(userList.length);
		        }
		    }
        
			// The same attribute list is requested in every search and reused for the manager
			// update.
			ArrayList<String> attributes = ADUtil.getInstance().getAttributeListForDomain(domainName,null);
			ArrayList<String> managerDN = new ArrayList<>();
			ArrayList<Long> associatedUser = new ArrayList<>();
            Boolean escapeAllCharacters=false;
            String searchString="(&(objectClass=user)(objectCategory=person)(samAccountName=";
			for(int i=0;i<userList.length;i++){

                /*
                 * When the username contains @<Domain Name>, it is looked up by its userPrincipalName
                 * and all LDAP characters in it are escaped.
                 * */
                if (userList[i].contains("@"+domainName.toLowerCase())) {
                    escapeAllCharacters = true;
                    searchString="(&(objectClass=user)(objectCategory=person)(userPrincipalName=";

                }
                else
                {
                    searchString="(&(objectClass=user)(objectCategory=person)(samAccountName=";
                }
                String modifiedUserName=userList[i];
                try {
					modifiedUserName = escapeLDAPCharacters(userList[i], escapeAllCharacters);
                    HashMap result = new HashMap();
                    // For "jo-d" this builds the filter
                    // "(&(objectClass=user)(objectCategory=person)(samAccountName=jo\2dd))".
                    Properties userProps = ADSyncUtil.getObjectUsingSearchString(domainName,searchString+modifiedUserName+"))",attributes);
                    if(userProps != null)
                    {
                        // A directory error is mapped to a resource key, translated into the
                        // current user's locale and shown as status code 5. It is not added to the
                        // failed count.
                        if (userProps.get("ERROR_MESSAGE") != null) {
                            Long userId = ServiceDeskUtil.getInstance().getUserId();
                            ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
                            updateCount(5,"",bnd.getString(ADUtil.getInstance().getErrorMessageKey((String) userProps.get("ERROR_MESSAGE"))));
                        }
                        else{
                            if(isFromLogin){
                                // The login path passes no updater, so it records no counts; the
                                // caller then gets the first sAMAccountName value.
                                result = ADUtil.getInstance().processUserData(userProps,Long.parseLong(domainId),domainName,selectedProps,allTechs,0L,null);
                                returnLoginName = (String) ((List)userProps.get("sAMAccountName")).get(0);
                            }
                            else{
                                result = ADUtil.getInstance().processUserData(userProps,Long.parseLong(domainId),domainName,selectedProps,allTechs,0L,rcUpdater);
                            }
                            
                            // The two lists stay in step, so index n of managerDN belongs to
                            // associatedUser n. Managers are linked only after every user in the
                            // list has been processed.
                            if(result.get("manager_dn")!=null && result.get("userid")!=null){
                                managerDN.add((String)result.get("manager_dn"));
                                associatedUser.add((Long)result.get("userid"));
                            }
                        }
                    }else{
                        Long userId = ServiceDeskUtil.getInstance().getUserId();
                        ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
                        // No matching entry counts the name as failed and adds it to the failed
                        // list.
                        if(rcUpdater!=null){
                            rcUpdater.upDateFailedRequestersCount(userList[i]);
                        }
                    }
                }
				catch (Exception e) {

                    // Any exception, including the one thrown for illegal characters, shows an
                    // unknown-error status, counts the name as failed, and lets the loop go on to
                    // the next name.
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
                    updateCount(5, "", bnd.getString("sdp.api.errormessage.unknownerror"));
                    if (rcUpdater != null) {
                        rcUpdater.upDateFailedRequestersCount(userList[i]);
                    }
                    e.printStackTrace();
                }
            }
            if(managerDN.size() > 0){
                // Runs once for all collected manager links, after the loop.
                ADUtil.getInstance().managerFieldUpdate(managerDN,associatedUser,attributes,domainName,Long.parseLong(domainId),selectedProps,allTechs);
            }
            if (!rcUpdater.getFailedUsersList().isEmpty()) {
                HashMap<String,List<String>> failedUsersMap = new HashMap<>();
                failedUsersMap.put(domainName,rcUpdater.getFailedUsersList());
                // The returned log id keys the CSV of failed names and is stored in the session as
                // failedErrId.
                Long errorid = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin","Active Directory","DomainName:"+domainName+"\n"+rcUpdater.getFailedUsersList().size()+" users got failed during AD import.\nManual Import","",2,4);
                ADUtil.getInstance().addFailedUsersAsCSV(failedUsersMap,errorid);
                session.setAttribute("failedErrId",errorid);
            }
		}
		catch (Exception e1) {
			// Errors outside the per-user loop are only printed; the login name is still returned.
			e1.printStackTrace();
		}
        return returnLoginName;
    }


    /**
     * Receives count events from processUserData and the delete sync. Each method writes an outer
     * ADImporter field and then emits the matching status code through updateCount.
     */
    class RequestersImportUpdater implements RequestersCountUpdater {

        public Boolean moveAssets = true;
        private List<String> failedUsersList;

        public RequestersImportUpdater(Boolean moveAssets){
            this.moveAssets = moveAssets;
        }

        /**
         * Resets the delete-sync counts and errorId and starts an empty failed list; the total,
         * added, updated and failed counts are not reset here.
         */
        public RequestersImportUpdater(){
            checkUsersCount =0;
            delReqCount=0;
            delTechCount=0;
            errorId=0;
            failedUsersList = new ArrayList<>();
        }

        public List<String> getFailedUsersList(){
            return failedUsersList;
        }

        public Boolean getMoveAssetsAlso(){
            return moveAssets;
        }

        public void setTotalRequestersCount(int requesters){
            totalRequestersCount = requesters;
            updateCount(1,"","");
        }


        @Override
        public void upDateAddedRequestersCount(String requester){
            addedRequestersCount ++;
            updateCount(2,requester,"");
        }


        @Override
        public void upDateOverWrittenRequestersCount(String requester){
            updatedRequestersCount ++;
            updateCount(3,requester,"");
        }

        @Override
        public void upDateFailedRequestersCount(String requester){
            failedRequestersCount ++;
            updateCount(4,requester,"");
            // importSelectedUsers reads this list after its loop to build the failure log and CSV.
            failedUsersList.add(requester);
        }

        /**
         * Codes 6 to 9 report the delete sync (users checked, requesters deleted, technicians
         * deleted) and the error log id.
         */
        public void setTotalUsersToDeleteSync(int usersCount){
            checkUsersCount = usersCount;
            updateCount(6,"","");
        }

        public void setRequestersDeleted(int reqCount){
            delReqCount = reqCount;
            updateCount(7,"","");
        }

        public void setTechniciansDeleted(int techCount){
            delTechCount = techCount;
            updateCount(8,"","");
        }

        public void setRequesterCountURL(long errorid){
            errorId = errorid;
            updateCount(9,"","");
        }

    }

    /**
     * Appends one JavaScript call, updateCount(code, count, entity, message), with 'dummy' in
     * unused slots. For example, after a second added requester bob it appends "
     * updateCount(2,2,'bob','dummy'); ".
     */
    private void updateCount(int counter,String entity,String errMsg)
    {
        switch(counter)
        {
            case 0:
                updateImportStatus(" updateCount(0, 0,'"+entity+"','dummy'); ");

                break;
            case 1:
                updateImportStatus(" updateCount(1,"+totalRequestersCount+",'dummy','dummy'); ");

                break;
            case 2:
                // The entity is JS-encoded before it is quoted; if encoding throws, this status is
                // dropped without notice.
                try {
                    updateImportStatus(" updateCount(2," + addedRequestersCount + ",'" + XSSEncoder.getInstance().encodeJS(entity) + "','dummy'); ");
                }catch (Exception e){

                }
                break;
            case 3:
                try {
                    updateImportStatus(" updateCount(3," + updatedRequestersCount + ",'" + XSSEncoder.getInstance().encodeJS(entity) + "','dummy'); ");
                }catch (Exception e){

                }
                break;
            case 4:
                try {
                    updateImportStatus(" updateCount(4," + failedRequestersCount + ",'" + XSSEncoder.getInstance().encodeJS(entity) + "','dummy'); ");
                }catch (Exception e){

                }
                break;
            case 5:
                try {
                    // Only this code carries a message, encoded like the entity names above.
                    updateImportStatus(" updateCount(5, 0,'dummy', '" + XSSEncoder.getInstance().encodeJS(errMsg) + "'); ");
                }catch (Exception e){

                }
                break;
            case 6:
                updateImportStatus(" updateCount(6,"+ checkUsersCount +",'dummy','dummy'); ");
                break;
            case 7:
                updateImportStatus(" updateCount(7,"+ delReqCount +",'dummy','dummy'); ");
                break;
            case 8:
                updateImportStatus(" updateCount(8,"+ delTechCount +",'dummy','dummy'); ");
                break;
            case 9:
                updateImportStatus(" updateCount(9,"+ errorId +",'dummy','dummy'); ");
                break;

        }
    }


    String getErrorMessage(int errorCode)
    {
        String exceptionStr="";
        try
        {
            // If the lookup throws, exceptionStr is still empty, so the caller gets "Unknown
            // Error".
            exceptionStr=ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorCode);

        }
        catch(Exception e)
        {

            exceptionStr=exceptionStr+"Unknown Error";
            e.printStackTrace();
        }
        return exceptionStr;
    }


    private StringBuffer getOperations() {

        String str="";
        // A missing or empty attribute starts a new empty buffer.
        str=(String)session.getAttribute("ADI_PROGRESS");
        if(str!=null && !str.equals(""))
        {
        return new StringBuffer(str);
        }
        else
        return new StringBuffer();
    }

    private void setOperations(StringBuffer sb)
    {
            session.setAttribute("ADI_PROGRESS",sb.toString());

    }

    /**
     * The read, append and write run under this importer's lock, so two status events on one
     * instance cannot overwrite each other. The attribute holds the whole history, which grows
     * with each event.
     */
    public synchronized void updateImportStatus(String str)
    {
        StringBuffer sb=getOperations();
        logger.log(Level.INFO,"ADImporter.updateImportStatus >>> "+str);
        sb.append(str);
        setOperations(sb);

    }
}
