/*
 * Runs one asset scan on a background thread over Active Directory domains, organizational units,
 * or a plain list of workstation names, depending on the scan type. run installs the helpdesk,
 * user and credential context on this thread, calls exactly one handler, then waits for sibling
 * scan threads that share the audit token's first segment before removing the running-scan record.
 * The domain and OU handlers read stored connection details, fetch workstation names, and mark the
 * DomainInfo row IN_PROGRESS and then DISCOVERED around discoverWorkstations. discoverWorkstations
 * records counts and desktop-central readiness against the audit token and passes the names to
 * SDPDCScanManager. The group handler also uses the scan manager, then queues a ScanDevice task
 * for every name it returns as not DC-managed; each handler collects failures as error rows and
 * saves them at the end.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.OUHandler;
import com.adventnet.servicedesk.asset.task.DiscoverNodeListener;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.SDPDCScanManager;
import com.calvodex.servicedesk.asset.util.SDPJobManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All fields are set once by the constructor and then read by run and the handlers on the new
 * thread, so a caller must construct a fresh instance for each scan.
 */
public class DomainDiscovery extends Thread {

  private Logger logger = Logger.getLogger(DomainDiscovery.class.getName());
  /**
   * Holds domain ID strings for a "domain" scan, OU names for an "ou" scan, and workstation names
   * for any other scan type.
   */
  private String[] scanObjectsList;
  /**
   * Receives the total device count, one request count per scheduled workstation, and error
   * markers such as FETCHOUS_AGAIN.
   */
  private ScanCountUpdater scu = null;
  /**
   * Compared without regard to case; any value other than domain or ou falls through to the group
   * scan.
   */
  private String scanType;
  /**
   * Used by OU discovery as the domain to look up, and by discoverWorkstations as the domain ID
   * given to the scan manager; it may be null for domain and group scans.
   */
  private String domainID;
  /**
   * Split on underscores in run, so it needs at least two segments: the first names the scan for
   * the child-thread check, and the first two joined form the running-scan key.
   */
  private String auditToken;
  /**
   * A numeric string when set; discoverWorkstations treats null or "-1" as no site, while the
   * group scan passes any non-null value through unchanged.
   */
  private String site;
  /**
   * Domain and OU scans pass devices to the scan manager only when this is non-null; the group
   * scan fetches its own key into a local variable that shadows this field.
   */
  private String dcAPIKey;
  private Long userID = null;
  private Credential cred = null;

  public DomainDiscovery(String[] scanObjects, ScanCountUpdater scu, String scanTypeArg, String domainIDArg, String auditTokenArg, String site, String dcAPIkeyStr, Long userID, Credential cred) {
    this.scanObjectsList = scanObjects;
    this.scu = scu;
    this.scanType = scanTypeArg;
    this.domainID = domainIDArg;
    this.auditToken = auditTokenArg;
    this.site = site;
    this.dcAPIKey = dcAPIkeyStr;
    this.userID = userID;
    this.cred = cred;
  }

