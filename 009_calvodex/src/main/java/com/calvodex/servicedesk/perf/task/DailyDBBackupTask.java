/*
 * Runs a scheduled health check of the bundled PostgreSQL database by running pg_dump against it
 * and treating any failure as a sign of corruption. On Windows it first looks up a fixed list of
 * Windows service names through PowerShell and mails one warning when a listed service is present.
 * When the dump throws or exits badly, an HTML notice is mailed to the configured NOTIFYTO address
 * or to the admins, and a system log entry is written. In every bundled-DB run the finally step
 * passes the outcome to setBackupStatus, which flips the IS_DB_CORRUPTED global config flag and
 * deletes or recreates the BackupSchedule schedule. After that, BackUp.setDefault is called.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.perf.DBMonitoring;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.tools.BackUp;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.zoho.framework.utils.OSCheckUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The task engine calls executeTask once for each scheduled run, and the class keeps no state
 * between runs apart from its logger.
 */
public class DailyDBBackupTask implements Task {

    Logger logger = Logger.getLogger(DailyDBBackupTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) {
        logger.log(Level.INFO, "Executing DailyDBBackupTask in Thread : {0}", Thread.currentThread().getName());
        Process process = null;
        int osType = OSCheckUtil.getOS();
        RelationalAPI REL_API = RelationalAPI.getInstance();
        // Only the outer catch sets this flag to true. The finally block reads it, so any
        // exception from ANALYZE onwards counts as corruption, including a pg_dump that is missing
        // and so fails to start.
        Boolean isDbCorrupted =false;
        // For an external database the whole method does nothing, including the call to
        // setBackupStatus. For a bundled server that is not postgres, the try body is skipped but
        // the finally still runs with false.
        if (RelationalAPI.getInstance().getDBAdapter().isBundledDB()) {
            try {
                String dbName = ConnectionUtil.getActiveDBServer();
                if ("postgres".equalsIgnoreCase(dbName)) {
       runPostgresAnalyze();
       // The service scan uses the os.name property, while the pg_dump suffix below uses
       // OSCheckUtil. Both are needed for a Windows run to be fully handled.
       if(System.getProperty("os.name").toLowerCase().contains("windows")) {
           checkCybersecurityAVServicesRunning();
           checkExternalBackupServicesRunning();
       }
        // Builds the path to the pg_dump binary under the db.home system property. On Windows the
        // .exe suffix is added below.
        String pgDumpPath = System.getProperty("db.home") + "/bin/pg_dump";
        if (OSCheckUtil.isWindows(osType)) {
            pgDumpPath = pgDumpPath + ".exe";
        }
        DBAdapter dbAdapter = REL_API.getDBAdapter();
        Properties properties = dbAdapter.getDBProps();
        String username = properties.getProperty("username");
        // The "" default matters because the map from ProcessBuilder.environment rejects null
        // values, so a missing password would otherwise fail at the PGPASSWORD put.
        String password = properties.getProperty("password", "");
        String url = properties.getProperty("url");
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        String hostName = (String) properties.get("Server");
        Integer port = (Integer) properties.get("Port");
        String database = url.substring(url.lastIndexOf("/") + 1, url.length());

        List<String> commandList = new ArrayList<>();
        commandList.add(pgDumpPath);
        commandList.add("-U");
        commandList.add(username);
        commandList.add("-p");
        commandList.add(String.valueOf(port));
        // Both branches pass -h. A localhost entry is first swapped for the address the DB
        // initializer resolves, so pg_dump always connects over a host name or address rather than
        // a local socket.
        if (!hostName.equals("localhost")) {
            commandList.add("-h");
            commandList.add(hostName);
        } else {
            hostName = RelationalAPI.getInstance().getDBAdapter().getDBInitializer().getHostAddressName(hostName);
            commandList.add("-h");
            commandList.add(hostName);
        }
        commandList.add("-d");
        commandList.add(database);
        ProcessBuilder processBuilder = new ProcessBuilder(commandList);
        Map<String, String> environment = processBuilder.environment();
        // The password goes in through the PGPASSWORD environment variable, not the argument list,
        // so the command logged just below does not contain it.
        environment.put("PGPASSWORD", password);
        process = processBuilder.start();
        logger.warning(String.valueOf(processBuilder.command()));

        try {
            String inputStreamString;
            // pg_dump writes the dump to standard output, and each line is read and dropped here.
            // Draining the stream lets the child keep writing instead of blocking on a full pipe,
            // and no dump file is kept by this task.
            BufferedReader inputStreamBuff = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((inputStreamString = inputStreamBuff.readLine()) != null) {

            }
            int exitCode = process.waitFor();
            logger.log(Level.INFO, "PG_DUMP waitFor: {0}", exitCode);
            // This exit code is only logged. The decision to throw comes from the exit value
            // checked after the error stream is read.
            if (exitCode == 0) {
                logger.info("pg_dump completed successfully.");

            } else {
                logger.severe("pg_dump failed with exit code: " + exitCode);

            }
        } catch (Exception e) {
            logger.severe("Process was interrupted: " + e.getMessage());
            e.printStackTrace();
        }
        // Standard error is read only after the process has exited. The first line without the
        // word "ignored" throws, and because this try-with-resources has no catch, the exception
        // goes straight to the outer catch and marks the database as corrupted.
        try (BufferedReader errStreamBuff = new BufferedReader(new InputStreamReader(process.getErrorStream()));) {
            String errStreamString = null;
            while ((errStreamString = errStreamBuff.readLine()) != null) {
                logger.warning(errStreamString);
                errStreamString = errStreamString.toLowerCase(Locale.ENGLISH);
           /*
            * If error is due to any other reason than ill formed table, then it means
            * table is corrupted
            */
                if (!(errStreamString.contains("ignored"))) {
                    throw new Exception("Problem while executing command.");
                }
            }
        }
        // The process has already ended, so waitFor returns at once with the same code as before.
        // Any non-zero exit value is then raised as an exception even if standard error was empty.
        int waitFor = process.waitFor();
        int exitValue = process.exitValue();
        logger.log(Level.INFO, "Wait For returns :: [{0}] Process exitValue :: [{1}]", new Object[]{waitFor, exitValue});
        if (exitValue != 0) {
            throw new Exception("Problem while executing command.Process exited with value  : " + exitValue);
        }
    }
} catch (Exception e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
     try {
		isDbCorrupted=true;
       logger.log(Level.SEVERE, "Exception occurred while checking whether the Postgres Db is corrupted.", e);
     // When the configuration read fails, this map comes back empty. NOTIFYTO is then null and the
     // mail goes to the admins, while BACKUPDIR fills the message as null.
     HashMap hash = getBackupConfiguration();
      // The stack trace is printed into an in-memory buffer so it can be embedded in the HTML
      // body. content7 receives the buffer object itself, whose toString gives the captured text.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
       PrintStream print = new PrintStream(bytes);
       e.printStackTrace(print);
       String content = String.valueOf(bytes);
         NotificationFactory nf = NotificationFactory.getInstance();
       StringBuilder header = new StringBuilder();
       SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
       header.append(bnd.getString("sdp.about.productname", new Object[]{(Object)SDDataManager.getInstance().getProductName()}));
       header.append("<br>" + bnd.getString("sdp.about.buildnumber", new Object[]{(Object)SDDataManager.getInstance().getBuildNumber()}));
       String title=bnd.getString("sdp.notification.postgres.backup.warning");
       StringBuilder content1=new StringBuilder(bnd.getString("sdp.notification.postgres.backup.content1"));
       content1.append(bnd.getString("sdp.notification.postgres.backup.content2"));
       content1.append(bnd.getString("sdp.notification.postgres.backup.content3"));
       content1.append(bnd.getString("sdp.notification.postgres.backup.content4",new Object[]{hash.get("BACKUPDIR")}));
       content1.append(bnd.getString("sdp.notification.postgres.backup.content5"));
       content1.append(bnd.getString("sdp.notification.postgres.backup.content6",new Object[]{XSSEncoder.getInstance().encodeHTML(DBMonitoring.getInstance().fetchProductMailId())}));
       content1.append(bnd.getString("sdp.notification.postgres.backup.content7",new Object[]{bytes}));
       // Appending the body to the header puts the product name and build number first. content1
       // then refers to the header builder.
       content1=header.append(content1);
       if (hash.get("NOTIFYTO") != null) {
         String mail_id = (String) hash.get("NOTIFYTO");
         nf.sendMailNotification(mail_id,title, content1.toString(),null,"text/html");
       }
       else
       {
         notifyAdmins(title, content1.toString());
       }
       // This records the corruption in the system log after the mail is sent. Any failure while
       // building or sending the notice is logged separately in the inner catch, so the finally
       // block still runs.
       ServiceDeskUtil.getInstance().populateSystemLog("Backup", "Schedule", "Postgres DB Corrupted",e.toString(), 2, 1);
     } catch(Exception exp){
    	 try {
    		 ServiceDeskUtil.getInstance().populateSystemLog("Backup", "Schedule", "Error while notifying admins regarding Postgres Db Corruption." ,exp.toString(), 1, 1);
    	 }catch(Exception e1) {
    		 logger.log(Level.SEVERE, e1.getMessage(), e1);
    	 }        
      logger.log(Level.SEVERE, exp.getMessage(), exp);
    }
} finally {
    	// Runs on every bundled-DB path, success or failure, so the schedule and flag always
    	// follow the latest outcome.
    	setBackupStatus(isDbCorrupted);
    	BackUp.getInstance().setDefault();
}
        }
    }

