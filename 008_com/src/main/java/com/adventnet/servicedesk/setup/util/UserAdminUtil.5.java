package com.adventnet.servicedesk.setup.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAdminUtil
{
	private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());
	
	
	
    private void associateRoles(Long accountID, TechnicianDefForm form) throws Exception
    {
    	associateRoles(accountID, form, false);
    }


	private Long getUserIdForAccount(Long accountId) {
		try {
			SelectQuery query=new SelectQueryImpl(Table.getTable("AaaAccount"));
			query.addSelectColumn(Column.getColumn("AaaAccount","ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("AaaAccount","LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin","USER_ID"));
			query.addJoin(new Join("AaaAccount", "AaaLogin",new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"}, 1));
			query.setCriteria(new Criteria(Column.getColumn("AaaAccount","ACCOUNT_ID"),accountId,0));
			DataObject dObject=ResourcesUtil.getInstance().get(query);
			if(!dObject.containsTable("AaaLogin"))
			{
				return null;
			}
			return (Long)dObject.getFirstRow("AaaLogin").get("USER_ID");
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Error while fetching user ID",e);
		}
		return null;
	}

    /**
     * Replaces the account's SDAuthorizedRole rows with the form's assigned roles. When
     * addDefaultSiteRoles is true, it also adds the two "not in any site" roles.
     */
    private void associateRoles(Long accountID, TechnicianDefForm form,boolean addDefaultSiteRoles) throws Exception
    {
    	getRoleId("SDAdmin");

    	getUserIdForAccount(accountID);
    	
    	String[] assignedRoles = form.getAssignedRoles();
    	// A null list leaves the account untouched: no delete and no session invalidation.
    	if(assignedRoles == null)
    	{
    		return;
    	}
        logger.log(Level.FINEST,"assignedRoles : {0}",assignedRoles);

        form.getAvailableRoles();
        
        // Current roles must be read before the delete below, because compareRoles needs them to
        // decide on invalidation.
        Hashtable userRoles = getAllRolesForUser(accountID);
        boolean invalidate = compareRoles(assignedRoles,userRoles);

        // Sessions end only when the role set actually changes, so re-saving the same roles keeps
        // users logged in.
        if(invalidate)
        {
        	invalidateSessions(accountID);
        }

        // The delete runs only when the account already had roles.
        if(!userRoles.isEmpty()) // remove existing roles for operator
        {
        	 Criteria sdCrit =  new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountID, 0);
        	ResourcesUtil.getInstance().delete(sdCrit);
        }

        DataObject associateRole = ResourcesUtil.getInstance().constructDataObject();
        for(int i=0; i<assignedRoles.length ;i++)
        {
        	// Blank entries and the literal string "null" are skipped. Any other entry must parse
        	// as a Long, or the Long constructor throws NumberFormatException.
        	if (!(assignedRoles[i].equals("")) && !("null".equals(assignedRoles[i])))
            {
                // Rows are built only while a helpdesk is bound to the current thread. Without
                // one, the delete above still runs but nothing is added.
                if(MDHThreadLocal.getHelpdesk() != null)
                {
                	Row sdAuthRole = new Row("SDAuthorizedRole");
                	sdAuthRole.set("ACCOUNT_ID",accountID);
                	sdAuthRole.set("ROLE_ID",new Long(assignedRoles[i]));
                	associateRole.addRow(sdAuthRole);
                }
            }
        }
        // These two roles are the ones compareRoles ignores, so re-adding them never triggers
        // session invalidation on its own.
        if(addDefaultSiteRoles){
	            Long role1 = getRoleId("Resources not in any site");
	            Long role2 = getRoleId("ViewRequestsNotInAnySite");
	            logger.log(Level.FINE,"associateRoles default roles - 'Resources not in any site' & 'ViewRequestsNotInAnySite'.");
	            if(MDHThreadLocal.getHelpdesk() != null)
	            {
	            	Row sdsite = new Row("SDAuthorizedRole");
	            	sdsite.set("ACCOUNT_ID",accountID);
	            	sdsite.set("ROLE_ID",role1);
	            	associateRole.addRow(sdsite);
	            	Row sdsite1 = new Row("SDAuthorizedRole");
	            	sdsite1.set("ACCOUNT_ID",accountID);
	            	sdsite1.set("ROLE_ID",role2);
	            	associateRole.addRow(sdsite1);
	            }  
       }
        ResourcesUtil.getInstance().add(associateRole);
    }

    
    /**
     * Returns true when the user's stored roles differ from the assigned IDs. The two "not in any
     * site" roles are removed from the stored side first. IDs are compared as strings, e.g. stored
     * key 7L matches assigned "7". Example: assigned {"5","7"}, stored {5, 7, <not-in-site role>}
     * gives [5,7] after removal, equal sizes, all found, so false.
     */
    public boolean compareRoles(String[] assignedRoles,Hashtable userRoles) throws Exception
    {
        // The assigned list is not filtered, so a blank or "null" entry counts toward the size and
        // makes the sizes differ.
        ArrayList assigned_roles = new ArrayList(Arrays.asList(assignedRoles));
        ArrayList user_roles = Collections.list(userRoles.keys());
        
        // ArrayList.remove(Object) removes by equals. If a role name is not found, nothing
        // matches, because Hashtable keys are never null.
        user_roles.remove(getRoleId("Resources not in any site"));
        user_roles.remove(getRoleId("ViewRequestsNotInAnySite"));
        // Only stored roles are looked up in the assigned list. With equal sizes, a mismatch
        // always leaves some stored role unmatched, which is enough to detect it.
        if(user_roles.size() == assigned_roles.size())
        {
            for(int r=0; r < user_roles.size(); r++)
            {
                if(!(assigned_roles.contains(String.valueOf(user_roles.get(r)))))
                {
                    return true;
                }
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Drops every active session of the account. Callers use it after a role change.
     */
    public void invalidateSessions(Long accountID) throws Exception
    {
    	 MDHUsers.getInstance().removeAllActiveSessionsForAccount(accountID);
    }

    /**
     * Same replace-all flow as the form variant, but never adds the default site roles.
     */
    private void associateRoles(Long accountID, String[] assignedRoles) throws Exception
    {
    	if(assignedRoles == null)
    	{
    		return;
    	}
        logger.log(Level.FINE,"assignedRoles : {0}",assignedRoles);

        Hashtable userRoles = getAllRolesForUser(accountID);
        boolean invalidate = compareRoles(assignedRoles,userRoles);

        if(invalidate)
        {
        	invalidateSessions(accountID);
        }

        if(!userRoles.isEmpty()) // remove existing roles for operator
        {
        	 Criteria sdcrit =  new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountID, 0);
        	ResourcesUtil.getInstance().delete(sdcrit);
        }
        

        ArrayList arylist = new ArrayList();
        DataObject associateRole = ResourcesUtil.getInstance().constructDataObject();
        for(int i=0; i<assignedRoles.length ;i++)
        {
            // Same filtering as the form variant: blanks and "null" are skipped, other entries
            // must parse as Long.
            if (!assignedRoles[i].equals("") &&  !assignedRoles[i].equals("null"))
            {
                if(MDHThreadLocal.getHelpdesk() != null)
                {
                	Row sdAuthRole = new Row("SDAuthorizedRole");
                	sdAuthRole.set("ACCOUNT_ID",accountID);
                	sdAuthRole.set("ROLE_ID",new Long(assignedRoles[i]));
                	associateRole.addRow(sdAuthRole);
                }
            }
        }
        
         ResourcesUtil.getInstance().add(associateRole);
    }

    
    
    /**
     * Returns ROLE_ID -> NAME for the account. The map is empty when it has no SDAuthorizedRole
     * rows.
     */
    private Hashtable getAllRolesForUser(Long acctID) throws Exception
    {
        logger.entering("AssociateRoleAction", "getAllRolesForUser", acctID);

        Hashtable roles = new Hashtable();
       
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
        Join join = new Join("AaaRole","SDAuthorizedRole",new String[]{"ROLE_ID"},new String[]{"ROLE_ID"},1);
        sq.addJoin(join);
        Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole","ACCOUNT_ID"),acctID,0);
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("AaaRole","ROLE_ID"));
        sq.addSelectColumn(Column.getColumn("AaaRole","NAME"));
        DataObject userRoles =DataAccessUtil.getInstance().get(sq);
       
        logger.log(Level.FINEST,"SelectQuery return object is {0}",userRoles);

        Iterator it = userRoles.getRows("AaaRole");
        while(it.hasNext())
        {
        	Row row = (Row)it.next();
        	roles.put(row.get("ROLE_ID"),row.get("NAME"));
        }
        
        logger.exiting("AssociateRoleAction", "getAllRolesForUser", roles);
        return roles;
    }
      
    public Long getRoleId(String roleName) throws Exception{
    	Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, 0);
    	Long roleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");
    	return roleID;
    }

	public String getRoleName(String roleId) throws Exception{
    	Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleId, 0);
    	String roleName = (String) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "NAME");
    	return roleName;
    }

    /**
     * Adds an SDUserProfile row to the caller's dobj only when the department has a site and that
     * site has a time zone. This method does not persist the row.
     */
    public void setSiteTimeZoneToUser(Long deptID,Object userID,DataObject dobj) throws Exception{
    	Long siteID=null;
		siteID=(Long)DBUtilities.getInstance().getResultObject("DepartmentDefinition",new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),deptID,0),"SITEID");
		if(siteID!=null && !"null".equals(siteID))
		{
			Long timeZone=null;
			timeZone=(Long)DBUtilities.getInstance().getResultObject("SiteDefinition",new Criteria(Column.getColumn("SiteDefinition","SITEID"),siteID,0),"TIMEZONEID");
			if(timeZone!=null){
				Row sdUserProfile=new Row("SDUserProfile");
				sdUserProfile.set("USERID",userID);
				sdUserProfile.set("TIMEZONEID",timeZone);
				dobj.addRow(sdUserProfile);
			}
		}
	
    }
    
    /**
     * Strips the given technicians from everything scoped to the given sites: business-rule
     * queries, support group membership and escalations, and SLA escalations. vec holds site IDs,
     * where the string "null" stands for records without a site. An empty vec does nothing.
     */
    public void clearTechAssociation(Vector vec,Vector techId) throws Exception{
    	
    	if(vec.size() != 0){
    		logger.log(Level.FINE,"input for clearTechAssociation"+vec+"---"+techId);
    		
    		boolean defaultSite = false;
    		
    		// Vector.remove drops only the first "null", so vec can be empty after this. The size
    		// checks below handle that case.
    		if (vec.contains("null")) {
				defaultSite = true;
				vec.remove("null");
			}
    		    		
    		
    		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("RuleDefinition"));
    		String[] baseTableColumns1 = { "RULEID" };
    		String[] referencedTableColumns1 = { "RULEID" };
    		Join join1 = new Join("RuleDefinition", "Rule_SelectQuery",
    				baseTableColumns1, referencedTableColumns1, 1);
    		sqImpl.addJoin(join1);
    		String[] baseTableColumns2 = { "RULEID" };
    		String[] referencedTableColumns2 = { "RULEID" };
    		Join join2 = new Join("RuleDefinition", "Rule_ActionsMap",
    				baseTableColumns2, referencedTableColumns2, 1);
    		sqImpl.addJoin(join2);
    		Criteria c10 = null;
    		
    		if(vec.size() != 0)
    			c10 = new Criteria(Column.getColumn("RuleDefinition", "SITEID"), vec.toArray(), 8);
    		
    		// With the "null" marker the filter also matches rows whose SITEID is null. If no real
    		// site IDs remain, it matches only those rows.
    		if(defaultSite){
    			
    			if(c10 != null)
    				c10 = c10.or(new Criteria(Column.getColumn("RuleDefinition", "SITEID"), null,0));
    			else
    				c10 = new Criteria(Column.getColumn("RuleDefinition", "SITEID"), null,0);
    		}
    		
    		sqImpl.setCriteria(c10);
    		sqImpl.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
    		sqImpl.addSelectColumn(Column.getColumn("Rule_SelectQuery", "*"));
    		DataObject dob = DataAccessUtil.getInstance().get(sqImpl);
    		
    		logger.log(Level.FINE, "Business rule dob---->" + dob);
    		
    		// Each rule's stored query is rebuilt without the technicians' REQUESTERID conditions
    		// and saved as a new query. The rule row is then repointed to the new QUERYID and
    		// written by the update below.
    		if(dob.containsTable("Rule_SelectQuery")){
    			Iterator itr = dob.getRows("Rule_SelectQuery");
    			while (itr.hasNext()) {
    				Row rule_SQL = (Row) itr.next();
    				SelectQueryImpl sqi = (SelectQueryImpl) QueryUtil.getSelectQuery((Long)rule_SQL.get("QUERYID"));
    				sqi.setCriteria(processSelectQueryCriteria(sqi.getCriteria(),techId));
    				DataObject tempDO1 = ResourcesUtil.getInstance().constructDataObject();
					Row tempRow1 = QueryUtil.addSelectQueryIntoDO(sqi, tempDO1);
 				    ResourcesUtil.getInstance().add(tempDO1);
 				    Long queryID = (Long) tempRow1.get("QUERYID");
 				    rule_SQL.set("QUERYID", queryID);
 				    dob.updateRow(rule_SQL);
    			}
    		}
    		DataObject dob32 = ResourcesUtil.getInstance().update(dob);
    		logger.log(Level.FINE, "Business rule dob32---->" + dob32);
    		
    		SelectQueryImpl queueDefSql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
    		queueDefSql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
    		Criteria c11 = null;
    		
    		if(vec.size() != 0)
    			c11 = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), vec.toArray(), 8);
    		
    		if(defaultSite){
    			if(c11 != null)
    				c11 = c11.or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null,0));
    			else
    				c11 = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null,0);
    		}
    		
    		queueDefSql.setCriteria(c11);
    		
    		ArrayList<Long> queueIds = new ArrayList<Long>();
    		DataObject queueDefDO = DataAccessUtil.getInstance().get(queueDefSql);
    		Iterator<Row> queueDefItr = queueDefDO.getRows("QueueDefinition");
    			
    		while(queueDefItr.hasNext())
    		{	
    		    Row queueDefRow = (Row)(queueDefItr.next());
    		    queueIds.add((Long)queueDefRow.get("QUEUEID"));
    		}
    		
    		// Skipped when there are no queues or no technicians, so no filter is built from an
    		// empty list.
    		if(queueIds.size() > 0 && techId.size() > 0)
    		{
    		    SelectQuery subQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));   
    		    subQuery.addSelectColumn(Column.getColumn("PortalUsers", "ID"));   
    		    subQuery.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), techId.toArray(), 8));
    		    // Queue_Technician.TECHNICIANID is matched through a PortalUsers sub-select, so
    		    // techId values are compared against PortalUsers.USERID here.
    		    DerivedColumn dColumnObj = new DerivedColumn("ID", subQuery);
    		    Criteria delGrTechCri =  new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), queueIds.toArray(), 8);
    		    delGrTechCri = delGrTechCri.and( new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), dColumnObj, 8));
    		    logger.log(Level.FINE,"Removing Support Group Tech Criteria----> " + delGrTechCri);
    		    ResourcesUtil.getInstance().delete(delGrTechCri);
    		    
    		    SelectQueryImpl queueEscSql = new SelectQueryImpl(Table.getTable("QueueEscalation"));
    		    queueEscSql.addSelectColumn(Column.getColumn("QueueEscalation", "*"));
    		    queueEscSql.setCriteria(new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), queueIds.toArray(), 8));
    		    // Collected from every escalation of the matched queues. The delete below then
    		    // removes only the technicians' rows among them.
    		    ArrayList<Long> queueEscIds = new ArrayList<Long>();
    		    
    		    DataObject queueEscDO = DataAccessUtil.getInstance().get(queueEscSql);
    			Iterator<Row> queueEscItr = queueEscDO.getRows("QueueEscalation");
    				
    			while(queueEscItr.hasNext())
    			{	
    			    Row queueEscRow = (Row)(queueEscItr.next());
    			    queueEscIds.add((Long)queueEscRow.get("ESCALATETOID"));
    			}
    			
    		    Criteria delGrEscCri=  new Criteria(Column.getColumn("EscalateToN", "USERID"), techId.toArray(), 8);
                delGrEscCri = delGrEscCri.and(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), queueEscIds.toArray(), 8));
                logger.log(Level.FINE,"Removing Support Group Escalations Criteria----> " + delGrEscCri);
                ResourcesUtil.getInstance().delete(delGrEscCri);
    		}
    		SelectQueryImpl sqImpl2 = new SelectQueryImpl(Table.getTable("SLADefinition"));
    		Join join11 = new Join("SLADefinition", "SLAEscalation",new String[] { "SLAID" }, new String[] { "SLAID" }, 1);
    		sqImpl2.addJoin(join11);
    		Join join8 = new Join("SLAEscalation", "EscalateToMediator",new String[] { "ESCALATETOID" },new String[] { "ESCALATETOID" }, 1);
    		sqImpl2.addJoin(join8);
    		Join join9 = new Join("EscalateToMediator", "EscalateToN",new String[] { "ESCALATETOID" }, new String[] { "ESCALATETOID" }, 1);
    		sqImpl2.addJoin(join9);
    		Join join10 = new Join("EscalateToN", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, 1);
    		sqImpl2.addJoin(join10);
    		Criteria c12 = null;
    		
    		if(vec.size() != 0)
    			c12 = new Criteria(Column.getColumn("SLADefinition", "SITEID"), vec.toArray(), 8);
    		
    		if(defaultSite){
    			
    			if(c12 != null)
    				c12 = c12.or(new Criteria(Column.getColumn("SLADefinition", "SITEID"), null,0));
    			else
    				c12 = new Criteria(Column.getColumn("SLADefinition", "SITEID"), null,0);
    		}
    		
    		sqImpl2.setCriteria(c12);   		
    		sqImpl2.addSelectColumn(Column.getColumn("SLADefinition", "*"));
    		sqImpl2.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
    		sqImpl2.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
    		sqImpl2.addSelectColumn(Column.getColumn("EscalateToN", "*"));
    		sqImpl2.addSelectColumn(Column.getColumn("AaaUser", "*"));
    		DataObject dob2 = DataAccessUtil.getInstance().get(sqImpl2);
    		logger.log(Level.FINE, "SLADefinition dob2---->" + dob2);
  		  		
    		HashSet hashset = new HashSet();
    		if (dob2.containsTable("EscalateToN")) {
    			Iterator itr2 = dob2.getRows("EscalateToN");
    			while (itr2.hasNext()) {
    				Row sla_esc = (Row) itr2.next();
    				Object techId1 = sla_esc.get("USERID");
    				logger.log(Level.FINE, "SLADefinition techId1---->" + techId1); 				
    				// Vector.contains uses equals, so techId elements must have the same type as
    				// the stored USERID values to match.
    				if (techId1 != null && techId.contains(techId1)) {
    					hashset.add((sla_esc.get("ESCALATETOID")));
    				}
    			}
    			if (hashset != null) {
    			    // Both conditions are required, so other users on the same escalation stay in
    			    // place.
    			    Criteria c1 = new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"),hashset.toArray(),8);
    			    c1 = c1.and(new Criteria(Column.getColumn("EscalateToN","USERID"),techId.toArray(),8));    				
    			    ResourcesUtil.getInstance().delete(c1);
    			    logger.log(Level.FINE, "SLADefinition c1---->" + c1);
    			}
    		}

    	}
    	
    }
    
    
    /**
     * Walks the criteria tree and passes each leaf to processSiteBasedCriteria. A branch that
     * becomes null is dropped, and its sibling takes the parent's place. Example: (REQUESTERID =
     * 5) AND (STATUS = x) with techId {5} gives just STATUS = x. If both sides drop, the result is
     * null.
     */
    public Criteria processSelectQueryCriteria(Criteria crit,Vector techId) throws Exception
	{
    	 if(crit != null && crit.getOperator() != null) 
         {    		
			Criteria right_criteria = crit.getRightCriteria();
			Criteria left_criteria = crit.getLeftCriteria();
			String oper = crit.getOperator();
			
			if (right_criteria.getOperator() != null) {
				right_criteria = processSelectQueryCriteria(right_criteria,
						techId);
			} else if (right_criteria != null) {
				right_criteria = processSiteBasedCriteria(right_criteria,
						techId);
			}
			if (left_criteria.getOperator() != null) {
				left_criteria = processSelectQueryCriteria(left_criteria,
						techId);
			} else if (left_criteria != null) {
				left_criteria = processSiteBasedCriteria(left_criteria, techId);
			}
			if (left_criteria == null && right_criteria == null) {
				crit = null;
			} else if (left_criteria == null) {
				crit = right_criteria;
			} else if (right_criteria == null) {
				crit = left_criteria;
			} 
			else if (oper.equalsIgnoreCase(" OR ")) {
				crit = left_criteria.or(right_criteria);
			}
			else {
				crit = left_criteria.and(right_criteria);
			}
         }
         else if(crit != null) 
         {
        	 crit = processSiteBasedCriteria(crit,techId);
         }
		return crit;
	}

	/**
	 * Only REQUESTERID leaves change; all other leaves come back as they were. A Long[] value
	 * loses the given technicians but keeps its comparator and case sensitivity, e.g. [3,5,8] with
	 * techId {5} gives [3,8]. If every ID is removed, the leaf becomes null.
	 */
	private Criteria processSiteBasedCriteria(Criteria crit,Vector techId) throws Exception
	{
		String name=crit.getColumn().getColumnName();
		if(crit.getValue() != null){
			String value = crit.getValue().toString();
			
			 if(name.equals("REQUESTERID") && crit.getValue() instanceof Long[]) 
	         {
				 Long [] oldtechList=(Long [])crit.getValue();
				 ArrayList arylist=new ArrayList();
				 for (int intPos=0;intPos<oldtechList.length;intPos++)
				 {
					   if(!techId.contains(oldtechList[intPos]))
					   {
						   arylist.add(oldtechList[intPos]);
					   }
				 }
				 if(arylist.size() > 0){
					 crit=new Criteria(crit.getColumn(),arylist.toArray(),crit.getComparator(),crit.isCaseSensitive());
				 }
				 else{
					 crit = null;
				 }
	         }
			 else if(name.equals("REQUESTERID") && crit.getValue() instanceof Long && techId.contains(new Long(value)))
			 {
				 crit = null;
			 }
		}
		 	
         return crit;
	}

    
    public void updateDeptForUsers(String[] userIds1, String deptId) throws Exception
    {
      updateDeptForUsers(userIds1, deptId, true);
    }

}
