package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for the user API that keep roles, sites, queues and escalations consistent when a user
 * is saved.
 */
public class UserAPIUtil {

	private static Logger logger;

	/**
	 * This method is used to clear technician association from site, group 
	 * @param vec	Site ids the business rules and SLAs are associated with
	 * @param techId 	User Ids
	 * @throws Exception 
	 */
	public void clearTechAssociation(Vector vec, Vector techId) throws Exception
	{		
		if(vec.size()==0){
			return;
		}
		logger.log(Level.FINE, "input for clearTechAssociation"+vec+"---"+techId);
		//for default site 
		Boolean defaultSite = false;
		// Only the String "-1" marks the default site; a numeric -1 is not matched. It is removed
		// from the caller's vector and matched as a null SITEID in both the rule and SLA queries.
		if(vec.contains("-1")){
			defaultSite=true;
			vec.remove("-1");
		}
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("RuleDefinition"));		
		String[] bCol = {"RULEID"};
		String[] rCol = {"RULEID"};
		Join j = new Join("RuleDefinition", "Rule_SelectQuery",bCol, rCol,1);	
		sqImpl.addJoin(j);			
		String[] bCol2 = {"RULEID"};
		String[] rCol2 = {"RULEID"};
		Join j1 = new Join("RuleDefinition", "Rule_ActionsMap",bCol2, rCol2,1);	
		sqImpl.addJoin(j1);

			
			Criteria c10 = null;
			if(vec.size()!=0){
				c10 = new Criteria(Column.getColumn("RuleDefinition", "SITEID"),(Object[])vec.toArray(),8);
			}
			if(defaultSite){
				if(c10 !=null){
					c10 = c10.or(new Criteria(Column.getColumn("RuleDefinition", "SITEID"),null,0));
				}else{
					c10 = new Criteria(Column.getColumn("RuleDefinition", "SITEID"),null,0);
				}
			}
			sqImpl.setCriteria(c10);
		
		sqImpl.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
		sqImpl.addSelectColumn(Column.getColumn("Rule_SelectQuery", "*"));
		
		DataObject dob = DataAccessUtil.getInstance().get(sqImpl);
		logger.log(Level.FINE, "Business rule dob---->"+dob);
		//for each Rule id 
		if(dob.containsTable("Rule_SelectQuery")){
			Iterator itr = dob.getRows("Rule_SelectQuery");
			while(itr.hasNext())
			{
				Row rule_SQL = (Row)itr.next();
				if(rule_SQL.get("QUERYID")!=null){
					SelectQueryImpl sqi = (SelectQueryImpl)QueryUtil.getSelectQuery((Long)rule_SQL.get("QUERYID"));
					// The stored query is copied with techId taken out of its criteria and saved
					// as a new query row. The rule is then pointed at the new QUERYID; the old
					// query row is not touched here.
					sqi.setCriteria(UserAdminUtil.getInstance().processSelectQueryCriteria(sqi.getCriteria(), techId));
					DataObject tempDO1 = ResourcesUtil.getInstance().constructDataObject();
					Row tempRow1=QueryUtil.addSelectQueryIntoDO(sqi, tempDO1);
					ResourcesUtil.getInstance().add(tempDO1);
					Long queryID = (Long)tempRow1.get("QUERYID");
					rule_SQL.set("QUERYID",queryID);
					dob.updateRow(rule_SQL);
				}				
			}
		}
		
		DataObject dob32 = ResourcesUtil.getInstance().update(dob);

		logger.log(Level.FINE, "Business rule dob32---->"+dob32);
		