  private boolean serviceExists(String serviceName) {
      // Doubles each single quote so the name stays inside PowerShell's single-quoted string
      // literal. For example, O'X becomes O''X.
      String escapedName = serviceName.replace("'", "''"); // just in case
      String[] command = {"powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
          "if (Get-Service -Name '" + escapedName + "' -ErrorAction SilentlyContinue) { 'FOUND' } else { 'NOT_FOUND' }"
      };

      try {
          // Standard error is merged into standard output, so any error text joins the captured
          // output and makes the exact match below fail.
          Process process = new ProcessBuilder(command).redirectErrorStream(true).start();

          BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
          // All output lines are joined with no separator and trimmed, so only output that is
          // exactly FOUND, in any letter case, counts as present.
          String output = reader.lines().collect(Collectors.joining()).trim();

          process.waitFor();
          return "FOUND".equalsIgnoreCase(output);
      } catch (Exception e) {
           try {
                ServiceDeskUtil.getInstance().populateSystemLog("Backup", "Schedule", "Error while checking External AV/Backup tool service presence "+serviceName, e.toString() , 1, 1);
            } catch (Exception e1) {
                logger.log(Level.SEVERE, e1.getMessage(), e1);
            }
          logger.log(Level.SEVERE, e.getMessage(), e);
          return false;
      }
  }
  /*
   * Notifies admins if any of the Cybersecurity AV services are present
   */
  private void checkCybersecurityAVServicesRunning() {
    // The LinkedHashMap keeps insertion order, so when several services are present, the earliest
    // entry in this list is the one reported.
    Map<String, String> cyberSecurityAVServices = new LinkedHashMap<>();
    // AV -> SentinelOne
    cyberSecurityAVServices.put("SentinelAgent", "SentinelOne Agent");
    // AV -> CrowdStrike Falcon
    cyberSecurityAVServices.put("CSFalconService", "CrowdStrike Falcon");
    // AV -> Microsoft Defender
    cyberSecurityAVServices.put("WinDefend", "Microsoft Defender");
    // AV -> Symantec Endpoint Protection
    cyberSecurityAVServices.put("SepMasterService", "Symantec Endpoint Protection");
    // AV -> McAfee/Trellix
    cyberSecurityAVServices.put("McShield", "McAfee/Trellix");
    // AV -> Trend Micro
    cyberSecurityAVServices.put("TmCCSF", "Trend Micro");
    // AV -> Kaspersky
    cyberSecurityAVServices.put("AVP", "Kaspersky");
    // AV -> Sophos
    cyberSecurityAVServices.put("SAVService", "Sophos");
    // AV -> ESET
    cyberSecurityAVServices.put("ekrn", "ESET");
    // AV -> Bitdefender
    cyberSecurityAVServices.put("EPSecurityService", "Bitdefender");
    // AV -> Malwarebytes
    cyberSecurityAVServices.put("MBAMService", "Malwarebytes");
    // AV -> CarbonBlack
    cyberSecurityAVServices.put("CbDefense", "Carbon Black");
    // AV -> Webroot
    cyberSecurityAVServices.put("WRSVC", "Webroot");
    // The feature is off unless the ENABLE_AV_NOTIFICATION stability setting says otherwise,
    // because an empty Optional falls back to false. The map above is built even when the method
    // then returns here.
    boolean sendNotification = (Boolean) StabilityGlobalConfigUtil.getInstance().getStabilityConfigPerformanceEmailNotification("ENABLE_AV_NOTIFICATION").orElse(false);
    if(!sendNotification) {
       	return;
      }
      try {
          // Each name costs one PowerShell start. The loop stops at the first service found, so at
          // most one warning mail is sent per run.
          for (Map.Entry<String, String> entry: cyberSecurityAVServices.entrySet()) {
        	  String serviceName = entry.getKey();
        	  String serviceToolName = entry.getValue();
              if (serviceExists(serviceName)) {
                  NotificationFactory nf = NotificationFactory.getInstance();
                  StringBuilder header = new StringBuilder();
                  SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                  String productName=SDDataManager.getInstance().getProductName();
                  // The mail is sent as text/html, so the product name, build number and tool name
                  // are HTML-encoded before they go into the message text.
                  header.append(bnd.getString("sdp.about.productname", new Object[]{XSSEncoder.getInstance().encodeHTML(productName)}));
                  header.append("<br>" + bnd.getString("sdp.about.buildnumber", new Object[]{XSSEncoder.getInstance().encodeHTML(SDDataManager.getInstance().getBuildNumber())}));
                  logger.warning("Threat AV/Cybersecurity tool found: " + serviceToolName);
                  String title = bnd.getString("sdp.notification.postgres.cybersecurityToolCheck.warning", new Object[]{XSSEncoder.getInstance().encodeHTML(serviceToolName)});
                  StringBuilder content = new StringBuilder();
                  // Rebranded builds show the product name. Otherwise the common.calvodex text
                  // fills the same slot.
                  if(RebrandUtil.getInstance().isRebrand()) {
                	  content.append(bnd.getString("sdp.notification.postgres.cybersecurityToolCheck.content1", new Object[]{XSSEncoder.getInstance().encodeHTML(productName),XSSEncoder.getInstance().encodeHTML(serviceToolName)}));
                  }else {
                	  content.append(bnd.getString("sdp.notification.postgres.cybersecurityToolCheck.content1", new Object[]{bnd.getString("common.calvodex"),XSSEncoder.getInstance().encodeHTML(serviceToolName)}));
                  }
                  content.append(bnd.getString("sdp.notification.postgres.cybersecurityToolCheck.content2",new Object[]{XSSEncoder.getInstance().encodeHTML(serviceToolName)}));
                  content.append(bnd.getString("sdp.notification.postgres.cybersecurityToolCheck.content3"));
                  content.append(bnd.getString("sdp.notification.postgres.cybersecurityToolCheck.content4",new Object[]{XSSEncoder.getInstance().encodeHTML(productName)}));
                  content.append(bnd.getString("sdp.notification.postgres.cybersecurityToolCheck.content5"));
                  content.append(bnd.getString("sdp.notification.postgres.externalToolCheck.content6",new Object[]{XSSEncoder.getInstance().encodeHTML(DBMonitoring.getInstance().fetchProductMailId())}));
                  content = header.append(content);
                  HashMap hash = getBackupConfiguration();
                  if (hash.get("NOTIFYTO") != null) {
                    String mail_id = (String) hash.get("NOTIFYTO");
                    nf.sendMailNotification(mail_id,title, content.toString(),null,"text/html");
                  }
                  else
                  {
                    notifyAdmins(title, content.toString());
                  }
                  // Returns after the first match so that the remaining services are not probed.
                  return;
              }
          }
      }
      catch (Exception e) {
            try {
                ServiceDeskUtil.getInstance().populateSystemLog("Backup", "Schedule", "Error while notifying admins regarding AV/Cybersecurity Tool", e.toString() , 1, 1);
            } catch (Exception e1) {
                logger.log(Level.SEVERE, e1.getMessage(), e1);
            }
            logger.log(Level.SEVERE, e.getMessage(), e);
      }
      
  }
  /*
   * Notifies admins if any of the External DB Backup services are present
   */
  private void checkExternalBackupServicesRunning() {
	  // Works like the security-service check above but for a separate list and flag. Its message
	  // text differs only in content5, which has a separate key for rebranded builds.
	  Map<String, String> externalBackupServices = new LinkedHashMap<>();
	  // Backup Tool -> Veeam
	  externalBackupServices.put("VeeamBackupSvc", "Veeam Backup & Replication");
	  // Backup Tool -> Veritas
	  externalBackupServices.put("besr", "Veritas Backup Exec");
	  //Backup Tool -> Commvault
	  externalBackupServices.put("GxFWD", "Commvault");
	  //Backup Tool -> Veritas
	  externalBackupServices.put("NetBackup", "Veritas NetBackup");
	  //Backup Tool -> Bacula
	  externalBackupServices.put("bacula-fd", "Bacula");
	  // Stays off unless ENABLE_EXTERNAL_BACKUP_NOTIFICATION is set, because a missing value falls
	  // back to false.
	  boolean sendNotification = (Boolean) StabilityGlobalConfigUtil.getInstance().getStabilityConfigPerformanceEmailNotification("ENABLE_EXTERNAL_BACKUP_NOTIFICATION").orElse(false);
	  if(!sendNotification) {
	       	return;
	   }
	  try {
		  for (Map.Entry<String, String> entry: externalBackupServices.entrySet()) {
			  String serviceName = entry.getKey();
	    	  String serviceToolName = entry.getValue();
	          // Stops at the first service found in list order, so at most one mail is sent per
	          // run.
	          if (serviceExists(serviceName)) {
	              NotificationFactory nf = NotificationFactory.getInstance();
	              StringBuilder header = new StringBuilder();
	              SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
	              String productName=SDDataManager.getInstance().getProductName();
	              header.append(bnd.getString("sdp.about.productname", new Object[]{XSSEncoder.getInstance().encodeHTML(productName)}));
	              header.append("<br>" + bnd.getString("sdp.about.buildnumber", new Object[]{XSSEncoder.getInstance().encodeHTML(SDDataManager.getInstance().getBuildNumber())}));
	              logger.warning("External Backup tool found: " + serviceToolName);
	              String title = bnd.getString("sdp.notification.postgres.externalBackupToolCheck.warning", new Object[]{XSSEncoder.getInstance().encodeHTML(serviceToolName)});
	              StringBuilder content = new StringBuilder();
	              if(RebrandUtil.getInstance().isRebrand()) {
	            	  content.append(bnd.getString("sdp.notification.postgres.externalBackupToolCheck.content1", new Object[]{XSSEncoder.getInstance().encodeHTML(productName),XSSEncoder.getInstance().encodeHTML(serviceToolName)}));
	            	  content.append(bnd.getString("sdp.notification.postgres.externalBackupToolCheck.content2"));
	     	    	  content.append(bnd.getString("sdp.notification.postgres.externalBackupToolCheck.content3",new Object[]{XSSEncoder.getInstance().encodeHTML(productName)}));
	     	    	  content.append(bnd.getString("sdp.notification.postgres.externalBackupToolCheck.content4",new Object[]{XSSEncoder.getInstance().encodeHTML(productName)}));
	     	    	  content.append(bnd.getString("sdp.notification.postgres.externalBackupToolCheck.rebranded.content5"));
	     	       }else {
	     	    	  content.append(bnd.getString("sdp.notification.postgres.externalBackupToolCheck.content1", new Object[]{bnd.getString("common.calvodex"),XSSEncoder.getInstance().encodeHTML(serviceToolName)}));
	     	    	  content.append(bnd.getString("sdp.notification.postgres.externalBackupToolCheck.content2"));
	      	    	  content.append(bnd.getString("sdp.notification.postgres.externalBackupToolCheck.content3",new Object[]{XSSEncoder.getInstance().encodeHTML(productName)}));
	      	    	  content.append(bnd.getString("sdp.notification.postgres.externalBackupToolCheck.content4",new Object[]{XSSEncoder.getInstance().encodeHTML(productName)}));
	      	    	  content.append(bnd.getString("sdp.notification.postgres.externalBackupToolCheck.content5"));
	     	       }
	              content.append(bnd.getString("sdp.notification.postgres.externalToolCheck.content6",new Object[]{XSSEncoder.getInstance().encodeHTML(DBMonitoring.getInstance().fetchProductMailId())}));
	              content = header.append(content);
	              HashMap hash = getBackupConfiguration();
	              if (hash.get("NOTIFYTO") != null) {
	                String mail_id = (String) hash.get("NOTIFYTO");
	                nf.sendMailNotification(mail_id,title, content.toString(),null,"text/html");
	              }
	              else
	              {
	                notifyAdmins(title, content.toString());
	              }
	              // Returns after the first match, so no further PowerShell lookups run.
	              return;
	          }
	      }
	  }
	  catch (Exception e) {
	        try {
	            ServiceDeskUtil.getInstance().populateSystemLog("Backup", "Schedule", "Error while notifying admins regarding External DB Backup Tool", e.toString() , 1, 1);
	        } catch (Exception e1) {
	            logger.log(Level.SEVERE, e1.getMessage(), e1);
	        }
	        logger.log(Level.SEVERE, e.getMessage(), e);
	  }
  }

