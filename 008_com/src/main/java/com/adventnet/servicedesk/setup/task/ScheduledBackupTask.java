/*
 * Runs the scheduled database backup and records its outcome. executeTask loads the BACKUPSCHEDULE
 * settings from GlobalConfig through getBackupConfiguration, passes them to BackUp and runs the
 * backup. It then stores a BackupSchedule row with path, time, status, build number and password,
 * and marks the ServerStatus row. On failure it mails an HTML error report to the NOTIFYTO address
 * from those settings, with the product name, a support address picked from the product name and
 * the stack trace, and attaches the backup log. Exceptions are logged, not rethrown.
 */
package com.adventnet.servicedesk.setup.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.tools.BackUp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduledBackupTask implements Task{
	Logger logger = Logger.getLogger(ScheduledBackupTask.class.getName());

	@Override
	public void executeTask(TaskContext context) {
		logger.log(Level.INFO,"Executing ADSyncronizationTask in Thread : {0}" , Thread.currentThread().getName());
		HashMap hash = null;
		// Declared outside the inner try so the closing log below can see whether scheduledBackup
		// returned.
		boolean isBackUpCompleted = false;
		try {
		boolean backup_status = false;
		String productName = ServiceDeskUtil.getInstance().getProductName();
		// Default support address, replaced when the product name exactly matches one of three
		// names; it appears only in the failure mail.
		String mailId = "support1@vendor.example";
		try{
			if(productName.equals("AdventNet CalvoDex AssetExplorer"))
			{
				mailId = "support2@vendor.example";
			}
			else if(productName.equals("AdventNet CalvoDex FacilitiesDesk Plus"))
			{
				mailId = "support3@vendor.example";
			}
			else if(productName.equals("AdventNet CalvoDex SupportCenter Plus"))
			{
				mailId = "support4@vendor.example";
			}
			// The product name must start with "AdventNet CalvoDex ". Otherwise the split
			// yields one element, [1] throws, and the failure path runs while hash is still null,
			// so no mail is sent.
			productName = productName.split("AdventNet CalvoDex ")[1];
			System.out.println(" productName = "+productName);
			System.out.println(" mailId = "+mailId);
			// Read before the backup so the failure path has NOTIFYTO; when no settings exist,
			// hash stays null and BackUp keeps its current configuration.
			hash=getBackupConfiguration();
			if(hash != null)
				BackUp.getInstance().setBackupConfiguration(hash);

			logger.log(Level.INFO, "Inside executeTask and transcation status is {0}",ResourcesUtil.getInstance().getUserTransaction().getStatus());
			ServiceDeskUtil.getInstance().populateSystemLog("Backup","Schedule","Schedule backup started","INFO",2,4);
			// If this throws, control jumps to the catch and no BackupSchedule row is written.
			BackUp.getInstance().scheduledBackup(context);
			backup_status = true;
			isBackUpCompleted = true;
			DataObject dobj1 = (DataObject) ResourcesUtil.getInstance().constructDataObject();
			Row r_mode=new Row("BackupSchedule"); 
			r_mode.set("BACKUPFILEPATH",BackUp.schedule_backdir);
			r_mode.set("CREATEDDATE",Long.valueOf(new Date().getTime()));
			if(backup_status)
			{
				// The status depends on the health flag BackUp leaves after the run: false records
				// "OK [DB CORRUPTED]", true records "OK".
				if(!BackUp.dbhealthstatus){
					r_mode.set("STATUS","OK [DB CORRUPTED]");
				}
				else{
					r_mode.set("STATUS","OK");
				}
			}
			else
			{
				r_mode.set("STATUS","FAILED");
			}
			r_mode.set("VERSION", SDDataManager.getInstance().getBuildNumber());
			r_mode.set("PASSWORD",BackUp.backupFilePassword);
			dobj1.addRow(r_mode);
			ResourcesUtil.getInstance().add(dobj1);
			
			Row serverStatusRow = null;
			try {
				// Only the first ServerStatus row gets STATUS 2. An empty table is left as is, and
				// any error here is logged at INFO without reaching the failure mail.
				DataObject serverStatusDO = DataAccessUtil.getInstance().get("ServerStatus", (Criteria)null);
				if(!serverStatusDO.isEmpty())
				{
					serverStatusRow = serverStatusDO.getRow("ServerStatus");
					serverStatusRow.set("STATUS", 2);
					serverStatusDO.updateRow(serverStatusRow);
					ResourcesUtil.getInstance().update(serverStatusDO);
				}
			}
			catch(Exception e)
			{
				logger.log(Level.INFO, "Exception occurred while updating the ServerStatus rows from DB");
			}
		}//end of try block
		catch(Exception e)
		{
			e.printStackTrace();	
			// The stack trace is printed into a byte buffer so its text can be placed inside the
			// mail body.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();			
			PrintStream print = new PrintStream(bytes);
			e.printStackTrace(print);
			if (hash != null) {
				String mail_id = (String)hash.get("NOTIFYTO");
				NotificationFactory nf = NotificationFactory.getInstance();
				String message = "<html><title>Error while invoking backup</title><style type=\"text/css\"> table { border-width : 1px; border-spacing:2px;border-style:outset;border-color:red;border-collapse=collapse;background-color:#FAF0E6; padding:2px; } </style><body> <table width=\"100%\" border=\"1px\"><tr width=\"100%\"><td width=\"20%\">Message</td><td>Dear Admin,<br><ol>Unable to take the backup of "+productName+", So please contact your database Administrator [OR] <br>product support for further assistance to fix the below error and forward this E-Mail, support file(s) and SDPbackup.log file from bin folder to <font color=\"#0000FF\">"+mailId+"</font></ol></td></tr> <tr width=\"100%\"><td>Error Message</td><td><ol>"+bytes+"</ol></td></tr> <tr width=\"100%\"><td>Trouble shooting tips</td><td><ul><br>Please contact your DBA to update the following sql query <br><br> <b><font color=\"#0000FF\">update Task_Input SET ADMIN_STATUS = 4 where SCHEDULE_ID = (select SCHEDULE_ID from schedule where SCHEDULE_NAME = 'BackupSchedule')</font></b><br><br>This sql query will stop your backup scheduling </ul></td></tr> </table></body></html>";

				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Backup Schedule", "Error while Backup Scheduling.", e.toString(), 1, 4);
				StringBuilder rootDirectory = new StringBuilder();
				// rootDir is joined directly to "bin", so it must end with a separator: "/opt/sd/"
				// gives "/opt/sd/bin/SDPbackup.log".
				rootDirectory.append(SDDataManager.getInstance().getRootDir()).append("bin").append(File.separator).append("SDPbackup.log");
				nf.sendMailNotification(mail_id, "Critical : Error while invoking backup", message, null, "text/html", new String[]{new File(rootDirectory.toString()).getAbsolutePath()}); //No I18N
			}
		}//end of catch block
		String backup_path1 = BackUp.schedule_backdir;
		// isBackUpCompleted is set as soon as scheduledBackup returns. An error while saving the
		// BackupSchedule row therefore still sends the mail, yet logs completion here.
		if(isBackUpCompleted){
			ServiceDeskUtil.getInstance().populateSystemLog("Backup","Schedule","Schedule backup Completed successfully","INFO",2,2);
		}else {
			ServiceDeskUtil.getInstance().populateSystemLog("Backup","Schedule","Schedule backup Failed or Stuck Partially","INFO",2,1);
		}
	}catch(Exception e) {
		try {
			ServiceDeskUtil.getInstance().populateSystemLog("Backup","Schedule","Error while updating backupconfiguration"+e,"ERROR",1,1);
		}catch(Exception e1) {
			e1.printStackTrace();
		}
		e.printStackTrace();
	}
}

/**
 * Returns the GlobalConfig rows of category BACKUPSCHEDULE as a PARAMETER to PARAMVALUE map in row
 * order; a repeated PARAMETER keeps its last value. Returns null when no row matches or the read
 * fails.
 */
private HashMap getBackupConfiguration()
{
	HashMap hash = null;
	try
	{
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "BACKUPSCHEDULE", 0);
		DataObject glDO = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
		if(!glDO.isEmpty() && glDO.containsTable("GlobalConfig"))
		{
			hash = new LinkedHashMap();
			Iterator it1 = glDO.getRows("GlobalConfig");
			while (it1.hasNext()) {
				Row row = (Row) it1.next();
				hash.put(row.get("PARAMETER"), row.get("PARAMVALUE"));
			}
		}
	} //end of try block
	catch(Exception e) {
		try {
			ServiceDeskUtil.getInstance().populateSystemLog("Backup","Schedule","Error while getting backup configuration"+e,"ERROR",1,4);
		}catch(Exception e1) {
			e1.printStackTrace();
		}
		e.printStackTrace();
	}
	return hash;
}
@Override
public void stopTask() {
}
}
