/*
 * Scheduled cleanup of attachment storage in two independent passes, each with its own catch so a
 * failure in one does not stop the other. The first pass walks the server's bin/Attachments
 * directory and deletes files older than the configured retaining time. The second pass pages
 * through SDeskAttachment rows that match the cleanup criteria. For each row it deletes the stored
 * file, plus its parent directory if that becomes empty, and then deletes the batch of rows by id.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AttachmentCleanupScheduleTask implements Task {
	Logger logger = Logger.getLogger(AttachmentCleanupScheduleTask.class.getName());
	
	public AttachmentCleanupScheduleTask() {
		super();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void executeTask(TaskContext context) {
		
		logger.log(Level.INFO,"Thread name is : {0}",Thread.currentThread().getName());
		logger.log(Level.INFO,"AttachmentCleanupSchedule start..");
		
		try {
			String directory = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "bin" + File.separator + "Attachments";
			Long time = Long.parseLong(ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("RETAINING_TIME_FOR_TEMPORARY_FILES"));
			// The config value is in minutes. For example, 30 minutes gives now minus 1,800,000
			// ms, and any file whose lastModified is older than that is deleted.
			Long timeInMilliSeconds = System.currentTimeMillis() - time*60000; 				// Retaining time is given in minutes
			logger.log(Level.INFO, "Deleting files that are added before -"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timeInMilliSeconds));
			
			deleteDir(new File(directory),timeInMilliSeconds);
			
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in AttachmentCleanupSchedule");
			e.printStackTrace();
		}
		
		try {
			
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
			sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
			sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));
			Criteria crit = new Criteria(Column.getColumn("SDeskAttachment", "IS_ENTITY_ASSOCIATED"), false, QueryConstants.EQUAL);
			// 8*3600*1000 is 28,800,000 ms, or eight hours. As chained here, the criteria select
			// unassociated attachments older than eight hours, or any row flagged ISDELETED.
			crit = crit.and(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHEDON"), (System.currentTimeMillis()-((8*3600)*1000)), QueryConstants.LESS_THAN));
			crit = crit.or(new Criteria(Column.getColumn("SDeskAttachment", "ISDELETED"), true, QueryConstants.EQUAL));
			sql.setCriteria(crit);
			Integer batchCount = Integer.parseInt(ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("Attachment_Cleanup_Batch_Count"));
			// Each fetch returns at most the configured batch count of rows, starting at offset 0.
			sql.setRange(new Range(0,batchCount));
			
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			// The same query is re-run after each batch is deleted. Removed rows drop out of the
			// results, so offset 0 keeps yielding the next batch until none are left.
			while(dObj != null && !dObj.isEmpty()){
				Long[] ids = new Long[dObj.size("SDeskAttachment")];
				int i=0;
				Iterator iter = dObj.getRows("SDeskAttachment");
				while(iter.hasNext())
				{
					Row row = (Row)iter.next();
					String path = (String)(row.get("ATTACHMENTPATH"));
					try {
						String fullPath = AttachmentUtil.getInstance().getAbsolutePath(path);
						//Password protected attachments are stored under a different file name
						if(!MDHSettings.getInstance().isAssetBuild() && AttachmentUtil.getInstance().isAttachmentsStoredAsPasswordProtected()){
							fullPath = AttachmentUtil.getInstance().getPasswordProtectedFileName(fullPath);
						}
						File file = new File(fullPath);
						
						if(file.exists())
						{
							boolean isDeleted = file.delete();
							if(isDeleted)
							{
								//Delete parent directory. It may contain one or more files
								file = file.getParentFile();
								// File.delete fails on a non-empty directory, so the directory is
								// removed only when the deleted file was its last entry.
								if(file.isDirectory() && file.list().length == 0)
								{
									file.delete();
								}
							}
						}
					} catch (SecurityException e) {
						e.printStackTrace();
						ServiceDeskUtil.getInstance().populateSystemLog("Attachment", "AttachmentCleanupSchedule", "Attachment delete failure.\n Path is "+path, e.getMessage(), 1, 3);
					}
					// The id is recorded even if the file was missing or a SecurityException was
					// caught, so the row is still deleted from the table.
					ids[i++] = (Long)row.get("ATTACHMENTID");
				}
				Criteria criteria = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"),ids,QueryConstants.IN);
				DataAccessUtil.getInstance().delete(criteria);
				dObj = DataAccessUtil.getInstance().get(sql);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in AttachmentCleanupSchedule");
			e.printStackTrace();
		}
		logger.log(Level.INFO,"AttachmentCleanupSchedule end..");
	}
	
	/**
	 * Walks the tree depth-first, deleting each file older than the cutoff and logging each failed
	 * delete to the system log. It then tries to delete the directory itself, which succeeds only
	 * if it is now empty. A null from listFiles, for a missing or unreadable directory, skips the
	 * loop.
	 */
	private void deleteDir(File dir, Long timeInMilliSeconds) throws SecurityException, Exception{
	    File[] files = dir.listFiles();
	    if(files != null){
	    	for(File f : files){
	    		if(f.isDirectory()){
	    			deleteDir(f, timeInMilliSeconds);
	    		}
	    		else{
	    			try{
	    				if(f.lastModified() < timeInMilliSeconds){
	    					boolean deleteSuccess = f.delete();
	    					if(!deleteSuccess){
	    						ServiceDeskUtil.getInstance().populateSystemLog("Attachment", "AttachmentCleanupSchedule", "Attachment delete failure.\n Path is "+f.getPath(), "", 1, 3);
	    					}
	    				}
	    			}catch(Exception e){
	    				e.printStackTrace();
	    				ServiceDeskUtil.getInstance().populateSystemLog("Attachment", "AttachmentCleanupSchedule", "Attachment delete failure.\n Path is "+f.getPath(), e.getMessage(), 1, 3);
	    			}
	    		}
	    	}
	    }
	    // This includes the top Attachments directory itself once it has no entries left.
	    try {
			dir.delete();
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while deleting directory -"+ dir.getName());
			e.printStackTrace();
		}
	}

	@Override
	public void stopTask() {
		
	}
}
