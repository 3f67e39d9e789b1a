package com.adventnet.servicedesk.setup.util;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 *   User Related Util functions
 */
public class UserAdminUtil {
	private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

	public void setVIPIconWithName(TransformerContext tableContext,String propName) throws Exception{
		Boolean isVIPUser = (Boolean)tableContext.getAssociatedPropertyValue("ISVIPUSER");
		if(propName != null){
			Boolean isOnBehalfVIPUser = (Boolean)tableContext.getAssociatedPropertyValue("ONBEHALFOFVIP");
			// In the requester column a VIP on-behalf user also shows the icon. The on-behalf
			// column uses only the on-behalf flag, which may be null.
			if(("Requester".equals(propName) || "REQUESTER_NAME".equals(propName)) && isOnBehalfVIPUser != null && isOnBehalfVIPUser){
				isVIPUser = isOnBehalfVIPUser;
			}else if("OnBehalfOf".equals(propName) || "OBOUSER_NAME".equals(propName)){
				isVIPUser = isOnBehalfVIPUser;
			}
		}
		String reqName = (String) tableContext.getRenderedAttributes().get("VALUE");
		String attrKey = "VALUE";
		// An empty VALUE falls back to TRIMMED_VALUE, and the result is written back under
		// whichever key was read.
		if("".equals(reqName)){
			reqName = (String) tableContext.getRenderedAttributes().get("TRIMMED_VALUE");
			attrKey = "TRIMMED_VALUE";
		}
		String value = getRequesterNameWithVIPIcon(reqName,isVIPUser);
		tableContext.getRenderedAttributes().put(attrKey,value);
	}    
	
