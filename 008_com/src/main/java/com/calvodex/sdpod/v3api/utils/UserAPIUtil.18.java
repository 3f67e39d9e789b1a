package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

//User API utility: portal requester creation/update, role mapping, and dynamic user criteria generation.
public class UserAPIUtil {
	
	private static Logger logger;

	/**
	 * Ensures each user has an active portal requester entry in the current thread's helpdesk. A
	 * SDGuest role is added when the account has none there. Throws when no helpdesk is set.
	 */
	public DataObject addOrUpdatePortalRequesterEntry(ArrayList<Long> userIDs,Object accID, DataObject addDO, DataObject existUserDO, Boolean isPortalAdd) throws Exception{
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		DataObject dObject = null;
		if(helpdeskId != null) {
			dObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
			Boolean isRoleCheckDone = false;
			Long accountID = (Long) accID;
			
			Long userID = null;
			DataObject dObj = null;
			DataObject userDO = null;
			Long siteID = null;
			String ciName = null;
			String description = null;
			Row rowObj = null;
			Boolean isPortalUserImport = !(MDHThreadLocal.getAdditionalInfo("isNeedToUpdateSite") ==null);	
			
			for(int i=0;i<userIDs.size(); i++) {
				userID = (Long)userIDs.get(i);
				// addDO is replaced only while null, so after the first user every later user
				// takes name, site and department from the first DataObject. A caller-supplied
				// existUserDO is likewise reused for every user.
				userDO = (existUserDO==null? getUserDO(userID): existUserDO);
				addDO = (addDO==null? userDO: addDO);
				
				Criteria cri = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
				Criteria cri1 = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
				Criteria cri2 = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", QueryConstants.EQUAL);
				
				if(userDO.containsTable("PortalTechnicians") && (userDO.getRow("PortalUsers", cri.and(cri1)) != null)){
					continue;
				}
				// Looked up per user when not supplied. It is reset to null after each user so the
				// next user looks up its own account.
				if(accID == null) {
				RememberMeUtil util = new RememberMeUtil();
				accID = util.getAccountID(userID);
				}
				logger.log(Level.INFO, "Adding users in portal. UserID :"+userID);
				
				// A PortalUsers row already in this helpdesk is reactivated only if RESIGNED. An
				// ACTIVE row for a non-technician adds nothing.
				if(userDO.containsTable("PortalUsers") && userDO.getRow("PortalUsers", cri) != null) {
					//portal availability entry exists with this userId in this helpdesk
					if(userDO.containsTable("PortalUsers") && userDO.getRow("PortalUsers", cri.and(cri2)) != null) {
						//to handled for resigned user. Resigned user have entry in this helpdesk. so status should updated from RESIGNED to ACTIVE
						Long ciid=changePortalUserStatus(userID, addDO);
						
						if(isPortalUserImport && (userDO!=null)){
							if(userDO.containsTable("UserDepartment")){
								DataObject relDObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
								relDObj = CMDBUtil.getInstance().addUserDeptRelationships(relDObj,(Long)userDO.getFirstValue("UserDepartment", "DEPTID"),ciid);
								dObject.merge(relDObj);
							} 
						}
						// Marks that role handling ran in the loop. The block after the loop runs
						// only when every user was skipped as an active technician.
						isRoleCheckDone = true;
								
						if((accID != null) && (!isSDAuthRoleAlreadyExist((Long)accID, helpdeskId))){
							DataObject sdDObj = addSDAuthRoleForRequester((Long)accID,helpdeskId);
							dObject.merge(sdDObj);
						}
					}
				}
				else {
					logger.log(Level.INFO, "Going to populate entries for user in portal. UserID : "+userID);
					ciName = addDO.getFirstValue("AaaUser", "FIRST_NAME").toString();
					if(isPortalUserImport) {
						if(addDO.containsTable("DepartmentDefinition")){
							siteID = (Long) addDO.getFirstValue("DepartmentDefinition", "SITEID");
						}
						description = (String)addDO.getFirstValue("AaaUser", "DESCRIPTION");
					}
					
					
					Long ciTypeID = null;
					// A citype_id in the thread context overrides the edited "User" CI type.
					if(MDHThreadLocal.getAdditionalInfo("citype_id") != null) {
						ciTypeID = Long.valueOf(MDHThreadLocal.getAdditionalInfo("citype_id").toString());
					}
					else 
					ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
					
					dObj = CMDBUtil.getInstance().addCIDetails(ciName, ciTypeID, siteID);
					
					//updating the description value in ci row
					rowObj = dObj.getFirstRow("CI");
					rowObj.set("DESCRIPTION", description);
					dObj.updateRow(rowObj);
					
					// Generated values are filled now so the CIID can be copied into the
					// PortalUsers row before anything is stored.
					dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().fillGeneratedValues(dObj);
					rowObj = new Row("PortalUsers");
					rowObj.set("CIID",dObj.getFirstRow("CI").get("CIID"));
					rowObj.set("USERID",userID);
					rowObj.set("HELPDESKID", helpdeskId);
					
					dObject.addRow(rowObj);
					if(isPortalUserImport && addDO!=null)
					{
						if(addDO.containsTable("UserDepartment")) //No I18N
						{
							 dObj = CMDBUtil.getInstance().addUserDeptRelationships(dObj,(Long)addDO.getFirstValue("UserDepartment","DEPTID"), null);
						}
					}
					dObject.merge(dObj);
					
					isRoleCheckDone = true;
					if((accID != null) && (!isSDAuthRoleAlreadyExist((Long)accID, helpdeskId))){
						DataObject sdDObj = addSDAuthRoleForRequester((Long)accID,helpdeskId);
						dObject.merge(sdDObj);
					}
				}
				
				accID = null;
				siteID = null;
				description = null;
				// Stored here only outside the portal-add flow on MDH setups. Otherwise the caller
				// gets dObject to store.
				if(!isPortalAdd && MDHSettings.getInstance().isMDHSetup() && dObject!=null && !dObject.isEmpty()){
					ResourcesUtil.getInstance().add(dObject);}
					
				logger.log(Level.INFO, "Entries populated SuccessFully. UserID : "+userID);
			}
			
			// Uses accountID, the original argument, because accID is changed inside the loop.
			if((MDHSettings.getInstance().isMDHSetup()) && (ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) && (!isRoleCheckDone) && (accountID != null) && (!isSDAuthRoleAlreadyExist((Long)accountID, helpdeskId))){
				DataObject sdDObj = addSDAuthRoleForRequester((Long)accountID,helpdeskId);
				// Added directly, not merged into the returned dObject.
				com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().add(sdDObj);
			}
			
		} 
		else {
			throw new Exception("No servicedesk instance information is found. ");
		}
		return dObject;
	}

