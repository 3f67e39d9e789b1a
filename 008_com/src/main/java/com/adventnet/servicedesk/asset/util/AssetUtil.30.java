package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil  {
    private static Logger logger;

	/*
	 * Merges the data of two resources into one: the resource coming from a
	 * purchase order lot (or else the older one) is merged into the other and
	 * then removed, moving relationships, history and cost records across.
	 */
	public void reconcile(long rID1,long rID2,String assetType) throws Exception{

		Criteria c = null;		
		long parentID = 0;
		long childID = 0;	
		try
		{
			ResourcesUtil.getInstance().getUserTransaction().begin();

			DataObject dataObj = null;

			boolean isR1FromPO = false;
			boolean isR2FromPO = false;

			// Checks whether each resource comes from a purchase order lot.
			c = new Criteria(Column.getColumn("Resources","RESOURCEID"),new Long(rID1),0);

			// Purchase Order Lot
			Object obj =  DBUtilities.getInstance().getResultObject("Resources", c,"PURCHASELOTID");
			if(obj != null)
			{
				isR1FromPO = true;	
			}

			c = new Criteria(Column.getColumn("Resources","RESOURCEID"),new Long(rID2),0);

			// Purchase Order Lot
			obj =  DBUtilities.getInstance().getResultObject("Resources", c,"PURCHASELOTID");
			if(obj != null)
			{
				isR2FromPO = true;
			}

			// The resource from a purchase order lot always becomes the child, which is merged
			// into the other resource and then deleted. If both come from a lot, the merge is
			// refused with a message key. If neither does, the larger ID is kept: with rID1=105
			// and rID2=42, 105 is the parent and 42 the child.
			if(isR1FromPO && isR2FromPO)
				throw new Exception("ae.asset.reconcile.bothPOerror");

			else if(isR1FromPO && !isR2FromPO)
			{
				parentID = rID2;
				childID = rID1;
			}
			else if(!isR1FromPO && isR2FromPO)
			{
				parentID = rID1;
				childID = rID2;
			}
			else if(rID1 > rID2)
			{
				parentID = rID1;
				childID = rID2;
			}  
			else 
			{
				parentID = rID2;
				childID = rID1;
			}
			boolean changeResToPOResState=false;

			boolean isParentAssetAssociated = false;
			boolean isChildAssetAlsoAssociated = false;
			Long associatedAssetId = null;

			SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
			String[] resId = {"RESOURCEID"};
			Join resJoin = new Join("ResourceAssociation","Resources",resId,resId,1);
			sq.addJoin(resJoin);

			String[] compId = {"COMPONENTID"};
			Join comJoin = new Join("Resources","ComponentDefinition",compId,compId,1);
			sq.addJoin(comJoin);

			String[] compTypeId = {"COMPONENTTYPEID"};
			Join comTypeJoin = new Join("ComponentDefinition","ComponentType",compTypeId,compTypeId,1);
			sq.addJoin(comTypeJoin);

			String[] resTypeId = {"RESOURCETYPEID"};
			Join resTypeJoin = new Join("ComponentType","ResourceType",resTypeId,resTypeId,1);
			sq.addJoin(resTypeJoin);

			sq.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));

			// Checks whether the parent is attached to a resource of type Asset. This decides
			// whether owner and association rows are taken from the child in stage 2.
			c = new Criteria(Column.getColumn("ResourceAssociation","ASSTTORESOURCEID"),Long.valueOf(parentID),0);
			c = c.and(Column.getColumn("ResourceType","TYPE"),"Asset",0);
			sq.setCriteria(c);

			dataObj = DataAccessUtil.getInstance().get(sq);
			if(dataObj.containsTable("ResourceAssociation")) {
				isParentAssetAssociated = true;
			}
			DataObject poDataObj = this.getResourcesData(childID, assetType);
			DataObject assetDataObj = this.getResourcesData(parentID, assetType);
			String[] networkTableArray = {"NetworkInfo"};

			DataObject poNWDataObject = getHWInfo(networkTableArray, childID);
			DataObject assetNWDataObject = getHWInfo(networkTableArray, parentID);

			// Network info is merged in so it is filled and copied like the other tables.
			poDataObj.merge(poNWDataObject);
			assetDataObj.merge(assetNWDataObject);

			if(poDataObj.containsTable("ResourceAssociation")) {
				if(poDataObj.getFirstValue("ResourceAssociation", "RESOURCEID") != null) {
					// The asset the child was attached to is recorded so its costs can be
					// recalculated after commit.
					associatedAssetId = AssetUtil.getInstance().getParentResourceID(childID);
					isChildAssetAlsoAssociated = true;
				}
			}

			Long childCIID = (Long) DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), Long.valueOf(childID), 0), "CIID");
			Long parentCIID = (Long) DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), Long.valueOf(parentID), 0), "CIID");
			Long childCITypeID = (Long) DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), childCIID, 0), "CITYPEID");
			Long parentCITypeID = (Long) DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), parentCIID, 0), "CITYPEID");

			DataObject childDaob = CMDBUtil.getInstance().getCITypeAttrDOFromCache(childCITypeID);
			DataObject parentDaob = CMDBUtil.getInstance().getCITypeAttrDOFromCache(parentCITypeID);
			SelectQuery childSql = CMDBUtil.getInstance().getCIDetailsSelectQueryForDiscovery(childCIID, childDaob);
			SelectQuery parentSql = CMDBUtil.getInstance().getCIDetailsSelectQueryForDiscovery(parentCIID, parentDaob);
			String[] ciIdColumn = {"CIID"};
			Join instanceAttrJoin = new Join("CI", "InstanceAttributes", ciIdColumn, ciIdColumn, 1);
			// Only the child query joins InstanceAttributes. As a result, stage 2 copies those
			// rows over with the parent's CIID.
			childSql.addJoin(instanceAttrJoin);
			childSql.addSelectColumn(Column.getColumn("InstanceAttributes", "*"));
			childDaob = DataAccessUtil.getInstance().get(childSql);

			parentDaob = DataAccessUtil.getInstance().get(parentSql);
			logger.log(Level.INFO, "childDaob :" + childDaob);
			logger.log(Level.INFO, "parentDaob :" + parentDaob);
			poDataObj.merge(childDaob);
			assetDataObj.merge(parentDaob);
			List assetTableNames = assetDataObj.getTableNames();
			//stage 1: For tables in both Resources and AssetResource, current non-null values should not be overwritten
			for (Iterator assetTables = assetTableNames.iterator(); assetTables.hasNext();) {
				String tableName = (String) assetTables.next();
				// SoftwareInfo is never merged here. The child's ResourceOwner is ignored when the
				// parent already has an owner. Tables the child lacks have nothing to fill from.
				if ((tableName.equals("ResourceOwner") && assetDataObj.containsTable("ResourceOwner")) || tableName.equals("SoftwareInfo") || !poDataObj.containsTable(tableName)) {
					continue;
				}
				int assRowCount = assetDataObj.size(tableName);
				int poRowCount = poDataObj.size(tableName);
				// Rows are paired by iteration order, and only when both sides have the same row
				// count. A parent value that is null, "-" or "" takes the child's value if that
				// one is not empty in the same sense. For example, parent "-" with child "X"
				// becomes "X", while a parent "A" is kept.
				if (assRowCount == poRowCount) {
					Iterator assRows = assetDataObj.getRows(tableName), poRows = poDataObj.getRows(tableName);
					while (assRows.hasNext()) {
						Row assRow = (Row) assRows.next();
						Row poRow = (Row) poRows.next();
						List cols = assRow.getColumns();
						for (int k = 0; k < cols.size(); k++) {
							String colName = (String) cols.get(k);
							Object assValue = assRow.getOriginalValue(colName);
							Object poValue = poRow.getOriginalValue(colName);
							if (((assValue == null || "-".equals(assValue) || "".equals(assValue)) && (poValue != null && !"-".equals(poValue) && !"".equals(poValue)))) {
								assRow.set(colName, poValue);
								assetDataObj.updateRow(assRow);
							}
						}
					}
				}
			}
			//stage 2: For the tables in poDataObj but not the assetDataObj, retain the non-null values; and also we need to create the new rows.
			Iterator poTables = poDataObj.getTableNames().iterator();
			List attachmentIds = new ArrayList();
			List childCITables=childDaob.getTableNames();
			List parentCITables=parentDaob.getTableNames();
			while (poTables.hasNext()) {
				String tableName = (String) poTables.next();
				// AssetRI is never carried over. Owner and association rows are dropped when both
				// resources are associated to an asset. CI attribute tables that only the child's
				// CI type has are dropped, but InstanceAttributes is kept.
				if (tableName.equals("AssetRI") || (isParentAssetAssociated && isChildAssetAlsoAssociated && (tableName.equals("ResourceOwner") || tableName.equals("ResourceAssociation"))) || (childCITables.contains(tableName) && !parentCITables.contains(tableName) && !"InstanceAttributes".equalsIgnoreCase(tableName))) {
					continue;
				}
				if (tableName.equals("ResourceAttachment")) {
					Iterator attachmentRowsInPO = poDataObj.getRows(tableName);
					while (attachmentRowsInPO.hasNext()) {
						Row attachmentRow = (Row) attachmentRowsInPO.next();
						Long attachmentId = (Long) attachmentRow.get("ATTACHMENTID");
						// Attachment rows are re-pointed to the parent. Their IDs are kept so the
						// child's originals can be deleted before the update.
						attachmentRow.set("RESOURCEID", new Long(parentID));
						assetDataObj.addRow(attachmentRow);
						attachmentIds.add(attachmentId);
					}
					
				}else if(tableName.equals("StaticGroup")){
					if(poDataObj.containsTable("StaticGroup")){
						Iterator it = poDataObj.getRows("StaticGroup");
						while(it.hasNext()){
							Row poRow = (Row)it.next();
							Row assetStRow = new Row("StaticGroup");
							assetStRow.set("GROUPID",poRow.get("GROUPID"));
							assetStRow.set("RESOURCEID",new Long(parentID));
							// A group is added only if the parent is not already in it. This
							// avoids a duplicate membership row.
							if(assetDataObj.findRow(assetStRow)==null){
								assetDataObj.addRow(assetStRow);
							}
						}
						
					}
				}else if (tableName.equals("ResourceCost")) {	
					Iterator costRowsInPO = poDataObj.getRows(tableName);
					while (costRowsInPO.hasNext()) {						
						Row costRow = (Row) costRowsInPO.next();		
						Long childCostFactorID = (Long)costRow.get("RESOURCECOSTFACTORID");
						String childCostFactor = CommonAssetUtil.getInstance().getCostFactor(childCostFactorID);
						
							// Non-purchase costs are always copied to the parent. A child purchase
							// cost is copied only if the parent has no cost rows at all. It is
							// also copied if the parent's first cost row is a purchase cost with a
							// null or zero amount. Only that first row is checked.
							if(!"Purchase Cost".equals(childCostFactor)){
								Row resourceCostRow = new Row("ResourceCost");
								resourceCostRow.set("RESOURCEID",new Long(parentID));
								resourceCostRow.set("RESOURCECOSTFACTORID",costRow.get("RESOURCECOSTFACTORID"));
								resourceCostRow.set("COST",costRow.get("COST"));
								resourceCostRow.set("DATE",costRow.get("DATE"));
								resourceCostRow.set("DESCRIPTION",costRow.get("DESCRIPTION"));
								assetDataObj.addRow(resourceCostRow);
							}else{
								if(assetDataObj.containsTable("ResourceCost")){
									Row assetCostRow = assetDataObj.getFirstRow("ResourceCost");
									Long parentCostFactorID = (Long)assetCostRow.get("RESOURCECOSTFACTORID");
									Double purchaseCost = (Double)assetCostRow.get("COST");
									String parentCostFactor = CommonAssetUtil.getInstance().getCostFactor(parentCostFactorID);
		        					if("Purchase Cost".equals(parentCostFactor) && (purchaseCost==null || purchaseCost.doubleValue() == 0)){
		        						Row resourceCostRow = new Row("ResourceCost");
										resourceCostRow.set("RESOURCEID",new Long(parentID));
										resourceCostRow.set("RESOURCECOSTFACTORID",costRow.get("RESOURCECOSTFACTORID"));
										resourceCostRow.set("COST",costRow.get("COST"));
										resourceCostRow.set("DATE",costRow.get("DATE"));
										resourceCostRow.set("DESCRIPTION",costRow.get("DESCRIPTION"));
										assetDataObj.addRow(resourceCostRow);          							
		        					}
								}else{
									Row resourceCostRow = new Row("ResourceCost");
									resourceCostRow.set("RESOURCEID",new Long(parentID));
									resourceCostRow.set("RESOURCECOSTFACTORID",costRow.get("RESOURCECOSTFACTORID"));
									resourceCostRow.set("COST",costRow.get("COST"));
									resourceCostRow.set("DATE",costRow.get("DATE"));
									resourceCostRow.set("DESCRIPTION",costRow.get("DESCRIPTION"));
									assetDataObj.addRow(resourceCostRow);           							
								}           						
							}	   					
	   		        }                		
				} else {
					if (!assetTableNames.contains(tableName)) {
						Long ownerCI = null;
						Iterator poRows = poDataObj.getRows(tableName);
						while (poRows.hasNext()) {
							Row poRow = (Row) poRows.next();
							List primaryKeys = poRow.getPKColumns();
							Row newRow = new Row(tableName);
							// ResourceAssociation and ResourceOwner rows are copied only when the
							// parent has no owner. Rows of other tables the parent lacks are
							// always copied.
							if (!(tableName.equals("ResourceAssociation") || tableName.equals("ResourceOwner")) || !assetDataObj.containsTable("ResourceOwner")) {
								// Taking the child's owner also makes the parent take the child's
								// state (see below). The owner's CI comes from the user if one is
								// set, otherwise from the department, otherwise from the resource
								// the child is associated to.
								if (tableName.equals("ResourceOwner")) {
									changeResToPOResState = true;
									if (poRow.get("USERID") != null) {
										ownerCI = CMDBUtil.getInstance().getCIIDForUser((Long) poRow.get("USERID"));
									} else if (poRow.get("DEPTID") != null) {
										ownerCI = (Long) DBUtilities.getInstance().getResultObject("PortalDepartments", new Criteria(Column.getColumn("PortalDepartments", "DEPTID"), poRow.get("DEPTID"), 0), "CIID");
									} else {
										Row resourceAssociation = poDataObj.getFirstRow("ResourceAssociation");
										ownerCI = (Long) DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceAssociation.get("ASSTTORESOURCEID"), 0), "CIID");
									}
								}
								List cols = poRow.getColumns();
								for (int k = 0; k < cols.size(); k++) {
									String colName = (String) cols.get(k);
									// Primary key columns are left out so the new row gets its own
									// key. RESOURCEID and WORKSTATIONID are the exception: they
									// are kept but re-pointed to the parent.
									if (!primaryKeys.contains(colName) || colName.equals("RESOURCEID") || colName.equals("WORKSTATIONID")) {
										// The owner link is rebuilt as a pair of relationships,
										// "Uses" and "Used by", between the parent CI and the
										// owner's CI. A hierarchy row ties the pair together. The
										// copied row refers to the "Uses" relationship.
										if ("CIRELATIONSHIPID".equals(colName)) {
											Row rela1 = new Row("CIRelationships");
											rela1.set("CIID", parentCIID);
											rela1.set("CIID2", ownerCI);
											rela1.set("RELATIONSHIPTYPEID", CMDBUtil.getInstance().getInternalRelTypeId("Uses"));
											assetDataObj.addRow(rela1);
											Row rela2 = new Row("CIRelationships");
											rela2.set("CIID", ownerCI);
											rela2.set("CIID2", parentCIID);
											rela2.set("RELATIONSHIPTYPEID", CMDBUtil.getInstance().getInternalRelTypeId("Used by"));
											assetDataObj.addRow(rela2);
											Row relaHierarchy = new Row("CIRelationshipsHierarchy");
											relaHierarchy.set("CIRELATIONSHIPID", rela1.get("CIRELATIONSHIPID"));
											relaHierarchy.set("CIRELATIONSHIPID2", rela2.get("CIRELATIONSHIPID"));
											assetDataObj.addRow(relaHierarchy);
											newRow.set("CIRELATIONSHIPID", rela1.get("CIRELATIONSHIPID"));
										} else if (!(colName.equals("RESOURCEID") || colName.equals("WORKSTATIONID"))) {
											if (colName.equals("CIID") && tableName.equals("InstanceAttributes")) {
												newRow.set(colName, parentCIID);
											} else {
												Object poObjValue = poRow.get(colName);
												if (poObjValue != null) {
													newRow.set(colName, poRow.get(colName));
												}
											}
										} else {
											newRow.set(colName, new Long(parentID));
										}
									}
								}
								assetDataObj.addRow(newRow);
							}
						}
					}
					if(tableName.equals("StaticGroup")){
						Row stgrpRow = assetDataObj.getFirstRow("StaticGroup");
						stgrpRow.set("GROUPID",poDataObj.getFirstValue("StaticGroup", "GROUPID"));
						assetDataObj.updateRow(stgrpRow);
					}
				}
			}
			// The parent takes the child's resource state, and its association is pointed at the
			// owner now held in assetDataObj.
			if (changeResToPOResState) {
				Row resStateRow = (Row) assetDataObj.getFirstRow("Resources");
				resStateRow.set("RESOURCESTATEID", poDataObj.getFirstValue("Resources", "RESOURCESTATEID"));
				assetDataObj.updateRow(resStateRow);
				if (assetDataObj.containsTable("ResourceAssociation")) {
					Row resourceAssociation = (Row) assetDataObj.getFirstRow("ResourceAssociation");
					resourceAssociation.set("RESOURCEOWNERID", assetDataObj.getFirstValue("ResourceOwner", "RESOURCEOWNERID"));
					assetDataObj.updateRow(resourceAssociation);
				}
			}

			// Depreciation
			DataObject depDOForParentId = new DepreciationUtil().getResourceDepreciationInfo(parentID);
			assetDataObj.merge(depDOForParentId);
			
			DataObject depDOForChildId = new DepreciationUtil().getResourceDepreciationInfo(childID);
			poDataObj.merge(depDOForChildId);
			
			Boolean isDepreciationConfiguredForParent = (Boolean)assetDataObj.getFirstValue("Resources", "ISDEPRECIATIONCONFIGURED");
			Boolean isDepreciationConfiguredForChild = (Boolean)poDataObj.getFirstValue("Resources", "ISDEPRECIATIONCONFIGURED");
			
			// Depreciation moves only when the child has it and the parent does not. The child's
			// depreciation link is copied if present. Otherwise the parent is only flagged as
			// configured when both share the same component.
			if(!isDepreciationConfiguredForParent && isDepreciationConfiguredForChild){
				if(poDataObj.containsTable("ResourceDepreciation")){
					Row resDep = new Row("ResourceDepreciation");
					resDep.set("RESOURCEID",Long.valueOf(parentID));
					resDep.set("DEPRECIATIONID", poDataObj.getFirstValue("ResourceDepreciation", "DEPRECIATIONID"));
					assetDataObj.addRow(resDep);
				}else{	
					Long childCompId = (Long)poDataObj.getFirstValue("Resources", "COMPONENTID");
					Long parentCompId = (Long)assetDataObj.getFirstValue("Resources", "COMPONENTID");
					if(parentCompId.equals(childCompId)){
						Row resConfDep = assetDataObj.getFirstRow("Resources");
						resConfDep.set("ISDEPRECIATIONCONFIGURED", true);
						assetDataObj.updateRow(resConfDep);
					}					
				}				
			}

			//Deleting the child's rows of these tables in the same transaction, before the update
			String[] deleteBeforeUpdate = {"LastAuditInfo"};
			int delId = 0;
			int delTableSize = deleteBeforeUpdate.length;

			for(delId=0; delId<delTableSize; delId++)
			{
				Criteria delCri = new Criteria(new Column(deleteBeforeUpdate[delId],"WORKSTATIONID"),Long.valueOf(childID),0);
				ResourcesUtil.getInstance().delete(delCri);
			}
			
			if(attachmentIds.size()>0){
				Criteria attachmentDelCri = new Criteria(new Column("ResourceAttachment", "ATTACHMENTID"),attachmentIds.toArray(),8);
				DeleteUtil.executeDelete("ResourceAttachment",attachmentDelCri);
			}

			// Only one VMHosts row is taken, and only when the parent has none.
			if(!assetDataObj.containsTable("VMHosts") && poDataObj.containsTable("VMHosts")) {
				Row vmHostsRow = poDataObj.getRow("VMHosts");
				assetDataObj.addRow(vmHostsRow);
			}
			
			if(!assetDataObj.containsTable("VMInfo") && poDataObj.containsTable("VMInfo")) {
				Iterator<Row> vmRows = poDataObj.getRows("VMInfo");
				while (vmRows.hasNext()) {
					assetDataObj.addRow(vmRows.next());
				}
			}
			// The parent must be saved before its history is rebuilt and before the child
			// workstation is deleted below.
			ResourcesUtil.getInstance().update(assetDataObj);
			String[] history_tables = new String[] { "ResourceStateHistory", "ResourceOwnerHistory", "ResourceAssociationHistory" };
			DataObject poHistDataObj = this.getResourceOwnerHistory(childID);
			DataObject assetHistDataObj = this.getResourceOwnerHistory(parentID);
			
			// When the state came from the child, the parent's open state history row is closed
			// now. Only the first open row is closed. This keeps the copied child history from
			// leaving two open entries.
			if (changeResToPOResState) {
				Criteria stateHistoryCR = new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"),null, 0);
				Iterator poRows = assetHistDataObj.getRows("ResourceStateHistory",stateHistoryCR);
				
				if(poRows.hasNext()){
					Row assetRow = (Row)poRows.next();		
					assetRow.set("ENDTIME",Long.valueOf(System.currentTimeMillis()));
					assetHistDataObj.updateRow(assetRow);
				}
							
			}
			for (int k = 0; k < history_tables.length; k++) {
				String tableName = history_tables[k];
				if (!assetTableNames.contains(tableName) && poHistDataObj.containsTable(tableName)) {
					Iterator poRows = poHistDataObj.getRows(tableName);
					if (tableName.equals("ResourceStateHistory")) {
						if (!changeResToPOResState) {
							Criteria stateHistoryCR = new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"),null, 1);
							poRows = poHistDataObj.getRows(tableName,stateHistoryCR);
						}
						while (poRows.hasNext()) {
							Row poRow = (Row) poRows.next();
							Row stateRow = new Row("ResourceStateHistory");
							// The old ID is used to find the child's owner history for this state.
							// Those rows are then attached to the newly added state row.
							Long oldStateHistID = (Long) poRow.get("STATEHISTORYID");
							stateRow.set("RESOURCEID", new Long(parentID));
							stateRow.set("RESOURCESTATEID", poRow.get("RESOURCESTATEID"));
							stateRow.set("PREVRESOURCESTATEID", poRow.get("PREVRESOURCESTATEID"));
							stateRow.set("STARTTIME", poRow.get("STARTTIME"));
							stateRow.set("ENDTIME", poRow.get("ENDTIME"));
							stateRow.set("USERID", poRow.get("USERID"));
							assetHistDataObj.addRow(stateRow);
							Criteria crit = new Criteria(Column.getColumn("ResourceOwnerHistory", "STATEHISTORYID"),oldStateHistID, 0);
							Iterator ownerHistRows = poHistDataObj.getRows("ResourceOwnerHistory", crit);
							while (ownerHistRows.hasNext()) {
								Row ownHistRow = (Row) ownerHistRows.next();
								Row nRow = new Row("ResourceOwnerHistory");
								nRow.set("RESOURCEID", new Long(parentID));
								nRow.set("STATEHISTORYID", stateRow.get("STATEHISTORYID"));
								nRow.set("STARTTIME", ownHistRow.get("STARTTIME"));
								nRow.set("ENDTIME", ownHistRow.get("ENDTIME"));
								nRow.set("TASKUSERID", ownHistRow.get("TASKUSERID"));
								nRow.set("ISLEASED", ownHistRow.get("ISLEASED"));
								nRow.set("USERID", ownHistRow.get("USERID"));
								nRow.set("DEPTID", ownHistRow.get("DEPTID"));
								assetHistDataObj.addRow(nRow);
							}
						}
					}
				}
			}
			ResourcesUtil.getInstance().update(assetHistDataObj);
			CMDBUtil.getInstance().changeCIHisInfoToAnotherCI(parentCIID, childCIID);
			String[] workstationList = {childCIID+""};
			// Problem and other SDP tables are updated only outside the asset-only build.
			if(!ServiceDeskUtil.getInstance().isAssetBuild()){
				updateProblemTableOnReconcile(new Long(parentID),new Long(childID));
				updateSDPTablesOnReconcile(parentCIID, childCIID);
			}
			// The child is deleted only after its history, CI history and references have been
			// moved to the parent.
			deleteWorkstation(workstationList);
			updateCIRelationships(parentCIID, childCIID, childCITypeID, parentCITypeID);
			// Depreciation is recalculated inside the transaction, after the parent's depreciation
			// rows are saved.
			if(isDepreciationConfiguredForChild) {
				new DepreciationUtil().depreciationCalculation(Long.valueOf(parentID));
			}
			ResourcesUtil.getInstance().getUserTransaction().commit();

			// These steps run after commit, so they are not part of the rolled-back work.
			this.removeEntryFromPOConflictWS(rID1, rID2);
			if(associatedAssetId != null) {
				AssetCostUtil.getInstance().updateAssetCosts(associatedAssetId, true);
			}
			AssetCostUtil.getInstance().updateAssetCosts(parentID, true);
		}
		catch(Exception e)
		{
			// Any failure before commit undoes all the merge steps, and the exception is rethrown
			// to the caller.
			rollback();
			e.printStackTrace();
			throw e;
		}

	}
}
