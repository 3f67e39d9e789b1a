package com.adventnet.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import org.json.JSONObject;

public class AJaxServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());
    

	/**
	 * Method to get the user details from DB ...
	 **/
	
	protected String getUserDetails(String user, String mappedId, String userID, boolean forOBOUser) throws Exception
	{
		// The output takes one of two shapes. With a non-blank mappedId it is hidden HTML divs.
		// Otherwise it is a brace-wrapped object literal with unquoted keys and quoted values,
		// which is not strict JSON.
		StringBuffer userDetails = new StringBuffer();
		if(mappedId != null && !"".equals(mappedId.trim())) {
				userDetails.append("<div class='hide' id='userIdDiv'> -1 </div>");
		}
		else {
			userDetails.append("{");
		}

		Long requesterID = ServiceDeskUtil.getInstance().getUserID(user);
		Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
		logger.log(Level.FINE, "in getUserDetails loggedUserID: {0}", loggedUserID);
		DataObject loggedUserDO = null;
		if(loggedUserID != null){
			loggedUserDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(loggedUserID);
			logger.log(Level.FINE, "in getUserDetails logged-in loggedUserDO: {0}", loggedUserDO);
		}
		// A given userID replaces the ID looked up by name only when that cached user's FIRST_NAME
		// equals user. This lets callers pick one of several users who share a name.
		if(userID != null && !"".equals(userID)){
			DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
			if(!userDO.isEmpty()){
				String userName = (String)userDO.getFirstValue("AaaUser", "FIRST_NAME");
				if(userName != null && userName.equals(user)){
					requesterID = new Long(userID);
				}
			}
		}
		Vector loggedUserSites = null;
		if(loggedUserID != null){
			loggedUserSites = ServiceDeskUtil.getInstance().getAllUserSites(loggedUserID, "SDP_REQUEST");
			logger.log(Level.FINE,"in getUserDetails logged-in userid:"+loggedUserID+" loggedUserSites: "+loggedUserSites);
		}
		
		// Details are built only for technicians, or for on-behalf-of lookups when the
		// RequesterFeatures ON_BEHALF_OF_USERFIELD setting is on. Anyone else gets only the
		// opening and closing wrapper plus the fixed text below.
		if(requesterID != null && (ServiceDeskUtil.getInstance().isTechnician() || (forOBOUser && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "ON_BEHALF_OF_USERFIELD"))))
		{
			boolean getUserDetails = true;
			DataObject reqDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(requesterID);
                        if(forOBOUser)
                        {
                            // On an on-behalf-of request the requester must be among the users
                            // getMatchingOBOUsersSQL("", false) returns. If not, the method
                            // returns a bare message with no braces or divs, so callers cannot
                            // parse it like the normal output.
                            SelectQuery oboSQL = getMatchingOBOUsersSQL("",false);
                            DataObject oboAllowedDO=DataAccessUtil.getInstance().get(oboSQL);
                            if(oboAllowedDO.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), new Long(requesterID), 0))==null)
                            {
                               return "Invalid user id provided";
                            }
                        }
			if(reqDO.containsTable("AaaUser")){
				Row row = null;
				// When several AaaUser rows are cached, the row matching userID is chosen, or the
				// first row if no userID is given. If userID matches none of them, row stays null
				// and only the wrapper is returned.
				if(reqDO.size("AaaUser") > 1){
					if(userID != null && !"".equals(userID)){
						row = reqDO.getRow("AaaUser",new Criteria(Column.getColumn("AaaUser","USER_ID"), new Long(userID), 0));
					}
					else{
						row = reqDO.getFirstRow("AaaUser");
					}
				}
				else{
					row = reqDO.getRow("AaaUser");
				}
				if(row != null)
				{
					String contactNo="",dept="";
					Long site = new Long(0);
					Long deptHeadId = new Long(0);
					String siteName = "";
					String reportingToUser = "";
					String reportingToEmail = "";
					String deptHeadUser = "";
					String deptHeadEmail = "";
					String reportingToDept = "";
					String deptHeadUserDept = "" ;
                                        String email = "";
					String jobTitle = "";
					String userId = row.get("USER_ID")+"";
					String usrName = (String)row.get("FIRST_NAME");
					Row r1 = reqDO.getRow("AaaUserContactInfo",new Criteria(Column.getColumn("AaaUserContactInfo","USER_ID"),(Long)row.get("USER_ID"),0));
					if(r1 != null && r1.get("CONTACTINFO_ID")!=null){
						Row r2 = reqDO.getRow("AaaContactInfo",new Criteria(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"),(Long)r1.get("CONTACTINFO_ID"),0));
						if(r2 != null)
						{
							contactNo = (String)r2.get("LANDLINE");
                                                        email = (String)r2.get("EMAILID");
						}
					}
					Row r3 = reqDO.getRow("UserDepartment",new Criteria(Column.getColumn("UserDepartment","USERID"),(Long)row.get("USER_ID"),0));
					if(r3 != null && r3.get("DEPTID")!=null){
						Row r4 = reqDO.getRow("DepartmentDefinition",new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),(Long)r3.get("DEPTID"),0));
						if(r4 != null){
							logger.log(Level.FINE, "departmentdefinition  "+r4);
							dept = (String)r4.get("DEPTNAME");
							site = (Long)r4.get("SITEID");
							deptHeadId = (Long)r4.get("DEPTHEADID");
							deptHeadUser = ServiceDeskUtil.getInstance().getUserName(deptHeadId);
							deptHeadEmail = ServiceDeskUtil.getInstance().getUserEMailID(deptHeadId);
							deptHeadUserDept = ServiceDeskUtil.getInstance().getUserDeptName(deptHeadId);
							// The requester always sees their own site. A portal technician sees
							// it only if it is among their SDP_REQUEST sites. A null site counts
							// as 0. If neither case applies, the site name is left empty and no
							// flag is set.
							if(UserAdminUtil.getInstance().isRequester(requesterID) || (loggedUserDO != null && loggedUserDO.containsTable("PortalTechnicians"))){ // Requester can see his own details
								if(UserAdminUtil.getInstance().isRequester(requesterID) || loggedUserSites.contains(site==null?0L:site.longValue())){
									logger.log(Level.FINE,"(Typed)Requester's site is available in logged-in tech's site.");
									siteName = ServiceDeskUtil.getInstance().getSiteName(site);
								}
								else{
									logger.log(Level.FINE,"(Typed)Requester's site is NOT available in logged-in tech's site.");
									getUserDetails = false;
								}
							}
						}
					}
					else {
						logger.log(Level.FINE, "dept is null for technician.");
						if(loggedUserSites != null && loggedUserSites.contains(new Long(0))){
							logger.log(Level.FINE,"(Typed)Requester's not in any site is available in logged-in tech's site.");
							siteName = ServiceDeskUtil.getInstance().getSiteName(site);
						}
						else {
							logger.log(Level.FINE,"(Typed)Requester's not in any site is NOT available in logged-in tech's site.");
							getUserDetails = false;
						}
					}	
					Row r5 = reqDO.getRow("SDUser",new Criteria(Column.getColumn("SDUser","USERID"),(Long)row.get("USER_ID"),0));
					if(r5 != null){
						logger.log(Level.FINE, "JobTitle "+r5);
						jobTitle = (String)r5.get("JOBTITLE");
						Long reportingToUserid = (Long)r5.get("REPORTINGTO");
						reportingToUser = ServiceDeskUtil.getInstance().getUserName(reportingToUserid);
						reportingToEmail = ServiceDeskUtil.getInstance().getUserEMailID(reportingToUserid);
						reportingToDept = ServiceDeskUtil.getInstance().getUserDeptName(reportingToUserid);
					}
					JSONObject userAssets = CMDBUtil.getInstance().getAssetCIsByUserAsJSON(new Long(userId));
					// These defaults keep every value passed to encodeHTML and JSONObject.quote
					// non-null. A blank site name becomes NOT_IN_SITE.
					if(contactNo == null){
						contactNo = "";
					}
					if(email == null){
						email = "";
					}
					if(dept == null){
						dept = "";
					}
					if(site == null){
						site = new Long(0);
					}
					if(siteName == null || "".equals(siteName)){
						siteName = "NOT_IN_SITE";
					}
					if(jobTitle == null){
						jobTitle = "";
					}
					if(reportingToUser == null){
						reportingToUser = "";
					}
					if(reportingToEmail == null){
						reportingToEmail = "";
					}
					if(reportingToDept == null){
						reportingToDept = "";
					}
					if(deptHeadUser == null){
						deptHeadUser = "";
					}
					if(deptHeadEmail == null){
						deptHeadEmail = "";
					}
					if(deptHeadUserDept == null){
						deptHeadUserDept = "";
					}
					if(mappedId != null && !"".equals(mappedId.trim())) {
						userDetails.append("<div class='hide' id='userId'>"+userId+"</div>");
						userDetails.append("<div class='hide' id='contactDiv'>"+XSSEncoder.getInstance().encodeHTML(contactNo)+"</div>");
						userDetails.append("<div class='hide' id='deptDiv'>"+XSSEncoder.getInstance().encodeHTML(dept)+"</div>");
						userDetails.append("<div class='hide' id='siteDiv'>"+site+"</div>");
					}
					else if(getUserDetails) {
						userDetails.append("USER_CONTACT: "+JSONObject.quote(contactNo));
						userDetails.append(", USER_USERID: \""+userId+"\"");
						userDetails.append(", USER_EMAIL: "+JSONObject.quote(email));
						// USER_ASSET is inserted as raw JSON, not quoted, so it nests as an
						// object.
						userDetails.append(", USER_ASSET: "+ userAssets.toString());
						userDetails.append(", USER_DEPT: "+JSONObject.quote(dept));
						userDetails.append(", USER_SITEID: \""+site+"\"");
						userDetails.append(", USER_SITENAME: "+JSONObject.quote(siteName));
						userDetails.append(", USER_JOBTITLE: "+JSONObject.quote(jobTitle));
						userDetails.append(", USER_REPORTUSER: "+JSONObject.quote(reportingToUser));
						userDetails.append(", USER_REPORTUSEREMAIL: "+JSONObject.quote(reportingToEmail));
						userDetails.append(", USER_REPORTUSERDEPT: "+JSONObject.quote(reportingToDept));
						userDetails.append(", USER_DEPTHEADUSER : "+JSONObject.quote(deptHeadUser));
						userDetails.append(", USER_DEPTHEADEMAIL: "+JSONObject.quote(deptHeadEmail));
						userDetails.append(", USER_DEPTHEADUSERDEPT: "+JSONObject.quote(deptHeadUserDept));
					}
					else {
						userDetails.append("USER_CONTACT: "+JSONObject.quote(contactNo));
						userDetails.append(", USER_USERID: \""+userId+"\"");
						userDetails.append(", USER_EMAIL: "+JSONObject.quote(email));
						userDetails.append(", USER_ASSET: "+ userAssets.toString());
						userDetails.append(", USER_DEPT: "+JSONObject.quote(dept));
						userDetails.append(", USER_SITEID: \"NOT_IN_SITE\"");
						userDetails.append(", USER_JOBTITLE: "+JSONObject.quote(jobTitle));
						userDetails.append(", USER_REPORTUSER: "+JSONObject.quote(reportingToUser));
						userDetails.append(", USER_REPORTUSEREMAIL:  "+JSONObject.quote(reportingToEmail));
						userDetails.append(", USER_REPORTUSERDEPT: "+JSONObject.quote(reportingToDept));
						userDetails.append(", USER_DEPTHEADUSER : "+JSONObject.quote(deptHeadUser));
						userDetails.append(", USER_DEPTHEADEMAIL: "+JSONObject.quote(deptHeadEmail));
						userDetails.append(", USER_DEPTHEADUSERDEPT: "+JSONObject.quote(deptHeadUserDept));
					}
					HashMap<Long,Long> roleMap = new HashMap<Long,Long>();
					// Org roles are looked up only when userID is supplied. Otherwise the map
					// stays empty and USER_ORGROLES is {}.
					if(userID != null && !"".equals(userID)){
						roleMap = getUserIdForOrgRole(Long.parseLong(userID));
					}
					HashMap roleDefnMap = new HashMap<Long, String>();
					for(Long key : roleMap.keySet())
					{
						if(roleMap.get(key) != null){
							Long value = roleMap.get(key);
							// Each entry reads "[name] [email] [dept]". The email and dept parts
							// are dropped when they are blank, for example "[name] [dept]".
							String orgUser = "["+ServiceDeskUtil.getInstance().getUserName(value)+"]";
							String orgUserEmail = ServiceDeskUtil.getInstance().getUserEMailID(value);
							if(orgUserEmail != null && !"".equals(orgUserEmail)){
								orgUserEmail = " ["+orgUserEmail+"]";
							}
							else{
							    orgUserEmail = "";
							}
							String orgUserDept = ServiceDeskUtil.getInstance().getUserDeptName(value);
							if(orgUserDept != null && !"".equals(orgUserDept)){
							    orgUserDept = " ["+orgUserDept+"]";
							}
							else{
							    orgUserDept = "";
							}
							roleDefnMap.put(key,orgUser+orgUserEmail+orgUserDept);	
						}
					}
					JSONObject orgRoleJson = new JSONObject(roleDefnMap);
					if(mappedId != null && !"".equals(mappedId)) {
						userDetails.append("<div class='hide' id='user_orgRoles'>"+XSSEncoder.getInstance().encodeHTML(orgRoleJson.toString())+"</div>");
					}
					else {
						userDetails.append(", USER_ORGROLES: "+orgRoleJson.toString());
					}
				}
			}
		}
		else{
			if(!ServiceDeskUtil.getInstance().isAssetBuild() && (mappedId == null || mappedId.equals("")) && ServiceDeskUtil.getInstance().isTechnician()){
				userDetails.append("USER_SITEID: \"NOT_IN_SITE\"");
			}
			if(!ServiceDeskUtil.getInstance().isTechnician())
				userDetails.append("User does not have permissions to view.");
		}
		// This closes whichever wrapper was opened at the start.
		if(mappedId != null && !"".equals(mappedId.trim())) {
				userDetails.append("<div class='hide' id='mappedIdDiv'>"+XSSEncoder.getInstance().encodeHTML(mappedId)+"</div>");
		}
		else {
				userDetails.append("}");
		}
		logger.log(Level.FINE, "returning from getUserDetails with :"+userDetails.toString());
		return userDetails.toString();
	}
	/**
	 * Returns a map from org role ID to the first user that RoleUtils gives for this user in that
	 * role. Roles with no user are left out and only logged. The ORGROLENAME sort does not
	 * survive, because the result is a HashMap.
	 */
	private HashMap getUserIdForOrgRole(long userid) throws Exception{
	    
		HashMap roleUserMp = new HashMap();
		Long roleUserID=null;
		SelectQuery sq = new SelectQueryImpl(Table.getTable("OrgRoles"));
		sq.addSelectColumn(Column.getColumn("OrgRoles", "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("OrgRoles", "ORGROLENAME"),Boolean.TRUE));
		DataObject desigListDO = DataAccessUtil.getInstance().get(sq);
		Iterator itr = desigListDO.getRows("OrgRoles");
		while(itr.hasNext()){
			Row row = (Row)itr.next();
			Long orgRoleID = (Long)row.get("ORGROLEID");	
			// Role IDs 1 and 2 are never included.
			if(orgRoleID > 2){
				ArrayList<Long> roleUserIds = RoleUtils.getInstance().getOrgRoleUserFor(userid, orgRoleID, null);
				if(roleUserIds.size() > 0){
					roleUserMp.put(orgRoleID,((Object)roleUserIds.get(0))); 
					logger.log(Level.INFO, "sssssssorgrolesssss--2::{0}", roleUserMp) ;
				}
				else{
					logger.log(Level.WARNING, "Reportingto : No orgRole user found for the user's Role ");
				}
			}
		}
		return roleUserMp;
    	}
        /**
         * Returns active users keyed by USER_ID. The map order comes from AlphabeticSortImpl
         * applied to those keys, not from the query's FIRST_NAME sort. A repeated USER_ID keeps
         * the last name read.
         */
        public TreeMap getUserNames(String str) throws Exception{
		
		TreeMap allUserName = new TreeMap(new AlphabeticSortImpl());
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"RequesterFeatures",0);
        criteria=criteria.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"RequesterSearch",0));
        String userSearchFltr = (String)DBUtilities.getInstance().getResultObject("GlobalConfig",criteria,"PARAMVALUE");
        Criteria c1 = new Criteria(Column.getColumn("PortalUsers","STATUS"),"ACTIVE",0);
        // A non-empty str gets a trailing * before it filters FIRST_NAME, without regard to case.
        // A null or empty str returns all matching users.
        if(str!=null && !str.equals("")){
                str = str+"*";
                Criteria c = new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),str, 2,false);
                c1 = c1.and(c);
        }

        String joinCol1[] = {"USER_ID"};
        String joinCol2[] = {"USERID"};
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join j = new Join("AaaUser","SDUser",joinCol1,joinCol2,2);
        sq.addJoin(j);
        // When RequesterSearch is set to RequesterOnly, PortalUsers and PortalTechnicians are
        // joined in. For any other value, including a missing one, the MDHSettings user criteria
        // on SDUser are used instead.
        if(userSearchFltr!=null && userSearchFltr.equals("RequesterOnly")){
	        sq.addJoin(new Join("SDUser","PortalUsers" , joinCol2,joinCol2, 1));
    	    sq.addJoin(new Join("PortalUsers","PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 1));
        }
		else{
			c1 = c1.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
		}
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.setCriteria(c1);
	sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"),true));
        DataObject reqDO = DataAccessUtil.getInstance().get(sq);
        Iterator it = reqDO.getRows("AaaUser");
        while(it.hasNext()){
                Row row = (Row)it.next();
                if(row!=null){
			allUserName.put((Long)row.get("USER_ID"),(String)row.get("FIRST_NAME"));
                }
        }
        return allUserName;
	}
}
