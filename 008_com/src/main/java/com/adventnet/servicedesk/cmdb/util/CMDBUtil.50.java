package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CMDBUtil {

    private static Logger logger;

    /**
     * Returns the CIs visible to the user, split into service CIs and other CIs. Each group maps
     * CIID to CINAME.
     */
    public Map<String, Object> getAllCIsForSelect(Long userId, String searchText, Integer dropdownLength, String selectedElementIds) throws Exception{
		LinkedHashMap<String, Object> mappedDetails = new LinkedHashMap<String, Object>();
		LinkedHashMap<Long, String> serviceCIs = new LinkedHashMap<Long, String>();
		LinkedHashMap<Long, String> otherCIs = new LinkedHashMap<Long, String>();
		// A null length falls back to 100 rows.
		if(dropdownLength == null){
			dropdownLength = 100;
		}
    	SelectQuery sq = new SelectQueryImpl(Table.getTable("CI"));
        String base[] ={"CITYPEID"};
        String derived[]={"TYPEID"};
        Join ciTypeJoin=new Join("CI","CIType",base,derived,Join.LEFT_JOIN);
        sq.addJoin(ciTypeJoin);
        String lBase[]={"CIID"};
        Join r=new Join("CI","Resources",lBase,lBase,Join.LEFT_JOIN);
        sq.addJoin(r);
        String pBase[]={"RESOURCEID"};
        Join pJoin=new Join("Resources","ResourceLocation",pBase,pBase,Join.LEFT_JOIN);
        sq.addJoin(pJoin);
        String sBase[]={"RESOURCESTATEID"};
        Join stateJoin=new Join("Resources","ResourceState",sBase,sBase,Join.LEFT_JOIN);
        sq.addJoin(stateJoin);
        Join queueDefinitionJoin = new Join("CI","QueueDefinition",lBase,lBase,Join.LEFT_JOIN);
        sq.addJoin(queueDefinitionJoin);
        Join serviceDefinitionJoin = new Join("CI","ServiceDefinition",lBase,lBase,Join.LEFT_JOIN);
        sq.addJoin(serviceDefinitionJoin);
        sq.addJoin(new Join("CI","PortalDepartments",new String[]{"CIID"},new String[]{"CIID"},Join.LEFT_JOIN));
        sq.addJoin(new Join("PortalDepartments","DepartmentDefinition",new String[]{"DEPTID"},new String[]{"DEPTID"},Join.LEFT_JOIN));
        
        //Adding sdUser in to the query
        Join portalUsersJoin = new Join("CI","PortalUsers",lBase, lBase, Join.LEFT_JOIN);
        sq.addJoin(portalUsersJoin);
        sq.addJoin(new Join ( "PortalUsers","SDUser",new String[] {"USERID"},new String[]{"USERID"},Join.LEFT_JOIN));

        SortColumn scol=new SortColumn(Column.getColumn("CI","CINAME"),true);
        sq.addSortColumn(scol);
        sq.addSelectColumn(Column.getColumn("CI", "CIID"));
        sq.addSelectColumn(Column.getColumn("CI", "CINAME"));
        sq.addSelectColumn(Column.getColumn("CI", "CITYPEID"));
        sq.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
        sq.addSelectColumn(Column.getColumn("CIType", "TYPENAME"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "ISDELETED"));
        sq.addSelectColumn(Column.getColumn("PortalDepartments", "ID"));
        sq.addSelectColumn(Column.getColumn("PortalDepartments", "CIID"));
        sq.addSelectColumn(Column.getColumn("PortalDepartments", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        sq.addSelectColumn(Column.getColumn("QueueDefinition", "ISDELETED"));
        sq.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
        sq.addSelectColumn(Column.getColumn("ServiceDefinition", "ISDELETED"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
        sq.addSelectColumn(Column.getColumn("ResourceState","RESOURCESTATEID"));
        sq.addSelectColumn(Column.getColumn("ResourceState","STATEDESC"));
        sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        sq.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        sq.addSelectColumn(Column.getColumn("PortalUsers", "STATUS"));

        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            Map siteDetails =ServiceDeskUtil.getInstance().getUserSites(userId);
            // An empty site list is replaced by the single key -1, so the IN list is never empty.
            // Only CIs whose SITEID is -1 can then match, unless the null-site branch below is
            // added.
            if((siteDetails==null)||(siteDetails.size()==0)){
                siteDetails= new LinkedHashMap (1);
                siteDetails.put(new Long (-1),new Long(-1));
            }
            Criteria cr1 = new Criteria(Column.getColumn("CI", "SITEID"), siteDetails.keySet().toArray(), QueryConstants.IN);
            // With this role, CIs that have no site at all are also visible.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") == true){
                cr1=cr1.or(new Criteria(Column.getColumn("CI","SITEID"), null,QueryConstants.EQUAL));
            }
            sq.setCriteria(cr1);
        }

		if (searchText != null && searchText != "") {
        	Criteria cr2 = sq.getCriteria();
        		if (cr2 == null) {
        		    // The wildcards on both sides match the search text anywhere in CINAME.
        		    cr2 = new Criteria(Column.getColumn("CI", "CINAME"), "*" + searchText + "*", QueryConstants.LIKE, false);
        		} else {
        			cr2 = cr2.and(new Criteria(Column.getColumn("CI", "CINAME"), "*" + searchText + "*", QueryConstants.LIKE, false));
                
        		}
        		sq.setCriteria(cr2);

        }	
        // Skip CIs of deleted queues, services, departments, removed portal users and expired or disposed resources
        Criteria crAdd = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL);
        // Every filter in this group also accepts null. The joins are LEFT joins, so a CI with no
        // queue, service, department, portal user or resource state has nulls in those columns.
        // Without the null branch, those CIs would be dropped.
        crAdd = crAdd.or(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"),null,QueryConstants.EQUAL));
        
        Criteria crServiceAdd = new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL);
        crServiceAdd = crServiceAdd.or(new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"),null,QueryConstants.EQUAL));
                
        Criteria crDept = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL);
        crDept = crDept.or(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"),null,QueryConstants.EQUAL));
                
        Criteria crUser = new Criteria(Column.getColumn("PortalUsers", "STATUS"),"ACTIVE",QueryConstants.EQUAL);
        // A null PortalUsers ID means the CI is not a portal user at all, so it is kept whatever
        // its status.
        crUser = crUser.or(new Criteria(Column.getColumn("PortalUsers","ID"),null,QueryConstants.EQUAL));
                
        Criteria crState = new Criteria(Column.getColumn("ResourceState", "STATEDESC"),"Expired",QueryConstants.NOT_EQUAL);
        crState = crState.and(new Criteria(Column.getColumn("ResourceState", "STATEDESC"),"Disposed",QueryConstants.NOT_EQUAL));
        // The null branch keeps CIs that have no resource state. A plain NOT_EQUAL on a null
        // STATEDESC would exclude them.
        crState = crState.or(new Criteria(Column.getColumn("ResourceState","STATEDESC"),null,QueryConstants.EQUAL));

        // The criteria are still null here only when access is unrestricted and there is no search
        // text.
        Criteria crMain = sq.getCriteria();
        if(crMain==null){
        	crMain = crAdd;
        }
        else
            crMain = crMain.and(crAdd);
        crMain = crMain.and(crServiceAdd);
        crMain = crMain.and(crDept);
        crMain = crMain.and(crUser);
        crMain = crMain.and(crState);
        sq.setCriteria(crMain);

		// The range caps the total rows before they are split, so both maps together hold at most
		// dropdownLength CIs. With the default of 100, that is the first 100 CIs by name.
		Range r1= new Range(0, dropdownLength);
		sq.setRange(r1);

        DataObject ciDO = DataAccessUtil.getInstance().get(sq);
        Iterator rows= ciDO.getRows("CI");
        Row ciRow=null;
        // Rows arrive sorted by CINAME, and both maps are LinkedHashMaps, so each group keeps that
        // order.
        while(rows.hasNext()){
        	ciRow = (Row)rows.next();
            Long typeId=(Long)ciRow.get("CITYPEID");
            Criteria crit=new Criteria(Column.getColumn("CIType","TYPEID"),typeId,QueryConstants.EQUAL);
            String ciTypeName =(String)ciDO.getValue("CIType","TYPENAME",crit);
            // A CI counts as a service if its type name equals the edited name of any of the three
            // service types. Every other CI goes to the other group.
            if(ciTypeName.equals(getInstance().getEditedCIType("IT Service")) || ciTypeName.equals(getInstance().getEditedCIType("Business Service")) || ciTypeName.equals(getInstance().getEditedCIType("Services"))){
                serviceCIs.put((Long)ciRow.get("CIID"),(String)ciRow.get("CINAME"));
            } else{
                otherCIs.put((Long)ciRow.get("CIID"),(String)ciRow.get("CINAME"));

            }
        }
        // Both keys are always present, even when their map is empty.
        mappedDetails.put("Services", serviceCIs);
        mappedDetails.put("Other CIs", otherCIs);
		return mappedDetails;
    }
    /**
     * Returns an empty map when no attribute row matches. Otherwise it holds "name", plus
     * "tableName" only when the attribute has a SOURCEFIELDID.
     */
    public HashMap getCIAttributeName(Long attributeID)throws Exception{
        HashMap toReturn = new HashMap();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Attributes"));
        Column col = Column.getColumn("Attributes","ATTRIBUTEID");
        sql.addSelectColumn(col);
        col = Column.getColumn("Attributes","ATTRIBUTE");
        sql.addSelectColumn(col);
        col =  Column.getColumn("Attributes","SOURCEFIELDID");
        sql.addSelectColumn(col);
        col = Column.getColumn("SourceFields", "SOURCEFIELDID");
        sql.addSelectColumn(col);
        col = Column.getColumn("SourceFields","TABLENAME");
        sql.addSelectColumn(col);
        Criteria criteria = new Criteria(Column.getColumn("Attributes","ATTRIBUTEID"),attributeID,QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        sql.addJoin(new Join("Attributes","SourceFields", new String[]{"SOURCEFIELDID"}, new String[]{"SOURCEFIELDID"}, Join.LEFT_JOIN));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if(dObj!=null){
            if(dObj.containsTable("Attributes")){
                Row row = dObj.getFirstRow("Attributes");
                toReturn.put("name", row.get("ATTRIBUTE").toString());
                if(row.get("SOURCEFIELDID")!=null){
                    // The SourceFields row is taken from the same result, matched on the
                    // attribute's SOURCEFIELDID.
                    row = dObj.getRow("SourceFields",new Criteria(Column.getColumn("SourceFields","SOURCEFIELDID"),row.get("SOURCEFIELDID"),QueryConstants.EQUAL));
                    toReturn.put("tableName",row.get("TABLENAME"));
                }
            }
        }
        return toReturn;
    }
    /**
     * Lists the relationships of the given CI. CIID2 is the CI on the other side and is joined to
     * CI and CIType for its name and type.
     */
    public DataObject getRelationshipDO(Long ciID, String searchStr) throws Exception{
		Table table = Table.getTable("CIRelationships");
		SelectQuery sq = new SelectQueryImpl(table);
		String base[] = {"RELATIONSHIPID"};
		String derived[] = {"RELATIONSHIPID"};
		Join join = new Join("CIRelationships", "Relationship",base, derived, Join.LEFT_JOIN);
		sq.addJoin(join);
		
		base = new String[] {"RELATIONSHIPTYPEID"};
		derived = new String[] {"RELATIONSHIPTYPEID"};
		Join join1 = new Join("CIRelationships", "RelationshipType",base,derived, Join.LEFT_JOIN);
		sq.addJoin(join1);
	
		base = new String[] {"CIID2"};
		derived = new String[] {"CIID"};
		Join j2 = new Join("CIRelationships", "CI", base, derived, Join.LEFT_JOIN);
		sq.addJoin(j2);
		
		base = new String[] {"CITYPEID"};
		derived = new String[] {"TYPEID"};
		Join j3 = new Join("CI", "CIType",base, derived, Join.LEFT_JOIN);
		sq.addJoin(j3);
		
		Criteria c = new Criteria(Column.getColumn("CIRelationships", "CIID"), ciID, QueryConstants.EQUAL);
		// A blank search is ignored, and a search text is trimmed before the wildcards are added.
		if (searchStr != null && !searchStr.trim().equals("")) {
			c = c.and(new Criteria(Column.getColumn("CI", "CINAME"), "*"+searchStr.trim()+"*", QueryConstants.LIKE, false));
		}
		sq.setCriteria(c);
		
		sq.addSelectColumn(Column.getColumn("Relationship", "RELATIONSHIPID"));
		sq.addSelectColumn(Column.getColumn("Relationship", "CITYPEID2"));
		sq.addSelectColumn(Column.getColumn("Relationship", "RELATIONSHIPTYPEID"));
		sq.addSelectColumn(Column.getColumn("RelationshipType", "RELATIONSHIP"));
		sq.addSelectColumn(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"));
		sq.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
		sq.addSelectColumn(Column.getColumn("CIType", "TYPENAME"));
		sq.addSelectColumn(Column.getColumn("CI", "CIID"));
		sq.addSelectColumn(Column.getColumn("CI", "CITYPEID"));
		sq.addSelectColumn(Column.getColumn("CIRelationships", "CIRELATIONSHIPID"));
		sq.addSelectColumn(Column.getColumn("CIRelationships", "CIID2"));
		sq.addSelectColumn(Column.getColumn("CIRelationships", "RELATIONSHIPID"));
		sq.addSelectColumn(Column.getColumn("CIRelationships", "RELATIONSHIPTYPEID"));
		List sortList = new ArrayList(3);
		SortColumn sc = new SortColumn(Column.getColumn("RelationshipType", "RELATIONSHIP"), true);
		sortList.add(sc);
		sc = new SortColumn(Column.getColumn("CIType","TYPENAME"),true);
		sortList.add(sc);
		sq.addSortColumns(sortList);
		
		// Grouping by relationship name and related CI type gives one row per pair. For example,
		// three related CIs of the same type under one relationship collapse into a single row.
		List list = new ArrayList(2);
		list.add(Column.getColumn("RelationshipType", "RELATIONSHIP"));
		list.add(Column.getColumn("CIType", "TYPENAME"));
		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);
		
		ConnectionUtil.getActiveDBServer();
        sq = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
        //The query is grouped, so every select column needs an aggregate function (Max is used here).
        List colsList = sq.getSelectColumns();
        Iterator itr = colsList.iterator();
        while(itr.hasNext()) {
				Column col = (Column) itr.next();
				sq.removeSelectColumn(col);
				Column cc1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(col);
				sq.addSelectColumn(cc1);
        } 
		DataObject dObject = DataAccessUtil.getInstance().get(sq);
		logger.log(Level.INFO,"the daob=="+dObject);
		return dObject;	
	}

    /**
     * Deletes the department behind the given ID inside a user transaction. Error messages are put
     * on the request and also returned as the result text.
     */
    public String deleteDept(Long deptOrCIId, HttpServletRequest request)throws Exception{
        // In an MDH setup, only an organization admin may delete a department.
        if(MDHSettings.getInstance().isMDHSetup() && !MDHSettings.getInstance().isOrganizationAdmin()) {
            throw new Exception("Department cannot be deleted inside the portal");
        }
        Long deptId = null;
        // In an MDH setup with the SDOrgAdmin role, the argument is already a DEPTID. Otherwise it
        // is a CI ID that is mapped to a department through PortalDepartments.
        if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
            deptId = deptOrCIId;
        }else if(deptOrCIId != null){
            //Portal department entries.
            Criteria crit = new Criteria(Column.getColumn("PortalDepartments","CIID"),deptOrCIId,QueryConstants.EQUAL);
            DataObject dO = DataAccessUtil.getInstance().get("PortalDepartments",crit);
            if(dO.containsTable("PortalDepartments")){
               Row ciRow = dO.getFirstRow("PortalDepartments");
               deptId = (Long)ciRow.get("DEPTID");
            }
        }
        // No department was resolved, so nothing is deleted and an empty message is returned.
        if(deptId == null) {
            return "";
        }
        String message = "";
        Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        try {
            ResourcesUtil.getInstance().getUserTransaction().begin();
        	AssetUtil.getInstance().handleDepartmentDeletion(deptId, userID);
            Criteria crit = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),deptId,QueryConstants.EQUAL);
            // The definition is read before the delete because its DEPTNAME is needed afterwards
            // to find the site configs that refer to it.
            DataObject dob = AdminOperationalUtil.getInstance().getDepartmentDefDO(null, crit);
            deletePortalDepartmentEntries(deptId);//removes the entries which are in portaldepartments table for the departmentid.
            ResourcesUtil.getInstance().delete(crit); //delete after removing from portaldepartments.
            RoleUtils.getInstance().deleteDeptRoles(deptId);

            if(!ServiceDeskUtil.getInstance().isAssetBuild() && dob !=null && dob.containsTable("DepartmentDefinition")) {
            	// Site configs are matched by department name, not by ID. Asset builds skip this
            	// step.
            	crit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), dob.getFirstValue("DepartmentDefinition", "DEPTNAME"), QueryConstants.EQUAL);
            	AdminOperationalUtil.getInstance().deleteReferingSiteConfigs(crit,"Department");
			}
			
            ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.deletedepartment.success"));
            message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.deletedepartment.success");

            MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "DEPARTMENT", "Department id " +deptId +" deleted", "", 2, 3);
            // The commit is the last step, so an exception from any call above it leaves the
            // transaction uncommitted.
            ResourcesUtil.getInstance().getUserTransaction().commit();
        }catch(DataAccessException dae){
            AssetUtil.rollback();
            String errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer (dae.getErrorCode()));
            // A row that is still referenced cannot be removed, so the department is kept and only
            // marked as deleted. This runs after the rollback, so these updates happen outside the
            // rolled-back transaction.
            if((errorStr != null) && (errorStr.equals("ER_ROW_IS_REFERENCED"))) {
                // Department is still referenced, so it is only marked as deleted
                try{
                    DataObject depDO = getDepartmentDetails(deptId, request);
                    logger.log(Level.FINEST,"The department details : {0}", depDO);
                    if(depDO.containsTable("DepartmentDefinition")){
                        Row row = depDO.getFirstRow("DepartmentDefinition");
                        row.set("ISDELETED", Boolean.TRUE);
                        depDO.updateRow(row);
                        ResourcesUtil.getInstance().update(depDO);
                    }
                    // A department with no site also gets its same-named copies in the sites from
                    // getCopyDefaultSettingsSites(3) flagged as deleted. Each copy's DEPTID goes
                    // through handleDepartmentDeletion before the update.
                    if(!ServiceDeskUtil.getInstance().isAssetBuild() && depDO.getValue("DepartmentDefinition", "SITEID", (Criteria)null)== null ){
                    	ArrayList refSites = AdminOperationalUtil.getInstance().getCopyDefaultSettingsSites(new Integer(3));
                    	if (refSites.size() > 0) {
                    		Criteria critTemp = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),refSites.toArray(),QueryConstants.IN);
                    		critTemp = critTemp.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"),depDO.getValue("DepartmentDefinition", "DEPTNAME", (Criteria)null),QueryConstants.EQUAL));
                    		DataObject dob = DataAccessUtil.getInstance().get("DepartmentDefinition",critTemp);
                    		dob.set("DepartmentDefinition","ISDELETED",Boolean.TRUE);
                            Iterator itr = dob.get("DepartmentDefinition", "DEPTID");
                            while(itr.hasNext()){
                                AssetUtil.getInstance().handleDepartmentDeletion((Long)itr.next(), userID);
                            }
	                         ResourcesUtil.getInstance().update(dob);
                     	}
                    }
                    ServiceDeskUtil.addWarningMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.warning"),
                    ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.dept")));
                    message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.deletedepartment.failure.referenced");
                }catch(Exception e){
                    logger.log(Level.INFO,"Exception occurred while deleting department." ,e);
                    ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),
	   	                     ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.dept")),true);
                    message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.department.delete.errormessage") + e;
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Department", "Exception occurred while deleting department, Department id " +deptId , e.toString(), 1, 3);
                }

            } else {
                logger.log(Level.SEVERE,"Exception occurred while deleting department." ,dae);
                Hashtable ht = new Hashtable();
                ht.put("ER_NO_DATA_EXISTS",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.deletedepartment.failure.nodata"));
                ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.deletedepartment.failure.defaulterror"));
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.department.delete.errormessage") + dae;

            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception occurred while deleting department." ,e);
            ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.deletedepartment.failure.defaulterror"),true);
            message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.department.delete.errormessage") + e;
        }
        // The result is the success text, the "referenced" text, or an error text with the
        // exception appended.
        return message;
    }
}
