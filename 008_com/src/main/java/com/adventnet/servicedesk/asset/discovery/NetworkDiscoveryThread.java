/*
 * Runs a network scan on its own thread for every network id it was given. For each id it reads
 * the address range and agent-scan flag from the stored discovery configuration, marks the network
 * IN_PROGRESS, and hands the whole range to a scan manager that groups addresses into bundles. One
 * asynchronous ScanDevice task is scheduled per address the bundles report as not handled by DC.
 * Counts go to the shared ScanCountUpdater. When the thread ends, it waits for sibling threads of
 * the same scan and then removes the running-scan record keyed from the audit token.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.task.DiscoverNodeListener;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.SDPDCScanBundle;
import com.calvodex.servicedesk.asset.util.SDPDCScanManager;
import com.calvodex.servicedesk.asset.util.SDPJobManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

public class NetworkDiscoveryThread extends Thread {

	/**
	 * Network configuration ids as strings; each is parsed as a Long to load that network's
	 * discovery configuration.
	 */
	private String[] networkAddArr = null;
	public static int AGENTPORT = 8001;
	private ScanCountUpdater scu = null;
	/**
	 * Static and reassigned by every constructor call, so run and handleDiscovery depend on at
	 * least one instance having been built.
	 */
	private static Logger logger = null;
	/**
	 * Expected to hold at least two underscore-separated parts, because run's finally block builds
	 * the scan key from the first two.
	 */
	private String auditToken = null;
	private String site = null;
	private Long networkId=null;
	private Long userID=null;
        private Credential cred=null;
	/**
	 * Only stores the arguments; nothing is scanned until start() runs this thread.
	 */
	public NetworkDiscoveryThread (String[] networkAdd, ScanCountUpdater scu, String auditTokenArg, String site, Long networkId, Long userID,Credential cred) {
		this.networkAddArr = networkAdd;
		logger = Logger.getLogger(NetworkDiscoveryThread.class.getName());
		this.scu = scu;
		this.auditToken = auditTokenArg;
		this.site = site;
		this.networkId=networkId;
		this.userID = userID;
                this.cred = cred;
	}

	@Override
	public void run() {
		// The thread's helpdesk id is saved first so that the finally block can put it back,
		// including a null value that was replaced by the default.
		Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			if (currHelpdeskId == null) {
				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			}
			if(userID!=null)
			{
				MDHThreadLocal.setUserId(userID);
			}

                        // The credential is set on this thread and is also passed to every
                        // scheduled ScanDevice task, which runs elsewhere.
                        if(cred!=null)
                        {
                            AuthUtil.setUserCredential(cred);
                        }
                handleDiscovery(networkAddArr);
	} catch(Exception e) {
		logger.log(Level.SEVERE,"Exception during discovery.",e);
	} finally {
            try {
                int retryCount=0;
                // For a token "A_B_C", scanTriggerBy becomes "A_B" and the sibling-thread check
                // uses "A".
                String scanTriggerBy = auditToken.split("_")[0]+"_"+auditToken.split("_")[1];
                if(CommonAssetUtil.getInstance().isOtherChildThreadRunning(auditToken.split("_")[0]))
                {
                    // Polls every 3 seconds and gives up after 200 polls (about 10 minutes), so
                    // the record below is removed even if siblings never finish.
                    do{
                        Thread.sleep(3000);
                        logger.log(Level.INFO, "In "+auditToken.split("_")[0]+" scan is waiting for other child threads to complete");
                        if(++retryCount==200)
                        {
                            break;
                        }
                    } while(CommonAssetUtil.getInstance().isOtherChildThreadRunning(auditToken.split("_")[0]));
                }
                logger.log(Level.INFO, "In "+auditToken.split("_")[0]+" scan thread is completed");
                CommonAssetUtil.getInstance().removeRunningScanDetail(scanTriggerBy);
            } catch(Exception e) {
                logger.log(Level.SEVERE, "Exception during removeScanDetail in autoComplete Network Scan :"+e);
            }
            // Restores the helpdesk id the thread had before run, undoing the default set above.
            MDHThreadLocal.setHelpdeskId(currHelpdeskId);
        }

}


	/**
	 * Each network id is handled on its own: any exception for one network is logged and the loop
	 * moves to the next. A null or empty array only logs a message.
	 */
	private void handleDiscovery (String[] networkAddArr) throws Exception {
		DataObject errorLog = null;
		if(networkAddArr != null && networkAddArr.length != 0) {
			for(int l=0;l<networkAddArr.length;l++) {
				String networkAddId = networkAddArr[l];
				String networkAdd = null;
				String fromNetworkAdd = null;
				String toNetworkAdd = null;
				Boolean isAgentScan = Boolean.TRUE;
				logger.log(Level.INFO,"Going to start IP discovery for : {0}", networkAddId);
				DiscoveryStatusMonitor discoveryMonitorObject = DiscoveryStatusMonitor.getInstance();
				String entityKey = "NETWORK_" +networkAddId;
				// The same key is checked before each host is scheduled, so a stop request for
				// this network halts further scheduling.
				discoveryMonitorObject.startDiscovery(entityKey.trim());
				try {
					// A new error log for each network collects problems; it is persisted only if
					// it ends up with rows.
					errorLog = ResourcesUtil.getInstance().constructDataObject();
					DataObject dObject = AssetUtil.getInstance().getNetworkInfo(new Long(networkAddId));
					// Status edits below are made on this clone, not on the object getNetworkInfo
					// returned.
					dObject = (DataObject)dObject.clone();
					if(dObject.isEmpty()) {
						logger.log(Level.SEVERE, "Network details are missing for the network : {0}.  Hence cannot discover the network.",networkAdd);
					}
					else {
						Row baseRow=null ;
						if(dObject.containsTable("DiscoveryConfiguration")) {
							baseRow = dObject.getFirstRow("DiscoveryConfiguration");
							networkAdd = (String) baseRow.get("NETWORKADDRESS");
							fromNetworkAdd = (String) baseRow.get("FROMIPADDRESS");
							toNetworkAdd = (String) baseRow.get("TOIPADDRESS");
							isAgentScan = (Boolean) baseRow.get("WINDOWSAGENTSCAN");
						}
						long fromNetAddr = IpUtil.getAddrLong(fromNetworkAdd);
						long toNetAddr = IpUtil.getAddrLong(toNetworkAdd);
						// The range is inclusive: from 100 to 109 gives 109 - 100 + 1 = 10
						// addresses.
						long ips = ((toNetAddr - fromNetAddr) + 1);
						// If marking IN_PROGRESS fails, the error is logged and added to the error
						// log, and the scan still goes ahead.
						try {
							baseRow.set("DISCOVERYSTATUS","IN_PROGRESS");
							dObject.updateRow(baseRow);
							dObject = ResourcesUtil.getInstance().update(dObject);
						}catch(Exception updateE) {
							String em = "Problem while setting discovery status in the network : "+networkAdd +" to IN_PROGRESS";
							logger.log(Level.SEVERE, em, updateE);
							errorLog.addRow(AssetUtil.getInstance().getErrorRow(em, "Inventory", "-"));
						}
						// The updater receives the total as an int, while the audit-token total
						// below receives the long value.
						scu.upDateTotalCount((int)ips);
						DiscoverNodeListener list = new DiscoverNodeListener(scu);
						Long siteId = null;
						// A site of null or "-1" leaves siteId null; any other value must parse as
						// a long, otherwise the outer catch skips this network.
						if(site != null && !"-1".equals(site)){
							siteId = Long.parseLong(site);
							SDPJobManager.updateSiteIdForAuditTokens(siteId, null, this.auditToken);
						}
						// DC use requires three checks in order: DC is configured, DC is
						// compatible, and the current user has an API key. Each failed check sets
						// isDCReady to false and records a status against the audit token.
						Boolean isDCReady = true;
						if(!DCBundlingUtil.getInstance().isDCConfigured()){
							isDCReady = false;
							logger.log(Level.INFO,"DC is not configured/reachable");
						}
						SDPJobManager.setDCStatus(isDCReady, null, this.auditToken);
                        String dcAPIKey = null;
						if(isDCReady && !DCBundlingUtil.getInstance().isDCCompatible()){
							SDPJobManager.setDCNotCompatible(false, null, this.auditToken);
							isDCReady = false;
						}
						try{
							if(isDCReady){
								DCAPIChannel apiChannel = new DCAPIChannel();
								dcAPIKey = apiChannel.getAPIKeyOfDCForUser();	
                                SDPJobManager.setNonDCUserStatus(false, null, this.auditToken);
							}
						}catch(Exception e){
							isDCReady = false;
							logger.log(Level.INFO,"User is not available in DC to perform network scan");
							SDPJobManager.setNonDCUserStatus(true, null, this.auditToken);
						}
						SDPJobManager.updateTotalCountForAuditTokens(ips, null, this.auditToken);
						// Every address in the inclusive range is boxed into one list, so memory
						// use grows with the size of the range.
						SDPDCScanManager scanManager = new SDPDCScanManager(LongStream.rangeClosed(fromNetAddr, toNetAddr).boxed().collect(Collectors.toList()), "Network scan", "resource_ips", this.auditToken, null, siteId, null, this.networkId, isAgentScan, isDCReady, dcAPIKey);
						scanManager.handleDCManagedScan();
						// Excluded devices and devices whose scan is disabled are each written as
						// a single error row listing all of them.
						ArrayList<String> excludeList = scanManager.getExcludeList();
						if(excludeList.size() > 0){
							errorLog.addRow(AssetUtil.getInstance().getErrorRow("Device(s) excluded during Network scan:  "+excludeList.toString(), "Inventory", "-"));
						}
						ArrayList<String> scanDisabledList = scanManager.getScanDisabledList();
						if(scanDisabledList.size() > 0){
							errorLog.addRow(AssetUtil.getInstance().getErrorRow("Device excluded during Network scan as workstation is in a resource state for which scan is disabled. "+scanDisabledList.toString(), "Inventory", "-"));
						}
						// Only addresses that a bundle reports as non-DC assets are scheduled
						// here.
						List<SDPDCScanBundle> bundlesList = scanManager.getAllBundles();
						for(int index = 0; index < bundlesList.size(); index++){
							List nonDCList = bundlesList.get(index).getNonDCAssets();
							for(int indexJ = 0; indexJ < nonDCList.size(); indexJ++){
								String host = (String) nonDCList.get(indexJ); 


								// Checked before each host; a stop request breaks out of the loop
								// over this bundle's hosts.
								if(!discoveryMonitorObject.proceedDiscovery(entityKey)) {
									logger.log(Level.INFO,"Network discovery stopped for the Domain : {0}",networkAddId);
									break;
								}
								// The request count is raised before scheduling, so a host whose
								// scheduling then fails has still been counted.
								scu.upDateRequestCount(host);
								try {
									logger.log(Level.INFO,"Going to discover the host : {0}",host);
									// The task parameters carry the scan context, including the
									// listener that reports results back to scu, because the task
									// runs on another thread.
									HashMap os = new HashMap();
									os.put("IPDISCOVERY","true");
									os.put("WORKSTATIONNAME",host);
									os.put("ISAGENTSCAN",isAgentScan);
									os.put("NETWORKID",networkAddId);
									os.put("AUDIT_TOKEN",this.auditToken);
									os.put("LISTENER",list);
									os.put("userID", userID);
									os.put("cred", cred);
									
									if(this.site!=null){
										os.put("SITE", this.site);
									}
									ResourcesUtil rUtil = ResourcesUtil.getInstance();
									Scheduler sc = rUtil.getTaskEngine();
									sc.executeAsynchronously(rUtil.getTaskClassName("ScanDevice"), 10L, null, null, -1, os, "AssetScan");
								}
								catch(Exception ex){
									String message = "Exception occured while discovering device data with ip : "+host;
									logger.log(Level.SEVERE, message, ex);
								}
							}
						}
						try {
							// The configuration row is read again from the updated object before
							// it is marked DISCOVERED with the current time.
							baseRow = dObject.getFirstRow("DiscoveryConfiguration");
							baseRow.set("DISCOVERYSTATUS","DISCOVERED");
							baseRow.set("LASTDISCOVEREDTIME",new Long(System.currentTimeMillis()));
							dObject.updateRow(baseRow);
							dObject = ResourcesUtil.getInstance().update(dObject);
						}catch(Exception updateE) {
							String em = "Problem while setting discovery status in the network : "+networkAdd +" to DISCOVERED";
							logger.log(Level.SEVERE, em, updateE);
							errorLog.addRow(AssetUtil.getInstance().getErrorRow(em, "Inventory", "-"));
						}
						// The error log is written only if some step above added a row.
						if(!errorLog.isEmpty()) {
							ResourcesUtil.getInstance().add(errorLog);
						}
					}
				}
				catch(Exception ex){
					String message = "Exception while discovering network.";
					logger.log(Level.SEVERE, message, ex);
				}
			}
		}
		else {
			logger.log(Level.INFO, "No networks passed for discovery.");
		}
	}
	
	
}
