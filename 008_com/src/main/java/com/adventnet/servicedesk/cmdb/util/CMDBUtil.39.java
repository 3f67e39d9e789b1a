package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.ServiceDefForm;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMDBUtil {

	private static Logger logger;


  /**
   * Updates a CI using its type. Types joined to a ComponentType go through the asset or
   * workstation update. Other types are dispatched on OTHERMAPTO, then the generic CI fields are
   * applied and the result is saved in one transaction.
   */
  public DataObject updateCIDetails(AddCIForm form, boolean updateInDB) throws Exception {

    logger.log(Level.FINE, "Inside the updateCIDetails : {0}", new Object[]{form});
    Map dataMap = form.getAllCIDataHash();
    logger.log(Level.FINE, " all dataHash : {0}", new Object[]{dataMap});
    String ciTypeId = form.getCiTypeId();
    boolean isSWIns =false;
    boolean isUser = false;
    String userType="";
    DataObject ciDO = null;
    boolean callPostChanges = false;
    boolean isGroup = false;
    boolean isDept = false;
    DataObject depDO_before = null;
    DataObject queueDO_before = null;
    Long oldSiteId = null;
    Long groupSiteId = null;
    String itServiceOldName = null;
    String itServiceNewName = null;
    String oldGroupName = null;
    String newGroupName = null;
    String typeName = "CI";
    
    SelectQuery sq = new SelectQueryImpl(new Table("CIType"));
    String[] baseCol = {"MAPTO"};
    String[] refCol = {"COMPONENTTYPEID"};
    Join mapToJoin = new Join("CIType","ComponentType",baseCol,refCol,1);
    sq.addJoin(mapToJoin);
    sq.addSelectColumn(Column.getColumn("CIType", "*"));
    sq.addSelectColumn(Column.getColumn("ComponentType", "*"));
    Criteria cr = new Criteria(Column.getColumn("CIType","TYPEID"),ciTypeId,0);
    sq.setCriteria(cr);

    DataObject typeDo = DataAccessUtil.getInstance().get(sq);
    String otherMapTo =null;

    // The ComponentType table is only present when the CI type maps to a component. Otherwise the
    // OTHERMAPTO branch handles it.
    if(!(typeDo.isEmpty()) && typeDo.containsTable("ComponentType")){
      Row compTypeRow = typeDo.getFirstRow("ComponentType");
      String compTypeName = (String)compTypeRow.get("COMPONENTTYPENAME");
      // Any component type other than the edited Workstation or Server names is treated as a plain
      // asset.
      if(!(compTypeName.equals(AssetUtil.getInstance().getEditedProductType("Workstation"))) && !(compTypeName.equals(AssetUtil.getInstance().getEditedProductType("Server")))){
        callPostChanges = true;
        typeName = "Asset";
        Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Resource_Fields");
        ServiceDeskUtil.getInstance().getUserId();
        ciDO = AssetUtil.getInstance().updateAssetDetails((AssetDefForm)form,udfVector);
      }
      else{
        callPostChanges = true;
        typeName = "Workstation";
        Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Workstation_Fields");
        Vector assudfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Resource_Fields");
        ServiceDeskUtil.getInstance().getUserId();
        ((AddWorkstationForm)form).setWsName(form.getCiName());		  
          ciDO = AssetUtil.getInstance().updateWorkstation((AddWorkstationForm)form,udfVector,assudfVector);
      }
    }
    else if(!(typeDo.isEmpty())){
      Row ciTypeRow = typeDo.getFirstRow("CIType");
      if(ciTypeRow.get("OTHERMAPTO")!=null){
        otherMapTo = (String) ciTypeRow.get("OTHERMAPTO");
        if(updateInDB && otherMapTo.equals("User") && (ServiceDeskUtil.getInstance().isRequester(new Long(form.getCiId()))))
        {
        	otherMapTo = "User";
        }
        if(otherMapTo.equals("IT Service")){
          typeName = "IT Service";
          ciDO = updateITServiceDetails((ServiceDefForm)form);
          Row serviceRow = ciDO.getFirstRow("ServiceDefinition");
          // The original value is the name before this save. It is compared with the new name
          // after commit to detect a rename.
          itServiceOldName = (String) serviceRow.getOriginalValue("NAME");

          String description=form.getCiDescription();
          if(description == null){
            description =((ServiceDefForm)form).getDescription();
          }
          form.setCiDescription(description);
          if(otherMapTo.equals("IT Service")){
            ServiceDefForm serviceForm = (ServiceDefForm)form;
            itServiceNewName = serviceForm.getServiceName();
          }
        }
        else if (otherMapTo.equals("User")) {
          isUser = true;
          typeName = "User";
          String strDomainName =((RequesterDefForm)form).getUserDomain(); 
          userType = "SDUser";
          boolean isFromExporImort=((RequesterDefForm)form).getIsFromExporImort();
					boolean isLog=((RequesterDefForm)form).getIsLog();
          ciDO = UserAdminUtil.getInstance().updateUserDetails((RequesterDefForm)form,userType,ServiceDeskUtil.getInstance().isAssetBuild(),strDomainName,isFromExporImort,isLog);
        }
        else if(otherMapTo.equals("groups")){
          isGroup = true;
          typeName = "groups";
          QueueDefForm queueDefForm = (QueueDefForm)form;
          String queueId = queueDefForm.getQueueID();
          Long queueID = new Long(queueId);
          String siteId = queueDefForm.getQueueSITEID(); 
          // The queue row is only captured before saving when the group has no site.
          // updateQueueReferedSitesSettings only acts on a non-null snapshot.
          if(siteId == null || "null".equals(siteId) || "-1".equals(siteId) ){
            Criteria criteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueID, 0);
            queueDO_before = AdminOperationalUtil.getInstance().getQueueDefintionDO(null,criteria);
          }
          ciDO = AdminOperationalUtil.getInstance().saveQueueDefinition((QueueDefForm)form);
          Row queueRow = ciDO.getFirstRow("QueueDefinition");
          // Old and new names come from the same row, so a rename can be detected after commit.
          oldGroupName = (String)queueRow.getOriginalValue("QUEUENAME");
          newGroupName = (String)queueRow.get("QUEUENAME");
          groupSiteId = (Long)queueRow.get("SITEID");
		  if(!ServiceDeskUtil.getInstance().isAssetBuild()){
		    ciDO = AdminOperationalUtil.getInstance().updateQueueDetails(ciDO,(QueueDefForm)form);
		  }

        }
        else if(otherMapTo.equals("Department")){
          typeName = "Department";
          isDept = true;
          DepartmentDefForm deptDefForm = (DepartmentDefForm)form;
          String deptId = deptDefForm.getDeptId();
          Long departmentID = new Long(deptId);
          Criteria criteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), departmentID, 0);
          // The department is read before saving so its old site is still known when assets are
          // moved later.
          depDO_before = DataAccessUtil.getInstance().get("DepartmentDefinition",criteria);
          oldSiteId =  (Long)depDO_before.getFirstRow("DepartmentDefinition").get("SITEID");
          ciDO = AdminOperationalUtil.getInstance().saveDepartmentInfo((DepartmentDefForm)form);
        }
        else if(otherMapTo.equals("Software Installation")){
          isSWIns = true;
        }
      }
    }
    logger.log(Level.FINE, " ciDO before : {0}", new Object[]{ciDO});
    boolean updateCIAttr = form.getUpdateCiChanges();
    boolean isthroughScan = false;
   if(form instanceof AddWorkstationForm)
   {
	   String isFromScan = ((AddWorkstationForm)form).getIsThroughScan();
	   isthroughScan = ((isFromScan!=null) && ("true".equalsIgnoreCase(isFromScan)));
   }
    // Passes true when the form did not ask for CI changes to be updated, or when the workstation
    // data came from a scan.
    ciDO = updateCIDetails(form, ciDO, (!updateCIAttr || isthroughScan));
    if(isUser){
    	RequesterDefForm reqForm = (RequesterDefForm)form;
    	String userID = reqForm.getUserID();
        Long siteId = ServiceDeskUtil.getInstance().getUserSite(new Long(userID));
        // A user site of -1 means no site and is stored on the CI as null.
        if(siteId.longValue() == -1){
          siteId = null;
        }

        if((ciDO.containsTable("CI"))&& (reqForm.getCiId() != null) )
        {
        	Row row = ciDO.getFirstRow("CI");
        	Long oldSite = null;
        	if(row.get("SITEID") != null)
        	{
        		oldSite = (Long)row.get("SITEID");
        		// Old site values of -1 and 0 are both turned into null, so "no site" compares the
        		// same way as the null used for the new site.
        		if(oldSite.longValue() == -1 || oldSite.longValue() == 0)
        		{
        			oldSite = null;
        		}
        	}
        	ArrayList array = new ArrayList();
            array.add(siteId);
            array.add(oldSite);
            // The site list is passed as new site first, then old site, and is recorded as a
            // history entry against the CI's organisation.
            DataObject dObj = handleAddDeleteCIhistory(null,null,Long.valueOf(form.getCiId()),"SDOrganization",2,null,array,form.getCiHistoryId());
        	DataObject ciHisDetailsDO = form.getCiHisDetailsDO();
	    	// The history rows are only merged when the form already holds a history DataObject;
	    	// otherwise they are not kept on the form.
	    	if(dObj != null && !dObj.isEmpty() && ciHisDetailsDO != null)
	    	{
	    		ciHisDetailsDO.merge(dObj);
	    		form.setCiHisDetailsDO(ciHisDetailsDO);
	    	}
        }
        // The new site is set on the CI row whether or not history was recorded above.
        Row ciRow = ciDO.getFirstRow("CI");
        ciRow.set("SITEID",siteId);
        ciDO.updateRow(ciRow);
        
        
    }
    // All writes below share one user transaction. Any exception rolls it back and is rethrown to
    // the caller.
    try{
        ResourcesUtil.getInstance().getUserTransaction().begin();
      
        // VM relationships are rebuilt from VMInfo first, then the old relationships of this CI
        // are removed.
        if(ciDO.containsTable("VMInfo"))
        {
        	ciDO = updateVMRelationship(ciDO);
        }
        if(ciDO.containsTable("CI"))
        {
        	deleteOldVMRelationship(ciDO,ciDO.getFirstValue("CI", "CIID"));
        }
        	        
        // When updateInDB is false the CI data is not written here, but the post-change steps
        // below still run.
        if(updateInDB){
          ciDO = ResourcesUtil.getInstance().update(ciDO);
        }
        // Only one follow-up runs. callPostChanges is set only for asset and workstation types.
        if (callPostChanges){
          updateCIPostchanges(form,typeName);
        }
        else if(isUser && ServiceDeskUtil.getInstance().isAssetBuild()){
          UserAdminUtil.getInstance().updateUserRoleDetails((RequesterDefForm)form,userType,ciDO);
        }
        else if(isGroup){
          updateQueueReferedSitesSettings((QueueDefForm)form,queueDO_before);
          if(!ServiceDeskUtil.getInstance().isAssetBuild()){
          // The bridge class is loaded by name at runtime, so this class has no compile-time
          // reference to it.
          AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
          sdpBridge.renameTemplateToGroupMapping((QueueDefForm)form,queueDO_before);
          }
        }
        else if(isDept){
          updateDepartmentChanges((DepartmentDefForm)form,ciDO,oldSiteId,depDO_before);
        }

        // Asset costs are recalculated inside the same transaction as the update.
        if(ciDO.containsTable("Resources")){
          Long resourceId = (Long)ciDO.getFirstRow("Resources").get("RESOURCEID");
          if(resourceId != null){
            AssetCostUtil.getInstance().updateAssetCosts(resourceId, true);
          }
        }
    	  ResourcesUtil.getInstance().getUserTransaction().commit();

          // Rename propagation runs after commit, and only when the names differ ignoring case.
          if(!ServiceDeskUtil.getInstance().isAssetBuild()){
              if(otherMapTo!= null && otherMapTo.equals("IT Service"))
              {
            	  if(itServiceOldName != null && itServiceNewName != null && !(itServiceOldName.equalsIgnoreCase(itServiceNewName))){
            	  AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            	  sdpBridge.updatingZRRenamedServiceCatagory(itServiceOldName,itServiceNewName,Boolean.TRUE);
            	  }
              }
              else if(otherMapTo!= null && otherMapTo.equals("groups"))
              {
            	  if(oldGroupName != null && newGroupName != null && !(oldGroupName.equalsIgnoreCase(newGroupName))){
            		  if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
            		  AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            		  sdpBridge.renameOLAName(oldGroupName,newGroupName,groupSiteId);
            	      }
            	  }
              }
          }
    }
    catch(Exception e){
    	e.printStackTrace();
      AssetUtil.rollback();
      throw e;
    }
    // The department name, site and description are copied to the CI in every helpdesk context.
    // This happens outside the main transaction, and errors here are only printed.
    if(isDept){
      Row deptRow = ciDO.getFirstRow("DepartmentDefinition");
      Long deptId = (Long)deptRow.get("DEPTID");
      String deptName = (String)deptRow.get("DEPTNAME");
      String description = (String)deptRow.get("DEPTDESC");
      Long siteID = (Long) deptRow.get("SITEID");
		Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
		Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
		try{
	        DataObject helpdeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
	    	MDHThreadLocal.setUserSkipValidation(true);
	        if(helpdeskDO != null && helpdeskDO.containsTable("HelpDeskDetails")){
		        Long helpdeskId = null;
		        Row helpdeskRow = null;
		        Criteria cri = null;
		        Long ciID = null;
		        for(Iterator it = helpdeskDO.getRows("HelpDeskDetails");it.hasNext();){
		      	  helpdeskRow = (Row) it.next();
		      	  helpdeskId = (Long)helpdeskRow.get("ID");
		      	  cri = new Criteria(Column.getColumn("HelpDeskOwners", "HELPDESKID"), helpdeskId, 0);
			      MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
			      UpdateQuery uquery = new UpdateQueryImpl("CI");
        		  // The CI ID is looked up after each helpdesk's details are loaded.
        		  ciID = getCIIDForDepartment(deptId);
			      uquery.setCriteria(new Criteria(Column.getColumn("CI","CIID"),ciID,0));
			      uquery.setUpdateColumn("CINAME",deptName);
	              uquery.setUpdateColumn("SITEID",siteID);
				  // A null description leaves the stored CI description unchanged instead of
				  // clearing it.
				  if(description!=null){
					  uquery.setUpdateColumn("DESCRIPTION",description);
				  }
			      ResourcesUtil.getInstance().update(uquery);
		        }
	        }
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			// Restores the caller's helpdesk and validation flag, even when an update failed.
			MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskID);
			MDHThreadLocal.setUserSkipValidation(skipUserValidation);
		}
    }

    return ciDO;
  }
