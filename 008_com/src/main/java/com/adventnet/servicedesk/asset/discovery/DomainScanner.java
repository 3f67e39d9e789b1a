/*
 * Runs one asset discovery scan and records its progress for a browser client. startScan hands the
 * scan objects either to a NetworkDiscoveryThread or, through getDomainDiscovery, to a
 * DomainDiscovery or MSPDomainDiscovery, along with a RequestsSentUpdater callback. That callback
 * updates this scanner's counters and calls updateCount, which turns each event into JavaScript
 * call text and appends it to the session attribute "WS_SCAN_PROGRESS_" plus key. startScan waits
 * until the total count arrives and the job manager reports completion, then appends taskDone()
 * unless the scan was stopped, and sends the enabled notifications.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.util.SDPJobManager;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.Date;
import java.util.HashSet;

import javax.servlet.http.HttpSession;

public class DomainScanner{

     /**
      * The counters below are changed only by the RequestsSentUpdater callbacks; requestCount is
      * incremented but never put into a status message.
      */
     private int requestCount=0;
     private int successRequestCount=0;
     private int failedRequestCount=0;
     private int excludedRequestCount=0;
     /**
      * Total number of objects to scan, set by upDateTotalCount; updateCount divides by it for
      * each per-object event.
      */
     private int count=0;
     private int alreadyScanned=0;
	 private boolean isCompleted = false;
	 /**
	  * True while updateCount is building and appending a status message; startScan waits for it
	  * to clear before appending taskDone().
	  */
	 private boolean flushing = false;

     private HttpSession session    = null;

     private String scanType        = "";
     private String[] scanObjects;
     /**
      * Names already counted, so a repeated success, failure or exclusion callback for the same
      * object is counted only once.
      */
     HashSet<String> scannedObjects = new HashSet<String>();
    
     private String domainIDStr     = null;
     /**
      * Serves both as the audit token for the scan and as the suffix of the session attribute that
      * holds progress text.
      */
     private String key		        = "";
     private String site 	        = null;
     private Long networkId 	    = null;
	 private int percent            = 0;
	 private long domainId;
	 private long auditId;
	 private Long userId			= null;
	 private String dcAPIKey		= null;
	 /**
	  * Set by upDateTotalCount; the first wait loop in startScan polls it.
	  */
	 private boolean responseReceived =false;

	/**
	 * When true, updateCount appends nothing.
	 */
	boolean isLicenceMaxedOut = false;
  
     private static java.util.logging.Logger logger=java.util.logging.Logger.getLogger(DomainScanner.class.getName());

     public DomainScanner(String[] scanObjects,String scanType,String domainID, String site, String key, Long userId)
     {
	   try{
	      this.scanType=scanType;
              this.scanObjects=scanObjects;           
	      this.domainIDStr = domainID;
	      this.site = site;
	      this.key = key;
		  this.userId = userId;
	   }
	   catch(Exception e){
		throw new RuntimeException(e.getMessage(), e);
	   }
     }

	 public void setDCAPIKey(String dcAPIKey){
		this.dcAPIKey = dcAPIKey; 
	 }

	 public void setNetworkId(Long networkId) {
	 	this.networkId = networkId;
	 }

	 public void setDomainId(Long domainId) {
	 	this.domainId = domainId;
	 }

	/**
	 * Registers the audit token with a discovery type that depends on scanType. A "network" scan
	 * also records the token as the last scan of networkId, and "domain" or "ou" records it for
	 * domainId, so the matching setter must be called first. Any other scan type is registered as
	 * a list view scan labelled "Group scan".
	 */
	public Long getAuditId() throws Exception {
        if (scanType.equalsIgnoreCase("network")) {
            Long auditId = DiscoveryUtil.getInstance().registerAuditToken(key, NodeDiscovery.getDiscoveryTypeConstant("Network scan"), "Network scan");
            DiscoveryUtil.getInstance().updateLastScanForNetwork(networkId, auditId);
            this.auditId = auditId;
        }
        else if (scanType.equalsIgnoreCase("domain") || scanType.equalsIgnoreCase("ou")) {
            Long  auditId = DiscoveryUtil.getInstance().registerAuditToken(key, NodeDiscovery.getDiscoveryTypeConstant("Domain scan") , "Domain scan");
            DiscoveryUtil.getInstance().updateLastScanForDomain(domainId, auditId );
            this.auditId = auditId;
        }
		else {
			Long  auditId = DiscoveryUtil.getInstance().registerAuditToken(key, NodeDiscovery.getDiscoveryTypeConstant("List view scan") , "Group scan");
			this.auditId = auditId;
		}
        return this.auditId;
    }

	/**
	 * This is the main method where discovery thread is called.
	 * @parameters : session
	*/
  public void startScan(HttpSession session){
	 // Saved so the thread's helpdesk can be restored at the end, whether the scan succeeds or
	 // throws.
	 Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
      NetworkDiscoveryThread ndh                 = null;
      try{
	  	  MDHThreadLocal.setUserId(userId);
		  if(currHelpdeskId==null)
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
          AssetNotificationUtil anuObj = AssetNotificationUtil.getInstance();
          this.session        = session;
	      String accid = null;
		  // Under an MSP license the session must hold "persistentAccountId"; if it does not,
		  // toString throws and the catch block rethrows it as a RuntimeException.
		  if(ServiceDeskUtil.getInstance().isMSPLicense())
		  {
          	accid = session.getAttribute( "persistentAccountId" ).toString();
		  }
              // Clears progress text left from an earlier scan with the same key, so the client
              // replays only this scan's messages.
              this.session.removeAttribute("WS_SCAN_PROGRESS_"+key);
  	      logger.log(java.util.logging.Level.INFO,"SCANNER::Start scan called with scantype::: {0}",this.scanType);
			
			Long curTime = new Long(System.currentTimeMillis());
			String auditToken = key;
			String timeStamp=curTime+"";
			logger.log(java.util.logging.Level.FINE,"Audit Token is : "+this.key);
			CommonAssetUtil.getInstance().addRunningScanDetail(auditToken, new Date().toLocaleString());		
            Credential cred = AuthUtil.getUserCredential();
			// Each discovery gets a new RequestsSentUpdater; because it is an inner class, its
			// callbacks update this scanner's counters and session text.
			if (this.scanType.equalsIgnoreCase("network"))
	 		{
		      ndh  = new  NetworkDiscoveryThread(this.scanObjects,new RequestsSentUpdater(),auditToken,this.site, networkId, userId, cred);
			   ndh.start();
       		}
			else {
				getDomainDiscovery(auditToken, accid, userId, cred);
		  }
		  // Blocks, checking every three seconds, until the discovery calls upDateTotalCount; if
		  // that callback never comes, this loop does not end.
		  while(!this.responseReceived){
			Thread.sleep(3000);
		  }
		
		  boolean wait = true;
		 DiscoveryStatusMonitor discoveryMonitorObject = DiscoveryStatusMonitor.getInstance();
		  // Polls the job manager once a second; a null status, with no progress found for the
		  // token, is treated the same as COMPLETED.
		  while (wait)
    	   {
		      
		    Thread.sleep(1000);
		    String status = SDPJobManager.getProgressByAuditToken(auditToken);
		    
		    if(status==null || "COMPLETED".equals(status))
		      {
			wait = false;
			logger.log(java.util.logging.Level.INFO, "Scan Completed, moving on to Notifications");
		      }
				
		   }
          while(flushing) { // It should not send the taskDone() command while status commands are being flushed. Sleeping until flushing completes.
              Thread.sleep(2000);
          }
		   String pwOutput="";
		   // A scan that the monitor says should not proceed gets an empty string appended instead
		   // of taskDone().
		   boolean isStopped=!discoveryMonitorObject.proceedDiscovery(auditToken);
		   if(!isStopped){
		   	logger.log(java.util.logging.Level.INFO,"Sending TASK DONE command");
		   	pwOutput=" taskDone(); ";
		   }
		   updateScanStatus(pwOutput);
          // Each of the three notification settings is checked on its own, and the audit token is
          // removed from the notification utility only after all of them.
          boolean isNotify = (ServiceDeskUtil.getInstance()).getAssetNotification("Notify_Prohibited_Software");
          if(isNotify)
            anuObj.notifyProhibitedSoftware(auditToken);
          isNotify = (ServiceDeskUtil.getInstance()).getAssetNotification("Notify_SW_Under_Compliance");
          if(isNotify)
            anuObj.notifyUnderCompliantSoftware(auditToken);
          isNotify = (ServiceDeskUtil.getInstance()).getAssetNotification("Notify_Audit_Changes");
          if(isNotify)
            anuObj.notifyAuditChanges(auditToken);
          anuObj.removeAuditToken(auditToken);
		  MDHThreadLocal.setHelpdeskId(currHelpdeskId);
          logger.log(java.util.logging.Level.FINE,"DomainScanner Terminated");
	   
	  }
	  catch(Exception e){
	    // Restores the helpdesk saved at the start before the exception is rethrown.
	    MDHThreadLocal.setHelpdeskId(currHelpdeskId);
	    e.printStackTrace();
        throw new RuntimeException(e.getMessage(), e);
	   }
  }   

    /**
     * Method to update the status
     @param counter  flag to identify type of the status sent
     @param wsName   ObjectName of the request completed
     */
    private void updateCount(int counter,String wsName, String errStr, String errMsg) {
	    // No need to update these counts to client if License is already maxed out.
	    if(!isLicenceMaxedOut) {
		    // Raised before the message is built and cleared after the switch, covering the whole
		    // append.
		    flushing = true;
		    switch (counter) {
			    // Counter 1  - > Discovery Range check completed
			    case 1:
				    // Sends the total object count so the client can size its progress display.
				    updateScanStatus(" updateCount(1," + this.count + ",'dummy','dummy','dummy'); ");
				    break;

			    // Counter 2  - > Each WSCallback response recieved
			    case 2:
				    // A plain request callback adds no message.
				    break;
			    // Counter 3  - >  Success of a WS Call
			    case 3:
				    StringBuffer st = null;
				    // Total is every object processed so far; with 3 successes, 1 failure and 1
				    // exclusion, this appends updateCount(3,3,'name',...) followed by
				    // updateCount(2,5,...).
				    int total = this.successRequestCount + this.failedRequestCount + this.excludedRequestCount;
				    percent = total / this.count * 100;

				    try {
					    st = new StringBuffer(" updateCount(3," + this.successRequestCount + ",'" + XSSEncoder.getInstance().encodeJS(wsName) + "','dummy','dummy');");
					    st.append(" updateCount(2," + total + ",'dummy','dummy','dummy'); ");
					    updateScanStatus(st.toString());
				    } catch (Exception e) {
					    e.printStackTrace();
				    }
				    break;
			    // Counter 4  - >  Failure of a WS Call
			    case 4:
				    st = null;
				    total = this.successRequestCount + this.failedRequestCount + this.excludedRequestCount;
				    percent = total / this.count * 100;
				    // Null error details are replaced with defaults, so the client always gets a
				    // message and a code.
				    if (errMsg == null) errMsg = "Unknown Failure";
				    String errString = "ER_DISCOVERY_FAILURE";
				    if (errStr != null) errString = errStr.trim();
				    try {
					    st = new StringBuffer(" updateCount(4," + this.failedRequestCount + ",'" + XSSEncoder.getInstance().encodeJS(wsName) + "','" + XSSEncoder.getInstance().encodeJS(errMsg) + "' , '" + XSSEncoder.getInstance().encodeJS(errString) + "'); ");
					    st.append(" updateCount(2," + total + ",'dummy','dummy','dummy'); ");
					    updateScanStatus(st.toString());
				    } catch (Exception e) { e.printStackTrace(); }
				    break;
			    // Counter 5  - >  Failure of a WS Call because Licence is maxed out.
			    case 5:
				    logger.log(java.util.logging.Level.INFO,"Lincense maxed out...");
				    st = null;
				    total = this.successRequestCount + this.failedRequestCount + this.excludedRequestCount;
				    percent = total / this.count * 100;
				    // Same message as case 4 but with a license default code, plus a
				    // licenceMaxedOut() call for the client.
				    if (errMsg == null) errMsg = "Licence maxed out.";
				    errString = "ER_LICENSE_WSCOUNT_VIOLATION";
				    if (errStr != null) errString = errStr.trim();
				    try {
					    st = new StringBuffer(" updateCount(4," + this.failedRequestCount + ",'" + XSSEncoder.getInstance().encodeJS(wsName) + "','" + XSSEncoder.getInstance().encodeJS(errMsg) + "' , '" + XSSEncoder.getInstance().encodeJS(errString) + "'); ");
					    st.append(" updateCount(2," + total + ",'dummy','dummy','dummy'); ");
					    st.append(" licenceMaxedOut(); ");
					    updateScanStatus(st.toString());
				    } catch (Exception e) { e.printStackTrace(); }
				    break;
			    // Counter 6  - > All Fetch AD OU again.
			    case 6:
				    logger.log(java.util.logging.Level.INFO,"Exception occured , Fetch OUs again...");
				    // Tells the client to fetch the organisational units again, passing errStr as
				    // the fourth argument.
				    updateScanStatus("updateCount(6, 0 ,'dummy','" + errStr + "','dummy');");
			    // Counter 7  - > Scan Termination
			    case 7:
				    // Tells the client the scan has terminated.
				    updateScanStatus("updateCount(7, 0 ,'','');");
			    // Counter 8  - > Device Excluded
			    case 8:
				    st = null;
				    try {
					    // Excluded devices send their own count, with errStr as the reason code,
					    // followed by the running total.
					    total = this.successRequestCount + this.failedRequestCount + this.excludedRequestCount;
					    percent = total / this.count * 100;
					    if (errStr == "") {
						    errStr = "dummy";
					    }
					    st = new StringBuffer(" updateCount(8," + this.excludedRequestCount + ",'" + XSSEncoder.getInstance().encodeJS(wsName) + "','" + errStr + "','dummy');");
					    st.append(" updateCount(2," + total + ",'dummy','dummy','dummy'); ");
					    updateScanStatus(st.toString());
				    } catch (Exception e) {
				    }
				    break;
		    }
		    flushing = false;
	    }
    }         

    //class to update WS call status
    private RequestsSentUpdater rsu=null;
    /**
     * Callback given to each discovery; every method changes the enclosing scanner's counters and
     * reports through updateCount.
     */
    class RequestsSentUpdater implements ScanCountUpdater{
    	
        public RequestsSentUpdater(){
        }

        public void upDateRequestCount(String wsName){
            requestCount=requestCount +1;
            updateCount(2,wsName,"","");
        }

        public void upDateFailedRequestCount(String wsName, String errStr, String errMsg){
			// Only the first report for a name is counted; later failure reports for the same
			// object are ignored.
			if (scannedObjects == null || (scannedObjects != null && !scannedObjects.contains(wsName))) {
				scannedObjects.add(wsName);
					failedRequestCount = failedRequestCount+1;
					// The license violation code is reported through case 5 so the client is also
					// told the license is maxed out.
					if(errStr != null && errStr.equals("ER_LICENSE_WSCOUNT_VIOLATION")){
						logger.log(java.util.logging.Level.INFO,"License maxed out !!!!!");
						updateCount(5,wsName, errStr, errMsg);
					}
					else{
            			updateCount(4,wsName, errStr, errMsg);
					}
			}
            
        }
    
        public void upDateSuccessRequestCount(String wsName){

			// Only the first report for a name is counted as a success.
			if (scannedObjects == null || (scannedObjects != null && !scannedObjects.contains(wsName))) {
				scannedObjects.add(wsName);
            	successRequestCount =successRequestCount+1;
            	updateCount(3,wsName,"","");
			}

        }
        
        public void upDateExcludedRequestCount(String wsName, boolean isScanDisabled){
			if (scannedObjects == null || (scannedObjects != null && !scannedObjects.contains(wsName))) {
            	String errMsg = "STATE_SCAN_DISABLED";
				scannedObjects.add(wsName);
				// The reason is STATE_SCAN_DISABLED when scanning is disabled and DEVICE_EXCLUDED
				// otherwise, and it reaches the client as the fourth argument of
				// updateCount(8,...).
				if(isScanDisabled==false){
					errMsg = "DEVICE_EXCLUDED";
				}
            	excludedRequestCount = excludedRequestCount + 1;              
            	logger.log(java.util.logging.Level.INFO, "Requestsend updater ecludeRequestCount: {0}", excludedRequestCount);
            	updateCount(8,wsName,errMsg,"");
			}

        }

        /**
         * Sets count before calling updateCount(1) so the message carries the new total; setting
         * responseReceived also releases the first wait loop in startScan.
         */
        public void upDateTotalCount(int requests){
	    	logger.log(java.util.logging.Level.FINE,"Response received with value : "+requests);
        	responseReceived=true;
            count =requests;
            updateCount(1,"","","");
         }
        
        public void actionCompleted(boolean completed){
        }

		/**
		 * Unlike the other success path, this does not check or add to scannedObjects, so each
		 * call adds one success.
		 */
		public void alreadyScanned(String wsName){
            successRequestCount =successRequestCount+1;
            updateCount(3,wsName,"","");
		}
		
		/**
		 * Only the FETCHOUS_AGAIN code is passed to the client; other error strings are ignored.
		 */
		public void updateErrors(String errStr){
			if(errStr != null && errStr.equals("FETCHOUS_AGAIN")){
            	updateCount(6,"",errStr,"");
			}
		}
		
		public void updateScanTermination(){
            	updateCount(7,"","","");
		}
    }

    //method to fetch operations string from session
    private StringBuffer getOperations(){
    String str="";
        str=(String)this.session.getAttribute("WS_SCAN_PROGRESS_"+this.key);
        if(str==null || str.equals("")){
        return new StringBuffer();
        }
    else{
        return new StringBuffer(str);
        }
    }
    
    //method to set operations string in session
    private void setOperations(StringBuffer sb){
        // Stores the whole buffer back as a String, replacing the earlier value.
        this.session.setAttribute("WS_SCAN_PROGRESS_"+this.key,sb.toString());
    }

    //method to update  string on scan status
    public synchronized void updateScanStatus(String str){
    	logger.log(java.util.logging.Level.INFO,"SCRIPT CODE >> "+str);
        StringBuffer sb = getOperations();
        sb.append(str);
        setOperations(sb);
    }

    public void getDomainDiscovery(String auditToken, String accid, Long userId, Credential cred) throws Exception {
		DomainDiscovery dd = null;
        // MSP discovery is given the account id from the session, while the standard discovery
        // gets the key set through setDCAPIKey, which is null if that setter was never called.
        if(ServiceDeskUtil.getInstance().isMSPLicense()){
              dd = new MSPDomainDiscovery(this.scanObjects,new RequestsSentUpdater(),this.scanType,this.domainIDStr,auditToken,this.site,accid, userId, cred);
        }
        else{
              dd = 	new DomainDiscovery(this.scanObjects,new RequestsSentUpdater(),this.scanType,this.domainIDStr,auditToken,this.site,this.dcAPIKey, userId, cred);
        }
        dd.start();
    }
}
