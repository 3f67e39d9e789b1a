package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.form.ServiceDefForm;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Helpers that apply edits from asset, workstation and IT service forms to resource state,
 * ownership, component type and CI relationship data.
 */
public class CMDBUtil {
    private static Logger logger;

    /**
     * Applies the state and ownership parts of a workstation edit. An ownership change, a loan
     * change or a plain state change is chosen from the target state's settings and the owner
     * fields of the form.
     */
    private void updateStateChangesForWS(AddWorkstationForm form) throws Exception
    {
        // When no user is resolved for the current call, the CI's recorded creator is used as the
        // acting user.
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        if(userID == null){
            userID = form.getCiAddedby();
        }
        String site = form.getSite();
        String wsIdStr = form.getWorkstationId();
        Long resourceId = new Long(wsIdStr);
        String stateId = form.getResourceState();
        String isStateChange = form.getIsStateChange();
        String prevSiteStr = form.getPreviousSite();
        Long previousSite = null;
        // Blank, "0" and "-1" all mean no previous site. A null previousSite drives the licence
        // comparison below.
        if(prevSiteStr != null && !prevSiteStr.trim().equals("") && !prevSiteStr.trim().equals("0") && !prevSiteStr.trim().equals("-1")) {
            previousSite = new Long(prevSiteStr);
        }
        if(stateId!=null)
        {
        	JSONObject stateJSON = ResourceStateInfoUtil.getInstance().getResourceStateDetails(new Long(stateId));
        	// Keys are looked up in lower case. optBoolean gives false when a key is absent, so a
        	// state without these flags counts as not owning and not mandatory.
        	Boolean isOwnershipEnabled = stateJSON.optBoolean("MAINTAINOWNERSHIP".toLowerCase());
        	Boolean isOwnerMandatory = stateJSON.optBoolean("ISOWNERSHIPMANDATORY".toLowerCase());
            String changeComment = form.getChangeComment();
            if(isOwnershipEnabled){
                String assignedType = form.getAssignedType();
                // "Associate" links the workstation to another asset. Any other value assigns it
                // to a user or department.
                if(assignedType.equals("Associate")){
                    String asset = form.getAsset();
                    if(asset == null || (asset.equals("0"))) {
                        // No asset chosen, so this falls through to the plain state change below.
                        // That path throws if the state mandates an owner.
                        isStateChange = "true";
                    }
                    else{
                    	// Site "-1" means no site.
                    	Long siteLong = (site!=null && !site.equals("-1"))?new Long(site):null;
                    	boolean hasAssociationChanged = AssetUtil.getInstance().hasOwnerChanged(resourceId,asset,stateId);
                        if(hasAssociationChanged) 	{
                        	AssetUtil.getInstance().handleAssociationChange(resourceId, asset, new Long(stateId), userID, siteLong, previousSite, changeComment);
                        }
                    }
                }
                else {
                    String user = form.getUser();
                    String department = form.getDepartment();
                    // "0" is the form's value for no user or department selected.
                    if("0".equals(user)) {
                        user = null;
                    }
                    if("0".equals(department)) {
                        department = null;
                    }
                    if(user == null && department == null) {
                        isStateChange = "true";
                    }
                    else{
                        String isLeased = form.getIsLeased();
                        boolean isLease = false;
                        Long leaseStartLong = null;
                        Long leaseEndLong = null;
                        // Any non-null isLeased value marks a lease. Both dates must then parse as
                        // yyyy-MM-dd.
                        if(isLeased != null)    {
                            String leaseStart = form.getLeaseStart();
                            String leaseEnd = form.getLeaseEnd();
                            leaseStartLong = new Long(DateTime.dateInLong(leaseStart, "yyyy-MM-dd"));
                            leaseEndLong = new Long(DateTime.dateInLong(leaseEnd, "yyyy-MM-dd"));
                            isLease = true;
                        }
                        site=(site!=null && !site.equals("-1"))?site:null;
                        boolean hasAssociationChanged=AssetUtil.getInstance().hasOwnerChanged(resourceId,user,department,stateId);
                        // an existing lease that is no longer requested also counts as an ownership change
                        
                        if(!hasAssociationChanged && !isLease){
			                // Used only when the owner is unchanged and no lease is requested. Any
			                // existing ResourceLease row for this resource forces
			                // handleOwnerChange, so the old lease is dealt with.
			                Criteria c = new Criteria(Column.getColumn("ResourceLease", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
			    			DataObject rlDO = DataAccessUtil.getInstance().get("ResourceLease", c);
			                if (rlDO.containsTable("ResourceLease")){
			                	hasAssociationChanged = true;
			                }
                        }
                        if(hasAssociationChanged){
                        	AssetUtil.getInstance().handleOwnerChange(resourceId, new Long(stateId), user, department, site, isLease, leaseStartLong, leaseEndLong, userID, previousSite, changeComment);
                        }else if(isLease && user!=null && ResourceStateInfoUtil.getInstance().isOwnershipEnabled(new Long(stateId))) {
                        	AssetLoanUtil.getInstance().handleLoanChange(new Long[] {resourceId}, new Long(stateId), user, department, site, isLease, leaseStartLong, leaseEndLong, userID, changeComment, System.currentTimeMillis(), false);
						}
                    }
                }
            }
            // This is the state-only path, taken when no owner was given or the state does not
            // keep ownership. A state that mandates ownership rejects this path, even when
            // ownership is disabled.
            if((isStateChange != null && isStateChange.equals("true")) || !isOwnershipEnabled) {
            	if(isOwnerMandatory){
            		throw new Exception("Asset state has mandated the ownership");
            	}
            	else
                    AssetUtil.getInstance().handleState(resourceId, new Long(stateId), userID,true, changeComment);
            }
            else {
            	// This runs only when an owner or association was handled above. In that case a
            	// site move re-evaluates software licences.
            	Long regionId = null;
            	Long siteId = null;
            	String region = form.getRegion();
            	// Unlike the previous site, "0" is not excluded here, so it becomes site 0.
            	if(site!=null && !site.trim().equals("") && !site.trim().equals("-1")) {
            		siteId = new Long(site);
            	}
            	if(region!=null && !region.trim().equals("-1")) {
            		regionId = new Long(region);
            	}
            	// Examples: site 5 with previous 5 gives no call. Site 5 with previous 7, or 5
            	// with none, gives a call. No site with none gives no call.
            	if(siteId!=null && previousSite!=null){
            		if(siteId.longValue()!=previousSite.longValue()){
            			AssetUtil.getInstance().handleSoftwareLicenses(resourceId,siteId,regionId);
            		}
            	}else if(siteId!=null && previousSite==null || siteId==null && previousSite != null){
            		AssetUtil.getInstance().handleSoftwareLicenses(resourceId,siteId,regionId);
            	}	
            }
        }
    }

    /**
     * Asset counterpart of updateStateChangesForWS. It has the same owner and loan rules, but
     * software licences are not re-evaluated on a site move.
     */
    private void updateStateChangesForAsset(AssetDefForm formObj) throws Exception{
        Long assetID = new Long(formObj.getAssetID());
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        // Falls back to the CI's recorded creator when no current user is resolved.
        if(userID == null){
            userID = formObj.getCiAddedby();
        }
        String stateId = formObj.getResourceState();
        if(stateId != null){
        	JSONObject stateJSON = ResourceStateInfoUtil.getInstance().getResourceStateDetails(new Long(stateId));
        	Boolean isOwnershipEnabled = stateJSON.optBoolean("MAINTAINOWNERSHIP".toLowerCase());
        	Boolean isOwnerMandatory = stateJSON.optBoolean("ISOWNERSHIPMANDATORY".toLowerCase());
                String site = formObj.getSite();
                Long siteId = null;
                // Blank, "0" and "-1" are dropped here. The siteId < 0 checks below therefore only
                // catch other negative values.
                if(site != null && !site.trim().equals("") && !site.trim().equals("0") && !site.trim().equals("-1")) {
                    siteId = new Long(site);
                }
                String prevSiteStr = formObj.getPreviousSite();
                Long previousSite = null;
                if(prevSiteStr != null && !prevSiteStr.trim().equals("") && !prevSiteStr.trim().equals("0") && !prevSiteStr.trim().equals("-1")) {
                    previousSite = new Long(prevSiteStr);
                }
                String changeComment = formObj.getChangeComment();
                String isStateChange = formObj.getIsStateChange();
                if((isOwnershipEnabled)){
                    formObj.getOwnerType();
                    formObj.getOwnerID();
                    String isLeased = formObj.getIsLeased();
                    boolean isLease = false;
                    Long leaseStartLong = null;
                    Long leaseEndLong = null;
                    String assignedType = formObj.getAssignedType();
                    String user = formObj.getUser();
                    String department = formObj.getDepartment();
                    if(user != null && user.equals("0")){   //NO I18N
                        user = null;
                    }
                    if(department != null && department.equals("0")){
                        department = null;
                    }
                    
                    // "Assign" sets a user or department owner, with an optional lease. Any other
                    // value is an association to another asset.
                    if(assignedType.equals("Assign")) {
                        if(isLeased != null) {
                            String leaseStart = formObj.getLeaseStart();
                            String leaseEnd = formObj.getLeaseEnd();
                            leaseStartLong = new Long(DateTime.dateInLong(leaseStart, "yyyy-MM-dd"));   //NO I18N
                            leaseEndLong = new Long(DateTime.dateInLong(leaseEnd, "yyyy-MM-dd"));       //NO I18N
                            isLease = true;
                        }
                        // handleOwnerChange takes the site as a string. A negative id is passed as
                        // null.
                        String tmpSite = null;
                        if(siteId != null && siteId < 0){
                            tmpSite = null;
                        }else if(siteId != null){
                            tmpSite = siteId.toString();
                        }
                        if(user == null && department == null){
                            isStateChange = "true";
                        }
                        else{
                             // The existing comment below applies. A stored ResourceLease row with
                             // no lease requested still counts as a change.
                             boolean hasAssociationChanged = AssetUtil.getInstance().hasOwnerChanged(assetID,user,department,stateId);
                             // an existing lease that is no longer requested also counts as an ownership change
                             if(!hasAssociationChanged && !isLease){

		                		Criteria c = new Criteria(Column.getColumn("ResourceLease", "RESOURCEID"), assetID, QueryConstants.EQUAL);
                    			DataObject rlDO = DataAccessUtil.getInstance().get("ResourceLease", c);
			                    if (rlDO.containsTable("ResourceLease")){
			                    	hasAssociationChanged = true;
				                }
		                     }
                            if(hasAssociationChanged){
                                AssetUtil.getInstance().handleOwnerChange(assetID, new Long(stateId), user, department, tmpSite, isLease, leaseStartLong, leaseEndLong, userID, previousSite, changeComment);
                            }else if(isLease && user!=null && ResourceStateInfoUtil.getInstance().isOwnershipEnabled(new Long(stateId))) {
                            	AssetLoanUtil.getInstance().handleLoanChange(new Long[] {assetID}, new Long(stateId), user, department, tmpSite, isLease, leaseStartLong, leaseEndLong, userID, changeComment, System.currentTimeMillis(), false);
    						}
                        }
                    }
                    else {
                        // handleAssociationChange takes the site as a Long. A negative id is
                        // passed as null.
                        Long tmpSite = null;
                        if(siteId != null && siteId < 0){
                            tmpSite = null;
                        }else if(siteId != null){
                            tmpSite = new Long(siteId.longValue());
                        }
                        String asset = formObj.getAsset();
                        if(asset == null || (asset.equals("0"))){
                            isStateChange = "true";
                        }
                        else{
                             boolean hasAssociationChanged = AssetUtil.getInstance().hasOwnerChanged(assetID,asset,stateId);
                            if(hasAssociationChanged)  {
                                AssetUtil.getInstance().handleAssociationChange(assetID, asset, new Long(stateId), userID, tmpSite, previousSite, changeComment);
                            }
                        }
                    }
                }
                
                // State-only path. It throws when the state mandates an owner but none was set or
                // ownership is disabled.
                if((isStateChange != null && isStateChange.equals("true")) || !isOwnershipEnabled) {
                	if(isOwnerMandatory){
                		throw new Exception("Asset state has mandated the ownership");
                	}
                	else{
                		AssetUtil.getInstance().handleState(assetID, new Long(stateId), userID,true, changeComment);
                	}
                }
        }
    }


    /**
     * Copies the name and description onto the ServiceDefinition row. The row is changed only in
     * the returned DataObject, and the caller persists it.
     */
    private DataObject updateITServiceDetails(ServiceDefForm form) throws Exception  {
        logger.log(Level.FINE, "Inside the updateITServiceDetails : {0}", new Object[]{form});
        String serviceId = form.getServiceId();
        // With no service id on the form, it is looked up from the CI id and written back to the
        // form.
        if(serviceId == null) {
            serviceId = getServiceID(Long.valueOf(form.getCiId())).toString();
            form.setServiceId(serviceId);
        }
        Long itemId = null;
        // A non-numeric id makes the method return null instead of throwing, so callers must
        // handle null.
        try {
            itemId = new Long(serviceId);
        }
        catch(Exception e) {
            logger.log(Level.FINE,"service id is not available in the request.");
            return null;
        }
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
        sqImpl.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
        Criteria cr = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), itemId, QueryConstants.EQUAL);
        sqImpl.setCriteria(cr);
        DataObject daob = DataAccessUtil.getInstance().get(sqImpl);
        String name = form.getServiceName();
        // The service-specific fields win. The generic CI fields are used only when those are
        // null.
        if(name == null) {
            name = form.getCiName();
        }
        String description = form.getCiDescription();
        if(description == null) {
            description = form.getDescription();
        }
        Row serviceRow = daob.getFirstRow("ServiceDefinition");
        serviceRow.set("NAME", name);
        serviceRow.set("DESCRIPTION", description);
        daob.updateRow(serviceRow);
        return daob;
    }

   
   /**
    * Detaches CIs of ciTypeId and its child types from relationships defined on the previous
    * parent type or its ancestors. It then deletes the attributes of those links.
    */
   private void updateCIRelatioships(Long ciTypeId , Long prevParentCITypeId) throws Exception {
        Vector prevParentCITypeIds = getParentCITypeIds(prevParentCITypeId, null);
        // A relationship counts if either end is one of the previous parent types.
        Criteria cr = new Criteria(Column.getColumn("Relationship", "CITYPEID1"), prevParentCITypeIds.toArray(), QueryConstants.IN);
        cr = cr.or(new Criteria(Column.getColumn("Relationship", "CITYPEID2"), prevParentCITypeIds.toArray(), QueryConstants.IN));
        Vector prevRelIds = DBUtilities.getInstance().getResultVector("Relationship", cr, "RELATIONSHIPID");
        Vector childCITypeIds = getChildCITypeIds(ciTypeId, null);
        cr = new Criteria(Column.getColumn("CI", "CITYPEID"), childCITypeIds.toArray(), QueryConstants.IN);
        Vector childCIIDs =  DBUtilities.getInstance().getResultVector("CI", cr, "CIID");
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("CIRelationships"));
        sqImpl.addSelectColumn(Column.getColumn("CIRelationships", "*"));
        sqImpl.addSelectColumn(Column.getColumn("CIRelAttributes", "*"));
        String[] relationshipId = {"CIRELATIONSHIPID"};
        String[] relId = {"RELDID1"};
        // The left join keeps links that have no attribute rows, so their RELATIONSHIPID is still
        // cleared.
        Join cirelationships = new Join("CIRelationships","CIRelAttributes",relationshipId, relId, Join.LEFT_JOIN);
        sqImpl.addJoin(cirelationships);
        // Matches links with a child CI on either end whose definition is one of the previous
        // relationships.
        Criteria cr1 = new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPID"), prevRelIds.toArray(), QueryConstants.IN);
        cr = new Criteria(Column.getColumn("CIRelationships", "CIID"), childCIIDs.toArray(), QueryConstants.IN);
        cr = cr.or(new Criteria(Column.getColumn("CIRelationships", "CIID2"), childCIIDs.toArray(), QueryConstants.IN));
        cr = cr.and(cr1);
        sqImpl.setCriteria(cr);
        DataObject cirelDO = DataAccessUtil.getInstance().get(sqImpl);
        if(cirelDO.containsTable("CIRelationships")){
            Iterator ciRelRows = cirelDO.getRows("CIRelationships");
            while(ciRelRows.hasNext()){
                Row ciRelRow = (Row)ciRelRows.next();
                // The link row is kept and only its relationship definition is cleared. It is
                // written by the update at the end.
                ciRelRow.set("RELATIONSHIPID", null);
                cirelDO.updateRow(ciRelRow);
            }
        }
        if(cirelDO.containsTable("CIRelAttributes")){
            Iterator ciRelAttRows = cirelDO.getRows("CIRelAttributes");
            List pkIdList = new ArrayList(50);
            int counter =0;
            // delete the relationship attributes in batches of 50
            while(ciRelAttRows.hasNext()){
                Row ciRelAttRow = (Row)ciRelAttRows.next();
                pkIdList.add((Long)ciRelAttRow.get("PRIMARYKEYID"));
                counter++;
                if(counter==50){
                    counter=0;
                    Criteria deleteAttrCri = new Criteria(Column.getColumn("CIRelAttributes","PRIMARYKEYID"),pkIdList.toArray(),QueryConstants.IN);
                    ResourcesUtil.getInstance().delete(deleteAttrCri);
                    pkIdList.clear();
                }
            }
            // Flushes the remainder. For example, 120 attribute rows give deletes of 50, 50 and
            // 20.
            if(!pkIdList.isEmpty()){
                Criteria deleteAttrCri = new Criteria(Column.getColumn("CIRelAttributes","PRIMARYKEYID"),pkIdList.toArray(),QueryConstants.IN);
                ResourcesUtil.getInstance().delete(deleteAttrCri);
            }
        }
        ResourcesUtil.getInstance().update(cirelDO);
    }

    /**
     * Switches an asset to another product. It moves the type-specific detail row, the CI type and
     * the state to match. Edits to assetDO are in memory, so the caller must persist it.
     */
    public void updateComponentId(DataObject assetDO ,Long newComponentId, Long oldComponentId, Long ciTypeId) throws Exception{
        String newComponentType = AssetUtil.getInstance().getComponentType(newComponentId);
        String oldComponentType = AssetUtil.getInstance().getComponentType(oldComponentId);
        //Resources
        Row resourceRow = assetDO.getFirstRow("Resources");   //No I18N
        Long resourceId = (Long) resourceRow.get("RESOURCEID");   //No I18N
        String resourceName = (String) resourceRow.get("RESOURCENAME");   //No I18N
        resourceRow.set("COMPONENTID", newComponentId); //NO I18N
        assetDO.updateRow(resourceRow);
        // Depreciation is recalculated only when the component type actually changes and the
        // resource has it configured.
        Boolean isDepreciationConfigured = false;
        if (!newComponentType.equals(oldComponentType)) {
        	isDepreciationConfigured = (Boolean) resourceRow.get("ISDEPRECIATIONCONFIGURED");
            // The old type's detail row is merged into assetDO so it can be deleted there along
            // with the other changes.
            if(oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")) || oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))){  //NO I18N
                Criteria c = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL);   //No I18N
                DataObject systemInfoDO = DataAccessUtil.getInstance().get("SystemInfo", c);    //No I18N
                assetDO.merge(systemInfoDO);
                if(assetDO.containsTable("SystemInfo")){    //No I18N
                    Row systemInfoRow = assetDO.getFirstRow("SystemInfo");    //No I18N
                    assetDO.deleteRow(systemInfoRow);
                }
            }
            else if(oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Smart Phone")) || oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Tablet"))){  //NO I18N
                Criteria mobileCriteria = new Criteria(Column.getColumn("MobileDevices","RESOURCEID"),resourceId,QueryConstants.EQUAL);  //NO I18N
                DataObject mobileDO = DataAccessUtil.getInstance().get("MobileDevices",mobileCriteria);   //NO I18N
                assetDO.merge(mobileDO);
                  if(assetDO.containsTable("MobileDevices")){   //NO I18N
                    Row mobileRow = assetDO.getFirstRow("MobileDevices");   //NO I18N
                    assetDO.deleteRow(mobileRow);
                }
            }
            // A matching detail row is added for the new type. Servers share SystemInfo with
            // workstations and are flagged by ISSERVER.
            if(newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Smart Phone")) || newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Tablet"))){ //NO I18N
                Row mobileRow = new Row("MobileDevices");   //NO I18N
                mobileRow.set("RESOURCEID",resourceId);     //NO I18N
                assetDO.addRow(mobileRow);
            }
            else if(newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")) || newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))){     //NO I18N
                Row systemInfoRow = new Row("SystemInfo");    //No I18N
                systemInfoRow.set("WORKSTATIONID" , resourceId);
                systemInfoRow.set("WORKSTATIONNAME", resourceName);
                if(newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))){     //NO I18N
                    systemInfoRow.set("ISSERVER", Boolean.TRUE);
                }
                assetDO.addRow(systemInfoRow);
            }
            
        }
        // With no CI type given, the type is the CIType mapped to the new component type.
        if(ciTypeId == null){
            Long newComponentTypeId = AssetUtil.getInstance().getComponentTypeId(newComponentType);
            Criteria cr = new Criteria(Column.getColumn("CIType", "MAPTO"), newComponentTypeId, QueryConstants.EQUAL);
            ciTypeId = (Long) DBUtilities.getInstance().getResultObject("CIType", cr, "TYPEID");
        }

        Long ciId = (Long) resourceRow.get("CIID");
        DataObject dObject = CMDBUtil.getInstance().getCIDetailsDo(ciId);
        // After the CI type changes, every relationship of this CI is detached through
        // updateCIRelationshipDetails.
        DataObject ciDo = CMDBUtil.getInstance().handleCITypeChange(ciId, ciTypeId,  dObject);
        assetDO.merge(ciDo);
        updateCIRelationshipDetails(ciId);
        if(isDepreciationConfigured){
        	DepreciationUtil depUtil= new DepreciationUtil();
        	depUtil.depreciationCalculation(resourceId);
        }
        
        String newResTypeId = AssetUtil.getInstance().getCategoryForComponentDefinition(newComponentId);
        String oldResTypeId = AssetUtil.getInstance().getCategoryForComponentDefinition(oldComponentId);
        // When an Asset becomes a Component, a state that keeps ownership is swapped for "In
        // Store". Any other state is re-applied as it is.
        if("Component".equals(newResTypeId) && "Asset".equals(oldResTypeId)){
        	Long stateId = (Long) resourceRow.get("RESOURCESTATEID");
        	if(ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId)){
        		stateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
        	}
        	AssetUtil.getInstance().handleState(resourceId, stateId, ServiceDeskUtil.getInstance().getUserId(),true);
        }
    }

    
    /**
     * Clears the relationship definition on every link where the CI is on either end. The link
     * rows themselves are kept.
     */
    public void updateCIRelationshipDetails (Long ciID) throws Exception    {
        Criteria cr =new Criteria(Column.getColumn("CIRelationships", "CIID"), ciID, QueryConstants.EQUAL);
        cr=cr.or(new Criteria(Column.getColumn("CIRelationships", "CIID2"), ciID, QueryConstants.EQUAL));
        DBUtilities.getInstance().updateColumnStatus("CIRelationships", "RELATIONSHIPID" ,null,cr);
    }

    
}