private void updateDepartmentChanges(DepartmentDefForm form,DataObject ciDO,Long oldSiteId,DataObject depDO_before) throws Exception{
  String deptId = form.getDeptId();
  Long departmentID = new Long(deptId);
  String location = form.getLocation();
  
  Criteria crit1 = null;
  Criteria crit2 = null;
  
  // Referred site settings are only updated outside asset builds, and only when the department had
  // no site before the save.
  if(!ServiceDeskUtil.getInstance().isAssetBuild() && depDO_before != null && (depDO_before.getValue("DepartmentDefinition", "SITEID", (Criteria)null) == null)){
    crit1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), departmentID, 0);
    crit2 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"),depDO_before.getFirstValue("DepartmentDefinition","DEPTNAME"), 0);
    AdminOperationalUtil.getInstance().updateReferredSitesSettings(depDO_before,"Department",crit1,crit2,(SelectQueryImpl)null);
  }
  Long newSiteId = null;
  // Each of these placeholder values means no site, so the department ends up with a null site
  // instead of a failed number parse.
  if(location != null && !location.equals("-1") && !location.equals("null") && !location.equals("None") && !location.trim().equals("") && !location.trim().equals("undefined")){
          newSiteId = new Long(location);
  }
  boolean moveAssetsAlso =false;
  String moveAssetsAlsoStr = form.getMoveAssetsAlso();
  // Any non-empty value other than "false" turns the move on, so "on" or "yes" both count as true.
  if(moveAssetsAlsoStr != null && !moveAssetsAlsoStr.equals("false") && !moveAssetsAlsoStr.equals(""))
  {
          moveAssetsAlso = true;
  }
  logger.log(Level.FINE, "moveAssetsAlso  :"+moveAssetsAlso);
  if(moveAssetsAlso)
  {
          //if not MDH or not an org admin
          if(!MDHSettings.getInstance().isMDHSetup() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))
          {
                  AssetUtil.getInstance().updateSiteForDepartment(departmentID,oldSiteId,newSiteId);
          }
  }
  // Users are always moved to the new site. A null site clears their CI site.
  updateSiteForUsers(departmentID,newSiteId);
}

