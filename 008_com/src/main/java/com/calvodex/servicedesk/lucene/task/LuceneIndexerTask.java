/*
 * Runs as a task-engine job that, when Lucene search is enabled, reads the configured search
 * modules and indexes documents for each one by its module id and base table, all through the
 * LuceneIndexUtil singleton. Errors from any step end the run and are printed instead of thrown.
 */
package com.calvodex.servicedesk.lucene.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class LuceneIndexerTask implements Task {
    private Logger logger = Logger.getLogger(LuceneIndexerTask.class.getName());
    
    public LuceneIndexerTask() {
        logger.log(Level.INFO, "LuceneIndexerTask instantiated. ");
    }
    
    public void executeTask(TaskContext context) {
        Transaction txn = null;
        try {
            // The enabled check is made on every run, so switching search off stops indexing
            // without unscheduling the task.
            boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled(true);
            if(isEnableLucene){
                DataObject dObj = LuceneIndexUtil.getInstance().getSearchModules();
                // A null result, or one without SearchModule rows, leaves nothing to index.
                if (dObj != null && dObj.containsTable("SearchModule")) {
                    Row row = null;
                    Long moduleId = null;
                    String baseTable = null;
                    Iterator it = dObj.getRows("SearchModule");
                    while (it.hasNext()) {
                        row = (Row) it.next();
                        moduleId = (Long) row.get("MODULEID");
                        baseTable = (String) row.get("BASETABLE");
                        LuceneIndexUtil.getInstance().indexDocuments(moduleId, baseTable);
                    }
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        
    }
    
    public void stopTask() {
        logger.log(Level.INFO, "LuceneIndexerTask ---> stopTask() called ... ");
    }
}
