package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAPIUtil {

	private static Logger logger;

	public Boolean compareStringList(JSONObject newUserBean,JSONObject oldUserBean ,String key ) {
		// A missing or null key counts as an empty list, so absent against [] gives false.
		JSONArray newArray= !newUserBean.isNull(key)? newUserBean.getJSONArray(key):new JSONArray();
		JSONArray oldArray=!oldUserBean.isNull(key)? oldUserBean.getJSONArray(key):new JSONArray();
		int newLen =newArray.length(), oldLen = oldArray.length();
		if (newLen ==oldLen) {
			ArrayList<String> newList = new ArrayList<>(), oldList = new ArrayList<>();
			for (int index=0; index<newLen; index++) {
				newList.add(newArray.get(index).toString());
				oldList.add(oldArray.get(index).toString());
			}
			// Order is ignored, so ["a","b"] against ["b","a"] gives false. Elements are compared
			// by their string form.
			if (!(newList.containsAll(oldList))) {
			 	return true;
			}
		}
		else{
			return true;	
		}
		return false;
	}



	/**
	 * Returns true when the "id" of the two lookup objects differs. A missing or non-object value
	 * counts as id 0. getLong throws if an object has no "id".
	 */
	public Boolean compareLookUPFields(JSONObject newUserBean,JSONObject oldUserBean ,String key ) {
		JSONObject newVal = newUserBean.optJSONObject(key);
		JSONObject oldVal = oldUserBean.optJSONObject(key);
		Long newId=0L,oldId=0L;
		if(newVal!=null){
			newId=newVal.getLong("id");
		}
		if(oldVal!=null){
			oldId=oldVal.getLong("id");
		}
		
		// equals compares the boxed values; == would compare Long references.
		if(!newId.equals(oldId)){
			return true;
		}
		return false;
	}

	/**
	 * Returns true when the "value" strings differ. An absent object counts as "", and get throws
	 * if an object lacks "value".
	 */
	public Boolean compareDateFields(JSONObject newUserBean,JSONObject oldUserBean ,String key ) {
		JSONObject newVal = newUserBean.optJSONObject(key);
		JSONObject oldVal = oldUserBean.optJSONObject(key);
		String newDate="", oldDate ="";
		if(newVal!=null){
			newDate=newVal.get("value").toString();
		}
		if(oldVal!=null){
			oldDate=oldVal.get("value").toString();
		}
		
		if(!newDate.equals(oldDate)){
			return true;
		}
		return false;
	}
	

	
    public JSONObject getTechnicianDetails(Long userID) throws Exception{
    	EntityOrRelationshipResponse er = getTechnicianDetailsERResponse(userID);
    	return er.getResultJSON(EntityOperation.GET);
    }

    /**
     * associated_sites must be present or getJSONArray throws. The derived refer-site ids are
     * added to the technician as associated_refer_sites.
     */
    public EntityOrRelationshipResponse getTechnicianDetailsERResponse(Long userID) throws Exception{
    	APIRequest request = SDPAPIUtil.invokeAPICall("technician", userID, EntityOperation.GET, null, null, null, null, true, true, false, MDHThreadLocal.getUserId(), true, null, false );
    	JSONObject jsonObject = request.result.getResultJSON(EntityOperation.GET);
    	JSONObject techJSON = jsonObject.getJSONObject("technician");
    	techJSON.put("associated_refer_sites", getReferSitesArray(techJSON.getJSONArray("associated_sites")));
    	EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("technician", false);
    	er.setData(techJSON);
    	EntityMessages messages = new EntityMessages(userID);
    	er.addMessages(messages);
    	return er;
    }

	/**
	 * Ids come back as strings, appended in the order of the given sites with no removal of
	 * repeats.
	 */
	private JSONArray getReferSitesArray(JSONArray associated_sites) throws Exception {
		JSONArray toReturnArray = new JSONArray();
		for(int index=0;index<associated_sites.length();index++){
			JSONObject jObj = associated_sites.getJSONObject(index);
			ArrayList<Long> referList =  SiteUtil.getInstance().getSitesForConfig(7, "refer", jObj.getLong("id"));
			for (Long id : referList)
			{
				toReturnArray.put(id.toString());
			}
		}
		return toReturnArray;
	}
	
	/**
	 * Matching is exact and case-sensitive. Only one flag is set, and any other value, null
	 * included, goes to setFromModule.
	 */
	public void setOperationMode(AddCIForm form, String editMode) throws Exception {
		if("dynamicUser".equals(editMode)){
			form.setDataFromDynamicUserAdd(true);
		}
		else if("API".equals(editMode)){
			form.setIsDataFromApi(true);
		}
		else if("ADHandler".equals(editMode)){
			form.setDataFromADImport(true);
		}
		else if("MailAPI".equals(editMode)){
			form.setDataFromMailAPI(true);
		}
		else if("LDAP".equals(editMode)){
			form.setDataFromLDAPImport(true);
		}
		else if("csvImport".equals(editMode)){
			form.setDataFromCSVFile(true);
		}
		else{
			form.setFromModule(editMode);	
		}
	}
	
	public DataObject handleHistoryForAddOperation(AddCIForm form,Object userID, String userName) throws Exception {
		DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
		Long operationTime = new Long(System.currentTimeMillis());
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Falls back to the system user when no user is set for the call.
		if(userId == null){userId = ServiceDeskUtil.getInstance().getSystemUser();}
		Row userHistory = new Row("UserDeptHistory");
		userHistory.set("USERID", userID);
		userHistory.set("EDITMODE", CMDBUtil.getInstance().getI18nKeyForEditMode(form));
		userHistory.set("OPERATIONTIME",operationTime);//No I18N
		userHistory.set("UPDATEDBY",userId);//No I18N
		dObj.addRow(userHistory);
		// The history row must be in dObj before HISTORYID is read back, because the detail row is
		// built from that value.
		Row row = CMDBUtil.getInstance().constructRowForCIHistory(dObj.getFirstValue("UserDeptHistory", "HISTORYID"), "User", "added", "-", "-", "-", "-", 1, userName, "UserDeptHistoryDetails");
		dObj.addRow(row);
		return dObj;
	}

	/**
	 * Every table is left-joined so users without contact rows still match. A null argument drops
	 * its filter. Only ACTIVE users match, and the email may be the contact email or a requester
	 * email. The first AaaUser row wins when several match, and null is returned when none match.
	 */
	public Long getUserID(String emailId, String first_name) throws Exception {
		Long toReturnId = null;
		List<String> tables = Arrays.asList(new String[]{"AaaUser", "SDUser", "AaaUserContactInfo", "AaaContactInfo", "RequesterEMailIDs"});
		boolean[] isLeftJoins = new boolean[tables.size()];
		Arrays.fill(isLeftJoins, true);
		Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"),"ACTIVE", 0);
		if (first_name != null) {				
			cri = cri.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),first_name, 0, false));
		}
		if (emailId != null) {
			Criteria emailCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"),emailId, 0, false);
			emailCriteria = emailCriteria.or(new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"),emailId, 0, false));//No I18N
			cri = cri.and(emailCriteria);
		}
		cri = cri.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
		SelectQuery sql = QueryConstructor.get(tables, isLeftJoins, cri);
		DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		if (dObj != null && dObj.containsTable("AaaUser")) {
			Row row = dObj.getFirstRow("AaaUser");
			toReturnId = (Long) row.get("USER_ID");
		}
		return toReturnId;
	}

	/**
	 * True whenever no HELPDESKID is found, which includes an attachment id with no row at all.
	 */
	public Boolean isCommonAttachment(String id) throws Exception {
		Boolean toReturnBoolean = false;
		Criteria cri = new Criteria(Column.getColumn("UserAttachments", "ATTACHMENTID"), id, 0);
		Object helpdeskID = DBUtilities.getInstance().getResultObject("UserAttachments", cri, "HELPDESKID");
		if(helpdeskID == null){
			toReturnBoolean = true;
		}
		return toReturnBoolean;
	}

    public String associateSiteToTech(String[] techIdArray, Long siteID) throws Exception
    {
    	for(int i=0;i<techIdArray.length;i++){
    		// Technicians already mapped to siteID are skipped. A null site is sent to the API as
    		// id "-1", both for a null siteID and for a null entry in the cached list.
    		Vector<Long> siteIds = ServiceDeskUtil.getInstance().getUserSiteMappingCache(Long.valueOf(techIdArray[i]));
    		if(!siteIds.contains(siteID)){
    			JSONObject inputJSON = new JSONObject();
    			JSONObject siteObj = new JSONObject();
				if(siteIds.contains(null)){
					siteIds.remove(null);
					siteObj.put("id","-1");
				}
				JSONArray jArray = UserAPIUtil.getInstance().getJSONArrayForAPI(new ArrayList<>(siteIds));
				if(siteID == null){
					jArray.put(new JSONObject().put("id", "-1"));
				}
				else{
					jArray.put(new JSONObject().put("id", siteID));	
				}
				if(siteObj.has("id")){
					jArray.put(siteObj);
				}
				inputJSON.put("associated_sites", jArray); 
				APIRequest apiRequest = SDPAPIUtil.invokeAPICall("technician", Long.valueOf(techIdArray[i]), EntityOperation.UPDATE, inputJSON, null, null, null, true, true, false, ServiceDeskUtil.getInstance().getUserId(), true, null, false );
				// Stops at the first failed update and returns its first message, so earlier
				// technicians in the array keep the change. Null means every update succeeded.
				if(apiRequest.er.getFinalStatus().equals(MessageType.FAILED)){
					logger.log(Level.INFO, "Error while associating sites in SDTechnicianDefAction :"+((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages") );
					return  ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
				}
    		}
    	}
    	return null;
    }
    
    public String dissociateSiteToTech(String[] techIdArray, Long siteID) throws Exception
    {
    	for(int i=0;i<techIdArray.length;i++){
    		Vector<Long> siteIds = ServiceDeskUtil.getInstance().getUserSiteMappingCache(Long.valueOf(techIdArray[i]));
    		// Only technicians mapped to siteID are touched. In the service desk build, sites
    		// whose refer value equals siteID are also dropped. When siteID is null, sites with a
    		// null refer value are dropped instead.
    		if(siteIds.contains(siteID)){
    			siteIds.remove(siteID);
    			
    			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
    				Map referSites = ServiceDeskUtil.getInstance().getPureReferedSites(new Integer(7));
        			Set referSitesSet = referSites.keySet();
        			if(referSites.size() > 0){
        				if(siteID == null){
        					Long siteReferValue = null;
        					for (Object id : referSitesSet){
        						siteReferValue = (Long) referSites.get(id);
        						if(siteReferValue == null){
        							siteIds.remove(id);
        						}
        					}
        				}
        				else{
        					Long siteReferValue = null;
        					for (Object id : referSitesSet){
        						siteReferValue = (Long) referSites.get(id);
        						if(siteID.equals(siteReferValue)){
        							siteIds.remove(id);
        						}
        					}
        				}
        			}
    			}
    			// Queues are collected from siteID alone, so mapping rows for queues of the
    			// dropped refer sites are left in place.
    			ArrayList<Long> roleAssociationforGroups = this.getTechSupportGroupForSite(new Vector<Long>(Collections.singleton(siteID)), Long.valueOf(techIdArray[i]));
	    			
    			JSONObject inputJSON = new JSONObject();
    			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
    				//Associate the Support Groups of the Sites  - starts
    				JSONArray sgArray = this.getJSONArrayForAPI(this.getTechSupportGroupForSite(siteIds, Long.valueOf(techIdArray[i])));
    				inputJSON.put("support_group", sgArray); 
    				//Associate the Support Groups of the Sites  - ends
    			}
    			JSONObject siteObj = new JSONObject();
				if(siteIds.contains(null)){
					siteIds.remove(null);
					siteObj.put("id","-1");
				}
				JSONArray jArray = UserAPIUtil.getInstance().getJSONArrayForAPI(new ArrayList<>(siteIds));
				if(siteObj.has("id")){
					jArray.put(siteObj);
				}
				inputJSON.put("associated_sites", jArray); 
    			
				APIRequest apiRequest = SDPAPIUtil.invokeAPICall("technician", Long.valueOf(techIdArray[i]), EntityOperation.UPDATE, inputJSON, null, null, null, true, true, false, ServiceDeskUtil.getInstance().getUserId(), true, null, false );
				if(apiRequest.er.getFinalStatus().equals(MessageType.FAILED)){
					logger.log(Level.INFO, "Error while Dissociating sites in SDTechnicianDefAction :"+((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages") );
					return  ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
				}
				// Role mappings are deleted only after the update succeeded, so a failed update
				// leaves them untouched.
				Criteria delCrit = new Criteria(Column.getColumn("QueueRoleToUserMapping", "QUEUEID"), roleAssociationforGroups.toArray(), 8);
				delCrit = delCrit.and(new Criteria(Column.getColumn("QueueRoleToUserMapping", "USERID"), Long.valueOf(techIdArray[i]), 0));
				ResourcesUtil.getInstance().delete(delCrit);
				
    		}
    	}
    	return  null;
    }
    
    
	/**
	 * Returns the technician's support groups that belong to the given sites
	 */
	private ArrayList<Long> getTechSupportGroupForSite(Vector<Long> siteIds, Long techID) throws Exception {
			ArrayList<Long> toReturnList = new ArrayList<Long>();
			Long siteID = null;
			DataObject dObj2 = ServiceDeskUtil.getInstance().getQueueTechnicianCache();
			DataObject quDO = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
			// A queue is kept when its SITEID is in siteIds. A null SITEID matches only if siteIds
			// holds null.
			Iterator itr = dObj2.getRows("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), techID, 0));
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				Row quRow = quDO.getRow("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), row.get("QUEUEID"), 0));
				if(siteIds.contains(quRow.get("SITEID"))){
					toReturnList.add((Long)row.get("QUEUEID"));
				}
			}
			return toReturnList;
	}

	public Boolean isUserExistInDomain(Long domainId) throws  Exception {
		Boolean toReturn = false;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUser"));
		sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		sql.addSelectColumn(Column.getColumn("SDUser", "DOMAIN_ID"));
		Criteria cri = new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), domainId, 0);
		cri = cri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0));
		sql.setCriteria(cri);
		// One row is enough to prove existence.
		Range range = new Range(0,1);
		sql.setRange(range);
		DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		if(dObj!= null && dObj.containsTable("SDUser")){
			toReturn = true;
		}
		return toReturn;
	}


	public Boolean isValidEmail(String email) throws Exception{
		Boolean toReturn  = false;
		if(email != null && email.contains("@") && email.contains("."))
		{
			Long atTheRateCount = email.codePoints().filter(ch -> ch == '@').count();
			if(atTheRateCount > 1){
				return toReturn;
			}
			String subString = email.substring(email.indexOf("@"),email.length());
			if(subString.contains("."))
			{
				toReturn = true;
			}
		}
		return toReturn;
	}

	/**
	 * Builds a user_suggestions filter from whichever identifiers are present. The first child is
	 * always joined with "and", and later ones use operator, which defaults to "and". Keys other
	 * than domain use "contains".
	 */
	private JSONObject getListInfoForUserImport(JSONObject jObj, String operator) throws Exception{
		String[] uniqueIdentifies = { "name", "email_id", "secondary_emailids", "login_name", "domain"};
		JSONArray childArray = new JSONArray();
		Boolean isFirstCondition = true;
		if(operator == null){
			operator = "and";
		}
		for (String key : uniqueIdentifies) {
			if (!jObj.isNull(key)) {
				JSONObject childObj = new JSONObject();
				// Domain id uses "equal", and only when there is no id does the name fall back to
				// "contains". A domain with neither still adds a child holding only
				// logical_operator.
				if("domain".equals(key)){
					JSONObject domainJSON = jObj.getJSONObject("domain");
					if(!domainJSON.isNull("id")){
						childObj.put("field", "domain.id");
						childObj.put("value", domainJSON.getLong("id"));
						childObj.put("condition", "equal");
					}
					else if(!domainJSON.isNull("name")){
						childObj.put("field", "domain.name");
						childObj.put("value", domainJSON.get("name").toString());
						childObj.put("condition", "contains");
					}
				}
				else{
					childObj.put("condition", "contains");
					childObj.put("field", key);
					childObj.put("value", jObj.get(key).toString());	
				}
				if (!isFirstCondition) {
					childObj.put("logical_operator", operator);
				} else {
					childObj.put("logical_operator", "and");
					isFirstCondition = false;
				}	
				childArray.put(childObj);
			}
		}
		JSONObject parentObj = new JSONObject();
		parentObj.put("field", "operation_type");
		parentObj.put("condition", "contains");
		parentObj.put("value", "user_suggestions");
		parentObj.put("children", childArray);
		return parentObj;
	}

	/**
	 * Returns userID only when the associate_to_instance status is "success". Otherwise it returns
	 * null, and it logs only when that key is present.
	 */
	private Long associateUserToInstance(Long userID ) throws Exception {
		Long toReturn = null;
		APIResult result = SDPAPIUtil.invokeAPICall("user",userID, EntityOperation.ADD,null, null, "associate_to_instance",false,   null, false, null ).result;
		JSONObject statusObj = result.er.getResultJSON(EntityOperation.ADD);
		if(statusObj.has("associate_to_instance")){
			JSONObject resStatus = statusObj.getJSONObject("associate_to_instance").getJSONObject("response_status");
			if("success".equals(resStatus.getString("status"))){
				toReturn = userID;
			}
			else { 
				logger.log(Level.INFO, "PORTALID : "+MDHThreadLocal.getHelpdesk());
				logger.log(Level.INFO, "USERID : "+userID);
				logger.log(Level.INFO, "Exception while trying to import users into the instance : "+ resStatus.getString("message"));
				Thread.dumpStack();
			}
		}
		return  toReturn;
	}

	/**
	 * Returns the new user's id on success and null on any other final status.
	 */
	private Long addNewUser(JSONObject inputJSON ) throws Exception {
		Long toReturn = null;

		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("user",null, EntityOperation.ADD, inputJSON, null,null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true );
		JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.ADD);
		if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){
			JSONObject userResponseJSON = (JSONObject) resultJSON.opt("user");
			toReturn = userResponseJSON.getLong("id");
		}
		else{
			logger.log(Level.INFO, "PORTALID : "+MDHThreadLocal.getHelpdesk());
			logger.log(Level.INFO,"User add failed in from the instance");
			logger.log(Level.INFO, "Error while adding user :"+((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages") );
			Thread.dumpStack();
		}
		return toReturn;
	}

	public Long importNewUserInSchedule(JSONObject jObj) throws Exception {
		Long toReturn = null;
		// Runs only when there is no user in the thread but a helpdesk is set, and the
		// CreateRequester role must be allowed for the helpdesk. Otherwise it returns null.
		if(MDHThreadLocal.getUserId()==null && MDHThreadLocal.getHelpdesk()!=null){
			DataObject dObj = DBUtilities.getInstance().getRows("HelpdeskAllowedRoles", new Criteria(Column.getColumn("HelpdeskAllowedRoles", "ROLE_ID"),getRoleId("CreateRequester"),0));
			if (dObj != null && dObj.containsTable("HelpdeskAllowedRoles")) {
				toReturn = addOrAssociateUserIntoInstance(jObj,true,true);
			}
		}
		else{
			logger.log(Level.INFO, "MDHThreadLocal.getUserId() : "+MDHThreadLocal.getUserId());
			logger.log(Level.INFO, "MDHThreadLocal.getHelpdesk() : "+MDHThreadLocal.getHelpdesk());
			logger.log(Level.INFO, "User id is present in threadlocal or helpdeskid is mandatory to add user. So it is not schedule call. Hence ignoring the user add");
			Thread.dumpStack();
		}
		return toReturn;
	}

}
