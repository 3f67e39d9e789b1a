/*
 * Runs one background task picked by the action code given to the constructor. The tasks are:
 * check ports and disk space and then download a setup executable; run the install command and
 * time it out; stop the service; download agents; or sync technicians with the DC server, either
 * in full, from a backlog table, or after role changes. Results are passed through status and
 * parameter values on the DCBundlingUtil singleton, which later steps read back. A successful
 * download starts a second instance with the install action. The download action needs
 * setDownloadUrl, and both role-change actions need setUserList, before start is called.
 */
package com.calvodex.servicedesk.asset.thread;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.server.utils.PortCheckerUtil;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil.UserCallState;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DCBundlingThread extends Thread{
	
    private static Logger logger = Logger.getLogger(DCBundlingThread.class.getName());
	// action paramater values
	public static final String DOWNLOAD = "0";
	public static final String INSTALL = "1";
	public static final String SHUTDOWN = "2";
	public static final String INITIALSYNC = "3";
	public static final String AGENT_DOWNLOAD = "4";
	public static final String SYNCBACKLOG = "5";
	public static final String DELETEUSERSFORROLECHANGE = "6";
	public static final String ADDUSERSFORROLECHANGE = "7";
	
	
	
	/**
	 * Holds one of the action codes above. A value matching none of them makes run log the value
	 * and do nothing else.
	 */
	private String action;
	private String downloadUrl;
	/**
	 * Read only by the two role-change actions, which loop over it directly, so it must be set
	 * before those actions start.
	 */
	private ArrayList<Long> userList = null;

	
	public DCBundlingThread(String currentAction){
		this.action = currentAction;
	}
	
	public void setDownloadUrl(String url){
		this.downloadUrl = url;
	}
	
	/**
	 * The raw list is stored as given. The role loops unbox each element as Long, so a list
	 * holding other types fails there with ClassCastException.
	 */
	public void setUserList(ArrayList userList) {
		this.userList = userList;
	}
	
	@Override
	public void run() {
	    logger.log(Level.INFO,"DCBundlingThread called with action : "+action);
		if(DOWNLOAD.equals(action)){
			boolean proceedDownload = true;
			// Checking if the ports are accessible
			ArrayList<Integer> requiredPorts;
			try {
			    // Splits the comma-separated REQUIRED_PORTS value and parses each entry, so
			    // "8020,8383" becomes [8020, 8383]. A null value or a non-numeric entry throws,
			    // and the catch below substitutes the default ports.
			    requiredPorts = new ArrayList<Integer>(Arrays.stream(Stream.of(DCBundlingUtil.getInstance().getDCParameter("REQUIRED_PORTS").split(",")).mapToInt(Integer::parseInt).toArray()).boxed().collect(Collectors.toList()));
			} catch (Exception e2) {
		    	// if the configured ports can't be read, choosing default ports
		    	requiredPorts = new ArrayList<Integer>(Arrays.asList(8020, 8383, 8027, 8028));
				e2.printStackTrace();
			}
			StringBuffer availablePortsString  = new StringBuffer();
			StringBuffer nonAvailablePortsString = new StringBuffer();
			// Each port lands in exactly one of the two buffers, followed by a comma. For example,
			// 8020 free and 8383 busy give "8020," and "8383,".
			for(int index=0; index < requiredPorts.size(); index++){
				Integer indexPort = requiredPorts.get(index);
				if(PortCheckerUtil.getInstance().checkPortAvailability(indexPort)){
					availablePortsString.append(indexPort);
					availablePortsString.append(",");
				}else{
					nonAvailablePortsString.append(indexPort);
					nonAvailablePortsString.append(",");
				}
			}
			
			// If any of the ports is not accessible update status as yet to download 
			if(nonAvailablePortsString.length() > 0){
			    logger.log(Level.SEVERE,"Could not install Desktop Central as one of the required ports as mentioned above is not open. Please free the port and try again");
				try {
					// Drops the trailing comma, so "8383," becomes "8383". The available buffer
					// may be empty when every port is busy, hence the length check before trimming
					// it.
					nonAvailablePortsString.deleteCharAt(nonAvailablePortsString.length()-1);
					DCBundlingUtil.getInstance().setDCParameter("ARE_PORTS_AVAILABLE", "false");
					if(availablePortsString.length() > 0 ){
						availablePortsString.deleteCharAt(availablePortsString.length()-1);
					}
					DCBundlingUtil.getInstance().setDCParameter("PORTS_AVAILABLE", availablePortsString.toString());
					DCBundlingUtil.getInstance().setDCParameter("PORTS_NOT_AVAILABLE", nonAvailablePortsString.toString());
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only marks the download as blocked; the disk check below still runs, so both
				// results are recorded before returning.
				proceedDownload = false;
			}else{
				try {
					DCBundlingUtil.getInstance().setDCParameter("ARE_PORTS_AVAILABLE", "true");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			//Checking if the disk free is less than required one manipulate status
			File rootDir = new File(System.getProperty("user.dir"));
			try{
				// Integer division of free bytes by 1024*1024 gives whole megabytes, truncated.
				// For example, 5,368,709,120 bytes becomes 5120, which is then compared with
				// DISK_SPACE_REQUIRED.
				Long freeSpace = rootDir.getFreeSpace()/ (1024*1024);
				logger.log(Level.INFO,"Free space in MB : " + freeSpace);
				logger.log(Level.INFO,"required space in MB : "+ new Long(DCBundlingUtil.getInstance().getDCParameter("DISK_SPACE_REQUIRED")));
				// If free space is less than required one update status as yet to download
				if(freeSpace < new Long(DCBundlingUtil.getInstance().getDCParameter("DISK_SPACE_REQUIRED"))){
					DCBundlingUtil.getInstance().setDCParameter("IS_DISK_SPACE_AVAILABLE", "false");
					DCBundlingUtil.getInstance().setDCParameter("DISK_SPACE_FREE", freeSpace.toString());
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
					proceedDownload = false;
				}else{
					DCBundlingUtil.getInstance().setDCParameter("IS_DISK_SPACE_AVAILABLE", "true");
				}
			}catch(Exception e){
				// A missing or non-numeric DISK_SPACE_REQUIRED throws here, which skips the whole
				// space check and leaves proceedDownload as it was.
				e.printStackTrace();
			}
			// Either failed check has already set the yet-to-download status, so returning here
			// leaves that status for the caller to see.
			if(!proceedDownload){
				return;
			}
			try{
				try{
					downloadFileFromURL(this.downloadUrl, DCBundlingUtil.DC_SETUP_FOLDER, "dc_setup", "exe");
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_DOWNLOADED);
				}catch(java.net.UnknownHostException | java.net.SocketException | java.io.FileNotFoundException ee){
					logger.log(Level.WARNING,"Unable to download the file");
					ee.printStackTrace();
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
	        		DCBundlingUtil.getInstance().setDCParameter("IS_PROCEED_MANUAL", "true");
				}catch(java.io.IOException e){
					logger.log(Level.SEVERE,"Unable to download the file");
					e.printStackTrace();
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
	        		DCBundlingUtil.getInstance().setDCParameter("IS_PROCEED_MANUAL", "true");
				}
				// The status is read back from the util rather than tracked locally. The install
				// runs on a new thread, so this one ends right after starting it.
				if(DCBundlingUtil.getInstance().getDCStatus().equals(DCBundlingUtil.DC_STATUS_DOWNLOADED)){
					DCBundlingThread installDCThread = new DCBundlingThread(INSTALL);
					installDCThread.start();
				}
			}catch(Exception e){
			    // Reached when a status or parameter setter in the block above throws. The DC
			    // error is then recorded as TIMEOUT.
			    logger.log(Level.SEVERE,"Unknown error has occured in the process of downloading Desktop Central." ,e);
				DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
				try {
					DCBundlingUtil.getInstance().setDCError("TIMEOUT");
				} catch (Exception e1) {
					e1.printStackTrace();
					
				}
			}
		}else if(INSTALL.equals(action)){
			// The command comes from the util, not from this instance, so an install thread needs
			// no setup beyond its action code.
			String installCommand = DCBundlingUtil.getInstance().getInstallCommand();
			logger.log(Level.INFO,"installCommand :: "+installCommand);
			Process proc = null;
			try {
				// Runtime.exec with a single string splits the command on whitespace before
				// starting the process.
				proc = Runtime.getRuntime().exec(installCommand);
				BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
				logger.log(Level.INFO,"Standard Output :: ");
				String s = null;
				StringBuilder output = new StringBuilder(), errorOut = new StringBuilder();
				// Reading standard output to its end blocks until the process closes that stream,
				// so standard error is read only after that.
				while ((s = stdInput.readLine()) != null) {
					logger.log(Level.INFO,s);
					output.append(s);
				}
				logger.log(Level.INFO,"Standard error:: ");
				while ((s = stdError.readLine()) != null) {
					logger.log(Level.INFO,s);
					errorOut.append(s);
				}
				// Any standard-error text, with its lines joined without separators, is stored as
				// one Inventory error-log row. A failure to store it is only logged.
				if(errorOut.length() != 0){
					try{
						Row errorLogRow = ServiceDeskUtil.getInstance().getErrorRow("Error occurred while installing Desktop Central. Error Message :"+errorOut.toString(), "Inventory", "");
						DataObject errorDOB = ResourcesUtil.getInstance().constructDataObject();
						errorDOB.addRow(errorLogRow);
						ResourcesUtil.getInstance().add(errorDOB);
					}catch(Exception ee){
					    logger.log(Level.SEVERE,"Exception while adding error log for DC installation :: "+ee.getMessage());
					}
				}
				// The status becomes installing even when standard error had text. The timed wait
				// below reverts it unless it has changed by then.
				DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_INSTALLING);
				DCBundlingUtil.getInstance().setDCParameter("STATUS", "STARTING");
			}catch(IOException e){
				e.printStackTrace();
				try{
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
					DCBundlingUtil.getInstance().setDCParameter("IS_TIMEOUT", "true");
					AssetUtil.getInstance().addErrorLog("Error occurred while installing Desktop Central. Error Message :"+e.getMessage(), "Inventory", "");
				}catch(Exception e1){
					e1.printStackTrace();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// The configured value is in minutes, so 30 sleeps 30*60*1000 = 1,800,000 ms. The
			// product is int arithmetic and stays in range up to 35,791 minutes.
			try {
				Thread.sleep(new Integer(DCBundlingUtil.getInstance().getDCParameter("INSTALLATION_TIMEOUT_VALUE"))*60*1000); // Timeout value is configured in minutes
				// Resets only if the status is still installing after the wait; any other status
				// set meanwhile is left as it is.
				if(DCBundlingUtil.DC_STATUS_INSTALLING.equals(DCBundlingUtil.getInstance().getDCStatus())){
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
					DCBundlingUtil.getInstance().setDCParameter("IS_TIMEOUT", "true");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(SHUTDOWN.equals(action)){
		DCBundlingUtil.getInstance().stopDCService();
		}
		else if(INITIALSYNC.equals(action)){
			logger.log(Level.INFO, "DC integration has been achieved. Starting initial syncing process now.");
			try {
				// Exceptions from the full sync are logged at INFO level and end this thread.
				syncITTechniciansToDC();
			} catch(Exception e) {
			    logger.log(Level.INFO, "Exception occured in syncing techs", e);
			}
		}
		else if (AGENT_DOWNLOAD.equals(action)){
			try{
				// Passes the stored API key to the agent download; any failure is logged as
				// SEVERE.
				DCBundlingUtil.getInstance().downloadAgentsFromDC(DCBundlingUtil.getDCAPIKey());
			}catch(Exception e){
				logger.log(Level.SEVERE, "Could not download agent from Desktop central");
				e.printStackTrace();
			}
		}
		else if(SYNCBACKLOG.equals(action)){
			// Needs no try block here because the backlog sync catches and logs its own
			// exceptions.
			syncITTechniciansToDCInBacklog();
		}
		else if(DELETEUSERSFORROLECHANGE.equals(action)){
			try{
			    logger.log(Level.INFO,"Going to invoke deleteTechniciansWithoutRole");
				deleteTechniciansWithoutRole();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		else if(ADDUSERSFORROLECHANGE.equals(action)){
			try{
			    logger.log(Level.INFO,"Going to invoke addTechniciansonRoleUpdate");
				addTechniciansonRoleUpdate();
			}catch(Exception e){
			    e.printStackTrace();
			}
		}
		
	}
	
	
	/**
	 * Returns at once unless DCPluginUtil reports the server and plugin as enabled. Otherwise it
	 * collects the IDs from userList whose implied roles include none of ViewInventoryWS,
	 * AERemoteControl, DCAdmin or DCGuest. It then looks up their login names through
	 * getSDPLoginName and passes them to deleteUserDetails with the "delete" operation. Users
	 * whose roles come back null are skipped.
	 */
	public void deleteTechniciansWithoutRole() throws Exception {
		if(!DCPluginUtil.getInstance().isDCSeverAndPluginEnabled()) {
			return;
		}
		RoleUtils ru = RoleUtils.getInstance();
		String[] filteredUsers = new String[userList.size()];
		int ind = 0;
		for(Long userID : userList) {
			ArrayList<String> userRoles = ru.getImpliedRolesForUserId(userID);
			if(userRoles != null && !userRoles.contains("ViewInventoryWS") && !userRoles.contains("AERemoteControl") && !userRoles.contains("DCAdmin") && !userRoles.contains("DCGuest")) {
				// ind counts the matches, so the first ind slots hold the matching IDs as strings.
				filteredUsers[ind++] = ""+userID;
			}
		}
		// No lookup or delete call is made when no user lost all four roles.
		if(ind != 0) {
			DCBundlingUtil dcb = DCBundlingUtil.getInstance();
			List userDetailsList = dcb.getSDPLoginName(filteredUsers);
			dcb.deleteUserDetails(userDetailsList, "delete");
		}
	}
	
	
	/**
	 * Returns at once unless the server and plugin are enabled. Otherwise, each user in userList
	 * holding any of the four role names is either sent with a Save call or added to the backlog.
	 * The choice depends on isDCConfigured, which is read once before the loop, so every user in
	 * one run takes the same path.
	 */
	public void addTechniciansonRoleUpdate() throws Exception {
		if(!DCPluginUtil.getInstance().isDCSeverAndPluginEnabled()) {
			return;
		}
		RoleUtils ru = RoleUtils.getInstance();
		boolean isDCRunning = DCBundlingUtil.getInstance().isDCConfigured();
		for(Long userID : userList) {
			ArrayList<String> userRoles = ru.getImpliedRolesForUserId(userID);
			if(userRoles != null && (userRoles.contains("ViewInventoryWS") || userRoles.contains("AERemoteControl") || userRoles.contains("DCAdmin") || userRoles.contains("DCGuest"))) {
				if(isDCRunning){
					Properties prop = DCBundlingUtil.getInstance().getTechnicianDetailsAsProperties(userID);
					// Copies the current userDomain into oldDomainName. If userDomain is absent,
					// get returns null and Properties.put throws NullPointerException.
					prop.put("oldDomainName",(String) prop.get("userDomain"));
					DCBundlingUtil.getInstance().updateSDPUserToDC("Save", prop,null);
				}else{
					UserAPIUtil.getInstance().addUserToDCBacklog(userID);
				}
			}
		}
	}
	
	/**
	 * Walks every technician row and sends a Save call for each one holding a qualifying role. A
	 * FAILURE_STOPSYNC result ends the walk. Afterwards, IDs that synced successfully are removed
	 * from the backlog table. The full-sync config flag is cleared only when nothing disrupted the
	 * run, meaning no stop result and no row throwing. Returns after writing an error log if
	 * isDCCompatible is false.
	 */
	public static void syncITTechniciansToDC() throws Exception {
		if (!DCBundlingUtil.getInstance().isDCCompatible()) {
			AssetUtil.getInstance().addErrorLog("Could not perform technician full sync since DC is not compatible", "Inventory","");
			return;
		}
		Iterator<Row> allTechRows = ServiceDeskUtil.getInstance().getAllTechnicianIterator();
		logger.log(Level.INFO, "Existing technicial sync started...");
		AssetUtil.getInstance().addErrorLog("Technician full sync started.", "Inventory","");
		boolean syncdisrupted = false;
		ArrayList<Long> userIdList = new ArrayList<>();
        while (allTechRows.hasNext()) {
			try {
				Row currRow = allTechRows.next();
				Long userId = (Long) currRow.get("USER_ID");
				String name = (String) currRow.get("FIRST_NAME");
				
				// An exact FIRST_NAME match of "administrator" is skipped when its domain is null
				// or "-". Other administrator rows go through the role check like anyone else.
				if ("administrator".equals(name)) {
					String domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
					if (domainName == null || "-".equals(domainName)) {
						continue;
					}
				}
				
				logger.log(Level.INFO, "user id: " + userId);
				ArrayList<String> roleList = RoleUtils.getInstance().getImpliedRolesForUserId(userId);
				if (roleList != null) {
					if (roleList.contains("ViewInventoryWS") || roleList.contains("AERemoteControl") || roleList.contains("DCAdmin") || roleList.contains("DCGuest")) {
						Properties prop = DCBundlingUtil.getInstance().getTechnicianDetailsAsProperties(userId);
						// DCAdmin takes precedence when a user has both roles. Users qualifying
						// only through ViewInventoryWS or AERemoteControl are sent with no role
						// property.
						if (roleList.contains("DCAdmin")) {
							prop.put("role", "DCAdmin");
						} else if (roleList.contains("DCGuest")) {
							prop.put("role", "DCGuest");
						}
						UserCallState callState = DCBundlingUtil.getInstance().updateSDPUserToDC("Save", prop);
	        			 // Breaking here leaves the remaining rows unsynced, but the successes
	        			 // gathered so far are still removed from the backlog below.
	        			 if (callState.equals(UserCallState.FAILURE_STOPSYNC)) {
	        				AssetUtil.getInstance().addErrorLog("Could not complete technician full sync : Error code 2002. Integrated SDP to DC server, sync inturrupted.", "Inventory","");
	        				logger.log(Level.INFO, "User ID: " +userId+ " Error code 2002. Integrated SDP to DC server, sync inturrupted."); 
	        				syncdisrupted = true;
	           			 	break;
	        			 } else if(callState.equals(UserCallState.SUCCESS)){
	        				userIdList.add(userId);
	        				logger.log(Level.INFO, "User ID: " + userId + " synced successfully");
	        			 }
	        			 // A backlogged result is not added to userIdList, so that user's backlog
	        			 // row is kept for a later backlog sync.
	        			 if (callState.equals(UserCallState.FAILURE_BACKLOG)) {
	        				logger.log(Level.INFO, "User ID: " + userId +" failed to sync and was backlogged.");
	     	           	 }
					}
				}
			} catch (Exception e) {
				// An exception on one row marks the sync as disrupted but moves on to the next
				// row, so a single bad technician keeps the full-sync flag set.
				logger.log(Level.SEVERE, "Technician sync failed for technician");
				syncdisrupted = true;
				AssetUtil.getInstance().addErrorLog("Could not complete technician full sync. Exception : "+ e.getMessage(), "Inventory","");
				e.printStackTrace();
				continue;
			}
		}
		if(userIdList.size() > 0 ) {
			// Deletes with an IN criteria over only the IDs that returned SUCCESS.
			Criteria deleteCriteria = new Criteria(Column.getColumn("SDPDCTechnicianSyncBacklog", "USERID"), userIdList.toArray(), QueryConstants.IN);
			DataAccessUtil.getInstance().delete(deleteCriteria);
		}
		if(!syncdisrupted) {
			AssetUtil.getInstance().addErrorLog("Technician full sync completed.", "Inventory","");
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_FULL_SYNC_ENABLED","DESKTOPCENTRAL","false");
		}
		logger.log(Level.INFO, "Existing technicial sync completed...");
	}
	
	
	/**
	 * Reads every row of SDPDCTechnicianSyncBacklog and, for each user, sends Save if a qualifying
	 * role is held and delete otherwise. Users whose roles are null are queued for removal from
	 * the backlog without any call. Queued rows are removed only when no FAILURE_STOPSYNC
	 * occurred. Returns after writing an error log if isDCCompatible is false, and any exception
	 * is logged and recorded rather than thrown.
	 */
	public static void syncITTechniciansToDCInBacklog() {
		try {
			if (!DCBundlingUtil.getInstance().isDCCompatible()) {
				AssetUtil.getInstance().addErrorLog("Could not perform technician backlog sync since DC is not compatible", "Inventory","");
				return;
			}
			logger.log(Level.INFO, "Syncing backlog technicians to DC.");
			AssetUtil.getInstance().addErrorLog("Technician backlog sync started.", "Inventory","");
			SelectQuery backlog = new SelectQueryImpl(Table.getTable("SDPDCTechnicianSyncBacklog"));
			backlog.addSelectColumn(Column.getColumn("SDPDCTechnicianSyncBacklog", "*"));
			DataObject backlogDO = DataAccessUtil.getInstance().get(backlog);
			boolean syncdisrupted = false;
			if (!backlogDO.isEmpty()) {
				ArrayList<Long> userIdList = new ArrayList<>();
				Iterator allTechRows = backlogDO.getRows("SDPDCTechnicianSyncBacklog");
				while (allTechRows.hasNext()) {
					Row currRow = (Row) allTechRows.next();
					Long userId = (Long) currRow.get("USERID");
					logger.log(Level.INFO, "user id" + userId);
					// Details are fetched before the role check, so the lookup also runs for users
					// who end in the null-roles branch.
					Properties prop = DCBundlingUtil.getInstance().getTechnicianDetailsAsProperties(userId);
					ArrayList<String> roleList = RoleUtils.getInstance().getImpliedRolesForUserId(userId);
					UserCallState callState = null;
					if (roleList != null) {
						if (roleList.contains("ViewInventoryWS") || roleList.contains("AERemoteControl") || roleList.contains("DCAdmin") || roleList.contains("DCGuest")) {
							if (roleList.contains("DCAdmin")) {
								prop.put("role", "DCAdmin");
							} else if (roleList.contains("DCGuest")) {
								prop.put("role", "DCGuest");
							}
							callState = DCBundlingUtil.getInstance().updateSDPUserToDC("Save",prop);
						} else {
							callState = DCBundlingUtil.getInstance().updateSDPUserToDC("delete", prop);
						}
					} else { //userID with no implied roles has been deleted, so remove it from backlog
		        				userIdList.add(userId);
		        				logger.log(Level.INFO, "User ID: " +userId+ " no implied roles so deleted from backlog");
		        				AssetUtil.getInstance().addErrorLog("Technician backlog sync: Could not delete userID : "+userId+" from DC since login details have been deleted.", "Inventory","");
	        			 }
	        			 // callState is null only in the null-roles branch, whose ID is already
	        			 // queued, so the result checks are skipped.
	        			 if (callState == null) {
	        				 continue;
	        			 }
	        			 // A stop result skips the removal below entirely, so even the null-role
	        			 // and successful IDs stay in the backlog for the next run.
	        			 if (callState.equals(UserCallState.FAILURE_STOPSYNC)) {
	        				 syncdisrupted = true;
	           			 break;
	        			 } else if(callState.equals(UserCallState.SUCCESS)){
	        				userIdList.add(userId);
	        				logger.log(Level.INFO, "User ID: " + userId + " synced successfully from backlog");
	        			 }
	        			 if (callState.equals(UserCallState.FAILURE_BACKLOG)) {
	        				logger.log(Level.INFO, "User ID: " + userId +" failed to sync and was backlogged.");
	     	           	 }
				}
				if (!syncdisrupted) {
					if(userIdList.size() > 0 ) {
						// Removes the matching rows from the fetched DataObject, and update then
						// persists those deletions.
						backlogDO.deleteRows("SDPDCTechnicianSyncBacklog", new Criteria(Column.getColumn("SDPDCTechnicianSyncBacklog", "USERID"), userIdList.toArray(), QueryConstants.IN));
						DataAccessUtil.getInstance().update(backlogDO);
					}
					AssetUtil.getInstance().addErrorLog("Technician backlog sync completed.", "Inventory","");
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to sync backlog technicians to DC");
			try{
				AssetUtil.getInstance().addErrorLog("Technician backlog sync failed. Exception : "+ e.getMessage(), "Inventory","");
			}catch(Exception ee){
				logger.log(Level.INFO, "Error while adding error log : "+ee.getMessage());
			}
			e.printStackTrace();
		}
	}
	/**
	 * Returns false without touching the disk when any argument is null or empty. Otherwise it
	 * creates any missing directories and the target file, then streams the URL content into it,
	 * replacing earlier content. Network and file errors propagate to the caller.
	 */
	private static boolean downloadFileFromURL(String url,String destDirectory,String fileName,String extension) throws java.net.UnknownHostException,java.net.SocketException,java.io.IOException{
		if(url == null || destDirectory == null || fileName == null || extension == null || "".equals(url) || "".equals(destDirectory) || "".equals(fileName) || "".equals(extension)){
			return false;
		}
		// For example, a directory "setup" with "dc_setup" and "exe" gives "setup" + separator +
		// "dc_setup.exe", using the platform separator.
		String installDest = destDirectory + File.separator + fileName +"."+extension;
		File destDir = new File(destDirectory);
		if(!(destDir.exists())){
			// The mkdirs result is ignored; if the directory could not be made, createNewFile or
			// the stream open throws instead.
			destDir.mkdirs();
		}
		FileOutputStream fileStream = null;
		BufferedInputStream inputStream = null;
		File installFile = new File(installDest);
		if(!installFile.exists()){
			installFile.createNewFile();
		}
		try{
			fileStream = new FileOutputStream(installFile);	
			inputStream = new BufferedInputStream(new URL(url).openStream());
			byte[] dataBuffer = new byte[1024];
			int bytesRead;
			// read returns up to 1024 bytes or -1 at the end. Only bytesRead bytes are written, so
			// the last partial chunk is not padded.
			while ((bytesRead = inputStream.read(dataBuffer, 0, 1024)) != -1) {
				fileStream.write(dataBuffer, 0, bytesRead);
			}
		}
		finally{
			// Exceptions while closing are discarded, so they never replace an exception thrown by
			// the copy loop above.
			try {
	  			fileStream.close();
		        inputStream.close();
		    } catch (Exception e) {}
		}
		return true;
	}
}