/**
 * Follows UserDepartment to SDUser to PortalUsers to CI, and sets SITEID on every CI found for the
 * department's users.
 */
private void updateSiteForUsers(Long departmentID, Long newSiteId) throws Exception
{
	SelectQuery sql = new SelectQueryImpl(Table.getTable("UserDepartment"));
	String[] userId = {"USERID"};
	Join join1 = new Join("UserDepartment","SDUser",userId,userId,1);
	sql.addJoin(join1);
	sql.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},1));
	sql.addJoin(new Join("PortalUsers","CI",new String[]{"CIID"},new String[]{"CIID"},1));
	sql.addSelectColumn(Column.getColumn("CI", "CIID"));
	sql.addSelectColumn(Column.getColumn("CI", "SITEID"));
	Criteria cri = new Criteria(Column.getColumn("UserDepartment","DEPTID"),departmentID,0);
	sql.setCriteria(cri);

	DataObject dObj = DataAccessUtil.getInstance().get(sql);
	// When the department has no users, nothing is written.
	if(dObj.containsTable("CI"))
	{
		Row row = null;
		for(Iterator it = dObj.getRows("CI");it.hasNext();)
		{
			row = (Row)it.next();
			row.set("SITEID",newSiteId);
			dObj.updateRow(row);
		}
		ResourcesUtil.getInstance().update(dObj);
	}
}

