/*
 * Scheduled task that deletes web remote recording folders older than a set number of days. It
 * lists the subdirectories of webremoterecordedfiles under the server root and reads each name as
 * a yyyyMMdd date. For each folder past the limit it deletes the files inside, then the folder,
 * then the RDPSessionRecordInfo rows selected by a FILENAME criterion built from the folder name.
 * The limit comes from WebRemoteUtil and falls back to 30.
 */
package com.adventnet.servicedesk.software.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebRemoteCleanUpSchedule implements Task{

    Logger logger = Logger.getLogger(WebRemoteCleanUpSchedule.class.getName());
    /**
     * Assigned at the start of each run and read by isOldDirectory, so it must be set before any
     * folder is checked.
     */
    int timePeriodIndays;
    public WebRemoteCleanUpSchedule(){}

	@Override
	public void executeTask(TaskContext taskContext) {
		logger.log(Level.INFO, "Executing WebRemoteCleanUpSchedule in Thread : {0}", Thread.currentThread().getName());
		try {
			String rootDir = SDDataManager.getInstance().getRootDir();
			File file = new File(rootDir + File.separator + "webremoterecordedfiles");

			FilenameFilter fileFilter = new FilenameFilter() {
				@Override
				public boolean accept(File current, String name) {
					return new File(current, name).isDirectory();
				}
			};
			ServiceDeskUtil.getInstance().getGlobalConfigCache();
			
			
			Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "WEBREMOTE", 0,false);
			c1 = c1.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLEANUP", 0,false));
			String timePeriod = WebRemoteUtil.getInstance().getWebRemoteCleanUpDays();
			try{
				// Any value that does not parse as an int, null included, gives the 30-day
				// default.
				timePeriodIndays = Integer.parseInt(timePeriod);
			}
			catch(Exception e){
				timePeriodIndays = 30;
			}
			String[] directories = file.list(fileFilter);
			DateFormat df = new SimpleDateFormat("yyyyMMdd");
			// Formatting now and parsing it back cuts the current time to midnight, so both sides
			// of the comparison are whole days.
			String dateStr = df.format(System.currentTimeMillis());
			Date currDate = df.parse(dateStr);
			if (directories != null && directories.length > 0) {
				for(int i = 0; i < directories.length; i++){
					String dirName = directories[i];
					// A folder name that is not a yyyyMMdd date makes parse throw. The outer catch
					// then logs it, and the remaining folders are skipped for this run.
					Date dirDate = df.parse(dirName);
					if(isOldDirectory(currDate,dirDate)){
						String dirPath = rootDir + File.separator + "webremoterecordedfiles" + File.separator + dirName;
						File deleteDir = new File(dirPath);
						// The folder's direct children are deleted first, because File.delete
						// removes a directory only when it is empty.
						String[] fileList = deleteDir.list();
						if(fileList!=null)
						{
							for(String fileName : fileList){
								File currentFile = new File(deleteDir.getPath(),fileName);
								currentFile.delete();
							}
						}
						deleteDir.delete();
						
						//clean up db
						String fileName = "*" + dirName + "*";
						Criteria delCri = new Criteria(Column.getColumn("RDPSessionRecordInfo", "FILENAME"), fileName, 2);
						logger.log(Level.INFO, "Clean up web remote recoderd videos - delete query being executed {0}", delCri);
						ResourcesUtil.getInstance().delete(delCri);
					}
				}
			}
			else{
				logger.log(Level.INFO, "*********  Web remote Web remote directory is empty.");
			}
			logger.log(Level.INFO, "*********  Web remote clean up task completed.");
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Error when executing WebRemoteCleanUpSchedule ", e.getMessage());
		}
	}
	
	private boolean isOldDirectory(Date currDate , Date dirDate) throws Exception{
		// Whole days, cut toward zero. With the default of 30, a folder dated 31 days back gives
		// 31 and is deleted. One dated 30 days back gives 30 and is kept, because the test is
		// strictly greater.
		int diff = (int) ((currDate.getTime()-dirDate.getTime()) / (1000 * 60 * 60 * 24));
		if(diff>timePeriodIndays){
			return true;
		}
		return false;
	}

	@Override
	public void stopTask() {}
	
}
