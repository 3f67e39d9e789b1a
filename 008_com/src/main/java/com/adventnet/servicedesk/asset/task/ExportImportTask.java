package com.adventnet.servicedesk.asset.task;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class is implemented from Task interface to export and import data
 * @see Task
 */
public class ExportImportTask implements Task {

    private Logger logger = Logger.getLogger(ExportImportTask.class.getName());

    /**
     * Executing this task schedules the UpdateRemoteData task, unless remote data
     * is already being processed or schedule compliance is running
     */
    public void executeTask(TaskContext context) {

        try {
            // Returns without logging while remote data is already being processed, so a second
            // UpdateRemoteData is not started alongside it.
            if(AssetUtil.isRemoteDataProcessing){
            	return;
            }
            // Scheduling is also skipped while schedule compliance runs; only this skip is logged.
            if(!ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()){
            	logger.log(Level.INFO, "Executing Export and Import task in thread : {0}", Thread
            			.currentThread().getName());
            	ResourcesUtil rUtil = ResourcesUtil.getInstance();
            	Scheduler sc = rUtil.getTaskEngine();
            	// UpdateRemoteData runs as its own asynchronous task; this method returns without
            	// waiting, so its failures are not caught here.
            	sc.executeAsynchronously(rUtil.getTaskClassName("UpdateRemoteData"), 10l, null, null, new Integer(-1), null, "Asset");
            }else{
            	logger.log(Level.INFO, "schedule compliance is running when ExportImportTask ---> execute.");
            }

        }
        catch(Exception ex){
            logger.log(Level.SEVERE,"Exception while exporting and pushing data to central server.",ex);
        }
    }


    public void stopTask() {
    }

}
