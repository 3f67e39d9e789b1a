/*
 * Runs as a scheduled task that checks how full the host disk is, how large the SQL Server
 * transaction log is and, on Windows, how fragmented the current drive is, and emails HTML
 * warnings through DBMonitoring.notifySystemError when configured limits are crossed. executeTask
 * runs the three checks in that order, and each check has its own try block so a failure in one
 * does not stop the next. The bnd field is set at the start of each run and read by the disk and
 * log checks. On Postgres the database size is written to the system log every run, and the next
 * run reads it back to spot a large shrink.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.perf.DBMonitoring;
import com.calvodex.servicedesk.perf.HeapDumper;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public class DiskSpaceLogFileSizeNotificationTask implements Task{
	/**
	 * Logs under the logger named after PerformanceMonitoringTask. It must stay declared above
	 * FRAGMENTATION_THRESHOLD_PERCENT, because that field's initializer can log through it during
	 * class initialization.
	 */
	private static final Logger LOGGER = Logger.getLogger(PerformanceMonitoringTask.class.getName());
	/**
	 * Resource bundle for the current user. It stays null until executeTask builds it, so
	 * diskSpaceNotification, logFileSizeNotification and diskIOCheck depend on executeTask having
	 * run first.
	 */
	SDResourceBundle bnd = null;
        /**
         * Matches file names ending in .sql or .zip. diskSpaceNotification uses it to count
         * leftover backup files beside the installation.
         */
        private Pattern pattern = Pattern.compile(".*\\.(sql|zip)");
	/**
	 * Read once when the class loads, so a changed config value has no effect until the class is
	 * loaded again.
	 */
	private static final int FRAGMENTATION_THRESHOLD_PERCENT = getDiskFragmentationThreshold();
	@Override
	public void executeTask(TaskContext taskContext) {
		// With the load balancer enabled, the schedule is also invoked on the app server by
		// template name, and the local checks below still run afterwards.
		if (AELoadbalancerUtil.getInstance().isEnabled()) {
            AELoadbalancerUtil.getInstance().invokeScheduleToAppServer("DiskSpaceLogFileSizeNotificationTemplate");
        }
		try {
		    // The bundle is rebuilt on every run. If building it throws, diskSpaceNotification is
		    // skipped, but logFileSizeNotification still runs with whatever bnd already held.
		    bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		    diskSpaceNotification();
		}
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Sending Disk usage notification FAILED", e);
        }
        try {
        	logFileSizeNotification();
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "LogFile Size Threshold crossed  notification FAILED ", e);
        }
        try {
            checkDiskFragmentation();
	}
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Disk Fragmentation check/notification FAILED", e);
	}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		LOGGER.log(Level.INFO, "stop task called for diskspace and logfilesize notification");
	}
	public void diskSpaceNotification() throws Exception {
	    LOGGER.log(Level.INFO,"Going to check disk usage... ");
	    // On Windows the checked volume is the root of the working directory's drive; on other
	    // systems it is the product root directory.
	    File home = getCurrentDrive();
		if(!(System.getProperty("os.name").toLowerCase().contains("windows"))) {
			home =  new File(SDDataManager.getInstance().getRootDir()); 
		}
		String dbname=ConnectionUtil.getDBName();
		String homeFolder="ServiceDesk";
		// The checks run in order, so a later match wins. An MSP license overrides SCP, which
		// overrides the asset build.
		if(ServiceDeskUtil.getInstance().isAssetBuild()) {
		    homeFolder="AssetExplorer";
		}
		if(ServiceDeskUtil.isSCPLicense()) {
		    homeFolder="SupportCenterPlus";
		}
		if(ServiceDeskUtil.isMSPLicense()) {
		    homeFolder="MSPDesk";
		}
		String separator = File.separator;
		boolean isPostgres= false;
		Long dbSize=0L;
		// Only Postgres gets a size measurement; on other servers dbSize stays 0 and isPostgres
		// stays false.
		if(ConnectionUtil.getActiveDBServer().equalsIgnoreCase("postgres")) {
			 dbSize=DBMonitoring.getInstance().getDBSize();
			 isPostgres = true;
		}
		Long freeSpace = home.getFreeSpace();
		Long totalSpace = home.getTotalSpace();
		Long occupiedSpace = (totalSpace - freeSpace);
		
		// Integer.valueOf throws on a non-numeric value, which aborts this check and is logged by
		// executeTask. A numeric value outside 1 to 100 is replaced by 80.
		int diskSpaceThreshold = Integer.valueOf(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("DiskSizeThreshold", "DiskSpaceNotification"));
        if( diskSpaceThreshold < 1 || diskSpaceThreshold > 100) {
        	diskSpaceThreshold = 80;
        	LOGGER.log(Level.INFO, "Invalid Disk usage threshold. Setting threshold to default value.");
        }      
        
		// Integer percentage of used space. For example, total 500 GB and free 80 GB gives 420 *
		// 100 / 500 = 84, which exceeds a threshold of 80 and triggers the warning.
		if ((occupiedSpace * 100 / totalSpace) > diskSpaceThreshold) {
			LOGGER.log(Level.INFO, "Crossed Disk usage threshold. Going to send notification. ");
			// Bytes are divided by 1024^3 as a double to get GB with two decimals, so 53687091200
			// bytes prints as 50.00.
			LOGGER.log(Level.INFO, "Of total {0} GB in drive {1}, available free space is {2} GB.", new Object[]{String.format("%.2f", totalSpace/(1024*1024*1024.0)), home, String.format("%.2f", freeSpace/(1024*1024*1024.0))});

			// Even above the threshold, no email or system-log entry is produced unless the
			// PerformanceEmailNotification ISENABLED value is true.
			boolean isNotificationRequired = Boolean.parseBoolean(StabilityGlobalConfigUtil.getInstance()
					.getStabilityConfigValueFromCache("ISENABLED", "PerformanceEmailNotification"));
			if(isNotificationRequired) {
				String title = bnd.getString("sdp.notification.diskspacethreshold.warning");				
				StringBuilder content = new StringBuilder(bnd.getString("sdp.notification.diskspacethreshold.content1", new Object[]{"<p style=\"margin-bottom: 10px; margin-top: 0;\">", "</p>"}));
				if(AELoadbalancerUtil.getInstance().isEnabled()) {
					String appserver_name=AELoadbalancerUtil.getInstance().getCurrentServerDetails().getString("NAME");
					content.append("Server Name: "+appserver_name+"<br>");
				}
				
				content.append("Disk Drive: "+home+""
						+ "<br>Available Free Space: "+String.format("%.2f", freeSpace/(1024*1024*1024.0))+" GB<br> Total Space "+ String.format("%.2f", totalSpace/(1024*1024*1024.0)) +" GB");
				// Database advice is added only for Postgres when the StartDBServer setting is
				// true, meaning the database files sit under the installation.
				if(isPostgres
					    && Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("StartDBServer"))){
						boolean displayDatabaseInfoContent = true;
						Long MEGA = 1024*1024l;
						// This is read before the current size is logged at the end of this
						// method, so it returns the size stored by an earlier run.
						Long[] previousDayDBSize = getPreviousDayDBSize();
							// Fires when the database is more than 10240 MB smaller than the last
							// stored size. For example, 30000 MB before and 18000 MB now gives
							// 12000 > 10240. Element 0 is null when no earlier size was stored.
							if (previousDayDBSize[0] != null && ((previousDayDBSize[0] / MEGA) - (dbSize / MEGA)) > (10 * 1024l)) {
								content.append(bnd.getString("sdp.notification.diskspacethreshold.content2", new Object[]{"<p style=\"margin-bottom: 10px; margin-top:20px\"><strong>","</strong></p>" }));
								// Records that the content2 heading is already in the message, so
								// the pgsql block below does not add it a second time.
								displayDatabaseInfoContent = false;
								content.append(bnd.getString("sdp.notification.diskspacethreshold.content3", new Object[]{"<p style=\"margin-bottom: 10px; margin-top: 0; line-height: 1.5;\">",dbname,(dbSize / MEGA),new Date(previousDayDBSize[1].longValue()),"<br>" }));
							}
                                                // The Postgres data directory is resolved relative
                                                // to the parent of the working directory. When it is
                                                // missing, its size counts as 0 MB.
                                                File pg_dataDirectory  = new File(System.getProperty("user.dir")+File.separator+".."+File.separator+"pgsql"+File.separator+"data"+File.separator);
                                                Long pg_dataDirectorySize = 0L;
                                                if(pg_dataDirectory.exists()) {
                                                   pg_dataDirectorySize = FileUtils.sizeOfDirectory(pg_dataDirectory)/MEGA;
                                                }
                                                Long totalSpaceinMB = occupiedSpace/MEGA;
                                                // Checks whether the data directory takes more than
                                                // half of the used disk space (occupiedSpace in MB,
                                                // despite the variable name). For example, 250000 MB
                                                // of data on 400000 MB used gives 62 > 50.
                                                if((pg_dataDirectorySize*100L/totalSpaceinMB) > 50L) {
                                                    if(displayDatabaseInfoContent) {
                                                        content.append(bnd.getString("sdp.notification.diskspacethreshold.content2", new Object[]{"<p style=\"margin-bottom: 10px; margin-top:20px\"><strong>","</strong></p>" }));
                                                    }
                                                    content.append(bnd.getString("sdp.notification.diskspacethreshold.content4", new Object[]{"<br>",homeFolder ,separator , pg_dataDirectorySize , "</p>" }));
						    content.append(bnd.getString("sdp.notification.diskspacethreshold.content5", new Object[]{"<p style=\"margin-bottom: 10px; margin-top: 0; line-height: 1.5;\"><br><br>" ,dbname, "</p>" }));
                                                    // Lists the five user tables with the largest total
                                                    // size, which in Postgres includes indexes and TOAST
                                                    // data, as name and human-readable size pairs.
                                                    String tableQuery = "select relname as tablename,pg_size_pretty(pg_total_relation_size(relid)) as total_size from pg_catalog.pg_statio_user_tables order by pg_total_relation_size(relid) desc limit 5;";
                                                    content.append( SDQueryExecutor.execQuery(tableQuery, new SDQueryExecutor.SDDataSetTransformer<String>() {
                                                        @Override
                                                        public String transform(DataSet dbDataSet) throws SQLException {
                                                            // Builds an HTML table from the result set; each row
                                                            // adds a name cell and a size cell and closes the
                                                            // row.
                                                            StringBuilder text = new StringBuilder("<table  border=\"2\"><tr>");
                                                            while(dbDataSet.next()) {
                                                               text.append("<td>"+dbDataSet.getAsString("tablename")+"</td><td>"+dbDataSet.getValue("total_size")+"</td></tr>");
                                                            }
                                                             return text.toString()+"</table>";
                                                        }
                                                    }));
                                                }
				}
				// Makes sure the "possible junk" heading (content6) is added only once, whether
				// heap dumps, backup files or both are found.
				boolean displayPossibleJunkContent = true;
				// Heap dump files are counted in the working directory and, when it exists, in its
				// HeapDump subdirectory.
				int heapFilesCount = HeapDumper.getInstance().findHeapDumpFiles(System.getProperty("user.dir"));
                                String heapDumpdirectory = System.getProperty("user.dir")+File.separator+"HeapDump"+File.separator;
                                if(new File(heapDumpdirectory).exists()) {
                                    heapFilesCount = heapFilesCount + HeapDumper.getInstance().findHeapDumpFiles(heapDumpdirectory);
                                 }
				if(heapFilesCount > 0) {
					content.append(bnd.getString("sdp.notification.diskspacethreshold.content6", new Object[]{"<p style=\"margin-top:20px; margin-bottom: 10px; line-height: 1.5;\"><strong>",homeFolder ,"</strong></p>" }));
					displayPossibleJunkContent = false;
					content.append(bnd.getString("sdp.notification.diskspacethreshold.content7", new Object[]{"<p style=\"margin-bottom: 10px; margin-top: 0; line-height: 1.5;\">",homeFolder,separator }));
				}
                                int failedBackUpFilesCount = 0;
                                // Looks in the parent of the working directory for .sql or .zip
                                // files. The loop stops at the first match, so the count is either
                                // 0 or 1.
                                File files[] = new File(System.getProperty("user.dir")+File.separator+".."+File.separator).listFiles();
                                for(int numberOfFile = 0; numberOfFile < files.length; numberOfFile++) {
                                   Matcher matcher = pattern.matcher(files[numberOfFile].getName());
                                   if(matcher.matches()) {
                                       failedBackUpFilesCount++;
                                       break;
                                   }
                                }
                                
                                if(failedBackUpFilesCount > 0) {
                                    if(displayPossibleJunkContent) {
                                        content.append(bnd.getString("sdp.notification.diskspacethreshold.content6", new Object[]{"<p style=\"margin-top:20px; margin-bottom: 10px; line-height: 1.5;\"><strong>",homeFolder ,"</strong></p>" }));                
                                    }
                                    String supportMail = "helpdesk-support@vendor.example";
                                    // The support contact named in the message depends on whether
                                    // MDHSettings reports an asset build.
                                    if(MDHSettings.getInstance().isAssetBuild()){
                                        supportMail=" inventory-support@vendor.example";
                                    }
                                    content.append(bnd.getString("sdp.notification.diskspacethreshold.content8", new Object[]{"<br>",homeFolder ,supportMail, "</p>" }));
                                }
				content.append(bnd.getString("sdp.notification.diskspacethreshold.content9", new Object[]{"<p style=\"margin-top:20px; margin-bottom: 20px; line-height: 1.5;\">",diskSpaceThreshold,"</p>"}));
				content.append(bnd.getString("sdp.notification.common.configure", new Object[]{"<p style=\"margin-bottom: 10px; margin-top: 0; line-height: 1.5;\">"}));//No I18N
			    if(MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().getAllHelpdeskNames().size() > 1) { // checking multi active helpdesk count
				    content.append(bnd.getString("sdp.notification.common.performancesettings.inesm", new Object[]{"<br><strong>", homeFolder, "</strong></p>"}));
			  	}else {
				    content.append(bnd.getString("sdp.notification.common.performancesettings.innonesm", new Object[]{"<br><strong>", homeFolder, "</strong></p>"}));
			  	}
				// The HTML body is sent as a system error notification, and then the disk-usage
				// and current database-size entries are written to the system log.
				DBMonitoring.getInstance().notifySystemError(title, content.toString());
				LOGGER.log(Level.INFO, "Disk Space Notification email notification sent");
				ServiceDeskUtil.getInstance().populateSystemLog("Performance", "DiskUsage", "Disk Usage crossed threshold.E-mail sent.", "Threshold crossed.", 2, 1);
				ServiceDeskUtil.getInstance().populateSystemLog("Database", "DBSize", dbSize+"", "Daily schedule", 2, 1);
			}

		}else {
			LOGGER.log(Level.INFO, "Disk usage under threshold ");
		}
		// For Postgres the size is logged on every run, whether or not the threshold was crossed.
		// getPreviousDayDBSize reads this entry back on the next run.
		if(isPostgres) {
		    ServiceDeskUtil.getInstance().populateSystemLog("Database", "DBSize", dbSize+"", "Daily schedule", 2, 1);
		}
	}
	public void logFileSizeNotification() throws Exception {
		// Long.valueOf throws on a missing or non-numeric value, which aborts this check and is
		// logged by executeTask.
		long logFileThresholdinMB = Long.valueOf(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("LogFileSizeThreshold", "LogFileSizeNotification"));
		// the log file size is compared in 8 KB pages
	    long logFileThreshold = (logFileThresholdinMB*1024)/8 ;

		if ("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
			
			String databaseName = ConnectionUtil.getDBName();
			HashMap sqlDetails = DBMonitoring.getInstance().getGrowthandSize();
			// LOGFILE_SIZE is expected as a numeric string in 8 KB pages, so it is compared
			// directly with the page threshold.
			long size = Long.valueOf((String)sqlDetails.get("LOGFILE_SIZE"));
			if(size >= logFileThreshold) {
				LOGGER.log(Level.INFO, "Log File Size crossed threshold going to send notification");
				// Pages are converted back to MB with integer division. For example, 200000 pages
				// * 8 / 1024 gives 1562 MB.
				LOGGER.log(Level.INFO,"The size of ldf file is {0} MB and the size of the threshold is {1} MB for Database {2}.",new Object[]{Long.valueOf((size*8)/1024), Long.valueOf(logFileThresholdinMB), databaseName});
				boolean isNotificationRequired = Boolean.parseBoolean(StabilityGlobalConfigUtil.getInstance()
						.getStabilityConfigValueFromCache("ISENABLED", "PerformanceEmailNotification"));
				if(isNotificationRequired) {
					String title = bnd.getString("sdp.notification.logfilethreshold.warning");				
					StringBuilder content = new StringBuilder();
					LOGGER.log(Level.INFO, "Going to get RecoveryModel...");
					String recoveryModel = DBMonitoring.getInstance().getRecoveryModel();
					content.append(bnd.getString("sdp.notification.logfilethreshold.content1", new Object[]{"<p style=\"margin-bottom: 10px; margin-top:20px\">",recoveryModel,"</p>"}));
					content.append("LDF File Size: "+(size*8)/1024+" MB <br>" 
							+"Threshold: "+logFileThresholdinMB+" MB<br>"
							+"Database: "+databaseName);
					// Under the SIMPLE recovery model the message gives content2 advice. For any
					// other model it shows the last backup time and the content3 and content4
					// advice.
					if(recoveryModel.equalsIgnoreCase("SIMPLE")) {
					    content.append(bnd.getString("sdp.notification.logfilethreshold.content2",new Object[]{"<p style=\"margin-bottom: 10px; margin-top: 0;\">","</p>"}));
					}else {
					    String logFileBackUpTime = DBMonitoring.getInstance().getLastBackupTime();
						// A null or blank backup time is shown as the localized "not available"
						// text.
						if(logFileBackUpTime == null || logFileBackUpTime.trim().equals("")) {
							logFileBackUpTime = bnd.getString("sdp.common.na");
						}
						content.append(bnd.getString("sdp.notification.logfilethreshold.content3", new Object[]{"<p style=\"margin-top:20px; margin-bottom: 20px;\">",logFileBackUpTime,"</p>" }));
						content.append(bnd.getString("sdp.notification.logfilethreshold.content4", new Object[]{"<p style=\"margin-bottom: 10px; margin-top: 0; line-height: 1.5;\">","<br>","</p>" }));


					}
					LOGGER.log(Level.INFO, "Going to send email notification...");
					String homeFolder="ServiceDesk";
					if(ServiceDeskUtil.getInstance().isAssetBuild()) {
					    homeFolder="AssetExplorer";
					}
					content.append(bnd.getString("sdp.notification.logfilethreshold.content5", new Object[]{"<p style=\"margin-bottom: 10px; margin-top: 20px; line-height: 1.5;\"><br><br><br>" ,logFileThresholdinMB, "</p>" }));
					content.append(bnd.getString("sdp.notification.common.configure"));
				    if(MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().getAllHelpdeskNames().size() > 1) { // checking multi active helpdesk count
						content.append(bnd.getString("sdp.notification.common.performancesettings.inesm", new Object[]{"<br><strong>",homeFolder,"</strong></p>"}));
					}else {
					    content.append(bnd.getString("sdp.notification.common.performancesettings.innonesm", new Object[]{"<br><strong>",homeFolder,"</strong></p>"}));
					}
					DBMonitoring.getInstance().notifySystemError(title, content.toString());
					ServiceDeskUtil.getInstance().populateSystemLog("Performance", "Database", "Log file size crossed threshold.E-mail sent.", "Threshold crossed.", 3, 1);
					LOGGER.log(Level.INFO, "Log File Notification email notification sent");

				}
			}else {
				LOGGER.log(Level.INFO, "LogFileSizeNotification SKIPPED Didn't cross threshold");

			}
		}
		else
		{
			LOGGER.log(Level.INFO, "checking LogFileSize SKIPPED Non SQL Server");
		}
	}
	public void diskIOCheck() throws Exception{
		// The four measured operations are assumed to be in the same order as the thresholds added
		// below: open, write and read, close, delete.
		ArrayList<FileOperations> fileOperations = CheckDiskIO.getInstance().checkDiskIOStart();
		ArrayList<Integer> threshold=new ArrayList<Integer>(4);
		threshold.add(Integer.valueOf(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Open", "diskIO")));
		threshold.add(Integer.valueOf(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("WriteandRead", "diskIO")));
		threshold.add(Integer.valueOf(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Close", "diskIO")));
		threshold.add(Integer.valueOf(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Delete", "diskIO")));
		
		// Any single operation whose average exceeds its threshold sends the full report.
		if(fileOperations.get(0).average() > threshold.get(0) || fileOperations.get(1).average() > threshold.get(1) ||
				fileOperations.get(2).average() > threshold.get(2) || fileOperations.get(3).average() > threshold.get(3) ) {
			String title = bnd.getString("sdp.notification.diskio.subject");				
			StringBuilder content = new StringBuilder();
			if(!AELoadbalancerUtil.getInstance().isEnabled()) {
				content.append(bnd.getString("sdp.notification.diskio.content1"));
			}else {
				String appserver_name=AELoadbalancerUtil.getInstance().getCurrentServerDetails().getString("NAME");
				content.append(bnd.getString("sdp.notification.diskio.lb.content1",new Object[] {appserver_name}));
			}
			content.append(bnd.getString("sdp.notification.diskio.content2"));
			content.append(bnd.getString("sdp.notification.diskio.content3"));
			content.append("<table  border=\"2\"><tr>");
			content.append("<tr><th>"+bnd.getString("sdp.notification.diskio.header1")+"</th><th>"+bnd.getString("sdp.notification.diskio.header2")+"</th><th>"+bnd.getString("sdp.notification.diskio.header3")+"</th><th>"+bnd.getString("sdp.notification.diskio.header4")+"</th></tr>");
			// Adds one row per measured operation, with the label from key operation1, operation2
			// and so on. The status column shows status1 when the average, truncated to a long, is
			// below the threshold, and status2 otherwise.
			for(int count=0;fileOperations.size()>count;count++) {
				 content.append("<tr><td>"+bnd.getString("sdp.notification.diskio.operation"+(count+1))+"</td><td>"+fileOperations.get(count).average()+"</td><td>"+String.valueOf(threshold.get(count))+"</td>");
				 content.append("<td>"+((fileOperations.get(count).average().longValue() < threshold.get(count))?bnd.getString("sdp.notification.diskio.status1"):bnd.getString("sdp.notification.diskio.status2"))+"</td></tr>");
			}
			content.append("</table>");
			DBMonitoring.getInstance().notifySystemError(title, content.toString());
			ServiceDeskUtil.getInstance().populateSystemLog("Performance", "DISKIO", "Status Bad E-mail sent.", "DISKIO Status Check", 3, 1);
		}

	}
	public File getCurrentDrive(){
        // Walks up from the absolute working directory until there is no parent. For example,
        // C:\app\bin\. ends at C:\.
        File file = new File(".").getAbsoluteFile();
        File root = file.getParentFile();
        while (root.getParentFile() != null) {
                root = root.getParentFile();
        }
        return root;
	}
	public Long[] getPreviousDayDBSize() throws Exception {

		// Finds the system-log rows that diskSpaceNotification writes with module Database and
		// sub-module DBSize.
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ErrorLog"));
                sqImpl.addSelectColumn(Column.getColumn("ErrorLog", "MESSAGE"));
                sqImpl.addSelectColumn(Column.getColumn("ErrorLog", "ERRORLOGID"));
                sqImpl.addSelectColumn(Column.getColumn("ErrorLog", "OCCURREDTIME"));
                Criteria crit = new Criteria(Column.getColumn("ErrorLog", "ERRORMODULE"),"Database",0);
                crit =crit.and( new Criteria(Column.getColumn("ErrorLog", "SUBERRORMODULE"),"DBSize",0));
		sqImpl.setCriteria(crit);
		// Sorts by occurred time, newest first, and uses a range of one row so that only the
		// latest stored size comes back.
		DataAccessUtil.setRangeWithSort(sqImpl, new Range(0,1), new SortColumn(Column.getColumn("ErrorLog", "OCCURREDTIME"), false));
		DataObject dob = DataAccessUtil.getInstance().get(sqImpl);
		Iterator it = dob.getRows("ErrorLog");
		// Both elements stay null when no row exists. Otherwise element 0 is the size in bytes and
		// element 1 is the occurrence time in milliseconds.
		Long[] previousDayDBSize = new Long[2];
		if(it.hasNext()) {
			Row r=(Row)it.next();
			// MESSAGE holds the size as text. A non-numeric value throws, which aborts
			// diskSpaceNotification.
			previousDayDBSize[0] = Long.valueOf((String)r.get("MESSAGE"));
			previousDayDBSize[1] = (Long)r.get("OCCURREDTIME");
		}
		return previousDayDBSize;

	}
	//Reads the fragmentation threshold from the PerformanceMonitor config, falling back to 40 when it is missing, invalid or not positive.
	public static int getDiskFragmentationThreshold() {
		try {
			String thresholdValue = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("DISK_FRAGMENTATION_THRESHOLD", "PerformanceMonitor");
			// A null value throws in trim and a non-numeric one throws in parseInt; both reach the
			// catch block and return 40.
			int value = Integer.parseInt(thresholdValue.trim());
			return value <= 0 ? 40 : value;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Failed to load DISK_FRAGMENTATION_THRESHOLD from config, using default value of 40%.", e);
			return 40;
		}
	}

	//Analyses fragmentation of the current drive on Windows and notifies when it exceeds the threshold.
	public void checkDiskFragmentation() {
		if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
			LOGGER.info("Disk fragmentation check skipped - not a Windows OS");
			return;
		}
		File home = getCurrentDrive();
		// Strips the separator from the drive root, so C:\ or C:/ becomes C.
		String driveLetter = home.getAbsolutePath().replace(":\\", "").replace(":/", "").trim().toUpperCase();
		// This runs before the media-type check, so both PowerShell commands run even when the
		// media type alone would skip the drive.
		String fileSystem=isDefragSupportedInFileSystem(driveLetter);
		if(isDriveMediaTypeVirtualOrSSD() || fileSystem.equals("Not Supported")) {
			return;
		}
		LOGGER.info("Running disk fragmentation analysis on drive " + driveLetter + ": ["+fileSystem+"]");
		int fragmentationPercent = getFragmentationPercent(driveLetter);
		// A negative result means the defrag output was empty or had no usable percentage line, so
		// no warning is sent.
		if (fragmentationPercent < 0) {
			LOGGER.warning("Could not determine fragmentation percentage - defrag output could not be parsed");
			return;
		}
		LOGGER.info("Disk fragmentation on " + driveLetter + ": = " + fragmentationPercent + "%");
		// Only a value strictly above the threshold warns. With a threshold of 40, exactly 40% is
		// treated as within limits.
		if (fragmentationPercent > FRAGMENTATION_THRESHOLD_PERCENT) {
			LOGGER.warning("Fragmentation " + fragmentationPercent + "% exceeds threshold "+ FRAGMENTATION_THRESHOLD_PERCENT + "%");
			sendFragmentationWarning(fragmentationPercent, fileSystem, driveLetter);
		} else {
			LOGGER.info("Fragmentation within acceptable limits: "+ fragmentationPercent + "% <= " + FRAGMENTATION_THRESHOLD_PERCENT + "%");
		}
	}

	private boolean isDriveMediaTypeVirtualOrSSD() {
		String[] command = {"powershell.exe","-NoProfile","-NonInteractive","-Command","Get-PhysicalDisk | Select-Object -ExpandProperty MediaType"};
		
		// Get-PhysicalDisk lists every physical disk, and the joined output is searched as one
		// string. So one SSD, virtual or unspecified disk anywhere on the host skips the check.
		String mediaType = runDiskCommand(command).trim().toLowerCase();
		LOGGER.info("Disk fragmentation check skipped - drive is SSD or Virtual disk ["+mediaType+"]");

		return mediaType.contains("ssd") || mediaType.contains("virtual") || mediaType.contains("unspecified");
	}

	//Returns the file system of the drive when it can be defragmented, otherwise "Not Supported".
	private String isDefragSupportedInFileSystem(String driveLetter) {
		String[] command = {"powershell.exe", "-NoProfile", "-NonInteractive", "-Command", "(Get-Volume -DriveLetter " + driveLetter + ").FileSystem"};
		String fileSystem = runDiskCommand(command).trim();
		LOGGER.info("Filesystem detected: "+ fileSystem);
		// Empty output from a failed command falls to the default branch, so the drive is reported
		// as not supported.
		switch (fileSystem.trim().toUpperCase()) {
			case "NTFS":
			case "FAT32":
			case "FAT":
			case "EXFAT":
				// Returns the file system name in the case PowerShell printed it; the caller uses
				// it only for logging and the message.
				return fileSystem;
			case "REFS":
			default:
				LOGGER.info("Disk fragmentation check skipped - filesystem not supported: "+fileSystem);
				return "Not Supported";
		}
	}

	//Runs a verbose defrag analysis (/A /V) and reads the percentage from the "total fragmented space" line; -1 when it cannot be determined.
	private int getFragmentationPercent(String driveLetter) {
		// The /A switch only analyses the volume and /V requests the verbose report that holds the
		// fragmentation line.
		String[] command = {"powershell.exe", "-NoProfile", "-NonInteractive", "-Command", "defrag " + driveLetter + ": /A /V"};
		String output = runDiskCommand(command);
		LOGGER.fine("defrag raw output:\n" + output);
		if (output == null || output.isEmpty()){
			LOGGER.warning("defrag returned empty output - process may lack Administrator privileges");
			return -1;
		}

		// Splitting on \n matches how runDiskCommand joins lines.
		for (String line : output.split("\n")) {
			String lowerLine = line.toLowerCase();
			if (lowerLine.contains("total fragmented space")){
				// keeps only the digits of the matching line
				String percentStr = line.replaceAll("[^0-9]", "").trim();
				// For example, "Total fragmented space = 7%" reduces to 7. A line with no digits
				// is skipped and the search moves on to the next line.
				if (!percentStr.isEmpty()) {
					try {
						return Integer.parseInt(percentStr);
					}catch (NumberFormatException e){
						LOGGER.warning("Failed to parse fragmentation value from line: "+ line);
					}
				}
			}
		}
		LOGGER.warning("'fragmented space' line not found in defrag output");
		return -1;
	}

	private String runDiskCommand(String[] command) {

		try {
			// Standard error is merged into standard output, so error text is returned and parsed
			// like normal output.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// The whole output is read before waitFor, so the process cannot block on a full
			// output pipe while the task waits for it to finish.
			String output = reader.lines().collect(Collectors.joining("\n")).trim();
			process.waitFor();
			return output;
		} catch (Exception e) {
			// A failed command is recorded in the system log, and the method returns an empty
			// string. Callers treat that as empty output, which leads to "Not Supported" or -1.
			try{
				ServiceDeskUtil.getInstance().populateSystemLog("Performance", "DiskUsage", "Error while executing command to check disk fragmentation: "+ Arrays.toString(command), e.toString(), 1, 1);
			}catch (Exception e1){ LOGGER.log(Level.SEVERE, e1.getMessage(), e1); }
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return "";
	}

	private void sendFragmentationWarning(int fragmentationPercent, String fileSystem, String driveLetter) {
		try {
			boolean isNotificationRequired = Boolean.parseBoolean(
					StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache(
						"ISENABLED", "PerformanceEmailNotification"));
			if (isNotificationRequired) {
				// Uses its own bundle instead of the bnd field, so this path does not depend on
				// the field's state.
				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				// The percentage and, below, the product name and drive letter are HTML-encoded
				// before they go into the message.
				String title = bnd.getString("sdp.notification.performace.diskFragmentation.warning",new Object[]{XSSEncoder.getInstance().encodeHTML(String.valueOf(fragmentationPercent))});
				StringBuilder content = new StringBuilder();
				// Rebranded builds name the product in content1. Otherwise the common.calvodex
				// text is used.
				if(RebrandUtil.getInstance().isRebrand()){
					content.append(bnd.getString("sdp.notification.performace.diskFragmentation.content1",new Object[]{XSSEncoder.getInstance().encodeHTML(SDDataManager.getInstance().getProductName()),XSSEncoder.getInstance().encodeHTML(String.valueOf(fragmentationPercent))}));
					
				}else{
					content.append(bnd.getString("sdp.notification.performace.diskFragmentation.content1",new Object[]{bnd.getString("common.calvodex"),XSSEncoder.getInstance().encodeHTML(String.valueOf(fragmentationPercent))}));			
				}
				// The threshold is passed as a plain int because it comes from config rather than
				// from command output.
				content.append(bnd.getString("sdp.notification.performace.diskFragmentation.content2",new Object[]{XSSEncoder.getInstance().encodeHTML(SDDataManager.getInstance().getProductName()),XSSEncoder.getInstance().encodeHTML(driveLetter),XSSEncoder.getInstance().encodeHTML(String.valueOf(fragmentationPercent)),FRAGMENTATION_THRESHOLD_PERCENT}));
				content.append(bnd.getString("sdp.notification.performace.diskFragmentation.content3"));

				DBMonitoring.getInstance().notifySystemError(title, content.toString());

				ServiceDeskUtil.getInstance().populateSystemLog("Performance", "DiskUsage","Disk fragmentation is high. " + fragmentationPercent + "% observed. Notification sent.", "Threshold crossed.", 3, 1);
			}
		} catch (Exception e) {
			// Any failure is recorded in the system log and logged without being rethrown, so
			// checkDiskFragmentation always returns normally from here.
			try{
				ServiceDeskUtil.getInstance().populateSystemLog( "Performance", "DiskUsage", "Error while notifying users regarding high disk fragmentation.", e.toString(), 1, 1);
			}catch (Exception e1){
				LOGGER.log(Level.SEVERE, e1.getMessage(), e1);
			}
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}
}
