/*
 * Software cleanup task with two steps. First it links SoftwareInfo rows to the software CIs
 * already related to their workstation's CI, then it deletes the CI rows picked by a second query.
 * updateSoftwareInfo drives both steps: getWorkstationSwDetails loads one DataObject spanning
 * workstations, software, CIs and CI relationships, fixSWInstallation edits SoftwareInfo rows
 * inside it, and a single update writes them back. CIs returned by getOrphanSWInstallations are
 * deleted in batches of five, and the IsCleanSoftwareCIsDone global config is then set to true
 * whatever the outcome.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanSoftwareCIsTask implements Task {
  static Logger logger = Logger.getLogger(CleanSoftwareCIsTask.class.getName());

  @Override
  public void executeTask(TaskContext taskContext) throws TaskExecutionException {
    logger.log(Level.INFO, "Executing CleanSoftwareCIs task in thread : {0}", Thread.currentThread().getName());
    updateSoftwareInfo();

  }

  @Override
  public void stopTask() throws TaskExecutionException {
  }


  /**
   * An error in either step is logged and skips the rest of the try block, but the finally block
   * still records the done flag.
   */
  public void updateSoftwareInfo() {
    logger.log(Level.INFO, "Software Installation cleanup begins" );
    try {
      // updating CIID for existing software installation applications if not already updated
      DataObject wDO = getWorkstationSwDetails();
      // An empty result skips both the edit loop and the database update.
      if (!wDO.isEmpty()) {
        Iterator it = wDO.getRows("SystemInfo");
        while (it.hasNext()) {
          Row r = (Row) it.next();
          Long workstationId = (Long) r.get("WORKSTATIONID");
          // fixSWInstallation edits rows in place and returns the same DataObject it was given, so
          // every workstation works on one shared object.
          wDO = fixSWInstallation(workstationId, wDO);
        }
        // A single update after the loop writes every SoftwareInfo row changed for all
        // workstations.
        DataAccessUtil.getInstance().update(wDO);
      }
      // delete orphan software installation CIs from ci table
      DataObject ciDO = getOrphanSWInstallations();
      if (!ciDO.isEmpty()) {
        logger.log(Level.INFO, "Cleaning orphan software cis");
        
        Iterator ciIt = ciDO.getRows("CI");
        
        // Ids are deleted five at a time. With 7 CIs, the fifth row fills the array and triggers a
        // delete, and count resets to 0. The last two land in slots 0 and 1, and the check after
        // the loop deletes them with count 2.
        int count = 0;
        Long[] ciids = new Long[5];
        while (ciIt.hasNext()) {
          Row r = (Row) ciIt.next();
          ciids[count] = (Long) r.get("CIID");
          ++count;
          if (count == 5) {
            //delete in batches of 5
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("CI", "CIID"), ciids, 8));
            count = 0;
          }
        }
        if (count > 0 && count < 5) {
          //delete any remaining ci ids aside from the guaranteed multiples of 5
          DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("CI", "CIID"), ciids, 8));
            
        }
      }
      logger.log(Level.INFO, "Software Installation cleanup finished successfully");
    } catch (Exception exp) {
      logger.log(Level.SEVERE, "Exception in software Installation cleanup: "+exp.getMessage(), exp);
    } finally {
      logger.log(Level.INFO, "Software Installation cleanup ends");
      try {
        // Written in finally, so the flag becomes true even when the cleanup threw; a failure to
        // write it is only logged.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IsCleanSoftwareCIsDone", "SOFTWARE", "true");
      }catch (Exception sub_e) {
        logger.log(Level.INFO, "Error updating in globalconfig for CleanSoftwareCIsDone " + sub_e);
      }
    }
  }
  
  
  /**
   * Selects CI rows with their SoftwareInstallation and SoftwareInfo rows, filtered on
   * SoftwareInfo.CIID compared with null; the caller reads only the CI rows.
   */
  private DataObject getOrphanSWInstallations() throws Exception {
    SelectQuery sql = null;
    sql = new SelectQueryImpl(Table.getTable("CI"));
    String[] ciId = {"CIID"};
    Join swcrJoin = new Join("CI","SoftwareInstallation", ciId, ciId, 2);
    sql.addJoin(swcrJoin);
    Join swiJoin = new Join("CI","SoftwareInfo", ciId, ciId, 1);
    sql.addJoin(swiJoin);
    Criteria swciCriteria = new Criteria(Column.getColumn("SoftwareInfo", "CIID"), null, 0); 
    sql.setCriteria(swciCriteria);
    
    sql.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
    sql.addSelectColumn(Column.getColumn("CI", "*"));
    sql.addSelectColumn(Column.getColumn("SoftwareInstallation", "*"));

    DataObject dObject = DataAccessUtil.getInstance().get(sql);
    return dObject;
  }
  
  /**
   * Builds one query from SystemInfo to SoftwareInfo and to the Resources row whose RESOURCEID
   * matches the WORKSTATIONID. It then joins to the workstation's CI and its CIRelationships, and
   * through CIID2 to SoftwareInstallation and to a second CI.
   */
  private DataObject getWorkstationSwDetails() throws Exception {
    SelectQuery sql  = null;
    sql = new SelectQueryImpl(Table.getTable("SystemInfo"));

    String[] workstationId = {"WORKSTATIONID"};
    Join swiJoin = new Join("SystemInfo", "SoftwareInfo", workstationId, workstationId, 1);
    sql.addJoin(swiJoin);

    String[] resourceId = {"RESOURCEID"};
    Join resJoin = new Join("SystemInfo", "Resources", workstationId, resourceId, 1);
    sql.addJoin(resJoin);
      
    String[] ciId = {"CIID"};
    Join ciwJoin = new Join("Resources","CI", ciId, ciId, 1);
    sql.addJoin(ciwJoin);
      
    String[] softwareId = {"SOFTWAREID"};
    Join swJoin = new Join("SoftwareInfo","SoftwareList", softwareId, softwareId, 2);
    sql.addJoin(swJoin);

    Join crJoin = new Join("CI","CIRelationships", ciId, ciId, 1);
    sql.addJoin(crJoin);
    
    String[] ciId2 = {"CIID2"};
    Join swcrJoin = new Join("CIRelationships","SoftwareInstallation", ciId2, ciId, 2);
    sql.addJoin(swcrJoin);
    
    // CI is joined twice, so the related software CI gets the alias SWCI, which fixSWInstallation
    // reads by that name.
    Join swciJoin = new Join("CIRelationships","CI", ciId2, ciId, "CIRelationships", "SWCI", 2);
    sql.addJoin(swciJoin);

    // Filters on SoftwareList.CITYPEID and SoftwareInfo.CIID, each compared with null.
    Criteria swciCriteria = new Criteria(Column.getColumn("SoftwareList", "CITYPEID"), null, 1); 
    swciCriteria = swciCriteria.and(new Criteria(Column.getColumn("SoftwareInfo", "CIID"), null, 0));
    sql.setCriteria(swciCriteria);
    
    sql.addSelectColumn(Column.getColumn("SystemInfo", "*"));
    sql.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
    sql.addSelectColumn(Column.getColumn("SoftwareList", "*"));
    sql.addSelectColumn(Column.getColumn("Resources", "*"));
    sql.addSelectColumn(Column.getColumn("CI", "*"));
    sql.addSelectColumn(Column.getColumn("CIRelationships", "*"));
    sql.addSelectColumn(Column.getColumn("SoftwareInstallation", "*"));
    sql.addSelectColumn(Column.getColumn("SWCI", "*"));
    
    DataObject dObject = DataAccessUtil.getInstance().get(sql);
    return dObject;
  }
  
  /**
   * Finds the Resources row for the workstation and its CI row. For each SoftwareInfo row of that
   * workstation, it scans the CI's relationships for a software CI whose name contains the
   * software name.
   */
  private DataObject fixSWInstallation(Long workstationId, DataObject wDO) throws Exception {
    Row wRow = wDO.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), workstationId, 0));
    Row ciRow = wDO.getRow("CI", wRow);

    Iterator swIt = wDO.getRows("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, 0));
    while (swIt.hasNext()) {
      Row siRow = (Row) swIt.next();
      Long softwareId = (Long) siRow.get("SOFTWAREID");
      String softwareName = (String) wDO.getValue("SoftwareList", "SOFTWARENAME", siRow);
      
      Iterator crIt = wDO.getRows("CIRelationships", ciRow);
      while (crIt.hasNext()) {
        Row crRow = (Row) crIt.next();
        Row swciRow = wDO.getRow("SWCI",crRow);
        Long swciId = (Long) swciRow.get("CIID");
        String swciName = (String) swciRow.get("CINAME");
        // The CIID null check makes the first matching relationship win, and later matches for the
        // same SoftwareInfo row are skipped. For example, software named Editor matches a CI named
        // Editor Pro, and that CI's id is stored.
        if (swciName.contains(softwareName) && siRow.get("CIID") == null) {
          siRow.set("CIID", swciId);
          // The change is written to the database by the single update in updateSoftwareInfo.
          wDO.updateRow(siRow);
          logger.log(Level.INFO, "Updating CIID in SoftwareInfo Row with swId "+softwareId+" and workstationid "+workstationId);
        }
      }
    }
    return wDO;
  }
}
