/*
 * Repairs asset ownership data for every help desk by rebuilding missing current-owner and
 * asset-association rows from each asset's owner history. executeTask switches the thread-local
 * help desk id to each configured help desk in turn and runs updateOwnerInSchedule for it. That
 * method runs one large query and keeps all its rows in a single DataObject shared by every
 * resource it handles. Owners or links that cannot be restored send the asset to the In Store
 * state instead. When the run ends, successful or not, a global config flag records that the
 * migration ran.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduled task-engine job with no fields of its own; all per-run state lives in local variables
 * and the help-desk thread local.
 */
public class MigrateAssetOwnerTask implements Task {

    static Logger logger = Logger.getLogger(MigrateAssetOwnerTask.class.getName());

    /**
     * Only logs the creating thread and the instantiation; no state is set up here.
     */
    public MigrateAssetOwnerTask() throws Exception {
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
        logger.log(Level.INFO, "MigrateAssetOwnerTask instantiated. ");
    }

    /**
     * Runs the migration once per configured help desk. The single catch sits outside the loop, so
     * an exception from one help desk skips every help desk after it in the map.
     */
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // The caller's help desk id is saved here so the finally block can put it back after the
        // loop has overwritten it.
        Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
        try {
            Map<Long, String> helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
            for (Long helpDeskID : helpdeskDetails.keySet()) {
                // updateOwnerInSchedule takes its help desk from this thread local, so the id must
                // be set before each call.
                MDHThreadLocal.setHelpdeskId(helpDeskID);
                    updateOwnerInSchedule();
                logger.log(Level.INFO, "Executing MigrateAssetOwnerTask in thread : {0}", Thread.currentThread().getName());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while adding the missed asset owner entries");
        } finally {
            // The restore runs on success and on failure alike, so the thread never keeps the last
            // help desk of the loop.
            MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
            try {
                // The flag is written as "true" even when the loop above threw, so it marks that
                // the task ran, not that every help desk was repaired.
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("isMigrateAssetOwnerData", "ASSET", "true");
            } catch (Exception e) {
                logger.log(Level.INFO, "Error while updating in globalconfig for MigrateAssetOwnerTask " + e);
            }
        }
    }

    /**
     * Only logs; a run in progress is not interrupted.
     */
    @Override
    public void stopTask() {
        logger.log(Level.INFO, "MigrateAssetOwnerTask Stopped");
    }

