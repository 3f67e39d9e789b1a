package com.adventnet.servicedesk.asset.util;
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
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AssetUtil 
{

    public void handleAssociationChange(Long resourceId, String asset, Long resourceStateId, Long taskUserId)throws Exception 
	{
    	// The asset id arrives as text. A value that is not numeric throws NumberFormatException.
    	Long assetId = new Long(asset);
    	Criteria resoLocationCriteria = new Criteria(Column.getColumn("ResourceLocation","RESOURCEID"),assetId,0);
    	DataObject resoLocationDO = DataAccessUtil.getInstance().get("ResourceLocation",resoLocationCriteria);
    	Long assetSiteID = null;
        if (resoLocationDO.containsTable("ResourceLocation")) {
        	Row siteRow = resoLocationDO.getFirstRow("ResourceLocation");
        	assetSiteID = (Long) siteRow.get("SITEID");
        }
        // The asset's current site is used as both the new and the previous site, so the resource
        // follows the asset. If the asset has no location row, both are null.
        handleAssociationChange(resourceId, asset, resourceStateId, taskUserId, assetSiteID, assetSiteID, null);
	}

	public void handleAssociationChange(Long resourceId, String asset, Long resourceStateId, Long taskUserId, Long siteId, Long previousSite,String changeComment) throws Exception  {
        Boolean isOwershipMaintained = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId);
        // States without ownership only record the state change, and they cascade it to associated
        // resources.
        if (!isOwershipMaintained) {
            handleState(resourceId, resourceStateId, taskUserId, true,changeComment);
        } else {
            Long parentId = AssetUtil.getInstance().getParentResourceID(resourceId);

            Long time = System.currentTimeMillis();
            Long userId = null;
            Long deptId = null;
            Long assetId = new Long(asset);
            boolean addAssociationHistory = true;
            Criteria c = new Criteria(Column.getColumn("ResourceAssociation", "RESOURCEID"),resourceId, 0);
			c = c.and(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"),assetId, 0);
			DataObject resAsso = DataAccessUtil.getInstance().get("ResourceAssociation",
					c);
			if (resAsso.containsTable("ResourceAssociation")) {
				Row resourceOwnerRow = resAsso.getFirstRow("ResourceAssociation");
				if (resourceOwnerRow != null) {
					addAssociationHistory = false;
				}
			}
            // The cascade flag is false, so the resource's own associations stay attached through
            // the state change. They are re-associated recursively at the end of this method.
            Long stateHistoryId = handleState(resourceId, resourceStateId, taskUserId, false,changeComment);
            DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
			c = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"),
					assetId, 0);
			DataObject ownerDO = DataAccessUtil.getInstance().get(
					"ResourceOwner", c);

			// The resource inherits the asset's owner. If the asset has no ResourceOwner row, user
			// and department are stored as null.
			if (ownerDO.containsTable("ResourceOwner")) {
				Row resourceOwnerRow = ownerDO.getFirstRow("ResourceOwner");
				userId = (Long) resourceOwnerRow.get("USERID");
				deptId = (Long) resourceOwnerRow.get("DEPTID");
			}
        	c = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"),resourceId, 0);
			ownerDO = DataAccessUtil.getInstance().get("ResourceOwner", c);
            Row row = new Row("ResourceOwner");
            row.set("RESOURCEID", resourceId);
            row.set("USERID", userId);
            row.set("DEPTID", deptId);
            newDO.addRow(row);
			
			Long ciId1 = CMDBUtil.getInstance().getConfigurationItemID(resourceId);
            Long ciId2 = CMDBUtil.getInstance().getConfigurationItemID(assetId);
            // Any existing relationship between the two configuration items is deleted before the
            // owner relationship is added, so repeated association does not duplicate it.
            Criteria crit = new Criteria(Column.getColumn("CIRelationships", "CIID"),ciId1, 0);
			crit = crit.and(new Criteria(Column.getColumn("CIRelationships", "CIID2"),ciId2, 0));
			ResourcesUtil.getInstance().delete(crit);
            newDO = CMDBUtil.getInstance().addAssetOwnerDetails(newDO,ciId1, ciId2);
				
            
            Row resourceAssociationRow = new Row("ResourceAssociation");
			resourceAssociationRow.set("RESOURCEOWNERID", row.get("RESOURCEOWNERID"));
			resourceAssociationRow.set("RESOURCEID", row.get("RESOURCEID"));
			resourceAssociationRow.set("ASSTTORESOURCEID", assetId);
			newDO.addRow(resourceAssociationRow);
			
		
		 	Long regionId = null;
			
		 	Long assetSiteID = siteId;
			Long assetRegionID = null;
			// A region is looked up only for a non-null site. Otherwise both site and region are
			// written as null.
			if (siteId != null) {
				assetRegionID = CommonAssetUtil.getInstance().getRegionID (siteId);
				regionId = assetRegionID;
			}
			
			Criteria resoLocationCriteria = new Criteria(Column.getColumn("ResourceLocation","RESOURCEID"),resourceId,0);
        	DataObject resoLocationDO = DataAccessUtil.getInstance().get("ResourceLocation",resoLocationCriteria);
	        // An existing location row is updated in place. A new row gets "-" as its location
	        // text.
	        if (resoLocationDO.containsTable("ResourceLocation")) {
	        	Row resoLocationRow  = resoLocationDO.getFirstRow("ResourceLocation");
	        	resoLocationRow.set("SITEID", assetSiteID);
	        	resoLocationRow.set("REGIONID", assetRegionID);
	        	resoLocationDO.updateRow(resoLocationRow);
	        	newDO.merge(resoLocationDO);
	        }else{
	        	Row resoLocationRow = new Row("ResourceLocation");
                resoLocationRow.set("RESOURCEID",resourceId);
                resoLocationRow.set("SITEID",assetSiteID);
                resoLocationRow.set("REGIONID",assetRegionID);
                resoLocationRow.set("LOCATION","-");
                newDO.addRow(resoLocationRow);
	        }	
			CMDBUtil.getInstance().updateSiteForSoftware(assetSiteID, resourceId);
		 			
            Row assetOwnerHistoryRow = new Row("ResourceOwnerHistory");
			assetOwnerHistoryRow.set("RESOURCEID", resourceId);
			assetOwnerHistoryRow.set("STARTTIME", time);
			assetOwnerHistoryRow.set("STATEHISTORYID", stateHistoryId);
			assetOwnerHistoryRow.set("TASKUSERID", taskUserId);
			assetOwnerHistoryRow.set("USERID", userId);
			assetOwnerHistoryRow.set("DEPTID", deptId);
			newDO.addRow(assetOwnerHistoryRow);
			
			Row resoAssoHistoryRow = new Row("ResourceAssociationHistory");
			resoAssoHistoryRow.set("RESOURCEOWNERID", assetOwnerHistoryRow.get("RESOURCEOWNERID"));
			resoAssoHistoryRow.set("RESOURCEID", assetOwnerHistoryRow.get("RESOURCEID"));
			resoAssoHistoryRow.set("ASSTTORESOURCEID", assetId);
			resoAssoHistoryRow.set("COMMENTS", changeComment);
			newDO.addRow(resoAssoHistoryRow);

			// One update persists owner, association, location and both history rows together.
			ResourcesUtil.getInstance().update(newDO);
			
            // Costs are recomputed for the asset taking the resource, and also for the resource's
            // former parent if it had one.
            AssetCostUtil.getInstance().updateAssetCosts(assetId,true);
            if(parentId !=null) {
            	AssetCostUtil.getInstance().updateAssetCosts(parentId,true);
            }
            //Check for associated Loan Allocation
            Long loanId = AssetLoanUtil.getInstance().getActiveLoanId(resourceId);
            if(loanId != null && asset != null) {
            	AssetLoanUtil.getInstance().returnLoanedAsset(resourceId, null, time, userId, changeComment);
            }
 
            // Resources attached beneath this one are put In Use and associated to this resource,
            // at the same site. Each level recurses the same way.
            resourceStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
            List associatedResources = getImmediateAssociatedResources(resourceId, previousSite);
            for(int i =0; i < associatedResources.size(); i++){
                Long rId = (Long) associatedResources.get(i);
                handleAssociationChange(rId,resourceId.toString(),resourceStateId,taskUserId,siteId,previousSite,changeComment);
            }
        }
	}

	/**
	 * Defaults changeComment to null.
	 */
	public Long handleState(Long resourceId, Long currentStateId, Long userId, boolean changeStateForAssociatedResources)throws Exception {
		Long stHistoryId = handleState ( resourceId, currentStateId, userId, changeStateForAssociatedResources,null);
		return stHistoryId;
	}

	/**
	 * Defaults isFromAPI to false, so notifications are allowed.
	 */
	public Long handleState(Long resourceId, Long currentStateId, Long userId, boolean changeStateForAssociatedResources,String changeComment) throws Exception {
		Long stHistoryId = handleState(false, resourceId, currentStateId, userId, changeStateForAssociatedResources,changeComment);
		return stHistoryId;
	}

	public Long handleState(Boolean isFromAPI, Long resourceId, Long currentStateId, Long userId, boolean changeStateForAssociatedResources,String changeComment) throws Exception {
		// Defaults toBeNotified to true.
		Long stHistoryId = handleState(isFromAPI, resourceId, currentStateId, userId, changeStateForAssociatedResources, changeComment, true);
		return stHistoryId;
	}

	/**
	 * Moves a resource to currentStateId and returns the id of the state history row that is
	 * current afterwards. Depending on the target state, it may also deassign the resource, drop
	 * connected assets and software licenses, update costs and cascade to associated resources.
	 */
	public Long handleState(Boolean isFromAPI, Long resourceId, Long currentStateId, Long userId, boolean changeStateForAssociatedResources,String changeComment, Boolean toBeNotified) throws Exception
	{
		Long time = System.currentTimeMillis();
		Long stHistoryId = null;
		Boolean isOwnerEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(currentStateId);
		Long parentId = getParentResourceID(resourceId);
		Criteria criteria = new Criteria( Column.getColumn("ResourceStateHistory","RESOURCEID"), resourceId,0);
		// The open history row is the one whose ENDTIME is still null.
		criteria = criteria.and(new Criteria( Column.getColumn("ResourceStateHistory","ENDTIME"), null,0));
		DataObject resoStHistoryDO = DataAccessUtil.getInstance().get("ResourceStateHistory", criteria);
		Long inStoreStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
		CommonAssetUtil.getInstance().getAssetStateId("In Use");
		Long inRepairStateId = CommonAssetUtil.getInstance().getAssetStateId("In Repair");
		Long expiredStateId = CommonAssetUtil.getInstance().getAssetStateId("Expired");
		Long disposedStateId = CommonAssetUtil.getInstance().getAssetStateId("Disposed");
		boolean isITAsset = false;
		Criteria resCriteria = new Criteria(new Column("Resources","RESOURCEID"), resourceId, 0);
		DataObject resDO = DataAccessUtil.getInstance().get("Resources",resCriteria);
		if(resDO.containsTable("Resources")){
			Row resRow = resDO.getFirstRow("Resources");
			Long componentId = (Long) resRow.get("COMPONENTID");
			isITAsset = isITResource(componentId);
		}
		// API calls suppress notifications from deassignment.
		Boolean isNotify = !isFromAPI;

		List associatedResources = getAssociateAssets(resourceId);
		Long loanId = AssetLoanUtil.getInstance().getActiveLoanId(resourceId);
		if (resoStHistoryDO.containsTable("ResourceStateHistory")) {
			Row stHisRow = resoStHistoryDO.getFirstRow("ResourceStateHistory");
			stHistoryId=(Long)stHisRow.get("STATEHISTORYID");
			Long prevStateId = (Long) stHisRow.get("RESOURCESTATEID");

			// A UI call on a loaned resource hands the whole change to the loan return. The branch
			// below closes no history row, so the id of the still-open row is what gets returned.
			if( (!isFromAPI) && (loanId != null) ) {
				AssetLoanUtil.getInstance().returnLoanedAsset(resourceId, currentStateId, time, userId, changeComment);
			} else {
				// Moving into In Repair keeps the current owner, unless the In Repair state itself
				// maintains ownership or the resource is on loan. Every other target state
				// deassigns.
				if (!(currentStateId.equals(inRepairStateId)) || ((isOwnerEnabled || loanId!=null) && currentStateId.equals(inRepairStateId))) {
					deAssignResource(resourceId,time,isNotify,toBeNotified);
				}
				// Expired and Disposed resources lose their connected assets and, through the else
				// branch below, their software licenses.
				if (currentStateId.equals(expiredStateId) || currentStateId.equals(disposedStateId)) {
					removeConnectedAssets(resourceId);
				}
				if(!currentStateId.equals(expiredStateId) && !currentStateId.equals(disposedStateId)){
			    			// Bringing an IT asset back from Expired or Disposed counts against
			    			// the workstation license. The throw (code 18021) comes after
			    			// deassignment and connected-asset removal have already run.
			    			if (	((prevStateId.equals(expiredStateId)) || (prevStateId.equals(disposedStateId))) &&
			    					isITAsset	&& 
								    !(isLicenseCountAvailable()) 
								 ) {
						Long allowedWSCount = getWorkstationCount();
						ServiceDeskException sde = new ServiceDeskException("Your license type does not allow you to add or discover more than "+allowedWSCount+" Workstations.");
						sde.setErrorCode(18021);
						throw sde;
					}
				}
				else{
					handleDeallocateSWLicense(resourceId);
				}
				Boolean isOwnershipEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(prevStateId);
				// The parent's costs are recomputed when the previous state carried ownership, or
				// when the resource was in repair and has a parent.
				if(isOwnershipEnabled || ((prevStateId.equals(inRepairStateId)) && parentId != null) ) {
					AssetCostUtil.getInstance().updateAssetCosts(parentId,true);
				}
			}

			// When the state is unchanged, no history row is written. The deassignment,
			// connected-asset removal and cost updates above have already run by this point.
			if (prevStateId.equals(currentStateId)) {
				return stHistoryId;
			}
			
			// The old row is closed and the new row opened with the same timestamp, so consecutive
			// state intervals meet with no gap or overlap.
			if( (loanId == null) || (isFromAPI) ) {			
			stHisRow.set("ENDTIME", time);
			resoStHistoryDO.updateRow(stHisRow);
			ResourcesUtil.getInstance().update(resoStHistoryDO);

			Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"),resourceId, 0);
			DataObject newDO = DataAccessUtil.getInstance().get("Resources", c);
			Row resourceRow = newDO.getFirstRow("Resources");
			resourceRow.set("RESOURCESTATEID", currentStateId);
			newDO.updateRow(resourceRow);

			Row row = new Row("ResourceStateHistory");
			row.set("RESOURCEID", resourceId);
			row.set("RESOURCESTATEID", currentStateId);
			row.set("PREVRESOURCESTATEID",prevStateId);
			row.set("USERID", userId);
			row.set("STARTTIME", time);
			row.set("COMMENTS",changeComment);
			newDO.addRow(row);
			newDO = ResourcesUtil.getInstance().update(newDO);
			// The only ResourceStateHistory row in newDO is the one just added, so this reads back
			// its generated id.
			Row newRow = newDO.getFirstRow("ResourceStateHistory");
			stHistoryId = (Long) newRow.get("STATEHISTORYID");
		 	}

		} else {
			// With no open history row, the previous state is taken from Resources. No
			// PREVRESOURCESTATEID is recorded, since this is the first history entry.
			Criteria crit = new Criteria(Column.getColumn("Resources", "RESOURCEID"),resourceId, 0);
			DataObject resourceDO = DataAccessUtil.getInstance().get("Resources", crit);
			Long prevStateId = (Long) resourceDO.getFirstValue("Resources", "RESOURCESTATEID");
			if (!(currentStateId.equals(inRepairStateId)) || ((isOwnerEnabled || loanId!=null) && currentStateId.equals(inRepairStateId))) {
				deAssignResource(resourceId,time,isNotify,toBeNotified);
			}
			if (currentStateId.equals(expiredStateId) || currentStateId.equals(disposedStateId)) {
				removeConnectedAssets(resourceId);
			}
			if(!currentStateId.equals(expiredStateId) && !currentStateId.equals(disposedStateId)){
			    			if (	((prevStateId.equals(expiredStateId)) || (prevStateId.equals(disposedStateId))) &&
			    					isITAsset	&&
								    !(isLicenseCountAvailable())
								 ) {
						Long allowedWSCount = getWorkstationCount();
						ServiceDeskException sde = new ServiceDeskException("Your license type does not allow you to add or discover more than "+allowedWSCount+" Workstations.");
						sde.setErrorCode(18021);
						throw sde;
					}
			}
			else{
			    handleDeallocateSWLicense(resourceId);
			}
			Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0);
			DataObject newDO = DataAccessUtil.getInstance().get("Resources",c);
			Row resourceRow = newDO.getFirstRow("Resources");
			resourceRow.set("RESOURCESTATEID", currentStateId);
			newDO.updateRow(resourceRow);

			Row row = new Row("ResourceStateHistory");
			row.set("RESOURCEID", resourceId);
			row.set("RESOURCESTATEID", currentStateId);
			row.set("USERID", userId);
			row.set("STARTTIME", time);
			row.set("COMMENTS",changeComment);
			newDO.addRow(row);
			newDO = ResourcesUtil.getInstance().update(newDO);
			Row newRow = newDO.getFirstRow("ResourceStateHistory");
			stHistoryId = (Long) newRow.get("STATEHISTORYID");
		}
		// Associated assets and components are moved to In Store recursively, each cascading to
		// its own associations.
		if( changeStateForAssociatedResources ){
			for (int i = 0; i < associatedResources.size(); i++) {
				Long rId = (Long) associatedResources.get(i);
				handleState(rId,inStoreStateId, userId, true,changeComment);
			}
			// Uses the same deassign condition as above. In-use components attached to this
			// resource lose their user and department, but keep the association rows.
			if(!(currentStateId.equals(inRepairStateId)) || ((isOwnerEnabled || loanId!=null) && currentStateId.equals(inRepairStateId))) {			
				List associatedComp = getAssociateCompInUse(resourceId);
				UpdateQuery uquery = new UpdateQueryImpl("ResourceOwner");
				Criteria compCri = new Criteria(Column.getColumn("ResourceOwner","RESOURCEID"),associatedComp.toArray(), 8);
				uquery.setCriteria(compCri);
				uquery.setUpdateColumn("USERID", null);
				uquery.setUpdateColumn("DEPTID", null);
				ResourcesUtil.getInstance().update(uquery);
			}
		}
		// Only disposal removes network information. Expired keeps it.
		if(currentStateId.longValue() == disposedStateId.longValue()){
			removeNetworkInfo(resourceId);
		}
		return stHistoryId;
	}
	
	/**
	 * Returns ids of resources associated to resId whose resource type is Asset or Component. The
	 * list is empty when there are none.
	 */
	public List getAssociateAssets(Long resId) throws Exception {
		List associatedResources = new ArrayList();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
		
		String resourceId[] = {"RESOURCEID"};
		Join resJoin = new Join("ResourceAssociation","Resources", resourceId, resourceId, 1);
		sq.addJoin(resJoin);
		
		String compId[] = {"COMPONENTID"};
		Join compDefJoin = new Join("Resources","ComponentDefinition", compId, compId, 1);
		sq.addJoin(compDefJoin);
		
		String compTypeId[] = {"COMPONENTTYPEID"};
		Join compTypeJoin = new Join("ComponentDefinition","ComponentType", compTypeId, compTypeId, 1);
		sq.addJoin(compTypeJoin);

		String resTypeId[] = {"RESOURCETYPEID"};
		Join resTypeJoin = new Join("ComponentType","ResourceType", resTypeId, resTypeId, 1);
		sq.addJoin(resTypeJoin);	
		

		Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation","ASSTTORESOURCEID"), resId, 0);
		Criteria resourceTypeCriteria  = new Criteria(Column.getColumn("ResourceType","TYPE"), "Asset", 0);
		resourceTypeCriteria = resourceTypeCriteria.or(new Criteria(Column.getColumn("ResourceType","TYPE"), "Component", 0));
		criteria = criteria.and(resourceTypeCriteria);
		sq.setCriteria(criteria);
		
		sq.addSelectColumn(Column.getColumn("ResourceAssociation","*"));
		sq.addSelectColumn(Column.getColumn("Resources","*"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition","*"));
		sq.addSelectColumn(Column.getColumn("ComponentType","*"));
		sq.addSelectColumn(Column.getColumn("ResourceType","*"));
		
		DataObject  associatedAssetDO = DataAccessUtil.getInstance().get(sq);
		if(associatedAssetDO.containsTable("ResourceAssociation")){
			Iterator it = associatedAssetDO.getRows("ResourceAssociation");
			while (it.hasNext()) {
				Row resourceAssociationRow = (Row) it.next();
				Long rId = (Long) resourceAssociationRow.get("RESOURCEID");
				associatedResources.add(rId);
			}
		}
		return associatedResources;
	}

    /**
     * Like getAssociateAssets, but limited to components whose state description is "In Use".
     */
    private List getAssociateCompInUse(Long resId) throws Exception {
        List associatedComp = new ArrayList();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
		
        String resourceId[] = {"RESOURCEID"};
        Join resJoin = new Join("ResourceAssociation","Resources", resourceId, resourceId, 1);
        sq.addJoin(resJoin);
		
        String compId[] = {"COMPONENTID"};
        Join compDefJoin = new Join("Resources","ComponentDefinition", compId, compId, 1);
        sq.addJoin(compDefJoin);
		
        String compTypeId[] = {"COMPONENTTYPEID"};
        Join compTypeJoin = new Join("ComponentDefinition","ComponentType", compTypeId, compTypeId, 1);
        sq.addJoin(compTypeJoin);

        String resTypeId[] = {"RESOURCETYPEID"};
        Join resTypeJoin = new Join("ComponentType","ResourceType", resTypeId, resTypeId, 1);
        sq.addJoin(resTypeJoin);
        
        String resState[] = {"RESOURCESTATEID"};
        Join resStateJoin = new Join("Resources","ResourceState", resState,resState, 1);
        sq.addJoin(resStateJoin);
		

        Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation","ASSTTORESOURCEID"), resId, 0);
        criteria = criteria.and(Column.getColumn("ResourceType","TYPE"), "Component", 0);
        criteria = criteria.and(Column.getColumn("ResourceState","STATEDESC"), "In Use", 0);
        sq.setCriteria(criteria);
		
        sq.addSelectColumn(Column.getColumn("ResourceAssociation","*"));
        sq.addSelectColumn(Column.getColumn("Resources","*"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition","*"));
        sq.addSelectColumn(Column.getColumn("ComponentType","*"));
        sq.addSelectColumn(Column.getColumn("ResourceType","*"));
        sq.addSelectColumn(Column.getColumn("ResourceState","*"));
		
        DataObject  associatedAssetDO = DataAccessUtil.getInstance().get(sq);
        if(associatedAssetDO.containsTable("ResourceAssociation")){
            Iterator it = associatedAssetDO.getRows("ResourceAssociation");
            while (it.hasNext()) {
                Row resourceAssociationRow = (Row) it.next();
                Long rId = (Long) resourceAssociationRow.get("RESOURCEID");
                associatedComp.add(rId);
            }
        }
        return associatedComp;
    }



}