		SelectQueryImpl sqImpl2 = new SelectQueryImpl(Table.getTable("SLADefinition"));
		Join j11 = new Join("SLADefinition", "SLAEscalation",new String[]{"SLAID"}, new String[]{"SLAID"},1);	
		sqImpl2.addJoin(j11);
		Join j8 = new Join("SLAEscalation", "EscalateToMediator",new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"},1);	
		sqImpl2.addJoin(j8);
		Join j9 = new Join("EscalateToMediator", "EscalateToN",new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"},1);	
		sqImpl2.addJoin(j9);
		Join j10 = new Join("EscalateToN", "AaaUser",new String[]{"USERID"}, new String[]{"USER_ID"},1);	
		sqImpl2.addJoin(j10);


		Criteria c12 = null;
		if(vec.size()!=0){
			c12 = new Criteria(Column.getColumn("SLADefinition", "SITEID"),(Object[])vec.toArray(),8);
		}
		if(defaultSite){
			if(c12 !=null){
				c12 = c12.or(new Criteria(Column.getColumn("SLADefinition", "SITEID"),null,0));
			}else{
				c12 = new Criteria(Column.getColumn("SLADefinition", "SITEID"),null,0);
			}
		}
		sqImpl2.setCriteria(c12);
		sqImpl2.addSelectColumn(Column.getColumn("SLADefinition", "*"));
		sqImpl2.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
		sqImpl2.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
		sqImpl2.addSelectColumn(Column.getColumn("EscalateToN", "*"));
		sqImpl2.addSelectColumn(Column.getColumn("AaaUser", "*"));

		DataObject dob2 = DataAccessUtil.getInstance().get(sqImpl2);
		logger.log(Level.FINE, "SLADefinition dob2---->"+dob2);
		HashSet hashset = new HashSet();
		if(dob2.containsTable("EscalateToN")){
			Iterator itr2 = dob2.getRows("EscalateToN");
			while(itr2.hasNext()) {
				Row sla_esc = (Row)itr2.next();
				Object techId1 = sla_esc.get("USERID");
				logger.log(Level.FINE, "SLADefinition techId1---->"+techId1);
				// Vector.contains uses equals, so techId must hold the same type as the USERID
				// values read from the row (a Long 5 does not match a String "5"); otherwise
				// nothing is collected.
				if(techId1!=null && techId.contains(techId1) ){
					hashset.add(sla_esc.get("ESCALATETOID"));
				}
			}			
			if(hashset != null) {
				// Deletes only those escalation rows whose ESCALATETOID was collected above and
				// whose USERID is one of the given technicians.
				Criteria c1 =new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"),hashset.toArray(),8);

				c1 = c1.and(new Criteria(Column.getColumn("EscalateToN", "USERID"),(Object[])techId.toArray(),8));
				ResourcesUtil.getInstance().delete(c1);
				logger.log(Level.FINE, "SLADefinition c1---->"+c1);
			}
		}
	}
	
	
	/**
	 * This method is used to get difference of sites from two JSONArray
	 * @return 	Ids of the old sites that are not in the new sites
	 */
	private Vector getSiteDiff(JSONArray newSites, JSONArray oldSites){		
		Vector toReturn = new Vector();
		for(int i=0;i<oldSites.length();i++){
			toReturn.add(oldSites.getJSONObject(i).get("id"));
		}
		
		for(int i=0;i<oldSites.length();i++){
			for (int j=0;j<newSites.length();j++){
				if(oldSites.get(i) == JSONObject.NULL){
					break;
				}
				if(oldSites.getJSONObject(i).get("id").equals(newSites.getJSONObject(j).get("id"))){
					// Vector.remove drops only the first equal id.
					toReturn.remove(oldSites.getJSONObject(i).get("id"));
					break;
				}
			}
		}		
		return toReturn;
	}
	
	private void handleUserRoleDetails(DataObject dObj, APIRequest apiRequest) throws Exception{
		
		UserBean inputJSON = (UserBean) apiRequest.inputData.getCurrentBeanObject();
		// Guest role cleanup runs only when an account row is present.
		if (dObj.containsTable("AaaAccount")) {
			inputJSON.getAssociatedSites();
			dObj.getFirstRow("AaaAccount").get("ACCOUNT_ID").toString();
			removeSDGuestForTechnician(dObj,apiRequest);
		}
		if (MDHSettings.getInstance().isITHelpdesk()) {
			updateUserInfoToIntegrationApp(apiRequest, inputJSON, dObj);
		}
	}
	
	private void updateUserInfoToIntegrationApp(APIRequest apiRequest, UserBean inputJSON, DataObject dObj) throws Exception {
		EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
		// DC sync runs for every operation; oldBean may be null on add, which updateSDPUserToDC
		// allows.
		updateSDPUserToDC(dObj, apiRequest.inputData.getCurrentBeanObject(), oldBean);
        if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && EntityOperation.ADD != apiRequest.operation){
            JSONObject jObj = oldBean.optJSONObject("domain"); 
        	String oldDomain = null;
        	if(jObj !=null && jObj.has("name")){
            	oldDomain = jObj.optString("name");
            }		
        }
	}
	
