package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the criteria and joins that restrict user lookups by role, site and identity.
 */
public class UserAPIUtil
{

	
    /**
     * Adds the joins that allowed-value user queries need. Each join is appended only if an equal
     * Join is not already in the list, so calling this more than once does not duplicate joins.
     */
    private void getJoinsForAllowedValues(ArrayList<Join> joins, APIRequest apiRequest, Entity entity) throws Exception {        
        // Because && binds tighter than ||, a Requester always gets the department join. Anyone
        // else gets it only when they lack SDAdmin and have restricted access.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") 
            && ServiceDeskUtil.getInstance().isRestrictedAccess() || "Requester".equals(ServiceDeskUtil.getInstance().getUserType()))
        {
            // The site criteria in getCriteriaForPhysicalSites and
            // getCriteriaForSiteRestrictedAccess name columns through the
            // department_DepartmentDefinition alias. They can only resolve against a query that
            // carries this join.
            addJoinIfnotExist(joins, new Join("UserDepartment","DepartmentDefinition", new String [] {"DEPTID"},new String [] {"DEPTID"}, "UserDepartment","department_DepartmentDefinition",1));               
        }
        
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        
        // Org admins of an MDH setup get no extra joins for user searches
        if(!(MDHSettings.getInstance().isMDHSetup()&&ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")))
        {
            // Applies only to the user entity, and only when list info exists and carries
            // search_criteria or search_fields. A null listInfo or inner object adds nothing.
            if(("user").equals(entity.getName()) && listInfo != null && listInfo.getListInfo()!=null && (listInfo.getListInfo().has("search_criteria") || listInfo.getListInfo().has("search_fields"))){
                addJoinIfnotExist(joins,new Join("SDUser","PortalUsers", new String [] {"USERID"},new String [] {"USERID"}, 1));
                // This join hangs off PortalUsers, so the SDUser to PortalUsers join above must be
                // added first.
                addJoinIfnotExist(joins,new Join("PortalUsers","PortalTechnicians", new String []{"ID"},new String []{"ID"}, 1));	
            }
        }
    }
    
    private void addJoinIfnotExist(ArrayList<Join> joins,Join join) {
        if(! joins.contains(join)) {
            joins.add(join);
        }
    }

    /**
     * Builds a sub-query of UserSiteMapping user ids where SITEID is compared with null, scoped to
     * the current helpdesk. AaaUser.USER_ID is then matched against that sub-query.
     */
    public Criteria getCriteriaForUserSiteFilter() throws Exception{
    	SelectQuery sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
    	Criteria cri = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"),null, 0);
    	sq.setCriteria(cri);
    	
    	sq.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID"));
    	MDHSettings.getInstance().updateHelpdeskCriteria(sq);
    	
    	Column dc = new DerivedColumn("USER_ID", sq);
    	return  new Criteria(Column.getColumn("AaaUser", "USER_ID"), dc, 8);
    }

    public Criteria getCriteriaForSecondaryEmailIDs(Object val, int comparator, Entity entity) throws Exception{
    	SelectQueryImpl sql =  new SelectQueryImpl(Table.getTable("RequesterEMailIDs"));
    	sql.addSelectColumn(Column.getColumn("RequesterEMailIDs", "USERID"));
    	sql.setCriteria(new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), val, comparator));
    	// An orguser lookup skips helpdesk scoping, so secondary addresses are matched across all
    	// helpdesks.
    	if(!"orguser".equals(entity.getName()))
    		MDHSettings.getInstance().updateHelpdeskCriteria(sql);
    	