	public static void assignReportingToField(Long userid, Long managerid){
		try{
			Criteria crit = new Criteria(Column.getColumn("SDUser", "USERID"), userid, QueryConstants.EQUAL);			
			DataObject reportingToDO = DataAccessUtil.getInstance().get("SDUser", crit);
			if(!reportingToDO.isEmpty() && reportingToDO.containsTable("SDUser")){
				Row row = reportingToDO.getFirstRow("SDUser");
				// Writing only on a change avoids an update when the manager is already set. A
				// null managerid throws here and is caught below.
				if(!managerid.equals(row.get("REPORTINGTO"))) {
					row.set("REPORTINGTO", managerid);
					reportingToDO.updateRow(row);
					ResourcesUtil.getInstance().update(reportingToDO);
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO,"!!!Exception while assigning reportingTo field in the table. {0}",e.getMessage());
			e.printStackTrace();
		}		
	}	
	
	public static Long getUserIdBasedOnObjectGUID(String objectGUID) throws Exception{
		Long userid = null;
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDUser"));
		sq.addSelectColumn(Column.getColumn("ADUserProps", "*"));
		sq.addSelectColumn(Column.getColumn("SDUser", "*"));
		Join j = new Join("SDUser", "ADUserProps", new String[] { "USERID" }, new String[] { "USERID" }, 1);
		sq.addJoin(j);
		Criteria crit = new Criteria(Column.getColumn("ADUserProps", "OBJECTGUID"), objectGUID, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
		crit = crit.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
		sq.setCriteria(crit);
		DataObject getUserIDForGUID = DataAccessUtil.getInstance().get(sq);
		if (!getUserIDForGUID.isEmpty() && getUserIDForGUID.containsTable("ADUserProps")) {
			Row r1 = getUserIDForGUID.getFirstRow("ADUserProps");
			// Only active users that pass the MDH user criteria match. The first row wins, and
			// null means no match.
			userid = (Long) r1.get("USERID");
		}
		return userid;
	}
	
	public static void addingObjectGUIDForUser(Long userid, String objectGuid, String disN, String lookupObjectGUID, String userPrincialName, boolean userUpdatedBasedOnGUID){
		try{
			Row r1 = new Row("ADUserProps");
			r1.set("USERID",userid);
			// r1 holds only USERID at this point, so the lookup matches by user; the same row is
			// then reused to add or update.
			DataObject adImportDO = DataAccessUtil.getInstance().get("ADUserProps",r1);		
			r1.set("DISTINGUISHEDNAME",disN);
			r1.set("OBJECTGUID",objectGuid);
			r1.set("LOOKUP_OGUID", lookupObjectGUID);
			r1.set("USERPRINCIPALNAME", userPrincialName);
			if(!userUpdatedBasedOnGUID){
			    if(adImportDO.containsTable("ADUserProps")){
			    	// An existing row switches this call to an update even though the caller did
			    	// not ask for one.
			    	userUpdatedBasedOnGUID = true;
			    	logger.log(Level.INFO,"USER ID {0} is not updated based on objectguid and already an entry exist in aduserprops for that userid",userid);
			    }else{  
			        adImportDO.addRow(r1);
			        ResourcesUtil.getInstance().add(adImportDO);
			    }
			}
			if(userUpdatedBasedOnGUID){
				logger.log(Level.INFO,"User ID {0} is updated based on object guid",userid);
				adImportDO.updateRow(r1);
				ResourcesUtil.getInstance().update(adImportDO);
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while adding entry in ADUSERPROPS table {0}",e.getMessage());
			e.printStackTrace();
		}
	}
	
	public static boolean checkAndAssignReportingTo(String managerDisN, Long userid){
		boolean isAdded = false;
		try{
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDUser"));
			sq.addSelectColumn(Column.getColumn("ADUserProps", "*"));
			sq.addSelectColumn(Column.getColumn("SDUser", "*"));
			Join j = new Join("SDUser", "ADUserProps", new String[] { "USERID" }, new String[] { "USERID" }, 1);
			sq.addJoin(j);
			Criteria crit = new Criteria(Column.getColumn("ADUserProps", "DISTINGUISHEDNAME"), managerDisN, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
			crit = crit.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
			sq.setCriteria(crit);
			DataObject getUserIDForDisN = DataAccessUtil.getInstance().get(sq);
			if (!getUserIDForDisN.isEmpty() && getUserIDForDisN.containsTable("ADUserProps")) {
					// The manager is assigned only when exactly one active user has this DN. An
					// ambiguous match returns false.
					if(getUserIDForDisN.size("ADUserProps")==1){
						Row r1 = getUserIDForDisN.getFirstRow("ADUserProps");
						Long managerUserID = (Long) r1.get("USERID");
						assignReportingToField(userid,managerUserID);
						// This is true even when assignReportingToField catches and logs a
						// failure.
						isAdded = true;
					}else{
						isAdded = false;
					}
			}else{
				isAdded = false;
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while checkingandAssigning the manager based on DisN {0}",e.getMessage());
			e.printStackTrace();
		}
	     return isAdded;
	}

    /**
     * Method to get the cached map of role id to role name
     * @return Map
     * @throws Exception
     */
	public Map getUserRoles() throws Exception {
		// Unlike the VIP list, this load is not locked, so concurrent callers may each run the
		// query. The LinkedHashMap keeps query order.
		Map roles = (Map) CacheUtil.getFromCache("USER_ROLES");
		if (roles == null) {
			roles = new LinkedHashMap();
			SelectQuery sqImpl = AdminSelectQueryUtil.getInstance().getRoleSelectQuery();
			DataObject dObject = ResourcesUtil.getInstance().get(sqImpl);
			if (dObject.containsTable("AaaRole")) {
				Iterator it = dObject.getRows("AaaRole");
				while (it.hasNext()) {
					Row roleRow = (Row) it.next();
						Long role_id = (Long) roleRow.get("ROLE_ID");
						String role_Name = (String) roleRow.get("NAME");
						roles.put(role_id, role_Name);
				}
			}
			List tableNames = new ArrayList();
			tableNames.add("AaaRole");
			tableNames.add("SDRoles");
			// The cache entry is registered against both role tables.
			CacheUtil.addToCache("USER_ROLES", roles, tableNames);
		}
		logger.log(Level.FINE, "List of Roles ::{0}", roles);
		return roles;
	}
	 
	public Vector getRequesterSecondaryEmail(Long userID) throws Exception{
		Vector mailvector = new Vector();
		try {
			Criteria userCrit = new Criteria(Column.getColumn("RequesterEMailIDs", "USERID"), userID, QueryConstants.EQUAL);
			mailvector =  DBUtilities.getInstance().getResultVector("RequesterEMailIDs", userCrit, "EMAILID");
		 }   
		  catch (Exception e) {
			e.printStackTrace();
		}
		// A failed lookup is logged and leaves the empty vector, so callers get no addresses
		// instead of an exception.
		return mailvector;
	}
	public String getSecondaryEmailofRequester(Long userID) throws Exception{
		Vector mailList = getRequesterSecondaryEmail(userID);
		StringBuilder mailIdSB = new StringBuilder();
		int mailSize = mailList.size();
		// Addresses are joined by newlines, and an empty string is returned when there are none.
		for(int j=0; j<mailSize; j++) {
			if(j != 0 && j < mailSize) {
				mailIdSB.append("\n");
			}
			mailIdSB.append(mailList.get(j));
		}
		return mailIdSB.toString();
	}
	public boolean checkSecondaryReqEmail(Long userID,String[] mailArray) throws Exception{
		try {
			Criteria userCrit = new Criteria(Column.getColumn("RequesterEMailIDs", "USERID"), userID, QueryConstants.EQUAL);
			Criteria mailcrit = new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), mailArray, QueryConstants.IN);
			DataObject dataObject = DataAccessUtil.getInstance().get("RequesterEMailIDs",userCrit.and(mailcrit));
			// This is true when any of the given addresses is stored for the user. A failure
			// returns false.
			return dataObject.containsTable("RequesterEMailIDs");
		}   
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void updateRequesterEmailIdsToDB(DataObject doToAddMail,String emailList,Long userId,Boolean isImportedUser) throws Exception {
			// Imported users keep their stored alternate addresses. All other users have theirs
			// deleted before the new list is added.
			if(!isImportedUser) {
				deleteUserAlternateMailIds(userId);
			}
			addRequesterEmailIdsToDB(doToAddMail,emailList,userId);
	}
	private void addRequesterEmailIdsToDB(DataObject userDO,String emailList,Object userId) throws Exception{
		if (emailList != null) {
			StringTokenizer emails = new StringTokenizer(emailList ,",");
			Row requesterEmail = null;
			while (emails.hasMoreTokens()) {
				String listMailId = (String)emails.nextToken();
				if(!("null").equals(listMailId)) {
					requesterEmail = new Row("RequesterEMailIDs"); 
					requesterEmail.set("USERID", userId);
					requesterEmail.set("EMAILID", listMailId);
					// Rows are only added to the DataObject here, so the caller must persist it.
					userDO.addRow(requesterEmail);
				}
			}
		}
	}

	public void deleteUserAlternateMailIds(Long userID ) throws Exception{
		Criteria emailCrit = new Criteria(Column.getColumn("RequesterEMailIDs", "USERID"), userID, QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(emailCrit);
	}
	/**
	 * This is static, so all instances share one lock for loading the VIP list.
	 */
	private static Integer syncInt = new Integer(1);
	 public ArrayList getVipUserList() throws Exception{
		 ArrayList vipUsers = (ArrayList) CacheUtil.getFromCache("VIPUSERS_LIST");
	        if (vipUsers == null) 
	        {
	            // check the cache again under the lock so only one thread loads the list
	            synchronized (syncInt) 
	            {
	                vipUsers = (ArrayList) CacheUtil.getFromCache("VIPUSERS_LIST");
	                if (vipUsers == null) {
	                	vipUsers = new ArrayList();
	                	SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SDUser"));
	                    sqi.addSelectColumn(Column.getColumn("SDUser", "USERID"));
	                    Criteria crit = new Criteria(Column.getColumn("SDUser", "ISVIPUSER"),true,QueryConstants.EQUAL);
	                    sqi.setCriteria(crit);
	                    DataObject vipUserDO = DataAccessUtil.getInstance().get(sqi);
	                    if(vipUserDO.containsTable("SDUser")){
	                    	Iterator it = vipUserDO.getRows("SDUser");
	                    	while(it.hasNext()){
	                    		Row vipUserRow = (Row) it.next();
	                    		vipUsers.add((Long) vipUserRow.get("USERID"));
	                    	}
	                    }
	                	List tableNames = new ArrayList();
						tableNames.add("SDUser");
	                	CacheUtil.addToCache("VIPUSERS_LIST", vipUsers, tableNames);
	                }
	            }
	        }
	        logger.log(Level.FINE, "List of vipUsers ::{0}", vipUsers);
		return vipUsers;
	 }
	 
	public JSONObject getLicenseDetailsJson() throws Exception{
		ConcurrentHashMap prop = ServiceDeskUtil.getInstance().getLicenseProperties();
		JSONObject licenceInfo = new JSONObject();
		String noOfUsers = (String)prop.get("NoOfUsers");
		licenceInfo.put("LICENSE_VIOLATED", false);
		// && binds tighter than ||, so this returns early for an unlimited license, or for an org
		// admin on an MDH setup.
		if("unlimited".equals(noOfUsers) || ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup()) {
			return licenceInfo;
		}
		// Any value other than "unlimited" must be numeric, or parseInt throws
		// NumberFormatException.
		int noUsers = Integer.parseInt(noOfUsers);
		int techCount = getTechnicianCount();
		if(techCount > noUsers) {
			licenceInfo.put("LICENSE_VIOLATED", true);
		}
		// This key holds the licensed limit, not the counted technicians. With a limit of 5 and 6
		// technicians, LICENSE_VIOLATED is true.
		licenceInfo.put("TECHNICIAN_ACTUAL_COUNT", noUsers);
		licenceInfo.put("TECHNICIAN_LOGIN_COUNT", techCount);		
		return licenceInfo;
	}  
	
	public Long validateAndGetUserIdForAPI(JSONObject userJSON, Long currentUserId) throws Exception{
		Long userId = null;
		// email_id takes precedence over name. With neither key, null is returned.
		if (userJSON.has("email_id")){
			String userEmail = userJSON.getString("email_id");
			userId = ServiceDeskUtil.getInstance().getUserIdForMail(userEmail);
			if(userId == null){
				String currentUserEmail = ServiceDeskUtil.getInstance().getUserEMailID(currentUserId);
				// An unmatched address still resolves to the current user when it equals their
				// address, ignoring case.
				if(userEmail.equalsIgnoreCase(currentUserEmail)){
					return currentUserId;
				}
			}
		}else if(userJSON.has("name")){
			String userName = userJSON.getString("name");
			userId = ServiceDeskUtil.getInstance().getUserIdForName(userName);
			if(userId == null){
				String currentUserName = ServiceDeskUtil.getInstance().getUserName(currentUserId);
				if(userName.equalsIgnoreCase(currentUserName)){
					return currentUserId;
				}
			}
		}
		return userId;
	}
		
	public Long validateAndGetTechIdForAPI(JSONObject techJSON, Long siteId, Long currentTechId) throws Exception{
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		// -1 marks an absent id. Email is tried only then, and name only when email is also
		// absent.
		Long techId = techJSON.optLong("id", -1l);
		if(techId == -1l){
			String techEmail = techJSON.optString("email_id", null);
			if(techEmail != null){
				techId = ServiceDeskUtil.getInstance().getUserIdForMail(techEmail);
			}else{
				String techName = techJSON.optString("name", null);
				if(techName != null){
					techId = sdUtil.getUserIdForName(techName);
				}
			}
		}
		if(techId == null || techId == -1l){
			return null;
		}
		else if(techId.equals(currentTechId)){
			return currentTechId;
		}
		siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId,7);
		// A resolved site of 0 becomes null before the technician lookup.
		if(siteId != null && siteId.equals(0L)){
			siteId = null;
		}
		Hashtable technicians = sdUtil.getAllTechnician(siteId);
		if(technicians != null && technicians.containsKey(techId)){
			return techId;
		}else{
			return null;
		}
	}
	
	public Long validateAndGetTechIdForWorkOrderAPI(JSONObject techJSON, Long siteId) throws Exception{
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long techId = techJSON.optLong("id", -1l);
		if(techId == -1l){
			String techEmail = techJSON.optString("email_id", null);
			if(techEmail != null){
				techId = sdUtil.getUserIdForMail(techEmail);
			}else{
				String techName = techJSON.optString("name", null);
				if(techName != null){
					techId = sdUtil.getUserIdForName(techName);
				}
			}
		}
		if(techId == null || techId == -1l){
			return null;
		}
		// Unlike validateAndGetTechIdForAPI, there is no current-technician shortcut, so every id
		// must pass the site check.
		siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId,7);
		if(siteId != null && siteId.equals(0L)){
			siteId = null;
		}
		Hashtable technicians = sdUtil.getAllTechnician(siteId);
		if(technicians != null && technicians.containsKey(techId)){
			return techId;
		}else{
			return null;
		}
	}
	
	public JSONObject getTrimmedUserForAPI(Long userId, Boolean selectAll) throws Exception{
		if(userId != null){ 
			DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
			boolean isSystemUser = userId.equals(ServiceDeskUtil.getInstance().getSystemUser());
			if(userDO.containsTable("PortalUsers") || isSystemUser){
				// Inactive portal users are excluded unless selectAll is set. The system user is
				// accepted even without a PortalUsers row.
				if(!selectAll && !isSystemUser){
					String isActive = (String) userDO.getFirstValue("PortalUsers", "STATUS");
					if(!"ACTIVE".equals(isActive)){
						return null;
					}
				}
				String userName = (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
				String emailId = null;
				if(userDO.containsTable("AaaContactInfo")){
					emailId = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
				}
				Boolean isVIPUser = (Boolean) userDO.getFirstValue("SDUser", "ISVIPUSER");
				JSONObject userJSON = new JSONObject().put("id", userId)
													  .put("name", userName)
													  .put("email_id", (emailId == null ? JSONObject.NULL : emailId))
													  .put("is_vipuser", isVIPUser)
													  .put("profile_pic", UserAPIUtil.getInstance().getUserProfilePicPath(userId,"user"));
				return userJSON;
			}
		}
		return null;
	}
	
	public JSONObject getTrimmedTechForAPI(Long userId) throws Exception{
		JSONObject userJSON = null;
		if((userId != null)){
			Map allTech = ServiceDeskUtil.getInstance().getAllTechnician();
			// Non-technicians give null, and the name comes from the cached technician map.
			if(allTech.containsKey(userId)){
				userJSON = new JSONObject().put("id", userId)
										   .put("name", allTech.get(userId));
			}
		}
		return userJSON;
	}
	
	public ArrayList getTechList(ArrayList userids) throws Exception{
		ArrayList<Long> userIDs = new ArrayList();
		for(Object userid : userids){
			// Ids are parsed through toString, so strings and numbers are both accepted. Matches
			// are returned as strings.
			userIDs.add(Long.parseLong(userid.toString()));
		}
		int div_number = 10000;
		logger.log(Level.FINE,"USERID TO ISTECHLIST IS "+userids);
		ArrayList techList = new ArrayList();
		HashMap adconfigvalues = ADUtil.getInstance().getADConfigDetails();
        if(adconfigvalues.containsKey("BATCH_VALUE")){
            // BATCH_VALUE from the AD configuration overrides the default batch size of 10000.
            div_number = Integer.parseInt((String)adconfigvalues.get("BATCH_VALUE"));
        }
		int orig_size = 0;
		int flag = div_number;
		// large lists are looked up in batches of the configured size
		if(userIDs.size() >= div_number){
			while(true){
		       // The batch runs from orig_size up to div_number, which is an end index and not a
		       // length. For 25000 ids and a batch of 10000 the ranges are [0,10000),
		       // [10000,20000) and [20000,25000), and the loop stops once the end index reaches
		       // the list size.
		       ArrayList<Long> subList = new ArrayList(userIDs.subList(orig_size,div_number));
		       JSONObject techIds = UserAPIUtil.getInstance().getPortalTechnicianHelpDeskIDs(subList);
		       if(techIds != null && techIds.length()>0){
		       	   for(Long userID: subList){
		       	   	    // getJSONArray throws when an id is missing from the response, so every id
		       	   	    // in the batch must come back as a key.
		       	   	    JSONArray temp = techIds.getJSONArray(userID.toString());
		       	   	    if(temp != null && temp.length()>0){
			       	   	    techList.add(String.valueOf(userID));
			       	   	}
		       	   }
		       }
		       if(div_number == userIDs.size()){
		       	   break;
		       }
		       else if(div_number+flag < userIDs.size()){
		       	   orig_size = orig_size + flag;
		       	   div_number = div_number+flag;
		       }
		       else{
		       	   orig_size = orig_size + flag;
		       	   div_number = userIDs.size();
		       }
	   	   }
		}
		else{
			JSONObject techIds = UserAPIUtil.getInstance().getPortalTechnicianHelpDeskIDs(userIDs);
			if(techIds != null && techIds.length()>0){
				for(Long userID: userIDs){
					JSONArray temp = techIds.getJSONArray(userID.toString());
					if(temp != null && temp.length()>0){
						techList.add(String.valueOf(userID));
					}
				}				  
			}
		}
		return techList;
	}
}
