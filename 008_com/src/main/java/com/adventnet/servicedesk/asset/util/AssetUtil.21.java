package com.adventnet.servicedesk.asset.util;

import com.adventnet.db.api.RelationalAPI;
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
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil {
	private static Logger logger;

    /**
	 * Dissociates the license from the software installed on the workstation.
	 */
	public void handleDeallocateSWLicense(final Long workstationId) throws Exception {
		// Matches every SoftwareInfo row of the workstation, so all software installed on it loses
		// its license in one update.
		final Criteria criteria = new Criteria(new Column("SoftwareInfo", "WORKSTATIONID"), workstationId, 0);
		try {
			final UpdateQuery uquery = new UpdateQueryImpl("SoftwareInfo");
			uquery.setCriteria(criteria);
			// The SoftwareInfo rows stay; only their LICENSEID link is cleared.
			uquery.setUpdateColumn("LICENSEID", null);
			ResourcesUtil.getInstance().update(uquery);
		} catch(final Exception e) {
			final String message = "Exception while dissociating license from workstation.";
			logger.log(Level.SEVERE, message, e);
		}
	}

	/**
	 * Deletes CI relationships of the resource's configuration item, filtered by the two internal
	 * relationship types. Costs are recomputed only after the delete; if the delete throws, costs
	 * are left unchanged.
	 */
	public void removeConnectedAssets(final Long resourceId) throws Exception{
		final Long relTId1 = CMDBUtil.getInstance().getInternalRelTypeId("Runs");
		final Long relTId2 = CMDBUtil.getInstance().getInternalRelTypeId("Runs On");
		final Long ciId1 = CMDBUtil.getInstance().getConfigurationItemID(resourceId);
		Criteria criteria = new Criteria(Column.getColumn("CIRelationships", "CIID"), ciId1, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTYPEID"), relTId1, 1));
		criteria = criteria.and(new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTYPEID"), relTId2, 1));
		ResourcesUtil.getInstance().delete(criteria);
		AssetCostUtil.getInstance().updateAssetCosts(resourceId, true);
	}

	/**
	 * Returns the resources associated to resourceId, then those associated to them, as one flat
	 * list with direct ones first. Duplicates are kept: if A links to B and C, and B links to C,
	 * then C appears twice. An empty list means nothing is associated.
	 */
	public List getAssociatedResources(final Long resourceId) throws Exception {
		final List associatedResources = new ArrayList();
		Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), resourceId, 0);
		DataObject resourceAssociationDO = DataAccessUtil.getInstance().get("ResourceAssociation", criteria);
		if (resourceAssociationDO.containsTable("ResourceAssociation")) {
			// Sized from the row count so all first-level ids go into a single criteria for the
			// second query instead of one query per id.
			final Long[] rIdList = new Long[resourceAssociationDO.size("ResourceAssociation")];
			Iterator it = resourceAssociationDO.getRows("ResourceAssociation");
			Row resourceAssociationRow = null;
			int count = 0;
			while (it.hasNext()) {
				resourceAssociationRow = (Row) it.next();
				final Long rId = (Long) resourceAssociationRow.get("RESOURCEID");
				associatedResources.add(rId);
				rIdList[count] = rId;
				count++;
			}
			// The second level is queried only when the first level returned ids.
			if (rIdList.length > 0) {
				criteria = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), rIdList, 8);
				resourceAssociationDO = DataAccessUtil.getInstance().get("ResourceAssociation", criteria);
				if (resourceAssociationDO.containsTable("ResourceAssociation")) {
					final Iterator resoIt = resourceAssociationDO.getRows("ResourceAssociation");
					Row resourceAssociationRow2 = null;
					while (resoIt.hasNext()) {
						resourceAssociationRow2 = (Row) resoIt.next();
						final Long rId2 = (Long) resourceAssociationRow2.get("RESOURCEID");
						associatedResources.add(rId2);
					}
				}
			}
		}
		return associatedResources;
	}

	/**
	 * Uses the resource's own site, taken from its first ResourceLocation row. Without a location
	 * row, null is passed on as the site.
	 */
	public List getImmediateAssociatedResources(final Long resourceId) throws Exception{
		Long assetId = new Long(resourceId.longValue());
		Criteria resoLocationCriteria = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), assetId, 0);
		DataObject resoLocationDO = DataAccessUtil.getInstance().get("ResourceLocation",resoLocationCriteria);
		Row siteRow;
		Long assetSiteID = null;
		if (resoLocationDO.containsTable("ResourceLocation")) {
			siteRow = resoLocationDO.getFirstRow("ResourceLocation");
			assetSiteID = (Long)siteRow.get("SITEID");
		}
		return getImmediateAssociatedResources(resourceId, assetSiteID);
	}

	/**
	 * Direct associations only, limited to associated resources located at previousSite through
	 * the ResourceLocation join on RESOURCEID. A null previousSite is put into the SITEID criteria
	 * as it is.
	 */
	public List getImmediateAssociatedResources(final Long resourceId, final Long previousSite) throws Exception {
		final List associatedResources = new ArrayList();
		final SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
		sq.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
		String[] base = new String[] { "RESOURCEID" };
		String[] ref = new String[] { "RESOURCEID" };
		final Join resLocation = new Join("ResourceAssociation", "ResourceLocation", base, ref, 1);
		sq.addJoin(resLocation);
		Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), resourceId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), previousSite, 0));
		sq.setCriteria(criteria);
		Row resourceAssociationRow;
		final DataObject resourceAssociationDO = DataAccessUtil.getInstance().get(sq);
		logger.log(Level.FINE, "resourceAssociationDO " + resourceAssociationDO);
		if (resourceAssociationDO.containsTable("ResourceAssociation")) {
			final Iterator it = resourceAssociationDO.getRows("ResourceAssociation");
			while (it.hasNext()) {
				resourceAssociationRow = (Row) it.next();
				final Long rId = (Long) resourceAssociationRow.get("RESOURCEID");
				associatedResources.add(rId);
			}
		}
		return associatedResources;
	}

	public void updateSiteForDepartment(final Long deptId, final Long oldSiteId, final Long newSiteId) throws Exception{
		final String[] resourceId ={"RESOURCEID"};
		final SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceOwner"));
		final Join join=new Join("ResourceOwner","ResourceLocation",resourceId,resourceId,1);
		sqImpl.addJoin(join);
		final Join join2=new Join("ResourceOwner","Resources",resourceId,resourceId,2);
		sqImpl.addJoin(join2);
		final String[] ciId ={"CIID"};
		Join join3=new Join("Resources","CI",ciId,ciId,2);
		sqImpl.addJoin(join3);

		Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptId, 0);
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceLocation", "RESOURCEID"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceLocation", "SITEID"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceLocation", "REGIONID"));
		sqImpl.addSelectColumn(Column.getColumn("CI", "CIID"));
		sqImpl.addSelectColumn(Column.getColumn("CI", "SITEID"));

		final DataObject resourceOwnerDO = DataAccessUtil.getInstance().get(sqImpl);

		// The region is looked up once for the new site and written on every location row that is
		// moved or created.
		final Long regionId = CommonAssetUtil.getInstance().getRegionID(newSiteId);
		criteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), oldSiteId, 0);
		// Runs only when the site really changes: new site set, above zero and different from the
		// old one, or exactly one of the two null. Example: old 3 and new 3, or both null, leave
		// the rows as read; old null and new 5 moves them.
		if ((newSiteId!=null && newSiteId > 0 &&  newSiteId!=null && oldSiteId!=null  && !(newSiteId.equals(oldSiteId))) || (oldSiteId==null && newSiteId !=null) || (oldSiteId!=null && newSiteId==null)){
			Iterator it = null;
			Row resourceLocRow = null;
			Row resourceOwnerRow = null;
			// If any ResourceLocation rows came back, only those at oldSiteId are moved. If none
			// came back at all, every owned resource gets a new ResourceLocation row at the new
			// site.
			if (resourceOwnerDO.containsTable("ResourceLocation")) {
			            it = resourceOwnerDO.getRows("ResourceLocation", criteria);
			            while (it.hasNext()) {
			                    resourceLocRow = (Row) it.next();
			                    final Long resId = (Long) resourceLocRow.get("RESOURCEID");
			                    resourceLocRow.set("SITEID", newSiteId);
			                    resourceLocRow.set("REGIONID", regionId);
			                    resourceOwnerDO.updateRow(resourceLocRow);
					    // Installed software on each moved resource is moved to the new site as
					    // well.
					    CMDBUtil.getInstance().updateSiteForSoftware(newSiteId, resId);
			                }
			} else {
			     	it = resourceOwnerDO.getRows("ResourceOwner");
			        	while (it.hasNext()) {
					 resourceOwnerRow = (Row) it.next();
				         resourceLocRow = new Row("ResourceLocation");
					 final Long resId = (Long) resourceOwnerRow.get("RESOURCEID");
				         resourceLocRow.set("RESOURCEID", resId);
					 resourceLocRow.set("SITEID", newSiteId);
				         resourceLocRow.set("REGIONID", regionId);
				         resourceOwnerDO.addRow(resourceLocRow);
					 CMDBUtil.getInstance().updateSiteForSoftware(newSiteId, resId);
			         }
				
			}
			
			// CI rows are moved by their own SITEID match on oldSiteId, whichever location branch
			// ran.
			criteria = new Criteria(Column.getColumn("CI", "SITEID"), oldSiteId, 0);
			Iterator itr = resourceOwnerDO.getRows("CI", criteria);
			Row cirown= null;
			while (itr.hasNext()){
				cirown = (Row) itr.next();
				cirown.set("SITEID", newSiteId);
				resourceOwnerDO.updateRow(cirown);
			}
		}
		// Persists the owner, location and CI rows in one call, and runs even when the site
		// condition above was false.
		ResourcesUtil.getInstance().update(resourceOwnerDO);
	}

	/**
	 * Moves userId's owned resources to deptId and, when the two departments' sites differ, moves
	 * their locations and CIs from the old site to the new one. Nothing is written if the user
	 * owns no resources.
	 */
	public void updateDepartmentForUsers(final Long userId, final Long deptId, final Long oldDeptId) throws Exception{
		final String[] resourceId ={"RESOURCEID"};
		final SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceOwner"));
		final Join join=new Join("ResourceOwner","ResourceLocation",resourceId,resourceId,1);
		sqImpl.addJoin(join);
		final Join join2 = new Join("ResourceOwner","Resources",resourceId,resourceId,2);
		sqImpl.addJoin(join2);
		final String[] ciId ={"CIID"};
		Join join3=new Join("Resources","CI",ciId,ciId,2);
		sqImpl.addJoin(join3);

		Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, 0);
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "DEPTID"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceLocation", "RESOURCEID"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceLocation", "SITEID"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceLocation", "REGIONID"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceLocation", "LOCATION"));
		sqImpl.addSelectColumn(Column.getColumn("CI", "CIID"));
		sqImpl.addSelectColumn(Column.getColumn("CI", "SITEID"));

		final DataObject resourceOwnerDO = DataAccessUtil.getInstance().get(sqImpl);

		// Sites are taken from the departments, not from the resources. A null value means the
		// department has no site.
		final Long existingSiteId = getSiteDepartment(oldDeptId);
		final Long siteId = getSiteDepartment(deptId);
		final Long regionId = CommonAssetUtil.getInstance().getRegionID(siteId);
		Iterator it=null;
		if (resourceOwnerDO.containsTable("ResourceOwner")) {
			it = resourceOwnerDO.getRows("ResourceOwner");
			Row resourceOwnerRow = null;
			Row resourceLocRow = null;
			while (it.hasNext()) {
				resourceOwnerRow = (Row) it.next();
				// The department is reassigned on every owner row of the user, whatever happens to
				// the sites.
				resourceOwnerRow.set("DEPTID", deptId);
				resourceOwnerDO.updateRow(resourceOwnerRow);
			}
			// Only location rows at the old department's site are touched. Rows at any other site
			// stay as they are.
			final Criteria cr = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), existingSiteId, 0);
			if ((siteId!=null && siteId > 0 && siteId!=null && existingSiteId != null)) {
				if (resourceOwnerDO.containsTable("ResourceLocation")) {
					it = resourceOwnerDO.getRows("ResourceLocation", cr);
					while (it.hasNext()) {
						resourceLocRow = (Row) it.next();
						final Long resId = (Long) resourceLocRow.get("RESOURCEID");
						resourceLocRow.set("SITEID", siteId);
						resourceLocRow.set("REGIONID", regionId);
						resourceOwnerDO.updateRow(resourceLocRow);
						CMDBUtil.getInstance().updateSiteForSoftware(siteId, resId);
					}
				} else {
					it = resourceOwnerDO.getRows("ResourceOwner", cr);
					while (it.hasNext()) {
						final Long resId = (Long) ((Row) it.next()).get("RESOURCEID");
						resourceLocRow = new Row("ResourceLocation");
						resourceLocRow.set("RESOURCEID", resId);
						resourceLocRow.set("SITEID",siteId);
						resourceLocRow.set("REGIONID",regionId);
						resourceOwnerDO.addRow(resourceLocRow);
						CMDBUtil.getInstance().updateSiteForSoftware(siteId, resId);
					}
				}
			} else if (existingSiteId != null && siteId == null) {
				it = resourceOwnerDO.getRows("ResourceLocation", cr);
				Row row = null;
				while (it.hasNext()) {
					row = (Row) it.next();
					final Long resId = (Long) row.get("RESOURCEID");
					row.set("SITEID", null);
					row.set("REGIONID", null);
					resourceOwnerDO.updateRow(row);
					CMDBUtil.getInstance().updateSiteForSoftware(siteId, resId);
				}
			} else if (existingSiteId == null && siteId != null) {
				if (resourceOwnerDO.containsTable("ResourceLocation")) {
					it = resourceOwnerDO.getRows("ResourceLocation", cr);
					while (it.hasNext()) {
						resourceLocRow = (Row) it.next();
						final Long resId = (Long) resourceLocRow.get("RESOURCEID");
						resourceLocRow.set("SITEID", siteId);
						resourceLocRow.set("REGIONID", regionId);
						resourceOwnerDO.updateRow(resourceLocRow);
						CMDBUtil.getInstance().updateSiteForSoftware(siteId, resId);
					}
				} else {
					it = resourceOwnerDO.getRows("ResourceOwner", cr);
					while (it.hasNext()) {
						final Long resId = (Long) ((Row) it.next()).get("RESOURCEID");
						resourceLocRow = new Row("ResourceLocation");
						resourceLocRow.set("RESOURCEID", resId);
						resourceLocRow.set("SITEID", siteId);
						resourceLocRow.set("REGIONID", regionId);
						resourceOwnerDO.addRow(resourceLocRow);
						CMDBUtil.getInstance().updateSiteForSoftware(siteId, resId);
					}
				}
			}
			// CI rows at the old site follow to the new site. When the new department has no site,
			// that value is null.
			final Criteria cr1 = new Criteria(Column.getColumn("CI", "SITEID"), existingSiteId, 0);
			Iterator itr = resourceOwnerDO.getRows("CI", cr1);
			Row cirown = null;
			while (itr.hasNext()) {
				cirown = (Row) itr.next();
				cirown.set("SITEID", siteId);
				resourceOwnerDO.updateRow(cirown);
			}
			ResourcesUtil.getInstance().update(resourceOwnerDO);
		}
	}          

	/**
	 * Order matters: the lease is dropped, then the current owner rows are deleted, then the open
	 * ownership history row (ENDTIME null) is closed at time.
	 */
	private void deAssignResource(final Long resourceId, final Long time, final Boolean isNotify, final Boolean toBeNotified) throws Exception {
		final Criteria c = new Criteria(Column.getColumn("ResourceLease", "RESOURCEID"), resourceId, 0);
		final DataObject rlDO = DataAccessUtil.getInstance().get("ResourceLease", c);
		if (rlDO.containsTable("ResourceLease")) {
			final Row rlRow = rlDO.getFirstRow("ResourceLease");
			ResourcesUtil.getInstance().delete(rlRow);
		}
		final Criteria deleteCriteria = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), resourceId, 0);
		ResourcesUtil.getInstance().delete(deleteCriteria);

		Criteria criteria = new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"), resourceId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, 0));
		final DataObject dO = DataAccessUtil.getInstance().get("ResourceOwnerHistory", criteria);
		if (dO.containsTable("ResourceOwnerHistory")) {
			// Only the first open history row is closed.
			final Row asOwnerHistoryRow = dO.getFirstRow("ResourceOwnerHistory");
			asOwnerHistoryRow.set("ENDTIME", time);
			final Long deassignedFromUser = (Long) asOwnerHistoryRow.get("USERID");
			// isNotify and toBeNotified are unboxed here and below, so both must be non-null.
			if (deassignedFromUser != null && isNotify) {
				Long notificationId = null;
				if (toBeNotified) {
					notificationId=AssetNotificationUtil.getInstance().notifyDeAssignOwnerInfo(resourceId,deassignedFromUser);
				}
				// With isNotify true and toBeNotified false, DEASSIGNNOTIFICATIONID is written as
				// null.
				asOwnerHistoryRow.set("DEASSIGNNOTIFICATIONID", notificationId);
			}
			dO.updateRow(asOwnerHistoryRow);
			ResourcesUtil.getInstance().update(dO);
		}
	}      

	/**
	 * Returns true only when the component type chain leads to a ResourceType whose TYPE equals
	 * "Asset" exactly, with case compared. A missing row anywhere on the chain gives false.
	 */
	public boolean isAsset(final Long resourceId) throws Exception{
		final String[] componentId ={"COMPONENTID"};
		final SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
		final Join join=new Join("Resources","ComponentDefinition",componentId,componentId,1);
		sqImpl.addJoin(join);
		final String[] componentTypeId ={"COMPONENTTYPEID"};
		final Join join_componentType=new Join("ComponentDefinition","ComponentType",componentTypeId,componentTypeId,1);
		sqImpl.addJoin(join_componentType);
		final String[] resourceTypeId ={"RESOURCETYPEID"};
		final Join join_resourceType= new Join("ComponentType","ResourceType",resourceTypeId,resourceTypeId,1);
		sqImpl.addJoin(join_resourceType);
		final Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0);
		sqImpl.setCriteria(c);
		sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));
		final DataObject dO = DataAccessUtil.getInstance().get(sqImpl);
		if (dO.containsTable("ResourceType")) {
			final Row resourceTypeRow = dO.getFirstRow("ResourceType");
			final String resourceType = (String) resourceTypeRow.get("TYPE");
			if (resourceType.equals("Asset")) {
				return true;
			}
		}
		return false;
	}          

	/**
	 * A resource counts as a workstation when a SystemInfo row is keyed by it as WORKSTATIONID.
	 */
	public boolean isWorkstation(final Long resourceId) throws Exception{
		final Criteria c = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceId, 0);
		final DataObject dO = DataAccessUtil.getInstance().get("SystemInfo", c);
		if (dO.containsTable("SystemInfo")) {
			return true;
		}
		return false;
	}          

	/**
	 * A resource counts as software when it has at least one SoftwareLicenses row.
	 */
	public boolean isSoftware(final Long resourceId) throws Exception{
		final Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), resourceId, 0);
		final DataObject dO = DataAccessUtil.getInstance().get("SoftwareLicenses", criteria);
		if (dO.containsTable("SoftwareLicenses")) {
			return true;
		}
		return false;
	}
	
	/**
	 * True when the workstation has an OsInfo row whose OSNAME matches the pattern with wildcards
	 * on both sides, so "windows" may appear anywhere in the name.
	 */
	public boolean isWindowsWorkstation(Long resourceId) throws Exception{		
		SelectQuery sql = new SelectQueryImpl(new Table("SystemInfo"));
		Join joinOSinfo = new Join("SystemInfo","OsInfo",new String[]{"WORKSTATIONID"},new String[]{"WORKSTATIONID"},2);
		sql.addJoin(joinOSinfo);
		Criteria c = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceId, 0);
		c = c.and(new Criteria(Column.getColumn("OsInfo", "OSNAME"), "*windows*", 2,false));
		sql.setCriteria(c);
		sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
		sql.addSelectColumn(Column.getColumn("OsInfo", "WORKSTATIONID"));
		RelationalAPI.getInstance().getSelectSQL(sql);
		final DataObject dO = DataAccessUtil.getInstance().get(sql);
		if (dO.containsTable("SystemInfo")) {
			return true;
		}
		return false;
	}          

	/**
	 * Returns the resource's cost rows together with their cost factor and ResourceToCost rows,
	 * sorted by DATE. The DataObject is returned as read, without being filtered further.
	 */
	public DataObject getResourceCosts(final Long resourceId) throws Exception{
		final SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceCost"));
		final String[] costFactorId ={"RESOURCECOSTFACTORID"};
		final Join join=new Join("ResourceCost","ResourceCostFactor",costFactorId,costFactorId,1);
		sqImpl.addJoin(join);
		
		final String[] rId = {"RESOURCEID"};
		final Join resToCostJoin =new Join("ResourceCost", "ResourceToCost", rId, rId, 1);
		sqImpl.addJoin(resToCostJoin);
		
		final Criteria criteria = new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), resourceId, 0);
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("ResourceCost", "*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceCostFactor", "*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceToCost", "*"));
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("ResourceCost","DATE"),true));
		final DataObject costDO = DataAccessUtil.getInstance().get(sqImpl);
		return costDO;
		
	}

}
