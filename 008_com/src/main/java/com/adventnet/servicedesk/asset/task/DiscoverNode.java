/*
 * Runs one inventory scan of a workstation, driven by a HashMap passed as the task's user object.
 * The map's flags choose the scan kind (mobile, network, list view, triggered, or XML-based) and
 * supply the workstation, network, site and audit token. The same map carries the outcome back:
 * SUCCESS or SCANSTATUS are written into it for DiscoverNodeListener to read. Network and list
 * view scans are tracked as SDP jobs that are closed with a status on every path. The thread name
 * and helpdesk id are always restored afterwards.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.DiscoveryStatusMonitor;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.asset.util.MobileDiscoveryUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.util.SDPJobManager;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

public class DiscoverNode implements Task {
	
	private static Logger logger = Logger.getLogger(DiscoverNode.class.getName());

	/**
	 * The device id returned by discover is dropped here.
	 */
	public void executeTask(TaskContext taskcontext) {
		discover(taskcontext);
	}

	/**
	 * Returns the device id only for XML-based scans, which take the non-default branch. Every
	 * other path returns null.
	 */
	public Long discover(TaskContext taskcontext) {
		Long wsId=null;
		HashMap os = null;
		String threadName = Thread.currentThread().getName();
		// Saved so the finally block can put it back. When it is null, the default helpdesk is
		// used only for the duration of this call.
		Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
		SDPJobManager jobManager =  new SDPJobManager();
		Long sdpJobId = null;
		try {
			logger.log(Level.INFO, "Discover node task called.");
			if(currHelpdeskId == null){
				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			}
			String workstation = null;
			String site = null;
			String domainName = null;
			String domainIdStr = null;
			String networkIdStr = null;
			String auditToken = null;
			DataObject errorLog = null;
			Document xmlDocument = null;
			boolean isDefaultScan = true;
			String entityKey = null;
			String scanType = null;
			Boolean isAgentScan = null;
			boolean monitorScan = true;	
			DiscoveryObject disObj = null;
			os = (HashMap) taskcontext.getUserObject();
			String nwEntityDiscovered = (String) os.get("NwEntityDiscovered");
			Long userID=(Long)os.get("userID");
			logger.log(Level.INFO, "userID :: " + userID);
			if(userID != null){
				MDHThreadLocal.setUserId(userID);
			}
			Credential cred = (Credential) os.get("cred");
			if (cred != null) {
				AuthUtil.setUserCredential(cred);
			}
			// Returns early, although the user id and credential have already been applied.
			// finally still restores the thread state.
			if (nwEntityDiscovered != null) {
				return null;
			}
			try {
				errorLog = ResourcesUtil.getInstance().constructDataObject();
				scanType = (String)os.get("SCAN_TYPE");
				// The checks run in order, so a mobile device flag takes precedence over every
				// other scan kind.
				if (os.get("ISMOBILEDEVICE") != null) {
					xmlDocument = (Document) os.get("XML_DOC");
					MobileDiscoveryUtil.getInstance().discoverNode(xmlDocument);
					return null;
				}
				else if(os.get("IPDISCOVERY") != null){
					// Tags the thread name once per scan kind. The original name is restored in
					// finally.
					if (threadName.indexOf("NETWORK") < 0) {//No I18N
						Thread.currentThread().setName(threadName + ":" + "NETWORK");//No I18N
					}
					workstation = (String)os.get("WORKSTATIONNAME");
					networkIdStr = (String)os.get("NETWORKID");
					isAgentScan = (Boolean)os.get("ISAGENTSCAN");
					auditToken = (String)os.get("AUDIT_TOKEN");
					// For example, network id "12" gives the key "NETWORK_12", which the status
					// monitor uses below to decide whether this scan may proceed.
					entityKey = "NETWORK_" + networkIdStr;
					
					scanType = "Network scan";
					
				}else if(os.get("GROUPDISCOVERY") != null){			
					if (threadName.indexOf("LISTVIEW") < 0) {//No I18N
						Thread.currentThread().setName(threadName + ":" + "GROUP");//No I18N
					}
					workstation = (String)os.get("WORKSTATIONNAME");				
					auditToken = (String)os.get("AUDIT_TOKEN");
					entityKey = "GROUP_SCAN";
					scanType = "List view scan";
				}else if((scanType!=null)&&(scanType.equals("TRIGGER_SCAN"))){
					workstation = (String)os.get("WORKSTATIONNAME");															
					entityKey = "DOMAIN_" + domainIdStr;	
					// Triggered scans skip the status monitor, so entityKey is never consulted for
					// them.
					monitorScan = false;
					logger.log(Level.FINE, "#### Triggered Discovery called for workstation {0}", new Object[]{workstation});
				} else if ((scanType!=null) && (scanType.equals("Standalone audit") || scanType.equals("Script scan") || scanType.equals("Scan at boot") || os.get("IS_NON_SDP_SCAN") != null)) {
					if(threadName.indexOf("XML") < 0) {
						Thread.currentThread().setName(threadName + ":" + "XML");//No I18N
					}
					// isDefaultScan false sends this scan down the XML scanDevice overload, which
					// is also the only path that sets the returned device id.
					isDefaultScan = false;
					workstation = (String)os.get("WORKSTATIONNAME");					
					xmlDocument=(Document)os.get("XML_DOC");
					entityKey = "DOMAIN_XML";
					monitorScan = false;
					if(os.get("IS_NON_SDP_SCAN") != null && os.get("AUDIT_TOKEN") != null){
						auditToken = os.get("AUDIT_TOKEN").toString();
					}
					else if(os.get("IS_NON_SDP_SCAN") != null && scanType.equals("DC Agent")){
						isAgentScan = (Boolean)os.get("ISAGENTSCAN");
					}
				}

				site = (String)os.get("SITE");
				// On an MSP licence, the site is read from the XML document when the caller did
				// not pass one.
				if (ServiceDeskUtil.getInstance().isMSPLicense() && (xmlDocument != null)) {
					if (site == null) {
						site = MSPFactory.getMSPDeskUtil().getSiteFromXML(xmlDocument);
					}
				}
				
				logger.log(Level.INFO, "Executing DiscoverNode in thread : {0}", Thread.currentThread().getName());
				boolean proceedDiscovery = true;
				// The monitor can refuse the scan. In that case SCANSTATUS is set to STOP, which
				// DiscoverNodeListener counts as a scan termination.
				if(monitorScan){
					DiscoveryStatusMonitor discoveryMonitorObject = DiscoveryStatusMonitor.getInstance();
					proceedDiscovery = discoveryMonitorObject.proceedDiscovery(entityKey);

					System.out.println("##### proceedDiscovery ===> "+proceedDiscovery);
				}
				Long domainId = null;
				if(domainIdStr != null){
					domainId = Long.parseLong(domainIdStr);
				}	
				Long networkId = null;
				// "-1" and null both mean no network, so "-1" gives null and "7" gives 7. The site
				// id below follows the same rule.
				if(networkIdStr != null && !"-1".equals(networkIdStr)){
					networkId = Long.parseLong(networkIdStr);
				}
				Long siteId = null;
				if(site != null && !"-1".equals(site)){
					siteId = Long.parseLong(site);
				}
				if(proceedDiscovery){
					disObj = new DiscoveryObject(workstation);
					// Only these two scan kinds open an SDP job. For the others, sdpJobId stays
					// null when completeJob is called.
					if(scanType!= null && (scanType.equals("Network scan") || scanType.equals("List view scan")) ){
						Long devId = disObj.getDeviceId();
						sdpJobId = jobManager.startJob(devId, workstation, DiscoveryUtil.getInstance().getAuditTokenId(auditToken), null);
					}
					if (isDefaultScan) {
		  				if(isAgentScan != null)
						{
		  					disObj.setIsScanUsingAgentInNetworkScan(isAgentScan);
						}		  				
						// List view scans pass false as the sixth scanDevice argument, and all
						// other default scans pass true.
						if(scanType.equals("List view scan") ){
							NodeDiscovery.getInstance().scanDevice(disObj, null, domainId, networkId, siteId, false, false, auditToken, scanType);							
							jobManager.completeJob(sdpJobId,null, "SUCCESS",null,null, disObj.getAuditId());
						}
						else
						{
							NodeDiscovery.getInstance().scanDevice(disObj,null,domainId, networkId, siteId, true, false, auditToken, scanType);
							jobManager.completeJob(sdpJobId,null, "SUCCESS",null,null, disObj.getAuditId());
						}	
					} else {
						NodeDiscovery.getInstance().scanDevice(disObj, xmlDocument, siteId, auditToken, scanType);
						wsId = disObj.getDeviceId();
					}
		            // DiscoverNodeListener reads this flag to count the workstation as a
		            // successful scan.
		            os.put("SUCCESS", Boolean.TRUE);
				}else{
					os.put("SCANSTATUS", "STOP");//No I18N
				}				
			} catch (ServiceDeskException ae) {
				ae.printStackTrace();				
				logger.log(Level.FINE, "DEBUG : Setting Failure in Object Store {0}", os);
				String errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(ae.getErrorCode()));
				logger.log(Level.SEVERE, "Error String : {0}", errorStr);
	            String errorString=ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(ae.getErrorCode()));
	            String comments = "/"+workstation+" : "+ ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorStr);
	            if("ER_WS_EXCLUDED".equals(errorString))// if node is excluded	            	
	            	jobManager.completeJob(sdpJobId,null, "SCAN_EXCLUDED",null,null,null);
	            else if("ER_STATE_SCAN_DISABLED".equals(errorString)) //If scanning is disabled
	            	jobManager.completeJob(sdpJobId,null, "SCAN_DISABLED",null,null,null);
	            else if (errorStr != null) {//If scan failed
	            	jobManager.completeJob(sdpJobId,null, "FAILED",null,null,disObj != null ? disObj.getAuditId() : null);
				}
				logger.log(Level.SEVERE, "{0}", comments);
				errorLog.addRow(AssetUtil.getInstance().getErrorRow(comments,  "Inventory", "-"));
			} catch (Exception e) {
				e.printStackTrace();
				jobManager.completeJob(sdpJobId,null, "FAILED",null,null,disObj != null ? disObj.getAuditId() : null);
				String comments = "/"+workstation+" : Problem while discovering the workstation.";
				logger.log(Level.SEVERE, comments, e);
				errorLog.addRow(AssetUtil.getInstance().getErrorRow(comments,  "Inventory", "-"));
			}

			// Error rows are stored only when one of the catches above added a row.
			if (! errorLog.isEmpty()) {
				ResourcesUtil.getInstance().add(errorLog);
			}
		}catch (Exception outerE) {
			outerE.printStackTrace();
			logger.log(Level.SEVERE, "Exception while discovering workstation. {0}" , outerE);
			try {
				jobManager.completeJob(sdpJobId,null, "FAILED",null,null,null);
			} catch (Exception e)	{
				e.printStackTrace();
			}	
		}finally{
			// Puts back the thread's name and its original helpdesk id, even when that id was
			// null, so the thread leaves this call unchanged.
			Thread.currentThread().setName(threadName);
			MDHThreadLocal.setHelpdeskId(currHelpdeskId);
		}
		logger.log(Level.INFO, "Discover Node task completed");
		return wsId;
	}

	public void stopTask() {
	}
}
