/*
 * Scheduled task that finds assets by comparing audit times with a cutoff a configured number of
 * days back. Depending on global settings, it either deletes the matching CIs or moves the assets
 * to the Disposed state. executeTask loads the default helpdesk into a thread-local and checks the
 * AUTO_ASSIGN_TO_STATE flag before calling handleAssetStateMovement. That method runs two queries,
 * one through each resource's last successful audit and one through failed audits, and handles
 * every result row of each the same way. The thread-local helpdesk context is cleared in a finally
 * block whatever the outcome.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutoAssignScheduleTask implements Task {
  Logger logger = Logger.getLogger(AutoAssignScheduleTask.class.getName());
  @Override
  public void executeTask(TaskContext taskContext) throws TaskExecutionException {
    logger.log(Level.INFO, "Executing AutoAssignScheduleTask in Thread : {0}", Thread.currentThread().getName());
    try
    {
      // Loaded first so the config and asset lookups below run under the default helpdesk; it is
      // removed again in the finally block.
      MDHThreadLocal.loadHelpdeskDetails(MDHSettings.getInstance().getDefaultHelpdeskId());
      String isAutoAssign = GlobalConfigUtil.getInstance().getGlobalConfigValue("AUTO_ASSIGN_TO_STATE","AUTO_ASSIGN_TO_STATE");
      // Only the exact string "true" enables the work, because equals is case-sensitive; a missing
      // value, null or "TRUE" leaves it disabled.
      if("true".equals(isAutoAssign)){
        logger.log(Level.INFO, "Auto asset state is enabled");
        handleAssetStateMovement();
      }else{
        logger.log(Level.INFO, "Auto asset state is disabled");
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      logger.log(Level.INFO, "Error when executing AutoAssignScheduleTask ", e.getMessage());
    }
    finally
    {
      // Cleared on every path, including failure, so the thread keeps no helpdesk context once the
      // task is done.
      MDHThreadLocal.remove();
    }
    logger.log(Level.INFO, "Completes AutoAssignScheduleTask in Thread : {0}", Thread.currentThread().getName());
  }
  @Override
  public void stopTask() throws TaskExecutionException {
  }
  
  /**
   * Reads the delete flag and day count, builds a cutoff timestamp, then processes two result sets
   * in turn. With delete enabled, each matched resource's CI is deleted and its associated
   * resources are moved to In Store; otherwise each resource is moved to Disposed by the system
   * user.
   */
  private void handleAssetStateMovement() throws Exception{
    boolean isDetleteEnabled = false;
    String isDeleteStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_DELETE_ENABLED","AUTO_ASSIGN_TO_STATE");
    
    if("true".equals(isDeleteStr)){
      isDetleteEnabled = true;
    }
    // Defaults to 90 days; if NUMBER_OF_DAYS is missing or not a number, parseLong throws, the
    // failure is logged and 90 stays.
    Long configuredDay = 90L;
    String configureStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("NUMBER_OF_DAYS","AUTO_ASSIGN_TO_STATE");
    try{
      configuredDay = Long.parseLong(configureStr);
    }catch (Exception e) {
      logger.log(Level.INFO, "Unable to convert configureStr to long {0}", configureStr);
    }
    
    // Cutoff in epoch milliseconds, where 86400000 is one day; with the default 90 days it
    // subtracts 7,776,000,000 ms from now. A negative configured value would move the cutoff into
    // the future.
    Long timeCri = System.currentTimeMillis() - (86400000L * configuredDay);
    Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
    Long disposedStateId = CommonAssetUtil.getInstance().getAssetStateId("Disposed");
    Long inStoreStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
    // First query: LastAuditInfo is joined to the AuditHistory row of its last successful audit,
    // then to the Resources row whose RESOURCEID equals that audit's WORKSTATIONID.
    SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("LastAuditInfo"));
    
    final String[] auditId = {"AUDITID"};
    final String[] lastAuditId = {"LAST_SUCCESS_AUDITID"};
    Join join1 = new Join("LastAuditInfo", "AuditHistory", lastAuditId, auditId, 1);
    sqImpl.addJoin(join1);
    final String[] workstationId = {"WORKSTATIONID"};
    final String[] resourceId = {"RESOURCEID"};
    Join join2 = new Join("AuditHistory", "Resources", workstationId, resourceId, 1);
    sqImpl.addJoin(join2);

    // Filters on the audit time against the cutoff and on LAST_SUCCESS_AUDITID against null.
    Criteria cri = new Criteria(Column.getColumn("AuditHistory", "AUDITTIME"),timeCri,6);
    cri = cri.and(new Criteria(Column.getColumn("LastAuditInfo", "LAST_SUCCESS_AUDITID"),null, 1));
    // The RESOURCESTATEID criterion against the Disposed id is added only when delete is disabled,
    // so with delete enabled the asset state is not checked.
    if(!isDetleteEnabled){
      cri = cri.and(new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"),disposedStateId, 1));
    }
    sqImpl.setCriteria(cri);
    sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
    sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
    sqImpl.addSelectColumn(Column.getColumn("Resources", "CIID"));
    DataObject auditDO = DataAccessUtil.getInstance().get(sqImpl);
    Long resId;
    String resName;
    ServiceDeskUtil.getInstance().populateSystemLog("Scan","", "Auto Assign Schedule starts", "", 2, 1);
    Iterator itr = auditDO.getRows("Resources");
    while (itr.hasNext()) {
      Row resourceRow = (Row) itr.next();
      resId = (Long) resourceRow.get("RESOURCEID");
      resName =  (String) resourceRow.get("RESOURCENAME");
      logger.log(Level.INFO, "resourcesID for delete or move to disposed {0}", resId);
      if(isDetleteEnabled){
        ServiceDeskUtil.getInstance().populateSystemLog("Scan","Auto_Assign", "resourcesID : "+resId+" and ResourceName : "+resName+" for delete", "", 2, 3);
        // Associated resource ids are fetched before the CI is deleted.
        ArrayList<Long> associatedResourcesIds = (ArrayList<Long>) AssetUtil.getInstance().getAssociatedResources(resId);
        Long ciId = (Long) resourceRow.get("CIID");
        
        // A failed CI delete is only logged; the associated resources are still moved to In Store,
        // and the loop goes on to the next resource.
        try{
          CMDBUtil.getInstance().deleteCI(new Long[]{ciId});
        }catch(Exception e){
          logger.log(Level.INFO, "Unable to delete resource", e.getMessage());
        }
        for(int i=0;i<associatedResourcesIds.size();i++){
          Long rId = associatedResourcesIds.get(i);
          // These moves pass the current user id from ServiceDeskUtil, whereas the Disposed branch
          // passes the system user.
          AssetUtil.getInstance().handleState(rId,inStoreStateId, ServiceDeskUtil.getInstance().getUserId(),true, "After deleting main asset the associated resources are moved to In Store state.");
        }
      }else{
          ServiceDeskUtil.getInstance().populateSystemLog("Scan","Auto_Assign", "resourcesID : "+resId+" and ResourceName : "+resName+" for move to disposed", "", 2, 2);
          AssetUtil.getInstance().handleState(resId,disposedStateId, systemUserId,true);
      }
    }
    
    // Second query: AuditHistory is joined to Resources through the same join2 and to
    // LastAuditInfo by WORKSTATIONID, then filtered on the cutoff, an AUDITSTATUS of FAILED and a
    // LAST_SUCCESS_AUDITID criterion against null.
    sqImpl = new SelectQueryImpl(Table.getTable("AuditHistory"));
    sqImpl.addJoin(join2);
    final String[] auditWsId = {"WORKSTATIONID"};
    final String[] laWsId = {"WORKSTATIONID"};
    Join join3 = new Join("AuditHistory", "LastAuditInfo", auditWsId, laWsId, 1);
    sqImpl.addJoin(join3);
    
    cri = new Criteria(Column.getColumn("AuditHistory", "AUDITTIME"),timeCri,6);
    cri = cri.and(new Criteria(Column.getColumn("AuditHistory", "AUDITSTATUS"),"FAILED", 0));
    cri = cri.and(new Criteria(Column.getColumn("LastAuditInfo", "LAST_SUCCESS_AUDITID"),null, 0));
    if(!isDetleteEnabled){
      cri = cri.and(new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"),disposedStateId, 1));
    }
    sqImpl.setCriteria(cri);
    
    sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
    // Joining audits gives a row for each matching audit, so grouping by RESOURCEID and
    // RESOURCENAME folds them to one row per resource. The maximum CIID is renamed CIID so that
    // resourceRow.get("CIID") below still finds it.
    Column col = Column.getColumn("Resources", "CIID").maximum();
    col.setColumnName("CIID");
    sqImpl.addSelectColumn(col);
    sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
    List list = new ArrayList(1);
    list.add(Column.getColumn("Resources", "RESOURCEID"));
    list.add(Column.getColumn("Resources", "RESOURCENAME"));
    GroupByClause gbc = new GroupByClause(list);
    sqImpl.setGroupByClause(gbc);
    auditDO = DataAccessUtil.getInstance().get(sqImpl);
    itr = auditDO.getRows("Resources");
    
    // Same per-resource handling as the first loop, applied to the grouped rows.
    while (itr.hasNext()) {
      Row resourceRow = (Row) itr.next();
      resId = (Long) resourceRow.get("RESOURCEID");
      resName =  (String) resourceRow.get("RESOURCENAME");
      logger.log(Level.INFO, "resourcesID for delete or move to disposed {0}", resId);
      if(isDetleteEnabled){
        ServiceDeskUtil.getInstance().populateSystemLog("Scan","Auto_Assign", "resourcesID : "+resId+" and ResourceName : "+resName+" for delete", "", 2, 3);
        ArrayList<Long> associatedResourcesIds = (ArrayList<Long>) AssetUtil.getInstance().getAssociatedResources(resId);
        Long ciId = (Long) resourceRow.get("CIID");
        try{
          CMDBUtil.getInstance().deleteCI(new Long[]{ciId});
        }catch(Exception e){
          logger.log(Level.INFO, "Unable to delete resource", e.getMessage());
        }
        for(int i=0;i<associatedResourcesIds.size();i++){
          Long rId = associatedResourcesIds.get(i);
          AssetUtil.getInstance().handleState(rId,inStoreStateId, ServiceDeskUtil.getInstance().getUserId(),true, "After deleting main asset the associated resources are moved to In Store state.");
        }
      }else{
          ServiceDeskUtil.getInstance().populateSystemLog("Scan","Auto_Assign", "resourcesID : "+resId+" and ResourceName : "+resName+" for move to disposed", "", 2, 2);
          AssetUtil.getInstance().handleState(resId,disposedStateId, systemUserId,true);
      }
    }
    // Closing system-log entry, paired with the start entry written before the first loop.
    ServiceDeskUtil.getInstance().populateSystemLog("Scan","", "Auto Assign Schedule ends", "", 2, 1);
  }
}
