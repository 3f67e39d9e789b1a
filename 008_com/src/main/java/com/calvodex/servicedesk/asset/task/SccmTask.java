/*
 * Runs one scheduled scan. It finds the configuration tied to the schedule id, records a start
 * audit and tests a database connection with the stored credentials. It then writes the
 * configuration JSON to a file, launches an external scheduler script and polls for a result file,
 * from which it records an end audit. The audit token "SCCM_<configId>_<startMillis>" ties
 * together the start audit, both files, the script arguments and the end audit. If the connection
 * test or the file write fails, it records a failed end audit, mails SDAdmin users and adds a
 * system log entry. Every exception is caught and logged, so the task never throws.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.security.Encoder;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.asset.util.DBConnectorUtil;
import com.calvodex.servicedesk.asset.util.SCCMUtil;

import java.io.File;
import java.io.FileWriter;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SccmTask implements Task
{
	private Logger logger = Logger.getLogger(SccmTask.class.getName());

	/**
	 * Can hold the task thread for up to about four hours, because getSCCMUpdate sleeps while it
	 * waits for the scanner's result file.
	 */
	public void executeTask(TaskContext context)
	{
		try
		{	

			Long startTime = System.currentTimeMillis();
			logger.log(Level.INFO,"SCCM Schedule invoked.");
			DataObject customScheduleDO = context.getTaskInputDO();
			// The cast unboxes through Long, so a value of another type throws ClassCastException
			// (caught below) and a missing value throws NullPointerException (caught by the
			// general handler).
			long currSchId = (long)customScheduleDO.getFirstValue("Task_Input","SCHEDULE_ID");
			
			// A result of 0 means no configuration row matched or the lookup failed, and it sends
			// control to the orphan branch at the end.
			Long sccmConfigId = getSccmConfigId(currSchId);

			if (sccmConfigId != 0)
			{
				logger.log(Level.INFO,"*********************SCCM Scan is started*************************");
				// The returned DataObject holds rows from SCCMConfigInfo, Credentials,
				// SCCMCredentials and PasswordInfo, and each getFirstValue call reads the first
				// row of its table.
				DataObject sccmDO = SCCMUtil.getSCCMDetailsDO(sccmConfigId);

				long sccmPort = (long)sccmDO.getFirstValue("SCCMConfigInfo","PORT");
				String sccmPortNum = Long.toString(sccmPort);
				String sccmDbName = (String)sccmDO.getFirstValue("SCCMConfigInfo","DBNAME");
				String sccmName = (String)sccmDO.getFirstValue("SCCMConfigInfo","NAME");
				logger.log(Level.INFO,"SCCM scan invoked for: "+sccmName);
				String sccmHostName = (String)sccmDO.getFirstValue("SCCMConfigInfo","HOSTNAME");
				// Stays -1 unless ASSOCIATEDTOSITE holds a value that is neither null nor the
				// literal string "null".
				Long sccmSiteId = new Long("-1");
				
				
				if((sccmDO.getFirstValue("SCCMConfigInfo","ASSOCIATEDTOSITE")!=null)&&!("null".equals(sccmDO.getFirstValue("SCCMConfigInfo","ASSOCIATEDTOSITE")))){
					sccmSiteId = (Long)sccmDO.getFirstValue("SCCMConfigInfo","ASSOCIATEDTOSITE");
				}
				String sccmUserName = (String)sccmDO.getFirstValue("Credentials","USERNAME");
				// For example, config 5 started at 1234567 ms gives "SCCM_5_1234567", which later
				// names both JSON files.
				String auditId = "SCCM_"+sccmConfigId.toString()+"_";
				auditId+=startTime.toString();

				String sccmDomain = (String)sccmDO.getFirstValue("SCCMCredentials","DOMAIN");
				String sccmAuthMode = (String)sccmDO.getFirstValue("SCCMCredentials","AUTHMODE");
				if(SCCMUtil.SCCMSQL.equals(sccmAuthMode))
				{
					// With SQL authentication the domain becomes "-", which is turned into an
					// empty string when the connection properties are built.
					sccmDomain = "-";
				}

				String sccmPassword = (String)sccmDO.getFirstValue("PasswordInfo","DOMAINPASSWORD");
				String scheme = ServiceDeskUtil.getInstance().getScheme();
				String server = ServiceDeskUtil.getInstance().getSDWebUrl();
				// Passed to the launched script as the address it reports back to.
				String auditURL = scheme+"://"+server+"/AgentTaskDetails";

				Properties prop = new Properties();
				prop.setProperty("hostName",sccmHostName);
				prop.setProperty("databaseName",sccmDbName);
				prop.setProperty("domain","-".equals(sccmDomain)?"":sccmDomain);
				prop.setProperty("username",sccmUserName);
                prop.setProperty("port",sccmPortNum);
                // The stored password is decoded with Encoder.convertFromBase before it goes into
                // the connection properties.
                prop.setProperty("password",Encoder.convertFromBase(sccmPassword));

                DBConnectorUtil connectionTester = new DBConnectorUtil(prop,false);

                HashMap<String,Object> auditStart =  new HashMap<String,Object>();
                auditStart.put("sccmId",sccmConfigId);
                auditStart.put("sccmName", sccmName);
                auditStart.put("startTime",new Timestamp(startTime));
                auditStart.put("auditToken",auditId);

                // The start audit is written before the connection test, so both branches below
                // close the same token with an end audit.
                SCCMUtil.updateSCCMScanStartAudit(auditStart);
            
				// Because of short-circuiting, the configuration file is written only after the
				// connection test passes, and a false from either step leads to the failure
				// branch.
				if(connectionTester.testConnection() && setSCCMData(sccmConfigId,auditId))
				{
					// The key, the audit token and the callback URL are passed to the script in
					// that order as space-separated arguments.
					String otp = SCCMUtil.generateValidationKeyForSCCM(sccmConfigId);
					logger.log(Level.INFO,"Connection has been established with the required SCCM");

					String runSccmWindows = "SCCMScheduler.bat "+otp+" "+auditId+" "+auditURL;
					String runSccmLinux = "sh SCCMScheduler.sh "+otp+" "+auditId+" "+auditURL;
					logger.log(Level.INFO,"Url for SCCM to report is {0}",auditURL);
					// The Windows batch file is picked when os.name contains "Windows", and the
					// shell script otherwise. exec does not wait for the process, so the polling
					// below runs while the scanner works.
					if(System.getProperty("os.name").indexOf("Windows")!=-1)
					{
						Runtime.getRuntime().exec(runSccmWindows);
					}
					else
					{
						Runtime.getRuntime().exec(runSccmLinux);
					}
					logger.log(Level.INFO,"SCCM Scanner is lauched. Log file is created in directory: ROOT/logs/SCCMLogs/");

					// Declared outside the try so the catch log can show the id, which is still
					// null if the failure came before parsing.
					String sccmIdStr = null;
					String pass = null;
					Map<String,Object> endScanAudit = new HashMap<String,Object>();
					try
					{
						// On a timeout or unreadable file an empty JSONObject comes back, so
						// optString yields "" and parseLong throws. The catch below only logs
						// that, and no end audit is written for this run.
						JSONObject res = getSCCMUpdate(auditId);
						sccmIdStr = res.optString("sccmid");
		   				Long sccmId = Long.parseLong(sccmIdStr);

			    		pass = res.optString("audittoken");
				        // The sccmid and audittoken read from the result file must pass
				        // verifyAuditUpdate, or the update is dropped through the catch below.
				        if(!SCCMUtil.verifyAuditUpdate(sccmId,pass)) {
				            logger.log(Level.INFO,"SCCM: "+sccmIdStr+ " Passphrase is invalid. Ignoring audit update.");
				            throw new Exception("Passphrase invalid in sccm update");
				        }

				        logger.log(Level.INFO,"Passphrase validated, accepting audit update.");

				    	String auditSettings = res.optString("auditUpdate");
				    	if(auditSettings == null)
				    	{
				    		logger.log(Level.SEVERE,"SCCM: "+sccmIdStr + " NULL value in sccm update");
				    		throw new Exception("Null value in sccm update");
				    	}

				    	// The auditUpdate field holds JSON text of its own, so it is parsed a
				    	// second time here.
				    	JSONObject audits = new JSONObject(auditSettings);

				    	// A ParseException from this format is caught by the inner catch, not by
				    	// the outer ParseException handler.
				    	SimpleDateFormat updateDateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				        endScanAudit.put("sccmId",sccmId);
                		endScanAudit.put("auditToken",pass);
                		String endTimeScan=audits.get("endTime").toString();
                		Date stopDate = updateDateformat.parse(endTimeScan);
                		long stopTimeL = stopDate.getTime();
                		endScanAudit.put("endTime",new Timestamp(stopTimeL));
                		endScanAudit.put("scanStatus",true);
                		// The Integer casts need the JSON values to be ints. A long or a string
                		// throws ClassCastException, which the inner catch logs.
                		endScanAudit.put("totalScanned",(Integer)audits.get("totalScanned"));
                		int newlyAdded = (Integer)audits.get("newlyAdded");
                		endScanAudit.put("addedCount",newlyAdded);
                		int totalDeleted = (Integer)audits.get("totalDeleted");
                		endScanAudit.put("deletedCount",totalDeleted);
                		endScanAudit.put("totalSuccess",(Integer)audits.get("totalSuccess"));
                		endScanAudit.put("comment","SCCM Scan Executed successfully.");
		                                
		                // The lists are read only when their counts are positive, so a zero count
		                // stores an empty string even if a list key is present.
		                if(newlyAdded>0)
		                {
		                	endScanAudit.put("addedList",(String)audits.get("newlyAddedList")); 
		                }
		                else
		                {
		                	endScanAudit.put("addedList","");
		                }
		                
		                if(totalDeleted>0)
		                {
		                	endScanAudit.put("removedList",(String)audits.get("deletedList")); 
		                }
		                else
		                {
		                	endScanAudit.put("removedList","");
		                }
		                
            			// This end audit uses the id and token from the result file, not the local
            			// sccmConfigId and auditId.
            			SCCMUtil.updateSCCMScanEndAudit(endScanAudit);

            			logger.log(Level.INFO,"SCCM: "+sccmIdStr + " SCCM Scan is successfully executed. SCCM audit histpry updated.");

					}
					catch(Exception e)
					{
						// Every failure in the update phase ends here and is only logged, so
						// executeTask still finishes normally.
						logger.log(Level.SEVERE,"SCCM: "+sccmIdStr + " SCCMUpdate is interrupted: ",e);
						e.printStackTrace();
					}
				}
				else
				{
					logger.log(Level.WARNING,"Failed to connect to the following SCCM: "+sccmName);


					Map<String,Object> endScanAudit = new HashMap<String,Object>();


					// On failure the end time is the current time, every count is zero and
					// scanStatus is false.
					long endTime = System.currentTimeMillis();
					endScanAudit.put("sccmId",sccmConfigId);
                	endScanAudit.put("auditToken",auditId);
                	endScanAudit.put("endTime",new Timestamp(endTime));
                	endScanAudit.put("scanStatus",false);
                	endScanAudit.put("addedCount",0);
                	endScanAudit.put("deletedCount",0);
                	endScanAudit.put("totalScanned",0);
                	endScanAudit.put("totalSuccess",0);
                	endScanAudit.put("comment","Failed to connect to the specified SCCM Server.");
                	endScanAudit.put("addedList","");
		            endScanAudit.put("removedList","");
		            SCCMUtil.updateSCCMScanEndAudit(endScanAudit);

		            // The list is comma-separated with a trailing comma, or empty when no SDAdmin
		            // user has an email address.
		            String toAddress = getSDAdminEmailIds();
		            String mailSubject = "SCCM Scan failed for the SCCM: "+sccmName;
		            String mailDescription = "SCCM Scan failed as the connection to the SCCM could not be established.";

		            NotificationFactory.getInstance().sendMailNotification(toAddress,mailSubject,mailDescription);

		            String sccmScanMsg = "Failed to connect ot the follwing SCCM: "+sccmName;
		            ServiceDeskUtil.getInstance().populateSystemLog("Scan","SCCM",sccmScanMsg,"INFO",3,4);
				}
			}
			else
			{
				// Reached when getSccmConfigId returned 0: either no configuration row has this
				// schedule id or the lookup threw.
				logger.log(Level.SEVERE,"Orphan SCCM Scan has been registered without any configurations. Severe error has occured during creation of any one of the SCCM configurations.");
			}
		}
		
		catch(InterruptedException e)
		{
			logger.log(Level.WARNING,"SCCM Task is interrupted.",e);
		}
		
		catch(SQLException e)
		{
			logger.log(Level.WARNING,"Database error has occured during SCCM scan. Aborting!!!",e);
		}
		catch(ClassCastException e)
		{
			// Raised by the unboxing casts of SCHEDULE_ID or PORT.
			logger.log(Level.INFO,"Instance ID cast failed during SCCM scan. Aborting.",e);
		}
		catch(ParseException e)
		{
			logger.log(Level.WARNING, "Failed to capture time of SCCM Scan.",e);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,"Unknown error. failed during SCCM scan. Aborting.",e);
		}
		
		// Logged on every path, because all exceptions are caught above.
		logger.log(Level.INFO,"**********************Finished SCCM scan***************************");
		
	}

	/**
	 * Does nothing, so a scan in progress, including its waiting loop, runs to completion.
	 */
	public void stopTask(){}

	/**
	 * Returns the SCCMID of the first SCCMConfigInfo row with this SCHEDULE_ID. Any exception is
	 * logged and turned into 0, the same value used for no match.
	 */
	private long getSccmConfigId(long currSchId)
	{
		try
		{
			String tableName = "SCCMConfigInfo";
			SelectQuery sccmIdQuery = new SelectQueryImpl(Table.getTable(tableName));
			sccmIdQuery.addSelectColumn(Column.getColumn("SCCMConfigInfo","SCCMID"));
			Criteria c = new Criteria(Column.getColumn("SCCMConfigInfo","SCHEDULE_ID"), currSchId, 0);
			sccmIdQuery.setCriteria(c);
			DataObject sccmIdDO = DataAccessUtil.getInstance().get(sccmIdQuery);

			// Treats a null result, an empty result and a result without the table all as no
			// match.
			if (sccmIdDO == null || sccmIdDO.isEmpty() || !sccmIdDO.containsTable(tableName))
			{
				return 0;
			}
			else
			{
				long sccmId = (long)sccmIdDO.getFirstValue(tableName,"SCCMID");
				return sccmId;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Database exception has occured.");
		}
		
		return 0;
	}

	/**
	 * Reads three tables in full and joins them in memory. Users are filtered by the SDAdmin role,
	 * their user ids are mapped to contact ids, and those contact ids are mapped to email
	 * addresses. For example, two admins with addresses A and B give "A,B,".
	 */
	private String getSDAdminEmailIds() throws RemoteException,DataAccessException,Exception
	{
		SelectQuery userIdQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
		userIdQuery.addSelectColumn(Column.getColumn("AaaUser","*"));
		
		DataObject userDO = DataAccessUtil.getInstance().get(userIdQuery);
		Iterator userIter = userDO.getRows("AaaUser");

		ArrayList<Long> sdAdminIds = new ArrayList<Long>();

		while(userIter.hasNext())
		{
			Row row = (Row)userIter.next();
			long userId = (long)row.get("USER_ID");
			// One role lookup is made per user row, so the cost grows with the total number of
			// users.
			boolean isSDADmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",userId);
				
			if(isSDADmin)
			{
				sdAdminIds.add(userId);
			}
				
		}

		SelectQuery userContactIdQuery = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
		userContactIdQuery.addSelectColumn(Column.getColumn("AaaUserContactInfo","*"));
		
		DataObject userContactDO = DataAccessUtil.getInstance().get(userContactIdQuery);
		Iterator userContactIter = userContactDO.getRows("AaaUserContactInfo");

		ArrayList<Long> contactIds = new ArrayList<Long>();

		while(userContactIter.hasNext())
		{
			Row row = (Row)userContactIter.next();
			long userId = (long)row.get("USER_ID");
			// ArrayList.contains scans the list linearly, which is fine for the few admin ids it
			// usually holds.
			if(sdAdminIds.contains(userId))
			{
				contactIds.add((long)row.get("CONTACTINFO_ID"));
			}
		}

		SelectQuery contactIdQuery = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
		contactIdQuery.addSelectColumn(Column.getColumn("AaaContactInfo","*"));

		DataObject ContactDO = DataAccessUtil.getInstance().get(contactIdQuery);
		Iterator contactIter = ContactDO.getRows("AaaContactInfo");

		StringBuffer toAddressBuf = new StringBuffer("");

		while(contactIter.hasNext())
		{
			Row row = (Row)contactIter.next();
			long contactId = (long)row.get("CONTACTINFO_ID");
			if(contactIds.contains(contactId))
			{
				String toEmail = (String)row.get("EMAILID");
                // Contacts without an email are skipped, so no empty entries appear between the
                // commas.
                if(toEmail != null)
                {
                    toAddressBuf.append(toEmail);
                    toAddressBuf.append(",");
                }
			}

		}

		return toAddressBuf.toString();
	}

	/**
	 * Writes the configuration JSON to ./Attachments/SCCM/SCCMGet/<auditId>.json, relative to the
	 * working directory. It returns true only when the write completes, and any exception is
	 * logged and yields false.
	 */
	private boolean setSCCMData(Long sccmId,String auditId) {
        JSONObject respJSON = null;
        Boolean retVal = false;
        try{
            logger.log(Level.INFO,"Going to set SCCM data...");
            respJSON = SCCMUtil.getSCCMDetailsAsJSON(sccmId);
            String filePath = new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append("SCCM").append(File.separator).append("SCCMGet").append(File.separator).toString();
            String fileName = auditId + ".json";
            File myObj = new File(filePath,fileName);
            FileWriter fileWrite = null;

            File sccmDir = new File(filePath);
            // Creates the whole directory chain on first use and fails if that cannot be done.
            if(!sccmDir.isDirectory()) {
                if(!sccmDir.mkdirs()) {
                    logger.log(Level.INFO, "SCCMGet directory not created");
                    throw new Exception("Unable to create SCCMGet directory");
                }
                logger.log(Level.INFO, "SCCMGet directory created successfully");
            }
            else {
                logger.log(Level.INFO, "SCCMGet directory already exists");
            }

            // createNewFile returns false if the file already exists. That happens only when the
            // same configuration was started in the same millisecond, and it makes the method
            // return false.
            if(!myObj.createNewFile()) {
                logger.log(Level.INFO, "SCCMGet file not created");
                throw new Exception("Unable to create SCCMGet file");
            }
            logger.log(Level.INFO, "SCCMGet file created successfully");

            if(myObj.exists()) {
                try{
                    fileWrite = new FileWriter(myObj);
                    // retVal is set only after the write succeeds, so a failed write still returns
                    // false.
                    fileWrite.write(respJSON.toString());
                    retVal = true;
                    logger.log(Level.INFO, "SCCM data successfully set");
                }catch(Exception e) {
                    logger.log(Level.INFO, "Unable to set SCCM data");
                    e.printStackTrace();
                }finally {
                    if(fileWrite != null)
                    {
                        // Closing in finally releases the writer whether or not the write failed,
                        // and it also flushes the written text.
                        fileWrite.close();
                    }
                }
            }
            else {
                logger.log(Level.INFO, "File is not present to set SCCM data");
            }
        }catch(Exception e) {
            logger.log(Level.INFO, "Excepton occured while setting SCCM data");
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Waits for the scanner's result file ./Attachments/SCCM/SCCMUpdate/<auditId>.json and parses
     * it. It returns an empty JSONObject when the file never appears or cannot be parsed, and
     * deletes the file in every case.
     */
    private JSONObject getSCCMUpdate(String auditId) {
        Scanner myReader = null;
        int time = 0;
        String data = "";
        File myObj = null;
        JSONObject resJson = new JSONObject();
        String filePath = new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append("SCCM").append(File.separator).append("SCCMUpdate").append(File.separator).toString();
        String fileName = auditId + ".json";
        Long startTime = System.currentTimeMillis();
        Long oneMin = new Long(60000);
        try {
            myObj = new File(filePath + fileName);
            // Poll once a minute for the scanner's update file, up to 240 attempts
            while(!myObj.exists()) {
                // With 240 one-minute sleeps, the wait gives up after about 240 minutes.
                if(time<240) {
                    time++;
                    logger.log(Level.INFO, "Waiting for SCCM update: " + auditId);
                    Thread.sleep(oneMin);
                }
                else {
                    break;
                }
            }
            if(myObj.exists()) {
                myReader = new Scanner(myObj);
                while(myReader.hasNextLine()) {
                    // Lines are joined without separators, which is harmless for JSON whose line
                    // breaks fall between tokens.
                    data += myReader.nextLine();
                }
                logger.log(Level.INFO, "Successfully read SCCM update");
            }
            // If the file never appeared, data is still "" and this constructor throws, so the
            // empty object created at the start is returned.
            resJson = new JSONObject(data);
        }catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if (myReader != null) {
                myReader.close();
            }
            if (myObj != null) {
                // The file is deleted even after a read or parse error, so a bad update is not
                // left behind. If the file never existed, delete returns false and the failure
                // message is logged.
                if (myObj.delete()) {
                    logger.log(Level.INFO, "Successfully removed SCCM update");
                }
                else {
                    logger.log(Level.INFO, "Failed to remove SCCM update");
                }
            }
        }
        return resJson;
    }
	
}