  @Override
  public void run() {
    // Saved so the finally block can put the thread's helpdesk back, even when it was null.
    Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
    try {
      if (currHelpdeskId == null) {
        // A default helpdesk is installed only when none is set on this thread; the database calls
        // made by the handlers run under this context.
        MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
      }
      if (userID != null) {
        MDHThreadLocal.setUserId(userID);
      }
      if (cred != null) {
        AuthUtil.setUserCredential(cred);
      }
      // Exactly one handler runs; every handler throws its failures up to the catch below.
      if (this.scanType.equalsIgnoreCase("domain")) {
        this.handleDomainDiscovery(scanObjectsList);
      } else if (this.scanType.equalsIgnoreCase("ou")) {
        this.handleOUDiscovery(domainID, scanObjectsList);
      } else {
        this.handleGroupDiscovery(scanObjectsList);
      }
    } catch (Exception e) {
      // Handler failures are only printed, so the cleanup in finally always runs.
      e.printStackTrace();
    } finally {
      try {
        int retryCount = 0;
        // For example, token "12_34_56" gives scanTriggerBy "12_34", and "12" is used for the
        // child-thread check.
        String scanTriggerBy = this.auditToken.split("_")[0] + "_" + this.auditToken.split("_")[1];
        // Polls every 3 seconds and stops after 200 waits, about ten minutes, then removes the
        // running-scan record whether or not the other threads have finished.
        while (CommonAssetUtil.getInstance().isOtherChildThreadRunning(this.auditToken.split("_")[0])) {
          Thread.sleep(3000);
          logger.log(Level.INFO, "In " + this.auditToken.split("_")[0] + " scan is waiting for other child threads to complete");
          retryCount++;
          if (retryCount == 200) {
            break;
          }
        }
        logger.log(Level.INFO, "In " + this.auditToken.split("_")[0] + " scan thread is completed");
        CommonAssetUtil.getInstance().removeRunningScanDetail(scanTriggerBy);
      } catch (Exception e) {
        logger.log(Level.SEVERE, "Exception during removeScanDetail in autoComplete Domain Scan :" + e);
      }
      MDHThreadLocal.setHelpdeskId(currHelpdeskId);
    }

  }

