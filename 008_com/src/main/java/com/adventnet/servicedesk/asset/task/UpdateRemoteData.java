/*
 * Scheduled task that moves asset data between remote servers and a central server, choosing its
 * role from GlobalConfig. On a remote server whose RemoteDataSchedule status is enabled, it
 * exports devices to a file and sends that file. When IsRemoteServer is not "true", it imports
 * every CentralDataInfo row marked Received under that row's portal and site and records Imported
 * or Import Failed, with AssetUtil.isRemoteDataProcessing set around the import.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateRemoteData implements Task {
	
	private Logger logger = Logger.getLogger(UpdateRemoteData.class.getName());

	public void executeTask(TaskContext taskcontext){
		logger.log(Level.INFO,"Executing UpdateRemoteData in thread : {0}", Thread.currentThread().getName());
        String isRemoteServer = "false";
        String remoteDataSchedule = "disabled";
		try{
			// Fetches the IsRemoteServer rows plus the RemoteDataSchedule row whose parameter is
			// STATUS; the defaults stay "false" and "disabled" when rows are missing.
			Criteria criteria = new Criteria(new Column("GlobalConfig","CATEGORY"),"IsRemoteServer",0);
			Criteria criteria2 = new Criteria(new Column("GlobalConfig","CATEGORY"),"RemoteDataSchedule",0);
			criteria2 = criteria2.and(new Criteria(new Column("GlobalConfig","PARAMETER"),"STATUS",0));
			criteria = criteria.or(criteria2);
			DataObject gcDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
			if(gcDO.containsTable("GlobalConfig")){
				Iterator globalConfigRows = gcDO.getRows("GlobalConfig");
				while(globalConfigRows.hasNext()){
					Row gcRow = (Row) globalConfigRows.next();
					String category = (String) gcRow.get("CATEGORY");
					String paramvalue = (String) gcRow.get("PARAMVALUE");
					if(category.equals("IsRemoteServer")){
						isRemoteServer = paramvalue;
					}
					else{
						remoteDataSchedule = paramvalue;
					}
				}
			}
			// A remote server with the schedule disabled does nothing; every other value of
			// isRemoteServer, including the default, takes the central path.
			if(isRemoteServer.equals("true")){
				if(remoteDataSchedule.equals("enabled")){
					pushDataToCentralServer();
				}
			}
			else{
			    AssetUtil.isRemoteDataProcessing = true;
				processReceivedDataInCentralServer();
			    AssetUtil.isRemoteDataProcessing = false;
			}					
		}
		catch(Exception e){
			// The log message names the role that was read before the failure.
			if(isRemoteServer.equals("true")){
				logger.log(Level.SEVERE, "Exception while exporting and pushing data to central server." ,e);
			}
			else{
				logger.log(Level.SEVERE, "Exception while processing data in the central server." ,e);
			}
		}
	}
	
	private void pushDataToCentralServer() throws Exception{
		logger.log(Level.INFO,"Exporting and pushing data to central server started.");
		// The file name returned by the export is passed straight to the send call.
		String fileName = ExportImportUtil.getInstance().exportDevices();
		ExportImportUtil.getInstance().sendDataToServer(fileName,true);
	}
	
	private void processReceivedDataInCentralServer() throws Exception{
		logger.log(Level.INFO,"Processing Imported data to central server started.");
		Criteria criteria = new Criteria(new Column("CentralDataInfo","IMPORTSTATUS"),"Received",0);
		DataObject cdsDO = DataAccessUtil.getInstance().get("CentralDataInfo", criteria);
		if(cdsDO.containsTable("CentralDataInfo")){
			String exportDir = SDDataManager.getInstance().getRootDir()+"remotedata";
			Iterator cdsRows = cdsDO.getRows("CentralDataInfo");
			while(cdsRows.hasNext()){
				Row cdsRow = (Row) cdsRows.next();
				String data = (String) cdsRow.get("DATA");
				String site = null;
				Long siteId = (Long) cdsRow.get("SITEID");
				Long portalId = (Long) cdsRow.get("HELPDESKID");
				// Rows without a portal are imported into the default helpdesk, and a null site id
				// is passed on as a null site.
				if(portalId == null) {
					portalId = MDHSettings.getInstance().getDefaultHelpdeskId();
				}
				if(siteId != null){
					site = siteId.toString();
				}
				try{
					MDHThreadLocal.loadHelpdeskDetails(portalId);
					// Each file is read from the remotedata folder under the root dir, using the
					// DATA column as its name.
					ExportImportUtil.getInstance().importDevices(exportDir+File.separator+data,site);
					ExportImportUtil.getInstance().updateCentralDataStatus(cdsRow, "Imported", "");
				}
				catch(Exception e){
					// On failure the zip is renamed with a _failed suffix and the row is marked
					// Import Failed with the exception message, so that row no longer matches
					// Received.
					renameFailedRemoteData(exportDir,data);
					ExportImportUtil.getInstance().updateCentralDataStatus(cdsRow, "Import Failed", e.getMessage());
					e.printStackTrace();
				} finally {
				    MDHThreadLocal.remove();
				}
			}
			// Handle data received while this batch was being imported
			processReceivedDataInCentralServer();
		}
	}
	
	private void renameFailedRemoteData(String exportDir,String zipFile){
		// Takes the text before the first ".zip", e.g. "site1.zip" becomes "site1_failed.zip"; a
		// rename that fails is not logged.
		String name = zipFile.split("\\.zip")[0];
		File oldFile = new File(exportDir+ File.separator + zipFile);
		File newFile = new File(exportDir+ File.separator + name + "_failed.zip");
		if(oldFile.renameTo(newFile)){
			logger.log(Level.INFO,"File name renamed successfully");
		}     
	}

	@Override
	public void stopTask() {
		
	}

}