    	Column dc = new DerivedColumn("USER_ID", sql);
        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), dc, 8);
        
        return criteria;
    }
    public Criteria getCriteriaForAssociatedUsers() throws Exception {
    	
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("VerifyUsers"));
    	sql.addSelectColumn(Column.getColumn("VerifyUsers", "USERID"));
    	MDHSettings.getInstance().updateHelpdeskCriteria(sql);
    	
    	Column dc = new DerivedColumn("USERID", sql);
        Criteria criteria =  new Criteria(Column.getColumn("PortalUsers", "USERID"), dc, 8);
        
        return criteria;
    }
    
    public Criteria getCriteriaForUserSuggestion() throws Exception {
    	
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
    	sql.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
    	sql.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
    	MDHSettings.getInstance().updateHelpdeskCriteria(sql);
    	
    	Column dc = new DerivedColumn("USER_ID", sql);
        Criteria criteria =  new Criteria(Column.getColumn("AaaUser", "USER_ID"), dc, 9);
        
        return criteria;
    }
    
    /**
     * val is either a Criteria over AaaRole, which becomes a role-id sub-query, or a role id or
     * array of ids. A single id is wrapped in a one-element array at 143. Either way the result
     * matches users whose account holds one of those roles.
     */
    public Criteria getCriteriaForAssociatedRoles(Object val, int comparator, Field field) throws Exception{
    	//Role
    	Entity refEntity =  field.getRefEntity();
    	Field refEntityIDField= EntityFields.getIdentifierField(refEntity);
    	refEntityIDField.getTableName();
    	field.getTableName();
    	
    	SelectQuery sql =  new SelectQueryImpl(Table.getTable("AaaLogin"));
    	sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));

    	sql.addJoin(new Join("AaaLogin","AaaAccount",new String[] {"LOGIN_ID"},new String[] {"LOGIN_ID"},1));
    	sql.addJoin(new Join("AaaAccount","SDAuthorizedRole",new String[] {"ACCOUNT_ID"},new String[] {"ACCOUNT_ID"},1));
    	if(val instanceof Criteria)
    	{
    		SelectQuery subSql = new SelectQueryImpl(Table.getTable("AaaRole"));
    		subSql.addSelectColumn(Column.getColumn("AaaRole","ROLE_ID"));
    		subSql.setCriteria((Criteria)val);
    		DerivedColumn derivedCol = new DerivedColumn("ROLE_ID", subSql);
    		Criteria cri = new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"),derivedCol, 8);
    		sql.setCriteria(cri);
    		sql.setRange(null);
    		MDHSettings.getInstance().updateHelpdeskCriteria(sql);	
    		
    		DerivedColumn dc = new DerivedColumn("USER_ID", sql);
            return new Criteria(Column.getColumn("AaaUser", "USER_ID"), dc, 8);
    	}
    	else
    	{
    		sql.setCriteria(new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"),val.getClass().isArray()?val:new Object[]{val}, 8));
    		MDHSettings.getInstance().updateHelpdeskCriteria(sql);
    		
    		DerivedColumn dc = new DerivedColumn("USER_ID", sql);
            return new Criteria(Column.getColumn("AaaUser", "USER_ID"), dc, 8);
        }
    }

    /**
     * Starts from the active-status criterion and narrows it by site restriction, by the identity
     * in thisEntityObj and by baseCri, all joined with AND. As a side effect it appends to joins.
     * The system-user clause is applied last with OR, so the whole criteria widens to admit that
     * user.
     */
    public Criteria getBaseCriteriaForAllowedValues(Criteria baseCri,Entity referringEntity,Field referringField,ArrayList<Join> joins,Object thisEntityObj,APIRequest apiRequest,Entity entity) throws Exception {

        Long userID = apiRequest.userId;
        String entityName = entity.getName();
        Criteria toReturn = null;
        
        if(!isEsmDirectory(entityName))
        {
            toReturn = getPortalUserCriteria();
        }
        else
        {
            toReturn = getSDUserCriteria();
        }
        
        // A caller without SDAdmin who has restricted Assets access sees only users in their
        // physical or logical sites. For the technician entity only logical sites apply.
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userID) && !("technician".equals(entityName)))
        {
            Criteria cri = getCriteriaForPhysicalSites(userID).or(getCriteriaForLogicalSites(userID, entityName));
            toReturn = toReturn.and(cri);
        }
        else if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userID) && ("technician".equals(entityName)))
        {
            Criteria cri = getCriteriaForLogicalSites(userID, entityName);
            toReturn = toReturn.and(cri);
        }
        
        Criteria uniqueCri = null;
		// For an array, each element's identity criteria are joined with OR, so a match on any one
		// element is enough.
		if(thisEntityObj instanceof JSONObject){
			uniqueCri = getCriteriaUniqueIdentifier((JSONObject)thisEntityObj);
		}else if(thisEntityObj instanceof JSONArray) {
			JSONArray jArray = (JSONArray)thisEntityObj;
			for(int i =0;i<jArray.length();i++){
				Criteria cri = getCriteriaUniqueIdentifier(jArray.getJSONObject(i));
				if(uniqueCri == null){
					uniqueCri = cri;
				}else{
					uniqueCri = uniqueCri.or(cri);
				}
			}
		}
		if(uniqueCri != null){
			toReturn = toReturn.and(uniqueCri);
		}
		
        if(baseCri!=null) {
            toReturn = toReturn.and(baseCri);
        }
        getJoinsForAllowedValues(joins, apiRequest, entity);
        
        // When the payload names the system user by id, that user is added back with OR, even if
        // the filters above would exclude it.
        if(("created_by").equals(referringField.getName()) || ("attached_by").equals(referringField.getName()) || ("submitted_by").equals(referringField.getName()) || ("updated_by").equals(referringField.getName()) || ("attached_by").equals(referringField.getName()) || ("commented_by").equals(referringField.getName()))
        {
            if(thisEntityObj instanceof JSONObject){
                if(((JSONObject)thisEntityObj).has("id")){
                    Long id = ((JSONObject)thisEntityObj).getLong("id");
                    if(id.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
                        toReturn = toReturn.or(new Criteria(Column.getColumn("AaaUser", "USER_ID"), ServiceDeskUtil.getInstance().getSystemUser(), 0));
                    }
                }
            }
        }
        return toReturn;
    }


    /**
     * Returns null for a null or empty object, or when an id is present. Otherwise it ANDs
     * substring matches on name, email and login. A blank or whitespace-only name throws 4001.
     */
    private Criteria getCriteriaUniqueIdentifier(JSONObject jObj) throws Exception {
		Criteria cri =null;
		if(jObj != null && jObj.length() > 0 ){
			if(jObj.isNull("id")) {
				if(!jObj.isNull("name")){
					if("".equals(jObj.get("name")) || "".equals(jObj.get("name").toString().trim())){
						throw new SDPAPIException(4001,"name");
					}
					// The value is wrapped as "*value*". For example, "ann" is matched as "*ann*".
					cri = mergeCriteria(cri,new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "*"+jObj.get("name").toString()+"*", 2,false));
				}
				if(!jObj.isNull("email_id")){
					cri = mergeCriteria(cri,new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "*"+jObj.getString("email_id")+"*", 2,false));
				}
				if(!jObj.isNull("login_name")){
					Criteria temp  = new Criteria(Column.getColumn("AaaLogin", "NAME"), "*"+jObj.get("login_name").toString()+"*", 2,false);
					if(!jObj.isNull("domain")){
						JSONObject domainJSON = jObj.getJSONObject("domain");
						if(!domainJSON.isNull("id")){
		        			// A domain id takes precedence over a domain name. The id is resolved
		        			// to its name for an exact match.
		        			temp = temp.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),ServiceDeskUtil.getInstance().getDomainName(domainJSON.getLong("id")), 0));
		        		}else if(!domainJSON.isNull("name")){
		        			temp = temp.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "*"+domainJSON.get("name").toString()+"*", 2,false));
		        		}
					}
					cri = mergeCriteria(cri,temp);
				}
			}
		}
		
		return cri;
	}
    private Criteria mergeCriteria(Criteria cri1,Criteria cri2) throws Exception {
		if(cri1 != null){
			return cri1.and(cri2);
		}
		return cri2;
    }

    public Criteria getSDUserCriteria() throws Exception {
        return new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
    }

    public Criteria getPortalUserCriteria() throws Exception {
        return new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
    }

    /**
     * Matches departments in the user's mapped sites, scoped to the current helpdesk. The
     * "Resources not in any site" role also admits departments with no site.
     */
    public Criteria getCriteriaForPhysicalSites(Long userID) throws Exception{

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
        sq.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"),userID, 0));
        sq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
        MDHSettings.getInstance().updateHelpdeskCriteria(sq);
        
        Column dc = new DerivedColumn("SITEID", sq);
        
        Criteria cri1 = new Criteria(Column.getColumn("department_DepartmentDefinition", "SITEID"), dc, 8);
        if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))  {
            cri1 = cri1.or(new Criteria(Column.getColumn("department_DepartmentDefinition", "SITEID"), null, 0));
        }
        return cri1;
    }

   /**
    * Matches users who are technicians of the user's cached sites. orguser matches on
    * SDUser.USERID and every other entity on PortalUsers.USERID. With no mapped sites the id list
    * is empty.
    */
   public Criteria getCriteriaForLogicalSites(Long userID,String entityName) throws Exception
   {
       Vector siteIds=ServiceDeskUtil.getInstance().getUserSiteMappingCache(userID);
       Map techs = getTechniciansForSites(siteIds);
       ArrayList list = ServiceDeskUtil.getInstance().getMapKeysAsList(techs);
       Criteria cri = null;
       if("orguser".equals(entityName))
       {
           cri = new Criteria(Column.getColumn("SDUser", "USERID"),list.toArray(),8);
       }
       else
       {
           cri = new Criteria(Column.getColumn("PortalUsers", "USERID"),list.toArray(),8);
       }
       return cri;
   }
   /**
    * Restriction criteria are ANDed onto whatever criteria the query already has, never replacing
    * them.
    */
   public void applyScopingRulesForSelectQuery(SelectQuery query, Entity entity, APIRequest apiRequest) throws Exception {
       Criteria restrictionCriteria = getCriteriaForGetList(query, apiRequest.inputData.listInfoObj, apiRequest.navigationInfo, null, entity);
       if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isRestrictedAccess()){
           restrictionCriteria = restrictionCriteria.and(getCriteriaForSiteRestrictedAccess(restrictionCriteria, entity));
       }

       if(restrictionCriteria != null) {
           Criteria cri = query.getCriteria();
           if(cri != null){
               query.setCriteria(cri.and(restrictionCriteria));
           }else{
               query.setCriteria(restrictionCriteria);
           }
       }
   }