	private void removeSDGuestForTechnician(DataObject dObj, APIRequest apiRequest) throws Exception{
		// This applies only to the technician entity, and only rows in the pending dObj are
		// removed.
		if("technician".equals(apiRequest.inputData.getEntity().getName())){
			UserBean inputJSON = (UserBean) apiRequest.inputData.getCurrentBeanObject();
			JSONArray rolesList = inputJSON.getAssociatedRoles();
			Long roleID = getRoleId("SDGuest");
			if(!isDataExistInInput(roleID,rolesList)){
				dObj.deleteRows("SDAuthorizedRole", new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"), roleID, 0));
			}
		}
	}

	/**
	 * Returns false for a null id. Every entry needs a numeric "id", or getLong throws.
	 */
	public Boolean isDataExistInInput(Long id, JSONArray list) throws Exception{
		Boolean toReturn=false;
		if(id!=null){
		for(int i=0;i<list.length();i++){
			JSONObject jObj = list.getJSONObject(i);
			if(id.equals(jObj.getLong("id"))){
				toReturn=true;
			}
		}
		}
		return toReturn;
	}
	
	/**
	 * Sessions for the account are invalidated only when its role set changed.
	 */
	private void handleUserSession(UserBean inputJSON, Long entityID, Long accID) throws Exception {
		Boolean  inValid= isRoleChangedForUser(inputJSON, entityID, accID);
		if (inValid) {
			UserAdminUtil.getInstance().invalidateSessions(accID);
		}
	}
	
	/**
	 *	This method is used to check whether role is changed or not for given user 
	 * @param inputJSON
	 * @param entityID
	 * @param accID
	 * @throws Exception 
	 */
	private Boolean isRoleChangedForUser(UserBean inputJSON, Long entityID, Long accID) throws Exception{
		Boolean toReturn = false;
		
		JSONArray rolesJArray = inputJSON.getAssociatedRoles();
			// A missing or empty roles array reports no change, so sessions are kept.
			if((rolesJArray != null) && (rolesJArray.length() > 0)) {
				Hashtable userRoles = getAllRolesForUser(accID);
				ArrayList user_roles = Collections.list(userRoles.keys());
				Long resId = getRoleId("Resources not in any site");
				Long viewReqID = getRoleId("ViewRequestsNotInAnySite");
				Long viewRequester = getRoleId("ViewRequester");
				Long id = null;
				// These three roles are dropped from both the stored and the given lists, so
				// adding or removing only them never counts as a role change.
				user_roles.remove(resId); user_roles.remove(viewReqID); user_roles.remove(viewRequester);
				int len =rolesJArray.length();
				ArrayList givenRoles = new ArrayList();	
				for(int i=0;i<len;i++) {
					JSONObject jObj = rolesJArray.getJSONObject(i);
					id = jObj.getLong("id");
					if(!(resId.equals(id) || viewReqID.equals(id) || viewRequester.equals(id))){
						givenRoles.add(jObj.get("id").toString());
					}
				}
				toReturn =compareRoles(givenRoles, user_roles);
		}
		return toReturn;
	}
	
	/**
	 * Returns true when the role sets differ. Stored ids are compared as strings against the given
	 * ids, e.g. given ["5","7"] against stored {5,7} gives false, and against stored {5} gives
	 * true.
	 */
	private boolean compareRoles(ArrayList assigned_roles, ArrayList user_roles)throws Exception {
		if(user_roles.size()==assigned_roles.size()) {
			for(int r=0; r<user_roles.size(); r++) {
				if(!assigned_roles.contains(String.valueOf(user_roles.get(r)))) {
					return true;
				}
			}
		} else {
			return true;
		}
		return false;
	}
	
	/**
	 * A null new array means no change. Otherwise, arrays of different length count as changed,
	 * and equal lengths count as changed only if some new id is missing from the old. For example,
	 * new [2,1] against old [1,2] gives false. oldJArray must be non-null whenever newJArray is.
	 */
	public Boolean compareJSONArray(JSONArray newJArray, JSONArray oldJArray) throws Exception{
		if(newJArray != null) {
			if(newJArray.length() == oldJArray.length()) {
				ArrayList oldList = new ArrayList();
				for(int i=0;i<oldJArray.length();i++){
					JSONObject jObj = oldJArray.getJSONObject(i);
					oldList.add(jObj.getLong("id"));
				}
				ArrayList newList = new ArrayList();
				for(int i=0;i<newJArray.length();i++){
					JSONObject jObj = newJArray.getJSONObject(i);
					newList.add(jObj.getLong("id"));
				}
				if(oldList.containsAll(newList)){
					return false;
				}else{ return true; }
			} else{ return true;}
		} else { return false; }
	}
	
	private void associateSites(DataObject dObj, UserBean inputJSON) throws Exception{
		ArrayList givenSiteList = getIDsList(inputJSON.getJSONArray("given_associated_sites"));	
		//for default site
		Row row = dObj.getRow("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), "-1", 0));
		if(row != null){
			row.set("SITEID", null);			
			dObj.updateRow(row);
			givenSiteList.add(null);
		}
		
		Iterator itr = dObj.getRows("UserSiteMapping");
		while(itr.hasNext()) {
			Row userSiteRow = (Row)itr.next();
			// Every mapping row is tied to the first AaaUser row's id.
			userSiteRow.set("USERID", dObj.getFirstRow("AaaUser").get("USER_ID"));
			// Sites not in given_associated_sites keep whatever ISADMIN they already had. The JSON
			// id and SITEID must be of the same type to match.
			if (givenSiteList.contains(userSiteRow.get("SITEID"))) {
				userSiteRow.set("ISADMIN", (boolean) true);
			}
			dObj.updateRow(userSiteRow);
		}
	}
	
	private ArrayList getIDsList(JSONArray jArray) throws Exception{
		ArrayList toReturn = new ArrayList();
		if(jArray != null) {
			for(int i=0;i<jArray.length();i++){
				JSONObject jObj = jArray.getJSONObject(i);
				toReturn.add(jObj.get("id"));
			}
		}
		return toReturn;
	}

	private void setQueueAssociation(DataObject dObj,  APIRequest apiRequest) throws Exception{
		String[] associatedQueues = null;
		Object userID = apiRequest.inputData.getCurrentEntityID();
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();;
		// Group ids are kept as strings for the queue criteria below.
		if(inputJSON.has("support_group")) {
			JSONArray jArray =inputJSON.getJSONArray("support_group");
			int len = jArray.length();
			associatedQueues = new String[len];
			for(int i=0;i<len;i++){
				JSONObject jObj = jArray.getJSONObject(i);
				associatedQueues[i] = jObj.get("id").toString();
			}

		}

		/*if there is no group with  selected sites, then give criteria to delete users assigned queues */ 
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		sql.addJoin(new Join("QueueDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, 1));

		Criteria crittemp = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 0);
		crittemp = crittemp.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(4), 0));
		sql.setCriteria(crittemp);
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));