private void updateQueueReferedSitesSettings(QueueDefForm form,DataObject queueDO_before)throws Exception{

  String itemID = form.getQueueID();

  Criteria crit1 = null;
  Criteria crit2 = null;

  // Runs only when a pre-save snapshot exists and the group had no site, and never in asset
  // builds.
  if(!ServiceDeskUtil.getInstance().isAssetBuild() && queueDO_before != null && (queueDO_before.getValue("QueueDefinition", "SITEID", (Criteria)null) == null)){
    crit1 = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), itemID, 0);
    crit2 = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"),queueDO_before.getFirstValue("QueueDefinition","QUEUENAME"), 0);
    AdminOperationalUtil.getInstance().updateReferredSitesSettings(queueDO_before,"Queue",crit1,crit2,(SelectQueryImpl)null,form);
  }

}
/**
 * Reactivates deleted groups that match crit and belong to sites returned for setting type 4.
 */
public void activateReferingSiteGroups(Criteria crit) throws Exception{

	int slaType = 4;
	ArrayList copySites = AdminOperationalUtil.getInstance().getCopyDefaultSettingsSites(new Integer(slaType));
	// With no such sites, nothing is queried or changed.
	if(copySites.size() > 0)
	{
		Criteria critTemp = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), copySites.toArray(),8);
		critTemp = critTemp.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.TRUE,0));
		critTemp = critTemp.and(crit);
		DataObject dob = DataAccessUtil.getInstance().get("QueueDefinition",critTemp);
			dob.set("QueueDefinition", "ISDELETED", Boolean.FALSE);
		ResourcesUtil.getInstance().update(dob);
	    ArrayList queueIds = new ArrayList();
	    Iterator itr = dob.getRows("QueueDefinition");
	    	while(itr.hasNext()){
	    		Row row = (Row) itr.next();                       
	    		queueIds.add((Long)row.get("QUEUEID"));
	    		handleAddDeleteCIhistory(null, null, (Long)row.get("CIID"), "QueueDefinition", 2, null, null, null);
	    	}
            // The system log entry is only written when at least one group was reactivated.
            if(!queueIds.isEmpty())
            {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Support Groups", "Support Group : " + dob.getValue("QueueDefinition","QUEUENAME",(Criteria)null) +" with queueIds " + queueIds.toString() + " is marked as Active by " +ServiceDeskUtil.getInstance().getUserName(), "", 2, 1);
            }
	}
}

/**
 * Only the Asset and Workstation types get state-change handling; any other type name is ignored.
 */
private void updateCIPostchanges(AddCIForm form, String typeName) throws Exception{
  logger.log(Level.FINE, "Inside the updateCIPostchanges : {0}  typeName:::{1}", new Object[]{form, typeName});
  if (typeName.equals("Asset")){
    updateStateChangesForAsset((AssetDefForm)form);
  }
  else if(typeName.equals("Workstation")){
    updateStateChangesForWS((AddWorkstationForm)form);
  }
}
}
