/*
 * Sorts a batch of machines, given as names or as numeric IP addresses, into buckets for a scan
 * through a DC agent channel, and then records a scan job for each machine. The constructor first
 * filters each identifier through the exclude and scan-disabled checks in DiscoveryUtil. The
 * remaining identifiers become keys in resourceIdMapping with null values. When the DC is ready
 * and an agent scan is needed, bulk workstation lookups fill those values and split the machines
 * into active and inactive maps. Keys still null end up in nonDCList. Callers then set the DC job
 * id, launch the scan, and use the scheduleJobs and handleJobUpdateFor methods to start and
 * complete SDPJobManager jobs for each bucket.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.IpUtil;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All buckets are built once, in the constructor; no method adds identifiers later, so each later
 * method works on the snapshot taken at construction.
 */
public class SDPDCScanBundle {

    private Logger logger = Logger.getLogger(SDPDCScanBundle.class.getName());
    /**
     * Each value has one of three meanings: null means the DC did not report the machine,
     * LIVESTATUS_DOWN means the DC reported it as not live, and any other value is the DC
     * computerId of a live machine. Name keys are lowercased, and in a Domain scan they are cut to
     * their first label; IP keys are the dotted strings from IpUtil.convertAddr.
     */
    private HashMap<Object, Long> resourceIdMapping; // List of DC names/resId regardless of its liveStatus    key will be lowercase
    private Long dcJobId;
    private boolean isDCReady;

    public static final String IDENTIFIER_IDS = "resource_ids";
    public static final String IDENTIFIER_NAMES = "resuorce_names";
    public static final String IDENTIFIER_IPS = "resource_ips";

    /**
     * A negative marker that cannot collide with a parsed computerId. isAssetInDC treats it as
     * present, because it is non-null.
     */
    public static final Long LIVESTATUS_DOWN = -1L;

    /**
     * Picks how handler methods cast the keys they iterate: as Long device ids for IDENTIFIER_IDS,
     * and as String names otherwise.
     */
    private String defIdentifierType; // IDENTIFIER_IDS, IDENTIFIER_NAMES or IDENTIFIER_IPS
    private String domainName;
    /**
     * Set before scheduleJobs starts any job, so the bundle can schedule at most once.
     */
    private Boolean isJobScheduled = false;
    private String auditToken;
    private String scanType;
    private Long siteId;//for SDP site
    private Long domainId;//for SDP domain
    private Long networkId;//for SB network id
    private String apiKey;

    /**
     * Identifiers land in excludeList or scanDisabledList before any DC lookup, so they never
     * appear in resourceIdMapping, the active or inactive maps, or nonDCList.
     */
    private ArrayList<String> excludeList = new ArrayList();
    private ArrayList<String> scanDisabledList = new ArrayList();
    /**
     * Both maps are keyed by the DC-reported name or IP rather than always by the caller's key: in
     * the first name pass the key is the lowercased FQDN even when the match was on the simple
     * name.
     */
    private HashMap<Object, Long> activeList = new HashMap();
    private HashMap<Object, Long> inActiveList = new HashMap();
    /**
     * Holds the resourceIdMapping keys whose value is still null after all lookups; it is filled
     * by findNonDCAssets.
     */
    private ArrayList<Object> nonDCList = new ArrayList();

    /**
     * Each flag turns true on the first identifier added to its list and never goes back to false.
     */
    private Boolean hasExcludeList = false;
    private Boolean hasScanDisabledList = false;
    