/**
 * To edit a technician the caller needs ModifyTechnician, SDSiteAdmin or EnableCMDB. To edit
 * anyone else the caller needs ModifyRequester or EnableCMDB. Otherwise 4002 is thrown before any
 * upload or delete handling runs.
 */
public void validateRoleForAttachment(EntityBeanObject beanObj, APIRequest apiRequest, Long loggedInUserID, AuthInfo info, String entityName) throws Exception
{
	Long userID = beanObj.getId();
    
	final String SDORGADMIN = "SDOrgAdmin";
	
	if(MDHUsers.getInstance().isPortalTechnician(userID))
	{
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyTechnician") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB") )
		{
			
		}
		else
		{
			throw new SDPAPIException("sdp.api.exception.unauthorized.for.edit", 4002);
		}
		
	}
	else
	{
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequester")|| ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB") )
		{
			
		}
		else
		{
			throw new SDPAPIException("sdp.api.exception.unauthorized.for.edit", 4002);
		}
		
		
		
	}
	if((apiRequest.convenienceOperationName!=null) && (("upload").equals(apiRequest.convenienceOperationName)))                                                      //No I18N
	{
		
		
		// The user_add marker is set unless this is an MDH setup and the caller lacks SDOrgAdmin.
		if((MDHSettings.getInstance().isMDHSetup()) && (!ServiceDeskUtil.getInstance().isUserContainsRole(SDORGADMIN)))
		{
			
		}
		else
		{
			
			MDHThreadLocal.setAdditionalInfo("user_add","true");                                                                          //No I18N 
		}
		
	}
	
	if(apiRequest.operation==EntityOperation.DELETE)
	{
		
		
		Long attID = apiRequest.entityId;
		
		Object helpdeskID=DBUtilities.getInstance().getResultObject("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTID"),attID,0), "HELPDESKID");                          //No I18N
		
		// An attachment with no HELPDESKID can be deleted in an MDH setup only by an SDOrgAdmin.
		if(helpdeskID==null)
		{
			
			if((MDHSettings.getInstance().isMDHSetup()) && (!ServiceDeskUtil.getInstance().isUserContainsRole(SDORGADMIN)))
			{
				throw new SDPAPIException("api.permission.failure", 4002);
				
			}
			
			
		}
		
	}
	
	
}
    /**
     * For entities other than technician, the incoming criteria are replaced by a filter on the
     * caller's sites and on non-deleted departments, where ISDELETED is false or null. Entities
     * other than orguser then OR in the technicians of those sites.
     */
    private Criteria getCriteriaForSiteRestrictedAccess(Criteria restrictionCriteria, Entity entity) throws Exception {
        Vector<Long> siteIds=ServiceDeskUtil.getInstance().getUserSiteMappingCache(APIContext.getLoggedInUserId());

        if(!("technician").equals(entity.getName())) {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
            sq.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), APIContext.getLoggedInUserId(), 0));
            sq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));

            MDHSettings.getInstance().updateHelpdeskCriteria(sq);

            Column dc = new DerivedColumn("SITEID", sq);
            restrictionCriteria = new Criteria(Column.getColumn("department_DepartmentDefinition", "SITEID"), dc, 8);
            if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                restrictionCriteria = restrictionCriteria.or(new Criteria(Column.getColumn("department_DepartmentDefinition", "SITEID"), null, 0));
                // Null is appended so that technicians with no site are also added below.
                siteIds.add(null);
            }
            Criteria delCri = new Criteria(Column.getColumn("department_DepartmentDefinition", "ISDELETED"), Boolean.FALSE, 0);
            delCri = delCri.or(new Criteria(Column.getColumn("department_DepartmentDefinition", "ISDELETED"), null, 0));
            restrictionCriteria = restrictionCriteria.and(delCri);
        }
        if(!"orguser".equals(entity.getName())) {
        	Map techs = getTechniciansForSites(siteIds);
            ArrayList list = ServiceDeskUtil.getInstance().getMapKeysAsList(techs);
            if (restrictionCriteria == null) {
                restrictionCriteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), list.toArray(), 8);
            } else {
                restrictionCriteria = restrictionCriteria.or(new Criteria(Column.getColumn("PortalUsers", "USERID"), list.toArray(), 8));
            }
        }

        return restrictionCriteria;
    }
    
    /**
     * Merges the technicians of every listed site into one map. A null or "0" site id both look up
     * technicians with a null site. Duplicate keys collapse, and a null or empty list yields an
     * empty map.
     */
    private Map getTechniciansForSites(Vector siteIds) throws Exception {
    	Map techsForSites = new TreeMap();
    	if(siteIds != null && siteIds.size() > 0) {
    		Iterator itr = siteIds.iterator();
    		Object siteId;
    		while(itr.hasNext()) {
    			siteId = itr.next();
    			if(siteId!=null && !"0".equals(siteId.toString())) {
    				techsForSites.putAll(ServiceDeskUtil.getInstance().getTechniciansForSite(new Long(siteId.toString())));
    			} else {
        			techsForSites.putAll(ServiceDeskUtil.getInstance().getTechniciansForSite(null));
        		}
    		}
    	}
    	return techsForSites;
    }

}