	/**
	 * Resolved from the cached role DataObject. Null when the name is not found or the cache lacks
	 * AaaRole.
	 */
	public Long getRoleId(String roleName) throws Exception
	{
		Long toReturn = null;
		DataObject roleDO = getRoleDOFromCache();
		if(roleDO != null && roleDO.containsTable("AaaRole"))
		{
			Row row = roleDO.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL));
			if(row != null)
			{
				toReturn = (Long)row.get("ROLE_ID");
			}
		}
		return toReturn;
	}
		
	public String getRoleName(Long roleID) throws Exception
	{
		String toReturn = null;
		DataObject roleDO = getRoleDOFromCache();
		if(roleDO != null && roleDO.containsTable("AaaRole"))
		{
			Row row = roleDO.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleID, QueryConstants.EQUAL));
			if(row != null)
			{
				toReturn = (String)row.get("NAME");
			}
		}
		return toReturn;
	}
	
	public DataObject getRoleDOFromCache() throws Exception
	{
		return MDHUsers.getInstance().getRoleDOFromCache();
	}
	
	private DataObject getUserDO(Long userID) throws Exception {
		// All joins are left joins, so a user with no department or portal rows is still returned.
		List<String> tables = Arrays.asList("AaaUser","SDUser","UserDepartment","DepartmentDefinition","PortalUsers","PortalTechnicians");
		Criteria condition = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, QueryConstants.EQUAL);
		boolean[] isLeftJoins = new boolean[tables.size()];
		Arrays.fill(isLeftJoins, true);
		SelectQuery sql = QueryConstructor.get(tables, isLeftJoins, condition);
		
		return MDHSettings.getInstance().getAllHelpdeskData(sql);
	}
	
	/**
	 * Creates and stores a new CI for the user, then sets STATUS to ACTIVE and links that CI on
	 * the user's PortalUsers rows. Returns the new CIID.
	 */
	private Long changePortalUserStatus(Long userID, DataObject addDO) throws Exception{
		String ciName = addDO.getFirstValue("AaaUser", "FIRST_NAME").toString();
		Long siteID = null;
		Long ciid=null;
		if(addDO.containsTable("DepartmentDefinition")){
			siteID = (Long) addDO.getFirstValue("DepartmentDefinition", "SITEID");
		}
		
		Long ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
		
		DataObject dObj = CMDBUtil.getInstance().addCIDetails(ciName, ciTypeID, siteID);
		Row rowObj = dObj.getFirstRow("CI");
		rowObj.set("DESCRIPTION", (String)addDO.getFirstValue("AaaUser", "DESCRIPTION"));
		dObj.updateRow(rowObj);
		dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().add(dObj);
		
		ciid = (Long)dObj.getFirstValue("CI","CIID");
		UpdateQuery updateQuery = new UpdateQueryImpl("PortalUsers");
		updateQuery.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, QueryConstants.EQUAL));
		updateQuery.setUpdateColumn("STATUS","ACTIVE");
		updateQuery.setUpdateColumn("CIID",ciid);
		ResourcesUtil.getInstance().update(updateQuery);
		return ciid;
	}
	
	/**
	 * Builds, but does not store, an SDAuthorizedRole row giving the account the SDGuest role in
	 * the helpdesk. ROLE_ID is null if the role is not in the cache.
	 */
	private DataObject addSDAuthRoleForRequester(Long accID, Long helpDeskID) throws Exception {
		DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("SDAuthorizedRole"); //No I18N
		row.set("ACCOUNT_ID", accID); //No I18N
		row.set("ROLE_ID", getRoleId("SDGuest"));
		row.set("HELPDESKID", helpDeskID); //No I18N
		dObj.addRow(row);
		
		return dObj;
	}
	
	/**
	 * True when the account already has any role row in this helpdesk.
	 */
	private boolean isSDAuthRoleAlreadyExist(Long accID, Long helpdeskId) throws Exception {
		
		Criteria cri = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accID, QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("SDAuthorizedRole", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);

		DataObject dObject  = MDHSettings.getInstance().getAllHelpdeskData("SDAuthorizedRole",cri);
		return dObject.containsTable("SDAuthorizedRole");
	}
	
	private boolean isPortalRequesterAlreadyExist(Long userId, Long helpdeskId) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL));

		DataObject dObject  = MDHSettings.getInstance().getAllHelpdeskData("PortalUsers",cri);
		return dObject.containsTable("PortalUsers");
	}
	
	/**
	 * Defaults to also appending the users listed in PortalUserAssociation.
	 */
	public Criteria constructDynamicUserCriteria(DataObject criteriaDO, Long helpdeskID) throws Exception{
		return constructDynamicUserCriteria(criteriaDO, helpdeskID, true);
	}
	
	//When isAppendUserCri is false, only the dynamic user criteria are built, without the users added in PortalUserAssociation.
	public Criteria constructDynamicUserCriteria(DataObject criteriaDO, Long helpdeskID,Boolean isAppendUserCri) throws Exception{
		Criteria returnCriteria = null;
		
	
		// Returns null when there are no criteria rows for the helpdesk.
		if(criteriaDO!=null && criteriaDO.containsTable("DynamicUserCriteria")){
			Criteria cri = null;
			Row rowObj = null;
			String tableName = null;
			String columnName = null;
			Long id = null;
			Long fieldID = null;
			String fieldName = null;
			Long criteriaID = null;
			String criteriaType = null;
			String operator = null;
			
			cri = new Criteria(Column.getColumn("DynamicUserCriteria", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);
			// Rows are folded in iteration order with no precedence: "-" starts over, "or" and
			// "and" combine with the result so far. Rows A(-), B(or), C(and) give (A or B) and C.
			Iterator it = criteriaDO.getRows("DynamicUserCriteria", cri);
			
			while(it.hasNext()){
				rowObj = (Row)it.next();
				
				id = (Long)rowObj.get("ID");
				fieldID = (Long)rowObj.get("FIELDID");
				fieldName = getFieldName(fieldID);
				criteriaID = (Long)rowObj.get("CRITERIAID");
				criteriaType = getCriteriaType(criteriaID);
				operator = (String)rowObj.get("OPERATOR");
				
				if(fieldName!=null){
					ArrayList<Long> values = null;
					Row row = null;
					
					// Values are read from the value tables by this row's ID, not by its
					// CRITERIAID.
					if("Site".equals(fieldName)//No I18N
							|| "Department".equals(fieldName)) //No I18N
					{
						values = new ArrayList<Long>();
						
						if("Site".equals(fieldName)) //No I18N
						{
							cri = new Criteria(Column.getColumn("UserCriteriaSiteValues", "CRITERIAID"), id, QueryConstants.EQUAL);
							Iterator iter = criteriaDO.getRows("UserCriteriaSiteValues", cri);
							while(iter.hasNext()){
								row = (Row)iter.next();
								values.add((Long)row.get("VALUEID"));
							}
						}
						else if("Department".equals(fieldName)) //No I18N
						{	
							cri = new Criteria(Column.getColumn("UserCriteriaDepartmentValues", "CRITERIAID"), id, QueryConstants.EQUAL); //No I18N
							Iterator iter = criteriaDO.getRows("UserCriteriaDepartmentValues", cri); //No I18N
							while(iter.hasNext()){
								row = (Row)iter.next();
								values.add((Long)row.get("VALUEID")); //No I18N
							}
							
						}
					}
					else if("User".equals(fieldName)) //No I18N
					{
						//Users are handled below through the PortalUserAssociation criteria.
						continue;
					}
					
					tableName = getFieldTableName(fieldID);
					columnName = getFieldColumnName(fieldID);
					
					// A criteria is built only when the field lookups succeed and at least one
					// value was found.
					if(tableName!=null && columnName!=null && criteriaType!=null && values.size()>0){
						cri = constructUserCriteria(fieldName, tableName, columnName, criteriaType, values);
					}
				}
				if("-".equals(operator)) //No I18N
				{
					returnCriteria = cri;
				}
				else if("or".equalsIgnoreCase(operator)) //No I18N
				{
					if(returnCriteria != null){
						returnCriteria = returnCriteria.or(cri);
					}
					else{
						returnCriteria = cri;				
					}				
				}
				else if("and".equalsIgnoreCase(operator)) //No I18N
				{
					if(returnCriteria != null){
						returnCriteria = returnCriteria.and(cri);
					}else{
						returnCriteria = cri;				
					}
				}
			}
			
			if(isAppendUserCri){
				
				// Users listed for "is" are OR-ed in, so they match whatever the other rules say.
				// Users listed for "is not" are AND-ed last, so they are excluded even when also
				// listed under "is".
				criteriaID = getDynamicCriteriaID("is","User");
				if(criteriaID !=null){
					if(returnCriteria != null){
						returnCriteria = returnCriteria.or(getCriteriaForPortalUserAssociation(criteriaID, QueryConstants.IN));
					}else{
						returnCriteria = getCriteriaForPortalUserAssociation(criteriaID, QueryConstants.IN);
					}
				}
				
				criteriaID = getDynamicCriteriaID("is not","User");
				if(criteriaID !=null){
					if(returnCriteria != null){
						returnCriteria = returnCriteria.and(getCriteriaForPortalUserAssociation(criteriaID, QueryConstants.NOT_IN));
					}else{
						returnCriteria = getCriteriaForPortalUserAssociation(criteriaID, QueryConstants.NOT_IN);
					}
				}
			
			}
			
		}
		
		return returnCriteria;
	}
	
	/**
	 * Matches SDUser.USERID against a sub-select of the users associated with this criteria id.
	 * The sub-select is narrowed to the current helpdesk. condition is expected to be IN or
	 * NOT_IN.
	 */
	public Criteria getCriteriaForPortalUserAssociation(Long criteriaID, int condition) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUserAssociation")); //No I18N
		sql.addSelectColumn(Column.getColumn("PortalUserAssociation", "USERID")); //No I18N
		sql.setCriteria(new Criteria (Column.getColumn("PortalUserAssociation", "CRITERIAID"), criteriaID, QueryConstants.EQUAL));
		
		MDHSettings.getInstance().updateHelpdeskCriteria(sql);
		
		Column dc = new DerivedColumn("USERID",sql);
		Criteria subCri = new Criteria (Column.getColumn("SDUser", "USERID"), dc, condition);
		
		return subCri;
	}
	
	/**
	 * Maps field and type names to their ids through the cached lists, then returns the matching
	 * DynamicUserCriteria ID, or null when no such rule exists.
	 */
	public Long getDynamicCriteriaID(String criteriaType, String fieldName) throws Exception{
		DataObject criteriaFieldsDO = MDHSettings.getInstance().getDynamicCriteriaFieldsDO();
		DataObject criteriaTypeDO = MDHSettings.getInstance().getDynamicCriteriaTypeDO();
		Criteria cri = new Criteria(Column.getColumn("UserCriteriaFields", "NAME"), fieldName, QueryConstants.EQUAL); //No I18N
		Row row = criteriaFieldsDO.getRow("UserCriteriaFields", cri); //No I18N
		Long fieldID = (Long) row.get("ID");
		Row typeRow = criteriaTypeDO.getRow("UserCriteriaType", new Criteria(Column.getColumn("UserCriteriaType", "NAME"), criteriaType, QueryConstants.EQUAL)); //No I18N
		Long criteriaID = (Long) typeRow.get("ID");
		
		cri = new Criteria(Column.getColumn("DynamicUserCriteria", "FIELDID"), fieldID, QueryConstants.EQUAL); //No I18N
		cri = cri.and(Column.getColumn("DynamicUserCriteria", "CRITERIAID"), criteriaID, QueryConstants.EQUAL); //No I18N
		
		Object id = DBUtilities.getInstance().getResultObject("DynamicUserCriteria", cri, "ID");
		if(id != null){
			return (Long)id;
		}
		else{
			return null;
		}
	}
	
	/**
	 * One value uses EQUAL or NOT_EQUAL, several use IN or NOT_IN. [5] with "is" gives column = 5.
	 * [5,7] with "is not" gives column NOT IN (5,7) or column null. Any other type leaves the
	 * criteria null.
	 */
	private Criteria constructUserCriteria(String fieldName, String tableName, String columnName, String criteriaType, ArrayList<Long> values) throws Exception{
		Criteria cri = null;
		int comparator = -1;
		if(values.size()==1){
			if("is".equals(criteriaType)) //No I18N
					{
				comparator = QueryConstants.EQUAL;
					}
			else if("is not".equals(criteriaType)) //No I18N
			{
				comparator = QueryConstants.NOT_EQUAL;
			}
		}
		else{
			if("is".equals(criteriaType)) //No I18N
					{
				comparator = QueryConstants.IN;
					}
			else if("is not".equals(criteriaType)) //No I18N
			{
				comparator = QueryConstants.NOT_IN;
			}
		}
		
		if(comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN) {
			cri = new Criteria(Column.getColumn(tableName, columnName), values.toArray(), comparator);
		}
		else if(comparator == QueryConstants.EQUAL || comparator == QueryConstants.NOT_EQUAL){
			cri = new Criteria(Column.getColumn(tableName, columnName), (Long)values.get(0), comparator);
		}
		
		// For "is not", users with no value also match, unless null is itself one of the values.
		if("is not".equals(criteriaType) && !values.contains(null)){ //No I18N
			if(cri == null){
				cri = new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.EQUAL);
			}
			else{
				cri = cri.or(Column.getColumn(tableName, columnName), null, QueryConstants.EQUAL);
			}
		}
		
		// A null site among "is" values also matches users whose department column, taken from the
		// "Department" field row, is null.
		if("Site".equals(fieldName) && values.contains(null)){ //No I18N
			DataObject dObj = MDHSettings.getInstance().getDynamicCriteriaFieldsDO();
			Row rowObj = dObj.getRow("UserCriteriaFields", new Criteria(Column.getColumn("UserCriteriaFields", "NAME"), "Department", QueryConstants.EQUAL)); //No I18N
			if(rowObj!=null){
				tableName = (String)rowObj.get("TABLENAME"); //No I18N
				columnName = (String) rowObj.get("COLUMNNAME"); //No I18N
				
				if("is".equals(criteriaType)){ //No I18N
					cri = cri.or(Column.getColumn(tableName, columnName), null, QueryConstants.EQUAL);
				}
			}
		}
		return cri;
		
	}
	
	/**
	 * These lookups read the cached UserCriteriaFields or UserCriteriaType by ID. They return null
	 * only when the cache lacks the table.
	 */
	private String getFieldName(Long fieldID) throws Exception
	{
		DataObject dObject = MDHSettings.getInstance().getDynamicCriteriaFieldsDO();
		if(dObject != null && dObject.containsTable("UserCriteriaFields"))
		{
			Criteria cri = new Criteria (Column.getColumn("UserCriteriaFields", "ID"), fieldID, QueryConstants.EQUAL); //No I18N
			return (String)dObject.getRow("UserCriteriaFields", cri).get("NAME"); //No I18N
		}
		return null;
	}
	
	private String getCriteriaType(Long criteriaID) throws Exception
	{
		DataObject dObject = MDHSettings.getInstance().getDynamicCriteriaTypeDO();
		if(dObject != null && dObject.containsTable("UserCriteriaType"))
		{
			Criteria cri = new Criteria (Column.getColumn("UserCriteriaType", "ID"), criteriaID, QueryConstants.EQUAL); //No I18N
			return (String)dObject.getRow("UserCriteriaType", cri).get("NAME"); //No I18N
		}
		return null;
	}
	
	private String getFieldTableName(Long fieldID) throws Exception
	{
		DataObject dObject = MDHSettings.getInstance().getDynamicCriteriaFieldsDO();
		if(dObject != null && dObject.containsTable("UserCriteriaFields"))
		{
			Criteria cri = new Criteria (Column.getColumn("UserCriteriaFields", "ID"), fieldID, QueryConstants.EQUAL); //No I18N
			return (String)dObject.getRow("UserCriteriaFields", cri).get("TABLENAME"); //No I18N
		}
		return null;
	}
	
	private String getFieldColumnName(Long fieldID) throws Exception
	{
		DataObject dObject = MDHSettings.getInstance().getDynamicCriteriaFieldsDO();
		if(dObject != null && dObject.containsTable("UserCriteriaFields"))
		{
			Criteria cri = new Criteria (Column.getColumn("UserCriteriaFields", "ID"), fieldID, QueryConstants.EQUAL); //No I18N
			return (String)dObject.getRow("UserCriteriaFields", cri).get("COLUMNNAME"); //No I18N
		}
		return null;
	}
	
	public void deleteUserHistory(Long[] userID) throws Exception{
		MDHSettings.getInstance().deleteAllHelpdeskData(new Criteria(Column.getColumn("UserDeptHistory","USERID"), userID, QueryConstants.IN)); //No I18N
	}
	
	public void deleteDepartmentHistory(Long deptID) throws Exception {
		com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("UserDeptHistory","DEPTID"), deptID, QueryConstants.EQUAL)); //No I18N
	}
}