  /**
   * Each entry is parsed as a Long domain ID, so a non-numeric entry throws out of the method and
   * the errors gathered up to that point are not saved.
   */
  private void handleDomainDiscovery(String[] domains) throws Exception {
    DataObject errorLog = ResourcesUtil.getInstance().constructDataObject();
    logger.log(Level.INFO, "Discovery started.");
    if ((domains != null) && (domains.length > 0)) {
      for (int i = 0; i < domains.length; i++) {
        String domainIdStr = domains[i];
        Long domainId = new Long(domainIdStr);
        DataObject dObject = AssetUtil.getInstance().getDomainInfo(domainId);
        // A missing domain is logged and skipped without a total-count update, and the loop moves
        // on to the next ID.
        if (dObject.isEmpty()) {
          String em = "Domain details does not exist for domain id : " + domainId + "Hence cannot proceed with discovery for the domain.";
          logger.log(Level.SEVERE, em);
          errorLog.addRow(AssetUtil.getInstance().getErrorRow(em, "Inventory", "The domain details could have been deleted from the system."));
        } else {
          // Works on a copy of the returned object, so the row edits below change the copy before
          // it is written back.
          dObject = (DataObject) dObject.clone();
          Row row = dObject.getFirstRow("DomainInfo");
          String domainName = (String) row.get("DOMAINNAME");
          String domainController = null;
          String domainLoginName = null;
          String password = null;
          // The login, password and domain-controller tables are optional; any that are missing
          // leave null for the workstation lookup.
          if (dObject.containsTable("DomainLoginInfo")) {
            Row loginRow = dObject.getFirstRow("DomainLoginInfo");
            domainLoginName = (String) loginRow.get("DOMAINLOGINNAME");
          }
          if (dObject.containsTable("PasswordInfo")) {
            Row passRow = dObject.getFirstRow("PasswordInfo");
            password = (String) passRow.get("DOMAINPASSWORD");
          }
          if (dObject.containsTable("SDActiveDirectoryInfo")) {
            Row loginRow = dObject.getFirstRow("SDActiveDirectoryInfo");
            domainController = (String) loginRow.get("SERVER_NAME");
          }
          logger.log(Level.INFO, "Going to start discovery for the domain : {0}", domainName);
          logger.log(Level.INFO, "Going to fetch workstations in the domain : {0}", domainName);
          String[] workstations = null;
          try {
            System.out.println("Going to discover Domain GetDomainComputers");
            workstations = WorkStationDiscoverUtil.getInstance().getComputersInDomain(domainName, domainController, domainLoginName, password);
            logger.log(Level.INFO, "Workstations in the domain : {0} are fetched.", domainName);
            logger.log(Level.INFO, "No. of Workstations in the domain : {0}", workstations.length);
          } catch (Exception domainE) {
            String em = domainName + " : Problem while fetching workstations in the domain.  ";
            logger.log(Level.SEVERE, em, domainE);
            errorLog.addRow(AssetUtil.getInstance().getErrorRow(em, "Inventory", "-"));
            // When the lookup fails, the total count is reported as zero and the domain's
            // discovery status is left unchanged.
            this.scu.upDateTotalCount(0);
            continue;
          }

          // An empty result skips IN_PROGRESS and goes straight to DISCOVERED, with a zero total
          // count.
          if ((workstations == null) || (workstations.length == 0)) {
            String em = domainName + " : No workstations available in the domain.";
            logger.log(Level.SEVERE, em);
            errorLog.addRow(AssetUtil.getInstance().getErrorRow(em, "Inventory", "Workstations might not been configured in the domain."));
            try {
              row.set("DISCOVERYSTATUS", "DISCOVERED");
              row.set("LASTDISCOVEREDTIME", new Long(System.currentTimeMillis()));
              dObject.updateRow(row);
              // The object returned by update replaces dObject, so later status writes start from
              // the stored state.
              dObject = ResourcesUtil.getInstance().update(dObject);
            } catch (Exception updateE) {
              String em1 = "Problem while setting discovery status in the domain : " + domainName + " to DISCOVERED";
              logger.log(Level.SEVERE, em1, updateE);
              errorLog.addRow(AssetUtil.getInstance().getErrorRow(em1, "Inventory", "-"));
            }
            this.scu.upDateTotalCount(0);
            continue;
          }

          // A failure to set IN_PROGRESS is only logged, and discovery still continues.
          try {
            row.set("DISCOVERYSTATUS", "IN_PROGRESS");
            dObject.updateRow(row);
            dObject = ResourcesUtil.getInstance().update(dObject);
          } catch (Exception updateE) {
            String em = "Problem while setting discovery status in the domain : " + domainName + " to IN_PROGRESS";
            logger.log(Level.SEVERE, em, updateE);
            errorLog.addRow(AssetUtil.getInstance().getErrorRow(em, "Inventory", "-"));
          }
          try {
            discoverWorkstations(workstations, domainIdStr, domainName, domainLoginName, password, errorLog);
          } catch (Exception e) {
            String em = "Problem while discovering workstations in the Domain -" + domainName;
            logger.log(Level.SEVERE, em, e);
            errorLog.addRow(AssetUtil.getInstance().getErrorRow(em, "Inventory", "-"));
          }
          try {

            // The row is read again from the object returned by the IN_PROGRESS update before
            // DISCOVERED is set, so the final write does not reuse the earlier row reference.
            row = dObject.getFirstRow("DomainInfo");
            row.set("DISCOVERYSTATUS", "DISCOVERED");
            row.set("LASTDISCOVEREDTIME", new Long(System.currentTimeMillis()));
            dObject.updateRow(row);
            ResourcesUtil.getInstance().update(dObject);
          } catch (Exception updateE) {
            String em = "Problem while setting discovery status in the domain : " + domainName + " to DISCOVERED";
            logger.log(Level.SEVERE, em, updateE);
            errorLog.addRow(AssetUtil.getInstance().getErrorRow(em, "Inventory", "-"));
          }
        }
      }
    }
    // Error rows from all domains are saved together in one add.
    if (!errorLog.isEmpty()) {
      try {
        ResourcesUtil.getInstance().add(errorLog);
      } catch (Exception e) {
        String em = "Exception while adding error log messages into database : " + errorLog;
        logger.log(Level.SEVERE, em, e);
      }
    }
    logger.log(Level.INFO, "Discovery completed.");
  }