    /**
     * When identifierType is neither IDENTIFIER_NAMES nor IDENTIFIER_IPS (IDENTIFIER_IDS
     * included), neither branch runs: every list and map stays empty and no DC call is made.
     * Exceptions from the bulk calls or from Long.parseLong on a computerId propagate out of the
     * constructor, so no bundle is built.
     */
    public SDPDCScanBundle(List<Object> identifierList, String scanType, String identifierType, String auditToken, String domName, Long siteId,Long domainId, Long networkId, Boolean isAgentScan, Boolean isDCReady, String apiKey) throws Exception {
        
        // The channel is only created when isDCReady is true; every use of apiChannel below sits
        // inside an isDCReady guard, so it is never dereferenced while null.
        DCAPIChannel apiChannel = null;
        if(isDCReady){
            apiChannel = new DCAPIChannel();
        }
        this.isDCReady = isDCReady;
        if (domName != null) {
            domainName = domName;
        }
        this.scanType = scanType;
        this.auditToken = auditToken;
        this.siteId = siteId;
        this.domainId = domainId;
        this.networkId = networkId;
        this.apiKey = apiKey;
        this.defIdentifierType = identifierType; // This makes sure list has eithers names/id's/Ip's depends on it
        this.resourceIdMapping = new HashMap();
        Iterator<Object> iter = identifierList.iterator();
        // The name path needs apiKey to be non-null before calling the DC (see the guard below),
        // while the IP path has no such check.
        if (IDENTIFIER_NAMES.equals(identifierType)) {
            Boolean isScanRequired = false;
            while (iter.hasNext()) {
                String name = (String) iter.next();
                logger.log(Level.INFO, "scanning DC machine list in scanbundle : {0}", name);
                // The exclude check runs before the disabled check, so a name that matches both is
                // filed only as excluded.
                if(DiscoveryUtil.getInstance().isExcludeFromScan(name)) {
                    excludeList.add(name);
                    hasExcludeList = true;
                } else if(DiscoveryUtil.getInstance().isScanDisabled(name)) {
                    scanDisabledList.add(name);
                    hasScanDisabledList = true;
                } else {
                    // In a Domain scan a dotted name is cut to its first label, e.g.
                    // "PC1.corp.local" becomes key "pc1"; other scan types keep the whole
                    // lowercased name as the key.
                    if("Domain scan".equals(scanType)) {
                        isScanRequired = true;
                        // StringTokenizer skips empty tokens, so a leading dot does not produce an
                        // empty key: ".pc1" yields "pc1".
                        if(name.contains(".")) {
                            StringTokenizer st = new StringTokenizer(name, ".");
                            if (st.hasMoreTokens()) {
                               String simpleName = (String) st.nextElement();
                               simpleName = simpleName.trim();
                               resourceIdMapping.put(simpleName.toLowerCase(), null);
                            }
                        } else {
                            resourceIdMapping.put(name.toLowerCase(), null);
                        }
                    } else {
                        resourceIdMapping.put(name.toLowerCase(), null);
                        isScanRequired = true;
                    }
                }
            }
            logger.log(Level.INFO, "Exclude machine list in scanbundle : {0}", excludeList.toString());
            logger.log(Level.INFO, "scan disabled machine list in scanbundle : {0}", scanDisabledList.toString());
            // isScanRequired stays false when every name was excluded or disabled, which skips the
            // DC call entirely; in that case findNonDCAssets runs on an empty mapping.
            if (isDCReady && isAgentScan && isScanRequired && apiKey != null) {
                logger.log(Level.INFO, "scanning DC machine list in scanbundle : {0}", resourceIdMapping.keySet()); 
                // The request sends the filtered, lowercased keys, not the caller's original
                // strings, together with the domain name and the identifier type.
                JSONArray response= apiChannel.getWorkstationDetailsInBulk(Arrays.asList(resourceIdMapping.keySet().toArray()), domainName, identifierType, this.apiKey);                
                for (int i = 0; i < response.length(); i++) {
                    JSONObject obj = response.getJSONObject(i);
                    String fullName = obj.getString("computerFQDNName");
                    String simpleName = obj.getString("computerFullName");
                    String machineDomainName = obj.getString("domainName");
                    String liveStatus = obj.getString("liveStatus");
                    String fqdnName = simpleName + "." + machineDomainName;
                    logger.log(Level.INFO, "Identifed DC Full machine : {0}, SimpleName : {1}, liveStatus: {2}", new Object[]{fullName, simpleName, liveStatus});
                    // Three key forms are tried in order, and only the first hit is updated: the
                    // reported FQDN, then computerFullName, then computerFullName plus "." plus
                    // domainName. Example: key "pc1" with FQDN "pc1.corp.local" and full name
                    // "PC1" misses the first form and hits the second.
                    if (resourceIdMapping.containsKey(fullName.toLowerCase())) {
                        if ("Live".equals(liveStatus)) {
                            activeList.put(fullName.toLowerCase(), Long.parseLong((obj.getString("computerId"))));
                            resourceIdMapping.put(fullName.toLowerCase(), Long.parseLong((obj.getString("computerId"))));
                        } else {
                            inActiveList.put(fullName.toLowerCase(), Long.parseLong((obj.getString("computerId"))));
                            resourceIdMapping.put(fullName.toLowerCase(), LIVESTATUS_DOWN);
                        }
                    } else if (resourceIdMapping.containsKey(simpleName.toLowerCase())) {
                        if ("Live".equals(liveStatus)) {
                            activeList.put(fullName.toLowerCase(), Long.parseLong((obj.getString("computerId"))));
                            resourceIdMapping.put(simpleName.toLowerCase(), Long.parseLong((obj.getString("computerId"))));
                        } else {
                            inActiveList.put(fullName.toLowerCase(), Long.parseLong((obj.getString("computerId"))));
                            resourceIdMapping.put(simpleName.toLowerCase(), LIVESTATUS_DOWN);
                        }
                    } else if (resourceIdMapping.containsKey(fqdnName.toLowerCase())) {
                        if ("Live".equals(liveStatus)) {
                            activeList.put(fullName.toLowerCase(), Long.parseLong((obj.getString("computerId"))));
                            resourceIdMapping.put(fqdnName.toLowerCase(), Long.parseLong((obj.getString("computerId"))));
                        } else {
                            inActiveList.put(fullName.toLowerCase(), Long.parseLong((obj.getString("computerId"))));
                            resourceIdMapping.put(fqdnName.toLowerCase(), LIVESTATUS_DOWN);
                        }
                    }
                }
                apiChannel.renewChannel();
                // A Group Scan makes a second pass for names the first lookup left unresolved. It
                // maps each name to a workstation id, then to its "DC Agent" resource id, and asks
                // the DC by id instead of by name.
                if ("Group Scan".equals(scanType)) {
                    logger.log(Level.INFO, "GROUP_SCAN with wsnames check");
                    findNonDCAssets(); //Gets the resids for all non DC assets and try fetching data from the DC
                    ArrayList<Long> resIdsInDC = new ArrayList<>();
                    // Names without a workstation id or a DC agent id are skipped, so the list
                    // sent by id can be shorter than nonDCList.
                    for (int index = 0; index < nonDCList.size(); index++) {
                        String wsName = (String) nonDCList.get(index);
                        Long wsId = AssetUtil.getInstance().getWorkstationId(wsName);
                        Long dcResId = NodeDiscovery.getInstance().getOtherAppIdForAsset(wsId, "DC Agent");
                        if (dcResId != null) {
                            resIdsInDC.add(dcResId);
                        }
                    }
                    if (resIdsInDC.size() > 0) {
                        logger.log(Level.INFO, "resIdsInDC :: " + resIdsInDC);
                        response = apiChannel.getWorkstationDetailsInBulk(resIdsInDC, null, IDENTIFIER_IDS, this.apiKey);
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject obj = response.getJSONObject(i);
                            String fullName = obj.getString("computerFQDNName");
                            String simpleName = obj.getString("computerFullName");
                            String machineDomainName = obj.getString("domainName");
                            String liveStatus = obj.getString("liveStatus");
                            String fqdnName = (simpleName + "." + machineDomainName).toLowerCase();
                            logger.log(Level.INFO, "Identifed DC Full machine : {0}, SimpleName : {1}, liveStatus: {2}", new Object[]{fullName, simpleName, liveStatus});
                            String finalName = fullName.toLowerCase();
                            // Keys ending in a trailing dot are matched here too: with FQDN
                            // "pc1.corp.local", a key "pc1.corp.local." is found and updated under
                            // that dotted key.
                            if (resourceIdMapping.containsKey(finalName) || resourceIdMapping.containsKey(finalName + ".")) {
                                if (resourceIdMapping.containsKey(finalName + ".")) {
                                    finalName = finalName + ".";
                                }
                                if ("Live".equals(liveStatus)) {
                                    activeList.put(finalName, Long.parseLong(obj.getString("computerId")));
                                    resourceIdMapping.put(finalName, Long.parseLong(obj.getString("computerId")));
                                } else {
                                    inActiveList.put(finalName, Long.parseLong(obj.getString("computerId")));
                                    resourceIdMapping.put(finalName, LIVESTATUS_DOWN);
                                }
                            } else if (resourceIdMapping.containsKey(simpleName.toLowerCase())) {
                                if ("Live".equals(liveStatus)) {
                                    activeList.put(fullName.toLowerCase(), Long.parseLong((obj.getString("computerId"))));
                                    resourceIdMapping.put(simpleName.toLowerCase(), Long.parseLong((obj.getString("computerId"))));
                                } else {
                                    inActiveList.put(fullName.toLowerCase(), Long.parseLong((obj.getString("computerId"))));
                                    resourceIdMapping.put(simpleName.toLowerCase(), LIVESTATUS_DOWN);
                                }
                            } else if (resourceIdMapping.containsKey(fqdnName) || resourceIdMapping.containsKey(fqdnName + ".")) {
                                if (resourceIdMapping.containsKey(fqdnName + ".")) {
                                    fqdnName = fqdnName + ".";
                                }
                                if ("Live".equals(liveStatus)) {
                                    activeList.put(fqdnName, Long.parseLong((obj.getString("computerId"))));
                                    resourceIdMapping.put(fqdnName, Long.parseLong((obj.getString("computerId"))));
                                } else {
                                    inActiveList.put(fqdnName, Long.parseLong((obj.getString("computerId"))));
                                    resourceIdMapping.put(fqdnName, LIVESTATUS_DOWN);
                                }

                            }
                        }
                        apiChannel.renewChannel();
                    }
                    // Reset because findNonDCAssets only appends; without this the final call
                    // below would add every still-unresolved name a second time.
                    nonDCList = new ArrayList<>();
                }
            }
            // Runs for every name path, including one with no DC call at all; in that case every
            // key is non-DC.
            findNonDCAssets();
        } else if (IDENTIFIER_IPS.equals(identifierType)) {
            Boolean isScanRequired = false;
            while (iter.hasNext()) {
                Long id = (Long) iter.next();
                // Each identifier must be a Long here; the ClassCastException from any other
                // element propagates out of the constructor.
                String ipAddr = IpUtil.convertAddr(id);
                if(DiscoveryUtil.getInstance().isExcludeFromScan(ipAddr)) {
                    excludeList.add(ipAddr);
                    hasExcludeList = true;
                } else if(DiscoveryUtil.getInstance().isScanDisabled(ipAddr)) {
                    scanDisabledList.add(ipAddr);
                    hasScanDisabledList = true;
                } else {
                    resourceIdMapping.put(ipAddr, null);
                    isScanRequired = true;
                }
            }
            logger.log(Level.INFO, "Exclude machine list in scanbundle : {0}", excludeList.toString());
            logger.log(Level.INFO, "scan disabled machine list in scanbundle : {0}", scanDisabledList.toString());
            // Unlike the name path, apiKey is not checked before the DC call.
            if (isDCReady && isAgentScan && isScanRequired) {
                logger.log(Level.INFO, "scanning DC machine list in scanbundle : {0}", resourceIdMapping.keySet());
                    // The request is built from the caller's full identifierList of Long
                    // addresses, including those filed as excluded or disabled. Replies for those
                    // find no key in resourceIdMapping and are ignored.
                    JSONArray response = apiChannel.getWorkstationDetailsInBulk(Arrays.asList(identifierList.toArray()), null, identifierType, this.apiKey);
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject obj = response.getJSONObject(i);
                        String fullName = obj.getString("computerFQDNName");
                        String simpleName = obj.getString("computerFullName");
                        String ipAdder = obj.getString("ipAddress");
                        String liveStatus = obj.getString("liveStatus");
                        // The reported field may list several addresses; split does not trim, so
                        // in "a, b" the second entry is " b" and will not match key "b".
                        String[] ipAddresses = ipAdder.split(",");
                        logger.log(Level.INFO, "Identifed DC Full machine : {0}, SimpleName : {1}, liveStatus: {2}", new Object[]{fullName, simpleName, liveStatus});
                        // Stops at the first listed address that is a key, so a machine with two
                        // requested addresses updates only the earlier one in its list; the other
                        // stays null and becomes non-DC.
                        for (int indexI = 0; indexI < ipAddresses.length; indexI++) {
                            String ip = ipAddresses[indexI];
                            if (resourceIdMapping.containsKey(ip)) {
                                if ("Live".equals(liveStatus)) {
                                    activeList.put(ip, Long.parseLong(obj.getString("computerId")));
                                    resourceIdMapping.put(ip, Long.parseLong(obj.getString("computerId")));
                                } else {
                                    inActiveList.put(ip, Long.parseLong(obj.getString("computerId")));
                                    resourceIdMapping.put(ip, LIVESTATUS_DOWN);
                                }
                                break;
                            }
                        }
                    }
                apiChannel.renewChannel();
                // Same id-based second pass as for names, but here each unresolved key is an
                // address string passed to getWorkstationId, and replies are matched by address.
                if ("Group Scan".equals(scanType)) {
                    logger.log(Level.INFO, "GROUP_SCAN with ips check");
                    findNonDCAssets(); //Gets the resids for all non DC assets and try fetching data from the DC
                    ArrayList<Long> resIdsInDC = new ArrayList<>();
                    for (int index = 0; index < nonDCList.size(); index++) {
                        String wsName = (String) nonDCList.get(index);
                        Long wsId = AssetUtil.getInstance().getWorkstationId(wsName);
                        Long dcResId = NodeDiscovery.getInstance().getOtherAppIdForAsset(wsId, "DC Agent");
                        if (dcResId != null) {
                            resIdsInDC.add(dcResId);
                        }
                    }
                    if (resIdsInDC.size() > 0) {
                        logger.log(Level.INFO, "resIdsInDC :: " + resIdsInDC);
                        response = apiChannel.getWorkstationDetailsInBulk(resIdsInDC, null, IDENTIFIER_IDS, this.apiKey);
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject obj = response.getJSONObject(i);
                            String fullName = obj.getString("computerFQDNName");
                            String simpleName = obj.getString("computerFullName");
                            String ipAdder = obj.getString("ipAddress");
                            String liveStatus = obj.getString("liveStatus");
                            String[] ipAddresses = ipAdder.split(",");
                            logger.log(Level.INFO, "Identifed DC Full machine : {0}, SimpleName : {1}, liveStatus: {2}", new Object[]{fullName, simpleName, liveStatus});
                            for (int indexI = 0; indexI < ipAddresses.length; indexI++) {
                                String ip = ipAddresses[indexI];
                                if (resourceIdMapping.containsKey(ip)) {
                                    if ("Live".equals(liveStatus)) {
                                        activeList.put(ip, Long.parseLong(obj.getString("computerId")));
                                        resourceIdMapping.put(ip, Long.parseLong(obj.getString("computerId")));
                                    } else {
                                        inActiveList.put(ip, Long.parseLong(obj.getString("computerId")));
                                        resourceIdMapping.put(ip, LIVESTATUS_DOWN);
                                    }
                                    break;
                                }
                            }
                        }
                        apiChannel.renewChannel();
                    }
                    nonDCList = new ArrayList<>();
                }
            }
            // As in the name path, nonDCList was cleared after the group pass, so this call lists
            // each unresolved address once.
            findNonDCAssets();
        }
    }

    public String getScanType() {
        return scanType;
    }

    public String getAudiToken() {
        return auditToken;
    }
    
    public Long getNetworkId() {
        return networkId;
    }
    
    public Long getDomainId() {
        return domainId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
    

    public Boolean hasExcudeList() {
        return hasExcludeList;
    }

    public Boolean hasScanDisabledList() {
        return hasScanDisabledList;
    }
    
    public void setDCJobId(Long dcJobIdReceived) {
        dcJobId = dcJobIdReceived;
    }

    public Long getDCJobId() {
        return dcJobId;
    }
    
    /**
     * Hands the whole bundle to NodeDiscovery, which can read its buckets and identifiers through
     * the public getters.
     */
    public void launchDCScan() throws Exception {
        NodeDiscovery.getInstance().launchBulkScanInDC(this);
    }

    /**
     * Appends without clearing and does not check for duplicates, so callers must reset nonDCList
     * between calls; keys mapped to LIVESTATUS_DOWN are not included.
     */
    private void findNonDCAssets() {
        Set<Object> allkeys = resourceIdMapping.keySet();
        Iterator<Object> iter = allkeys.iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            if (resourceIdMapping.get(key) == null) {
                nonDCList.add(key);
            }
        }
    }

    public ArrayList<String> getExcludeList() {
        return excludeList;
    }
    
    public ArrayList<String> getScanDisabledList() {
        return scanDisabledList;
    }

    public HashMap<Object, Long> getActiveList() {
        return activeList;
    }

    public HashMap<Object, Long> getInactiveList() {
        return inActiveList;
    }

    public ArrayList<Object> getNonDCAssets() {
        return nonDCList;
    }
    
    public String getScanIdentifier(){
       return defIdentifierType; 
    }
    
    /**
     * Only live machines contribute; DC ids stored in inActiveList are left out. activeList is
     * never set to null in this class, so the result is a list, empty when nothing was live.
     */
    public List<Long> getAllDCResourceIds() {
        List<Long> dcResourceIds = null;
        if(activeList != null) {
            dcResourceIds = new ArrayList(activeList.values());
        }
        return dcResourceIds;
    }
    
   /**
    * Passes a null status, which the overload below replaces with "ONGOING" and which also
    * requires dcJobId to be set.
    */
   public Boolean scheduleJobs(String auditToken) throws DataAccessException, Exception {
        return scheduleJobs(auditToken, null);      
    }

