package com.adventnet.servicedesk.setup.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Performs all activities related to User Management and User Management For MSP
 */
public class UserAdminUtil {

	private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

    
    /**
     * Moves the given users to the given department and returns a HashTable of
     * userid&deptid holding the users' previous departments
     * @param userIds1 ids of the users to update
     * @param deptId id of the new department; "None" or "0" removes the department
     * @param moveAssetsAlso whether the users' assets move to the new department too
     */
    public Hashtable updateDeptForUsers(String[] userIds1, String deptId, boolean moveAssetsAlso) throws Exception{
    	// "None" and "0" both mean no department; from here on a null deptId means remove.
    	if(deptId != null && (deptId.equals("None") || deptId.equals("0"))){
        	deptId = null;
        }
			
    	// Each id is parsed as a Long; a non-numeric id throws NumberFormatException before
    	// anything is changed.
    	ArrayList arrayList = new ArrayList();
    	for(int i=0; i<userIds1.length; i++){
    		arrayList.add(new Long(userIds1[i]));
    	}
    	
    	Object[] userIds = arrayList.toArray();
    	
    	Criteria crit = new Criteria(Column.getColumn("UserDepartment", "USERID"), userIds, 8);
    	DataObject userDataObject = DataAccessUtil.getInstance().get("UserDepartment", crit);
    	logger.log(Level.FINE, "userDataObject----->"+userDataObject);
    	Iterator itr = userDataObject.getRows("UserDepartment");
    	// Previous department of each user, read before any write. Users with no UserDepartment
    	// row are absent from the returned table.
    	Hashtable userDept = new Hashtable();
    	while(itr.hasNext()){
    		Row row = (Row)itr.next();
    		userDept.put(row.get("USERID"), row.get("DEPTID"));
    	}
    	
    	if(moveAssetsAlso){

    		logger.log(Level.FINE,"userDept----->"+userDept);
    		for( int i=0; i<userIds.length; i++){
    			
    			logger.log(Level.FINE,"userIds[i]----->"+userIds[i]);
    			
    			logger.log(Level.FINE,"olddeptId"+userDept.get(userIds[i]));
    			
    			// Four cases: no old and no new department leaves assets alone; only a new one,
    			// only an old one, or two that differ goes through AssetUtil. The comparison is on
    			// strings, so "5" matches an old DEPTID of 5L and nothing is moved.
    			if(userDept.get(userIds[i]) == null && deptId == null){
        			logger.log(Level.FINE,"userIds[i]----->"+userIds[i]);
        		}else if( userDept.get(userIds[i]) == null && deptId != null) {
        			AssetUtil.getInstance().updateDepartmentForUsers((Long)userIds[i], new Long(deptId), null);
        		}else if(userDept.get(userIds[i]) != null &&  deptId == null) {
        			AssetUtil.getInstance().updateDepartmentForUsers((Long)userIds[i], null, (Long)userDept.get(userIds[i]));
        		}
        		else if(!deptId.equals((userDept.get(userIds[i])).toString())){   
        			AssetUtil.getInstance().updateDepartmentForUsers((Long)userIds[i], new Long(deptId), (Long)userDept.get(userIds[i]));
        		}
    			
    		}
    	
    	}else{
    		// Without asset moves, the ResourceOwner rows of these users get the new DEPTID
    		// directly, or null when the department is removed.
    		Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"),arrayList.toArray(),8);
    		UpdateQuery updateQuery = new UpdateQueryImpl("ResourceOwner");
    		updateQuery.setCriteria(criteria);
    		if(deptId != null){
    			updateQuery.setUpdateColumn("DEPTID",new Long(deptId));
    		} else{
    			updateQuery.setUpdateColumn("DEPTID",null);
    		}
    		ResourcesUtil.getInstance().update(updateQuery);
    		
    	}
    	
    	if(deptId != null){
	    	// crit still selects the UserDepartment rows of these users here; it is reassigned
	    	// inside the loop below, so this delete must run before the loop. After it, each user
	    	// ends up with exactly one UserDepartment row.
	    	ResourcesUtil.getInstance().delete(crit);
			if (arrayList.size() > 0) {
				for(int i=0; i<arrayList.size(); i++){
					DataObject userDataObject1 = ResourcesUtil.getInstance().constructDataObject();
					Row row = new Row("UserDepartment");
					row.set("DEPTID", new Long(deptId));
					row.set("USERID", (Long) arrayList.get(i));
					userDataObject1.addRow(row);
					Long userCIId = CMDBUtil.getInstance().getCIIDForUser((Long) arrayList.get(i));
					Long deptCiId = CMDBUtil.getInstance().getCIIDForDepartment(new Long(deptId));
					
					// Removes any existing link between the user's CI and the new department's CI,
					// in either direction, so that addUserDeptRelationships does not add a second
					// one when a user is moved to the department it already has.
					crit = new Criteria(Column.getColumn("CIRelationships", "CIID"), userCIId, 0);
					crit = crit.and(new Criteria(Column.getColumn("CIRelationships", "CIID2"), deptCiId, 0));
					Criteria crit2 = new Criteria(Column.getColumn("CIRelationships", "CIID2"), userCIId, 0);
					crit2 = crit2.and(new Criteria(Column.getColumn("CIRelationships", "CIID"), deptCiId, 0));
					crit = crit.or(crit2);
					ResourcesUtil.getInstance().delete(crit);
					userDataObject1 = CMDBUtil.getInstance().addUserDeptRelationships(userDataObject1, new Long(deptId),userCIId);
					// Each user is saved with its own add call. A failure part way leaves the
					// earlier users already moved.
					ResourcesUtil.getInstance().add(userDataObject1);
				}
			}
		
    	}
    	else{
    		// Removing the department only deletes the UserDepartment rows; CI relationships are
    		// not touched here.
    		ResourcesUtil.getInstance().delete(crit);
    	}
		
    	return userDept;
    }

