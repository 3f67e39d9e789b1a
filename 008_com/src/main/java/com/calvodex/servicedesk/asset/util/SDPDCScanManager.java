/*
 * Splits a list of asset identifiers into SDPDCScanBundle objects of at most 1000 entries each and
 * fans scan and job-update calls out to every bundle. The constructor builds all bundles up front,
 * and each later method walks bundleList in order. For "Group Scan", IP-address entries are taken
 * out first and placed in one extra bundle of type "resource_ips". The aggregate methods either
 * stop at the first bundle that reports failure or merge every bundle's results into one list.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.asset.discovery.IpUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPDCScanManager {
    private Logger logger = Logger.getLogger(SDPDCScanManager.class.getName());
    /**
     * Largest number of non-IP identifiers in one bundle; lists up to this size stay in a single
     * bundle.
     */
    private static final Integer BREAKDOWN_COUNT = 1000;
    /**
     * Filled once by the constructor and then shared by every handle and get method; getAllBundles
     * hands out this same list.
     */
    public ArrayList<SDPDCScanBundle> bundleList;
    private String domainName;
    private String scanType;
    private String auditToken;
    private Long siteId = null;
    private Long domainId = null;
    private Long networkId = null;
    private String dcAPIKey = null;
    private Boolean hasExcludeList = false;
    private Boolean hasScanDisabledList = false;
    private boolean isDCReady = false;

    public SDPDCScanManager(List<Object> identifierList, String scanType, String identifierType, String auditToken,
            String domName, Long siteId, Long domainId, Long networkId, Boolean isAgentScan, Boolean isDCReady,
            String dcAPIKey) throws Exception {

        if (domName != null) {
            this.domainName = domName;
        }
        this.scanType = scanType;
        this.auditToken = auditToken;
        this.siteId = siteId;
        this.domainId = domainId;
        this.networkId = networkId;
        this.bundleList = new ArrayList<SDPDCScanBundle>();
        this.dcAPIKey = dcAPIKey;
        // The flag is only copied when true, so the field keeps its default of false otherwise.
        if (isDCReady) {
            this.isDCReady = isDCReady;
        }
        else {
            logger.log(Level.INFO, "DC is not configured/reachable");
        }
        final List<Object> ipList = new ArrayList<Object>();
        // Entries that pass isValidIp are stored as numeric addresses from IpUtil.getAddrLong, and
        // the rest become the new identifierList. For other scan types the list is used as given,
        // and ipList stays empty.
        if ("Group Scan".equals(scanType)) {
            final List<Object> newList = new ArrayList<Object>();
            for (int index = 0; index < identifierList.size(); ++index) {
                final String wsName = (String) identifierList.get(index);
                if (AssetUtil.getInstance().isValidIp(wsName)) {
                    ipList.add(IpUtil.getAddrLong(wsName));
                }
                else {
                    newList.add(wsName);
                }
            }
            identifierList = newList;
        }
        // This count covers only non-IP identifiers and decides the chunking; the log line below
        // adds the IPs for the full total.
        final int totalMachineCount = identifierList.size();
        logger.log(Level.INFO, "Total machine count: {0}", totalMachineCount + ipList.size());
        // Chunking example with 2500 names: [0,1000) and [1000,2000) are added in the loop, and
        // then maxIndex 3000 >= 2500 adds [2000,2500), giving three bundles. With 1001 names,
        // minIndex becomes 1000 == total-1, so the last name gets a one-element bundle, and
        // maxIndex 2000 ends the loop.
        if (totalMachineCount > SDPDCScanManager.BREAKDOWN_COUNT) {
            int minIndex = 0;
            int maxIndex = SDPDCScanManager.BREAKDOWN_COUNT;
            // Each pass adds one full 1000-entry view of identifierList before moving both bounds
            // forward together.
            while (maxIndex < totalMachineCount) {
                final List<Object> subList = identifierList.subList(minIndex, maxIndex);
                this.bundleList.add(new SDPDCScanBundle(subList, this.scanType, identifierType, this.auditToken,
                        this.domainName, this.siteId, this.domainId, this.networkId, isAgentScan, this.isDCReady,
                        this.dcAPIKey));
                minIndex += SDPDCScanManager.BREAKDOWN_COUNT;
                maxIndex += SDPDCScanManager.BREAKDOWN_COUNT;
                // The case where exactly one identifier is left after the last full chunk.
                if (minIndex == totalMachineCount - 1) {
                    final List<Object> subLists = new ArrayList<Object>();
                    subLists.add(identifierList.get(totalMachineCount - 1));
                    this.bundleList.add(new SDPDCScanBundle(subLists, this.scanType, identifierType, this.auditToken,
                            this.domainName, this.siteId, this.domainId, this.networkId, isAgentScan, this.isDCReady,
                            this.dcAPIKey));
                }
                else {
                    // The final partial chunk is built from minIndex up to the second-to-last
                    // item, and then the last item is appended, so it reaches the end of the list.
                    // With exactly 2000 names this gives [1000,1999) plus item 1999.
                    if (maxIndex >= totalMachineCount) {
                        final List<Object> subLists = identifierList.subList(minIndex, totalMachineCount - 1);
                        subLists.add(identifierList.get(totalMachineCount - 1));
                        this.bundleList.add(new SDPDCScanBundle(subLists, this.scanType, identifierType, this.auditToken,
                                this.domainName, this.siteId, this.domainId, this.networkId, isAgentScan, this.isDCReady,
                                this.dcAPIKey));
                    }
                    continue;
                }
            }
        }
        else {
            this.bundleList.add(new SDPDCScanBundle(identifierList, this.scanType, identifierType, this.auditToken,
                    this.domainName, this.siteId, this.domainId, this.networkId, isAgentScan, this.isDCReady,
                    this.dcAPIKey));
        }
        // IPs always go into one bundle, however many there are, because the 1000 limit is applied
        // only to names.
        if ("Group Scan".equals(scanType) && ipList.size() > 0) {
            this.bundleList.add(new SDPDCScanBundle(ipList, this.scanType, "resource_ips", this.auditToken,
                    this.domainName, this.siteId, this.domainId, this.networkId, isAgentScan, this.isDCReady,
                    this.dcAPIKey));
        }
    }

    public String getScanType() {
        return this.scanType;
    }

    public String getAudiToken() {
        return this.auditToken;
    }

    public Long getSiteId() {
        return this.siteId;
    }

    public Boolean isDCConnected() {
        return this.isDCReady;
    }

    /**
     * Runs the full DC-managed sequence first, then schedules jobs for assets without an agent.
     */
    public void handleDomainScan() throws Exception {
        this.handleDCManagedScan();
        this.handleJobUpdateForAgentNotInstalledAssets();
    }

    /**
     * Scans are launched on every bundle before any job update. Each update step then runs over
     * all bundles in turn.
     */
    public void handleDCManagedScan() throws Exception {
        this.handleDCScan();
        this.handleJobUpdateForDownedAssets();
        this.handleJobUpdateForExcludeDevice();
        this.handleJobUpdateForScanDisabledDevice();
    }

    public void handleDCScan() throws Exception {
        final List<SDPDCScanBundle> scanBundles = this.getAllBundles();
        for (int i = 0; i < scanBundles.size(); ++i) {
            scanBundles.get(i).launchDCScan();
        }
    }

    /**
     * Stops at the first bundle that returns false, logs it, and returns false without handling
     * later bundles. An empty bundle list returns true. The next three methods follow the same
     * pattern.
     */
    public Boolean handleJobUpdateForAgentNotInstalledAssets() throws DataAccessException, Exception {
        final List<SDPDCScanBundle> scanBundles = this.getAllBundles();
        for (int i = 0; i < scanBundles.size(); ++i) {
            if (!scanBundles.get(i).handleJobUpdateForAgentNotInstalledAssets()) {
                this.logger.log(Level.SEVERE, "Failed to schedule jobs for a sdp dc scan bundle!!!!!");
                return false;
            }
        }
        return true;
    }

    public Boolean handleJobUpdateForDownedAssets() throws DataAccessException, Exception {
        final List<SDPDCScanBundle> scanBundles = this.getAllBundles();
        for (int i = 0; i < scanBundles.size(); ++i) {
            if (!scanBundles.get(i).handleJobUpdateForDownedAssets()) {
                this.logger.log(Level.SEVERE, "Failed to schedule jobs for a sdp dc scan bundle!!!!!");
                return false;
            }
        }
        return true;
    }

    public Boolean handleJobUpdateForExcludeDevice() throws DataAccessException, Exception {
        final List<SDPDCScanBundle> scanBundles = this.getAllBundles();
        for (int i = 0; i < scanBundles.size(); ++i) {
            if (!scanBundles.get(i).handleJobUpdateForExcludeDevice()) {
                this.logger.log(Level.SEVERE, "Failed to schedule jobs for a sdp dc scan bundle!!!!!");
                return false;
            }
        }
        return true;
    }

    public Boolean handleJobUpdateForScanDisabledDevice() throws DataAccessException, Exception {
        final List<SDPDCScanBundle> scanBundles = this.getAllBundles();
        for (int i = 0; i < scanBundles.size(); ++i) {
            if (!scanBundles.get(i).handleJobUpdateForScanDisabledDevice()) {
                this.logger.log(Level.SEVERE, "Failed to schedule jobs for a sdp dc scan bundle!!!!!");
                return false;
            }
        }
        return true;
    }

    /**
     * Joins the exclude lists of the bundles that report having one, in bundle order. Entries
     * repeated across bundles are kept.
     */
    public ArrayList<String> getExcludeList() {
        final List<SDPDCScanBundle> scanBundles = this.getAllBundles();
        final ArrayList<String> returnList = new ArrayList<String>();
        for (int i = 0; i < scanBundles.size(); ++i) {
            if (scanBundles.get(i).hasExcudeList()) {
                returnList.addAll(scanBundles.get(i).getExcludeList());
            }
        }
        return returnList;
    }

    /**
     * Same merge as getExcludeList, using each bundle's scan-disabled list.
     */
    public ArrayList<String> getScanDisabledList() {
        final List<SDPDCScanBundle> scanBundles = this.getAllBundles();
        final ArrayList<String> returnList = new ArrayList<String>();
        for (int i = 0; i < scanBundles.size(); ++i) {
            if (scanBundles.get(i).hasScanDisabledList()) {
                returnList.addAll(scanBundles.get(i).getScanDisabledList());
            }
        }
        return returnList;
    }

    /**
     * Takes entries from every bundle without a presence check, so each bundle must return a
     * non-null collection.
     */
    public ArrayList<Object> getNonDCAssets() {
        final List<SDPDCScanBundle> scanBundles = this.getAllBundles();
        final ArrayList<Object> returnList = new ArrayList<Object>();
        for (int i = 0; i < scanBundles.size(); ++i) {
            returnList.addAll(scanBundles.get(i).getNonDCAssets());
        }
        return returnList;
    }

    /**
     * Returns the live list rather than a copy, so callers see and can change the manager's
     * bundles.
     */
    public List<SDPDCScanBundle> getAllBundles() {
        return this.bundleList;
    }

    /**
     * True only if every bundle reports connected, and also true when there are no bundles. The
     * first false is returned right away.
     */
    public Boolean areScanBundlesConnected() {
        for (int i = 0; i < this.bundleList.size(); ++i) {
            final SDPDCScanBundle bundle = this.bundleList.get(i);
            final Boolean status = bundle.isScanBundleConnected();
            if (!status) {
                return status;
            }
        }
        return true;
    }

    /**
     * True as soon as any bundle reports the identifier. A string name and its numeric IP form are
     * checked only by the bundle holding that form.
     */
    public Boolean isAssetInDC(final Object identifier) {
        for (int i = 0; i < this.bundleList.size(); ++i) {
            final SDPDCScanBundle bundle = this.bundleList.get(i);
            final Boolean status = bundle.isAssetInDC(identifier);
            if (status) {
                return true;
            }
        }
        return false;
    }
}
