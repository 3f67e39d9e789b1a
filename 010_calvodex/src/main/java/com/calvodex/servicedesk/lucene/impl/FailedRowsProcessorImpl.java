/*
 * Rebuilds search-index entries on request. requestForFullChanges groups failed entity ids by
 * module and resends their current data in batches. sendAllDocDetails restores the index from the
 * newest successful backup and then starts a full reindex. Both rely on the LuceneIndexUtil
 * singleton for module settings, data lookup, restore and reindex, and requestForFullChanges
 * pushes data out through OPIndexAgentAPI. notifyIndexStatus is empty and getInValidatedResults
 * returns an empty list.
 */
package com.calvodex.servicedesk.lucene.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.zoho.agent.OPIndexAgentAPI;
import com.adventnet.zoho.agent.SearchServiceAPI;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FailedRowsProcessorImpl implements  SearchServiceAPI{
    Logger logger = Logger.getLogger(FailedRowsProcessorImpl.class.getName());

    @Override
    public boolean requestForFullChanges(JSONArray requestFullChangeArray) throws Exception {
        // Maps module id to that module's primary keys. Each set is a reverse-ordered TreeSet, so
        // duplicate keys collapse and keys are later sent from largest to smallest.
        HashMap<Long, Set<Long>> failedRows = new HashMap<>();
        for (int i =0;i<requestFullChangeArray.length();i++) {
            JSONObject changeObject = (JSONObject) requestFullChangeArray.get(i);
            String entityId = changeObject.getString("ENTITY_ID");
            if (entityId != null && !entityId.isEmpty()) {
                // ENTITY_ID holds the primary key and module id joined by an underscore, so "42_7"
                // gives pkId 42 and moduleId 7. A value with no underscore or a non-numeric part
                // throws, which ends the whole call.
                String[] entity = entityId.split("_");
                Long pkId = Long.parseLong(entity[0]);
                Long moduleId = Long.parseLong(entity[1]);
                if (failedRows.containsKey(moduleId)) {
                    failedRows.get(moduleId).add(pkId);
                } else {
                    Set<Long> pkIds = new TreeSet<Long>(Collections.reverseOrder());
                    pkIds.add(pkId);
                    failedRows.put(moduleId,pkIds);
                }
            }
        }
        for(Long moduleId : failedRows.keySet()) {
            int indexQuerySize;
            // Asset CMDB modules use a fixed batch size of 100. Other modules read the
            // IndexquerySize setting, which must parse as an int.
            if (LuceneIndexUtil.getInstance().isAssetCMDB(moduleId)) {
                indexQuerySize = 100;
            } else {
                indexQuerySize = Integer.parseInt(LuceneIndexUtil.getInstance().getLuceneSettingValue("IndexquerySize"));
            }
            Set<Long> pkIds = failedRows.get(moduleId);
            Set<Long> pkSubList = new TreeSet<>(Collections.reverseOrder());
            // i counts the ids seen so far, so the final partial batch is also flushed. With a
            // batch size of 100 and 250 ids, batches of 100, 100 and 50 are fetched.
            int i =0;
            for(Long id : pkIds) {
                pkSubList.add(id);
                // Send a batch when it is full or when the last id has been added
                if (pkSubList.size() == indexQuerySize || i == pkIds.size()-1) {
                    JSONArray dataJsonArr = LuceneIndexUtil.getInstance().getModuleData(moduleId,pkSubList);
                    // An empty result sends no bulk change. The batch is cleared either way, so
                    // the next id starts a fresh batch.
                    if (!dataJsonArr.isEmpty()) {
                        OPIndexAgentAPI.notifyBulkChange(dataJsonArr);
                    }
                    pkSubList.clear();
                }
                i++;
            }
        }
        // Returns true once every module has been processed; failures surface as exceptions
        // instead.
        return true;


    }

    @Override
    public void notifyIndexStatus(String ZSOID, List<Long> notifyIDs, int status) {
    }

    @Override
    public ArrayList<String> getInValidatedResults(JSONArray results, String userId, JSONObject jsonObject) {
        return new ArrayList<>();
    }

    @Override
    public boolean sendAllDocDetails(String module) {
        try{
            SelectQuery sql= new SelectQueryImpl(Table.getTable("SearchBackupSchedule"));
            sql.addSelectColumn(Column.getColumn("SearchBackupSchedule", "SEARCHBACKUPID"));
            sql.addSelectColumn(Column.getColumn("SearchBackupSchedule", "CREATEDDATE"));
            sql.addSelectColumn(Column.getColumn("SearchBackupSchedule", "STATUS"));
            sql.addSelectColumn(Column.getColumn("SearchBackupSchedule", "BACKUPFILEPATH"));
            sql.addSelectColumn(Column.getColumn("SearchBackupSchedule", "PASSWORD"));
            Criteria criteria = new Criteria(Column.getColumn("SearchBackupSchedule", "STATUS"), "SUCCESS", 0);
            sql.setCriteria(criteria);
            // Passing false sorts CREATEDDATE in descending order, so getFirstValue below reads
            // the newest backup with SUCCESS status.
            SortColumn sortColumn = new SortColumn(Column.getColumn("SearchBackupSchedule", "CREATEDDATE"), false);
            sql.addSortColumn(sortColumn);
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            // With no matching backup there is nothing to restore, and false is returned.
            if (dataObject == null || dataObject.isEmpty() || !dataObject.containsTable("SearchBackupSchedule")) {
                return false;
            } else {
                String backupFilePath = (String) dataObject.getFirstValue("SearchBackupSchedule", "BACKUPFILEPATH");
                String password = (String) dataObject.getFirstValue("SearchBackupSchedule", "PASSWORD");
                LuceneIndexUtil.getInstance().restoreIndexFromBackup(backupFilePath,password);
                // The full reindex is triggered only after the restore call returns without
                // throwing.
                LuceneIndexUtil.getInstance().triggerFullReindex();
                return true;
            }
        }catch (Exception e){
            // Any failure in the query, restore or reindex is logged and reported as false rather
            // than thrown.
            logger.log(Level.SEVERE,"Exception in sendAllDocDetails",e);
            return false;
        }
    }
}