/**
 * The token argument is resolved here instead of the auditToken field that the other handlers use.
 * The checks run in a fixed order: unregistered token, then missing dcJobId unless status is
 * "SCAN_ALREADY_INITIATED", then an already scheduled bundle. Each returns false with a warning
 * and no jobs are started.
 */
public Boolean scheduleJobs(String auditToken, String status) throws DataAccessException, Exception {
        Long tokenId = DiscoveryUtil.getInstance().getAuditTokenId(auditToken);
        if(tokenId == null){
            logger.log(Level.WARNING, "Audit token not registered: " + auditToken);
            return false;
        } else if(dcJobId == null && !"SCAN_ALREADY_INITIATED".equals(status)){
            logger.log(Level.WARNING, "DC job ID is not assigned. Cannot schedule Jobs.");
            return false;
        } else if (isJobScheduled){
            logger.log(Level.WARNING, "Already scheduled jobs for this bundle.");
            return false;
        }
        logger.log(Level.INFO, "Scheduling scan jobs for bundle.");
        // Set before the loop, so if startJob throws partway through, later calls still return
        // false instead of starting duplicate jobs.
        isJobScheduled = Boolean.TRUE;
        // Despite the local name, this iterates the active map, so a job starts only for live DC
        // machines, linked to dcJobId and to each machine's DC computerId.
        HashMap<Object, Long> inactiveList = this.getActiveList();
        if(inactiveList != null) {
            Set<Object> allkeys = inactiveList.keySet();
            Iterator<Object> iter = allkeys.iterator();
            while(iter.hasNext()) {
                String deviceName = null;
                Long deviceId = null;
                Long dcResId = null;
                // For name and IP bundles the key is a String looked up through
                // getDeviceIdForScan; the Long cast path applies only to IDENTIFIER_IDS bundles.
                if(IDENTIFIER_IDS.equals(defIdentifierType)) {
                    deviceId = (Long)iter.next();
                    dcResId = inactiveList.get(deviceId);
                    deviceName = AssetUtil.getInstance().getAssetName(deviceId);
                } else {
                    deviceName = (String)iter.next();
                    dcResId = inactiveList.get(deviceName);
                    deviceId = AssetUtil.getInstance().getDeviceIdForScan(deviceName);
                }
                SDPJobManager manager = new SDPJobManager();
                Long sdpJobId = manager.startJob(deviceId, deviceName, tokenId, dcJobId, dcResId);
                // Once replaced, the default stays "ONGOING" for the rest of the loop.
                if(status == null){
                    status = "ONGOING";
                }
                // A job is completed right away only when the status maps to a final state;
                // otherwise it is left open for later updates.
                if (SDPJobManager.isJobStateFinal(SDPJobManager.getScanStatusId(status))) {
                    manager.completeJob(sdpJobId, null, status, null, null, null);
                }
            }
        }
        return true;
    }
   
    /**
     * Uses the auditToken field from construction. Every inactive machine gets a job started
     * without a DC job id and completed as "AGENT_DOWN". Only reachable ones also get a
     * failed-device record and a "FAILED" audit entry whose id is attached to the job.
     */
    public Boolean handleJobUpdateForDownedAssets() throws DataAccessException, Exception {
        Long tokenId = DiscoveryUtil.getInstance().getAuditTokenId(auditToken);
        if (tokenId == null) {
            logger.log(Level.WARNING, "Audit token not registered: " + auditToken);
            return false;
        }
        HashMap<Object, Long> inactiveList = this.getInactiveList();
        // One exception object is shared across all devices. Its code is converted to an error
        // string and back to a code and a message, so each audit gets the code and text registered
        // for "ER_NO_AGENT_NOT_AGENTLESS".
        ServiceDeskException sde = new ServiceDeskException("Agent is not installed in the machine.");           //No I18N
        sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_AGENT_NOT_AGENTLESS"));
        if(inactiveList != null) {
            Set<Object> allkeys = inactiveList.keySet();
            Iterator<Object> iter = allkeys.iterator();
            while(iter.hasNext()) {
                String deviceName = null;
                Long deviceId = null;
                if (IDENTIFIER_IDS.equals(defIdentifierType)) {
                    deviceId = (Long) iter.next();
                    deviceName = AssetUtil.getInstance().getAssetName(deviceId);
                } else {
                    deviceName = (String) iter.next();
                    deviceId = AssetUtil.getInstance().getDeviceIdForScan(deviceName);
                }
                DiscoveryObject disObj = new DiscoveryObject(deviceId, deviceName);
                // addUpdateFailedDevices returns the device id, which replaces the looked-up one.
                // This matters when the lookup found none, since the later startJob then uses the
                // returned id.
                if(disObj.isReachable()) {
                    String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(sde.getErrorCode()));
                    Integer errorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode(errorString);
                    String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
                    deviceId = NodeDiscovery.getInstance().addUpdateFailedDevices(disObj,domainId, networkId,siteId, sde);
                    DataObject auditDO = AssetUtil.getInstance().addAudit(deviceId, "FAILED", errorMsg, auditToken, errorCode, NodeDiscovery.getDiscoveryTypeConstant("DC Agent"), null);
                    if (auditDO != null && auditDO.containsTable("AuditHistory")) {
                        Long auditId = (Long) auditDO.getFirstValue("AuditHistory", "AUDITID");
                        disObj.setAuditId(auditId);
                    }
                }
                // Runs whether or not the device was reachable; for an unreachable device the
                // audit id passed is whatever disObj holds without setAuditId.
                SDPJobManager manager = new SDPJobManager();
                Long sdpJobId = manager.startJob(deviceId, deviceName, tokenId, null);
                manager.completeJob(sdpJobId, null, "AGENT_DOWN", null, null, disObj.getAuditId());
            }
        }
        return true;
    }

    /**
     * Same steps as for downed assets, but over nonDCList, with final status
     * "AGENT_NOT_INSTALLED". The list is read as it stands, so it must have been filled by
     * construction with no duplicate entries.
     */
    public Boolean handleJobUpdateForAgentNotInstalledAssets() throws DataAccessException, Exception {
        Long tokenId = DiscoveryUtil.getInstance().getAuditTokenId(auditToken);
        if (tokenId == null) {
            logger.log(Level.WARNING, "Audit token not registered: " + auditToken);
            return false;
        }
        // This local shadows the field but refers to the same list, since the getter returns the
        // field itself.
        ArrayList<Object> nonDCList = this.getNonDCAssets();
        ServiceDeskException sde = new ServiceDeskException("Agent is not installed in the machine.");           //No I18N
        sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_AGENT_NOT_AGENTLESS"));
        for (int index = 0; index < nonDCList.size(); index++) {
            String deviceName = null;
            Long deviceId = null;
            if (IDENTIFIER_IDS.equals(defIdentifierType)) {
                deviceId = (Long) nonDCList.get(index);
                deviceName = AssetUtil.getInstance().getAssetName(deviceId);
            } else {
                deviceName = (String) nonDCList.get(index);
                deviceId = AssetUtil.getInstance().getDeviceIdForScan(deviceName);
            }
            DiscoveryObject disObj = new DiscoveryObject(deviceId, deviceName);
            if(disObj.isReachable()) {
                String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(sde.getErrorCode()));
                Integer errorCode = ServiceDeskUtil.getInstance().getAdventNetErrorCode(errorString);
                String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
                deviceId = NodeDiscovery.getInstance().addUpdateFailedDevices(disObj,domainId, networkId,siteId, sde);
                DataObject auditDO = AssetUtil.getInstance().addAudit(deviceId, "FAILED", errorMsg, auditToken, errorCode, NodeDiscovery.getDiscoveryTypeConstant("DC Agent"), null);
                if (auditDO != null && auditDO.containsTable("AuditHistory")) {
                    Long auditId = (Long) auditDO.getFirstValue("AuditHistory", "AUDITID");
                    disObj.setAuditId(auditId);
                }
            }
            SDPJobManager manager = new SDPJobManager();
            Long sdpJobId = manager.startJob(deviceId, deviceName, tokenId, null);
            manager.completeJob(sdpJobId, null, "AGENT_NOT_INSTALLED", null, null, disObj.getAuditId());
        }
        return true;
    }

    /**
     * Every excluded identifier gets a job that is started and completed at once as
     * "SCAN_EXCLUDED", with no reachability check and no audit. For IP bundles the stored string
     * is the converted address.
     */
    public Boolean handleJobUpdateForExcludeDevice() throws Exception {
        Long tokenId = DiscoveryUtil.getInstance().getAuditTokenId(auditToken);
        if (tokenId == null) {
            logger.log(Level.WARNING, "Audit token not registered: " + auditToken);
            return false;
        }
        ArrayList<String> excludedList = this.getExcludeList();
        for (int index = 0; index < excludedList.size(); index++) {
            String deviceName = excludedList.get(index);
            Long deviceId = AssetUtil.getInstance().getDeviceIdForScan(deviceName);
            SDPJobManager manager = new SDPJobManager();
            Long sdpJobId = manager.startJob(deviceId, deviceName, tokenId, null);
            manager.completeJob(sdpJobId, null, "SCAN_EXCLUDED", null, null, null);
        }
        return true;
    }

    /**
     * Mirrors the exclude handler for scanDisabledList, completing each job as "SCAN_DISABLED".
     */
    public Boolean handleJobUpdateForScanDisabledDevice() throws Exception {
        Long tokenId = DiscoveryUtil.getInstance().getAuditTokenId(auditToken);
        if (tokenId == null) {
            logger.log(Level.WARNING, "Audit token not registered: " + auditToken);
            return false;
        }
        ArrayList<String> scanDisabledList = this.getScanDisabledList();
        for (int index = 0; index < scanDisabledList.size(); index++) {
            String deviceName = scanDisabledList.get(index);
            Long deviceId = AssetUtil.getInstance().getDeviceIdForScan(deviceName);
            SDPJobManager manager = new SDPJobManager();
            Long sdpJobId = manager.startJob(deviceId, deviceName, tokenId, null);
            manager.completeJob(sdpJobId, null, "SCAN_DISABLED", null, null, null);
        }
        return true;
    }
      
    /**
     * Returns true only for a key that exists with a non-null value, so machines reported down
     * count as in DC. Names are lowercased before lookup, e.g. with {"pc1": -1}, "PC1" gives true,
     * and with {"pc2": null}, "pc2" gives false. Other types are looked up as given, so an IP must
     * be the exact converted string, and a Long for an IP bundle finds nothing.
     */
    public Boolean isAssetInDC(Object identifier){
        if(defIdentifierType.equals(IDENTIFIER_NAMES)){
            if(resourceIdMapping.containsKey(identifier.toString().toLowerCase()) && 
                resourceIdMapping.get(identifier.toString().toLowerCase()) != null){
               return true; 
            } else {
                return false;
            }
        } else {
            if(resourceIdMapping.containsKey(identifier) && 
                resourceIdMapping.get(identifier) != null){
               return true;
            } else {
                return false;
            }
        }        
    }

    /**
     * Shows only the identifier-to-DC-id mapping, not the exclude, disabled or active buckets.
     */
    public String toString(){
        return resourceIdMapping.toString();
    }
    
    /**
     * Reports the isDCReady flag given to the constructor; no channel is kept open by the bundle.
     */
    public boolean isScanBundleConnected(){
        return isDCReady;
    }

}
