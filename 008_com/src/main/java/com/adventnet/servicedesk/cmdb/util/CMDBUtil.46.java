package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.client.cache.web.ClientDataObjectCache;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMDBUtil
{
    private static Logger logger = Logger.getLogger(CMDBUtil.class.getName());
    
    /**
     * Deletes the support group whose CIID is itemID. It returns a resource key for the outcome
     * rather than throwing.
     */
    public String deleteQueue(String itemID) throws Exception
    { 
        String mess = null;
        DataObject queueDO = null;
        try 
        {
        Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "CIID"), new Long(itemID), 0);
        
	     	  SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("QueueDefinition"));
	     	  sqlimpl.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
              sqlimpl.setCriteria(crit);
	     	  
	     	  queueDO = DataAccessUtil.getInstance().get(sqlimpl);
	     	  // SITEID and QUEUENAME are read from queueDO before the delete. After the delete the
	     	  // row is gone, so every later step relies on these values.
	     	  Row queueRow = queueDO.getRow("QueueDefinition");
	     	  Long siteId = (Long)queueRow.get("SITEID");

        // This deletes by the CIID criterion. crit is reused for the name lookup below.
        ResourcesUtil.getInstance().delete(crit);

        // Only a group with no site, and only outside the asset build, has its deletion carried
        // over to site configs. Those configs are matched by queue name, not by CIID.
        if(!(ServiceDeskUtil.getInstance().isAssetBuild()) && siteId == null){
            crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueDO.getFirstValue("QueueDefinition","QUEUENAME"), 0);
            AdminOperationalUtil.getInstance().deleteReferingSiteConfigs(crit, "Queue");
        }
        
        ServiceDeskUtil.getInstance().populateSystemLog("Admin","Support Groups","Support Group : "+queueRow.get("QUEUENAME")+" is deleted by technician "+ServiceDeskUtil.getInstance().getUserName(),"",2,3);
        mess = "sdp.admin.queue.deletesuccessmessage";

       if (!ServiceDeskUtil.getInstance().isAssetBuild())
       {
            // The bridge is loaded by class name at runtime, so this code only runs outside the
            // asset build.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            sdpBridge.deleteFromTemplateGroupMapping((String)queueRow.get("QUEUENAME"));
            sdpBridge.deleteFromOLA((String)queueRow.get("QUEUENAME"), siteId);
// Deleting the chat room, if any, while deleting a support group.

        	Long queueId = (Long) queueRow.get("QUEUEID");
        	sdpBridge.deleteSupportGroupChat(queueId, ServiceDeskUtil.getInstance().getUserId());
        }
	} 
        catch(DataAccessException dae)
        {
            // For error codes 1015 and 1016 the row is kept and only marked ISDELETED. Its
            // technician and role mappings are still removed. This path does not call rollback,
            // but the other failure paths do.
            if(dae.getErrorCode() == 1015 || dae.getErrorCode() == 1016)
            {
                try {
                    // queueDO is still null if the read before the delete threw. The exception
                    // that follows lands in the inner catch and yields the failure key.
                    logger.log(Level.INFO,"The queue details : {0}",queueDO);
                    if(queueDO.containsTable("QueueDefinition"))
                    {
                        Row row = queueDO.getFirstRow("QueueDefinition");
                        Long queueId=(Long)row.get("QUEUEID");
                        row.set("ISDELETED",Boolean.TRUE);
                        queueDO.updateRow(row);
                        ResourcesUtil.getInstance().update(queueDO);
                        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), queueId,0));
                        Criteria delCrit = new Criteria(Column.getColumn("QueueRoleToUserMapping","QUEUEID"),row.get("QUEUEID"),0);
                        ResourcesUtil.getInstance().delete(delCrit);
                        handleGroupDeletion((Long)row.get("QUEUEID"));
                        handleAddDeleteCIhistory(null, null, ((Long)row.get("CIID")), "QueueDefinition", 3, null, null, null);
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin","Support Groups","Support Group : "+row.get("QUEUENAME")+" is marked not for further usage by technician "+ServiceDeskUtil.getInstance().getUserName(),"",2,3);
                    }
                    // The same no-site rule applies to the soft delete. Active copies of the group
                    // in the sites returned by getCopyDefaultSettingsSites are marked deleted as
                    // well.
                    if (!ServiceDeskUtil.getInstance().isAssetBuild() && queueDO.getValue("QueueDefinition", "SITEID", (Criteria) null)== null){
                        ArrayList copySites  = AdminOperationalUtil.getInstance().getCopyDefaultSettingsSites(new Integer(4));
                        if(copySites.size()>0)
                        {
                            Criteria critTemp = new Criteria(Column.getColumn("QueueDefinition","SITEID"),copySites.toArray(),8);
                            // Copies are found by name within those sites. Rows already flagged
                            // ISDELETED are excluded, so they are not processed twice.
                            critTemp = critTemp.and(new Criteria(Column.getColumn("QueueDefinition","QUEUENAME"),queueDO.getValue("QueueDefinition","QUEUENAME",(Criteria) null),0));
                            critTemp = critTemp.and(new Criteria(Column.getColumn("QueueDefinition","ISDELETED"),Boolean.FALSE,0));
                            DataObject dob = DataAccessUtil.getInstance().get("QueueDefinition",critTemp);
                            dob.set("QueueDefinition","ISDELETED",Boolean.TRUE);
                            ArrayList queueIds = new ArrayList();
                            Iterator itr = dob.getRows("QueueDefinition");
                            while(itr.hasNext()) {
                                Row row = (Row)itr.next();
                                Long queueId=(Long)row.get("QUEUEID");
                                Long ciId=(Long)row.get("CIID");
                                handleGroupDeletion(queueId);
                                queueIds.add(queueId);
                                handleAddDeleteCIhistory(null, null, ((Long)ciId), "QueueDefinition", 3, null, null, null);
                            }
                            // The flagged copies are written in one update after the loop has run
                            // group deletion and CI history for each of them.
                            ResourcesUtil.getInstance().update(dob);
                            Criteria delCrit = new Criteria(Column.getColumn("QueueRoleToUserMapping","QUEUEID"),queueIds.toArray(),8);
                            ResourcesUtil.getInstance().delete(delCrit);
                            // No log entry is written when no copy matched.
                            if(!queueIds.isEmpty()){
                                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Support Groups","Support Group : "+queueDO.getValue("QueueDefinition","QUEUENAME",(Criteria) null)+
                                " with queueIds "+ queueIds.toString()+" is marked not for further usage due to delete action performed in default site by "+ServiceDeskUtil.getInstance().getUserName(),"",2,3);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception occurred while deleting queue.", e);
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin","Support", "Error while deleting support Group",e.toString(), 1,3);
                    mess = "sdp.admin.queue.deletefailuremessage";
                }
            }
            else
            {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, Exception occurred while deleting queue .");
                logger.log( Level.SEVERE, "Exception occurred while deleting queue .", dae );
                mess = "sdp.admin.queue.deletefailuremessage";
            }
	} 
        catch(Exception e) 
        {
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Exception occurred while deleting queue .");
            logger.log( Level.SEVERE, "Exception occurred while deleting queue.", e );
            mess = "sdp.admin.queue.deletefailuremessage";
	}
        // A soft delete that finishes without error leaves mess unset, so that path returns null
        // rather than a message key. Only the full delete returns the success key, and every error
        // path returns the failure key.
        return mess;
    }	

     /**
      * Returns the DEPTIDs matched by the dynamic user criteria of every help desk that does not
      * treat all users as requesters. The criteria of those help desks are ORed together.
      */
     public ArrayList getDynamicUserCriteriaForDepartments() throws Exception{
        DataObject hdDob = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
        ArrayList dynCriHeplDeskList = new ArrayList();
        Iterator it = hdDob.getRows("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails","IS_ALLUSER_AS_REQUESTER"), Boolean.FALSE, 0));
        while(it.hasNext())
        {
                Row hdRow = (Row)it.next();
                dynCriHeplDeskList.add((Long)hdRow.get("ID"));
        }
        Criteria deptCri = null;
        for(Object object:dynCriHeplDeskList){
            Long helpdeskID = (Long)object;
            DataObject criteriaDO = UserAPIUtil.getInstance().getDynamicCriteriaDO(helpdeskID);
            // deptCri stays null when no such help desk exists. That null is then passed as is to
            // setCriteria.
            if(deptCri==null)
                deptCri = UserAPIUtil.getInstance().constructDynamicUserCriteria(criteriaDO,helpdeskID );
            else
                deptCri = deptCri.or(UserAPIUtil.getInstance().constructDynamicUserCriteria(criteriaDO,helpdeskID ));
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        query.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        query.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        query.addJoin(new Join("DepartmentDefinition", "UserDepartment", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 1));
        query.setCriteria(deptCri);
        ArrayList mappedDeptList = new ArrayList();
        DataObject deptDO = DataAccessUtil.getInstance().get(query);
        if(deptDO.containsTable("DepartmentDefinition")){
            Iterator iter = deptDO.getRows("DepartmentDefinition");
            while(iter.hasNext())
            {
                    Row deptRow = (Row)iter.next();
                    mappedDeptList.add((Long)deptRow.get("DEPTID"));
            }
        }
        
        return mappedDeptList;
        
     }

    /**
     * Looks each id up against DEPTID in one preloaded table of all departments, which avoids a
     * query per id. Returns null for a null or empty list. Names come back in input order.
     */
    public ArrayList getDepartmentNames(ArrayList<String> deptCIList) throws Exception
    {
        ArrayList<String> deptNames = null;
        Long deptCiId = null;
        Row row = null;
        Long deptId = null;
        if(deptCIList != null && deptCIList.size() > 0)
        {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
            query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
            query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
            DataObject dObj =  DataAccessUtil.getInstance().get(query);
            deptNames = new ArrayList<String>();
            for(int i=0;i<deptCIList.size();i++)
            {
                // An entry that is not numeric throws NumberFormatException to the caller.
                deptCiId = Long.parseLong(deptCIList.get(i));
               if(dObj.containsTable("DepartmentDefinition")){
                    row= dObj.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptCiId, 0));
                    deptNames.add((String)row.get("DEPTNAME"));
               }
            }
        }
        return deptNames;
    }


 /** To Delete  a List of Dept**/
    public void deleteDepartmentList(String[] depCIList, HttpServletRequest request) throws Exception {
	 String depCIID = null;
	 try{
          String ciNameToDisplay="";
          // A null or empty array is a no-op.
          if (depCIList==null || depCIList.length==0) return;
          Criteria depCICri = new Criteria(Column.getColumn("CI", "CIID"),depCIList, 8);
          // Departments are deleted one at a time. The first failure stops the loop, triggers the
          // rollback below, and adds a failure message when a request is available.
          for (int i = 0; i < depCIList.length; i++) {
          	deleteDept(new Long(depCIList[i]), request);
          }       
	 
	} catch(Exception e) { 

		e.printStackTrace();
		ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Department.");
	
		if(request != null) { 
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.failure.defaulterror"), true);
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Department", "Exception while adding the Department :"+request.getParameter("NAME") , e.toString(), 1,1 );	
		} 
		logger.log( Level.SEVERE, " Exception while adding the department details : ", e );
        }
     }
    
     /**
      * Returns the SITEID of the CI that matches both name and type.
      */
     public Long getSiteIdforCI(String ciName,Long ciTypeID)throws Exception
     {	 
	   Long siteId = null;
	   Criteria cri = new Criteria(Column.getColumn("CI","CINAME"), ciName, 0);
           Criteria cri1 = new Criteria(Column.getColumn("CI","CITYPEID"), ciTypeID, 0);
           cri = cri.and(cri1);
           siteId = (Long)DBUtilities.getInstance().getResultObject("CI", cri, "SITEID");
           logger.log( Level.FINE, "siteId for ci is :"+siteId);
	   return siteId;
     } 
    
     
     /**
      * Returns the applications joined with their modules. The result is cached under
      * EXTERNALAPP_MODULE_DO together with both table names it reads.
      */
     public DataObject getExternalAPPSDO() throws Exception
     {
        List tableNames = new ArrayList();
        tableNames.add("ExternalApplications");
   	 		tableNames.add("ExternalApplicationModules");
        DataObject appDO  = (DataObject)CacheManager.getCacheRepository().getFromCache("EXTERNALAPP_MODULE_DO",tableNames,true);
        // On a cache miss the join is loaded and stored, so later calls reuse the same DataObject.
        if(appDO == null)
        {
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ExternalApplications"));
            String[] appId = {"APPLICATIONID"};		
            Join moduleJoin = new Join("ExternalApplications", "ExternalApplicationModules", appId, appId, 1);
		 
            sqImpl.addJoin(moduleJoin);
            sqImpl.addSelectColumn(Column.getColumn("ExternalApplications", "*"));
            sqImpl.addSelectColumn(Column.getColumn("ExternalApplicationModules", "*"));
		 
            appDO = ResourcesUtil.getInstance().get(sqImpl);
            CacheManager.getCacheRepository().addToCache("EXTERNALAPP_MODULE_DO",appDO,tableNames);
        }        
        return appDO;
     }
     
   
     
     /**
      * Moves the CI rows of the given portal users to siteId, or to no site if siteId is null. The
      * CIIDs are resolved from PortalUsers first.
      */
     public void updateCITablesSiteIdForUsers(Object[] userIds, Long siteId) throws Exception{
          logger.log( Level.INFO, "updateCITablesSiteIdForUsers - siteId is {0}", siteId );
          Criteria crit = new Criteria(Column.getColumn("PortalUsers","USERID"), userIds,8);
          Vector ciIds= DBUtilities.getInstance().getResultVector("PortalUsers",crit,"CIID");
          UpdateQueryImpl uquery = new UpdateQueryImpl("CI");
          Criteria c = new Criteria(Column.getColumn("CI","CIID"), ciIds.toArray(),8);
          uquery.setCriteria(c);
          uquery.setUpdateColumn("SITEID", siteId);
          ResourcesUtil.getInstance().update(uquery);
     }  
     
    /**
     * Builds a map of CIID to CI name. Any failure is printed and swallowed, so callers may get an
     * empty or partial map.
     */
    public Hashtable<Long,String> getAllCIsInUserSite()
    {
       Hashtable<Long,String> ciList = new Hashtable<Long,String>();
        try{
            SelectQuery ciQry = new SelectQueryImpl(Table.getTable("CI"));
            Join jointype = new Join("CI","CIType",new String[] { "CITYPEID" }, new String[] { "TYPEID" }, 1);
            ciQry.addJoin(jointype);
            Join joinResrc = new Join("CI","Resources",new String[] { "CIID" }, new String[] { "CIID" }, 1);
            ciQry.addJoin(joinResrc);
            // Only CIs whose type has a MAPTO value are included.
            Criteria criteria = new Criteria(Column.getColumn("CIType","MAPTO"),null,1);
            ciQry.setCriteria(criteria);
            ciQry.addSelectColumn(Column.getColumn("CI","CIID"));
            ciQry.addSelectColumn(Column.getColumn("CI","CINAME"));
            ciQry.addSelectColumn(Column.getColumn("CI","SITEID"));
            Criteria finalCriteria = ciQry.getCriteria();
            Criteria temp=null;
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            Vector vec = ServiceDeskUtil.getInstance().getSites(userId);
            if(vec.size()>0)
            {
                temp = new Criteria(Column.getColumn("CI","SITEID"),vec.toArray(),8);
            }
            // Admins, users without "Restrict site access", and users with "Resources not in any
            // site" also see CIs whose SITEID is null. Everyone else sees only CIs in their own
            // sites.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || !ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))
            {
                if(temp!=null)
                {
                    temp = temp.or(new Criteria(Column.getColumn("CI","SITEID"),null,0));
                }
                else
                {
                    temp = new Criteria(Column.getColumn("CI","SITEID"),null,0);
                }
            }
            finalCriteria = finalCriteria.and(temp);
            ciQry.setCriteria(finalCriteria);
             logger.log( Level.FINE, "CI Fetch Query is " + RelationalAPI.getInstance().getSelectSQL(ciQry) );
            DataSet data = null;
            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            try{
                conn = relapi.getConnection();
                // The help desk criteria must be merged into the query before it is executed.
                // Moving this call after executeQuery would return CIs from every help desk.
                MDHSettings.getInstance().updateHelpdeskCriteria(ciQry);
                data = relapi.executeQuery(ciQry, conn);
                while(data.next()){
                    // CINAME is converted with toString, so a null name throws here. The loop then
                    // stops, and the rows read so far are kept.
                    ciList.put((Long)data.getValue("CIID"),data.getValue("CINAME").toString());
                 }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            finally{
               DBUtilities.closeQuietly(data);
               DBUtilities.closeQuietly(conn);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    return ciList;
    }

      /**
       * The result has the shape {"data":[{"id":CIID,"text":name}, ...]}. If an error occurs
       * before "data" is put, the caller gets an empty object with no "data" key.
       */
      public JSONObject getAssetCIsByUserAsJSON(Long userID)
    {
        JSONObject toReturn = new JSONObject();
        JSONArray arr = new JSONArray();

        try{
            SelectQuery ciQry = new SelectQueryImpl(Table.getTable("CI"));
            Join jointype = new Join("CI","CIType",new String[] { "CITYPEID" }, new String[] { "TYPEID" }, 1);
            ciQry.addJoin(jointype);
            Join joinResrc = new Join("CI","Resources",new String[] { "CIID" }, new String[] { "CIID" }, 1);
            ciQry.addJoin(joinResrc);
            Join joinOwner = new Join("Resources","ResourceOwner",new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 1);
            ciQry.addJoin(joinOwner);
            Criteria criteria = new Criteria(Column.getColumn("CIType","MAPTO"),null,1);
            // Only CIs whose resource is owned by userID are included, and only those whose type
            // has a MAPTO value.
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwner","USERID"),userID,0));
            ciQry.setCriteria(criteria);
            ciQry.addSelectColumn(Column.getColumn("CI","CIID"));
            ciQry.addSelectColumn(Column.getColumn("CI","CINAME"));
            DataObject userCIsDO = DataAccessUtil.getInstance().get(ciQry);
            if(userCIsDO!=null)
            {
                for(Iterator it = userCIsDO.getRows("CI");it.hasNext();) {
                    Row row = (Row) it.next();
                    Long ciid = (Long) row.get("CIID");
                    String ciName = row.get("CINAME").toString();

                    JSONObject obj = new JSONObject();
                    obj.put("id",ciid);
                    obj.put("text",ciName);
                    arr.put(obj);
                }
            }
            toReturn.put("data",arr);
            logger.log( Level.FINE, " getAssetCIsByUserAsJSON >>> Asset CIs owned by User " + ServiceDeskUtil.getInstance().getUserName(userID) + "  >>>> {0}", toReturn );
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return toReturn;
    }

      /**
       * Adds columnName as a hidden column at colIndex+1 to every related view except viewName
       * itself and views named viewName_*. For example, colIndex 4 places it at index 5.
       */
      public static void  updateRelatedViews(String viewName, String columnName, Integer colIndex){
        logger.log(Level.INFO, "inside updateRelatedViews for view ;{0}",viewName);
        try{
            List relatedViews = getRelatedViews(viewName);
            logger.log(Level.INFO, "relatedViews : {0}", relatedViews);
            for(int i=0; i<relatedViews.size(); i++){
                String view = (String)relatedViews.get(i);
                if(!view.equalsIgnoreCase(viewName) && !view.startsWith(viewName+"_")){
                    Long viewNameNo = WebViewAPI.getViewNameNo(view);
                    Criteria ACTableCrit = new Criteria(new Column("ACTableColumns", "VIEWNAME"),viewNameNo,0);
                    DataObject ACTableDO = DataAccessUtil.getInstance().get("ACTableColumns", ACTableCrit);
                    // The column is added only to views that already have ACTableColumns rows. The
                    // cache is still cleared for every view that passes the name check.
                    if(!ACTableDO.isEmpty()){
                        Row ACTableNewRow = new Row("ACTableColumns");
                        ACTableNewRow.set("VIEWNAME",viewNameNo);
                        ACTableNewRow.set("COLUMNINDEX",Integer.valueOf(colIndex+1));
                        ACTableNewRow.set("COLUMNALIAS",columnName);
                        ACTableNewRow.set("DISPLAYNAME",columnName);
                        ACTableNewRow.set("VISIBLE",Boolean.valueOf(false));
                        ACTableDO.addRow(ACTableNewRow);
                        DataAccessUtil.getInstance().update(ACTableDO);
                    }
                    ClientDataObjectCache.clearCacheForView(view);
                }
            }
        }catch(Exception ex){
           // A null colIndex fails at unboxing and ends up here, as does any other error. Views
           // processed before the error keep their changes.
           logger.log(Level.WARNING, "Exception in updating related views: {0}", ex);
        }
        
    } 
}