    /**
     * Does nothing, so a call here does not end a pg_dump or PowerShell child that executeTask has
     * already started.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
        // 这个方法编译器要求实现，但这里不需要具体逻辑
    }

/**
 * Runs ANALYZE before the dump. A failure is logged only as a warning and does not set the
 * corruption flag, because the exception never leaves this method.
 */
private void runPostgresAnalyze() {
    try {
        SDQueryExecutor.execUpdate("ANALYZE");
        logger.log(Level.INFO, "Postgres ANALYZE executed");
    } catch (Exception e) {
        logger.log(Level.WARNING, "Postgres ANALYZE failed; continuing with pg_dump", e);
    }
    }

private void notifyAdmins(String titleReceived, String contentReceived){
    logger.log(Level.FINE,"notifyAdmins called");
    String toAddress = null;
    String messageID = null;
    StringBuilder content = new StringBuilder();
    String title = titleReceived;
    Hashtable hash = null;
    try {
     logger.log(Level.INFO,"Notification will be sent to orgadmins");
       // Gets the users to notify by E-Mail as a Hashtable whose keys are cast to Long and whose
       // values are addresses.
       hash = DBMonitoring.getInstance().getUsersToNofity(null,"E-Mail");
       Enumeration en = hash.keys();
        // Builds a comma-separated recipient list, for example "first,second" for two users.
        // Hashtable enumeration order is not defined, so the order of addresses may vary. With no
        // users, toAddress stays null when it is passed to the mail call.
        while(en.hasMoreElements()){
          Long temp = (Long)en.nextElement();
          if(toAddress!=null){
             toAddress += ","+(String)hash.get(temp);
          }
          else{
            toAddress = (String)hash.get(temp);
                 }

          }

      NotificationFactory.getInstance().sendMailNotification(toAddress,title, contentReceived,null,"text/html");
  }
  catch (Exception e) {
     // Failures here are logged at WARNING only and never reach the caller, so a failed admin mail
     // does not stop the task.
     logger.log(Level.WARNING,"Exception while notifying Admins {0}",e);
     }
 }
/**
 * Acts only when the new outcome differs from the stored IS_DB_CORRUPTED flag, so repeated runs
 * with the same outcome change nothing. The two branches below cannot both run.
 */
private void setBackupStatus(Boolean isDbCorrupted) {
	
	try {
		
		//fetch existing value from global config
		Boolean dbCorruptionEntry = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_DB_CORRUPTED", "BACKUPSCHEDULE"));
		if(!isDbCorrupted && dbCorruptionEntry) {
			//setting this entry to default
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_DB_CORRUPTED", "BACKUPSCHEDULE", "false");
			// DAILYPGBACKUP holds a count of days, and the schedule interval is given in hours.
			// For example, 2 days becomes an interval of 48.
			Long dailyPgDays = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("DAILYPGBACKUP", "BACKUPSCHEDULE"));
			//create BackupSchedule Task
  	       	  Hashtable hash = new Hashtable();
  	          hash.put("schedule_name", "BackupSchedule");
  	          hash.put("schedule_interval", new Long(dailyPgDays * 24));
  	          Long conversionFactor=0L;
  	         if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
  	     		  {
  		    TimeZone timezone = TimeZone.getDefault();
  		    Long serverTimeZoneOffset = new Long(timezone.getOffset(new Date().getTime()));
  		    // Both offsets come from the JVM default time zone but with opposite signs. At
  		    // UTC+5:30 they are 19,800,000 and -19,800,000 ms, so the factor is 0 unless the two
  		    // readings disagree.
  		    Long clientTimeZoneOffset = new Long(new Date().getTimezoneOffset() * 60 * 1000);
  		    conversionFactor=serverTimeZoneOffset+clientTimeZoneOffset;
  		    }
  	         GregorianCalendar cal = new GregorianCalendar(Locale.US);
  	         Date date = new Date();
  	         cal.setTime(date);
  	         cal.set(Calendar.HOUR_OF_DAY, date.getHours());
  	         // The new schedule starts one minute from now, moved by the conversion factor.
  	         // Setting MINUTE past 59 rolls into the next hour because the calendar is lenient by
  	         // default.
  	         cal.set(Calendar.MINUTE, date.getMinutes() + 1);
  	         cal.set(Calendar.SECOND, date.getSeconds());
  	         Long time=cal.getTime().getTime()+conversionFactor;
  	         hash.put("START_DATE", new Timestamp(time));
  	         CalendarScheduler.HandleBackupScheduling(hash);
  	         logger.log(Level.SEVERE, "PostgresDB corruption recovered,Hence created backupSchedule Task");
		}
		// On a new corruption the flag is stored as true and the BackupSchedule schedule row is
		// deleted. It is recreated only when a later run succeeds and takes the branch above.
		if(isDbCorrupted && !dbCorruptionEntry) {
			//setting this entry to corrupted
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_DB_CORRUPTED", "BACKUPSCHEDULE", "true");
			//delete BackupSchedule Task
			Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "BackupSchedule", 0);
			ResourcesUtil.getInstance().delete(c);
			logger.log(Level.SEVERE, "PostgresDB corrupted,Hence deleted backupSchedule Task");
		}
		
	}catch (Exception e) {
		// Errors are only logged, so a failed status update leaves the flag and schedule as they
		// were and the next run will try again.
		logger.log(Level.SEVERE, e.getMessage(), e);
	}
}
/**
 * Returns a map with BACKUPDIR, NOTIFYTO and the fixed DATABASE and ATTACHMENT values. Callers in
 * this class read only BACKUPDIR and NOTIFYTO.
 */