		DataObject dob1 = DataAccessUtil.getInstance().get(sql);

		Column dcolumn = new DerivedColumn("QUEUEID", sql);
		logger.log(Level.FINE,"sites for association :: : "+RelationalAPI.getInstance().getSelectSQL(sql)+"\nsq object:{0}",sql);

		Criteria cri = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"),userID, 0);
		// The queue condition is added only when the lookup returns no rows; otherwise all of this
		// technician's Queue_Technician rows are deleted.
		if(!dob1.getRows("QUEUEID").hasNext()){
			cri = cri.and(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), dcolumn, 9));
		}
		dObj.deleteRows("Queue_Technician",cri);


		//remove the user from escalation group 
		SelectQueryImpl subquery = new SelectQueryImpl(Table.getTable("QueueEscalation"));
		// With no support_group in the input the subquery has no criteria, so every queue's
		// escalation ids are used.
		if(associatedQueues !=null){
			subquery.setCriteria(new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), associatedQueues, 9));
		}
		subquery.addSelectColumn(Column.getColumn("QueueEscalation", "ESCALATETOID"));

		Column esctoID= new DerivedColumn("ESCALATETOID", subquery);

		Criteria delGrEscalationCri = new Criteria(Column.getColumn("EscalateToN", "USERID"),userID, 0);
		delGrEscalationCri = delGrEscalationCri.and(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), esctoID, 8));
		ResourcesUtil.getInstance().delete(delGrEscalationCri);

		Criteria groupRoleCrit = new Criteria(Column.getColumn("QueueRoleToUserMapping", "USERID"),userID, 0);
		// An absent or empty support_group removes all of the user's group role mappings.
		if(associatedQueues != null && associatedQueues.length >0){
			groupRoleCrit = groupRoleCrit.and(Column.getColumn("QueueRoleToUserMapping", "QUEUEID"),associatedQueues,9);
		}  
		ResourcesUtil.getInstance().delete(groupRoleCrit);

	}

	public String getDCRoleFromArray(JSONArray roles) throws Exception{
		String toReturn=null;
		Long dcAdminRoleID=getRoleId("DCAdmin");
		Long dcGuestRoleID=getRoleId("DCGuest");
		// Returns null unless both DC roles exist.
		if(dcAdminRoleID!=null && dcGuestRoleID!=null){
			for(int i=0;i<roles.length();i++){
				JSONObject jObj = roles.getJSONObject(i);
				// The Long unboxes against getLong's long, so ids compare by value. The first
				// matching entry in the array decides the result.
				if(dcAdminRoleID==jObj.getLong("id")){
					toReturn="DCAdmin";
					break;
				}
				else if(dcGuestRoleID==jObj.getLong("id")){
					toReturn="DCGuest";
					break;
				}
			}

		}
		return toReturn;
	}

	/**
	 * This API is to updated modified user details to Desktop Central, if updated details includes DC/ViewInventoryWS/AERemoteControl roles.
	 * @param inputJSON
	 * @throws Exception 
	 */
	private void updateSDPUserToDC(DataObject dObj, EntityBeanObject inputJSON, EntityBeanObject oldBean) throws Exception{
		((UserBean) inputJSON).getEnableDCLogin();
		JSONArray roles = ((UserBean) inputJSON).getAssociatedRoles();
		JSONArray oldRoles = null;
		String oldLoginName = null;
		if (oldBean != null) {
			oldRoles = ((UserBean) oldBean).getAssociatedRoles();
			oldLoginName = ((UserBean) oldBean).getLoginName();
		}
		String newLoginName = ((UserBean) inputJSON).getLoginName();
		ArrayList<String> newRoleList = null;
		ArrayList<String> oldRoleList = null;
		if (roles != null) {
			newRoleList = RoleUtils.getInstance().getImpliedRolesForList(roles);
		}
		if (oldRoles != null) {
			oldRoleList = RoleUtils.getInstance().getImpliedRolesForList(oldRoles);
		}
		// Asset roles are checked after expanding implied roles. A blank or null login name never
		// counts as an asset user.
		Boolean isNewRoleIsAsset = newLoginName != null
				&& !newLoginName.equalsIgnoreCase("")
				&& newRoleList != null
				&& (newRoleList.contains("ViewInventoryWS")
						|| newRoleList.contains("AERemoteControl")
						|| newRoleList.contains("DCAdmin") || newRoleList
						.contains("DCGuest"));
		Boolean isOldRoleIsAsset = oldLoginName != null
				&& !oldLoginName.equalsIgnoreCase("")
				&& oldRoleList != null
				&& (oldRoleList.contains("ViewInventoryWS")
						|| oldRoleList.contains("AERemoteControl")
						|| oldRoleList.contains("DCAdmin") || oldRoleList
						.contains("DCGuest"));
		// Users who hold an asset role after the change are always sent as "Save", even if
		// unchanged. Users who only lost such roles are sent as "delete", built from the old bean.
		// When DC is not configured, both cases go to the backlog.
		if (isNewRoleIsAsset) {
			if (DCBundlingUtil.getInstance().isDCConfigured(false)) {
				Properties props = new Properties();
				convertUserDetailsToProps(props, dObj, inputJSON);

				if (oldBean != null && oldBean != JSONObject.NULL) {
					JSONObject jObj = oldBean.optJSONObject("domain");
					if (jObj != null && jObj.has("name")) {
						// The previous domain name travels alongside the new details.
						props.put("oldDomainName",
								jObj.optString("name"));
					}
				}

				DCBundlingUtil.getInstance().updateSDPUserToDC(
						"Save", props, dObj);
			} else {
				getInstance().addUserToDCBacklog(dObj);
			}
		} else if (isOldRoleIsAsset && !isNewRoleIsAsset) {
			if (DCBundlingUtil.getInstance().isDCConfigured(false)) {
				Properties props = new Properties();
				convertUserDetailsToProps(props, dObj, oldBean);

				if (oldBean != null && oldBean != JSONObject.NULL) {
					JSONObject jObj = oldBean.optJSONObject("domain");
					if (jObj != null && jObj.has("name")) {
						props.put("oldDomainName",
								jObj.optString("name"));
					}
				}

				DCBundlingUtil.getInstance().updateSDPUserToDC(
						"delete", props);
			} else {
				getInstance().addUserToDCBacklog(dObj);
			}
		}
	}
}