  /**
   * The total count is the array length, and a null array counts as 0; this count drives the job
   * record, the DomainInfo column and the completion check at the end.
   */
  private void discoverWorkstations(String[] workstations, String domainIdStr, String domainName, String domainLoginName, String password, DataObject errorLog) throws Exception {
    logger.log(Level.INFO, "Discovery started for the domain : {0}", domainName);
    Long totalCount = 0L;
    if (workstations != null) {
      totalCount = Integer.toUnsignedLong(workstations.length);
    }

    SDPJobManager.updateTotalCountForAuditTokens(totalCount, null, this.auditToken);

    // Stores the count in LASTSCANTOTALCOUNT of the DomainInfo row whose DOMAINID equals
    // domainIdStr.
    UpdateQuery upQuery = new UpdateQueryImpl("DomainInfo");
    upQuery.setUpdateColumn("LASTSCANTOTALCOUNT", totalCount); // No I18N
    upQuery.setCriteria(new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), new Long(domainIdStr), QueryConstants.EQUAL)); // No I18N
    DataAccessUtil.getInstance().update(upQuery);

    Long siteId = null;
    if (this.site != null && !"-1".equals(site)) {
      siteId = Long.parseLong(this.site);
      SDPJobManager.updateSiteIdForAuditTokens(siteId, null, this.auditToken);
    }
    Long domainId = null;
    // Reads the field rather than the domainIdStr parameter, so in a domain scan the ID given to
    // the scan manager may be null.
    if (this.domainID != null) {
      domainId = Long.parseLong(this.domainID);
    }
    logger.log(Level.INFO, "Domain scan info: siteid {0},domainId {1},auditToken:{2}", new Object[]{siteId, domainId, auditToken});
    Boolean isDCReady = true;
    if (!DCBundlingUtil.getInstance().isDCConfigured()) {
      isDCReady = false;
      logger.log(Level.INFO, "DC is not configured/reachable");
    }
    // The recorded status reflects only whether DC is configured; compatibility is checked
    // separately next.
    SDPJobManager.setDCStatus(isDCReady, null, this.auditToken);

    // An incompatible DC is flagged on the job and then treated as not ready for the rest of the
    // method.
    if (isDCReady && !DCBundlingUtil.getInstance().isDCCompatible()) {
      SDPJobManager.setDCNotCompatible(false, null, this.auditToken);
      isDCReady = false;
    }

    // The non-DC-user flag is true exactly when no API key was supplied.
    if (this.dcAPIKey != null) {
      SDPJobManager.setNonDCUserStatus(false, null, this.auditToken);
    } else {
      SDPJobManager.setNonDCUserStatus(true, null, this.auditToken);
    }
    
    // Devices are handed off only when all three conditions hold. For example, with 5
    // workstations, DC ready and no key, nothing is scanned here, and the job shows a non-DC user.
    if (totalCount > 0 && isDCReady && this.dcAPIKey != null) {
        SDPDCScanManager scanManager = new SDPDCScanManager(Arrays.asList(workstations), "Domain scan", "resuorce_names", this.auditToken, domainName, siteId, domainId, null, true, isDCReady, this.dcAPIKey);
        scanManager.handleDomainScan();
        ArrayList<String> excludeList = scanManager.getExcludeList();
        if (excludeList.size() > 0) {
          errorLog.addRow(AssetUtil.getInstance().getErrorRow("Device(s) excluded during Domain scan: " + excludeList.toString(), "Inventory", "-"));
        }
        ArrayList<String> scanDisabledList = scanManager.getScanDisabledList();
        if (scanDisabledList != null && scanDisabledList.size() > 0) {
          errorLog.addRow(AssetUtil.getInstance().getErrorRow("Device excluded during Domain scan as workstation is in a resource state for which scan is disabled. " + scanDisabledList.toString(), "Inventory", "-"));
        }
        // Saves the caller's error log, including any rows added before this call, together with
        // the exclusion rows added above.
        if (!errorLog.isEmpty()) {
        try {
          ResourcesUtil.getInstance().add(errorLog);
          } catch (Exception e) {
            String em = "Exception while adding error log messages into database : " + errorLog;
            logger.log(Level.SEVERE, em, e);
          }
        }
    }
    // An empty list marks the audit COMPLETED here; for a non-zero count this method sets no final
    // state.
    if (totalCount == 0) {
        SDPJobManager.setAuditProgress(this.auditToken, null, "COMPLETED");
    }
    logger.log(Level.INFO, "Discovery completed for the domain : {0}", domainName);
  }

  /**
   * selectedOUs must be non-null whenever domainIdStr is non-null, because its length is read.
   * Unlike the domain scan, a missing domain is logged but processing still continues.
   */
  protected void handleOUDiscovery(String domainIdStr, String[] selectedOUs) throws Exception {
    DataObject errorLog = ResourcesUtil.getInstance().constructDataObject();
    logger.log(Level.INFO, "OU Discovery started.");
    if ((domainIdStr != null) && (selectedOUs.length > 0)) {

      Long domainId = new Long(domainIdStr);
      DataObject dObject = AssetUtil.getInstance().getDomainInfo(domainId);
      if (dObject.isEmpty()) {
        String em = "Domain details does not exist for domain id : " + domainId + "Hence cannot proceed with discovery for the domain.";
        logger.log(Level.SEVERE, em);
        errorLog.addRow(AssetUtil.getInstance().getErrorRow(em, "Inventory", "The domain details could have been deleted from the system."));
      }
      dObject = (DataObject) dObject.clone();
      Row row = dObject.getFirstRow("DomainInfo");
      String domainName = (String) row.get("DOMAINNAME");
      String domainController = null;
      String domainLoginName = null;
      String password = null;
      if (dObject.containsTable("DomainLoginInfo")) {
        Row loginRow = dObject.getFirstRow("DomainLoginInfo");
        domainLoginName = (String) loginRow.get("DOMAINLOGINNAME");
      }
      if (dObject.containsTable("PasswordInfo")) {
        Row passRow = dObject.getFirstRow("PasswordInfo");
        password = (String) passRow.get("DOMAINPASSWORD");
      }
      if (dObject.containsTable("SDActiveDirectoryInfo")) {
        Row loginRow = dObject.getFirstRow("SDActiveDirectoryInfo");
        domainController = (String) loginRow.get("SERVER_NAME");
      }
      logger.log(Level.INFO, "Going to start discovery for the domain : {0}", domainName);
      logger.log(Level.INFO, "Going to fetch workstations in the domain : {0}", domainName);
      String[] workstations = null;
      try {
        OUHandler ouHandler = new OUHandler();
        workstations = ouHandler.getADComputers(domainController, domainName, domainLoginName, password, selectedOUs);
        logger.log(Level.INFO, "Workstations in the OU for Domain : {0} are fetched.", domainName);
        logger.log(Level.INFO, "No. of Workstations in the OU : {0}", workstations.length);
      } catch (Exception domainE) {
        String em = domainName + " : Problem while fetching workstations in the domain.  ";
        logger.log(Level.SEVERE, em, domainE);
        errorLog.addRow(AssetUtil.getInstance().getErrorRow(em, "Inventory", "-"));
        // After a fetch failure, the FETCHOUS_AGAIN marker is set and the method continues with a
        // null list, which the empty-list branch below handles.
        this.scu.updateErrors("FETCHOUS_AGAIN");
      }

      // With no workstations, the row is set to DISCOVERED here, then still passes through
      // IN_PROGRESS and DISCOVERED again below.
      if ((workstations == null) || (workstations.length == 0)) {
        String em = domainName + " : No workstations available in the domain.";
        logger.log(Level.SEVERE, em);
        errorLog.addRow(AssetUtil.getInstance().getErrorRow(em, "Inventory", "Workstations might not been configured in the domain."));
        try {
          row.set("DISCOVERYSTATUS", "DISCOVERED");
          row.set("LASTDISCOVEREDTIME", new Long(System.currentTimeMillis()));
          dObject.updateRow(row);
          dObject = ResourcesUtil.getInstance().update(dObject);
        } catch (Exception updateE) {
          String em1 = "Problem while setting discovery status in the domain : " + domainName + " to DISCOVERED";
          logger.log(Level.SEVERE, em1, updateE);
          errorLog.addRow(AssetUtil.getInstance().getErrorRow(em1, "Inventory", "-"));
        }
      }
      if ((workstations == null) || (workstations.length == 0)) {
        this.scu.upDateTotalCount(0);
      }
      try {
        row.set("DISCOVERYSTATUS", "IN_PROGRESS");
        dObject.updateRow(row);
        dObject = ResourcesUtil.getInstance().update(dObject);
      } catch (Exception updateE) {
        String em = "Problem while setting discovery status in the domain : " + domainName + " to IN_PROGRESS";
        logger.log(Level.SEVERE, em, updateE);
        errorLog.addRow(AssetUtil.getInstance().getErrorRow(em, "Inventory", "-"));
      }
      try {
        // A null or empty list reaches discoverWorkstations with a count of 0, which marks the
        // audit COMPLETED.
        discoverWorkstations(workstations, domainIdStr, domainName, domainLoginName, password, errorLog);
      } catch (Exception e) {
        String em = "Problem while discovering workstations in the Domain -" + domainName;
        logger.log(Level.SEVERE, em, e);
        errorLog.addRow(AssetUtil.getInstance().getErrorRow(em, "Inventory", "-"));
      }
      try {
        row = dObject.getFirstRow("DomainInfo");
        row.set("DISCOVERYSTATUS", "DISCOVERED");
        row.set("LASTDISCOVEREDTIME", new Long(System.currentTimeMillis()));
        dObject.updateRow(row);
        ResourcesUtil.getInstance().update(dObject);
      } catch (Exception updateE) {
        String em = "Problem while setting discovery status in the domain : " + domainName + " to DISCOVERED";
        logger.log(Level.SEVERE, em, updateE);
        errorLog.addRow(AssetUtil.getInstance().getErrorRow(em, "Inventory", "-"));
      }

    }
    if (!errorLog.isEmpty()) {
      try {
        ResourcesUtil.getInstance().add(errorLog);
      } catch (Exception e) {
        String em = "Exception while adding error log messages into database : " + errorLog;
        logger.log(Level.SEVERE, em, e);
      }
    }
    logger.log(Level.INFO, "Discovery completed.");
  }

  /**
   * workstations must be non-null, because its length is read right away; its size is the total
   * count reported both to the job and to scu.
   */
  private void handleGroupDiscovery(String[] workstations) throws Exception {
    DataObject errorLog = ResourcesUtil.getInstance().constructDataObject();
    DiscoveryStatusMonitor discoveryMonitorObject = DiscoveryStatusMonitor.getInstance();

    String entityKey = "GROUP_SCAN";

    // Uses the fixed key "GROUP_SCAN"; the trim does not change it.
    discoveryMonitorObject.startDiscovery(entityKey.trim());

    Long totalCount = (long) workstations.length;

    SDPJobManager.updateTotalCountForAuditTokens(totalCount, null, this.auditToken);

    logger.log(Level.INFO, "Group scan info: auditToken:{0},totalCount:{1}", new Object[]{auditToken, totalCount});

    Boolean isDCReady = true;
    if (!DCBundlingUtil.getInstance().isDCConfigured()) {
      isDCReady = false;
      logger.log(Level.INFO, "DC is not configured/reachable");
    }
    SDPJobManager.setDCStatus(isDCReady, null, this.auditToken);

    if (isDCReady && !DCBundlingUtil.getInstance().isDCCompatible()) {
      SDPJobManager.setDCNotCompatible(false, null, this.auditToken);
      isDCReady = false;
    }
    // This local key shadows the field and stays null unless DC is ready and a key is found; when
    // DC is not ready, the non-DC-user status is not set at all.
    String dcAPIKey = null;
    
    try {
      if(isDCReady) {
        DCAPIChannel apiChannel = new DCAPIChannel();
        dcAPIKey = apiChannel.getAPIKeyOfDCForUser();
        SDPJobManager.setNonDCUserStatus(false, null, this.auditToken);
      }
    } catch (Exception e) {
      logger.log(Level.INFO, "User is not available in DC to perform group scan");
      SDPJobManager.setNonDCUserStatus(true, null, this.auditToken);
    }
    
    // Reports the full list size before the scan manager splits off DC-managed devices.
    scu.upDateTotalCount(totalCount.intValue());

    SDPDCScanManager scanManager = new SDPDCScanManager(Arrays.asList(workstations), "Group Scan", "resuorce_names", this.auditToken, null, null, null, null, true, isDCReady, dcAPIKey);
    scanManager.handleDCManagedScan();
    
    ArrayList<String> excludeList = scanManager.getExcludeList();
    if (excludeList.size() > 0) {
      errorLog.addRow(AssetUtil.getInstance().getErrorRow("Device(s) excluded during Group scan: " + excludeList.toString(), "Inventory", "-"));
    }
    ArrayList<String> scanDisabledList = scanManager.getScanDisabledList();
    if (scanDisabledList != null && scanDisabledList.size() > 0) {
      errorLog.addRow(AssetUtil.getInstance().getErrorRow("Device excluded during Group scan as workstation is in a resource state for which scan is disabled. " + scanDisabledList.toString(), "Inventory", "-"));
    }

    // Each element is cast to String below; these names are the ones left for the task engine to
    // scan.
    ArrayList<Object> workstationList = scanManager.getNonDCAssets();

    // One listener wrapping scu is shared by every scheduled task.
    DiscoverNodeListener list = new DiscoverNodeListener(this.scu);
    for (int i = 0; i < workstationList.size(); i++) {
      String wsName = (String) workstationList.get(i);
      // The request count is updated before scheduling, so a name is counted even if its task
      // fails to queue.
      this.scu.upDateRequestCount(wsName);
      try {
        // The parameter map carries the workstation, audit token, listener and user; SITE is added
        // only when non-null, so "-1" is passed through as given.
        HashMap os = new HashMap();
        os.put("GROUPDISCOVERY", "true");
        os.put("WORKSTATIONNAME", wsName);
        os.put("AUDIT_TOKEN", this.auditToken);
        os.put("LISTENER", list);
        os.put("userID", this.userID);
        if (this.site != null) {
          os.put("SITE", this.site);
        }
        ResourcesUtil rUtil = ResourcesUtil.getInstance();
        Scheduler sc = rUtil.getTaskEngine();
        // Queues the ScanDevice task class from ResourcesUtil asynchronously on the task engine,
        // with the parameter map built above.
        sc.executeAsynchronously(rUtil.getTaskClassName("ScanDevice"), 10L, null, null, -1, os, "AssetScan");
      } catch (Exception e) {
        // A scheduling failure for one workstation is logged as an error row, and the loop moves
        // on to the next name.
        String em = " Issue while fetching details for the workstation :" + wsName;
        logger.log(Level.SEVERE, em, e);
        errorLog.addRow(AssetUtil.getInstance().getErrorRow(em, "Inventory", "-"));
      }
    }
    if (!errorLog.isEmpty()) {
      try {
        ResourcesUtil.getInstance().add(errorLog);
      } catch (Exception e) {
        String em = "Exception while adding error log messages into database : " + errorLog;
        logger.log(Level.SEVERE, em, e);
      }
    }
    logger.log(Level.INFO, "Discovery completed.");
  }
}