    // Restores missing owner and association entries of assets from their latest owner history
    public void updateOwnerInSchedule() throws Exception{
            // Starts from Resources and joins in its current state, owner and association rows,
            // plus owner history with its state history and association history.
            // ResourceAssociationHistory is joined back to Resources under the alias
            // AssociatedAsset, so the criteria can test whether the historically linked asset
            // still exists.
            SelectQuery ownerQuery = new SelectQueryImpl(new Table("Resources"));
            ownerQuery.addJoin(new Join("Resources", "ResourceState", new String[]{"RESOURCESTATEID"}, new String[]{"RESOURCESTATEID"}, 1));
            ownerQuery.addJoin(new Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1));
            ownerQuery.addJoin(new Join("Resources", "ResourceAssociation", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1));
            ownerQuery.addJoin(new Join("Resources", "ResourceOwnerHistory", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1));
            ownerQuery.addJoin(new Join("ResourceOwnerHistory", "ResourceStateHistory", new String[]{"STATEHISTORYID"}, new String[]{"STATEHISTORYID"}, 1));
            ownerQuery.addJoin(new Join("ResourceOwnerHistory", "ResourceAssociationHistory", new String[]{"RESOURCEOWNERID"}, new String[]{"RESOURCEOWNERID"}, 1));
            ownerQuery.addJoin(new Join("ResourceAssociationHistory", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, "ResourceAssociationHistory", "AssociatedAsset", 1));
            ownerQuery.addJoin(new Join("Resources", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, 1));
            ownerQuery.addJoin(new Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, 1));
            ownerQuery.addJoin(new Join("ComponentType", "ResourceType", new String[]{"RESOURCETYPEID"}, new String[]{"RESOURCETYPEID"}, 1));
            ownerQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            ownerQuery.addSelectColumn(Column.getColumn("ResourceState", "*"));
            ownerQuery.addSelectColumn(Column.getColumn("ResourceStateHistory", "*"));
            ownerQuery.addSelectColumn(Column.getColumn("ResourceOwnerHistory", "*"));
            ownerQuery.addSelectColumn(Column.getColumn("ResourceAssociationHistory", "*"));
            ownerQuery.addSelectColumn(Column.getColumn("Resources", "CIID"));
            ownerQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCESTATEID"));
            ownerQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
            ownerQuery.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
            ownerQuery.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
            // The final filter is TYPE = "Asset" AND (state condition) AND (owner condition). Each
            // part is built separately below and combined at the end.
            Criteria cri = new Criteria(Column.getColumn("ResourceType","TYPE"),"Asset",QueryConstants.EQUAL);
            // First owner case: the resource has no current ResourceOwner row at all.
            Criteria ownerCri = new Criteria(Column.getColumn("ResourceOwner","RESOURCEOWNERID"),null,QueryConstants.EQUAL);
            // Second owner case: an owner row exists, but no association row does, while the
            // history still names an existing associated asset.
            Criteria assignedCri = new Criteria(Column.getColumn("ResourceOwner","RESOURCEOWNERID"),null,QueryConstants.NOT_EQUAL);
            assignedCri = assignedCri.and(Column.getColumn("ResourceAssociation","RESOURCEOWNERID"),null,QueryConstants.EQUAL);
            assignedCri = assignedCri.and(Column.getColumn("AssociatedAsset","RESOURCEID"),null,QueryConstants.NOT_EQUAL);
            ownerCri = ownerCri.or(assignedCri);
            // An ownership-keeping state counts only with its current state history, where ENDTIME
            // is null. The In Repair state counts only with a closed history entry, where ENDTIME
            // is set.
            Criteria stateCri = new Criteria(Column.getColumn("ResourceState","MAINTAINOWNERSHIP"),true,QueryConstants.EQUAL);
            stateCri = stateCri.and(new Criteria(Column.getColumn("ResourceStateHistory","ENDTIME"),null,QueryConstants.EQUAL));
            Long inRepairStateId = CommonAssetUtil.getInstance().getAssetStateId("In Repair");
            Criteria inRepairCri = new Criteria(Column.getColumn("ResourceState","RESOURCESTATEID"),inRepairStateId,QueryConstants.EQUAL);
            inRepairCri = inRepairCri.and(new Criteria(Column.getColumn("ResourceStateHistory","ENDTIME"),null,QueryConstants.NOT_EQUAL));
            stateCri = stateCri.or(inRepairCri);
            // Example: an asset whose state keeps ownership, with an open state history and no
            // ResourceOwner row, passes both groups and is selected.
            stateCri = stateCri.and(ownerCri);
            cri = cri.and(stateCri);
            ownerQuery.setCriteria(cri);
            // The sort is descending (false), so rows come highest owner history id first. The
            // first history row picked for a resource below is treated as its latest owner, which
            // is why its id is held in maxResOwnId.
            ownerQuery.addSortColumn(new SortColumn(Column.getColumn("ResourceOwnerHistory","RESOURCEOWNERID"),false));
            RelationalAPI relapi = RelationalAPI.getInstance();
            relapi.getSelectSQL(ownerQuery);
            // ownerDO keeps the rows of every selected resource. Rows added, changed or deleted
            // for one resource stay in it while later resources are handled.
            DataObject ownerDO = DataAccessUtil.getInstance().get(ownerQuery); 
            Long inStoreStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
            if (ownerDO != null) {
                if (ownerDO.containsTable("Resources")) {
                    Iterator itr = ownerDO.getRows("Resources");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        if (row != null){
                            // Each Resources row is one asset to repair. The lookups below read
                            // the other tables from the same ownerDO, matching on this resource
                            // id.
                            Long resourceId = row.getLong("RESOURCEID");
                            Long ciid = row.getLong("CIID");
                            Long stateId = row.getLong("RESOURCESTATEID");
                            Long userId = null;
                            Long deptId = null;
                            Long assetId = null;
                            Boolean changeCIrelationship = false;
                            Long maxResOwnId = null;
                            // Example: history rows with owner ids 12 and 9 for one resource give
                            // userId and deptId from row 12, and maxResOwnId = 12.
                            Criteria assignedUserCri = new Criteria(Column.getColumn("ResourceOwnerHistory","RESOURCEID"),resourceId,QueryConstants.EQUAL);
                            Row assignedUserRow = ownerDO.getRow("ResourceOwnerHistory",assignedUserCri);
                            if(assignedUserRow != null){
                                userId = assignedUserRow.getLong("USERID");
                                deptId = assignedUserRow.getLong("DEPTID");
                                maxResOwnId = assignedUserRow.getLong("RESOURCEOWNERID");
                            }
                            // The associated asset is taken only from association history tied to
                            // the latest owner history id, not from any older owner.
                            Criteria assignedAssetCri = new Criteria(Column.getColumn("ResourceAssociationHistory","RESOURCEOWNERID"),maxResOwnId,QueryConstants.EQUAL);
                            Row assignedAssetRow = ownerDO.getRow("ResourceAssociationHistory",assignedAssetCri);
                            if(assignedAssetRow != null){
                                assetId = assignedAssetRow.getLong("ASSTTORESOURCEID");
                            }
                            // With no owner history there is nothing to restore from. A resource
                            // in a state that keeps ownership is therefore moved to In Store with
                            // the system user as the actor.
                            if(assignedUserRow == null && ownerDO.containsTable("ResourceState")){
                                Row stateRow = ownerDO.getRow("ResourceState", new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), stateId, QueryConstants.EQUAL));
                                if(stateRow != null && stateRow.getBoolean("MAINTAINOWNERSHIP")){
                                    AssetUtil.getInstance().handleState(resourceId, inStoreStateId, ServiceDeskUtil.getInstance().getSystemUser(), true); 
                                }
                            }
                            if(userId != null || deptId != null){
                                // A user who is not a portal user is not restored as owner; the
                                // asset goes to In Store instead.
                                if(userId != null && !MDHUsers.getInstance().isPortalUser(userId)) {
                                    AssetUtil.getInstance().handleState(resourceId, inStoreStateId, ServiceDeskUtil.getInstance().getSystemUser(), true);
                                } else {
                                    // Existence is checked against a fresh read from the database,
                                    // while the row that is changed or deleted is taken from
                                    // ownerDO.
                                    Criteria resCri = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
                                    DataObject tempDO = DataAccessUtil.getInstance().get("ResourceOwner", resCri);
                                    if (tempDO.containsTable("ResourceOwner") && (tempDO.getRow("ResourceOwner", resCri) != null)) {
                                        Row ownerRow = ownerDO.getRow("ResourceOwner", resCri);
                                        // A current owner whose id differs from the latest history
                                        // id, such as 9 against 12, is deleted rather than
                                        // rewritten. changeCIrelationship stays false in that
                                        // case.
                                        if(!ownerRow.getLong("RESOURCEOWNERID").equals(maxResOwnId)){
                                            tempDO.deleteRow(ownerRow);
                                        }else{
                                            ownerRow.set("RESOURCEID", resourceId);
                                            ownerRow.set("USERID", userId);
                                            ownerRow.set("DEPTID", deptId);
                                            tempDO.updateRow(ownerRow);
                                            changeCIrelationship = true;
                                        }
                                        // The owner change is persisted right away, outside the
                                        // try block below. A failure here therefore ends the whole
                                        // method, not just this resource.
                                        DataAccessUtil.getInstance().update(tempDO);
                                    } else {
                                        // No current owner row exists, so one is built from the
                                        // latest history values and saved later with ownerDO.
                                        Row ownerRow = new Row("ResourceOwner");
                                        ownerRow.set("RESOURCEID", resourceId);
                                        ownerRow.set("USERID", userId);
                                        ownerRow.set("DEPTID", deptId);
                                        ownerDO.addRow(ownerRow);
                                        changeCIrelationship = true;
                                     }
                                }
                            }
                            // An associated asset is restored only if it still counts as an asset;
                            // otherwise the resource is moved to In Store.
                            if(assetId != null){
                                if (AssetUtil.getInstance().isAsset(assetId)) {
                                    Criteria resCri = new Criteria(Column.getColumn("ResourceAssociation", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
                                    if (ownerDO.containsTable("ResourceAssociation") && (ownerDO.getRow("ResourceAssociation", resCri) != null)){
                                        Row ownerRow = ownerDO.getRow("ResourceAssociation", resCri);
                                        // An existing link is kept only when it belongs to the
                                        // latest owner id; any other link is deleted, and no new
                                        // one is added.
                                        if(!ownerRow.getLong("RESOURCEOWNERID").equals(maxResOwnId)){
                                            ownerDO.deleteRow(ownerRow);
                                        }
                                    } else {
                                        // The new association row refers to owner id maxResOwnId,
                                        // so a ResourceOwner row with that id is added first if
                                        // the database has none.
                                        Criteria resCri1 = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
                                        resCri1 = resCri1.and(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"), maxResOwnId, QueryConstants.EQUAL);
                                        DataObject tempDO = DataAccessUtil.getInstance().get("ResourceOwner", resCri1);
                                        if (!tempDO.containsTable("ResourceOwner") || (tempDO.getRow("ResourceOwner", resCri1) == null)) {
                                            Row ownerRow = new Row("ResourceOwner");
                                            ownerRow.set("RESOURCEID", resourceId);
                                            ownerRow.set("RESOURCEOWNERID",maxResOwnId );
                                            ownerRow.set("USERID", userId);
                                            ownerRow.set("DEPTID", deptId);
                                            ownerDO.addRow(ownerRow);
                                        }
                                        Row assetOwnerRow = new Row("ResourceAssociation");
                                        assetOwnerRow.set("RESOURCEID", resourceId);
                                        assetOwnerRow.set("ASSTTORESOURCEID", assetId);
                                        assetOwnerRow.set("RESOURCEOWNERID", maxResOwnId);
                                        ownerDO.addRow(assetOwnerRow);
                                        changeCIrelationship = true;
                                     }
                                }else{
                                    AssetUtil.getInstance().handleState(resourceId, inStoreStateId, ServiceDeskUtil.getInstance().getSystemUser(), true); 
                                }       
                            }
                            // Failures from here on are caught per resource, so the loop moves on
                            // to the next asset.
                            try{
                            if (changeCIrelationship) {
                                    // Clearing ENDTIME reopens the latest owner history entry so
                                    // it matches the owner that was just restored.
                                    assignedUserRow.set("ENDTIME", null);
                                    ownerDO.updateRow(assignedUserRow);
                                    DataAccessUtil.getInstance().update(ownerDO);
                                    // The CMDB relationships of the resource's CI are updated with
                                    // the restored user, department and asset. ownerDO is passed
                                    // along with them.
                                    CMDBApiUtil.getInstance().handleCIRelationshipsForAssetUpdation(ciid, userId, deptId, assetId, ServiceDeskUtil.getInstance().getSystemUser(), null, ownerDO);
                            }
                            // This save runs whether or not anything changed, and the log line
                            // follows at SEVERE level for every resource handled.
                            DataAccessUtil.getInstance().update(ownerDO);
                            logger.log(Level.SEVERE, "Added the missed owner entry for the resource : "+resourceId);
                            }catch (Exception ex) {
                                ex.printStackTrace();
                                logger.log(Level.SEVERE, "Exception while adding the missed asset owner entries for the asset : "+resourceId);
                            }
                        }
                    }
                }
            }            
    }
}
