package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAPIUtil
{
    private static Logger logger = Logger.getLogger(UserAPIUtil.class.getName());
	
	public JSONArray getPortalTechnicianHelpdeskDetails(ArrayList<Long> userIDs) throws Exception
	{
		JSONArray toReturn = new JSONArray();
		JSONObject jObj = getPortalTechnicianHelpDeskIDs(userIDs);
		
		if( (jObj != null) && (jObj.length() >0) )
		{
			for(Long userID : userIDs)
			{
				// Every user ID must be a key in jObj, or getJSONArray throws and the whole call
				// fails. An empty or null jObj yields an empty array.
				JSONArray temp = jObj.getJSONArray(userID.toString());
				DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
				
				JSONObject userJSON = new JSONObject();
				userJSON.put("name" , userDO.getFirstValue("AaaUser", "FIRST_NAME"));
				userJSON.put("id" , userID);
				userJSON.put("associated_portals" , temp);
				toReturn.put(userJSON);
			}
		}
		return toReturn;
		
	}
	
	
	/**
	 * Keep this in step with removeTablesForAEbuild, which drops the tables these columns come
	 * from.
	 */
	public void removeColumnsForAEBuild(SelectQuery query) 
	{
    	query.removeSelectColumn(Column.getColumn("SDUserProjectRoles","PROJECTROLEID"));
    	query.removeSelectColumn(Column.getColumn("ProjectRoles","ROLENAME"));
    	query.removeSelectColumn(Column.getColumn("SRApproverDetails","APPROVERSTATUS")); 
        query.removeSelectColumn(Column.getColumn("UserManager","MANAGERROLE"));
        query.removeSelectColumn(Column.getColumn("TECHNICIANSTATUS","STATUS"));
    }
	
	/**
	 * A table name absent from the list is ignored. Only its first occurrence is removed.
	 */
	public void removeTablesForAEbuild(List allTables) 
 	{
		allTables.remove("SDUserProjectRoles");
        allTables.remove("ProjectRoles");
        allTables.remove("SRApproverDetails");
        allTables.remove("UserManager");
        allTables.remove("TECHNICIANSTATUS");
 	}
	
	public void userUpdateHandler(APIRequest apiRequest, DataObject dObj, Entity entity) throws Exception {
		UserBean inputJSON = (UserBean) apiRequest.inputData.getCurrentBeanObject();
		Boolean isLoginEnabled = inputJSON.isLoginEnabled();
		Long userID  = apiRequest.inputData.getCurrentEntityID(); 
		EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
		Row sdrow = dObj.getFirstRow("SDUser");
		String isFrom = inputJSON.optString("isFrom");
		if(isFrom != null && !"".equals(isFrom) && "LDAP".equals(isFrom))
		{
			sdrow.set("LDAP_ID",inputJSON.optString("ldap_id"));
			sdrow.set("USER_DN",inputJSON.optString("dn"));
		}
		// Telephony runs before updateRow so the cleared SIPUSER and EXTENSION are part of this
		// update.
		handleTelephonyForUser(inputJSON,sdrow);
		dObj.updateRow(sdrow);
		if(dObj.containsTable("SDUserProfile")){
			Row row = dObj.getFirstRow("SDUserProfile");
			if(row.get("TIMEZONEID") == null){
				// Raw offset excludes daylight saving, so the zone chosen reflects standard time
				// only.
				TimeZone defaultTime = TimeZone.getDefault();
				row.set("TIMEZONEID",ServiceDeskUtil.getInstance().getTimeZoneId(defaultTime.getRawOffset()));
				dObj.updateRow(row);
			}
		}
		// Approver details are removed only when the key is present, non-null and false. Both the
		// rows in dObj and the stored details are deleted.
		if( (inputJSON.has("service_request_approver")) && (!inputJSON.isNull("service_request_approver")) && (!inputJSON.getBoolean("service_request_approver")) ) 
		{
			 if(dObj.containsTable("SRApproverDetails") ) {
	            	dObj.deleteRows("SRApproverDetails", new Criteria(Column.getColumn("SRApproverDetails", "APPROVER"), userID, 0));
	            }
	            List<Long> users = new ArrayList<Long>(1);
	            users.add(new Long(userID));
	            UserAdminUtil.getInstance().deleteApproverDetails(users);
		}

		if (inputJSON.isPOApprover() == false && dObj.containsTable("POApproverDetails")) {
			Row row = dObj.getFirstRow("POApproverDetails");
			// The PO approver row is kept, with its limit reset to -1.00.
			row.set("CEILINGLIMIT", "-1.00");
			dObj.updateRow(row);
		}
		if(!ServiceDeskUtil.getInstance().isAssetBuild()){ 
			AeSdpBridgeInterface sdpBridge;
			sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			if (!ServiceDeskUtil.getInstance().isAssetBuild() && !"technician".equals(entity.getName())) {
					if ((inputJSON.has("requester_allowed_to_view")) && (!inputJSON.isNull("requester_allowed_to_view"))) {
						// Manager links are removed when the requester's view level equals the
						// own-request level.
						if (sdpBridge.getMANAGERROLE_OWN_REQUEST().intValue() == inputJSON.getInt("requester_allowed_to_view")) {
							dObj.deleteRows("UserManager",
									new Criteria(Column.getColumn("UserManager", "USERID"), userID, 0));
						}
					}
			}
		}
		// Sessions are invalidated and the account-ID cache dropped before the login row is
		// deleted. Helpdesk ownership is removed only outside an MDH setup.
		if (isLoginEnabled == false) {
			if (dObj.containsTable("AaaAccount")) {
				UserAdminUtil.getInstance().invalidateSessions((Long) dObj.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
				MDHUsers.getInstance().removeAccountIdCache(userID);
			}
			dObj.deleteRows("AaaLogin",
					new Criteria( Column.getColumn("AaaLogin", "USER_ID"), apiRequest.inputData.getCurrentEntityID(), 0));
			if (!MDHSettings.getInstance().isMDHSetup()) {
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("HelpDeskOwners", "OWNEDBY"), apiRequest.inputData.getCurrentEntityID(), 0));
			}

		}
		// Only an explicit null for project_roles clears roles, and only the first row is deleted.
		if (inputJSON.has("project_roles") && inputJSON.isNull("project_roles") && dObj.containsTable("SDUserProjectRoles")){
				dObj.deleteRow(dObj.getFirstRow("SDUserProjectRoles"));
		}
		if (MDHSettings.getInstance().isMDHSetup() && isEsmDirectory(entity.getName()) && dObj.containsTable("PortalUsers")) {
			dObj.deleteRow(dObj.getFirstRow("PortalUsers"));
		}
		
		if(dObj.containsTable("AaaLogin")){
			setAccountInfo(inputJSON, dObj, entity);
		}
		Row aaaRow = dObj.getFirstRow("AaaUser");
		if(aaaRow.get("DESCRIPTION") == null)
		{
			// A null description is replaced with "-".
			aaaRow.set("DESCRIPTION","-");
			dObj.updateRow(aaaRow);
		}
		if(!MDHSettings.getInstance().isMDHSetup()) {
			addDynamicUsers(dObj);
		}
		if (inputJSON.has("department")) {
			handleDepartmentChanges(inputJSON, oldBean, dObj, userID);
		}
		// The Datacenter role is pushed only when login was enabled both before and after this
		// update. The DC flags are removed afterwards so they stay out of the bean.
		if(isEsmDirectory(entity.getName())){
			if(inputJSON.isLoginEnabled() && ( (UserBean) oldBean ).isLoginEnabled() ) // dynamic privilege changes need to update role info for Datacenter
			{
				if (MDHUsers.getInstance().isPortalTechnician(userID, MDHSettings.getInstance().getDefaultHelpdeskId()) ) { // it should be tech in helpdesk
					Long accID = (Long) dObj.getFirstRow("AaaAccount").get("ACCOUNT_ID");
					String roleName = isDCRoleExistForUser(accID); // check if a DC role exists for the user
					if(roleName != null) {
						inputJSON.setEnableDCLogin(true);
						inputJSON.setDCRole(roleName);
						updateUserInfoToIntegrationApp(apiRequest, inputJSON, dObj);
						inputJSON.remove("enableDCLogin");
						inputJSON.remove("dc_role");
					}
				}
			}
			
		}
	}
	
	private void handleTelephonyForUser(UserBean inputJSON, Row sdRow) throws Exception {
		if(inputJSON.has("enable_telephony") && inputJSON.getBoolean("enable_telephony")){
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
	    	sdpBridge.registerExtension(inputJSON.get("sip_user").toString());
		}
		else
		{
			sdRow.set("SIPUSER",null);
			sdRow.set("EXTENSION",null);
		}
	}
	
	/**
	 * The role lookup runs against the default helpdesk, and the caller's helpdesk is restored
	 * even on failure. An admin role outranks a guest role; null means neither is held.
	 */
	private String isDCRoleExistForUser(Long accID) throws Exception
	{
		Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
		String toReturn = null;
		try{
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			Hashtable userRoles = getAllRolesForUser(accID);
			if( (userRoles.containsKey(getRoleId("DCAdmin"))) || (userRoles.containsKey(getRoleId("MDMPAdmin"))) )
			{
				toReturn = "DCAdmin";
			}
			else if((userRoles.containsKey(getRoleId("DCGuest"))) || (userRoles.containsKey(getRoleId("MDMPGuest"))))
			{
				toReturn = "DCGuest";
			}
		}
		catch(Exception e ){
			e.printStackTrace();
			throw e;
		}
		finally{
			MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
		}
		return toReturn;
	}
	
	public void addDynamicUsers(DataObject userDO) throws Exception
    {
         try {
        	 DataObject dObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
        	 if(dObject !=null && dObject.containsTable("HelpDeskDetails")) {
        				 Long helpdeskId = null;
        				 boolean isAllUserAsReq = false;
        				 Long ownedBy = null;
        				 Row rowObj = null;
        				 Criteria cri = null;
        				 // Generated values are filled first so a new user has a USER_ID before it
        				 // is read. Only helpdesks with a non-null IS_ALLUSER_AS_REQUESTER are
        				 // processed, and each must have a HelpDeskOwners row.
        				 userDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().fillGeneratedValues(userDO);
        				 DataObject existUserDO = getUserDO((Long) userDO.getFirstRow("AaaUser").get("USER_ID"));
        				 Iterator it = dObject.getRows("HelpDeskDetails");
     					 while(it.hasNext()){
     						 rowObj = (Row)it.next();
     						 helpdeskId = (Long)rowObj.get("ID");
     						if(rowObj.get("IS_ALLUSER_AS_REQUESTER") != null) { 
         						isAllUserAsReq = (Boolean) rowObj.get("IS_ALLUSER_AS_REQUESTER");
         						cri = new Criteria(Column.getColumn("HelpDeskOwners","HELPDESKID"),helpdeskId,0);
         						ownedBy = (Long) dObject.getRow("HelpDeskOwners",cri).get("OWNEDBY");
         						checkDynamicUserCriteria(userDO, dObject, helpdeskId, ownedBy, isAllUserAsReq,existUserDO);
     						}
     					 }
        	 }
                
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
	
	/**
	 * For each SDUser row, the thread-local helpdesk and user are switched to the given helpdesk
	 * and its owner, and restored in the finally block. Exceptions inside the loop, including the
	 * null USERID one, are printed and not rethrown. A missing SDUser table does throw.
	 */
	private void checkDynamicUserCriteria(DataObject userDO, DataObject dObject, Long helpdeskID, Long ownedBy, boolean isAllUserAsReq,DataObject existUserDO) throws Exception {
		if(userDO.containsTable("SDUser")) {
			Row rowObj = null;
			Long userID = null;
			Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
			Long oldUserID = MDHThreadLocal.getUserId();
			DataObject reqDO = null;
			Long accID = getAccountID(userDO);
			try {
				Iterator it = userDO.getRows("SDUser");
				while(it.hasNext()){
					reqDO = ResourcesUtil.getInstance().constructDataObject();
					rowObj = (Row)it.next();
					userID = (Long)rowObj.get("USERID");
					if(userID == null) {
						throw new Exception("USERID and CIID cannot be NULL.");
					}
					MDHThreadLocal.setHelpdeskId(helpdeskID);
					MDHThreadLocal.setUserId(ownedBy);
					// When not all users are requesters, a user who fails the helpdesk's dynamic
					// criteria is removed. A requester is removed only if not a portal technician,
					// and a technician only if not the portal owner. User validation is skipped
					// only for this step and restored afterwards.
					if(!isAllUserAsReq){
						if(applyDynamicUserCriteria(userDO, dObject, helpdeskID, userID)) {
							reqDO =addOrUpdatePortalRequesterEntry(userID,accID,userDO,existUserDO);
						}
						else{
							Boolean isPortalTech = MDHSettings.getInstance().isPortalTechnicianAlreadyExist(userID);
							Boolean skipUserValidation  = MDHThreadLocal.skipUserValidation();
							try{
								MDHThreadLocal.setUserSkipValidation(true);
								if(isPortalRequesterAlreadyExist(userID,helpdeskID) && (!isPortalTech) ) {
									deleteUserDetails1(userID ,"SDUser", APIContext.getLoggedInUserId(), true );
								}
								else if( isPortalTech && (!MDHSettings.getInstance().isPortalOwner(userID))) {
									deleteTechnicianFromAction(new String[]{ userID.toString() }, true);
								}
							}
							catch(Exception e){
								e.printStackTrace();
								throw e;
							}
							finally{
								MDHThreadLocal.setUserSkipValidation(skipUserValidation);
							}
						}
	        		} else {
	        			 reqDO =addOrUpdatePortalRequesterEntry(userID,accID,userDO,existUserDO);
	                }
					if(reqDO != null) {
						// If userDO already holds the same SDAuthorizedRole row (same account,
						// role and helpdesk), that row is dropped from reqDO first, so the merge
						// below does not add it twice.
						if(userDO.containsTable("SDAuthorizedRole") && reqDO.containsTable("SDAuthorizedRole")) {
							Row row = reqDO.getFirstRow("SDAuthorizedRole");
							Criteria cri = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"),row.get("ACCOUNT_ID"),0);
							cri = cri.and(new Criteria(Column.getColumn("SDAuthorizedRole","ROLE_ID"),row.get("ROLE_ID"),0));
							cri = cri.and(new Criteria(Column.getColumn("SDAuthorizedRole","HELPDESKID"),row.get("HELPDESKID"),0));
							Row sdRow = userDO.getRow("SDAuthorizedRole",cri);
							if(sdRow != null ) {
								reqDO.deleteRow(row);
							}
						}
						userDO.merge(reqDO);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
				MDHThreadLocal.setUserId(oldUserID);
			}
		}
		else {
			throw new Exception("SDUser table is not exists in userDO.");
		}
	}
	
	public Boolean isUserAssociatedManually(Long userID ) throws Exception
	{
		Boolean toReturn = false ; 
		SelectQuery sql = new SelectQueryImpl( Table.getTable("PortalUserAssociation"));
		sql.addSelectColumn(Column.getColumn("PortalUserAssociation","*"));
		sql.setCriteria(new Criteria(Column.getColumn("PortalUserAssociation", "USERID"),userID,0));
		DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		if(dObj != null && dObj.containsTable("PortalUserAssociation") )
		{
			toReturn = true;
		}
		return toReturn;
	}
	
	/**
	 * A null userDO means an existing user, so rows are written directly. Otherwise they are
	 * merged into userDO for the caller to persist. A null IS_ALLUSER_AS_REQUESTER counts as
	 * false.
	 */
	public void associatePortalUsers(Long userID , DataObject userDO) throws Exception {
		Long accID = null;
		Boolean isPortalAdd = false;
		if(userDO != null) {
			accID = getAccountID(userDO);
			isPortalAdd = true;
		}
		DataObject reqDO = addOrUpdatePortalRequesterEntry(userID,accID,userDO,isPortalAdd);
		DataObject dObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
		Boolean isAllUserAsReq = (Boolean) DBUtilities.getInstance().getResultObject("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"),MDHThreadLocal.getHelpdesk(),0), "IS_ALLUSER_AS_REQUESTER");
		if((isAllUserAsReq == null) || (!isAllUserAsReq)) {
			// A manual association row is recorded only when no dynamic criterion already matches
			// the user.
			if(userDO == null || (!applyDynamicUserCriteria(userDO, dObject, MDHThreadLocal.getHelpdesk(), userID))) {
				DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
				Row portalAssRow = new Row("PortalUserAssociation");
				portalAssRow.set("CRITERIAID", handleDynamicCriteriaForUser("is","OR"));
				portalAssRow.set("USERID", userID);	
				dObj.addRow(portalAssRow);
				if(isPortalAdd) {
					reqDO.merge(dObj);
				}
				else{
					ResourcesUtil.getInstance().add(dObj);
				}
			}
		}
		if(isPortalAdd) {
			// Additions by anyone other than the portal owner get a VerifyUsers row. The system
			// user is used when no user is set on the thread. This expects reqDO to hold a
			// PortalUsers row.
			if(!MDHSettings.getInstance().isPortalOwner(MDHThreadLocal.getUserId()) && ( (isAllUserAsReq == null) || (!isAllUserAsReq) ) ) {
				Long loggUserID = MDHThreadLocal.getUserId();
				if(loggUserID == null) {
					loggUserID = ServiceDeskUtil.getInstance().getSystemUser();
				}
				Row portalRow = reqDO.getFirstRow("PortalUsers");
				Row row = new Row("VerifyUsers");
				row.set("ID",portalRow.get("ID"));
				row.set("USERID",portalRow.get("USERID"));
				row.set("CREATEDBY",loggUserID);
				row.set("CREATEDTIME",new Long(System.currentTimeMillis()));
				userDO.addRow(row);
			}
			userDO.merge(reqDO);
		}
	}
	
	/**
	 * Errors are returned as a failed 4004 response rather than thrown. The transaction is always
	 * ended, but is committed only on success.
	 */
	public JSONObject associatePortalUsers(APIRequest apiRequest) throws Exception {
		JSONObject jObj = new JSONObject();
		try{
			apiRequest.beginTxn();
	        Long userID = apiRequest.inputData.getEntityId();
	        if( (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")  || ServiceDeskUtil.getInstance().isRestrictedAccess() ) && !isSiteAdminAllowedForUser(userID) ) // Add restricted site filter
	        {
	        	throw new SDPAPIException(4002);
	        }
	        if(isUserExcludedFromPortal(userID)) {
	        	throw new SDPAPIException("sdp.api.user.associate.user.in.excluded.list", 4001,"associate_to_instance");
	    	}
	        if(!MDHUsers.getInstance().isPortalUser(userID)) {
	        	associatePortalUsers(userID,null);
	        	apiRequest.commitTxn();
	        	jObj = getAPIResponse("success" ,2000,new com.adventnet.servicedesk.utils.SDResourceBundle(apiRequest.userId).getString("sdp.purchase.request.associate.pr.success"));
	        }
	        else { 
	        	// An existing portal user is reported as a failure and nothing is committed.
	        	jObj = getAPIResponse("failed" ,4001,new com.adventnet.servicedesk.utils.SDResourceBundle(apiRequest.userId).getString("sdp.api.user.associate.exist.in.portal"));
	        }
		}   
		catch (Exception e) {
			logger.log(Level.INFO, "Exception while association portalusers : "+e.getMessage() );
			e.printStackTrace();
			jObj = getAPIResponse("failed" ,4004,e.getMessage());
        } 
    	finally{
    		apiRequest.endTxn();
    	}
        return jObj;
	}
	
	/**
	 * Returns false when no "is not" user criterion exists.
	 */
	public Boolean isUserExcludedFromPortal(Long userID) throws Exception
	{
		Long criteriaID = getDynamicCriteriaID("is not","User");
		if(criteriaID != null)
		{
			SelectQuery sql = new SelectQueryImpl( Table.getTable("PortalUserAssociation"));
			sql.addSelectColumn(Column.getColumn("PortalUserAssociation","*"));
			Criteria cri = new Criteria ( Column.getColumn("PortalUserAssociation", "CRITERIAID"), criteriaID , 0); 
			cri = cri.and(new Criteria(Column.getColumn("PortalUserAssociation", "USERID"),userID,0));
			sql.setCriteria(cri);
			DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
			if(dObj != null && dObj.containsTable("PortalUserAssociation") )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only the portal owner may dissociate. Any exception, including the 4002 check, is rethrown
	 * as 4004.
	 */
	public APIResult dissociatePortalusers(APIRequest apiRequest) throws Exception
	{
		try{
			if( !MDHSettings.getInstance().isPortalOwner() ) 
    		{
				throw new SDPAPIException(4002);
    		}
			Long [] userIDs = null;
			if(apiRequest.isBulkOperation())
			{
				 userIDs = apiRequest.inputData.getEntityIDs();
			}
			else
			{
				userIDs = new Long[1];
				userIDs[0] = apiRequest.inputData.getEntityId();
			}
			dissociatePortalUsers(userIDs,apiRequest);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while dissociating user from instancce : "+e.getMessage() );
			e.printStackTrace();
			throw new SDPAPIException(4004 ,"dissociate_from_instance");
		}
		return new APIResult(apiRequest.er);
	}

}