    /**
     * Associates the users with the default site and the sites that refer to no other site.
     * 
     * @param techIdArray ids of the users
     */
    public void associtaeUsersWithDefaultSite(Object[] techIdArray) throws Exception {
    	//Get the account id of the users
    	ArrayList accList = new ArrayList();
    	// Account ids come through AaaLogin to AaaAccount; users without a login get no role rows.
    	SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
    	Join join1 = new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN);
    	sq.addJoin(join1);
    	sq.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), techIdArray, QueryConstants.IN));
    	sq.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
    	DataObject useraccounts = DataAccessUtil.getInstance().get(sq);
    	Iterator itr = useraccounts.get("AaaAccount", "ACCOUNT_ID");
    	while(itr.hasNext()){
    		accList.add(itr.next());
    	}
    	// Delete the site roles of users
		Long role1 = getRoleId("Resources not in any site");
		Long role2 = getRoleId("ViewRequestsNotInAnySite");
		// Both site roles are deleted first, but only re-added when a helpdesk is set for this
		// thread. Without one, the users are left without either role.
		Criteria sdcrit = new Criteria(new Column("SDAuthorizedRole", "ACCOUNT_ID"), accList.toArray(), QueryConstants.IN);
		sdcrit = sdcrit.and(new Criteria(new Column("SDAuthorizedRole", "ROLE_ID"), new Object[] { role1, role2 }, QueryConstants.IN));
		ResourcesUtil.getInstance().delete(sdcrit);
		//Add the default roles to the users
		if (MDHThreadLocal.getHelpdesk() != null) {
			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			for (int i = 0; i < accList.size(); i++) {
				com.adventnet.persistence.Row sdsite = new com.adventnet.persistence.Row("SDAuthorizedRole");
				sdsite.set("ACCOUNT_ID", accList.get(i));
				sdsite.set("ROLE_ID", role1);
				dObj.addRow(sdsite);
				com.adventnet.persistence.Row sdsite1 = new com.adventnet.persistence.Row("SDAuthorizedRole");
				sdsite1.set("ACCOUNT_ID", accList.get(i));
				sdsite1.set("ROLE_ID", role2);
				dObj.addRow(sdsite1);
			}
			ResourcesUtil.getInstance().add(dObj);
		}
    		
    	
    	DataObject dObj1 = ResourcesUtil.getInstance().constructDataObject();
		// Associate the default site and refer sites to the users.
		HashMap referSiteMap = ServiceDeskUtil.getInstance().getPureReferedSites(new Integer(7));
		Set referSiteSet = referSiteMap.keySet();
		for(int i=0; i<techIdArray.length; i++){
			  com.adventnet.persistence.Row site = new com.adventnet.persistence.Row("UserSiteMapping");
			  // Elements must be Long; any other type fails the cast.
			  site.set("USERID", (Long)techIdArray[i]);
			  site.set("SITEID", null);
			  dObj1.addRow(site);
			  
			  Long siteReferValue = null;
			  for(Object id : referSiteSet){
				  siteReferValue = (Long) referSiteMap.get(id);
				  if(siteReferValue == null) {
					  com.adventnet.persistence.Row site1 = new com.adventnet.persistence.Row("UserSiteMapping");
					  site1.set("USERID", (Long)techIdArray[i]);
					  site1.set("SITEID", (Long)id);
					  dObj1.addRow(site1);
				  }
			  }
		 }
	    ResourcesUtil.getInstance().add(dObj1);
    }

    /**
     * Returns the technicians associated with the given site that are associated with no other site
     * @param techIdArray ids of the technicians to check; when empty, all technicians of the site
     * @param siteId id of the site
     */
    public Set checkUniqueSiteAssociationForTech(String[] techIdArray, String siteId) throws Exception {
		// The literal string "null" stands for the default site, stored as a null SITEID.
		if("null".equals(siteId)){
			siteId = null;
		}
		Criteria crit1 = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL);
		if (techIdArray != null && techIdArray.length > 0) {
			crit1 = crit1.and(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techIdArray, QueryConstants.IN));
		}
		DataObject dobj = DataAccessUtil.getInstance().get("UserSiteMapping", crit1);
		Iterator itr = dobj.get("UserSiteMapping", "USERID");
		HashSet techset = new HashSet();
		while (itr.hasNext()) {
			techset.add(itr.next());
		}
		Criteria defSiteCrit = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, QueryConstants.EQUAL);
		Criteria crit2 = null;
		if (siteId != null && !siteId.equals("null")) {
			crit2 = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, QueryConstants.NOT_EQUAL);
		} else {
			crit2 = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, QueryConstants.NOT_EQUAL);
		}

		if (techIdArray != null && techIdArray.length > 0) {
			crit2 = crit2.and(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techIdArray, QueryConstants.IN));
			defSiteCrit = defSiteCrit.and(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techIdArray, QueryConstants.IN));
		} else {
			// With no ids given, the second query is limited to the technicians found in the first
			// step.
			crit2 = crit2.and(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techset.toArray(), QueryConstants.IN));
			defSiteCrit = defSiteCrit.and(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techset.toArray(), QueryConstants.IN));
		}

		// Another site only counts if its SiteConfigSettings row for config 7 is not "refer". When
		// a site id is given, a "refer" row with no REFER_TO_SITE_ID also counts.
		Criteria referCrit = null;
		Criteria referCrit1 = null;
		referCrit = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", QueryConstants.NOT_EQUAL);
		if (siteId != null && !siteId.equals("null")) {
			referCrit1 = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", QueryConstants.EQUAL);
			referCrit1 = referCrit1.and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), null, QueryConstants.EQUAL));
			referCrit = referCrit.or(referCrit1);

		}

		referCrit = referCrit.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(7),
				QueryConstants.EQUAL));
		crit2 = crit2.and(referCrit);
		// A mapping to the default site (null SITEID) always counts as another site, whatever the
		// site configuration says.
		crit2 = crit2.or(defSiteCrit);
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
		sq.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID").distinct());
		String[] baseTableColumns1 = new String[] { "SITEID" };
		String[] baseTableColumns2 = new String[] { "SITEID" };
		com.adventnet.ds.query.Join join1 = new com.adventnet.ds.query.Join("UserSiteMapping", "SiteConfigSettings", baseTableColumns1,
				baseTableColumns2, com.adventnet.ds.query.Join.LEFT_JOIN);
		sq.addJoin(join1);
		sq.setCriteria(crit2);
		logger.log(Level.FINE,"query techset---->" + RelationalAPI.getInstance().getSelectSQL(sq));
		Connection userSiteMapConn = null;
		DataSet userSiteMapData = null;
		try {
			userSiteMapConn = DBUtilities.getInstance().getConnection("Site Del - unique site association");
			// Adds the current helpdesk's criteria so only its mappings are considered.
			MDHSettings.getInstance().updateHelpdeskCriteria(sq);
			userSiteMapData = RelationalAPI.getInstance().executeQuery(sq, userSiteMapConn);
			while (userSiteMapData.next()) {
				// Column 1 is the only selected column, the distinct USERID.
				techset.remove(userSiteMapData.getValue(1)); // remove the user id if he is associated to other site
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Site Del - Execption when trying to check unique site association ---->" + e.getMessage(), e);
		} finally {
			DBUtilities.closeQuietly(userSiteMapData);
			DBUtilities.closeQuietly(userSiteMapConn);
		}

		logger.log(Level.FINE,"techset---->" + techset);
		return techset;

	}
    
    
    
    public Long getUserIdForUserName(String userName) throws Exception {
    	return getUserIdForUserName(userName,null);
    }

    public Long getUserIdForUserName(String userName, Long accountId) throws Exception{
    	// "-" is passed as the domain name for user names given without a domain.
    	return getUserIdForUserDomainNames(userName, "-",accountId);
    }
    
    public Long getUserIdForUserDomainNames(String userName,String domainName,Long accountId) throws Exception{
    	return com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().getUserIdForUserDomainNames(userName,domainName,accountId);
    } 

    
    public Long getUserIdForUserDomainNames(String userName,String domainName) throws Exception{
    	return com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().getUserIdForUserDomainNames(userName,domainName,null);
    } 

	
    //Returns true if the user is Technician
    public boolean isTechnician(Long userID){
    	try{
	    	return MDHUsers.getInstance().isPortalTechnician(userID);
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    }
    //Returns true if the user is Requester
    public boolean isRequester(Long userID){
    	return (!isTechnician(userID));
    }
    
    
    
	public  Hashtable populateDepartmentForUser(Long userId) throws Exception{

		List tableNames = new ArrayList();
		tableNames.add("DepartmentDefinition");
		tableNames.add("SDOrganization");
		tableNames.add("SiteDefinition");
		
		DataObject dO1 = null;
		
		logger.entering("UserAction", "populateDepartment");
		Table tb = Table.getTable("DepartmentDefinition");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		String[] baseTableColumns1 = new String[] {"SITEID"};
		com.adventnet.ds.query.Join join1 = new com.adventnet.ds.query.Join("DepartmentDefinition", "SiteDefinition", baseTableColumns1, baseTableColumns1, com.adventnet.ds.query.Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		String[] baseTableColumns2 = new String[] {"SITEID"};
		String[] baseTableColumns3 = new String[] {"ORG_ID"};
		com.adventnet.ds.query.Join join2 = new com.adventnet.ds.query.Join("SiteDefinition", "SDOrganization", baseTableColumns2, baseTableColumns3, com.adventnet.ds.query.Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		
		Criteria c1 = new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL);
		// For technicians, departments are only limited to their sites when request access is
		// restricted.
		if(isTechnician(userId)){
			if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
	     	 Object[] sites = (ServiceDeskUtil.getInstance().getSites(userId, "Admin")).toArray();
	     	 
	     	Criteria c2 = null;
	   	    if(sites != null){	     	    
	     		c2 = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"), sites, QueryConstants.IN);
	     	}
	   	    if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
	   	    	if(c2 != null)	   	    		
	   	    		 c2 = c2.or(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"), null, QueryConstants.EQUAL));
	   	    	else
	   	    		  c2 = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"), null, QueryConstants.EQUAL);	     		
	     	}
	   	    
	   	    c1 = c1.and(c2);
			}
		}else{
			Long site = ServiceDeskUtil.getInstance().getRequesterSite(userId);
			// A requester site of -1 selects the departments that belong to no site.
			if(new Long("-1").equals(site)) {
				c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"), null, QueryConstants.EQUAL));
			}else {
				c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"), site, QueryConstants.EQUAL));
			}
		}
		 		 
		
		sqImpl.setCriteria(c1);
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition","*"));
		sqImpl.addSelectColumn(Column.getColumn("SiteDefinition","*"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization","*"));
		
		dO1 = DataAccessUtil.getInstance().get(sqImpl);
		
		Iterator deptNames = dO1.getRows("DepartmentDefinition");
		Hashtable deptHash =new Hashtable();
		Row row;
		while(deptNames.hasNext())
		{
			row = (Row) deptNames.next();
			Long deptID = (Long) row.get("DEPTID");
			String deptName =(String) row.get("DEPTNAME");
			Long deptLoc =(Long) row.get("SITEID");
			// Looks up the organisation whose ORG_ID equals the department's SITEID, matching the
			// join above. For example, department "Sales" in a site named "North" becomes "Sales,
			// North". Departments without a site keep the plain name.
			Row siteDefRow = new Row("SDOrganization");
			siteDefRow.set("ORG_ID", deptLoc);
			siteDefRow = dO1.findRow(siteDefRow);
			if(siteDefRow != null){
				String siteName = (String) siteDefRow.get("NAME");
				deptName += ", "+siteName;
			}
			deptHash.put(deptID,deptName);
		}
		logger.exiting("UserAction", "populateDepartment", deptNames);
		return deptHash;
	}
	
	 public boolean isUserHasRole(Long userId, String role) throws Exception {
	        SelectQueryImpl query = new SelectQueryImpl(new Table("AaaLogin"));

	        Join loginAccount = new Join("AaaLogin", "AaaAccount",new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
	        query.addJoin(loginAccount);

	        Join accountAuthorizedRole = new Join("AaaAccount", "SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN);
	        query.addJoin(accountAuthorizedRole);

	        Join roleAuthorizedRole = new Join("SDAuthorizedRole", "AaaRole",new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN);
	        query.addJoin(roleAuthorizedRole);

	        Criteria roleCriteria = new Criteria(Column.getColumn("AaaRole", "NAME"), role, QueryConstants.EQUAL);
	        Criteria userCriteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);

	        query.setCriteria(roleCriteria.and(userCriteria));

	        query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));

	        DataObject dataObject = DataAccessUtil.getInstance().get(query);

	        // Only roles assigned directly through SDAuthorizedRole are checked.
	        if (dataObject.getRows("AaaLogin").hasNext()) {
	            return true;
	        }

	        return false;
	    }
	 
	 public ArrayList getUsersWithRole(String role) throws Exception{
	        // Results are cached per role name and registered with the tables listed below.
	        ArrayList array = (ArrayList)CacheUtil.getFromCache("USERS_FOR_ROLE", role);
	        if(array==null){
	            SelectQueryImpl sqImpl = this.getUserSiteMappingSelectQuery();
	            Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), role,
	                QueryConstants.EQUAL);
	            criteria = criteria.or(new Criteria(Column.getColumn("AAAROLE1", "NAME"), role,QueryConstants.EQUAL));
	            sqImpl.setCriteria(criteria);
	            sqImpl.addSelectColumn(Column.getColumn("AaaLogin", "*"));
	            DataObject roles = DataAccessUtil.getInstance().get(sqImpl);
	            List tableNames = new ArrayList();
	            // When neither table comes back the list stays null, so callers must handle a null
	            // result. A user found through both tables appears twice, and ids are stored as
	            // strings.
	            if (roles.containsTable("AaaLogin")||roles.containsTable("AAAROLE1")) {
	                array = new ArrayList();
	                if(roles.containsTable("AaaLogin")){
		                Iterator rows = roles.getRows("AaaLogin");
		                while (rows.hasNext()) {
		                    array.add(((Row) rows.next()).get("USER_ID").toString());
		                }
	                }
	                if(roles.containsTable("AAAROLE1")){
	                    Iterator rows = roles.getRows("AAAROLE1");
	                    while (rows.hasNext()) {
	                        array.add(((Row) rows.next()).get("USER_ID").toString());
	                    }
	                }
	            }
	            tableNames.add("AaaRole");
	            tableNames.add("AaaLogin");
	            tableNames.add("AaaAccount");
	            tableNames.add("SDAuthorizedRole");
	            tableNames.add("AaaImpliedRole");
	            CacheUtil.addToCache("USERS_FOR_ROLE", role, array, tableNames);
	        }
	        return array;
	    }
	 
	    public boolean toRemoveLoginDetail(HttpServletRequest req, String disableLogin) throws Exception {
			boolean status = false;

			Row loginRow = new Row("AaaLogin");
			// disableLogin must be numeric; a NumberFormatException is thrown before the try
			// block.
			loginRow.set("LOGIN_ID", new Long(disableLogin));

			// True only if the delete succeeded. All errors are swallowed, and with a null request
			// they are not logged either.
			try {
				ResourcesUtil.getInstance().delete(loginRow);
				status = true;
			} catch (DataAccessException dae) {
				if (req != null) {
					Hashtable ht = new Hashtable();
					// The error code of the DataAccessException selects between these messages,
					// for example when the login is still referenced elsewhere.
					ht.put("ER_ROW_IS_REFERENCED", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.addtechnician.deletelogin.failure.referenced"));
					ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.addtechnician.deletelogin.failure.defaulterror"));
					ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), req, ht);
					logger.log(Level.SEVERE,"Exception while deleting the Technician Login details ", dae);
				}

			} catch (Exception e) {
				if (req != null) {
					logger.log(Level.SEVERE,"Exception while deleting the Technician's Login details ", e);
					ServiceDeskUtil.addFailureMessage(req, ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.addtechnician.deletelogin.failure.defaulterror"), true);
				}

			}
			return status;
		}
}