private HashMap getBackupConfiguration(){
    HashMap hash = new HashMap();
    try {
      String backupdir = (String)GlobalConfigUtil.getInstance().getGlobalConfigValue("BACKUPDIR", "BACKUPSCHEDULE");
      if(backupdir == null){
        // When no directory is configured, it defaults to the backup folder under the server.home
        // system property.
        backupdir = System.getProperty("server.home")+File.separator+"backup";
      }
      String notfiyTo = (String)GlobalConfigUtil.getInstance().getGlobalConfigValue("NOTIFYTO", "BACKUPSCHEDULE");
      // All puts come after both config reads, so if either read throws, the map stays empty
      // rather than partly filled.
      hash.put("DATABASE","true");
      hash.put("ATTACHMENT","false");
      hash.put("BACKUPDIR",backupdir);
      hash.put("NOTIFYTO",notfiyTo);
    }
    catch (Exception e) {
       try{
        ServiceDeskUtil.getInstance().populateSystemLog("Perfromance", "BackupSchedule", "Error while getting backup configuration" + e, "ERROR" ,1 , 4);
       }
       catch (Exception e1) {
       logger.log(Level.SEVERE, e1.getMessage(), e1);
       }
       logger.log(Level.SEVERE, e.getMessage(), e);
    }
    return hash;
  }
}
