package com.adventnet.servicedesk.setup.util;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAdminUtil {

    private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

    public ArrayList getDomains(Long accountID) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(new Table("DomainInfo"));
        query.addSelectColumn(Column.getColumn("DomainInfo", "*"));
        // The domain list is filtered to one account only when both conditions hold. Otherwise
        // every domain is returned.
        if(ServiceDeskUtil.getInstance().isMSPLicense()
                && accountID != null) {
            query.addSelectColumn(Column.getColumn("DomainAccountMapping", "*"));
            Join domainAccountMapping = new Join("DomainInfo", "DomainAccountMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, 2);
            Criteria selectCriteria = new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), accountID, 0);
            query.addJoin(domainAccountMapping);
            query.setCriteria(selectCriteria);
        }
        DataObject domainsDO = DataAccessUtil.getInstance().get(query);
        Iterator iterator = domainsDO.getRows("DomainInfo");
        // Keyed by DOMAINID, so each domain appears at most once in the result.
        HashMap list = new HashMap();

        while(iterator.hasNext()) {
            Row row = (Row)iterator.next();
            String domainName = (String)row.get("DOMAINNAME");
            Long domainId = (Long)row.get("DOMAINID");
            list.put(domainId, domainName);
        }

        LinkedHashMap sortedMap = ServiceDeskUtil.getInstance().getSortedMap(list);
        return ServiceDeskUtil.getAsArrayList(sortedMap);
    }

    public Long getUserIdToUpdate(String emailAddress, String loginName, String domainName) throws Exception {
        return ((getUserIdToUpdate(emailAddress, loginName, domainName, null)));
    }

    public Long getUserIdToUpdate(String emailAddress, String loginName, String domainName, Long accountID) throws Exception {
        return ((getUserIdToUpdate(emailAddress, loginName, domainName, accountID, null)));
    }

    /**
     * Lookup order: login name with domain first, then email address, then login name with no
     * domain. The first non-null id wins.
     */
    public Long getUserIdToUpdate(String emailAddress, String loginName, String domainName, Long accountID, String isFrom) throws Exception {
        Long userId = getInstance().getUserIdForUserDomainNames(loginName, domainName, accountID);
        if (userId == null) {
            boolean isEmailIDBased = ServiceDeskUtil.getInstance().isEmailIDBasedUserImportEnabled();
            // Even with email-based import off globally, a call marked "csv" still matches on
            // email address.
            if (!isEmailIDBased) {
                    isEmailIDBased = (isFrom != null) ? "csv".equals(isFrom) : false;
            }
            // A null or whitespace-only email never triggers the email lookup, so such users are
            // matched on login name alone.
            if (isEmailIDBased && emailAddress != null && !"".equals(emailAddress.trim())) {
                userId=getInstance().getUserId(emailAddress, accountID);
            }
            if (userId == null) {
                userId = getInstance().getUserIdForUserDomainNames(loginName, null, accountID);
            }
        }
        return userId;
    }

    /**
     * Follows the chain role, account, login, user, so each result row carries the first name of a
     * technician holding the role. Rows come back ordered by first name, ascending.
     */
    public DataObject getTechniciansWithRole(Long roleId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole","ROLE_ID"), roleId, 0);
        String[] joinCol1 = {"ACCOUNT_ID"};
        String[] joinCol2 = {"ACCOUNT_ID"};
        //creating the query object
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
        //making first join
        Join j1 = new Join("SDAuthorizedRole","AaaAccount",joinCol1,joinCol2,1);
        sq.addJoin(j1);

        String[] joinCol21 = {"LOGIN_ID"};
        String[] joinCol22 = {"LOGIN_ID"};
        Join j2 = new Join("AaaAccount","AaaLogin",joinCol21,joinCol22,1);
        sq.addJoin(j2);

        String[] joinCol31 = {"USER_ID"};
        String[] joinCol32 = {"USER_ID"};
        Join j3 = new Join("AaaLogin","AaaUser",joinCol31,joinCol32,1);
        sq.addJoin(j3);

        sq.addSelectColumn(Column.getColumn("SDAuthorizedRole","ROLE_ID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("SDAuthorizedRole","ACCOUNT_ID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("SDAuthorizedRole","SDROLEID"));
        sq.addSelectColumn(Column.getColumn("AaaAccount","ACCOUNT_ID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaAccount","LOGIN_ID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaLogin","USER_ID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
        sq.setCriteria(crit);
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));

        //retrieve the tech names
        DataObject techDO = DataAccessUtil.getInstance().get(sq);

        return techDO;
    }

    // Deletes the approver entries and the escalation mappings of the given users
    public static void deleteApproverDetails(List<Long> users) throws Exception {
        logger.log(Level.FINE,"in deleteApproverDetails for users " + users);
        // An empty list is rejected before anything is deleted, so a caller never triggers a
        // partial cleanup.
        if(users.isEmpty())throw new Exception("No Users selected to delete!!!");
        Criteria criteria = new Criteria(Column.getColumn("SRApproverDetails", "APPROVER"), users.toArray(), 8);
        logger.log(Level.FINE,"deleteApproverDetails >>> deltion criteria is "+criteria);
        ResourcesUtil.getInstance().delete(criteria);
        // No criteria here: every ServiceApproverMapping row is read. The user filter is applied
        // later, on EscalateToN.
        SelectQuery serviceApproverSelect = new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));
        serviceApproverSelect.addSelectColumn(Column.getColumn("ServiceApproverMapping", "SERVICEAPPROVERID"));
        serviceApproverSelect.addSelectColumn(Column.getColumn("ServiceApproverMapping", "ESCALATETOID"));
        DataObject escalateToIdsData = DataAccessUtil.getInstance().get(serviceApproverSelect);
        ArrayList<Long> escalateToIds = new ArrayList<Long>();
        Iterator it = escalateToIdsData.getRows("ServiceApproverMapping");
        while(it.hasNext()) {
            Row r = (Row) it.next();
            escalateToIds.add((Long)r.get("ESCALATETOID"));
        }
        // With no escalation mappings anywhere there is nothing more to delete. The approver rows
        // removed above stay removed.
        if(escalateToIds.size() == 0 ){
            //No dependent Service Approvals for the users to delete
            return;
        }
        Criteria delCriteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToIds.toArray(), 8);
        // Only removes EscalateToN rows that both belong to a known escalation and name one of the
        // given users.
        delCriteria = delCriteria.and(new Criteria(Column.getColumn("EscalateToN", "USERID"), users.toArray(), 8));
        ResourcesUtil.getInstance().delete(delCriteria);
    }

    /**
     * Site mappings are removed in every build. Status rows, sessions and authorized roles are
     * touched only in the asset build.
     */
    public void moveTechToRequester(Long userId) throws Exception {
        //removing the site details of the Technician
        Criteria crt = new Criteria(new Column("UserSiteMapping", "USERID"), userId, 0);
        ResourcesUtil.getInstance().delete(crt);
        if(ServiceDeskUtil.getInstance().isAssetBuild()){
            crt = new Criteria(new Column("AaaUserStatus", "USER_ID"), userId, 0);
            ResourcesUtil.getInstance().delete(crt);
            Long accId = getAccountIdForUser(userId); // this corresponds to the accountID of the user.
            this.invalidateSessions(accId);
            // Role rows are keyed by account, so they are removed only when the user has an
            // account id.
            if (accId != null) {
                crt = new Criteria(new Column("SDAuthorizedRole", "ACCOUNT_ID"), accId, 0);
                ResourcesUtil.getInstance().delete(crt);
            }
    } 
    }
    /****************************************************************************** 
          *Returns the accountId for the user
          *@param userID 
          *@return Long account id
    ********************************************************************************/  
    public Long getAccountIdForUser(Long userID) throws Exception{
         return new RememberMeUtil().getAccountID(userID);
    }

    public String[] getUserIDList(String[] ciIDArray) throws Exception{
		//Joining three tables here.
		SelectQuery sq = new SelectQueryImpl( new Table("CI") );
		sq.addSelectColumn( Column.getColumn("CI", "CIID") );
		sq.addSelectColumn( Column.getColumn("SDUser", "USERID") );
		sq.addSelectColumn( Column.getColumn("PortalUsers", "ID") );
		sq.addSelectColumn( Column.getColumn("PortalUsers", "CIID") );
		sq.addSelectColumn( Column.getColumn("PortalUsers", "USERID") );
		sq.addJoin( new Join( "CI","PortalUsers",new String[]{"CIID"},new String[]{"CIID"},1 ) );
		sq.addJoin( new Join( "PortalUsers","SDUser",new String[]{"USERID"},new String[]{"USERID"},1 ) );

		Criteria c = new Criteria( Column.getColumn("CI", "CIID"), ciIDArray, 8 );
		sq.setCriteria(c);
        DataObject dobj = DataAccessUtil.getInstance().get(sq);

		int intPos = 0;
        Iterator itr = dobj.getRows("SDUser");
		// Sized to the input, not to the result. Slots with no matching user stay null, and filled
		// slots follow row order, not the order of ciIDArray.
		String[] userIdArray = new String[ciIDArray.length];
        while(itr.hasNext()) {
            Row row = (Row) itr.next();
            String name = ""+row.get("USERID");
			userIdArray[intPos] = name;
			intPos++;
        }
		return userIdArray;
	}

	public Long[] getUserCiidArray(String[] userIds) throws Exception{

		SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
                sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
                sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
                sq.addSelectColumn( Column.getColumn("PortalUsers", "CIID") );
                sq.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
                sq.addJoin(new Join("SDUser","PortalUsers", new String[] {"USERID"},new String[] {"USERID"},1));
		Criteria userCr = new Criteria(Column.getColumn("SDUser","USERID"), userIds, 8);
		sq.setCriteria(userCr);
		DataObject userObj = DataAccessUtil.getInstance().get(sq);

		java.util.ArrayList<Long> userCiidList = new java.util.ArrayList<Long>();
		Row curRow = null;
		// Returns null, not an empty array, when the query finds nothing at all.
		if(userObj == null || userObj.isEmpty() ) {
			return null;
		}
		Iterator itr = userObj.getRows("PortalUsers");
		while(itr.hasNext() ) {
			curRow = (Row)itr.next();
			userCiidList.add( (Long)curRow.get("CIID"));
		}

		return userCiidList.toArray(new Long[0]);
	}
	
	/**
	 * Returns true only when both the column update and the history record succeed. Any failure is
	 * logged and reported as false.
	 */
	public boolean updateRequesterAttribute(Long userId, String attributeName, Object value) {


		String attributeFieldName = null;
		String oldValue = "";
		String conversionType = "-";

		try{
			DataObject attributeDO = DataAccessUtil.getInstance().get("Attributes", new Criteria(Column.getColumn("Attributes","COLUMNNAME"), (Object)attributeName, 0) );

			if(attributeDO.containsTable("Attributes")) {
				Row r= attributeDO.getFirstRow("Attributes");
				attributeFieldName = String.valueOf(r.get("ATTRIBUTE"));
				// Renamed to the label checked after the update, so impact ids get translated to
				// display values in the history.
				if("ae.cmdb.base.businessImpact".equalsIgnoreCase(attributeFieldName)){
                    attributeFieldName = "Business Impact";
                }
				// For date attributes the history records the old value as "-".
				if("DateTime".equals(CMDBUtil.getInstance().getDataType( (Integer)r.get("DATATYPEID") ) )){
					conversionType = "Date";
					oldValue = "-";
				}
			}
		}catch(Exception ex){
			logger.log(Level.INFO, "Exception while getting the attribute name");
            ex.printStackTrace();
		}

		boolean result = false;
		try {
			logger.log(Level.FINE, "Updating - user {0} attribute {1}", new String[] {userId.toString(), attributeName});

			Long ciId = CMDBUtil.getInstance().getCIIDForUser(new Long(userId));
			CMDBUtil.getInstance().getCITypeId(ciId);

			String tableName = CMDBUtil.getInstance().getTableNameForAttributeName(attributeName);

			// When the attribute maps to no table, no column is updated, but a history row is
			// still written with a null table name.
			if ( tableName != null) {
				Criteria ciidCriteria = new Criteria(Column.getColumn(tableName, "CIID"), ciId, 0);

				DataObject oldDO = DataAccessUtil.getInstance().get(tableName,ciidCriteria);
				if(oldDO.containsTable(tableName) && attributeFieldName!=null)
				{
					if(oldDO.getFirstRow(tableName).get(attributeName)!=null)
						oldValue = String.valueOf(oldDO.getFirstRow(tableName).get(attributeName));
				}
				
				UpdateQuery updQuery = new UpdateQueryImpl(tableName);

				updQuery.setCriteria(ciidCriteria);

				updQuery.setUpdateColumn(attributeName, value);

				DataAccessUtil.getInstance().update(updQuery);
                //To display values in history report convert business impact id to value
                if("Business Impact".equals(attributeFieldName)){
                       HashMap impactHash =  ServiceDeskUtil.getInstance().getImpactHash();
                       // An empty old value means none was read, and it is left as is.
                       if(!"".equals(oldValue)){
                            oldValue = String.valueOf(impactHash.get(new Long(oldValue)));
                        }
                        if(value != null){
                            value = String.valueOf(impactHash.get(value));
                        }
                }
			}
            DataObject historyDO = CMDBUtil.getInstance().constructDOForCIHistory(CMDBUtil.getInstance().getCIIDForUser(userId), "sdp.history.manual", new Date().getTime());
            Object ciHistoryId = CMDBUtil.getInstance().getCIHistoryId(historyDO);

            Row ciHistory = new Row("CIHistoryDetails");

            int operation = 2;

            ciHistory.set("HISTORYID",          ciHistoryId);
            ciHistory.set("TABLENAME",                tableName);
            ciHistory.set("ATTRIBUTE",                    attributeFieldName);
            ciHistory.set("CONVERSIONTYPE",           conversionType);
            ciHistory.set("NEWVALUE",                   value);
            ciHistory.set("OLDVALUE",                   oldValue);
            ciHistory.set("PRIMARYKEY",               "-");
            ciHistory.set("OPERATION",                 Integer.valueOf(operation));
            ciHistory.set("ADDITIONALINFO",          "-");

            // Add row to DO
            historyDO.addRow(ciHistory);

            // Do DML ops
            DataAccessUtil.getInstance().add(historyDO);

			result = true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when updating user {0} attribute {1}", new String[] {userId.toString(), attributeName});
            e.printStackTrace();
			result = false;
		}

		return result;

	}

	/**
	 * Each parameter uses only its first value. Blank values leave that field unset on the form.
	 * Errors are logged, not thrown, so the caller gets no failure signal.
	 */
	public void updateUserDetails(String userID, Map requestParameterMap) {
		try{
			logger.log(Level.FINE,"Update - user {0} attributes being updated", new String[] {userID});
			TechnicianDefForm tdf = new TechnicianDefForm();
			tdf.setUserID(userID);
			Long userCiId = CMDBUtil.getInstance().getCIIDForUser(new Long(userID));
			Long userCITypeId = CMDBUtil.getInstance().getCITypeId(userCiId);
			tdf.setCiId(userCiId.toString());
			tdf.setCiTypeId(userCITypeId.toString());
			String[] valueArr = null;
			HashMap<String, String> additionalFieldReturnMap = new HashMap<String, String>();
			String[] userName = (String[])requestParameterMap.get("REQUESTERID");
			// The requester name is used for the full name, the CI name and the CI_CI_CINAME
			// attribute.
			if(userName != null && !"".equals(userName[0])){
				tdf.setFullName(userName[0]);
				tdf.setCiName(userName[0]);
				additionalFieldReturnMap.put("CI_CI_CINAME", userName[0]);
			}
			String[] email = (String[])requestParameterMap.get("EMAILID");
	    	if(email != null && !"".equals(email[0]))
	    	tdf.setEmail(email[0]);
	    	String[] contactNum = (String[])requestParameterMap.get("CONTACTNUMBER");
	    	if(contactNum != null && !"".equals(contactNum[0]))
	    	tdf.setPhone(contactNum[0]);
	    	String[] mobileNum = (String[])requestParameterMap.get("MOBILENO");
	    	if(mobileNum != null && !"".equals(mobileNum[0]))
	    	tdf.setMobile(mobileNum[0]);	    	
	    	String[] deptID = (String[])requestParameterMap.get("DEPARTMENTID");
	    	if(deptID != null && !"".equals(deptID[0]))
	    	tdf.setDeptName(deptID[0]);	    	
	    	String[] module = (String[]) requestParameterMap.get("FROM");
                if (module != null && !"".equals(module[0])) {
                	if ("INLINE".equals(module[0])) {
                		tdf.setIsFromRequest(true);
                	}
                }
			Iterator keyItr = requestParameterMap.keySet().iterator();
			while(keyItr.hasNext()){
				String parameter = (String)keyItr.next();
				valueArr = (String[])requestParameterMap.get(parameter);
				String value = "";
				if(valueArr != null){
					value = valueArr[0];
				}
                                // Only an organization admin can change impact parameters. For
                                // others they are skipped silently.
                                if(parameter.contains("IMPACT") && !MDHSettings.getInstance().isOrganizationAdmin()) {
                                 continue;
                                }
				if(parameter.startsWith("ATTRIBUTE_") || parameter.contains("IMPACT")){
					// One failing attribute is logged and skipped, and the remaining parameters
					// still go through.
					try{
						CMDBUtil.getInstance().setAttributeNameAndValueInMap("COLUMNNAME", parameter, value, true, additionalFieldReturnMap, null, userCITypeId);
					}catch(Exception e){
						logger.log(Level.SEVERE, "Exception when updating user {0} attribute {1} with value {2}", new String[] {userID, parameter, value});
                        e.printStackTrace();
					}
				}

			}

			tdf.setAllCIDataHash(additionalFieldReturnMap);

			CMDBUtil.getInstance().updateCIDetails(tdf);
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception during user Update - user {0}", new String[] {userID});
            e.printStackTrace();
		}
	}
	
	/**
	 * This method returns site IDs (Organization ID -> Site id is Org ID) as a row
	 * @param technicianID
	 * @return Object[] sites row (array of values)
	 * @throws Exception
	 **/
	public Object[] getUserSiteIDs(Long technicianID) throws Exception{
		// Results are cached per technician. An empty cached entry counts as a miss, so a
		// technician with no sites is queried on every call.
		Vector data = (Vector)CacheUtil.getFromCache("TECH_SITE_MAPPING", technicianID);
		if(data == null || data.isEmpty()){
			data = new Vector();
			List tableList = new ArrayList(1);
			tableList.add("UserSiteMapping");
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
			sq.addJoin(new Join("UserSiteMapping","SiteConfigSettings",new String[]{"SITEID"},new String[]{"SITEID"},1));
			sq.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));
			
			sq.addJoin(new Join("UserSiteMapping","SDOrganization",new String[]{"SITEID"},new String[]{"ORG_ID"},1));
			// Site ids come back ordered by organization name, ascending.
			sq.addSortColumn(new SortColumn(Column.getColumn("SDOrganization","NAME"), true));
			Criteria crit = new Criteria(Column.getColumn("UserSiteMapping","USERID"), technicianID, 0);
			// A row is kept when its site has the matching config setting, or when it has no
			// SiteConfigSettings row at all.
			Criteria crittemp = new Criteria(Column.getColumn("SiteConfigSettings","SETTINGDETAIL"), "refer",1 );
                        crittemp = crittemp.and(new Criteria(Column.getColumn("SiteConfigSettings","CONFIGID"), Integer.valueOf(7), 0));
                        Criteria crittemp1 = new Criteria(Column.getColumn("SiteConfigSettings","SITEID"), null, 0);
                        crit = crit.and(crittemp.or(crittemp1));
                        sq.setCriteria(crit);
			DataObject sites = DataAccessUtil.getInstance().get(sq);
			if(sites.containsTable("UserSiteMapping")){
				Iterator it = sites.getRows("UserSiteMapping");
				while(it.hasNext()){
					Row row = (Row)it.next();
					// A null SITEID is stored as the string "null", so callers must compare
					// against that text, not against null.
					if(row.get("SITEID")== null){
						data.add("null"); //No I18N
					}else{
					data.add(row.get("SITEID"));
					}
				}
			}
			// Registered against the UserSiteMapping table, which the cache entry depends on.
			CacheUtil.addToCache("TECH_SITE_MAPPING", technicianID, data, tableList);
		}
		return data.toArray();
	}
	/**
	 * This method is to update the reportingto to null for the users
	 * @param userid
	 * @throws Exception
	 */
        public void updateReportingto(Object[] userid) throws Exception{
	           logger.log(Level.FINE, "Going to delete reporting to user !!::{0}",userid.toString());
	           // Clears REPORTINGTO on every user who reports to any of the given ids, in a single
	           // update.
	           Criteria reportingCrit = new Criteria(Column.getColumn("SDUser", "REPORTINGTO"), userid, 8);
	           DataObject reportingToDo =DataAccessUtil.getInstance().get("SDUser",reportingCrit);
	           Iterator it = reportingToDo.getRows("SDUser");
	           Row report_row = null;
	           while(it.hasNext()){ 
	              report_row=(Row)it.next();
	              report_row.set("REPORTINGTO",(Long)null);
	              reportingToDo.updateRow(report_row);
	          }
	           ResourcesUtil.getInstance().update(reportingToDo);
	    }
	
	public String getRequesterNameWithVIPIcon(String reqName, Boolean isVIP) throws Exception {
	   
	   // The VIP badge is shown only to technicians, and only when isVIP is true. A null flag
	   // counts as not VIP.
	   if (isVIP != null && isVIP && "Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
		   StringBuffer value = new StringBuffer();
		   value.append("<span class=\"vip-name-xs\" title=\"VIP user\">")
		           .append(escapeHtml(reqName))
		           .append("</span>");   
		   return value.toString();
	   }
	   
	   StringBuffer value = new StringBuffer();
	   value.append("<span>")
	           .append(escapeHtml(reqName))
	           .append("</span>");   
	   return value.toString();
	}

	/**
	 * Escapes the five characters that matter in element text and in quoted attribute values. For
	 * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String text) {
	   if (text == null) {
		   return null;
	   }
	   StringBuilder sb = new StringBuilder(text.length());
	   for (int i = 0; i < text.length(); i++) {
		   char c = text.charAt(i);
		   switch (c) {
			   case '&': sb.append("&amp;"); break;
			   case '<': sb.append("&lt;"); break;
			   case '>': sb.append("&gt;"); break;
			   case '"': sb.append("&quot;"); break;
			   case '\'': sb.append("&#39;"); break;
			   default: sb.append(c);
		   }
	   }
	   return sb.toString();
	}
	
	public void setVIPIconWithName(TransformerContext tableContext) throws Exception {
	    setVIPIconWithName(tableContext, null);
	    
	}

}
