package com.adventnet.servicedesk.software.util;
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
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Merges a duplicate software (the child) into another (the parent): references move to the
 * parent, installations are merged, and the child is deleted.
 */
public class SoftwareUtil extends Repository
{
	private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());
	
	/**
	 * Returns true on success and throws with a localized message when the merge is refused. If
	 * either id is null, nothing happens and true is still returned.
	 */
	public boolean softwaresReconcile(Long parentSwId,Long childSwId) throws Exception
	{
		Row parentSwListRow;
		Row childSwListRow;
		DataObject upDownDo;
		CalculateCompliance cc;
		Long managedTypeId;
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		if(parentSwId!=null && childSwId!=null){

			// All pre-checks below run before the transaction starts, so a refused merge writes
			// nothing.
			DataObject swDo= getSoftwareDetails(new Long[] {parentSwId,childSwId});

			parentSwListRow = swDo.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"),parentSwId,0));
			childSwListRow = swDo.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"),childSwId,0));

			// Both softwares must have the same manufacturer.
			if(!(parentSwListRow.get("SWMANUFACTURERID").equals(childSwListRow.get("SWMANUFACTURERID"))))
			{
				throw new Exception(bnd.getString("sdp.software.reconcile.manufacturernotsame.error.message"));
			}
			// Rejected if the fetched details of either software contain any SuiteScanRule row.
			if(swDo.containsTable("SuiteScanRule")){
				throw new Exception(bnd.getString("sdp.software.reconcile.suitenonsuite.error.message"));
			}

			// An upgrade or downgrade link between parent and child, in either direction, blocks
			// the merge.
			upDownDo = getUpgradedToFromSoftwares(parentSwId);
			Criteria upDoCri = new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDFROM"),childSwId,0);
			upDoCri = upDoCri.or(new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDTO"),childSwId,0));
			Iterator it = upDownDo.getRows("UpgradeLicenses", upDoCri);
			if(it.hasNext())
			{
				throw new Exception(bnd.getString("sdp.software.reconcile.upgradedlicencesfound.error.message"));
			}

			upDownDo = getDowngradedToFromSoftwares(parentSwId);
			Criteria downDoCri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"),childSwId,0);
			downDoCri = downDoCri.or(new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"),childSwId,0));
			it = upDownDo.getRows("DowngradeLicenses", downDoCri);
			if(it.hasNext())
			{
				throw new Exception(bnd.getString("sdp.software.reconcile.downgradedlicencesfound.error.message"));
			}

			// Every write from here to commit is in one user transaction; any failure rolls it
			// back and is rethrown to the caller.
			try{
				ResourcesUtil.getInstance().getUserTransaction().begin();

				String parentSwName = CommonAssetUtil.getInstance().getSoftwareName(parentSwId);
				String childSwName = CommonAssetUtil.getInstance().getSoftwareName(childSwId);
				logger.log(Level.INFO, "Software Reconcile : Parent Software : "+ parentSwName +" , Child Software : "+childSwName);
				logger.log(Level.INFO, "Child Software DO which will be modified/deleted "+"\n"+getSoftwareCompleteDo(childSwId));

				managedTypeId = new SoftwareRepository().getSoftwareTypeId("Managed");

				// Product component, CAL and upgrade/downgrade references are carried over only
				// from a Managed child. The parent is made Managed first so that it can own them.
				if(childSwListRow.getLong("SOFTWARETYPEID").equals(managedTypeId)){

					if(!(parentSwListRow.getLong("SOFTWARETYPEID").equals(managedTypeId))){
						updateSoftwareTypetoManaged(parentSwId);
						logger.log(Level.INFO, "Software Reconcile :"+ parentSwName + "is changed to Managed type");
					}
					// May throw when both products appear in one purchase request or purchase
					// order; the transaction is then rolled back.
					updateComponentDefinitionSoftware(parentSwId,childSwId);
					updateSoftwareId(parentSwId,childSwId,"CALUsageInfo","SOFTWAREID");
					updateSoftwareId(parentSwId,childSwId,"CALUsageInfo","CLIENTSOFTWAREID");
					updateSoftwareId(parentSwId,childSwId,"UpgradeLicenses","UPGRADEDFROM");
					updateSoftwareId(parentSwId,childSwId,"UpgradeLicenses","UPGRADEDTO");
					updateSoftwareId(parentSwId,childSwId,"DowngradeLicenses","DOWNGRADEDFROM");
					updateSoftwareId(parentSwId,childSwId,"DowngradeLicenses","DOWNGRADEDTO");
				}

				// Throws when parent and child belong to different suites.
				updateSuiteInstallation(parentSwId,childSwId);
				updateSoftwareAttachments(parentSwId,childSwId);
				updateSoftwareId(parentSwId,childSwId,"SoftwareAttachment","SOFTWAREID");
				updateSoftwareId(parentSwId,childSwId,"HotFixSoftwareInfo","SOFTWAREID","HOTFIXID");

				updateSoftwareId(parentSwId,childSwId, "AgreementProducts","SOFTWAREID");	

				updateSoftwareId(parentSwId,childSwId, "SwAuditHistory","SOFTWAREID");
				updateSoftwareId(parentSwId,childSwId, "SWMeter", "SOFTWAREID");
				updateSoftwareId(parentSwId,childSwId, "SWMeterHistory", "SOFTWAREID");

				// Existing aliases that point at the child are repointed to the parent before the
				// child's own name is added as an alias below.
				updateSoftwareId(parentSwId,childSwId, "ReconciledSW","SOFTWAREID");
				if(!ServiceDeskUtil.getInstance().isAssetBuild()){
					// Skipped in the asset build.
					updateSoftwareId(parentSwId,childSwId,"Question_Software_Options","SOFTWAREID","QUESTIONID");
				}



				// Installations must be merged while the child still exists, before it is deleted
				// below.
				updateSoftwareInfo(parentSwId, childSwId);
				// Records the child's name as an alias of the parent, unless an alias for that
				// name already exists.
				if(getReconciledSwId(CommonAssetUtil.getInstance().getSoftwareName(childSwId)) ==null)
				{
					Row reconciledSWRow = new Row("ReconciledSW");
					reconciledSWRow.set("SOFTWARENAME",CommonAssetUtil.getInstance().getSoftwareName(childSwId));
					reconciledSWRow.set("SOFTWAREID", parentSwId);
					reconciledSWRow.set("HELPDESKID", parentSwListRow.getLong("HELPDESKID"));

					DataObject dObject1 = ResourcesUtil.getInstance().constructDataObject();
					dObject1.addRow(reconciledSWRow);
					ResourcesUtil.getInstance().add(dObject1);
				}

				ArrayList swIds=new ArrayList(1);
				swIds.add(childSwId);
				deleteSoftwares(swIds);

				// Compliance is recalculated for the parent only, after the child is gone.
				cc = new CalculateCompliance();
				cc.calculate(new Long[]{parentSwId});

				ResourcesUtil.getInstance().getUserTransaction().commit();
			}
			catch(Exception e)
			{
				AssetUtil.rollback();
				e.printStackTrace();
				throw e;
			}
		}

		return true;
	}

	/**
	 * For each installation of the child, if the parent is not installed on that workstation, the
	 * row is moved to the parent. Otherwise the parent's row takes the child's license and CI only
	 * where it has none, and the child's row is not changed here.
	 */
	private void updateSoftwareInfo(Long parentSwId, Long childSwId) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
		Join swInfoJoin = new Join("SoftwareList","SoftwareInfo",new String[]{"SOFTWAREID"},new String[]{"SOFTWAREID"},1);
		sql.addJoin(swInfoJoin);
		Join resJoin = new Join("SoftwareInfo","Resources",new String[]{"WORKSTATIONID"},new String[]{"RESOURCEID"},1);
		sql.addJoin(resJoin);
		Join ciJoin = new Join("SoftwareInfo","CI",new String[]{"CIID"},new String[]{"CIID"},1);
		sql.addJoin(ciJoin);
		sql.addSelectColumn(Column.getColumn("SoftwareList", "*"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
		sql.addSelectColumn(Column.getColumn("Resources", "*"));
		sql.addSelectColumn(Column.getColumn("CI", "*"));
		// Fetches the rows of both ids in one query.
		Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), new Long[] {
				parentSwId, childSwId }, 8);
		sql.setCriteria(criteria);
		DataObject swDetails = DataAccessUtil.getInstance().get(sql);

		Row parentSwListRow = swDetails.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"),parentSwId,0));
		String parentSwName = (String)parentSwListRow.get("SOFTWARENAME");
		DataObject parentSwInfoRows = swDetails.getDataObject("SoftwareInfo", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), parentSwId, 0));		
		
		Iterator childSwInfoIt = swDetails.getRows("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), childSwId, 0));
		while(childSwInfoIt.hasNext()){
			Row childSwInfo = (Row) childSwInfoIt.next();
			Long childSwInfoWorkstationId = (Long) childSwInfo.get("WORKSTATIONID");
			Long childCiId = (Long) childSwInfo.get("CIID");
			Row childResRow = swDetails.getRow("Resources", childSwInfo);
			Row childCiRow = swDetails.getRow("CI", childSwInfo);
			Boolean isCiChanged = false;
			if(!isAlreadyInstalled(childSwInfoWorkstationId,parentSwId)){
				childSwInfo.set("SOFTWAREID", parentSwId);
				swDetails.updateRow(childSwInfo);
				isCiChanged = true;
			} else {
				Row parentSwInfoRow = parentSwInfoRows.getRow("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), childSwInfoWorkstationId, 0));
				if(parentSwInfoRow.get("LICENSEID") == null && childSwInfo.get("LICENSEID") != null){
					parentSwInfoRow.set("LICENSEID", (Long)childSwInfo.get("LICENSEID"));
				}
				if(parentSwInfoRow.get("CIID") == null && childCiId != null){
					parentSwInfoRow.set("CIID", childCiId);
					isCiChanged = true;
				}
				swDetails.updateRow(parentSwInfoRow);
			}
			// A CI that moved or was attached is renamed to "parent name (workstation name)". For
			// example, "Office" on "PC-01" becomes "Office (PC-01)".
			if(childCiId != null && isCiChanged){
				String wsName = (String)childResRow.get("RESOURCENAME");
				childCiRow.set("CINAME", parentSwName + " (" + wsName + ")");
				swDetails.updateRow(childCiRow);
			}
			// The whole data object is written once per child installation.
			DataAccessUtil.getInstance().update(swDetails);
		}
	}

	public DataObject getUpgradedToFromSoftwares(Long softwareId) throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
		Criteria cri = new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDFROM"),softwareId,0);
		cri = cri.or(new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDTO"),softwareId,0));
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("UpgradeLicenses", "*"));
		return DataAccessUtil.getInstance().get(sql);
	}

	public DataObject getDowngradedToFromSoftwares(Long softwareId) throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"),softwareId,0);
		cri = cri.or(new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"),softwareId,0));
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "*"));
		return DataAccessUtil.getInstance().get(sql);
	}


	/**
	 * If both softwares have product components, the child component's references move to the
	 * parent component. If only the child has one, that component is renamed after the parent
	 * software and linked to it. If the child has none, nothing changes.
	 */
	private void updateComponentDefinitionSoftware(Long parentSwId, Long childSwId) throws Exception {

		SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
		query.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));

		Criteria swidsCriteria = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), new Long[] { parentSwId,childSwId }, 8);
		query.setCriteria(swidsCriteria);

		DataObject swDetails = DataAccessUtil.getInstance().get(query);

		Row parentSwRow = swDetails.getRow("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), parentSwId, 0));
		Row childSwRow = swDetails.getRow("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), childSwId, 0));

		if(parentSwRow != null && childSwRow != null) {
			Long childComponentId =childSwRow.getLong("COMPONENTID");
			Long parentComponentId =parentSwRow.getLong("COMPONENTID");

			String parentComponentName = AssetUtil.getInstance().getComponentName(parentComponentId);
			String childComponentName = AssetUtil.getInstance().getComponentName(childComponentId);

			if(isBothProductUnderSamePoOrPr(parentComponentId,childComponentId,"PRRequestedItems","COMPONENTID","REQUESTID") || isBothProductUnderSamePoOrPr(parentComponentId, childComponentId, "PurchaseOrderItem", "COMPONENTID", "PURCHASEORDERID")) {
				throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.software.reconcile.products.error.message"));
			}else {
				// Names are rewritten before ids are repointed because both steps select rows by
				// the child component id. After the id update, no rows would match.
				updateResourceName(childComponentId, childComponentName, parentComponentName);
				updateSoftwareId(parentComponentId, childComponentId, "Resources", "COMPONENTID");
				updateComponentName(parentComponentName,childComponentId,"PRRequestedItems","COMPONENTID","ITEMNAME");
				updateSoftwareId(parentComponentId, childComponentId, "PRRequestedItems", "COMPONENTID");
				updateComponentName(parentComponentName,childComponentId,"PurchaseOrderItem","COMPONENTID","ITEMNAME");
				updateSoftwareId(parentComponentId, childComponentId, "PurchaseOrderItem", "COMPONENTID");
			}
		} else if(parentSwRow == null && childSwRow != null){
			Long childComponentId =childSwRow.getLong("COMPONENTID");
			String childComponentName = AssetUtil.getInstance().getComponentName(childComponentId);
			// Returns the name actually applied, which may carry a numeric suffix.
			String parentComponentName =updateComponentName(parentSwId, childComponentId);
			updateResourceName(childComponentId,childComponentName,parentComponentName);
			updateComponentName(parentComponentName,childComponentId,"PRRequestedItems","COMPONENTID","ITEMNAME");
			updateComponentName(parentComponentName,childComponentId,"PurchaseOrderItem","COMPONENTID","ITEMNAME");
			childSwRow.set("SOFTWAREID", parentSwId);
			swDetails.updateRow(childSwRow);
		}

		ResourcesUtil.getInstance().update(swDetails);
	}

	/**
	 * Renames resources whose name starts with the child component name followed by " - ", "
	 * (upgrade) - " or " (downgrade) - ". For example, "Office - 12" becomes "Suite - 12" when the
	 * parent is "Suite". String.replace changes every occurrence of that text, not only the
	 * leading one.
	 */
	private void updateResourceName(Long componentID, String childComponentName, String parentComponentName) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		query.addSelectColumn(Column.getColumn("Resources", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Resources", "COMPONENTID"), componentID, 0));
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		if(dObj.containsTable("Resources")) {
			Iterator it = dObj.getRows("Resources");
			while(it.hasNext()){
				Row row = (Row) it.next();
				String resourceName = row.getString("RESOURCENAME");
				if(resourceName.startsWith(childComponentName +" - ")){
					resourceName = resourceName.replace(childComponentName +" - ",parentComponentName+" - ");
					row.set("RESOURCENAME", resourceName);
					dObj.updateRow(row);
				}
				else if(resourceName.startsWith(childComponentName+" (upgrade) - ")){
					resourceName = resourceName.replace(childComponentName+" (upgrade) - ",parentComponentName+" (upgrade) - ");
					row.set("RESOURCENAME", resourceName);
					dObj.updateRow(row);
				}
				else if(resourceName.startsWith(childComponentName+" (downgrade) - ")){
					resourceName = resourceName.replace(childComponentName+" (downgrade) - ",parentComponentName+" (downgrade) - ");
					row.set("RESOURCENAME", resourceName);
					dObj.updateRow(row);
				}
			}
			ResourcesUtil.getInstance().update(dObj);
		}
	}

	/**
	 * Renames a component after the parent software. If "Office" and "Office-1" are taken, the
	 * result is "Office-2".
	 */
	private String updateComponentName(Long parentSwId,Long componentId) throws Exception {
		String componentName = CommonAssetUtil.getInstance().getSoftwareName(parentSwId);
		int i=1;
		// If the name is taken, append the first free numeric suffix
		if(CommonAssetUtil.getInstance().getComponentID(componentName) != null){
			while(CommonAssetUtil.getInstance().getComponentID(componentName+"-"+i) != null){
				i +=1;
			}
			componentName+="-"+i;
		}
		UpdateQuery query = new UpdateQueryImpl("ComponentDefinition");
		query.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, 0));
		query.setUpdateColumn("COMPONENTNAME", componentName);
		DataAccessUtil.getInstance().update(query);
		return componentName;

	}

	/**
	 * Overwrites the name column in every row of the table that has the given component id.
	 */
	private void updateComponentName(String componentName,Long componentId,String tableName,String componentIDColumn,String componentNameColumn) throws Exception {
		try{
			UpdateQuery query = new UpdateQueryImpl(tableName);
			Criteria criteria = new Criteria(Column.getColumn(tableName, componentIDColumn), componentId, 0);
			query.setCriteria(criteria);
			query.setUpdateColumn(componentNameColumn, componentName);
			ResourcesUtil.getInstance().update(query);
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while updating component Name in "+tableName);
			throw e;
		}
	}

	/**
	 * Moves every row whose column holds the child id over to the parent id. A failure is logged
	 * with the table name and rethrown so that the caller's transaction rolls back.
	 */
	private void updateSoftwareId(Long parentSwId,Long childSwId,String tableName,String columnName) throws Exception
	{
		try{
			UpdateQuery query = new UpdateQueryImpl(tableName);
			Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), childSwId, 0);
			query.setCriteria(criteria);
			query.setUpdateColumn(columnName, parentSwId);
			ResourcesUtil.getInstance().update(query);
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while updating softwareId in "+tableName);
			throw e;
		}
	}

	/**
	 * If both softwares are in the same suite, the child's membership is removed. If they are in
	 * different suites, the merge is refused. If only the child is in a suite, its membership
	 * moves to the parent. If the child is in no suite, nothing changes.
	 */
	private void updateSuiteInstallation(Long parentSwId,Long childSwId) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		DataObject dObject = CommonAssetUtil.getInstance().getSuiteDetails();

		Row parentSwIdRow = dObject.getRow("SuiteSoftwares", new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), parentSwId, 0));
		Row childSwIdRow = dObject.getRow("SuiteSoftwares", new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), childSwId, 0));

		if(parentSwIdRow != null && childSwIdRow != null) {
			if(!(parentSwIdRow.get("SUITESOFTWAREID").equals(childSwIdRow.get("SUITESOFTWAREID")))) {
				throw new Exception(bnd.getString("sdp.software.reconcile.twocomponentsoftware.error.message"));
			}else {
				Long suiteId = (Long)childSwIdRow.get("SUITESOFTWAREID");
				Long swComId = (Long)childSwIdRow.get("SOFTWAREID");
				deleteFromSuite(suiteId, swComId);	
			}
		}else if(parentSwIdRow == null && childSwIdRow != null) {
			UpdateQuery query = new UpdateQueryImpl("SuiteSoftwares");
			query.setCriteria(new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), childSwId, 0));
			query.setUpdateColumn("SOFTWAREID", parentSwId);
			ResourcesUtil.getInstance().update(query);
		}
	}

	/**
	 * Returns null for a null id.
	 */
	public Long getWsIdForSWInstallation(Long swinstallationID) throws Exception {
		if(swinstallationID != null){
			return (Long)DataAccessUtil.getInstance().get("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), swinstallationID, 0)).getFirstRow("SoftwareInfo").get("WORKSTATIONID");
		}
		return null;
	}

	/**
	 * Access is always granted without restricted access, and for null or -1. For -2 the user
	 * needs that role, and a positive id needs access to that site. Any other value, including 0,
	 * is denied.
	 */
	public boolean isUserCanAccessSite(Long siteId) throws Exception {
		if(!ServiceDeskUtil.getInstance().isRestrictedAccess())
			return true;
		if(siteId == null)
			return true;
		if(siteId == -1)
			return true;
		if(siteId == -2 && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))
			return true;
		if(siteId > 0 && ServiceDeskUtil.getInstance().isUserCanAccessSite(siteId))
			return true;
		return false;
	}

}
